// Stand-in for a charging station's web server, the device that the module talks to: see README.
// Run from the project's root: java stubs/station/Station.java PORT FOLDER
// HTTPS with stubs/station/station-key.pem and the placeholder certificate that the app bundles.
//   POST /api/firmware  a single part (Message: sequence= N; total= T) adds its body to FOLDER/received.bin,
//                       sequence 0 starting it anew; a multipart request writes its firmwarefile parts there.
//   GET /api/...        a JSON object: the bytes received so far and the last Message header.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Station {
    private static final Pattern SEQUENCE = Pattern.compile("sequence= *(\\d+)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

    private final Path received;
    private String lastMessage = "";

    Station(Path folder) {
        this.received = folder.resolve("received.bin");
    }

    public static void main(String[] args) throws Exception {
        Station station = new Station(Files.createDirectories(Path.of(args[1])));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> {
            try (exchange) {
                station.handle(exchange);
            }
        });
        server.start();
        System.out.println("station on https://localhost:" + args[0] + ", writing to " + station.received);
    }

    private static SSLContext sslContext() throws Exception {
        String keyPem = Files.readString(Path.of("stubs/station/station-key.pem"));
        byte[] der = Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        Certificate certificate;
        try (var in = Files.newInputStream(Path.of("src/main/assets/webserverrootcert.pem"))) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("station", key, new char[0], new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.equals("/api/firmware")) {
            send(exchange, receive(exchange, body) ? 200 : 400, new byte[0]);
        } else if (method.equals("GET") && path.startsWith("/api/")) {
            long bytes = Files.exists(received) ? Files.size(received) : 0;
            String json = "{\"bytesReceived\":" + bytes + ",\"lastMessage\":\"" + lastMessage.replace("\"", "\\\"") + "\"}";
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** Takes a firmware request; false when it can't be used. */
    private boolean receive(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.startsWith("multipart/") && boundary.find()) {
            ByteArrayOutputStream firmware = new ByteArrayOutputStream();
            // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)));
            for (String part : parts) {
                int start = part.indexOf("\r\n\r\n");
                if (start >= 0 && part.substring(0, start).contains("name=\"firmwarefile\"")) {
                    firmware.write(part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            if (firmware.size() == 0) {
                return false;
            }
            Files.write(received, firmware.toByteArray());
            return true;
        }
        String message = exchange.getRequestHeaders().getFirst("Message");
        Matcher sequence = SEQUENCE.matcher(message == null ? "" : message);
        if (!sequence.find()) {
            return false;
        }
        lastMessage = message;
        if (sequence.group(1).equals("0")) {
            Files.write(received, body);
        } else {
            Files.write(received, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
