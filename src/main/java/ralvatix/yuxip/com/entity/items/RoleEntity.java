/*
 * Speaker of story lines; getColor turns the color string into an ARGB int, falling back to opaque
 * 0xff222222 when the string is empty or unparsable.
 */
package ralvatix.yuxip.com.entity.items;

import android.graphics.Color;
import android.text.TextUtils;

public class RoleEntity {
    public String id;
    public String name = "am";
    public String color;

    public int getColor() {
        int result = 0xff222222;
        if (!TextUtils.isEmpty(color)) {
            try {
                result = Color.parseColor(color);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
