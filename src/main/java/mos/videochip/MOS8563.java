/*
 * Emulates a character and bitmap video chip one pixel at a time. Each call of the singlePixel
 * clock callback writes eight pixels into the inherited pixels buffer and advances a character
 * counter; that counter drives the horizontal stages, sync and blanking, and at each line end it
 * calls updateRow to step the scan-line, row and vertical-blank counters. The CPU selects a
 * register with setAddress and then calls set_data, which updates derived fields and may start a
 * block fill, copy or single-byte transfer; get_data and get_status read values back. After each
 * pixel batch, spare memory cycles go, in priority order, to DRAM refresh, prefetching the next
 * row's character and attribute bytes, or one transfer step. The GFX_mode object chosen by
 * register 25 turns buffered bytes and font bytes, read through the current MemoryMapping, into
 * 16-bit draw_data that is shifted out from bit 15.
 */
package mos.videochip;

import common.IntegratedCircuit;
import common.MasterClock;
import common.PLA;
import common.VideoChip;

public class MOS8563 extends VideoChip {

    /**
     * reset writes these through set_data in index order, with the register index equal to the
     * array index, so each value also updates the derived fields.
     */
    private final int[] VDCRegisterDefaults = {255, 255, 255, 255, 255, 255, 255, 255, 255
            , 255, 255, 255, 255, 255, 255, 255, 1, 94, 255, 255, 255, 255, 159, 255, 255, 239
            , 255, 255, 255, 255, 255, 194, 255, 255, 255, 255, 255};
    /**
     * get_data's default case ORs these into the stored register value, so the marked bits always
     * read back as 1.
     */
    private final int[] registerUnusedBits = {0, 0, 0, 0, 0, 224, 0, 0, 252, 224, 128, 224, 0, 0, 0, 0, 0, 0, 0, 0
            , 0, 0, 0, 224, 0, 0, 0, 0, 15, 224, 0, 0, 0, 0, 0, 0, 240, 63};
    /**
     * Set it through enableRamExpansion so that mem is reselected; assigning the public field
     * directly leaves the current mapping in place.
     */
    public boolean VDCRamExpansion;
    private int character_base_address;
    private int alstart = 0;
    /**
     * updateRow compares the line counters against this value and reloads it from
     * character_total_vertical at its end, so a new character height takes effect from the
     * following line.
     */
    private int nextCheck;
    /**
     * Equals registers[1] + registers[27], kept in step by writes to either register; it is the
     * distance between the starts of consecutive rows in display memory.
     */
    private int charBaseIncrement;
    /**
     * Set when register 1 is above 82; cboNumber is then register 1 minus 41 (90 gives 49), and
     * cboOffset uses it to shift cursor column matching.
     */
    private boolean characterBufferOverflow;
    private int cboNumber;
    /**
     * updateRow sets this at a row boundary, and stage 0 of the next line uses it to start a row
     * prefetch once no earlier fetch is still pending.
     */
    private boolean triggerFetch;
    private int refreshDRAMCount;
    private int locationValue;
    /**
     * Used as a mask on frame_counter: 7 toggles blink every 8 frames, 15 every 16 frames.
     */
    private int blinking_rate;
    private int frame_counter;
    private boolean videoInterlace;
    /**
     * Holds the bytes for the row being drawn; the matching buffer arrays are filled for the next
     * row, and get_char copies each entry across when a ready flag is set.
     */
    private final int[] attributeData = new int[256];
    private final int[] gfxData = new int[256];
    private boolean blink_on;
    private int char_adjuster;
    private boolean cursor_on;
    private int char_adjuster_att;
    private boolean v_blank;
    private int screen_line_count;
    private int character_row_count;
    private int char_line_count;
    private int sync_line_count;
    private int screen_row_count;
    private boolean v_blank_ready;
    private boolean drawNow;
    private int h_sync_count;
    private boolean extraPixel;
    /**
     * nextChar and nextFetch are pixel positions in pixels where the next character-clock step and
     * the next glyph load happen; before each paintScreen call they are turned into differences
     * from pos.
     */
    private int nextChar = 0;
    private int nextFetch = 0;
    private int character_counter;
    /**
     * character_counter value at which stage 0 (display start) runs; horizontal_display_end is
     * register 1 + offset - 1.
     */
    private final int offset = 7;
    /**
     * Acts as a 16-bit shift register: bit 15 picks bit_on or bit_off for each pixel, and the
     * value is shifted left after each pixel.
     */
    private int draw_data;
    private int horizontal_display_end;
    private boolean HDispEnable;
    private boolean execute;
    private int data;
    /**
     * State of transfer(): 0 fill, 1 and 2 copy read and write, 7 and 8 wait steps, 9 read the
     * byte at location, 10 single write, 11 advance after a CPU read.
     */
    private int transferMode;
    private boolean hBlankON = false;
    private int vertical_displayed;
    private int LPX;
    private int LPY;
    private boolean lower_frame;
    /**
     * Chosen per mode by register 25; set_pen copies them into bit_on and bit_off, swapped when
     * register 24 bit 0x40 is set.
     */
    private Simple_Color mode_background;
    private Simple_Color mode_foreground;
    /**
     * These objects are changed in place (register 26, getAttr), so the references held in bit_on
     * and bit_off see new colors without being reassigned.
     */
    private final Simple_Color background = new Simple_Color();
    private final Simple_Color foreground = new Simple_Color();
    private final Simple_Color attr_background = new Simple_Color();
    private final Simple_Color attr_foreground = new Simple_Color();
    private Simple_Color bit_off;
    private Simple_Color bit_on;
    /**
     * Raw value of each register written through set_data; many derived fields are stored
     * separately, so registers must be written through set_data to keep them in step.
     */
    private final int[] registers = new int[64];
    /**
     * Each int holds one byte; the MemoryMapping objects fold chip addresses onto this array.
     */
    private final int[] ram = new int[0x1_0000];
    /**
     * Bit 0x20 is set from the end of the displayed rows until row 0, and bit 0x40 is set by a
     * light pen trigger; get_status adds 0x80 while idle.
     */
    private int status = 1;
    private boolean busy;
    private boolean singlePixelMode = true;
    private int vertical_sync_width;
    private int horizontal_sync_width;
    private int vertical_adjust_total;
    private int character_total_vertical;
    private int character_shift;
    private int top_scan_line_for_cursor;
    private int bottom_scan_line_for_cursor;
    private int display_start_latch;
    private int cursor_position;
    private int location;
    private int attribute_memory_latch;
    private int char_disp_h;
    private int char_total_h;
    private int character_vertical_size;
    private int underline_pos;
    private int word_count;
    private int block_start;
    private int cursor_rate;
    private int cursorMode;
    private int X_SCROLL;
    /**
     * Pixels per character clock: char_total_h, plus 1 in single-pixel mode.
     */
    private int pixelSize;
    private int registerAddress;
    private boolean drawOFF;
    private MemoryMapping mem;
    /**
     * pixelTables is indexed by [semigraphic][maskIndex]; each 256-entry table maps a byte to a
     * 16-bit pattern with that byte in the high half.
     */
    private int[] pixelTable;
    private final int[][][] pixelTables;
    private int fetchCount;
    private final int[] attributeDataBuffer = new int[256];
    private final int[] gfxDataBuffer = new int[256];
    private boolean refreshDRAM;
    private boolean fetchGFX;
    private boolean fetchATTR;
    private boolean fetchDelay;
    private boolean allowFetch;
    private boolean noGFXFetch;
    private int displayMemoryBaseCSR;
    private int charCount;
    private GFX_mode gfx_mode;
    /**
     * Indexed by register 25 >> 6: 0 plain text, 1 attribute text, 2 bitmap, 3 bitmap with
     * attribute colors.
     */
    private final GFX_mode[] gfx_modes = new GFX_mode[4];
    /**
     * True from display start to display end, and it blocks memory side-work during that span;
     * register 0 and 1 writes clear it when the screen turns off.
     */
    private boolean busyGFX;
    /**
     * Horizontal phase: 0 waits for display start, 1 for display end, 2 for one character after
     * that; 3 idles until the line wraps and resets it to 0.
     */
    private int stage;
    private int stageCompare;
    private final IntegratedCircuit.ClockCycle singlePixel = new IntegratedCircuit.ClockCycle() {
        @Override
        public void execute() {
            // Produces eight pixels per clock call.
            for (int i = 0; i < 8; i++) {
                if (HDispEnable) {
                    // Blanking or drawOFF forces colour 0; otherwise bit 15 of draw_data chooses
                    // between the on and off colours.
                    pixels[pos++] = (hBlankON || drawOFF) ? 0
                            : ((draw_data & 0x8000) == 0x8000) ?
                            bit_on.value : bit_off.value;
                    draw_data = draw_data << 1;
                    if (pos >= nextFetch) {
                        charCount++;
                        charCount = charCount & 0xff;
                        gfx_mode.get_char();
                        // In stage 2, the character loaded after the display end is blanked when
                        // register 27 is zero.
                        if (stage == 2 && registers[27] == 0) {
                            draw_data = 0;
                        }
                        nextFetch = pos + pixelSize;
                        // When the buffer is full, both pending positions become differences from
                        // pos, and paintScreen(true) is given the full buffer.
                        if (nextFetch >= pixels.length) {
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(true);
                        }
                    }
                    // In double-pixel mode stage 2 sets extraPixel, so display ends after one more
                    // pixel instead of at the stage 2 boundary.
                    if (extraPixel) {
                        HDispEnable = extraPixel = false;
                    }
                } else {
                    pixels[pos++] = (hBlankON) ? 0 : background.value;
                }
                // Runs once per character clock, that is, every pixelSize pixels.
                if (pos >= nextChar) {
                    if (character_counter == stageCompare) {
                        switch (stage) {
                            case 0:
                                // Stage 0: the first glyph is pre-shifted so only X_SCROLL + 1 of
                                // its pixels show. With pixelSize 8 and X_SCROLL 0, it shifts by 7
                                // and the next fetch comes 1 pixel later; with X_SCROLL 7 there is
                                // no shift and the next fetch comes 8 pixels later.
                                HDispEnable = screen_on;
                                if (HDispEnable) {
                                    charCount = 0;
                                    gfx_mode.get_char();
                                    draw_data = draw_data << (pixelSize - (X_SCROLL + 1));
                                    nextFetch = pos + X_SCROLL + 1;
                                    busyGFX = true;
                                }
                                // A new prefetch starts only if the previous one has finished;
                                // bitmap mode skips the character fetch, and attributes are
                                // fetched only when register 25 enables them.
                                if (triggerFetch) {
                                    if (!fetchGFX && !fetchATTR) {
                                        fetchGFX = !bit_mode;
                                        fetchATTR = attributeON;
                                        triggerFetch = false;
                                    }
                                }
                                stage++;
                                stageCompare = horizontal_display_end;
                                break;
                            case 1:
                                // Display end moves the row start on by charBaseIncrement. In text
                                // mode allowFetch is then cleared, so this happens once per
                                // character row; in bitmap mode it stays set, so it happens on
                                // every scan line of the row.
                                if (allowFetch) {
                                    displayMemoryBase += charBaseIncrement;
                                    displayMemoryBase = displayMemoryBase & 0xffff;
                                    allowFetch = bit_mode;
                                }
                                // Requests one refresh burst per line, with the length taken from
                                // register 36's low nibble.
                                refreshDRAM = (registers[36] & 0x0f) > 0;
                                busyGFX = false;
                                stage++;
                                stageCompare++;
                                break;
                            case 2:
                                if (singlePixelMode) {
                                    HDispEnable = false;
                                } else {
                                    extraPixel = HDispEnable;
                                }
                                stage++;
                                break;
                        }
                    }
                    // The line ends once the counter passes register 0, so each line is register 0
                    // + 1 characters long.
                    if (character_counter > registers[0]) {
                        character_counter = 0;
                        fetchAttributeReady = fetchGfxReady = false;
                        updateRow();
                        // When interlace_ready was set by the previous line, the row counters step
                        // twice for this line; vertical sync clears interlace_ready.
                        if (interlace_ready) {
                            updateRow();// extra row for interlaced.
                        }
                        interlace_ready = videoInterlace;
                        HDispEnable = false;
                        stage = 0;
                        stageCompare = offset;
                    }
                    // Horizontal sync lasts horizontal_sync_width + 1 character clocks: the count
                    // is checked before the enable below, and sync goes off when the count first
                    // exceeds the width.
                    if (videoOut.videoSignal.hSync.set) {
                        if (++h_sync_count > horizontal_sync_width) {
                            h_sync_count = 0;
                            videoOut.videoSignal.hSync.enable(false);
                        }
                    }
                    if (character_counter == registers[2]) {
                        videoOut.videoSignal.hSync.enable(true);
                        // drawNow is set at the end of vertical sync, so the first horizontal sync
                        // after that hands the finished frame to paintScreen(false).
                        if (drawNow) {
                            raster = videoOut.videoSignal.scanLines;
                            nextChar = pos - nextChar;
                            nextFetch = pos - nextFetch;
                            paintScreen(false);
                            drawNow = false;
                        }
                        if (v_blank_ready) {
                            // Starting at -1 instead of 0 makes the next vertical sync one
                            // updateRow call longer; the lower interlaced field starts at 0.
                            sync_line_count = (videoInterlace && lower_frame) ? 0 : -1;
                            videoOut.videoSignal.vBlank.enable(false);
                            frame_counter++;
                            // With blinking_rate 15, blink toggles on each frame count that is a
                            // multiple of 16.
                            if ((frame_counter & blinking_rate) == 0) {
                                blink_on = !blink_on;
                            }
                            // A cursor_rate of 0 means register 10 chose a steady cursor state, so
                            // it never toggles here.
                            if (cursor_rate > 0 && ((frame_counter & cursor_rate) == 0)) {
                                cursor_on = !cursor_on;
                            }
                            v_blank_ready = false;
                        }
                    }
                    // Blanking is cleared at register 34 and set at register 35; the set comes
                    // second, so it wins if both registers hold the same value.
                    hBlankON &= character_counter != registers[34];
                    hBlankON |= character_counter == registers[35];
                    character_counter++;
                    character_counter = character_counter & 0xff;
                    nextChar = pos + pixelSize;
                    if (nextChar >= pixels.length) {
                        nextChar = pos - nextChar;
                        nextFetch = pos - nextFetch;
                        paintScreen(true);
                    }
                }
            }
            // Side-work runs only outside the drawn span, one step per eight pixels, in priority
            // order; CPU transfers therefore wait until refresh and fetches are done.
            if (!busyGFX) {
                if (refreshDRAM) {
                    refreshDRAM();
                } else if (fetchDelay) {
                    fetchDelay();
                } else if (fetchGFX) {
                    fetchGFX();
                } else if (fetchATTR) {
                    fetchAttr();
                } else if (busy) {
                    transfer();
                }
            }
        }

    };
    /**
     * Runs singlePixel on every second call, halving the pixel rate to match the 8 MHz dot clock
     * reported when singlePixelMode is false.
     */
    private final IntegratedCircuit.ClockCycle doublePixel = new IntegratedCircuit.ClockCycle() {
        @Override
        public void execute() {
            // The assignment toggles execute and then tests it, so only alternate calls get
            // through.
            if (execute = !execute) {
                singlePixel.execute();
            }
        }
    };
    /**
     * characterP and attributeP are the prefetch read pointers; displayMemory is the bitmap row
     * start, which updateRow copies from displayMemoryBase on each line.
     */
    private int characterP;
    private int attributeP;
    private int displayMemory;
    private int displayMemoryBase;
    /**
     * Set at a row boundary so get_char copies each buffered entry into the current-row arrays the
     * first time it is used; cleared at each line end, so copying happens only on the row's first
     * line.
     */
    private boolean fetchAttributeReady;
    private boolean fetchGfxReady;
    /**
     * Toggles every frame while interlace_on is set; when set without videoInterlace, the vertical
     * adjust gains one line.
     */
    private boolean even;
    private boolean interlace_ready;
    /**
     * Set when the start latch must be applied later, in incrementRowCounter, on the first line of
     * row 1.
     */
    private boolean set_latches;
    private boolean setAttribute;
    private boolean bit_mode;
    private boolean screen_on;
    private boolean fetchAttributeON;
    private boolean attributeON;
    /**
     * Uses the base mapping, in which bit 14 of the address is dropped.
     */
    private final MemoryMapping KB16 = new MemoryMapping();
    /**
     * Maps all 16 address bits directly onto ram.
     */
    private final MemoryMapping KB64 = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[address & 0xffff];
        }

        @Override
        void setByte(int address, int data) {
            ram[address & 0xffff] = data;
        }


    };
    /**
     * Moves bits 8 to 13 up by one and forces 0x8100; for example, 0x1234 maps to 0xA534.
     */
    private final MemoryMapping KB1616 = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[((address & 0x3f00) << 1) | (address & 0xff) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            ram[((address & 0x3f00) << 1) | (address & 0xff) | 0x8100] = data;
        }
    };
    /**
     * Forces 0x8100 onto the address, so 0x0012 maps to 0x8112.
     */
    private final MemoryMapping KB1664 = new MemoryMapping() {
        @Override
        int getByte(int address) {
            return ram[(address & 0xffff) | 0x8100];
        }

        @Override
        void setByte(int address, int data) {
            ram[(address & 0xffff) | 0x8100] = data;
        }
    };

    public MOS8563(PLA memory, MasterClock clock) {
        super(new String[]{"vdc_deft"}, clock);

        // Create lookup table for intercharacter masking
        final int[] interCharacterMaskTable = new int[]{0x0000, 0x8000, 0xC000, 0xE000, 0xF000, 0xF800, 0xFC00, 0xFE00, 0xFF00};
        // Table 0 is all zero. Tables 1 to 8 keep the leftmost i pixels, and the semigraphic
        // variant fills every pixel to the right when the last kept pixel is on. Example for i =
        // 3: mask 0xE000, semiBit 0x2000, byte 0xA0 gives 0xA000 plain and 0xBFFF semigraphic.
        pixelTables = new int[2][16][];
        int[] noData = new int[256];
        int[] noInter = new int[256];
        for (int i = 0; i < 256; i++) {
            noInter[i] = i << 8;
            noData[i] = 0;
        }
        pixelTables[0][0] = pixelTables[1][0] = noData;
        for (int i = 1; i < 9; i++) {
            int interCharacterMask = interCharacterMaskTable[i];
            int semiMask = interCharacterMask ^ 0xffff;
            int semiBit = semiMask + 1;
            int[] inter = pixelTables[0][i] = new int[256];
            int[] semi = pixelTables[1][i] = new int[256];
            for (int j = 0; j < 256; j++) {
                inter[j] = semi[j] = noInter[j] & interCharacterMask;
                if (((semi[j]) & semiBit) == semiBit) {
                    semi[j] |= semiMask;
                }
            }
        }
        // Tables 9 to 15 pass the byte through unmasked in the high half.
        for (int i = 9; i < 16; i++) {
            pixelTables[0][i] = pixelTables[1][i] = noInter;
        }

        this.memory = memory;
        model = new Video_chip_model(600, 256, 8) {
            @Override
            public int getDotClock() {
                // Evaluated at call time, so it follows later changes to register 25.
                return singlePixelMode ? 16_000_000 : 8_000_000;
            }

            @Override
            public int get_frequency() {
                return 2_000_000;
            }
        };
        bit_on = mode_foreground = foreground;
        bit_off = mode_background = background;
        allowDynamicResize = true;
        gfx_modes[0] = gfx_mode = new GFX_mode();
        gfx_modes[1] = new MC_TEXT();
        gfx_modes[2] = new BM_mode();
        gfx_modes[3] = new BM_MC_Mode();
        // Selects a memory mapping before reset writes register 28.
        enableRamExpansion(true);
    }

    /**
     * Copies the start latch into the row start. In interlaced bitmap mode, it also skips
     * (character_total_vertical + 1) >> 1 row widths; with height 7 and increment 80 that is 320
     * bytes.
     */
    private void setLatches() {
        set_latches = false;
        displayMemoryBase = display_start_latch;
        if (bit_mode && videoInterlace) {
            displayMemoryBase += ((character_total_vertical + 1) >> 1) * charBaseIncrement;
            displayMemoryBase &= 0xffff;
        }
    }

    /**
     * Called once per line, or twice in video interlace. It steps the character line within the
     * row, and at each row boundary it reloads pointers, fetch flags and buffers; it also steps
     * the screen row through incrementRowCounter and counts vertical sync lines.
     */
    private void updateRow() {
        if (char_line_count == nextCheck) {
            char_line_count = 0;
            // After the last displayed row, the read pointers are reloaded for the next frame; in
            // bitmap mode outside the lower field, only attributeP is stepped back one row width.
            if (character_row_count == vertical_displayed) {
                if (!lower_frame && bit_mode) {
                    attributeP -= charBaseIncrement;
                } else {
                    // Bitmap mode on the row's last screen line defers the latch to
                    // incrementRowCounter; otherwise it is applied now.
                    if (bit_mode && screen_line_count == character_total_vertical) {
                        set_latches = true;
                    } else {
                        setLatches();
                    }
                    characterP = display_start_latch;
                    if (bit_mode) {
                        attributeP = attribute_memory_latch + alstart;
                        alstart = 0;
                    } else {
                        setAttribute = true;
                    }
                    char_adjuster = character_base_address;
                    // The alternate font starts 0x2000 above the base for heights over 15 lines
                    // and 0x1000 above otherwise; MC_TEXT selects it with attribute bit 8.
                    char_adjuster_att = character_base_address + (character_total_vertical > 15 ? 0x2000 : 0x1000);
                }
            }
            if (screen_row_count <= vertical_displayed) {
                displayMemoryBaseCSR = displayMemoryBase;
            }

            fetchAttributeReady = fetchAttributeON;
            fetchGfxReady = true;
            fetchAttributeON = attributeON;
            // At row 0 the whole buffers, entries 0 to register 1, are copied at once instead of
            // entry by entry.
            if (character_row_count == 0) {
                for (int i = 0; i <= registers[1]; i++) {
                    gfxData[i] = gfxDataBuffer[i];
                    if (attributeON) {
                        attributeData[i] = attributeDataBuffer[i];
                    }
                }
                noGFXFetch = false;
                displayMemoryBaseCSR = displayMemoryBase;
            }
            // triggerFetch also fires when the row equals vertical_displayed, right after the
            // pointers were reloaded, so the buffers receive the next frame's first row.
            allowFetch = character_row_count < vertical_displayed;
            triggerFetch = allowFetch || character_row_count == vertical_displayed;
            character_row_count++;
            character_row_count &= 0xff;
        } else {
            char_line_count++;
            char_line_count &= 0x1f;
        }

        if (screen_line_count == nextCheck) {
            screen_line_count = 0;

            incrementRowCounter();

            if (set_latches && screen_row_count == 1 && char_line_count == 0) {
                setLatches();
            }
        } else {
            // This counter runs separately from char_line_count and wraps after 32.
            if (++screen_line_count > 32) {
                screen_line_count = 0;
            }
        }
        // Vertical sync lasts until sync_line_count reaches vertical_sync_width; the end of sync
        // arms v_blank_ready and drawNow for the next horizontal sync.
        if (v_blank) {
            if (sync_line_count++ == vertical_sync_width) {
                v_blank = false;
                interlace_ready = false;
                v_blank_ready = true;
                drawNow = true;
            }
            sync_line_count &= 0x1f;
        }
        displayMemory = displayMemoryBase;
        nextCheck = character_total_vertical;
    }

    /**
     * Steps the screen row on each row boundary and handles the display end (vertical_displayed),
     * the vertical total (register 4) with its adjust lines (register 5), and the vertical sync
     * position (register 7).
     */
    private void incrementRowCounter() {
        if (screen_row_count == vertical_displayed) {
            status |= 0x20;
            screen_on = false;
            noGFXFetch = true;
        }
        // Row 0 clears status bit 0x20, and the screen turns on only if register 0 is larger than
        // register 1.
        if (screen_row_count == 0) {
            if (nextCheck > 0) {
                status &= 0xdf;
                screen_on = (registers[0] > registers[1]);
            }
        }
        if (screen_row_count >= registers[4]) {
            // With register 5 = 5 and no interlace, adjust is 4, so screen_line_count starts 4
            // below nextCheck and the extra row lasts 5 lines. A negative adjust wraps the frame
            // at once.
            int adjust = vertical_adjust_total - 1 + ((interlace_on && vertical_adjust_total > 0) ? -1 : 0);
            if (even && !videoInterlace) {
                adjust++;
            }

            // The adjust row runs only once, since the row number then exceeds register 4 and the
            // next pass takes the frame wrap.
            if (adjust >= 0 && screen_row_count <= registers[4]) {
                screen_line_count = nextCheck - adjust;
                screen_row_count++;
            } else {
                // Frame wrap: registers 6 and 9 are latched here, and the character line starts at
                // register 24's low five bits.
                screen_row_count = 0;

                character_row_count = 0;
                lower_frame ^= videoInterlace;
                even ^= interlace_on;
                char_line_count = registers[24] & 0x1f;
                fetchGfxReady = true;
                fetchAttributeReady = fetchAttributeON;

                vertical_displayed = registers[6];
                set_character_total_vertical(registers[9] & 0x1f);
            }
        } else {
            screen_row_count++;
        }
        if (screen_row_count == registers[7]) {
            v_blank = true;
            videoOut.videoSignal.vBlank.enable(true);
        }
    }

    /**
     * Heights over 15 use 32 bytes per glyph (shift 5), otherwise 16 (shift 4); the font base
     * keeps register 28's top two or three bits. For example, 0x20 with shift 4 gives 0x2000.
     */
    private void set_character_total_vertical(int value) {
        character_total_vertical = value;
        character_shift = (character_total_vertical > 15) ? 5 : 4;
        character_base_address = ((registers[28] & (character_shift == 5 ? 0xc0 : 0xe0)) << 8);
    }

    /**
     * Stores the value at registerAddress, then updates the fields derived from that register.
     */
    public void set_data(int data) {
        registers[registerAddress] = data;
        switch (registerAddress) {
            case 0:
                hBlankON &= registers[34] < data;
                // Register 0 or 1 writes turn the screen off once the total no longer exceeds the
                // displayed count, which also stops busyGFX.
                screen_on &= data > registers[1];
                busyGFX &= screen_on;
                if (stage == 3) {
                    stageCompare = data + 1;
                }
                break;
            case 1:
                charBaseIncrement = data + registers[27];
                horizontal_display_end = data + offset - 1;
                if (stage == 1) {
                    stageCompare = horizontal_display_end;
                }
                screen_on &= (registers[0] > data);
                busyGFX &= screen_on;
                characterBufferOverflow = data > 82;
                if (characterBufferOverflow) {
                    cboNumber = data - 41;
                }
                break;
            case 3:
                vertical_sync_width = data >> 4;
                horizontal_sync_width = data & 0x0f;
                break;
            case 4:
                // Register 4 sets vertical_displayed directly only while the character height is
                // zero.
                if (character_total_vertical == 0) {
                    vertical_displayed = (data - 1) & 0xff;
                }
                break;
            case 5:
                vertical_adjust_total = data & 0x1f;
                break;
            case 8:
                // Flipping bit 0 toggles interlace_on and starts on the lower field;
                // videoInterlace needs both low bits set.
                if (interlace_on ^ ((data & 0x01) == 1)) {
                    lower_frame = true;
                    interlace_on = !interlace_on;
                    even = interlace_on;
                }
                videoInterlace = (data & 0x03) == 0x03;
                break;
            case 9:
                int newCTH = data & 0x1f;
                // A height change during displayed rows (status bit 0x20 clear) adjusts the row
                // bookkeeping, depending on whether the current line is the row's last or the new
                // height is zero; in the blanked area it is applied only on the first line of the
                // row after the display.
                if (character_total_vertical != newCTH) {
                    if ((status & 0x20) == 0) {
                        if (screen_line_count == character_total_vertical) {
                            if (character_total_vertical == 0) {
                                alstart = 3;
                                vertical_displayed = registers[(screen_row_count < registers[6]) ? 6 : 4];
                            } else {
                                vertical_displayed = (registers[4] - 1) & 0xff;
                                alstart = -registers[1];
                            }
                        } else {
                            if (newCTH == 0) {
                                if (character_total_vertical > 1) {
                                    displayMemoryBase += charBaseIncrement;
                                }
                                vertical_displayed = (registers[4] - 1) & 0xff;
                                incrementRowCounter();
                            }
                        }
                        set_character_total_vertical(newCTH);
                    } else {
                        if (screen_row_count == vertical_displayed + 1) {
                            if (screen_line_count == 0) {
                                set_character_total_vertical(newCTH);
                            }
                        }
                    }
                }
                break;
            case 10:
                top_scan_line_for_cursor = data & 0x1f;
                setCursorMode();
                // Bits 5 and 6 select the cursor: steady on, steady off, or blinking every 8 or 16
                // frames.
                switch ((data & 0x60) >> 5) {
                    case 0 -> {
                        cursor_rate = 0;
                        cursor_on = true;
                    }
                    case 1 -> {
                        cursor_rate = 0;
                        cursor_on = false;
                    }
                    case 2 -> cursor_rate = 7;
                    case 3 -> cursor_rate = 15;
                }
                break;
            case 11:
                bottom_scan_line_for_cursor = data & 0x1f;
                setCursorMode();
                break;
            case 12:
                display_start_latch = (data << 8) | (display_start_latch & 0x00ff);
                break;
            case 13:
                display_start_latch = (display_start_latch & 0xff00) | data;
                break;
            case 14:
                cursor_position = (data << 8) | (cursor_position & 0x00ff);
                break;
            case 15:
                cursor_position = (cursor_position & 0xff00) | data;
                break;
            case 18:
                location = (data << 8) | (location & 0x00ff);
                // Setting the update address starts mode 9, which reads the byte there into
                // locationValue for a later register 31 read.
                if (!busy) {
                    busy = true;
                    transferMode = 9;
                }
                break;
            case 19:
                location = (location & 0xff00) | data;
                if (!busy) {
                    busy = true;
                    transferMode = 9;
                }
                break;
            case 20:
                attribute_memory_latch = (data << 8) | (attribute_memory_latch & 0x00ff);
                break;
            case 21:
                attribute_memory_latch = (attribute_memory_latch & 0xff00) | data;
                break;
            case 22:
                char_disp_h = data & 0x0f;
                char_total_h = data >> 4;
                setInterCharacterMask();
                break;
            case 23:
                character_vertical_size = data & 0x1f;
                break;
            case 24:
                blinking_rate = ((data & 0x20) == 0x20) ? 15 : 7;
                set_pen();
                break;
            case 25:
                X_SCROLL = data & 0x0f;
                singlePixelMode = (data & 0x10) == 0;
                clockCycle = singlePixelMode ? singlePixel : doublePixel;
                attributeON = (data & 0x40) == 0x40;
                // When bit 7 changes, the current pointer is handed between characterP and
                // displayMemory so the read position carries over into the new mode.
                if (bit_mode ^ (data & 0x80) == 0x80) {
                    bit_mode = !bit_mode;
                    if (bit_mode) {
                        displayMemory = characterP;
                    } else {
                        characterP = displayMemory;
                    }
                }
                bit_mode = (data & 0x80) == 0x80;

                // Modes 1 and 3 take the foreground from attributes; only mode 3 takes the
                // background from attributes.
                int mode = data >> 6;
                mode_foreground = (mode & 1) == 0 ? foreground : attr_foreground;
                mode_background = (mode == 3) ? attr_background : background;
                gfx_mode = gfx_modes[mode];
                set_pen();
                setInterCharacterMask();
                break;
            case 26:
                background.value = data & 0x0f;
                foreground.value = data >> 4;
                break;
            case 27:
                charBaseIncrement = registers[1] + data;
                break;
            case 28:
                character_base_address = ((data & (character_shift == 5 ? 0xc0 : 0xe0)) << 8);
                setVDCMemoryBank();
                break;
            case 29:
                underline_pos = data & 0x1f;
                break;
            case 30:
                // A count of 0 means 256; register 24 bit 7 chooses a copy (mode 1) instead of a
                // fill (mode 0).
                word_count = data == 0 ? 256 : data;
                if (!busy) {
                    busy = true;
                    transferMode = (registers[24] & 0x80) == 0x80 ? 1 : 0;
                }
                break;
            case 31:
                this.data = data;
                if (!busy) {
                    busy = true;
                    // A data write stores one byte at location, advances it, and then reads the
                    // next byte back.
                    transferMode = 10;
                }
                break;
            case 32:
                block_start = (data << 8) | (block_start & 0x00ff);
                break;
            case 33:
                block_start = (block_start & 0xff00) | data;
                break;
            case 34:
                hBlankON &= data < registers[0];
                break;
        }
    }

    /**
     * Latches the beam position and sets status bit 0x40; LPX wraps by register 0. For example,
     * with register 0 = 126 and counter 125, 125 + 7 = 132 gives 6.
     */
    public void trigger_lp(boolean state) {
        if (state) {
            status |= 0x40;
            LPX = character_counter + offset;
            LPY = character_row_count;
            if (char_line_count == character_total_vertical) {
                LPY++;
            }
            if (LPX > registers[0]) {
                LPX -= registers[0];
            }
        }
    }

    /**
     * One step per call. Fill mode writes data and counts down; copy alternates a read from
     * block_start with a write. When word_count reaches zero the mode goes 7, 8, 9, and mode 9
     * reads the byte at location and clears busy. A fill of 2 takes five calls.
     */
    private void transfer() {
        switch (transferMode) {
            case 2:
                transferMode = 1;// fall through
            case 0:
                if (--word_count <= 0) {
                    transferMode = 7;
                }
                mem.setByte(location, data);
                location++;
                location &= 0xffff;
                break;
            case 1:
                data = mem.getByte(block_start);
                block_start++;
                block_start &= 0xffff;
                transferMode++;
                break;
            case 9:
                locationValue = mem.getByte(location);
                busy = false;
                break;
            case 10:
                // A single write stores the byte, then shares mode 11's advance and ends with the
                // mode 9 read.
                mem.setByte(location, data);// fall through
            case 11:
                location++;
                location &= 0xffff;
                transferMode = 8;
                break;
            case 7:
            case 8:
                transferMode++;
                break;
        }
    }

    class GFX_mode {

        void get_char() {
            int g = getGFXData();
            // Lines below register 23's size draw blank, as does everything while noGFXFetch is
            // set.
            draw_data = (noGFXFetch || character_vertical_size < char_line_count) ? 0 : pixelTable[mem.getByte((g << character_shift) + char_line_count + char_adjuster)];
            if (checkCursor()) {
                draw_data = draw_data ^ 0xffff;
            }
        }

        /**
         * Compares cursor_position with the row start plus the column. Mode 0 covers top to bottom
         * - 1, mode 1 only the top line, and mode 2 wraps around outside that range.
         */
        boolean checkCursor() {
            if (cursor_on && cursor_position == displayMemoryBaseCSR + cboOffset()) {
                return switch (cursorMode) {
                    case 1 -> char_line_count == top_scan_line_for_cursor;
                    case 2 -> char_line_count >= top_scan_line_for_cursor || char_line_count < bottom_scan_line_for_cursor;
                    default -> char_line_count >= top_scan_line_for_cursor && char_line_count < bottom_scan_line_for_cursor;
                };
            } else {
                return false;
            }
        }

        /**
         * The low nibble becomes the foreground; the high nibble goes into attr_background, where
         * MC_TEXT also reads it as flag bits.
         */
        void getAttr() {
            if (fetchAttributeReady) {
                attributeData[charCount] = attributeDataBuffer[charCount];
            }
            int attr = attributeData[charCount];
            attr_foreground.value = attr & 0x0f;
            attr_background.value = attr >> 4;
        }

        int getGFXData() {
            if (fetchGfxReady) {
                gfxData[charCount] = gfxDataBuffer[charCount];
            }
            return gfxData[charCount];
        }
    }

    /**
     * For example, register 1 = 90 gives cboNumber 49, so column 45 is matched as 86.
     */
    private int cboOffset() {
        return (characterBufferOverflow && charCount > 40 && charCount < cboNumber) ? charCount + 41 : charCount;
    }

    /**
     * Attribute flags: bit 1 blinks, bit 2 underlines on the underline_pos line, bit 4 reverses,
     * bit 8 picks the alternate font.
     */
    private class MC_TEXT extends GFX_mode {

        @Override
        public void get_char() {
            getAttr();
            int g = getGFXData();
            if (noGFXFetch || character_vertical_size < char_line_count || (blink_on && ((attr_background.value & 1) == 1))) {
                draw_data = 0;
            } else if ((attr_background.value & 2) == 2 && char_line_count == underline_pos) {
                draw_data = 0xffff;
            } else {
                draw_data = pixelTable[mem.getByte((g << character_shift) + char_line_count + (((attr_background.value & 8) == 8) ? char_adjuster_att : char_adjuster))];
            }

            // The XOR means reverse video and the cursor cancel each other out.
            if (((attr_background.value & 4) == 4) ^ checkCursor()) {
                draw_data = draw_data ^ 0xffff;
            }
        }
    }

    /**
     * Bitmap: each byte is read directly from the row start plus the column.
     */
    private class BM_mode extends GFX_mode {

        @Override
        void get_char() {
            draw_data = (noGFXFetch || character_vertical_size < char_line_count) ? 0 : pixelTable[mem.getByte(displayMemory + charCount)];
        }

    }

    private class BM_MC_Mode extends BM_mode {
        @Override
        public void get_char() {
            super.get_char();
            getAttr();
        }
    }

    /**
     * fetchCount is 0 when a fetch ends, so this idle step always ends after one call.
     */
    private void fetchDelay() {
        if (++fetchCount >= 0) {
            fetchCount = 0;
            fetchDelay = false;
        }
    }

    /**
     * Reads one byte per call, register 1 + 1 bytes per row, then skips register 27 bytes. In text
     * mode, attributeP is latched after the first row fetch.
     */
    private void fetchGFX() {
        gfxDataBuffer[fetchCount] = mem.getByte(characterP);
        if (++fetchCount > registers[1]) {
            fetchCount = 0;
            fetchGFX = false;
            fetchDelay = true;
            characterP += registers[27];
            if (setAttribute) {
                attributeP = attribute_memory_latch;
                setAttribute = false;
            }
        } else {
            characterP++;
        }
        characterP &= 0xffff;
        // From count 83 on, the byte just stored is also copied 41 entries lower; for example,
        // index 84 goes to 43.
        if (fetchCount >= 83) {
            gfxDataBuffer[fetchCount - 42] = gfxDataBuffer[fetchCount - 1];
        }
    }

    private void fetchAttr() {
        attributeDataBuffer[fetchCount] = mem.getByte(attributeP);
        if (++fetchCount > registers[1]) {
            fetchCount = 0;
            fetchATTR = false;
            fetchDelay = true;
            attributeP += registers[27];
        } else {
            attributeP++;
        }
        attributeP &= 0xffff;
        if (fetchCount >= 83) {
            attributeDataBuffer[fetchCount - 42] = attributeDataBuffer[fetchCount - 1];
        }
    }

    /**
     * Consumes register 36's low nibble in calls, one per call.
     */
    private void refreshDRAM() {
        if (++refreshDRAMCount >= (registers[36] & 0x0f)) {
            refreshDRAMCount = 0;
            refreshDRAM = false;
        }
    }

    /**
     * Bit 0x80 reads as set while no transfer is pending.
     */
    public int get_status() {
        return status | (busy ? 0 : 0x80);
    }

    public int get_data() {
        if (registerAddress > 36) {
            return 0xff;
        }

        return switch (registerAddress) {
            // Returns the prefetched byte and starts mode 11, which advances location and then
            // reads the next byte.
            case 31 -> {
                if (!busy) {
                    busy = true;
                    transferMode = 11;
                }
                yield data = locationValue;
            }
            case 17 -> {
                status &= 0xbf;// Reset light pen LX;
                yield LPX;
            }
            case 16 -> {
                status &= 0xbf;// Reset light pen LY;
                yield LPY;
            }
            case 18 -> location >> 8;
            case 19 -> location & 0xff;
            default -> registers[registerAddress] | registerUnusedBits[registerAddress];
        };
    }

    public void setAddress(int address) {
        registerAddress = address;
    }

    @Override
    public String get_name() {
        return ("vdc");
    }

    public void enableRamExpansion(boolean set) {
        VDCRamExpansion = set;
        setVDCMemoryBank();
    }

    /**
     * Selects the memory mapping from the RAM expansion setting and the 64k bit (0x10) of register 28.
     */
    private void setVDCMemoryBank() {
        // Register 28 bit 0x10 chooses the full-range mapping of each pair.
        if (VDCRamExpansion) {
            mem = ((registers[28] & 0x10) == 0x10) ? KB64 : KB16;
        } else {
            mem = ((registers[28] & 0x10) == 0x10) ? KB1664 : KB1616;
        }
    }

    private void set_pen() {
        if ((registers[24] & 0x40) == 0x40) {
            bit_on = mode_background;
            bit_off = mode_foreground;
        } else {
            bit_on = mode_foreground;
            bit_off = mode_background;
        }
    }

    private void setCursorMode() {
        // Equal top and bottom lines mean a one-line cursor; a top above the bottom wraps the
        // cursor.
        if (top_scan_line_for_cursor < bottom_scan_line_for_cursor) {
            cursorMode = 0;
        } else if (top_scan_line_for_cursor == bottom_scan_line_for_cursor) {
            cursorMode = 1;
        } else {
            cursorMode = 2;
        }
    }

    /**
     * Chooses the glyph mask from X_SCROLL and registers 22 and 25. For example, in single-pixel
     * mode with both widths 7 and X_SCROLL 0, pixelSize is 8 and the mask keeps 7 pixels. When
     * X_SCROLL reaches pixelSize, drawOFF blanks the display.
     */
    private void setInterCharacterMask() {
        int maskIndex;
        pixelSize = char_total_h + (singlePixelMode ? 1 : 0);
        boolean semiGraphicSet = (registers[25] & 0x20) == 0x20;
        if (drawOFF = X_SCROLL >= pixelSize) {
            maskIndex = 0;
        } else if (X_SCROLL == char_disp_h) {
            maskIndex = semiGraphicSet ? 15 : 0;
        } else if (char_total_h == char_disp_h + (singlePixelMode ? 0 : 1)) {
            maskIndex = pixelSize - (1 + X_SCROLL);
        } else if (char_total_h == char_disp_h) {
            maskIndex = pixelSize - X_SCROLL;
            semiGraphicSet = true;
        } else if (char_total_h < char_disp_h) {
            maskIndex = 15;
        } else if (X_SCROLL >= char_disp_h) {
            maskIndex = pixelSize - (X_SCROLL - char_disp_h);
        } else {
            maskIndex = char_disp_h - X_SCROLL;
        }
        pixelTable = pixelTables[semiGraphicSet ? 1 : 0][maskIndex];
    }

    @SuppressWarnings("ImplicitArrayToString")
    @Override
    public void snapshot() {
        registerAddress = snapshot(1, registerAddress);
        snapshot(registers);
        snapshot(ram);
        // When snapshot_mode is 1, each register is written back through set_data so the derived
        // fields match; registerAddress is restored afterwards.
        if (module.snapshot_mode == 1) {
            int address = registerAddress;
            for (int r = 0; r < registers.length; r++) {
                registerAddress = r;
                set_data(registers[r]);
            }
            registerAddress = address;
        }
    }

    @Override
    public int hSyncOffset() {
        return singlePixelMode ? 26 : 13;
    }

    @Override
    public void reset() {
        pixelTable = pixelTables[0][0];
        int v = 0xff;
        // Fills RAM with alternating 0xff and 0x00 bytes.
        for (int i = 0; i < ram.length; i++) {
            ram[i] = v;
            v = v ^ 0xff;
        }
        lower_frame = true;
        for (int i = 0; i < VDCRegisterDefaults.length; i++) {
            registerAddress = i;
            set_data(VDCRegisterDefaults[i]);
        }
        // These fields are set after the register writes, which would otherwise leave them
        // depending on earlier state.
        busy = false;
        data = 0xc2;
        locationValue = 0xc2;
        LPY = 1;
        LPX = 94;
        character_total_vertical = 31;
        vertical_displayed = 0xff;
        stage = 0;
        stageCompare = offset;
    }

    class MemoryMapping {

        int getByte(int address) {
            return ram[((address & 0x3f00) << 1) | (address & 0x80ff)];
        }

        void setByte(int address, int data) {
            ram[((address & 0x3f00) << 1) | (address & 0x80ff)] = data;
        }
    }

    /**
     * Dumps 64 bytes through the current mapping as 8 lines, each with hex values and bit
     * patterns.
     */
    public String mem(int start) {
        StringBuilder t = new StringBuilder();
        for (int i = start; i < start + 64; i += 8) {
            t.append("\n").append(hex(4, i)).append(":");
            StringBuilder bitmap = new StringBuilder();
            for (int j = 0; j < 8; j++) {
                t.append(hex(2, mem.getByte(i + j))).append(" ");
                bitmap.append(bool(8, mem.getByte(i + j), 0)).append(" ");
            }
            t.append(bitmap);
        }
        return t + "\n";
    }

    @Override
    public String getScreenCharacters() {
        int horizontal_displayed = registers[1];
        int start = display_start_latch;
        // This reads from the start latch through the bank mapping, as the chip reads its screen.
        int end = start + horizontal_displayed * vertical_displayed;
        StringBuilder s = new StringBuilder(horizontal_displayed * vertical_displayed);
        for (int i = start; i < end; i += horizontal_displayed) {
            // Spaces are only emitted before a later non-space, so trailing spaces in each row are
            // dropped.
            int spaces = 0;
            for (int j = i; j < i + horizontal_displayed; j++) {
                char c = cbmToAscii(mem.getByte(j));
                if (c == ' ') {
                    spaces++;
                } else {
                    for (; spaces > 0; spaces--) {
                        s.append(' ');
                    }
                    s.append(c);
                }
            }
            s.append('\n');
        }
        return s.toString();
    }

    public String stat() {
        StringBuilder t = new StringBuilder("\n");
        for (int i = 0; i < 16; i++) {
            t.append(hex(2, registers[i])).append(" ");
        }
        t.append("\n");
        for (int i = 16; i < 32; i++) {
            t.append(hex(2, registers[i])).append(" ");
        }
        t.append("\n");
        for (int i = 32; i < 38; i++) {
            t.append(hex(2, registers[i])).append(" ");
        }
        t.append("\n\n\n");
        // The computed frame height is (register 4 + 1) times (height + 1) plus the adjust,
        // followed by the counters.
        t.append("Calculated scan lines=").append(((registers[4] + 1) * (character_total_vertical + 1) + vertical_adjust_total)).append(screen_row_count).append(",")
         .append(screen_line_count).append(",").append(character_row_count).append(",")
         .append(char_line_count).append(" ").append(refreshDRAMCount).append(",").append(fetchCount)
         .append(",").append(word_count).append(",").append(busyGFX)
         .append(" ").append(character_counter).append(",").append(pos).append(",").append(nextChar).append(",")
         .append(nextFetch);
        return t.toString();
    }

}
