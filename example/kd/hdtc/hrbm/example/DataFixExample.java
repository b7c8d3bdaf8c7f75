/*
 * The example: it does the host platform's part and no more. It stores a data-fix scene for the
 * end date of assignments (hrpi_empposorgrel) and two assignments with the rows that hang on them
 * through the data service, creates HRBMDataFixServiceImpl as the platform would, calls its three
 * methods and prints what comes back: the scene's pages, a batch that moves the first assignment's
 * end date, with one file, and a batch whose new end date lies before the second assignment's
 * start, which the validator refuses.
 */
package kd.hdtc.hrbm.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.mservice.DataFixEmpPosOrgRelModifyEndDateServiceImpl;
import kd.hdtc.hrbm.mservice.HRBMDataFixServiceImpl;
import kd.hdtc.hrbm.mservice.IHRBMDataFixService;
import kd.hdtc.hrbm.mservice.datafix.validator.EmpPosOrgRelStartDateValidateServiceImpl;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Every row that main uses is stored first through save, so the later calls find the scene and the
 * assignments by their ids.
 */
public class DataFixExample {

    /**
     * The platform's data service, used for every save and query in this class; the domain code
     * gets its data service from the same factory.
     */
    private static final IBaseCommonDomainService BASE_COMMON_DOMAIN_SERVICE =
        ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * The entities whose rows hang on an org person through their depemp field; saveAssignment
     * stores one row of each for every assignment.
     */
    private static final String[] LINKED_ENTITIES = {"hrpi_emporgrelall", "hrpi_personrolerel", "hspm_ermanfile"};

    public static void main(String[] args) throws ParseException {
        // The scene names the entity and field to fix and gives the validator and the
        // relation-modify service as class names, which the domain service instantiates by
        // reflection through a no-argument constructor.
        DynamicObject scene = save("hrbm_dfscene", "name", "Assignment end date", "entitynumber", "hrpi_empposorgrel",
            "field", "enddate", "validateservice", EmpPosOrgRelStartDateValidateServiceImpl.class.getName(),
            "relationservice", DataFixEmpPosOrgRelModifyEndDateServiceImpl.class.getName());
        DynamicObject employee = save("hrpi_employee", "startdate", date("2020-01-01"));
        // The first assignment ends on 2022-02-28, the day before the second starts on 2022-03-01;
        // the second stays open until 2999-12-31.
        DynamicObject first = saveAssignment(employee, date("2021-03-01"), date("2022-02-28"));
        DynamicObject second = saveAssignment(employee, date("2022-03-01"), date("2999-12-31"));

        // Built directly, as the platform would build it.
        IHRBMDataFixService dataFixService = new HRBMDataFixServiceImpl();
        long sceneId = scene.getLong("id");
        // "root" is the page that the scene's pages open under; it comes back as their parent page
        // id.
        ListShowParameter taskList = dataFixService.getDfTaskListShowParameter("root", sceneId);
        System.out.println("task list page: " + taskList.getBillFormId() + ", " + taskList.getCaption()
            + ", sceneid " + taskList.getCustomParam("sceneid"));
        FormShowParameter batchPage = dataFixService.getBatchDfPageShowParameter("root", sceneId);
        System.out.println("batch page: " + batchPage.getFormId() + ", " + batchPage.getCaption()
            + ", sceneid " + batchPage.getCustomParam("sceneid"));
        // Id 1 is taken as the id of no stored scene; the tests expect both calls to return null
        // for such an id.
        System.out.println("pages of an unknown scene: " + dataFixService.getDfTaskListShowParameter("root", 1L)
            + ", " + dataFixService.getBatchDfPageShowParameter("root", 1L));

        System.out.println("batch B001, end date of assignment " + first.get("id") + " to 2022-06-30:");
        // The new end date 2022-06-30 is not before the start date 2021-03-01, so the validator
        // passes, the row is saved and the relation service carries the change over to the rows
        // that hang on the assignment.
        print(dataFixService.saveDataFixList(batch(sceneId, "B001", "datafix/B001.xlsx", first, date("2022-06-30"))));
        // The batch's url is kept as a row of hrbm_dffiletmp, and reading the row's scene
        // reference gives the scene's id under scene_id.
        for (DynamicObject file : BASE_COMMON_DOMAIN_SERVICE.queryByFilter("hrbm_dffiletmp", "scene,batchnumber,url",
            new QFilter("batchnumber", "=", "B001").toArray())) {
            System.out.println("kept file: scene " + file.get("scene_id") + ", batch " + file.get("batchnumber")
                + ", url " + file.get("url"));
        }

        System.out.println("batch B002, end date of assignment " + second.get("id") + " to 2021-12-31:");
        // The new end date 2021-12-31 lies before the start date 2022-03-01, so the validator
        // reports an error for the row, success is false, no dataResultList is returned and
        // nothing is saved.
        print(dataFixService.saveDataFixList(batch(sceneId, "B002", null, second, date("2021-12-31"))));
        // Reads the row back from storage, which shows that the refused batch left enddate at
        // 2999-12-31 and left the org person's sysenddate open as well.
        DynamicObject stored = BASE_COMMON_DOMAIN_SERVICE.query("hrpi_empposorgrel", "enddate,depemp",
            Collections.singleton(second.getLong("id"))).get(0);
        System.out.println("assignment " + second.get("id") + " after B002: enddate " + format(stored.get("enddate"))
            + ", depemp sysenddate " + format(stored.get("depemp.sysenddate")));
    }

    /**
     * An assignment with its org person (depemp) and the rows that hang on it, all open-ended.
     */
    private static DynamicObject saveAssignment(DynamicObject employee, Date startDate, Date endDate)
        throws ParseException {
        // 2999-12-31 marks a row as open-ended.
        Date openEnd = date("2999-12-31");
        DynamicObject depEmp = save("hrpi_depemp", "sysenddate", openEnd, "bsed", openEnd);
        for (String entityNumber : LINKED_ENTITIES) {
            save(entityNumber, "depemp", depEmp, "sysenddate", openEnd, "bsed", openEnd);
        }
        // Each assignment points at its own org person, which is how batch() finds the id that the
        // relation service works from.
        return save("hrpi_empposorgrel", "employee", employee, "depemp", depEmp, "startdate", startDate,
            "enddate", endDate, "sysenddate", openEnd, "bsed", openEnd);
    }

    /**
     * Builds a batch of one entry in the map form that the domain service reads: the id of the
     * fixed row, its new value, and paramMap.
     */
    private static DataFixMServiceBo batch(long sceneId, String batchNumber, String url, DynamicObject assignment,
        Date newEndDate) {
        Map<String, Object> paramMap = new HashMap<>(1);
        // The relation service finds the org person by this property path; the assignment's depemp
        // reference supplies its id.
        paramMap.put("hrpi_depemp.id", assignment.get("depemp.id"));
        Map<String, Object> data = new HashMap<>(3);
        data.put("id", assignment.get("id"));
        data.put("newValue", newEndDate);
        data.put("paramMap", paramMap);
        DataFixMServiceBo dataFixMServiceBo = new DataFixMServiceBo();
        dataFixMServiceBo.setSceneId(sceneId);
        dataFixMServiceBo.setBatchNumber(batchNumber);
        // A null url gives an empty set rather than a set holding null, so no file row is
        // requested.
        dataFixMServiceBo.setAllUrlSet(url == null ? Collections.emptySet() : Collections.singleton(url));
        dataFixMServiceBo.setDataList(Collections.singletonList(data));
        return dataFixMServiceBo;
    }

    private static void print(Map<String, Object> result) {
        System.out.println("  success " + result.get("success") + ", errorInfo " + result.get("errorInfo"));
        // Unchecked cast; the domain service puts a List of DataResult under this key.
        List<DataResult> dataResultList = (List<DataResult>) result.get("dataResultList");
        // Only a saved batch carries dataResultList, so a refused batch stops here after its error
        // line.
        if (dataResultList == null) {
            return;
        }
        // Each DataResult names an entity and a field and lists the rows it changed, each with its
        // old and new value.
        for (DataResult dataResult : dataResultList) {
            for (DataDetailResult detail : dataResult.getDataDetailResultList()) {
                System.out.println("  " + dataResult.getEntityNumber() + " " + detail.getId() + " "
                    + dataResult.getField() + ": " + format(detail.getOldValue()) + " -> "
                    + format(detail.getNewValue()));
            }
        }
    }

    /**
     * Builds one row of the given entity, sets the pairs on it and saves it alone; the calls above
     * read ids from the returned object.
     */
    private static DynamicObject save(String entityNumber, Object... propertiesAndValues) {
        DynamicObject dynamicObject = new DynamicObject(new DynamicObjectType(entityNumber));
        // Arguments come as name and value pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            dynamicObject.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        BASE_COMMON_DOMAIN_SERVICE.save(Collections.singletonList(dynamicObject));
        return dynamicObject;
    }

    /**
     * Parses to midnight in the default time zone; text that does not begin with a yyyy-MM-dd date
     * throws ParseException, which main passes on.
     */
    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static Object format(Object value) {
        // Dates print as yyyy-MM-dd; any other value, null included, is returned unchanged and
        // printed through string concatenation.
        return value instanceof Date ? HRDateTimeUtils.format((Date) value, "yyyy-MM-dd") : value;
    }
}
