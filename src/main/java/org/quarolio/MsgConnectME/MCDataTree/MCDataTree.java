/*
 * Keeps a tree of named keys and typed values, addressed by delimiter-separated paths, and reads
 * and writes it either as text lines of name and value or as a stream of little-endian binary
 * records. Most methods share a cursor made of currentKey and curEntry: OpenKey moves it and
 * creates keys on demand, and many lookups save currentKey first and reopen it afterwards, since a
 * failed OpenKey can leave the cursor partway down a path. The Write methods open the target key,
 * let CreateValue(null, name) make or reset the entry under the cursor, fill in its type and data,
 * and call Save unless lazyWrite is set. LoadFromStream and SaveToStream clear or walk the tree
 * from the root and choose IntLoadKey/IntSaveKey or IntLoadBinKey/IntSaveBinKey by binaryMode,
 * wrapped in the Before/After hooks. Helper methods in between convert byte strings, UTF-8 text
 * with a three-character marker, and hex data.
 */
package org.quarolio.MsgConnectME.MCDataTree;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.quarolio.MsgConnectME.BooleanHolder;
import org.quarolio.MsgConnectME.IntegerHolder;
import org.quarolio.MsgConnectME.ObjectHolder;

public class MCDataTree
{
    /**
     * The node whose children are the top-level keys and values; it is assigned only in the
     * constructor, and paths starting with the delimiter are resolved from it.
     */
    private MCTreeItem root;
    /**
     * Path of the cursor, starting with the delimiter and normally ending with it, such as "\" at
     * the root or "\A\B\" after opening "\A\B"; relative keys are appended to it by FullKey and
     * OpenKey.
     */
    private String currentKey;
    /**
     * The entry that currentKey names; the two are changed together, as OpenKey, Clear and Delete
     * do.
     */
    private MCTreeItem curEntry;
    /**
     * Set by changes to the tree and by OpenKey when it creates or converts a key; SaveToStream
     * clears it after a save that completes, and setModified can set it either way.
     */
    private boolean modified;
    /**
     * When false, ClearKey, the Write methods and setDelimiter call Save right after changing the
     * tree.
     */
    private boolean lazyWrite;
    private char delimiter;
    /**
     * Chooses the binary record format over text lines in LoadFromStream, SaveToStream,
     * LoadKeyFromStream and SaveKeyToStream.
     */
    private boolean binaryMode;
    /**
     * Prefix that marks comment lines in text: IntLoadKey skips lines that start with it, and
     * SaveToStream writes the warning line after it.
     */
    private String comment;
    private String path;
    /**
     * These hooks do nothing here; LoadFromStream calls BeforeLoad and AfterLoad around its work,
     * SaveToStream does the same with BeforeSave and AfterSave, and the After call runs even when
     * the work throws.
     */
    public void BeforeLoad()
    {}
    public void AfterLoad()
    {}
    public void BeforeSave()
    {}
    public void AfterSave()
    {}
    public void Loaded()
    {
        // Calls Load only when a path is set; any exception from it is dropped, so the caller
        // never sees a load error.
        if (this.path != null)
            try
            {
                this.Load();
            }
            catch (java.lang.Exception e)
            {}
    }
    /**
     * Character between name and value in text lines, '=' by default, used by ParseLine when
     * splitting and by IntSaveKey when writing.
     */
    private char divChar;
    /**
     * Flat mode: OpenKey keeps keys one level below the root, booleans are saved as 1 or 0, and
     * WriteBool, WriteBinary and both multi-string writers refuse to store anything.
     */
    private boolean simple;
    // reverses the byte order of an int
    int turn_int(int l)
    {
        // Used around DataInputStream.readInt and DataOutputStream.writeInt, which are big-endian,
        // so lengths and ints travel least significant byte first; e.g. 0x01020304 becomes
        // 0x04030201, and applying it twice gives back the input.
        return ((l & 0xFF) << 24) + ((l >>> 8 & 0xFF) << 16) + ((l >>> 16 & 0xFF) << 8) + (l >>> 24 & 0xFF);
    }
    /**
     * Skips the four-character prefix that Data2Str adds and turns each following pair of hex
     * digits into one byte, e.g. the prefix plus "0aff" gives 0x0A and (byte)0xFF; a pair that is
     * not hex makes the whole result null.
     */
    byte[] Str2Data(String src)
    {
        if (src == null)
            return null;
        byte[] b = new byte[(src.length() - 4)/2];
        int ix = 0;
        for (int x = 4;x < src.length();x += 2)
            try
            {
                b[ix] = (byte)Integer.valueOf(src.substring(x ,x + 2), 16).intValue();
                ix++;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        return b;
    }
    /**
     * Keeps the last two characters of a hex string or pads it to two, so a negative byte, which
     * Integer.toHexString renders as eight digits such as "ffffffff", comes out as "ff", 10 as "a"
     * becomes "0a", and "" becomes "00".
     */
    String To2Chars(String s)
    {
        if (s.length() > 2)
        {
            s = s.substring(s.length()-2, s.length());
        }
        else
        {
            if (s.length() < 1)
                s = "00";
            else
                if (s.length() == 1)
                    s = "0" + s;
        }
        return s;
    }
    /**
     * Writes a fixed four-character prefix and then two lowercase hex digits per byte, the form
     * Str2Data reads and IntLoadKey recognises; null or an empty array gives null rather than the
     * prefix alone.
     */
    String Data2Str(byte[] b)
    {
        String s = "454C";
        if (b == null || b.length < 1)
            return null;
        for (int x=0;x < b.length;x++)
            s += To2Chars(Integer.toHexString(b[x]));
        return s;
    }
    // reads bytes up to a CR LF pair
    byte[] loadANSIString(DataInputStream s) throws IOException
    {
        // The first byte is read before the loop. The CR LF is dropped: a bare CR LF line yields
        // no bytes. EOFException ends the read if the stream has no final CR LF.
        byte lastByte = s.readByte();
        byte[] readBytes = new byte[256];
        int filled = 0;
        byte prevByte = 0;
        // The loop stops only when a CR (13) is directly followed by an LF (10); a lone CR or LF
        // stays inside the line.
        while (!((prevByte == 13 && lastByte == 10)))
        {
            // The buffer starts at 256 bytes and grows by 32 each time it fills, copying what was
            // read so far.
            if (filled >= readBytes.length)
            {
                byte[] temp = new byte[readBytes.length + 32];
                System.arraycopy(readBytes, 0,temp,0,readBytes.length);
                readBytes = null;
                readBytes = temp;
                temp = null;
            }
            readBytes[filled++] = lastByte;
            prevByte = lastByte;
            lastByte = s.readByte();
        }
        // filled counts the CR but never the LF, so copying filled - 1 bytes drops the CR; e.g.
        // "ab" CR LF stores a, b and CR and returns "ab".
        byte[] result = new byte[filled - 1];
        System.arraycopy(readBytes, 0, result, 0, filled - 1);
        return result;
    }
    void LoadListFromStream(Vector l, DataInputStream f) throws IOException
    {
        byte[] b = null;
        String s = null;
        if (l == null || f == null)
            return;
        // Stops on available(), so it depends on the stream reporting all of its remaining bytes.
        // Each byte of a line becomes one char, as EncodeAnsiString does.
        while (f.available() > 0)
        {
            b = loadANSIString(f);
            s = EncodeAnsiString(b);
            // Lines that come out empty are not added, so IntLoadKey never sees an empty line.
            if ((s != null) && (s.length() > 0))
                l . addElement(s);
        }
    }
    byte[] ReadAnsiString(DataInputStream f, int i) throws IOException
    {
        // A count of 0 reads nothing. A negative count means the length is read from the stream as
        // a four-byte little-endian prefix, the form WriteAnsiString writes with write_len. A
        // length of zero or less gives null, so an empty item written with its prefix loads back
        // as null.
        if (i == 0)
            return null;
        if (i < 0)
        {
            i = f.readInt();
            i = turn_int(i);
        }
        if (i <= 0)
            return null;
        return readBlock(f, i);
    }
    // reads up to len bytes, growing the buffer only as data arrives
    private byte[] readBlock(DataInputStream f, int len) throws IOException
    {
        if (len < 0)
            throw new IOException("Invalid data length");
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] buf = new byte[4096];
        while (len > 0)
        {
            int n = f.read(buf, 0, Math.min(len, buf.length));
            // At end of stream the loop stops early and the shorter array is returned, so callers
            // can't assume len bytes came back.
            if (n < 0)
                break;
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toByteArray();
    }
    void WriteAnsiString(DataOutputStream f, byte[] s, boolean write_len) throws IOException
    {
        // With write_len, a null or empty array still writes a zero length, which
        // ReadAnsiString(f, -1) reads back as null; without it nothing is written for them, so the
        // reader must get the length elsewhere, as IntSaveBinKey supplies it in its value header.
        if (write_len)
        {
            int i = 0;
            if (s != null)
                i = s . length;
            i = turn_int(i);
            f.writeInt(i);
        }
        if (s != null && s . length > 0)
        {
            f.write(s, 0, s . length);
        }
    }
    String ReadWideString(DataInputStream f, int i) throws IOException
    {
        // Reads UTF-16 units low byte first, with the count in bytes, so a length of 4 reads two
        // chars, e.g. 41 00 42 00 gives "AB"; a zero or negative length gives "" and the result is
        // never null.
        String r = "";
        if (i == 0)
            return "";
        if (i < 0)
        {
            i = f.readInt();
            i = turn_int(i);
        }
        if (i <= 0)
            return "";
        i = i/2;
        for (;i > 0;i--)
        {
            byte b = f.readByte();
            byte b1 = f.readByte();
            r = r + ((char)(((b1 & 0xFF) << 8) + (b & 0xFF)));
        }
        return r;
    }
    void WriteWideString(DataOutputStream f, String s, boolean write_len) throws IOException
    {
        int i,j;
        char c;
        // A null s is written as "". "A" is written as 02 00 00 00 41 00 when write_len is set.
        j = s == null ? 0 : s.length();
        if (write_len)
        {
            i = j * 2;
            i = turn_int(i);
            f.writeInt(i);
        }
        if (j > 0)
        {
            for (i=0;i < j;i++)
            {
                c = s.charAt(i);
                f.writeByte(c & 0xFF);
                // c / 256 is the high byte of the char, written second to match ReadWideString.
                f.writeByte(c / 256 & 0xFF);
            }
        }
    }
    String EncodeAnsiString(byte[] s)
    {
        // Maps each byte to the char with the same unsigned value from 0 to 255, e.g. (byte)0xE9
        // becomes char 233; null or empty gives "", and DecodeAnsiString reverses it.
        String r = "";
        if (s == null || s . length < 1)
            return r;
        for (int i=1;i <= s . length;i++)
        {
            r = r + ((char)(s[i-1] & 0xFF));
        }
        return r;
    }
    byte[] DecodeAnsiString(String s)
    {
        // Keeps only the low 8 bits of each char, so a char above 255 loses its high byte, e.g.
        // 0x263A becomes 0x3A; null gives null and "" gives an empty array.
        if (s == null)
            return null;
        byte[] r = new byte[s . length()];
        for (int i=1;i <= s . length();i++)
        {
            r[i-1] = (byte)(s.charAt(i-1) & 0xFF);
        }
        return r;
    }
    String EncodeUTF8string(String w)
    {
        // Produces UTF-8 as a string of byte-valued chars, one char per byte, after the
        // three-character marker that IntLoadKey and DecodeUTF8string look for. Chars up to 127
        // stay as they are, chars up to 2047 take two bytes and all others three; e.g. char 233
        // becomes 192 | 233 >> 6 = 195 and then 128 | (233 & 63) = 169. null gives "" with no
        // marker.
        String r = "ï»¿";
        int i;
        char c;
        if (w == null)
            return "";
        int wl = w . length();
        for (i=0;i < wl;i++)
        {
            c = w.charAt(i);
            if (c <= 127)
            {
                r = r + c;
            }
            else
            {
                if (c > 2047)
                {
                    r = r + ((char)(224 | c >> 12));
                    r = r + ((char)(128 | (c >> 6 & 63)));
                    r = r + ((char)(128 | (c & 63)));
                }
                else
                {
                    r = r + ((char)(192 | c >> 6));
                    r = r + ((char)(128 | c & 63));
                }
            }
        }
        return r;
    }
    String DecodeUTF8string(String s)
    {
        // Reverses EncodeUTF8string: the first three characters are skipped unchecked, and
        // anything shorter than four gives "", so a marker with no text decodes to "". A lead byte
        // with bit 32 set starts a three-byte sequence and any other non-ASCII lead starts a
        // two-byte one; e.g. chars 195, 169 give (3 << 6) | 41 = 233. A continuation char that
        // fails its check makes the result null.
        String r = "";
        if (s == null)
            return "";
        if (s.length() < 4)
            return "";
        int c, wc;
        int i;
        int ss = s . length();
        // skip the three-character marker
        i = 3;
        while (i < ss)
        {
            wc = s.charAt(i) & 255;
            i++;
            if ((wc & 128) == 0)
            {
                r = r + ((char)wc);
                continue;
            }
            wc = wc & 63;
            if (i > ss)
                break;
            if ((wc & 32) != 0)
            {
                c = s.charAt(i);
                i++;
                if ((c & 192) != 128)
                    return null;
                if (i > ss)
                    return r;
                wc = wc << 6 | c & 63;
            }
            c = s . charAt(i);
            i++;
            if ((c & 3264) != 128)
                return null;
            r = r + ((char)(wc << 6 | c & 63));
        }
        return r;
    }
    /**
     * Rebuilds keys and values from the text lines in SL starting at CurLine. A "[...]" line opens
     * a key below LoadInto, creating it if needed, and makes that key the target. Other lines are
     * split by ParseLine and stored in the target key. The type is inferred from the text in this
     * order: a "[n]" suffix on the name makes a list item, then true or false, an int, the
     * hex-data prefix, the UTF-8 marker, and finally a plain byte string.
     */
    private void IntLoadKey(Vector SL, int CurLine, String LoadInto)
    {
        String S = null;
        // KEN and KE start at the root, so values before any section line land there.
        String KEN = "" + delimiter;
        String ValueName = null;
        String Value = null;
        MCTreeItem KE = root;
        int j = 0;
        boolean eos = false;
        boolean SkipValues = false;
        // LoadInto is made to end with the delimiter, e.g. "" and "\" both become "\" and "\A"
        // becomes "\A\", so section names can be appended directly.
        if (LoadInto . equals(""))
            LoadInto = "" + delimiter;
        if (LoadInto . charAt(LoadInto . length() - 1) != delimiter)
            LoadInto = LoadInto + delimiter;
        while (!eos)
        {
            // j counts every line read, comments and sections included, and names any line that
            // has no divider; e.g. a third line "abc" becomes a value named "3" holding "abc".
            j++;
            ValueName = null;
            Value = null;
            if (SL . size() <= CurLine)
                return;
            S = ((String)SL . elementAt(CurLine));
            CurLine++;
            // S is never empty here because LoadListFromStream drops empty lines, and charAt(0)
            // below relies on that.
            if (S == null || (comment != null && S.startsWith(comment)))
                continue;
            if (S . charAt(0) == '[')
            {
                SkipValues = false;
                // A closed section such as "[A\B]" under LoadInto "\" gives "\A\B"; an unclosed
                // one such as "[A" is taken from the root as "\A", whatever LoadInto is.
                if (S . charAt(S . length() - 1) == ']')
                    S = LoadInto + S . substring(1, S . length() - 1);
                else
                    S = "" + delimiter + S . substring(1);
                if (S != currentKey)
                    if (!OpenKey(S, true))
                    {
                        // If the key can't be opened, the value lines that follow are ignored
                        // until the next section line clears SkipValues.
                        SkipValues = true;
                        continue;
                    }
                // KEN and KE remember the section for the lookups below, and the cursor is then
                // sent back to the root instead of being left on the section.
                KEN = S;
                S = null;
                KE = curEntry;
                String z = "" + delimiter;
                OpenKey(z, false);
            }
            else if (!SkipValues)
            {
                Vector ss = new Vector();
                // With no divider, the whole line is the value and the line counter is its name.
                if (!ParseLine(S, ss))
                {
                    Value = (String)ss.elementAt(0);
                    ValueName = String.valueOf(j);
                }
                else
                {
                    ValueName = ((String)ss.elementAt(0));
                    Value = ((String)ss.elementAt(1));
                }
                if (Value == null)
                    Value = "";
                if (ValueName == null)
                    ValueName = "";
                int i = -1;
                // A name such as "List[2]" becomes the name "List" with index 2 and marks the line
                // as a list item; a missing or non-numeric index sets ValueName to null.
                if (ValueName . charAt(ValueName . length() - 1) == ']')
                {
                    int l = -1;
                    for (int x = 0;x < ValueName . length();x++)
                    {
                        if (ValueName . charAt(x) == '[')
                        {
                            l = x;
                            break;
                        }
                    }
                    int l1 = -1;
                    for (int x1 = l + 1;x1 < ValueName . length();x1++)
                    {
                        if (ValueName . charAt(x1) == ']')
                        {
                            l1 = x1;
                            break;
                        }
                    }
                    if (l != -1 && l1 != -1)
                    {
                        String S1 = ValueName . substring(l + 1, ValueName . length() - 1);
                        ValueName = ValueName . substring(0, l);
                        try
                        {
                            i = Integer.parseInt(S1 . trim());
                        }
                        catch (NumberFormatException e)
                        {
                            i = -1;
                            ValueName = null;
                        }
                    }
                    else
                    {
                        i = -1;
                        ValueName = null;
                    }
                }
                MCTreeItem E = GetValueEntry(KEN, ValueName);
                // For a plain line, an existing entry gets Invalidate before its new value is set;
                // for a list item, an entry that holds no list yet is turned into an empty
                // byte-string list.
                if (E != null)
                {
                    if (i == -1)
                    {
                        E.Invalidate();
                    }
                    if (i >= 0)
                    {
                        if (!((E.FValueData.ValueType == 4 || E.FValueData.ValueType == 8)))
                        {
                            E.Invalidate();
                            E.FValueData.ValueType = 4;
                            E.FValueData.MStrValue = new Vector();
                        }
                    }
                }
                else
                {
                    // A line whose name was rejected and has no entry is dropped; otherwise a new
                    // entry is attached under the section's entry KE.
                    if (ValueName == null)
                        continue;
                    E = new MCTreeItem();
                    E.FValueName = ValueName;
                    ValueName = null;
                    E.SetParent(KE);
                }
                if (ValueName != null)
                {
                    ValueName = null;
                }
                if (i != -1)
                {
                    // bw is true when the value carries the UTF-8 marker and is longer than the
                    // marker itself.
                    boolean bw = Value != null && Value.length() > 3 && Value.substring(0,3).equals("ï»¿");
                    boolean bf = 0 == i;
                    // Item 0 decides whether the list holds byte strings (type 4) or, with the
                    // marker, wide strings (type 8); every item, whatever its index, is appended
                    // in file order, so "L[0]=a" then "L[1]=b" gives the list a, b.
                    if (bf)
                    {
                        if (!bw && (E.FValueData.ValueType != 4))
                        {
                            E.Invalidate();
                            E.FValueData.ValueType = 4;
                            E.FValueData.MStrValue = new Vector();
                        }
                        else
                        {
                            if (bw & (E.FValueData.ValueType != 8))
                            {
                                E.Invalidate();
                                E.FValueData.ValueType = 8;
                                E.FValueData.MWideStrValue = new Vector();
                            }
                        }
                    }
                    if (E.FValueData.ValueType == 4)
                    {
                        E.FValueData.MStrValue.addElement(DecodeAnsiString(Value));
                    }
                    else
                    {
                        if (bw)
                        {
                            E.FValueData.MWideStrValue.addElement(DecodeUTF8string(Value));
                        }
                        else
                        {
                            E.FValueData.MWideStrValue.addElement(DecodeAnsiString(Value));
                        }
                    }
                    continue;
                }
                // For a plain value, "True" or " false " in any case becomes a boolean, and then
                // anything Integer.parseInt accepts after trimming, e.g. "-12", becomes an int.
                String tt = Value.toLowerCase().trim();
                if (tt . equals("false") || tt . equals("true"))
                {
                    E.FValueData.ValueType = 1;
                    if (tt . equals("true"))
                        E.FValueData.BoolValue = true;
                    else
                        E.FValueData.BoolValue = false;
                    continue;
                }
                try
                {
                    i = Integer.parseInt(Value.trim());
                    E.FValueData.ValueType = 2;
                    E.FValueData.IntValue = i;
                }
                catch (NumberFormatException e)
                {
                    // A value that is not an int becomes binary data through Str2Data when it
                    // starts with the hex prefix (any case, after trimming), a wide string when it
                    // starts with the UTF-8 marker, and otherwise a byte string keeping each
                    // char's low byte.
                    if (Value != null && Value.length() > 3 && Value.trim().toLowerCase().substring(0,4).equals("454c"))
                    {
                        E.FValueData.ValueType = 5;
                        E.FValueData.DataValue = Str2Data(Value);
                    }
                    else
                    {
                        if (Value != null && Value.length() > 3 && Value.substring(0,3).equals("ï»¿"))
                        {
                            E.FValueData.ValueType = 7;
                            E.FValueData.WideStrValue = DecodeUTF8string(Value);
                        }
                        else
                        {
                            E.FValueData.ValueType = 3;
                            E.FValueData.StrValue = DecodeAnsiString(Value);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads the records IntSaveBinKey writes until available() reports nothing left. Each record
     * starts with a boolean. True marks a key record holding a path, which becomes the target for
     * the value records that follow. False marks a value record holding a name, a type byte, a
     * four-byte little-endian length and a payload of that length.
     */
    private void IntLoadBinKey(DataInputStream F, String LoadInto) throws IOException
    {
        MCTreeItem KE = root;
        String S = null;
        String KEN = null;
        int i = 0;
        int j = 0;
        boolean b = false;
        boolean SkipValues = false;
        if (LoadInto . equals(""))
            LoadInto = "" + delimiter;
        if (LoadInto . charAt(LoadInto . length() - 1) != delimiter)
            LoadInto = LoadInto + delimiter;
        // LoadInto is opened with creation only to get its entry KE, and the cursor then goes back
        // where it was; values before any key record are created under KE.
        S = currentKey;
        OpenKey(LoadInto, true);
        KE = curEntry;
        OpenKey(S, false);
        while (F.available() > 0)
        {
            b = F.readBoolean();
            S = EncodeAnsiString(ReadAnsiString(F, -1));
            if (b)
            {
                // Key paths without a leading delimiter are taken below LoadInto, e.g. "A\B" under
                // "\" gives "\A\B"; the empty path written for the root leaves the cursor's entry
                // as the target.
                if (S != null && S.length() > 0)
                    if (S.charAt(0) != delimiter)
                        S = LoadInto + S;
                if (!OpenKey(S, true))
                {
                    SkipValues = true;
                    continue;
                }
                KEN = S;
                S = null;
                KE = curEntry;
                String z2 = "" + delimiter;
                OpenKey(z2, false);
            }
            else
            {
                MCTreeItem E = GetValueEntry(KEN, S);
                byte VT = (byte) F.read();
                // The length is read before the skip test, so a value in a skipped key can be
                // passed over whole with F.skip(i).
                i = F.readInt();
                i = turn_int(i);
                if (SkipValues)
                {
                    F.skip(i);
                    continue;
                }
                if (E != null)
                {
                    // When exactly one of the stored type and the incoming type is a byte-string
                    // list, the entry becomes an empty list of the incoming kind, or gets
                    // Invalidate for other types, before the payload is read.
                    if ((VT == 4) ^ (E.FValueData.ValueType == 4))
                    {
                        if (VT == 8)
                        {
                            E.FValueData.ValueType = 8;
                            E.FValueData.MWideStrValue = new Vector();
                        }
                        else
                        {
                            if (VT == 4)
                            {
                                E.FValueData.ValueType = 4;
                                E.FValueData.MStrValue = new Vector();
                            }
                            else
                            {
                                E.Invalidate();
                            }
                        }
                    }
                }
                else
                {
                    E = new MCTreeItem();
                    E.FValueName = S;
                    E.SetParent(KE);
                }
                E.FValueData.ValueType = VT;
                switch (VT)
                {
                    // Payload layouts match IntSaveBinKey: type 1 is one boolean byte, type 2 a
                    // four-byte little-endian int, types 3, 5 and 7 are i raw bytes, and types 4
                    // and 8 are runs of length-prefixed items.
                    case 1 :
                        E.FValueData.BoolValue = F.readBoolean();
                        break;
                    case 2 :
                        j = F.readInt();
                        E.FValueData.IntValue = turn_int(j);
                        break;
                    case 3 :
                        E.FValueData.StrValue = ReadAnsiString(F, i);
                        break;
                    case 4 :
                        // An existing list is replaced by a fresh one, and i counts down by each
                        // item's four-byte prefix plus its bytes; e.g. items "ab" and "" give 4 +
                        // 2 + 4 + 0 = 10.
                        if (E.FValueData.MStrValue != null)
                        {
                            E.FValueData.MStrValue = new Vector();
                        }
                        while (i > 0)
                        {
                            byte[] S1 = ReadAnsiString(F, -1);
                            // an empty item loads back as null: it stays an empty item
                            if (S1 == null)
                                S1 = new byte[0];
                            E.FValueData.MStrValue.addElement(S1);
                            i = i - (4 + S1 . length);
                        }
                        break;
                    case 5 :
                        int lz = i;
                        E.FValueData.DataValue = readBlock(F, lz);
                        break;
                    case 7 :
                        E.FValueData.WideStrValue = ReadWideString(F, i);
                        break;
                    case 8 :
                        if (E.FValueData.MWideStrValue != null)
                        {
                            E.FValueData.MWideStrValue = new Vector();
                        }
                        while (i > 0)
                        {
                            String S1 = ReadWideString(F, -1);
                            E.FValueData.MWideStrValue.addElement(S1);
                            // Each wide item costs 4 bytes plus two per char, the same sum
                            // IntSaveBinKey writes.
                            i = i - (4 + S1 . length()*2);
                        }
                        break;
                }
            }
        }
    }
    /**
     * Writes KeyEntry's values as text lines under a "[KeyName]" header that follows an empty
     * line, then recurses into each child key with the path extended by the delimiter. The root is
     * passed with KeyName null, so its values get no header and its children are named without a
     * leading delimiter, e.g. "[A\B]", which IntLoadKey opens below LoadInto.
     */
    private void IntSaveKey(DataOutputStream F, String KeyName, MCTreeItem KeyEntry) throws IOException
    {
        String S;
        // Lines are written as single bytes ending in CR LF, as loadANSIString reads them.
        if (KeyName != null)
            WriteLine(F, "\r\n[" + KeyName + "]");
        for (int i=1;i <= KeyEntry . FChildren.size();i++)
        {
            MCTreeItem E = (MCTreeItem)KeyEntry . FChildren.elementAt(i-1);
            if (E.FValueName != null && E.FValueName.charAt(0) != '#')
                S = E.FValueName + divChar;
            else
                S = null;
            int j;
            switch (E.FValueData.ValueType)
            {
                case 1 :
                    // In simple mode a boolean is written as 1 or 0, which IntLoadKey reads back
                    // as an int, and ReadBool accepts that too; otherwise it is written as true or
                    // false.
                    if (simple)
                        S = S + (E.FValueData.BoolValue?1:0);
                    else
                        S = S + E.FValueData.BoolValue;
                    WriteLine(F, S);
                    break;
                case 2 :
                    S = S + (Integer.toString(E.FValueData.IntValue));
                    WriteLine(F, S);
                    break;
                case 3 :
                    S = S + (EncodeAnsiString(E.FValueData.StrValue));
                    WriteLine(F, S);
                    break;
                case 4 :
                    // List types write one line per item as name[index] divChar item, e.g.
                    // "L[0]=a", which IntLoadKey turns back into list items.
                    for (j=1;j <= E.FValueData.MStrValue.size();j++)
                    {
                        WriteLine(F, E.FValueName + "[" + (j-1) + "]" + divChar + EncodeAnsiString((byte[])E.FValueData.MStrValue.elementAt(j-1)));
                    }
                    break;
                case 5 :
                    S = S + (Data2Str(E.FValueData.DataValue));
                    WriteLine(F, S);
                    break;
                case 7 :
                    // Wide strings pass through EncodeUTF8string, because WriteLine keeps only the
                    // low byte of each char.
                    S = S + (EncodeUTF8string(E.FValueData.WideStrValue));
                    WriteLine(F, S);
                    break;
                case 8 :
                    for (j=1;j <= E.FValueData.MWideStrValue.size();j++)
                    {
                        WriteLine(F, E.FValueName + "[" + (j-1) + "]" + divChar + EncodeUTF8string(((String)E.FValueData.MWideStrValue.elementAt(j-1))));
                    }
                    break;
            }
        }
        // Subkeys are written after all of this key's values, so each section's value lines sit
        // directly under its own header.
        for (int i=1;i <= KeyEntry . FChildren.size();i++)
        {
            MCTreeItem E = (MCTreeItem)KeyEntry . FChildren.elementAt(i-1);
            if (E.FIsKey)
                if (KeyName != null)
                    IntSaveKey(F, KeyName + delimiter + E.FValueName, E);
                else
                    IntSaveKey(F, E.FValueName, E);
        }
    }
    private void WriteLine(DataOutputStream F, String S) throws IOException
    {
        // Appends CR LF and writes each char's low byte, giving the line ending that
        // loadANSIString splits on.
        WriteAnsiString(F, DecodeAnsiString(S + "\r\n"), false);
    }
    /**
     * Writes a key record, true plus the key's path, and then a value record for each child with a
     * nonzero type: false, name, type byte, four-byte little-endian length, payload. The length
     * comes from its own switch before the payload, so a reader can skip the value. The recursion
     * below writes child keys with their full paths. For the root, the null KeyName is written as
     * length 0.
     */
    private void IntSaveBinKey(DataOutputStream F, String KeyName, MCTreeItem KeyEntry) throws IOException
    {
        boolean b = true;
        F.writeBoolean(b);
        WriteAnsiString(F, DecodeAnsiString(KeyName), true);
        for (int i=1;i <= KeyEntry . FChildren.size();i++)
        {
            MCTreeItem E = (MCTreeItem)KeyEntry . FChildren.elementAt(i-1);
            if (!(E.FValueData.ValueType == 0))
            {
                b = false;
                F.writeBoolean(b);
                WriteAnsiString(F, DecodeAnsiString(E.FValueName), true);
                F.write(E.FValueData.ValueType);
                int j = 0;
                switch (E.FValueData.ValueType)
                {
                    case 1 :
                        j = 1;
                        break;
                    case 2 :
                        j = 4;
                        break;
                    case 3 :
                        if (E.FValueData.StrValue != null)
                            j = E.FValueData.StrValue . length;
                        else
                            j = 0;
                        break;
                    case 4 :
                        // Each list item counts its four-byte prefix plus its bytes, e.g. items
                        // "ab" and "" give 10, matching the countdown in IntLoadBinKey.
                        j = 0;
                        for (int k=1;k <= E.FValueData.MStrValue.size();k++)
                            j = j + 4 + ((byte[])E.FValueData.MStrValue.elementAt(k-1)) . length;
                        break;
                    case 5 :
                        if (E.FValueData.DataValue != null)
                            j = E.FValueData.DataValue . length;
                        else
                            j = 0;
                        break;
                    case 6 :
                        j = 8;
                        break;
                    case 7 :
                        // Wide strings take two bytes per char, e.g. "AB" gives 4.
                        if (E.FValueData.WideStrValue != null)
                            j = E.FValueData.WideStrValue . length() * 2;
                        else
                            j = 0;
                        break;
                    case 8 :
                        j = 0;
                        for (int k=1;k <= E.FValueData.MWideStrValue.size();k++)
                            j = j + 4 + ((String)E.FValueData.MWideStrValue.elementAt(k-1)) . length() * 2;
                        break;
                }
                int j1 = turn_int(j);
                F.writeInt(j1);
                switch (E.FValueData.ValueType)
                {
                    case 1 :
                        b = E.FValueData.BoolValue;
                        F.writeBoolean(b);
                        break;
                    case 2 :
                        int d1 = turn_int(E.FValueData.IntValue);
                        F.writeInt(d1);
                        break;
                    case 3 :
                        WriteAnsiString(F, E.FValueData.StrValue, false);
                        break;
                    case 4 :
                        for (int k=1;k <= E.FValueData.MStrValue.size();k++)
                            WriteAnsiString(F, (byte[])E.FValueData.MStrValue.elementAt(k-1), true);
                        break;
                    case 5 :
                        if (E.FValueData.DataValue != null)
                            F.write(E.FValueData.DataValue);
                        break;
                    case 7 :
                        WriteWideString(F, E.FValueData.WideStrValue, false);
                        break;
                    case 8 :
                        for (int k=1;k <= E.FValueData.MWideStrValue.size();k++)
                            WriteWideString(F, ((String)E.FValueData.MWideStrValue.elementAt(k-1)), true);
                        break;
                }
            }
        }
        for (int i=1;i <= KeyEntry . FChildren.size();i++)
        {
            MCTreeItem E = (MCTreeItem)KeyEntry . FChildren.elementAt(i-1);
            if (E.FIsKey)
                if (KeyName != null)
                    IntSaveBinKey(F, KeyName + delimiter + E.FValueName, E);
                else
                    IntSaveBinKey(F, E.FValueName, E);
        }
    }
    /**
     * Looks up ValueName inside Key without creating anything and restores the cursor afterwards.
     * A null Key searches the open key, and a null ValueName returns Key's own entry, or null when
     * that is the root.
     */
    protected MCTreeItem GetValueEntry(String Key, String ValueName)
    {
        String S = currentKey;
        MCTreeItem r = null;
        if (OpenKey(Key, false))
        {
            if (ValueName != null)
                r = curEntry.GetValue(ValueName);
            else
                if (curEntry != root)
                    r = curEntry;
        }
        OpenKey(S, false);
        return r;
    }
    /**
     * Splits S at the first divChar outside double quotes into name and value, keeping the quotes,
     * and returns whether a divider was found; e.g. k="a=b" gives k and "a=b" with its quotes,
     * while "a=b"=c gives "a=b" with quotes and c. ss is cleared first and ends with exactly these
     * two strings.
     */
    protected boolean ParseLine(String S, Vector ss)
    {
        boolean b = false;
        boolean iv = false;
        String n = "";
        String v = "";
        for (int i=0;i < S . length();i++)
        {
            if (b)
            {
                if (S.charAt(i) == '"')
                    b = false;
                if (iv)
                    v = v + S . charAt(i);
                else
                    n = n + S . charAt(i);
            }
            else
            {
                if (S.charAt(i) == '"')
                    b = true;
                if (comment != null && i + comment.length()-1 <= S.length() && comment.equals(S.substring(i, i + comment.length()-1)))
                    break;
                if (S . charAt(i) == divChar && !iv)
                    iv = true;
                else
                {
                    if (iv)
                        v = v + S . charAt(i);
                    else
                        n = n + S . charAt(i);
                }
            }
        }
        ss.removeAllElements();
        ss . addElement(n);
        ss . addElement(v);
        return iv;
    }
    public boolean Clear()
    {
        // Empties the root and puts the cursor back on it; unlike ClearKey it never calls Save.
        root . FChildren.removeAllElements();
        currentKey = "" + delimiter;
        curEntry = root;
        modified = true;
        return true;
    }
    public boolean ClearKey(String Key) throws IOException
    {
        // Removes every child of an existing key but keeps the key; a value entry or a missing key
        // returns false, and with lazyWrite off Save runs before modified is set.
        MCTreeItem E = GetValueEntry(Key, null);
        if (E != null && E.FIsKey)
        {
            E . FChildren.removeAllElements();
            if (!lazyWrite)
                Save();
            modified = true;
            return true;
        }
        return false;
    }
    /**
     * Opens Key with creation and leaves the cursor there on success, so the Write methods pass a
     * null Key to work in the key they opened. An existing entry gets Invalidate and a new one is
     * attached under the cursor; either way its type is reset to 0 for the caller to fill in. On
     * failure the cursor is restored and null is returned.
     */
    public MCTreeItem CreateValue(String Key, String ValueName)
    {
        String S = currentKey;
        if (OpenKey(Key, true))
        {
            MCTreeItem E = GetValueEntry(Key, ValueName);
            if (E == null)
            {
                E = new MCTreeItem();
                E.FValueName = ValueName;
                E.SetParent(curEntry);
            }
            else
            {
                E . Invalidate();
            }
            modified = true;
            E.FValueData.ValueType = 0;
            return E;
        }
        else 
        {
            OpenKey(S, false);
            return null;
        }
    }
    public boolean Delete(String Key, String ValueName)
    {
        // Removes a value or, with a null ValueName, the key itself together with its children;
        // the root can't be deleted.
        MCTreeItem E = GetValueEntry(Key, ValueName);
        if (E != null && E != root)
        {
            // If the deleted key is the open one, the cursor moves to its parent and currentKey is
            // cut after the delimiter before its trailing one, e.g. "\A\B\" becomes "\A\".
            if (curEntry == E)
            {
                curEntry = E.GetParent();
                for (int l=currentKey.length()-2;l >= 0;l--)
                {
                    if (currentKey.charAt(l) == delimiter)
                    {
                        currentKey = currentKey.substring(0, l + 1);
                        break;
                    }
                }
            }
            E . FParent.FChildren.removeElement(E);
            modified = true;
            return true;
        }
        return false;
    }
    /**
     * Appends the names of Key's child keys to Strings without clearing it. A missing Key is
     * created, so a new key returns true with nothing added, and on success the cursor is left on
     * Key.
     */
    public boolean EnumSubKeys(String Key, Vector Strings)
    {
        String S = currentKey;
        Enumeration e;
        MCTreeItem E;
        if (OpenKey(Key, true))
        {
            for (e = curEntry . FChildren.elements(); e.hasMoreElements();)
            {
                E = (MCTreeItem)e.nextElement();
                if (E.FIsKey)
                    Strings . addElement(E.FValueName);
            }
            return true;
        }
        else 
        {
            OpenKey(S, false);
            return false;
        }
    }
    /**
     * Works like EnumSubKeys with the test reversed, listing children that are not keys; the
     * cursor likewise stays on Key.
     */
    public boolean EnumValues(String Key, Vector Strings)
    {
        String S = currentKey;
        Enumeration e;
        MCTreeItem E;
        if (OpenKey(Key, true))
        {
            for (e = curEntry . FChildren.elements(); e.hasMoreElements();)
            {
                E = (MCTreeItem)e.nextElement();
                if (!E.FIsKey)
                    Strings . addElement(E.FValueName);
            }
            return true;
        }
        else 
        {
            OpenKey(S, false);
            return false;
        }
    }
    /**
     * With currentKey "\A\": "B" gives "\A\B", "\X\" gives "\X", and "\" stays "\" because only
     * longer paths lose the trailing delimiter.
     */
    public String FullKey(String Key)
    {
        String z;
        z = Key;
        // a relative key is taken from the current key, which ends in the delimiter
        if (Key != null && Key . length() > 0 && Key . charAt(0) != delimiter)
            z = currentKey + Key;
        if (z . length() > 1 && z . charAt(z . length() - 1) == delimiter)
            z = z . substring(0, z . length() - 1);
        return z;
    }
    public int GetValueType(String Key, String ValueName)
    {
        MCTreeItem E = GetValueEntry(Key, ValueName);
        // A missing entry also gives 0, the same as an entry with no type.
        if (E != null)
            return E.FValueData.ValueType;
        else
            return 0;
    }
    public boolean KeyExists(String Key)
    {
        String S = currentKey;
        // Also false when the path names a value rather than a key, since OpenKey without creation
        // won't convert a value.
        boolean r = OpenKey(Key, false);
        OpenKey(S, false);
        return r;
    }
    public void LoadFromStream(DataInputStream Stream) throws IOException
    {
        Vector SL;
        BeforeLoad();
        try
        {
            // The whole tree is replaced: the root is emptied and the cursor reset before reading,
            // so a failure partway leaves only what was read, and AfterLoad still runs.
            root.FChildren.removeAllElements();
            currentKey = "" + delimiter;
            curEntry = root;
            if (binaryMode)
            {
                IntLoadBinKey(Stream, "" + delimiter);
            }
            else
            {
                SL = new Vector();
                LoadListFromStream(SL, Stream);
                IntLoadKey(SL, 0, "" + delimiter);
            }
        }
        finally
        {
            AfterLoad();
        }
    }
    public void SaveToStream(DataOutputStream Stream) throws IOException
    {
        BeforeSave();
        try
        {
            if (binaryMode)
                IntSaveBinKey(Stream, null, root);
            else
            {
                // Text output starts with one comment line holding the warning.
                if (warningMessage != null)
                    WriteLine(Stream, comment + warningMessage);
                IntSaveKey(Stream, null, root);
            }
            // modified is cleared only if writing finished without an exception.
            modified = false;
        }
        finally
        {
            AfterSave();
        }
    }
    /**
     * Does nothing and reports success; Loaded calls it when path is set.
     */
    public boolean Load() throws IOException
    {
        return true;
    }
    /**
     * Moves the child named ValueName from Key under NewKey; both must already exist, and a false
     * result leaves the tree unchanged.
     */
    public boolean MoveEntry(String Key, String ValueName, String NewKey)
    {
        String S = currentKey;
        MCTreeItem E, E1;
        if (OpenKey(Key, false))
        {
            E = curEntry.GetValue(ValueName);
            // On success the cursor stays on Key instead of being restored.
            // the root is no entry GetValueEntry gives; a missing key takes nothing
            E1 = NewKey.equals(String.valueOf(delimiter)) ? root : GetValueEntry(NewKey, null);
            if (E != null && E1 != null)
            {
                E.SetParent(E1);
                return true;
            }
        }
        OpenKey(S, false);
        return false;
    }
    /**
     * Copies the entry for Key and ValueName, or the whole root when Key is the delimiter and
     * ValueName is null, into NewTree through DubFrom with both flags passed on. The target comes
     * from NewTree.CreateValue, which moves NewTree's cursor. The result is false only when
     * DubFrom returns false, so a missing source still returns true.
     */
    public boolean CopyToDataTree(String Key, String ValueName, MCDataTree NewTree, String NewKey, boolean CopySubKeys, boolean CopyValue)
    {
        boolean r = true;
        MCTreeItem E, E1;
        if (Key . equals(String.valueOf(delimiter)) && ValueName == null)
            E = root;
        else
            E = GetValueEntry(Key, ValueName);
        if (E != null)
        {
            // a key copied to the root goes into the root itself
            if (NewKey.equals(String.valueOf(delimiter)) && ValueName == null)
                E1 = NewTree.root;
            else
                E1 = NewTree.CreateValue(NewKey, ValueName);
            if (E1 != null)
            {
                r = r && E1.DubFrom(E, CopySubKeys, CopyValue);
            }
        }
        return r;
    }
    public boolean CopyEntry(String Key, String ValueName, String NewKey, boolean CopySubKeys, boolean CopyValue)
    {
        // Source and target here share one cursor, which CreateValue moves to NewKey.
        return CopyToDataTree(Key, ValueName, this, NewKey, CopySubKeys, CopyValue);
    }
    /**
     * Moves the cursor to aKey, creating missing keys when CanCreate is set, and returns whether
     * it got there. A null key, or one equal to currentKey ignoring case and outer spaces, changes
     * nothing. Absolute paths start at the root and relative ones at curEntry, and each segment is
     * looked up in turn. On false the cursor may be left partway, e.g. "\A\B" with only A present
     * and no creation leaves it on "\A\", so callers save and reopen currentKey.
     */
    public boolean OpenKey(String aKey, boolean CanCreate)
    {
        if (aKey == null)
            return true;
        if (aKey . toLowerCase().trim().equals(currentKey.toLowerCase().trim()))
        {
            return true;
        }
        String S;
        String Key;
        int i;
        int z;
        MCTreeItem CE;
        Key = aKey;
        // Simple mode resolves the rest of the path as one name directly under the root, so it
        // never goes more than one level deep.
        if (simple)
        {
            curEntry = root;
            currentKey = "" + delimiter;
            if (Key . charAt(0) == delimiter)
            {
                Key = Key.substring(2, Key . length());
            }
            CE = root . GetValue(Key);
            if (CE != null)
            {
                curEntry = CE;
                currentKey = delimiter + Key;
                return true;
            }
            if (CanCreate)
            {
                CE = new MCTreeItem();
                CE.FIsKey = true;
                CE.FValueName = Key;
                CE.SetParent(root);
                modified = true;
                curEntry = CE;
                currentKey = delimiter + Key;
                return true;
            }
            return false;
        }
        if (Key != null && Key . length() > 0 && Key . charAt(0) == delimiter)
        {
            curEntry = root;
            currentKey = "" + delimiter;
            CE = root;
            Key = Key . substring(1, Key . length());
        }
        else
        {
            CE = curEntry;
            if (currentKey.charAt(currentKey.length() - 1) != delimiter)
                currentKey = currentKey + delimiter;
        }
        // An empty remainder leaves the cursor on the root for "\" itself, and where it was for
        // "".
        if (Key . length() < 1)
            return true;
        if (Key . charAt(Key . length() - 1) == delimiter)
            Key = Key . substring(0, Key . length() - 1);
        do
        {
            i = -1;
            for (z=0;z < Key . length();z++)
            {
                if (Key . charAt(z) == delimiter)
                {
                    i = z;
                    break;
                }
            }
            if (i > -1)
            {
                S = Key.substring(0, i);
                // Two delimiters in a row give an empty segment and fail after the earlier
                // segments have already moved the cursor.
                if (S . length() < 1)
                    return false;
                Key = Key.substring(i + 1);
            }
            else
            {
                S = Key;
                Key = "";
            }
            CE = CE . GetValue(S);
            if (CE == null)
            {
                if (!CanCreate)
                    return false;
                currentKey = currentKey + S + delimiter;
                CE = new MCTreeItem();
                CE.FIsKey = true;
                CE.FValueName = S;
                CE.SetParent(curEntry);
                modified = true;
            }
            else if (!CE.FIsKey)
            {
                // A value in the way is turned into a key only when creating, and its value data
                // is not touched.
                if (!CanCreate)
                    return false;
                CE.FIsKey = true;
                modified = true;
                currentKey = currentKey + S + delimiter;
            }
            else
            {
                currentKey = currentKey + S + delimiter;
            }
            curEntry = CE;
        } while (!(Key . length() < 1));
        if (currentKey . length() > 1 && currentKey . charAt(currentKey . length() - 2) == delimiter)
            currentKey = currentKey . substring(0, currentKey . length() - 1);
        return true;
    }
    /**
     * Gives the last segment of the full path, e.g. "\A\B" gives "B" and the root gives ""; a path
     * with no delimiter comes back whole.
     */
    public String OwnKey(String Key)
    {
        String t,t1;
        int l,l1;
        int z;
        t = FullKey(Key);
        l = t . length();
        l1 = -1;
        for (z=l-1;z >= 0;z--)
        {
            if (t.charAt(z) == delimiter)
            {
                l1 = z;
                break;
            }
        }
        if (l1 < 0)
            return t;
        t1 = t.substring(l1 + 1);
        return t1;
    }
    /**
     * e.g. "\A\B" gives "\A", while "\A" or a path with no delimiter gives the root "\".
     */
    public String ParentKey(String Key)
    {
        String t;
        int z, l, l1;
        t = FullKey(Key);
        l = t . length();
        l1 = -1;
        for (z=l-1;z >= 0;z--)
        {
            if (t.charAt(z) == delimiter)
            {
                l1 = z;
                break;
            }
        }
        if (l1 <= 0)
            return "" + delimiter;
        return t . substring(0, l1);
    }
    // The Read methods give the value back through what the caller hands in.
    public boolean ReadBool(String Key, String ValueName, boolean DefValue, BooleanHolder Value)
    {
        MCTreeItem E;
        // DefValue is stored first and stays unless a boolean or int is found; an int gives true
        // when it is nonzero, e.g. 2 gives true and 0 gives false.
        Value.setB(DefValue);
        E = GetValueEntry(Key, ValueName);
        if (E != null)
        {
            if (E.FValueData.ValueType == 1)
            {
                Value.setB(E.FValueData.BoolValue);
                return true;
            }
            if (E.FValueData.ValueType == 2)
            {
                Value.setB(E.FValueData.IntValue != 0);
                return true;
            }
        }
        return false;
    }
    /**
     * Ints are returned as stored, and byte or wide strings are parsed, e.g. "42" gives 42. A
     * string that doesn't parse sets 0, not DefValue, and returns false; a missing entry or
     * another type sets DefValue.
     */
    public boolean ReadInteger(String Key, String ValueName, int DefValue, IntegerHolder Value)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null)
        {
            if (E.FValueData.ValueType == 2)
            {
                Value.setI(E.FValueData.IntValue);
                return true;
            }
            if (E.FValueData.ValueType == 3)
            {
                try
                {
                    Value.setI(Integer.parseInt(EncodeAnsiString(E.FValueData.StrValue)));
                    return true;
                }
                catch (NumberFormatException e)
                {
                    Value.setI(0);
                }
            }
            else if (E.FValueData.ValueType == 7)
            {
                try
                {
                    Value.setI(Integer.parseInt(E.FValueData.WideStrValue));
                    return true;
                }
                catch (NumberFormatException e)
                {
                    Value.setI(0);
                }
            }
            else
            {
                Value.setI(DefValue);
            }
        }
        else
        {
            Value.setI(DefValue);
        }
        return false;
    }
    /**
     * Only byte-string lists qualify; Strings is cleared and filled with copies, so later changes
     * to them leave the tree alone.
     */
    public boolean ReadMultiString(String Key, String ValueName, Vector Strings)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null && E.FValueData.ValueType == 4)
        {
            Strings.removeAllElements();
            for (int i=0;i < E.FValueData.MStrValue.size();i++)
            {
                byte[] src = (byte[])E.FValueData.MStrValue.elementAt(i);
                byte[] b = new byte[src . length];
                System.arraycopy(src, 0, b, 0, src . length);
                Strings.addElement(b);
            }
            return true;
        }
        return false;
    }
    /**
     * A missing entry or a type other than a wide-string list returns false and leaves Strings
     * untouched.
     */
    public boolean ReadMultiWideString(String Key, String ValueName, Vector Strings)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null && E.FValueData.ValueType == 8)
        {
            Strings.removeAllElements();
            for (int i=0;i < E.FValueData.MWideStrValue.size();i++)
            {
                Strings.addElement(new String(( String)E.FValueData.MWideStrValue.elementAt(i)));
            }
            return true;
        }
        return false;
    }
    /**
     * Renders most types as text: lists through Vector.toString, e.g. wide items x and y give "[x,
     * y]"; byte strings char by char; ints in decimal; booleans as "true" or "false"; binary in
     * the hex form Data2Str makes. Other types and missing entries give DefValue and false.
     */
    public boolean ReadWideString(String Key, String ValueName, String DefValue, ObjectHolder Value)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null)
        {
            if (E.FValueData.ValueType == 4)
            {
                Value.setCargo(E.FValueData.MStrValue.toString());
                return true;
            }
            if (E.FValueData.ValueType == 8)
            {
                Value.setCargo(E.FValueData.MWideStrValue.toString());
                return true;
            }
            if (E.FValueData.ValueType == 3)
            {
                Value.setCargo(EncodeAnsiString(E.FValueData.StrValue));
                return true;
            }
            if (E.FValueData.ValueType == 7)
            {
                Value.setCargo(E.FValueData.WideStrValue);
                return true;
            }
            if (E.FValueData.ValueType == 2)
            {
                Value.setCargo(String.valueOf(E.FValueData.IntValue));
                return true;
            }
            if (E.FValueData.ValueType == 1)
            {
                if (E.FValueData.BoolValue)
                    Value.setCargo("true");
                else
                    Value.setCargo("false");
                return true;
            }
            if (E.FValueData.ValueType == 5)
            {
                Value.setCargo(Data2Str(E.FValueData.DataValue));
                return true;
            }
        }
        Value.setCargo(DefValue);
        return false;
    }
    /**
     * Reuses ReadWideString and turns its text into bytes with DecodeAnsiString, so chars above
     * 255 keep only their low byte; on failure the caller gets DefValue itself.
     */
    public boolean ReadString(String Key, String ValueName, byte[] DefValue, ObjectHolder Value)
    {
        if (ReadWideString(Key, ValueName, "", Value))
        {
            Value.setCargo(DecodeAnsiString((String)Value.getCargo()));
            return true;
        }
        Value.setCargo(DefValue);
        return false;
    }
    public boolean ReadBinary(String Key, String ValueName, byte[] Buffer)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        // Returns true for any binary entry, even one with no data, in which case Buffer is left
        // as it was.
        if (E != null && E.FValueData.ValueType == 5)
        {
            // the caller's buffer gets a copy of the data, as much as it holds
            if (E.FValueData.DataValue != null)
                System.arraycopy(E.FValueData.DataValue, 0, Buffer, 0, Math.min(Buffer.length, E.FValueData.DataValue.length));
            return true;
        }
        return false;
    }
    public boolean RenameKey(String Key, String NewName)
    {
        MCTreeItem E = GetValueEntry(Key, null);
        if (E != null && E != root)
        {
            // a new name, not a path, and no sibling key of that name
            if (NewName . indexOf(delimiter) >= 0)
                return false;
            // The sibling path is Key up to and including its last delimiter plus NewName, e.g.
            // renaming "\A\B" to "C" checks "\A\C"; only keys count there, because KeyExists
            // rejects values.
            if (KeyExists(Key.substring(0, Key.lastIndexOf(delimiter) + 1) + NewName))
            {
                return false;
            }
            E . FValueName = NewName;
            modified = true;
            return true;
        }
        return false;
    }
    public boolean RenameValue(String Key, String ValueName, String NewName)
    {
        MCTreeItem E = GetValueEntry(Key, ValueName);
        // Refused when Key already has an entry named NewName or when NewName contains the
        // delimiter.
        if (E != null && E != root && GetValueEntry(Key, NewName) == null)
            if (NewName . indexOf(delimiter) < 0)
            {
                E . FValueName = NewName;
                modified = true;
                return true;
            }
        return false;
    }
    /**
     * Does nothing and reports success; the Write methods, ClearKey and setDelimiter call it when
     * lazyWrite is off.
     */
    public boolean Save() throws IOException
    {
        return true;
    }
    public void SetValueType(String Key, String ValueName, byte NewType)
    {
        // CreateValue leaves the cursor on Key when it succeeds; list types get an empty list so
        // items can be added later, and modified is set even if Key could not be opened.
        MCTreeItem E = CreateValue(Key, ValueName);
        if (E != null)
        {
            E . Invalidate();
            E.FValueData.ValueType = NewType;
            if (NewType == 4)
                E.FValueData.MStrValue = new Vector();
            if (NewType == 8)
                E.FValueData.MWideStrValue = new Vector();
        }
        modified = true;
    }
    public int SubKeysCount(String Key)
    {
        int r = -1;
        Vector sl = new Vector();
        // -1 comes only from a failed EnumSubKeys; since that call creates a missing key, a new
        // key counts 0 and the cursor ends on it.
        if (EnumSubKeys(Key, sl))
            r = sl . size();
        return r;
    }
    public boolean ValueExists(String Key, String ValueName)
    {
        String S = currentKey;
        boolean r = false;
        if (OpenKey(Key, false))
        {
            // Only a child that is not a key counts, so a subkey with the same name gives false.
            MCTreeItem E = curEntry.GetValue(ValueName);
            if (E != null && !E.FIsKey)
                r = true;
        }
        OpenKey(S, false);
        return r;
    }
    public int ValuesCount(String Key)
    {
        int r = -1;
        Vector sl = new Vector();
        // Works like SubKeysCount but for children that are not keys.
        if (EnumValues(Key, sl))
            r = sl . size();
        return r;
    }
    public boolean WriteBinary(String Key, String ValueName, byte[] Buffer, int BufferLen) throws IOException
    {
        if (simple)
        {
            return false;
        }
        // Each Write method follows this pattern: remember the cursor, open Key with creation, let
        // CreateValue(null, ...) make or reset the entry there, fill in type and data, save unless
        // lazyWrite is set, then reopen the remembered key.
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 5;
        // The tree keeps the caller's array itself, so later changes to Buffer show in the tree.
        E.FValueData.DataValue = Buffer;
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public boolean WriteBool(String Key, String ValueName, boolean Value) throws IOException
    {
        if (simple)
        {
            return false;
        }
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 1;
        E.FValueData.BoolValue = Value;
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    /**
     * Unlike the boolean, binary and multi-string writers, this one also works in simple mode.
     */
    public boolean WriteInteger(String Key, String ValueName, int Value) throws IOException
    {
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 2;
        E.FValueData.IntValue = Value;
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public boolean WriteMultiString(String Key, String ValueName, Vector Strings) throws IOException
    {
        if (simple)
        {
            return false;
        }
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 4;
        E.FValueData.MStrValue = new Vector();
        // Each byte array is copied, so the caller can reuse its arrays; the Vector must hold
        // byte[] items.
        for (int i=0;i < Strings.size();i++)
        {
            byte[] src = (byte[])Strings.elementAt(i);
            byte[] b = new byte[src . length];
            System.arraycopy(src, 0, b, 0, src . length);
            E.FValueData.MStrValue.addElement(b);
        }
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public boolean WriteMultiWideString(String Key, String ValueName, Vector Strings) throws IOException
    {
        if (simple)
        {
            return false;
        }
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 8;
        for (int i=0;i < Strings.size();i++)
        {
            // Items are added as new String copies, in the order Strings holds them.
            E.FValueData.MWideStrValue.addElement(new String((String)Strings.elementAt(i)));
        }
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public boolean WriteString(String Key, String ValueName, byte[] Value) throws IOException
    {
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 3;
        // The bytes are copied into the tree, so the caller keeps its own array.
        E.FValueData.StrValue = new byte[Value . length];
        System.arraycopy(Value, 0, E.FValueData.StrValue, 0, Value . length);
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public boolean WriteWideString(String Key, String ValueName, String Value) throws IOException
    {
        String S = currentKey;
        if (!OpenKey(Key, true))
        {
            OpenKey(S, false);
            return false;
        }
        MCTreeItem E = CreateValue(null, ValueName);
        E.FValueData.ValueType = 7;
        // Stored as given; a text save writes it as UTF-8 after the marker, and a binary save as
        // two bytes per char.
        E.FValueData.WideStrValue = Value;
        modified = true;
        if (!lazyWrite)
            Save();
        OpenKey(S, false);
        return true;
    }
    public MCDataTree()
    {
        root = new MCTreeItem();
        delimiter = '\\';
        currentKey = "" + delimiter;
        curEntry = root;
        lazyWrite = true;
        comment = ";";
        divChar = '=';
        simple = false;
        modified = false;
        binaryMode = false;
        path = "";
    }
    public void setCurrentKey(String newValue)
    {
        // Opens the key with creation, so setting a path that doesn't exist creates it.
        if (currentKey != newValue)
            OpenKey(newValue, true);
    }
    public String getCurrentKey()
    {
        return currentKey;
    }
    public void setComment(String newValue)
    {
        comment = newValue;
    }
    public String getComment()
    {
        return comment;
    }
    public boolean Modified()
    {
        return modified;
    }
    public boolean getBinaryMode()
    {
        return binaryMode;
    }
    public void setBinaryMode(boolean val)
    {
        binaryMode = val;
    }
    public void setDelimiter(char newValue) throws IOException
    {
        if (delimiter != newValue)
        {
            delimiter = newValue;
            if (curEntry == root)
                currentKey = delimiter + currentKey;
            if (!lazyWrite)
                Save();
        }
    }
    public char getDelimiter()
    {
        return delimiter;
    }
    public void setDivChar(char newValue)
    {
        divChar = newValue;
    }
    public char getDivChar()
    {
        return divChar;
    }
    public void setLazyWrite(boolean newValue)
    {
        if (lazyWrite != newValue)
        {
            lazyWrite = newValue;
        }
    }
    public boolean getLazyWrite()
    {
        return lazyWrite;
    }
    public void setPath(String newValue)
    {
        // The test reduces to newValue != null, so setPath(null) keeps the old path.
        if ((path != null && newValue != null && path != newValue) || newValue != null)
        {
            path = newValue;
        }
    }
    public String getPath()
    {
        return path;
    }
    /**
     * Unlike LoadFromStream, it neither clears the tree nor calls the load hooks: what is read is
     * merged below KeyName and overwrites plain values of the same name.
     */
    public void LoadKeyFromStream(DataInputStream F, String KeyName) throws java.lang.Exception
    {
        Vector SL = new Vector();
        if (binaryMode)
        {
            IntLoadBinKey(F, KeyName);
        }
        else
        {
            LoadListFromStream(SL, F);
            IntLoadKey(SL, 0, KeyName);
        }
    }
    /**
     * The header uses the key's own name rather than its full path, so subkeys are written
     * relative to it, e.g. key "\A\B" with child C gives "[B]" and "[B\C]". A missing key writes
     * nothing, and the cursor is restored in every case.
     */
    public void SaveKeyToStream(DataOutputStream F, String KeyName) throws java.lang.Exception
    {
        String S = currentKey;
        try
        {
            if (OpenKey(KeyName, false))
            {
                if (binaryMode)
                    IntSaveBinKey(F, curEntry.FValueName, curEntry);
                else
                    IntSaveKey(F, curEntry.FValueName, curEntry);
            }
        }
        finally
        {
            OpenKey(S, false);
        }
    }
    public boolean getSimple()
    {
        return simple;
    }
    public boolean isModified()
    {
        return modified;
    }
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }
    /**
     * SaveToStream writes it in text mode as the first line, after the comment prefix, and null
     * leaves that line out; binary output and SaveKeyToStream never include it.
     */
    public String warningMessage = "Automatically generated file. DO NOT MODIFY!!!";
    public String getWarningMessage()
    {
        return warningMessage;
    }
    public void setWarningMessage(String warningMessage)
    {
        this.warningMessage = warningMessage;
    }
}
