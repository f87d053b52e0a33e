/*
 * Paces emulation on a "Game Loop" thread. Each pass runs a batch of clock cycles worth a 50th of
 * a second and feeds the sound chip. When speed is limited it then sleeps or moves its deadline,
 * and it fires the screen refresh and status hooks on elapsed time. When the two clocks differ in
 * rate, a batch steps the fast one every cycle and skips the slow one at evenly spread ticks.
 * Other threads reach the loop through executeCommand and play_pause, which set flags checked
 * after each batch, and set_TTL schedules a command that cuts a batch short.
 */
package common;

import java.text.DecimalFormat;

public class Scheduler
{
	public static int latencyGoal = 40;
	public static int exitCode= 0;
	public Command testBenchAction;
	private final double TARGET_FPS = 50.0;
	public boolean is_Running;
	private boolean stop;
	public static boolean limit_speed = true;
	private boolean running;
	private boolean restart;
	private boolean TTL_active = false;
	int TTL;
	private long longTTL;
	private int next_power;
	private int end_of_cycles;
	private boolean slow_master;
	private int clock_offset;
	private double clock_ratio = 1;
	private cyclesToExecute clock_synchroniser;
	private Command command = new Command();
	private final Command nullCommand = command;
	public Cycle_Batch clock_cycle;
	public Command refreshCycle = command;
	public boolean debugModeOFF = true;
	public boolean limitedTimeToLive = false;
	private MasterClock master_clock;
	private MasterClock slave_clock;
	public long now;
	private final Runnable loop = new Runnable()
	{
		public void run()
		{
			if (sound_chip_available && limit_speed)
				sound_chip.start(true);
			long lastFpsTime = 0;
			long refresh_screen = 0;
			// 20,000,000 ns, one frame at 50 per second.
			final long OPTIMAL_TIME = (long) (1000000000 / TARGET_FPS);
			final int OPTIMAL_TIME_ms = 20;
			long lastLoopTime = System.nanoTime();
			long next = lastLoopTime;
			long updateLength;
			int stop_count, msSleepTime;
			playPause();
			while (is_Running)
			{
				running = true;
				clock_cycle.execute();
				if (limit_speed && sound_chip_available)
				{
					if(sound_chip.enabled)
						sound_chip.audioOut();
				}
				now = System.nanoTime();
				updateLength = now - lastLoopTime;
				lastLoopTime = now;

				if (stop)
				{
					stop_count = 0;
					// Repeats while the command sets stop again, at most 4 times. Unless restart
					// was asked, is_Running is cleared and the outer loop ends.
					while (stop && stop_count < 4)
					// this loop ensures controls are actioned immediately
					{
						if (is_Running)
							if (!restart)
							{
								is_Running = false;
								if (sound_chip_available && limit_speed)
									sound_chip.start(false);
							}
						stop_count++;
						stop = restart = false;
						command.execute();
					}
					command = nullCommand;
				}
				else
					if (limit_speed)
				{
					// The deadline moves a frame at a time so short oversleeps are caught up. When
					// speed is unlimited it is kept one frame past now instead, so switching back
					// does not burst.
					next += OPTIMAL_TIME;
					final long sleep_time = next - now;
					msSleepTime = (int) (sleep_time / 1000000);
					boolean validTime = true;
					if (sound_chip_available && lag_valid)
						if (sound_chip.enabled)
						// the Sound Chip is available and the latency has been received from it
					{
						lag = sound_chip.get_latency();
						// Sleep is allowed only when the latency exceeds both a frame and the
						// planned sleep. Otherwise a sleep over 10 ms is dropped and the deadline
						// reset to a frame from now.
						validTime = lag > OPTIMAL_TIME_ms && lag > msSleepTime;
						 if (!validTime && (sleep_time > 10000000))
							 next = now + OPTIMAL_TIME;
					}
					if (validTime && (sleep_time) > 10000000)
						try
					{
							Thread.sleep(msSleepTime);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (sound_chip_available && lag_valid)
						// this is used to try to target the latency of the sound chip
					{
						if(sound_chip.enabled)
							lag = sound_chip.get_latency();
						else
							lag = 0;
						// Latency above the goal raises the goal by 10 and delays the deadline by
						// the excess over a frame, so lag 50 adds 30 ms. A negative lag stops this
						// tuning until set_sound_chip.
						if (lag > latencyGoal)
						{
							latencyGoal += 10;
							next += (lag - OPTIMAL_TIME_ms) * 1000000;
						}
						else
							if (lag < 0)
								lag_valid = false;
					}

					}// end if time for a frame
					else
						// don't sleep or worry about latency Keeping up the pace doesn't matter
						next = now + OPTIMAL_TIME;

					lastFpsTime += updateLength;
					refresh_screen += updateLength;

					// New Screen
				if (refresh_screen >= OPTIMAL_TIME)
				{
					refreshCycle.execute();
					// Whole missed frames are dropped, not replayed.
					for (; refresh_screen >= OPTIMAL_TIME; refresh_screen -= OPTIMAL_TIME);
				}

				// UPDATE FPS
				if (lastFpsTime >= 1000000000)
				{
					refreshStatus();
					for (; lastFpsTime >= 1000000000; lastFpsTime -= 1000000000);
				}
			}
			playPause();

		}
	};
	private int lag;
	private SoundChip sound_chip;
	private boolean sound_chip_available;
	private boolean lag_valid;
	private Command TTL_Cycle;

	public void initialise_clocks(MasterClock master, MasterClock slave)
	{
		master_clock = master;
		slave_clock = slave;
		updateClocks();
	}

	public void updateClocks()
	{
		cyclesToExecute clock_synchroniser;
		// With fast 1,000,000 and slow 900,000 the interval is 900,000/100,000 + 1 = 10. The slow
		// clock then skips every 10th fast tick and runs 9 of 10.
		if (master_clock.cycles_per_second != slave_clock.cycles_per_second)
		{
			MasterClock fast, slow;
			slow_master = master_clock.cycles_per_second < slave_clock.cycles_per_second;
			fast = slow_master ? slave_clock : master_clock;
			slow = slow_master ? master_clock : slave_clock;

			clock_ratio = fast.cycles_per_second / (1.0 * slow.cycles_per_second);
			clock_synchroniser = this.clock_synchroniser = new cyclesToExecute(
					slow.cycles_per_second / ((fast.cycles_per_second
							- slow.cycles_per_second) * 1D) + 1);
			clock_offset = fast.tick;
			clock_offset += clock_synchroniser.next();
			clock_cycle = new Cycle_Batch(fast)
			{
				protected void run()
				{
					// the slow clock skips one cycle every time the fast clock reaches clock_offset
					do
					{
						clock.clockCycle();
						if (clock_offset == clock.tick)
							clock_offset += clock_synchroniser.next();
						else
						{
							slow.clockCycle();
							slow.tick++;
						}
					}
					while (running = running & ++clock.tick != end_of_cycles);
				}
			};

		}
		else
		{
			clock_ratio = 1;
			clock_cycle = new Cycle_Batch(master_clock);
		}
		if(sound_chip_available)
			sound_chip.set_sample_rate();
	}
	 public class Cycle_Batch
	 {
		 final MasterClock clock;
		 private final cyclesToExecute cycles_per_frame;

		 Cycle_Batch(MasterClock clock)
		 {
			 this.clock = clock;
			 // For example, 1,000,000 cycles per second gives 20,000 a batch.
			 cycles_per_frame = new cyclesToExecute(clock.cycles_per_second/ TARGET_FPS);
			 next_power = end_of_cycles = clock.tick + cycles_per_frame.next();
		 }

		 public void execute()
		 {
			// A batch cut short by a cleared running resumes toward the same end.
			if(this.clock.tick == end_of_cycles)
				end_of_cycles = get_next_cycle_batch();
			 run();
		 }

		 void run()
		 {
			 // The non-short-circuit & always increments tick. The batch ends when tick reaches
			 // end_of_cycles or executeCommand has cleared running.
			 do
			 {
				 clock.clockCycle();
			 }
			while(running = running & ++clock.tick != end_of_cycles);
		 }

		 /**
		  * If a TTL fires at this tick, its command runs and the frame boundary is kept, unless the
		  * TTL falls on it; otherwise the frame is advanced and the batch is cut short at the TTL
		  * when it falls first.
		  */
		 int get_next_cycle_batch()
		 {
			if(TTL_active && TTL == this.clock.tick)
			{
				TTL_active = false;
				TTL_Cycle.execute();
				TTL_Cycle = nullCommand;
				if(next_power != this.clock.tick)
					return next_power;
			}
			next_power += cycles_per_frame.next();
			master_clock.powerCycle();
			// Both sides are compared as unsigned 32-bit values.
			return TTL_active && longTTL < (next_power&0xffffffffl)  ?
				TTL: next_power;
		 }
	 }

	 /**
	  * Spreads a fractional cycle count over whole intervals: 20000.5 gives 20000 and remainder
	  * 500,000,000, so next() returns 20000, 20001, 20000 and so on. cycle_correction stays below
	  * 1e9, so adding remainder stays within int.
	  */
	 private class cyclesToExecute
	 {
		int cycle_correction;
		final int remainder;
		final int cycles_per_interval;
		private final int precision = 1000000000;

		cyclesToExecute(double pd)
		{
			cycles_per_interval = (int) pd;// this is the number of cycles to always execute
			remainder = (int) ((pd - cycles_per_interval) * precision);
		}

		int next()
		{
			// this corrects for inaccuracies of the computer from rounding
			if ((cycle_correction += remainder) >= precision)
			{
				cycle_correction -= precision;
				return cycles_per_interval + 1;
			}
			return cycles_per_interval;

		}

	}

	public void start()
	{
		if (!is_Running)
		{
			is_Running = true;
			Thread gameLoop = new Thread(loop, "Game Loop");
			gameLoop.setPriority(Thread.MAX_PRIORITY);
			gameLoop.start();
		}
	}

	public String status()
	{
		DecimalFormat formatter = new DecimalFormat("#,###");
		return (formatter.format(master_clock.get_reportable())
				+ " / " + formatter.format(slave_clock.get_reportable()))
				+ " (" + lag + ")";
	}

	public void executeCommand(Command command, boolean restart)
	{
		if (is_Running)
		{
			// The loop thread runs the command after the current batch, which ends early because
			// running is cleared. When the loop is stopped, the command runs on the caller's
			// thread.
			this.command = command;
			this.restart = restart;
			stop = true;
			running = false;
		}
		else command.execute();
	}
	
	public void play_pause()
	{
		if(is_Running)
			stop = true;
		else start();
	}
	
	public void pause(boolean pause)
	{
		// Acts only on a change: true stops a running loop, false starts a stopped one.
		if(is_Running == pause)
			play_pause();
	}

	public void playPause(){}
	
	public void limitSpeed(boolean limitSpeed)
	{
		if (limitSpeed ^ limit_speed)
		{
			limit_speed = limitSpeed;
			if(sound_chip_available && is_Running)
				sound_chip.start(limit_speed);
		}
	}

	protected void refreshStatus(){}

	public void set_sound_chip(SoundChip sound_chip)
	{
		this.sound_chip = sound_chip;
		// Called only if a chip was already attached.
		if(sound_chip_available)
			sound_chip.set_sample_rate();
		lag_valid = true;
		sound_chip_available = true;
		sound_chip.start(limit_speed && is_Running);
	}

	public void set_TTL(final int TTL, Command TTL_Cycle)
	{
		if(TTL != 0)
		{
			// Becomes an absolute tick of the batching clock. When the master is slower it is
			// scaled onto the slave, so 100 at ratio 1.25 from slave tick 1000 gives 1125. A TTL
			// of 0 is ignored.
			this.TTL = (int) (slow_master ? TTL*clock_ratio + slave_clock.tick: TTL + master_clock.tick);
			this.TTL_Cycle = TTL_Cycle;
			TTL_active = true;
			longTTL = this.TTL & 0xffffffffl;
		}
	}

	public void cancelTTL()
	{
		// TTL_active stays set, so the batch still stops at that tick but runs nothing.
		TTL_Cycle = nullCommand;
	}

	public void reset()
	{
		master_clock.reset();
		slave_clock.reset();
		end_of_cycles = 0;
		next_power = 0;
		// Equal rates make no synchroniser, and no skip to place.
		if (clock_synchroniser != null)
			clock_offset = clock_synchroniser.next();
		latencyGoal = 40;
	}

}
