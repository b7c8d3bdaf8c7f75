/*
 * Drives HRBMDataFixServiceImpl through its interface, as the host platform would, against rows
 * stored through the platform's data service. Two tests check the pages of a stored scene and the
 * null that comes back for an unknown scene id. Three tests run a batch: an end-date fix that
 * passes the validator, is saved, is carried over to the org person and keeps its file; a fix that
 * the validator refuses, which leaves both rows as they were; and a reference fix in a scene
 * without services or files. Each test stores its own scene and rows and uses its own batch
 * number, because kept files are looked up by batch number alone.
 */
package kd.hdtc.hrbm.mservice;

import static kd.hdtc.hrbm.mservice.DataFixTestSupport.BASE;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.OPEN_END;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.date;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.entry;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.load;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.ref;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.mservice.datafix.validator.EmpPosOrgRelStartDateValidateServiceImpl;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

class HRBMDataFixServiceImplTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh service.
     */
    private final IHRBMDataFixService dataFixService = new HRBMDataFixServiceImpl();

    /**
     * Stores a new scene that names both services each time it is called, so each test has its own
     * scene id.
     */
    private static DynamicObject endDateScene() {
        return save("hrbm_dfscene", "name", "End date", "entitynumber", "hrpi_empposorgrel", "field", "enddate",
            "validateservice", EmpPosOrgRelStartDateValidateServiceImpl.class.getName(),
            "relationservice", DataFixEmpPosOrgRelModifyEndDateServiceImpl.class.getName());
    }

    /**
     * A batch of one entry; urls is passed on as given, so a test can pass an empty set.
     */
    private static DataFixMServiceBo batch(DynamicObject scene, String batchNumber, Set<String> urls,
        Map<String, Object> entry) {
        DataFixMServiceBo dataFixMServiceBo = new DataFixMServiceBo();
        dataFixMServiceBo.setSceneId(scene.getLong("id"));
        dataFixMServiceBo.setBatchNumber(batchNumber);
        dataFixMServiceBo.setAllUrlSet(urls);
        dataFixMServiceBo.setDataList(Collections.singletonList(entry));
        return dataFixMServiceBo;
    }

    private static DynamicObject[] keptFiles(String batchNumber) {
        // Filters by batch number only, so a batch number reused across tests would mix their
        // files.
        return BASE.queryByFilter("hrbm_dffiletmp", "scene,batchnumber,url",
            new QFilter("batchnumber", "=", batchNumber).toArray());
    }

    @Test
    void taskListPageOfASceneAndNoneForAnUnknownScene() {
        DynamicObject scene = endDateScene();
        ListShowParameter taskList = dataFixService.getDfTaskListShowParameter("root", scene.getLong("id"));

        assertEquals("hrbm_dftask", taskList.getBillFormId());
        assertEquals("End date", taskList.getCaption());
        assertEquals("root", taskList.getParentPageId());
        assertEquals(scene.get("id"), taskList.getCustomParam("sceneid"));
        // Id 1 is taken as the id of no stored scene; no page is built for it and null comes back.
        assertNull(dataFixService.getDfTaskListShowParameter("root", 1L));
    }

    @Test
    void batchPageOfASceneAndNoneForAnUnknownScene() {
        DynamicObject scene = endDateScene();
        FormShowParameter batchPage = dataFixService.getBatchDfPageShowParameter("root", scene.getLong("id"));

        assertEquals("hrbm_batchdf", batchPage.getFormId());
        assertEquals("End date", batchPage.getCaption());
        assertEquals("root", batchPage.getParentPageId());
        assertEquals(scene.get("id"), batchPage.getCustomParam("sceneid"));
        assertNull(dataFixService.getBatchDfPageShowParameter("root", 1L));
    }

    @Test
    void batchFixSavesTheNewValueCarriesItOverAndKeepsTheFile() {
        DynamicObject scene = endDateScene();
        DynamicObject depEmp = save("hrpi_depemp", "sysenddate", OPEN_END, "bsed", OPEN_END);
        // The assignment and its org person both start open-ended, so the fix moves them off
        // 2999-12-31.
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp, "startdate", date("2021-01-01"),
            "enddate", OPEN_END, "sysenddate", OPEN_END, "bsed", OPEN_END);

        Map<String, Object> result = dataFixService.saveDataFixList(batch(scene, "T001",
            Collections.singleton("datafix/T001.xlsx"), entry(rel, date("2022-06-30"), depEmp)));

        assertEquals(true, result.get("success"));
        assertEquals(date("2022-06-30"), load(rel).getDate("enddate"));
        // The org person's sysenddate becomes the day after the new end date: 2022-06-30 gives
        // 2022-07-01.
        assertEquals(date("2022-07-01"), load(depEmp).getDate("sysenddate"));
        // For this one entry the relation service is expected to report four DataResult entries.
        assertEquals(4, ((List<?>) result.get("dataResultList")).size());
        DynamicObject[] files = keptFiles("T001");
        // One url in the batch gives exactly one kept file row, and that row points at the scene
        // by id.
        assertEquals(1, files.length);
        assertEquals(scene.get("id"), files[0].get("scene_id"));
        assertEquals("datafix/T001.xlsx", files[0].get("url"));
    }

    @Test
    void batchFixWithAValidatorErrorSavesNothing() {
        DynamicObject scene = endDateScene();
        DynamicObject depEmp = save("hrpi_depemp", "sysenddate", OPEN_END);
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp, "startdate", date("2021-01-01"),
            "enddate", OPEN_END);

        Map<String, Object> result = dataFixService.saveDataFixList(batch(scene, "T002", Collections.emptySet(),
            entry(rel, date("2020-12-31"), depEmp)));

        assertEquals(false, result.get("success"));
        // Errors are keyed by the fixed row's id, and the message names both the start date and
        // the refused end date.
        assertEquals(Collections.singletonMap(rel.getLong("id"),
                Collections.singletonList("任职经历的开始日期（2021-01-01）不能晚于结束日期（2020-12-31）")),
            result.get("errorInfo"));
        // A refused batch saves nothing, so both the assignment's end date and its org person's
        // sysenddate stay at 2999-12-31.
        assertEquals(OPEN_END, load(rel).getDate("enddate"));
        assertEquals(OPEN_END, load(depEmp).getDate("sysenddate"));
    }

    @Test
    void referenceValueWithoutServicesAndWithoutFiles() {
        // An empty validateservice and an unset relationservice both count as no service, so the
        // batch is neither checked nor carried over.
        DynamicObject scene = save("hrbm_dfscene", "name", "Position", "entitynumber", "hrpi_empposorgrel",
            "field", "position", "validateservice", "");
        DynamicObject oldPosition = save("hbpm_positionhr", "name", "P1");
        DynamicObject newPosition = save("hbpm_positionhr", "name", "P2");
        DynamicObject rel = save("hrpi_empposorgrel", "position", oldPosition);

        Map<String, Object> result = dataFixService.saveDataFixList(batch(scene, "T003", Collections.emptySet(),
            entry(rel, ref(newPosition), null)));

        assertEquals(true, result.get("success"));
        // The reloaded row is read through its reference, which shows that it now points at P2.
        assertEquals("P2", load(rel).get("position.name"));
        // Without a relation service the result still holds dataResultList, as an empty list.
        assertEquals(Collections.emptyList(), result.get("dataResultList"));
        // An empty url set keeps no file row.
        assertEquals(0, keptFiles("T003").length);
    }
}
