package ralvatix.yuxip.com.entity.items;

public class UserEntity {
    public String from;//  来源：   mb 手机
    public String name;// 手机号
    public String id;//阅读器uuid
}
