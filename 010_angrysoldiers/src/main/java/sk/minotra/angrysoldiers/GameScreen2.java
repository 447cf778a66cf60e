/*
 * Runs one level of a cannon-and-ball game as a screen driven by the int mode, which update,
 * keyPressed, pointerPressed and paint each switch on. Mode 1 loads the assets and calls
 * resetGame, which rebuilds world from a level file and tags each body with Flags in bodyInfo2. In
 * mode 3 the keys set held flags that update turns into aim, camera pan and shot charge, and the
 * a(event, param) callback feeds applyDamage for damage and score. Update also retires spent shots
 * and, once shotTimer runs out, opens the success or failure banner. Menus, banners and text
 * screens change through nextMode, Transition.close and transitionFinished, and paintScene draws
 * the scene under a HUD cached in progressImage4.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import simple.core.GameCanvas2;
import simple.debug.Log;
import app.screen.Graphics2;
import app.screen.Image;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.io.DataReader;
import simple.io.ResourceLoader;
import simple.sprite.AnimatedImage;

public final class GameScreen2 implements a.a.a.g, GameScreen, Listener, MenuListener, GameResources {
    /**
     * Current screen state read by every switch in this class: 0 during resetGame and after
     * leaving, 1 loading, 2 level intro text, 3 play, 4 pause menu, 5 success banner, 6 failure
     * banner, 7 leaving for the menu screen, 8 instructions, 9 options, 10 sound prompt.
     */
    private int mode;

    /**
     * Mode to enter when the running transition ends; transitionFinished copies it into mode and
     * builds that mode's menu or text.
     */
    private int nextMode;

    private MyApplication app;

    private Menu menu;

    /**
     * Set by a fire key press when no shot is active or in flight; while it is set, update raises
     * power each frame, and the key release launches the ball and clears the flag.
     */
    private boolean firing;

    /**
     * movingLeft and movingRight are held-key flags that step aimAngle2 by one per update toward
     * -60 or -13; keyReleased clears all four movement flags on any release in play.
     */
    private boolean movingLeft;

    private boolean movingRight;

    /**
     * aimingUp and aimingDown steer cameraVelocityX, not the aim: up accelerates the camera left
     * by 7 per frame and down accelerates it right, each capped at 100 in magnitude.
     */
    private boolean aimingUp;

    private boolean aimingDown;

    private Random random;

    private Particles effects;

    /**
     * Replaced by a fresh a.a.a.c on each loadLevel; update calls its b() once per play frame, and
     * paintScene reads the body count and array from its c() and d().
     */
    private a.a.a.c world;

    /**
     * The cannon body; the a(event, param) callback ignores any pair that includes it, and its
     * corners from e() give the launch points in keyReleased.
     */
    private a.a.a.b_2 playerBody;

    /**
     * bodyCount3 and bodies mirror world.c() and world.d(); they are refreshed in paintScene and
     * after each removal in removeFinishedBodies.
     */
    private int bodyCount3;

    private a.a.a.b_2[] bodies;

    /**
     * Most recent a.a.a.h built by fireBall; update passes it to world.a and drops it once the
     * active shot is retired.
     */
    private a.a.a.h aimJoint;

    /**
     * Maps each body to its Flags (type, material, health, fadeTime). Bodies missing from the map
     * are skipped by damage, retirement and shot counting. Type 4 marks enemies, and type 5 or
     * above marks shots, which isShotInFlight and the ammo icon frame (type minus 5) rely on.
     */
    private Hashtable bodyInfo2;

    /**
     * Live enemy bodies, which are the type 4 bodies from the level file; applyDamage removes an
     * enemy when its health runs out, and an empty vector is the win condition.
     */
    private Vector enemies;

    /**
     * Colour filled from groundBaseY downward in paintScene; loading replaces the per-world value
     * with a pixel sampled from the sky image.
     */
    private int skyColor2;

    /**
     * Background fill drawn first in paintScene, chosen per world during loading.
     */
    private int groundColor;

    /**
     * Material palettes used both for drawing bodies and for debris particles: steel, stone, glass
     * and wood, each with a fill and an outline, and light and dark shades for the bands drawn at
     * normal zoom.
     */
    private int colorSteel;

    private int colorBlack;

    private int colorStone;

    private int colorStoneOutline;

    private int colorStoneLight;

    private int colorStoneDark;

    private int colorGlass;

    private int colorGlassOutline;

    private int colorGlassLight;

    private int colorWood;

    private int colorWoodDark;

    private int colorWoodLight;

    private int colorWoodOutline;

    // true at normal zoom, false when zoomed out
    private boolean cameraX;

    /**
     * When true, update hands camera movement to updateCameraBacktraceDDA, which glides the camera
     * toward cameraMinX2 and getCameraMaxY and clears this flag on arrival.
     */
    private boolean cameraLocked2;

    /**
     * Reference height for scaleBase: loadLevel sets scaleBase to cameraY * 1000 / 320, so the 320
     * that calculateResolutionVars stores here gives 1000, while the constructor's 240 would give
     * 750.
     */
    private int cameraY;

    private int scaleBase;

    /**
     * Current factor per thousand used by scale(); setScale makes it scaleBase * zoom / 1000, so a
     * zoom of 500 with base 1000 halves every world coordinate on screen.
     */
    private int scale2;

    // camera position, kept in 1/16 pixels
    private int cameraX2;

    /**
     * Camera pan speed in 1/16 pixels per frame, kept between -100 and 100; it decays by 5 a frame
     * toward zero once no pan key is held.
     */
    private int cameraVelocityX;

    /**
     * Vertical camera position in 1/16 pixels; getSceneOffsetY shifts it right by 4 and adds the
     * orientation and zoom offsets.
     */
    private int cameraY2;

    private int cameraOffsetX;

    /**
     * Leftmost camera position; resetGame parks the camera here, and updateCameraBacktraceDDA
     * glides back to it.
     */
    private int cameraMinX2;

    /**
     * Camera Y at rest and its upper bound, in 1/16 pixels; calculateResolutionVars derives it
     * from the screen height, and getCameraMaxY doubles it when zoomed out.
     */
    private int sceneOffsetYMax;

    /**
     * Right pan limit before scaling; update clamps cameraX2 to scale(cameraMaxX), which is 7200
     * at normal zoom with base 1000 and 3600 when zoomed out.
     */
    private int cameraMaxX;

    /**
     * Top of the touch button row, computed while painting the HUD; pointerPressed hit-tests
     * against the value from the last paint.
     */
    private int hudY;

    private int hudOffsetX;

    private int hudOffsetY;

    private int aimOffsetX;

    private int aimOffsetY;

    private int slingOffsetX;

    private int slingOffsetY;

    private int groundLevel;

    private int chartY;

    private int chartMarginX;

    private int scoreTextY;

    private int progressBarHeight2;

    private int iconStartX;

    private int iconY;

    /**
     * Most recently fired ball, which the camera follows and whose ability the fire key triggers;
     * fireBall replaces it, and it is cleared when the shot is retired, destroyed, exploded or
     * replaced.
     */
    private a.a.a.b_2 activeShot;

    /**
     * Cannon angle passed to playerBody.c; loadLevel starts it at -45, and the aim keys keep it
     * between -60 and -13.
     */
    private int aimAngle2;

    /**
     * Cannon sprite position in unscaled units, set by loadLevel from the sling offsets; update
     * also emits smoke from a point offset from it.
     */
    private int cannonX;

    private int cannonY2;

    /**
     * Charge from 0 to 15000, raised by 250 per held frame, so a full charge takes 60 update
     * frames; the launch uses power / 100.
     */
    private int power;

    /**
     * Score for this level, raised by applyDamage; maxLevelScore2 is read from the level file and
     * is the reference for star ratings.
     */
    private int levelScore2;

    private int maxLevelScore2;

    /**
     * Remaining ammo as shot-type bytes: the next shot sits at index 0, and 0 marks an empty slot;
     * each launch shifts the rest down one place.
     */
    private byte[] shotQueue2;

    /**
     * Screen-space Y where the lower fill starts, set by setScale to scale(200).
     */
    private int groundBaseY;

    private int decorOffsetX;

    private int decorOffsetY;

    /**
     * Decor sprites from the level file: foregroundDecors scroll at half the camera speed and
     * backDecors2 at a third.
     */
    private Vector foregroundDecors;

    private Vector backDecors2;

    /**
     * Milliseconds to wait after an end condition holds before a banner is shown; resetGame sets
     * it to 2000, and the win and loss paths share it.
     */
    private long shotTimer;

    /**
     * Cached HUD strip holding the bar tiles, score and stars; null makes updateProgressImage
     * allocate a new one at the current screen width.
     */
    private Image progressImage4;

    /**
     * Set whenever the score or layout changes; updateProgressImage redraws only while it is true
     * and then clears it.
     */
    private boolean progressDirty2;

    /**
     * 2x2 scratch image used once during loading to sample a sky pixel.
     */
    private Image backgroundImage;

    /**
     * Copied from MyApplication.touchEnabled when a text screen is set up; in mode 8,
     * pointerPressed rebuilds the instructions only when this is false and touch is enabled.
     */
    private boolean demoMode;

    /**
     * Intro text for the current level, or null; mode 2 paints the text panel only when it is set.
     */
    private String levelFile;

    /**
     * Bottom of the laid-out text, used by paintMenuItem to cap the panel height in modes 2 and
     * 10.
     */
    private int ceilingY;

    /**
     * Reusable vertex buffers for the glass triangles and the wood and stone band quads, so
     * paintScene allocates no arrays for them on each frame.
     */
    private int[] polyX;

    private int[] polyY;

    private int[] quadXs;

    private int[] quadYs;

    /**
     * Output of splitEdge, read right after each call.
     */
    private int splitX;

    private int splitY;

    /**
     * Gunner animation state: cannonDelay counts paints down before the next swing, and
     * cannonFrame runs from 0 to 28 through the swing.
     */
    private int cannonFrame;

    private int cannonDelay;

    /**
     * Only sets defaults. Menu, bodyInfo2, enemies, effects and world are created by the first
     * update in mode 1, and paint and keyPressed have no case for mode 1, so they do nothing until
     * loading finishes.
     */
    public GameScreen2() {
        this.menu = null;

        this.random = null;

        this.effects = null;

        this.world = null;

        this.playerBody = null;

        this.bodyCount3 = 0;

        this.bodies = null;

        this.aimJoint = null;

        this.colorSteel = 8674374;

        this.colorBlack = 0;

        this.colorStone = 7894902;

        this.colorStoneOutline = 1315860;

        this.colorStoneLight = 12763327;

        this.colorStoneDark = 5723730;

        this.colorGlass = 12043460;

        this.colorGlassOutline = 9674398;

        this.colorGlassLight = 14478315;

        this.colorWood = 14717220;

        this.colorWoodDark = 12348714;

        this.colorWoodLight = 16360008;

        this.colorWoodOutline = 11099395;

        this.cameraX = true;

        this.cameraLocked2 = false;

        this.cameraY = 240;

        this.scaleBase = 1000;

        this.scale2 = 1000;

        this.cameraX2 = 0;

        this.cameraVelocityX = 0;

        this.cameraY2 = 0;

        this.cameraOffsetX = 0;

        this.cameraMinX2 = -160;

        this.sceneOffsetYMax = -1760;

        this.cameraMaxX = 7200;

        this.hudOffsetX = 7;

        this.hudOffsetY = 3;

        this.aimOffsetX = 8;

        this.aimOffsetY = 3;

        this.slingOffsetX = 10;

        this.slingOffsetY = 30;

        this.groundLevel = 70;

        this.chartY = 150;

        this.chartMarginX = 5;

        this.scoreTextY = 3;

        this.progressBarHeight2 = 6;

        this.iconStartX = 5;

        this.iconY = 3;

        this.activeShot = null;

        this.maxLevelScore2 = 10000;

        this.shotQueue2 = new byte[10];

        this.foregroundDecors = new Vector();

        this.backDecors2 = new Vector();

        this.progressImage4 = null;

        this.progressDirty2 = true;

        this.backgroundImage = null;

        this.demoMode = false;

        this.polyX = new int[3];

        this.polyY = new int[3];

        this.quadXs = new int[4];

        this.quadYs = new int[4];
        
        this.app = MyApplication.getInstance();
        
        this.mode = 1;
    }

    /**
     * Builds the five-item pause menu (resume, restart, instructions, options, back to menu)
     * stacked down from the screen centre, then opens a transition; menuItemActivated maps the
     * mode 4 indexes 0 to 4 in this order.
     */
    private void releaseMenuResources2() {
        this.menu.clear();
        int MENU_ITEM_WIDTH = Assets.menuButtons.getFrameWidth();
        int MENU_ITEM_HEIGHT = Assets.menuButtons.getFrameHeight();
        // Items are one frame in size and start centred; for example, a 240x320 screen with 160x40
        // frames puts the first item at (40, 140) and each later one 40 pixels lower.
        int x = (Assets.screenWidth - MENU_ITEM_WIDTH) / 2;
        int y = (Assets.screenHeight - MENU_ITEM_HEIGHT) / 2;

        this.menu.addItem(new MenuItem("ID_RESUME", x, y,
                                MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("ID_RESTART", x, y,
                                MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", x, y,
                                MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("ID_OPTIONS", x, y,
                                MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("ID_MENU", x, y,
                                MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));

        Transition.open(this);

    }

    /**
     * Builds four unlabeled items for the options screen; paintMenuItem draws optionButtons for
     * them, and menuItemActivated uses index % 2, so the items alternate between the sound and
     * vibration toggles.
     */
    private void loadCommonGameResources2() {

        this.menu.clear();
        int MENU_ITEM_WIDTH = Assets.menuButtons.getFrameWidth();
        int MENU_ITEM_HEIGHT = Assets.menuButtons.getFrameHeight();
        int x = (Assets.screenWidth - MENU_ITEM_WIDTH) / 2;
        int y = (Assets.screenHeight - MENU_ITEM_HEIGHT) / 2;

        this.menu.addItem(new MenuItem("", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));
        y += MENU_ITEM_HEIGHT;
        this.menu.addItem(new MenuItem("", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));

        Transition.open(this);

    }

    /**
     * Sets up the success banner as a single centred item with the cursor hidden; paintMenuItem
     * picks banner frame 1 for mode 5.
     */
    private void releaseCommonGameResources() {

        this.menu.clear();
        int MENU_ITEM_WIDTH = Assets.resultBanner.getFrameWidth();
        int MENU_ITEM_HEIGHT = Assets.resultBanner.getFrameHeight();
        int x = (Assets.screenWidth - MENU_ITEM_WIDTH) / 2;
        int y = (Assets.screenHeight - MENU_ITEM_HEIGHT) / 2;

        this.menu.addItem(new MenuItem("SUCCESS", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));

        this.menu.cursorVisible = false;

        Transition.open(this);

    }

    /**
     * Same layout as the success banner but labelled FAILURE; paintMenuItem shows banner frame 0
     * for mode 6.
     */
    private void loadGameSetResources2() {

        this.menu.clear();
        int MENU_ITEM_WIDTH = Assets.resultBanner.getFrameWidth();
        int MENU_ITEM_HEIGHT = Assets.resultBanner.getFrameHeight();
        int x = (Assets.screenWidth - MENU_ITEM_WIDTH) / 2;
        int y = (Assets.screenHeight - MENU_ITEM_HEIGHT) / 2;

        this.menu.addItem(new MenuItem("FAILURE", x, y, MENU_ITEM_WIDTH,
                                MENU_ITEM_HEIGHT));

        this.menu.cursorVisible = false;

        Transition.open(this);

    }

    /**
     * Prepares the instructions text for mode 8. A zero-size placeholder item lets the menu paint
     * the panel, and the text is wrapped to the panel width minus half the panel height, then
     * scrolled to the top.
     */
    private void releaseGameSetResources2() {

        this.menu.clear();

        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.cursorVisible = false;

        this.demoMode = MyApplication.touchEnabled;

        Assets.setText(Texts.getInstructions(),
                Assets.panel.getFrameWidth() - Assets.panel.getFrameHeight() / 2);
        Assets.textScrollY = 0;

        Transition.open(this);

    }

    /**
     * Loads the current level's intro text and, if there is any, lays it out like the instructions
     * and records its bottom in ceilingY. It returns false and leaves the menu untouched when the
     * level has no intro.
     */
    private boolean calculateTextHeight() {
        this.levelFile = Texts.getLevelIntro(Assets.worldIndex,
                Assets.levelIndex);

        if (this.levelFile != null) {
            this.menu.clear();

            this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
            this.menu.cursorVisible = false;

            this.demoMode = MyApplication.touchEnabled;

            Assets.setText(this.levelFile,
                    Assets.panel.getFrameWidth() - Assets.panel.getFrameHeight() / 2);
            Assets.textScrollY = 0;

            this.ceilingY = Assets.getTextBottom();

            Transition.open(this);

            return true;
        }

        return false;
    }

    /**
     * Text screen for mode 10 built from Texts.getText(6); it sets ceilingY like the level intro,
     * so paintMenuItem caps the panel the same way.
     */
    private void loadDefaultLevel() {

        this.menu.clear();

        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.cursorVisible = false;

        this.demoMode = MyApplication.touchEnabled;

        Assets.setText(Texts
                .getText(6), Assets.panel.getFrameWidth()
                - Assets.panel.getFrameHeight() / 2);
        Assets.textScrollY = 0;

        this.ceilingY = Assets.getTextBottom();

        Transition.open(this);

    }

    /**
     * One frame of screen logic: mode 1 runs the whole load in one call, the text and menu modes
     * only advance transitions and text scrolling, and mode 3 advances play.
     */
    public final void update(long deltaTime) {
        switch(this.mode) {

            case 1:
                Log.enter(100, "ScreenGame",
                        "updateModeLoadingRes()");
                Sound.stopMusic();

                // Each loading stage raises loadingProgress, from 0 up to 8, and requests a
                // repaint before the next slow call.
                MyApplication.loading = true;

                MyApplication.loadingProgress = 0;
                GameCanvas2.getInstance().repaint();

                this.menu = Menu.getInstance();
                this.menu.setListener((GameResources) this);
                this.menu.setListener((MenuListener) this);

                MyApplication.loadingProgress = 1;
                GameCanvas2.getInstance().repaint();

                // Fresh body-info map and enemy list; loadLevel fills both.
                this.bodyInfo2 = new Hashtable();
                this.enemies = new Vector();

                MyApplication.loadingProgress = 2;
                GameCanvas2.getInstance().repaint();

                Assets.loadGameImages();

                MyApplication.loadingProgress = 3;
                GameCanvas2.getInstance().repaint();

                Assets.loadGameSprites();

                MyApplication.loadingProgress = 4;
                GameCanvas2.getInstance().repaint();

                this.skyColor2 = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(7231050);

                this.groundColor = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(16447400);

                // Worlds 2 and 3 override the default colours; the sky value set here is replaced
                // again below by the sampled pixel.
                if(Assets.worldIndex == 2) {
                    this.groundColor = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(16246686);
                }

                if(Assets.worldIndex == 3) {
                    this.skyColor2 = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(2955577);
                    this.groundColor = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(12503769);
                }

                // sample the colour at the bottom edge of the sky image
                this.backgroundImage = new Image(2, 2);
                Assets.skyImage.draw(this.backgroundImage.getGraphics(), 0, -Assets.skyImage.getHeight() + 2);

                // The sampled pixel replaces whichever sky colour the world checks above picked.
                this.skyColor2 = GameCanvas2.getInstance().getDevice().getDisplay().getLcdDisplay().getDisplayColor(this.backgroundImage.getPixel(0, 0));

                MyApplication.loadingProgress = 5;
                GameCanvas2.getInstance().repaint();

                this.random = new Random();
                this.random.setSeed(GameCanvas2.getTime());

                MyApplication.loadingProgress = 6;
                GameCanvas2.getInstance().repaint();

                this.effects = Particles.getInstance();

                MyApplication.loadingProgress = 7;
                GameCanvas2.getInstance().repaint();

                // Without touch, the display is put back in orientation 0 and the layout
                // recomputed before resetGame, which switches to orientation 1 only while it loads
                // the level.
                if(!MyApplication.touchEnabled) {
                    GameCanvas2.getInstance().getDevice().getDisplay().setOrientation(0);

                    calculateResolutionVars();
                }

                // Dropping the cached strip makes resetGame's updateProgressImage allocate one
                // sized for the current layout.
                this.progressImage4 = null;

                resetGame();

                MyApplication.loadingProgress = 8;
                GameCanvas2.getInstance().repaint();

                Sound.playMusic();

                // Intro text is set up if the level has any; mode 2 is entered either way, and
                // without text it shows only the scene and a left soft key until a start key is
                // pressed.
                calculateTextHeight();

                this.mode = 2;
                MyApplication.loading = false;

                Log.exit(100, "ScreenGame",
                        "updateModeLoadingRes()");

                return;

            case 5:
            case 6:
            case 2:
            case 8:
            case 4:
            case 9:
            case 10:

                // While a transition runs, only the transition advances; text scrolling waits
                // until it ends.
                if(Transition.active != 0) {
                    Transition.update();
                    ((GameCanvas2) this.app)
                            .repaint();

                    return;

                } else {

                    if(this.mode == 8
                            || this.mode == 2) {

                        boolean arrowUpPressed = false;
                        boolean arrowDownPressed = false;
                        GameAction pGameAction = GameCanvas2.getInstance().getDevice().getInput();

                        // Scroll keys are polled here instead of in keyPressed, so holding a key
                        // keeps scrolling on every frame.
                        if(pGameAction.isKeyDown(1)
                                || pGameAction.isKeyDown(50)) {
                            arrowUpPressed = true;
                        }

                        if(pGameAction.isKeyDown(6)
                                || pGameAction.isKeyDown(56)) {
                            arrowDownPressed = true;
                        }

                        // Scroll speed scales with screen height, for example 2 pixels a frame on
                        // a 240-high screen; textScrollY stays between textAreaHeight - textHeight
                        // and 0.
                        int deltaY = Assets.screenHeight / 120;

                        if(arrowUpPressed) {
                            Assets.textScrollY += deltaY;

                            if(Assets.textScrollY > 0) {
                                Assets.textScrollY = 0;
                            }
                        }

                        if(arrowDownPressed) {
                            // If the text fits inside the area there is nothing to scroll down;
                            // this early return also skips this frame's repaint.
                            if(Assets.textAreaHeight
                                    - Assets.textHeight > 0) {
                                return;
                            }

                            Assets.textScrollY -= deltaY;

                            // For example, a 200-pixel area holding 500 pixels of text stops at
                            // -300.
                            if(Assets.textScrollY < Assets.textAreaHeight
                                    - Assets.textHeight) {
                                Assets.textScrollY = Assets.textAreaHeight
                                        - Assets.textHeight;
                            }

                        }

                    }

                }

                GameCanvas2.getInstance().repaint();

                return;

            case 3:

                // Runs first in every play frame, ahead of the removal and retirement passes and
                // the end-of-level checks.
                this.world.b();

                // Bodies whose break-up has finished are removed first; then every leftover shot
                // body other than the active one is checked for retirement.
                removeFinishedBodies();
                invalidateShots();

                int size = this.enemies.size();

                // Win path: no enemies are left and no shot body remains. shotTimer counts down by
                // the frame time, and only when it reaches zero is the result recorded and the
                // success banner opened.
                if(size == 0
                        && !isShotInFlight()) {

                    if(this.shotTimer > 0L) {
                        this.shotTimer -= GameCanvas2
                                .getInstance().getFrameTime();
                    } else {
                        // Without touch, the layout returns to orientation 0 before the banner,
                        // and the HUD strip is rebuilt for it.
                        if(!MyApplication.touchEnabled) {
                            GameCanvas2.getInstance().getDevice().getDisplay().setOrientation(0);

                            calculateResolutionVars();

                            this.progressImage4 = null;

                            this.progressDirty2 = true;
                            updateProgressImage(false);
                        }

                        Log.enter(50, "ScreenGame",
                                "updateTopScore()");
                        Log.debug(50, "ScreenGame", "iLevelScore : "
                                + this.levelScore2);

                        Log.debug(50, "ScreenGame", "OldScore : "
                                + GameData.topScores[Assets.worldIndex
                                        - 1][Assets.levelIndex - 1]);

                        // Only an improved score is stored. Stars come from MathUtil.ratio of the
                        // score to maxLevelScore2 with 3; a negative result counts as 3, and the
                        // stored rating is kept between 1 and 3.
                        if(this.levelScore2 > GameData.topScores[Assets.worldIndex
                                - 1][Assets.levelIndex - 1]) {
                            short newStars = (short) MathUtil.ratio(this.levelScore2,
                                    this.maxLevelScore2, 3);

                            if(newStars < 0) {
                                newStars = 3;
                            }

                            if(newStars > 3) {
                                newStars = 3;
                            }

                            if(newStars == 0) {
                                newStars = 1;
                            }

                            // The record and stars go into the shared arrays indexed by worldIndex
                            // - 1 and levelIndex - 1, and GameData is then updated and saved.
                            GameData.topScores[Assets.worldIndex
                                    - 1][Assets.levelIndex - 1] = this.levelScore2;

                            GameData.stars[Assets.worldIndex
                                    - 1][Assets.levelIndex - 1] = newStars;

                            GameData.update();
                            GameData.save();
                        }

                        Log.exit(50, "ScreenGame",
                                "updateTopScore()");

                        this.mode = 5;
                        releaseCommonGameResources();

                    }

                } else if(this.shotQueue2[0] == 0
                        && size > 0
                        && countMovingBodies() <= 0) {
                    // Loss path: the ammo is used up (slot 0 is 0), enemies remain, and
                    // countMovingBodies finds nothing with vel of 20 or more; after the same
                    // shotTimer delay, the failure banner opens in mode 6.
                    if(this.shotTimer > 0L) {
                        this.shotTimer -= GameCanvas2
                                .getInstance().getFrameTime();
                    } else {
                        if(!MyApplication.touchEnabled) {
                            GameCanvas2.getInstance().getDevice().getDisplay().setOrientation(0);

                            calculateResolutionVars();

                            this.progressImage4 = null;

                            this.progressDirty2 = true;
                            updateProgressImage(false);
                        }

                        this.mode = 6;
                        loadGameSetResources2();

                    }

                }

                // Effects update on every play frame, including the frames counting down to a
                // banner.
                this.effects.update();

                // The pan flags change cameraVelocityX by 7 per frame, up to 100 either way; with
                // neither held it decays by 5 toward 0, for example from 100 to 0 in 20 frames.
                if(this.aimingUp) {
                    this.cameraVelocityX -= 7;

                    if(this.cameraVelocityX < -100) {
                        this.cameraVelocityX = -100;
                    }

                } else if(this.aimingDown) {
                    this.cameraVelocityX += 7;

                    if(this.cameraVelocityX > 100) {
                        this.cameraVelocityX = 100;
                    }

                } else if(this.cameraVelocityX < 0) {
                    this.cameraVelocityX += 5;

                    if(this.cameraVelocityX > 0) {
                        this.cameraVelocityX = 0;
                    }

                } else if(this.cameraVelocityX > 0) {
                    this.cameraVelocityX -= 5;

                    if(this.cameraVelocityX < 0) {
                        this.cameraVelocityX = 0;
                    }

                }

                // A locked camera is moved only by the backtrace. Otherwise the velocity moves
                // cameraX2 between cameraMinX2 and scale(cameraMaxX), and cameraY2 is kept at or
                // below getCameraMaxY.
                if(this.cameraLocked2) {
                    updateCameraBacktraceDDA();

                } else {
                    this.cameraX2 += this.cameraVelocityX;

                    if(this.cameraX2 < this.cameraMinX2) {
                        this.cameraX2 = this.cameraMinX2;
                    }

                    if(this.cameraX2 > scale(this.cameraMaxX)) {
                        this.cameraX2 = scale(this.cameraMaxX);
                    }

                    this.cameraY2 = this.cameraY2;

                    if(this.cameraY2 > getCameraMaxY()) {
                        this.cameraY2 = getCameraMaxY();
                    }
                }

                // The aim changes one unit per frame while a key is held, and it is pushed to the
                // cannon body only when it actually changes, staying between -60 and -13.
                if(this.movingLeft) {
                    if(this.aimAngle2 > -60) {
                        this.aimAngle2--;
                        this.playerBody.c(this.aimAngle2);
                    }
                }

                if(this.movingRight) {
                    if(this.aimAngle2 < -13) {
                        this.aimAngle2++;
                        this.playerBody.c(this.aimAngle2);
                    }
                }

                // shotX is in scaled pixels, so it is compared with cameraX2 >> 4. The camera
                // snaps to the shot when the shot falls behind the left edge and keeps it at
                // mid-screen once it passes there; shotX - sw / 2 << 4 shifts the whole
                // difference, so shotX 300 on a 240-wide screen gives 180 << 4 = 2880.
                if(this.activeShot != null) {
                    int shotX = scale(this.activeShot
                            .h().g());

                    if(shotX < (this.cameraX2 >> 4)) {
                        this.cameraX2 = shotX << 4;
                    }

                    int sw = GameCanvas2.getInstance().getDevice().getDisplay().getWidth();

                    if(shotX > sw / 2
                            + (this.cameraX2 >> 4)) {
                        this.cameraX2 = shotX - sw / 2 << 4;
                    }

                    // Once invalidateShot retires the active shot, its a.a.a.h is passed to
                    // world.a and both references are dropped, so the fire key can charge again.
                    if(invalidateShot(this.activeShot)) {
                        if(this.aimJoint != null) {
                            this.world.a(this.aimJoint);
                        }

                        this.aimJoint = null;

                        this.activeShot = null;
                    }

                }

                // The charge grows only while the fire key is held, no shot body exists and ammo
                // remains; 60 frames reach the 15000 cap.
                if(this.firing) {
                    if(!isShotInFlight()
                            && this.shotQueue2[0] != 0) {

                        if(this.power < 15000) {
                            this.power += 250;
                        } else {
                            this.power = 15000;
                        }
                    }

                }

                GameCanvas2.getInstance().repaint();

                // Smoke is emitted on frames where the clock is a multiple of 3, from a point
                // offset (5, 27) from the cannon position.
                if(GameCanvas2.getTime() % 3L == 0L) {
                    this.effects.emitSmoke(this.cannonX + 5,
                            this.cannonY2
                                    + 27, 65280);
                }

                return;
        }

    }

    /**
     * Counts bodies whose vel value, c.c of the velocity's c(), is at least 20; update treats a
     * count of zero as a settled scene for the loss check.
     */
    private int countMovingBodies() {
        int count = 0;

        for(int i = 0; i < this.bodyCount3; i++) {

            a.a.a.b_2 body = this.bodies[i];

            a.a.a.a.a_2 vecVel = body.i();
            int vel = a.a.a.a.c.c(vecVel.c());

            if(vel >= 20) {
                count++;
            }
        }

        return count;
    }

    /**
     * Removes bodies whose Flags health has fallen to -14 or below. paintScene gets them there by
     * counting down from -1 during the break-up animation, or directly when a type 18 body's
     * fadeTime runs out. The count and array are re-read after each removal because world.b(body)
     * changes them.
     */
    private void removeFinishedBodies() {
        for(int i = 0; i < this.bodyCount3; i++) {
            a.a.a.b_2 body = this.bodies[i];
            Flags info = (Flags) this.bodyInfo2
                    .get(body);

            if(info == null) {
                continue;
            }

            if(info.health <= -14) {
                this.bodyInfo2.remove(body);

                this.world.b(body);
                this.bodyCount3 = this.world
                        .c();
                this.bodies = this.world.d();
            }
        }
    }

    /**
     * Runs invalidateShot on every body except the active shot that has no Flags or is a shot type
     * (5 or above); bodies without Flags always come back false, so in effect only leftover shots,
     * split balls and fragments are retired here.
     */
    private void invalidateShots() {
        for(int i = 0; i < this.bodyCount3; i++) {

            a.a.a.b_2 body = this.bodies[i];

            if(body == this.activeShot) {
                continue;
            }

            Flags info = (Flags) this.bodyInfo2
                    .get(body);

            if(info == null
                    || info.type >= 5) {
                invalidateShot(body);
            }

        }

    }

    /**
     * Returns false while the body still has vel above 20 inside x < 1200 and y >= -200.
     * Otherwise, a body with Flags and non-negative health is set to health -1, which starts its
     * break-up animation in paintScene, and true is returned. Untracked or already dying bodies
     * return false, so a body is retired at most once.
     */
    private boolean invalidateShot(a.a.a.b_2 body) {
        a.a.a.a.a_2 vecPos = body.h();
        int posX = vecPos.g();
        int posY = vecPos.h();

        a.a.a.a.a_2 vecVel = body.i();
        int vel = a.a.a.a.c.c(vecVel.c());

        if(vel > 20 && posX < 1200 && posY >= -200) {
            return false;
        }

        Flags info = (Flags) this.bodyInfo2
                .get(body);

        if(info == null) {
            return false;
        }

        if(info.health < 0) {
            return false;
        }

        info.health = -1;

        Log.exit(100, "ScreenGame",
                "invalidateShot() - true");

        return true;
    }

    // Moves the camera back towards its start position in a few DDA steps.
    private void updateCameraBacktraceDDA() {
        // Each call moves one frame's worth. steps is the larger of the X and Y distances, and
        // incX and incY are the per-step increments times 10; steps is then reduced and applied
        // squared, because the loop adds incX * steps on each of steps iterations.
        int startX = this.cameraX2;
        int minX = this.cameraMinX2;

        int startY = this.cameraY2;
        int maxY = getCameraMaxY();

        Log
                .enter(50, "ScreenGame",
                        "updateCameraBacktraceDDA ["
                                + startX + ", " + minX + "] [ " + startY + ", "
                                + maxY + "]");

        // The camera is already at or left of the start, so X snaps to it and the lock is released
        // without touching Y.
        if(startX <= minX) {
            if(startX <= minX) {
                this.cameraX2 = minX;
            }

            this.cameraLocked2 = false;

            Log.exit(50, "ScreenGame",
                    "updateCameraBacktraceDDA - skipped");

            return;
        }

        int tempDiffX = minX - startX;
        int tempDiffY = maxY - startY;

        int steps;

        if(Math.abs(tempDiffX) > Math.abs(tempDiffY)) {
            steps = Math.abs(tempDiffX);
        } else {
            steps = Math.abs(tempDiffY);
        }

        if(steps == 0) {
            return;
        }

        // Example: startX 1000, minX -352 and equal Y give steps 1352 and incX -10; steps then
        // becomes 15, so tempX = 10000 - 10 * 15 * 15 = 7750, and the camera moves from 1000 to
        // 775 this frame.
        int incX = tempDiffX * 10 / steps;
        int incY = tempDiffY * 10 / steps;

        int tempX = startX * 10;
        int tempY = startY * 10;

        // Distances over 300 use 15 steps; distances of 8 to 300 use steps / 30 but no fewer than
        // 7; 7 or less keep their value, which carries past the target and is clamped below.
        if(steps > 7) {
            if(steps > 300) {
                steps = 15;
            } else {
                steps /= 30;
            }

            if(steps < 7) {
                steps = 7;
            }
        }

        for(int i = 0; i < steps; i++) {
            tempX += incX * steps;
            tempY += incY * steps;
        }

        int newX = tempX / 10;
        int newY = tempY / 10;

        Log
                .exit(50, "ScreenGame",
                        "updateCameraBacktraceDDA ["
                                + newX + ", " + minX + "] [ " + newY + ", "
                                + maxY + "]");

        // Passing minX, or moving past maxY, ends the glide: both axes snap to the rest position
        // and the lock is released.
        if(newX < minX
                || newY > maxY) {
            newX = minX;
            newY = maxY;
            this.cameraLocked2 = false;
        }

        this.cameraX2 = newX;
        this.cameraY2 = newY;

    }

    /**
     * Routes a key by mode. Soft keys drive the menus and banners; in mode 3, keys set the held
     * pan and aim flags, start a charge, or use the active shot's ability.
     */
    public final void keyPressed(KeyEvent pKey) {
        switch(this.mode) {

            // Options: the left soft key saves and returns to the pause menu; the right one
            // reloads the saved settings, undoing the toggles, and brings the music back in line
            // with them; other keys go to the menu.
            case 9:

                if(pKey.iValue == GameAction.SOFT_LEFT) {
                    GameData.save();

                    this.nextMode = 4;
                    Transition.close(this);

                } else if(pKey.iValue == GameAction.SOFT_RIGHT) {
                    GameData.load();

                    if(GameData.soundEnabled) {
                        if(!Sound.isMusicPlaying()) {
                            Sound.playMusic();
                        }

                    } else if(Sound.isMusicPlaying()) {
                        Sound.stopMusic();
                    }

                    this.nextMode = 4;
                    Transition.close(this);

                } else {
                    this.menu.keyPressed(pKey);

                    ((GameCanvas2) this.app).repaint();

                    return;

                }

                break;

            case 8:

                if(pKey.iValue == GameAction.SOFT_RIGHT) {
                    this.nextMode = 4;
                    Transition.close(this);

                    return;
                }

                break;

            case 6:
            case 5:

                System.out.println("keyPressed: " + pKey.iValue);

                // The right soft key on either banner retries: resetGame reloads the same level
                // before the transition to play.
                if(pKey.iValue == GameAction.SOFT_RIGHT) {
                    resetGame();
                    this.nextMode = 3;
                    Transition.close(this);

                } else {

                    // On the failure banner other keys go to the menu; on the success banner the
                    // left soft key advances the level.
                    if(this.mode != 5) {
                        this.menu.keyPressed(pKey);
                        return;

                    } else {

                        if(pKey.iValue == GameAction.SOFT_LEFT) {
                            // levelIndex is advanced before resetGame so that the new level file
                            // is read; reaching 21 leaves for the menu screen, which
                            // transitionFinished marks as game completed.
                            if(++Assets.levelIndex == 21) {
                                this.nextMode = 7;
                                Transition.close(this);

                            } else {
                                resetGame();
                                this.nextMode = 3;

                                this.levelFile = Texts
                                        .getLevelIntro(Assets.worldIndex,
                                                Assets.levelIndex);

                                // A level with intro text goes to mode 2 instead of straight to
                                // play.
                                if(this.levelFile != null) {
                                    this.nextMode = 2;
                                }

                                Transition.close(this);

                            }

                        } else {

                            if(this.mode == 5) {
                                this.menu.keyPressed(pKey);
                            }

                        }

                    }

                }

                break;

            case 4:

                this.menu.keyPressed(pKey);

                ((GameCanvas2) this.app).repaint();

                return;

            case 3:

                System.out.println("keyPressed: " + pKey.iValue);

                // In play, the right soft key pauses, the left one swaps between orientations 0
                // and 1 and rebuilds the layout and HUD, key 35 toggles zoom and key 42 toggles
                // the camera glide.
                if(pKey.iValue == GameAction.SOFT_RIGHT) {
                    pauseGame(false);

                } else if(pKey.iValue == GameAction.SOFT_LEFT) {
                    if(GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 0) {
                        GameCanvas2.getInstance().getDevice().getDisplay()
                                .setOrientation(1);
                    } else {
                        GameCanvas2.getInstance().getDevice().getDisplay()
                                .setOrientation(0);
                    }

                    this.progressImage4 = null;

                    this.progressDirty2 = true;
                    calculateResolutionVars();
                    updateProgressImage(false);

                } else if(pKey.iValue == 35) {
                    toggleZoom();

                } else if(pKey.iValue == 42) {
                    this.cameraLocked2 = !this.cameraLocked2;

                } else {

                    boolean moveLeft = false;
                    boolean moveRight = false;
                    boolean angleUp = false;
                    boolean angleDown = false;

                    // In orientation 1 the directions swap roles: left and right move the aim and
                    // up and down pan, instead of up and down aiming and left and right panning.
                    boolean swap_keys = false;

                    if(GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 1) {
                        swap_keys = true;
                    }

                    if(pKey.iGameAction == 1
                            || pKey.iValue == 50) {
                        angleUp = true;
                    }

                    if(pKey.iGameAction == 6
                            || pKey.iValue == 56) {
                        angleDown = true;
                    }

                    if(pKey.iGameAction == 2
                            || pKey.iValue == 52) {
                        moveLeft = true;
                    }

                    if(pKey.iGameAction == 5
                            || pKey.iValue == 54) {

                        Log.debug(0, "ScreenGame", "RIGHT pKey.iValue="
                                + pKey.iValue + " pKey.iGameAction=" + pKey.iGameAction);

                        moveRight = true;
                    }

                    // Each press overwrites all four flags, so only the direction of the latest
                    // key stays held.
                    this.movingLeft = swap_keys ? moveRight
                            : angleUp;
                    this.movingRight = swap_keys ? moveLeft
                            : angleDown;
                    this.aimingUp = swap_keys ? angleUp
                            : moveLeft;
                    this.aimingDown = swap_keys ? angleDown
                            : moveRight;

                    if(pKey.iGameAction == 8
                            || pKey.iValue == 53) {
                        // With no active shot, a press only starts charging; the ball leaves on
                        // release in keyReleased.
                        if(this.activeShot == null) {
                            if(!isShotInFlight()) {
                                System.out.println("bFiring");

                                this.firing = true;
                            }

                        } else {

                            // With a shot active, the press uses that shot's ability, chosen by
                            // its type: 6 splits it into three, 7 relaunches it and 8 explodes it;
                            // other types do nothing.
                            Flags info = (Flags) this.bodyInfo2
                                    .get(this.activeShot);

                            switch(info.type) {

                                case 6: {
                                    // split into three balls
                                    a.a.a.a.b_2 xfRot11 = a.a.a.a.b_2
                                            .a(4392264);
                                    a.a.a.a.b_2 xfRot12 = a.a.a.a.b_2
                                            .a(8784529);

                                    // The old ball leaves world and bodyInfo2 first, but the field
                                    // still refers to it, so its i() vector and a(vecOrigin) point
                                    // are read afterwards. Because fireBall replaces activeShot,
                                    // the second and third balls take their start point from the
                                    // ball created just before them.
                                    this.world
                                            .b(this.activeShot);
                                    this.bodyInfo2
                                            .remove(this.activeShot);

                                    a.a.a.a.a_2 vecOrigin = a.a.a.a.a_2
                                            .a(0, 0);
                                    a.a.a.a.a_2 temp1 = new a.a.a.a.a_2(
                                            this.activeShot.i());
                                    a.a.a.a.a_2 temp2 = new a.a.a.a.a_2(
                                            this.activeShot.i());
                                    a.a.a.a.a_2 temp3 = new a.a.a.a.a_2(
                                            this.activeShot.i());

                                    // Each copy of the i() vector is passed through a() with 16,
                                    // 13 or 11, and the second and third copies also through the
                                    // two transforms, giving three type 16 balls of width 14.
                                    temp1.a(16);
                                    temp2.a(13);
                                    a.a.a.a.a_2 rotated2 = xfRot11.a(temp2);
                                    temp3.a(11);
                                    a.a.a.a.a_2 rotated3 = xfRot12.a(temp3);

                                    fireBall((byte) 16,
                                            14, this.activeShot
                                                    .a(vecOrigin),
                                            temp1);
                                    fireBall((byte) 16,
                                            14,
                                            this.activeShot
                                                    .a(vecOrigin),
                                            rotated2);
                                    fireBall((byte) 16,
                                            14,
                                            this.activeShot
                                                    .a(vecOrigin),
                                            rotated3);

                                    break;
                                }

                                // Replaces the shot with one type 5 ball of width 20, whose vector
                                // is the old one passed through a(30) and then the transform; the
                                // new ball becomes activeShot.
                                case 7: {
                                    a.a.a.a.b_2 xfRot11 = a.a.a.a.b_2
                                            .a(13176794);

                                    this.world
                                            .b(this.activeShot);
                                    this.bodyInfo2
                                            .remove(this.activeShot);

                                    a.a.a.a.a_2 vecOrigin = a.a.a.a.a_2.a(0, 0);

                                    a.a.a.a.a_2 temp1 = new a.a.a.a.a_2(
                                            this.activeShot.i());

                                    temp1.a(30);
                                    a.a.a.a.a_2 rotated = xfRot11.a(temp1);

                                    fireBall((byte) 5,
                                            20,
                                            this.activeShot
                                                    .a(vecOrigin),
                                            rotated);

                                    break;
                                }

                                case 8:

                                    explodeShot();

                                    break;

                            }

                        }

                    }

                }

                break;

            case 2:

                // Intro screen: the left soft key, the fire action, key 53 or key 100 starts play
                // directly, without a transition.
                if(pKey.iValue == GameAction.SOFT_LEFT
                        || pKey.iGameAction == 8
                        || pKey.iValue == 53
                        || pKey.iValue == 100) {
                    this.mode = 3;
                    ((GameCanvas2) this.app)
                            .repaint();

                    return;
                }

                break;

            case 10:

                // Sound prompt: the left choice turns sound on and starts the music, the right one
                // turns it off; both rebuild the pause menu and move to mode 4 through a
                // transition.
                if(pKey.iValue == GameAction.SOFT_LEFT
                        || pKey.iGameAction == 8
                        || pKey.iValue == 53
                        || pKey.iValue == 100) {

                    GameData.soundEnabled = true;

                    Sound.playMusic();

                    releaseMenuResources2();
                    this.nextMode = 4;

                    Transition.close(this);

                    return;

                } else {

                    if(pKey.iValue == GameAction.SOFT_RIGHT) {

                        GameData.soundEnabled = false;

                        releaseMenuResources2();
                        this.nextMode = 4;

                        Transition.close(this);

                        return;
                    }

                }

        }

    }

    /**
     * Acts only in play. Without touch it restores orientation 0 and rebuilds the HUD strip; in
     * every case it builds the pause menu and enters mode 4.
     */
    private void pauseGame(boolean fromMenu) {
        if(this.mode != 3) {
            return;
        }

        Log.enter(50, "ScreenGame",
                "pauseGame()");

        if(!MyApplication.touchEnabled) {
            GameCanvas2.getInstance().getDevice().getDisplay().setOrientation(0);

            calculateResolutionVars();

            this.progressImage4 = null;

            this.progressDirty2 = true;
            updateProgressImage(false);
        }

        releaseMenuResources2();

        if(fromMenu) {
            this.mode = 4;
        } else {
            this.mode = 4;
        }

        Log.exit(50, "ScreenGame",
                "pauseGame()");

    }

    /**
     * Zooming out halves the scale with setScale(500), doubles cameraY2 to match and starts the
     * camera glide when cameraX2 << 4 exceeds screenCenterX; zooming in restores 1000 and halves
     * cameraY2.
     */
    private void toggleZoom() {
        if(this.cameraX) {
            setScale(500);
            this.cameraY2 <<= 1;
            this.cameraX = false;

            if(this.cameraX2 << 4 > Assets.screenCenterX) {
                this.cameraLocked2 = true;
            }

        } else {
            setScale(1000);
            this.cameraY2 /= 2;
            this.cameraX = true;
        }

    }

    /**
     * Any key release in play stops all pan and aim movement; releasing fire while charging
     * launches the front ammo.
     */
    public final void keyReleased(KeyEvent pKey) {
        switch(this.mode) {

            case 3:
                this.movingLeft = false;
                this.movingRight = false;
                this.aimingUp = false;
                this.aimingDown = false;

                if(pKey.iGameAction == 8
                        || pKey.iValue == 53) {

                    if(this.firing) {
                        if(!isShotInFlight()
                                && this.shotQueue2[0] != 0) {
                            byte ball = this.shotQueue2[0];

                            // powerPerc runs from 0 to 150; for example, a half charge of 7500
                            // gives 75.
                            int powerPerc = this.power / 100;

                            a.a.a.a.a_2[] quad2D = this.playerBody.e();

                            // muzzle centre and breech centre of the cannon body
                            int muzzleX = quad2D[2].a
                                    + (quad2D[3].a - quad2D[2].a) / 2;
                            int muzzleY = quad2D[2].b
                                    + (quad2D[3].b - quad2D[2].b) / 2;

                            int dirX = quad2D[1].a
                                    + (quad2D[0].a - quad2D[1].a) / 2;
                            int dirY = quad2D[1].b
                                    + (quad2D[0].b - quad2D[1].b) / 2;

                            // The launch vector starts from the muzzle point, is combined with the
                            // breech point through b(), and is then passed through a() with
                            // powerPerc times c.b(14) / 10.
                            a.a.a.a.a_2 vecAcceleration = new a.a.a.a.a_2(muzzleX, muzzleY);

                            vecAcceleration.b(new a.a.a.a.a_2(dirX, dirY));

                            vecAcceleration.a((long) (powerPerc * a.a.a.a.c.b(14) / 10));
                            // The ball appears at the muzzle point, converted by c.c and offset by
                            // 5 on each axis, and uses the front ammo byte as its shot type.
                            fireBall(ball, 20, a.a.a.a.a_2.a(a.a.a.a.c.c(muzzleX) + 5,
                                    a.a.a.a.c.c(muzzleY) + 5),
                                    vecAcceleration);
                            // Consumes slot 0, shifts the queue left and zeroes the last slot; for
                            // example, {6, 7, 5, 0, ...} becomes {7, 5, 0, ...}.
                            this.shotQueue2[0] = 0;

                            for(int i = 0; i < this.shotQueue2.length - 1; i++) {
                                this.shotQueue2[i] = this.shotQueue2[i + 1];
                            }

                            this.shotQueue2[this.shotQueue2.length - 1] = 0;

                            this.power = 0;
                            this.firing = false;
                        }
                    }
                }
        }
    }

    /**
     * True when any tracked body has a shot type (5 or above), which includes split balls and
     * explosion fragments until they are retired and removed; false before the first level load.
     */
    private boolean isShotInFlight() {
        if(this.bodies == null) {
            return false;
        }

        for(int i = 0; i < this.bodyCount3; i++) {
            if(this.bodies[i] != null) {
                Flags info = (Flags) this.bodyInfo2
                        .get(this.bodies[i]);

                if(info == null) {
                    continue;
                }

                if(info.type >= 5) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every mode except 0, 1 and 7 draws the scene first, then its own overlay and soft key
     * labels.
     */
    public final void paint(Graphics2 g) {
        switch(this.mode) {

            case 6:

                paintScene(g);

                this.menu.paint(g);

                Assets.drawRightSoftKey(g, 4);

                break;

            case 5:

                paintScene(g);

                this.menu.paint(g);

                Assets.drawRightSoftKey(g, 4);
                Assets.drawLeftSoftKey(g, 3);

                break;

            case 4:
            case 9:

                paintScene(g);

                this.menu.paint(g);

                Assets.drawLeftSoftKey(g, 0);

                if(this.mode == 9) {
                    Assets.drawRightSoftKey(g, 2);

                }

                break;

            case 3:

                paintScene(g);

                Assets.drawRightSoftKey(g, 7);
                Assets.drawLeftSoftKey(g, 6);

                break;

            case 10:

                paintScene(g);

                Assets.drawLeftSoftKey(g, 0);
                Assets.drawRightSoftKey(g, 1);

                this.menu.paint(g);

                // The sound prompt text is held back until the transition finishes.
                if(Transition.active == 0) {
                    Assets.drawText(g, true);
                }

                break;

            case 2:

                paintScene(g);

                // Without intro text, mode 2 shows only the scene and the left soft key.
                if(this.levelFile != null) {
                    this.menu.paint(g);
                    Assets.drawText(g, true);

                }

                Assets.drawLeftSoftKey(g, 3);

                break;

            case 8:

                paintScene(g);

                this.menu.paint(g);
                Assets.drawText(g, false);

                Assets.drawRightSoftKey(g, 2);

                break;
        }

    }

    /**
     * Draws from back to front: background fill, back decors, far layer, front decors, near layer,
     * bodies, lower fill, ground strip, effects, then the HUD. It also advances the break-up and
     * fade counters, so those last a number of paints, not a fixed time.
     */
    private void paintScene(Graphics2 g) {
        g.setColor(this.groundColor);
        g.fillRect(0, 0, g.getWidth(), g.getHeight());

        // newSceneOffset adds a tenth of the vertical scroll as extra parallax, and offset lifts
        // the layers by 100 pixels while zoomed out.
        int newSceneOffset = getSceneOffsetY() / 10;

        int offset = this.cameraX ? 0 : 100;

        // far decorations scroll at a third of the camera speed
        for(int i = this.backDecors2.size(); i-- > 0;) {
            AnimatedImage decor = (AnimatedImage) this.backDecors2
                    .elementAt(i);

            decor.paint(g, decor.getX()
                    - (this.cameraX2 >> 4)
                    / 3, decor.getY()
                    - getSceneOffsetY()
                    - newSceneOffset - offset);
        }

        Assets.farLayer.paint(g, -(this.cameraX2 >> 4)
                / 3
                - 100, this.groundLevel
                - offset - getSceneOffsetY()
                - newSceneOffset);

        // near decorations scroll at half the camera speed
        for(int i = this.foregroundDecors.size(); i-- > 0;) {
            AnimatedImage decor = (AnimatedImage) this.foregroundDecors
                    .elementAt(i);

            decor.paint(g,
                    decor.getX()
                            - (this.cameraX2 >> 4)
                            / 2,
                    decor.getY()
                            - getSceneOffsetY()
                            - newSceneOffset
                            / 2
                            - offset);
        }

        Assets.nearLayer.paint(g, -(this.cameraX2 >> 4)
                / 2
                - 100, this.chartY
                - MathUtil.scale(19, 20,
                        offset)
                - getSceneOffsetY()
                - newSceneOffset
                / 2);

        // The body list is re-read here, so removals and new shots since the last frame are drawn.
        this.bodyCount3 = this.world.c();
        this.bodies = this.world.d();

        g.setColor(0);

        for(int i = 0; i < this.bodyCount3; i++) {
            a.a.a.b_2 body = this.bodies[i];
            a.a.a.a.a_2[] quad2D = body.e();
            Flags info = (Flags) this.bodyInfo2
                    .get(body);

            g.setColor(16777215);

            if(info != null) {
                // Type 18 bodies are never drawn; their fadeTime drops by 33 per paint, and when
                // it reaches zero their health is set to -14 for removal.
                if(info.type == 18) {
                    info.fadeTime -= 33;

                    if(info.fadeTime <= 0) {
                        info.health = -14;
                    }

                    continue;
                }

                // destroyed body: play its break-up animation
                if(info.health < 0) {
                    // delta = |health / 2| picks the frame: health -1 to -13 gives frames 0 to 6.
                    // In play, health drops by one each paint, so the break-up lasts about 13
                    // paints before removal at -14.
                    a.a.a.a.a_2 vec2Pos = body.h();
                    int delta = Math.abs(info.health / 2);

                    int bodyX = scale(vec2Pos.g());
                    int posX = bodyX
                            - (this.cameraX2 >> 4)
                            - Assets.enemySprite.getFrameWidth();
                    int bodyY = scale(vec2Pos.h());
                    int posY = bodyY - getSceneOffsetY()
                            - Assets.enemySprite.getFrameHeight();

                    AnimatedImage debris = Assets.debrisSprite;

                    // Debris sprite: type 3 uses stone or wood debris for materials 2 and 1, types
                    // 16 and 18 use the explosion, and anything else uses the generic debris.
                    if(info.type == 3) {
                        if(info.material == 2) {
                            debris = Assets.stoneDebrisSprite;
                        }

                        if(info.material == 1) {
                            debris = Assets.woodDebrisSprite;
                        }
                    }

                    if(info.type == 18
                            || info.type == 16) {
                        debris = Assets.explosionSprite;
                    }

                    if(debris == null) {
                        debris = Assets.debrisSprite;
                    }

                    debris.setPosition(posX, posY);
                    debris.setFrame(delta);
                    debris.paint(g);

                    // Outside play, for example behind the pause menu, the animation freezes.
                    if(this.mode == 3) {
                        info.health--;
                    }

                    continue;
                }
            }

            // Only bodies overlapping the screen are drawn; a single vertex means a circle, whose
            // radius comes from the shape's first d() entry.
            if(isVisible(g, body)) {
                if(quad2D.length == 1) {
                    int radius = scale(a.a.a.a.c
                            .c(body.d().d()[0].b));

                    int posX = scale(body.h().g())
                            - (this.cameraX2 >> 4);
                    int posY = scale(body.h().h())
                            - getSceneOffsetY();

                    if(info != null
                            && info.type == 4) {
                        g.setColor(16777215);

                        // The rotation value is wrapped into 0..359 and picks a 30-degree frame;
                        // for example, 45 gives (360 - 45) / 30 = frame 10.
                        int newWorldRot = a.a.a.a.c.a((long) body.g());

                        newWorldRot %= 360;

                        if(newWorldRot < 0) {
                            newWorldRot += 360;
                        }

                        Assets.enemySprite.setFrame((360 - newWorldRot) / 30);
                        Assets.enemySprite.setPosition(posX, posY);
                        Assets.enemySprite.paint(g);

                        // health bar
                        if(info.health != 10000) {
                            // A health bar appears only once health differs from 10000; it sits
                            // above the sprite, one sprite wide and scale(8) high, with a
                            // one-pixel black border around the red fill.
                            int w = Assets.enemySprite.getFrameWidth();
                            int hb = scale(8);

                            int barX = posX - w / 2;
                            int barY = posY
                                    - Assets.enemySprite.getFrameHeight();

                            g.setColor(0);

                            g.fillRect(barX, barY, w,
                                    hb);

                            g.setColor(16711680);

                            g.fillRect(barX + 1, barY + 1,
                                    MathUtil.scale(info.health,
                                            10000, Assets.enemySprite.getFrameWidth() - 2),
                                    hb - 2);
                        }

                    } else {
                        // For round bodies other than enemies, the fill and outline colours come
                        // from the material: 1 wood, 3 glass, 4 steel, otherwise stone.
                        g.setColor(this.colorStone);

                        if(info != null) {
                            if(info.material == 1) {
                                g.setColor(this.colorWood);
                            }

                            if(info.material == 3) {
                                g.setColor(this.colorGlass);
                            }

                            if(info.material == 4) {
                                g.setColor(this.colorSteel);
                            }
                        }

                        g.fillArc(posX - radius, posY
                                - radius, radius << 1,
                                radius << 1, 0, 360);

                        g.setColor(this.colorStoneOutline);

                        if(info != null) {
                            if(info.material == 1) {
                                g.setColor(this.colorWoodOutline);
                            }

                            if(info.material == 3) {
                                g.setColor(this.colorGlassOutline);
                            }

                            if(info.material == 4) {
                                g.setColor(0);
                            }

                        }

                        g.drawArc(posX - radius, posY
                                - radius, radius << 1,
                                radius << 1, 0, 360);
                    }

                } else {
                    // Polygon bodies are projected vertex by vertex into screen coordinates before
                    // they are filled.
                    int[] xs = new int[quad2D.length
                            ];
                    int[] ys = new int[quad2D.length
                            ];

                    for(int p = 0; p < quad2D.length
                            ; p++) {
                        int x = scale(quad2D[p].g());

                        x -= this.cameraX2 >> 4;
                        xs[p] = x;

                        int y = scale(quad2D[p].h())
                                - getSceneOffsetY();

                        ys[p] = y;
                    }

                    // Bodies without Flags get only this fill and no outline.
                    g.setColor(11184810);

                    if(info != null) {
                        if(info.material == 1) {
                            g.setColor(this.colorWood);

                            g.fillPolygon(xs, ys);

                            // light and dark bands across the plank
                            if(this.cameraX
                                    && xs.length > 3) {
                                // Bands are drawn only at normal zoom and for shapes with at least
                                // four vertices. The light band covers the first quarter across
                                // edges 0-1 and 3-2 and the dark band the last quarter; w 20
                                // splits at 5 and 15.
                                int w = getShapeHeight(body
                                        .d());

                                splitEdge(xs[0], ys[0], xs[1],
                                        ys[1], w, FixedMath
                                        .toFixed(w / 4));
                                this.quadXs[0] = xs[0];
                                this.quadYs[0] = ys[0];

                                this.quadXs[1] = this.splitX;
                                this.quadYs[1] = this.splitY;

                                splitEdge(xs[3], ys[3], xs[2],
                                        ys[2], w, FixedMath
                                        .toFixed(w / 4));
                                this.quadXs[2] = this.splitX;
                                this.quadYs[2] = this.splitY;
                                this.quadXs[3] = xs[3];
                                this.quadYs[3] = ys[3];

                                g.setColor(this.colorWoodLight);
                                g.fillPolygon(
                                        this.quadXs,
                                        this.quadYs);

                                splitEdge(xs[0], ys[0], xs[1],
                                        ys[1], w,
                                        FixedMath
                                                .toFixed(w / 4)
                                                * 3);
                                this.quadXs[0] = this.splitX;
                                this.quadYs[0] = this.splitY;
                                this.quadXs[1] = xs[1];
                                this.quadYs[1] = ys[1];

                                splitEdge(xs[3], ys[3], xs[2],
                                        ys[2], w,
                                        FixedMath
                                                .toFixed(w / 4)
                                                * 3);
                                this.quadXs[2] = xs[2];
                                this.quadYs[2] = ys[2];
                                this.quadXs[3] = this.splitX;
                                this.quadYs[3] = this.splitY;

                                g.setColor(this.colorWoodDark);
                                g.fillPolygon(
                                        this.quadXs,
                                        this.quadYs);

                            }

                            g.setColor(this.colorWoodOutline);
                            g.drawPolygon(xs, ys);

                        } else if(info.material == 3) {
                            g.setColor(this.colorGlass);

                            g.fillPolygon(xs, ys);

                            a.a.a.k pol = body
                                    .d();
                            a.a.a.a.a_2[] shapeVertices = pol
                                    .d();
                            // Glass uses the shape's local width between vertices 1 and 2 and
                            // lights two triangles that meet the midpoints of edges 1-2 and 0-3.
                            int w = shapeVertices[2].g()
                                    - shapeVertices[1].g();

                            // two highlight triangles
                            if(this.cameraX
                                    && xs.length > 3) {
                                splitEdge(xs[1], ys[1], xs[2],
                                        ys[2], w, FixedMath
                                        .toFixed(w / 2));
                                this.polyX[0] = xs[0];
                                this.polyX[1] = xs[1];
                                this.polyX[2] = this.splitX;
                                this.polyY[0] = ys[0];
                                this.polyY[1] = ys[1];
                                this.polyY[2] = this.splitY;

                                g.setColor(this.colorGlassLight);
                                g.fillPolygon(this.polyX,
                                        this.polyY);

                                splitEdge(xs[0], ys[0], xs[3],
                                        ys[3], w, FixedMath
                                        .toFixed(w / 2));
                                this.polyX[0] = xs[2];
                                this.polyX[1] = xs[3];
                                this.polyX[2] = this.splitX;
                                this.polyY[0] = ys[2];
                                this.polyY[1] = ys[3];
                                this.polyY[2] = this.splitY;

                                g.setColor(this.colorGlassLight);
                                g.fillPolygon(this.polyX,
                                        this.polyY);

                            }

                            g.setColor(this.colorGlassOutline);
                            g.drawPolygon(xs, ys);

                        } else if(info.material == 4) {
                            g.setColor(this.colorSteel);

                            g.fillPolygon(xs, ys);

                            g.setColor(0);
                            g.drawPolygon(xs, ys);

                            // The cannon body also carries the cannon art: the zoomed sprite when
                            // zoomed out and available, otherwise the normal sprite, otherwise the
                            // animated gunner.
                            if(body == this.playerBody) {
                                g.setColor(16777215);

                                int posX = scale(this.cannonX);
                                posX -= this.cameraX2 >> 4;

                                int posY = scale(this.cannonY2);
                                posY -= getSceneOffsetY();

                                if(!this.cameraX
                                        && Assets.cannonZoomedSprite != null) {
                                    Assets.cannonZoomedSprite.setPosition(posX, posY);
                                    Assets.cannonZoomedSprite.paint(g);

                                } else if(Assets.cannonSprite != null) {
                                    Assets.cannonSprite.setPosition(posX, posY);
                                    Assets.cannonSprite.paint(g);

                                    this.effects.paint(g, 1,
                                            (this.cameraX2 >> 4)
                                                    + this.hudOffsetX,
                                            getSceneOffsetY()
                                                    + this.hudOffsetY);
                                } else {

                                    // Gunner cycle: wait cannonDelay paints on frame 0, then map
                                    // cannonFrame 0..28 through 2 - |f - 14| / 5 to frames 0, 1, 2
                                    // and back (f 7 gives 2 - 7 / 5 = 1); resetCannonDelay then
                                    // starts a new wait.
                                    if(this.cannonDelay > 0) {
                                        this.cannonDelay--;

                                        if(this.cannonDelay <= 0) {
                                            this.cannonFrame = 0;
                                        }

                                        Assets.gunnerSprite.setFrame(0);

                                    } else {
                                        Assets.gunnerSprite.setFrame(2 - Math.abs(this.cannonFrame - 14) / 5);

                                        if(this.cannonFrame < 28) {
                                            this.cannonFrame++;
                                        } else {
                                            resetCannonDelay();

                                        }

                                    }

                                    Assets.gunnerSprite.setPosition(posX, posY);
                                    Assets.gunnerSprite.paint(g);

                                    this.effects.paint(g, 1,
                                            (this.cameraX2 >> 4)
                                                    + this.hudOffsetX,
                                            getSceneOffsetY()
                                                    + this.hudOffsetY);
                                    // The back and front parts cycle through frames 0 to 2 from
                                    // the clock, one step every 3 ticks.
                                    Assets.gunnerBackSprite.setFrame((int) (GameCanvas2
                                            .getTime() % 9L) / 3);

                                    Assets.gunnerBackSprite.setPosition(posX
                                            - this.aimOffsetX,
                                            posY
                                                    + Assets.gunnerSprite.getFrameHeight()
                                                    + this.aimOffsetY);
                                    Assets.gunnerBackSprite.paint(g);

                                    Assets.gunnerFrontSprite.setFrame((int) (GameCanvas2
                                            .getTime() % 9L) / 3);

                                    Assets.gunnerFrontSprite.setPosition(posX, posY
                                            + Assets.gunnerSprite.getFrameHeight());
                                    Assets.gunnerFrontSprite.paint(g);

                                }

                            }

                        } else {
                            g.setColor(this.colorStone);

                            g.fillPolygon(xs, ys);

                            if(this.cameraX
                                    && xs.length > 3) {
                                int w = getShapeHeight(body
                                        .d());

                                splitEdge(xs[0], ys[0], xs[1],
                                        ys[1], w, FixedMath
                                        .toFixed(w / 4));
                                this.quadXs[0] = xs[0];
                                this.quadYs[0] = ys[0];

                                this.quadXs[1] = this.splitX;
                                this.quadYs[1] = this.splitY;

                                splitEdge(xs[3], ys[3], xs[2],
                                        ys[2], w, FixedMath
                                        .toFixed(w / 4));
                                this.quadXs[2] = this.splitX;
                                this.quadYs[2] = this.splitY;
                                this.quadXs[3] = xs[3];
                                this.quadYs[3] = ys[3];

                                g.setColor(this.colorStoneLight);
                                g.fillPolygon(
                                        this.quadXs,
                                        this.quadYs);

                                splitEdge(xs[0], ys[0], xs[1],
                                        ys[1], w,
                                        FixedMath
                                                .toFixed(w / 4)
                                                * 3);
                                this.quadXs[0] = this.splitX;
                                this.quadYs[0] = this.splitY;
                                this.quadXs[1] = xs[1];
                                this.quadYs[1] = ys[1];

                                splitEdge(xs[3], ys[3], xs[2],
                                        ys[2], w,
                                        FixedMath
                                                .toFixed(w / 4)
                                                * 3);
                                this.quadXs[2] = xs[2];
                                this.quadYs[2] = ys[2];
                                this.quadXs[3] = this.splitX;
                                this.quadYs[3] = this.splitY;

                                g.setColor(this.colorStoneDark);
                                g.fillPolygon(
                                        this.quadXs,
                                        this.quadYs);

                            }

                            g.setColor(this.colorStoneOutline);
                            g.drawPolygon(xs, ys);
                        }
                    }
                }
            }
        }

        // Lower fill from groundBaseY downward, then the ground strip and an end piece placed past
        // the right pan limit.
        g.setColor(this.skyColor2);
        g.fillRect(0, this.groundBaseY - getSceneOffsetY(), g.getWidth(), g.getHeight());

        Assets.groundLayer.paint(g, -(this.cameraX2 >> 4)
                - this.decorOffsetX, this.decorOffsetY
                - getSceneOffsetY());

        // endX converts the scaled pan limit from 1/16 pixels; the end piece sits one screen width
        // beyond it, relative to the camera.
        int endX = scale(this.cameraMaxX) >> 4;

        Assets.groundEnd.setPosition(endX
                - (this.cameraX2 >> 4) + g.getWidth(),
                this.groundBaseY - getSceneOffsetY());

        Assets.groundEnd.paint(g);

        this.effects.paint(g, 4,
                this.cameraX2 >> 4, getSceneOffsetY());

        // shot power bar
        int wPower = (this.power << 8) / 15000 * Assets.screenWidth >> 8;

        // wPower uses 8 fractional bits: power 7500 on a 240-wide screen gives (7500 << 8) / 15000
        // = 128, times 240 and shifted right 8 gives 120, half the width. The bar sits just below
        // the HUD strip, in two colour halves of hPower.
        int hPower = this.progressBarHeight2;

        int gap = Assets.screenWidth / 10;

        int y = this.progressImage4.getHeight();

        g.setColor(16730368);
        g.fillRect(0, y, wPower, hPower / 2);

        g.setColor(11353344);
        g.fillRect(0, y + hPower / 2, wPower,
                hPower / 2);

        g.setColor(2232592);

        // Tick marks every tenth of the screen width.
        for(int i = 0; i < Assets.screenWidth; i += gap) {
            g.drawLine(i, y, i, y + hPower);
        }

        g.getGraphics().setStrokeStyle(1);
        g.drawLine(0, y + hPower,
                Assets.screenWidth, y + hPower);
        g.getGraphics().setStrokeStyle(0);

        // arrows at the screen edge pointing to off-screen enemies
        for(int i = this.enemies.size(); i-- > 0;) {
            // Only enemies outside the view get an arrow. The position is clamped to the nearest
            // edge (the top clamps to 20), and the triangle's shape depends on which edges were
            // crossed, corners included.
            a.a.a.b_2 e = (a.a.a.b_2) this.enemies
                    .elementAt(i);

            if(isVisible(g, e)) {
                continue;
            }

            boolean lx = false;
            boolean rx = false;
            boolean uy = false;
            boolean dy = false;

            a.a.a.a.a_2 pos = e.h();
            int posX = scale(pos.g());
            posX -= this.cameraX2 >> 4;

            int posY = scale(pos.h());
            posY -= getSceneOffsetY();

            if(posX < 0) {
                posX = 0;
                lx = true;
            }

            if(posX > Assets.screenWidth) {
                posX = g.getWidth();
                rx = true;
            }

            if(posY < 0) {
                posY = 20;
                uy = true;
            }

            if(posY > Assets.screenHeight) {
                posY = Assets.screenHeight;

                dy = true;
            }

            g.setColor(16711680);

            if(lx) {
                if(uy) {
                    g.fillTriangle(posX, posY,
                            posX + 8, posY,
                            posX + 8, posY + 8);

                } else if(dy) {
                    g.fillTriangle(posX, posY, posX, posY
                            - 8, posX + 8, posY);

                } else {
                    g.fillTriangle(posX, posY,
                            posX + 8, posY - 8,
                            posX + 8, posY + 8);

                }

            } else if(rx) {
                if(uy) {
                    g.fillTriangle(posX, posY, posX, posY
                            + 8, posX - 8, posY);

                } else if(dy) {
                    g.fillTriangle(posX, posY - 8,
                            posX, posY, posX - 8,
                            posY);

                } else {
                    g.fillTriangle(posX - 8, posY - 8,
                            posX, posY, posX - 8,
                            posY + 8);

                }

            } else if(uy) {
                g.fillTriangle(posX - 8, posY + 8,
                        posX, posY, posX + 8,
                        posY + 8);

            } else if(dy) {
                g.fillTriangle(posX - 8, posY - 8,
                        posX + 8, posY - 8, posX,
                        posY);

            }

        }

        // The strip is redrawn only when dirty, then blitted at the top of the screen.
        updateProgressImage(false);

        this.progressImage4.draw(g, 0, 0);

        int offset_x = 1;

        // Ammo icons run below the strip and the power bar, left to right from slot 0, stopping at
        // the first empty slot; the frame is the shot type minus 5.
        int dy = this.progressImage4.getHeight()
                + this.progressBarHeight2 + 2;

        int dw = Assets.ammoIcons.getFrameWidth()
                + 1;

        // remaining ammunition
        for(int i = 0; i < this.shotQueue2.length; i++) {
            if(this.shotQueue2[i] == 0) {
                break;
            }

            Assets.ammoIcons.setFrame(this.shotQueue2[i] - 5);
            Assets.ammoIcons.setPosition(offset_x, dy);
            Assets.ammoIcons.paint(g);

            offset_x += dw;
        }

        // hudY records the row below the ammo icons, for the touch buttons drawn next and for
        // pointerPressed.
        this.hudY = dy
                + (Assets.ammoIcons.getFrameHeight() + 1);

        if(this.mode == 3
                && MyApplication.touchEnabled) {
            int keyFrame = 0;

            // Touch row frames reflect state: the first button changes once the aim reaches -60,
            // the middle one blinks while an active shot of type 6 to 18 is in play, and the last
            // one changes at -13.
            keyFrame = this.aimAngle2 > -60 ? 0
                    : 1;
            Assets.touchButtons.setFrame(keyFrame);
            Assets.touchButtons.setPosition(1, this.hudY);
            Assets.touchButtons.paint(g);

            offset_x = 1
                    + (Assets.touchButtons.getFrameWidth() + 1);

            if(this.activeShot != null) {
                Flags info = (Flags) this.bodyInfo2
                        .get(this.activeShot);

                if(info.type < 6
                        || info.type > 18) {
                    keyFrame = 5;
                } else {
                    keyFrame = GameCanvas2.getTime() % 4L < 2L ? 5 : 4;
                }
            } else {
                keyFrame = isShotInFlight() ? 5 : 4;
            }

            Assets.touchButtons.setFrame(keyFrame);
            Assets.touchButtons.setPosition(offset_x, this.hudY);
            Assets.touchButtons.paint(g);

            offset_x += Assets.touchButtons.getFrameWidth()
                    + 1;

            keyFrame = this.aimAngle2 < -13 ? 2 : 3;
            Assets.touchButtons.setFrame(keyFrame);
            Assets.touchButtons.setPosition(offset_x, this.hudY);
            Assets.touchButtons.paint(g);

        }

        if(this.mode != 3) {
            return;
        }

        int bw = Assets.controlButtons.getFrameWidth();
        int bh = Assets.controlButtons.getFrameHeight();

        // In play, the bottom controls are centred on screenCenterX: frames 2 and 5 fill the two
        // middle slots, and the outer slots get key labels without touch or arrow buttons with
        // touch, matching the slots pointerPressed tests.
        int bx = Assets.screenCenterX;
        int by = Assets.screenHeight - bh;

        if(this.mode != 3) {
            return;
        }

        g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);

        Assets.controlButtons.setFrame(2);

        Assets.controlButtons.setPosition(bx - bw, by);
        Assets.controlButtons.paint(g);

        Assets.controlButtons.setFrame(5);

        Assets.controlButtons.setPosition(bx, by);
        Assets.controlButtons.paint(g);

        if(!MyApplication.touchEnabled) {
            Assets.keyLabels.setFrame(10);
            Assets.keyLabels.setPosition(bx - bw, by
                    + bh - Assets.keyLabels.getFrameHeight());
            Assets.keyLabels.paint(g);

            Assets.keyLabels.setFrame(11);
            Assets.keyLabels.setPosition(bx, by + bh
                    - Assets.keyLabels.getFrameHeight());
            Assets.keyLabels.paint(g);

        }

        if(MyApplication.touchEnabled) {
            Assets.arrowButton.setPosition(bx - bw * 2, by);
            Assets.arrowButton.setFlipped(false);
            Assets.arrowButton.paint(g);

            Assets.arrowButton.setPosition(bx + bw, by);
            Assets.arrowButton.setFlipped(true);
            Assets.arrowButton.paint(g);

        }

    }

    /**
     * Mostly turns touches into the key codes that keyPressed and update handle, through pressKey
     * on the input object, with a few actions applied directly; touches are ignored during
     * transitions.
     */
    public final void pointerPressed(int pX, int pY) {
        if(Transition.active != 0) {
            return;
        }

        GameAction pGameAction = GameCanvas2.getInstance().getDevice().getInput();

        switch(this.mode) {

            case 2:
            case 10:
            case 8:

                // Text screens: modes 2 and 10 accept the left soft key; in mode 8 with demoMode
                // false and touch enabled, a tap rebuilds the instructions text and returns.
                if(this.mode == 2
                        || this.mode == 10) {
                    if(Assets.isLeftSoftKeyHit(pX, pY)) {
                        pGameAction.pressKey(GameAction.SOFT_LEFT);

                        return;
                    }

                } else if(this.mode == 8
                        && !this.demoMode) {

                    if(MyApplication.touchEnabled) {
                        releaseGameSetResources2();

                        return;
                    }
                }

                if(Assets.isRightSoftKeyHit(pX, pY)) {
                    pGameAction.pressKey(GameAction.SOFT_RIGHT);

                    return;
                }

                // A scroll arrow is hit within twice the arrow width horizontally of
                // scrollArrowsX, from half an arrow height above the arrow's Y to one and a half
                // heights below it; keys 50 and 56 are the ones update polls for scrolling.
                int buttonX = (Assets.scrollArrows.getFrameWidth() << 1);

                if(Math.abs(pX - Assets.scrollArrowsX) > buttonX) {
                    return;
                }

                int buttonY = Assets.scrollArrows.getFrameHeight() / 2;

                if(pY >= Assets.scrollUpY - buttonY
                        && pY <= Assets.scrollUpY + buttonY * 3) {
                    pGameAction.pressKey(50);

                    ((GameCanvas2) this.app)
                            .repaint();

                    return;
                }

                if(pY >= Assets.scrollDownY - buttonY
                        && pY <= Assets.scrollDownY + buttonY * 3) {
                    pGameAction.pressKey(56);

                    ((GameCanvas2) this.app)
                            .repaint();

                    return;
                }

                break;

            case 6:
            case 5:

                if(Assets.isLeftSoftKeyHit(pX, pY)) {
                    pGameAction.pressKey(GameAction.SOFT_LEFT);

                    return;
                }

                if(Assets.isRightSoftKeyHit(pX, pY)) {
                    pGameAction.pressKey(GameAction.SOFT_RIGHT);

                    return;
                }

                break;

            case 4:
            case 9:

                if(Assets.isLeftSoftKeyHit(pX, pY)) {
                    ((GameCanvas2) this.app)
                            .getDevice().getInput()
                            .pressKey(GameAction.SOFT_LEFT);

                    return;
                }

                if(Assets.isRightSoftKeyHit(pX, pY)) {
                    ((GameCanvas2) this.app)
                            .getDevice().getInput()
                            .pressKey(GameAction.SOFT_RIGHT);

                    return;
                }

                // A tap on the first item's area activates the currently selected index, not
                // necessarily item 0; the arrows move the selection instead.
                MenuItem firstItem = this.menu.getItem(0);

                if(firstItem.contains(pX, pY)) {
                    menuItemActivated(this.menu
                            .getSelectedIndex());

                    return;
                }

                buttonX = Assets.scrollArrows.getFrameWidth() << 1;

                if(Math.abs(pX - Assets.scrollArrowsX) > buttonX) {
                    return;
                }

                buttonY = Assets.scrollArrows.getFrameHeight() / 2;

                if(pY >= Assets.scrollUpY - buttonY
                        && pY <= Assets.scrollUpY + buttonY * 3) {
                    this.menu.selectPrevious();

                    return;
                }

                if(pY >= Assets.scrollDownY - buttonY
                        && pY <= Assets.scrollDownY + buttonY * 3) {
                    this.menu.selectNext();

                    return;
                }

                break;

            case 3:

                if(Assets.isLeftSoftKeyHit(pX, pY)) {
                    pGameAction.pressKey(GameAction.SOFT_LEFT);

                    return;
                }

                if(Assets.isRightSoftKeyHit(pX, pY)) {
                    pGameAction.pressKey(GameAction.SOFT_RIGHT);

                    return;
                }

                // Touch row: three slots, each as wide as a button frame is tall plus one. The
                // first sends an aim key, the middle one key 53 to fire and the last the other aim
                // key, swapped for orientation 1 the same way keyPressed maps them.
                int ON_SCREEN_BUTTON_SPACE = Assets.touchButtons.getFrameHeight() + 1;
                boolean swap_keys = GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 1;

                if(pY >= this.hudY
                        && pY <= this.hudY
                        + Assets.touchButtons.getFrameHeight()) {
                    if(pX <= ON_SCREEN_BUTTON_SPACE) {
                        pGameAction.pressKey(swap_keys ? 54 : 50);

                        return;
                    }

                    if(pX <= ON_SCREEN_BUTTON_SPACE * 2) {
                        pGameAction.pressKey(53);

                        return;
                    }

                    if(pX <= ON_SCREEN_BUTTON_SPACE * 3) {
                        pGameAction.pressKey(swap_keys ? 52 : 56);

                        return;
                    }

                }

                // Bottom bar: four button-wide slots from bx - 2 * bw: pan left, camera glide
                // toggle, zoom toggle, pan right; the pan keys are swapped for orientation 1.
                int bw = Assets.controlButtons.getFrameWidth();
                int bh = Assets.controlButtons.getFrameHeight();

                int bx = Assets.screenCenterX;
                int by = Assets.screenHeight - bh;

                if(pY < by) {
                    return;
                }

                if(pX >= bx - bw * 2
                        && pX < bx - bw) {
                    pGameAction
                            .pressKey(swap_keys ? 50 : 52);

                    return;
                }

                if(pX >= bx - bw
                        && pX < bx) {
                    this.cameraLocked2 = !this.cameraLocked2;

                    return;
                }

                if(pX >= bx
                        && pX < bx + bw) {
                    toggleZoom();

                    return;
                }

                if(pX >= bx + bw
                        && pX < bx + bw
                        * 2) {
                    pGameAction.pressKey(swap_keys ? 56 : 54);

                    return;
                }

                break;
        }

    }

    /**
     * Registers both soft keys and key codes 49 to 56, which cover every numeric code keyPressed
     * and pointerPressed use except 35, 42 and 100.
     */
    public final void registerKeys() {
        GameAction pGameAction = GameCanvas2.getInstance().getDevice().getInput();

        pGameAction.registerKey(GameAction.SOFT_LEFT);
        pGameAction.registerKey(GameAction.SOFT_RIGHT);
        pGameAction.registerKey(49);
        pGameAction.registerKey(50);
        pGameAction.registerKey(51);
        pGameAction.registerKey(52);
        pGameAction.registerKey(53);
        pGameAction.registerKey(54);
        pGameAction.registerKey(55);
        pGameAction.registerKey(56);
    }

    /**
     * Converts world units to screen pixels at scale2 per thousand, with integer truncation; for
     * example, 200 at scale2 500 gives 100.
     */
    public final int scale(int x) {
        return x * this.scale2 / 1000;
    }

    /**
     * Vertical scroll in pixels: cameraY2 >> 4, plus (width - height) times 1, or 2 when zoomed
     * out, in orientation 1, plus 80 on a 480x360 screen, plus screenHeight - 335 when zoomed out;
     * cameraY2 -1280 at normal zoom in orientation 0 gives -80.
     */
    private int getSceneOffsetY() {
        int yOffset = this.cameraY2 >> 4;

        int mult = this.cameraX ? 1 : 2;

        if(GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 1) {
            yOffset += (Assets.screenWidth - Assets.screenHeight)
                    * mult;
        }

        if(Assets.screenWidth == 480
                && Assets.screenHeight == 360) {
            yOffset += 80;

        }

        if(!this.cameraX) {
            yOffset += -15 + Assets.screenHeight
                    - 320;
        }

        return yOffset;
    }

    /**
     * Upper limit for cameraY2: sceneOffsetYMax, doubled when zoomed out to match toggleZoom
     * doubling cameraY2.
     */
    private int getCameraMaxY() {
        int y = this.sceneOffsetYMax;

        if(!this.cameraX) {
            y <<= 1;
        }

        return y;
    }

    /**
     * Creates a dynamic circular body of diameter wBall at vecPosition, hands it vecAcceleration,
     * adds it to world and makes it activeShot with Flags of type btBall, material 2 and health
     * 3000. It also builds and registers a new a.a.a.h for it, replacing aimJoint.
     */
    private void fireBall(byte btBall, int wBall, a.a.a.a.a_2 vecPosition,
            a.a.a.a.a_2 vecAcceleration) {
        System.out
                .println("vecAcceleration["
                        + vecAcceleration.g()
                        + ", " + vecAcceleration.h());

        a.a.a.k circlePol = a.a.a.k.a(wBall / 2);
        circlePol.f(50);
        circlePol.d(60);
        circlePol.b(70);

        a.a.a.b_2 circle = new a.a.a.b_2(vecPosition,
                circlePol, true);

        circle.b(vecAcceleration);

        circle.a(false);

        this.world.a(circle);

        this.activeShot = circle;

        this.activeShot.a(2);
        Flags info = new Flags(this,
                "Shot", btBall, (byte) 2);

        info.health = 3000;
        this.bodyInfo2.put(circle, info);

        this.aimJoint = a.a.a.h.a(
                this.activeShot, null, 4, 1, 1, 1, 1);

        this.world.b(this.aimJoint);

    }

    /**
     * Kills the active shot (health -1) and spawns 20 type 18 fragments from its a(vecOrigin)
     * point. Each fragment gets a c.b(200) vector passed through a(20) and a transform built from
     * 105414356 / 20 * i; the original body is then removed from world and bodyInfo2, and
     * activeShot is cleared.
     */
    private void explodeShot() {
        Flags info = (Flags) this.bodyInfo2
                .get(this.activeShot);

        if(info != null) {
            info.health = -1;
        }

        a.a.a.a.a_2 vecOrigin = a.a.a.a.a_2.a(0, 0);

        a.a.a.a.a_2 temp1 = this.activeShot
                .a(vecOrigin);
        // The shot is kept in a local variable because each fireBall call overwrites activeShot
        // with the newest fragment.
        a.a.a.b_2 shot = this.activeShot;

        // 20 fragments spread evenly around the centre
        for(int i = 0; i < 20; i++) {
            a.a.a.a.b_2 xfRot11 = a.a.a.a.b_2
                    .a(105414356
                            / 20 * i);

            a.a.a.a.a_2 acc11 = new a.a.a.a.a_2(
                    a.a.a.a.c.b(200), 0);

            acc11.a(20);

            acc11 = xfRot11.a(acc11);

            fireBall((byte) 18, 20, temp1, acc11);
        }

        this.world.b(shot);
        this.bodyInfo2.remove(shot);

        this.activeShot = null;

    }

    /**
     * Sets scale2 from scaleBase and the requested zoom per thousand, recomputes the ground
     * offsets from it and rescales the sprites drawn in world space; the normal cannon sprite is
     * rescaled only when no zoomed variant exists.
     */
    private void setScale(int pScale) {
        System.out.println("setScale(" + pScale + ")");

        this.scale2 = this.scaleBase
                * pScale / 1000;
        this.groundBaseY = scale(200);
        this.decorOffsetX = 100;

        this.decorOffsetY = scale(190);
        Assets.enemySprite.setScale(pScale, pScale);

        if(Assets.cannonSprite != null
                && Assets.cannonZoomedSprite == null) {
            Assets.cannonSprite.setScale(pScale, pScale);
        }

        Assets.debrisSprite.setScale(pScale, pScale);
        Assets.explosionSprite.setScale(pScale, pScale);
        Assets.woodDebrisSprite.setScale(pScale, pScale);
        Assets.stoneDebrisSprite.setScale(pScale, pScale);
        Assets.groundEnd.setScale(pScale, pScale);
        Assets.groundLayer.setScale(pScale, pScale);
    }

    /**
     * Rebuilds the level in place. mode is parked at 0 so that update, paint and input fall
     * through their switches; the level is loaded in orientation 1 and the caller's orientation
     * restored; then the camera, input flags, charge and HUD are reset.
     */
    private void resetGame() {
        Log.enter(100, "ScreenGame", "resetGame()");

        int oldMode = this.mode;
        this.mode = 0;

        MyApplication.resetting = true;

        // Both the win delay and the loss delay start from 2000 ms.
        this.shotTimer = 2000L;

        int oldOrientation = GameCanvas2
                .getInstance().getDevice().getDisplay().getOrientation();

        this.levelScore2 = 0;
        this.progressDirty2 = true;

        resetCannonDelay();
        // The level loads with the orientation 1 layout; calculateResolutionVars runs again after
        // the orientation is restored, which also resets cameraY2.
        GameCanvas2.getInstance().getDevice().getDisplay()
                .setOrientation(1);
        calculateResolutionVars();

        loadLevel(Assets.levelIndex);
        createContactsForEnemies();

        GameCanvas2.getInstance().getDevice().getDisplay()
                .setOrientation(oldOrientation);
        calculateResolutionVars();

        this.cameraX2 = this.cameraMinX2;
        this.cameraY2 = this.sceneOffsetYMax;

        this.firing = false;

        this.movingLeft = false;

        this.movingRight = false;

        this.aimingUp = false;

        this.aimingDown = false;

        this.power = 0;

        // loadLevel's setScale(1000) undid any zoom; forcing cameraX to true and toggling
        // reapplies the zoomed-out state, so zoom survives a reset.
        if(!this.cameraX) {
            this.cameraX = true;
            toggleZoom();
        }

        MyApplication.resetting = false;

        this.progressDirty2 = true;
        updateProgressImage(false);

        this.mode = oldMode;

        Log.exit(100, "ScreenGame", "resetGame()");
    }

    /**
     * Builds a new world with a ground line from (0, 200) to (1000, 200) and the cannon, registers
     * this screen with world.a(this), then reads bodies, decors, the score cap and ammo from the
     * level file. If the file is absent, only the ground and cannon exist, and the decors,
     * maxLevelScore2 and shotQueue2 keep their previous contents.
     */
    private void loadLevel(int level) {
        Log.enter(100, "ScreenGame", "loadLevel()");

        ResourceLoader loader = GameCanvas2.getInstance().getDevice().getResources();

        // The file name is /s<world>l<level>.dat; for example, world 2 level 5 reads /s2l5.dat.
        StringBuffer buffer = new StringBuffer();
        buffer.append("/s");
        buffer.append(Assets.worldIndex);
        buffer.append("l");
        buffer.append(level);
        buffer.append(".dat");
        String fileName = buffer.toString();

        this.enemies.removeAllElements();

        this.world = new a.a.a.c();
        this.world.a(100);

        a.a.a.e landscape = new a.a.a.e();
        landscape.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short) 1);
        this.world.a(landscape);
        landscape.d().b(100);

        this.effects.floorY = FixedMath.toFixed(195);
        this.effects.reset();

        // scaleBase follows cameraY, which calculateResolutionVars sets to 320, so it is normally
        // 1000.
        this.scaleBase = this.cameraY * 1000 / 320;
        setScale(1000);

        this.activeShot = null;

        System.gc();

        // the player's cannon
        a.a.a.k cannonShape = a.a.a.k.a(45, 22);
        cannonShape.f(1000);
        cannonShape.d(0);
        cannonShape.b(0);

        this.cannonX = 0 - this.slingOffsetX;
        this.cannonY2 = 160 - this.slingOffsetY;
        this.aimAngle2 = -45;

        // The cannon is a 45 by 22 shape at (22, 171), tilted to aimAngle2 and tracked as type 2
        // material 4, so it is drawn as steel with the cannon art.
        a.a.a.b_2 cannon = new a.a.a.b_2(a.a.a.a.a_2.a(22, 171), cannonShape, true);
        cannon.c(false);
        cannon.c(this.aimAngle2);
        this.world.a(cannon);
        this.playerBody = cannon;
        this.bodyInfo2.put(cannon, new Flags(this, "Player canon", (byte) 2, (byte) 4));

        this.world.a(this);

        if(!ResourceLoader.exists(fileName)) {
            System.out.println("loadLevel(\"" + fileName + "\") : file not found");
        } else {
            DataReader reader = loader.open(fileName);

            // Body record: type and material bytes, a health short, a vertex count byte and that
            // many int pairs, three shape ints, the dynamic and rotatable flags, then rotation, x
            // and y ints.
            this.bodyCount3 = reader.readByte();
            System.out.println("iDrawBodyCount: " + this.bodyCount3);

            for(int i = 0; i < this.bodyCount3; i++) {
                byte type = reader.readByte();
                byte material = reader.readByte();
                short health = reader.readShort();

                Flags info = new Flags(this, "", type, material);
                info.health = health;

                byte vertexCount = reader.readByte();
                a.a.a.a.a_2[] vertices = new a.a.a.a.a_2[vertexCount];

                for(int v = 0; v < vertices.length; v++) {
                    vertices[v] = new a.a.a.a.a_2();
                    vertices[v].a = reader.readInt();
                    vertices[v].b = reader.readInt();
                }

                a.a.a.k shape = new a.a.a.k(vertices);
                shape.e(reader.readInt());
                shape.c(reader.readInt());
                shape.g(reader.readInt());
                shape.c();

                boolean dynamic = reader.readBoolean();
                boolean rotatable = reader.readBoolean();
                int rotation = reader.readInt();
                int x = reader.readInt();
                int y = reader.readInt();

                a.a.a.b_2 body = new a.a.a.b_2(new a.a.a.a.a_2(x, y), shape, dynamic);
                body.b(rotation);
                body.a(rotatable);

                this.world.a(body);
                this.bodyInfo2.put(body, info);

                // Only type 4 bodies count as enemies for the win check and the off-screen arrows.
                if(type == 4) {
                    this.enemies.addElement(body);
                }
            }

            Log.debug(100, "ScreenGame", "loading decors)");

            this.backDecors2.removeAllElements();

            // Decor records hold a name, x, y and a mirror flag; a record whose name loads no
            // image is read and skipped.
            byte backCount = reader.readByte();

            for(int i = 0; i < backCount; i++) {
                Image image = Assets.loadDecor(0, reader.readString());
                int x = reader.readInt();
                int y = reader.readInt();
                boolean mirrored = reader.readBoolean();

                if(image != null) {
                    AnimatedImage decor = new AnimatedImage(image, 1, 1);
                    decor.setReferencePixel(decor.getFrameWidth() / 2, decor.getFrameHeight() / 2);
                    decor.setMirrored(mirrored);
                    decor.setPosition(x, y);
                    this.backDecors2.addElement(decor);
                }
            }

            this.foregroundDecors.removeAllElements();

            byte foregroundCount = reader.readByte();

            for(int i = 0; i < foregroundCount; i++) {
                Image image = Assets.loadDecor(1, reader.readString());
                int x = reader.readInt();
                int y = reader.readInt();
                boolean mirrored = reader.readBoolean();

                if(image != null) {
                    AnimatedImage decor = new AnimatedImage(image, 1, 1);
                    decor.setReferencePixel(decor.getFrameWidth() / 2, decor.getFrameHeight() / 2);
                    decor.setMirrored(mirrored);
                    decor.setPosition(x, y);
                    this.foregroundDecors.addElement(decor);
                }
            }

            this.maxLevelScore2 = reader.readInt();
            System.out.println("iMaxLevelScore: " + this.maxLevelScore2);

            // Ammo bytes fill the queue from the last slot backward, so the first stored byte
            // lands at index 9, and the last one lands in slot 0 and is fired first.
            for(int i = this.shotQueue2.length - 1; i >= 0; i--) {
                this.shotQueue2[i] = reader.readByte();
                System.out.println("abLevelShots[" + i + "]: " + this.shotQueue2[i]);
            }

            reader.close();

            System.gc();

            Log.exit(100, "ScreenGame", "loadLevel()");
        }
    }

    /**
     * Waits MathUtil.random(5) * 20 + 70 paints before the next gunner swing.
     */
    private void resetCannonDelay() {
        this.cannonDelay = MathUtil.random(5) * 20
                + 70;
    }

    /**
     * Refreshes the Assets layout and this screen's layout constants, picks the per-world ground
     * and chart heights and resets the vertical camera to rest; sh is the screen width in
     * orientation 1.
     */
    private void calculateResolutionVars() {
        Log.enter(100, "ScreenGame",
                "calculateResolutionVars()");

        Assets.updateLayout();

        int sh = Assets.screenHeight;

        if(GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 1) {
            sh = Assets.screenWidth;
        }

        this.hudOffsetX = 7;

        this.hudOffsetY = 3;

        this.slingOffsetX = 15;

        this.slingOffsetY = 40;

        this.aimOffsetX = 8;

        this.aimOffsetY = 3;

        this.iconStartX = 5;

        this.iconY = 3;

        this.chartMarginX = 5;
        this.scoreTextY = 3;

        this.progressBarHeight2 = 7;

        this.cameraY = 320;
        this.groundLevel = 70;
        this.chartY = 150;

        if(Assets.worldIndex == 2) {
            this.groundLevel = 35;
            this.chartY = 40;
        }

        if(Assets.worldIndex == 3) {
            this.groundLevel = 70;
            this.chartY = 30;
        }

        this.cameraMinX2 = -352;

        // Rest Y in 1/16 pixels is -((sh + 80 - 320) << 4): sh 320 gives -1280, and sh 240 gives
        // 0.
        this.sceneOffsetYMax = -(sh + 80
                - 320 << 4);

        this.cameraY2 = this.sceneOffsetYMax;

        Log.debug(100, "ScreenGame",
                "iSceneOffsetYMax = "
                        + (this.sceneOffsetYMax >> 4));

        Log.exit(100, "ScreenGame",
                "calculateResolutionVars()");
    }

    /**
     * Redraws the cached HUD strip when it is dirty: hudBar frame 1 tiled across, frames 0 and 2
     * as the end caps, the zero-padded score right-aligned and the star images from the left.
     */
    private void updateProgressImage(boolean bForceRepaint) {
        if(!this.progressDirty2) {
            return;
        }

        Log.enter(100, "ScreenGame",
                "updateProgressImage()");

        if(this.progressImage4 == null) {
            this.progressImage4 = new Image(
                    Assets.screenWidth, Assets.hudBar.getFrameHeight());
        }

        System.out.println("updateProgressImage()");

        int ty;
        Graphics2 g = this.progressImage4.getGraphics();

        g.setClip(0, 0, g.getWidth(), g.getHeight());

        int tw = Assets.hudBar.getFrameWidth();

        Assets.hudBar.setFrame(1);
        for(int i = 0; i < Assets.screenWidth; i += tw) {
            Assets.hudBar.setPosition(i, 0);
            Assets.hudBar.paint(g);
        }

        Assets.hudBar.setFrame(0);
        Assets.hudBar.setPosition(0, 0);
        Assets.hudBar.paint(g);

        Assets.hudBar.setFrame(2);
        Assets.hudBar.setPosition(Assets.screenWidth - tw, 0);
        Assets.hudBar.paint(g);

        StringBuffer sb = new StringBuffer();

        sb.append(this.levelScore2);

        // The score is padded to six digits, so 1234 shows as 001234; in orientation 1 it moves
        // left by one control button width.
        while(sb.length() < 6) {
            sb.insert(0, '0');
        }

        int w = Texts.stringWidth(sb.toString());

        if(GameCanvas2.getInstance().getDevice().getDisplay().getOrientation() == 1) {
            w += Assets.controlButtons.getFrameWidth();
        }

        Texts.drawString(g, g.getWidth() - w
                - this.chartMarginX, this.scoreTextY,
                sb.toString());

        int tx = this.iconStartX;

        ty = this.iconY;

        // Star count is the MathUtil.ratio result, with a negative result treated as 3 and a cap
        // of 3; unlike the saved rating, zero is shown as no stars.
        int stars = MathUtil.ratio(this.levelScore2,
                this.maxLevelScore2, 3);

        if(stars < 0) {
            stars = 3;
        }

        if(stars > 3) {
            stars = 3;
        }

        for(int i = 0; i < stars; i++) {
            Assets.starImage.draw(g, tx, ty);
            tx += Assets.starImage.getWidth();
        }

        this.progressDirty2 = false;

        Log.exit(100, "ScreenGame",
                "updateProgressImage()");
    }

    /**
     * Builds an a.a.a.h for each enemy with the same arguments fireBall uses for shots and
     * registers each one with world.b.
     */
    private void createContactsForEnemies() {
        Log.enter(100, "ScreenGame",
                "createContactsForEnemies()");
        for(int i = this.enemies.size(); i-- > 0;) {
            a.a.a.b_2 e = (a.a.a.b_2) this.enemies
                    .elementAt(i);

            a.a.a.h ee = a.a.a.h.a(e,
                    null, 4, 1, 1, 1, 1);

            this.world.b(ee);

        }

        Log.exit(100, "ScreenGame",
                "createContactsForEnemies()");
    }

    /**
     * Tests the body's scaled centre, padded by its scaled e() extent, against the camera
     * rectangle; a body fully outside any side returns false.
     */
    private boolean isVisible(Graphics2 g, a.a.a.b_2 body) {
        a.a.a.a.a_2 vec2Pos = body.h();
        int bodyX = scale(vec2Pos.g());

        int bodyY = scale(vec2Pos.h());

        int diam = a.a.a.a.c.c(body
                .d().e());
        diam = scale(diam);

        if(bodyX + diam < this.cameraX2 >> 4) {
            return false;
        }

        if(bodyY + diam < getSceneOffsetY()) {
            return false;
        }

        if(bodyX - diam >
                (this.cameraX2 >> 4)
                        + g.getWidth()) {
            return false;
        }

        if(bodyY - diam > getSceneOffsetY()
                + g.getHeight()) {
            return false;
        }

        return true;
    }

    // Finds the point lying the given fixed-point distance along the edge
    // (x0, y0)-(x1, y1); the result is stored in splitX/splitY.
    private void splitEdge(int x0, int y0, int x1, int y1, int totalHeight,
            int distance) {
        // Steep edges (x spread under 10) step along y, and the others step along x. When a branch
        // swaps the endpoints to step one way, it measures distance from the other end by
        // subtracting it from totalHeight.
        if(Math.abs(x1 - x0) < 10) {
            if(y0 > y1) {
                int temp;

                temp = x0;
                x0 = x1;
                x1 = temp;
                temp = y0;
                y0 = y1;
                y1 = temp;
                distance = FixedMath.toFixed(totalHeight)
                        - distance;
            }

            int dx = x1 - x0;
            int dy = y1 - y0;

            if(dy == 0) {
                dy = 1;
            }

            // The root of the slope squared plus 65536 is the edge length per unit of y, so
            // distance divided by it gives the y step, and x then follows from the slope; a zero
            // dy becomes 1 so the division stays defined.
            int t_slope = FixedMath.toFixed(dx) / dy;
            int s_slope = FixedMath.mul(
                    t_slope, t_slope);

            this.splitY = FixedMath.toInt((long) (
                    FixedMath.toFixed(y0)
                            + FixedMath.div(
                                    distance,
                                    FixedMath
                                            .sqrt(s_slope + 65536))));
            this.splitX = FixedMath.toInt((long) (t_slope
                    * (this.splitY - y0))) + x0;

            return;
        }

        if(x0 > x1) {
            int temp;
            temp = x1;
            x1 = x0;
            x0 = temp;

            temp = y1;
            y1 = y0;
            y0 = temp;

            distance = FixedMath.toFixed(totalHeight)
                    - distance;

        }

        int dx = x1 - x0;
        int dy = y1 - y0;

        if(dx == 0) {
            dx = 1;
        }

        // Same approach with x as the step axis: for a horizontal edge t_slope is 0, the root is
        // 65536, and splitX is x0 plus distance in whole pixels.
        int t_slope = FixedMath.toFixed(dy) / dx;
        int s_slope = FixedMath.mul(
                t_slope, t_slope);

        this.splitX = FixedMath.toInt((long) (
                FixedMath.toFixed(x0)
                        + FixedMath.div(
                                distance,
                                FixedMath.sqrt(s_slope + 65536))));
        this.splitY = FixedMath.toInt((long) (t_slope
                * (this.splitX - x0))) + y0;

    }

    /**
     * Difference in y between the shape's first two d() vertices, used as the reference length for
     * the bands.
     */
    private static int getShapeHeight(a.a.a.k pol) {
        a.a.a.a.a_2[] newPoint2 = pol.d();

        int w = newPoint2[1].h()
                - newPoint2[0].h();

        return w;
    }

    /**
     * Damages one tracked, still-living body. Above 600, the impulse emits material debris, and
     * stone takes a third and glass a fifth of it as damage. Every hit vibrates by impulse / 8 and
     * scores impulse / 10; for example, 900 on stone does 300 damage and scores 30.
     */
    private void applyDamage(a.a.a.b_2 otherObject, int impulse) {
        Flags info = (Flags) this.bodyInfo2
                .get(otherObject);

        if(info == null) {
            return;
        }

        if(info.health < 0) {
            return;
        }

        a.a.a.a.a_2 vecPosObject = otherObject
                .h();

        int posX = vecPosObject.g();
        int posY = otherObject.h().h();

        if(impulse > 600) {

            switch(info.material) {

                case 1:

                    this.effects.emitDebris(posX, posY,
                            this.colorWood);

                    break;

                case 2:

                    impulse /= 3;

                    this.effects.emitDebris(posX, posY,
                            this.colorStone);

                    break;

                case 3:

                    impulse /= 5;

                    this.effects.emitDebris(posX, posY,
                            this.colorGlass);

                    break;

            }

        }

        Sound.vibrate(impulse / 8);

        info.health -= impulse;

        int newLevelScore = impulse / 10;

        // A body that drops to zero dies: health -1 starts its break-up, it stops being the active
        // shot and gets c(false) and b(false), and an enemy adds 5000 and leaves the enemy list,
        // which can end the level.
        if(info.health <= 0) {
            info.health = -1;

            if(otherObject == this.activeShot) {
                this.activeShot = null;
            }

            otherObject.c(false);
            otherObject.b(false);

            if(info.type == 4) {
                newLevelScore += 5000;

                this.enemies
                        .removeElement(otherObject);

            }

        }

        // Any score change marks the HUD strip for redraw.
        this.levelScore2 += newLevelScore;

        this.progressDirty2 = true;

    }

    /**
     * Explodes the active shot on contact when it is type 8; the contact handler applies damage
     * first, so a shot destroyed by that damage is no longer activeShot and does not explode.
     */
    private void onShotCollision(a.a.a.b_2 body) {
        if(body != this.activeShot
                ) {
            return;
        }

        Flags info = (Flags) this.bodyInfo2
                .get(body);

        if(info == null) {
            return;
        }

        if(info.type == 8) {
            explodeShot();

        }

    }

    /**
     * Contact handler: pairs involving the cannon are ignored, as are c.c impulses below 500 and
     * pairs where both bodies' vel values are under 12. Otherwise both bodies take the impulse as
     * damage and are then checked for the type 8 explosion.
     */
    public final void a(a.a.a.h event, Object param) {
        a.a.a.d contact = (a.a.a.d) param;

        a.a.a.b_2 b1 = contact.d();
        a.a.a.b_2 b2 = contact.e();

        if(b1 != this.playerBody
                && b2 != this.playerBody) {
            int impulse = contact.i();
            impulse = a.a.a.a.c.c(impulse);

            if(impulse < 500) {
                return;
            }

            a.a.a.a.a_2 tempVector1 = b1
                    .i();
            a.a.a.a.a_2 tempVector2 = b2
                    .i();

            int b1Vel = a.a.a.a.c.c(tempVector1
                    .d());
            int b2Vel = a.a.a.a.c.c(tempVector2
                    .d());

            if(b1Vel < 12
                    && b2Vel < 12) {
                return;
            }

            applyDamage(b1, impulse);
            applyDamage(b2, impulse);

            onShotCollision(b1);
            onShotCollision(b2);

        }

    }

    /**
     * Options toggles alternate by index parity: even for sound, which starts or stops the music,
     * and odd for vibration. Pause menu indexes 0 to 4 resume, restart, open the instructions,
     * open the options or leave, each through a transition.
     */
    public final void menuItemActivated(int menu_item_id) {
        switch(this.mode) {

            case 9:
                Log
                        .enter(100, "ScreenMenu",
                                "activateOptionsMenuItem(" + menu_item_id
                                        + ")");

                switch(menu_item_id % 2) {
                    case 0:

                        GameData.soundEnabled = !GameData.soundEnabled;

                        if(GameData.soundEnabled) {
                            Sound.playMusic();
                        } else {
                            Sound.stopMusic();
                        }

                        break;

                    case 1:

                        GameData.vibrationEnabled = !GameData.vibrationEnabled;

                        break;
                }

                ((GameCanvas2) this.app)
                        .repaint();

                Log.exit(100, "ScreenMenu",
                        "activateOptionsMenuItem()");

                break;

            case 4:
                switch(menu_item_id) {

                    case 0:

                        this.nextMode = 3;
                        Transition.close(this);

                        return;

                    case 1:

                        resetGame();

                        this.nextMode = 3;
                        Transition.close(this);

                        return;

                    case 2:

                        this.nextMode = 8;
                        Transition.close(this);

                        return;

                    case 3:

                        this.nextMode = 9;
                        Transition.close(this);

                        return;

                    case 4:

                        this.nextMode = 7;
                        Transition.close(this);

                        return;
                }
        }
    }

    /**
     * Draws one menu item, and item 0 also draws the panel behind the menu; page 0 is the
     * scrolling button menu of modes 4 and 9, and page 1 covers the text and banner modes.
     */
    public final void paintMenuItem(Graphics2 g,
            MenuItem lItem, boolean bBlink) {
        int margin = Assets.scrollArrows.getFrameHeight()
                + Assets.panel.getFrameHeight() / 4;

        int menuPage = 0;

        if(this.mode == 5
                || this.mode == 6
                ||
                this.mode == 8
                || this.mode == 2
                ||
                this.mode == 10) {
            menuPage = 1;

        }

        boolean pageUpEnabled = menuPage == 0;

        boolean pageDownEnabled = menuPage == 0;

        if(lItem.index == 0) {
            // Panel height is the screen height minus two panel heights, but at least 2.5 panel
            // heights; 320 high with 40-pixel panels gives 240. The intro and sound texts cap it
            // at ceilingY plus one panel height.
            int pageUp = Assets.screenHeight
                    - (Assets.panel
                            .getFrameHeight() << 1);

            if(pageUp < Assets.panel.getFrameHeight() / 2 * 5) {
                pageUp = Assets.panel.getFrameHeight()
                        / 2 * 5;
            }

            if(this.mode == 2 || this.mode == 10) {
                if(pageUp > this.ceilingY + Assets.panel.getFrameHeight()) {
                    pageUp = this.ceilingY + Assets.panel.getFrameHeight();

                }

            }

            if(menuPage != 0) {
                if(this.mode == 8
                        || this.mode == 2
                        || this.mode == 10) {
                    // Text modes enable the panel arrows by scroll position; banner modes size the
                    // panel to two banner heights plus the margin.
                    pageUpEnabled = Assets.textScrollY < 0;
                    pageDownEnabled = Assets.textScrollY > pageUp
                            - Assets.textHeight;

                } else {
                    pageUp = (Assets.resultBanner
                            .getFrameHeight() << 1)
                            + margin;
                }
            }

            // During a transition, the panel grows from 2 pixels toward its full height in step
            // with Transition.step.
            if(Transition.active != 0) {
                pageUp = 2
                        + MathUtil.scale(Transition.step, Transition.duration, pageUp - 2);

            }

            Assets.drawPanel(g, pageUp,
                    Transition.active != 0,
                    menuPage == 0, pageUpEnabled,
                    pageDownEnabled, false, false);

        }

        // The clip trims the margin from the top and bottom of the text area, except for an intro
        // or sound text that needs neither arrow.
        if(pageUpEnabled
                || pageDownEnabled
                || this.mode != 2
                && this.mode != 10) {
            g.setClip(0, Assets.textAreaY
                    + margin, Assets.screenWidth,
                    Assets.textAreaHeight
                            - (margin << 1));

        } else {
            g.setClip(0, Assets.textAreaY, Assets.screenWidth, Assets.textAreaHeight);

        }

        // Text modes draw their text elsewhere, so only the panel is painted here.
        if(this.mode == 8
                || this.mode == 2
                || this.mode == 10) {
            return;
        }

        if(this.mode == 5
                || this.mode == 6) {
            Assets.resultBanner.setFrame(this.mode == 5 ? 1
                    : 0);
            Assets.resultBanner.setPosition(0 + lItem.x,
                    lItem.getY());
            Assets.resultBanner.paint(g);

            return;
        }

        AnimatedImage item = Assets.menuButtons;

        if(this.mode == 9) {
            item = Assets.optionButtons;
        }

        // slide the items from the previous selection towards the current one
        int btn_margin = (Assets.screenHeight - lItem.height) / 2
                - this.menu.getItem(this.menu.selectedIndex).y;

        // btn_margin scrolls the list so the selected item is centred. The adjusted term is the
        // distance from the previous selection's centring, wrapped to one item height when the
        // selection jumps past either end, and offsetY eases between them as animationStep
        // advances.
        int btn_margin_adjusted = btn_margin
                - ((Assets.screenHeight - lItem.height)
                        /
                        2 - this.menu.getItem(this.menu.previousIndex).y);

        if(btn_margin_adjusted < -lItem.height) {
            btn_margin_adjusted = lItem.height;
        }

        if(btn_margin_adjusted > lItem.height) {
            btn_margin_adjusted = -lItem.height;
        }

        lItem.offsetY = btn_margin
                - btn_margin_adjusted
                + MathUtil.scale(this.menu.animationStep,
                        Menu.animationLength,
                        btn_margin_adjusted);

        // When blinking, the first item also shows the last item's frame above it and the last
        // item shows frame 0 below it, so the wrap-around neighbours are visible.
        if(lItem.index == 0
                && bBlink) {
            item.setFrame(this.menu.itemCount
                    - 1 << 1);
            item.setPosition(0 + lItem.x,
                    lItem.getY()
                            - lItem.height);

            item.paint(g);
        }

        if(lItem.index == this.menu.itemCount - 1
                && bBlink) {
            item.setFrame(0);
            item.setPosition(0 + lItem.x,
                    lItem.getY()
                            + lItem.height);

            item.paint(g);
        }

        // Frames come in pairs per item: index * 2, plus 1 for the highlighted state.
        item.setFrame((lItem.index << 1)
                + (bBlink ? 1 : 0));
        item.setPosition(0
                + lItem.x, lItem.getY());

        item.paint(g);

        // Options items get a checkbox beside them, showing frame 0 when the setting is on.
        if(this.mode == 9) {
            if(lItem.index % 2 == 0) {
                Assets.checkbox.setFrame(GameData.soundEnabled ? 0 : 1);
            } else {
                Assets.checkbox.setFrame(GameData.vibrationEnabled ? 0 : 1);
            }

            Assets.checkbox.setPosition(0
                    + lItem.x + lItem.width,
                    lItem.getY());

            Assets.checkbox.paint(g);

        }

    }

    /**
     * Applies nextMode and prepares its content. Returning to the pause menu reselects the entry
     * that was left; leaving (mode 7) hands over to a new ScreenMenu3, frees the game images and
     * sprites and parks this screen at mode 0.
     */
    public final void transitionFinished() {
        int oldMode = this.mode;
        this.mode = this.nextMode;

        if(this.mode == 4) {

            releaseMenuResources2();

            switch(oldMode) {

                case 8:

                    // Back from the instructions or the options, the cursor returns to that entry,
                    // index 2 or 3.
                    this.menu.setSelectedIndex(2);

                    break;

                case 9:

                    this.menu.setSelectedIndex(3);

                    return;

            }

        } else if(this.mode == 10) {
            loadDefaultLevel();

        } else if(this.mode == 2) {
            calculateTextHeight();

        } else if(this.mode == 9) {
            loadCommonGameResources2();

        } else if(this.mode == 8) {

            releaseGameSetResources2();

        } else if(this.mode == 7) {

            GameCanvas2.getInstance().getDevice().getDisplay()
                    .setOrientation(0);
            calculateResolutionVars();

            MyApplication.menuScreen = new ScreenMenu3();

            MyApplication.menuScreen.fromGame = true;
            // gameCompleted is set when levelIndex reached 21 through the success banner.
            MyApplication.menuScreen.gameCompleted = Assets.levelIndex == 21;

            MyApplication.screen = MyApplication.menuScreen;
            MyApplication.gameScreen = null;

            Sound.stopMusic();
            Assets.freeGameImages();

            Assets.freeGameSprites();
            this.mode = 0;

        }

    }

    /**
     * Stops the music and, only if play is running, opens the pause menu.
     */
    public final void onPause() {
        Log.enter(0, "ScreenGame", "onPause()");

        Sound.stopMusic();
        pauseGame(true);

        Log.exit(0, "ScreenGame", "onPause()");

    }

    public final void onResume() {
        Log.enter(0, "ScreenGame", "onResume()");

        Sound.playMusic();

        Log
                .exit(0, "ScreenGame", "onResume()");
    }

    /**
     * Resets to orientation 0, recomputes the layout and rebuilds whatever menu or text the
     * current mode shows, since their positions come from the screen size; the HUD strip is then
     * reallocated and redrawn.
     */
    public final void onSizeChanged() {
        GameCanvas2.getInstance().getDevice().getDisplay()
                .setOrientation(0);
        calculateResolutionVars();

        switch(this.mode) {

            case 10:

                loadDefaultLevel();

                break;

            case 9:

                loadCommonGameResources2();

                break;

            case 2:

                calculateTextHeight();

                break;

            case 6:

                loadGameSetResources2();

                break;

            case 4:

                releaseMenuResources2();

                break;

            case 5:

                releaseCommonGameResources();

                break;

        }

        this.progressImage4 = null;

        this.progressDirty2 = true;
        updateProgressImage(false);

    }


}
