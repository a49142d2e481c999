/*
 * Runs NativeManager's HTTP calls against a local HttpServer and checks what reaches the core.
 * Answers arrive as ReceiveData with the body, its length and the request id, failing statuses as
 * ReceiveError with the id, downloads report ProgressData, and aborted or cleared requests deliver
 * nothing. Each route on the server returns a fixed answer, and stopServer shuts the server down
 * after each test.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kb.mobfree.GameTestCase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class HttpTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;
    /**
     * 64 KiB of zero bytes served as the download and compared with the saved file.
     */
    private final byte[] download = new byte[64 * 1024];
    private HttpServer server;
    private String base;

    /**
     * Creates and starts the server on a free loopback port and records its base URL, which every
     * test builds its request addresses from.
     */
    @Override
    protected void beforeLaunch() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/news", exchange -> answer(exchange, 200, "fresh news".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestBody().readAllBytes()));
        server.createContext("/missing", exchange -> answer(exchange, 404, new byte[0]));
        server.createContext("/nothing", exchange -> answer(exchange, 204, new byte[0]));
        server.createContext("/board.png", exchange -> answer(exchange, 200, download));
        // Answers after half a second, which gives the abort test time to abort or clear its
        // requests first.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "late".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostAnswersReachTheCoreWithTheirQuery() throws Exception {
        startCore();

        manager.getHttp(base + "/news", 11, false);
        ShadowNative.Call news = await("ReceiveData", 1).get(0);
        assertArrayEquals("fresh news".getBytes(StandardCharsets.UTF_8), (byte[]) news.args[0]);
        // The arguments are the body, its length (10 for "fresh news") and the request id, passed
        // as a long.
        assertArrayEquals(new Object[] {10, 11L}, new Object[] {news.args[1], news.args[2]});

        manager.postHttp(base + "/echo", "avatar".getBytes(StandardCharsets.UTF_8), 12, false);
        // The echo route returns the posted body, so this answer shows that the POST sent its
        // bytes.
        ShadowNative.Call echo = await("ReceiveData", 2).get(1);
        assertArrayEquals("avatar".getBytes(StandardCharsets.UTF_8), (byte[]) echo.args[0]);
        assertEquals(12L, echo.args[2]);
    }

    @Test
    public void anAnswerWithoutABodyReachesTheCoreEmpty() throws Exception {
        startCore();

        manager.getHttp(base + "/nothing", 19, false);

        // A 204 with no body reaches the core as a null array with a length of 0.
        assertArrayEquals(new Object[] {null, 0, 19L}, await("ReceiveData", 1).get(0).args);
    }

    @Test
    public void aFailingStatusIsAnError() throws Exception {
        startCore();

        manager.getHttp(base + "/missing", 13, false);

        // A 404 gives only ReceiveError with the id; after draining, no ReceiveData has arrived.
        assertArrayEquals(new Object[] {13L}, await("ReceiveError", 1).get(0).args);
        drainCoreCalls();
        assertEquals(0, ShadowNative.calls("ReceiveData").size());
    }

    @Test
    public void aDownloadReportsProgressAndIsRenamedWhenComplete() throws Exception {
        startCore();
        File target = new File(activity.getFilesDir(), "board.png");

        manager.downloadHttp(base + "/board.png", target.getPath(), 14, false);

        assertEquals(14L, await("ReceiveData", 1).get(0).args[2]);
        assertArrayEquals(download, Files.readAllBytes(target.toPath()));
        // The download is written to a temp_-prefixed file first; once it completes, only the
        // target name remains.
        assertFalse(new File(activity.getFilesDir(), "temp_board.png").exists());
        List<ShadowNative.Call> progress = ShadowNative.calls("ProgressData");
        assertFalse(progress.isEmpty());
        // The third argument of the last progress report equals the full 65536 bytes.
        assertEquals(download.length, progress.get(progress.size() - 1).args[2]);
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        startCore();
        File target = new File(activity.getFilesDir(), "missing.png");

        manager.downloadHttp(base + "/missing", target.getPath(), 15, false);

        assertArrayEquals(new Object[] {15L}, await("ReceiveError", 1).get(0).args);
        assertFalse(target.exists());
        // After a failure, neither the target file nor its temp_ file is left behind.
        assertFalse(new File(activity.getFilesDir(), "temp_missing.png").exists());
    }

    @Test
    public void anAbortedOrClearedQueryDeliversNothing() throws Exception {
        startCore();

        manager.getHttp(base + "/slow", 16, false);
        manager.getHttp(base + "/slow", 17, false);
        // Request 16 is aborted and request 17 is removed by clearRequests, so only 18, issued
        // after the clear, may answer.
        manager.abortHttp(16);
        manager.clearRequests();
        manager.getHttp(base + "/news", 18, false);

        // One second is twice the slow route's delay, so any answer to 16 or 17 would have arrived
        // by now.
        Thread.sleep(1000);
        List<ShadowNative.Call> answers = await("ReceiveData", 1);
        drainCoreCalls();
        assertEquals(1, answers.size());
        assertEquals(18L, answers.get(0).args[2]);
        assertTrue(ShadowNative.calls("ReceiveError").isEmpty());
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer takes -1 to mean no body; 0 would instead mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
