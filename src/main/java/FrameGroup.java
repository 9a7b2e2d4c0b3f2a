/*
 * Pairs the two part lists of one effect frame; the constructor keeps the given Vectors
 * themselves, so the group and the caller share them.
 */
import java.util.Vector;

/**
 * One frame of a skill effect: its PartPlacements of layer 0 and of the other layers.
 */
public class FrameGroup {
    public Vector primaryParts;
    public Vector secondaryParts;

    public FrameGroup(Vector primaryParts, Vector secondaryParts) {
        this.primaryParts = primaryParts;
        this.secondaryParts = secondaryParts;
    }
}
