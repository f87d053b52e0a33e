/*
 * Models a CPU as a state machine of ClockCycle objects: clockCycle holds the current cycle, and
 * CpuState cycles switch dataBus between a ready and a not-ready bus when they start and stop. The
 * constructor picks, once, how interrupt input changes are applied, from memory.speedType(). They
 * are deferred to the end of the current cycle through the updateIRQ wrapper, applied at once, or
 * chosen by the slow flag at each change. Debugger helpers work through debugPC: disassembly reads
 * memory byte by byte, readmode suppresses reads while the opcode table is printed, a small
 * assembler writes into memory, and a breakpoint at the idle address runs a caller's Command.
 */
package common;

import java.util.HashMap;
import java.util.Map;

public class Microprocessor extends IntegratedCircuit {
	
	public boolean slow = true;
	
	public int currentInstructionPC;
	
	protected ClockCycle halt;

	protected FetchInstruction fetch;
	
	/**
	 * Indexed by opcode byte; show_opcodes, list and get_disassemble read entries without null
	 * checks, so every slot they reach must be filled first.
	 */
	protected final OPCODE[] opcodes = new OPCODE[256];
	
	private final ClockCycle pause;
	
	private final DataBus RDY_true;
	private final DataBus RDY_false;
	
	public DataBus dataBus;
	
	public int idle_address = 0xffff;
	
	protected boolean cpu_halt;
	
	private boolean debugger_overflow;
	
	private final ClockCycle restartCycle;
	
	protected class FetchInstruction extends CpuState {
		
		/**
		 * Passes true so this state counts as a fetch cycle.
		 */
		protected FetchInstruction() {
			super(true);
		}

		public void execute() {
			
		}
		
		public boolean triggersInterrupt() {
			return false;
		}
		
	}
	
	public int[] args;
	public int validargs = 0;
		
	public final Map<String, Integer> validopcodes = new HashMap<>();
	
	public final PLA memory;
	
	protected Microprocessor (PLA memorymap) {
		memory = memorymap;
		dataBus = RDY_true = getRDYTrue();
		// The CPU starts with the ready bus.
		RDY_false = getRDYFalse();
		pause = new CpuState();
		switch (memorymap.speedType()) {
			case 0 : //slow
				prepareIRQ = new Command() {
					public void execute() {
						clockCycle.switchstate(new updateIRQ()); //will be synchronized to fetch-cycles
					}
				};
				break;
			case 1 : //mixed
				prepareIRQ = new Command() {
					public void execute() {
						if (slow)
							clockCycle.switchstate(new updateIRQ()); //will be synchronized to fetch-cycles
						else
							updateirqs();
					}
				};
				break;
			// fast
			default :
				prepareIRQ = new Command() {
					public void execute() {
						updateirqs();
					}
				};
		}
		// The restart() hook runs last; CpuState objects created after this take restartCycle as
		// their restart state.
		restartCycle = restart();
	}
	
	public class DataBus {

		public final boolean RDY;
		
		@SuppressWarnings("unused")
		public void read() {
		}

		public DataBus(boolean readyState) {
			RDY = readyState;
		}
		
	}
	
	protected DataBus getRDYTrue() {
		return new DataBus(true);
	}
	
	protected DataBus getRDYFalse() {
		return new DataBus(false);
	}
	
	public int debugPC; // read source
	protected String debug_data;
	protected int readmode; // non-zero disables memory reads for disassembly
	
	/**
	 * With readmode 0, reads at debugPC, advances, and adds two hex digits to debug_data. Passing
	 * 0xffff wraps debugPC to 0 and sets the overflow flag. Otherwise it returns 0 and resets
	 * debugPC without touching memory.
	 */
	protected int readByte() {
		if (readmode == 0) {
			int value = memory.memoryBank.getByte(debugPC);
			debugPC ++;
			if (debugPC > 0xffff) {
				debugPC &= 0xffff;
				debugger_overflow = true;
			}
			debug_data = debug_data + hex(2, value) + " ";
			return value;
		} else {
			debugPC = 0;
			return 0;
		}
	}
	
	/**
	 * Java evaluates the left read first, so the first byte is the low one: bytes 0x34 then 0x12
	 * give 0x1234.
	 */
	protected int readWord() {
		return readByte() | (readByte() << 8);
	}

	public void find(String s) {
	}
	
	public int AB;
	public int PC;
	
	/** debugger stuff */
	
	public void enable() {
	}
	
	/**
	 * setState removes bits from newFlag and clearState adds them, and the update command runs
	 * only when newFlag then differs from flags. update copies newFlag and triggers only when
	 * triggering is allowed and some bit is set.
	 */
	public class Interrupt extends Input {

		int newFlag;
		
		public boolean allowTrigger;

		public void update() {
			flags = newFlag;
			trigger = allowTrigger && flags != 0;
		}
		
		public Command update_IRQ;

		public Interrupt() {
			// Takes the command chosen in the Microprocessor constructor, so instances must be
			// created after it has run.
			update_IRQ = prepareIRQ;
		}
		
		public void setState(int state) {
			newFlag &= ~state;
			if (newFlag != flags)
				update_IRQ.execute();
		}
		
		public void clearState(int state) {
			newFlag |= state;
			if (newFlag != flags)
				update_IRQ.execute();
		}
		
		/**
		 * newFlag is left as it is, so the next update restores flags from it.
		 */
		public void reset() {
			trigger = false;
			allowTrigger = false;
			flags = 0;
		}
		
	}
	
	public class Non_Maskable_Interrupt extends Interrupt {
		
		/**
		 * Triggers only on a change from no bits to some bits, regardless of allowTrigger, and
		 * never clears trigger itself. For example, flags 0 and newFlag 1 set it, while a later
		 * update with flags already 1 adds nothing.
		 */
		public void update() {
			if (newFlag != 0) {
				// only 'trigger' on the first pulse
				trigger |= flags == 0;
			}
			flags = newFlag;
		}
		
	}
	
	protected final Command prepareIRQ;

	/** the current cycle is completed before the IRQ inputs are updated */
	
	private class updateIRQ extends ClockCycle {

		private updateIRQ() {
			super();
		}

		public void execute() {
			// Puts the wrapped cycle back, runs it, and only then applies the interrupt inputs.
			clockCycle = savedstate;
			clockCycle.execute();
			updateirqs();
		}
		
		public void start() {
			clockCycle = savedstate;
			clockCycle.start();
			// Re-reads clockCycle because the wrapped start may switch to another state, and the
			// wrapper is then reinstalled around that one.
			savedstate = clockCycle;
			clockCycle = this;
		}
		
		public void stop() {
			clockCycle = savedstate;
			clockCycle.stop();
			savedstate = clockCycle;
			clockCycle = this;
		}
		
		/**
		 * Empty, so a further interrupt request while the wrapper is pending does not wrap it
		 * twice.
		 */
		public void switchstate(ClockCycle newstate) {
		}

		@Override
		public boolean isFetchCycle() {
			return savedstate.isFetchCycle();
		}
		
	}
	
	protected void updateirqs() {
	}
	
	public void reset() {
		
	}
	
	protected void fetch()	{
	}
	
	protected ClockCycle restart()
	{
		return new ClockCycle();
	}
	
	protected class CpuState extends ClockCycle {

		CpuState(boolean fetchCycle) {
			super(fetchCycle);
			restart = restartCycle;
		}
		
		public CpuState() {
			super();
			restart = restartCycle;
		}

		public void execute() {
			// By default a CPU state passes control to the pause state.
			clockCycle = pause;
		}
		
		public void stop() {
			dataBus = RDY_false;
		}
		
		public void start() {
			dataBus = RDY_true;
		}
		
	}
	
	public class CpuStopped extends ClockCycle {

		public void start() {
			dataBus = RDY_true;
			// Restores the ready bus and resumes at the restart state of halt.
			clockCycle = halt.restart;
		}
		
	}
	
	public String get_name()
	{
		return "Not Available";
	}
	
	/**
	 * Builds a 16-column table with readmode set, so operand() reads return 0 instead of memory.
	 * Each divider has ((cell_size + 1) * 16) + 4 - 1 dashes, e.g. 131 for cell_size 7. A row is
	 * written only when the low nibble reaches 15, e.g. opcode 0x2F writes the mnemonics, then the
	 * operands, of 0x20 to 0x2F under label 2.
	 */
	protected String show_opcodes(OPCODE[] opcodes, int cell_size) {
		readmode = 1; // disable memory reads
		int divider_size = ((cell_size + 1) * 16) + 4;
		StringBuilder divider = new StringBuilder(divider_size);
		for (int i = 0; i < divider_size - 1; i++) {
			divider.append('-');
		}
		divider.append('\n');
		StringBuilder output = new StringBuilder(((divider_size) * 50) + 1);
	    output.append("\n  |");
	    for (int i = 0; i < 16; i++) {
			output.append(pad(cell_size, (pad((cell_size >> 1), "") + hex(1, i))).toUpperCase()).append('|');
		}
		for (int opcode = 0; opcode < opcodes.length; opcode++) {
			if ((opcode & 0xf) == 15) {
				   output.append("\n")
				   		.append(divider)
                        .append(hex(1, ((opcode >> 4) & 0xf)).toUpperCase())
                        .append(" |");
				   for (int o = opcode & 0xf0; o <= opcode; o++) {
						output.append(centred(cell_size, opcodes[o].mnemonic))
							.append('|');
				   }
				   output.append("\n  |");
				   for (int o = opcode & 0xf0; o <= opcode; o++) {
						output.append(centred(cell_size, opcodes[o].operand()))
							.append('|');
				   }
			}
		}
		output.append("\n")
			  .append(divider);
		readmode = 0;
		return output.toString();
	}
	
	protected class OPCODE extends CpuState
	{
		public final String mnemonic;
		public final int value;
		public final CpuState instruction;
		
		public OPCODE(int value, Instruction instruction)
		{
			super();
			this.value = value;
			this.instruction = instruction;
			mnemonic = instruction.mnemonic;
		}
		
		/**
		 * A plain CpuState has no mnemonic, so the entry shows "n/a".
		 */
		public OPCODE(int value, CpuState instruction)
		{
			super();
			this.value = value;
			this.instruction = instruction;
			mnemonic = "n/a";
		}
		
		public int get_number_of_cycles() {
			return 0;
		}
		
		public void execute() {
			fetch();
		}
		
		public String operand() {
			return "";
		}
		
		public String disassemble() {
			return mnemonic + ' ' + operand();
		}

	}
	
	protected class Instruction extends CpuState {
		
		public final String mnemonic;
		
		public Instruction(String name) {
			super();
			mnemonic = name;
		}

	}
	
	public String disassemble() {
		return "";
	}
	
	/**
	 * Prints the address as four hex digits, reads the opcode byte, and lets disassemble read any
	 * operand bytes. The raw bytes are padded to nine characters, e.g. "EA " becomes "EA" plus
	 * seven spaces, so mnemonics line up.
	 */
	public String get_disassemble() {
		debug_data = "";
		String text = hex(0x0004, debugPC) + ": ";
		String temp = opcodes[readByte()].disassemble();
		while (debug_data.length() < 9)
			debug_data = debug_data + ' ';
		text = text + debug_data + ' ' + temp;
		return text;
	}
	
	/**
	 * Always lists 20 instructions from PC.
	 */
	public String disassemble(int PC) {
		debugPC = PC;
		StringBuilder text = new StringBuilder();
		for (int l = 0; l < 20; l++) {
			text.append("\n").append(get_disassemble());
		}
		return text.toString();
	}
	
	public String disassemble(int PC, int end) {
		debugPC = PC;
		StringBuilder text = new StringBuilder();
		// Stops at end or when reads wrap past 0xffff; the wrap flag is reset afterwards for the
		// next call, and before, since the monitor's listing also reads through the wrap.
		debugger_overflow = false;
		while (debugPC <= end && !debugger_overflow) {
			text.append("\n").append(get_disassemble());
		}
		debugger_overflow = false;
		return text.toString();
	}
	
	// sets PC and restarts fetching
	
	public void jump(int PC) {
		// The debugger read position follows the new PC, and a halted CPU fetches again.
		debugPC = this.PC = PC;
		cpu_halt = false;
		fetch();
	}
	
	public boolean irqTriggered() {
		return false;
	}
	
	/**
	 * pc is taken from args[0] before find runs, and the check below tests args[0] as find leaves
	 * it. For the relative case, one byte fewer is written and the target word becomes an offset
	 * from pc + 2. For example, pc 0x1000 with target 0x1005 gives 3, and target 0x0FFE gives
	 * 0xFC. The reply is the next address, e.g. "a 1002 " after two bytes at 0x1000.
	 */
	public String assemble(String[] inst, int[]args) {
		this.args = args;
		int pc = args[0];
		StringBuilder text = new StringBuilder();
		for (int l = 2; l < inst.length; l++)
			text.append(inst[l]);
		find(text.toString());
		if (validargs > 0) {
			if ((args[0] & 0x1f) == 0x10) {
				// adjust operand for relative
				validargs --;
				args[1] = ((args[2] << 8 | args[1]) - (pc + 2)) & 0xff;
			}
			for (int l = 0; l < validargs; l++)
				memory.updateRAM(((pc + l) & 0xffff), args[l]);
			return "a " + hex(0x0004, (pc + validargs) & 0xffff) + " ";
		} else
			return "";
	}
	
	public String list() {
		StringBuilder t = new StringBuilder();
		for (int l = 0; l < 256; l++)
			t.append("\n").append(hex(2, l)).append(":").append(opcodes[l].disassemble());
		return t.toString();
	}
	
	private boolean oneshot_idle = true;
	
	/**
	 * A hit at the idle breakpoint runs its command, first removing the breakpoint if it is
	 * one-shot; any other address runs e_breakpoint, which initDebugger sets.
	 */
	protected void breakpoint() {
		if (AB == custom_breakpoint) {
			if (oneshot_idle) {
				custom_breakpoint = -1;
				memory.breakpoint[AB] = false;
			}
			custom_breakpoint_cycle.execute();	
		} else
			e_breakpoint.execute();
	}
	
	public String list(int type) {
		return list();
	}
	
	private int custom_breakpoint = -1;
	private Command custom_breakpoint_cycle;
	public Command e_breakpoint = new Command();
	
	/**
	 * The breakpoint is placed at memory's idle address, and executable runs each time it is
	 * reached until removed or, when oneshot, just once.
	 */
	public void execute_at_idle(Command executable, boolean oneshot) {
		custom_breakpoint = memory.idleAddress();
		memory.breakpoint[custom_breakpoint] = true;
		custom_breakpoint_cycle = executable;
		oneshot_idle = oneshot;
	}
	
	public void execute_at_idle(Command executable) {
		execute_at_idle(executable, true);
	}
	
	/**
	 * custom_breakpoint is -1 when none is set, so this does nothing then.
	 */
	public void disableExecuteAtIdle() {
		if (custom_breakpoint >= 0) {
			memory.breakpoint[custom_breakpoint] = false;
			custom_breakpoint = -1;
		}
	}
	
	/**
	 * Moves an active idle breakpoint to pc, and does nothing when none is set.
	 */
	public void updateCustomBreakPoint(int pc) {
		if (custom_breakpoint >= 0) {
			memory.breakpoint[custom_breakpoint] = false;
			custom_breakpoint = pc;
			memory.breakpoint[pc] = true;
		}
	}
	
}
