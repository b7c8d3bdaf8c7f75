/*
 * Stand-in for the host platform's input of a data-fix validator: the rows with their new values.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataFixValidateBean {

    private List<DynamicObject> fixDynamicObjectList;

    public List<DynamicObject> getFixDynamicObjectList() {
        return fixDynamicObjectList;
    }

    public void setFixDynamicObjectList(List<DynamicObject> fixDynamicObjectList) {
        this.fixDynamicObjectList = fixDynamicObjectList;
    }
}
