package com.galvonor.zigbeevipseries.constant;

import com.galvonor.zigbeevipseries.model.Device;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps every device's channel states in memory, keyed by the device's MAC, so a scene's clone of
 * a device reads the same state as the device itself. An unknown device or channel reads 0.
 */
public class Application {

    private static final HashMap<String, HashMap<Integer, Byte>> deviceStatus = new HashMap<>();

    public static synchronized void setDeviceStatus(Device device, int channel, byte state) {
        String key = Arrays.toString(device.getMac());
        HashMap<Integer, Byte> channels = deviceStatus.get(key);
        if (channels == null) {
            channels = new HashMap<>();
            deviceStatus.put(key, channels);
        }
        channels.put(channel, state);
    }

    public static synchronized byte getDeviceStatus(Device device, int channel) {
        HashMap<Integer, Byte> channels = deviceStatus.get(Arrays.toString(device.getMac()));
        Byte state = channels == null ? null : channels.get(channel);
        return state == null ? 0 : state;
    }
}
