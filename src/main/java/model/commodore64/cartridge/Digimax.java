/*
 * Emulates a sound output register at 0xDE00 that feeds the SID chip's digimax value.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Digimax extends Cartridge {

	private int value;

	public Digimax(C64PLA memory) {
		super(memory);
	}

	@Override
	public void readIO1() {
		if (memory.cpu.AB == 0xde00)
			memory.data = value;
	}

	@Override
	public void writeIO1() {
		if (memory.cpu.AB == 0xde00) {
			value = memory.data;
			// Centers the byte on zero: 0x80 gives 0, 0xFF gives 32512, 0 gives -32768.
			memory.sid_chip.digimax = (value << 8) - 32768;
		}
	}

	@Override
	public String getName() {
		return "Digimax";
	}

	@Override
	public void eject() {
		super.eject();
		memory.sid_chip.digimax = 0;
	}
}
