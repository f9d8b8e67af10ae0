// Stand-in for the upload web server, which is not part of this code: an HTTP server on 127.0.0.1
// that stores each posted body as <id>.jpg in its folder and answers that new alphanumeric id,
// or "error" when it cannot store the body. Usage: java UploadServerStandIn <port> <folder>
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class UploadServerStandIn implements HttpHandler {

    private File folder;
    private SecureRandom random = new SecureRandom();

    UploadServerStandIn(File f) {
        folder = f;
    }

    static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new UploadServerStandIn(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Upload stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // At most 13 alphanumeric characters: the applet reads 16.
        String answer = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        try {
            Files.copy(exchange.getRequestBody(), new File(folder, answer + ".jpg").toPath());
        } catch (IOException e) {
            answer = "error";
        }
        byte[] body = answer.getBytes("US-ASCII");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
