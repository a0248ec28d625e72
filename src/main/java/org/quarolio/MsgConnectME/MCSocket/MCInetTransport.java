package org.quarolio.MsgConnectME.MCSocket;

import java.util.Vector;

import org.quarolio.MsgConnectME.MCAbstractJob;
import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCBaseTransport;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCBase.ValidateCredentialsEvent;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMutex;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSock.EMCSockError;
import org.quarolio.MsgConnectME.MCSock.MCSocket;
import org.quarolio.MsgConnectME.MCSock.MCSocketFactory;
import org.quarolio.MsgConnectME.MCSock.MCStdSocketFactory;
import org.quarolio.MsgConnectME.MCThreadPool;

/**
 * The TCP/IP transport class
 */
public abstract class MCInetTransport extends MCBaseTransport {
	/**
	 * The Point-to-Point mode
	 */
	public static final byte stmP2P = 0;
	
	/**
	 * The server mode
	 */
	public static final byte stmServer = 1;
	
	/**
	 * The client mode
	 */
	public static final byte stmClient = 2;
	
	/**
	 * The amount of time between attempts to connect in Server mode in minutes
	 */
	protected long attemptsInterval = 1;
	
	/**
	 * The amount of attempts to connect in Server mode
	 */
	protected int attemptsToConnect = 0;
	
	/**
	 * The list of connections
	 */
	protected Vector connections = new Vector();
	
	/**
	 * If true, then the transport will be not active if the incoming timeout is exceeded
	 */
	protected boolean failOnInactive = true;
	
	/**
	 * The amount of time in minutes after which the incoming connection is terminated  due to inactivity  
	 */
	protected long inactivityTime = 0;
	
	/**
	 * The maximal incoming queue size
	 */
	protected long incomingMemoryThreshold = 0;
	
	/**
	 * The maximal outgoing queue size
	 */
	protected long outgoingMemoryThreshold = 0;
	
    /**
     * The IP address of the messenger
     */
	protected String messengerAddress = "0.0.0.0";
	
	/**
	 * The port, which listens requests in listening modes
	 */
	protected int messengerPort = 1458;
	
	/**
	 * The transport's thread pool
	 */
	protected MCThreadPool threadPool = new MCThreadPool();
	
	/**
	 * Transport operation mode (default - Point-to-Point)
	 */
	protected byte transportMode = stmP2P;
	
	/**
	 * The listening job
	 */
	protected MCInetListenerJob listenerJob = null;
	
	/**
	 * The timeout of connection attempts in seconds
	 */
	protected int connectionTimeout;
	
	/**
	 * If true, then routing is allowed through this transport
	 */
	protected boolean routingAllowed = true;
	
	/**
	 * If true, transport will not engage local compressor thread pool to execute tasks
	 */
	protected boolean noTransformerFallback = false;
	
	/**
	 * The incoming communication buffer size
	 */
	protected int incomingBufferSize = 8192;
	
	/**
	 * The outgoing communication buffer size
	 */
	protected int outgoingBufferSize = 8192;
	
	/**
	 * The maximal speed of incoming data transmission
	 */
	protected int incomingSpeedLimit = 0;
	
	/**
	 * The maximal speed of outgoing data transmission
	 */
	protected int outgoingSpeedLimit = 0;
	
	/**
	 * The queue of outgoing messages
	 */
	protected Vector outgoingQueue = new Vector();
	
	/**
	 * If true, then SOCKS server will be used to proxy all connections
	 */
	protected boolean useSocks = false;
	
	/**
	 * If true, the new connection will be established after reinitializing entry parameters
	 */
	protected boolean reinitConnectionEntry = false;
	
	/**
	 * If true, the slow delivery will be used
	 */
	protected boolean useSlowConnection = false;
	
	/**
	 * Here connection parameters are stored for slow delivery or other delivery methods
	 */
	protected String parameters = null;
	
	/**
	 * The address of SOCKS server
	 */
	protected String socksServer = null;
	
	/**
	 * The SOCKS server port
	 */
	protected int socksPort = 1080;
	
	/**
	 * The SOCKS server version
	 */
	protected byte socksVersion = MCSocket.mcSocksV5;
	
	/**
	 * The SOCKS authentication mode
	 */
	protected byte socksAuth = MCSocket.saNoAuthentication;
	
	/**
	 * The SOCKS user name
	 */
	protected String socksUserCode = null;
	
	/**
	 * The SOCKS password
	 */
	protected String socksPassword = null;
	
	/**
	 * If true, then Web tunneling will be used to proxy all connections
	 */
	protected boolean useWebTunneling = false;
	
	/**
	 * A web tunnel address
	 */
	protected String webTunnelAddress = null;
	
	/**
	 * A web tunnel port
	 */
	protected int webTunnelPort = 3128; // default value
	
	/**
	 * The web tunnel authentication mode
	 */
	protected byte webTunnelAuth = MCSocket.wtaNoAuthentication;
	
	/**
	 * The web tunneling user ID
	 */
	protected String webTunnelUserId = null;
	
	/**
	 * The web tunneling password
	 */
	protected String webTunnelPassword = null;

	/**
	 * This property points to an object, implementing the MCSocketFactory interface 
	 */
	protected MCSocketFactory socketFactory = null;

	/**
	 * This property points to an object, implementing the MCSocketFactory interface.
	 * It is used only if the socketFactory property is null 
	 */
	protected MCSocketFactory defaultSocketFactory = null;
	
	/**
	 * The bandwidth management policy
	 */
	protected byte bandwidthPolicy = 1;
	
	
    /**
	 * Creates an inactive transport using the standard socket factory
	 */
	public MCInetTransport() {
		defaultTransportName = "";
		defaultSocketFactory = new MCStdSocketFactory();
		setActive(false);
		threadPool.setThreadSize(0);
	}

    /**
     * Destroys the transporting facility and releases allocated resources
     */
	public void destroy() {
		setActive(false);
	}
	
	/**
	 * Creates a transport job for outgoing communication and returns its instance 
	 */
	protected abstract MCInetTransportJob createTransportJob();
	
	/**
	 * Creates a connection entry for outgoing communication and returns its instance
	 */
	protected abstract MCInetConnectionEntry createConnectionEntry();
	
	/**
	 * When returns true, then messages are delivered only through "live"
	 * connections. Otherwise connection entries are used for delivery
	 */
	protected abstract boolean needLiveConnectionForDelivery();
	
	/**
	 * Returns delivery interval (in milliseconds) for connection entries
	 */
	protected abstract long getDeliveryInterval();
	
	/**
	 * Returns a critical section used to synchronize work with messenger queues
	 */
	public MCMutex getLinkCriticalSection() {
		return linkCriticalSection;
	}

	/**
	 * Returns a container, which holds all connections
	 */
	public Vector getConnections() {
		return connections;
	}

	/**
	 * Returns the container which holds all outgoing messages
	 */
	protected Vector getOutgoingQueue() {
		return outgoingQueue;
	}

    /**
     * Specifies the timeout procedure for incoming connections
     */
	public void setInactivityTime(long time) {
		inactivityTime = time;
	}

    /**
     * Returns the timeout for incoming connections
     */
	public long getInactivityTime() {
		return inactivityTime;
	}

	/**
	 * Returns the maximal number of attempts to connect in client mode
	 */
	public int getAttemptsToConnect() {
		return attemptsToConnect;
	}
	
	/**
	 * Specifies number of attempts to connect in client mode (currently ignored)
	 */
	public void setAttemptsToConnect(int attemptsToConnect) {
	}
	
	/**
	 * Returns the time interval in minutes between attempts to connect in Server mode
	 */
	public long getAttemptsInterval() {
		return attemptsInterval;
	}
	
	/**
	 * Specifies the time intervalt in minues between attempts to connect in server mode
	 */
	public void setAttemptsInterval(long value) {
		attemptsInterval = value;
	}
	
	/**
	 * Returns the thread pool size
	 */
	public int getThreadPoolSize() {
		return threadPool.getThreadSize();
	}
	
	/**
	 * Specifies the limit for the thread pool size
	 */
	public void setThreadPoolSize(int value) {
		threadPool.setThreadSize(value);
	}
	
	/**
	 * Returns true if routing is allowed through this transport
	 */
	public boolean getRoutingAllowed() {
		return routingAllowed;
	}
	
	/**
	 * Specifies whether routing is allowed through this transport
	 */
	public void setRoutingAllowed(boolean value) {
		routingAllowed = value;
	}
	
	/**
	 * Returns the SOCKS usage flag 
	 */
	public boolean getUseSocks() {
		return useSocks;
	}
	
	/**
	 * Sets the SOCKS usage flag. If this value is true, then all connections will  be proxied through the SOCKS server
	 */
	public void setUseSocks(boolean value) {
		useSocks = value;
		// Web tunneling and SOCKS exclude each other. Passing false does not call back, so the two
		// setters cannot recurse forever.
		if (value) setUseWebTunneling(false);
	}

	/**
	 * Returns the slow transport usage flag
	 */
	public boolean getUseSlowConnection() {
		return useSlowConnection;
	}

	/**
	 * Specifies the slow transport usage flag. If this value is true, then all connections will be made through the slow transport
	 */
	public void setUseSlowConnection(boolean value) {
		// A change of delivery method makes the next findEntry ignore all existing entries once,
		// so the message goes through a new entry.
		if (useSlowConnection != value) reinitConnectionEntry = true;
		useSlowConnection = value;
	}

	/**
	 * Returns the parameters string. In this string are specified parameters for slow transport or other transport
	 */
	public String getParameters() {
		return parameters;
	}

    /**
     * Sets the parameters for slow transport or other transport
     */
	public void setParameters(String value) {
		// Any change, including null to non-null and back, raises the re-initialisation flag.
		// Equal strings leave it untouched.
		if ((parameters == null && value != null) || (parameters != null && value == null) || (parameters != null && value != null && parameters.compareTo(value) != 0))
			reinitConnectionEntry = true;
		parameters = value;
	}

	/**
	 * Returns the SOCKS server name or address
	 */
	public String getSocksServer() {
		return socksServer;
	}
	
	/**
	 * Sets the SOCKS server name or address
	 */
	public void setSocksServer(String value) {
		socksServer = value;
	}
	
	/**
	 * Returns the SOCKS server port
	 */
	public int getSocksPort() {
		return socksPort;
	}
	
	/**
	 * Specifies the SOCKS server port
	 */
	public void setSocksPort(int value) {
		socksPort = value;
	}
	
	/**
	 * Returns the SOCKS versin instance.
	 */
	public byte getSocksVersion() {
		return socksVersion;
	}
	
	/**
	 * Specifies the SOCKS version instance.
	 * Possible values:
	 * <ul>
	 * 	<li>The <code>socks4</code> identifier specifies that fourth version of the SOCKS server should be used</li>
	 * 	<li>The <code>socks5</code> identifier specifies that fifth version of the SOCKS server should be used</li>
	 * <ul>
	 */
	public void setSocksVersion(byte version) {
		socksVersion = version;
	}
	
	/**
	 * Returns the SOCKS authentication mode
	 */
	public byte getSocksAuthentication() {
		return socksAuth;
	}
	
	/**
	 * Specifies the SOCKS authentication mode
	 */
	public void setSocksAuthentication(byte value) {
		socksAuth = value;
	}
	
	/**
	 * Returns the name of SOCKS user
	 */
	public String getSocksUserCode() {
		return socksUserCode;
	}
	
	/**
	 * Specifies the name of SOCKS user
	 */
	public void setSocksUserCode(String value) {
		socksUserCode = value;
	}

	/**
	 * Returns the password of SOCKS user
	 */
	public String getSocksPassword() {
		return socksPassword;
	}

	/**
	 * Specifies the password for SOCKS server user
	 */
	public void setSocksPassword(String value) {
		socksPassword = value;
	}

    /**
     * Returns the Web tunneling flag. <code>true</code> if the client has to do
     * connections over HTTP proxy server; <code>false</code> otherwise
     */
	public boolean getUseWebTunneling() {
		return useWebTunneling;
	}

    /**
     * Sets the Web tunneling flag. <code>true</code> if the client has to do
     * connections over HTTP proxy server; <code>false</code> otherwise
     */
	public void setUseWebTunneling(boolean value) {
		useWebTunneling = value;
		if (value) setUseSocks(false);
	}

	/**
	 * Returns the Web tunneling flag. A web tunnel address
	 */
	public String getWebTunnelAddress() {
		return webTunnelAddress;
	}

	/**
	 * Sets the Web tunneling flag. A web tunnel address
	 */
	public void setWebTunnelAddress(String value) {
		webTunnelAddress = value;
	}

	/**
	 * Returns a web tunnel port
	 */
	public int getWebTunnelPort() {
		return webTunnelPort;
	}

    /**
     * Sets a web tunnel port
     */
	public void setWebTunnelPort(int value) {
		webTunnelPort = value;
	}

	/**
	 * Returns the web tunnel authentication mode
	 * @return the webTunnelAuth
	 */
	public byte getWebTunnelAuthentication() {
		return webTunnelAuth;
	}

	/**
	 * Sets the web tunnel authentication mode
	 * @param value the webTunnelAuth to set
	 */
	public void setWebTunnelAuthentication(byte value) {
		webTunnelAuth = value;
	}

	/**
	 * Returns a web tunnel user ID
	 */
	public String getWebTunnelUserId() {
		return webTunnelUserId;
	}

	/**
	 * Sets a web tunnel user ID
	 */
	public void setWebTunnelUserId(String value) {
		webTunnelUserId = value;
	}

	/**
	 * Returns a web tunnel password 
	 */
	public String getWebTunnelPassword() {
		return webTunnelPassword;
	}

	/**
	 * Sets a web tunnel password 
	 */
	public void setWebTunnelPassword(String value) {
		webTunnelPassword = value;
	}

	/**
	 * Creates a listener job for listening incoming connections and returns its instance
	 */
	protected MCInetListenerJob createListenerJob() throws EMCSockError
	{
		// Socket errors from initialize propagate to doSetActive, which then deactivates the
		// transport.
		MCInetListenerJob Res = new MCInetListenerJob();
		Res.setOwner(this);
		Res.initialize(createServerSocket());
		return Res;
	}

	/**
	 * Parses the string representation of address to internal address structure
	 * @return true if valid remote addres
	 * @param S string representation of address
	 * @param RemAddr target remote address structure
	 */
	public static boolean parseRemoteAddr(String S, MCRemoteAddress RemAddr) {
		// The target is reset first. On any early return it holds zero IDs, an empty IP and port
		// 0.
		RemAddr.setClientID(0);
		RemAddr.setConnID(0);
		RemAddr.setIP("");
		RemAddr.setPort(0);
		
		if (null == S) return false;
		
		String CC = "";
		String IP = "";
		int P1 = -1;
		int P2 = -1;
		int P3 = -1;
		int Port = 0;
		
		boolean result = false;
		
		// The accepted forms are "ip:port", "client:ip:port", "client:conn:ip:port", an ID prefix
		// with a trailing colon, and a bare prefix without colons. Only the first three return
		// true.
		P2 = S.lastIndexOf(':', S.length());
		if (-1 != P2)
		{
			P1 = S.indexOf(':', 0);
			if (P1 != P2)
			{
				P3 = S.indexOf(':', P1 + 1);
				if (P3 == P2) P3 = P1;
				
				CC = S.substring(0, P3);
				
				IP = S.substring(0, P2);
				IP = IP.substring(P3 + 1, IP.length());
				// A non-numeric port makes Integer.parseInt throw NumberFormatException. It is not
				// turned into a false result.
				Port = Integer.parseInt(S.substring(P2 + 1, S.length()));
				result = true;
			}
			else
				if (S.length() - 1 == P2)
					CC = S.substring(0, P1);
				else
				{
					// A single trailing colon, as in "5:", keeps only "5" as the ID prefix and the
					// result stays false. Any other single colon means a plain "ip:port" with no
					// IDs.
					IP = S.substring(0, P2);
					Port = Integer.parseInt(S.substring(P2 + 1, S.length()));
					result = true;
				}
		}else
			CC = new String(S);
			
		// The ID prefix is "client:conn" or "client\conn". A leading separator leaves the client
		// ID at 0, so ":7" sets only connection ID 7.
		if (CC.length() > 0)
		{
			// Each ID part must be a decimal int; anything else throws NumberFormatException.
			P1 = CC.indexOf(':');
			if (P1 > -1)
			{
				if (P1 > 0) RemAddr.setClientID(Integer.parseInt(CC.substring(0,P1)));
				if (P1 < CC.length()) RemAddr.setConnID(Integer.parseInt(CC.substring(P1+1,CC.length())));
			}
			else
			{
				// With neither separator, the whole prefix is parsed as the client ID. Because P1
				// + 1 is then 0, it is parsed as the connection ID too, so "1" gives both IDs the
				// value 1.
				P1 = CC.indexOf('\\');
				
				if(P1 == -1)
					RemAddr.setClientID(Integer.parseInt(CC));
				else if ( P1 > 0 )
					RemAddr.setClientID(Integer.parseInt(CC.substring(0,P1)));

				if (P1 < CC.length()) RemAddr.setConnID(Integer.parseInt(CC.substring(P1 + 1, CC.length())));
			}				
		}
		
		RemAddr.setIP(IP);
		RemAddr.setPort(Port);
		return result;
	}

	/**
	 * Compares two messengers. When strict flag is set to false only IPs and port are compared, otherwise all the fields are compared
	 */
	public static boolean compareAddress(String addr1, String addr2, boolean strict) {
		// A null on either side never matches. Parse results are ignored, so strings without an IP
		// part, such as "5" and "7", both yield an empty IP and port 0 and compare equal when not
		// strict.
		if ( null == addr1 || null == addr2 ) return false;
		
		MCRemoteAddress remAddr1 = new MCRemoteAddress();
		MCRemoteAddress remAddr2 = new MCRemoteAddress();
		remAddr1.setIP( new String( "" ) );
		remAddr2.setIP( new String( "" ) );
		
		parseRemoteAddr( addr1, remAddr1 );
		parseRemoteAddr( addr2, remAddr2 );
		
		// Non-strict mode compares IP and port only. Strict mode also compares the client ID, but
		// never the connection ID.
		if( false == strict )
			return (remAddr1.getIP().compareTo( remAddr2.getIP() ) == 0) && (remAddr1.getPort() == remAddr2.getPort());
		else
			return (remAddr1.getClientID() == remAddr2.getClientID()) && (remAddr1.getIP().compareTo( remAddr2.getIP() ) == 0) && (remAddr1.getPort() == remAddr2.getPort());
	}
	
	
	/**
     * Returns the connection entry based on the specified message
     * @param	socketName    connection messenger
     * @param	info          Message info
     * @return	a connection entry based on the specified message
     */
    protected MCInetConnectionEntry findEntry(String socketName, MCMessageInfo info) {
    	if( socketName == null ) return null;
    	
        MCInetConnectionEntry entry = null;
        int i = 0;
        // The re-initialisation flag is consumed here. After a settings change, one lookup skips
        // every existing entry and returns null, and the flag is cleared whatever the result.
        boolean tempReinitConnectionEntry = reinitConnectionEntry;
        reinitConnectionEntry = false;
        
        // The first pass matches on connection ID alone, so a known connection wins over any
        // address match.
        if (null != info) {
            for (i = 0; i < connections.size(); ++i) {
                entry = (MCInetConnectionEntry)connections.elementAt(i);
                if (entry != null) {
                    // The entry lock is taken before the flag test so that both branches release
                    // exactly the lock they entered.
                    entry.getCS().enter();// Don't combine this and "if (!tempReinitConnectionEntry)" together
                    if (!tempReinitConnectionEntry) {                    	
                        try {
                            // Returning from inside try still runs the finally block, so the entry
                            // comes back unlocked. Callers such as putMessageToOutgoing lock it
                            // again.
                            if (entry.getConnID() == info.getConnID()) return entry;
                        } finally {
                            entry.getCS().leave();
                        }
                    }
                    else
                    	entry.getCS().leave();
                }
            }
        }

        // Client ID 0 means no client was named. Entries are then matched by IP and port against
        // either stored remote address.
        if (info.getClientID() == 0) {
            for (i = 0; i < connections.size(); ++i) {
                entry = (MCInetConnectionEntry)connections.elementAt(i);
                if (entry != null) {
                    entry.getCS().enter();// Don't combine this and "if (!tempReinitConnectionEntry)" together
                    if (!tempReinitConnectionEntry) {                    	
                        try {
                            if (compareAddress(entry.getRemoteAddress(), socketName, false) ||
                                compareAddress(entry.getRemoteSAddress(), socketName, false))
                                return entry;
                        } finally {
                            entry.getCS().leave();
                        }
                    }
                    else
                    	entry.getCS().leave();
                    continue;
                }
            }
        } else {
            for (i = 0; i < connections.size(); ++i) {
                entry = (MCInetConnectionEntry)connections.elementAt(i);
                if (entry != null) {
                    entry.getCS().enter();// Don't combine this and "if (!tempReinitConnectionEntry)" together
                    if (!tempReinitConnectionEntry) {                    	
                        try {                	
                            // isdIncoming is what getIncomingConnectionCount counts. Such entries
                            // match on client ID alone, while the others must also match IP and
                            // port.
                            if (entry.getProcessingJob().getTransporter().getDirection() == MCSocket.isdIncoming) {
                                if (info.getClientID() == entry.getClientID ()) return entry;
                            }
                            else {
                                if (info.getClientID() == entry.getClientID ())
                                    if (compareAddress(entry.getRemoteAddress(), socketName, false) ||
                                        compareAddress(entry.getRemoteSAddress(), socketName, false))
                                    return entry;
                            }
                        } finally {
                            entry.getCS().leave();
                        }
                    }
                    else
                    	entry.getCS().leave();
                }
            }
        }
        
        return null;
    }
    
    
	/**
	 * Returns the class of the standard socket implementation, or null if it is not available
	 */
	protected Class getSocketClass() {
		Class c = null;
		
		try
		{
			c = Class.forName("org.quarolio.MsgConnect.MCSock.MCStdSocket");
			return c;
		}
		catch(ClassNotFoundException e)
		{
			return null;
		}		
	}
	
	/**
	 * Creates socket for communication in client mode
	 * @return	a socket instance for communication in client mode
	 */
	protected MCSocket createClientSocket() throws EMCError {
		MCSocket s = null;
		
		// A configured socketFactory always wins; defaultSocketFactory is used only while
		// socketFactory is null.
		if (socketFactory != null)
			s = socketFactory.createClientSocket();
		else {
			s = defaultSocketFactory.createClientSocket();
		}
		
		// Only client sockets get init; server sockets are returned as the factory makes them.
		s.init(MCSocket.istStream);
		return s;
	}
	
	/**
	 * Creates socket for listening incoming connections
	 * @return	a socket instance for listening incoming connections
	 */
	protected MCSocket createServerSocket() {
		MCSocket s = null;
		
		if (socketFactory != null)
			s = socketFactory.createServerSocket();
		else {
			s = defaultSocketFactory.createServerSocket();
		}
		
		return s;
	}
	
    /**
	 * Sends a message to a specified remote messenger
	 */
	protected boolean deliverMessage(String destAddress, MCMessageInfo info) throws EMCError {
		// Empty or invalid addresses are rejected before any field of info is changed.
		if ( !( destAddress.length() > 0 && addressValid ( destAddress ) ) )
			return false;

		// parsing the RemotePart to get destination socket's name
		int i1 = destAddress.indexOf('|');
		if (i1 == -1)
		{
			return false;
		}
		
		String socketName = destAddress.substring( destAddress.indexOf(':') + 1, i1 );
    
		// check if url part was specified
		i1 = socketName.indexOf('/');
		if (i1 != -1)
		{
			info.setUrlPart(socketName.substring(i1 + 1));
			socketName = socketName.substring(0, i1);
		}
		else
			info.setUrlPart(null);
		
		// Extracting the queue name
		String queueName = destAddress.substring( destAddress.indexOf('|') + 1 );
		// A trailing '|' with nothing after it gives an empty queue name, and the message is
		// refused.
		if (queueName.length()==0) return false;
		
		// Parsing the queue name to see if there is a name of intermediary queue
		int j = queueName.lastIndexOf('|');
		// Only the last '|' separates the queue; everything before it is kept whole as the route.
		if (j >= 0) {
			info.setRouteTo(queueName.substring(0, j)); 
			queueName = queueName.substring(j + 1);
		}
		
		info.setDQueue(queueName);
		
		// 1. Extracting the connectionID from socketName
		// and deleting it from the socketName variable
		StringBuffer sockName = new StringBuffer(socketName);
		MCRemoteAddress remAddr = new MCRemoteAddress();
		extractConnID( sockName, remAddr );
		
		socketName = sockName.toString();
		
		// 2. Saving connection ID to message info
		info.setConnID( remAddr.getConnID() );
		info.setClientID( remAddr.getClientID() );
		
		// 3. Setting the proper value to the messenger
		info.setDMessenger(socketName);
		// imsDispatching must be set before queuing, because putMessageToOutgoing starts immediate
		// delivery only for imsDispatching messages.
		info.setState(MCMessageInfo.imsDispatching);
		
		putMessageToOutgoing(socketName, info);
		
		return true;
	}
	
	/**
	 * Delimits socket's name and connection ID. Deletes connection ID from the SocketName
	 */
	void extractConnID( StringBuffer SocketName, MCRemoteAddress remAddr )
	{
		parseRemoteAddr( SocketName.toString(), remAddr );
		if( remAddr.getClientID() != 0 || remAddr.getConnID() != 0 )
		{
			int p = SocketName.toString().indexOf(':');
			if( -1 != p )
				SocketName.delete( 0, p );
			else
			{
				// IDs found in a name without any colon, such as "5", are reset. Nothing is
				// stripped and the message carries no IDs.
				remAddr.setClientID( 0 );
				remAddr.setConnID( 0 );
			}
		}
	}    
 
// ----------------------------------------------------------------------------
 	/**
 	 * Inserts the specified message in the proper position of the outgoing queue.
 	 * @param socketName     connection messenger
 	 * @param info           the message information
 	 */
 	protected void putMessageToOutgoing(String socketName, MCMessageInfo info) throws EMCError {
 		MCInetConnectionEntry entry = null;
 		
 		// Lock order here is criticalSection, then the entry lock, then the job lock.
 		// cancelMessage takes them in the same order.
 		criticalSection.enter();
 		try {
 			entry = findEntry(socketName, info);
 			if (null != entry) {
 				entry.getCS().enter();
 				try {
 					// The message takes the IDs of the entry it joins, which may differ from those
 					// parsed from the address.
 					info.setConnID( entry.getConnID() );
 					info.setClientID( entry.getClientID() );
 					info.setMessage( info.getMessage() );
 					entry.getProcessingJob().getCS().enter();
 					try {
 						// put message into transport job queue
 						MCBaseTransport.insertInfoIntoQueueWithPriorities( entry.getProcessingJob().getOutgoingQueue(), info, false );
 					} finally {
						entry.getProcessingJob().getCS().leave();
 					}
 				} finally {
 					entry.getCS().leave();
 				}
 			} else {
 				// With no matching entry, the message waits in the transport queue until
 				// initiateDelivery moves it to a new job.
 				MCBaseTransport.insertInfoIntoQueueWithPriorities( outgoingQueue, info, false );
 				// Without live connections only waiting messages to immediate-delivery addresses start sending at once
 				if (
 					!needLiveConnectionForDelivery()
 					) {
 					// Only addresses with exactly one colon count as immediate, and only messages
 					// still in the state set by deliverMessage.
 					if ( IsImmediateDelivery(socketName) && info.getState() == MCMessageInfo.imsDispatching) { 
 						initiateDelivery(null, null); 
 					} 
 				} else { 
 					// When live connections are required, every message queued here triggers an
 					// attempt to open a connection.
 					initiateDelivery(null, null); 
 				}
 			}
 		} finally {
 			criticalSection.leave();
 		}
 	}
 	
 	/**
 	 * Creates a socket name from the given data 
 	 */
 	protected String createSMessenger(int clientID, int connID, String IP, int port) {
 		StringBuffer res = new StringBuffer();
 		
 		if (clientID != 0) { 
 			res.append( clientID );
 			if (connID != 0) { res.append(":"); }
 		}
 		
 		if (connID != 0) { res.append( connID ); }
 		if (clientID != 0 || connID != 0) { res.append(":"); }
 		
 		res.append(IP);
 		res.append(":");
 		res.append(port);
 		
 		return res.toString();
 	}
 	
 	/**
 	 * This method informs client application about feault of the message delivery
 	 * @param info message information
 	 */
 	protected void deliveryFailed(MCMessageInfo info) {
 		// Only messages still pending (imsDispatching or imsWaiting), sent with Send and not passing through as
 		// intermediates are reported. They move to the complete queue as imsFailed and wake any
 		// thread waiting on the reply flag.
 		linkCriticalSection.enter();
 		try {
 			if (null != messenger) {
 				if ((info.getState() == MCMessageInfo.imsDispatching ||	info.getState() == MCMessageInfo.imsWaiting) &&
 					(info.isSendMsg()) && !info.getIntermed()
 					) {
 					messenger.completeMutex.enter();
 					info.setState(MCMessageInfo.imsFailed);
 					messenger.completeQueue.addElement( info );
 					messenger.completeEvent.signal();
 					if (info.getReplyFlag() != null)
 						info.getReplyFlag().signal();
 					messenger.completeMutex.leave();
 				}
 			}
 		} finally {
 			linkCriticalSection.leave();
 		}
 	}
 	
 	/**
 	 * Switches the transport into active/inactive state
 	 */
 	protected void doSetActive() {
 		// Activating without a messenger does nothing, not even listening.
 		if ((getActive()) && (null == messenger))
 			return;
 		
 		// Only P2P and server modes listen. Client mode opens connections on demand through
 		// initiateDelivery.
 		if (getActive()) {
 			// activate
 			if (
 				(getTransportMode() == stmP2P) ||
 				(getTransportMode() == stmServer)
 				) {
 				try {
 					// Creating a listening job
 					listenerJob = createListenerJob();
 					threadPool.setJobsRan(0);
 					threadPool.postJob(listenerJob);
 					
 					// waiting for the thread to start
 					listenerJob.getStartSignal().attempt(100000);
 				} catch(Exception e) {
 					// Any failure while creating or starting the listener leaves the transport
 					// inactive.
 					MCGlobals.DEBUG_STACKTRACE( e );
 					setActive( false );
 				}
 			}
 		} else {
 			// deactivate
 			if (null != listenerJob)
 			{				
 				// Stop accepting of the next connections
 				listenerJob.getThread().setTerminated();
 				String ip = null;
 				if (messengerAddress.compareTo("0.0.0.0") == 0)
 					ip = "127.0.0.1";
 				else
 					ip =  messengerAddress;
 				
 				MCAbstractJob job = new MCFakeConnectionJob(ip, messengerPort); // just to stop listener's thread
 				
 				// run() executes on the calling thread, so the connection is attempted before
 				// waiting for the finish signal.
 				job.run();
 				
 				// waiting the thread to stop
 				try {
 					listenerJob.getFinishSignal().attempt(1000000);
 				} catch(Exception e) {
 					MCGlobals.DEBUG_STACKTRACE( e );
 				}			
 				// Free the listening job instance
 				listenerJob = null;			
 			}
 			// Clearing the pool and cancelling the queue happen on every deactivation, even when
 			// nothing was listening.
 			threadPool.clear();
 			cleanOutgoingQueue();
 		}
 	}
	
	/**
	 * Puts a processed message back to the outgoing queue so that the result is sent to its messenger
	 * @param info message information
	 */
	protected void messageProcessed( MCMessageInfo info )
	{
		String socketName;
		if( false == needLiveConnectionForDelivery() )
		{
			MCRemoteAddress remAddr = new MCRemoteAddress();
			parseRemoteAddr( info.getDMessenger(), remAddr );
			socketName = Integer.toString( remAddr.getClientID() );
		}else
			socketName = new String( info.getDMessenger() );
			
		try
		{
			// A delivery error here is dropped and nobody is told.
			putMessageToOutgoing( socketName, info );
		}
		catch( EMCError e )
		{
		}
	}
	
	/**
	 * This method fills the interconnected with the current transport messenger incoming queue with client messages
	 * @param Info message information
	 */
	protected void messageReceived(MCMessageInfo Info)
	{
		linkCriticalSection.enter();
		try
		{
			if( messenger != null )
			{
				// Rejected credentials turn the message into error WrongCredentials in state imsFailed.
				if (!messenger.fireValidateCredentials(new ValidateCredentialsEvent(this, Info.getMessage(), Info.getCredentials())))
				{					
					Info.setMCError(EMCError.WrongCredentials);						
					Info.setState(MCMessageInfo.imsFailed);						
					if (Info.isSendMsg()) { // is Send operation
						// The link lock is released around messageProcessed, which takes
						// criticalSection. It is entered again so the leave in the finally block
						// stays balanced.
						linkCriticalSection.leave();
						messageProcessed(Info); // send back an error notification if it is a Send
						linkCriticalSection.enter();
					}
					else
						Info = null;
				}
				else
				{
					Info.setMCError(0);
					
					Info.setTransport(this);
					Info.setState(MCMessageInfo.imsWaiting);
					// Accepted messages are inserted by priority unless ignoreIncomingPriorities
					// is set, and the messenger is woken.
					messenger.incomingMutex.enter();
					try
					{
						MCBaseTransport.insertInfoIntoQueueWithPriorities( messenger.incomingQueue, Info, ignoreIncomingPriorities );
						messenger.incomingEvent.signal();
					}
					finally
					{
						messenger.incomingMutex.leave();
					}
				}
			}
			else
				Info = null;
		}
		finally
		{
			linkCriticalSection.leave();
		}
	}
	
	/**
	 * This method is used to notify messenger about arrived reply.
	 * @param info message information
	 */
	protected void replyReceived( MCMessageInfo info )
	{
		linkCriticalSection.enter();
		try
		{
			if( messenger != null )
			{
				// The reply goes to the complete queue. The reply flag wakes a caller blocked on
				// this particular message.
				messenger.completeMutex.enter();
				try
				{
					messenger.completeQueue.addElement( info );
					messenger.completeEvent.signal();
					if( info.getReplyFlag() != null )
						info.getReplyFlag().signal();
				}
				finally
				{
					messenger.completeMutex.leave();
				}
			}
		}
		finally
		{
			linkCriticalSection.leave();
		}
	}
	
	/**
	 * Determines the maximum count of client session
	 */
	public void setClientThreadLimit(int value) {
		// The listener job runs in the same pool, so one thread is added on top of the client
		// limit. A limit of 5 makes the pool size 6, and getClientThreadLimit subtracts the extra
		// thread again.
		threadPool.setThreadSize(value + 1);
	}
	
	/**
	 * Returns the maximum count of client session
	 */
	public int getClientThreadLimit() {
		return threadPool.getThreadSize() - 1;
	}
	
	/**
	 * When connection is inactive the state of transport will depend on this property value
	 */
	public void setFailOnInactive(boolean value) {
		failOnInactive = value;
	}
	
	/**
	 * Returns the value of property which indicates what to do when connection is inactive
	 */
	public boolean getFailOnInactive() {
		return failOnInactive; 
	}

	/**
	 * Specifies the threshold of incoming queue
	 */
	public void setIncomingMemoryThreshold(long value) {
		if (incomingMemoryThreshold != value) {
			if (getActive()) {
				// While active, the value is changed under criticalSection, the lock that guards
				// the queues.
				criticalSection.enter();
				incomingMemoryThreshold = value;
				criticalSection.leave();
			} else
				incomingMemoryThreshold = value;
		}
	}
	
	/**
	 * Returns the size of incoming queue when it exceeds program pauses adding received message to the queue
	 */
	public long getIncomingMemoryThreshold() {
		return incomingMemoryThreshold;
	}
	
	/**
	 * Specifies the IP address for listening (for listening modes only)
	 */
	public void setMessengerAddress(String value) throws EMCError {
		// A new address restarts an active transport so the listener binds again. An equal value
		// causes no restart.
		if (!messengerAddress.equals(value)) {
			boolean b = getActive();
			setActive(false);
			messengerAddress = value;
			setActive(b);
		}
	}

	/**
	 * Returns the IP address for listening (for listening modes only)
	 */
	public String getMessengerAddress() {
		return messengerAddress;
	}
	
	/**
	 * Specifies the port for listening (for listening modes only)
	 */
	public void setMessengerPort(int value) {
		// Ports outside 1..65535 and the current port are ignored without error.
		if ((messengerPort != value) && (value > 0) && (value <= 65535)) {
			boolean b = getActive();
			setActive(false);
			messengerPort = value;
			setActive(b);
		}
	}
	
	/**
	 * Returns the port for listening (for listening modes only)
	 */
	public int getMessengerPort() {
		return messengerPort;
	}
	
	/**
	 * Specifies the threshold of outgoing queue
	 */
	public void setOutgoingMemoryThreshold(long value) {
		if (outgoingMemoryThreshold != value) {
			if (getActive()) {
				criticalSection.enter();
				outgoingMemoryThreshold = value;
				criticalSection.leave();
			} else
				outgoingMemoryThreshold = value;
		} 
	}
	
	/**
	 * Returns the size of outgoing queue when it exceeded GUI pauses addition of new messages to queue
	 */
	public long getOutgoingMemoryThreshold() {
		return outgoingMemoryThreshold;
	}
	
	/**
	 * Sets the mode of transport.
	 * @param mode this parameter can have the values:<br> 
	 * <code>stmP2P</code> or<br>
	 * <code>stmServer</code> or<br>
	 * <code>stmClient</code>
	 */
	public void setTransportMode(byte mode) {
		// Changing the mode of an active transport restarts it, which stops the listener and
		// cancels queued messages.
		if (getActive()) {
			setActive( false );
			transportMode = mode;
			setActive( true );
		} else {
			transportMode = mode;
		}
	}
	
	/**
	 * Returns the mode of transport.
	 * @return One of the values: <code>stmP2P</code>, or <code>stmServer</Code> or <code>stmClient</code>.
	 */
	public byte getTransportMode() {
		return transportMode;
	}	
	
	/**
	 * Delete a messages with expired lifetime
	 */
	protected void removeExpiredMessages() {
		MCMessageInfo mi;
		
		//Only for
		//P2P mode MessageExpiresAfter > 0) and
		//Server mode (MessageExpiresAfter > 0)
		if ((transportMode == stmServer || transportMode == stmP2P) && messageExpiresAfter > 0) {
			for (int i = 0; i < outgoingQueue.size(); i ++) {
				mi = (MCMessageInfo)outgoingQueue.elementAt(i);
				
				// The age is measured in milliseconds from getTime. Expired messages fail with
				// MessageTimeExpired.
				if ((System.currentTimeMillis() - mi.getTime()) > messageExpiresAfter) {
					mi.setMCError(EMCError.MessageTimeExpired);
					deliveryFailed(mi);
					getOutgoingQueue().removeElement(mi);
					i--;
				}
			}
		}
	}
	
	/**
	 * Cancels the specified message delivery.
	 * @param Queue    - if Queue set to null then message is removed from outgoing queue and linkages queue otherwise
	 * @param info     - message information
	 */
	protected void cancelMessage(Vector Queue, MCMessageInfo info) {
		MCInetConnectionEntry entry = null;

		criticalSection.enter();
		try {
			String socketName = info.getDMessenger();
			
			// Prevent any interoperations with this entry
			entry = findEntry(socketName, info);
			if (entry != null) {
				entry.CS.enter();
				try
				{
					// If this message is the one being sent, the entry drops it and its stream and
					// records the cancel ID.
					if ( ( entry != null ) && ( entry.getInfo() != null ) && ( entry.getInfo().equals( info ) ) )
					{
						entry.setInfo( null );
						entry.setOutgoingStream( null );
						if( null != entry.getProcessingJob() )
							entry.getProcessingJob().setSending( false );
						// The outgoing stream will be closed by the sending routine
						
						entry.setCancelID( info.getMessage().getMsgID() );
					}
					// The message is also taken out of the entry's job queue.
					if( null != entry.getProcessingJob() )
					{
						entry.getProcessingJob().getCS().enter();
						entry.getProcessingJob().getOutgoingQueue().removeElement( info ); 
						entry.getProcessingJob().getCS().leave();
					}
				} finally {
					entry.CS.leave();
				}
			}			
			
			// With no queue given, the first job queue holding the message loses it, then the
			// transport queue is searched.
			if (Queue == null) {
				for (int j = 0; j < connections.size(); ++j) {
					entry = (MCInetConnectionEntry)connections.elementAt(j);
					entry.getCS().enter();
					try {
						MCInetTransportJob job = entry.getProcessingJob();
						if ( job != null ) {
							job.getCS().enter();
							try {
								int idx = job.getOutgoingQueue().indexOf(info);
								if (idx != -1) {
									job.getOutgoingQueue().removeElementAt( idx );
									break;
								}
							} finally {
								job.getCS().leave();
							}
						}
					} finally {
						entry.getCS().leave();
					}
				}
				outgoingQueue.removeElement( info );
			} else {
				Queue.removeElement( info );
			}
		} finally {
			criticalSection.leave();
		}
	}
	
	/**
	 * Removes all messages which are located in outgoing queue
	 */
	protected synchronized void cleanOutgoingQueue() {		
		criticalSection.enter();
		try {
			// Each call must remove the head element; the loop ends only once cancelMessageByID
			// has emptied the queue.
			while( outgoingQueue.size() > 0 ) {
				cancelMessageByID( ( ( MCMessageInfo ) outgoingQueue.elementAt(0) ).getMessage().getMsgID(), 51 );
			}
		} finally {
			criticalSection.leave();
		}
	}
		
	/**
	 * This method removes the expired messages.
	 */
	protected synchronized void cleanupMessages() {
		int i = 0;
		int j = 0;
		MCMessageInfo Info = null;
		long TC = 0;
		boolean expired = false;
		MCInetConnectionEntry entry = null;
		
		TC = System.currentTimeMillis();
		
		i = 0;
		criticalSection.enter();
		try {
			while (i < outgoingQueue.size()) {
				Info = (MCMessageInfo)outgoingQueue.elementAt(i);
				// A timeout of 0 means no time limit.
				if( Info.getTimeout() == 0 ) {
					i++;
					continue;
				}
				// The age is measured from getStartTime, and a message exactly at its timeout
				// counts as expired.
				expired = (TC - Info.getStartTime()) >= Info.getTimeout();
				if (expired) {
					// This message's lifetime has expired, we cancel it as expired
					//and notify client, if messenger specified
					cancelMessage(null, Info);
					// imsExpired marks expiry, and the messenger is told through the complete queue
					// like a finished message.
					Info.setState(MCMessageInfo.imsExpired);
					if (getMessenger() != null) {
						linkCriticalSection.enter();
						try {
							if( messenger != null ) {
								messenger.completeMutex.enter();
								try {
									messenger.completeQueue.addElement(Info);
									messenger.completeEvent.signal();
									if (Info.getReplyFlag() != null) 
										Info.getReplyFlag().signal();
								} finally {
									messenger.completeMutex.leave();
								}
							} 
						} finally {
							linkCriticalSection.leave();
						}
					}
				} else {
					++i;
				}
			}
		} finally {
			criticalSection.leave();
		}
		
		// Each entry stays locked while its job queue is scanned, taken after criticalSection as in
		// putMessageToOutgoing, since cancelMessage takes criticalSection as well.
		for (j = 0; j < connections.size(); ++j) {
			entry = (MCInetConnectionEntry)connections.elementAt(j);
			criticalSection.enter();
			entry.CS.enter();
			try {
				MCInetTransportJob job = entry.getProcessingJob();
				if (job != null) {
					i = 0;
					job.getCS().enter();
					try {
						while( i < job.getOutgoingQueue().size() ) {
							Info = (MCMessageInfo)job.getOutgoingQueue().elementAt(i);
							if( Info.getTimeout() > 0 ) {
								expired =  (TC - Info.getStartTime() >= Info.getTimeout());
							} else {
								expired = false;
							}
							
							if (expired) {
								// This message's lifetime has expired, we cancel it as expired
								//and notify client, if messenger specified							
								cancelMessage(job.getOutgoingQueue(), Info);
								Info.setState(MCMessageInfo.imsExpired);
								if ( getMessenger() != null ) {
									linkCriticalSection.enter();
									try {
										if( messenger != null ) {
											messenger.completeMutex.enter();
											try {
												messenger.completeQueue.addElement( Info );
												messenger.completeEvent.signal();
												if (Info.getReplyFlag() != null) 
													Info.getReplyFlag().signal();
											} finally {
												messenger.completeMutex.leave();
											}
										} 
									} finally {
										linkCriticalSection.leave();
									}
								}
							} else {
								++i;
							}
						}
					} finally {
						job.getCS().leave();
					}
				}
			} finally {
				entry.CS.leave();
				criticalSection.leave();
			}
		}
	}
	
    /**
	 * Returns the message using id
	 * @param MsgID message ID
	 */
	protected MCMessageInfo getMessageByID(long MsgID) {
		MCMessageInfo res = null;
		MCInetConnectionEntry entry = null;
		int i = 0;
		
		criticalSection.enter();
		try {
			// The transport queue is searched first; job queues are searched only when it holds no
			// match.
			while (i < outgoingQueue.size()) {
				MCMessageInfo Info = (MCMessageInfo)outgoingQueue.elementAt(i);
				if (Info.getMessage().getMsgID() == MsgID) {
					res = Info;
					break;
				} else
					++i;
			}
		} finally {
			criticalSection.leave();
		}
		
		if (res != null) return res;
		
		for (int j = 0; j < connections.size(); ++j) {
			entry = (MCInetConnectionEntry)connections.elementAt(j);
			entry.CS.enter();
			try {
				MCInetTransportJob job = entry.getProcessingJob();
				if (job != null) {
					i = 0;
					job.getCS().enter();
					try {
						while( i < job.getOutgoingQueue().size() ) {
							MCMessageInfo Info = (MCMessageInfo)job.getOutgoingQueue().elementAt(i);
							if( Info.getMessage().getMsgID() == MsgID )
							{
								res = Info;
								break;
							}else
								++i;
						}
					} finally {
						job.getCS().leave();
					}
				}
			} finally {
				entry.CS.leave();
			}
		}

		return res;
	}
	
    /**
	 * Creates a new connection for outgoing communication and then a thread for processing this connection.
	 * @return	true, if operation succeeded and false otherwise
	 */
	public boolean initiateDelivery( MCInetTransportJob thread, MCInetConnectionEntry entry ) throws EMCError {
		MCSocket socket = null;
		MCMessageInfo info = null;
		MCInetConnectionEntry newEntry = null;
		MCInetTransportJob newJob = null;
		boolean r = false;
		// Nothing happens unless messages are waiting and the mode is P2P or client. In that case
		// the method returns false.
		boolean isMessage = outgoingQueue.size() > 0;
		boolean isClientMode = ( transportMode == stmP2P ) || ( transportMode == stmClient );
		boolean shouldCreateJob = true;
		
		if( isMessage && isClientMode && shouldCreateJob ) {
			try {
				// a new connection entry is created and added to the list
				newEntry = createConnectionEntry();
				// The new entry records the IDs of the current encryptor, compressor and sealer.
				if( null != getEncryptor() )
					newEntry.setEncryptID( getEncryptor().getID() );
				if( null != getCompressor() )
					newEntry.setCompressID( getCompressor().getID() );
				if( null != getSealer() )
					newEntry.setSealID( getSealer().getID() );
					
				// a new transport job is created
				newJob = createTransportJob();
            				
				// adding entry to the list of connections
				connections.addElement( newEntry );
	                    
				// The head message picks the destination. Every queued message with the same IP
				// and port moves to the new job, so one connection serves all of them.
				info = (MCMessageInfo)outgoingQueue.elementAt(0);
				String s = info.getDMessenger();
						
				// scan through the message queue searching for messages
				// with the remote address same as the specified
				// i is advanced only when nothing was removed, because removal shifts the later
				// elements down.
				for( int i = 0; i < outgoingQueue.size(); ) {
					MCMessageInfo candidateInfo = (MCMessageInfo)outgoingQueue.elementAt(i);
          
					// if the addresses are same
					if( true == compareAddress( s, candidateInfo.getDMessenger(), false ) ) {
                    	// move the message to a new queue
                    	candidateInfo.setConnID( newEntry.getConnID() );
                    	candidateInfo.setClientID( newEntry.getClientID() );
                    	outgoingQueue.removeElement( candidateInfo );
                    	newJob.getOutgoingQueue().addElement( candidateInfo );
					}else
						++i;
				}

				// initialize and start the thread
				socket = createClientSocket();
				newJob.setOwner( this );
				try
				{
					newJob.initialize( socket, newEntry );
				} catch( EMCSockError e ) {
					MCGlobals.DEBUG_STACKTRACE(e);
					connections.removeElement( newEntry );
					// the moved messages wait again in the transport queue
					for( int i = 0; i < newJob.getOutgoingQueue().size(); i++ )
						MCBaseTransport.insertInfoIntoQueueWithPriorities( outgoingQueue, (MCMessageInfo)newJob.getOutgoingQueue().elementAt( i ), false );
					return false;
				}

				newEntry.setProcessingJob( newJob );

				// Both remote addresses start as the head message's destination, and findEntry
				// later compares against them.
				newEntry.setRemoteAddress( info.getDMessenger() );
				newEntry.setRemoteSAddress( info.getDMessenger() );

				// The job is posted only after it is initialised and linked to its entry.
				threadPool.postJob(newJob);
						
				r = true;
				return r;
			} catch( Throwable e ) {
				throw e;
			}
		}
		return r;
	}
	
	/**
	 * Returns true if the address contains exactly one colon
	 */
	protected boolean IsImmediateDelivery(String remAddr) {
		int P1 = remAddr.indexOf(':');
		int P2 = -1;
		if( P1 != -1 ) P2 = remAddr.indexOf( ':', P1 + 1 );
		
		if( ( P1 != -1 ) && ( P2 != -1 ) ) // ex. 1:127.0.0.1:1458
			return false;
		if( ( P1 != -1 ) && ( P2 == -1 ) ) // ex. 127.0.0.1:1458
			return true;
		
		return false;
	}
	
	/**
	 * True - transport will not engage local compressor thread pool to execute compression-related tasks
	 */
	public boolean getNoTransformerFallback() {
		return noTransformerFallback;
	}
	
	/**
	 * For those who need to guarantee that compression routines do not left idle while no data coming 
	 */
	public void setNoTransformerFallback(boolean value) {
		noTransformerFallback = value;
	}

	/**
	 * Returns the internal buffer size used by incoming connections
	 */
	public int getIncomingBufferSize() {
		return incomingBufferSize;
	}
	
	/**
	 * Sets the internal buffer size used by incoming connections
	 */
	public void setIncomingBufferSize(int value) {
		// Sizes below 1024 are ignored and the old value stays.
		if ((incomingBufferSize != value) && (value >= 1024))
			incomingBufferSize = value;
	}
	
	/**
	 * Returns the internal buffer size used by outgoing connections
	 */
	public int getOutgoingBufferSize() {
		return outgoingBufferSize;
	}
	
	/**
	 * Sets the internal buffer size used by outgoing connections
	 */
	public void setOutgoingBufferSize(int value) {
		if ((outgoingBufferSize != value) && (value >= 1024))
			outgoingBufferSize = value;
	}
	
	/**
	 * Returns the maximal speed in bytes per second for all incoming connections
	 */
	public int getIncomingSpeedLimit() {
		return incomingSpeedLimit;
	}
	
	/**
	 *Sets the maximal speed in bytes per second for all incoming connections
	 */
	public void setIncomingSpeedLimit(int value) {
		// Negative limits are ignored; zero is accepted.
		if ((incomingSpeedLimit != value) && (value >= 0))
			incomingSpeedLimit = value;
	}
	
	/**
	 * Returns the maximal speed in bytes per second for all outgoing connections
	 */
	public int getOutgoingSpeedLimit()  {
		return outgoingSpeedLimit;
	}
	
	/**
	 * Sets the maximal speed in bytes per second for all outgoing connections
	 */
	public void setOutgoingSpeedLimit(int value) {
		if ((outgoingSpeedLimit != value) && (value >= 0)) 
			outgoingSpeedLimit = value;
	}
	
	/**
	 * This method determines current number of incoming connections and returns it
	 */
	public int getIncomingConnectionCount() {
		int res = 0;
		int i = 0;
		MCInetConnectionEntry entry = null;
		MCInetTransportJob job = null;
		
		criticalSection.enter();
		try {
			for (i = 0; i < connections.size(); ++i) {
				entry = (MCInetConnectionEntry)connections.elementAt(i);
				entry.getCS().enter();
				try {
					job = entry.processingJob;
					// isdIncoming is counted here and isdOutgoing in getOutgoingConnectionCount.
					// Entries without a job count as neither.
					if (job != null && job.getTransporter().getDirection() == MCSocket.isdIncoming) {
						++res;
					}
				} finally {
					entry.getCS().leave();
				}
			}
		} finally {
			criticalSection.leave();
		}

		return res;
	}
	
	/**
	 * This method determines current number of outgoing connections and returns it
	 */
	public int getOutgoingConnectionCount() {
		int res = 0;
		int i = 0;
		MCInetConnectionEntry entry = null;
		MCInetTransportJob job = null;
		
		criticalSection.enter();
		try {
			for (i = 0; i < connections.size(); ++i) {
				entry = (MCInetConnectionEntry)connections.elementAt(i);
				entry.getCS().enter();
				try {
					job = entry.processingJob;
					if (job != null && job.getTransporter().getDirection() == MCSocket.isdOutgoing) {
						++res;
					}
				} finally {
					entry.getCS().leave();
				}
			}
		} finally {
			criticalSection.leave();
		}
		
		return res;
	}
	
	/**
	 * This method determines current number of outgoing messages and returns it.
	 */
	public int getOutgoingMessagesCount() {
		int res = 0;
		
		criticalSection.enter();
		try {
			// The total covers messages still waiting in the transport queue plus those already
			// handed to connection jobs.
			res = outgoingQueue.size();
			for (int j = 0; j < connections.size(); ++j) {
				MCInetConnectionEntry entry = (MCInetConnectionEntry)connections.elementAt(j);
				entry.CS.enter();
				try {
					MCInetTransportJob job = entry.getProcessingJob();
					if (job != null) {
						res = res + job.getOutgoingQueue().size();
					}
				} finally {
					entry.CS.leave();
				}
			}
		} finally {
			criticalSection.leave();
		}

		return res;
	}
	
	/**
	 * This property points to an object, implementing the MCSocketFactory interface 
	 */
	public MCSocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	/**
	 * Sets an object, implementing the MCSocketFactory interface 
	 */
	public void setSocketFactory(MCSocketFactory value)
	{
		socketFactory = value;
	}

	/**
	 * The bandwidth management policy to use for the channel
	 */
	public byte getBandwidthPolicy()
	{
		return bandwidthPolicy;
	}
	
	/**
	 * Set the bandwidth management policy for the channel
	 */
	public void setBandwidthPolicy(byte value) {
		bandwidthPolicy = value;
	}	
	
	/**
	 * The time in seconds to wait the connecting operation completes
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * Sets the value of timeout of connecting operation
	 */
	public void setConnectionTimeout(int value) {
		connectionTimeout = value;
	}
	
	private transient Vector SocketConnectedListeners;

	public synchronized void removeSocketConnectedListener(SocketConnectedListener l) {
		if (SocketConnectedListeners != null && SocketConnectedListeners.contains(l)) {
			Vector v = SocketConnectedListeners;
			v.removeElement(l);
		}
	}
	
	public synchronized void addSocketConnectedListener(SocketConnectedListener l) {
		// The list is created on first use, and adding the same listener twice keeps one copy.
		Vector v = SocketConnectedListeners == null ? new Vector(2) : SocketConnectedListeners;
		if (!v.contains(l)) {
			v.addElement(l);
			SocketConnectedListeners = v;
		}
	}
	
  	/**
   	 * Notify all listeners that have registered interest for
   	 * notification on this event type. Stops as soon as a listener
   	 * disallows the connection.
   	 * @see SocketConnectedListener
   	 */
	protected boolean fireSocketConnected(SocketConnectedEvent e) 
	{
		if (SocketConnectedListeners != null) {
			Object[] listeners = new Object[SocketConnectedListeners.size()];
			SocketConnectedListeners.copyInto(listeners);
			int count = listeners.length;
			for (int i = 0; i < count; i++)
			{
				((SocketConnectedListener) listeners[i]).socketConnected(e);
				
				// The first listener that clears the allow flag stops the rest from being called.
				// With no listeners, the event's own initial value is returned.
				if (!e.getAllowConnection())
				{
					break;
				}
			}
		}
		
		return e.getAllowConnection();
	}  
	
	
	private transient Vector SocketDisconnectedListeners;
	
	public synchronized void removeSocketDisconnectedListener(SocketDisconnectedListener l) {
		if (SocketDisconnectedListeners != null && SocketDisconnectedListeners.contains(l)) {
			Vector v = SocketDisconnectedListeners;
			v.removeElement(l);
		}
	}
	
	public synchronized void addSocketDisconnectedListener(SocketDisconnectedListener l) {
		Vector v = SocketDisconnectedListeners == null ? new Vector(2) : SocketDisconnectedListeners;
		if (!v.contains(l)) {
			v.addElement(l);
			SocketDisconnectedListeners = v;
		}
	}
	
  	/**
   	 * Notify all listeners that have registered interest for
   	 * notification on this event type.
   	 * @see SocketDisconnectedListener
   	 */
	protected void fireSocketDisconnected(SocketDisconnectedEvent e) 
	{
		if (SocketDisconnectedListeners != null) {
			Object[] listeners = new Object[SocketDisconnectedListeners.size()];
			SocketDisconnectedListeners.copyInto(listeners);
			int count = listeners.length;
			for (int i = 0; i < count; i++)
				((SocketDisconnectedListener) listeners[i]).socketDisconnected(e);
		}
	}	
	
	protected String getMessageSource(MCMessageInfo Info) {
		String s=null;
		MCInetConnectionEntry entry = findEntry(Info.getDMessenger(), Info);
		if (null != entry) { //The message is still in outgoing queue
			s = entry.getRemoteAddress();
		} else {
			s = Info.getSMessenger();
		}
		
		// An empty name falls back to defaultTransportName, giving "<name>:<address>".
		if ("".equals(getName())) {
			return new StringBuffer().append(defaultTransportName).append( ":" ).append( s ).toString();
		} else {
			return new StringBuffer().append( getName() ).append( ":" ).append( s ).toString();
		}
	}
}
