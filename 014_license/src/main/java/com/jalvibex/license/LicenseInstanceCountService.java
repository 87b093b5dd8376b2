/*
 * Stores signed batches of instance counts and reports counts grouped by scope type and sub type
 * within a time range, for one application name.
 */
package com.jalvibex.license;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

public interface LicenseInstanceCountService {
    
    String getApplication();
    
    void storeInstanceCounts(List<InstanceCount> instanceCounts, String signature);

    Collection<InstanceCountByScopeTypeAndScopeSubType> instanceCountsByScopeTypeAndScopeSubTypeWithin(Instant start, Instant end);

}
