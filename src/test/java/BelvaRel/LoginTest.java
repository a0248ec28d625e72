/*
 * Checks user switching over a live connection. The class starts a plant server once and connects
 * as operator; the test then drives the menu and the logon form through the driver helpers and
 * checks both the MIDlet's fields and the server's history and token table.
 */
package BelvaRel;

import static BelvaRel.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import plant.PlantServer;

/** Log in as another user. */
public class LoginTest {
    static PlantServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = connectedTo("operator", "op123");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void a4_refusedPasswordThenAnotherUser() {
        // Kept to show that a refused login leaves the session token unchanged.
        int operatorToken = midlet.nToken;
        menu("Login");
        Form logon = screen(Form.class, "User Logon");
        type("User Name", "engineer");
        type("Password", "wrong");
        press("OK");
        // The refusal is confirmed on the server side, from the third field of a history entry.
        waitFor("the refusal", () -> server.history.stream().anyMatch(e -> e[2].equals("refused login of engineer")));
        // the form stays for another try
        waitFor("the logon form", () -> display.getCurrent() == logon);
        assertEquals(operatorToken, midlet.nToken);

        type("Password", "eng456");
        press("OK");
        waitFor("the main menu", () -> display.getCurrent() == BelvaRel_2.GetMainDisplayable());
        // A new token, which the server maps to engineer, shows that the second login replaced the
        // session.
        assertNotEquals(operatorToken, midlet.nToken);
        assertEquals("engineer", midlet.CurrUserName);
        assertEquals("engineer", server.tokens.get(midlet.nToken));
    }
}
