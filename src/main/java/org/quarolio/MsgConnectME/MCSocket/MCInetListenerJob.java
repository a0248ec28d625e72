/*
 * Server-side accept loop for an MCInetTransport owner. initialize opens a server socket on the
 * owner's messenger port; run then signals startSignal, accepts connections until terminated or an
 * accept fails, closes the listener and signals finishSignal. Each accepted connection becomes an
 * MCClientSocket served by a new transport job and connection entry, which are registered with the
 * owner and posted to its thread pool.
 */
package org.quarolio.MsgConnectME.MCSocket;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCSemaphore;
import org.quarolio.MsgConnectME.MCSock.EMCSockError;
import org.quarolio.MsgConnectME.MCSock.MCClientSocket;
import org.quarolio.MsgConnectME.MCSock.MCSocket;
import org.quarolio.MsgConnectME.MCSock.MCSocketJob;

public class MCInetListenerJob extends MCSocketJob
{
    protected boolean initialized = false;
    protected MCInetTransport owner = null;
    public ServerSocketConnection listener = null;
    protected MCSemaphore startSignal = new MCSemaphore(0);
    protected MCSemaphore finishSignal = new MCSemaphore(0);

    /**
     * setOwner must be called first; with no owner the NullPointerException is caught and rethrown
     * as EMCSockError. The aSocket argument is not used.
     */
    public void initialize(MCSocket aSocket) throws EMCSockError
    {
        try
        {
            listener = (ServerSocketConnection) Connector.open("socket://:" + owner.getMessengerPort());
        }
        catch (Exception e)
        {
            throw new EMCSockError(e.getMessage());
        }

        initialized = true;
    }

    public void setOwner(MCInetTransport owner)
    {
        this.owner = owner;
    }

    public MCInetTransport getOwner()
    {
        return owner;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * True only while blocked in acceptAndOpen; if that call throws, the flag stays true.
     */
    public boolean waitingForConnection = false;

    /**
     * A false return ends run's loop, so a failed accept, a failed job initialization or
     * termination observed after an accept each stops the listener.
     */
    protected boolean acceptConnection() throws EMCSockError
    {
        MCInetTransportJob newJob = null;
        MCClientSocket newSocket = null;
        MCInetConnectionEntry newEntry = null;

        try
        {
            waitingForConnection = true;
            SocketConnection sc = (SocketConnection) listener.acceptAndOpen();
            waitingForConnection = false;
            newSocket = new MCClientSocket();
            newSocket.init(MCSocket.istStream);
            newSocket.setAcceptSocket(sc);

            // A connection accepted after termination is closed instead of being handed to a job.
            if (getTerminated())
            {
                newSocket.close(false);
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }

        // Job creation and list insertion happen inside the owner's critical section; the finally
        // block leaves it even on the early return below.
        owner.enterCriticalSection();
        try
        {
            newJob = owner.createTransportJob();
            newJob.setOwner(owner);
            try
            {
                newJob.initialize(newSocket, owner.createConnectionEntry());
            }
            catch (Exception ex)
            {
                MCGlobals.DEBUG_STACKTRACE(ex);
                newSocket.close(false);
                return false;
            }

            newEntry = newJob.getEntry();
            // The stored remote address is the owner's messenger string built from the peer
            // address and port, with zero for the first two arguments.
            newEntry.setRemoteAddress(owner.createSMessenger(0, 0, newSocket.getRemoteAddress(), newSocket.getRemotePort()));
            newEntry.setProcessingJob(newJob);
            newEntry.setLastActionTime(System.currentTimeMillis());

            newEntry.getCS().enter();
            owner.getConnections().addElement(newEntry);
            newEntry.getCS().leave();
            // The entry is in the connection list before the job is queued, so the job can find it
            // when it starts.
            owner.threadPool.postJob(newJob);
        }
        finally
        {
            owner.leaveCriticalSection();
        }
        return true;
    }

    public void run()
    {
        // Released before the first accept, so a waiter learns the loop has started, not that a
        // connection arrived.
        startSignal.release();
        while (!getTerminated())
        {
            try
            {
                if (!acceptConnection())
                    break;
            }
            catch (Exception e)
            {
                break;
            }
        }
        try
        {
            listener.close();
        }
        catch (Exception e)
        {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
        // Released after the listener is closed, whichever way the loop ended.
        finishSignal.release();
    }

    public MCSemaphore getStartSignal()
    {
        return startSignal;
    }

    public MCSemaphore getFinishSignal()
    {
        return finishSignal;
    }
}
