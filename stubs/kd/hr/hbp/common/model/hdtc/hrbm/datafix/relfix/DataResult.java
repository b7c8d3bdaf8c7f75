/*
 * Stand-in for the host platform's changes of one field of one entity.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.util.ArrayList;
import java.util.List;

/**
 * Names one entity and field; its list of row changes starts empty and callers add to it.
 */
public class DataResult {

    private String entityNumber;

    private String field;

    private final List<DataDetailResult> dataDetailResultList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<DataDetailResult> getDataDetailResultList() {
        return dataDetailResultList;
    }
}
