/*
 * Runs one level of the game as a state machine held in state3: it loads resources, shows the
 * hint, instructions and sound panels, runs the play loop, and shows the pause, options, success
 * and failure panels. update, paint, keyPressed, keyReleased and pointerPressed each switch on
 * state3. Menu choices store a target in nextState and start a fade, and onTransitionEnd copies
 * nextState into state3 and builds that state's menu. loadLevel fills world, bodyInfo and enemies.
 * The a(h, Object) callback turns impacts into damage and score. update declares success when
 * enemies is empty, or failure when the shots run out. Camera values are mostly read shifted right
 * by 4, and scale() maps level units to pixels through scalePermille.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import simple.core.GameCanvas2;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.log.Log;
import simple.resource.DataReader;
import simple.resource.ResourceLoader;
import app.screen.Graphics2;
import app.screen.Image;
import simple.sprite.AnimatedImage;

/**
 * Besides holding the game logic, the screen acts as the menu's key listener and select listener,
 * and as the a.a.a.g object handed to world in loadLevel.
 */
public final class GameScreen2 implements a.a.a.g, GameScreen, Listener, MenuListener, GameResources
{
  /**
   * Starts at 1, so the first update call runs updateModeLoadingRes. Values used: 0 idle, 2 hint,
   * 3 play, 4 pause, 5 success, 6 failure, 7 leave, 8 instructions, 9 options, 10 sound prompt.
   */
  private int state3 = 1;
  /**
   * State entered by onTransitionEnd when the fade started by Transition.startFadeOut finishes.
   */
  private int nextState;
  private MyApplication app4;
  private Menu menu = null;
  /**
   * Set when the fire key goes down with no shot in flight. While it stays true, update adds
   * charge to activeBody, and keyReleased launches and clears it.
   */
  private boolean firing2;
  /**
   * keyPressed sets the four held flags after rotating them for orientation. keyReleased clears
   * all four together on any key release.
   */
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean upHeld;
  private boolean downHeld;
  private Random random = null;
  private EffectManager effects = null;
  private a.a.a.c world = null;
  private a.a.a.b_2 playerBody = null;
  /**
   * Cached count and array from world.c() and world.d(). paintScene and removeDeadBodies refresh
   * them, and every body loop uses bodyCount3 as its bound.
   */
  private int bodyCount3 = 0;
  private a.a.a.b_2[] bodies = null;
  private a.a.a.h aimJoint = null;
  /**
   * Maps each body to its BodyInfo (kind, material, timer). A body without an entry is sent to
   * invalidateShot by checkShots, and isShotActive never counts it.
   */
  private Hashtable bodyInfo;
  /**
   * Bodies that loadLevel read with kind 4. damageBody removes an enemy when it is destroyed, and
   * an empty vector lets update declare success.
   */
  private Vector enemies;
  private int skyColor2;
  private int groundColor;
  private int bandColorA = 8674374;
  private int worldIndex = 0;
  private int colorShadeB = 7894902;
  private int colorDarkBlue = 1315860;
  private int bandColorB = 12043460;
  private int bandColorC = 9674398;
  private int colorOrange = 14717220;
  private int colorPlankRim = 11099395;
  /**
   * True at scale 1000; toggleZoom flips it. getCameraY, getCameraYMax and paintScene all shift
   * positions when it is false.
   */
  private boolean zoomedOut = true;
  /**
   * While true, update runs updateCameraBacktraceDDA instead of manual scrolling. That method
   * clears it once the camera reaches its start.
   */
  private boolean cameraLocked = false;
  private int colorPink = 240;
  /**
   * loadLevel sets baseScale to colorPink * 1000 / 320, and setScale multiplies it by the zoom.
   * With colorPink 560 that gives 1750, so zoomed out scalePermille is 1750 and zoomed in it is
   * 875.
   */
  private int baseScale = 1000;
  private int scalePermille = 1000;
  private int cameraX = 0;
  /**
   * Horizontal camera speed added to cameraX each play frame. Up and down change it by 7 within
   * -100..100, and it decays by 5 toward 0 once both are released.
   */
  private int aimAngle = 0;
  private int cameraY = 0;
  private int scaleBase = 0;
  /**
   * Left limit and start value of cameraX; calculateResolutionVars sets it to -704.
   */
  private int scale2 = -160;
  /**
   * Start value of cameraY and, through getCameraYMax, its upper limit; it is doubled when zoomed
   * in.
   */
  private int cameraX2 = -1760;
  /**
   * Level width in level units. scale(zoomedX) caps cameraX, and paintScene places setBaseImg at
   * its end.
   */
  private int zoomedX = 7200;
  /**
   * Screen y of the row of touch icons. paintScene writes it each frame and pointerPressed
   * hit-tests against it.
   */
  private int zoomedY;
  private int cameraOffsetX = 7;
  private int cameraMinX2 = 3;
  private int smokeOffsetX = 8;
  private int cameraMaxX = 3;
  private int leftEyeY = 10;
  private int aimOffsetX = 30;
  private int slingY = 70;
  private int slingX2 = 150;
  private int slingY2 = 5;
  private int slingOffsetX = 3;
  private int slingOffsetY = 6;
  private int groundLevel = 5;
  /**
   * Y position of the star icons inside the progress strip.
   */
  private int activeShot = 3;
  /**
   * Most recently fired body. The camera follows it, and the fire key triggers its kind-specific
   * action. update, damageBody and explodeShot clear it.
   */
  private a.a.a.b_2 activeShot2 = null;
  /**
   * Value passed to playerBody.c; left and right keys keep it within -60..-13, and loadLevel
   * starts it at -45.
   */
  private int aimAngle3;
  /**
   * Level-unit anchor of the cannon sprite and of the smoke that update emits.
   */
  private int progressBarHeight2;
  private int aimY;
  /**
   * Shot charge, from 0 to 15000 in steps of 250 per frame. It feeds the launch speed and the
   * power bar.
   */
  private int activeBody;
  /**
   * Score of the current level. damageBody raises it, resetGame zeroes it, and it is saved only
   * when it beats the stored top score.
   */
  private int levelScore3;
  /**
   * Maximum level score read from the level file. The star count is levelScore3 scaled against it.
   */
  private int aimAngle2 = 10000;
  /**
   * Shot kinds still available, with the next one at index 0. A zero at index 0 means no shots are
   * left, which lets update declare failure.
   */
  private byte[] shotQueue = new byte[10];
  private int cannonY2;
  private int groundOffsetX;
  private int levelScore2;
  /**
   * Front decor sprites, drawn at half camera speed.
   */
  private Vector maxLevelScore2 = new Vector();
  /**
   * Back decor sprites, drawn first at a third of camera speed.
   */
  private Vector shotQueue2 = new Vector();
  /**
   * Countdown in frame-time units before the success or failure panel opens. resetGame sets it to
   * 2000 so the last impacts play out first.
   */
  private long groundBaseY;
  /**
   * Cached top strip with the score and stars. It is rebuilt only when progressDirty3 is true, and
   * it is set to null to force reallocation after a width change.
   */
  private Image progressImage4 = null;
  private boolean progressDirty3 = true;
  /**
   * Screen-sized snapshot of the scene that backs every menu panel through paintBackground.
   */
  private Image foregroundDecors = null;
  /**
   * 2x2 scratch image used only to sample one pixel of the ground image while loading.
   */
  private Image backDecors2 = null;
  /**
   * Copies MyApplication.touchScreen whenever a text panel opens. pointerPressed checks it in
   * state 8.
   */
  private boolean shotTimer = false;
  /**
   * Hint text of the current scene. When it is null, state 2 draws no panel.
   */
  private String progressImage22;
  /**
   * Height of the wrapped panel text. paintItem uses it to shrink the panel for hint and sound
   * prompts.
   */
  private int progressDirty2;
  /**
   * Frame counter of the cannon animation, from 0 to 28, while demoMode counts down the idle pause
   * before it.
   */
  private int backgroundImage;
  private int demoMode;

  public GameScreen2()
  {
    this.app4 = MyApplication.getApp();
  }

  /**
   * Stacks five items of gameIcons size centred on the screen, each one icon-height below the
   * last. Their order 0..4 must match the cases of onMenuAction in state 4 and the select calls in
   * onTransitionEnd. For example, with screenW 240 and an icon width of 160, every item has x 40.
   */
  private void buildPauseMenu()
  {
    this.menu.clearItems();

    int i1 = (ResourceManager.screenW - ResourceManager.gameIcons.getWidth()) / 2;
    int i2 = (ResourceManager.screenH - ResourceManager.gameIcons.getHeight()) / 2;
    int i3 = ResourceManager.gameIcons.getWidth();
    int i4 = ResourceManager.gameIcons.getHeight();

    this.menu.addItem(new MenuItem("ID_RESUME", i1, i2, i3, i4));
    i2 += i4;
    this.menu.addItem(new MenuItem("ID_RESTART", i1, i2, i3, i4));
    i2 += i4;
    this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", i1, i2, i3, i4));
    i2 += i4;
    this.menu.addItem(new MenuItem("ID_OPTIONS", i1, i2, i3, i4));
    i2 += i4;
    this.menu.addItem(new MenuItem("ID_MENU", i1, i2, i3, i4));
    Transition.startFadeIn(this);
  }

  /**
   * Builds four unnamed items. onMenuAction and paintItem use index % 2, so items 0 and 2 control
   * sound and items 1 and 3 control hints.
   */
  private void buildOptionsMenu()
  {
    this.menu.clearItems();

    int i2 = (ResourceManager.screenW - ResourceManager.gameIcons.getWidth()) / 2;
    int i3 = (ResourceManager.screenH - ResourceManager.gameIcons.getHeight()) / 2;
    int i4 = ResourceManager.gameIcons.getWidth();
    int i5 = ResourceManager.gameIcons.getHeight();

    this.menu.addItem(new MenuItem("", i2, i3, i4, i5));
    i3 += i5;
    this.menu.addItem(new MenuItem("", i2, i3, i4, i5));
    i3 += i5;
    this.menu.addItem(new MenuItem("", i2, i3, i4, i5));
    i3 += i5;
    this.menu.addItem(new MenuItem("", i2, i3, i4, i5));
    Transition.startFadeIn(this);
  }

  /**
   * A single item the size of victoryImg, centred. paintItem draws victoryImg frame 1 for it in
   * state 5. wrap is turned off so key navigation cannot move off the only item.
   */
  private void buildSuccessMenu()
  {
    int i2 = ResourceManager.screenW;
    int i3 = ResourceManager.screenH;
    int i4 = i3;
    int i5 = i2;

    this.menu.clearItems();

    int i6 = (i5 - ResourceManager.victoryImg.getWidth()) / 2;
    int i7 = (i4 - ResourceManager.victoryImg.getHeight()) / 2;
    int i8 = ResourceManager.victoryImg.getWidth();
    int i9 = ResourceManager.victoryImg.getHeight();

    this.menu.addItem(new MenuItem("SUCCESS", i6, i7, i8, i9));
    this.menu.wrap = false;
    Transition.startFadeIn(this);
  }

  /**
   * Same layout as the success panel; paintItem draws victoryImg frame 0 for this item in state 6.
   */
  private void buildFailureMenu()
  {
    int i2 = ResourceManager.screenW;
    int i3 = ResourceManager.screenH;
    int i4 = i3;
    int i5 = i2;

    this.menu.clearItems();

    int i6 = (i5 - ResourceManager.victoryImg.getWidth()) / 2;
    int i7 = (i4 - ResourceManager.victoryImg.getHeight()) / 2;
    int i8 = ResourceManager.victoryImg.getWidth();
    int i9 = ResourceManager.victoryImg.getHeight();

    this.menu.addItem(new MenuItem("FAILURE", i6, i7, i8, i9));
    this.menu.wrap = false;
    Transition.startFadeIn(this);
  }

  /**
   * The zero-size DUMMY item exists only so the menu calls paintItem with index 0, which draws the
   * text panel. Text is wrapped to the table width minus half its height, and scrolling restarts
   * at the top.
   */
  private void showInstructions()
  {
    this.menu.clearItems();
    this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    this.menu.wrap = false;
    this.shotTimer = MyApplication.touchScreen;
    ResourceManager.setText(ScreenMenu2.getHelpText(), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
    ResourceManager.scrollOffset = 0;
    Transition.startFadeIn(this);
  }

  /**
   * Returns false and leaves the menu untouched when the current skin and scene have no hint.
   * Otherwise it records the wrapped text height in progressDirty2 so paintItem can shrink the
   * panel to fit.
   */
  private boolean showLevelHint()
  {
    this.progressImage22 = ScreenMenu2.getLevelHint(ResourceManager.skinIndex, ResourceManager.sceneIndex);

    if (this.progressImage22 == null) {
      return false;
    }
    this.menu.clearItems();
    this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    this.menu.wrap = false;
    this.shotTimer = MyApplication.touchScreen;
    ResourceManager.setText(this.progressImage22, ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
    ResourceManager.scrollOffset = 0;
    this.progressDirty2 = ResourceManager.getTextHeight();
    Transition.startFadeIn(this);
    return true;
  }

  /**
   * Works like showLevelHint but with text 6, which state 10 asks the player to answer with the
   * soft keys.
   */
  private void showSoundPrompt()
  {
    this.menu.clearItems();
    this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    this.menu.wrap = false;
    this.shotTimer = MyApplication.touchScreen;
    ResourceManager.setText(ScreenMenu2.getText(6), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
    ResourceManager.scrollOffset = 0;
    this.progressDirty2 = ResourceManager.getTextHeight();
    Transition.startFadeIn(this);
  }

  /**
   * Advances one frame of the current state; paint and the input handlers read what it leaves
   * behind.
   */
  public final void update(long paramLong)
  {
    switch (this.state3)
    {
    case 1:
      updateModeLoadingRes();
      return;
    case 2:
    case 4:
    case 5:
    case 6:
    case 8:
    case 9:
    case 10:
      // While a fade runs, only the transition advances, so no scrolling or play logic happens
      // until it ends.
      if (Transition.state != 0)
      {
        Transition.update();
        ((GameCanvas2)this.app4).repaint();

        return;
      }
      // Only the instructions (8) and hint (2) panels scroll. The step is screenH / 120, for
      // example 2 pixels on a 320-pixel screen. scrollOffset stays between panelHeight - textEndY
      // and 0.
      if ((this.state3 == 8) || (this.state3 == 2)) {
        GameAction localGameAction = GameCanvas2.getInstance().getSystem().getKeys();
        boolean bool1 = (localGameAction.isPressed(1)) || (localGameAction.isPressed(50));
        boolean bool2 = (localGameAction.isPressed(6)) || (localGameAction.isPressed(56));
        int i9 = ResourceManager.screenH / 120;

        if (bool1) {
          ResourceManager.scrollOffset += i9;

          if (ResourceManager.scrollOffset > 0)
            ResourceManager.scrollOffset = 0;
        }
        if (bool2) {
          // text fits the panel, nothing to scroll
          if (ResourceManager.panelHeight - ResourceManager.textEndY > 0) {
            return;
          }
          ResourceManager.scrollOffset -= i9;

          // Clamps to the most negative offset, where the end of the text lines up with the panel
          // bottom.
          if (ResourceManager.scrollOffset < ResourceManager.panelHeight - ResourceManager.textEndY)
            ResourceManager.scrollOffset = (ResourceManager.panelHeight - ResourceManager.textEndY);
        }
      }
      GameCanvas2.getInstance().repaint();
      break;
    case 3:
      // Order matters: world.b() runs first, then bodies whose timer reached -14 are dropped, and
      // only then are shots that left the level checked.
      this.world.b();
      removeDeadBodies();
      checkShots();

      int i3 = this.enemies.size();

      // Success needs every enemy destroyed and no body with kind 5 or higher still present. The
      // groundBaseY countdown delays the panel so the last explosions stay visible.
      if ((i3 == 0) && (!isShotActive())) {
        if (this.groundBaseY > 0L) {
          this.groundBaseY -= GameCanvas2.getInstance().getFrameTime();
        } else {
          // Keyboard devices return to orientation 0 before the snapshot, so the strip is rebuilt
          // at that width.
          if (!MyApplication.touchScreen) {
            GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);
            calculateResolutionVars();
            this.progressImage4 = null;
            this.progressDirty3 = true;
            updateProgressImage(false);
          }

          Log.enter(50, "ScreenGame", "updateTopScore()");
          Log.info(50, "ScreenGame", "iLevelScore : " + this.levelScore3);
          Log.info(50, "ScreenGame", "OldScore : " + GameData.topScores[ResourceManager.skinIndex - 1][ResourceManager.sceneIndex - 1]);
          // Only a better score is stored; its stars are clamped so a negative or too-large value
          // becomes 3 and 0 becomes 1.
          if (this.levelScore3 > GameData.topScores[ResourceManager.skinIndex - 1][ResourceManager.sceneIndex - 1]) {
            // a finished level earns between one and three stars
            short s1 = (short)MathUtil.scaleRound(this.levelScore3, this.aimAngle2, 3);
            if (s1 < 0) {
              s1 = 3;
            }
            if (s1 > 3) {
              s1 = 3;
            }
            if (s1 == 0) {
              s1 = 1;
            }
            GameData.topScores[ResourceManager.skinIndex - 1][ResourceManager.sceneIndex - 1] = this.levelScore3;
            GameData.stars[ResourceManager.skinIndex - 1][ResourceManager.sceneIndex - 1] = s1;
            GameData.saveScores();
            GameData.save();
          }
          Log.leave(50, "ScreenGame", "updateTopScore()");

          // The snapshot is taken before state3 changes, so the panels in states 5 and 6 show the
          // final frame behind them.
          takeSnapshot();
          this.state3 = 5;
          buildSuccessMenu();
        }
      }
      else if ((this.shotQueue[0] == 0) && (i3 > 0) && (countMovingBodies() <= 0)) {
        if (this.groundBaseY > 0L) {
          this.groundBaseY -= GameCanvas2.getInstance().getFrameTime();
        } else {
          if (!MyApplication.touchScreen) {
            GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);
            calculateResolutionVars();
            this.progressImage4 = null;
            this.progressDirty3 = true;
            updateProgressImage(false);
          }
          takeSnapshot();
          this.state3 = 6;
          buildFailureMenu();
        }
      }

      this.effects.update();

      // Example: after release with aimAngle 12, the next frames give 7, 2 and then 0.
      if (this.upHeld) {
        this.aimAngle -= 7;
        if (this.aimAngle < -100) this.aimAngle = -100;
      }
      else if (this.downHeld) {
        this.aimAngle += 7;
        if (this.aimAngle > 100) this.aimAngle = 100;
      }
      else if (this.aimAngle < 0) {
        this.aimAngle += 5;
        if (this.aimAngle > 0) this.aimAngle = 0;
      } else if (this.aimAngle > 0) {
        this.aimAngle -= 5;
        if (this.aimAngle < 0) this.aimAngle = 0;
      }
      // Manual scrolling keeps cameraX within scale2 and scale(zoomedX). Vertically only the upper
      // limit from getCameraYMax is applied.
      if (this.cameraLocked) updateCameraBacktraceDDA();
      else
      {
        this.cameraX += this.aimAngle;
        if (this.cameraX < this.scale2) this.cameraX = this.scale2;
        if (this.cameraX > scale(this.zoomedX)) this.cameraX = scale(this.zoomedX);
        this.cameraY = this.cameraY;
        if (this.cameraY > getCameraYMax()) this.cameraY = getCameraYMax();
      }

      // Each held frame moves aimAngle3 by 1 and pushes it into playerBody.c, stopping at -60 on
      // the left and -13 on the right.
      if ((this.leftHeld) && (this.aimAngle3 > -60)) {
        this.aimAngle3 -= 1;
        this.playerBody.c(this.aimAngle3);
      }
      if ((this.rightHeld) && (this.aimAngle3 < -13)) {
        this.aimAngle3 += 1;
        this.playerBody.c(this.aimAngle3);
      }

      // Camera follow: if the shot is left of the view, the camera snaps to it; if it passes the
      // middle, the camera keeps it there. For example, with width 240 and view x 100, a shot at x
      // 250 gives cameraX = (250 - 120) << 4 = 2080.
      if (this.activeShot2 != null) {
        int i4 = scale(this.activeShot2.h().g());

        if (i4 < (this.cameraX >> 4)) {
          this.cameraX = (i4 << 4);
        }
        int i6 = GameCanvas2.getInstance().getSystem().getScreen().getWidth();
        int i7 = i6 / 2;
        if (i4 > i7 + (this.cameraX >> 4)) {
          this.cameraX = (i4 - i6 / 2 << 4);
        }
        // Once invalidateShot flags the shot, its aimJoint is removed from world and activeShot2
        // is cleared. This ends the camera follow and lets the fire key charge a new shot.
        if (invalidateShot(this.activeShot2)) {
          if (this.aimJoint != null)
            this.world.a(this.aimJoint);
          this.aimJoint = null;
          this.activeShot2 = null;
        }
      }
      // 250 per frame reaches the 15000 cap after 60 held frames.
      if ((this.firing2) && (!isShotActive()) && (this.shotQueue[0] != 0)) {
        if (this.activeBody < 15000)
          this.activeBody += 250;
        else {
          this.activeBody = 15000;
        }
      }

      // Repaints on even ticks only. Every third tick emits smoke at the cannon anchor.
      if (GameCanvas2.getTime() % 2L == 0L) {
        GameCanvas2.getInstance().repaint();
      }
      if (GameCanvas2.getTime() % 3L == 0L) {
        this.effects.addSmoke(this.progressBarHeight2 + 5, this.aimY + 27, 65280);
      }
      return;
    default:
      break;
    }
  }

  /**
   * Counts bodies whose a.a.a.a.c.c(i().c()) value is 20 or more. A result of zero is one of the
   * failure conditions.
   */
  private int countMovingBodies()
  {
    int i2 = 0;

    for (int i3 = 0; i3 < this.bodyCount3; i3++) {
      a.a.a.b_2 localb_ = this.bodies[i3];
      int i4 = a.a.a.a.c.c(localb_.i().c());
      if (i4 >= 20)
        i2++;
    }
    return i2;
  }

  /**
   * Drops bodies whose timer has fallen to -14 or below. paintScene drives that value through the
   * explosion countdown and through the fading of kind 18. The cached count and array are reloaded
   * right after each removal so the loop bound matches world.
   */
  private void removeDeadBodies()
  {
    for (int i2 = 0; i2 < this.bodyCount3; i2++) {
      a.a.a.b_2 localb_ = this.bodies[i2];
      BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(localb_);

      if ((localBodyInfo != null) && (localBodyInfo.timer <= -14)) {
        this.bodyInfo.remove(localb_);
        this.world.b(localb_);
        this.bodyCount3 = this.world.c();
        this.bodies = this.world.d();
      }
    }
  }

  /**
   * Every body except the active shot that has no BodyInfo, or that has kind 5 or higher, goes
   * through invalidateShot. Leftover fragments and earlier shots are therefore retired when they
   * stop or leave.
   */
  private void checkShots()
  {
    for (int i2 = 0; i2 < this.bodyCount3; i2++) {
      a.a.a.b_2 localb_ = this.bodies[i2];

      if (localb_ != this.activeShot2) {
        BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(localb_);

        if ((localBodyInfo == null) || (localBodyInfo.kind >= 5))
          invalidateShot(localb_);
      }
    }
  }

  /**
   * A body is kept while its a.a.a.a.c.c value is above 20 and it stays inside x < 1200 and y >=
   * -200. Otherwise its timer becomes -1 to start the explosion. The method returns true only on
   * that first change; bodies without info, or already negative, return false.
   */
  private boolean invalidateShot(a.a.a.b_2 paramb_2) {
    a.a.a.a.a_2 locala_2 = paramb_2.h();
    int i2 = locala_2.g();
    int i3 = locala_2.h();
    int i4 = a.a.a.a.c.c(paramb_2.i().c());

    // still flying inside the level
    if ((i4 > 20) && (i2 < 1200) && (i3 >= -200)) {
      return false;
    }
    BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(paramb_2);

    if (localBodyInfo == null)
      return false;
    if (localBodyInfo.timer < 0) {
      return false;
    }
    localBodyInfo.timer = -1;

    Log.leave(100, "ScreenGame", "invalidateShot() - true");
    return true;
  }

  /**
   * Moves the camera back toward its start (scale2, getCameraYMax()) in one jump per frame. The
   * direction is computed in tenths, and the step count is cut to 15 for distances over 300, or to
   * distance / 30 with a minimum of 7. Example: cameraX 1000 with no vertical distance gives i7 =
   * -1704, i9 = -10 and 15 steps of -150 tenths, so cameraX becomes 775.
   */
  private void updateCameraBacktraceDDA() {
    int i2 = this.cameraX;
    int i3 = this.scale2;
    int i4 = this.cameraY;
    int i5 = getCameraYMax();
    int i6 = 0;
    int i7 = 0;
    int i8 = 0;
    int i9 = 0;
    int i10 = 0;
    int i11 = 0;
    int i12 = 0;
    int i13 = 0;

    Log.enter(50, "ScreenGame", "updateCameraBacktraceDDA [" + i2 + ", " + i3 + "] [ " + i4 + ", " + i5 + "]");

    // Already at or left of the start: snap to scale2 and unlock.
    if (i2 <= i3) {
      if (i2 <= i3) {
        this.cameraX = i3;
      }
      this.cameraLocked = false;
      Log.leave(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
      return;
    }

    i7 = i3 - i2;
    i6 = i5 - i4;

    if (Math.abs(i7) > Math.abs(i6))
      i8 = Math.abs(i7);
    else {
      i8 = Math.abs(i6);
    }
    // Zero distance returns without unlocking, leaving cameraLocked set.
    if (i8 == 0) {
      return;
    }
    i9 = i7 * 10 / i8;
    i10 = i6 * 10 / i8;
    i11 = i2 * 10;
    i12 = i4 * 10;

    if (i8 > 7) {
      if (i8 > 300)
        i8 = 15;
      else {
        i8 /= 30;
      }
      if (i8 < 7)
        i8 = 7;
    }
    for (int i14 = 0; i14 < i8; i14++) {
      i11 += i9 * i8;
      i12 += i10 * i8;
    }

    i13 = i11 / 10;
    i4 = i12 / 10;

    Log.leave(50, "ScreenGame", "updateCameraBacktraceDDA [" + i13 + ", " + i3 + "] [ " + i4 + ", " + i5 + "]");

    // Overshooting past either target snaps the camera exactly onto the start and ends the move.
    if ((i13 < i3) || (i4 > i5)) {
      i13 = i3;
      i4 = i5;
      this.cameraLocked = false;
    }
    this.cameraX = i13;
    this.cameraY = i4;
  }

  /**
   * Handles one key press for the current state. pointerPressed presses keys through GameAction,
   * so taps end up here too.
   */
  public final void keyPressed(KeyEvent paramKeyEvent)
  {
	  switch (this.state3) {
	  case 2:
		  // Confirming the hint switches straight to play, without a fade.
		  if ((paramKeyEvent.value == GameAction.LEFT_SOFT) || (paramKeyEvent.gameAction == 8) || (paramKeyEvent.value == 53) || (paramKeyEvent.value == 100))
		  {
			  this.state3 = 3;
			  ((GameCanvas2)this.app4).repaint();
		  }
		  break;
	  case 3:
		  System.out.println("keyPressed: " + paramKeyEvent.value);

		  if (paramKeyEvent.value == GameAction.RIGHT_SOFT) {
			  pauseGame(false);
		  } else if (paramKeyEvent.value == 35) {
			  toggleZoom();
		  } else if (paramKeyEvent.value == 42) {
			  this.cameraLocked = (!this.cameraLocked);
		  } else {
			  // In orientation 1 the screen is rotated, so the directional keys are remapped as
			  // below.
			  int i6 = GameCanvas2.getInstance().getSystem().getScreen().getOrientation() == 1 ? 1 : 0;

			  boolean bool1 = false;
			  boolean bool2 = false;
			  boolean bool3 = false;
			  boolean bool4 = false;

			  if ((paramKeyEvent.gameAction == 1) || (paramKeyEvent.value == 50)) {
				  bool1 = true;
			  }
			  if ((paramKeyEvent.gameAction == 6) || (paramKeyEvent.value == 56)) {
				  bool2 = true;
			  }
			  if ((paramKeyEvent.gameAction == 2) || (paramKeyEvent.value == 52)) {
				  bool3 = true;
			  }
			  if ((paramKeyEvent.gameAction == 5) || (paramKeyEvent.value == 54)) {
				  Log.info(0, "ScreenGame", "RIGHT pKey.iValue=" + paramKeyEvent.value + " pKey.iGameAction=" + paramKeyEvent.gameAction);
				  bool4 = true;
			  }

			  // keys are rotated in the other orientation
			  this.leftHeld = (i6 != 0 ? bool4 : bool1);
			  this.rightHeld = (i6 != 0 ? bool3 : bool2);
			  this.upHeld = (i6 != 0 ? bool1 : bool3);
			  this.downHeld = (i6 != 0 ? bool2 : bool4);

			  // With no shot flying, fire starts charging, unless some kind-5-or-higher body still
			  // exists. With a shot flying, fire triggers that shot's action for kinds 6, 7 and 8;
			  // other kinds do nothing.
			  if ((paramKeyEvent.gameAction == 8) || (paramKeyEvent.value == 53)) {
				  if (this.activeShot2 == null) {
					  if (isShotActive()) {
						  return;
					  }
					  System.out.println("bFiring");

					  this.firing2 = true;
				  } else {
					  BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(this.activeShot2);

					  switch (localBodyInfo.kind) {
					  case 6:
						  splitShot();
						  break;
					  case 7:
						  boostShot();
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
		  break;
	  case 4:
		  // Pause menu: navigation and selection go to the menu, whose select listener is
		  // onMenuAction.
		  this.menu.handleKey(paramKeyEvent);
		  ((GameCanvas2)this.app4).repaint();
		  break;
	  case 9:
		  // Left soft keeps the toggled options by saving them. Right soft reloads the saved data,
		  // discarding the toggles, and brings the music back in line with the reloaded sound
		  // flag. Both then fade back to pause.
		  if (paramKeyEvent.value == GameAction.LEFT_SOFT) {
			  GameData.save();
			  this.nextState = 4;
			  Transition.startFadeOut(this);
		  } else if (paramKeyEvent.value == GameAction.RIGHT_SOFT) {
			  GameData.load();

			  if (GameData.soundOn) {
				  if (!SoundManager.isMusicPlaying())
					  SoundManager.playMusic();
			  }
			  else if (SoundManager.isMusicPlaying()) {
				  SoundManager.stopMusic();
			  }
			  this.nextState = 4;
			  Transition.startFadeOut(this);
		  } else {
			  this.menu.handleKey(paramKeyEvent);
			  ((GameCanvas2)this.app4).repaint();
		  }
		  break;
	  case 10:
		  // Answers the sound prompt: confirm turns sound on and starts music, right soft turns it
		  // off. Both build the pause menu and fade to state 4, where onTransitionEnd builds it
		  // again.
		  if ((paramKeyEvent.value == GameAction.LEFT_SOFT) || (paramKeyEvent.gameAction == 8) || (paramKeyEvent.value == 53) || (paramKeyEvent.value == 100))
		  {
			  GameData.soundOn = true;
			  SoundManager.playMusic();
			  buildPauseMenu();
			  this.nextState = 4;
			  Transition.startFadeOut(this);
		  } else if (paramKeyEvent.value == GameAction.RIGHT_SOFT) {
			  GameData.soundOn = false;
			  buildPauseMenu();
			  this.nextState = 4;
			  Transition.startFadeOut(this);
		  }
		  break;
	  case 5:
	  case 6:
		  System.out.println("keyPressed: " + paramKeyEvent.value);

		  // Right soft retries the current scene from both panels. On the failure panel the other
		  // keys go to the menu.
		  if (paramKeyEvent.value == GameAction.RIGHT_SOFT) {
			  resetGame();
			  this.nextState = 3;
			  Transition.startFadeOut(this);
		  } else if (this.state3 != 5) {
			  this.menu.handleKey(paramKeyEvent);
		  }
		  else if (paramKeyEvent.value == GameAction.LEFT_SOFT) {
			  // Left soft on the success panel moves to the next scene. After scene 20 the game
			  // leaves to the menu screen in state 7. Otherwise the new scene is loaded and play
			  // opens through the hint panel when that scene has a hint.
			  ResourceManager.sceneIndex += 1;

			  if (ResourceManager.sceneIndex == 21) {
				  this.nextState = 7;
				  Transition.startFadeOut(this);
			  } else {
				  resetGame();
				  this.nextState = 3;
				  this.progressImage22 = ScreenMenu2.getLevelHint(ResourceManager.skinIndex, ResourceManager.sceneIndex);
				  if (this.progressImage22 != null) {
					  this.nextState = 2;
				  }
				  Transition.startFadeOut(this);
			  }

		  }
		  else if (this.state3 == 5)
			  this.menu.handleKey(paramKeyEvent);
		  break;
	  default:
		  break;
	  case 8:
		  // Right soft closes the instructions and returns to the pause menu.
		  if (paramKeyEvent.value == GameAction.RIGHT_SOFT) {
			  this.nextState = 4;
			  Transition.startFadeOut(this);
		  }
		  break;
	  }
  }

  /**
   * Replaces the active shot with three kind-16 bodies of size 14. The first keeps the old
   * velocity scaled by 16. The other two take copies scaled by 13 and 11 and passed through the
   * a.a.a.a.b_2 objects built from the two constants. The old body and its info are removed first.
   */
  private void splitShot()
  {
    a.a.a.a.b_2 localb_2A = a.a.a.a.b_2.a(4392264);
    a.a.a.a.b_2 localb_2B = a.a.a.a.b_2.a(8784529);

    this.world.b(this.activeShot2);
    this.bodyInfo.remove(this.activeShot2);

    a.a.a.a.a_2 locala_2 = a.a.a.a.a_2.a(0, 0);
    a.a.a.a.a_2 locala_2A = new a.a.a.a.a_2(this.activeShot2.i());
    a.a.a.a.a_2 locala_2B = new a.a.a.a.a_2(this.activeShot2.i());
    a.a.a.a.a_2 locala_2C = new a.a.a.a.a_2(this.activeShot2.i());

    locala_2A.a(16);
    locala_2B.a(13);
    a.a.a.a.a_2 locala_2D = localb_2A.a(locala_2B);
    locala_2C.a(11);
    a.a.a.a.a_2 locala_2E = localb_2B.a(locala_2C);

    // every new fragment becomes the active shot the next one starts from
    fireShot((byte)16, 14, this.activeShot2.a(locala_2), locala_2A);
    fireShot((byte)16, 14, this.activeShot2.a(locala_2), locala_2D);
    fireShot((byte)16, 14, this.activeShot2.a(locala_2), locala_2E);
  }

  /**
   * Replaces the active shot with one kind-5 body of size 20. Its velocity is the old one scaled
   * by 30 and passed through the a.a.a.a.b_2 object built from the constant.
   */
  private void boostShot()
  {
    a.a.a.a.b_2 localb_2 = a.a.a.a.b_2.a(13176794);

    this.world.b(this.activeShot2);
    this.bodyInfo.remove(this.activeShot2);

    a.a.a.a.a_2 locala_2 = a.a.a.a.a_2.a(0, 0);
    a.a.a.a.a_2 locala_2A = new a.a.a.a.a_2(this.activeShot2.i());

    locala_2A.a(30);
    a.a.a.a.a_2 locala_2B = localb_2.a(locala_2A);

    fireShot((byte)5, 20, this.activeShot2.a(locala_2), locala_2B);
  }

  /**
   * Allocates the screen-sized image on first use, then repaints the live scene into it. Every
   * later menu paints this frozen copy instead of the world.
   */
  private void takeSnapshot()
  {
    if (this.foregroundDecors == null) {
      this.foregroundDecors = new Image(ResourceManager.screenW, ResourceManager.screenH);
    }
    paintScene(this.foregroundDecors.getGraphics());
  }

  /**
   * Does nothing outside play. Keyboard devices return to orientation 0 and rebuild the strip
   * before the snapshot and the pause menu.
   */
  private void pauseGame(boolean paramBoolean) {
    if (this.state3 != 3)
      return;
    Log.enter(50, "ScreenGame", "pauseGame()");

    if (!MyApplication.touchScreen) {
      GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);
      calculateResolutionVars();
      this.progressImage4 = null;
      this.progressDirty3 = true;
      updateProgressImage(false);
    }

    takeSnapshot();
    buildPauseMenu();

    if (paramBoolean)
      this.state3 = 4;
    else {
      this.state3 = 4;
    }
    Log.leave(50, "ScreenGame", "pauseGame()");
  }

  /**
   * Zooming in halves the scale and doubles cameraY so the view keeps its place in the doubled
   * range of getCameraYMax. When cameraX << 4 is past centerX, the camera is also locked so it
   * travels back toward the start. Zooming out reverses the scale and the doubling.
   */
  private void toggleZoom() {
    if (this.zoomedOut) {
      setScale(500);
      this.cameraY <<= 1;
      this.zoomedOut = false;

      if (this.cameraX << 4 > ResourceManager.centerX)
        this.cameraLocked = true;
    }
    else {
      setScale(1000);
      this.cameraY /= 2;
      this.zoomedOut = true;
    }
  }

  /**
   * Any key release in play clears all four held flags, so holding two directions stops both when
   * either is released.
   */
  public final void keyReleased(KeyEvent paramKeyEvent)
  {
    switch (this.state3) {
    case 3:
      this.leftHeld = false;
      this.rightHeld = false;
      this.upHeld = false;
      this.downHeld = false;

      if ((paramKeyEvent.gameAction == 8) || (paramKeyEvent.value == 53)) {
        // Launches only if charging was started and the queue still holds a shot. The shot kind is
        // taken from shotQueue[0].
        if ((this.firing2) && (!isShotActive()) && (this.shotQueue[0] != 0)) {
          byte b1 = this.shotQueue[0];
          // Launch power is the charge in hundredths, so a full charge of 15000 gives 150.
          int i2 = this.activeBody / 100;
          byte b2 = 20;

          // barrel direction from the middle of its back edge to the middle of its front edge
          a.a.a.a.a_2[] arrayOfa_2 = this.playerBody.e();
          // Indices 2 and 3 and indices 1 and 0 of playerBody.e() give the two edge midpoints.
          // Subtracting them sets the direction, which is then scaled by power times
          // a.a.a.a.c.b(14) / 10.
          int i3 = arrayOfa_2[2].a + (arrayOfa_2[3].a - arrayOfa_2[2].a) / 2;
          int i4 = arrayOfa_2[2].b + (arrayOfa_2[3].b - arrayOfa_2[2].b) / 2;
          int i5 = arrayOfa_2[1].a + (arrayOfa_2[0].a - arrayOfa_2[1].a) / 2;
          int i6 = arrayOfa_2[1].b + (arrayOfa_2[0].b - arrayOfa_2[1].b) / 2;

          a.a.a.a.a_2 locala_2 = new a.a.a.a.a_2(i3, i4);
          locala_2.b(new a.a.a.a.a_2(i5, i6));
          locala_2.a((long)(i2 * a.a.a.a.c.b(14) / 10));

          // The shot starts at the first midpoint, moved by 5 on each axis, with size 20.
          fireShot(b1, b2, a.a.a.a.a_2.a(a.a.a.a.c.c(i3) + 5, a.a.a.a.c.c(i4) + 5), locala_2);

          // Shifts the queue left and zero-fills the end. For example [5, 6, 7, 0, ...] becomes
          // [6, 7, 0, 0, ...]. The charge and the firing flag are then reset for the next shot.
          this.shotQueue[0] = 0;

          for (int i7 = 0; i7 < this.shotQueue.length - 1; i7++)
          {
            this.shotQueue[i7] = this.shotQueue[(i7 + 1)];
          }
          this.shotQueue[(this.shotQueue.length - 1)] = 0;
          this.activeBody = 0;
          this.firing2 = false;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * True while any body has kind 5 or higher, which covers every fired shot and fragment. Firing,
   * success and the touch fire icon all wait on it.
   */
  private boolean isShotActive()
  {
    if (this.bodies == null) {
      return false;
    }
    for (int i2 = 0; i2 < this.bodyCount3; i2++) {
      if (this.bodies[i2] != null) {
        BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(this.bodies[i2]);
        if ((localBodyInfo != null) && (localBodyInfo.kind >= 5))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Draws the current state. Menu states paint the snapshot behind the panel, and play paints the
   * live scene with the pause button.
   */
  public final void paint(Graphics2 paramGraphics2)
  {
    switch (this.state3)
    {
    case 2:
      paintScene(paramGraphics2);

      if (this.progressImage22 != null) {
        this.menu.paint(paramGraphics2);
        ResourceManager.drawText(paramGraphics2, true);
      }
      ResourceManager.drawLeftButton(paramGraphics2, 3);
      break;
    case 3:
      paintScene(paramGraphics2);
      ResourceManager.drawRightButton(paramGraphics2, 7);
      break;
    case 8:
      paintBackground(paramGraphics2);
      this.menu.paint(paramGraphics2);
      ResourceManager.drawText(paramGraphics2, false);
      ResourceManager.drawRightButton(paramGraphics2, 2);
      break;
    case 4:
    case 9:
      paintBackground(paramGraphics2);
      this.menu.paint(paramGraphics2);
      ResourceManager.drawLeftButton(paramGraphics2, 0);
      if (this.state3 == 9) {
        ResourceManager.drawRightButton(paramGraphics2, 2); }
      break;
    case 5:
      paintBackground(paramGraphics2);
      this.menu.paint(paramGraphics2);
      ResourceManager.drawRightButton(paramGraphics2, 4);
      ResourceManager.drawLeftButton(paramGraphics2, 3);
      break;
    case 6:
      paintBackground(paramGraphics2);
      this.menu.paint(paramGraphics2);
      ResourceManager.drawRightButton(paramGraphics2, 4);
      break;
    case 10:
      paintBackground(paramGraphics2);
      ResourceManager.drawLeftButton(paramGraphics2, 0);
      ResourceManager.drawRightButton(paramGraphics2, 1);
      this.menu.paint(paramGraphics2);
      // The prompt text is drawn only once the fade has finished, so it does not spill over the
      // growing panel.
      if (Transition.state == 0)
        ResourceManager.drawText(paramGraphics2, true); break;
    default:
      break;
    }
  }

  /**
   * Uses the snapshot when one exists, otherwise the live scene.
   */
  private void paintBackground(Graphics2 paramGraphics2)
  {
    if (this.foregroundDecors != null)
    {
      this.foregroundDecors.draw(paramGraphics2, 0, 0);
      return;
    }
    paintScene(paramGraphics2);
  }

  /**
   * Draws in back-to-front order: background fill, back decors, skin backdrop, front decors,
   * bodies, lower fill and base tiles, effects, power bar, arrows to hidden enemies, progress
   * strip, shot icons, touch icons, then nav buttons. It also advances explosion and fade timers,
   * so it must run every play frame.
   */
  private void paintScene(Graphics2 paramGraphics2)
  {
    paramGraphics2.setColor(this.groundColor);
    paramGraphics2.fillRect(0, 0, paramGraphics2.getWidth(), paramGraphics2.getHeight());

    // i2 adds a small vertical parallax from the camera height, and i3 lifts the layers by 140
    // when zoomed in.
    int i2 = getCameraY() / 10;
    int i3 = 0;
    if (!this.zoomedOut) {
      i3 = 140;
    }

    for (int i4 = this.shotQueue2.size() - 1; i4 >= 0; i4--) {
      AnimatedImage localAnimatedImage = (AnimatedImage)this.shotQueue2.elementAt(i4);
      int i1 = localAnimatedImage.getX();

      localAnimatedImage.paintAt(paramGraphics2, i1 - (this.cameraX >> 4) / 3, localAnimatedImage.getY() - getCameraY() - i2 - i3);
    }

    if (ResourceManager.skinIndex == 2) {
      // Skin 2 uses background2 with its own offsets and half the parallax. The other skins use
      // background1 at a third of camera speed.
      ResourceManager.background2.paintAt(paramGraphics2, -(this.cameraX >> 4) / 2 - 100, this.slingX2 - MathUtil.scale(19, 20, i3) - getCameraY() - i2 / 2);
    } else {
      ResourceManager.background1.paintAt(paramGraphics2, -(this.cameraX >> 4) / 3 - 100, this.slingY - i3 - getCameraY() - i2);
    }

    // Front decors move at half the camera speed.
    for (int i4 = this.maxLevelScore2.size() - 1; i4 >= 0; i4--) {
      AnimatedImage localAnimatedImage = (AnimatedImage)this.maxLevelScore2.elementAt(i4);
      localAnimatedImage.paintAt(paramGraphics2, localAnimatedImage.getX() - (this.cameraX >> 4) / 2, localAnimatedImage.getY() - getCameraY() - i2 / 2 - i3);
    }

    // Refreshed here because update may have added or removed bodies since the last frame.
    this.bodyCount3 = this.world.c();
    this.bodies = this.world.d();
    paramGraphics2.setColor(0);

    for (int i5 = 0; i5 < this.bodyCount3; i5++) {
      a.a.a.b_2 localb_2 = this.bodies[i5];
      a.a.a.a.a_2[] arrayOfa_2 = localb_2.e();
      BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(localb_2);

      paramGraphics2.setColor(16777215);

      if (localBodyInfo != null) {
        // Kind 18 fragments are never drawn. Their alpha drops each frame, and at 0 or below the
        // timer jumps to -14 so removeDeadBodies drops them.
        if (localBodyInfo.kind == 18) {
          localBodyInfo.alpha -= 33;
          localBodyInfo.alpha -= 33;
          if (localBodyInfo.alpha <= 0) {
            localBodyInfo.timer = -14;
          }
          continue;
        }
        // destroyed bodies play their explosion animation
        if (localBodyInfo.timer < 0) {
          a.a.a.a.a_2 locala_2 = localb_2.h();
          // The frame is |timer / 2|: timer -1 shows frame 0 and -13 shows frame 6. The timer only
          // counts down in play, and it reaches -14 and removal after 13 play frames.
          int i6 = Math.abs(localBodyInfo.timer / 2);
          int i7 = scale(locala_2.g()) - (this.cameraX >> 4) - ResourceManager.itemTableImg.getWidth();
          int i8 = scale(locala_2.h()) - getCameraY() - ResourceManager.itemTableImg.getHeight();

          AnimatedImage localAnimatedImage = ResourceManager.explosionEImg;
          // The explosion art depends on kind and material. Kind 3 uses the material-2 or
          // material-1 variant, and kinds 16 and 18 use explosionEpImg. explosionEImg covers every
          // other case and any variant that is missing.
          if (localBodyInfo.kind == 3) {
            if (localBodyInfo.material == 2) {
              localAnimatedImage = ResourceManager.explosionCImg;
            }
            if (localBodyInfo.material == 1) {
              localAnimatedImage = ResourceManager.explosionWImg;
            }
          }
          if ((localBodyInfo.kind == 18) || (localBodyInfo.kind == 16)) {
            localAnimatedImage = ResourceManager.explosionEpImg;
          }
          if (localAnimatedImage == null) {
            localAnimatedImage = ResourceManager.explosionEImg;
          }
          localAnimatedImage.setPosition(i7, i8);
          localAnimatedImage.setFrame(i6);
          localAnimatedImage.paint(paramGraphics2);
          if (this.state3 == 3) {
            localBodyInfo.timer -= 1;
          }
          continue;
        }
      }

      if (isVisible(paramGraphics2, localb_2)) {
        // Bodies with one vertex are drawn as round shapes, with the radius read from d().d()[0].b
        // and scaled.
        if (arrayOfa_2.length == 1) {
          int i6 = scale(a.a.a.a.c.c(localb_2.d().d()[0].b));
          int i7 = scale(localb_2.h().g()) - (this.cameraX >> 4);
          int i8 = scale(localb_2.h().h()) - getCameraY();

          if ((localBodyInfo != null) && (localBodyInfo.kind == 4)) {
            paramGraphics2.setColor(16777215);
            int i9 = a.a.a.a.c.a((long)localb_2.g());
            // The angle is wrapped into 0..359 and mapped to a sprite frame counted backwards in
            // 30-degree steps. For example, 45 degrees gives frame (360 - 45) / 30 = 10, and -30
            // becomes 330 and gives frame 1.
            int i10 = i9 % 360;
            if (i10 < 0) {
              i10 += 360;
            }
            ResourceManager.itemTableImg.setFrame((360 - i10) / 30);
            ResourceManager.itemTableImg.setPosition(i7, i8);
            ResourceManager.itemTableImg.paint(paramGraphics2);

            // health bar of a damaged enemy
            if (localBodyInfo.timer != 10000) {
              int i11 = ResourceManager.itemTableImg.getWidth();
              int i12 = scale(8);
              int i13 = i7 - i11 / 2;
              int i14 = i8 - ResourceManager.itemTableImg.getHeight();
              paramGraphics2.setColor(0);
              paramGraphics2.fillRect(i13, i14, i11, i12);
              paramGraphics2.setColor(16711680);
              paramGraphics2.fillRect(i13 + 1, i14 + 1, MathUtil.scale(localBodyInfo.timer, 10000, ResourceManager.itemTableImg.getWidth() - 2), i12 - 2);
            }
          } else {
            // Colour by material: 1, 3 and 4 have their own fill and rim colours, and every other
            // material uses the default pair.
            paramGraphics2.setColor(this.colorShadeB);
            if (localBodyInfo != null) {
              if (localBodyInfo.material == 1) {
                paramGraphics2.setColor(this.colorOrange);
              }
              if (localBodyInfo.material == 3) {
                paramGraphics2.setColor(this.bandColorB);
              }
              if (localBodyInfo.material == 4) {
                paramGraphics2.setColor(this.bandColorA);
              }
            }
            paramGraphics2.fillArc(i7 - i6, i8 - i6, i6 << 1, i6 << 1, 0, 360);
            paramGraphics2.setColor(this.colorDarkBlue);
            if (localBodyInfo != null) {
              if (localBodyInfo.material == 1) {
                paramGraphics2.setColor(this.colorPlankRim);
              }
              if (localBodyInfo.material == 3) {
                paramGraphics2.setColor(this.bandColorC);
              }
              if (localBodyInfo.material == 4) {
                paramGraphics2.setColor(0);
              }
            }
            paramGraphics2.drawArc(i7 - i6, i8 - i6, i6 << 1, i6 << 1, 0, 360);
          }
        } else {
          // Polygons are converted vertex by vertex from level units to screen pixels relative to
          // the camera.
          int[] arrayOfInt1 = new int[arrayOfa_2.length];
          int[] arrayOfInt2 = new int[arrayOfa_2.length];
          for (int i6 = 0; i6 < arrayOfa_2.length; i6++) {
            arrayOfInt1[i6] = (scale(arrayOfa_2[i6].g()) - (this.cameraX >> 4));
            arrayOfInt2[i6] = (scale(arrayOfa_2[i6].h()) - getCameraY());
          }
          paramGraphics2.setColor(11184810);

          if (localBodyInfo != null) {
            if (localBodyInfo.material == 1) {
              paramGraphics2.setColor(this.colorOrange);
              paramGraphics2.fillPolygon(arrayOfInt1, arrayOfInt2);
              paramGraphics2.setColor(this.colorPlankRim);
              paramGraphics2.drawPolygon(arrayOfInt1, arrayOfInt2);
            } else if (localBodyInfo.material == 3) {
              paramGraphics2.setColor(this.bandColorB);
              paramGraphics2.fillPolygon(arrayOfInt1, arrayOfInt2);
              paramGraphics2.setColor(this.bandColorC);
              paramGraphics2.drawPolygon(arrayOfInt1, arrayOfInt2);
            } else if (localBodyInfo.material == 4) {
              paramGraphics2.setColor(this.bandColorA);
              paramGraphics2.fillPolygon(arrayOfInt1, arrayOfInt2);
              paramGraphics2.setColor(0);
              paramGraphics2.drawPolygon(arrayOfInt1, arrayOfInt2);

              // Only the player's material-4 body gets the cannon sprite on top. tank50Img is used
              // when zoomed in, otherwise tankImg, otherwise the animated cannon drawn with its
              // smoke and flame.
              if (localb_2 == this.playerBody) {
                paramGraphics2.setColor(16777215);
                int i7 = scale(this.progressBarHeight2) - (this.cameraX >> 4);
                int i8 = scale(this.aimY) - getCameraY();

                if ((!this.zoomedOut) && (ResourceManager.tank50Img != null)) {
                  ResourceManager.tank50Img.setPosition(i7, i8);
                  ResourceManager.tank50Img.paint(paramGraphics2);
                } else if (ResourceManager.tankImg != null) {
                  ResourceManager.tankImg.setPosition(i7, i8);
                  ResourceManager.tankImg.paint(paramGraphics2);
                  this.effects.paint(paramGraphics2, 1, (this.cameraX >> 4) + this.cameraOffsetX, getCameraY() + this.cameraMinX2);
                } else {
                  // idle pause, then a short cannon animation
                  if (this.demoMode > 0) {
                    this.demoMode -= 1;
                    if (this.demoMode <= 0) {
                      this.backgroundImage = 0;
                    }
                    ResourceManager.cannonImg.setFrame(0);
                  } else {
                    ResourceManager.cannonImg.setFrame(2 - Math.abs(this.backgroundImage - 14) / 5);
                    if (this.backgroundImage < 28) {
                      this.backgroundImage += 1;
                    } else {
                      resetIdleTimer();
                    }
                  }
                  ResourceManager.cannonImg.setPosition(i7, i8);
                  ResourceManager.cannonImg.paint(paramGraphics2);
                  this.effects.paint(paramGraphics2, 1, (this.cameraX >> 4) + this.cameraOffsetX, getCameraY() + this.cameraMinX2);

                  // getTime() % 9 / 3 cycles the smoke and flame through frames 0, 1 and 2, each
                  // held for three ticks.
                  ResourceManager.smokeImg.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                  ResourceManager.smokeImg.setPosition(i7 - this.smokeOffsetX, i8 + ResourceManager.cannonImg.getHeight() + this.cameraMaxX);
                  ResourceManager.smokeImg.paint(paramGraphics2);

                  ResourceManager.flameImg.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                  ResourceManager.flameImg.setPosition(i7, i8 + ResourceManager.cannonImg.getHeight());
                  ResourceManager.flameImg.paint(paramGraphics2);
                }
              }
            } else {
              paramGraphics2.setColor(this.colorShadeB);
              paramGraphics2.fillPolygon(arrayOfInt1, arrayOfInt2);
              paramGraphics2.setColor(this.colorDarkBlue);
              paramGraphics2.drawPolygon(arrayOfInt1, arrayOfInt2);
            }
          }
        }
      }
    }

    paramGraphics2.setColor(this.skyColor2);
    // Everything below cannonY2 is filled with skyColor2, the colour sampled from the ground
    // image, and the base tiles are drawn over it.
    paramGraphics2.fillRect(0, this.cannonY2 - getCameraY(), paramGraphics2.getWidth(), paramGraphics2.getHeight());
    ResourceManager.setBaseTiles.paintAt(paramGraphics2, -(this.cameraX >> 4) - this.groundOffsetX, this.levelScore2 - getCameraY());

    int i6 = scale(this.zoomedX) >> 4;
    ResourceManager.setBaseImg.setPosition(i6 - (this.cameraX >> 4) + paramGraphics2.getWidth(), this.cannonY2 - getCameraY());
    ResourceManager.setBaseImg.paint(paramGraphics2);

    this.effects.paint(paramGraphics2, 4, this.cameraX >> 4, getCameraY());

    // shot power bar below the progress strip
    int i7 = ResourceManager.screenW;
    // Power-bar width in 8-bit fixed point. For example, activeBody 7500 on a 240-pixel screen
    // gives (7500 << 8) / 15000 = 128, then 128 * 240 >> 8 = 120, which is half the width.
    int i8 = (this.activeBody << 8) / 15000 * i7 >> 8;
    int i9 = this.progressImage4.getHeight();
    int i10 = this.slingOffsetY;
    int i11 = i10 / 2;
    int i12 = ResourceManager.screenW / 10;

    paramGraphics2.setColor(16730368);
    paramGraphics2.fillRect(0, i9, i8, i11);
    paramGraphics2.setColor(11353344);
    paramGraphics2.fillRect(0, i9 + i11, i8, i11);
    paramGraphics2.setColor(2232592);
    // Tick marks split the bar into tenths of the screen width.
    for (int i13 = 0; i13 < ResourceManager.screenW; i13 += i12) {
      paramGraphics2.drawLine(i13, i9, i13, i9 + i10);
    }
    paramGraphics2.getGraphics().setStrokeStyle(1);
    paramGraphics2.drawLine(0, i9 + i10, ResourceManager.screenW, i9 + i10);
    paramGraphics2.getGraphics().setStrokeStyle(0);

    // arrows pointing to enemies outside the view
    for (int i13 = this.enemies.size() - 1; i13 >= 0; i13--) {
      a.a.a.b_2 localb_2 = (a.a.a.b_2)this.enemies.elementAt(i13);
      if (!isVisible(paramGraphics2, localb_2))
      {
        int i14 = 0;
        int i15 = 0;
        int i16 = 0;
        int i17 = 0;
        int i18 = scale(localb_2.h().g()) - (this.cameraX >> 4);
        int i19 = scale(localb_2.h().h()) - getCameraY();
        int i20 = i18;
        int i21 = i19;

        // The enemy's screen position is clamped to the edge it lies beyond. The top edge uses y
        // 20 so the arrow stays below the strip. Each case picks a triangle pointing that way,
        // with corners for diagonal directions.
        if (i18 < 0) {
          i20 = 0;
          i14 = 1;
        }
        if (i18 > ResourceManager.screenW) {
          i20 = paramGraphics2.getWidth();
          i15 = 1;
        }
        if (i19 < 0) {
          i21 = 20;
          i16 = 1;
        }
        if (i19 > ResourceManager.screenH) {
          i21 = ResourceManager.screenH;
          i17 = 1;
        }
        paramGraphics2.setColor(16711680);

        if (i14 != 0) {
          if (i16 != 0) {
            paramGraphics2.fillTriangle(i20, i21, i20 + 8, i21, i20 + 8, i21 + 8);
          }
          else if (i17 != 0) {
            paramGraphics2.fillTriangle(i20, i21, i20, i21 - 8, i20 + 8, i21);
          }
          else
            paramGraphics2.fillTriangle(i20, i21, i20 + 8, i21 - 8, i20 + 8, i21 + 8);
        }
        else if (i15 != 0) {
          if (i16 != 0) {
            paramGraphics2.fillTriangle(i20, i21, i20, i21 + 8, i20 - 8, i21);
          }
          else if (i17 != 0) {
            paramGraphics2.fillTriangle(i20, i21 - 8, i20, i21, i20 - 8, i21);
          }
          else
            paramGraphics2.fillTriangle(i20 - 8, i21 - 8, i20, i21, i20 - 8, i21 + 8);
        }
        else if (i16 != 0) {
          paramGraphics2.fillTriangle(i20 - 8, i21 + 8, i20, i21, i20 + 8, i21 + 8);
        } else if (i17 != 0) {
          paramGraphics2.fillTriangle(i20 - 8, i21 - 8, i20 + 8, i21 - 8, i20, i21);
        }
      }
    }

    // Redraws the strip only if something marked it dirty since the last frame.
    updateProgressImage(false);

    this.progressImage4.draw(paramGraphics2, 0, 0);

    int i22 = ResourceManager.shotIcons.getWidth();
    int i23 = this.progressImage4.getHeight() + this.slingOffsetY + 2;
    int i24 = 1;

    // One icon per queued shot from index 0, using frame kind - 5. Drawing stops at the first
    // zero.
    for (int i25 = 0; (i25 < this.shotQueue.length) &&
      (this.shotQueue[i25] != 0); i25++)
    {
      ResourceManager.shotIcons.setFrame(this.shotQueue[i25] - 5);
      ResourceManager.shotIcons.setPosition(i24, i23);
      ResourceManager.shotIcons.paint(paramGraphics2);

      i24 += i22 + 1;
    }
    int i26 = i23 + (ResourceManager.shotIcons.getHeight() + 1);
    // Saves the y of the touch icon row, which pointerPressed hit-tests against.
    this.zoomedY = i26;

    // Touch row: left aim, fire and right aim. The aim icons change frame at the -60 and -13
    // limits. The fire icon blinks while the active shot has kind 6..18, and shows frame 5 while
    // any shot body exists.
    if ((this.state3 == 3) && (MyApplication.touchScreen)) {
      ResourceManager.checkIcons.setFrame(this.aimAngle3 > -60 ? 0 : 1);
      ResourceManager.checkIcons.setPosition(1, i26);
      ResourceManager.checkIcons.paint(paramGraphics2);

      int i27 = 1 + (ResourceManager.checkIcons.getWidth() + 1);

      if (this.activeShot2 != null) {
        BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(this.activeShot2);

        if ((localBodyInfo.kind >= 6) && (localBodyInfo.kind <= 18))
        {
          ResourceManager.checkIcons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
        }
        else
        {
          ResourceManager.checkIcons.setFrame(5);
        }
      } else {
        ResourceManager.checkIcons.setFrame(isShotActive() ? 5 : 4);
      }
      ResourceManager.checkIcons.setPosition(i27, i26);
      ResourceManager.checkIcons.paint(paramGraphics2);

      int i28 = i27 + (ResourceManager.checkIcons.getWidth() + 1);

      ResourceManager.checkIcons.setFrame(this.aimAngle3 < -13 ? 2 : 3);
      ResourceManager.checkIcons.setPosition(i28, i26);
      ResourceManager.checkIcons.paint(paramGraphics2);
    }

    if (this.state3 != 3) {
      return;
    }
    // The nav buttons sit centred at the bottom edge. On touch devices one mirrored direction icon
    // is added on each side, matching the four cells that pointerPressed tests.
    int i29 = ResourceManager.navButtons.getWidth();
    int i30 = ResourceManager.navButtons.getHeight();
    int i31 = ResourceManager.centerX;
    int i32 = ResourceManager.screenH - i30;

    if (this.state3 != 3)
      return;
    paramGraphics2.setClip(0, 0, ResourceManager.screenW, ResourceManager.screenH);
    ResourceManager.navButtons.setFrame(2);
    ResourceManager.navButtons.setPosition(i31 - i29, i32);
    ResourceManager.navButtons.paint(paramGraphics2);

    ResourceManager.navButtons.setFrame(5);
    ResourceManager.navButtons.setPosition(i31, i32);
    ResourceManager.navButtons.paint(paramGraphics2);

    if (!MyApplication.touchScreen) {
      ResourceManager.icons.setFrame(10);
      ResourceManager.icons.setPosition(i31 - i29, i32 + i30 - ResourceManager.icons.getHeight());
      ResourceManager.icons.paint(paramGraphics2);

      ResourceManager.icons.setFrame(11);
      ResourceManager.icons.setPosition(i31, i32 + i30 - ResourceManager.icons.getHeight());
      ResourceManager.icons.paint(paramGraphics2);
    }

    if (MyApplication.touchScreen) {
      ResourceManager.touchNaviIcons.setPosition(i31 - i29 * 2, i32);
      ResourceManager.touchNaviIcons.setFlipped(false);
      ResourceManager.touchNaviIcons.paint(paramGraphics2);

      ResourceManager.touchNaviIcons.setPosition(i31 + i29, i32);
      ResourceManager.touchNaviIcons.setFlipped(true);
      ResourceManager.touchNaviIcons.paint(paramGraphics2);
    }
  }

  /**
   * Turns taps into key presses in GameAction, or into direct actions, so keyPressed and update do
   * the real work. Taps are ignored while a fade runs.
   */
  public final void pointerPressed(int paramInt1, int paramInt2)
  {
    if (Transition.state != 0) {
      return;
    }
    GameAction localGameAction = GameCanvas2.getInstance().getSystem().getKeys();

    switch (this.state3) {
    case 2:
    case 8:
    case 10:
      if ((this.state3 != 2) && (this.state3 != 10)) {
        // A tap on the instructions panel reopens them only on a touch device with shotTimer
        // false; showInstructions sets shotTimer back to touchScreen.
        if ((this.state3 == 8) && (!this.shotTimer) && (MyApplication.touchScreen)) {
          showInstructions();
          return;
        }
      } else if (ResourceManager.isLeftButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.LEFT_SOFT);
        return;
      }

      if (ResourceManager.isRightButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.RIGHT_SOFT);
        return;
      }

      // The scroll arrows accept taps within twice the arrow width of arrowX, and in bands from
      // half an arrow above each arrow to three halves below it. The pressed keys 50 and 56 are
      // the ones update reads while scrolling.
      int i2 = ResourceManager.arrowImg.getWidth() << 1;
      int i3 = Math.abs(paramInt1 - ResourceManager.arrowX);

      if (i3 > i2) {
        return;
      }

      int i4 = ResourceManager.arrowImg.getHeight() / 2;

      if ((paramInt2 >= ResourceManager.arrowTopY - i4) && (paramInt2 <= ResourceManager.arrowTopY + i4 * 3)) {
        localGameAction.press(50);
        ((GameCanvas2)this.app4).repaint();
        return;
      }
      if ((paramInt2 >= ResourceManager.arrowBottomY - i4) && (paramInt2 <= ResourceManager.arrowBottomY + i4 * 3)) {
        localGameAction.press(56);
        ((GameCanvas2)this.app4).repaint();
        return;
      }
      break;
    case 3:
      if (ResourceManager.isLeftButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.LEFT_SOFT);
        return;
      }
      if (ResourceManager.isRightButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.RIGHT_SOFT);
        return;
      }
      int i5 = GameCanvas2.getInstance().getSystem().getScreen().getOrientation() == 1 ? 1 : 0;

      // Touch icon row: each cell is checkIcons height + 1 wide. The three cells press the aim key
      // for the current orientation, fire (53), and the opposite aim key.
      if ((paramInt2 >= this.zoomedY) && (paramInt2 <= this.zoomedY + ResourceManager.checkIcons.getHeight())) {
        int i7 = ResourceManager.checkIcons.getHeight() + 1;

        if (paramInt1 <= i7) {
          localGameAction.press(i5 != 0 ? 54 : 50);
          return;
        }if (paramInt1 <= i7 * 2) {
          localGameAction.press(53);
          return;
        }if (paramInt1 <= i7 * 3)
        {
          localGameAction.press(i5 != 0 ? 52 : 56);
          return;
        }
      }

      int i6 = ResourceManager.navButtons.getWidth();
      int i8 = ResourceManager.navButtons.getHeight();
      int i9 = ResourceManager.centerX;

      // Only the bottom nav-button row reacts. Its four cells around centerX are one aim key, the
      // camera-lock toggle, zoom, and the other aim key.
      if (paramInt2 < ResourceManager.screenH - i8) {
        return;
      }
      if ((paramInt1 >= i9 - i6 * 2) && (paramInt1 < i9 - i6)) {
        localGameAction.press(i5 != 0 ? 50 : 52);
        return;
      }if ((paramInt1 >= i9 - i6) && (paramInt1 < i9)) {
        this.cameraLocked = (!this.cameraLocked);
        return;
      }if ((paramInt1 >= i9) && (paramInt1 < i9 + i6)) {
        toggleZoom();
        return;
      }if ((paramInt1 >= i9 + i6) && (paramInt1 < i9 + i6 * 2)) {
        localGameAction.press(i5 != 0 ? 56 : 54);
        return;
      }
      break;
    case 4:
    case 9:
      if (ResourceManager.isLeftButton(paramInt1, paramInt2)) {
        ((GameCanvas2)this.app4).getSystem().getKeys().press(GameAction.LEFT_SOFT);
        return;
      }

      if (ResourceManager.isRightButton(paramInt1, paramInt2)) {
        ((GameCanvas2)this.app4).getSystem().getKeys().press(GameAction.RIGHT_SOFT);
        return;
      }

      // Any tap inside item 0's bounds activates the current selection. For the stacked pause and
      // options items, that is the top one.
      if (this.menu.getItem(0).contains(paramInt1, paramInt2)) {
        onMenuAction(this.menu.getSelected());
        return;
      }
      int i10 = ResourceManager.arrowImg.getWidth() << 1;
      int i11 = Math.abs(paramInt1 - ResourceManager.arrowX);

      if (i11 > i10) {
        return;
      }

      int i12 = ResourceManager.arrowImg.getHeight() / 2;

      if ((paramInt2 >= ResourceManager.arrowTopY - i12) && (paramInt2 <= ResourceManager.arrowTopY + i12 * 3)) {
        this.menu.selectPrevious();
        return;
      }
      if ((paramInt2 >= ResourceManager.arrowBottomY - i12) && (paramInt2 <= ResourceManager.arrowBottomY + i12 * 3)) {
        this.menu.selectNext();
        return;
      }
      break;
    case 5:
    case 6:
      if (ResourceManager.isLeftButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.LEFT_SOFT);
        return;
      }

      if (ResourceManager.isRightButton(paramInt1, paramInt2)) {
        localGameAction.press(GameAction.RIGHT_SOFT);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Releases both soft keys and key codes 49 to 56, which includes every code that pointerPressed
   * presses.
   */
  public final void releaseKeys()
  {
    GameAction localGameAction = GameCanvas2.getInstance().getSystem().getKeys();

    localGameAction.release(GameAction.LEFT_SOFT);
    localGameAction.release(GameAction.RIGHT_SOFT);
    localGameAction.release(49);
    localGameAction.release(50);
    localGameAction.release(51);
    localGameAction.release(52);
    localGameAction.release(53);
    localGameAction.release(54);
    localGameAction.release(55);
    localGameAction.release(56);
  }

  /**
   * Level units to pixels, in thousandths. For example, with scalePermille 1750, scale(200) is
   * 350. The product is computed in int before the division.
   */
  public final int scale(int paramInt)
  {
    return paramInt * this.scalePermille / 1000;
  }

  /**
   * Converts cameraY to screen pixels and adds layout shifts. Orientation 1 adds the width-height
   * difference, doubled when zoomed in. A 480x360 screen adds 80, and zooming in subtracts 140.
   */
  private int getCameraY() {
    int i2 = this.cameraY >> 4;
    int i3 = this.zoomedOut ? 1 : 2;
    if (GameCanvas2.getInstance().getSystem().getScreen().getOrientation() == 1)
      i2 += (ResourceManager.screenW - ResourceManager.screenH) * i3;
    if ((ResourceManager.screenW == 480) && (ResourceManager.screenH == 360))
      i2 += 80;
    if (!this.zoomedOut) {
      i2 -= 140;
    }
    return i2;
  }

  private int getCameraYMax()
  {
    int i2 = this.cameraX2;

    // Doubled when zoomed in, matching toggleZoom doubling cameraY.
    if (!this.zoomedOut)
      i2 <<= 1;
    return i2;
  }

  /**
   * Creates a shot body whose shape comes from a.a.a.k.a(size / 2), sets the given vector through
   * b, adds it to world and makes it activeShot2. The body gets a BodyInfo with the given kind,
   * material 2 and timer 3000. An a.a.a.h is also created for it with world.b; update later
   * removes it with world.a when the shot is invalidated.
   */
  private void fireShot(byte paramByte, int paramInt, a.a.a.a.a_2 parama_2, a.a.a.a.a_2 parama_2A)
  {
    System.out.println("vecAcceleration[" + parama_2A.g() + ", " + parama_2A.h());

    a.a.a.k localk = a.a.a.k.a(paramInt / 2);

    localk.f(50);
    localk.d(60);
    localk.b(70);

    a.a.a.b_2 localb_2 = new a.a.a.b_2(parama_2, localk, true);

    localb_2.b(parama_2A);
    localb_2.a(false);

    this.world.a(localb_2);
    this.activeShot2 = localb_2;
    this.activeShot2.a(2);

    BodyInfo localBodyInfo = new BodyInfo(this, "Shot", paramByte, (byte)2);

    localBodyInfo.timer = 3000;
    this.bodyInfo.put(localb_2, localBodyInfo);
    this.aimJoint = a.a.a.h.a(this.activeShot2, null, 4, 1, 1, 1, 1);
    this.world.b(this.aimJoint);
  }

  /**
   * Marks the active shot as exploded, then launches 20 kind-18 fragments from its position. Each
   * one's vector is (a.a.a.a.c.b(200), 0) scaled by 20 and passed through the object that
   * a.a.a.a.b_2.a returns for the step value. The original body and its info are then removed.
   * Clearing activeShot2 stops the camera from following the last fragment.
   */
  private void explodeShot()
  {
    BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(this.activeShot2);
    if (localBodyInfo != null) {
      localBodyInfo.timer = -1;
    }
    a.a.a.a.a_2 locala_2 = a.a.a.a.a_2.a(0, 0);
    a.a.a.a.a_2 locala_2A = this.activeShot2.a(locala_2);
    a.a.a.b_2 shot = this.activeShot2;

    // fragments fly out evenly around the full circle
    for (int i2 = 0; i2 < 20; i2++)
    {
      a.a.a.a.b_2 localb_2 = a.a.a.a.b_2.a(105414356 / 20 * i2);

      a.a.a.a.a_2 locala_2B = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);

      locala_2B.a(20);

      fireShot((byte)18, 20, locala_2A, localb_2.a(locala_2B));
    }

    this.world.b(shot);
    this.bodyInfo.remove(shot);
    this.activeShot2 = null;
  }

  /**
   * Sets the zoom: scalePermille is baseScale * zoom / 1000. The lower-fill and tile y positions
   * are recomputed, and the shared sprites are resized. tankImg is resized only when tank50Img is
   * absent, since tank50Img already serves the zoomed-in view.
   */
  private void setScale(int paramInt) {
    System.out.println("setScale(" + paramInt + ")");

    this.scalePermille = (this.baseScale * paramInt / 1000);
    this.cannonY2 = scale(200);
    this.groundOffsetX = 100;
    this.levelScore2 = scale(190);

    ResourceManager.itemTableImg.setScale(paramInt, paramInt);
    if ((ResourceManager.tankImg != null) && (ResourceManager.tank50Img == null)) {
      ResourceManager.tankImg.setScale(paramInt, paramInt);
    }
    ResourceManager.explosionEImg.setScale(paramInt, paramInt);
    ResourceManager.explosionEpImg.setScale(paramInt, paramInt);
    ResourceManager.explosionWImg.setScale(paramInt, paramInt);
    ResourceManager.explosionCImg.setScale(paramInt, paramInt);
    ResourceManager.setBaseImg.setScale(paramInt, paramInt);
    ResourceManager.setBaseTiles.setScale(paramInt, paramInt);
  }

  /**
   * Reloads the current scene. state3 is held at 0 meanwhile so update, paint and input do
   * nothing. The level is built in orientation 1 and the previous orientation is then restored.
   * The camera, held flags and charge are reset.
   */
  private void resetGame() {
    Log.enter(100, "ScreenGame", "resetGame()");
    int i2 = this.state3;
    this.state3 = 0;

    MyApplication.resetting = true;
    this.groundBaseY = 2000L;

    int i3 = GameCanvas2.getInstance().getSystem().getScreen().getOrientation();
    this.levelScore3 = 0;
    this.progressDirty3 = true;

    resetIdleTimer();

    GameCanvas2.getInstance().getSystem().getScreen().setOrientation(1);
    calculateResolutionVars();
    loadLevel(ResourceManager.sceneIndex);
    createContactsForEnemies();

    GameCanvas2.getInstance().getSystem().getScreen().setOrientation(i3);
    calculateResolutionVars();

    this.cameraX = this.scale2;
    this.cameraY = this.cameraX2;
    this.firing2 = false;
    this.leftHeld = false;
    this.rightHeld = false;
    this.upHeld = false;
    this.downHeld = false;

    this.activeBody = 0;

    // loadLevel reset the scale to 1000, so a zoomed-in view is restored by marking it zoomed out
    // and toggling once.
    if (!this.zoomedOut) {
      this.zoomedOut = true;
      toggleZoom();
    }
    MyApplication.resetting = false;
    this.progressDirty3 = true;
    updateProgressImage(false);

    this.state3 = i2;
    Log.leave(100, "ScreenGame", "resetGame()");
  }

  /**
   * Builds a fresh world from "/s<skin>l<scene>.dat", for example skin 1 scene 3 gives
   * "/s1l3.dat". It first adds a fixed piece from (0, 200) to (1000, 200), resets the effects and
   * scale, and creates the player cannon. If the file is missing it returns with only the cannon
   * in place.
   */
  private void loadLevel(int paramInt)
  {
    Log.enter(100, "ScreenGame", "loadLevel()");
    ResourceLoader localResourceLoader = GameCanvas2.getInstance().getSystem().getResources();

    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("/s");
    localStringBuffer.append(ResourceManager.skinIndex);
    localStringBuffer.append("l");
    localStringBuffer.append(paramInt);
    localStringBuffer.append(".dat");
    String str = localStringBuffer.toString();

    this.enemies.removeAllElements();
    this.world = new a.a.a.c();
    this.world.a(100);

    a.a.a.e locale = new a.a.a.e();
    locale.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short)1);
    this.world.a(locale);
    locale.d().b(100);

    this.effects.particles = ParticleSet.create(195);
    this.effects.reset();
    this.baseScale = (this.colorPink * 1000 / 320);
    setScale(1000);
    this.activeShot2 = null;
    System.gc();

    // player cannon
    a.a.a.k localk = a.a.a.k.a(50, 25);
    localk.f(1000);
    localk.d(0);
    localk.b(0);
    // Cannon sprite anchor. After calculateResolutionVars this is -13 horizontally and 160 - 47 =
    // 113 vertically.
    this.progressBarHeight2 = (0 - this.leftEyeY);
    this.aimY = (160 - this.aimOffsetX);
    this.aimAngle3 = -45;

    a.a.a.b_2 localb_2 = new a.a.a.b_2(a.a.a.a.a_2.a(25, 172), localk, true);
    localb_2.c(false);
    localb_2.c(this.aimAngle3);
    this.world.a(localb_2);
    this.playerBody = localb_2;
    // Kind 2 with material 4 makes paintScene draw the cannon sprite over this polygon.
    this.bodyInfo.put(localb_2, new BodyInfo(this, "Player canon", (byte)2, (byte)4));
    // Passes this screen, the a.a.a.g implementation, to world.a; a(h, Object) is the matching
    // method.
    this.world.a(this);

    if (!ResourceLoader.exists(str)) {
      System.out.println("loadLevel(\"" + str + "\") : file not found");
      return;
    }
    DataReader localDataReader = localResourceLoader.open(str);
    // Each body record holds: kind byte, material byte, short timer, vertex-count byte, int x/y
    // pairs, three ints for the shape, two booleans, one int for b, and the x/y position.
    this.bodyCount3 = localDataReader.readByte();
    System.out.println("iDrawBodyCount: " + this.bodyCount3);

    for (int i2 = 0; i2 < this.bodyCount3; i2++) {
      byte b1 = localDataReader.readByte();
      byte b2 = localDataReader.readByte();
      short s1 = localDataReader.readShort();

      BodyInfo localBodyInfo = new BodyInfo(this, "", b1, b2);
      localBodyInfo.timer = s1;

      byte b3 = localDataReader.readByte();
      a.a.a.a.a_2[] arrayOfa_2 = new a.a.a.a.a_2[b3];
      for (int i3 = 0; i3 < arrayOfa_2.length; i3++) {
        arrayOfa_2[i3] = new a.a.a.a.a_2();
        arrayOfa_2[i3].a = localDataReader.readInt();
        arrayOfa_2[i3].b = localDataReader.readInt();
      }

      a.a.a.k localk2 = new a.a.a.k(arrayOfa_2);
      localk2.e(localDataReader.readInt());
      localk2.c(localDataReader.readInt());
      localk2.g(localDataReader.readInt());
      localk2.c();

      boolean bool1 = localDataReader.readBoolean();
      boolean bool2 = localDataReader.readBoolean();
      int i4 = localDataReader.readInt();
      int i5 = localDataReader.readInt();
      int i6 = localDataReader.readInt();

      a.a.a.b_2 localb_2A = new a.a.a.b_2(new a.a.a.a.a_2(i5, i6), localk2, bool1);
      localb_2A.b(i4);
      localb_2A.a(bool2);
      this.world.a(localb_2A);
      this.bodyInfo.put(localb_2A, localBodyInfo);

      // Kind 4 bodies are enemies, and the success check waits on them.
      if (b1 == 4) {
        this.enemies.addElement(localb_2A);
      }
    }

    Log.info(100, "ScreenGame", "loading decors)");
    // Decor blocks come next: a count byte, then the name, x, y and mirror flag of each decor.
    // Back decors come first and front decors second. An image that fails to load is skipped but
    // its data is still read.
    this.shotQueue2.removeAllElements();
    byte b4 = localDataReader.readByte();
    for (int i2 = 0; i2 < b4; i2++) {
      Image localImage = ResourceManager.loadDecor(0, localDataReader.readString());
      int i3 = localDataReader.readInt();
      int i4 = localDataReader.readInt();
      boolean bool = localDataReader.readBoolean();

      if (localImage != null) {
        AnimatedImage localAnimatedImage = new AnimatedImage(localImage, 1, 1);
        localAnimatedImage.setRefPixel(localAnimatedImage.getWidth() / 2, localAnimatedImage.getHeight() / 2);
        localAnimatedImage.setMirrored(bool);
        localAnimatedImage.setPosition(i3, i4);
        this.shotQueue2.addElement(localAnimatedImage);
      }
    }

    this.maxLevelScore2.removeAllElements();
    byte b5 = localDataReader.readByte();
    for (int i2 = 0; i2 < b5; i2++) {
      Image localImage = ResourceManager.loadDecor(1, localDataReader.readString());
      int i3 = localDataReader.readInt();
      int i4 = localDataReader.readInt();
      boolean bool = localDataReader.readBoolean();

      if (localImage != null) {
        AnimatedImage localAnimatedImage = new AnimatedImage(localImage, 1, 1);
        localAnimatedImage.setRefPixel(localAnimatedImage.getWidth() / 2, localAnimatedImage.getHeight() / 2);
        localAnimatedImage.setMirrored(bool);
        localAnimatedImage.setPosition(i3, i4);
        this.maxLevelScore2.addElement(localAnimatedImage);
      }
    }

    // The maximum score follows. The ten shot kinds are last, read into shotQueue from the end, so
    // the final byte in the file lands at index 0 and is fired first.
    this.aimAngle2 = localDataReader.readInt();
    System.out.println("iMaxLevelScore: " + this.aimAngle2);

    for (int i2 = this.shotQueue.length - 1; i2 >= 0; i2--) {
      this.shotQueue[i2] = localDataReader.readByte();
      System.out.println("abLevelShots[" + i2 + "]: " + this.shotQueue[i2]);
    }
    localDataReader.close();
    System.gc();
    Log.leave(100, "ScreenGame", "loadLevel()");
  }

  /**
   * Idle pause of 70 + 20 * MathUtil.random(5) frames before the next cannon animation.
   */
  private void resetIdleTimer()
  {
    this.demoMode = (MathUtil.random(5) * 20 + 70);
  }

  /**
   * Refreshes the shared layout and sets fixed sprite offsets, strip margins and scroll limits.
   * Only the backdrop offsets differ by skin: slingY ends at 135 by default and at 225 for skin 2.
   * cameraY is reset to its start as well.
   */
  private void calculateResolutionVars()
  {
    Log.enter(100, "ScreenGame", "calculateResolutionVars()");

    ResourceManager.updateLayout();

    this.cameraOffsetX = 14;
    this.cameraMinX2 = 4;
    this.leftEyeY = 13;
    this.aimOffsetX = 47;
    this.smokeOffsetX = 15;
    this.cameraMaxX = 3;
    this.groundLevel = 10;
    this.activeShot = 6;
    this.slingY2 = 10;
    this.slingOffsetX = 6;
    this.slingOffsetY = 14;
    this.colorPink = 560;
    this.slingY = 70;
    this.slingX2 = 220;

    if (ResourceManager.skinIndex == 2) {
      this.slingY = 160;
      this.slingX2 = 60;
    }
    this.slingY += 65;
    this.scale2 = -704;
    this.cameraX2 = -5600;
    this.cameraY = this.cameraX2;

    Log.info(100, "ScreenGame", "iSceneOffsetYMax = " + (this.cameraX2 >> 4));

    Log.leave(100, "ScreenGame", "calculateResolutionVars()");
  }

  /**
   * Redraws the cached strip only when progressDirty3 is set. The strip is tiled with frame 1 and
   * capped with frames 0 and 2. The score is zero-padded to six digits, for example 4250 becomes
   * "004250", and right-aligned. Up to three stars are drawn from the score ratio, and a negative
   * ratio counts as 3.
   */
  private void updateProgressImage(boolean paramBoolean)
  {
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;

    if (!this.progressDirty3) {
      return;
    }
    Log.enter(100, "ScreenGame", "updateProgressImage()");
    if (this.progressImage4 == null) {
      this.progressImage4 = new Image(ResourceManager.screenW, ResourceManager.progressIcons.getHeight());
    }
    System.out.println("updateProgressImage()");

    Graphics2 localGraphics2 = this.progressImage4.getGraphics();

    localGraphics2.setClip(0, 0, localGraphics2.getWidth(), localGraphics2.getHeight());

    i2 = ResourceManager.progressIcons.getWidth();

    ResourceManager.progressIcons.setFrame(1);
    for (i3 = 0; i3 < ResourceManager.screenW; i3 += i2) {
      ResourceManager.progressIcons.setPosition(i3, 0);
      ResourceManager.progressIcons.paint(localGraphics2);
    }

    ResourceManager.progressIcons.setFrame(0);
    ResourceManager.progressIcons.setPosition(0, 0);
    ResourceManager.progressIcons.paint(localGraphics2);

    ResourceManager.progressIcons.setFrame(2);
    ResourceManager.progressIcons.setPosition(ResourceManager.screenW - i2, 0);
    ResourceManager.progressIcons.paint(localGraphics2);

    StringBuffer localStringBuffer = new StringBuffer();

    localStringBuffer.append(this.levelScore3);

    while (localStringBuffer.length() < 6) {
      localStringBuffer.insert(0, '0');
    }

    i3 = ScreenMenu2.stringWidth(localStringBuffer.toString());

    ScreenMenu2.drawString(localGraphics2, localGraphics2.getWidth() - i3 - this.slingY2, this.slingOffsetX, localStringBuffer.toString());

    i3 = this.groundLevel;
    i4 = this.activeShot;

    int i5 = MathUtil.scaleRound(this.levelScore3, this.aimAngle2, 3);

    if (i5 < 0) {
      i5 = 3;
    }
    if (i5 > 3) {
      i5 = 3;
    }
    for (int i6 = 0; i6 < i5; i6++) {
      ResourceManager.tankTopImg.draw(localGraphics2, i3, i4);

      i3 += ResourceManager.tankTopImg.getWidth();
    }

    this.progressDirty3 = false;
    Log.leave(100, "ScreenGame", "updateProgressImage()");
  }

  /**
   * Gives each enemy an a.a.a.h built with the same arguments that fireShot uses, added through
   * world.b.
   */
  private void createContactsForEnemies()
  {
    Log.enter(100, "ScreenGame", "createContactsForEnemies()");
    for (int i2 = this.enemies.size() - 1; i2 >= 0; i2--) {
      a.a.a.b_2 localb_2 = (a.a.a.b_2)this.enemies.elementAt(i2);
      a.a.a.h localh = a.a.a.h.a(localb_2, null, 4, 1, 1, 1, 1);

      this.world.b(localh);
    }
    Log.leave(100, "ScreenGame", "createContactsForEnemies()");
  }

  /**
   * A body counts as visible when its scaled position, widened by the scaled radius from d().e(),
   * overlaps the view rectangle. paintScene uses this to skip drawing and to decide which enemies
   * get edge arrows.
   */
  private boolean isVisible(Graphics2 paramGraphics2, a.a.a.b_2 paramb_2)
  {
    a.a.a.a.a_2 locala_2 = paramb_2.h();
    int i2 = scale(locala_2.g());
    int i3 = scale(locala_2.h());
    int i4 = scale(a.a.a.a.c.c(paramb_2.d().e()));

    if (i2 + i4 < this.cameraX >> 4) {
      return false;
    }
    if (i3 + i4 < getCameraY()) {
      return false;
    }
    if (i2 - i4 > (this.cameraX >> 4) + paramGraphics2.getWidth()) {
      return false;
    }
    if (i3 - i4 > getCameraY() + paramGraphics2.getHeight()) {
      return false;
    }
    return true;
  }

  /**
   * Applies impact damage to one body's timer. Bodies without info, or already destroyed, are
   * ignored. Each hit scores a tenth of the damage. Destroying a body sets its timer to -1, calls
   * c(false) and b(false) on it, and for an enemy adds 5000 and removes it from enemies.
   */
  private void damageBody(a.a.a.b_2 paramb_2, int paramInt)
  {
    BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(paramb_2);

    if (localBodyInfo == null) {
      return;
    }
    if (localBodyInfo.timer < 0) {
      return;
    }
    int i2 = paramb_2.h().g();
    int i3 = paramb_2.h().h();

    // harder materials take less damage
    if (paramInt > 600) {
      switch (localBodyInfo.material) {
      case 1:
        this.effects.addDebris(i2, i3, this.colorOrange);
        break;
      case 2:
        paramInt /= 3;
        this.effects.addDebris(i2, i3, this.colorShadeB);
        break;
      case 3:
        paramInt /= 5;
        this.effects.addDebris(i2, i3, this.bandColorB);
        break;
      default:
        break;
      }
    }

    SoundManager.playImpact(paramInt / 8);

    localBodyInfo.timer -= paramInt;

    int i4 = paramInt / 10;

    if (localBodyInfo.timer <= 0) {
      localBodyInfo.timer = -1;

      if (paramb_2 == this.activeShot2) {
        this.activeShot2 = null;
      }
      paramb_2.c(false);
      paramb_2.b(false);

      if (localBodyInfo.kind == 4) {
        i4 += 5000;
        this.enemies.removeElement(paramb_2);
      }
    }

    this.levelScore3 += i4;
    this.progressDirty3 = true;
  }

  /**
   * Kind 8 explodes as soon as the active shot takes part in a hit that a(h, Object) passes on.
   */
  private void onShotHit(a.a.a.b_2 paramb_2)
  {
    if (paramb_2 != this.activeShot2) {
      return;
    }
    BodyInfo localBodyInfo = (BodyInfo)this.bodyInfo.get(paramb_2);

    if (localBodyInfo == null) {
      return;
    }
    if (localBodyInfo.kind == 8)
      explodeShot();
  }

  /**
   * Reads the two bodies from the a.a.a.d argument and ignores any contact that involves the
   * player cannon. It also ignores contacts whose a.a.a.a.c.c(i()) value is below 500, or where
   * both bodies' c.c(i().d()) values are below 12. Otherwise both bodies take the same damage, and
   * either one may trigger a kind-8 explosion.
   */
  public final void a(a.a.a.h paramh, Object paramObject)
  {
    a.a.a.d locald = (a.a.a.d)paramObject;
    a.a.a.b_2 localb_2A = locald.d();
    a.a.a.b_2 localb_2B = locald.e();

    if ((localb_2A != this.playerBody) && (localb_2B != this.playerBody)) {
      int i6 = a.a.a.a.c.c(locald.i());

      if (i6 < 500) {
        return;
      }

      a.a.a.a.a_2 locala_2A = localb_2A.i();
      a.a.a.a.a_2 locala_2B = localb_2B.i();
      int i2 = a.a.a.a.c.c(locala_2A.d());
      int i3 = a.a.a.a.c.c(locala_2B.d());

      if ((i2 < 12) && (i3 < 12)) {
        return;
      }
      damageBody(localb_2A, i6);
      damageBody(localb_2B, i6);

      onShotHit(localb_2A);
      onShotHit(localb_2B);
    }
  }

  /**
   * In the pause menu, items 0 to 4 resume, restart, open instructions, open options, or leave
   * through state 7. In options, even items toggle sound, starting or stopping music immediately,
   * and odd items toggle hints.
   */
  public final void onMenuAction(int paramInt)
  {
    switch (this.state3)
    {
    case 4:
      switch (paramInt) {
      case 0:
        this.nextState = 3;
        Transition.startFadeOut(this);
        break;
      case 1:
        resetGame();
        this.nextState = 3;
        Transition.startFadeOut(this);
        break;
      case 2:
        this.nextState = 8;
        Transition.startFadeOut(this);
        break;
      case 3:
        this.nextState = 9;
        Transition.startFadeOut(this);
        break;
      case 4:
        this.nextState = 7;
        Transition.startFadeOut(this);
        break;
      default:
        break;
      }
      break;
    case 9:
      Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + paramInt + ")");

      switch (paramInt % 2) {
      case 0:
        GameData.soundOn = (!GameData.soundOn);
        if (GameData.soundOn)
          SoundManager.playMusic();
        else {
          SoundManager.stopMusic();
        }
        break;
      case 1:
        GameData.hintsOn = (!GameData.hintsOn);
        break;
      default:
        break;
      }

      ((GameCanvas2)this.app4).repaint();

      Log.leave(100, "ScreenMenu", "activateOptionsMenuItem()");
      break;
    default:
      break;
    }
  }

  /**
   * Draws one menu item. Item 0 also draws the shared panel, whose height is screenH minus two
   * table heights, at least 2.5 table heights. For hint and sound prompts the height shrinks to
   * text height plus one table height, and success and failure use twice the victory height plus
   * i2. For example, screenH 320 with a table height of 40 gives 240.
   */
  public final void paintItem(Graphics2 paramGraphics2, MenuItem menuItem, boolean paramBoolean)
  {
    int i2 = ResourceManager.arrowImg.getHeight() + ResourceManager.tableImg.getHeight() / 4;
    int i3 = (this.state3 == 5) || (this.state3 == 6) || (this.state3 == 8) || (this.state3 == 2) || (this.state3 == 10) ? 1 : 0;

    boolean bool1 = i3 == 0;
    boolean bool2 = i3 == 0;

    if (menuItem.index == 0) {
      int i8 = ResourceManager.screenH - (ResourceManager.tableImg.getHeight() << 1);
      if (i8 < ResourceManager.tableImg.getHeight() / 2 * 5) {
        i8 = ResourceManager.tableImg.getHeight() / 2 * 5;
      }
      if (((this.state3 == 2) || (this.state3 == 10)) && (i8 > this.progressDirty2 + ResourceManager.tableImg.getHeight())) {
        i8 = this.progressDirty2 + ResourceManager.tableImg.getHeight();
      }
      if (i3 != 0)
        if ((this.state3 == 8) || (this.state3 == 2) || (this.state3 == 10)) {
          // In text panels the up and down arrow flags show whether the text can still scroll that
          // way.
          bool1 = ResourceManager.scrollOffset < 0;
          bool2 = ResourceManager.scrollOffset > i8 - ResourceManager.textEndY;
        }
        else {
          i8 = (ResourceManager.victoryImg.getHeight() << 1) + i2;
        }
      int i9 = i8;

      if (Transition.state != 0) {
        // During a fade the panel grows from 2 pixels toward full height in proportion to the
        // transition timer.
        i9 = 2 + MathUtil.scale(Transition.timer, Transition.duration, i8 - 2);
      }
      ResourceManager.drawPanel(paramGraphics2, i9, Transition.state != 0, i3 == 0, bool1, bool2, false, false);
    }

    if ((!bool1) && (!bool2) && ((this.state3 == 2) || (this.state3 == 10))) {
      paramGraphics2.setClip(0, ResourceManager.panelY, ResourceManager.screenW, ResourceManager.panelHeight);
    }
    else
    {
      paramGraphics2.setClip(0, ResourceManager.panelY + i2, ResourceManager.screenW, ResourceManager.panelHeight - (i2 << 1));
    }
    if ((this.state3 == 8) || (this.state3 == 2) || (this.state3 == 10))
      return;
    if ((this.state3 == 5) || (this.state3 == 6)) {
      ResourceManager.victoryImg.setFrame(this.state3 == 5 ? 1 : 0);
      ResourceManager.victoryImg.setPosition(menuItem.x, menuItem.getDrawY());
      ResourceManager.victoryImg.paint(paramGraphics2);
      return;
    }

    // slide between the previously and the currently selected item
    int i11 = (ResourceManager.screenH - menuItem.height) / 2 - this.menu.getItem(this.menu.selected).y;
    int i12 = i11 - ((ResourceManager.screenH - menuItem.height) / 2 - this.menu.getItem(this.menu.lastSelected).y);
    int i13 = i12;
    if (i12 < -menuItem.height) {
      i13 = menuItem.height;
    }
    if (i13 > menuItem.height) {
      i13 = -menuItem.height;
    }
    menuItem.scrollY = (i11 - i13 + MathUtil.scale(this.menu.scrollTimer, Menu.scrollDuration, i13));

    AnimatedImage localAnimatedImage = ResourceManager.gameIcons;

    if (this.state3 == 9) {
      localAnimatedImage = ResourceManager.optionItems;
    }
    // When selected, the first and last items also draw the neighbouring frames above and below,
    // so wrapping looks continuous. Item frames are index * 2, plus 1 when selected.
    if ((menuItem.index == 0) && (paramBoolean)) {
      localAnimatedImage.setFrame(this.menu.itemCount - 1 << 1);
      localAnimatedImage.setPosition(menuItem.x, menuItem.getDrawY() - menuItem.height);
      localAnimatedImage.paint(paramGraphics2);
    }

    if ((menuItem.index == this.menu.itemCount - 1) && (paramBoolean)) {
      localAnimatedImage.setFrame(0);
      localAnimatedImage.setPosition(menuItem.x, menuItem.getDrawY() + menuItem.height);
      localAnimatedImage.paint(paramGraphics2);
    }

    localAnimatedImage.setFrame((menuItem.index << 1) + (paramBoolean ? 1 : 0));
    localAnimatedImage.setPosition(menuItem.x, menuItem.getDrawY());
    localAnimatedImage.paint(paramGraphics2);

    if (this.state3 == 9) {
      // Even items show the sound checkbox and odd items the hints checkbox, matching
      // onMenuAction's index % 2.
      if (menuItem.index % 2 == 0)
        ResourceManager.checkboxImg.setFrame(GameData.soundOn ? 0 : 1);
      else {
        ResourceManager.checkboxImg.setFrame(GameData.hintsOn ? 0 : 1);
      }

      ResourceManager.checkboxImg.setPosition(menuItem.x + menuItem.width, menuItem.getDrawY());

      ResourceManager.checkboxImg.paint(paramGraphics2);
    }
  }

  /**
   * Runs when a fade ends and switches to nextState. Returning to pause rebuilds its menu and
   * reselects the item that was opened: 2 after instructions, 3 after options. State 7 hands
   * control to a new ScreenMenu3, unloads the resources, and parks this screen in state 0.
   */
  public final void onTransitionEnd()
  {
    int i2 = this.state3;
    this.state3 = this.nextState;
    if (this.state3 == 4) {
      buildPauseMenu();
      switch (i2) {
      case 8:
        this.menu.select(2);
        break;
      case 9:
        this.menu.select(3);
        return;
      default:
        break;
      }
      return;
    }if (this.state3 == 10) {
      showSoundPrompt();
      return;
    }if (this.state3 == 2) {
      showLevelHint();
      return;
    }if (this.state3 == 9) {
      buildOptionsMenu();
      return;
    }if (this.state3 == 8) {
      showInstructions();
      return;
    }if (this.state3 == 7) {
      if (!ResourceManager.keepOrientation) {
        GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);
        calculateResolutionVars();
      }
      MyApplication.nextScreen = new ScreenMenu3();

      MyApplication.nextScreen.fromGame = true;
      MyApplication.nextScreen.showActs = (ResourceManager.sceneIndex == 21);
      MyApplication.currentScreen = MyApplication.nextScreen;
      MyApplication.gameScreen = null;
      SoundManager.stopMusic();

      ResourceManager.unloadCommon();
      ResourceManager.unloadWorld();
      this.state3 = 0;
    }
  }

  /**
   * Stops the music and opens the pause menu, but only if the level was being played.
   */
  public final void onPause()
  {
    Log.enter(0, "ScreenGame", "onPause()");

    SoundManager.stopMusic();
    pauseGame(true);

    Log.leave(0, "ScreenGame", "onPause()");
  }

  public final void onResume() {
    Log.enter(0, "ScreenGame", "onResume()");
    SoundManager.playMusic();
    Log.leave(0, "ScreenGame", "onResume()");
  }

  /**
   * Forces orientation 0, recomputes the layout, rebuilds the panel of the current state at the
   * new size, and reallocates the progress strip.
   */
  public final void onSizeChanged()
  {
    GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);

    calculateResolutionVars();
    switch (this.state3) {
    case 2:
      showLevelHint();
      break;
    case 4:
      buildPauseMenu();
      break;
    case 5:
      buildSuccessMenu();
      break;
    case 6:
      buildFailureMenu();
      break;
    case 9:
      buildOptionsMenu();
      break;
    case 10:
      showSoundPrompt();
      break;
    default:
      break;
    }

    this.progressImage4 = null;
    this.progressDirty3 = true;
    updateProgressImage(false);
  }

  /**
   * Runs once, on the first update in state 1. It steps MyApplication.loadStep from 0 to 8 with a
   * repaint between steps. It creates the menu hooks and tables, loads resources, picks colours,
   * builds the first level and opens state 2. State 2 is entered even when no hint exists, and
   * then only the scene and the confirm button are drawn.
   */
  private void updateModeLoadingRes()
  {
    Log.enter(100, "ScreenGame", "updateModeLoadingRes()");

    SoundManager.stopMusic();
    MyApplication.loadingFlag = true;

    MyApplication.loadStep = 0;
    GameCanvas2.getInstance().repaint();
    this.menu = Menu.getInstance();
    this.menu.setKeyListener((GameResources)this);
    this.menu.setSelectListener((MenuListener)this);
    MyApplication.loadStep = 1;
    GameCanvas2.getInstance().repaint();
    this.bodyInfo = new Hashtable();
    this.enemies = new Vector();
    MyApplication.loadStep = 2;
    GameCanvas2.getInstance().repaint();
    ResourceManager.loadCommon();
    MyApplication.loadStep = 3;
    GameCanvas2.getInstance().repaint();
    ResourceManager.loadWorld();
    MyApplication.loadStep = 4;
    GameCanvas2.getInstance().repaint();
    // The colours are chosen per skin, but skyColor2 is overwritten below by the colour sampled
    // from the ground image.
    this.skyColor2 = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(7231050);

    this.groundColor = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(16447400);

    if (ResourceManager.skinIndex == 2) {
      this.groundColor = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(16246686);
    }
    if (ResourceManager.skinIndex == 3) {
      this.skyColor2 = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(2955577);

      this.groundColor = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(12503769);
    }
    // sample the ground color from the bottom row of the ground image
    this.backDecors2 = new Image(2, 2);

    // The ground image is drawn shifted up so its last two rows land in the 2x2 image, and pixel
    // (0, 0) is read from there.
    ResourceManager.groundImg.draw(this.backDecors2.getGraphics(), 0, -ResourceManager.groundImg.getHeight() + 2);

    this.skyColor2 = GameCanvas2.getInstance().getSystem().getScreen().getDisplay().getDisplayColor(this.backDecors2.getPixel(0, 0));

    MyApplication.loadStep = 5;
    GameCanvas2.getInstance().repaint();
    this.random = new Random();
    this.random.setSeed(GameCanvas2.getTime());
    MyApplication.loadStep = 6;
    GameCanvas2.getInstance().repaint();
    this.effects = EffectManager.getInstance();
    MyApplication.loadStep = 7;
    GameCanvas2.getInstance().repaint();
    // Keyboard devices play in orientation 0; resetGame keeps that orientation after building the
    // level.
    if (!MyApplication.touchScreen) {
      GameCanvas2.getInstance().getSystem().getScreen().setOrientation(0);
      calculateResolutionVars();
    }
    this.progressImage4 = null;
    resetGame();

    MyApplication.loadStep = 8;
    GameCanvas2.getInstance().repaint();

    SoundManager.playMusic();
    showLevelHint();
    this.state3 = 2;
    MyApplication.loadingFlag = false;

    Log.leave(100, "ScreenGame", "updateModeLoadingRes()");
  }
}
