/**
 * One frame of a skill effect: its PartPlacements of layer 0 and of the other layers.
 */
public class FrameGroup {
    public ElementList primaryParts;
    public ElementList secondaryParts;

    public FrameGroup(ElementList primaryParts, ElementList secondaryParts) {
        this.primaryParts = primaryParts;
        this.secondaryParts = secondaryParts;
    }
}
