package com.fensavio.transceiver;

/**
 * Switches the game sets for what the probes may collect. Location is off until allowed.
 */
public class ControlConfig {
    private volatile boolean locationAvailable = false;

    public boolean getLocationAvailable() {
        return locationAvailable;
    }

    public void setLocationAvailable(boolean available) {
        locationAvailable = available;
    }
}
