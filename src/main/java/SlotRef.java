/**
 * Refers to slot index of sheet; getSlotValue reads that slot's value.
 */
public final class SlotRef {
	public int index;
	public Actor entity;
	public AirUnit animation;
	public SlotSheet sheet;
	public boolean visible;

	public final int getSlotValue() {
		return this.sheet.slots[this.index].value;
	}
}
