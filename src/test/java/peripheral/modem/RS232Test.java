/*
 * Runs the modem line against a local server socket. Raising DTR dials the address held in the
 * test, and the far end's bytes come out of sendData no faster than one per byte time and only
 * while RTS is up. A buffered byte goes to the far end on processTXD, and dropping DTR hangs up.
 * The anonymous subclass takes the machine-side hooks and records the status text, the address and
 * CTS in the test's fields.
 */
package peripheral.modem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import common.MasterClock;

class RS232Test {
    private final MasterClock clock = new MasterClock();
    /**
     * status keeps the latest text and statuses keeps every text, since the call runs on its own
     * thread and may post several before the test looks.
     */
    private String address, status = "";
    private final StringBuffer statuses = new StringBuffer();
    private boolean cts, rts = true;

    private final RS232 line = new RS232(clock) {
        @Override
        public void updateStatus(String text) {
            status = text;
            statuses.append(text).append('\n');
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
            cts = set;
        }

        @Override
        public boolean TXD() {
            return false;
        }

        @Override
        protected boolean RTS() {
            return rts;
        }

        @Override
        public void update() {
        }
    };

    /**
     * Polls every 10 ms for up to about 5 s, then asserts once more so that a timeout fails the
     * test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void dtrDialsTheSetAddressAndBytesComeOnePerByteTimeWhileRtsIsUp() throws Exception {
        assertEquals(RS232.DEFAULT_ADDRESS, address);
        clock.cycles_per_second = 1_000_000;
        // At a million cycles a second, 10,000 baud gives 1000 cycles a byte.
        line.setBaud(10_000); // 1000 cycles a byte
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            address = "127.0.0.1:" + server.getLocalPort();
            line.setDTR(true);
            // the call may already be through on its own thread
            assertTrue(statuses.toString().startsWith("Dialling"));
            try (Socket far = server.accept()) {
                waitFor(() -> cts);
                assertTrue(status.startsWith("Connected"));
                OutputStream out = far.getOutputStream();
                out.write(new byte[]{1, 2});
                clock.tick = 1000;
                rts = false;
                Thread.sleep(100);
                // With RTS down nothing is passed on, though both bytes have arrived.
                assertFalse(line.sendData());
                rts = true;
                assertTrue(line.sendData());
                assertEquals(1, line.output);
                // The first byte went at tick 1000, so the next may go at 2000 but not at 1999.
                clock.tick = 1999;
                assertFalse(line.sendData());
                clock.tick = 2000;
                assertTrue(line.sendData());
                assertEquals(2, line.output);
                line.bufferedByte = 0x55;
                line.processTXD();
                InputStream in = far.getInputStream();
                assertEquals(0x55, in.read());
                line.setDTR(false);
                assertFalse(cts);
                // After the hang-up the far end sees the stream end, and read returns -1.
                assertEquals(-1, in.read());
            }
        }
        // The dial to port 1 is expected to fail and post "No connection". reset must then leave
        // CTS low.
        address = "127.0.0.1:1";
        line.setDTR(true);
        waitFor(() -> status.startsWith("No connection"));
        line.reset();
        assertFalse(cts);
    }
}
