package plant;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.quarolio.MsgConnectME.MCBase.MCHandleMessageEvent;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageHandler;
import org.quarolio.MsgConnectME.MCBase.MCMessenger;
import org.quarolio.MsgConnectME.MCBase.MCQueue;
import org.quarolio.MsgConnectME.MCCompression.MCZLibCompression;
import org.quarolio.MsgConnectME.MCSealing.MCAdlerSealing;
import org.quarolio.MsgConnectME.MCSealing.MCCRC32Sealing;
import org.quarolio.MsgConnectME.MCSealing.MCMD5Sealing;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;

/**
 * STAND-IN for the plant's control server, which is not rebuilt here. It answers the MIDlet's
 * requests from a small state of its own, through the project's own
 * messaging library in server mode (socket transport, queue "BelvaRel").
 *
 * Run: PlantServer [port] [--sealing md5|crc32|adler] [--dir folder of its data files]
 */
public class PlantServer {
    public static final String QUEUE = "BelvaRel";

    final MCMessenger messenger = new MCMessenger();
    final MCSocketTransport transport = new MCSocketTransport();
    /** name -> {password, rights level} */
    final Map<String, String[]> users = new HashMap<>();
    /** token -> user name */
    public final Map<Integer, String> tokens = new HashMap<>();
    final Random random = new Random();
    /** the variables, in the order of the file */
    public final Map<String, Variable> variables = new java.util.LinkedHashMap<>();
    /** the screens' pieces, in the order of the file: {screen, kind, left, top, width, height, argument} */
    public final java.util.List<String[]> pieces = new java.util.ArrayList<>();
    /** token -> its screen session */
    public final Map<Integer, Session> sessions = new HashMap<>();
    /** token -> names of the variables it monitors */
    final Map<Integer, java.util.Set<String>> monitored = new HashMap<>();
    /** the historical log: {event type (0 System, 1 Alarm, 2 Comm.Driver), time, text} */
    public final java.util.List<String[]> history = new java.util.ArrayList<>();
    public final Records records;
    private volatile boolean running = true;
    private Thread receiver;
    private final java.util.Timer clock = new java.util.Timer(true);

    public PlantServer(String dir) throws IOException {
        for (String[] f : readTable(dir + "/users.txt"))
            users.put(f[0], new String[] {f[1], f[2]});
        for (String[] f : readTable(dir + "/variables.txt"))
            variables.put(f[0], new Variable(f));
        pieces.addAll(readTable(dir + "/screens.txt"));
        records = new Records(this, readTable(dir + "/loggers.txt"));
    }

    /** What one client sees of the screens. */
    public static class Session {
        public String screen;
        int width, height;
        /** the next poll sends the whole screen */
        boolean whole = true;
        /** piece -> the text it had when last sent */
        final Map<String[], String> sent = new HashMap<>();
        String switchTo, message, prompt, promptVariable;
    }

    /** One variable of the plant. */
    public static class Variable {
        final String name;
        final boolean struct;
        final int level;
        public double value, low, high, step;
        final long since = System.currentTimeMillis();

        Variable(String[] f) {
            name = f[0];
            struct = f[1].equals("struct");
            level = Integer.parseInt(f[2]);
            if (!struct) {
                value = Double.parseDouble(f[1]);
                low = Double.parseDouble(f[3]);
                high = Double.parseDouble(f[4]);
                step = Double.parseDouble(f[5]);
            }
        }

        /** A moving value follows a triangle wave: 10 steps either side of value, 40 s a round. */
        public double now() {
            long second = (System.currentTimeMillis() - since) / 1000 % 40;
            return value + step * (second < 20 ? second - 10 : 30 - second);
        }

        public boolean inAlarm() {
            return now() < low || now() > high;
        }

        public String text() {
            return format(now());
        }
    }

    static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    int rights(int token) {
        return Integer.parseInt(users.get(tokens.get(token))[1]);
    }

    /** The lines of a tab-separated data file, without blank lines and # comments. */
    static java.util.List<String[]> readTable(String path) throws IOException {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null;)
                if (!line.isBlank() && !line.startsWith("#"))
                    rows.add(line.split("\t"));
        }
        return rows;
    }

    public void start(int port, int sealing) throws Exception {
        transport.setTransportMode(MCInetTransport.stmServer);
        transport.setMessengerPort(port);
        transport.setCompressor(new MCZLibCompression(6));
        if (sealing == 1)
            transport.setSealer(new MCMD5Sealing());
        else if (sealing == 2)
            transport.setSealer(new MCCRC32Sealing());
        else if (sealing == 3)
            transport.setSealer(new MCAdlerSealing());
        transport.setMessenger(messenger);
        transport.addSocketConnectedListener(e -> {
            log(2, "connection from " + e.getRemoteHost());
            return true;
        });
        transport.addSocketDisconnectedListener(e -> {
            log(2, "connection closed");
            return true;
        });
        transport.setActive(true);
        if (!transport.getActive())
            throw new IOException("cannot listen on port " + port);
        MCQueue queue = new MCQueue(QUEUE);
        queue.setMessenger(messenger);
        MCMessageHandler handler = queue.getHandlers().add();
        handler.setMsgCodeLow(1001);
        handler.setMsgCodeHigh(1099);
        handler.addMessageListener(this::handle);
        receiver = new Thread(() -> {
            while (running) {
                try {
                    if (messenger.waitMessageEx(50))
                        messenger.dispatchMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "PlantServer");
        receiver.start();
        // the records' clock runs under the lock the requests take
        clock.schedule(new java.util.TimerTask() {
            public void run() {
                synchronized (PlantServer.this) {
                    records.tick();
                }
            }
        }, 0, 1000);
    }

    public void stop() throws InterruptedException {
        clock.cancel();
        running = false;
        receiver.join(2000);
        transport.setActive(false);
    }

    synchronized boolean handle(MCHandleMessageEvent e) {
        MCMessage m = e.getMessage();
        String data = m.getData() == null ? "" : new String(m.getData());
        m.setData(null);
        try {
            if (m.getMsgCode() == 1001)
                login(m, data);
            else if (!tokens.containsKey(m.getParam1()))
                m.setResult(0); // a token it did not issue gets no data
            else if (m.getMsgCode() == 1002)
                read(m, data);
            else if (m.getMsgCode() == 1004) {
                monitoredBy(m.getParam1()).remove(data);
                m.setResult(1);
            } else if (m.getMsgCode() == 1005)
                list(m, data);
            else if (m.getMsgCode() >= 1012 && m.getMsgCode() <= 1019)
                records.handle(m, data);
            else if (m.getMsgCode() >= 1022 && m.getMsgCode() <= 1031)
                Screens.handle(this, m, data);
            else
                m.setResult(0);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            m.setResult(0);
        }
        return true;
    }

    static void reply(MCMessage m, int result, String data) {
        m.setResult(result);
        m.setData(data == null ? null : data.getBytes());
    }

    /** user \t password \t width \t height \t colours \t localID \t gmtMinutes \t 0 */
    void login(MCMessage m, String data) {
        String[] f = data.split("\t", -1);
        String[] user = f.length > 1 ? users.get(f[0]) : null;
        if (m.getParam1() != 7777 || user == null || !user[0].equals(f[1])) {
            log(0, "refused login of " + (f.length > 0 ? f[0] : ""));
            m.setResult(0);
            return;
        }
        int token = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        tokens.put(token, f[0]);
        Session session = new Session();
        session.width = Integer.parseInt(f[2]);
        session.height = Integer.parseInt(f[3]);
        sessions.put(token, session);
        log(0, "login of " + f[0]);
        reply(m, 1, String.valueOf(token));
    }

    public java.util.Set<String> monitoredBy(int token) {
        return monitored.computeIfAbsent(token, t -> new java.util.HashSet<>());
    }

    /** 1002: the value (8 in alarm), 3 unknown, 7 a structure, 1001 rights too low. */
    void read(MCMessage m, String name) {
        Variable v = variables.get(name);
        if (v == null)
            m.setResult(3);
        else if (v.level > rights(m.getParam1()))
            m.setResult(1001);
        else if (v.struct)
            m.setResult(7);
        else {
            monitoredBy(m.getParam1()).add(name);
            reply(m, v.inAlarm() ? 8 : 1, v.text());
        }
    }

    /** Writes a variable's value; a text that is not a number is refused. */
    boolean write(int token, String name, String text) {
        Variable v = variables.get(name);
        if (v == null)
            return false;
        try {
            change(token, name, Double.parseDouble(text.trim()));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A variable's new value, written by the token's user: logged and traced. */
    public synchronized void change(int token, String name, double value) {
        Variable v = variables.get(name);
        log(0, tokens.get(token) + " wrote " + name + " = " + format(value));
        records.changed(tokens.get(token), name, v.text(), format(value));
        v.value = value;
    }

    /** 1005: the user's variables at their rights level, or a structure's members. */
    void list(MCMessage m, String structure) {
        StringBuilder names = new StringBuilder();
        int count = 0;
        for (Variable v : variables.values()) {
            if (v.level > rights(m.getParam1()))
                continue;
            int colon = v.name.indexOf(':');
            if (structure.isEmpty() ? colon < 0 : v.name.startsWith(structure + ":")) {
                names.append(v.name.substring(colon + 1)).append('\n');
                count++;
            }
        }
        reply(m, 1, count + "\t" + structure + "\t" + names);
    }

    /** Writes an entry of that event type to the historical log. */
    synchronized void log(int type, String text) {
        history.add(new String[] {String.valueOf(type), Records.now(), text});
        System.out.println("PlantServer: " + text);
    }

    public static void main(String[] args) throws Exception {
        int port = 12233;
        int sealing = 0;
        String dir = "stubs";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--sealing"))
                sealing = java.util.Arrays.asList("none", "md5", "crc32", "adler").indexOf(args[++i]);
            else if (args[i].equals("--dir"))
                dir = args[++i];
            else
                port = Integer.parseInt(args[i]);
        }
        PlantServer server = new PlantServer(dir);
        server.start(port, sealing);
        server.log(2, "listening on port " + port);
    }
}
