/*
 * Stand-in for the app's image server, which can't be had here. JDK only; run from the project's
 * root: java stubs/ImageServer.java <keystore.p12> <store password> <image folder>
 *
 * Reads src/main/resources/app_config.properties and serves https on the port of its server_url.
 * A POST on its image_api_path with Basic auth of its user and password gets the bytes of the
 * file in the image folder named by the form-encoded body's "name"; 401 without that auth, 404
 * when the folder has no such file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ImageServer {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/app_config.properties")) {
            settings.load(in);
        }
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        Path folder = Paths.get(args[2]).toAbsolutePath().normalize();
        String auth = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("basic_auth_user")
                + ":" + settings.getProperty("basic_auth_password")).getBytes(StandardCharsets.UTF_8));
        int port = URI.create(settings.getProperty("server_url")).getPort();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(settings.getProperty("image_api_path"), exchange -> {
            try (exchange) {
                answer(exchange, auth, folder);
            }
        });
        server.start();
        System.out.println("Image server on https://localhost:" + port + " serving " + folder);
    }

    private static void answer(HttpExchange exchange, String auth, Path folder) throws IOException {
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String name = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith("name=")) {
                name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        Path file = name == null ? null : folder.resolve(name).normalize();
        if (file == null || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] image = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
        System.out.println("served " + name + " (" + image.length + " bytes)");
    }
}
