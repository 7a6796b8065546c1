/*
 * Declares what a job store must do: add, replace, remove and look up jobs, and count or fetch
 * ready jobs given network state and excluded groups.
 */
package com.path.android.jobqueue;

import java.util.Collection;

public interface JobQueue {
    public long insert(JobHolder jobHolder);

    public long insertOrReplace(JobHolder jobHolder);

    public void remove(JobHolder jobHolder);

    public int count();

    public int countReadyJobs(boolean hasNetwork, Collection<String> excludeGroups);

    public JobHolder nextJobAndIncRunCount(boolean hasNetwork, Collection<String> excludeGroups);

    public Long getNextJobDelayUntilNs(boolean hasNetwork);

    public void clear();

    public JobHolder findJobById(long id);
}
