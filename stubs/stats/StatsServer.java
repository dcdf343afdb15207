// Stand-in for the game's stats server (the endpoint of LogUploader.buildUploadUrl): a loopback HTTP
// server that takes the upload POST (cmd=actionlog&encrypt=1), decrypts the body with the given DES
// key, inflates it and keeps its lines. It answers {"success":true}, or {"success":false} for a body
// that doesn't decrypt or inflate.
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StatsServer {
    private final HttpServer server;
    private final byte[] key;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private volatile int requests;

    /** Listens on loopback at port, or a free port for 0. */
    public StatsServer(int port, byte[] key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/appsvc/appsvc.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The log lines of every upload that decrypted and inflated. */
    public List<String> getLines() {
        return lines;
    }

    /** How many uploads were answered. */
    public int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean success = false;
        if ("POST".equals(exchange.getRequestMethod()) && query != null
                && query.contains("cmd=actionlog") && query.contains("encrypt=1")) {
            try {
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
                byte[] log = new InflaterInputStream(new ByteArrayInputStream(cipher.doFinal(body))).readAllBytes();
                for (String line : new String(log, StandardCharsets.UTF_8).split("\r\n")) {
                    lines.add(line);
                }
                success = true;
            } catch (GeneralSecurityException | IOException e) {
                // answered {"success":false}
            }
        }
        byte[] answer = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        requests++;
    }
}
