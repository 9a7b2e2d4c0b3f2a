/**
 * Shows an animated icon at a fixed position. The type chooses the sprite sheet and the frame
 * size. advance moves the frame forward on every call for type 0 and on every second call for
 * types 1 to 5. paint takes frames from a vertical strip. Any other type neither advances nor
 * draws.
 */
public final class StatusIcon
{


	public int frame = 0;

	private int posX;

	private int posY;

	private int type;

	private int tick = 0;

	/**
	 * New instance.
	 * @param type icon type, 0 to 5
	 */
	public StatusIcon(final int posX, final int posY, final int type)
	{
		this.posX = posX;
		this.posY = posY;
		this.type = type;
	}

	/** Game loop. */
	public final void advance()
	{
		// frame only grows here and never wraps; it is public, so callers can reset it.
		if (type == 1) {
			tick++;
			if (tick % 2 == 0) {
				frame++;
			}
		} else {
			if (type == 0) {
				frame++;
			} else if (type == 2 || type == 3 || type == 4
					|| type == 5) {
				tick++;
				if (tick % 2 == 0) {
					frame++;
				}
			}
		}
	}

	/** Game visualization method. */
	public final void paint(final ScaledGraphics g)
	{
		// The source y is frame times the frame height, so type 2 at frame 3 reads from y 45.
		// Types 2 to 5 are drawn offset by 20 and 4 from the stored position.
		if (type == 0) {
			g.drawRegion(IconSheets.dotSheet, 0, frame * 3,
					3, 3, 0, posX, posY, 0);
		} else if (type == 1) {
			g.drawRegion(IconSheets.bigIconSheet, 0,
					frame * 20, 20, 20, 0,
					posX, posY, 33);
		} else if (type == 2) {
			g.drawRegion(IconSheets.wideIconSheet, 0,
					frame * 15, 14, 15, 0,
					posX + 20, posY + 4,
					20);
		} else if (type == 3) {
			g.drawRegion(IconSheets.smallIconSheet, 0,
					frame << 3,
					8, 8, 0, posX + 20,
					posY + 4,
					20);
		} else if (type == 4) {
			g.drawRegion(IconSheets.smallAltIconSheet, 0,
					frame << 3,
					8, 8, 0, posX + 20,
					posY + 4,
					20);
		} else if (type == 5) {
			g.drawRegion(IconSheets.squareIconSheet,
					0, frame * 14, 14, 14,
					0, posX + 20,
					posY + 4,
					20);
		}
	}

}
