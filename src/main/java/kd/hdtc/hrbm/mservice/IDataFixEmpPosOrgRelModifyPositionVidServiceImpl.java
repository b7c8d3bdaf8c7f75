/*
 * Updates employee assignment records named by id: for a current assignment (businessstatus "1")
 * positionvid is set to the id in the matching parameter's new value, otherwise positionvid is set
 * to a version id fetched from the hbpm service for the record's position as of its end date.
 * Every change is recorded in one DataResult and the records are saved in a new transaction. The
 * version lookup falls back to the id it was given when the service answers with an error code or
 * no data; a service call that throws stops the fix before anything is saved.
 */
package kd.hdtc.hrbm.mservice;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class IDataFixEmpPosOrgRelModifyPositionVidServiceImpl implements IRelationModifyService {
    private static final Log LOGGER =
        LogFactory.getLog(DataFixEmpPosOrgRelModifyOrgVidServiceImpl.class);
    private DataFixParam dataFixParam;
    private DataFixRelationResult dataFixRelationResult;
    private IBaseCommonDomainService baseCommonDomainService =
        ServiceFactory.getService(IBaseCommonDomainService.class);
    private static final String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
    private static final String RESPONSE_CODE = "code";
    private static final int SUCCESS_CODE = 200;
    /**
     * Only passed to checkRequestResult, where it appears in log messages.
     */
    private String POSITIONTYPE_POSITION = "1";
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_ERRMSG = "ErrMsg";
    @Override
    public DataFixRelationResult invoke(String paramStr) {
        this.dataFixParam = JsonUtils.castType(paramStr, DataFixParam.class);
        this.dataFixRelationResult = new DataFixRelationResult();
        handleResult();

        return dataFixRelationResult;
    }

    private void handleResult(){
        // Ids go through toString and Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        List<Long> empIds = dataFixParam.getDataFixDataParamList().stream().map(s -> Long.valueOf(s.getId().toString())).collect(Collectors.toList());
        // 员工任职经历
        List<DynamicObject> empPosOrgRelDyList= Lists.newArrayList(baseCommonDomainService.queryByFilter(
            HRPI_EMPPOSORGREL,"position,positionvid,enddate,adminorgvid.id,adminorg,company,depemp,businessstatus,enddate",
            new QFilter("id", "in", empIds).toArray()));
        modifyEmpPosOrgRel(empPosOrgRelDyList);
        saveInTrans(() -> {
            baseCommonDomainService.save(empPosOrgRelDyList);
            return null;
        });
    }

    /**
     * An empty list adds no DataResult; otherwise the single DataResult labelled positionvid
     * collects the details of both branches.
     */
    private void modifyEmpPosOrgRel(List<DynamicObject> empPosOrgRelDyList) {
        if (CollectionUtils.isEmpty(empPosOrgRelDyList)) {
            return;
        }
        DynamicObjectType dynamicObjectType = empPosOrgRelDyList.get(0).getDynamicObjectType();
        DataResult positionResult = new DataResult();
        positionResult.setEntityNumber(dynamicObjectType.getName());
        positionResult.setField("positionvid");
        for (DynamicObject dynamicObject : empPosOrgRelDyList) {
            if(dynamicObject.getString("businessstatus").equals("1")){
                // 现任职
                //修改岗位版本
                for(DataFixDataParam dataFixDataParam : dataFixParam.getDataFixDataParamList()){
                    if(dataFixDataParam.getId().toString().equals(dynamicObject.getString("id"))){
                        // The new value must be a LinkedHashMap with an id entry, which is stored
                        // as is.
                        positionResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"positionvid",((LinkedHashMap)dataFixDataParam.getNewValue()).get("id")));
                    }
                }
            }else{
                //历史任职 修改岗位版本
                long positionVid = getPositionHisVersionId(dynamicObject.getLong("position.id"),dynamicObject.getDate("enddate"));
                positionResult.getDataDetailResultList().add(modifyHandle(dynamicObject,"positionvid",positionVid));
            }
        }
        dataFixRelationResult.getDataResultList().add(positionResult);
    }

    /**
     * The new value is recorded as passed, not read back from the object.
     */
    private DataDetailResult modifyHandle(DynamicObject dyn,String modifyField,Object newValue){
        DataDetailResult dataDetailResult = new DataDetailResult();
        dataDetailResult.setId(dyn.get("id"));
        dataDetailResult.setOldValue(dyn.get(modifyField));
        dyn.set(modifyField, newValue);
        dataDetailResult.setNewValue(newValue);
        return dataDetailResult;
    }

    /**
     * The supplier's return value is ignored; an exception marks the new transaction for rollback
     * and is rethrown.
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

    /**
     * Example: input 500 with a response of code 200 and data mapping 500 to a list whose first
     * entry has id 9001 returns 9001; an empty map, a non-200 code or no list for 500 returns 500.
     */
    private Long getPositionHisVersionId(Long positionId, Date endDate) {
        //获取岗位历史版本
        Map<String, Object> result = getPositionHisVersion(Collections.singletonList(positionId), endDate, endDate);
        if (checkRequestResult(result,POSITIONTYPE_POSITION)) {
            // The data map must be keyed by Long for the get to match; otherwise the fallback
            // applies.
            Map<Long, List<Map<String, Object>>> data = (Map<Long, List<Map<String, Object>>>)result.get(RESPONSE_DATA);
            if (Objects.nonNull(data) && Objects.nonNull(data.get(positionId)) && data.get(positionId).size() > 0){
                Long vid = (Long) data.get(positionId).get(0).get("id");
                LOGGER.info("EmpposorgrelServiceHelper#getPositionHisVersionId, boid is {}, vid is {}", positionId, vid);
                return vid;
            }
        }
        LOGGER.warn("EmpposorgrelServiceHelper#getPositionHisVersionId get vid fail, boid is {}", positionId);
        return positionId;
    }

    public Map<String, Object> getPositionHisVersion(List<Long> positionBoidList, Date startDate, Date endDate) {
        try {
            // Any exception is logged and rethrown, so no record is saved with the boid as version.
            return (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPositionHisVersion", new Object[]{positionBoidList, startDate, endDate});
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl#getPositionHisVersion error, exception is {}", ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Null or empty results are false; otherwise code must be an Integer, and only 200 is true.
     */
    private static boolean checkRequestResult(Map<String, Object> result, String positionType) {
        if (!Objects.isNull(result) && !result.isEmpty()) {
            int code = (Integer)result.get(RESPONSE_CODE);
            if (code != SUCCESS_CODE) {
                LOGGER.error("EmpposorgrelServiceHelper#checkRequestResult error {}, positionType is {}", result.get(RESPONSE_ERRMSG), positionType);
                return false;
            } else {
                return true;
            }
        } else {
            LOGGER.error("EmpposorgrelServiceHelper#checkRequestResult error, result is empty, positionType is {}", positionType);
            return false;
        }
    }

}
