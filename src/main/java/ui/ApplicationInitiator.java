package ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A menu entry of the Tools menu: it makes its Application on first use and opens it.
 */
public abstract class ApplicationInitiator extends AbstractAction {
	private Application application;

	protected ApplicationInitiator(String name) {
		super(name);
	}

	protected abstract Application create();

	@Override
	public void actionPerformed(ActionEvent e) {
		// The Application is made on the first use and kept, so later uses reopen the same window.
		if (application == null) application = create();
		application.enable();
	}
}
