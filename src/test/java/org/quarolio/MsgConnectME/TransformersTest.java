/*
 * Checks that each sealer (MD5, CRC32, Adler) and zlib compression, set alike on a TCP server and
 * client, still carry an echoed message end to end and are recorded on the server's connection
 * entry. exchange builds both peers, gives each transport the same Setup before either starts,
 * sends one request and returns the server's first connection. The sealing test also seals a block
 * directly and checks that an intact copy opens while a one-bit change is refused. The compression
 * test measures the block size before and after compressing, through a subclass of the compressor.
 */
package org.quarolio.MsgConnectME;

import static org.junit.Assert.*;

import org.junit.Test;
import org.quarolio.MsgConnectME.MCBase.MCBaseCompression;
import org.quarolio.MsgConnectME.MCBase.MCBaseSealing;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnectME.MCCompression.MCZLibCompression;
import org.quarolio.MsgConnectME.MCSealing.MCAdlerSealing;
import org.quarolio.MsgConnectME.MCSealing.MCCRC32Sealing;
import org.quarolio.MsgConnectME.MCSealing.MCMD5Sealing;
import org.quarolio.MsgConnectME.MCSocket.MCInetConnectionEntry;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCSocketTransport;

/** Sealing and compression on the TCP exchange. */
public class TransformersTest {
    /**
     * Declared to throw so a lambda may call setters that throw checked exceptions.
     */
    interface Setup {
        void apply(MCSocketTransport t) throws Exception;
    }

    /** A TCP exchange with the same transformers on both transports; gives back the server's connection. */
    static MCInetConnectionEntry exchange(Setup setup, String body) throws Exception {
        int port = Peer.freePort();
        Peer server = Peer.socket(MCInetTransport.stmServer, port).echo();
        Peer client = Peer.socket(MCInetTransport.stmClient, 0);
        // Both transports get the Setup before either starts, so the two ends agree on the sealer
        // or compressor from the first block.
        setup.apply((MCSocketTransport) server.transport);
        setup.apply((MCSocketTransport) client.transport);
        server.start();
        client.start();
        try {
            // The echoing server must answer code 3 with result 4 and the body prefixed "re:".
            MCMessage reply = client.send("SOCKET:127.0.0.1:" + port + "|Q1", 3, body);
            assertEquals(4, reply.getResult());
            assertEquals("re:" + body, new String(reply.getData()));
            // One exchange leaves one server connection, so index 0 is it; the return value is
            // taken before the finally stops both peers.
            return (MCInetConnectionEntry) ((MCSocketTransport) server.transport).getConnections().elementAt(0);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void sealedExchangeAndDamagedBlockRefused() throws Exception {
        MCBaseSealing[] sealers = {new MCMD5Sealing(), new MCCRC32Sealing(), new MCAdlerSealing()};
        for (MCBaseSealing sealer : sealers) {
            MCInetConnectionEntry connection = exchange(t -> t.setSealer(sealer), "sealed " + sealer.getID());
            assertEquals(sealer.getID(), connection.getSealID());

            MCSocketTransport t = new MCSocketTransport();
            t.setSealer(sealer);
            MCMessageDataHolder block = new MCMessageDataHolder("a sealed block".getBytes());
            block.setSealID(sealer.getID());
            t.prepareDataBlock("127.0.0.1:1", block);
            assertEquals(sealer.getID(), block.getSealID());
            // The copy gets its own array, so unsealing it leaves block's sealed bytes in place
            // for the damage check below.
            MCMessageDataHolder intact = new MCMessageDataHolder(block.getData().clone());
            intact.setSealID(sealer.getID());
            assertTrue(t.unprepareDataBlock("127.0.0.1:1", intact));
            assertEquals("a sealed block", new String(intact.getData()));
            // Flips the lowest bit of the third byte from the end; each sealer must then refuse
            // the block.
            block.getData()[block.getDataSize() - 3] ^= 1;
            assertFalse(sealer.getClass().getSimpleName(), t.unprepareDataBlock("127.0.0.1:1", block));
        }
    }

    @Test
    public void compressedExchangeSendsFewerBytes() throws Exception {
        final int[] sizes = new int[2];
        // One instance serves both transports, so the last block over 1000 bytes is recorded,
        // whether the request or the 2603-byte reply.
        MCBaseCompression zlib = new MCZLibCompression(6) {
            protected boolean compress(String remote, MCMessageDataHolder data) {
                int before = data.getDataSize();
                boolean done = super.compress(remote, data);
                if (before > 1000) {
                    sizes[0] = before;
                    sizes[1] = data.getDataSize();
                }
                return done;
            }
        };
        // 200 repeats of "Tank.Level=<digit>;", 13 chars each, give a 2600-byte, highly repetitive
        // body.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 200; i++)
            body.append("Tank.Level=").append(i % 10).append(';');
        MCInetConnectionEntry connection = exchange(t -> t.setCompressor(zlib), body.toString());
        assertEquals(zlib.getID(), connection.getCompressID());
        // The compressed size must be nonzero and under half the original.
        assertTrue(sizes[1] + " of " + sizes[0], sizes[1] > 0 && sizes[1] < sizes[0] / 2);
    }
}
