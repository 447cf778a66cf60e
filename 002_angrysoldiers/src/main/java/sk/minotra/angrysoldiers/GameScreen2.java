/*
 * Runs one level of a physics artillery game as a screen with numbered states: resource loading,
 * intro or help text, live play, pause, options, success and failure panels, and leaving to the
 * menu. update advances the world and camera each tick. keyPressed, keyReleased and
 * pressedLeftButton turn input into panning, aiming, charging and firing. The world calls
 * onContact, and damageBody then lowers health and raises the score. paint draws the scene from
 * the shared camera and scale fields and overlays menus through paintItem. Screen changes go
 * through nextState and a fade, and applyNextState builds the menu for the new state; resetGame2
 * must rebuild the world from the level data file before play.
 */
package sk.minotra.angrysoldiers;

import engine.physics.core.ScreenGame;
import engine.physics.core.World;
import engine.physics.core.Body;
import engine.physics.core.Contact;
import engine.physics.core.ContactData;
import engine.physics.core.Boundary;
import engine.physics.core.Shape;
import engine.physics.core.math.Vec2;
import engine.physics.core.math.Rotation;
import engine.physics.core.math.ScaleUtil;
import app.screen.Image;
import app.screen.Graphics2;
import simple.sprite.AnimatedImage;
import simple.io.ResourceLoader;
import simple.io.DataReader;
import simple.log.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.core.GameCanvas2;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameScreen2
implements ScreenGame,
GameScreen,
Listener,
MenuListener,
GameResources {
    /**
     * Screen mode read by update, paint, keyPressed, pressedLeftButton and paintItem. 1 loads
     * resources, 2 shows level intro text, 3 is live play, 4 the pause menu, 5 success, 6 failure,
     * 7 leaves to ScreenMenu3, 8 the help text, 9 options, and 10 a text panel set up by
     * startDemoLevel. 0 is held while resetGame2 rebuilds and after leaving; no switch has a case
     * for it, so the screen then does nothing.
     */
    private int state;
    /**
     * Target state for the next fade. It is set before Transition.startFadeOut, and applyNextState
     * copies it into state and builds that state's menu.
     */
    private int nextState;
    private MyApplication app;
    private Menu menu;
    /**
     * Held-input flags. keyPressed sets them during play and keyReleased clears them on any key
     * release; update reads them each tick to charge power, turn the cannon and pan the camera.
     */
    private boolean firing;
    private boolean aimingUp;
    private boolean aimingDown;
    private boolean movingLeft;
    private boolean movingRight;
    private Random random;
    private Effects effects;
    private World world;
    private Body playerBody;
    /**
     * Cached copy of the world's body count and array. drawScene refreshes it on each paint and
     * removeDeadBodies after each removal, so the scans in update and hasActiveShot see the world
     * as of the last refresh.
     */
    private int bodyCount;
    private Body[] bodies;
    /**
     * Contact that spawnShot creates for the newest shot. update removes it from the world when
     * invalidateShot retires the active shot.
     */
    private Contact mouseJoint;
    /**
     * Maps each Body to its Flags (type, kind, health, timer). damageBody, invalidateShot and
     * hasActiveShot skip bodies without an entry, and drawScene does not draw polygons without
     * one.
     */
    private Hashtable bodyInfo;
    /**
     * Bodies whose first Flags byte in the level file is 4. damageBody removes one when it is
     * destroyed, and an empty list with no shot in the world starts the success countdown in
     * update.
     */
    private Vector enemies;
    private int skyColor;
    private int groundColor;
    private int bandColorA;
    private int worldIndex;
    private int colorBody;
    private int colorOutline;
    private int colorHeavy;
    private int colorLight;
    private int colorTypeThree;
    private int colorPlank;
    private int colorTypeThreeLine;
    private int colorTypeOne;
    private int colorPink;
    private int colorHighlight;
    private int colorTypeOneLine;
    /**
     * True at zoom 1000 and false at 500 after toggleZoom. Zoomed-out mode also doubles
     * getCameraMinY and shifts layers in getCameraScreenOffset and drawScene.
     */
    private boolean zoomed;
    /**
     * While set, update replaces manual panning with updateCameraDda, which glides the camera back
     * to its start corner and clears this flag on arrival.
     */
    private boolean cameraLocked;
    private int viewWidthBase;
    private int scaleBase;
    /**
     * Per-mille factor used by scaleValue to turn world units into pixels. It is scaleBase times
     * the zoom level over 1000, so zoom 500 with scaleBase 1000 gives 500 and halves every drawn
     * size.
     */
    private int scale;
    /**
     * Horizontal camera position in sixteenths of a pixel, since drawing uses cameraX >> 4.
     * cameraX 1600 shifts the scene 100 pixels left, and panning adds at most 100 per tick, about
     * 6 pixels.
     */
    private int cameraX;
    private int cameraVelocityX;
    /**
     * Vertical camera position, also in sixteenths, read through getCameraScreenOffset. update
     * keeps it at or below getCameraMinY.
     */
    private int cameraY;
    private int cameraOffsetX;
    /**
     * Camera start and limits. resetGame2 puts cameraX at cameraMinX and cameraY at sceneMinY, and
     * calculateResolutionVars resets both for the current screen. cameraMaxX goes through
     * scaleValue before it bounds cameraX.
     */
    private int cameraMinX;
    private int sceneMinY;
    private int cameraMaxX;
    /**
     * Top of the touch button row. drawScene writes it after laying out the shot icons, and
     * pressedLeftButton hit-tests against it, so taps use the last painted layout.
     */
    private int touchBarY;
    private int hudOffsetX;
    private int hudOffsetY;
    private int aimOffsetX;
    private int aimOffsetY;
    private int cannonOffsetX;
    private int cannonOffsetY;
    private int farLayerY;
    private int nearLayerY;
    private int scoreOffsetX;
    private int scoreOffsetY;
    private int powerBarHeight;
    private int starsX;
    private int starsY;
    /**
     * Shot most recently created by spawnShot. The camera follows it and fire triggers its
     * ability. It is cleared when invalidateShot retires it, when damageBody destroys it, or at
     * the end of explodeShot.
     */
    private Body activeShot;
    /**
     * Cannon rotation in degrees. update keeps it between -60 and -13, and resetGame2 starts it at
     * -45.
     */
    private int cannonAngle;
    private int cannonX;
    private int cannonY;
    /**
     * Launch charge. update raises it by 250 per tick while firing, up to 15000; keyReleased
     * divides it by 100 for the launch factor and then resets it to 0.
     */
    private int power;
    private int levelScore;
    private int maxLevelScore;
    /**
     * Remaining shots as type bytes, front first, with 0 marking empty slots. resetGame2 fills all
     * 10 slots from the level file and each launch shifts the array left by one, so a 0 at the
     * front means no shots are left.
     */
    private byte[] shotQueue;
    private int groundY;
    private int groundOffsetX;
    private int horizonY;
    private Vector frontDecors;
    private Vector backDecors;
    /**
     * Delay before the success or failure panel appears. resetGame2 sets it to 2000, and update
     * subtracts the frame time from it only while one of those end conditions holds.
     */
    private long shotTimer;
    /**
     * Cached HUD strip holding the bar, score and stars. updateProgressImage redraws it only while
     * progressDirty is set; setting the image to null makes it be reallocated at the current
     * screen width.
     */
    private Image progressImage;
    private boolean progressDirty;
    private Image backgroundImage;
    private boolean demoMode;
    private String levelFile;
    /**
     * Height of the level text block, set when the text is loaded. In states 2 and 10, paintItem
     * caps the panel height at this value plus one frame height.
     */
    private int ceilingY;
    /**
     * Reusable vertex arrays for the shading triangles and quads in drawScene, so no array is
     * allocated for each shaded body.
     */
    private int[] polyX;
    private int[] polyY;
    private int[] quadXs;
    private int[] quadYs;
    /**
     * Output point of computeSlope, read right after each call.
     */
    private int resultX;
    private int resultY;
    /**
     * Gunner blink animation. blinkDelay counts paints until the next blink, and blinkFrame then
     * steps from 0 to 28.
     */
    private int blinkFrame;
    private int blinkDelay;

    /**
     * Sets defaults that calculateResolutionVars and resetGame2 later overwrite. scale and
     * scaleBase start at 1000, which makes scaleValue return its input. state 1 makes the first
     * update load resources, and the shot queue gets its fixed 10 slots here.
     */
    public GameScreen2() {
        this.menu = null;
        this.random = null;
        this.effects = null;
        this.world = null;
        this.playerBody = null;
        this.bodyCount = 0;
        this.bodies = null;
        this.mouseJoint = null;
        this.bandColorA = 8674374;
        this.worldIndex = 0;
        this.colorBody = 7894902;
        this.colorOutline = 1315860;
        this.colorHeavy = 12763327;
        this.colorLight = 5723730;
        this.colorTypeThree = 12043460;
        this.colorPlank = 9674398;
        this.colorTypeThreeLine = 14478315;
        this.colorTypeOne = 14717220;
        this.colorPink = 12348714;
        this.colorHighlight = 16360008;
        this.colorTypeOneLine = 11099395;
        this.zoomed = true;
        this.cameraLocked = false;
        this.viewWidthBase = 240;
        this.scaleBase = 1000;
        this.scale = 1000;
        this.cameraX = 0;
        this.cameraVelocityX = 0;
        this.cameraY = 0;
        this.cameraOffsetX = 0;
        this.cameraMinX = -160;
        this.sceneMinY = -1760;
        this.cameraMaxX = 7200;
        this.hudOffsetX = 7;
        this.hudOffsetY = 3;
        this.aimOffsetX = 8;
        this.aimOffsetY = 3;
        this.cannonOffsetX = 10;
        this.cannonOffsetY = 30;
        this.farLayerY = 70;
        this.nearLayerY = 150;
        this.scoreOffsetX = 5;
        this.scoreOffsetY = 3;
        this.powerBarHeight = 6;
        this.starsX = 5;
        this.starsY = 3;
        this.activeShot = null;
        this.maxLevelScore = 10000;
        this.shotQueue = new byte[10];
        this.frontDecors = new Vector();
        this.backDecors = new Vector();
        this.progressImage = null;
        this.progressDirty = true;
        this.backgroundImage = null;
        this.demoMode = false;
        this.polyX = new int[3];
        this.polyY = new int[3];
        this.quadXs = new int[4];
        this.quadYs = new int[4];
        this.app = MyApplication.getApplication();
        this.state = 1;
    }

    /**
     * Builds the five pause items as a column of button-sized rows: the first is centered on
     * screen and each next row sits one button height lower. On a 320-pixel-high screen with
     * 40-pixel buttons, rows start at 140, 180, 220, 260 and 300. The order fixes the indexes
     * onMenuAction handles: 0 resume, 1 restart, 2 instructions, 3 options, 4 menu.
     */
    private void showPauseMenu() {
        this.menu.clear();
        int n2 = ResourceManager.menuButtons.getWidth();
        int n3 = ResourceManager.menuButtons.getHeight();
        int n4 = (ResourceManager.screenWidth - n2) / 2;
        int n5 = (ResourceManager.screenHeight - n3) / 2;
        this.menu.addItem(new MenuItem("ID_RESUME", n4, n5, n2, n3));
        this.menu.addItem(new MenuItem("ID_RESTART", n4, n5 += n3, n2, n3));
        this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", n4, n5 += n3, n2, n3));
        this.menu.addItem(new MenuItem("ID_OPTIONS", n4, n5 += n3, n2, n3));
        this.menu.addItem(new MenuItem("ID_MENU", n4, n5 += n3, n2, n3));
        Transition.startFadeIn(this);
    }

    /**
     * Builds four unlabeled rows for the options screen. paintItem draws them from the option
     * button sheet, and onMenuAction treats even indexes as the sound toggle and odd ones as
     * vibration.
     */
    private void showEmptyMenu() {
        this.menu.clear();
        int n2 = ResourceManager.menuButtons.getWidth();
        int n3 = ResourceManager.menuButtons.getHeight();
        int n4 = (ResourceManager.screenWidth - n2) / 2;
        int n5 = (ResourceManager.screenHeight - n3) / 2;
        this.menu.addItem(new MenuItem("", n4, n5, n2, n3));
        this.menu.addItem(new MenuItem("", n4, n5 += n3, n2, n3));
        this.menu.addItem(new MenuItem("", n4, n5 += n3, n2, n3));
        this.menu.addItem(new MenuItem("", n4, n5 += n3, n2, n3));
        Transition.startFadeIn(this);
    }

    /**
     * Single-item menu holding the result panel, centered on screen, with wrap turned off since
     * there is nothing to cycle. paintItem draws panel frame 1 in state 5 and frame 0 in state 6.
     */
    private void showSuccessMenu() {
        this.menu.clear();
        int n2 = ResourceManager.resultPanel.getWidth();
        int n3 = ResourceManager.resultPanel.getHeight();
        int n4 = (ResourceManager.screenWidth - n2) / 2;
        int n5 = (ResourceManager.screenHeight - n3) / 2;
        this.menu.addItem(new MenuItem("SUCCESS", n4, n5, n2, n3));
        this.menu.wrap = false;
        Transition.startFadeIn(this);
    }

    /**
     * Same layout as showSuccessMenu, with the item named FAILURE.
     */
    private void showFailureMenu() {
        this.menu.clear();
        int n2 = ResourceManager.resultPanel.getWidth();
        int n3 = ResourceManager.resultPanel.getHeight();
        int n4 = (ResourceManager.screenWidth - n2) / 2;
        int n5 = (ResourceManager.screenHeight - n3) / 2;
        this.menu.addItem(new MenuItem("FAILURE", n4, n5, n2, n3));
        this.menu.wrap = false;
        Transition.startFadeIn(this);
    }

    /**
     * Prepares state 8. A zero-sized placeholder item makes the menu draw its panel, and the help
     * text is laid out to the panel frame width minus half its height and scrolled to the top.
     */
    private void startDemo() {
        this.menu.clear();
        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.wrap = false;
        this.demoMode = MyApplication.demoMode;
        ResourceManager.setText(ScreenMenu2.getHelpText(), ResourceManager.panelFrame.getWidth() - ResourceManager.panelFrame.getHeight() / 2);
        ResourceManager.textScroll = 0;
        Transition.startFadeIn(this);
    }

    /**
     * Loads the intro text for the current world and level. It returns false and leaves the menu
     * untouched when there is none; otherwise it stores the text block height in ceilingY so
     * paintItem can size the panel to fit.
     */
    private boolean loadSavedLevel() {
        this.levelFile = ScreenMenu2.getLevelText(ResourceManager.currentWorld, ResourceManager.currentLevel);
        if (this.levelFile != null) {
            this.menu.clear();
            this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
            this.menu.wrap = false;
            this.demoMode = MyApplication.demoMode;
            ResourceManager.setText(this.levelFile, ResourceManager.panelFrame.getWidth() - ResourceManager.panelFrame.getHeight() / 2);
            ResourceManager.textScroll = 0;
            this.ceilingY = ResourceManager.getTextBlockHeight();
            Transition.startFadeIn(this);
            return true;
        }
        return false;
    }

    /**
     * Works like loadSavedLevel, but uses ScreenMenu2.getText(6) and has no null check.
     */
    private void startDemoLevel() {
        this.menu.clear();
        this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menu.wrap = false;
        this.demoMode = MyApplication.demoMode;
        ResourceManager.setText(ScreenMenu2.getText(6), ResourceManager.panelFrame.getWidth() - ResourceManager.panelFrame.getHeight() / 2);
        ResourceManager.textScroll = 0;
        this.ceilingY = ResourceManager.getTextBlockHeight();
        Transition.startFadeIn(this);
    }

    /**
     * Per-tick driver. State 1 loads everything in a single call, and the text and menu states
     * only advance the fade or scroll text. State 3 runs the game: physics step, cleanup, win and
     * lose checks, camera, aiming, charging and effects.
     */
    @Override
    public final void update(long l2) {
        switch (this.state) {
            case 1: {
                // Each loadStep increment is followed by a repaint so progress can be shown while
                // loading. The steps depend on their order, because later ones use the menu,
                // resources and effects set up by earlier ones.
                Log.enter(100, "ScreenGame", "updateModeLoadingRes()");
                SoundManager.stopMusic();
                MyApplication.loading = true;
                MyApplication.loadStep = 0;
                GameCanvas2.getInstance().repaint();
                this.menu = Menu.getInstance();
                this.menu.setKeyListener(this);
                this.menu.setSelectListener(this);
                MyApplication.loadStep = 1;
                GameCanvas2.getInstance().repaint();
                this.bodyInfo = new Hashtable();
                this.enemies = new Vector();
                MyApplication.loadStep = 2;
                GameCanvas2.getInstance().repaint();
                ResourceManager.loadGame();
                MyApplication.loadStep = 3;
                GameCanvas2.getInstance().repaint();
                ResourceManager.loadWorld();
                MyApplication.loadStep = 4;
                GameCanvas2.getInstance().repaint();
                // Sky and ground colors go through the display palette, and worlds 2 and 3
                // override the defaults.
                this.skyColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(7231050);
                this.groundColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(16447400);
                if (ResourceManager.currentWorld == 2) {
                    this.groundColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(16246686);
                }
                if (ResourceManager.currentWorld == 3) {
                    this.skyColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(2955577);
                    this.groundColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(12503769);
                }
                // The sky color is read from a 2x2 image holding the bottom two rows of the sky
                // image, so the fill uses the color at the sky image's lower edge. This replaces
                // the world-based sky value chosen above.
                this.backgroundImage = new Image(2, 2);
                ResourceManager.skyImage.draw(this.backgroundImage.getGraphics(), 0, -ResourceManager.skyImage.getHeight() + 2);
                this.skyColor = GameCanvas2.getInstance().getManager().getDisplay().getPalette().getDisplayColor(this.backgroundImage.getPixel(0, 0));
                MyApplication.loadStep = 5;
                GameCanvas2.getInstance().repaint();
                this.random = new Random();
                this.random.setSeed(GameCanvas2.getTime());
                MyApplication.loadStep = 6;
                GameCanvas2.getInstance().repaint();
                this.effects = Effects.getInstance();
                MyApplication.loadStep = 7;
                GameCanvas2.getInstance().repaint();
                // In demo mode the display mode and layout are not touched here, though resetGame2
                // below still recomputes the layout.
                if (!MyApplication.demoMode) {
                    GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
                    this.calculateResolutionVars();
                }
                this.progressImage = null;
                this.resetGame2();
                MyApplication.loadStep = 8;
                GameCanvas2.getInstance().repaint();
                SoundManager.playMusic();
                // Shows the level's intro text if it has one. The state becomes 2 either way, and
                // play starts from there.
                this.loadSavedLevel();
                this.state = 2;
                MyApplication.loading = false;
                Log.exit(100, "ScreenGame", "updateModeLoadingRes()");
                return;
            }
            case 2: 
            case 4: 
            case 5: 
            case 6: 
            case 8: 
            case 9: 
            case 10: {
                // While a fade runs, these states only advance it; the actual state change happens
                // in applyNextState.
                if (Transition.state != 0) {
                    Transition.update();
                    ((GameCanvas2)this.app).repaint();
                    return;
                }
                // In text states 2 and 8, holding up or down scrolls by screenHeight/120 pixels
                // per tick, which is 4 on a 480-pixel-high screen. textScroll is 0 at the top and
                // negative further down, bounded by textAreaHeight minus textHeight.
                if (this.state == 8 || this.state == 2) {
                    GameAction gameAction = GameCanvas2.getInstance().getManager().getActions();
                    boolean bl = gameAction.isPressed(1) || gameAction.isPressed(50);
                    boolean bl2 = gameAction.isPressed(6) || gameAction.isPressed(56);
                    int n2 = ResourceManager.screenHeight / 120;
                    if (bl && (ResourceManager.textScroll += n2) > 0) {
                        ResourceManager.textScroll = 0;
                    }
                    if (bl2) {
                        // Text shorter than its area cannot scroll, and this return also skips the
                        // repaint below.
                        if (ResourceManager.textAreaHeight - ResourceManager.textHeight > 0) return;
                        if ((ResourceManager.textScroll -= n2) < ResourceManager.textAreaHeight - ResourceManager.textHeight) {
                            ResourceManager.textScroll = ResourceManager.textAreaHeight - ResourceManager.textHeight;
                        }
                    }
                }
                GameCanvas2.getInstance().repaint();
                break;
            }
            case 3: {
                // The order matters. The step may mark bodies destroyed, removeDeadBodies drops
                // those whose explosion has finished, and cullBodies retires stray shots before
                // the end checks count enemies and moving bodies.
                this.world.step();
                this.removeDeadBodies();
                this.cullBodies();
                int n3 = this.enemies.size();
                // Win path: no enemies are left and no shot remains in the world. shotTimer must
                // run out first. Then the layout is reset and the HUD redrawn, and if the score
                // beats the stored one, the score and stars are saved before the success panel
                // shows.
                if (n3 == 0 && !this.hasActiveShot()) {
                    if (this.shotTimer > 0L) {
                        this.shotTimer -= GameCanvas2.getInstance().getFrameTime();
                    } else {
                        if (!MyApplication.demoMode) {
                            GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
                            this.calculateResolutionVars();
                            this.progressImage = null;
                            this.progressDirty = true;
                            this.updateProgressImage(false);
                        }
                        Log.enter(50, "ScreenGame", "updateTopScore()");
                        Log.info(50, "ScreenGame", "iLevelScore : " + this.levelScore);
                        Log.info(50, "ScreenGame", "OldScore : " + GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]);
                        if (this.levelScore > GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1]) {
                            // Stars are MathUtil.ratio of score to maxLevelScore over 3, capped at
                            // 3. Negative results count as 3, and a saved clear never gets fewer
                            // than 1 star.
                            short s = (short)MathUtil.ratio(this.levelScore, this.maxLevelScore, 3);
                            if (s < 0) {
                                s = 3;
                            }
                            if (s > 3) {
                                s = 3;
                            }
                            if (s == 0) {
                                s = 1;
                            }
                            GameData.topScores[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = this.levelScore;
                            GameData.topStars[ResourceManager.currentWorld - 1][ResourceManager.currentLevel - 1] = s;
                            GameData.saveScores();
                            GameData.save();
                        }
                        Log.exit(50, "ScreenGame", "updateTopScore()");
                        this.state = 5;
                        this.showSuccessMenu();
                    }
                } else if (this.shotQueue[0] == 0 && n3 > 0 && this.countMovingBodies() <= 0) {
                    if (this.shotTimer > 0L) {
                        this.shotTimer -= GameCanvas2.getInstance().getFrameTime();
                    } else {
                        if (!MyApplication.demoMode) {
                            GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
                            this.calculateResolutionVars();
                            this.progressImage = null;
                            this.progressDirty = true;
                            this.updateProgressImage(false);
                        }
                        this.state = 6;
                        this.showFailureMenu();
                    }
                }
                this.effects.update();
                // Panning has inertia. A held direction adds 7 per tick up to ±100, and on release
                // the speed drops by 5 per tick toward 0, so from 100 the camera coasts for 20
                // ticks.
                if (this.movingLeft) {
                    this.cameraVelocityX -= 7;
                    if (this.cameraVelocityX < -100) {
                        this.cameraVelocityX = -100;
                    }
                } else if (this.movingRight) {
                    this.cameraVelocityX += 7;
                    if (this.cameraVelocityX > 100) {
                        this.cameraVelocityX = 100;
                    }
                } else if (this.cameraVelocityX < 0) {
                    this.cameraVelocityX += 5;
                    if (this.cameraVelocityX > 0) {
                        this.cameraVelocityX = 0;
                    }
                } else if (this.cameraVelocityX > 0) {
                    this.cameraVelocityX -= 5;
                    if (this.cameraVelocityX < 0) {
                        this.cameraVelocityX = 0;
                    }
                }
                // Manual panning applies only while the camera is not gliding back. cameraX stays
                // between cameraMinX and the scaled cameraMaxX, and cameraY stays at or below
                // getCameraMinY.
                if (this.cameraLocked) {
                    this.updateCameraDda();
                } else {
                    this.cameraX += this.cameraVelocityX;
                    if (this.cameraX < this.cameraMinX) {
                        this.cameraX = this.cameraMinX;
                    }
                    if (this.cameraX > this.scaleValue(this.cameraMaxX)) {
                        this.cameraX = this.scaleValue(this.cameraMaxX);
                    }
                    this.cameraY = this.cameraY;
                    if (this.cameraY > this.getCameraMinY()) {
                        this.cameraY = this.getCameraMinY();
                    }
                }
                // Aiming turns the cannon one degree per tick and passes the new angle to the
                // player body, whose vertices keyReleased uses for the launch direction.
                if (this.aimingUp && this.cannonAngle > -60) {
                    this.cannonAngle--;
                    this.playerBody.setRotationDegrees(this.cannonAngle);
                }
                if (this.aimingDown && this.cannonAngle < -13) {
                    this.cannonAngle++;
                    this.playerBody.setRotationDegrees(this.cannonAngle);
                }
                // The camera tracks the shot. If the shot is left of the view, the camera jumps to
                // the shot's x. If the shot is more than half the display height right of the left
                // edge, the camera moves so the shot sits at that distance. Both positions are
                // converted to sixteenths with << 4.
                if (this.activeShot != null) {
                    int n4 = this.scaleValue(this.activeShot.getPosition().getX());
                    if (n4 < (this.cameraX >> 4)) {
                        this.cameraX = n4 << 4;
                    }
                    int n5 = GameCanvas2.getInstance().getManager().getDisplay().getHeight();
                    if (n4 > n5 / 2 + (this.cameraX >> 4)) {
                        this.cameraX = n4 - n5 / 2 << 4;
                    }
                    // Once the shot has slowed or left the field, its contact is removed and
                    // activeShot cleared, so the camera stops following it.
                    if (this.invalidateShot(this.activeShot)) {
                        if (this.mouseJoint != null) {
                            this.world.removeContact(this.mouseJoint);
                        }
                        this.mouseJoint = null;
                        this.activeShot = null;
                    }
                }
                // Charging needs the fire key held, no shot body in the world and a shot left at
                // the front of the queue.
                if (this.firing && !this.hasActiveShot() && this.shotQueue[0] != 0) {
                    if (this.power < 15000) {
                        this.power += 250;
                    } else {
                        this.power = 15000;
                    }
                }
                GameCanvas2.getInstance().repaint();
                // Adds a particle near the cannon whenever GameCanvas2.getTime() is a multiple of
                // 3.
                if (GameCanvas2.getTime() % 3L == 0L) {
                    this.effects.addParticle(this.cannonX + 5, this.cannonY + 27, 65280);
                }
                return;
            }
        }
    }

    /**
     * Counts bodies in the cached array whose approximate speed, as an int, is 20 or more. update
     * treats 0 as a settled scene for the failure check.
     */
    private int countMovingBodies() {
        int n3 = 0;
        for (int i2 = 0; i2 < this.bodyCount; ++i2) {
            Body body = this.bodies[i2];
            int n4 = ScaleUtil.toInt(body.getVelocity().approxLength());
            if (n4 < 20) continue;
            ++n3;
        }
        return n3;
    }

    /**
     * Removes bodies whose health has reached -14, which is where the explosion countdown in
     * drawScene ends. After each removal it refreshes the cache, so later indexes read the world's
     * current array.
     */
    private void removeDeadBodies() {
        for (int i2 = 0; i2 < this.bodyCount; ++i2) {
            Body body = this.bodies[i2];
            Flags flags = (Flags)this.bodyInfo.get(body);
            if (flags == null || flags.health > -14) continue;
            this.bodyInfo.remove(body);
            this.world.removeBody(body);
            this.bodyCount = this.world.getBodyCount();
            this.bodies = this.world.getBodies();
        }
    }

    /**
     * Calls invalidateShot for every cached body that is unflagged or of type 5 or higher, except
     * activeShot. This marks old shots and fragments destroyed once they slow down or leave the
     * field; update handles activeShot separately.
     */
    private void cullBodies() {
        for (int i2 = 0; i2 < this.bodyCount; ++i2) {
            Body body;
            if ((body = this.bodies[i2]) == this.activeShot) continue;
            Flags flags = (Flags)this.bodyInfo.get(body);
            if (flags != null && flags.type < 5) continue;
            this.invalidateShot(body);
        }
    }

    /**
     * Returns false while the body moves faster than 20, is left of x 1200 and has y of -200 or
     * more. Otherwise, if the body is flagged and its health is not negative, it sets health to
     * -1, which starts the explosion in drawScene, and returns true. Bodies without flags or
     * already destroyed return false.
     */
    private boolean invalidateShot(Body body) {
        Vec2 vec2 = body.getPosition();
        int n2 = vec2.getX();
        int n3 = vec2.getY();
        int n4 = ScaleUtil.toInt(body.getVelocity().approxLength());
        if (n4 > 20 && n2 < 1200 && n3 >= -200) {
            return false;
        }
        Flags flags = (Flags)this.bodyInfo.get(body);
        if (flags == null) {
            return false;
        }
        if (flags.health < 0) {
            return false;
        }
        flags.health = -1;
        Log.exit(100, "ScreenGame", "invalidateShot() - true");
        return true;
    }

    /**
     * Glides the camera toward (cameraMinX, getCameraMinY), one call per tick. If cameraX is
     * already at or left of cameraMinX, it snaps there and unlocks at once.
     */
    private void updateCameraDda() {
        int n2;
        int n3;
        int n4;
        int n5 = this.cameraX;
        int n6 = this.cameraMinX;
        int n7 = this.cameraY;
        int n8 = this.getCameraMinY();
        Log.enter(50, "ScreenGame", "updateCameraBacktraceDDA [" + n5 + ", " + n6 + "] [ " + n7 + ", " + n8 + "]");
        if (n5 <= n6) {
            if (n5 <= n6) {
                this.cameraX = n6;
            }
            this.cameraLocked = false;
            Log.exit(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
            return;
        }
        // The larger of the x and y distances is the step base, and n12 and n13 are the per-unit
        // deltas in tenths, so the longer axis moves 10 tenths per unit.
        int n9 = n6 - n5;
        int n10 = n8 - n7;
        int n11 = Math.abs(n9) > Math.abs(n10) ? Math.abs(n9) : Math.abs(n10);
        if (n11 == 0) {
            return;
        }
        int n12 = n9 * 10 / n11;
        int n13 = n10 * 10 / n11;
        n4 = n5 * 10;
        n3 = n7 * 10;
        n2 = n11;
        // Step count: a distance above 300 uses 15, 8 to 300 uses distance/30 raised to at least
        // 7, and 7 or less uses the distance itself. The loop adds n12*n2 tenths n2 times, so the
        // camera moves about n2 squared units along the longer axis.
        if (n2 > 7) {
            n2 = n2 > 300 ? 15 : (n2/=30);
            if (n2 < 7) {
                n2 = 7;
            }
        }
        // Example: cameraX 1000, cameraMinX -352 and cameraY already at its limit. The distance is
        // 1352, so n12 is -10 and n2 is 15, and x drops by 10*15*15/10 = 225, to 775 this tick.
        int n14 = 0;
        while (n14 < n2) {
            n4+=n12 * n2;
            n3+=n13 * n2;
            ++n14;
        }
        n4/=10;
        n3/=10;
        Log.exit(50, "ScreenGame", "updateCameraBacktraceDDA [" + n4 + ", " + n6 + "] [ " + n3 + ", " + n8 + "]");
        // Passing the target on either axis snaps to the target and unlocks; otherwise the
        // intermediate position is kept and the next tick continues the glide.
        if (n4 < n6 || n3 > n8) {
            n4 = n6;
            n3 = n8;
            this.cameraLocked = false;
        }
        this.cameraX = n4;
        this.cameraY = n3;
    }

    @Override
    public final void keyPressed(KeyEvent keyEvent) {
        switch (this.state) {
            case 2: {
                // In state 2, select, action 8, key 53 or key 100 starts play; other keys do
                // nothing.
                if (keyEvent.key != GameAction.SELECT && keyEvent.action != 8 && keyEvent.key != 53 && keyEvent.key != 100) break;
                this.state = 3;
                ((GameCanvas2)this.app).repaint();
                return;
            }
            case 5: 
            case 6: {
                System.out.println("keyPressed: " + keyEvent.key);
                // On either result panel, back restarts the same level. On success, select goes to
                // the next level or, after level 20, leaves to the menu. On failure, other keys go
                // to the menu object.
                if (keyEvent.key == GameAction.BACK) {
                    this.resetGame2();
                    this.nextState = 3;
                    Transition.startFadeOut(this);
                    break;
                }
                if (this.state != 5) {
                    this.menu.handleKey(keyEvent);
                    break;
                }
                if (keyEvent.key == GameAction.SELECT) {
                    // The level number is raised before resetGame2, so the reset loads the next
                    // level's file. Play resumes in state 3 unless that level has intro text, in
                    // which case it goes through state 2.
                    if (++ResourceManager.currentLevel == 21) {
                        this.nextState = 7;
                        Transition.startFadeOut(this);
                        break;
                    }
                    this.resetGame2();
                    this.nextState = 3;
                    this.levelFile = ScreenMenu2.getLevelText(ResourceManager.currentWorld, ResourceManager.currentLevel);
                    if (this.levelFile != null) {
                        this.nextState = 2;
                    }
                    Transition.startFadeOut(this);
                    break;
                }
                if (this.state == 5) {
                    this.menu.handleKey(keyEvent);
                }
                return;
            }
            case 3: {
                System.out.println("keyPressed: " + keyEvent.key);
                if (keyEvent.key == GameAction.BACK) {
                    this.pauseGame(false);
                    break;
                }
                // Keys 35 and 42 toggle zoom and the camera glide.
                if (keyEvent.key == 35) {
                    this.toggleZoom();
                    break;
                }
                if (keyEvent.key == 42) {
                    this.cameraLocked = !this.cameraLocked;
                    break;
                }
                // In orientation 1 the controls are rotated: right aims up, left aims down, up
                // pans left and down pans right. Otherwise up and down aim, and left and right
                // pan. Every press that gets here sets all four flags anew, so only the latest
                // direction counts.
                boolean bl = GameCanvas2.getInstance().getManager().getDisplay().getOrientation() == 1;
                boolean bl2 = false;
                boolean bl3 = false;
                boolean bl4 = false;
                boolean bl5 = false;
                if (keyEvent.action == 1 || keyEvent.key == 50) {
                    bl2 = true;
                }
                if (keyEvent.action == 6 || keyEvent.key == 56) {
                    bl3 = true;
                }
                if (keyEvent.action == 2 || keyEvent.key == 52) {
                    bl4 = true;
                }
                if (keyEvent.action == 5 || keyEvent.key == 54) {
                    Log.info(0, "ScreenGame", "RIGHT pKey.iValue=" + keyEvent.key + " pKey.iGameAction=" + keyEvent.action);
                    bl5 = true;
                }
                this.aimingUp = bl ? bl5 : bl2;
                this.aimingDown = bl ? bl4 : bl3;
                this.movingLeft = bl ? bl2 : bl4;
                this.movingRight = bl ? bl3 : bl5;
                // Fire (action 8 or key 53) triggers the ability of a shot in flight. With no
                // active shot, it starts charging unless some shot body is still in the world.
                if (keyEvent.action != 8 && keyEvent.key != 53) break;
                if (this.activeShot != null) {
                    Flags flags = (Flags)this.bodyInfo.get(this.activeShot);
                    // Type 6 splits into three type 16 shots at its position. Their velocities are
                    // the old velocity scaled by 16, 13 and 11, and the last two are turned by
                    // fixed rotations. Each spawnShot makes its shot the activeShot, so later
                    // calls take the position of the shot just spawned, which is the same point.
                    switch (flags.type) {
                        case 6: {
                            Rotation rotation = Rotation.fromAngle(4392264);
                            Rotation rotation2 = Rotation.fromAngle(8784529);
                            this.world.removeBody(this.activeShot);
                            this.bodyInfo.remove(this.activeShot);
                            Vec2 vec2 = Vec2.fromInt(0, 0);
                            Vec2 vec22 = new Vec2(this.activeShot.getVelocity());
                            Vec2 vec23 = new Vec2(this.activeShot.getVelocity());
                            Vec2 vec24 = new Vec2(this.activeShot.getVelocity());
                            vec22.multiply(16);
                            vec23.multiply(13);
                            vec23 = rotation.apply(vec23);
                            vec24.multiply(11);
                            vec24 = rotation2.apply(vec24);
                            this.spawnShot((byte)16, 14, this.activeShot.toWorld(vec2), vec22);
                            this.spawnShot((byte)16, 14, this.activeShot.toWorld(vec2), vec23);
                            this.spawnShot((byte)16, 14, this.activeShot.toWorld(vec2), vec24);
                            break;
                        }
                        // Type 7 becomes one type 5 shot of size 20, moving with its velocity
                        // scaled by 30 and turned by a fixed rotation. Type 8 bursts through
                        // explodeShot; other types have no ability.
                        case 7: {
                            Rotation rotation = Rotation.fromAngle(13176794);
                            this.world.removeBody(this.activeShot);
                            this.bodyInfo.remove(this.activeShot);
                            Vec2 vec2 = Vec2.fromInt(0, 0);
                            Vec2 vec22 = new Vec2(this.activeShot.getVelocity());
                            vec22.multiply(30);
                            vec22 = rotation.apply(vec22);
                            this.spawnShot((byte)5, 20, this.activeShot.toWorld(vec2), vec22);
                            break;
                        }
                        case 8: {
                            this.explodeShot();
                            break;
                        }
                    }
                    return;
                }
                // No new charge starts while any shot body remains in the world.
                if (this.hasActiveShot()) break;
                System.out.println("bFiring");
                this.firing = true;
                break;
            }
            case 4: {
                this.menu.handleKey(keyEvent);
                ((GameCanvas2)this.app).repaint();
                return;
            }
            case 8: {
                // The help text closes only with back, which returns to the pause menu.
                if (keyEvent.key != GameAction.BACK) break;
                this.nextState = 4;
                Transition.startFadeOut(this);
                return;
            }
            case 10: {
                // In state 10, select turns sound on and starts the music, and back turns sound
                // off. Both rebuild the pause menu and fade to it.
                if (keyEvent.key == GameAction.SELECT || keyEvent.action == 8 || keyEvent.key == 53 || keyEvent.key == 100) {
                    GameData.sound = true;
                    SoundManager.playMusic();
                    this.showPauseMenu();
                    this.nextState = 4;
                    Transition.startFadeOut(this);
                    return;
                }
                if (keyEvent.key != GameAction.BACK) break;
                GameData.sound = false;
                this.showPauseMenu();
                this.nextState = 4;
                Transition.startFadeOut(this);
                return;
            }
            case 9: {
                // Options: select saves the toggles. Back reloads the saved data, undoing unsaved
                // toggles, and starts or stops the music to match the reloaded sound flag. Other
                // keys go to the menu.
                if (keyEvent.key == GameAction.SELECT) {
                    GameData.save();
                    this.nextState = 4;
                    Transition.startFadeOut(this);
                    break;
                }
                if (keyEvent.key == GameAction.BACK) {
                    GameData.load();
                    if (GameData.sound) {
                        if (!SoundManager.isPlaying()) {
                            SoundManager.playMusic();
                        }
                    } else if (SoundManager.isPlaying()) {
                        SoundManager.stopMusic();
                    }
                    this.nextState = 4;
                    Transition.startFadeOut(this);
                    break;
                }
                this.menu.handleKey(keyEvent);
                ((GameCanvas2)this.app).repaint();
                return;
            }
        }
    }

    /**
     * Acts only during play. Outside demo mode it resets the display mode and layout and redraws
     * the HUD before opening the pause menu; both values of the flag lead to state 4.
     */
    private void pauseGame(boolean bl) {
        if (this.state != 3) {
            return;
        }
        Log.enter(50, "ScreenGame", "pauseGame()");
        if (!MyApplication.demoMode) {
            GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
            this.calculateResolutionVars();
            this.progressImage = null;
            this.progressDirty = true;
            this.updateProgressImage(false);
        }
        this.showPauseMenu();
        if (bl) {
            this.state = 4;
        } else {
            this.state = 4;
        }
        Log.exit(50, "ScreenGame", "pauseGame()");
    }

    /**
     * Switches between zoom 1000 and 500. cameraY is doubled or halved with the zoom, in line with
     * getCameraMinY, which doubles sceneMinY when zoomed out. Zooming out while cameraX << 4
     * exceeds centerX also starts the glide back.
     */
    private void toggleZoom() {
        if (this.zoomed) {
            this.setScale(500);
            this.cameraY<<=1;
            this.zoomed = false;
            if (this.cameraX << 4 > ResourceManager.centerX) {
                this.cameraLocked = true;
            }
        } else {
            this.setScale(1000);
            this.cameraY/=2;
            this.zoomed = true;
        }
    }

    @Override
    public final void keyReleased(KeyEvent keyEvent) {
        switch (this.state) {
            case 3: {
                this.aimingUp = false;
                this.aimingDown = false;
                this.movingLeft = false;
                this.movingRight = false;
                if (keyEvent.action != 8 && keyEvent.key != 53 || !this.firing || this.hasActiveShot() || this.shotQueue[0] == 0) break;
                byte by = this.shotQueue[0];
                int n2 = this.power / 100;
                int n3 = 20;
                Vec2[] arrvec2 = this.playerBody.getVertices();
                // launch from the middle of the rear edge towards the middle of the front edge
                int n5 = arrvec2[2].x + (arrvec2[3].x - arrvec2[2].x) / 2;
                int n6 = arrvec2[2].y + (arrvec2[3].y - arrvec2[2].y) / 2;
                int n7 = arrvec2[1].x + (arrvec2[0].x - arrvec2[1].x) / 2;
                int n8 = arrvec2[1].y + (arrvec2[0].y - arrvec2[1].y) / 2;
                Vec2 vec2 = new Vec2(n5, n6);
                vec2.subtract(new Vec2(n7, n8));
                // The direction vector between the two edge midpoints is scaled by power/100 times
                // ScaleUtil.toFixed(14)/10. At full power 15000, n2 is 150, so the factor is
                // fifteen times toFixed(14).
                vec2.multiplyFixed((long)(n2 * ScaleUtil.toFixed(14) / 10));
                // The spawn point is the edge midpoint converted to ints and offset by 5 on each
                // axis, and the shot size is 20.
                this.spawnShot(by, n3, Vec2.fromInt(ScaleUtil.toInt(n5) + 5, ScaleUtil.toInt(n6) + 5), vec2);
                // Pops the front shot: the rest move down one slot and the last slot becomes 0, so
                // [5,6,7,0,...] becomes [6,7,0,...].
                this.shotQueue[0] = 0;
                for (int n9 = 0; n9 < this.shotQueue.length - 1; ++n9) {
                    this.shotQueue[n9] = this.shotQueue[n9 + 1];
                }
                this.shotQueue[this.shotQueue.length - 1] = 0;
                this.power = 0;
                this.firing = false;
                break;
            }
        }
    }

    /**
     * True when any cached body has flags of type 5 or higher, which covers launched shots and
     * their fragments. Null entries and unflagged bodies are skipped, and it returns false while
     * the cache has never been filled.
     */
    private boolean hasActiveShot() {
        if (this.bodies == null) {
            return false;
        }
        for (int i2 = 0; i2 < this.bodyCount; ++i2) {
            Flags flags;
            if (this.bodies[i2] == null || (flags = (Flags)this.bodyInfo.get(this.bodies[i2])) == null || flags.type < 5) continue;
            return true;
        }
        return false;
    }

    @Override
    public final void paint(Graphics2 g2) {
        switch (this.state) {
            case 2: {
                this.drawScene(g2);
                if (this.levelFile != null) {
                    this.menu.paint(g2);
                    ResourceManager.drawText(g2, true);
                }
                ResourceManager.drawLeftCommand(g2, 3);
                return;
            }
            case 3: {
                this.drawScene(g2);
                ResourceManager.drawRightCommand(g2, 7);
                return;
            }
            case 4: 
            case 9: {
                this.drawScene(g2);
                this.menu.paint(g2);
                ResourceManager.drawLeftCommand(g2, 0);
                if (this.state != 9) break;
                ResourceManager.drawRightCommand(g2, 2);
                return;
            }
            case 5: {
                this.drawScene(g2);
                this.menu.paint(g2);
                ResourceManager.drawRightCommand(g2, 4);
                ResourceManager.drawLeftCommand(g2, 3);
                return;
            }
            case 6: {
                this.drawScene(g2);
                this.menu.paint(g2);
                ResourceManager.drawRightCommand(g2, 4);
                break;
            }
            case 8: {
                this.drawScene(g2);
                this.menu.paint(g2);
                ResourceManager.drawText(g2, false);
                ResourceManager.drawRightCommand(g2, 2);
                return;
            }
            case 10: {
                this.drawScene(g2);
                ResourceManager.drawLeftCommand(g2, 0);
                ResourceManager.drawRightCommand(g2, 1);
                this.menu.paint(g2);
                if (Transition.state != 0) break;
                ResourceManager.drawText(g2, true);
                return;
            }
        }
    }

    /**
     * Paints back to front: background fill, parallax decors and hills, bodies, ground, level-end
     * marker and effects, then the power bar, arrows for off-screen enemies, HUD strip, shot queue
     * and touch controls. Scene x is offset by cameraX >> 4 and scene y by getCameraScreenOffset.
     */
    private void drawScene(Graphics2 g2) {
        g2.setColor(this.groundColor);
        g2.fillRect(0, 0, g2.getWidth(), g2.getHeight());
        // Vertical parallax: back layers shift by a tenth of the camera offset and front layers by
        // a twentieth, and zoomed-out mode lifts them by 100. Horizontally, back layers move at a
        // third of the camera speed and front layers at half.
        int n4 = this.getCameraScreenOffset() / 10;
        int n5 = 0;
        if (!this.zoomed) {
            n5 = 100;
        }
        for (int i2 = this.backDecors.size() - 1; i2 >= 0; --i2) {
            AnimatedImage animatedImage = (AnimatedImage)this.backDecors.elementAt(i2);
            int n3 = animatedImage.getX();
            animatedImage.draw(g2, n3 - (this.cameraX >> 4) / 3, animatedImage.getY() - this.getCameraScreenOffset() - n4 - n5);
        }
        ResourceManager.hillsFar.draw(g2, -(this.cameraX >> 4) / 3 - 100, this.farLayerY - n5 - this.getCameraScreenOffset() - n4);
        for (int i3 = this.frontDecors.size() - 1; i3 >= 0; --i3) {
            AnimatedImage animatedImage = (AnimatedImage)this.frontDecors.elementAt(i3);
            int n3 = animatedImage.getX();
            animatedImage.draw(g2, n3 - (this.cameraX >> 4) / 2, animatedImage.getY() - this.getCameraScreenOffset() - n4 / 2 - n5);
        }
        ResourceManager.hillsNear.draw(g2, -(this.cameraX >> 4) / 2 - 100, this.nearLayerY - MathUtil.proportion(19, 20, n5) - this.getCameraScreenOffset() - n4 / 2);
        // Refreshes the shared body cache that update and hasActiveShot read.
        this.bodyCount = this.world.getBodyCount();
        this.bodies = this.world.getBodies();
        g2.setColor(0);
        for (int i4 = 0; i4 < this.bodyCount; ++i4) {
            Body body = this.bodies[i4];
            Vec2[] arrvec2 = body.getVertices();
            Flags flags = (Flags)this.bodyInfo.get(body);
            g2.setColor(16777215);
            if (flags != null) {
                // Type 18 bodies are never drawn. Each paint takes 33 from their timer, and when
                // it runs out their health is set to -14, so the next removeDeadBodies drops them.
                if (flags.type == 18) {
                    flags.timer -= 33;
                    if (flags.timer <= 0) {
                        flags.health = -14;
                    }
                    continue;
                }
                if (flags.health < 0) {
                    // destroyed body: play its explosion animation
                    Vec2 vec2 = body.getPosition();
                    // During play, health drops from -1 by one per paint, and the frame shown is
                    // |health/2|: -1 gives frame 0 and -13 gives frame 6. The paint that reaches
                    // -14 is the last one before removal.
                    int n6 = Math.abs(flags.health / 2);
                    int n7 = this.scaleValue(vec2.getX()) - (this.cameraX >> 4) - ResourceManager.enemySprite.getWidth();
                    int n8 = this.scaleValue(vec2.getY()) - this.getCameraScreenOffset() - ResourceManager.enemySprite.getHeight();
                    AnimatedImage animatedImage = ResourceManager.explosion;
                    // Type 3 bodies break with an animation chosen by kind, types 16 and 18 use
                    // the small explosion, and the full explosion covers everything else,
                    // including a missing image.
                    if (flags.type == 3) {
                        if (flags.kind == 2) {
                            animatedImage = ResourceManager.breakKindTwo;
                        }
                        if (flags.kind == 1) {
                            animatedImage = ResourceManager.breakKindOne;
                        }
                    }
                    if (flags.type == 18 || flags.type == 16) {
                        animatedImage = ResourceManager.explosionSmall;
                    }
                    if (animatedImage == null) {
                        animatedImage = ResourceManager.explosion;
                    }
                    animatedImage.setPosition(n7, n8);
                    animatedImage.setFrame(n6);
                    animatedImage.paint(g2);
                    if (this.state == 3) {
                        flags.health--;
                    }
                    continue;
                }
            }
            // Off-screen bodies are not drawn, but only after the countdowns above, so destruction
            // timing does not depend on what is in view.
            if (!this.isVisible(g2, body)) continue;
            // A single vertex marks a circle, and its radius is the scaled y of that shape vertex.
            if (arrvec2.length == 1) {
                int n6 = this.scaleValue(ScaleUtil.toInt(body.getShape().getVertices()[0].y));
                int n7 = this.scaleValue(body.getPosition().getX()) - (this.cameraX >> 4);
                int n8 = this.scaleValue(body.getPosition().getY()) - this.getCameraScreenOffset();
                if (flags != null && flags.type == 4) {
                    g2.setColor(16777215);
                    // The enemy sprite frame comes from the rotation: the degrees are normalised
                    // to 0–359 and then (360 - angle)/30 is taken, so 90 degrees gives frame 9 and
                    // 0 degrees gives 12.
                    int n9 = ScaleUtil.toDegrees((long)body.getRotation());
                    int n10;
                    if ((n10 = n9 % 360) < 0) {
                        n10 += 360;
                    }
                    ResourceManager.enemySprite.setFrame((360 - n10) / 30);
                    ResourceManager.enemySprite.setPosition(n7, n8);
                    ResourceManager.enemySprite.paint(g2);
                    // The health bar appears once health differs from 10000. The red width is
                    // proportional to health over 10000, inside a black frame 8 scaled units tall.
                    if (flags.health != 10000) {
                        int n11 = ResourceManager.enemySprite.getWidth();
                        int n12 = this.scaleValue(8);
                        int n13 = n7 - n11 / 2;
                        int n14 = n8 - ResourceManager.enemySprite.getHeight();
                        g2.setColor(0);
                        g2.fillRect(n13, n14, n11, n12);
                        g2.setColor(16711680);
                        g2.fillRect(n13 + 1, n14 + 1, MathUtil.proportion(flags.health, 10000, ResourceManager.enemySprite.getWidth() - 2), n12 - 2);
                    }
                } else {
                    g2.setColor(this.colorBody);
                    if (flags != null) {
                        if (flags.kind == 1) {
                            g2.setColor(this.colorTypeOne);
                        }
                        if (flags.kind == 3) {
                            g2.setColor(this.colorTypeThree);
                        }
                        if (flags.kind == 4) {
                            g2.setColor(this.bandColorA);
                        }
                    }
                    g2.fillArc(n7 - n6, n8 - n6, n6 << 1, n6 << 1, 0, 360);
                    g2.setColor(this.colorOutline);
                    if (flags != null) {
                        if (flags.kind == 1) {
                            g2.setColor(this.colorTypeOneLine);
                        }
                        if (flags.kind == 3) {
                            g2.setColor(this.colorPlank);
                        }
                        if (flags.kind == 4) {
                            g2.setColor(0);
                        }
                    }
                    g2.drawArc(n7 - n6, n8 - n6, n6 << 1, n6 << 1, 0, 360);
                }
                continue;
            }
            // Converts polygon vertices to screen pixels; polygons without flags are skipped right
            // after this.
            int[] arrn = new int[arrvec2.length];
            int[] arrn2 = new int[arrvec2.length];
            for (int i5 = 0; i5 < arrvec2.length; ++i5) {
                arrn[i5] = this.scaleValue(arrvec2[i5].getX()) - (this.cameraX >> 4);
                arrn2[i5] = this.scaleValue(arrvec2[i5].getY()) - this.getCameraScreenOffset();
            }
            g2.setColor(11184810);
            if (flags == null) continue;
            if (flags.kind == 1) {
                g2.setColor(this.colorTypeOne);
                g2.fillPolygon(arrn, arrn2);
                // When zoomed in on a body with four or more vertices, two bands are shaded along
                // edges 0–1 and 3–2. One runs from vertices 0 and 3 to a quarter of the first
                // edge's height, in colorHighlight. The other runs from three quarters to vertices
                // 1 and 2, in colorPink.
                if (this.zoomed && arrn.length > 3) {
                    int n6 = GameScreen2.getFirstSegmentHeight(body.getShape());
                    this.computeSlope(arrn[0], arrn2[0], arrn[1], arrn2[1], n6, FixedPoint.toFixed(n6 / 4));
                    this.quadXs[0] = arrn[0];
                    this.quadYs[0] = arrn2[0];
                    this.quadXs[1] = this.resultX;
                    this.quadYs[1] = this.resultY;
                    this.computeSlope(arrn[3], arrn2[3], arrn[2], arrn2[2], n6, FixedPoint.toFixed(n6 / 4));
                    this.quadXs[2] = this.resultX;
                    this.quadYs[2] = this.resultY;
                    this.quadXs[3] = arrn[3];
                    this.quadYs[3] = arrn2[3];
                    g2.setColor(this.colorHighlight);
                    g2.fillPolygon(this.quadXs, this.quadYs);
                    this.computeSlope(arrn[0], arrn2[0], arrn[1], arrn2[1], n6, FixedPoint.toFixed(n6 / 4) * 3);
                    this.quadXs[0] = this.resultX;
                    this.quadYs[0] = this.resultY;
                    this.quadXs[1] = arrn[1];
                    this.quadYs[1] = arrn2[1];
                    this.computeSlope(arrn[3], arrn2[3], arrn[2], arrn2[2], n6, FixedPoint.toFixed(n6 / 4) * 3);
                    this.quadXs[2] = arrn[2];
                    this.quadYs[2] = arrn2[2];
                    this.quadXs[3] = this.resultX;
                    this.quadYs[3] = this.resultY;
                    g2.setColor(this.colorPink);
                    g2.fillPolygon(this.quadXs, this.quadYs);
                }
                g2.setColor(this.colorTypeOneLine);
                g2.drawPolygon(arrn, arrn2);
            } else if (flags.kind == 3) {
                g2.setColor(this.colorTypeThree);
                g2.fillPolygon(arrn, arrn2);
                Vec2[] arrvec22 = body.getShape().getVertices();
                int n6 = arrvec22[2].getX() - arrvec22[1].getX();
                // Kind 3 shading uses two triangles: vertices 0 and 1 plus a point n6/2 along edge
                // 1–2, and vertices 2 and 3 plus a point n6/2 along edge 0–3. n6 is vertex 2 x
                // minus vertex 1 x in shape coordinates.
                if (this.zoomed && arrn.length > 3) {
                    this.computeSlope(arrn[1], arrn2[1], arrn[2], arrn2[2], n6, FixedPoint.toFixed(n6 / 2));
                    this.polyX[0] = arrn[0];
                    this.polyX[1] = arrn[1];
                    this.polyX[2] = this.resultX;
                    this.polyY[0] = arrn2[0];
                    this.polyY[1] = arrn2[1];
                    this.polyY[2] = this.resultY;
                    g2.setColor(this.colorTypeThreeLine);
                    g2.fillPolygon(this.polyX, this.polyY);
                    this.computeSlope(arrn[0], arrn2[0], arrn[3], arrn2[3], n6, FixedPoint.toFixed(n6 / 2));
                    this.polyX[0] = arrn[2];
                    this.polyX[1] = arrn[3];
                    this.polyX[2] = this.resultX;
                    this.polyY[0] = arrn2[2];
                    this.polyY[1] = arrn2[3];
                    this.polyY[2] = this.resultY;
                    g2.setColor(this.colorTypeThreeLine);
                    g2.fillPolygon(this.polyX, this.polyY);
                }
                g2.setColor(this.colorPlank);
                g2.drawPolygon(arrn, arrn2);
            } else if (flags.kind == 4) {
                g2.setColor(this.bandColorA);
                g2.fillPolygon(arrn, arrn2);
                g2.setColor(0);
                g2.drawPolygon(arrn, arrn2);
                // Only the player body also gets cannon art at cannonX, cannonY. The zoomed-out
                // cannon image is used when zoomed out, otherwise the plain cannon. The gunner
                // with dust and wheel is drawn only when neither image applies.
                if (body != this.playerBody) continue;
                g2.setColor(16777215);
                int n6 = this.scaleValue(this.cannonX) - (this.cameraX >> 4);
                int n7 = this.scaleValue(this.cannonY) - this.getCameraScreenOffset();
                if (!this.zoomed && ResourceManager.cannonZoomedOut != null) {
                    ResourceManager.cannonZoomedOut.setPosition(n6, n7);
                    ResourceManager.cannonZoomedOut.paint(g2);
                } else if (ResourceManager.cannon != null) {
                    ResourceManager.cannon.setPosition(n6, n7);
                    ResourceManager.cannon.paint(g2);
                    this.effects.paint(g2, 1, (this.cameraX >> 4) + this.hudOffsetX, this.getCameraScreenOffset() + this.hudOffsetY);
                } else {
                    // Blink timing is counted in paints. blinkDelay runs down with the gunner on
                    // frame 0. Then blinkFrame 0 to 28 gives frame 2 - |blinkFrame - 14| / 5,
                    // which runs 0, 1, 2 in the middle and back to 0, and then a new delay is
                    // drawn.
                    if (this.blinkDelay > 0) {
                        this.blinkDelay--;
                        if (this.blinkDelay <= 0) {
                            this.blinkFrame = 0;
                        }
                        ResourceManager.gunner.setFrame(0);
                    } else {
                        ResourceManager.gunner.setFrame(2 - Math.abs(this.blinkFrame - 14) / 5);
                        if (this.blinkFrame < 28) {
                            this.blinkFrame++;
                        } else {
                            this.resetBlinkDelay();
                        }
                    }
                    ResourceManager.gunner.setPosition(n6, n7);
                    ResourceManager.gunner.paint(g2);
                    this.effects.paint(g2, 1, (this.cameraX >> 4) + this.hudOffsetX, this.getCameraScreenOffset() + this.hudOffsetY);
                    // Dust and wheel animate from the clock: getTime() % 9 / 3 gives frames 0 to
                    // 2.
                    ResourceManager.dust.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                    ResourceManager.dust.setPosition(n6 - this.aimOffsetX, n7 + ResourceManager.gunner.getHeight() + this.aimOffsetY);
                    ResourceManager.dust.paint(g2);
                    ResourceManager.wheel.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                    ResourceManager.wheel.setPosition(n6, n7 + ResourceManager.gunner.getHeight());
                    ResourceManager.wheel.paint(g2);
                }
            } else {
                g2.setColor(this.colorBody);
                g2.fillPolygon(arrn, arrn2);
                if (this.zoomed && arrn.length > 3) {
                    int n6 = GameScreen2.getFirstSegmentHeight(body.getShape());
                    this.computeSlope(arrn[0], arrn2[0], arrn[1], arrn2[1], n6, FixedPoint.toFixed(n6 / 4));
                    this.quadXs[0] = arrn[0];
                    this.quadYs[0] = arrn2[0];
                    this.quadXs[1] = this.resultX;
                    this.quadYs[1] = this.resultY;
                    this.computeSlope(arrn[3], arrn2[3], arrn[2], arrn2[2], n6, FixedPoint.toFixed(n6 / 4));
                    this.quadXs[2] = this.resultX;
                    this.quadYs[2] = this.resultY;
                    this.quadXs[3] = arrn[3];
                    this.quadYs[3] = arrn2[3];
                    g2.setColor(this.colorHeavy);
                    g2.fillPolygon(this.quadXs, this.quadYs);
                    this.computeSlope(arrn[0], arrn2[0], arrn[1], arrn2[1], n6, FixedPoint.toFixed(n6 / 4) * 3);
                    this.quadXs[0] = this.resultX;
                    this.quadYs[0] = this.resultY;
                    this.quadXs[1] = arrn[1];
                    this.quadYs[1] = arrn2[1];
                    this.computeSlope(arrn[3], arrn2[3], arrn[2], arrn2[2], n6, FixedPoint.toFixed(n6 / 4) * 3);
                    this.quadXs[2] = arrn[2];
                    this.quadYs[2] = arrn2[2];
                    this.quadXs[3] = this.resultX;
                    this.quadYs[3] = this.resultY;
                    g2.setColor(this.colorLight);
                    g2.fillPolygon(this.quadXs, this.quadYs);
                }
                g2.setColor(this.colorOutline);
                g2.drawPolygon(arrn, arrn2);
            }
        }
        // After the bodies, skyColor fills from groundY downward and the ground strip is drawn
        // over it. The level-end marker is placed one screen width past the scaled cameraMaxX.
        g2.setColor(this.skyColor);
        g2.fillRect(0, this.groundY - this.getCameraScreenOffset(), g2.getWidth(), g2.getHeight());
        ResourceManager.ground.draw(g2, -(this.cameraX >> 4) - this.groundOffsetX, this.horizonY - this.getCameraScreenOffset());
        int n15 = this.scaleValue(this.cameraMaxX) >> 4;
        ResourceManager.levelEnd.setPosition(n15 - (this.cameraX >> 4) + g2.getWidth(), this.groundY - this.getCameraScreenOffset());
        ResourceManager.levelEnd.paint(g2);
        this.effects.paint(g2, 4, this.cameraX >> 4, this.getCameraScreenOffset());
        // The power bar width is power over 15000 in 1/256 steps, times the screen width: power
        // 7500 on a 240-pixel screen gives 128 * 240 >> 8 = 120 pixels. Two half-height stripes
        // sit below the HUD strip, with tick marks every tenth of the screen.
        int n16 = ResourceManager.screenWidth;
        int n17 = (this.power << 8) / 15000 * n16 >> 8;
        int n18 = this.progressImage.getHeight();
        int n19 = this.powerBarHeight;
        int n20 = n19 / 2;
        int n21 = ResourceManager.screenWidth / 10;
        g2.setColor(16730368);
        g2.fillRect(0, n18, n17, n20);
        g2.setColor(11353344);
        g2.fillRect(0, n18 + n20, n17, n20);
        g2.setColor(2232592);
        for (int i6 = 0; i6 < ResourceManager.screenWidth; i6 += n21) {
            g2.drawLine(i6, n18, i6, n18 + n19);
        }
        g2.getGraphics().setStrokeStyle(1);
        g2.drawLine(0, n18 + n19, ResourceManager.screenWidth, n18 + n19);
        g2.getGraphics().setStrokeStyle(0);
        // arrows at the screen edge pointing to enemies outside the view
        for (int i7 = this.enemies.size() - 1; i7 >= 0; --i7) {
            Body body = (Body)this.enemies.elementAt(i7);
            if (this.isVisible(g2, body)) continue;
            boolean bl = false;
            boolean bl2 = false;
            boolean bl3 = false;
            boolean bl4 = false;
            int n22 = this.scaleValue(body.getPosition().getX()) - (this.cameraX >> 4);
            int n23 = this.scaleValue(body.getPosition().getY()) - this.getCameraScreenOffset();
            // The arrow point is clamped to the edge the enemy lies beyond, with the top edge at y
            // 20. The triangle shape is chosen from the combinations of left or right with above
            // or below.
            int n24 = n22;
            int n25 = n23;
            if (n22 < 0) {
                n24 = 0;
                bl = true;
            }
            if (n22 > ResourceManager.screenWidth) {
                n24 = g2.getWidth();
                bl2 = true;
            }
            if (n23 < 0) {
                n25 = 20;
                bl3 = true;
            }
            if (n23 > ResourceManager.screenHeight) {
                n25 = ResourceManager.screenHeight;
                bl4 = true;
            }
            g2.setColor(16711680);
            if (bl) {
                if (bl3) {
                    g2.fillTriangle(n24, n25, n24 + 8, n25, n24 + 8, n25 + 8);
                } else if (bl4) {
                    g2.fillTriangle(n24, n25, n24, n25 - 8, n24 + 8, n25);
                } else {
                    g2.fillTriangle(n24, n25, n24 + 8, n25 - 8, n24 + 8, n25 + 8);
                }
            } else if (bl2) {
                if (bl3) {
                    g2.fillTriangle(n24, n25, n24, n25 + 8, n24 - 8, n25);
                } else if (bl4) {
                    g2.fillTriangle(n24, n25 - 8, n24, n25, n24 - 8, n25);
                } else {
                    g2.fillTriangle(n24 - 8, n25 - 8, n24, n25, n24 - 8, n25 + 8);
                }
            } else if (bl3) {
                g2.fillTriangle(n24 - 8, n25 + 8, n24, n25, n24 + 8, n25 + 8);
            } else if (bl4) {
                g2.fillTriangle(n24 - 8, n25 - 8, n24 + 8, n25 - 8, n24, n25);
            }
        }
        // Redraws the HUD strip here only if something marked it dirty since it was last drawn.
        this.updateProgressImage(false);
        this.progressImage.draw(g2, 0, 0);
        int n26 = ResourceManager.shotIcons.getWidth();
        int n27 = this.progressImage.getHeight() + this.powerBarHeight + 2;
        int n28 = 1;
        // Queued shots are drawn as icons with frame value minus 5, left to right with 1-pixel
        // gaps, stopping at the first empty slot.
        for (int i8 = 0; i8 < this.shotQueue.length && this.shotQueue[i8] != 0; ++i8) {
            ResourceManager.shotIcons.setFrame(this.shotQueue[i8] - 5);
            ResourceManager.shotIcons.setPosition(n28, n27);
            ResourceManager.shotIcons.paint(g2);
            n28 += n26 + 1;
        }
        int n29 = n27 + (ResourceManager.shotIcons.getHeight() + 1);
        // Saves the touch row position for pressedLeftButton.
        this.touchBarY = n29;
        // In demo mode during play, draws touch buttons for aim up, fire and aim down. Each aim
        // button switches frame at its angle limit. The fire button alternates frames every two
        // clock ticks while a type 6 to 18 shot is active.
        if (this.state == 3 && MyApplication.demoMode) {
            ResourceManager.touchButtons.setFrame(this.cannonAngle > -60 ? 0 : 1);
            ResourceManager.touchButtons.setPosition(1, n29);
            ResourceManager.touchButtons.paint(g2);
            int n30 = 1 + (ResourceManager.touchButtons.getWidth() + 1);
            if (this.activeShot != null) {
                Flags flags = (Flags)this.bodyInfo.get(this.activeShot);
                if (flags.type >= 6 && flags.type <= 18) {
                    ResourceManager.touchButtons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
                } else {
                    ResourceManager.touchButtons.setFrame(5);
                }
            } else {
                ResourceManager.touchButtons.setFrame(this.hasActiveShot() ? 5 : 4);
            }
            ResourceManager.touchButtons.setPosition(n30, n29);
            ResourceManager.touchButtons.paint(g2);
            int n31 = n30 + (ResourceManager.touchButtons.getWidth() + 1);
            ResourceManager.touchButtons.setFrame(this.cannonAngle < -13 ? 2 : 3);
            ResourceManager.touchButtons.setPosition(n31, n29);
            ResourceManager.touchButtons.paint(g2);
        }
        // Bottom controls: two centered buttons for the camera glide and zoom, labels outside demo
        // mode, and pan arrows on both sides in demo mode. pressedLeftButton uses the same
        // geometry.
        if (this.state != 3) {
            return;
        }
        int n6 = ResourceManager.controlButtons.getWidth();
        int n7 = ResourceManager.controlButtons.getHeight();
        int n8 = ResourceManager.centerX;
        int n9 = ResourceManager.screenHeight - n7;
        if (this.state != 3) {
            return;
        }
        g2.setClip(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
        ResourceManager.controlButtons.setFrame(2);
        ResourceManager.controlButtons.setPosition(n8 - n6, n9);
        ResourceManager.controlButtons.paint(g2);
        ResourceManager.controlButtons.setFrame(5);
        ResourceManager.controlButtons.setPosition(n8, n9);
        ResourceManager.controlButtons.paint(g2);
        if (!MyApplication.demoMode) {
            ResourceManager.controlLabels.setFrame(10);
            ResourceManager.controlLabels.setPosition(n8 - n6, n9 + n7 - ResourceManager.controlLabels.getHeight());
            ResourceManager.controlLabels.paint(g2);
            ResourceManager.controlLabels.setFrame(11);
            ResourceManager.controlLabels.setPosition(n8, n9 + n7 - ResourceManager.controlLabels.getHeight());
            ResourceManager.controlLabels.paint(g2);
        }
        if (MyApplication.demoMode) {
            ResourceManager.arrows.setPosition(n8 - n6 * 2, n9);
            ResourceManager.arrows.setReversed(false);
            ResourceManager.arrows.paint(g2);
            ResourceManager.arrows.setPosition(n8 + n6, n9);
            ResourceManager.arrows.setReversed(true);
            ResourceManager.arrows.paint(g2);
        }
    }

    @Override
    public final void pressedLeftButton(int n2, int n3) {
        if (Transition.state != 0) {
            return;
        }
        GameAction gameAction = GameCanvas2.getInstance().getManager().getActions();
        switch (this.state) {
            case 3: {
                if (ResourceManager.isLeftCommandHit(n2, n3)) {
                    gameAction.inject(GameAction.SELECT);
                    return;
                }
                if (ResourceManager.isRightCommandHit(n2, n3)) {
                    gameAction.inject(GameAction.BACK);
                    return;
                }
                boolean bl = GameCanvas2.getInstance().getManager().getDisplay().getOrientation() == 1;
                // Touch row: three slots, each touchButtons height plus 1 wide, starting at x 0.
                // Slot 1 injects the code keyPressed turns into aim up for the current orientation
                // (54 or 50), slot 2 fire (53), and slot 3 aim down (52 or 56).
                if (n3 >= this.touchBarY && n3 <= this.touchBarY + ResourceManager.touchButtons.getHeight()) {
                    int n4 = ResourceManager.touchButtons.getHeight() + 1;
                    if (n2 <= n4) {
                        gameAction.inject(bl ? 54 : 50);
                        return;
                    }
                    if (n2 <= n4 * 2) {
                        gameAction.inject(53);
                        return;
                    }
                    if (n2 <= n4 * 3) {
                        gameAction.inject(bl ? 52 : 56);
                        return;
                    }
                }
                {
                    // Bottom row, matching drawScene: the outer left slot pans left, the inner
                    // left toggles the camera glide, the inner right toggles zoom and the outer
                    // right pans right. Taps above the row do nothing.
                    int n5 = ResourceManager.controlButtons.getWidth();
                    int n6 = ResourceManager.controlButtons.getHeight();
                    int n7 = ResourceManager.centerX;
                    if (n3 < ResourceManager.screenHeight - n6) return;
                    if (n2 >= n7 - n5 *2 && n2 < n7 - n5) {
                        gameAction.inject(bl ? 50 : 52);
                        return;
                    }
                    if (n2 >= n7 - n5 && n2 < n7) {
                        this.cameraLocked = !this.cameraLocked;
                        return;
                    }
                    if (n2 >= n7 && n2 < n7 + n5) {
                        this.toggleZoom();
                        return;
                    }
                    if (n2 < n7 + n5 || n2 >= n7 + n5 * 2) return;
                    gameAction.inject(bl ? 56 : 54);
                    return;
                }
            }
            case 4: 
            case 9: {
                if (ResourceManager.isLeftCommandHit(n2, n3)) {
                    ((GameCanvas2)this.app).getManager().getActions().inject(GameAction.SELECT);
                    return;
                }
                if (ResourceManager.isRightCommandHit(n2, n3)) {
                    ((GameCanvas2)this.app).getManager().getActions().inject(GameAction.BACK);
                    return;
                }
                // In pause and options, tapping item 0 acts on the selected item. Taps within two
                // arrow widths of scrollArrowX move the selection; each arrow's hit band runs from
                // half an arrow height above its y to one and a half below.
                if (this.menu.getItem(0).contains(n2, n3)) {
                    this.onMenuAction(this.menu.getSelectedIndex());
                    return;
                }
                int n9 = ResourceManager.scrollArrow.getWidth() << 1;
                int n10 = Math.abs(n2 - ResourceManager.scrollArrowX);
                if (n10 > n9) {
                    return;
                }
                n10 = ResourceManager.scrollArrow.getHeight() / 2;
                if (n3 >= ResourceManager.scrollUpY - n10 && n3 <= ResourceManager.scrollUpY + n10 * 3) {
                    this.menu.scrollUp();
                    return;
                }
                if (n3 < ResourceManager.scrollDownY - n10) return;
                if (n3 > ResourceManager.scrollDownY + n10 * 3) return;
                this.menu.scrollDown();
                return;
            }
            case 5: 
            case 6: {
                if (ResourceManager.isLeftCommandHit(n2, n3)) {
                    gameAction.inject(GameAction.SELECT);
                    return;
                }
                if (!ResourceManager.isRightCommandHit(n2, n3)) return;
                gameAction.inject(GameAction.BACK);
                return;
            }
            case 2: 
            case 8: 
            case 10: {
                // In states 2 and 10 the left command injects select. In state 8 a tap reloads the
                // help text when the application is in demo mode but this screen's demoMode copy
                // is not set. Arrow taps inject 50 and 56, which the scroll code in update checks.
                if (this.state == 2 || this.state == 10) {
                    if (ResourceManager.isLeftCommandHit(n2, n3)) {
                        gameAction.inject(GameAction.SELECT);
                        return;
                    }
                } else if (this.state == 8 && !this.demoMode && MyApplication.demoMode) {
                    this.startDemo();
                    return;
                }
                if (ResourceManager.isRightCommandHit(n2, n3)) {
                    gameAction.inject(GameAction.BACK);
                    return;
                }
                {
                    int n11 = ResourceManager.scrollArrow.getWidth() << 1;
                    int n12 = Math.abs(n2 - ResourceManager.scrollArrowX);
                    if (n12 > n11) {
                        return;
                    }
                }
                int n13 = ResourceManager.scrollArrow.getHeight() / 2;
                if (n3 >= ResourceManager.scrollUpY - n13 && n3 <= ResourceManager.scrollUpY + n13 * 3) {
                    gameAction.inject(50);
                    ((GameCanvas2)this.app).repaint();
                    return;
                }
                if (n3 < ResourceManager.scrollDownY - n13) return;
                if (n3 > ResourceManager.scrollDownY + n13 * 3) return;
                gameAction.inject(56);
                ((GameCanvas2)this.app).repaint();
                return;
            }
        }
    }

    @Override
    public final void bindKeys() {
        GameAction gameAction = GameCanvas2.getInstance().getManager().getActions();
        gameAction.register(GameAction.SELECT);
        gameAction.register(GameAction.BACK);
        gameAction.register(49);
        gameAction.register(50);
        gameAction.register(51);
        gameAction.register(52);
        gameAction.register(53);
        gameAction.register(54);
        gameAction.register(55);
        gameAction.register(56);
    }

    @Override
    public final int scaleValue(int n2) {
        return n2 * this.scale / 1000;
    }

    /**
     * Screen y of the camera: cameraY in sixteenths, plus the width-height difference in
     * orientation 1 (doubled when zoomed out), 80 more on a 480x360 screen, and screenHeight - 335
     * when zoomed out. Zoomed out on a 320-pixel-high screen in orientation 0, cameraY -2560 gives
     * -160 - 15 = -175.
     */
    private int getCameraScreenOffset() {
        int n2 = this.cameraY >> 4;
        int n3 = this.zoomed ? 1 : 2;
        if (GameCanvas2.getInstance().getManager().getDisplay().getOrientation() == 1) {
            n2+=(ResourceManager.screenWidth - ResourceManager.screenHeight)*n3;
        }
        if (ResourceManager.screenWidth == 480 && ResourceManager.screenHeight == 360) {
            n2+=80;
        }
        if (!this.zoomed) {
            n2+=-15 + ResourceManager.screenHeight - 320;
        }
        return n2;
    }

    /**
     * Upper bound for cameraY. It is doubled when zoomed out, because toggleZoom doubles cameraY
     * at the same time.
     */
    private int getCameraMinY() {
        int n2 = this.sceneMinY;
        if (!this.zoomed) {
            n2<<=1;
        }
        return n2;
    }

    /**
     * Creates a non-rotating circular shot from Shape.circle(n2/2), so size 20 passes 10. It is
     * placed at vec2 with velocity vec22 in group 2, with 3000 health and Flags built from the
     * given byte and 2. The shot becomes activeShot, and its new contact is stored in mouseJoint.
     */
    private void spawnShot(byte by, int n2, Vec2 vec2, Vec2 vec22) {
        System.out.println("vecAcceleration[" + vec22.getX() + ", " + vec22.getY());
        Shape shape = Shape.circle(n2/2);
        shape.setMass(50);
        shape.setElasticity(60);
        shape.setFriction(70);
        Body body = new Body(vec2, shape, true);
        body.setVelocity(vec22);
        body.setRotatable(false);
        this.world.addBody(body);
        this.activeShot = body;
        this.activeShot.setGroup(2);
        Flags flags = new Flags(this, "Shot", by, (byte)2);
        flags.health = 3000;
        this.bodyInfo.put(body, flags);
        this.mouseJoint = Contact.create(this.activeShot, null, 4, 1, 1, 1, 1);
        this.world.addContact(this.mouseJoint);
    }

    /**
     * Bursts the active shot. The shot is marked destroyed and 20 type 18 shards leave its
     * position at angles stepped by 105414356/20, all with the same base speed; then the shot body
     * is removed. The shards count for hasActiveShot until their timers run out.
     */
    private void explodeShot() {
        Body body = this.activeShot;
        Flags flags = (Flags)this.bodyInfo.get(body);
        if (flags != null) {
            flags.health = -1;
        }
        Vec2 vec2 = Vec2.fromInt(0, 0);
        Vec2 vec23 = this.activeShot.toWorld(vec2);
        int n2 = 20;
        for (int i2 = 0; i2 < n2; ++i2) {
            Rotation rotation = Rotation.fromAngle(105414356 / n2 * i2);
            Vec2 vec22 = new Vec2(ScaleUtil.toFixed(200), 0);
            vec22.multiply(20);
            this.spawnShot((byte)18, 20, vec23, rotation.apply(vec22));
        }
        this.world.removeBody(body);
        this.bodyInfo.remove(body);
        this.activeShot = null;
    }

    /**
     * Applies a zoom level in per mille: scale becomes scaleBase * n2 / 1000, ground and horizon
     * are recomputed from 200 and 190 world units, and sprites are rescaled. The plain cannon is
     * rescaled only when there is no zoomed-out cannon image.
     */
    private void setScale(int n2) {
        System.out.println("setScale(" + n2 + ")");
        this.scale = this.scaleBase * n2 / 1000;
        this.groundY = this.scaleValue(200);
        this.groundOffsetX = 100;
        this.horizonY = this.scaleValue(190);
        ResourceManager.enemySprite.setScale(n2, n2);
        if (ResourceManager.cannon != null && ResourceManager.cannonZoomedOut == null) {
            ResourceManager.cannon.setScale(n2, n2);
        }
        ResourceManager.explosion.setScale(n2, n2);
        ResourceManager.explosionSmall.setScale(n2, n2);
        ResourceManager.breakKindOne.setScale(n2, n2);
        ResourceManager.breakKindTwo.setScale(n2, n2);
        ResourceManager.levelEnd.setScale(n2, n2);
        ResourceManager.ground.setScale(n2, n2);
    }

    /**
     * Rebuilds the level from scratch. state is held at 0 during the rebuild and restored at the
     * end. The display switches to mode 1 while loading and back to the saved orientation
     * afterward, with the layout recomputed both times.
     */
    private void resetGame2() {
        Log.enter(100, "ScreenGame", "resetGame()");
        int n5 = this.state;
        this.state = 0;
        MyApplication.resetting = true;
        this.shotTimer = 2000L;
        int n6 = GameCanvas2.getInstance().getManager().getDisplay().getOrientation();
        this.levelScore = 0;
        this.progressDirty = true;
        this.resetBlinkDelay();
        GameCanvas2.getInstance().getManager().getDisplay().setMode(1);
        this.calculateResolutionVars();
        int n7 = ResourceManager.currentLevel;
        Log.enter(100, "ScreenGame", "loadLevel()");
        ResourceLoader resourceLoader = GameCanvas2.getInstance().getManager().getResourceLoader();
        // The level file name is /s<world>l<level>.dat, so world 2 level 7 gives /s2l7.dat.
        StringBuffer buffer = new StringBuffer();
        buffer.append("/s");
        buffer.append(ResourceManager.currentWorld);
        buffer.append("l");
        buffer.append(n7);
        buffer.append(".dat");
        String string = buffer.toString();
        this.enemies.removeAllElements();
        // A fresh world with gravity 100 and a floor segment from (0,200) to (1000,200).
        this.world = new World();
        this.world.setGravity(100);
        Boundary boundary = new Boundary();
        boundary.addSegment(Vec2.fromInt(0, 200), Vec2.fromInt(1000, 200), (short)1);
        this.world.addBoundary(boundary);
        boundary.getShape().setFriction(100);
        this.effects.gravity = FixedPoint.toFixed(195);
        this.effects.reset();
        // calculateResolutionVars has just set viewWidthBase to 320, so scaleBase is 1000 and the
        // zoom starts at 1000.
        this.scaleBase = this.viewWidthBase * 1000 / 320;
        this.setScale(1000);
        this.activeShot = null;
        System.gc();
        Shape shape = Shape.rectangle(45, 22);
        shape.setMass(1000);
        shape.setElasticity(0);
        shape.setFriction(0);
        // The cannon art is placed from the offsets calculateResolutionVars just set. The cannon
        // body is a 45x22 rectangle at (22,171), set inactive and turned to -45 degrees, and
        // drawScene recognizes it through playerBody.
        this.cannonX = 0 - this.cannonOffsetX;
        this.cannonY = 160 - this.cannonOffsetY;
        this.cannonAngle = -45;
        Body body = new Body(Vec2.fromInt(22, 171), shape, true);
        body.setActive(false);
        body.setRotationDegrees(this.cannonAngle);
        this.world.addBody(body);
        this.playerBody = body;
        this.bodyInfo.put(body, new Flags(this, "Player canon", (byte)2, (byte)4));
        this.world.setContactListener(this);
        // Without the file the world holds only the cannon, and the shot queue and maxLevelScore
        // keep their earlier values.
        if (!ResourceLoader.exists(string)) {
            System.out.println("loadLevel(\"" + string + "\") : file not found");
        } else {
            DataReader dataReader = resourceLoader.open(string);
            // Record per body: two bytes for Flags (a first byte of 4 also lists the body as an
            // enemy), health as a short, a vertex count byte, x and y ints per vertex, density,
            // restitution and friction ints, two boolean flags, then rotation, x and y ints.
            // bodyCount holds the file's count until drawScene refreshes it from the world.
            this.bodyCount = dataReader.readByte();
            System.out.println("iDrawBodyCount: " + this.bodyCount);
            for (int i2 = 0; i2 < this.bodyCount; ++i2) {
                byte by = dataReader.readByte();
                byte by2 = dataReader.readByte();
                short s = dataReader.readShort();
                Flags flags = new Flags(this, "", by, by2);
                flags.health = s;
                Vec2[] arrvec2 = new Vec2[dataReader.readByte()];
                for (int i3 = 0; i3 < arrvec2.length; ++i3) {
                    arrvec2[i3] = new Vec2();
                    arrvec2[i3].x = dataReader.readInt();
                    arrvec2[i3].y = dataReader.readInt();
                }
                Shape shape2 = new Shape(arrvec2);
                shape2.setDensity(dataReader.readInt());
                shape2.setRestitution(dataReader.readInt());
                shape2.setSurfaceFriction(dataReader.readInt());
                shape2.recalculate();
                boolean bl = dataReader.readBoolean();
                boolean bl2 = dataReader.readBoolean();
                int n8 = dataReader.readInt();
                int n9 = dataReader.readInt();
                int n10 = dataReader.readInt();
                Body body2 = new Body(new Vec2(n9, n10), shape2, bl);
                body2.setRotation(n8);
                body2.setRotatable(bl2);
                this.world.addBody(body2);
                this.bodyInfo.put(body2, flags);
                if (by == 4) {
                    this.enemies.addElement(body2);
                }
            }
            Log.info(100, "ScreenGame", "loading decors)");
            this.backDecors.removeAllElements();
            // Decor lists: a count byte, then for each entry a name string, x and y ints and a
            // mirror flag. Entries whose image fails to load are skipped after their fields are
            // read, so the stream stays aligned. Back decors use loadDecor set 0 and front decors
            // set 1.
            byte by = dataReader.readByte();
            for (int i4 = 0; i4 < by; ++i4) {
                Image image = ResourceManager.loadDecor(0, dataReader.readString());
                int n11 = dataReader.readInt();
                int n12 = dataReader.readInt();
                boolean bl = dataReader.readBoolean();
                if (image != null) {
                    AnimatedImage animatedImage = new AnimatedImage(image, 1, 1);
                    animatedImage.defineReferencePixel(animatedImage.getWidth() / 2, animatedImage.getHeight() / 2);
                    animatedImage.setMirrored(bl);
                    animatedImage.setPosition(n11, n12);
                    this.backDecors.addElement(animatedImage);
                }
            }
            this.frontDecors.removeAllElements();
            byte by2 = dataReader.readByte();
            for (int i5 = 0; i5 < by2; ++i5) {
                Image image = ResourceManager.loadDecor(1, dataReader.readString());
                int n11 = dataReader.readInt();
                int n12 = dataReader.readInt();
                boolean bl = dataReader.readBoolean();
                if (image != null) {
                    AnimatedImage animatedImage = new AnimatedImage(image, 1, 1);
                    animatedImage.defineReferencePixel(animatedImage.getWidth() / 2, animatedImage.getHeight() / 2);
                    animatedImage.setMirrored(bl);
                    animatedImage.setPosition(n11, n12);
                    this.frontDecors.addElement(animatedImage);
                }
            }
            // Next come the star reference score and ten shot bytes, read into the queue from the
            // last slot to the first, so the file's first shot byte ends up at the back of the
            // queue.
            this.maxLevelScore = dataReader.readInt();
            System.out.println("iMaxLevelScore: " + this.maxLevelScore);
            for (int i6 = this.shotQueue.length - 1; i6 >= 0; --i6) {
                this.shotQueue[i6] = dataReader.readByte();
                System.out.println("abLevelShots[" + i6 + "]: " + this.shotQueue[i6]);
            }
            dataReader.close();
            System.gc();
            Log.exit(100, "ScreenGame", "loadLevel()");
        }
        // Each enemy gets its own contact, created with the same parameters spawnShot uses for
        // shots.
        this.createContactsForEnemies();
        GameCanvas2.getInstance().getManager().getDisplay().setMode(n6);
        this.calculateResolutionVars();
        // Camera, input and charge return to their start values. A zoomed-out view is reapplied by
        // forcing zoomed to true and toggling, which rescales sprites again after setScale(1000)
        // above.
        this.cameraX = this.cameraMinX;
        this.cameraY = this.sceneMinY;
        this.firing = false;
        this.aimingUp = false;
        this.aimingDown = false;
        this.movingLeft = false;
        this.movingRight = false;
        this.power = 0;
        if (!this.zoomed) {
            this.zoomed = true;
            this.toggleZoom();
        }
        MyApplication.resetting = false;
        this.progressDirty = true;
        this.updateProgressImage(false);
        // Restores the state saved at the start; the caller then chooses what comes next through
        // nextState.
        this.state = n5;
        Log.exit(100, "ScreenGame", "resetGame()");
    }

    /**
     * The next blink comes after 70 plus 20 times MathUtil.random(5) paints.
     */
    private void resetBlinkDelay() {
        this.blinkDelay = MathUtil.random(5)*20 + 70;
    }

    /**
     * Recomputes layout constants for the current screen. n2 is the screen height, or the width in
     * orientation 1, and sceneMinY is -((n2 + 80 - 320) << 4), so 320 gives -1280 and 240 gives 0.
     * cameraY jumps to that value, and worlds 2 and 3 use their own hill heights.
     */
    private void calculateResolutionVars() {
        Log.enter(100, "ScreenGame", "calculateResolutionVars()");
        ResourceManager.updateLayout();
        int n2 = ResourceManager.screenHeight;
        if (GameCanvas2.getInstance().getManager().getDisplay().getOrientation() == 1) {
            n2 = ResourceManager.screenWidth;
        }
        this.hudOffsetX = 7;
        this.hudOffsetY = 3;
        this.cannonOffsetX = 15;
        this.cannonOffsetY = 40;
        this.aimOffsetX = 8;
        this.aimOffsetY = 3;
        this.starsX = 5;
        this.starsY = 3;
        this.scoreOffsetX = 5;
        this.scoreOffsetY = 3;
        this.powerBarHeight = 7;
        this.viewWidthBase = 320;
        this.farLayerY = 70;
        this.nearLayerY = 150;
        if (ResourceManager.currentWorld == 2) {
            this.farLayerY = 35;
            this.nearLayerY = 40;
        }
        if (ResourceManager.currentWorld == 3) {
            this.farLayerY = 70;
            this.nearLayerY = 30;
        }
        this.cameraMinX = -352;
        this.sceneMinY = -(n2 + 80 - 320 << 4);
        this.cameraY = this.sceneMinY;
        Log.info(100, "ScreenGame", "iSceneOffsetYMax = " + (this.sceneMinY >> 4));
        Log.exit(100, "ScreenGame", "calculateResolutionVars()");
    }

    /**
     * Redraws the HUD strip only when progressDirty is set. The bar frame is tiled across with end
     * caps on both sides, the score is right-aligned and padded to six digits (4250 shows as
     * 004250), and up to three stars are drawn from the left.
     */
    private void updateProgressImage(boolean bl) {
        if (!this.progressDirty) {
            return;
        }
        Log.enter(100, "ScreenGame", "updateProgressImage()");
        if (this.progressImage == null) {
            this.progressImage = new Image(ResourceManager.screenWidth, ResourceManager.progressBar.getHeight());
        }
        System.out.println("updateProgressImage()");
        Graphics2 graphics2 = this.progressImage.getGraphics();
        graphics2.setClip(0, 0, graphics2.getWidth(), graphics2.getHeight());
        int n2 = ResourceManager.progressBar.getWidth();
        ResourceManager.progressBar.setFrame(1);
        for (int i2 = 0; i2 < ResourceManager.screenWidth; i2+=n2) {
            ResourceManager.progressBar.setPosition(i2, 0);
            ResourceManager.progressBar.paint(graphics2);
        }
        ResourceManager.progressBar.setFrame(0);
        ResourceManager.progressBar.setPosition(0, 0);
        ResourceManager.progressBar.paint(graphics2);
        ResourceManager.progressBar.setFrame(2);
        ResourceManager.progressBar.setPosition(ResourceManager.screenWidth - n2, 0);
        ResourceManager.progressBar.paint(graphics2);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(this.levelScore);
        while (stringBuffer.length() < 6) {
            stringBuffer.insert(0, '0');
        }
        int n3 = ScreenMenu2.currentStringWidth(stringBuffer.toString());
        ScreenMenu2.drawCurrentString(graphics2, graphics2.getWidth() - n3 - this.scoreOffsetX, this.scoreOffsetY, stringBuffer.toString());
        int n4 = this.starsX;
        int n5 = this.starsY;
        // Star count is MathUtil.ratio over 3, with negatives shown as 3 and values above 3
        // capped.
        int n6 = MathUtil.ratio(this.levelScore, this.maxLevelScore, 3);
        if (n6 < 0) {
            n6 = 3;
        }
        if (n6 > 3) {
            n6 = 3;
        }
        for (int i3 = 0; i3 < n6; ++i3) {
            ResourceManager.star.draw(graphics2, n4, n5);
            n4+=ResourceManager.star.getWidth();
        }
        this.progressDirty = false;
        Log.exit(100, "ScreenGame", "updateProgressImage()");
    }

    /**
     * Adds one contact per enemy, with the same parameters spawnShot uses for shots.
     */
    private void createContactsForEnemies() {
        Log.enter(100, "ScreenGame", "createContactsForEnemies()");
        for (int i2 = this.enemies.size() - 1; i2 >= 0; --i2) {
            Body body = (Body)this.enemies.elementAt(i2);
            Contact contact = Contact.create(body, null, 4, 1, 1, 1, 1);
            this.world.addContact(contact);
        }
        Log.exit(100, "ScreenGame", "createContactsForEnemies()");
    }

    /**
     * Bounding-circle test in scaled pixels: returns false when the body's circle lies wholly left
     * of, above, right of or below the view. The view's x comes from cameraX >> 4 and its y from
     * getCameraScreenOffset.
     */
    private boolean isVisible(Graphics2 graphics2, Body body) {
        Vec2 vec2 = body.getPosition();
        int n2 = this.scaleValue(vec2.getX());
        int n3 = this.scaleValue(vec2.getY());
        int n4 = this.scaleValue(ScaleUtil.toInt(body.getShape().getBoundingRadius()));
        if (n2 + n4 < this.cameraX >> 4) {
            return false;
        }
        if (n3 + n4 < this.getCameraScreenOffset()) {
            return false;
        }
        if (n2 - n4 > (this.cameraX >> 4) + graphics2.getWidth()) {
            return false;
        }
        if (n3 - n4 > this.getCameraScreenOffset() + graphics2.getHeight()) {
            return false;
        }
        return true;
    }

    // Point at fixed-point distance n7 along the edge (n2,n3)-(n4,n5), stored in resultX/resultY.
    private void computeSlope(int n2, int n3, int n4, int n5, int n6, int n7) {
        // Near-vertical edges, with an x difference under 10, are walked along y. The endpoints
        // are swapped so the walk starts at the smaller y, and the distance is mirrored to the
        // fixed form of n6 minus n7 so it still measures from the original start.
        if (Math.abs(n4 - n2) < 10) {
            int n8 = n7;
            int n9 = n6;
            int n10 = n5;
            int n11 = n4;
            int n12 = n3;
            int n13 = n2;
            if (n12 > n10) {
                n11 = n2;
                n13 = n4;
                n12 = n5;
                n10 = n3;
                n8 = FixedPoint.toFixed(n9) - n8;
            }
            int n14 = n11 - n13;
            int n15 = n10 - n12;
            if (n15 == 0) {
                n15 = 1;
            }
            // n16 is dx/dy in fixed form, with dy 0 treated as 1. resultY is the start y plus n8 /
            // sqrt(n16² + 65536) in fixed point, and resultX follows from the slope.
            int n16 = FixedPoint.toFixed(n14) / n15;
            int n17 = FixedPoint.multiply(n16, n16);
            this.resultY = FixedPoint.fromFixed((long)(FixedPoint.toFixed(n12) + FixedPoint.divide(n8, FixedPoint.sqrt(n17 + 65536))));
            this.resultX = FixedPoint.fromFixed((long)(n16 * (this.resultY - n12))) + n13;
            return;
        }
        // Otherwise the edge is walked along x: swap so x increases, mirror the distance, take
        // dy/dx in fixed form, step x by n7 / sqrt(slope² + 65536) and get y from the line
        // equation.
        if (n2 > n4) {
            int n16 = n4;
            n4 = n2;
            n2 = n16;
            n16 = n5;
            n5 = n3;
            n3 = n16;
            n7 = FixedPoint.toFixed(n6) - n7;
        }
        int n8 = n4 - n2;
        int n9 = n5 - n3;
        if (n8 == 0) {
            n8 = 1;
        }
        int n10 = FixedPoint.toFixed(n9) / n8;
        int n11 = FixedPoint.multiply(n10, n10);
        this.resultX = FixedPoint.fromFixed((long)(FixedPoint.toFixed(n2) + FixedPoint.divide(n7, FixedPoint.sqrt(n11 + 65536))));
        this.resultY = FixedPoint.fromFixed((long)(n10 * (this.resultX - n2))) + n3;
    }

    /**
     * Height of a shape's first edge in its own coordinates, vertex 1 y minus vertex 0 y, used as
     * the span for the shading bands.
     */
    private static int getFirstSegmentHeight(Shape shape) {
        Vec2[] arrvec2 = shape.getVertices();
        return arrvec2[1].getY() - arrvec2[0].getY();
    }

    /**
     * Applies an impact of strength n2 to a flagged, live body. Above 600 it throws debris colored
     * by kind, and kinds 3 and 2 take only a fifth and a third of the impact. For example, impulse
     * 1000 on kind 3 removes 200 health and scores 20.
     */
    private void damageBody(Body body, int n2) {
        Flags flags = (Flags)this.bodyInfo.get(body);
        if (flags == null) {
            return;
        }
        if (flags.health < 0) {
            return;
        }
        int n3 = body.getPosition().getX();
        int n4 = body.getPosition().getY();
        if (n2 > 600) {
            switch (flags.kind) {
                case 1: {
                    this.effects.addDebris(n3, n4, this.colorTypeOne);
                    break;
                }
                case 3: {
                    n2 /= 5;
                    this.effects.addDebris(n3, n4, this.colorTypeThree);
                    break;
                }
                case 2: {
                    n2 /= 3;
                    this.effects.addDebris(n3, n4, this.colorBody);
                    break;
                }
            }
        }
        // Vibration length follows the reduced impact, n2 / 8.
        SoundManager.vibrate(n2 / 8);
        flags.health-=n2;
        int n5 = n2 / 10;
        // Health at 0 or below becomes -1, which starts the explosion countdown in drawScene. The
        // body is stopped and made non-colliding, and a type 4 body also adds 5000 points and
        // leaves the enemy list.
        if (flags.health <= 0) {
            flags.health = -1;
            if (body == this.activeShot) {
                this.activeShot = null;
            }
            body.setActive(false);
            body.setCollidable(false);
            if (flags.type == 4) {
                n5+=5000;
                this.enemies.removeElement(body);
            }
        }
        this.levelScore+=n5;
        this.progressDirty = true;
    }

    /**
     * A contact on the active type 8 shot makes it burst as if fire were pressed. If damageBody
     * already destroyed it, activeShot is cleared and no burst happens.
     */
    private void onBodyDestroyed(Body body) {
        if (body != this.activeShot) {
            return;
        }
        Flags flags = (Flags)this.bodyInfo.get(body);
        if (flags == null) {
            return;
        }
        if (flags.type == 8) {
            this.explodeShot();
        }
    }

    @Override
    public final void onContact(Contact contact, Object object) {
        int n2;
        ContactData contactData = (ContactData)object;
        Body body = contactData.getBody1();
        Body body2 = contactData.getBody2();
        if (body == this.playerBody || body2 == this.playerBody) {
            return;
        }
        if ((n2 = ScaleUtil.toInt(contactData.getImpulse())) < 500) {
            return;
        }
        Vec2 vec2 = body.getVelocity();
        Vec2 vec22 = body2.getVelocity();
        int n3 = ScaleUtil.toInt(vec2.length());
        int n4 = ScaleUtil.toInt(vec22.length());
        if (n3 < 12 && n4 < 12) {
            return;
        }
        this.damageBody(body, n2);
        this.damageBody(body2, n2);
        this.onBodyDestroyed(body);
        this.onBodyDestroyed(body2);
    }

    /**
     * Pause indexes resume, restart, open help, open options or leave to the menu, each through a
     * fade; restart rebuilds the level before its fade starts. In options, even indexes toggle
     * sound and start or stop music, and odd ones toggle vibration; the change applies at once and
     * is saved only when the options screen is confirmed.
     */
    @Override
    public final void onMenuAction(int n2) {
        switch (this.state) {
            case 4: {
                switch (n2) {
                    case 0: {
                        this.nextState = 3;
                        Transition.startFadeOut(this);
                        break;
                    }
                    case 1: {
                        this.resetGame2();
                        this.nextState = 3;
                        Transition.startFadeOut(this);
                        break;
                    }
                    case 2: {
                        this.nextState = 8;
                        Transition.startFadeOut(this);
                        break;
                    }
                    case 3: {
                        this.nextState = 9;
                        Transition.startFadeOut(this);
                        break;
                    }
                    case 4: {
                        this.nextState = 7;
                        Transition.startFadeOut(this);
                        break;
                    }
                }
                break;
            }
            case 9: {
                Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + n2 + ")");
                switch (n2%2) {
                    case 0: {
                        GameData.sound = !GameData.sound;
                        if (GameData.sound) {
                            SoundManager.playMusic();
                            break;
                        }
                        SoundManager.stopMusic();
                        break;
                    }
                    case 1: {
                        GameData.vibrationOn = !GameData.vibrationOn;
                        break;
                    }
                }
                ((GameCanvas2)this.app).repaint();
                Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;
            }
        }
    }

    @Override
    public final void paintItem(Graphics2 graphics2, MenuItem menuItem, boolean bl) {
        int n2 = ResourceManager.scrollArrow.getHeight() + ResourceManager.panelFrame.getHeight() / 4;
        boolean bl2 = this.state == 5 || this.state == 6 || this.state == 8 || this.state == 2 || this.state == 10;
        boolean bl3 = !bl2;
        boolean bl4 = !bl2;
        // Panel height is the screen height minus two frame heights (the full height for help), at
        // least five halves of a frame height, capped to the text block in states 2 and 10, and
        // set to fit two result panels in states 5 and 6. In text states the scroll arrows show
        // only when textScroll can still move that way.
        if (menuItem.index == 0) {
            int n3 = ResourceManager.screenHeight - (ResourceManager.panelFrame.getHeight() << 1);
            if (this.state == 8) {
                n3 = ResourceManager.screenHeight;
            }
            if (n3 < ResourceManager.panelFrame.getHeight() / 2 * 5) {
                n3 = ResourceManager.panelFrame.getHeight() / 2 * 5;
            }
            if ((this.state == 2 || this.state == 10) && n3 > this.ceilingY + ResourceManager.panelFrame.getHeight()) {
                n3 = this.ceilingY + ResourceManager.panelFrame.getHeight();
            }
            if (bl2) {
                if (this.state != 8 && this.state != 2 && this.state != 10) {
                    n3 = (ResourceManager.resultPanel.getHeight() << 1) + n2;
                } else {
                    bl3 = ResourceManager.textScroll < 0;
                    bl4 = ResourceManager.textScroll > n3 - ResourceManager.textHeight;
                }
            }
            int n4 = n3;
            if (Transition.state != 0) {
                // During a fade the panel grows from 2 pixels to its full height in proportion to
                // Transition.timer over Transition.duration.
                n4 = 2 + MathUtil.proportion(Transition.timer, Transition.duration, n3 - 2);
            }
            ResourceManager.drawPanel(graphics2, n4, Transition.state != 0, !bl2, bl3, bl4, false, false);
        }
        // Text panels with no arrows clip to the whole text area; otherwise n2 pixels at the top
        // and bottom are left for the arrows.
        if (!bl3 && !bl4 && (this.state == 2 || this.state == 10)) {
            graphics2.setClip(0, ResourceManager.textAreaY, ResourceManager.screenWidth, ResourceManager.textAreaHeight);
        } else {
            graphics2.setClip(0, ResourceManager.textAreaY + n2, ResourceManager.screenWidth, ResourceManager.textAreaHeight - (n2 << 1));
        }
        if (this.state != 8 && this.state != 2 && this.state != 10) {
            if (this.state == 5 || this.state == 6) {
                ResourceManager.resultPanel.setFrame(this.state == 5 ? 1 : 0);
                ResourceManager.resultPanel.setPosition(0 + menuItem.x, menuItem.getDrawY());
                ResourceManager.resultPanel.paint(graphics2);
                return;
            }
            // Button list scrolling: n5 is the offset that centers the selected item and n6 the
            // jump from the last selected one, turned around when it exceeds one item height.
            // scrollY is n5 - n6 plus MathUtil.proportion(scrollCounter, Menu.maxScroll, n6).
            int n5 = (ResourceManager.screenHeight - menuItem.height) / 2 - this.menu.getItem(this.menu.selectedIndex).y;
            int n6 = n5 - ((ResourceManager.screenHeight - menuItem.height) / 2 - this.menu.getItem(this.menu.lastIndex).y);
            if (n6 < -menuItem.height) {
                n6 = menuItem.height;
            }
            if (n6 > menuItem.height) {
                n6 = -menuItem.height;
            }
            menuItem.scrollY = n5 - n6 + MathUtil.proportion(this.menu.scrollCounter, Menu.maxScroll, n6);
        } else {
            return;
        }
        AnimatedImage animatedImage = ResourceManager.menuButtons;
        if (this.state == 9) {
            animatedImage = ResourceManager.optionButtons;
        }
        // While item 0 is selected, the last item's unselected frame is drawn above it; while the
        // last item is selected, frame 0 is drawn below it. Each item's own frame is index * 2,
        // plus 1 when selected.
        if (menuItem.index == 0 && bl) {
            animatedImage.setFrame(this.menu.itemCount - 1 << 1);
            animatedImage.setPosition(0 + menuItem.x, menuItem.getDrawY() - menuItem.height);
            animatedImage.paint(graphics2);
        }
        if (menuItem.index == this.menu.itemCount - 1 && bl) {
            animatedImage.setFrame(0);
            animatedImage.setPosition(0 + menuItem.x, menuItem.getDrawY() + menuItem.height);
            animatedImage.paint(graphics2);
        }
        animatedImage.setFrame((menuItem.index << 1) + (bl ? 1 : 0));
        animatedImage.setPosition(0 + menuItem.x, menuItem.getDrawY());
        animatedImage.paint(graphics2);
        // Options rows add a toggle icon at valueOffsetX, with frame 0 meaning on: sound on even
        // rows and vibration on odd rows, the same split onMenuAction uses.
        if (this.state == 9) {
            if (menuItem.index%2 == 0) {
                ResourceManager.toggleIcon.setFrame(GameData.sound ? 0 : 1);
            } else {
                ResourceManager.toggleIcon.setFrame(GameData.vibrationOn ? 0 : 1);
            }
            ResourceManager.toggleIcon.setPosition(0 + menuItem.x + menuItem.valueOffsetX, menuItem.getDrawY());
            ResourceManager.toggleIcon.paint(graphics2);
        }
    }

    @Override
    public final void applyNextState() {
        int n2 = this.state;
        this.state = this.nextState;
        if (this.state == 4) {
            this.showPauseMenu();
            switch (n2) {
                case 8: {
                    this.menu.setSelectedIndex(2);
                    break;
                }
                case 9: {
                    this.menu.setSelectedIndex(3);
                    break;
                }
            }
            return;
        }
        if (this.state == 10) {
            this.startDemoLevel();
            return;
        }
        if (this.state == 2) {
            this.loadSavedLevel();
            return;
        }
        if (this.state == 9) {
            this.showEmptyMenu();
            return;
        }
        if (this.state == 8) {
            this.startDemo();
            return;
        }
        // Leaving the level resets the layout and makes ScreenMenu3 the current screen, with
        // showActs set when the level number has reached 21. It then stops the music and frees
        // game and world resources; state 0 leaves this screen inert.
        if (this.state == 7) {
            GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
            this.calculateResolutionVars();
            MyApplication.pendingScreen = new ScreenMenu3();
            MyApplication.pendingScreen.fromGame = true;
            MyApplication.pendingScreen.showActs = ResourceManager.currentLevel == 21;
            MyApplication.currentScreen = MyApplication.pendingScreen;
            MyApplication.lastScreen = null;
            SoundManager.stopMusic();
            ResourceManager.freeGame();
            ResourceManager.freeWorld();
            this.state = 0;
        }
    }

    @Override
    public final void onPause() {
        Log.enter(0, "ScreenGame", "onPause()");
        SoundManager.stopMusic();
        this.pauseGame(true);
        Log.exit(0, "ScreenGame", "onPause()");
    }

    @Override
    public final void onResume() {
        Log.enter(0, "ScreenGame", "onResume()");
        SoundManager.playMusic();
        Log.exit(0, "ScreenGame", "onResume()");
    }

    @Override
    public final void refreshLayout() {
        GameCanvas2.getInstance().getManager().getDisplay().setMode(0);
        this.calculateResolutionVars();
        switch (this.state) {
            case 2: {
                this.loadSavedLevel();
                break;
            }
            case 5: {
                this.showSuccessMenu();
                break;
            }
            case 6: {
                this.showFailureMenu();
                break;
            }
            case 10: {
                this.startDemoLevel();
                break;
            }
            case 4: {
                this.showPauseMenu();
                break;
            }
            case 9: {
                this.showEmptyMenu();
                break;
            }
        }
        this.progressImage = null;
        this.progressDirty = true;
        this.updateProgressImage(false);
    }
}
