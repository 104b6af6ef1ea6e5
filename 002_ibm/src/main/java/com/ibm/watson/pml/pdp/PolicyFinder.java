package com.ibm.watson.pml.pdp;

import com.ibm.arena.common.cache.SoftHashMap;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.internal.PDP;
import com.ibm.watson.pml.pdp.internal.PEPMatcher;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.util.PMLProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Find the policies that match a PEP
 */
class PolicyFinder 
{
	IPolicyRepository policyRep;
	
	/**
	 * Timestamp of last Policy modification in the Repository
	 */
	private transient long lastPolicyModificationTime = 0;

	/**
	 * System.nanoTime() / 1000 (microseconds, the unit of cacheRefreshMicros) when the repository's
	 * modification time was last read
	 */
	private transient long lastRepositoryCheckMicros = 0;

	/**
	 * The policy repository's modification time is only checked once per this many
	 * microseconds. By default every 0 microseconds.
	 */
	protected static final String PEP_CACHE_SIZE_PROPERTY = "cacheSize";
	protected static final String PEP_CACHE_REFRESH_MSEC_PROPERTY = "pdp.policy-cache.refresh.msec";
	/**
	 * The property is read in milliseconds and multiplied by 1000, so the value is in microseconds:
	 * 250 msec becomes 250000. The default 0 turns the throttle off.
	 */
	protected static final int cacheRefreshMicros = 1000 * PMLProperties.instance().getProperty(PEP_CACHE_REFRESH_MSEC_PROPERTY, 0);

	/**
	 * Cache of applicable policies keyed by PEP
	 */
	private transient SoftHashMap pepPolicyCache = null;

	/**
	 * Create a PolicyFinder over the given repository
	 */
	public PolicyFinder(IPolicyRepository prep, int cacheSize)
	{
		this.policyRep = prep;
		
		this.initPEPCache(cacheSize);
	} 

	/**
	 * Initialize the PEP cache or turn it off based on PDP property PEP_CACHE_SIZE_PROPERTY.
	 * Negative or zero values turn off the cache.
	 */
	private void initPEPCache(int defaultSize)
	{
		// A PDP-level property overrides the size passed to the constructor, which is used only
		// when the property is absent.
		int size = PMLProperties.instance().getProperty(PolicyDecisionPoint.class, PEP_CACHE_SIZE_PROPERTY, defaultSize);

		if (size <= 0)
		{
			Repository.logger.fine("Initializing PolicyFinder w/o a PEP/policy cache");
			this.pepPolicyCache = null;
		}
		else
		{
			Repository.logger.fine("Initializing PolicyFinder with a PEP/policy cache of size " + size);
			// The cache holds entries through soft references, so the garbage collector may drop
			// them under memory pressure; a miss just falls back to the repository.
			this.pepPolicyCache = new SoftHashMap(true, size);
		}
	}

	/**
	 * @param pep the PEP to be found
	 * @return List of Policies whose influence set matches the PEP metadata.
	 */
	private List<IPolicy> getApplicablePoliciesFromRepository(IPEPDescriptor pep) throws PMLException
	{
		List<IPolicy> newMatches = PEPMatcher.getApplicablePolicies(this.policyRep, pep);
		// A null result from the matcher becomes an empty list, so the cache and its callers never
		// see null.
		if (newMatches == null) {
			newMatches = new ArrayList<IPolicy>();
		}
		else {
			selectHighestPriority(newMatches);
		}
		return newMatches;

	} 
  
	/**
	 * Returns a List of policies containing all explicitly applicable policies.
	 * <p>
	 * Note this does NOT necessarily return ALL applicable policies,
	 * as the PEPMatcher's list of conditions does not include
	 * applicable policy matches that involve more than one condition
	 * to be proved simultaneously. TODO: figure out how to support these
	 * <p>
	 * Returns NULL if there are no explicitly applicable policies
	 *     
	 */
	public List<IPolicy> getApplicablePolicies(IPEPDescriptor pep) throws PMLException
	{
		boolean isLogging = PDP.logger.isLoggable(Level.FINE);
		if (isLogging) {
			PDP.logger.finer("Getting applicable policies for PEP: ", pep);
		}
		if (pep == null) {
			throw new PMLException("PEP does not seem to be registered");
		}

		// check if cache is valid
		long dbTime = lastPolicyModificationTime;
		
		// only hit the DB if the cache hasn't been checked before or is "too old" (based on defined properties) 
		long nowMicros = System.nanoTime() / 1000;
		if (lastPolicyModificationTime == 0 || cacheRefreshMicros <= 0 || nowMicros - lastRepositoryCheckMicros >= cacheRefreshMicros)
		{
			// With the default refresh of 0, the repository is asked for its modification time on
			// every call.
			dbTime = this.policyRep.getModificationTime();
			lastRepositoryCheckMicros = nowMicros;
		}
		
		List<IPolicy> policies = null;
		
		// A time of 0 means the cache has never been synced or was just flushed, so it is rebuilt
		// even when the repository time did not move.
		if (lastPolicyModificationTime == 0 || dbTime > lastPolicyModificationTime)
		{
			// cache is out of sync
			if (isLogging) {
				PDP.logger.finest("Invalidating cache");
			}
			this.invalidatePolicyCache();
			// This must come after invalidatePolicyCache, which resets the time to 0 when a cache
			// exists.
			lastPolicyModificationTime = dbTime;
		}
		else
		{
			if (isLogging) {
				PDP.logger.finest("Cache is valid, looking up policies in cache");
			}
			policies = this.lookupCachedPolicies(pep);
		}
		
		// This is reached on a cache miss, after an invalidation, or when the cache is off, since
		// lookup then always returns null.
		if (policies == null)
		{
			policies = this.updateCachedPolicies(pep);
		}
		
		if (isLogging) {
			PDP.logger.finer("Found ", policies.size(), " policies for PEP: ", pep);
		}
		// An empty match is cached as an empty list but returned to callers as null.
		return policies.size() == 0 ? null : policies;
	}
	
	/**
	 * Completely flushes the Policy cache.
	 * You should always call this if the repository has changed!
	 */
	void invalidatePolicyCache()
	{
		if (this.pepPolicyCache == null) {
			return;
		}
		
		this.pepPolicyCache.clear();
		// Resetting to 0 forces the next getApplicablePolicies to re-read the repository time.
		// With the cache off this is skipped and the time is kept.
		this.lastPolicyModificationTime = 0;
	}
	
	/**
	 * Return the cached Policies for a PEP, or null if none are cached
	 * or the cache is turned off.
	 */
	@SuppressWarnings("unchecked")
	private List<IPolicy> lookupCachedPolicies(IPEPDescriptor pep)
	{
		if (this.pepPolicyCache == null) {
			return null;
		}
		
		return (List<IPolicy>) this.pepPolicyCache.get(pep);
	}
	
	/**
	 * Set the PEP -> policies mapping on the cache
	 * @param pep
	 * @param splPolicies
	 */
	private void putCachedPolicies(IPEPDescriptor pep, List<IPolicy> splPolicies)
	{
		if (this.pepPolicyCache == null) {
			// cache is turned off
			return;
		}
		
		if (splPolicies == null) {
			// The repository path always hands over a non-null list, so this throws only on a
			// direct misuse.
			throw new RuntimeException("can't cache null policy list");
		}
		this.pepPolicyCache.put(pep, splPolicies);
	}

	/**
	 * No need to keep track of lower priority policies.
	 * This reduces number of conditions to be evaluated.
	 * <p>
	 * Only keep "highest priority" policies,
	 * "0" is special meaning ALL
	 */
	private void selectHighestPriority(List<IPolicy> policies)
	{
		if (policies == null || policies.size() <= 1) {
			return;
		}

		// A lower number means a higher priority. MAX_VALUE marks that no positive priority has
		// been seen yet.
		int highestNonZeroPriority = Integer.MAX_VALUE;
		boolean mustSearch = false;
		for (Iterator<IPolicy> iter = policies.iterator(); iter.hasNext();)
		{
			IPolicy p = iter.next();
			int priority = p.getPriority();

			if (priority <= 0) {	// 0 is special value => select all!
				continue;
			}
			// mustSearch turns true only when a second, distinct positive priority shows up.
			// Without it no policy is removed.
			if (highestNonZeroPriority != Integer.MAX_VALUE && priority != highestNonZeroPriority)
				mustSearch = true;
			if (priority < highestNonZeroPriority)
			{
				highestNonZeroPriority = priority;
			}
		}

		if (!mustSearch) {
			return;
		}

		for (Iterator<IPolicy> iter = policies.iterator(); iter.hasNext();)
		{
			IPolicy p = iter.next();
			int priority = p.getPriority();

			// Policies with priority 0 are always kept. For priorities 0, 2, 2, 5, only 5 is
			// dropped. A negative priority is also removed here, although the first pass skipped
			// it.
			if (priority != 0 && priority != highestNonZeroPriority) {
				PDP.logger.finest("Removing lower priority policy ", p);
				iter.remove();
			}
		}
	}

	/**
	 * Fetch the applicable policies for the specified PEP from the repository
	 * and store them in the cache
	 */
	private List<IPolicy> updateCachedPolicies(IPEPDescriptor pep) throws PMLException
	{
		List<IPolicy> newMatches = this.getApplicablePoliciesFromRepository(pep);
		this.putCachedPolicies(pep, newMatches);
		return newMatches;
	}
}
