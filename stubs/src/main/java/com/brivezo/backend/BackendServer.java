// Local replacement for the marketplace and sync backends: one server on 127.0.0.1 for HTTP and WebSocket.
package com.brivezo.backend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the marketplace API ({@code /marketplace/...}) and its device-code sign-in
 * ({@code /auth/...}) and the sync API ({@code /sync/...}, its socket on {@code /sync/ws}) from a data
 * folder. WebSocket endpoints are mapped on {@link #webSockets}.
 */
public final class BackendServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Backend");

    private final Server server;
    private final WebSocketUpgradeHandler webSockets;
    final Accounts accounts;
    final Marketplace marketplace;
    final Sync sync;

    public BackendServer(int port, Path dataDir) throws Exception {
        accounts = new Accounts(dataDir.resolve("accounts.json"));
        marketplace = new Marketplace(dataDir.resolve("marketplace"), accounts);
        sync = new Sync(dataDir.resolve("sync"), accounts);
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        webSockets = WebSocketUpgradeHandler.from(server, container -> {
            container.setMaxTextMessageSize(4 << 20);
            // Longer than the mod's keepalive (a ping after a minute without traffic).
            container.setIdleTimeout(Duration.ofMinutes(5));
            container.addMapping("/sync/ws", (request, response, callback) -> sync.socket());
        });
        webSockets.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                serve(new Exchange(request, response, callback));
                return true;
            }
        });
        server.setHandler(webSockets);
    }

    /** Usage: {@code BackendServer PORT DATA_DIR}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path data = Path.of(args.length > 1 ? args[1] : "backend-data");
        BackendServer backend = new BackendServer(port, data).start();
        LOGGER.info("Marketplace backend on {} with data in {}", backend.url(), data.toAbsolutePath());
        backend.server.join();
    }

    public BackendServer start() throws Exception {
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The base URL the mod is pointed at, e.g. {@code http://127.0.0.1:8787}. */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private void serve(Exchange x) {
        try {
            // A bearer token the server doesn't know (revoked, expired, made up) is refused everywhere.
            if (x.bearer() != null && accounts.user(x.bearer()) == null) {
                x.error(401, "invalid or expired token");
                return;
            }
            switch (x.segment(0)) {
                case "auth" -> accounts.handle(x);
                case "marketplace" -> marketplace.handle(x);
                case "sync" -> sync.handle(x);
                default -> x.error(404, "not found");
            }
        } catch (IllegalArgumentException e) {
            x.error(400, e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("{} {} failed", x.method(), x.path(), e);
            x.error(500, String.valueOf(e));
        }
    }
}
