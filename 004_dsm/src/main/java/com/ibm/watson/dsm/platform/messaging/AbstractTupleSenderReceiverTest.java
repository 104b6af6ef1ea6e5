/*
 * Shared JUnit tests for message transports. Each subclass supplies the receiver through
 * getReceiver, and the sender is looked up in MessageSenderRegistry by the scheme of the
 * receiver's transport target. testSend passes tuple sets through the receiver, then checks that a
 * listener saw the same sets and the right added/removed flag; it restarts the same receiver for a
 * second round. testMultiThreaded gives each thread its own receiver, sends numbered messages to
 * it, and counts lost, misattributed or out-of-order deliveries. Timing rests on fixed sleeps, not
 * on waiting for delivery.
 */
package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleMessage;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.platform.tuples.TupleSetDescriptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.junit.Test;

public abstract class AbstractTupleSenderReceiverTest
{
	/**
	 * Keeps only the last TupleMessage it saw. When a message has both arrays, the added array
	 * wins and added is set to true.
	 */
	private class SendListener implements IMessageListener
	{
		public ITupleSet[] tuples = null;
		public boolean added=false;

		@Override
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException
		{
			if(msg instanceof TupleMessage) {
				TupleMessage tm = (TupleMessage) msg;
				if(tm.added != null) {
					added = true;
					tuples=tm.added;
				} else {
					added = false;
					tuples=tm.removed;
				}
			}
		}
	}
	
	/**
	 * Builds a set with a String column "col1" followed by Integer columns col2 to colN. With
	 * columns=1, only the String column exists.
	 */
	private ITupleSet getTupleSet(String appName, String setName, int columns, int rows)
	    throws DSMException
	{
		// Each call makes a new descriptor with the instance "instance"; testSend later sends as
		// the application of tuples1.
		IApplicationDescriptor appDesc=new ApplicationDescriptor(appName, "instance");
		List<IColumnDescriptor> colDesc = new ArrayList<IColumnDescriptor>(columns);
		colDesc.add(new ColumnDescriptor("col1", TupleEntryType.String, 0));
		for(int i=1; i < columns; i++) colDesc.add(new ColumnDescriptor("col"+(i+1),
		                                         TupleEntryType.Integer, 0));

		ITupleSetDescriptor desc = new TupleSetDescriptor(appDesc, setName, colDesc);
		ITupleSet set = new TupleSet(desc);

		for(int i=0; i < rows; i++) {
			// Each row holds the row index as a String and, in each further column, as an Integer,
			// so 2 rows of 2 columns give ("0",0) and ("1",1).
			Object[] values = new Object[columns];
			values[0] = i+"";
			for(int j=1; j < columns; j++) values[j] = new Integer(i);
			set.add(new Tuple(values));
		}

		return set;
	}
	

	/**
	 * Override and return the message receiver to be tested
	 * @return the receiver under test
	 */
	protected abstract IMessageReceiver getReceiver();

	/**
	 * Looks the sender up by URI scheme. testSend turns a null result, meaning no sender is
	 * registered for the scheme, into a failure.
	 */
	protected IMessageSender getSender(URI address)
	{
		return MessageSenderRegistry.getSender(address);
	}	
	
	@Test
	public void testSend() throws DSMException
	{		
		IMessageReceiver receiver = getReceiver(); 
		if(receiver==null) Assert.fail("getReceiver() did not return a receiver object. Test failed");
		
		receiver.start();
		
		IMessageSender sender = getSender(receiver.getTransportTarget());
		if(sender==null) Assert.fail("getSender() did not return a sender object. Test failed");
		
		SendListener listener = new SendListener();

		ITupleSet tuples1 = getTupleSet("app1", "first", 1, 1);
		ITupleSet tuples2 = getTupleSet("app2", "second",2,2);
		
		receiver.addMessageListener(listener);
		IApplicationDescriptor senderApp=tuples1.getApplication();
		
		
		//send arrays of sets
		sleep(500);
		// Two added sets and a null removed array, so the listener should report added=true with
		// both sets in order.
		TupleMessage tm = new TupleMessage(new ITupleSet[] {tuples1, tuples2}, null);
		sender.sendMessage(receiver.getTransportTarget(),senderApp,tm);
		sleep(500);
		
		receiver.stop();
		
		Assert.assertTrue(listener.tuples != null);
		Assert.assertTrue(listener.tuples.length == 2);
		Assert.assertTrue(listener.tuples[0].equals(tuples1));
		Assert.assertTrue(listener.tuples[1].equals(tuples2));
		Assert.assertTrue(listener.added==true);
		
		receiver.removeMessageListener(listener);
		
		//send a single removed set
		listener = new SendListener();
		// The same receiver is started again after stop, so every implementation under test must
		// allow a restart.
		receiver.start();
		receiver.addMessageListener(listener);
		// A null added array with one removed set sends the listener into its removed branch,
		// which sets added=false.
		tm = new TupleMessage(null, tuples1);
		sender.sendMessage(receiver.getTransportTarget(),senderApp,tm);
		sleep(500);
		receiver.stop();
		Assert.assertTrue(listener.tuples != null);
		Assert.assertTrue(listener.tuples.length == 1);
		Assert.assertTrue(listener.tuples[0].equals(tuples1));
		Assert.assertTrue(listener.added==false);
	}
	
	/**
	 * Payload holding only a sequence number, which MessageSender reads to check ordering.
	 */
	private static class Message implements IMessage
	{
		private static final long serialVersionUID = -8923046044911114287L;
		private int seqNo=0;
		
		public Message(int i) {
			seqNo=i;
		}
	}
	
	/**
	 * Each instance is both the sending task and the listener on its own receiver, so it counts
	 * only messages that came back through that receiver.
	 */
	private class MessageSender implements Runnable, IMessageListener
	{		
		private IMessageReceiver receiver=null;
		IApplicationDescriptor appDesc=null;
		
		public MessageSender(IMessageReceiver receiver, int index) {
			this.receiver=receiver;
			appDesc = new ApplicationDescriptor("MessageSender",Integer.toString(index));
		}
		
		@Override
		public void run() {
			int messagesToSend = getMessageSendCount();
			// The pause is at least 1000 ms and grows only for large counts. For example, 10000
			// messages give 10000/250 = 40, so the pause is 1000 ms; 500000 messages would give
			// 2000 ms.
			int sleepTime = Math.max(1000, messagesToSend/250);
			try {			
				receiver.start();
				receiver.addMessageListener(this);
				URI dest=receiver.getTransportTarget();
				IMessageSender sender = getSender(dest);
				
				for(int i=0; i < messagesToSend; i++) {
					IMessage msg = new Message(i);
					boolean b = sender.sendMessage(dest, appDesc, msg);
					if(b==false) {
						errorCount++;
						DSMLogger.logger.warning("Message delivery failure for destination "+dest+
						                         " on message number "+i);
						
					}
				}
				// Waits for in-flight deliveries, stops the receiver, then waits again before
				// comparing the received count with the sent count.
				sleep(sleepTime);
				receiver.stop();
				sleep(sleepTime);
				// Any shortfall or surplus counts as a single error, whatever its size.
				if(receivedMessageCount.get() != messagesToSend) {
					DSMLogger.logger.warning("Expected "+messagesToSend+" messages, but got "+
					                         receivedMessageCount);
					errorCount++;
				}
			} catch (DSMException e) {
				DSMLogger.logger.warning("Exception in message sender: "+e);
				errorCount++;
			}
		}

		int errorCount = 0;
		int receivedSeqNo=-1;
		AtomicInteger receivedMessageCount= new AtomicInteger(0);
		
		@Override
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException
		{
			receivedMessageCount.addAndGet(1);
			// The source must equal this sender's own descriptor, whose instance is the thread
			// index.
			if (src.equals(appDesc) == false) {
				DSMLogger.logger.warning("wrong source");
				errorCount++;
			} else if (msg instanceof Message == false) {
				DSMLogger.logger.warning("wrong message type");
				errorCount++;
			} else {
				Message m = (Message) msg;
				// The expected number is one more than the last one seen. On a gap it resyncs to
				// the number received, so a skipped message counts once: receiving 0, 1, 3, 4
				// flags only 3.
				receivedSeqNo++;
				if (receivedSeqNo != m.seqNo) {
					DSMLogger.logger.warning("bad sequence, expected "+
					    receivedSeqNo+" but got "+m.seqNo);
					errorCount++;
					receivedSeqNo=m.seqNo;
				}
			}
		}
	}
	
	/**
	 * Number of messages each thread sends; subclasses override it to shorten runs.
	 */
	protected int getMessageSendCount() {
		return 10000;
	}
	
	protected int getMessageSenderThreadCount() {
		return 20;
	}
	
	@Test
	public void testMultiThreaded() 
	{
		int threadCount = getMessageSenderThreadCount();
		MessageSender[] r = new MessageSender[threadCount];
		Thread[] t = new Thread[threadCount];

		// getReceiver is called once per thread, so each thread gets its own receiver.
		for(int i=0; i<t.length; i++) {
			IMessageReceiver receiver = getReceiver();
			r[i] = new MessageSender(receiver,i);
			t[i] = new Thread(r[i]);
			t[i].start();
		}
		
		for (int i=0; i< t.length; i++) {
			try {
				t[i].join();
			} catch (InterruptedException e) {}
			// Read after join, so the assertion sees each thread's final error count.
			Assert.assertTrue(r[i].errorCount == 0);
		}
	}
	
	/**
	 * Interruptions are swallowed, so a sleep may end early.
	 */
	private void sleep(int i) 
	{
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {}
	}
}
