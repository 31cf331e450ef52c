package ralvatix.yuxip.com;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralvatix.yuxip.com.tapper.LoadingActivity;

import com.yuxip.wdtaper.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsHomeList() {
        LoadingActivity act = Robolectric.setupActivity(LoadingActivity.class);
        assertNotNull((RecyclerView) act.findViewById(R.id.rv_main_list));
        assertNotNull(act.findViewById(R.id.tv_main_title));
    }
}
