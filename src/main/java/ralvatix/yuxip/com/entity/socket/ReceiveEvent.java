/*
 * Incoming socket event whose accessors read the optional body, returning empty text or zero when
 * the body is missing.
 */
package ralvatix.yuxip.com.entity.socket;

/**
 * 接收后台通信协议
 */
public class ReceiveEvent extends BaseEvent {

    Body body;

    class Body {
        String avatar;
        String device;
        int sex;
        int read_count;
    }

    public String getUid() {

        return body != null ? body.device : "";
    }

    public String getUAvatar() {
        return body != null ? body.avatar : "";
    }


    public int getTaps() {

        // Example: read_count 7 gives 6; zero or less gives 0.
        return body != null && body.read_count > 0 ? body.read_count - 1 : 0;//返回值比read_count少一
    }

}
