/*
 * The data fix of a batch: the scene's field takes each entry's new value.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import java.util.Map;

import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

public interface IDataFixDomainService {

    Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo);
}
