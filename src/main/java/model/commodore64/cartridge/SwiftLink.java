/*
 * Emulates a serial-port cartridge whose four registers, chosen by the low two address bits, are
 * read and written by the CPU through the I/O window picked in the top panel. An anonymous RS232
 * subclass links the registers to the serial connection: clockCycle calls its update every `rate`
 * SID-clock ticks, and each update either takes in one received byte or sends the pending transmit
 * byte. Status bits, the IFR bits and the cartridge NMI line are shared between the register
 * writes and that update. reset is run on connect and sets the default command and baud rate.
 */
package model.commodore64.cartridge;

import common.IntegratedCircuit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import model.commodore64.C64PLA;

import peripheral.modem.RS232;

import ui.MachineSettings;

public class SwiftLink extends Cartridge {

    /**
     * Indexed by the low four bits of the control register; setByte doubles the value, so index 0
     * gives 2400 baud and 0x0f gives 38400.
     */
    private final double[] baudRates = new double[]{1200, 50, 75, 109.92, 134.58, 150, 300, 600, 1200, 1800, 2400, 3600, 4800, 7200, 9600, 19200};
    private int status, command, control;
    double baudRate;
    private final RS232 rs232;
    String address = "";
    /**
     * nextHit is the SID clock tick at which rs232.update next runs; rate is the tick gap between
     * updates; data holds the byte waiting to be sent.
     */
    private int nextHit, rate, received, data;
    private boolean TXD, RIE, TIE, RTS, CTS;
    /**
     * Bit 0 marks a pending receive interrupt and bit 1 a pending transmit interrupt.
     */
    private int IFR;
    public String statusString;

    public SwiftLink(final C64PLA memory) {
        super(memory);
        rs232 = new RS232(memory.sid.clock) {

            @Override
            public void updateStatus(String text) {
                statusString = text;
                // The label is updated through the Swing event queue and shows getName, which
                // includes statusString.
                SwingUtilities.invokeLater(() -> memory.c64Cartridge.cartridgeUI.cartridgeInfo.setText(getName()));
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
                CTS = set;
            }

            @Override
            public boolean TXD() {
                return TXD;
            }

            @Override
            protected boolean RTS() {
                return RTS;
            }

            @Override
            public void update() {
                // A received byte has priority; a pending transmit byte is sent only on an update
                // where nothing is received.
                if (DTR && RTS && sendData()) {
                    received = output;
                    // Status bit 3 means a byte is waiting; reading the data register clears it.
                    status |= 0x08;
                    if (RIE) {
                        status |= 0x80;
                        IFR |= 1;
                        memory.cartridgeSetNMI(false);
                    }
                } else if (!TXD) {
                    //transmit pending byte
                    bufferedByte = data;
                    processTXD();
                    // Without DTR the byte is passed to processTXD, but TXD stays false, so the
                    // same byte is sent again on the next update.
                    if (DTR) {
                        status |= 0x10;
                        TXD = true;
                        if (TIE) {
                            status |= 0x80;
                            IFR |= 2;
                            memory.cartridgeSetNMI(false);
                        }
                    }
                }
            }
        };
    }

    private void writeIO() {
        setByte(memory.cpu.AB, memory.data);
    }

    private void readIO() {
        memory.data = getByte(memory.cpu.AB);
    }

    @Override
    public void writeIO1() {
        // Index 0 is served through d7xxIO instead, so only indexes 1 and 2 are checked here.
        if (buttons.selected == 1) {
            setByte(memory.cpu.AB, memory.data);
        }
    }

    @Override
    public void writeIO2() {
        if (buttons.selected == 2) {
            setByte(memory.cpu.AB, memory.data);
        }
    }

    @Override
    public void readIO1() {
        if (buttons.selected == 1) {
            memory.data = getByte(memory.cpu.AB);
        }
    }

    @Override
    public void readIO2() {
        if (buttons.selected == 2) {
            memory.data = getByte(memory.cpu.AB);
        }
    }

    private void setByte(int address, int data) {
        // Only the low two address bits are decoded, so the four registers repeat across the whole
        // selected page.
        switch (address & 3) {
            case 0 -> {
                //Transmit Data Register
                this.data = data;
                TXD = false;
                status &= ~0x10;
            }
            case 1 -> {
                //Programmed Reset
                command &= 0xe0;
                command |= 0x02;
                status &= 0xfb;
            }
            case 2 -> {
                //Command Register
                if (command != data) {
                    command = data;
                    rs232.setDTR((data & 0x01) == 0x01);
                    RIE = (data & 0x02) == 0;
                    // Bits 2 and 3 set to 01 enable transmit interrupts; any nonzero value in
                    // those bits also sets RTS below.
                    TIE = (data & 0x0c) == 0x04;
                    // Clears the pending flags of any source that is now disabled and clears
                    // status bit 7 once none remain; the NMI line is passed true whenever flags
                    // were pending, even if some remain.
                    if (IFR > 0) {
                        if (!TIE) {
                            IFR &= 0x01;
                        }
                        if (!RIE) {
                            IFR &= 0x02;
                        }
                        if (IFR == 0) {
                            status &= 0x7f;
                        }
                        memory.cartridgeSetNMI(true);
                    }
                    RTS = (data & 0x0c) != 0;
                }
            }
            case 3 -> {
                //Control Register
                control = data;
                setBaud(baudRates[data & 0x0f] * 2);
            }
        }
    }

    private int getByte(int address) {
        int r = 0;
        switch (address & 3) {
            case 0 -> {
                //Received Data Register
                status &= ~0x08;
                r = received;
            }
            // Reading status leaves IFR and the NMI line unchanged.
            case 1 -> //Status Register
                r = status;
            case 2 -> //Command Register readback
                r = command;
            case 3 -> //Control Register readback
                r = control;
        }
        return r;
    }

    @Override
    public void reset() {
        // status 0x10 and TXD true mean no transmit byte is pending.
        status = 0x10;
        TXD = true;
        control = 0xff;
        // 0xff ensures the next write of 2 passes the changed-value check; it gives DTR off,
        // receive and transmit interrupts off and RTS off.
        command = 0xff;
        setByte(2, 2);
        // Control 0 selects index 0, so 1200 * 2 = 2400 baud.
        setByte(3, 0);
        rs232.reset();
        rs232.updateStatus("Awaiting Connection");
    }

    @Override
    public void clockCycle() {
        // The check is for equality, so rate and nextHit must be kept in step with the clock by
        // setRate.
        if (memory.sid.clock.tick == nextHit) {
            nextHit = memory.sid.clock.tick + rate;
            rs232.update();
        }
    }

    private void setBaud(double baudRate) {
        this.baudRate = baudRate;
        setRate();
        rs232.setBaud(baudRate);
        memory.c64Cartridge.cartridgeUI.cartridgeInfo.repaint();
    }

    private void setRate() {
        // Ticks for ten bits at the current baud rate; for example, at 1,000,000 cycles per second
        // and 2400 baud, round(10,000,000 / 2400) = 4167.
        rate = (int) Math.round((memory.sid.clock.cycles_per_second * 10) / baudRate);
        // Restarts the countdown from now so the new rate is used at once.
        nextHit = memory.sid.clock.tick + rate;
    }

    @Override
    public void eject() {
        super.eject();
        rs232.reset();
        // Gives the d7xx window back to the SID, in case the cartridge was mapped there.
        memory.d7xxIO = memory.sidIO;
    }

    private final IntegratedCircuit.IOBank SLIO = new IntegratedCircuit.IOBank() {
        @Override
        public void setByte() {
            writeIO();
        }

        @Override
        public void getByte() {
            readIO();
        }
    };

    private MachineSettings.Grouped_Buttons buttons;

    @Override
    public void setTopPanel(JPanel panel) {
        buttons = new MachineSettings.Grouped_Buttons(panel, new String[]{"d7xx", "dexx", "dfxx"}, 1, 0, false) {

            @Override
            public void execute() {
                // Choice 0 maps the cartridge registers into the d7xx window; any other choice
                // restores the SID there and leaves access to readIO1/readIO2 and
                // writeIO1/writeIO2.
                memory.d7xxIO = selected == 0 ? SLIO : memory.sidIO;
            }
        };
    }

    @Override
    public void setControlPanel(JPanel panel) {
        panel.add(rs232.addressField());
        super.setControlPanel(panel);
    }

    @Override
    public String getName() {
        return "SwiftLink: " + statusString;
    }

    @Override
    public void connect() {
        super.connect();
        reset();
    }

}
