/*
 * Plain holder filled by Gson from the JSON keys sid, userId and username; with no setters, only
 * deserialization sets its fields.
 */
package com.pritatix.sdk.bean;

/**
 * 登录用户信息，由登录返回的 JSON 填充（JsonUtil.fromJson）
 */
public class UserBean {
    private String sid;
    private String userId;
    private String username;

    public String getSid() {
        return sid;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
}
