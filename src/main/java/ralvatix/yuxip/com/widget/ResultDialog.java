/*
 * Shows a share-result popup that spans the screen width, with a title, an optional image,
 * optional text and one button that may open a link. The constructor wires the close icon, and
 * setData fills the views. Every dismissal, whether from the close icon, the button or a tap
 * outside, reaches onDialogDismiss through SimpleDialog and posts Msg_Read_Back to the handler.
 */
package ralvatix.yuxip.com.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.entity.items.ShareEntity;
import ralvatix.yuxip.com.utils.ImageDisplayHelper;

import com.yuxip.wdtaper.R;

/**
 * 分享结果
 */
public class ResultDialog extends SimpleDialog {

    private TextView mTitle;
    private TextView mContent;
    private TextView mBtn;
    private ImageView mImg;

    /**
     * Receives Msg_Read_Back on each dismissal; onDialogDismiss calls it without a null check.
     */
    private Handler mHandler;

    /**
     * Width is the full screen width; the height wraps the content.
     */
    public ResultDialog(Activity act, Handler handler){
        super(act, R.layout.layout_share_result);

        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        DisplayMetrics metric = new DisplayMetrics();
        // The default display's metrics give its width in pixels, and the dialog window is
        // stretched to match.
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWindow.setLayout(metric.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        mHandler = handler;

        mTitle = (TextView)mDialog.findViewById(R.id.tv_share_title);
        mContent = (TextView)mDialog.findViewById(R.id.tv_share_content);
        mBtn = (TextView)mDialog.findViewById(R.id.tv_share_btn);
        mImg = (ImageView)mDialog.findViewById(R.id.iv_share_img);

        mDialog.findViewById(R.id.iv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * 设置数据
     */
    public void setData(ShareEntity data){
        //title
        mTitle.setText(data.title);
        //picture
        if(TextUtils.isEmpty(data.img)){
            // With no image url, the ImageView is hidden with GONE, so it takes no space.
            mImg.setVisibility(View.GONE);
        }else{
            mImg.setVisibility(View.VISIBLE);
            // Goes through the helper's animated path, which sets the bitmap via its listener when
            // loading ends.
            ImageDisplayHelper.instance().display(data.img, mImg);
        }
        //content
        if(TextUtils.isEmpty(data.content)){
            mContent.setVisibility(View.GONE);
        }else{
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(data.content);
        }
        //button
        mBtn.setText(data.btn_title);
        // The click handler reads the tag at click time, so the url from the latest setData call
        // decides what opens.
        if(TextUtils.isEmpty(data.url)){
            mBtn.setTag(null);
        }else{
            mBtn.setTag(data.url);
        }
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(view.getTag() != null){
                    // An ACTION_VIEW intent with the parsed url is started from the dialog's
                    // context, which is built on the activity passed in.
                    mDialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(view.getTag().toString())));
                }

                // Runs whether or not a link was opened, so every button tap also posts
                // Msg_Read_Back.
                dismiss();
            }
        });
    }

    @Override
    protected void onDialogDismiss() {
        mHandler.sendEmptyMessage(ConstantValue.Msg_Read_Back);
    }
}
