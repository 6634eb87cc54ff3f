/*
 * Runs an in-process HTTP server on a free loopback port that holds each request open until the
 * test answers it. The handler queues a Request with its page name and body, then blocks on that
 * Request's future. take or poll hands the Request to the test, which can read body() and calls
 * answer or fail to release the client.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A server whose answers the test gives, one request at a time, to see what the client sends. */
final class Wire {

    static final class Request {
        final String page;
        final byte[] body;
        /**
         * Only the first answer or fail completes the future; later calls are ignored.
         */
        private final CompletableFuture<Object> answer = new CompletableFuture<>();

        Request(String page, byte[] body) {
            this.page = page;
            this.body = body;
        }

        DataInputStream body() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }

        void answer(byte[] bytes) {
            answer.complete(bytes);
        }

        void fail(int status) {
            answer.complete(status);
        }
    }

    final String url;
    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    Wire() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request blocks its handler thread while it waits for the test, so a pool is needed
        // for a second request to arrive. The default executor handles exchanges on the server's
        // single thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The next request, within 15 s. */
    Request take() throws InterruptedException {
        Request r = requests.poll(15, TimeUnit.SECONDS);
        assertNotNull("no request", r);
        return r;
    }

    /** The next request within the time given, or null. */
    Request poll(long ms) throws InterruptedException {
        return requests.poll(ms, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request r = new Request(path.substring(path.lastIndexOf('/') + 1), exchange.getRequestBody().readAllBytes());
        requests.add(r);
        Object answer;
        try {
            // A request left unanswered for 60 s, or an interrupted wait, is answered with status
            // 500.
            answer = r.answer.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            answer = 500;
        }
        if (answer instanceof Integer) {
            exchange.sendResponseHeaders((Integer) answer, -1);
        } else {
            byte[] bytes = (byte[]) answer;
            // An empty body is sent with length -1, which HttpServer treats as no body; 0 would
            // mean a chunked body.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
