/**
 * Resource descriptor.<br>
 */

public final class ResourceEntry
{


	public long requestedAt = 0;

	/** Creation time, millisec. */
	public long loadedAt = System.currentTimeMillis();

	/**
	 * These are assigned after construction, so loadedAt predates them.
	 */
	public ImageFrame[] images;

	public Clip[] palettes;

	public short[] indices;

}
