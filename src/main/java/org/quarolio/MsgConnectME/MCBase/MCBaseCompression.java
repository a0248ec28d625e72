package org.quarolio.MsgConnectME.MCBase;

/**
 * Compression runs first when sending and last when receiving. Both methods replace the holder's
 * data in place. A false result makes the block go out with CompressID 0.
 */
public abstract class MCBaseCompression extends MCBaseTransformer
{
    /**
     Compresses Data block.
     Must do data compression and set Data / DataLen properties accordingly.

     @param  ADest Remote address
     @param  Data  Data holder
    
     @return Boolean flag indicating a success of an operation
    */
    protected abstract boolean compress(String ADest, MCMessageDataHolder Data);
    /**
     Decompress Data block.
     Must do data decompression and set Data / DataLen properties accordingly.

     @param  ASender Remote address
     @param  Data Data holder
    
     @return Boolean flag indicating a success of an operation
    */
    protected abstract boolean decompress(String ASender, MCMessageDataHolder Data);
}
