package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides some common functionality for message receivers
 * 
 */
public abstract class AbstractMessageReceiver implements IMessageReceiver
{
	/**
	 * Vector, since listeners may be added or removed from other threads while messages are
	 * delivered.
	 */
	List<IMessageListener> messageListeners = new Vector<IMessageListener>();
	boolean isStarted = false;
	Thread notifier = null;
	boolean useThreadedDelivery = false;
	
	protected AbstractMessageReceiver()
	{
		this(false);
	}
	
	/**
	 * Threaded delivery is not thoroughly tested and may have issues.
	 * @param threadedDelivery if true, messages are delivered to listeners on a separate notifier thread
	 */
	protected AbstractMessageReceiver(boolean threadedDelivery)
	{
		// Threaded mode queues messages and delivers them on a daemon thread; otherwise delivery
		// runs on the caller's thread.
		if (threadedDelivery) DSMLogger.logger.warning("Threaded message delivery is not thoroughly tested"+
																					 " and may have issues!");
		useThreadedDelivery = threadedDelivery;
	}
	
	private class Notifier implements Runnable
	{
		@Override
		public void run()
		{
			notifier();
		}
	}
	
	@Override
	public void start() throws DSMException
	{
		if(useThreadedDelivery) {
			// A second start in threaded mode without stop is rejected, so only one notifier
			// thread exists at a time.
			if (notifier != null) throw new RuntimeException("thread is already started and must be stopped");			
			notifier = new Thread(new Notifier(),"Message notifier");
			notifier.setDaemon(true);
		}
		// Set before the thread starts, so the notifier loop does not exit at once.
		isStarted = true;
		//make sure the thread really started
		if (notifier == null) return;
		
		// Busy-waits until the thread is alive, so stop cannot be reached before the notifier has
		// begun.
		notifier.start();
		while(notifier.isAlive() == false) Thread.yield();
	}

	@Override
	public void stop() throws DSMException
	{
		if(notifier!=null) {
			// Clears the flag and wakes the notifier, then waits until it has drained the queue
			// and notified back.
			synchronized(pendingNotificationData) {
				pendingNotificationData.notifyAll();
				try
				{
					isStarted=false;
					pendingNotificationData.wait();
				} catch (InterruptedException e)
				{
				}
			}
			notifier=null;
		} else isStarted=false;
	}

	@Override
	public boolean isStarted()
	{
		return isStarted;
	}	
	
	@Override
	public boolean addMessageListener(IMessageListener listener)
	{
		return messageListeners.add(listener);
	}

	@Override
	public boolean removeMessageListener(IMessageListener listener)
	{
		return messageListeners.remove(listener);
	}
	
	
	private class NotificationData 
	{
		IApplicationDescriptor src;
		IMessage msg;
		public NotificationData(IApplicationDescriptor src, IMessage msg) {
			this.src=src;
			this.msg=msg;
		}
	}
	private Collection<NotificationData> pendingNotificationData = new ArrayList<NotificationData>();
	
	/**
	 * This is the method used to notify objects in a delayed manner.
	 */
	public void notifier() {
		// Keeps running after stop while notifications are still queued.
		while(isStarted || (pendingNotificationData.size() > 0)) {
			synchronized(pendingNotificationData) {
				deliverPendingNotifications();
				if(isStarted) {
					try {
						pendingNotificationData.wait();
						// After a stop wake-up, the remaining notifications are delivered before
						// stop is released.
						if (isStarted==false) {
							deliverPendingNotifications();
							pendingNotificationData.notifyAll();
						}
					} catch (InterruptedException e) {}
				}
			}
		}
		synchronized(pendingNotificationData) {
			pendingNotificationData.notifyAll();
		}
	}
	
	private void deliverPendingNotifications() {
		// Iterates a snapshot so listeners may add or remove listeners during delivery.
		List<IMessageListener> messageListenersCopy = new ArrayList<IMessageListener>();
		messageListenersCopy.addAll(messageListeners);
		
		for(NotificationData nd: pendingNotificationData) {
			Iterator<IMessageListener> iter = messageListenersCopy.iterator();
			while(iter.hasNext()) {
				IMessageListener listener = iter.next();
				DSMLogger.logger.finer("Received message "+nd.msg+". Delivering to "+listener);
				try {
					listener.newMessageArrived(nd.src,nd.msg);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// Called only while holding the queue lock, so no entry is added between delivery and
		// clearing.
		pendingNotificationData.clear();
	}
	
	/**
	 * This method notifies any listeners that a new message is present.
	 * This method is only for use by implementers of {@link IMessageReceiver}
	 * @param src 
	 * @param msg 
	 */
	protected void notifyListeners(IApplicationDescriptor src, IMessage msg)
	{
		// Messages are refused unless started, in either delivery mode.
		if(isStarted == false) throw new RuntimeException("Can not deliver messages when not started");
		
		//this is the version used if delivery is synchronous
		if(notifier==null) {
			List<IMessageListener> lcopy = new ArrayList<IMessageListener>(messageListeners);
			Iterator<IMessageListener> iter = lcopy.iterator();
			while (iter.hasNext()) {
				IMessageListener listener = iter.next();
				DSMLogger.logger.finer("Received message "+msg+". Delivering to "+listener);
				try {
					listener.newMessageArrived(src,msg);
				} catch (Throwable e) {
					DSMLogger.logger.warning("Ignoring exception thrown by "
							+e.getClass().getSimpleName()+": "+e.getMessage());
					e.printStackTrace();
				}
			}				
		}
		//this is the version used if delivery is asynchronous
		else {
			//put the notification data on the pending queue
			synchronized(pendingNotificationData) {
				pendingNotificationData.add(new NotificationData(src, msg));
				pendingNotificationData.notifyAll();
			}
		}
	}
}
