/*
 * Builds a full-width dialog pinned to the bottom of the screen from layout_set_gender. The close
 * icon is the only control wired here, and any dismissal posts Msg_Read_Back to the handler.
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

import com.yuxip.wdtaper.R;

public class SetGenderDialog extends SimpleDialog {

    private Handler mHandler;
    public SetGenderDialog(Activity act, Handler handler) {
        super(act, R.layout.layout_set_gender);

        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        DisplayMetrics metric = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWindow.setLayout(metric.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        // The close icon dismisses through SimpleDialog, which then calls onDialogDismiss.
        mDialog.findViewById(R.id.iv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Assigning the handler after wiring the listener is fine, since it is only read when the
        // dialog is dismissed, after construction.
        mHandler = handler;
    }

    @Override
    protected void onDialogDismiss() {
        mHandler.sendEmptyMessage(ConstantValue.Msg_Read_Back);
    }
}
