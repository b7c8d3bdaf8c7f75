/*
 * Gives this application's implementation of each of its service types.
 */
package kd.hdtc.hrbm.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.hdtc.hrbm.business.application.service.datafix.DataFixApplicationServiceImpl;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.domain.datafix.DFFileTmpDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.DFSceneDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.DataFixDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.IDFFileTmpDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDFSceneDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;

/**
 * Builds services by type from a fixed table and caches none of them.
 */
public class ServiceFactory {

    /**
     * Maps each service type to a constructor of its implementation; nothing is added to it after
     * the static block runs.
     */
    private static final Map<Class<?>, Supplier<?>> SERVICE_MAP = new HashMap<>(8);

    static {
        SERVICE_MAP.put(DFSceneInfoEntityService.class, DFSceneInfoEntityService::new);
        SERVICE_MAP.put(IDFSceneDomainService.class, DFSceneDomainServiceImpl::new);
        SERVICE_MAP.put(IDFFileTmpDomainService.class, DFFileTmpDomainServiceImpl::new);
        SERVICE_MAP.put(IDataFixDomainService.class, DataFixDomainServiceImpl::new);
        // DataFixApplicationServiceImpl and DataFixDomainServiceImpl call back into this factory
        // when they are constructed, so building one also builds the services it needs.
        SERVICE_MAP.put(IDataFixApplicationService.class, DataFixApplicationServiceImpl::new);
    }

    public static <T> T getService(Class<T> clazz) {
        // Every call returns a new instance; a type that is not in the table gives a null supplier
        // and fails with NullPointerException.
        return clazz.cast(SERVICE_MAP.get(clazz).get());
    }
}
