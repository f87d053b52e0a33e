/*
 * Base for a machine model that holds the clock, memory, processor and keyboard references and
 * gives neutral defaults for reset, loading, I/O, RAM and ROM hooks. The no-argument constructor
 * builds its own clock at 1,000,000 cycles per second through clock(). The other constructor takes
 * a clock from the caller.
 */
package common;

import ui.keyboard_editor.Keyboard_editor;
import ui.videoOut.VideoDisplay;

public class PLA extends IntegratedCircuit
{
	/**
	 * One flag for each 16-bit address.
	 */
	public final boolean breakpoint[] = new boolean[65536];
	public final MasterClock clock;
	public MemoryBank memoryBank;
	public int data;
	public Microprocessor cpu;
	public Keyboard keyboard;
	public Keyboard_editor kbEditor;
	
	private int getCPUFrequency() {return 1000000;}
	
	protected PLA(MasterClock clock) {this.clock = clock;}
	
	protected PLA(){this.clock = clock();}

	public MasterClock clock()
	{
		MasterClock clock  = new MasterClock();
		clock.cycles_per_second = getCPUFrequency();
		return clock;
	}
	
	public int[] md(int start, int number)
	{
		int[] md = new int[number];
		// Addresses wrap at 0xffff, so start 0xfffe with number 3 reads 0xfffe, 0xffff, 0x0000.
		// memoryBank must be set first.
		for(int i = 0; i < number; i++)
			md[i] = memoryBank.getByte(start++ & 0xffff);
		return md;
	}
	
	public String get_state_labels() {return cpu.get_state_labels();}
	
	public String get_state_values() {return cpu.get_state_values();}
	
	public void reset(boolean hard){}
	
	public void loadfile(byte[] file, boolean ownAddress, int drive, boolean autorun){}
	
	public void initControlPanel(VideoDisplay display){}
	
	public void iogetByte() {}
	
	public void iosetByte() {}
	
	public int idleAddress(){return -1;}
	
	public boolean alt_key(){return false;}
	
	public void adjustClock(boolean half){}
	
	public Command refreshCycle() {return new Command();}
	
	public void updateRAM(int address, int data) {}
	
	public boolean validCycle() {return true;}

	public int[] getRam() {return new int[0];}

	public void updateRom(int offset, int[] data) {	}

	public int command(String[] command, int[] breakPoint) {
		return 0;
	}

	public String output = "";

	public int speedType() {
		return 0;
	}

	public boolean sync() {
		// True while cpu is on a fetch cycle, so cpu must be set.
		return cpu.clockCycle.isFetchCycle();
	}

	public String debug() {
		return pad(10, clock.tick) + cpu.disassemble();
	}
}
