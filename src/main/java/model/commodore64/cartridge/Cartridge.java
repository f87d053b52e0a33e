/*
 * Base behaviour for a cartridge in the emulated memory map: it holds the EXROM and GAME lines and
 * points RomLo and RomHi at the current bank's arrays from memory.crt. connect routes the two IO
 * areas of memory to io1 and io2, whose handlers call the no-argument readIO and writeIO hooks
 * that subclasses override; eject points both areas back at sid2IO. Each change to EXROM or GAME
 * here is followed by changeMemConfig so the memory map follows the lines.
 */
package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

import model.commodore64.C64PLA;

public class Cartridge extends IntegratedCircuit {

	int[] RomLo;
	public int[] RomHi;
	public boolean EXROM,GAME;
	int current_bank;
	final C64PLA memory;

	public Cartridge(C64PLA memory) {
		super();
		this.memory = memory;
		// Defaults come from the loaded image unless a subclass overrides these methods, which are
		// called from this constructor.
		EXROM = getDefaultEXROM();
		GAME = getDefaultGAME();
	}

	void readIO1() {}

	void readIO2() {}

	/**
	 * Returns the value already on the data bus unchanged.
	 */
	public int readIO1(int address) {
		return memory.data;
	}

	public int readIO2(int address) {
		return memory.data;
	}

	void writeIO1() {	}

	void writeIO2() {}

	public void CRTwriteULTIMAX() {	}

	public void CRTwrite() {
		memory.updateRAM();
	}

	void switch_bank(int b) {
		current_bank = b;
		// A missing or disabled bank yields the shared 0xFF array from memory.crt.
		RomLo = memory.crt.getCartridgeBank(b, false);
		RomHi = memory.crt.getCartridgeBank(b, true);
	}

	public void hardreset() {
	}

	@Override
	public void reset() {
		switch_bank(0);
		memory.resetCartridgeInterrupts();
	}

	public JMenuItem[] custom_menu() {
		return new JMenuItem[0];
	}

	void GameMode8K() {
		EXROM = false;
		GAME = true;
		memory.memoryBank.changeMemConfig();
	}

	void ULTIMAX() {
		EXROM = true;
		GAME = false;
		memory.memoryBank.changeMemConfig();
	}

	public int idle_address() {
		return memory.idleAddress();
	}

	JMenuItem menu_item(String title, Command execute, boolean restart) {
		JMenuItem item = new JMenuItem(title);
		item.addActionListener(createActionListener(execute, restart));
		return item;
	}

	/**
	 * Runs the command through the scheduler rather than directly, passing the restart flag.
	 */
	ActionListener createActionListener(final Command execute, final boolean restart) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				memory.scheduler.executeCommand(execute, restart);
			}
		};
	}

	public String getName() {
		return "Normal Cartridge";
	}

	public void setTopPanel(JPanel panel) {	}

	public void setControlPanel(JPanel panel) {
		panel.add(memory.c64Cartridge.ejectButton);
	}

	boolean getDefaultEXROM() {return memory.crt.EXROM;	}

	boolean getDefaultGAME() { return memory.crt.GAME; }

	boolean canSave() {
		return false;
	}

	public void readRomLo() {
		// Only the low 13 bits index the 8K array, so 0x8123 and 0xA123 both read entry 0x0123.
		memory.data = RomLo[memory.cpu.AB & 0x1FFF];
	}

	public void readRomHi() {
		memory.data = RomHi[memory.cpu.AB & 0x1FFF];
	}

	public byte[] getImage() {
		return memory.crt.dataBuffer;
	}

	public void clockCycle() {
	}

	@Override
	public void snapshot() {
	}

	public void eject() {
		memory.dexxIO = memory.dfxxIO = memory.sid2IO;
		memory.resetCartridgeInterrupts();
	}

	public void connect() {
		memory.dexxIO = io1;
		memory.dfxxIO = io2;
	}

	private final IOBank io1 = new IOBank() {

		@Override
		public void setByte() {
			writeIO1();
		}

		@Override
		public void getByte() {
			readIO1();
		}

	};

	private final IOBank io2 = new IOBank() {

		@Override
		public void setByte() {
			writeIO2();
		}

		@Override
		public void getByte() {
			readIO2();
		}
	};

}
