package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the novel app's socket server (BaseWs), which can't be had here. It answers
 * user_login, pairs two readers who asked for a match on the same story (each gets
 * novel_read_match with the other's device, avatar, sex and read count), and relays each
 * novel_read to the partner. A reader with no partner waits.
 */
public class SocketServer extends WebSocketServer {

    /**
     * One connected reader.
     */
    private static class Reader {
        String device, avatar, novel;
        int sex, count;
        Reader partner;
    }

    private final JsonArray mAvatars;
    private final Map<String, Reader> mWaiting = new ConcurrentHashMap<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private int mJoined = 0;

    private SocketServer(JsonArray avatars) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        mAvatars = avatars;
    }

    static int start(JsonArray avatars) {
        SocketServer server = new SocketServer(avatars);
        server.setDaemon(true);
        server.start();
        try {
            server.mStarted.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server.getPort();
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        Reader reader = new Reader();
        reader.avatar = mAvatars.get(mJoined++ % mAvatars.size()).getAsString()
                .replace("@/", "http://api.novel-app.example/img/");
        conn.setAttachment(reader);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject event = JsonParser.parseString(message).getAsJsonObject();
        JsonObject params = event.has("params") ? event.getAsJsonObject("params") : new JsonObject();
        String command = event.get("command").getAsString();
        Reader me = conn.getAttachment();
        me.device = event.getAsJsonObject("header").get("device").getAsString();
        if (params.has("read_count"))
            me.count = params.get("read_count").getAsInt();
        if (command.equals("user_login")) {
            conn.send(event(command, me));
        } else if (command.equals("novel_read_match")) {
            me.novel = params.get("novel_id").getAsString();
            me.sex = params.get("sex").getAsInt();
            Reader other = mWaiting.remove(me.novel);
            if (other == null || other == me || other.device.equals(me.device)) {
                mWaiting.put(me.novel, me);
                return;
            }
            me.partner = other;
            other.partner = me;
            for (WebSocket peer : getConnections()) {
                if (peer.getAttachment() == other)
                    peer.send(event(command, me));
            }
            conn.send(event(command, other));
        } else if (command.equals("novel_read") && me.partner != null) {
            for (WebSocket peer : getConnections()) {
                if (peer.getAttachment() == me.partner)
                    peer.send(event(command, me));
            }
        }
    }

    private static String event(String command, Reader about) {
        JsonObject body = new JsonObject();
        body.addProperty("device", about.device);
        body.addProperty("avatar", about.avatar);
        body.addProperty("sex", about.sex);
        body.addProperty("read_count", about.count);
        JsonObject event = new JsonObject();
        event.addProperty("command", command);
        event.add("body", body);
        return event.toString();
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Reader me = conn.getAttachment();
        if (me != null) {
            mWaiting.remove(me.novel == null ? "" : me.novel, me);
            if (me.partner != null)
                me.partner.partner = null;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        mStarted.countDown();
    }
}
