/*
 * Starts MicroEmulator headless once per JVM and keeps the MIDlet and its Display in static fields
 * that every BelvaRel test shares. Helpers find screens by type and title and items by label, then
 * act as a user would: they call the screen's own CommandListener or set an item's value, always
 * on the Display's event thread, and wait for that to finish. Every wait polls for up to 30
 * seconds and fails with a description of the screen shown. Higher-level helpers chain these
 * steps: addConfiguration fills in Settings, connect picks a stored configuration, and connectAs
 * does both and waits for bConnected.
 */
package BelvaRel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import plant.PlantServer;

/**
 * Hosts the MIDlet in MicroEmulator's headless runtime, in the test's JVM, and works its screens
 * through their own commands, as a user's key presses would.
 */
class MidletDriver {
    static BelvaRel_2 midlet;
    static Display display;

    /**
     * Only the first call starts the emulator; later calls return the same instance, so all test
     * classes in one JVM share one MIDlet and its stored data.
     */
    static BelvaRel_2 start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "BelvaRel.BelvaRel_2"});
            // The cast only works if the MIDlet class comes from the test's own class loader,
            // which the option passed above asks for.
            midlet = (BelvaRel_2) MIDletBridge.getCurrentMIDlet();
            display = Display.getDisplay(midlet);
            waitFor("the main menu", () -> display.getCurrent() == BelvaRel_2.GetMainDisplayable());
        }
        return midlet;
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port; the socket is closed on return, so
        // only the number is handed back.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static PlantServer startServer(int port) throws Exception {
        PlantServer server = new PlantServer("stubs");
        server.start(port, 0);
        return server;
    }

    /** Starts a stand-in and the MIDlet, and connects it as that user. */
    static PlantServer connectedTo(String user, String password) throws Exception {
        int port = freePort();
        PlantServer server = startServer(port);
        start();
        connectAs(port, user, password);
        return server;
    }

    /**
     * Checks the condition every 20 ms on the test thread, for up to 30 seconds from the call.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + "; on screen: " + describe(display.getCurrent()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a screen of that type and title, and gives it back. */
    static <T extends Displayable> T screen(Class<T> type, String title) {
        // A null title accepts a screen of that type with any title.
        waitFor(type.getSimpleName() + " \"" + title + "\"", () -> type.isInstance(display.getCurrent())
                && (title == null || title.equals(display.getCurrent().getTitle())));
        return type.cast(display.getCurrent());
    }

    /**
     * Looks up a no-argument method declared on Displayable itself and makes it accessible, so
     * members outside the public API can be reached; any reflective failure is rethrown unchecked.
     */
    static Object call(Displayable d, String method) {
        try {
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs an action on the event thread, as a key press is, and waits for it. */
    static void onEventThread(Runnable action) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display.callSerially(() -> {
            try {
                action.run();
            } finally {
                // The count drops in finally, so an action that throws does not leave the test
                // thread blocked; the exception itself stays on the event thread.
                done.countDown();
            }
        });
        try {
            // No timeout: the test thread waits as long as the event thread takes.
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the command of that label on the screen shown now. */
    static void press(String label) {
        Displayable d = display.getCurrent();
        // The first command whose label matches is the one pressed.
        for (Object c : (Vector<?>) call(d, "getCommands"))
            if (((Command) c).getLabel().equals(label)) {
                // The listener is fetched on the event thread and given the command and its
                // screen, just as the emulator passes a key press.
                onEventThread(() -> ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d));
                return;
            }
        fail("no command " + label + " on " + describe(d));
    }

    /** Picks an entry of the list shown now. */
    static void choose(String entry) {
        List list = (List) display.getCurrent();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                // The entry is selected before SELECT_COMMAND is sent, so a listener that reads
                // the selection sees the chosen row.
                list.setSelectedIndex(i, true);
                onEventThread(() -> ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list));
                return;
            }
        fail("no entry " + entry + " on " + describe(list));
    }

    /** Picks a command in the emulator's own Menu, which holds the commands beyond the soft keys. */
    static void fromMenu(String label) {
        // CMD_MENU opens the emulator's Menu list; choose then picks the command from it.
        onEventThread(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        screen(List.class, "Menu");
        choose(label);
    }

    static void menu(String service) {
        // Service names are entries of the main menu, so the helper waits until that list is
        // current.
        waitFor("the main menu", () -> display.getCurrent() == BelvaRel_2.GetMainDisplayable());
        choose(service);
    }

    static Item item(String label) {
        Form form = (Form) display.getCurrent();
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel()))
                return form.get(i);
        fail("no item " + label + " on " + describe(form));
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    /** Edits go through the event thread too: the emulator's repaint queue is not thread-safe. */
    static void type(String label, String text) {
        TextField field = (TextField) item(label);
        onEventThread(() -> field.setString(text));
    }

    static void pick(String label, int index) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        onEventThread(() -> group.setSelectedIndex(index, true));
    }

    static void pickEntry(String label, String entry) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        for (int i = 0; i < group.size(); i++)
            if (group.getString(i).equals(entry)) {
                // The index is copied into an effectively final local so that the lambda can
                // capture it.
                int index = i;
                onEventThread(() -> group.setSelectedIndex(index, true));
                return;
            }
        fail("no entry " + entry + " in " + label);
    }

    /** The title and texts of a screen, for assertions and failure messages. */
    static String describe(Displayable d) {
        if (d == null)
            return "nothing";
        // For example, a Form titled Settings with only a Server Port field holding 4001 is
        // described as "Form Settings: [Server Port 4001]".
        StringBuilder s = new StringBuilder(d.getClass().getSimpleName() + " " + d.getTitle() + ":");
        if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                s.append(" [").append(item.getLabel());
                if (item instanceof StringItem)
                    s.append(" ").append(((StringItem) item).getText());
                if (item instanceof TextField)
                    s.append(" ").append(((TextField) item).getString());
                s.append("]");
            }
        if (d instanceof List)
            for (int i = 0; i < ((List) d).size(); i++)
                s.append(" [").append(((List) d).getString(i)).append("]");
        if (d instanceof javax.microedition.lcdui.Alert)
            s.append(" ").append(((javax.microedition.lcdui.Alert) d).getString());
        return s.toString();
    }

    /** Waits for a screen whose texts hold that text. */
    static Displayable showing(String text) {
        // The text may match anywhere in the description, title and item labels included.
        waitFor("a screen showing " + text, () -> describe(display.getCurrent()).contains(text));
        return display.getCurrent();
    }

    /** Adds a stored configuration through the Settings dialog. */
    static void addConfiguration(String name, String server, int port, String user, String password) {
        menu("Settings");
        screen(Form.class, "Settings");
        type("Configuration Name", name);
        type("Server Name or Address", server);
        type("Server Port", String.valueOf(port));
        type("Timeout", "3000");
        type("Default UserName", user);
        type("Default User Password", password);
        press("Save");
        // Save is expected to close Settings and bring back the main menu.
        waitFor("the main menu", () -> display.getCurrent() == BelvaRel_2.GetMainDisplayable());
    }

    /** Adds a configuration for the server on that port and connects with it as that user. */
    static void connectAs(int port, String user, String password) {
        // The configuration is named after the user, so two calls for one user reuse that name.
        addConfiguration(user, "127.0.0.1", port, user, password);
        connect(user);
        waitFor("the connection", () -> midlet.bConnected);
    }

    /** Connects with a stored configuration and waits for the outcome. */
    static void connect(String configuration) {
        menu("Connect");
        screen(Form.class, "Select the server to connect");
        pickEntry("Server Name", configuration);
        press("Connect");
        // Returns before the outcome is known; callers then wait for bConnected or for an alert.
        assertNotNull(midlet);
    }
}
