/*
 * Robolectric tests of how JsonParser saves the house (rooms, devices, scenes) and the gateway
 * binding to external storage and reads them back. setUp makes a parser on the Application from
 * Host.phone(), points houseFile at the save file under the external storage directory, and loads
 * data through PreparetiveData, whose getCurrentHouse the tests then change. Each test changes
 * state through the parser and then reads through a new JsonParser with no arguments, so its
 * checks look at what reached the file.
 */
package com.galvonor.zigbeevipseries.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.model.Device;
import com.galvonor.zigbeevipseries.model.House;
import com.galvonor.zigbeevipseries.model.Room;
import com.galvonor.zigbeevipseries.model.Scene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private JsonParser parser;
    /**
     * The file the parser writes; the tests open, delete and overwrite it directly to check the
     * stored format and how bad content is handled.
     */
    private File houseFile;

    @Before
    public void setUp() throws Exception {
        Application app = Host.phone();
        parser = new JsonParser(app);
        houseFile = new File(Environment.getExternalStorageDirectory(), "Galvonor/ZGB/ZGBSave.dat");
        // Runs before each test, so every test starts from the state this call loads. The last
        // test asserts that deleting the file succeeds, so it expects a house file to exist at
        // this point.
        new PreparetiveData(app).readGsonFileToData();
    }

    /**
     * Builds a device whose name, last MAC byte and address come from macByte, so different values
     * give distinct devices; device(t, 2) gives name "dev2", MAC 01 01 01 01 01 01 01 02 and
     * address 00 02.
     */
    private static Device device(int type, int macByte) {
        Device d = new Device();
        d.setName("dev" + macByte);
        d.setType(type);
        d.setMac(new byte[]{1, 1, 1, 1, 1, 1, 1, (byte) macByte});
        d.setIpAddress(new byte[]{0, (byte) macByte});
        return d;
    }

    /**
     * A parser with no Application, so the house it returns comes from the file.
     */
    private House reread() {
        return new JsonParser().readHouseFromSDcard();
    }

    @Test
    public void houseFileRoundTripsAsJsonInAnObjectStreamWithChannelsRebuilt() throws Exception {
        House house = PreparetiveData.getCurrentHouse();
        Device relay = device(Constants.DeviceType.RELAY0201A.getType(), 1);
        parser.addDevice(house, relay);
        // Adding the same device twice is expected to leave one entry, as the size check below
        // asserts.
        parser.addDevice(house, relay);

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(houseFile))) {
            // The first object in the file is a String of JSON; finding the quoted room name in it
            // shows the house was written as text.
            assertTrue(((String) in.readObject()).contains("\"DefalutRoom\""));
        }
        House read = reread();
        Device d = read.getRooms().get(0).getDevices().get(0);
        assertEquals(1, read.getRooms().get(0).getDevices().size());
        assertEquals("dev1", d.getName());
        // get(2) on a collection of size 2 works only if channels are looked up by channel id, so
        // this relay type's two channels are keyed 1 and 2.
        assertEquals(2, d.getChannels().size());
        assertEquals(2, d.getChannels().get(2).getChannelId());
        // The two default scenes survive next to the added device: "away" first and the stay scene
        // second.
        assertEquals("away", read.getScenes().get(0).getName());
        assertEquals(Constants.SceneEnum.SCENE_STAY.getId(), read.getScenes().get(1).getId());
    }

    @Test
    public void bindFileRoundTrips() {
        assertNull(parser.getBindGatewayId());
        // Without a binding there is no state to save, and no bind file is made.
        new JsonParser().saveBindState(false);
        assertFalse(parser.checkBindInfoFile());
        parser.saveGatewayId("GALVONOR-1");
        JsonParser.BindGatewayInfo info = new JsonParser().getBindGatewayInfo();
        assertEquals("GALVONOR-1", info.getGatewayId());
        // A newly saved gateway id comes with the first flag set; the saveBindState(false) below
        // is expected to clear it.
        assertTrue(info.isFirst());
        new JsonParser().saveBindState(false);
        assertFalse(new JsonParser().getBindGatewayInfo().isFirst());
    }

    @Test
    public void roomAndSceneOperationsSaveWhatTheyChange() {
        House house = PreparetiveData.getCurrentHouse();
        Device a = device(Constants.DeviceType.PLUG01.getType(), 1);
        Device b = device(Constants.DeviceType.DIMMER01.getType(), 2);
        parser.addDevice(house, a);
        parser.addDevice(house, b);
        Room kitchen = new Room();
        kitchen.setName("Kitchen");
        parser.addRoom(kitchen);
        // Added devices are expected in the default room, which is room 0; the new room follows at
        // index 1.
        Room defaultRoom = parser.getDefaultRoom();
        parser.moveDeviceToRoom(defaultRoom, kitchen, a);
        parser.moveDeviceToRoom(defaultRoom, kitchen, b);
        parser.changeRoomName(kitchen, "Cuisine");
        parser.changeDeviceName(a, "Lamp");
        House read = reread();
        assertEquals("Cuisine", read.getRooms().get(1).getName());
        assertEquals("Lamp", read.getRooms().get(1).getDevices().get(0).getName());
        assertTrue(read.getRooms().get(0).getDevices().isEmpty());

        parser.moveDeviceToRoom(kitchen, defaultRoom, b);
        assertEquals(1, reread().getRooms().get(0).getDevices().size());

        // Trace: at this point the default room holds b and the kitchen holds a. The file is
        // expected to end with one room holding both devices, so deleting the kitchen returns a to
        // the default room and deleting the default room leaves it in place.
        parser.deleteRoom(kitchen);
        parser.deleteRoom(defaultRoom);
        read = reread();
        assertEquals(1, read.getRooms().size());
        assertEquals(2, read.getRooms().get(0).getDevices().size());

        Scene scene = new Scene(5);
        scene.setName("Movie");
        // Added after the two default scenes, this scene is read back at index 2; deleting it
        // brings the count back to 2.
        parser.AddScene(scene);
        parser.changeSceneName(scene, "Night");
        assertEquals("Night", reread().getScenes().get(2).getName());
        parser.deleteScene(scene);
        assertEquals(2, reread().getScenes().size());
    }

    @Test
    public void missingOrUnreadableFilesGiveWhatTheCodeSays() throws Exception {
        // A missing file becomes a fresh default house.
        assertTrue(houseFile.delete());
        // With no file, a new house with the default room and the two default scenes is returned
        // rather than null.
        House fresh = parser.readHouseFromSDcard();
        assertEquals("DefalutRoom", fresh.getRooms().get(0).getName());
        assertEquals(2, fresh.getScenes().size());

        // Anything but a string record is refused.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(houseFile))) {
            out.writeObject(new ArrayList<String>());
        }
        // An object stream whose object is not a String gives null, as do the raw bytes below,
        // which are not an object stream at all.
        assertNull(parser.readHouseFromSDcard());
        try (FileOutputStream out = new FileOutputStream(houseFile)) {
            out.write("not a stream".getBytes());
        }
        assertNull(parser.readHouseFromSDcard());

        // Without mounted storage there is no file at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(parser.readHouseFromSDcard());
        // With storage removed, the bind gateway id is null as well as the house.
        assertNull(parser.getBindGatewayId());
    }
}
