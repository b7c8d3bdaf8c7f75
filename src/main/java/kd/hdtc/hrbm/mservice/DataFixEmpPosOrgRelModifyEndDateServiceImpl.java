/*
 * Moves the end dates of employee employment-history records, and of the records linked to them,
 * to new values given in a JSON parameter, and saves everything in one new transaction. `invoke`
 * runs three steps in a fixed order over shared instance fields. `initEndDate` maps each
 * org-person id to its new end date plus one day. `queryBaseInfo` collects the record ids and
 * org-person ids. `handleResult` loads five entities, overwrites their `sysenddate` and `bsed`
 * from that map, and saves them.
 */
package kd.hdtc.hrbm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix.IRelationModifyService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;

/**
 * 员工任职经历数据修复-修改结束日期-依赖字段逻辑执行服务
 *
 */
public class DataFixEmpPosOrgRelModifyEndDateServiceImpl implements IRelationModifyService {

    private final static Log LOG = LogFactory.getLog(DataFixEmpPosOrgRelModifyEndDateServiceImpl.class);

    /**
     * Single service used for every query and save below, so all five entities go through the same
     * data access path.
     */
    private IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private static final String HRPI_DEPEMP = "hrpi_depemp";
    private static final String HRPI_EMPORGRELALL = "hrpi_emporgrelall";
    private static final String HRPI_PERSONROLEREL = "hrpi_personrolerel";
    private static final String HSPM_ERMANFILE = "hspm_ermanfile";

    private DataFixParam dataFixParam;
    /**
     * Both sets stay null until `queryBaseInfo` runs, so `handleResult` must not be called before
     * it.
     */
    private Set<Long> idSet = null;
    private Set<Long> depEmpIdSet = null;
    /**
     * Keyed by org-person id; a null value means the end date fields of all linked records are
     * cleared rather than left unchanged.
     */
    private Map<Long, Date> depEmpIdMap = Maps.newHashMap();
    private DataFixRelationResult dataFixRelationResult;

    @Override
    public DataFixRelationResult invoke(String paramStr) {
        // Each `DataFixDataParam` entry carries a record id, a new value and a `paramMap` holding
        // the org-person id under `hrpi_depemp.id`.
        this.dataFixParam = JsonUtils.castType(paramStr, DataFixParam.class);
        this.dataFixRelationResult = new DataFixRelationResult();

        // 按组织人员Id封装需要设置的结束日期
        this.initEndDate();
        // 查询基础数据
        this.queryBaseInfo();
        // 处理并返回结果
        this.handleResult();
        return this.dataFixRelationResult;
    }

    /**
     * 初始化需要修改的结束日期,（新值即为要设置的结束日期，需要+1）
     */
    private void initEndDate() {
        for (DataFixDataParam dataFixDataParam : this.dataFixParam.getDataFixDataParamList()) {
            // The cast means the map value must already be a `Long`; any other type throws
            // `ClassCastException` here.
            Long depEmpId = (Long) dataFixDataParam.getParamMap().get("hrpi_depemp.id");
            Date newValue = this.getDate(dataFixDataParam.getNewValue());
            if (newValue == null) {
                // Also stores null when `getDate` cannot convert the value, so a bad input clears
                // the end date.
                this.depEmpIdMap.put(depEmpId, null);
                continue;
            }
            // The stored end date is one day after the supplied value: a new value on day D
            // becomes D+1 for every linked record.
            this.depEmpIdMap.put(depEmpId, DateTimeUtils.addDay(newValue, 1L));
        }
    }

    private Date getDate(Object value) {
        if (value == null) {
            return null;
        }
        // A `Long` is taken as epoch milliseconds.
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        // Any other type, such as a `String`, is only logged and treated as null.
        LOG.warn("can not convert to date, value = {}", value);
        return null;
    }

    /**
     * 初始化基础数据
     */
    private void queryBaseInfo() {
        // 人员任职经历的记录Id
        this.idSet = this.dataFixParam.getDataFixDataParamList().stream()
            .map(DataFixDataParam::getId)
            .map(ConvertUtils::toLong)
            .collect(Collectors.toSet());

        // 组织人员
        this.depEmpIdSet = this.dataFixParam.getDataFixDataParamList().stream()
           .map(DataFixDataParam::getParamMap)
           .map(it -> it.get("hrpi_depemp.id"))
           .map(ConvertUtils::toLong)
           .collect(Collectors.toSet());
    }

    /**
     * 将需要修改的单据的日期值，修改为新值，并在新事务中保存，保存失败则回滚并抛出异常
     */
    private void handleResult() {
        // 1. 修改人员任职经历的日期
        List<DynamicObject> empPosOrgRelDyList = baseCommonDomainService.query(HRPI_EMPPOSORGREL, "sysenddate,bsed,depemp", this.idSet);
        // Employment-history rows are matched to the map through their `depemp` reference id, not
        // their own id.
        this.modifyEndDate(empPosOrgRelDyList, "depemp_id");
        // 2. 修改组织人员的日期
        List<DynamicObject> depEmpDyList = this.baseCommonDomainService.query(HRPI_DEPEMP, "sysenddate,bsed", depEmpIdSet);
        // Org-person rows are the map keys themselves, so their own id is the lookup key.
        this.modifyEndDate(depEmpDyList, "id");
        // 3. 修改人员组织关系
        List<DynamicObject> empPosOrgRelAllDyList =  Lists.newArrayList(this.baseCommonDomainService.queryByFilter(HRPI_EMPORGRELALL, "sysenddate,bsed,depemp", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        this.modifyEndDate(empPosOrgRelAllDyList, "depemp_id");
        // 4. 修改人员角色关系表
        List<DynamicObject> personRoleRelDyList = Lists.newArrayList(this.baseCommonDomainService.queryByFilter(HRPI_PERSONROLEREL, "sysenddate,bsed,depemp", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        this.modifyEndDate(personRoleRelDyList, "depemp_id");
        // 5. 修改员工任职信息表
        List<DynamicObject> erManFileList = Lists.newArrayList(this.baseCommonDomainService.queryByFilter(HSPM_ERMANFILE, "sysenddate,bsed,depemp", new QFilter("depemp.id", "in", depEmpIdSet).toArray()));
        this.modifyEndDate(erManFileList, "depemp_id");

        // 6. 数据保存
        TXHandle tx = TX.requiresNew();
        try {
            this.baseCommonDomainService.save(empPosOrgRelDyList);
            this.baseCommonDomainService.save(depEmpDyList);
            this.baseCommonDomainService.save(empPosOrgRelAllDyList);
            this.baseCommonDomainService.save(personRoleRelDyList);
            this.baseCommonDomainService.save(erManFileList);
        } catch (Exception ex) {
            // Any failed save rolls back all five saves in this transaction, then rethrows to the
            // caller.
            tx.markRollback();
            throw ex;
        }finally {
          // Runs on success and failure, ending the transaction either way.
          tx.close(); 
        }
    }

    /**
     * Both end date fields are always set to the same value.
     */
    private void modifyEndDate(List<DynamicObject> dyList, String relField) {
        this.modifyEndDate(dyList, relField, "sysenddate");
        this.modifyEndDate(dyList, relField, "bsed");
    }

    private void modifyEndDate(List<DynamicObject> dyList, String relField, String field) {
        // With no rows there is no entity name to read, so nothing is recorded for that entity.
        if (CollectionUtils.isEmpty(dyList)) {
            return;
        }
        // The entity name comes from the first row; all rows in one list come from one query, so
        // they share it.
        String entityNumber = dyList.get(0).getDataEntityType().getName();
        DataResult dataResult = this.getDataResult(entityNumber, field);

        for (DynamicObject dynamicObject : dyList) {
            DataDetailResult dataDetailResult = new DataDetailResult();
            dataDetailResult.setId(dynamicObject.get("id"));
            dataDetailResult.setOldValue(dynamicObject.get(field));
            // 设置新值
            Long depEmpId = dynamicObject.getLong(relField);
            // A row whose org-person id is not in the map gets null, because `Map.get` returns
            // null for a missing key.
            dynamicObject.set(field, this.depEmpIdMap.get(depEmpId));
            // Reads the value back after `set`, so the recorded new value is what the object now
            // holds.
            dataDetailResult.setNewValue(dynamicObject.get(field));
            dataResult.getDataDetailResultList().add(dataDetailResult);
        }
        this.dataFixRelationResult.getDataResultList().add(dataResult);
    }


    /**
     * One `DataResult` is built per entity and field pair, and each changed row adds its old and
     * new value to it.
     */
    private DataResult getDataResult(String entityNumber, String field) {
        DataResult dataResult = new DataResult();
        dataResult.setEntityNumber(entityNumber);
        dataResult.setField(field);
        return dataResult;
    }
}
