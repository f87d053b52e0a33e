package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import portal.Started;
import portal.Z64K;

/**
 * The C128 started as a user starts it, on a small KERNAL made here: the Z80 hands over, the 8502
 * waits for a typed key and runs the program at $1300.
 */
class C128Test {
    private static Z64K z;
    private static C128PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        // One machine and its KERNAL are shared by all tests; each test starts from the reset in
        // @BeforeEach.
        z = Started.machine("c128");
        pla = ((StartC128) z.computer).c128pla;
        int[] kernal = new int[0x4000];
        // the Z80's, seen by it at $0000: DI; LD BC,$D505; LD A,$B1; OUT (C),A; JR $
        put(kernal, 0x1000, 0xf3, 0x01, 0x05, 0xd5, 0x3e, 0xb1, 0xed, 0x79, 0x18, 0xfe);
        // the 8502's at $E000: its port $2F/$33 (the VIC sees the character ROM); LDA #10;
        // STA $0A20 (buffer limit); wait for a key in $D0; JMP $1300
        put(kernal, 0x2000, 0xa9, 0x2f, 0x85, 0x00, 0xa9, 0x33, 0x85, 0x01, 0xa9, 0x0a, 0x8d, 0x20, 0x0a,
                0xa5, 0xd0, 0xf0, 0xfc, 0x4c, 0x00, 0x13);
        kernal[0x3ffd] = 0xe0;
        pla.updateRom(8, kernal);
        int[] chargen = new int[0x1000];
        // Character ROM byte 8 is set, so a VIC read at $1008 can show the character ROM is mapped
        // there.
        chargen[8] = 0x3c;
        pla.updateRom(7, chargen);
    }

    private static void put(int[] image, int at, int... bytes) {
        System.arraycopy(bytes, 0, image, at, bytes.length);
    }

    @BeforeEach
    void reset() {
        pla.reset(true);
        // Enough cycles for the Z80 to hand over and for the 8502 to reach its key-wait loop.
        Started.cycles(z, 4000);
    }

    /** A bus access as the 8502 makes it: I/O on the 1 MHz phase, where it completes. */
    private static void write(int address, int value) {
        // Forces an odd tick, so I/O is accessed on the phase where it completes.
        pla.clock.tick |= 1;
        pla.cpu.AB = address;
        pla.data = value;
        pla.memoryBank.setByte();
    }

    private static int read(int address) {
        pla.clock.tick |= 1;
        pla.cpu.AB = address;
        pla.memoryBank.getByte();
        return pla.data;
    }

    @Test
    void z80HandsOverAndThe8502RunsALoadedProgram() {
        assertSame(pla.mos6510, pla.cpu);
        assertTrue(pla.second_screen.isEnabled());
        assertEquals(0x2f, pla.mos6510.ddr);
        pla.memoryBank.getGFXByte(0x1008);
        assertEquals(0x3c, pla.data);
        // LDA #$42; STA $0400; INC $D020; JMP $1308
        pla.loadfile(new byte[]{0x00, 0x13, (byte) 0xa9, 0x42, (byte) 0x8d, 0x00, 0x04, (byte) 0xee, 0x20,
                (byte) 0xd0, 0x4c, 0x08, 0x13}, true, 0, true);
        // A non-zero $D0 releases the KERNAL's wait loop, so the 8502 jumps to $1300.
        assertEquals(5, pla.ram[0xd0]);
        assertEquals('R', pla.ram[0x34a]);
        Started.cycles(z, 2000);
        assertEquals(0x42, pla.ram[0x400]);
        // The border starts at 0, and one INC makes its low nibble 1.
        assertEquals(1, pla.vicii.getByte(0x20) & 15);
        // JMP $1308 jumps to itself, so the 8502 stays at $1308.
        assertEquals(0x1308, pla.mos6510.currentInstructionPC);
    }

    @Test
    void mmuConfigurationAndPresets() {
        int basic = read(0x4000), kernal = read(0xe000);
        write(0x4000, 0x11);
        // $3E in $FF00 must also read back at $D500.
        write(0xff00, 0x3e); // RAM everywhere, I/O kept
        assertEquals(0x11, read(0x4000));
        assertEquals(0x3e, read(0xd500));
        write(0xd503, 0x00); // preset C: the ROMs
        write(0xff03, 0xaa); // any value loads it
        assertEquals(basic, read(0x4000));
        assertEquals(kernal, read(0xe000));
        assertEquals(0, read(0xff00));
        assertEquals(0, read(0xff03));
        // $D505: bits 1-2 read 1, bit 7 is 0 while 40/80 is down (the Z80 set bit 7)
        assertEquals(0x86, read(0xd505) & 0x86);
        pla.keyboard.keyPressed(new KeyEvent(z.frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SCROLL_LOCK,
                KeyEvent.CHAR_UNDEFINED));
        assertEquals(0, read(0xd505) & 0x80);
        pla.keyboard.keyPressed(new KeyEvent(z.frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SCROLL_LOCK,
                KeyEvent.CHAR_UNDEFINED));
        // the monitor's z80 and 6502 switch the CPU on bit 0
        assertEquals(2, pla.command(new String[]{"z80"}, new int[0]));
        assertSame(pla.z80, pla.cpu);
        pla.command(new String[]{"6502"}, new int[0]);
        assertSame(pla.mos6510, pla.cpu);
    }

    @Test
    void ramBanksAndSharedRam() {
        write(0xff00, 0x3e);
        write(0x2000, 0x11);
        // Bit 6 of the configuration selects RAM bank 1: $3E is bank 0 and $7E is bank 1.
        write(0xff00, 0x7e); // bank 1
        write(0x2000, 0x22);
        write(0xd506, 0x04); // bottom 1K shared
        write(0x0300, 0x33);
        // Writing $08 replaces the bottom sharing with top sharing, and $FD00 lies in the top 1K.
        write(0xd506, 0x08); // top 1K shared
        write(0xfd00, 0x44);
        write(0xff00, 0x3e);
        assertEquals(0x11, read(0x2000));
        assertEquals(0x33, read(0x0300));
        assertEquals(0x44, read(0xfd00));
        write(0xff00, 0x7e);
        assertEquals(0x22, read(0x2000));
        // zero page moved to $2000 of bank 1: its bytes are there once it moves back
        write(0xd508, 0x01);
        // Bank 1 stays selected through $7E, so reading $2010 afterwards sees bank 1.
        write(0xd507, 0x20);
        write(0x0010, 0x55);
        write(0xd507, 0x00);
        assertEquals(0x55, read(0x2010));
    }

    @Test
    void vdcRegistersAndMemoryThroughD600() {
        int[][] writes = {{18, 0x10}, {19, 0x00}, {31, 0x41}, {31, 0x42}, {26, 0xf5}};
        for (int[] w : writes) {
            write(0xd600, w[0]);
            write(0xd601, w[1]);
            // The pause lets each VDC access finish before the next register write.
            Started.cycles(z, 100);
        }
        assertEquals(0x80, read(0xd600) & 0x80); // idle
        assertEquals(0xf5, read(0xd601));
        // Two data writes starting at $1000 leave the address at $1002.
        assertEquals(0x1002, readRegister(18) << 8 | readRegister(19)); // the address stepped on
        assertEquals(4, pla.command(new String[]{"vdcmem", "1000"}, new int[]{0x1000}));
        assertTrue(pla.output.startsWith("\n1000:41 42 "), pla.output);
        pla.command(new String[]{"vdc"}, new int[0]);
        assertTrue(pla.output.toLowerCase().contains("f5"), pla.output);
    }

    @Test
    void vdcMemoryWrittenInThe16kMapIsSeenIn64kMode() {
        int[][] writes = {{28, 0x00}, {18, 0x01}, {19, 0x00}, {31, 0x41}, {28, 0x10}, {18, 0x02}, {19, 0x00}};
        for (int[] w : writes) {
            write(0xd600, w[0]);
            write(0xd601, w[1]);
            Started.cycles(z, 100);
        }
        assertEquals(0x41, readRegister(31)); // $0100 of 16K is $0200 of the 64K
    }

    private static int readRegister(int r) {
        write(0xd600, r);
        return read(0xd601);
    }

    @Test
    void aLetterTypedWithCapsLockDownIsPressed() {
        Started.key(z, KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, true);
        // Caps Lock toggles on press, so this turns it on.
        Started.key(z, KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, false);
        // the host gives letters no location while its Caps Lock is on
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_UNKNOWN, true);
        write(0xdc02, 0xff);
        // The port A lines are made outputs first, so the row select reaches the matrix.
        write(0xdc00, 0xfd); // A: row 1, column 2
        assertEquals(0xfb, read(0xdc01));
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_UNKNOWN, false);
        // Pressed again to turn Caps Lock back off, so later tests on the shared machine start
        // unlocked.
        Started.key(z, KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD, true);
    }

    /** Runs the machine until the condition holds, for at most five seconds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // A timeout does not fail by itself; the assertion that follows does.
        while (!condition.call() && System.currentTimeMillis() < end)
            Started.cycles(z, 100);
    }

    @Test
    void theUserPortTakesAByteInAndSendsTwoOut() throws Exception {
        // Port 0 picks a free port; only the loopback address is used, and the backlog holds one
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JTextField address = pla.userport.addressField();
            // The field belongs to Swing, so it is set and fired on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                address.setText("127.0.0.1:" + server.getLocalPort());
                address.postActionEvent();
            });
            Started.cycles(z, 100000); // the machine has run a while, as it has when a user dials
            pla.userport.setEnabled(true);
            try (Socket line = server.accept(); InputStream in = line.getInputStream()) {
                line.setSoTimeout(1000);
                // CIA1's serial port takes input from the reset on
                line.getOutputStream().write(0x08);
                runUntil(() -> (pla.cia1.getByte(13) & 8) != 0);
                assertEquals(0x08, pla.cia1.getByte(12));
                // Timer A latch $0100 sets the shift rate for the serial port.
                pla.cia1.setByte(4, 0);
                pla.cia1.setByte(5, 1);
                pla.cia1.setByte(14, 0x51); // timer A running, serial port output
                pla.cia1.setByte(12, 0x41);
                pla.cia1.setByte(12, 0x42); // waits while the first byte shifts out
                runUntil(() -> in.available() >= 2);
                assertEquals(0x41, in.read());
                assertEquals(0x42, in.read());
            }
            // Disabled again so later tests on the shared machine have no line.
            pla.userport.setEnabled(false);
        }
    }

    @Test
    void c64ModeSwitchesToTheC64Map() {
        int[] basic = new int[0x2000], kernal = new int[0x2000];
        Arrays.fill(basic, 0xba);
        Arrays.fill(kernal, 0xee);
        pla.updateRom(0, basic);
        pla.updateRom(1, kernal);
        // a cartridge's GAME line reads on bit 4, where the KERNAL looks for one at reset
        pla.cartridge.GAME = false;
        assertEquals(0, read(0xd505) & 0x10);
        pla.cartridge.GAME = true;
        write(0xd505, 0xf1);
        assertEquals(0xba, read(0xa000));
        assertEquals(0xee, read(0xe000));
        // The shared machine is left in C64 mode with these ROMs; the next test's reset must bring
        // it back.
        assertEquals(0xee, read(0xff00)); // no MMU there now
    }
}
