/*
 * Stand-in for the host platform's data service: it queries and saves rows of any entity.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseCommonDomainService {

    List<DynamicObject> query(String entityNumber, String selectProperties, Collection<Long> ids);

    DynamicObject[] queryByFilter(String entityNumber, String selectProperties, QFilter[] filters);

    void save(List<DynamicObject> dynamicObjects);
}
