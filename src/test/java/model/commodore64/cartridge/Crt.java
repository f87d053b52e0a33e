package model.commodore64.cartridge;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.commodore64.C64PLA;

/** .crt images made in the tests: the 64-byte header and CHIP packets of filled chips. */
final class Crt {
    /**
     * The header comes first, then one CHIP packet per chip in the order added; at() always writes
     * into the last of them.
     */
    private final List<byte[]> parts = new ArrayList<>();

    Crt(int type, boolean exrom, boolean game) {
        byte[] h = new byte[64];
        put(h, 0, "C64 CARTRIDGE   ".getBytes());
        // Header fields are big-endian: this is the low byte of the header length 64, and 0x14 is
        // the major version.
        h[0x13] = 0x40;
        h[0x14] = 1;
        h[0x17] = (byte) type;
        // EXROM and GAME are written as line levels, 1 or 0.
        h[0x18] = (byte) (exrom ? 1 : 0);
        h[0x19] = (byte) (game ? 1 : 0);
        put(h, 0x20, "TEST".getBytes());
        parts.add(h);
    }

    /** A chip of bank b at address, filled with fill, its code at the start. */
    Crt chip(int b, int address, int size, int fill, int... code) {
        byte[] p = new byte[16 + size];
        put(p, 0, "CHIP".getBytes());
        // Only the low 16 bits of the packet length are written, so 16 + size must stay below
        // 0x10000.
        p[6] = (byte) (p.length >> 8);
        p[7] = (byte) p.length;
        p[11] = (byte) b;
        // Only the high bytes of address and size are written, so both must be whole pages, as
        // $8000 and $2000 are.
        p[12] = (byte) (address >> 8);
        p[14] = (byte) (size >> 8);
        Arrays.fill(p, 16, p.length, (byte) fill);
        parts.add(p);
        // The code lands at offset 0 of the packet just added.
        return at(0, code);
    }

    /** Bytes at an offset into the last chip, such as its vectors at $1FFA. */
    Crt at(int offset, int... bytes) {
        // Before any chip() this is the header, and the bytes land from its offset 16 on.
        byte[] p = parts.get(parts.size() - 1);
        // If offset + bytes.length runs past the chip's size, this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < bytes.length; i++)
            p[16 + offset + i] = (byte) bytes[i];
        return this;
    }

    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    private static void put(byte[] to, int at, byte[] from) {
        System.arraycopy(from, 0, to, at, from.length);
    }

    /**
     * A KERNAL for the tests: at reset it starts a cartridge that has CBM80 at $8004 through
     * ($8000), otherwise it puts R on the screen and waits there; NMI and IRQ return.
     */
    static void kernal(C64PLA pla) {
        int[] rom = new int[0x2000];
        int[] code = {0xA2, 0x04, 0xBD, 0x04, 0x80, 0xDD, 0x20, 0xE0, 0xD0, 0x06, 0xCA, 0x10, 0xF5, 0x6C, 0x00,
                0x80, 0xA9, 0x12, 0x8D, 0x00, 0x04, 0x4C, 0x15, 0xE0, 0x40};
        System.arraycopy(code, 0, rom, 0, code.length);
        System.arraycopy(new int[] {0xC3, 0xC2, 0xCD, 0x38, 0x30}, 0, rom, 0x20, 5);
        // Vectors from $FFFA to $FFFF, low byte first: NMI and IRQ go to $E018, the last of the 25
        // code bytes; reset goes to $E000.
        System.arraycopy(new int[] {0x18, 0xE0, 0x00, 0xE0, 0x18, 0xE0}, 0, rom, 0x1FFA, 6);
        pla.updateRom(1, rom);
    }

    /** A write or a read by the CPU at address, through the memory map. */
    static void w(C64PLA pla, int address, int data) {
        // The memory map takes a write from the CPU's address bus and the data latch.
        pla.cpu.AB = address;
        pla.data = data;
        pla.memoryBank.setByte();
    }

    static int r(C64PLA pla, int address) {
        pla.cpu.AB = address;
        // The read leaves its byte in pla.data.
        pla.memoryBank.getByte();
        return pla.data;
    }
}
