/*
 * Builds a tree in which every item holds a name, a key flag, a value, an ordered Vector of
 * children and a back link to its parent. SetParent keeps the two links in step, GetValue finds a
 * child by name, and DubFrom copies another item's value and whole subtree into this one, creating
 * new items for the copy.
 */
package org.quarolio.MsgConnectME.MCDataTree;

import java.util.Vector;

/**
 * One node of an MCDataTree: a key (FIsKey) or a value, with its children in insertion order.
 */
public class MCTreeItem
{
    public String FValueName;
    public boolean FIsKey = false;
    public Vector FChildren = new Vector();
    public MCTreeItem FParent = null;
    public MCValueData FValueData = new MCValueData();
    // leaves the old parent and joins the new one as its last child
    public void SetParent(MCTreeItem NewParent)
    {
        // Leaving the old parent first keeps an item in at most one child list; SetParent(null)
        // just detaches it.
        if (FParent != null)
            FParent.FChildren.removeElement(this);
        FParent = NewParent;
        if (NewParent != null)
            NewParent.FChildren.addElement(this);
    }
    public MCTreeItem GetParent()
    {
        return FParent;
    }
    // the child of that name, without regard to case
    public MCTreeItem GetValue(String Name)
    {
        // A linear scan: unnamed children are skipped, the first of several equal names wins, and
        // no match gives null.
        for (int i=0;i < FChildren.size();i++)
        {
            MCTreeItem E = (MCTreeItem)FChildren.elementAt(i);
            if (E.FValueName != null && E.FValueName.equalsIgnoreCase(Name))
                return E;
        }
        return null;
    }
    // clears the value; the children stay
    public void Invalidate()
    {
        FValueData = new MCValueData();
    }
    /**
     * Copies the value (CopyValue) and the children with all below them (CopySubKeys) of Source.
     * When this item lies below Source, it is not copied into itself.
     */
    public boolean DubFrom(MCTreeItem Source, boolean CopySubKeys, boolean CopyValue)
    {
        return Dub(Source, CopySubKeys, CopyValue, this);
    }
    private boolean Dub(MCTreeItem Source, boolean CopySubKeys, boolean CopyValue, MCTreeItem Target)
    {
        if (CopyValue)
            FValueData.Assign(Source.FValueData);
        if (CopySubKeys)
        {
            // The key flag can only be raised here, never cleared.
            FIsKey = FIsKey || Source.FIsKey;
            // A snapshot of Source's children. When Source is this item, SetParent below adds to
            // the very list being walked, which would otherwise keep growing.
            Vector children = new Vector();
            for (int i=0;i < Source.FChildren.size();i++)
                children.addElement(Source.FChildren.elementAt(i));
            for (int i=0;i < children.size();i++)
            {
                MCTreeItem C = (MCTreeItem)children.elementAt(i);
                // Target is the item DubFrom started on. Skipping it at every depth keeps the copy
                // from descending into the copy being built.
                if (C == Target)
                    continue;
                // Copies are appended after the existing children, which stay, so dubbing twice
                // produces duplicate names.
                MCTreeItem N = new MCTreeItem();
                N.FValueName = C.FValueName;
                N.FIsKey = C.FIsKey;
                N.SetParent(this);
                N.Dub(C, true, true, Target);
            }
        }
        return true;
    }
}
