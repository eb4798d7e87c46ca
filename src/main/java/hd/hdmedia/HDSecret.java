package hd.hdmedia;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AppId加密类
 * The encoded app id prefixes every room id, so rooms of different app ids never meet.
 */
class HDSecret {

    //AES 128位密钥
    private static final byte[] AES_KEY = "hdmedia-room-key".getBytes(StandardCharsets.UTF_8);

    /**
     * 对appId做AES加密
     * @param appId 应用的id
     * @return  加密结果的小写十六进制串
     */
    public static String getAesCode(String appId) {
        try {
            // ECB mode with a fixed key makes the same app id always give the same code, which
            // rooms rely on to match. PKCS5 padding rounds the output up to whole 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            byte[] code = cipher.doFinal(appId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : code) {
                // Masking with 0xff keeps negative bytes at two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wraps the checked cipher exceptions.
            throw new IllegalStateException(e);
        }
    }
}
