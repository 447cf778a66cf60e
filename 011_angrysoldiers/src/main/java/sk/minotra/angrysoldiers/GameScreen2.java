/*
 * Runs one artillery level on a physics World, plus the overlays shown around it, and switches
 * behaviour on the mode field. During play, update steps the World, removes finished bodies,
 * decides success or failure, and moves the camera and cannon from flags that keyPressed sets.
 * paintGame draws the same state, and onContact turns collision impulses into damage and score.
 * Per-body game data lives in bodyInfo2 as Flags keyed by Body. Overlays are opened and closed
 * through ScreenManager, and onTransitionFinished switches mode to nextMode when a close
 * completes.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import physics.engine.core.Body;
import physics.engine.core.Contact;
import physics.engine.core.Ground;
import physics.engine.core.Joint;
import physics.engine.core.Polygon;
import physics.engine.core.ScreenGame;
import physics.engine.core.World;
import physics.engine.core.math.Rotation;
import physics.engine.core.math.ScaleUtil;
import physics.engine.core.math.Vec2;
import simple.core.GameCanvas2;
import simple.data.DataStream;
import simple.data.Display2;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.log.Log;
import app.screen.Graphics2;
import app.screen.Image;
import simple.sprite.AnimatedImage;
import simple.sprite.Animator;

/**
 * The same instance receives frames, input, World contacts and menu callbacks, because it is the
 * World's contact listener and the menu's handler and listener as well as the screen. mode selects
 * the branch taken in update, keyPressed, pointerPressed, paint and paintMenuItem.
 */
public final class GameScreen2  implements ScreenGame,GameScreen,Listener,MenuListener,GameResources
{
// game mode
    private static final int MODE_LOADINGRES         = 0x1;
    /**
     * Mode values are dispatched in switch statements and 0 is not among them. So while resetGame
     * holds mode at 0, or after the end-game handover sets it to 0, update, keyPressed, paint and
     * pointerPressed do nothing.
     */
    private static final int MODE_STARTSCREEN        = 0x2;
    private static final int MODE_LOADLEVEL           = 0x3;
    private static final int MODE_MENU               = 0x4;
    private static final int MODE_LEVELINTRO         = 0x5;
    private static final int MODE_LEVELCOMPLETED     = 0x6;

    /**
     * MODE_ENDGAME is entered only through nextMode and onTransitionFinished, which hands control
     * to a new menu screen and releases the game resources.
     */
    private static final int MODE_ENDGAME            = 0x7;
    private static final int MODE_HELP               = 0x8;
    private static final int MODE_OPTIONS            = 0x9;
    private static final int MODE_ENTERNAME          = 0xA;

    /**
     * Empty-slot marker in levelShots. Fired shots are shifted toward index 0, so levelShots[0]
     * equal to this value means no shots remain.
     */
    private static final int FIRING_NONE           = 0x00;

    /**
     * Starting in MODE_LOADINGRES makes the first update call perform all loading before anything
     * else runs.
     */
    private int mode = MODE_LOADINGRES;
    /**
     * Target mode for the current ScreenManager close. Each caller sets it right before
     * ScreenManager.close(this), and onTransitionFinished reads it once the transition ends.
     */
    private int nextMode;

    private MyApplication app = null;

    private Menu menu = null;

    /**
     * Set by the fire key when no shot body exists. While it stays set, update charges firePower,
     * and releasing the fire key launches the shot and clears it.
     */
    private boolean firing2;
    /**
     * The four held flags are written by keyPressed after the orientation remapping and are read
     * by update each frame. Every play key press other than BACK, 35 and 42 rewrites all four, so
     * only the latest key counts, and any release clears them all.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;

    private Random random = null;

    private Effects effects = null;

    /**
     * Replaced by a new World on every resetGame, so the bodies, joints and ground of the previous
     * attempt go with the old instance.
     */
    private World world = null;
    /**
     * Cannon box created in resetGame. It is immovable and is excluded from contact damage in
     * onContact; only its rotation changes, through playerAngle.
     */
    private Body playerBody = null;

    /**
     * bodyCount3 and bodies hold a snapshot of the World's body list. paintGame refreshes it every
     * frame and removeDeadBodies refreshes it after each removal, while the other loops use
     * whatever snapshot is current.
     */
    private int bodyCount3 = 0;
    private Body [] bodies = null;

    /**
     * Joint created by fireShot for the newest shot. update removes it when the active shot is
     * invalidated, and explodeShot removes it before discarding the shot.
     */
    private Joint aimJoint = null;

    /**
     * Maps each Body to its Flags record (type, material, health and timer). resetGame fills it
     * from the level file and fireShot adds shots. Bodies without an entry take no damage and
     * never count as shots. Type 4 marks enemies; type 5 or above marks shots in isShotRunning and
     * checkBodies.
     */
    private Hashtable bodyInfo2;
    /**
     * Enemy bodies still alive. resetGame adds every type 4 body from the level file, and
     * damageBody removes one when its health reaches zero. An empty list ends the level as a
     * success once no shot body remains.
     */
    private Vector enemies;

    /**
     * paintGame fills the whole frame with groundColor first and then fills the area below
     * groundTop with skyColor2. Both pass through the display's getDisplayColor during loading,
     * and skyColor2 ends up as the colour sampled from the sky image.
     */
    private int skyColor2;
    private int groundColor;

    /**
     * Fill and outline colours chosen by material in paintGame: material 1 uses colorOrange and
     * colorPlankRim, material 3 bandColorB and bandColorC, material 4 bandColorA with a black
     * outline, and other materials colorShadeB and colorDarkBlue. damageBody reuses the fill
     * colours for its particles.
     */
    private int bandColorA = 8674374;
    private int col9 = 0;

    private int colorShadeB = 7894902;
    private int colorDarkBlue = 0x141414;
    private int bandColorB = 0xB7C4C4;
    private int bandColorC = 0x939E9E;
    private int colorOrange = 14717220;
    private int colorPlankRim = 11099395;

    /**
     * True at zoom 1000. toggleZoom flips it together with the scale and the vertical camera
     * offset, and getSceneOffsetY and getSceneOffsetYMax read it.
     */
    private boolean zoomedOut = true;

    /**
     * When set, update moves the camera with updateCameraBacktraceDDA instead of panning by
     * cannonY2. Key 42 or a bottom touch slot toggles it, and it is cleared when the camera
     * reaches its limit.
     */
    private boolean lookAhead = false;
    /**
     * Feeds baseScale in resetGame as colorPink * 1000 / 320. calculateResolutionVars sets it to
     * 480, which gives a baseScale of 1500.
     */
    private int colorPink = 240;
    private int baseScale = 1000;
    /**
     * Current multiplier used by scaleValue, in thousandths. setScale sets it to baseScale * zoom
     * / 1000, for example 1500 at zoom 1000 or 750 at zoom 500.
     */
    private int scale4 = baseScale;

    /**
     * Camera X in sixteenths of a pixel. Drawing subtracts sceneOffsetX >> 4 from each scaled X,
     * so a value of 4800 puts the view 300 pixels to the right.
     */
    private int sceneOffsetX = 0;
    /**
     * Horizontal pan speed added to sceneOffsetX each play frame, kept within -100..100. upHeld
     * and downHeld change it by 7 per frame, and it eases back toward zero by 5 when neither is
     * held.
     */
    private int cannonY2 = 0;
    /**
     * Camera Y in sixteenths of a pixel, before getSceneOffsetY adds its fixed adjustments. update
     * and updateCameraBacktraceDDA keep it from exceeding getSceneOffsetYMax.
     */
    private int sceneOffsetYMin = 0;

    private int scaleBase = 0;
    /**
     * Left camera limit for sceneOffsetX and the target of the look-ahead movement.
     * calculateResolutionVars sets it to -704, which is -44 pixels.
     */
    private int scale2 = -4 * 40;

    /**
     * Start value and cap for sceneOffsetYMin. calculateResolutionVars sets it to -160, and
     * getSceneOffsetYMax doubles it while zoomed in.
     */
    private int scene100 = -1760;
    /**
     * Right camera limit: update keeps sceneOffsetX at or below scaleValue(cameraVelocityX), which
     * at scale 1500 is 10800, or 675 pixels. paintGame also places the ground edge sprite from it.
     */
    private int cameraVelocityX = 7200;

    // top of the touch control buttons
    private int controlsY;

    /**
     * Pixel offsets for the effects layer painted over the cannon and for the dust sprite under
     * the gunner. calculateResolutionVars replaces these starting values.
     */
    private int smokeOffsetX = 7;
    private int smokeOffsetY = 3;
    private int dustOffsetX = 8;
    private int dustOffsetY = 3;

// dimensions

    private int hScoreBoardPadding = 10;
    /**
     * resetGame places the cannon sprite anchor from hScoreBoardPadding and uiHPadding. With the
     * values from calculateResolutionVars, 15 and 40, aimX is -15 and aimY is 120.
     */
    private int uiHPadding = 30;
    /**
     * Vertical base for the background layer. calculateResolutionVars picks 110, 130 or 105 by
     * skin and then adds 60, so skin 1 ends at 170.
     */
    private int uiVPadding = 70;

    /**
     * Vertical base for the hills layer drawn for skin 2; calculateResolutionVars sets it per
     * skin.
     */
    private int cameraPadding = 150;
    /**
     * ui_100 is the right margin of the score text inside the progress image, and shotGauge35 is
     * its top.
     */
    private int ui_100 = 5;

    private int shotGauge35 = 3;

    /**
     * Height of the firing power bar drawn under the progress image, split into two halves of
     * shotGauge60 / 2. The queued shot icons start 2 pixels below it.
     */
    private int shotGauge60 = 6;

    /**
     * groundLevel and shotGauge50 are the left and top position of the first star inside the
     * progress image.
     */
    private int groundLevel = 5;

    private int shotGauge50 = 3;
    /**
     * Most recently fired shot: the camera follows it and the fire key triggers its special
     * action. fireShot replaces it on every launch, and it is cleared when invalidated, destroyed
     * in damageBody, or exploded.
     */
    private Body activeShot2 = null;

    /**
     * Cannon rotation passed to playerBody.setRotation. update keeps it between -60 and -13, and
     * resetGame starts it at -45.
     */
    private int playerAngle;
    /**
     * World position where the cannon and gunner sprites are drawn; the spark effect spawns at
     * aimX + 5, aimY + 27.
     */
    private int aimX;
    private int aimY;
    /**
     * Charge for the next shot, raised by 250 per frame up to 15000 while firing. keyReleased
     * divides it by 100 for the launch speed and resets it, and paintGame draws it as the power
     * bar.
     */
    private int firePower;

    /**
     * Score of the current attempt, raised in damageBody and reset by resetGame. Each change marks
     * the progress image dirty.
     */
    private int levelScore3;
    /**
     * Reference score read from the level file just before the shot bytes. MathUtil.ratio of
     * levelScore3 against it gives the star count.
     */
    private int aimAngle2 = 10000;
    /**
     * Queue of shot types for the level, read from the file. The next shot is at index 0,
     * keyReleased shifts the rest left after each launch, and a zero marks the end.
     */
    private byte [] levelShots = new byte[10];

    /**
     * groundTop and groundBaseY are scaled by setScale from 200 and 190, and groundOffsetX shifts
     * the ground layer left by 100 pixels.
     */
    private int groundTop;
    private int groundOffsetX;
    private int groundBaseY;

    /**
     * maxLevelScore2 holds the front decor images and shotQueue2 the back decor images from the
     * level file; resetGame clears and refills both.
     */
    private Vector maxLevelScore2 = new Vector();
    private Vector shotQueue2 = new Vector();

    // delay before the level result is shown
    private long levelEndDelay;

    /**
     * Cached HUD strip with the score and stars, redrawn by updateProgressImage only when
     * progressDirty3 is set. Setting it to null makes the next update recreate it at the current
     * screen width. paintGame reads its height, so it must exist before play frames are drawn.
     */
    private Image progressImage4 = null;
    private boolean progressDirty3 = true;

    /**
     * Last gameplay frame captured by saveScreenshot; paintScreenshot shows it behind menus and
     * result panels.
     */
    private Image progressImage22 = null;
    /**
     * 2 by 2 image used once during loading to sample the sky colour.
     */
    private Image backDecors2 = null;

    /**
     * Copied from MyApplication.touchScreen whenever a text panel is built. In help mode, a tap
     * while it is false rebuilds the help panel, which sets it again.
     */
    private boolean shotTimer = false;
    /**
     * Intro text of the current level, or null when the level has none. paint shows the text panel
     * in MODE_STARTSCREEN only when it is set.
     */
    private String introText;
    /**
     * Height of the text last laid out for the intro or name panel. paintMenuItem limits those
     * panels to this height plus one table image height.
     */
    private int playerAngle2;
    /**
     * gunnerAnimStep counts 0 to 28 through one gunner animation, and bitDemoScreen counts down
     * the idle frames before the animation starts.
     */
    private int gunnerAnimStep;
    private int bitDemoScreen;

    // builds the pause menu
    private void releaseMenuResources2()
    {
        // Each item is the size of a gameIcons frame. The first starts at the screen centre and
        // the rest stack downward by one item height. Their order matches codes 0 to 4 in
        // activateMenuItem, and ScreenManager.open starts the overlay transition.
        menu.clear();
        int iW = ResourceManager.gameIcons.getWidth(),
        iH = ResourceManager.gameIcons.getHeight();
        int x2 = (ResourceManager.screenW - iW) / 2;
        int y2 = (ResourceManager.screenH- iH) / 2;

        menu.add(new MenuItem("ID_RESUME",x2,y2,iW,iH));

        y2 += iH;
        menu.add(new MenuItem("ID_RESTART",x2,y2,iW,iH));

        y2 += iH;
        menu.add(new MenuItem("ID_INSTRUCTIONS",x2,y2,iW,iH));

        y2 += iH;
        menu.add(new MenuItem("ID_OPTIONS",x2,y2,iW,iH));

        y2 += iH;
        menu.add(new MenuItem("ID_MENU",x2,y2,iW,iH));

        ScreenManager.open(this);
    }

    // builds the options menu
    private void loadCommonGameResources2()
    {
        // Four unnamed items stacked like the pause menu. activateMenuItem uses the code modulo 2
        // and paintMenuItem uses the index modulo 2, so even items toggle and show sound and odd
        // items vibration.
        menu.clear();
        int iW = ResourceManager.gameIcons.getWidth(),
        iH = ResourceManager.gameIcons.getHeight();
        int x2 = (ResourceManager.screenW - iW) / 2;
        int y2 = (ResourceManager.screenH - iH) / 2;

        menu.add(new MenuItem("",x2,y2,iW,iH));

        y2 += iH;

        menu.add(new MenuItem("",x2,y2,iW,iH));

        y2 += iH;

        menu.add(new MenuItem("",x2,y2,iW,iH));

        y2 += iH;

        menu.add(new MenuItem("",x2,y2,iW,iH));

        ScreenManager.open(this);
    }
    private void releaseCommonGameResources()
    {
        // Success panel: a single item the size of victoryImg, centred on screen. paintMenuItem
        // draws victoryImg frame 1 for it in MODE_LEVELINTRO.
        menu.clear();

        int clearw = ResourceManager.victoryImg.getWidth();
        int clearh = ResourceManager.victoryImg.getHeight();
        int x2 = (ResourceManager.screenW - clearw) / 2;
        int y2 = (ResourceManager.screenH - clearh) / 2;

        menu.add(new MenuItem("SUCCESS",x2 , y2 , clearw , clearh));

        menu.wrap = false;
        ScreenManager.open(this);
    }
    private void loadGameSetResources2()
    {
        // Failure panel with the same geometry as the success panel. paintMenuItem draws
        // victoryImg frame 0 for it in MODE_LEVELCOMPLETED.
        menu.clear();

        int failurew = ResourceManager.victoryImg.getWidth();
        int failureh = ResourceManager.victoryImg.getHeight();

        int x2 = (ResourceManager.screenW - failurew) / 2;
        int y2 = (ResourceManager.screenH - failureh) / 2;

        menu.add(new MenuItem("FAILURE",x2,y2,failurew,failureh));

        menu.wrap = false;
        ScreenManager.open(this);
    }
    // shows the help text
    private void releaseGameSetResources2()
    {
        // The zero-sized item exists only so that paintMenuItem runs for index 0 and draws the
        // panel. ResourceManager.setText wraps the text to the table width minus half its height,
        // for example 180 pixels for a 200 by 40 table.
        menu.clear();

        menu.add(new MenuItem("DUMMY", 0, 0, 0, 0));
        menu.wrap = false;

        shotTimer = MyApplication.touchScreen;
        ResourceManager.setText(ScreenMenu2.getHelpText(), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);

        // scroll to the top
        ResourceManager.panelHeight = 0;
        ScreenManager.open(this);
    }
    // shows the level intro text if the level has one
    private boolean calculateTextHeight()
    {
        // Returns false and leaves the menu untouched when the level has no intro. Otherwise it
        // builds the same dummy-item text panel as help, keeps the text height in playerAngle2 and
        // opens the panel.
        introText = ScreenMenu2.getLevelIntro(ResourceManager.skinIndex, ResourceManager.sceneIndex);
        if (introText != null)
        {
            menu.clear();
            menu.add(new MenuItem("DUMMY",0,0,0,0));
            menu.wrap = false;
            shotTimer = MyApplication.touchScreen;
            ResourceManager.setText(introText, ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);

            // scroll to the top
            ResourceManager.panelHeight = 0;
            playerAngle2 = ResourceManager.getTextHeight();

            ScreenManager.open(this);
            return true;
        }
        return false;
    }
    private void loadDefaultLevel()
    {
        // Text panel for MODE_ENTERNAME showing menu text 6, built like the intro panel, including
        // the stored text height.
        menu.clear();
        menu.add(new MenuItem("DUMMY",0,0,0,0));
        menu.wrap = false;
        shotTimer = MyApplication.touchScreen;
        ResourceManager.setText(ScreenMenu2.getText(6), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
        // scroll to the top
        ResourceManager.panelHeight = 0;
        playerAngle2 = ResourceManager.getTextHeight();
        ScreenManager.open(this);
    }
    public GameScreen2()
    {
        // Only fetches the application; all other setup waits for the first update in
        // MODE_LOADINGRES.
        app = MyApplication.getApplication();
    }
    // Updates game frame.
    public void update(long iElapsed)
    {
        // MODE_LOADINGRES loads everything once and moves to the start screen. The overlay modes
        // advance transitions and text scrolling. MODE_LOADLEVEL runs physics, the end-of-level
        // checks, the camera, the cannon angle and the firing charge.
        switch (mode)
        {
            case MODE_LOADINGRES:
            {
                Log.enter(100, "ScreenGame", "updateModeLoadingRes()");
                SoundManager.stop();
                MyApplication.loading = true;
                // loadingProgress steps from 0 to 8, with a repaint request after each step so the
                // loading display can advance while this single call runs.
                MyApplication.loadingProgress = 0;
                GameCanvas2.getInstance().requestRepaint();

                // menu
                menu = Menu.getInstance();
                // The shared menu routes its callbacks to this screen, which is why
                // activateMenuItem and paintMenuItem switch on mode.
                menu.setHandler(this);
                menu.setMenuListener(this);

                MyApplication.loadingProgress = 1;
                GameCanvas2.getInstance().requestRepaint();
                bodyInfo2 = new Hashtable();
                enemies = new Vector();

                MyApplication.loadingProgress = 2;
                GameCanvas2.getInstance().requestRepaint();
                ResourceManager.loadGameResources();

                MyApplication.loadingProgress = 3;
                GameCanvas2.getInstance().requestRepaint();
                ResourceManager.loadGameGraphics();

                MyApplication.loadingProgress = 4;
                GameCanvas2.getInstance().requestRepaint();
                // Per-skin base colours, converted to device colours. Skin 2 changes only the
                // ground colour and skin 3 changes both.
                skyColor2 = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(7231050);
                groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(16447400);

                if (ResourceManager.skinIndex == 2)
                    groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(16246686);

                if(ResourceManager.skinIndex == 3)
                {
                    skyColor2 = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(2955577);
                    groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(12503769);
                }

                // sample the color at the bottom of the sky image
                backDecors2 = new Image (2,2);
                // Paints the sky tile shifted up by its height minus 2, so its bottom two rows
                // land in the 2 by 2 image. With a 100-pixel tile it is drawn at -98 and pixel (0,
                // 0) is row 98; that colour replaces the skin's sky colour.
                ResourceManager.skyTile.paint(backDecors2.getGraphics(), 0, -ResourceManager.skyTile.getImageHeight() + 2);
                skyColor2 = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor( backDecors2.getPixel(0, 0));

                MyApplication.loadingProgress = 5;
                GameCanvas2.getInstance().requestRepaint();

                random = new Random();
                random.setSeed(GameCanvas2.getTime());

                MyApplication.loadingProgress = 6;
                GameCanvas2.getInstance().requestRepaint();
                effects = Effects.getInstance();
                MyApplication.loadingProgress = 7;
                GameCanvas2.getInstance().requestRepaint();

                // Without a touch screen, the screen is forced to orientation 0 and the layout
                // values recomputed before the level is built.
                if(!MyApplication.touchScreen )
                {
                    GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                    calculateResolutionVars();
                }

                progressImage4 = null;

                // Loads the level and builds the HUD. This needs Effects and the loaded resources,
                // which is why it comes after them.
                resetGame();
                MyApplication.loadingProgress = 8;
                GameCanvas2.getInstance().requestRepaint();

                SoundManager.play();
                // Opens the intro panel when the level has one. The mode becomes MODE_STARTSCREEN
                // either way, and paint shows the panel only if introText is set.
                calculateTextHeight();

                mode = MODE_STARTSCREEN;

                MyApplication.loading = false;
                Log.leave(100, "ScreenGame", "updateModeLoadingRes()");
                return;
            }
            case MODE_STARTSCREEN:
            case MODE_MENU:
            case MODE_LEVELINTRO:
            case MODE_LEVELCOMPLETED:
            case MODE_HELP:
            case MODE_OPTIONS:
            case MODE_ENTERNAME:
            {
                if (ScreenManager.state != 0)
                {
                    // While a transition runs, only ScreenManager advances; scrolling is skipped.
                    ScreenManager.update();
                    // redraw while sliding
                    ((GameCanvas2)app).requestRepaint();
                    return;
                }

                if (mode == MODE_HELP || mode == MODE_STARTSCREEN)
                {
                    GameAction pAction;
                    // Scrolling reads the held state directly: game action 1 or key 50 scrolls up,
                    // and game action 6 or key 56 scrolls down. pointerPressed presses 50 and 56
                    // for its on-screen arrows.
                    boolean _up = (pAction = GameCanvas2.getInstance().getDevice().getInput()).isPressed(1) || pAction.isPressed(50);
                    boolean _down = pAction.isPressed(6) || pAction.isPressed(56);

                    // Scroll step of one 120th of the screen height per frame, for example 4
                    // pixels on a 480-pixel-high screen.
                    int iStep = ResourceManager.screenH / 120;

                    // scrolling

                    if (_up)
                    {
                        // panelHeight is the text offset and stays between panelViewHeight -
                        // panelContentHeight and 0. Scrolling up raises it toward 0.
                        if ((ResourceManager.panelHeight += iStep) > 0)
                        {
                            ResourceManager.panelHeight = 0;
                        }
                    }
                    if (_down)
                    {

                        // Content shorter than the view cannot scroll down, and this returns
                        // before the repaint request.
                        if (ResourceManager.panelViewHeight - ResourceManager.panelContentHeight > 0)
                            return;
                        // Lower clamp: with a 300-pixel view and 500 pixels of text, the offset
                        // stops at -200.
                        if ((ResourceManager.panelHeight -= iStep) < ResourceManager.panelViewHeight - ResourceManager.panelContentHeight)
                            ResourceManager.panelHeight = ResourceManager.panelViewHeight - ResourceManager.panelContentHeight;
                    }
                }

                GameCanvas2.getInstance().requestRepaint();
                break;
            }
            case MODE_LOADLEVEL:
            {
                // Physics steps first so that removal and shot checks see this frame's positions.
                // removeDeadBodies drops bodies whose explosion ended, and checkBodies starts
                // explosions for settled or lost shots.
                world.step();
                removeDeadBodies();
                checkBodies();

                int iEnemyCount = enemies.size();

                // no enemies left?
                if(iEnemyCount == 0 && !isShotRunning())
                {
                    // Success waits until no enemy and no shot body remains, then counts
                    // levelEndDelay down by elapsed time. resetGame sets it to 2000, and the
                    // failure branch uses the same counter.
                    if (levelEndDelay > 0L)
                    {
                        levelEndDelay -= GameCanvas2.getInstance().getElapsedTime();
                    }
                    else
                    {
                        // Without a touch screen, the screen returns to orientation 0 and the HUD
                        // is rebuilt before the screenshot, so the result panel sits on a frame in
                        // that layout.
                        if(!MyApplication.touchScreen )
                        {
                            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                            calculateResolutionVars();
                            progressImage4 = null;
                            progressDirty3 = true;
                            // redraw progress image
                            updateProgressImage(false);
                        }

                        Log.enter(50, "ScreenGame", "updateTopScore()");
                        Log.info(50, "ScreenGame", "iLevelScore : " + levelScore3);
                        // skinIndex and sceneIndex are 1-based, hence the -1 on both indexes into
                        // the score tables.
                        Log.info(50, "ScreenGame", "OldScore : " + GameData.topScores[ResourceManager.skinIndex -1][ResourceManager.sceneIndex -1]);

                        // Scores and stars are saved only when the new score strictly beats the
                        // stored one. The star value from MathUtil.ratio is clamped so that a
                        // negative or over-3 result gives 3 and a 0 gives 1.
                        if (levelScore3 > GameData.topScores[ResourceManager.skinIndex -1][ResourceManager.sceneIndex -1])
                        {
                            short yes = (short) MathUtil.ratio (levelScore3, aimAngle2, 3);
                            if (yes < 0) yes = 3;
                            if (yes > 3) yes = 3;
                            if (yes == 0) yes = 1;
                            GameData.topScores[ResourceManager.skinIndex -1][ResourceManager.sceneIndex-1] = levelScore3;
                            GameData.stars[ResourceManager.skinIndex -1][ResourceManager.sceneIndex-1] = yes;
                            GameData.saveScores();
                            GameData.save();
                        }
                        Log.leave(50, "ScreenGame", "updateTopScore()");

                        // create screenshot
                        saveScreenshot();

                        // The screenshot is taken while mode is still MODE_LOADLEVEL because
                        // saveScreenshot calls paint, which in the result modes would draw the
                        // screenshot itself.
                        mode = MODE_LEVELINTRO;

                        releaseCommonGameResources();
                    }
                }
                // no shots left and everything stopped moving?
                else if(levelShots[0] == FIRING_NONE && iEnemyCount > 0 && countMovingBodies() <= 0)
                {
                    // Failure requires an empty shot queue, at least one remaining enemy and no
                    // body moving by countMovingBodies' threshold, again after the shared delay.
                    if (levelEndDelay > 0L)
                    {
                        levelEndDelay -= GameCanvas2.getInstance().getElapsedTime();
                    }
                    else
                    {
                        if(!MyApplication.touchScreen )
                        {
                            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                            calculateResolutionVars();
                            progressImage4 = null;
                            progressDirty3 = true;
                            // redraw progress image
                            updateProgressImage(false);
                        }
                        // create screenshot
                        saveScreenshot();

                        mode = MODE_LEVELCOMPLETED;

                        loadGameSetResources2();
                    }
                }

                // Particle effects advance each play frame, including frames where the level has
                // just ended.
                effects.update();

                if (upHeld)
                {
                    // Trace: holding up from 0 gives -7, -14 and so on down to -100. After
                    // release, a value of -12 goes to -7, then -2, then clamps to 0.
                    cannonY2 -= 7;
                    if (cannonY2 < -100)
                        cannonY2 = -100;
                }
                else if(downHeld )
                {
                    cannonY2 += 7;
                    if (cannonY2 > 100)
                        cannonY2 = 100;

                }
                else
                {
                    if (cannonY2 < 0)
                    {
                        // centering
                        cannonY2 += 5;
                        if (cannonY2 > 0)
                            cannonY2 = 0;
                    }
                    else if (cannonY2 > 0)
                    {
                        cannonY2 -= 5;
                        if (cannonY2 < 0)
                            cannonY2 = 0;
                    }
                }

                if (lookAhead)
                {
                    // Look-ahead replaces manual panning entirely, including the clamps below.
                    updateCameraBacktraceDDA();
                }
                else
                {
                    // Manual pan adds cannonY2 and clamps the result between scale2 and
                    // scaleValue(cameraVelocityX). The vertical value is only clamped to its
                    // maximum.
                    sceneOffsetX += cannonY2;

                    if (sceneOffsetX < scale2)
                        sceneOffsetX = scale2;
                    if (sceneOffsetX > scaleValue(cameraVelocityX))
                        sceneOffsetX = scaleValue(cameraVelocityX);

                    sceneOffsetYMin = sceneOffsetYMin;

                    if (sceneOffsetYMin > getSceneOffsetYMax())
                        sceneOffsetYMin = getSceneOffsetYMax();
                }

                if(leftHeld)
                {
                    // Left lowers playerAngle by one per frame down to -60, and right raises it up
                    // to -13. The body rotation is set only when the value changes.
                    if (playerAngle > -60)
                    {
                        playerAngle--;

                        // set player body angle
                        playerBody.setRotation(playerAngle);
                    }
                }

                if(rightHeld)
                {
                    if (playerAngle < -13)
                    {
                        playerAngle++;

                        // set player body angle
                        playerBody.setRotation(playerAngle);
                    }
                }

                // keep the shot on the screen
                if(activeShot2 != null)
                {
                    // Follows the active shot in pixels. If the shot is left of the view, the
                    // camera jumps to it; if it is more than half the screen width past the
                    // camera, the camera moves to keep it at the middle. Width 480, camera 0, shot
                    // at 300: sceneOffsetX becomes (300 - 240) << 4 = 960.
                    int shotPos = scaleValue(activeShot2.getPosition().getX());
                    if (shotPos < (sceneOffsetX >> 4))
                        sceneOffsetX = shotPos << 4;
                    int h = GameCanvas2.getInstance().getDevice().getScreen().getWidth();
                    if (shotPos > h / 2 + (sceneOffsetX >> 4))
                        sceneOffsetX = shotPos - h / 2 << 4;

                    // remove joint after shot is complete
                    if (invalidateShot(activeShot2))
                    {
                        // invalidateShot returns true only once per body: it sets health to -1,
                        // and later calls return false for negative health. The joint is therefore
                        // removed once.
                        if(aimJoint != null)
                            world.removeJoint(aimJoint);

                        aimJoint = null;
                        activeShot2 = null;
                    }
                }

                // charge firing power
                if (firing2)
                {
                    // The charge grows only while no shot body exists and a shot is queued. At 250
                    // per frame it reaches the 15000 cap after 60 frames.
                    if (!isShotRunning() && levelShots[0] != FIRING_NONE)
                    {
                        if(firePower < 15000)
                            firePower += 250;
                        else
                            firePower = 15000;
                    }
                }

                // Repaints when getTime is even, and spawns a spark at the cannon when getTime is
                // divisible by 3.
                if(0L == (GameCanvas2.getTime() % 2L))
                    GameCanvas2.getInstance().requestRepaint();
                if(0L == (GameCanvas2.getTime() % 3L))
                    effects.spawnSpark ( aimX + 5 , aimY + 27 , 0xff00 );
                return;
            }
            default:
                break;
        }
    }
    // Gets the count of bodies that are still moving.
    private int countMovingBodies()
    {
        // Counts bodies in the current snapshot whose squared speed, converted with
        // ScaleUtil.toInt, is at least 20. Comparing squared values avoids a square root.
        int iCounter = 0;
        for (int i = 0; i < bodyCount3; i++)
        {
            Body pBody;
            int iCy;
            if ((iCy = ScaleUtil.toInt((pBody = bodies[i]).getVelocity().lengthSquared())) >= 20)
                iCounter++;
        }

        return iCounter;
    }
    // Removes bodies whose explosion has finished.
    private void removeDeadBodies()
    {
        // A body reaches health -14 or below when paintGame has stepped its explosion down from
        // -1, or when a fragment's timer ran out. Such bodies leave both bodyInfo2 and the World,
        // and the snapshot is refreshed so the loop bound follows the new count.
        for (int i = 0; i < bodyCount3; i++)
        {
            Body pBody;
            Flags pInfo;
            pBody = bodies[i];
            pInfo = (Flags) bodyInfo2.get(pBody);
            if(pInfo != null)
            {
                if(pInfo.health <= -14)
                {
                    bodyInfo2.remove(pBody);
                    world.removeBody(pBody);
                    bodyCount3 = world.getBodyCount();
                    bodies = world.getBodies();
                }
            }
        }
    }
    // Invalidates finished shots other than the active one.
    private void checkBodies()
    {
        // Passes every body except the active shot to invalidateShot when it has no Flags or is a
        // shot type. invalidateShot rejects bodies without Flags, so only settled or lost older
        // shots start exploding.
        for (int i = 0; i < bodyCount3; i++)
        {
            Body pBody;
            Flags pInfo;
            if((pBody = bodies[i]) == activeShot2)
            {
                continue;
            }
            pInfo = (Flags) bodyInfo2.get(pBody);
            if (pInfo == null ||
                    (pInfo.type >= 5))
            {
                invalidateShot(pBody);
            }
        }
    }

    // Checks the condition of given body. Invalidates a body that has stopped or left the scene.
    // @param pBody body to check
    // @return true if shot was invalidated
    private boolean invalidateShot(Body pBody)
    {
        // A body keeps going while its squared speed is above 20, its x is below 1200 and its y is
        // at least -200. Otherwise, a body with Flags and non-negative health gets health -1,
        // which starts its explosion in paintGame and leads to removal at -14.
        int iVelocity;
        Vec2 pPos = pBody.getPosition();
        int iPosX = pPos.getX();
        int iPosY = pPos.getY();

        iVelocity = ScaleUtil.toInt(pBody.getVelocity().lengthSquared());
        // still moving inside the scene
        if(iVelocity > 20 && iPosX < 1200 && iPosY >= -200)
        {
            return false;
        }

        Flags pInfo;
        pInfo = (Flags) bodyInfo2.get(pBody);
        if(pInfo == null)
        {
            return false;
        }

        // negative = exploding or dead
        if(pInfo.health < 0)
        {
            return false;
        }

        pInfo.health = -1;
        Log.leave(100, "ScreenGame", "invalidateShot() - true");

        return true;

    }

    /**
     * Moves the camera one slice per call toward the left limit scale2 and the vertical maximum,
     * working in tenths. Trace: sceneOffsetX 3000, scale2 -704, both Y values -160: ddx is -3704,
     * steps 3704, xfloat -10; steps drop to 15, and the loop adds -10 * 15 fifteen times for -2250
     * tenths, so the camera moves to 2775.
     */
    private void updateCameraBacktraceDDA()
    {
        int _iScreenPosX = sceneOffsetX;
        int _iScreenPosMaxX = scale2;
        int _iScreenPosY = sceneOffsetYMin;
        int _iScreenPosMaxY = getSceneOffsetYMax();
        Log.enter(50, "ScreenGame", "updateCameraBacktraceDDA " + "[" + _iScreenPosX + ", " + _iScreenPosMaxX + "] [ " + _iScreenPosY + ", " + _iScreenPosMaxY + "]");

        // no movement on X axis
        if(_iScreenPosX <= _iScreenPosMaxX)
        {
            // At or past the left limit, the camera is pinned there and look-ahead ends.
            if(_iScreenPosX <= _iScreenPosMaxX)
                sceneOffsetX = _iScreenPosMaxX;

            lookAhead = false;

            Log.leave(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
            return;
        }

        int ddx,ddy;
        int stepsX,stepsY;

        ddx = _iScreenPosMaxX - _iScreenPosX;
        ddy = _iScreenPosMaxY - _iScreenPosY;

        stepsX = stepsY = (Math.abs(ddx)> Math.abs(ddy))? Math.abs(ddx): Math.abs(ddy);

        if(stepsX == 0)
            return;

        int xfloat,yfloat,xa,ya;

        // xfloat and yfloat are per-step deltas in tenths. Both divide by the larger axis
        // distance, so their size is at most 10.
        xfloat = (ddx * 10 ) / stepsX;
        yfloat = (ddy * 10 ) / stepsY;

        xa = (_iScreenPosX *10);
        ya = (_iScreenPosY *10);

        // adding bigger steps (slower DDA)
        if(stepsX > 7)
        {
            // Gaps above 300 use 15 steps; smaller gaps use a thirtieth of the distance, with a
            // minimum of 7. The loop adds delta * stepsX a total of stepsX times, so the move is
            // the delta times stepsX squared; a gap of 100 gives 7 steps and 49 times the delta.
            if(stepsX > 300)
            {
                stepsX = 15;
            }
            else
            {
                stepsX = stepsX / 30;
            }
            if(stepsX < 7)
                stepsX = 7;
        }

        for(int i=0;i< stepsX ;i++)
        {
            xa += xfloat * stepsX;
            ya += yfloat * stepsX;
        }
        int backtrack_pos_x = (xa) /10;
        int backtrack_pos_y = (ya) /10;

        Log.leave(50, "ScreenGame", "updateCameraBacktraceDDA " + "[" + backtrack_pos_x + ", " + _iScreenPosMaxX + "] [ " + backtrack_pos_y + ", " + _iScreenPosMaxY + "]");

        if(backtrack_pos_x < _iScreenPosMaxX || backtrack_pos_y > _iScreenPosMaxY)
        {
            // skipped over
            backtrack_pos_x = _iScreenPosMaxX;
            // If the step crosses the left limit or goes above the vertical maximum, the camera is
            // snapped to both limits and look-ahead ends.
            backtrack_pos_y = _iScreenPosMaxY;
            lookAhead = false;
        }
        sceneOffsetX =  backtrack_pos_x;
        sceneOffsetYMin = backtrack_pos_y;
    }

    // Handles key input events.
    // @param pKey key event
    public void keyPressed(KeyEvent pKey)
    {
        // In the overlay modes, most changes go through nextMode and ScreenManager.close, so the
        // mode only changes when the transition finishes. The start screen is the exception and
        // enters play directly.
        switch (mode)
        {
            case MODE_STARTSCREEN:
            {
                // Confirm, game action 8, or keys 53 and 100 leave the start screen for play,
                // without a transition.
                if(pKey.iValue != GameAction.CONFIRM &&
                        pKey.iGameAction != 8 &&
                        pKey.iValue != 53 &&
                        pKey.iValue != 100)
                {
                    break;
                }
                mode = MODE_LOADLEVEL;
                ((GameCanvas2)app).requestRepaint();
                return;
            }
            case MODE_LOADLEVEL:
            {
                System.out.println("keyPressed: " + pKey.iValue);

                // During play, BACK pauses, key 35 toggles zoom and key 42 toggles look-ahead;
                // none of these touch the held flags.
                if(pKey.iValue == GameAction.BACK)
                {
                    // games pause
                    pauseGame(false);
                    break;
                }
                else if(pKey.iValue == 35)
                {
                    // change zoom
                    toggleZoom();
                    break;
                }
                else if(pKey.iValue == 42)
                {
                    // locks looking ahead
                    lookAhead = !lookAhead;
                    break;
                }

                // In orientation 1, the right and left keys turn the cannon (right lowers the
                // angle) and up and down pan. In other orientations, up and down turn it and left
                // and right pan. pointerPressed relies on this mapping when it picks key codes for
                // its buttons.
                boolean isLefty = GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1 ? true : false;
                boolean _up = false, _down = false, _left = false, _right = false;


                if (pKey.iGameAction == 1 || pKey.iValue == 50)
                    _up = true;

                if (pKey.iGameAction == 6 || pKey.iValue == 56)
                    _down = true;

                if (pKey.iGameAction == 2 || pKey.iValue == 52)
                    _left = true;

                if (pKey.iGameAction == 5 || pKey.iValue == 54)
                {
                    Log.info( 0, "ScreenGame", "RIGHT " + "pKey.iValue=" + pKey.iValue + " pKey.iGameAction=" + pKey.iGameAction );
                    _right = true;
                }
                if (isLefty)
                {
                    leftHeld = _right;

                    rightHeld = _left;
                    upHeld = _up;
                    downHeld = _down;
                }
                else
                {
                    leftHeld = _up;
                    rightHeld = _down;
                    upHeld = _left;
                    downHeld = _right;
                }

                if(pKey.iGameAction == 8 || pKey.iValue == 53)
                {
                    // With no active shot, the fire key only starts charging, and only while no
                    // shot body exists. With an active shot, it triggers that shot's special
                    // action by type.
                    if (activeShot2 ==null)
                    {
                        if(!isShotRunning())
                        {
                            System.out.println("bFiring");
                            // -- new firing sequence
                            firing2 = true;
                        }
                        break;
                    }

                    Flags pData;

                    pData = (Flags) bodyInfo2.get(activeShot2);
                    switch(pData.type)
                    {
                        case 6:
                        {
                            // splits into three shots
                            final Rotation pRotator1,pRotator2;

                            // Type 6: the shot is removed and three type 16 shots of size 14 start
                            // at its centre. Their velocities are the old velocity scaled by 16,
                            // by 13 then rotated, and by 11 then rotated by a second rotation.
                            // fireShot makes each new shot the active one, so the third ends up as
                            // activeShot2 with its joint as aimJoint.
                            pRotator1 = Rotation.create(4392264);
                            pRotator2 = Rotation.create(8784529);

                            world.removeBody(activeShot2);
                            bodyInfo2.remove(activeShot2);

                            final Vec2 pPosVec3 = Vec2.create(0 ,0);
                            Vec2 finishPos;

                            finishPos = new Vec2(activeShot2.getVelocity());
                            Vec2 finishPos3 = new Vec2(activeShot2.getVelocity());
                            Vec2 finishPos4 = new Vec2(activeShot2.getVelocity());

                            finishPos.multiply( 16);
                            finishPos3.multiply( 13);
                            final Vec2 finishPos2 = pRotator1.rotate( finishPos3);

                            finishPos4.multiply( 11);
                            final Vec2 finishPos5 = pRotator2.rotate( finishPos4);

                            fireShot((byte) 16, 14, activeShot2.toWorld(pPosVec3), finishPos);
                            fireShot((byte) 16, 14, activeShot2.toWorld(pPosVec3), finishPos2);
                            fireShot((byte) 16, 14, activeShot2.toWorld(pPosVec3), finishPos5);

                            break;
                        }
                        case 7:
                        {
                            // replaces the shot with a faster one
                            final Rotation pRotator1;
                            // Type 7: the shot is replaced by a type 5 shot of size 20, whose
                            // velocity is the old one scaled by 30 and rotated.
                            pRotator1 = Rotation.create(13176794);

                            world.removeBody(activeShot2);
                            bodyInfo2.remove(activeShot2);

                            final Vec2 pPosVec3 = Vec2.create( 0 ,0);
                            Vec2 finishPos;

                            finishPos = new Vec2(activeShot2.getVelocity());
                            finishPos.multiply( 30);
                            final Vec2 finishPos2 = pRotator1.rotate( finishPos);
                            fireShot((byte) 5, 20, activeShot2.toWorld(pPosVec3), finishPos2);

                            break;
                        }
                        case 8:
                        {
                            // creates loads of small shots
                            explodeShot();
                            // Type 8 bursts into fragments through explodeShot, the same path used
                            // when such a shot hits something hard enough.
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            case MODE_MENU:
            {
                // In the pause menu, keys go to the menu, which reports choices through
                // activateMenuItem.
                menu.keyPressed(pKey);
                ((GameCanvas2)app).requestRepaint();
                return;
            }
            case MODE_LEVELINTRO:
            case MODE_LEVELCOMPLETED:
            {
                System.out.println("keyPressed: " + pKey.iValue);

                if(pKey.iValue == GameAction.BACK)
                {
                    // play the level again
                    resetGame();
                    // BACK on either result panel reloads the current level and closes the panel
                    // into play.
                    nextMode = MODE_LOADLEVEL;
                    ScreenManager.close(this);
                    break;
                }
                if(mode != MODE_LEVELINTRO)
                {
                    // On the failure panel, any key other than BACK goes to the menu.
                    menu.keyPressed(pKey);
                    break;
                }
                if(pKey.iValue == GameAction.CONFIRM)
                {
                    // Confirm on the success panel advances to the next scene; for example 20
                    // becomes 21, which goes to MODE_ENDGAME. Otherwise the level is loaded and
                    // its intro text, if any, is shown first through MODE_STARTSCREEN.
                    if (++ResourceManager.sceneIndex == 21)
                    {
                        nextMode = MODE_ENDGAME;
                        ScreenManager.close(this);
                        break;
                    }

                    resetGame();
                    nextMode = MODE_LOADLEVEL;
                    introText = ScreenMenu2.getLevelIntro(ResourceManager.skinIndex, ResourceManager.sceneIndex);
                    if (introText != null)
                        nextMode = MODE_STARTSCREEN;

                    ScreenManager.close(this);
                    break;
                }
                if(mode == MODE_LEVELINTRO)
                    menu.keyPressed(pKey);
                return;
            }
            case MODE_HELP:
            {
                if(pKey.iValue == GameAction.BACK)
                {
                    // Help closes back to the pause menu, and onTransitionFinished then selects
                    // the help item again.
                    nextMode = MODE_MENU;
                    ScreenManager.close(this);
                    return;
                }
                break;
            }
            case MODE_OPTIONS:
            {
                // Confirm keeps the changed options by saving them. BACK reloads the saved
                // settings and brings music playback in line with the restored soundOn.
                if(pKey.iValue == GameAction.CONFIRM)
                {
                    // back to menu
                    GameData.save();

                    nextMode = MODE_MENU;

                    ScreenManager.close(this);
                    break;
                }
                if(pKey.iValue == GameAction.BACK)
                {
                    // back to menu, restore saved settings
                    GameData.load();
                    if (GameData.soundOn)
                    {
                        if (!SoundManager.isPlaying())
                            SoundManager.play();
                    }
                    else
                    {
                        if (SoundManager.isPlaying())
                            SoundManager.stop();
                    }

                    nextMode = MODE_MENU;
                    ScreenManager.close(this);
                    break;
                }

                menu.keyPressed(pKey);
                ((GameCanvas2)app).requestRepaint();
                return;
            }
            case MODE_ENTERNAME:
            {
                if(pKey.iValue != GameAction.CONFIRM &&
                        pKey.iGameAction != 8 &&
                        pKey.iValue != 53 &&
                        pKey.iValue != 100)
                {
                    if(pKey.iValue == GameAction.BACK)
                    {
                        // BACK turns sound off, while confirm or fire turns it on and starts
                        // playback. Either way the pause menu is built and the panel closes to
                        // MODE_MENU.
                        GameData.soundOn = false;
                        releaseMenuResources2();

                        nextMode = MODE_MENU;

                        ScreenManager.close(this);
                        return;
                    }
                    break;
                }
                GameData.soundOn = true;
                SoundManager.play();
                releaseMenuResources2();

                nextMode = MODE_MENU;

                ScreenManager.close(this);
                return;
            }
            default:
                break;
        }
    }

    // Saves screenshot of current game frame.
    private void saveScreenshot()
    {
        // Allocates the full-screen buffer once and draws the current frame into it with paint, so
        // it captures whatever the current mode draws. Callers run it before switching mode.
        if(progressImage22 == null)
        {
            progressImage22 = new Image(ResourceManager.screenW,ResourceManager.screenH);
        }

        paint(progressImage22.getGraphics());
    }

    // Pauses game.
    private void pauseGame(boolean pBackToMenu)
    {
        // Acts only during play. On non-touch devices it rebuilds the HUD in orientation 0, then
        // it captures the screenshot, builds the pause menu and enters MODE_MENU.
        if (mode != MODE_LOADLEVEL)
            return;

        Log.enter(50, "ScreenGame", "pauseGame()");

        if(!MyApplication.touchScreen )
        {
            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);

            calculateResolutionVars();
            progressImage4 = null;
            progressDirty3 = true;
            // redraw progress image
            updateProgressImage(false);

        }

        // create screenshot
        saveScreenshot();

        // build the pause menu
        releaseMenuResources2();

        if(pBackToMenu)
        {
            mode = MODE_MENU;
        }
        else
        {
            mode = MODE_MENU;
        }

        Log.leave(50, "ScreenGame", "pauseGame()");
    }

    private void toggleZoom()
    {
        // Zooming in halves the scale and doubles sceneOffsetYMin to keep the view in proportion;
        // for example -160 becomes -320, matching the doubled maximum. Zooming out reverses both.
        // Look-ahead starts when zooming in while sceneOffsetX << 4 is beyond half the screen
        // width.
        if (zoomedOut)
        {
            setScale (500);
            sceneOffsetYMin <<= 1;
            zoomedOut = false;
            // enable looking ahead lock when already scrolled
            if ((sceneOffsetX << 4) > ResourceManager.halfScreenW)
            {
                lookAhead = true;
                return;
            }
        }
        else
        {
            setScale (1000);
            sceneOffsetYMin /= 2;
            zoomedOut = true;
        }
    }
    // Handles key release events.
    // @param pKey key event
    public void keyReleased(KeyEvent pKey)
    {
        switch (mode)
        {
            case MODE_LOADLEVEL:
            {
                // Any release during play clears all four direction flags, not only the released
                // key's flag.
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;

                // -- fire key only
                if (pKey.iGameAction != 8 && pKey.iValue != 53)
                    break;

                // A shot launches only when the fire key is released while charging, with no shot
                // body present and a shot queued.
                if (!firing2 || isShotRunning() || levelShots[0] == FIRING_NONE)
                    break;

                byte pType = levelShots[0];
                int shotVelocity = firePower / 100;

                // shot direction is the cannon axis between the middles of its end edges
                Vec2[] pCorners = playerBody.getVertices();
                // The launch direction runs along the cannon, from the midpoint of vertices 1 and
                // 0 toward the midpoint of vertices 2 and 3. Its length is then scaled by
                // firePower / 100 * ScaleUtil.toFixed(14) / 10, so a full charge gives 150 *
                // toFixed(14) / 10.
                int startX = pCorners[2].x + (pCorners[3].x - pCorners[2].x) / 2;
                int startY = pCorners[2].y + (pCorners[3].y - pCorners[2].y) / 2;
                int endX = pCorners[1].x + (pCorners[0].x - pCorners[1].x) / 2;
                int endY = pCorners[1].y + (pCorners[0].y - pCorners[1].y) / 2;

                final Vec2 shotAcceleration = new Vec2(startX, startY);
                shotAcceleration.subtract(new Vec2(endX, endY));

                shotAcceleration.scale((long) (shotVelocity * ScaleUtil.toFixed(14) / 10));

                // The start point is the midpoint of the 2-3 edge, converted with ScaleUtil.toInt
                // and offset by 5 on both axes. Every queued shot has size 20.
                fireShot(pType,
                    20,
                    Vec2.create( ScaleUtil.toInt (startX) + 5  ,ScaleUtil.toInt (startY) +5 ),
                    shotAcceleration);

                // shift shots

                levelShots[0] = FIRING_NONE;
                // Shifts the queue left and empties the last slot; for example types 7, 5, 6, 0
                // become 5, 6, 0, 0.
                for(int i=0;i< levelShots.length -1 ;i++)
                {
                    levelShots[i] = levelShots[i+1];
                }
                levelShots[levelShots.length-1] = FIRING_NONE;
                // stop settings power of fire
                firePower = 0;
                firing2 = false;

                break;

            }
            default:
            {
                break;
            }
        }
    }
    // Gets whether there is a running shot.
    // @return true if there is running shot
    private boolean isShotRunning()
    {

        // True while any body in the snapshot has Flags with type 5 or above. This includes
        // exploding shots until removeDeadBodies drops them at health -14. Before the first
        // snapshot exists it returns false.
        if(bodies==null)
            return false;
        for (int i = 0; i < bodyCount3; i++)
        {
            Flags pInfo;

            if(bodies[i] == null)
                continue;
            pInfo = (Flags) bodyInfo2.get(bodies[i]);
            if(pInfo==null)
                continue;
            if (pInfo.type >= 5)
            {
                return true;
            }
        }

        return false;
    }
    // Renders game frame on the device.
    // @param pG graphics context
    public void paint(Graphics2 pG)
    {

        // Play and the start screen draw the live scene, while the overlay modes draw the saved
        // screenshot under the menu and headers. Modes not listed draw nothing.
        switch (mode)
        {
            case MODE_STARTSCREEN:
            {
                paintGame(pG);

                // level intro text
                if(introText != null)
                {
                    menu.paint(pG);
                    ResourceManager.paintTextPanel( pG, true);
                }
                ResourceManager.paintSoftkeys(pG, 3);
                return;
            }
            case MODE_LOADLEVEL:
            {
                // draw scene
                paintGame(pG);

                ResourceManager.paintHeader(pG, 7);
                return;
            }
            case MODE_MENU:
            case MODE_OPTIONS:
            {
                paintScreenshot(pG);
                menu.paint(pG);
                ResourceManager.paintSoftkeys(pG, 0);
                if(mode == MODE_OPTIONS)
                {
                    ResourceManager.paintHeader(pG, 2);
                    return;
                }
                break;
            }
            case MODE_LEVELINTRO:
            {
                paintScreenshot(pG);
                menu.paint(pG);
                ResourceManager.paintHeader(pG, 4);
                ResourceManager.paintSoftkeys(pG, 3);
                return;
            }
            case MODE_LEVELCOMPLETED:
            {
                paintScreenshot(pG);
                menu.paint(pG);
                ResourceManager.paintHeader(pG, 4);
                break;
            }
            case MODE_HELP:
            {
                paintScreenshot(pG);
                menu.paint(pG);

                ResourceManager.paintTextPanel(pG, false);
                ResourceManager.paintHeader(pG, 2);
                return;
            }
            case MODE_ENTERNAME:
            {
                paintScreenshot(pG);
                ResourceManager.paintSoftkeys(pG, 0);
                ResourceManager.paintHeader(pG, 1);
                menu.paint(pG);
                if(ScreenManager.state == 0)
                {
                    ResourceManager.paintTextPanel(pG, true);
                    return;
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    // Draws the saved screenshot, or the game frame if there is none.
    private void paintScreenshot(Graphics2 pG)
    {
        // Falls back to drawing the live scene when no screenshot has been taken yet.
        if(progressImage22 != null)
        {
            progressImage22.paint(pG, 0, 0);
            return;
        }
        paintGame(pG);
    }

    // Draws game frame.
    // @param pG graphics context
    private void paintGame(Graphics2 pG)
    {
        // Draws back to front: background fill, back decor, hill or background layer, front decor,
        // bodies, ground, effects, power bar, arrows to off-screen enemies, HUD strip, queued shot
        // icons, then the touch and bottom controls during play. It also advances explosion
        // counters and fragment timers, so it changes game state as well as drawing it.
        pG.setColor(groundColor);
        pG.fillRect(0, 0, pG.getWidth(), pG.getHeight());

        // draw decors
        final Graphics2 pGraphics = pG;
        // Vertical parallax: the decor layers shift by an extra tenth of the scene Y offset, and
        // zooming in lifts them by a fixed 140 pixels.
        int iDecorOffsetY = getSceneOffsetY() / 10;
        int iZoomOffset = 0;

        if (!zoomedOut)
            iZoomOffset = 140;

        for (int i = shotQueue2.size() - 1; i >= 0; i--)
        {
            AnimatedImage pBitDecor;
            pBitDecor = ((AnimatedImage) shotQueue2.elementAt(i));
            Animator pDecor  = pBitDecor;
            // Back decor moves at a third of the camera speed. With sceneOffsetX at 4800 the
            // camera is at 300 pixels and this decor shifts by 100.
            pBitDecor.paint(pGraphics, pDecor.getX() - ((sceneOffsetX >> 4) / 3), pDecor.getY() -  getSceneOffsetY() - iDecorOffsetY - iZoomOffset);
        }

        // Skin 2 draws the hills layer at half the camera speed with half the extra vertical
        // shift; other skins draw the background layer at a third.
        if (ResourceManager.skinIndex == 2)
            ResourceManager.hillsLayer.paint(pG, -(sceneOffsetX >> 4) / 2 - 100, cameraPadding - MathUtil.proportion(19, 20, iZoomOffset) -  getSceneOffsetY() - iDecorOffsetY / 2);
        else
            ResourceManager.backgroundLayer.paint(pG, -(sceneOffsetX >> 4) / 3 - 100, uiVPadding - iZoomOffset -  getSceneOffsetY() - iDecorOffsetY);

        // Front decors move at half the camera speed, with half the vertical offset.
        for (int i = maxLevelScore2.size() - 1; i >= 0; i--)
        {
            AnimatedImage pDecor = (AnimatedImage) maxLevelScore2.elementAt(i);
            pDecor.paint(pGraphics, pDecor.getX() - ((sceneOffsetX >> 4) / 2), pDecor.getY() - getSceneOffsetY() - iDecorOffsetY / 2 - iZoomOffset);
        }

        // Refreshes the body snapshot, which the update loops also use.
        bodyCount3 = world.getBodyCount();
        bodies = world.getBodies();

        pG.setColor(0);

        for (int i = 0; i < bodyCount3; i++)
        {
            Body pBody;
            Vec2[] forePoints;

            pBody = bodies[i];
            forePoints = pBody.getVertices();

            Flags pInfo;

            pInfo = (Flags) bodyInfo2.get(pBody);

            pG.setColor(0xffffff);

            if(pInfo != null)
            {
                // Type 18 fragments are never drawn. Their timer drops by 66 per paint, and when
                // it runs out their health is set to -14 so the next removeDeadBodies removes
                // them.
                if(pInfo.type == 18)
                {
                    pInfo.timer -= 33;
                    pInfo.timer -= 33;

                    if(pInfo.timer <= 0)
                    {
                        pInfo.health = -14;
                    }
                    continue;
                }
                if(pInfo.health < 0)
                {
                    // draw explosion animation
                    Vec2 pPos = pBody.getPosition();
                    // The explosion frame is the absolute health halved: health -1 shows frame 0
                    // and -13 shows frame 6. Health drops by one per paint only in MODE_LOADLEVEL,
                    // so screenshots and overlays do not advance it; reaching -14 gets the body
                    // removed.
                    int iFrame = Math.abs(pInfo.health / 2);
                    int iPosX = scaleValue(pPos.getX()) - (sceneOffsetX >> 4) - ResourceManager.enemySprite.getWidth();
                    int iPosY = scaleValue(pPos.getY()) - getSceneOffsetY() - ResourceManager.enemySprite.getHeight();
                    AnimatedImage pExplosion = ResourceManager.explosionSprite;
                    // Type 3 bodies use stone or wood debris for materials 2 and 1, types 16 and
                    // 18 use the shot explosion, and a missing sprite falls back to the default
                    // explosion.
                    if(pInfo.type == 3)
                    {
                        if(pInfo.material == 2)
                            pExplosion = ResourceManager.stoneDebrisSprite;
                        if(pInfo.material == 1)
                            pExplosion = ResourceManager.woodDebrisSprite;
                    }
                    if(pInfo.type == 18 || pInfo.type == 16)
                        pExplosion = ResourceManager.shotExplosionSprite;
                    if(pExplosion == null)
                        pExplosion = ResourceManager.explosionSprite;
                    pExplosion.setPosition(iPosX, iPosY);
                    pExplosion.setFrame(iFrame);
                    pExplosion.paint(pG);
                    if(mode == MODE_LOADLEVEL)
                        pInfo.health--;

                    continue;
                }
            }

            // only draw visible bodies
            if(isVisible(pG,pBody))
            {
                // A shape with one vertex is drawn as a circle whose radius comes from its first
                // point's y; other shapes are drawn as polygons.
                if(forePoints.length == 1)
                {
                    int radius = scaleValue(ScaleUtil.toInt (pBody.getShape().getPoints()[0].y));
                    int centerX = (scaleValue(pBody.getPosition().getX()) - (sceneOffsetX >>4));
                    int centerY = scaleValue(pBody.getPosition().getY()) -  getSceneOffsetY();

                    if(pInfo != null && pInfo.type == 4)
                    {
                        // enemy
                        pG.setColor(0xffffff);

                        // The enemy frame comes from the angle in degrees, normalised to 0..359,
                        // as (360 - angle) / 30. So 90 degrees gives frame 9 and 300 gives frame
                        // 2.
                        int pup_rotationz = ScaleUtil.toDegrees ((long) pBody.getAngle());
                        pup_rotationz %= 360;

                        if (pup_rotationz < 0)
                        {
                            pup_rotationz += 360;
                        }

                        ResourceManager.enemySprite.setFrame((360 - pup_rotationz)/30);
                        ResourceManager.enemySprite.setPosition(centerX , centerY);
                        ResourceManager.enemySprite.paint (pGraphics);
                        // display health bar
                        if(pInfo.health != 10000)
                        {
                            // The health bar is hidden at exactly 10000. Otherwise it is drawn
                            // above the enemy with a black border and a red fill
                            // MathUtil.proportion(health, 10000, width - 2) wide.
                            int healthbar2x,healthbar2y,healthbar2height,healthbar2width;

                            healthbar2width = ResourceManager.enemySprite.getWidth();
                            healthbar2height = scaleValue(8);
                            healthbar2x = centerX  - healthbar2width / 2;
                            healthbar2y = centerY - ResourceManager.enemySprite.getHeight();
                            pGraphics.setColor(0);
                            pGraphics.fillRect(healthbar2x,healthbar2y,healthbar2width, healthbar2height);
                            pGraphics.setColor(0xff0000);
                            pGraphics.fillRect(healthbar2x+1,healthbar2y  + 1,
                                MathUtil.proportion(pInfo.health, 10000, ResourceManager.enemySprite.getWidth() - 2), healthbar2height-2);
                        }
                    }
                    else
                    {
                        pG.setColor(colorShadeB);

                        if(pInfo != null)
                        {
                            if(pInfo.material == 1)
                            {
                                pG.setColor(colorOrange);
                            }
                            if(pInfo.material == 3)
                            {
                                pG.setColor(bandColorB);
                            }
                            if(pInfo.material == 4)
                            {
                                pG.setColor(bandColorA);
                            }
                        }
                        pG.fillArc (centerX - radius, centerY - radius, radius<<1, radius<<1, 0, 360);
                        pG.setColor(colorDarkBlue);
                        if(pInfo != null)
                        {
                            if(pInfo.material == 1)
                            {
                                pG.setColor(colorPlankRim);
                            }
                            if(pInfo.material == 3)
                            {
                                pG.setColor(bandColorC);
                            }
                            if(pInfo.material == 4)
                            {
                                pG.setColor(0x000000);
                            }
                        }

                        pG.drawArc(centerX - radius, centerY - radius, radius<<1, radius<<1, 0, 360);
                    }
                }
                else
                {
                    // Polygon vertices from getVertices are in world units; they are scaled and
                    // shifted by the camera on every frame.
                    final int forePolygonsX[] = new int[forePoints.length];
                    final int forePolygonsY[] = new int[forePoints.length];
                    for(int j=0;j< forePoints.length ;j++)
                    {
                        forePolygonsX[j] = scaleValue(forePoints[j].getX()) - (sceneOffsetX >>4);
                        forePolygonsY[j] = scaleValue(forePoints[j].getY()) -  getSceneOffsetY();
                    }
                    // Polygons whose body has no Flags are not drawn at all. Material picks the
                    // fill and outline colours, with colorShadeB and colorDarkBlue for other
                    // materials.
                    pG.setColor(0xaaaaaa);
                    if(pInfo != null)
                    {
                        if(pInfo.material == 1)
                        {
                            pG.setColor(colorOrange);
                            pG.fillPolygon (forePolygonsX,forePolygonsY);
                            pG.setColor(colorPlankRim);
                            pG.drawPolygon(forePolygonsX, forePolygonsY);
                        }
                        else
                        if(pInfo.material == 3)
                        {
                            pG.setColor(bandColorB);
                            pG.fillPolygon (forePolygonsX,forePolygonsY);
                            pG.setColor(bandColorC);
                            pG.drawPolygon(forePolygonsX, forePolygonsY);
                        }
                        else
                        if(pInfo.material == 4)
                        {
                            pG.setColor(bandColorA);
                            pG.fillPolygon (forePolygonsX,forePolygonsY);
                            pG.setColor(0x000000);
                            pG.drawPolygon(forePolygonsX, forePolygonsY);

                            // the player cannon with its gunner
                            if(pBody == playerBody )
                            {
                                // The cannon body carries material 4, so it is drawn here with its
                                // sprites on top. Zoomed in, it uses the far cannon sprite;
                                // otherwise the cannon sprite; if neither exists, the gunner is
                                // assembled from the gunner, effects, dust and wheel sprites.
                                pG.setColor(0xffffff);

                                int iEyePosX = scaleValue(aimX) - (sceneOffsetX >>4);
                                int iEyePosY = scaleValue(aimY) -  getSceneOffsetY();
                                if(!zoomedOut && ResourceManager.cannonFarSprite!=null)
                                {
                                    ResourceManager.cannonFarSprite.setPosition(iEyePosX, iEyePosY);
                                    ResourceManager.cannonFarSprite.paint(pGraphics);
                                }
                                else if(ResourceManager.cannonSprite!=null)
                                {
                                    ResourceManager.cannonSprite.setPosition(iEyePosX, iEyePosY);
                                    ResourceManager.cannonSprite.paint(pGraphics);

                                    effects.paint(pGraphics,1, (sceneOffsetX >> 4) + smokeOffsetX, getSceneOffsetY() + smokeOffsetY);
                                }
                                else
                                {
                                    if(bitDemoScreen > 0)
                                    {
                                        // Idle cycle: bitDemoScreen counts down while frame 0
                                        // shows. Then gunnerAnimStep runs from 0 to 28 showing
                                        // frame 2 - |step - 14| / 5: frame 0 at step 0, 1 at step
                                        // 9, 2 at step 14 and 0 again at 28. After that a new wait
                                        // starts.
                                        bitDemoScreen--;
                                        if(bitDemoScreen<=0)
                                        {
                                            gunnerAnimStep = 0;
                                        }

                                        ResourceManager.gunnerSprite.setFrame(0);
                                    }
                                    else
                                    {
                                        ResourceManager.gunnerSprite.setFrame(2 - Math.abs(gunnerAnimStep - 14)/5);
                                        if(gunnerAnimStep<28)
                                        {
                                            gunnerAnimStep++;
                                        }
                                        else
                                            resetGunnerAnimation();
                                    }

                                    ResourceManager.gunnerSprite.setPosition(iEyePosX, iEyePosY);
                                    ResourceManager.gunnerSprite.paint(pGraphics);

                                    effects.paint(pGraphics,1, (sceneOffsetX >> 4) + smokeOffsetX, getSceneOffsetY() + smokeOffsetY);

                                    // Dust and wheel frames cycle 0, 1, 2 from getTime modulo 9
                                    // divided by 3.
                                    ResourceManager.dustSprite.setFrame ((int) (GameCanvas2.getTime() % 9L) / 3 );
                                    ResourceManager.dustSprite.setPosition(iEyePosX - dustOffsetX, iEyePosY + ResourceManager.gunnerSprite.getHeight() + dustOffsetY );
                                    ResourceManager.dustSprite.paint(pGraphics);

                                    ResourceManager.wheelSprite.setFrame ((int) (GameCanvas2.getTime() % 9L) / 3 );
                                    ResourceManager.wheelSprite.setPosition(iEyePosX, iEyePosY + ResourceManager.gunnerSprite.getHeight());
                                    ResourceManager.wheelSprite.paint(pGraphics);
                                }
                            }
                        }
                        else
                        {
                            pG.setColor(colorShadeB);
                            pG.fillPolygon (forePolygonsX,forePolygonsY);
                            pG.setColor(colorDarkBlue);
                            pG.drawPolygon(forePolygonsX, forePolygonsY);
                        }
                    }
                }
            }
        }

        // ground
        pG.setColor(skyColor2);
        // Fills below groundTop, then draws the ground layer. The edge sprite goes at the right
        // camera limit converted to pixels, plus one screen width.
        pG.fillRect(0, groundTop -  getSceneOffsetY(), pG.getWidth(), pG.getHeight());
        ResourceManager.groundLayer.paint(pG, -(sceneOffsetX >> 4) -groundOffsetX,
            groundBaseY -  getSceneOffsetY());
        ResourceManager.groundEdge.setPosition(
        (scaleValue(cameraVelocityX) >> 4) - (sceneOffsetX >> 4) + pG.getWidth()
        ,groundTop -  getSceneOffsetY());
        ResourceManager.groundEdge.paint (pGraphics);

        effects.paint(pG,4, sceneOffsetX >> 4,  getSceneOffsetY());

    // draw firing power bar

        int currentY;
        int currYPos;

        currentY = ResourceManager.screenW;

        // The bar width uses 8-bit fixed point: firePower 7500 gives (7500 << 8) / 15000 = 128,
        // and 128 * 480 >> 8 = 240 pixels on a 480-wide screen.
        currYPos = (firePower << 8) / 15000 * currentY >> 8;

        // The bar sits right under the progress image in two coloured halves, with tick lines
        // every tenth of the screen width and a line along its bottom.
        int aimPosY_100 = progressImage4.getHeight();
        int healthbar_h2 = shotGauge60;

        int healthbarselector = healthbar_h2 / 2;
        int healthbarwidth = ResourceManager.screenW / 10;

        pG.setColor (16730368);
        pG.fillRect (0, aimPosY_100, currYPos , healthbarselector);

        pG.setColor (11353344);
        pG.fillRect (0, aimPosY_100 + healthbarselector, currYPos, healthbarselector);

        // progress borders
        pG.setColor(2232592);
        for(int i=0;i< ResourceManager.screenW;i+=healthbarwidth)
        {
            pG.drawLine(i , aimPosY_100, i, aimPosY_100 + healthbar_h2);
        }
        pG.getGraphics().setStrokeStyle(1);
        pG.drawLine(0, aimPosY_100 + healthbar_h2, ResourceManager.screenW, aimPosY_100 + healthbar_h2);

        pG.getGraphics().setStrokeStyle(0);

        // arrows pointing to enemies outside the screen
        for (int i = enemies.size() - 1; i >= 0; i--)
        {
            // Each off-screen enemy gets a red triangle pinned to the edge it lies beyond. Corner
            // cases combine left or right with top or bottom, and the top edge uses y 20.
            Body pBody = (Body) enemies.elementAt(i);
            if (!isVisible(pG, pBody))
            {
                boolean bLeft = false;
                boolean bRight = false;
                boolean bTop = false;
                boolean bBottom = false;
                int iPosX = scaleValue(pBody.getPosition().getX()) - (sceneOffsetX >> 4);
                int iPosY = scaleValue(pBody.getPosition().getY()) - getSceneOffsetY();
                int x = iPosX;
                int y = iPosY;
                if (iPosX < 0)
                {
                    x = 0;
                    bLeft = true;
                }
                if (iPosX > ResourceManager.screenW)
                {
                    x = pG.getWidth();
                    bRight = true;
                }
                if (iPosY < 0)
                {
                    y = 20;
                    bTop = true;
                }
                if (iPosY > ResourceManager.screenH)
                {
                    y = ResourceManager.screenH;
                    bBottom = true;
                }
                pG.setColor(0xff0000);
                if (bLeft)
                {
                    if (bTop)
                        pG.fillTriangle(x, y, x + 8, y, x + 8, y + 8);
                    else if (bBottom)
                        pG.fillTriangle(x, y, x, y - 8, x + 8, y);
                    else
                        pG.fillTriangle(x, y, x + 8, y - 8, x + 8, y + 8);
                }
                else if (bRight)
                {
                    if (bTop)
                        pG.fillTriangle(x, y, x, y + 8, x - 8, y);
                    else if (bBottom)
                        pG.fillTriangle(x, y - 8, x, y, x - 8, y);
                    else
                        pG.fillTriangle(x - 8, y - 8, x, y, x - 8, y + 8);
                }
                else if (bTop)
                {
                    pG.fillTriangle(x - 8, y + 8, x, y, x + 8, y + 8);
                }
                else if (bBottom)
                {
                    pG.fillTriangle(x - 8, y - 8, x + 8, y - 8, x, y);
                }
            }
        }

        // Rebuilds the HUD strip only when the score changed or a layout change marked it dirty.
        updateProgressImage(false);

        progressImage4.paint(pG,0,0);

        // display queued shots
        int aimPosRY_100 = ResourceManager.shotIcons.getWidth();

        int draw_sx = 1;
        int draw_sy = progressImage4.getHeight() + shotGauge60 + 2;

        // Shot icons sit 2 pixels under the power bar, in queue order up to the first empty slot.
        // The shot type minus 5 selects the icon frame, so type 5 is frame 0.
        for(int i=0;i<levelShots.length && levelShots[i] != 0;i++)
        {
            ResourceManager.shotIcons.setFrame(levelShots[i] - 5);

            ResourceManager.shotIcons.setPosition(draw_sx, draw_sy);

            ResourceManager.shotIcons.paint(pG);

            draw_sx += aimPosRY_100 + 1;
        }

        int i_y = draw_sy + (ResourceManager.shotIcons.getHeight() + 1);
        // pointerPressed reads controlsY to find the touch button row, so taps use the row from
        // the most recent paint.
        controlsY = i_y;

        if(mode == MODE_LOADLEVEL && MyApplication.touchScreen)
        {
            // display shooting angle
            ResourceManager.touchButtons.setFrame(playerAngle>-60?0:1);
            ResourceManager.touchButtons.setPosition(1,i_y);
            ResourceManager.touchButtons.paint(pGraphics);

            int i_dx = 1 + (ResourceManager.touchButtons.getWidth() + 1);

            if(activeShot2 != null)
            {
                Flags pInfo = (Flags) bodyInfo2.get(activeShot2);
                if(pInfo.type >= 6 && pInfo.type <= 18)
                {
                    // shot with a special action: blink
                    ResourceManager.touchButtons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
                }
                else
                    ResourceManager.touchButtons.setFrame(5);
            }
            else
                ResourceManager.touchButtons.setFrame(isShotRunning()?5:4);
            ResourceManager.touchButtons.setPosition(i_dx,i_y);
            ResourceManager.touchButtons.paint(pGraphics);

            i_dx += (ResourceManager.touchButtons.getWidth() + 1);

            ResourceManager.touchButtons.setFrame(playerAngle<-13?2:3);
            ResourceManager.touchButtons.setPosition(i_dx,i_y);
            ResourceManager.touchButtons.paint(pGraphics);
        }

        if(mode != MODE_LOADLEVEL)
        {
            return;
        }

        // Bottom bar of four slots, each one button wide, around the screen centre: arrows at -2
        // and +1 widths, with frame 2 for the look-ahead slot and frame 5 for the zoom slot
        // between them. pointerPressed uses the same slots.
        final int iFontHeight = ResourceManager.bottomButtons.getWidth();
        final int iButtonHeight = ResourceManager.bottomButtons.getHeight();

        final int iLeftX = ResourceManager.halfScreenW ;

        int iBitDemoScreen = ResourceManager.screenH - iButtonHeight;

        if(mode != MODE_LOADLEVEL)
        {
            return;
        }

        pGraphics.setClip(0 ,0, ResourceManager.screenW, ResourceManager.screenH);
        ResourceManager.bottomButtons.setFrame(2);
        ResourceManager.bottomButtons.setPosition(iLeftX - iFontHeight, iBitDemoScreen );
        ResourceManager.bottomButtons.paint(pGraphics);

        ResourceManager.bottomButtons.setFrame(5);
        ResourceManager.bottomButtons.setPosition(iLeftX, iBitDemoScreen );
        ResourceManager.bottomButtons.paint(pGraphics);

        if(!MyApplication.touchScreen)
        {
            // key hints
            ResourceManager.keyHints.setFrame(10);
            ResourceManager.keyHints.setPosition(iLeftX - iFontHeight , iBitDemoScreen + iButtonHeight - ResourceManager.keyHints.getHeight());
            ResourceManager.keyHints.paint(pGraphics);

            ResourceManager.keyHints.setFrame(11);
            ResourceManager.keyHints.setPosition(iLeftX, iBitDemoScreen + iButtonHeight - ResourceManager.keyHints.getHeight());
            ResourceManager.keyHints.paint(pGraphics);

        }
        // cursor controls display for touch devices
        if(MyApplication.touchScreen)
        {
            ResourceManager.touchArrows.setPosition(iLeftX - iFontHeight * 2, iBitDemoScreen );
            ResourceManager.touchArrows.setFlipped(false);
            ResourceManager.touchArrows.paint(pGraphics);

            ResourceManager.touchArrows.setPosition(iLeftX + iFontHeight, iBitDemoScreen );
            ResourceManager.touchArrows.setFlipped(true);
            ResourceManager.touchArrows.paint(pGraphics);

        }
    }

    // Pointer event
    // @param pX x location
    // @param pY y location
    public void pointerPressed(int pX,int pY)
    {
        // Taps mostly become GameAction presses, so keyPressed and update handle them like keys.
        // Nothing happens while a transition runs.
        if(ScreenManager.state != 0)
        {
            // ignore input while sliding
            return;
        }

        final GameAction pAction = GameCanvas2.getInstance().getDevice().getInput();

        switch (mode)
        {
            case MODE_STARTSCREEN:
            case MODE_HELP:
            case MODE_ENTERNAME:
            {
                if(mode != MODE_STARTSCREEN && mode != MODE_ENTERNAME)
                {
                    // In help on a touch screen, a tap while shotTimer is false rebuilds the help
                    // panel. That sets shotTimer again, so later taps fall through to the checks
                    // below.
                    if(mode == MODE_HELP && !shotTimer && MyApplication.touchScreen)
                    {
                        releaseGameSetResources2();
                        return;
                    }
                }
                else if(ResourceManager.isLeftSoftkeyHit(pX, pY))
                {
                    // The left softkey confirms only on the start and name screens; the right
                    // softkey sends BACK on all three.
                    pAction.press(GameAction.CONFIRM);
                    return;
                }
                if(ResourceManager.isRightSoftkeyHit(pX, pY))
                {
                    pAction.press(GameAction.BACK);
                    return;
                }

                // scroll arrows
                int iTriangleRange = ResourceManager.arrowImg.getWidth() <<1;
                // Hit area of the scroll arrows: within two arrow widths of arrowX horizontally,
                // and vertically from half an arrow height above each arrow to one and a half
                // heights below it. With a 20-pixel arrow, the up area runs from arrowUpY - 10 to
                // arrowUpY + 30.
                int iTouchRadius;
                if((iTouchRadius = Math.abs(pX - ResourceManager.arrowX)) > iTriangleRange)
                {
                    return;
                }

                final int iCenterX = ResourceManager.arrowImg.getHeight() / 2;

                if(pY >= ResourceManager.arrowUpY - iCenterX && pY <= ResourceManager.arrowUpY + iCenterX * 3 )
                {
                    // Presses key 50 or 56, which the scrolling code in update reads as held.
                    pAction.press(50);

                    ((GameCanvas2)app).requestRepaint();
                    return;
                }
                if(pY >= ResourceManager.arrowDownY - iCenterX  && pY <= ResourceManager.arrowDownY + iCenterX * 3)
                {
                    pAction.press(56);

                    ((GameCanvas2)app).requestRepaint();
                    return;
                }
                break;
            }
            case MODE_LOADLEVEL:
            {
                if(ResourceManager.isLeftSoftkeyHit(pX, pY))
                {
                    pAction.press(GameAction.CONFIRM);
                    return;
                }
                if(ResourceManager.isRightSoftkeyHit(pX, pY))
                {
                    pAction.press(GameAction.BACK);
                    return;
                }

                boolean isLefty = GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1;

                // angle and fire buttons
                if(pY >= controlsY && pY <= controlsY + ResourceManager.touchButtons.getHeight())
                {
                    // Touch row slots are touchButtons height plus 1 wide, starting at x 0. The
                    // codes sent depend on orientation so that, through keyPressed's remapping,
                    // the first slot lowers the angle, the second fires and the third raises the
                    // angle.
                    int iButtonSize = ResourceManager.touchButtons.getHeight() + 1;
                    if(pX <= iButtonSize)
                    {
                        pAction.press(isLefty ? 54 : 50);
                        return;
                    }
                    if(pX <= iButtonSize * 2)
                    {
                        pAction.press(53);
                        return;
                    }
                    if(pX <= iButtonSize * 3)
                    {
                        pAction.press(isLefty ? 52 : 56);
                        return;
                    }
                }

                // bottom buttons
                int iButtonWidth = ResourceManager.bottomButtons.getWidth();
                int iButtonHeight = ResourceManager.bottomButtons.getHeight();
                int iCenterX = ResourceManager.halfScreenW;
                // Taps above the bottom bar are ignored. The outer slots send codes that
                // keyPressed maps to panning left and right, and the inner slots toggle look-ahead
                // and zoom directly.
                if(pY < ResourceManager.screenH - iButtonHeight)
                {
                    return;
                }
                if(pX >= iCenterX - iButtonWidth * 2 && pX < iCenterX - iButtonWidth)
                {
                    pAction.press(isLefty ? 50 : 52);
                    return;
                }
                if(pX >= iCenterX - iButtonWidth && pX < iCenterX)
                {
                    lookAhead = !lookAhead;
                    return;
                }
                if(pX >= iCenterX && pX < iCenterX + iButtonWidth)
                {
                    toggleZoom();
                    return;
                }
                if(pX >= iCenterX + iButtonWidth && pX < iCenterX + iButtonWidth * 2)
                {
                    pAction.press(isLefty ? 56 : 54);
                    return;
                }
                break;
            }
            case MODE_MENU:
            case MODE_OPTIONS:
            {
                if(ResourceManager.isLeftSoftkeyHit(pX, pY))
                {
                    ((GameCanvas2)app).getDevice().getInput().press(GameAction.CONFIRM);
                    return;
                }

                if(ResourceManager.isRightSoftkeyHit(pX, pY))
                {
                    ((GameCanvas2)app).getDevice().getInput().press (GameAction.BACK);
                    return;
                }

                // check clicks on menu items
                if (menu.getItem(0).contains(pX, pY))
                {
                    // A tap inside the first item's area activates whichever item is currently
                    // selected; the arrows change the selection.
                    activateMenuItem(menu.getSelected());
                    return;
                }

                // don't receive action if outside triangles
                int iTriangleRange = ResourceManager.arrowImg.getWidth() <<1;
                int iTouchRadius;
                if((iTouchRadius = Math.abs(pX - ResourceManager.arrowX)) > iTriangleRange)
                {
                    return;
                }

                final int iCenterX = ResourceManager.arrowImg.getHeight() / 2;
                if(pY >= ResourceManager.arrowUpY - iCenterX && pY <= ResourceManager.arrowUpY + iCenterX * 3 )
                {
                    menu.selectPrevious();
                    return;
                }
                if(pY >= ResourceManager.arrowDownY - iCenterX  && pY <= ResourceManager.arrowDownY + iCenterX * 3)
                {
                    menu.selectNext();
                    return;
                }
                break;
            }
            case MODE_LEVELINTRO:
            case MODE_LEVELCOMPLETED:
            {
                if(ResourceManager.isLeftSoftkeyHit(pX, pY))
                {
                    pAction.press(GameAction.CONFIRM);
                    return;
                }

                if(ResourceManager.isRightSoftkeyHit(pX, pY))
                {
                    pAction.press(GameAction.BACK);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }


    // Releases keys.
    public void releaseKeys()
    {
        // Releases confirm, back and key codes 49 through 56.
        GameAction pAction;
        (pAction = GameCanvas2.getInstance().getDevice().getInput()).release(GameAction.CONFIRM);
        pAction.release(GameAction.BACK);
        pAction.release(49);
        pAction.release(50);
        pAction.release(51);
        pAction.release(52);
        pAction.release(53);
        pAction.release(54);
        pAction.release(55);
        pAction.release(56);
    }
    /**
     * Scales a world value by scale4 thousandths; for example 200 at a scale4 of 750 gives 150.
     */
    public int scaleValue(int pValue)
    {
        return pValue * scale4 / 1000;
    }
    private int getSceneOffsetY()
    {
        // Converts sceneOffsetYMin to pixels and adds fixed adjustments: orientation 1 adds
        // screenW - screenH, a 480 by 360 screen adds 80, and zooming in subtracts 138 (128 on 480
        // by 360). For example, -160 zoomed out on another screen size gives -10.
        int iOffset = sceneOffsetYMin >> 4;
        // shift up
        if(GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1)
            iOffset+= (ResourceManager.screenW - ResourceManager.screenH);

        if((ResourceManager.screenW == 480 && ResourceManager.screenH == 360))
        {
            iOffset += 80;
        }

        // shift down
        if (!zoomedOut)
        {
            iOffset -= 80;
            if((ResourceManager.screenW == 480 && ResourceManager.screenH == 360))
            {
                iOffset += 10; // scroll a bit up
            }
            iOffset -= 58;
        }

        return iOffset;
    }

    private int getSceneOffsetYMax()
    {
        // Vertical camera maximum: scene100, doubled while zoomed in, so -160 becomes -320 to
        // match toggleZoom's doubling.
        int iOffset = scene100;
        if(!zoomedOut)
            iOffset <<= 1;
        return iOffset;
    }
    // Launches a shot.
    // @param pType type of shot
    // @param pSize shot size
    // @param pStartPos starting position of current shot
    // @param pVelocity starting velocity of current shot
    private void fireShot(byte pType, int pSize, Vec2 pStartPos, Vec2 pVelocity)
    {

        // Creates a circle body of radius pSize / 2 with fixed mass, friction and restitution. It
        // adds the body to the World in collision group 2 with type pType, material 2 and health
        // 3000, and gives it a joint. The new body always becomes activeShot2 and its joint
        // becomes aimJoint, replacing the previous references.
        Polygon shape = null;
        Body newbody;

        System.out.println("vecAcceleration[" + pVelocity.getX() + ", " + pVelocity.getY());

        shape = Polygon.createCircle(pSize / 2);

        shape.setMass(50);
        shape.setFriction(60);
        shape.setRestitution(70);


        newbody = new Body(pStartPos,shape,true);

        newbody.setVelocity(pVelocity);

        newbody.setRotatable(false);

        world.addBody(newbody);

        activeShot2 = newbody;
        activeShot2.setCollisionGroup(2);

        final Flags pFlags = new Flags(this,"Shot",pType,(byte) 2);
        pFlags.health = 3000;

        bodyInfo2.put(newbody,pFlags);

        aimJoint = Joint.create(activeShot2, null, 4, 1, 1, 1, 1);

        world.addJoint(aimJoint);
    }
    // Explodes active shot into a ring of small shots.
    private void explodeShot()
    {
        // Marks the shot as exploding and fires 20 type 18 fragments of size 20 from its centre.
        // Each fragment's velocity is ScaleUtil.toFixed(200) * 20 along x, rotated by i *
        // (105414356 / 20). The original body, the joint saved before the loop and the body's
        // Flags are then removed. Each fireShot call makes its fragment the active shot, so
        // activeShot2 is cleared at the end.
        final Vec2 Pell,q;
        final int SHOOT_X=20;
        Flags pFlags;
        final Body pShot = activeShot2;
        final Joint pShotJoint = aimJoint;

        pFlags = (Flags) bodyInfo2.get(activeShot2);
        if(pFlags != null)
        {
            pFlags.health= -1;
        }
        Pell = Vec2.create(0, 0);
        q= activeShot2.toWorld(Pell);

        for (int i = 0; i < SHOOT_X; i++)
        {
            final Rotation r = Rotation.create(105414356/SHOOT_X*i);

            Vec2 qa;
            qa = new Vec2(ScaleUtil.toFixed(200), 0);

            qa.multiply(20);
            fireShot ((byte) 18 ,20, q,r.rotate(qa));

        }
        if(pShotJoint != null)
            world.removeJoint(pShotJoint);
        world.removeBody(pShot);
        bodyInfo2.remove(pShot);

        activeShot2 = null;

    }

    private void setScale(int pZoom)
    {
        System.out.println("setScale(" + pZoom + ")");

        // scale4 becomes baseScale * pZoom / 1000, for example 1500 * 500 / 1000 = 750, and the
        // ground positions follow: groundTop 150 and groundBaseY 142 at 750. Sprites are scaled by
        // pZoom; the cannon sprite only when no far-view sprite exists.
        int iScaleChange = baseScale * pZoom / 1000;

        scale4 = iScaleChange;

        groundTop = scaleValue(200);

        groundOffsetX = 100;
        groundBaseY = scaleValue(190);

        ResourceManager.enemySprite.setScale ( pZoom, pZoom);
        if(ResourceManager.cannonSprite != null && ResourceManager.cannonFarSprite == null)
            ResourceManager.cannonSprite.setScale ( pZoom, pZoom);
        ResourceManager.explosionSprite.setScale (  pZoom, pZoom);
        ResourceManager.shotExplosionSprite.setScale (  pZoom, pZoom);
        ResourceManager.woodDebrisSprite.setScale (  pZoom, pZoom);
        ResourceManager.stoneDebrisSprite.setScale (  pZoom, pZoom);

        ResourceManager.groundEdge.setScale (  pZoom, pZoom);

        ResourceManager.groundLayer.setScale (  pZoom, pZoom);
    }


    // Resets entire game and loads the current level.
    private void resetGame()
    {
        // Rebuilds the World for the current skin and scene from "/s" + skin + "l" + scene +
        // ".dat", for example /s2l5.dat. During loading, mode is held at 0 and the orientation at
        // 1, and both are restored afterwards.
        Log.enter(100, "ScreenGame", "resetGame()");
        int pbMode = mode;
        mode = 0;
        MyApplication.resetting = true;

        // The 2000 here is the pause that update counts down before a result panel opens.
        levelEndDelay = 2000L;
        int iOrientation = GameCanvas2.getInstance().getDevice().getScreen().getOrientation();

        levelScore3 = 0;

        progressDirty3 = true;

        resetGunnerAnimation();

        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(1);

        calculateResolutionVars();

        int iScene = ResourceManager.sceneIndex;

        Log.enter(100, "ScreenGame", "loadLevel()");
        Display2 pLoader = GameCanvas2.getInstance().getDevice().getResources();
        StringBuffer buffer = new StringBuffer();
        buffer.append("/s");
        buffer.append(ResourceManager.skinIndex);
        buffer.append("l");
        buffer.append(iScene);
        buffer.append(".dat");
        String sFileName = buffer.toString();

        enemies.removeAllElements();
        world = new World();
        world.setIterations(100);

        // ground line
        Ground pGround = new Ground();
        // Ground line at y 200 from x 0 to 1000, with restitution 100; the World runs 100
        // iterations per step.
        pGround.set(Vec2.create(0, 200), Vec2.create(1000, 200), (short) 1);
        world.addGround(pGround);
        pGround.getShape().setRestitution(100);

        effects.settings = EffectSettings.create(195);
        effects.reset();
        // baseScale must be set before setScale, which derives scale4 from it. With colorPink at
        // 480 it is 1500.
        baseScale = colorPink * 1000 / 320;
        setScale(1000);
        activeShot2 = null;
        System.gc();

        // player cannon
        Polygon pCanonShape = Polygon.createBox(45, 25);
        // The cannon is a 45 by 25 box at (22, 172), immovable, with Flags type 2 and material 4.
        // It therefore never counts as a shot, and paintGame draws it with the material 4 colours
        // and the cannon sprites.
        pCanonShape.setMass(1000);
        pCanonShape.setFriction(0);
        pCanonShape.setRestitution(0);
        aimX = 0 - hScoreBoardPadding;
        aimY = 160 - uiHPadding;
        playerAngle = -45;
        Body pCanon = new Body(Vec2.create(22, 172), pCanonShape, true);
        pCanon.setMovable(false);
        pCanon.setRotation(playerAngle);
        world.addBody(pCanon);
        playerBody = pCanon;
        bodyInfo2.put(pCanon, new Flags(this, "Player canon", (byte) 2, (byte) 4));
        // Registers this screen for contact callbacks, which drive damage through onContact.
        world.setContactListener(this);

        if (!Display2.exists(sFileName))
        {
            System.out.println("loadLevel(\"" + sFileName + "\") : file not found");
        }
        else
        {
            DataStream pStream = pLoader.openStream(sFileName);
            // File layout: a body count byte; per body, type and material bytes, a health short, a
            // point count byte with int pairs, density, elasticity and damping ints, dynamic and
            // rotatable booleans, then angle, x and y ints. After the bodies come the back and
            // front decor lists, the reference score int and ten shot bytes.
            bodyCount3 = pStream.readByte();
            System.out.println("iDrawBodyCount: " + bodyCount3);
            for (int i = 0; i < bodyCount3; i++)
            {
                byte bType = pStream.readByte();
                byte bMaterial = pStream.readByte();
                short iHealth = pStream.readShort();
                Flags pInfo = new Flags(this, "", bType, bMaterial);
                pInfo.health = iHealth;

                Vec2[] pPoints = new Vec2[pStream.readByte()];
                for (int j = 0; j < pPoints.length; j++)
                {
                    pPoints[j] = new Vec2();
                    pPoints[j].x = pStream.readInt();
                    pPoints[j].y = pStream.readInt();
                }
                Polygon pShape = new Polygon(pPoints);
                pShape.setDensity(pStream.readInt());
                pShape.setElasticity(pStream.readInt());
                pShape.setDamping(pStream.readInt());
                pShape.computeMass();

                boolean bDynamic = pStream.readBoolean();
                boolean bRotatable = pStream.readBoolean();
                int iAngle = pStream.readInt();
                int iPosX = pStream.readInt();
                int iPosY = pStream.readInt();

                Body pBody = new Body(new Vec2(iPosX, iPosY), pShape, bDynamic);
                pBody.setAngle(iAngle);
                pBody.setRotatable(bRotatable);
                world.addBody(pBody);
                bodyInfo2.put(pBody, pInfo);
                if (bType == 4)
                {
                    enemies.addElement(pBody);
                }
            }

            Log.info(100, "ScreenGame", "loading decors)");
            shotQueue2.removeAllElements();
            byte iBackCount = pStream.readByte();
            for (int i = 0; i < iBackCount; i++)
            {
                // Each decor entry is a name, x, y and a mirrored flag. Entries whose image fails
                // to load are still read, so the stream stays aligned.
                Image pImage = ResourceManager.loadDecor(0, pStream.readString());
                int iPosX = pStream.readInt();
                int iPosY = pStream.readInt();
                boolean bMirrored = pStream.readBoolean();
                if (pImage != null)
                {
                    AnimatedImage pDecor = new AnimatedImage(pImage, 1, 1);
                    pDecor.setReferencePoint(pDecor.getWidth() / 2, pDecor.getHeight() / 2);
                    pDecor.setMirrored(bMirrored);
                    pDecor.setPosition(iPosX, iPosY);
                    shotQueue2.addElement(pDecor);
                }
            }

            maxLevelScore2.removeAllElements();
            byte iFrontCount = pStream.readByte();
            for (int i = 0; i < iFrontCount; i++)
            {
                Image pImage = ResourceManager.loadDecor(1, pStream.readString());
                int iPosX = pStream.readInt();
                int iPosY = pStream.readInt();
                boolean bMirrored = pStream.readBoolean();
                if (pImage != null)
                {
                    AnimatedImage pDecor = new AnimatedImage(pImage, 1, 1);
                    pDecor.setReferencePoint(pDecor.getWidth() / 2, pDecor.getHeight() / 2);
                    pDecor.setMirrored(bMirrored);
                    pDecor.setPosition(iPosX, iPosY);
                    maxLevelScore2.addElement(pDecor);
                }
            }

            aimAngle2 = pStream.readInt();
            System.out.println("iMaxLevelScore: " + aimAngle2);
            // Shot bytes are stored last slot first, so the file's final byte becomes
            // levelShots[0], the first shot fired.
            for (int i = levelShots.length - 1; i >= 0; i--)
            {
                levelShots[i] = pStream.readByte();
                System.out.println("abLevelShots[" + i + "]: " + levelShots[i]);
            }
            pStream.close();
            System.gc();
            Log.leave(100, "ScreenGame", "loadLevel()");
        }

        // Gives each enemy a joint with the same Joint.create arguments fireShot uses for shots.
        createContactsForEnemies();

        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(iOrientation);

        calculateResolutionVars();

        // The camera starts at the left and vertical limits; calculateResolutionVars has just
        // reset sceneOffsetYMin as well.
        sceneOffsetX = scale2;
        sceneOffsetYMin = scene100;

        // reset firing
        firing2 = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;

        firePower = 0;

        // reapply the current zoom
        if (!zoomedOut)
        {
            // Reapplies the zoom: marking zoomed out and toggling once sets scale 500 and doubles
            // the vertical offset again.
            zoomedOut = true;
            toggleZoom();
        }
        MyApplication.resetting = false;

        progressDirty3 = true;

        // Marks and redraws the HUD so it shows the reset score of 0.
        updateProgressImage(false);

        // restore mode
        mode = pbMode;
        Log.leave(100, "ScreenGame", "resetGame()");
    }
    private void resetGunnerAnimation()
    {
        // Idle wait of 70 plus 20 times MathUtil.random(5) paint frames before the next gunner
        // animation.
        bitDemoScreen = 70 + MathUtil.random(5) * 20;
    }

    // Calculates values according to the screen resolution.
    private void calculateResolutionVars()
    {
        Log.enter(100, "ScreenGame", "calculateResolutionVars()");
        // Recomputes the ResourceManager layout and sets fixed HUD, sprite and camera values; only
        // the background and hills bases vary, per skin. It resets sceneOffsetYMin to scene100, so
        // every caller loses the vertical camera position.
        ResourceManager.calculateLayout();
        hScoreBoardPadding = 15;
        uiHPadding = 40;

        smokeOffsetX = 14;
        smokeOffsetY = 4;
        dustOffsetX = 8;
        dustOffsetY = 3;

        groundLevel = 10;
        shotGauge50 = 6;

        ui_100 = 10;
        shotGauge35 = 6;

        shotGauge60 = 14;

        colorPink = 480;

        uiVPadding = 110;
        cameraPadding = 210;

        if(ResourceManager.skinIndex==2)
        {
            uiVPadding = 130;
            cameraPadding = 50;
        }
        if(ResourceManager.skinIndex==3)
        {
            uiVPadding = 105;
            cameraPadding = 60;
        }

        uiVPadding += 60;

        scale2 = -704;
        scene100 = -160;

        sceneOffsetYMin = scene100;

        Log.info( 100, "ScreenGame", "iSceneOffsetYMax = " + (scene100 >> 4));
        Log.leave(100, "ScreenGame", "calculateResolutionVars()");
    }

    // Redraws the score bar image if it has changed.
    private void updateProgressImage(boolean pUpdateTimer)
    {
        // Returns at once unless marked dirty. Otherwise it creates the strip on first use (screen
        // width by progress bar height), tiles frame 1 across it with frames 0 and 2 as end caps,
        // draws the score right-aligned and the stars, and clears the flag.
        if(!progressDirty3)
        {
            return;
        }
        Log.enter(100, "ScreenGame", "updateProgressImage()");
        if(progressImage4 == null)
        {
            progressImage4 = new Image(ResourceManager.screenW, ResourceManager.progressBarImg.getHeight());
        }
        System.out.println("updateProgressImage()");
        final Graphics2 pGraphics = progressImage4.getGraphics();

        pGraphics.setClip(0 ,0, pGraphics.getWidth(), pGraphics.getHeight());

        final int i_progress_barx =  ResourceManager.progressBarImg.getWidth();
        ResourceManager.progressBarImg.setFrame(1);
        final int i_progress_bar2x = 0;

        for(int i=0;i<ResourceManager.screenW;i+=i_progress_barx)
        {
            ResourceManager.progressBarImg.setPosition(i ,i_progress_bar2x );

            ResourceManager.progressBarImg.paint(pGraphics);
        }

        ResourceManager.progressBarImg.setFrame(0);
        ResourceManager.progressBarImg.setPosition(0, 0 );

        ResourceManager.progressBarImg.paint(pGraphics);

        ResourceManager.progressBarImg.setFrame(2);
        ResourceManager.progressBarImg.setPosition(ResourceManager.screenW -  i_progress_barx, i_progress_bar2x );

        ResourceManager.progressBarImg.paint(pGraphics);

        final StringBuffer scoreString = new StringBuffer();

        scoreString.append(levelScore3);
        // Pads the score to six digits, so 1234 is drawn as 001234.
        while (scoreString.length() < 6)
        {
            scoreString.insert(0, '0');
        }

        int iTextWidth = ScreenMenu2.stringWidth(scoreString.toString());
        ScreenMenu2.drawString(pGraphics, pGraphics.getWidth() - iTextWidth - ui_100, shotGauge35, scoreString.toString());

        int iOffsetX = groundLevel;
        int iOffsetY = shotGauge50;

        int iStars;
        // Star count from MathUtil.ratio against the reference score, with negative results or
        // values above 3 shown as 3. Unlike the saved stars, 0 is drawn as no stars.
        if ((iStars = MathUtil.ratio (levelScore3, aimAngle2, 3)) < 0) iStars = 3;

        if (iStars > 3) iStars = 3;

        for (int i = 0; i < iStars; i++)
        {
            ResourceManager.starImg.paint(pGraphics, iOffsetX, iOffsetY);

            iOffsetX += ResourceManager.starImg.getImageWidth();
        }
        progressDirty3 = false;
        Log.leave(100, "ScreenGame", "updateProgressImage()");
    }
    // Creates physical constraint for enemy bodies.
    private void createContactsForEnemies()
    {
        Log.enter(100, "ScreenGame", "createContactsForEnemies()");

        for (int i = enemies.size() - 1; i >= 0; i--)
        {
            Body pBody;
            Joint pJoint = Joint.create ( pBody = (Body) enemies.elementAt(i),null, 4, 1 , 1 ,  1 ,1 );

            world.addJoint(pJoint);
        }
        Log.leave(100, "ScreenGame", "createContactsForEnemies()");
    }

    // Gets whether the body is inside the visible area.
    // @param pG graphics context
    // @param pBody body reference
    private boolean isVisible(Graphics2 pG,final Body pBody)
    {
        // Bounding-circle test in pixels: the body's scaled position, plus or minus its scaled
        // bounding radius, must overlap the camera rectangle of the graphics size.
        final Vec2 bodyPos = pBody.getPosition();
        int bodyPosX = scaleValue(bodyPos.getX());
        int bodyPosY = scaleValue(bodyPos.getY());
        int iScaledRadius = scaleValue(ScaleUtil.toInt (pBody.getShape().getBoundingRadius()));

        if(bodyPosX + iScaledRadius < sceneOffsetX >> 4) return false; // x
        if(bodyPosY + iScaledRadius <  getSceneOffsetY()) return false; // y

        if(bodyPosX - iScaledRadius > (sceneOffsetX >> 4) + pG.getWidth())  return false; // x
        if(bodyPosY - iScaledRadius >  getSceneOffsetY() + pG.getHeight())  return false; // y

        return true;
    }

    // Applies damage to the body and adds the score.
    // @param pBody damaged body
    // @param i_damage amount of health points that will be destroyed
    private void damageBody(final Body pBody, int i_damage)
    {
        final Flags pInfo;

        // Ignores bodies with no Flags and bodies already exploding. Hits above 600 spawn
        // material-coloured particles and are cut to a third for material 2 and a fifth for
        // material 3, so a hit of exactly 600 on material 2 takes full damage.
        pInfo = (Flags) bodyInfo2.get(pBody);

        if(pInfo == null)
        {
            return;
        }

        // already destroyed
        if(pInfo.health < 0)
        {
            return;
        }

        int iParticlesX = pBody.getPosition().getX();
        int iParticlesY = pBody.getPosition().getY();

        if(i_damage > 600)
        {
            switch (pInfo.material)
            {
                case 1:
                    effects.explode(iParticlesX,iParticlesY,colorOrange);
                    break;

                case 2:
                    i_damage /=3;

                    effects.explode(iParticlesX,iParticlesY,colorShadeB);
                    break;

                case 3:
                    i_damage /=5;

                    effects.explode(iParticlesX,iParticlesY,bandColorB);
                    break;
                default:
                    break;
            }
        }

        // Vibration length is the damage after material reduction, divided by 8.
        SoundManager.vibrate(i_damage/8);

        pInfo.health -= i_damage;

        // The score is a tenth of the damage dealt, plus 5000 for a destroyed enemy. Example: an
        // impulse of 900 on a material 1 body with 200 health leaves it at -700 and destroys it,
        // scoring 90, or 5090 if it is an enemy.
        i_damage /= 10;

        if(pInfo.health <= 0)
        {
            // destroy body
            pInfo.health = -1;
            if(pBody == activeShot2)
            {
                activeShot2 = null;
            }

            // Destroyed bodies stop moving and colliding, and their health of -1 starts the
            // explosion in paintGame.
            pBody.setMovable(false);
            pBody.setCollidable(false);


            if(pInfo.type == 4)
            {
                // bonus for a killed enemy
                i_damage += 5000;
                enemies.removeElement(pBody);
            }
        }

        levelScore3 += i_damage;

        progressDirty3 = true;
    }
    // Explodes the active shot on impact if it is a burst shot.
    // @param pBody hit body
    private void checkSpecialShot(final Body pBody)
    {

        // Only the active shot bursts on impact, and only when its type is 8.
        if(pBody != activeShot2)
        {
            return;
        }

        final Flags pInfo;

        pInfo = (Flags) bodyInfo2.get(pBody);

        if(pInfo == null)
        {
            return;
        }

        if(pInfo.type == 8)
        {
            explodeShot();
        }
    }
    /**
     * Ignores contacts involving the cannon and impulses below 500. When either body moves at
     * speed 12 or more, both take the same impulse as damage before material reduction, and a type
     * 8 active shot bursts.
     */
    public void onContact(Joint pJoint,Object pEvent)
    {
        final Contact c = (Contact) pEvent;
        final Body pBodyB,pBodyA;

        pBodyA = c.getBodyA();
        pBodyB = c.getBodyB();

        int collisionImpact;
        if(pBodyA != playerBody &&
            pBodyB != playerBody &&
            (collisionImpact = ScaleUtil.toInt (c.getImpulse())) >= 500)
        {
            final Vec2 velocity,velocity2;

            velocity = pBodyA.getVelocity();
            velocity2 = pBodyB.getVelocity();

            final int velocity1x,velocity2x;

            velocity1x = ScaleUtil.toInt (velocity.length());
            velocity2x = ScaleUtil.toInt (velocity2.length());

            // only fast moving bodies cause damage
            if(velocity1x >= 12 || velocity2x >= 12)
            {
                damageBody(pBodyA, collisionImpact );
                damageBody(pBodyB, collisionImpact);
                checkSpecialShot(pBodyA);
                checkSpecialShot(pBodyB);
            }
        }
    }
    public void activateMenuItem(int pCode)
    {
        // Pause menu codes: 0 returns to play, 1 reloads the level and returns, 2 opens help, 3
        // options, and 4 goes to MODE_ENDGAME; each goes through nextMode and a close transition.
        // In options, the code's parity picks sound or vibration.
        switch (mode)
        {
            case MODE_MENU:
            {
                switch (pCode)
                {
                    case 0:
                        nextMode = MODE_LOADLEVEL;
                        ScreenManager.close(this);
                        return;

                    case 1:
                    {
                        resetGame();
                        nextMode = MODE_LOADLEVEL;
                        ScreenManager.close(this);
                        return;
                    }
                    case 2:
                        nextMode = MODE_HELP;
                        ScreenManager.close(this);
                        return;

                    case 3:
                        nextMode = MODE_OPTIONS;
                        ScreenManager.close(this);
                        return;
                    case 4:
                        nextMode = MODE_ENDGAME;
                        ScreenManager.close(this);
                        break;
                    default:
                        break;
                }
                return;
            }

            case MODE_OPTIONS:
            {
                Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + pCode + ")");
                switch (pCode % 2)
                {
                    case 0:
                        // The assignment flips soundOn, and the new value decides whether music
                        // starts or stops. Settings are saved only when the options panel is
                        // confirmed.
                        if(GameData.soundOn = !GameData.soundOn)
                        {
                            SoundManager.play();
                            break;
                        }
                        SoundManager.stop();
                        break;

                    case 1:
                        GameData.vibrationOn =
                            !GameData.vibrationOn;

                        break;
                    default:
                        break;
                }

                ((GameCanvas2)app).requestRepaint();
                Log.leave(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;
            }
            default:
                break;
        }
    }

    public void paintMenuItem(Graphics2 pG, MenuItem pItem, boolean pFocused)
    {
        // Item 0 draws the panel, sized per mode. Then every item is clipped to the panel and
        // drawn: sliding icons for the pause and options menus, and the victory image for result
        // panels. iMaxItemHeight is the margin clipped off above and below when scroll arrows
        // show.
        int iMaxItemHeight =  ResourceManager.arrowImg.getHeight() + (ResourceManager.tableImg.getHeight() / 4);
        boolean bSlide = mode == MODE_LEVELINTRO ||
            mode == MODE_LEVELCOMPLETED ||
            mode == MODE_HELP ||
            mode == MODE_STARTSCREEN ||
            mode == MODE_ENTERNAME;

        boolean bTop= !bSlide, bBottom= !bSlide;

        if (pItem.index == 0)
        {
            int activeHeight;
            activeHeight = ResourceManager.screenH - (ResourceManager.tableImg.getHeight() << 1);
            if (mode == MODE_HELP) activeHeight = ResourceManager.screenH;

            // The panel is at least two and a half table heights tall, for example 100 pixels for
            // a 40-pixel table.
            if(activeHeight < (ResourceManager.tableImg.getHeight() / 2) * 5)
            {
                activeHeight = (ResourceManager.tableImg.getHeight() / 2) * 5;
            }

            if ((mode == MODE_STARTSCREEN || mode == MODE_ENTERNAME) && activeHeight > playerAngle2 + ResourceManager.tableImg.getHeight())
            {
                // Intro and name panels shrink to the text height plus one table height when that
                // is smaller.
                activeHeight = playerAngle2 + ResourceManager.tableImg.getHeight();
            }

            if (bSlide)
            {
                if (mode != MODE_HELP && mode != MODE_STARTSCREEN && mode != MODE_ENTERNAME)
                {
                    // Result panels use twice the victory image height plus the margin.
                    activeHeight = (ResourceManager.victoryImg.getHeight() << 1) + iMaxItemHeight;
                }
                else
                {
                    // Text panels show the top arrow when scrolled down and the bottom arrow while
                    // more text lies below.
                    bTop = ResourceManager.panelHeight < 0;
                    bBottom = ResourceManager.panelHeight > activeHeight - ResourceManager.panelContentHeight;
                }
            }

            int iTempSliderHeight = activeHeight;
            if (ScreenManager.state != 0)
            {
                // During a transition, the panel grows from 2 pixels toward its full height with
                // the ScreenManager progress.
                iTempSliderHeight = 2 + MathUtil.proportion( ScreenManager.progress,  ScreenManager.duration, activeHeight - 2);
            }

            ResourceManager.paintPanel(pG, iTempSliderHeight, ScreenManager.state != 0, !bSlide, bTop, bBottom, false, false);
        }

        final int iFont4 = 0;

        if (!bTop && !bBottom && (mode == MODE_STARTSCREEN || mode == MODE_ENTERNAME))
        {
            pG.setClip(iFont4, ResourceManager.panelTop, ResourceManager.screenW, ResourceManager.panelViewHeight);
        }
        else
        {
            pG.setClip(iFont4, ResourceManager.panelTop + iMaxItemHeight, ResourceManager.screenW, ResourceManager.panelViewHeight - (iMaxItemHeight << 1));
        }

        if (mode != MODE_HELP && mode != MODE_STARTSCREEN && mode != MODE_ENTERNAME)
        {
            if (mode != MODE_LEVELINTRO && mode != MODE_LEVELCOMPLETED)
            {
                // slide the item between the previous and the selected position
                int cmpOffset = ((ResourceManager.screenH - pItem.height) / 2) - menu.getItem(menu.selectedIndex).y;
                // Slides items between the previously selected and the selected position.
                // cmpOffset centres the selected item, and offset is the jump; a jump beyond one
                // item height, as when wrapping, becomes one height the other way. Moving down by
                // one 40-pixel item gives an offset of -40, and offsetY runs from cmpOffset + 40
                // to cmpOffset as scrollStep reaches maxScroll.
                int offset = (((ResourceManager.screenH - pItem.height) / 2) - menu.getItem(menu.lastIndex).y);

                offset = cmpOffset - offset;
                if (offset < -pItem.height)
                    offset = pItem.height;
                if (offset > pItem.height)
                    offset = -pItem.height;

                pItem.offsetY = cmpOffset - offset + MathUtil.proportion( menu.scrollStep,   Menu.maxScroll, offset);

                AnimatedImage pItemBorder = ResourceManager.gameIcons;
                if (mode == MODE_OPTIONS )  pItemBorder = ResourceManager.optionsIcons;

                if (pItem.index == 0 && pFocused)
                {
                    // The focused first item gets a top border one item above it, using frame
                    // (itemCount - 1) * 2. The focused last item gets a bottom border below it,
                    // using frame 0.
                    pItemBorder.setFrame((menu.itemCount - 1) << 1);
                    pItemBorder.setPosition(iFont4 + pItem.x, pItem.getDrawY() - pItem.height);
                    pItemBorder.paint( pG);
                }

                if (pItem.index == menu.itemCount - 1 && pFocused)
                {
                    pItemBorder.setFrame( 0);
                    pItemBorder.setPosition(iFont4 + pItem.x, pItem.getDrawY()+ pItem.height);
                    pItemBorder.paint( pG);
                }

                // Item frames are index * 2, plus 1 when focused. Options items add a checkbox to
                // the right, showing frame 0 when the setting is on.
                pItemBorder.setFrame((pItem.index << 1) + (pFocused? 1: 0));
                pItemBorder.setPosition(iFont4 + pItem.x, pItem.getDrawY());
                pItemBorder.paint(pG);

                if (mode == MODE_OPTIONS )
                {
                    if (pItem.index %2== 0)
                        ResourceManager.checkboxImg.setFrame (
                        GameData.soundOn ?0 : 1
                         );
                    else
                         ResourceManager.checkboxImg.setFrame (
                        GameData.vibrationOn?0:1
                         );

                    ResourceManager.checkboxImg.setPosition ( iFont4 + pItem.x +  pItem.width, pItem.getDrawY());
                    ResourceManager.checkboxImg.paint ( pG);
                }

                return;
            }
            // Result panels draw victoryImg frame 1 for success and frame 0 for failure.
            ResourceManager.victoryImg.setFrame (mode == MODE_LEVELINTRO ? 1 : 0);
            ResourceManager.victoryImg.setPosition( iFont4 + pItem.x, pItem.getDrawY());
            ResourceManager.victoryImg.paint ( pG);
            return;
        }
    }

    // Called when the screen transition has finished; switches to the next mode.
    public void onTransitionFinished()
    {
        // Commits nextMode and builds what the new mode shows; MODE_LOADLEVEL needs nothing. When
        // returning to the pause menu from help or options, that item is selected again.
        int currentMode = mode;
        int gotoMode = nextMode;

        mode = gotoMode;

        // returning to menu
        if (mode ==MODE_MENU )
        {
            releaseMenuResources2();

            switch (currentMode)
            {
                case MODE_HELP:
                    menu.setSelected(2);
                    break;
                case MODE_OPTIONS:
                    menu.setSelected(3);
                    return;
                default:
                    break;
            }
            return;
        }
        else
        if (mode == MODE_ENTERNAME)
        {
            loadDefaultLevel();

            return;
        }
        else
        if (mode == MODE_STARTSCREEN)
        {
            calculateTextHeight();

            return;
        }
        else
        if (mode == MODE_OPTIONS)
        {
            loadCommonGameResources2();

            return;
        }
        else
        if (mode == MODE_HELP)
        {
            // show help text
            releaseGameSetResources2();

            return;
        }
        else
        if (mode == MODE_ENDGAME)
        {
            if(!ResourceManager.fixedOrientation)
            {
                GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                calculateResolutionVars();

            }
            (MyApplication.menuScreen = new ScreenMenu3()).returning = true;
            // End of game: unless the orientation is fixed, it restores orientation 0. It then
            // hands over to a new menu screen, marked as returning and as completed when scene 21
            // was reached, drops this screen, stops sound, frees the game resources and sets mode
            // to 0 so further calls do nothing.
            MyApplication.menuScreen.gameCompleted = ResourceManager.sceneIndex == 21;
            MyApplication.currentScreen = MyApplication.menuScreen;
            MyApplication.gameScreen = null;

            SoundManager.stop();

            ResourceManager.releaseGameResources();

            ResourceManager.releaseGameGraphics();

            mode = 0;

        }
    }

    public void onPause()
    {
        // Stops sound and pauses; the pause takes effect only during play.
        Log.enter( 0, "ScreenGame", "onPause()" );

        SoundManager.stop();
        pauseGame(true);

        Log.leave( 0, "ScreenGame", "onPause()" );
    }

    public void onResume()
    {
        Log.enter( 0, "ScreenGame", "onResume()" );

        // Restarts sound playback without changing mode, so a game paused by onPause stays in the
        // menu.
        SoundManager.play();

        Log.leave( 0, "ScreenGame", "onResume()" );
    }

    public void onSizeChanged()
    {
        // Forces orientation 0, recomputes the layout and rebuilds the current overlay at the new
        // size, then recreates the HUD strip.
        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);

        calculateResolutionVars();

        switch (mode)
        {
            case MODE_STARTSCREEN:
                calculateTextHeight();
                break;
            case MODE_MENU:
                releaseMenuResources2();
                break;
            case MODE_LEVELINTRO:
                releaseCommonGameResources();
                break;
            case MODE_LEVELCOMPLETED:
                loadGameSetResources2();
                break;
            case MODE_OPTIONS:
                loadCommonGameResources2();
                break;
            case MODE_ENTERNAME:
                loadDefaultLevel();
                break;
            default:
                break;
        }

        progressImage4 = null;

        progressDirty3 = true;

        updateProgressImage(false);
    }
}
