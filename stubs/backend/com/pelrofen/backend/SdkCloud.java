// Stand-in for the recognition SDK's cloud: answers the precise-result query with "no result" and the update check with "no update".
package com.pelrofen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS on 127.0.0.1 with a certificate for localhost made at first start (the JDK's keytool).
 * start() also makes this JVM trust that certificate, besides the JDK's own CAs, as the host's
 * setting: HttpsURLConnection's default socket factory and the default SSLContext.
 */
public class SdkCloud {
    /**
     * Serves HTTPS on the loopback address: start makes the key pair through keytool once per JVM
     * and loads it into the server context, then installs a client context that trusts it; the
     * handler reads each request body and answers by path with headers only.
     */
    private static final char[] PASSWORD = "sdkcloud".toCharArray();
    private static SSLContext serverContext;
    private final HttpsServer server;

    private SdkCloud(HttpsServer server) {
        this.server = server;
    }

    public static synchronized SdkCloud start(int port) throws Exception {
        if (serverContext == null) {
            serverContext = makeCertificate();
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", SdkCloud::handle);
        server.start();
        return new SdkCloud(server);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * /BCR_VCF3 (precise result): 200 with an empty body = no result; /query_updates2: 200 without
     * the X-IS-LIB-UPDATE-URL / X-IS-SDK-TMPLT-UPDATE-URL headers = no update.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        boolean known = path.endsWith("/BCR_VCF3") || path.endsWith("/query_updates2");
        exchange.sendResponseHeaders(known ? 200 : 404, -1);
        exchange.close();
    }

    private static SSLContext makeCertificate() throws Exception {
        File store = File.createTempFile("sdkcloud", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sdkcloud", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-noprompt")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + log);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        // Without a cacerts file the trust store is loaded empty, so only the localhost
        // certificate is trusted.
        try (InputStream in = cacerts.exists() ? new FileInputStream(cacerts) : null) {
            trusted.load(in, null);
        }
        Certificate cert = keys.getCertificate("sdkcloud");
        trusted.setCertificateEntry("sdkcloud-localhost", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }
}
