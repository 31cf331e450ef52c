package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the novel API server, which can't be had here. It answers the paths the app calls
 * from novels.json beside this file, keeps tap counts, login codes, users and role names in memory,
 * and sends story lines AES-encrypted with the key the app's Encryptor shares with the server.
 * It listens on one loopback port that the app reaches as its HTTP and HTTPS proxy (http.proxyHost,
 * https.proxyHost and their ports): connections for BaseWs's port 4211 go to the socket stand-in,
 * all others to the API. An HTTPS tunnel is answered with a self-signed certificate for the app's
 * hosts, made with the JDK's keytool into KEYSTORE, which the app trusts as javax.net.ssl.trustStore.
 */
public class NovelServer {

    public static final String DIR = "stubs/server/standin/";
    public static final String KEYSTORE = "target/standin.p12";
    public static final String PASSWORD = "standin";
    private static final String KEY = "wdtaper.novel.16";
    private static final String IV = "wdtaper.lines.16";
    private static final String IMG = "http://api.novel-app.example/img/";
    private static final int PART = 6; // lines in one part of a story
    private static final Pattern NOVEL = Pattern.compile("/wudong/novel/([^/]+)(/tap|/give/me)?");

    private final JsonObject mData;
    private final Map<String, JsonObject> mStories = new HashMap<>();
    private final Map<String, Integer> mTaps = new ConcurrentHashMap<>();
    private final Map<String, Integer> mDeviceTaps = new ConcurrentHashMap<>();
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> mRoleNames = new ConcurrentHashMap<>();
    private final Random mRandom = new Random();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args.length > 0 ? args[0] : "18080"));
    }

    /**
     * Starts the API and socket stand-ins on free ports and the front on port.
     */
    public static void start(int port) throws IOException {
        final ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final SSLContext tls = tls();
        final NovelServer server = new NovelServer();
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", new byte[0]);
            }
        });
        api.start();
        final int apiPort = api.getAddress().getPort();
        final int wsPort = SocketServer.start(server.mData.getAsJsonArray("avatars"));
        daemon(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    daemon(() -> route(client, apiPort, wsPort, tls, false));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.out.println("[stand-in] listening on 127.0.0.1:" + port);
    }

    NovelServer() throws IOException {
        mData = JsonParser.parseString(read(DIR + "novels.json")).getAsJsonObject();
        for (JsonElement e : mData.getAsJsonArray("stories")) {
            JsonObject story = e.getAsJsonObject();
            mStories.put(story.get("id").getAsString(), story);
            mTaps.put(story.get("id").getAsString(), story.get("taps").getAsInt());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        String device = String.valueOf(ex.getRequestHeaders().getFirst("device"));
        Matcher novel = NOVEL.matcher(path);
        JsonObject out = new JsonObject();
        out.addProperty("result", 200);
        if (path.startsWith("/img/")) {
            File file = new File(DIR + "img/" + new File(path).getName());
            if (file.isFile())
                reply(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            else
                reply(ex, 404, "text/plain", new byte[0]);
            return;
        } else if (path.equals("/wudong/welcome/")) {
            JsonObject home = new JsonObject();
            home.add("bg_list", mData.get("bg"));
            out.add("home", home);
            out.add("welcome_page", mData.get("welcome"));
            out.add("ad", mData.get("ad"));
        } else if (path.endsWith("/novel/list")) {
            list(out, Integer.parseInt(query.get("count")), Integer.parseInt(query.get("index")));
        } else if (path.endsWith("/novel/curr/taps")) {
            JsonObject taps = new JsonObject();
            for (String id : in.get("ids").getAsString().split(","))
                if (mTaps.containsKey(id))
                    taps.addProperty(id, mTaps.get(id));
            out.add("taps", taps);
        } else if (path.equals("/wudong/user/code")) {
            String phone = in.get("mb").getAsString();
            if (phone.matches("\\d{11}")) {
                String code = String.format("%04d", mRandom.nextInt(10000));
                mCodes.put(phone, code);
                System.out.println("[stand-in] text message to " + phone + ": your code is " + code);
            } else {
                error(out, "手机号码错误");
            }
        } else if (path.equals("/wudong/user/register")) {
            String phone = in.get("name").getAsString();
            if (mCodes.remove(phone, in.get("code").getAsString())) {
                JsonObject user = new JsonObject();
                user.addProperty("from", in.get("from").getAsString());
                user.addProperty("name", phone);
                user.addProperty("id", UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString());
                out.add("user", user);
            } else {
                error(out, "验证码错误");
            }
        } else if (novel.matches() && mStories.containsKey(novel.group(1))) {
            String id = novel.group(1);
            if (novel.group(2) == null) {
                part(out, mStories.get(id), query.containsKey("index") ? Integer.parseInt(query.get("index")) : 0);
            } else if (novel.group(2).equals("/tap")) {
                // The story's count rises; the answer is this device's own count of taps.
                int taps = Integer.parseInt(query.get("taps"));
                mTaps.merge(id, taps, Integer::sum);
                JsonObject mine = new JsonObject();
                mine.addProperty(id, mDeviceTaps.merge(device, taps, Integer::sum));
                out.add("taps", mine);
            } else {
                String uuid = UUID.randomUUID().toString();
                in.addProperty("novel", id);
                mRoleNames.put(uuid, in);
                out.addProperty("uuid", uuid);
            }
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String json = new Gson().toJson(out).replace("\"@/", "\"" + IMG);
        reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void list(JsonObject out, int count, int index) {
        JsonArray list = new JsonArray();
        JsonArray stories = mData.getAsJsonArray("stories");
        for (int i = index * count; i < Math.min(stories.size(), (index + 1) * count); i++) {
            JsonObject story = stories.get(i).getAsJsonObject().deepCopy();
            story.remove("lines");
            story.remove("roles");
            story.addProperty("taps", mTaps.get(story.get("id").getAsString()));
            list.add(story);
        }
        out.add("list", list);
        out.addProperty("isEnd", (index + 1) * count >= stories.size());
    }

    /**
     * One part of a story: its lines with their text encrypted, its roles and what a share shows.
     */
    private void part(JsonObject out, JsonObject story, int index) {
        JsonArray lines = story.getAsJsonArray("lines");
        JsonArray list = new JsonArray();
        for (int i = index * PART; i < Math.min(lines.size(), (index + 1) * PART); i++) {
            JsonObject line = lines.get(i).getAsJsonObject().deepCopy();
            String text = line.remove("text").getAsString().replace("@/", IMG);
            line.addProperty("id", story.get("id").getAsString() + "-" + i);
            line.addProperty("content", encrypt(text));
            if (line.has("role"))
                line.add("roleId", line.remove("role"));
            if (line.has("url")) {
                JsonObject ad = new JsonObject();
                ad.add("url", line.remove("url"));
                ad.add("img", line.remove("img"));
                line.add("ad", ad);
            }
            list.add(line);
        }
        out.add("list", list);
        out.addProperty("isEnd", (index + 1) * PART >= lines.size());
        out.add("roleList", story.has("roles") ? story.get("roles") : new JsonArray());
        JsonObject share = new JsonObject();
        share.add("title", story.get("name"));
        share.add("user", story.get("author"));
        share.add("info", story.get("info"));
        share.add("content", story.get("info"));
        share.add("img", story.get("surface_plot"));
        share.addProperty("btn_title", "继续阅读");
        out.add("share", share);
    }

    private static void error(JsonObject out, String err) {
        out.addProperty("result", 400);
        out.addProperty("err", err);
    }

    static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static SSLContext tls() throws IOException {
        try {
            if (!new File(KEYSTORE).isFile()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=reader.example", "-ext", "SAN=dns:reader.example,dns:api.novel-app.example",
                        "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            head.write(b);
        head.write('\n');
        return head.toString("ISO-8859-1");
    }

    /**
     * Reads the first request line to pick the stand-in, then relays bytes both ways. A CONNECT
     * tunnel is answered, then read again under TLS; ws tells that it was opened to port 4211.
     */
    private static void route(Socket client, int apiPort, int wsPort, SSLContext tls, boolean ws) {
        try {
            InputStream in = client.getInputStream();
            String first = line(in);
            String[] line = first.split(" ");
            if (line[0].equals("CONNECT")) {
                while (!line(in).trim().isEmpty()) {
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket server = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
                server.setUseClientMode(false);
                route(server, apiPort, wsPort, tls, line[1].endsWith(":4211"));
                return;
            }
            ws |= line.length > 1 && line[1].startsWith("http") && URI.create(line[1]).getPort() == 4211;
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), ws ? wsPort : apiPort);
            backend.getOutputStream().write(first.getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> relay(in, backend, client));
            relay(backend.getInputStream(), client, backend);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void relay(InputStream from, Socket to, Socket other) {
        try {
            from.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(to);
            close(other);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }
}
