/*
 * Checks the serial bus's open-collector lines. Each device gets its own mask from getDeviceMask,
 * a line reads high only when no mask holds it low, and a line's state_change command runs on each
 * real change of level.
 */
package peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Command;
import common.MasterClock;

import org.junit.jupiter.api.Test;

import ui.DriveSelector;

class SerialBusTest {

    @Test
    void aLineIsHighOnlyWhileNoDevicePullsItAndItsListenersHearEachChange() {
        DriveSelector selector = new DriveSelector();
        selector.model[0] = DriveSelector.NONE;
        SerialBus bus = new SerialBus(new MasterClock(), selector);
        // Two masks act as two devices. Releasing a line with one while the other still pulls it
        // leaves the line low.
        int a = bus.getDeviceMask(), b = bus.getDeviceMask();
        StringBuilder heard = new StringBuilder();
        bus.DATA.state_change = new Command() {
            @Override
            public void execute() {
                heard.append(bus.DATA.trigger ? 'H' : 'L');
            }
        };
        bus.SRQIN.state_change = new Command() {
            @Override
            public void execute() {
                heard.append(bus.SRQIN.trigger ? 's' : 'r');
            }
        };
        bus.clrDATA(a);
        bus.clrDATA(b);
        bus.setDATA(a);
        assertFalse(bus.data());
        bus.setDATA(b);
        assertTrue(bus.data());
        bus.clrCLK(b);
        bus.clrCLK(a);
        bus.setCLK(b);
        assertFalse(bus.clk());
        bus.setCLK(a);
        assertTrue(bus.clk());
        bus.clrSRQ(a);
        bus.setSRQ(a);
        // DATA gives L on the first pull and H once both let go. The second pull and the CLK
        // changes add nothing, and SRQ adds r then s.
        assertEquals("LHrs", heard.toString());
    }
}
