package plant;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.quarolio.MsgConnectME.MCBase.MCMessage;

/**
 * The screen-synoptic part of the server stand-in: draws the screens of stubs/screens.txt as
 * PNG pieces at the client's size and acts on its pointer and key input (requests 1022-1031).
 */
public class Screens {
    static final int VK_F1 = 0x70;

    static void handle(PlantServer server, MCMessage m, String data) {
        PlantServer.Session session = server.sessions.get(m.getParam1());
        int code = m.getMsgCode();
        int x = m.getParam2() & 0xFFFF, y = m.getParam2() >>> 16;
        if (code == 1022)
            open(server, session, m, data.isEmpty() ? server.pieces.get(0)[0] : data);
        else if (code == 1023)
            poll(server, session, m);
        else if (code == 1024)
            pointerDown(server, m.getParam1(), session, x, y);
        else if (code == 1027)
            key(server, session, m.getParam2());
        else if (code == 1029) {
            session.width = x;
            session.height = y;
            session.whole = true;
        } else if (code == 1031) {
            PlantServer.reply(m, server.write(m.getParam1(), session.promptVariable, data) ? 1 : 0, null);
            return;
        }
        if (m.getResult() == 0)
            m.setResult(1);
    }

    static void open(PlantServer server, PlantServer.Session session, MCMessage m, String name) {
        if (server.pieces.stream().noneMatch(p -> p[0].equals(name))) {
            m.setResult(3);
            return;
        }
        session.screen = name;
        session.whole = true;
        session.switchTo = null;
        m.setResult(1);
    }

    /** 6 a screen switch, 10 a message, 11 a prompt, else the whole screen or a changed piece, 5 nothing. */
    static void poll(PlantServer server, PlantServer.Session session, MCMessage m) {
        if (session.switchTo != null) {
            PlantServer.reply(m, 6, session.switchTo);
            session.switchTo = null;
        } else if (session.message != null) {
            PlantServer.reply(m, 10, session.message);
            session.message = null;
        } else if (session.prompt != null) {
            PlantServer.reply(m, 11, session.prompt);
            session.prompt = null;
        } else if (session.whole || m.getParam2() == 0) {
            session.whole = false;
            BufferedImage image = render(server, session);
            for (String[] p : pieces(server, session))
                session.sent.put(p, text(server, p));
            PlantServer.reply(m, 1, null);
            m.setData(piece(0, 0, image));
        } else {
            m.setResult(5);
            for (String[] p : pieces(server, session))
                if (!text(server, p).equals(session.sent.get(p))) {
                    session.sent.put(p, text(server, p));
                    int[] r = rect(session, p);
                    m.setResult(1);
                    m.setData(piece(r[0], r[1], render(server, session).getSubimage(r[0], r[1], r[2], r[3])));
                    break;
                }
        }
    }

    static void pointerDown(PlantServer server, int token, PlantServer.Session session, int x, int y) {
        for (String[] p : pieces(server, session)) {
            int[] r = rect(session, p);
            if (x < r[0] || y < r[1] || x >= r[0] + r[2] || y >= r[1] + r[3])
                continue;
            if (p[1].equals("switch")) {
                server.change(token, p[6], server.variables.get(p[6]).now() > 0 ? 0 : 100);
            } else if (p[1].equals("goto"))
                session.switchTo = p[6];
            else if (p[1].equals("message"))
                session.message = p[6];
            else if (p[1].equals("ask")) {
                session.prompt = "New value of " + p[6];
                session.promptVariable = p[6];
            }
        }
    }

    /** F1 goes back to the startup screen; any other key is told. */
    static void key(PlantServer server, PlantServer.Session session, int key) {
        if (key == VK_F1)
            session.switchTo = server.pieces.get(0)[0];
        else
            session.message = (key >= VK_F1 ? "Key F" + (key - VK_F1 + 1) : "Key " + key) + " pressed";
    }

    static java.util.List<String[]> pieces(PlantServer server, PlantServer.Session session) {
        java.util.List<String[]> list = new java.util.ArrayList<>();
        for (String[] p : server.pieces)
            if (p[0].equals(session.screen))
                list.add(p);
        return list;
    }

    /** left, top, width, height in the client's pixels */
    public static int[] rect(PlantServer.Session session, String[] p) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++)
            r[i] = Integer.parseInt(p[2 + i]) * (i % 2 == 0 ? session.width : session.height) / 100;
        return r;
    }

    static String text(PlantServer server, String[] p) {
        PlantServer.Variable v = server.variables.get(p[6]);
        switch (p[1]) {
            case "value":
                return p[6] + " = " + v.text();
            case "switch":
                return p[6] + (v.now() > 0 ? ": OPEN" : ": CLOSED");
            case "ask":
                return p[6] + " = " + v.text() + " (set)";
            case "goto":
                return "Go to " + p[6];
            default:
                return p[6];
        }
    }

    static Color colour(PlantServer server, String[] p) {
        switch (p[1]) {
            case "title":
                return new Color(0x203060);
            case "switch":
                return server.variables.get(p[6]).now() > 0 ? new Color(0x40A040) : new Color(0xC04040);
            case "goto":
                return new Color(0x4060C0);
            case "message":
                return new Color(0xE0C040);
            case "ask":
                return new Color(0xF0A040);
            default:
                return new Color(0xE0E0E0);
        }
    }

    /** The whole screen at the client's size. */
    public static BufferedImage render(PlantServer server, PlantServer.Session session) {
        BufferedImage image = new BufferedImage(session.width, session.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, session.width, session.height);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (String[] p : pieces(server, session)) {
            int[] r = rect(session, p);
            g.setColor(colour(server, p));
            g.fillRect(r[0], r[1], r[2], r[3]);
            g.setColor(p[1].equals("value") || p[1].equals("message") || p[1].equals("ask") ? Color.BLACK : Color.WHITE);
            g.drawString(text(server, p), r[0] + 3, r[1] + r[3] / 2 + 4);
        }
        g.dispose();
        return image;
    }

    static byte[] piece(int x, int y, BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write((x + "," + y + "\t").getBytes());
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
