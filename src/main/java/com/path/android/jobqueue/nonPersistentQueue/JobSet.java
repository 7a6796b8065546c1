/*
 * Declares a job collection that peeks or polls the next job outside excluded groups, and counts
 * ready jobs, optionally against a given time.
 */
package com.path.android.jobqueue.nonPersistentQueue;

import com.path.android.jobqueue.JobHolder;

import java.util.Collection;

public interface JobSet {
    JobHolder peek(Collection<String> excludeGroups);
    JobHolder poll(Collection<String> excludeGroups);
    JobHolder findById(long id);
    boolean offer(JobHolder jobHolder);
    boolean remove(JobHolder jobHolder);
    void clear();

    int size();

    CountWithGroupIdsResult countReadyJobs(long now, Collection<String> excludeGroups);
    CountWithGroupIdsResult countReadyJobs(Collection<String> excludeGroups);
}
