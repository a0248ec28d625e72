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
 * requests of ../shared/protocol.md from a small state of its own, through the project's own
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
    final Map<Integer, String> tokens = new HashMap<>();
    final Random random = new Random();
    private volatile boolean running = true;
    private Thread receiver;

    public PlantServer(String dir) throws IOException {
        for (String[] f : readTable(dir + "/users.txt"))
            users.put(f[0], new String[] {f[1], f[2]});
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
    }

    public void stop() throws InterruptedException {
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
            log("refused login of " + (f.length > 0 ? f[0] : ""));
            m.setResult(0);
            return;
        }
        int token = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        tokens.put(token, f[0]);
        log("login of " + f[0]);
        reply(m, 1, String.valueOf(token));
    }

    void log(String text) {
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
        server.log("listening on port " + port);
    }
}
