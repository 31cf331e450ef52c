/*
 * Thin wrapper over one private SharedPreferences file for string and int values. Writes commit
 * synchronously, and reads return "" or -1 for missing keys.
 */
package ralvatix.yuxip.com.datas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sp 配置数据 存储
 */

public class SpHelper {

    private SharedPreferences mSp;

    public SpHelper(Context context, String spFileName) {
        mSp = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
    }

    /**
     * 设置 string
     */
    public void setString(final String key, final String value) {
        // commit writes to disk on the calling thread and blocks until done, so the value is
        // persisted when this returns.
        mSp.edit().putString(key, value).commit();
    }

    /**
     * 获取string 值, 默认为空串
     */
    public String getString(final String key) {
        return mSp.getString(key, "");
    }

    /**
     * 设置int 值
     */
    public void setInt(final String key, final int value) {
        mSp.edit().putInt(key,value).commit();
    }

    /**
     * 获取 int 值, 默认为 -1
     */
    public int getInt(final String key) {
        // A stored value of -1 cannot be told apart from a missing key.
        return mSp.getInt(key, -1);
    }


}
