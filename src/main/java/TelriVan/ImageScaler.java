package TelriVan;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageScaler
{
    /** The exit image drawn at the bottom right of the game. */
    public static Image exitImage;

    static
    {
        try
        {
            exitImage = Image.createImage("/res/item/decorator/exit.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the image resized to exactly width x height, taking the nearest source pixel for
     * each target pixel and keeping its alpha.
     */
    public static Image scale(Image source, int width, int height)
    {
        int sw = source.getWidth();
        int sh = source.getHeight();
        int[] from = new int[sw * sh];
        source.getRGB(from, 0, sw, 0, 0, sw, sh);
        int[] to = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                to[y * width + x] = from[(y * sh / height) * sw + x * sw / width];
            }
        }
        return Image.createRGBImage(to, width, height, true);
    }
}
