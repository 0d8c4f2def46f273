/*
 * Application entry point that creates the game canvas, shows it and starts its loop at
 * construction, records pause state from the lifecycle callbacks and ends the application through
 * destroyApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MonkeyBallMiniGolfMidlet extends MIDlet implements CommandListener {
	private Display display;
	private GolfCanvas gameCanvas;
	private Command backCommand;
	/**
	 * Set by startApp and pauseApp; public so other code can poll it.
	 */
	public boolean paused;

	public MonkeyBallMiniGolfMidlet() {
		this.display = Display.getDisplay(this);
		this.gameCanvas = new GolfCanvas(this, -1, -1);
		this.display.setCurrent(this.gameCanvas);
		this.gameCanvas.startLoop();
		this.paused = false;
	}

	public final void startApp() throws MIDletStateChangeException {
		this.paused = false;
	}

	public final void pauseApp() {
		this.paused = true;
	}

	public final void destroyApp(boolean destroy) throws MIDletStateChangeException {
		this.gameCanvas.stopLoop();
		this.notifyDestroyed();
	}

	public final void quit() {
		try {
			// The exception is ignored, so quit returns without reporting a failed destroyApp.
			this.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
		}
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd.equals(this.backCommand)) {
			this.display.setCurrent(this.gameCanvas);
			// Clearing it means a repeated command no longer matches until the field is set again.
			this.backCommand = null;
		}
	}
}
