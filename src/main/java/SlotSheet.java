// A sheet of numbered slots; SlotRef reads one slot's value from it.
public class SlotSheet {
    /**
     * The sheet's slots, each holding one int value.
     */
    public Slot[] slots;
}
