/*
 * Binds a story card: setData fills the title, author, formatted tap count and a background image
 * or placeholder. A click asks UserManager to record a tap on the story; a true result sends a
 * login message, otherwise the story goes out with a reading message. updateTaps later raises the
 * count with a flip animation on an overlay text view, then copies the number into the real count
 * view.
 */
package ralvatix.yuxip.com.widget.holder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.utils.ImageDisplayHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.yuxip.wdtaper.R;

import java.text.DecimalFormat;

public class CardHolder extends BaseHolder {

    /**
     * Set by setData; the click listener and updateTaps both read it, so a card must be bound
     * before either runs.
     */
    StoryEntity   mStoryEntity;
    TextView      hTvTitle, hTvAuth, hTvCount, hTvTapAnim;
    ImageView     hIvBg;
    private DecimalFormat mFormatCount;

    public CardHolder(View view, Handler handler, DecimalFormat formatCount, Typeface textType) {
        super(view, handler);
        this.mFormatCount = formatCount;

        hTvTitle = (TextView) view.findViewById(R.id.tv_card_title);
        hTvAuth = (TextView) view.findViewById(R.id.tv_card_auth);
        TextView hTvTapUnit = (TextView) view.findViewById(R.id.tv_card_tap);

        hTvTitle.setTypeface(textType);
        hTvAuth.setTypeface(textType);
        hTvTapUnit.setTypeface(textType);

        hTvCount = (TextView) view.findViewById(R.id.tv_card_tapcount);
        hTvTapAnim = (TextView) view.findViewById(R.id.tv_card_tapcount_anim);
        hIvBg = (ImageView) view.findViewById(R.id.iv_card_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a Handler the click does nothing, not even recording the tap.
                if (mHandler != null) {
                    if (UserManager.instance().addTapStory(mStoryEntity.id)) {
                        mHandler.sendEmptyMessage(ConstantValue.Msg_Act_Login);
                    } else {
                        mHandler.obtainMessage(ConstantValue.Msg_Act_Reading, mStoryEntity).sendToTarget();
                    }
                }
            }
        });
    }

    public String getId() {
        return mStoryEntity != null ? mStoryEntity.id : "";
    }

    public void setData(StoryEntity entity, DisplayImageOptions options) {
        this.mStoryEntity = entity;
        hTvTitle.setText(entity.name);
        hTvAuth.setText("by " + entity.author);
        hTvCount.setText(mFormatCount.format(entity.taps));
        // With no cover URL the placeholder is set explicitly, so a reused card never keeps the
        // previous story's image.
        if(!TextUtils.isEmpty(entity.surface_plot)) {
            ImageDisplayHelper.instance().display(entity.surface_plot, hIvBg, options);
        } else {
            hIvBg.setImageResource(R.mipmap.ic_card_loading);
        }
    }

    /**
     * Only ever raises the count. A count equal to or below the stored taps changes nothing and
     * returns false.
     */
    public boolean updateTaps(final int taps) {
        boolean changed = mStoryEntity.taps < taps;
        if (changed) {
            mStoryEntity.taps = taps;
            hTvTapAnim.clearAnimation();
            hTvTapAnim.setText(mFormatCount.format(taps));
            // The overlay pivots at three quarters of the count view's height, computed in
            // integers: a 40 px count gives pivot 30, so the flip hinges near its lower edge.
            hTvTapAnim.setPivotY(hTvCount.getHeight() * 3 / 4);
            AnimatorSet set = new AnimatorSet();
            // The overlay swings from -120 degrees about the X axis to flat in 500 ms while fading
            // from 0.6 to full alpha over 600 ms, so the fade ends 100 ms after the turn.
            ObjectAnimator animRotationX = ObjectAnimator.ofFloat(hTvTapAnim, "rotationX", -120, 0);
            animRotationX.setDuration(500);
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(hTvTapAnim, "alpha", 0.6F, 1F);
            animAlpha.setDuration(600);
            set.play(animRotationX).with(animAlpha);
            set.start();
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Until the animation ends the real count keeps the old number beneath the
                    // overlay; here it takes the new one and the overlay is emptied.
                    hTvCount.setText(mFormatCount.format(taps));
                    hTvTapAnim.setText("");
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        return changed;
    }
}
