/*
 * Sets the org field of positions and their work roles, and the company field of the employee
 * assignments on those positions, from the admin org records named in the fix parameters, and
 * records every old and new value. invoke parses the JSON parameter, queryBaseInfo loads the
 * target admin orgs into orgDyMap, and handleResult rewrites the fields and saves everything in
 * one new transaction. All per-call data lives in instance fields that each invoke overwrites, so
 * queryBaseInfo must run before handleResult and calls on one instance must not overlap.
 */
package kd.hdtc.hrbm.mservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix.IRelationModifyService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;

public class DataFixPositionhrModifyOrgServiceImpl implements IRelationModifyService {

    private static final Log LOG = LogFactory.getLog(DataFixPositionhrModifyOrgServiceImpl.class);
    private IBaseCommonDomainService baseCommonDomainService =
        ServiceFactory.getService(IBaseCommonDomainService.class);

    private static final String HAOS_ADMINORG = "haos_adminorghr";
    private static final String HBPM_POSITIONHR = "hbpm_positionhr";
    private static final String HBPM_WORKROLESHR = "hbpm_workroleshr";

    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";

    // 员工任职经历全量表
    private static final String HRPI_EMPPOSORGREL_ALL = "hrpi_emporgrelall";

    private static final String HSPM_ERMANFILE = "hspm_ermanfile";

    private static final String HLCM_CONTRACT = "hlcm_contract";
    private DataFixParam dataFixParam;
    // 存储组织
    private Map<Long, DynamicObject> orgDyMap = Maps.newHashMap();
    // 存储岗位id - 岗位管理组织
    private Map<Long, DynamicObject> positionDyMap = Maps.newHashMap();
    /**
     * Ids taken from each parameter's id; handleResult reads them as position ids, both for
     * loading positions and for filtering assignments.
     */
    private Set<Long> idSet = null;
    private Set<Long> newValueIdSet = null;

    private DataFixRelationResult dataFixRelationResult;

    @Override
    public DataFixRelationResult invoke(String paramStr) {
        this.dataFixParam = JsonUtils.castType(paramStr, DataFixParam.class);
        this.dataFixRelationResult = new DataFixRelationResult();
        // 获取基本信息
        queryBaseInfo();
        handleResult();
        return dataFixRelationResult;
    }

    /**
     * Example: position 10 has adminorg_id 500 and orgDyMap maps 500 to a record with org X and
     * company Y, so position 10 gets org X, its work role gets org X if that role's adminorg_id is
     * also 500, and assignments on position 10 get company Y.
     */
    private void handleResult() {
        // 修改岗位管理组织
        List<DynamicObject> positionDyList = baseCommonDomainService.query(HBPM_POSITIONHR,
            "adminorg,org,workrole", idSet);
        //positionDyMap 初始化 岗位id - 岗位管理组织
        initPositionMap(positionDyList);
        // adminorg itself is never changed; it only selects the org record whose org value is
        // copied.
        modifyDynamicObject(positionDyList, orgDyMap, "adminorg", "org");
        // 修改角色组织
        Set<Long> workRoleIdSet = positionDyList.stream()
            .map(it -> it.getDynamicObject("workrole"))
            .map(it -> it.getLong("id"))
            .collect(Collectors.toSet());
        List<DynamicObject> workRoleList =
            baseCommonDomainService.query(HBPM_WORKROLESHR, "adminorg,org", workRoleIdSet);
        modifyDynamicObject(workRoleList, orgDyMap, "adminorg", "org");

        // 自然人任职信息 查询岗位得到 任职组织
        DynamicObject[] empPosOrgRelDyArr =
            baseCommonDomainService.queryByFilter(HRPI_EMPPOSORGREL, "position,company",
                new QFilter("position.id", "in", idSet).toArray());
        List<DynamicObject> empPosOrgRelDyList = Lists.newArrayList(empPosOrgRelDyArr);
        modifyDynamicObject(empPosOrgRelDyList, positionDyMap, "position", "company");
        // A new transaction covers all three saves; any failure marks it for rollback and
        // rethrows, so no list is saved partially, and close runs in every case.
        TXHandle tx = TX.requiresNew();
        try {
            baseCommonDomainService.save(positionDyList);
            baseCommonDomainService.save(workRoleList);
            baseCommonDomainService.save(empPosOrgRelDyList);
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    /**
     * Maps each position id to its admin org record, or to null when that org was not among the
     * loaded new values.
     */
    private void initPositionMap(List<DynamicObject> positionDyList) {
        for (DynamicObject positionDy : positionDyList) {
            Long adminOrgId = positionDy.getLong("adminorg_id");
            // 这里和getModifyField中一致
            positionDyMap.put(positionDy.getLong("id"), orgDyMap.get(adminOrgId));
        }
    }

    /**
     * Builds one DataResult per call, naming the entity and the field, and adds a detail per
     * object holding id, old value and new value; an empty list adds nothing.
     */
    private void modifyDynamicObject(List<DynamicObject> dyList, Map<Long, DynamicObject> relDyMap,
        String relField, String modifyField) {
        if (CollectionUtils.isEmpty(dyList)) {
            return;
        }
        DataResult dataResult = new DataResult();
        // The entity name comes from the first element only, so the list must hold a single entity
        // type.
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();
        dataResult.setEntityNumber(dynamicObjectType.getName());
        dataResult.setField(modifyField);
        for (DynamicObject dynamicObject : dyList) {
            DataDetailResult dataDetailResult = new DataDetailResult();
            dataDetailResult.setId(dynamicObject.get("id"));
            dataDetailResult.setOldValue(dynamicObject.get(modifyField));
            // The lookup key is the id behind relField; when it is missing from relDyMap the field
            // is set to null.
            dynamicObject.set(modifyField,
                getModifyField(relDyMap, dynamicObject.getLong(relField + "_id"), modifyField));
            dataDetailResult.setNewValue(dynamicObject.get(modifyField));
            dataResult.getDataDetailResultList().add(dataDetailResult);
        }
        dataFixRelationResult.getDataResultList().add(dataResult);
    }

    /**
     * Returns the value of the field named by modifyField from the mapped record, or null when id
     * has no entry.
     */
    private Object getModifyField(Map<Long, DynamicObject> relDyMap, long id, String modifyField) {
        return Optional.ofNullable(relDyMap.get(id)).map(it -> it.get(modifyField)).orElse(null);
    }

    private void queryBaseInfo() {
        // Both sets collapse duplicates; ConvertUtils turns each parameter id into a Long.
        this.idSet = dataFixParam.getDataFixDataParamList().stream().map(it -> it.getId())
            .map(it -> ConvertUtils.toLong(it))
            .collect(Collectors.toSet());
        this.newValueIdSet = dataFixParam.getDataFixDataParamList().stream()
            .map(it -> it.getNewValue())
            .map(it -> getValue(it))
            .collect(Collectors.toSet());
        // 查询组织
        List<DynamicObject> orgDyList =
            baseCommonDomainService.query(HAOS_ADMINORG, "org,company", newValueIdSet);
        // On duplicate ids the first record is kept; this replaces the empty map the field starts
        // with.
        orgDyMap = orgDyList.stream()
            .collect(Collectors.toMap(it -> it.getLong("id"), Function.identity(), (o1, o2) -> o1));
    }

    private Long getValue(Object it) {
        // 新值可能是JSONObject、Map或直接的id
        if (it instanceof JSONObject) {
            // The id inside a JSONObject must already be a Long for this cast, while a Map's id
            // goes through ConvertUtils.
            return (Long)((JSONObject)it).get("id");
        } else if (it instanceof Map) {
            return ConvertUtils.toLong(((Map)it).get("id"));
        } else {
            // Any other value must itself be a Long.
            return (Long)it;
        }
    }
}
