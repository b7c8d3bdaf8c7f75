/*
 * Stand-in for the host platform's result of a relation-modify service: one DataResult for each
 * entity and field it changed.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.util.ArrayList;
import java.util.List;

public class DataFixRelationResult {

    private final List<DataResult> dataResultList = new ArrayList<>();

    public List<DataResult> getDataResultList() {
        return dataResultList;
    }
}
