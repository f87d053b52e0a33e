package portal;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import apps.MachineMonitor;
import apps.MediaRecorder;

import common.Command;
import common.Microcomputer;
import common.Scheduler;

import model.atari2600.StartAtari2600;
import model.commodore128.StartC128;
import model.commodore64.StartC64;
import model.vic20.StartVIC20;

import ui.Application;
import ui.ApplicationInitiator;
import ui.keyboard_editor.Keyboard_editor;
import ui.videoOut.VideoDisplay;

/**
 * The start: one main window showing the running machine, with menus to load, switch machines and
 * open the tools. An optional argument names the machine to start with.
 */
public class Z64K {
	public static final GlobalSettings globalSettings = new GlobalSettings();
	/**
	 * Insertion order sets the order of the Machine menu. The keys are the names main() accepts.
	 */
	private static final Map<String, Function<Scheduler, Microcomputer>> machines = new LinkedHashMap<>();
	/**
	 * Every machine built so far is kept here, so switching back resumes it instead of building it
	 * again.
	 */
	private final Map<String, Microcomputer> made = new LinkedHashMap<>();
	private final Map<String, JRadioButtonMenuItem> machineItems = new LinkedHashMap<>();
	private final JLabel status = new JLabel(" ");
	public final Scheduler scheduler = new Scheduler() {
		@Override
		protected void refreshStatus() {
			// This is called by the scheduler, so status text follows the running machine.
			status.setText(status());
		}
	};
	public final JFrame frame = new JFrame("Z64K");
	public final VideoDisplay display = new VideoDisplay(frame, "Z64K");
	public final MachineMonitor monitor = new MachineMonitor(scheduler);
	// Runs inside a cycle on the scheduler's thread; enable stops the machine there and opens the
	// monitor at the instruction being fetched.
	private final Command breakpoint = new Command() {
		@Override
		public void execute() {
			monitor.enable();
		}
	};
	private final JMenu file = new JMenu("File");
	private final JMenu tools = new JMenu("Tools");
	public Microcomputer computer;
	private final Keyboard_editor keyboardEditor = new Keyboard_editor();
	private final MediaRecorder mediaRecorder = new MediaRecorder();

	static {
		machines.put("atari2600", StartAtari2600::new);
		machines.put("vic20", StartVIC20::new);
		machines.put("c64", StartC64::new);
		machines.put("c128", StartC128::new);
	}

	public Z64K() {
		keyboardEditor.init();
		JMenuBar menu = new JMenuBar();
		JMenu machine = new JMenu("Machine");
		ButtonGroup group = new ButtonGroup();
		for (String name : machines.keySet()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
			item.addActionListener(e -> select(name));
			group.add(item);
			machine.add(item);
			machineItems.put(name, item);
		}
		machine.addSeparator();
		JMenuItem screenshot = new JMenuItem("Save Screenshot");
		screenshot.addActionListener(e -> display.save_screen_shot.execute());
		machine.add(screenshot);
		JMenuItem saveState = new JMenuItem("Save State");
		// Saving runs as a scheduler command, between batches of cycles, so the state is not taken
		// in the middle of one.
		saveState.addActionListener(e -> scheduler.executeCommand(new Command() {
			@Override
			public void execute() {
				computer.saveState();
			}
		}, true));
		machine.add(saveState);
		// Restoring reads the file and its settings first, then restores every module on the
		// scheduler; it is offered once a state has been saved.
		JMenuItem restoreState = new JMenuItem("Restore State");
		restoreState.addActionListener(e -> {
			computer.restoreState();
			computer.restoreState();
		});
		machine.add(restoreState);
		machine.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// This is checked each time the menu opens, so it follows the current machine's
				// settings.
				restoreState.setEnabled(computer.settings.allowRestore);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuItem settings = new JMenuItem("Settings");
		// Opens the settings of whichever machine is running when clicked.
		settings.addActionListener(e -> computer.settings.show());
		machine.add(settings);
		menu.add(file);
		menu.add(machine);
		menu.add(tools);
		frame.setJMenuBar(menu);

		display.settings.add(display.aspectButton);
		display.settings.add(display.screen_button);
		JPanel top = new JPanel(new BorderLayout());
		top.add(display.settings, BorderLayout.EAST);
		JPanel main = new JPanel(new BorderLayout());
		main.add(top, BorderLayout.NORTH);
		main.add(display.mainPanel, BorderLayout.CENTER);
		main.add(status, BorderLayout.SOUTH);
		frame.setContentPane(main);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The running machine's tool windows are closed before the program exits.
				computer.closeApplications();
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Switches between machine runs on the scheduler's thread, between two batches of cycles; a
	 * machine is built once and resumed from where it was suspended.
	 */
	public void select(String name) {
		scheduler.executeCommand(new Command() {
			@Override
			public void execute() {
				// The previous machine is suspended and its tools closed before the next one takes
				// over the display, monitor and keyboard.
				Microcomputer previous = computer;
				if (previous != null) {
					previous.suspend();
					previous.closeApplications();
				}
				Microcomputer next = made.get(name);
				// Only the first selection of a name builds the machine and wires display, paths,
				// control panel and debugger. Later selections skip this and reuse it.
				if (next == null) {
					made.put(name, next = machines.get(name).apply(scheduler));
					next.connectDisplay(display);
					next.updatePaths();
					// Each machine gets a control panel under the screen and adds its own regions.
					next.control_panel = display.controlPanel(name, 2);
					// The control panel must be assigned before the PLA adds its regions to it.
					next.pla.initControlPanel(display);
					next.initDebugger(breakpoint);
				}
				computer = next;
				display.connectControlPanel(next.control_panel);
				monitor.connectComputer(next);
				display.connectInput(next.pla.keyboard);
				// The keyboard is shared by all machines, so each selection sets its alt key
				// again.
				next.pla.keyboard.alt_key = next.altKey;
				// The scheduler refreshes at the rate the new machine asks for.
				scheduler.refreshCycle = next.pla.refreshCycle();
				next.wakeup();
				// enable shows the screen and starts the renderer
				if (previous == null) display.enable(true);
				menus(next);
				next.start();
				// The running machine is marked, also one the command line chose, and its screen
				// takes the keys at once, without a click.
				SwingUtilities.invokeLater(() -> {
					machineItems.get(name).setSelected(true);
					display.mainPanel.requestFocus();
				});
			}
		}, true);
	}

	private void menus(Microcomputer computer) {
		// The menus are rebuilt on the Swing event thread because this runs on the scheduler's
		// thread.
		SwingUtilities.invokeLater(() -> {
			file.removeAll();
			computer.fileMenu(file);
			tools.removeAll();
			// The shared tools come first, then the machine's own. Monitor, editor and recorder
			// are the same objects for every machine.
			tool("Machine Monitor", monitor);
			tool("Keyboard Editor", keyboardEditor);
			tool("Media Recorder", mediaRecorder);
			for (ApplicationInitiator application : computer.applicationMenuItems())
				tools.add(application);
		});
	}

	private void tool(String name, Application application) {
		tools.add(new ApplicationInitiator(name) {
			@Override
			protected Application create() {
				return application;
			}
		});
	}

	public static void main(String[] args) {
		// Names are matched in lower case. An unknown name falls back to atari2600 with a note on
		// the console.
		String name = args.length > 0 ? args[0].toLowerCase() : "atari2600";
		if (!machines.containsKey(name)) {
			System.out.println("Unknown machine " + name + "; one of " + machines.keySet());
			name = "atari2600";
		}
		// The constructor already shows the window, and select queues the machine's start on the
		// scheduler.
		new Z64K().select(name);
	}
}
