/*
 * Plain holder for an ad's two image links, target link and solgan text.
 */
package ralvatix.yuxip.com.entity.items;

public class SpAdEntity {
    public String mainImg;
    public String subImg;
    public String url;
    public String solgan;
}
