/*
 * Re-points the administrative org version (adminorgvid) on the employee position records named in
 * the fix parameter. invoke parses the parameter, and handleResult loads the records by their ids.
 * modifyEmpPosOrgRel chooses each new version and logs the old and new values into the result,
 * and the changes are then saved in a new transaction. Records with business status "1" take the
 * id carried in the parameter's new value; all other records get the org version valid at their
 * end date, fetched from the organisation service.
 */
package kd.hdtc.hrbm.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix.IRelationModifyService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * 处理人员任职信息(hrpi_empposorgrel)中的行政组织版本：业务状态为1的记录取入参中的新版本，其余记录取结束日期时的组织历史版本。
 */
public class DataFixEmpPosOrgRelModifyOrgVidServiceImpl implements IRelationModifyService {

    private static final Log LOGGER = LogFactory.getLog(DataFixEmpPosOrgRelModifyOrgVidServiceImpl.class);

    private DataFixParam dataFixParam;
    private DataFixRelationResult dataFixRelationResult;
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);

    @Override
    public DataFixRelationResult invoke(String paramStr) {
        this.dataFixParam = JsonUtils.castType(paramStr, DataFixParam.class);
        this.dataFixRelationResult = new DataFixRelationResult();
        handleResult();
        return dataFixRelationResult;
    }

    private void handleResult() {
        //获取记录Id
        List<Long> empIds = dataFixParam.getDataFixDataParamList()
                .stream()
                .map(s -> Long.valueOf(s.getId().toString()))
                .collect(Collectors.toList());
        // 获取人员任职信息
        List<DynamicObject> empPosOrgRelDyList = Lists.newArrayList(baseCommonDomainService.queryByFilter(HRPI_EMPPOSORGREL, "enddate,adminorgvid.id,adminorg,company,depemp,businessstatus,enddate", new QFilter("id", "in", empIds).toArray()));
        modifyEmpPosOrgRel(empPosOrgRelDyList);
        saveInTrans(() -> {
            baseCommonDomainService.save(empPosOrgRelDyList);
            return null;
        });
    }

    /**
     * Opens a transaction independent of any caller's transaction; on an exception it is marked
     * for rollback and the exception rethrown, and close in finally ends it either way.
     */
    private void saveInTrans(Supplier<String> supplier) {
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

    private void modifyEmpPosOrgRel(List<DynamicObject> empPosOrgRelDyList) {
        if (CollectionUtils.isEmpty(empPosOrgRelDyList)) {
            return;
        }
        DynamicObjectType dynamicObjectType = empPosOrgRelDyList.get(0).getDynamicObjectType();
        DataResult adminorgResult = new DataResult();
        adminorgResult.setEntityNumber(dynamicObjectType.getName());
        adminorgResult.setField("adminorgvid");
        for (DynamicObject dynamicObject : empPosOrgRelDyList) {
            // Status "1" records are matched back to their param by comparing ids as strings.
            // Every matching param adds a change, so when the same id appears twice the field is
            // set twice and the last param wins.
            if(dynamicObject.getString("businessstatus").equals("1")){
                for (DataFixDataParam dataFixDataParam  : dataFixParam.getDataFixDataParamList()) {
                    if(dataFixDataParam.getId().toString().equals(dynamicObject.getString("id"))){
                        // The new value must have been parsed into a LinkedHashMap, and only its
                        // "id" entry is written.
                        adminorgResult.getDataDetailResultList().add(modifyHandle(dynamicObject, "adminorgvid", ((LinkedHashMap)dataFixDataParam.getNewValue()).get("id")));
                    }
                }
            }else{
                // The other records keep their org but receive the org version that was valid on
                // their end date.
                long adminOrgVid = getAdminOrgHisVersionId(dynamicObject.getLong("adminorg.id"), dynamicObject.getDate("enddate"));
                adminorgResult.getDataDetailResultList().add(modifyHandle(dynamicObject, "adminorgvid", adminOrgVid));
            }
        }
        dataFixRelationResult.getDataResultList().add(adminorgResult);
    }

    /**
     * Reads the old value before set and changes the record in place, so the later save persists
     * it and the detail reports both values.
     */
    private DataDetailResult modifyHandle(DynamicObject dyn, String modifyField, Object newValue) {
        DataDetailResult dataDetailResult = new DataDetailResult();
        dataDetailResult.setId(dyn.get("id"));
        dataDetailResult.setOldValue(dyn.get(modifyField));
        dyn.set(modifyField, newValue);
        dataDetailResult.setNewValue(newValue);
        return dataDetailResult;
    }

    /**
     * Queries one org at a time. When the service returns nothing for that org, the org id itself
     * is returned as the version and an error is logged.
     */
    private long getAdminOrgHisVersionId(Long adminOrgId, Date endDate) {
        List<Long> adminOrgIdList = new ArrayList<>(4);
        adminOrgIdList.add(adminOrgId);
        Map<String, Map<String, Object>> result = getAdminOrgHis(adminOrgIdList, endDate);
        if (CollectionUtils.isEmpty(result)) {
            LOGGER.error("EmpposorgrelServiceHelper#getAdminorgHisVersionId error, result is empty");
            return adminOrgId;
        }
        // The service result is keyed by the org id in string form.
        Map<String, Object> resMap = result.get(String.valueOf(adminOrgId));
        if (CollectionUtils.isEmpty(resMap)) {
            LOGGER.error("EmpposorgrelServiceHelper#getAdminorgHisVersionId resMap error, result is empty");
            return adminOrgId;
        }
        Long vid = HRJSONUtils.getLongValOfCustomParam(resMap.get("vid"));
        LOGGER.info("EmpposorgrelServiceHelper#getAdminorgHisVersionId, boid is {}, vid is {}", adminOrgId, vid);
        return vid;
    }

    /**
     * An empty input list returns without a remote call. Any exception from the remote call is
     * logged and rethrown, so no record is saved with a version that was never looked up.
     */
    public Map<String, Map<String, Object>> getAdminOrgHis(List<Long> adminOrgIds, Date date) {
        if (adminOrgIds.isEmpty()) {
            return new HashMap<>(1);
        }
        try {
            Map<String, Map<String, Object>> adminOrgHisMap = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{adminOrgIds, date});
            LOGGER.info("HbpmServiceImpl.getAdminOrgHis======adminOrgIds|{}adminOrgHisMap|{}", adminOrgIds, adminOrgHisMap);
            return adminOrgHisMap;
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getAdminOrgHis======adminOrgId|{}  error..", adminOrgIds, ex);
            throw ex;
        }
    }

}
