/*
 * Pairs a message's byte array with three int transformer IDs that all start at 0. setData
 * replaces the array reference without copying it, and getData returns that same array, so every
 * holder of it shares one buffer.
 */
package org.quarolio.MsgConnectME.MCBase;

/**
 * The data block of one message on its way through the compressor, sealer and encryptor, with
 * the ID of each transformer that worked on it (0 = not applied).
 */
public class MCMessageDataHolder
{
    private byte[] data;
    private int compressID = 0;
    private int sealID = 0;
    private int encryptID = 0;

    public MCMessageDataHolder(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public int getDataSize()
    {
        // A null array counts as size 0, so callers need not test for null first.
        return data == null ? 0 : data.length;
    }

    public int getCompressID()
    {
        return compressID;
    }

    public void setCompressID(int compressID)
    {
        this.compressID = compressID;
    }

    public int getSealID()
    {
        return sealID;
    }

    public void setSealID(int sealID)
    {
        this.sealID = sealID;
    }

    public int getEncryptID()
    {
        return encryptID;
    }

    public void setEncryptID(int encryptID)
    {
        this.encryptID = encryptID;
    }
}
