/*
 * Creates persistent and non-persistent JobQueue instances for a context, session id and queue id.
 */
package com.path.android.jobqueue;

import android.content.Context;

public interface QueueFactory {
    JobQueue createPersistentQueue(Context context, Long sessionId, String id);
    JobQueue createNonPersistent(Context context, Long sessionId, String id);
}
