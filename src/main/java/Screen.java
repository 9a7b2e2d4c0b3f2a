/**
 * The lists below are static, so every screen shares one set.
 */
public abstract class Screen
{

	/* --------------------------------------------------------
	 * Static fields
	 -------------------------------------------------------- */

	public static ElementList loadQueue =
			new ElementList();

	public static ElementList activeList =
			new ElementList();

	public static ElementList cacheList =
			new ElementList();

	public static ElementList pendingList =
			new ElementList();

	public abstract void update();

	public abstract void paint(ScaledGraphics g);

}
