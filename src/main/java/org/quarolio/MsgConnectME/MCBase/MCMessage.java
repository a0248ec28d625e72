package org.quarolio.MsgConnectME.MCBase;

import java.io.IOException;

import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCStream;

/**
 * Represents a message in a queue. It is used together with
 * {@link MCMessageInfo MCMessageInfo} object. A message may be a simple message or a part of
 * a transaction (start, part, commit, rollback).
 *
 * @see MCMessageInfo
 */
public class MCMessage {
    // Info transaction command
    /**
     * MCMessage is a free message
     */
    public static final byte itcNormal = 0;
    /**
     * MCMessage is a part of a transaction
     */
    public static final byte itcTransactionPart = 1;
    /**
     * MCMessage is the first message in a transaction
     */
    public static final byte itcTransactionStart = 2;
    /**
     * MCMessage is the last message in a transaction
     */
    public static final byte itcTransactionCommit = 3;
    /**
     * MCMessage is a transaction that was cancelled
     */
    public static final byte itcTransactionRollback = 4;

    // Fields
    private long msgID = 0;

    private int msgCode = 0;

    private byte transactCmd = 0;

    private short transactID = 0;

    private byte priority = 0;

    private int result = 0;

    private int param1 = 0;

    private int param2 = 0;

    private byte dataType = 0;

    private byte[] data = null;

    // data types
    /**
     * dt field - MCMessage data type
     */
    public static final byte bdtConst = 0;
    /**
     * dt field - MCMessage data type
     */
    public static final byte bdtVar = 1;

    /**
     * Shared by all messages. Each constructor call or setUniqMsgID takes the next value, so ids
     * count up from 1 within the process. It is an int, so after 2147483647 the next id becomes
     * negative.
     */
    private static int uniqueLong = 1;

    /**
     * Writes 32 zero bytes in place of a message body, for an info that has no message attached.
     */
    public static void writeNullToStream(MCStream outStream) throws IOException {
        byte[] b = new byte[32];
        outStream.write(b, 0, b.length);
    }

    /**
     * Field order here must match readFromStream: id, code, result, param1, param2, data type,
     * data length, data. transactCmd, transactID and priority are not written here; MCMessageInfo
     * writes them before the body.
     */
    public void writeToStream(MCStream outStream) throws IOException {
        outStream.writeLong(msgID);
        outStream.write(msgCode);
        outStream.write(result);
        outStream.write(param1);
        outStream.write(param2);
        outStream.write((int) dataType);
        // Both null data and an empty array are written as length 0, and readFromStream turns
        // length 0 back into null.
        if (data == null) {
            outStream.write(0);
        } else {
            outStream.write(data.length);
            outStream.write(data, 0, data.length);
        }
    }

    /**
     * Returns 0 on success, 2 if the fixed header cannot be read, and 1 if the data length is
     * negative or above maxDataSize or the stream ends before all the data is read. Header fields are already overwritten
     * when 1 is returned.
     */
    public int readFromStream(MCStream inStream, int maxDataSize) {
        int dataSize = 0;
        try {
            msgID = inStream.readLong();
            msgCode = inStream.readInt();
            result = inStream.readInt();
            param1 = inStream.readInt();
            param2 = inStream.readInt();
            // The data type travels as a full int and is narrowed here, so only its low byte is
            // kept.
            dataType = (byte) inStream.readInt();
            dataSize = inStream.readInt();
        } catch (IOException e) {
            return 2;    // bad formatted message
        }

        try {
            if (dataSize == 0) {
                data = null;
            } else {
                // An out-of-range length returns before any data bytes are read, so the stream is
                // left positioned at the start of the data.
                if ((dataSize > maxDataSize) || (dataSize < 0)) {
                    return 1;
                } else {
                    data = new byte[dataSize];
                    int wasRead = 0;
                    int n = 0;
                    // a stream may hand the data over in several reads
                    while (wasRead < dataSize && (n = inStream.read(data, wasRead, dataSize - wasRead)) > 0)
                        wasRead += n;
                    if (wasRead < dataSize) {
                        MCGlobals.DEBUG_PRINTLN("Message's data wasn't read.");
                        return 1;
                    }
                }
            }
        } catch (IOException e) {
            return 1;    // connection is broken
        }
        return 0;      // success
    }

    public int getDataSize() {
        if (data == null) return 0;
        else return data.length;
    }

    /**
     * Create new Message object
     */
    public MCMessage() {
        // Every new message takes a fresh id from the shared counter.
        msgID = getUniqueID();
    }

    /**
     * Method returns the next value of a counter used as message id.
     */
    public static int getUniqueID() {
        return uniqueLong++;
    }

    /**
     * Sets message data type (0 - <code>bdtConst</code> / 1 - <code>bdtVar</code>).
     */
    public void setDataType(byte dataType) throws UnknownDataTypeException {
        // Only bdtConst and bdtVar are accepted. Any other value throws and leaves the current
        // type unchanged.
        if ((dataType == bdtConst) || (dataType == bdtVar)) {
            this.dataType = dataType;
        } else
            throw new UnknownDataTypeException();
    }

    /**
     * Returns message data type
     *
     * @see #setDataType
     */
    public byte getDataType() {
        return dataType;
    }

    /**
     * Sets MCMessage unique ID.
     */
    public void setUniqMsgID() {
        msgID = getUniqueID();
    }

    /**
     * Method assigns message ID
     */
    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    /**
     * Method returns message ID
     */
    public long getMsgID() {
        return msgID;
    }

    /**
     * Method assigns message user-defined code
     */
    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    /**
     * Method returns message user-defined code
     */
    public int getMsgCode() {
        return msgCode;
    }

    /**
     * Method sets transaction command for the current message.
     */
    public void setTransactCmd(byte transactCmd) {
        this.transactCmd = transactCmd;
    }

    /**
     * Method returns transaction command for the current message.
     *
     * @see #setTransactCmd
     */
    public byte getTransactCmd() {
        return transactCmd;
    }

    /**
     * Method sets internal transaction ID to associate message with internal transaction.
     */
    public void setTransactID(short transactID) {
        this.transactID = transactID;
    }

    /**
     * Method returns internal transaction ID for the current message.
     */
    public short getTransactID() {
        return transactID;
    }

    /**
     * Method specifies the priority of the current message.
     */
    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /**
     * Method returns message priority
     */
    public byte getPriority() {
        return priority;
    }

    /**
     * Method sets the current message result that was returned by message handlers or by the server.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Method returns the result that was set by the handlers or the server.
     */
    public int getResult() {
        return result;
    }

    /**
     * Method sets the current message first parameter (#1).
     */
    public void setParam1(int param) {
        param1 = param;
    }

    /**
     * Method returns the message first parameter.
     */
    public int getParam1() {
        return param1;
    }

    /**
     * Method sets the current message second parameter (#2).
     */
    public void setParam2(int param) {
        param2 = param;
    }

    /**
     * Method returns the message second parameter.
     */
    public int getParam2() {
        return param2;
    }

    /**
     * Method is used to associate binary data with the current message.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Method returns binary data associated with the current message.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Method copies all fields of the current instance of MCMessage into dest MCMessage.
     */
    public void copy(MCMessage dest) {
        // The data array is shared with dest, not duplicated, and dest gets the same msgID. A data
        // type read from a stream skips the check in setDataType, so for such a message this call
        // can throw UnknownDataTypeException.
        dest.setMsgID(msgID);
        dest.setMsgCode(msgCode);
        dest.setTransactCmd(transactCmd);
        dest.setTransactID(transactID);
        dest.setPriority(priority);
        dest.setResult(result);
        dest.setParam1(param1);
        dest.setParam2(param2);
        dest.setDataType(dataType);
        dest.setData(data);
    }
}
