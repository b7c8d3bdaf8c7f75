/*
 * Tests the data-fix services that rewrite an employee's position and organisation relation and
 * carry the change over to the rows that depend on it. Each test stores rows, builds a parameter
 * from entries, invokes one service and then reloads the rows to check the stored values and the
 * reported details. Each entry holds the row to fix, the new value or reference, and the org
 * person row. The cases cover the end date, the position, the admin org, the admin org and
 * position version ids, and a position's own org.
 */
package kd.hdtc.hrbm.mservice;

import static kd.hdtc.hrbm.mservice.DataFixTestSupport.OPEN_END;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.date;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.detail;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.entry;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.load;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.param;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.ref;
import static kd.hdtc.hrbm.mservice.DataFixTestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;

class RelationModifyServiceTest {

    /**
     * Each of these entities holds a "depemp" reference to the org person. The end-date test
     * expects every one of them to move together with the org person.
     */
    private static final String[] DEPEMP_LINKED = {"hrpi_empposorgrel", "hrpi_emporgrelall", "hrpi_personrolerel",
        "hspm_ermanfile"};

    /**
     * An org person with one row of each entity that hangs on it, all open-ended.
     */
    private static DynamicObject[] depEmpWithLinkedRows() {
        // Slot 0 holds the org person and slot i + 1 holds the row of DEPEMP_LINKED[i], so rows[1]
        // is the hrpi_empposorgrel row that the services take as the entry's row.
        DynamicObject[] rows = new DynamicObject[DEPEMP_LINKED.length + 1];
        rows[0] = save("hrpi_depemp", "sysenddate", OPEN_END, "bsed", OPEN_END);
        for (int i = 0; i < DEPEMP_LINKED.length; i++) {
            rows[i + 1] = save(DEPEMP_LINKED[i], "depemp", rows[0], "sysenddate", OPEN_END, "bsed", OPEN_END);
        }
        return rows;
    }

    @Test
    void endDateMovesToTheDayAfterOnEveryLinkedRowAndIsReported() {
        DynamicObject[] rows = depEmpWithLinkedRows();
        // The entry asks for an end date of 2022-06-30. The assertions expect the following day,
        // 2022-07-01, in both sysenddate and bsed on all five rows.
        DataFixRelationResult result = new DataFixEmpPosOrgRelModifyEndDateServiceImpl()
            .invoke(param(entry(rows[1], date("2022-06-30"), rows[0])));

        for (DynamicObject row : rows) {
            assertEquals(date("2022-07-01"), load(row).getDate("sysenddate"));
            assertEquals(date("2022-07-01"), load(row).getDate("bsed"));
        }
        // The count of 10 equals the five rows times the two date fields asserted above.
        assertEquals(10, result.getDataResultList().size());
        DataDetailResult depEmpDetail = detail(result, "hrpi_depemp", "bsed");
        assertEquals(rows[0].get("id"), depEmpDetail.getId());
        // The old value is the open end that depEmpWithLinkedRows stored.
        assertEquals(OPEN_END, depEmpDetail.getOldValue());
        assertEquals(date("2022-07-01"), depEmpDetail.getNewValue());
    }

    @Test
    void endDateWithoutNewValueIsCleared() {
        DynamicObject[] rows = depEmpWithLinkedRows();
        // A null new value must clear sysenddate on every row rather than move it to a day after.
        new DataFixEmpPosOrgRelModifyEndDateServiceImpl().invoke(param(entry(rows[1], null, rows[0])));

        for (DynamicObject row : rows) {
            assertNull(load(row).getDate("sysenddate"));
        }
    }

    @Test
    void positionChangeCarriesPositionOrgAndBusinessUnitOver() {
        DynamicObject oldBu = save("bos_org", "name", "BU1");
        DynamicObject newBu = save("bos_org", "name", "BU2");
        DynamicObject oldCompany = save("bos_org", "name", "Co1");
        DynamicObject newCompany = save("bos_org", "name", "Co2");
        DynamicObject oldOrg = save("haos_adminorghr", "name", "Org1", "org", oldBu, "company", oldCompany);
        DynamicObject newOrg = save("haos_adminorghr", "name", "Org2", "org", newBu, "company", newCompany);
        DynamicObject oldJob = save("hbjm_jobhr", "name", "Tester");
        DynamicObject newJob = save("hbjm_jobhr", "name", "Developer");
        DynamicObject oldRole = save("hbpm_workroleshr", "name", "R1");
        DynamicObject newRole = save("hbpm_workroleshr", "name", "R2");
        DynamicObject position = save("hbpm_positionhr", "name", "P2", "adminorg", newOrg, "job", newJob,
            "workrole", newRole);
        // The org person starts on oldOrg for both adminorg and orgteam. The position points to
        // newOrg, so both fields are expected to follow the position.
        DynamicObject depEmp = save("hrpi_depemp", "position", position, "adminorg", oldOrg, "orgteam", oldOrg);
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp, "position", position, "job", oldJob,
            "adminorg", oldOrg, "company", oldCompany);
        // This entity stores names as plain strings instead of references, so the expected values
        // after the change are the names of the new rows: Org2, Co2, Developer and P2.
        DynamicObject all = save("hrpi_emporgrelall", "depemp", depEmp, "adminorg", "Org1", "company", "Co1",
            "job", "Tester", "position", "P1");
        DynamicObject roleRel = save("hrpi_personrolerel", "depemp", depEmp, "adminorg", oldOrg, "role", oldRole);
        DynamicObject file = save("hspm_ermanfile", "depemp", depEmp, "org", oldBu, "affiliateadminorg", oldOrg);
        DynamicObject contract = save("hlcm_contract", "depemp", depEmp, "ermanfile", file, "org", oldBu,
            "ermanorg", oldBu);

        // Only the position is passed. The expected values are derived from it: job and workrole
        // come from the position, adminorg is the position's org, and company and business unit
        // come from that org (newOrg gives newCompany and newBu).
        DataFixRelationResult result = new DataFixEmpPosOrgRelModifyJobServiceImpl()
            .invoke(param(entry(rel, ref(position), depEmp)));

        DynamicObject storedRel = load(rel);
        // job_id is read back as the id of the stored job reference, so it is compared with
        // newJob's id.
        assertEquals(newJob.get("id"), storedRel.get("job_id"));
        assertEquals(newOrg.get("id"), storedRel.get("adminorg_id"));
        assertEquals(newCompany.get("id"), storedRel.get("company_id"));
        assertEquals(newOrg.get("id"), load(depEmp).get("orgteam_id"));
        assertEquals(newOrg.get("id"), load(depEmp).get("adminorg_id"));
        DynamicObject storedAll = load(all);
        assertEquals("Org2", storedAll.get("adminorg"));
        assertEquals("Co2", storedAll.get("company"));
        assertEquals("Developer", storedAll.get("job"));
        assertEquals("P2", storedAll.get("position"));
        assertEquals(newOrg.get("id"), load(roleRel).get("adminorg_id"));
        assertEquals(newRole.get("id"), load(roleRel).get("role_id"));
        assertEquals(newBu.get("id"), load(file).get("org_id"));
        assertEquals(newOrg.get("id"), load(file).get("affiliateadminorg_id"));
        assertEquals(newBu.get("id"), load(contract).get("org_id"));
        assertEquals(newBu.get("id"), load(contract).get("ermanorg_id"));
        // The detail reports the old and new values as ids, not as rows.
        DataDetailResult affiliate = detail(result, "hspm_ermanfile", "affiliateadminorg");
        assertEquals(oldOrg.get("id"), affiliate.getOldValue());
        assertEquals(newOrg.get("id"), affiliate.getNewValue());
    }

    @Test
    void positionInAnOrgWithoutBusinessUnitLeavesTheFileWithoutOne() {
        // The new org has a company but no "org" business unit.
        DynamicObject newOrg = save("haos_adminorghr", "name", "Org2", "company", save("bos_org", "name", "Co2"));
        DynamicObject position = save("hbpm_positionhr", "name", "P2", "adminorg", newOrg);
        DynamicObject depEmp = save("hrpi_depemp", "position", position);
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp, "position", position);
        DynamicObject file = save("hspm_ermanfile", "depemp", depEmp, "org", save("bos_org", "name", "BU1"));

        new DataFixEmpPosOrgRelModifyJobServiceImpl().invoke(param(entry(rel, ref(position), depEmp)));

        assertEquals(newOrg.get("id"), load(rel).get("adminorg_id"));
        // The file's business unit is cleared to null rather than left at BU1 when the position's
        // org has none.
        assertNull(load(file).get("org_id"));
    }

    @Test
    void adminOrgChangeCarriesOrgNamesAndBusinessUnitOver() {
        DynamicObject oldBu = save("bos_org", "name", "BU1");
        DynamicObject newBu = save("bos_org", "name", "BU2");
        DynamicObject newOrg = save("haos_adminorghr", "name", "Org2", "org", newBu,
            "company", save("bos_org", "name", "Co2"));
        DynamicObject depEmp = save("hrpi_depemp");
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp);
        DynamicObject all = save("hrpi_emporgrelall", "depemp", depEmp, "adminorg", "Org1", "company", "Co1");
        DynamicObject file = save("hspm_ermanfile", "depemp", depEmp, "org", oldBu);
        DynamicObject contract = save("hlcm_contract", "depemp", depEmp, "ermanfile", file, "org", oldBu,
            "ermanorg", oldBu);

        // The new admin org is the only input here. Its name and its company's name go to
        // hrpi_emporgrelall, and its business unit newBu goes to the file and to both org fields
        // of the contract.
        DataFixRelationResult result = new DataFixEmpPosOrgRelModifyOrgServiceImpl()
            .invoke(param(entry(rel, ref(newOrg), depEmp)));

        assertEquals("Org2", load(all).get("adminorg"));
        assertEquals("Co2", load(all).get("company"));
        assertEquals(newBu.get("id"), load(file).get("org_id"));
        assertEquals(newBu.get("id"), load(contract).get("org_id"));
        assertEquals(newBu.get("id"), load(contract).get("ermanorg_id"));
        // The detail for the contract's ermanorg keeps the id of the business unit that was
        // replaced.
        assertEquals(oldBu.get("id"), detail(result, "hlcm_contract", "ermanorg").getOldValue());
    }

    @Test
    void adminOrgWithoutBusinessUnitLeavesTheFileWithoutOne() {
        DynamicObject newOrg = save("haos_adminorghr", "name", "Org2", "company", save("bos_org", "name", "Co2"));
        DynamicObject depEmp = save("hrpi_depemp");
        DynamicObject rel = save("hrpi_empposorgrel", "depemp", depEmp);
        DynamicObject all = save("hrpi_emporgrelall", "depemp", depEmp, "adminorg", "Org1", "company", "Co1");
        DynamicObject file = save("hspm_ermanfile", "depemp", depEmp, "org", save("bos_org", "name", "BU1"));

        new DataFixEmpPosOrgRelModifyOrgServiceImpl().invoke(param(entry(rel, ref(newOrg), depEmp)));

        assertEquals("Org2", load(all).get("adminorg"));
        // With no business unit on the new org, the file's org ends up null even though the org
        // names are still updated.
        assertNull(load(file).get("org_id"));
    }

    /**
     * A current assignment, a history one whose versioned object has a version valid at its end
     * date, and a history one whose object has none; the versions live in versionEntity.
     */
    private static DynamicObject[] assignmentsOverVersions(String versionEntity, String objectField) {
        // The version row points back to the versioned object through boid. Its range, 2000-01-01
        // to 2021-12-31, covers the history end date of 2020-06-30.
        DynamicObject versioned = save(versionEntity, "name", "versioned");
        DynamicObject version = save(versionEntity, "boid", versioned.get("id"), "bsed", date("2000-01-01"),
            "bsled", date("2021-12-31"));
        // No row has this object's id as its boid, so it has no version.
        DynamicObject unversioned = save(versionEntity, "name", "unversioned");
        Date endDate = date("2020-06-30");
        // Slots are 0 current (businessstatus "1"), 1 history on the versioned object, 2 history
        // on the unversioned one, 3 the version row and 4 the unversioned object.
        return new DynamicObject[] {
            save("hrpi_empposorgrel", objectField, versioned, "businessstatus", "1", "enddate", OPEN_END),
            save("hrpi_empposorgrel", objectField, versioned, "businessstatus", "0", "enddate", endDate),
            save("hrpi_empposorgrel", objectField, unversioned, "businessstatus", "0", "enddate", endDate),
            version, unversioned};
    }

    @Test
    void adminOrgVersionIsTheNewOneForCurrentAndTheValidOneForHistory() {
        DynamicObject[] rows = assignmentsOverVersions("haos_adminorghr", "adminorg");
        DynamicObject newVersion = save("haos_adminorghr", "name", "new version");

        // Only the current entry carries a new value. The history entries pass null, so their
        // version has to come from their end date.
        DataFixRelationResult result = new DataFixEmpPosOrgRelModifyOrgVidServiceImpl().invoke(
            param(entry(rows[0], ref(newVersion), null), entry(rows[1], null, null), entry(rows[2], null, null)));

        assertEquals(newVersion.getLong("id"), load(rows[0]).getLong("adminorgvid"));
        // 2020-06-30 lies inside the version's range, so the history row gets the version row's
        // id.
        assertEquals(rows[3].getLong("id"), load(rows[1]).getLong("adminorgvid"));
        // With no version found, the expected value is the object's own id.
        assertEquals(rows[4].getLong("id"), load(rows[2]).getLong("adminorgvid"));
        // Three details, one for each entry, are expected in the single field result.
        assertEquals(3, result.getDataResultList().get(0).getDataDetailResultList().size());
    }

    @Test
    void positionVersionIsTheNewOneForCurrentAndTheValidOneForHistory() {
        DynamicObject[] rows = assignmentsOverVersions("hbpm_positionhr", "position");
        DynamicObject newVersion = save("hbpm_positionhr", "name", "new version");

        DataFixRelationResult result = new IDataFixEmpPosOrgRelModifyPositionVidServiceImpl().invoke(
            param(entry(rows[0], ref(newVersion), null), entry(rows[1], null, null), entry(rows[2], null, null)));

        assertEquals(newVersion.getLong("id"), load(rows[0]).getLong("positionvid"));
        assertEquals(rows[3].getLong("id"), load(rows[1]).getLong("positionvid"));
        // The position service must set positionvid only and leave adminorgvid unset.
        assertNull(load(rows[1]).get("adminorgvid"));
        assertEquals(rows[4].getLong("id"), load(rows[2]).getLong("positionvid"));
        assertEquals("positionvid", result.getDataResultList().get(0).getField());
    }

    @Test
    void positionOrgChangeCarriesOrgToPositionAndWorkRoleAndCompanyToAssignments() {
        DynamicObject oldBu = save("bos_org", "name", "BU1");
        DynamicObject newBu = save("bos_org", "name", "BU2");
        DynamicObject newCompany = save("bos_org", "name", "Co2");
        DynamicObject newOrg = save("haos_adminorghr", "org", newBu, "company", newCompany);
        DynamicObject workRole = save("hbpm_workroleshr", "adminorg", newOrg, "org", oldBu);
        DynamicObject position = save("hbpm_positionhr", "adminorg", newOrg, "org", oldBu, "workrole", workRole);
        // The assignment starts with a company that is not the new org's company, Co2.
        DynamicObject rel = save("hrpi_empposorgrel", "position", position, "company", oldBu);

        // The entry's row is the position itself, and no org person is passed.
        DataFixRelationResult result = new DataFixPositionhrModifyOrgServiceImpl()
            .invoke(param(entry(position, ref(newOrg), null)));

        // The position's and work role's business units become the new org's org, newBu.
        assertEquals(newBu.get("id"), load(position).get("org_id"));
        assertEquals(newBu.get("id"), load(workRole).get("org_id"));
        assertEquals(newCompany.get("id"), load(rel).get("company_id"));
        // The count of 3 lines up with the three rows changed above: the position, its work role
        // and the assignment.
        assertEquals(3, result.getDataResultList().size());
    }
}
