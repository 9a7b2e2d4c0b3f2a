public class FrameGroup {
    public ElementList primaryParts;
    public ElementList secondaryParts;
    public FrameGroup(ElementList a0, ElementList a1) {
    }
}
