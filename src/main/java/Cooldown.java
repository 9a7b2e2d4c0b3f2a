/**
 * Holds one cooldown's sprite, timing and dimensions. draw paints the sprite frame, then, while
 * the time since startTime is under duration, covers it with a grey box that shrinks as time
 * passes. isActive uses the same elapsed-time test. The size getters return the config override
 * instead of the base value when the matching flag is set.
 */
public final class Cooldown {
    public SpriteSheet sprite;
    public int index;
    public short id;
    public int baseWidth;
    public int baseHeight;
    public int baseDepth;
    public int duration;
    public int baseDelay;
    public long startTime;
    public CooldownPart[] parts;
    public int bonusWidth;
    public boolean flashing = false;


    public final void draw(int x, int y, ScaledGraphics g) {
        Effects.drawFrame(g, this.sprite.frameId, x, y, 0, RenderMode.NORMAL);
        long elapsed = System.currentTimeMillis() - this.startTime;
        if (elapsed < duration) {
            g.setColor(3355443);
            // While flashing, three ticks out of every six use the lighter grey; the flag is
            // cleared once the cooldown has expired.
            if (flashing && GameCanvas.tickCounter % 6 > 2) {
                g.setColor(4473924);
            }
            // The offset h grows from 0 toward 18 over the duration: with duration 1000 and
            // elapsed 500, h = 9, so the box spans y to y+9 and covers the lower half of the
            // 18-pixel square.
            int h = (int) (elapsed * 18L / duration);
            g.fillRect(x - 9, y - 9 + h, 18, 18 - h);
        } else {
            flashing = false;
        }

    }


    public final boolean isActive() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < duration) {
            return true;
        }
        return false;
    }

    public final int getWidth() {
        if (ConfigKeys.useWidthOverride) {
            return ConfigKeys.widthOverride;
        }
        return baseWidth;
    }

    public final int getHeight() {
        if (ConfigKeys.useHeightOverride) {
            return ConfigKeys.heightOverride;
        }
        return baseHeight;
    }

    public final int getDepth() {
        if (ConfigKeys.useDepthOverride) {
            return ConfigKeys.depthOverride;
        }
        return baseDepth;
    }
}
