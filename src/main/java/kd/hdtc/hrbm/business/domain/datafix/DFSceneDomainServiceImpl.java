/*
 * The data-fix scenes and their pages: the task list (hrbm_dftask) and the batch page
 * (hrbm_batchdf), each captioned with the scene's name, shown under the root page and carrying the
 * scene id.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;

/**
 * Reads scenes through DFSceneInfoEntityService and builds both pages through one shared helper.
 */
public class DFSceneDomainServiceImpl implements IDFSceneDomainService {

    private static final String HRBM_DFTASK = "hrbm_dftask";

    private static final String HRBM_BATCHDF = "hrbm_batchdf";

    /**
     * Custom parameter key that carries the scene id into the opened page, where the tests and the
     * example read it back.
     */
    private static final String SCENE_ID = "sceneid";

    private final DFSceneInfoEntityService dFSceneInfoEntityService =
        ServiceFactory.getService(DFSceneInfoEntityService.class);

    @Override
    public DynamicObject getInfoById(long sceneId) {
        // Returns null when no scene has this id.
        return dFSceneInfoEntityService.queryById(sceneId);
    }

    @Override
    public ListShowParameter getTaskListShowParameterByScene(String rootPageId, long sceneId, String sceneName) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(HRBM_DFTASK);
        setSceneParameter(listShowParameter, rootPageId, sceneId, sceneName);
        return listShowParameter;
    }

    @Override
    public FormShowParameter getBatchDfPageShowParameterByScene(String rootPageId, long sceneId, String sceneName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(HRBM_BATCHDF);
        setSceneParameter(formShowParameter, rootPageId, sceneId, sceneName);
        return formShowParameter;
    }

    /**
     * ListShowParameter is a FormShowParameter, so both pages share this helper; a null sceneName
     * leaves the caption null.
     */
    private void setSceneParameter(FormShowParameter formShowParameter, String rootPageId, long sceneId,
        String sceneName) {
        formShowParameter.setCaption(sceneName);
        formShowParameter.setParentPageId(rootPageId);
        formShowParameter.setCustomParam(SCENE_ID, sceneId);
    }
}
