/*
 * Checks, under Robolectric, that the singleton executor treats the test thread as main and a
 * worker thread as not. It also checks that a runnable posted from the worker runs on the main
 * looper's thread.
 */
package app.threading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTaskExecutorTest {

    @Test
    public void postsToMainThreadAndTellsWhetherOnIt() throws Exception {
        final MainTaskExecutor executor = MainTaskExecutor.getInstance();
        assertTrue(executor.isMainThread());

        // Arrays let the anonymous runnables write results that the test thread reads afterwards.
        // onMain starts true so that a missing write fails assertFalse.
        final boolean[] onMain = {true};
        final Thread[] ranOn = new Thread[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                onMain[0] = executor.isMainThread();
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        ranOn[0] = Thread.currentThread();
                    }
                });
            }
        });
        worker.start();
        // join makes the worker's writes visible before the assertions read them.
        worker.join();
        assertFalse(onMain[0]);

        // Idling the main looper runs the posted runnable, and assertSame then shows which thread
        // it ran on.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
