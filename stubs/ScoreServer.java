import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, for this machine only: java stubs/ScoreServer.java PORT FILE
 * The game posts "MAXX/R/name/game/score" (spaces as underscores) to its server's address; started
 * with http.proxyHost 127.0.0.1 and http.proxyPort PORT, its HTTP comes here. A well-formed post is
 * kept as a line "name score" in FILE, printed, and answered with the reply the game checks for;
 * any other gets an error reply.
 */
public class ScoreServer {
    public static HttpServer start(int port, String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                body.write(b);
            }
            String[] parts = body.toString("UTF-8").split("/", -1);
            boolean wellFormed = "POST".equals(exchange.getRequestMethod()) && parts.length == 5 && "MAXX".equals(parts[0])
                    && "R".equals(parts[1]) && parts[2].length() > 0 && parts[3].length() > 0 && parts[4].matches("[0-9]+");
            String reply = "ERR/Niepoprawne_dane.";
            if (wellFormed) {
                String line = parts[2].replace('_', ' ') + " " + parts[4];
                synchronized (ScoreServer.class) {
                    try (FileWriter out = new FileWriter(file, true)) {
                        out.write(line + "\n");
                    }
                }
                System.out.println("score received: " + line);
                reply = "INF/Wynik_zostal_wprowadzony.";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(wellFormed ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort() + ", scores in " + args[1]);
    }
}
