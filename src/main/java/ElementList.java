public class ElementList extends java.util.Vector {
    public ElementList() {
    }
}
