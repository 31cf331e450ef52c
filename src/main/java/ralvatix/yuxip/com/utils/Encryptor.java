/*
 * Decodes a Base64 string, decrypts it with AES in CBC mode with PKCS5 padding under a fixed
 * 16-byte key and IV taken from the UTF-8 bytes of two constants, and returns the plaintext as
 * UTF-8; bad input throws.
 */
package ralvatix.yuxip.com.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 正文解密: 服务器下发的正文为 AES/CBC 加密后的 Base64 串
 */
public class Encryptor {

    private static final String KEY = "wdtaper.novel.16";
    private static final String IV = "wdtaper.lines.16";

    public String decrypt(String content) throws Exception {
        // A new Cipher is made on each call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
    }
}
