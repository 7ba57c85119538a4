/*
 * Drives the whole game in MicroEmulator run headless at 240x320, reaching into GameScreen's
 * private fields by reflection to read and plant state. Tests share one MIDlet and one GameScreen.
 * play() goes back to the menu and picks Play, and it cancels the Timer of each newly seen screen,
 * so game steps happen only through tick(). Results are read from fields such as scrollX and
 * curBar, or from display pixels whose colours tell which text or background is drawn. Links
 * opened through platformRequest are collected from emulator messages into requests.
 */
package TelriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Plays the MIDlet in MicroEmulator with no display. The game's own Timer is stopped, so that each
 * tick (TickTask, then the paint it asks for) happens when a test calls it.
 */
public class GameScreenTest
{
    // The placeholder art's colours, as the screen shows them.
    private static final int READY = 0xffffff, PAUSE = 0xc8c8c8, YOU_DIE = 0xff9696, GAME_OVER = 0x646464;
    private static final int FUEL_OUT = 0xffdc96, LEVEL_FINISH = 0xb4ffb4, NEXT_LEVEL = 0xb4dcff, WIN = 0xffff96;
    private static final int BOARD = 0xe6c896, BG2 = 0x5a96dc, BG3 = 0x965aa0, NOTICE = 0x191919;

    /**
     * Filled by the message listener; waitForRequest searches its joined text for a link and then
     * empties it.
     */
    private static final Vector requests = new Vector();
    private static Midlet midlet;
    private static GameScreen screen;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                requests.addElement(text);
            }
        });
        start();
    }

    private static void start() throws Exception
    {
        // Record stores are kept in memory, so saved scores last only as long as the JVM. The
        // system class loader makes the game's static fields, such as AdScene.adView and
        // GameScreen.state, the same ones the tests read and set.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "TelriVan.Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        // A new MIDlet builds a new GameScreen, so the next play() must adopt it and cancel its
        // Timer.
        screen = null;
    }

    private static Displayable shown(Class type) throws InterruptedException
    {
        // Polls 250 times at 20 ms, about five seconds, until the wanted screen is current and
        // actually shown.
        for (int i = 0; i < 250; i++)
        {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d) && d.isShown())
            {
                return d;
            }
            Thread.sleep(20);
        }
        fail(type.getName() + " is not shown");
        return null;
    }

    private static void choose(int index) throws InterruptedException
    {
        List menu = (List) shown(List.class);
        menu.setSelectedIndex(index, true);
        // Setting the selection fires nothing by itself, so the select command is delivered by
        // hand, as an implicit list would do.
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    /** Back to the start menu where the game shows, then Play, with no ad loaded. */
    private static void play() throws Exception
    {
        if (screen != null && screen.isShown())
        {
            // -7 is the soft key that leads back to the menu.
            key(-7);
        }
        choose(0);
        GameScreen current = (GameScreen) shown(GameScreen.class);
        // A reused screen's Timer was already cancelled when that screen was first adopted.
        if (current != screen)
        {
            screen = current;
            ((Timer) field("timer").get(screen)).cancel();
        }
        // Clears any ad left by an earlier test, so no ad scene interrupts this one.
        AdScene.adView = null;
        // Paints the newly shown screen so that pixel checks see its first frame.
        screen.serviceRepaints();
    }

    /** Play, then wait out the ready text and the start phase: the map scrolls. */
    private static void begin() throws Exception
    {
        play();
        // Forty ticks are enough for the ready text to go and the map to start scrolling, as
        // playShowsReady checks.
        tick(40);
    }

    private static void tick(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Stands in for one run of the cancelled Timer on the test thread, then forces the
            // requested repaint so the game's paint work finishes before the next step.
            new TickTask(screen).run();
            screen.serviceRepaints();
        }
    }

    private static void key(int keyCode)
    {
        // Press and release together; tests that need a held key call keyPressed alone.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        screen.serviceRepaints();
    }

    private static void tap(int x, int y)
    {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        screen.serviceRepaints();
    }

    private static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Ticks until the text of that colour shows in the middle of the screen. */
    private static void tickUntil(int colour, int most)
    {
        // Stops at the colour or after most ticks; the assert reports both values in hex on
        // failure.
        for (int i = 0; i < most && pixel(30, 140) != colour; i++)
        {
            tick(1);
        }
        assertEquals(Integer.toHexString(colour), Integer.toHexString(pixel(30, 140)));
    }

    /** One tick; true where the map scrolled on it. */
    private static boolean moves() throws Exception
    {
        int scrollX = number("scrollX");
        tick(1);
        // scrollX falls as the map advances, so a smaller value means the map moved.
        return number("scrollX") < scrollX;
    }

    private static Field field(String name) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int number(String name) throws Exception
    {
        return field(name).getInt(screen);
    }

    private static int[][] grid() throws Exception
    {
        return (int[][]) field("grid").get(screen);
    }

    /** Clears dragons, dangers and thrones from a map. */
    private static void clearHazards(int[][] map)
    {
        // Assumes every map is 6 rows by 212 columns. Values 1, 3, 12 and 13 are the hazards;
        // stars (8) and fuel cans (2) are kept.
        for (int r = 0; r < 6; r++)
        {
            for (int c = 0; c < 212; c++)
            {
                int cell = map[r][c];
                if (cell == 1 || cell == 3 || cell == 12 || cell == 13)
                {
                    map[r][c] = 0;
                }
            }
        }
    }

    private static void waitForRequest(String url) throws InterruptedException
    {
        // Polls up to 100 times at 20 ms, since the message may arrive after the tap or key
        // returns.
        for (int i = 0; i < 100 && !requests.toString().contains(url); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.toString().contains(url));
        // Emptied so that a later wait cannot match a link opened earlier.
        requests.removeAllElements();
    }

    @Test
    public void startShowsTheMenuWithPlayAndExit() throws Exception
    {
        // Restarts the emulator so the menu is freshly shown, whatever an earlier test left on
        // screen.
        start();
        List menu = (List) shown(List.class);
        assertEquals(2, menu.size());
        assertEquals("Play", menu.getString(0));
        assertEquals("Exit", menu.getString(1));
    }

    @Test
    public void playShowsReadyThenScrollsAndDrainsFuel() throws Exception
    {
        play();
        assertEquals(READY, pixel(30, 140));
        tick(40);
        assertEquals(BG2, pixel(30, 140));
        int scrollX = number("scrollX");
        int fuel = number("curBar");
        tick(20);
        // Twenty ticks move the map 200 px, 10 per tick, and burn 2 fuel, one per ten ticks.
        assertEquals(scrollX - 200, number("scrollX"));
        assertEquals(fuel - 2, number("curBar"));
    }

    @Test
    public void heldKeyOrPressClimbsAndReleaseGlides() throws Exception
    {
        begin();
        // The rider rests at 168. Five held ticks reach 93, the top row, and two pointer ticks
        // lift it 50 px to 118; release brings it back down over the same number of ticks.
        assertEquals(168, number("actorY"));
        screen.keyPressed(Canvas.KEY_NUM5);
        tick(5);
        assertEquals("climbs to the top row", 93, number("actorY"));
        screen.keyReleased(Canvas.KEY_NUM5);
        tick(5);
        assertEquals(168, number("actorY"));
        screen.pointerPressed(120, 160);
        tick(2);
        assertEquals(118, number("actorY"));
        screen.pointerReleased(120, 160);
        tick(2);
        assertEquals(168, number("actorY"));
    }

    @Test
    public void starsAreTakenAndCounted() throws Exception
    {
        begin();
        tick(15);
        // Fifteen ticks after begin take three stars. The star at row 3, column 10 becomes 0 only
        // in the screen's grid.
        assertEquals(3, number("score"));
        assertEquals(0, grid()[3][10]);
        assertEquals("stage 1 plays on a copy", 8, Levels.grid[3][10]);
    }

    @Test
    public void fuelCanRefillsAndEmptyBarEndsOnTheBoard() throws Exception
    {
        begin();
        // Plants a fuel can (2) ahead and lowers fuel to 40, so a refill shows as a rise above
        // 100.
        grid()[2][16] = 2;
        field("curBar").setInt(screen, 40);
        tick(40);
        assertEquals(0, grid()[2][16]);
        assertTrue(number("curBar") > 100);
        // With one unit left, the next drain empties the bar, so the fuel-out text must show
        // within two ticks.
        field("curBar").setInt(screen, 1);
        tickUntil(FUEL_OUT, 2);
        tickUntil(BOARD, 25);
    }

    @Test
    public void dragonHitCostsTenFuelOnceAndTheRunGoesOn() throws Exception
    {
        begin();
        // Plants a dragon (1); the loop waits until the hit removes it from the map.
        grid()[2][16] = 1;
        int fuel = number("curBar");
        for (int i = 0; i < 40 && grid()[2][16] != 0; i++)
        {
            tick(1);
        }
        assertEquals(0, grid()[2][16]);
        tick(1);
        assertTrue(field("showAltActor").getBoolean(null));
        tick(5);
        // Allows at most 15 fuel lost, 10 for the hit plus normal drain, so a second charge for
        // the same dragon would fail.
        assertTrue(number("curBar") >= fuel - 15);
        tick(10);
        assertFalse(field("showAltActor").getBoolean(null));
        assertTrue(field("showActor").getBoolean(null));
        // The run must go on: it is still running and has not crashed once the hit sprite is gone.
        assertTrue(field("running").getBoolean(null));
        assertFalse(field("crash").getBoolean(null));
    }

    @Test
    public void dangerAndThronesCrashIntoGameOverAndTheBoard() throws Exception
    {
        // The first danger of stage 1 stands in the gliding rider's way.
        begin();
        tickUntil(YOU_DIE, 80);
        // The game-over text is sampled higher up, at y 100, than the other texts.
        for (int i = 0; i < 25 && pixel(30, 100) != GAME_OVER; i++)
        {
            tick(1);
        }
        assertEquals(GAME_OVER, pixel(30, 100));
        tickUntil(BOARD, 45);

        int[] thrones = {12, 13};
        for (int i = 0; i < thrones.length; i++)
        {
            begin();
            // Each throne value is planted ahead of the rider and must crash like a danger.
            grid()[3][16] = thrones[i];
            tickUntil(YOU_DIE, 40);
        }
    }

    @Test
    public void threeStagesEndInWinAndTheBoard() throws Exception
    {
        // Stage 2 and 3 maps are copied row by row before play, so the end can prove the game left
        // them unchanged.
        int[][][] maps = {Levels.grid2, Levels.grid3};
        int[][][] kept = new int[2][6][];
        for (int m = 0; m < 2; m++)
        {
            for (int r = 0; r < 6; r++)
            {
                kept[m][r] = maps[m][r].clone();
            }
        }
        play();
        // Hazards are cleared on the screen's copy of each stage so the rider reaches the finish;
        // up to 800 ticks are allowed per stage.
        clearHazards(grid());
        int[] backgrounds = {BG3, BG2};
        for (int m = 0; m < 2; m++)
        {
            tickUntil(LEVEL_FINISH, 800);
            tickUntil(NEXT_LEVEL, 30);
            clearHazards(grid());
            tick(50);
            assertEquals(m + 2, number("stage"));
            // The background at (30, 80) tells which stage is drawn: stage 2 shows BG3, and stage
            // 3 shows BG2, like stage 1.
            assertEquals(backgrounds[m], pixel(30, 80));
        }
        tickUntil(WIN, 800);
        tickUntil(BOARD, 45);
        // Each stage plays on a copy: the maps are whole for the next game.
        for (int m = 0; m < 2; m++)
        {
            for (int r = 0; r < 6; r++)
            {
                assertArrayEquals(kept[m][r], maps[m][r]);
            }
        }
    }

    @Test
    public void boardKeepsTheRecordAcrossGames() throws Exception
    {
        // Resets the record, since the in-memory store keeps values left by earlier tests.
        Storage.save("HighScore", "0");
        begin();
        tickUntil(BOARD, 200);
        // An unchanged stage 1 ends at its first danger after three stars, which becomes the
        // record in both the field and storage.
        assertEquals(3, number("score"));
        assertEquals(3, field("highScore").getInt(null));
        assertEquals("3", Storage.load("HighScore"));

        begin();
        // A danger (3) at column 9 ends the second run before any star is taken, so a score of 0
        // must leave the record at 3.
        grid()[3][9] = 3;
        tickUntil(BOARD, 200);
        assertEquals(0, number("score"));
        assertEquals(3, field("highScore").getInt(null));
        assertEquals("3", Storage.load("HighScore"));
    }

    @Test
    public void loadBeforeAnySaveIsEmpty()
    {
        // A key that was never saved gets a new empty store, so load returns its default.
        assertEquals("", Storage.load("NeverSaved"));
    }

    @Test
    public void starOrBannerFocusPausesAndSelectOrTapResumes() throws Exception
    {
        begin();
        // Star pauses; select (-5), a tap or pound each resumes. Later, -2 pauses in the same way
        // and -1 resumes; moves() shows whether scrolling stopped or restarted.
        key(Canvas.KEY_STAR);
        assertEquals(PAUSE, pixel(30, 140));
        assertFalse(moves());
        key(-5);
        assertTrue(moves());

        key(Canvas.KEY_STAR);
        tap(120, 160);
        assertTrue(moves());

        key(Canvas.KEY_STAR);
        key(Canvas.KEY_POUND);
        assertTrue(moves());

        key(-2);
        assertEquals(PAUSE, pixel(30, 140));
        assertFalse(moves());
        key(-1);
        assertTrue(moves());
    }

    @Test
    public void bannerTapsAndSelectOpenTheirLinksAndPause() throws Exception
    {
        begin();
        requests.removeAllElements();
        // Taps at y 10 and y 300 fall inside the 50 px top and bottom banners; each opens that
        // banner's link and leaves the game paused.
        tap(120, 10);
        tick(1);
        assertEquals(PAUSE, pixel(30, 140));
        waitForRequest(Banner.topUrl);
        key(-5);
        tap(120, 300);
        tick(1);
        assertEquals(PAUSE, pixel(30, 140));
        waitForRequest(Banner.bottomUrl);

        // With keys, -1 then select opens the top banner's link, while -2 twice then select opens
        // the bottom one, and the game stays paused.
        key(-1);
        key(-5);
        waitForRequest(Banner.topUrl);
        key(-2);
        key(-2);
        key(-5);
        waitForRequest(Banner.bottomUrl);
        assertEquals(PAUSE, pixel(30, 140));
    }

    @Test
    public void adBreaksCloseOnSelectOrTapAndTheGameGoesOn() throws Exception
    {
        play();
        // Loads an ad into the static slot the game checks. With hazards cleared, stage 1 runs to
        // its end and the ad scene comes up while the stage is still 1.
        new AdScene(midlet).setSize(240, 320);
        String url = AdScene.adView.url;
        clearHazards(grid());
        for (int i = 0; i < 800 && GameScreen.state != GameScreen.STATE_SCENE; i++)
        {
            tick(1);
        }
        assertEquals(GameScreen.STATE_SCENE, GameScreen.state);
        assertEquals(1, number("stage"));
        // Select opens the ad's link and closes the ad back to play, after which the next-level
        // text follows within three ticks.
        key(-5);
        waitForRequest(url);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.state);
        tickUntil(NEXT_LEVEL, 3);
        assertEquals(2, number("stage"));

        // After the result text
        begin();
        // Here the unchanged stage 1 ends at its danger and the ad follows the result text. A tap
        // inside the 240x320 ad opens its link, and the board follows.
        new AdScene(midlet).setSize(240, 320);
        for (int i = 0; i < 200 && GameScreen.state != GameScreen.STATE_SCENE; i++)
        {
            tick(1);
        }
        assertEquals(GameScreen.STATE_SCENE, GameScreen.state);
        tap(120, 160);
        waitForRequest(url);
        tickUntil(BOARD, 3);
    }

    @Test
    public void softKeyAndExitImageGoBackToTheMenuAndPlayStartsAfresh() throws Exception
    {
        begin();
        tick(15);
        // After stars have been taken, going back and playing again must reset the score, the
        // scroll, the map copy and the ready text.
        key(-7);
        shown(List.class);
        play();
        assertEquals(0, number("score"));
        assertEquals(0, number("scrollX"));
        assertEquals(8, grid()[3][10]);
        assertEquals(READY, pixel(30, 140));

        // (235, 315) lies on the exit image at the bottom right, which also leads back to the
        // menu.
        tap(235, 315);
        shown(List.class);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Midlet running = midlet;
        // Exit ends the MIDlet, so the emulator reports a different current MIDlet; start() then
        // brings the game back for the tests that follow.
        choose(1);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == running; i++)
        {
            Thread.sleep(20);
        }
        assertNotSame(running, MIDletBridge.getCurrentMIDlet());
        start();
    }

    @Test
    public void otherScreenSizeShowsTheNoticeAndIgnoresKeys() throws Exception
    {
        begin();
        // A landscape size other than 240x320 brings up the notice, and keys, even the -7 back
        // key, are ignored until the size is restored.
        screen.sizeChanged(320, 240);
        tick(1);
        assertEquals(NOTICE, pixel(5, 5));
        screen.keyPressed(-7);
        assertTrue(screen.isShown());
        assertFalse(moves());
        screen.sizeChanged(240, 320);
        key(-5);
        assertTrue(moves());
    }
}
