// Stand-in for the vendor's servers (stubs/): the update server and the report receiver as one HTTPS
// server on 127.0.0.1:443 (key: the JVM's javax.net.ssl.keyStore). GET serves the file under the web
// root (404 when there is none); POST /api/report keeps the body as a file in the report folder.
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;

public final class VendorServer implements AutoCloseable {
    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public VendorServer(Path webRoot, Path reportDir) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ex -> {
            Path file = webRoot.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(webRoot) && Files.isRegularFile(file);
            answer(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        });
        server.createContext("/api/report", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, new byte[0]);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                Files.write(reportDir.resolve("report-" + System.nanoTime() + ".json"), body);
                answer(ex, 201, new byte[0]);
            } catch (IOException e) {
                answer(ex, 500, new byte[0]);
            }
        });
        server.start();
    }

    /** How many requests have been answered. */
    public int requests() { return requests.get(); }

    private void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
        requests.incrementAndGet();
    }

    @Override
    public void close() { server.stop(0); }
}
