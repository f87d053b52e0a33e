package peripheral.modem;

import common.MasterClock;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JTextField;

/**
 * The far end of an RS-232 line, with a TCP connection standing in for the modem's call. DTR going
 * up dials getAddress() (host:port), DTR going down or a reset hangs up. Bytes from the other end
 * wait here and reach the computer at most one per byte time of the set baud rate; a transmitted
 * byte goes straight out. Dialling and reading run on a thread of their own, so the emulation never
 * waits for the network.
 */
public abstract class RS232 {
    /** Where a new interface dials until the user types another address. */
    public static final String DEFAULT_ADDRESS = "localhost:25232";
    protected boolean DTR;
    /** The received byte sendData() handed out. */
    protected int output;
    /** The byte processTXD() sends. */
    protected int bufferedByte;
    private final MasterClock clock;
    private volatile Call call;
    private int byteTime, lastByte;

    public RS232(MasterClock clock) {
        this.clock = clock;
        updateAddress(DEFAULT_ADDRESS);
    }

    public abstract void updateStatus(String text);

    public abstract void updateAddress(String text);

    protected abstract String getAddress();

    /** Clear To Send: up while the connection stands. */
    public abstract void CTS(boolean set);

    /** True while the computer's transmit register is empty. */
    public abstract boolean TXD();

    /** Request To Send: the computer is ready to take a byte. */
    protected abstract boolean RTS();

    /** Run once a byte time by the interface. */
    public abstract void update();

    /** Puts the next received byte in output; false when none is due. */
    protected boolean sendData() {
        // call is read once into c, because the network thread or hangUp may replace it in the
        // meantime.
        Call c = call;
        // Received bytes are paced at one per byte time and only while RTS is up. Otherwise they
        // stay queued.
        if (c == null || !RTS() || clock.tick - lastByte < byteTime) return false;
        Integer b = c.received.poll();
        if (b == null) return false;
        output = b;
        lastByte = clock.tick;
        return true;
    }

    protected void processTXD() {
        Call c = call;
        OutputStream out = c == null ? null : c.out;
        // Nothing is sent while the transmit register is empty or before the connection has an
        // output stream.
        if (TXD() || out == null) return;
        try {
            out.write(bufferedByte);
        } catch (IOException e) {
            // A failed write leaves the call open. status() only changes CTS and the text if c is
            // still the current call.
            c.status("Line lost: " + e.getMessage(), false);
        }
    }

    public void setDTR(boolean set) {
        if (set == DTR) return;
        DTR = set;
        if (set) {
            // Each dial makes a fresh Call. The previous one was hung up when DTR went down.
            call = new Call(getAddress().trim());
            updateStatus("Dialling " + call.address);
            call.start();
        } else {
            hangUp();
            updateStatus("Hung up");
        }
    }

    public void setBaud(double baud) {
        // ten bit times a byte: start, eight data bits and stop
        byteTime = (int) (clock.cycles_per_second * 10 / baud);
    }

    public void reset() {
        DTR = false;
        hangUp();
        // The byte time counts from now, so the first received byte after a reset waits one byte
        // time.
        lastByte = clock.tick;
    }

    private void hangUp() {
        Call c = call;
        // call is cleared first, so the old thread's status() calls are ignored from here on.
        call = null;
        if (c == null) return;
        // The interrupt wakes a put() blocked on a full queue. Closing the socket ends a blocked
        // connect or read.
        c.interrupt();
        try {
            c.socket.close();
        } catch (IOException e) {
            // closed already
        }
        // CTS is dropped here because the ended thread can no longer do it.
        CTS(false);
    }

    /** A field for the address to dial; the new text applies from the next dial. */
    public JTextField addressField() {
        JTextField field = new JTextField(getAddress(), 16);
        field.addActionListener(e -> updateAddress(field.getText().trim()));
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                updateAddress(field.getText().trim());
            }
        });
        return field;
    }

    /** One connection; a hung-up call's thread ends without touching the line's state. */
    private final class Call extends Thread {
        final Socket socket = new Socket();
        /**
         * Up to 4096 received bytes wait here before reading stops.
         */
        final BlockingQueue<Integer> received = new ArrayBlockingQueue<>(4096);
        final String address;
        volatile OutputStream out;

        Call(String address) {
            super("RS-232 line to " + address);
            this.address = address;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (socket) {
                // The port follows the last colon. A missing colon or bad number throws, and that
                // is reported as no connection.
                int colon = address.lastIndexOf(':');
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 10_000);
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                status("Connected to " + address, true);
                InputStream in = socket.getInputStream();
                // a full queue stops the reading, and TCP then holds the other end back
                for (int b; (b = in.read()) >= 0;)
                    received.put(b);
                status("Closed by " + address, false);
            } catch (IOException | RuntimeException e) {
                status("No connection to " + address + ": " + e.getMessage(), false);
            } catch (InterruptedException e) {
                // hung up
            }
        }

        void status(String text, boolean cts) {
            if (call != this) return;
            CTS(cts);
            updateStatus(text);
        }
    }
}
