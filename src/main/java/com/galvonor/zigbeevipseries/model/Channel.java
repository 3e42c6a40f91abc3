/*
 * Holds one channel of a device: its id, an int name, a byte state, an int properties value and
 * the owning Device. clone builds a new Channel and copies each field through the setters instead
 * of calling Object.clone, so the class works without implementing Cloneable.
 */
package com.galvonor.zigbeevipseries.model;

/**
 * 设备通道类
 */

public class Channel {
    //该通道所归属的设备
    private Device owner;
    //该通道的ID
    private int channelId;
    //该通道的自定义名称
    private int name;
    //该通道的当前状态值
    private byte state;
    //该通道的属性类型
    private int properties;

    public Channel() {
    }

    public Channel(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Channel channel = new Channel(this.channelId);
        channel.setName(this.name);
        channel.setState(this.state);
        channel.setProperties(this.properties);
        // The owner reference is shared rather than copied, so both the original and the copy
        // point to the same Device.
        channel.setOwner(this.owner);
        return channel;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public int getProperties() {
        return properties;
    }

    public void setProperties(int properties) {
        this.properties = properties;
    }

    public Device getOwner() {
        return owner;
    }

    public void setOwner(Device owner) {
        this.owner = owner;
    }
}
