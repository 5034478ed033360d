/*
 * Singleton that passes each isMainThread and post call to a delegate executor, initially a
 * DefaultTaskExecutor.
 */
package app.threading;

/**
 * Singleton that forwards tasks to a delegate executor.
 */
public class MainTaskExecutor extends TaskExecutor
{
    /**
     * volatile makes the lock-free read in getInstance see a fully constructed instance.
     */
    private static volatile MainTaskExecutor sInstance;

    private TaskExecutor defaultExecutor;
    private TaskExecutor delegate;

    private MainTaskExecutor()
    {
        defaultExecutor = new DefaultTaskExecutor();
        delegate = defaultExecutor;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static MainTaskExecutor getInstance()
    {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (MainTaskExecutor.class) {
            if (sInstance == null) {
                sInstance = new MainTaskExecutor();
            }
        }
        return sInstance;
    }

    @Override
    public boolean isMainThread()
    {
        return delegate.isMainThread();
    }

    @Override
    public void post(Runnable runnable)
    {
        delegate.post(runnable);
    }
}
