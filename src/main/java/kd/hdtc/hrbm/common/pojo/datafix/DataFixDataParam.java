/*
 * One entry of a data-fix batch: the id of the fixed row, its new value, and the ids of the rows
 * it hangs on by property path, such as "hrpi_depemp.id".
 */
package kd.hdtc.hrbm.common.pojo.datafix;

import java.util.Map;

public class DataFixDataParam {

    private Object id;

    private Object newValue;

    private Map<String, Object> paramMap;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
