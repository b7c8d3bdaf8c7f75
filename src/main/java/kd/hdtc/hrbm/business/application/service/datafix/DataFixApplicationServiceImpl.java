/*
 * Runs the data fix of a batch and hands its result to the callback.
 */
package kd.hdtc.hrbm.business.application.service.datafix;

import java.util.Map;
import java.util.function.Function;

import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

/**
 * Holds no state of its own beyond the domain service that it delegates to.
 */
public class DataFixApplicationServiceImpl implements IDataFixApplicationService {

    /**
     * Obtained from this application's ServiceFactory, which builds a new instance on each call.
     */
    private final IDataFixDomainService dataFixDomainService = ServiceFactory.getService(IDataFixDomainService.class);

    @Override
    public Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo,
        Function<Map<String, Object>, Map<String, Object>> callback) {
        // The callback receives the domain result and its return value is the answer, so it can
        // pass the map through, add to it or replace it.
        return callback.apply(dataFixDomainService.batchDataFix(dataFixMServiceBo));
    }
}
