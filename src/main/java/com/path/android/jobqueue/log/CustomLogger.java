package com.path.android.jobqueue.log;

/**
 * Interface you can implement to receive log messages from JobManager.
 */
public interface CustomLogger {
    public boolean isDebugEnabled();

    /**
     * Text and args are passed separately, so any formatting is left to the implementation.
     */
    public void d(String text, Object... args);

    public void e(Throwable t, String text, Object... args);

    public void e(String text, Object... args);
}
