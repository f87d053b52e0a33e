package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.commodore64.cartridge.Cartridge_Slot;
import model.commodore64.cartridge.SwiftLink;
import mos.sid.SID_chip;
import portal.Started;
import portal.Z64K;

/** The C64 running with the SwiftLink, the user port's RS-232 and the Digimax plugged in. */
class C64ModemTest {
    /**
     * All tests share this one machine, so each test ejects its cartridge and puts back whatever
     * it replaced.
     */
    private static Z64K z;
    private static C64PLA pla;
    private static ServerSocket echo;

    @BeforeAll
    static void start() throws Exception {
        z = Started.machine("c64");
        pla = (C64PLA) z.computer.pla;
        // an echo server on this machine
        echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The threads are daemons so they cannot keep the JVM alive. Each connection gets its own
        // thread.
        daemon(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    daemon(() -> {
                        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                            // Echoes byte by byte until read returns -1 at the end of the stream;
                            // the try then closes the socket.
                            for (int b; (b = in.read()) >= 0;)
                                out.write(b);
                        } catch (IOException e) {
                            // the line hung up
                        }
                    });
                }
            } catch (IOException e) {
                // the server closed
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // The daemon flag has to be set before start(); setting it afterwards throws.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() throws IOException {
        // Closing makes the blocked accept() throw, which ends the server thread.
        echo.close();
    }

    /** A CPU access to an I/O register between two cycles; value < 0 reads. */
    private static int io(int address, int value) {
        // The CPU's address and data are saved and put back, so the running machine sees no change
        // on its bus.
        int ab = pla.cpu.AB, d = pla.data;
        pla.cpu.AB = address;
        if (value < 0) pla.memoryBank.getByte();
        else {
            pla.data = value;
            pla.memoryBank.setByte();
        }
        int r = pla.data;
        pla.cpu.AB = ab;
        pla.data = d;
        return r;
    }

    /** Runs the machine until the condition holds, for at most five seconds. */
    private static void runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, checked every 100 machine cycles; the assertion fails
        // if it passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Started.cycles(z, 100);
        assertTrue(condition.getAsBoolean());
    }

    private static void dial(JTextField field) throws Exception {
        // The field is changed on the event thread. postActionEvent acts as Enter, which dials.
        SwingUtilities.invokeAndWait(() -> {
            field.setText("127.0.0.1:" + echo.getLocalPort());
            field.postActionEvent();
        });
    }

    @Test
    void swiftLinkBytesGoToTheServerAndComeBack() throws Exception {
        pla.c64Cartridge.insert(Cartridge_Slot.SWIFTLINK);
        // Waiting for an empty task lets the event thread finish pending work, such as building
        // the cartridge panel, before it is searched.
        SwingUtilities.invokeAndWait(() -> {});
        dial(Started.find(pla.c64Cartridge.cartridgeUI.panel, JTextField.class).get(0));
        SwiftLink swiftLink = (SwiftLink) pla.cartridge;
        io(0xDE03, 0x1F); // 38400 baud
        io(0xDE02, 0x0B); // DTR, RTS, no interrupts
        runUntil(() -> swiftLink.statusString.startsWith("Connected"));
        for (int c : "HI".getBytes()) {
            io(0xDE00, c);
            // Status bit 4 of the 6551 means the transmit register is empty, so the next byte may
            // be written.
            runUntil(() -> (io(0xDE01, -1) & 0x10) != 0);
        }
        for (int c : "HI".getBytes()) {
            // Status bit 3 means a received byte is waiting at $DE00.
            runUntil(() -> (io(0xDE01, -1) & 0x08) != 0);
            assertEquals(c, io(0xDE00, -1));
        }
        io(0xDE02, 0x0A); // DTR down hangs up
        // Lets the event thread update the label before it is read.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("SwiftLink: Hung up", pla.c64Cartridge.cartridgeUI.cartridgeInfo.getText());
        pla.c64Cartridge.eject.execute();
    }

    @Test
    void theUserPortSendsWhatCia1ShiftsOutAndShiftsTheAnswerIn() throws Exception {
        // a cartridge change resets the machine, and the KERNAL's start sets CIA1 up (its timer A
        // last): programming CIA1 before that would be undone by it
        runUntil(() -> (pla.cia1.getByte(14) & 1) != 0);
        dial(pla.userport.addressField());
        pla.userport.setEnabled(true);
        runUntil(() -> pla.userport.status.getText().startsWith("Connected"));
        pla.cia1.setByte(13, 0x7f); // no interrupts: the KERNAL's handler would read the flags
        // Timer A latch $0100 = 256 cycles; its underflows clock the serial port.
        pla.cia1.setByte(4, 0);
        pla.cia1.setByte(5, 1);
        pla.cia1.setByte(14, 0x51); // timer A loaded and running, serial port output
        pla.cia1.setByte(12, 0xA5);
        pla.cia1.setByte(12, 0x42); // waits in SDR while the first byte shifts out
        for (int i = 0; i < 2; i++) {
            // The bits are OR-ed across reads because each read clears them. Bit 3 is the serial
            // port flag, once per byte sent.
            int[] flags = {0}; // reading the flags clears them
            runUntil(() -> ((flags[0] |= pla.cia1.getByte(13)) & 8) != 0);
        }
        // Bit 6 clear switches the serial port to input, with timer A still running.
        pla.cia1.setByte(14, 0x01); // serial port input
        pla.cia1.setByte(12, 0);
        // The echo returns the two bytes in the order they were sent.
        runUntil(() -> pla.cia1.getByte(12) == 0xA5);
        runUntil(() -> pla.cia1.getByte(12) == 0x42);
        // Bit 7 set with bit 0 turns the timer A interrupt back on for the KERNAL.
        pla.cia1.setByte(13, 0x81);
        pla.userport.setEnabled(false);
        assertEquals("Hung up", pla.userport.status.getText());
    }

    @Test
    void digimaxSamplesReachTheSidOutput() {
        SID_chip sid = pla.sid_chip;
        int[] out = new int[1];
        pla.sid_chip = new SID_chip(pla.clock) {
            @Override
            protected void getwaveform() {
                // The position is taken before the call writes the new sample there.
                int i = index;
                super.getwaveform();
                // The high byte keeps its sign and the low byte is masked, which gives a signed
                // 16-bit sample.
                out[0] = buffer[i] << 8 | buffer[i + 1] & 0xff;
            }
        };
        pla.sid_chip.set_sample_rate();
        pla.c64Cartridge.insert(Cartridge_Slot.DIGIMAX);
        io(0xD418, 0); // SID volume 0: the sample alone
        io(0xDE00, 0xC0);
        Started.cycles(z, 20);
        // $C0 - $80 = $40, shifted left 8 gives $4000. For $40 below, $40 - $80 = -$40, which
        // gives -$4000.
        assertEquals(0x4000, out[0]);
        assertEquals(0xC0, io(0xDE00, -1));
        io(0xDE00, 0x40);
        Started.cycles(z, 20);
        assertEquals(-0x4000, out[0]);
        pla.c64Cartridge.eject.execute();
        // Puts the original SID back for the other tests.
        pla.sid_chip = sid;
    }
}
