// One slot of a SlotSheet.
public class Slot {
    /**
     * The slot's stored number, its only state.
     */
    public int value;
}
