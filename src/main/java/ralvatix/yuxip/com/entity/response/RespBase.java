/*
 * Shared response status: OK only when result is 200; more data unless isEnd is true.
 */
package ralvatix.yuxip.com.entity.response;

public class RespBase {
    boolean isEnd;
    public String err;

    int result;

    public boolean isResultOk() {
        return result == 200;
    }

    public boolean hasMoreData() {
        return !isEnd;
    }
}
