package com.garridex.fleetbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** Engine.collect's rules, on fixed dates. */
public class EngineTest {

    /** T12 (v1, odometer 44,200) and T14 (v2); a registration of T12 due 2024-01-15. */
    private static final String REGISTRATION =
            "{id:'i1',vehicleId:'v1',type:'registration',performedOn:'2023-01-15',validMonths:12}";

    private static List<Engine.Hit> collect(String inspections, String services, String rules,
                                            String settings, String today) throws Exception {
        return Engine.collect(new JSONObject("{vehicles:[{id:'v1',unit:'T12',odometer:44200},"
                + "{id:'v2',unit:'T14'}],inspections:[" + inspections + "],services:[" + services
                + "],rules:[" + rules + "],settings:" + settings + "}"), today);
    }

    private static List<Engine.Hit> popups(String inspections, String services, String rule, String today)
            throws Exception {
        return collect(inspections, services, rule, "{popups:true}", today);
    }

    private static String stage(String inspections, String services, String rule, String today) throws Exception {
        List<Engine.Hit> hits = popups(inspections, services, rule, today);
        assertTrue(hits.size() <= 1);
        return hits.isEmpty() ? null : hits.get(0).stage;
    }

    @Test public void nearingInspectionBecomesAHit() throws Exception {
        List<Engine.Hit> hits = popups(REGISTRATION, "",
                "{id:'r1',name:'Papers',enabled:true,nearing:true,popup:true}", "2024-01-12");
        assertEquals(1, hits.size());
        Engine.Hit h = hits.get(0);
        assertEquals("r1|i1|nearing|2024-01-15", h.key);
        assertEquals("T12 · Registration", h.title);
        assertEquals("T12 Registration is due in 3 days.", h.body);
        assertEquals("2024-01-15", h.dueDate);
        assertTrue(h.wantPopup);
        assertFalse(h.wantEmail);
    }

    @Test public void stagesFollowTheirPrecedenceAndSwitches() throws Exception {
        String all = "{id:'r1',enabled:true,pastDue:true,onDue:true,nearing:true,milesWarn:true,popup:true}";
        assertEquals("overdue", stage(REGISTRATION, "", all, "2024-01-18"));
        assertEquals("due", stage(REGISTRATION, "", all, "2024-01-15"));
        assertEquals("nearing", stage(REGISTRATION, "", all, "2024-01-12"));
        assertNull(stage(REGISTRATION, "", "{id:'r1',enabled:true,onDue:true,nearing:true,popup:true}", "2024-01-18"));
        assertNull(stage(REGISTRATION, "", "{id:'r1',enabled:true,pastDue:true,nearing:true,popup:true}", "2024-01-15"));
        assertNull(stage(REGISTRATION, "", "{id:'r1',enabled:true,pastDue:true,onDue:true,popup:true}", "2024-01-12"));

        // 10 days left but 200 miles over: overdue, and with pastDue off nothing, never nearing.
        String oil = "{id:'s1',vehicleId:'v1',name:'Oil change',lastDate:'2024-01-01',intervalMonths:1,"
                + "lastMiles:40000,intervalMiles:4000}";
        List<Engine.Hit> hits = popups("", oil, all, "2024-01-22");
        assertEquals("overdue", hits.get(0).stage);
        assertEquals("T12 Oil change is 200 miles past due.", hits.get(0).body);
        assertNull(stage("", oil, "{id:'r1',enabled:true,onDue:true,nearing:true,milesWarn:true,popup:true}",
                "2024-01-22"));
    }

    @Test public void mileageOnlyServiceIsKeyedByMilesLeft() throws Exception {
        String oil = "{id:'s2',vehicleId:'v1',name:'Oil change',lastDate:'2024-01-01',lastMiles:40000,intervalMiles:5000}";
        List<Engine.Hit> hits = popups("", oil,
                "{id:'r1',enabled:true,milesWarn:true,popup:true,message:'{unit} {item} is {stage}, {due}.'}", "2024-01-22");
        assertEquals("r1|s2|nearing|m800", hits.get(0).key);
        assertEquals("T12 Oil change is due in 800 miles, by mileage.", hits.get(0).body);
        assertNull(stage("", oil, "{id:'r1',enabled:true,nearing:true,popup:true}", "2024-01-22"));
    }

    @Test public void papersAndVehicleScopePickTheWatches() throws Exception {
        String three = REGISTRATION
                + ",{id:'i2',vehicleId:'v2',type:'insurance',performedOn:'2023-01-15',validMonths:12}"
                + ",{id:'i3',vehicleId:'v1',type:'dot',performedOn:'2023-01-15',validMonths:12}";
        Set<String> items = new HashSet<>();
        for (Engine.Hit h : popups(three, "", "{id:'r1',enabled:true,onDue:true,popup:true,watches:'papers'}", "2024-01-15")) {
            items.add(h.unit + " " + h.item);
        }
        assertEquals(Set.of("T12 Registration", "T14 Insurance"), items);
        List<Engine.Hit> scoped = popups(three, "",
                "{id:'r1',enabled:true,onDue:true,popup:true,watches:'papers',vehicleId:'v2'}", "2024-01-15");
        assertEquals(1, scoped.size());
        assertEquals("Insurance", scoped.get(0).item);
    }

    @Test public void overdueKeysChangeOnThePastDueCadence() throws Exception {
        String weekly = "{id:'r1',enabled:true,pastDue:true,popup:true,pastDueEveryDays:7}";
        Set<String> week = new HashSet<>();
        for (int day = 1; day <= 7; day++) {
            String key = popups(REGISTRATION, "", weekly, String.format("2024-02-%02d", day)).get(0).key;
            assertTrue(key, key.startsWith("r1|i1|overdue|2024-01-15|"));
            week.add(key);
        }
        assertTrue(week.size() <= 2);
        assertNotEquals(popups(REGISTRATION, "", weekly, "2024-02-01").get(0).key,
                popups(REGISTRATION, "", weekly, "2024-02-08").get(0).key);
    }

    @Test public void messagePlaceholdersAreFilled() throws Exception {
        Engine.Hit h = popups(REGISTRATION, "", "{id:'r1',name:'Papers',enabled:true,pastDue:true,popup:true,"
                + "message:'{rule}: {unit} {item} {stage} (due {due})'}", "2024-01-18").get(0);
        assertEquals("Papers: T12 Registration 3 days past due (due Jan 15, 2024)", h.body);
    }

    @Test public void emailNeedsAutoEmailAndAWellFormedAddress() throws Exception {
        String mail = "{id:'r1',enabled:true,onDue:true,email:true}";
        assertTrue(collect(REGISTRATION, "", mail, "{autoEmail:false,email:'fleet@example.com'}", "2024-01-15").isEmpty());
        assertTrue(collect(REGISTRATION, "", mail, "{autoEmail:true,email:'fleet at example.com'}", "2024-01-15").isEmpty());
        List<Engine.Hit> hits = collect(REGISTRATION, "", mail, "{autoEmail:true,email:' fleet@example.com '}", "2024-01-15");
        assertTrue(hits.get(0).wantEmail);
        assertFalse(hits.get(0).wantPopup);
    }

    @Test public void newestInspectionPerVehicleAndTypeIsWatched() throws Exception {
        String renewed = "{id:'i4',vehicleId:'v1',type:'registration',performedOn:'2023-06-01',validMonths:12},"
                + REGISTRATION;
        List<Engine.Hit> hits = popups(renewed, "", "{id:'r1',enabled:true,onDue:true,popup:true}", "2024-06-01");
        assertEquals(1, hits.size());
        assertEquals("r1|i4|due|2024-06-01", hits.get(0).key);
        assertTrue(popups(renewed, "", "{id:'r1',enabled:true,onDue:true,popup:true}", "2024-01-15").isEmpty());
    }
}
