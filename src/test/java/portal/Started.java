package portal;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import common.Command;

/**
 * Starts the program as a user does, then holds its scheduler so that a test runs the machine
 * itself, cycle by cycle, as the machine monitor does.
 */
public class Started {
	public static Z64K machine(String name) throws InterruptedException {
		Z64K z64k = new Z64K();
		// Selecting starts the machine's scheduler running; hold then stops it.
		z64k.select(name);
		hold(z64k);
		return z64k;
	}

	/** Stops the running scheduler between two batches and holds it there. */
	public static void hold(Z64K z64k) throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1);
		z64k.scheduler.executeCommand(new Command() {
			@Override
			public void execute() {
				held.countDown();
			}
		}, false);
		// await returns only after the scheduler thread has run the command.
		held.await();
	}

	/**
	 * While held, each batch the scheduler runs is a single cycle of the faster of its two clocks:
	 * the master clock, or the C128's 2 MHz clock of the VDC and the drives.
	 */
	public static void cycles(Z64K z64k, int cycles) {
		for (int i = 0; i < cycles; i++)
			z64k.scheduler.clock_cycle.execute();
	}

	/**
	 * The components of a type inside a window's content, as a user finds them on screen.
	 */
	public static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// A match that is itself a container is still searched, so nested matches are found
			// too.
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * A host key pressed or released on the screen, which hands it to the running machine's
	 * keyboard as it does a user's key.
	 */
	public static void key(Z64K z64k, int code, int location, boolean down) {
		KeyEvent event = new KeyEvent(z64k.display.mainPanel, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0,
				code, KeyEvent.CHAR_UNDEFINED, location);
		// The listeners are called directly, so the key needs no focus and arrives on the calling
		// thread.
		for (KeyListener listener : z64k.display.mainPanel.getKeyListeners())
			if (down) listener.keyPressed(event);
			else listener.keyReleased(event);
	}
}
