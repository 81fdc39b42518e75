// Stand-in for the Minecraft profile service: answers the name and UUID lookups of UUIDFetcher
// from a file of "name uuid" lines. Start: ProfileService PORT FILE
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ProfileService {

    private static final String BY_NAME = "/minecraft/profile/lookup/name/";
    private static final String BY_ID = "/minecraft/profile/lookup/";

    public static void main(String[] args) throws Exception {
        Map<String, String> profiles = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) {
                String id = fields[1].replace("-", "").toLowerCase();
                String profile = "{\"id\":\"" + id + "\",\"name\":\"" + fields[0] + "\"}";
                profiles.put(BY_NAME + fields[0].toLowerCase(), profile);
                profiles.put(BY_ID + id, profile);
            }
        }
        // Serves only the profiles read from the file, over plain HTTP on localhost, whereas the
        // public service uses HTTPS, knows every account and limits request rates.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext(BY_ID, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String profile = profiles.get(path.toLowerCase());
            int status = profile == null ? 404 : 200;
            if (profile == null) {
                String key = path.substring(path.lastIndexOf('/') + 1);
                profile = "{\"path\":\"" + path + "\",\"errorMessage\":\"Couldn't find any profile with "
                        + (path.startsWith(BY_NAME) ? "name " : "id ") + key + "\"}";
            }
            byte[] body = profile.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Profile service on port " + args[0]);
    }
}
