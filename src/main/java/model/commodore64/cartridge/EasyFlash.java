/*
 * Emulates an EasyFlash cartridge with two Am29F040 flash chips for the low and high ROM windows,
 * 256 bytes of RAM in IO2 and two registers in IO1. The bank register picks one of 64 banks in
 * both chips, and the mode register sets EXROM and GAME through a lookup table before the memory
 * map is rebuilt. getImage turns the non-erased banks into a cartridge image with one CHIP packet
 * per 8K half.
 */
package model.commodore64.cartridge;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import model.commodore64.C64PLA;

public class EasyFlash extends Cartridge {

	final private JToggleButton bootSwitch = new JToggleButton("Boot");
	final private int EASYFLASH_N_BANK_BITS = 6;
	/**
	 * Six bank bits give 64 banks and a mask of 63, so writing 0x45 to the bank register selects
	 * bank 5.
	 */
	final private int EASYFLASH_N_BANKS = 1 << EASYFLASH_N_BANK_BITS;
	final private int EASYFLASH_BANK_MASK = EASYFLASH_N_BANKS - 1;

	private int easyflash_register_00;

	private int easyflash_register_02;
	private final int easyflash_jumper = 0;
	private final Am29F040 loChip;
	private final Am29F040 hiChip;
	private final int[] easyflash_memconfig = { 3, 3, 1, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1 };
	private final int[] ram;
	public static final byte[] emptyEasyFlash = new byte[64];

	public EasyFlash(C64PLA memory,final boolean bootSwitchSet) {
		super(memory);
		loChip=new Am29F040(0x8000,false,memory);
		hiChip=new Am29F040(0xE000,true,memory);
		ram=new int[0x100];
		for (int l = 0; l < 0x100; l++)
			ram[l] = 0xFF;
		switch_bank(0);
		bootSwitch.setSelected(bootSwitchSet);
		// The game button is set opposite to the boot switch, here and in the listener below.
		memory.c64Cartridge.gameButton.setSelected(!bootSwitchSet);
		bootSwitch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				memory.c64Cartridge.gameButton.setSelected(!bootSwitch.isSelected());
			}
		});
		GAME=!bootSwitchSet;
		this.module=memory.c64Cartridge.module;
	}

	@Override
	public void CRTwrite() {
		// Writes below 0xA000 go to the low flash chip and then also to RAM through the base
		// class.
		if (memory.cpu.AB < 0xA000)
			loChip.execute();
		super.CRTwrite();
	}

	@Override
	public void writeIO2() {
		ram[memory.cpu.AB & 0xFF] = memory.data;
	}

	@Override
	public void CRTwriteULTIMAX() {
		// Both chips take writes here, split at 0xA000, and this path does not update RAM.
		if (memory.cpu.AB < 0xA000)
			loChip.execute();
		else
			hiChip.execute();
	}

	@Override
	void switch_bank(int b) {
		current_bank = b & EASYFLASH_BANK_MASK;
		RomLo = loChip.getCartridgeBank(current_bank);
		RomHi = hiChip.getCartridgeBank(current_bank);
	}

	@Override
	public void writeIO1() {
		// Address bit 1 picks the register: 0xDE00 sets the bank, 0xDE02 sets the mode.
		if ((memory.cpu.AB & 2) == 0) {
			easyflash_register_00 = memory.data & EASYFLASH_BANK_MASK;
			switch_bank(easyflash_register_00);
		} else {
			easyflash_register_02 = memory.data & 0x87;
			// The low three mode bits index the table; bit 1 of the entry sets EXROM and a clear
			// bit 0 sets GAME, so an entry of 3 gives EXROM true and GAME false.
			int mem_mode = easyflash_memconfig[easyflash_jumper | (easyflash_register_02 & 0x07)];
			EXROM = ((mem_mode & 2) == 2);
			GAME = ((mem_mode & 1) == 0);
			memory.memoryBank.changeMemConfig();
		}
	}

	@Override
	public void readIO1() {
		// Registers read back as stored, the mode register with bit 7 kept by the 0x87 mask.
		memory.data = (memory.cpu.AB & 2) == 2 ? easyflash_register_02 : easyflash_register_00;
	}

	@Override
	public void readIO2() {
		memory.data = ram[memory.cpu.AB & 0xFF];
	}

	@Override
	public int readIO2(int address) {
		return ram[address & 0xFF];
	}

	@Override
	public void reset() {
		// Reset clears the bank and mode registers; the slot gives EXROM and GAME their boot state.
		easyflash_register_00 = easyflash_register_02 = 0;
		super.reset();
	}

	@Override
	public void hardreset() {
		for (int i = 0; i < ram.length; i++)
			ram[i] = 0xFF;
	}

	@Override
	public void snapshot() {
		snapshot(ram);
	}

	@Override
	public String getName() {
		return "EasyFlash";
	}

	@Override
	protected boolean getDefaultEXROM() {
		return true;
	}

	@Override
	protected boolean getDefaultGAME() {
		return false;
	}

	@Override
	public void setControlPanel(JPanel panel) {
		panel.add(bootSwitch);
		panel.add(new JButton(memory.c64Cartridge.file_loader.save_as));
		panel.add(memory.c64Cartridge.ejectButton);
	}

	@Override
	public void readRomLo() {
		memory.data = loChip.read();
	}

	@Override
	public void readRomHi() {
		memory.data = hiChip.read();
	}
	
	
	@Override
	public byte[] getImage() {
		// Starts with the 64-byte header and adds 0x2010 per non-erased half, 8192 data bytes plus
		// a 16-byte packet header, so bank 0 with both halves gives 0x40 + 2 * 0x2010 = 0x4060
		// bytes.
		int size = 0x40;
		for (int i = 0; i < EASYFLASH_N_BANKS; i++) {
			if (loChip.notErased[i])
				size += 0x2010;
			if (hiChip.notErased[i])
				size += 0x2010;
		}
		byte[] image = new byte[size];
		createHeader(image);
		int offset = 0x40;
		for (int i = 0; i < EASYFLASH_N_BANKS; i++) {
			if (loChip.notErased[i])
				offset = createChip(offset, image, i, 0x8000, memory.crt.getCartridgeBank(i, false));
			if (hiChip.notErased[i])
				offset = createChip(offset, image, i, 0xA000, memory.crt.getCartridgeBank(i, true));
		}
		return image;
	}

	// writes a "CHIP" packet header and the chip data, returns the offset after it
	private int createChip(int offset, byte[] image, int bankNumber, int address, int[] chip) {
		int totalSize = 16 + chip.length;
		image[offset] = 67;
		image[offset + 1] = 72;
		image[offset + 2] = 73;
		image[offset + 3] = 80;
		image[offset + 6] = (byte) (totalSize >> 8);
		image[offset + 7] = (byte) (totalSize & 0xFF);
		// Every packet gets chip type 2; header bytes not set stay 0, and 8192 data bytes store
		// the total length as 0x20 then 0x10.
		image[offset + 9] = 2;
		image[offset + 11] = (byte) bankNumber;
		image[offset + 12] = (byte) (address >> 8);
		image[offset + 13] = (byte) (address & 0xFF);
		image[offset + 14] = (byte) (chip.length >> 8);
		image[offset + 15] = (byte) (chip.length & 0xFF);
		offset += 16;
		for (int j = 0; j < chip.length; j++)
			image[offset++] = (byte) (chip[j] & 255);
		return offset;
	}

	private static void createHeader(byte[] image) {
		int offset = 0;
		String headerString = "C64 CARTRIDGE   ";
		while (offset < headerString.length())
			image[offset] = (byte) headerString.charAt(offset++);
		offset = 0x13;
		image[offset++] = 0x40;
		image[offset++] = 0x01;
		image[offset++] = 0x00;
		image[offset++] = 0x00;
		image[offset++] = 0x20;
		image[offset++] = 0x01;
		image[offset++] = 0x00;
		offset = 0x20;
		String name = "EasyFlash";
		int i = 0;
		while (i < name.length())
			image[offset++] = (byte) name.charAt(i++);
	}

	static {
	
		// Builds the 64-byte header-only image once when the class loads.
		createHeader(emptyEasyFlash);
	}
}
