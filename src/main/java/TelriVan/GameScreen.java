/*
 * Runs a side-scrolling flying game on a full-screen MIDP canvas. The rider climbs while 5, g or a
 * touch is held and glides down when it is let go, across three stages. Each stage is a 6-row by
 * 212-column grid of cell codes. Nearly all game logic lives in paint: each call scrolls the
 * backgrounds and the map, moves the rider, tests pixel collisions, drains fuel and steps through
 * the stage, crash and result sequences by counting paints. A Timer schedules TickTask every 100
 * ms, and updateReady, updateBlast and updateIdle advance their own call counters. Static flags
 * such as paint, paused, pressed and diving are shared between the drawing code, those update
 * methods and the key and pointer handlers, while STATE_SCENE hands drawing and input to AdScene.
 */
package TelriVan;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas
{
    private Midlet midlet;
    private Timer timer;

    /**
     * Layout comes from the fixed ScreenSize values rather than getWidth/getHeight; sizeChanged
     * compares the canvas against the same values and blocks play when it differs.
     */
    private static int screenWidth = ScreenSize.WIDTH;
    private static int screenHeight = ScreenSize.HEIGHT;
    /**
     * Working copy of the current stage map, indexed [row][column] with 6 rows and 212 columns;
     * pickups are erased by writing 0 into it, so each stage is loaded as a fresh copy.
     */
    private int[][] grid;
    private AdScene scene;

    private Image tilesAsset;
    private Image background2;
    private Image background3;
    private Image dragonAsset;
    private Image throneAsset;
    private Image fuelAsset;
    private Image gameOverTextAsset;
    private Image pauseTextAsset;
    private Image dangerAsset;
    private Image actorHitAsset;
    /**
     * Used for the score text, and its height also sets the thickness of the fuel bar.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // option menu
    private int optionActiveIndex = 1;
    /**
     * Shorter and longer screen side, passed to AdScene in the constructor; resetGame later sets
     * both to 0.
     */
    private int minSide = 0;
    private int maxSide = 0;
    /**
     * Paint counters for the stage-end sequences: each FinishTicks counts up to 25 paints of
     * level-finish text, and each AdTicks limits how many later paints may hand over to the ad
     * scene.
     */
    private int stage1FinishTicks = 0;
    private int stage1AdTicks = 0;
    private int stage2FinishTicks = 0;
    private int stage2AdTicks = 0;
    private int idleTicks = 0;
    /**
     * The game row of the option bar. It is only ever set to 1 here, so optionActiveIndex 1 means
     * the game itself, 0 the top banner and 2 the bottom banner.
     */
    private int level = 1;
    /**
     * One point per star; compared with the stored record every paint.
     */
    private int score = 0;
    /**
     * Frame of the six-frame rider strip: 0 to 2 are cycled while gliding, 3 to 5 while climbing,
     * and 1 is set whenever the climb input is let go.
     */
    private int riderFrame = 0;
    private Image filledBackground;
    private Image grassAsset;
    private Image winTextAsset;
    private Image readyTextAsset;
    private Image actorAsset;
    private Image starAsset;
    private Image blastAsset;
    private Image levelFinishTextAsset;
    private Image fuelFinishTextAsset;
    private Image youDieTextAsset;
    private Image nextLevelTextAsset;

    /**
     * Each layer holds the same image twice; paint draws the copies side by side, at the offset
     * and at offset plus screenWidth, so the scroll wraps.
     */
    private Image[] bg = new Image[2];
    private Image[] background2AssetArray = new Image[2];
    private Image[] background3AssetArray = new Image[2];

    /**
     * Movement and outcome flags are static, so their values outlive any one screen, which is why
     * resetGame sets each one back.
     */
    private static boolean diving = false;
    private static boolean crash = false;
    public static boolean collected = false;
    private static boolean dragonHit = false;
    public static boolean paused = false;
    private static boolean running = true;
    private static boolean pressed = false;
    private static boolean win = false;
    public static boolean endGame = false;
    private static boolean showBackground2 = true;
    private static boolean stage1Passed;

    /**
     * STATE_PLAY runs the game inside paint; STATE_SCENE hands drawing and input to AdScene.
     * pointerReleased treats STATE_OPTION like play.
     */
    public static int STATE_PLAY = 1;
    private static int STATE_OPTION = 2;
    public static int STATE_SCENE = 3;

    /**
     * Counted by updateBlast while a dragon hit is shown; theTick counts moving paints to pace the
     * fuel drain.
     */
    private static int blastTicks = 0;
    private static int theTick = 0;
    /**
     * False while the canvas size differs from ScreenSize; paint then shows only a notice, and
     * keyPressed, keyReleased and pointerReleased return at once.
     */
    private boolean sizeOk = true;
    /**
     * Fuel bar in pixels: both start at half the screen width, 120 on a 240 px screen. curBar is
     * the filled part and maxBar the outline.
     */
    private int maxBar;
    private int curBar;

    /**
     * Switched to STATE_SCENE by the stage-end and result sequences in paint when an ad view
     * exists.
     */
    public static int state = STATE_PLAY;

    /**
     * Whether the top and bottom banner entries can be selected; they set minOption and maxOption,
     * the wrap bounds of optionActiveIndex.
     */
    private static boolean[] MENU_ITEMS_ENABLE = {true, true};

    private int minOption;
    private int maxOption;

    private static int highScore = 0;

    /**
     * Y of the map cell being drawn, restarted at the baseY line for each column.
     */
    private int tileY = 0;
    /**
     * X of map column 0; it only decreases during a stage, as the map scrolls left.
     */
    private int scrollX = 0;
    /**
     * Top of map row 0; the rider's rest line is derived from it.
     */
    private int baseY = 0;
    private int row = 0;
    private int column = 0;
    private int actorX = 0;
    private int actorY = 0;

    /**
     * Scroll offsets of the background layers, moved left each moving paint and wrapped back by
     * screenWidth once past -screenWidth.
     */
    private int xOffset1 = 0;
    private int xOffset2 = 0;
    private int xOffset3 = 0;

    /**
     * Current stage, 1 to 3; it selects the background layers and which passLevel branch runs.
     */
    private int stage = 1;

    private Sprite actorSprite;
    public Sprite actorHitSprite;
    private Sprite grassSprite;
    private Sprite tileSprite;
    public Sprite dragonSprite;
    private Sprite dangerSprite;
    public Sprite throneSprite;
    private Sprite fuelSprite;
    public Sprite starSprite;
    public Sprite blastSprite;
    /**
     * True until updateReady has been called 15 times; it shows the ready text and blocks touch
     * climbing and the rider animation.
     */
    private boolean ready = true;

    private static boolean showAltActor = false;
    private static boolean showActor = true;
    /**
     * Gate for the play field. When it is false, paint skips movement, collisions, scrolling and
     * the fuel drain, and keyReleased ignores every key but the pause-ending one. Messages, pauses
     * and links turn it off.
     */
    public static boolean paint = true;
    private static boolean start = true;
    private static boolean passLevel = false;
    private static boolean showLevelFinish = false;

    private int deathTicks = 0;
    private static boolean stage2Passed = false;
    public static boolean nextLevel = false;
    public static boolean gameFinished = false;

    private int fuelOutTicks = 0;
    private int readyTicks = 0;
    private int resultTicks = 0;
    private int resultAdTicks = 0;
    private Image scoreBoardAsset;

    /**
     * Scales every image to fractions of ScreenSize, builds the sprites, resets the game state and
     * starts a Timer running TickTask every 100 ms after a 100 ms delay.
     */
    GameScreen(Midlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;

        // On a 240x320 screen minSide is 240 and maxSide 320.
        if (screenWidth < screenHeight)
        {
            minSide = screenWidth;
            maxSide = screenHeight;
        }
        else
        {
            minSide = screenHeight;
            maxSide = screenWidth;
        }

        scene = new AdScene(this.midlet);

        try
        {
            // Assets are scaled to fixed fractions of the screen: on 240x320 the background layers
            // are 240x320 and the score board is 240x190, from 0.59375 x 320.
            filledBackground = ImageScaler.scale(Image.createImage("/res/item/background/bg1.png"), screenWidth, screenHeight);
            this.bg[0] = filledBackground;
            this.bg[1] = filledBackground;
            scoreBoardAsset = ImageScaler.scale(Image.createImage("/res/item/background/score.png"), screenWidth, (int) (0.59375 * screenHeight));

            background2 = ImageScaler.scale(Image.createImage("/res/item/background/bg2.png"), screenWidth, screenHeight);

            background3 = ImageScaler.scale(Image.createImage("/res/item/background/bg3.png"), screenWidth, screenHeight);
            // Both slots of each layer refer to the same scaled image.
            this.background2AssetArray[0] = background2;
            this.background2AssetArray[1] = background2;
            this.background3AssetArray[0] = background3;
            this.background3AssetArray[1] = background3;

            // Single-image items are 1/8 of the width by 3/32 of the height, 30x30 on 240x320, the
            // same cell size as a map tile.
            dangerAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/danger.png"), (int) (0.125 * screenWidth), (int) (0.09375 * screenHeight));
            throneAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/throne.png"), (int) (0.125 * screenWidth), (int) (0.09375 * screenHeight));
            fuelAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/fuel.png"), (int) (0.125 * screenWidth), (int) (0.09375 * screenHeight));

            // Message images are 5/6 of the width by 1/4 of the height, 200x80 on 240x320, and are
            // drawn centred.
            levelFinishTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/levelfinish.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            fuelFinishTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/FuelFinish.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            youDieTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/youdie.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            nextLevelTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/nextlevel.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            pauseTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/pause.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            ImageScaler.scale(Image.createImage("/res/item/decorator/ok.png"), (int) (0.15416666666666667 * screenWidth), (int) (0.115625 * screenHeight));
            winTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/win.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            gameOverTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/gameover.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
            readyTextAsset = ImageScaler.scale(Image.createImage("/res/item/decorator/ready.png"), (int) (0.8333333333333334 * screenWidth), (int) (0.25 * screenHeight));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        fuelSprite = new Sprite(fuelAsset);
        dangerSprite = new Sprite(dangerAsset);
        throneSprite = new Sprite(throneAsset);

        // loadSprites must run before resetGame, which reads the heights of actorAsset and
        // tileSprite.
        loadSprites();

        // AdScene receives the side lengths here, before resetGame sets minSide and maxSide back
        // to 0.
        scene.setSize(minSide, maxSide);
        resetGame();

        if (timer == null)
        {
            timer = new Timer();
            // One Timer per screen; the first run comes 100 ms after construction.
            timer.schedule(new TickTask(this), 100L, 100L);
        }

        // min Option
        if (MENU_ITEMS_ENABLE[0])
        {
            // With both banner entries enabled, optionActiveIndex runs from 0 to level + 1, that
            // is 0 to 2, and wraps at either end.
            minOption = 0;
        }
        else
        {
            minOption = 1;
        }
        // max Option
        if (MENU_ITEMS_ENABLE[1])
        {
            // level is already 1 from resetGame, so maxOption becomes 2; the return skips the
            // fallback below.
            maxOption = level + 1;
            return;
        }
        maxOption = level;
    }

    /**
     * Puts every counter and flag back to the start of stage 1 and loads a fresh copy of
     * Levels.grid. It reads actorAsset and tileSprite, so the sprites must be loaded first.
     */
    public final void resetGame()
    {
        nextLevel = false;
        tileY = 0;
        gameFinished = false;
        scrollX = 0;
        deathTicks = 0;
        row = 0;
        column = 0;
        xOffset1 = 0;
        resultTicks = 0;
        resultAdTicks = 0;
        fuelOutTicks = 0;
        readyTicks = 0;
        xOffset2 = 0;
        // Cleared here, but loadHighScore reads the stored record back on the next paint.
        highScore = 0;
        xOffset3 = 0;
        // Full fuel is half the screen width, 120 px on a 240 px screen.
        maxBar = screenWidth / 2;
        curBar = screenWidth / 2;
        stage = 1;
        optionActiveIndex = 1;
        minSide = 0;
        maxSide = 0;
        stage1FinishTicks = 0;
        stage1AdTicks = 0;
        stage2FinishTicks = 0;
        stage2AdTicks = 0;
        idleTicks = 0;
        theTick = 0;
        level = 1;
        score = 0;
        riderFrame = 1;
        showAltActor = false;
        showActor = true;
        start = true;
        passLevel = false;
        showLevelFinish = false;
        // This reference is replaced below by a copy, so play never writes into Levels.grid.
        grid = Levels.grid;
        ready = true;
        paint = true;
        collected = false;

        // Row 0 is placed so that the rider, set below, rests on the map. On 240x320 with a 50 px
        // rider and 30 px tiles: 106 + 50 - 60 = 96.
        baseY = screenHeight / 3 + actorAsset.getHeight() - 2 * tileSprite.getHeight();
        tileY = baseY;
        // Rest line: the rider's bottom edge lies 2 px into map row 4, whose top is baseY plus
        // four tile heights. With the numbers above: 96 + 120 - 50 + 2 = 168.
        actorY = baseY + 4 * tileSprite.getHeight() - actorAsset.getHeight() + 2;
        // A fifth of the six-frame strip width, 300 / 5 = 60 px from the left on a 240 px screen.
        actorX = actorAsset.getWidth() / 5;

        crash = false;
        diving = false;
        deathTicks = 0;
        stage = 1;

        state = STATE_PLAY;

        win = false;
        endGame = false;
        scrollX = 0;
        pressed = false;
        start = true;
        diving = false;
        crash = false;
        dragonHit = false;
        running = true;
        pressed = false;
        endGame = false;
        showBackground2 = true;
        win = false;
        stage1Passed = false;
        stage2Passed = false;
        paused = false;

        // Cell by cell copy, so stars, fuel and dragons removed during play are back after a
        // reset.
        grid = new int[6][212];

        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 212; j++)
            {
                grid[i][j] = Levels.grid[i][j];
            }
        }
    }

    /**
     * Any size other than ScreenSize blocks play, because the constructor fixed all layout from
     * those values.
     */
    protected final void sizeChanged(int w, int h)
    {
        if (w == ScreenSize.WIDTH && h == ScreenSize.HEIGHT)
        {
            sizeOk = true;
            return;
        }
        sizeOk = false;
    }

    /**
     * Scales each animation strip to a whole number of equal frames, then cuts it into a Sprite of
     * that frame width. A MIDP Sprite rejects an image whose width is not a multiple of its frame
     * width, so the frame count here and below must agree.
     */
    private void loadSprites()
    {
        try
        {
            // 13 calculation
            int tileFrameWidth = (int) (screenWidth * 0.125);
            // Thirteen tile frames of 1/8 screen width: 30 x 13 = 390 px on a 240 px screen.
            int tilesWidth = tileFrameWidth * 13;
            if (tilesWidth % 13 != 0)
                tilesWidth -= tilesWidth % 13;

            // 6 calculation
            int actorFrameWidth = (int) (screenWidth * 0.20833333333333337);
            // The frame is (int)(240 x 0.2083...) = 50 px, so six frames make 300 px; the hit,
            // blast and dragon strips use the same frame width with 3, 5 and 3 frames.
            int actorWidth = actorFrameWidth * 6;
            if (actorWidth % 6 != 0)
                actorWidth -= actorWidth % 6;

            // 3 calculation
            int actorHitFrameWidth = (int) (screenWidth * 0.20833333333333337);
            int actorHitWidth = actorHitFrameWidth * 3;
            if (actorHitWidth % 3 != 0)
                actorHitWidth -= actorHitWidth % 3;

            // 5 calculation
            int blastFrameWidth = (int) (screenWidth * 0.20833333333333337);
            int blastWidth = blastFrameWidth * 5;
            if (blastWidth % 5 != 0)
                blastWidth -= blastWidth % 5;

            // 3 calculation
            int dragonFrameWidth = (int) (screenWidth * 0.20833333333333337);
            int dragonWidth = dragonFrameWidth * 3;
            if (dragonWidth % 3 != 0)
                dragonWidth -= dragonWidth % 3;

            // 8 calculation
            int starFrameWidth = (int) (screenWidth * 0.06666666666666667);
            // 16 px frames on a 240 px screen; eight of them make 128 px.
            int starWidth = starFrameWidth * 8;
            if (starWidth % 8 != 0)
                starWidth -= starWidth % 8;

            // Heights on a 320 px screen: dragon 40, blast, hit and rider 50, tiles and grass 30,
            // stars 16.
            dragonAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/dragon.png"), dragonWidth, (int) (0.125 * screenHeight));
            blastAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/blast.png"), blastWidth, (int) (0.15625 * screenHeight));
            actorHitAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/actor1.png"), actorHitWidth, (int) (0.15625 * screenHeight));
            tilesAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/sprite.png"), tilesWidth, (int) (0.09375 * screenHeight));
            actorAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/actor.png"), actorWidth, (int) (0.15625 * screenHeight));
            grassAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/grass.png"), (int) (0.125 * screenWidth), (int) (0.09375 * screenHeight));
            starAsset = ImageScaler.scale(Image.createImage("/res/item/gameobject/star.png"), starWidth, (int) (0.05 * screenHeight));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        grassSprite = new Sprite(grassAsset);
        // Divisors must match the counts above: 13 tile, 3 hit, 6 rider, 3 dragon, 8 star and 5
        // blast frames. paint only selects frames 9 and 10 of tileSprite.
        tileSprite = new Sprite(tilesAsset, tilesAsset.getWidth() / 13, tilesAsset.getHeight());
        actorHitSprite = new Sprite(actorHitAsset, actorHitAsset.getWidth() / 3, actorHitAsset.getHeight());
        actorSprite = new Sprite(actorAsset, actorAsset.getWidth() / 6, actorAsset.getHeight());
        dragonSprite = new Sprite(dragonAsset, dragonAsset.getWidth() / 3, dragonAsset.getHeight());
        starSprite = new Sprite(starAsset, starAsset.getWidth() / 8, starAsset.getHeight());
        blastSprite = new Sprite(blastAsset, blastAsset.getWidth() / 5, blastAsset.getHeight());
    }

    /**
     * Draws one frame and also advances the game by one step, so game speed follows how often
     * repaint runs. In STATE_PLAY the order is backgrounds, rider, fuel bar, rider movement, map
     * with collisions, scrolling, stage, crash and fuel checks, then the stage-end, result, pause
     * and score-board overlays, banners and exit image.
     */
    protected final void paint(Graphics g)
    {
        // Uses the canvas's own size, since ScreenSize no longer matches; clearing paint keeps
        // play stopped after the size returns, until the player resumes.
        if (!sizeOk)
        {
            paint = false;
            int sw = getWidth();
            int sh = getHeight();
            g.setColor(25, 25, 25);
            g.fillRect(0, 0, sw, sh);
            g.setColor(255, 255, 255);
            g.drawString("screen orientation change", sw / 2, 55, Graphics.HCENTER | Graphics.TOP);
            g.drawString("is not supported", sw / 2, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Please switch back to", sw / 2, 95, Graphics.HCENTER | Graphics.TOP);
            g.drawString("previous screen orientation", sw / 2, 115, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        g.setColor(25, 25, 25);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);

        if (state == STATE_PLAY)
        {
            // The base background is drawn even when paint is off, so messages appear over a still
            // scene.
            g.drawImage(filledBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

            if (paint)
            {
                g.drawImage(bg[0], xOffset1, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bg[1], xOffset1 + screenWidth, 0, Graphics.TOP | Graphics.LEFT);

                // Layer 2 shows in stage 1 until it is passed and again in stage 3; layer 3 shows
                // in stage 2 and shares xOffset2.
                if (showBackground2 || stage == 3)
                {
                    g.drawImage(background2AssetArray[0], xOffset2, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(background2AssetArray[1], xOffset2 + screenWidth, 0, Graphics.TOP | Graphics.LEFT);
                }

                if (stage == 2)
                {
                    g.drawImage(background3AssetArray[0], xOffset2, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(background3AssetArray[1], xOffset2 + screenWidth, 0, Graphics.TOP | Graphics.LEFT);
                }

                // scroll the background layers once the run has started
                if (!start)
                {
                    // Parallax: the far layer moves 1 px per paint and the near layers 4 px; an
                    // offset is moved back by screenWidth once past -screenWidth so the two copies
                    // keep covering the screen.
                    if (xOffset1 < -screenWidth)
                    {
                        xOffset1 += screenWidth;
                    }
                    else
                    {
                        xOffset1--;
                    }

                    if (xOffset2 < -screenWidth)
                    {
                        xOffset2 += screenWidth;
                    }
                    else
                    {
                        xOffset2 -= 4;
                    }
                    if (xOffset3 < -screenWidth)
                    {
                        xOffset3 += screenWidth;
                    }
                    else
                    {
                        xOffset3 -= 4;
                    }
                }

                if (ready)
                {
                    g.drawImage(readyTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                // running turns false on a crash, which hides the rider for the rest of the game.
                if (running)
                {
                    if (showActor)
                    {
                        // Frame and position are set before the map loop, whose collision tests
                        // use them.
                        actorSprite.setFrame(riderFrame);
                        actorSprite.setPosition(actorX, actorY);
                        actorSprite.paint(g);
                    }
                    if (showAltActor)
                    {
                        actorHitSprite.setPosition(actorX, actorY);
                        actorHitSprite.paint(g);
                    }
                }

                // fuel bar
                g.setColor(255, 0, 0);
                // Drawn from the screen centre: curBar pixels filled inside a maxBar outline, at
                // the height of the score text.
                g.fillRect(screenWidth / 2, 50 - Banner.BANNER_SPACE, curBar, font.getHeight() / 2);
                g.setColor(0, 0, 0);
                g.drawRect(screenWidth / 2, 50 - Banner.BANNER_SPACE, maxBar, font.getHeight() / 2);
                g.setColor(255, 0, 0);

                // While climbing, the rider rises half its height per paint, 25 px for a 50 px
                // rider, until it nears the top banner; otherwise it falls by the same step until
                // back on the rest line. Equal steps land it exactly on the rest line.
                if (pressed)
                {
                    if (actorY > Banner.topBanner.getHeight() - Banner.BANNER_SPACE + actorAsset.getHeight())
                    {
                        actorY -= actorAsset.getHeight() / 2;
                    }
                }
                else if (actorY < baseY + 4 * tileSprite.getHeight() - actorAsset.getHeight() + 2)
                {
                    actorY += actorAsset.getHeight() / 2;
                }

                // Every cell of all 212 columns is drawn and tested each paint, including those
                // off screen; column x starts at scrollX and grows by one tile width per column.
                int tileX = scrollX;
                for (column = 0; column < 212; column++)
                {
                    for (row = 0; row < 6; row++)
                    {
                        // dragon
                        if (grid[row][column] == 1)
                        {
                            dragonSprite.setPosition(tileX, tileY);
                            dragonSprite.paint(g);
                            // Pixel-level collision, using the rider sprite's current position and
                            // frame.
                            if (actorSprite.collidesWith(dragonSprite, true))
                            {
                                grid[row][column] = 0;
                                dragonHit = true;
                                // A dragon is removed on contact; dragonHit starts the hit image
                                // in updateBlast, and collected costs 10 fuel in the fuel step
                                // below.
                                collected = true;
                            }
                        }
                        // fuel
                        if (grid[row][column] == 2)
                        {
                            fuelSprite.setPosition(tileX, tileY);
                            fuelSprite.paint(g);
                            if (actorSprite.collidesWith(fuelSprite, true))
                            {
                                grid[row][column] = 0;
                                // Fuel refills the bar to full rather than adding to it.
                                curBar = screenWidth / 2;
                            }
                        }
                        // danger
                        if (grid[row][column] == 3)
                        {
                            dangerSprite.setPosition(tileX, tileY);
                            dangerSprite.paint(g);
                            if (actorSprite.collidesWith(dangerSprite, true))
                            {
                                // Hazard codes 3, 12 and 13 end the run: the rider is hidden, a
                                // blast frame is drawn at the rider's x on the cell's row, and
                                // crash starts the death sequence. The cell stays in the map.
                                running = false;
                                diving = false;
                                blastSprite.setPosition(actorX, tileY);
                                blastSprite.paint(g);
                                crash = true;
                            }
                        }
                        // star
                        if (grid[row][column] == 8)
                        {
                            starSprite.setPosition(tileX, tileY);
                            starSprite.paint(g);
                            if (actorSprite.collidesWith(starSprite, true))
                            {
                                grid[row][column] = 0;
                                // Stars are removed on contact and add one point each.
                                score++;
                            }
                        }
                        // throne
                        if (grid[row][column] == 13)
                        {
                            // Thrones are drawn 5 px above their cell.
                            throneSprite.setPosition(tileX, tileY - 5);
                            throneSprite.paint(g);
                            if (actorSprite.collidesWith(throneSprite, true))
                            {
                                diving = false;
                                running = false;
                                blastSprite.setPosition(actorX, tileY);
                                blastSprite.paint(g);
                                crash = true;
                            }
                        }
                        // grass
                        if (grid[row][column] == 9)
                        {
                            grassSprite.setPosition(tileX, tileY);
                            grassSprite.paint(g);
                            if (!start && actorSprite.collidesWith(tileSprite, true))
                            {
                                diving = true;
                            }
                        }
                        if (grid[row][column] == 10)
                        {
                            // Codes 10 and 11 are scenery drawn with tile frames 9 and 10 and have
                            // no collision test.
                            tileSprite.setFrame(9);
                            tileSprite.setPosition(tileX, tileY);
                            tileSprite.paint(g);
                        }
                        if (grid[row][column] == 11)
                        {
                            tileSprite.setFrame(10);
                            tileSprite.setPosition(tileX, tileY);
                            tileSprite.paint(g);
                        }
                        // throne
                        if (grid[row][column] == 12)
                        {
                            throneSprite.setPosition(tileX, tileY - 5);
                            throneSprite.paint(g);
                            if (actorSprite.collidesWith(throneSprite, true))
                            {
                                diving = false;
                                running = false;
                                blastSprite.setPosition(actorX, tileY);
                                blastSprite.paint(g);
                                crash = true;
                            }
                        }
                        tileY += tileSprite.getHeight();
                    }
                    // Same value as baseY, recomputed for the next column's rows.
                    tileY = screenHeight / 3 + actorAsset.getHeight() - 2 * tileSprite.getHeight();
                    tileX += tileSprite.getWidth();
                }

                // scroll the map until its end, then walk the actor off to finish the level
                if (diving || pressed)
                {
                    // Once the run moves, the map scrolls 1/3 of a tile height per paint while its
                    // right end, tileX after the loop, is past the screen edge. With 30 px tiles
                    // the map is 212 x 30 = 6360 px, so at 10 px a paint it ends after 612 moving
                    // paints.
                    if (tileX > screenWidth)
                    {
                        scrollX -= tileSprite.getHeight() / 3;
                    }
                    else if (actorX < screenWidth - actorSprite.getWidth())
                    {
                        // After the map ends the rider steps right one frame width per paint: 60,
                        // 110, 160, 210 on a 240 px screen, and 210 is past 240 - 50, so the stage
                        // is passed.
                        actorX += actorSprite.getWidth();
                    }
                    else
                    {
                        passLevel = true;
                    }
                }

                // Stage 1 passed starts the stage1Passed sequence below; stage 2 moves to stage 3
                // at once; passing stage 3 is the win.
                if (passLevel)
                {
                    if (stage == 1)
                    {
                        stage1Passed = true;
                        showBackground2 = false;
                    }
                    else if (stage == 2)
                    {
                        stage1Passed = false;
                        stage2Passed = true;
                        stage = 3;
                    }
                    else
                    {
                        stage2Passed = false;
                        gameFinished = true;
                        win = true;
                    }
                }

                // Cleared on every paint, so each stage end is handled once here and then carried
                // on by the stage-pass blocks.
                passLevel = false;

                // The death message shows for 20 paints, then the result sequence takes over
                // through gameFinished.
                if (crash)
                {
                    if (deathTicks < 20)
                    {
                        deathTicks++;
                        g.drawImage(youDieTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else
                    {
                        paint = false;
                        gameFinished = true;
                    }
                }

                if (!start)
                {
                    // Fuel drains one unit every 10 paints, or 10 units once each time collected
                    // is set. On a 240 px wide screen the bar starts at 120, so without dragons it
                    // runs dry after about 1200 paints. Below 2, the fuel-out text shows for 20
                    // paints and then the game ends.
                    if (curBar < 2)
                    {
                        if (fuelOutTicks < 20)
                        {
                            fuelOutTicks++;
                            g.drawImage(fuelFinishTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else
                        {
                            paint = false;
                            endGame = true;
                        }
                    }
                    else if (collected)
                    {
                        curBar -= 10;
                        collected = false;
                    }
                    else if (theTick % 10 == 0)
                    {
                        curBar--;
                    }
                    // Counts only while the run moves; resetStage sets it back to 0.
                    theTick++;
                }

                g.setFont(font);
                g.setColor(255, 0, 0);
                g.drawString("SCORE :" + score, font.getHeight(), 50 - Banner.BANNER_SPACE, Graphics.TOP | Graphics.LEFT);

                // Falling below the screen counts as a crash.
                if (actorY > screenHeight)
                {
                    crash = true;
                }

                // Runs every paint and reads Storage each time, keeping the stored record at least
                // as high as the current score.
                loadHighScore();

                // Before the run starts the rider is held on the rest line, whatever the input.
                if (start)
                {
                    actorY = baseY + 4 * tileSprite.getHeight() - actorAsset.getHeight() + 2;
                }

                // Climbing cycles frames 3, 4, 5, entering from 1 through 2; gliding cycles 0, 1,
                // 2. Nothing animates while the ready text shows.
                if (!ready)
                {
                    if (pressed)
                    {
                        if (riderFrame < 5)
                        {
                            riderFrame++;
                        }
                        else
                        {
                            riderFrame = 3;
                        }
                    }
                    else if (diving)
                    {
                        if (riderFrame < 2)
                        {
                            riderFrame++;
                        }
                        else
                        {
                            riderFrame = 0;
                        }
                    }
                }
            }

            // Runs even while paint is off: 25 paints of level-finish text, then each later paint
            // resets the stage and reloads grid2. While stage1AdTicks is below 15, an existing ad
            // view switches the screen to STATE_SCENE; with no ad, stage 2 starts behind the
            // next-level text.
            if (stage1Passed)
            {
                if (stage1FinishTicks < 25)
                {
                    paint = false;
                    showLevelFinish = true;
                    stage1FinishTicks++;
                }
                else
                {
                    // Puts the rider, scroll, fuel and timers back for the new stage map.
                    resetStage();
                    // Played on a fresh copy, as stage 1 is in resetGame, so that stars, fuel and
                    // dragons taken in this stage are back after a restart.
                    grid = new int[6][212];
                    for (int i = 0; i < 6; i++)
                    {
                        System.arraycopy(Levels.grid2[i], 0, grid[i], 0, 212);
                    }
                    showLevelFinish = false;

                    if (stage1AdTicks < 15)
                    {
                        stage1AdTicks++;
                        if (AdScene.adView != null)
                        {
                            paint = false;
                            state = STATE_SCENE;
                        }
                        else
                        {
                            // Clearing the flag ends this sequence; nextLevel then holds play for
                            // 15 paints.
                            stage1Passed = false;
                            stage = 2;
                            nextLevel = true;
                        }
                    }
                }
            }

            // Same sequence for stage 2, with an ad limit of 25 and stage 3 following.
            if (stage2Passed)
            {
                if (stage2FinishTicks < 25)
                {
                    paint = false;
                    showLevelFinish = true;
                    stage2FinishTicks++;
                }
                else
                {
                    resetStage();
                    // As with grid2, a fresh copy of Levels.grid3.
                    grid = new int[6][212];
                    for (int i = 0; i < 6; i++)
                    {
                        System.arraycopy(Levels.grid3[i], 0, grid[i], 0, 212);
                    }
                    showLevelFinish = false;

                    if (stage2AdTicks < 25)
                    {
                        stage2AdTicks++;
                        if (AdScene.adView != null)
                        {
                            paint = false;
                            state = STATE_SCENE;
                        }
                        else
                        {
                            stage2Passed = false;
                            stage = 3;
                            nextLevel = true;
                        }
                    }
                }
            }

            if (showLevelFinish)
            {
                g.drawImage(levelFinishTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (nextLevel)
            {
                g.drawImage(nextLevelTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // nextLevel holds the game for 15 unpaused paints, then the new stage begins idle, and
            // updateIdle counts 25 calls before the run moves. readyTicks is the counter
            // updateReady also uses.
            if (!paused)
            {
                if (nextLevel)
                {
                    readyTicks++;
                    paint = false;
                }
                if (readyTicks == 15)
                {
                    nextLevel = false;
                    paint = true;
                    start = true;
                    readyTicks = 0;
                }
            }

            // Result sequence: 20 paints of win or game-over text, then up to 20 paints that
            // switch to the ad scene if an ad view exists, and otherwise end the game with the
            // score board.
            if (gameFinished)
            {
                g.drawImage(filledBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (resultTicks < 20)
                {
                    paint = false;
                    if (win)
                    {
                        g.drawImage(winTextAsset, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else
                    {
                        g.drawImage(gameOverTextAsset, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    resultTicks++;
                }
                else if (resultAdTicks < 20)
                {
                    resultAdTicks++;
                    if (AdScene.adView != null)
                    {
                        state = STATE_SCENE;
                    }
                    else
                    {
                        endGame = true;
                    }
                }
            }

            // The pause text is left out once the score board is up.
            if (paused)
            {
                if (!endGame)
                {
                    g.drawImage(pauseTextAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // On the score board the record is drawn a quarter of the board's height below the
            // centre and the current score an eighth above it.
            if (endGame)
            {
                paint = false;
                if (score > highScore)
                {
                    highScore = score;
                    Storage.save("HighScore", "" + highScore);
                }
                g.setFont(font);
                g.setColor(89, 45, 0);
                g.drawImage(scoreBoardAsset, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("" + highScore, screenWidth / 2, screenHeight / 2 + scoreBoardAsset.getHeight() / 4, Graphics.HCENTER | Graphics.TOP);
                g.drawString("" + score, screenWidth / 2, screenHeight / 2 - scoreBoardAsset.getHeight() / 8, Graphics.HCENTER | Graphics.TOP);
            }

            // Banners are drawn after the play layers so they sit on top of the field.
            drawBorders(g);

            // The exit image sits flush in the bottom-right corner. Both pointer handlers test this
            // same rectangle.
            g.drawImage(ImageScaler.exitImage, screenWidth - ImageScaler.exitImage.getWidth(), screenHeight - ImageScaler.exitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Returns so the STATE_SCENE drawing below is skipped during play.
            return;
        }

        // In STATE_SCENE the play field is not drawn at all.
        if (state == STATE_SCENE)
        {
            scene.drawAd(g);
        }
    }

    /**
     * Reads the stored record; an empty value means 0, and an unparsable one leaves highScore as
     * it was. When the current score has reached the record, or there is no record, the score is
     * saved as the new record, so a run beating the record rewrites storage on every paint.
     */
    private void loadHighScore()
    {
        // The end-of-game board writes the record under the same "HighScore" key.
        String stored = Storage.load("HighScore");

        if (stored.length() == 0)
        {
            highScore = 0;
        }
        else
        {
            try
            {
                highScore = Integer.parseInt(stored);
            }
            catch (NumberFormatException e)
            {
            }
        }

        // Ties also save, so an equal score is written again each paint.
        if (highScore <= score || highScore == 0)
        {
            highScore = score;
            Storage.save("HighScore", "" + highScore);
        }
    }

    /**
     * Returns rider, scroll, animation timers and fuel to the start of a stage, leaving score,
     * stage and grid for the caller to set.
     */
    private void resetStage()
    {
        scrollX = 0;
        actorY = baseY + 4 * tileSprite.getHeight() - actorAsset.getHeight() + 2;
        actorX = actorAsset.getWidth() / 5;
        tileY = baseY;
        diving = false;
        pressed = false;
        riderFrame = 1;
        blastTicks = 0;
        idleTicks = 0;
        theTick = 0;
        curBar = screenWidth / 2;
    }

    /**
     * Counts calls while the ready text shows; after 15 the text goes and touch climbing is
     * allowed. It shares readyTicks with the next-level delay in paint.
     */
    public final void updateReady()
    {
        if (ready)
        {
            readyTicks++;
        }

        if (readyTicks == 15)
        {
            ready = false;
            readyTicks = 0;
        }
    }

    /**
     * Static, as it only touches static fields. While dragonHit is set the hit image replaces the
     * rider, and after 15 calls the rider returns and the flag is cleared.
     */
    public static void updateBlast()
    {
        if (dragonHit)
        {
            showAltActor = true;
            showActor = false;
            blastTicks++;
        }

        if (blastTicks == 15)
        {
            showAltActor = false;
            showActor = true;
            dragonHit = false;
            blastTicks = 0;
        }
    }

    /**
     * While start is set it counts 25 calls, then starts the run by setting diving; from then on
     * the map scrolls, fuel drains and the backgrounds move.
     */
    public final void updateIdle()
    {
        if (start)
        {
            idleTicks++;
        }

        if (idleTicks == 25)
        {
            diving = true;
            start = false;
            idleTicks = 0;
        }
    }

    /**
     * Draws both banners, first filling a yellow highlight behind whichever one optionActiveIndex
     * selects. Any exception while drawing is caught and dropped, so paint carries on to the exit
     * image.
     */
    private void drawBorders(Graphics g)
    {
        try
        {
            if (optionActiveIndex == 0)
            {
                g.setColor(246, 234, 46);
                g.fillRect(0, -Banner.BANNER_SPACE, Banner.topBanner.getWidth(), Banner.topBanner.getHeight() + 2);
            }
            if (optionActiveIndex == level + 1)
            {
                g.setColor(246, 234, 46);
                g.fillRect(0, screenHeight - Banner.bottomBanner.getHeight() - 2 + Banner.BANNER_SPACE, Banner.bottomBanner.getWidth(), Banner.bottomBanner.getHeight());
            }
            g.drawImage(Banner.bottomBanner, 0, screenHeight - Banner.bottomBanner.getHeight() + Banner.BANNER_SPACE, 0);
            g.drawImage(Banner.topBanner, 0, -Banner.BANNER_SPACE, 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Key presses only act in play; in any other state they go to the ad scene.
     */
    protected final void keyPressed(int keyCode)
    {
        if (!sizeOk)
        {
            return;
        }

        if (state == STATE_PLAY)
        {
            switch (keyCode)
            {
                // previous
                case -7:
                    // The previous key leaves for the menu screen.
                    this.midlet.StartMenuScreen();
                    break;

                // select
                case -5:
                    // Select opens the highlighted banner's link and pauses; on the game row it
                    // resumes, keeping paint off once the game has ended or been won.
                    if (optionActiveIndex == 0)
                    {
                        paint = false;
                        paused = true;
                        openLink(Banner.topUrl);
                        break;
                    }
                    if (optionActiveIndex == level + 1)
                    {
                        paint = false;
                        paused = true;
                        openLink(Banner.bottomUrl);
                        break;
                    }
                    if (!endGame && !win)
                    {
                        paint = true;
                    }
                    else
                    {
                        paint = false;
                    }
                    paused = false;
                    break;

                // Down direction key
                case -2:
                    // Down moves the highlight: any row but the game row pauses, and reaching the
                    // game row resumes.
                    optionActiveIndex++;
                    if (optionActiveIndex != level)
                    {
                        paint = false;
                        paused = true;
                    }
                    if (optionActiveIndex == level)
                    {
                        if (!endGame && !win)
                        {
                            paint = true;
                        }
                        else
                        {
                            paint = false;
                        }
                        paused = false;
                    }
                    // From 2, Down gives 3, which is above maxOption and wraps to minOption 0
                    // while staying paused.
                    if (optionActiveIndex > maxOption) optionActiveIndex = minOption;
                    break;

                // Up direction key
                case -1:
                    // Up mirrors Down.
                    optionActiveIndex--;
                    if (optionActiveIndex != level)
                    {
                        paint = false;
                        paused = true;
                    }
                    if (optionActiveIndex == level)
                    {
                        if (!endGame && !win)
                        {
                            paint = true;
                        }
                        else
                        {
                            paint = false;
                        }
                        paused = false;
                    }
                    // From 0, Up gives -1, which wraps to maxOption 2.
                    if (optionActiveIndex < minOption) optionActiveIndex = maxOption;
                    break;

                // 103 is the character 'g'. Holding 5 or g climbs; releasing it glides.
                case KEY_NUM5:
                    pressed = true;
                    diving = false;
                    break;

                case 103:
                    pressed = true;
                    diving = false;
                    break;

                default:
                    break;
            }

            repaint();
        }
        else
        {
            scene.handleKey(keyCode);
        }
        repaint();
    }

    /**
     * Has no state check, unlike keyPressed: star pauses, pound resumes, and releasing 5 or g
     * glides.
     */
    protected final void keyReleased(int keyCode)
    {
        // Releases are ignored while painting is off, so a key let go during a pause or a message
        // does not restart gliding. Only the sharp key's release gets through a pause, to resume.
        if (!sizeOk || !paint && !(paused && keyCode == KEY_POUND))
        {
            return;
        }

        switch (keyCode)
        {
            // previous
            case -7:
                // Clears paint before leaving, so play is stopped on return.
                paint = false;
                this.midlet.StartMenuScreen();
                break;

            case KEY_POUND:
                paused = false;
                paint = true;
                break;

            case KEY_STAR:
                paused = true;
                paint = false;
                break;

            // Letting go of the climb key starts gliding from frame 1.
            case KEY_NUM5:
                pressed = false;
                diving = true;
                riderFrame = 1;
                break;

            case 103:
                pressed = false;
                diving = true;
                riderFrame = 1;
                break;

            default:
                break;
        }

        repaint();
    }

    /**
     * Touch zones are tested in order: exit corner, top banner, bottom strip, then the play area,
     * where a touch climbs once the ready text is gone. It has no sizeOk or state check.
     */
    protected final void pointerPressed(int x, int y)
    {
        // Same rectangle paint uses for the exit image in the bottom-right corner.
        if (x > screenWidth - ImageScaler.exitImage.getWidth() && y > screenHeight - ImageScaler.exitImage.getHeight())
        {
            // quit game here
            this.midlet.StartMenuScreen();
            return;
        }
        if (y < Banner.topBanner.getHeight())
        {
            System.out.println("Top ADS");
            openLink(Banner.topUrl);
            return;
        }
        // The bottom strip's height is taken from the top banner image.
        if (y >= screenHeight - Banner.topBanner.getHeight())
        {
            System.out.println("Bottum ADS");
            paused = true;
            paint = false;
            try
            {
                // A failed platform request leaves the game paused.
                this.midlet.platformRequest(Banner.bottomUrl);
            }
            catch (Exception e)
            {
                return;
            }
        }
        else if (paint)
        {
            // Only while paint is on and outside both banner strips.
            if (x > 0 && x < screenWidth && y > Banner.topBanner.getHeight() + Banner.BANNER_SPACE && y < screenHeight - Banner.topBanner.getHeight() + Banner.BANNER_SPACE && !ready)
            {
                pressed = true;
                diving = false;
            }
        }
    }

    /**
     * Outside play the release goes to the ad scene; in play it can resume a pause, quit through
     * the exit corner, or end a climb.
     */
    protected final void pointerReleased(int x, int y)
    {
        if (!sizeOk)
        {
            return;
        }
        if (state != STATE_PLAY && state != STATE_OPTION)
        {
            scene.handlePointer(x, y);
        }
        else
        {
            // A release in the middle area while paused resumes; paint stays off while the
            // next-level text shows or after the game has ended or been won. The same release then
            // reaches the glide check below.
            if (x > 0 && x < screenWidth && y > 50 && y < screenHeight - 50 && paused)
            {
                paused = false;
                if (!endGame && !win)
                {
                    if (!nextLevel)
                    {
                        paint = true;
                    }
                }
                else
                {
                    paint = false;
                }
            }

            // Tested after the resume step, so a tap on the exit corner while paused still leaves
            // for the menu.
            if (x > screenWidth - ImageScaler.exitImage.getWidth() && y > screenHeight - ImageScaler.exitImage.getHeight())
            {
                // quit game here
                paint = false;
                this.midlet.StartMenuScreen();
                return;
            }

            // Ending a touch climb mirrors releasing 5 or g.
            if (paint)
            {
                if (!ready && x > 0 && x < screenWidth && y > Banner.topBanner.getHeight() + Banner.BANNER_SPACE && y < screenHeight - Banner.topBanner.getHeight() + Banner.BANNER_SPACE)
                {
                    pressed = false;
                    diving = true;
                    riderFrame = 1;
                }
            }
        }
    }

    /**
     * Pauses and stops play before asking the platform to open the URL; a failed request is
     * ignored, and the game stays paused until the player resumes.
     */
    private void openLink(String url)
    {
        paused = true;
        paint = false;
        try
        {
            this.midlet.platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }
}
