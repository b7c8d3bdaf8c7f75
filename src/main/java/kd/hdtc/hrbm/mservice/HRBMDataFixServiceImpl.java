/*
 * Entry points for the data-fix feature: two methods look up a scene and return the show
 * parameters for its task list page or its batch page, and one runs a batch fix and then uploads a
 * file. Both page methods return null when the scene id does not resolve, and pass the scene name
 * along.
 */
package kd.hdtc.hrbm.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDFFileTmpDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDFSceneDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

public class HRBMDataFixServiceImpl implements IHRBMDataFixService {

    private final IDFSceneDomainService dFSceneDomainService =
        ServiceFactory.getService(IDFSceneDomainService.class);
    private final DFSceneInfoEntityService dFSceneInfoEntityService =
        ServiceFactory.getService(DFSceneInfoEntityService.class);
    private final IDataFixApplicationService dataFixApplicationService =
        ServiceFactory.getService(IDataFixApplicationService.class);
    private final IDFFileTmpDomainService dFFileTmpDomainService =
        ServiceFactory.getService(IDFFileTmpDomainService.class);
    private final IDataFixDomainService dataFixDomainService =
        ServiceFactory.getService(IDataFixDomainService.class);
    @Override
    public ListShowParameter getDfTaskListShowParameter(String rootPageId, long sceneId) {
        // 查场景
        DynamicObject sceneDyn = dFSceneDomainService.getInfoById(sceneId);
        if (sceneDyn == null) {
            return null;
        }
        // 场景所属智能刷数列表的任务界面
        return dFSceneDomainService
            .getTaskListShowParameterByScene(rootPageId, sceneId, sceneDyn.getString("name"));
    }

    @Override
    public FormShowParameter getBatchDfPageShowParameter(String rootPageId,
        long sceneId) {
        // 查场景
        DynamicObject sceneDyn = dFSceneInfoEntityService.queryById(sceneId);
        if (sceneDyn == null) {
            return null;
        }
        // 场景的批量刷数界面
        return dFSceneDomainService
            .getBatchDfPageShowParameterByScene(rootPageId, sceneId, sceneDyn.getString("name"));
    }

    /**
     * 智能刷数批量执行
     */
    @Override
    public Map<String, Object> saveDataFixList(DataFixMServiceBo dataFixMServiceBo) {
        Long sceneId = dataFixMServiceBo.getSceneId();
        Set<String> allUrlSet = dataFixMServiceBo.getAllUrlSet();
        String batchNumber = dataFixMServiceBo.getBatchNumber();
        // The callback returns the result unchanged; only the first URL the set yields is
        // uploaded, and which one that is depends on the set's iteration order.
        return dataFixApplicationService.batchDataFix(dataFixMServiceBo, result -> {
            // 上传文件
            if (!allUrlSet.isEmpty()) {
                dFFileTmpDomainService.uploadFileBySceneIdAndBatchNumber(sceneId, batchNumber,
                    allUrlSet.stream().findFirst().get());
            }
            return result;
        });
    }


}
