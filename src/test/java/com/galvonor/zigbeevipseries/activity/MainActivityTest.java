package com.galvonor.zigbeevipseries.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.constant.Constants.ConnectionState;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.Scene;
import com.galvonor.zigbeevipseries.model.ViewBase;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import gateway.ZgbGateway;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ZgbGateway gateway;
    private TCPConnectionService service;
    /**
     * Controller of the launched MainActivity; tests use it to pause, stop, restart and resume the
     * screen around another activity.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void tearDown() {
        // The null checks cover the permissions test, which never calls launchPhone and so leaves
        // service and gateway unset.
        if (service != null)
            service.close();
        if (gateway != null)
            gateway.stop();
    }

    /** A phone launched on a fresh install, gateway running or not, its gateway bound or not. */
    private void launchPhone(boolean gatewayRunning, boolean bound) throws Exception {
        app = Host.phone();
        // The gateway object is built even when it is not started, so a test can start it later
        // and still read its id.
        gateway = new ZgbGateway("GALVONOR-TEST-0002");
        if (gatewayRunning)
            gateway.start();
        // The same preference that MdnsDiscoverServices fills on a real network is set directly to
        // this machine.
        SharedPrefManager.setGatewayIp(app, "127.0.0.1");
        service = Host.startService(app);
        // Storing the gateway id marks the phone as bound. The fresh-install test leaves it unset,
        // so its search sends the user to Settings instead.
        if (bound)
            new JsonParser().saveGatewayId(gateway.getGatewayId());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    private GridView grid() {
        return activity.findViewById(R.id.deviceGrid);
    }

    /** Launches a bound phone and presses OK on the first-boot dialog; the devices arrive. */
    private void launchWithDevices() throws Exception {
        launchPhone(true, true);
        // The test waits for the connection before pressing OK, so the first-boot search starts on
        // a live link.
        assertTrue(Host.waitFor(() -> service.getConnectionState() == ConnectionState.CONNECTED_GATEWAY, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getCount() == 6, 8000));
    }

    private ViewBase tile(int type) {
        // Builds each cell fresh and returns the first ViewBase whose device type matches. Cells
        // that are not a ViewBase, such as a sensor's empty cell, are skipped. Returns null when
        // no tile matches.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            View view = grid().getAdapter().getView(i, null, grid());
            if (view instanceof ViewBase && ((ViewBase) view).getControlData().getType() == type)
                return (ViewBase) view;
        }
        return null;
    }

    private byte[] lastFrame() {
        // With no frame received, get(-1) throws IndexOutOfBoundsException, so callers that may
        // run before any frame arrives check the size first.
        List<byte[]> frames = gateway.getReceived();
        return frames.get(frames.size() - 1);
    }

    /** Presses as a finger does: the button is pressed while it is clicked. */
    private static void press(View button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    private void assertLockedThenShows(ViewBase tile, CompoundButton button, boolean checked) throws Exception {
        // The first two checks run right after the press, before any looper run: the button must
        // be disabled and the refresh mark visible. The wait then allows 3 s for the reply to
        // re-enable it in the expected state, and the mark must end INVISIBLE, not GONE.
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.refresh).getVisibility());
        assertTrue(Host.waitFor(() -> button.isEnabled() && button.isChecked() == checked, 3000));
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.refresh).getVisibility());
    }

    /** Presses the toggle of the tile of this type; it locks, then shows the other state. Returns the old one. */
    private boolean toggle(int type, int button) throws Exception {
        // Returns the state before the press, which tells the caller the gateway's new value: true
        // means the channel is now 0, false means 1.
        ViewBase tile = tile(type);
        CompoundButton toggle = tile.findViewById(button);
        boolean was = toggle.isChecked();
        press(toggle);
        assertLockedThenShows(tile, toggle, !was);
        return was;
    }

    @Test
    public void freshInstallSearchOpensSettingsWhoseScanBindsTheGatewayAndShowsItsDevices() throws Exception {
        launchPhone(true, false);
        // A zero wait skips the loop but still idles the main looper once, so the first-boot
        // dialog is showing before it is read.
        Host.waitFor(() -> false, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.same_network_warning), message.getText().toString());

        // No gateway is bound yet, so the search opens Settings to scan the gateway's QR code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settings may start later than the click, so the test waits up to 5 s for the start
        // request.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(MainActivity.RESULT_INIT, opened.requestCode);
        // The main screen is paused and stopped as it would be while Settings covers it.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.btnScanQr).performClick();
        // The scanner is not run. Its answer is handed back as a SCAN_RESULT extra holding the
        // gateway id, as a QR scan would return it.
        Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", gateway.getGatewayId()));
        // Saving the scanned id binds the phone, and the devices arrive while Settings is still in
        // front.
        assertEquals(gateway.getGatewayId(), new JsonParser().getBindGatewayId());
        assertTrue(Host.waitFor(() -> PreparetiveData.getDevicesForDefaultRoom().size() == gateway.getNodes().size(), 8000));
        settings.onBackPressed();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Settings' result code is delivered as the answer to RESULT_INIT before the main screen
        // restarts, in the order Android uses.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
        main.restart().resume();
        assertTrue(Host.waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getCount() == 6, 3000));
        LinearLayout rooms = activity.findViewById(R.id.roomlayout);
        assertEquals("All devices", ((TextView) rooms.getChildAt(0).findViewById(R.id.roomtitle)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstBootSearchBringsTheGatewaysDevicesIntoTheDefaultRoom() throws Exception {
        launchWithDevices();
        // Indexes the third frame the gateway received, so this check depends on the order of
        // frames sent after connecting.
        assertEquals((byte) 0xD3, gateway.getReceived().get(2)[5]);
        // The saved house holds 7 devices in its default room, while the grid shows 6 tiles.
        assertEquals(7, new JsonParser().readHouseFromSDcard().getRooms().get(0).getDevices().size());
        LinearLayout rooms = activity.findViewById(R.id.roomlayout);
        assertEquals(1, rooms.getChildCount());
        assertEquals("All devices", ((TextView) rooms.getChildAt(0).findViewById(R.id.roomtitle)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void silentGatewayBringsTheRetryDialogAfterSevenSeconds() throws Exception {
        // The phone is bound but the gateway is not started, so every connection attempt fails.
        launchPhone(false, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000));
        // The retry dialog is the first showing dialog that is not the progress one. The 20 s
        // limit leaves room beyond the seven seconds in the test's name.
        assertTrue(Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gatewat_not_found), shadowOf(retry).getTitle().toString());

        // The gateway is started before retry is pressed, so the second search can connect; 15 s
        // covers that search.
        gateway.start();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getCount() == 6, 15000));
    }

    @Test
    public void tilesSendTheirFramesLockAndFollowTheGatewaysReply() throws Exception {
        launchWithDevices();

        // A tile that was on must leave the gateway node's first channel at 0, and one that was
        // off must leave it at 1.
        assertEquals(toggle(0x05, R.id.device_bulb) ? 0 : 1, gateway.node(0x05).channels[0]);
        toggle(0x06, R.id.device_bulb2);
        // After the second toggle of the two-toggle tile, the last frame's byte 4 is 2; the first
        // toggle then drives the node's channels[0].
        assertEquals(2, lastFrame()[4]);
        assertEquals(toggle(0x06, R.id.device_bulb1) ? 0 : 1, gateway.node(0x06).channels[0]);
        toggle(0x09, R.id.device_plug);

        ViewBase dimmer = tile(0x02);
        CompoundButton light = dimmer.findViewById(R.id.controlDimmerBtn);
        // The dimmer's starting state is not fixed, so it is first brought to off and then
        // switched on, giving a known start for the level change.
        if (light.isChecked()) {
            press(light);
            assertLockedThenShows(dimmer, light, false);
        }
        press(light);
        assertLockedThenShows(dimmer, light, true);
        SeekBar level = dimmer.findViewById(R.id.dimmer_Seekbar);
        // The slider's listener is called by hand around setProgress to act like a drag: start
        // tracking, move to 60, release. The release sends the level and locks the bar.
        SeekBar.OnSeekBarChangeListener slider = ((ShadowSeekBar) shadowOf(level)).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(level);
        level.setProgress(60);
        slider.onStopTrackingTouch(level);
        assertFalse(level.isEnabled());
        // Device channel 1 and node channels[0] both hold 60. Here and in the report test, device
        // channel n matches node channels[n-1].
        assertTrue(Host.waitFor(() -> level.isEnabled() && dimmer.getControlData().getChannelStatus(1) == 60, 3000));
        assertEquals(60, gateway.node(0x02).channels[0]);
        assertEquals(60, level.getProgress());

        ViewBase curtain = tile(0x03);
        CompoundButton left = curtain.findViewById(R.id.device_curtain_left);
        CompoundButton right = curtain.findViewById(R.id.device_curtain_right);
        // If the left button is already on, stop is pressed first, so the sequence starts with the
        // left button off.
        if (left.isChecked()) {
            curtain.findViewById(R.id.device_curtain_stop).performClick();
            assertLockedThenShows(curtain, left, false);
        }
        press(left);
        assertLockedThenShows(curtain, left, true);
        press(right);
        assertLockedThenShows(curtain, right, true);
        // Pressing right while left is on turns left off, so at most one direction shows as
        // checked.
        assertFalse(left.isChecked());
        curtain.findViewById(R.id.device_curtain_stop).performClick();
        // Stop clears the right button as well, and the gateway's first curtain channel ends at 0.
        assertLockedThenShows(curtain, right, false);
        assertEquals(0, gateway.node(0x03).channels[0]);
    }

    @Test
    public void gatewayReportsUpdateTheHouse() throws Exception {
        launchWithDevices();
        // 22: a channel-status report changes the device's state.
        ZgbGateway.Node relay2 = gateway.node(0x06);
        // Flips the node's second channel between 0 and 1 on the gateway side only. After that,
        // only the gateway's report, read with the next call, can change the device.
        relay2.channels[1] = (byte) (1 - gateway.node(0x06).channels[1]);
        Device device = tile(0x06).getControlData();
        service.sendData(PreparetiveData.prepareReadEndPointStatusData(device.getIpAddress(), (byte) 1));
        assertTrue(Host.waitFor(() -> device.getChannelStatus(2) == relay2.channels[1], 3000));

        // A device whose stored view was collected takes its tile's view again.
        ViewBase relayTile = tile(0x06);
        // A WeakReference cleared by hand acts like a collected view. The grid must still hand
        // back the same tile object and store it in the device's reference again.
        WeakReference<ViewBase> collected = new WeakReference<>(relayTile);
        collected.clear();
        device.setViewWeakReference(null);
        device.setViewWeakReference(collected);
        assertSame(relayTile, tile(0x06));
        assertSame(relayTile, device.getViewWeakReference().get());

        // C3: a newly joined device is added, saved and shown.
        gateway.join(0x09);
        assertTrue(Host.waitFor(() -> grid().getAdapter().getCount() == 7, 3000));
        assertEquals(8, new JsonParser().readHouseFromSDcard().getRooms().get(0).getDevices().size());

        // A sensor has no controls: its cell is empty and the tile after it shows its own device.
        gateway.join(0xA2);
        assertTrue(Host.waitFor(() -> grid().getAdapter().getCount() == 8, 3000));
        gateway.join(0x09);
        assertTrue(Host.waitFor(() -> grid().getAdapter().getCount() == 9, 3000));
        // setSelection(8) scrolls the grid so position 8 is laid out. Position 7, the sensor,
        // gives a cell that is not a ViewBase, and position 8's tile must show the adapter's item
        // 8, not the sensor.
        grid().setSelection(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, grid().getLastVisiblePosition());
        assertFalse(grid().getAdapter().getView(7, null, grid()) instanceof ViewBase);
        assertSame(grid().getAdapter().getItem(8), ((ViewBase) grid().getAdapter().getView(8, null, grid())).getControlData());
    }

    @Test
    public void withoutPermissionsTheAppAsksForThemAndClosesCleanly() {
        // Host.phone is not called here, so no permission is granted and the activity asks for
        // permissions at once.
        app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> asking = Robolectric.buildActivity(MainActivity.class).setup();
        // 111 is the request code MainActivity passes with its permission request.
        assertEquals(111, shadowOf(asking.get()).getLastRequestedPermission().requestCode);
        // unbindService is made to throw IllegalArgumentException, as it does for a service that
        // was never bound. The test passes only if destroy handles that exception.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        asking.destroy();
    }

    @Test
    public void irTileOpensTheRemoteWhoseKeysSendIrFrames() throws Exception {
        launchWithDevices();
        ViewBase ir = tile(0x0A);
        ir.findViewById(R.id.device_irbtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IrControlDialog.class.getName(), intent.getComponent().getClassName());
        IrControlDialog remote = Robolectric.buildActivity(IrControlDialog.class, intent).setup().get();

        remote.findViewById(R.id.openBtn).performClick();
        assertTrue(Host.waitFor(() -> lastFrame()[5] == 0x07, 2000));
        byte[] open = lastFrame();
        // Byte 3 of the frame equals byte 1 of the IR device's address, which ties the frame to
        // that device.
        assertEquals(ir.getControlData().getIpAddress()[1], open[3]);
        assertEquals(2, open[7]);

        remote.findViewById(R.id.leftbtn).performClick();
        Button temp = remote.findViewById(R.id.tempShow);
        // Twenty right presses from 16 end at 30, not 36, so the shown temperature is capped at
        // 30.
        assertEquals("16", temp.getText().toString());
        for (int i = 0; i < 20; i++)
            remote.findViewById(R.id.rightbtn).performClick();
        assertEquals("30", temp.getText().toString());
        // The last frame's byte 8 carries the shown 30. The size check keeps lastFrame from
        // failing before any frame has arrived.
        assertTrue(Host.waitFor(() -> gateway.getReceived().size() > 0 && lastFrame()[8] == 30, 2000));
        assertEquals(9, lastFrame()[7]);
    }

    @Test
    public void tappingASceneHighlightsItAndRunsItOnTheGateway() throws Exception {
        launchWithDevices();
        LinearLayout scenes = activity.findViewById(R.id.scenelayout);
        assertEquals(2, scenes.getChildCount());
        assertEquals("away", ((TextView) scenes.getChildAt(0).findViewById(R.id.title)).getText().toString());

        ViewBase relay = tile(0x05);
        CompoundButton bulb = relay.findViewById(R.id.device_bulb);
        // The bulb is turned on first, whatever its starting state.
        if (!bulb.isChecked()) {
            press(bulb);
            assertLockedThenShows(relay, bulb, true);
        }
        // The relay is put into scene 0xC0 while its bulb is on and then switched off, so only
        // running that scene can turn the bulb back on.
        service.sendData(PreparetiveData.prepareSetSceneData(relay.getControlData().getIpAddress(), (byte) 0xC0));
        press(bulb);
        assertLockedThenShows(relay, bulb, false);

        scenes.getChildAt(0).performClick();
        // The tapped scene row gets the selected-border background.
        assertEquals(R.drawable.listitem_selectedborder, shadowOf(scenes.getChildAt(0).getBackground()).getCreatedFromResId());
        assertTrue(Host.waitFor(bulb::isChecked, 3000));
        assertEquals((byte) 0xC0, lastFrame()[6]);
    }

    @Test
    public void connectionStatusButtonShowsTheAddressQrOrTheError() throws Exception {
        launchWithDevices();
        activity.findViewById(R.id.ibConnectionStatus).performClick();
        // Waits up to 30 s for a showing dialog that contains the QR image view.
        assertTrue(Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && d.findViewById(R.id.iv_qr) != null;
        }, 30000));
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr);
        assertEquals(300, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        // The error text is looked for on the activity's own window, not on the dialog's.
        assertTrue(Host.shows(activity, "No internet connection"));
    }

    @Test
    public void roomLongPressReplacesOrRemovesItsPicture() throws Exception {
        launchWithDevices();
        View room = ((LinearLayout) activity.findViewById(R.id.roomlayout)).getChildAt(0);
        room.performLongClick();
        // The long-press dialog's modify row starts an ACTION_PICK request for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.llayoutModifyImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picker's answer is the host's part: a picture behind a content URI.
        Uri picture = Uri.parse("content://media/external/images/media/1");
        // The picker is not run: a 200x100 PNG is registered behind the content URI and returned
        // as the result's data.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // The picture is saved under the room's name without its space: "All devices" becomes
        // Alldevices.jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "Galvonor/ZGB/RoomImages/Alldevices.jpg");
        assertTrue(saved.exists());
        ImageView background = activity.findViewById(R.id.ivBackground);
        // The background bitmap is scaled to the screen width, so the 200-pixel-wide picture comes
        // out displayMetrics.widthPixels wide.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

        room.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llayoutRemoveImage).performClick();
        assertFalse(saved.exists());
        // Removing the picture deletes the file and restores the default background resource.
        assertEquals(R.mipmap.demoliving, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alarmSaysComingSoonAndTheTutorialEndsOnBackOrSettings() throws Exception {
        launchWithDevices();
        String tip = app.getString(R.string.go_settings_desc);
        assertTrue(Host.shows(activity, tip));

        activity.findViewById(R.id.btn_alarm).performClick();
        // 200 ms of looper and real time lets the posted message appear.
        Host.waitFor(() -> false, 200);
        assertTrue(Host.shows(activity, "Coming soon"));

        // Back while the tutorial tip shows hides the tip instead of closing the screen, and first
        // boot is then recorded as done.
        activity.onBackPressed();
        assertFalse(Host.shows(activity, tip));
        assertFalse(activity.isFinishing());
        assertFalse(SharedPrefManager.isFirstBoot(activity));
    }

    @Test
    public void settingsAndSceneButtonsOpenTheirScreensAndANewSceneRunsFromTheMainScreen() throws Exception {
        launchWithDevices();
        activity.findViewById(R.id.settingBtn).performClick();
        // Pressing settings also hides the tutorial tip.
        assertFalse(Host.shows(activity, app.getString(R.string.go_settings_desc)));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.addSenceBtn).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingSceneActivity.class.getName(), opened.intent.getComponent().getClassName());
        main.pause().stop();

        SettingSceneActivity scenes = Robolectric.buildActivity(SettingSceneActivity.class, opened.intent).setup().get();
        scenes.findViewById(R.id.addNewScene).performClick();
        // Idles once so the new scene's row exists before it is renamed.
        Host.waitFor(() -> false, 0);
        scenes.findViewById(R.id.renameBtn).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Movie night");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first device in the list is chosen, then added to the scene.
        shadowOf((ListView) scenes.findViewById(R.id.DeviceList)).performItemClick(0);
        scenes.findViewById(R.id.addDeviceBtn).performClick();
        Host.waitFor(() -> false, 0);
        scenes.onBackPressed();

        // The scene screen's result code goes back to MainActivity before it restarts. Its resume
        // then shows three scene rows, the new one last.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(scenes).getResultCode(), null);
        main.restart().resume();
        LinearLayout list = activity.findViewById(R.id.scenelayout);
        assertEquals(3, list.getChildCount());
        View movie = list.getChildAt(2);
        assertEquals("Movie night", ((TextView) movie.findViewById(R.id.title)).getText().toString());
        movie.performClick();
        assertTrue(Host.waitFor(() -> lastFrame()[5] == 0x63, 2000));
        // The scene id is read from the row's tag, which holds the Scene object, and must match
        // byte 6 of the frame that tapping the scene sent.
        assertEquals(((Scene) movie.getTag()).getId(), lastFrame()[6]);
    }
}
