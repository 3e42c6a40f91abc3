/*
 * Named group of devices. The device list is created empty on first access, so getDevices never
 * returns null, and toString returns only the name.
 */
package com.galvonor.zigbeevipseries.model;

import java.util.Vector;

/**
 * 房间类
 */

public class Room {
    //房间对应的设备合
    Vector<Device> devices;
    //当前房间的自定义名称
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector<Device> getDevices() {
        if (devices == null) {
            devices = new Vector<Device>();
            return devices;
        }
        return devices;
    }

    public void setDevices(Vector<Device> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return name;
    }
}
