/*
 * Base class for the app's dialogs: it builds an Android Dialog with the Dialog_Fullscreen style
 * and the given layout, and exposes it to subclasses as mDialog for sizing and finding views. Any
 * dismissal runs onDialogDismiss, which subclasses override. show and dismiss check the current
 * state first, so calling either twice does nothing.
 */
package ralvatix.yuxip.com.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.yuxip.wdtaper.R;

public class SimpleDialog {

	protected Dialog mDialog;

	public SimpleDialog(Activity act, int layoutId) {
		// Subclass constructors run after this, so mDialog already exists when they size its
		// window.
		mDialog = new Dialog(act, R.style.Dialog_Fullscreen);
		mDialog.setContentView(layoutId);
		mDialog.setCanceledOnTouchOutside(true);
		// The listener fires on every dismissal, including dismiss(), a tap outside and a back
		// press, because a cancel also dismisses.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });
	}

	public View findView(int id) {
		return mDialog.findViewById(id);
	}

	public void show() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public boolean isDialogShow() {
		return mDialog != null ? mDialog.isShowing() : false;
	}

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	protected void onDialogDismiss() {

    }

}
