package com.path.android.jobqueue.di;

import com.path.android.jobqueue.BaseJob;

/**
 * Injects dependencies into jobs.
 */
public interface DependencyInjector {
    /**
     * The method returns nothing, so any injected values must be set on the given job itself.
     */
    public void inject(BaseJob job);
}
