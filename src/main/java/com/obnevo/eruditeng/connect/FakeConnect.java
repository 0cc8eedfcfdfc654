/*
 * Loopback connector with no real link: init reports connected at once, and every written message
 * is delivered straight back to the handler through received.
 */
package com.obnevo.eruditeng.connect;

public class FakeConnect extends Connector{
    boolean isServer = false;
    byte[] Arrived = new byte[1024];
    public FakeConnect(){

    }



    @Override
    public void init(boolean isServer){
        this.isServer = isServer;
        connected();
    }

    @Override
    protected void write(byte[] data) {
        Arrived = data;
        received(data, data.length);
    }


}
