/*
 * Base type for screens that are updated and painted each frame, with four shared static Vectors
 * of entries that are visible to every screen.
 */
import java.util.Vector;

public abstract class Screen
{

	/* --------------------------------------------------------
	 * Static fields
	 -------------------------------------------------------- */

	public static Vector loadQueue =
			new Vector();

	public static Vector activeList =
			new Vector();

	public static Vector cacheList =
			new Vector();

	public static Vector pendingList =
			new Vector();

	public abstract void update();

	public abstract void paint(ScaledGraphics g);

}
