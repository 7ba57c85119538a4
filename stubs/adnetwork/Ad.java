/*
 * Stand-in for the ad network, which is not rebuilt here: every ad it hands out is a blank
 * placeholder image of the size asked for, linking to an address on this machine.
 */
package adnetwork;

import javax.microedition.lcdui.Image;

public final class Ad
{
    public final Image image;
    public final String url;

    private Ad(Image image, String url)
    {
        this.image = image;
        this.url = url;
    }

    /**
     * Returns an ad of width x height for the named slot.
     */
    public static Ad request(String slot, int width, int height)
    {
        return new Ad(Image.createImage(width, height), "http://localhost/ads/" + slot);
    }
}
