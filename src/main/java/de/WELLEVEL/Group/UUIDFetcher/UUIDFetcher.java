/*
 * Both lookups build a path and hand it to lookup, which sends a GET, requires status 200 and
 * reads one string member from the JSON reply. Each consumer runs on the calling thread before the
 * method returns. A failed lookup throws, so the consumer is not called.
 */
package de.WELLEVEL.Group.UUIDFetcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.JsonParser;

/**
 * Name and UUID lookups in the Minecraft profile service, made on the calling thread. The system
 * property uuidfetcher.url sets the service's address. A name or UUID that the service does not
 * know throws IllegalArgumentException.
 */
public class UUIDFetcher {

    private static final String SERVICE = System.getProperty("uuidfetcher.url", "https://api.minecraftservices.com");

    public static void getUUID(String name, Consumer<UUID> consumer) {
        String id = lookup("/minecraft/profile/lookup/name/" + name, "id");
        // The 32 hex digits are split after 16 into the high and low 64-bit halves.
        // parseUnsignedLong accepts halves above Long.MAX_VALUE, such as ones starting with f,
        // which parseLong would reject.
        consumer.accept(new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16)));
    }

    public static void getName(UUID uuid, Consumer<String> consumer) {
        consumer.accept(getName(uuid));
    }

    public static String getName(UUID uuid) {
        // The dashes are removed so the path carries the 32-digit form of the UUID.
        return lookup("/minecraft/profile/lookup/" + uuid.toString().replace("-", ""), "name");
    }

    private static String lookup(String path, String member) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200, a server error included, is reported the same way as an
            // unknown name or UUID.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalArgumentException("no profile found at " + path);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject().get(member).getAsString();
            }
        } catch (IOException e) {
            // Network failures and timeouts become unchecked, so callers see them as runtime
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
