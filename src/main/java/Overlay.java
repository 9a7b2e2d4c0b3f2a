/**
 * Draws a full-screen background and three soft-key buttons, and turns raw key codes into flags in
 * the shared GameCanvas arrays. On each update, a set key flag or a tap on a button presses that
 * slot, checking the middle, left and right slots in that order. Every update then calls clearKeys
 * and clearPointer, so input that is not handled in that call is not kept for the next one.
 */
public abstract class Overlay
{

	Button leftSlot;

	Button middleSlot;

	Button rightSlot;

	public void paint(final ScaledGraphics g)
	{
		// Removes the current translation and clips to the whole screen, so the background and
		// soft keys are drawn in screen coordinates whatever offset the graphics carried.
		g.translate(-g.getOffsetX(),
				-g.getOffsetY());
		g.setClip(0, 0,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		ScreenPainter.paintBackground(g);
		ScreenPainter.paintSoftKeys(g, leftSlot, middleSlot, rightSlot);
	}

	public void onKey(final int keyCode)
	{
		// Two key codes map to each flag index. Of these indexes, update reads only 12, 5 and 13,
		// for the left, middle and right slots.
		switch (keyCode) {
			case -39:
			case -2: {
				GameCanvas.keyDown[8] = true;
				GameCanvas.keyPressed[8] = true;
				break;
			}
			case -38:
			case -1: {
				GameCanvas.keyDown[2] = true;
				GameCanvas.keyPressed[2] = true;
				break;
			}
			case -22:
			case -7: {
				GameCanvas.keyDown[13] = true;
				GameCanvas.keyPressed[13] = true;
				break;
			}
			case -21:
			case -6: {
				GameCanvas.keyDown[12] = true;
				GameCanvas.keyPressed[12] = true;
				break;
			}
			case -5:
			case 10:
				GameCanvas.keyDown[5] = true;
				GameCanvas.keyPressed[5] = true;
				break;
		}
	}

	public void update()
	{
		if (middleSlot != null
				&& (GameCanvas.keyPressed[5] || TouchHandler.isTapped(middleSlot))) {
			GameCanvas.keyPressed[5] = false;
			GameCanvas.pointerDown = false;
			TouchHandler.focusedIndex = -1;
			GameCanvas.pointerMoved = false;
			if (middleSlot != null) {
				middleSlot.press();
			}
			TouchHandler.focusedIndex = -1;
		}
		if (leftSlot != null
				&& (GameCanvas.keyPressed[12] || TouchHandler.isTapped(leftSlot))) {
			GameCanvas.keyPressed[12] = false;
			GameCanvas.pointerDown = false;
			TouchHandler.focusedIndex = -1;
			GameCanvas.pointerMoved = false;
			if (leftSlot != null) {
				leftSlot.press();
			}
			TouchHandler.focusedIndex = -1;
		}
		if (rightSlot != null
				&& (GameCanvas.keyPressed[13] || TouchHandler.isTapped(rightSlot))) {
			GameCanvas.keyPressed[13] = false;
			GameCanvas.pointerDown = false;
			GameCanvas.pointerMoved = false;
			TouchHandler.focusedIndex = -1;
			if (rightSlot != null) {
				rightSlot.press();
			}
			TouchHandler.focusedIndex = -1;
		}
		GameCanvas.clearKeys();
		GameCanvas.clearPointer();
	}

}
