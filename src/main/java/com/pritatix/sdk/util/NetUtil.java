/*
 * Returns the first non-loopback IPv4 address found while scanning the network interfaces, in the
 * order the system lists them.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {
    /**
     * 本机网卡上的 IPv4 地址（非回环），没有时为空字符串
     */
    public static String getNetIp(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
