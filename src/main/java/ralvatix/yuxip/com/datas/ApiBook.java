/*
 * Central list of the app's server endpoints. Every HTTP address is built by appending a path to
 * BaseApi, and the WebSocket address stands alone.
 */
package ralvatix.yuxip.com.datas;

/**
 * 网络请求 接口地址
 */

public interface ApiBook {

    // 接口根地址
    public static final String BaseApi = "https://api.novel-app.example/";

    // 欢迎页 发 GET 即可获取
    public static final String GetWelData = BaseApi+"wudong/welcome/";

    // 注册
    public static final String GetRegist = BaseApi + "wudong/user/register";

    // 验证码
    public static final String GetCode = BaseApi + "wudong/user/code";


    /**
     * This is a template with one %s slot, so it must be filled with String.format before it is
     * requested.
     */
    public static final String SetRolesName = BaseApi + "wudong/novel/%s/give/me";


    // 小说阅读
    public static final String ReadList = BaseApi + "wudong/novel/";

    // 小说推荐列表
    public static final String SuggestList = BaseApi + "wudong/novel/list";



    // 小说点赞记录
    public static final String TapCount = BaseApi + "wudong/novel/%s/tap?taps=%s";

    /**
     * This is a plain GET address with no placeholders.
     */
    public static final String GetUpdate = BaseApi + "wudong/novel/curr/taps";


    /**
     * Points at a static HTML page rather than a data endpoint.
     */
    public static final String UserRuler = BaseApi+"wudong/agreement.html";

    /**
     * Template whose single %s becomes the id query value, for example String.format(StoryShare,
     * "42") ends in "index.html?id=42".
     */
    public static final String StoryShare = BaseApi+"wudong/share/index.html?id=%s";


    /**
     * Uses the ws scheme and an explicit port instead of BaseApi, so changing BaseApi does not
     * move the socket endpoint.
     */
    public static final String BaseWs = "ws://api.novel-app.example:4211";


}
