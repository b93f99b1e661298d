/*
 * Runs XDownloader against a local HTTP server on the loopback address. One route sends a 64 KiB
 * body at once. The other sends half, then blocks until the release latch opens, so a download can
 * be caught mid-transfer. Listener collects headers, progress, success and error callbacks into
 * volatile or thread-safe fields, and its await runs the Robolectric main looper because progress
 * is posted there.
 */
package com.zenvivex.yourbox.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XDownloaderTest {
    /**
     * 65536 bytes; startServer fills them so byte i holds i modulo 256, letting the file
     * comparison catch shifted or missing chunks.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, read back in url(); a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The exact length is declared, so onHeaders should see a content length of 65536.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Sends half of the body, then waits until the test lets it go on.
        server.createContext("/slow.bin", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            try {
                // The wait is capped at ten seconds, so the handler still ends if a test never
                // opens the latch.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opened again in case a test never reached it, so the slow handler is not left blocked
        // while the server stops; counting down an open latch has no effect.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static final class Listener implements XDownloader.OnTaskCompleted, XDownloader.OnProgressChanged {
        /**
         * Copy-on-write so the test thread can safely read entries added from other threads.
         */
        final List<long[]> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are written by callbacks on other threads and read by the test thread,
         * hence volatile.
         */
        volatile int headersStatus;
        volatile long headersLength;
        volatile int status;
        volatile long written;
        volatile Exception error;

        @Override
        public void onSuccess(int jobId, int statusCode, long bytesWritten) {
            status = statusCode;
            written = bytesWritten;
            done.countDown();
        }

        @Override
        public void onError(String path, Exception e) {
            error = e;
            done.countDown();
        }

        @Override
        public void onHeaders(int jobId, int statusCode, long contentLength, WritableMap headers) {
            headersStatus = statusCode;
            headersLength = contentLength;
        }

        @Override
        public void onProgress(int jobId, long bytesWritten, long contentLength) {
            progress.add(new long[]{bytesWritten, contentLength});
        }

        void await() throws InterruptedException {
            // Up to 200 rounds of 50 ms of looper time plus a 20 ms wait, about four seconds of
            // wall time at most; the loop ends early once success or error counts the latch down.
            for (int i = 0; i < 200 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                done.await(20, TimeUnit.MILLISECONDS);
            }
            // Progress goes through the main looper, after the job's own thread has finished.
            ShadowLooper.idleMainLooper();
        }
    }

    private void start(XDownloader downloader, File file, String path, Listener listener) {
        // The listener is passed twice because it implements both callback interfaces.
        downloader.startDownload(file.getPath(), url(path), listener, listener,
                new JavaOnlyMap(), 15000, 15000, 0, 0);
    }

    @Test
    public void startDownloadReportsHeadersProgressAndCompletion() throws Exception {
        File file = new File(temp.getRoot(), "file.bin");
        Listener listener = new Listener();
        start(new XDownloader(), file, "/file.bin", listener);
        listener.await();

        assertEquals(200, listener.status);
        assertEquals(BODY.length, listener.written);
        assertEquals(200, listener.headersStatus);
        assertEquals(BODY.length, listener.headersLength);
        // The final progress report must give the full body against the full length, {65536,
        // 65536}.
        long[] last = listener.progress.get(listener.progress.size() - 1);
        assertArrayEquals(new long[]{BODY.length, BODY.length}, last);
        // The first report is never further along than the last.
        assertTrue(listener.progress.get(0)[0] <= last[0]);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stopDownloadStopsARunningJob() throws Exception {
        XDownloader downloader = new XDownloader();
        Listener listener = new Listener();
        start(downloader, new File(temp.getRoot(), "slow.bin"), "/slow.bin", listener);
        // Waits up to about two seconds for the first progress report, which shows the first half
        // arrived and the job is running.
        for (int i = 0; i < 200 && listener.progress.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Job id 0 is the id the test expects for this downloader's only job.
        downloader.stopDownload(0);
        // The server continues only after the stop, so the job cannot have completed before it.
        release.countDown();
        listener.await();

        assertNotNull(listener.error);
        // A stopped job ends in onError, so onSuccess never set written and it stays below the
        // body size.
        assertTrue(listener.written < BODY.length);
    }
}
