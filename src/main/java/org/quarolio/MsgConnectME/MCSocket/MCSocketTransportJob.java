/*
 * Runs a handshake on a freshly connected socket that agrees on compression, encryption and
 * sealing before normal transfer. postConnectionStep drives performHandshake, a polling loop that
 * sends the staged outgoing stream with sendData, reads frames with receiveData, and waits in 10
 * ms steps bounded by the owner's inactivity time. On the outgoing side,
 * prepareMessageForHandshake stages a request and hsReplyReceived judges the answer. On the
 * incoming side, hsRequestReceived reads the request and prepareReplyForHandshake stages the
 * answer. The steps share the entry's incoming and outgoing streams and msgSize, which are guarded
 * by the entry's critical section.
 */
package org.quarolio.MsgConnectME.MCSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.quarolio.MsgConnectME.BooleanHolder;
import org.quarolio.MsgConnectME.MCDataInputStream;
import org.quarolio.MsgConnectME.MCMemStream;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSock.MCSocket;
import org.quarolio.MsgConnectME.MCStream;

/**
 * Socket transport job that runs the handshake after connecting. isdOutgoing sends the handshake
 * request and waits for the reply. isdIncoming waits for a request and answers it.
 */
public class MCSocketTransportJob extends MCInetTransportJob {
    /**
     * Set once the outgoing request has been fully sent, so performHandshake stops staging new
     * requests and only waits for the reply. Cleared by resetTransfer and initializeConnection.
     */
    protected boolean handshakeWaitingReply = false;
    /**
     * True only while postConnectionStep is running performHandshake; getInHandshake reports it.
     */
    protected boolean inHandshake = false;

    public MCSocketTransportJob() {
    }

    protected boolean needClose() {
        return false;
    }

    public boolean getInHandshake() {
        return this.inHandshake;
    }

    public void setInHandshake(boolean handshake) {
        this.inHandshake = handshake;
    }

    /**
     * Splits the entry's remote address string into IP and port and hands both to the transporter;
     * a parse failure propagates as an exception.
     */
    protected void setTransporterAddress() throws Exception {
        MCRemoteAddress remAddr = new MCRemoteAddress();
        MCInetTransport.parseRemoteAddr(this.entry.getRemoteAddress(), remAddr);
        this.transporter.setRemoteAddress(remAddr.getIP());
        this.transporter.setRemotePort(remAddr.getPort());
    }

    protected void updateConnectionContext() {
    }

    /**
     * Wraps performHandshake in the inHandshake flag so that getInHandshake is true for the whole
     * exchange; the result is the handshake outcome.
     */
    protected boolean postConnectionStep() throws IOException {
        this.inHandshake = true;
        boolean res = false;
        res = this.performHandshake();
        this.inHandshake = false;
        return res;
    }

    /**
     * Returns true only once a whole request frame is buffered. It then parses the header and the
     * string after it, discards the incoming stream, resets msgSize and stages the reply. The
     * entry lock is released by hand on every exit rather than in a finally block, so any new exit
     * path must call leave as well.
     */
    protected boolean hsRequestReceived() throws Exception {
        MCInetHeader header = new MCInetHeader();
        int inStream = 0;
        this.entry.getCS().enter();

        try {
            if (this.entry.getIncomingStream() != null) {
                inStream = this.entry.getIncomingStream().getLength();
            }
        } catch (IOException e) {
            this.entry.getCS().leave();
            throw e;
        }

        // A frame is complete when the stream holds msgSize bytes, counting the 8 frame-header
        // bytes that receiveData wrote first.
        if (this.entry.getIncomingStream() != null && this.entry.getMsgSize() > 0 && inStream == this.entry.getMsgSize()) {
            try {
                this.entry.getIncomingStream().setPosition(0);
                header.readFromStream(this.entry.getIncomingStream());
                // The string after the header is read from the stream and its value is not kept.
                this.readString(this.entry.getIncomingStream());
            } catch (Exception e) {
                this.entry.getCS().leave();
                throw e;
            }

            this.setReceiving(false);
            if (this.entry.getIncomingStream() != null) {
                this.entry.getIncomingStream().close();
            }

            // Clearing the stream and zeroing msgSize makes the next receiveData call start
            // reading a new 8-byte frame header.
            this.entry.setIncomingStream(null);
            this.entry.setMsgSize(0);
            this.prepareReplyForHandshake(header);
            this.entry.getCS().leave();
            return true;
        } else {
            this.entry.getCS().leave();
            return false;
        }
    }

    /**
     * Each pass does one of four things. An outgoing job that has nothing in flight stages its
     * request. Data that is already available is received and handled. Otherwise staged bytes are
     * pushed out, and then the loop waits for input. The method returns on a complete reply, on a
     * finished answer, on timeout or termination, or on any failure.
     */
    protected boolean performHandshake() throws IOException {
        BooleanHolder result = new BooleanHolder();
        while (true) {
            // getSending and handshakeWaitingReply together ensure the request is staged only once
            // per connection.
            if (!this.getSending() && this.transporter.getDirection() == MCSocket.isdOutgoing && !this.handshakeWaitingReply) {
                if (!this.prepareMessageForHandshake()) {
                    return false;
                }

                this.setSending(true);
                continue;
            }

            boolean b = false;

            try {
                b = this.transporter.available();
            } catch (Exception e) {
                return false;
            }

            // The incoming side keeps looping after handling a request, because it still has to
            // send its answer. The outgoing side leaves only when hsReplyReceived reports a
            // complete reply.
            if (b) {
                if (this.receiveData()) {
                    if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                        try {
                            this.hsRequestReceived();
                            continue;
                        } catch (Exception e) {
                            result.setB(false);
                        }
                    } else {
                        // A direction that is neither incoming nor outgoing is just polled again.
                        if (this.transporter.getDirection() != MCSocket.isdOutgoing) {
                            continue;
                        }

                        try {
                            if (!this.hsReplyReceived(result)) {
                                continue;
                            }
                        } catch (Exception e) {
                            result.setB(false);
                        }
                    }
                }

                // Reached when receiveData fails, a handler throws, or the reply is complete;
                // result carries the verdict.
                return result.b;
            }

            // This reads as buffered || (sending && sendData). While the transporter still holds
            // buffered output, sendData is skipped. When sending was requested and sendData fails,
            // the handshake fails.
            if (this.transporter.hasBufferedOutgoingData() || this.getSending() && this.sendData()) {
                if (this.transporter.postprocessOutgoingData() && this.getSending()) {
                    if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                        // The incoming side is finished only when its reply has been fully read
                        // out of the stream and nothing remains buffered in the transporter.
                        if (this.hsPacketSent() && !this.transporter.hasBufferedOutgoingData()) {
                            return true;
                        }
                    } else if (this.transporter.getDirection() == MCSocket.isdOutgoing && this.hsPacketSent()) {
                        // The request has gone out in full, so from now on the loop only waits for
                        // the reply.
                        this.handshakeWaitingReply = true;
                        continue;
                    }
                }
            } else if (this.getSending()) {
                return false;
            }

            // time counts down in 10 ms sleeps. For example, an inactivity time of 50 gives five
            // sleeps and then a timeout. An inactivity time of 0 waits with no limit until data
            // arrives or the job terminates.
            long time = this.owner.getInactivityTime();

            // Wait for incoming data until terminated or the inactivity time runs out
            byte s = -1;
            while (!this.terminated) {
                try {
                    if (this.transporter.available()) {
                        s = 1;
                    } else {
                        Thread.sleep(10L);
                        if (time != 0L) {
                            time -= 10L;
                        }

                        if (this.owner.getInactivityTime() == 0L || time > 0L) {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                break;
            }

            // s stays -1 on timeout or termination without data, which ends the handshake.
            if (s == -1) {
                return false;
            }

            try {
                // Data is handled only if the transporter's preprocessing accepts it; otherwise
                // the loop starts over.
                if (s == 1 && this.transporter.preprocessIncomingData()) {
                    if (!this.receiveData()) {
                        return false;
                    }

                    if (this.transporter.getDirection() == MCSocket.isdIncoming) {
                        this.hsRequestReceived();
                        continue;
                    }

                    if (this.transporter.getDirection() == MCSocket.isdOutgoing) {
                        BooleanHolder holder = new BooleanHolder();
                        // An incomplete reply keeps the loop going; a complete one ends the
                        // handshake with the verdict stored in holder.
                        if (this.hsReplyReceived(holder)) {
                            return holder.getB();
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }

            if (this.terminated) {
                return false;
            }
        }
    }

    /**
     * For each of compression, encryption and sealing, the reply echoes the requested ID when the
     * local transformer has that ID. It answers -1 when getNoTransformerFallback is true and the
     * local transformer differs, and 0 in every other case, including when no local transformer
     * exists. Example: a local compressor with ID 2 and a request for 3 gives -1 if
     * getNoTransformerFallback is true, and 0 if not. The chosen IDs are stored on the entry.
     */
    protected boolean prepareReplyForHandshake(MCInetHeader rqHeader) {
        MCInetHeader header = new MCInetHeader();
        this.owner.getLinkCriticalSection().enter();

        try {
            if (this.owner.getCompressor() != null && this.owner.getCompressor().getID() == rqHeader.getCompressID()) {
                header.setCompressID(rqHeader.getCompressID());
            } else if (this.owner.getNoTransformerFallback() && this.owner.getCompressor() != null && this.owner.getCompressor().getID() != rqHeader.getCompressID()) {
                header.setCompressID(-1);
            } else {
                header.setCompressID(0);
            }

            if (this.owner.getEncryptor() != null && this.owner.getEncryptor().getID() == rqHeader.getEncryptID()) {
                header.setEncryptID(rqHeader.getEncryptID());
            } else if (this.owner.getNoTransformerFallback() && this.owner.getEncryptor() != null && this.owner.getEncryptor().getID() != rqHeader.getEncryptID()) {
                header.setEncryptID(-1);
            } else {
                header.setEncryptID(0);
            }

            if (this.owner.getSealer() != null && this.owner.getSealer().getID() == rqHeader.getSealID()) {
                header.setSealID(rqHeader.getSealID());
            } else if (this.owner.getNoTransformerFallback() && this.owner.getSealer() != null && this.owner.getSealer().getID() != rqHeader.getSealID()) {
                header.setSealID(-1);
            } else {
                header.setSealID(0);
            }
        } finally {
            this.owner.getLinkCriticalSection().leave();
        }

        this.entry.setCompressID(header.getCompressID());
        this.entry.setEncryptID(header.getEncryptID());
        this.entry.setSealID(header.getSealID());
        // The reply uses the same data size and trailing zero byte as the request from
        // prepareMessageForHandshake.
        header.setDataSize(24);
        MCMemStream outStream = new MCMemStream();
        this.entry.setOutgoingStream(outStream);

        try {
            header.writeToStream(outStream);
            outStream.write(0);
            // The stream is rewound so that sendData reads the reply from its first byte.
            outStream.setPosition(0);
        } catch (Exception e) {
            return false;
        }

        this.setSending(true);
        return true;
    }

    /**
     * Fills the request header with the local compressor, encryptor and sealer IDs, using 0 for
     * any that is absent. It stages the header as the entry's outgoing stream, rewound to 0, and
     * sets sending. If writing fails, sending is cleared, the stream is closed and false is
     * returned.
     */
    protected boolean prepareMessageForHandshake() throws IOException {
        MCStream outStream = new MCMemStream();
        boolean ret = true;
        MCInetHeader header = new MCInetHeader();
        this.owner.getLinkCriticalSection().enter();

        try {
            if (this.owner.getCompressor() != null) {
                header.setCompressID(this.owner.getCompressor().getID());
            } else {
                header.setCompressID(0);
            }

            if (this.owner.getEncryptor() != null) {
                header.setEncryptID(this.owner.getEncryptor().getID());
            } else {
                header.setEncryptID(0);
            }

            if (this.owner.getSealer() != null) {
                header.setSealID(this.owner.getSealer().getID());
            } else {
                header.setSealID(0);
            }
        } finally {
            this.owner.getLinkCriticalSection().leave();
        }

        outStream = new MCMemStream();
        this.entry.getCS().enter();

        try {
            String sMessenger = (new StringBuffer()).append(this.entry.getClientID()).append(":").append(this.transporter.getLocalAddress()).append(":").append(this.owner.getMessengerPort()).toString();
            header.setDataSize(24);
            this.entry.setOutgoingStream(outStream);

            try {
                header.writeToStream(outStream);
                outStream.write(0);
                outStream.setPosition(0);
                this.setSending(true);
            } catch (Exception e) {
                ret = false;
                this.setSending(false);

                try {
                    outStream.close();
                } catch (Exception e1) {
                }
            }
        } finally {
            this.entry.getCS().leave();
        }

        return ret;
    }

    protected void resetTransfer() {
        this.handshakeWaitingReply = false;
    }

    /**
     * Each call sends at most blToSend bytes from the outgoing stream's current position, so a
     * long stream needs several passes of performHandshake. Example: length 100, position 90 and
     * blToSend 64 give toSend 10. Returns true when sending is off, the stream is empty or the
     * chunk went out, and false if any step throws.
     */
    protected boolean sendData() {
        int toSend = 0;
        int sent = 0;
        if (this.getSending()) {
            this.entry.getCS().enter();

            try {
                MCStream is = this.entry.getOutgoingStream();

                try {
                    if (is.getLength() > 0) {
                        if (is.getLength() - is.getPosition() < this.blToSend) {
                            toSend = is.getLength() - is.getPosition();
                        } else {
                            toSend = this.blToSend;
                        }

                        is.read(this.outgoingBuffer, 0, toSend);
                        this.transporter.send(this.outgoingBuffer, 0, toSend);
                        this.transporter.flush();
                        sent = toSend;
                        this.blOutSessionTransferred += (long)sent;
                        this.blOutMsgTransferred += (long)sent;
                        this.blOutSecTransferred += (long)sent;
                        // sent always equals toSend here, so this leaves the position where the
                        // read left it.
                        is.setPosition(this.entry.getOutgoingStream().getPosition() - toSend + sent);
                    }

                    return true;
                } catch (Exception e) {
                }
            } finally {
                this.entry.getCS().leave();
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether the staged stream has been read to its end. If it has, sending is cleared
     * and the stream is closed and dropped. A null stream counts as sent, and so does an
     * IOException from the length check.
     */
    protected boolean hsPacketSent() {
        this.entry.getCS().enter();

        try {
            try {
                if (this.entry.getOutgoingStream() != null && this.entry.getOutgoingStream().getLength() != this.entry.getOutgoingStream().getPosition()) {
                    return false;
                }
            } catch (IOException e) {
            }

            this.setSending(false);

            try {
                if (this.entry.getOutgoingStream() != null) {
                    this.entry.getOutgoingStream().close();
                }
            } catch (Exception e) {
            }

            this.entry.setOutgoingStream(null);
            return true;
        } finally {
            this.entry.getCS().leave();
        }
    }

    /**
     * Returns true once the full reply frame is buffered, with the verdict in holder; false means
     * more bytes are still needed. The reply fails if any ID is -1. Otherwise each ID must either
     * match the local transformer, or be 0 while getNoTransformerFallback is false or no local
     * transformer exists. Example: with a local encryptor of ID 5 and a reply encrypt ID of 0, the
     * reply is rejected only when getNoTransformerFallback is true.
     */
    protected boolean hsReplyReceived(BooleanHolder holder) throws Exception {
        MCInetHeader header = new MCInetHeader();
        int inStream = 0;
        boolean success = false;
        this.entry.getCS().enter();

        try {
            if (this.entry.getIncomingStream() != null) {
                inStream = this.entry.getIncomingStream().getLength();
            }
            if (this.entry.getIncomingStream() != null && this.entry.getMsgSize() > 0 && inStream == this.entry.getMsgSize()) {
                MCStream is = this.entry.getIncomingStream();
                is.setPosition(0);
                header.readFromStream(is);
                this.readString(is);
                success = header.getEncryptID() != -1 && header.getCompressID() != -1 && header.getSealID() != -1;
                if (success) {
                    success = success && (header.getEncryptID() == 0 && (!this.owner.getNoTransformerFallback() || this.owner.getEncryptor() == null) || this.owner.getEncryptor() != null && this.owner.getEncryptor().getID() == header.getEncryptID());
                    success = success && (header.getCompressID() == 0 && (!this.owner.getNoTransformerFallback() || this.owner.getCompressor() == null) || this.owner.getCompressor() != null && this.owner.getCompressor().getID() == header.getCompressID());
                    success = success && (header.getSealID() == 0 && (!this.owner.getNoTransformerFallback() || this.owner.getSealer() == null) || this.owner.getSealer() != null && this.owner.getSealer().getID() == header.getSealID());
                }

                // The received IDs are stored on the entry even when the reply is rejected.
                this.entry.setEncryptID(header.getEncryptID());
                this.entry.setCompressID(header.getCompressID());
                this.entry.setSealID(header.getSealID());
                this.entry.setMsgSize(0);

                try {
                    if (this.entry.getIncomingStream() != null) {
                        this.entry.getIncomingStream().close();
                    }
                } catch (Exception e) {
                }

                this.entry.setIncomingStream(null);
                this.setReceiving(false);
                holder.setB(success);
                return true;
            }
        } finally {
            this.entry.getCS().leave();
        }

        holder.setB(success);
        return false;
    }

    /**
     * Performs one step of reading a frame. While not receiving, it collects the 8-byte frame
     * header: a 4-byte signature, then a 4-byte total size. Once the header is complete, it starts
     * a memory stream seeded with those 8 bytes and switches to receiving. While receiving, it
     * appends up to blToRecv bytes per call. It returns true when nothing is available or progress
     * was made. It returns false after an error, which zeroes msgSize and, on some paths, also
     * closes the transporter.
     */
    protected boolean receiveData() {
        int received = 0;

        try {
            if (!this.transporter.available()) {
                return true;
            }
        } catch (Exception e) {
            this.transporter.close(false);
            this.entry.setMsgSize(0);
            return false;
        }

        // The entry lock is taken once here, and each branch below releases it in its own finally
        // block.
        this.entry.getCS().enter();
        if (!this.getReceiving()) {
            // While the 8-byte header is incomplete, msgSize holds the negated count of header bytes read
            try {
                // Example: after 3 header bytes, msgSize is -3, so this reads into offset 3 and
                // asks for at most 5 more bytes.
                received = this.transporter.receive(this.incomingBuffer, -this.entry.getMsgSize(), 8 + this.entry.getMsgSize());
                if (received > 0) {
                    this.blInSessionTransferred += (long)received;
                    this.blInMsgTransferred += (long)received;
                    this.blInSecTransferred += (long)received;
                    this.entry.setMsgSize(this.entry.getMsgSize() - received);
                    // The header is still short of 8 bytes, so the method waits for the next call.
                    if (-this.entry.getMsgSize() < 8) {
                        return true;
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(this.incomingBuffer);
                    MCDataInputStream dis = new MCDataInputStream(bais);
                    int sig = dis.readInt();
                    // Frames that do not start with the expected signature are rejected.
                    if (sig != 1346652485) {
                        throw new Exception();
                    }

                    this.entry.setMsgSize(dis.readInt());
                    // A maximum message size of 0 means no limit.
                    if (this.owner.getMaxMsgSize() != 0 && this.entry.getMsgSize() > this.owner.getMaxMsgSize()) {
                        this.entry.setMsgSize(0);
                        return false;
                    }

                    dis.close();
                    bais.close();
                }
            } catch (Exception e) {
                this.entry.setMsgSize(0);
                return false;
            } finally {
                this.entry.getCS().leave();
            }

            try {
                // The owner's lock is taken before the entry lock for the size check and the
                // stream setup.
                this.owner.enterCriticalSection();

                try {
                    this.entry.getCS().enter();

                    try {
                        // A frame that declares fewer than 24 bytes, or more than a nonzero
                        // maximum, is refused and the transporter is closed.
                        if (this.entry.getMsgSize() < 24 || (this.owner.getMaxMsgSize() != 0 && this.entry.getMsgSize() > this.owner.getMaxMsgSize())) {
                            throw new Exception();
                        }

                        this.useMem = true;
                        if (this.useMem) {
                            this.entry.setIncomingStream(new MCMemStream());
                        }

                        // The 8 header bytes become the start of the new incoming stream.
                        this.entry.getIncomingStream().write(this.incomingBuffer, 0, 8);
                        this.setReceiving(true);
                    } finally {
                        this.entry.getCS().leave();
                    }
                } finally {
                    this.owner.leaveCriticalSection();
                }

                return true;
            } catch (Exception e) {
                this.transporter.close(false);
                this.entry.getCS().enter();

                try {
                    this.entry.setMsgSize(0);
                    if (this.entry.getIncomingStream() != null) {
                        this.entry.getIncomingStream().close();
                        this.entry.setIncomingStream(null);
                    }
                } catch (Exception e1) {
                    return false;
                } finally {
                    this.entry.getCS().leave();
                }

                return false;
            }
        } else {
            try {
                // The bytes still missing are msgSize minus what the stream holds, and the stream
                // already includes the 8 header bytes. Example: msgSize 40, stream length 8 and
                // blToRecv 16 give a read of 16 bytes.
                int size = this.entry.getMsgSize() - this.entry.getIncomingStream().getLength();
                if (size > this.blToRecv) {
                    received = this.transporter.receive(this.incomingBuffer, 0, this.blToRecv);
                } else {
                    received = this.transporter.receive(this.incomingBuffer, 0, size);
                }

                if (received > 0) {
                    this.blInSessionTransferred += (long)received;
                    this.blInMsgTransferred += (long)received;
                    this.blInSecTransferred += (long)received;
                }

                this.entry.getIncomingStream().write(this.incomingBuffer, 0, received);
            } catch (Exception e) {
                this.transporter.close(false);
                this.entry.setMsgSize(0);
                return false;
            } finally {
                this.entry.getCS().leave();
            }

            return true;
        }
    }

    /**
     * A fresh connection starts with no reply pending, so the outgoing side sends its request
     * again.
     */
    protected boolean initializeConnection() {
        if (super.initializeConnection()) {
            this.handshakeWaitingReply = false;
            return true;
        } else {
            return false;
        }
    }
}
