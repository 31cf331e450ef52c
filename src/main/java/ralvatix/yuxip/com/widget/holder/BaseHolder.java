/*
 * Shared RecyclerView holder base that keeps the Handler subclasses send messages to, with helpers
 * to set a row-wide click listener and find child views.
 */
package ralvatix.yuxip.com.widget.holder;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseHolder extends RecyclerView.ViewHolder {

    protected Handler mHandler;

    public BaseHolder(View itemView, Handler handler) {
        super(itemView);
        mHandler = handler;
    }

    public void setOnItemClick(View.OnClickListener click) {
        itemView.setOnClickListener(click);
    }

    public View findView(int id) {
        return itemView.findViewById(id);
    }
}
