/*
 * The data-fix scenes and the pages that show them.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/**
 * Scene reads are kept apart from page building: callers read the scene first and then pass its id
 * and name to the page builders.
 */
public interface IDFSceneDomainService {

    /**
     * Returns the scene row, or null if none has this id.
     */
    DynamicObject getInfoById(long sceneId);

    ListShowParameter getTaskListShowParameterByScene(String rootPageId, long sceneId, String sceneName);

    FormShowParameter getBatchDfPageShowParameterByScene(String rootPageId, long sceneId, String sceneName);
}
