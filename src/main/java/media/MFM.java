package media;

/**
 * Builds and reads MFM tracks with ten 512 byte sectors, using CRC-16 with polynomial 0x1021.
 */
public class MFM {
    private static final int[] crc1021;
    /**
     * Shared static state: only one track can be written at a time.
     */
    private static DiskTrack diskTrack;
    private static final int[] dataBuffer;
    private static final int[] mfmToTrackBuffer ;

    static {
        crc1021 = new int[256];
        for (int i = 0; i < 256; i++) {
            int w = i << 8;
            for (int j = 0; j < 8; j++) {
                if ((w & 0x8000) == 0x8000) {
                    w = w << 1;
                    w ^= 0x1021;
                } else {
                    w = w << 1;
                }
            }
            crc1021[i] = w & 0XFFFF;
        }
        dataBuffer = new int[512];
        // Allocated but never read.
        mfmToTrackBuffer = new int[10000];
    }

    /**
     * Writes ten sectors numbered 1 to 10 and returns offset advanced by 10*512. gap_marks2 is not
     * used.
     */
    public static int sectors_mfm(int track_number, int side, int sector_size, int gap_marks2,
                                     DiskTrack track, int[] diskImage, int offset) {
        /*
	     * Track layout:
	     *	80x	 --> DATA 0x4E (ASCII 'N')
	     *  12x  --> DATA 0x00
	     * 	 3x  --> DATA Sync
	     *	 1x	 --> DATA 0xFC	      ; Index Mark #1
	     *	50x	 --> DATA 0x4E	      ; Gap 1
	     * -----------------------------------------------
	     * 12x	 --> DATA 0x00	      ; Sector ID Field
	     *	 3x  --> DATA Sync (0xA1) ;  |
	     *	 1x	 --> DATA 0xFE        ;  |
	     *	 1x	 --> DATA 0x<trk>	  ;  |
	     *	 1x	 --> DATA 0x<side>	  ;  |
	     *	 1x	 --> DATA 0x<sec>	  ;  |
	     *	 1x	 --> DATA 0x<siz>	  ;  |
	     *	 2x	 --> DATA 0x<chk>	  ;  |
	     *
	     *	22x  --> DATA 0x4E	      ; Gap 2
	     *	12x  --> DATA 0x00
	     *   3x  --> DATA Sync (0xA1) ;  |
	     *   1x  --> DATA 0xFB        ;  |
	     *  512x --> DATA <512 bytes> ;  |
	     *
	     *	 2x	 --> DATA 0x<chk>	   ;  |
	     *	38x	 --> DATA 0x4E	      ; Gap 3
		 */
        diskTrack = track;

        int crc = 0;
        track.reset_to_zero();

        // Pre-fills the whole track with gap bytes, so whatever is left after the last sector
        // stays 0x4E.
        for (int i = 0; i < track.rawData.length ; i++)
            track.rawData[i] = 0x4E;

        // (80x) DATA 0x4E
        for (int i = 0 ; i < 0x50 ; i++)
            writeMFM(0x4E);

        // (12x) DATA 0x00
        for (int i = 0 ; i < 12 ; i++)
            writeMFM(0);

        // (3x) DATA Sync (0xA1) ;
        for (int i = 0 ; i < 3 ; i++)
            writeA1Sync();

        // (1x)	 --> DATA 0xFC	      ; Index Mark #1
        writeMFM(0xFC);

        // 50x	 --> DATA 0x4E	      ; Gap 1
        for (int i = 0 ; i < 50 ; i++)
            writeMFM(0x4E);

        for (int sector = 0; sector < 10; sector++) {
            // (12x) DATA 0x00      ; Sector ID Field
            for (int i = 0; i < 12; i++)
                writeMFM(0);

            // (3x) DATA Sync (0xA1) ;
            for (int i = 0; i < 3; i++)
                writeA1Sync();

            // (1x) DATA 0xFE        ;
            writeMFM(0xFE);
            //	 1x	 --> DATA 0x<trk>	  ;
            writeMFM(track_number);
            // Starting with 0xB230 is the CRC after the three 0xA1 sync bytes and the 0xFE mark,
            // so those bytes are not fed in again.
            crc = fdd_crc(0xB230, (byte) track_number);

            //	 1x	 --> DATA 0x<side>	  ;
            writeMFM(side);
            crc = fdd_crc(crc, (byte) side);

            //	 1x	 --> DATA 0x<sec>	  ;
            writeMFM(sector + 1);
            crc = fdd_crc(crc, (byte) (sector + 1));

            //	 1x	 --> DATA 0x<siz>	  ;
            writeMFM(sector_size);
            crc = fdd_crc(crc, (byte) sector_size);

            //	 2x	 --> DATA 0x<chk>	  ;
            writeMFM(crc >> 8);
            writeMFM(crc & 0xFF);
            //	22x  --> DATA 0x4E	      ; Gap 2
            for (int i = 0; i < 22; i++)
                writeMFM(0x4E);
            //	12x  --> DATA 0x00
            crc = 0xE295;
            for (int i = 0; i < 12; i++)
                writeMFM(0);
            //   3x  --> DATA Sync (0xA1) ;
            for (int i = 0; i < 3; i++)
                writeA1Sync();
            //   1x  --> DATA 0xFB        ;
            writeMFM(0xFB);
            //  512x --> DATA <512 bytes> ;  |
            for (int i = offset; i < offset + 512; i++) {
                writeMFM(diskImage[i]);
                crc = fdd_crc(crc, diskImage[i]);
            }
            //	 2x	 --> DATA 0x<chk>	   ;  |
            writeMFM(crc >> 8);
            writeMFM(crc & 0xFF);
            //	38x	 --> DATA 0x4E	      ; Gap 3
            for (int i = 0; i < 38; i++)
                writeMFM(0x4E);
            offset += 512;
        }
        return offset;
    }

    /**
     * Reads ten-sector MFM tracks into the cbm35 image. Sync is stored on the track as the
     * distinct value 0x01A1, so it cannot be confused with a 0xA1 data byte. Data is only accepted
     * after a header whose CRC checked out.
     */
    static void mfmToTrack(DiskTrack track) {
        // ID field after 0xFE: track, side, sector, size and two CRC bytes
        boolean trackInvalid = true;
        boolean sync = false;
        boolean header = false;
        boolean data = false;
        boolean dataReady = false;

        int byteCount = 0;

        int pos = 0;
        int crc = 0;

        int[] headerInfo = new int[6];

        for (int i =0; i < track.end_of_track;i++ ) {

            int readData = track.rawData[pos++];

            if (sync) {
                data = false;
                header = false;
                if (readData == 0xFE) {
                    byteCount = 6;
                    header = true;
                    // Running the CRC over the header bytes including its own two CRC bytes leaves
                    // zero when the header is intact.
                    crc = 0xB230;
                    if (trackInvalid) {
                        i = 0;
                        trackInvalid = false;
                    }
                } else if (readData == 0xFB && dataReady) {
                    byteCount = 512;
                    data = true;
                    dataReady = false;
                }
            } else if (header) {
                headerInfo[6 - byteCount] = readData;
                crc = fdd_crc(crc, readData);
                if (--byteCount == 0) {
                    header = false;
                    dataReady = crc == 0;
                }

            } else if (data) {
                dataBuffer[512 - byteCount] = readData;
                if (--byteCount == 0) {
                    // Track numbers are stored zero based; side 1 sectors follow side 0, so sector
                    // 3 on side 1 becomes index 12.
                    CBM_DOS10.cbm35.writeSector(headerInfo[0] + 1, headerInfo[2] - 1 + (headerInfo[1] == 1 ? 10 : 0), dataBuffer, 0);
                    data = false;
                }
            }

            // Sync only affects the very next byte, which is then read as a mark.
            sync = readData == 0x01A1;
            if (pos == track.end_of_track)
                pos = 0;
        }
    }

    /**
     * Table-driven CRC update for one byte; both inputs are masked, so sign-extended bytes are
     * fine.
     */
    public static int fdd_crc(int crc,int b) {
        crc = crc & 0XFFFF;
        b = b & 0X00FF;
        return (crc1021[(crc >> 8) ^ b ] ^ (crc << 8)) & 0XFFFF;
    }

    private static void writeMFM(int data) {
        diskTrack.writeAndRotate(data);
    }

    private static void writeA1Sync() {
        diskTrack.writeAndRotate(0X01A1);
    }

    /**
     * Prints the data, clock and MFM bit cells for 0xA1. The clock bit is set only between two
     * zero data bits.
     */
    public static void main(String[] args) {
        // in binary: 10100001
        int data = 0xA1;
        boolean oldBit;

        StringBuilder dataString = new StringBuilder();
        StringBuilder clock = new StringBuilder();
        StringBuilder mfm = new StringBuilder();

        oldBit = false;
        for (int i = 0; i < 8; i++) {
            // Get Bit seven and shift the data value to the next bit
            boolean bit = (data & 0x80) == 0x80;

            boolean clockBit = !bit && !oldBit;
            oldBit = bit;

            data <<= 1;

            // Output debug information
            dataString.append((bit ? "1" : "0") + " ");

            clock.append((clockBit ? "1" : "0") + " ");

            mfm.append((clockBit ? "1": "0") + " " + (bit? "1" : "0") + " ");
        }
        System.out.println("Data: " + dataString);
        System.out.println("Clock: " + clock);
        System.out.println("MFM: " + mfm);
    }
}
