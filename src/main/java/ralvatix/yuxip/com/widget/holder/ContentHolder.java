/*
 * Binds one line of reading content: a role name in the role's color, then either an image or text
 * from the entity's content read through the Encryptor, and a reader icon shown by setData or
 * setReadStatus. A click on the row schedules message 10 on the Handler.
 */
package ralvatix.yuxip.com.widget.holder;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvatix.yuxip.com.entity.items.ContentEntity;
import ralvatix.yuxip.com.entity.items.RoleEntity;
import ralvatix.yuxip.com.utils.Encryptor;
import ralvatix.yuxip.com.utils.ImageDisplayHelper;

import com.yuxip.wdtaper.R;

import java.util.Map;

public class ContentHolder extends BaseHolder {

    TextView  hRole, hContent;
    ImageView hImage, hReader;

    public ContentHolder(View view, Handler handler) {
        super(view, handler);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking for a pending message first means rapid taps within 300 ms yield one
                // delayed message, not one per tap.
                if (!mHandler.hasMessages(10)) {
                    mHandler.sendEmptyMessageDelayed(10, 300);
                }
            }
        });
        hRole = (TextView) view.findViewById(R.id.tv_read_role);
        hContent = (TextView) view.findViewById(R.id.tv_read_content);
        hImage = (ImageView) view.findViewById(R.id.iv_read_image);
        hReader = (ImageView) view.findViewById(R.id.iv_reader);
    }

    public void setReadStatus(String icon, boolean isTap) {
        if(isTap) {
            hReader.setVisibility(View.VISIBLE);
            ImageDisplayHelper.instance().display(icon, hReader);
        } else {
            // INVISIBLE keeps the icon's layout space, unlike the GONE used by setData, so this
            // toggle does not shift the row.
            hReader.setVisibility(View.INVISIBLE);
        }
    }

    public void setData(ContentEntity entity, Map<String, RoleEntity> mRoles, Encryptor encryptor, Map<String, String> mRoleProxys, boolean showReader) {
        RoleEntity role = mRoles.get(entity.roleId);
        if(role != null) {
            hRole.setVisibility(View.VISIBLE);
            // A proxy entry for the role id replaces the role's own name, but the color still
            // comes from the role. A role id missing from mRoles hides the label entirely.
            if(mRoleProxys.containsKey(entity.roleId)) {
                hRole.setText(mRoleProxys.get(entity.roleId));
            } else {
                hRole.setText(role.name);
            }
            hRole.setTextColor(role.getColor());
        } else {
            hRole.setVisibility(View.GONE);
        }
        // For image entries the content string is the image URL to load, and the text view is
        // collapsed.
        if(entity.isImage()) {
            hImage.setVisibility(View.VISIBLE);
            hContent.setVisibility(View.GONE);
            ImageDisplayHelper.instance().display(entity.getContent(encryptor), hImage);
        } else {
            hImage.setVisibility(View.GONE);
            hContent.setVisibility(View.VISIBLE);
            hContent.setText(entity.getContent(encryptor));
        }
        if (showReader) hReader.setVisibility(View.VISIBLE);
        else hReader.setVisibility(View.GONE);
    }

}
