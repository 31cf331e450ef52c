/*
 * Welcome response with a welcome-page ad, a share-style ad and home backgrounds; getBgList
 * returns the background list, or null when home is absent.
 */
package ralvatix.yuxip.com.entity.response;

import ralvatix.yuxip.com.entity.items.ShareEntity;
import ralvatix.yuxip.com.entity.items.SpAdEntity;

import java.util.List;

public class WelResponse extends RespBase {

    class BgHome {
        String bg;
        List<String> bg_list;
    }

    public List<String> getBgList() {
        return home != null ? home.bg_list : null;
    }

    BgHome home;

    public SpAdEntity welcome_page;

    public ShareEntity ad;


}
