package com.galvonor.zigbeevipseries;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import gateway.ZgbGateway;

/**
 * The host's part of running the app, as a phone would do it: permissions, mounted storage, a
 * Wi-Fi address on this machine, an ANDROID_ID, and the service created and bound.
 */
public final class Host {

    /** The home Wi-Fi as WifiInfo.getSSID() gives it, quotes included. */
    public static final String HOME_SSID = "\"home\"";

    private Host() {
    }

    public static Application phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process: no screen of an earlier test is listening.
        TCPConnectionService.setListener(null);
        TCPConnectionService.setStateListener(null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone0001");
        // The remote server setting points at this machine.
        SharedPrefManager.setRemoteUrl(app, "127.0.0.1");
        return app;
    }

    /** Creates the service as Android does on startService and hands its binder to bindService. */
    public static TCPConnectionService startService(Application app) {
        TCPConnectionService service = Robolectric.buildService(TCPConnectionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TCPConnectionService.class), service.onBind(null));
        return service;
    }

    /** A phone bound to the running gateway stand-in, the gateway's topology read into the house. */
    public static TCPConnectionService boundWithDevices(Application app, ZgbGateway gateway) throws Exception {
        SharedPrefManager.setGatewayIp(app, "127.0.0.1");
        TCPConnectionService service = startService(app);
        new JsonParser().saveGatewayId(gateway.getGatewayId());
        service.connect();
        waitFor(() -> service.getConnectionState() == Constants.ConnectionState.CONNECTED_GATEWAY, 5000);
        service.sendData(PreparetiveData.prepareReadTopologyData());
        waitFor(() -> PreparetiveData.getDevicesForDefaultRoom().size() == gateway.getNodes().size(), 5000);
        return service;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds or
     * the time is up.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Whether a visible text on the activity's window contains the given text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }
}
