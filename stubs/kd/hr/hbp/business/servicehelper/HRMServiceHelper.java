/*
 * Stand-in for the host platform's call to a service of another application. Each of the three
 * services that this project calls is replaced by a small method that computes its answer from the
 * rows that the data service keeps.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.ConvertUtils;

public class HRMServiceHelper {

    private static final String HAOS_ADMINORG = "haos_adminorghr";

    private static final String HBPM_POSITIONHR = "hbpm_positionhr";

    private static final IBaseCommonDomainService BASE_COMMON_DOMAIN_SERVICE =
        ServiceFactory.getService(IBaseCommonDomainService.class);

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "hrcs.IHRCSStrategyService.getHrBuByBusinessType":
                return getHrBuByBusinessType((Map<Long, Set<Long>>) args[0]);
            case "haos.IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery":
                return adminOrgInfoQuery((List<Long>) args[0], (Date) args[1]);
            case "hbpm.IPositionService.queryPositionHisVersion":
                return queryPositionHisVersion((List<Long>) args[0], (Date) args[1], (Date) args[2]);
            default:
                throw new IllegalArgumentException("no such service: " + call);
        }
    }

    /**
     * The HR business unit of each asked admin org is the org that the admin org row references.
     */
    private static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType) {
        return BASE_COMMON_DOMAIN_SERVICE.query(HAOS_ADMINORG, "org", orgId2BusinessType.keySet()).stream()
            .map(adminOrg -> {
                Map<String, Long> bu = new HashMap<>(2);
                bu.put("adminOrgId", adminOrg.getLong("id"));
                bu.put("hrBuId", ConvertUtils.toLong(adminOrg.get("org_id")));
                return bu;
            }).collect(Collectors.toList());
    }

    /**
     * For each admin org id, as text, the version row valid on the date.
     */
    private static Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> adminOrgIds, Date date) {
        Map<String, Map<String, Object>> result = new HashMap<>(adminOrgIds.size());
        for (DynamicObject version : queryVersions(HAOS_ADMINORG, adminOrgIds, date, date)) {
            Map<String, Object> info = new HashMap<>(1);
            info.put("vid", version.get("id"));
            result.put(version.getString("boid"), info);
        }
        return result;
    }

    /**
     * For each position id, the version rows valid at some time between the two dates.
     */
    private static Map<String, Object> queryPositionHisVersion(List<Long> positionIds, Date startDate, Date endDate) {
        Map<Long, List<Map<String, Object>>> data = new HashMap<>(positionIds.size());
        positionIds.forEach(positionId -> data.put(positionId, new ArrayList<>()));
        for (DynamicObject version : queryVersions(HBPM_POSITIONHR, positionIds, startDate, endDate)) {
            Map<String, Object> info = new HashMap<>(1);
            info.put("id", version.get("id"));
            data.get(version.getLong("boid")).add(info);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    private static List<DynamicObject> queryVersions(String entityNumber, List<Long> boIds, Date startDate, Date endDate) {
        DynamicObject[] versions = BASE_COMMON_DOMAIN_SERVICE.queryByFilter(entityNumber, "boid,bsed,bsled",
            new QFilter("boid", "in", boIds).toArray());
        return Arrays.stream(versions)
            .filter(version -> startDate != null && endDate != null
                && !version.getDate("bsed").after(endDate) && !version.getDate("bsled").before(startDate))
            .collect(Collectors.toList());
    }
}
