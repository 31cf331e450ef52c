package ralvatix.yuxip.com.datas;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 用户逻辑 的 相关处理
 */

public class UserManager {

    private static UserManager mInstance;

    public static UserManager instance() {
        synchronized (UserManager.class) {
            if (mInstance == null) {
                mInstance = new UserManager();
            }
        }
        return mInstance;
    }

    private String mLoginName;
    private int mTapNum = 0; // 点赞数量
    private ArrayList<String> mReadStory = new ArrayList<>();

    private UserManager() {

    }

    public void setLoginName(final String name) {
        mLoginName = name;
    }

    /**
     * 添加点赞数据
     *
     * @param id 小说ID
     * @return if true 表述可以 显示登录页面
     */
    public boolean addTapStory(final String id) {
        boolean isShow = false;
        if (TextUtils.isEmpty(mLoginName)) { // 如果没有登录
            if (mTapNum <= 29) {// 如果 点击数量不足 30;
                if (!mReadStory.contains(id)) {// 如果 点击小说是 新的 小说
                    mReadStory.add(id);
                    if (mReadStory.size() == 4) {// 如果 检索到四本点赞 小说
                        isShow = true;
                    }
                }
            }
        }
        return isShow;
    }

    /**
     * 设置点赞 数量
     *
     * @param num 服务器返回点赞数量
     * @return if true 表述可以 显示登录页面
     */
    public boolean setTapNum(int num) {
        boolean isShow = false;
        if (TextUtils.isEmpty(mLoginName)) { // 如果没有登录
            if (mReadStory.size() <= 2) {// 如果 点赞小说不足 3 本
                if (mTapNum <= 29) {// 如果 点击数量不足 30;
                    if (num > 29) {
                        mTapNum = num;
                        isShow = true;
                    } else {
                        mTapNum = num;
                    }
                }
            }
        }
        return isShow;
    }


}
