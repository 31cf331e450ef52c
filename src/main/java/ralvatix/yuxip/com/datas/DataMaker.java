/*
 * Process-wide store for small app settings kept in the "DataMaker" preferences file through
 * SpHelper. It covers first-run guide tracking, a generated device id, gender, reader backgrounds,
 * per-story read counts and a splash ad entry. Lists and the ad entry are saved as Gson JSON
 * strings; a null value is saved as an empty string and read back as null.
 */
package ralvatix.yuxip.com.datas;

import android.content.Context;
import android.text.TextUtils;

import ralvatix.yuxip.com.entity.items.SpAdEntity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

/**
 * 调配数据
 */

public class DataMaker {

    private static DataMaker mInstance;
    private SpHelper mSp;

    /**
     * The context is used only on the first call; later calls return the same instance bound to
     * the first context's preferences.
     */
    public static DataMaker getInstance(Context context) {
        synchronized (DataMaker.class) {
            if (mInstance == null) {
                mInstance = new DataMaker();
                mInstance.mSp = new SpHelper(context, "DataMaker");
            }
        }
        return mInstance;
    }

    private DataMaker() {
    }

    private final String Marks_Guide = "Marks_Guide";
    private final String Marks_Device = "Marks_Device";
    private final String Marks_Gender = "Marks_Gender";
    private final String Marks_LastBg = "Marks_LastBg";
    private final String Marks_BgList = "Marks_BgList";
    /**
     * Prefix only, completed by appending a story id, for example "Marks_Record_7".
     */
    private final String Marks_Record = "Marks_Record_";
    private final String Marks_Splash = "Marks_Splash";

    /**
     * 首次使用引导提示, 最多记录两个引导
     */
    public boolean isGuideShow(final String guide) {
        // Trace: when empty, "a" is stored and true returned. Then "b" becomes "a,b" and true.
        // After that the stored value contains a comma, so every guide, new or not, returns false.
        // Repeating "a" while only "a" is stored also returns false.
        boolean isGuide = false;
        String markGuide = mSp.getString(Marks_Guide);
        if (markGuide.isEmpty()) {
            markGuide = guide;
            mSp.setString(Marks_Guide, markGuide);
            isGuide = true;
        } else {
            if (!markGuide.contains(",") && !markGuide.equals(guide)) {
                markGuide += ("," + guide);
                mSp.setString(Marks_Guide, markGuide);
                isGuide = true;
            }
        }
        return isGuide;
    }

    /**
     * 获取 当前 设备 id
     */
    public String getDevice() {
        // The random UUID is generated once and persisted, so it stays stable until the app's data
        // is cleared.
        String deviceId = mSp.getString(Marks_Device);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            mSp.setString(Marks_Device, deviceId);
        }
        return deviceId;
    }

    /**
     * 性别设置
     */
    public void setGender(int gender) {
        if (mSp != null) mSp.setInt(Marks_Gender, gender);
    }

    /**
     * 获取 用户性别
     */
    public int getGender() {
        // Returns -1 when no gender was ever saved, because SpHelper.getInt defaults to -1.
        return mSp != null ? mSp.getInt(Marks_Gender) : -1;
    }

    public void setLastBg(String bg) {
        if (mSp != null) mSp.setString(Marks_LastBg, bg);
    }

    public String getLastBg() {
        return mSp != null ? mSp.getString(Marks_LastBg) : "";
    }

    /**
     * A null list is stored as an empty string, which getBgList reports as null.
     */
    public void setBgList(List<String> bgArr) {
        if (mSp != null) {
            if (bgArr == null) {
                mSp.setString(Marks_BgList, "");
            } else {
                Gson gson = new Gson();
                String ret = gson.toJson(bgArr);
                mSp.setString(Marks_BgList, ret);
            }
        }
    }

    public List<String> getBgList() {
        if (mSp != null) {
            String ret = mSp.getString(Marks_BgList);
            if (!TextUtils.isEmpty(ret)) {
                Gson gson = new Gson();
                Type arr = new TypeToken<List<String>>() {
                }.getType();
                // Returns null, not an empty list, when nothing was saved.
                return gson.fromJson(ret, arr);
            }
        }
        return null;
    }

    public void setReadRecord(String id,int count) {
        if (mSp != null) mSp.setInt(Marks_Record+id,count);
    }

    public int getReadRecord(String id) {
        // A story never recorded gives -1 from the preference default; 0 is returned only when mSp
        // is null.
        return mSp != null?mSp.getInt(Marks_Record+id):0;
    }

    public void setSplashAd(SpAdEntity ad){
        if (mSp != null) {
            if (ad == null) {
                mSp.setString(Marks_Splash, "");
            } else {
                Gson gson = new Gson();
                String ret = gson.toJson(ad);
                mSp.setString(Marks_Splash, ret);
            }
        }
    }

    /**
     * Returns null when no ad was saved or the stored value was cleared with setSplashAd(null).
     */
    public SpAdEntity getSplashAd(){
        if (mSp != null) {
            String ret = mSp.getString(Marks_Splash);
            if (!TextUtils.isEmpty(ret)) {
                Gson gson = new Gson();
                return gson.fromJson(ret,SpAdEntity.class);
            }
        }
        return null;
    }


}
