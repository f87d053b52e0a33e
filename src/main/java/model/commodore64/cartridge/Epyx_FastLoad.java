/*
 * Emulates the Epyx FastLoad cartridge: an IO1 write switches its ROM in, IO2 reads return ROM
 * data, and the ROM drops out after a quiet spell. The timer base, lastclocktick, is renewed by
 * IO1 writes, reset and each ROM read served.
 */
package model.commodore64.cartridge;

import common.MasterClock;

import model.commodore64.C64PLA;

public class Epyx_FastLoad extends Cartridge {

	private final MasterClock master_clock;
	private int lastclocktick;

	public Epyx_FastLoad(C64PLA m) {
		super(m);
		master_clock = memory.clock;
		lastclocktick = master_clock.tick;
	}

	@Override
	public void writeIO1() {
		lastclocktick = master_clock.tick;
		if (EXROM) {
			EXROM = false;
			lastclocktick = master_clock.tick;
			memory.memoryBank.changeMemConfig();
		}
	}

	@Override
	public void readIO2() {
		memory.data = RomLo[memory.cpu.AB & 0x1fff];
	}

	@Override
	public void reset() {
		super.reset();
		lastclocktick = master_clock.tick;
	}

	@Override
	public String getName() {
		return "Epyx Fastload";
	}

	@Override
	protected boolean getDefaultEXROM() {
		return false;
	}

	@Override
	protected boolean getDefaultGAME() {
		return true;
	}

	@Override
	public void readRomLo() {
		// the ROM switches itself off when not accessed for a while
		if (master_clock.tick - lastclocktick < 512) {
			lastclocktick = master_clock.tick;
			memory.data = RomLo[memory.cpu.AB & 0x1fff];
		} else {
			EXROM = true;
			GAME = true;
			memory.memoryBank.changeMemConfig();
			// Once 512 or more ticks have passed since the last access (last 1000, now 1512), the
			// byte is read again through the new map.
			memory.memoryBank.getByte();
		}
	}
}
