/*
 * Checks JEXLBeanCondition against one peer bean and one local bean of the same application, both
 * named "bean.name". The peer bean arrives inside a query result, and the local bean comes from a
 * plain list. The conditions reach the two beans through the names Peer and Local, and the test
 * expects isSatisfied to bind those names to the query results and the local list. Three cases run
 * in order: a true comparison, a string that must fail, and a false comparison.
 */
package com.ibm.watson.dsm.platform.jexl;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;
import com.ibm.watson.dsm.platform.beans.BeanQueryResult;
import com.ibm.watson.dsm.platform.beans.IBeanQueryResult;
import com.ibm.watson.dsm.platform.beans.ISharedBean;
import com.ibm.watson.dsm.platform.beans.ISharedBeanDescriptor;
import com.ibm.watson.dsm.platform.beans.SharedBean;
import com.ibm.watson.dsm.platform.beans.SharedBeanDescriptor;
import com.ibm.watson.dsm.platform.beans.jexl.JEXLBeanCondition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class JEXLConditionTest
{
	@Test
	public void testJEXLCondition()
	{
		String appName = "jexl.test";

		//Pick some arbitrary values such that remote.getA() < local.getA()
		// with the condition Peer.get("bean.name").getA()
		TestBeanData remote = new TestBeanData(10);
		// With the peer holding 10 and the local holding 14, 10 < 14 makes truecondition true and
		// 10 > 14 makes falsecondition false.
		TestBeanData local = new TestBeanData(14);
		String truecondition = "Peer.get(\"bean.name\").getA() < Local.get(\"bean.name\").getA()";
		String falsecondition = "Peer.get(\"bean.name\").getA() > Local.get(\"bean.name\").getA()";
		// The test expects this string to fail with a DSMException, either when the condition is
		// built or when it is evaluated.
		String badcondition = "a !! b";
		
		try
		{
			IApplicationDescriptor appDesc=new ApplicationDescriptor(appName);
			
			ISharedBeanDescriptor desc = new SharedBeanDescriptor(appDesc, "bean.name");
			ISharedBean remoteBean = new SharedBean(desc, remote);

			// A second descriptor with the same application and name, so Peer and Local both look
			// up "bean.name".
			desc = new SharedBeanDescriptor(appDesc, "bean.name");
			SharedBean localBean = new SharedBean(desc, local);
			
			List<ISharedBean> rdl = new ArrayList<ISharedBean>();
			rdl.add(remoteBean);
			List<IBeanQueryResult> qrList = new ArrayList<IBeanQueryResult>();
			// The remote bean is wrapped as an Updated query result, which is the form isSatisfied
			// takes for peer data.
			BeanQueryResult bqr = new BeanQueryResult(appDesc, SharedDataNotificationTrigger.Updated, rdl);
			qrList.add(bqr);
			
			List<ISharedBean> localBeanList = new ArrayList<ISharedBean>();
			localBeanList.add(localBean);
			
			//TEST 1:  true condition
			JEXLBeanCondition jexl = new JEXLBeanCondition(truecondition);
			Boolean result = jexl.isSatisfied(localBeanList, qrList);
			Assert.assertTrue("true condition:"+result, result);
			
			//TEST 2:  verify condition is invalid
			try
			{
				jexl = new JEXLBeanCondition(badcondition);
				result=jexl.isSatisfied(localBeanList, qrList);
			} catch (DSMException e)
			{
				System.out.println(e.getMessage());
				// Clearing result is what lets assertNull pass. If no DSMException is thrown,
				// result keeps the Boolean from test 1 and the assertion fails.
				result=null;
			}
			Assert.assertNull("bad condition:"+result, result);

			//TEST 3:  false condition
			jexl = new JEXLBeanCondition(falsecondition);
			result = jexl.isSatisfied(localBeanList, qrList);
			Assert.assertFalse("false condition"+result, result);
			
		} catch (Exception e)
		{
			// Any other exception from the three cases fails the test.
			e.printStackTrace();
			Assert.fail();
		}
	}
}
