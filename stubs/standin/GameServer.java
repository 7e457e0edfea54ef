/*
 * Stand-in: the game's servers (the base-app download and the signed JSON settings), for a host that
 * cannot reach them. A small HTTP server on this machine that serves the files of a folder with
 * their Content-Length and a header sp = md5 hex of the body followed by the verify key, which is
 * what NetworkController checks. Serve settings as single-line JSON: NetworkController drops line
 * breaks before hashing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameServer {
    private final HttpServer server;
    private final File folder;
    private final String verifyKey;

    /** port 0 picks a free one */
    public GameServer(int port, File folder, String verifyKey) throws IOException {
        this.folder = folder;
        this.verifyKey = verifyKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("sp", md5Hex(body, verifyKey.getBytes(StandardCharsets.UTF_8)));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5Hex(byte[] body, byte[] key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(body);
            md.update(key);
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
