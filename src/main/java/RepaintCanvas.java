/*
 * Full-screen canvas that runs the game loop on its own thread and forwards painting and keys to
 * CMainApp. run wakes about every frameInterval milliseconds, calls CMainApp.updateFrame, then
 * repaints synchronously; paint hands the Graphics to Renderer and calls CMainApp.paintFrame.
 * hideNotify and showNotify toggle CMainApp.paused, which the loop checks before each update.
 * keyToAction turns key codes into action numbers before they reach CMainApp.handleInput.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public final class RepaintCanvas extends FullCn implements Runnable {
	/**
	 * Soft-key codes start at -6 and -7; keyToAction switches them at run time once a pressed key
	 * shows which codes the device uses.
	 */
	private static int		leftSoftKey;
	private static int		rightSoftKey;

	private long			frameInterval;
	private long			lastFrameTime;

	/**
	 * volatile so the loop thread sees the null set by stopThread and exits at its next check.
	 */
	private volatile Thread	repaintThread;
	private boolean			loopStopped;

	static {
		leftSoftKey = -6;
		rightSoftKey = -7;
	}

	public RepaintCanvas() {
		frameInterval = 75L;
		repaintThread = null;
		loopStopped = false;
		
		setFullScreenMode(true);
	}

	public final void startThread() {
		// Does nothing while a loop thread exists, so repeated calls never start a second loop.
		if (repaintThread == null) {
			repaintThread = new Thread(this);
			// lastFrameTime is set before start, so the first frame's wait is measured from here.
			lastFrameTime = System.currentTimeMillis();
			repaintThread.start();
			loopStopped = false;
		}
	}
	
	public final void stopThread() {
		if (repaintThread != null) {
			repaintThread = null;
		}
	}

	public final void run() {		
		// Game loop, until stopThread or a newer startThread hands the loop to another thread
		while (repaintThread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			long waitTime = 5;
			long delta = now - lastFrameTime;

			// Sleeps for the rest of the 75 ms frame but never less than 5 ms: 30 ms after the
			// last frame it waits 45, and 72 ms after it waits 5.
			if ((frameInterval - delta) > waitTime) {
				waitTime = frameInterval - delta;
			}

			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) { /* ignore */ }
			// Taken after waking, so the next delta also counts the time spent updating and
			// painting.
			lastFrameTime = System.currentTimeMillis();

			try {
				if (!CMainApp.paused) {
					CMainApp.updateFrame();
					
					this.repaint();
					// serviceRepaints blocks until paint has run, so within the loop an update
					// never overlaps a paint.
					this.serviceRepaints();
				}
			} catch (Exception e) {
				// The exception is printed and the loop carries on with the next frame.
				e.printStackTrace();
			}
		}}		

	protected final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		Renderer.setTarget(g, getWidth(), getHeight());
		CMainApp.paintFrame();
	}
	
	protected final void hideNotify() {
		if (!CMainApp.paused) {
			CMainApp.paused = true;
			if (CMainApp.activeScreen != null) {
				// Only the change into the paused state calls the screen's pause; showNotify
				// clears the flag and repaints but calls nothing on the screen.
				CMainApp.activeScreen.pause();
			}
		}
	}

	protected final void showNotify() {
		if (CMainApp.paused) {
			CMainApp.paused = false;
			this.repaint();
			this.serviceRepaints(); 
		}
	}

	// Convert j2me key to app logical action
	private static final int keyToAction(int keyCode) {
		int action = 0;
		
		// -6 reported as the DOWN game action: soft keys are -21/-22 on this device
		if (keyCode == -6 && CMainApp.instance.canvas.getGameAction(keyCode) == 6) {
			leftSoftKey = -21;
			rightSoftKey = -22;
			return 17;
		}
		// Pressing -21/-22 or 21/22 sets the soft-key pair, so the checks below already use the
		// new codes for this same press.
		if (keyCode != -21 && keyCode != -22) {
			if (keyCode == 21 || keyCode == 22) {
				leftSoftKey = 21;
				rightSoftKey = 22;
			}
		} else {
			leftSoftKey = -21;
			rightSoftKey = -22;
		}
		
		// The left soft key gives 13 and the right gives 20; CarouselMenu.handleKey answers 20
		// with 2, and 13 with 3 when no scroll is running.
		if (keyCode == leftSoftKey) {
			return 13;
		}
		if (keyCode == rightSoftKey) {
			return 20;
		}
		switch (keyCode) {
		case 35: /* # */
			action = 11;
			break;
		case 42: /* * */
			action = 12;
			break;
		// Digit keys arrive as their character codes 48 to 57. Key 2 and UP share 16, key 8 and
		// DOWN share 17, key 5 and FIRE share 21, key 4 and LEFT share 14, and key 6 and RIGHT
		// share 15.
		case 48:
			action = 1;
			break;
		case 49:
			action = 2;
			break;
		case 50:
			action = 16;
			break;
		case 51:
			action = 4;
			break;
		case 52:
			action = 14;
			break;
		case 53:
			action = 21;
			break;
		case 54:
			action = 15;
			break;
		case 55:
			action = 8;
			break;
		case 56:
			action = 17;
			break;
		case 57:
			action = 10;
			break;
		default:
			// Any other key that has no matching game action returns 0.
			if (CMainApp.instance != null && CMainApp.instance.canvas != null) {
				switch (CMainApp.instance.canvas.getGameAction(keyCode)) {
				case 1: /* UP */
					action = 16;
					break;
				case 2: /* LEFT */
					action = 14;
					break;
				case 5: /* RIGHT */
					action = 15;
					break;
				case 6: /* DOWN */
					action = 17;
					break;
				case 8: /* FIRE */
					action = 21;
					break;
				default:
					break;
				}
			}
			break;
		}
		
		return action;
	}

	protected final void KEYPRESSED(int keyCode) {
		// Convert j2me key to app logical action
		int action = keyToAction(keyCode);

		// A press is sent twice, as types 0 and 1, and a release once as type 2;
		// CarouselMenu.handleKey acts only on type 0.
		CMainApp.handleInput(0, action);
		CMainApp.handleInput(1, action);
	}

	protected final void KEYRELEASED(int keyCode) {
		int action = keyToAction(keyCode);
		
		CMainApp.handleInput(2, action);
	}
}
