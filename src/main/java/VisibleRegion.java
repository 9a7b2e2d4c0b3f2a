/**
 * Holds a map point and tests it against the World view rectangle, allowing 30 extra units below
 * the bottom edge. Construction scans World.objects and stores the last actor with typeId 202 in
 * the shared selfEntity; while that actor's state is 8, no region counts as on screen.
 */
public final class VisibleRegion {
	public int posX;
	public int posY;
	public int counter = 0;
	public byte mode = 0;
	public int index;
	public static Actor selfEntity;

	public final boolean isOnScreen() {
		if (this.posX < World.viewX) {
			return false;
		}
		if (this.posX > World.viewX + World.viewWidth) {
			return false;
		}
		if (this.posY < World.viewY) {
			return false;
		}
		if (this.posY > World.viewY + World.viewHeight + 30) {
			return false;
		}
		if (selfEntity == null) {
			return true;
		}
		if (selfEntity.state == 8) {
			return false;
		}
		return true;
	}

	public VisibleRegion(int x, int y) {
		this.posX = x;
		this.posY = y;

		for (int i = 0; i < World.objects.size(); ++i) {
			Actor actor;
			if ((actor = (Actor) World.objects.elementAt(i)).typeId == 202) {
				selfEntity = actor;
			}
		}

	}
}
