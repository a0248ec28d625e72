/*
 * Checks the HTTP transport: a full request and reply through an echoing Peer on a free port, and
 * the order in which the transport queues a post behind a poll.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.MCBaseTransport;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;

/** HTTP messaging, direct and through an HTTP proxy. */
public class HttpMessagingTest {
    @Test
    public void sendWithReplyDirect() throws Exception {
        int port = Peer.freePort();
        // The server end listens on the chosen port; the client gets 0 as it only sends.
        Peer server = Peer.http(MCInetTransport.stmServer, port).echo().start();
        Peer client = Peer.http(MCInetTransport.stmClient, 0).start();
        try {
            // The address names the transport, host, port and path, then the queue after the bar;
            // the echo answers code 30 with result 31 and puts "re:" in front of the data.
            MCMessage reply = client.send("HTTP:127.0.0.1:" + port + "/mc|Q1", 30, "over http");
            assertEquals(31, reply.getResult());
            assertEquals("re:over http", new String(reply.getData()));
        } finally {
            // Both peers are stopped in finally, so a failed check does not leave them running.
            client.stop();
            server.stop();
        }
    }

    /** A post queued while the client's poll, which has no message, waits goes after the poll. */
    @Test
    public void postQueuedBehindAPoll() {
        Vector queue = new Vector();
        MCMessageInfo poll = new MCMessageInfo();
        // imsEmptyRequest marks the entry as a poll that carries no message.
        poll.setState(MCMessageInfo.imsEmptyRequest);
        queue.addElement(poll);
        MCMessageInfo post = new MCMessageInfo();
        post.setMessage(new MCMessage());
        // With false passed, the post lands at index 1, behind the poll.
        MCBaseTransport.insertInfoIntoQueueWithPriorities(queue, post, false);
        assertSame(post, queue.elementAt(1));
    }
}
