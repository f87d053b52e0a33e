package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import common.Input;
import common.Scheduler;
import mos.MOS6526;
import peripheral.SerialDrive;
import ui.DriveSelector;
import ui.videoOut.VideoDisplay;

/**
 * Fast serial between the C128's CIA1 and a 1571's CIA through the bus's drive controller: the
 * 8502 sends a byte with FSDIR set, the drive's CIA sends one back.
 */
class FastSerialTest {
    @Test
    void aByteGoesEachWayOnSrqAndData() throws Exception {
        DriveSelector selector = new DriveSelector();
        selector.model[0] = DriveSelector.CBM1571;
        C128PLA pla = new C128PLA(new VideoDisplay(new JFrame(), "c128"), new Scheduler(), selector, new JToggleButton());
        int[] kernal = new int[0x4000];
        int[] z80 = {0xf3, 0x01, 0x05, 0xd5, 0x3e, 0xb1, 0xed, 0x79, 0x18, 0xfe};
        System.arraycopy(z80, 0, kernal, 0x1000, z80.length);
        // $E000: CIA2 lets the bus lines go; FSDIR on; CIA1 timer A 4, serial port out; SDR = $5A; wait for it; FSDIR off, port in
        int[] m8502 = {0xa9, 0x3f, 0x8d, 0x02, 0xdd, 0xa9, 0x00, 0x8d, 0x00, 0xdd, 0xad, 0x05, 0xd5, 0x09, 0x08, 0x8d, 0x05, 0xd5, 0xa9, 0x04, 0x8d, 0x04, 0xdc, 0xa9, 0x00,
                0x8d, 0x05, 0xdc, 0xa9, 0x51, 0x8d, 0x0e, 0xdc, 0xa9, 0x5a, 0x8d, 0x0c, 0xdc,
                0xad, 0x0d, 0xdc, 0x29, 0x08, 0xf0, 0xf9, 0xad, 0x05, 0xd5, 0x29, 0xf7, 0x8d, 0x05, 0xd5,
                0xa9, 0x11, 0x8d, 0x0e, 0xdc, 0x4c, 0x3a, 0xe0};
        System.arraycopy(m8502, 0, kernal, 0x2000, m8502.length);
        kernal[0x3ffd] = 0xe0;
        pla.updateRom(8, kernal);
        pla.enableScreen1();
        pla.reset(false);
        SerialDrive drive = (SerialDrive) pla.Sbus.fd_drive[0].currentDriveModel;
        drive.ON();
        // The drive's CIA is a private field, reached by reflection to check and drive its serial
        // port.
        java.lang.reflect.Field f = drive.getClass().getDeclaredField("cia");
        f.setAccessible(true);
        MOS6526 cia = (MOS6526) f.get(drive);
        run(pla, 20000);
        assertEquals(0x5a, cia.getByte(12));

        drive.via1.setByte(3, 0x26);
        drive.via1.setByte(15, 0x02); // the drive sends
        // Timer A latch 4 on the drive's side as well.
        cia.setByte(4, 4);
        cia.setByte(5, 0);
        cia.setByte(14, 0x51);
        cia.setByte(12, 0xc3);
        run(pla, 1000);
        assertEquals(0xc3, pla.cia1.getByte(12));
    }

    @Test
    void aByteSentWithItsInterruptMaskedLeavesTheIrqLineAlone() {
        Input irq = new Input();
        MOS6526 cia = new MOS6526(irq, "CIA");
        cia.reset();
        cia.setByte(4, 4);
        cia.setByte(5, 0);
        cia.setByte(14, 0x51); // timer A running, serial port output; no interrupt enabled
        cia.setByte(12, 0x5a);
        int icr = 0;
        for (int i = 0; i < 200; i++) {
            cia.clockCycle.execute();
            // Reading the ICR clears it, so the flags are gathered with |=: $09 is timer A (bit 0)
            // plus the serial port (bit 3).
            if (i % 4 == 0) icr |= cia.getByte(13); // polled, as a program waits for the byte
            assertFalse(irq.trigger);
        }
        assertEquals(0x09, icr);
    }

    private static void run(C128PLA pla, int cycles) {
        for (int i = 0; i < cycles; i++) {
            pla.clock.clockCycle();
            pla.clock.tick++;
            // The drive controller runs two cycles for each machine cycle here.
            pla.Sbus.driveController.clockCycle.execute();
            pla.Sbus.driveController.clockCycle.execute();
        }
    }
}
