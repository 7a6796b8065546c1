/*
 * Holds a job count with the group ids it covers, and merges results so a group seen on both sides
 * is counted once.
 */
package com.path.android.jobqueue.nonPersistentQueue;

import java.util.Set;

public class CountWithGroupIdsResult {
    private int count;
    private Set<String> groupIds;

    public CountWithGroupIdsResult(int count, Set<String> groupIds) {
        this.count = count;
        this.groupIds = groupIds;
    }

    public int getCount() {
        return count;
    }

    public Set<String> getGroupIds() {
        return groupIds;
    }

    public CountWithGroupIdsResult mergeWith(CountWithGroupIdsResult other) {
        // Without group ids on either side, overlap can't be checked, so counts simply add; this
        // result is changed in place.
        if(this.groupIds == null || other.groupIds == null) {
            count += other.count;
            if (this.groupIds == null) {
                this.groupIds = other.groupIds;
            }
            return this;
        }

        int duplicates = 0;

        for (String groupId : other.groupIds) {
            if(!this.groupIds.add(groupId)) {
                duplicates++;
            }
        }

        // Example: 3 jobs in {a,b} merged with 2 in {b,c} gives one duplicate, so 3+2-1=4.
        this.count = this.count + other.count - duplicates;

        return this;
    }
}
