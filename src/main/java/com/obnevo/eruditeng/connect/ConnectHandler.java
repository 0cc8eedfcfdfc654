/*
 * Callbacks for incoming text or bytes and for connect and disconnect.
 */
package com.obnevo.eruditeng.connect;

public interface ConnectHandler {
    void receiveString(String msg);

    void receiveBytes(byte[] bytes, int bytes_cnt);

    void disconnect();

    void connected();
}
