/*
 * Parses a cartridge image held in a byte buffer into numbered banks, each with a low and a high
 * 8K ROM array, and serves those arrays to the cartridge emulation. init reads a 64-byte header,
 * disables every bank already in the map, then takes CHIP packets one by one. Banks stay in the
 * map across loads, so their arrays are reused. Any absent or disabled bank is answered with one
 * shared 0xFF-filled array. Writing to disk uses the image that the active cartridge builds.
 */
package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import files.FileFormat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import model.commodore64.C64PLA;

import ui.Application;

public class CRT_c64 extends FileFormat {

	public String name="";
	private int counter;
	private int number_of_banks;
	public Command action_on_load;
	private final C64PLA memory;


	public int type;

	public boolean EXROM =true;
	public boolean GAME =true;

	/**
	 * Keyed by bank number from the packets; entries are created on demand and never removed, only
	 * disabled.
	 */
	private final Map<Integer,CartridgeBank> cartridgeBank= new HashMap<>();

	private final int[] empty_bank;


	public CRT_c64(C64PLA c) {
		super("crt");
		memory=c;
		empty_bank= newBank();

	}

	public void eject() {
		dataBuffer = new byte[0];
		GAME =true;
		EXROM=true;
		type=-1;
		counter = 0;
		number_of_banks = 0;
	}

	@Override
	public void read(byte[] buffer) {
		init(buffer);
		memory.scheduler.executeCommand(action_on_load,true);
	}

	public void init(byte[] buffer) {
		dataBuffer = buffer;
		reset();
		counter = 0;
		number_of_banks = 0;
		if (!eoi) {
			header = getString(16);
			getDWordH();
			version = getWordH();
			type=getWordH();
			EXROM=(getByte()==1);
			GAME=(getByte()==1);
			getByte();
			getByte();
			getByte();
			getByte();
			getByte();
			getByte();
			name = getString(32);

			// Disabling zeroes both sizes of each old bank, so banks missing from the new image
			// read as empty afterwards.
			for (Map.Entry<Integer, CartridgeBank> bank: cartridgeBank.entrySet()) {
				bank.getValue().disable();
			}
			// Each call consumes one packet; the loop stops at the first packet that is too short
			// or lacks the signature, ignoring the rest.
			while (read_chip()) {
			}

			
		} else {
			eject();
		}
	}

	public String getVersion() {
		return header + " Version: " + IntegratedCircuit.hex(2, version >> 8) + "." + IntegratedCircuit.hex(2, version & 255);
	}

	private boolean read_chip() {
		if (dataBuffer.length < p + 16)
			return false;
		String chip_sig="";
		for (int loop = 0; loop < 4; loop++)
			chip_sig = chip_sig + (char) getByte();
		if (!chip_sig.equals("CHIP"))
			return false;
		// The total packet length is read but not used: the next packet is taken right after
		// rom_size data bytes.
		int chip_total_packet_length = getDWordH();
		int chip_type = getWordH();
		int bank_number = getWordH();
		int load_address = getWordH();
		int rom_size = getWordH();
		int[] data = new int[rom_size];
		for (int loop = 0; loop < rom_size; loop++)
			data[loop] = getByte();

		if(rom_size>data.length) {
			System.out.println("CHIP rom ERROR");
			return false;
		}
		// Masking keeps bits 15 and 13, so 0x8000 stays 0x8000 while 0xA000 and 0xE000 both become
		// 0xA000; setBank rejects addresses without bit 15.
		load_address &= 0xa000;
		if (!cartridgeBank.containsKey(bank_number))
			cartridgeBank.put(bank_number, new CartridgeBank(bank_number));
		CartridgeBank currentBank = cartridgeBank.get(bank_number);
		currentBank.setBank(load_address, data, chip_type);
		return true;
	}



	public boolean bankExists(int bank, boolean hi) {
		if (cartridgeBank.containsKey(bank))
			return hi ? cartridgeBank.get(bank).hiRomSize > 0 : cartridgeBank.get(bank).loRomSize > 0;
		return false;

	}

	private int[] newBank() {
		int[] newBank = new int[8192];
		for (int l = 0; l < newBank.length; l++)
			newBank[l] = 0xFF;
		return newBank;
	}

	/**
	 * Returns the bank's live array, so writes to it change the bank; disabled or unknown banks
	 * give empty_bank.
	 */
	public int[] getCartridgeBank(int bank, boolean hi) {
		if (cartridgeBank.containsKey(bank)) {
			CartridgeBank currentBank = cartridgeBank.get(bank);
			if (currentBank.enabled)
				return hi ? currentBank.hiRom : currentBank.loRom;
		}
		return empty_bank;
	}

	public void eraseBank(int bank, boolean hi) {
		if (cartridgeBank.containsKey(bank)) {
			if (hi)
				cartridgeBank.get(bank).eraseHi();
			else
				cartridgeBank.get(bank).eraseLo();
		}
	}

	/**
	 * Creates the bank if needed and, only when the chosen half was empty, fills it with 0xFF and
	 * sets its size to 8192. It then enables the whole bank, so the returned array is writable
	 * storage that getCartridgeBank hands out afterwards.
	 */
	public int[] getUniqueCartridgeBank(int bank, boolean hi) {
		if (!cartridgeBank.containsKey(bank))
			cartridgeBank.put(bank, new CartridgeBank(bank));
		CartridgeBank currentBank = cartridgeBank.get(bank);
		int[] rom = hi ? currentBank.hiRom : currentBank.loRom;
		if (hi && currentBank.hiRomSize == 0) {
			int i=0;
			while(i<rom.length)
			rom[i++]=0xFF;
			currentBank.hiRomSize = 8192;
		} else if (!hi && currentBank.loRomSize == 0) {
			int i =0;
			while(i<rom.length)
			rom[i++]=0xFF;
			currentBank.loRomSize = 8192;
		}
		currentBank.enabled=true;
		return rom;
	}

	class CartridgeBank {
		private int loRomSize;
		private int hiRomSize;
		private boolean enabled;
		private int loRomType;
		private int hiRomType;
		private final int bankNumber;
		private final int[] loRom = new int[8192];
		private final int[] hiRom = new int[8192];

		CartridgeBank(int bankNumber) {
			this.bankNumber = bankNumber;
		}

		/**
		 * With full set, one 16384-byte packet at 0x8000 holds both halves; otherwise each present
		 * half gets its own packet, for example two 8K halves give 16 + 8192 + 16 + 8192 = 16416
		 * entries with the high packet at 8208.
		 */
		public int[] getBank(boolean full) {
			// each CHIP packet carries a 16 byte header in front of its data
			int[] packet = new int[full ? 16 + 16384
					: loRomSize + hiRomSize + (loRomSize > 0 ? 16 : 0) + (hiRomSize > 0 ? 16 : 0)];
			if (full)
				getPacket(packet, 32768, 16384, 0);
			else {
				int offset = 0;
				if (loRomSize > 0) {
					getPacket(packet, 32768, loRomSize, 0);
					offset += loRomSize + 16;
				}
				if (hiRomSize > 0) {
					getPacket(packet, 40960, hiRomSize, offset);
				}
			}
			return packet;
		}

		// writes a "CHIP" packet header followed by the ROM data
		private void getPacket(int[] packet, int address, int size, int offset) {
			// Entries not set here stay 0 from the new array, and sizes are stored high byte
			// first.
			int totalSize = 16 + size;
			packet[offset] = 67;
			packet[offset + 1] = 72;
			packet[offset + 2] = 73;
			packet[offset + 3] = 80;
			packet[offset + 6] = totalSize >> 8;
			packet[offset + 7] = totalSize & 0xFF;
			packet[offset + 9] = address == 32768 ? loRomType : hiRomType;
			packet[offset + 11] = bankNumber;
			packet[offset + 12] = address >> 8;
			packet[offset + 13] = address & 0xFF;
			packet[offset + 14] = size >> 8;
			packet[offset + 15] = size & 0xFF;
			// The 16384 case copies to fixed positions 16 and 8208, matching getBank's single full
			// packet at offset 0.
			if (size == 16384) {
				System.arraycopy(loRom, 0, packet, 16, 8192);
				System.arraycopy(hiRom, 0, packet, 16+8192, 8192);
			} else {
				int[] rom = (address == 32768) ? loRom : hiRom;
				System.arraycopy(rom, 0, packet, offset+16, size);
			}
		}

		private void setBank(int address, int[] data,int type) {
			if(type>2||type<0) {
				System.out.println("Unrecognised ROM type:"+type);
				return;
			}
			// Bits 14 and 12 to 0 must be clear and bit 15 set; after masking, bit 13 alone picks
			// the low or high half.
			if ((address & 0x9FFF) == 0x8000) {
				if (data.length == 4096) {
					// 4K of chip data is stored twice to fill the 8K half, while the size records
					// 0x1000.
					address &= 0x2000;
					boolean lo = (address == 0);
					int[] rom = lo ? loRom : hiRom;
					if (lo)
						loRomSize = 0x1000;
					else
						hiRomSize = 0x1000;
					System.arraycopy(data, 0, rom, 0, 0x1000);
					System.arraycopy(data, 0, rom, 0x1000, 0x1000);
				} else if (data.length == 8192) {
					address &= 0x2000;
					boolean lo = (address == 0);
					int[] rom = lo ? loRom : hiRom;
					if (lo)
						loRomSize = 0x2000;
					else
						hiRomSize = 0x2000;
					System.arraycopy(data, 0, rom, 0, 0x2000);
				} else if (data.length == 16384) {
					System.arraycopy(data, 0, loRom, 0, 0x2000);
					System.arraycopy(data, 0x2000, hiRom, 0, 0x2000);
					hiRomSize = 0x2000;
					loRomSize = 0x2000;
				} else {
					System.out.println("Invalid Cartridge Chip Content size :" + data.length);
					return;
				}
			} else {
				System.out.println("Invalid Cartridge Chip address :" + address);
				return;
			}
			// The chip type goes back into the bank's packets when it is written out.
			if (data.length == 16384 || address == 0)
				loRomType = type;
			if (data.length == 16384 || address != 0)
				hiRomType = type;
			enabled=true;
		}

		private void disable() {
			hiRomSize = 0;
			loRomSize = 0;
			enabled=false;

		}

		private void eraseHi() {
			int i=0;
			while(i<hiRom.length)
			hiRom[i++]=0xFF;
		}

		private void eraseLo() {
			int i=0;
			while(i<loRom.length)
				loRom[i++]=0xFF;
		}
	}

	@Override
	public void write(String filename) {
		// The regex splits only at the last dot, so game.prg becomes game.crt, a.b.c becomes
		// a.b.crt, and a name without a dot just gets .crt appended.
		Application.writeFile(new File(filename.split("\\.(?=[^\\.]+$)")[0] + ".crt"), memory.cartridge.getImage());
	}
}
