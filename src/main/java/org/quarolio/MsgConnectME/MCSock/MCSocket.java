package org.quarolio.MsgConnectME.MCSock;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCReturnedDataBuffer;

/**
 * Base for the socket wrappers. It keeps endpoint, proxy and state settings; descendants do the
 * I/O over the SocketConnection held in socket.
 */
public abstract class MCSocket
{
    /**
     * The size of datagram packet used by UDP-based MCSocket descendants.
     */
    public static final int    DATAGRAM_PACKET_SIZE      = 512;
    
    /**
     * Direction of socket creation: the socket was initialized for outgoing connection.
     */
    public static final byte   isdOutgoing               = 0;
    /**
     * Direction of socket creation: the socket was initialized for incoming connection
     * i.e. accepted one.
     */
    public static final byte   isdIncoming               = 1;

    /**
     * Describes the state of the socket: the socket is closed.
     */
    public static final byte   issNotASocket             = 0;
    /**
     * Describes the state of the socket: the socket is being initialized.
     */
    public static final byte   issInitializing           = 1;
    /**
     * Describes the state of the socket: the socket is initialized.
     */
    public static final byte   issInitialized            = 2;
    /**
     * Describes the state of the socket: the socket is bound.
     */
    public static final byte   issBound                  = 3;
    /**
     * Describes the state of the socket: the socket is connected.
     */
    public static final byte   issConnected              = 4;
    /**
     * Describes the state of the socket: the server socket is listening
     * for incoming connections.
     */
    public static final byte   issListening              = 5;
    /**
     * Describes the state of the socket: the socket was open and is now disconnected.
     */
    public static final byte   issDisconnected           = 6;

    /**
     * Describes the type of the socket: the socket provides reliable stream-based
     * communication.
     */
    public static final byte   istStream                 = 1;
    /**
     * Describes the type of the socket: the socket provides unreliable datagram
     * communication.
     */
    public static final byte   istDatagram               = 2;

    /**
     * Describes the side of the socket: client socket.
     */
    public static final byte   issClient                 = 0;
    /**
     * Describes the side of the socket: server socket.
     */
    public static final byte   issServer                 = 1;

    /**
     * The socket behaviour will not change depending on the direction of communication.
     */
    public static final byte   bpFlexible                = 0;
    /**
     * Prevents the socket from sending data to an undefined host in server mode.
     */
    public static final byte   bpStrict                  = 1;
    
    //
    //  Socks types
    //
    /**
     * Socks protocol version 5
     */
    public static final byte   mcSocksV5                 = (byte) 5;
    /**
     * Socks protocol version 4
     */
    public static final byte   mcSocksV4                 = (byte) 4;
    /**
     * Socks authentication modes for socksAuth: none, or user code with password.
     */
    public static final byte   saNoAuthentication        = (byte) 0;
    public static final byte   saUsercode                = (byte) 1;

    //
    //CONNECT method authentication types
    //
    public static final byte   wtaNoAuthentication       = (byte) 0;
    /**
     * Web tunnel authentication modes for webTunnelAuth.
     */
    public static final byte   wtaRequiresAuthentication = (byte) 1;

    /** Specifies the direction of the socket: outgoing or incoming. */
    protected byte             direction                 = isdOutgoing;

    /**
     * Configured local endpoint. While connected or listening, getLocalAddress and getLocalPort
     * report the live connection's values instead.
     */
    protected String           localAddress              = null;
    protected int              localPort                 = 0;

    /**
     * Configured remote endpoint. The getters report the live connection's values only while
     * connected.
     */
    protected String           remoteAddress             = null;
    protected int              remotePort                = 0;

    /** The underlying javax.microedition.io.SocketConnection object. */
    protected SocketConnection socket                    = null;

    protected boolean          useSlowConnection         = false;
    protected String           parameters                = null;

    /**
     * One of the iss* constants. setState never stores issDisconnected.
     */
    protected byte             state                     = issNotASocket;
    /**
     * istStream or istDatagram once setSocketType has run; 0 until then.
     */
    protected byte             socketType                = 0;

    //socks
    protected boolean          useSocks                  = false;
    protected String           socksServer               = null;
    /**
     * 1080 is the standard Socks port. The default version is 5, matching mcSocksV5.
     */
    protected int              socksPort                 = 1080;
    protected byte             socksVersion              = mcSocksV5;
    protected byte             socksAuth                 = saNoAuthentication;
    protected String           socksUserCode             = null;
    protected String           socksPassword             = null;

    //web tunneling
    protected boolean          useWebTunneling           = false;
    protected String           webTunnelAddress          = null;
    protected int              webTunnelPort             = 3128;
    protected byte             webTunnelAuth             = wtaNoAuthentication;
    protected String           webTunnelUserId           = null;
    protected String           webTunnelPassword         = null;

    /**
     * Any bytes held here count as pending input in hasBufferedIncomingData.
     */
    protected MCReturnedDataBuffer returnedDatabuffer    = new MCReturnedDataBuffer();

    protected void setSocketType(byte type) throws EMCError
    {
        // Only istStream or istDatagram are accepted. Anything else throws WrongSocketState and
        // leaves socketType unchanged.
        if (type != istStream && type != istDatagram)
            throw new EMCError(EMCError.WrongSocketState);
        socketType = type;
    }

    public byte getSocketType()
    {
        return socketType;
    }

    /**
     * The base version always reports no pending data.
     */
    public synchronized boolean available() throws IOException { return false; };

    /**
     * Initializes the socket descendant.
     * @throws EMCError
     */
    public abstract void init(byte sockType) throws EMCError;
    
    /**
     * Sets the socket direction to outgoing. Descendants should override this method and establish connection using the passed
     * parameter as a timeout value.
     * @param timeout: the socket timeout value in milliseconds.
     */
    public void connect(int timeout) throws Exception
    {
        // Overrides must keep this call or set the direction themselves, or getDirection will not
        // report isdOutgoing.
        setDirection( isdOutgoing );
    }
    
    /**
     * Binds the socket. Implemented by descendants.
     */
    public abstract void bind() throws EMCError;
    
    /**
     * Sets the socket direction to incoming.
     * Descendants should switch the socket into listening mode.
     * @param backLog
     */
    public void listen( int backLog ) throws EMCError
    {
         // Overrides must keep this call or set the direction themselves, or getDirection will not
         // report isdIncoming.
         setDirection( isdIncoming );
    }
    
    public abstract void close( boolean closeListener );

    /**
     * Creates a socket object to be used for an accepted connection.
     */
    public abstract MCSocket createAcceptingSocket();

    /**
     * Accepts a connection on the listening socket and returns newly created socket.
     * @return the newly created MCSocket object
     * @throws EMCError
     */
    public abstract MCSocket accept() throws EMCError;

    /**
     * Gives descendants the possibility to process a newly accepted connection.
     * @param timeout the period for execution of the underlying read operation
     * @return
     */
    public int afterConnection(int timeout)
    {
        // The base version does no extra processing and returns 0.
        return 0;
    }

    /**
     * Read data from the read stream into the referenced byte buffer without returning it back to the stream.
     * @param b the byte buffer to be filled
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be read
     * @throws EMCError
     * @throws IOException
     * @return
     */
    public int intReceive( byte[] b, int offset, int dataLength ) throws EMCError, IOException
    {
        // Delegates with recall false, so the bytes read are consumed.
        return intReceive( b, offset, dataLength, false );
    }
    
    /**
     * Read data from the read stream into the referenced byte buffer without returning it back to the stream.
     * @param b the byte buffer to be filled
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be read
     * @throws EMCError
     * @throws IOException
     * @return
     */
    public int receive( byte[] b, int offset, int dataLength ) throws EMCError, IOException
    {
        // Delegates with recall false, so the bytes read are consumed.
        return receive( b, offset, dataLength, false );
    }

    /**
     * Read data from the read stream into the referenced byte buffer.
     * This is an internal method, which should be used by the level at which message boundaries are known.
     * @param b the byte buffer to be filled
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be read
     * @param recall read data should be returned back to the read stream of this socket (it will be available for reading
     * on next read operation).
     * @throws EMCError
     * @throws IOException
     * @return
     */
    public abstract int intReceive( byte[] b, int offset, int dataLength, boolean recall) throws EMCError, IOException;

    /**
     * Read data from the read stream into the referenced byte buffer.
     * This method is intended as a public read method.
     * @param b the byte buffer to be filled
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be read
     * @param recall read data should be returned back to the read stream of this socket (it will be available for reading
     * on next read operation).
     * @throws EMCError
     * @throws IOException
     * @return
     */
    public abstract int receive( byte[] b, int offset, int dataLength, boolean recall) throws EMCError, IOException;

    /**
     * Send data from the referenced buffer into the send stream.
     * This is an internal method, which should be used by the level at which message boundaries are known.
     * @param b byte buffer to be sent
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be sent
     * @throws EMCError
     * @throws IOException
     */
    public abstract void intSend( byte[] b, int offset, int dataLength ) throws EMCError, IOException;

    /**
     * Sends data from the referenced buffer to the send stream.
     * This method is intended as a public send method.
     * @param b byte buffer to be sent
     * @param offset the offset in the buffer
     * @param dataLength the length of the data to be sent
     * @throws EMCError
     * @throws IOException
     */
    public abstract void send( byte[] b, int offset, int dataLength ) throws EMCError, IOException;

    /**
     * Flushes buffered outgoing data.
     */
    public abstract void flush() throws EMCError;
    
    /**
     * Returns the data read from the incoming packet to the input stream of
     * the socket for later receiving.
     */
    public abstract void returnData(byte[] b, int offset, int dataLength);
    
    /**
     * Returns true if the socket already has data to be consumed.
     * @return boolean True if the socket has data. False if socket has no data.
     */
    public boolean hasBufferedIncomingData( )
    {
        try
        {
            // Data in returnedDatabuffer counts even when the stream has nothing new. available()
            // is asked only when that buffer is empty.
            return returnedDatabuffer.length() > 0 || available();
        }
        catch (IOException ex)
        {
            // A stream error is reported as "no data" rather than thrown.
            return false;
        }
    }

    /**
     * Returns true if the socket already has data for sending.
     * @return boolean True if socket has data. False if socket has no data.
     */
    public boolean hasBufferedOutgoingData( )
    {
        // The base class keeps no outgoing buffer.
        return false;
    }

    public boolean getUseSlowConnection()
    {
        return useSlowConnection;
    }

    public void setUseSlowConnection(boolean value)
    {
        useSlowConnection = value;
    }

    /**
     * Sets the parameters for connection
     * @param par
     * Parameters are specific for each protocol.
     */
    public void setParameters( String par )
    {
        parameters = par;
    }

    public String getParameters()
    {
        return parameters;
    }

    public boolean getUseSocks()
    {
        return useSocks;
    }

    public void setUseSocks(boolean value)
    {
        useSocks = value;
    }

    public String getSocksServer()
    {
        return socksServer;
    }

    public void setSocksServer(String value)
    {
        socksServer = value;
    }

    public int getSocksPort()
    {
        return socksPort;
    }

    public void setSocksPort(int value)
    {
        socksPort = value;
    }

    public byte getSocksVersion()
    {
        return socksVersion;
    }

    /**
     * Sets the version of Socks protocol to use
     * @param version
     */
    public void setSocksVersion(byte version)
    {
        socksVersion = version;
    }

    public byte getSocksAuthentication()
    {
        return socksAuth;
    }

    public void setSocksAuthentication(byte value)
    {
        socksAuth = value;
    }

    public String getSocksUserCode()
    {
        return socksUserCode;
    }

    public void setSocksUserCode(String value)
    {
        socksUserCode = value;
    }

    public String getSocksPassword()
    {
        return socksPassword;
    }

    public void setSocksPassword(String value)
    {
        socksPassword = value;
    }

    public boolean getUseWebTunneling()
    {
        return useWebTunneling;
    }

    public void setUseWebTunneling(boolean value)
    {
        useWebTunneling = value;
        // Tunneling and Socks exclude each other in this direction only. Enabling tunneling turns
        // Socks off, but setUseSocks does not clear useWebTunneling.
        if (value == true)
            setUseSocks(false);
    }

    public String getWebTunnelAddress()
    {
        return webTunnelAddress;
    }

    public void setWebTunnelAddress(String value)
    {
        webTunnelAddress = value;
    }

    public int getWebTunnelPort()
    {
        return webTunnelPort;
    }

    public void setWebTunnelPort(int value)
    {
        webTunnelPort = value;
    }

    public byte getWebTunnelAuthentication()
    {
        return webTunnelAuth;
    }

    public void setWebTunnelAuthentication(byte value)
    {
        webTunnelAuth = value;
    }

    public String getWebTunnelUserId()
    {
        return webTunnelUserId;
    }

    public void setWebTunnelUserId(String value)
    {
        webTunnelUserId = value;
    }

    public String getWebTunnelPassword()
    {
        return webTunnelPassword;
    }

    public void setWebTunnelPassword(String value)
    {
        webTunnelPassword = value;
    }

    /**
     * Sets the direction of the socket.
     * @param direction - the new value for the direction of the socket: isdOutgoing, isdIncoming
     * @throws EMCError
     */
    protected void setDirection(byte direction) throws EMCError
    {
        // Only isdOutgoing and isdIncoming are accepted. Other values throw WrongSocketType and
        // leave direction unchanged.
        if (direction != isdOutgoing && direction != isdIncoming)
            throw new EMCError(EMCError.WrongSocketType);
        this.direction = direction;
    }

    /**
     * @return byte - indicates the direction.
     */
    public byte getDirection()
    {
        return direction;
    }

    public void setLocalAddress(String address) throws EMCError
    {
        // Endpoints can change only in issNotASocket, issInitializing or issInitialized. In any
        // later state this throws WrongSocketState.
        if ((getState() != issNotASocket) && (getState() != issInitializing) && (getState() != issInitialized))
            throw new EMCError(EMCError.WrongSocketState);
        if (address == null)
            localAddress = null;
        else
            localAddress = address;
    }

    /**
     * @return String.
     */
    public String getLocalAddress() throws IOException
    {
        // The live local address is used only when socket is set and the state is connected or
        // listening.
        if (((state == issConnected) || (state == issListening)) && (socket != null))
            return socket.getLocalAddress();
        
        return localAddress;
    }

    public void setLocalPort( int port ) throws EMCError
    {
        // Same state rule as setLocalAddress.
        if ((getState() != issNotASocket) && (getState() != issInitializing) && (getState() != issInitialized))
            throw new EMCError(EMCError.WrongSocketState);
        localPort = port;
    }

    public int getLocalPort() throws IOException
    {
        if (((state == issConnected) || (state == issListening)) && (socket != null))
            return socket.getLocalPort();
        
        return localPort;
    }

    public void setRemoteAddress(String address) throws EMCError
    {
        // Same state rule as setLocalAddress.
        if ((getState() != issNotASocket) && (getState() != issInitializing) && (getState() != issInitialized))
            throw new EMCError(EMCError.WrongSocketState);
        if (address == null)
            remoteAddress = null;
        else
            remoteAddress = address;
    }

    public String getRemoteAddress( )
    {
        try
        {
            // The live address is used only while connected. In any other state the configured
            // remoteAddress is returned, which may be null.
            if ( (state == MCSocket.issConnected) && (socket != null))
                return socket.getAddress();
        }
        catch (Exception E)
        {
            // A failing lookup yields an empty string, not the configured address.
            return "";
        }
        return remoteAddress;
    }

    public void setRemotePort(int port) throws EMCError
    {
        // Same state rule as setLocalAddress.
        if ((getState() != issNotASocket) && (getState() != issInitializing) && (getState() != issInitialized))
            throw new EMCError(EMCError.WrongSocketState);
        remotePort = port;
    }

    public int getRemotePort( )
    {
        try
        {
            if ((state == MCSocket.issConnected) && (socket != null))
                return socket.getPort();
        }
        catch (Exception E)
        {
            // A failing lookup yields 0, not the configured port.
            return 0; 
        }
        return remotePort;
    }

    protected void setState(byte state) throws EMCError
    {
        // Every listed state is stored as given. issDisconnected and unknown values throw
        // WrongSocketState.
        switch (state)
        {
            case MCSocket.issNotASocket:
            case MCSocket.issInitializing:
            case MCSocket.issInitialized:
            case MCSocket.issBound:
            case MCSocket.issConnected:
            case MCSocket.issListening:
                // the disconnected state can't be set manually
                this.state = state;
                break;
            default:
                throw new EMCError(EMCError.WrongSocketState);
        }
    }

    public byte getState()
    {
        return state;
    }

    /**
     * The base hooks do nothing and report success.
     */
    public boolean preprocessIncomingData()
    {
        return true;
    }

    public boolean postprocessOutgoingData()
    {
        return true;
    }

}
