/*
 * Single shared OkHttp client that sends GET, form POST and JSON POST requests asynchronously and
 * hands results to a typed callback. Each public request method builds a Request through
 * getRequest, which adds the device id and, once buildAllHttpHeaders has run, the User-Agent.
 * deliveryResult then enqueues the call. A status of 200 yields either the raw body or a
 * Gson-parsed object, depending on the callback's getType. setDevice and buildAllHttpHeaders
 * should be called before the first request so those headers carry real values.
 */
package ralvatix.yuxip.com.datas;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className: ClientManager
 * desc: OkHttpManager网络请求
 */

public class ClientManager {
    /**
     * Content type for postJson bodies; form posts use FormEncodingBuilder's own type instead.
     */
    public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Only ever holds the User-Agent entry, written by buildAllHttpHeaders and read by getRequest.
     */
    private HashMap<String, String> mHeaders =new HashMap<>();
    private String currentToken = "";
    /**
     * Empty until setDevice runs, yet the device header is still attached to every request, just
     * with an empty value.
     */
    private String currentDevice = "";


    private String HEADER_AGENT = "User-Agent";
    private String HEADER_UID = "uid";
    private String HEADER_MARKET = "market";
    private String HEADER_DEVICE = "device";
    private OkHttpClient mOkHttpClient;

    private static ClientManager mInstance;

    /**
     * 网络访问回调函数
     *
     * @param <T>
     */
    public interface ClientResponse<T> {
        /**
         * Called for any non-200 status with the raw body, and also with the response code and a
         * generic message when reading, parsing or the success handler throws.
         */
        public void onError(int code, String msg);

        /**
         * Called when the call never produced a response, for example on a connection or timeout
         * failure.
         */
        public void onFailed(Request request, IOException e);

        /**
         * Receives a String when getType is null or String.class, otherwise the Gson result for
         * that Type.
         */
        public void onSucess(T response);

        public Type getType();
    }

    public void get(String url, ClientResponse mCall) {
        Request request = buildGetRequest(url);
        deliveryResult(mCall, request);
    }

    /**
     * post请求,提交表单数据
     */
    public void post(String url, final HashMap<String, String> params, ClientResponse mCall) {
        // params must be non-null because its keySet is iterated directly.
        Request request = buildPostRequest(url, params);
        deliveryResult(mCall, request);
    }

    /**
     * post请求,提交JSON数据
     */
    public void postJson(String url, final HashMap<String, String> params, ClientResponse mCall) {
        Request request = buildPostJsonRequest(url, params);
        deliveryResult(mCall, request);
    }

    /**
     * The CookieManager gets a null store, so it uses an in-memory store and cookies are lost when
     * the process ends. ACCEPT_ORIGINAL_SERVER only accepts cookies whose domain matches the
     * responding host.
     */
    private ClientManager() {
        mOkHttpClient = new OkHttpClient();
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        mOkHttpClient.setCookieHandler(cookieManager);
    }

    public void setDevice(String id) {
        currentDevice = id;
    }

    public static ClientManager getInstance() {
        if (mInstance == null) {
            synchronized (ClientManager.class) {
                if (mInstance == null) {
                    mInstance = new ClientManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * If the built agent string is empty, the literal "unknown" is stored, so the User-Agent
     * header is always present after this call.
     */
    public void buildAllHttpHeaders(Activity mContext) {
        DeviceUtils.getDeviceId(mContext);
        String verCod = DeviceUtils.getVersionCode(mContext);
        String scales = DeviceUtils.getWindowScale(mContext);
        String agents = buildHttpAgent(verCod, scales);
        if (!TextUtils.isEmpty(agents)) {
            mHeaders.put(HEADER_AGENT, agents);
        } else {
            mHeaders.put(HEADER_AGENT, "unknown");
        }
    }

    /**
     * For example, version "12", manufacturer M, release "11" and scale "3.0" give "12 (M;android
     * 11;Scale/3.0)".
     */
    public String buildHttpAgent(String version, String scale) {
        String MANUFACTURER = Build.MANUFACTURER;// 手机制造商
        String CURRENT_OS = "android";
        String OSVERSION = Build.VERSION.RELEASE;// 系统版本
        return version + " (" + MANUFACTURER + ";" + CURRENT_OS + " " + OSVERSION + ";Scale/" + scale + ")";
    }

    /**
     * 创建Get请求对象
     */
    private Request buildGetRequest(String url) {
        // Passing null means no per-request headers, only the device and agent headers that
        // getRequest adds.
        return getRequest(null).url(url).build();
    }

    /**
     * 创建Post请求对象, 表单提交
     */
    private Request buildPostRequest(String url, HashMap<String, String> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // HashMap order is unspecified, so the field order in the form body can vary between runs.
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        RequestBody formBody = builder.build();
        return getRequest(null).url(url).post(formBody).build();
    }

    /**
     * 创建Post请求对象, JSON提交
     */
    private Request buildPostJsonRequest(String url, HashMap<String, String> params) {
        // Every value is put as a string, so numbers and booleans reach the server as JSON
        // strings.
        JSONObject jo = new JSONObject();
        try {
            for (String key : params.keySet()) {
                jo.put(key, params.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody formBody = RequestBody.create(JSON, jo.toString());
        return getRequest(null).url(url).post(formBody).build();
    }

    /**
     * Caller headers go first, then device, then agent. addHeader appends, so a caller-supplied
     * device or User-Agent results in duplicate headers rather than a replacement.
     */
    private Request.Builder getRequest(HashMap<String, String> maps) {
        Request.Builder builder = new Request.Builder();
        if (maps != null && maps.size() > 0) {
            for(String key:maps.keySet()){
                builder.addHeader(key,maps.get(key));
            }
        }
        // 添加 设备标识
        builder.addHeader(HEADER_DEVICE, currentDevice);
        if (mHeaders.containsKey(HEADER_AGENT)) {
            builder.addHeader(HEADER_AGENT, mHeaders.get(HEADER_AGENT));
        }
        return builder;
    }

    /**
     * Both callbacks run on OkHttp's background thread, not the Android main thread, so UI work
     * inside them must be posted back.
     */
    private void deliveryResult(final ClientResponse callback, Request request) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    callback.onFailed(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The body is read fully into memory here, before the status check, so error
                    // bodies are also available to onError.
                    String result = response.body().string();
                    if (callback != null) {
                        if (response.code() == 200) {
                            if (callback.getType() == null || callback.getType() == String.class) {
                                callback.onSucess(result);
                            } else {
                                // A new Gson is created per response. A JSON mismatch throws and
                                // lands in the catch below as onError with code 200.
                                callback.onSucess(new Gson().fromJson(result, callback.getType()));
                            }
                        } else {
                            Log.d("ClientManager","::"+result);
                            callback.onError(response.code(), result);
                        }
                    }
                } catch (Exception e) {
                    // Also catches exceptions thrown by the caller's own onSucess, which turns
                    // them into an onError call.
                    if (callback != null)
                        callback.onError(response.code(), "网络错误，请稍后重试！");
                }
            }
        });
    }


    /**
     * 异步下载文件
     */
    private void _downloadAsyn(String url, final String picPath, final ClientResponse<String> callback) {
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null)
                    callback.onFailed(request, e);
            }

            @Override
            public void onResponse(Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    File file = new File(picPath);
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    if (callback != null) {
                        callback.onSucess(picPath);
                    }
                } catch (IOException e) {
                    if (callback != null)
                        callback.onFailed(response.request(), e);
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }

            }
        });
    }
}
