/*
 * Stand-in for the host platform's result of a data-fix validator: the messages by row id.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataFixValidateResult {

    private final Map<Long, List<String>> errorInfoMap = new LinkedHashMap<>();

    public void addErrorInfo(long id, String message) {
        errorInfoMap.computeIfAbsent(id, key -> new ArrayList<>()).add(message);
    }

    public Map<Long, List<String>> getErrorInfoMap() {
        return errorInfoMap;
    }
}
