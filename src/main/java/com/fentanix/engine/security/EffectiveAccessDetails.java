/*
 * Mutable holder of long timings and int counters with no logic; callers set and read its public
 * fields directly.
 */
package com.fentanix.engine.security;

public class EffectiveAccessDetails
{
	
	public long startNano;
	public long effectiveSDNano;
	public long effectiveAccessNano;
	public long osCheckNano;
	public long markingsNano;
	
	public long fetchParentsTime;
	
	public int inheritedParents;
	public int nullParents;
	public int skippedParents;
	
	public int inheritedAces;
	public int inheritedTotalAces;
	public int inheritedCreatorOwners;
	public int inheritedDepth;
	
}
