package common;

/**
 * A clock domain: a tick counter and its rate. Machines override clockCycle with the chips the
 * domain drives; the scheduler calls powerCycle once a frame.
 */
public class MasterClock {
	public int tick;
	public int cycles_per_second;
	private int lastTick;

	public void clockCycle() {
	}

	public void powerCycle() {
	}

	public void reset() {
		tick = lastTick = 0;
	}

	/**
	 * Cycles run since the last call; the status line asks once a second.
	 */
	public long get_reportable() {
		long cycles = (tick - lastTick) & 0xffffffffL;
		lastTick = tick;
		return cycles;
	}

	public void adjust(double ratio) {
		cycles_per_second = (int) Math.round(cycles_per_second * ratio);
	}
}
