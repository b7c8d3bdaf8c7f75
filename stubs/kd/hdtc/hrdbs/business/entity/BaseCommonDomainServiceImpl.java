/*
 * Stand-in for the host platform's data service, keeping rows in memory by entity number and id.
 * A save stores copies, holding each reference by its entity and id, and gives a row without an id
 * a new one past the int range, as the platform's ids are. A query returns copies in which each
 * reference reads the stored row of its entity with that id. The selected properties are not used.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.ConvertUtils;

public class BaseCommonDomainServiceImpl implements IBaseCommonDomainService {

    private final AtomicLong idSequence = new AtomicLong(Integer.MAX_VALUE);

    private final Map<String, Map<Long, DynamicObject>> rowsByEntity = new HashMap<>();

    @Override
    public List<DynamicObject> query(String entityNumber, String selectProperties, Collection<Long> ids) {
        return ids.stream().map(id -> load(entityNumber, id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public DynamicObject[] queryByFilter(String entityNumber, String selectProperties, QFilter[] filters) {
        return rows(entityNumber).keySet().stream()
            .map(id -> load(entityNumber, id))
            .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.isMatch(row)))
            .toArray(DynamicObject[]::new);
    }

    @Override
    public void save(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = ConvertUtils.toLong(dynamicObject.get("id"));
            if (id == null || id == 0L) {
                id = idSequence.incrementAndGet();
            }
            dynamicObject.set("id", id);
            DynamicObject copy = new DynamicObject(dynamicObject.getDynamicObjectType());
            dynamicObject.getValues().forEach((property, value) -> copy.getValues().put(property,
                value instanceof DynamicObject ? toReference((DynamicObject) value) : value));
            String entityNumber = dynamicObject.getDataEntityType().getName();
            Long rowId = id;
            TX.write(() -> rows(entityNumber).put(rowId, copy));
        }
    }

    private Map<Long, DynamicObject> rows(String entityNumber) {
        return rowsByEntity.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>());
    }

    private DynamicObject toReference(DynamicObject row) {
        DynamicObject reference = new DynamicObject(row.getDynamicObjectType());
        reference.set("id", row.get("id"));
        return reference;
    }

    /**
     * A copy of the stored row whose references read the stored rows; a reference to a row that is
     * not stored keeps its id alone.
     */
    private DynamicObject load(String entityNumber, Long id) {
        DynamicObject stored = rows(entityNumber).get(id);
        if (stored == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        stored.getValues().forEach((property, value) -> {
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject row = load(reference.getDataEntityType().getName(), ConvertUtils.toLong(reference.get("id")));
                value = row == null ? toReference(reference) : row;
            }
            copy.getValues().put(property, value);
        });
        return copy;
    }
}
