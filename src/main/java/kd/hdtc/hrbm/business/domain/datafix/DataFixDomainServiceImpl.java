/*
 * Runs a scene's data fix over a batch. The scene (hrbm_dfscene) names the entity, the field, and
 * the class names of its validator and relation-modify service, either of which may be empty. The
 * batch's rows take their new values and go through the validator; on any error the messages come
 * back by row id and nothing is saved. Otherwise the rows are saved in a new transaction and the
 * relation-modify service carries the batch over to the rows that hang on them.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix.IRelationModifyService;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.validate.IBusinessValidateService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

public class DataFixDomainServiceImpl implements IDataFixDomainService {

    private final IBaseCommonDomainService baseCommonDomainService =
        kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBaseCommonDomainService.class);

    private final DFSceneInfoEntityService dFSceneInfoEntityService =
        ServiceFactory.getService(DFSceneInfoEntityService.class);

    @Override
    public Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo) {
        DynamicObject sceneDyn = dFSceneInfoEntityService.queryById(dataFixMServiceBo.getSceneId());
        String field = sceneDyn.getString("field");
        List<Map<String, Object>> dataList = dataFixMServiceBo.getDataList();
        // 按记录Id封装新值
        Map<Long, Object> newValueMap = new HashMap<>(dataList.size());
        dataList.forEach(data -> newValueMap.put(ConvertUtils.toLong(data.get("id")), data.get("newValue")));
        List<DynamicObject> fixDynList =
            baseCommonDomainService.query(sceneDyn.getString("entitynumber"), field, newValueMap.keySet());
        fixDynList.forEach(fixDyn -> setNewValue(fixDyn, field, newValueMap.get(fixDyn.getLong("id"))));

        // 校验，有错误时不保存
        Map<Long, List<String>> errorInfoMap = validate(sceneDyn.getString("validateservice"), fixDynList);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errorInfoMap.isEmpty());
        result.put("errorInfo", errorInfoMap);
        if (!errorInfoMap.isEmpty()) {
            return result;
        }
        // 新事务内保存
        TXHandle tx = TX.requiresNew();
        try {
            baseCommonDomainService.save(fixDynList);
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
        // 联动修改依赖字段
        result.put("dataResultList", modifyRelation(sceneDyn.getString("relationservice"), dataList));
        return result;
    }

    /**
     * A new value {"id": n} points a reference field at row n; any other value is written as it is.
     */
    private void setNewValue(DynamicObject fixDyn, String field, Object newValue) {
        if (newValue instanceof Map) {
            fixDyn.set(field + "_id", ((Map<?, ?>) newValue).get("id"));
        } else {
            fixDyn.set(field, newValue);
        }
    }

    private Map<Long, List<String>> validate(String validateService, List<DynamicObject> fixDynList) {
        if (isEmpty(validateService)) {
            return Collections.emptyMap();
        }
        DataFixValidateBean dataFixValidateBean = new DataFixValidateBean();
        dataFixValidateBean.setFixDynamicObjectList(fixDynList);
        DataFixValidateResult dataFixValidateResult =
            newService(validateService, IBusinessValidateService.class).validate(dataFixValidateBean);
        return dataFixValidateResult == null ? Collections.emptyMap() : dataFixValidateResult.getErrorInfoMap();
    }

    private List<DataResult> modifyRelation(String relationService, List<Map<String, Object>> dataList) {
        if (isEmpty(relationService)) {
            return Collections.emptyList();
        }
        Map<String, Object> param = new HashMap<>(1);
        param.put("dataFixDataParamList", dataList);
        DataFixRelationResult dataFixRelationResult =
            newService(relationService, IRelationModifyService.class).invoke(JSON.toJSONString(param));
        return dataFixRelationResult.getDataResultList();
    }

    private static boolean isEmpty(String className) {
        return className == null || className.isEmpty();
    }

    private static <T> T newService(String className, Class<T> serviceType) {
        try {
            return serviceType.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("can not create service " + className, ex);
        }
    }
}
