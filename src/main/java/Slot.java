public class Slot {
    public int value;
}
