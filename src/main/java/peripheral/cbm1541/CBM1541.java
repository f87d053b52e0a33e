package peripheral.cbm1541;

import peripheral.SerialBus;
import peripheral.SerialDrive;

/**
 * The 1541: RAM, VIA1 and VIA2 below $2000 (mirrored through the lower half), the 16K DOS ROM in
 * the upper half.
 */
public class CBM1541 extends SerialDrive {

    /**
     * The 16K ROM size passed here is what the $3FFF mask in read() relies on.
     */
    public CBM1541(SerialBus bus, int device, int mask) {
        super(bus, device, mask, "dos1541.bin", 0x4000);
        reset();
    }

    @Override
    protected int read(int a, boolean peek) {
        // Everything from $8000 up reads the 16K ROM, so $8000 and $C000 show the same bytes.
        return a >= 0x8000 ? rom[a & 0x3fff] : readLow(a, peek);
    }

    @Override
    protected void write(int a, int data) {
        if (a < 0x8000) writeLow(a, data);
    }
}
