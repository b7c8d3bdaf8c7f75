/*
 * Stand-in for the host platform's type of a data-fix validator.
 */
package kd.hr.hbp.business.service.hdtc.hrbm.datafix.validate;

import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

public interface IBusinessValidateService {

    DataFixValidateResult validate(DataFixValidateBean dataFixValidateBean);
}
