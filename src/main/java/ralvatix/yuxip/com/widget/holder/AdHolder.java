/*
 * Binds an ad row: the text comes from the entity's content read through the Encryptor, and an
 * image is loaded only when the entity has an ad image URL.
 */
package ralvatix.yuxip.com.widget.holder;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvatix.yuxip.com.entity.items.ContentEntity;
import ralvatix.yuxip.com.utils.Encryptor;
import ralvatix.yuxip.com.utils.ImageDisplayHelper;

import com.yuxip.wdtaper.R;

public class AdHolder extends BaseHolder {

    private ImageView mImg;
    private TextView  mContent;

    public AdHolder(View itemView, Handler handler) {
        super(itemView, handler);
        mImg = (ImageView) itemView.findViewById(R.id.iv_item_ad);
        mContent = (TextView) itemView.findViewById(R.id.tv_item_ad);
    }

    public void setData(ContentEntity data, Encryptor encryptor) {
        mContent.setText(data.getContent(encryptor));
        String url = data.getAdImg();
        // A null or empty URL collapses the image with GONE. The else branch sets VISIBLE again
        // because a reused row may still carry the earlier hidden state.
        if(TextUtils.isEmpty(url)) {
            mImg.setVisibility(View.GONE);
        } else {
            mImg.setVisibility(View.VISIBLE);
            ImageDisplayHelper.instance().display(url, mImg);
        }
    }
}
