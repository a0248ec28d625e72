/*
 * Routing tests with three peers: a final server that echoes, an intermediate hop in P2P mode, and
 * a sender. A message reaches the final peer either by an address that lists the hop first or by
 * an MCRouter rule that maps the final address to the hop. onlyThrough then checks that the sender
 * connected to the hop alone, so the reply must have come back through it. A further test turns
 * routing off at the hop and checks that nobody handles the message, and the UDP test repeats the
 * routing by address.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCRouter;
import org.quarolio.MsgConnectME.MCSocket.MCInetConnectionEntry;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;

/** A message sent on through an intermediate messenger, and its reply coming back. */
public class RoutingTest {
    /** Every connection of the sender goes to the hop's port. */
    static void onlyThrough(Peer sender, int hopPort) {
        // Each connection's remote address must end in ":" plus the hop's port; the address itself
        // is the assertion message.
        for (Object e : ((MCSocketTransport) sender.transport).getConnections())
            assertTrue(((MCInetConnectionEntry) e).getRemoteAddress(), ((MCInetConnectionEntry) e).getRemoteAddress().endsWith(":" + hopPort));
    }

    @Test
    public void routedOverTcpByAddressAndByRule() throws Exception {
        int hopPort = Peer.freePort(), finalPort = Peer.freePort();
        Peer last = Peer.socket(MCInetTransport.stmServer, finalPort).echo().start();
        // The hop has no echo queue, so a reply can only come from the final peer.
        Peer hop = Peer.socket(MCInetTransport.stmP2P, hopPort).start();
        Peer sender = Peer.socket(MCInetTransport.stmClient, 0).start();
        try {
            // Parts are separated by "|": the hop first, then the final peer, then the queue.
            MCMessage reply = sender.send("SOCKET:127.0.0.1:" + hopPort + "|SOCKET:127.0.0.1:" + finalPort + "|Q1", 7, "by address");
            assertEquals(8, reply.getResult());
            assertEquals("re:by address", new String(reply.getData()));
            onlyThrough(sender, hopPort);

            MCRouter router = new MCRouter();
            router.setMessenger(sender.messenger);
            // After this rule a plain final address is sent via the hop.
            router.SetRoutingRule("SOCKET:127.0.0.1:" + finalPort, "SOCKET:127.0.0.1:" + hopPort);
            reply = sender.send("SOCKET:127.0.0.1:" + finalPort + "|Q1", 9, "by rule");
            assertEquals(10, reply.getResult());
            assertEquals("re:by rule", new String(reply.getData()));
            onlyThrough(sender, hopPort);
            // an empty route removes the rule
            router.SetRoutingRule("SOCKET:127.0.0.1:" + finalPort, "");
            // Once the rule is removed, TranslateAddress gives back an empty string for that
            // address.
            assertEquals("", router.TranslateAddress("SOCKET:127.0.0.1:" + finalPort));
        } finally {
            sender.stop();
            hop.stop();
            last.stop();
        }
    }

    @Test
    public void refusedRouteIsNotHandledByTheHop() throws Exception {
        int hopPort = Peer.freePort(), finalPort = Peer.freePort();
        Peer last = Peer.socket(MCInetTransport.stmServer, finalPort).echo().start();
        // The hop has an echo queue, so if it handled the refused message its count would show it;
        // routing is turned off before start.
        Peer hop = Peer.socket(MCInetTransport.stmP2P, hopPort).echo();
        ((MCInetTransport) hop.transport).setRoutingAllowed(false);
        hop.start();
        Peer sender = Peer.socket(MCInetTransport.stmClient, 0).start();
        try {
            MCRouter router = new MCRouter();
            router.setMessenger(sender.messenger);
            router.SetRoutingRule("SOCKET:127.0.0.1:" + finalPort, "SOCKET:127.0.0.1:" + hopPort);
            // With routing refused, the send gets no reply within 3000 and Peer.send throws
            // EMCError.
            assertThrows(EMCError.class, () -> sender.send("SOCKET:127.0.0.1:" + finalPort + "|Q1", 7, "refused", 3000));
            assertEquals(0, hop.handled);
            // Neither the hop nor the final peer may have handled the message.
            assertEquals(0, last.handled);
        } finally {
            sender.stop();
            hop.stop();
            last.stop();
        }
    }

    @Test
    public void routedOverUdpByAddress() throws Exception {
        int hopPort = UdpMessagingTest.freeUdpPort(), finalPort = UdpMessagingTest.freeUdpPort();
        Peer last = Peer.udp(finalPort).echo().start();
        Peer hop = Peer.udp(hopPort).start();
        // Each UDP peer receives on its own port.
        Peer sender = Peer.udp(UdpMessagingTest.freeUdpPort()).start();
        try {
            MCMessage reply = sender.send("UDP:127.0.0.1:" + hopPort + "|UDP:127.0.0.1:" + finalPort + "|Q1", 7, "by address");
            assertEquals(8, reply.getResult());
            assertEquals("re:by address", new String(reply.getData()));
        } finally {
            sender.stop();
            hop.stop();
            last.stop();
        }
    }
}
