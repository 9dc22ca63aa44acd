/*
 * Stand-in for the vendor's server (https://www.vendor.example/api/admin/), which cannot be had
 * here. A small HTTPS server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1:443; the
 * hosts file and trust store set in pom.xml point www.vendor.example at it. It answers from its
 * data folder (stubs/vendor-server/data): accounts.properties (e-mail=password) and
 * firmware/index.tsv with the zips it names.
 */
package stubs.vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {

    private static final String KEY = "stubs.vendorserver.state";
    private static final File DATA = new File(System.getProperty("vendor.server.data", "stubs/vendor-server/data"));
    private static final char[] PASSWORD = "changeit".toCharArray();

    // The state is kept in JDK collections under the system properties: every Robolectric sandbox
    // loads this class anew, and all of them must reach the state of the one server that answers.
    private final Map<String, String> tokens;     // issued token -> account
    private final Map<String, String> reports;    // uid -> id of the image last reported
    private final Map<String, String> checksums;  // id -> checksum listed instead of the computed one
    private final List<String> requests;          // names of the requests, e.g. "login.php"
    private final Map<String, String> answers;    // name -> body the next such request gets instead

    @SuppressWarnings("unchecked")
    private VendorServer(Object[] state) {
        tokens = (Map<String, String>) state[0];
        reports = (Map<String, String>) state[1];
        checksums = (Map<String, String>) state[2];
        requests = (List<String>) state[3];
        answers = (Map<String, String>) state[4];
    }

    /** Starts the server once per JVM and returns a handle on its state. */
    public static VendorServer start() throws Exception {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object[] state = (Object[]) properties.get(KEY);
            if (state == null) {
                state = new Object[] {new ConcurrentHashMap<String, String>(), new ConcurrentHashMap<String, String>(),
                        new ConcurrentHashMap<String, String>(), Collections.synchronizedList(new ArrayList<String>()),
                        new ConcurrentHashMap<String, String>()};
                new VendorServer(state).listen();
                properties.put(KEY, state);
            }
            return new VendorServer(state);
        }
    }

    /** Forgets issued tokens, reports, listed checksums, set answers and the request log. */
    public void reset() {
        answers.clear();
        tokens.clear();
        reports.clear();
        checksums.clear();
        requests.clear();
    }

    /** How many requests of this name (e.g. "login.php") came since the last reset. */
    public int requests(String name) {
        synchronized (requests) {
            return Collections.frequency(requests, name);
        }
    }

    public boolean issued(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** Lists the image with this checksum instead of its own, as a damaged upload would be. */
    public void listChecksum(String id, String checksum) {
        checksums.put(id, checksum);
    }

    /** Answers the next request of this name with this JSON body, as a failing server would. */
    public void answerNext(String name, String body) {
        answers.put(name, body);
    }

    /** Records a report as set_image_information.php does. */
    public void report(long uid, String id) {
        reports.put(Long.toString(uid), id);
    }

    /** The id of the image last reported for uid, or null. */
    public String reported(long uid) {
        return reports.get(Long.toString(uid));
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/admin/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/admin/".length());
        requests.add(name);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
            String answer = answers.remove(name);
            if (answer != null) {
                send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("login.php")) {
                login(exchange, field(body, "username"), field(body, "password"));
            } else if (!issued(token)) {
                exchange.sendResponseHeaders(403, -1);
            } else if (name.equals("authentication.php")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (name.equals("list_images.php")) {
                send(exchange, "application/json", listImages(field(body, "uid")).getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("get_image.php")) {
                String[] image = findImage(field(body, "id"));
                if (image == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, "application/zip", Files.readAllBytes(new File(DATA, "firmware/" + image[1]).toPath()));
                }
            } else if (name.equals("set_image_information.php") && field(body, "uid") != null && field(body, "id") != null) {
                reports.put(field(body, "uid"), field(body, "id"));
                send(exchange, "application/json", "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(name.equals("set_image_information.php") ? 400 : 404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, String user, String password) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, "accounts.properties"))) {
            accounts.load(in);
        }
        if (user == null || accounts.getProperty(user) == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (!accounts.getProperty(user).equals(password)) {
            exchange.sendResponseHeaders(403, -1);
        } else {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String token = HexFormat.of().formatHex(random);
            tokens.put(token, user);
            exchange.getResponseHeaders().set("X-AUTH-TOKEN", token);
            exchange.sendResponseHeaders(200, -1);
        }
    }

    // the lines of firmware/index.tsv whose zip is there: id, file, name, stage, date, description
    private static List<String[]> images() throws IOException {
        List<String[]> images = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, "firmware/index.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] image = line.split("\t");
            if (!line.startsWith("#") && image.length == 6 && new File(DATA, "firmware/" + image[1]).isFile()) {
                images.add(image);
            }
        }
        return images;
    }

    private static String[] findImage(String id) throws IOException {
        for (String[] image : images()) {
            if (image[0].equals(id)) {
                return image;
            }
        }
        return null;
    }

    private String listImages(String uid) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String[] image : images()) {
            byte[] zip = Files.readAllBytes(new File(DATA, "firmware/" + image[1]).toPath());
            String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"id\":").append(quote(image[0]))
                    .append(",\"name\":").append(quote(image[2]))
                    .append(",\"description\":").append(quote(image[5]))
                    .append(",\"stage\":").append(Integer.parseInt(image[3]))
                    .append(",\"date\":").append(quote(image[4]))
                    .append(",\"current\":").append(uid != null && image[0].equals(reports.get(uid)))
                    .append(",\"checksum_type\":\"SHA1\",\"checksum\":")
                    .append(quote(checksums.getOrDefault(image[0], checksum))).append('}');
        }
        return json.append(']').toString();
    }

    // a fixed length, so the client gets a Content-Length and no chunks
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // the value of a key in the small flat JSON objects the app sends: a string, or a number as text
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(1) == null) {
            return m.group(2);
        }
        StringBuilder s = new StringBuilder();
        String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            s.append(c);
        }
        return s.toString();
    }
}
