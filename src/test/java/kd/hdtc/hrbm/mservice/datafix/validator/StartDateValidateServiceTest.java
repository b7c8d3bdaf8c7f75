/*
 * Tests two start-date validators on rows built in memory, not stored. Each row carries a start
 * date, an end date and an employee with its own start date. The validate helper wraps the rows in
 * a bean and returns the error messages keyed by row id, in the order they were checked. Rows
 * without errors do not appear in the map, and an empty batch gives no result at all.
 */
package kd.hdtc.hrbm.mservice.datafix.validator;

import static kd.hdtc.hrbm.mservice.DataFixTestSupport.date;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.hdtc.hrbm.datafix.validate.IBusinessValidateService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;

class StartDateValidateServiceTest {

    /**
     * A null string gives a null date, so rows with missing dates can be built. The employee's
     * start date sits on a nested hrpi_employee row.
     */
    private static DynamicObject assignment(long id, String startDate, String endDate, String employeeStartDate) {
        return row("hrpi_empposorgrel", "id", id, "startdate", startDate == null ? null : date(startDate),
            "enddate", endDate == null ? null : date(endDate),
            "employee", row("hrpi_employee", "startdate", employeeStartDate == null ? null : date(employeeStartDate)));
    }

    /**
     * The service's result is read directly, so this helper only suits batches that are not empty,
     * because an empty batch gives null.
     */
    private static Map<Long, List<String>> validate(IBusinessValidateService service, DynamicObject... rows) {
        DataFixValidateBean dataFixValidateBean = new DataFixValidateBean();
        dataFixValidateBean.setFixDynamicObjectList(Arrays.asList(rows));
        return service.validate(dataFixValidateBean).getErrorInfoMap();
    }

    @Test
    void assignmentStartMustNotBeAfterEndNorBeforeEmployeeStart() {
        Map<Long, List<String>> errors = validate(new EmpPosOrgRelStartDateValidateServiceImpl(),
            assignment(1L, "2021-01-01", "2022-01-01", "2020-01-01"),
            assignment(2L, "2019-01-01", "2018-01-01", "2020-01-01"));

        // Row 1 passes because 2021-01-01 is before its end and after the employee start. Row 2
        // fails both checks: the end check comes first, then the employee-start check.
        assertEquals(Collections.singleton(2L), errors.keySet());
        assertEquals(Arrays.asList("任职经历的开始日期（2019-01-01）不能晚于结束日期（2018-01-01）",
            "任职经历的开始日期（2019-01-01）不能早于职业信息的用工开始日期（2020-01-01）"), errors.get(2L));
    }

    @Test
    void assignmentMissingDatesGetTheirMessagesAndNoComparison() {
        Map<Long, List<String>> errors = validate(new EmpPosOrgRelStartDateValidateServiceImpl(),
            assignment(1L, null, null, "2020-01-01"),
            assignment(2L, "2019-01-01", null, "2020-01-01"));

        // Row 2 starts on 2019-01-01, before the employee start of 2020-01-01, yet only the
        // missing end is reported. A missing date therefore skips both comparisons.
        assertEquals(Arrays.asList("任职经历的开始日期不能为空", "任职经历的结束日期不能为空"), errors.get(1L));
        assertEquals(Collections.singletonList("任职经历的结束日期不能为空"), errors.get(2L));
    }

    @Test
    void assignmentWithoutEmployeeStartSkipsThatCheck() {
        // A null employee start gives an empty map, not null.
        assertEquals(Collections.emptyMap(), validate(new EmpPosOrgRelStartDateValidateServiceImpl(),
            assignment(1L, "2019-01-01", "2022-01-01", null)));
    }

    @Test
    void emptyBatchGivesNull() {
        DataFixValidateBean dataFixValidateBean = new DataFixValidateBean();
        dataFixValidateBean.setFixDynamicObjectList(Collections.emptyList());
        // Both validators return null for an empty list, not a result with an empty map.
        assertNull(new EmpPosOrgRelStartDateValidateServiceImpl().validate(dataFixValidateBean));
        assertNull(new EmpRelStartDateValidateServiceImpl().validate(dataFixValidateBean));
    }

    @Test
    void employmentStartMustNotBeAfterEnd() {
        // This validator does not use the employee start, so it is left null here.
        Map<Long, List<String>> errors = validate(new EmpRelStartDateValidateServiceImpl(),
            assignment(1L, "2021-01-01", "2022-01-01", null),
            assignment(2L, "2019-01-01", "2018-01-01", null));

        assertEquals(Collections.singleton(2L), errors.keySet());
        assertEquals(Collections.singletonList("职业信息的用工开始日期（2019-01-01）不能晚于用工结束日期（2018-01-01）"),
            errors.get(2L));
    }

    @Test
    void employmentMissingDatesGetTheirMessagesAndNoComparison() {
        Map<Long, List<String>> errors = validate(new EmpRelStartDateValidateServiceImpl(),
            assignment(1L, null, null, null), assignment(2L, null, "2018-01-01", null));

        assertEquals(Arrays.asList("职业信息的用工开始日期不能为空", "职业信息的用工结束日期不能为空"), errors.get(1L));
        // Only the missing start is reported for row 2, and its end is not compared with anything.
        assertEquals(Collections.singletonList("职业信息的用工开始日期不能为空"), errors.get(2L));
    }
}
