public class SlotSheet {
    public Slot[] slots;
}
