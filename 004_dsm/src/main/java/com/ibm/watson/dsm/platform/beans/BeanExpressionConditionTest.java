/*
 * Exercises BeanExpressionCondition end to end. Each test starts several SharedBeanPlatform
 * instances under one application name, each sharing integer "memory" and "cpu" beans. It waits
 * one monitoring interval, then asks the first platform which neighbors satisfy a condition meant
 * to hold and one meant to fail. The aggregate tests expect two matches, one per peer.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class BeanExpressionConditionTest {

	/**
	 * An interrupt just ends the wait early.
	 */
	protected void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Local memory 100 is below the peer's cpu 201, so the true condition should list the one peer
	 * and the false one, 100 > 201, none.
	 */
	@Test
	public void testPairWise() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform localPlatform = newPlatform(interval, var1Name, new Integer(100), var2Name, new Integer(101));
		ISharedBeanPlatform remotePlatform = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));
				
		// Waits the same interval that newPlatform set on each topology monitor before querying.
		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").intValue() < Peer.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = localPlatform.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").intValue() > Peer.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> falseApps = localPlatform.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		// Stopping before the assertions means a failing assertion cannot leave platforms running.
		remotePlatform.stop();		
		localPlatform.stop();
		
		Assert.assertTrue(trueApps.size() == 1);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * The peers' cpu values 201 and 301 average 251.0, or 201.0 if the local 101 were included;
	 * either way 100 is below it. The false condition reads each cpu through doubleValue() by
	 * reflection.
	 */
	@Test
	public void testAverage() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform platform1 = newPlatform(interval, var1Name, new Integer(100), var2Name, new Integer(101));
		ISharedBeanPlatform platform2 = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));		
		ISharedBeanPlatform platform3 = newPlatform(interval, var1Name, new Integer(0), var2Name, new Integer(301));

		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\") < Average.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = platform1.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").doubleValue() > Average.get(\""+var2Name+"\", \"doubleValue()\")");
		List<IApplicationDescriptor> falseApps = platform1.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		platform3.stop();	
		platform2.stop();
		platform1.stop();
		
		Assert.assertTrue(trueApps.size() == 2);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * Local memory 502 equals 201 + 301 but not 603, the total including the local 101, so the
	 * true result expects Sum to cover the peers only. Sum.get("cpu", "doubleValue()") reads each
	 * Integer through its doubleValue method.
	 */
	@Test
	public void testSum() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform platform1 = newPlatform(interval, var1Name, new Integer(502), var2Name, new Integer(101));
		ISharedBeanPlatform platform2 = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));		
		ISharedBeanPlatform platform3 = newPlatform(interval, var1Name, new Integer(0), var2Name, new Integer(301));

		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\") == Sum.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = platform1.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").doubleValue() != Sum.get(\""+var2Name+"\", \"doubleValue()\")");
		List<IApplicationDescriptor> falseApps = platform1.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		platform3.stop();	
		platform2.stop();
		platform1.stop();
		
		Assert.assertTrue(trueApps.size() == 2);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * Local memory 201 matches the smaller peer cpu; including the local 101 would make Min 101,
	 * so this also expects peers only.
	 */
	@Test
	public void testMin() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform platform1 = newPlatform(interval, var1Name, new Integer(201), var2Name, new Integer(101));
		ISharedBeanPlatform platform2 = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));		
		ISharedBeanPlatform platform3 = newPlatform(interval, var1Name, new Integer(0), var2Name, new Integer(301));

		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\") == Min.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = platform1.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").doubleValue() != Min.get(\""+var2Name+"\", \"doubleValue()\")");
		List<IApplicationDescriptor> falseApps = platform1.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		platform3.stop();	
		platform2.stop();
		platform1.stop();
		
		Assert.assertTrue(trueApps.size() == 2);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * Local memory 301 equals the largest cpu, 301, whether or not the local 101 is included.
	 */
	@Test
	public void testMax() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform platform1 = newPlatform(interval, var1Name, new Integer(301), var2Name, new Integer(101));
		ISharedBeanPlatform platform2 = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));		
		ISharedBeanPlatform platform3 = newPlatform(interval, var1Name, new Integer(0), var2Name, new Integer(301));

		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\") == Max.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = platform1.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").doubleValue() !=  Max.get(\""+var2Name+"\", \"doubleValue()\")");
		List<IApplicationDescriptor> falseApps = platform1.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		platform3.stop();	
		platform2.stop();
		platform1.stop();
		
		Assert.assertTrue(trueApps.size() == 2);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * Local memory 2 is the number of peer results holding cpu. Count ignores the "doubleValue()"
	 * member and returns Integer 2, so the false condition 2.0 != 2 should name no peer.
	 */
	@Test
	public void testCount() throws DSMException {
		String var1Name = "memory";
		String var2Name = "cpu";
		int interval = 100;
		ISharedBeanPlatform platform1 = newPlatform(interval, var1Name, new Integer(2), var2Name, new Integer(101));
		ISharedBeanPlatform platform2 = newPlatform(interval, var1Name, new Integer(200), var2Name, new Integer(201));		
		ISharedBeanPlatform platform3 = newPlatform(interval, var1Name, new Integer(0), var2Name, new Integer(301));

		sleep(interval);

		BeanExpressionCondition trueCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\") == Count.get(\""+var2Name+"\")");
		List<IApplicationDescriptor> trueApps = platform1.isSatisfied(TopologyRelationship.Neighbor, trueCondition);
		BeanExpressionCondition falseCondition = new BeanExpressionCondition("Local.get(\""+var1Name+"\").doubleValue() !=  Count.get(\""+var2Name+"\", \"doubleValue()\")");
		List<IApplicationDescriptor> falseApps = platform1.isSatisfied(TopologyRelationship.Neighbor, falseCondition);
		
		platform3.stop();	
		platform2.stop();
		platform1.stop();
		
		Assert.assertTrue(trueApps.size() == 2);
		Assert.assertTrue(falseApps.size() == 0);
	}
	
	/**
	 * Each call gets its own BeanStorage and starts the platform before setting the interval and
	 * sharing beans; a null name or value skips that bean.
	 */
	private ISharedBeanPlatform newPlatform(int interval, String var1Name, Serializable value1, String var2Name, Serializable value2) throws DSMException {
		String appName = "condition-test";
		final BeanStorage storage = new BeanStorage();
		final ISharedBeanPlatform platform = new SharedBeanPlatform(appName, storage);		
		platform.start();
		
		platform.getTopologyMonitor().setMonitoringInterval(interval);
		
		if (var1Name != null && value1 != null) {
			platform.shareBeanData(var1Name, value1);
		}	
		
		if (var2Name != null && value2 != null) {
			platform.shareBeanData(var2Name, value2);
		}	
		
		Thread.yield();
		return platform;
	}
}
