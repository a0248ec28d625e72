/*
 * Base transport that keeps outgoing messages in a Vector guarded by criticalSection. It expires
 * and cancels queued messages, requeues replies ahead of pending sends, and passes
 * credential-checked incoming messages to the messenger's incoming queue. Finished messages go to
 * the messenger's completeQueue under completeMutex, followed by signals on completeEvent and the
 * message's reply flag. The messenger reference is read under linkCriticalSection, because it may
 * become null at any time.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

public class MCSimpleTransport extends MCBaseTransport {
	protected Vector outgoingQueue = new Vector();

	public boolean equals(Object o) {
		return this == o;
	}

	protected Vector getOutgoingQueue() {
		return outgoingQueue;
	}

	/**
	 * The default delivers nothing and reports failure, and the hooks below are empty, so
	 * subclasses supply the real behaviour.
	 */
	protected boolean deliverMessage(String destAddress, MCMessageInfo info) {
		return false;
	}

	protected void cancelMessageInSender(MCMessageInfo info) {
	}

	/**
	 * The Queue argument is ignored and removal always targets outgoingQueue; every caller shown
	 * passes null.
	 */
	protected void cancelMessage(Vector Queue, MCMessageInfo info) {
		criticalSection.enter();
		cancelMessageInSender(info);
		outgoingQueue.removeElement(info);
		criticalSection.leave();
	}

	/**
	 * The loop ends only because each cancelMessageByID call removes the head entry; each
	 * cancelled message is marked with the Shutdown error.
	 */
	protected synchronized void cleanOutgoingQueue() {
		criticalSection.enter();
		try {
			while (outgoingQueue.size() > 0) {
				cancelMessageByID(((MCMessageInfo) outgoingQueue.elementAt(0)).getMessage().getMsgID(),
						EMCError.Shutdown);
			}
		} finally {
			criticalSection.leave();
		}
	}

	/**
	 * A timeout of 0 means the entry never expires. Example: start 1000, timeout 500, now 1600
	 * gives 600 >= 500, so the entry expires.
	 */
	protected synchronized void cleanupMessages() {
		long TC = System.currentTimeMillis();
		int i = 0;
		criticalSection.enter();
		while (i < outgoingQueue.size()) {
			MCMessageInfo Info = (MCMessageInfo) outgoingQueue.elementAt(i);
			// if not timeout set then omit
			if (Info.getTimeout() == 0) {
				++i;
			} else {
				// get timeout
				boolean expired = ((TC - Info.getStartTime()) >= Info.getTimeout());
				if (expired == true) {
					// The expired entry is removed at index i, which shifts the next entry into
					// slot i; that is why i is not advanced here.
					cancelMessage(null, Info);
					Info.setState(MCMessageInfo.imsExpired);
					// we have access to messenger, so will get it just here
					if (getMessenger() != null) {
						linkCriticalSection.enter();
						try {
							// getMessenger() was checked without the lock, so the field is checked
							// again while linkCriticalSection is held.
							if (messenger != null) // may be null
							{
								// The entry is queued and both signals are sent while
								// completeMutex is held, so a consumer woken by completeEvent
								// finds the entry already in the queue.
								messenger.completeMutex.enter();
								messenger.completeQueue.addElement(Info);
								messenger.completeEvent.signal();
								if (Info.getReplyFlag() != null)
									Info.getReplyFlag().signal();
								messenger.completeMutex.leave();
							}
						} finally {
							linkCriticalSection.leave();
						}
					}
				} else { // timeout is not reached
					++i;
				}
			}
		}
		criticalSection.leave();
	}

	/**
	 * Only the first entry with MsgID is cancelled. It is marked failed with ErrorCode. Discard
	 * true skips the completion hand-off, and the return value tells whether a match was found.
	 */
	protected boolean cancelMessageByID(long MsgID, int ErrorCode, boolean Discard) {
		boolean res = false;
		criticalSection.enter();
		int i = 0;
		while (i < outgoingQueue.size()) {
			MCMessageInfo Info = (MCMessageInfo) outgoingQueue.elementAt(i);
			if (Info.getMessage().getMsgID() == MsgID) {
				cancelMessage(null, Info);
				Info.setState(MCMessageInfo.imsFailed);
				Info.setMCError(ErrorCode);
				res = true;

				if (Discard == false && getMessenger() != null) {
					linkCriticalSection.enter();
					try {
						if (messenger != null) {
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
				break;
			} else
				++i;
		}
		criticalSection.leave();
		return res;
	}

	protected void setInfoSMessenger(MCMessageInfo info) {
	}

	/**
	 * Inserts before the first send message so that replies go ahead of pending sends. Example:
	 * [replyA, sendB, sendC] becomes [replyA, info, sendB, sendC]. The bound i <= size lets i
	 * reach size, which means append.
	 */
	protected void messageProcessed(MCMessageInfo info) {
		info.setDMessenger(info.getSMessenger());
		setInfoSMessenger(info);
		criticalSection.enter();
		try {
			// insert before the first send message, or at the end
			int i = 0;
			for (; i <= outgoingQueue.size(); i++) {
				if (i == outgoingQueue.size() || ((MCMessageInfo) outgoingQueue.elementAt(i)).isSendMsg())
					break;
			}
			outgoingQueue.insertElementAt(info, i);
		} finally {
			criticalSection.leave();
		}
	}

	/**
	 * Messages with rejected credentials are failed with WrongCredentials. Failed send messages
	 * are requeued as replies through messageProcessed.
	 */
	protected void messageReceived(MCMessageInfo info) {
		linkCriticalSection.enter();
		if (messenger != null)	// may be null
		{
			if (!messenger.fireValidateCredentials(
					new ValidateCredentialsEvent(this, info.getMessage(), info.getCredentials()))) {
				info.setMCError(EMCError.WrongCredentials);
				info.setState(MCMessageInfo.imsFailed);
				if (info.isSendMsg())
				{
					// linkCriticalSection is released before messageProcessed takes
					// criticalSection. cleanupMessages takes these two locks in the opposite
					// order, so holding both here could deadlock.
					linkCriticalSection.leave();
					messageProcessed(info);
					linkCriticalSection.enter();
				}
			}
			else
			{
				// Accepted messages have their error cleared, are bound to this transport and set
				// waiting, then handed to the messenger's incoming queue under incomingMutex.
				info.setMCError(0);
				info.setTransport(this);
				info.setState(MCMessageInfo.imsWaiting);
				messenger.incomingMutex.enter();
				messenger.incomingQueue.addElement(info);
				messenger.incomingEvent.signal();
				messenger.incomingMutex.leave();
			}
		}
		linkCriticalSection.leave();
	}

	/**
	 * Replies need no validation; they go straight to the completion queue and wake any waiter on
	 * the reply flag.
	 */
	protected void replyReceived(MCMessageInfo info) {
		linkCriticalSection.enter();
		if (messenger != null) // may be null
		{
			messenger.completeMutex.enter();
			messenger.completeQueue.addElement(info);
			messenger.completeEvent.signal();
			if (info.getReplyFlag() != null)
				info.getReplyFlag().signal();
			messenger.completeMutex.leave();
		}
		linkCriticalSection.leave();
	}
	
	public int getOutgoingMessagesCount()
	{
		// Read without criticalSection, so the count is only a snapshot.
		return outgoingQueue.size();
	}
}
