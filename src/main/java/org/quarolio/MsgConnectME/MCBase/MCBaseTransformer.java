/*
 * Base for transformers, each identified by the numeric ID getID returns.
 */
package org.quarolio.MsgConnectME.MCBase;

public abstract class MCBaseTransformer
{
    public abstract int getID();
}
