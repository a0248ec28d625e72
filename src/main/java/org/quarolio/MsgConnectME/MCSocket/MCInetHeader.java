/*
 * Fixed-size message header of five int fields: signature, payload size, and the compress, encrypt
 * and seal IDs. writeToStream and readFromStream handle them in the same order, so a header
 * written by one side reads back field for field on the other.
 */
package org.quarolio.MsgConnectME.MCSocket;

import java.io.EOFException;
import java.io.IOException;

import org.quarolio.MsgConnectME.MCStream;

public class MCInetHeader
{
    /**
     * 20 equals five 4-byte int fields.
     */
    public static final int HEADER_SIZE = 20;
    public static final int HEADER_SIGNATURE = 1346652485;
    /**
     * Only readFromStream can change the signature, since its setter is private.
     */
    private int dwSignature = HEADER_SIGNATURE;
    private int dwDataSize = 0;
    private int dwCompressID = 0;
    private int dwEncryptID = 0;
    private int dwSealID = 0;

    public void writeToStream(MCStream dos) throws IOException
    {
        dos.write(getSignature());
        dos.write(getDataSize());
        dos.write(getCompressID());
        dos.write(getEncryptID());
        dos.write(getSealID());
    }

    /**
     * No field is checked here: any signature value is stored, so callers must compare
     * getSignature with HEADER_SIGNATURE. If a read fails partway, earlier fields hold new values
     * and later ones keep old values.
     */
    public void readFromStream(MCStream dis) throws IOException, EOFException
    {
        setSignature(dis.readInt());
        setDataSize(dis.readInt());
        setCompressID(dis.readInt());
        setEncryptID(dis.readInt());
        setSealID(dis.readInt());
    }

    private void setSignature(int signature)
    {
        dwSignature = signature;
    }

    public int getSignature()
    {
        return dwSignature;
    }

    public void setDataSize(int dataSize)
    {
        dwDataSize = dataSize;
    }

    public int getDataSize()
    {
        return dwDataSize;
    }

    public void setCompressID(int compressID)
    {
        dwCompressID = compressID;
    }

    public int getCompressID()
    {
        return dwCompressID;
    }

    public void setEncryptID(int encryptID)
    {
        dwEncryptID = encryptID;
    }

    public int getEncryptID()
    {
        return dwEncryptID;
    }

    public void setSealID(int sealID)
    {
        dwSealID = sealID;
    }

    public int getSealID()
    {
        return dwSealID;
    }

}
