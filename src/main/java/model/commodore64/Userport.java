package model.commodore64;

import common.Command;
import common.IntegratedCircuit;

/**
 * The device on the user port, served on its own tick schedule. The RS-232 interface that belongs
 * here talks through peripheral.modem.RS232, which is not written yet, so the port stays empty:
 * enable is false and CIA1's serial output goes nowhere.
 */
public class Userport {
    public Command cia1SPOut = IntegratedCircuit.nullCommand;
    public boolean enable;
    /** The clock tick of the next update. */
    public int nextHit;

    public void update() {
    }

    public void reset() {
    }
}
