import javax.microedition.lcdui.Image;

public class EffectImage {
    public Image image;
}
