/*
 * Routes messages between the application, a set of registered transports and a set of named
 * queues, and tracks each message as an MCMessageInfo. Outgoing sends build an info and pass it to
 * doSendMessage, which hands it to the first transport that accepts the address. Received entries
 * in incomingQueue are either routed to a named queue by dispatchMessages or copied out by
 * getMessage and peekMessage, and are answered through messageProcessed. Replies collected in
 * completeQueue are drained by dispatchCompleteMessages, which fires the sender's callbacks or
 * completes a forwarded original held in forwardQueue. Each of the three vectors has its own
 * MCMutex, and that mutex is released around every callback and queue handler so the callee can
 * re-enter the messenger.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Enumeration;
import java.util.Vector;

import org.quarolio.MsgConnectME.IntegerHolder;
import org.quarolio.MsgConnectME.MCEvent;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMutex;
import org.quarolio.MsgConnectME.MCThreadPool;
import org.quarolio.MsgConnectME.MCWaitForMultipleObjects;

/// <summary>
/// The base component used to manage the sending and receiving of messages.
/// </summary>
/// <remarks>MCMessenger is the base component used to manage the sending and 
/// receiving of messages and message queues.</remarks>
public class MCMessenger
{
	/**
	 * waitMessage passes this value to waitMessageEx, which treats Long.MAX_VALUE as "no time
	 * limit".
	 */
	public static final long INFINITE = Long.MAX_VALUE;
	
	private boolean isDestroy = false;	
	/**
	 * The creating thread's hashCode, not a real thread id; destroy compares against it to decide
	 * whether waiting threads must be woken.
	 */
	private long fThreadID;				

	/**
	 * Handed to every MCWaitForMultipleObjects created here and cleared in destroy.
	 */
	private MCThreadPool pool = new MCThreadPool();
	/**
	 * Waited on by getMessage, waitMessageEx and sendMessageTimeout, and reset by
	 * dispatchCompleteMessages once completeQueue is empty.
	 */
	public MCEvent completeEvent = new MCEvent();		
	public MCEvent incomingEvent = new MCEvent();
			
	/**
	 * Kept as an int because setMaxTimeout clamps to Integer.MAX_VALUE; it is the timeout used by
	 * postMessage, sendMessageCallback and sendMessage.
	 */
	private int fMaxTimeout;						
	/**
	 * Milliseconds between cleanup passes; dispatchCompleteMessages skips cleanup when this is
	 * zero or negative.
	 */
	private int fCleanupInterval;
	/**
	 * Starts at 0, so the first cleanupQueues call is due at once, because the current time minus
	 * 0 exceeds 10000.
	 */
	private long fLastCleanup;
		
	/**
	 * Named queues; findQueue matches their names case-insensitively.
	 */
	protected Vector fQueues;						
	/**
	 * Transports in registration order, which is the order doSendMessage and cancelMessage try
	 * them in.
	 */
	private Vector fTransportList;					
	public Vector  completeQueue;					
	/**
	 * Received messages; each entry's state (waiting, processing, dispatching) decides whether
	 * getMessage, peekMessage or dispatchMessages may take it.
	 */
	public Vector  incomingQueue;					
	public MCMutex completeMutex;					
	public MCMutex incomingMutex;					
	/**
	 * Forwarded originals awaiting the reply to their forwarded copy; the reply is matched by its
	 * OrigID against the original's MsgID.
	 */
	public Vector  forwardQueue;					
	public MCMutex forwardMutex;					

	/**
	 * Created on the first addValidateCredentialsListener call; null means no listener was ever
	 * added.
	 */
	private Vector validateCredentialsListeners;
	
	/**
	 * Used by doSendMessage only for destinations that contain '|'.
	 */
	private MCBaseRouter fRouter;	

	private static int Checksum = 250;
			
	/**
	 * Creates an instance of MCMessenger class.
	 */
	public MCMessenger()
	{
		fMaxTimeout = Integer.MAX_VALUE;
		fCleanupInterval = 10000;
		fLastCleanup = 0;
		fQueues = new Vector();
		fTransportList = new Vector();
		completeQueue = new Vector();
		incomingQueue = new Vector();
		completeMutex = new MCMutex();
		incomingMutex = new MCMutex();
		forwardQueue = new Vector();
		forwardMutex = new MCMutex();
		// Only the creating thread's hashCode is recorded; destroy compares it with the calling
		// thread's hashCode.
		fThreadID = Thread.currentThread().hashCode(); 
	}
	
	/// <summary>
	/// This procedure releases resources utilized by the object.
	/// </summary>
	/// <remarks>This procedure processes any completed replies, 
	/// replies to all messages still sitting in the incoming queue, 
	/// destroys all transports, clears the thread pool and releases 
	/// queues and events.</remarks>
	public void destroy()
	{
		// Completed replies run first, while the queues and callbacks still exist; then every
		// unprocessed incoming message is failed, and only after that are transports destroyed and
		// fields released.
		isDestroy = true;

		//-- give all completed reply messages a chance to process
		dispatchCompleteMessages();
		
		//-- reply to all incoming unprocessed messages
		if (incomingQueue != null) 
		{
			incomingMutex.enter();
			MCMessageInfo info;
				while (incomingQueue.size() > 0)
				{
					// The head is always removed, so the loop ends even when notifying a transport
					// throws.
					info = (MCMessageInfo)incomingQueue.elementAt(0);
					incomingQueue.removeElementAt(0);
					info.setState(MCMessageInfo.imsFailed);
					// Only messages that expect a reply and whose transport is still registered
					// get a failure reply; exceptions are logged so the remaining entries are
					// still drained.
					if ((info.isSendMsg()) && (fTransportList.indexOf(info.getTransport())!=-1))
						try 
						{	
							info.getTransport().messageProcessed(info);
						}
						catch (Exception e) 
						{
							MCGlobals.DEBUG_STACKTRACE(e);
						}
					else
						info = null;
						
				}
				//-- release the mutex
				incomingMutex.leave();	
		}
		
		//-- clean up!
		if (fThreadID != Thread.currentThread().hashCode())
		{
			//-- explicitly fire completeEvent and incomingEvent to unblock any threads waiting in 
			//  waitForMultipleObjects
			completeEvent.signal();
			incomingEvent.signal();
		}
		// Transports are destroyed only after the incoming messages have been answered through
		// them.
		int i;
		//-- destroy each transport object
		for (i = 0; i < fTransportList.size(); i++)
			((MCBaseTransport)fTransportList.elementAt(i)).destroy();		
					
		//-- destroy our objects
		pool.clear();
		
		// After these fields are nulled, any later call that touches them throws
		// NullPointerException, so the messenger cannot be reused.
		completeMutex = null;
		incomingMutex = null;
		incomingQueue = null;
		incomingEvent = null;
		completeQueue = null;
		completeEvent = null;
		fTransportList = null;
		fQueues =null;
	}
	
	/**
	 * Ignores the key and always returns true.
	 */
	public static boolean setLicenseKey(String Key)
	{
		return true;
	}
	
	/// <summary>
	/// Returns the ID of the component's thread.
	/// </summary>
	/// <remarks>Returns an ID of the thread that created the 
	/// component.</remarks>
	public long getThreadID()
	{
		return fThreadID;
	}

	/// <summary>
	/// Run-time only. Don't call directly.
	/// </summary>
	/// <remarks>This interface is called internally when a queue 
	/// component is created. Don't call this interface directly 
	/// unless you know exactly what you are doing.</remarks>
	protected void addQueue(MCQueue queue)
	{
		// Duplicates are ignored, so a queue is registered at most once.
		if (fQueues.indexOf(queue) == -1)
			fQueues.addElement(queue);
	}

	/// <summary>
	/// Run-time only. Don't call directly.
	/// </summary>
	/// <remarks>This interface is called internally when a queue 
	/// component is destroyed. Don't call this interface directly 
	/// unless you know exactly what you are doing.</remarks>
	protected void removeQueue(MCQueue queue)
	{
		// Removing a queue that was never added does nothing.
		int i = fQueues.indexOf(queue);
		if (i != -1)
			fQueues.removeElementAt(i);
	}
	
	/// <summary>
	/// Run-time only. Don't call directly.
	/// </summary>
	/// <remarks>This interface is called internally when a transport 
	/// component is created. Don't call this interface directly 
	/// unless you know exactly what you are doing.</remarks>
	protected void addTransport(MCBaseTransport transport)
	{
		// A transport is registered at most once; registration order sets delivery priority.
		if (fTransportList.indexOf(transport) == -1)
			fTransportList.addElement(transport);
	}
	
	/// <summary>
	/// Run-time only. Don't call directly.
	/// </summary>
	/// <remarks>This interface is called internally when a transport 
	/// component is destroyed. Don't call this interface directly 
	/// unless you know exactly what you are doing.</remarks>
	protected void removeTransport(MCBaseTransport transport)
	{
		int i = fTransportList.indexOf(transport);
		if (i != -1)
			fTransportList.removeElementAt(i);
	}
	
	/// <summary>
	/// Creates a new message info object to hold a MCMessage object.
	/// </summary>
	/// <param name="message">A MCMessage object that the MessageInfo
	/// is holding.</param>
	/// <returns>A new message info object.</returns>
	/// <remarks>This method is for internal component use only.</remarks>
	protected static MCMessageInfo createMessageInfo(MCMessage message)
	{
		MCMessageInfo messageInfo = new MCMessageInfo();
		messageInfo.setMessage(message);
		return messageInfo;
	}		
	
	/// <summary>
	/// Assigns a unique MessageID number to the message.
	/// </summary>
	/// <param name="messageInfo">The message info to assign the unique 
	/// MessageID number to.</param>
	protected static void setMessageID(MCMessageInfo messageInfo)
	{
		messageInfo.setMsgID();
	}
		
	/**
	 * With a router set and a '|' in the address, the part before the first '|' is translated, and
	 * a non-empty result is prefixed; for example "A|B" with "A" translated to "R" becomes
	 * "R|A|B". Transports are then tried in order, and the first that accepts the address, is
	 * active and delivers is stored on the info; BadTransport is thrown if none delivers.
	 */
	protected void doSendMessage(String destination, MCMessageInfo info) throws EMCError 
	{
		boolean b = false;
		if (fRouter != null && destination.indexOf('|') != -1) 
		{
		  int i = destination.indexOf('|');
		  String RouteTo = fRouter.TranslateAddress(destination.substring(0, i));
		  if (RouteTo.length() > 0)
			  destination = RouteTo + "|" + destination;
		}
		
		MCBaseTransport bt = null;
		int i=0;
		while (i<fTransportList.size()) 
		{
			bt = (MCBaseTransport)fTransportList.elementAt(i);
			// The else belongs to the inner getActive test, so an inactive transport that accepts
			// the address throws TransportInactive at once and later transports are not tried.
			if (bt.addressValid(destination))
				if (bt.getActive()) 
				{
					if (bt.deliverMessage(destination, info)) 
					{
						info.setTransport(bt);
						b=true;
						break;
					}
				} 
				else 
				{
					throw new EMCError(EMCError.TransportInactive);
				}
			i++;
		}
		if (!b)
			throw new EMCError(EMCError.BadTransport);
	}
		
	/**
	 * The first entry is always removed and i stays 0, so the loop drains the queue head-first,
	 * including entries added while the mutex is released during a callback. Each entry either
	 * completes a forwarded original or fires the sender's notify, timeout or error callback
	 * according to its state.
	 */
	protected void dispatchCompleteMessages() 
	{
		MCMessageInfo info = null;
		MCMessageInfo localInfo = null;
		int i=0;
		int index=0;
		
		// Cleanup runs on every dispatch, but cleanupQueues itself limits the work to once per
		// interval.
		if (fCleanupInterval > 0) 
			cleanupQueues();
		
		completeMutex.enter();
		
		while (i<completeQueue.size()) 
		{
			info = (MCMessageInfo)completeQueue.elementAt(i);
			boolean ProcessInfo = false;
			completeQueue.removeElementAt(i);
			if (info.getReplyFlag() == null)
				ProcessInfo = true;
			localInfo=null;
			forwardMutex.enter();
			// Forwarded originals keep their MsgID, and forwardMessage uses that MsgID as the
			// copy's OrigID, so the reply's OrigID finds the original here.
			index = findMessageInQueue(info.getOrigID(), forwardQueue);
			
			if (index!=-1) 
				localInfo = (MCMessageInfo)forwardQueue.elementAt(index);
			if (localInfo!=null) 
			{
				// forwardMutex is released before doMessageProcessed so it is not held while the
				// transport sends the reply to the original sender.
				forwardQueue.removeElement(localInfo);
				forwardMutex.leave();
				// The original takes the reply's error code and message, so the original sender
				// gets the forwarded target's answer.
				localInfo.setMCError(info.getMCError());
				localInfo.setMessage(info.getMessage());
				doMessageProcessed(localInfo);
			} 
			else 
			{
				forwardMutex.leave();
				if (info.getState() == MCMessageInfo.imsComplete) 
				{
					if (info.getNotifyProc()!=null) 
					{
						// completeMutex is released around each user callback so other threads can
						// add to completeQueue meanwhile; it is re-entered before the loop reads
						// the queue again.
						completeMutex.leave();
						info.getNotifyProc().notifyProc(info.getUserData(), info.getMessage());
						completeMutex.enter();
					}
				}
				else 
				if (info.getState() == MCMessageInfo.imsExpired) 
				{
					if (info.getTimeoutProc()!=null) 
					{
						completeMutex.leave();
						info.getTimeoutProc().timeoutProc(info.getUserData(), info.getMessage());
						completeMutex.enter();
					}
				} 
				else 
				if (info.getState() == MCMessageInfo.imsFailed) 
				{
					if (info.getErrorProc()!=null) 
					{
						completeMutex.leave();
						info.getErrorProc().errorProc(info.getUserData(), info.getMessage(), info.getMCError());
						completeMutex.enter();
					}
				}
				if (ProcessInfo)
					info = null;
			}
		}
		// Reset only after the queue is empty, so waiters block until a new completion is
		// signalled.
		completeEvent.reset();
		completeMutex.leave();
	}
	
	/**
	 * Linear scan that returns the index of the first entry whose message has the given MsgID, or
	 * -1; every entry must hold a message.
	 */
	protected static int findMessageInQueue(long msgID, Vector queue)
	{
		int i=0;
		while (i < queue.size())
		{
			MCMessageInfo info = (MCMessageInfo)queue.elementAt(i);
			MCMessage msg = info.getMessage();
			if (msg.getMsgID() == msgID)
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Returns the first queue whose name matches case-insensitively, or null.
	 */
	protected MCQueue findQueue(String queueName)
	{
		Enumeration e = fQueues.elements();
		while (e.hasMoreElements()) 
		{
			MCQueue queue = (MCQueue)e.nextElement();
			if (queue.getQueueName().equalsIgnoreCase(queueName))
				return queue;
		}
		return null;
	}
	
	/**
	 * Returns the index of the first imsWaiting entry; entries already processing or handed out by
	 * getMessage are skipped.
	 */
	protected int hasPendingMessages(Vector queue) 
	{
		MCMessageInfo info = null;
		int i=0;
		while (i < queue.size()) 
		{
			info = (MCMessageInfo)queue.elementAt(i);
			if (info.getState() == MCMessageInfo.imsWaiting)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * The stored value is clamped to int, but transports receive the unclamped long; for example
	 * 5000000000 stores 2147483647 while each transport gets 5000000000. Transports are updated
	 * only when the clamped value changes.
	 */
	public void setMaxTimeout(long value) 
	{
		int iVal;
		if (value > Integer.MAX_VALUE)
		  iVal = Integer.MAX_VALUE;
		else
		  iVal = (int)value;
		
		if (fMaxTimeout != iVal) 
		{
			fMaxTimeout = iVal;
			for (int i=0;i<fTransportList.size();i++)
				((MCBaseTransport)fTransportList.elementAt(i)).setMsgTimeout(value);
		}
	}
	
	public long getMaxTimeout() 
	{
		return fMaxTimeout;
	}

	/**
	 * Re-enabling from 0 restarts the clock, so the next cleanup comes a full interval later
	 * rather than immediately.
	 */
	public void setCleanupInterval(int value) 
	{
		if (fCleanupInterval == 0 && value > 0) 
			fLastCleanup = System.currentTimeMillis();
		
		fCleanupInterval = value;
	}
	
	public int getCleanupInterval() 
	{
		return fCleanupInterval;
	}
	
	/**
	 * i advances only past entries already in imsProcessing. A newly taken entry is marked
	 * processing first, so the next pass at the same index skips it, or sees the next entry if the
	 * handler removed it through messageProcessed.
	 */
	public synchronized void dispatchMessages() throws EMCError 
	{
		MCMessageInfo info = null;
		MCQueue aQueue = null;
		
		dispatchCompleteMessages();
		
		incomingMutex.enter();
		int i=0;
		
		while (i < incomingQueue.size()) 
		{
			info = (MCMessageInfo)incomingQueue.elementAt(i);
			if (info.getState() == MCMessageInfo.imsProcessing) 
			{
				MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + info.getMessage().getMsgID() + " is already being processed");
				i++;
			} 
			else 
			{
				try 
				{
					info.setState(MCMessageInfo.imsProcessing);
				} 
				catch (UnknownDataTypeException e) 
				{					
				}

				aQueue = findQueue(info.getDQueue());
				
				MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + info.getMessage().getMsgID() + " to be processed");
				
				if (aQueue != null) 
				{
					MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + info.getMessage().getMsgID() + " queue found");
					// The mutex is released while the queue handles the message, because its
					// handler may call messageProcessed, which enters incomingMutex.
					incomingMutex.leave();
					aQueue.processMessage(info);
					incomingMutex.enter();
				} 
				else 
				{
					MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + info.getMessage().getMsgID() + " bad destination queue");					
					// A message for an unknown queue is answered at once with BadDestinationName
					// through messageProcessed, which removes it from incomingQueue.
					info.setMCError(EMCError.BadDestinationName);
					incomingMutex.leave();
					messageProcessed(info.getMessage());
					incomingMutex.enter();					
				}
			}
		}
		incomingMutex.leave();
	}
	
	/// <summary>
	/// Retrieves messages previously sent to the Queue property.
	/// </summary>
	/// <param name="message">A variable to receive the message 
	/// data.</param>
	/// <remarks>Use getMessage to retrieve a single message, along
	/// with all its properties, from the incoming messages queue. 
	/// The Message parameter will be filled with data of the message 
	/// retrieved. Once the processing of the message is completed, 
	/// messageProcessed must be called.</remarks>
	public synchronized void getMessage(MCMessage message) throws EMCError, InterruptedException 
	{
		boolean canBreak = false;
		
		dispatchCompleteMessages();
				
		// Repeats until a waiting entry is found, since a wakeup does not guarantee that a message
		// is still pending.
		while (!canBreak)
		{		
			incomingMutex.enter();
			
			int i = hasPendingMessages(incomingQueue);
			
			if (i == -1) 
			{
				incomingMutex.leave();
				// Waits for either event; each completeEvent wakeup dispatches replies and the
				// loop waits again, and any other result ends the wait.
				MCEvent[] buf = {incomingEvent, completeEvent}; 
				MCWaitForMultipleObjects w = new MCWaitForMultipleObjects(pool, buf);
				while (true) 
				{
					MCEvent evt = w.waitAny();
					if (evt == null || evt == incomingEvent || evt != completeEvent)
						break;
					else
						dispatchCompleteMessages();
				}
				w.close();
				
				dispatchCompleteMessages();
				incomingMutex.enter();
			}
			
			//-- search again for a pending message
			if (i == -1)
				i = hasPendingMessages(incomingQueue);	
			
			//-- did we get an incoming message?
			if (i != -1) 
			{ //-- we got a message
				// Marking the entry imsDispatching keeps hasPendingMessages from returning it
				// again; it stays in incomingQueue until messageProcessed is called with the same
				// MsgID.
				MCMessageInfo mi = (MCMessageInfo)incomingQueue.elementAt(i);
				mi.setState(MCMessageInfo.imsDispatching);
				incomingEvent.waitFor(0);
				// The caller's MCMessage receives a copy; the caller later passes it to
				// messageProcessed, which finds the entry by its MsgID.
				mi.getMessage().copy(message);
				canBreak = true;
			}
		
			incomingMutex.leave();
		}		
	}
	
	/**
	 * An error code of 0 marks the info complete and any other value marks it failed.
	 * Constant-type data is dropped from the reply, and only messages expecting a reply whose
	 * transport is still registered are passed back to that transport.
	 */
	protected synchronized void doMessageProcessed(MCMessageInfo info) 
	{
		if (info.getMCError() == 0) 
			info.setState(MCMessageInfo.imsComplete);		
		else
			info.setState(MCMessageInfo.imsFailed);		

		info.setDQueue("intREPLY");
		if (info.getMessage().getDataType() == MCMessage.bdtConst)
			info.getMessage().setData(null);

		if (info.isSendMsg() && fTransportList.indexOf(info.getTransport())!=-1) 
		{
			try 
			{
				// The reply is routed back along the path the message arrived on, and the receive
				// path is cleared for the outgoing reply.
				info.setRouteTo(info.getRecvPath());
				info.setRecvPath("");
				info.getTransport().messageProcessed(info);
			} catch (Exception e) 
			{
				MCGlobals.DEBUG_STACKTRACE(e);
			}
		} 
		else 
			info = null;
	}
	
	/**
	 * The caller's message replaces the stored one, so a result or data set by the handler travels
	 * in the reply; unknown MsgIDs are ignored without error.
	 */
	public synchronized void messageProcessed(MCMessage message) throws EMCError 
	{
		//-- check to make sure that the message is present in the incoming queue
		incomingMutex.enter();
		int i = findMessageInQueue(message.getMsgID(), incomingQueue);
		if (i != -1) 
		{
			MCMessageInfo info = (MCMessageInfo)incomingQueue.elementAt(i);
			info.setMessage(message);
			incomingQueue.removeElementAt(i);
			incomingMutex.leave();
			doMessageProcessed(info);
		} 
		else
			incomingMutex.leave();
	}
	
	/// <summary>
	/// Checks the head of Queue property for an incoming message.
	/// </summary>
	/// <param name="message">A variable to fill if message is present 
	/// in messages queue.</param>
	/// <returns>True, if a message is present. Otherwise, false.</returns>
	/// <remarks>Use PeekMessage to check the head of the queue for 
	/// new messages. This call is not blocking, and will return false 
	/// if there are no messages in the queue.</remarks>
	public synchronized boolean peekMessage(MCMessage message) throws EMCError 
	{
		boolean rez = false;

		dispatchCompleteMessages();
		
		incomingMutex.enter();
		try 
		{
			int i = hasPendingMessages(incomingQueue);
			if (i!=-1) 
			{
				MCMessage msg = ((MCMessageInfo)incomingQueue.elementAt(i)).getMessage();
				msg.copy(message);
				try 
				{
					incomingEvent.waitFor(0);
				} catch (Exception x) 
				{}
				
				rez=true;
			}
		} finally 
		{
			incomingMutex.leave();
		}
		return rez;
	}
	
	/// <summary>
	/// Sends a message to the specified destination.
	/// </summary>
	/// <param name="destination">The recipient of the message.</param>
	/// <param name="message">The message to send.</param>
	/// <param name="timeout">The maximum response time in milliseconds.
	/// </param>
	/// <param name="completionProc">A reference to a function to call
	/// when reply is received.</param>
	/// <param name="timeoutProc">A reference to a function to call when
	/// message times out.</param>
	/// <param name="errorProc">A reference to a function to call when
	/// message encounters an error.</param> 
	/// <param name="userData">Contains optional application specified 
	/// data to be associated with the message.</param>
	/// <param name="credentials">Contains credentials for the message.</param>
	/// <remarks>SendMessageTimeoutCallback is like sendMessageTimeout,
	/// but the call is non-blocking and completion occurs through a 
	/// callback. The NotifyProc property is the receiver of the 
	/// notification. Setting NotifyProc parameter to NULL will create 
	/// a one-way message.</remarks>
	public synchronized void sendMessageTimeoutCallback(String destination, MCMessage message, 
			                                            int timeout, MCNotifyProc completionProc, 
			                                            MCTimeoutProc timeoutProc, MCErrorProc errorProc, 
			                                            Object userData, MCMessageCredentials credentials) throws EMCError
	{
		// Each send gets a fresh unique OrigID for reply matching. Without a reply flag,
		// completion arrives only through completeQueue callbacks.
		MCMessageInfo info = new MCMessageInfo();
		info.setMessage(message);
		info.setOrigID(MCMessage.getUniqueID());	
		info.setNotifyProc(completionProc);
		info.setTimeoutProc(timeoutProc);
		info.setTimeout(timeout);
		info.setErrorProc(errorProc);
		info.setUserData( userData);
		info.setReplyFlag(null);
		info.setStartTime(System.currentTimeMillis());
		// Only a completion callback makes this a message that expects a reply; timeout or error
		// callbacks alone do not.
		info.setSendMsg(completionProc != null);
		if (credentials != null)
		    info.setCredentials((MCMessageCredentials)credentials.clone());
		try 
		{
			doSendMessage(destination, info);
		} catch (EMCError e) 
		{
			info = null;
			throw e;
		}
	}
	
	/// <summary>
	/// Sends a one-way message.
	/// </summary>
	/// <param name="destination">The recipient of the message.</param>
	/// <param name="message">The message to send.</param>
	/// <param name="credentials">Contains credentials for the message.</param>
	/// <remarks>A one-way message is simply a message for which no 
	/// reply is expected.</remarks>
	public synchronized void postMessage(String destination, MCMessage message, 
			                             MCMessageCredentials credentials) throws EMCError	{
		// All callbacks are null, so the message is sent as one-way.
		sendMessageTimeoutCallback(destination, message, fMaxTimeout, null, null, null, null, credentials);
	}
	
	/// <summary>
	/// Sends a message to the specified destination.
	/// </summary>
	/// <param name="destination">The recipient of the message.</param>
	/// <param name="message">The message to send.</param>
	/// <param name="completionProc">A reference to a function to call
	/// when reply is received.</param>
	/// <param name="userData">Contains optional application specified 
	/// data to be associated with the message.</param>
	/// <param name="credentials">Contains credentials for the message.</param>	
	/// <remarks>sendMessageCallback is like sendMessageTimeout, but 
	/// the call is non-blocking and completion occurs through a callback. 
	/// The NotifyProc property is the receiver of the notification. 
	/// Setting NotifyProc parameter to nil will create a one-way 
	/// message.</remarks>
	public synchronized void sendMessageCallback(String destination, MCMessage message, 
			                                     MCNotifyProc completionProc,	Object userData, 
			                                     MCMessageCredentials credentials) throws EMCError 
	{
		sendMessageTimeoutCallback(destination, message, fMaxTimeout, completionProc, null, null, userData, credentials);
	}
	
	/// <summary>
	/// sendMessageTimeout is a blocking call that waits for reply or
	/// timeout. 
	/// </summary>
	/// <param name="destination">Contains the address to send the 
	/// message to.</param>
	/// <param name="message">Contains the message to send.</param>
	/// <param name="timeout">The maximum allowed time to wait for 
	/// message reply.</param>
	/// <param name="block">TRUE, if you want to block other incoming 
	/// calls from entering the thread engine, while waiting for reply. 
	/// FALSE means the other calls continue to process while waiting 
	/// for reply.</param>	
	/// <param name="credentials">Contains credentials for the message.
	/// </param>	
	/// <param name="msgResult">Returns the result code of the reply
	/// message.</param>
	/// <returns>True, if reply is received within the Timeout period. 
	/// Otherwise, false.</returns>
	/// <remarks>sendMessageTimeout is a blocking call that waits for 
	/// reply or timeout. The Timeout parameter controls how long to wait
	/// for reply, in milliseconds. If block is FALSE, incoming messages 
	/// are dispatched while waiting for reply.</remarks>
	public synchronized boolean sendMessageTimeout(String destination, MCMessage message, 
                                                   long timeout, boolean block, MCMessageCredentials credentials,
                                                   IntegerHolder msgResult) throws EMCError, InterruptedException
    {
		// Waits on the message's own reply flag plus incomingEvent and completeEvent. Each pass
		// subtracts its wait and dispatch time from the remaining timeout; for example, with 1000
		// ms a wake after 300 ms and a 50 ms dispatchMessages call leave 650 ms for the next pass.
		long stTime = 0;
		long elapsed = 0;
		
	    MCEvent[] handleArray = new MCEvent[3]; //-- there will be three handles to be waiting on here
	    boolean result = false;
	    
	    MCWaitForMultipleObjects w = null;
	    
	    MCMessageInfo info = new MCMessageInfo();
	    info.setMessage(message);
		info.setOrigID(MCMessage.getUniqueID());	
		// The reply flag marks this as a blocking send; a reply fires this event instead of
		// running callbacks.
		info.setReplyFlag(new MCEvent());
		info.setSendMsg(true);
		if (credentials != null)
		    info.setCredentials((MCMessageCredentials)credentials.clone());
		
		try 
		{
			doSendMessage(destination, info);
		} catch (EMCError e) 
		{
			info = null;
			throw e;
		}
	    handleArray[0] = info.getReplyFlag();
	    handleArray[1] = incomingEvent;
	    handleArray[2] = completeEvent;
	    do 
	    {
	    	stTime = System.currentTimeMillis();
		    if (null != w)
		    	w.close();
		    // A new waiter is created on every pass, and the previous one is closed first.
		    w = new MCWaitForMultipleObjects(pool, handleArray);		    
		    if (timeout > Integer.MAX_VALUE)
		    	timeout = Integer.MAX_VALUE;
		    MCEvent evt = null;
		    try {
		    	evt = w.waitAny((int)timeout);
		    } catch (InterruptedException ex)
		    {
		    	// An interrupt ends the loop with no reply, which leads to the cancel path below.
		    	break;
		    }
		    if (evt != null)
		    	if (evt == info.getReplyFlag()) 
		    	{
		    		result = true;
		    		// Setting timeout to -1 ends the loop after this pass's dispatching.
		    		timeout=-1;
		    	}
		    dispatchCompleteMessages();
		    
		    elapsed = System.currentTimeMillis();
		    elapsed -= stTime;
		    timeout -= (int)elapsed;
		    // When not blocking, incoming messages are processed while waiting, and that time also
		    // counts against the timeout.
		    if (!block) 		    	
		    {
		    	stTime = System.currentTimeMillis();
		    	dispatchMessages();
		    	elapsed = System.currentTimeMillis();
		    	if (stTime > elapsed)
		    		elapsed = (Long.MAX_VALUE - stTime) + elapsed;
		    	else
		    		elapsed -= stTime;
		    	timeout -= (int)elapsed; 
		    }		    	
	    } while (timeout > 0);	  
		
		if (null != w)
			w.close();
		
		if (result) 
			try 
			{
			  // Reading the result under completeMutex matches how completed infos are handled; a
			  // failed reply throws its stored error code.
			  completeMutex.enter();
			  if (info.getState() == MCMessageInfo.imsFailed) 
				throw new EMCError(info.getMCError());
			  msgResult.i = info.getMessage().getResult();
			  message.setResult(info.getMessage().getResult());
			  // Only variable-type data is copied back into the caller's message.
			  if (message.getDataType() == MCMessage.bdtVar)
			      message.setData(info.getMessage().getData());
			} finally 
			{
			  info = null;
			  completeMutex.leave();
			}
		else
		    info.getTransport().cancelMessage(null, info);
		
	    return result;
    }
	
	/// <summary>
	/// Sends a message to the specified destination.
	/// </summary>
	/// <param name="destination">The recipient of the message.</param>
	/// <param name="message">The message to send.</param>
	/// <param name="credentials">Contains credentials for the message.</param>
	/// <returns>The result code of the reply message.</returns>
	/// <remarks>sendMessage is a blocking call. Use this interface for 
	/// sending message to another MsgConnect engine and waiting for its 
	/// reply for processing. This call has the same basic semantics as
	/// sendMessageTimeout, except it uses the MaxTimeout property as timeout.</remarks>
	public int sendMessage(String destination, MCMessage message, 
                           MCMessageCredentials credentials) throws EMCError, InterruptedException {
		IntegerHolder i = new IntegerHolder();
		// Passes false for block, so incoming messages keep being dispatched while this call
		// waits; no reply in time raises TransportTimeout.
		if (sendMessageTimeout(destination, message, fMaxTimeout, false, credentials, i))
			return i.i;
		else
			throw new EMCError(EMCError.TransportTimeout);
	}
	
	/// <summary>
	/// Forwards the specified incoming message to a new destination.
	/// </summary>
	/// <param name="destination">The recipient of the message.</param>
	/// <param name="message">The message to send.</param>
	/// <param name="timeout">A timeout for the forwarded message.</param>
	/// <param name="credentials">Contains credentials for the message.</param>
	/// <returns>True, if the message was forwarded. False, if the message 
	/// is not in the incoming queue or is already being forwarded.</returns>
	/// <remarks>The original message is moved to the forwarded messages 
	/// queue and is replied to when the reply to the forwarded message 
	/// arrives.</remarks>
	public synchronized boolean forwardMessage(String destination, MCMessage message, 
			                                   long timeout, MCMessageCredentials credentials) throws EMCError 
	{
		// incomingMutex is held for the whole call and released in finally. The original is moved
		// from incomingQueue to forwardQueue only after the copy is sent; if doSendMessage throws,
		// the original stays in incomingQueue.
		MCMessageInfo info;
				
		incomingMutex.enter();
		info = null;
		forwardMutex.enter();
		try 
		{	  
			// A message already in forwardQueue is not forwarded twice.
			int i = findMessageInQueue(message.getMsgID(), forwardQueue);
			if (i != -1)
				info = (MCMessageInfo)forwardQueue.elementAt(i);
			forwardMutex.leave();
			if (info!=null)
				return false;

			i = findMessageInQueue(message.getMsgID(), incomingQueue);
			if (i != -1)
				info = (MCMessageInfo)incomingQueue.elementAt(i);
			if (info!=null) 
			{
				MCMessageInfo NewInfo = new MCMessageInfo();
				NewInfo.setMessage(message);
				// Using the original MsgID as OrigID lets dispatchCompleteMessages match the
				// forwarded reply to the original.
				NewInfo.setOrigID(message.getMsgID());
				NewInfo.getMessage().setMsgID(message.getMsgID());
				// The timeout is cast to int and is later checked by cleanupForwardQueue; 0 means
				// the original never expires there.
				NewInfo.setTimeout( (int)timeout);
				NewInfo.setStartTime(System.currentTimeMillis());
				NewInfo.setNotifyProc(null);
				NewInfo.setTimeoutProc(null);
				NewInfo.setErrorProc(null);
				NewInfo.setUserData(null);
				NewInfo.setReplyFlag(null);
				NewInfo.setSendMsg(true);
				if (credentials != null)
				    NewInfo.setCredentials((MCMessageCredentials)credentials.clone());
				doSendMessage(destination, NewInfo);
				
				incomingQueue.removeElement(info);
				forwardMutex.enter();
				forwardQueue.addElement(info
						);
				forwardMutex.leave();
				return true;

			} else
				return false;
		} 
		finally 
		{
			incomingMutex.leave();
		}
	  
	}
	
	/// <summary>
	/// Waits for an incoming message.
	/// </summary>
	/// <returns>True, if a message is available. False, if the timeout 
	/// has elapsed.</returns>
	/// <remarks>waitMessageEx returns immediately if a message is 
	/// pending in the incoming queue. Otherwise it waits until a new 
	/// message arrives or the timeout elapses, processing completed 
	/// replies while waiting.</remarks>
	public synchronized boolean waitMessageEx(long timeout) throws EMCError, InterruptedException 
	{
		// Returns true at once if a message is waiting; otherwise it waits for incomingEvent while
		// dispatching completed replies. With a finite timeout the remaining time is recomputed
		// after each completion; for example, with 500 ms and a completion after 200 ms the next
		// wait is 300 ms.
		MCEvent[] handleArray = new MCEvent[2]; //-- there will be two handles to be waiting on here		
		MCWaitForMultipleObjects w = null;
		long startTime = System.currentTimeMillis();
		
		dispatchCompleteMessages();
		
		incomingMutex.enter();
		boolean result = true;
		
		int i = hasPendingMessages(incomingQueue);
		if (i == -1) 
		{
			// nothing pending: clear the signal of messages already taken, so the wait below waits
			incomingEvent.reset();
			incomingMutex.leave();
			handleArray[0] = incomingEvent;
			handleArray[1] = completeEvent;
				
			long currentTime = System.currentTimeMillis();
			
			if (timeout != Long.MAX_VALUE && timeout < currentTime - startTime)//-- already timed out
				return false;
			
			w = new MCWaitForMultipleObjects(pool, handleArray);
			while (true) 
			{
				MCEvent evt = null;
				if (timeout != Long.MAX_VALUE) 
				{
					evt = w.waitAny((int)(timeout - (currentTime - startTime)));
					// A null result means the wait timed out, so false is returned.
					if (evt == null)
					{
						w.close();
						return false;
					}
				}
				else
					evt = w.waitAny();
					
				if (evt == null || evt == incomingEvent || evt != completeEvent)	//incoming messages
					break;
				else
				{
					dispatchCompleteMessages();
					currentTime = System.currentTimeMillis();
				}
			}		
		} 
		else
			incomingMutex.leave();
		
		if (null != w)
			w.close();
		
		dispatchCompleteMessages();
		
		// result is never changed after its initial true, so any return from here reports a
		// message as available.
		return result;
	}
	
	public synchronized void waitMessage() throws EMCError, InterruptedException 
	{
		// INFINITE makes waitMessageEx wait without a time limit.
		waitMessageEx(MCMessenger.INFINITE);
	}
	
	/**
	 * Removes forwarded originals whose timeout has elapsed, without sending them a reply. For
	 * example, a start of 1000, a timeout of 500 and a current time of 1600 give 600 >= 500, so
	 * the original expires. Entries with timeout 0 are kept, and i is not advanced after a removal
	 * because the next entry moves into the same index.
	 */
	protected synchronized void cleanupForwardQueue() 
	{
		int i=0;
		boolean expired;
		long TC = System.currentTimeMillis();
		
		forwardMutex.enter();
		
		while (i<forwardQueue.size()) 
		{
			MCMessageInfo info = (MCMessageInfo)forwardQueue.elementAt(i);
			expired = false;
			
			if (info.getTimeout() == 0) 
			{
				i++;
				continue;
			}
			
			if (TC < info.getStartTime())
				expired = ((-1L - info.getStartTime()) + TC) >= info.getTimeout();
			else
				expired = (TC - info.getStartTime()) >= info.getTimeout();
			
			if (expired)
				forwardQueue.removeElement(info);
			else
				i++;
		}
		forwardMutex.leave();
	}
	
	/**
	 * Runs the transports' cleanupMessages and cleanupForwardQueue at most once per interval; for
	 * example, with an interval of 10000, a last run at 50000 and a current time of 58000, 8000 <
	 * 10000, so nothing runs. fLastCleanup is updated before the work starts.
	 */
	public synchronized void cleanupQueues() 
	{
		long TC = System.currentTimeMillis();
		boolean cleanupDue;
		
				
		if (TC < fLastCleanup)
			cleanupDue = ((-1 - fLastCleanup) + TC) >= fCleanupInterval;
		else
			cleanupDue = (TC - fLastCleanup) >= fCleanupInterval;
			
		if (cleanupDue) 
		{
			fLastCleanup = TC;
			for (int i=0; i<fTransportList.size();i++)
				((MCBaseTransport)fTransportList.elementAt(i)).cleanupMessages();
			cleanupForwardQueue();
		}
	}
	
	/// <summary>
	/// Cancels a message in any of the messenger's outgoing queues.
	/// </summary>
	/// <param name="MsgID">The reference Message ID of the message 
	/// to be cancelled.</param>
	/// <returns>True, if a message is cancelled successfully. Otherwise,
	/// false.</returns>
	/// <remarks>Cancels a message using the message ID number of the 
	/// message.</remarks>
	public synchronized boolean cancelMessage(long MsgID) 
	{
		// Transports are asked in registration order, and the first one that cancels ends the
		// search.
		for (int i=0;i< fTransportList.size(); i++) 
			if (((MCBaseTransport)fTransportList.elementAt(i)).cancelMessageByID(MsgID, true))
				return true;
		
		return false;
	}

	/// <summary>
	/// Cancels a message in any of the messenger's outgoing queues.
	/// </summary>
	/// <param name="MsgID">The reference Message ID of the message
	/// to be cancelled.</param>
	/// <param name="CancelComplete">Specify whether to also remove the 
	/// message from the queue of completed messages.</param>
	/// <returns>True, if a message is cancelled successfully. Otherwise,
	/// false.</returns>
	/// <remarks>Cancels a message using the message ID number of the
	/// message.</remarks>
	public synchronized boolean cancelMessageEx(long MsgID, boolean CancelComplete) 
	{	  
		int i;
		MCMessageInfo Info;
		
		for (i=0; i< fTransportList.size(); i++)
			if (((MCBaseTransport)fTransportList.elementAt(i)).cancelMessageByID(MsgID, true))
				return true;
		
		// Removing the entry from completeQueue means its callbacks never fire; the return inside
		// try still releases completeMutex through finally.
		if (CancelComplete) 
		{
			completeMutex.enter();	
			try 
			{
				for (i=0; i< completeQueue.size();i++) 
				{
					Info = (MCMessageInfo)completeQueue.elementAt(i);
					if (Info.getMessage().getMsgID() == MsgID) 
					{
						completeQueue.removeElementAt(i);
						return true;
					}
				}
	        } 
			finally 
	        {
				completeMutex.leave();
	        }
		}
		return false;
	}
	
	/**
	 * Does nothing if no listener list exists or the listener is absent.
	 */
	public void removeValidateCredentialsListener(ValidateCredentialsListener l) {
		if (validateCredentialsListeners != null &&
				validateCredentialsListeners.contains(l)) {
			synchronized (validateCredentialsListeners) {
				validateCredentialsListeners.removeElement(l);
			}
		}
	}

	public void addValidateCredentialsListener(ValidateCredentialsListener l) {
		if (validateCredentialsListeners == null)
			validateCredentialsListeners = new Vector();
		// A listener is added at most once.
		if (!validateCredentialsListeners.contains(l)) {
			synchronized (validateCredentialsListeners) {
				validateCredentialsListeners.addElement(l);
			}
		}
	}

	public boolean fireValidateCredentials(ValidateCredentialsEvent e) 
	{
		/* The listeners are called until one of them returns true.
		   Without listeners the credentials are accepted.            */
		
		boolean res = false;
		if (validateCredentialsListeners != null && validateCredentialsListeners.size() != 0) 
		{			
			synchronized (validateCredentialsListeners) 
			{
				// The snapshot is taken and called while holding the list's lock, so add and
				// remove block until validation finishes.
				Object[] listeners = new Object[validateCredentialsListeners.size()];
				validateCredentialsListeners.copyInto(listeners);
				int count = listeners.length;
				for (int i = 0; i < count; i++) 
				{
					res =  ((ValidateCredentialsListener)listeners[i]).ValidateCredentials(e);
		    		if (res)
		    			break;
	        	}
			}
			return res;
		}		
		else
			return true; 
	}
	
	/**
	 * Returns an empty string when the message is not in incomingQueue or its transport is no
	 * longer registered.
	 */
	public synchronized String getMessageSource(MCMessage message) {
		String ret = "";

		incomingMutex.enter();
		
		int i = findMessageInQueue(message.getMsgID(), incomingQueue);
		if (i != -1) {
			MCMessageInfo info = (MCMessageInfo)incomingQueue.elementAt(i);
			if (info != null && fTransportList.indexOf(info.getTransport())!=-1)
				ret = info.getTransport().getMessageSource(info);
		}

		incomingMutex.leave();
		
		return ret;
	}

	/// <summary>
	/// Gets the current status of a specified queue managed by this messenger.
	/// </summary>
	/// <param name="QueueName">The name of the queue to get the status of.</param>
	/// <param name="MsgCodeLow">The first code of a range to limit the count of stacked messages. Use 0 if you want all message to be counted.</param>
	/// <param name="MsgCodeHigh">The last code of a range to limit the count of stacked messages.</param>
	/// <param name="MsgCount">The count of message in the queue processed by this instance.</param>
	/// <param name="MsgTotalSize">The total size of all the queued messages in the specified code range.</param>
	/// <param name="MsgMaxSize">The size of the maximum message.</param>
	/// <remarks>Use this method to get information about the current status of the queue.</remarks>	
	public void GetQueueStatus(String QueueName, int MsgCodeLow, int MsgCodeHigh, IntegerHolder MsgCount, IntegerHolder MsgTotalSize, IntegerHolder MsgMaxSize)
	{
		// Counts the incoming messages that match the queue filter and the code filter. A null or
		// empty name matches every queue, and name matching is case-insensitive. Codes are
		// filtered only when MsgCodeLow and MsgCodeHigh are not both 0; for example, 10 and 20
		// count codes 10 to 20 inclusive, and 0 and 5 count codes 0 to 5.
		int msgCount = 0;
		int msgMaxSize = 0;
		int msgTotalSize = 0;
		  
		// The holders are zeroed first and receive the totals only after the scan finishes.
		MsgCount.setI(0);
		MsgMaxSize.setI(0);
		MsgTotalSize.setI(0);
		
		String q = QueueName;
		if (q != null && q.length() == 0) 
		  q = null;
		
		if (q != null)
			q = q.toLowerCase();
		
		incomingMutex.enter();
		try 
		{
			for (int i = 0; i < incomingQueue.size(); i++)
			{
				MCMessageInfo Info = (MCMessageInfo)incomingQueue.elementAt(i);
				if ((q == null || ((Info.getDQueue().toLowerCase()).compareTo(q) == 0)) 
						   && ((MsgCodeLow == 0 && MsgCodeHigh == 0) || (Info.getMessage().getMsgCode() >= MsgCodeLow && Info.getMessage().getMsgCode()<= MsgCodeHigh)))
				{  
					int MS = Info.getMessage().getDataSize();
					msgTotalSize += MS;
					if (MS > msgMaxSize)
						msgMaxSize = MS;    
					msgCount++;
				}
	        }
	    }
	    finally
	    {
	      incomingMutex.leave();
	    }
	    
	    MsgMaxSize.setI(msgMaxSize);
	    MsgTotalSize.setI(msgTotalSize);
	    MsgCount.setI(msgCount);

	}

	protected MCBaseRouter getRouter() {
		return fRouter;
	}

	protected synchronized void setRouter(MCBaseRouter aRouter) {
		fRouter = aRouter;
	}

	/**
	 * Asks transports in order for the MsgID; the first transport that knows it decides the
	 * result, true only if that info is still imsWaiting. If no transport knows the ID, the result
	 * is true.
	 */
	boolean getMessageSent(long MsgID) {
		boolean res = true;

		for (int i=0; i< fTransportList.size(); i++) {
			MCMessageInfo Info = ((MCBaseTransport)fTransportList.elementAt(i)).getMessageByID(MsgID);
			if (Info != null) {
				res = (Info.getState() == MCMessageInfo.imsWaiting);
				break;
			}
			else
				res = true;
		}
		return res;
	}

	public static MCMessage createMessageSimple(int msgCode, int param1, int param2) {
		MCMessage result = new MCMessage();

		result.setMsgCode(msgCode);
		result.setParam1(param1);
		result.setParam2(param2);

		return result;
	}
	
public static MCMessage createMessageFromBinary(int msgCode, int param1, int param2, byte[] binary, boolean isVarData) {
		
		MCMessage result = new MCMessage();
		
		result.setMsgCode(msgCode);
		result.setParam1(param1);
		result.setParam2(param2);

		// The input array is copied, so later changes by the caller do not reach the message; a
		// null array throws NullPointerException.
		byte[] b = new byte[binary.length]; 		 
		System.arraycopy(binary, 0, b, 0, b.length);
		result.setData(b);

		// Variable-type data is copied back into the sender's message by sendMessageTimeout, while
		// constant-type data is cleared from replies by doMessageProcessed.
		result.setDataType(isVarData ? MCMessage.bdtVar : MCMessage.bdtConst);
		return result;
	}	
	
	public static MCMessage createMessageFromText(int msgCode, int param1, int param2, String text, Object reserved, boolean isVarData)
	{		
		MCMessage result = new MCMessage();
		
		result.setMsgCode(msgCode);
		result.setParam1(param1);
		result.setParam2(param2);

		// Encoded with the platform default charset; the reserved argument is not used.
		byte[] binary = text.getBytes();
		result.setData(binary);

	    result.setDataType(isVarData ? MCMessage.bdtVar : MCMessage.bdtConst);
		return result;
	}	
}
