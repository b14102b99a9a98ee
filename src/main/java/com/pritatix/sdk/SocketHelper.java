/*
 * Constant salt that the tests append to the username before MD5 hashing.
 */
package com.pritatix.sdk;

public class SocketHelper {
    /**
     * 账号摘要的盐值（SDK 自有常量）
     */
    public static String getAccountSalt() {
        return "pritatix#shushu#account";
    }
}
