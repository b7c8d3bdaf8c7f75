/*
 * Moves an employee's position-related records over to newly chosen positions and records every
 * field it changes. invoke parses the JSON parameter. queryBaseInfo then loads the target
 * positions, maps each depemp id to the new position's admin org, and asks the hrcs strategy
 * service for each org's HR business unit. handleResult loads the empposorgrel, depemp,
 * emporgrelall, personrolerel, ermanfile and contract rows, overwrites their fields in memory and
 * saves them all in one new transaction. The modify methods share instance maps, so they must run
 * in a fixed order, and each one appends its DataResult entries to dataFixRelationResult.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
 * @Description 员工任职经历，任职兼职信息，任职兼职信息（历史），角色分配，合同，工作档案修复Impl
 */
public class DataFixEmpPosOrgRelModifyJobServiceImpl implements IRelationModifyService {

    /**
     * Single service used for every query, filtered query and save in this class.
     */
    private final IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * Entity numbers passed to the domain service; each names the entity that is queried and
     * saved.
     */
    private static final String HBPM_POSITIONHR = "hbpm_positionhr";
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private static final String HRPI_DEPEMP = "hrpi_depemp";
    private static final String HLCM_CONTRACT = "hlcm_contract";
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";
    private static final String HRPI_PERSONROLEREL = "hrpi_personrolerel";
    private static final String HSPM_ERMANFILE = "hspm_ermanfile";

    /**
     * Both fields are reassigned at the start of each invoke call and then read by the helper
     * methods during that call.
     */
    private DataFixParam dataFixParam ;
    private DataFixRelationResult dataFixRelationResult;

    /**
     * Maps admin org id to HR business unit id. It is replaced only when the strategy service
     * returns rows and stays empty otherwise.
     */
    private Map<Long,Long> adminOrgBuRelMap = Maps.newHashMap();

    /**
     * Admin org ids of the loaded positions; queryBuByAdminOrg sends them as the lookup keys. This
     * set, like the other final maps, is never cleared between invoke calls.
     */
    private final Set<Long> adminOrgIdSet = Sets.newHashSet();

    /**
     * 人员任职经历标识集合
     */
    private Set<Long> depEmpIdSet = null;

    /**
     * 员工任职经历信息标识集合
     */
    private Set<Long> idSet = null;

    /**
     * 人员任职经历和职位信息Map
     * k：人员任职经历id
     * v：职位信息id
     */
    private final Map<Long, Long> depEmpIdPositionIdMap = Maps.newHashMap();

    /**
     * k：人员任职经历id
     * v：人力业务范围id
     */
    private Map<Long, Long> depEmpIdBuMap = null;
    /**
     * k：雇员档案id
     * v：人力业务范围id
     */
    private Map<Long, Long> erManFileIdBuMap = null;

    /**
     * 人员任职经历id和OrgId集合
     * k：人员任职经历id
     * v：org标识
     */
    private Map<Long, Long> depEmpIdOrgIdMap = Maps.newHashMap();

    /**
     * 职位id和OrgId集合
     * k：职位id
     * v：org标识
     */
    private final Map<Long, Long> positionOrgMap = Maps.newHashMap();
    /**
     * 标识id和职位信息Map
     * k：id
     * v：职位信息实体
     */
    private final Map<Long, DynamicObject> positionDyMap = Maps.newHashMap();
    /**
     * 人力业务类型
     */
    private static final Long BUSINESS_HR = 103010L;

    /**
     * 业务对象类型：员工
     */
    private static final Long BUS_OBJ_TYPE_EMP = 1010L;

    /**
     * queryBaseInfo must run first because every modify step reads the position and business unit
     * maps it fills.
     */
    @Override
    public DataFixRelationResult invoke(String paramStr) {
        dataFixParam = JsonUtils.castType(paramStr,DataFixParam.class);

        // A fresh result object on each call; the modify methods append their DataResult entries
        // to it.
        dataFixRelationResult = new DataFixRelationResult();
        queryBaseInfo();

        handleResult();

        return dataFixRelationResult;
    }

    /**
     * Each modify call changes only the loaded objects in memory. Nothing is written until the
     * saves at the end, so a failure before them leaves the database untouched.
     */
    private void handleResult() {
        //处理员工任职经历信息
        List<DynamicObject> empPosOrgRelDyList = baseCommonDomainService.query(HRPI_EMPPOSORGREL, "job,adminorg,company,position", idSet);
        // Uses only positionDyMap, so this step does not depend on the depemp step below.
        modifyEmpPosOrgRel(empPosOrgRelDyList);

        //人员任职经历信息
        List<DynamicObject> depEmpDyList = baseCommonDomainService.query(HRPI_DEPEMP, "adminorg,orgteam,position", depEmpIdSet);
        // Must run before the emporgrelall and personrolerel steps, because it fills
        // depEmpIdPositionIdMap, which getPositionDyByDepEmpId reads.
        modifyDepEmp(depEmpDyList);

        //任职兼职信息
        List<DynamicObject> empPosOrgRelAllDyList =  Lists.newArrayList(baseCommonDomainService.queryByFilter(HRPI_EMPORGRELALL,
                "adminorg,company,position,job,depemp", new QFilter("depemp.id","in",depEmpIdSet).toArray()));
        modifyEmpPosOrgRelAll(empPosOrgRelAllDyList);

        //角色分配
        List<DynamicObject> personRoleRelDyList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HRPI_PERSONROLEREL,
                "adminorg,role,depemp", new QFilter("depemp.id","in",depEmpIdSet).toArray()));
        modifyPersonRoleRel(personRoleRelDyList);

        //雇员档案
        List<DynamicObject> erManFileList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HSPM_ERMANFILE,
                "org,affiliateadminorg,depemp", new QFilter("depemp.id","in",depEmpIdSet).toArray()));
        // Must run before modifyContract, because it fills erManFileIdBuMap with each file's new
        // business unit.
        modifyErmanFile(erManFileList);

        //合同
        List<DynamicObject> contractDyList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HLCM_CONTRACT,
                "org,ermanorg,ermanfile", new QFilter("depemp.id","in",depEmpIdSet).toArray()));
        modifyContract(contractDyList);

        // All six saves share one new transaction, independent of any caller's transaction. Any
        // exception marks it for rollback and is rethrown, and the finally block closes the
        // transaction on both paths.
        TXHandle tx = TX.requiresNew();
        try {
            baseCommonDomainService.save(empPosOrgRelDyList);
            baseCommonDomainService.save(depEmpDyList);
            baseCommonDomainService.save(empPosOrgRelAllDyList);
            baseCommonDomainService.save(personRoleRelDyList);
            baseCommonDomainService.save(erManFileList);
            baseCommonDomainService.save(contractDyList);
        }catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    /**
     * Sets orgteam_id and adminorg_id of each depemp row to the admin org of the position it
     * currently references. It also records depemp id to position id, so later steps can reach the
     * same position through the depemp id alone.
     */
    private void modifyDepEmp(List<DynamicObject> dyList) {
        if (CollectionUtils.isEmpty(dyList)){
            return;
        }
        // All rows come from a single query, so the first row's type name serves as the entity
        // number for every DataResult.
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();
        DataResult orgTeamDataResult = new DataResult();
        orgTeamDataResult.setEntityNumber(dynamicObjectType.getName());
        orgTeamDataResult.setField("orgteam");
        DataResult adminorgResult = new DataResult();
        adminorgResult.setEntityNumber(dynamicObjectType.getName());
        adminorgResult.setField("adminorg");

        for (DynamicObject dyn : dyList){
            long positionId = dyn.getLong("position.id");
            DynamicObject positionDyn = positionDyMap.get(positionId);
            DynamicObject adminorgDyn = positionDyn.getDynamicObject("adminorg");
            // orgteam and adminorg both receive the same admin org id.
            orgTeamDataResult.getDataDetailResultList().add(modifyHandle(dyn,"orgteam_id",adminorgDyn.get("id")));
            adminorgResult.getDataDetailResultList().add(modifyHandle(dyn,"adminorg_id", adminorgDyn.get("id")));
            depEmpIdPositionIdMap.put(dyn.getLong("id"),positionId);
        }
        dataFixRelationResult.getDataResultList().add(orgTeamDataResult);
        dataFixRelationResult.getDataResultList().add(adminorgResult);
    }

    /**
     * Rewrites job, adminorg and company of each empposorgrel row from its referenced position.
     * The company comes from the position's admin org, not from the position itself.
     */
    private void modifyEmpPosOrgRel(List<DynamicObject> dyList) {
        if (CollectionUtils.isEmpty(dyList)){
            return;
        }
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();
        DataResult jobDataResult = new DataResult();
        jobDataResult.setEntityNumber(dynamicObjectType.getName());
        jobDataResult.setField("job");
        DataResult adminorgResult = new DataResult();
        adminorgResult.setEntityNumber(dynamicObjectType.getName());
        adminorgResult.setField("adminorg");
        DataResult companyResult = new DataResult();
        companyResult.setEntityNumber(dynamicObjectType.getName());
        companyResult.setField("company");

        for (DynamicObject dyn : dyList){
            long positionId = dyn.getLong("position.id");
            DynamicObject positionDyn = positionDyMap.get(positionId);
            DynamicObject adminorgDyn = positionDyn.getDynamicObject("adminorg");
            jobDataResult.getDataDetailResultList().add(modifyHandle(dyn,"job_id",positionDyn.get("job.id")));
            adminorgResult.getDataDetailResultList().add(modifyHandle(dyn,"adminorg_id", positionDyn.get("adminorg.id")));
            companyResult.getDataDetailResultList().add(modifyHandle(dyn,"company_id", adminorgDyn.get("company.id")));
        }
        dataFixRelationResult.getDataResultList().add(jobDataResult);
        dataFixRelationResult.getDataResultList().add(adminorgResult);
        dataFixRelationResult.getDataResultList().add(companyResult);
    }

    /**
     * Reaches the position through the row's depemp id via depEmpIdPositionIdMap, then copies the
     * position's admin org and work role into the row.
     */
    private void modifyPersonRoleRel(List<DynamicObject> dyList) {
        if (CollectionUtils.isEmpty(dyList)){
            return;
        }
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();

        DataResult orgDataResult = new DataResult();
        orgDataResult.setEntityNumber(dynamicObjectType.getName());
        orgDataResult.setField("adminorg");
        DataResult roleResult = new DataResult();
        roleResult.setEntityNumber(dynamicObjectType.getName());
        roleResult.setField("role");

        for (DynamicObject dynamicObject : dyList) {
            Long depEmpId = dynamicObject.getDynamicObject("depemp").getLong("id");
            DynamicObject positionDyn = getPositionDyByDepEmpId(depEmpId);
            orgDataResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"adminorg_id",positionDyn.get("adminorg.id")));
            // The position's workrole field supplies the value for the row's role field.
            roleResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"role_id",positionDyn.get("workrole.id")));
        }
        dataFixRelationResult.getDataResultList().add(orgDataResult);
        dataFixRelationResult.getDataResultList().add(roleResult);
    }

    private void modifyErmanFile(List<DynamicObject> dyList) {
        // Created before the empty check, so modifyContract always finds a map, empty when no files
        // were loaded.
        erManFileIdBuMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dyList)){
            return;
        }
        DynamicObjectType dynamicObjectType = dyList.get(0).getDynamicObjectType();

        DataResult orgDataResult = new DataResult();
        orgDataResult.setEntityNumber(dynamicObjectType.getName());
        orgDataResult.setField("org");
        DataResult affiliateAdminorgResult = new DataResult();
        affiliateAdminorgResult.setEntityNumber(dynamicObjectType.getName());
        affiliateAdminorgResult.setField("affiliateadminorg");

        for (DynamicObject dynamicObject : dyList) {
            Long depEmpId = dynamicObject.getDynamicObject("depemp").getLong("id");
            // depEmpIdBuMap gives the business unit of the depemp's new admin org; a depemp with
            // no entry there gets null.
            orgDataResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"org_id",depEmpIdBuMap.get(depEmpId)));
            // Reads org_id after modifyHandle set it, so the new business unit is stored. Example:
            // file 8001 on depemp 7001 whose new org maps to business unit 40 yields entry 8001 ->
            // 40.
            erManFileIdBuMap.put(dynamicObject.getLong("id"),dynamicObject.getLong("org_id"));
            affiliateAdminorgResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"affiliateadminorg_id",depEmpIdOrgIdMap.get(depEmpId)));
        }
        dataFixRelationResult.getDataResultList().add(orgDataResult);
        dataFixRelationResult.getDataResultList().add(affiliateAdminorgResult);
    }

    /**
     * Sets both org and ermanorg of each contract to the business unit recorded for its employee
     * file. Continuing the example, a contract on file 8001 gets 40 in both fields.
     */
    private void modifyContract(List<DynamicObject> contractDyList) {
        if (CollectionUtils.isEmpty(contractDyList)){
            return;
        }
        DynamicObjectType dynamicObjectType = contractDyList.get(0).getDynamicObjectType();

        DataResult orgResult = new DataResult();
        orgResult.setEntityNumber(dynamicObjectType.getName());
        orgResult.setField("org");
        DataResult ermanOrgResult = new DataResult();
        ermanOrgResult.setEntityNumber(dynamicObjectType.getName());
        ermanOrgResult.setField("ermanorg");

        for (DynamicObject contractDy : contractDyList) {
            Long erManFileId = contractDy.getDynamicObject("ermanfile").getLong("id");
            orgResult.getDataDetailResultList().add(modifyHandle(contractDy,"org_id",erManFileIdBuMap.get(erManFileId)));
            ermanOrgResult.getDataDetailResultList().add(modifyHandle(contractDy,"ermanorg_id",erManFileIdBuMap.get(erManFileId)));
        }
        dataFixRelationResult.getDataResultList().add(orgResult);
        dataFixRelationResult.getDataResultList().add(ermanOrgResult);
    }

    /**
     * Unlike the other steps, this one writes names rather than ids into adminorg, company, job
     * and position. The values are the new position's admin org name, that org's company name, the
     * job name and the position name.
     */
    private void modifyEmpPosOrgRelAll(List<DynamicObject> dynList) {
        if (CollectionUtils.isEmpty(dynList)){
            return;
        }
        DynamicObjectType dynamicObjectType = dynList.get(0).getDynamicObjectType();

        DataResult adminOrgResult = new DataResult();
        adminOrgResult.setEntityNumber(dynamicObjectType.getName());
        adminOrgResult.setField("adminorg");

        DataResult companyResult = new DataResult();
        companyResult.setEntityNumber(dynamicObjectType.getName());
        companyResult.setField("company");

        DataResult jobResult = new DataResult();
        jobResult.setEntityNumber(dynamicObjectType.getName());
        jobResult.setField("job");

        DataResult positionResult = new DataResult();
        positionResult.setEntityNumber(dynamicObjectType.getName());
        positionResult.setField("position");

        for (DynamicObject dynamicObject : dynList) {
            Long depEmpId = dynamicObject.getDynamicObject("depemp").getLong("id");
            DynamicObject positionDyn = getPositionDyByDepEmpId(depEmpId);
            adminOrgResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"adminorg",positionDyn.get("adminorg.name")));
            companyResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"company",positionDyn.getDynamicObject("adminorg").get("company.name")));
            jobResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"job",positionDyn.get("job.name")));
            positionResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"position",positionDyn.get("name")));
        }
        dataFixRelationResult.getDataResultList().add(adminOrgResult);
        dataFixRelationResult.getDataResultList().add(companyResult);
        dataFixRelationResult.getDataResultList().add(jobResult);
        dataFixRelationResult.getDataResultList().add(positionResult);
    }

    /**
     * Captures the old value before overwriting it, then mutates the row in place, which is what
     * the later save persists. The returned detail pairs the row id with the old and new values.
     */
    private DataDetailResult modifyHandle(DynamicObject dyn,String modifyField,Object newValue){
        DataDetailResult dataDetailResult = new DataDetailResult();
        dataDetailResult.setId(dyn.get("id"));
        dataDetailResult.setOldValue(dyn.get(modifyField));
        dyn.set(modifyField,newValue);
        dataDetailResult.setNewValue(newValue);
        return dataDetailResult;
    }

    /**
     * Yields null when the depemp was not seen by modifyDepEmp or its position was not loaded.
     */
    private DynamicObject getPositionDyByDepEmpId(Long depEmpId){
        Long positionId = depEmpIdPositionIdMap.get(depEmpId);
        return positionDyMap.get(positionId);
    }

    /**
     * 初始化EmpIdBuMap
     */
    private void initDepEmpIdBuMap(){
        // Chains depemp -> admin org -> business unit. With depEmpIdOrgIdMap {7001: 300} and
        // adminOrgBuRelMap {300: 40}, the result is {7001: 40}. An org with no business unit maps
        // its depemps to null.
        depEmpIdBuMap = depEmpIdOrgIdMap.entrySet().stream()
                .collect(HashMap::new, (map, it) -> map.put(it.getKey(), adminOrgBuRelMap.get(it.getValue())), HashMap::putAll);
    }

    /**
     * A new value may arrive as a JSON object or map holding an "id" entry, or as the id itself;
     * each form is cast to Long.
     */
    private Long getValue(Object it) {
        if (it instanceof JSONObject){
            return (Long)((JSONObject) it).get("id");
        }else if (it instanceof Map){
            return (Long)((Map) it).get("id");
        }
        return (Long) it;
    }

    /**
     * 请求基础数据
     */
    private void queryBaseInfo(){
        // The parameter ids are empposorgrel ids, which handleResult queries directly.
        idSet = dataFixParam.getDataFixDataParamList().stream()
                .map(DataFixDataParam::getId)
                .map(ConvertUtils::toLong)
                .collect(Collectors.toSet());

        // Each parameter's new value identifies the target position.
        Set<Long> positionIdSet = dataFixParam.getDataFixDataParamList().stream()
                .map(DataFixDataParam::getNewValue)
                .map(this::getValue)
                .collect(Collectors.toSet());

        List<DynamicObject> positionDyList = baseCommonDomainService.query(HBPM_POSITIONHR, "adminorg,job,workrole", positionIdSet);
        // Indexes each position by id and records its admin org, both for the business unit lookup
        // and for mapping a position to its org.
        positionDyList.forEach(positionDyn -> {
            positionDyMap.put(positionDyn.getLong("id"),positionDyn);
            adminOrgIdSet.add(positionDyn.getLong("adminorg.id"));
            positionOrgMap.put(positionDyn.getLong("id"),positionDyn.getLong("adminorg.id"));
        });

        // Keys come from the "hrpi_depemp.id" entry of each parameter map, and values are the new
        // position's admin org. When two parameters share a depemp, the first one wins.
        depEmpIdOrgIdMap = dataFixParam.getDataFixDataParamList().stream()
                .collect(Collectors.toMap(this::getDepEmpId, it -> positionOrgMap.get(getValue(it.getNewValue())),(o1, o2) -> o1));

        // A key-set view of depEmpIdOrgIdMap; handleResult filters the depemp-linked entities by
        // it.
        depEmpIdSet = depEmpIdOrgIdMap.keySet();
        // Must precede initDepEmpIdBuMap, which reads adminOrgBuRelMap.
        queryBuByAdminOrg();
        initDepEmpIdBuMap();
    }

    private Long getDepEmpId(DataFixDataParam dataFixDataParam){
        return Optional.ofNullable(dataFixDataParam.getParamMap())
                .map(it-> it.get("hrpi_depemp.id"))
                .map(it-> ConvertUtils.toLong(it))
                .orElse(null);
    }

    private void queryBuByAdminOrg(){
        // With no positions loaded there is nothing to look up, and adminOrgBuRelMap keeps its
        // current value.
        if (CollectionUtils.isEmpty(adminOrgIdSet)) {
            return;
        }
        // Every admin org is asked about the single HR business type; all entries share the same
        // one-element set.
        Map<Long,Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(adminOrgIdSet.size());
        Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(1);
        businessTypeSet.add(BUSINESS_HR);

        for (Long adminOrgId : adminOrgIdSet) {
            orgId2BusinessType.put(adminOrgId,businessTypeSet);
        }
        // Remote call to the hrcs strategy service with the org-to-business-type map and the
        // employee business object type. Each returned row carries adminOrgId and hrBuId.
        List<Map<String, Long>> buResult = (List<Map<String, Long>>)HRMServiceHelper.invokeHRMPService("hrcs","IHRCSStrategyService",
                "getHrBuByBusinessType",new Object[]{orgId2BusinessType,BUS_OBJ_TYPE_EMP});

        if (CollectionUtils.isNotEmpty(buResult)){
            adminOrgBuRelMap = Maps.newHashMapWithExpectedSize(buResult.size());
            for (Map<String, Long> bu : buResult) {
                // If two rows share an admin org, the later row's business unit replaces the
                // earlier one.
                adminOrgBuRelMap.put(bu.get("adminOrgId"), bu.get("hrBuId"));
            }
        }
    }

}
