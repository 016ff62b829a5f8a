/*
 * Stand-in for the media downloader library's default downloader factory, under the name the app
 * was built with: its downloaders fetch the request's URI through the cache source factory a,
 * on the executor b. c holds downloader kinds by content type; this stand-in has only one kind.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class yw2 implements rd0 {
    public bo a;
    public n8 b;
    public SparseArray c;

    @Override
    public qd0 createDownloader(pd0 request) {
        return () -> {
            FutureTask<byte[]> task = new FutureTask<>(() -> a.read(request.b));
            b.execute(task);
            try {
                task.get();
            } catch (InterruptedException interrupted) {
                task.cancel(true);
                throw new InterruptedIOException("download interrupted");
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
            }
        };
    }
}
