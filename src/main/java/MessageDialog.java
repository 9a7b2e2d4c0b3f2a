/**
 * A message panel at the bottom of the screen with up to three buttons. setup wraps the text to
 * the panel width and places the buttons. paint draws the panel, the centred lines and an optional
 * cursor, then the base overlay. update counts closeTimer down and fires
 * GameCanvas.onDialogClosed. activate shows Strings.message without buttons and makes itself
 * GameCanvas.dialog.
 */
public final class MessageDialog extends Overlay {
	private String[] lines;
	public boolean showCursor;
	public int closeTimer;
	private int textHeight;
	private int margin = 30;

	public MessageDialog() {
		if (GameCanvas.screenWidth <= 176) {
			margin = 10;
		}

	}

	public final void activate() {
		setup(Strings.message, null, null, null);
		GameCanvas.dialog = this;
	}

	public final void setup(String text, Button leftBtn, Button rightBtn, Button midBtn) {
		// The wrap width leaves room for both margins plus 40 px: a 240 px screen with margin 30
		// gives 140.
		lines = Fonts.font.wrap(text, GameCanvas.screenWidth - ((margin << 1) + 40));
		super . leftSlot = leftBtn;
		super . rightSlot = rightBtn;
		super . middleSlot = midBtn;
		if (rightBtn != null) {
			// With a right button present, buttons sit 80 px apart at centre -115, -35 and +45,
			// each 26 px above the bottom.
			super . rightSlot.x = GameCanvas.screenWidth / 2 - 35;
			super . rightSlot.y = GameCanvas.screenHeight - 26;
			if (leftBtn != null) {
				super . leftSlot.x = GameCanvas.screenWidth / 2 - 115;
				super . leftSlot.y = GameCanvas.screenHeight - 26;
			}

			if (midBtn != null) {
				super . middleSlot.x = GameCanvas.screenWidth / 2 + 45;
				super . middleSlot.y = GameCanvas.screenHeight - 26;
			}
		} else {
			if (leftBtn != null) {
				super . leftSlot.x = GameCanvas.screenWidth / 2 - 80;
				super . leftSlot.y = GameCanvas.screenHeight - 26;
			}

			if (midBtn != null) {
				super . middleSlot.x = GameCanvas.screenWidth / 2 + 10;
				super . middleSlot.y = GameCanvas.screenHeight - 26;
			}
		}

		showCursor = false;
		textHeight = 80;
		// The height stays 80 for up to four lines. From five lines it becomes lines times line
		// height plus 20.
		if (lines.length >= 5) {
			textHeight = lines.length * Fonts.font.getLineHeight() + 20;
		}

	}

	public final void paint(ScaledGraphics g) {
		// The panel's bottom edge is 38 px above the screen bottom.
		int top = GameCanvas.screenHeight - textHeight - 38;
		Drawing.drawPanel(margin, top, GameCanvas.screenWidth - (margin << 1), textHeight, g);
		int lineY = top + (textHeight - lines.length * Fonts.font.getLineHeight()) / 2 - 2;
		if (showCursor) {
			lineY += 8;
			GameCanvas.drawCursor(GameCanvas.centerX, lineY - 12, g);
		}

		for (int i = 0; i < lines.length; ++i) {
			Fonts.font.drawString(g, lines[i], GameCanvas.centerX, lineY, 2);
			lineY += Fonts.font.getLineHeight();
		}

		super.paint(g);
	}

	public final void update() {
		// A closeTimer above 1 counts down and fires on reaching 1. A timer of 1 drops to 0
		// without firing.
		if (closeTimer > 0 && --closeTimer == 1) {
			GameCanvas.onDialogClosed();
			closeTimer = 0;
		}

		super.update();
	}
}
