/*
 * Integration tests that start two external proxy processes once per class, an HTTP proxy and a
 * SOCKS proxy, and send messages through them. Peer builds an echo server and a client, and
 * exchange does one send with reply, checks the echo and always stops both peers. The HTTP proxy's
 * log is kept, and tests search it afterwards to prove a request really went through the proxy.
 * Only TARGET is let through by the proxies; REFUSED is a port they turn away.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCHttpSocket.MCHttpTransport;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;

/**
 * HTTP messaging through an HTTP proxy, socket messaging through SOCKS 5, SOCKS 4 and an HTTP
 * tunnel. The proxies are Debian's tinyproxy (port 18888) and dante (port 11080), started with the
 * configurations in src/test/proxies; they let tunnels through to port 18233 only.
 */
public class ProxiesTest {
    static final int TARGET = 18233, REFUSED = 18234, TINYPROXY = 18888, DANTE = 11080;
    static Process tinyproxy, dante;
    static File tinyproxyLog;

    /**
     * Starts the process with its output and errors merged into log, then tries to connect to the
     * port every 50 ms for up to 10 s. The first connection that succeeds returns the process; a
     * timeout or an exited process fails the test with the log text.
     */
    static Process startProxy(int port, File log, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end || !p.isAlive())
                    throw new AssertionError(command[0] + " did not start: " + new String(Files.readAllBytes(log.toPath())));
                Thread.sleep(50);
            }
        }
    }

    @BeforeClass
    public static void startProxies() throws Exception {
        // The HTTP proxy's log is kept in a field for later searches; the SOCKS proxy's log is
        // used only for startup errors.
        tinyproxyLog = File.createTempFile("tinyproxy", ".log");
        tinyproxy = startProxy(TINYPROXY, tinyproxyLog, "tinyproxy", "-d", "-c", "src/test/proxies/tinyproxy.conf");
        dante = startProxy(DANTE, File.createTempFile("dante", ".log"), "danted", "-f", "src/test/proxies/danted.conf");
    }

    @AfterClass
    public static void stopProxies() {
        tinyproxy.destroy();
        dante.destroy();
    }

    /** A send with reply to a server behind the proxy that the setup names. */
    static void exchange(Peer server, Peer client, String address) throws Exception {
        server.echo().start();
        client.start();
        try {
            MCMessage reply = client.send(address, 50, "proxied");
            assertEquals(51, reply.getResult());
            assertEquals("re:proxied", new String(reply.getData()));
        } finally {
            client.stop();
            server.stop();
        }
    }

    /**
     * The client dials out only, so its port argument 0 is unused; the connection timeout keeps a
     * dead proxy from stalling a test.
     */
    static Peer socketClient() {
        Peer client = Peer.socket(MCInetTransport.stmClient, 0);
        ((MCSocketTransport) client.transport).setConnectionTimeout(5);
        return client;
    }

    /**
     * Routes the socket connection through the HTTP proxy as a CONNECT tunnel.
     */
    static void tunnel(MCSocketTransport t) {
        t.setUseWebTunneling(true);
        t.setWebTunnelAddress("127.0.0.1");
        t.setWebTunnelPort(TINYPROXY);
    }

    static Peer proxiedHttpClient() {
        Peer client = Peer.http(MCInetTransport.stmClient, 0);
        MCHttpTransport http = (MCHttpTransport) client.transport;
        http.setUseProxy(true);
        http.setProxyAddress("127.0.0.1");
        http.setProxyPort(TINYPROXY);
        return client;
    }

    @Test
    public void httpThroughProxy() throws Exception {
        int port = Peer.freePort();
        exchange(Peer.http(MCInetTransport.stmServer, port), proxiedHttpClient(), "HTTP:127.0.0.1:" + port + "|Q1");
        // An absolute URL after POST is the form a request takes when sent to a proxy, so this
        // shows the message went through it.
        assertTrue(new String(Files.readAllBytes(tinyproxyLog.toPath())).contains("POST http://127.0.0.1:" + port));
    }

    /** The proxy serves one request a connection: a post and the sends after it all arrive. */
    @Test
    public void httpThroughProxyPostThenSends() throws Exception {
        int port = Peer.freePort();
        Peer server = Peer.http(MCInetTransport.stmServer, port).echo().start();
        Peer client = proxiedHttpClient().start();
        // The address carries a path after the port, which the proxy must pass on.
        String address = "HTTP:127.0.0.1:" + port + "/msg|Q1";
        try {
            MCMessage post = new MCMessage();
            post.setMsgCode(1);
            post.setData("1".getBytes());
            // A post waits for no reply, so it shows up only in the server's count.
            client.messenger.postMessage(address, post, null);
            // Ten sends with codes 2 to 11 follow the post, each needing its own echo, so the
            // server should handle 11 messages in all.
            for (int code = 2; code <= 11; code++)
                assertEquals("re:" + code, new String(client.send(address, code, "" + code, 15000).getData()));
            // The post has no reply to wait for, so the count is polled every 50 ms for up to 15
            // s.
            for (long end = System.currentTimeMillis() + 15000; server.handled < 11 && System.currentTimeMillis() < end; )
                Thread.sleep(50);
            assertEquals(11, server.handled);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void socketThroughSocks5Socks4AndTunnel() throws Exception {
        // Way 0 uses SOCKS 5, way 1 SOCKS 4 and way 2 the HTTP tunnel; each way gets a new client
        // and a new server on TARGET, and exchange stops both before the next way starts.
        for (int way = 0; way < 3; way++) {
            Peer client = socketClient();
            MCSocketTransport t = (MCSocketTransport) client.transport;
            if (way < 2) {
                t.setUseSocks(true);
                t.setSocksServer("127.0.0.1");
                t.setSocksPort(DANTE);
                t.setSocksVersion((byte) (way == 0 ? 5 : 4));
            } else
                tunnel(t);
            exchange(Peer.socket(MCInetTransport.stmServer, TARGET), client, "SOCKET:127.0.0.1:" + TARGET + "|Q1");
        }
        // Only the tunnel way goes through the HTTP proxy, and it leaves a CONNECT line for TARGET
        // in its log.
        assertTrue(new String(Files.readAllBytes(tinyproxyLog.toPath())).contains("CONNECT 127.0.0.1:" + TARGET));
    }

    @Test
    public void refusingProxyGivesAnErrorWithoutRedialling() throws Exception {
        Peer client = socketClient();
        tunnel((MCSocketTransport) client.transport);
        client.start();
        try {
            MCMessage m = new MCMessage();
            m.setMsgCode(1);
            long start = System.currentTimeMillis();
            // The proxy refuses this port, so the send must fail within its 3000 timeout.
            assertFalse(client.messenger.sendMessageTimeout("SOCKET:127.0.0.1:" + REFUSED + "|Q1", m, 3000, false, null, new IntegerHolder()));
            // Taking less than 6 s shows the refusal ended the send instead of leaving it to wait
            // again.
            assertTrue(System.currentTimeMillis() - start < 6000);
        } finally {
            client.stop();
        }
        String log = new String(Files.readAllBytes(tinyproxyLog.toPath()));
        // The split limit of -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences: "aXbX" split on X gives three pieces, that is two matches.
        int attempts = log.split("CONNECT 127.0.0.1:" + REFUSED, -1).length - 1;
        // One or two CONNECT attempts are allowed; more would mean the client kept redialling.
        assertTrue(attempts + " attempts", attempts >= 1 && attempts <= 2);
    }

    @Test
    public void tunnelAnswerSplitOverReads() throws Exception {
        Peer client = socketClient();
        MCSocketTransport t = (MCSocketTransport) client.transport;
        t.setUseWebTunneling(true);
        t.setWebTunnelAddress("127.0.0.1");
        // The relay stands in as the tunnel server, answering the CONNECT and passing the bytes
        // both ways four at a time.
        t.setWebTunnelPort(SocketMessagingTest.relay(TARGET, true));
        exchange(Peer.socket(MCInetTransport.stmServer, TARGET), client, "SOCKET:127.0.0.1:" + TARGET + "|Q1");
    }
}
