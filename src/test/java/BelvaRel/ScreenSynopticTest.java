/*
 * Opens synoptic screens and checks pixel by pixel that the canvas shows what Screens.render draws
 * for the server's session, then sends pointer presses that the server acts on. session is the
 * server's record of this MIDlet's connection; its screen field tells which screen the server
 * thinks is shown.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import plant.PlantServer;
import plant.Screens;

/** The screen-synoptic. */
public class ScreenSynopticTest {
    static PlantServer server;
    static PlantServer.Session session;

    @BeforeClass
    public static void startAll() throws Exception {
        server = connectedTo("operator", "op123");
        session = server.sessions.get(midlet.nToken);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** A point inside a piece of the screen shown, clear of its text. */
    static int[] point(String kind) {
        // Pieces are string arrays with the screen name first and the kind second; the first one
        // of that kind on the current screen is used, and get throws if there is none.
        String[] piece = server.pieces.stream().filter(p -> p[0].equals(session.screen) && p[1].equals(kind))
                .findFirst().get();
        int[] r = Screens.rect(session, piece);
        // For example, r = {10, 20, 40, 15} gives the point {47, 22}.
        return new int[] {r[0] + r[2] - 3, r[1] + 2};
    }

    static int canvasPixel(int[] at) {
        int[] rgb = new int[1];
        midlet.synopticCanvas.ImageDoubleBuffer.getRGB(rgb, 0, 1, at[0], at[1], 1, 1);
        // The mask drops the alpha byte so that only colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    /** The canvas shows the server's own pixel at that point. */
    static boolean showsServerPixel(int[] at) {
        // False while the canvas is missing or another screen is current; the server's image is
        // rendered anew on every call, so it follows the server's latest state.
        return midlet.synopticCanvas != null && display.getCurrent() == midlet.synopticCanvas
                && canvasPixel(at) == (Screens.render(server, session).getRGB(at[0], at[1]) & 0xFFFFFF);
    }

    static void pointerDown(int[] at) {
        // The press runs on the event thread, like a real pointer event.
        onEventThread(() -> midlet.synopticCanvas.pointerPressed(at[0], at[1]));
    }

    @Test
    public void a6_openDrawOperateAndUnknownScreen() {
        menu("Screen-Synoptic");
        screen(Form.class, "Select Screen-Synoptic (Leave blank to load the startup screen)");
        type("Screen-Synoptic Name", "");
        press("Open");
        // A blank name makes the server load its startup screen, which it records as Overview.
        waitFor("the startup screen", () -> "Overview".equals(session.screen));
        waitFor("the title drawn", () -> showsServerPixel(point("title")));

        // a pointer-down on the switch: the next piece changes its pixels
        int[] valve = point("switch");
        waitFor("the switch drawn", () -> showsServerPixel(valve));
        // The pixel is saved first, so the wait below can tell the redraw from the old drawing.
        int before = canvasPixel(valve);
        pointerDown(valve);
        waitFor("the switch redrawn", () -> canvasPixel(valve) != before && showsServerPixel(valve));

        // the server switches screen
        pointerDown(point("goto"));
        waitFor("the other screen", () -> "Boiler".equals(session.screen));
        waitFor("the other screen drawn", () -> showsServerPixel(point("ask")));

        // a value asked for reaches the server's variable
        pointerDown(point("ask"));
        screen(Form.class, "Enter the value");
        type("Value ", "33");
        press("OK");
        // now() is the variable's current value on the server.
        waitFor("the value written", () -> server.variables.get("Valve.Position").now() == 33);

        // an unknown screen
        waitFor("the canvas", () -> display.getCurrent() == midlet.synopticCanvas);
        press("Back");
        screen(Form.class, "Select Screen-Synoptic (Leave blank to load the startup screen)");
        type("Screen-Synoptic Name", "Nowhere");
        press("Open");
        showing("could not find or open the Screen-Synoptic Nowhere");
    }
}
