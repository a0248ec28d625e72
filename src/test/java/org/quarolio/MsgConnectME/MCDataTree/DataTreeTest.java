/*
 * Tests of MCDataTree storage: values of every type are written under a key path, the tree is
 * saved to a byte stream and loaded into a fresh tree, first as text and then as binary, and every
 * value is read back unchanged. reload is the shared round trip, and the save and the load must
 * use the same mode because the two formats differ. The other tests cover null payloads, text
 * lines without a name separator, comment marks, reading a digit string as a number, and key
 * editing: rename, move, copy, delete, and the current-key cursor that null and relative keys
 * resolve against.
 */
package org.quarolio.MsgConnectME.MCDataTree;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.quarolio.MsgConnectME.BooleanHolder;
import org.quarolio.MsgConnectME.IntegerHolder;
import org.quarolio.MsgConnectME.ObjectHolder;

/** The data tree, its values saved and loaded as text and binary, and the rules of its keys. */
public class DataTreeTest {
    /**
     * Two of the bytes are above 127 and need a cast, so the data must keep values with the high
     * bit set (200 is stored as -56) in both formats.
     */
    static final byte[] BYTES = {1, 2, (byte) 200, (byte) 255};
    /**
     * A leading backslash makes the path absolute from the root, and the accented letter checks
     * that key names keep non-ASCII characters through the text format.
     */
    static final String KEY = "\\Réglages\\Pumpe";

    /**
     * Sets the mode on the original tree as a side effect, so each call fixes the format of its
     * own save; the copy must be put in the same mode before LoadFromStream or it would parse the
     * bytes in the other format.
     */
    static MCDataTree reload(MCDataTree tree, boolean binary) throws Exception {
        tree.setBinaryMode(binary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tree.SaveToStream(new DataOutputStream(out));
        MCDataTree copy = new MCDataTree();
        copy.setBinaryMode(binary);
        copy.LoadFromStream(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        return copy;
    }

    @Test
    public void everyTypeSavedAndLoadedAsTextAndBinary() throws Exception {
        MCDataTree tree = new MCDataTree();
        tree.WriteBool(KEY, "on", true);
        tree.WriteInteger(KEY, "speed", -1450);
        // String values are byte arrays, and ISO-8859-1 gives one byte per character, so each é
        // becomes a single byte above 127.
        tree.WriteString(KEY, "name", "Pompe \u00e9t\u00e9".getBytes("ISO-8859-1"));
        // The empty middle entry checks that an empty element is kept in place, so the list still
        // reads back as three items with the empty one second.
        tree.WriteMultiString(KEY, "list", new Vector<>(Arrays.asList("a".getBytes(), new byte[0], "c\u00e9".getBytes("ISO-8859-1"))));
        tree.WriteBinary(KEY, "data", BYTES, BYTES.length);
        // Wide strings are Java Strings, and the euro sign lies outside ISO-8859-1, so this value
        // needs full Unicode in both formats.
        tree.WriteWideString(KEY, "wide", "\u20ac 12 \u00e9");
        // Written to the parent of KEY, so one key holds both a subkey and its own values.
        tree.WriteMultiWideString("\\R\u00e9glages", "wides", new Vector<>(Arrays.asList("x", "\u20acy")));
        // Each pass reloads from the same original tree: text first, then binary.
        for (boolean binary : new boolean[] {false, true}) {
            MCDataTree t = reload(tree, binary);
            BooleanHolder b = new BooleanHolder();
            assertTrue(t.ReadBool(KEY, "on", false, b));
            assertTrue(b.getB());
            IntegerHolder i = new IntegerHolder();
            assertTrue(t.ReadInteger(KEY, "speed", 0, i));
            assertEquals(-1450, i.getI());
            ObjectHolder s = new ObjectHolder(null);
            assertTrue(t.ReadString(KEY, "name", null, s));
            assertArrayEquals("Pompe \u00e9t\u00e9".getBytes("ISO-8859-1"), (byte[]) s.getCargo());
            Vector<Object> list = new Vector<>();
            assertTrue(t.ReadMultiString(KEY, "list", list));
            assertEquals(3, list.size());
            assertArrayEquals(new byte[0], (byte[]) list.get(1));
            assertArrayEquals("c\u00e9".getBytes("ISO-8859-1"), (byte[]) list.get(2));
            // The buffer is exactly as long as the four bytes written, and ReadBinary fills this
            // array that the caller supplies.
            byte[] buffer = new byte[4];
            assertTrue(t.ReadBinary(KEY, "data", buffer));
            assertArrayEquals(BYTES, buffer);
            ObjectHolder w = new ObjectHolder(null);
            assertTrue(t.ReadWideString(KEY, "wide", "", w));
            assertEquals("\u20ac 12 \u00e9", w.getCargo());
            Vector<Object> wides = new Vector<>();
            assertTrue(t.ReadMultiWideString("\\R\u00e9glages", "wides", wides));
            assertEquals(Arrays.asList("x", "\u20acy"), wides);
        }
    }

    @Test
    public void nullPayloadsAndALineWithoutSeparator() throws Exception {
        MCDataTree tree = new MCDataTree();
        // A null payload with length 0 must still create the value, as the binary reload shows.
        tree.WriteBinary("\\A", "none", null, 0);
        tree.WriteWideString("\\A", "nothing", null);
        MCDataTree t = reload(tree, true);
        assertTrue(t.ValueExists("\\A", "none"));
        assertTrue(t.ValueExists("\\A", "nothing"));

        MCDataTree text = new MCDataTree();
        // The second line has no name separator, so its name is not known in advance and is taken
        // from EnumValues; the whole line becomes the value.
        text.LoadFromStream(new DataInputStream(new ByteArrayInputStream("[A]\r\nfree text\r\n".getBytes())));
        Vector<Object> names = new Vector<>();
        text.EnumValues("\\A", names);
        ObjectHolder v = new ObjectHolder(null);
        assertTrue(text.ReadWideString("\\A", (String) names.get(0), "", v));
        assertEquals("free text", v.getCargo());

        // a string of digits reads as a number; a line shorter than a two-char comment mark loads
        tree.WriteString("\\A", "count", "12".getBytes());
        IntegerHolder i = new IntegerHolder();
        assertTrue(tree.ReadInteger("\\A", "count", 0, i));
        assertEquals(12, i.getI());
        MCDataTree marked = new MCDataTree();
        // The mark is set before loading, so the comment line is skipped, while the line x, one
        // character long, is shorter than the mark and still loads.
        marked.setComment("//");
        marked.LoadFromStream(new DataInputStream(new ByteArrayInputStream("[A]\r\n// note\r\nx\r\n".getBytes())));
        // The unnamed line x, third in the text after the section header and the comment, is read
        // under the name "3".
        assertTrue(marked.ReadWideString("\\A", "3", "", v));
        assertEquals("x", v.getCargo());
    }

    @Test
    public void renameMoveCopyAndDelete() throws Exception {
        MCDataTree t = new MCDataTree();
        t.WriteInteger("\\A\\B", "v", 1);
        t.WriteInteger("\\A\\D", "x", 2);
        // rename: a plain name, not a taken one, not a path
        assertTrue(t.RenameKey("\\A\\B", "C"));
        assertTrue(t.KeyExists("\\A\\C"));
        // D is already taken by a sibling under \A, so the rename is refused and C keeps its name.
        assertFalse(t.RenameKey("\\A\\C", "D"));
        // A new name with a backslash would be a path and is refused.
        assertFalse(t.RenameKey("\\A\\C", "E\\F"));
        assertTrue(t.RenameValue("\\A\\C", "v", "w"));
        assertTrue(t.ValueExists("\\A\\C", "w"));
        // Renaming a value to its own name is refused, not treated as a no-op.
        assertFalse(t.RenameValue("\\A\\D", "x", "x"));

        // move: to a key, to the root; not to a missing key
        assertFalse(t.MoveEntry("\\A\\C", "w", "\\Nowhere"));
        assertTrue(t.ValueExists("\\A\\C", "w"));
        assertTrue(t.MoveEntry("\\A\\C", "w", "\\A\\D"));
        assertTrue(t.ValueExists("\\A\\D", "w"));
        // A bare backslash names the root key, and a value can live there.
        assertTrue(t.MoveEntry("\\A\\D", "w", "\\"));
        assertTrue(t.ValueExists("\\", "w"));

        // copy: a key into its own subtree, a key to another tree's root
        assertTrue(t.CopyEntry("\\A", null, "\\A\\D\\Copy", true, true));
        assertTrue(t.ValueExists("\\A\\D\\Copy\\D", "x"));
        MCDataTree other = new MCDataTree();
        // With a null value name the whole key is copied, and its children C and D, not A itself,
        // land under the other tree's root in that order.
        assertTrue(t.CopyToDataTree("\\A", null, other, "\\", true, true));
        Vector<Object> keys = new Vector<>();
        other.EnumSubKeys("\\", keys);
        assertEquals(Arrays.asList("C", "D"), keys);

        // delete the open key: the cursor goes to its parent, where the next write lands
        assertTrue(t.OpenKey("\\A\\D", false));
        assertTrue(t.Delete("\\A\\D", null));
        assertFalse(t.KeyExists("\\A\\D"));
        // The cursor is the parent, written with a trailing backslash.
        assertEquals("\\A\\", t.getCurrentKey());
        // A null key means the current key, which is \A after the delete.
        t.WriteInteger(null, "here", 3);
        assertTrue(t.ValueExists("\\A", "here"));
        assertTrue(t.Delete("\\A", "here"));
        assertFalse(t.ValueExists("\\A", "here"));

        // keys relative to the current one
        assertTrue(t.OpenKey("\\", false));
        // A path without a leading backslash is resolved against the current key, here the root.
        assertTrue(t.OpenKey("A", false));
        assertEquals("\\A\\", t.getCurrentKey());
        // FullKey joins the current key and the relative name and leaves no trailing backslash.
        assertEquals("\\A\\C", t.FullKey("C"));
        assertEquals("\\A", t.ParentKey("\\A\\C"));
    }
}
