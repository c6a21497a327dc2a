// Stand-in for the app's own server, which can't be had here. It serves /api/super_ayarlar2.php and
// /api/odeme_alindi.php over http on port 80 (server.example) and over https on port 443
// (payments.example, with the key that the build makes by keytool and hands the JVM as its trust
// store); stubs/hosts points both names at this machine.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    /** Settings that super_ayarlar2.php answers from: maintenance flag, required version, banned devices. */
    public String bakim = "0";
    public String surum = "v11";
    public final Set<String> yasakli = new HashSet<>();
    /** Each payment that odeme_alindi.php received, with its fields. */
    public final List<Map<String, String>> odemeler = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private HttpsServer https;

    public void start() throws Exception {
        char[] sifre = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, sifre);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, sifre);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress(80), 0);
        https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/api/", this::handle);
            s.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        String answer;
        switch (ex.getRequestURI().getPath()) {
            case "/api/super_ayarlar2.php":
                String durum = yasakli.contains(params.get("cihaz_id")) ? "ban" : "aktif";
                answer = bakim + ";" + params.get("kategori") + ";" + surum + ";" + durum;
                break;
            case "/api/odeme_alindi.php":
                odemeler.add(params);
                answer = "ok";
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] body = answer.getBytes(UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
