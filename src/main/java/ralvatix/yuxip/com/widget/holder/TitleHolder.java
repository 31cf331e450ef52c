/*
 * Types out a fixed title one character at a time on the row's view, then sends the Handler
 * Msg_Title_Show once the title is complete.
 */
package ralvatix.yuxip.com.widget.holder;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;

import com.yuxip.wdtaper.R;

public class TitleHolder extends BaseHolder {

    TextView hTvTitle;
    private String title = "乌冬轻读";

    public TitleHolder(View itemView, Handler handler) {
        super(itemView, handler);
        hTvTitle = (TextView) itemView.findViewById(R.id.tv_title);
    }

    public void startShow() {
        hTvTitle.requestFocus();
        hTvTitle.setText("");
        for (int i = 0; i < title.length(); i++) {
            // Posts one step per character at 2000 + i*500 ms, so the four-character title appears
            // at 2, 2.5, 3 and 3.5 seconds.
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setText();
                }
            }, 2000+i*500);
        }
    }

    private void setText() {
        int length = hTvTitle.getText().length();
        hTvTitle.clearFocus();
        if (length < title.length()) {
            hTvTitle.setText(title.substring(0, length+1));
            // Only the step that writes the last character sends Msg_Title_Show; a step that finds
            // the title already full changes nothing.
            if (length == title.length()-1 && mHandler != null) mHandler.sendEmptyMessage(ConstantValue.Msg_Title_Show);
        }
    }
}
