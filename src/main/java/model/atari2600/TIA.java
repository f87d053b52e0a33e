/*
 * Emulates the TIA chip. CPU writes go through a 64-entry register table, and each clockCycle call
 * advances a ring of 76 TIA_cycle objects that together form one scanline. The visible cycles call
 * the current pen. The pen steps the two players, two missiles and ball, fetches playfield bits,
 * writes a palette index into pixels by priority, and ORs in collision bits chosen by a six-bit
 * object mask. A write switches clockCycle to the update handler for one tick, so the register's
 * update and endOfCycle land inside the next cycle. VSYNC resizes the frame and picks the palette
 * from the counted lines, and the two sound voices are stepped twice per line.
 */
package model.atari2600;

import common.InputDevice;
import common.IntegratedCircuit;
import common.MasterClock;
import common.Microprocessor;
import common.Scheduler;
import common.SoundChip;
import common.VideoChip;

import mos.cpu.Core6502;

import ui.videoOut.Palette;

/**
 * Atari 2600 TIA: video generation, collision detection, input ports and sound.
 */
public class TIA extends VideoChip {
    private int test;
    /**
     * Bitmask of the objects whose output is on at this pixel, as handed out by hmove.get_mask:
     * player0 1, missile0 2, player1 4, missile1 8, ball 16, playfield 32. It indexes the 64-entry
     * collision table.
     */
    private int pixel;
    private boolean debug;
    private CTRLPF ctrlpf;
    private VBLANK vblank;
    /**
     * Handler for the one tick after a register write; it restores noupdate itself, so only that
     * one tick takes the update path.
     */
    private final IntegratedCircuit.ClockCycle update;
    private final IntegratedCircuit.ClockCycle noupdate;
    private TIA_cycle tia_cycle;
    private final TIA_Register[] registers = new TIA_Register[0x40];
    /**
     * Last register written; the update handler calls its update and endOfCycle on the tick after
     * the write.
     */
    private TIA_Register register;
    private Color colup0;
    private Color colup1;
    private Color colupf;
    private Color colubk;
    private final ColorGenerator draw;
    private final HBLANK hblank;
    /**
     * Current pixel generator: draw normally, or hblank for the eight blacked-out pixels after an
     * HMOVE.
     */
    private ColorGenerator pen;
    public final TIAsound audio;
    private final Graphic_bit[] playfield_bits;
    private Graphic_bit  playfield_bit;
    public final INPT[] inpt;
    /**
     * Together with sign, steps through the 20 playfield bits, forwards from 0 or, for a mirrored
     * right half, backwards from 19.
     */
    private int playfield_bit_pos;
    private boolean playfieldmirror;
    private int sign = 1;
    private final HMOVE hmove;
    private final Player0 player0;
    private final Player1 player1;
    /**
     * True from line start until RHB or the end of HBLANK clears it; hmove.execute only gives
     * objects extra clocks while it is set.
     */
    private boolean pen_off;
    private final BALL ball;
    private final int playfield_mask;
    /**
     * Latched collision bits in the layout built by initcollisions, read two at a time by CX and
     * cleared only by CXCLR.
     */
    private int collisions;
    /**
     * Set at the playfield centre by CNT; in score mode it makes the playfield take COLUP1 instead
     * of COLUP0.
     */
    private boolean right_side;
    private final Microprocessor cpu;
    /**
     * Points at End_of_Line, so after RSYNC the next tick advances straight to Start_of_Line.
     */
    private TIA_cycle rsync_reset_cycle;
    private int[] collision;
    private final int[] viewable_screen;
    /**
     * Set when HMOVE is struck outside slot 21; it makes the next RHB blank eight pixels, and
     * End_of_Line clears it.
     */
    private boolean lrhb;
    /**
     * Counter used only while the constructor builds the cycle ring; it gives each cycle its id.
     */
    private int cycles_built;
    /**
     * Line count of the last accepted frame. It stays 0 until the first accepted VSYNC, so until
     * then the model reports NTSC colours and clock.
     */
    private int scanlines;
    /**
     * Line count of the previous frame, used to black out rows left over when a frame comes out
     * shorter.
     */
    private int last_raster_count;
    /**
     * Set when VSYNC bit 1 drops; the next Start_of_Line then ends the frame.
     */
    private boolean sync_request;

    public TIA(Core6502 cpu, MasterClock clock, String host_name) {
        super(clock);
        // Colours and dot clock follow scanlines: above 290 lines the model reports the PAL table
        // and the second clock, otherwise NTSC.
        this.model = new Video_chip_model(400, 76, 3) {
            @Override
            public int[] screen_ratio() {
                return new int[]{2, 1};
            }

            @Override
            public int[][] getColors() {
                return scanlines > 290 ? TIApalette.PAL : TIApalette.NTSC;
            }

            @Override
            protected int[] default_screen() {
                return viewable_screen;
            }

            @Override
            public int getDotClock() {
                return scanlines <= 290 ? 3_579_545 : 3_546_894;
            }

            @Override
            public int totalY() {
                return scanlines;
            }
        };
        palettes = new Palette[3];
        // PAL is the starting palette; VSYNC later picks index 1 or 0 according to the detected
        // display type.
        currentPalette = palettes[0] = new Palette("PAL", TIApalette.PAL, 2.2);
        palettes[1] = new Palette("NTSC", TIApalette.NTSC, 2.2);
        // The display loads .vpl files into the last palette.
        palettes[2] = new Palette("Custom", new int[128][4], 2.2);
        // Normal tick: advance one slot in the ring and run it.
        clockCycle = noupdate = new IntegratedCircuit.ClockCycle() {
            @Override
            public void cycle() {
                tia_cycle = tia_cycle.next;
                tia_cycle.cycle();
            }
        };
        // Tick after a write. update_cycle places register.update at a chosen pixel of the slot,
        // then endOfCycle applies the changes that must wait until the whole slot is drawn, and
        // the handler swaps back to noupdate.
        update = new IntegratedCircuit.ClockCycle() {
            @Override
            public void cycle() {
                tia_cycle = tia_cycle.next;
                tia_cycle.update_cycle();
                register.endOfCycle();
                clockCycle = noupdate;
            }
        };
        this.cpu = cpu;
        this.memory = cpu.memory;
        // Audio is built before the register table, which maps the voice registers at 0x15-0x1a.
        audio = new TIAsound(clock);
        inpt = new INPT[6];
        hmove = new HMOVE();
        player0 = new Player0(0);
        player1 = new Player1(1);
        ball = new BALL();
        // Taken after the five objects got masks 1, 2, 4, 8 and 16, so the playfield gets 32.
        playfield_mask = hmove.get_mask();
        // Fills all 64 write addresses, and 0x2d-0x2f, 0x3e and 0x3f get a NOT_USED register. Many
        // entries are members of the player, missile and ball objects, so a write goes straight to
        // that object.
        for (int l = 0; l < 64; l++) {
            switch (l) {
                case 0x00:
                    registers[l] = new VSYNC();
                    break;
                case 0x01:
                    registers[l] = vblank = new VBLANK();
                    break;
                case 0x02:
                    registers[l] = new WSYNC();
                    break;
                case 0x03:
                    registers[l] = new RSYNC();
                    break;
                case 0x04:
                    registers[l] = player0.NUSIZ;
                    break;
                case 0x05:
                    registers[l] = player1.NUSIZ;
                    break;
                case 0x06:
                    registers[l] = colup0 = new Color("COLUP0");
                    break;
                case 0x07:
                    registers[l] = colup1 = new Color("COLUP1");
                    break;
                case 0x08:
                    registers[l] = colupf = new Color("COLUPF");
                    break;
                case 0x09:
                    registers[l] = colubk = new Color("COLUBK");
                    break;
                case 0x0a:
                    registers[l] = ctrlpf = new CTRLPF();
                    break;
                case 0x0b:
                    registers[l] = player0.REF;
                    break;
                case 0x0c:
                    registers[l] = player1.REF;
                    break;
                case 0x0d:
                    registers[l] = new PF0();
                    break;
                case 0x0e:
                    registers[l] = new PF1();
                    break;
                case 0x0f:
                    registers[l] = new PF2();
                    break;
                case 0x10:
                    registers[l] = player0.RES;
                    break;
                case 0x11:
                    registers[l] = player1.RES;
                    break;
                case 0x12:
                    registers[l] = player0.missile.RES;
                    break;
                case 0x13:
                    registers[l] = player1.missile.RES;
                    break;
                case 0x14:
                    registers[l] = ball.RES;
                    break;
                case 0x15:
                    registers[l] = audio.voice[0].audc;
                    break;
                case 0x16:
                    registers[l] = audio.voice[1].audc;
                    break;
                case 0x17:
                    registers[l] = audio.voice[0].audf;
                    break;
                case 0x18:
                    registers[l] = audio.voice[1].audf;
                    break;
                case 0x19:
                    registers[l] = audio.voice[0].audv;
                    break;
                case 0x1a:
                    registers[l] = audio.voice[1].audv;
                    break;
                case 0x1b:
                    registers[l] = player0;
                    break;
                case 0x1c:
                    registers[l] = player1;
                    break;
                case 0x1d:
                    registers[l] = player0.missile;
                    break;
                case 0x1e:
                    registers[l] = player1.missile;
                    break;
                case 0x1f:
                    registers[l] = ball;
                    break;
                case 0x20:
                    registers[l] = player0.HM;
                    break;
                case 0x21:
                    registers[l] = player1.HM;
                    break;
                case 0x22:
                    registers[l] = player0.missile.HM;
                    break;
                case 0x23:
                    registers[l] = player1.missile.HM;
                    break;
                case 0x24:
                    registers[l] = ball.HM;
                    break;
                case 0x25:
                    registers[l] = player0.VDEL;
                    break;
                case 0x26:
                    registers[l] = player1.VDEL;
                    break;
                case 0x27:
                    registers[l] = ball.VDEL;
                    break;
                case 0x28:
                    registers[l] = player0.RESM;
                    break;
                case 0x29:
                    registers[l] = player1.RESM;
                    break;
                case 0x2a:
                    registers[l] = hmove;
                    break;
                case 0x2b:
                    registers[l] = new HMCLR();
                    break;
                case 0x2c:
                    registers[l] = new CXCLR();
                    break;
                case 0x30:
                    registers[l] = new CX("CXM0P", 0);
                    break;
                case 0x31:
                    registers[l] = new CX("CXM1P", 1);
                    break;
                case 0x32:
                    registers[l] = new CX("CXP0FB", 2);
                    break;
                case 0x33:
                    registers[l] = new CX("CXP1FB", 3);
                    break;
                case 0x34:
                    registers[l] = new CX("CXM0FB", 4);
                    break;
                case 0x35:
                    registers[l] = new CX("CXM1FB", 5);
                    break;
                case 0x36:
                    registers[l] = new CX("CXBLPF", 6);
                    break;
                case 0x37:
                    registers[l] = new CX("CXPPMM", 7);
                    break;
                case 0x38:
                    registers[l] = new POT_PORT("INPT0");
                    break;
                case 0x39:
                    registers[l] = new POT_PORT("INPT1");
                    break;
                case 0x3a:
                    registers[l] = new POT_PORT("INPT2");
                    break;
                case 0x3b:
                    registers[l] = new POT_PORT("INPT3");
                    break;
                case 0x3c:
                    // Index l & 7 places INPT4 and INPT5 at inpt[4] and inpt[5], the two that
                    // VBLANK latches.
                    registers[l] = inpt[l & 7] = new INPT("INPT4");
                    break;
                case 0x3d:
                    registers[l] = inpt[l & 7] = new INPT("INPT5");
                    break;
                default:
                    registers[l] = new TIA_Register("NOT_USED");
            }
        }
        // Builds the whole line ring; its first slot stores itself in tia_cycle, so the returned
        // object need not be kept.
        new Start_of_Line();
        hblank = new HBLANK();
        pen = draw = new ColorGenerator();
        // Twenty playfield bits make one half line; each is shown for four pixels, so 20 × 4 = 80
        // pixels per half.
        playfield_bits = new Graphic_bit[20];
        for (int p = 0; p < playfield_bits.length; p++) {
            playfield_bits[p] = new Graphic_bit();
        }
        playfield_bit = playfield_bits[0];
        int l = 0;
        for (IntegratedCircuit.Register r : registers) {
            System.out.println(hex(2, l++) + ":" + r.name);
        }
        // Visible window: horizontal start 68 (the pixels skipped at line start), width 160, then
        // vertical start and height, which VSYNC rescales.
        viewable_screen = new int[4];
        viewable_screen[0] = 68;
        viewable_screen[1] = 160;
        viewable_screen[2] = 37;
        viewable_screen[3] = 192;
        // Reads every object's mask, so it must run after all objects exist.
        initcollisions();
    }

    /**
     * True only when every bit of mask is also set in value.
     */
    private boolean testbit(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * Precomputes, for each of the 64 possible object masks, the collision bits to OR into
     * collisions, so each pixel costs one table lookup. Bits 21 down to 6 hold the eight
     * registers' two bits each, with CXM0P highest. For example, pixel 1 | 4 = 5 (both players on)
     * gives 0x80, CXPPMM bit 7.
     */
    private void initcollisions() {
        collision = new int[64];
        for (int c = 0; c < 64; c++) {
            boolean p0 = testbit(c, player0.hm_mask);
            boolean p1 = testbit(c, player1.hm_mask);
            boolean m0 = testbit(c, player0.missile.hm_mask);
            boolean m1 = testbit(c, player1.missile.hm_mask);
            boolean bl = testbit(c, ball.hm_mask);
            boolean pfd = testbit(c, playfield_mask);
            if (m0 && p1) {
                collision[c] |= 0x200000;
            } //CXM0P bit 7
            if (m0 && p0) {
                collision[c] |= 0x100000;
            } //CXM0P bit 6
            if (m1 && p0) {
                collision[c] |= 0x080000;
            } //CXM1P bit 7
            if (m1 && p1) {
                collision[c] |= 0x040000;
            } //CXM1P bit 6
            if (p0 && pfd) {
                collision[c] |= 0x020000;
            } //CXP0FB bit 7
            if (p0 && bl) {
                collision[c] |= 0x010000;
            } //CXP0FB bit 6
            if (p1 && pfd) {
                collision[c] |= 0x008000;
            } //CXP1FB bit 7
            if (p1 && bl) {
                collision[c] |= 0x004000;
            } //CXP1FB bit 6
            if (m0 && pfd) {
                collision[c] |= 0x002000;
            } //CXM0FB bit 7
            if (m0 && bl) {
                collision[c] |= 0x001000;
            } //CXM0FB bit 6
            if (m1 && pfd) {
                collision[c] |= 0x000800;
            } //CXM1FB bit 7
            if (m1 && bl) {
                collision[c] |= 0x000400;
            } //CXM1FB bit 6
            if (bl && pfd) {
                collision[c] |= 0x000200;
            } //CXBLPF bit 7
            if (p0 && p1) {
                collision[c] |= 0x000080;
            } //CXPPMM bit 7
            if (m0 && m1) {
                collision[c] |= 0x000040;
            } //CXPPMM bit 6
        }
    }

    /**
     * Writes a register; the address is masked to 00-3F.
     */
    public void setByte(int address, int data) {
        // Writes use all six address bits; the register is remembered and clockCycle switched so
        // its update lands on the next tick.
        register = registers[address & 0x3f];
        clockCycle = update;
        register.setByte(data);
    }

    public int getByte(int address) {
        // Reads map the low four address bits onto 0x30-0x3f, so only the collision, pot and input
        // registers answer; address 0x0c, for example, reads 0x3c (INPT4).
        return registers[(address & 0x0f) | 0x30].getByte();
    }

    /**
     * One colour-cycle slot of a scanline: cycle runs on normal ticks, and update_cycle runs on
     * the tick after a write.
     */
    class TIA_cycle {
        final TIA_cycle next;
        final int id;

        /**
         * Builds the whole 76-entry ring of line cycles by recursion: each constructor creates its
         * successor, and the shared counter cycles_built picks the subclass, so constructing a
         * single Start_of_Line yields the complete ring with ids 0-75.
         */
        TIA_cycle() {
            System.out.println(cycles_built);
            id = cycles_built++;
            if (cycles_built < 22) {
                if (cycles_built == 1) {
                    tia_cycle = this;
                }
                // Cycles 1-21 form the horizontal blank; three in four of them (all but those
                // where cycles_built & 3 == 2) run hmove.execute, so HMOVE gets a clock every
                // fourth colour cycle of the blank.
                next = (cycles_built & 0x3) == 2 ? new TIA_cycle() : new TIA_cycle() {
                    @Override
                    public void cycle() {
                        hmove.execute();
                    }
                };
            } else if (cycles_built == 22) {
                next = new RHB();
            } else if (cycles_built == 49) {
                next = new CNT();
            } else if (cycles_built > 22 && cycles_built < 75) {
                next = new STANDARD();
            } else if (cycles_built == 75) {
                // Remembered so that RSYNC can jump here.
                rsync_reset_cycle = next = new End_of_Line();
            } else if (cycles_built == 76) {
                // Closes the ring back to the Start_of_Line that the first constructor stored in
                // tia_cycle.
                next = tia_cycle;
            } else {
                System.out.println("ERROR " + cycles_built);
                next = new TIA_cycle();
            }
        }

        void cycle() {
        }

        /**
         * Blank slots draw no pixels, so the register update simply follows the slot's own work.
         */
        void update_cycle() {
            cycle();
            register.update();
        }
    }

    private class Start_of_Line extends TIA_cycle {
        @Override
        public void cycle() {
            // Opens the blank: objects can take HMOVE clocks until RHB clears pen_off.
            pen_off = true;
            // Resumes a CPU halted by WSYNC.
            memory.cpu.clockCycle.start();
            // Pulses horizontal sync on the video output.
            videoOut.videoSignal.hSync.enable(true);
            videoOut.videoSignal.hSync.enable(false);
            // A frame ends on a pending VSYNC, or, if none comes, once raster has already reached
            // 340 before this increment, so frames still complete.
            if (sync_request || raster++ >= 340) {
                VSYNC();
            }
            audio.generate();
            // No pixels are written for the 68-clock blank; pos jumps to the first visible pixel.
            // Since 228 and 68 are both multiples of 4, pos & 3 is 0 at every visible line start.
            pos += 68;
            hmove.execute();
            right_side = false;
        }
    }

    private class End_of_Line extends TIA_cycle {
        @Override
        public void cycle() {
            // Cleared here, so only an HMOVE whose endOfCycle falls between this slot and slot 20
            // of the next line blanks the next RHB.
            lrhb = false;
            pen.getColor();
            pen.getColor();
            pen.getColor();
        }

        @Override
        public void update_cycle() {
            lrhb = false;
            pen.getColor();
            register.update();
            pen.getColor();
            pen.getColor();
        }
    }

    private class RHB extends TIA_cycle {
        @Override
        public void cycle() {
            if (hmove.started && !lrhb) {
                hmove.started = false;
            }
            sign = 1;
            // Restarts the playfield scan so the first fetch, at pos & 3 == 0, reads bit 0.
            playfield_bit_pos = -1;
            // After an HMOVE, the first eight visible pixels go through hblank and come out black;
            // otherwise object moves stop here.
            if (lrhb) {
                hblank.start();
            } else {
                pen_off = false;
            }
            // RHB draws one pixel; with the 53 later slots drawing three each, a line gets 1 + 159
            // = 160 pixels.
            pen.getColor();
        }

        @Override
        public void update_cycle() {
            sign = 1;
            playfield_bit_pos = -1;
            if (lrhb) {
                hblank.start();
            } else {
                pen_off = false;
            }
            register.update();
            pen.getColor();
        }
    }

    private class CNT extends TIA_cycle {
        @Override
        public void cycle() {
            // Second sound step of the line.
            audio.generate();
            // Resets the playfield scan for the right half. 79 pixels come before this slot, so
            // its second pixel, 80, is the first of the half. Unmirrored, the scan reads bits 0-19
            // again; mirrored, 20 minus 1 gives 19 and the scan runs back to 0.
            if (!playfieldmirror) {
                playfield_bit_pos = -1;
            } else {
                sign = -1;
                playfield_bit_pos = 20;
            }
            pen.getColor();
            // Set between the first and second pixel, so in score mode pixel 80 onward takes
            // COLUP1.
            right_side = true;
            pen.getColor();
            pen.getColor();
        }

        @Override
        public void update_cycle() {
            audio.generate();
            if (!playfieldmirror) {
                playfield_bit_pos = -1;
            } else {
                sign = -1;
                playfield_bit_pos = 20;
            }
            pen.getColor();
            register.update();
            right_side = true;
            pen.getColor();
            pen.getColor();
        }
    }

    private class STANDARD extends TIA_cycle {
        @Override
        public void cycle() {
            pen.getColor();
            pen.getColor();
            pen.getColor();
        }

        @Override
        public void update_cycle() {
            // A write takes effect after the first of the slot's three pixels.
            pen.getColor();
            register.update();
            pen.getColor();
            pen.getColor();
        }
    }

    private void VSYNC() {

        if (debug) {
            System.out.println();
            debug = false;
        }
        // Only a change of line count needs the work below.
        if (scanlines != raster) {
            // A shorter frame leaves rows from the old one; those rows are zeroed up to the
            // previous count.
            if (raster < last_raster_count) {
                int end = get_pixel_pos(0, last_raster_count);
                int pixelPos = get_pixel_pos(0, raster);
                while (pixelPos < end) {
                    pixels[pixelPos++] = 0;
                }
            }
            last_raster_count = raster;
            // The new count is adopted only when the frame ended on a VSYNC write, has over 200
            // lines and differs by more than 12, so small jitter keeps the layout. The window
            // scales from a 312-line base: 262 lines give 37 * 262 / 312 = 31 and 262 * 262 / 312
            // = 220.
            if (sync_request && raster > 200 && Math.abs(scanlines - raster) > 12) {
                scanlines = raster;
                viewable_screen[2] = (37 * scanlines) / 312;
                viewable_screen[3] = (262 * scanlines) / 312;
                current_palette = detectDisplayType().equals("NTSC") ? 1 : 0;
                currentPalette = palettes[current_palette];
                videoOut.switch_colors();
                videoOut.default_screen();
            }
        }
        sync_request = false;
        // Frame done: the picture is handed on, and raster and pos restart at the top left.
        paintScreen(false);
        raster = 0;
        pos = 0;
    }

    /**
     * Called once every four pixels. It moves to the next playfield bit, sets or clears the
     * playfield bit of pixel, and leaves playfield_bit pointing at that bit for the colour choice.
     */
    private void getPlayfieldPixel() {
        pixel &= ~playfield_mask;
        playfield_bit = playfield_bits[playfield_bit_pos += sign];
        if (playfield_bit.set) {
            pixel |= playfield_mask;
        }
    }

    /**
     * Base for the TIA registers; reads without an override return the last data bus value.
     */
    class TIA_Register extends IntegratedCircuit.Register {
        TIA_Register(String name) {
            super(name);
        }

        @Override
        public int getByte() {
            return memory.data;
        }

        @Override
        public void endOfCycle() {
        }

        void reset() {
        }
    }

    private class VSYNC extends TIA_Register {
        private boolean VSYNC;

        VSYNC() {
            super("VSYNC");
        }

        @Override
        public void setByte(int data) {
            // Acts only on a change of bit 1, and the frame end is requested when the bit drops:
            // writes of 0x02 then 0x00 set sync_request on the second write.
            if (((data & 0x02) == 0x02) ^ VSYNC) {
                VSYNC = !VSYNC;
                if (!VSYNC) {
                    sync_request = true;
                }
            }
        }
    }

    /**
     * @param x the x location of the pixel within the current raster line.
     * @param y the current raster.
     * @return the pixel index within the 1D pixels array for the current raster.
     */
    private int get_pixel_pos(int x, int y) {
        return (y * model.cycles_per_line * model.pixels_per_cycle) + x;
    }

    private class VBLANK extends TIA_Register {
        boolean set;
        boolean INPT4_5;
        public boolean INPT0_3;

        VBLANK() {
            super("VBLANK");
        }

        @Override
        public void setByte(int data) {
            // While bit 1 is set, the pen writes colour 0 for every pixel.
            set = (data & 0x02) == 0x02;
            // Latch mode for INPT4/5 is taken from bit 6 of memory.data; each write rearms both
            // latches high.
            INPT4_5 = (memory.data & 0x40) == 0x40;
            inpt[4].latch = inpt[5].latch = true;
        }
    }

    private class WSYNC extends TIA_Register {
        WSYNC() {
            super("WSYNC");
        }

        @Override
        public void setByte(int data) {
            // Halts the CPU; Start_of_Line restarts it, so the program resumes at the next line.
            memory.cpu.clockCycle.stop();
        }
    }

    private class RSYNC extends TIA_Register {
        RSYNC() {
            super("RSYNC");
        }

        @Override
        public void endOfCycle() {
            // Each line spans 228 colour clocks, so pos jumps to the start of the next raster
            // as the cycle jumps to the line end.
            pos = (raster + 1) * 228;
            tia_cycle = rsync_reset_cycle;
        }
    }

    private class Color extends TIA_Register {
        byte color;

        Color(String name) {
            super(name);
        }

        @Override
        public void setByte(int data) {
            // Bit 0 is dropped and the remaining seven bits index a 128-entry palette (0x0e gives
            // 7). update runs at once, so the colour changes on the write itself.
            value = data >> 1;
            update();
        }

        @Override
        public void update() {
            color = (byte) (value & 0x7f);
        }
    }

    private class CTRLPF extends TIA_Register {
        boolean priority;
        boolean score_mode;

        CTRLPF() {
            super("CTRLPF");
        }

        @Override
        public void setByte(int data) {
            playfieldmirror = (data & 1) == 1;
            // Bits 4-5 set the ball width to 1, 2, 4 or 8 pixels, as sizemask 0, 1, 3 or 7.
            ball.sizemask = 1 << ((data >> 4) & 3);
            ball.sizemask--;
            priority = (data & 4) == 4;
            // Score colouring applies only when bit 1 is set and priority bit 2 is clear: 0x02
            // gives score mode, 0x06 does not.
            score_mode = (data & 6) == 2;
        }
    }

    private class PF0 extends TIA_Register {
        PF0() {
            super("PF0");
        }

        @Override
        public void endOfCycle() {
            // Only the upper nibble counts, low bit first: 0x10 lights playfield bit 0, the
            // leftmost four pixels. Applied at the end of the tick after the write.
            playfield_bits[0].set = (value & 0x10) == 0x10;
            playfield_bits[1].set = (value & 0x20) == 0x20;
            playfield_bits[2].set = (value & 0x40) == 0x40;
            playfield_bits[3].set = (value & 0x80) == 0x80;
        }
    }

    private class PF1 extends TIA_Register {
        PF1() {
            super("PF1");
        }

        @Override
        public void endOfCycle() {
            // Reversed order: bit 7 goes to playfield bit 4 and bit 0 to bit 11.
            playfield_bits[4].set = (value & 0x80) == 0x80;
            playfield_bits[5].set = (value & 0x40) == 0x40;
            playfield_bits[6].set = (value & 0x20) == 0x20;
            playfield_bits[7].set = (value & 0x10) == 0x10;
            playfield_bits[8].set = (value & 0x08) == 0x08;
            playfield_bits[9].set = (value & 0x04) == 0x04;
            playfield_bits[10].set = (value & 0x02) == 0x02;
            playfield_bits[11].set = (value & 0x01) == 0x01;
        }
    }

    private class PF2 extends TIA_Register {
        PF2() {
            super("PF2");
        }

        @Override
        public void endOfCycle() {
            // Low bit first again: bit 0 goes to playfield bit 12 and bit 7 to bit 19.
            playfield_bits[12].set = (value & 0x01) == 0x01;
            playfield_bits[13].set = (value & 0x02) == 0x02;
            playfield_bits[14].set = (value & 0x04) == 0x04;
            playfield_bits[15].set = (value & 0x08) == 0x08;
            playfield_bits[16].set = (value & 0x10) == 0x10;
            playfield_bits[17].set = (value & 0x20) == 0x20;
            playfield_bits[18].set = (value & 0x40) == 0x40;
            playfield_bits[19].set = (value & 0x80) == 0x80;
        }
    }


    private class HMOVE extends TIA_Register {
        private boolean started;
        private boolean triggered;
        /**
         * Countdown from 15 to 0, stepped by each execute after a strike; it indexes hmv.
         */
        private int poly;
        /**
         * For each countdown step, the object masks still allowed to move; each HM register clears
         * its object's bit in one slot.
         */
        final int[] hmv = new int[16];
        /**
         * Objects still moving; bits drop out as hmv slots remove them.
         */
        private int latch;
        private int next_available_mask = 1;

        HMOVE() {
            super("HMOVE");
        }

        /**
         * Hands out 1, 2, 4 and so on in call order, so construction order fixes each object's
         * bit.
         */
        int get_mask() {
            int mask = next_available_mask;
            next_available_mask <<= 1;
            return mask;
        }

        @Override
        public void endOfCycle() {
            // Arms all five object bits (31) and restarts the countdown.
            triggered = true;
            poly = 15;
            latch = 31; //ANDed to determine which objects to move
            // A strike in slot 21 does not blank the next RHB.
            if (tia_cycle.id != 21) {
                lrhb = true;
            }
        }

        /**
         * Each call ANDs in the slot for the current count, then clocks every object still in
         * latch. An object whose bit is cleared at slot 15 - hm therefore gets hm extra clocks.
         * Clocks count only while pen_off is set, and the pixel after the moves still feeds
         * collisions.
         */
        void execute() {
            if (latch != 0) {
                latch &= hmv[poly];
                if (pen_off) {
                    if ((latch & player0.hm_mask) == player0.hm_mask) {
                        player0.cycle.execute();
                    }
                    if ((latch & player1.hm_mask) == player1.hm_mask) {
                        player1.cycle.execute();
                        test--;
                    }
                    if ((latch & player0.missile.hm_mask) == player0.missile.hm_mask) {
                        player0.missile.cycle.execute();
                    }
                    if ((latch & player1.missile.hm_mask) == player1.missile.hm_mask) {
                        player1.missile.cycle.execute();
                    }
                    if ((latch & ball.hm_mask) == ball.hm_mask) {
                        ball.cycle.execute();
                    }
                    collisions |= collision[pixel];
                }
            }
            // After 16 steps the countdown stops and rests at 15.
            if (triggered && --poly < 0) {
                triggered = false;
                poly = 15;
            }
        }
    }


    private class HMCLR extends TIA_Register {
        HMCLR() {
            super("HMCLR");
            update();
        }

        @Override
        public void endOfCycle() {
            player0.HM.reset();
            player1.HM.reset();
            player0.missile.HM.reset();
            player1.missile.HM.reset();
            ball.HM.reset();

            // Every slot allows all objects except slot 7, which matches hm = 8 from each HM
            // reset. After HMCLR each object gets 8 clocks, at counts 15 down to 8.
            for (int l = 0; l < 16; l++) {
                hmove.hmv[l] = 31;
            }
            hmove.hmv[7] = 0;
        }
    }

    /**
     * Has no read override, so its reads return the bus value.
     */
    private class POT_PORT extends TIA_Register {
        private boolean latch;
        private final InputDevice device = new InputDevice();

        POT_PORT(String name) {
            super(name);
        }
    }

    public class INPT extends TIA_Register {
        private boolean latch;
        public InputDevice device = new InputDevice();

        INPT(String name) {
            super(name);
        }

        @Override
        public int getByte() {
            // Latched mode: once device bit 4 reads 0, bit 7 stays 0 until the next VBLANK write
            // rearms the latch.
            if (vblank.INPT4_5) {
                latch &= ((device.getValue() & 0x10) << 3) != 0;
                return (latch ? 0x80 : 0) | (memory.data & 0x7f);
            } else {
                // Direct mode: device bit 4 shifted up three places becomes bit 7, so 0x10 reads
                // as 0x80.
                return ((device.getValue() & 0x10) << 3) | (memory.data & 0x7f);
            }
        }
    }

    private class CXCLR extends TIA_Register {
        CXCLR() {
            super("CXCLR");
        }

        @Override
        public void update() {
            // Clears every collision latch at once.
            collisions = 0;
        }
    }

    private class CX extends TIA_Register {
        private final int id;

        CX(String name, int id) {
            super(name);
            this.id = id;
        }

        @Override
        public int getByte() {
            // Selects the two latch bits for this register: id 0 shifts right by 14, bringing
            // 0x200000 and 0x100000 down to 0x80 and 0x40; id 7 shifts by 0. The undriven low six
            // bits come from the last data bus value.
            return ((collisions >> (14 - (id << 1))) & 0xc0) | (memory.data & 0x3f);
        }
    }

    /**
     * Shared on/off cell; objects point bit at one, so a later data change shows on the very next
     * pixel.
     */
    private class Graphic_bit {
        boolean set;

    }

    private class Player0 extends MOB {
        private boolean hide_missile;
        private boolean res_missile;
        final Graphic_bit[] databits;
        final TIA_Register REF;
        final TIA_Register NUSIZ;
        final TIA_Register RESM;
        /**
         * XOR applied to the data index: 7 draws bit 7 first, and 0 (REFP bit 3 set) draws bit 0
         * first.
         */
        private int reflect;
        final MOB missile;

        Player0(int id) {
            super("GRP" + id, "P" + id, 158);
            missile = new MOB("ENAM" + id, "M" + id, 158);
            REF = new TIA_Register("REFP" + id) {
                @Override
                public void endOfCycle() {
                    reflect = (value & 0x08) == 0x08 ? 0 : 0x07;
                }
            };
            NUSIZ = new TIA_Register("NUSIZ" + id) {
                @Override
                public void update() {
                    // Missile width comes from bits 4-5, in the same way as the ball's.
                    missile.sizemask = 1 << ((value >> 4) & 3);
                    missile.sizemask--;
                    // The low three bits choose copies. start_plot 0, 1 and 2 fire at counts 12,
                    // 28 and 60, four clocks before copies 16, 32 and 64 pixels after the main
                    // copy, which fires at 156. Value 3 enables the 16 and 32 copies; value 6
                    // enables 32 and 64.
                    value &= 7;
                    start_plot[0].ready = missile.start_plot[0].ready = value == 1 || value == 3;
                    start_plot[1].ready = missile.start_plot[1].ready = value == 2 || value == 3 || value == 6;
                    start_plot[2].ready = missile.start_plot[2].ready = value == 4 || value == 6;
                    // Values 5 and 7 stretch each data bit to 2 or 4 pixels through sizemask.
                    if (value == 5) {
                        sizemask = 1;
                    } else if (value == 7) {
                        sizemask = 3;
                    } else {
                        sizemask = 0;
                    }
                }
            };
            RESM = new TIA_Register("RESM" + id) {
                @Override
                public void setByte(int data) {
                    boolean flag = (data & 0x02) == 0x02;
                    // Acts on a change of bit 1. Setting it parks the missile in pause, hidden and
                    // not counting. Clearing it asks the player to re-place the missile during its
                    // next drawing.
                    if (flag ^ hide_missile) {
                        hide_missile = flag;
                        if (!flag) {
                            res_missile = true;
                        } else {
                            missile.pause.start();
                        }
                    }
                }
            };
            databits = new Graphic_bit[8];
            for (int d = 0; d < databits.length; d++) {
                databits[d] = new Graphic_bit();
            }
            get_bits = new MOB_cycle() {
                @Override
                public void start() {
                    cycle = this;
                    data_pos = 0;
                }

                @Override
                public void execute() {
                    // A new data bit is taken when (poly_pos - 1) & sizemask is 0, that is every
                    // 1, 2 or 4 clocks for sizemask 0, 1 or 3.
                    if (((poly_pos - 1) & sizemask) == 0) {
                        pixel = pixel & ~hm_mask;
                        // Eight bits per copy; the ninth fetch switches the object to bits_off.
                        if (data_pos < 8) {
                            bit = databits[data_pos++ ^ reflect];
                            if (bit.set) {
                                pixel = pixel | hm_mask;
                            }
                            // A pending RESM release puts the missile at 159 once four of the
                            // eight bits are drawn.
                            if (res_missile) {
                                if (data_pos == 4) {
                                    missile.poly_pos = 159;
                                    missile.bits_off.start();
                                    res_missile = false;
                                }
                            }
                        } else {
                            data_pos = 8;
                            bits_off.start();
                        }
                    }
                    increment_poly();
                }
            };
            sizemask = 0;
        }

        /**
         * Loads the eight data bits from value and refreshes this player's pixel bit at once,
         * since bit may point at one of databits.
         */
        @Override
        void updatebits() {
            pixel = pixel & ~hm_mask;
            databits[0].set = (value & 0x01) == 0x01;
            databits[1].set = (value & 0x02) == 0x02;
            databits[2].set = (value & 0x04) == 0x04;
            databits[3].set = (value & 0x08) == 0x08;
            databits[4].set = (value & 0x10) == 0x10;
            databits[5].set = (value & 0x20) == 0x20;
            databits[6].set = (value & 0x40) == 0x40;
            databits[7].set = (value & 0x80) == 0x80;
            update_pending = false;
            if (bit.set) {
                pixel = pixel | hm_mask;
            }
        }

        /**
         * GRP write: it applies now unless VDEL is on, and it releases a delayed GRP1 value, which
         * is how vertical delay pairs the two players' writes.
         */
        @Override
        public void update() {
            update_pending = true;
            if (!VDELP) {
                updatebits();
            }
            if (player1.update_pending) {
                player1.updatebits();
            }
        }
    }

    private class Player1 extends Player0 {
        Player1(int number) {
            super(number);
        }

        /**
         * Writing GRP1 releases the delayed GRP0 and ball data instead.
         */
        @Override
        public void update() {
            update_pending = true;
            if (!VDELP) {
                updatebits();
            }
            if (player0.update_pending) {
                player0.updatebits();
            }
            if (ball.update_pending) {
                ball.updatebits();
            }
        }
    }

    private class BALL extends MOB {
        BALL() {
            super("ENAMBL", "BL", 158);
            // The ball has no copies: it starts drawing as soon as its counter wraps to 0, where a
            // player's main copy also begins.
            bits_off = new MOB_cycle() {
                @Override
                public void execute() {
                    increment_poly();
                    if (poly_pos == 0) {
                        get_bits.start();
                    }
                }
            };
        }
    }

    /**
     * State machine for one movable object. cycle points to bits_off while counting, to a
     * Start_plot during the four-clock start delay, or to get_bits while drawing. Each of those
     * advances poly_pos, a position counter running from 0 to 159.
     */
    private class MOB extends TIA_Register {

        final Start_plot[] start_plot;
        int data_pos = 0;
        int poly_pos;
        private final Graphic_bit data_bit;
        Graphic_bit bit;
        Graphic_bit bit_off;
        int sizemask;
        MOB_cycle get_bits;
        protected boolean ready;
        MOB_cycle bits_off;
        final TIA_Register RES;
        final TIA_Register VDEL;
        final TIA_Register HM;
        final int hm_mask;
        boolean VDELP;
        /**
         * Set by a data write and cleared when updatebits applies it; while VDEL holds a write
         * back, the partner object's write applies it.
         */
        boolean update_pending;
        MOB_cycle cycle;
        /**
         * Empty step used while a missile is locked to its player, so its counter stands still.
         */
        final MOB_cycle pause;

        MOB(String name, String short_name, int reset_pos) {
            super(name);
            // One count behind reset_pos, wrapping 0 to 159; with 158 passed in, it is 157.
            final int reset_pos_adjust = reset_pos == 0 ? 159 : reset_pos - 1;
            data_bit = new Graphic_bit();
            start_plot = new Start_plot[4];
            start_plot[0] = new Start_plot();
            start_plot[1] = new Start_plot();
            start_plot[2] = new Start_plot();
            // Main copy: it starts drawing after four clocks whatever ready says.
            start_plot[3] = new Start_plot() {
                @Override
                public void execute() {
                    increment_poly();
                    if (--count == 0) {
                        get_bits.start();
                    }
                }
            };
            // The main copy is always enabled; NUSIZ switches only the first three.
            start_plot[3].ready = true;
            hm_mask = hmove.get_mask();
            HM = new TIA_Register("HM" + short_name) {
                private int hm;

                @Override
                public void endOfCycle() {
                    // Keeps exactly one cleared slot per object: the old slot is restored, then
                    // slot 15 - hm is cleared. hm is the high nibble XOR 8, so 0x00 gives 8
                    // clocks, 0x70 gives 15 and 0x80 gives 0.
                    hmove.hmv[15 - hm] |= hm_mask;
                    hm = ((value >> 4) ^ 8) & 0xf;
                    hmove.hmv[15 - hm] &= ~hm_mask;
                }

                @Override
                public void reset() {
                    hm = 8;
                }
            };

            RES = new TIA_Register("RES" + short_name) {
                @Override
                public void endOfCycle() {
                    // A reset during slots 0-21 places the object one count earlier.
                    poly_pos = tia_cycle.id < 22 ? reset_pos_adjust : reset_pos;
                    // If HMOVE is still moving this object, it gets one clock on the spot, except
                    // in slots with id & 3 == 3.
                    if ((hmove.latch & hm_mask) == hm_mask && (tia_cycle.id & 3) != 3) {
                        cycle.execute();
                    }
                }
            };

            VDEL = new TIA_Register("VDEL" + short_name) {
                @Override
                public void update() {
                    // Turning delay off applies any write held back in the meantime.
                    VDELP = (value & 1) == 1;
                    if (update_pending && !VDELP) {
                        updatebits();
                    }
                }
            };

            bits_off = new MOB_cycle() {
                @Override
                public void start() {
                    bit = bit_off;
                    cycle = this;
                }

                @Override
                public void execute() {
                    increment_poly();
                    // Start points for the three optional copies and the main copy;
                    // Start_plot.start ignores a disabled one.
                    switch (poly_pos) {
                        case 12:
                            start_plot[0].start();
                            break;
                        case 28:
                            start_plot[1].start();
                            break;
                        case 60:
                            start_plot[2].start();
                            break;
                        case 156:
                            start_plot[3].start();
                            break;
                    }
                }
            };
            bit = bit_off = new Graphic_bit();
            get_bits = new MOB_cycle() {
                private int mask;

                @Override
                public void start() {
                    cycle = this;
                    bit = data_bit;
                    if (bit.set) {
                        pixel = pixel | hm_mask;
                    }
                    // Remembers the low bits at the start, so drawing lasts sizemask + 1 clocks.
                    // With sizemask 3 and a start at count 0, drawing ends when the counter next
                    // has low bits 0, at 4, after four pixels; with sizemask 0 the next clock ends
                    // it.
                    mask = poly_pos & sizemask;
                }

                @Override
                public void execute() {
                    increment_poly();
                    if ((poly_pos & sizemask) == (mask & sizemask)) {
                        bit = bit_off;
                        cycle = bits_off;
                        pixel = pixel & ~hm_mask;
                    }
                }
            };
            pause = new MOB_cycle();
            cycle = bits_off;
        }

        /**
         * Wraps 159 to 0, so one full trip takes 160 clocks, one per visible pixel.
         */
        void increment_poly() {
            if (++poly_pos >= 160) {
                poly_pos = 0;
            }
        }

        private class Start_plot extends MOB_cycle {
            boolean ready;
            int count;

            @Override
            void start() {
                // A disabled copy leaves cycle unchanged, so counting continues in bits_off.
                if (ready) {
                    count = 4;
                    cycle = this;
                }
            }

            @Override
            public void execute() {
                increment_poly();
                // After four clocks drawing starts; if the copy was disabled in the meantime, the
                // object drops back to bits_off.
                if (--count == 0) {
                    if (ready) {
                        get_bits.start();
                    } else {
                        bit = bit_off;
                        cycle = bits_off;
                    }
                }
            }
        }

        void updatebits() {
        }

        /**
         * ENAM/ENABL write: bit 1 enables the object, and the pixel bit is refreshed at once in
         * case it is being drawn.
         */
        @Override
        public void update() {
            pixel = pixel & ~hm_mask;
            data_bit.set = (value & 0x02) == 0x02;
            if (bit.set) {
                pixel = pixel | hm_mask;
            }
        }

        class MOB_cycle {
            /**
             * The default start hides the object and parks it here; with the empty execute, the
             * counter stops.
             */
            void start() {
                bit = bit_off;
                pixel = pixel & ~hm_mask;
                cycle = this;
            }

            void execute() {
            }
        }
    }

    private class ColorGenerator {
        void getColor() {
            // Playfield fetch on every fourth pixel, and an HMOVE step on the pixel after it.
            if ((pos & 0x3) == 0) {
                getPlayfieldPixel();
            } else if ((pos & 0x3) == 1) {
                // Skipped in slot 75, whose first pixel has pos & 3 == 1; Start_of_Line steps
                // HMOVE one tick later.
                if (tia_cycle.id != 75) {
                    hmove.execute();
                }
            }
            // Each object advances one clock per pixel before the colour is chosen.
            player0.cycle.execute();
            player1.cycle.execute();
            player0.missile.cycle.execute();
            player1.missile.cycle.execute();
            ball.cycle.execute();

            // Priority order: blanking; then playfield and ball when CTRLPF priority is set; then
            // player 0 or missile 0; player 1 or missile 1; ball; playfield; background.
            if (vblank.set) {
                pixels[pos++] = 0;
            } else if (ctrlpf.priority && (playfield_bit.set || ball.bit.set)) {
                pixels[pos++] = colupf.color;
            } else if (player0.bit.set || player0.missile.bit.set) {
                pixels[pos++] = colup0.color;
            } else if (player1.bit.set || player1.missile.bit.set) {
                pixels[pos++] = colup1.color;
            } else if (ball.bit.set) {
                pixels[pos++] = colupf.color;
            } else if (playfield_bit.set) {
                if (ctrlpf.score_mode) {
                    pixels[pos++] = right_side ? colup1.color : colup0.color;
                } else {
                    pixels[pos++] = colupf.color;
                }
            } else {
                pixels[pos++] = colubk.color;
            }
            collisions |= collision[pixel];
        }
    }

    //HBlank emulation
    private class HBLANK extends ColorGenerator {
        private int count;

        /**
         * Takes over the pen for the next eight pixels.
         */
        void start() {
            pen = this;
            count = 8;
        }

        /**
         * Objects are not stepped while this pen runs, so they get no pixel clocks for eight
         * pixels apart from HMOVE clocks. The playfield fetches continue, so its scan stays
         * aligned.
         */
        @Override
        public void getColor() {
            if ((pos & 0x3) == 0) {
                getPlayfieldPixel();
            }
            --count;
            if (count == 0) {
                //restore pen
                pen = draw;
                pen_off = false;

                if (hmove.started) {
                    hmove.started = false;
                }
            }
            // On the second pixel, the one where the normal pen would step HMOVE.
            if (count == 7) {
                hmove.execute();
            }
            pixels[pos++] = 0;
        }
    }

    /**
     * TIA sound emulation.
     * Each voice plays a precomputed waveform pattern selected by AUDC, stepped at a rate set by AUDF
     * and scaled by AUDV.
     */
    public class TIAsound extends SoundChip {
        final Voice[] voice = new Voice[2];

        TIAsound(MasterClock clock) {
            super(clock, false);
            voice[0] = new Voice(0);
            voice[1] = new Voice(1);
        }

        @Override
        public void getwaveform() {
            if (Scheduler.limit_speed) {
                // Average of the two voices, each at most 2047 * 15 = 30705 in size, so it fits 16
                // bits. It is written high byte first and passed on when the buffer fills.
                int out = (voice[0].amp + voice[1].amp) >> 1;
                buffer[index++] = (byte) ((out & 0xff00) >> 8);
                buffer[index++] = (byte) (out & 0xff);
                if (index == DEFAULT_INTERNAL_BUFSIZ) {
                    audioOut();
                }
            }
        }

        @Override
        public void generate() {
            voice[0].generate();
            voice[1].generate();
        }


        class Voice {
            /**
             * Pattern position shared by every pattern of this voice: changing AUDC keeps the
             * index, wrapping to 0 if it is past the new pattern's end.
             */
            private int count = 0;
            int amp = 0;
            /**
             * Divider count compared against AUDF in generate.
             */
            private int AUDFcount = 1;
            private final TIAAUDCpattern[] pattern = new TIAAUDCpattern[16];
            private int poly4bit = 15;
            private int poly5bit = 31;
            private int poly9bit = 511;

            final TIA_Register audc;
            final TIA_Register audf;
            final TIA_Register audv;


            Voice(int id) {
                // AUDC 0 and 11 hold one high sample, a constant level.
                pattern[0] = pattern[11] = new TIAAUDCpattern(1);
                pattern[0].shape[0] = true;
                // Poly4 output from seed 15: the states run 15, 7, 3, 1, 8, ... and return to 15
                // after 15 shifts, so one table covers the whole period.
                pattern[1] = new TIAAUDCpattern(15);
                poly4bit = 15;
                for (int loop = 0; loop < 15; loop++) {
                    pattern[1].shape[loop] = poly4();
                }
                // Each of 15 blocks of 31 steps takes two poly4 samples, at steps 0 and 18;
                // building it advances the shared count.
                pattern[2] = new TIAAUDCpattern(465);
                for (int j = 0; j < 15; j++) {
                    boolean c = pattern[1].getshape();
                    for (int l = 0; l < 31; l++) {
                        if (l == 18) {
                            c = pattern[1].getshape();
                        }
                        pattern[2].shape[j * 31 + l] = c;
                    }
                }
                pattern[3] = new TIAAUDCpattern(465);
                poly5bit = 31;
                poly4bit = 15;
                // The poly4 value changes only on steps where poly5 outputs 1, over 465 = 15 * 31
                // steps.
                boolean c = poly4();
                for (int loop = 0; loop < 465; loop++) {
                    if (poly5()) {
                        c = poly4();
                    }
                    pattern[3].shape[loop] = c;
                }
                // AUDC 4 and 5: high and low alternating.
                pattern[4] = pattern[5] = new TIAAUDCpattern(2);
                pattern[4].shape[0] = true;
                pattern[4].shape[1] = false;
                // 18 high steps, then 13 low, in a 31-step cycle.
                pattern[6] = pattern[10] = new TIAAUDCpattern(31);
                for (int loop = 0; loop < 31; loop++) {
                    pattern[6].shape[loop] = loop < 18;
                }

                // AUDC 7 and 9: one run of 31 poly5 shifts from seed 31.
                pattern[7] = pattern[9] = new TIAAUDCpattern(31);
                poly5bit = 31;
                for (int loop = 0; loop < 31; loop++) {
                    pattern[7].shape[loop] = poly5();
                }
                // AUDC 8: 511 poly9 shifts from seed 511.
                pattern[8] = new TIAAUDCpattern(511);
                poly9bit = 511;
                for (int loop = 0; loop < 511; loop++) {
                    pattern[8].shape[loop] = poly9();
                }
                // Tripled versions, each sample repeated three times: the two-step square becomes
                // six steps, and the 31-step patterns become 93.
                pattern[12] = pattern[13] = patternX3(pattern[4]);
                pattern[14] = patternX3(pattern[6]);
                pattern[15] = patternX3(pattern[7]);
                audc = new TIA_Register("AUDC" + id) {
                    @Override
                    public void setByte(int data) {
                        // Four bits index the 16 patterns; AUDF keeps five bits and AUDV four.
                        value = data & 0x0f;
                    }
                };

                audf = new TIA_Register("AUDF" + id) {
                    @Override
                    public void setByte(int data) {
                        value = data & 0x1f;
                    }
                };

                audv = new TIA_Register("AUDV" + id) {
                    @Override
                    public void setByte(int data) {
                        value = data & 0x0f;
                    }
                };
            }

            private TIAAUDCpattern patternX3(TIAAUDCpattern pattern) {
                TIAAUDCpattern newpattern = new TIAAUDCpattern(pattern.shape.length * 3);
                int pos = 0;
                // The three indices are evaluated left to right, so each sample fills three
                // consecutive slots.
                for (boolean v : pattern.shape) {
                    newpattern.shape[pos++] = newpattern.shape[pos++] = newpattern.shape[pos++] = v;
                }
                return newpattern;
            }

            void generate() {
                // The pattern steps when the count passes AUDF, that is every AUDF + 1 calls. With
                // two calls per line, AUDF 3 steps once every two lines.
                if (++AUDFcount > audf.value) {
                    AUDFcount = 0;
                    amp = (pattern[audc.value].getshape() ? 2047 : -2048) * audv.value;
                }
            }

            private boolean poly4() {
                // Shifts right, feeding bit 1 XOR bit 0 into bit 3; the bit shifted out is the
                // output.
                boolean output = (poly4bit & 1) == 1;
                boolean z = ((poly4bit & 2) == 2) ^ output;
                poly4bit >>= 1;
                if (z) {
                    poly4bit |= 8;
                }
                return output;
            }

            private boolean poly5() {
                // Feeds bit 2 XOR bit 0 into bit 4.
                boolean output = (poly5bit & 1) == 1;
                boolean z = ((poly5bit & 4) == 4) ^ output;
                poly5bit >>= 1;
                if (z) {
                    poly5bit |= 0x10;
                }

                return output;
            }

            private boolean poly9() {
                // Feeds bit 4 XOR bit 0 into bit 8.
                boolean output = (poly9bit & 1) == 1;
                boolean z = ((poly9bit & 0x10) == 16) ^ output;
                poly9bit >>= 1;
                if (z) {
                    poly9bit |= 0x100;
                }
                return output;
            }

            private class TIAAUDCpattern {
                final boolean[] shape;

                TIAAUDCpattern(int size) {
                    this.shape = new boolean[size];
                }

                boolean getshape() {
                    // Advances first and then reads, so from count 0 the first call returns
                    // shape[1].
                    if (++count >= shape.length) {
                        count = 0;
                    }
                    return shape[count];
                }
            }
        }
    }
}
