/*
 * Robolectric tests for launch, the home list and login. They use App helpers that launch the
 * activity, pass time on the main looper, hold or refuse requests and read private fields. shown
 * returns the fragment in the main container, which the tests check after taps and messages to
 * learn which screen is up. The tests cover data kept from the first launch and the splash on the
 * next launch, a title and a paged list with one page refused once, a tap count polled in from
 * another device id, the login prompt on the fourth story, and phone login with a register request
 * held in flight.
 */
package ralvatix.yuxip.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.datas.SpHelper;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.frag.BaseFragment;
import ralvatix.yuxip.com.frag.LoginFragment;
import ralvatix.yuxip.com.frag.NewsFragment;
import ralvatix.yuxip.com.frag.ReadingFragment;
import ralvatix.yuxip.com.tapper.LoadingActivity;

import com.yuxip.wdtaper.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static Fragment shown(LoadingActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.fl_loading_main);
    }

    /**
     * Casts without checking, so the id must name a TextView inside view.
     */
    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Test
    public void startKeepsWelcomeDataAndShowsHomeUnderItsSplash() throws Exception {
        // The first launch in this test, so the welcome dialog is expected over the home screen.
        LoadingActivity act = App.launch();
        DataMaker data = DataMaker.getInstance(act);
        assertTrue(App.until(() -> data.getSplashAd() != null, 5000));
        assertEquals(3, data.getBgList().size());
        // The welcome dialog is looked for only after the data above has arrived, and its title is
        // read from the dialog's window rather than the activity's.
        assertTrue(App.until(() -> App.topDialog() != null, 2000));
        assertEquals("欢迎回来", text(App.topDialog().getWindow().getDecorView(), R.id.tv_share_title).getText().toString());
        assertTrue(shown(act) instanceof NewsFragment);

        // A second launch in the same test, so the splash data stored by the first launch is
        // already there; the splash shows with that slogan and then hides within 3 s.
        LoadingActivity again = App.launch();
        View splash = again.findViewById(R.id.fl_loading_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(data.getSplashAd().solgan, text(splash, R.id.tv_splash_slogan).getText().toString());
        assertTrue(App.until(() -> splash.getVisibility() == View.GONE, 3000));
    }

    @Test
    public void homeTypesTitleShowsRowsPagesAndPollsTaps() throws Exception {
        // The returned latch keeps the first page's request waiting until countDown, and the
        // second page's request fails once before later asks succeed.
        CountDownLatch firstPage = App.hold("http://reader.example/api/novel/list");
        App.refuseOnce("http://reader.example/api/novel/list?count=20&index=1");
        LoadingActivity act = App.launch();
        TextView title = (TextView) act.findViewById(R.id.tv_main_title);
        RecyclerView list = (RecyclerView) act.findViewById(R.id.rv_main_list);
        // A one-element array so that the anonymous observer can write to it; it records the
        // adapter's item count on each full data change.
        int[] shownRows = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shownRows[0] = list.getAdapter().getItemCount();
            }
        });
        // mTitle is read reflectively from the shown NewsFragment, and the test waits up to 5 s
        // for the title view to show exactly that text.
        Object typed = App.get(NewsFragment.class, shown(act), "mTitle");
        assertTrue(App.until(() -> title.getText().toString().equals(typed), 5000));
        // The first page comes after the rows' reveal has ended, and shows then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        firstPage.countDown();
        // Counts only full changes seen by the observer, so 21 items is the count after the first
        // page is released.
        assertTrue(App.until(() -> shownRows[0] == 21, 5000));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("─── 雨夜来客", text(first, R.id.tv_story_label).getText().toString());
        // Commas are stripped before parsing, so a shown "1,234" reads as 1234.
        int before = Integer.parseInt(text(first, R.id.tv_story_taps).getText().toString().replace(",", ""));

        // A reader scrolling down sees each page when it comes, the middle one too. The second
        // page, refused once, is asked for again when the footer binds again after a scroll back.
        assertTrue(App.until(() -> {
            // Scrolls down 1000 while the list can move down, and otherwise jumps back up 3000.
            // This rebinding of the footer is what repeats the refused request. The loop ends once
            // row 41 has a holder, within 15 s.
            list.scrollBy(0, list.canScrollVertically(1) ? 1000 : -3000);
            return list.findViewHolderForAdapterPosition(41) != null;
        }, 15000));
        assertEquals("没有更多了", text(list.findViewHolderForAdapterPosition(41).itemView, R.id.tv_more_text).getText().toString());

        // Five taps are posted for story 1 under a different device id, so the row must reach the
        // count read before plus 5 through polling alone.
        App.request("POST", "http://api.novel-app.example/wudong/novel/1/tap?taps=5", "another-device");
        // Past the polls' cooldown, which stops a fetch on attach.
        App.pass(4000);
        // Scrolling back to the top attaches row 0 again, which starts its poll now that the
        // cooldown has passed.
        list.scrollToPosition(0);
        App.pass(100);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        TextView taps = text(row, R.id.tv_story_taps);
        assertTrue(App.until(() -> taps.getText().toString().replace(",", "").equals(String.valueOf(before + 5)), 5000));
        // The count is back in its place and the overlay empty, so the row, once reused, shows
        // its own story's count.
        App.pass(300);
        assertEquals(0f, taps.getTranslationY(), 0f);
        assertEquals("", text(row, R.id.tv_story_anim).getText().toString());
    }

    @Test
    public void fourthNewStoryAsksForLoginWhileLoggedOut() throws Exception {
        LoadingActivity act = App.launch();
        NewsFragment news = (NewsFragment) shown(act);
        // The fragment's own handler is kept so that the wrapper below can record each message and
        // then forward it unchanged.
        Handler actListener = (Handler) App.get(BaseFragment.class, news, "mActListener");
        List<Message> sent = new ArrayList<>();
        news.setActListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the original is recycled once it
                // has been handled.
                sent.add(Message.obtain(msg));
                actListener.handleMessage(msg);
            }
        });
        // Rows 0 to 3 are tapped in turn. The first three open a story and go back, while logged
        // out. The fourth is expected to send a login message instead.
        for (int i = 0; i < 4; i++) {
            App.tapRow(act, i);
            if (i < 3) {
                assertTrue(shown(act) instanceof ReadingFragment);
                act.onBackPressed();
            }
        }
        assertTrue(App.until(() -> sent.size() == 4, 1000));
        for (int i = 0; i < 3; i++) {
            assertEquals(ConstantValue.Msg_Act_Reading, sent.get(i).what);
            // Row i opens the story whose id is i + 1.
            assertEquals(String.valueOf(i + 1), ((StoryEntity) sent.get(i).obj).id);
        }
        assertEquals(ConstantValue.Msg_Act_Login, sent.get(3).what);
        assertTrue(App.until(() -> shown(act) instanceof LoginFragment, 1000));
        // Closing the login screen returns to the home list.
        act.findViewById(R.id.iv_login_close).performClick();
        assertTrue(shown(act) instanceof NewsFragment);
    }

    @Test
    public void loginChecksPhoneCountsDownAndRegistersWithTheIssuedCode() throws Exception {
        // Login is opened by sending the activity's handler its message directly, not through a
        // tap.
        LoadingActivity act = App.launch();
        ((Handler) App.get(LoadingActivity.class, act, "mHandler")).sendEmptyMessage(ConstantValue.Msg_Act_Login);
        assertTrue(App.until(() -> shown(act) instanceof LoginFragment, 1000));
        TextView phone = (TextView) act.findViewById(R.id.et_input_phone);
        TextView code = (TextView) act.findViewById(R.id.et_input_code);
        TextView getCode = (TextView) act.findViewById(R.id.tv_code_get);

        // A seven-digit number is refused with a toast, and half a second later the code button
        // still shows no countdown text.
        phone.setText("1380000");
        getCode.performClick();
        assertEquals("请正确填写手机号码", ShadowToast.getTextOfLatestToast());
        App.pass(500);
        assertEquals("", getCode.getText().toString());

        phone.setText("13800002222");
        // A wrong code is tried before the issued one, so the error toast comes from the code
        // check.
        String issued = issueCode(getCode, "13800002222");
        code.setText("wrong");
        act.findViewById(R.id.tv_login_submit).performClick();
        assertTrue(App.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 3000));

        // Closed while the register request is on its way over https, the login is still kept.
        CountDownLatch register = App.hold("https://reader.example/wudong/user/register");
        code.setText(issued);
        act.findViewById(R.id.tv_login_submit).performClick();
        act.findViewById(R.id.iv_login_close).performClick();
        assertTrue(shown(act) instanceof NewsFragment);
        App.pass(300);
        SpHelper user = new SpHelper(act, ConstantValue.MarkCommonParams);
        assertEquals("", user.getString(ConstantValue.MarkParamsUser));
        register.countDown();
        assertTrue(App.until(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals("13800002222", user.getString(ConstantValue.MarkParamsUser));

        // A login that comes while the screen is open closes it.
        ((Handler) App.get(LoadingActivity.class, act, "mHandler")).sendEmptyMessage(ConstantValue.Msg_Act_Login);
        // The second login goes through the same screen with a new number, and submitting closes
        // it; the stored user becomes the new phone.
        assertTrue(App.until(() -> shown(act) instanceof LoginFragment, 1000));
        ((TextView) act.findViewById(R.id.et_input_phone)).setText("13800003333");
        String again = issueCode((TextView) act.findViewById(R.id.tv_code_get), "13800003333");
        ((TextView) act.findViewById(R.id.et_input_code)).setText(again);
        act.findViewById(R.id.tv_login_submit).performClick();
        assertTrue(App.until(() -> shown(act) instanceof NewsFragment, 3000));
        assertEquals("13800003333", user.getString(ConstantValue.MarkParamsUser));
        // Once logged in, addTapStory returns false for each of story ids 1 to 5.
        for (String id : new String[]{"1", "2", "3", "4", "5"})
            assertFalse(UserManager.instance().addTapStory(id));
    }

    /**
     * Asks for a code and returns the one that the stand-in prints for phone.
     */
    private static String issueCode(TextView getCode, String phone) {
        // Standard output is swapped for a buffer while the code is asked for, and put back in
        // finally even when the wait fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            getCode.performClick();
            // Countdown text ending in "s" shows that the code request was accepted.
            assertTrue(App.until(() -> getCode.getText().toString().endsWith("s"), 3000));
        } finally {
            System.setOut(console);
        }
        // The phone is put into the pattern as it stands, and the first run of digits after "your
        // code is" on its line is returned.
        Matcher issued = Pattern.compile(phone + ": your code is (\\d+)").matcher(printed.toString());
        assertTrue(issued.find());
        return issued.group(1);
    }
}
