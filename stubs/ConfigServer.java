// Stand-in for the app's config API server (the real one can't be had): answers /config
// with the content of a JSON file. Run: java stubs/ConfigServer.java PORT FILE.json
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/config", x -> {
            byte[] body = Files.readAllBytes(Path.of(args[1]));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }
}
