/*
 * Abstract router that translates destination addresses and is linked one-to-one with a messenger.
 * setMessenger keeps both sides of that link in step. Listeners registered here are asked in turn
 * to translate an address until one reports success.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

public abstract class MCBaseRouter
{
    public MCMessenger getMessenger()
    {
        return fMessenger;
    }

    /**
     * Unlinks from the old messenger before linking the new one; the equality check makes setting
     * the current value again a no-op.
     */
    public void setMessenger(MCMessenger Value)
    {
        if (fMessenger != Value)
        {
            if (fMessenger != null)
                fMessenger.setRouter(null);
            fMessenger = Value;
            if (fMessenger != null)
                fMessenger.setRouter(this);
        }
    }

    public abstract String TranslateAddress(String addr);


    protected MCMessenger fMessenger;

    private Vector MCTranslateAddressListeners;

    public synchronized void removeTranslateAddressListener(MCTranslateAddressListener l)
    {
        if ((MCTranslateAddressListeners != null) && MCTranslateAddressListeners.contains( l ))
            MCTranslateAddressListeners.removeElement( l );
    }


    public synchronized void addTranslateAddressListener(MCTranslateAddressListener l)
    {
        if (MCTranslateAddressListeners == null)
            MCTranslateAddressListeners = new Vector();
        if (!MCTranslateAddressListeners.contains(l))
            MCTranslateAddressListeners.addElement(l);
    }

    /**
     * Iterates over a copy of the listener list in the order the listeners were added and stops at
     * the first one returning true. Returns false when there are no listeners or all of them
     * decline.
     */
    protected synchronized boolean fireTranslateAddress(MCTranslateAddressEvent e)
    {
        boolean res = false;
        if (MCTranslateAddressListeners != null)
        {
            Object[] listeners = new Object[MCTranslateAddressListeners.size()];
            MCTranslateAddressListeners.copyInto(listeners);
            int count = listeners.length;
            for (int i=0; i<count; i++)
            {
                res = ((MCTranslateAddressListener)listeners[i]).translateAddress(e);
                if (res)
                    break;
            }
        }
        return res;
    }
}
