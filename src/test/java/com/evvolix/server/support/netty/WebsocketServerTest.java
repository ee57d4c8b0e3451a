/*
 * Runs one shared server and drives it with java.net.http WebSocket clients, checking
 * WebsocketUtil.CHANNEL_MAP, keyed by the request path /ws/{id}. The server and map are shared by
 * all tests, so each test uses its own id. Server-side registration and removal happen
 * asynchronously, so tests poll with waitUntil instead of asserting right after a client action.
 */
package com.evvolix.server.support.netty;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.Channel;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebsocketServerTest {
    static Channel server;

    /**
     * Collects each received text frame in messages and completes closed on a close frame or an
     * error, so a test can wait on either outcome.
     */
    static class Client implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            messages.add(data.toString());
            // The JDK client delivers only as many messages as requested, so without asking for
            // the next one a second frame would never arrive.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            closed.complete(null);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, and connect reads the real one back from the
        // channel.
        server = WebsocketServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Client connect(String id) throws Exception {
        Client client = new Client();
        int port = ((InetSocketAddress) server.localAddress()).getPort();
        client.socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/ws/" + id), client).get(5, SECONDS);
        // The client handshake can finish before the server has stored the channel, so this waits
        // for the key.
        waitUntil(() -> WebsocketUtil.CHANNEL_MAP.containsKey("/ws/" + id));
        return client;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test once five seconds have passed.
        long end = System.nanoTime() + SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void clientIsRegisteredUnderItsUri() throws Exception {
        connect("alice");
        assertTrue(WebsocketUtil.CHANNEL_MAP.get("/ws/alice").isActive());
    }

    @Test
    void writeToKeyReachesOnlyThatClient() throws Exception {
        Client bob = connect("bob");
        Client carol = connect("carol");
        WebsocketUtil.write("/ws/bob", "hello bob");
        WebsocketUtil.write("/ws/nobody", "lost");
        WebsocketUtil.write("/ws/carol", "hello carol");
        assertEquals("hello bob", bob.messages.poll(5, SECONDS));
        assertEquals("hello carol", carol.messages.poll(5, SECONDS));
        // Neither the write to the absent key nor carol's message may reach bob.
        assertTrue(bob.messages.isEmpty());
    }

    @Test
    void writeReachesEveryClient() throws Exception {
        Client dave = connect("dave");
        Client erin = connect("erin");
        // Clients from other tests may still be connected and receive this too, so only dave and
        // erin are checked.
        WebsocketUtil.write("to all");
        assertEquals("to all", dave.messages.poll(5, SECONDS));
        assertEquals("to all", erin.messages.poll(5, SECONDS));
    }

    @Test
    void closeClosesClientAndRemovesKey() throws Exception {
        Client frank = connect("frank");
        WebsocketUtil.close("/ws/frank");
        // This is checked with no wait, so close is expected to remove the key before it returns.
        assertFalse(WebsocketUtil.CHANNEL_MAP.containsKey("/ws/frank"));
        frank.closed.get(5, SECONDS);
    }

    @Test
    void clientClosingItsSideIsRemoved() throws Exception {
        Client grace = connect("grace");
        grace.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, SECONDS);
        waitUntil(() -> !WebsocketUtil.CHANNEL_MAP.containsKey("/ws/grace"));
    }

    @Test
    void oldConnectionLeavingKeepsNewerOne() throws Exception {
        Client old = connect("henry");
        Channel first = WebsocketUtil.CHANNEL_MAP.get("/ws/henry");
        Client newer = connect("henry");
        // Reconnecting under the same id replaces the stored channel, so this waits until the map
        // holds the newer one.
        waitUntil(() -> WebsocketUtil.CHANNEL_MAP.get("/ws/henry") != first);
        old.socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        old.closed.get(5, SECONDS);
        // The newer client must stay open for at least a second after the old one leaves, and its
        // key must survive the old channel's removal.
        assertThrows(TimeoutException.class, () -> newer.closed.get(1, SECONDS));
        assertTrue(WebsocketUtil.CHANNEL_MAP.containsKey("/ws/henry"));
    }
}
