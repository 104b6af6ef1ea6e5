package com.ibm.watson.dsm.samples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.BeanExpressionCondition;
import com.ibm.watson.dsm.platform.beans.IBeanAction;
import com.ibm.watson.dsm.platform.beans.IBeanCondition;
import com.ibm.watson.dsm.platform.beans.IBeanQuery;
import com.ibm.watson.dsm.platform.beans.IBeanQueryResult;
import com.ibm.watson.dsm.platform.beans.ISharedBean;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.beans.NamedBeanQuery;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.io.Serializable;
import java.util.List;

// illustrates:
	//		* IBeanCondition with a real condition (odd/even)
	//		* IBeanCondition with a bean expression
	//		* Listening for MULTIPLE conditions at the same time

public class BeanConditionExample implements IBeanAction
{
	ISharedBeanPlatform m_platform;
	/**
	 * These are static so that action() can tell the two registrations apart from any instance.
	 */
	private static Object m_oddListener = null;
	private static Object m_fourListener = null;
	public static final String BEAN_NAME = "all-values";
	
	public static class OddBeanCondition implements IBeanCondition
	{
		IBeanQuery m_query;
		
		public OddBeanCondition( String beanName)
		{
			m_query = new NamedBeanQuery( beanName);
		}
		
		public IBeanQuery getQuery()
		{
			return m_query;
		}
		
		public boolean isAggregate()
		{
			return false;
		}
		
		public boolean isSatisfied( List<ISharedBean> localData, List<IBeanQueryResult> remoteData)
		{
			// we have only one thing in the list, and it should be an instance of our shared data object
			IBeanQueryResult r = remoteData.get( 0);
			
			// Only the first result list is read, so this assumes the query matched exactly one
			// named bean. An empty result list would throw here.
			List<ISharedBean> sbl = r.getResults();
			ISharedBean sb = sbl.get( 0);		// A shared bean has a name and some data
			
			Serializable o = sb.getBean();
			// Any other payload stored under the bean name is never treated as satisfying the
			// condition.
			if ( o instanceof MySharedBeanData)
			{
				MySharedBeanData data = (MySharedBeanData) o;
				// Masking the lowest bit tests oddness, and it also works for negative values,
				// where myInt % 2 would give -1. For example, 5 & 1 is 1 and 4 & 1 is 0.
				if ( (data.myInt & 0x01) == 1)
					return true;
				else 
					return false;
			}
			else
			{
				return false;
			}
		}
		
	}
	
	public BeanConditionExample()
	{
		// This is a unique name for this app to interact.  Endpoints (this JVM) are meaningless, but
		// the application id is very important
		IApplicationDescriptor appDesc = new ApplicationDescriptor( "BeanQueryExample");
		
		// The listeners and shares only take effect after start() is called on this platform.
		m_platform = new SharedBeanPlatform( appDesc);
	}
	
	public static class MySharedBeanData implements Serializable
	{
		/**
		 * This must stay fixed while peers exchange instances, or deserialization on the far side
		 * fails.
		 */
		private static final long serialVersionUID = 8148856369608926635L;
		int myInt;

		public MySharedBeanData( int theInt)
		{
			myInt = theInt;
		}
		
		public String toString()
		{
			return super.getClass().getSimpleName() + " myInt=" + Integer.toString( myInt);
		}

		public int getMyInt()
		{
			return myInt;
		}
	}
	
	public static void main(String[] args) throws DSMException
	{
		BeanConditionExample bqe = new BeanConditionExample();
		
		bqe.m_platform.start();
		
		// Make up an IBeanCondition -- we'll use a simple predicate that looks for odd values
		// a construct an instance of it with the name of the shared bean
		
		IBeanCondition condition = new OddBeanCondition( BEAN_NAME);
		
		// now register to get notified when new data is available
		m_oddListener = bqe.m_platform.addRemoteDataListener( TopologyRelationship.Neighbor, condition, bqe);
		
		// Register a second listener with a different condition.  Realistically, one would register for four when * is odd, etc, but
		// for purpose of simply illustrating multiple listeners, we'll go with a nonsense example
		
		condition = new BeanExpressionCondition( " Peer.get(\"all-values\").getMyInt() == 4");
		// The expression reads the bean by name through getMyInt(), so that getter and the
		// "all-values" string must stay in step with BEAN_NAME.
		m_fourListener = bqe.m_platform.addRemoteDataListener( TopologyRelationship.Neighbor, condition, bqe);
		
		// And now just shot out a stream of ints and let the listeners have at it
		
		for ( int i = 0; i < 8; i++)
		{
			MySharedBeanData bd = new MySharedBeanData( i);

			bqe.m_platform.shareBeanData( BEAN_NAME, bd);
			
			System.out.println( "Shared " + BEAN_NAME + " instance with value " + i);
			
			try
			{
				// The pause gives listeners on neighbor peers time to see each value before it is
				// overwritten by the next share under the same name.
				Thread.sleep( 2000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// stop
		bqe.m_platform.stop();
	}
	
	// an object that implements this interface will get called back on the new data if the
	// global (meaning, all peers) state of remote data satisfies the condition.  The list of
	// local data (first parameter) will be the local version of the data that was used for
	// this update.
	
	public void action( List<ISharedBean> localData, List<IBeanQueryResult> remoteData, Object listenerKey)
	{
		// Keys are compared by identity against the objects returned from addRemoteDataListener,
		// so a key matching neither listener is treated as an error.
		if ( listenerKey == m_oddListener)
		{
			System.out.println( "\nOdd listener");
		}
		else if ( listenerKey == m_fourListener)	
		{
			System.out.println( "\n4 listener");
		}
		else
			throw new RuntimeException( "Huh?");
		
		System.out.println( "locaData=" + localData);
		System.out.println( "remoteData" + remoteData);
	}
}
