package org.quarolio.MsgConnectME.MCSock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.quarolio.MsgConnectME.IntegerHolder;
import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCGlobals;

/**
 * MCClientSocket class. Represents a client socket in MC library
 */
public class  MCClientSocket extends MCSocket {
	/** input stream for socket */
	private InputStream	is = null;
	/** output stream for socket */	
	private OutputStream os = null;
	/** remote address of client socket */
	private String		remoteAddress = null;
	/** remote port of client socket */
	private int			remotePort = -1;
	/** buffer for received data for client socket (slow reading) */
	private volatile byte[] receivedSlowBuf = new byte[10240];
	/** buffer for received data for client socket (fast reading) */
	private volatile byte[] receivedFastBuf = new byte[65535];
	/** number of bytes stored in the receive buffer */
	private volatile int receivedDataLen = 0;
	/** synchronization object, used to lock received buffer access */
	private static final Object RECEIVE_SYNCHRONIZER = new Object();
	/** thread object that receives data for this socket */
	private Thread ReceivingThread = null;
	
	/**
	 * Initialize client socket 
	 * @param socketType - socket type
	 */
	public void init(byte socketType) throws EMCError {
		// may be init called before for Passive Sockets
		if (getState() != issNotASocket && getState() != issInitialized)
			throw new EMCError(EMCError.WrongSocketState);
		setSocketType(socketType);
		setState(issInitialized);
	}
	/**
	 * Bind client socket (does nothing)
	 */
	public void bind() throws EMCError {
		return;
	}
	/**
	 * Create MCClientSocket 
	 * @return - newly created client socket
	 */
	public org.quarolio.MsgConnectME.MCSock.MCSocket createAcceptingSocket() {
		return new MCClientSocket();
	}
	/**
	 * Accept new connection on socket (does nothing)
	 */
	public org.quarolio.MsgConnectME.MCSock.MCSocket accept() {
		return null;
	}

	/**
	 * Connect to remote side
	 * @param timeout - connect timeout
	 */
	public void connect(int timeout) throws EMCError {
		try {
			// Only istStream opens a connection. Other types return without doing anything.
			if (getSocketType() == istStream) {
				// a proxy that refuses the connection fails it
				if (useSocks) {
					if (!socksConnect(timeout))
						throw new EMCSockError(EMCSockError.MCError_ConnectionFailed);
				} else 
				if (useWebTunneling) {
					if (!httpConnect(timeout))
						throw new EMCSockError(EMCSockError.MCError_ConnectionFailed);
				} else 
					syncConnect(timeout);
			}
		} catch (EMCError e) {
			throw e;
		} catch (Exception e) {
			// Every other exception from the connect paths is rewrapped as an EMCError carrying
			// its message.
			throw new EMCError(e.getMessage());
		}
	}
		
	/**
	 * Check if string contains IP address
	 * @param addr - string to check
	 * @param buf - buffer for IP to write
	 * @param index - index in buffer to start writing
	 * @return true if addr contains IP 
	 */
	protected boolean isIPAddr(String addr, byte buf[], int index) {
		StringBuffer num = new StringBuffer();
		int j = 0;
		for (int i = 0; i < addr.length(); i++) {
			char c = addr.charAt(i);
			if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && 
				c != '5' && c != '6' && c != '7' && c != '8' && c != '9' && c != '.') 
				return false;
			else if (c != '.') 
					num.append(c);
				else {
					buf[index + j] = (byte) (Integer.parseInt(num.toString()));
					j++;
					num = new StringBuffer();
				}
		}
		// store the last octet, which is not followed by a dot
		if (j > 0 && num.length() > 0)
			buf[index + j] = (byte) (Integer.parseInt(num.toString()));
		num = null;
		return true;
	}

	/**
	 * Connect to remote side without proxy
	 * @param timeout - connect timeout
	 */
	public void syncConnect(int timeout) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("socket://");
		sb.append(remoteAddress);
		sb.append(':');
		sb.append(remotePort);
		if (parameters != null && parameters.length() > 0) {
			sb.append(';');
			sb.append(parameters);
		}
		
	    // parameters are appended after ';' as connection options in the Connector URL.
	    socket = (SocketConnection)Connector.open(sb.toString());
	    is = socket.openInputStream();
		
		os = socket.openOutputStream();
	
		// issConnected is set before the receiving thread starts. send and receive require it.
		state = issConnected;
		// just after connect or accept
		if (useSlowConnection) {
			// first set up the inner Thread to recieve data while connections
			ReceivingThread = new Thread(new Runnable() {
				public void run() {
					innerSlowThread();
				}
			});
		} else {
			ReceivingThread = new Thread(new Runnable() {
				public void run() {
					innerFastThread();
				}
			});
		}
			
		// start the receiving thread
		ReceivingThread.start();
		
	}

	/**
	 * Assign accepted socket with this client socket (for passive socket)
	 * @param sc - accepted socket
	 */
	public void setAcceptSocket(SocketConnection sc) throws IOException {
		this.socket = sc;
		// isdIncoming marks an accepted socket. Its remote address and port are read from the
		// connection instead of the stored fields.
		this.direction = isdIncoming;
		// assign stream
		is = socket.openInputStream();			
		os = socket.openOutputStream();
		state = issConnected;
		if (useSlowConnection) {
			// first set up the inner Thread to recieve data while connections
			ReceivingThread = new Thread(new Runnable() {
				public void run() {
					innerSlowThread();
				}
			});
		} else {
			// first set up the inner Thread to recieve data while connections
			ReceivingThread = new Thread(new Runnable() {
				public void run() {
					innerFastThread();
				}
			});
		}
		// start the receiving thread
		ReceivingThread.start();
	}

	/**
	 * Slow socket receiving thread 
	 */
	private void innerSlowThread() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try {
			int i = 0;
			while (true) {
				try {
					// Reading pauses once the buffer holds length - 1 bytes, sleeping 50 ms until
					// intReceive drains it. The loop ends when the peer closes the connection or
					// through an exception other than InterruptedException; both lead to the
					// finally block.
					if (receivedDataLen < receivedSlowBuf.length - 1) {
						i = is.read();
						if (i >= 0) {
							synchronized (RECEIVE_SYNCHRONIZER) {
								receivedSlowBuf[receivedDataLen] = (byte) i;
								receivedDataLen++;
							}
						} else {
							break;
						}
					} else Thread.sleep(50L);
				} catch (InterruptedException ie) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// issDisconnected is set first, so send fails with WrongSocketState once the connection
			// is gone, and receive once the data that came before is read. setState refuses it, so
			// the field is set directly, as close does.
			state = issDisconnected;
			try {
				is.close();
			} catch (Exception e) {
			}

			try {
				os.close();
			} catch (Exception e) {
			}

			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Fast socket receiving thread 
	 */
	private void innerFastThread() {
		int i = 0;
		byte[] tempReceivedBuf = new byte[1024];
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try {
			while (true) {
				try {
					if (receivedDataLen < receivedFastBuf.length - 1) {
						// never read more than still fits into the receive buffer
						int room = receivedFastBuf.length - receivedDataLen;
						i = is.read(tempReceivedBuf, 0, room < tempReceivedBuf.length ? room : tempReceivedBuf.length);
						if (i >= 0) {
							// The copy and the count update happen together under the lock, so
							// intReceive never sees a count that runs ahead of the copied bytes.
							synchronized (RECEIVE_SYNCHRONIZER) {
								System.arraycopy(tempReceivedBuf, 0, receivedFastBuf, receivedDataLen, i);
								receivedDataLen += i;
							}
						} else {
							// the peer closed the connection
							break;
						}
					} else Thread.sleep(10L);
				} catch (InterruptedException ie) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			state = issDisconnected;
			try {
				is.close();
			} catch (Exception e) {
			}

			try {
				os.close();
			} catch (Exception e) {
			}

			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		tempReceivedBuf = null;
	}
	
	/**
	 * Set remote address
	 * @param address - new remote address
	 */
	public void setRemoteAddress(String address) {
		this.remoteAddress = address;
	}

	/**
	 * Set remote port
	 * @param port - new remote port
	 */	
	public void setRemotePort(int port) {
		this.remotePort = port;
	}

	/**
	 * Get remote address for this socket
	 */
	public String getRemoteAddress() {
		try {
			if (direction == isdIncoming) {
				// MicroEmulator gives an InetAddress's text, "/127.0.0.1": the address follows the '/'
				String address = socket.getAddress();
				return address.substring(address.indexOf('/') + 1);
			} else {
				return remoteAddress;
			}
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Get remote port for this socket
	 */
	public int getRemotePort() {
		try {
			if (direction == isdIncoming) {
				return socket.getPort();
			} else {
				return remotePort;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Close client socket
	 */
	public void close(boolean forced) {
		// issDisconnected is set before closing, so later send and receive calls fail with
		// WrongSocketState.
		state = issDisconnected;
		try {
			if (is != null) is.close();
			if (os != null) os.close();
			if (socket != null) socket.close();
		} catch (IOException e) {}
	}

	/**
	 * Get local address for this socket
	 * @return - local address
	 */	
	public String getLocalAddress() {
		try {
			// "/127.0.0.1" under MicroEmulator, as for the remote address
			String address = socket.getLocalAddress();
			return address.substring(address.indexOf('/') + 1);
		} catch (IOException e) {
			return "";
		}
	}
	
	/**
	 * Get address for this socket
	 * @return - address
	 */
	public String getAddress() throws IOException {
		return socket.getAddress();
	}

	/**
	 * Check if data is availabe for this client socket
	 * @return - true if there is data to read for this socket
	 */
	public boolean available() throws IOException {
		// Data counts as available whether it sits in returnedDatabuffer or is still in the
		// receiving thread's buffer.
		if (returnedDatabuffer.length() > 0 || receivedDataLen > 0) {
			return true;
		} else if (state == 6) {
			// the connection is gone: the caller's read path reports it
			throw new IOException("connection closed");
		} else {
			return false;
		}
	}
	
	/**
	 * Receive data from client socket
	 */
	public int receive(byte[] b, int offset, int dataLength, boolean bWaitForData) throws EMCError {
		return intReceive(b, offset, dataLength, bWaitForData);
	}
	
	/**
	 * Receive data for client socket
	 * @param b - buffer for received data
	 * @param offset - offset in buffer to start data storing
	 * @param dataLength - number of bytes to receive
	 * @param bWaitForData - if true, data is returned only when dataLength bytes are available
	 * @return - number of bytes received
	 */
	public int intReceive(byte[] b, int offset, int dataLength, boolean bWaitForData) throws EMCError {
		// what arrived before the peer closed is still handed out
		if (getState() != issConnected && returnedDatabuffer.length() == 0 && receivedDataLen == 0)
			throw new EMCError(EMCError.WrongSocketState);

		int ret = 0;
		if (dataLength > b.length) 
			dataLength = b.length;
		
		if (getSocketType() == istStream && receivedDataLen > 0) {
			// All bytes gathered by the receiving thread move into returnedDatabuffer under the
			// lock, and the count drops to 0 so the thread refills from index 0.
			synchronized (RECEIVE_SYNCHRONIZER) {
				// writing receieved data in buffer for return.
				if (useSlowConnection)
					returnedDatabuffer.append(receivedSlowBuf, receivedDataLen);
				else 
					returnedDatabuffer.append(receivedFastBuf, receivedDataLen);
				receivedDataLen = 0;
			}
		}
		
		int nAvailable = 0;
		nAvailable = returnedDatabuffer.length();
		if (bWaitForData && (dataLength > 0 && nAvailable >= dataLength || dataLength == 0 && nAvailable > 0) || !bWaitForData && nAvailable > 0) {
			ret += returnedDatabuffer.getData(b, offset, dataLength);
			return ret;			
		} else
			return ret;

	}
	
	/**
	 * Send data using client socket
	 */
	public void send(byte[] b, int offset, int dataLength) throws EMCError {
		intSend(b, offset, dataLength);
	}
	
	/**
	 * Send data over socket
	 * @param b - buffer containing data to send
	 * @param offset - offset in buffer where data starts
	 * @param dataLength - number of bytes to send
	 */
	public void intSend(byte[] b, int offset, int dataLength) throws EMCError {
		if (getState() != issConnected) {
			throw new EMCError(EMCError.WrongSocketState);
		}
		if (dataLength > b.length) dataLength = b.length;
		try {
			if (getSocketType() == istStream) {
				os.write(b, offset, dataLength);		
			}
		} catch (IOException e) {
			MCGlobals.DEBUG_STACKTRACE(e);
			throw new EMCError(e.getMessage());
		}
	}
	
	/**
	 * Got data and want to put it in returned data buffer.
	 * @param buf - buffer with INPUT stream data
	 * @param offset - offset in buffer to start getting data
	 * @param length - number of bytes to get
	 */
	public void returnData(byte buf[], int offset, int length) {
		returnedDatabuffer.returnData(buf, offset, length);
		return;
	}

	/**
	 * Send data and wait for a reply
	 * @param timeout - timeout for data reading in seconds, as the connection timeout (0 waits without limit)
	 * @param sendData - data to send
	 * @param sendDataLength - number of bytes to send
	 * @param wasSent - holds the number of bytes sent after function call
	 * @param receiveData - buffer for received data
	 * @param receiveDataLength - size of receive buffer
	 * @param wasRead - holds the number of bytes received after function call
	 * @return - true if data was received before the timeout expired
	 */
	protected boolean socksSendReceive(int timeout, byte[] sendData, int sendDataLength, IntegerHolder wasSent, byte[] receiveData, int receiveDataLength, IntegerHolder wasRead)
																			throws EMCError, IOException, InterruptedException{
		// send data to socks server
		intSend(sendData, 0, sendDataLength);
		wasSent.setI(sendDataLength);
		long startTime = System.currentTimeMillis(), currentTime = System.currentTimeMillis();
		// A timeout of 0 waits without limit. Otherwise the loop polls every 10 ms until the time
		// has passed.
		while (0 == timeout || startTime + timeout * 1000L > currentTime) {
			// wait for data
			if (!available()){
				Thread.sleep(10L);
			} else {
				// Returns as soon as any bytes are buffered. The count actually read is stored in
				// wasRead.
				wasRead.setI(intReceive(receiveData, 0, receiveDataLength));
				return true;
			}
			currentTime = System.currentTimeMillis();
		}
		return false;
	}
	
	/**
	 * Connecting throug web tunneling server
	 * @param timeout - connect timeout
	 * @return - result of http connect (true on success)
	 */
	protected boolean httpConnect(int timeout) throws Exception {
		boolean res = false;
		// syncConnect dials remoteAddress and remotePort, so the real target is saved before both
		// are replaced by the tunnel server. Afterwards the fields still name the proxy.
		String rAddr = remoteAddress;
		int rPort = getRemotePort();
		IntegerHolder holder = new IntegerHolder();
		setRemoteAddress(webTunnelAddress);
		setRemotePort(webTunnelPort);
		syncConnect(timeout);

		int len = 1024;
		byte[] buf = new byte[len];
		int psize;
		try {
			// send HTTP CONNECT request
			if (issConnected != state)
				throw new EMCError(EMCError.WebTunnelConnectionFailed);
			StringBuffer HttpRequest = null;
			if (wtaRequiresAuthentication == webTunnelAuth && null != webTunnelUserId && null != webTunnelPassword) {
				String basicCredentials = new StringBuffer().append(webTunnelUserId).append(":").append(webTunnelPassword).toString();
				String basicCredentialsEnc = MCBase64Codec.encode(basicCredentials.getBytes());
				HttpRequest = new StringBuffer();
				HttpRequest.append("CONNECT ");
				HttpRequest.append(rAddr);
				HttpRequest.append(":");
				HttpRequest.append(rPort);
				HttpRequest.append(" HTTP/1.1\r\nUser-agent: MsgConnect\r\nProxy-Authorization: Basic ");
				HttpRequest.append(basicCredentialsEnc);
				HttpRequest.append("\r\n\r\n");
			} else {
				HttpRequest = new StringBuffer();
				HttpRequest.append("CONNECT ");
				HttpRequest.append(rAddr);
				HttpRequest.append(":");
				HttpRequest.append(rPort);
				HttpRequest.append(" HTTP/1.1\r\nUser-agent: MsgConnect\r\n\r\n");
			}
			psize = HttpRequest.length();
			int wasRead = 0;
			byte readBuf[] = new byte[1024];
			try {
				buf = HttpRequest.toString().getBytes("ascii");
			} catch (UnsupportedEncodingException ex) {
				throw new EMCError(EMCError.WebTunnelConnectionFailed);
			}
		
			// send data and get response from WebTunneling server
			if (false == socksSendReceive(timeout, buf, psize, holder, readBuf, 1024, holder))
				throw new EMCError(0);
			// the response may come in several reads: read on to the blank line that ends it
			long end = System.currentTimeMillis() + timeout * 1000L;
			while (new String(readBuf, 0, holder.i).indexOf("\r\n\r\n") == -1 && holder.i < readBuf.length
					&& (0 == timeout || System.currentTimeMillis() < end)) {
				if (available())
					holder.setI(holder.i + intReceive(readBuf, holder.i, readBuf.length - holder.i));
				else
					Thread.sleep(10L);
			}
			
		
			wasRead = holder.i;
			if (wasRead < 12)
				throw new EMCError(EMCError.WebTunnelFailure);

			int httpMajor = 0;
			int httpMinor = 0;
			int httpCode = 0;
			try {
				// The status line looks like "HTTP/1.1 200 ...". Index 5 is the major digit, 7 the
				// minor digit and 9 to 11 the code, which is why at least 12 bytes are required.
				httpMajor = Integer.parseInt(new String(readBuf, 5, 1), 10);
				httpMinor = Integer.parseInt(new String(readBuf, 7, 1), 10);
				httpCode = Integer.parseInt(new String(readBuf, 9, 3), 10);
			} catch (Exception e) {
				throw new EMCError(EMCError.WebTunnelFailure);
			}

			if (1 != httpMajor || 0 != httpMinor && 1 != httpMinor) {
				throw new EMCError(EMCError.WebTunnelFailure);
			}
			switch (httpCode) {
				case 200:
					res = true;
					String readData = new String(readBuf, 0, holder.i);
					// Bytes after the blank line that ends the headers already belong to the
					// tunnelled stream. returnData keeps them for later receive calls.
					int headerEnd = readData.indexOf("\r\n\r\n");
					if (headerEnd == -1)
						throw new EMCError(EMCError.WebTunnelFailure);
					// keep data received after the response headers
					if (headerEnd + 4 < holder.i) {
						returnData(readBuf, headerEnd + 4, holder.i - (headerEnd + 4));
					}
					break;
				case 407:
					// failed to authenticate
					throw new EMCError(EMCError.WebTunnelAuthRequired);
				default:
					throw new EMCError(EMCError.WebTunnelFailure);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			buf = null;
			// The socket is closed only if the connection was opened, that is, it reached issConnected.
			if (!res && issConnected == state) {
				// connection was opened but some error occured, so close it
				close(true);
			}
		}
		return res;
	}
	
	/**
	 * Connect to server through SOCKS server
	 * @param timeout - connect timeout
	 * @return true if the connection was established
	 * @throws java.lang.Exception
	 */
	protected boolean socksConnect(int timeout) throws Exception {
		boolean res = false;
		// Same as in httpConnect: the target is saved, then the SOCKS server becomes the address
		// that syncConnect dials.
		String rAddr = remoteAddress;
		int rPrt = getRemotePort();
		setRemoteAddress(socksServer);
		setRemotePort(socksPort);
		syncConnect(timeout);

		int len = 1024;
		int cnt = 0, selectRes = 0;
		byte[] buf = new byte[len];
		int psize = 0;
		IntegerHolder holder = new IntegerHolder();
		
		try {
			// send SOCKS request
			if (getState() == issConnected) 
			{
				// Greeting: version, method count, methods. Auth 0 offers only method 0 in 3
				// bytes. Auth 1 offers methods 0 and 2 in 4 bytes.
				if (mcSocksV5 == socksVersion) {
					psize = 4;
					switch (socksAuth) {
						case saNoAuthentication:
							buf[0] = 5;
							buf[1] = 1;		
							buf[2] = 0;		
							buf[3] = 0;
							psize = 3;
							break;
						case saUsercode:
							buf[0] = 5;
							buf[1] = 2;		
							buf[2] = 0;		
							buf[3] = 2;
							break;
						default:
							break;
					}
					holder.setI(cnt);
					
					// send data to SOCKS server and get response
					if (false == socksSendReceive(timeout, buf, psize, holder, buf, 1024, holder))
						throw new EMCError(0);
					// retrieve socks reply
					cnt = holder.getI();
					// stage 1. The ServerHello versions
					if (buf[0] == 5 && buf[1] == (byte)0xFF) 
						throw new EMCError(EMCError.SocksNoAcceptableAuthMethods);
					// username/password authentication
					if (buf[0] == 5 && buf[1] == 2) {
						// Username/password request: version 1, name length, name, password
						// length, password. For user "bob" and password "pw" this gives
						// 1,3,'b','o','b',2,'p','w', which is 8 bytes = cnt + 3 + psize.
						// no user or password given is sent as empty
						byte[] user = (socksUserCode == null ? "" : socksUserCode).getBytes();
						byte[] password = (socksPassword == null ? "" : socksPassword).getBytes();
						cnt = user.length;
						buf[0] = 1;
						buf[1] = (byte)cnt;
						System.arraycopy(user, 0, buf, 2, cnt);
						psize = password.length;
						buf[cnt+2] = (byte)psize;
						System.arraycopy(password, 0, buf, cnt+3, psize);
						holder.setI(cnt);
						if (!socksSendReceive(timeout, buf, cnt + 3 + psize, holder, buf, 1024, holder))
							throw new EMCError(0);
						// status must be zero on success
						if (buf[1] != 0) 
							throw new EMCError(EMCError.SocksAuthFailure);
					}
					// connect request
					psize = 8;
					// get size of request
					if (!isIPAddr(rAddr, buf, 4)) {
						psize = rAddr.length();
						System.arraycopy(rAddr.getBytes(), 0, buf, 5, psize);
						buf[4] = (byte) psize;
						buf[2] = 0;
						buf[3] = 3;
						psize += 5;
					} else {
						buf[2] = 0;		// reply field
						buf[3] = 1;		// ATYP fiel
					}	
					buf[0] = 5;		// version
					buf[1] = 1;		// CMD
					// The port goes big-endian right after the address. 8080 = 0x1F90 gives bytes
					// 0x1F and 0x90.
					buf[psize] =     (byte)((rPrt & 0xFF00) / 256);		// PORT Higgh byte
					buf[psize+1] = 	(byte)(rPrt & 0xFF);		// PORT Lower byte
					psize += 2;
					if (!socksSendReceive(timeout, buf, psize, holder, buf, 1024, holder))
						throw new EMCError(0);

					cnt = holder.getI();
						
					// validate result
					switch (buf[1]) {
						case 0:
							res = true;
							break;
						case 1:
							selectRes = EMCError.SocksGenFailure; 
							break;
						case 2:
							selectRes = EMCError.SocksNotAllowed; 
							break;
						case 3:
							selectRes = EMCError.SocksNetUnreachable; 
							break;
						case 4:
							selectRes = EMCError.SocksHostUnreachable; 
							break;
						case 5:
							selectRes = EMCError.SocksConnectionRefused; 
							break;
						case 6:
							selectRes = EMCError.SocksTTLExpired; 
							break;
						case 7:
							selectRes = EMCError.SocksCmdNotSupported; 
							break;
						case 8:
							selectRes = EMCError.SocksAddrTypeNotSupported; 
							break;
						default:
							selectRes = 0;
							res = false; 
							break;
					}
					if (false == res)
						throw new EMCError(selectRes);
					// valid result, return data from other bytes
					int realDataLen = 0;
					// get real size
					switch (buf[3]) {
						// extract IPv4
						case 1:
							realDataLen = 10;
							break;
						// extract size and host name
						case 3: 
							realDataLen = 4 + (1 + buf[4]) + 2;
							break;
						// extract IPv6
						case 4:
							realDataLen = 22;
							break;
						default:
							realDataLen = -1;
							break;
					}
					if (realDataLen == -1)
						throw new EMCError(EMCError.SocksGenFailure);
					if (realDataLen < holder.i) 
						returnData(buf, realDataLen, holder.i - realDataLen);
				} else { // SOCKS 4
					// SOCKS 4 request: version, command, port, 4-byte IPv4, user id, terminating
					// zero. The user id starts at 8 and the zero goes at psize - 1.
					buf[0] = 4;		// version
					buf[1] = 1;		// CMD	
					buf[2] =     (byte)((rPrt & 0xFF00) / 256);		// PORT Higgh byte
					buf[3] = 	(byte)(rPrt % 256);		// PORT Lower byte
					// no user code given is sent as empty
					byte[] user = (socksUserCode == null ? "" : socksUserCode).getBytes();
					cnt = user.length;
					System.arraycopy(user, 0, buf, 8, cnt);
					psize = 8 + cnt + 1;
					buf[psize - 1] = 0;
					// SOCKS 4 carries only a numeric IPv4 address, so a host name fails with InvalidAddress.
					if (!isIPAddr(rAddr, buf, 4)) 
						throw new EMCError(EMCError.InvalidAddress);
					if (!socksSendReceive(timeout, buf, psize, holder, buf, 1024, holder))
						throw new EMCError(0);

					// validate result
					switch (buf[1]) {
						// 90 means the request was granted. The reply is 8 bytes, and anything
						// after it is returned as data.
						case 90:
							res = true;
							break;
						default:
							throw new EMCError(EMCError.SocksNotAllowed);
					}
					if (res && 8 < holder.i) 
						returnData(buf, 8, holder.i - 8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			buf = null;
			// Any failure, including one before the first request, closes the connection opened by
			// syncConnect.
			if (!res) {
				// connection was opened but some error occured, so close it
				close(true);
			}
			rAddr = null;
		}
		return res;
	}
	
	/**
	 * Flush client socket
	 */
	public void flush() throws EMCError {
		if (getState() != issConnected) {
			throw new EMCError(EMCError.WrongSocketState);
		}
		try {
			if (getSocketType() == istStream) {
				this.os.flush();		
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new EMCError(e.getMessage());
		}
	}
}
