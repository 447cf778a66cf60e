/*
 * Runs one level of a cannon-and-physics game as a state machine kept in state3. The states are: 1
 * loading, 2 level text, 3 play, 4 pause menu, 5 and 6 the SUCCESS and FAILURE panels, 8
 * instructions, 9 options, 10 sound prompt, and 7 leaving the screen. update advances the current
 * state each frame. The key and pointer handlers either set held-input flags for play or move
 * between overlays by setting nextState and calling Transition.close, and calculateResolutionVars2
 * then applies nextState. resetGame rebuilds the world from a level resource, tags every body in
 * bodyInfo2 and fills shotQueue; the contact callback a() turns hits into damage and score. paint
 * draws the scene through paint_ and then the overlay for the state, sharing the camera, score and
 * cached top-bar image with the logic.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import framework.debug.Log;
import framework.graphics.GraphicsContext;
import framework.graphics.ImageBuffer;
import simple.input.GameAction;
import simple.input.KeyEvent;
import framework.io.DataReader;
import framework.io.ResourceLoader;
import framework.sprite.Sprite;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameScreen2 implements a.a.a.g, GameScreen, TransitionListener, MenuListener, MenuItemPainter {
    /**
     * The camera is kept in sixteenths of a pixel; value >> SCALE_SHIFT gives pixels, so a cameraX
     * of 1600 is 100 pixels.
     */
    private static final int SCALE_SHIFT = 4;
    /**
     * Ceiling for shotPower while fire is held. At 250 per play update the charge is full after 60
     * updates, and onKeyReleased divides it by 100, so the launch power is at most 150.
     */
    private static final int LAUNCH_POWER_MAX = 15000;
    /**
     * Number of shot slots in shotQueue, and the number of shot bytes resetGame reads from the
     * level file.
     */
    private static final int MAX_QUEUE = 10;

    /**
     * Current state. Values 1 to 10 are used as listed for the class; 0 is set while resetGame
     * runs, so the update and key switches do nothing during a reload. It is also set after
     * leaving for the menu screen.
     */
    private int state3;

    /**
     * Target state, written just before each Transition.close in this class and read by
     * calculateResolutionVars2.
     */
    private int nextState;

    private MyApplication app4;

    private Menu menu = null;

    /**
     * Held flags set by onKeyPressed: leftHeld and rightHeld turn the cannon, upHeld and downHeld
     * pan the camera, and firing lets shotPower charge. Any key release during play clears all
     * four direction flags.
     */
    private boolean firing, leftHeld, rightHeld, upHeld, downHeld;

    private Random random = null;
    private Effects effects = null;
    private a.a.a.c world = null;
    private a.a.a.b_2 playerBody = null;
    private int bodyCount = 0;
    /**
     * Cached count and array of world bodies, reloaded from world.c() and world.d() at the start
     * of the body loop in paint_ and after each removal in removeDeadBodies.
     */
    private a.a.a.b_2[] bodies = null;
    private a.a.a.h aimJoint = null;
    /**
     * Maps world bodies to their Flags records (type, material, health, lifetime). Bodies without
     * an entry are drawn in default colours, are skipped by damageBody and are culled like shots.
     */
    private Hashtable bodyInfo2;
    /**
     * Bodies loaded with type 4. The win check waits for this to empty, and damageBody removes an
     * entry once its health falls to zero or below.
     */
    private Vector enemies;

    /**
     * groundColor fills the whole screen first in paint_, and skyColor is painted over everything
     * below groundTopY.
     */
    private int skyColor, groundColor;

    /**
     * Material palette: material 1 uses colorOrange with a colorPlankRim outline, material 3
     * bandColorB with bandColorC, material 4 bandColorA with black, and any other material
     * shotColorB with colorDarkBlue.
     */
    private int bandColorA = 0x845C46;
    private int worldIndex = 0;
    private int shotColorB = 0x787776;
    private int colorDarkBlue = 0x141414;
    private int bandColorB = 0xB7C4C4;
    private int bandColorC = 0x939E9E;
    private int colorOrange = 0xE09124;
    private int colorPlankRim = 0xA95D03;
    /**
     * When false, getSceneOffsetY, cameraScreenOffset and paint_ switch to their alternate
     * offsets; resetGame sets it back to true.
     */
    private boolean zoomedOut = true;
    /**
     * While true, update stops manual panning and calls getCameraOffsetY each frame to walk the
     * camera back toward its start. It is toggled by key 42 or by the second touch control button.
     */
    private boolean cameraLocked = false;
    /**
     * Feeds the drawing scale in resetGame as colorPink * 1000 / 320; the 160 set by
     * resetBonusTimer gives 500.
     */
    private int colorPink = 240;
    private int ambient = 1000;
    /**
     * Per-mille drawing scale for scaleValue: 1000 keeps coordinates as they are, and the 500 set
     * by resetGame halves them.
     */
    private int scale4 = 1000;
    /**
     * Horizontal camera position in sixteenths of a pixel. Manual panning clamps it between scale2
     * and scaleValue(cameraVelocityX).
     */
    private int cameraX = 0;
    /**
     * Horizontal pan speed added to cameraX each play update. It ramps by 7 toward -100 or +100
     * while a pan flag is held and decays by 5 toward 0 otherwise.
     */
    private int cameraLocked2 = 0;
    /**
     * Vertical camera position in the same units, converted to pixels by getSceneOffsetY.
     */
    private int cameraY = 0;
    private int shotMinDistX = 0;
    /**
     * Lowest manual camera x, and the x that resetGame and getCameraOffsetY return the camera to;
     * resetBonusTimer sets -176, which is -11 pixels.
     */
    private int scale2 = -160;
    /**
     * Start value for cameraY and the base of its upper limit through cameraScreenOffset;
     * resetBonusTimer sets -688, which is -43 pixels.
     */
    private int cameraX2 = -1760;
    /**
     * Highest manual camera x before scaling; with scale4 at 500 the limit is 3600, or 225 pixels.
     */
    private int cameraVelocityX = 7200;

    /**
     * Top of the touch button row. paint_ recomputes it just under the ammo icons, and
     * pressedLeftButton uses it for hit testing.
     */
    private int menuY;

    /**
     * Layout offsets used by paint_ and drawMenuBarCoords. resetBonusTimer overwrites these
     * starting values on every reset and orientation change.
     */
    private int cameraOffsetX = 7;
    private int cameraMinX2 = 3;
    private int hudY = 8;
    private int hudOffsetX = 3;
    private int hudOffsetY = 10;
    private int aimOffsetX = 30;
    private int aimOffsetY = 70;
    private int slingOffsetX = 150;
    private int slingOffsetY = 5;
    private int cameraMaxX = 3;
    private int groundLevel = 6;
    private int groundBaseY = 5;
    private int aimOffsetY2 = 3;

    /**
     * Shot most recently made by createShot. The camera follows it, and a fire press while it is
     * set triggers its ability. It is cleared when invalidateShot2 reports it, when damageBody
     * destroys it, or by explodeShot.
     */
    private a.a.a.b_2 activeShot2 = null;
    /**
     * Cannon angle passed to playerBody.c. Update keeps it between -60 and -13, and resetGame
     * starts it at -45.
     */
    private int aimAngle3;
    private int cannonX;
    private int cannonY;
    /**
     * Charge built while fire is held, from 0 to LAUNCH_POWER_MAX; it is zeroed after each launch
     * and by resetGame.
     */
    private int shotPower;
    /**
     * Score for the current level. damageBody raises it, and a win compares it with
     * Progress.topScores.
     */
    private int levelScore3;
    /**
     * Score reference read from the level file; MathUtils.ratio against it decides how many stars
     * are shown and saved.
     */
    private int maxLevelScore2 = 10000;
    /**
     * Shot types still to fire. Slot 0 is next and 0 marks an empty slot; each launch shifts the
     * rest one place toward the front.
     */
    private byte[] shotQueue = new byte[MAX_QUEUE];
    /**
     * Screen y of the ground line before the vertical camera offset; resetGame sets it to
     * scaleValue(200).
     */
    private int groundTopY;
    private int groundOffsetX, groundOffsetY;
    /**
     * Level decor sprites drawn with parallax: far ones move at a third of the camera speed and
     * near ones at half.
     */
    private Vector nearDecors = new Vector(), farDecors = new Vector();
    /**
     * Milliseconds before a result screen appears; resetGame sets 2000. Update subtracts the frame
     * time only while a win or loss condition holds, and win and loss share the same timer.
     */
    private long shotTimer;

    /**
     * Cached top bar showing score and stars. drawMenuBarCoords redraws it only while
     * progressDirty3 is true, and setting the image to null makes it allocate a new buffer at the
     * current screen width.
     */
    private ImageBuffer progressImage4 = null;
    private boolean progressDirty3 = true;

    /**
     * A 2x2 buffer used once while loading to sample a pixel from the ground image.
     */
    private ImageBuffer backgroundImage = null;
    /**
     * Touch state recorded when a text overlay was built. If touch is enabled later,
     * pressedLeftButton rebuilds the instructions so their layout matches.
     */
    private boolean pointerWasEnabled = false;
    /**
     * Intro text of the current level, or null when the level has none; state 2 draws the text
     * panel only when this is set.
     */
    private String activeShot;
    /**
     * Height of the prepared text; paintItem uses it to shrink the panel in states 2 and 10.
     */
    private int levelScore2;
    /**
     * Fallback cannon animation. The idle timer counts down once per paint, then the frame runs
     * from 0 to 28, and resetGame2 starts the next idle pause.
     */
    private int cannonAnimFrame;
    private int cannonIdleTimer;

    /**
     * The first update call sees state 1 and does all loading, so update must run before paint.
     */
    public GameScreen2() {
        this.app4 = MyApplication.getApplication();
        this.state3 = 1;
    }

    /**
     * Builds the five pause items, stacked one button height apart starting at the screen centre,
     * and opens the transition; onMenuAction maps indices 0 to 4 to resume, restart, instructions,
     * options and exit.
     */
    private void releaseMenuResources2() {
        this.menu.clear();
        int w = ResourceManager.menuButtonSprite.getWidth();
        int h = ResourceManager.menuButtonSprite.getHeight();
        int x = (ResourceManager.screenWidth - w) / 2;
        int y = (ResourceManager.screenHeight - h) / 2;
        this.menu.addItem(new MenuItem("ID_RESUME", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("ID_RESTART", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("ID_OPTIONS", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("ID_MENU", x, y, w, h));
        Transition.open(this);
    }

    /**
     * Builds the four options rows with empty labels. paintItem draws them from
     * optionsButtonSprite with a checkbox chosen by index parity, sound for even rows and
     * vibration for odd rows.
     */
    private void loadCommonGameResources2() {
        this.menu.clear();
        int w = ResourceManager.menuButtonSprite.getWidth();
        int h = ResourceManager.menuButtonSprite.getHeight();
        int x = (ResourceManager.screenWidth - w) / 2;
        int y = (ResourceManager.screenHeight - h) / 2;
        this.menu.addItem(new MenuItem("", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("", x, y, w, h));
        y += h;
        this.menu.addItem(new MenuItem("", x, y, w, h));
        Transition.open(this);
    }

    /**
     * A single centred SUCCESS panel with selection drawing turned off, used by state 5.
     */
    private void releaseCommonGameResources() {
        this.menu.clear();
        int w = ResourceManager.resultSprite.getWidth();
        int h = ResourceManager.resultSprite.getHeight();
        int x = (ResourceManager.screenWidth - w) / 2;
        int y = (ResourceManager.screenHeight - h) / 2;
        this.menu.addItem(new MenuItem("SUCCESS", x, y, w, h));
        this.menu.showSelection = false;
        Transition.open(this);
    }

    /**
     * The FAILURE counterpart for state 6.
     */
    private void loadGameSetResources2() {
        this.menu.clear();
        int w = ResourceManager.resultSprite.getWidth();
        int h = ResourceManager.resultSprite.getHeight();
        int x = (ResourceManager.screenWidth - w) / 2;
        int y = (ResourceManager.screenHeight - h) / 2;
        this.menu.addItem(new MenuItem("FAILURE", x, y, w, h));
        this.menu.showSelection = false;
        Transition.open(this);
    }

    /**
     * Instructions overlay. A zero-size placeholder item makes the menu draw the panel, and the
     * text is wrapped to the panel width minus half its height, then scrolled to the top.
     */
    private void releaseGameSetResources2() {
        this.menu.clear();
        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.showSelection = false;
        this.pointerWasEnabled = MyApplication.touchEnabled;
        int bottomRows = ResourceManager.panelSprite.getWidth() - ResourceManager.panelSprite.getHeight() / 2;
        ResourceManager.prepareText(TextRenderer.getInstructionsText(), bottomRows);
        ResourceManager.textScrollY = 0;
        Transition.open(this);
    }

    /**
     * Builds the intro panel the same way as the instructions and stores the text height in
     * levelScore2. It returns false and leaves the menu untouched when the level has no text, so
     * state 2 then shows only the scene.
     */
    private boolean calculateTextHeight() {
        this.activeShot = TextRenderer.getLevelText(ResourceManager.currentWorld, ResourceManager.currentLevel);
        if (this.activeShot != null) {
            this.menu.clear();
            this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
            this.menu.showSelection = false;
            this.pointerWasEnabled = MyApplication.touchEnabled;
            int bottomRows = ResourceManager.panelSprite.getWidth() - ResourceManager.panelSprite.getHeight() / 2;
            ResourceManager.prepareText(this.activeShot, bottomRows);
            ResourceManager.textScrollY = 0;
            levelScore2 = ResourceManager.getTextHeight();
            Transition.open(this);
            return true;
        }
        return false;
    }

    /**
     * The same text panel filled with TextRenderer.getText(6); it is used by state 10, whose keys
     * switch sound on or off.
     */
    private void loadDefaultLevel() {
        this.menu.clear();
        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.showSelection = false;
        this.pointerWasEnabled = MyApplication.touchEnabled;
        int bottomRows = ResourceManager.panelSprite.getWidth() - ResourceManager.panelSprite.getHeight() / 2;
        ResourceManager.prepareText(TextRenderer.getText(6), bottomRows);
        ResourceManager.textScrollY = 0;
        levelScore2 = ResourceManager.getTextHeight();
        Transition.open(this);
    }

    /**
     * Advances one frame. State 1 loads everything once and moves to 2. The overlay states wait
     * for the transition and then scroll text, and state 3 runs the play logic.
     */
    public final void update(long timeDiff) {
        switch (this.state3) {
            case 1:
                Log.enter(100, "ScreenGame", "updateModeLoadingRes()");
                SoundManager.stopMusic();
                MyApplication.isLoading = true;
                MyApplication.loadingStep = 0;
                GameCanvas2.getInstance().requestRepaint();
                // The menu must exist before resetGame and calculateTextHeight fill it, and it
                // must exist before any paint that calls menu.paint.
                this.menu = Menu.create();
                this.menu.setItemPainter((MenuItemPainter) this);
                this.menu.setListener((MenuListener) this);
                // Each loadingStep change followed by requestRepaint lets the loading display
                // advance between the slow steps.
                MyApplication.loadingStep = 1;
                GameCanvas2.getInstance().requestRepaint();
                this.bodyInfo2 = new Hashtable();
                this.enemies = new Vector();
                MyApplication.loadingStep = 2;
                GameCanvas2.getInstance().requestRepaint();
                ResourceManager.loadGameResources();
                MyApplication.loadingStep = 3;
                GameCanvas2.getInstance().requestRepaint();
                ResourceManager.loadWorldResources();
                MyApplication.loadingStep = 4;
                GameCanvas2.getInstance().requestRepaint();
                // Default colours, changed for worlds 2 and 3; skyColor is then replaced by the
                // sampled ground pixel below.
                skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(0x6E564A);
                groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(0xFAF7A8);
                if (ResourceManager.currentWorld == 2) {
                    groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(0xF7E79E);
                }
                if (ResourceManager.currentWorld == 3) {
                    skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(0x2D1939);
                    groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(0xBECAD9);
                }
                // sample the ground colour from the bottom line of the ground image
                backgroundImage = new ImageBuffer(2, 2);
                // Drawing at y = 2 - height places the last two rows of the ground image in the
                // buffer, so pixel (0,0) comes from its second-to-last row.
                ResourceManager.groundImage.paint(backgroundImage.getGraphics(), 0, -ResourceManager.groundImage.getHeight() + 2);
                skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(backgroundImage.getPixel(0, 0));
                MyApplication.loadingStep = 5;
                GameCanvas2.getInstance().requestRepaint();
                random = new Random();
                random.setSeed(GameCanvas2.getTime());
                MyApplication.loadingStep = 6;
                GameCanvas2.getInstance().requestRepaint();
                effects = Effects.getInstance();
                MyApplication.loadingStep = 7;
                GameCanvas2.getInstance().requestRepaint();
                // Without touch the screen returns to orientation 0 and the layout offsets are
                // recomputed before the level is built.
                if (!MyApplication.touchEnabled) {
                    GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                    resetBonusTimer();
                }

                // Dropping the image makes drawMenuBarCoords, called from resetGame, allocate a
                // new one at the current screen width.
                progressImage4 = null;
                resetGame();
                MyApplication.loadingStep = 8;
                GameCanvas2.getInstance().requestRepaint();
                SoundManager.playMusic();
                // Opens the intro text if there is one; otherwise state 2 shows the bare scene
                // until a start key.
                calculateTextHeight();
                state3 = 2;
                MyApplication.isLoading = false;
                Log.exit(100, "ScreenGame", "updateModeLoadingRes()");
                return;
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                // While a transition runs only the transition advances; text scrolling waits until
                // it ends.
                if (Transition.state != 0) {
                    Transition.update();
                    ((GameCanvas2) app4).requestRepaint();
                    return;
                }

                // Text scrolling in states 2 and 8 reads held keys directly. textScrollY stays
                // between textViewHeight - textContentHeight and 0; for example, a 320-pixel
                // screen scrolls 2 pixels per update.
                if (state3 == 8 || state3 == 2) {
                    GameAction keys = GameCanvas2.getInstance().getDevice().getKeys();
                    boolean up = keys.isDown(1) || keys.isDown(50);
                    boolean down = keys.isDown(6) || keys.isDown(56);
                    int iVelocity = ResourceManager.screenHeight / 120;

                    if (up) {
                        ResourceManager.textScrollY += iVelocity;
                        if (ResourceManager.textScrollY > 0) {
                            ResourceManager.textScrollY = 0;
                        }
                    }
                    if (down) {
                        // When the text fits the view there is nothing to scroll down to; this
                        // return also skips the repaint request.
                        if (ResourceManager.textViewHeight - ResourceManager.textContentHeight > 0) {
                            return;
                        }
                        ResourceManager.textScrollY -= iVelocity;
                        if (ResourceManager.textScrollY < ResourceManager.textViewHeight - ResourceManager.textContentHeight) {
                            ResourceManager.textScrollY = ResourceManager.textViewHeight - ResourceManager.textContentHeight;
                        }
                    }
                }

                GameCanvas2.getInstance().requestRepaint();
                break;
            case 3: {
                // world.b() runs before removal, culling and the end checks, so they all see this
                // frame's results.
                world.b();

                removeDeadBodies();
                cullBodies();

                // Win condition: no enemies remain and no shot-type body exists.
                int size = enemies.size();
                if (size == 0 && !toggleZoom()) {
                    if (shotTimer > 0L) {
                        shotTimer -= GameCanvas2.getInstance().getFrameTime();
                    } else {
                        if (!MyApplication.touchEnabled) {
                            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                            resetBonusTimer();

                            progressImage4 = null;
                            progressDirty3 = true;
                            drawMenuBarCoords(false);
                        }

                        Log.enter(50, "ScreenGame", "updateTopScore()");
                        Log.print(50, "ScreenGame", new StringBuffer().append("iLevelScore : ").append(levelScore3).toString());
                        Log.print(50, "ScreenGame", new StringBuffer().append("OldScore : ").append(Progress.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]).toString());
                        // Only a better score is saved. The star count is forced into 1 to 3: a
                        // negative value or anything above 3 becomes 3, and 0 becomes 1, so a won
                        // level keeps at least one star.
                        if (levelScore3 > Progress.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]) {
                            short iStarCount;

                            iStarCount = (short) MathUtils.ratio(levelScore3, maxLevelScore2, 3);
                            if (iStarCount < 0) {
                                iStarCount = 3;
                            }
                            if (iStarCount > 3) {
                                iStarCount = 3;
                            }
                            if (iStarCount == 0) {
                                iStarCount = 1;
                            }
                            Progress.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = levelScore3;
                            Progress.stars[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = iStarCount;
                            Progress.saveScores();
                            Progress.saveSettings();
                        }
                        Log.exit(50, "ScreenGame", "updateTopScore()");
                        state3 = 5;
                        releaseCommonGameResources();
                    }
                } else if (shotQueue[0] == 0 && size > 0 && countMovingBodies2() <= 0) {
                    if (shotTimer > 0L) {
                        shotTimer -= GameCanvas2.getInstance().getFrameTime();
                    } else {
                        if (!MyApplication.touchEnabled) {
                            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                            resetBonusTimer();

                            progressImage4 = null;
                            progressDirty3 = true;
                            drawMenuBarCoords(false);
                        }

                        state3 = 6;
                        loadGameSetResources2();
                    }
                }

                effects.update();

                // Holding a pan flag from rest gives -7, -14 and so on, reaching -100 after 15
                // updates; after release the speed returns by 5 per update to 0.
                if (upHeld) {
                    cameraLocked2 -= 7;
                    if (cameraLocked2 < -100) {
                        cameraLocked2 = -100;
                    }
                } else {
                    if (downHeld) {
                        cameraLocked2 += 7;
                        if (cameraLocked2 > 100) {
                            cameraLocked2 = 100;
                        }
                    } else {
                        if (cameraLocked2 < 0) {
                            cameraLocked2 += 5;
                            if (cameraLocked2 > 0) {
                                cameraLocked2 = 0;
                            }
                        } else if (cameraLocked2 > 0) {
                            cameraLocked2 -= 5;
                            if (cameraLocked2 < 0) {
                                cameraLocked2 = 0;
                            }
                        }
                    }
                }
                // With cameraLocked set, getCameraOffsetY moves the camera and manual panning is
                // skipped.
                if (cameraLocked) {
                    getCameraOffsetY();
                } else {
                    cameraX += cameraLocked2;
                    if (cameraX < scale2) {
                        cameraX = scale2;
                    }
                    // Manual limits: x stays within scale2 and scaleValue(cameraVelocityX), while
                    // y is only capped from above by cameraScreenOffset.
                    if (cameraX > scaleValue(cameraVelocityX)) {
                        cameraX = scaleValue(cameraVelocityX);
                    }
                    cameraY = cameraY;
                    if (cameraY > cameraScreenOffset()) {
                        cameraY = cameraScreenOffset();
                    }
                }

                // The angle moves one unit per update and stops at -60 and -13; each change is
                // passed to playerBody.c.
                if (leftHeld) {
                    if (aimAngle3 > -60) {
                        aimAngle3--;
                        playerBody.c(aimAngle3);
                    }
                }
                if (rightHeld) {
                    if (aimAngle3 < -13) {
                        aimAngle3++;
                        playerBody.c(aimAngle3);
                    }
                }

                // keep the flying shot inside the left half of the screen
                if (activeShot2 != null) {
                    // Example: on a 240-pixel screen with cameraX 0, a shot at scaled x 150 passes
                    // 120, so cameraX becomes (150 - 120) << 4 = 480. A shot left of the view
                    // pulls the camera back to it.
                    int iShotX = scaleValue(activeShot2.h().g());
                    if (iShotX < (cameraX >> SCALE_SHIFT)) {
                        cameraX = iShotX << SCALE_SHIFT;
                    }
                    int iCameraMaxX = GameCanvas2.getInstance().getDevice().getScreen().getWidth();
                    if (iShotX > ((iCameraMaxX / 2) + (cameraX >> SCALE_SHIFT))) {
                        cameraX = (iShotX - iCameraMaxX / 2) << SCALE_SHIFT;
                    }
                    // When the shot no longer qualifies as in flight, aimJoint is passed to
                    // world.a and both references are dropped, so the fire key fires again instead
                    // of triggering an ability.
                    if (invalidateShot2(activeShot2)) {
                        if (aimJoint != null) {
                            world.a(aimJoint);
                        }
                        aimJoint = null;
                        activeShot2 = null;
                    }
                }

                // Charging needs a queued shot and no shot-type body in the world; shotPower rises
                // 250 per update and is held at LAUNCH_POWER_MAX.
                if (firing && !toggleZoom() && shotQueue[0] != 0) {
                    if (shotPower < LAUNCH_POWER_MAX) {
                        shotPower += 250;
                    } else {
                        shotPower = LAUNCH_POWER_MAX;
                    }
                }

                GameCanvas2.getInstance().requestRepaint();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Counts bodies whose value from a.a.a.a.c.c(body.i().c()) is 20 or more; update reads 0 as
     * the scene having settled.
     */
    private int countMovingBodies2() {
        int iMovingCount = 0;
        for (int i = 0; i < bodyCount; i++) {
            a.a.a.b_2 body = bodies[i];
            if (a.a.a.a.c.c(body.i().c()) >= 20) {
                iMovingCount++;
            }
        }
        return iMovingCount;
    }

    /**
     * Removes tagged bodies whose health reached -14, the end of the explosion count in paint_.
     * After each removal bodyCount and bodies are reloaded from the world, so the loop continues
     * over the fresh array.
     */
    private void removeDeadBodies() {
        for (int i = 0; i < bodyCount; i++) {
            a.a.a.b_2 body = bodies[i];
            Flags info = (Flags) bodyInfo2.get(body);
            if (info != null && info.health <= -14) {
                bodyInfo2.remove(body);
                world.b(body);
                bodyCount = world.c();
                bodies = world.d();
            }
        }
    }

    /**
     * Runs invalidateShot2 on each untagged or shot-type body other than activeShot2, so leftover
     * shots and fragments get marked -1 and begin their explosion.
     */
    private void cullBodies() {
        for (int i = 0; i < bodyCount; i++) {
            a.a.a.b_2 body = bodies[i];
            if (body == activeShot2) {
                continue;
            }
            Flags info = (Flags) bodyInfo2.get(body);
            if (info == null || info.type >= 5) {
                invalidateShot2(body);
            }
        }
    }

    /**
     * Returns false while the body still counts as in flight: c.c value over 20, x below 1200 and
     * y at least -200. Otherwise a tagged body with non-negative health is set to -1, which starts
     * its explosion in paint_, and true is returned. Later calls return false because the health
     * is already negative.
     */
    private boolean invalidateShot2(a.a.a.b_2 body) {
        a.a.a.a.a_2 shotPos = body.h();
        int maxDDAX = shotPos.g();
        int maxDDAY = shotPos.h();
        int shotSpeed = a.a.a.a.c.c(body.i().c());
        if (shotSpeed > 20
                && maxDDAX < 1200
                && maxDDAY >= -200) {
            return false;
        }
        Flags info = (Flags) bodyInfo2.get(body);
        if (info == null) {
            return false;
        }
        if (info.health < 0) {
            return false;
        }
        info.health = -1;
        Log.exit(100, "ScreenGame", "invalidateShot() - true");
        return true;
    }

    /**
     * Walks the camera from (cameraX, cameraY) toward (scale2, cameraScreenOffset()), working in
     * tenths of a unit. If it is already at or left of the target x, it snaps there and unlocks.
     */
    private void getCameraOffsetY() {
        int sx = cameraX, sy = cameraY;
        int ex = scale2, ey = cameraScreenOffset();
        Log.enter(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(sx).append(", ").append(ex).append("] [ ").append(sy).append(", ").append(ey).append("]").toString());
        if (sx <= ex) {
            if (sx <= ex) {
                cameraX = ex;
            }
            cameraLocked = false;
            Log.exit(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
            return;
        }
        int dx = ex - sx;
        int dy = ey - sy;
        // The larger axis distance sets the per-axis steps in tenths: the longer axis moves 10,
        // the other proportionally less, and a zero distance returns early.
        int steps = (Math.abs(dx) > Math.abs(dy)) ? (Math.abs(dx)) : (Math.abs(dy));
        if (steps == 0) {
            return;
        }
        int xStep = (dx * 10) / steps;
        int yStep = (dy * 10) / steps;
        sx *= 10;
        sy *= 10;
        // Repetitions: over 300 becomes 15, otherwise distance / 30 but at least 7, and 7 or less
        // stays. Each repetition moves steps times the step, so a call moves steps squared times
        // the step in tenths. Example: sx 1600, ex -176, equal y values: distance 1776, xStep -10,
        // 15 repetitions of -150 give -2250 tenths, so cameraX becomes 1375.
        if (steps > 7) {
            if (steps > 300) {
                steps = 15;
            } else {
                steps /= 30;
            }
            if (steps < 7) {
                steps = 7;
            }
        }
        for (int step = 0; step < steps; step++) {
            sx += xStep * steps;
            sy += yStep * steps;
        }
        sx /= 10;
        sy /= 10;
        Log.exit(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(sx).append(", ").append(ex).append("] [ ").append(sy).append(", ").append(ey).append("]").toString());
        // Passing the target on either axis snaps to it and ends the return walk.
        if (sx < ex || sy > ey) {
            sx = ex;
            sy = ey;
            cameraLocked = false;
        }
        cameraX = sx;
        cameraY = sy;
    }

    /**
     * Dispatches a key press by state. Play-state keys set held flags or trigger actions, and
     * overlay states set nextState and close the transition.
     */
    public final void onKeyPressed(KeyEvent keyEvent) {
        switch (state3) {
            case 2:
                // In state 2, the left softkey, game action 8, or key 53 or 100 starts play.
                if (keyEvent.keyCode == GameAction.SOFT_LEFT || keyEvent.gameAction == 8
                        || keyEvent.keyCode == 53 || keyEvent.keyCode == 100) {
                    state3 = 3;
                    ((GameCanvas2) app4).requestRepaint();
                }
                return;
            case 3: {
                KeyEvent k = keyEvent;
                System.out.println(new StringBuffer().append("keyPressed: ").append(k.keyCode).toString());
                // During play the right softkey pauses, and the left softkey flips between
                // orientations 0 and 1 and rebuilds the layout and top bar.
                if (k.keyCode == GameAction.SOFT_RIGHT) {
                    pauseGame2(false);
                } else if (k.keyCode == GameAction.SOFT_LEFT) {
                    if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 0) {
                        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(1);
                    } else {
                        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
                    }

                    progressImage4 = null;
                    progressDirty3 = true;
                    resetBonusTimer();
                    drawMenuBarCoords(false);
                } else if (k.keyCode == 42) {
                    // Key 42 toggles the camera return walk.
                    cameraLocked = !cameraLocked;
                } else {
                    // In orientation 1 the keys are remapped. Unmirrored, up and down turn the
                    // cannon and left and right pan; mirrored, right and left turn it and up and
                    // down pan.
                    boolean bMirroredKeys = (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1);
                    boolean bKeyUpPressed, bKeyDownPressed, bKeyLeftPressed, bKeyRightPressed;
                    bKeyUpPressed = bKeyDownPressed = bKeyLeftPressed = bKeyRightPressed = false;
                    if (k.gameAction == 1 || k.keyCode == 50) {
                        bKeyUpPressed = true;
                    }
                    if (k.gameAction == 6 || k.keyCode == 56) {
                        bKeyDownPressed = true;
                    }
                    if (k.gameAction == 2 || k.keyCode == 52) {
                        bKeyLeftPressed = true;
                    }
                    if (k.gameAction == 5 || k.keyCode == 54) {
                        Log.print(0, "ScreenGame", new StringBuffer().append("RIGHT pKey.iValue=").append(k.keyCode).append(" pKey.iGameAction=").append(k.gameAction).toString());
                        bKeyRightPressed = true;
                    }
                    // The flags reflect only this press, so pressing another key replaces the
                    // previous direction.
                    leftHeld = (bMirroredKeys) ? bKeyRightPressed : bKeyUpPressed;
                    rightHeld = (bMirroredKeys) ? bKeyLeftPressed : bKeyDownPressed;
                    upHeld = (bMirroredKeys) ? bKeyUpPressed : bKeyLeftPressed;
                    downHeld = (bMirroredKeys) ? bKeyDownPressed : bKeyRightPressed;

                    // With no shot in flight, fire starts charging, but only if no shot-type body
                    // remains; a press while a shot flies triggers that shot's ability.
                    if (k.gameAction == 8 || k.keyCode == 53) {
                        if (activeShot2 == null) {
                            if (!toggleZoom()) {
                                System.out.println("bFiring");
                                firing = true;
                            }
                        } else {
                            // a second fire press triggers the special ability of the flying shot
                            Flags info = (Flags) bodyInfo2.get(activeShot2);
                            // The tag of the flying shot is read directly, so activeShot2 is
                            // expected to have a bodyInfo2 entry here.
                            switch (info.type) {
                                // Type 6 is replaced by three type 16 shots started from its
                                // position, with copies of its velocity passed through a(16),
                                // a(13) and a(11), the last two also through the fixed rotations.
                                // Each createShot call makes the new shot activeShot2.
                                case 6: {
                                    a.a.a.a.b_2 rot1 = a.a.a.a.b_2.a(4392264);
                                    a.a.a.a.b_2 rot2 = a.a.a.a.b_2.a(8784529);
                                    world.b(activeShot2);
                                    bodyInfo2.remove(activeShot2);

                                    a.a.a.a.a_2 p = a.a.a.a.a_2.a(0, 0);
                                    a.a.a.a.a_2 v1 = new a.a.a.a.a_2(activeShot2.i());
                                    a.a.a.a.a_2 v2 = new a.a.a.a.a_2(activeShot2.i());
                                    a.a.a.a.a_2 v3 = new a.a.a.a.a_2(activeShot2.i());
                                    v1.a(16);
                                    v2.a(13);
                                    v2 = rot1.a(v2);
                                    v3.a(11);
                                    v3 = rot2.a(v3);

                                    createShot((byte) 16, 14, activeShot2.a(p), v1);
                                    createShot((byte) 16, 14, activeShot2.a(p), v2);
                                    createShot((byte) 16, 14, activeShot2.a(p), v3);
                                }
                                break;
                                // Type 7 is replaced by one type 5 shot whose velocity copy goes
                                // through a(30) and the fixed rotation.
                                case 7: {
                                    a.a.a.a.b_2 rot = a.a.a.a.b_2.a(13176794);
                                    world.b(activeShot2);
                                    bodyInfo2.remove(activeShot2);

                                    a.a.a.a.a_2 p = a.a.a.a.a_2.a(0, 0);
                                    a.a.a.a.a_2 v2 = new a.a.a.a.a_2(activeShot2.i());
                                    v2.a(30);
                                    v2 = rot.a(v2);

                                    createShot((byte) 5, 20, activeShot2.a(p), v2);
                                }
                                break;
                                case 8:
                                    explodeShot();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return;
            }
            // The pause menu handles its own navigation and selection.
            case 4:
                menu.keyPressed(keyEvent);
                ((GameCanvas2) app4).requestRepaint();
                return;
            case 5:
            case 6:
                System.out.println(new StringBuffer().append("keyPressed: ").append(keyEvent.keyCode).toString());
                // On either result panel the right softkey replays the level.
                if (keyEvent.keyCode == GameAction.SOFT_RIGHT) {
                    resetGame();
                    nextState = 3;
                    Transition.close(this);
                } else if (state3 != 5) {
                    menu.keyPressed(keyEvent);
                } else if (keyEvent.keyCode == GameAction.SOFT_LEFT) {
                    // Levels run to 20. Advancing to 21 leaves through state 7, which reports the
                    // game as completed. Otherwise the next level loads and opens on its intro
                    // text when it has one, or straight into play.
                    if (++ResourceManager.currentLevel == 21) {
                        nextState = 7;
                        Transition.close(this);
                    } else {
                        resetGame();
                        nextState = 3;
                        activeShot = TextRenderer.getLevelText(ResourceManager.currentWorld, ResourceManager.currentLevel);
                        if (activeShot != null) {
                            nextState = 2;
                        }
                        Transition.close(this);
                    }
                } else if (state3 == 5) {
                    menu.keyPressed(keyEvent);
                }
                return;
            // The instructions return to the pause menu on the right softkey.
            case 8:
                if (keyEvent.keyCode == GameAction.SOFT_RIGHT) {
                    nextState = 4;
                    Transition.close(this);
                }
                return;
            case 9:
                // In options, the left softkey saves the settings; the right softkey reloads the
                // saved settings, dropping changes, and brings the music back in line with them.
                if (keyEvent.keyCode == GameAction.SOFT_LEFT) {
                    Progress.saveSettings();
                    nextState = 4;
                    Transition.close(this);
                } else if (keyEvent.keyCode == GameAction.SOFT_RIGHT) {
                    Progress.loadSettings();
                    if (Progress.soundEnabled) {
                        if (!SoundManager.isPlaying()) {
                            SoundManager.playMusic();
                        }
                    } else {
                        if (SoundManager.isPlaying()) {
                            SoundManager.stopMusic();
                        }
                    }
                    nextState = 4;
                    Transition.close(this);
                } else {
                    menu.keyPressed(keyEvent);
                    ((GameCanvas2) app4).requestRepaint();
                }
                return;
            // Sound prompt: confirm turns sound on and starts music, the right softkey turns it
            // off, and both go to the pause menu.
            case 10:
                if (keyEvent.keyCode == GameAction.SOFT_LEFT || keyEvent.gameAction == 8
                        || keyEvent.keyCode == 53 || keyEvent.keyCode == 100) {
                    Progress.soundEnabled = true;
                    SoundManager.playMusic();
                    releaseMenuResources2();
                    nextState = 4;
                    Transition.close(this);
                } else if (keyEvent.keyCode == GameAction.SOFT_RIGHT) {
                    Progress.soundEnabled = false;
                    releaseMenuResources2();
                    nextState = 4;
                    Transition.close(this);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Outside play this shows the sound prompt. During play it restores orientation 0 for key
     * devices and builds the pause menu, and with bCreateGame it then replaces that menu with the
     * sound prompt.
     */
    private void pauseGame2(boolean bCreateGame) {
        if (state3 != 3) {
            loadDefaultLevel();
            state3 = 10;
            return;
        }

        Log.enter(50, "ScreenGame", "pauseGame()");
        if (!MyApplication.touchEnabled) {
            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
            resetBonusTimer();

            progressImage4 = null;
            progressDirty3 = true;
            drawMenuBarCoords(false);
        }

        releaseMenuResources2();
        if (bCreateGame) {
            state3 = 4;
            loadDefaultLevel();
            state3 = 10;
        } else {
            state3 = 4;
        }

        Log.exit(50, "ScreenGame", "pauseGame()");
    }

    /**
     * During play, releasing fire launches the queued shot, so the launch power is whatever
     * shotPower reached while the key was held.
     */
    public final void onKeyReleased(KeyEvent keyEvent) {
        switch (state3) {
            case 3: {
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;
                if (keyEvent.gameAction != 8 && keyEvent.keyCode != 53) {
                    return;
                }
                // A release without a charge, with a shot-type body still present, or with an
                // empty queue does nothing.
                if (!firing || toggleZoom() || shotQueue[0] == 0) {
                    return;
                }

                byte shotType = shotQueue[0];
                int power = shotPower / 100;
                // fire along the barrel: from the middle of the rear edge to the middle of the front edge
                a.a.a.a.a_2[] corners = playerBody.e();
                int startX = corners[2].a + (corners[3].a - corners[2].a) / 2;
                int startY = corners[2].b + (corners[3].b - corners[2].b) / 2;
                int endX = corners[1].a + (corners[0].a - corners[1].a) / 2;
                int endY = corners[1].b + (corners[0].b - corners[1].b) / 2;
                // The barrel direction is built from the two edge midpoints of the cannon polygon,
                // then multiplied by power * c.b(14) / 10. Example: shotPower 12000 gives power
                // 120.
                a.a.a.a.a_2 velocity = new a.a.a.a.a_2(startX, startY);
                velocity.b(new a.a.a.a.a_2(endX, endY));
                velocity.a((long) (power * a.a.a.a.c.b(14) / 10));
                // The shot starts five units past the rear midpoint.
                createShot(shotType, 20,
                        a.a.a.a.a_2.a(a.a.a.a.c.c(startX) + 5, a.a.a.a.c.c(startY) + 5),
                        velocity);
                // Shifts the queue forward, e.g. {7, 6, 5, 0, ...} becomes {6, 5, 0, ...}, with
                // the last slot emptied.
                shotQueue[0] = 0;
                for (int i = 0; i < shotQueue.length - 1; i++) {
                    shotQueue[i] = shotQueue[i + 1];
                }
                shotQueue[shotQueue.length - 1] = 0;
                shotPower = 0;
                firing = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns true while any body tagged with type 5 or above exists, which covers shots, split
     * shots and fragments. Callers use it to block firing and to delay the win check.
     */
    private boolean toggleZoom() {
        if (bodies == null) {
            return false;
        }
        for (int i = 0; i < bodyCount; i++) {
            a.a.a.b_2 body = bodies[i];

            if (body == null) {
                continue;
            }
            Flags info = (Flags) bodyInfo2.get(body);

            if (info == null) {
                continue;
            }
            if (info.type < 5) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Every state draws the scene first and then its overlay and softkey labels.
     */
    public final void paint(GraphicsContext g) {
        switch (state3) {
            case 2:
                paint_(g);
                // The intro panel and text are drawn only when the level has text.
                if (activeShot != null) {
                    menu.paint(g);
                    ResourceManager.paintText(g, true);
                }
                ResourceManager.paintLeftSoftkey(g, 3);
                return;
            case 3:
                paint_(g);
                ResourceManager.paintRightSoftkey(g, 7);
                ResourceManager.paintLeftSoftkey(g, 6);
                return;
            case 4:
            case 9:
                paint_(g);
                menu.paint(g);
                ResourceManager.paintLeftSoftkey(g, 0);
                if (state3 == 9) {
                    ResourceManager.paintRightSoftkey(g, 2);
                }
                break;
            case 5:
                paint_(g);
                menu.paint(g);
                ResourceManager.paintRightSoftkey(g, 4);
                ResourceManager.paintLeftSoftkey(g, 3);
                break;
            case 6:
                paint_(g);
                menu.paint(g);
                ResourceManager.paintRightSoftkey(g, 4);
                break;
            case 8:
                paint_(g);
                menu.paint(g);
                ResourceManager.paintText(g, false);
                ResourceManager.paintRightSoftkey(g, 2);
                break;
            case 10:
                paint_(g);
                ResourceManager.paintLeftSoftkey(g, 0);
                ResourceManager.paintRightSoftkey(g, 1);
                menu.paint(g);
                // The prompt text waits until the panel has finished opening.
                if (Transition.state == 0) {
                    ResourceManager.paintText(g, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the scene back to front: background, far decors and layer, near decors and layer,
     * bodies, the fill below ground, ground, finish marker and effects. On top come the power bar,
     * off-screen enemy arrows, top bar, ammo icons, touch buttons and controls. Drawing a layer
     * earlier puts it behind the later ones.
     */
    private void paint_(GraphicsContext g) {
        g.setColor(groundColor);
        g.fillRect(0, 0, g.getWidth(), g.getHeight());

        int scale;
        // An extra vertical shift of a tenth of the scene offset, halved for the near layer, adds
        // vertical parallax.
        scale = getSceneOffsetY() / 10;
        int offset = 0;
        if (!zoomedOut) {
            offset = 50;
        }

        for (int i = farDecors.size() - 1; i >= 0; i--) {
            Sprite anim = (Sprite) farDecors.elementAt(i);
            anim.paint(g, anim.getX() - (cameraX >> SCALE_SHIFT) / 3,
                    anim.getY() - getSceneOffsetY() - scale - offset);
        }

        ResourceManager.farLayer.paint(g, -(cameraX >> SCALE_SHIFT) / 3 - 100, aimOffsetY - offset - getSceneOffsetY() - scale);

        for (int i = nearDecors.size() - 1; i >= 0; i--) {
            Sprite anim = (Sprite) nearDecors.elementAt(i);
            anim.paint(g, anim.getX() - (cameraX >> SCALE_SHIFT) / 2,
                    anim.getY() - getSceneOffsetY() - scale / 2 - offset);
        }

        ResourceManager.nearLayer.paint(g, -(cameraX >> SCALE_SHIFT) / 2 - 100, slingOffsetX - MathUtils.proportion(19, 20, offset) - getSceneOffsetY() - scale / 2);

        // The body list is reloaded each frame because shots are added and removed between paints.
        bodyCount = world.c();
        bodies = world.d();
        g.setColor(0);
        for (int i = 0; i < bodyCount; i++) {
            a.a.a.b_2 body = bodies[i];

            a.a.a.a.a_2 vecBody[] = body.e();
            Flags info = (Flags) bodyInfo2.get(body);

            g.setColor(0xFFFFFF);

            if (info != null) {
                // Type 18 bodies, the explodeShot fragments, are never drawn. Each paint takes 33
                // from their lifetime, and at zero they get health -14, so the next update removes
                // them.
                if (info.type == 18) {
                    info.lifetime -= 33;
                    if (info.lifetime <= 0) {
                        info.health = -14;
                    }
                    continue;
                }

                // destroyed bodies play their explosion animation
                if (info.health < 0) {
                    a.a.a.a.a_2 pos = body.h();
                    // Explosion frames follow the negative health: -1 gives frame 0 and -14 gives
                    // frame 7.
                    int frame = Math.abs(info.health / 2);
                    int x = scaleValue(pos.g());
                    x -= cameraX >> SCALE_SHIFT;
                    x -= ResourceManager.enemySprite.getWidth();
                    int y = scaleValue(pos.h());
                    y -= getSceneOffsetY();
                    y -= ResourceManager.enemySprite.getHeight();
                    Sprite spark = ResourceManager.explosionSprite;
                    // Type 3 bodies show debris matching material 2 or 1, and a missing debris
                    // sprite falls back to the plain explosion.
                    if (info.type == 3) {
                        if (info.material == 2) {
                            spark = ResourceManager.stoneDebrisSprite;
                        }
                        if (info.material == 1) {
                            spark = ResourceManager.woodDebrisSprite;
                        }
                    }
                    if (info.type == 18 || info.type == 16) {
                        spark = ResourceManager.fragmentExplosionSprite;
                    }
                    if (spark == null) {
                        spark = ResourceManager.explosionSprite;
                    }
                    spark.setPosition(x, y);
                    spark.setFrame(frame);
                    spark.paint(g);
                    // Health counts down only during play, so an explosion freezes under a pause
                    // overlay.
                    if (state3 == 3) {
                        info.health--;
                    }
                    continue;
                }
            }

            if (!isBodyVisible(g, body)) {
                continue;
            }

            // Single-vertex bodies are drawn as circles whose radius comes from the shape data.
            if (vecBody.length == 1) {
                int iRadius = scaleValue(a.a.a.a.c.c(body.d().d()[0].b));
                int bodyLocalX = scaleValue(body.h().g()) - (cameraX >> SCALE_SHIFT);
                int bodyLocalY = scaleValue(body.h().h()) - getSceneOffsetY();
                // Everything except a type 4 body is drawn as a filled circle in its material
                // colours.
                if (info == null || info.type != 4) {
                    g.setColor(shotColorB);
                    if (info != null) {
                        if (info.material == 1) {
                            g.setColor(colorOrange);
                        }
                        if (info.material == 3) {
                            g.setColor(bandColorB);
                        }
                        if (info.material == 4) {
                            g.setColor(bandColorA);
                        }
                    }

                    g.fillArc(bodyLocalX - iRadius, bodyLocalY - iRadius, iRadius << 1, iRadius << 1, 0, 360);
                    g.setColor(colorDarkBlue);
                    if (info != null) {
                        if (info.material == 1) {
                            g.setColor(colorPlankRim);
                        }
                        if (info.material == 3) {
                            g.setColor(bandColorC);
                        }
                        if (info.material == 4) {
                            g.setColor(0);
                        }
                    }
                    g.drawArc(bodyLocalX - iRadius, bodyLocalY - iRadius, iRadius << 1, iRadius << 1, 0, 360);
                } else {
                    // enemy: sprite frame follows the body rotation, with a health bar when damaged
                    g.setColor(0xffffff);
                    int iOrientation;
                    // The rotation becomes a sprite frame in 30-degree steps after folding into 0
                    // to 359; for example, 90 gives (360 - 90) / 30 = 9.
                    iOrientation = a.a.a.a.c.a((long) body.g());
                    iOrientation %= 360;
                    if (iOrientation < 0) {
                        iOrientation += 360;
                    }
                    iOrientation = (360 - iOrientation) / 30;

                    ResourceManager.enemySprite.setFrame(iOrientation);
                    ResourceManager.enemySprite.setPosition(bodyLocalX, bodyLocalY);
                    ResourceManager.enemySprite.paint(g);

                    // The health bar appears once an enemy's health differs from 10000, and its
                    // red part is proportional to health against 10000.
                    if (info.health != 10000) {
                        int iBarWidth = ResourceManager.enemySprite.getWidth();
                        int iBarHeight = scaleValue(8);
                        bodyLocalX -= iBarWidth / 2;
                        bodyLocalY -= ResourceManager.enemySprite.getHeight();
                        g.setColor(0x000000);
                        g.fillRect(bodyLocalX, bodyLocalY,
                                iBarWidth, iBarHeight);
                        g.setColor(0xff0000);
                        g.fillRect(bodyLocalX + 1, bodyLocalY + 1,
                                MathUtils.proportion(info.health, 10000, ResourceManager.enemySprite.getWidth() - 2),
                                iBarHeight - 2);
                    }
                }
            } else {
                // Polygon bodies are drawn from their vertices in screen coordinates.
                int iX[] = new int[vecBody.length];
                int iY[] = new int[vecBody.length];
                for (int i2 = 0; i2 < vecBody.length; i2++) {
                    iX[i2] = scaleValue(vecBody[i2].g());
                    iX[i2] -= cameraX >> SCALE_SHIFT;
                    iY[i2] = scaleValue(vecBody[i2].h());
                    iY[i2] -= getSceneOffsetY();
                }
                g.setColor(0xAAAAAA);
                if (info != null) {
                    if (info.material == 1) {
                        g.setColor(colorOrange);
                        g.fillPolygon(iX, iY);
                        g.setColor(colorPlankRim);
                        g.drawPolygon(iX, iY);
                    } else if (info.material == 3) {
                        g.setColor(bandColorB);
                        g.fillPolygon(iX, iY);
                        g.setColor(bandColorC);
                        g.drawPolygon(iX, iY);
                    } else if (info.material == 4) {
                        g.setColor(bandColorA);
                        g.fillPolygon(iX, iY);
                        g.setColor(0);
                        g.drawPolygon(iX, iY);

                        // The cannon uses the zoom sprite when zoomed in, else the plain cannon
                        // sprite, else the animated parts.
                        if (body == playerBody) {
                            g.setColor(0xffffff);
                            int iX1 = scaleValue(cannonX) - (cameraX >> SCALE_SHIFT);
                            int iY1 = scaleValue(cannonY) - getSceneOffsetY();

                            if (!zoomedOut && ResourceManager.cannonZoomSprite != null) {
                                ResourceManager.cannonZoomSprite.setPosition(iX1, iY1);
                                ResourceManager.cannonZoomSprite.paint(g);
                            } else if (ResourceManager.cannonSprite != null) {
                                ResourceManager.cannonSprite.setPosition(iX1, iY1);
                                ResourceManager.cannonSprite.paint(g);
                                effects.paint(g, 1, (cameraX >> SCALE_SHIFT) + cameraOffsetX, getSceneOffsetY() + cameraMinX2);
                            } else {
                                // idle pause, then a short animation cycle before the next pause
                                if (cannonIdleTimer > 0) {
                                    // The idle pause shows frame 0. Afterwards the frame 2 - |f -
                                    // 14| / 5 rises from 0 at f 0 to 2 at f 14 and back to 0 at f
                                    // 28.
                                    cannonIdleTimer--;
                                    if (cannonIdleTimer <= 0) {
                                        cannonAnimFrame = 0;
                                    }
                                    ResourceManager.cannonAnimSprite.setFrame(0);
                                } else {
                                    ResourceManager.cannonAnimSprite.setFrame(2 - Math.abs(cannonAnimFrame - 14) / 5);
                                    if (cannonAnimFrame < 28) {
                                        cannonAnimFrame++;
                                    } else {
                                        resetGame2();
                                    }
                                }

                                ResourceManager.cannonAnimSprite.setPosition(iX1, iY1);
                                ResourceManager.cannonAnimSprite.paint(g);
                                effects.paint(g, 1, (cameraX >> SCALE_SHIFT) + cameraOffsetX, getSceneOffsetY() + cameraMinX2);

                                // Time modulo 9 divided by 3 cycles the rear and base sprites
                                // through frames 0, 1 and 2.
                                ResourceManager.cannonRearSprite.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
                                ResourceManager.cannonRearSprite.setPosition(iX1 - hudY, iY1 + ResourceManager.cannonAnimSprite.getHeight() + hudOffsetX);
                                ResourceManager.cannonRearSprite.paint(g);

                                ResourceManager.cannonBaseSprite.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
                                ResourceManager.cannonBaseSprite.setPosition(iX1, iY1 + ResourceManager.cannonAnimSprite.getHeight());
                                ResourceManager.cannonBaseSprite.paint(g);
                            }
                        }
                    } else {
                        g.setColor(shotColorB);
                        g.fillPolygon(iX, iY);
                        g.setColor(colorDarkBlue);
                        g.drawPolygon(iX, iY);
                    }
                }
            }
        }

        // The area below the ground line is painted over the bodies before the ground layer.
        g.setColor(skyColor);
        g.fillRect(0, groundTopY - getSceneOffsetY(), g.getWidth(), g.getHeight());

        ResourceManager.groundLayer.paint(g, -(cameraX >> SCALE_SHIFT) - groundOffsetX, groundOffsetY - getSceneOffsetY());

        ResourceManager.finishSprite.setPosition((scaleValue(cameraVelocityX) >> SCALE_SHIFT) - (cameraX >> SCALE_SHIFT) + g.getWidth(), groundTopY - getSceneOffsetY());

        ResourceManager.finishSprite.paint(g);

        effects.paint(g, 4, cameraX >> SCALE_SHIFT, getSceneOffsetY());

        // launch power bar
        int iProgressAmount = (shotPower << 8) / LAUNCH_POWER_MAX * ResourceManager.screenWidth >> 8;
        int iProgressY = progressImage4.getHeight();
        int iProgressHeight = groundLevel;
        int iProgressHalfHeight = iProgressHeight / 2;
        int iBarWidth = ResourceManager.screenWidth / 10;

        g.setColor(0xFF4900);
        g.fillRect(0,
                iProgressY,
                iProgressAmount, iProgressHalfHeight);
        g.setColor(0xAD3D00);
        g.fillRect(0,
                iProgressY + iProgressHalfHeight, iProgressAmount, iProgressHalfHeight);

        g.setColor(0x221110);
        // Tick marks divide the bar into tenths of the screen width.
        for (int iBar = 0; iBar < ResourceManager.screenWidth;
                iBar += iBarWidth) {
            g.drawLine(iBar, iProgressY, iBar, iProgressY + iProgressHeight);
        }

        g.getGraphics().setStrokeStyle(1);

        {
            int x1 = 0;
            int y1 = iProgressY + iProgressHeight;
            int x2 = ResourceManager.screenWidth;
            int y2 = iProgressY + iProgressHeight;
            g.drawLine(x1, y1, x2, y2);
        }

        g.getGraphics().setStrokeStyle(0);

        // arrows at the screen edge pointing to enemies out of view
        for (int i = enemies.size() - 1; i >= 0; i--) {
            // Enemies out of view get a red arrow clamped to the screen edge. A position above the
            // view is drawn at y 20, and the arrow shape depends on which edges were crossed.
            a.a.a.b_2 body = (a.a.a.b_2) enemies.elementAt(i);
            if (isBodyVisible(g, body)) {
                continue;
            }
            int x, y;

            boolean ltx, rtx, uty, dty;

            ltx = false;
            rtx = false;
            uty = false;
            dty = false;

            x = scaleValue(body.h().g()) - (cameraX >> SCALE_SHIFT);
            y = scaleValue(body.h().h());
            y -= getSceneOffsetY();
            if (x < 0) {
                x = 0;
                ltx = true;
            }
            if (x > ResourceManager.screenWidth) {
                x = g.getWidth();
                rtx = true;
            }
            if (y < 0) {
                y = 20;
                uty = true;
            }
            if (y > ResourceManager.screenHeight) {
                y = ResourceManager.screenHeight;
                dty = true;
            }
            g.setColor(0xff0000);
            if (ltx) {
                if (uty) {
                    g.fillTriangle(x, y,
                            x + 8, y,
                            x + 8, y + 8);
                } else if (dty) {
                    g.fillTriangle(x, y,
                            x, y - 8,
                            x + 8, y);
                } else {
                    g.fillTriangle(x, y,
                            x + 8, y - 8,
                            x + 8, y + 8);
                }
            } else if (rtx) {
                if (uty) {
                    g.fillTriangle(x, y,
                            x, y + 8,
                            x - 8, y);
                } else if (dty) {
                    g.fillTriangle(x, y - 8,
                            x, y,
                            x - 8, y);
                } else {
                    g.fillTriangle(x - 8, y - 8,
                            x, y,
                            x - 8, y + 8);
                }
            } else {
                if (uty) {
                    g.fillTriangle(x - 8, y + 8,
                            x, y, x + 8, y + 8);
                } else if (dty) {
                    g.fillTriangle(x - 8, y - 8,
                            x + 8, y - 8,
                            x, y);
                }
            }
        }
        // Redraws the top bar only if marked dirty, then copies it to the screen.
        drawMenuBarCoords(false);
        progressImage4.paint(g, 0, 0);

        {
            int i;
            // Ammo icons stop at the first empty slot, and the frame is the shot type minus 5.
            int iQuadWidth = ResourceManager.ammoSprite.getWidth();
            int iQuadHeight = progressImage4.getHeight() + groundLevel + 2;
            int x = 1;
            for (i = 0; i < shotQueue.length; i++) {
                if (shotQueue[i] == 0) {
                    break;
                }
                ResourceManager.ammoSprite.setFrame(shotQueue[i] - 5);
                ResourceManager.ammoSprite.setPosition(x, iQuadHeight);
                ResourceManager.ammoSprite.paint(g);
                x += iQuadWidth + 1;
            }
            menuY = iQuadHeight + (ResourceManager.ammoSprite.getHeight() + 1);
        }

        {
            if (state3 == 3 && MyApplication.touchEnabled) {
                // The turn buttons use their alternate frame at the -60 and -13 limits, and the
                // middle button blinks while a shot of type 6 to 18 is flying.
                ResourceManager.touchButtonSprite.setFrame((aimAngle3 > -60) ? (0) : (1));
                int ix, iy;
                ix = 1;
                iy = menuY;
                ResourceManager.touchButtonSprite.setPosition(ix, iy);
                ResourceManager.touchButtonSprite.paint(g);

                ix += ResourceManager.touchButtonSprite.getWidth() + 1;
                if (activeShot2 != null) {
                    Flags info = (Flags) bodyInfo2.get(activeShot2);
                    if (info.type >= 6 && info.type <= 18) {
                        ResourceManager.touchButtonSprite.setFrame((GameCanvas2.getTime() % 4L < 2L) ? (5) : (4));
                    } else {
                        ResourceManager.touchButtonSprite.setFrame(5);
                    }
                } else {
                    ResourceManager.touchButtonSprite.setFrame((toggleZoom()) ? (5) : (4));
                }
                ResourceManager.touchButtonSprite.setPosition(ix, iy);
                ResourceManager.touchButtonSprite.paint(g);

                ix += ResourceManager.touchButtonSprite.getWidth() + 1;
                ResourceManager.touchButtonSprite.setFrame((aimAngle3 < -13) ? (2) : (3));
                ResourceManager.touchButtonSprite.setPosition(ix, iy);
                ResourceManager.touchButtonSprite.paint(g);
            }
        }

        // The bottom controls are drawn only during play.
        if (state3 != 3) {
            return;
        }

        int pbx, pby;
        int pbw = ResourceManager.controlButtonSprite.getWidth(), pbh = ResourceManager.controlButtonSprite.getHeight();
        pbx = ResourceManager.controlsX;
        pby = ResourceManager.screenHeight - pbh;
        int iCenterX = pbx + pbw / 2;

        if (state3 != 3) {
            return;
        }
        g.setClip(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
        ResourceManager.controlButtonSprite.setFrame(2);
        ResourceManager.controlButtonSprite.setPosition(iCenterX - pbw, pby);
        ResourceManager.controlButtonSprite.paint(g);

        if (!MyApplication.touchEnabled) {
            ResourceManager.keyHintSprite.setFrame(10);
            ResourceManager.keyHintSprite.setPosition(iCenterX - pbw, pby + pbh - ResourceManager.keyHintSprite.getHeight());
            ResourceManager.keyHintSprite.paint(g);
        }

        if (MyApplication.touchEnabled) {
            ResourceManager.arrowButtonSprite.setPosition(iCenterX - pbw * 2, pby);
            ResourceManager.arrowButtonSprite.setFlipped(false);
            ResourceManager.arrowButtonSprite.paint(g);
            ResourceManager.arrowButtonSprite.setPosition(iCenterX + pbw, pby);
            ResourceManager.arrowButtonSprite.setFlipped(true);
            ResourceManager.arrowButtonSprite.paint(g);
        }
    }

    /**
     * Converts a tap into a simulated key press or a direct action, depending on the state; taps
     * are ignored during a transition.
     */
    public final void pressedLeftButton(int x, int y) {
        if (Transition.state != 0) {
            return;
        }

        GameAction pKey = GameCanvas2.getInstance().getDevice().getKeys();
        switch (state3) {
            case 2:
            case 8:
            case 10: {
                if (state3 != 2 && state3 != 10) {
                    // If touch became available after the instructions were built, the first tap
                    // rebuilds them.
                    if (state3 == 8 && !pointerWasEnabled && MyApplication.touchEnabled) {
                        releaseGameSetResources2();
                        return;
                    }
                } else if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_LEFT);
                    return;
                }
                if (ResourceManager.isRightSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_RIGHT);
                    return;
                }

                // Scroll arrows accept taps within two arrow widths of scrollArrowX and two arrow
                // heights starting half a height above each arrow's y; with a 16-pixel arrow, the
                // up region spans scrollUpY - 8 to scrollUpY + 24.
                int iButtonWidth = ResourceManager.scrollArrowSprite.getWidth() << 1;
                if (Math.abs(x - ResourceManager.scrollArrowX) > iButtonWidth) {
                    return;
                }
                int iHalfHeight = ResourceManager.scrollArrowSprite.getHeight() / 2;
                if (y >= ResourceManager.scrollUpY - iHalfHeight && y <= ResourceManager.scrollUpY + iHalfHeight * 3) {
                    pKey.press(50);
                    ((GameCanvas2) app4).requestRepaint();
                    return;
                }
                if (y >= ResourceManager.scrollDownY - iHalfHeight && y <= ResourceManager.scrollDownY + iHalfHeight * 3) {
                    pKey.press(56);
                    ((GameCanvas2) app4).requestRepaint();
                    return;
                }
                break;
            }
            case 3: {
                if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_LEFT);
                    return;
                }
                if (ResourceManager.isRightSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_RIGHT);
                    return;
                }

                boolean bMirroredKeys = (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1);
                // The touch row is split into columns one sprite height plus one pixel wide; with
                // height 24, x up to 25 turns up, up to 50 fires and up to 75 turns down, mirrored
                // in orientation 1.
                if (y >= menuY && y <= menuY + ResourceManager.touchButtonSprite.getHeight()) {
                    int iButtonWidth = ResourceManager.touchButtonSprite.getHeight() + 1;
                    if (x <= iButtonWidth) {
                        pKey.press((bMirroredKeys) ? (54) : (50));
                        return;
                    }
                    if (x <= iButtonWidth * 2) {
                        pKey.press(53);
                        return;
                    }
                    if (x <= iButtonWidth * 3) {
                        pKey.press((bMirroredKeys) ? (52) : (56));
                        return;
                    }
                }

                // Bottom bar regions relative to controlsX: the first presses left, the second
                // toggles the camera return, the third does nothing and the fourth presses right.
                int pbw = ResourceManager.controlButtonSprite.getWidth(), pbh = ResourceManager.controlButtonSprite.getHeight();
                int pbx = ResourceManager.controlsX;
                if (y < ResourceManager.screenHeight - pbh) {
                    return;
                }
                if (x >= pbx - pbw * 2 && x < pbx - pbw) {
                    pKey.press((bMirroredKeys) ? (50) : (52));
                    return;
                }
                if (x >= pbx - pbw && x < pbx) {
                    cameraLocked = !cameraLocked;
                    return;
                }
                if (x >= pbx && x < pbx + pbw) {
                    return;
                }
                if (x >= pbx + pbw && x < pbx + pbw * 2) {
                    pKey.press((bMirroredKeys) ? (56) : (54));
                    return;
                }
                break;
            }
            case 4:
            case 9: {
                if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                    ((GameCanvas2) app4).getDevice().getKeys().press(GameAction.SOFT_LEFT);
                    return;
                }
                if (ResourceManager.isRightSoftkeyHit(x, y)) {
                    ((GameCanvas2) app4).getDevice().getKeys().press(GameAction.SOFT_RIGHT);
                    return;
                }
                // A tap anywhere in the first item's rectangle activates the currently selected
                // item.
                if (this.menu.getItem(0).contains(x, y)) {
                    onMenuAction(this.menu.getSelectedIndex());
                    return;
                }

                int iButtonWidth = ResourceManager.scrollArrowSprite.getWidth() << 1;
                if (Math.abs(x - ResourceManager.scrollArrowX) > iButtonWidth) {
                    return;
                }
                int iHalfHeight = ResourceManager.scrollArrowSprite.getHeight() / 2;
                if (y >= ResourceManager.scrollUpY - iHalfHeight && y <= ResourceManager.scrollUpY + iHalfHeight * 3) {
                    menu.scrollUp();
                    return;
                }
                if (y >= ResourceManager.scrollDownY - iHalfHeight && y <= ResourceManager.scrollDownY + iHalfHeight * 3) {
                    menu.scrollDown();
                    return;
                }
                break;
            }
            case 5:
            case 6:
                if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_LEFT);
                    return;
                }
                if (ResourceManager.isRightSoftkeyHit(x, y)) {
                    pKey.press(GameAction.SOFT_RIGHT);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases both softkeys and key codes 49 to 56 so no key stays held across a screen change.
     */
    public final void loadInitialResources2() {
        GameAction pKey = GameCanvas2.getInstance().getDevice().getKeys();
        pKey.release((GameAction.SOFT_LEFT));
        pKey.release((GameAction.SOFT_RIGHT));
        pKey.release((49));
        pKey.release((50));
        pKey.release((51));
        pKey.release((52));
        pKey.release((53));
        pKey.release((54));
        pKey.release((55));
        pKey.release((56));
    }

    /**
     * Multiplies before dividing to keep precision; at scale 500, an input of 200 gives 100. The
     * product must fit in an int.
     */
    public final int scaleValue(int iValue) {
        return iValue * scale4 / 1000;
    }

    /**
     * Example: cameraY -688 gives -43; in orientation 1 on a 240x320 screen it adds (240 - 320) *
     * 1, giving -123. A 480x360 screen adds 80.
     */
    private int getSceneOffsetY() {
        int iRes = cameraY >> SCALE_SHIFT;
        int iShift = (zoomedOut) ? (1) : (2);
        if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1) {
            iRes += (ResourceManager.screenWidth - ResourceManager.screenHeight) * iShift;
        }

        if (ResourceManager.screenWidth == 480
                && ResourceManager.screenHeight == 360) {
            iRes += 80;
        }
        if (!zoomedOut) {
            iRes -= 7;
        }

        return iRes;
    }

    /**
     * The vertical limit doubles when not zoomed out.
     */
    private int cameraScreenOffset() {
        int iRes = cameraX2;
        if (!zoomedOut) {
            iRes <<= 1;
        }

        return iRes;
    }

    /**
     * Creates a shot body at vecPos with vecVelocity and fixed shape parameters, makes it
     * activeShot2 with health 3000, and tags it with iOwner and material 2. It also makes a joint
     * for it stored in aimJoint; each call replaces both references.
     */
    private void createShot(byte iOwner, int iPower, a.a.a.a.a_2 vecPos, a.a.a.a.a_2 vecVelocity) {
        System.out.println(new StringBuffer().append("vecAcceleration[").append(vecVelocity.g()).append(", ").append(vecVelocity.h()).toString());

        a.a.a.k shape = a.a.a.k.a(iPower / 2);
        shape.f(50);
        shape.d(60);
        shape.b(70);

        a.a.a.b_2 b = new a.a.a.b_2(vecPos, shape, true);
        b.b(vecVelocity);
        b.a(false);
        world.a(b);
        activeShot2 = b;
        activeShot2.a(2);

        Flags info = new Flags(this, "Shot", iOwner, (byte) 2);
        info.health = 3000;
        bodyInfo2.put(b, info);

        aimJoint = a.a.a.h.a(activeShot2, null,
                4, 1, 1, 1, 1);
        world.b(aimJoint);
    }

    private void explodeShot() {
        Flags info = (Flags) bodyInfo2.get(activeShot2);
        if (info != null) {
            info.health = -1;
        }

        // The local copy is needed because each createShot below overwrites activeShot2.
        a.a.a.b_2 shot = activeShot2;
        a.a.a.a.a_2 p = a.a.a.a.a_2.a(0, 0);
        a.a.a.a.a_2 pos = activeShot2.a(p);
        // Twenty fragments of type 18 leave from the same point, each turned by one more twentieth
        // of the fixed constant.
        for (int i = 0; i < 20; i++) {
            a.a.a.a.b_2 r = a.a.a.a.b_2.a(105414356 / 20 * i);
            a.a.a.a.a_2 v = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);
            v.a(20);
            createShot((byte) 18, 20, pos, r.a(v));
        }

        world.b(shot);
        bodyInfo2.remove(shot);
        activeShot2 = null;
    }

    /**
     * Rebuilds the level: a new world with ground and cannon, then bodies, decors, score reference
     * and shot queue from the level file, and finally resets the camera and input. The state is
     * parked at 0 while it runs and restored at the end.
     */
    private void resetGame() {
        Log.enter(100, "ScreenGame", "resetGame()");
        int previousState = this.state3;
        this.state3 = 0;
        MyApplication.levelLoading = true;
        shotTimer = 2000L;
        int orientation = GameCanvas2.getInstance().getDevice().getScreen().getOrientation();
        levelScore3 = 0;
        progressDirty3 = true;
        resetGame2();
        // Loading uses the layout for orientation 1, and the saved orientation is restored
        // afterwards.
        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(1);
        resetBonusTimer();

        int level = ResourceManager.currentLevel;
        Log.enter(100, "ScreenGame", "loadLevel()");
        ResourceLoader loader = GameCanvas2.getInstance().getDevice().getResourceLoader();
        StringBuffer buffer = new StringBuffer();
        // For world 2, level 5 the resource is "/s2l5.dat".
        buffer.append("/s");
        buffer.append(ResourceManager.currentWorld);
        buffer.append("l");
        buffer.append(level);
        buffer.append(".dat");
        String fileName = buffer.toString();
        enemies.removeAllElements();
        world = new a.a.a.c();
        world.a(100);
        a.a.a.e ground = new a.a.a.e();
        ground.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short) 1);
        world.a(ground);
        ground.d().b(100);
        effects.particleConfig = ParticleConfig.create(195);
        effects.reset();
        // resetBonusTimer above set colorPink to 160, so ambient and scale4 become 500.
        ambient = colorPink * 1000 / 320;
        System.out.println(new StringBuffer().append("setScale(").append(1000).append(")").toString());
        scale4 = ambient * 1000 / 1000;
        groundTopY = scaleValue(200);
        groundOffsetX = 100;
        groundOffsetY = scaleValue(190);
        ResourceManager.enemySprite.setScale(1000, 1000);
        if (ResourceManager.cannonSprite != null && ResourceManager.cannonZoomSprite == null) {
            ResourceManager.cannonSprite.setScale(1000, 1000);
        }
        ResourceManager.explosionSprite.setScale(1000, 1000);
        ResourceManager.fragmentExplosionSprite.setScale(1000, 1000);
        ResourceManager.woodDebrisSprite.setScale(1000, 1000);
        ResourceManager.stoneDebrisSprite.setScale(1000, 1000);
        ResourceManager.finishSprite.setScale(1000, 1000);
        ResourceManager.groundLayer.setScale(1000, 1000);
        activeShot2 = null;
        System.gc();

        // player cannon
        a.a.a.k cannonShape = a.a.a.k.a(53, 25);
        // The cannon body starts at (26, 172) with aimAngle3. Its tag carries material 4, and
        // paint_ draws the cannon sprites inside that material branch.
        cannonShape.f(1000);
        cannonShape.d(0);
        cannonShape.b(0);
        cannonX = 0 - hudOffsetY;
        cannonY = 160 - aimOffsetX;
        aimAngle3 = -45;
        a.a.a.b_2 cannon = new a.a.a.b_2(a.a.a.a.a_2.a(26, 172), cannonShape, true);
        cannon.c(false);
        cannon.c(aimAngle3);
        world.a(cannon);
        playerBody = cannon;
        bodyInfo2.put(cannon, new Flags(this, "Player canon", (byte) 2, (byte) 4));
        // Contacts reported for this world come back through a(h, Object).
        world.a(this);

        // Without the file the level holds only ground and cannon, while decors, maxLevelScore2
        // and shotQueue keep their earlier values.
        if (!ResourceLoader.exists(fileName)) {
            System.out.println(new StringBuffer().append("loadLevel(\"").append(fileName).append("\") : file not found").toString());
        } else {
            DataReader in = loader.open(fileName);
            // The reads are sequential, so the file must follow this order: a body count byte;
            // then for each body a type byte, a material byte, a health short, a vertex count
            // byte, x and y ints per vertex, three shape ints, the dynamic and rotatable booleans,
            // and rotation, x and y ints.
            bodyCount = in.readByte();
            System.out.println(new StringBuffer().append("iDrawBodyCount: ").append(bodyCount).toString());
            for (int i = 0; i < bodyCount; i++) {
                byte type = in.readByte();
                byte material = in.readByte();
                short health = in.readShort();
                Flags info = new Flags(this, "", type, material);
                info.health = health;
                byte vertexCount = in.readByte();
                a.a.a.a.a_2[] vertices = new a.a.a.a.a_2[vertexCount];
                for (int j = 0; j < vertices.length; j++) {
                    vertices[j] = new a.a.a.a.a_2();
                    vertices[j].a = in.readInt();
                    vertices[j].b = in.readInt();
                }
                a.a.a.k shape = new a.a.a.k(vertices);
                shape.e(in.readInt());
                shape.c(in.readInt());
                shape.g(in.readInt());
                shape.c();
                boolean dynamic = in.readBoolean();
                boolean rotatable = in.readBoolean();
                int rotation = in.readInt();
                int posX = in.readInt();
                int posY = in.readInt();
                a.a.a.b_2 body = new a.a.a.b_2(new a.a.a.a.a_2(posX, posY), shape, dynamic);
                body.b(rotation);
                body.a(rotatable);
                world.a(body);
                bodyInfo2.put(body, info);
                if (type == 4) {
                    enemies.addElement(body);
                }
            }
            Log.print(100, "ScreenGame", "loading decors)");
            // Each decor block is a count byte followed by, for each decor, a name string, x and y
            // ints and a mirrored flag; an image that fails to load is skipped after its fields
            // are read.
            farDecors.removeAllElements();
            byte farCount = in.readByte();
            for (int i = 0; i < farCount; i++) {
                ImageBuffer image = ResourceManager.loadDecorImage(0, in.readString());
                int decorX = in.readInt();
                int decorY = in.readInt();
                boolean mirrored = in.readBoolean();
                if (image != null) {
                    Sprite decor = new Sprite(image, 1, 1);
                    decor.setRefPixel(decor.getWidth() / 2, decor.getHeight() / 2);
                    decor.setMirrored(mirrored);
                    decor.setPosition(decorX, decorY);
                    farDecors.addElement(decor);
                }
            }
            nearDecors.removeAllElements();
            byte nearCount = in.readByte();
            for (int i = 0; i < nearCount; i++) {
                ImageBuffer image = ResourceManager.loadDecorImage(1, in.readString());
                int decorX = in.readInt();
                int decorY = in.readInt();
                boolean mirrored = in.readBoolean();
                if (image != null) {
                    Sprite decor = new Sprite(image, 1, 1);
                    decor.setRefPixel(decor.getWidth() / 2, decor.getHeight() / 2);
                    decor.setMirrored(mirrored);
                    decor.setPosition(decorX, decorY);
                    nearDecors.addElement(decor);
                }
            }
            maxLevelScore2 = in.readInt();
            System.out.println(new StringBuffer().append("iMaxLevelScore: ").append(maxLevelScore2).toString());
            // The shot bytes fill the queue from the last slot to the first, so the last byte read
            // becomes the first shot.
            for (int i = shotQueue.length - 1; i >= 0; i--) {
                shotQueue[i] = in.readByte();
                System.out.println(new StringBuffer().append("abLevelShots[").append(i).append("]: ").append(shotQueue[i]).toString());
            }
            in.close();
            System.gc();
            Log.exit(100, "ScreenGame", "loadLevel()");
        }
        // Joints for the enemies are created after all bodies exist.
        calculateResolutionVars3();
        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(orientation);
        resetBonusTimer();
        // The camera starts at the left limit and the vertical start, and all input and charge is
        // cleared.
        cameraX = scale2;
        cameraY = cameraX2;
        firing = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        shotPower = 0;
        if (!zoomedOut) {
            zoomedOut = true;
        }
        MyApplication.levelLoading = false;
        progressDirty3 = true;
        drawMenuBarCoords(false);
        // Restores the state saved at entry, so a reset started from a menu state returns there.
        this.state3 = previousState;
        Log.exit(100, "ScreenGame", "resetGame()");
    }

    /**
     * The idle pause is 70 plus 20 times MathUtils.random(5) paint frames.
     */
    private void resetGame2() {
        cannonIdleTimer = ((MathUtils.random(5) * 20) + 70);
    }

    /**
     * Recomputes the shared layout and sets this screen's HUD, layer and camera offsets, with
     * world-specific near and far layer heights. It also resets cameraY to its start.
     */
    private void resetBonusTimer() {
        Log.enter(100, "ScreenGame", "calculateResolutionVars()");

        ResourceManager.calculateLayout();

        hudOffsetY = 10;
        aimOffsetX = 46;
        cameraOffsetX = 3;
        cameraMinX2 = 1;
        hudY = 8;
        hudOffsetX = 3;
        slingOffsetY = 2;
        cameraMaxX = 1;
        groundLevel = 3;
        groundBaseY = 2;
        aimOffsetY2 = 1;
        colorPink = 160;
        scale2 = -176;
        cameraX2 = -688;
        aimOffsetY = 35;
        slingOffsetX = 30;
        if (ResourceManager.currentWorld == 2) {
            slingOffsetX = 10;
        }
        if (ResourceManager.currentWorld == 3) {
            aimOffsetY = 30;
            slingOffsetX = 20;
        }

        cameraY = cameraX2;
        Log.print(100, "ScreenGame", new StringBuffer().append("iSceneOffsetYMax = ").append(cameraX2 >> SCALE_SHIFT).toString());
        Log.exit(100, "ScreenGame", "calculateResolutionVars()");
    }

    /**
     * Redraws the cached top bar: tiled background with end caps, the score padded to six digits
     * (1234 becomes "001234") at the right, and up to three stars at the left. Here a ratio of 0
     * draws no stars.
     */
    private void drawMenuBarCoords(boolean force) {
        if (!progressDirty3) {
            return;
        }
        Log.enter(100, "ScreenGame", "updateProgressImage()");
        if (progressImage4 == null) {
            progressImage4 = new ImageBuffer(ResourceManager.screenWidth, ResourceManager.progressBarSprite.getHeight());
        }
        System.out.println("updateProgressImage()");
        GraphicsContext g = progressImage4.getGraphics();
        g.setClip(0, 0, g.getWidth(), g.getHeight());
        int iTileWidth = ResourceManager.progressBarSprite.getWidth();
        ResourceManager.progressBarSprite.setFrame(1);
        for (int x = 0; x < ResourceManager.screenWidth; x += iTileWidth) {
            ResourceManager.progressBarSprite.setPosition(x, 0);
            ResourceManager.progressBarSprite.paint(g);
        }
        ResourceManager.progressBarSprite.setFrame(0);
        ResourceManager.progressBarSprite.setPosition(0, 0);
        ResourceManager.progressBarSprite.paint(g);
        ResourceManager.progressBarSprite.setFrame(2);
        ResourceManager.progressBarSprite.setPosition(ResourceManager.screenWidth - iTileWidth, 0);
        ResourceManager.progressBarSprite.paint(g);

        // score padded to six digits
        StringBuffer buffer = new StringBuffer();
        buffer.append(levelScore3);
        while (buffer.length() < 6) {
            buffer.insert(0, '0');
        }
        int iTextWidth = TextRenderer.getTextWidth(buffer.toString());
        // In orientation 1 the score moves left by one control button width.
        if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1) {
            iTextWidth += ResourceManager.controlButtonSprite.getWidth();
        }
        TextRenderer.drawText(g, g.getWidth() - iTextWidth - slingOffsetY, cameraMaxX, buffer.toString());

        int iStarX = groundBaseY;
        int iStarY = aimOffsetY2;
        int iStarCount = MathUtils.ratio(levelScore3, maxLevelScore2, 3);
        if (iStarCount < 0) {
            iStarCount = 3;
        }
        if (iStarCount > 3) {
            iStarCount = 3;
        }
        for (int i = 0; i < iStarCount; i++) {
            ResourceManager.starImage.paint(g, iStarX, iStarY);
            iStarX += ResourceManager.starImage.getWidth();
        }
        progressDirty3 = false;
        Log.exit(100, "ScreenGame", "updateProgressImage()");
    }

    private void calculateResolutionVars3() {
        Log.enter(100, "ScreenGame", "createContactsForEnemies()");

        // Each enemy gets a joint made with the same parameters that createShot uses.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            a.a.a.b_2 body = (a.a.a.b_2) enemies.elementAt(i);
            a.a.a.h con = a.a.a.h.a(body, null, 4, 1, 1, 1, 1);
            world.b(con);
        }

        Log.exit(100, "ScreenGame", "createContactsForEnemies()");
    }

    /**
     * A bounding-radius test against the view: the body is visible unless it lies wholly beyond
     * one of the four edges.
     */
    private boolean isBodyVisible(GraphicsContext g, a.a.a.b_2 body) {
        a.a.a.a.a_2 pos = body.h();
        int x = scaleValue(pos.g());
        int y = scaleValue(pos.h());
        int iRadius = scaleValue(a.a.a.a.c.c(body.d().e()));

        if (x + iRadius < (cameraX >> SCALE_SHIFT)) {
            return false;
        }
        if (y + iRadius < getSceneOffsetY()) {
            return false;
        }

        if (x - iRadius > (cameraX >> SCALE_SHIFT) + g.getWidth()) {
            return false;
        }

        if (y - iRadius > getSceneOffsetY() + g.getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Applies a hit to a tagged, live body. A hit above 600 spawns debris, and material 2 divides
     * the hit by 3 and material 3 by 5. Each hit scores a tenth of the reduced value, and killing
     * an enemy adds 5000; for example, 900 on stone becomes 300 and scores 30.
     */
    private void damageBody(a.a.a.b_2 body, int relativeSpeed) {
        Flags info = (Flags) bodyInfo2.get(body);

        if (info == null) {
            return;
        }

        if (info.health < 0) {
            return;
        }

        int x = body.h().g(), y = body.h().h();

        // hard hits spawn debris; stone and the third material absorb part of the impact
        if (relativeSpeed > 600) {
            switch (info.material) {
                case 1:
                    effects.spawn(x, y, colorOrange);
                    break;
                case 2:
                    relativeSpeed /= 3;
                    effects.spawn(x, y, shotColorB);
                    break;
                case 3:
                    relativeSpeed /= 5;
                    effects.spawn(x, y, bandColorB);
                    break;
                default:
                    break;
            }
        }

        SoundManager.vibrate(relativeSpeed / 8);

        info.health -= relativeSpeed;

        int points = relativeSpeed / 10;
        // At zero health the body is marked -1 for its explosion, flagged through c(false) and
        // b(false), and, if it is an enemy, removed from enemies.
        if (info.health <= 0) {
            info.health = -1;
            if (body == activeShot2) {
                activeShot2 = null;
            }
            body.c(false);
            body.b(false);
            if (info.type == 4) {
                points += 5000;
                enemies.removeElement(body);
            }
        }
        levelScore3 += points;
        progressDirty3 = true;
    }

    /**
     * A type 8 shot that is still activeShot2 after damageBody, that is, one that survived the
     * hit, explodes into fragments.
     */
    private void onBodyDestroyed(a.a.a.b_2 body) {
        if (body != activeShot2) {
            return;
        }
        Flags info = (Flags) bodyInfo2.get(body);
        if (info == null) {
            return;
        }
        if (info.type == 8) {
            explodeShot();
        }
    }

    /**
     * Contact handler: ignores contacts with the cannon, relative speeds under 500, and pairs
     * where both bodies' values are under 12. Otherwise it damages both bodies and then checks
     * each for the type 8 explosion.
     */
    public final void a(a.a.a.h pConstraint, Object pData) {
        a.a.a.d pContactEvent = (a.a.a.d) pData;
        a.a.a.b_2 b1 = pContactEvent.d(), b2 = pContactEvent.e();
        if (b1 == playerBody || b2 == playerBody) {
            return;
        }

        int iRelativeSpeed = a.a.a.a.c.c(pContactEvent.i());
        if (iRelativeSpeed < 500) {
            return;
        }

        a.a.a.a.a_2 vel = b1.i();
        a.a.a.a.a_2 vel2 = b2.i();
        int speed1 = a.a.a.a.c.c(vel.d()), speed2 = a.a.a.a.c.c(vel2.d());
        if (speed1 < 12 && speed2 < 12) {
            return;
        }
        damageBody(b1, iRelativeSpeed);
        damageBody(b2, iRelativeSpeed);
        onBodyDestroyed(b1);
        onBodyDestroyed(b2);
    }

    /**
     * Runs a selected item. In the pause menu each index sets its own nextState, with restart
     * reloading the level first; in options, even indices toggle sound (starting or stopping
     * music) and odd ones toggle vibration.
     */
    public final void onMenuAction(int iAction) {
        switch (state3) {
            case 4:
                switch (iAction) {
                    case 0:
                        nextState = 3;
                        Transition.close(this);
                        return;
                    case 1:
                        resetGame();
                        nextState = 3;
                        Transition.close(this);
                        return;
                    case 2:
                        nextState = 8;
                        Transition.close(this);
                        return;
                    case 3:
                        nextState = 9;
                        Transition.close(this);
                        return;
                    case 4:
                        nextState = 7;
                        Transition.close(this);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                Log.enter(100, "ScreenMenu", new StringBuffer().append("activateOptionsMenuItem(").append(iAction).append(")").toString());
                switch (iAction % 2) {
                    case 0:
                        Progress.soundEnabled = !Progress.soundEnabled;
                        if (Progress.soundEnabled) {
                            SoundManager.playMusic();
                        } else {
                            SoundManager.stopMusic();
                        }
                        break;
                    case 1:
                        Progress.vibrationEnabled = !Progress.vibrationEnabled;
                        break;
                    default:
                        break;
                }
                ((GameCanvas2) app4).requestRepaint();
                Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;
            default:
                break;
        }
    }

    /**
     * Draws one menu item. Item 0 also draws the panel, sized for text in states 2, 8 and 10, for
     * the result in 5 and 6, and otherwise from the screen height. Button states slide items
     * between the previous and the current selection.
     */
    public final void paintItem(GraphicsContext g, MenuItem pMenuItem, boolean menuButton) {
        int iShiftToCenter = ResourceManager.scrollArrowSprite.getHeight()
                + ResourceManager.panelSprite.getHeight() / 4;

        boolean bIsTextList, bHighTop, bHighBottom;

        bIsTextList = (state3 == 5 || state3 == 6 || state3 == 8 || state3 == 2 || state3 == 10);

        bHighTop = (!bIsTextList);
        bHighBottom = (!bIsTextList);

        if (pMenuItem.index == 0) {
            int height = ResourceManager.screenHeight - (ResourceManager.panelSprite.getHeight() << 1);

            // The panel is at least two and a half panel heights tall, and the intro and sound
            // prompt shrink it to their text height plus one panel height.
            if (height < ResourceManager.panelSprite.getHeight() / 2 * 5) {
                height = ResourceManager.panelSprite.getHeight() / 2 * 5;
            }

            if ((state3 == 2 || state3 == 10) && height > levelScore2 + ResourceManager.panelSprite.getHeight()) {
                height = levelScore2 + ResourceManager.panelSprite.getHeight();
            }

            if (bIsTextList) {
                if (state3 != 8 && state3 != 2 && state3 != 10) {
                    height = ((ResourceManager.resultSprite.getHeight() << 1)
                            + iShiftToCenter);
                } else {
                    // Scroll highlights show while text remains above or below the view.
                    bHighTop = (ResourceManager.textScrollY < 0);
                    bHighBottom = (ResourceManager.textScrollY > height - ResourceManager.textContentHeight);
                }
            }
            // During a transition the panel grows from 2 pixels toward its full height.
            int iAmount = height;
            if (Transition.state != 0) {
                iAmount = 2 + MathUtils.proportion(Transition.frame, Transition.length, height - 2);
            }
            ResourceManager.paintPanel(g, iAmount, Transition.state != 0,
                    !bIsTextList,
                    bHighTop, bHighBottom, false, false);
        }

        if (!bHighTop && !bHighBottom && (state3 == 2 || state3 == 10)) {
            g.setClip(0, ResourceManager.textViewY, ResourceManager.screenWidth, ResourceManager.textViewHeight);
        } else {
            g.setClip(0, ResourceManager.textViewY + iShiftToCenter, ResourceManager.screenWidth, ResourceManager.textViewHeight - (iShiftToCenter << 1));
        }
        if (state3 != 8 && state3 != 2 && state3 != 10) {
            if (state3 != 5 && state3 != 6) {
                // slide the items between the previous and the current selection
                int iBaseY = (ResourceManager.screenHeight - pMenuItem.height) / 2
                        - this.menu.getItem(this.menu.selected).y;
                // y is the distance between the previous and selected item positions, wrapped into
                // one item height. The offset starts one step away and moves to the new position
                // as menu.animFrame advances.
                int y = iBaseY - ((ResourceManager.screenHeight - pMenuItem.height) / 2
                        - this.menu.getItem(this.menu.previousSelected).y);
                if (y < -pMenuItem.height) {
                    y = pMenuItem.height;
                }
                if (y > pMenuItem.height) {
                    y = -pMenuItem.height;
                }
                pMenuItem.offsetY = iBaseY - y
                        + MathUtils.proportion(this.menu.animFrame, Menu.animLength, y);

                Sprite pTiles = ResourceManager.menuButtonSprite;
                if (state3 == 9) {
                    pTiles = ResourceManager.optionsButtonSprite;
                }
                // The first and last buttons get top and bottom caps; item frames are index * 2,
                // plus 1 when selected.
                if (pMenuItem.index == 0 && menuButton) {
                    pTiles.setFrame((this.menu.itemCount - 1) << 1);
                    pTiles.setPosition(0 + pMenuItem.x,
                            pMenuItem.getDrawY() - pMenuItem.height);
                    pTiles.paint(g);
                }
                if (pMenuItem.index == this.menu.itemCount - 1 && menuButton) {
                    pTiles.setFrame(0);
                    pTiles.setPosition(0 + pMenuItem.x,
                            pMenuItem.getDrawY() + pMenuItem.height);
                    pTiles.paint(g);
                }
                pTiles.setFrame((pMenuItem.index << 1)
                        + ((menuButton) ? (1) : (0)));
                pTiles.setPosition(0 + pMenuItem.x,
                        pMenuItem.getDrawY());
                pTiles.paint(g);
                if (state3 == 9) {
                    if ((pMenuItem.index % 2) == 0) {
                        ResourceManager.checkboxSprite.setFrame(Progress.soundEnabled ? (0) : (1));
                    } else {
                        ResourceManager.checkboxSprite.setFrame(Progress.vibrationEnabled ? (0) : (1));
                    }

                    ResourceManager.checkboxSprite.setPosition(0 + pMenuItem.x
                            + pMenuItem.width,
                            pMenuItem.getDrawY());
                    ResourceManager.checkboxSprite.paint(g);
                }
                return;
            }
            // Result panels use frame 1 for success and frame 0 for failure.
            ResourceManager.resultSprite.setFrame((state3 == 5) ? (1)
                    : (0));
            ResourceManager.resultSprite.setPosition(0 + pMenuItem.x,
                    pMenuItem.getDrawY());
            ResourceManager.resultSprite.paint(g);
        }
    }

    /**
     * Applies nextState and rebuilds the matching overlay. Returning to the pause menu from
     * instructions or options reselects that item, and state 7 hands control to a new menu screen
     * and unloads this screen's resources.
     */
    public final void calculateResolutionVars2() {
        int iPreviousState = this.state3;
        int iMenu = this.nextState;

        this.state3 = iMenu;

        if (this.state3 == 4) {
            releaseMenuResources2();
            switch (iPreviousState) {
                case 8:
                    this.menu.setSelectedIndex(2);
                    break;
                case 9:
                    this.menu.setSelectedIndex(3);
                    return;
                default:
                    break;
            }
            return;
        }
        if (this.state3 == 10) {
            loadDefaultLevel();
            return;
        }
        if (this.state3 == 2) {
            calculateTextHeight();
            return;
        }
        if (this.state3 == 9) {
            loadCommonGameResources2();
            return;
        }
        if (this.state3 == 8) {
            releaseGameSetResources2();
            return;
        }
        if (this.state3 == 7) {
            GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
            resetBonusTimer();

            MyApplication.menuScreen = new ScreenMenu3();
            MyApplication.menuScreen.returnFromGame = true;
            MyApplication.menuScreen.gameCompleted = (ResourceManager.currentLevel == 21);

            MyApplication.currentScreen = MyApplication.menuScreen;
            MyApplication.gameScreen = null;

            SoundManager.stopMusic();
            ResourceManager.unloadGameResources();
            ResourceManager.unloadWorldResources();

            this.state3 = 0;
        }
    }

    /**
     * Stops music and pauses with bCreateGame set, which leaves the sound prompt showing.
     */
    public final void loadSplashResources2() {
        Log.enter(0, "ScreenGame", "onPause()");
        SoundManager.stopMusic();
        pauseGame2(true);
        Log.exit(0, "ScreenGame", "onPause()");
    }

    /**
     * Only logs entry and exit.
     */
    public final void releaseSplashResources2() {
        Log.enter(0, "ScreenGame", "onResume()");
        Log.exit(0, "ScreenGame", "onResume()");
    }

    /**
     * Returns to orientation 0, recomputes the layout and rebuilds the current overlay so it fits
     * the screen. It then drops and redraws the top bar at the new width.
     */
    public final void loadMenuResources2() {
        GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
        resetBonusTimer();

        switch (state3) {
            case 2:
                calculateTextHeight();
                break;
            case 4:
                releaseMenuResources2();
                break;
            case 5:
                releaseCommonGameResources();
                break;
            case 6:
                loadGameSetResources2();
                break;
            case 9:
                loadCommonGameResources2();
                break;
            case 10:
                loadDefaultLevel();
                break;
            default:
                break;
        }

        progressImage4 = null;
        progressDirty3 = true;
        drawMenuBarCoords(false);
    }
}
