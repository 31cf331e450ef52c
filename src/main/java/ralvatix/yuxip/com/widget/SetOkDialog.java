/*
 * Shows a full-width confirmation dialog with settable text, a close icon and a share button.
 * Pressing share posts Msg_Share_Click and then dismisses, so the handler gets Msg_Share_Click
 * followed by Msg_Read_Back. Closing by other means posts only Msg_Read_Back.
 */
package ralvatix.yuxip.com.widget;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;

import com.yuxip.wdtaper.R;

public class SetOkDialog extends SimpleDialog {

    private Handler mHandler;
    public SetOkDialog(Activity act, Handler handler) {
        super(act, R.layout.layout_set_ok);


        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        DisplayMetrics metric = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWindow.setLayout(metric.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        mDialog.findViewById(R.id.iv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mDialog.findViewById(R.id.tv_dialog_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sent before dismiss so the handler sees the share request ahead of the
                // Msg_Read_Back that dismissal posts.
                mHandler.sendEmptyMessage(ConstantValue.Msg_Share_Click);
                dismiss();
            }
        });

        // The click listeners read mHandler only when tapped, so assigning it last still sets it
        // before any tap.
        mHandler = handler;
    }

    /**
     * Looks the view up on each call, so this works whether or not the dialog is showing.
     */
    public void setTextShow(String text){
        TextView view = (TextView)mDialog.findViewById(R.id.tv_share_text);
        view.setText(text);
    }

    @Override
    protected void onDialogDismiss() {
        mHandler.sendEmptyMessage(ConstantValue.Msg_Read_Back);
    }
}
