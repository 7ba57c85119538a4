package TelriVan;

import javax.microedition.lcdui.Graphics;

import adnetwork.Ad;

/**
 * The full-screen ad shown between stages and before the score board.
 */
public final class AdScene
{
    /** The ad waiting to be shown, or null where none is loaded. */
    public static Ad adView;

    private final Midlet midlet;

    AdScene(Midlet midlet)
    {
        this.midlet = midlet;
    }

    public void setSize(int width, int height)
    {
        adView = Ad.request("interstitial", width, height);
    }

    public void drawAd(Graphics g)
    {
        g.drawImage(adView.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any key closes the ad; select opens its link first.
     */
    public void handleKey(int keyCode)
    {
        if (keyCode == -5)
        {
            openLink();
        }
        close();
    }

    /**
     * A tap closes the ad; a tap on it opens its link first.
     */
    public void handlePointer(int x, int y)
    {
        if (x < adView.image.getWidth() && y < adView.image.getHeight())
        {
            openLink();
        }
        close();
    }

    private void openLink()
    {
        try
        {
            midlet.platformRequest(adView.url);
        }
        catch (Exception e)
        {
        }
    }

    private void close()
    {
        adView = null;
        GameScreen.state = GameScreen.STATE_PLAY;
    }
}
