/*
 * Turns a disk image's 256-byte sectors into the Commodore GCR bit stream on a DiskTrack, and
 * reads such a stream back into sectors. trackToGCR writes each sector as sync marks, a header
 * block, a gap, sync marks, a data block and a second gap, then fills the rest of the track with
 * 0x55. Both block kinds pass through gcr_conv4, which packs four bytes into five. GCRtoTrack
 * walks the raw track bit by bit and decodes through byte_table. It hands each data block to
 * DiskImageData.writeSector together with the fields of the header read just before it.
 */
package media;

class GCR {
    /**
 	 * GCR encoding as used by the Commodore 1541: every nibble is written as a five bit code.
 	 * DataHex Binary value
 	 *   0     0000 1010
 	 *   1     0000 1011
 	 *   2     0001 0010
 	 *   3     0001 0011
 	 *   4     0000 1110
 	 *   5     0000 1111
 	 *   6     0001 0110
 	 *   7     0001 0111
 	 *   8     0000 1001
 	 *   9     0001 1001
 	 *   A     0001 1010
 	 *   B     0001 1011
 	 *   C     0000 1101
 	 *   D     0001 1101
 	 *   E     0001 1110
 	 *   F     0001 0101
 	 */
	private static final int[] gcr_table = new int[]{0x0A, 0x0B, 0x12, 0x13,
													 0x0E, 0x0F, 0x16, 0x17,
													 0x09, 0x19, 0x1A, 0x1B,
													 0x0D, 0x1D, 0x1E, 0x15};

	// five bit GCR code back to its nibble, 0xFF marks an invalid code
	private static final int[] byte_table = new int[]
			{0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			 0xFF, 0x08, 0x00, 0x01, 0xFF, 0x0C, 0x04, 0x05,
			 0xFF, 0xFF, 0x02, 0x03, 0xFF, 0x0F, 0x06, 0x07,
			 0xFF, 0x09, 0x0A, 0x0B, 0xFF, 0x0D, 0x0E, 0xFF};

	/**
	 * Builds a 10-bit code from the two 5-bit nibble codes, high nibble first. For example, 0x3A
	 * gives (0x13 << 5) | 0x1A = 0x27A.
	 */
	private static int gcr_conv(int from) {
		return (gcr_table[from >> 4]<<5) | gcr_table[from & 0x0F];
	}

	/**
	 * An invalid 5-bit code decodes as nibble 0, so corrupted bits give wrong bytes rather than
	 * stopping the read.
	 */
	private static int get_nibble(int gcr) {
		int t = byte_table[gcr];
		return t == 0xFF ? 0 : t;
	}

	public static void trackToGCR(int trackNumber, int id1, int id2, int sync_marks, int gap_marks1, int gap_marks2,
								  DiskTrack track, int[] diskImageBuffer, int offset, int endOfTrack, int[] errorBytes) {
		int[] buf = new int[4];
		int checksum;
		int sync_mark;
		int error_code;
		track.reset_to_zero();
		// One pass per full 256-byte sector left before endOfTrack; a shorter tail is ignored.
		// errorBytes is indexed by sector, so it needs at least one entry per sector written.
		for (int sector = 0; offset + 256<=endOfTrack; sector++) {
			error_code = (errorBytes[sector]);
			checksum = 0;
			// The checksum is taken before offset moves, over the same 256 bytes the data block
			// writes below.
			for (int i = offset, end = offset + 256; i < end; i++)
				checksum ^= diskImageBuffer[i];

			// HEADER
			sync_mark = error_code == 3 ? 0 : 0xFF;
			for (int loop = 0; loop < sync_marks; loop++)
				track.writeAndRotate(sync_mark);

			// The header block is marker 8 (or 0 when the error code is 2), XOR check byte,
			// sector, track, id2, id1 and two 0x0F bytes: eight bytes, two gcr_conv4 groups.
			buf[0] = error_code == 2 ? 0 : 8;
			buf[1] = sector ^ trackNumber ^ id2 ^ id1;
			if (error_code == 9)
				buf[1] = (buf[1] - 1) & 0XFF;

			buf[2] = sector;
			buf[3] = trackNumber;
			gcr_conv4(buf, track);

			buf[0] = error_code == 11 ? (id2 - 1) & 0XFF : id2;
			buf[1] = error_code == 11 ? (id1 - 1) & 0xff : id1;
			buf[2] = 0x0f;
			buf[3] = 0x0f;
			gcr_conv4(buf, track);

			for (int loop = 0; loop < gap_marks1; loop++)
				track.writeAndRotate(0x55);

			// DATA
			for (int loop = 0; loop < sync_marks; loop++)
				track.writeAndRotate(sync_mark);

			// The data block is marker 7, 256 data bytes, checksum and two zeros: 260 bytes split
			// as 3 + 63*4 + 1 across 65 groups.
			buf[0] = error_code == 4 ? 0 : 7;
			buf[1] = diskImageBuffer[offset++];
			buf[2] = diskImageBuffer[offset++];
			buf[3] = diskImageBuffer[offset++];
			gcr_conv4(buf, track);

			for (int end = offset + 252; offset < end; ) {
				buf[0] = diskImageBuffer[offset++];
				buf[1] = diskImageBuffer[offset++];
				buf[2] = diskImageBuffer[offset++];
				buf[3] = diskImageBuffer[offset++];
				gcr_conv4(buf, track);
			}

			buf[0] = diskImageBuffer[offset++];
			buf[1] = error_code == 5 ? (checksum - 1) & 0XFF : checksum;
			buf[2] = 0;
			buf[3] = 0;
			gcr_conv4(buf, track);

			for (int loop = 0; loop < gap_marks2; loop++)
				track.writeAndRotate(0x55);
		}

		// Pads with 0x55 until the track reports overflow, so the whole track buffer is written.
		while (!track.overflow)
			track.writeAndRotate(0x55);
	}

	/**
	 * Packs four 10-bit codes, 40 bits in all, into five bytes most significant bit first. Each
	 * byte takes the low bits left over from one code and the high bits of the next.
	 */
	private static void gcr_conv4(int[] from, DiskTrack track) {
		track.writeAndRotate(gcr_conv(from[0]) >> 2);

		int buf = (gcr_conv(from[0]) << 6) & 0xC0;
		track.writeAndRotate(buf | ((gcr_conv(from[1]) >> 4) & 0x3F));

		buf = (gcr_conv(from[1]) << 4) & 0xF0;
		track.writeAndRotate(buf | ((gcr_conv(from[2]) >> 6) & 0x0F));

		buf = (gcr_conv(from[2]) << 2) & 0xFC;
        track.writeAndRotate(buf | ((gcr_conv(from[3]) >> 8) & 0x03));

		track.writeAndRotate(gcr_conv(from[3]) & 0XFF );

	}


	static boolean GCRtoTrack(DiskTrack track, int sectors , DOS.DiskImageData diskImageData) {
		int bytes_read = 0;
		int bits = 0;
		int track_ptr = 0;
		int read_data = 0;
		int[] header_bytes = new int[7];
		int[] buffer = header_bytes;
		int[] data_buffer = new int[259];

		boolean find_sync = true;
		boolean invalid = true;
		for (int i =0 ; i < track.end_of_track; i++) {
			int data = track.rawData[track_ptr];

			for (int b = 0; b < 8; b++) {
				read_data <<= 1;
                if ((data & 0x80) == 0x80)
                    read_data |= 0x1;
                if (find_sync) {
					read_data &= 0xFFFFF;
					// Twenty bits are ten sync ones plus the code of the block marker: 0xFFC00 |
					// gcr_conv(8) = 0xFFC00 | 0x149 = 0xFFD49. The data marker 7 gives 0x157,
					// hence 0xFFD57.
					if (read_data == 0xFFD49) { // sync followed by a header block
						find_sync = false;
						bytes_read = 0;
						bits = 0;
						buffer = header_bytes;
						if (invalid) {
							invalid = false;
							// At the first header found, the counter restarts, so a whole
							// revolution is read from that point; track_ptr wraps around. If no
							// header is ever found, invalid stays true and is returned.
							i = 0;
						}
					}
					else if (read_data == 0xFFD57 && header_bytes[1] < sectors) { // sync followed by a data block of a valid sector
                        find_sync = false;
                        bytes_read = 0;
                        bits = 0;
                        buffer = data_buffer;
                    }
                }
				else {
					read_data &= 0x3FF;
					if (read_data == 0x3FF) // sync found, stop reading this block
						find_sync = true;
                    else if (++bits == 10) {
						bits = 0;
						buffer[bytes_read++] = (get_nibble(read_data >> 5) << 4) | get_nibble(read_data & 0x1F);
						if (bytes_read >= buffer.length) {
							find_sync = true;

							if (buffer.length == data_buffer.length) { // if a data block was found
								int errorCode = 0;
								// header_bytes holds check byte, sector, track, id2, id1, so
								// sector is [1] and track is [2]. buffer[256] is the stored data
								// checksum.
								int header_checksum = header_bytes[1] ^ header_bytes[2] ^ header_bytes[3] ^ header_bytes[4];
								int checksum = buffer[0];
								for (int pos = 1; pos < 256; pos++)
									checksum ^= buffer[pos];
								if (header_checksum != header_bytes[0] || checksum != buffer[256])
									errorCode = 5;
								diskImageData.writeSector(header_bytes[2], header_bytes[1], buffer, errorCode);
							}
						}
					}
				}
				data <<= 1;
			}
			track_ptr += 1;
			if (track_ptr >= track.end_of_track)
				track_ptr = 0;
		}
		return invalid;
	}
}
