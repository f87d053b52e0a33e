/*
 * Runs a debugger window for the emulated machine. The window holds a register display, a
 * clickable disassembly panel with a scroll bar, a console log and a command line. Typed commands
 * go through process_command, which parses hex arguments and then either steps the scheduler's
 * clock, reads or changes memory and breakpoints, walks the host file system, or passes the
 * command on to the shown PLA. enable pauses the scheduler and opens the window. exit hands
 * control back and restarts the scheduler if it was running before. The disassembly is redrawn
 * from debugStartAddress, and every step re-centres it on the current instruction.
 */
package apps;

import common.Command;
import common.IntegratedCircuit;
import common.Microcomputer;
import common.PLA;
import common.Scheduler;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ui.Application;

@SuppressWarnings("serial")
public class MachineMonitor extends Application {
	/**
	 * Text put into the command box after a successful command, such as the assembler's prompt for
	 * the next line. executeMonCommands also puts it in front of each scripted line.
	 */
	private String special = "";
	private final JTextArea textArea = new JTextArea();
	private final JTextField command_box = new JTextField();
	private final JLabel register_labels;
	private final JLabel register_values;
	
	/**
	 * Address where the next d or m command without an address carries on. Stepping and scrolling
	 * the window also set it.
	 */
	private int debugPC;
	/**
	 * The computer's main PLA, used by the s and reset commands and by the keyboard reset.
	 */
	private PLA pla;
	/**
	 * The PLA being inspected; the device command can switch it to another device, and all
	 * stepping, breakpoints and drawing use it.
	 */
	private PLA debugPLA;
	/**
	 * Zero means the command succeeded and is echoed; any other value leaves the command line
	 * untouched.
	 */
	private int errorCode;
	private String output = "";
	private File currentDirectory;
	private File[] files;
	private final Scheduler scheduler;
	
	/**
	 * Address shown on each row of the disassembly panel, filled while painting and read by
	 * right-clicks, scrolling and breakpoint repaint checks. Sized for a panel as tall as the
	 * screen.
	 */
	private final int[] debugLines;
	private final int debugWindowRowHeight;
	private final int fontPadding;
	private final int fontWidth;
	private final Color debugBreakPointBackground = Color.RED;
	private final Color debugBreakPointForeground = Color.WHITE;
	private final Color debugForeGround = Color.BLACK;
	private final Color debugBackground = new Color(0x0F8F8F8);
	private final JScrollBar scrollBar;
	private final JComponent panel;
	private int cyclesSinceFetch;
	private Microcomputer computer;
	private int debugStartAddress;
	
	public MachineMonitor(final Scheduler scheduler) {
		super();
		this.scheduler = scheduler;
		final JPanel registers = new JPanel();
		registers.setLayout(new BoxLayout(registers, BoxLayout.PAGE_AXIS));

		final Font debuggerFont = new Font("monospaced",Font.BOLD, get_font_size());
		
		register_labels = new JLabel();
		register_labels.setFont(debuggerFont);
		register_values = new JLabel();
		register_values.setFont(debuggerFont);

		registers.add(register_labels);
		registers.add(register_values);

		currentDirectory = new File(System.getProperty("user.dir"));
		files = currentDirectory.listFiles();
		final Action actions[] = {cycle_step,instruction_step};

		final JToolBar toolbar = new JToolBar();
		for(Action action:actions) toolbar.add(action);
		toolbar.setFloatable(false);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				exit();
			}
		});
		textArea.setFont(debuggerFont);
		textArea.setEditable(false);
		textArea.setBackground(Color.BLACK);
		textArea.setForeground(Color.LIGHT_GRAY);
		final String welcome_text = "Z64K  Emulator "+"[Beta Version 2018.03.10]\n"
			+"Copyright (c) 2014-2018 Alex Sample\n\n";

		textArea.setText(welcome_text);
		final JPanel box = new JPanel(new BorderLayout());

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final FontMetrics fm = textArea.getFontMetrics(debuggerFont);
		fontWidth = fm.charWidth('W');
		fontPadding = fm.getMaxDescent();
		debugWindowRowHeight = fm.getHeight();
		// One slot per text row that fits in the screen height, which matches the frame's maximum
		// size.
		debugLines = new int[screenSize.height / debugWindowRowHeight];

		panel = new JComponent(){
			@Override
			public void paintComponent(final Graphics g){
				// The disassembly is drawn only while the scheduler is paused.
				if(scheduler.is_Running) super.paintComponent(g);
				else{
					debugPLA.cpu.debugPC = debugStartAddress;
					// Rows start at debugStartAddress, and each row's address is stored in
					// debugLines before its text is drawn.
					for(int i = 0;i*debugWindowRowHeight<getHeight();i++){
						debugLines[i] = debugPLA.cpu.debugPC;
						int yPos = i*debugWindowRowHeight;
						// The current instruction is blue, or magenta if it also has a breakpoint.
						// Other breakpoint rows are red with white text.
						if(debugPLA.cpu.debugPC == debugPLA.cpu.currentInstructionPC){
							g.setColor(debugPLA.breakpoint[debugPLA.cpu.debugPC]?Color.MAGENTA:Color.BLUE);
							g.fillRect(0, yPos, getWidth()	, debugWindowRowHeight);
							g.setColor(Color.WHITE);
						}else{
							g.setColor(debugPLA.breakpoint[debugPLA.cpu.debugPC]?debugBreakPointBackground:debugBackground);
							g.fillRect(0, yPos, getWidth()	, debugWindowRowHeight);
							g.setColor(debugPLA.breakpoint[debugPLA.cpu.debugPC]?debugBreakPointForeground:debugForeGround);
						}
						// Baseline sits at the row bottom minus the font's maximum descent, so
						// descenders stay inside the row.
						yPos+= debugWindowRowHeight-fontPadding;
						g.drawString(debugPLA.cpu.get_disassemble().toUpperCase(), fontWidth, yPos);
					}
				}
			}
			@Override
			public Dimension getPreferredSize(){
				// Fixed width of 33 characters; the height follows the layout.
				return new Dimension(fontWidth*33, (int) super.getPreferredSize().getHeight());
			}
			@Override
			public Dimension getMinimumSize(){
				return getPreferredSize();
			}
		};
		panel.setFont(debuggerFont);
		
		panel.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(final MouseEvent e){
				// A right-click toggles the breakpoint at the address drawn on the clicked row.
				int row = e.getY() / debugWindowRowHeight;
				if(SwingUtilities.isRightMouseButton(e)){
					debugPLA.breakpoint[debugLines[row]] = !debugPLA.breakpoint[debugLines[row]];
					panel.repaint();
				}
			}
		});
		scrollBar = new JScrollBar(Adjustable.VERTICAL);
		// Scroll bar values are 16-bit addresses.
		scrollBar.setMaximum(65535);
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
	        @Override
			public void adjustmentValueChanged(final AdjustmentEvent e) {
	            int v = scrollBar.getValue();
	            if(v != debugStartAddress){
	            	// A step of exactly one, from the arrow or one wheel notch, jumps to the
	            	// second row's address. Scrolling down therefore moves one instruction rather
	            	// than one byte into the middle of an opcode.
	            	if(v == debugStartAddress + 1) v = debugLines[1];
	            	updateDebugWindow(v,true);
			}}
		});
		MouseWheelListener mouseWheelListener = new MouseWheelListener(){
	        public void mouseWheelMoved(final MouseWheelEvent e){
	            scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation());
	        }
		};
		scrollBar.addMouseWheelListener(mouseWheelListener);
		panel.addMouseWheelListener(mouseWheelListener);
		final JScrollPane TAsp = new JScrollPane(textArea);
		TAsp.setPreferredSize(new Dimension(fontWidth*80,debugWindowRowHeight*25));
		command_box.setFont(debuggerFont);

		final String key_down="arrow-down";
		final String key_up="arrow-up";
		final Action action_down=new AbstractAction() {
			public void actionPerformed(ActionEvent ae){
				
		}};
		final Action action_up=new AbstractAction() {
			public void actionPerformed(ActionEvent ae){
				
		}};
		command_box.getActionMap().put(key_down, action_down);
		command_box.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key_down);
		command_box.getActionMap().put(key_up, action_up);
		command_box.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), key_up);
		
		// On success the box is cleared or set to the assembler's prompt; after a failed command
		// the typed text stays for editing.
		command_box.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(final ActionEvent e){
				if(process_command(command_box.getText())){
					command_box.setText(special);
					special="";
				}
			}
		});
		box.add(registers, BorderLayout.NORTH);
		final JPanel disassemble = new JPanel(new BorderLayout());
		disassemble.add(scrollBar,BorderLayout.EAST);
		disassemble.add(panel,BorderLayout.CENTER);
		box.add(disassemble,BorderLayout.WEST);
		final JPanel debugger = new JPanel(new BorderLayout());
		debugger.add(toolbar,BorderLayout.NORTH);
		debugger.add(TAsp,BorderLayout.CENTER);
		debugger.add(command_box, BorderLayout.SOUTH);
		box.add(debugger, BorderLayout.CENTER);
		frame.add(box);
		frame.setMaximumSize(screenSize);
		frame.revalidate();
		frame.pack();
		// Packs once to learn the natural width, then packs again with a height of three quarters
		// of that width.
		frame.setPreferredSize(new Dimension(frame.getWidth(),frame.getWidth()*3/4));
		frame.pack();
	}
	private final Action cycle_step=new AbstractAction("C") {
		public void actionPerformed(ActionEvent e) { 
			executeCycle(1);
			setcursor();
	}};
	private final Action instruction_step=new AbstractAction("I") {
		public void actionPerformed(ActionEvent e) {
			executeInstructions(1);
			setcursor();
	}};
	/**
	 * Runs the given number of clock cycles. Before each one it logs the PLA state, then drives
	 * the scheduler until the clock tick changes and the PLA reports a valid cycle. The window
	 * then scrolls only if the current instruction is off screen.
	 */
	private void executeCycle(final int number){
		for(int i=0; i < number;i++){
			final int current_tick = debugPLA.clock.tick;
			textArea.append(debugPLA.debug() + "\n");
			while(current_tick == debugPLA.clock.tick || !debugPLA.validCycle()) scheduler.clock_cycle.execute();
			// cyclesSinceFetch counts cycles since the last fetch, capped at 8, and grows only while RDY
			// is set.
			if(debugPLA.cpu.clockCycle.isFetchCycle()) cyclesSinceFetch = 0;
			else if(debugPLA.cpu.dataBus.RDY && cyclesSinceFetch<8) cyclesSinceFetch++;
		}
		updateDebugWindow(debugPLA.cpu.currentInstructionPC,false);
	}
	/**
	 * Runs whole instructions, each ending at the next fetch cycle. If stopped mid-instruction,
	 * finishing that instruction counts as one. For example, 3 mid-instruction runs to the next
	 * fetch and then two more. With 0, count can be -1, so the call only finishes the current
	 * instruction.
	 */
	private void executeInstructions(final int instructions){
		int count = instructions;
		if(!debugPLA.cpu.clockCycle.isFetchCycle()) count -= 1;
		while( !debugPLA.cpu.clockCycle.isFetchCycle() || !debugPLA.validCycle()) scheduler.clock_cycle.execute();
		for(int i = 0; i < count; i++){
			textArea.append(debugPLA.debug() + "\n");
			int current_tick = debugPLA.clock.tick;
			// do-while makes at least one cycle run, so the loop leaves the fetch cycle it starts
			// on before looking for the next one.
			do scheduler.clock_cycle.execute();
			while(current_tick == debugPLA.clock.tick || !debugPLA.cpu.clockCycle.isFetchCycle() || !debugPLA.validCycle());
		}
		cyclesSinceFetch = 0;
		updateDebugWindow(debugPLA.cpu.currentInstructionPC,false);
	}
	/**
	 * Hex dump of 256 bytes by default, or of an inclusive start..end range. It prints 16 bytes
	 * per line with a text column, and wraps addresses past 0xFFFF back to 0. A bad argument
	 * count, an out-of-range start, a reversed range or an invalid token returns 1.
	 */
	private int md(final int[] args){
		int number = 256;
		if(args.length > 0){
			if(args.length > 2) return 1;
			if(args.length > 1){
				if(args[0] >= 0x010000 || 
						args[1] < args[0]) return 1;
				number = args[1] + 1 - args[0];
			}
			if(args[0]==-1) return 1;
			debugPC = args[0];
		}
		final int[] md = debugPLA.md(debugPC,number);
		int count = debugPC + 16;
		final StringBuilder s = new StringBuilder();
		final StringBuilder text = new StringBuilder(16);
		s.append(IntegratedCircuit.hex(4,debugPC)).append(": ");
		// extra space after every group of four bytes
		final int mask = (debugPC-1) & 0x3;
		for(final int n : md){
			if(debugPC == count){
				debugPC &= 0x00ffff;
				count = debugPC + 16;
				s.append(" ").append(text);
				text.setLength(0);
				s.append("\n").append(IntegratedCircuit.hex(4,debugPC)).append(": ");
			}
			s.append(IntegratedCircuit.hex(2,n)).append(" ");
			text.append(getPetscii(n));
			if((debugPC & 0x3)==mask) s.append(' ');
			debugPC++;
		}
		s.append(text);
		s.append("\n");
		output = s.toString();
		debugPC &= 0x00ffff;
		return 0;
	}
	private char getPetscii(final int source){
		// Bytes from space to 'z' show as themselves; all others show as '.'.
		if(source >= ' '&& source <= 'z') return (char) source;
		return '.';
	}
	/**
	 * Disassembles from the given address, or up to an end address if one is given. Without
	 * arguments it continues from debugPC. Afterwards debugPC follows the CPU's disassembly
	 * position, so repeated d commands carry on.
	 */
	private int disassemble(final int[] args){
		if(args.length > 0){
			if(args[0] < 0) return 1;
			debugPC = args[0];
			if(args.length > 1){
				if(args[1] < debugPC) return 1;
				output = debugPLA.cpu.disassemble(debugPC,args[1])+"\n";
			}else{
				output = debugPLA.cpu.disassemble(debugPC)+"\n";
		}}else{
			output = debugPLA.cpu.disassemble(debugPC)+"\n";
		}
		
		debugPC = debugPLA.cpu.debugPC;
		return 0;
	}
	/**
	 * "cd.." or "cd .." goes to the parent, staying put at the root. Other paths are tried first
	 * relative to the current directory, then as given. The reply is either the new path or an
	 * error line.
	 */
	private String cd(final String[] arg){
		File new_file;
		if(arg[0].equals("cd..")||arg[1].equals("..")){
			new_file = currentDirectory.getParentFile();
			if(new_file == null) new_file = currentDirectory;
			currentDirectory = new_file;
			files = currentDirectory.listFiles();
		}else if((new_file = new File(currentDirectory.getAbsoluteFile()+"/"+arg[1])).isDirectory()){
			currentDirectory = new_file;
			files = currentDirectory.listFiles();
		}else if((new_file = new File(arg[1])).isDirectory()){
			currentDirectory = new_file;
			files = currentDirectory.listFiles();
		}
		final String cd;
		if(new_file.isDirectory()) cd="\n"+currentDirectory.getAbsolutePath();
		else cd="\nThe system cannot find the path specified";
		return cd;
	}
	private String directory(){
		int file_count = 0;
		int dir_count = 0;
		StringBuilder dir = new StringBuilder();
		// Read again, so files written since the last cd are listed.
		files = currentDirectory.listFiles();
		dir.append("\n Directory of "+currentDirectory.getAbsolutePath()+"\n\n");
		for(File file : files){
			if(file.isDirectory()){
				dir.append(" <DIR> ");
				dir_count ++;
			}else{
				dir.append("       ");
				file_count ++;
			}dir.append(file.getName()).append("\n");
		}dir.append(padded(""+file_count,5)).append(" File(s)\n");
		dir.append(padded(""+dir_count,5)).append(" Dir(s)\n");
		return dir.toString();
	}
	/**
	 * Left-pads with spaces; a string already longer than size comes back unchanged.
	 */
	private String padded(String s,int size){
		StringBuilder paddedString = new StringBuilder(size);
		int length = size-s.length();
		for(int i = 0; i<length; i++) paddedString.append(' ');
		paddedString.append(s);
		return paddedString.toString();
	}
	private boolean process_command(final String command){
		// Tokens after the command become hex ints. A "c:" or "C:" prefix is stripped first, so
		// "c:1000" reads as 0x1000.
		final String arg[] = command.split("\\s+");
		output = "";
		errorCode = 0;

		if(arg.length > 0){
			final int args[] = new int[arg.length-1];
			for(int l = 1; l < arg.length; l++){
				if(arg[l].length() > 2 && arg[l].charAt(1) == ':'){
					switch(arg[l].charAt(0)){
						case 'c':
						case 'C':
							arg[l]=arg[l].substring(2);
							break;
				}}
				
				// Tokens that are not hex, or too big for an int, become -1, which the commands treat
				// as invalid.
				args[l-1]= arg[l].matches("0*[0-9a-fA-F]{1,7}")?Integer.parseInt(arg[l],16):-1;
			}
			switch(arg[0]){
				// "a addr [code]" assembles at addr; without an address it lists instead.
				case "a":
					if(arg.length > 1 && args[0] >= 0){
						special = debugPLA.cpu.assemble(arg,args);
						// A line that does not assemble is wrong; the address alone ends assembling.
						if(special.isEmpty() && arg.length > 2) errorCode = 1;
					}
					else output = debugPLA.cpu.list();
					break;
				case "break":
				case "bk":
					if(args.length > 0){
						boolean repaintRequired = false;
						// Stays 2 unless at least one valid address is toggled. Leading "exec"
						// words are skipped, and any other word ends parsing.
						errorCode = 2;
						//	0 - command
						//	1 - address (1..n)
						int stage = 0;
						for(int i = 0; i < args.length; i++){
							switch(stage){
								case 0: // commands
									if(args[i]==-1){
										switch(arg[i+1].toLowerCase()){
											case "exec": continue;
											default:
												i = args.length; // break loop
												continue;
										}
									}stage++;
								case 1: // address
									if(args[i] != -1){
										errorCode = 0;
										// Addresses are masked to 16 bits, and a repaint happens
										// only if the address is on a visible row.
										args[i] &= 0x00ffff;
										debugPLA.breakpoint[args[i]] = !debugPLA.breakpoint[args[i]];
										for(int debugLine:debugLines){
											if(debugLine == args[i]){
												repaintRequired = true;
												break;
											}
										}
									}
							}
						}
						if(repaintRequired) panel.repaint();
						break;
					}
					// Without arguments, lists every address that has a breakpoint.
					for(int address = 0; address < debugPLA.breakpoint.length; address++){
						if(debugPLA.breakpoint[address]) output += "\nBreakpoint:" + IntegratedCircuit.hex(4,address);
					}
					output += "\n";
					break;
				case "cd":
				case "cd..":
					// cd without a path is a wrong line.
					if(arg.length == 1 && arg[0].equals("cd")){
						errorCode = 1;
						break;
					}
					output = cd(arg)+"\n";
					break;
				case "cls":
					textArea.setText("");
					return true;
				case "device":
					if(arg.length > 1){
						PLA newPLA = computer.device(arg[1]);
						if(newPLA==null){
							errorCode = 1;
							break;
						}
						debugPLA = newPLA;
						// The new device's CPU takes the main CPU's e_breakpoint value.
						debugPLA.cpu.e_breakpoint = computer.pla.cpu.e_breakpoint;
						updateDebugWindow(debugPLA.cpu.currentInstructionPC,true);
						break;
					}
					output = "PLA="+debugPLA.getID()+"\n";
					break;
				case "disass":
				case "d":
					errorCode = disassemble(args);
					break;
				case "ls":
				case "dir":
					output = directory()+"\n";
					break;
				case "goto":
				case "g":
					if(args.length == 1 && args[0] >= 0){
						// Finishes the current instruction first so the jump lands on an
						// instruction boundary. g then closes the monitor and resumes; j stays in
						// it.
						executeInstructions(0);
						debugPLA.cpu.jump(args[0] & 0x00ffff);
						frame.setVisible(false);
						exit();
					} else errorCode = 1;
					break;
				case "j":
					if(args.length == 1 && args[0] >= 0){
						executeInstructions(0);
						debugPLA.cpu.jump(args[0] & 0x00ffff);
						updateDebugWindow(args[0] & 0x00ffff,false);
					} else errorCode = 1;
					break;
				case "mem":
				case "m":
					errorCode = md(args);
					break;
				case "r":
					// Runs the given number of clock cycles; the count must be above zero.
					if(args.length == 1 && args[0] > 0) executeCycle(args[0]);
					else errorCode = 1;
					break;
				case "s":
					// s [start] [end] [filename]
					if(arg.length > 3 && args[0] > 0 && args[1] > args[0]){
						int[] t = pla.md(args[0],args[1]-args[0]);
						byte[] s = new byte[t.length];
						for(int i=0;i<s.length;i++) s[i] = (byte) t[i];
						writeFile(new File(currentDirectory + File.separator + arg[3]),s);
					} else errorCode = 1;
					break;
				case "reset":
					pla.reset(true);
					break;
				case "x":
					frame.setVisible(false);
					exit();
					break;
				case "step":
				case "z":
					if(args.length == 1 && args[0] > 0) executeInstructions(args[0]);
					else errorCode = 1;
					break;
				default:
					// Unknown commands go to the PLA. Bit 2 of the result asks for a disassembly
					// refresh and bit 4 for the PLA's output text; zero or below is an error.
					int mem_command = debugPLA.command(arg,args);
					if(mem_command > 0){
						if((mem_command & 2) == 2) updateDebugWindow(debugPLA.cpu.currentInstructionPC,true);
						if((mem_command & 4) == 4) output = debugPLA.output;
					}else errorCode = 2;
	}}if(errorCode == 0){
		// Only successful commands are echoed with their output; cls returns earlier without an
		// echo.
		textArea.append(">" + command +"\n");
		textArea.append(output);
		setcursor();
	}
	return errorCode == 0;
	}
	
	private void setcursor(){
		textArea.setCaretPosition(textArea.getDocument().getLength());
		register_labels.setText(debugPLA.get_state_labels());
		register_values.setText(debugPLA.get_state_values());
		command_box.requestFocus();
	}
	/**
	 * Whether the scheduler was running when the debugger was entered, so exit can start it again.
	 */
	private boolean restart = false;
	
	/**
	 * Must be called before the monitor is shown; it starts out inspecting the computer's main
	 * PLA.
	 */
	public void connectComputer(final Microcomputer computer){
		this.computer = computer;
		pla = debugPLA = computer.pla;
	}
	/**
	 * Refreshes registers, resets the emulated keyboard, and puts the current instruction at the
	 * top of the disassembly before showing the window.
	 */
	private final Command startDebugger = new Command(){
		@Override
		public void execute(){
			setcursor();
			pla.keyboard.reset_keyboard();
			debugStartAddress = debugPLA.cpu.currentInstructionPC;
			scrollBar.setValue(debugStartAddress);
			frame.setVisible(true);
	}};
	
	@Override
	public void enable(){
		// Ignored while already in debug mode.
		if(!scheduler.debugModeOFF) return;
		restart = scheduler.is_Running;
		scheduler.debugModeOFF = false;
		scheduler.playPause();
		// Opens the window through the scheduler, after the pause takes effect. A breakpoint calls
		// this on the scheduler's thread, so the window is then opened on the event thread.
		scheduler.executeCommand(new Command(){
			@Override
			public void execute(){
				SwingUtilities.invokeLater(startDebugger::execute);
		}},false);
	}
	@Override
	public void exit(){
		scheduler.debugModeOFF = true;
		scheduler.playPause();
		if(restart) scheduler.start();
	}
	@Override
	public void shutDown(){
		scheduler.debugModeOFF = true;
		super.shutDown();
	}
	/**
	 * Without forceUpdate, a start address already on a visible row keeps the current scroll and
	 * only repaints; otherwise start becomes the top row. Either way debugPC moves to start.
	 */
	private void updateDebugWindow(final int start,final boolean forceUpdate){
		debugPC = start;
		if(!forceUpdate) for(int i = 0;i*debugWindowRowHeight < panel.getHeight();i++)
			if(debugLines[i] == start){
				panel.repaint();
				return ;
			}
		debugStartAddress = start;
		scrollBar.setValue(start);
		panel.repaint();
	}

	/**
	 * Runs scripted commands in order. Each line gets the pending assembler prompt in front, so
	 * lines after an "a" command are read as code.
	 */
	public void executeMonCommands(final String[] lines){
		for(String line : lines) process_command(special+line);
	}
}
