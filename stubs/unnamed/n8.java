/*
 * Stand-in for the executor that the media downloader library's downloads run on, under the name
 * the app was built with: a pool of the given number of daemon threads.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class n8 implements Executor {
    private final ExecutorService pool;

    public n8(int threads) {
        pool = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "download");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
