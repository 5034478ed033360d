/*
 * Abstract contract: report main-thread status and post runnables for execution.
 */
package app.threading;

abstract public class TaskExecutor
{
    abstract public boolean isMainThread();

    abstract public void post(Runnable runnable);
}
