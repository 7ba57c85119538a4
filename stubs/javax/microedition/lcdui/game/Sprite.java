/*
 * Stand-in for MicroEmulator's Sprite, built with the game so that it comes first on the class
 * path. The emulator's own pixel-level collidesWith takes a frame's origin from the sheet's row
 * count where the column count belongs, and throws for any frame but 0 of a sheet laid out in a
 * row. This one keeps only the members the game calls, on the emulator's Layer.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer
{
    private final Image image;
    private final int columns;
    private final int frameCount;
    private int frame;

    public Sprite(Image image)
    {
        this(image, image.getWidth(), image.getHeight());
    }

    /**
     * The sheet is cut into frames of frameWidth x frameHeight, numbered left to right, then top
     * to bottom.
     */
    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        super(0, 0, frameWidth, frameHeight, true);
        this.image = image;
        columns = image.getWidth() / frameWidth;
        frameCount = columns * (image.getHeight() / frameHeight);
    }

    public void setFrame(int index)
    {
        frame = index;
    }

    public void nextFrame()
    {
        frame = (frame + 1) % frameCount;
    }

    public final void paint(Graphics g)
    {
        g.drawRegion(image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True where the two frames overlap on screen; with pixelLevel, only where an opaque pixel of
     * one lies on an opaque pixel of the other.
     */
    public final boolean collidesWith(Sprite other, boolean pixelLevel)
    {
        int left = Math.max(getX(), other.getX());
        int top = Math.max(getY(), other.getY());
        int width = Math.min(getX() + getWidth(), other.getX() + other.getWidth()) - left;
        int height = Math.min(getY() + getHeight(), other.getY() + other.getHeight()) - top;
        if (width <= 0 || height <= 0)
        {
            return false;
        }
        if (!pixelLevel)
        {
            return true;
        }
        int[] mine = pixels(left, top, width, height);
        int[] theirs = other.pixels(left, top, width, height);
        for (int i = 0; i < mine.length; i++)
        {
            if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0)
            {
                return true;
            }
        }
        return false;
    }

    private int[] pixels(int left, int top, int width, int height)
    {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, frameX() + left - getX(), frameY() + top - getY(), width, height);
        return rgb;
    }

    private int frameX()
    {
        return frame % columns * getWidth();
    }

    private int frameY()
    {
        return frame / columns * getHeight();
    }
}
