/*
 * Stand-in for the host platform's type of a relation-modify service: it carries a data fix over
 * to the rows that hang on the fixed ones.
 */
package kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix;

import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;

public interface IRelationModifyService {

    DataFixRelationResult invoke(String paramStr);
}
