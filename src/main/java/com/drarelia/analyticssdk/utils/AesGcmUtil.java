/*
 * Decrypts server responses sent as AES-GCM, accepting standard or URL-safe Base64 with or without
 * padding. decrypt converts the text to standard Base64, splits off the 12-byte IV and hands the
 * rest (ciphertext followed by the 16-byte tag) to the JCE cipher, which checks the tag before
 * returning plaintext. decryptResponseAuto wraps decrypt with the built-in key and turns any
 * failure into null.
 */
package com.drarelia.analyticssdk.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM 解密
 * 服务端响应数据通过 AES-GCM 加密后传输，负责解密。
 * <p>
 * 加密格式：
 * 编码格式：Base64 或 BASE64URL（可无 padding）
 * 内容结构：[12字节 IV][密文][16字节认证 Tag]
 * <p>
 * 解码前统一处理：
 * "-" → "+"，"_" → "/"，并按需补齐 padding，还原为标准 Base64
 */
public class AesGcmUtil {

    private static final String TAG = "AesGcmUtil";

    /**
     * 内置的 AES 解密密钥（Base64 编码）：an AES-256 key. An integrator puts the key of their own
     * config service here; the backend stand-in in stubs/ encrypts with this one.
     */
    private static final String DECRYPTION_KEY = "BwQtjZeZ1Qqv3d1ScHVRxcS/7KWFSnQdkBvNGXG5Wl4=";

    private static final int IV_LENGTH = 12;
    /**
     * 128 bits matches the 16-byte authentication tag expected at the end of the payload.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private AesGcmUtil() {
        // 工具类，禁止实例化
    }

    /**
     * 使用内置密钥解密，兼容 Base64 和 Base64URL
     *
     * @param dataInput 加密的 Base64/Base64URL 字符串
     * @return 解密后的原始字符串，失败时返回 null
     */
    public static String decryptResponseAuto(String dataInput) {
        try {
            return decrypt(DECRYPTION_KEY, dataInput);
        } catch (Exception e) {
            Log.e(TAG, "解密失败", e);
            // Bad Base64, input that is too short, a wrong key and a tag mismatch all end here, so
            // callers cannot tell them apart.
            return null;
        }
    }

    /**
     * AES-GCM 解密
     *
     * @param keyBase64    AES 密钥（Base64 编码的字节串）
     * @param dataInput    待解密数据（Base64 或 Base64URL 格式）
     * @return 解密后的原始字符串
     */
    public static String decrypt(String keyBase64, String dataInput) throws Exception {
        if (keyBase64 == null || dataInput == null) {
            return null;
        }

        // 1. 还原为标准 Base64
        String base64Data = dataInput.replace('-', '+').replace('_', '/');
        // 添加 padding
        int padding = base64Data.length() % 4;
        // Length mod 4 decides the padding: a 22-character input leaves 2 and gets "==", a
        // 23-character one leaves 3 and gets "=", and a remainder of 0 needs nothing.
        if (padding == 2) {
            base64Data += "==";
        } else if (padding == 3) {
            base64Data += "=";
        }

        // 2. Base64 解码
        byte[] encryptedData = Base64.decode(base64Data, Base64.DEFAULT);

        // 3. 提取 IV 和密文
        byte[] iv = new byte[IV_LENGTH];
        // Input that decodes to fewer than 12 bytes makes this copy throw.
        System.arraycopy(encryptedData, 0, iv, 0, IV_LENGTH);

        byte[] encryptedContentWithTag = new byte[encryptedData.length - IV_LENGTH];
        System.arraycopy(encryptedData, IV_LENGTH, encryptedContentWithTag, 0, encryptedContentWithTag.length);

        // 4. Base64 解码 AES 密钥
        byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

        // 5. 初始化 GCM 解密器
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

        // 6. 解密（Java 的 AES-GCM Cipher 自动处理 Tag 验证）
        byte[] decryptedContent = cipher.doFinal(encryptedContentWithTag);

        // 7. 转换为字符串
        return new String(decryptedContent, StandardCharsets.UTF_8);
    }
}
