/*
 * Base fragment whose onCreateView calls initData, then initView, and returns whatever view
 * initView stored in mMain, so subclasses override initView to supply their own layout.
 */
package ralvatix.yuxip.com.frag;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yuxip.wdtaper.R;

public class BaseFragment extends Fragment {
    protected Handler mActListener;
    protected View mMain;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        initView(inflater);
        return mMain;
    }

    protected void initData() {

    }

    protected void initView(LayoutInflater inflater) {
        // Inflated with no parent, so layout params from a container are not applied.
        mMain = inflater.inflate(R.layout.frag_main_list, null);
    }

    public void setActListener(Handler mHandler) {
        this.mActListener = mHandler;
    }

    protected void finish(){
        // Pops the back stack if it has an entry; with nothing to pop, finishes the host activity
        // when still attached.
        if(!getFragmentManager().popBackStackImmediate()){

            if(null != getActivity())getActivity().finish();
        }
    }
}
