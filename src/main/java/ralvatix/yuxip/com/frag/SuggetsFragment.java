/*
 * Shows a list of story cards loaded from a web endpoint two at a time, with a footer row that
 * loads the next page when bound and a timed loop that refreshes the tap counts of visible cards.
 * A caller may seed the first page through setList before initData; otherwise initData requests
 * page 0. One Handler serves three messages: 0 appends a delivered page and refreshes the adapter,
 * 10 collects the ids of attached cards for a tap-count request, and 11 applies the returned
 * counts over passes spaced 1000 ms apart. mCurrentIndex and mRequestIndex together keep the
 * footer from asking for a page twice and let a failed page be retried.
 */
package ralvatix.yuxip.com.frag;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.entity.response.ListResponse;
import ralvatix.yuxip.com.entity.response.UptapResponse;
import ralvatix.yuxip.com.widget.holder.BaseHolder;
import ralvatix.yuxip.com.widget.holder.CardHolder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.Request;
import com.yuxip.wdtaper.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggetsFragment extends BaseFragment {
    private CardAdapter mAdapter;
    /**
     * Has-more flag from the last page; decides whether the footer loads more or shows the end
     * text.
     */
    private boolean mListMore = true;
    /**
     * Last page loaded, -1 before any; setList sets it to 0, so the footer next asks for page 1.
     */
    private int mCurrentIndex = -1;
    /**
     * Page in flight; it equals mCurrentIndex when idle and is reset to it after a failure, so the
     * page can be requested again.
     */
    private int mRequestIndex = -1;
    private RecyclerView mListView;
    private ArrayList<StoryEntity> mListData = new ArrayList<>();
    /**
     * Image options passed to every card: a placeholder while loading, with memory and disk
     * caching.
     */
    private DisplayImageOptions mOptions;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Pages are shown as soon as they arrive; this list has no staged reveal.
                case 0: {
                    if(msg.obj!=null) {
                        mListData.addAll((List<StoryEntity>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
                // Runs 200 ms after the last card attach, covering every attached card in one
                // request.
                case 10:
                    List<String> stringList = mAdapter.getUpdateId();
                    if (stringList != null && stringList.size() > 0)
                        getUpdate(stringList);
                    break;
                // Each pass removes matched ids from the map and stops at the first card whose
                // updateTaps returns true; the rest is re-posted 1000 ms later.
                case 11: {
                    // A null payload is the 2-second placeholder below; while it is queued,
                    // onViewAttachedToWindow starts no new request.
                    if (msg.obj == null)
                        return;
                    Map<String, Integer> tapList = (Map<String, Integer>) msg.obj;
                    boolean getNew = false;
                    if (isResumed()) {
                        List<BaseHolder> holderList = mAdapter.getCurrentHolders();
                        for (BaseHolder holder : holderList) {
                            if (holder instanceof CardHolder) {
                                String id = ((CardHolder) holder).getId();
                                if (tapList.containsKey(id)) {
                                    getNew = true;
                                    if (((CardHolder) holder).updateTaps(tapList.remove(id)))
                                        break;
                                }
                            }
                        }
                    }
                    // Once no attached card matches, or the fragment is not resumed, the leftover
                    // counts are dropped.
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
     * Must run before initData to stop the page-0 request there; the seeded list counts as page 0.
     */
    public void setList(List<StoryEntity> list, boolean hasMore) {
        mListData.addAll(list);
        mListMore = hasMore;
        mCurrentIndex = 0;
    }

    @Override
    protected void initData() {
        mAdapter = new CardAdapter();
        mOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.mipmap.ic_card_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();
        // Data seeded through setList skips the first request.
        if (mListData.isEmpty()) {
            getSuggestList(0);
        }
    }

    @Override
    protected void initView(LayoutInflater inflater) {
        super.initView(inflater);
        mListView = (RecyclerView) mMain.findViewById(R.id.rv_main_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setItemAnimator(new DefaultItemAnimator());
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
    }

    /**
     * Immediate request for one card, unless a batched message 10 is pending.
     */
    public void updateHolder(String id) {
        if (!mHandler.hasMessages(10)) {
            ArrayList<String> idList = new ArrayList<>();
            idList.add(id);
            getUpdate(idList);
        }
    }

    private void getSuggestList(final int index) {
        // Returns for pages already loaded or already in flight. Example: with mCurrentIndex 0 and
        // page 1 requested, a second footer bind returns here until the reply arrives.
        if (index <= mCurrentIndex || mRequestIndex == index)
            return;
        mRequestIndex = index;
        ClientManager.getInstance().get("http://reader.example/api/novel/list?count=2&index=" + index, new ClientManager.ClientResponse<ListResponse>() {
            @Override
            public Type getType() {
                return ListResponse.class;
            }

            @Override
            public void onSucess(ListResponse result) {
                if (result.isResultOk()) {
                    // The page goes to the handler at once, without a delay.
                    mHandler.obtainMessage(0, result.list).sendToTarget();
                    mListMore = result.hasMoreData();
                    mCurrentIndex = mRequestIndex;
                } else {
                    // Frees the page for a retry on the next footer bind.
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
     * ids must be non-empty, since the trailing-comma trim would call substring(0, -1). Ids x and
     * y go out as "x,y".
     */
    private void getUpdate(List<String> ids) {
        StringBuilder idStr = new StringBuilder();
        for (String id : ids)
            idStr.append(id).append(',');
        HashMap<String, String> params = new HashMap<>();
        params.put("ids", idStr.substring(0, idStr.length() - 1));
        ClientManager.getInstance().postJson("http://reader.example/api/novel/curr/taps", params, new ClientManager.ClientResponse<UptapResponse>() {
            @Override
            public Type getType() {
                return UptapResponse.class;
            }

            @Override
            public void onSucess(UptapResponse result) {
                if (result.isResultOk()&&result.taps!=null) {
                    // Counts reach message 11 after 500 ms; the log line records the received map.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(11, result.taps),500);
                    Log.d("sendtap","get num:"+result.taps.toString());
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
         * Thousands grouping for counts, e.g. 1234567 as 1,234,567.
         */
        private DecimalFormat mFormatCount = new DecimalFormat("###,###");
        /**
         * Cards attached to the window, read by messages 10 and 11.
         */
        private ArrayList<BaseHolder> mCurrentViews = new ArrayList<>();
        private Typeface mTypeFace;

        public CardAdapter() {
            // Needs an attached activity, since the font comes from its assets.
            mTypeFace=Typeface.createFromAsset(getActivity().getAssets(), "title.ttf");
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder baseHolder;
            // Type 0 is a card; any other type gets the footer layout.
            if (viewType == 0) {
                baseHolder = new CardHolder(LayoutInflater.from(getActivity()).
                        inflate(R.layout.layout_item_card, parent, false), mActListener,mFormatCount,mTypeFace);
                if(mCurrentViews.contains(baseHolder))
                    mCurrentViews.add(baseHolder);
            } else {
                baseHolder = new BaseHolder(LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_more, parent, false), null);
            }
            return baseHolder;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            if (holder instanceof CardHolder) {
                ((CardHolder) holder).setData(mListData.get(position), mOptions);
            } else {
                // Binding the footer triggers the next page load and shows the spinner; without
                // more data it shows the end text instead.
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
            // The single position past the data is the footer.
            return position < mListData.size()?0:1;
        }

        @Override
        public void onViewAttachedToWindow(BaseHolder holder) {
            if (holder instanceof CardHolder) {
                if (!mCurrentViews.contains(holder))
                    mCurrentViews.add(holder);
                // No new request while message 11 is queued; otherwise message 10 is moved to 200
                // ms after this attach.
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
         * Null when nothing is attached; message 10 checks for it.
         */
        public List<String> getUpdateId() {
            List<String> idList = null;
            if (mCurrentViews.size() > 0){
                idList = new ArrayList<>();
                for (BaseHolder holder : mCurrentViews) {
                    if (holder instanceof CardHolder)
                        idList.add(((CardHolder) holder).getId());
                }
            }
            return idList;
        }

        public List<BaseHolder> getCurrentHolders() {
            // The live list, walked directly by message 11.
            return mCurrentViews;
        }

        @Override
        public int getItemCount() {
            // One footer row follows the data once any data exists.
            return mListData.isEmpty()?0:mListData.size()+1;
        }
    }
}
