/*
 * Callback contract taking a byte array, an int length and optional extra bytes.
 */
package com.galvonor.zigbeevipseries.interfaces;

public interface ISerialPortListener {
    void onDataReceived(byte[] in, int length, byte... bytes);
}
