/*
 * Hosts every screen in fl_loading_main. On create it starts image loading if needed, sets up the
 * HTTP client's device and headers, restores the login name, shows the splash saved from an
 * earlier run, fetches welcome data and, on a fresh start, adds the news list. Fragments receive
 * mHandler through onAttachFragment and post to it to open the reading, login or suggestions
 * screen, each placed on the back stack. Welcome data saves backgrounds and the next splash, and
 * an ad in it opens as a dialog. The reading screen also uses this activity for per-line
 * backgrounds and its gender buttons.
 */
package ralvatix.yuxip.com.tapper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ApiBook;
import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.datas.SpHelper;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.items.ShareEntity;
import ralvatix.yuxip.com.entity.items.SpAdEntity;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.entity.response.WelResponse;
import ralvatix.yuxip.com.frag.BaseFragment;
import ralvatix.yuxip.com.frag.LoginFragment;
import ralvatix.yuxip.com.frag.NewsFragment;
import ralvatix.yuxip.com.frag.ReadingFragment;
import ralvatix.yuxip.com.frag.SuggetsFragment;
import ralvatix.yuxip.com.utils.ImageDisplayHelper;
import ralvatix.yuxip.com.widget.ResultDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.okhttp.Request;
import com.yuxip.wdtaper.R;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 启动页: 初始化, 欢迎页, 首页列表, 以及各页面间的跳转
 */
public class LoadingActivity extends AppCompatActivity {

    private ImageView mBg;
    private View mSplash;

    /**
     * Message 0 ends the splash, 1 shows the welcome ad; 1000, 1001 and 1004 come from the
     * fragments.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mSplash.setVisibility(View.GONE);
                    break;
                case 1:
                    // The welcome answer may arrive after the activity started finishing, when no
                    // dialog should open.
                    if (!isFinishing()) {
                        ResultDialog dialog = new ResultDialog(LoadingActivity.this, this);
                        dialog.setData((ShareEntity) msg.obj);
                        dialog.show();
                    }
                    break;
                case ConstantValue.Msg_Act_Reading:
                    ReadingFragment reading = new ReadingFragment();
                    reading.setStory((StoryEntity) msg.obj);
                    showFragment(reading);
                    break;
                case ConstantValue.Msg_Act_Login:
                    showFragment(new LoginFragment());
                    break;
                case ConstantValue.Msg_Tran_Click:
                    showFragment(new SuggetsFragment());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_loading);
        // The image loader is set up only on the first start in the process.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        DataMaker dataMaker = DataMaker.getInstance(this);
        ClientManager.getInstance().setDevice(dataMaker.getDevice());
        ClientManager.getInstance().buildAllHttpHeaders(this);
        SpHelper common = new SpHelper(this, ConstantValue.MarkCommonParams);
        UserManager.instance().setLoginName(common.getString(ConstantValue.MarkParamsUser));

        mBg = (ImageView) findViewById(R.id.iv_loading_bg);
        mSplash = findViewById(R.id.fl_loading_splash);
        showSplash(dataMaker.getSplashAd());
        getWelData();
        // A recreated activity gets its fragments back from the FragmentManager, so the list is
        // added only when there is no saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fl_loading_main, new NewsFragment()).commit();
    }

    // Every fragment of this activity reports to its Handler.
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).setActListener(mHandler);
    }

    /**
     * The gender choices of layout_set_gender (android:onClick); the reading screen matches after.
     */
    public void onGenderClick(View view) {
        // The male button stores 1 and any other view 0; the reading screen, if shown, then closes
        // its dialog and matches.
        DataMaker.getInstance(this).setGender(view.getId() == R.id.tv_gender_male ? 1 : 0);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_loading_main);
        if (shown instanceof ReadingFragment)
            ((ReadingFragment) shown).getHandler().sendEmptyMessage(ConstantValue.Ws_Set_Gender);
    }

    public void bgChange(String url) {
        ImageDisplayHelper.instance().display(url, mBg);
    }

    private void showFragment(BaseFragment fragment) {
        // Each screen replaces the one shown and goes on the back stack, so Back returns to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_loading_main, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * The splash kept from the last start covers the home until its title starts typing (2 s).
     */
    private void showSplash(final SpAdEntity ad) {
        // With no splash saved, the home shows at once.
        if (ad == null)
            return;
        mSplash.setVisibility(View.VISIBLE);
        ImageDisplayHelper.instance().display(ad.mainImg, (ImageView) findViewById(R.id.iv_splash_main));
        ImageDisplayHelper.instance().display(ad.subImg, (ImageView) findViewById(R.id.iv_splash_sub));
        ((TextView) findViewById(R.id.tv_splash_slogan)).setText(ad.solgan);
        if (!TextUtils.isEmpty(ad.url)) {
            mSplash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
                }
            });
        }
        // Message 0 hides the splash after 2000 ms.
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    private void getWelData() {
        ClientManager.getInstance().get(ApiBook.GetWelData, new ClientManager.ClientResponse<WelResponse>() {
            @Override
            public Type getType() {
                return WelResponse.class;
            }

            @Override
            public void onSucess(WelResponse result) {
                if (result.isResultOk()) {
                    DataMaker dataMaker = DataMaker.getInstance(LoadingActivity.this);
                    dataMaker.setBgList(result.getBgList());
                    // The splash saved here is the one shown on the next start, not now.
                    dataMaker.setSplashAd(result.welcome_page);
                    if (result.ad != null)
                        mHandler.obtainMessage(1, result.ad).sendToTarget();
                }
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onFailed(Request request, IOException e) {
            }
        });
    }
}
