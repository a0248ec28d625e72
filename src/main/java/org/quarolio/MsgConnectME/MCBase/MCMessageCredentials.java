/*
 * Keeps a user name and a password and converts them to and from a fixed 32-byte stream record,
 * with 16 zero-padded bytes for each. writeNullToStream writes an all-zero record of the same
 * size, so a reader always consumes 32 bytes.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.io.IOException;

import org.quarolio.MsgConnectME.MCStream;

public class MCMessageCredentials {
    // Fields
    private String userName = null;

    private String password = null;


    /**
     * Both values go through the setters, so a null becomes "" and a string longer than 15
     * characters throws ArrayIndexOutOfBoundsException.
     */
    public MCMessageCredentials(String userName, String password) throws NullPointerException {
        super();
        setUserName(userName);
        setPassword(password);
    }

    public static void writeNullToStream(MCStream outStream) throws IOException {
        // 32 NULL-bytes is used, 16 for user name & 16 for password
        byte[] b = new byte[32];
        outStream.write(b, 0, b.length);
    }

    public void writeToStream(MCStream outStream) throws IOException {
        int i;
        // 16 bytes for user name
        byte[] buf = new byte[16];
        byte[] b = userName.getBytes();
        // At most 16 bytes are copied and the rest of buf stays zero; for example, "bob" gives 3
        // bytes followed by 13 zeros.
        for (i = 0; (i < b.length) && (i <= 15); i++) {
            buf[i] = b[i];
        }
        outStream.write(buf, 0, 16);
        // 16 bytes for password
        b = password.getBytes();
        // buf has to be cleared here, or leftover user-name bytes would trail a shorter password.
        for (i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        for (i = 0; (i < b.length) && (i <= 15); i++) {
            buf[i] = b[i];
        }
        outStream.write(buf, 0, 16);
    }

    public void readFromStream(MCStream inStream) throws IOException {
        int i;
        byte[] buf = new byte[16];

        // 16 bytes for user name
        inStream.read(buf, 0, 16);
        // The name ends at the first zero byte, or after all 16 bytes if none is zero.
        for (i = 0; (i < buf.length) && (buf[i] != 0); i++) ; // get string length
        userName = new String(buf, 0, i);
        // 16 bytes for password
        inStream.read(buf, 0, 16);
        for (i = 0; (i < buf.length) && (buf[i] != 0); i++) ; // get string length
        password = new String(buf, 0, i);
    }

    /**
     * Method sets the User Name.
     */
    public void setUserName(String userName) throws NullPointerException {
        if (userName == null) userName = "";
        if (userName.length() > 15)
            throw new ArrayIndexOutOfBoundsException("Too big user name.");
        this.userName = userName;
    }

    /**
     * Method returns the User Name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Method sets the Password.
     */
    public void setPassword(String password) throws NullPointerException {
        if (password == null) password = "";
        if (password.length() > 15)
            throw new ArrayIndexOutOfBoundsException("Too big password.");
        this.password = password;
    }

    /**
     * Method returns the Password
     */
    public String getPassword() {
        return password;
    }


    public Object clone() {
        // The copy is built through the constructor, so the same null and length rules apply to
        // it.
        MCMessageCredentials cred = new MCMessageCredentials(userName, password);
        return cred;
    }
}
