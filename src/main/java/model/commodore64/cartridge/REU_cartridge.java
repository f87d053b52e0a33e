/*
 * Emulates a RAM expansion unit: a DMA controller with registers in I/O area 2 that copies, swaps
 * or compares bytes between C64 memory and a large bank-switched buffer. Writing the command
 * register either starts a transfer at once or arms it until the CPU puts $FF00 on the address
 * bus, which clockCycle polls. A transfer gives the bus to the inner REU_cpu by making it
 * memory.cpu. Each cycle it runs one step of the chosen operation and one memory access, then
 * hands the bus back once end() sets the end flag. Register writes keep a second copy of the
 * addresses and length so autoload can restore them after a transfer.
 */
package model.commodore64.cartridge;

import common.Command;
import common.Microprocessor;

import files.FileFormat;
import files.FileLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import model.commodore64.C64PLA;

import mos.videochip.VIC_II;

public class REU_cartridge extends Cartridge {
    /**
     * Menu checkbox for the bus-timing fix; only the fix_reu command copies its state into reufix,
     * which is what the DMA cycle reads.
     */
    private final JCheckBoxMenuItem reu_ba_fix;
    private final FileLoader loaderReuImage;
    final REU_c64 reu;
    /**
     * ff00 is true when no transfer waits for the CPU to address $FF00; end is set by end() and
     * cleared by the DMA cycle when it gives the bus back; comparefail keeps the first verify
     * mismatch so later steps stop comparing.
     */
    private boolean ff00, end, comparefail, IRQallowed, EOBirq, VEirq, execute;
    /**
     * Transfer kind from the low two command bits: 0 C64 to REU, 1 REU to C64, 2 swap, 3 verify.
     */
    private int type;
    private boolean load;
    private int control, swapByte, interrupt;
    private boolean c64fixed, reufixed, reufix;
    /**
     * The load* fields keep the last values written to the registers, while baseaddress,
     * reubaseaddress and transferlength move during a transfer and are copied back from them by
     * end() when autoload is set.
     */
    private int command, loadbaseaddress, loadlength, transferlength, loadreuaddress;
    private int baseaddress, reubaseaddress, status;
    private int[] reu_bank;
    /**
     * 3 stands for 512 KB and 8 for 16 MB; it stays 0 until an image is created or loaded, which
     * connect() checks.
     */
    private int size;
    private final REU_cpu reucpu;

    private final JRadioButton size3;
    public final JRadioButton size8;

    /**
     * Builds the DMA engine, the image file format and the two size buttons; the checkbox starts
     * checked, so reufix starts true.
     */
    public REU_cartridge(final C64PLA memory) {
        super(memory);
        size3 = new JRadioButton("512 KB");
        size8 = new JRadioButton("16 MB");
        reu_ba_fix = new JCheckBoxMenuItem();
        reu_ba_fix.setState(true);
        reufix = reu_ba_fix.isSelected();

        reucpu = new REU_cpu(memory);
        // Loading an image also enables the REU and brings size and the buttons in line with the
        // buffer actually read.
        reu = new REU_c64() {
            @Override
            public void read(byte[] buffer) {
                memory.c64Cartridge.enable_reu();
                super.read(buffer);
                // the size the buttons compare with is the image's, 1 << (size + 16) bytes
                size = Integer.numberOfTrailingZeros(dataBuffer.length) - 16;
                // Any other image size leaves the button selection as it was.
                if (dataBuffer.length == 512 * 1024) {
                    size3.setSelected(true);
                } else if (dataBuffer.length == 16 * 1024 * 1024) {
                    size8.setSelected(true);
                }
                memory.c64Cartridge.cartridgeUI.cartridgeInfo.repaint();

            }
        };

        loaderReuImage = new FileLoader(new FileFormat[]{reu}, "REU", new File("./reu"));

        final ButtonGroup group = new ButtonGroup();
        group.add(size3);
        group.add(size8);
        size3.setSelected(true);

        size3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Reinitialising only on a real size change keeps the current image when the
                // already selected size is clicked again.
                if (size != 3) {
                    memory.scheduler.executeCommand(initSize3, true);
                }
            }
        });

        size8.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (size != 8) {
                    memory.scheduler.executeCommand(initSize8, true);
                }
            }
        });
    }

    @Override
    public void writeIO2() {
        // Only the low five address bits pick the register, so the registers repeat every 32 bytes
        // across the I/O 2 page; e.g. $DF21 reaches the command register just like $DF01.
        switch (memory.cpu.AB & 0x1F) {
            case 0x00:
                System.out.println("writing REU status register not implemented " + memory.data);
                break;
            case 0x01:
                execute();
                break;
            case 0x02:
                // Each address or length write sets both the autoload copy and the working value,
                // so the next transfer uses it and autoload later restores it.
                loadbaseaddress = (loadbaseaddress & 0xFF00) | memory.data;
                baseaddress = loadbaseaddress;
                break;
            case 0x03:
                loadbaseaddress = (loadbaseaddress & 0x00FF) | (memory.data << 8);
                baseaddress = loadbaseaddress;
                break;
            case 0x04:
                loadreuaddress = (loadreuaddress & 0xFFFF00) | memory.data;
                reubaseaddress = loadreuaddress;
                break;
            case 0x05:
                loadreuaddress = (loadreuaddress & 0xFF00FF) | (memory.data << 8);
                reubaseaddress = loadreuaddress;
                break;
            case 0x06:
                // The bits above 2 pick the bank array and the low three bits become address bits
                // 16-18 (cut by the size mask); e.g. writing 0x0B selects bank 1 and sets bit 16 as 0x30000.
                reu_bank = reu.get_bank(memory.data >> 3);
                loadreuaddress = ((loadreuaddress & 0x00FFFF) | ((memory.data & 7) << 16)) & reu.mask;
                reubaseaddress = ((reubaseaddress & 0x00FFFF) | ((memory.data & 7) << 16)) & reu.mask;
                break;
            case 0x07:
                loadlength = (loadlength & 0xFF00) | memory.data;
                transferlength = loadlength;
                break;
            case 0x08:
                loadlength = (loadlength & 0x00FF) | (memory.data << 8);
                transferlength = loadlength;
                break;
            case 0x09:
                // The low five bits always read back as 1; bit 7 enables interrupts, bit 6 selects
                // end-of-block and bit 5 verify-error interrupts.
                interrupt = memory.data | 0x1f;
                IRQallowed = (interrupt & 0x80) == 0x80;
                EOBirq = (interrupt & 0x40) == 0x40;
                VEirq = (interrupt & 0x20) == 0x20;
                // Enabling an interrupt whose status bit is already set raises it at once; e.g.
                // status 0x40 after a finished transfer and a write of 0xC0 gives 0xDF & 0x40 &
                // 0x60 = 0x40, so bit 7 is set and the IRQ asserted.
                if (IRQallowed && (interrupt & status & 0x60) != 0) {
                    status|=0x80;
                    memory.cartridgeSetIRQ(false);
                }
                break;
            case 0x0A:
                control = memory.data;
                // Bit 6 holds the REU address and bit 7 the C64 address still during a transfer;
                // see updatereubase and updatebase.
                reufixed = (control & 0x40) == 0x40;
                c64fixed = (control & 0x80) == 0x80;
                break;
            default:
                break;
        }
    }

    @Override
    public void readIO2() {
        switch (memory.cpu.AB & 0x1F) {
            case 0x00:
                // The status is handed out before its interrupt bits are cleared and the IRQ line
                // released, so the CPU sees each pending event once.
                memory.data = status;
                status &= ~0xE0;   // clear EOB and VE and INT
                memory.cartridgeSetIRQ(true);
                break;
            case 0x01:
                memory.data = command;
                break;
            case 0x02:
                memory.data = baseaddress & 0xFF;
                break;
            case 0x03:
                memory.data = baseaddress >> 8;
                break;
            case 0x04:
                memory.data = reubaseaddress & 0xFF;
                break;
            case 0x05:
                memory.data = (reubaseaddress >> 8) & 0xFF;
                break;
            case 0x06:
                memory.data = reu.bits_set | ((reubaseaddress & reu.mask) >> 16 & 0xFF);
                break;
            case 0x07:
                memory.data = transferlength & 0xFF;
                break;
            case 0x08:
                memory.data = transferlength >> 8;
                break;
            case 0x09:
                // Unused bits of the interrupt and control registers read as 1.
                memory.data = interrupt | 0x1f;
                break;
            case 0x0A:
                memory.data = control | 0x3f;
                break;
            default:
                // Registers $0B-$1F of each 32-byte block read as $FF.
                memory.data = 0xFF;
                break;
        }
    }

    /**
     * Takes the CPU's place on the bus during DMA: while it is memory.cpu it is clocked instead of
     * the 6510 and drives AB, RW and DL the way the CPU would.
     */
    private class REU_cpu extends Microprocessor {
        private final Microprocessor maincpu;
        private final VIC_II vicii;
        boolean RW;
        int DL;

        REU_cpu(C64PLA memory) {
            super(memory);
            this.vicii = memory.vicii;
            this.maincpu = memory.mos6510;
            this.clockCycle = new REUcycle();
        }

        private class REUcycle extends CpuState {
            @Override
            public void execute() {
                // A step runs only while the main CPU's RDY is high; with the timing fix on it
                // also runs at VIC cycle 12 when vicii.DMA is nonzero and at cycle 13. Otherwise
                // the cycle passes with all transfer state unchanged.
                if (maincpu.dataBus.RDY || reufix && (vicii.getcycle() == 12 && vicii.DMA != 0 || vicii.getcycle() == 13)) {
                    // Each step uses the DL left by the previous access and sets AB and RW for the
                    // next one.
                    switch (type) {
                        case 0x00:
                            C64toREU();
                            break;
                        case 0x01:
                            REUtoC64();
                            break;
                        case 0x02:
                            swap();
                            break;
                        case 0x03:
                            verify();
                            break;
                        default:
                            break;
                    }
                    // start marks the first step after getaddress(); clearing it here makes the
                    // extra C64 address advance in C64toREU and verify happen only once.
                    start = false;
                    // The bus access follows the step: a write stores DL at AB, a read fills DL
                    // for the next step.
                    if (!RW) {
                        memory.data = DL;
                        memory.memoryBank.setByte();
                    } else {
                        memory.memoryBank.getByte();
                        DL = memory.data;
                    }
                    // The final access has already happened above, so the last byte is transferred
                    // before the 6510 gets the bus back.
                    if (end) {
                        end = false;
                        memory.cpu = maincpu;
                    }
                }
            }
        }

        @Override
        public String disassemble() {
            // Trace line: a newline, the clock tick right-aligned to twelve characters, then the
            // operation and its addresses; e.g. tick 1234 gives six spaces and "1234: ".
            String d = memory.clock.tick + ": ";
            while (d.length() < 0xC) {
                d = " " + d;
            }
            d = "\n" + d;

            switch (type) {
                case 0x00:
                    d += "C64toREU " + hex(4, baseaddress) + "(" + hex(2, memory.memoryBank.getByte(baseaddress)) + ")==>" + hex(6, reubaseaddress);
                    break;
                case 0x01:
                    d += "REUtoC64 " + hex(6, reubaseaddress) + "(" + hex(2, reu_bank[reubaseaddress]) + ")==>" + hex(4, baseaddress);
                    break;
                case 0x02:
                case 0x03:
                    d += (type == 2 ? "swap     " : "verify   ");
                    break;
                default:
                    break;
            }
            return d;
        }

    }

    /**
     * Stores the C64 byte read by the last access into the REU and points AB at the next C64
     * address. On the first step start advances baseaddress once more, so it then runs one ahead
     * of AB; e.g. base $1000: getaddress reads $1000, step one stores it, reads $1001 and leaves
     * baseaddress at $1002.
     */
    private void C64toREU() {
        if (start) {
            updatebase();
        }
        reu_bank[reubaseaddress] = reucpu.DL;
        reucpu.AB = baseaddress;
        updatereubase();
        // Length 1 marks the last byte and is not decremented, so without autoload the length
        // register reads back 1.
        if (transferlength == 0x01) {
            endoftransfer();
            end();
        } else {
            transferlength--;
            updatebase();
        }
    }

    /**
     * Puts the REU byte in DL for the write that follows the step and moves both addresses on;
     * getaddress() already loaded the same first byte, so step one simply reloads it.
     */
    private void REUtoC64() {
        reucpu.DL = reu_bank[reubaseaddress];
        reucpu.AB = baseaddress;
        updatereubase();
        updatebase();
        if (transferlength == 0x01) {
            endoftransfer();
            end();
        } else {
            transferlength--;
        }
    }

    /**
     * Takes two steps per byte. With RW set, DL holds the C64 byte just read: it goes into the REU
     * and the saved swapByte is written back to the C64 at the same AB. With RW clear, both
     * addresses advance, the next REU byte is saved and the next step reads the next C64 byte.
     */
    private void swap() {
        if (reucpu.RW) {
            reu_bank[reubaseaddress] = reucpu.DL;
            reucpu.DL = swapByte;
            reucpu.RW = false;
        } else {
            updatereubase();
            updatebase();
            if (transferlength == 0x01) {
                endoftransfer();
                end();
            } else {
                transferlength--;
            }
            swapByte = reu_bank[reubaseaddress];
            reucpu.RW = true;
        }
        reucpu.AB = baseaddress;
    }

    /**
     * Compares the C64 byte read last with the REU byte. The first mismatch sets the verify-error
     * bit and, if enabled, the IRQ; if bytes remain, the next step takes the else branch with
     * comparefail set, advances the REU address once more and ends there.
     */
    private void verify() {
        if (start) {
            updatebase();
        }
        reucpu.AB = baseaddress;
        if (!comparefail && reucpu.DL != reu_bank[reubaseaddress]) {
            status |= 0x20;  //verify error is set
            comparefail = true;
            if (VEirq && IRQallowed){
                status|=0x80;
                memory.cartridgeSetIRQ(false);
            }
            if (transferlength == 0x01) {
                updatereubase();
                endoftransfer();
                end();
            }
        } else {
            updatereubase();
            if (transferlength == 0x01) {
                // On the last byte the end-of-block bit is set only if no mismatch was recorded or
                // this byte matches.
                if (!comparefail || reucpu.DL == reu_bank[reubaseaddress]) {
                    endoftransfer();
                }
                end();
            } else if (!comparefail) {
                updatebase();
            } else {
                end();
            }
        }
        // Once ended, the length is not decremented, so a length just restored by autoload stays
        // intact.
        if (!end) {
            transferlength--;
        }
    }

    /**
     * Advances the REU address unless control bit 6 fixes it, wrapping within reu.mask.
     */
    private void updatereubase() {
        reubaseaddress += reufixed ? 0 : 1;
        reubaseaddress &= reu.mask;
    }

    /**
     * Advances the C64 address unless control bit 7 fixes it, wrapping $FFFF to $0000.
     */
    private void updatebase() {
        baseaddress += c64fixed ? 0 : 1;
        baseaddress &= 0xFFFF;
    }

    /**
     * Decodes a command write: bit 7 execute, bit 5 autoload, bit 4 no wait for $FF00, bits 1-0
     * the transfer type. With bit 7 clear ff00 is forced true, so nothing starts or waits.
     */
    private void execute() {
        command = memory.data;
        execute = (command & 0x80) == 0x80;
        load = (command & 0x20) == 0x20;
        ff00 = (command & 0x10) == 0x10 || !execute;
        type = command & 0x3;
        // Only with bit 7 set: bit 4 set starts the transfer at once; clear, it waits until the CPU
        // next addresses $FF00.
        if (ff00) {
            if (execute) {
                transfer();
            }
        } else {
            // Sets updateREU so that clockCycle checks the address bus on each cycle.
            updateREU = true;
            command |= 0x80;
        }
    }

    private boolean updateREU;

    @Override
    public void clockCycle() {
        if (updateREU) {
            FF00();
        }
    }

    /**
     * Sets the end-of-block status bit and raises the IRQ only when both the master and
     * end-of-block interrupt enables are set.
     */
    private void endoftransfer() {
        status |= 0x40;
        if (IRQallowed && EOBirq) {
            status|=0x80;
            memory.cartridgeSetIRQ(false);
        }
    }

    /**
     * Finishes a transfer: the command reads back with execute clear and bit 4 set, nothing stays
     * armed, and with autoload the registers return to their last written values. The end flag
     * makes the DMA cycle return the bus after its final access.
     */
    private void end() {
        end = true;
        command &= 0x7F;
        execute = false;
        command |= 0x10;
        ff00 = true;
        comparefail = false;
        if (load) {
            reubaseaddress = loadreuaddress;
            baseaddress = loadbaseaddress;
            transferlength = loadlength;
        }
    }

    /**
     * Starts DMA by making reucpu the active cpu; a stored length of 0 becomes $FFFF before the
     * first address is set up.
     */
    private void transfer() {
        ff00 = true;
        memory.cpu = reucpu;
        if (transferlength == 0x0000) {
            transferlength = 0xFFFF;
        }
        getaddress();
    }

    private boolean start;

    /**
     * Sets up the first access: AB is the C64 base and RW a read for every type except REU to C64.
     * DL is filled here, by a bus read or from the REU, so the first DMA step already has its
     * byte.
     */
    private void getaddress() {
        start = true;
        reucpu.AB = baseaddress;
        switch (type) {
            case 0x00:
                reucpu.RW = true;
                break;
            case 0x01:
                reucpu.RW = false;
                break;
            case 0x02:
                reucpu.RW = true;
                swapByte = reu_bank[reubaseaddress];
                break;
            case 0x03:
                reucpu.RW = true;
                break;
            default:
                break;
        }
        if (!reucpu.RW) {
            reucpu.DL = reu_bank[reubaseaddress];
        } else {
            memory.memoryBank.getByte();
            reucpu.DL = memory.data;
        }
    }

    /**
     * Puts the registers to power-on values without touching the image contents; the IRQ line is
     * released and EXROM and GAME are both set before the memory map is rebuilt.
     */
    @Override
    public void reset() {
        ff00 = true;
        status = reu.df00_bit_4;
        command = 0x10;
        execute = false;
        load = false;
        type = 0x00;
        baseaddress = 0x0000;
        reubaseaddress = 0x0000;
        // bank 0 until $DF06 is written, so a transfer right after power-on has memory to use
        reu_bank = reu.get_bank(0);
        transferlength = 0xFFFF;
        interrupt = 0x1F;
        IRQallowed=false;
        EOBirq=false;
        VEirq=false;
        control = 0x3F;
        reufixed = false;
        c64fixed = false;
        memory.cartridgeSetIRQ(true);
        EXROM = true;
        GAME = true;
        memory.memoryBank.changeMemConfig();
    }

    /**
     * Replaces the image with a zero-filled one of 1 << (n + 16) bytes, e.g. n = 8 gives 16 MB,
     * through the read() override that also updates size and the buttons, then resets.
     */
    public void initreu(int n) {
        size = n;
        reu.read(new byte[1 << (n + 0x10)]);
        reset();
    }

    /**
     * Runs on connect: with size still 0 it creates a blank 512 KB image, otherwise the existing
     * image is kept.
     */
    private void initreu() {
        if (size == 0) {
            size = 3;
            reu.read(new byte[1 << (size + 0x10)]);
            size3.setSelected(true);
            reset();
        }
    }

    /**
     * While a transfer is armed, starts it when the CPU addresses $FF00; transfer() sets ff00, so
     * updateREU drops and polling stops.
     */
    private void FF00() {
        if (!ff00 && memory.cpu.AB == 0xFF00) {
            transfer();
        }
        updateREU = !ff00;
    }

    private final init_reu initSize3 = new init_reu(3);
    private final init_reu initSize8 = new init_reu(8);

    /**
     * Offers the two sizes, loading an image file and the timing-fix checkbox, whose change takes
     * effect through a scheduler command.
     */
    @Override
    public JMenuItem[] custom_menu() {
        final JMenuItem[] menuitems = new JMenuItem[4];
        menuitems[0] = menu_item("512 KB", initSize3, true);
        menuitems[1] = menu_item("16 MB", initSize8, true);
        menuitems[2] = new JMenuItem(loaderReuImage.load);
        menuitems[3] = reu_ba_fix;
        reu_ba_fix.setText("REU BA TIMING FIX");
        reu_ba_fix.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                memory.scheduler.executeCommand(fix_reu, true);
            }
        });
        return menuitems;
    }

    @Override
    public void setTopPanel(JPanel panel) {
        panel.add(size3);
        panel.add(size8);
    }

    private final Command fix_reu = new Command() {
        @Override
        public void execute() {
            reufix = reu_ba_fix.isSelected();
        }
    };

    private class init_reu extends Command {
        private final int size;

        init_reu(final int size) {
            this.size = size;
        }

        @Override
        public void execute() {
            initreu(size);
        }
    }

    @Override
    public String getName() {
        // KB from the buffer length, e.g. 524288 bytes >> 10 gives 512.
        return "RAM Expansion Unit, " + (reu.dataBuffer.length >> 10) + " KB";
    }

    /** Taken out during a transfer, the CPU gets the bus back. */
    @Override
    public void eject() {
        super.eject();
        if (memory.cpu == reucpu) memory.cpu = reucpu.maincpu;
    }

    /**
     * reset() runs before initreu(), and on a first connect initreu() creates the blank image and
     * resets again.
     */
    @Override
    public void connect() {
        super.connect();
        reset();
        initreu();
    }
}
