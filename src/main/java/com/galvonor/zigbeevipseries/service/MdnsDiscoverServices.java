/*
 * startDiscovery returns at once and does the search on a new thread. That thread holds a Wi-Fi
 * multicast lock, binds JmDNS to the phone's IPv4 address, listens for SERVICE_TYPE, and waits up
 * to TIMEOUT_SECONDS on a latch that the first resolved IPv4 answer releases. Whatever ends the
 * wait (an answer, the timeout or an exception), the finally block closes JmDNS and then releases
 * the lock.
 */
package com.galvonor.zigbeevipseries.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Finds the gateway on the LAN by DNS-SD and stores its IPv4 address with
 * SharedPrefManager.setGatewayIp, which the service reads for a local connection. JmDNS is bound
 * to the phone's Wi-Fi address; without one nothing is done.
 */
public class MdnsDiscoverServices {

    public static final String SERVICE_TYPE = "_zgbgateway._tcp.local.";
    private static final int TIMEOUT_SECONDS = 15;

    public static void startDiscovery(Context context) {
        final Context appContext = context.getApplicationContext();
        final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo gives the address low byte first, e.g. 127.0.0.1 is 0x0100007F.
        final int ip = wifiManager.getConnectionInfo().getIpAddress();
        // An address of 0 means Wi-Fi has no IPv4 address, so no thread is started and no lock is
        // taken.
        if (ip == 0)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Android's Wi-Fi may filter incoming multicast packets unless a multicast lock is
                // held, and without them no mDNS answer would arrive.
                WifiManager.MulticastLock lock = wifiManager.createMulticastLock("zgb-mdns");
                lock.acquire();
                JmDNS jmdns = null;
                try {
                    byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
                    jmdns = JmDNS.create(InetAddress.getByAddress(address));
                    final CountDownLatch found = new CountDownLatch(1);
                    jmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            // An added event carries no addresses. Requesting the info with a 1 ms
                            // timeout makes JmDNS resolve the service in the background and report
                            // it through serviceResolved.
                            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            Inet4Address[] addresses = event.getInfo().getInet4Addresses();
                            // Only the first answer is kept.
                            if (addresses.length > 0 && found.getCount() > 0) {
                                SharedPrefManager.setGatewayIp(appContext, addresses[0].getHostAddress());
                                Log.i("ZGB", "gateway found at " + addresses[0].getHostAddress());
                                found.countDown();
                            }
                        }
                    });
                    // Returns after the first resolve or after 15 seconds. A timeout is not
                    // reported, and any gateway IP stored earlier is left as it was.
                    found.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (jmdns != null) {
                        try {
                            jmdns.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    lock.release();
                }
            }
        }).start();
    }
}
