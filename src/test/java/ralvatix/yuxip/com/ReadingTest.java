/*
 * Robolectric tests for the reading screen: opening a story and tapping through its lines, the end
 * of a story and its suggestions, naming roles and sharing, a login prompt after enough taps, and
 * the text shown for a line that can't be decrypted. Helpers scroll a list to a row and pass time
 * so that its holder binds before its text is read. They read the typed title from the title
 * holder's field reflectively, read story 1's tap count through App.request under another device
 * id, and send a synthetic swipe.
 */
package ralvatix.yuxip.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.entity.items.ContentEntity;
import ralvatix.yuxip.com.entity.response.ListResponse;
import ralvatix.yuxip.com.frag.LoginFragment;
import ralvatix.yuxip.com.frag.NewsFragment;
import ralvatix.yuxip.com.frag.ReadingFragment;
import ralvatix.yuxip.com.frag.SuggetsFragment;
import ralvatix.yuxip.com.tapper.LoadingActivity;
import ralvatix.yuxip.com.utils.Encryptor;
import ralvatix.yuxip.com.widget.holder.TitleHolder;

import com.yuxip.wdtaper.R;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private static Fragment shown(LoadingActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.fl_loading_main);
    }

    /**
     * Assumes the row binds within 100 ms; if it doesn't, findViewHolderForAdapterPosition returns
     * null and the read throws.
     */
    private static String text(RecyclerView lines, int row, int id) {
        lines.scrollToPosition(row);
        App.pass(100);
        return ((TextView) lines.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The title the title row types, as its holder holds it.
     */
    private static String title(RecyclerView lines) throws Exception {
        lines.scrollToPosition(0);
        App.pass(300);
        // Reads the holder's private title field, the full text the row types out, so tests can
        // wait for the typed view to match it.
        return (String) App.get(TitleHolder.class, lines.findViewHolderForAdapterPosition(0), "title");
    }

    private static int storyTaps() throws Exception {
        // Asks for one story from index 0 and parses it with Gson, so the count comes from the
        // list response rather than from the screen.
        String page = App.request("GET", "http://reader.example/api/novel/list?count=1&index=0", "another-device");
        return new Gson().fromJson(page, ListResponse.class).list.get(0).taps;
    }

    private static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 180}, {MotionEvent.ACTION_MOVE, 240}, {MotionEvent.ACTION_UP, 240}};
        // A down, two moves and an up at x 20, 180, 240 and 240, all at y 200 and sharing one
        // timestamp; 300 ms then pass for the screen change.
        for (int[] move : moves)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], move[1], 200, 0));
        App.pass(300);
    }

    @Test
    public void readsTapByTapKeepsProgressReportsTapsAndSwipesBack() throws Exception {
        LoadingActivity act = App.launch();
        int before = storyTaps();
        // Story parts asked for by the reading screen wait until countDown.
        CountDownLatch part = App.hold("https://api.novel-app.example/wudong/novel/");
        App.tapRow(act, 0);
        RecyclerView lines = (RecyclerView) act.findViewById(R.id.rv_read_list);
        String typed = title(lines);
        assertTrue(App.until(() -> typed.equals(text(lines, 0, R.id.tv_title)), 8000));
        // View type 1 is a story line; until the part is released, row 1 holds something else.
        assertTrue(lines.getAdapter().getItemViewType(1) != 1);
        // The story's first part, asked for over https, comes after its title has been typed, and
        // its first line shows then.
        part.countDown();
        assertTrue(App.until(() -> lines.getAdapter().getItemViewType(1) == 1, 3000));
        assertEquals("雨下了整整一夜。", text(lines, 1, R.id.tv_read_content));
        // Each tapLine reveals one more line, and the read record then stands at 3 for story 1.
        App.tapLine(lines, 1);
        App.tapLine(lines, 1);
        assertEquals("小二", text(lines, 2, R.id.tv_read_role));
        assertEquals("这么晚了, 会是谁?", text(lines, 3, R.id.tv_read_content));
        assertEquals(3, DataMaker.getInstance(act).getReadRecord("1"));
        // Four more taps bring the list to row 7, which shows an ad; clicking it starts an
        // activity with the ad's link.
        for (int i = 0; i < 4; i++)
            App.tapLine(lines, 1);
        assertEquals("雨天读书, 一杯热茶", text(lines, 7, R.id.tv_item_ad));
        lines.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals("http://reader.example/ad", shadowOf(act).getNextStartedActivity().getDataString());

        // Swiping the reading screen returns to the list, and the six taps made above are expected
        // to reach the story's count within 3 s.
        swipe(act.findViewById(R.id.sl_reading));
        assertTrue(shown(act) instanceof NewsFragment);
        assertTrue(App.until(() -> {
            try {
                return storyTaps() == before + 6;
            } catch (Exception e) {
                return false;
            }
        }, 3000));

        App.tapRow(act, 0);
        RecyclerView again = (RecyclerView) act.findViewById(R.id.rv_read_list);
        // Reopening the story shows its title row plus the seven rows reached before, kept from
        // the read record.
        assertTrue(App.until(() -> again.getAdapter().getItemCount() == 1 + 7, 3000));
    }

    @Test
    public void storyEndLoadsPartsThenLeadsToRecommendedStories() throws Exception {
        // The second page of suggestions fails once; the cards' footer asks for it again later.
        App.refuseOnce("http://reader.example/api/novel/list?count=2&index=1");
        LoadingActivity act = App.launch();
        RecyclerView lines = App.openStory(act, 0);
        // Taps up to 20 times, until there is a title row, 13 lines and an end row, so 15 items.
        for (int i = 0; i < 20 && lines.getAdapter().getItemCount() < 1 + 13 + 1; i++)
            App.tapLine(lines, 1);
        assertEquals(1 + 13 + 1, lines.getAdapter().getItemCount());
        assertEquals("那是二十年前, 我借出去的伞。", text(lines, 13, R.id.tv_read_content));
        // Called only to scroll to row 14 so that its holder binds; the text is not used.
        text(lines, 14, R.id.tv_tran_text);
        lines.findViewHolderForAdapterPosition(14).itemView.performClick();
        App.pass(300);
        assertTrue(shown(act) instanceof SuggetsFragment);

        RecyclerView cards = (RecyclerView) act.findViewById(R.id.rv_main_list);
        // More than one child means at least one card has bound.
        assertTrue(App.until(() -> cards.getChildCount() > 1, 3000));
        assertEquals("末班地铁", text(cards, 1, R.id.tv_card_title));
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        App.pass(300);
        RecyclerView story = (RecyclerView) act.findViewById(R.id.rv_read_list);
        assertTrue(App.until(() -> story.getAdapter().getItemCount() > 1 && story.getAdapter().getItemViewType(1) == 1, 6000));
        assertEquals("末班车在零点零五分进站。", text(story, 1, R.id.tv_read_content));

        // Back on the cards, their footer asks again for the second page, refused at first.
        act.onBackPressed();
        RecyclerView again = (RecyclerView) act.findViewById(R.id.rv_main_list);
        // Four cards plus a footer once the refused page has been asked for again.
        assertTrue(App.until(() -> again.getAdapter().getItemCount() == 4 + 1, 3000));
        // Back on the first story, its new view types the title again.
        act.onBackPressed();
        RecyclerView back = (RecyclerView) act.findViewById(R.id.rv_read_list);
        String typed = title(back);
        assertTrue(App.until(() -> typed.equals(text(back, 0, R.id.tv_title)), 8000));
        assertEquals(1 + 13 + 1, back.getAdapter().getItemCount());
    }

    @Test
    public void namedRolesShowInLinesAndShareEndsInResult() throws Exception {
        LoadingActivity act = App.launch();
        // Gender 0 is set before the story opens.
        DataMaker.getInstance(act).setGender(0);
        RecyclerView lines = App.openStory(act, 0);
        App.tapLine(lines, 1);
        act.findViewById(R.id.tv_read_roles).performClick();
        Dialog roles = App.topDialog();
        // Children 0 and 2 of the first role row are the two names edited here. Giving both the
        // same name and then dismissing brings the toast, and no dialog is left open.
        LinearLayout row = (LinearLayout) roles.findViewById(R.id.ll_roles_0);
        ((TextView) row.getChildAt(0)).setText("老王");
        ((TextView) row.getChildAt(2)).setText("老王");
        roles.dismiss();
        App.pass(500);
        assertEquals("两个角色不能同名", ShadowToast.getTextOfLatestToast());
        assertNull(App.topDialog());

        act.findViewById(R.id.tv_read_roles).performClick();
        // Distinct names this time, so the dismiss leads to the share view, and row 2 shows the
        // new name in place of the role.
        row = (LinearLayout) App.topDialog().findViewById(R.id.ll_roles_0);
        ((TextView) row.getChildAt(2)).setText("阿福");
        App.topDialog().dismiss();
        assertTrue(App.until(() -> App.find(act, "tv_dialog_share") != null, 3000));
        assertEquals("阿福", text(lines, 2, R.id.tv_read_role));

        App.find(act, "tv_dialog_share").performClick();
        App.pass(200);
        App.find(act, "iv_share_qq").performClick();
        assertTrue(App.until(() -> App.find(act, "tv_share_title") != null, 3000));
        assertEquals("雨夜来客", ((TextView) App.find(act, "tv_share_title")).getText().toString());
    }

    @Test
    public void enoughTapsWhileLoggedOutAskForLogin() throws Exception {
        LoadingActivity act = App.launch();
        String device = DataMaker.getInstance(act).getDevice();
        // Taps for story 2 are posted under this app's own device id, so two more taps and a swipe
        // while logged out lead to the login screen.
        App.request("POST", "http://api.novel-app.example/wudong/novel/2/tap?taps=28", device);
        RecyclerView lines = App.openStory(act, 1);
        App.tapLine(lines, 1);
        App.tapLine(lines, 1);
        swipe(act.findViewById(R.id.sl_reading));
        assertTrue(App.until(() -> shown(act) instanceof LoginFragment, 3000));
    }

    @Test
    public void lineThatCannotBeDecryptedShows404() {
        // A content value that Encryptor can't turn into a line comes back as the fixed text "404
        // error".
        ContentEntity line = new Gson().fromJson("{\"content\":\"bm90IGEgc3Rvcnk=\"}", ContentEntity.class);
        assertEquals("404 error", line.getContent(new Encryptor()));
    }
}
