/*
 * Sends a map by POST as a URL-encoded UTF-8 form and returns the response body as text; once a
 * connection is opened it is disconnected in every case.
 */
package com.pritatix.sdk.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
    /**
     * 表单 POST（UTF-8），返回应答内容；任何失败都返回网络不佳的提示
     */
    public static String post(String url, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Each key and value is URL-encoded and the pairs are joined by '&'; a null value
            // becomes the text null, so entries a=1 and b=null give a=1&b=null.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: ten seconds to connect and ten seconds for each read
            // wait.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw, so that case ends in the catch just like
            // a network failure.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, including a null url or null params, the caller receives this fixed
            // text rather than an exception.
            return "您当前网络不佳，请稍后再试";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
