/*
 * Callback contract: one method receives any object, the other an event string.
 */
package com.galvonor.zigbeevipseries.interfaces;

/**
 * 事件接口
 */
public interface TCPConnectionListener {
    void onDataReceived(Object in);

    void connectEvent(String event);
}
