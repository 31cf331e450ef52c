/*
 * Shows a bottom sheet of share targets. Each target icon posts Msg_Share_Select with the matching
 * SHARE_MEDIA value as obj and leaves the sheet open. The back icon posts Msg_Share_Select with no
 * obj and then dismisses, so the handler can tell a choice from a back press by whether obj is
 * null. Every dismissal also posts Msg_Read_Back.
 */
package ralvatix.yuxip.com.widget;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ralvatix.yuxip.com.datas.ConstantValue;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yuxip.wdtaper.R;

public class ShareDialog extends SimpleDialog implements View.OnClickListener {

    private Handler mHandler;

    public ShareDialog(Activity act, Handler handler) {
        super(act,R.layout.layout_share_board);

        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        DisplayMetrics metric = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWindow.setLayout(metric.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        // The dialog itself handles clicks on all six icons and switches on the view id in
        // onClick.
        mDialog.findViewById(R.id.iv_mine_back).setOnClickListener(this);

        mDialog.findViewById(R.id.iv_share_fc).setOnClickListener(this);
        mDialog.findViewById(R.id.iv_share_wx).setOnClickListener(this);
        mDialog.findViewById(R.id.iv_share_qq).setOnClickListener(this);
        mDialog.findViewById(R.id.iv_share_qz).setOnClickListener(this);
        mDialog.findViewById(R.id.iv_share_wb).setOnClickListener(this);

        mHandler = handler;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.iv_share_fc:
                // Nothing here closes the sheet after a target is picked.
                mHandler.obtainMessage(ConstantValue.Msg_Share_Select, SHARE_MEDIA.WEIXIN_CIRCLE).sendToTarget();
                break;

            case R.id.iv_share_wx:
                mHandler.obtainMessage(ConstantValue.Msg_Share_Select, SHARE_MEDIA.WEIXIN).sendToTarget();
                break;

            case R.id.iv_share_qq:
                mHandler.obtainMessage(ConstantValue.Msg_Share_Select, SHARE_MEDIA.QQ).sendToTarget();
                break;

            case R.id.iv_share_qz:
                mHandler.obtainMessage(ConstantValue.Msg_Share_Select, SHARE_MEDIA.QZONE).sendToTarget();
                break;

            case R.id.iv_share_wb:
                mHandler.obtainMessage(ConstantValue.Msg_Share_Select, SHARE_MEDIA.SINA).sendToTarget();
                break;

            case R.id.iv_mine_back:
                // An empty message has a null obj. The back icon therefore delivers
                // Msg_Share_Select, then Msg_Read_Back from the dismissal.
                mHandler.sendEmptyMessage(ConstantValue.Msg_Share_Select);
                dismiss();
                break;
        }

    }

    @Override
    protected void onDialogDismiss() {
        mHandler.sendEmptyMessage(ConstantValue.Msg_Read_Back);
    }
}
