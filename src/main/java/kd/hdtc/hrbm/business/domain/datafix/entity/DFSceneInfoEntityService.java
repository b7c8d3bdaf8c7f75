/*
 * Reads the data-fix scenes (hrbm_dfscene).
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

public class DFSceneInfoEntityService {

    /**
     * The entity that holds the data-fix scenes.
     */
    private static final String HRBM_DFSCENE = "hrbm_dfscene";

    private final IBaseCommonDomainService baseCommonDomainService =
        ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * 按Id查场景，不存在时返回null
     */
    public DynamicObject queryById(long sceneId) {
        // Reads only the five fields that the data fix and the pages use: the name, the entity,
        // the field and the two service class names.
        List<DynamicObject> sceneDyList = baseCommonDomainService.query(HRBM_DFSCENE,
            "name,entitynumber,field,validateservice,relationservice", Collections.singleton(sceneId));
        // An empty query result gives null, which callers check before they read any field.
        return CollectionUtils.isEmpty(sceneDyList) ? null : sceneDyList.get(0);
    }
}
