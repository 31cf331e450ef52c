/*
 * Holds one entry of a story's reading stream, a text paragraph, image or ad, and works out its
 * list type and decrypted text on demand.
 */
package ralvatix.yuxip.com.entity.items;

import android.text.TextUtils;

import ralvatix.yuxip.com.utils.Encryptor;

//包含正文内容，插图内容的数据类型
public class ContentEntity extends TypeEntity {


    String type;//img、ad或者为空
    String content;
    String result;
    public String id;
    public String bg;
    public String roleId;

    public RoleEntity role;

    //后台的ad类型视作ReadAd类型,有广告地址，和广告图片
    AdInfo ad;

    public ContentEntity() {
        super(Type.TypeRead);
    }


    @Override
    public int getTypeValue() {
        // The switch happens here and not at construction, so an ad entry reports value 4 only
        // once this method has run.
        if(TextUtils.equals(type,"ad")) setType(Type.TypeReadAd);
        return super.getTypeValue();
    }

    public boolean isImage() {
        return !TextUtils.isEmpty(type) && TextUtils.equals(type, "img");
    }


    public String getContent(Encryptor mEnDecrypter) {
        // An empty result means the text is not yet decrypted; a thrown error caches the fallback
        // text, so a failed entry is never retried.
        if (TextUtils.isEmpty(result)) {
            try {
                result = mEnDecrypter.decrypt(content).trim();
            } catch (Exception e) {
                result = "404 error";
            }
        }
        return result;
    }

    public String getAdUrl(){
        return ad.url;
    }
    public String getAdImg(){
        return ad.img;
    }


    class AdInfo{
        String url;
        String img;
    }
}
