package com.jalvibex.license.db;

import com.jalvibex.license.InstanceCount;
import com.jalvibex.license.InstanceCountByScopeTypeAndScopeSubType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

/**
 * Storage for instance counts tagged with a signature and an application name, and for their sums
 * per scope type and sub-type pair over a time window.
 */
public interface LicenseInstanceCountRepository
{

  /**
   * Persist a batch of {@link InstanceCount} instances to peristant storage.
   *
   * @param counts The instance counts to add.
   * @param signature The signature of the instance counts
   * @param application The name of the application that added the instance counts
   */
  void insertCounts(List<InstanceCount> counts, String signature, String application);

  /**
   * Get the count by scope type and scope sub-type for the given time period, grouped by the instance counts for each different combination of scopeType and scopeSubType. *
   *
   * @param start The start of the time window
   * @param end The end of the time window
   * @param application The name of the application to filter by
   * @return Collection of {@link InstanceCountByScopeTypeAndScopeSubType} summarized counts.
   */
  Collection<InstanceCountByScopeTypeAndScopeSubType> instanceCountsByScopeTypeAndScopeSubTypeWithin(Instant start, Instant end, String application);

}
