package TelriVan;

import java.util.TimerTask;

/**
 * GameScreen's clock: every run counts down its timed texts, steps the animated sprites and
 * repaints, since paint runs the game.
 */
final class TickTask extends TimerTask
{
    private final GameScreen screen;

    TickTask(GameScreen screen)
    {
        this.screen = screen;
    }

    public void run()
    {
        screen.updateReady();
        GameScreen.updateBlast();
        screen.updateIdle();
        screen.dragonSprite.nextFrame();
        screen.starSprite.nextFrame();
        screen.blastSprite.nextFrame();
        screen.actorHitSprite.nextFrame();
        screen.repaint();
    }
}
