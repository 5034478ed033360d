/*
 * Implements TaskExecutor for the main thread. isMainThread compares the current thread with the
 * main looper's thread. post queues a runnable on that looper, so it runs later even when called
 * from the main thread.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main looper's thread.
 */
public class DefaultTaskExecutor extends TaskExecutor
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean isMainThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void post(Runnable runnable)
    {
        mainHandler.post(runnable);
    }
}
