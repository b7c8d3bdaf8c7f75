/*
 * The service that the host platform loads for the data-fix feature: the pages of a scene and its
 * batch fix.
 */
package kd.hdtc.hrbm.mservice;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

public interface IHRBMDataFixService {

    ListShowParameter getDfTaskListShowParameter(String rootPageId, long sceneId);

    FormShowParameter getBatchDfPageShowParameter(String rootPageId, long sceneId);

    Map<String, Object> saveDataFixList(DataFixMServiceBo dataFixMServiceBo);
}
