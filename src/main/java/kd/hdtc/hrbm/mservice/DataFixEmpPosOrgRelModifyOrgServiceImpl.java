/*
 * Re-points the organisation fields of employee records after each employee's administrative
 * organisation has changed. invoke parses the JSON parameter. queryBaseInfo then builds lookup
 * maps from the parameter list: employee id to new org id, org id to org record, and org id to HR
 * business unit. handleResult applies these maps to three entities: the org relation records get
 * the new org and company, the personnel files get the business unit, and contracts reuse the unit
 * recorded for their file. Every changed field is logged with its old and new value into the
 * shared DataFixRelationResult, and the saves run in two separate new transactions.
 */
package kd.hdtc.hrbm.mservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixDataParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix.IRelationModifyService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;

/**
 * 组织发生变更（数据主体的所属组织发生了变化），联动修改其他数据中的所属组织。包括：
 * 人员组织关系，人员档案，合同信息
 *
 */
public class DataFixEmpPosOrgRelModifyOrgServiceImpl implements IRelationModifyService {
    private static final Log LOG = LogFactory.getLog(DataFixEmpPosOrgRelModifyOrgServiceImpl.class);
    private IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);
    private static final String HAOS_ADMINORG = "haos_adminorghr";
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private static final String HLCM_CONTRACT = "hlcm_contract";
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";
    private static final String HRPI_PERSONROLEREL = "hrpi_personrolerel";
    private static final String HSPM_ERMANFILE = "hspm_ermanfile";
    private DataFixParam dataFixParam;
    private DataFixRelationResult dataFixRelationResult;
    private static final String SERVICE = "IHRCSStrategyService";
    private static final String METHOD = "getHrBuByBusinessType";
    /**
     * These maps are rebuilt on every invoke call and only read by the modify methods, so
     * queryBaseInfo must complete before handleResult starts.
     */
    private Map<Long, Long> adminOrgBuRelMap = Maps.newHashMap();
    private Set<Long> adminOrgIdSet = null;
    private Set<Long> depEmpIdSet = null;
    private Map<Long, Long> depEmpIdBuMap = null;
    private Map<Long, Long> erManFileIdBuMap = null;
    private Map<Long, Long> depEmpIdOrgIdMap = null;
    private Map<Long, DynamicObject> orgDyMap = Maps.newHashMap();
    /**
     * Both numeric codes are passed unchanged to the strategy service, as the requested business
     * type and the object type; nothing in this class interprets them.
     */
    private static final Long BUSINESS_HR = 103010L;
    private static final Long BUS_OBJ_TYPE_EMP = 1010L;

    @Override
    public DataFixRelationResult invoke(String paramStr) {
        this.dataFixParam = JsonUtils.castType(paramStr, DataFixParam.class);
        this.dataFixRelationResult = new DataFixRelationResult();
        // 数据准备,基础信息
        queryBaseInfo();
        // handleResult reads the maps built by queryBaseInfo, so swapping these two calls would
        // leave them unset.
        handleResult();
        return dataFixRelationResult;
    }

    /**
     * All three queries filter on the same set of employee ids gathered from the parameter list.
     */
    private void handleResult() {
        // 人员组织关系
        List<DynamicObject> empPosOrgRelAllDyList = Lists.newArrayList(baseCommonDomainService
                .queryByFilter(HRPI_EMPORGRELALL, "adminorg,company,depemp", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        modifyEmpPosOrgRelAll(empPosOrgRelAllDyList);
        // 人员档案
        List<DynamicObject> erManFileList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HSPM_ERMANFILE, "affiliateadminorg,org,depemp", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        // modifyErmanFile must run before modifyContract, because it rebuilds erManFileIdBuMap,
        // which the contract step looks up by file id.
        modifyErmanFile(erManFileList);
        // 合同信息
        List<DynamicObject> contractDyList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HLCM_CONTRACT, "org,ermanorg,ermanfile", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        modifyContract(contractDyList);
        // '修改人员组织关系/人员档案'单独事务内，'修改合同信息'单独事务内
        saveInTrans(() -> {
            baseCommonDomainService.save(empPosOrgRelAllDyList);
            baseCommonDomainService.save(erManFileList);
            return null;
        });
        saveInTrans(() -> {
            baseCommonDomainService.save(contractDyList);
            return null;
        });
    }

    private void saveInTrans(Supplier<String> supplier) {
        // requiresNew starts a transaction independent of any caller's transaction. On an
        // exception it is marked for rollback and the exception is rethrown, and close in finally
        // ends it in either case. The supplier's return value is ignored.
        TXHandle tx = TX.requiresNew();
        try {
            supplier.get();
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    private void modifyContract(List<DynamicObject> contractDyList) {
        if (CollectionUtils.isEmpty(contractDyList)) {
            return;
        }
        // The entity name is taken from the first record, which is valid because the whole list
        // comes from one query on one entity; an empty list returns early and adds no DataResult.
        DynamicObjectType dynamicObjectType = contractDyList.get(0).getDynamicObjectType();
        DataResult dataResult = new DataResult();
        dataResult.setEntityNumber(dynamicObjectType.getName());
        dataResult.setField("org");
        // 栏位：任职经历
        DataResult ermanOrgResult = new DataResult();
        ermanOrgResult.setEntityNumber(dynamicObjectType.getName());
        ermanOrgResult.setField("ermanorg");
        for (DynamicObject contractDy : contractDyList) {
            // Both org and ermanorg receive the unit recorded for the contract's file; a file that
            // modifyErmanFile did not see gives null from the map, and that null is written as the
            // new value.
            Long erManFileId = contractDy.getDynamicObject("ermanfile").getLong("id");
            dataResult.getDataDetailResultList().add(modifyHandle(contractDy, "org_id", erManFileIdBuMap.get(erManFileId)));
            // 栏位：任职经历
            ermanOrgResult.getDataDetailResultList().add(modifyHandle(contractDy, "ermanorg_id", erManFileIdBuMap.get(erManFileId)));
        }
        dataFixRelationResult.getDataResultList().add(dataResult);
        // 栏位：任职经历
        dataFixRelationResult.getDataResultList().add(ermanOrgResult);
    }

    private void modifyEmpPosOrgRelAll(List<DynamicObject> empPosOrgRelAllDyList) {
        if (CollectionUtils.isEmpty(empPosOrgRelAllDyList)) {
            return;
        }
        DynamicObjectType dynamicObjectType = empPosOrgRelAllDyList.get(0).getDynamicObjectType();
        DataResult adminorgResult = new DataResult();
        adminorgResult.setEntityNumber(dynamicObjectType.getName());
        adminorgResult.setField("adminorg");
        // 所属行政组织(法人)
        DataResult companyResult = new DataResult();
        companyResult.setEntityNumber(dynamicObjectType.getName());
        companyResult.setField("company");
        for (DynamicObject dynamicObject : empPosOrgRelAllDyList) {
            Long depEmpId = dynamicObject.getDynamicObject("depemp").getLong("id");
            // Follows depemp to the new org id and then to the org record; the name of that org
            // and the name of its company are written into adminorg and company.
            DynamicObject orgDy = getOrgDyByDepEmpId(depEmpId);
            adminorgResult.getDataDetailResultList().add(modifyHandle(dynamicObject, "adminorg", orgDy.get("name")));
            // 所属行政组织(法人)
            companyResult.getDataDetailResultList().add(modifyHandle(dynamicObject, "company", orgDy.getDynamicObject("company").get("name")));
        }
        dataFixRelationResult.getDataResultList().add(adminorgResult);
        // 所属行政组织(法人)
        dataFixRelationResult.getDataResultList().add(companyResult);
    }

    /**
     * Reads the old value before set, then changes the record in place, so the later save persists
     * the change; the returned detail goes into the report. Example: org_id 100 changed to 200 is
     * reported as old 100, new 200.
     */
    private DataDetailResult modifyHandle(DynamicObject dyn, String modifyField, Object newValue) {
        DataDetailResult dataDetailResult = new DataDetailResult();
        dataDetailResult.setId(dyn.get("id"));
        dataDetailResult.setOldValue(dyn.get(modifyField));
        dyn.set(modifyField, newValue);
        dataDetailResult.setNewValue(newValue);
        return dataDetailResult;
    }

    private DynamicObject getOrgDyByDepEmpId(Long depEmpId) {
        Long orgId = depEmpIdOrgIdMap.get(depEmpId);
        return orgDyMap.get(orgId);
    }

    private void modifyErmanFile(List<DynamicObject> dyList) {
        // The map is reset even when the list is empty, so the contract step then finds no unit
        // for any file.
        this.erManFileIdBuMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dyList)) {
            return;
        }
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();
        DataResult dataResult = new DataResult();
        dataResult.setEntityNumber(dynamicObjectType.getName());
        dataResult.setField("org");
        for (DynamicObject dynamicObject : dyList) {
            Long depEmpId = dynamicObject.getDynamicObject("depemp").getLong("id");
            dataResult.getDataDetailResultList().add(modifyHandle(dynamicObject, "org_id", depEmpIdBuMap.get(depEmpId)));
            // 记录档案ID对应的新业务单元，供合同信息使用
            erManFileIdBuMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("org_id"));
        }
        dataFixRelationResult.getDataResultList().add(dataResult);
    }

    /**
     * Chains two lookups, employee id to new org id and then org id to business unit. Example:
     * {5→10} combined with {10→77} gives {5→77}; an org with no business unit gives null.
     */
    private void initDepEmpIdBuMap() {
        depEmpIdBuMap = depEmpIdOrgIdMap.entrySet().stream()
                .collect(HashMap::new, (map, it) -> map.put(it.getKey(), adminOrgBuRelMap.get(it.getValue())), HashMap::putAll);
    }

    /**
     * Returns null when the param has no map or the map has no "hrpi_depemp.id" entry, so such a
     * param contributes a null employee id.
     */
    private Long getDepEmpId(DataFixDataParam dataFixDataParam) {
        return Optional.ofNullable(dataFixDataParam.getParamMap())
                .map(it -> it.get("hrpi_depemp.id"))
                .map(it -> ConvertUtils.toLong(it))
                .orElse(null);
    }

    /**
     * The new value may arrive as a parsed JSON object, as a plain map, or as a bare id; the
     * object forms are reduced to their "id" entry before conversion to Long.
     */
    private Long getValue(Object it) {
        Object value = it;
        if (it instanceof JSONObject) {
            value = ((JSONObject) it).get("id");
        } else if (it instanceof Map) {
            value = ((Map) it).get("id");
        }
        return ConvertUtils.toLong(value);
    }

    private void queryBaseInfo() {
        depEmpIdSet = dataFixParam.getDataFixDataParamList().stream()
                .map(this::getDepEmpId)
                .map(ConvertUtils::toLong)
                .collect(Collectors.toSet());
        adminOrgIdSet = dataFixParam.getDataFixDataParamList().stream()
                .map(DataFixDataParam::getNewValue)
                .map(this::getValue)
                .collect(Collectors.toSet());

        // When two params name the same employee, the first org wins, but both orgs stay in
        // adminOrgIdSet and are both queried. Example: params (5→10) and (5→20) give {5→10} and
        // the set {10,20}.
        depEmpIdOrgIdMap = dataFixParam.getDataFixDataParamList().stream().collect(Collectors.toMap(this::getDepEmpId, it -> getValue(it.getNewValue()), (o1, o2) -> o1));

        List<DynamicObject> orgDyList = baseCommonDomainService.query(HAOS_ADMINORG, "org,company", adminOrgIdSet);
        // Indexes org records by id; if an id appears twice, the first record is kept.
        orgDyMap = orgDyList.stream().collect(Collectors.toMap(it -> it.getLong("id"), Function.identity(), (o1, o2) -> o1));
        // 根据组织ID查询业务单元ID
        queryBuByAdminOrg();
        initDepEmpIdBuMap();
    }

    private void queryBuByAdminOrg() {
        if (CollectionUtils.isNotEmpty(adminOrgIdSet)) {
            // 多组织ID对应同一个人力业务ID
            Map<Long, Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(adminOrgIdSet.size());
            Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(1);
            businessTypeSet.add(BUSINESS_HR);
            for (Long adminOrgId : adminOrgIdSet) {
                orgId2BusinessType.put(adminOrgId, businessTypeSet);
            }
            // The service returns rows of adminOrgId and hrBuId. The map is created only when rows
            // come back; otherwise it keeps its earlier value, which is empty on first use.
            List<Map<String, Long>> buResult = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("hrcs", SERVICE, METHOD, new Object[]{orgId2BusinessType, BUS_OBJ_TYPE_EMP});
            if (CollectionUtils.isNotEmpty(buResult)) {
                adminOrgBuRelMap = Maps.newHashMapWithExpectedSize(buResult.size());
                for (Map<String, Long> bu : buResult) {
                    adminOrgBuRelMap.put(bu.get("adminOrgId"), bu.get("hrBuId"));
                }
            }
        }
    }

}
