package com.brivazo.algo.taichi.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * The address of this host: the first IPv4 address of an interface that is up and not loopback,
 * else the address the host name resolves to.
 */
public class IpUtil {

    public static String getLocalIp() {
        try {
            for (NetworkInterface netcard : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!netcard.isUp() || netcard.isLoopback() || netcard.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(netcard.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
