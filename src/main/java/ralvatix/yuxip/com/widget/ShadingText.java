/*
 * A TextView subclass that adds nothing yet: each constructor and the setText override only pass
 * through to TextView. The lint suppression silences the check that suggests an AppCompat text
 * view.
 */
package ralvatix.yuxip.com.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ShadingText extends TextView {


    public ShadingText(Context context) {
        super(context);

    }

    public ShadingText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadingText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * TextView has the four-argument constructor only from API 21, so this one must not be used
     * below that level.
     */
    @TargetApi(21)
    public ShadingText(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * TextView's other setText overloads call this one, so any change to the shown text passes
     * through here.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
