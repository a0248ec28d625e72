package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.*;
import org.quarolio.MsgConnectME.MCSocket.*;

/** L2: two messengers in one JVM over loopback TCP, one in server mode, one in client mode. */
public class SocketMessagingTest {
    MCMessenger client, server;
    MCSocketTransport clientTransport, serverTransport;
    Thread receiver;
    volatile boolean running = true;
    int port;
    volatile String connected, disconnected;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        port = freePort();
        server = new MCMessenger();
        serverTransport = new MCSocketTransport();
        serverTransport.setTransportMode(MCInetTransport.stmServer);
        serverTransport.setMessengerPort(port);
        serverTransport.setClientThreadLimit(4);
        serverTransport.setMessenger(server);
        serverTransport.setActive(true);
        serverTransport.addSocketConnectedListener(e -> {
            connected = e.getRemoteHost();
            return true;
        });
        serverTransport.addSocketDisconnectedListener(e -> {
            disconnected = e.getRemoteHost();
            return true;
        });
        MCQueue q = new MCQueue("Q1");
        q.setMessenger(server);
        MCMessageHandler h = q.getHandlers().add();
        h.setMsgCodeLow(1);
        h.setMsgCodeHigh(100);
        h.addMessageListener(e -> {
            MCMessage m = e.getMessage();
            m.setResult(m.getMsgCode() + 1);
            m.setData(("re:" + new String(m.getData())).getBytes());
            return true;
        });
        server.addValidateCredentialsListener(e -> e.getCredentials() != null
                && "alice".equals(e.getCredentials().getUserName())
                && "secret".equals(e.getCredentials().getPassword()));
        receiver = new Thread(() -> {
            try {
                while (running)
                    if (server.waitMessageEx(50))
                        server.dispatchMessages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        receiver.start();

        client = new MCMessenger();
        clientTransport = new MCSocketTransport();
        clientTransport.setTransportMode(MCInetTransport.stmClient);
        clientTransport.setMessenger(client);
        clientTransport.setActive(true);
    }

    @After
    public void tearDown() throws Exception {
        running = false;
        receiver.join(2000);
        client.destroy();
        server.destroy();
    }

    @Test
    public void sendWithReplyAndRefusedCredentials() throws Exception {
        MCMessage m = new MCMessage();
        m.setMsgCode(41);
        m.setDataType(MCMessage.bdtVar);
        m.setData("hello".getBytes());
        String address = "SOCKET:127.0.0.1:" + port + "|Q1";
        assertEquals(42, client.sendMessage(address, m, new MCMessageCredentials("alice", "secret")));
        assertEquals("re:hello", new String(m.getData()));

        MCMessage bad = new MCMessage();
        bad.setMsgCode(41);
        bad.setDataType(MCMessage.bdtVar);
        bad.setData("x".getBytes());
        try {
            client.sendMessage(address, bad, new MCMessageCredentials("alice", "wrong"));
            fail("refused credentials must fail the send");
        } catch (EMCError e) {
            assertEquals(16, e.getErrorCode());
        }
    }

    @Test
    public void peerThatClosesIsNoticed() throws Exception {
        MCMessage m = new MCMessage();
        m.setMsgCode(1);
        m.setData("a".getBytes());
        client.sendMessage("SOCKET:127.0.0.1:" + port + "|Q1", m, new MCMessageCredentials("alice", "secret"));
        assertNotNull(connected);
        assertNull(disconnected);
        clientTransport.setActive(false);
        long end = System.currentTimeMillis() + 10000;
        while (disconnected == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNotNull(disconnected);
    }
}
