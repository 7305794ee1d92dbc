import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The billing stand-in: a small HTTP server on this machine in place of the operator's billing
 * server that StoryScreen.sendRequest asks to activate the game. It answers every request unpaid,
 * with failure code 1 (a row of StoryScreen.resultMessages), and never "0" (paid).
 * Run: java stubs/BillingServer.java [port], port 8765 by default (the JAD's Billing-URL).
 */
public class BillingServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("billing request: " + exchange.getRequestURI());
            byte[] answer = "1".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("billing stand-in unpaid on port " + port);
    }
}
