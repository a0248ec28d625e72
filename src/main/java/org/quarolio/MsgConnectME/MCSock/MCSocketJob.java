/*
 * Base for socket jobs: terminate only raises a protected flag, so stopping depends on subclasses
 * checking it.
 */
package org.quarolio.MsgConnectME.MCSock;

import org.quarolio.MsgConnectME.MCAbstractJob;

public abstract class MCSocketJob extends MCAbstractJob
{
    protected boolean terminated = false;

    public void terminate()
    {
        terminated = true;
    }
}
