/*
 * Runs one level of a cannon-and-physics game. It loads a level file into a physics world, lets
 * the player aim, charge and fire shots at enemies, scores damage reported by contacts, and shows
 * pause, help, options, intro and result overlays through one shared Menu. Everything dispatches
 * on state3: update, paint, keyPressed, keyReleased and pressedLeftButton each switch on it, and
 * overlay changes go through nextState3, ScreenManager.fadeOut and onTransitionEnd, which builds
 * the matching menu. Bodies are paired with BodyInfo records in bodyInfo2; a negative health marks
 * a body as exploding, paintExplosion counts it down, and removeDestroyedBodies drops it at -14.
 * Camera, zoom and HUD fields such as cameraX (kept in sixteenths of a pixel), scale and hudY are
 * shared, and calculateResolutionVars has to run after each display mode change before the next
 * paint.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Serves as the game screen, as the menu's listener and item painter, and as the a.a.a.g passed to
 * world.a in loadLevel, whose a(joint, extraData) method receives contact data.
 */
public final class GameScreen2 implements a.a.a.g, GameScreen, Listener, MenuListener, GameResources {
    /**
     * State codes kept in state3 and nextState3. The value 0 is also used, by resetGame and after
     * leaving for the level select; no switch in this class handles 0, so update and paint do
     * nothing in it.
     */
    protected static final int STATE_LOADING_RESOURCES = 1;
    protected static final int STATE_INITIALIZE_RESOURCES = 2;
    protected static final int STATE_RESUME_GAME = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_WIN = 5;
    protected static final int STATE_LOSE = 6;
    protected static final int STATE_SELECT_LEVEL = 7;
    protected static final int STATE_SHOW_HELP = 8;
    protected static final int STATE_SHOW_OPTIONS_MENU = 9;
    protected static final int STATE_SHOW_CONFIRM_DEMO = 10;
    /**
     * Current state; every input, update and paint call dispatches on it.
     */
    private int state3;
    /**
     * Target of the running fade. onTransitionEnd copies it into state3, so callers set it before
     * calling ScreenManager.fadeOut.
     */
    private int nextState3;
    private MyApplication app4;
    private Menu menu = null;
    /**
     * Set when fire is pressed while no shot body is in the world; while it is set, update raises
     * firePower and a FIRE or 5 release fires.
     */
    private boolean firing2;
    /**
     * Held-direction flags written by keyPressed after the display mode 1 remapping. Any key
     * release while playing clears all four, so letting go of one key stops every direction.
     */
    private boolean aimUpHeld;
    private boolean aimDownHeld;
    private boolean scrollLeftHeld;
    private boolean scrollRightHeld;
    private Random random = null;
    private Effects effects = null;
    /**
     * Physics world, rebuilt by each loadLevel; update calls world.b() once per playing frame
     * before the clean-up passes.
     */
    private a.a.a.c world = null;
    /**
     * Cannon body. The contact handler ignores contacts that involve it, and its outline vertices
     * give the muzzle point when firing.
     */
    private a.a.a.b_2 playerBody = null;
    /**
     * Number of entries of bodies that the loops walk; refreshed from world.c() in paintScene and
     * after each removal.
     */
    private int iDrawBodyCount = 0;
    private a.a.a.b_2[] bodies = null;
    /**
     * Object registered with the world for the followed shot; update removes it from the world
     * once that shot is invalidated.
     */
    private a.a.a.h shotEvent = null;
    /**
     * Maps each world body to its BodyInfo (type, material, health, fadeTime). Bodies with no
     * entry are drawn with default colours and are never damaged.
     */
    private Hashtable bodyInfo2;
    /**
     * Bodies loaded with type 4. The level counts as won when this is empty and no shot is left,
     * and applyDamage removes each enemy it kills.
     */
    private Vector enemies;
    private int groundColor;
    private int backgroundColor;
    /**
     * Packed RGB colours that paintScene picks by BodyInfo.material: 1 metal, 3 wood, 4 glass, any
     * other value the plain body colours.
     */
    private int colorGlass = 8674374;
    private int colorBlack = 0;
    private int colorBody = 7894902;
    private int colorOutline = 1315860;
    private int colorBodyLight = 12763327;
    private int colorBodyDark = 5723730;
    private int colorWood = 12043460;
    private int colorWoodOutline = 9674398;
    private int colorWoodEdge = 14478315;
    private int colorMetal = 14717220;
    private int colorMetalDark = 12348714;
    private int colorMetalLight = 16360008;
    private int colorMetalOutline = 11099395;
    /**
     * True at full scale; toggleZoom flips it and the camera helpers double or halve their offsets
     * from it.
     */
    private boolean zoomedIn = true;
    /** Camera is travelling back to its start position. */
    private boolean cameraBacktrace = false;
    /**
     * Used by loadLevel as scaleBase = scaleReference * 1000 / 320. calculateResolutionVars sets
     * it to 320, which gives scaleBase 1000.
     */
    private int scaleReference = 240;
    private int scaleBase = 1000;
    /**
     * In thousandths: scaled(v) returns v * scale / 1000, and setScale makes it scaleBase * factor
     * / 1000, so factor 500 halves every drawn world coordinate.
     */
    private int scale = 1000;
    /**
     * Horizontal camera position in sixteenths of a pixel; paint code converts it with cameraX >>
     * 4, and the shot-follow code writes pixels back with << 4.
     */
    private int cameraX = 0;
    /**
     * Added to cameraX each playing update. Scroll keys push it by 7 per update up to ±100;
     * without a key it decays by 5 toward zero.
     */
    private int cameraVelocityX = 0;
    /**
     * Vertical camera position in sixteenths of a pixel, read through cameraScreenY and capped at
     * cameraMinY().
     */
    private int cameraY = 0;
    private int cameraOffsetX = 0;
    /**
     * Left camera limit in sixteenths of a pixel; calculateResolutionVars sets it to -352, which
     * is -22 pixels.
     */
    private int cameraMinX = -160;
    /**
     * Upper camera limit in sixteenths of a pixel, recomputed from the screen size by
     * calculateResolutionVars and doubled by cameraMinY() when zoomed out.
     */
    private int cameraOffsetYMin = -1760;
    /** The "max x" the camera can get. */
    private int cameraMaxX = 7200;
    /**
     * Top of the joystick row as last painted by paintScene; pressedLeftButton tests taps against
     * it, so touch hit tests follow the last drawn frame.
     */
    private int hudY;
    /**
     * Pixel offsets for effects, wheels, cannon, parallax layers, score and stars.
     * calculateResolutionVars overwrites every one of these, and resetGame always calls it, so the
     * values here only hold until the first reset.
     */
    private int effectsOffsetX = 7;
    private int effectsOffsetY = 3;
    private int wheelOffsetX = 8;
    private int wheelOffsetY = 3;
    private int cannonOffsetX = 10;
    private int cannonOffsetY = 30;
    private int farLayerY = 70;
    private int nearLayerY = 150;
    private int scorePaddingRight = 5;
    private int scorePaddingTop = 3;
    private int progressBarHeight = 6;
    private int starX = 5;
    private int starY = 3;
    /**
     * Shot the camera follows and whose special action fire triggers. createShot replaces it; it
     * is cleared when the shot is invalidated, destroyed by damage or burst by explodeShot.
     */
    private a.a.a.b_2 activeShot = null;
    /**
     * Cannon angle: -45 after loading, kept between -60 and -13 by update, and passed to
     * playerBody.c on each change.
     */
    private int aimAngle;
    private int cannonX;
    private int cannonY;
    /**
     * Charge from 0 to 15000, raised by 250 per update while fire is held, so a full charge takes
     * 60 updates; keyReleased fires with firePower / 100, at most 150.
     */
    private int firePower;
    /**
     * Score of the running level; applyDamage adds to it and updateTopScore compares it with the
     * stored best.
     */
    private int levelScore2;
    /**
     * Score treated as full marks by the star count; loadLevel reads it from the level file.
     */
    private int maxLevelScore2 = 10000;
    /**
     * Ammunition types, front first, with 0 meaning an empty slot. loadLevel fills it, each shot
     * shifts it left by one, and the lose check reads slot 0.
     */
    private byte[] shotQueue2 = new byte[10];
    /**
     * Ground fill top and ground image position, all set by setScale in scaled pixels;
     * groundOffsetX is a plain 100.
     */
    private int groundTopY;
    private int groundOffsetX;
    private int groundImageY;
    private Vector foregroundDecors = new Vector();
    private Vector backDecors2 = new Vector();
    /**
     * Grace time counted down by update before a win or loss is declared; resetGame sets it to
     * 2000.
     */
    private long shotTimer;
    /**
     * Cached HUD bar image and the flag that makes updateProgressImage redraw it. Setting
     * progressImage to null forces a new image at the current screen width.
     */
    private b.a.b_2 progressImage = null;
    private boolean progressDirty = true;
    private b.a.b_2 colorSampleImage = null;
    /**
     * Whether touch was already on when the current text overlay was built; pressedLeftButton
     * rebuilds the help screen when it was not but touch is on now.
     */
    private boolean touchAtHelpOpen = false;
    private String introText;
    private int introTextHeight;
    /**
     * Scratch polygon buffers reused by paintScene for shading triangles and quads, so no arrays
     * are allocated per shaded body.
     */
    private int[] polyX = new int[3];
    private int[] polyY = new int[3];
    private int[] quadXs = new int[4];
    private int[] quadYs = new int[4];
    /**
     * Output of parallelPoint; read straight after each call.
     */
    private int parallelX;
    private int parallelY;
    /**
     * Cannon blink animation: blinkDelay counts down idle frames, then blinkFrame steps through 0
     * to 28.
     */
    private int blinkFrame;
    private int blinkDelay;

    /**
     * Starts in STATE_LOADING_RESOURCES, so the first update call runs updateModeLoadingRes, which
     * also creates the menu the other create methods use.
     */
    public GameScreen2() {
        app4 = MyApplication.getInstance();
        state3 = STATE_LOADING_RESOURCES;
    }

    /**
     * Rebuilds the shared menu as five stacked items, each placed one button below the previous,
     * starting from the centred position. Their order, Resume, Restart, Instructions, Options,
     * Menu, matches cases 0 to 4 of menuItemSelected in STATE_PAUSED.
     */
    private void createPauseMenu() {
        int iMenuX;
        int iMenuY;
        int iMenuW;
        int iMenuH;
        menu.clear();
        iMenuW = ResourceManager.menuButtonSprite.c();
        iMenuH = ResourceManager.menuButtonSprite.d();
        iMenuX = (ResourceManager.screenWidth - iMenuW) / 2;
        iMenuY = (ResourceManager.screenHeight - iMenuH) / 2;
        menu.add(new MenuItem("ID_RESUME", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("ID_RESTART", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("ID_INSTRUCTIONS", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("ID_OPTIONS", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("ID_MENU", iMenuX, iMenuY, iMenuW, iMenuH));
        ScreenManager.fadeIn(this);
    }

    /**
     * Lays out four unnamed items the way the pause menu does. menuItemSelected and paintMenuItem
     * use index % 2, so items 0 and 2 act on sound and items 1 and 3 on vibration.
     */
    private void createOptionsMenu() {
        int iMenuX;
        int iMenuY;
        int iMenuW;
        int iMenuH;
        // Create the options menu shown while playing.
        menu.clear();
        iMenuW = ResourceManager.menuButtonSprite.c();
        iMenuH = ResourceManager.menuButtonSprite.d();
        iMenuX = (ResourceManager.screenWidth - iMenuW) / 2;
        iMenuY = (ResourceManager.screenHeight - iMenuH) / 2;
        menu.add(new MenuItem("", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("", iMenuX, iMenuY, iMenuW, iMenuH));
        iMenuY += iMenuH;
        menu.add(new MenuItem("", iMenuX, iMenuY, iMenuW, iMenuH));
        ScreenManager.fadeIn(this);
    }

    /**
     * One centred item the size of resultSprite with the selection hidden; paintMenuItem draws the
     * result frame for it according to state3, so callers set STATE_WIN first.
     */
    private void createSuccessScreen() {
        int iMenuX;
        int iMenuY;
        int iMenuW;
        int iMenuH;
        // construct success screen when finish level
        menu.clear();
        iMenuW = ResourceManager.resultSprite.c();
        iMenuH = ResourceManager.resultSprite.d();
        iMenuX = (ResourceManager.screenWidth - iMenuW) / 2;
        iMenuY = (ResourceManager.screenHeight - iMenuH) / 2;
        menu.add(new MenuItem("SUCCESS", iMenuX, iMenuY, iMenuW, iMenuH));
        menu.selectionVisible = false;
        ScreenManager.fadeIn(this);
    }

    /**
     * Same layout as the success screen; paintMenuItem picks result frame 0 because state3 is
     * STATE_LOSE.
     */
    private void createFailureScreen() {
        int iMenuX;
        int iMenuY;
        int iMenuW;
        int iMenuH;
        menu.clear();
        iMenuW = ResourceManager.resultSprite.c();
        iMenuH = ResourceManager.resultSprite.d();
        iMenuX = (ResourceManager.screenWidth - iMenuW) / 2;
        iMenuY = (ResourceManager.screenHeight - iMenuH) / 2;
        menu.add(new MenuItem("FAILURE", iMenuX, iMenuY, iMenuW, iMenuH));
        menu.selectionVisible = false;
        ScreenManager.fadeIn(this);
    }

    /**
     * The zero-size DUMMY item only gives menu.paint an item 0, which draws the frame. The help
     * text is laid out for a width derived from textFrameSprite and scrolled back to the top.
     */
    private void createHelpScreen() {
        menu.clear();
        menu.add(new MenuItem("DUMMY", 0, 0, 0, 0));
        menu.selectionVisible = false;
        touchAtHelpOpen = MyApplication.touchScreen;
        ResourceManager.setText(TextRenderer.getHelpText(), ResourceManager.textFrameSprite.c() - ResourceManager.textFrameSprite.d() / 2);
        ResourceManager.textScrollY = 0;
        ScreenManager.fadeIn(this);
    }

    /**
     * Returns false and leaves the menu untouched when the level has no intro text. Otherwise it
     * builds the same text overlay as the help screen and records introTextHeight, which
     * paintMenuItem uses to shrink the frame.
     */
    private boolean createLevelIntro() {
        introText = TextRenderer.getLevelIntro(ResourceManager.currentWorld, ResourceManager.currentLevel);
        if (introText != null) {
            menu.clear();
            menu.add(new MenuItem("DUMMY", 0, 0, 0, 0));
            menu.selectionVisible = false;
            touchAtHelpOpen = MyApplication.touchScreen;
            ResourceManager.setText(introText, ResourceManager.textFrameSprite.c() - ResourceManager.textFrameSprite.d() / 2);
            ResourceManager.textScrollY = 0;
            introTextHeight = ResourceManager.getTextHeight();
            ScreenManager.fadeIn(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows text entry 6 from TextRenderer in the intro layout; keyPressed in
     * STATE_SHOW_CONFIRM_DEMO turns sound on or off from the answer.
     */
    private void createSoundConfirm() {
        menu.clear();
        menu.add(new MenuItem("DUMMY", 0, 0, 0, 0));
        menu.selectionVisible = false;
        touchAtHelpOpen = MyApplication.touchScreen;
        ResourceManager.setText(TextRenderer.getText(6), ResourceManager.textFrameSprite.c() - ResourceManager.textFrameSprite.d() / 2);
        ResourceManager.textScrollY = 0;
        introTextHeight = ResourceManager.getTextHeight();
        ScreenManager.fadeIn(this);
    }

    /**
     * Updates the game world.
     *
     * @param lElapsedTime since last update in ms.
     */
    public final void update(long lElapsedTime) {
        int i;
        // Overlay states only scroll text and refresh; only STATE_RESUME_GAME advances the world
        // and the camera.
        switch (state3) {
            case STATE_LOADING_RESOURCES:
                updateModeLoadingRes();
                break;
            case STATE_INITIALIZE_RESOURCES:
            case STATE_SHOW_CONFIRM_DEMO:
            case STATE_PAUSED:
            case STATE_WIN:
            case STATE_LOSE:
            case STATE_SHOW_HELP:
            case STATE_SHOW_OPTIONS_MENU:
                // While a fade runs, only the transition advances; text scrolling waits until
                // ScreenManager.mode is back to 0.
                if (ScreenManager.mode != 0) {
                    ScreenManager.update();
                    ((b.e.c) app4).h();
                    return;
                }
                // Text scrolling keeps textScrollY between textAreaHeight - textContentHeight and
                // 0. On a 320 pixel high screen the step is 320 / 120 = 2 pixels per update.
                if (state3 == STATE_SHOW_HELP || state3 == STATE_INITIALIZE_RESOURCES) {
                    final b.d.a_2 pKeys = b.e.c.a().d().c();
                    boolean key2Pressed = pKeys.c(Canvas.UP) || pKeys.c(Canvas.KEY_NUM2);
                    boolean key8Pressed = pKeys.c(Canvas.DOWN) || pKeys.c(Canvas.KEY_NUM8);
                    final int step = ResourceManager.screenHeight / 120;
                    if (key2Pressed) {
                        ResourceManager.textScrollY += step;
                        if (ResourceManager.textScrollY > 0) {
                            ResourceManager.textScrollY = 0;
                        }
                    }
                    if (key8Pressed) {
                        final int availableScreenHeight = ResourceManager.textAreaHeight - ResourceManager.textContentHeight;
                        // When the content is shorter than the area there is nothing to scroll
                        // down to; this return also skips the b.e.c.a().h() call further down.
                        if (availableScreenHeight > 0) {
                            return;
                        }
                        ResourceManager.textScrollY -= step;
                        if (ResourceManager.textScrollY < availableScreenHeight) {
                            ResourceManager.textScrollY = availableScreenHeight;
                        }
                    }
                }
                b.e.c.a().h();
                break;
            case STATE_RESUME_GAME:
                // world.b() and the two clean-up passes run before the win and lose checks, so
                // those checks see this frame's removals.
                world.b();
                removeDestroyedBodies();
                checkShotsFlewAway();
                // Win needs no enemies and no shot body left; loss needs an empty queue, enemies
                // left and no body moving at 20 or more. Either one waits until shotTimer has run
                // out, and the rest of this update keeps running meanwhile.
                i = enemies.size();
                if (i == 0 && !isShotActive()) {
                    if (shotTimer > 0L) {
                        shotTimer -= b.e.c.a().b();
                    } else {
                        // retract pause and joystick panel
                        if (!MyApplication.touchScreen) {
                            b.e.c.a().d().b().a(0);
                            calculateResolutionVars();
                            progressImage = null;
                            progressDirty = true;
                            updateProgressImage(false);
                        }
                        // The top score is saved only on a win, before the state change.
                        updateTopScore();
                        state3 = STATE_WIN;
                        createSuccessScreen();
                    }
                } else if (shotQueue2[0] == 0 && i > 0 && countMovingBodies() <= 0) {
                    if (shotTimer > 0L) {
                        shotTimer -= b.e.c.a().b();
                    } else {
                        if (!MyApplication.touchScreen) {
                            b.e.c.a().d().b().a(0);
                            calculateResolutionVars();
                            progressImage = null;
                            progressDirty = true;
                            updateProgressImage(false);
                        }
                        state3 = STATE_LOSE;
                        createFailureScreen();
                    }
                }

                effects.update();
                // Holding a scroll key adds 7 per update, so after 15 updates the velocity would
                // be 105 and is clamped to 100. With no key it decays by 5 toward 0 without
                // crossing it.
                if (scrollLeftHeld) {
                    cameraVelocityX -= 7;
                    if (cameraVelocityX < -100) {
                        cameraVelocityX = -100;
                    }
                } else if (scrollRightHeld) {
                    cameraVelocityX += 7;
                    if (cameraVelocityX > 100) {
                        cameraVelocityX = 100;
                    }
                } else if (cameraVelocityX < 0) {
                    cameraVelocityX += 5;
                    if (cameraVelocityX > 0) {
                        cameraVelocityX = 0;
                    }
                } else if (cameraVelocityX > 0) {
                    cameraVelocityX -= 5;
                    if (cameraVelocityX < 0) {
                        cameraVelocityX = 0;
                    }
                }
                // During a backtrace the manual velocity is not applied; updateCameraBacktrace
                // moves both coordinates instead.
                if (cameraBacktrace) {
                    updateCameraBacktrace();
                } else {
                    cameraX += cameraVelocityX;
                    if (cameraX < cameraMinX) {
                        cameraX = cameraMinX;
                    }
                    // The right limit is scaled: at scale 500 it is scaled(7200) = 3600. cameraY
                    // is also capped at cameraMinY(), which is larger in magnitude when zoomed
                    // out.
                    if (cameraX > scaled(cameraMaxX)) {
                        cameraX = scaled(cameraMaxX);
                    }
                    if (cameraY > cameraMinY()) {
                        cameraY = cameraMinY();
                    }
                }

                // Each held update moves the angle by one and pushes it to the cannon body, so the
                // angle stays within -60 to -13.
                if (aimUpHeld && aimAngle > -60) {
                    --aimAngle;
                    playerBody.c(aimAngle);
                }
                if (aimDownHeld && aimAngle < -13) {
                    ++aimAngle;
                    playerBody.c(aimAngle);
                }
                // focus camera on the shot
                if (activeShot != null) {
                    // Example: iScreenWidth 240, camera at 100 pixels, shot at 250 pixels; 250 is
                    // beyond 100 + 120, so cameraX becomes (250 - 120) << 4 = 2080, keeping the
                    // shot at mid screen. A shot left of the view snaps the camera to it.
                    i = scaled(activeShot.h().g());
                    if (i < (cameraX >> 4)) {
                        cameraX = i << 4;
                    }
                    int iScreenWidth = b.e.c.a().d().b().d();
                    if (i > iScreenWidth / 2 + (cameraX >> 4)) {
                        cameraX = i - iScreenWidth / 2 << 4;
                    }
                    // A followed shot that has slowed or left the area loses its shotEvent and
                    // stops being followed; its body stays in the world until
                    // removeDestroyedBodies drops it after its explosion frames.
                    if (invalidateShotIfFlewAway(activeShot)) {
                        if (shotEvent != null) {
                            world.a(shotEvent);
                        }
                        shotEvent = null;
                        activeShot = null;
                    }
                }
                // charge the cannon while fire is held
                if (firing2 && !isShotActive() && shotQueue2[0] != 0) {
                    // Charging only runs while no shot body is in the world and ammunition
                    // remains, matching the conditions keyReleased checks before firing.
                    if (firePower < 15000) {
                        firePower += 250;
                    } else {
                        firePower = 15000;
                    }
                }
                b.e.c.a().h();
                // Every third value of b.e.c.c() adds one particle near the cannon position.
                if (b.e.c.c() % 3L == 0L) {
                    effects.addParticle(cannonX + 5, cannonY + 27, 65280);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads in numbered steps 0 to 8, writing each step to MyApplication.loadingStep and calling
     * b.e.c.a().h() after it; MyApplication.loading is true until the state is switched to the
     * intro.
     */
    private void updateModeLoadingRes() {
        b.g.a_2.c(100, "ScreenGame", "updateModeLoadingRes()");
        SoundManager.stop();
        MyApplication.loading = true;
        MyApplication.loadingStep = 0;
        b.e.c.a().h();
        // The screen registers itself as the menu's item painter and listener here, so every later
        // create method reuses this one Menu.
        menu = Menu.getInstance();
        menu.setItemPainter((GameResources) this);
        menu.setListener((MenuListener) this);
        MyApplication.loadingStep = 1;
        b.e.c.a().h();
        bodyInfo2 = new Hashtable();
        enemies = new Vector();
        MyApplication.loadingStep = 2;
        b.e.c.a().h();
        ResourceManager.loadGameGraphics();
        MyApplication.loadingStep = 3;
        b.e.c.a().h();
        ResourceManager.loadLevelGraphics();
        MyApplication.loadingStep = 4;
        b.e.c.a().h();
        // Default and world-specific colours go through getDisplayColor; for every world
        // groundColor is then replaced by the sampled pixel below.
        groundColor = b.e.c.a().d().b().h().getDisplayColor(7231050);
        backgroundColor = b.e.c.a().d().b().h().getDisplayColor(16447400);
        if (ResourceManager.currentWorld == 2) {
            backgroundColor = b.e.c.a().d().b().h().getDisplayColor(16246686);
        }
        if (ResourceManager.currentWorld == 3) {
            groundColor = b.e.c.a().d().b().h().getDisplayColor(2955577);
            backgroundColor = b.e.c.a().d().b().h().getDisplayColor(12503769);
        }
        // take the ground color from the ground image
        colorSampleImage = new b.a.b_2(2, 2);
        // The ground sample image is drawn into the 2 by 2 image shifted by minus its g() plus 2,
        // and pixel (0, 0) of the result becomes groundColor.
        ResourceManager.groundSampleImage.a(colorSampleImage.c(), 0, -ResourceManager.groundSampleImage.g() + 2);
        groundColor = b.e.c.a().d().b().h().getDisplayColor(colorSampleImage.a(0, 0));
        MyApplication.loadingStep = 5;
        b.e.c.a().h();
        random = new Random();
        // The generator is seeded from the b.e.c.c() value at load time.
        random.setSeed(b.e.c.c());
        MyApplication.loadingStep = 6;
        b.e.c.a().h();
        effects = Effects.getInstance();
        MyApplication.loadingStep = 7;
        b.e.c.a().h();
        // Keypad devices are set to display mode 0 with a matching layout before the level is
        // reset.
        if (!MyApplication.touchScreen) {
            b.e.c.a().d().b().a(0);
            calculateResolutionVars();
        }
        progressImage = null;
        // progressImage is cleared first so the updateProgressImage call inside resetGame builds
        // it at the current screen width.
        resetGame();
        MyApplication.loadingStep = 8;
        b.e.c.a().h();
        SoundManager.play();
        // The return value is not used: the intro state is entered either way, and paint draws the
        // text only when introText is set.
        createLevelIntro();
        state3 = STATE_INITIALIZE_RESOURCES;
        MyApplication.loading = false;
        b.g.a_2.d(100, "ScreenGame", "updateModeLoadingRes()");
    }

    /**
     * Counts bodies whose a.a.a.a.c.c(velocity c()) value is at least 20; the lose check reads 0
     * as the scene having come to rest.
     */
    private int countMovingBodies() {
        int i;
        int n;
        n = 0;
        for (i = 0; i < iDrawBodyCount; ++i) {
            if (a.a.a.a.c.c(bodies[i].i().c()) >= 20) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Drops bodies whose health has reached -14, the end of the countdown paintExplosion runs,
     * from bodyInfo2 and from the world, reloading iDrawBodyCount and bodies after each removal. A
     * body marked at -1 reaches -14 after 13 playing paints.
     */
    private void removeDestroyedBodies() {
        int i;
        BodyInfo oInfo;
        for (i = 0; i < iDrawBodyCount; ++i) {
            a.a.a.b_2 body = bodies[i];
            oInfo = (BodyInfo) bodyInfo2.get(body);
            if (oInfo != null && oInfo.health <= -14) {
                bodyInfo2.remove(body);
                world.b(body);
                iDrawBodyCount = world.c();
                bodies = world.d();
            }
        }
    }

    /**
     * Passes every body except the followed shot to invalidateShotIfFlewAway when it has type 5 or
     * more or no BodyInfo; bodies without BodyInfo come back unchanged there.
     */
    private void checkShotsFlewAway() {
        int i;
        BodyInfo oInfo;
        for (i = 0; i < iDrawBodyCount; ++i) {
            a.a.a.b_2 body = bodies[i];
            if (body != activeShot) {
                oInfo = (BodyInfo) bodyInfo2.get(body);
                if (oInfo == null || oInfo.type >= 5) {
                    invalidateShotIfFlewAway(body);
                }
            }
        }
    }

    /**
     * Marks body 'oBody' for destruction once it has slowed down or left the level area.
     *
     * @param oBody Shot to check.
     * @return Whether it has just been marked.
     */
    private boolean invalidateShotIfFlewAway(a.a.a.b_2 oBody) {
        a.a.a.a.a_2 vecPosition;
        int iScreenX;
        int iScreenY;
        int iVecLength;
        BodyInfo oInfo2;
        vecPosition = oBody.h();
        iScreenX = vecPosition.g();
        iScreenY = vecPosition.h();
        iVecLength = a.a.a.a.c.c(oBody.i().c());

        // The body is only considered when its speed value is 20 or less, x is 1200 or more, or y
        // is below -200. Example: a shot at x 1250 is marked even at full speed.
        if (!(iVecLength <= 20 || iScreenX >= 1200 || iScreenY < -200)) {
            return false;
        }
        oInfo2 = (BodyInfo) bodyInfo2.get(oBody);
        if (oInfo2 == null) {
            return false;
        }
        if (oInfo2.health < 0) {
            // already marked for destruction
            return false;
        }
        // Health -1 starts the explosion countdown: paintScene then draws the body through
        // paintExplosion instead of its shape.
        oInfo2.health = -1;
        b.g.a_2.d(100, "ScreenGame", "invalidateShot() - true");
        return true;
    }

    /**
     * Moves the camera a step back towards its start position.
     */
    private void updateCameraBacktrace() {
        final int iCameraX = this.cameraX;
        final int iMinX = this.cameraMinX;
        final int iCameraY = this.cameraY;
        final int iMinY = cameraMinY();
        b.g.a_2.c(50, "ScreenGame", "updateCameraBacktraceDDA [" + iCameraX + ", " + iMinX + "] [ " + iCameraY + ", " + iMinY + "]");
        // Reaching cameraMinX ends the backtrace even when cameraY has not yet reached its target.
        if (iCameraX <= iMinX) {
            this.cameraX = iMinX;
            cameraBacktrace = false;
            b.g.a_2.d(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
            return;
        }
        // The direction is scaled so the longer axis has magnitude 10. The step count n is 15 for
        // distances above 300, distance / 30 but at least 7 for 8 to 300, and the distance itself
        // for 1 to 7.
        int iCameraVectorX = iMinX - iCameraX;
        int iCameraVectorY = iMinY - iCameraY;
        int iCameraVector = Math.abs(iCameraVectorX) > Math.abs(iCameraVectorY) ? Math.abs(iCameraVectorX) : Math.abs(iCameraVectorY);
        if (iCameraVector == 0) {
            return;
        }
        int deltaX = iCameraVectorX * 10 / iCameraVector;
        int deltaY = iCameraVectorY * 10 / iCameraVector;
        int iCameraSmoothnessXFix = iCameraX * 10;
        int iCameraSmoothnessYFix = iCameraY * 10;
        if (iCameraVector > 7) {
            iCameraVector = iCameraVector > 300 ? 15 : iCameraVector / 30;
            if (iCameraVector < 7) {
                iCameraVector = 7;
            }
        }
        // The loop adds delta * n, n times, in tenths. Example: cameraX 3200, target -352, same Y:
        // delta -10, n 15, so 32000 - 2250 = 29750 and cameraX becomes 2975.
        for (int iInc = 0; iInc < iCameraVector; iInc++) {
            iCameraSmoothnessXFix += deltaX * iCameraVector;
            iCameraSmoothnessYFix += deltaY * iCameraVector;
        }
        int iNewX = iCameraSmoothnessXFix / 10;
        int iNewY = iCameraSmoothnessYFix / 10;
        b.g.a_2.d(50, "ScreenGame", "updateCameraBacktraceDDA [" + iNewX + ", " + iMinX + "] [ " + iNewY + ", " + iMinY + "]");
        // Overshooting either target snaps both coordinates onto it and ends the backtrace.
        if (iNewX < iMinX || iNewY > iMinY) {
            iNewX = iMinX;
            iNewY = iMinY;
            cameraBacktrace = false;
        }
        cameraX = iNewX;
        cameraY = iNewY;
    }

    /**
     * Dispatches a key on state3. pKey.a is compared with key codes and pKey.b with Canvas game
     * actions; b.d.a_2.a and b.d.a_2.b_3 are the codes pressedLeftButton passes on for left and
     * right soft key hits.
     */
    public final void keyPressed(b.d.b_2 pKey) {
        switch (state3) {
            case STATE_INITIALIZE_RESOURCES:
                // The intro starts play on the left soft key code, FIRE, 5 or 'd'; any other key
                // leaves it open.
                if (pKey.a != b.d.a_2.a && pKey.b != Canvas.FIRE && pKey.a != Canvas.KEY_NUM5 && pKey.a != (int) 'd') {
                    break;
                }
                state3 = STATE_RESUME_GAME;
                ((b.e.c) app4).h();
                return;
            case STATE_RESUME_GAME: {
                System.out.println("keyPressed: " + pKey.a);
                // The right soft key code pauses; pauseGame builds the pause menu at once, without
                // a fade.
                if (pKey.a == b.d.a_2.b_3) {
                    pauseGame(false);
                    break;
                }
                if (pKey.a == b.d.a_2.a) {
                    // toggle screen orientation
                    if (b.e.c.a().d().b().c() == 0) {
                        b.e.c.a().d().b().a(1);
                    } else {
                        b.e.c.a().d().b().a(0);
                    }
                    // The HUD image is dropped and rebuilt because its width follows the screen
                    // size of the new mode.
                    progressImage = null;
                    progressDirty = true;
                    calculateResolutionVars();
                    updateProgressImage(false);
                    break;
                }
                if (pKey.a == Canvas.KEY_POUND) {
                    toggleZoom();
                    break;
                }
                if (pKey.a == Canvas.KEY_STAR) {
                    // Star switches the backtrace on or off; pressing it again stops the camera
                    // where it is.
                    cameraBacktrace = !cameraBacktrace;
                    break;
                }
                // Each press recomputes all four held flags from this key alone, so pressing a
                // second direction replaces the first.
                boolean alternateKeys = b.e.c.a().d().b().c() == 1;
                boolean upPressed = false;
                boolean downPressed = false;
                boolean leftPressed = false;
                boolean rightPressed = false;
                if (pKey.b == Canvas.UP || pKey.a == Canvas.KEY_NUM2) {
                    upPressed = true;
                }
                if (pKey.b == Canvas.DOWN || pKey.a == Canvas.KEY_NUM8) {
                    downPressed = true;
                }
                if (pKey.b == Canvas.LEFT || pKey.a == Canvas.KEY_NUM4) {
                    leftPressed = true;
                }
                if (pKey.b == Canvas.RIGHT || pKey.a == Canvas.KEY_NUM6) {
                    b.g.a_2.a(0, "ScreenGame", "RIGHT pKey.iValue=" + pKey.a + " pKey.iGameAction=" + pKey.b);
                    rightPressed = true;
                }
                // in the rotated orientation the directions are swapped
                aimUpHeld = alternateKeys ? rightPressed : upPressed;
                aimDownHeld = alternateKeys ? leftPressed : downPressed;
                scrollLeftHeld = alternateKeys ? upPressed : leftPressed;
                scrollRightHeld = alternateKeys ? downPressed : rightPressed;
                if (pKey.b == Canvas.FIRE || pKey.a == Canvas.KEY_NUM5) {
                    /* Fire. */
                    if (activeShot == null) {
                        if (!isShotActive()) {
                            System.out.println("bFiring");
                            firing2 = true;
                        }
                        break;
                    }
                    /* Special action of the flying shot. */
                    BodyInfo shotInfo = (BodyInfo) bodyInfo2.get(activeShot);
                    // Only types 6, 7 and 8 have an action; shotInfo is read without a null check,
                    // so the followed shot has to keep its bodyInfo2 entry while it is active.
                    switch (shotInfo.type) {
                        // The old body is removed first, then three type-16 shots of size 14 start
                        // at its position, with copies of its velocity passed through a(16), a(13)
                        // and a(11), two of them then rotated. Each createShot replaces
                        // activeShot, so the last one is followed.
                        case 6: {
                            // split into three shots
                            a.a.a.a.b_2 rotation1 = a.a.a.a.b_2.a(4392264);
                            a.a.a.a.b_2 rotation2 = a.a.a.a.b_2.a(8784529);
                            world.b(activeShot);
                            bodyInfo2.remove(activeShot);
                            a.a.a.a.a_2 vecVelocityReuseableSplit = a.a.a.a.a_2.a(0, 0);
                            a.a.a.a.a_2 vecVelocityBack = new a.a.a.a.a_2(activeShot.i());
                            a.a.a.a.a_2 vecVelocityLeft1 = new a.a.a.a.a_2(activeShot.i());
                            a.a.a.a.a_2 vecVelocityRight1 = new a.a.a.a.a_2(activeShot.i());
                            vecVelocityBack.a(16);
                            vecVelocityLeft1.a(13);
                            vecVelocityLeft1 = rotation1.a(vecVelocityLeft1);
                            vecVelocityRight1.a(11);
                            vecVelocityRight1 = rotation2.a(vecVelocityRight1);
                            int iAmmunition = 14;
                            createShot((byte) 16, iAmmunition, activeShot.a(vecVelocityReuseableSplit), vecVelocityBack);
                            createShot((byte) 16, iAmmunition, activeShot.a(vecVelocityReuseableSplit), vecVelocityLeft1);
                            createShot((byte) 16, iAmmunition, activeShot.a(vecVelocityReuseableSplit), vecVelocityRight1);
                            break;
                        }
                        // Replaced by one type-5 shot of size 20 at the same position, whose
                        // velocity is the old one passed through a(30) and then rotated.
                        case 7: {
                            a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(13176794);
                            world.b(activeShot);
                            bodyInfo2.remove(activeShot);
                            a.a.a.a.a_2 vecVelocityReuseableSplit = a.a.a.a.a_2.a(0, 0);
                            a.a.a.a.a_2 vecVelocitySplitBack1 = new a.a.a.a.a_2(activeShot.i());
                            vecVelocitySplitBack1.a(30);
                            a.a.a.a.a_2 rotatedUp = rotation.a(vecVelocitySplitBack1);
                            createShot((byte) 5, 20, activeShot.a(vecVelocityReuseableSplit), rotatedUp);
                            break;
                        }
                        // Type 8 bursts on this press as well as on impact, through onShotImpact.
                        case 8:
                            explodeShot();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case STATE_PAUSED:
                // The pause menu handles its own keys; its selection reaches menuItemSelected.
                menu.handleKey(pKey);
                ((b.e.c) app4).h();
                return;
            case STATE_WIN:
            case STATE_LOSE:
                System.out.println("keyPressed: " + pKey.a);
                // On both result screens the right soft key code restarts the same level.
                if (pKey.a == b.d.a_2.b_3) {
                    resetGame();
                    nextState3 = STATE_RESUME_GAME;
                    ScreenManager.fadeOut(this);
                    break;
                }
                // On a loss any other key goes to the menu.
                if (state3 != STATE_WIN) {
                    menu.handleKey(pKey);
                    break;
                }
                // Example: winning level 20 makes currentLevel 21, and the game leaves for the
                // level select, where onTransitionEnd sets gameFinished.
                if (pKey.a == b.d.a_2.a) {
                    if (++ResourceManager.currentLevel == 21) {
                        nextState3 = STATE_SELECT_LEVEL;
                        ScreenManager.fadeOut(this);
                        break;
                    }
                    resetGame();
                    nextState3 = STATE_RESUME_GAME;
                    // The next level opens with its intro when it has one, otherwise straight into
                    // play.
                    introText = TextRenderer.getLevelIntro(ResourceManager.currentWorld, ResourceManager.currentLevel);
                    if (introText != null) {
                        nextState3 = STATE_INITIALIZE_RESOURCES;
                    }
                    ScreenManager.fadeOut(this);
                    break;
                }
                if (state3 == STATE_WIN) {
                    menu.handleKey(pKey);
                }
                return;
            case STATE_SHOW_HELP:
                // Only the right soft key code leaves help, back to the pause menu; the arrow keys
                // scroll the text in update.
                if (pKey.a == b.d.a_2.b_3) {
                    nextState3 = STATE_PAUSED;
                    ScreenManager.fadeOut(this);
                    return;
                }
                break;
            case STATE_SHOW_OPTIONS_MENU:
                // The left soft key code keeps the options and saves them; the right one reloads
                // the saved values.
                if (pKey.a == b.d.a_2.a) {
                    GameData.save();
                    nextState3 = STATE_PAUSED;
                    ScreenManager.fadeOut(this);
                    break;
                }
                if (pKey.a == b.d.a_2.b_3) {
                    // discard the changes
                    GameData.load();
                    // Playback is brought in line with the reloaded soundEnabled, in either
                    // direction.
                    if (GameData.soundEnabled) {
                        if (!SoundManager.isPlaying()) {
                            SoundManager.play();
                        }
                    } else if (SoundManager.isPlaying()) {
                        SoundManager.stop();
                    }
                    nextState3 = STATE_PAUSED;
                    ScreenManager.fadeOut(this);
                    break;
                }
                menu.handleKey(pKey);
                ((b.e.c) app4).h();
                return;
            case STATE_SHOW_CONFIRM_DEMO:
                // Left soft key code, FIRE, 5 or 'd' turn sound on; the right soft key code turns
                // it off; both then fade to the pause menu.
                if (pKey.a != b.d.a_2.a && pKey.b != Canvas.FIRE && pKey.a != Canvas.KEY_NUM5 && pKey.a != (int) 'd') {
                    if (pKey.a == b.d.a_2.b_3) {
                        GameData.soundEnabled = false;
                        createPauseMenu();
                        nextState3 = STATE_PAUSED;
                        ScreenManager.fadeOut(this);
                        return;
                    }
                    break;
                }
                GameData.soundEnabled = true;
                SoundManager.play();
                createPauseMenu();
                nextState3 = STATE_PAUSED;
                ScreenManager.fadeOut(this);
                return;
            default:
                break;
        }
    }

    /**
     * Called when the game is paused.
     */
    private void pauseGame(boolean fromOnPause) {
        // Only a running game pauses, so onPause calls from overlays do nothing.
        if (state3 != STATE_RESUME_GAME) {
            return;
        }
        b.g.a_2.c(50, "ScreenGame", "pauseGame()");
        // Retract pause and joystick panel.
        if (!MyApplication.touchScreen) {
            b.e.c.a().d().b().a(0);
            calculateResolutionVars();
            progressImage = null;
            progressDirty = true;
            updateProgressImage(false);
        }
        createPauseMenu();
        state3 = STATE_PAUSED;
        b.g.a_2.d(50, "ScreenGame", "pauseGame()");
    }

    /**
     * Switches the scale factor between 1000 and 500 and doubles or halves cameraY to match
     * cameraMinY(). Zooming out starts a backtrace when cameraX << 4 exceeds screenCenterX.
     */
    private void toggleZoom() {
        if (zoomedIn) {
            setScale(500);
            cameraY <<= 1;
            zoomedIn = false;
            if (cameraX << 4 > ResourceManager.screenCenterX) {
                cameraBacktrace = true;
            }
        } else {
            setScale(1000);
            cameraY /= 2;
            zoomedIn = true;
        }
    }

    /**
     * Any release while playing clears all four direction flags; only FIRE or 5 can fire.
     */
    public final void keyReleased(b.d.b_2 pKey) {
        switch (state3) {
            case STATE_RESUME_GAME:
                aimUpHeld = false;
                aimDownHeld = false;
                scrollLeftHeld = false;
                scrollRightHeld = false;
                if (pKey.b != Canvas.FIRE && pKey.a != Canvas.KEY_NUM5) {
                    break;
                }
                /* If fire released while charging, fire! */
                if (!firing2 || isShotActive() || shotQueue2[0] == 0) {
                    break;
                }
                // The front of the queue is fired; a full charge of 15000 gives iPower 150.
                byte iWeapon = shotQueue2[0];
                int iPower = firePower / 100;

                // vecAcceleration starts at the midpoint of outline vertices 2 and 3, is combined
                // through b() with the midpoint of vertices 1 and 0, and is then passed iPower *
                // a.a.a.a.c.b(14) / 10 through a().
                a.a.a.a.a_2[] vecsCannonBox = playerBody.e();
                int iNewShotX = vecsCannonBox[2].a + (vecsCannonBox[3].a - vecsCannonBox[2].a) / 2;
                int iNewShotY = vecsCannonBox[2].b + (vecsCannonBox[3].b - vecsCannonBox[2].b) / 2;
                int iOldShotX = vecsCannonBox[1].a + (vecsCannonBox[0].a - vecsCannonBox[1].a) / 2;
                int iOldShotY = vecsCannonBox[1].b + (vecsCannonBox[0].b - vecsCannonBox[1].b) / 2;
                a.a.a.a.a_2 vecAcceleration = new a.a.a.a.a_2(iNewShotX, iNewShotY);
                vecAcceleration.b(new a.a.a.a.a_2(iOldShotX, iOldShotY));
                vecAcceleration.a((long) (iPower * a.a.a.a.c.b(14) / 10));
                // The shot has size 20 and starts at a.a.a.a.c.c of the vertex 2–3 midpoint, plus
                // 5 on each axis.
                createShot(iWeapon, 20, a.a.a.a.a_2.a(a.a.a.a.c.c(iNewShotX) + 5, a.a.a.a.c.c(iNewShotY) + 5), vecAcceleration);

                // shift shot queue
                shotQueue2[0] = 0;
                // Example: [5, 6, 7, 0, ...] becomes [6, 7, 0, 0, ...]; the last slot is always
                // refilled with 0.
                for (int i = 0; i < shotQueue2.length - 1; i++) {
                    shotQueue2[i] = shotQueue2[i + 1];
                }
                shotQueue2[shotQueue2.length - 1] = 0;
                firePower = 0;
                firing2 = false;
                break;
            default:
                break;
        }
    }

    /**
     * Whether any shot is still in the world.
     */
    private boolean isShotActive() {
        int i;
        BodyInfo oInfo;
        // A shot is any body whose BodyInfo type is 5 or more, including exploding shots and
        // fading type-18 fragments, so charging and firing wait until all of them are removed.
        // Null entries are skipped.
        if (bodies == null) {
            return false;
        }
        for (i = 0; i < iDrawBodyCount; ++i) {
            if (bodies[i] == null) {
                continue;
            }
            oInfo = (BodyInfo) bodyInfo2.get(bodies[i]);
            if (oInfo == null) {
                continue;
            }
            if (oInfo.type >= 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each state draws the scene first, then its overlay and soft key labels; the numbers given to
     * paintLeftSoftKey and paintRightSoftKey are the label ids those methods take.
     */
    public final void paint(b.a.f g) {
        switch (state3) {
            case STATE_INITIALIZE_RESOURCES:
                paintScene(g);
                if (introText != null) {
                    menu.paint(g);
                    ResourceManager.paintText(g, true);
                }
                ResourceManager.paintLeftSoftKey(g, 3);
                return;
            case STATE_RESUME_GAME:
                paintScene(g);
                ResourceManager.paintRightSoftKey(g, 7);
                ResourceManager.paintLeftSoftKey(g, 6);
                return;
            case STATE_PAUSED:
            case STATE_SHOW_OPTIONS_MENU:
                paintScene(g);
                menu.paint(g);
                ResourceManager.paintLeftSoftKey(g, 0);
                if (state3 == STATE_SHOW_OPTIONS_MENU) {
                    ResourceManager.paintRightSoftKey(g, 2);
                    return;
                }
                break;
            case STATE_WIN:
                paintScene(g);
                menu.paint(g);
                ResourceManager.paintRightSoftKey(g, 4);
                ResourceManager.paintLeftSoftKey(g, 3);
                return;
            case STATE_LOSE:
                paintScene(g);
                menu.paint(g);
                ResourceManager.paintRightSoftKey(g, 4);
                break;
            case STATE_SHOW_HELP:
                paintScene(g);
                menu.paint(g);
                ResourceManager.paintText(g, false);
                ResourceManager.paintRightSoftKey(g, 2);
                return;
            case STATE_SHOW_CONFIRM_DEMO:
                paintScene(g);
                ResourceManager.paintLeftSoftKey(g, 0);
                ResourceManager.paintRightSoftKey(g, 1);
                menu.paint(g);
                // The confirm text is drawn only once the fade has finished.
                if (ScreenManager.mode == 0) {
                    ResourceManager.paintText(g, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void paintScene(b.a.f g) {
        int i;
        final int iRefYpadding;

        // Reset background.
        g.a(backgroundColor);
        g.d(0, 0, g.b(), g.c());
        // iRefYpadding adds a tenth of the vertical camera offset to the far layers and half of
        // that to the near ones.
        iRefYpadding = cameraScreenY() / 10;
        int zOffset = 0;
        // Zoomed out, the background layers are lifted by 100 pixels.
        if (!zoomedIn) {
            zOffset = 100;
        }
        // Paint back decors.
        for (i = backDecors2.size() - 1; i >= 0; --i) {
            b.b.b_2 decor = (b.b.b_2) backDecors2.elementAt(i);
            decor.a(g, decor.a() - (cameraX >> 4) / 3, decor.b() - cameraScreenY() - iRefYpadding - zOffset);
        }
        ResourceManager.farBackground.a(g, -(cameraX >> 4) / 3 - 100, farLayerY - zOffset - cameraScreenY() - iRefYpadding);
        // Paint foreground decors.
        for (i = foregroundDecors.size() - 1; i >= 0; --i) {
            b.b.b_2 decor = (b.b.b_2) foregroundDecors.elementAt(i);
            decor.a(g, decor.a() - (cameraX >> 4) / 2, decor.b() - cameraScreenY() - iRefYpadding / 2 - zOffset);
        }
        ResourceManager.nearBackground.a(g, -(cameraX >> 4) / 2 - 100, nearLayerY - MathUtil.scale(19, 20, zOffset) - cameraScreenY() - iRefYpadding / 2);

        // bodies is refreshed from the world on each paint, which also picks up shots created
        // since the last frame.
        iDrawBodyCount = world.c();
        bodies = world.d();

        // Draw all bodies.
        g.a(0);
        a.a.a.a.a_2[] decodedOutlineArray;
        BodyInfo bodyInfo;
        for (i = 0; i < iDrawBodyCount; ++i) {
            a.a.a.b_2 body = bodies[i];
            decodedOutlineArray = body.e();
            bodyInfo = (BodyInfo) bodyInfo2.get(body);
            g.a(0x00FFFFFF);
            if (bodyInfo != null) {
                // Type-18 fragments are never drawn as shapes; each paint takes 33 from fadeTime,
                // and at 0 or less their health jumps straight to -14, so removeDestroyedBodies
                // drops them without explosion frames.
                if (bodyInfo.type == 18) {
                    // cluster fragments fade away
                    bodyInfo.fadeTime -= 33;
                    if (bodyInfo.fadeTime <= 0) {
                        bodyInfo.health = -14;
                    }
                    continue;
                }
                // Exploding bodies are drawn and counted down before the visibility test, so their
                // countdown keeps running off screen.
                if (bodyInfo.health < 0) {
                    paintExplosion(g, body, bodyInfo);
                    continue;
                }
            }
            if (!isVisible(g, body)) {
                continue;
            }
            // A one-point outline marks a circle; its radius comes from the b field of the first
            // vertex of body.d().
            if (decodedOutlineArray.length == 1) {
                int iRadius = scaled(a.a.a.a.c.c(body.d().d()[0].b));
                int iPixelX = scaled(body.h().g()) - (cameraX >> 4);
                int iPixelY = scaled(body.h().h()) - cameraScreenY();
                if (bodyInfo != null && bodyInfo.type == 4) {
                    // enemy with its health bar
                    g.a(0x00FFFFFF);
                    int cannonAngle = a.a.a.a.c.a((long) body.g());
                    // The angle is brought into 0 to 359 before picking a frame; 90 gives (360 -
                    // 90) / 30 = 9.
                    int iDegrees = cannonAngle % 360;
                    if (iDegrees < 0) {
                        iDegrees += 360;
                    }
                    ResourceManager.enemySprite.a((360 - iDegrees) / 30);
                    ResourceManager.enemySprite.b(iPixelX, iPixelY);
                    ResourceManager.enemySprite.a(g);
                    // The health bar is hidden at exactly 10000; otherwise a black box is drawn
                    // with a red fill of width MathUtil.scale(health, 10000, sprite width - 2).
                    if (bodyInfo.health != 10000) {
                        int iBarWidth = ResourceManager.enemySprite.c();
                        int iBarHeight = scaled(8);
                        int iBarX = iPixelX - iBarWidth / 2;
                        int iBarY = iPixelY - ResourceManager.enemySprite.d();
                        g.a(0);
                        g.d(iBarX, iBarY, iBarWidth, iBarHeight);
                        g.a(0xFF0000);
                        g.d(iBarX + 1, iBarY + 1, MathUtil.scale(bodyInfo.health, 10000, ResourceManager.enemySprite.c() - 2), iBarHeight - 2);
                    }
                } else {
                    g.a(colorBody);
                    if (bodyInfo != null) {
                        if (bodyInfo.material == 1) {
                            g.a(colorMetal);
                        }
                        if (bodyInfo.material == 3) {
                            g.a(colorWood);
                        }
                        if (bodyInfo.material == 4) {
                            g.a(colorGlass);
                        }
                    }
                    g.c(iPixelX - iRadius, iPixelY - iRadius, iRadius << 1, iRadius << 1, 0, 360);
                    g.a(colorOutline);
                    if (bodyInfo != null) {
                        if (bodyInfo.material == 1) {
                            g.a(colorMetalOutline);
                        }
                        if (bodyInfo.material == 3) {
                            g.a(colorWoodOutline);
                        }
                        if (bodyInfo.material == 4) {
                            g.a(0);
                        }
                    }
                    g.a(iPixelX - iRadius, iPixelY - iRadius, iRadius << 1, iRadius << 1, 0, 360);
                }
            } else {
                // Vertices are scaled and shifted by the camera into fresh arrays on every paint.
                int[] xs = new int[decodedOutlineArray.length];
                int[] ys = new int[decodedOutlineArray.length];
                for (int j = 0; j < decodedOutlineArray.length; j++) {
                    // Translate screen relative to camera
                    xs[j] = scaled(decodedOutlineArray[j].g()) - (cameraX >> 4);
                    ys[j] = scaled(decodedOutlineArray[j].h()) - cameraScreenY();
                }
                g.a(0xAAAAAA);
                if (bodyInfo != null) {
                    if (bodyInfo.material == 1) {
                        /* Metal. */
                        g.a(colorMetal);
                        g.b(xs, ys);
                        // Zoomed in, four-sided metal gets a light band from edge 0–3 to a quarter
                        // of the way along edges 0–1 and 3–2, and a dark band from three quarters
                        // up to edge 1–2, both placed with parallelPoint.
                        if (zoomedIn && xs.length > 3) {
                            int c1 = firstEdgeHeight(body.d());
                            parallelPoint(xs[0], ys[0], xs[1], ys[1], c1, FixedPoint.toFixed(c1 / 4));
                            quadXs[0] = xs[0];
                            quadYs[0] = ys[0];
                            quadXs[1] = parallelX;
                            quadYs[1] = parallelY;
                            parallelPoint(xs[3], ys[3], xs[2], ys[2], c1, FixedPoint.toFixed(c1 / 4));
                            quadXs[2] = parallelX;
                            quadYs[2] = parallelY;
                            quadXs[3] = xs[3];
                            quadYs[3] = ys[3];
                            g.a(colorMetalLight);
                            g.b(quadXs, quadYs);

                            parallelPoint(xs[0], ys[0], xs[1], ys[1], c1, FixedPoint.toFixed(c1 / 4) * 3);
                            quadXs[0] = parallelX;
                            quadYs[0] = parallelY;
                            quadXs[1] = xs[1];
                            quadYs[1] = ys[1];
                            parallelPoint(xs[3], ys[3], xs[2], ys[2], c1, FixedPoint.toFixed(c1 / 4) * 3);
                            quadXs[2] = xs[2];
                            quadYs[2] = ys[2];
                            quadXs[3] = parallelX;
                            quadYs[3] = parallelY;
                            g.a(colorMetalDark);
                            g.b(quadXs, quadYs);
                        }
                        g.a(colorMetalOutline);
                        g.a(xs, ys);
                    } else if (bodyInfo.material == 3) {
                        /* Plank. */
                        g.a(colorWood);
                        g.b(xs, ys);
                        a.a.a.a.a_2[] vecShapeVertices = body.d().d();
                        // c1 is the x distance between shape vertices 1 and 2; the two
                        // colorWoodEdge triangles reach from each short side to the point c1 / 2
                        // along the adjacent edge.
                        int c1 = vecShapeVertices[2].g() - vecShapeVertices[1].g();
                        if (zoomedIn && xs.length > 3) {
                            // Show edges of wooden plank.
                            parallelPoint(xs[1], ys[1], xs[2], ys[2], c1, FixedPoint.toFixed(c1 / 2));
                            polyX[0] = xs[0];
                            polyX[1] = xs[1];
                            polyX[2] = parallelX;
                            polyY[0] = ys[0];
                            polyY[1] = ys[1];
                            polyY[2] = parallelY;
                            g.a(colorWoodEdge);
                            g.b(polyX, polyY);

                            parallelPoint(xs[0], ys[0], xs[3], ys[3], c1, FixedPoint.toFixed(c1 / 2));
                            polyX[0] = xs[2];
                            polyX[1] = xs[3];
                            polyX[2] = parallelX;
                            polyY[0] = ys[2];
                            polyY[1] = ys[3];
                            polyY[2] = parallelY;
                            g.a(colorWoodEdge);
                            g.b(polyX, polyY);
                        }
                        g.a(colorWoodOutline);
                        g.a(xs, ys);
                    } else if (bodyInfo.material == 4) {
                        g.a(colorGlass);
                        g.b(xs, ys);
                        g.a(0);
                        g.a(xs, ys);
                        if (body == playerBody) {
                            // paint the cannon over its body
                            g.a(0xffffff);
                            int iPixelX = scaled(cannonX) - (cameraX >> 4);
                            int iPixelY = scaled(cannonY) - cameraScreenY();
                            // Sprite choice: the zoomed sprite when zoomed out and loaded,
                            // otherwise cannonSprite, otherwise the blinking sprite with animated
                            // wheels.
                            if (!zoomedIn && ResourceManager.cannonZoomedSprite != null) {
                                ResourceManager.cannonZoomedSprite.b(iPixelX, iPixelY);
                                ResourceManager.cannonZoomedSprite.a(g);
                            } else if (ResourceManager.cannonSprite != null) {
                                ResourceManager.cannonSprite.b(iPixelX, iPixelY);
                                ResourceManager.cannonSprite.a(g);
                                effects.paint(g, 1, (cameraX >> 4) + effectsOffsetX, cameraScreenY() + effectsOffsetY);
                            } else {
                                // draw blink
                                if (blinkDelay > 0) {
                                    blinkDelay--;
                                    if (blinkDelay <= 0) {
                                        blinkFrame = 0;
                                    }
                                    // blinkDelay counts down with frame 0; then blinkFrame runs 0
                                    // to 28, and 2 - |blinkFrame - 14| / 5 rises 0, 1, 2 and falls
                                    // back, frame 2 covering blinkFrame 10 to 18, after which
                                    // resetBlink starts a new delay.
                                    ResourceManager.cannonBlinkSprite.a(0);
                                } else {
                                    ResourceManager.cannonBlinkSprite.a(2 - Math.abs(blinkFrame - 14) / 5);
                                    if (blinkFrame < 28) {
                                        blinkFrame++;
                                    } else {
                                        resetBlink();
                                    }
                                }
                                ResourceManager.cannonBlinkSprite.b(iPixelX, iPixelY);
                                ResourceManager.cannonBlinkSprite.a(g);
                                effects.paint(g, 1, (cameraX >> 4) + effectsOffsetX, cameraScreenY() + effectsOffsetY);
                                // draw wheels
                                ResourceManager.backWheelSprite.a((int) (b.e.c.c() % 9L) / 3);
                                ResourceManager.backWheelSprite.b(iPixelX - wheelOffsetX, iPixelY + ResourceManager.cannonBlinkSprite.d() + wheelOffsetY);
                                ResourceManager.backWheelSprite.a(g);
                                ResourceManager.frontWheelSprite.a((int) (b.e.c.c() % 9L) / 3);
                                ResourceManager.frontWheelSprite.b(iPixelX, iPixelY + ResourceManager.cannonBlinkSprite.d());
                                ResourceManager.frontWheelSprite.a(g);
                            }
                        }
                    } else {
                        // Render the other bodies.
                        g.a(colorBody);
                        g.b(xs, ys);
                        if (zoomedIn && xs.length > 3) {
                            int c1 = firstEdgeHeight(body.d());
                            parallelPoint(xs[0], ys[0], xs[1], ys[1], c1, FixedPoint.toFixed(c1 / 4));
                            quadXs[0] = xs[0];
                            quadYs[0] = ys[0];
                            quadXs[1] = parallelX;
                            quadYs[1] = parallelY;
                            parallelPoint(xs[3], ys[3], xs[2], ys[2], c1, FixedPoint.toFixed(c1 / 4));
                            quadXs[2] = parallelX;
                            quadYs[2] = parallelY;
                            quadXs[3] = xs[3];
                            quadYs[3] = ys[3];
                            g.a(colorBodyLight);
                            g.b(quadXs, quadYs);

                            parallelPoint(xs[0], ys[0], xs[1], ys[1], c1, FixedPoint.toFixed(c1 / 4) * 3);
                            quadXs[0] = parallelX;
                            quadYs[0] = parallelY;
                            quadXs[1] = xs[1];
                            quadYs[1] = ys[1];
                            parallelPoint(xs[3], ys[3], xs[2], ys[2], c1, FixedPoint.toFixed(c1 / 4) * 3);
                            quadXs[2] = xs[2];
                            quadYs[2] = ys[2];
                            quadXs[3] = parallelX;
                            quadYs[3] = parallelY;
                            g.a(colorBodyDark);
                            g.b(quadXs, quadYs);
                        }
                        g.a(colorOutline);
                        g.a(xs, ys);
                    }
                }
            }
        }

        // Ground.
        g.a(groundColor);
        // The ground fill starts at groundTopY, already scaled by setScale, and covers the rest of
        // the view; the level end sprite sits at the scaled right camera limit plus g.b().
        g.d(0, groundTopY - cameraScreenY(), g.b(), g.c());
        ResourceManager.groundImage.a(g, -(cameraX >> 4) - groundOffsetX, groundImageY - cameraScreenY());
        ResourceManager.levelEndSprite.b((scaled(cameraMaxX) >> 4) - (cameraX >> 4) + g.b(), groundTopY - cameraScreenY());
        ResourceManager.levelEndSprite.a(g);
        effects.paint(g, 4, cameraX >> 4, cameraScreenY());

        // Paint the cannon charge bar.
        final int iScreenWidth = ResourceManager.screenWidth;
        // Charge bar width example: firePower 7500 on a 240 pixel screen gives (7500 << 8) / 15000
        // = 128, then 128 * 240 >> 8 = 120 pixels, half the width.
        final int groundBarWidth = (firePower << 8) / 15000 * iScreenWidth >> 8;
        final int progressBar = progressImage.g();
        final int refYOffset = progressBarHeight;
        // The bar is drawn as two halves of progressBarHeight in two shades, with a tick every
        // tenth of the screen width.
        final int groundBarWidth2 = refYOffset / 2;
        final int a1 = ResourceManager.screenWidth / 10;
        // Shading.
        g.a(0xff4800);
        g.d(0, progressBar, groundBarWidth, groundBarWidth2);
        g.a(0xad3c00);
        g.d(0, progressBar + groundBarWidth2, groundBarWidth, groundBarWidth2);
        // Progress borders.
        g.a(0x221010);
        for (int iLineX = 0; iLineX < ResourceManager.screenWidth; iLineX += a1) {
            g.c(iLineX, progressBar, iLineX, progressBar + refYOffset);
        }
        g.a().setStrokeStyle(1);
        g.c(0, progressBar + refYOffset, ResourceManager.screenWidth, progressBar + refYOffset);
        g.a().setStrokeStyle(0);

        // render arrows pointing to enemies out of the screen
        for (i = enemies.size() - 1; i >= 0; i--) {
            final a.a.a.b_2 oEnemy0 = (a.a.a.b_2) enemies.elementAt(i);
            if (isVisible(g, oEnemy0)) {
                continue;
            }
            boolean left = false;
            boolean right = false;
            boolean up = false;
            boolean down = false;

            int iPixelX = scaled(oEnemy0.h().g()) - (cameraX >> 4);
            int iPixelY = scaled(oEnemy0.h().h()) - cameraScreenY();
            int iEnemyMapPosX = iPixelX;
            int iEnemyMapPosY = iPixelY;
            if (iPixelX < 0) {
                iEnemyMapPosX = 0;
                left = true;
            }
            if (iPixelX > ResourceManager.screenWidth) {
                iEnemyMapPosX = g.b();
                right = true;
            }
            if (iPixelY < 0) {
                iEnemyMapPosY = 20;
                up = true;
            }
            if (iPixelY > ResourceManager.screenHeight) {
                iEnemyMapPosY = ResourceManager.screenHeight;
                down = true;
            }

            g.a(0xff0000);
            if (left) {
                if (up) {
                    g.b(iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX + 8, iEnemyMapPosY, iEnemyMapPosX + 8, iEnemyMapPosY + 8);
                } else if (down) {
                    g.b(iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX, iEnemyMapPosY - 8, iEnemyMapPosX + 8, iEnemyMapPosY);
                } else {
                    g.b(iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX + 8, iEnemyMapPosY - 8, iEnemyMapPosX + 8, iEnemyMapPosY + 8);
                }
            } else if (right) {
                if (up) {
                    g.b(iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX, iEnemyMapPosY + 8, iEnemyMapPosX - 8, iEnemyMapPosY);
                } else if (down) {
                    g.b(iEnemyMapPosX, iEnemyMapPosY - 8, iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX - 8, iEnemyMapPosY);
                } else {
                    g.b(iEnemyMapPosX - 8, iEnemyMapPosY - 8, iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX - 8, iEnemyMapPosY + 8);
                }
            } else {
                if (up) {
                    g.b(iEnemyMapPosX - 8, iEnemyMapPosY + 8, iEnemyMapPosX, iEnemyMapPosY, iEnemyMapPosX + 8, iEnemyMapPosY + 8);
                } else if (down) {
                    g.b(iEnemyMapPosX - 8, iEnemyMapPosY - 8, iEnemyMapPosX + 8, iEnemyMapPosY - 8, iEnemyMapPosX, iEnemyMapPosY);
                }
            }
        }

        // paintScene reads progressImage above, so it has to exist before the first paint;
        // resetGame and onScreenChanged create it. The image is redrawn only when progressDirty is
        // set.
        updateProgressImage(false);
        progressImage.a(g, 0, 0);

        // Draw incoming ammunition.
        int dbgW = ResourceManager.ammoSprite.c();
        int dbgY = progressImage.g() + progressBarHeight + 2;
        int dbgX = 1;
        for (i = 0; i < shotQueue2.length && shotQueue2[i] != 0; ++i) {
            ResourceManager.ammoSprite.a(shotQueue2[i] - 5);
            ResourceManager.ammoSprite.b(dbgX, dbgY);
            ResourceManager.ammoSprite.a(g);
            dbgX += dbgW + 1;
        }
        // Display joystick.
        int iJoystickY = dbgY + (ResourceManager.ammoSprite.d() + 1);
        // Recorded for pressedLeftButton, which tests the joystick row against this y.
        hudY = iJoystickY;
        // Three touch buttons: aim up (frame 1 at the -60 limit), fire (frame 5 while a shot body
        // exists, blinking between 4 and 5 when the followed shot's type is 6 to 18) and aim down
        // (frame 3 at the -13 limit).
        if (state3 == STATE_RESUME_GAME && MyApplication.touchScreen) {
            ResourceManager.joystickSprite.a(aimAngle > -60 ? 0 : 1);
            ResourceManager.joystickSprite.b(1, iJoystickY);
            ResourceManager.joystickSprite.a(g);
            int iJoystickX = 1 + (ResourceManager.joystickSprite.c() + 1);
            if (activeShot != null) {
                // highlight active shot that has a special action
                BodyInfo bg = (BodyInfo) bodyInfo2.get(activeShot);
                if (bg.type >= 6 && bg.type <= 18) {
                    ResourceManager.joystickSprite.a(b.e.c.c() % 4L < 2L ? 5 : 4);
                } else {
                    ResourceManager.joystickSprite.a(5);
                }
            } else {
                ResourceManager.joystickSprite.a(isShotActive() ? 5 : 4);
            }
            ResourceManager.joystickSprite.b(iJoystickX, iJoystickY);
            ResourceManager.joystickSprite.a(g);
            iJoystickX += ResourceManager.joystickSprite.c() + 1;
            ResourceManager.joystickSprite.a(aimAngle < -13 ? 2 : 3);
            ResourceManager.joystickSprite.b(iJoystickX, iJoystickY);
            ResourceManager.joystickSprite.a(g);
        }

        if (state3 != STATE_RESUME_GAME) {
            return;
        }
        //  On screen controls
        dbgW = ResourceManager.buttonSprite.c();
        int dbgH = ResourceManager.buttonSprite.d();
        dbgX = ResourceManager.screenCenterX;
        dbgY = ResourceManager.screenHeight - dbgH;

        if (state3 != STATE_RESUME_GAME) return;

        // reset clip
        g.a(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
        // camera return button
        ResourceManager.buttonSprite.a(2);
        ResourceManager.buttonSprite.b(dbgX - dbgW, dbgY);
        ResourceManager.buttonSprite.a(g);
        // zoom button
        ResourceManager.buttonSprite.a(5);
        ResourceManager.buttonSprite.b(dbgX, dbgY);
        ResourceManager.buttonSprite.a(g);
        // paint key labels
        if (!MyApplication.touchScreen) {
            ResourceManager.buttonLabelSprite.a(10);
            ResourceManager.buttonLabelSprite.b(dbgX - dbgW, dbgY + dbgH - ResourceManager.buttonLabelSprite.d());
            ResourceManager.buttonLabelSprite.a(g);
            ResourceManager.buttonLabelSprite.a(11);
            ResourceManager.buttonLabelSprite.b(dbgX, dbgY + dbgH - ResourceManager.buttonLabelSprite.d());
            ResourceManager.buttonLabelSprite.a(g);
        } else {
            // left
            ResourceManager.arrowButtonSprite.b(dbgX - dbgW * 2, dbgY);
            ResourceManager.arrowButtonSprite.a(false);
            ResourceManager.arrowButtonSprite.a(g);
            // right
            ResourceManager.arrowButtonSprite.b(dbgX + dbgW, dbgY);
            ResourceManager.arrowButtonSprite.a(true);
            ResourceManager.arrowButtonSprite.a(g);
        }
    }

    /**
     * Paints the explosion replacing a destroyed body and advances its animation.
     */
    private void paintExplosion(b.a.f g, a.a.a.b_2 oBody, BodyInfo oBodyInfo) {
        final a.a.a.a.a_2 biShotPosition = oBody.h();
        // Example: health -1 and -2 both give frames 0 and 1, -13 gives frame 6;
        // removeDestroyedBodies takes the body out once health reaches -14.
        int iFrame = Math.abs(oBodyInfo.health / 2);
        int positionX = scaled(biShotPosition.g()) - (cameraX >> 4) - ResourceManager.enemySprite.c();
        int positionY = scaled(biShotPosition.h()) - cameraScreenY() - ResourceManager.enemySprite.d();
        b.b.b_2 sprAnim = ResourceManager.explosionSprite;
        // Type-3 bodies pick a stone or metal sprite by material, types 16 and 18 the cluster
        // sprite; a missing sprite falls back to explosionSprite.
        if (oBodyInfo.type == 3) {
            if (oBodyInfo.material == 2) {
                sprAnim = ResourceManager.stoneExplosionSprite;
            }
            if (oBodyInfo.material == 1) {
                sprAnim = ResourceManager.metalExplosionSprite;
            }
        }
        if (oBodyInfo.type == 18 || oBodyInfo.type == 16) {
            sprAnim = ResourceManager.clusterExplosionSprite;
        }
        if (sprAnim == null) sprAnim = ResourceManager.explosionSprite;
        sprAnim.b(positionX, positionY);
        sprAnim.a(iFrame);
        sprAnim.a(g);
        // The countdown only advances while playing, so pause and result screens freeze explosions
        // in place.
        if (state3 == STATE_RESUME_GAME) {
            oBodyInfo.health--;
        }
    }

    /**
     * Handles a tap at (x, y); taps during a fade are ignored. Most regions are passed to pKeys.a
     * as the key code the matching keypad key would give, rather than acted on here.
     */
    public final void pressedLeftButton(int x, int y) {
        if (ScreenManager.mode != 0) {
            return;
        }
        int iTriangleBoundary;
        int iItemHeight;
        final b.d.a_2 pKeys = b.e.c.a().d().c();

        switch (state3) {
            case STATE_INITIALIZE_RESOURCES:
            case STATE_SHOW_HELP:
            case STATE_SHOW_CONFIRM_DEMO:
                // On the intro and confirm screens the left soft key area is checked; on help, a
                // tap after touch was turned on since the help opened rebuilds the help screen
                // instead.
                if (state3 != STATE_INITIALIZE_RESOURCES && state3 != STATE_SHOW_CONFIRM_DEMO) {
                    if (state3 == STATE_SHOW_HELP && !touchAtHelpOpen && MyApplication.touchScreen) {
                        createHelpScreen();
                        return;
                    }
                } else if (ResourceManager.isLeftSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.a);
                    return;
                }
                if (ResourceManager.isRightSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.b_3);
                    return;
                }
                // scroll the text with the arrows
                iTriangleBoundary = ResourceManager.arrowSprite.c() << 1;
                if (Math.abs(x - ResourceManager.arrowsX) > iTriangleBoundary) {
                    return;
                }
                iItemHeight = ResourceManager.arrowSprite.d() / 2;
                if (y >= ResourceManager.arrowUpY - iItemHeight && y <= ResourceManager.arrowUpY + iItemHeight * 3) {
                    // up key
                    pKeys.a(Canvas.KEY_NUM2);
                    ((b.e.c) app4).h();
                    return;
                }
                if (y >= ResourceManager.arrowDownY - iItemHeight && y <= ResourceManager.arrowDownY + iItemHeight * 3) {
                    // down key
                    pKeys.a(Canvas.KEY_NUM8);
                    ((b.e.c) app4).h();
                    return;
                }
                break;
            case STATE_RESUME_GAME: {
                if (ResourceManager.isLeftSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.a);
                    return;
                }
                if (ResourceManager.isRightSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.b_3);
                    return;
                }
                boolean alternatePanButtons = b.e.c.a().d().b().c() == 1;
                // The first, second and third slots of joystickSprite.d() + 1 pixels map to aim
                // up, fire and aim down; display mode 1 sends 6 and 4 instead, which keyPressed's
                // remapping turns back into the same actions.
                if (y >= hudY && y <= hudY + ResourceManager.joystickSprite.d()) {
                    int iButtonSpacing = ResourceManager.joystickSprite.d() + 1;
                    if (x <= iButtonSpacing) {
                        pKeys.a(alternatePanButtons ? Canvas.KEY_NUM6 : Canvas.KEY_NUM2);
                        return;
                    }
                    if (x <= iButtonSpacing * 2) {
                        pKeys.a(Canvas.KEY_NUM5);
                        return;
                    }
                    if (x <= iButtonSpacing * 3) {
                        pKeys.a(alternatePanButtons ? Canvas.KEY_NUM4 : Canvas.KEY_NUM8);
                        return;
                    }
                }
                int dbgW = ResourceManager.buttonSprite.c();
                int dbgH = ResourceManager.buttonSprite.d();
                int dbgX = ResourceManager.screenCenterX;
                if (y < ResourceManager.screenHeight - dbgH) {
                    return;
                }
                // Display mode 1 sends 2 for left and 8 for right, which keyPressed maps back to
                // scrolling left and right.
                if (x >= dbgX - dbgW * 2 && x < dbgX - dbgW) {
                    // LEFT
                    pKeys.a(alternatePanButtons ? Canvas.KEY_NUM2 : Canvas.KEY_NUM4);
                    return;
                }
                if (x >= dbgX - dbgW && x < dbgX) {
                    // camera return
                    cameraBacktrace = !cameraBacktrace;
                    return;
                }
                if (x >= dbgX && x < dbgX + dbgW) {
                    // zoom
                    toggleZoom();
                    return;
                }
                if (x >= dbgX + dbgW && x < dbgX + dbgW * 2) {
                    // RIGHT
                    pKeys.a(alternatePanButtons ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6);
                    return;
                }
                break;
            }
            case STATE_PAUSED:
            case STATE_SHOW_OPTIONS_MENU:
                if (ResourceManager.isLeftSoftKeyHit(x, y)) {
                    ((b.e.c) app4).d().c().a(b.d.a_2.a);
                    return;
                }
                if (ResourceManager.isRightSoftKeyHit(x, y)) {
                    ((b.e.c) app4).d().c().a(b.d.a_2.b_3);
                    return;
                }
                // A tap inside item 0's box activates whichever item is selected.
                if (menu.getItem(0).contains(x, y)) {
                    menuItemSelected(menu.getSelectedIndex());
                    return;
                }
                // scroll menu with the arrows
                iTriangleBoundary = ResourceManager.arrowSprite.c() << 1;
                if (Math.abs(x - ResourceManager.arrowsX) > iTriangleBoundary) {
                    return;
                }
                iItemHeight = ResourceManager.arrowSprite.d() / 2;
                if (y >= ResourceManager.arrowUpY - iItemHeight && y <= ResourceManager.arrowUpY + iItemHeight * 3) {
                    menu.scrollUp();
                    return;
                }
                if (y >= ResourceManager.arrowDownY - iItemHeight && y <= ResourceManager.arrowDownY + iItemHeight * 3) {
                    menu.scrollDown();
                    return;
                }
                break;
            case STATE_WIN:
            case STATE_LOSE:
                if (ResourceManager.isLeftSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.a);
                    return;
                }
                if (ResourceManager.isRightSoftKeyHit(x, y)) {
                    pKeys.a(b.d.a_2.b_3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Covers both soft key codes and keypad keys 1 to 8.
     */
    public final void releaseKeys() {
        final b.d.a_2 pKeys = b.e.c.a().d().c();
        // Cancel any pressed keys.
        pKeys.b(b.d.a_2.a);
        pKeys.b(b.d.a_2.b_3);
        pKeys.b(Canvas.KEY_NUM1);
        pKeys.b(Canvas.KEY_NUM2);
        pKeys.b(Canvas.KEY_NUM3);
        pKeys.b(Canvas.KEY_NUM4);
        pKeys.b(Canvas.KEY_NUM5);
        pKeys.b(Canvas.KEY_NUM6);
        pKeys.b(Canvas.KEY_NUM7);
        pKeys.b(Canvas.KEY_NUM8);
    }

    /**
     * Example: at scale 500, scaled(200) is 100 and scaled(3) is 1; multiplying first keeps
     * precision before the division.
     */
    public final int scaled(int i) {
        return i * scale / 1000;
    }

    /**
     * Vertical camera position in screen pixels.
     */
    private int cameraScreenY() {
        // Adds (screenWidth - screenHeight) in display mode 1, doubled when zoomed out, 80 on a
        // 480 by 360 screen, and screenHeight - 335 when zoomed out; at screenHeight 320 that last
        // term is -15.
        int yPos = cameraY >> 4;
        int mult = zoomedIn ? 1 : 2;
        if (b.e.c.a().d().b().c() == 1) {
            yPos += (ResourceManager.screenWidth - ResourceManager.screenHeight) * mult;
        }
        if (ResourceManager.screenWidth == 480 && ResourceManager.screenHeight == 360) {
            yPos += 80;
        }
        if (!zoomedIn) {
            yPos += -15 + ResourceManager.screenHeight - 320;
        }
        return yPos;
    }

    /**
     * Doubles the limit when zoomed out, matching cameraY <<= 1 in toggleZoom; -1280 becomes
     * -2560.
     */
    private int cameraMinY() {
        int result = cameraOffsetYMin;
        if (!zoomedIn) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Creates a shot body and makes it the active shot.
     */
    private void createShot(final byte iShotType, final int iSize, final a.a.a.a.a_2 vecScreenPosition, final a.a.a.a.a_2 vecVelocity) {
        final a.a.a.k projectile;
        final a.a.a.b_2 shotBody2;

        System.out.println("vecAcceleration[" + vecVelocity.g() + ", " + vecVelocity.h());
        // Create a new shot and its info.
        projectile = a.a.a.k.a(iSize / 2);
        projectile.f(50);
        projectile.d(60);
        projectile.b(70);
        shotBody2 = new a.a.a.b_2(vecScreenPosition, projectile, true);
        shotBody2.b(vecVelocity);
        shotBody2.a(false);
        world.a(shotBody2);
        // activeShot is replaced at once; callers that create several shots keep their own
        // reference to the old one.
        activeShot = shotBody2;
        activeShot.a(2);
        BodyInfo oInfo2 = new BodyInfo(this, "Shot", iShotType, (byte) 2);
        // Every shot starts at health 3000, so after material reductions applyDamage must deal
        // 3000 to destroy it.
        oInfo2.health = 3000;
        bodyInfo2.put(shotBody2, oInfo2);
        shotEvent = a.a.a.h.a(activeShot, null, 4, 1, 1, 1, 1);
        world.b(shotEvent);
    }

    /**
     * Big explosion in the sky.
     */
    private void explodeShot() {
        // Marks the shot destroyed, releases 20 type-18 fragments from its position with the same
        // base velocity rotated in equal steps, then removes the original body and clears
        // activeShot, so the camera stops following.
        BodyInfo bgb;
        bgb = (BodyInfo) bodyInfo2.get(activeShot);
        if (bgb != null) {
            bgb.health = -1;
        }
        a.a.a.a.a_2 vecLand = a.a.a.a.a_2.a(0, 0);
        // The start position and the shot are taken once, before the loop, because each createShot
        // call replaces activeShot.
        a.a.a.a.a_2 vecPosShotStart = activeShot.a(vecLand);
        a.a.a.b_2 shot = activeShot;
        a.a.a.a.b_2 rotationCounterClockwise;
        a.a.a.a.a_2 vecAcceleration;
        // Fragments in all directions.
        for (int i = 0; i < 20; ++i) {
            rotationCounterClockwise = a.a.a.a.b_2.a(105414356 / 20 * i);
            vecAcceleration = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);
            vecAcceleration.a(20);
            createShot((byte) 18, 20, vecPosShotStart, rotationCounterClockwise.a(vecAcceleration));
        }
        world.b(shot);
        bodyInfo2.remove(shot);
        activeShot = null;
    }

    /**
     * The factor is in thousandths: 1000 is full size, 500 half. Ground lines and the fixed
     * sprites are rescaled with it; cannonSprite only when no separate zoomed sprite exists.
     */
    private void setScale(int i4) {
        System.out.println("setScale(" + i4 + ")");
        scale = scaleBase * i4 / 1000;
        groundTopY = scaled(200);
        groundOffsetX = 100;
        groundImageY = scaled(190);

        // Sprites get the raw factor, not scale, so a scaleBase other than 1000 would affect
        // bodies but not these sprites.
        ResourceManager.enemySprite.c(i4, i4);
        if (ResourceManager.cannonSprite != null && ResourceManager.cannonZoomedSprite == null) {
            ResourceManager.cannonSprite.c(i4, i4);
        }
        ResourceManager.explosionSprite.c(i4, i4);
        ResourceManager.clusterExplosionSprite.c(i4, i4);
        ResourceManager.metalExplosionSprite.c(i4, i4);
        ResourceManager.stoneExplosionSprite.c(i4, i4);
        ResourceManager.levelEndSprite.c(i4, i4);
        ResourceManager.groundImage.c(i4, i4);
    }

    private void resetGame() {
        b.g.a_2.c(100, "ScreenGame", "resetGame()");
        final int iSavedState;

        // Abort all updating and rendering.
        iSavedState = state3;
        // No switch handles state 0, so an update or paint arriving during the reset does nothing;
        // the saved state is put back at the end.
        state3 = 0;

        MyApplication.levelResetting = true;

        shotTimer = 2000L;

        // The level is built in display mode 1 with its layout, then the saved mode is restored
        // and the layout recomputed, so cameraOffsetYMin fits the current mode.
        final int iOrientation = b.e.c.a().d().b().c();
        levelScore2 = 0;
        progressDirty = true;
        resetBlink();
        b.e.c.a().d().b().a(1);
        calculateResolutionVars();
        loadLevel(ResourceManager.currentLevel);
        y();
        b.e.c.a().d().b().a(iOrientation);
        calculateResolutionVars();
        // The camera starts at its left and top limits.
        cameraX = cameraMinX;
        cameraY = cameraOffsetYMin;

        // reset variables pertaining gameplay
        firing2 = false;
        aimUpHeld = false;
        aimDownHeld = false;
        scrollLeftHeld = false;
        scrollRightHeld = false;
        firePower = 0;
        // re-apply the zoom, the level was loaded at full scale
        if (!zoomedIn) {
            zoomedIn = true;
            // toggleZoom needs zoomedIn true to take its zoom-out branch, so the flag is set
            // first; the level was just built at full scale.
            toggleZoom();
        }
        MyApplication.levelResetting = false;
        progressDirty = true;
        updateProgressImage(false);
        state3 = iSavedState;
        b.g.a_2.d(100, "ScreenGame", "resetGame()");
    }

    private void resetBlink() {
        // The idle time is 70 plus 20 times MathUtil.random(5) frames.
        blinkDelay = MathUtil.random(5) * 20 + 70;
    }

    private void calculateResolutionVars() {
        b.g.a_2.c(100, "ScreenGame", "calculateResolutionVars()");
        ResourceManager.calculateResolution();
        // refBackground is the screen height, or the width in display mode 1.
        int refBackground = ResourceManager.screenHeight;
        if (b.e.c.a().d().b().c() == 1) {
            refBackground = ResourceManager.screenWidth;
        }

        effectsOffsetX = 7;
        effectsOffsetY = 3;
        cannonOffsetX = 15;
        cannonOffsetY = 40;
        wheelOffsetX = 8;
        wheelOffsetY = 3;
        starX = 5;
        starY = 3;
        scorePaddingRight = 5;
        scorePaddingTop = 3;
        progressBarHeight = 7;
        scaleReference = 320;
        farLayerY = 70;
        nearLayerY = 150;
        // Worlds 2 and 3 use their own parallax layer heights.
        if (ResourceManager.currentWorld == 2) {
            farLayerY = 35;
            nearLayerY = 40;
        }
        if (ResourceManager.currentWorld == 3) {
            farLayerY = 70;
            nearLayerY = 30;
        }

        cameraMinX = -352;
        // Subtraction binds tighter than <<: refBackground 400 gives -((400 + 80 - 320) << 4) =
        // -2560, which is 160 pixels; 240 gives 0.
        cameraOffsetYMin = -(refBackground + 80 - 320 << 4);
        // cameraY is reset here too, so every call moves the camera back to its top limit.
        cameraY = cameraOffsetYMin;
        b.g.a_2.a(100, "ScreenGame", "iSceneOffsetYMax = " + (cameraOffsetYMin >> 4));
        b.g.a_2.d(100, "ScreenGame", "calculateResolutionVars()");
    }

    /**
     * Redraws the score bar image, only when it has changed, because updating is expensive.
     */
    private void updateProgressImage(boolean forLoading) {
        if (!progressDirty) {
            return;
        }

        b.g.a_2.c(100, "ScreenGame", "updateProgressImage()");
        // A null image is created at the current screen width and the bar sprite's d().
        if (progressImage == null) {
            progressImage = new b.a.b_2(ResourceManager.screenWidth, ResourceManager.hudBarSprite.d());
        }
        System.out.println("updateProgressImage()");
        b.a.f g = progressImage.c();

        // reset clip
        g.a(0, 0, g.b(), g.c());
        // Frame 1 is tiled across the width, then frame 0 caps the left end and frame 2 the right.
        final int iTileW2 = ResourceManager.hudBarSprite.c();
        ResourceManager.hudBarSprite.a(1);
        for (int iTileX2 = 0; iTileX2 < ResourceManager.screenWidth; iTileX2 += iTileW2) {
            ResourceManager.hudBarSprite.b(iTileX2, 0);
            ResourceManager.hudBarSprite.a(g);
        }
        ResourceManager.hudBarSprite.a(0);
        ResourceManager.hudBarSprite.b(0, 0);
        ResourceManager.hudBarSprite.a(g);
        ResourceManager.hudBarSprite.a(2);
        ResourceManager.hudBarSprite.b(ResourceManager.screenWidth - iTileW2, 0);
        ResourceManager.hudBarSprite.a(g);

        // draw score
        final StringBuffer score = new StringBuffer();
        // The score is padded to six digits, so 1234 shows as 001234; in display mode 1 it moves
        // left by one button width.
        score.append(levelScore2);
        while (score.length() < 6) {
            score.insert(0, '0');
        }
        int iTextPaddingLeft = TextRenderer.stringWidth(score.toString());
        if (b.e.c.a().d().b().c() == 1) {
            iTextPaddingLeft += ResourceManager.buttonSprite.c();
        }
        TextRenderer.drawString(g, g.b() - iTextPaddingLeft - scorePaddingRight, scorePaddingTop, score.toString());

        // draw stars
        int iStarPixelX = starX;
        int iStarPixelY = starY;
        // The star count is clamped to 0 to 3, with a negative result shown as 3.
        int displayStars = MathUtil.scaleRounded(levelScore2, maxLevelScore2, 3);
        if (displayStars < 0) displayStars = 3;
        if (displayStars > 3) displayStars = 3;
        for (int i = 0; i < displayStars; i++) {
            ResourceManager.starImage.a(g, iStarPixelX, iStarPixelY);
            iStarPixelX += ResourceManager.starImage.f();
        }

        progressDirty = false;
        b.g.a_2.d(100, "ScreenGame", "updateProgressImage()");
    }

    /**
     * Adds a contact event for every enemy, so hits on enemies are reported.
     */
    private void y() {
        b.g.a_2.c(100, "ScreenGame", "createContactsForEnemies()");
        a.a.a.b_2 oEnemy;
        for (int i = enemies.size() - 1; i >= 0; --i) {
            oEnemy = (a.a.a.b_2) enemies.elementAt(i);
            // Built the same way as createShot's shotEvent, with the enemy as the only body.
            a.a.a.h oEmptyJoint = a.a.a.h.a(oEnemy, null, 4, 1, 1, 1, 1);
            world.b(oEmptyJoint);
        }
        b.g.a_2.d(100, "ScreenGame", "createContactsForEnemies()");
    }

    /**
     * Treats the body as a square of half-size iW around its scaled position and tests it against
     * the view from cameraX >> 4 and cameraScreenY(); touching an edge still counts as visible.
     */
    private boolean isVisible(b.a.f g, a.a.a.b_2 oBody) {
        a.a.a.a.a_2 posBody;
        int iX;
        int iY;
        int iW;
        posBody = oBody.h();
        iX = scaled(posBody.g());
        iY = scaled(posBody.h());
        iW = scaled(a.a.a.a.c.c(oBody.d().e()));
        if (iX + iW < (cameraX >> 4)) {
            return false;
        }
        if (iY + iW < cameraScreenY()) {
            return false;
        }
        if (iX - iW > (cameraX >> 4) + g.b()) {
            return false;
        }
        if (iY - iW > cameraScreenY() + g.c()) {
            return false;
        }
        return true;
    }

    /**
     * Finds the point lying at fixed point distance 'offset' along the line (x1,y1)-(x2,y2),
     * measured from its upper (for nearly vertical lines) or left end. The result is stored in parallelX and parallelY.
     *
     * @param w Length of the edge, used when the ends get swapped.
     */
    private void parallelPoint(int x1, int y1, int x2, int y2, int w, int offset) {
        int dx;
        int dy;
        int iSlope;
        int iSlopeSquare;
        // Edges with under 10 pixels of x change are walked along y, so the slope is dx / dy and
        // stays small instead of dividing by a tiny dx.
        if (Math.abs(x2 - x1) < 10) {
            // nearly vertical: step along y
            if (y1 > y2) {
                int dummy = x2;
                x2 = x1;
                x1 = dummy;
                dummy = y2;
                y2 = y1;
                y1 = dummy;
                offset = FixedPoint.toFixed(w) - offset;
            }
            dx = x2 - x1;
            dy = y2 - y1;
            // A zero divisor is replaced by 1 so degenerate edges still give a point.
            if (dy == 0) dy = 1;
            iSlope = FixedPoint.toFixed(dx) / dy;
            iSlopeSquare = FixedPoint.mul(iSlope, iSlope);
            // The offset is divided by the root of the squared slope plus 65536, so a steeper edge
            // gives a smaller step along y; the other coordinate follows from the slope.
            parallelY = FixedPoint.toInt((long) (FixedPoint.toFixed(y1) + FixedPoint.div(offset, FixedPoint.sqrt(iSlopeSquare + 65536))));
            parallelX = FixedPoint.toInt((long) (iSlope * (parallelY - y1))) + x1;
            return;
        }
        // Other edges are walked along x, starting from their left end.
        if (x1 > x2) {
            int dummy = x2;
            x2 = x1;
            x1 = dummy;
            dummy = y2;
            y2 = y1;
            y1 = dummy;
            offset = FixedPoint.toFixed(w) - offset;
        }
        dx = x2 - x1;
        dy = y2 - y1;
        if (dx == 0) dx = 1;
        iSlope = FixedPoint.toFixed(dy) / dx;
        iSlopeSquare = FixedPoint.mul(iSlope, iSlope);
        parallelX = FixedPoint.toInt((long) (FixedPoint.toFixed(x1) + FixedPoint.div(offset, FixedPoint.sqrt(iSlopeSquare + 65536))));
        parallelY = FixedPoint.toInt((long) (iSlope * (parallelX - x1))) + y1;
    }

    /**
     * Vertical distance between the first two vertices of the shape.
     */
    private static int firstEdgeHeight(a.a.a.k s) {
        final a.a.a.a.a_2[] verts;
        verts = s.d();
        // The result is in unscaled shape units and is negative when vertex 1 has the smaller h().
        return verts[1].h() - verts[0].h();
    }

    /**
     * Takes damage off a body's health and adds score; bodies without BodyInfo or already
     * destroyed are skipped.
     */
    private void applyDamage(a.a.a.b_2 oBody, int iDamage) {
        BodyInfo oInfo;
        int iExperience;
        oInfo = (BodyInfo) bodyInfo2.get(oBody);
        if (oInfo == null) return;
        // Already destroyed.
        if (oInfo.health < 0) return;
        final int x;
        final int y;
        x = oBody.h().g();
        y = oBody.h().h();
        // Only impacts above 600 throw debris, and then stone takes a third and wood a fifth of
        // the damage; metal takes it in full.
        if (iDamage > 600) {
            switch (oInfo.material) {
                case 1:
                    effects.addDebris(x, y, colorMetal);
                    break;
                case 2:
                    iDamage /= 3;
                    effects.addDebris(x, y, colorBody);
                    break;
                case 3:
                    iDamage /= 5;
                    effects.addDebris(x, y, colorWood);
                    break;
                default:
                    break;
            }
        }
        // Vibration length follows the damage after the material reduction.
        SoundManager.vibrate(iDamage / 8);
        oInfo.health -= iDamage;
        // Example: 900 on wood becomes 180, takes 180 health and scores 18; killing an enemy adds
        // 5000 more.
        iExperience = iDamage / 10;
        if (oInfo.health <= 0) {
            oInfo.health = -1;
            if (oBody == activeShot) {
                activeShot = null;
            }
            // Destroyed bodies get health -1, are passed false through c() and b(), and stop being
            // followed when they were the active shot.
            oBody.c(false);
            oBody.b(false);

            /* Enemy killed. */
            if (oInfo.type == 4) {
                iExperience += 5000;
                enemies.removeElement(oBody);
            }
        }
        levelScore2 += iExperience;
        progressDirty = true;
    }

    /**
     * Only the followed shot reacts, and only type 8, which bursts as on a fire press.
     */
    private void onShotImpact(a.a.a.b_2 oBody) {
        BodyInfo oInfo;
        if (oBody != activeShot) {
            return;
        }
        oInfo = (BodyInfo) bodyInfo2.get(oBody);
        if (oInfo == null) return;
        if (oInfo.type == 8) {
            explodeShot();
        }
    }

    /**
     * Contact callback: extraData carries the a.a.a.d with both bodies. Contacts with the cannon
     * and impact values below 500 are ignored, and at least one body needs a speed value of 12 or
     * more.
     */
    public final void a(a.a.a.h joint, Object extraData) {
        final a.a.a.d contactEx;
        final a.a.a.b_2 oBodyA;
        final a.a.a.b_2 oBodyB;
        int iDamage;

        contactEx = (a.a.a.d) extraData;
        oBodyA = contactEx.d();
        oBodyB = contactEx.e();

        // Ignore hits of the cannon and too weak impacts.
        if (oBodyA != playerBody && oBodyB != playerBody && (iDamage = a.a.a.a.c.c(contactEx.i())) >= 500) {
            a.a.a.a.a_2 velocityA = oBodyA.i();
            a.a.a.a.a_2 velocityB = oBodyB.i();
            int iSpeedA = a.a.a.a.c.c(velocityA.d());
            int iSpeedB = a.a.a.a.c.c(velocityB.d());
            // Both bodies take the same damage, then each is checked for a type-8 burst.
            if (iSpeedA >= 12 || iSpeedB >= 12) {
                applyDamage(oBodyA, iDamage);
                applyDamage(oBodyB, iDamage);
                onShotImpact(oBodyA);
                onShotImpact(oBodyB);
            }
        }
    }

    /**
     * In STATE_PAUSED codes 0 to 4 follow createPauseMenu's order; Restart resets before fading
     * back into play.
     */
    public final void menuItemSelected(int actionCode) {
        switch (state3) {
            case STATE_PAUSED:
                switch (actionCode) {
                    case 0:
                        nextState3 = STATE_RESUME_GAME;
                        ScreenManager.fadeOut(this);
                        return;
                    case 1:
                        resetGame();
                        nextState3 = STATE_RESUME_GAME;
                        ScreenManager.fadeOut(this);
                        return;
                    case 2:
                        nextState3 = STATE_SHOW_HELP;
                        ScreenManager.fadeOut(this);
                        return;
                    case 3:
                        nextState3 = STATE_SHOW_OPTIONS_MENU;
                        ScreenManager.fadeOut(this);
                        return;
                    case 4:
                        nextState3 = STATE_SELECT_LEVEL;
                        ScreenManager.fadeOut(this);
                        break;
                    default:
                        break;
                }
                return;
            case STATE_SHOW_OPTIONS_MENU:
                b.g.a_2.c(100, "ScreenMenu", "activateOptionsMenuItem(" + actionCode + ")");
                // Even codes toggle sound and start or stop playback at once; odd codes toggle
                // vibration. Nothing is saved until the options are closed with the left soft key.
                switch (actionCode % 2) {
                    case 0:
                        GameData.soundEnabled = !GameData.soundEnabled;
                        if (GameData.soundEnabled) {
                            SoundManager.play();
                        } else {
                            SoundManager.stop();
                        }
                        break;
                    case 1:
                        GameData.vibrationEnabled = !GameData.vibrationEnabled;
                        break;
                    default:
                        break;
                }
                ((b.e.c) app4).h();
                b.g.a_2.d(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;
            default:
                break;
        }
    }

    /**
     * Item 0 also draws the frame for the whole overlay; the clip is then set to the text area,
     * and only pause and options items and the result screens draw sprites.
     */
    public final void paintMenuItem(b.a.f g, MenuItem item, boolean selected) {
        int iItemHeight = ResourceManager.arrowSprite.d() + ResourceManager.textFrameSprite.d() / 4;
        final boolean textScreen = state3 == STATE_WIN
            || state3 == STATE_LOSE
            || state3 == STATE_SHOW_HELP
            || state3 == STATE_INITIALIZE_RESOURCES
            || state3 == STATE_SHOW_CONFIRM_DEMO;
        boolean arrowPressedUp = !textScreen;
        boolean showArrowDown = !textScreen;

        if (item.index == 0) {
            // The frame height is the screen minus two frame heights, at least 2.5 frame heights,
            // and on intro and confirm no more than the text plus one frame height.
            int iPlainHeight = ResourceManager.screenHeight - (ResourceManager.textFrameSprite.d() << 1);
            if (iPlainHeight < ResourceManager.textFrameSprite.d() / 2 * 5) {
                iPlainHeight = ResourceManager.textFrameSprite.d() / 2 * 5;
            }
            if ((state3 == STATE_INITIALIZE_RESOURCES || state3 == STATE_SHOW_CONFIRM_DEMO) && iPlainHeight > introTextHeight + ResourceManager.textFrameSprite.d()) {
                iPlainHeight = introTextHeight + ResourceManager.textFrameSprite.d();
            }
            if (textScreen) {
                if (state3 != STATE_SHOW_HELP && state3 != STATE_INITIALIZE_RESOURCES && state3 != STATE_SHOW_CONFIRM_DEMO) {
                    // Result screens use two result sprite heights plus iItemHeight.
                    iPlainHeight = (ResourceManager.resultSprite.d() << 1) + iItemHeight;
                } else {
                    // Scroll arrows show only when the text can move that way: up when textScrollY
                    // is below 0, down when content is still hidden below.
                    arrowPressedUp = ResourceManager.textScrollY < 0;
                    showArrowDown = ResourceManager.textScrollY > iPlainHeight - ResourceManager.textContentHeight;
                }
            }
            int iFrameHeight = iPlainHeight;
            if (ScreenManager.mode != 0) {
                // frame grows during the transition
                iFrameHeight = 2 + MathUtil.scale(ScreenManager.progress, ScreenManager.duration, iPlainHeight - 2);
            }
            ResourceManager.paintFrame(g, iFrameHeight, ScreenManager.mode != 0, !textScreen, arrowPressedUp, showArrowDown, false, false);
        }
        // With no arrows on intro or confirm, the full text area is clipped; otherwise one item
        // height is kept free at top and bottom for the arrows.
        if (!arrowPressedUp && !showArrowDown && (state3 == STATE_INITIALIZE_RESOURCES || state3 == STATE_SHOW_CONFIRM_DEMO)) {
            g.a(0, ResourceManager.textAreaY, ResourceManager.screenWidth, ResourceManager.textAreaHeight);
        } else {
            g.a(0, ResourceManager.textAreaY + iItemHeight, ResourceManager.screenWidth, ResourceManager.textAreaHeight - (iItemHeight << 1));
        }

        if (state3 == STATE_SHOW_HELP
            || state3 == STATE_INITIALIZE_RESOURCES
            || state3 == STATE_SHOW_CONFIRM_DEMO) {
            return;
        }
        if (state3 != STATE_WIN && state3 != STATE_LOSE) {
            // scroll animation between the previous and the selected item
            int iTop = (ResourceManager.screenHeight - item.height) / 2 - menu.getItem(menu.selectedIndex).y;
            int iDelta = iTop - ((ResourceManager.screenHeight - item.height) / 2 - menu.getItem(menu.previousIndex).y);
            if (iDelta < -item.height) {
                iDelta = item.height;
            }
            if (iDelta > item.height) {
                iDelta = -item.height;
            }
            item.offsetY = iTop - iDelta + MathUtil.scale(menu.scrollStep, Menu.scrollSteps, iDelta);
            b.b.b_2 pMark = ResourceManager.menuButtonSprite;
            if (state3 == STATE_SHOW_OPTIONS_MENU) {
                pMark = ResourceManager.optionsButtonSprite;
            }
            // The selected first and last items draw an extra sprite above or below the list; item
            // frames are index * 2, plus one when selected.
            if (item.index == 0 && selected) {
                pMark.a((menu.itemCount - 1) << 1);
                pMark.b(0 + item.x, item.getY() - item.height);
                pMark.a(g);
            }
            if (item.index == menu.itemCount - 1 && selected) {
                pMark.a(0);
                pMark.b(0 + item.x, item.getY() + item.height);
                pMark.a(g);
            }
            pMark.a((item.index << 1) + (selected ? 1 : 0));
            pMark.b(0 + item.x, item.getY());
            pMark.a(g);

            // Checkbox frame 0 means the option is on.
            if (state3 == STATE_SHOW_OPTIONS_MENU) {
                if (item.index % 2 == 0) {
                    ResourceManager.checkboxSprite.a(GameData.soundEnabled ? 0 : 1);
                } else {
                    ResourceManager.checkboxSprite.a(GameData.vibrationEnabled ? 0 : 1);
                }
                ResourceManager.checkboxSprite.b(0 + item.x + item.width, item.getY());
                ResourceManager.checkboxSprite.a(g);
            }
            return;
        }
        // Result frame 1 on a win, 0 on a loss.
        ResourceManager.resultSprite.a(state3 == STATE_WIN ? 1 : 0);
        ResourceManager.resultSprite.b(0 + item.x, item.getY());
        ResourceManager.resultSprite.a(g);
    }

    /**
     * Called when the screen transition has finished; switches to the next state.
     */
    public final void onTransitionEnd() {
        // Builds the screen for the state the fade was heading to; each create method also starts
        // the fade-in.
        final int previousState3 = state3;
        state3 = nextState3;
        // Returning to the pause menu reselects the item the player came from: 2 after help, 3
        // after options.
        if (state3 == STATE_PAUSED) {
            createPauseMenu();
            // select the item the player came from
            switch (previousState3) {
                case STATE_SHOW_HELP:
                    menu.select(2);
                    break;
                case STATE_SHOW_OPTIONS_MENU:
                    menu.select(3);
                    return;
                default:
                    break;
            }
            return;
        }

        if (state3 == STATE_SHOW_CONFIRM_DEMO) {
            createSoundConfirm();
            return;
        }
        if (state3 == STATE_INITIALIZE_RESOURCES) {
            createLevelIntro();
            return;
        }
        if (state3 == STATE_SHOW_OPTIONS_MENU) {
            createOptionsMenu();
            return;
        }
        if (state3 == STATE_SHOW_HELP) {
            createHelpScreen();
            return;
        }
        // Leaving for the level select resets display mode 0, hands over to a new ScreenMenu3,
        // frees the game graphics and parks this screen in state 0.
        if (state3 == STATE_SELECT_LEVEL) {
            b.e.c.a().d().b().a(0);
            calculateResolutionVars();
            MyApplication.menuScreen = new ScreenMenu3();
            MyApplication.menuScreen.returnedFromGame = true;
            MyApplication.menuScreen.gameFinished = ResourceManager.currentLevel == 21;
            MyApplication.currentScreen = MyApplication.menuScreen;
            MyApplication.gameScreen = null;
            SoundManager.stop();
            ResourceManager.freeGameGraphics();
            ResourceManager.freeLevelGraphics();
            state3 = 0;
        }
    }

    /**
     * Stops sound and shows the pause menu only when the game was running.
     */
    public final void onPause() {
        b.g.a_2.c(0, "ScreenGame", "onPause()");
        SoundManager.stop();
        pauseGame(true);
        b.g.a_2.d(0, "ScreenGame", "onPause()");
    }

    /**
     * Restarts sound but leaves the state, and any pause menu, as it is.
     */
    public final void onResume() {
        b.g.a_2.c(0, "ScreenGame", "onResume()");
        SoundManager.play();
        b.g.a_2.d(0, "ScreenGame", "onResume()");
    }

    /**
     * Rebuilds the layout after the screen has changed.
     */
    public final void onScreenChanged() {
        // Display mode 0 and a fresh layout come first because each overlay is laid out from the
        // screen size.
        b.e.c.a().d().b().a(0);
        calculateResolutionVars();

        switch (state3) {
            case STATE_INITIALIZE_RESOURCES:
                createLevelIntro();
                break;
            case STATE_PAUSED:
                createPauseMenu();
                break;
            case STATE_WIN:
                createSuccessScreen();
                break;
            case STATE_LOSE:
                createFailureScreen();
                break;
            case STATE_SHOW_OPTIONS_MENU:
                createOptionsMenu();
                break;
            case STATE_SHOW_CONFIRM_DEMO:
                createSoundConfirm();
                break;
            default:
                break;
        }
        // The HUD image is recreated at the new width.
        progressImage = null;
        progressDirty = true;
        updateProgressImage(false);
    }

    /**
     * Creates the world, the player cannon and loads the level bodies and decors from the level file.
     */
    private void loadLevel(final int iLevel) {
        b.g.a_2.c(100, "ScreenGame", "loadLevel()");
        // Example path: world 1, level 3 gives "/s1l3.dat".
        b.c.b_2 loader = b.e.c.a().d().d();
        final StringBuffer py;
        py = new StringBuffer();
        py.append("/s");
        py.append(ResourceManager.currentWorld);
        py.append("l");
        py.append(iLevel);
        py.append(".dat");
        String f65 = py.toString();

        // Enemies are cleared before the world is rebuilt; bodyInfo2 keeps its old entries.
        enemies.removeAllElements();

        world = new a.a.a.c();
        world.a(100);

        /* Create ground. */
        a.a.a.e ground;
        ground = new a.a.a.e();
        // The ground object spans points (0, 200) to (1000, 200).
        ground.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short) 1);
        world.a(ground);
        ground.d().b(100);

        effects.gravity = FixedPoint.toFixed(195);
        effects.reset();
        // With scaleReference 320 this gives scaleBase 1000, and setScale(1000) restores full
        // scale for the new level.
        scaleBase = scaleReference * 1000 / 320;
        setScale(1000);
        activeShot = null;
        System.gc();

        /* Insert the player cannon. */
        a.a.a.b_2 oBody;
        final a.a.a.k oCollisionShape;
        oCollisionShape = a.a.a.k.a(45, 22);
        oCollisionShape.f(1000);
        oCollisionShape.d(0);
        oCollisionShape.b(0);
        // With calculateResolutionVars' offsets of 15 and 40 the cannon sprite sits at (-15, 120).
        cannonX = 0 - cannonOffsetX;
        cannonY = 160 - cannonOffsetY;
        aimAngle = -45;
        oBody = new a.a.a.b_2(a.a.a.a.a_2.a(22, 171), oCollisionShape, true);
        oBody.c(false);
        oBody.c(aimAngle);
        world.a(oBody);
        playerBody = oBody;
        // Type 2 and material 4 send the cannon body into paintScene's glass branch, which draws
        // the cannon over it.
        bodyInfo2.put(oBody, new BodyInfo(this, "Player canon", (byte) 2, (byte) 4));
        world.a(this);

        /* Add other bodies. */
        if (!b.c.b_2.c(f65)) {
            System.out.println("loadLevel(\"" + f65 + "\") : file not found");
        } else {
            final b.c.a_2 oLevelReader;
            byte bdType;
            byte bdBehaviour;
            short iHealth;
            a.a.a.a.a_2[] vecVertices0;
            BodyInfo oBodyInfo;
            a.a.a.k colliseShape;

            oLevelReader = loader.f(f65);

            // The count is read into iDrawBodyCount; paintScene later replaces it with world.c().
            iDrawBodyCount = oLevelReader.b();
            System.out.println("iDrawBodyCount: " + iDrawBodyCount);

            /* Load the bodies from the level file. */
            for (int i0 = 0; i0 < iDrawBodyCount; i0++) {
                bdType = oLevelReader.b();
                bdBehaviour = oLevelReader.b();
                iHealth = oLevelReader.d();
                oBodyInfo = new BodyInfo(this, "", bdType, bdBehaviour);
                oBodyInfo.health = iHealth;
                vecVertices0 = new a.a.a.a.a_2[oLevelReader.b()];
                for (int j = 0; j < vecVertices0.length; j++) {
                    vecVertices0[j] = new a.a.a.a.a_2();
                    vecVertices0[j].a = oLevelReader.c();
                    vecVertices0[j].b = oLevelReader.c();
                }
                colliseShape = new a.a.a.k(vecVertices0);
                colliseShape.e(oLevelReader.c());
                colliseShape.c(oLevelReader.c());
                colliseShape.g(oLevelReader.c());
                colliseShape.c();
                boolean bDynamic = oLevelReader.e();
                boolean bFlag = oLevelReader.e();
                int iRotation = oLevelReader.c();
                int iPositionX = oLevelReader.c();
                int iPositionY = oLevelReader.c();
                oBody = new a.a.a.b_2(new a.a.a.a.a_2(iPositionX, iPositionY), colliseShape, bDynamic);
                oBody.b(iRotation);
                oBody.a(bFlag);
                world.a(oBody);

                bodyInfo2.put(oBody, oBodyInfo);

                if (bdType == 4) {
                    enemies.addElement(oBody);
                }
            }

            b.g.a_2.a(100, "ScreenGame", "loading decors)");
            // Load decorations.
            b.b.b_2 oImage;
            b.a.b_2 decorationImage;
            int iDecorationX;
            int iDecorationY;
            int iDecorationCount;
            // Back decors come first, then foreground ones; each record holds a decoration id, x,
            // y and a flip flag.
            backDecors2.removeAllElements();
            iDecorationCount = oLevelReader.b();
            for (int i = 0; i < iDecorationCount; i++) {
                decorationImage = ResourceManager.loadDecoration(0, oLevelReader.f());
                iDecorationX = oLevelReader.c();
                iDecorationY = oLevelReader.c();
                boolean bHorizontalFlip = oLevelReader.e();
                // A decoration that does not load is skipped, but its record has already been
                // read, so later records stay aligned.
                if (decorationImage != null) {
                    oImage = new b.b.b_2(decorationImage, 1, 1);
                    oImage.a(oImage.c() / 2, oImage.d() / 2);
                    oImage.b(bHorizontalFlip);
                    oImage.b(iDecorationX, iDecorationY);
                    backDecors2.addElement(oImage);
                }
            }
            foregroundDecors.removeAllElements();
            iDecorationCount = oLevelReader.b();
            for (int i = 0; i < iDecorationCount; i++) {
                decorationImage = ResourceManager.loadDecoration(1, oLevelReader.f());
                iDecorationX = oLevelReader.c();
                iDecorationY = oLevelReader.c();
                boolean bHorizontalFlip = oLevelReader.e();
                if (decorationImage != null) {
                    oImage = new b.b.b_2(decorationImage, 1, 1);
                    oImage.a(oImage.c() / 2, oImage.d() / 2);
                    oImage.b(bHorizontalFlip);
                    oImage.b(iDecorationX, iDecorationY);
                    foregroundDecors.addElement(oImage);
                }
            }

            // max score for current level
            maxLevelScore2 = oLevelReader.c();
            System.out.println("iMaxLevelScore: " + maxLevelScore2);

            /* Read the shots available in this level. */
            for (int i = shotQueue2.length - 1; i >= 0; i--) {
                shotQueue2[i] = oLevelReader.b();
                System.out.println("abLevelShots[" + i + "]: " + shotQueue2[i]);
            }
            oLevelReader.a();
            System.gc();

            b.g.a_2.d(100, "ScreenGame", "loadLevel()");
        }
    }

    /**
     * Updates the top score of current level.
     */
    private void updateTopScore() {
        b.g.a_2.c(50, "ScreenGame", "updateTopScore()");
        b.g.a_2.a(50, "ScreenGame", "iLevelScore : " + levelScore2);
        b.g.a_2.a(50, "ScreenGame", "OldScore : " + GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]);

        // Arrays are indexed by world and level minus 1; only a score above the stored one is
        // saved.
        if (levelScore2 > GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]) {
            short iStars;
            // Stars are clamped to 1 to 3 when saved: 0 becomes 1 and a negative result 3, so any
            // new best keeps at least one star.
            iStars = (short) MathUtil.scaleRounded(levelScore2, maxLevelScore2, 3);
            if (iStars < 0) iStars = 3;
            if (iStars > 3) iStars = 3;
            if (iStars == 0) iStars = 1;

            GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = levelScore2;
            GameData.topStars[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = iStars;
            GameData.updateTotals();
            GameData.save();
        }
        b.g.a_2.d(50, "ScreenGame", "updateTopScore()");
    }
}
