/*
 * Selects the bank on any IO1 read from the low four address bits, so reading 0xDE05 switches to
 * bank 5.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Dinamic extends Cartridge {

	public Dinamic(C64PLA m) {
		super(m);
	}

	@Override
	public void readIO1() {
		switch_bank(memory.cpu.AB & 15);
	}

	@Override
	public String getName() {
		return "Dinamic";
	}

	@Override
	protected boolean getDefaultEXROM() {
		return false;
	}

	@Override
	protected boolean getDefaultGAME() {
		return true;
	}
}
