/*
 * Keeps the file of a data-fix batch as a row of hrbm_dffiletmp.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

public class DFFileTmpDomainServiceImpl implements IDFFileTmpDomainService {

    /**
     * The entity whose rows hold the kept files, each with its scene, batch number and url.
     */
    private static final String HRBM_DFFILETMP = "hrbm_dffiletmp";

    private final IBaseCommonDomainService baseCommonDomainService =
        ServiceFactory.getService(IBaseCommonDomainService.class);

    @Override
    public void uploadFileBySceneIdAndBatchNumber(Long sceneId, String batchNumber, String url) {
        DynamicObject fileDyn = new DynamicObject(new DynamicObjectType(HRBM_DFFILETMP));
        // The scene is set through its id property, and readers get it back as scene_id from the
        // scene reference.
        fileDyn.set("scene_id", sceneId);
        fileDyn.set("batchnumber", batchNumber);
        fileDyn.set("url", url);
        baseCommonDomainService.save(Collections.singletonList(fileDyn));
    }
}
