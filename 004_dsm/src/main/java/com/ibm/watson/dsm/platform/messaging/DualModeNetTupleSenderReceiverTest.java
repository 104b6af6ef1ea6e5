package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.messaging.dual.DualModeMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * This class subclasses the DualMode receiver to ensure a memory receiver
 * and a network receiver exist with a unique local-id as part of the network
 * transport.
 */
public class DualModeNetTupleSenderReceiverTest
    extends AbstractTupleSenderReceiverTest
{

	/**
	 * Each call to getTransportTarget yields a fresh localid value.
	 */
	public class DualModeNetTupleReceiver extends
	    DualModeMessageReceiver implements IMessageReceiver
	{
		/**
		 * Create a new receiver that consists of an in-memory receiver and a
		 * network receiver with a unique local-id
		 */		
		public DualModeNetTupleReceiver()
		{
			super(new MemoryMessageReceiver(), new NetworkMessageReceiver());
		}
		
		@Override
		public URI getTransportTarget() throws DSMException
		{
			URI uri = super.getTransportTarget();
			String s=uri.toString();
			
			// Matches the localid value up to the next "&" or the end of the string.
			String regexp = "localid=[^&]*";
			String substitute = "localid="+UUID.randomUUID().toString();
			// replaceAll replaces every localid parameter in the URI.
			s=s.replaceAll(regexp, substitute);
			
			try
			{
				return new URI(s);
			} catch (URISyntaxException e)
			{
				throw new DSMException("Could not make URI out of string: "+s);
			}
 		}
	}

	@Override
	protected IMessageReceiver getReceiver()
	{
		return new DualModeNetTupleReceiver();
	}
	
	/**
	 * Fewer messages and threads than the defaults, since this path uses the network transport.
	 */
	@Override
	protected int getMessageSendCount()
	{
	  return 100;
	}
	
	@Override
	protected int getMessageSenderThreadCount()
	{
		return 5;
	}

}
