/*
 * Stand-in for the host platform's data row. A row is typed by its entity and holds its values by
 * property name; a reference property holds the referenced row. A property path such as "a.b"
 * walks references, and "x_id" reads or re-points the id of reference x.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    /**
     * The values by property name, references as rows; the data service reads and copies them.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(property.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(property.substring(dot + 1)) : null;
        }
        if (!values.containsKey(property) && property.endsWith(ID_SUFFIX)) {
            return get(property.substring(0, property.length() - ID_SUFFIX.length()) + ".id");
        }
        return values.get(property);
    }

    /**
     * Setting "x_id" re-points reference x to the row of the same entity with that id; with no row
     * there yet, the new reference is typed by the property's name.
     */
    public void set(String property, Object value) {
        if (!values.containsKey(property) && property.endsWith(ID_SUFFIX)) {
            String refProperty = property.substring(0, property.length() - ID_SUFFIX.length());
            Object ref = values.get(refProperty);
            DynamicObject newRef = null;
            if (value != null) {
                newRef = new DynamicObject(ref instanceof DynamicObject
                    ? ((DynamicObject) ref).getDynamicObjectType() : new DynamicObjectType(refProperty));
                newRef.set("id", value);
            }
            values.put(refProperty, newRef);
            return;
        }
        values.put(property, value);
    }

    /**
     * 0 when the value is missing.
     */
    public long getLong(String property) {
        Object value = get(property);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }
}
