/*
 * Robolectric tests of PreparetiveData: the builders of frames sent to the gateway, the XOR
 * checksum, how received frames change the house's devices and the save file, and the byte and hex
 * helpers. The checks here show a shared frame layout: byte 0 is 0, byte 1 is the length minus 2,
 * bytes 2 and 3 hold a node address, byte 5 holds the command and the last byte holds the
 * checksum. setUp loads data before each test, and the received frames below are built by hand at
 * the offsets the dispatcher reads.
 */
package com.galvonor.zigbeevipseries.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvonor.zigbeevipseries.Host;
import com.galvonor.zigbeevipseries.constant.Constants.DeviceType;
import com.galvonor.zigbeevipseries.model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreparetiveDataTest {

    /**
     * A two-byte network address and an eight-byte MAC, shared by the frame builders and the
     * hand-built records.
     */
    private static final byte[] IP = {0x12, 0x34};
    private static final byte[] MAC = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application app;
    private PreparetiveData data;

    @Before
    public void setUp() throws Exception {
        app = Host.phone();
        data = new PreparetiveData(app);
        data.readGsonFileToData();
    }

    @Test
    public void everyFrameBuilderKeepsLengthAndChecksum() {
        List<byte[]> frames = Arrays.asList(
                PreparetiveData.prepareHeartBeat(),
                PreparetiveData.prepareLoginData("phone".getBytes()),
                PreparetiveData.prepareBindData("GALVONOR".getBytes(), "phone".getBytes()),
                PreparetiveData.prepareSwitchData(IP, (byte) 2, (byte) 1, (byte) 0),
                PreparetiveData.prepareLEDData(IP),
                PreparetiveData.prepareDimmerData(IP, (byte) 60),
                PreparetiveData.prepareCurtainData(IP, (byte) 2),
                PreparetiveData.prepareSetCurtainRunTimeData(IP, (byte) 30),
                PreparetiveData.prepareSetSceneData(IP, (byte) 3),
                PreparetiveData.prepareRunSceneData((byte) 3),
                PreparetiveData.prepareDeleteSceneData(IP, (byte) 3),
                PreparetiveData.prepareSetSwitchPropertyData(IP, (byte) 1),
                PreparetiveData.prepareReadNodeMessageData(IP, (byte) 1),
                PreparetiveData.prepareReadEndPointStatusData(IP, (byte) 1),
                PreparetiveData.prepareBindEndPointData(IP, (byte) 1),
                PreparetiveData.prepareResetNodeData(IP),
                PreparetiveData.prepareGoNetData(),
                PreparetiveData.prepareRestoreFactorySettingData(IP),
                PreparetiveData.prepareFactoryModelData((byte) 1),
                PreparetiveData.prepareLearnIRData(IP, (byte) 1, (byte) 9, (byte) 24),
                PreparetiveData.prepareControlIRData(IP, (byte) 1, (byte) 9, (byte) 24),
                PreparetiveData.prepareReadTopologyData(),
                PreparetiveData.prepareReadPIDData(),
                PreparetiveData.prepareArmingData(),
                PreparetiveData.prepareDisarmingData(),
                PreparetiveData.prepareCloseAlarmSoundData(IP),
                PreparetiveData.prepareResetAlarmData(IP));
        for (byte[] f : frames) {
            // The hex form of the frame is the assertion message, so a failure shows which builder
            // broke.
            String frame = PreparetiveData.getStrBytes(f);
            assertEquals(frame, 0, f[0]);
            // The length byte counts every byte except the first two: a 9-byte frame carries 7.
            assertEquals(frame, f.length - 2, f[1]);
            assertEquals(frame, PreparetiveData.XORVerify(f), f[f.length - 1]);
        }
        // The bind frame carries the gateway id, then the phone id.
        assertEquals("GALVONORphone", new String(frames.get(2), 6, 13));
        assertEquals((byte) 0xD3, PreparetiveData.prepareReadTopologyData()[5]);
        assertEquals(2, PreparetiveData.prepareReadTopologyData()[6]);
    }

    @Test
    public void checksumFoldsFromFfAndSkipsTheLastByte() {
        // Trace: starting from 0xFF and XORing in 0, 6, 0, 0, 1, 0xC1 and 1 gives FF, F9, F9, F9,
        // F8, 39 and 38. The last byte, 0x55, is left out because it is the slot the checksum
        // fills.
        assertEquals(0x38, PreparetiveData.XORVerify(new byte[]{0, 6, 0, 0, 1, (byte) 0xC1, 1, 0x55}));
        ArrayList<Byte> frame = new ArrayList<>();
        for (byte b : PreparetiveData.prepareGoNetData())
            frame.add(b);
        assertTrue(PreparetiveData.GetVerifyResult(frame, frame.size()));
        // Changing byte 6 of a built frame without recomputing the checksum makes the check fail.
        frame.set(6, (byte) 2);
        assertFalse(PreparetiveData.GetVerifyResult(frame, frame.size()));
        // A null list gives false rather than an exception.
        assertFalse(PreparetiveData.GetVerifyResult(null, 3));
    }

    /**
     * Builds a 31-byte D4 topology record: length 29 at byte 1, 1 at byte 8, the device type at
     * byte 9, the network address at bytes 20-21 and the MAC at bytes 22-29. Bytes 2-3 and the
     * last byte stay 0, so the tests expect such records to be accepted without a matching
     * checksum.
     */
    private static byte[] topologyRecord(byte type, byte[] address, byte[] mac) {
        byte[] f = new byte[31];
        f[1] = 29;
        f[5] = (byte) 0xD4;
        f[8] = 1;
        f[9] = type;
        f[20] = address[0];
        f[21] = address[1];
        System.arraycopy(mac, 0, f, 22, 8);
        return f;
    }

    /**
     * Compares MAC contents with Arrays.equals and returns null when no device in the house has
     * that MAC.
     */
    private Device find(byte[] mac) {
        for (Device d : PreparetiveData.getAllDeviceForTheHouse())
            if (Arrays.equals(d.getMac(), mac))
                return d;
        return null;
    }

    @Test
    public void receivedFramesAreDispatchedByCommand() {
        // D4: a new device lands in the default room and is saved.
        data.onDataReceived(topologyRecord(DeviceType.RELAY0201A.getType(), IP, MAC));
        Device device = find(MAC);
        // The name comes from the device type. The device lands in the default room, which is room
        // 0 of the saved house.
        assertEquals("2-channel relay", device.getName());
        assertTrue(PreparetiveData.getDevicesForDefaultRoom().contains(device));
        assertEquals(1, new JsonParser(app).readHouseFromSDcard().getRooms().get(0).getDevices().size());

        // A known MAC only has its address refreshed.
        data.onDataReceived(topologyRecord(DeviceType.PLUG01.getType(), new byte[]{0x56, 0x78}, MAC));
        // For a known MAC, the type in the second record is ignored and only the address changes,
        // here to 56 78.
        assertEquals(DeviceType.RELAY0201A.getType(), device.getType());
        assertArrayEquals(new byte[]{0x56, 0x78}, device.getIpAddress());

        // 02: control reply, channel byte 4, value byte 6.
        data.onDataReceived(new byte[]{0, 7, 0x56, 0x78, 2, 0x02, 1, 0, 0});
        assertEquals(1, device.getChannelStatus(2));

        // 22: channel status from byte 6 to the byte before the last.
        data.onDataReceived(new byte[]{0, 7, 0x56, 0x78, 1, 0x22, 0, 1, 0});
        assertEquals(0, device.getChannelStatus(1));
        assertEquals(1, device.getChannelStatus(2));

        // C3: a newly joined device is added and saved.
        byte[] joined = new byte[26];
        joined[2] = 0x0A;
        joined[3] = 0x0B;
        joined[5] = (byte) 0xC3;
        joined[6] = DeviceType.CURTAIN01.getType();
        byte[] mac2 = {9, 9, 9, 9, 9, 9, 9, 9};
        System.arraycopy(mac2, 0, joined, 17, 8);
        data.onDataReceived(joined);
        assertEquals("Curtain", find(mac2).getName());
        // The curtain is saved next to the relay in room 0 of the file.
        assertEquals(2, new JsonParser(app).readHouseFromSDcard().getRooms().get(0).getDevices().size());
    }

    @Test
    public void shortFramesAreIgnored() {
        byte[] mac = {7, 7, 7, 7, 7, 7, 7, 7};
        // Cut to 29 bytes, the D4 record lacks the last MAC byte at offset 29. The 24-byte C3
        // frame likewise lacks offset 24 of its MAC, and the 5-byte frame ends before the command
        // byte.
        data.onDataReceived(Arrays.copyOf(topologyRecord((byte) 5, IP, mac), 29));
        byte[] joined = new byte[24];
        joined[5] = (byte) 0xC3;
        data.onDataReceived(joined);
        data.onDataReceived(new byte[]{0, 3, 0, 0, 1});
        data.onDataReceived(null);
        // None of these frames, nor null, may add a device or throw.
        assertTrue(PreparetiveData.getAllDeviceForTheHouse().isEmpty());
    }

    @Test
    public void byteHelpers() {
        // Two bytes become four lowercase hex digits, each byte padded to two, so 0x0A gives "0a".
        // Any other length gives null.
        assertEquals("0aff", PreparetiveData.getIPFromBytes(new byte[]{0x0A, (byte) 0xFF}));
        assertNull(PreparetiveData.getIPFromBytes(new byte[]{1}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, PreparetiveData.getBytesFromString("0aff", 2));
        // Odd-length or null text gives null instead of a partial array.
        assertNull(PreparetiveData.getBytesFromString("0af", 2));
        assertNull(PreparetiveData.getBytesFromString(null, 2));
        // The two bytes are read big-endian and unsigned: 01 02 is 258, and FF FF is 65535 rather
        // than -1.
        assertEquals(258, PreparetiveData.ByteArraytoint((byte) 1, (byte) 2));
        assertEquals(0xFFFF, PreparetiveData.ByteArraytoint((byte) 0xFF, (byte) 0xFF));
        assertEquals(255, PreparetiveData.getbyteunsignedvalue((byte) -1));
        // Unlike getIPFromBytes, each byte is written without padding and followed by a space.
        assertEquals("5 ff ", PreparetiveData.getStrBytes(new byte[]{5, (byte) 0xFF}));
        // The byte is appended to the text as two hex digits, so 5 adds "05".
        assertEquals("00124b000102030405", PreparetiveData.getString("00124b0001020304", (byte) 5));
        // An unknown type code gives DEFDEVICE rather than null.
        assertEquals(DeviceType.DEFDEVICE, PreparetiveData.getSpecifiedDeviceType(0x77));
        assertEquals(DeviceType.IR01, PreparetiveData.getSpecifiedDeviceType(0x0A));
        Device coordinator = new Device();
        coordinator.setType(DeviceType.COORDINATOR.getType());
        // The coordinator counts as a device without channels; a plug does not.
        assertTrue(PreparetiveData.haveNotChannelDevice(coordinator));
        Device plug = new Device();
        plug.setType(DeviceType.PLUG01.getType());
        assertFalse(PreparetiveData.haveNotChannelDevice(plug));
    }
}
