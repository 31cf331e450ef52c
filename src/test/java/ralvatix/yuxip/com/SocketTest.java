/*
 * Drives the app under Robolectric against a second reader opened on the app's own SocketManager.
 * The tests check that the matched reader's avatar sits on the line that reader last read, and
 * that no match reaches the other reader until a gender is picked. The second reader records every
 * message its handler gets in a list, which the tests poll through App.until. Each test closes
 * that socket at its end.
 */
package ralvatix.yuxip.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.datas.SocketManager;
import ralvatix.yuxip.com.entity.socket.ReceiveEvent;
import ralvatix.yuxip.com.entity.socket.SendEvent;
import ralvatix.yuxip.com.tapper.LoadingActivity;

import com.yuxip.wdtaper.R;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    /**
     * Another reader of the story, on the app's own socket client.
     */
    private static SocketManager otherReader(List<Message> received, String story, int count) {
        SendEvent event = new SendEvent();
        // A one-slot array lets the handler, which is built before the socket exists, reach the
        // socket once it is assigned.
        SocketManager[] socket = new SocketManager[1];
        socket[0] = new SocketManager(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles a Message once handleMessage returns, so a
                // kept reference could later hold another message's fields.
                received.add(Message.obtain(msg));
                // Login and then the match request for the given story and count go out only after
                // the connect message arrives.
                if (msg.what == ConstantValue.Ws_Connect) {
                    socket[0].send(ConstantValue.WsEvent.WsLogin, event);
                    event.setParams(story, 1, count);
                    socket[0].send(ConstantValue.WsEvent.WsMatch, event);
                }
            }
        }, "reader-" + System.nanoTime());
        socket[0].connect();
        return socket[0];
    }

    /**
     * Scrolls first so the row gets a bound view holder, then lets 100 ms pass before reading the
     * visibility of that row's iv_reader view.
     */
    private static boolean avatarOn(RecyclerView lines, int row) {
        lines.scrollToPosition(row);
        App.pass(100);
        return lines.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_reader).getVisibility() == View.VISIBLE;
    }

    @Test
    public void matchedReaderAvatarFollowsTheOtherReadersLine() throws Exception {
        LoadingActivity act = App.launch();
        // Gender is stored up front so that opening the story goes straight on to the match; the
        // second test covers the case where it is unset.
        DataMaker.getInstance(act).setGender(0);
        List<Message> received = new ArrayList<>();
        SocketManager other = otherReader(received, "3", 1);
        RecyclerView lines = App.openStory(act, 2);
        // Waits up to 5000 ms for the other reader to receive its match.
        assertTrue(App.until(() -> received.stream().anyMatch(m -> m.what == ConstantValue.Ws_Match), 5000));
        App.tapLine(lines, 1);
        App.tapLine(lines, 1);
        assertTrue(avatarOn(lines, 1));
        assertEquals(3, ((ReceiveEvent) received.get(received.size() - 1).obj).getTaps() + 1);

        SendEvent read = new SendEvent();
        read.setParams("3", 1, 3);
        other.send(ConstantValue.WsEvent.WsRead, read);
        assertTrue(App.until(() -> avatarOn(lines, 3), 3000));
        assertTrue(!avatarOn(lines, 1) && !avatarOn(lines, 2));
        other.close();
    }

    @Test
    public void genderIsAskedBeforeTheMatch() throws Exception {
        LoadingActivity act = App.launch();
        List<Message> received = new ArrayList<>();
        SocketManager other = otherReader(received, "4", 1);
        App.tapRow(act, 3);
        assertTrue(App.until(() -> App.find(act, "tv_gender_male") != null, 5000));
        // A full second with no match received shows that the gender prompt holds the match back.
        App.pass(1000);
        assertTrue(received.stream().noneMatch(m -> m.what == ConstantValue.Ws_Match));
        App.find(act, "tv_gender_male").performClick();
        // The male option stores gender 1, and only after that may the match arrive.
        assertEquals(1, DataMaker.getInstance(act).getGender());
        assertTrue(App.until(() -> received.stream().anyMatch(m -> m.what == ConstantValue.Ws_Match), 5000));
        other.close();
    }
}
