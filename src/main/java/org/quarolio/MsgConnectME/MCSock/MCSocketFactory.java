package org.quarolio.MsgConnectME.MCSock;

import java.util.Vector;

public abstract class MCSocketFactory
{
    /* Socket factory: creates client and server MCSocket descendants
     * and notifies the registered listeners about each created socket.
     */

    private transient Vector MCSocketCreationListeners = null;

    protected abstract MCSocket doCreateClientSocket();

    protected abstract MCSocket doCreateServerSocket();

    /**
     * Create client socket object
     * A new client MCSocket descendant object instance is created and returned
     * @return MCSocket
     */
    public MCSocket createClientSocket()
    {
        // Listeners run on the calling thread, in registration order, before the caller receives
        // the socket.
        MCSocket result = doCreateClientSocket();
        fireSocketCreation( new MCSocketCreationEvent(this, result, MCSocket.issClient) );
        return result;
    }

    /**
     * Create server socket object
     * A new server MCSocket descendant object instance is created and returned
     * @return MCSocket
     */
    public MCSocket createServerSocket()
    {
        MCSocket result = doCreateServerSocket();
        fireSocketCreation( new MCSocketCreationEvent(this, result, MCSocket.issServer) );
        return result;
    }

    public synchronized void removeSocketCreationListener(MCSocketCreationListener l)
    {
        // Removing a listener that is not registered does nothing.
        if ((MCSocketCreationListeners != null) && (MCSocketCreationListeners.contains(l)))
            synchronized (MCSocketCreationListeners)
            {
                MCSocketCreationListeners.removeElement(l);
            }
    }

    public synchronized void addSocketCreationListener(MCSocketCreationListener l)
    {
        // The list is created on the first add. Until then fireSocketCreation notifies nobody.
        if (MCSocketCreationListeners == null)
        {
            MCSocketCreationListeners = new Vector();
        }
        synchronized (MCSocketCreationListeners)
        {
            // Duplicates are ignored, so each listener is notified once per socket.
            if (!MCSocketCreationListeners.contains(l))
                MCSocketCreationListeners.addElement(l);
        }
    }

    protected boolean fireSocketCreation(MCSocketCreationEvent e)
    {
        boolean res = false;
        if (MCSocketCreationListeners != null)
        {
            Object[] listeners = new Object[MCSocketCreationListeners.size()];
            MCSocketCreationListeners.copyInto(listeners);
            // The listeners are copied before any runs, so one may remove itself.
            int count = listeners.length;
            for (int i = 0; i < count; i++)
                ((MCSocketCreationListener) listeners[i]).socketCreation(e);
        }
        return res;
    }

}
