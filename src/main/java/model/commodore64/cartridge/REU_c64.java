package model.commodore64.cartridge;

import files.FileFormat;

class REU_c64 extends FileFormat {

    // Derived from MMU Control_State from reu chip
    public int bits_set = 0;	 // specifies current REU-size as XXks

    /* Specifies the bits defining the bank on the card. */
    public int df00_bit_4;  // bank address has moved because of size (128k vs larger)

    private int reu_bank_hi_mask;

    // mask for offsets within a bank
    public int mask;
    // no memory until an image is read
    private int[][] reu_bank = {new int[0]};

    public REU_c64() {
        super("reu");
    }

    @Override
    public void read(byte[] buffer) {
        super.read(buffer);
        reset();

        // A 16 MB image gives 256 - 256 = 0; a 512k image gives 256 - 8 = 248.
        bits_set = 256 - (buffer.length >> 16);

        int bank_size = 524288; // 512k banks by default
        // Only a 128k image uses a single 128k bank and clears bit 4.
        if (buffer.length == 131072) { // 128k image
            df00_bit_4 = 0x0;
            bank_size = 131072;
        } else {
            df00_bit_4 = 0x10;
        }

        // load up to 16mb
        reu_bank_hi_mask = ((buffer.length - 1) & 0x00f80000) >> 19;
        // One 512k bank per mask step, e.g. 2 MB gives mask 3 and four banks.
        reu_bank = new int[reu_bank_hi_mask + 1][1];
        int offset, i;
        offset = 0;
        for (int b = 0; b <= reu_bank_hi_mask; b++) {
            reu_bank[b] = new int[bank_size];
            i = 0;
            while (i < bank_size) {
                // images smaller than a bank leave the rest zero-filled
                reu_bank[b][i++] = offset < buffer.length ? buffer[offset++] & 0xFF : 0;
            }
        }
        System.out.println("REU size=" + buffer.length + " banks=" + reu_bank_hi_mask + " bit4=" + df00_bit_4);
        // mask for memory image.
        mask = bank_size - 1;
        System.out.println("REU mask=" + mask);
    }

    public int[] get_bank(int bank) {
        // Bank numbers wrap by the mask, so out-of-range numbers alias onto loaded banks.
        return reu_bank[bank & reu_bank_hi_mask];
    }

}
