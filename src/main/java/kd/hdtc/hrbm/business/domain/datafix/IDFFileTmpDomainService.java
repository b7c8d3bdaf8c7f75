/*
 * The files of a data-fix batch.
 */
package kd.hdtc.hrbm.business.domain.datafix;

public interface IDFFileTmpDomainService {

    void uploadFileBySceneIdAndBatchNumber(Long sceneId, String batchNumber, String url);
}
