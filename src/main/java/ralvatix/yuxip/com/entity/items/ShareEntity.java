/*
 * Serializable sharing payload with title, text, link, image and button label; isAD marks ad
 * entries and defaults to false.
 */
package ralvatix.yuxip.com.entity.items;

import java.io.Serializable;

public class ShareEntity implements Serializable{
    public String title;
    public String user;
    public String info;
    public String url;
    public String content;
    public String img;
    public String btn_title;

    //是否是广告
    public boolean isAD = false;

    int type;
    int category;

}
