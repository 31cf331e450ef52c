package ralvatix.yuxip.com.datas;

/**
 * 配置 定义值
 */

public interface ConstantValue {




    // 用户详情 配置缓存
    public static final String MarkParamsUser = "MarkParamsUser";
    // 广告详情 配置缓存
    public static final String MarkParamsAd = "MarkParamsAd";
    // 默认 参数配置
    public static final String MarkCommonParams = "MarkCommonParams";


    // 小说阅读时长 计量上传
    public static final String UmReadTime = "read_time";
    public static final String UmReadCount = "read_taps";

    public static final int Msg_Act_Reading = 1000;// 阅读页跳转
    public static final int Msg_Act_Login = Msg_Act_Reading + 1;

    public static final int Msg_Tran_Click = Msg_Act_Reading + 4; // 阅读 翻页 点击
    public static final int Msg_Share_Click = Msg_Act_Reading + 5; // 阅读 分享 点击
    public static final int Msg_Share_Select = Msg_Act_Reading + 6; // 阅读 分享类型 选择
    public static final int Msg_Read_Back = Msg_Act_Reading + 7; // 阅读 分享 界面 退出
    public static final int Msg_Window_Back = Msg_Act_Reading + 8; // 阅读 配置 界面 退出
    public static final int Msg_Title_Show = Msg_Act_Reading + 9; // 阅读 界面 标题 显示


    public static final int Ws_Connect = 2001; // 链接 Ws
    public static final int Ws_Disconnect = 2002; // 断开 Ws
    public static final int Ws_Receive = 2003; // 接受 Ws 信息
    public static final int Ws_Send = 2004; // 发送 Ws 信息
    public static final int Ws_Set_Gender = 2005; // 网络收到 性别设置 的通知
    public static final int Ws_Match = 2007; // 阅读 发送匹配 数据
    public static final int Ws_Read = 2008; // 阅读 数据
    public static final int Ws_Login = 2006; // 发出 登录 数据

    public enum WsEvent {
        WsUnknown("unknown", 2000),
        WsConnect("connect", Ws_Connect),
        WsDisCon("disconnect", Ws_Disconnect),
        WsReceive("receive", Ws_Receive),
        WsLogin("user_login", Ws_Login),
        WsMatch("novel_read_match", Ws_Match),
        WsRead("novel_read", Ws_Read);

        private String event;
        private int code;

        WsEvent(String event, int code) {
            this.event = event;
            this.code = code;
        }

        public String getEvent() {
            return this.event;
        }

        public int getEventCode() {
            return this.code;
        }

        public static WsEvent value(String data) {
            WsEvent found = WsUnknown;
            WsEvent[] values = WsEvent.values();
            for (int n = 0; n < values.length; n++) {
                if (values[n].event.equals(data)) {
                    found = values[n];
                    break;
                }
            }
            return found;
        }
    }


}
