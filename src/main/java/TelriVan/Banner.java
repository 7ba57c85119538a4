package TelriVan;

import javax.microedition.lcdui.Image;

import adnetwork.Ad;

/**
 * The screen-wide banners along the top and bottom edges, 50 px high, and their links.
 */
public final class Banner
{
    /** How far each banner is pushed past its screen edge. */
    public static final int BANNER_SPACE = 0;

    private static final Ad top = Ad.request("top", ScreenSize.WIDTH, 50);
    private static final Ad bottom = Ad.request("bottom", ScreenSize.WIDTH, 50);

    public static final Image topBanner = top.image;
    public static final Image bottomBanner = bottom.image;
    public static final String topUrl = top.url;
    public static final String bottomUrl = bottom.url;
}
