package model.commodore64;

import common.Command;
import common.MasterClock;

import javax.swing.JLabel;
import javax.swing.JTextField;

import mos.MOS6526;

import peripheral.modem.RS232;

/**
 * An RS-232 interface on the user port, on CIA1's serial port (SP1 and CNT1): a byte the program
 * shifts out (SP output mode, clocked by timer A) is sent down the line through RS232, and a byte
 * from the line is clocked into CIA1's shift register while it is in input mode, which raises
 * CIA1's serial interrupt. Switched on in the settings, it keeps DTR up and so holds the line
 * connected; it is served once a byte time at BAUD.
 */
public class Userport {
    private static final double BAUD = 9600;
    /** Run on each CNT1 edge while CIA1 shifts out; the machine hands it to the CIA. */
    public final Command shiftOut;
    /** The machine's own command on CIA1's SP output: the C128's fast serial sets it. */
    public Command cia1SPOut;
    public boolean enable;
    /** The clock tick of the next update. */
    public int nextHit;
    private String address;
    public final JLabel status = new JLabel("Off");
    private final MOS6526 cia1;
    private final MasterClock clock;
    private final RS232 rs232;
    private final int rate;
    private int shifted, bits, data;
    private boolean clocked, sent = true;

    public Userport(MOS6526 cia1, MasterClock clock) {
        this.cia1 = cia1;
        this.clock = clock;
        // One byte is ten bit times. At 1,000,000 cycles per second, round(10,000,000 / 9600) =
        // 1042 ticks between updates.
        rate = (int) Math.round(clock.cycles_per_second * 10 / BAUD);
        rs232 = new RS232(clock) {
            @Override
            public void updateStatus(String text) {
                status.setText(text);
            }

            @Override
            public void updateAddress(String text) {
                address = text;
            }

            @Override
            protected String getAddress() {
                return address;
            }

            @Override
            public void CTS(boolean set) {
            }

            @Override
            public boolean TXD() {
                return sent;
            }

            /** CIA1's serial port takes bytes only in input mode (control register A bit 6 clear). */
            @Override
            protected boolean RTS() {
                return (cia1.getByte(14) & 0x40) == 0;
            }

            @Override
            public void update() {
                // An incoming byte has priority. A pending outgoing byte waits for an update that
                // has nothing to receive.
                if (DTR && sendData()) {
                    // eight rising CNT edges shift the byte in, bit 7 first
                    for (int i = 7; i >= 0; i--) {
                        cia1.SP.input((output >> i & 1) != 0);
                        // A fall then a rise of CNT clocks one bit into the shift register.
                        cia1.CNT.input(false);
                        cia1.CNT.input(true);
                    }
                } else if (!sent) {
                    // The byte is handed to the line only once, and sent stays true until eight
                    // more bits are shifted out.
                    bufferedByte = data;
                    processTXD();
                    sent = true;
                }
            }
        };
        rs232.setBaud(BAUD);
        // SP holds each bit when CNT rises after a fall, bit 7 first, as the CIA shifts it out;
        // CNT going high as the output mode starts is no bit
        shiftOut = new Command() {
            @Override
            public void execute() {
                if (!cia1.CNT.trigger) {
                    clocked = true;
                    return;
                }
                // While the interface is off, no bits are counted.
                if (!enable || !clocked) return;
                clocked = false;
                // shifted is never cleared, so only its low eight bits, the last eight sampled,
                // form the byte. Bits 1,0,0,0,0,0,1,1 give 0x83.
                shifted = shifted << 1 | (cia1.SP.trigger ? 1 : 0);
                // After eight bits the byte is latched and marked unsent for the next update.
                if (++bits == 8) {
                    data = shifted & 0xff;
                    sent = false;
                    bits = 0;
                }
            }
        };
    }

    /** The settings' switch: DTR follows it. */
    public void setEnabled(boolean on) {
        enable = on;
        rs232.setDTR(on);
        // The first service comes one byte time after switching.
        nextHit = clock.tick + rate;
    }

    /** A field for the address the interface dials. */
    public JTextField addressField() {
        return rs232.addressField();
    }

    public void update() {
        // Each update schedules the next one a byte time ahead before serving the line.
        nextHit = clock.tick + rate;
        rs232.update();
    }

    public void reset() {
        rs232.reset();
        bits = 0;
        clocked = false;
        sent = true;
        // Applying enable again restores DTR and nextHit after the line is reset.
        setEnabled(enable);
    }
}
