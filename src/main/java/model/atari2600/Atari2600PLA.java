package model.atari2600;

import common.Command;
import common.InputDevice;
import common.MasterClock;
import common.MemoryBank;
import common.PLA;
import common.Scheduler;

import model.atari2600.cartridge.Atari2600_Cartridge;
import model.atari2600.cartridge.Cartridge;

import mos.MOS6532;
import mos.cpu.MOS6507;

/**
 * Maps the 6507 address bus onto the cartridge, TIA and RIOT. Joystick 0 and 1 feed TIA inputs 4
 * and 5.
 */
public class Atari2600PLA extends PLA {
	public final TIA tia;
	private final MOS6532 riot;
	public final Atari2600_Cartridge atari2600_cartridge;
	private final AtariInput atari_input;
    public Cartridge cartridge;
    private final int[] ram;

    private InputDevice joystick0;
	private InputDevice joystick1;

	private final InputDevice no_joystick = new InputDevice();

	public Atari2600PLA(Scheduler scheduler) {
        riot = new MOS6532();

        // Ancillary
		// Controllers
		keyboard = atari_input = new AtariInput();
		keyboard.alt_key = new Command() {@Override public void execute() {alt_key(); }};

		// main processor
		MOS6507 maincpu = new MOS6507(this) ;

		// Television Interface Adapter
		tia = new TIA(maincpu, clock,"atari2600");

        joystick0 = tia.inpt[4].device = keyboard.joystick;
        joystick1 = tia.inpt[5].device = no_joystick;

		cpu = maincpu;

		atari2600_cartridge = new Atari2600_Cartridge(this);
		cartridge = atari2600_cartridge.cartridge;


		memoryBank = new Atari_Memory_Bank();
        ram = riot.ram;
    }

	@Override public Command refreshCycle() {
		return new Command() {
			@Override public void execute() {
				tia.display_this_frame = true;
			}}; // flip screen
	}

	@Override public MasterClock clock() {
		MasterClock clock = new MasterClock() {
			@Override public void clockCycle() {
				tia.clockCycle.cycle();
				cpu.clockCycle.execute();
				tia.audio.clockCycle.execute();
				riot.cycle();
			}

			@Override public void powerCycle() {
				// check the keyboard or other peripheral devices (every frame)
				// swap controller ports if key is pressed.
				if (atari_input.swap) {
					System.out.println("SWAP");
					atari_input.swap = false;
					if (atari_input.joystick_port == 0) {
						// Even values of joystick_port put the keyboard joystick on port 0, odd
						// values put it on port 1.
						joystick0 = tia.inpt[4].device = keyboard.joystick;
						joystick1 = tia.inpt[5].device = no_joystick;
					} 
					else
					{
						joystick1 = tia.inpt[5].device = keyboard.joystick;
						joystick0 = tia.inpt[4].device = no_joystick;
					}
				} 
			}
		};
		// CPU clock rate in cycles per second.
		clock.cycles_per_second = 1_182_298;
		return clock;
	}

	private class Atari_Memory_Bank extends MemoryBank {

		@Override public void getByte() {
			// A12 set selects the cartridge; all other reads are decoded in io(). The 6507 has 13
			// address lines, so the cartridge sees $FFF4 as $1FF4.
			if ((cpu.AB & 0x1000) == 0x1000)
				data = cartridge.getByte(cpu.AB & 0x1fff);
			else io();
		}

		@Override public void setByte() {
			// With A12 clear, A7 set and A9 clear the write goes to RIOT RAM; with A7 and A9 set
			// it goes to RIOT I/O; with A7 clear it goes to the TIA.
			if ((cpu.AB & 0x1280) == 0x0080)  //chip select RIOT RAM and RW
				ram[cpu.AB & 0x7F] = data ;
			else if ((cpu.AB & 0x1280) == 0x0280) //chip select RIOT I/O and RW
				riot.setByte(cpu.AB, data);
				//chip select TIA RW
			else if ((cpu.AB&0x1080) == 0) {
				// TIA writes are dropped while no cartridge is inserted.
				if (atari2600_cartridge.inserted)
                    tia.setByte(cpu.AB, data);
			}
			else cartridge.setByte(cpu.AB & 0x1fff, data);
		}

		void io() {
			if ((cpu.AB & 0x1080) == 0x0000)
				data = tia.getByte(cpu.AB);
			else if ((cpu.AB & 0x1280) == 0x0080) //RIOT
				data = ram[cpu.AB & 0x7F];
			else if ((cpu.AB & 0x1280) == 0x0280) //RIOT
				if ((cpu.AB & 7) == 0x0)
					data = (joystick1.getValue() & 0x0F)| ((joystick0.getValue() & 0x0F) << 4);
				else if ((cpu.AB&7) == 2)
					data =  atari_input.SWCHB;
				else
				data = riot.getByte(cpu.AB);

		}

		/**
		 * Side-effect-free read covering only the cartridge and RAM; every other address gives 0.
		 */
		@Override public int getByte(int address) {
			if ((address & 0x1000) == 0x1000)
				return cartridge.peek(address);
			else if (address >= 0x0080 && address <= 0x00FF)
				return ram[address&0x7F];
			return 0;
		}

	}

	@Override public boolean alt_key() {
		switch (keyboard.alt_command) {
			default:
				return false;
		}
	}

	@Override public void reset(boolean hard) {
        cpu.reset();
	}

	@Override public String get_name() {
		return "atari2600";
	}

	/**
	 * The monitor's assembler writes here; only the RIOT RAM takes a byte, the cartridge is ROM.
	 */
	@Override public void updateRAM(int address, int data) {
		if (address >= 0x0080 && address <= 0x00FF)
			ram[address & 0x7F] = data;
	}
}
