/*
 * Validates each employment relation record in a data-fix batch, requiring both a start date and
 * an end date and requiring the start not to be after the end. Failures are added to one shared
 * result keyed by record id. A missing start date and a missing end date are reported
 * independently, and the order check runs only when both dates exist.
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

public class EmpRelStartDateValidateServiceImpl implements IBusinessValidateService {

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    @Override
    public DataFixValidateResult validate(DataFixValidateBean dataFixValidateBean) {
        List<DynamicObject> fixDynList = dataFixValidateBean.getFixDynamicObjectList();
        // An empty batch returns null instead of an empty result object.
        if (CollectionUtils.isEmpty(fixDynList)) {
            return null;
        }

        // 存储校验结果
        DataFixValidateResult dataFixValidateResult = new DataFixValidateResult();
        fixDynList.stream().forEach(fixDyn -> {
            Date startDate = fixDyn.getDate(START_DATE);
            Date endDate = fixDyn.getDate(END_DATE);
            // 校验非空等逻辑
            if(startDate == null) {
                dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"),
                        ResManager.loadKDString("职业信息的用工开始日期不能为空",
                                "EmpRelDataFixValidateServiceImpl_0", "hdtc-hrbm-mservice"));
            }
            // This is not an else branch of the start-date check, so a record missing both dates
            // gets two separate messages.
            if(endDate == null) {
                dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"),
                        ResManager.loadKDString("职业信息的用工结束日期不能为空",
                                "EmpRelDataFixValidateServiceImpl_1", "hdtc-hrbm-mservice"));
            }
            // This guard stands in for an early return, so getTime is never called on a missing
            // date.
            if(startDate !=null && endDate != null) {
                // The comparison is strict, so equal start and end timestamps pass, while a start
                // one day after the end fails.
                if(startDate.getTime() > endDate.getTime()) {
                    // The message is formatted with Locale.ROOT, and both dates appear as
                    // yyyy-MM-dd in its positional placeholders.
                    String msg = String.format(Locale.ROOT,
                            ResManager.loadKDString("职业信息的用工开始日期（%1$s）不能晚于用工结束日期（%2$s）",
                                    "EmpRelDataFixValidateServiceImpl_2", "hdtc-hrbm-mservice"),
                            HRDateTimeUtils.format(startDate,"yyyy-MM-dd"),
                            HRDateTimeUtils.format(endDate,"yyyy-MM-dd"));
                    dataFixValidateResult.addErrorInfo(fixDyn.getLong("id"), msg);
                }
            }
        });
        // The result is returned even when it holds no errors.
        return dataFixValidateResult;
    }

}
