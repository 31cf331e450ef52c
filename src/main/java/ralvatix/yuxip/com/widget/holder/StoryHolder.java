/*
 * Binds a story list row: setData shows the title, author, info and formatted tap count, coloring
 * the title, unit, count and overlay by the entity's jointly_read flag. A click records a tap
 * through UserManager and sends the Handler either a login message or a reading message carrying
 * the story. updateTaps raises the count by sliding the old number up out of place while the
 * overlay slides the new one in from below.
 */
package ralvatix.yuxip.com.widget.holder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.items.StoryEntity;

import com.yuxip.wdtaper.R;

import java.text.DecimalFormat;
import java.util.Random;

public class StoryHolder extends BaseHolder {

    /**
     * Set by setData and read by the click listener, updateTaps and makeSpannable, so each of
     * these needs a bound row.
     */
    StoryEntity   mStoryEntity;
    TextView      hTvTitle, hTvAuth, hTvInfo, hTvUnit, hTvCount, hTvTapAnim;
    private DecimalFormat mFormatCount;
    private SpannableStringBuilder builder;
    private int mRandom;

    public StoryHolder(View view, Handler handler, DecimalFormat formatCount, Typeface textType) {
        super(view, handler);
        this.mFormatCount = formatCount;

        hTvTitle = (TextView) view.findViewById(R.id.tv_story_label);
        hTvAuth = (TextView) view.findViewById(R.id.tv_story_auth);
        hTvInfo = (TextView) view.findViewById(R.id.tv_story_content);
        hTvUnit = (TextView) view.findViewById(R.id.tv_story_unit);
        hTvCount = (TextView) view.findViewById(R.id.tv_story_taps);
        hTvTapAnim = (TextView) view.findViewById(R.id.tv_story_anim);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHandler != null) {
                    if(UserManager.instance().addTapStory(mStoryEntity.id)) {
                        mHandler.sendEmptyMessage(ConstantValue.Msg_Act_Login);
                    } else {
                        mHandler.obtainMessage(ConstantValue.Msg_Act_Reading, mStoryEntity).sendToTarget();
                    }
                }
            }
        });
        // Random.nextInt() can be negative, so the remainder ranges from -2 to 2 and mRandom from
        // 1 to 5; for example -7 % 3 is -1, giving 2.
        mRandom = new Random().nextInt() % 3 + 3;
    }

    public String getId() {
        return mStoryEntity != null ? mStoryEntity.id : "";
    }

    public void setData(StoryEntity entity, int random) {
        this.mStoryEntity = entity;
        hTvTitle.setText("─── " + entity.name);
        hTvAuth.setText(entity.author);
        hTvInfo.setText(entity.info);
        hTvCount.setText(mFormatCount.format(entity.taps));
        // A jointly_read value of 1 gives all four views one shared color. Any other value uses
        // one color for the title and another for the unit, count and overlay.
        if (entity.jointly_read == 1) {
            hTvTitle.setTextColor(Color.parseColor("#FFF2A858"));
            hTvUnit.setTextColor(Color.parseColor("#FFF2A858"));
            hTvCount.setTextColor(Color.parseColor("#FFF2A858"));
            hTvTapAnim.setTextColor(Color.parseColor("#FFF2A858"));
        } else {
            hTvTitle.setTextColor(Color.parseColor("#FF91B0B9"));
            hTvUnit.setTextColor(Color.parseColor("#FF888888"));
            hTvCount.setTextColor(Color.parseColor("#FF888888"));
            hTvTapAnim.setTextColor(Color.parseColor("#FF888888"));
        }
    }

    public boolean updateTaps(final int taps) {
        // The same rule as the card: only a larger count changes anything, and an equal or lower
        // one returns false.
        boolean changed = mStoryEntity.taps < taps;
        if (changed) {
            mStoryEntity.taps = taps;
            hTvCount.clearAnimation();
            hTvTapAnim.clearAnimation();
            hTvTapAnim.setText(mFormatCount.format(taps));
            // Both slides move one count-view height in 500 ms. The count goes from 0 up to minus
            // its height while the overlay comes from plus that height to 0, so the new number
            // takes the old one's place.
            ObjectAnimator animTranY1 = ObjectAnimator.ofFloat(hTvCount, "translationY", 0, -hTvCount.getHeight());
            animTranY1.setDuration(500);
            ObjectAnimator animTranY2 = ObjectAnimator.ofFloat(hTvTapAnim, "translationY", hTvCount.getHeight(), 0);
            animTranY2.setDuration(500);
            AnimatorSet set = new AnimatorSet();
            set.play(animTranY2).with(animTranY1);
            set.start();
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the slide finishes, the real count takes the new number back in its
                    // place and the overlay is emptied, so a reused row shows its own count.
                    hTvCount.setText(mFormatCount.format(taps));
                    hTvCount.setTranslationY(0);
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

    // Makes some characters of every group of mRandom characters transparent, depending on random
    private void makeSpannable(int random) {
        builder = new SpannableStringBuilder(mStoryEntity.info);
        for (int i = 0; i < builder.length(); i+=mRandom) {
            for (int j = 0; j < mRandom; j++) {
                // Worked example with mRandom 3: the test becomes j + 1 > random. Random 0 hides
                // all three characters of each group, random 1 hides positions 1 and 2, random 2
                // hides only position 2, and random 3 or more hides none. The second test stops at
                // the end of the text.
                if (j + 4 - mRandom > random && i+j < builder.length()) {
                    ForegroundColorSpan color = new ForegroundColorSpan(Color.TRANSPARENT);
                    builder.setSpan(color, i+j, i+j+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        hTvInfo.setText(builder);
    }
}
