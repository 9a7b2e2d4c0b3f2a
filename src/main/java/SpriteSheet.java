public class SpriteSheet {
    public int frameCount;
}
