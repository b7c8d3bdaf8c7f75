/*
 * Validates each record in a data-fix batch of position and organization relation records,
 * checking its start and end dates and adding every failure to one shared result keyed by the
 * record's id. A record with a missing date gets only the missing-date messages. A record with
 * both dates can collect two messages: one if its start is after its end, and one if its start is
 * before the employee start date read through the employee.startdate property path.
 */
package kd.hdtc.hrbm.mservice.datafix.validator;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.validate.IBusinessValidateService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 校验任职经历的开始、结束日期
 */
public class EmpPosOrgRelStartDateValidateServiceImpl implements IBusinessValidateService {

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    /**
     * 职业信息的用工开始日期
     */
    private static final String EMP_START_DATE = "employee.startdate";

    @Override
    public DataFixValidateResult validate(DataFixValidateBean dataFixValidateBean) {
        List<DynamicObject> fixDynList = dataFixValidateBean.getFixDynamicObjectList();
        // An empty batch returns null instead of an empty result, so callers must handle both.
        if (CollectionUtils.isEmpty(fixDynList)) {
            return null;
        }

        // 存储校验结果
        DataFixValidateResult dataFixValidateResult = new DataFixValidateResult();
        // Each record is checked on its own, and a failing record never stops the checks on later
        // ones.
        fixDynList.stream().forEach(fixDyn -> {
            Date startDate = fixDyn.getDate(START_DATE);
            Date endDate = fixDyn.getDate(END_DATE);
            // 开始、结束日期不能为空
            if (startDate == null || endDate == null) {
                // The two null checks are independent, so a record missing both dates gets two
                // messages.
                if (startDate == null) {
                    dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"),
                        ResManager.loadKDString("任职经历的开始日期不能为空",
                            "EmpPosOrgRelDataFixValidateServiceImpl_0", "hdtc-hrbm-mservice"));
                }
                if (endDate == null) {
                    dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"),
                        ResManager.loadKDString("任职经历的结束日期不能为空",
                            "EmpPosOrgRelDataFixValidateServiceImpl_1", "hdtc-hrbm-mservice"));
                }
                // Leaving the lambda here skips the comparisons below, which call getTime on both
                // dates and would fail on a missing one.
                return;
            }
            // 开始日期不能晚于结束日期
            if (startDate.getTime() > endDate.getTime()) {
                // Locale.ROOT keeps the message formatting independent of the server locale, and
                // both dates are filled into the positional placeholders as yyyy-MM-dd.
                String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("任职经历的开始日期（%1$s）不能晚于结束日期（%2$s）",
                        "EmpPosOrgRelDataFixValidateServiceImpl_2", "hdtc-hrbm-mservice"),
                    HRDateTimeUtils.format(startDate, "yyyy-MM-dd"), HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"), msg);
            }
            // 开始日期不能早于职业信息的用工开始日期
            Date empStartDate = fixDyn.getDate(EMP_START_DATE);
            // This check is not an else branch of the one above, so it also runs when the start is
            // after the end. When no employee start date is present, the check is skipped rather
            // than reported.
            if (empStartDate != null && startDate.getTime() < empStartDate.getTime()) {
                String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("任职经历的开始日期（%1$s）不能早于职业信息的用工开始日期（%2$s）",
                        "EmpPosOrgRelDataFixValidateServiceImpl_3", "hdtc-hrbm-mservice"),
                    HRDateTimeUtils.format(startDate, "yyyy-MM-dd"), HRDateTimeUtils.format(empStartDate, "yyyy-MM-dd"));
                dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"), msg);
            }
        });
        // The result is returned even when no record added an error.
        return dataFixValidateResult;
    }

}
