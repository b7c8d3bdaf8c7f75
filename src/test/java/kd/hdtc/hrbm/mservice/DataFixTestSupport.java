/*
 * Builds and stores the rows that the tests need through the platform's data service, and builds
 * the inputs for the data-fix calls. row only builds a DynamicObject from name and value pairs,
 * save builds it and stores it, and load reads a stored row back by its entity and id so that a
 * test sees what was written rather than the object it holds. entry and ref build the map form of
 * a batch entry and of a reference value, and param turns entries into the JSON that a
 * relation-modify service takes. detail picks the first changed row of one entity and field out of
 * such a service's result.
 */
package kd.hdtc.hrbm.mservice;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;

/**
 * Rows stored through the platform's data service, and the JSON parameter of a relation-modify
 * service, for the tests.
 */
public final class DataFixTestSupport {

    /**
     * The same data service that the example and the domain code obtain from this factory.
     */
    public static final IBaseCommonDomainService BASE = ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * The open-ended date that the stored rows start with.
     */
    public static final Date OPEN_END = date("2999-12-31");

    private DataFixTestSupport() {
    }

    /**
     * Takes name and value pairs; an odd count fails with ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject row(String entityNumber, Object... propertiesAndValues) {
        DynamicObject dynamicObject = new DynamicObject(new DynamicObjectType(entityNumber));
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            dynamicObject.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return dynamicObject;
    }

    public static DynamicObject save(String entityNumber, Object... propertiesAndValues) {
        DynamicObject dynamicObject = row(entityNumber, propertiesAndValues);
        BASE.save(Collections.singletonList(dynamicObject));
        return dynamicObject;
    }

    /**
     * Queries anew by the object's entity name and id, so changes that the service saved are
     * visible even when the test's object was not updated.
     */
    public static DynamicObject load(DynamicObject dynamicObject) {
        return BASE.query(dynamicObject.getDataEntityType().getName(), "",
            Collections.singleton(dynamicObject.getLong("id"))).get(0);
    }

    /**
     * Wraps ParseException as an unchecked exception, so the static initializer of OPEN_END and
     * the tests can call it without throws clauses.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The {"id": n} form, which the domain service writes to the field's _id property to repoint a
     * reference.
     */
    public static Map<String, Object> ref(DynamicObject dynamicObject) {
        return Collections.singletonMap("id", dynamicObject.get("id"));
    }

    /**
     * One batch entry: the fixed row, its new value, and the org person it hangs on.
     */
    public static Map<String, Object> entry(DynamicObject fixed, Object newValue, DynamicObject depEmp) {
        Map<String, Object> entry = new HashMap<>(3);
        entry.put("id", fixed.get("id"));
        entry.put("newValue", newValue);
        // A null depEmp still yields the key, mapped to null, so every entry has the same shape.
        entry.put("paramMap", Collections.singletonMap("hrpi_depemp.id", depEmp == null ? null : depEmp.get("id")));
        return entry;
    }

    @SafeVarargs
    public static String param(Map<String, Object>... entries) {
        // Same shape as DataFixParam: one key, dataFixDataParamList, that holds the entries in
        // order.
        return JSON.toJSONString(Collections.singletonMap("dataFixDataParamList", Arrays.asList(entries)));
    }

    public static DataDetailResult detail(DataFixRelationResult result, String entityNumber, String field) {
        // Throws AssertionError when no result matches the entity and field, and returns only the
        // first changed row of the matching result.
        return result.getDataResultList().stream()
            .filter(it -> it.getEntityNumber().equals(entityNumber) && it.getField().equals(field))
            .findFirst().orElseThrow(AssertionError::new).getDataDetailResultList().get(0);
    }
}
