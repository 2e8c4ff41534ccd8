/*
 * STAND-IN for the prototype server that the app signs in to, which can't be had here. Plain JDK
 * code: it answers the seven actions the app calls from the data in a folder that it reads on
 * every request, keeps sessions by cookie and zips prototypes on the fly.
 *
 * Start: java stubs/server/stubserver/PrototypeServer.java DATA_DIR [PORT]   (listens on 127.0.0.1)
 *
 * DATA_DIR/users/<id>/user.properties        email, password, name, surname
 * DATA_DIR/users/<id>/picture                the user's picture (optional)
 * DATA_DIR/prototypes/<id>/prototype.properties  owner (a user id), name, token (optional)
 * DATA_DIR/prototypes/<id>/icon              the prototype's icon (optional)
 * DATA_DIR/prototypes/<id>/site/             the prototype's files, index.html at the top
 *
 * A prototype's "modify" is the latest time of its files, its size the bytes under site/. The one
 * named "Latest simulated prototype" is its owner's live-view prototype.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrototypeServer {

    static final String LIVE_VIEW_NAME = "Latest simulated prototype";
    private static final String SESSION_COOKIE = "JSESSIONID";

    private final File data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The request URIs, in the order they came. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public PrototypeServer(File data) {
        this.data = data;
    }

    /** Starts listening on 127.0.0.1 at the port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every session, as a server does when sessions time out. */
    public void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = new PrototypeServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Prototype server at http://127.0.0.1:" + port);
    }

    private static final class Prototype {
        final String id;
        final File dir;
        final Properties props;

        Prototype(File dir) throws IOException {
            this.id = dir.getName();
            this.dir = dir;
            this.props = load(new File(dir, "prototype.properties"));
        }

        String name() {
            return props.getProperty("name", id);
        }

        File site() {
            return new File(dir, "site");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requested.add(ex.getRequestURI().toString());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            // A POST's form body is read as more parameters, as a servlet does.
            if ("POST".equals(ex.getRequestMethod())) {
                query.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/api/signin.action")) {
                signIn(ex, query.get("username"), query.get("password"));
            } else if (path.endsWith("/api/checkValidToken.action")) {
                sendXml(ex, record("prototype", byToken(query.get("token"))));
            } else if (path.endsWith("/api/loginWithToken.action")) {
                sendZip(ex, byToken(query.get("token")));
            } else {
                String user = sessionUser(ex);
                if (user == null) {
                    ex.getResponseHeaders().add("Location", "/login?signinAgain");
                    ex.sendResponseHeaders(302, -1);
                } else if (path.endsWith("/api/fetchAllPrototypes.action")) {
                    StringBuilder xml = new StringBuilder("<prototypesList>");
                    for (Prototype p : prototypes()) {
                        if (user.equals(p.props.getProperty("owner"))) {
                            xml.append(record("prototypes", p));
                        }
                    }
                    sendXml(ex, xml.append("</prototypesList>").toString());
                } else if (path.endsWith("/api/fetchPrototype.action")) {
                    sendXml(ex, record("prototype", owned(user, query.get("prototypeId"))));
                } else if (path.endsWith("/api/refreshLivePrototype.action")) {
                    Prototype live = null;
                    for (Prototype p : prototypes()) {
                        if (user.equals(p.props.getProperty("owner")) && LIVE_VIEW_NAME.equals(p.name())) {
                            live = p;
                        }
                    }
                    sendXml(ex, record("prototype", live));
                } else if (path.endsWith("/downloadHTML.action")) {
                    sendZip(ex, owned(user, query.get("prototypeId")));
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex, String email, String password) throws IOException {
        File[] users = new File(data, "users").listFiles();
        if (users != null && email != null && password != null) {
            for (File dir : users) {
                Properties user = load(new File(dir, "user.properties"));
                if (email.equals(user.getProperty("email")) && password.equals(user.getProperty("password"))) {
                    byte[] bytes = new byte[16];
                    random.nextBytes(bytes);
                    String session = toHex(bytes);
                    sessions.put(session, dir.getName());
                    ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                    File picture = new File(dir, "picture");
                    sendXml(ex, "<userBean><id>" + dir.getName() + "</id>"
                            + element("name", user.getProperty("name", ""))
                            + element("surname", user.getProperty("surname", ""))
                            + element("email", email)
                            + (picture.isFile() ? element("imageBase64", base64(picture)) : "")
                            + "</userBean>");
                    return;
                }
            }
        }
        // Wrong credentials: an answer with no user in it.
        sendXml(ex, "<userBean></userBean>");
    }

    private String sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    private List<Prototype> prototypes() throws IOException {
        List<Prototype> result = new ArrayList<>();
        File[] dirs = new File(data, "prototypes").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                result.add(new Prototype(dir));
            }
        }
        return result;
    }

    private Prototype owned(String user, String id) throws IOException {
        for (Prototype p : prototypes()) {
            if (p.id.equals(id) && user.equals(p.props.getProperty("owner"))) {
                return p;
            }
        }
        return null;
    }

    private Prototype byToken(String token) throws IOException {
        for (Prototype p : prototypes()) {
            if (token != null && !token.isEmpty() && token.equals(p.props.getProperty("token"))) {
                return p;
            }
        }
        return null;
    }

    /** The prototype as an XML record in an element named tag; an empty element when there is none. */
    private static String record(String tag, Prototype p) throws IOException {
        if (p == null) {
            return "<" + tag + "></" + tag + ">";
        }
        File icon = new File(p.dir, "icon");
        String modify = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(latestTime(p.dir)));
        return "<" + tag + ">" + element("id", p.id) + element("name", p.name()) + element("modify", modify)
                + element("sizeFromFolder", Long.toString(size(p.site())))
                + (icon.isFile() ? element("imageBase64", base64(icon)) : "")
                + "</" + tag + ">";
    }

    private void sendZip(HttpExchange ex, Prototype p) throws IOException {
        if (p == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            addToZip(out, p.site(), "");
        }
        String fileName = p.name().replaceAll("[^A-Za-z0-9._-]", "_") + ".zip";
        ex.getResponseHeaders().add("Content-Type", "application/zip");
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        send(ex, zip.toByteArray());
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private static long latestTime(File file) {
        long latest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                latest = Math.max(latest, latestTime(child));
            }
        }
        return latest;
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        send(ex, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String element(String tag, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + escaped + "</" + tag + ">";
    }

    private static String base64(File file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return props;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
