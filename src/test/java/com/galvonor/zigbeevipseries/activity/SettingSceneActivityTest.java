/*
 * Drives the scene settings screen against a simulated Zigbee gateway and checks three places
 * together: the widgets, the house file read back through JsonParser, and the frames the gateway
 * records. Each test starts with a fresh gateway and a service bound with its devices, then builds
 * the activity; tearDown closes the service before it stops the gateway. Frames are picked out by
 * the command byte at index 5, and lastFrame returns the newest frame of a kind, so earlier frames
 * with the same command do not interfere.
 */
package com.galvonor.zigbeevipseries.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Scene;
import com.galvonor.zigbeevipseries.service.TCPConnectionService;
import com.galvonor.zigbeevipseries.tool.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import gateway.ZgbGateway;

@RunWith(RobolectricTestRunner.class)
public class SettingSceneActivityTest {

    private ZgbGateway gateway;
    private TCPConnectionService service;
    private SettingSceneActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = Host.phone();
        gateway = new ZgbGateway("GALVONOR-TEST-0004");
        gateway.start();
        service = Host.boundWithDevices(app, gateway);
        activity = Robolectric.buildActivity(SettingSceneActivity.class).setup().get();
        // The condition never holds and the limit is zero, so the result carries nothing; the call
        // only gives Host.waitFor its turn to let pending work run before a test touches the
        // screen.
        Host.waitFor(() -> false, 0);
    }

    @After
    public void tearDown() {
        service.close();
        gateway.stop();
    }

    private Spinner scenes() {
        return activity.findViewById(R.id.sceneSpinner);
    }

    /**
     * Reads the house back from storage on each call, so assertions see what was persisted rather
     * than the activity's objects in memory.
     */
    private House saved() {
        return new JsonParser().readHouseFromSDcard();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.waitFor(() -> false, 0);
    }

    /**
     * Waits up to two seconds for a frame whose byte 5 equals the command, then scans the recorded
     * frames from the end and returns the newest match. The loop has no bound because the
     * assertion has just shown that a match exists. Casting to byte lets commands above 0x7F
     * compare correctly with Java's signed bytes.
     */
    private byte[] lastFrame(int command) throws Exception {
        assertTrue(Host.waitFor(() -> gateway.getReceived().stream().anyMatch(f -> f[5] == (byte) command), 2000));
        List<byte[]> frames = gateway.getReceived();
        for (int i = frames.size() - 1; ; i--)
            if (frames.get(i)[5] == (byte) command)
                return frames.get(i);
    }

    @Test
    public void scenesAreAddedRenamedAndRemovedButAwayAndStayStay() throws Exception {
        // The screen opens with two built-in scenes; index 0 is the one later shown as "away".
        assertEquals(2, scenes().getCount());
        click(R.id.addNewScene);
        // The added scene becomes the selection, gets id 1, and is saved as the third scene, at
        // index 2.
        Scene scene = (Scene) scenes().getSelectedItem();
        assertEquals(1, scene.getId());
        assertEquals("New scene", scene.getName());
        assertEquals(3, saved().getScenes().size());

        click(R.id.renameBtn);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Movie");
        // Confirming the dialog renames the selected scene, and the new name reaches the saved
        // house at index 2.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> false, 0);
        assertEquals("Movie", saved().getScenes().get(2).getName());

        // Removing the added scene deletes it from the file and sends command 0x65; byte 6 carries
        // the scene id, 1, and byte 2 holds 0xFF.
        click(R.id.Remove);
        assertEquals(2, saved().getScenes().size());
        byte[] delete = lastFrame(0x65);
        assertEquals((byte) 0xFF, delete[2]);
        assertEquals(1, delete[6]);

        // Index 0 is a built-in scene. Rename opens no dialog, which is checked by the latest
        // dialog staying the same object. Remove leaves the scene selected and the file at two
        // scenes.
        scenes().setSelection(0);
        Host.waitFor(() -> false, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.renameBtn);
        assertSame(before, ShadowDialog.getLatestDialog());
        click(R.id.Remove);
        assertEquals("away", ((Scene) scenes().getSelectedItem()).getName());
        assertEquals(2, saved().getScenes().size());
    }

    @Test
    public void devicesAreAddedToAndRemovedFromTheCurrentScene() throws Exception {
        ListView devices = activity.findViewById(R.id.DeviceList);
        GridView grid = activity.findViewById(R.id.sceneGridView);
        // Selecting row 0 of the device list and pressing Add puts that device into the selected
        // scene, index 0.
        shadowOf(devices).performItemClick(0);
        Device relay = (Device) devices.getAdapter().getItem(0);
        click(R.id.addDeviceBtn);

        // The add sends command 0x61: byte 3 matches byte 1 of the device's address, and byte 6 is
        // 0xC0.
        byte[] set = lastFrame(0x61);
        assertEquals(relay.getIpAddress()[1], set[3]);
        assertEquals((byte) 0xC0, set[6]);
        // Once in a scene, the device is flagged as used and its row shows the forbid border,
        // while the scene grid and the saved scene each hold one entry.
        assertTrue(relay.isSceneisUsed());
        assertEquals(R.mipmap.forbid_border, shadowOf(devices.getAdapter().getView(0, null, devices)
                .findViewById(R.id.listitem_Border).getBackground()).getCreatedFromResId());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, saved().getScenes().get(0).getVector().size());

        // Selecting the grid cell and pressing Remove sends 0x65 to the same address and empties
        // both the grid and the saved scene.
        shadowOf(grid).performItemClick(0);
        click(R.id.removeDeviceBtn);
        byte[] delete = lastFrame(0x65);
        assertEquals(relay.getIpAddress()[1], delete[3]);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, saved().getScenes().get(0).getVector().size());

        // A sensor has no controls: in the scene it gets an empty cell.
        gateway.join(0xA2);
        // The service saves on its own thread: a file it is still writing reads as null, "not yet".
        assertTrue(Host.waitFor(() -> {
            House house = saved();
            return house != null && house.getRooms().get(0).getDevices().size() == 8;
        }, 3000));
        // A new activity is built so its device list is read again and includes the joined sensor,
        // which sits in the last row.
        activity = Robolectric.buildActivity(SettingSceneActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.DeviceList);
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        click(R.id.addDeviceBtn);
        GridView sceneGrid = activity.findViewById(R.id.sceneGridView);
        // The grid holds one cell for the sensor even though the sensor has no controls.
        assertEquals(1, sceneGrid.getAdapter().getCount());
        // Child views exist only after layout, so pending work is allowed to run before the
        // laid-out cells are counted.
        Host.waitFor(() -> false, 0);
        assertEquals(1, sceneGrid.getChildCount());
    }
}
