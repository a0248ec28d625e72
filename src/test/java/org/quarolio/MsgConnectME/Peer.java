/*
 * Wraps one MCMessenger and one transport the way a library caller wires them up, for use by the
 * messaging tests. The static factories build a socket, HTTP or UDP transport. echo, called before
 * start, adds queue Q1 with an answering handler; start links and activates the transport and runs
 * a thread that waits for incoming messages and dispatches them. send sends a message and blocks
 * for its reply, and stop ends the thread and then deactivates the transport; stop needs start to
 * have run first, because the thread is created there.
 */
package org.quarolio.MsgConnectME;

import java.net.ServerSocket;

import org.quarolio.MsgConnectME.MCBase.*;
import org.quarolio.MsgConnectME.MCHttpSocket.MCHttpTransport;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;
import org.quarolio.MsgConnectME.MCUDPSocket.MCUDPTransport;

/**
 * A messenger with one transport, as a caller of the library sets it up: optionally a queue Q1
 * whose handler answers codes 1-100 with result code + 1 and data "re:" + data, and a thread
 * that dispatches incoming messages.
 */
class Peer {
    final MCMessenger messenger = new MCMessenger();
    final MCBaseTransport transport;
    /**
     * Written by the test thread and read by the receiver thread, so it is volatile.
     */
    private volatile boolean running = true;
    /** How many messages the queue Q1 of echo() has handled. */
    volatile int handled;
    private Thread receiver;

    Peer(MCBaseTransport transport) {
        this.transport = transport;
    }

    /**
     * Binds port 0 so the system picks an unused port, and returns the number after
     * try-with-resources has closed the socket, leaving the port free for a transport to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A socket transport in that mode, listening on port unless it is a client. */
    static Peer socket(byte mode, int port) {
        MCSocketTransport t = new MCSocketTransport();
        t.setTransportMode(mode);
        // A client only dials out, so it gets no listening port.
        if (mode != MCInetTransport.stmClient)
            t.setMessengerPort(port);
        return new Peer(t);
    }

    /** An HTTP transport in that mode, listening on port unless it is a client. */
    static Peer http(byte mode, int port) {
        MCHttpTransport t = new MCHttpTransport();
        t.setTransportMode(mode);
        if (mode != MCInetTransport.stmClient)
            t.setMessengerPort(port);
        return new Peer(t);
    }

    /**
     * UDP has no mode here; the port is where this messenger receives, so every UDP peer needs
     * one.
     */
    static Peer udp(int port) {
        MCUDPTransport t = new MCUDPTransport();
        t.setMessengerPort(port);
        return new Peer(t);
    }

    /** Links the transport, activates it and starts dispatching. */
    Peer start() {
        transport.setMessenger(messenger);
        transport.setActive(true);
        receiver = new Thread(() -> {
            try {
                // The short wait in waitMessageEx makes the loop come back to check running
                // regularly, so stop can end it even when no message arrives.
                while (running)
                    if (messenger.waitMessageEx(20))
                        messenger.dispatchMessages();
            } catch (Exception e) {
                // Any exception ends the receiver thread after printing its trace.
                e.printStackTrace();
            }
        });
        receiver.start();
        return this;
    }

    Peer echo() throws Exception {
        MCQueue q = new MCQueue("Q1");
        q.setMessenger(messenger);
        MCMessageHandler h = q.getHandlers().add();
        // The handler covers codes 1 to 100; a message with code 50 gets result 51 and data "re:"
        // plus its own data.
        h.setMsgCodeLow(1);
        h.setMsgCodeHigh(100);
        h.addMessageListener(e -> {
            MCMessage m = e.getMessage();
            // Counted so tests can check that a message arrived even when no reply comes back, as
            // with a post.
            handled++;
            m.setResult(m.getMsgCode() + 1);
            m.setData(("re:" + new String(m.getData())).getBytes());
            return true;
        });
        return this;
    }

    /** Sends with reply; gives back the reply. */
    MCMessage send(String address, int code, String data) throws Exception {
        // Defaults the wait to 20000, in the units that sendMessageTimeout takes.
        return send(address, code, data, 20000);
    }

    MCMessage send(String address, int code, String data, int timeout) throws Exception {
        MCMessage m = new MCMessage();
        m.setMsgCode(code);
        m.setDataType(MCMessage.bdtVar);
        m.setData(data.getBytes());
        IntegerHolder result = new IntegerHolder();
        // The reply is written into m itself, which is why m is returned; the result holder is not
        // read. When the send fails, an EMCError with code 13 is thrown.
        if (!messenger.sendMessageTimeout(address, m, timeout, false, null, result))
            throw new EMCError(13);
        return m;
    }

    void stop() throws InterruptedException {
        running = false;
        // Waits at most 2000 ms for the receiver before deactivating the transport.
        receiver.join(2000);
        transport.setActive(false);
    }
}
