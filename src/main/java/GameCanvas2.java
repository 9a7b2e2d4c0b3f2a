/*
 * A full-screen canvas that runs the game. One shared instance passes paint, key and pointer
 * events to the current GameCore, and its run loop calls GameCore.tick once per frame. Every
 * handler and the loop use gameCore, so setScreen must be called before the thread starts or the
 * first event arrives. Pointer coordinates are divided by scale, so GameCore gets the same logical
 * size that getScreenWidth and getScreenHeight report.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {
	public static GameCanvas2 instance;
	public GameCore gameCore;
	private int scale = 1;
	private int scaledWidth;
	private int scaledHeight;
	/**
	 * While this is true the constructor skips the size check below, and scale stays 1.
	 */
	private static boolean skipScaling = true;
	public static boolean running;

	public GameCanvas2() {
		setFullScreenMode(true);
		ScaledGraphics.scale = 1;
		if (!skipScaling) {
			// Chooses the factor from the pixel count: above 2073600 it is 4, above 153600 it is
			// 3, otherwise 1. For example, 480x360 is 172800 pixels, so scale is 3 and the logical
			// width is 480/3+2 = 162.
			if (getWidth() * getHeight() > 2073600) {
				scale = 4;
				ScaledGraphics.scale = 4;
				scaledWidth = getWidth() / scale + 2;
				scaledHeight = getHeight() / scale + 2;
			} else if (getWidth() * getHeight() > 153600) {
				scale = 3;
				ScaledGraphics.scale = 3;
				scaledWidth = getWidth() / scale + 2;
				scaledHeight = getHeight() / scale + 2;
			} else {
				scale = 1;
				ScaledGraphics.scale = 1;
			}
		}
	}

	public static GameCanvas2 getInstance() {
		if (instance == null) {
			instance = new GameCanvas2();
		}

		return instance;
	}

	/**
	 * Runs until another thread sets running to false.
	 */
	public final void run() {
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}

		running = true;

		while (running) {
			try {
				long start = System.currentTimeMillis();

				gameCore.tick();

				long elapsed = System.currentTimeMillis() - start;

				try {
					// Sleeps for what is left of the frame budget, or 1 ms if the tick took
					// longer. For example, a frameDelay of 50 and a 12 ms tick give a 38 ms sleep.
					Thread.sleep(elapsed < ConfigKeys.frameDelay ? ConfigKeys.frameDelay - elapsed : 1L);
				} catch (InterruptedException e) {
				}
			} catch (Exception e) {
				// An exception from a tick is logged after a one-second pause, and the loop keeps
				// going rather than ending the thread.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();
			}
		}

	}

	public final void setScreen(GameCore gameCore) {
		this.gameCore = gameCore;
	}

	protected final void paint(Graphics graphics) {
		gameCore.render(graphics);
	}

	protected final void keyPressed(int keyCode) {
		gameCore.keyDown(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		gameCore.keyUp(keyCode);
	}

	protected final void pointerDragged(int x, int y) {
		// Integer division turns physical pixels into logical ones: with scale 3, x=100 becomes
		// 33.
		int scaledX = x / scale;
		int scaledY = y / scale;
		gameCore.dragTo(scaledX, scaledY);
	}

	protected final void pointerPressed(int x, int y) {
		int scaledX = x / scale;
		int scaledY = y / scale;
		gameCore.pressAt(scaledX, scaledY);
	}

	protected final void pointerReleased(int x, int y) {
		int scaledX = x / scale;
		int scaledY = y / scale;
		gameCore.releaseAt(scaledX, scaledY);
	}

	public final int getScreenHeight() {
		// scaledWidth and scaledHeight are set only when scale is above 1, so at scale 1 the
		// platform size is returned.
		return scale == 1 ? getHeight() : scaledHeight;
	}

	public final int getScreenWidth() {
		return scale == 1 ? getWidth() : scaledWidth;
	}
}
