/*
 * Stand-in for the vendor's metrics collection service, which can't be had here: an HTTP server on
 * localhost that takes each Ping posted to /accept/1.0/, prints it and keeps it for the tests.
 * Start: MetricsCollector PORT
 */
package collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.galdevo.pmsg.Metrics;

public class MetricsCollector {
    public static final BlockingQueue<Metrics.Ping> received = new LinkedBlockingQueue<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/accept/1.0/", MetricsCollector::accept);
        server.start();
        return server;
    }

    public static void accept(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "accepted";
        try (InputStream in = exchange.getRequestBody()) {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply = "POST a Ping";
            } else {
                Metrics.Ping ping = Metrics.Ping.parseFrom(in);
                System.out.println("Received ping:\n" + ping);
                received.add(ping);
            }
        } catch (InvalidProtocolBufferException e) {
            status = 400;
            reply = "not a Ping";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Metrics collector listening on http://localhost:" + args[0] + "/accept/1.0/");
    }
}
