/*
 * Stand-in for the host platform's request of a batch data fix: the scene, the batch number, the
 * urls of the batch's files, and the batch's entries, each a map with "id", "newValue" and
 * "paramMap".
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataFixMServiceBo {

    private Long sceneId;

    private String batchNumber;

    private Set<String> allUrlSet;

    private List<Map<String, Object>> dataList;

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Set<String> getAllUrlSet() {
        return allUrlSet;
    }

    public void setAllUrlSet(Set<String> allUrlSet) {
        this.allUrlSet = allUrlSet;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
