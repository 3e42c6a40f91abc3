package com.galvonor.zigbeevipseries.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.activity.MainActivity;
import com.galvonor.zigbeevipseries.constant.Constants.ConnectionState;
import com.galvonor.zigbeevipseries.tool.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;

import gateway.ZgbGateway;

@RunWith(RobolectricTestRunner.class)
public class TCPConnectionServiceTest {

    private ZgbGateway gateway;
    private TCPConnectionService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.phone();
        gateway = new ZgbGateway("GALVONOR-TEST-0001");
        gateway.start();
    }

    @After
    public void tearDown() {
        if (service != null)
            service.close();
        gateway.stop();
    }

    @Test
    public void discoveryStoresTheGatewayAddress() throws Exception {
        gateway.announce();
        MdnsDiscoverServices.startDiscovery(app);
        // Discovery can take a while, so up to twenty seconds are allowed for the announced
        // address to be stored.
        assertTrue(Host.waitFor(() -> "127.0.0.1".equals(SharedPrefManager.getGatewayIp(app)), 20000));
    }

    @Test
    public void boundPhoneBindsThenLogsInLocallyAndTheIconShowsConnected() throws Exception {
        SharedPrefManager.setGatewayIp(app, "127.0.0.1");
        service = Host.startService(app);
        // Address and gateway id are both in place and MainActivity is built, but connect is never
        // called; the state must still reach CONNECTED_GATEWAY within five seconds.
        new JsonParser().saveGatewayId(gateway.getGatewayId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Host.waitFor(() -> service.getConnectionState() == ConnectionState.CONNECTED_GATEWAY, 5000));
        byte[] bind = gateway.getReceived().get(0);
        assertEquals((byte) 0xF1, bind[5]);
        // The bind payload is the gateway id followed by the phone id; length minus 7 drops the 6
        // header bytes and the final byte.
        assertEquals(gateway.getGatewayId() + "phone0001",
                new String(bind, 6, bind.length - 7, StandardCharsets.US_ASCII));
        // After a successful bind, the stored binding is no longer marked as the first one.
        assertFalse(new JsonParser().getBindGatewayInfo().isFirst());
        assertEquals(R.mipmap.connected, shadowOf(((android.widget.ImageButton)
                activity.findViewById(R.id.ibConnectionStatus)).getDrawable()).getCreatedFromResId());

        // The next connection logs in with the phone id alone.
        service.close();
        service = Host.startService(app);
        assertTrue(Host.waitFor(() -> service.getConnectionState() == ConnectionState.CONNECTED_GATEWAY, 5000));
        byte[] login = null;
        // The loop keeps the last 0xF3 frame, which is the login sent by the second service.
        for (byte[] f : gateway.getReceived())
            if (f[5] == (byte) 0xF3)
                login = f;
        assertEquals("phone0001", new String(login, 6, login.length - 7, StandardCharsets.US_ASCII));

        // The system destroys the service: its link closes and its loop ends.
        service.onDestroy();
        // Connect state 0 means no link, and sendData then reports false.
        assertTrue(Host.waitFor(() -> service.getConnectState() == 0, 3000));
        assertFalse(service.sendData(login));
    }

    @Test
    public void unreachableGatewayFallsBackToTheRemoteServer() throws Exception {
        // Nothing listens on 127.0.0.2; remote_url points at 127.0.0.1 (Host.phone).
        SharedPrefManager.setGatewayIp(app, "127.0.0.2");
        service = Host.startService(app);
        new JsonParser().saveGatewayId(gateway.getGatewayId());
        service.connect();
        assertTrue(Host.waitFor(() -> service.getConnectionState() == ConnectionState.CONNECTED_SERVER, 5000));
    }

    @Test
    public void wifiReceiverPicksLocalOnTheHomeSsidAndRemoteElsewhere() throws Exception {
        // With the home SSID stored, the first broadcast uses the Wi-Fi connection info as it
        // stands, and that must count as home because isLocal switches to true.
        SharedPrefManager.setMainSSID(app, Host.HOME_SSID);
        service = Host.startService(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);

        SharedPrefManager.setIsLocal(app, false);
        app.sendBroadcast(changed);
        Host.waitFor(() -> false, 0);
        assertTrue(SharedPrefManager.getIsLocal(app));

        // Changing the reported SSID to another network and resending the same broadcast switches
        // isLocal off.
        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setSSID("cafe");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(other);
        app.sendBroadcast(changed);
        Host.waitFor(() -> false, 0);
        assertFalse(SharedPrefManager.getIsLocal(app));
    }

    @Test
    public void noBindFileMeansNoConnectionAttempt() throws Exception {
        // Only the address is set. With no saved gateway id, half a second passes with the connect
        // state still 0 and no frame reaching the gateway.
        SharedPrefManager.setGatewayIp(app, "127.0.0.1");
        service = Host.startService(app);
        service.connect();
        Thread.sleep(500);
        assertEquals(0, service.getConnectState());
        assertTrue(gateway.getReceived().isEmpty());
    }
}
