/*
 * Shows a list of stories that loads 20 at a time from a web endpoint, with a typed-out title and
 * a staged reveal of the first rows on entry. One Handler drives three flows. Message 0 appends
 * delivered pages and ticks the reveal counter that getItemCount reads. Message 10 gathers the ids
 * of attached story rows for a tap-count request, and message 11 feeds the returned counts to
 * those rows over timed passes. The footer row pulls the next page through getSuggestList, whose
 * mCurrentIndex and mRequestIndex pair blocks duplicate requests and allows retries, and onResume
 * rotates the host activity's background from a stored list.
 */
package ralvatix.yuxip.com.frag;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.entity.items.TypeEntity;
import ralvatix.yuxip.com.entity.response.ListResponse;
import ralvatix.yuxip.com.entity.response.UptapResponse;
import ralvatix.yuxip.com.tapper.LoadingActivity;
import ralvatix.yuxip.com.widget.holder.BaseHolder;
import ralvatix.yuxip.com.widget.holder.StoryHolder;

import com.squareup.okhttp.Request;
import com.yuxip.wdtaper.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment extends BaseFragment{

    /**
     * Icon marked selected while the app bar is fully expanded, set from the offset listener in
     * initView.
     */
    private ImageView mScrollStatus;
    /**
     * True while the app bar offset is 0; it is kept across view recreation, so initView collapses
     * the new bar if the list had been scrolled away from the top.
     */
    private boolean mListTop = true;
    private CardAdapter mAdapter;
    private RecyclerView mListView;
    /**
     * Has-more flag from the last successful page; decides whether binding the footer loads
     * another page or shows the end text.
     */
    private boolean mListMore = true;
    /**
     * Index of the last page loaded successfully, -1 before any.
     */
    private int mCurrentIndex = -1;
    /**
     * Page index currently requested, reset to mCurrentIndex on failure so the same page can be
     * asked for again. Example: with mCurrentIndex 0, binding the footer requests page 1 and sets
     * this to 1, so a second bind before the reply returns early.
     */
    private int mRequestIndex = -1;
    // number of items revealed one by one before the whole list is shown
    private int mIndex = 0;
    private EditText mTopTitle;
    private ArrayList<StoryEntity> mListData = new ArrayList<>();
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reveal example: ticks 400 ms apart raise mIndex 0, 1, 2, 3, 4, 5, so
                // getItemCount shows 1, 2, 3, 4 rows and then the whole list plus the footer; the
                // tick that finds mIndex already at 5 only refreshes and sends no further tick.
                case 0: {
                    if(msg.obj!=null) {
                        mListData.addAll((List<StoryEntity>) msg.obj);
                    }
                    // While the reveal runs, a page is only appended here: the empty ticks started
                    // by showTitle show it. After the reveal, a page is shown at once.
                    if (msg.obj != null && mIndex < 5)
                        break;
                    // Once the title field holds four characters, it stops taking focus.
                    if(mTopTitle.getText().length()==4)
                        mTopTitle.setFocusable(false);
                    if (mIndex < 5) {
                        mIndex++;
                        sendEmptyMessageDelayed(0, 400);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
                // Fired 200 ms after the last row attach (see onViewAttachedToWindow), so a burst
                // of attaches during a scroll yields one tap request for all attached rows.
                case 10:
                    List<String> stringList = mAdapter.getUpdateId();
                    if (stringList != null && stringList.size() > 0)
                        getUpdate(stringList);
                    break;
                // Walks attached story rows, handing each its count from the map and removing that
                // entry; a pass stops at the first row whose updateTaps returns true, leaving the
                // rest for the next pass 1000 ms later.
                case 11: {
                    // A null payload is the 2-second placeholder posted below; while it waits,
                    // hasMessages(11) is true, which keeps onViewAttachedToWindow from starting a
                    // new round.
                    if (msg.obj == null)
                        return;
                    Map<String, Integer> tapList = (Map<String, Integer>) msg.obj;
                    boolean getNew = false;
                    // When the fragment is not resumed nothing matches, so the remaining counts
                    // are dropped and only the placeholder is posted.
                    if (isResumed()) {
                        List<BaseHolder> holderList = mAdapter.getCurrentHolders();
                        for (BaseHolder holder : holderList) {
                            if (holder instanceof StoryHolder) {
                                String id = ((StoryHolder) holder).getId();
                                if (tapList.containsKey(id)) {
                                    getNew = true;
                                    if (((StoryHolder) holder).updateTaps(tapList.remove(id)))
                                        break;
                                }
                            }
                        }
                    }
                    // The shrinking map is re-posted while it still matched a row; once no row
                    // matches, the leftover entries are discarded.
                    if (getNew)
                        sendMessageDelayed(obtainMessage(11, tapList), 1000);
                    else
                        sendEmptyMessageDelayed(11, 2000);
                }
                break;
            }
        }
    };
    /**
     * Text typed into the title field one character at a time by showTitle.
     */
    private String mTitle="乌冬轻读";


    @Override
    protected void initData() {
        mAdapter = new CardAdapter();
    }

    @Override
    protected void initView(LayoutInflater inflater) {
        mMain = inflater.inflate(R.layout.frag_news_list, null);
        mTopTitle=(EditText) mMain.findViewById(R.id.tv_main_title);
        mScrollStatus = (ImageView) mMain.findViewById(R.id.iv_scroll_status);
        AppBarLayout bar = (AppBarLayout) mMain.findViewById(R.id.abl_main_title);
        if(!mListTop)
            bar.setExpanded(false);
        bar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Offset 0 means fully expanded; scrolling the bar up gives a negative offset.
                mListTop = i == 0;
                mScrollStatus.setSelected(mListTop);
            }
        });
        // setElevation exists only from API 21.
        if(Build.VERSION.SDK_INT>=21)
            bar.setElevation(0f);
        mListView = (RecyclerView) mMain.findViewById(R.id.rv_main_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        mListView.setItemAnimator(animator);
        mListView.setAdapter(mAdapter);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The list layout stays hidden until showTitle types the fourth title character; page 0 is
        // requested only while mListData is empty, so later view rebuilds keep the loaded pages.
        if (mListData.isEmpty()) {
            getSuggestList(0);
            mMain.findViewById(R.id.rl_layout_news).setVisibility(View.INVISIBLE);
        }
   }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
        DataMaker dataHelper=DataMaker.getInstance(getActivity());
        List<String> bgList=dataHelper.getBgList();
        // Picks a background different from the last one whenever there are at least two: the
        // offset is the current minute modulo size, with 0 bumped to 1, so it falls in 1..size-1.
        // Example: size 3, last at 1, minute 8 gives p 2, index 3, and 3 % 3 selects entry 0.
        if(bgList!=null && !bgList.isEmpty()){
            int index=0;
            int size=bgList.size();
            String oldUrl=dataHelper.getLastBg();
            // If the last background is absent or there is only one, entry 0 is used.
            if(size>1 && bgList.contains(oldUrl)) {
                index=bgList.indexOf(oldUrl);
                int p=Calendar.getInstance().get(Calendar.MINUTE)%size;
                if(p==0)
                    index++;
                else
                    index+=p;
            }
            // The choice is stored even when the activity is gone, so the next resume rotates from
            // it.
            dataHelper.setLastBg(bgList.get(index % size));
            if(getActivity()!=null)
                ((LoadingActivity)getActivity()).bgChange(bgList.get(index % size));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Requests counts for this one row right away, unless a batched message 10 is already pending.
     */
    public void updateHolder(String id) {
        if (!mHandler.hasMessages(10)) {
            ArrayList<String> idList = new ArrayList<>();
            idList.add(id);
            getUpdate(idList);
        }
    }

    private void getSuggestList(final int index) {
        // Skips pages already loaded and the page already in flight; see mRequestIndex.
        if (index <= mCurrentIndex || mRequestIndex == index)
            return;
        mRequestIndex = index;
        ClientManager.getInstance().get("http://reader.example/api/novel/list?count=20&index=" + index, new ClientManager.ClientResponse<ListResponse>() {
            @Override
            public Type getType() {
                return ListResponse.class;
            }

            @Override
            public void onSucess(ListResponse result) {
                if (result.isResultOk()) {
                    // The page reaches the list 1000 ms later, but mListMore and mCurrentIndex
                    // change now.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(0, result.list),1000);
                    mListMore = result.hasMoreData();
                    mCurrentIndex = mRequestIndex;
                } else {
                    // A non-ok result or a transport error frees the page for a retry on the next
                    // footer bind.
                    mRequestIndex = mCurrentIndex;
                }
            }

            @Override
            public void onError(int code, String msg) {
                mRequestIndex = mCurrentIndex;
            }

            @Override
            public void onFailed(Request request, IOException e) {
                mRequestIndex = mCurrentIndex;
            }
        });
    }

    /**
     * ids must not be empty: with none, the trailing-comma trim calls substring(0, -1), which
     * throws. Example: ids a and b are sent as "a,b".
     */
    private void getUpdate(List<String> ids) {
        StringBuilder idStr = new StringBuilder();
        for (String id : ids) {
            idStr.append(id).append(',');
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("ids", idStr.substring(0, idStr.length() - 1));
        ClientManager.getInstance().postJson("http://reader.example/api/novel/curr/taps", params, new ClientManager.ClientResponse<UptapResponse>() {
            @Override
            public Type getType() {
                return UptapResponse.class;
            }

            @Override
            public void onSucess(UptapResponse result) {
                // Counts reach message 11 after 500 ms as a map from id to count.
                if (result.isResultOk()&&result.taps!=null) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(11, result.taps),500);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onFailed(Request request, IOException e) {
            }
        });
    }


    private class CardAdapter extends RecyclerView.Adapter<BaseHolder> {

        /**
         * Groups thousands for the holders, e.g. 1234567 becomes 1,234,567.
         */
        private DecimalFormat mFormatCount = new DecimalFormat("###,###");
        /**
         * Holders currently attached to the window; message 10 reads their ids and message 11
         * updates them.
         */
        private ArrayList<BaseHolder> mCurrentViews = new ArrayList<>();
        private Typeface mTypeFace;

        public CardAdapter() {
            // The font comes from the activity's assets, so the adapter must be built while an
            // activity is attached.
            mTypeFace=Typeface.createFromAsset(getActivity().getAssets(), "title.ttf");
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder baseHolder;
            // Every view type other than the card type gets the footer layout.
            if (viewType == TypeEntity.Type.TypeCard.getValue()) {
                baseHolder = new StoryHolder(LayoutInflater.from(getActivity()).
                        inflate(R.layout.layout_item_story, parent, false), mActListener,mFormatCount,mTypeFace);
                if(mCurrentViews.contains(baseHolder))
                    mCurrentViews.add(baseHolder);
            } else {
                baseHolder = new BaseHolder(LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_more, parent, false), null);
            }
            return baseHolder;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            if (holder instanceof StoryHolder) {
                // Fades in only the newest revealed row, with a duration that shrinks with the
                // step: 950 ms at mIndex 1 and 800 ms at mIndex 4.
                if(mIndex<5&&position==mIndex-1){
                    final Animator animator= ObjectAnimator.ofFloat(holder.itemView,"alpha",0,1);
                    animator.setDuration(1000-mIndex*50);
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.start();
                }
                ((StoryHolder) holder).setData(mListData.get(position),0);
            } else {
                // Binding the footer is what loads the next page; getSuggestList ignores repeat
                // binds for a page already loaded or in flight.
                if (mListMore) {
                    getSuggestList(mCurrentIndex + 1);
                    holder.findView(R.id.tv_more_text).setVisibility(View.GONE);
                    holder.findView(R.id.pb_more_load).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.tv_more_text).setVisibility(View.VISIBLE);
                    holder.findView(R.id.pb_more_load).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the data, including the footer, report type 1.
            return position < mListData.size()?mListData.get(position).getTypeValue():1;
        }

        @Override
        public void onViewAttachedToWindow(BaseHolder holder) {
            if (holder instanceof StoryHolder) {
                // The contains check keeps a re-attached holder from being listed twice.
                if (!mCurrentViews.contains(holder))
                    mCurrentViews.add(holder);
                // While a message 11 is queued (a round of updates or its 2-second placeholder),
                // no new request is scheduled; otherwise message 10 is pushed back to 200 ms after
                // this attach.
                if(!mHandler.hasMessages(11)) {
                    mHandler.removeMessages(10);
                    mHandler.sendEmptyMessageDelayed(10, 200);
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(BaseHolder holder) {
            mCurrentViews.remove(holder);
        }

        /**
         * Returns null, not an empty list, when no holder is attached.
         */
        public List<String> getUpdateId() {
            List<String> idList = null;
            if (mCurrentViews.size() > 0){
                idList = new ArrayList<>();
                for (BaseHolder holder : mCurrentViews) {
                    if (holder instanceof StoryHolder)
                        idList.add(((StoryHolder) holder).getId());
                }
            }
            return idList;
        }

        public List<BaseHolder> getCurrentHolders() {
            // Returns the live list, which message 11 walks directly.
            return mCurrentViews;
        }

        @Override
        public int getItemCount() {
            // Empty data shows nothing; during the reveal only mIndex rows show, and afterwards
            // all items plus one footer row.
            return mListData.isEmpty()?0:mIndex<5?mIndex:mListData.size()+1;
        }
    }

    private void showTitle(){
        // An empty field means the title has not been typed yet. Tasks start 2000 ms after the
        // call and run 300 ms apart, and each reads the current length and adds the next
        // character, so each advances the text by one step whichever runs first.
        if(mTopTitle.getText().length()==0){
            for(int i=0;i<mTitle.length();i++)
                mTopTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int textLength=mTopTitle.getText().length();
                        if(textLength<mTitle.length()){
                            mTopTitle.setText(mTitle.substring(0,textLength+1));
                            // Keeps the cursor after the last typed character.
                            mTopTitle.setSelection(textLength + 1);
                            // textLength 3 means this step writes the fourth character, the last
                            // of the current title: the list layout appears and the first reveal
                            // tick is sent 400 ms later.
                            if(textLength==3){
                                mMain.findViewById(R.id.rl_layout_news).setVisibility(View.VISIBLE);
                                mTopTitle.setKeyListener(null);
                                mHandler.sendEmptyMessageDelayed(0,400);
                            }
                        }
                    }
                },i*300+2000);
        }else{
            // On later resumes the title is already there, so the field is only locked; no reveal
            // tick is sent from here.
            mTopTitle.setFocusable(false);
            mTopTitle.setKeyListener(null);
        }

    }
}
