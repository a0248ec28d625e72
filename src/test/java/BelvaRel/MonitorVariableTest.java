/*
 * Monitors plant variables over a connection made once for the class: it picks a name from the
 * server's list, starts and stops, chooses a member of a structure, and tries an unknown name.
 * Each step is checked on both sides, in the form's value texts and in the server's set of names
 * monitored for the MIDlet's token.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import plant.PlantServer;

/** Monitoring a variable. */
public class MonitorVariableTest {
    static PlantServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = connectedTo("operator", "op123");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static String text(String label) {
        // Labels are passed exactly as the form shows them, trailing space included.
        return ((StringItem) item(label)).getText();
    }

    /**
     * Needs the Monitor Variable form to be current; the name is typed rather than fetched, and
     * the helper returns once that form is back.
     */
    static void selectVariable(String name) {
        press("Select Variable");
        screen(Form.class, "Select Variable");
        type("Variable Name", name);
        press("OK");
        screen(Form.class, "Monitor Variable");
    }

    @Test
    public void a5_listGoStopStructureAndUnknown() {
        menu("Monitor Variable");
        screen(Form.class, "Monitor Variable");
        press("Select Variable");
        screen(Form.class, "Select Variable");
        press("Get My Variable List...");
        screen(List.class, "Select Variable");
        choose("Tank.Level");
        screen(Form.class, "Select Variable");
        assertEquals("Tank.Level", ((javax.microedition.lcdui.TextField) item("Variable Name")).getString());
        press("OK");
        screen(Form.class, "Monitor Variable");
        press("GO !");
        // Last Value only leaves "***" once a second value has come in, so this waits for two
        // updates.
        waitFor("two values", () -> "Monitor Variable".equals(display.getCurrent().getTitle()) && !text("Last Value ").equals("***"));
        // parseDouble throws on anything that is not a number, which fails the test.
        Double.parseDouble(text("Current Value "));
        Double.parseDouble(text("Last Value "));
        // While monitoring runs, the server lists the name for this token.
        assertTrue(server.monitoredBy(midlet.nToken).contains("Tank.Level"));
        press("Stop");
        waitFor("the stop", () -> !server.monitoredBy(midlet.nToken).contains("Tank.Level"));
        screen(Form.class, "Monitor Variable");

        // a structure offers its members
        selectVariable("Motor");
        press("GO !");
        // A structure name brings up a list of its members instead of starting to monitor.
        screen(List.class, "Members of Motor");
        choose("Speed");
        press("OK");
        waitFor("the member monitored", () -> server.monitoredBy(midlet.nToken).contains("Motor:Speed"));
        // The chosen member is joined to its structure's name with a colon.
        assertEquals("Motor:Speed", midlet.CurrVarName);
        screen(Form.class, "Monitor Variable");
        press("Stop");
        waitFor("the stop", () -> !server.monitoredBy(midlet.nToken).contains("Motor:Speed"));

        // an unknown name is told
        screen(Form.class, "Monitor Variable");
        selectVariable("No.Such");
        press("GO !");
        // An unknown name ends in an alert rather than in a monitoring run.
        showing("No.Such Cannot be found");
    }
}
