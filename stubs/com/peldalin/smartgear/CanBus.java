// Stand-in for the vehicle's CAN bus interface, a device that this machine lacks: it keeps
// each sent command in order and delivers each frame handed to receive() to the listener.
package com.peldalin.smartgear;

import java.util.ArrayList;
import java.util.List;

public class CanBus {

    interface Listener
    {
        void onReceive(byte[] can_bus_buffer);
    }

    final List<String> sent = new ArrayList<>();
    private final Listener listener;

    CanBus(Listener listener)
    {
        this.listener = listener;
    }

    void send(String text)
    {
        sent.add(text);
    }

    //the device's side: a frame arrives from the bus
    void receive(byte[] can_bus_buffer)
    {
        listener.onReceive(can_bus_buffer);
    }
}
