/*
 * Stand-in for the servers that the app can't reach here: the list server behind
 * AppConstants.PROXY_SITE_LIST_URL (HTTPS, port 443) and the mirrors' /ping.php (HTTP, port 80).
 * stubs/hosts gives each mirror its own loopback address on this machine, and stubs/mirror-b.p12
 * is both this server's key and the trust store of the tests.
 */
package com.cyteria.stubs;

import com.cyteria.Utilities.AppConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MirrorServer {

    /** The mirrors that the list names, each with whether its ping answers as working. */
    public static final Map<String, Boolean> mirrors = new ConcurrentHashMap<>();
    /** How many times the list has been fetched. */
    public static final AtomicInteger listRequests = new AtomicInteger();
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer list = HttpsServer.create(new InetSocketAddress(URI.create(AppConstants.PROXY_SITE_LIST_URL).getHost(), 443), 0);
        list.setHttpsConfigurator(new HttpsConfigurator(ssl));
        list.createContext("/api/domains.php", exchange -> {
            listRequests.incrementAndGet();
            answer(exchange, 200, new JSONArray(mirrors.keySet()).toString());
        });
        list.start();

        // One ping server per line of the hosts file. The mirror is told by the address it is
        // reached at: concurrent requests of one AsyncHttpClient share its context, so a request
        // may carry another's Host header.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            String[] addressAndName = line.split(" ");
            HttpServer ping = HttpServer.create(new InetSocketAddress(addressAndName[0], 80), 0);
            ping.createContext("/ping.php", exchange -> {
                Boolean up = mirrors.get(addressAndName[1]);
                if (up == null) {
                    answer(exchange, 404, "unknown mirror");
                } else {
                    answer(exchange, 200, up ? AppConstants.proxySuccessStatus : "down");
                }
            });
            ping.start();
        }
        started = true;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
