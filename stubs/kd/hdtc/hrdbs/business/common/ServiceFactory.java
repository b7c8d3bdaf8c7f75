/*
 * Stand-in for the host platform's service factory: it gives the one shared data service.
 */
package kd.hdtc.hrdbs.business.common;

import kd.hdtc.hrdbs.business.entity.BaseCommonDomainServiceImpl;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

public class ServiceFactory {

    private static final IBaseCommonDomainService BASE_COMMON_DOMAIN_SERVICE = new BaseCommonDomainServiceImpl();

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(BASE_COMMON_DOMAIN_SERVICE);
    }
}
