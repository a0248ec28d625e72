package org.quarolio.MsgConnectME.MCSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.quarolio.MsgConnectME.IntegerHolder;
import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMemStream;
import org.quarolio.MsgConnectME.MCMutex;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSock.EMCSockError;
import org.quarolio.MsgConnectME.MCSock.MCSocket;
import org.quarolio.MsgConnectME.MCSock.MCSocketJob;
import org.quarolio.MsgConnectME.MCStream;

public abstract class MCInetTransportJob extends MCSocketJob
{
    /**
     * Connection entry shared with the owner's connection list. It carries the message being sent
     * (getInfo), the incoming and outgoing streams, the client and connection IDs, the transformer
     * IDs and its own CS lock. finalizeJob sets it to null.
     */
    protected MCInetConnectionEntry entry = null;
    /**
     * Allocated by adjustBufferSize, with their lengths kept in incomingBufferSize and
     * outgoingBufferSize; each call replaces both with new, empty arrays.
     */
    protected byte[] incomingBuffer = null;
    protected byte[] outgoingBuffer = null;

    /**
     * Socket for the current connection. The client side swaps in a fresh socket from
     * owner.createClientSocket before each redial, and finalizeJob closes it and sets it to null.
     */
    protected MCSocket transporter = null;

    protected boolean initialized = false;
    /**
     * isSending stays true from the moment a packet is serialized until messageSentCompletely
     * finds its stream fully written; while it is true, performRecvSend prepares no other message.
     * isReceiving is cleared once an incoming message has been handled.
     */
    protected boolean isReceiving = false;
    protected boolean isSending = false;
    /**
     * While false, getMessageForDelivery returns null, so nothing new is chosen for sending; it
     * starts true.
     */
    protected boolean canSend = true;
    protected boolean isConnected = false;

    protected MCInetTransport owner = null;

    protected boolean newAttempt = false;
    protected boolean useMem = true;
    protected byte priorityCount = -2;
    protected int curPriority = Thread.NORM_PRIORITY;
    protected long inactiveTimeCount = 0;

    /**
     * The job's own queue of MCMessageInfo, guarded by criticalSection. Polls, error packets and
     * messages moved over from the owner enter it here. Messages leave when written, when a reply
     * matches them, when failed, or when the job drains it at the end.
     */
    protected Vector outgoingQueue = new Vector();
    /**
     * Lock for outgoingQueue, also exposed by getCS; code that needs the entry CS as well takes
     * that one first.
     */
    protected MCMutex criticalSection = new MCMutex();

    /**
     * Any of errorFlag, timeout and closeConnection ends performRecvSend. clientExecute then
     * redials after an error or close without timeout, and stops on timeout.
     */
    protected boolean errorFlag = false;
    protected boolean timeout = false;
    protected boolean closeConnection = false;

    protected int lastReceived = 0;


    /**
     * Buffer sizes in bytes; they also cap the per-round budgets blToRecv and blToSend.
     */
    protected int incomingBufferSize = 0;
    protected int outgoingBufferSize = 0;

    /**
     * Speed limits in bytes per second, refreshed from the owner at the start of each
     * performRecvSend round; zero or below means no limit in that direction.
     */
    protected int incomingSpeedLimit;
    protected int outgoingSpeedLimit;

    /**
     * Bandwidth accounting for the average-rate policy. Session start times are set in
     * initializeConnection, and message start times whenever a new incoming or outgoing message
     * begins; the transferred counters are compared with elapsed time multiplied by the limit.
     */
    protected long blInSessionStartTime;
    protected long blOutSessionStartTime;
    protected long blInMsgStartTime;
    protected long blOutMsgStartTime;

    protected long blInSessionTransferred;
    protected long blOutSessionTransferred;
    protected long blInMsgTransferred;
    protected long blOutMsgTransferred;

    /**
     * Per-second counters for bandwidth policy 1. blInNextTime and blOutNextTime hold the end of
     * the current window, always a multiple of 1000 ms, and passing it resets the matching counter
     * to zero.
     */
    protected long blInSecTransferred;
    protected long blOutSecTransferred;
    protected long blInNextTime = 0;
    protected long blOutNextTime = 0;

    /**
     * Byte budgets for the current round, set by performRecvSend; adjustBufferSize resets them to
     * the full buffer sizes.
     */
    protected int blToRecv;
    protected int blToSend;

    /**
     * Time of the last completed send or receive, moved by changeLastSendTime and
     * changeLastRecvTime; performRecvSend measures inactivity from it when its waits are
     * shortened.
     */
    protected long activityTime;
    protected long lastMsgSendTime;
    protected long lastMsgRecvTime;
    /**
     * State of the last message fully sent or handled on receive; lastMsgRecvState is set only
     * when the handler returned true.
     */
    protected int lastMsgSendState;
    protected int lastMsgRecvState;
    /**
     * Reset to 0 by initializeConnection. When nonzero, performRecvSend waits at most min(value,
     * 1000) ms per round, and an empty wait goes through the inactivity check instead of ending
     * the session at once.
     */
    protected int serverRequestTime;

    /**
     * Result of fireSocketConnected for the current connection; finalizeConnection fires the
     * disconnected event only when it is true, so the two events pair up.
     */
    protected boolean wasConnected = false;

    /**
     * Constructs the MCInetTransportJob instance.
     */
    public MCInetTransportJob() {
        // Starts with 8192-byte incoming and outgoing buffers, which also become the initial round
        // budgets.
        adjustBufferSize(8192, 8192);
    }

    /**
     * Resets incoming and outgoing buffers sizes to the specified values.
     *
     * @param Incoming The new incoming buffer size in bytes.
     * @param Outgoing The new outgoing buffer size in bytes.
     */
    public void adjustBufferSize(int Incoming, int Outgoing)
    {
        // Replaces both arrays with new ones rather than resizing, so bytes held in the old arrays
        // are lost, and resets both round budgets to the new full sizes.
        incomingBufferSize = Incoming;
        incomingBuffer = new byte[Incoming];
        outgoingBufferSize = Outgoing;
        outgoingBuffer = new byte[Outgoing];
        blToRecv = Incoming;
        blToSend = Outgoing;

    }

    /**
     * Adjusts speed limits to the specified values.
     *
     * @param Incoming The incoming speed limit in bytes/sec.
     * @param Outgoing The outgoing speed limit in bytes/sec.
     */
    public void adjustSpeedLimits(int Incoming, int Outgoing)
    {
        // performRecvSend calls this at the start of each round with the owner's values, so values
        // set directly here last only until the next round.
        incomingSpeedLimit = Incoming;
        outgoingSpeedLimit = Outgoing;
    }

    /**
     * Initializes this instance with the specified socket and connection entry.
     *
     * @param socket The MCSocket instance to initialize with.
     * @param entry The MCInetConnectionEntry instance to initialize with.
     */
    public void initialize(MCSocket socket, MCInetConnectionEntry entry) throws EMCError {
        // Both arguments are required; a null one throws NullPointerException before any field
        // changes.
        if ((socket == null)||(entry == null))
            throw new NullPointerException();

        setTransporter(socket);
        setEntry(entry);

        initialized = true;
    }

    /**
     * Turns on/off the receiving of the incoming message.
     *
     * @param receiving true to turn on receiving, false to turn off.
     */
    public void setReceiving(boolean receiving) {
        // Turning receiving off also zeroes the entry's expected message size, so isMessageFetched
        // reports false until a new size is recorded; with a null entry only the flag changes.
        isReceiving = receiving;
        if (!receiving)
            if (entry != null)
                entry.setMsgSize(0);
    }

    /**
     * Returns true if the receiving of the incoming message is turned on, otherwise
     * returns false.
     *
     * @return true if the receiving of the incoming message is turned on, otherwise
     * returns false.
     */
    public boolean getReceiving() {
        return isReceiving;
    }

    /**
     * Turns on/off the messages sending.
     *
     * @param sending true to turn on sending, false to turn off.
     */
    public void setSending(boolean sending) {
        isSending = sending;
    }

    /**
     * Returns true if the messages sending is turned on, otherwise returns false.
     *
     * @return true if the messages sending is turned on, otherwise returns false.
     */
    public boolean getSending() {
        return isSending;
    }

    /**
     * Sets the current MCInetTransport instance as an owner of this job.
     *
     * @param owner The current MCInetTransport instance as an owner of this job.
     */
    public void	setOwner(MCInetTransport owner)
    {
        this.owner = owner;
    }

    /**
     * Returns the current MCInetTransport instance as an owner of this job.
     *
     * @return the current MCInetTransport instance as an owner of this job.
     */
    public MCInetTransport getOwner()
    {
        return owner;
    }

    /**
     * Sets the MCSocket instance this job associated with.
     *
     * @param socket The MCSocket instance this job associated with.
     */
    public void setTransporter(MCSocket socket)
    {
        this.transporter = socket;
    }

    /**
     * Returns the MCSocket instance this job associated with.
     *
     * @return the MCSocket instance this job associated with.
     */
    public MCSocket getTransporter() {
        return transporter;
    }

    /**
     * Sets the MCInetConnectionEntry instance for this job associated with.
     *
     * @param entry The MCInetConnectionEntry instance for this job associated with.
     */
    public void setEntry(MCInetConnectionEntry entry) {
        this.entry = entry;
    }

    /**
     * Returns the MCInetConnectionEntry instance for this job associated with.
     *
     * @return the MCInetConnectionEntry instance for this job associated with.
     */
    public MCInetConnectionEntry getEntry() {
        return this.entry;
    }

    /**
     * Returns the message selected for delivery(for sending local message or for sending remote's reply to remote's query or for
     * sending local query or local's reply to remote's query at first).
     *
     * @return The MCMessageInfo instance or null if there is no message to deliver.
     */
    protected MCMessageInfo	getMessageForDelivery()
    {
        // Returns the first eligible message without removing it or changing its state; callers
        // such as setMessageForSending mark it. Example: with a nonzero client ID and a queue of
        // [A imsWaiting, B imsDispatching], A is skipped and B is returned. With client ID 0 and
        // no imsEmptyRequest in the queue, the result is null. The entry must be set.
        MCMessageInfo r = null;
        MCMessageInfo r1 = null;
        // Nothing is chosen while the connection may not send, as a proxied HTTP request waits
        // for its response.
        if (!canSend)
            return null;

        criticalSection.enter();
        try
        {
            for (int i = 0; i < outgoingQueue.size(); i++)
            {
                r = (MCMessageInfo) outgoingQueue.elementAt(i);

                // Until the entry has a client ID, only an imsEmptyRequest packet may go. After that, the
                // first message in one of the states above in queue order is taken. imsWaiting marks a
                // message already taken for sending, so it is never picked twice.
                if (entry.getClientID() != 0)
                {
                    if ((r.getState() == MCMessageInfo.imsDispatching) || (r.getState() == MCMessageInfo.imsComplete) || (r.getState() == MCMessageInfo.imsFailed)
                            || (r.getState() == MCMessageInfo.imsEmptyRequest) || (r.getState() == MCMessageInfo.imsEmptyReply))
                    {
                        r1 = r;
                        break;
                    }
                }
                else
                {
                    if (r.getState() == MCMessageInfo.imsEmptyRequest)
                    {
                        r1 = r;
                        break;
                    }
                }
            }


        }
        finally
        {
            criticalSection.leave();
        }
        return	r1;

    }

    /**
     * Selects message for sending, serializes it and writes to outgoingStreams.
     *
     * @return false if there is nothing to send, otherwise true
     */
    protected boolean	prepareMessageForSending()
    {

        // Serializes the entry's current message, or one chosen by getMessageForDelivery when the
        // entry holds none, into a new outgoing stream set on the entry, then turns sending on. It
        // returns false only when no message is available. An exception is printed and true is
        // still returned, with sending left as it was.
        MCMessageInfo info = null;
        MCStream outStream = null;
        MCInetHeader header = null;
        byte[] dataBuf = null;
        boolean im = false;
        int extra = 0;
        int i = 0;
        byte bt = 0;

        try
        {
            // The owner lock is taken first, then the entry CS, then criticalSection inside
            // getMessageForDelivery, matching the order used elsewhere.
            this.owner.enterCriticalSection();
            try
            {
                entry.getCS().enter();
                try
                {
                    // When setMessageForSending already placed a message in the entry, that
                    // message is serialized and no new pick is made.
                    if (entry.getInfo() == null)
                    {
                        entry.setInfo(getMessageForDelivery());
                        if (entry.getInfo() == null)
                        {
                            return false;   //nothing to send
                        }
                    }
                    info = entry.getInfo();
                    // SMessenger is rebuilt for every send from this side's client ID, connection
                    // ID, local socket address and messenger port, replacing whatever the message
                    // carried.
                    String s = this.owner.createSMessenger(entry.getClientID(), entry.getConnID(), this.transporter.getLocalAddress(), this.owner.getMessengerPort());

                    info.setSMessenger(s);
                    // The state saved by setMessageForSending is put back before writeToStream, so
                    // the serialized message carries its original state and not the in-transit
                    // imsWaiting. imsWaiting is set again right after serialization so
                    // getMessageForDelivery keeps skipping this message.
                    entry.getInfo().setState(entry.getInfo().getOldState());
                    //SERIALIZE THE MESSAGE
                    outStream = new MCMemStream();
                    // im marks a pre-encoded message, such as one routed on by
                    // messageReceivedCompletely2: its stored bytes go out unchanged and its own
                    // transformer IDs go in the header.
                    im = false;
                    if (info.getEncodedMsg() != null)
                        im = true;

                    //writes not-encoded message fields first.
                    if (!im)
                        info.writeToStream(outStream);

                    info.setState(MCMessageInfo.imsWaiting);

                    //writes data and stores it into array
                    if (im)
                    {
                        // The encoded bytes are detached from the message so they are not kept
                        // after this send.
                        dataBuf = info.getEncodedMsg();
                        info.setEncodedMsg(null);
                        info.setEncodedLen(0);
                    }
                    else
                    {
                        // For a plain message, the serialized fields pass through prepareDataBlock
                        // with the entry's encrypt, compress and seal IDs. The address given is
                        // "ip:port" from the destination messenger, or "" when that has no IP.
                        dataBuf = ((MCMemStream) outStream).toByteArray();
                        outStream.close();
                        outStream = null;
                        //TRANSFORM THE MESSAGE
                        MCMessageDataHolder md = new MCMessageDataHolder(dataBuf);
                        md.setEncryptID(entry.getEncryptID());
                        md.setCompressID(entry.getCompressID());
                        md.setSealID(entry.getSealID());
                        MCRemoteAddress remAddr = new MCRemoteAddress();
                        MCInetTransport.parseRemoteAddr(info.getDMessenger(), remAddr);
                        if ((remAddr.getIP() != null) && (remAddr.getIP().length() > 0))
                        {
                            s = remAddr.getIP() +":"+ remAddr.getPort();
                        }
                        else
                        {
                            s = "";
                        }
                        this.owner.prepareDataBlock(s, md);
                        dataBuf = md.getData();

                    }

                    //SENDING RESULTING ARRAY
                    header =  new MCInetHeader();
                    // The declared data size counts the fixed 24, the SMessenger text, the payload
                    // and the routing block measured by extra. Example: a 20-character SMessenger
                    // and a 100-byte payload give 24 + 20 + 100 = 144; with empty recvPath and
                    // routeTo and a 5-character dQueue, extra is 14 + 5 = 19, so the total is 163.
                    header.setDataSize(24 + info.getSMessenger().length() + dataBuf.length);
                    // extra measures what follows SMessenger: the separator and command bytes, the
                    // three length fields and the three routing strings, whose character counts
                    // are added next.
                    extra  = 14;

                    extra += info.getRecvPath().length() + info.getRouteTo().length() + info.getDQueue().length();
                    // Pre-encoded data keeps the transformer IDs it was encoded with; otherwise
                    // the entry's IDs, just given to prepareDataBlock, go in the header.
                    if (im)
                    {
                        header.setCompressID(info.getCompressID());
                        header.setEncryptID(info.getEncryptID());
                        header.setSealID(info.getSealID());
                    }
                    else
                    {
                        header.setCompressID(entry.getCompressID());
                        header.setEncryptID(entry.getEncryptID());
                        header.setSealID(entry.getSealID());
                    }

                    header.setDataSize(header.getDataSize() + extra);

                    outStream = new MCMemStream();
                    header.writeToStream(outStream);

                    byte[] b;
                    try
                    {
                        // Strings are written as ISO8859_1, one byte per character, so byte counts
                        // match the character counts used above; the platform default charset is
                        // the fallback.
                        b = info.getSMessenger().getBytes("ISO8859_1");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        b = info.getSMessenger().getBytes();
                    }
                    // The length written before SMessenger includes extra, so readHeader's sMsgLen
                    // spans SMessenger and the whole routing block. readHeader then splits them at
                    // the first zero byte, which is why the zero separator follows. Example: a
                    // 20-byte SMessenger with extra 19 writes 39.
                    outStream.write(b.length + extra);
                    if (b.length > 0)
                        outStream.write(b, 0, b.length);

                    //zero separator, then routing strings
                    bt = 0;
                    outStream.write(bt);

                    bt = info.getTransactCmd();
                    outStream.write(bt);

                    // Each routing string is written as its length followed by its bytes, in the
                    // order recvPath, routeTo, dQueue; parseRoutingStrings reads them back in that
                    // order after the command byte.
                    i = info.getRecvPath().length();
                    outStream.write(i);
                    if (i > 0)
                    {
                        try
                        {
                            b = info.getRecvPath().getBytes("ISO8859_1");
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            b = info.getRecvPath().getBytes();
                        }
                        outStream.write(b);
                    }

                    i = info.getRouteTo().length();
                    outStream.write(i);
                    if (i > 0)
                    {
                        try
                        {
                            b = info.getRouteTo().getBytes("ISO8859_1");
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            b = info.getRouteTo().getBytes();
                        }
                        outStream.write(b);
                    }

                    i = info.getDQueue().length();
                    outStream.write(i);
                    if (i > 0)
                    {
                        try
                        {
                            b = info.getDQueue().getBytes("ISO8859_1");
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            b = info.getDQueue().getBytes();
                        }
                        outStream.write(b);
                    }

                    // The payload goes last; loadAndUnpackMessage takes everything after the
                    // routing block as the payload.
                    outStream.write(dataBuf, 0, dataBuf.length);
                    // Rewinding lets the subclass write from the start, and lets
                    // messageSentCompletely detect completion when the position reaches the
                    // length.
                    outStream.setPosition(0);
                    entry.setOutgoingStream(outStream);
                    // Sending stays on until messageSentCompletely clears it, so performRecvSend
                    // prepares nothing else meanwhile.
                    setSending(true);

                }
                finally
                {
                    entry.getCS().leave();
                }
            }
            finally
            {
                this.owner.leaveCriticalSection();
            }
        }
        catch (Exception e)
        {
            MCGlobals.DEBUG_STACKTRACE(e);
        }

        return  true;

    }

    /**
     * Receives data.
     *
     * @return true if data received successfully and false vice versa.
     */
    protected abstract boolean receiveData();

    /**
     * Sends data.
     *
     * @return true data sent successfully and false vice versa.
     */
    protected abstract boolean sendData();

    /**
     * Performs some post-connection steps.
     *
     * @return true if post-connection steps was performed successfully
     */
    protected abstract boolean postConnectionStep() throws IOException;

    /**
     * Sets transporter address depending on whether Web Tunneling, Socks or Internet
     * mode is used and forms SMessenger value.
     */
    protected abstract void setTransporterAddress() throws Exception;


    /**
     * Sleeps in 1 ms steps until ms milliseconds pass or the job is terminated, and returns false
     * in both cases. With ms 0, time is never re-read, so the wait lasts until termination.
     */
    protected boolean	waitForSignal(long ms)
    {
        long time = System.currentTimeMillis();
        long finish = time + ms;
        while ((time <= finish)&&(!getTerminated()))
        {
            try
            {
                Thread.sleep(1);
            }
            catch(Exception e)
            {
            }
            if (0 != ms)
            {
                time = System.currentTimeMillis();
            }
        }

        return false;
    }

    /**
     * Initiates connection.
     *
     * @return true if connected successfully and otherwise false.
     */
    protected boolean clientConnect() throws Exception
    {
        // setTransporterAddress runs outside the try, so its exceptions reach clientExecute, while
        // any failure inside the try simply returns false.
        setTransporterAddress();

        try
        {
            // Copies the owner's slow-connection, SOCKS and web-tunnel settings onto the socket
            // before connecting; the owner's connection timeout bounds both connect and
            // afterConnection.
            transporter.setUseSlowConnection(owner.getUseSlowConnection());
            transporter.setParameters(owner.getParameters());
            transporter.setUseSocks(owner.getUseSocks());
            transporter.setSocksAuthentication(owner.getSocksAuthentication());
            transporter.setSocksPassword(owner.getSocksPassword());
            transporter.setSocksUserCode(owner.getSocksUserCode());

            transporter.setSocksPort(owner.getSocksPort());
            transporter.setSocksServer(owner.getSocksServer());
            transporter.setSocksPort(owner.getSocksPort());
            transporter.setSocksVersion(owner.getSocksVersion());
            transporter.setUseWebTunneling(owner.getUseWebTunneling());
            transporter.setWebTunnelAuthentication(owner.getWebTunnelAuthentication());
            transporter.setWebTunnelPassword(owner.getWebTunnelPassword());
            transporter.setWebTunnelUserId(owner.getWebTunnelUserId());
            transporter.setWebTunnelPort(owner.getWebTunnelPort());

            transporter.setWebTunnelAddress(owner.getWebTunnelAddress());
            transporter.setWebTunnelPort(owner.getWebTunnelPort());
            transporter.connect(owner.getConnectionTimeout());
            // issConnected is checked again after afterConnection, which closes the socket on a nonzero
            // result.
            if (transporter.getState() != MCSocket.issConnected)
                return false;

            if (0 != transporter.afterConnection(owner.getConnectionTimeout()))
            {
                transporter.close(true);
            }

            if (transporter.getState() != MCSocket.issConnected)
                return false;

            // initializeConnection resets the session timers and fires the connected event; a
            // false result from the owner aborts the connection.
            if(!initializeConnection())
                return false;
        }
        catch(Exception e)
        {
            return false;
        }
        return true;

    }

    /**
     * Receives incoming message.
     *
     * @return true if message received successfully and otherwise false
     */
    protected boolean	handleIncomingData()
    {
        // Starts a fresh per-message accounting window when a new incoming message begins, meaning
        // there is no incoming stream or it is still at position 0; an IOException from
        // getPosition is treated the same way.
        try
        {
            if ((null == entry.getIncomingStream()) || (0 == entry.getIncomingStream().getPosition()))
            {
                blInMsgStartTime = System.currentTimeMillis();
                blInMsgTransferred = 0;
            }
        }
        catch(IOException e)
        {
            blInMsgStartTime = System.currentTimeMillis();
            blInMsgTransferred = 0;
        }
        // After a successful read, messageReceivedCompletely2 handles the buffer only if it is
        // complete. Its return value is not used, so a read that leaves the message partial still
        // returns true.
        if (receiveData())
        {
            try
            {
                if (messageReceivedCompletely2())//received completely
                {
                }
            }
            catch(Exception e)
            {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Sends outgoing message.
     *
     * @return true if data was sent successfully and in the otherwise false.
     */
    protected boolean	handleOutgoingData()
    {
        // Same per-message window as for incoming data, here for the outgoing stream.
        try
        {
            if ((null == entry.getOutgoingStream()) || (0 == entry.getOutgoingStream().getPosition()))
            {
                blOutMsgStartTime = System.currentTimeMillis();
                blOutMsgTransferred = 0;
            }
        }
        catch(IOException e)
        {
            blOutMsgStartTime = System.currentTimeMillis();
            blOutMsgTransferred = 0;
        }

        // messageSentCompletely releases the message once its stream is fully written; a partial
        // write still returns true, and sending resumes next round.
        if (sendData())
        {
            try
            {
                messageSentCompletely();
            }
            catch(Exception e)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets connection waiting for incoming data or operation sending packet that is waiting for sending.
     *
     * @param RecvAllowed flag indicates whether receiving is allowed by the incoming speed limit.
     * @return the code indicating connection state.
     */
    protected int selectSocket(boolean RecvAllowed, long timeoutMS) throws EMCSockError
    {
        // Polls every 10 ms until socket data is readable, a packet is pending or deliverable, the
        // job is terminated, or timeoutMS passes. Returns 4 for data, 2 for a message, and 0 when
        // the wait ended with neither.
        int resCode = 0;
        long time = System.currentTimeMillis();
        long finish;
        // Guards against overflow: a timeoutMS of Long.MAX_VALUE, used for an unlimited inactivity
        // time, sets finish to Long.MAX_VALUE instead of wrapping negative.
        if ((Long.MAX_VALUE - timeoutMS) < time)
            finish = Long.MAX_VALUE;
        else {
            finish = time + timeoutMS;
        }
        boolean dataAvailable = false;
        boolean messageAvailable = false;

        // Data is checked first and each find breaks out at once, so the result is 0, 2 or 4 and
        // never both bits together.
        while ((time <= finish)&& (dataAvailable == false)&&(!getTerminated()) && (!messageAvailable))
        {
            //do not try to read socket if incoming bandwidth limit is being used.
            if (RecvAllowed)
            {
                try
                {
                    dataAvailable = transporter.available();
                }
                catch(Exception e)
                {
                    // An exception from available counts as data, so the read path runs and
                    // reports the failure through handleIncomingData.
                    dataAvailable = true;
                }
                if (dataAvailable)
                {
                    break;
                }
            }

            // The entry CS is held during the check. An exception here is rethrown as
            // EMCSockError, which performRecvSend catches as an error.
            entry.getCS().enter();
            messageAvailable = false;
            try
            {
                if ((getSending()) || (getMessageForDelivery() != null ))
                {
                    messageAvailable = true;
                }

            }
            catch(Exception ex)
            {
                throw new EMCSockError(ex.getMessage());
            }
            finally
            {
                entry.getCS().leave();
            }
            if (messageAvailable)
                break;

            try
            {
                Thread.sleep(10);
            }
            catch(Exception e)
            {
                MCGlobals.DEBUG_STACKTRACE(e);
            }
            // With timeoutMS 0, time is not re-read, so the loop waits until data, a message or
            // termination.
            if (timeoutMS != 0)
            {
                time = System.currentTimeMillis();
            }
        }

        if (messageAvailable)
        {
            resCode += 2;
        }

        if (dataAvailable)
        {
            resCode += 4;
        }

        return resCode;
    }

    /**
     * Sets outgoing message.
     *
     * @return true if message was set successfully and otherwise false.
     */
    protected boolean setMessageForSending()
    {
        // Claims a message for the entry if it has none: the chosen message's state is saved as
        // its old state, and the state becomes imsWaiting. Returns whether the entry now holds a
        // message, including one it already had.
        boolean bRet = false;
        entry.getCS().enter();
        try
        {
            if (entry.getInfo() == null)
            {
                MCMessageInfo info = getMessageForDelivery();
                entry.setInfo(info);
                if (null != info)
                {
                    // The state is saved so prepareMessageForSending can serialize it and the
                    // cleanup in clientExecute and serverExecute can restore it. imsWaiting keeps
                    // getMessageForDelivery from choosing it again.
                    info.setOldState(info.getState());
                    info.setState(MCMessageInfo.imsWaiting);
                }
            }
            bRet = (entry.getInfo() != null);
        }
        finally
        {
            entry.getCS().leave();
        }

        return bRet;
    }

    /**
     * Updates connection context (incoming message size and etc.) for performing other operations with connection.
     */
    protected abstract void	updateConnectionContext();

    /**
     * Marks current message as failed.
     *
     * @param errorCode the error code why sending failed.
     * @return true if there are still messages in the outgoing queue and otherwise false.
     */
    protected boolean failCurrentMessage(int errorCode) {
        // Fails one message and reports whether any remain. A pending imsEmptyRequest at the queue
        // head is first removed without notice. Then the entry's current message is failed, or the
        // queue head when the entry holds none. If the current message is no longer queued,
        // indexOf gives -1 and nothing is failed.
        MCMessageInfo info = null;
        boolean result = false;
        entry.getCS().enter();
        try {
            criticalSection.enter();
            try {
                if (outgoingQueue.size() > 0) {
                    info = (MCMessageInfo) outgoingQueue.elementAt(0);
                    if ((info.getState() == MCMessageInfo.imsEmptyRequest) || (info.getOldState() == MCMessageInfo.imsEmptyRequest)) {
                        outgoingQueue.removeElementAt(0);
                        if (entry.getInfo() == info)
                            entry.setInfo(null);
                    }
                }
                int index;
                index = 0;
                if (entry.getInfo() != null)
                    index = outgoingQueue.indexOf(entry.getInfo());

                // Example: with a queue of [E imsEmptyRequest, M] and the entry holding E, E is
                // removed and the entry cleared. index stays 0, so M gets errorCode, is removed
                // and passed to deliveryFailed, and the result is false.
                if ((index >= 0) && (outgoingQueue.size() > 0)) {
                    info = (MCMessageInfo) outgoingQueue.elementAt(index);
                    info.setMCError(errorCode);
                    outgoingQueue.removeElementAt(index);
                    if (entry.getInfo() == info)
                        entry.setInfo(null);

                    // Both locks are released around owner.deliveryFailed so the callback can take
                    // them, then retaken entry first, so the finally blocks can release them.
                    criticalSection.leave();
                    entry.getCS().leave();
                    try {
                        owner.deliveryFailed(info);
                    }
                    finally {
                        entry.getCS().enter();
                        criticalSection.enter();
                    }
                }
                result = outgoingQueue.size() > 0;
            }
            finally {
                criticalSection.leave();
            }
        }
        finally {
            entry.getCS().leave();
        }
        return result;
    }

    /**
     * Runs one connected session until an error, timeout, close request or termination, and always
     * returns true; callers read the outcome from errorFlag, timeout and closeConnection.
     */
    protected boolean performRecvSend() {
        long InactTime = 0;
        long CurTicks = System.currentTimeMillis();
        // Message windows start with the session, so the first average-rate allowance is measured
        // from now rather than from the zeros set by initializeConnection.
        blInMsgStartTime = CurTicks;
        blOutMsgStartTime = CurTicks;
        while ((false == errorFlag) && (false == timeout) && (false == closeConnection) && (false == getTerminated())) {
            try {
                // A new message is claimed and serialized only when no packet is in flight.
                if (!getSending()) {
                    if (setMessageForSending()) {
                        prepareMessageForSending();
                    }
                }

                // isRequestNeeded returns false in this class. When it returns true, an imsEmptyRequest
                // packet goes to the queue head and the round restarts.
                if (isRequestNeeded()) {
                    criticalSection.enter();
                    try {
                        outgoingQueue.insertElementAt(makeEmptyPacket((byte) 6), 0);
                    }
                    finally {
                        criticalSection.leave();
                    }
                    continue;
                }

                // Lets the subclass refresh connection details before the budgets are computed.
                updateConnectionContext();

                adjustSpeedLimits(owner.getIncomingSpeedLimit(), owner.getOutgoingSpeedLimit());
                boolean IsBWLimit = ((incomingSpeedLimit > 0) || (outgoingSpeedLimit > 0));
                // CurTicks is set one second ahead of now, so each allowance already includes the
                // coming second.
                CurTicks = System.currentTimeMillis() + 1000;
                boolean RecvAllowed = true;
                blToRecv = incomingBufferSize;

                // Policy 1 spends the limit in one-second windows. Example: with a limit of 4000
                // B/s and a buffer of 8192, when CurTicks passes blInNextTime the counter restarts
                // and blInNextTime becomes the next multiple of 1000 after CurTicks. blToRecv is
                // then min(4000, 8192) = 4000, and once blInSecTransferred reaches 4000, receiving
                // stays off until the window ends.
                if (incomingSpeedLimit > 0) {
                    if (owner.getBandwidthPolicy() == 1) {
                        if (CurTicks > blInNextTime) {
                            blInNextTime = (CurTicks / 1000 + 1) * 1000;
                            blInSecTransferred = 0;
                        }

                        if (blInSecTransferred < (long) incomingSpeedLimit) {
                            blToRecv = incomingSpeedLimit;
                            if (incomingBufferSize < blToRecv) {
                                blToRecv = incomingBufferSize;
                            }
                            if (blToRecv == 0) {
                                RecvAllowed = false;
                            }
                        }
                        else {
                            RecvAllowed = false;
                        }
                    }
                    else {
                        // Any other policy keeps an average rate since both session start and
                        // message start. Example: at a limit of 1000 B/s, CurTicks 3000 ms after
                        // session start with 2500 bytes received leaves 500. CurTicks 1000 ms
                        // after message start with 200 received leaves 800. blToRecv = min(500,
                        // 800, buffer 8192, limit 1000) = 500, and being over either allowance
                        // stops receiving this round.
                        if (blInSessionTransferred <= (((CurTicks - blInSessionStartTime) * incomingSpeedLimit) / 1000) && blInMsgTransferred <= (((CurTicks - blInMsgStartTime) * incomingSpeedLimit) / 1000)) {
                            blToRecv = (int)(((CurTicks - blInSessionStartTime) * incomingSpeedLimit) / 1000 - blInSessionTransferred);
                            int x1 = (int)(((CurTicks - blInMsgStartTime) * incomingSpeedLimit) / 1000 - blInMsgTransferred);
                            if (x1 < blToRecv)
                                blToRecv = x1;
                            if (incomingBufferSize < blToRecv)
                                blToRecv = incomingBufferSize;
                            if (blToRecv > incomingSpeedLimit)
                                blToRecv = incomingSpeedLimit;
                            if (blToRecv == 0) {
                                RecvAllowed = false;
                            }
                        }
                        else {
                            RecvAllowed = false;
                        }
                    }
                }

                boolean SendAllowed = true;
                blToSend = outgoingBufferSize;

                // The send budget is limited only while a packet is pending, using the same two
                // policies with the outgoing counters; SendAllowed false skips handleOutgoingData
                // this round.
                if (getSending() && (outgoingSpeedLimit > 0)) {
                    if (owner.getBandwidthPolicy() == 1) {
                        if (CurTicks > blOutNextTime) {
                            blOutNextTime = (CurTicks / 1000 + 1) * 1000;
                            blOutSecTransferred = 0;
                        }

                        if (blOutSecTransferred < (long) outgoingSpeedLimit) {
                            blToSend = outgoingSpeedLimit;
                            if (outgoingBufferSize < blToSend) {
                                blToSend = outgoingBufferSize;
                            }
                            if (blToSend == 0) {
                                SendAllowed = false;
                            }
                        }
                        else {
                            SendAllowed = false;
                        }
                    }
                    else {
                        if (blOutSessionTransferred <= ((CurTicks - blOutSessionStartTime) * outgoingSpeedLimit) / 1000 && blOutMsgTransferred <= ((CurTicks - blOutMsgStartTime) * outgoingSpeedLimit) / 1000) {
                            blToSend = (int)(((CurTicks - blOutSessionStartTime) * outgoingSpeedLimit) / 1000 - blOutSessionTransferred);

                            int x1 = (int)(((CurTicks - blOutMsgStartTime) * outgoingSpeedLimit) / 1000 - blOutMsgTransferred);
                            if (x1 < blToSend)
                                blToSend = x1;

                            if (outgoingBufferSize < blToSend)
                                blToSend = outgoingBufferSize;

                            if (blToSend > outgoingSpeedLimit)
                                blToSend = outgoingSpeedLimit;

                            if (blToSend == 0) {
                                SendAllowed = false;
                            }
                        }
                        else {
                            SendAllowed = false;
                        }
                    }
                }

                // Chooses the wait for selectSocket. With a limit and an inactivity time of 0 or
                // above 1000 ms, rounds last at most 1000 ms so budgets are recomputed each
                // second. Otherwise, a nonzero serverRequestTime gives at most 1000 ms. Otherwise
                // the inactivity time is used, with 0 meaning no time limit. Example: no limit,
                // serverRequestTime 0 and inactivity 30000 wait up to 30000 ms.
                InactTime = owner.getInactivityTime();
                long timeoutV;
                if (IsBWLimit && ((InactTime == 0) || (InactTime > 1000))) {
                    timeoutV = 1000;
                }
                else {
                    if (serverRequestTime != 0) {
                        timeoutV = Math.min(serverRequestTime, 1000);
                    }
                    else {
                        timeoutV = (int) InactTime;
                        if (timeoutV == 0) {
                            timeoutV = Long.MAX_VALUE;    /*waiting stops only on data, message or termination*/
                        }
                    }
                }

                // Data already buffered inside the transporter is read without waiting on the
                // socket; a failed read sets errorFlag, and the loop ends.
                if ((RecvAllowed) && (transporter.hasBufferedIncomingData())) {
                    if (handleIncomingData()) {
                        changeLastRecvTime(lastMsgRecvState);
                        continue;
                    }
                    else {
                        errorFlag = true;
                        continue;
                    }
                }

                // The send flag is sampled before writing, so a packet finished in this step still
                // counts as a send. postprocessOutgoingData runs even with nothing to send, and
                // the send time moves only when it returns true while sending was on.
                if (SendAllowed) {
                    boolean bSending = getSending();
                    if (bSending && !handleOutgoingData()) {
                        errorFlag = true;
                    }
                    else if (transporter.postprocessOutgoingData() && bSending) {
                        changeLastSendTime(lastMsgSendState);
                    }
                }

                // A connection set to close is not waited on.
                if ((false == errorFlag) && (false == closeConnection)) {
                    // Skipped after an error or close request, so the loop ends without waiting.
                    int select_res = selectSocket(RecvAllowed, timeoutV);
                    // Data is read only if receiving is allowed, select reported data, and
                    // preprocessIncomingData returns true.
                    if (RecvAllowed && ((select_res & 4) != 0) && transporter.preprocessIncomingData()) {
                        if (handleIncomingData()) {
                            changeLastRecvTime(lastMsgRecvState);
                        }
                        else
                            errorFlag = true;
                    }
                    // Any nonzero result starts another round; only an empty wait reaches the
                    // timeout handling below.
                    if (((select_res & 2) != 0) || (select_res != 0)) {
                        continue;
                    }
                    else {
                        //Then result is zero and we should handle timeout.
                        if (((!IsBWLimit) && (serverRequestTime == 0))) {
                            //now connection must be closed because of InactivityTime
                            timeout = true;
                        }
                        else {
                            // Here rounds are shortened for bandwidth limits or server polling, so
                            // an empty round alone does not end the session. Instead, the time
                            // since activityTime is compared with the inactivity time. Example:
                            // with inactivity 60000 ms, a last activity 61000 ms ago sets timeout,
                            // while 59000 ms continues.
                            if (owner.getInactivityTime() > 0)
                            {
                                //To count inactivity time we must take the total time!

                                MCGlobals.DEBUG_PRINTLN("Currently activityTime is " + this.activityTime);

                                long elapsed = System.currentTimeMillis() - this.activityTime;

                                MCGlobals.DEBUG_PRINTLN("elapsed: " + elapsed);

                                timeout = (elapsed > owner.getInactivityTime());

                                if (!timeout) {
                                    continue;
                                }
                            }
                            else {
                                timeout = false;
                                continue;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception in a round ends the session as an error.
                errorFlag = true;
                MCGlobals.DEBUG_STACKTRACE(e);
            }
        }
        return true;
    }

    /**
     * Creates and fills in MCMessageInfo instance with default values.
     *
     * @param state the state information code.
     * @return The MCMessageInfo instance.
     */
    protected MCMessageInfo makeEmptyPacket(byte state) {
        // Builds a message with no payload for the poll exchange; callers pass 6 for an empty
        // request and 7 for an empty reply. It gets a fresh unique origID, an empty dQueue, error
        // 0 and the owner's message timeout cast to int.
        MCMessageInfo res = new MCMessageInfo();

        res.setOrigID(MCMessage.getUniqueID());
        res.setDQueue("");
        String localAddr = "0.0.0.0";
        try {
            localAddr = this.transporter.getLocalAddress();
        } catch (IOException ex) {
        }

        // DMessenger holds this side's address and SMessenger the entry's remote address;
        // prepareMessageForSending replaces SMessenger with this side's address when the packet is
        // sent.
        res.setDMessenger(this.owner.createSMessenger(entry.getClientID(), entry.getConnID(), localAddr, this.owner.getMessengerPort()));
        res.setSMessenger(entry.remoteAddress);
        res.setMCError(0);
        res.setState(state);
        res.setStartTime(System.currentTimeMillis());
        res.setTimeout((int)this.owner.getMsgTimeout());
        return res;
    }

    /**
     * entry is cleared before setReceiving(false), so the entry's expected message size is left as
     * it was; the socket is closed and dropped, so transporter is null afterwards.
     */
    protected void finalizeJob() {
        entry = null;
        setSending(false);
        setReceiving(false);
        if (null != transporter) {
            transporter.close(false);
            transporter = null;
        }
    }

    /**
     * Exceptions from either side are printed, and the thread ends.
     */
    public void run() {
        try {
            // isdOutgoing runs the client side with reconnects; any other value runs the server
            // side once.
            if (transporter.getDirection() == MCSocket.isdOutgoing)
                clientExecute();
            else
                serverExecute();

        }
        catch (Exception e) {

            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }

    /**
         * Manages work of a client's side transport.
         */
        protected void clientExecute() throws Exception {
            // Client side: dials, runs sessions and redials until an error, close, timeout or
            // termination, or until the attempt limit is used up with no messages left to retry.
            // The finally block drains the queue however the loop ends.
            this.errorFlag = false;
            this.closeConnection = false;
            this.timeout = false;
            boolean connected = false;
            try {
                // An attempt limit of 0 means unlimited; otherwise the loop also stops once the
                // entry's attempt count passes the limit.
                while (((!errorFlag) && (!closeConnection) && (!getTerminated())) && (!timeout) &&
                       (owner.getAttemptsToConnect() == 0 || entry.getAttempt() <= owner.getAttemptsToConnect())) {
                    if (false == connected) {
                        // Counts each dial on the entry. messageSentCompletely resets the count to
                        // 0 after a whole packet is written, so the limit applies to dials without
                        // a completed send. Example: with a limit of 3, dials 1 to 3 run, and the
                        // fourth increment fails the current message.
                        entry.setAttempt(entry.getAttempt() + 1);
                        if ((owner.getAttemptsToConnect() > 0) &&
                            (entry.getAttempt() > owner.getAttemptsToConnect())) {
                            // Out of attempts: the current message fails with ConnectionFailed. If other
                            // messages remain, the counter restarts for them; otherwise the loop
                            // ends.
                            if (failCurrentMessage(EMCError.ConnectionFailed)) {
                                entry.setAttempt(0);
                            }
                            else {
                                errorFlag = true;
                            }
                            continue;
                        }

                        // Later dials yield the thread once before connecting.
                        if (entry.getAttempt() > 1) {
                            Thread.sleep(0);
                        }

                        if (clientConnect()) //connect
                        {
                            // postConnectionStep is the subclass handshake; on success, the next
                            // loop round skips dialing and runs performRecvSend.
                            if (postConnectionStep()) {
                                connected = !getTerminated();
                                // now form signup queue

                                if (connected) {
                                    // Inserted at the head so it goes before any queued message,
                                    // since only imsEmptyRequest passes getMessageForDelivery while the
                                    // client ID is 0.
                                    if ((entry.getClientID() == 0) && (entry.getInfo() == null)) {
                                        criticalSection.enter();
                                        try {
                                            outgoingQueue.insertElementAt(makeEmptyPacket((byte) 6), 0);
                                        }
                                        finally {
                                            criticalSection.leave();
                                        }
                                    }
                                }

                                continue;
                            }
                            else {
                                //Handshake error occured
                                finalizeConnection();
                                if (transporter != null)
                                    transporter.close(true);
                            }
                        }

                        //now wait for others operations
                        if ((timeout == false) && ( (owner.getAttemptsToConnect() >= entry.getAttempt()) ||
                            (owner.getAttemptsToConnect() == 0))) {
                            // After a failed dial, while attempts remain, a fresh socket from the
                            // owner replaces the old one, which is closed before the wait.
                            MCSocket newTransporter = owner.createClientSocket();
                            transporter.close(false);
                            transporter = newTransporter;
                            waitForSignal(owner.getAttemptsInterval() * 60000); // a failed dial waits attemptsInterval minutes
                            continue;
                        }
                        else {
                            if (failCurrentMessage(EMCError.ConnectionFailed)) {
                                entry.setAttempt(0);
                                continue;
                            }
                            else {
                                errorFlag = true;
                                continue;
                            }
                        }

                    }
                    // One session. finalizeConnection then fires the disconnected event if the
                    // connected event was accepted.
                    performRecvSend();
                    finalizeConnection();

                    // An error or a closed connection is dialled again with the same entry.
                    if ((errorFlag || closeConnection) && (!getTerminated()) && (timeout == false)) {
                        connected = false;
                        boolean tryAgain = false;

                        //cleanup...
                        entry.getCS().enter();
                        try {
                            // The half-written and half-read streams belong to the dropped
                            // connection, so they and both flags are cleared under the entry CS.
                            // The entry keeps its current message, which the next session
                            // serializes and sends again from the start.
                            entry.setOutgoingStream(null);
                            entry.setIncomingStream(null);
                            setReceiving(false);
                            setSending(false);
                        }
                        finally {
                            entry.getCS().leave();
                        }

                        // After a session ends in error, running out of attempts fails the current
                        // message with ConnectionLost instead of ConnectionFailed.
                        if ((timeout == false) &&
                            ( (owner.getAttemptsToConnect() > entry.getAttempt()) ||
                             (owner.getAttemptsToConnect() == 0))) {
                            tryAgain = true;
                        }
                        else if (failCurrentMessage(EMCError.ConnectionLost)) {
                            tryAgain = true;
                            entry.setAttempt(0);
                        }

                        // A retry clears errorFlag, may queue a poll, swaps in a new socket and
                        // waits before the loop dials again.
                        if (tryAgain) {
                            errorFlag = false;
                            connected = false;
                            //we must form a Signup... at first !
                            entry.getCS().enter();
                            try {
                                criticalSection.enter();
                                try {
                                    if (!getTerminated()) {
                                        if (entry.getInfo() == null) {
                                            // An imsEmptyRequest packet goes first when the client ID is
                                            // still 0 or no unsent message is waiting. After a
                                            // close the polls keep the server's interval.
                                            if (!closeConnection && (!areRequestsInQueue() ||
                                                (entry.getClientID() == 0))) {
                                                outgoingQueue.insertElementAt(makeEmptyPacket((byte) 6), 0);
                                            }
                                        }
                                    }
                                }
                                finally {
                                    criticalSection.leave();
                                }
                            }
                            finally {
                                entry.getCS().leave();
                            }
                            // closeConnection is cleared only after the poll decision above has
                            // used it.
                            closeConnection = false;
                            MCSocket newTransporter = owner.createClientSocket();
                            transporter.close(false);
                            transporter = null;
                            transporter = newTransporter;
                            newTransporter = null;
                            // Waits attemptsInterval, taken as milliseconds, before redialing.
                            waitForSignal(owner.getAttemptsInterval());
                        }
                    }
                }
            }
        finally {
            int errorCode;
            // Read before finalizeJob sets transporter to null: InvalidAddress when the transporter has no
            // remote address, otherwise ConnectionLost.
            if (transporter.getRemoteAddress() == null)
                errorCode = EMCError.InvalidAddress;
            else
                errorCode = EMCError.ConnectionLost;

            // Under the owner lock, the entry leaves the owner's connection list; the queue is
            // then drained under criticalSection.
            this.owner.enterCriticalSection();
            try
            {
                this.owner.getConnections().removeElement(this.entry);
                criticalSection.enter();
                try
                {
                    if (0 < outgoingQueue.size())
                    {
                        // finalizeJob runs with both locks held and before the drain, so the
                        // socket is closed before any message is handed on.
                        finalizeJob();
                        while (0 < outgoingQueue.size())
                        {
                            MCMessageInfo info = (MCMessageInfo) outgoingQueue.elementAt(0);
                            // Each message loses its tie to this entry; one taken for sending but
                            // not yet sent gets back its saved state, so it no longer reads as
                            // imsWaiting.
                            info.setTrack(null);
                            if ((info.getState() == MCMessageInfo.imsWaiting))
                                if(!info.getSent())
                                    info.setState(info.getOldState());
                            outgoingQueue.removeElement(info);
                            // The outcome depends on old state and owner settings. Empty packets
                            // are dropped. With discardUnsentMessages, non-send messages are
                            // dropped and send messages failed with errorCode; after termination
                            // with failOnInactive, messages are failed too. All others return to
                            // the owner's queue.
                            if ((info.getOldState() == MCMessageInfo.imsEmptyRequest) || (info.getOldState() == MCMessageInfo.imsEmptyReply))
                            {
                                info = null;    //nobody waits for this
                            }
                            else if ((this.owner.getDiscardUnsentMessages()) && (false == info.isSendMsg()))
                            {
                                info = null;
                            }
                            else if (((this.owner.getDiscardUnsentMessages()) && (true == info.isSendMsg())) || (getTerminated() && this.owner.failOnInactive))
                            {
                                info.setMCError(errorCode);
                                // Both locks are released around deliveryFailed so the callback
                                // can use them, then retaken owner first.
                                criticalSection.leave();
                                this.owner.leaveCriticalSection();
                                try
                                {
                                    this.owner.deliveryFailed(info);
                                }
                                finally
                                {
                                    this.owner.enterCriticalSection();
                                    criticalSection.enter();
                                }
                            }
                            else
                            {
                                this.owner.outgoingQueue.addElement(info);
                            }
                        }
                    }
                    else
                    {
                        finalizeJob();
                    }
                }
                finally
                {
                    criticalSection.leave();
                }
            }
            finally
            {
                this.owner.leaveCriticalSection();
            }
            errorFlag = false;
            connected = false;
            closeConnection = true;
        }
    }


    /**
     * Manages work of server's side transport.
     */
    protected void serverExecute() throws IOException {
        // Server side: runs one session on an accepted socket, with no redial. afterConnection
        // must return 0, the connected event must be accepted, and postConnectionStep must succeed
        // before performRecvSend runs.
        this.errorFlag = false;
        this.closeConnection = false;
        this.timeout = false;
        try {
            this.errorFlag = (0 != transporter.afterConnection(this.owner.getConnectionTimeout()));
        }
        catch (Exception e) {
            this.errorFlag = true;
        }
        if (!this.errorFlag) {
            if (!initializeConnection())
                this.errorFlag = true;
            if (!(this.errorFlag) && (false == (getTerminated())) && (true == postConnectionStep())) {
                performRecvSend();
            }
            // Called even when initializeConnection failed; wasConnected is then false, so no
            // disconnected event fires.
            finalizeConnection();
        }

        //now close connection and remove it from list.
        this.owner.enterCriticalSection();
        try {
            // Same drain as clientExecute, except that the entry's attempt count is reset and
            // failed messages always get ConnectionLost.
            this.owner.getConnections().removeElement(entry);
            entry.setAttempt(0);
            this.criticalSection.enter();
            try {
                if (0 < outgoingQueue.size()) {
                    finalizeJob();
                    while (0 < outgoingQueue.size()) {
                        MCMessageInfo info = (MCMessageInfo) outgoingQueue.elementAt(0);
                        info.setTrack(null);
                        if ((info.getState() == MCMessageInfo.imsWaiting))
                            if (!info.getSent())
                                info.setState(info.getOldState());
                        outgoingQueue.removeElement(info);
                        if ((info.getOldState() == MCMessageInfo.imsEmptyRequest) || (info.getOldState() == MCMessageInfo.imsEmptyReply)) {
                            info = null; //nobody waits for this
                        }
                        else if ((this.owner.getDiscardUnsentMessages()) && (false == info.isSendMsg())) {
                            info = null;
                        }
                        else if (((this.owner.getDiscardUnsentMessages()) &&
                                  (true == info.isSendMsg())) ||
                                 (getTerminated() && this.owner.failOnInactive)) {
                            info.setMCError(EMCError.ConnectionLost);
                            this.criticalSection.leave();
                            this.owner.leaveCriticalSection();
                            try {
                                this.owner.deliveryFailed(info);
                            }
                            finally {
                                this.owner.enterCriticalSection();
                                this.criticalSection.enter();
                            }
                        }
                        else {
                            this.owner.outgoingQueue.addElement(info);
                        }
                    }
                }
                else {
                    finalizeJob();
                }
            }
            finally {
                this.criticalSection.leave();
            }
        }
        finally {
            this.owner.leaveCriticalSection();
        }
    }

    /**
	 * For incoming connections, checks the compression, encryption and seal identifiers
	 * of the peer's header against the owner's transformers, stores the accepted
	 * identifiers in the connection's entry and in the case of absence or mismatch
	 * of some of transformers sets the entry's transformers rejection flag.
	 *
	 * @param Header The MCInetHeader instance to be processed.
	 * @return true if no transformer was rejected and false vice versa.
	 */
    protected boolean isTransformerOK(MCInetHeader Header)
    {
        // Only isdIncoming is checked; other directions always pass. Each nonzero ID is kept only
        // if the owner has a transformer with that ID, and a zero ID is never rejected.
        if (this.transporter.getDirection() == MCSocket.isdIncoming)
        {

            // The owner's link lock is held while its transformers are read. The entry's IDs are
            // cleared first, so an ID that is not accepted stays 0. Example: a header compress ID
            // of 3 with an owner compressor whose ID is 3 keeps 3, while encrypt ID 5 with no
            // encryptor marks a rejection, and the method returns false.
            this.owner.getLinkCriticalSection().enter();
            try
            {
                entry.setCompressID(0);
                entry.setSealID(0);
                entry.setEncryptID(0);
                entry.setRejectedTransformer(false);

                if (0 != Header.getCompressID())
                {
                    if (null != this.owner.getCompressor())
                    {
                        if (this.owner.getCompressor().getID() == Header.getCompressID())
                            entry.setCompressID(Header.getCompressID());
                        else
                            entry.setRejectedTransformer(true);
                    }
                    else
                        entry.setRejectedTransformer(true);
                }

                if (0 != Header.getEncryptID())
                {
                    if (null != this.owner.getEncryptor())
                    {
                        if (this.owner.getEncryptor().getID() == Header.getEncryptID())
                            entry.setEncryptID(Header.getEncryptID());
                        else
                            entry.setRejectedTransformer(true);
                    }
                    else
                        entry.setRejectedTransformer(true);
                }

                if (0 != Header.getSealID())
                {
                    if (null != this.owner.getSealer())
                    {
                        if (this.owner.getSealer().getID() == Header.getSealID())
                            entry.setSealID(Header.getSealID());
                        else
                            entry.setRejectedTransformer(true);
                    }
                    else
                        entry.setRejectedTransformer(true);
                }
            }
            finally
            {
                this.owner.getLinkCriticalSection().leave();
            }
            return !(entry.getRejectedTransformer());
        }

        return true;
    }

    /**
	 * Extracts the client's application identifier from the specified source string
	 * value.
	 *
	 * @param S The String structure to extract the application id number from.
	 * @return The resulting client's application identifier.
	 */
    protected int extractClientID(String S)
    {
        // Parses S as a remote messenger address and returns its client ID field.
        MCRemoteAddress remAddr = new MCRemoteAddress();

        MCInetTransport.parseRemoteAddr(S, remAddr);

        return remAddr.getClientID();
    }

    /**
	 * Reads the ANSI text string from the specified MCStream instance.
	 *
	 * @param input The MCStream instance to read the string from.
	 * @return The string extracted.
	 */
    protected String readString(MCStream input)
            throws IOException, EOFException
    {
        // The format is an int length followed by that many bytes, decoded with the platform
        // default charset. Zero gives an empty string; a negative length, or one past the end of
        // the stream, throws EOFException before any array is allocated.
        int len = input.readInt();
        if (0 != len)
        {
            if (!fitsInStream(input, len))
                throw new EOFException();
            byte []buf = new byte[len];
            input.read(buf, 0, len);
            return new String(buf);
        }
        return new String();
    }

    /**
     * Example: a 50-byte stream at position 45 has 5 bytes left, so len 10 fails; a negative
     * length always fails.
     */
    private static boolean fitsInStream(MCStream stream, int len) throws IOException
    {
        return (len >= 0) && (len <= stream.getLength() - stream.getPosition());
    }

    /**
	 * True if at least one message from outgoing queue has not been sent yet.
	 *
	 * @return True if at least one message from outgoing queue has not been sent
	 * yet and false all those messages were sent.
	 */
    protected boolean areRequestsInQueue()
    {
        // Any unsent message, including an empty packet, counts as pending.
        criticalSection.enter();
        try
        {
            for (int i = 0; i < outgoingQueue.size(); i++)
            {
                MCMessageInfo info = (MCMessageInfo) outgoingQueue.elementAt(i);
                if (false == info.getSent())
                {
                    return true;
                }
            }
        }
        finally
        {
            criticalSection.leave();
        }

        return false;
    }

    /**
     * Returns true if whole message received.
     */
    protected boolean	isMessageFetched() throws IOException
    {
        // Complete only when a positive expected size is known and the stream holds exactly that
        // many bytes; a longer stream is not complete either.
        if (null != entry.getIncomingStream())
        {
            return (0 < entry.getMsgSize()) && (entry.getIncomingStream().getLength() == entry.getMsgSize());
        }
        else
        {
            return false;
        }
    }

    /**
     * Parses the routing block that prepareMessageForSending writes after SMessenger. Starting
     * just past the zero byte at offset, it reads the command byte, then recvPath, routeTo and
     * dQueue, each as a length and bytes. A length that does not fit the rest returns false, with
     * the earlier buffers already appended.
     */
    protected boolean parseRoutingStrings(byte[] strArray, int offset, StringBuffer outS, StringBuffer routeTo,
            IntegerHolder transactCmd, StringBuffer recvPath, StringBuffer dQueue) throws IOException
    {
        int i = offset;
       //Get routing path, transaction command and etc
        MCMemStream pathReader = new MCMemStream();
        // Copies the tail after the separator into its own stream, so each length is checked
        // against the routing block rather than the whole message.
        pathReader.write(strArray, offset + 1, strArray.length - offset - 1);
        pathReader.setPosition(0);

        transactCmd.setI(pathReader.readByte());
        i = pathReader.readInt();
        if (!fitsInStream(pathReader, i))
            return false;
        recvPath.append((new String(pathReader.readBytes(i), 0, i)));
        i = pathReader.readInt();
        if (!fitsInStream(pathReader, i))
            return false;
        routeTo.append(new String(pathReader.readBytes(i), 0, i));
        i = pathReader.readInt();
        if (!fitsInStream(pathReader, i))
            return false;
        dQueue.append(new String(pathReader.readBytes(i), 0, i));

        return true;

    }

    /**
     * Reads the header from the entry's incoming stream, then the sender block, whose length was
     * written to include the routing data. The length must be positive and below maxMsgSize +
     * 8192, or false is returned. The text before the first zero byte goes into s, and the rest
     * goes to parseRoutingStrings.
     */
    protected boolean readHeader(MCInetHeader header, StringBuffer s, IntegerHolder transactCmd, StringBuffer routeTo,
            StringBuffer recvPath, StringBuffer dQueue) throws IOException
    {
        MCStream inStream = entry.getIncomingStream();
        //READ THE HEADER
        header.readFromStream(inStream);
        //READ SRC MESSENGER ADDRESS AND ROUTING STRINGS
        int sMsgLen = inStream.readInt();
        byte[] strArray = null;
        StringBuffer newS = new StringBuffer();
        int maxMsgSize = owner.getMaxMsgSize() + 8192;
        // If adding 8192 overflows int, the bound falls back to the plain maximum. Example: a
        // maximum of 1,000,000 gives a bound of 1,008,192.
        if (maxMsgSize < 0)
            maxMsgSize = owner.getMaxMsgSize();

        if ((sMsgLen > 0) && (sMsgLen < maxMsgSize))
        {
            strArray = new byte[sMsgLen];
            inStream.read(strArray, 0, sMsgLen);
            int i = 0;

            for (i = 0; i < sMsgLen; i++)
            {
                if (strArray[i] == 0)
                {
                    if (false == parseRoutingStrings(strArray, i, newS, routeTo, transactCmd, recvPath, dQueue))
                        return false;

                    s.append(new String(strArray, 0, i));
                    return true; //i is position of zero.
                }
            }
            // With no zero byte, the whole block is the sender, and the routing buffers stay
            // empty.
            s.append(new String(strArray, 0, i));
            return true;
        }
        return false;
    }

    /**
     * Copies the sender string as received into outS and sets the entry's client ID if it has
     * none, from the sender or as a new unique ID. It then rewrites s as the sender's address
     * built with this entry's IDs and stores it as the entry's remote address. Always returns
     * true.
     */
    protected boolean updateEntry(StringBuffer s, StringBuffer outS) throws EMCError {
        MCRemoteAddress remAddr = new MCRemoteAddress();

        outS.append(s);

        boolean isRemoteAddr = MCInetTransport.parseRemoteAddr(s.toString(), remAddr);

        // A client ID already on the entry is kept, even if the sender carries a different one.
        if (remAddr.getClientID() != 0)
        {
            if (entry.getClientID() == 0)
            {
                entry.setClientID(remAddr.getClientID());
            }
        }
        else
        {
            if (entry.getClientID() == 0)
            {
                entry.setClientID(MCMessage.getUniqueID());
            }
        }

        if (s.length() != 0)
            s.delete(0, s.length());

        //update remote messenger's address
        if (true == isRemoteAddr)
        {
            if (remAddr.getIP().compareTo("0.0.0.0") != 0)
            {
                s.append(this.owner.createSMessenger(entry.getClientID(), entry.getConnID(), remAddr.getIP(), remAddr.getPort()));
            }
            else
            {
                MCRemoteAddress oldAddr = new MCRemoteAddress();
                MCInetTransport.parseRemoteAddr(entry.getRemoteAddress(), oldAddr);
                s.append(this.owner.createSMessenger(entry.getClientID(), entry.getConnID(), oldAddr.getIP(), remAddr.getPort()));
            }
        }
        else
        {
            // When s does not parse as a remote address, only "clientID:connID" is stored.
            s.append(Integer.toString(entry.getClientID()));
            s.append(":");
            s.append(Integer.toString(entry.getConnID()));
        }

        entry.setRemoteAddress(s.toString());
        //update remote messengers address END
        return true;
    }

    /**
     * Prefixes recvPath with this hop (the transport's real name and the sender joined by ":"),
     * separated from earlier hops by "|". Example: recvPath "X:a" with sender "b" on transport "T"
     * becomes "T:b|X:a". If the owner forbids routing, a RoutingNotAllowed packet is queued back
     * to the original sender and false is returned.
     */
    protected boolean prepareRouting(String s, String originalSMsg, StringBuffer recvPath)
    {
        StringBuffer tmpPath = new StringBuffer();
        tmpPath.append(this.owner.realTransportName());
        tmpPath.append(":");
        tmpPath.append(s);

        if (recvPath.length() > 0)
        {
            tmpPath.append("|");
            tmpPath.append(recvPath);
        }
        recvPath.delete(0, recvPath.length());
        recvPath.append(tmpPath);

        if (!this.owner.getRoutingAllowed())
        {
            putErrorPacket(originalSMsg, s, recvPath.toString(), 0, EMCError.RoutingNotAllowed);
            return false;
        }

        return true;

    }

    /**
     * Queues an imsFailed message carrying the given error at the tail of outgoingQueue. msgID
     * becomes its origID; callers here pass 0 when no ID is known.
     */
    protected void putErrorPacket(String dMessenger, String sMessenger, String recvPath, long msgID, int error)
    {
        MCMessage message = new MCMessage();
        MCMessageInfo info = new MCMessageInfo();
        info.setMessage(message);
        info.setDMessenger(dMessenger);
        info.setSMessenger(sMessenger);
        info.setMCError(error);
        // imsFailed is dispatched to handleReply on the receiving side, which matches it by origID.
        info.setState(MCMessageInfo.imsFailed);
        info.setStartTime(System.currentTimeMillis());
        info.setTimeout((int)this.owner.getMsgTimeout());
        info.setOrigID(msgID);
        info.setMsgID();
        info.setRecvPath(recvPath);
        criticalSection.enter();
        try
        {
            outgoingQueue.addElement(info);
        }
        finally
        {
            criticalSection.leave();
        }

    }



    //routines to read message from last read position
    private MCMessageInfo loadAndUnpackMessage(MCInetHeader header, MCMemStream stream, String s, String sMsg, byte transactCmd, String recvPath) throws IOException
    {
        // Unpacks the payload left after readHeader. It takes every byte from the current
        // position, reverses the transformers using the entry's IDs, and reads a new MCMessageInfo
        // tied to this entry. Returns null when nothing remains or unprepareDataBlock refuses the
        // data; exceptions are printed.
        MCMessageInfo info = null;

        MCStream inStream = entry.getIncomingStream();
        if (inStream.getPosition() >= inStream.getLength())
            return null;

        int dataLen = inStream.getLength() - inStream.getPosition();

        byte[] dataBufArr = new byte[dataLen];
        try
        {
            inStream.read(dataBufArr, 0, dataLen);
            //TRANSFORM MESSAGE
            MCMessageDataHolder dataHolder = new MCMessageDataHolder(dataBufArr);

            dataHolder.setCompressID(entry.getCompressID());
            dataHolder.setEncryptID(entry.getEncryptID());
            dataHolder.setSealID(entry.getSealID());

            MCRemoteAddress remAddr = new MCRemoteAddress();
            MCInetTransport.parseRemoteAddr(s, remAddr);

            if (this.owner.unprepareDataBlock(remAddr.getIP() + ":"+remAddr.getPort(), dataHolder)) //with receiveAddress parameter
            {
                //LOAD MESSAGE
                info = new MCMessageInfo();
                MCMessage message = new MCMessage();
                info.setMessage(message);
                info.setSMessenger(sMsg);
                info.setDMessenger(s);
                info.setTrack(entry);
                info.setTransactCmd(transactCmd);
                info.setRecvPath(recvPath);
                stream.write(dataHolder.getData());
                stream.setPosition(0);

                int rez = info.readFromStream(stream, this.owner.getMaxMsgSize());

                // A nonzero readFromStream result for a send message queues a GenTransportFailure
                // packet back to the sender and still returns the info. Otherwise, or after
                // termination, the info becomes null.
                if (0 != rez)
                {
                    if (info.isSendMsg() && !getTerminated())
                    {
                        putErrorPacket(info.getDMessenger(), info.getSMessenger(), recvPath, info.getOrigID(), EMCError.GenTransportFailure);
                    } else {
                        info = null;
                    }

                }
            }
        }
        catch (Exception e)
        {
            MCGlobals.DEBUG_STACKTRACE(e);
        }

        return info;
    }

    /**
     * Called with the entry CS held; it is released and retaken after the owner lock, so the order
     * owner, entry, queue is kept. Each owner-queue message for this client moves to this job's
     * queue to go out over this connection. A message matches if it has the same client ID, or
     * client ID 0 with an SMessenger matching the remote address.
     */
    protected boolean handleEmptyRequest(MCMessageInfo info, MCMemStream stream)
    {
        entry.getCS().leave();
        this.owner.enterCriticalSection();
        entry.getCS().enter();
        try {
            int i = 0;
            criticalSection.enter();
            try {
                // i advances only when nothing was removed, because a removal shifts the next
                // element into position i.
                while (i < this.owner.outgoingQueue.size()) {
                    MCMessageInfo pInfo = (MCMessageInfo) this.owner.outgoingQueue.elementAt(i);

                    if ((pInfo.getClientID() == entry.getClientID()) ||
                        ((pInfo.getClientID() == 0) &&
                         (MCInetTransport.compareAddress(pInfo.getSMessenger(),
                                                         entry.getRemoteAddress(),
                                                         false)))) {
                        this.owner.outgoingQueue.removeElement(pInfo);
                        outgoingQueue.addElement(pInfo);
                    }
                    else {
                        i++;
                    }
                }

                // With nothing to send back, an imsEmptyReply packet answers the request.
                if (outgoingQueue.size() == 0) {
                    //insert empty packet
                    outgoingQueue.addElement(makeEmptyPacket((byte) 7));
                }
            }
            finally {
                criticalSection.leave();
            }
        }
        finally {
            // Returns holding the entry CS, as on entry, after releasing the owner lock.
            entry.getCS().leave();
            this.owner.leaveCriticalSection();
            entry.getCS().enter();
            info = null;
        }
        return true;
    }

    /**
     * Nothing to do for an empty reply; returning true records its state in lastMsgRecvState.
     */
    protected boolean handleEmptyReply(MCMessageInfo info)
    {
        return true;
    }

    /**
     * Hands an incoming message to the owner, with an empty payload set to null. The entry CS is
     * released during messageReceived so the owner's code can use the entry, and retaken before
     * returning, as the caller expects.
     */
    protected boolean handleDispatching(MCMessageInfo info, String recvPath)
    {
        info.setMsgID();
        if (info.getMessage().getDataSize() == 0)
        {
            info.getMessage().setData(null);
        }
        entry.getCS().leave();
        try {
            this.owner.messageReceived(info);
        }
        finally
        {
            entry.getCS().enter();
        }

        return true;
    }

    /**
     * Matches a reply to the sent message still queued with the same origID and removes it. It
     * copies the reply's data (only when the original's data type is nonzero), result, error and
     * state onto that message before owner.replyReceived. A reply with no match is ignored, and
     * true is always returned.
     */
    protected boolean handleReply(MCMessageInfo info, MCMemStream stream)
    {
        int i = -1;
        MCMessageInfo curInfo = null;

        criticalSection.enter();
        for (i = 0; i < outgoingQueue.size(); i++)
       {
            if (((MCMessageInfo) outgoingQueue.elementAt(i)).getOrigID() == info.getOrigID())
            {
                curInfo = (MCMessageInfo) outgoingQueue.elementAt(i);
                outgoingQueue.removeElementAt(i);
                break;
            }
        }
        criticalSection.leave();

        if (null != curInfo)
        {
            if (0 != curInfo.getMessage().getDataType())
            {
                if (null != curInfo.getMessage().getData())
                {
                    curInfo.getMessage().setData(null);
                }
                if (info.getMessage().getDataSize() > 0)
                {
                    curInfo.getMessage().setData(info.getMessage().getData());
                }
                else
                {
                    curInfo.getMessage().setData(null);
                }
                info.getMessage().setData(null);
            }

            curInfo.getMessage().setResult(info.getMessage().getResult());
            curInfo.setMCError(info.getMCError());
            curInfo.setState(info.getState());
            this.owner.replyReceived(curInfo);
        }
        return true;
    }

    protected boolean handleUnknown(MCMessageInfo info, MCMemStream stream)
    {
        info = null;
        return true;
    }

    /**
     * The sender address is rewritten as this entry's clientID:connID, plus ":ip:port" when the
     * original parses as a remote address, and is also stored as the entry's remote SAddress.
     * Example: entry IDs 7 and 2 with a sender on port 80 give "7:2:" followed by the IP and
     * ":80".
     */
    protected void updateRemoteSAddress(MCMessageInfo info)	{

        if(info.getSMessenger() != null) {

            MCRemoteAddress remAddr = new MCRemoteAddress();
            boolean trueRemote = MCInetTransport.parseRemoteAddr(info.getSMessenger(), remAddr);

            StringBuffer buf = new StringBuffer();
            buf.append(entry.getClientID());
            buf.append(":");
            buf.append(entry.getConnID());

            if(true == trueRemote) {
                buf.append(":");
                buf.append(remAddr.getIP());
                buf.append(":");
                buf.append(remAddr.getPort());
            }

            info.setSMessenger( buf.toString() );


            entry.setRemoteSAddress(buf.toString());
        }


    }

    /**
     * Processes the incoming stream once it holds a whole message. It reads the header and routing
     * block and updates the entry, then either routes the still-encoded data on or checks
     * transformers, unpacks and dispatches by state. The entry CS is held throughout, except
     * inside handlers that release it. Returns the handler's result, or false when the message is
     * not yet complete.
     */
    protected boolean messageReceivedCompletely2()
    {
        MCInetHeader header = new MCInetHeader();
        StringBuffer s = new StringBuffer(); //source messenger value
        StringBuffer routeTo = new StringBuffer();
        StringBuffer recvPath = new StringBuffer();
        StringBuffer dQueue = new StringBuffer();
        // originalSMsg keeps the sender string as received, while updateEntry rewrites s.
        StringBuffer originalSMsg = new StringBuffer();

        MCMemStream aStream = new MCMemStream();

        boolean res = false;
        entry.getCS().enter();
        try
        {
            if (isMessageFetched())  //received completely
            {
                //and now really load message(without data yet)
                entry.getIncomingStream().setPosition(0);
                IntegerHolder transactCmd = new IntegerHolder();
                // A header or routing block that fails to parse skips delivery but still reaches
                // the cleanup below.
                if (readHeader(header, s, transactCmd, routeTo, recvPath, dQueue))
                {
                    //here we are at data position;
                    updateEntry(s, originalSMsg);
                    //ROUTE MESSAGE OR PROCESS IT

                    if (routeTo.toString().compareTo("") != 0)
                    {

                        //reply with not allowed packet or accept
                        if (prepareRouting(s.toString(), originalSMsg.toString(), recvPath))
                        {
                            // passes the still encoded message on along its route, as the UDP
                            // receiver does; with the data taken, nothing is unpacked below
                            MCStream in = entry.getIncomingStream();
                            byte[] data = new byte[in.getLength() - in.getPosition()];
                            in.read(data, 0, data.length);
                            MCMessageInfo routed = new MCMessageInfo();
                            routed.setMessage(new MCMessage());
                            routed.setSMessenger(s.toString());
                            routed.setDMessenger(s.toString());
                            routed.setRouteTo(routeTo.toString());
                            routed.setIntermed(true);
                            routed.setRecvPath(recvPath.toString());
                            routed.setEncodedMsg(data);
                            routed.setEncodedLen(data.length);
                            routed.setSealID(header.getSealID());
                            routed.setEncryptID(header.getEncryptID());
                            routed.setCompressID(header.getCompressID());
                            routed.setStartTime(System.currentTimeMillis());
                            routed.setTimeout((int) Math.min(this.owner.getMsgTimeout(), Integer.MAX_VALUE));
                            routed.setDQueue(dQueue.toString());
                            routed.setMsgID();
                            this.owner.routeMessage(routed);
                        }
                        else // refused: dropped as the UDP receiver drops it, with its data skipped
                            entry.getIncomingStream().setPosition(entry.getIncomingStream().getLength());
                    }
                    else
                    {
                        //check transformers
                        if (!isTransformerOK(header))
                            putErrorPacket(originalSMsg.toString(), s.toString(), recvPath.toString(), 0, EMCError.NoTransformer);

                        // Whatever isTransformerOK accepted, the entry then takes the header's
                        // three IDs as they are, and loadAndUnpackMessage unpacks with them.
                        entry.setSealID(header.getSealID());
                        entry.setCompressID(header.getCompressID());
                        entry.setEncryptID(header.getEncryptID());
                    }

                    //delivery and unpack
                    MCMessageInfo info = loadAndUnpackMessage(header, aStream, s.toString(), originalSMsg.toString(), (byte) transactCmd.getI(), recvPath.toString());
                    if (null != info)
                    {

                        if (transporter.getDirection() == MCSocket.isdIncoming)
                        {
                            updateRemoteSAddress(info);
                        }

                        // The state read before any handler runs is recorded as lastMsgRecvState
                        // only if the handler succeeds.
                        byte state = info.getState();
                        try
                        {
                            // connID and clientID come from the entry, so handlers and queue
                            // lookups refer to this connection.
                            info.setConnID(entry.getConnID());
                            info.setClientID(entry.getClientID());
                            switch (info.getState())
                            {
                                case MCMessageInfo.imsDispatching:
                                    res = handleDispatching(info, recvPath.toString());
                                    break;
                                case MCMessageInfo.imsComplete:
                                case MCMessageInfo.imsFailed:
                                    res = handleReply(info, aStream);
                                    break;
                                case MCMessageInfo.imsEmptyRequest:
                                    res = handleEmptyRequest(info, aStream);
                                    break;
                                case MCMessageInfo.imsEmptyReply:
                                    res = handleEmptyReply(info);
                                    break;
                                default:
                                    res = handleUnknown(info, aStream);
                                    break;
                            }
                            if (res)
                            {
                                lastMsgRecvState = state;
                            }
                        }
                        catch (Exception e)
                        {
                            MCGlobals.DEBUG_STACKTRACE(e);
                        }

                    }

                }

                //cleanup
                if (null != entry)
                {
                    // Clearing the stream, the expected size and the receiving flag readies the
                    // entry for the next message, even when parsing failed.
                    entry.setIncomingStream(null);
                    entry.setMsgSize(0);
                }
                setReceiving(false);

            }
        }
        catch(Exception e)
        {
            MCGlobals.DEBUG_STACKTRACE(e);
            res = false;
        }

        entry.getCS().leave();

        return res;
    }

    /**
     * Returns the live queue rather than a copy; code using it should hold getCS.
     */
    public Vector getOutgoingQueue()
    {
        return this.outgoingQueue;
    }

    //if the outgoing stream is written completely, marks the current message as sent and releases it
    protected boolean messageSentCompletely() throws Exception
    {
        // Once the outgoing stream's position reaches its length, the message counts as sent: the
        // attempt count is reset, the sent flag and lastMsgSendState are set, and the entry is
        // freed. The stream and the sending flag are then cleared so the next message can be
        // prepared. While bytes remain, it returns false and changes nothing.
        boolean r = false;
        entry.getCS().enter();
        try
        {
            MCStream stream = entry.getOutgoingStream();
            if (stream != null)
            {
                r = (stream.getLength() == stream.getPosition());
            }
            if (r)
            {
                try
                {
                    entry.setAttempt(0);
                    entry.getInfo().setSent(true);
                    lastMsgSendState = entry.getInfo().getOldState();
                    // A sent message in old state imsDispatching that is a send message and not intermed stays
                    // queued so handleReply can match its reply by origID. All others leave the
                    // queue once written.
                    if (entry.getInfo().getOldState() == MCMessageInfo.imsDispatching && entry.getInfo().isSendMsg() && !entry.getInfo().getIntermed())
                    {
                        entry.getInfo().getMessage();
                        entry.setInfo(null);
                    }
                    else
                    {
                        MCMessageInfo pMCInfo = entry.getInfo();
                        entry.setInfo(null);
                        this.criticalSection.enter();
                        outgoingQueue.removeElement(pMCInfo);
                        this.criticalSection.leave();
                        pMCInfo = null;
                    }
                }
                finally
                {
                    entry.setOutgoingStream(null);
                    setSending(false);
                }
            }
        }
        finally
        {
            entry.getCS().leave();
        }

        return r;

    }

    protected long getInactiveTimeCount()
    {
        return inactiveTimeCount;
    }

    protected void setInactiveTimeCount(long value)
    {
        inactiveTimeCount = value;
    }

    protected void addInactiveTimeCount(long value)
    {
        inactiveTimeCount += value;
    }

    /**
     * Starts a session: all timers are set from now, and the transfer counters and
     * serverRequestTime are zeroed. The connected event then goes to the owner, whose result
     * decides whether the session may run and whether finalizeConnection later fires the
     * disconnected event.
     */
    protected boolean initializeConnection()
    {
        activityTime = System.currentTimeMillis();
        lastMsgSendTime = activityTime;
        lastMsgRecvTime = activityTime;
        blInSessionStartTime = activityTime;
        blOutSessionStartTime = activityTime;
        blInSessionTransferred = 0;
        blOutSessionTransferred = 0;
        // Message start times left at 0 here are replaced by performRecvSend when it starts.
        blInMsgStartTime = 0;
        blOutMsgStartTime = 0;
        blInMsgTransferred = 0;
        blOutMsgTransferred = 0;
        serverRequestTime = 0;

        SocketConnectedEvent e = new SocketConnectedEvent(owner,
                                    this.transporter.getDirection(),
                                    this.transporter.getRemoteAddress(),
                                    this.transporter.getRemotePort(), true);

        wasConnected = this.owner.fireSocketConnected(e);
        return wasConnected;
    }

    /**
     * Reads direction and remote details from transporter, so it must run before finalizeJob
     * clears the socket.
     */
    protected void finalizeConnection()
    {
        if (wasConnected)
        {
            SocketDisconnectedEvent e = new SocketDisconnectedEvent(owner,
                                                        this.transporter.getDirection(),
                                                        this.transporter.getRemoteAddress(),
                                                        this.transporter.getRemotePort());
            this.owner.fireSocketDisconnected(e);
        }

    }


    /**
     * Any finished send or receive restarts the inactivity clock through activityTime.
     */
    protected void	changeLastSendTime(int state)
    {
        lastMsgSendTime = System.currentTimeMillis();
        activityTime = lastMsgSendTime;
    }

    protected void	changeLastRecvTime(int state)
    {
        lastMsgRecvTime = System.currentTimeMillis();
        activityTime = lastMsgRecvTime;
    }

    /**
     * Returns false here, so performRecvSend inserts no poll of its own unless a subclass
     * overrides this.
     */
    protected boolean isRequestNeeded() {
        return false;
    }

    /**
     * Exposes the queue lock; code that also needs the entry CS takes that one first.
     */
    public MCMutex getCS() {
        return this.criticalSection;
    }

}
