/*
 * Checks that dialogs reached through the emulator's Menu list, rather than through a soft key, go
 * back to the screen that opened them, in Trace DB and in Monitor Variable. The test gets its own
 * PlantServer and connection from connectedTo and stops the server in finally, so a failure does
 * not leave it running.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import plant.PlantServer;

/** A dialog opened from a command in the emulator's Menu comes back to the screen that opened it. */
public class MenuCommandTest {
    @Test
    public void dialogsOpenedFromTheMenuComeBackToTheirScreen() throws Exception {
        PlantServer server = connectedTo("operator", "op123");
        try {
            menu("Trace DB");
            screen(Form.class, "Trace DB Entries");
            // Here the Select Variable form is opened while the emulator's Menu list, not the
            // Trace DB form, is the current screen.
            fromMenu("Select Variable");
            screen(Form.class, "Select Variable");
            fromMenu("Get My Variable List...");
            screen(List.class, "Select Variable");
            choose("Pump.Speed");
            screen(Form.class, "Select Variable");
            press("OK");
            screen(Form.class, "Trace DB Entries");
            // The chosen name lands in the opening form's field, which shows that the chain went
            // back to Trace DB.
            assertEquals("Pump.Speed", ((TextField) item("Trace DB Variable to fetch")).getString());
            press("Close");

            menu("Monitor Variable");
            screen(Form.class, "Monitor Variable");
            press("Select Variable");
            screen(Form.class, "Select Variable");
            // the list kept from the first request
            fromMenu("Get My Variable List...");
            screen(List.class, "Select Variable");
            choose("Tank.Level");
            screen(Form.class, "Select Variable");
            press("OK");
            screen(Form.class, "Monitor Variable");
            fromMenu("GO !");
            // The title is checked first so that text() reads an item of the Monitor form; "***"
            // stays in the field until a value has arrived.
            waitFor("a value", () -> "Monitor Variable".equals(display.getCurrent().getTitle())
                    && !MonitorVariableTest.text("Current Value ").equals("***"));
            press("Stop");
            // Stop reaches the server asynchronously, so the test polls the server's set of
            // monitored names for this token.
            waitFor("the stop", () -> !server.monitoredBy(midlet.nToken).contains("Tank.Level"));
            screen(Form.class, "Monitor Variable");
            fromMenu("Select Variable");
            screen(Form.class, "Select Variable");
            type("Variable Name", "Pump.Speed");
            press("OK");
            screen(Form.class, "Monitor Variable");
            // A name typed by hand replaces the one monitored before.
            assertEquals("Pump.Speed", midlet.CurrVarName);
        } finally {
            server.stop();
        }
    }
}
