/*
 * Stand-in for the host platform's query filter: "=" or "in" (a collection) on a property path.
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether the row's value on the property path meets the filter; ids compare by number.
     */
    public boolean isMatch(DynamicObject row) {
        Object rowValue = row.get(property);
        Collection<?> values = "in".equalsIgnoreCase(cp) ? (Collection<?>) value : Collections.singleton(value);
        return values.stream().anyMatch(it -> rowValue instanceof Number && it instanceof Number
            ? ((Number) rowValue).longValue() == ((Number) it).longValue() : rowValue != null && rowValue.equals(it));
    }
}
