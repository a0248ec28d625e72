/*
 * Runs a client and a server messenger in one JVM over direct transports. setUp gives the server a
 * queue Q1 with two handlers chosen by message code: codes 1 to 99 get ten times the code as
 * result and "low:" before their data, codes 100 to 199 record their data in posted. The receiver
 * Peer serves the queue; client callbacks only run when the test calls dispatchMessages, so every
 * wait for one keeps calling it. tearDown stops the receiver before destroying both messengers.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.*;

/** Two messengers in one JVM over the in-process (LOCAL) transport. */
public class LocalMessagingTest {
    MCMessenger client, server;
    MCDirectTransport clientTransport, serverTransport;
    Peer receiver;
    MCQueue q;
    /**
     * Written by the handler and read by the test's polling loop, so volatile makes the write
     * visible there.
     */
    volatile String posted;

    @Before
    public void setUp() throws Exception {
        client = new MCMessenger();
        clientTransport = new MCDirectTransport();
        clientTransport.setMessenger(client);
        serverTransport = new MCDirectTransport();
        // The server transport gets no messenger of its own here; the Peer supplies the one used
        // as server.
        receiver = new Peer(serverTransport);
        server = receiver.messenger;
        q = new MCQueue("Q1");
        q.setMessenger(server);
        MCMessageHandler low = q.getHandlers().add();
        low.setMsgCodeLow(1);
        low.setMsgCodeHigh(99);
        low.addMessageListener(e -> {
            MCMessage m = e.getMessage();
            // For example, code 5 gives result 50.
            m.setResult(m.getMsgCode() * 10);
            m.setData(("low:" + new String(m.getData())).getBytes());
            return true;
        });
        MCMessageHandler high = q.getHandlers().add();
        high.setMsgCodeLow(100);
        high.setMsgCodeHigh(199);
        high.addMessageListener(e -> {
            posted = new String(e.getMessage().getData());
            e.getMessage().setResult(7);
            return true;
        });
        receiver.start();
    }

    @After
    public void tearDown() throws Exception {
        receiver.stop();
        client.destroy();
        server.destroy();
    }

    static MCMessage message(int code, String data) throws Exception {
        MCMessage m = new MCMessage();
        m.setMsgCode(code);
        m.setDataType(MCMessage.bdtVar);
        m.setData(data.getBytes());
        return m;
    }

    String address() {
        // The transport ID picks the server transport and the part after the bar picks queue Q1.
        return "LOCAL:" + serverTransport.getTransportID() + "|Q1";
    }

    @Test
    public void sendPostAndCallback() throws Exception {
        MCMessage m = message(5, "ping");
        // The blocking send returns the reply's result, and the reply's data ends up in m.
        assertEquals(50, client.sendMessage(address(), m, null));
        assertEquals("low:ping", new String(m.getData()));

        client.postMessage(address(), message(150, "one-way"), null);
        long end = System.currentTimeMillis() + 5000;
        // A post gives no reply, so the test polls posted for up to 5 seconds.
        while (posted == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("one-way", posted);

        final MCMessage[] got = new MCMessage[1];
        // The reply is only handed to the callback from dispatchMessages, which the loop below
        // keeps calling.
        client.sendMessageCallback(address(), message(6, "cb"), (userData, msg) -> got[0] = msg, null, null);
        end = System.currentTimeMillis() + 5000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            client.dispatchMessages();
            Thread.sleep(10);
        }
        assertNotNull(got[0]);
        assertEquals(60, got[0].getResult());
        assertEquals("low:cb", new String(got[0].getData()));
    }

    @Test
    public void getMessageTimeoutAndCancel() throws Exception {
        MCMessenger taker = new MCMessenger();
        MCDirectTransport takerTransport = new MCDirectTransport();
        takerTransport.setMessenger(taker);
        // The taker has no queue; any queue name in the address reaches it.
        String address = "LOCAL:" + takerTransport.getTransportID() + "|any";
        try {
            Thread answer = new Thread(() -> {
                try {
                    MCMessage in = new MCMessage();
                    // Blocks until the client's message arrives; messageProcessed then sends the
                    // changed message back as the reply.
                    taker.getMessage(in);
                    in.setResult(9);
                    in.setData(("taken:" + new String(in.getData())).getBytes());
                    taker.messageProcessed(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answer.start();
            MCMessage m = message(1, "x");
            assertEquals(9, client.sendMessage(address, m, null));
            assertEquals("taken:x", new String(m.getData()));

            // nobody answers now: the blocking send gives up, the callback send reports its timeout
            IntegerHolder result = new IntegerHolder();
            // The answer thread has finished, so nothing takes the message and the send returns
            // false after 200; the outgoing count of 0 shows the pending message was removed.
            assertFalse(client.sendMessageTimeout(address, message(2, "y"), 200, true, null, result));
            assertEquals(0, clientTransport.getOutgoingMessagesCount());

            client.setCleanupInterval(20);
            final MCMessage[] timedOut = new MCMessage[1];
            MCMessage late = message(3, "z");
            client.sendMessageTimeoutCallback(address, late, 100, (u, msg) -> fail("no reply expected"),
                    (u, msg) -> timedOut[0] = msg, null, null, null);
            long end = System.currentTimeMillis() + 5000;
            while (timedOut[0] == null && System.currentTimeMillis() < end) {
                client.dispatchMessages();
                Thread.sleep(10);
            }
            assertSame(late, timedOut[0]);

            MCMessage cancelled = message(4, "c");
            client.sendMessageCallback(address, cancelled, (u, msg) -> fail("cancelled"), null, null);
            // A callback send stays counted as outgoing until answered; cancelling by message ID
            // removes it.
            assertEquals(1, clientTransport.getOutgoingMessagesCount());
            assertTrue(client.cancelMessage(cancelled.getMsgID()));
            assertEquals(0, clientTransport.getOutgoingMessagesCount());
        } finally {
            taker.destroy();
        }
    }

    @Test
    public void handlersWorkersAndTimedWaits() throws Exception {
        // a listener that leaves its handler while handling: the next listener still answers
        MCMessageHandler slow = q.getHandlers().add();
        slow.setMsgCodeLow(200);
        slow.setMsgCodeHigh(299);
        slow.addMessageListener(new MCHandleMessageListener() {
            public boolean handleMessage(MCHandleMessageEvent e) {
                // Removes itself while its handler is running, then returns false so that the
                // message goes on to the next listener.
                slow.removeMessageListener(this);
                return false;
            }
        });
        slow.addMessageListener(e -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                return false;
            }
            e.getMessage().setResult(1);
            return true;
        });
        IntegerHolder result = new IntegerHolder();
        // 3000 leaves ample time for the second listener's 100 ms sleep.
        assertTrue(client.sendMessageTimeout(address(), message(200, "a"), 3000, true, null, result));
        assertEquals(1, result.i);

        // replies completing during a timed wait do not stretch it
        int[] replies = {0};
        // Each of the eight replies takes at least 100 ms to handle, so all of them together need
        // longer than the 300 wait below.
        for (int i = 0; i < 8; i++)
            client.sendMessageCallback(address(), message(201, "b"), (u, msg) -> replies[0]++, null, null);
        long start = System.currentTimeMillis();
        assertFalse(client.waitMessageEx(300));
        // Both bounds show that the wait ended near its 300 limit, before every reply had been
        // handled.
        assertTrue(System.currentTimeMillis() - start < 700);
        assertTrue(replies[0] < 8);

        // a worker made for one job runs it
        boolean[] ran = {false};
        MCWorkerThread worker = new MCWorkerThread(new MCAbstractJob() {
            public void run() {
                ran[0] = true;
            }
        });
        worker.start();
        // Bounded at 2000, so a worker that never runs its job fails the check below instead of
        // hanging.
        worker.join(2000);
        assertTrue(ran[0]);
    }
}
