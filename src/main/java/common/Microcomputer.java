/*
 * Ties the memory map (pla), scheduler, video and sound chips and settings into one machine, and
 * hands most actions to scheduler.executeCommand as Command objects instead of running them at
 * once. Queued configuration commands read their input from fields (newState, args), so each field
 * must be set before its command is queued. The test bench plug-in runs tests in a chain. Each
 * test is started through conf, a time-to-live arms testBenchResult, and that records the exit
 * code and starts the next test until none remain. Many methods are empty hooks or return empty
 * defaults.
 */
package common;

import application.testbench.PlugIn;
import application.testbench.TestBench;
import application.testbench.TestProgramResult;

import files.FileLoader;
import files.ZSF;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ui.Application;
import ui.ApplicationInitiator;
import ui.ControlPanel;
import ui.MachineSettings;
import ui.videoOut.VideoDisplay;

public class Microcomputer extends Motherboard {

	public boolean ready = false;
	
	public boolean restoreAvailable;
	
	private int newState;
	
	public boolean stateChanged;
	
	public MachineSettings settings;
	
	public VideoChip videoChip;
	
	public SoundChip soundChip;

	public ImageIcon screenshot;
	
	public byte[] screenShotCompressed;
	
	public int screenShotSize;
	
	/**
	 * The ImageIcon is built from the compressed image bytes; a null array fails at .length.
	 */
	public void setScreenshot(byte[]compressed) {
		screenShotCompressed = compressed;
		screenShotSize = compressed.length;
		screenshot = new ImageIcon(compressed);
	}
	
	/**
	 * newState is read only when config runs, so a second call before then overwrites the first
	 * value.
	 */
	public void requestConfigChange(int state) {
		newState = state;
		scheduler.executeCommand(config, true);
	}

	/**
	 * Runs settings.configure with args as it stands when the scheduler executes it;
	 * scheduleCommand and the test bench both fill args first.
	 */
	private final Command conf = new Command() {
		public void execute() {
			settings.configure(args);
		}
	};
	
	private String[] args;
	
	public void scheduleCommand(String parameter)
	{
		args = new String[] {parameter};
		scheduler.executeCommand(conf, true);
	}
	
	private final Command config = new Command() {
		public void execute() {
			settings.updateState(newState);
		}
	};
	
	protected final Scheduler scheduler;
	
	protected final Command hardReset;
	protected final Command softReset;

	/**
	 * Both reset commands are built once; they differ only in the flag passed to pla.reset.
	 */
	public Microcomputer(Scheduler scheduler) {
		this.scheduler = scheduler;
		hardReset = reset(true);
		softReset = reset(false);
	}
	
	protected VideoDisplay display;
	
	protected int width, height;

	/** the machine specific mainboard peripheral */
	protected MasterClock peripheral()
	{
		MasterClock clock = new MasterClock();
		clock.cycles_per_second = 1000000;
		return clock;
    }
	
	public ControlPanel control_panel;
	
	protected int button = 1;
	
	/**
	 * Saves the window size and the zero-based size button so wakeup can restore them; until
	 * suspend has run, wakeup uses a width and height of 0 and button 1.
	 */
	public void suspend() {
		pla.keyboard.reset_keyboard();
		width = display.output.screenWidth;
		height = display.output.screenHeight;
		button = display.screen_size_control.selected - 1;
		display.screenControls.setVisible(false);
	}
	
	public void wakeup() {
		display.connectVideoChip(videoChip);
		display.setSize(width, height, button);
	}
	
	public void fileMenu(JMenu menu) {
	}
	
	/**
	 * The sound chip and clocks are set before the hard reset, so the reset runs with the clocks
	 * in place.
	 */
	public void start() {
		scheduler.set_sound_chip(soundChip);
		scheduler.initialise_clocks(pla.clock(), peripheral());
		pla.reset(true);
	}
	
	public Command actionOnTTL = new Command() {
		public void execute()
		{
			System.exit(1);
		}
	};
	
	private PlugIn plugin;
	
	/**
	 * The plug-in is built on the first call and the same instance is returned afterwards,
	 * whatever test bench is passed later.
	 */
	public PlugIn plugIn(TestBench testBench) {
		if (plugin != null)
			return plugin;
		return plugin = new PlugIn(testBench, getTests()) {
			
			// Keeps the plug-in itself, because inside the nested Command classes this refers to
			// the Command.
			final PlugIn plugin = this;
			
			private long startTime;
			
			// Takes the next test only while the run is active. It switches the refresh to the
			// status-updating one and splits the test's command line on whitespace into args, e.g.
			// "a  b" gives {"a","b"}. Then it queues conf. Otherwise it restores the default state
			// and normal refresh and ends the run.
			private void executeTest()
			{
				if (isRunning && tests.hasNext()) {
					currentTest = tests.next();
					scheduler.refreshCycle = pluginRefreshCycle;
					args = hook.createTest(currentTest).split("\\s+");
					prepareTest();
					currentTest.startTime = System.nanoTime();
					scheduler.executeCommand(conf, true);
				} else {
					settings.updateState(settings.defaultState);
					scheduler.refreshCycle = refreshCycle;
					testBench.endTests();
				}
			}
			
			private final Command testBenchResult = new Command() {
				public void execute() {
					// also add the exit-code to the result
					currentTest.processResult(Scheduler.exitCode, plugin);
					// Cleared after each result so the next test does not inherit this exit code.
					Scheduler.exitCode = 0;
					executeTest();
				}
			};
			
			private final Command testBenchAction = new Command() {
				public void execute() {
					// Arms the scheduler's time-to-live; testBenchResult is the action run when it
					// expires.
					scheduler.set_TTL(250000, testBenchResult);
				}
			};
			
			final Command refreshCycle = pla.refreshCycle();
			
			final Command pluginRefreshCycle = new Command() {
				public void execute()
				{
					refreshCycle.execute();
					// Elapsed times are whole seconds by integer division of nanoseconds, e.g.
					// 2_500_000_000 gives 2. The timeout is remaining cycles over cycles per
					// second, e.g. 3,000,000 left at 1,000,000 per second shows 3.
					int totalTestTime = (int) ((scheduler.now - startTime) / 1_000_000_000);
					int testTime = (int) ((scheduler.now - currentTest.startTime) / 1_000_000_000);
					testBench.status.setText("total: " + Application.timerOutput(totalTestTime, true) + "  current: " + Application.timerOutput(testTime, true) + "  timeout: " + ((scheduler.TTL - pla.clock.tick) / pla.clock.cycles_per_second));
				}
			};
			
			@Override
			public void setResult(int result) {
				currentTest.processResult(result, plugin);
				executeTest();
			}
			
			@Override
			public byte[] getScreenshot(TestProgramResult testProgram) {
				// The screen is prepared before capture, and the static VideoDisplay.screenshot is
				// read after it.
				prepareDebugCartScreenShot();
				display.capture();
				return VideoDisplay.screenshot;
			}
			
			{
				forceScreenShot = true;
			}
			
			@Override
			protected void start(TreeMap<String, TestProgramResult> executePrograms) {
				super.start(executePrograms);
				Scheduler.exitCode = 1;
				display.set_default_color_components();
				scheduler.testBenchAction = testBenchAction;
				setDefaultState();
				startTime = System.nanoTime();
				executeTest();
			}
			
			@Override
			protected void stop() {
				// Cancels the pending time-to-live so it cannot fire, then queues testBenchResult
				// to record the current test; executeTest then ends the run once isRunning is
				// false.
				super.stop();
				scheduler.cancelTTL();
				scheduler.executeCommand(testBenchResult, true);
			}
			
		};
	}
	
	protected String[] getTests() {
		return new String[] {};
	}
	
	protected void setDefaultState() {
	}
	
	/** sets the Command executed on a breakpoint */
	public void initDebugger(Command breakpoint) {
		pla.cpu.e_breakpoint = breakpoint;
	}
	
	private Command reset(final boolean hard)
	{
		return new Command()
		{
			public void execute()
			{
				pla.reset(hard);
			}
		};
	}
	
	/**
	 * The item has no text of its own; each click queues execute with the given restart flag.
	 */
	public static JMenuItem menu_item(final Scheduler scheduler, final Command execute, final boolean restart)
	{
		JMenuItem machine = new JMenuItem();
		machine.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				scheduler.executeCommand(execute, restart);
			}
			
		});
		return machine;
	}

	public ApplicationInitiator[] applicationMenuItems() {
		return new ApplicationInitiator[] {};
	}
	
	public void screenRefresh() {
	}
	
	public String getName() {
		return "";
	}

	/**
	 * The file is read when the command executes, not when it is created.
	 */
	public Command autoload_file(String filename) {
		return new Command() {
			public void execute()
			{
				pla.loadfile(FileLoader.readFileBytes(new File(filename)), true, 0, true);
			}
		};
	}
	
	public void connectDisplay(VideoDisplay display) {
		this.display = display;
	}
	
	public final Command altKey = new Command() {
		@Override
		public void execute() {
			// Only acts when the settings do not claim the Alt key for themselves; the cases are
			// key codes from the keyboard's alt_command.
			if (!settings.alt_key()) {
				switch (pla.keyboard.alt_command)
				{
					case KeyEvent.VK_ENTER: // fullscreen
						scheduler.executeCommand(display.toggle_fullscreen, true);
						break;
					case KeyEvent.VK_PAUSE: // pause
						scheduler.play_pause();
						break;
					// Ctrl held selects the hard reset, otherwise soft.
					case KeyEvent.VK_R: // reset, hard with CTRL
						scheduler.executeCommand(pla.keyboard.CTRL ? hardReset : softReset, true);
						break;
					case KeyEvent.VK_W: // speed limit
						scheduler.limitSpeed(!Scheduler.limit_speed);
						break;
					case KeyEvent.VK_DELETE: // copy from screen
						copyFromScreen();
						break;
					case KeyEvent.VK_INSERT: // clipboard paste
						pasteFromClipboard();
						break;
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * An empty clipboard, a non-text clipboard or a read failure leaves the text empty. The length
	 * check then types nothing, and it also rejects 65536 or more codes.
	 */
	public void pasteFromClipboard()
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        String result = "";
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) { 
	        try {
	    		result = (String) contents.getTransferData(DataFlavor.stringFlavor);
	    	} catch (UnsupportedFlavorException | IOException e) {
	    		e.printStackTrace();
	    	}
        }
		int[] input = Keyboard.asciiToPetscii(result);
		if (input.length > 0 && input.length < 65536) {
			pla.keyboard.autoPetscii(input);
		}
	}
	
	/**
	 * The text on the machine's screen, as its video chip reads it, goes to the clipboard.
	 */
	public void copyFromScreen()
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(videoChip.getScreenCharacters()), null);
	}
	
	public void newSession()
	{
		pla.reset(true);
	}
	
	public void saveState()
	{
	}
	
	public void restoreState()
	{
	}
	
	public void restoreState(ZSF zsf)
	{
	}
	
	public PLA device(String type)
	{
		return null;
	}
	
	public void closeApplications()
	{	
	}
	
	public void updatePaths()
	{	
	}
	
	/**
	 * An empty args array throws at args[0]; commands other than reset go to customCommand, which
	 * answers "" here.
	 */
	public String remoteCommand(String[] args)
	{
		switch (args[0]) {
			case "reset" :
				scheduler.executeCommand(hardReset, true);
				return "RESET";
			default :
				return customCommand(args);
		}
	}
	
	protected String customCommand(String[] args)
	{	
		return "";
	}
	
	public boolean sync()
	{
		return pla.sync();
	}
	
	// prepares the screen for a screenshot
	
	public void prepareDebugCartScreenShot() {}
}
