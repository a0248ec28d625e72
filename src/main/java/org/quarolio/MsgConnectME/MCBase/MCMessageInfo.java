package org.quarolio.MsgConnectME.MCBase;

import java.io.IOException;

import org.quarolio.MsgConnectME.MCEvent;
import org.quarolio.MsgConnectME.MCStream;

/**
 * It associates extra info about MCMessage - address information (recipient and return addresses & transaction info).
 * Every MCMessage object in a Messenger MCQueue goes together with this information object.
 *
 * @see MCMessage
 */
public class MCMessageInfo {
    // -------- What to do with the message ------------
    /**
     * The current message is in a queue and has been accepted successfully by the server
     */
    public static final byte imsQueued = 0;
    /**
     * The current message is being sent to the server
     */
    public static final byte imsDispatching = 1;
    /**
     * The current message is waiting for reply, sent to the server
     */
    public static final byte imsWaiting = 2;
    /**
     * The current message is being processing at the current moment
     */
    public static final byte imsProcessing = 3;
    /**
     * The current message was successfully processed/replied to/notified
     */
    public static final byte imsComplete = 4;
    /**
     * The current message returned to the owner with errors
     */
    public static final byte imsFailed = 5;
    /**
     * The current message reply is empty (ack only)
     */
    public static final byte imsEmptyRequest = 6;
    /**
     * The request message associated with the current instance of the MsgConnectMessageInfo doesn't need
     * to be replied to
     */
    public static final byte imsEmptyReply = 7;
    /**
     * The current message has expired before it has been sent to the server
     */
    public static final byte imsExpired = 8;
    /**
     * The current message is not ready to send
     */
    public static final byte imsNone = 9;

    // Fields
    private long time = System.currentTimeMillis();

    private long origID = 0;

    private boolean isSendMsg = false;

    private String dQueue = null;

    private MCMessageCredentials credentials = null;

    private int mcError = 0;

    /**
     * A new info starts in state imsFailed, and oldState starts at imsNone.
     */
    private byte state = imsFailed;

    private MCMessage message = null;

    private MCEvent replyFlag = null;

    private MCBaseTransport transport = null;

    private Object userData = null;

    private MCNotifyProc notifyProc = null;
    private MCTimeoutProc timeoutProc = null;
    private MCErrorProc errorProc = null;

    private String sMessenger = null;

    private String dMessenger = null;

    private String urlPart = null;
    private Object track = null;
    private long startTime = 0;
    private int timeout = 0;
    private boolean sent = false;

    private byte oldState = imsNone;
    private long connID = 0;
    private long clientID = 0;
    private byte transactCmd = 0;


    private int transactID = 0;

    private String recvPath = null;

    private String routeTo = null;

    private boolean intermed = false;
    private byte[] encodedMsg = null;
    private int encodedLen = 0;

    private int encryptID = 0;
    private int compressID = 0;
    private int sealID = 0;

    /**
     * recvPath and routeTo start as empty strings, while the other string fields start as null.
     */
    public MCMessageInfo() {
        super();
        recvPath = "";
        routeTo = "";
    }

    /**
     * The layout must match readFromStream: time, origID, send flag, 32-byte queue name, 32 bytes
     * of credentials, error, state, the message's transaction command, transaction ID and
     * priority, then the message body.
     */
    public void writeToStream(MCStream outStream) throws IOException {
        outStream.writeTime(time);
        outStream.writeLong(origID);
        // The flag is written as -1 or 0. The reader treats any nonzero value as true.
        outStream.write(isSendMsg ? 0xFFFFFFFF : 0);
        byte[] buf = new byte[32];
        if (dQueue != null) {
            byte[] b = dQueue.getBytes();
            // The queue name is cut to 32 bytes. A name that fills all 32 has no zero terminator,
            // and the reader then takes all 32 bytes.
            for (int i = 0; (i < b.length) && (i <= 31); i++)
                buf[i] = b[i];
        }
        outStream.write(buf, 0, 32);   // 0..31
        if (credentials != null)
            credentials.writeToStream(outStream);
        else
            MCMessageCredentials.writeNullToStream(outStream);
        outStream.write(getMCError());
        outStream.write((int) getState());
        // some values of MCMessage must go to MCMessageInfo (as copy!)
        if (null != message) {
            outStream.write(message.getTransactCmd());
            outStream.write(message.getTransactID());
            outStream.write(message.getPriority());
        } else {
            outStream.write((byte) 0);
            outStream.write((short) 0);
            outStream.write((byte) 0);
        }
        if (message == null)
            MCMessage.writeNullToStream(outStream);
        else
            message.writeToStream(outStream);
    }

    /**
     * A message must already be set, because its fields are filled in place. Returns 0 on success
     * and 2 if the info header cannot be read; otherwise it returns the code from
     * MCMessage.readFromStream.
     */
    public int readFromStream(MCStream inStream, int maxDataSize) {
        int res = 0;
        try {
            time = inStream.readTime();
            origID = inStream.readLong();
            isSendMsg = inStream.readInt() != 0;
            byte[] buf = new byte[32];
            inStream.read(buf, 0, 32);
            int i;
            for (i = 0; (i < buf.length) && (buf[i] != 0); i++) ;
            dQueue = new String(buf, 0, i);
            // Credentials are always replaced with a new object. They start as empty strings
            // before the stream values overwrite them.
            credentials = new MCMessageCredentials(null, null);
            credentials.readFromStream(inStream);
            setMCError(inStream.readInt());
            setState((byte) inStream.readInt());
            message.setTransactCmd(inStream.readByte());
            message.setTransactID(inStream.readShort());
            message.setPriority(inStream.readByte());
        } catch (IOException e) {
            return 2;    // bad formatted message
        }
        res = message.readFromStream(inStream, maxDataSize);
        return res;
    }

    /**
     * Method is used for assocating an instance of a MCMessage object with the current MessageInfo.
     */
    public void setMessage(MCMessage message) {
        this.message = message;
    }

    public MCMessage getMessage() {
        return message;
    }

    /**
     * Method assigns a new unique ID to the associated message.
     */
    public void setMsgID() {
        // Requires a message to be set. It replaces the message's id with the next value of the
        // shared counter.
        message.setUniqMsgID();
    }

    /**
     * The current state of sending message (i.e. queued on client, sending to the server, waiting for reply
     * from the server, waiting for processing on the server etc.).
     * @see MCMessageInfo
     */
    public void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    /**
     * Method returns the event used to determine when the reply for the corresponding request
     * message has been received.
     */
    public MCEvent getReplyFlag() {
        return replyFlag;
    }

    public void setReplyFlag(MCEvent flag) {
        replyFlag = flag;
    }

    /**
     * Method returns the notification routine associated with the current MessageInfo.
     */
    public MCNotifyProc getNotifyProc() {
        return notifyProc;
    }

    public void setNotifyProc(MCNotifyProc proc) {
        notifyProc = proc;
    }

    public MCTimeoutProc getTimeoutProc() {
        return timeoutProc;
    }

    public void setTimeoutProc(MCTimeoutProc proc) {
        timeoutProc = proc;
    }

    public MCErrorProc getErrorProc() {
        return errorProc;
    }

    public void setErrorProc(MCErrorProc proc) {
        errorProc = proc;
    }

    /**
     * Field is used to associate any user-defined data with the current
     * MCMessageInfo.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Method is used to associate security credentials with the current message.
     */
    public MCMessageCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(MCMessageCredentials cred) {
        credentials = cred;
    }

    public boolean isSendMsg() {
        return isSendMsg;
    }

    public void setSendMsg(boolean b) {
        isSendMsg = b;
    }

    public void setTransport(MCBaseTransport transport) {
        this.transport = transport;
    }

    /**
     * Method is used for associating an instance of a MCBaseTransport object with the current MCMessageInfo.
     */
    public MCBaseTransport getTransport() {
        return transport;
    }

    /**
     * Method sets the name of the destination queue.
     */
    public void setDQueue(String str) {
        dQueue = str;
    }

    public String getDQueue() {
        return dQueue;
    }

    public void setMCError(int err) {
        mcError = err;
    }

    public int getMCError() {
        return mcError;
    }

    public long getOrigID() {
        return origID;
    }

    public void setOrigID(long origID) {
        this.origID = origID;
    }

    public String getSMessenger() {
        return sMessenger;
    }

    public void setSMessenger(String s) {
        sMessenger = s;
    }

    public String getDMessenger() {
        return dMessenger;
    }

    public void setDMessenger(String s) {
        dMessenger = s;
    }

    public long getTime() {
        return time;
    }

    /**
     * Equality depends only on origID and time, so two infos carrying different messages can still
     * be equal.
     */
    public boolean equals(Object other) {
        if (other instanceof MCMessageInfo)
            return (this.origID == ((MCMessageInfo) other).getOrigID()) && (this.time == ((MCMessageInfo) other).getTime());
        else return false;
    }

    public String getUrlPart() {
        return urlPart;
    }

    public void setUrlPart(String urlPart) {
        this.urlPart = urlPart;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long value) {
        startTime = value;
    }

    public Object getTrack() {
        return track;
    }

    public void setTrack(Object v) {
        track = v;
    }

    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean v) {
        sent = v;
    }

    public byte getOldState() {
        return oldState;
    }

    public void setOldState(byte state) {
        oldState = state;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long id) {
        clientID = id;
    }

    public long getConnID() {
        return connID;
    }

    public void setConnID(long id) {
        connID = id;
    }

    public byte getTransactCmd() {
        return transactCmd;
    }

    /**
     * This field is separate from the message's transaction command, and writeToStream does not
     * send it.
     */
    public void setTransactCmd(byte value) {
        transactCmd = value;
    }

    public String getRecvPath() {
        return recvPath;
    }

    public void setRecvPath(String value) {
        recvPath = value;
    }

    public String getRouteTo() {
        return routeTo;
    }

    public void setRouteTo(String value) {
        routeTo = value;
    }

    public boolean getIntermed() {
        return intermed;
    }

    public void setIntermed(boolean value) {
        intermed = value;
    }

    public byte[] getEncodedMsg() {
        return encodedMsg;
    }

    public void setEncodedMsg(byte[] value) {
        encodedMsg = value;
    }

    public int getEncodedLen() {
        return encodedLen;
    }

    public void setEncodedLen(int value) {
        encodedLen = value;
    }

    public int getEncryptID() {
        return encryptID;
    }

    public void setEncryptID(int value) {
        encryptID = value;
    }

    public int getCompressID() {
        return compressID;
    }

    public void setCompressID(int value) {
        compressID = value;
    }

    public int getSealID() {
        return sealID;
    }

    public void setSealID(int value) {
        sealID = value;
    }

}
