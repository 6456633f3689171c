/*
 * Stand-in for the app's release site and for the database's REST host, on this machine: one small
 * HTTPS server on 127.0.0.1:443 (the JDK's com.sun.net.httpserver). It serves a folder of release
 * files (release.json and the packages that RobotRelease.apkUrl names) and answers every REST read
 * of robotAccess/<id>/license.json with 403: it stands for a licence server, and one of those
 * always refuses. Its self-signed certificate is made by build/android.sh; the JVM that runs the
 * app gets a hosts file and a trust store for it (pom.xml, README).
 */
package releasesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseSite {
    private static HttpsServer server;

    private ReleaseSite() {}

    /** Serves folder until the JVM ends; a second call in the same JVM finds the port taken. */
    public static synchronized void serve(File folder, File keyStore, String password) throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(folder, exchange));
        server.setExecutor(null);
        server.start();
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.matches("/robotAccess/[^/]+/license\\.json")) {
            send(exchange, 403, "{\"error\":\"Permission denied\"}".getBytes());
        } else if (!path.contains("..") && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "{\"error\":\"Not found\"}".getBytes());
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
