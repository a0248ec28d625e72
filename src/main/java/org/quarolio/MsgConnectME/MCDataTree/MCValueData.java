/*
 * Stores one tree value as a type tag plus one slot per kind; both Vectors start empty rather than
 * null, and Assign makes this value equal to another.
 */
package org.quarolio.MsgConnectME.MCDataTree;

import java.util.Vector;

/**
 * The typed value of one MCTreeItem. ValueType: 0 none, 1 BoolValue, 2 IntValue, 3 StrValue,
 * 4 MStrValue (byte[] items), 5 DataValue, 7 WideStrValue, 8 MWideStrValue (String items).
 */
public class MCValueData
{
    public int ValueType = 0;
    public boolean BoolValue;
    public int IntValue;
    public byte[] StrValue;
    public Vector MStrValue = new Vector();
    public byte[] DataValue;
    public String WideStrValue;
    public Vector MWideStrValue = new Vector();
    // copies another value; the vectors are copied, not shared
    public void Assign(MCValueData src)
    {
        ValueType = src.ValueType;
        BoolValue = src.BoolValue;
        IntValue = src.IntValue;
        StrValue = src.StrValue;
        DataValue = src.DataValue;
        WideStrValue = src.WideStrValue;
        // Only the Vectors are new: their elements, the byte arrays and the strings are shared
        // references, so changing a shared byte array in place shows through both values.
        MStrValue = new Vector();
        for (int i=0;i < src.MStrValue.size();i++)
            MStrValue.addElement(src.MStrValue.elementAt(i));
        MWideStrValue = new Vector();
        for (int i=0;i < src.MWideStrValue.size();i++)
            MWideStrValue.addElement(src.MWideStrValue.elementAt(i));
    }
}
