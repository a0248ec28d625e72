/*
 * Works the four record views over a connection logged in as engineer, with every variable's step
 * set to 0 so that the values move only when set() changes them. The tests run in name order and
 * share state: a07 leaves all alarms reset, a09 expects logger samples of the values a07 left, and
 * a10 reads the trace of a change made directly on the server. Result rows appear in a List with
 * an empty title, which rows() waits for.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import plant.PlantServer;
import plant.Records;

/** The alarm list, the historical log, data logger / recipes and the trace DB. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
    static PlantServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = connectedTo("engineer", "eng456");
        // the plant stands still, so that only the test moves its values
        for (PlantServer.Variable v : server.variables.values())
            v.step = 0;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static void set(String variable, double value) {
        // Writes straight into the server's variable; the server's own alarm and logger code
        // reacts to the new value.
        server.variables.get(variable).value = value;
    }

    static int alarm(String variable) {
        // Reads under the server's lock; get returns an Integer, so a variable with no entry
        // throws on unboxing.
        synchronized (server) {
            return server.records.alarms.get(variable);
        }
    }

    static List rows() {
        return screen(List.class, "");
    }

    /**
     * Returns the first row that contains the text, or -1; for example "Tank.Level" finds the row
     * "Tank.Level = 95 (10..90) ON".
     */
    static int row(String text) {
        List list = rows();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).contains(text))
                return i;
        return -1;
    }

    static void waitForRow(String text) {
        waitFor("a row " + text, () -> row(text) >= 0);
    }

    @Test
    public void a07_alarmList() {
        set("Tank.Level", 95);
        set("Pump.Speed", 100);
        set("Motor:Current", 25);
        menu("Alarm List");
        screen(Form.class, "Alarm List");
        ((ChoiceGroup) item("Choose event type to fetch")).setSelectedFlags(new boolean[] {true, false, false, true, false});
        press("Get !");
        // Each row shows the value, then the range in brackets and the state: 95 lies above 90, so
        // the alarm is ON.
        waitForRow("Tank.Level = 95 (10..90) ON");
        waitForRow("Pump.Speed = 100");
        waitForRow("Motor:Current = 25");

        // an alarm that comes, one that goes
        set("Boiler.Temp", 99);
        waitForRow("Boiler.Temp = 99 (20..95) ON");
        set("Tank.Level", 50);
        // Going back to 50, inside 10..90, the alarm turns OFF and its row stays until
        // acknowledged.
        waitForRow("Tank.Level = 50 (10..90) OFF");

        // acknowledged, the row leaves the list (ON and Off only); the rows after it move up
        rows().setSelectedIndex(row("Tank.Level"), true);
        press("Ack Sel");
        waitFor("the row removed", () -> row("Tank.Level") == -1);
        rows().setSelectedIndex(row("Motor:Current"), true);
        press("Ack Sel");
        // An alarm that is still ON becomes ON_ACK once acknowledged, while the unacknowledged
        // Pump.Speed stays ON.
        waitFor("Motor:Current acknowledged", () -> alarm("Motor:Current") == Records.ON_ACK);
        assertEquals(Records.ON, alarm("Pump.Speed"));
        waitFor("the row removed", () -> row("Motor:Current") == -1);

        // all back to normal, then Reset All
        set("Pump.Speed", 1450);
        set("Boiler.Temp", 88);
        set("Motor:Current", 12);
        // 1450 lies inside 500..1800, so Pump.Speed goes OFF.
        waitForRow("Pump.Speed = 1450 (500..1800) OFF");
        press("Reset All");
        // Reset All puts every variable's alarm state back to NONE on the server.
        waitFor("every alarm reset", () -> server.records.alarms.values().stream().allMatch(s -> s == Records.NONE));
        waitFor("an empty list", () -> rows().size() == 0);
        press("Back");
        screen(Form.class, "Alarm List");
        press("Close");
    }

    @Test
    public void a08_historicalLog() {
        menu("Historical Log");
        screen(Form.class, "HisLog Entries");
        ((ChoiceGroup) item("Choose event type to fetch")).setSelectedIndex(0, true);
        press("Fetch !");
        // The login made by connectedTo is itself one of the log entries.
        waitForRow("login of engineer");
        press("Back");
        screen(Form.class, "HisLog Entries");
        press("Close");
    }

    @Test
    public void a09_dataLoggerAndUnknownName() throws Exception {
        menu("Data Logger/Recipes");
        screen(Form.class, "Data Logger/Recipes Entries");
        type("Data Logger/Recipe to fetch", "Tanks");
        // the logger samples once a second: let it take the values the last test set
        Thread.sleep(1100);
        press("Fetch !");
        // the logger samples the plant as it stands
        waitForRow("Tank.Level=" + server.variables.get("Tank.Level").text() + "\tPump.Speed=" + server.variables.get("Pump.Speed").text());
        press("Back");
        screen(Form.class, "Data Logger/Recipes Entries");
        type("Data Logger/Recipe to fetch", "Nowhere");
        press("Fetch !");
        // A logger name the server does not know ends in this alert.
        showing("Unknown response from the server");
        press("OK");
        screen(Form.class, "Data Logger/Recipes Entries");
        press("Close");
    }

    @Test
    public void a10_traceOfAWrittenValue() {
        // The change is made under the MIDlet's token, so the trace names engineer as its author.
        server.change(midlet.nToken, "Setpoint", 70);
        menu("Trace DB");
        screen(Form.class, "Trace DB Entries");
        // An empty name is refused in the form, before anything is sent.
        type("Trace DB Variable to fetch", "");
        press("Fetch !");
        showing("Please, enter the Variable/Tag name first");
        press("OK");
        screen(Form.class, "Trace DB Entries");
        type("Trace DB Variable to fetch", "Setpoint");
        press("Fetch !");
        // The row shows the user, a tab, then the old and the new value of Setpoint.
        waitForRow("engineer\t60 -> 70");
    }
}
