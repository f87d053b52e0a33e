/*
 * Emulates the memory logic of a two-CPU home computer on top of the C64PLA base. The inner
 * MOS8722 holds the MMU registers, the two 64K RAM banks and the shared-RAM rules, and it sets
 * c128_memory_bank, whose bits pick one of the C128_Map decoders that handle every CPU read and
 * write. While c64_mode is set, memory, serial and keyboard-buffer handling fall back to the base
 * class. A fast clock at twice the slow rate runs the CPU on even ticks and the slow chips on odd
 * ticks; I/O reached on an even tick is postponed through cpuMode to the next slow cycle. A second
 * VideoDisplay window shows whichever of vicii and the MOS8563 vdc is not on the main display.
 */
package model.commodore128;

import common.Command;
import common.IntegratedCircuit;
import common.Keyboard;
import common.MasterClock;
import common.MemoryBank;
import common.Microprocessor;
import common.Scheduler;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import model.commodore64.C64PLA;
import model.commodore64.Userport;

import mos.cpu.MOS6510;
import mos.cpu.MOS8502;
import mos.sid.SID_chip;
import mos.videochip.MOS8563;
import mos.videochip.VIC_II;
import mos.videochip.VIC_IIe;

import ui.DriveSelector;
import ui.RomConfiguration;
import ui.videoOut.VideoDisplay;

/**
 * Shares the bus state inherited from C64PLA: cpu.AB is the address, data is the value moved, and
 * memoryBank is the decoder every access goes through.
 */
public class C128PLA extends C64PLA {

    /**
     * Both 64K RAM banks. Index 0 is the base class's ram array and index 1 is allocated in the
     * constructor; currentRamBank, the page registers and the VIC bank bit all index into this
     * array.
     */
    private final int[][] ram_banks = new int[2][];
    public boolean showVDC;
    /**
     * Read only by snapshot, where it makes the saved second-screen flag true even while that
     * window is off.
     */
    public boolean secondScreenON = false;
    private final int[] ramBank0;
    private final int[] ramBank1;
    /**
     * System ROM image laid out at CPU addresses and filled by updateRom types 6 to 8; it is MS[0]
     * in the MMU, the Z80 ROM at 0x0000 and the character ROM at 0xd000.
     */
    private final int[] c128rom = new int[0x10000];
    /**
     * Two 1K color RAM halves. Index 0 is the array built in video(), index 1 is allocated in the
     * constructor; port bits 0 and 1 choose, in changeMemConfig, the half seen by the CPU and the
     * half seen by the VIC.
     */
    private final int[][] color_ram = new int[2][];

    /**
     * Banks that hold page 0 and page 1 after relocation; set by MMU registers 6, 7 and 9.
     */
    private int[] zp_ram_bank;
    private int[] st_ram_bank;
    private MOS8722 mmu;
    /**
     * Bank the VIC fetches from, chosen by bit 6 of MMU register 6.
     */
    private int[] vic_ram_bank;

    /**
     * True while bit 2 of the processor port is clear; getGFXByte then reads character ROM.
     */
    private boolean charen;
    private boolean c64_mode;
    final Microprocessor z80;
    /**
     * Eight decoders indexed by c128_memory_bank. Bit 0 comes from CR bit 0 and hides I/O at
     * 0xd000, bit 1 is set while the 8502 runs, and bit 2 is set when CR bits 5-4 are 3, putting
     * RAM at 0xc000 and up.
     */
    private final C128_Map[] c128_maps;
    private int c128_memory_bank;
    final MOS8563 vdc;

    final VideoDisplay second_screen;
    final JToggleButton dualScreenButton;
    private C128_Keyboard c128_keyboard;
    private int keyboard_status_id;
    private final BufferedImage kb_status;
    private final BufferedImage LED_ON;
    private final BufferedImage LED_OFF;
    /**
     * Runs at the base rate; the SID, user port and CIAs are stepped from its clockCycle.
     */
    MasterClock slowClock;
    /**
     * A state bit reserved in cia1.flag for the serial SRQ line, so this source can set or clear
     * its own share of the flag without disturbing the other inputs.
     */
    private final int srq_msk_cia1_flag_mask;

    public C128PLA(VideoDisplay mainDisplay, Scheduler scheduler, DriveSelector driveSelector, JToggleButton dualScreenButton) {
        super(mainDisplay, scheduler, driveSelector);
        this.dualScreenButton = dualScreenButton;

        // Brings the second window in line with the button. Turning it on wakes both video chips;
        // turning it off idles only the chip shown in that window, which is vicii while showVDC is
        // set and vdc otherwise.
        dualScreenButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                final boolean set = dualScreenButton.isSelected();
                if (second_screen.isEnabled() ^ set) {
                    second_screen.enable(set);
                    if (set) {
                        vicii.active = (vdc.active = true);
                        second_screen.default_screen();
                    } else (showVDC ? vicii : vdc).active = false;

                }
            }
        });

        srq_msk_cia1_flag_mask = cia1.flag.getStateNumber();

        Sbus.SRQIN.state_change = new Command() {
            @Override
            public void execute() {
                // When fast serial sends, SRQ goes to the drives; otherwise its rising edge clocks
                // the DATA line into the CIA shift register, and the flag input follows SRQ, which
                // shares it with the tape's read line.
                if (mmu.FSDIR) Sbus.driveController.SRQ();
                else {
                    if (Sbus.SRQIN.trigger) {
                        cia1.SP.input(Sbus.DATA.trigger);
                        cia1.flag.setState(srq_msk_cia1_flag_mask);
                    }
                    else cia1.flag.clearState(srq_msk_cia1_flag_mask);
                    cia1.CNT.input(Sbus.SRQIN.trigger);
                }
            }
        };

        // Starts with the SRQ share of the flag clear; switching to c64_mode sets it again.
        cia1.flag.clearState(srq_msk_cia1_flag_mask);
        // The CIA1 serial output leads to serialOUT, where, with FSDIR set, its level drives the
        // bus DATA line.
        userport.cia1SPOut = cia1.sp_out = new Command() {
            @Override
            public void execute() {
                serialOUT();
            }
        };

        // DATA changes are passed straight to the drive controller.
        Sbus.DATA.state_change = new Command() {
            @Override
            public void execute() {
                Sbus.driveController.DATA();
            }
        };

        // Bank 0 reuses the base class RAM, so base-class code that touches ram sees the same
        // bytes while bank 0 is current.
        ram_banks[0] = ram;
        st_ram_bank = ram;
        zp_ram_bank = ram;
        ram_banks[1] = ramBank1 = new int[0x10000];
        ramBank0 = ram;

        // Example: CR value 0x3e with the 8502 running gives index 2 | 4 = 6, the decoder with I/O
        // and RAM at 0xc000-0xffff. Indexes 4 and 5 reuse decoders 0 and 1, since the Z80 decoders
        // never read the rom_*_space arrays.
        c128_maps = new C128_Map[8];
        c128_maps[0] = new C128_Z80_IO_Map();
        c128_maps[1] = new C128_Z80_Map();

        c128_maps[2] = new C128_IO_Map();

        c128_maps[3] = new C128_Map();

        c128_maps[4] = c128_maps[0];
        c128_maps[5] = c128_maps[1];


        // Decoder 6: I/O visible, RAM in place of the high ROM. Case 15 outside 0xff00-0xff04
        // falls through into the RAM cases; writes use C128_IO_Map.setByte.
        c128_maps[6] = new C128_IO_Map() {
            @Override
            public void getByte() {
                switch (cpu.AB >> 12) {
                    case (15):
                        if (cpu.AB >= 0xff00 && cpu.AB < 0xff05) {
                            data = mmu.get_byte(cpu.AB);
                            break;
                        }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 12:
                    case 14:
                        data = mmu.getRam(cpu.AB);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        data = rom_low_space[cpu.AB];
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        data = rom_mid_space[cpu.AB];
                        break;
                    case 13:
                        iogetByte();
                        break;
                }
            }

        };

        // Decoder 7: no I/O, so 0xc000 to 0xfeff and 0xff05 upward come from RAM, and only
        // 0xff00-0xff04 reach the MMU. Writes use C128_Map.setByte.
        c128_maps[7] = new C128_Map() {

            @Override
            public void getByte() {
                switch (cpu.AB >> 12) {
                    case (15):
                        if (cpu.AB >= 0xff00 && cpu.AB < 0xff05) {
                            data = mmu.get_byte(cpu.AB);
                            break;
                        }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 12:
                    case 13:
                    case 14:
                        data = mmu.getRam(cpu.AB);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        data = rom_low_space[cpu.AB];
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        data = rom_mid_space[cpu.AB];
                        break;
                }
            }
        };

        // Its constructor runs CR(0), which fills the ROM slots and calls
        // memoryBank.changeMemConfig, so it comes after the decoder table.
        mmu = new MOS8722();

        // The Z80 shares the 8502's IRQ and NMI lines.
        z80 = new Z80(this, mos6510.IRQ, mos6510.NMI);

        color_ram[0] = vicii.colorram;

        color_ram[1] = new int[0x400];

        // The VDC runs on peripheralClock and is stepped in getPeripheralClock's clockCycle.
        vdc = new MOS8563(this, peripheralClock);
        final JFrame s = new JFrame(GraphicsEnvironment
                .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration());
        second_screen = new VideoDisplay(s, "Screen 2");
        // Closing the window turns the screen off and then clears the button; the button's
        // listener then finds both states equal and does nothing more.
        s.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                second_screen.enable(false);
                dualScreenButton.setSelected(false);
            }
        });
        second_screen.connectVideoChip(vdc);
        second_screen.default_screen();
        JPanel main_panel = new JPanel(new BorderLayout());
        second_screen.settings.add(second_screen.aspectButton);
        second_screen.settings.add(second_screen.screen_button);
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(second_screen.settings, BorderLayout.EAST);
        main_panel.add(topPanel, BorderLayout.NORTH);
        main_panel.add(second_screen.mainPanel, BorderLayout.CENTER);
        s.add(main_panel);
        // Key presses in the second window reach the same keyboard as the main one.
        second_screen.connectInput(keyboard);

        kb_status = get_image("assets/images/c128_keyboard_status.png");
        // Solid LED patches that redraw_kb_status pastes onto kb_status.
        LED_ON = get_LED(30, 12, new java.awt.Color(247, 255, 221));
        LED_OFF = get_LED(30, 12, new java.awt.Color(100, 102, 102));

        c1530.clockAdjust = 1;

        // VDC ports in the 0xd6xx block: an even address takes the register number (low six bits)
        // on write and gives the status on read; an odd address moves register data.
        d6xxIO = new IntegratedCircuit.IOBank() {

            @Override
            public void setByte() {
                if ((cpu.AB & 1) == 0)
                    vdc.setAddress(data & 0x3f);
                else vdc.set_data(data);
            }

            @Override
            public void getByte() {
                if ((cpu.AB & 1) == 0)
                    data = vdc.get_status();
                else data = vdc.get_data();
            }
        };
    }

    /**
     * Swaps the two displays: the scan-line settings trade places along with the chips, and if the
     * second window is open, both chips are set active again and it is redrawn.
     */
    public void swapScreen() {
        showVDC = !showVDC;
        int temp = mainDisplay.videoSignal.scanLines;
        mainDisplay.videoSignal.scanLines = second_screen.videoSignal.scanLines;
        second_screen.videoSignal.scanLines = temp;
        enableScreen1();
        if (second_screen.isEnabled()) {
            vicii.active = (vdc.active = true);
            second_screen.default_screen();
        }

    }

    /**
     * 0 always turns the extra keys on, 1 turns them on only outside c64_mode, and any other value
     * never does.
     */
    int keyboard_mode = 1;

    void enable_extra_keys() {
        keyboard.extra_keys_on = (keyboard_mode == 0 ||
                (keyboard_mode == 1 && !c64_mode));
    }

    @Override
    public Command refreshCycle() {
        return refreshCycle;
    }

    /**
     * Flags both video chips to draw their frame, then updates the drives and refreshes the SID.
     */
    private final Command refreshCycle = new Command() {
        @Override
        public void execute() {
            vicii.display_this_frame = (vdc.display_this_frame = true);
            Sbus.updateDrives();
            sid_chip.refresh();
        }

    };

    /**
     * Claims a control-panel region for the keyboard-status image and hooks update_keyboard_status
     * so that each change both redraws the image and repaints that region.
     */
    @Override
    public void initControlPanel(VideoDisplay display) {
        keyboard_status_id = display.controlPanel.request_region(kb_status, 2, 0, 2, 2, 0, true, new Command());
        display.controlPanel.enable_region(keyboard_status_id, true);
        c128_keyboard.update_keyboard_status = new Command() {
            @Override
            public void execute() {
                redraw_kb_status();
                display.controlPanel.redraw_region(keyboard_status_id);
            }

        };
        redraw_kb_status();
    }

    /**
     * Loads a bundled image through the class loader; on an IOException, the trace is printed and
     * a 1x1 blank image is returned.
     */
    private BufferedImage get_image(String filename) {
        try {
            return ImageIO.read(getClass()
                    .getClassLoader()
                    .getResourceAsStream(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    }

    private BufferedImage get_LED(int width, int height, java.awt.Color c) {
        BufferedImage led = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = led.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return led;
    }

    /**
     * Draws into kb_status in place: the caps lock LED, then a pair of LEDs of which exactly one
     * is lit, depending on Display_40_80_pressed. The panel region must be repainted afterward for
     * the change to show.
     */
    private void redraw_kb_status() {
        Graphics2D g = kb_status.createGraphics();
        g.drawImage(c128_keyboard.caps_lock ? LED_ON : LED_OFF, 315, 75, null);
        g.drawImage(c128_keyboard.Display_40_80_pressed ? LED_OFF : LED_ON, 516, 75, null);
        g.drawImage(c128_keyboard.Display_40_80_pressed ? LED_ON : LED_OFF, 595, 75, null);
    }

    private boolean expansion, hi_ram;
    private int[] rom_hi_space, rom_mid_space, rom_low_space;

    @Override
    public VIC_II video() {
        // The 0x400 array made here becomes color_ram[0] in the constructor, so the VIC's original
        // color RAM is the first half.
        return new VIC_IIe(mos6510, new int[0x400], c128_keyboard.extra_port, clock) {

            // Marks the next slow cycle as a slow-mode cycle: the CPU runs, vicii.slowMode is
            // called, and cpuMode returns to 0.
            @Override
            public void enterSlowMode() {
                cpuMode = 3;
            }

            // Every change of the pen line goes to the VDC; the VIC's own latch fires only on the
            // change to false.
            @Override
            public void lightPen(boolean state) {
                if (state ^ lightPen) {
                    vdc.trigger_lp(state);
                    if ((lightPen = state) == false) trigger_lp();
                }
            }

        };
    }

    /**
     * Drives the bus from CIA2 port A. ATN is the inverse of bit 3 and the drives are told only
     * when it flips. Bit 4 set releases CLK. DATA is pulled either by bit 5 or, with FSDIR set, by
     * the CIA1 serial output, so fast serial can send while bit 5 is clear.
     */
    @Override
    protected void serialOUT() {
        if (c64_mode) {
            super.serialOUT();
            return;
        }
        int pa = cia2.PA.read();
        if (Sbus.ATN == ((pa & 8) == 8)) {
            Sbus.ATN = !Sbus.ATN;
            Sbus.driveController.ATN();
        }
        if ((pa & 0x10) == 0x10) Sbus.clrCLK(Sbus_mask);
        else Sbus.setCLK(Sbus_mask);
        if ((pa & 0x20) == 0x20 || (mmu.FSDIR && cia1.SP.trigger))
            Sbus.clrDATA(Sbus_mask);
        else Sbus.setDATA(Sbus_mask);
    }

    /**
     * Outside the 0xd000 page, only 0x1000-0x13ff matters here: the low nibble comes from the
     * CPU's color RAM half and the high nibble keeps the bus value. A 0xd000 access on an even
     * fast tick is not done now; cpuMode 1 makes the next slow cycle repeat it through
     * cpu.dataBus, when the tick is odd and the base class handles it.
     */
    @Override
    public void iogetByte() {
        if ((cpu.AB & 0xf000) != 0xd000) {
            if (cpu.AB >= 0x1000 && cpu.AB < 0x1400)
                data = (data & 0xf0) | colorRAM[cpu.AB & 0x3ff];
            return;
        }
        // Example: at clock.tick 10, the read is deferred; the slow cycle runs at tick 11, where
        // this test fails and super.iogetByte runs.
        if (allowClockStretch && ((clock.tick & 1) == 0)) {
            cpuMode = 1;
            return;
        }
        super.iogetByte();
    }

    /**
     * 0 runs a normal CPU cycle on the slow tick, 1 replays a postponed read, 2 replays a
     * postponed write, 3 runs a slow-mode CPU cycle; every non-zero case resets it to 0.
     */
    private int cpuMode;

    /**
     * Mirror of iogetByte for writes: color RAM keeps only the low nibble, and a 0xd000 write on
     * an even tick is replayed by memoryBank.setByte as cpuMode 2.
     */
    @Override
    public void iosetByte() {
        if ((cpu.AB & 0xf000) != 0xd000) {
            if (cpu.AB >= 0x1000 && cpu.AB < 0x1400)
                colorRAM[cpu.AB & 0x3ff] = data & 0xf;
            return;
        }
        if (allowClockStretch && ((clock.tick & 1) == 0)) {
            cpuMode = 2;
            return;
        }
        super.iosetByte();
    }

    /**
     * Snapshot handling for c64-mode images: MMU register 5 is first set to 0x41 (8502 selected,
     * c64_mode on), then the port, cartridge lines and bank-0 RAM pass through snapshot. The
     * cartridge lines are stored inverted, 0 meaning true. With snapshot_mode 1, every RAM byte is
     * also pushed through updateRAM.
     */
    public final IntegratedCircuit c64Snapshot = new IntegratedCircuit() {

        @Override
        public void snapshot() {
            mmu.set_byte(5, 0x41);
            mos6510.output = snapshot(1, mos6510.output);
            mos6510.ddr = snapshot(1, mos6510.ddr);
            cartridge.EXROM = snapshot(1, cartridge.EXROM ? 0 : 1) == 0;
            cartridge.GAME = snapshot(1, cartridge.GAME ? 0 : 1) == 0;
            snapshot(ram);
            if (module.snapshot_mode == 1)
                for (int l = 0; l < ram.length; l++) updateRAM(l, ram[l]);
        }

    };

    /**
     * Decoder 3, and the base of the others: ROM at 0x4000-0xffff as chosen by the MMU, RAM below
     * it, no I/O, and the MMU at 0xff00-0xff04.
     */
    class C128_Map extends MemoryBank {

        @Override
        public int getByte(int address) {
            // Side-effect-free peek. Addresses 0 and 1 return the 8502 port registers; any other
            // address saves cpu.AB and data, runs getByte, and restores both. In the 0xd000 page,
            // getByte is skipped, so the current data value comes back and no I/O is touched.
            switch (address) {
                case 0:
                    return mos6510.ddr;
                case 1:
                    return mos6510.readIO();
                default:
                    int ad = cpu.AB;
                    int da = data;
                    cpu.AB = address;
                    if ((address & 0xf000) != 0xd000) getByte();
                    int result = data;
                    cpu.AB = ad;
                    data = da;
                    return result;
            }
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = mmu.getRam(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    data = rom_low_space[cpu.AB];
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    data = rom_mid_space[cpu.AB];
                    break;
                case (15):
                    if (cpu.AB < 0xff00 || cpu.AB >= 0xff05) { //only not on the MMU addresses!
                        data = rom_hi_space[cpu.AB];
                        break;
                    }
                    data = mmu.get_byte(cpu.AB);
                    break;
                case 12:
                case 13:
                case 14:
                    data = rom_hi_space[cpu.AB];
                    break;
            }
        }

        /**
         * Writes under ROM go to RAM through updateRam; only 0xff00-0xff04 reach the MMU.
         */
        @Override
        public void setByte() {
            if (cpu.AB >= 0xff00 && cpu.AB < 0xff05)
                mmu.FFxx(cpu.AB, data);
            else mmu.updateRam(cpu.AB, data);
        }

        /**
         * Within the VIC bank, an address with bits 13-12 equal to 01 reads character ROM while
         * charen is set. Example: 0x1234 reads c128rom[0xd234]; 0x2234 reads vic_ram_bank[0x2234 |
         * vicbank].
         */
        @Override
        public void getGFXByte(int address) {
            data = (charen && (address & 0x3000) == 0x1000) ? c128rom[address | 0xc000] : vic_ram_bank[address | vicbank];
        }

        /**
         * Applies the processor port: bit 5 drives the cassette motor, the sense line goes to
         * input bit 4, bit 3 is the cassette output, bits 0 and 1 pick color RAM halves for the
         * CPU and the VIC, and bit 2 sets charen. Caps lock clears input bit 6.
         */
        @Override
        public void changeMemConfig() {
            int ioPort = mos6510.readIO();
            c1530.set_CMSC((ioPort & 0x20) == 0x20);
            if (c1530.CSS) mos6510.input |= 0x10;
            else mos6510.input &= ~0x10;
            c1530.CDO = (ioPort & 0x08) == 0x08;
            colorRAM = color_ram[ioPort & 1];
            vicii.colorram = color_ram[(ioPort & 2) >> 1];
            charen = (ioPort & 0x4) == 0;
            if (c128_keyboard.caps_lock)
                mos6510.input &= ~0x40;
            else mos6510.input |= 0x40;
            // In c64_mode, the base class's bank 0x1f handles the change instead of the table
            // here.
            if (c64_mode) c64banks[0x1f].changeMemConfig();
            else memoryBank = c128_maps[c128_memory_bank];
        }

    }

    /**
     * Decoders 2 and 6 base: like C128_Map, but the 0xd000 page reads and writes I/O.
     */
    public class C128_IO_Map extends C128_Map {

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                case 1:
                case 2:
                case 3:
                    data = mmu.getRam(cpu.AB);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    data = rom_low_space[cpu.AB];
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    data = rom_mid_space[cpu.AB];
                    break;
                case (15):
                    if (cpu.AB < 0xff00 || cpu.AB >= 0xff05) {
                        data = rom_hi_space[cpu.AB];
                        break;
                    }
                    data = mmu.get_byte(cpu.AB);
                    break;
                case 12:
                case 14:
                    data = rom_hi_space[cpu.AB];
                    break;
                case 13:
                    iogetByte();
                    break;

            }
        }

        /**
         * Order matters: the MMU range is tested first, then I/O, and everything else goes to RAM.
         */
        @Override
        public void setByte() {
            if (cpu.AB >= 0xff00 && cpu.AB < 0xff05)
                mmu.FFxx(cpu.AB, data);
            else if ((cpu.AB & 0xf000) == 0xd000)
                iosetByte();
            else mmu.updateRam(cpu.AB, data);
        }

    }

    /**
     * Decoders 0 and 4: the Z80 view with I/O. RAM at 0x4000-0xbfff is always read from the
     * current bank directly; while bank 0 is selected, RAM is read straight from ram, without page
     * relocation or sharing rules.
     */
    public class C128_Z80_IO_Map extends C128_IO_Map {
        /**
         * Same peek as C128_Map, but addresses 0 and 1 go through normal decoding rather than the
         * 8502 port.
         */
        @Override
        public int getByte(int address) {
            int ad = cpu.AB;
            int da = data;
            cpu.AB = address;
            if ((address & 0xf000) != 0xd000) getByte();
            int result = data;
            cpu.AB = ad;
            data = da;
            return result;
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                    // With bank 0 selected, 0x0000-0x0fff shows the ROM held at the start of
                    // c128rom.
                    data = (mmu.ram_bank_zero ? c128rom[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
                case 1:
                    // 0x1000-0x13ff is color RAM; 0x1400-0x1fff falls through to RAM.
                    if (cpu.AB < 0x1400) {
                        data = colorRAM[cpu.AB & 0x3ff];
                        break;
                    }
                case 2:
                case 3:
                    data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    data = ram[cpu.AB];
                    break;
                case (15):
                    if (cpu.AB < 0xff00 || cpu.AB >= 0xff05) {
                        data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                        break;
                    }
                    data = mmu.get_byte(cpu.AB);
                    break;
                case 12:
                case 13:
                case 14:
                    data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
            }
        }

        /**
         * Color RAM keeps only the low nibble. Direct RAM writes skip updateRam's relocation and
         * sharing rules; the first two pages of bank 0 still go through it.
         */
        @Override
        public void setByte() {
            if (cpu.AB >= 0xff00 && cpu.AB < 0xff05)
                mmu.FFxx(cpu.AB, data);
            else if (cpu.AB >= 0x1000 && cpu.AB < 0x1400)
                colorRAM[cpu.AB & 0x3ff] = data & 0xf;
            else if ((mmu.ram_bank_zero && cpu.AB > 0x1ff) ||
                    (cpu.AB >= 0x4000 && cpu.AB < 0xC000))
                ram[cpu.AB] = data;
            else mmu.updateRam(cpu.AB, data);
        }

    }


    /**
     * Decoders 1 and 5: the same Z80 view without I/O, so 0x1000-0x13ff and the 0xd000 page read
     * RAM.
     */
    public class C128_Z80_Map extends C128_Map {
        @Override
        public int getByte(int address) {
            int ad = cpu.AB;
            int da = data;
            cpu.AB = address;
            if ((address & 0xf000) != 0xd000) getByte();
            int result = data;
            cpu.AB = ad;
            data = da;
            return result;
        }

        @Override
        public void getByte() {
            switch (cpu.AB >> 12) {
                case 0:
                    data = (mmu.ram_bank_zero ? c128rom[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
                case 1:
                case 2:
                case 3:
                    data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    data = ram[cpu.AB];
                    break;
                case (15):
                    if (cpu.AB < 0xff00 || cpu.AB >= 0xff05) {
                        data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                        break;
                    }
                    data = mmu.get_byte(cpu.AB);
                    break;
                case 12:
                case 13:
                case 14:
                    data = (mmu.ram_bank_zero ? ram[cpu.AB] : mmu.getRam(cpu.AB));
                    break;
            }
        }

        @Override
        public void setByte() {
            if (cpu.AB >= 0xff00 && cpu.AB < 0xff05)
                mmu.FFxx(cpu.AB, data);
            else if ((mmu.ram_bank_zero && cpu.AB > 0x1ff) ||
                    (cpu.AB >= 0x4000 && cpu.AB < 0xC000))
                ram[cpu.AB] = data;
            else mmu.updateRam(cpu.AB, data);
        }
    }


    private MasterClock cpmClock;
    private boolean fastVIC;
    private boolean allowClockStretch;

    /**
     * Each bank gets 256 runs of 256 bytes, which is exactly 0x10000. Since p only stops on
     * multiples of 256, the switches at 0x4000 and 0xC000 always land.
     */
    private void clearRam() {
        // power-on pattern: alternating 128-byte runs, inverted between 0x4000 and 0xbfff
        for (int[] ram_bank : ram_banks) {
            int p = 0;
            int ram0 = 0xff;
            int ram1 = 0;
            for (int i = 0; i < 256; i++) {
                if (p == 0x4000) {
                    ram0 = 0;
                    ram1 = 0xff;
                }
                if (p == 0xC000) {
                    ram0 = 0xff;
                    ram1 = 0;
                }
                for (int j = 0; j < 128; j++) ram_bank[p++] = ram0;
                for (int j = 0; j < 128; j++) ram_bank[p++] = ram1;
            }
        }
        // Only the color RAM half currently given to the VIC is zeroed.
        for (int i = 0; i < vicii.colorram.length; i++) vicii.colorram[i] = 0;
    }

    @Override
    public void reset(boolean hard) {
        // Reset starts from bank 0 for both the CPU and the VIC, before the MMU registers are
        // rewritten.
        ram = vic_ram_bank = ram_banks[mmu.currentRamBank = 0];
        mmu.ram_bank_zero = true;
        data = 0;
        if (hard) {
            clearRam();
            Sbus.reset();
            vicii.reset();
            cia1.reset();
            cia2.reset();
            sid_chip.reset();
            mos6510.reset();
            scheduler.reset();
            slowClock.reset();
            vdc.reset();
            c64Cartridge.hardreset();
            userport.reset();

        }
        mos6510.reset();
        c64Cartridge.reset();
        // mmu.reset leaves every MMU register at 0, which selects the Z80; z80.reset then starts
        // that CPU from its reset state.
        mmu.reset();
        // Undoes the switch of cnt_out to the user port that c64_mode makes.
        cia1.cnt_out = cnt_out;
        z80.reset();
        enable_extra_keys();
        keyboard.reset_keyboard();

    }

    @Override
    protected MOS6510 cpu() {
        return new MOS8502(this, 0x57);
    }

    /**
     * The MMU: configuration register, four preset registers, mode, RAM-sharing and
     * page-relocation registers in d5xx, mirrored at 0xff00-0xff04 for the CPU.
     */
    private class MOS8722 {

        private boolean zp_st_common_ram;
        private int currentRamBank;
        /**
         * ROM sources selectable by CR bit pairs: 0 system ROM, 1 internal, 2 external, 3 RAM;
         * slot 3 follows the current bank in CR.
         */
        private final int[][] MS = {c128rom, RomConfiguration.internal.rom, RomConfiguration.external.rom, ram};
        boolean ram_bank_zero = true;
        public boolean u8;
        boolean FSDIR;
        /**
         * Shared RAM size and the first shared byte from the top; with 0x400, common_top is
         * 0xfbff, so 0xfc00-0xffff is shared.
         */
        private int common_ram = 0x400;
        private int common_top = 0xfbff;
        private final int[] d5xx = new int[0xC];
        private int ram_mode;

        MOS8722() {
            CR(0);
            d5xx[0xB] = 0x20;
        }

        /**
         * Decodes CR: bit 7 goes to expansion, bit 6 is the RAM bank, bits 5-4, 3-2 and 1 pick the
         * high, middle and low ROM, and bit 0 hides I/O. Only bits 0 and 2 of c128_memory_bank are
         * rewritten; bit 1 belongs to the mode register.
         */
        void CR(int data) {
            d5xx[0] = data;
            expansion = (data & 0x80) == 0x80;
            currentRamBank = (data & 0x40) >> 6;
            ram_bank_zero = currentRamBank == 0;
            MS[3] = ram = ram_banks[currentRamBank];
            c128_memory_bank &= ~5;
            int hr = (data & 0x30) >> 4;
            if (hr == 3) c128_memory_bank |= 4;
            rom_hi_space = MS[hr];
            rom_mid_space = MS[(data & 0xc) >> 2];
            // Low ROM has only two choices: RAM when bit 1 is set, system ROM otherwise.
            rom_low_space = (data & 2) == 2 ? MS[3] : MS[0];
            c128_memory_bank |= (data &1);

            memoryBank.changeMemConfig();
        }

        /**
         * 0xff00 writes CR directly; 0xff01-0xff04 copy the matching preset into CR and ignore the
         * value written. Example: any write to 0xff02 loads d5xx[2].
         */
        void FFxx(int address, int data) {
            address &= 7;
            if (address == 0) CR(data);
            else CR(d5xx[address]);
        }

        /**
         * Only the low byte of the address is decoded; offsets 0xb and above are ignored.
         */
        void set_byte(int address, int data) {
            address &= 0xff;
            switch (address) {
                case 0:
                    CR(data);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    d5xx[address] = data;

                    break;
                case 5:
                    // Bit 0 clear selects the Z80. The CPU swap and clock adjustment happen only
                    // when the choice changes.
                    if (z80_enabled ^ (data & 1) == 0) {
                        z80_enabled = (data & 1) == 0;
                        if (z80_enabled) c128_memory_bank &= ~2;
                        else c128_memory_bank |= 2;
                        cpu = z80_enabled ? z80 : mos6510;
                        cpu.enable();
                        adjustClock(fastVIC);
                    }

                    // A change of fast-serial direction reruns the SRQ handler and the serial
                    // outputs so the bus matches the new direction at once.
                    if (FSDIR ^ (data & 8) == 8) {
                        FSDIR = !FSDIR;
                        Sbus.SRQIN.state_change.execute();
                        serialOUT();
                    }
                    // Bit 6 switches to C64 mode; the flag line is held set, the extra keys are
                    // reviewed, CNT output goes to the user port alone and the 0xd5xx block
                    // becomes SID space, so the MMU registers vanish until reset.
                    if ((c64_mode = (data & 0x40) == 0x40)) {
                        cia1.flag.setState(srq_msk_cia1_flag_mask);
                        enable_extra_keys();
                        cia1.cnt_out = userport.shiftOut;
                        d5xxIO = sidIO;
                    }
                    // Bit 7 is kept apart, because a read of register 5 rebuilds bit 7 from the
                    // 40/80 key.
                    enable80 = (data & 0x80) == 0x80;
                    // The stored value always has bits 1 and 2 set and bit 7 clear; example: 0xb0
                    // is stored as 0x36.
                    d5xx[5] = ((data | 6) & 0x7f);
                    memoryBank.changeMemConfig();
                    break;
                // Bits 1-0 pick the shared size, and bits 3-2 pick sharing: 1 bottom, 2 top, 3
                // both, 0 none. Bottom sharing also pins pages 0 and 1 to bank 0.
                case 6:
                    switch (data & 0x3) {
                        case 0:
                            common_ram = 0x400;
                            break;
                        case 1:
                            common_ram = 0x1000;
                            break;
                        case 2:
                            common_ram = 0x2000;
                            break;
                        case 3:
                            common_ram = 0x4000;
                            break;
                    }
                    common_top = 0x10000 - common_ram - 1;
                    ram_mode = (data & 0xc) >> 2;
                    zp_st_common_ram = ((ram_mode & 1) == 1);
                    zp_ram_bank = ram_banks[zp_st_common_ram ? 0 : page_0_bank];
                    st_ram_bank = ram_banks[zp_st_common_ram ? 0 : page_1_bank];
                    vic_ram_bank = ram_banks[(data & 0x40) >> 6];
                    d5xx[6] = data;
                    break;
                // The relocated page's bank comes from register 8 as last written, so register 8
                // must be written before 7 for the new bank to apply; the same holds for 10 before
                // 9.
                case 7:
                    page_0_bank = (d5xx[8] & 1);
                    page_0 = data << 8;
                    d5xx[7] = data;
                    zp_ram_bank = ram_banks[zp_st_common_ram ? 0 : page_0_bank];
                    break;
                // Upper nibble always reads as set.
                case 8:
                    d5xx[8] = 0xf0 | data;
                    break;
                case 9:
                    page_1_bank = (d5xx[10] & 1);
                    page_1 = data << 8;
                    d5xx[9] = data;
                    st_ram_bank = ram_banks[zp_st_common_ram ? 0 : page_1_bank];
                    break;
                case 10:
                    d5xx[10] = 0xf0 | data;
                    break;
            }
        }

        /**
         * Offsets 0xc and above return 0xff. Bits 4 and 5 of register 5 clear when GAME or EXROM
         * is false, and bit 7 is 0 only while the 40/80 key is down and enable80 is set.
         */
        int get_byte(int address) {
            if ((address & 0xff) >= 0xC) {
                return 0xff;
            }
            switch (address & 0xf) {
                case 5:
                    int MMUMCR = d5xx[5];
                    if (!cartridge.GAME) MMUMCR &= ~0x10;
                    if (!cartridge.EXROM) MMUMCR &= ~0x20;
                    return MMUMCR | (c128_keyboard.Display_40_80_pressed
                            && enable80 ? 0 : 0x80);
                // Bit 0 shows the bank in use, not the one pending in d5xx.
                case 8:
                    return (d5xx[8] & 0xfe) | page_0_bank;
                case 0xa:
                    return (d5xx[10] & 0xfe) | page_1_bank;
                default:
                    return d5xx[address & 0xf];
            }
        }

        /**
         * For the 8502, writes to 0 and 1 set the port and re-decode memory, then also fall
         * through to store into RAM.
         */
        void updateRam(int address, int data) {
            // The 8502's port answers at 0 and 1; the write also reaches the RAM below.
            if (address < 2 && cpu == mos6510) {
                if (address == 0) mos6510.ddr = data;
                else mos6510.output = data;
                memoryBank.changeMemConfig();
            }
            // Example: with page_0 0x1300, a write to 0x05 lands at zp_ram_bank[0x1305].
            if (address < 256) zp_ram_bank[page_0 | address] = data;
            else if (address < 512) st_ram_bank[page_1 | (address & 0xff)] = data;
            else {
                address = page_0_1(address);

                switch (ram_mode) {
                    case 1:
                        (address < common_ram ? ramBank0 : ram)[address] = data;
                        break;
                    case 2:
                        (address > common_top ? ramBank0 : ram)[address] = data;
                        break;
                    case 3:
                        (address < common_ram || address > common_top ? ramBank0 : ram)[address] = data;
                        break;
                    default:
                        ram[address] = data;
                }
            }

        }

        /**
         * Swaps the relocated pages back. When the address is in the page now serving as page 0,
         * in the same bank, it maps to page 0; example: with page_0 0x1300, 0x1305 becomes 0x0005.
         * The same rule takes page_1 to 0x01xx.
         */
        private int page_0_1(int address) {
            if ((address & 0xff00) == page_0 && currentRamBank == page_0_bank) address &= 0xff;
            else if ((address & 0xff00) == page_1 && currentRamBank == page_1_bank) address = (address & 0xff) | 0x100;
            return address;
        }

        /**
         * Reads follow updateRam's rules. For the two low pages, it indexes with cpu.AB, so
         * callers pass cpu.AB, as every decoder here does.
         */
        private int getRam(int address) {
            if (address < 2 && cpu == mos6510) {
                // the cassette sense line as it is now
                if (c1530.CSS) mos6510.input |= 0x10;
                else mos6510.input &= ~0x10;
                return address == 0 ? mos6510.ddr : mos6510.readIO();
            }
            if (address < 512)
                return address < 256 ? zp_ram_bank[page_0 | cpu.AB] : st_ram_bank[page_1 | (cpu.AB & 0xff)];
            address = page_0_1(address);
            switch (ram_mode) {
                case 1:
                    return (address < common_ram ? ramBank0 : ram)[address];
                case 2:
                    return (address > common_top ? ramBank0 : ram)[address];
                case 3:
                    return (address < common_ram || address > common_top ? ramBank0 : ram)[address];
                default:
                    return ram[address];
            }
        }

        private int page_0, page_1;
        private int page_0_bank, page_1_bank;
        private boolean enable80, z80_enabled;

        /**
         * Each register gets 0xff and then 0, so the change-only branches for the CPU and FSDIR
         * always fire. memoryBank is reset between the writes because 0xff in register 5 turns
         * c64_mode on and hands decoding to the base class. The MMU block is put back into 0xd5xx
         * afterward.
         */
        void reset() {
            for (int i = 0; i < 0xb; i++) {
                set_byte(i, 0xff);
                memoryBank = c128_maps[c128_memory_bank];
                set_byte(i, 0);
            }
            d5xxIO = mmuIOBank;
        }

        /**
         * Register reads in the 0xd5xx block, with the same rules as get_byte, except that offsets
         * 0xc and above leave data as it was.
         */
        private final IntegratedCircuit.IOBank mmuIOBank = new IntegratedCircuit.IOBank() {

            @Override
            public void getByte() {
                if ((cpu.AB & 0xff) >= 0xC) {
                    return;
                }
                switch (cpu.AB & 0xf) {
                    case 5:
                        int MMUMCR = MOS8722.this.d5xx[5];
                        if (!cartridge.GAME) MMUMCR &= ~0x10;
                        if (!cartridge.EXROM) MMUMCR &= ~0x20;
                        data = MMUMCR | (c128_keyboard.Display_40_80_pressed && MOS8722.this.enable80 ? 0 : 0x80);
                        break;
                    case 8:
                        data = (MOS8722.this.d5xx[8] & 0xfe) | page_0_bank;
                        break;
                    case 0xa:
                        data = (MOS8722.this.d5xx[10] & 0xfe) | page_1_bank;
                        break;
                    default:
                        data = MOS8722.this.d5xx[cpu.AB & 0xf];
                }
            }

            @Override
            public void setByte() {
                MOS8722.this.set_byte(cpu.AB, data);
            }

        };


    }

    /**
     * Outside c64_mode, the file goes into bank 0 at its own address or at the pointer in bank-0
     * bytes 45-46. Bytes past 0xffff continue into bank 1 because the bank index is taken from bit
     * 16. The ram field is swapped to bank 0 for the load and put back after.
     */
    @Override
    public void loadfile(byte[] file, boolean ownAddress, int drive, boolean autorun) {
        if (c64_mode) {
            super.loadfile(file, ownAddress, drive, autorun);
            return;
        }
        if (file.length > 2) {
            int[] saved_ram = ram;
            ram = ramBank0;
            int start = ownAddress ? ((file[0] & 0xff) | ((file[1] & 0xff) << 8)) : ram[45] | (ram[46] << 8);
            // The two-byte load address at the head of the file is skipped.
            int offset = 2;
            for (int l = 0; l < file.length - offset; l++) {
                ram_banks[((l + start) >> 16)][(l + start) & 0xffff] = (file[l + offset] & 0xff);
            }
            // Example: start 0x1c01 and 0x102 file bytes give 0x100 data bytes and end 0x1d01.
            int end = ((start + file.length) - offset) & 0x1ffff;
            updateRAM(0xc4, 8);
            cia1.setByte(7, 4);
            System.out.println("DRIVE:" + drive + " filestart=" + start + " fileend=" + end + " filesize=" + file.length + " bytes");
            if (autorun) keyboard.autoPetscii(new int[]{'R', 'U', 'N', ':', 13});
            ram = saved_ram;
        }
    }

    /**
     * Debugger commands that poke MMU registers or fetch VDC state into output; unknown words go
     * to the base class.
     */
    @Override
    public int command(String[] arg, int[] args) {
        switch (arg[0]) {
            case "z80":
                mmu.set_byte(5, mmu.d5xx[5] & ~1);
                return 2;
            case "6502":
                mmu.set_byte(5, mmu.d5xx[5] | 1);
                return 2;
            case "noramshare":
                mmu.set_byte(6, mmu.d5xx[6] & ~0xc);
                return 2;
            case "rb0":
                mmu.CR(mmu.d5xx[0] & ~0x40);
                return 2;
            case "rb1":
                mmu.CR(mmu.d5xx[0] | 0x40);
                return 2;
            case "vdc":
                output = vdc.stat();
                return 4;
            case "vdcmem":
                // vdcmem needs a non-negative first argument; otherwise 0 is returned and output
                // is left alone.
                if (args.length == 0 || args[0] < 0) return 0;
                output = vdc.mem(args[0]);
                return 4;
            default:
                return super.command(arg, args);
        }
    }

    /**
     * The callback passed in only redraws the status image; initControlPanel later installs
     * update_keyboard_status, which also repaints the panel region.
     */
    @Override
    protected Keyboard keyboard() {
        return c128_keyboard = new C128_Keyboard(initKeyboardAutoInput, new Command() {
            @Override
            public void execute() {
                redraw_kb_status();
            }
        }) {

            @Override
            protected void refresh() {
                check_lp();
                // CAPS LOCK reaches the port's input at once, not only on the next port write
                if (caps_lock) mos6510.input &= ~0x40;
                else mos6510.input |= 0x40;
            }
        };
    }

    @Override
    public String get_name() {
        return "c128";
    }

    /**
     * The SID and user port both run on the slow clock.
     */
    @Override
    protected SID_chip sidChip() {
        return new SID_chip(slowClock);
    }

    @Override
    protected Userport userport() {
        return new Userport(cia1, slowClock);
    }

    /**
     * The main display gets vdc while showVDC is set, and the second window gets the other chip.
     */
    public void enableScreen1() {
        second_screen.connectVideoChip(showVDC ? vicii : vdc);
        mainDisplay.connectVideoChip(showVDC ? vdc : vicii);
        mainDisplay.default_screen();
    }

    /**
     * Type 6 fills 0x4000-0xbfff and type 7 the character ROM at 0xd000. Type 8 needs at least
     * 0x4000 entries and splits them into 0xc000-0xcfff, 0x0000-0x0fff and 0xe000-0xffff. Other
     * types are ignored.
     */
    @Override
    public void updateRom(int type, int[] data) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                super.updateRom(type, data);
                break;
            case 6:
                System.arraycopy(data, 0, c128rom, 0x4000, 0x8000);
                break;
            case 7:
                System.arraycopy(data, 0, c128rom, 0xd000, 0x1000);
                break;
            case 8:
                System.arraycopy(data, 0, c128rom, 0xc000, 0x1000);
                System.arraycopy(data, 0x1000, c128rom, 0x0000, 0x1000);
                System.arraycopy(data, 0x2000, c128rom, 0xe000, 0x2000);
        }

    }

    @Override
    public int speedType() {
        return 1;
    }

    /**
     * Saves and restores in one pass, so the order of these calls is the file format. With
     * snapshot_mode 1, the MMU registers 0-0xa are replayed through set_byte, the keyboard LEDs
     * are redrawn, and the current bank is pushed through updateRAM.
     */
    @Override
    public void snapshot() {
        mos6510.output = snapshot(1, mos6510.output);
        mos6510.ddr = snapshot(1, mos6510.ddr);
        cartridge.EXROM = snapshot(1, cartridge.EXROM ? 0 : 1) == 0;
        cartridge.GAME = snapshot(1, cartridge.GAME ? 0 : 1) == 0;
        snapshot(ramBank0);
        snapshot(ramBank1);
        snapshot(mmu.d5xx);
        // Only one color RAM half is stored, picked by port bit 1.
        snapshot(color_ram[(mos6510.readIO() & 2) == 2 ? 0 : 1]);
        c128_keyboard.Display_40_80_pressed = snapshot(1, c128_keyboard.Display_40_80_pressed ? 1 : 0) == 1;
        c128_keyboard.caps_lock = snapshot(1, c128_keyboard.caps_lock ? 1 : 0) == 1;
        if (showVDC ^ snapshot(1, showVDC ? 1 : 0) == 1) {
            showVDC = !showVDC;
            enableScreen1();
        }
        final boolean secondScreenEnabled = second_screen.isEnabled();
        // The button is toggled only on restore; its listener then opens or closes the window.
        if (secondScreenEnabled ^ snapshot(1, secondScreenEnabled || secondScreenON ? 1 : 0) == 1
                && module.snapshot_mode == 1)
            dualScreenButton.setSelected(!secondScreenEnabled);
        if (module.snapshot_mode == 1) {
            for (int i = 0; i < 0xb; i++) mmu.set_byte(i, mmu.d5xx[i]);
            c128_keyboard.update_keyboard_status.execute();
            for (int l = 0; l < ram.length; l++) super.updateRAM(l, ram_banks[mmu.currentRamBank][l]);
        }
    }

    /**
     * Builds both clocks. The fast one at 1970496 per second, twice the slow clock's 985248, runs
     * the CPU on even ticks and calls the slow clock on odd ticks, so each slow cycle matches one
     * fast pair.
     */
    @Override
    public MasterClock clock() {
        MasterClock slow = slowClock = new MasterClock() {
            @Override
            public void clockCycle() {

                vicii.support_cycle.execute();
                if (delayedSerial) {
                    delayedSerial = false;
                    serialOUT();
                }

                cartridge.clockCycle();
                // The CPU step also falls on the slow cycle; a postponed I/O access takes the
                // place of that step.
                switch (cpuMode) {
                    case 0:
                        cpu.clockCycle.execute();
                        break;
                    case 1:
                        cpu.dataBus.read();
                        cpuMode = 0;

                        break;
                    case 2:
                        memoryBank.setByte();

                        cpuMode = 0;
                        break;
                    case 3:
                        cpu.clockCycle.execute();
                        vicii.slowMode();
                        cpuMode = 0;
                        break;
                }

                sid_chip.clockCycle.execute();
                cia1.clockCycle.execute();
                cia2.clockCycle.execute();

                if (userport.enable && tick == userport.nextHit)
                    userport.update();

                // The mouse is polled once every 512 slow cycles.
                if (mouse.enabled && (tick & 0x1ff) == 0)
                    mouse();

                tick++;
                // The VIC sees the value left on the bus by this cycle.
                vicii.phase2Data = data;
            }

        };
        slowClock.cycles_per_second = 985248;
        final MasterClock clock = new MasterClock() {
            @Override
            public void clockCycle() {
                // On even ticks, the Z80 always runs, while the 8502 runs only on the cycles the
                // VIC allows.
                if ((tick & 1) == 0) {
                    if (mmu.z80_enabled || vicii.is_valid_cycle()) cpu.clockCycle.execute();
                } else slow.clockCycle();
                c1530.clockCycle.execute();
            }

            @Override
            public void powerCycle() {
                cia1.tod.cycle();
                cia2.tod.cycle();
                initKeyboardAutoInput.execute();
                Sbus.updateDisk();
            }

        };
        clock.cycles_per_second = 1970496;
        return clock;
    }

    @Override
    public void adjustCPM() {
        adjustClock(fastVIC);
    }

    /**
     * Keeps the requested speed in fastVIC so a CPU switch in the MMU can apply it again.
     */
    @Override
    public void adjustClock(boolean fast) {
        fastVIC = fast;
        if (c64Cartridge.cpmInserted()) {
            if (c64Cartridge.cpm.enabled) {
                cpmClock.adjust(1.0);
            } else {
                // The cpm clock is scaled to 1/3 only in slow mode with the 8502 running, and to
                // 2/3 otherwise.
                cpmClock.adjust(!fast && !mmu.z80_enabled ? 1 / 3.0 : (2 / 3.0));
            }
        }
        // The 2 MHz clock keeps its rate in slow mode, as the 8502 then runs on its odd ticks only;
        // the scheduler reads that rate again on a start or a snapshot restore.
        // Postponed I/O is used only while the 8502 drives the bus without CP/M.
        allowClockStretch = !(c64Cartridge.cpm.enabled || mmu.z80_enabled);
    }

    /**
     * Runs at 1.5 times the fast rate. With cpm enabled, every third cycle runs the slow clock and
     * the other two run the CPU. Otherwise, the third is skipped and the other two run a full fast
     * cycle. clock.clockCycle does not advance clock.tick itself, so it is advanced here to keep
     * the even/odd split.
     */
    @Override
    public MasterClock cpmClock() {
        cpmClock = new MasterClock() {
            private int count;

            @Override
            public void clockCycle() {
                if (c64Cartridge.cpm.enabled) {
                    if (++count == 3) {
                        count = 0;
                        slowClock.clockCycle();
                        clock.tick++;
                    } else {
                        cpu.clockCycle.execute();
                        clock.tick++;
                    }
                } else {
                    if (++count == 3)
                        count = 0;
                    else {
                        clock.clockCycle();
                        clock.tick++;
                    }
                }
            }

            @Override
            public void powerCycle() {
                clock.powerCycle();
            }
        };
        // Example: 1970496 * 3 / 2 = 2955744; two of every three cycles then give 1970496 fast
        // ticks per second.
        cpmClock.cycles_per_second = (clock.cycles_per_second * 3) >> 1;
        return cpmClock;
    }

    @Override
    protected boolean fastPeripheral() {
        return true;
    }

    /**
     * Steps the VDC and the drive controller at 2000000 cycles per second.
     */
    @Override
    protected MasterClock getPeripheralClock() {
        final MasterClock clock = new MasterClock() {
            @Override
            public void clockCycle() {
                vdc.clockCycle.execute();
                Sbus.driveController.clockCycle.execute();
            }

        };
        clock.cycles_per_second = 2000000;
        return clock;
    }

    /**
     * Outside c64_mode, the keyboard buffer values below are used; otherwise the base class's.
     */
    @Override
    protected int kbBufferSize() {
        return c64_mode ? super.kbBufferSize() : 0xd0;
    }

    @Override
    protected int kbBufferLocation() {
        return c64_mode ? super.kbBufferLocation() : 0x34a;
    }

    @Override
    protected int kbBufferMaxSize() {
        return c64_mode ? super.kbBufferMaxSize() : 0xa20;
    }

    @Override
    public int idleAddress() {
        return c64_mode ? super.idleAddress() : 0xc262;
    }

    /**
     * A cycle counts when the Z80 or the cpm cartridge drives the bus, on any odd tick, or when
     * the VIC allows the CPU.
     */
    @Override
    public boolean validCycle() {
        return mmu.z80_enabled || vicii.is_valid_cycle() || (clock.tick & 1) == 1 || c64Cartridge.cpm.enabled;
    }

    /**
     * Safe to stop only with no postponed access, on an even tick, at an 8502 fetch, and when the
     * first drive also agrees.
     */
    @Override
    public boolean sync() {
        return cpuMode <= 0 && (clock.tick & 1) != 1 && mos6510.clockCycle.isFetchCycle() && Sbus.fd_drive[0].currentDriveModel.pla.sync();
    }

    /**
     * 0x41 selects the 8502 and sets c64_mode, so idleAddress already returns the base class
     * address here.
     */
    public void go64() {
        mmu.set_byte(5, 0x41);
        cpu.updateCustomBreakPoint(idleAddress());
    }

    /**
     * CIA1's CNT output drives SRQ on the bus and also feeds the user port's shift output.
     */
    private final Command cnt_out = new Command() {
        @Override
        public void execute() {
            if (cia1.CNT.trigger) Sbus.setSRQ(Sbus_mask);
            else Sbus.clrSRQ(Sbus_mask);
            userport.shiftOut.execute();
        }
    };

}
