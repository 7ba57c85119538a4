package TelriVan;

/**
 * The display size the game's assets are scaled for.
 */
public final class ScreenSize
{
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
}
