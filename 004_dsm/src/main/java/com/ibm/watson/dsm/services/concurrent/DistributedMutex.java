/*
 * Gives mutual exclusion among mutex objects of the same name on different platforms by passing
 * messages. lock() stamps a request with a clock one above the highest seen, sends it to every
 * reachable peer, and blocks on a semaphore until each of them has replied with an allow. The
 * listener answers a request at once unless this object is itself requesting with a lower clock,
 * or an equal clock and a higher instance ID than the sender. In that case the sender is queued
 * and answered by unlock().
 */
package com.ibm.watson.dsm.services.concurrent;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class DistributedMutex extends AbstractConcurrentObject {
	
	/** local clock */
	int localClock = 0;
	/** Highest clock received */
	int highestClock = 0;
	/** Peers whose allow responses are still needed */
	Collection<IApplicationDescriptor> neededResponses;
	/**
	 * Starts with one permit, which the constructor takes, so lock() blocks on acquire until the
	 * listener releases it after the last allow arrives.
	 */
	Semaphore semaphore = new Semaphore(1);
	boolean hasLock = false;
	/**
	 * Set from lock() until unlock(); while it is set, incoming requests may be deferred and a
	 * second lock() returns false.
	 */
	private boolean requestingLock;
	/**
	 * Peers whose requests were deferred; unlock() sends each of them an allow and then clears the
	 * list.
	 */
	List<IApplicationDescriptor> pendingRequests = new ArrayList<IApplicationDescriptor>();
	/** All access to member variables must be guarded by this */
	Object mutex = new Object();

	@Override
	public String toString() {
		String s;
		synchronized(mutex) {
			// logMessage calls this while already holding mutex, which works because Java monitors
			// are reentrant.
			s = "hasLock="+ hasLock + " reqLock="+ requestingLock + " localClock="+ localClock + " highClock="+ highestClock + " pending="+ ((pendingRequests == null) ? "none" : pendingRequests)
					+ " neededResponses="+ ((neededResponses == null) ? "none" : neededResponses);
		}
		return(s);
	}
	
	public DistributedMutex(String name, ISharedBeanPlatform platform) {
		super(name, platform);
		// The listener gets every message the platform delivers, so newMessageArrived filters them
		// by mutex name.
		platform.addMessageListener(new Listener(platform));
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class Listener implements IMessageListener {
		private ISharedBeanPlatform platform;

		public Listener(ISharedBeanPlatform platform) {
			this.platform = platform;
		}

		@Override
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException {
			// Passes this platform's own descriptor as dest, which the tie-break compares against
			// the sender's.
			DistributedMutex.this.newMessageArrived(platform.getApplicationDescriptor(), src, msg);
		}
	}

	private static class AbstractMutexMessage implements IMessage {
		private static final long serialVersionUID = -5921936358838202689L;
		/**
		 * Every message carries the mutex name; receivers drop messages whose name differs from
		 * their own.
		 */
		private String name;

		public AbstractMutexMessage(String name) {
			this.name = name;
		}
	}

	private static class RequestLockMessage extends AbstractMutexMessage implements IMessage {
		private static final long serialVersionUID = -1385921643363534049L;
		/**
		 * The sender's localClock at the time it made the request.
		 */
		int time;

		public RequestLockMessage(String name, int time) {
			super(name);
			this.time = time;
		}
	}

	/**
	 * Shared by all mutexes in the JVM; it numbers allow messages so that log lines from sender
	 * and receiver can be matched.
	 */
	private static AtomicInteger counter = new AtomicInteger();

	private static class AllowLockMessage extends AbstractMutexMessage implements IMessage {
		private static final long serialVersionUID = -4199651115516601119L;
		
		int index;

		public AllowLockMessage(String name) {
			super(name);
			this.index = counter.addAndGet(1);
		}
	}

	private void sendRequest(IApplicationDescriptor dest, int msgTime) throws DSMException {
		if (!sharedBeanPlatform.sendMessage(dest, new RequestLockMessage(this.name, msgTime)))
			throw new DSMException("Couldn't send request message to " + dest);
	}
	
	private AllowLockMessage sendAllowResponse(IApplicationDescriptor dest) throws DSMException {
		AllowLockMessage msg = new AllowLockMessage(name);
		if (!sharedBeanPlatform.sendMessage(dest, msg))
			throw new DSMException("Couldn't send allow message to " + dest);
		return msg;
	}
	
	/**
	 * Static and shared by every mutex; each entry holds the platform descriptor and a state
	 * snapshot, and stays until dumpLog prints and clears it.
	 */
	static List<String> log = new Vector<String>();
	
	private void logMessage(String method, String msg) {
		msg = sharedBeanPlatform.getApplicationDescriptor() + ": " + msg + " (" + method + ")\n\t\t\t" + this;
		synchronized (log) {
			log.add(msg);
		}
	}
	
	public static void dumpLog() {
		synchronized (log) {
			for (String msg : log) 
				System.out.println(msg);
			log.clear();
		}
	}

	/**
	 * Gets called in a platform thread so we should do the minimum amount of work in this method
	 */
	protected void newMessageArrived(IApplicationDescriptor dest, IApplicationDescriptor src, IMessage msg) {
		if (msg instanceof AbstractMutexMessage) {
			if (!this.name.equals(((AbstractMutexMessage) msg).name))
				return;
			synchronized (mutex) {
				if (msg instanceof RequestLockMessage) {
					int c = ((RequestLockMessage) msg).time;
					// Keeps the largest clock seen so the next lock() stamps above it. With
					// highestClock 4, localClock 3 and c 7, highestClock becomes 7 and the next
					// request carries 8.
					this.highestClock = Math.max(this.highestClock, Math.max(c, this.localClock));
					// Example: while requesting with localClock 2, a request with c 5 is queued
					// until unlock, but one with c 1 gets an allow at once. When not requesting,
					// every request is allowed.
					if (this.requestingLock && (this.localClock < c || (this.localClock == c && (src.getInstanceID().compareTo(dest.getInstanceID()) < 0)))) {
						// we have a lower clock or equal and our receiver id (our id) higher.
						this.pendingRequests.add(src);
						logMessage("newMessage", "RECEIVED lock request from : " + src + ", c=" + c);
					} else {
						try {
							AllowLockMessage m = sendAllowResponse(src);
							logMessage("newMessage", "SENT allow lock with index=" + m.index + " to : " + src);
						} catch (DSMException e) {
							e.printStackTrace();
						}
					}
				} else if (msg instanceof AllowLockMessage) {
					// An allow that arrives with no outstanding request ends the process with
					// status 2.
					if (this.neededResponses == null) {
						/* This shouldn't happen! */
						mutex.notifyAll();
						System.err.println(dest + ": Unexpected state");
						System.exit(2);
						throw new RuntimeException("Unexpected state");
					}
					// A reply from a peer not in the set is reported but still counted; the remove
					// then changes nothing.
					if (!this.neededResponses.contains(src))
						System.err.println(dest + ": Unexpected response from " + src);
					this.neededResponses.remove(src);
					AllowLockMessage m = (AllowLockMessage) msg;
					// With peers A and B, the first allow leaves one entry and is only logged. The
					// second allow empties the set, sets it to null and releases the semaphore,
					// waking lock().
					if (this.neededResponses.size() == 0) {
						logMessage("newMessage", "RECEIVED allow lock from " + src + " with index=" + m.index + ". GRANTING.");
						this.neededResponses = null;
						this.semaphore.release();
					} else {
						logMessage("newMessage", "RECEIVED allow lock message from : " + src + " with index=" + m.index);
					}
				}
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Throws if the lock is already held. Returns false without sending anything if this object
	 * already has a request in progress. Otherwise it returns true once the lock is held.
	 */
	public boolean lock() {
		if (hasLock)
			throw new RuntimeException("oops");
		hasLock = false;
		
		// fast case where we are attempting to get the lock locally
		if (requestingLock) {
			return false;
		}
		int msgTime = 0;
		List<IApplicationDescriptor> dupNeededResponses = new ArrayList<>();
		synchronized (mutex) {
			// Checked again under mutex because the first check ran without it, and another thread
			// may have started a request since then.
			if (requestingLock)
				return false;
			requestingLock = true;
			// One above the highest clock seen, so the stamp is greater than every request
			// received so far.
			localClock = highestClock + 1;
			neededResponses = sharedBeanPlatform.getPeers(TopologyRelationship.Reachable);
			logMessage("lock", "NEED responses");
			// The copy is taken under mutex so requests can be sent outside it while the listener
			// thread removes peers from neededResponses as allows arrive.
			dupNeededResponses.addAll(neededResponses);
			msgTime = localClock;
			mutex.notifyAll();
			/*
			 * The empty case is really for testing when a single application is locking
			 * things locally and has no peers available.
			 */
			if (neededResponses.size() == 0) {
				// With no peers the lock is granted without touching the semaphore.
				hasLock = true;
				return true;
			}
		}
		for (IApplicationDescriptor appDesc : dupNeededResponses) {
			try {
				logMessage("lock", "SENDING lock request to : " + appDesc);
				sendRequest(appDesc, msgTime);
			} catch (DSMException e) {
				e.printStackTrace();
				// A peer the request cannot reach is counted as if it had allowed it, so the
				// acquire below does not wait for an answer that will never come.
				newMessageArrived(sharedBeanPlatform.getApplicationDescriptor(), appDesc, new AllowLockMessage(name));
			}
		}
		try {
			/* should really timed wait */
			logMessage("lock", "WAITING for acquire. ");
			// An interrupt does not end the wait: the lock is still acquired, and the interrupt status
			// is restored before returning.
			semaphore.acquire();
			hasLock = true;
			logMessage("lock", "ACQUIRED lock");
		} catch (InterruptedException e) {
			semaphore.acquireUninterruptibly();
			hasLock = true;
			logMessage("lock", "ACQUIRED lock");
			Thread.currentThread().interrupt();
		}
		return true;
	}

	public void unlock() {
		synchronized(mutex) {
			logMessage("unlock", "Releasing lock to: " + pendingRequests);
			// Once this is false, later requests are allowed at once. Requests deferred in the
			// meantime are answered below in arrival order, and a failed send is printed while
			// that peer is still dropped from the list.
			requestingLock = false;
			for (IApplicationDescriptor dest : pendingRequests) {
				try {
					AllowLockMessage m = sendAllowResponse(dest);
					logMessage("unlock", "SENT allow lock with index=" + m.index + " to : " + dest);
				} catch (DSMException e) {
					e.printStackTrace();
				}
			}
			pendingRequests.clear();
			hasLock = false;
			mutex.notifyAll();
		}
	}
}
