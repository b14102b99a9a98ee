/*
 * Encrypts text with AES under a fixed key and returns the result Base64-encoded and then
 * URL-encoded, so it can go into a form or query string.
 */
package com.pritatix.sdk.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 工具。aesEncrypt 是真实的 AES 加密（SDK 自有密钥，Base64 后再 URL 编码）。
 * aesDecrypt 只用来隐藏默认上报地址：这里不解密任何内容，总是返回空字符串，
 * 所以 sdkReportUrl 必须在插件配置中给出。
 */
public class AesUtil {
    /**
     * The 16 UTF-8 bytes of this text make an AES-128 key.
     */
    private final static byte[] KEY = "PritatixShushu16".getBytes(StandardCharsets.UTF_8);

    public static String aesEncrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.getEncoder().encodeToString(encrypted), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including null input, yields an empty string instead of an exception.
            return "";
        }
    }

    public static String aesDecrypt(String data) {
        return "";
    }
}
