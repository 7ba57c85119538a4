/*
 * Starts the game from a two-item menu. Choosing the first item shows the game canvas, which is
 * built on the first play and reset on later ones; any other choice ends the MIDlet.
 */
package TelriVan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements CommandListener
{
    private GameScreen gameScreen;
    private List startMenu;

    protected void startApp()
    {
        StartMenuScreen();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Shows the start menu, with Play and Exit.
     */
    public void StartMenuScreen()
    {
        if (startMenu == null)
        {
            // An IMPLICIT list sends SELECT_COMMAND to commandAction as soon as an item is chosen,
            // so no Command objects need adding.
            startMenu = new List("TelriVan", List.IMPLICIT, new String[] {"Play", "Exit"}, null);
            startMenu.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(startMenu);
    }

    public void commandAction(Command c, Displayable d)
    {
        // The choice is read from the list's selection, not from c: index 0 (Play) leads to the
        // game and any other index, here only Exit, ends the app.
        if (startMenu.getSelectedIndex() == 0)
        {
            // GameScreen starts its own Timer, so it is made once and reset on later plays.
            if (gameScreen == null)
            {
                gameScreen = new GameScreen(this);
            }
            else
            {
                gameScreen.resetGame();
            }
            Display.getDisplay(this).setCurrent(gameScreen);
            return;
        }
        // destroyApp does nothing here, so notifyDestroyed alone is what ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }
}
