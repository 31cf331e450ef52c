package ralvatix.yuxip.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.tapper.LoadingActivity;
import standin.NovelServer;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.yuxip.wdtaper.R;

/**
 * Joins the app to the stand-in server under Robolectric, for the tests and the start command.
 */
public class App {

    public static final int PORT = Integer.getInteger("standin.port", 18080);

    /**
     * Starts the stand-in unless one already listens on PORT, points the app at it through the
     * JVM's proxy settings, trusts its certificate, and clears what the app keeps in its singletons.
     */
    public static void standIn() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(PORT));
        System.setProperty("javax.net.ssl.trustStore", NovelServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", NovelServer.PASSWORD);
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
        } catch (IOException e) {
            NovelServer.start(PORT);
        }
        for (Class<?> single : new Class<?>[]{UserManager.class, DataMaker.class})
            set(single, null, "mInstance", null);
    }

    /**
     * Starts the app as its launcher does, against the stand-in.
     */
    public static LoadingActivity launch() throws Exception {
        standIn();
        return Robolectric.setupActivity(LoadingActivity.class);
    }

    /**
     * Sends a request to the stand-in as another device would, and returns its answer.
     */
    public static String request(String method, String url, String device) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("device", device);
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Holds back the app's requests to URLs that start with prefix until the returned latch is
     * counted down, as a slow network would.
     */
    public static CountDownLatch hold(String prefix) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        client().interceptors().add(chain -> {
            try {
                if (chain.request().urlString().startsWith(prefix))
                    release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return chain.proceed(chain.request());
        });
        return release;
    }

    /**
     * Answers the app's first request to a URL that starts with prefix with a result that is not
     * OK, as a busy server would.
     */
    public static void refuseOnce(String prefix) throws Exception {
        AtomicBoolean refused = new AtomicBoolean();
        client().interceptors().add(chain -> {
            if (!chain.request().urlString().startsWith(prefix) || refused.getAndSet(true))
                return chain.proceed(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{\"result\":500}")).build();
        });
    }

    private static OkHttpClient client() throws Exception {
        return (OkHttpClient) get(ClientManager.class, ClientManager.getInstance(), "mOkHttpClient");
    }

    /**
     * Taps that home row once the list shows, the welcome dialog closed as a reader would.
     */
    public static void tapRow(LoadingActivity act, int row) {
        RecyclerView home = (RecyclerView) act.findViewById(R.id.rv_main_list);
        until(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > row + 1, 8000);
        if (topDialog() != null)
            topDialog().dismiss();
        home.scrollToPosition(row);
        pass(300);
        home.findViewHolderForAdapterPosition(row).itemView.performClick();
        pass(300);
    }

    /**
     * Opens the story of that home row, and waits for its first line.
     */
    public static RecyclerView openStory(LoadingActivity act, int row) {
        tapRow(act, row);
        RecyclerView lines = (RecyclerView) act.findViewById(R.id.rv_read_list);
        until(() -> lines.getAdapter().getItemCount() > 1 && lines.getAdapter().getItemViewType(1) == 1, 6000);
        return lines;
    }

    /**
     * Taps the line in that row of the reading list, and waits for the tap to take effect.
     */
    public static void tapLine(RecyclerView lines, int row) {
        lines.scrollToPosition(row);
        pass(100);
        lines.findViewHolderForAdapterPosition(row).itemView.performClick();
        pass(400);
    }

    /**
     * Lets ms pass in real time, running the main looper meanwhile.
     */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Waits up to ms for done, and tells whether it came.
     */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            pass(50);
        }
        return true;
    }

    /**
     * The dialog shown last that is still showing, or null.
     */
    public static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                top = dialog;
        return top;
    }

    /**
     * The view of that id name: in the top dialog first, then on the screen.
     */
    public static View find(Activity act, String name) {
        int id = act.getResources().getIdentifier(name, "id", act.getPackageName());
        Dialog dialog = topDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : act.findViewById(id);
    }

    public static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
