/*
 * Checks MetricsHub.sendPing, given a URL, a Ping and a flag, against servers on this machine. A
 * delivered Ping returns 200 and reaches the collector unchanged. An unreachable address returns
 * 503, and a null Ping throws IllegalStateException. An HTTPS server with a self-signed
 * certificate is refused with 503 when the flag is true but accepted with 200 when it is false.
 */
package org.galdevo.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.galdevo.pmsg.Metrics;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import collector.MetricsCollector;

public class SendPingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only a cluster id and a version are set, enough for the equality check on what the collector
     * receives.
     */
    private final Metrics.Ping ping = Metrics.Ping.newBuilder().setClusterId(42).setVersion("1").build();

    @Test
    public void postsPingAndReturnsStatus() throws Exception {
        HttpServer collector = MetricsCollector.start(0);
        try {
            MetricsCollector.received.clear();
            assertEquals(200, MetricsHub.sendPing("http://localhost:" + collector.getAddress().getPort() + "/accept/1.0/", ping, true));
            // A poll without a timeout suffices: the collector queues the Ping before replying,
            // and sendPing has already returned the 200.
            assertEquals(ping, MetricsCollector.received.poll());
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void undeliverablePingIs503AndNoPingThrows() throws Exception {
        int port;
        // Binds a free port and closes it at once, so a connection there should be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://localhost:" + port + "/accept/1.0/";
        assertEquals(503, MetricsHub.sendPing(url, ping, true));
        // A null Ping is an error raised to the caller, not a status code.
        assertThrows(IllegalStateException.class, () -> MetricsHub.sendPing(url, null, true));
    }

    @Test
    public void selfSignedCertificateIsAcceptedOnlyWithoutValidation() throws Exception {
        File store = new File(tmp.getRoot(), "store.p12");
        // The running JDK's keytool makes an RSA key pair with a self-signed certificate for
        // CN=localhost, which no trusted authority has signed.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(store, "secret".toCharArray()), "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate, and the defaults stand
        // for trust and randomness.
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Reuses the collector's handler, so an accepted HTTPS send is parsed and queued like a
        // plain one.
        server.createContext("/accept/1.0/", MetricsCollector::accept);
        server.start();
        try {
            // localhost matches the certificate's CN, so the host name check does not decide the
            // result.
            String url = "https://localhost:" + server.getAddress().getPort() + "/accept/1.0/";
            assertEquals(503, MetricsHub.sendPing(url, ping, true));
            assertEquals(200, MetricsHub.sendPing(url, ping, false));
        } finally {
            server.stop(0);
        }
    }
}
