/*
 * Response whose taps map pairs string keys with integer counts.
 */
package ralvatix.yuxip.com.entity.response;

import java.util.HashMap;

public class UptapResponse extends RespBase {

    //返回Taps的结果
    public HashMap<String ,Integer> taps;
}
