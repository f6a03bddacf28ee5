/*
 * Describes an auth key: whether it is authorized, its level, its per-service flags, and the user
 * with quota.
 */
package org.garratix.api.results;

import java.util.HashMap;
import java.util.Map;

public class AuthkeyState {
	public String authkey;
	public String noncekey;
	public boolean service;
	public boolean authorized;
	public AuthLevel level;
	public Map<String,Boolean> services = new HashMap<String,Boolean>();
	public String usercode;
	public String username;
	public QuotaInfo userquota;
	
	/**
	 * Each count field has a matching quota field.
	 */
	public static class QuotaInfo {
		public long copyrightRegistrations;
		public long copyrightRegistrationsQuota;
		public long monthlyRegistrations;
		public long monthlyRegistrationsQuota;
		public long diskUsage;
		public long diskQuota;
	}
}
