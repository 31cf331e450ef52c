/*
 * Shows a story one line at a time: the title row types itself, then each tap on a line (message
 * 10) reveals the next ContentEntity, and the count reached is saved per story so that reopening
 * resumes there. Parts are fetched by index when needed, from initData and whenever the adapter
 * binds its loading row, and each arrives on the main thread through mHandler. A SocketManager
 * pairs the reader with another reader: after connecting it logs in, asks for a gender if none is
 * stored, sends a match, then reports each revealed line; the other reader's avatar is drawn on
 * the line they have reached. Role renaming, sharing and tap counts are separate server calls
 * whose results also come back through mHandler.
 */
package ralvatix.yuxip.com.frag;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ralvatix.yuxip.com.datas.ApiBook;
import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.DataMaker;
import ralvatix.yuxip.com.datas.SocketManager;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.items.ContentEntity;
import ralvatix.yuxip.com.entity.items.LinkEntity;
import ralvatix.yuxip.com.entity.items.RoleEntity;
import ralvatix.yuxip.com.entity.items.StoryEntity;
import ralvatix.yuxip.com.entity.items.TypeEntity;
import ralvatix.yuxip.com.entity.response.RoleSetResponse;
import ralvatix.yuxip.com.entity.response.StoryResponse;
import ralvatix.yuxip.com.entity.response.UptapResponse;
import ralvatix.yuxip.com.entity.socket.ReceiveEvent;
import ralvatix.yuxip.com.entity.socket.SendEvent;
import ralvatix.yuxip.com.tapper.LoadingActivity;
import ralvatix.yuxip.com.utils.Encryptor;
import ralvatix.yuxip.com.widget.ResultDialog;
import ralvatix.yuxip.com.widget.RoleSetDialog;
import ralvatix.yuxip.com.widget.SetGenderDialog;
import ralvatix.yuxip.com.widget.SetOkDialog;
import ralvatix.yuxip.com.widget.ShareDialog;
import ralvatix.yuxip.com.widget.SwiperLayout;
import ralvatix.yuxip.com.widget.holder.AdHolder;
import ralvatix.yuxip.com.widget.holder.BaseHolder;
import ralvatix.yuxip.com.widget.holder.ContentHolder;
import ralvatix.yuxip.com.widget.holder.TitleHolder;

import com.squareup.okhttp.Request;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yuxip.wdtaper.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 阅读页: 标题打出后显示第一行, 之后每点一下显示一行
 */
public class ReadingFragment extends BaseFragment {

    private StoryEntity mStory;
    private Encryptor mEncryptor = new Encryptor();
    /**
     * Every line loaded so far, across all parts and in order; only the first mShown are
     * displayed.
     */
    private ArrayList<ContentEntity> mLines = new ArrayList<>();
    private List<RoleEntity> mRoleList = new ArrayList<>();
    /**
     * Roles by id, filled from each part's roleList and handed to every ContentHolder.
     */
    private HashMap<String, RoleEntity> mRoles = new HashMap<>();
    // 读者给角色起的名字
    private HashMap<String, String> mRoleProxys = new HashMap<>();
    /**
     * The most recently loaded part; its share data feeds the result dialog of message 2.
     */
    private StoryResponse mStoryInfo;
    /**
     * Set once role names are saved on the server; while set, share links use it instead of the
     * story id.
     */
    private String mUuid;
    /**
     * Taken from the last part's hasMoreData; false stops loadPart and turns the last row into the
     * transition row.
     */
    private boolean mListMore = true;
    /**
     * Prevents overlapping part requests; every outcome of loadPart clears it.
     */
    private boolean mLoading = false;
    /**
     * Lets the title start typing only once per view.
     */
    private boolean mTitleShown = false;
    /**
     * Set when the title has finished typing; a part that arrives later uses it to show the first
     * line.
     */
    private boolean mTitleTyped = false;
    private int mPart = 0; // 已加载的段数
    private int mShown = 0; // 已显示的行数
    private int mTaps = 0; // 上次上报后的点击数
    private ReadAdapter mAdapter;
    private RecyclerView mListView;
    private RoleSetDialog mRoleDialog;
    private ShareDialog mShareDialog;
    private final TypeEntity mTitle = new TypeEntity(TypeEntity.Type.TypeTitle);
    private final TypeEntity mEnd = new TypeEntity(TypeEntity.Type.TypeEnd);
    private final LinkEntity mTran = new LinkEntity();
    // 共读: 连接, 发出的事件, 对方的头像和所在行
    private SocketManager mSocket;
    private SendEvent mSendEvent = new SendEvent();
    private SetGenderDialog mGenderDialog;
    private String mReaderAvatar;
    /**
     * -1 until the other reader reports a line; compared with position - 1 in the adapter.
     */
    private int mReaderLine = -1;

    /**
     * Message 0 adds a loaded part, 1 keeps the role names set on the server, 2 shows a share's
     * result; 10 is a tap on a line; the 100x codes come from the title and the dialogs, the 200x
     * codes from the socket.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    StoryResponse result = (StoryResponse) msg.obj;
                    mStoryInfo = result;
                    // Counting the part here makes the next loadPart ask for the following index.
                    mPart++;
                    mLines.addAll(result.list);
                    mListMore = result.hasMoreData();
                    // A part without a roleList keeps the roles already known.
                    if (result.roleList != null) {
                        mRoleList = result.roleList;
                        for (RoleEntity role : result.roleList)
                            mRoles.put(role.id, role);
                    }
                    mLoading = false;
                    mAdapter.notifyDataSetChanged();
                    // A first part that comes after the title was typed shows its first line now.
                    if (mTitleTyped && mShown == 0)
                        showLine();
                    // A story read further than this part before goes on loading.
                    if (mShown > mLines.size() && mListMore)
                        loadPart();
                }
                break;
                // Names accepted by the server replace the local role names and the list is
                // redrawn with them.
                case 1: {
                    mRoleProxys = (HashMap<String, String>) msg.obj;
                    mAdapter.notifyDataSetChanged();
                    SetOkDialog dialog = new SetOkDialog(getActivity(), this);
                    dialog.setTextShow(getString(R.string.roles_set));
                    dialog.show();
                }
                break;
                case 2:
                    mShareDialog.dismiss();
                    // The result dialog appears only when the last loaded part carried share data.
                    if (mStoryInfo != null && mStoryInfo.share != null) {
                        ResultDialog result = new ResultDialog(getActivity(), this);
                        result.setData(mStoryInfo.share);
                        result.show();
                    }
                    break;
                case 10:
                    // showLine is false once every loaded line is shown, so such a tap is neither
                    // counted nor sent. The socket gets mShown, the line reached, while mTaps
                    // keeps the number of taps for onPause.
                    if (showLine()) {
                        mTaps++;
                        mSendEvent.setTaps(mShown);
                        mSocket.send(ConstantValue.WsEvent.WsRead, mSendEvent);
                    }
                    break;
                case ConstantValue.Ws_Connect:
                    // Each connect logs in with a fresh SendEvent, not the reused mSendEvent.
                    mSocket.send(ConstantValue.WsEvent.WsLogin, new SendEvent());
                    break;
                case ConstantValue.Ws_Login:
                    // 性别未设置时先询问, 选择后再匹配
                    if (DataMaker.getInstance(getActivity()).getGender() == -1) {
                        mGenderDialog = new SetGenderDialog(getActivity(), this);
                        mGenderDialog.show();
                    } else {
                        sendMatch();
                    }
                    break;
                case ConstantValue.Ws_Set_Gender:
                    // Sent by LoadingActivity after it stores the chosen gender.
                    mGenderDialog.dismiss();
                    sendMatch();
                    break;
                case ConstantValue.Ws_Match:
                case ConstantValue.Ws_Read:
                    // Both events carry the other reader's avatar and line; the redraw puts the
                    // avatar on that line.
                    mReaderAvatar = ((ReceiveEvent) msg.obj).getUAvatar();
                    mReaderLine = ((ReceiveEvent) msg.obj).getTaps();
                    mAdapter.notifyDataSetChanged();
                    break;
                case ConstantValue.Msg_Title_Show:
                    mTitleTyped = true;
                    // When no lines are loaded yet, showLine returns false and case 0 shows the
                    // first line later.
                    if (mShown == 0)
                        showLine();
                    break;
                case ConstantValue.Msg_Share_Click:
                    mShareDialog.show();
                    break;
                case ConstantValue.Msg_Share_Select:
                    // A null obj is the board's back.
                    if (msg.obj != null)
                        share((SHARE_MEDIA) msg.obj);
                    break;
                case ConstantValue.Msg_Read_Back:
                    if (mRoleDialog != null) {
                        HashMap<String, String> names = mRoleDialog.getRoleMap();
                        mRoleDialog = null;
                        // A null map shows the roles_same toast, an empty one sends nothing, and
                        // any other goes to the server.
                        if (names == null)
                            Toast.makeText(getActivity(), R.string.roles_same, Toast.LENGTH_SHORT).show();
                        else if (!names.isEmpty())
                            setRoles(names);
                    }
                    break;
            }
        }
    };

    public void setStory(StoryEntity story) {
        mStory = story;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void initData() {
        mAdapter = new ReadAdapter();
        mShareDialog = new ShareDialog(getActivity(), mHandler);
        // A new socket is created and connected on every call.
        mSocket = new SocketManager(mHandler, DataMaker.getInstance(getActivity()).getDevice());
        mSocket.connect();
        // Lines load only when none are kept, starting from the saved record; a negative record
        // becomes 0.
        if (mLines.isEmpty()) {
            mShown = Math.max(0, DataMaker.getInstance(getActivity()).getReadRecord(mStory.id));
            loadPart();
        }
    }

    @Override
    protected void initView(LayoutInflater inflater) {
        mMain = inflater.inflate(R.layout.frag_reading, null);
        // 新的视图重新打出标题
        mTitleShown = false;
        mListView = (RecyclerView) mMain.findViewById(R.id.rv_read_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(mAdapter);
        ((SwiperLayout) mMain).setOnSwipeListener(new SwiperLayout.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                finish();
            }
        });
        mMain.findViewById(R.id.tv_read_roles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoleDialog = new RoleSetDialog(getActivity(), mHandler);
                mRoleDialog.showRoleList(mRoleList, mRoleProxys);
                mRoleDialog.show();
            }
        });
        mMain.findViewById(R.id.tv_read_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareDialog.show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The socket is closed together with the view, which also drops any socket messages
        // already queued for mHandler.
        mSocket.close();
    }

    private void sendMatch() {
        // The match carries the story id, the stored gender and the current line count.
        mSendEvent.setParams(mStory.id, DataMaker.getInstance(getActivity()).getGender(), mShown);
        mSocket.send(ConstantValue.WsEvent.WsMatch, mSendEvent);
    }

    /**
     * The taps made since the last report go to the server when the reader leaves.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mTaps > 0) {
            sendTaps(mTaps);
            mTaps = 0;
        }
    }

    private boolean showLine() {
        // With mShown 3 and 10 lines loaded, line index 3 is shown and a record of 4 is saved.
        if (mShown >= mLines.size())
            return false;
        ContentEntity line = mLines.get(mShown++);
        DataMaker.getInstance(getActivity()).setReadRecord(mStory.id, mShown);
        if (!TextUtils.isEmpty(line.bg))
            ((LoadingActivity) getActivity()).bgChange(line.bg);
        mAdapter.notifyDataSetChanged();
        // The last row is the loading or transition row once everything loaded is shown, otherwise
        // the new line.
        mListView.scrollToPosition(mAdapter.getItemCount() - 1);
        return true;
    }

    /**
     * Parts are asked for by index, as the lists ask for pages.
     */
    private void loadPart() {
        // The guard lets repeated binds of the loading row send only one request at a time.
        if (mLoading || !mListMore)
            return;
        mLoading = true;
        ClientManager.getInstance().get(ApiBook.ReadList + mStory.id + "?index=" + mPart, new ClientManager.ClientResponse<StoryResponse>() {
            @Override
            public Type getType() {
                return StoryResponse.class;
            }

            @Override
            public void onSucess(StoryResponse result) {
                // On a result that is not OK, or on an error, mPart stays the same, so the next
                // attempt asks for the same index again.
                if (result.isResultOk())
                    mHandler.obtainMessage(0, result).sendToTarget();
                else
                    mLoading = false;
            }

            @Override
            public void onError(int code, String msg) {
                mLoading = false;
            }

            @Override
            public void onFailed(Request request, IOException e) {
                mLoading = false;
            }
        });
    }

    /**
     * The server answers this device's count of taps; enough of them while logged out asks for a
     * login.
     */
    private void sendTaps(int taps) {
        // The id is captured so the reply is matched against the story that was reported.
        final String id = mStory.id;
        ClientManager.getInstance().postJson(String.format(ApiBook.TapCount, id, taps), new HashMap<String, String>(), new ClientManager.ClientResponse<UptapResponse>() {
            @Override
            public Type getType() {
                return UptapResponse.class;
            }

            @Override
            public void onSucess(UptapResponse result) {
                // A login is asked for only when the reply is OK, contains this story, setTapNum
                // returns true and an activity listener is set.
                if (result.isResultOk() && result.taps != null && result.taps.containsKey(id)
                        && UserManager.instance().setTapNum(result.taps.get(id)) && mActListener != null)
                    mActListener.sendEmptyMessage(ConstantValue.Msg_Act_Login);
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onFailed(Request request, IOException e) {
            }
        });
    }

    private void setRoles(final HashMap<String, String> names) {
        ClientManager.getInstance().postJson(String.format(ApiBook.SetRolesName, mStory.id), names, new ClientManager.ClientResponse<RoleSetResponse>() {
            @Override
            public Type getType() {
                return RoleSetResponse.class;
            }

            @Override
            public void onSucess(RoleSetResponse result) {
                if (result.isResultOk()) {
                    mUuid = result.uuid;
                    // The names are handed to message 1 only after the server accepts them.
                    mHandler.obtainMessage(1, names).sendToTarget();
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

    private void share(SHARE_MEDIA media) {
        // The shared text is the story name, a space, then the ApiBook.StoryShare link built from
        // mUuid or the story id.
        String url = String.format(ApiBook.StoryShare, mUuid != null ? mUuid : mStory.id);
        new ShareAction(getActivity()).setPlatform(media).withText(mStory.name + " " + url)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        // The share result posts message 2, which closes the board and may open
                        // the result dialog.
                        mHandler.sendEmptyMessage(2);
                    }
                }).share();
    }

    /**
     * The title row, the lines shown so far, then a row that loads the next part or, at the
     * story's end, leads to other stories.
     */
    private class ReadAdapter extends RecyclerView.Adapter<BaseHolder> {

        private TypeEntity getItem(int position) {
            if (position == 0)
                return mTitle;
            if (position <= Math.min(mShown, mLines.size()))
                return mLines.get(position - 1);
            return mListMore ? mEnd : mTran;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getTypeValue();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A view type matching none of these checks gets the loading row's layout.
            if (viewType == TypeEntity.Type.TypeTitle.getValue())
                return new TitleHolder(inflater.inflate(R.layout.layout_item_title, parent, false), mHandler);
            if (viewType == TypeEntity.Type.TypeRead.getValue())
                return new ContentHolder(inflater.inflate(R.layout.layout_item_content, parent, false), mHandler);
            if (viewType == TypeEntity.Type.TypeReadAd.getValue())
                return new AdHolder(inflater.inflate(R.layout.layout_item_ad, parent, false), mHandler);
            if (viewType == TypeEntity.Type.TypeTran.getValue()) {
                // The transition row reports to the activity, which opens the suggestions screen.
                BaseHolder holder = new BaseHolder(inflater.inflate(R.layout.layout_item_tran, parent, false), mActListener);
                holder.setOnItemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActListener.sendEmptyMessage(ConstantValue.Msg_Tran_Click);
                    }
                });
                return holder;
            }
            return new BaseHolder(inflater.inflate(R.layout.layout_list_more, parent, false), null);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            TypeEntity item = getItem(position);
            if (holder instanceof TitleHolder) {
                if (!mTitleShown) {
                    mTitleShown = true;
                    ((TitleHolder) holder).startShow();
                }
            } else if (holder instanceof ContentHolder) {
                // 对方读者的头像只显示在其所在行
                boolean reader = mReaderAvatar != null && position - 1 == mReaderLine;
                ((ContentHolder) holder).setData((ContentEntity) item, mRoles, mEncryptor, mRoleProxys, reader);
                if (reader)
                    ((ContentHolder) holder).setReadStatus(mReaderAvatar, true);
            } else if (holder instanceof AdHolder) {
                final ContentEntity ad = (ContentEntity) item;
                ((AdHolder) holder).setData(ad, mEncryptor);
                holder.setOnItemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdUrl())));
                    }
                });
            } else if (item == mEnd) {
                // Binding the loading row shows its progress and asks for the next part.
                holder.findView(R.id.tv_more_text).setVisibility(View.GONE);
                holder.findView(R.id.pb_more_load).setVisibility(View.VISIBLE);
                loadPart();
            }
        }

        @Override
        public int getItemCount() {
            int shown = Math.min(mShown, mLines.size());
            // With 10 lines loaded: mShown 3 gives 1 + 3 = 4 rows, while mShown 10 gives 1 + 10 +
            // 1 = 12.
            return 1 + shown + (shown == mLines.size() ? 1 : 0);
        }
    }
}
