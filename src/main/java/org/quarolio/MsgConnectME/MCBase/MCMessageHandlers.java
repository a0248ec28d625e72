package org.quarolio.MsgConnectME.MCBase;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class stores the collection of MsgConnect MessageHandler objects.
 */
public class MCMessageHandlers extends Vector {
    private MCQueue queue = null;

    public MCMessageHandlers(MCQueue queue) {
        super();
        this.queue = queue;
    }

    /**
     * Returns a MessageHandler object at the given index in the Handlers collection.
     */
    public MCMessageHandler getItems(int index) {
        return (MCMessageHandler) super.elementAt(index);
    }

    /**
     * Sets the MessageHandler object at the given index; appends it if the index is beyond the end.
     */
    public void setItems(int index, MCMessageHandler value) {
        // An index at or beyond the end appends instead. For example, index 10 on a 3-element
        // collection stores the value at index 3.
        if (size() <= index) {
            addElement(value);
        } else {
            setElementAt(value, index);
        }
    }

    /**
     * Method creates a new MessageHandler object, adds it to this collection and returns it.
     */
    public MCMessageHandler add() throws InstantiationException {
        MCMessageHandler h = new MCMessageHandler();
        addElement(h);
        return h;
    }

    /**
     * Method returns the queue that this collection belongs to.
     */
    private MCQueue getOwner() {
        return queue;
    }

    private void setOwner(MCQueue queue) {
        this.queue = queue;
    }

    /**
     * Replaces the contents with the same handler objects held by o, so both collections share
     * them. This collection's owner is also replaced by o's owner.
     */
    public void assign(Object o) {
        if (o instanceof MCMessageHandlers) {
            MCMessageHandlers v = (MCMessageHandlers) o;
            removeAllElements();
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                addElement(e.nextElement());
            }
        }
        setOwner(((MCMessageHandlers) o).getOwner());
    }
}
