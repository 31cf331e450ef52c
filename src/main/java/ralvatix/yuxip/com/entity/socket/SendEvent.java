/*
 * Outgoing socket event built with an empty header and params, then filled by setHeader with the
 * device uuid and by setParams or setTaps.
 */
package ralvatix.yuxip.com.entity.socket;

import android.text.TextUtils;

/**
 * 发送至后台的通信协议
 */
public class SendEvent extends BaseEvent {

    Header header;
    Params params;

    public SendEvent() {
        header = new Header();
        params = new Params();
    }

    public void setHeader(String uuid) {
        header.device = uuid;
    }

    public void setParams(String bookNo, int sex, int taps) {
        // An empty bookNo keeps the previously set novel_id.
        if (!TextUtils.isEmpty(bookNo)) params.novel_id = bookNo;
        params.sex = sex;
        params.read_count = taps;
    }

    class Header {
        String device;
    }

    public void setTaps(int taps) {
        // A positive count overwrites; otherwise the stored count grows by one, so 5 becomes 6.
        if (taps > 0) params.read_count = taps;
        else params.read_count++;
    }

    class Params {
        String novel_id;
        int sex;
        int read_count;
    }




}
