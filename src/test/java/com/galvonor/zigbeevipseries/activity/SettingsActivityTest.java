/*
 * Exercises the settings screen in several areas: binding a gateway by scanning its QR code,
 * rejecting other scan results, editing rooms and the devices in them, the warning shown on
 * leaving, and the first-visit tutorial. It also covers the per-device menus for curtains and IR
 * remotes and the password-guarded engineer mode. setUp starts a simulated gateway but no service;
 * each test either binds a service with devices through openWithDevices or starts a bare one
 * itself. Results are checked on the widgets, in the house file read back by saved, and in the
 * frames the gateway records.
 */
package com.galvonor.zigbeevipseries.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.constant.Constants.ConnectionState;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import gateway.ZgbGateway;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private ZgbGateway gateway;
    private TCPConnectionService service;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.phone();
        gateway = new ZgbGateway("GALVONOR-TEST-0003");
        gateway.start();
    }

    @After
    public void tearDown() {
        // service stays null when a test fails before starting one, so it is closed only if
        // present; the gateway is always stopped.
        if (service != null)
            service.close();
        gateway.stop();
    }

    /**
     * Binds the service with the gateway's devices before building the activity, then lets pending
     * work run so the lists are filled before a test reads them.
     */
    private void openWithDevices() throws Exception {
        service = Host.boundWithDevices(app, gateway);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.waitFor(() -> false, 0);
    }

    private ListView unassigned() {
        return activity.findViewById(R.id.DeviceList);
    }

    private ListView inRoom() {
        return activity.findViewById(R.id.roomDevices);
    }

    private House saved() {
        return new JsonParser().readHouseFromSDcard();
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found. It returns null
     * when there is none, including for a leaf that is not a ViewGroup, since the loop condition
     * then fails at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Types into the latest dialog's field and presses OK. */
    private static void answer(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by searching the dialog's decor view rather than a fixed id, so the
        // same helper serves every dialog with one text field.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to a second for the dialog to be dismissed; a timeout is not treated as a
        // failure here.
        Host.waitFor(() -> !dialog.isShowing(), 1000);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.waitFor(() -> false, 0);
    }

    /** The row of the unassigned list holding the device of this type, its menu opened. */
    private Device openMenu(int type) throws Exception {
        ListView list = unassigned();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Device device = (Device) list.getAdapter().getItem(i);
            if (device.getType() == type) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.setingDeviceBtn).performClick();
                Host.waitFor(() -> false, 0);
                return device;
            }
        }
        return null;
    }

    @Test
    public void scanningTheGatewaysQrBindsItAndReadsTheTopology() throws Exception {
        // The local gateway address is set before the service starts; the gateway id comes only
        // from the scan result below.
        SharedPrefManager.setGatewayIp(app, "127.0.0.1");
        service = Host.startService(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(R.id.btnScanQr);
        // The scan is launched through the zxing SCAN intent, and the test answers it directly
        // with the gateway's id as SCAN_RESULT.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        long start = System.currentTimeMillis();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", gateway.getGatewayId()));
        // The screen is not held up while the topology is asked for; the progress bar shows.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb).getVisibility());
        assertEquals(gateway.getGatewayId(), new JsonParser().getBindGatewayId());
        // Allows up to eight seconds for the topology to arrive and the unassigned list to show
        // all six devices; the progress bar must be hidden by then.
        assertTrue(Host.waitFor(() -> unassigned().getAdapter().getCount() == 6, 8000));
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        // The first frame the gateway received is the bind command, 0xF1.
        assertEquals((byte) 0xF1, gateway.getReceived().get(0)[5]);
    }

    @Test
    public void otherCodesOrACancelledScanShowTheInvalidDataMessage() throws Exception {
        service = Host.startService(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(R.id.btnScanQr);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // A scan result that is not a gateway id shows the message after a fixed 300 ms wait and
        // saves no binding.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        Host.waitFor(() -> false, 300);
        assertTrue(Host.shows(activity, "Invalid QR code"));
        assertNull(new JsonParser().getBindGatewayId());

        // A second activity makes a fresh scan request; a cancelled result with a null data intent
        // must show the same message.
        ActivityController<SettingsActivity> second = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = second.get();
        click(R.id.btnScanQr);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> false, 300);
        assertTrue(Host.shows(activity, "Invalid QR code"));
    }

    @Test
    public void roomsAreAddedRenamedAndRemovedAndDevicesMovedInAndOut() throws Exception {
        openWithDevices();
        // Before any room is added, all six devices sit in the unassigned list.
        assertEquals(6, unassigned().getAdapter().getCount());
        // The new room is selected and saved as room 1, after the existing room 0.
        click(R.id.addNewRoom);
        Spinner rooms = activity.findViewById(R.id.roomSpinner);
        assertEquals("New room", rooms.getSelectedItem().toString());
        assertEquals("New room", saved().getRooms().get(1).getName());

        click(R.id.renameBtn);
        answer("Kitchen");
        assertEquals("Kitchen", saved().getRooms().get(1).getName());

        // Moving the first unassigned device in takes it out of that list and stores it under room
        // 1; removing it reverses both changes.
        shadowOf(unassigned()).performItemClick(0);
        click(R.id.addDeviceBtn);
        assertEquals(5, unassigned().getAdapter().getCount());
        assertEquals(1, inRoom().getAdapter().getCount());
        assertEquals(1, saved().getRooms().get(1).getDevices().size());

        shadowOf(inRoom()).performItemClick(0);
        click(R.id.removeDeviceBtn);
        assertEquals(6, unassigned().getAdapter().getCount());
        assertEquals(0, saved().getRooms().get(1).getDevices().size());

        shadowOf(unassigned()).performItemClick(0);
        click(R.id.addDeviceBtn);
        // A device row inside the room has its own settings button, whose dialog renames the
        // device inside the saved room.
        inRoom().getAdapter().getView(0, null, inRoom()).findViewById(R.id.setingDeviceBtn).performClick();
        Host.waitFor(() -> false, 0);
        answer("Lamp");
        assertEquals("Lamp", saved().getRooms().get(1).getDevices().get(0).getName());

        // Removing the room returns its device to the unassigned list and leaves one saved room,
        // whose device list then holds seven entries.
        click(R.id.Remove);
        assertEquals(6, unassigned().getAdapter().getCount());
        assertEquals(1, saved().getRooms().size());
        assertEquals(7, saved().getRooms().get(0).getDevices().size());
    }

    /** The back key, pressed and let go. */
    private void back() throws Exception {
        // A down event and then an up event are sent, matching one full press of the key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> false, 0);
    }

    @Test
    public void leavingRemovesRoomsWithoutDevicesAfterAWarning() throws Exception {
        openWithDevices();
        // With only the starting room, back alone does not finish the activity.
        back();
        assertFalse(activity.isFinishing());
        click(R.id.addNewRoom);
        // Pressing back after adding an empty room shows a Warning that names the room. By then
        // the saved file is down to one room, and only OK on the warning lets the activity finish.
        back();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertTrue(shadowOf(warning).getMessage().toString().contains("New room"));
        assertEquals(1, saved().getRooms().size());
        assertFalse(activity.isFinishing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> false, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstVisitTutorialStepsThroughAddRoomRenameSelectAndAddDevice() throws Exception {
        openWithDevices();
        // Each hint appears only after the previous step is done. The last step, adding a device,
        // removes every "Tap here" hint and clears the first-boot flag.
        assertTrue(Host.shows(activity, "Tap here to add a new room"));
        click(R.id.addNewRoom);
        assertTrue(Host.shows(activity, "Tap here to rename the room"));
        click(R.id.renameBtn);
        answer("Hall");
        assertTrue(Host.shows(activity, "Select a device"));
        shadowOf(unassigned()).performItemClick(0);
        assertTrue(Host.shows(activity, "Tap here to add the device to the room"));
        click(R.id.addDeviceBtn);
        assertFalse(Host.shows(activity, "Tap here"));
        assertFalse(SharedPrefManager.isFirstBoot(activity));
    }

    @Test
    public void curtainRunTimeFromOneTo254IsSavedAndSent() throws Exception {
        openWithDevices();
        // Menu entry 1 of the curtain asks for its run time. Entering 30 updates the device in
        // memory, the saved device at index 4 of room 0, and, within two seconds, the simulated
        // node.
        Device curtain = openMenu(0x03);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.waitFor(() -> false, 0);
        answer("30");
        assertEquals(30, curtain.getProperties());
        assertEquals(30, saved().getRooms().get(0).getDevices().get(4).getProperties());
        assertTrue(Host.waitFor(() -> gateway.node(0x03).curtainRunTime == 30, 2000));

        // Values outside 1 to 254, and text that is not a number, are entered the same way and
        // must each leave the run time at 30.
        for (String ignored : new String[]{"0", "255", "abc"}) {
            openMenu(0x03);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            Host.waitFor(() -> false, 0);
            answer(ignored);
            assertEquals(30, curtain.getProperties());
        }
    }

    @Test
    public void irMenuLearnOpensTheLearnDialogWhoseKeysSendLearnFrames() throws Exception {
        openWithDevices();
        // Menu entry 1 of the IR device starts IrLearnDialog, which is then built from the
        // captured intent so it receives the same extras.
        Device ir = openMenu(0x0A);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.waitFor(() -> false, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IrLearnDialog.class.getName(), intent.getComponent().getClassName());
        IrLearnDialog learn = Robolectric.buildActivity(IrLearnDialog.class, intent).setup().get();

        // openBtn starts learning the On key and rightbtn steps to 17°C; each press sends one 0x67
        // frame, so exactly two are waited for.
        learn.findViewById(R.id.openBtn).performClick();
        TextView shown = learn.findViewById(R.id.showText);
        assertEquals("Learning key: On", shown.getText().toString());
        learn.findViewById(R.id.rightbtn).performClick();
        assertEquals("Learning temperature: 17°C", shown.getText().toString());
        assertTrue(Host.waitFor(() -> gateway.getReceived().stream().filter(f -> f[5] == 0x67).count() == 2, 2000));
        // In the newest frame, byte 3 matches byte 1 of the device address and byte 8 carries the
        // temperature, 17.
        byte[] last = gateway.getReceived().get(gateway.getReceived().size() - 1);
        assertEquals(ir.getIpAddress()[1], last[3]);
        assertEquals(17, last[8]);
    }

    @Test
    public void engineerModeNeedsThePasswordAndItsSettingsDecideWhereTheAppConnects() throws Exception {
        SharedPrefManager.setRemoteUrl(app, "127.0.0.3");
        service = Host.startService(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(R.id.settingBtn);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("1111");
        // A wrong password keeps the dialog open and starts no activity.
        password.findViewById(R.id.bnt_enter).performClick();
        assertTrue(password.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((EditText) password.findViewById(R.id.et_password)).setText("234567");
        // The accepted password closes the dialog and starts EngineerActivity for a result with
        // request code 1.
        password.findViewById(R.id.bnt_enter).performClick();
        assertFalse(password.isShowing());
        ShadowActivity.IntentForResult engineer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EngineerActivity.class.getName(), engineer.intent.getComponent().getClassName());
        assertEquals(1, engineer.requestCode);

        // The engineer screen opens showing the stored home SSID and remote address. Saving
        // finishes it with RESULT_OK and keeps the SSID in preferences.
        EngineerActivity screen = Robolectric.buildActivity(EngineerActivity.class, engineer.intent).setup().get();
        EditText ssid = screen.findViewById(R.id.etMainSsid);
        assertEquals(Host.HOME_SSID, ssid.getText().toString());
        EditText remote = screen.findViewById(R.id.etRemoteUrl);
        assertEquals("127.0.0.3", remote.getText().toString());
        remote.setText("127.0.0.1");
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Host.HOME_SSID, SharedPrefManager.getMainSSID(app));

        // Nothing answers at the gateway address, so the saved server address is used.
        SharedPrefManager.setGatewayIp(app, "127.0.0.2");
        new JsonParser().saveGatewayId(gateway.getGatewayId());
        // connect is called once a gateway id is saved; the link must reach CONNECTED_SERVER
        // within five seconds through the edited remote address.
        service.connect();
        assertTrue(Host.waitFor(() -> service.getConnectionState() == ConnectionState.CONNECTED_SERVER, 5000));
    }
}
