/*
 * Shows a bottom sheet where the user enters a value for each of up to six roles, laid out as two
 * rows of three TextViews. showRoleList fills the slots in list order, using each role's name as
 * the hint, its id as the tag, and any earlier value from the given map keyed by id. getRoleMap
 * reads the filled visible slots back as role id to text, or returns null when two slots hold the
 * same text. Dismissal posts Msg_Read_Back.
 */
package ralvatix.yuxip.com.widget;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralvatix.yuxip.com.datas.ConstantValue;
import ralvatix.yuxip.com.entity.items.RoleEntity;

import com.yuxip.wdtaper.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleSetDialog extends SimpleDialog {

    /**
     * Each row layout is read by child index 0 to 2, so each must hold at least three TextView
     * children.
     */
    private LinearLayout mLayout0;
    private LinearLayout mLayout1;

    private Handler mHandler;

    public RoleSetDialog(Activity act, Handler handler) {
        super(act, R.layout.layout_role_set);

        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metric = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        dialogWindow.setLayout(metric.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        mLayout0 = (LinearLayout)mDialog.findViewById(R.id.ll_roles_0);
        mLayout1 = (LinearLayout)mDialog.findViewById(R.id.ll_roles_1);
        mHandler = handler;

    }

    /**
     * 显示角色列表
     */
    public void showRoleList(List<RoleEntity> roles, Map<String,String> seted){

        // Three slots per row. Roles past the sixth are never shown.
        int size = 3;
        int count = roles.size();
        RoleEntity entity;
        TextView tv;

        for (int i = 0; i <size; i++) {
            if(i < count){
                //由于TextView写死是3个，所以此处可视化
                tv = (TextView)mLayout0.getChildAt(i);
                tv.setVisibility(View.VISIBLE);
                //设置数据
                entity = roles.get(i);
                // The name appears as a hint while the slot is empty, and the id tag becomes the
                // map key in getRoleMap.
                tv.setHint(entity.name);
                tv.setTag(entity.id);
                if(seted.containsKey(entity.id)){
                    tv.setText(seted.get(entity.id));
                }else{
                    // Clearing empty slots stops text left from an earlier call from showing under
                    // a different role.
                    tv.setText("");
                }

            }else{
                // INVISIBLE rather than GONE keeps the unused slot's space, so the visible slots
                // keep their positions.
                mLayout0.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }

        //第二行
        if(roles.size() > size){
            // Example: with 4 roles, row 0 shows roles 0 to 2, and row 1 shows role 3 in slot 0
            // with slots 1 and 2 invisible. With 3 or fewer roles, row 1 is GONE and getRoleMap
            // skips it.
            mLayout1.setVisibility(View.VISIBLE);
            for (int i = 0; i < size; i++) {
                if((i+size) < count){
                    //由于TextView写死是3个，所以此处可视化
                    tv = (TextView)mLayout1.getChildAt(i);
                    tv.setVisibility(View.VISIBLE);
                    //设置数据
                    entity = roles.get(i+size);
                    tv.setHint(entity.name);
                    tv.setTag(entity.id);
                    if(seted.containsKey(entity.id)){
                        tv.setText(seted.get(entity.id));
                    }else{
                        tv.setText("");
                    }
                }else{
                    mLayout1.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }

        }else{
            mLayout1.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty map when every visible slot is blank. A null result means a repeated value
     * was found.
     */
    public HashMap<String,String> getRoleMap(){

        HashMap<String,String> map = new HashMap<>();

        TextView tv;
        String value;
        int size = 3;

        if(mLayout0.getVisibility() == View.VISIBLE){
            for (int i = 0; i < size; i++) {
                tv = (TextView)mLayout0.getChildAt(i);
                if(tv.getVisibility() == View.VISIBLE && tv.getText().length() != 0){
                    value = tv.getText().toString();
                    // Example: "A" in slot 0 and "A" in slot 2 means the second put is never
                    // reached and null comes back at once. Comparing values, not ids, is what
                    // catches this.
                    if(map.containsValue(value)){
                        return null;
                    }
                    // The tag is the role id stored by showRoleList for this slot.
                    map.put(tv.getTag().toString(),value);
                }
            }
        }

        if(mLayout1.getVisibility() == View.VISIBLE){
            for (int i = 0; i < size; i++) {
                tv = (TextView)mLayout1.getChildAt(i);
                if(tv.getVisibility() == View.VISIBLE && tv.getText().length() != 0){
                    value = tv.getText().toString();
                    if(map.containsValue(value)){
                        return null;
                    }
                    map.put(tv.getTag().toString(),value);
                }
            }
        }

        return map;
    }

    @Override
    protected void onDialogDismiss() {
        mHandler.sendEmptyMessage(ConstantValue.Msg_Read_Back);
    }
}
