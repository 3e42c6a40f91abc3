/*
 * Finds a local IPv4 address. getInetAddress walks every network interface, and each address on
 * it, in enumeration order and returns the first that is IPv4 and not loopback. It returns null
 * when no such address exists or the interfaces cannot be listed.
 */
package com.galvonor.zigbeevipseries.service;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WebSocketUtils {

    public final static int SERVER_PORT = 12345;

    public static InetAddress getInetAddress() {
        Enumeration<NetworkInterface> en;

        try {
            en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress address = enumIpAddr.nextElement();
                    // IPv6 and loopback addresses are skipped, so with several active interfaces
                    // the result depends on their order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e("Application", "Error getting the network interface information");
        }

        return null;
    }
}
