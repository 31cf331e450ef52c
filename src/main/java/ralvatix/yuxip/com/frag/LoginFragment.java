/*
 * Phone login screen: the user asks for a verification code, which starts a 60-second countdown on
 * the code button, then submits phone and code to register. Both network calls report back only by
 * sending messages to mHandler, which updates the views, shows toasts, stores the login name and
 * closes the screen. The meanings of msg.what 0, 1 and 2 are shared between the callbacks and
 * handleMessage, so they must change together.
 */
package ralvatix.yuxip.com.frag;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ralvatix.yuxip.com.datas.ClientManager;
import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.datas.SpHelper;
import ralvatix.yuxip.com.datas.UserManager;
import ralvatix.yuxip.com.entity.response.RegistResponse;
import ralvatix.yuxip.com.entity.response.RespBase;

import com.squareup.okhttp.Request;
import com.yuxip.wdtaper.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private EditText mPhone;
    private EditText mCode;
    private TextView mGetCode;

    /**
     * Seconds left before another code may be requested; 0 means a request is allowed.
     */
    private int mDelayTime = 0;

    /**
     * Bound to the Looper of the thread that creates the fragment; callbacks post here so that
     * view and toast work runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0://验证码倒计时
                    // Each tick shows the count, lowers it and schedules the next tick a second
                    // later; starting at 60, the button shows 60s down to 1s, then clears once the
                    // count reaches 0.
                    if (mDelayTime > 0) {
                        mGetCode.setText(mDelayTime + "s");
                        mDelayTime--;
                        this.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        mGetCode.setText("");
                    }
                    break;

                case 1://注册成功
                    // msg.obj is the user name from the register reply; it is saved to shared
                    // preferences and to UserManager before the screen closes.
                    SpHelper spHelper = new SpHelper(mMain.getContext(),ConstantValue.MarkCommonParams);
                    spHelper.setString(ConstantValue.MarkParamsUser,msg.obj.toString());
                    UserManager.instance().setLoginName(msg.obj.toString());
                    Toast.makeText(mMain.getContext(),"登录成功",Toast.LENGTH_SHORT).show();
                    // Skips finish when the fragment is no longer attached, since finish needs its
                    // fragment manager.
                    if (isAdded()) finish();
                    break;
                case 2://提示信息
                    // A null obj, as sent by failed requests and by a rejected code request, falls
                    // back to a generic network error text.
                    if (null != msg.obj) {
                        Toast.makeText(mMain.getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mMain.getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void initView(LayoutInflater inflater) {
        mMain = inflater.inflate(R.layout.frag_login, null);

        mMain.findViewById(R.id.iv_login_close).setOnClickListener(this);
        mMain.findViewById(R.id.tv_login_submit).setOnClickListener(this);
        mMain.findViewById(R.id.tv_rule_regist).setOnClickListener(this);

        mPhone = (EditText) mMain.findViewById(R.id.et_input_phone);
        mCode = (EditText) mMain.findViewById(R.id.et_input_code);
        mGetCode = (TextView) mMain.findViewById(R.id.tv_code_get);
        mGetCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_close://关闭登录页面

                finish();
                return;
            case R.id.tv_code_get://获取验证码
                // Ignored while the countdown runs, which blocks repeated code requests.
                if (mDelayTime == 0) {
                    String phone = mPhone.getText().toString();
                    // Only an 11-character phone string passes; its content is not checked beyond
                    // length.
                    if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                        Toast.makeText(getActivity(), "请正确填写手机号码", Toast.LENGTH_SHORT).show();
                    } else {
                        getCode(phone);//发送验证码
                    }
                }
                break;
            case R.id.tv_login_submit://提交登录
                String phone = mPhone.getText().toString();
                String code = mCode.getText().toString();
                // Same length rule as for the code request; the code only needs to be non-empty.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    Toast.makeText(getActivity(), "请正确填写手机号码", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(code)) {
                    Toast.makeText(getActivity(), "请填写验证码", Toast.LENGTH_SHORT).show();
                } else {
                    registUser(phone,code);
                }

                break;
            case R.id.tv_rule_regist:
                //查看注册协议
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://reader.example/wudong/agreement.html"));
                startActivity(intent);
                break;
        }

        // Runs after every branch except close, which returns early, and hides the keyboard for
        // the code field's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mCode.getWindowToken(), 0);
        }

    }

    /**
     * 获取验证码
     *
     * @param phone
     */
    private void getCode(String phone) {
        HashMap<String, String> params = new HashMap<>();
        // The phone number is sent under the key mb.
        params.put("mb", phone);

        // getType tells the client which class to build from the reply; only a result of 200
        // starts the countdown.
        ClientManager.getInstance().postJson("https://reader.example/wudong/user/code", params,new ClientManager.ClientResponse<RespBase>() {

            @Override
            public Type getType() {
                return RespBase.class;
            }

            @Override
            public void onSucess(RespBase result) {
                if(result.isResultOk()){
                    mDelayTime = 60;
                    mHandler.sendEmptyMessage(0);
                }else{
                    // Rejected and failed requests all send message 2 without text, which shows
                    // the generic error.
                    mHandler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onError(int resultCode, String resultFaildMsg) {
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onFailed(Request request, IOException e) {
                mHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 注册用户
     *
     * @param phone
     * @param code
     */
    private void registUser(String phone, String code) {
        HashMap<String, String> params = new HashMap<>();
        // The phone doubles as the user name, with from fixed to mb.
        params.put("name", phone);
        params.put("from", "mb");
        params.put("code", code);

        ClientManager.getInstance().postJson("https://reader.example/wudong/user/register", params,new ClientManager.ClientResponse<RegistResponse>() {

            @Override
            public Type getType() {
                return RegistResponse.class;
            }

            @Override
            public void onSucess(RegistResponse result) {

                // On success, the server's user name, not the typed phone, is what gets stored;
                // otherwise the server's err text is shown.
                if(result.isResultOk()){
                    mHandler.obtainMessage(1, result.user.name).sendToTarget();
                }else{
                    mHandler.obtainMessage(2, result.err).sendToTarget();
                }
            }

            @Override
            public void onError(int resultCode, String resultFaildMsg) {
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onFailed(Request request, IOException e) {
                mHandler.sendEmptyMessage(2);
            }
        });
    }
}
