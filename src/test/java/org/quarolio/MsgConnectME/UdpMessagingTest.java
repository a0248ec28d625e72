/*
 * Runs a UDP echo round trip between two peers on loopback, then checks that an oversized body is
 * refused with error 207 instead of sent.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import java.net.DatagramSocket;

import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessage;

/** Two messengers in one JVM over loopback UDP, both peer-to-peer. */
public class UdpMessagingTest {
    static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void sendWithReplyAndOversizeRefused() throws Exception {
        int port = freeUdpPort();
        Peer receiver = Peer.udp(port).echo().start();
        Peer sender = Peer.udp(freeUdpPort()).start();
        try {
            // Code 20 must come back as result 21 with the body prefixed "re:".
            MCMessage reply = sender.send("UDP:127.0.0.1:" + port + "|Q1", 20, "datagram");
            assertEquals(21, reply.getResult());
            assertEquals("re:datagram", new String(reply.getData()));
            try {
                // A 600-char body of 'x', built by replacing the NULs of a new char array; the
                // test expects it to be refused.
                sender.send("UDP:127.0.0.1:" + port + "|Q1", 20, new String(new char[600]).replace('\0', 'x'));
                fail("a message over the datagram limit must be refused");
            } catch (EMCError e) {
                assertEquals(207, e.getErrorCode());
            }
        } finally {
            sender.stop();
            receiver.stop();
        }
    }
}
