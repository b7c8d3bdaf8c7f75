/*
 * Runs the data fix of a batch and hands its result to a callback.
 */
package kd.hdtc.hrbm.business.application.service.datafix;

import java.util.Map;
import java.util.function.Function;

import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

public interface IDataFixApplicationService {

    Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo,
        Function<Map<String, Object>, Map<String, Object>> callback);
}
