/*
 * Describes one device: its name, three address byte arrays, type, status, properties and a map of
 * Channel objects keyed by channel id. Channel states are not read or written through that map but
 * through static Application methods that take this device. The transient helpers (scene flag,
 * room owner name and a weak reference to the ViewBase showing the device) are left out of Java
 * serialization. clone gives an independent copy of the arrays and channels, and toString prints
 * the arrays through PreparetiveData.getStrFromBytes.
 */
package com.galvonor.zigbeevipseries.model;

import com.galvonor.zigbeevipseries.constant.Application;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 设备类
 */

public class Device implements Serializable {
    /**
     * Fixed serialization version; if it changes, Device data serialized under the old value can
     * no longer be read back by ObjectInputStream.
     */
    private static final long serialVersionUID = 1L;
    //设备名称
    String name;
    //IP地址
    byte[] ipAddress;
    //物理地址
    byte[] mac;
    //父类地址
    byte[] fatherIp;
    //设备类型
    int type;
    //设备当前状态信息
    int deviceStatus;
    //辅助数据
    private transient boolean sceneisUsed;//辅助数据
    /**
     * Transient fields such as this one, sceneisUsed and the view reference come back as null or
     * false after deserialization.
     */
    private transient String roomOwner;//辅助数据
    //引用物件
    private transient WeakReference<ViewBase> viewWeakReference;
    //属性字段
    int properties;
    //设备通道，以通道ID为键
    private HashMap<Integer, Channel> channels;

    /**
     * Passes this device, the channel number and the state to Application.setDeviceStatus; this
     * method itself changes no field of the device.
     */
    public void setChannelState(int channel, byte state) {
        Application.setDeviceStatus(this, channel, state);
    }

    /**
     * Counterpart of setChannelState: reads the state back through Application.getDeviceStatus for
     * this device and channel.
     */
    public byte getChannelStatus(int channel) {
        return Application.getDeviceStatus(this, channel);
    }

    public WeakReference<ViewBase> getViewWeakReference() {
        return viewWeakReference;
    }

    public void setViewWeakReference(WeakReference<ViewBase> viewWeakReference) {
        // A stored live view keeps its place, so pass null first to reset it. A stored reference
        // whose view was already collected gives way to the new one.
        if (this.viewWeakReference == null || viewWeakReference == null
                || this.viewWeakReference.get() == null)
            this.viewWeakReference = viewWeakReference;
    }

    /**
     * Builds a new Device and copies name, the address arrays, roomOwner, channels and type;
     * deviceStatus, properties, sceneisUsed and the view reference stay at their defaults (0, 0,
     * false, null).
     */
    @Override
    public Device clone() throws CloneNotSupportedException {
        Device cloneItem = new Device();
        cloneItem.setName(this.name);

        // Arrays are copied so that changing a byte in the clone leaves the original alone; a null
        // or empty array is skipped and stays null in the clone.
        if (this.ipAddress != null && this.ipAddress.length > 0) {
            byte[] cloneIp = Arrays.copyOf(this.ipAddress, this.ipAddress.length);
            cloneItem.setIpAddress(cloneIp);
        }

        if (this.mac != null && this.mac.length > 0) {
            byte[] cloneMac = Arrays.copyOf(this.mac, this.mac.length);
            cloneItem.setMac(cloneMac);
        }

        if (this.fatherIp != null && this.fatherIp.length > 0) {
            byte[] cloneFatherIp = Arrays.copyOf(this.fatherIp, this.fatherIp.length);
            cloneItem.setFatherIp(cloneFatherIp);
        }

        // A null roomOwner is skipped, so the clone's value stays null.
        if (this.roomOwner != null) {
            cloneItem.setRoomOwner(this.roomOwner);
        }
        //存在子设备
        if (this.channels != null) {
            // A new map of cloned channels; each clone still points to this device as its owner,
            // because Channel.clone keeps the owner reference.
            cloneItem.setChannels(new HashMap<Integer, Channel>());
            for (Channel ch : this.channels.values()) {
                // The copy is keyed by each channel's own id, so two channels with the same id
                // collapse into one entry.
                cloneItem.getChannels().put(ch.getChannelId(), (Channel) ch.clone());
            }
        }

        cloneItem.setType(this.type);
        return cloneItem;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Writes the same deviceStatus field as setDeviceStatus.
     */
    public void setStatus(int status) {
        this.deviceStatus = status;
    }

    public byte[] getFatherIp() {
        return fatherIp;
    }

    public void setFatherIp(byte[] fatherIp) {
        this.fatherIp = fatherIp;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this device.
     */
    public byte[] getIpAddress() {
        return ipAddress;
    }

    /**
     * Stores the caller's array without copying it.
     */
    public void setIpAddress(byte[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public String getRoomOwner() {
        return roomOwner;
    }

    public void setRoomOwner(String roomOwner) {
        this.roomOwner = roomOwner;
    }

    public boolean isSceneisUsed() {
        return sceneisUsed;
    }

    public void setSceneisUsed(boolean sceneisUsed) {
        this.sceneisUsed = sceneisUsed;
    }

    public int getProperties() {
        return properties;
    }

    public void setProperties(int properties) {
        this.properties = properties;
    }

    /**
     * Null until setChannels is called; clone checks for this.
     */
    public HashMap<Integer, Channel> getChannels() {
        return channels;
    }

    public void setChannels(HashMap<Integer, Channel> channels) {
        this.channels = channels;
    }

    /**
     * Leaves out properties and channels.
     */
    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", ipAddress=[" + PreparetiveData.getStrFromBytes(ipAddress) +
                "], mac=[" + PreparetiveData.getStrFromBytes(mac) +
                "], fatherIp=[" + PreparetiveData.getStrFromBytes(fatherIp) +
                "], type=" + type +
                ", deviceStatus=" + deviceStatus +
                ", sceneisUsed=" + sceneisUsed +
                ", roomOwner='" + roomOwner + '\'' +
                '}';
    }
}
