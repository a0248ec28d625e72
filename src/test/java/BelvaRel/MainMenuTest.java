/*
 * Drives the MIDlet's main menu end to end against a PlantServer on a free local port, started
 * once for the class together with the MIDlet. The tests run in name order because they share one
 * MIDlet and its stored settings: a01 sees the unconnected state, a02 stores configurations, a03
 * connects, and a11 ends the MIDlet, so it has to sort last. Each test leaves the main menu
 * showing for the next, by dismissing every alert it raises.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import plant.PlantServer;

/** Start, settings, connect and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static PlantServer server;
    static int port;

    @BeforeClass
    public static void startAll() throws Exception {
        // The port number is kept so that a03 can point a stored configuration at this server.
        port = freePort();
        server = startServer(port);
        start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Only the server is stopped here; the MIDlet is ended by a11.
        server.stop();
    }

    @Test
    public void a01_menuOfServicesWithConnectionTicker() {
        List menu = (List) BelvaRel_2.GetMainDisplayable();
        // describe begins with the class name and the title, so the substring from the first
        // bracket keeps only the entries and the check does not depend on the list's title.
        assertEquals("[Connect] [Login] [Monitor Variable] [Screen-Synoptic] [Alarm List] [Historical Log]"
                + " [Data Logger/Recipes] [Trace DB] [Settings] [Exit]",
                describe(menu).substring(describe(menu).indexOf('[')));
        assertEquals("Not connected", menu.getTicker().getString());
        // a service that needs a connection says so
        menu("Alarm List");
        showing("Not connected");
        // OK dismisses the alert and brings back the main menu, which the next menu() call waits
        // for.
        press("OK");
    }

    @Test
    public void a02_configurationsAreSavedPreviewedAndRemoved() {
        menu("Settings");
        screen(Form.class, "Settings");
        type("Configuration Name", "north");
        type("Server Name or Address", "north.example");
        type("Server Port", "4001");
        // The argument is a ChoiceGroup position; the stored nSealing is later read back as that
        // same 2.
        pick("Data Sealing", 2);
        press("Add");
        type("Configuration Name", "south");
        type("Server Name or Address", "south.example");
        type("Server Port", "4002");
        pick("Data Sealing", 3);
        press("Add");
        // preview north: the form shows its values
        SettingsDialog dialog = (SettingsDialog) call(display.getCurrent(), "getCommandListener");
        pickEntry("Configurations List", "north");
        dialog.itemStateChanged(item("Configurations List"));
        assertEquals("north.example", ((javax.microedition.lcdui.TextField) item("Server Name or Address")).getString());
        // remove south
        pickEntry("Configurations List", "south");
        press("Remove");
        press("Save");

        // A new Settings reads what Save stored, so these checks see the persisted data rather
        // than the dialog. ConfList holding only "north" shows that south's removal reached
        // storage too.
        Settings stored = new Settings();
        assertEquals("north", stored.ConfList);
        assertTrue(stored.LoadSettings("north"));
        assertEquals("north.example", stored.ServerName);
        assertEquals(4001, stored.nServerPort);
        assertEquals(2, stored.nSealing);
        assertFalse(stored.LoadSettings("south"));
    }

    @Test
    public void a03_connectLoginRefusalAndUnreachableServer() throws Exception {
        addConfiguration("plant", "127.0.0.1", port, "operator", "op123");
        connect("plant");
        waitFor("the connection", () -> midlet.bConnected);
        assertEquals("Connected to 127.0.0.1", ((List) BelvaRel_2.GetMainDisplayable()).getTicker().getString());
        // A nonzero token shows that the server granted a session to the login.
        assertNotEquals(0, midlet.nToken);

        addConfiguration("badpass", "127.0.0.1", port, "operator", "wrong");
        connect("badpass");
        showing("refused the login of user operator");
        assertFalse(midlet.bConnected);
        press("OK");

        // A second freePort gives a port where nothing listens, so the connection attempt fails
        // and the alert follows.
        addConfiguration("dead", "127.0.0.1", freePort(), "operator", "op123");
        connect("dead");
        showing("cannot be reached");
        assertFalse(midlet.bConnected);
        // A failed attempt puts the ticker back to its unconnected text.
        assertEquals("Not connected", ((List) BelvaRel_2.GetMainDisplayable()).getTicker().getString());
        press("OK");
    }

    @Test
    public void a11_exitAfterConfirmation() {
        menu("Exit");
        showing("Exit BelvaRel?");
        // No keeps the MIDlet running, which the second confirmation below proves.
        press("No");
        menu("Exit");
        showing("Exit BelvaRel?");
        press("Yes");
        // The bridge reports another current MIDlet once this one has ended.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
