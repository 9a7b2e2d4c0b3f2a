import javax.microedition.lcdui.Graphics;

public class GameCore {
    public void tick() {}
    public void render(Graphics a0) {}
    public void keyDown(int a0) {}
    public void keyUp(int a0) {}
    public void dragTo(int a0, int a1) {}
    public void pressAt(int a0, int a1) {}
    public void releaseAt(int a0, int a1) {}
}
