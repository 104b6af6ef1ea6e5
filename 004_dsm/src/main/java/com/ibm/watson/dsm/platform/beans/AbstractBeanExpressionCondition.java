/*
 * Evaluates a boolean expression over shared beans. The expression text is stored and handed to a
 * subclass's parseCondition, and isSatisfied later builds a variable map for the subclass's
 * evaluate. Local beans always go under "Local" by bean name. If the text mentions an aggregator
 * getter such as "Sum.get", all remote query results feed one Aggregator per aggregator type,
 * keyed by that type's name; otherwise the single peer's beans go under "Peer". Regular
 * expressions over the same text supply the bean names that getQuery requests.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractBeanExpressionCondition implements
		IBeanCondition {

	/**
	 * Each constant's name is both the variable the expression uses and the prefix isAggregate
	 * searches for, so renaming a constant changes the expression syntax.
	 */
	enum AggregatorType {
		Average,
		Sum,
		Min,
		Max,
		Count
	}
	
	public static AggregatorType[] AGGREGATORS = AggregatorType.values();	
	public static String GETTER = "get";
	public static String LOCAL_DATA_NAME = "Local";
	public static String PEER_DATA_NAME = "Peer";
	
	/**
	 * Holds one aggregation type and the query results it reads; a fresh set is built on each
	 * aggregate isSatisfied call, so nothing carries over between evaluations.
	 */
	public static class Aggregator {
		private AggregatorType aggType;
		private List<IBeanQueryResult> data;
		
		public Aggregator(AggregatorType aggType, List<IBeanQueryResult> remoteData) {
			this.aggType = aggType;
			this.data = remoteData;
		}
		/**
		 * Without a bean name only Count works, giving the number of query results, including
		 * results that hold none of the wanted beans; every other type throws.
		 */
		public Number get() {
			switch (aggType) {
			case Count:
				return new Integer(this.data.size());
			default:
				throw new RuntimeException("not implemented for "+aggType+" aggregation.");		
			}
		}		
		/**
		 * Count gives how many query results hold beanName, while the numeric types treat each
		 * bean itself as a Number, logging and skipping beans of other types. Example: Average
		 * over beans 201 and 301 gives 251.0.
		 */
		public Number get(String beanName) {
			List<Serializable> beanList = getBeans(beanName);
			
			switch (aggType) {
			case Average:
			case Sum:
			case Min:
			case Max:					
			{
				return get(beanName,null);
			}
			case Count:
				return new Integer(beanList.size());
			default:
				throw new RuntimeException("not implemented for "+aggType+" aggregation.");		
			}
		}
		/**
		 * member names a public field, or with a trailing "()" a no-argument method, whose numeric
		 * value is read from each bean; Count ignores member entirely.
		 */
		public Number get(String beanName, String member) {
			List<Serializable> beanList = getBeans(beanName);
			
			switch (aggType) {
			case Average:
			case Sum:
			case Min:
			case Max:					
			{
				List<Number> numbers = getMemberReturnNumber(beanList, member);
				return compute(numbers);
			}
			case Count:
				return new Integer(beanList.size());
			default:
				throw new RuntimeException("not implemented for "+aggType+" aggregation.");		
			}
		}
		
		/**
		 * Beans whose value cannot be read or is not a Number are left out instead of failing the
		 * whole aggregate, so the result covers only beans that yield a number.
		 */
		private List<Number> getMemberReturnNumber(List<Serializable> beanList, String member) {
			List<Number> numbers = new ArrayList<Number>();
			Iterator<Serializable> iter = beanList.iterator();
			while (iter.hasNext()) {
				Serializable obj = iter.next();
				Object value = null;
				if (member == null) {
					if (obj instanceof Number) {
						value = obj;
					} else {
						DSMLogger.logger.severe("Illegal argument.  Expecting Number but got "+obj.getClass().getName()+" + object.");
					}
				} else {
					Class clazz = obj.getClass();
					try {						
						Field field = clazz.getField(member);
						Class type = field.getType();
						// A primitive type passes this test, but a boolean or char value boxes to
						// a non-Number and is dropped by the instanceof check at the end of the
						// loop.
						if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
							value = field.get(obj);
						}						
					} catch (SecurityException e) {
						DSMLogger.logger.severe("Security exception getting field "+member+": "+e.getMessage());
						e.printStackTrace();
					} catch (NoSuchFieldException e) {			
						// Not a public field; a member ending in "()" names a no-argument method.
						if (member.contains("()")) {							
							// Example: "doubleValue()" becomes "doubleValue", which on an Integer
							// bean returns a primitive double that invoke boxes as a Double.
							String name = member.replaceAll("\\(\\)", "");	
							try {
								Method method = clazz.getMethod(name,new Class[]{});                                 
								Class type = method.getReturnType();                                 
								if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {                                         
	                                value = method.invoke(obj, new Object[]{});                                 	
								}                         
							} catch (SecurityException e1) {
								DSMLogger.logger.severe("Security exception getting method "+member+": "+e1.getMessage());
								e1.printStackTrace();
							} catch (NoSuchMethodException e1) {
							} catch (IllegalArgumentException e1) {
								DSMLogger.logger.severe("Illegal argument getting field "+member+": "+e1.getMessage());
								e1.printStackTrace();
							} catch (IllegalAccessException e1) {
								DSMLogger.logger.severe("Illegal access to field "+member+": "+e1.getMessage());
								e1.printStackTrace();
							} catch (InvocationTargetException e1) {
								e1.printStackTrace();
							}
						}            
					} catch (IllegalArgumentException e) {
						DSMLogger.logger.severe("Illegal argument getting field "+member+": "+e.getMessage());
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						DSMLogger.logger.severe("Illegal access to field "+member+": "+e.getMessage());
						e.printStackTrace();
					}
				}
				if (value != null && value instanceof Number) {
					numbers.add((Number) value);
				} 
			}
			return numbers;
		}
		
		/**
		 * Only the four numeric types reach here, since Count is answered earlier. On an empty
		 * list Average is NaN (0/0.0), Sum 0, Min Double.MAX_VALUE and Max -Double.MAX_VALUE.
		 * Example: 101, 201, 301 gives Average 201.0, Sum 603.0, Min 101.0, Max 301.0.
		 */
		private Double compute(List<Number> numbers) {
			double value = 0;
			Iterator<Number> iter = numbers.iterator();
			switch (aggType) {
			case Average:
				value = computeSum(iter)/(double) numbers.size();
				break;
			case Sum:
				value = computeSum(iter);
				break;
			case Min:
				value = computeMin(iter);
				break;
			case Max:
				value = computeMax(iter);
				break;
			default:
				throw new RuntimeException("not implemented for "+aggType+" aggregation.");		
			}
			return new Double(value);
		}
		private double computeSum(Iterator<Number> iter) {
			double value = 0;
			while (iter.hasNext()) {
				value += iter.next().doubleValue();
			}
			return value;
		}
		private double computeMin(Iterator<Number> iter) {
			double value = Double.MAX_VALUE;
			while (iter.hasNext()) {
				double t = iter.next().doubleValue();
				if (t < value) {
					value = t;
				}
			}
			return value;
		}
		
		private double computeMax(Iterator<Number> iter) {
			double value = -1.0 * Double.MAX_VALUE;
			while (iter.hasNext()) {
				double t = iter.next().doubleValue();
				if (t > value) {
					value = t;
				}
			}
			return value;
		}		
		
		/**
		 * Query results lacking the bean are skipped, so counts and averages cover only results
		 * that hold it.
		 */
		private List<Serializable> getBeans(String beanName) {
			List<Serializable> retVals = new ArrayList<Serializable>();
			Iterator<IBeanQueryResult> iter = data.iterator();
			while (iter.hasNext()) {
				ISharedBean sb = iter.next().getData(beanName);
				if (sb != null) {
					retVals.add(sb.getBean());
				}
			}		
			return retVals;
		}
	}	
	
	
	private static final long serialVersionUID = 6499717154800158933L;
	private String condition;
	
	/**
	 * The text is stored before parseCondition runs, and a DSMException from parsing escapes the
	 * constructor.
	 */
	public AbstractBeanExpressionCondition(String condition) throws DSMException {
		super();
		this.condition = condition;
		parseCondition(condition);		
	}
	
	protected abstract void parseCondition(String condition) throws DSMException;
	protected abstract boolean evaluate(Map<String,Object> dataMap) throws DSMException;

	/**
	 * A DSMException from evaluate is logged and reported as false, so an unparseable expression
	 * and an unmet one look the same to callers.
	 */
	@Override
	public boolean isSatisfied(List<ISharedBean> localData, List<IBeanQueryResult> remoteData) {
				
		Map<String, Object> dataMap = new HashMap<String, Object>();
		Map<String, Object> localBeanMap = getBeanMap(localData);
		dataMap.put(LOCAL_DATA_NAME, localBeanMap);
		if (isAggregate()) {
			for (int i = 0; i < AGGREGATORS.length; i++) {
				Aggregator agg = new Aggregator(AGGREGATORS[i], remoteData);
				dataMap.put(AGGREGATORS[i].name(), agg);
			}
		} else {
			// A pair-wise condition compares against a single peer's results.
			if (remoteData.size() > 1) {
				throw new RuntimeException("remoteData had more than 1 query result for pair-wise condition.");
			}					
			// The list must hold exactly one result here; with none, get(0) throws
			// IndexOutOfBoundsException.
			IBeanQueryResult qr = remoteData.get(0);
			Map<String, Object> remoteBeanMap = getBeanMap(qr.getResults());
			dataMap.put(PEER_DATA_NAME, remoteBeanMap);
		}
		Boolean result = null;
		try {
			result = evaluate(dataMap);
		} catch (DSMException e) {
			DSMLogger.logger.severe("condition evaluation threw exception: "+e.getLocalizedMessage());
		}
		if (result != null) {
			return result.booleanValue();
		}
		return false;
	}	

	/**
	 * A later bean with the same name replaces an earlier one in the map.
	 */
	private Map<String, Object> getBeanMap(List<? extends ISharedBean> localData) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<? extends ISharedBean> iter = localData.iterator();
		while (iter.hasNext()) {
			ISharedBean bean = iter.next();
			map.put(bean.getName(), bean.getBean());			
		}
		return map;
	}

	/**
	 * Example: Local.get("memory") < Average.get("cpu") contains "Average.get" and is aggregate,
	 * while Local.get("memory") < Peer.get("cpu") is not.
	 */
	@Override
	public boolean isAggregate() {		
		for (int i = 0; i < AGGREGATORS.length; i++) {
			String reference = AGGREGATORS[i].name()+"."+GETTER;
			if (condition.contains(reference)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the expression references no bean name; otherwise the query covers every
	 * distinct referenced name.
	 */
	@Override
	public IBeanQuery getQuery() {
		String[] names = getReferences();
		if (names == null) {
			return null;
		}
		return new NamedBeanQuery(names);
	}

	/**
	 * Group 1 captures the quoted bean name in get("name"), and the closing parenthesis must
	 * follow the quote directly.
	 */
	static final String PAIRWISE_GETTER_PATTERN = GETTER+"\\(\\\"([\\.a-zA-Z0-9_-]+)\\\"\\)";	
	static final String pairwiseReferenceRegex = "["+LOCAL_DATA_NAME+"|"+PEER_DATA_NAME+"]\\."+PAIRWISE_GETTER_PATTERN;
	static final Pattern pairwiseReferencePattern = Pattern.compile(pairwiseReferenceRegex);
	/**
	 * Unlike the pair-wise pattern this stops after the quoted name, so get("cpu",
	 * "doubleValue()") also yields cpu; hyphens are not accepted in the name.
	 */
	static final String AGGREGATOR_GETTER_PATTERN = GETTER+"\\(\\\"([\\.a-zA-Z0-9_]+)\\\"";
	static final String aggregateReferenceRegexSuffix = "\\."+AGGREGATOR_GETTER_PATTERN;	 	
	
	/**
	 * Collects distinct bean names in order of first appearance, pair-wise matches first, then one
	 * pattern per aggregator built by prefixing its name, and returns null rather than an empty
	 * array when nothing matches.
	 */
	protected String[] getReferences() {
		ArrayList<String> l = new ArrayList<String>(1);
		applyResourcePattern(l, pairwiseReferencePattern);
		if (isAggregate()) {
			for (int i = 0; i < AGGREGATORS.length; i++) {
				String aggRegex = AGGREGATORS[i].name() + aggregateReferenceRegexSuffix;
				Pattern p = Pattern.compile(aggRegex);
				applyResourcePattern(l, p);
			}
		}
		if (l.size() == 0) {
			return null;
		}
		String[] instances = new String[l.size()];
		l.toArray(instances);
		return instances;		
	}
	
	/**
	 * Duplicates are dropped by a linear contains check on the list.
	 */
	private void applyResourcePattern(ArrayList<String> resources, Pattern resourcePattern) {
		Matcher matcher = resourcePattern.matcher(condition);		
		while (matcher.find()) {
			String beanName = matcher.group(1);
			if (beanName != null && !resources.contains(beanName)) {
				resources.add(beanName);			
			}
		}		
	}

}
