/*
 * The JSON parameter of a relation-modify service: the entries of a data-fix batch.
 */
package kd.hdtc.hrbm.common.pojo.datafix;

import java.util.List;

public class DataFixParam {

    private List<DataFixDataParam> dataFixDataParamList;

    public List<DataFixDataParam> getDataFixDataParamList() {
        return dataFixDataParamList;
    }

    public void setDataFixDataParamList(List<DataFixDataParam> dataFixDataParamList) {
        this.dataFixDataParamList = dataFixDataParamList;
    }
}
