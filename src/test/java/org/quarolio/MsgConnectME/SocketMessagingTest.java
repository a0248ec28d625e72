/*
 * Tests of the socket transport between two messengers over loopback: setUp builds a new echo
 * server and client for every test, and tearDown stops both. The server records the host of each
 * connect and disconnect in volatile fields, and it accepts a send only when the credentials match
 * a fixed user name and password. Beyond send and receive, the tests cover the memory stream and
 * returned-data buffer, a socket factory whose listener removes itself while being told, and
 * frames cut into small pieces. relay and split run a slow byte relay, which ProxiesTest also uses
 * as a tunnel server.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.*;
import org.quarolio.MsgConnectME.MCSock.*;
import org.quarolio.MsgConnectME.MCSocket.*;

/** Two messengers in one JVM over loopback TCP, one in server mode, one in client mode. */
public class SocketMessagingTest {
    Peer server, client;
    int port;
    /**
     * Set by transport threads and read by the test thread, so they are volatile.
     */
    volatile String connected, disconnected;

    @Before
    public void setUp() throws Exception {
        port = Peer.freePort();
        server = Peer.socket(MCInetTransport.stmServer, port).echo();
        MCSocketTransport listening = (MCSocketTransport) server.transport;
        listening.setClientThreadLimit(4);
        listening.addSocketConnectedListener(e -> {
            connected = e.getRemoteHost();
            return true;
        });
        listening.addSocketDisconnectedListener(e -> {
            disconnected = e.getRemoteHost();
            return true;
        });
        // True only when credentials are present and both the user name and the password match;
        // any other send is refused.
        server.messenger.addValidateCredentialsListener(e -> e.getCredentials() != null
                && "alice".equals(e.getCredentials().getUserName())
                && "secret".equals(e.getCredentials().getPassword()));
        server.start();
        client = Peer.socket(MCInetTransport.stmClient, 0).start();
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        server.stop();
    }

    MCMessage message(int code, String data) {
        MCMessage m = new MCMessage();
        m.setMsgCode(code);
        m.setDataType(MCMessage.bdtVar);
        m.setData(data.getBytes());
        return m;
    }

    @Test
    public void sendWithReplyAndRefusedCredentials() throws Exception {
        MCMessage m = message(41, "hello");
        String address = "SOCKET:127.0.0.1:" + port + "|Q1";
        // sendMessage returns the reply's result, 42 for code 41, and replaces the message's data
        // with the reply.
        assertEquals(42, client.messenger.sendMessage(address, m, new MCMessageCredentials("alice", "secret")));
        assertEquals("re:hello", new String(m.getData()));
        try {
            client.messenger.sendMessage(address, message(41, "x"), new MCMessageCredentials("alice", "wrong"));
            fail("refused credentials must fail the send");
        } catch (EMCError e) {
            // Refused credentials end in an EMCError with code 16.
            assertEquals(16, e.getErrorCode());
        }
    }

    @Test
    public void peerThatClosesIsNoticed() throws Exception {
        client.messenger.sendMessage("SOCKET:127.0.0.1:" + port + "|Q1", message(1, "a"), new MCMessageCredentials("alice", "secret"));
        // The connect listener has given the client's host, and no disconnect is reported while
        // the client is still active.
        assertEquals("127.0.0.1", connected);
        assertNull(disconnected);
        // Deactivating the client closes its connection; the server's disconnect event is polled
        // for up to 10 s.
        client.transport.setActive(false);
        long end = System.currentTimeMillis() + 10000;
        while (disconnected == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNotNull(disconnected);
    }

    @Test
    public void streamsAndBuffersKeepTheirData() throws Exception {
        MCMemStream out = new MCMemStream();
        assertEquals(0, out.toByteArray().length);
        message(41, "twelve bytes").writeToStream(out);
        // the array grew beyond the data: a read gives back the data alone
        out.setPosition(0);
        // A read asks for 1000 bytes but gets getLength, the size of the data, not the size of the
        // grown array.
        assertEquals(out.getLength(), out.read(new byte[1000], 0, 1000));

        // a message whose data is cut short is refused
        byte[] whole = out.toByteArray();
        MCMemStream cut = new MCMemStream();
        // The last 4 bytes are dropped, so the data is shorter than the message header says, and
        // readFromStream returns 1.
        cut.write(whole, 0, whole.length - 4);
        cut.setPosition(0);
        assertEquals(1, new MCMessage().readFromStream(cut, 1000));

        // bytes given back go in front of the buffered ones, which stay
        MCReturnedDataBuffer buffer = new MCReturnedDataBuffer();
        assertEquals(0, buffer.getData(new byte[4], 0, 4));
        buffer.append("0123456789".getBytes(), 10);
        byte[] b = new byte[10];
        // Takes "012345" and leaves "6789" buffered.
        assertEquals(6, buffer.getData(b, 0, 6));
        // Gives back b[2..5], that is "2345", which goes in front of "6789" and makes eight bytes.
        buffer.returnData(b, 2, 4);
        // Ten are asked for, but only the eight buffered bytes come back.
        assertEquals(8, buffer.getData(b, 0, 10));
        assertEquals("23456789", new String(b, 0, 8));
    }

    /**
     * Passes one connection on to that port, each side's bytes handed over four at a time, as a
     * slow network splits them. As a tunnel it first takes an HTTP CONNECT and answers it so.
     */
    static int relay(int port, boolean tunnel) throws Exception {
        // Port 0 lets the system pick the relay's port, which is returned to the caller.
        ServerSocket listening = new ServerSocket(0);
        Thread relay = new Thread(() -> {
            // Serves one connection only; try-with-resources closes the listener and both sockets
            // when the relay ends.
            try (ServerSocket l = listening; Socket in = l.accept(); Socket out = new Socket("127.0.0.1", port)) {
                if (tunnel) {
                    String request = "";
                    // Reads one byte at a time up to the blank line that ends the request headers,
                    // and does not check what the request says.
                    while (!request.endsWith("\r\n\r\n"))
                        request += (char) in.getInputStream().read();
                    // The 200 answer is also split, so the client must put the tunnel answer
                    // together from several reads.
                    split(new ByteArrayInputStream("HTTP/1.0 200 Connection established\r\n\r\n".getBytes()), in.getOutputStream());
                }
                // The second thread carries the far side's bytes back while this thread carries
                // the client's; join waits until both directions have ended.
                Thread back = new Thread(() -> {
                    try {
                        split(out.getInputStream(), in.getOutputStream());
                    } catch (Exception e) {
                    }
                });
                back.start();
                split(in.getInputStream(), out.getOutputStream());
                back.join();
            } catch (Exception e) {
            }
        });
        // A daemon thread, so a relay still waiting does not keep the JVM alive.
        relay.setDaemon(true);
        relay.start();
        return listening.getLocalPort();
    }

    static void split(InputStream from, OutputStream to) throws Exception {
        byte[] b = new byte[4];
        // Copies at most 4 bytes per read, flushing each piece and sleeping 20 ms in between,
        // until end of stream.
        for (int n; (n = from.read(b)) > 0; Thread.sleep(20)) {
            to.write(b, 0, n);
            to.flush();
        }
    }

    @Test
    public void creationListenerLeavingWhileTold() throws Exception {
        MCStdSocketFactory factory = new MCStdSocketFactory();
        // An array, so the lambda can change the count.
        int[] told = {0};
        // The first listener removes itself while the notification is still going on.
        factory.addSocketCreationListener(new MCSocketCreationListener() {
            public void socketCreation(MCSocketCreationEvent e) {
                factory.removeSocketCreationListener(this);
            }
        });
        // Counts notifications; one socket is made, and the count of 1 shows this listener was
        // still told after the first one removed itself.
        factory.addSocketCreationListener(e -> told[0]++);
        ((MCSocketTransport) client.transport).setSocketFactory(factory);
        IntegerHolder result = new IntegerHolder();
        assertTrue(client.messenger.sendMessageTimeout("SOCKET:127.0.0.1:" + port + "|Q1", message(41, "made"), 10000,
                false, new MCMessageCredentials("alice", "secret"), result));
        assertEquals(42, result.i);
        assertEquals(1, told[0]);
    }

    @Test
    public void framesSplitOverReads() throws Exception {
        MCMessage m = message(41, "in pieces");
        IntegerHolder result = new IntegerHolder();
        // Sent to the relay's port, so the server's frames and replies cross the loopback in
        // 4-byte pieces.
        assertTrue(client.messenger.sendMessageTimeout("SOCKET:127.0.0.1:" + relay(port, false) + "|Q1", m, 10000,
                false, new MCMessageCredentials("alice", "secret"), result));
        assertEquals(42, result.i);
        assertEquals("re:in pieces", new String(m.getData()));
    }
}
