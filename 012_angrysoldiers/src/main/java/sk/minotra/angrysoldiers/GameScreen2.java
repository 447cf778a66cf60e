/*
 * Runs one level of the cannon game as a screen. update, keyPressed, keyReleased and paint all
 * switch on an integer state, and transitionFinished copies nextState into state when a
 * ScreenManager fade ends, then builds the menu that state shows. State 1 loads graphics and the
 * level, 2 shows the level intro, 3 is play, 4 the pause menu, 5 and 6 the success and failure
 * results, 8 instructions, 9 options and 10 the sound prompt; 7 hands over to a new MenuScreen.
 * During play, loading, drawing, shot creation and the contact callback a() all share the world,
 * the bodyInfo table keyed by body and the enemies list. The callback a() turns collisions into
 * damage and score.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.io.DataReader;
import simple.io.ResourceLoader;
import app.screen.Image;
import simple.screen.MenuItem;
import app.screen.Painter;
import simple.sprite.Sprite;

public final class GameScreen2
  implements a.a.a.g, GameScreen, TransitionListener, MenuListener, MenuItemRenderer
{
  /**
   * Holds 0 while resetGame runs and after the screen hands over to the menu; update, keyPressed,
   * keyReleased and paint have no case for 0, so nothing happens in that state.
   */
  private int state;
  /**
   * Written just before ScreenManager.fadeOut; transitionFinished copies it into state once the
   * fade ends and builds that state's menu.
   */
  private int nextState;
  private MyApplication app;
  private Menu menu = null;
  /**
   * Set when fire goes down with no shot in flight; while it is set, update grows shotPower, and
   * releasing fire in keyReleased launches the shot and clears it.
   */
  private boolean firing;
  /**
   * The four held flags are set from the last key pressed in play, mapped through the display
   * orientation, and any key release clears all four.
   */
  private boolean aimUpHeld;
  private boolean aimDownHeld;
  private boolean scrollLeftHeld;
  private boolean scrollRightHeld;
  private Random random = null;
  private ParticleSystem effects = null;
  private a.a.a.c world = null;
  /**
   * The cannon body; a() ignores contacts that involve it, and paintGame draws the shooter sprites
   * when it reaches this body.
   */
  private a.a.a.b_2 playerBody = null;
  /**
   * Cached copies of world.c() and world.d(); paintGame refreshes them each frame and
   * removeDeadBodies refreshes them after each removal.
   */
  private int bodyCount = 0;
  private a.a.a.b_2[] bodies = null;
  /**
   * Registered with world.b() by createShot for the current activeShot, and handed to world.a()
   * when update sees that shot invalidated.
   */
  private a.a.a.h shotEvent = null;
  /**
   * Maps each body to its MathUtil record (type, material, health). A body with no entry takes no
   * damage and is drawn with default colours.
   */
  private Hashtable bodyInfo;
  /**
   * Type 4 bodies read from the level file. damageBody removes one when it kills it, and an empty
   * list with no shot in flight makes update end the level as a success.
   */
  private Vector enemies;
  private int groundColor;
  private int skyColor;
  /**
   * Fill and edge colours by material: materials 1 and 3 have their own pair, material 4 fills
   * with fillColorType4 and edges in black, and any other material uses the default pair.
   */
  private int fillColorType4 = 8674374;
  private int spareColor = 0;
  private int defaultFillColor = 7894902;
  private int defaultEdgeColor = 1315860;
  private int fillColorType3 = 12043460;
  private int edgeColorType3 = 9674398;
  private int fillColorType1 = 14717220;
  private int edgeColorType1 = 11099395;
  /**
   * False while zoomed out. toggleZoom flips it, and sceneOffsetY, maxCameraY and paintGame all
   * read it.
   */
  private boolean normalZoom = true;
  /**
   * While true, update moves the camera with updateCameraBacktraceDDA instead of cameraSpeedX. Key
   * value 42 toggles it, and toggleZoom sets it when zooming out.
   */
  private boolean cameraReturning = false;
  /**
   * Divided by 320 to give baseScale in thousandths. calculateResolutionVars sets it to 220 before
   * resetGame computes baseScale, which gives 687.
   */
  private int referenceWidth = 240;
  /**
   * currentScale = baseScale * zoom / 1000, and scale() multiplies by currentScale over 1000. At
   * 687 a world value of 200 becomes 137 pixels; at zoom 500 (currentScale 343) it becomes 68.
   */
  private int baseScale = 1000;
  private int currentScale = 1000;
  // camera position and speed are kept in 1/16 pixel units
  private int cameraX = 0;
  private int cameraSpeedX = 0;
  private int cameraY = 0;
  private int cameraSpeedY = 0;
  /**
   * Left camera limit and resting vertical camera position, in 1/16 pixel units;
   * calculateResolutionVars recomputes both on every layout change.
   */
  private int cameraMinX = -160;
  private int cameraMaxY = -1760;
  /**
   * Right scene limit, in the camera's 1/16 pixel units before scaling. update clamps cameraX to
   * scale(sceneWidth), and paintGame draws the level end sprite at that edge.
   */
  private int sceneWidth = 7200;
  /**
   * Layout offsets for the shooter, background, score, power bar and stars.
   * calculateResolutionVars overwrites all of them on each layout change, so these initial values
   * are replaced before play.
   */
  private int shooterEffectOffsetX = 7;
  private int shooterEffectOffsetY = 3;
  private int shooterPartOffsetX = 8;
  private int shooterPartOffsetY = 3;
  private int shooterOffsetX = 10;
  private int shooterOffsetY = 30;
  private int backgroundOffsetY = 70;
  private int backgroundAltOffsetY = 150;
  private int scoreOffsetX = 5;
  private int scoreOffsetY = 3;
  private int powerBarHeight = 6;
  private int starsX = 5;
  private int starsY = 3;
  /**
   * The most recently created shot. The camera follows it, the fire key triggers its type's
   * action, and invalidation or damageBody sets it back to null.
   */
  private a.a.a.b_2 activeShot = null;
  /**
   * Passed to playerBody.c(). resetGame sets it to -45, and update moves it by one per frame while
   * staying within -60..-13.
   */
  private int cannonAngle;
  /**
   * Shooter draw position in unscaled world units; resetGame sets it from shooterOffsetX and
   * shooterOffsetY.
   */
  private int shooterX;
  private int shooterY;
  /**
   * Charge from 0 to 15000. update adds 250 per frame while firing, so a full charge takes 60
   * updates.
   */
  private int shotPower;
  private int levelScore;
  /**
   * The score the star rating is measured against; read from the level file after the decors.
   */
  private int maxLevelScore = 10000;
  /**
   * Queue of remaining shot types. Index 0 is the next shot, 0 marks an empty slot, and each
   * launch shifts every entry one place toward the front.
   */
  private byte[] levelShots = new byte[10];
  /**
   * Ground top and ground layer position in pixels; setScale derives them from the current scale.
   */
  private int groundY;
  private int groundLayerOffsetX;
  private int groundLayerY;
  /**
   * Decor sprites read from the level file. Back decors scroll at a third of the camera's pixel
   * speed, front decors at half.
   */
  private Vector frontDecors = new Vector();
  private Vector backDecors = new Vector();
  /**
   * Milliseconds left before a result screen appears once the level is won or lost. resetGame sets
   * it to 2000, and update subtracts the frame time.
   */
  private long endDelay;
  /**
   * Cached header strip showing score and stars. Setting it to null makes updateProgressImage
   * recreate it at the current screen width.
   */
  private Image progressImage = null;
  /**
   * While false, updateProgressImage returns without drawing. Score changes and layout changes set
   * it to true.
   */
  private boolean progressDirty = true;
  /**
   * A 2x2 image used only during loading to sample the ground image's colour.
   */
  private Image colorSample = null;
  private String levelText;
  private int textHeight;
  /**
   * shooterAnimFrame runs 0..28 through one shooter animation cycle; shooterIdleTime counts
   * painted frames down to the next cycle.
   */
  private int shooterAnimFrame;
  private int shooterIdleTime;
  
  /**
   * Starts in state 1 so the first update loads everything. The menu, tables, world and random
   * generator are created there, not in the constructor.
   */
  public GameScreen2()
  {
    this.app = MyApplication.getInstance();
    
    this.state = 1;
  }
  
  /**
   * Stacks five items of the button sprite's size, starting where one button would be centred.
   * With a 320 pixel screen and 30 pixel buttons they sit at y 145, 175, 205, 235 and 265. The
   * order matches state 4 in menuItemActivated: resume, restart, instructions, options, menu. Like
   * every menu builder here, it ends with fadeIn so the new menu is revealed.
   */
  private void createPauseMenu()
  {
    this.menu.clear();
    int width = GameResources.menuButtonsSprite.getWidth();
    int height = GameResources.menuButtonsSprite.getHeight();
    int x = (GameResources.screenWidth - width) / 2;
    int y = (GameResources.screenHeight - height) / 2;
    this.menu.addItem(new MenuItem("ID_RESUME", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("ID_RESTART", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("ID_OPTIONS", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("ID_MENU", x, y, width, height));
    
    ScreenManager.fadeIn(this);
  }
  
  /**
   * Four unlabelled items. paintMenuItem draws them with the options button sprite and picks the
   * sound or vibration checkbox by even or odd index.
   */
  private void createOptionsMenu()
  {
    this.menu.clear();
    int width = GameResources.menuButtonsSprite.getWidth();
    int height = GameResources.menuButtonsSprite.getHeight();
    int x = (GameResources.screenWidth - width) / 2;
    int y = (GameResources.screenHeight - height) / 2;
    this.menu.addItem(new MenuItem("", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("", x, y, width, height));y += height;
    this.menu.addItem(new MenuItem("", x, y, width, height));
    
    ScreenManager.fadeIn(this);
  }
  
  /**
   * One centred item the size of the result sprite, made non-selectable; paintMenuItem draws
   * result frame 1 on it in state 5.
   */
  private void createSuccessMenu()
  {
    this.menu.clear();
    int width = GameResources.resultSprite.getWidth();
    int height = GameResources.resultSprite.getHeight();
    int x = (GameResources.screenWidth - width) / 2;
    int y = (GameResources.screenHeight - height) / 2;
    
    this.menu.addItem(new MenuItem("SUCCESS", x, y, width, height));
    
    this.menu.selectable = false;
    
    ScreenManager.fadeIn(this);
  }
  
  /**
   * Same single-item layout as the success menu; paintMenuItem draws result frame 0 on it in state
   * 6.
   */
  private void createFailureMenu()
  {
    this.menu.clear();
    int width = GameResources.resultSprite.getWidth();
    int height = GameResources.resultSprite.getHeight();
    
    int x = (GameResources.screenWidth - width) / 2;
    int y = (GameResources.screenHeight - height) / 2;
    
    this.menu.addItem(new MenuItem("FAILURE", x, y, width, height));
    
    this.menu.selectable = false;
    
    ScreenManager.fadeIn(this);
  }
  
  /**
   * Returns false without touching the menu when TextRenderer has no intro for this episode and
   * level. Otherwise a zero-size dummy item carries the frame drawn by paintMenuItem. The text is
   * wrapped to the frame width minus half the frame height and scrolled back to the top.
   */
  private boolean createLevelIntro()
  {
    this.levelText = TextRenderer.getLevelIntro(GameResources.episode, GameResources.level);
    if (this.levelText != null)
    {
      this.menu.clear();
      this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
      this.menu.selectable = false;
      GameResources.setText(this.levelText, GameResources.frameSprite.getWidth() - GameResources.frameSprite.getHeight() / 2);
      GameResources.textScrollY = 0;
      this.textHeight = GameResources.getTextHeight();
      ScreenManager.fadeIn(this);
      return true;
    }
    return false;
  }
  
  /**
   * Uses the same dummy-item text layout as the level intro, with text 6 from TextRenderer;
   * keyPressed in state 10 reads the player's answer.
   */
  private void createSoundPrompt()
  {
    this.menu.clear();
    this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    this.menu.selectable = false;
    GameResources.setText(TextRenderer.getText(6), GameResources.frameSprite.getWidth() - GameResources.frameSprite.getHeight() / 2);
    GameResources.textScrollY = 0;
    this.textHeight = GameResources.getTextHeight();
    
    ScreenManager.fadeIn(this);
  }
  
  /**
   * Per-frame step. Menu and text states only advance a running fade and scroll text. Play steps
   * the world, removes finished bodies, checks for the end of the level, moves the camera and
   * cannon, and grows the shot charge.
   */
  public final void update(long time)
  {
    switch (this.state)
    {
    case 2: 
    case 4: 
    case 5: 
    case 6: 
    case 8: 
    case 9: 
    case 10: 
      // While a fade is running, the frame only advances it, so text scrolling waits until the
      // fade ends.
      if (ScreenManager.transition != 0)
      {
        ScreenManager.update();
        this.app.repaint();
        return;
      }
      // In the instructions and intro states, keys 2 and 8 or game actions 1 and 6 scroll the
      // text.
      if ((this.state == 8) || (this.state == 2))
      {
        GameAction input = GameCanvas2.getInstance().getPlatform().getInput();
        boolean scrollUp;
        if ((!input.isKeyDown(1)) && (!input.isKeyDown(50))) {
          scrollUp = false;
        } else {
          scrollUp = true;
        }
        boolean scrollDown;
        if ((!input.isKeyDown(6)) && (!input.isKeyDown(56))) {
          scrollDown = false;
        } else {
          scrollDown = true;
        }
        // The scroll step scales with screen height, e.g. 2 pixels per frame on a 320 pixel
        // screen. textScrollY stays between textAreaHeight - textContentHeight and 0.
        int step = GameResources.screenHeight / 120;
        if (scrollUp)
        {
          GameResources.textScrollY += step;
          if (GameResources.textScrollY > 0) {
            GameResources.textScrollY = 0;
          }
        }
        if (scrollDown) {
          // When the text is shorter than its area, scrolling down returns from update at once,
          // skipping the repaint.
          if (GameResources.textAreaHeight - GameResources.textContentHeight > 0) {
            return;
          }
          GameResources.textScrollY -= step;
          if (GameResources.textScrollY < GameResources.textAreaHeight - GameResources.textContentHeight) {
            GameResources.textScrollY = (GameResources.textAreaHeight - GameResources.textContentHeight);
          }
        }
      }
      GameCanvas2.getInstance().repaint();
      
      break;
    case 1: 
      // Loading runs in a single call. It raises loadingProgress from 0 to 8 and repaints after
      // each step so the loading display can advance.
      Log.enter(100, "ScreenGame", "updateModeLoadingRes()");
      
      // Music stops for the load and restarts once the level is built.
      ResourceManager.stop();
      
      MyApplication.loading = true;
      
      MyApplication.loadingProgress = 0;GameCanvas2.getInstance().repaint();
      
      // The menu is a shared instance. This screen installs itself as renderer and listener, so
      // items are drawn by paintMenuItem and activations reach menuItemActivated.
      this.menu = Menu.getInstance();
      this.menu.setItemRenderer(this);
      this.menu.setListener(this);
      MyApplication.loadingProgress = 1;GameCanvas2.getInstance().repaint();
      
      this.bodyInfo = new Hashtable();
      this.enemies = new Vector();
      
      MyApplication.loadingProgress = 2;GameCanvas2.getInstance().repaint();
      
      GameResources.loadGameGraphics();
      MyApplication.loadingProgress = 3;GameCanvas2.getInstance().repaint();
      
      GameResources.loadSprites();
      MyApplication.loadingProgress = 4;GameCanvas2.getInstance().repaint();
      
      // Episode defaults for ground and sky, converted with getDisplayColor. The ground value is
      // then replaced by the colour sampled from the ground image.
      this.groundColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(7231050);
      this.skyColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(16447400);
      if (GameResources.episode == 2) {
        this.skyColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(16246686);
      }
      if (GameResources.episode == 3)
      {
        this.groundColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(2955577);
        this.skyColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(12503769);
      }
      // the ground color is sampled from the bottom of the ground image
      this.colorSample = new Image(2, 2);
      // Painting at y = 2 - height places the image's bottom two rows inside the 2x2 sample.
      GameResources.groundFillImage.paint(this.colorSample.getPainter(), 0, -GameResources.groundFillImage.getHeight() + 2);
      
      this.groundColor = GameCanvas2.getInstance().getPlatform().getDisplay().getLcdDisplay().getDisplayColor(this.colorSample.getPixel(0, 0));
      
      MyApplication.loadingProgress = 5;GameCanvas2.getInstance().repaint();
      
      this.random = new Random();
      this.random.setSeed(GameCanvas2.getTime());
      
      MyApplication.loadingProgress = 6;GameCanvas2.getInstance().repaint();
      
      this.effects = ParticleSystem.getInstance();
      MyApplication.loadingProgress = 7;GameCanvas2.getInstance().repaint();
      
      // Layout is computed for orientation 0 first. resetGame switches orientation itself and
      // restores the one it found.
      GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
      calculateResolutionVars();
      this.progressImage = null;
      resetGame();
      MyApplication.loadingProgress = 8;GameCanvas2.getInstance().repaint();
      
      ResourceManager.play();
      
      // State becomes 2 whether or not an intro exists. With no text, paint shows only the scene
      // and soft key, and any start key begins play.
      createLevelIntro();
      
      this.state = 2;
      
      MyApplication.loading = false;
      
      Log.leave(100, "ScreenGame", "updateModeLoadingRes()");
      
      break;
    case 3: 
      // Each play frame calls world.b() first, then drops fully exploded bodies and marks stray
      // shots, so the end checks below see this frame's bodies.
      this.world.b();
      removeDeadBodies();
      invalidateLostShots();
      
      int enemyCount = this.enemies.size();
      // Success needs every enemy gone and no shot body left. endDelay then counts down so the
      // last explosions play before the result screen.
      if ((enemyCount == 0) && (!isShotInFlight()))
      {
        if (this.endDelay > 0L)
        {
          this.endDelay -= GameCanvas2.getInstance().getFrameTime();
        }
        else
        {
          // Result screens are laid out in orientation 0, so orientation, layout and the header
          // image are reset before the menu is built.
          GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
          calculateResolutionVars();
          this.progressImage = null;
          this.progressDirty = true;
          
          updateProgressImage(false);
          
          Log.enter(50, "ScreenGame", "updateTopScore()");
          Log.debug(50, "ScreenGame", new StringBuffer().append("iLevelScore : ").append(this.levelScore).toString());
          Log.debug(50, "ScreenGame", new StringBuffer().append("OldScore : ").append(Flags.topScores[GameResources.episode - 1][GameResources.level - 1]).toString());
          // The best score for this episode and level is replaced only when beaten; its stars are
          // stored with it, progress is updated and Flags is saved.
          if (this.levelScore > Flags.topScores[GameResources.episode - 1][GameResources.level - 1])
          {
            // The star value from SoundManager.proportion is forced into 1..3: a negative value or
            // one over 3 becomes 3, and 0 becomes 1, so a saved best always has at least one star.
            short stars = (short)SoundManager.proportion(this.levelScore, this.maxLevelScore, 3);
            if (stars < 0) {
              stars = 3;
            }
            if (stars > 3) {
              stars = 3;
            }
            if (stars == 0) {
              stars = 1;
            }
            Flags.topScores[GameResources.episode - 1][GameResources.level - 1] = this.levelScore;
            Flags.levelStars[GameResources.episode - 1][GameResources.level - 1] = stars;
            Flags.updateProgress();
            Flags.save();
          }
          Log.leave(50, "ScreenGame", "updateTopScore()");
          
          this.state = 5;
          
          createSuccessMenu();
        }
      }
      else if ((this.levelShots[0] == 0) && (enemyCount > 0) && (countMovingBodies() <= 0)) {
        if (this.endDelay > 0L)
        {
          this.endDelay -= GameCanvas2.getInstance().getFrameTime();
        }
        else
        {
          GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
          calculateResolutionVars();
          this.progressImage = null;
          this.progressDirty = true;
          
          updateProgressImage(false);
          
          this.state = 6;
          createFailureMenu();
        }
      }
      this.effects.update();
      // Held scroll keys accelerate the camera by 7 per frame up to 100, which is 6.25 pixels in
      // 1/16 units. With no key held it slows by 5 per frame, so a speed of 100 stops after 20
      // frames.
      if (this.scrollLeftHeld)
      {
        this.cameraSpeedX -= 7;
        if (this.cameraSpeedX < -100) {
          this.cameraSpeedX = -100;
        }
      }
      else if (this.scrollRightHeld)
      {
        this.cameraSpeedX += 7;
        if (this.cameraSpeedX > 100) {
          this.cameraSpeedX = 100;
        }
      }
      else if (this.cameraSpeedX < 0)
      {
        this.cameraSpeedX += 5;
        if (this.cameraSpeedX > 0) {
          this.cameraSpeedX = 0;
        }
      }
      else if (this.cameraSpeedX > 0)
      {
        this.cameraSpeedX -= 5;
        if (this.cameraSpeedX < 0) {
          this.cameraSpeedX = 0;
        }
      }
      // The return animation replaces manual scrolling until updateCameraBacktraceDDA reaches its
      // target.
      if (this.cameraReturning)
      {
        updateCameraBacktraceDDA();
      }
      else
      {
        // Horizontal position is clamped between cameraMinX and scale(sceneWidth); vertical
        // position is capped at maxCameraY, which depends on zoom.
        this.cameraX += this.cameraSpeedX;
        if (this.cameraX < this.cameraMinX) {
          this.cameraX = this.cameraMinX;
        }
        if (this.cameraX > scale(this.sceneWidth)) {
          this.cameraX = scale(this.sceneWidth);
        }
        this.cameraY = this.cameraY;
        if (this.cameraY > maxCameraY()) {
          this.cameraY = maxCameraY();
        }
      }
      // Aim keys change the angle by one per frame within -60..-13, and each new value is pushed
      // to the cannon body.
      if ((this.aimUpHeld) && (this.cannonAngle > -60))
      {
        this.cannonAngle -= 1;
        this.playerBody.c(this.cannonAngle);
      }
      if ((this.aimDownHeld) && (this.cannonAngle < -13))
      {
        this.cannonAngle += 1;
        this.playerBody.c(this.cannonAngle);
      }
      if (this.activeShot != null)
      {
        // The camera follows the active shot. A shot left of the view snaps the left edge to it; a
        // shot past the middle of the display is kept at the middle. With a 240 pixel display and
        // the camera at 0, a shot at x 150 moves the camera to 30 pixels (480 in 1/16 units).
        int shotX = scale(this.activeShot.h().g());
        if (shotX < (this.cameraX >> 4)) {
          this.cameraX = (shotX << 4);
        }
        int displayWidth = GameCanvas2.getInstance().getPlatform().getDisplay().getWidth();
        if (shotX > displayWidth / 2 + (this.cameraX >> 4)) {
          this.cameraX = (shotX - displayWidth / 2 << 4);
        }
        // Once the shot is invalidated, its event goes back to world.a() and both references are
        // dropped. That ends the follow and lets the fire key charge again.
        if (invalidateShot(this.activeShot))
        {
          if (this.shotEvent != null) {
            this.world.a(this.shotEvent);
          }
          this.shotEvent = null;
          this.activeShot = null;
        }
      }
      // Charging needs firing set, nothing in flight and a shot left in the queue; the charge
      // stops at 15000.
      if ((this.firing) && (!isShotInFlight()) && (this.levelShots[0] != 0)) {
        if (this.shotPower < 15000) {
          this.shotPower += 250;
        } else {
          this.shotPower = 15000;
        }
      }
      GameCanvas2.getInstance().repaint();
      // Particles are emitted near the shooter on every third time value.
      if (GameCanvas2.getTime() % 3L == 0L) {
        this.effects.emit(this.shooterX + 5, this.shooterY + 27, 65280);
      }
      
      break;
    }
  }
  
  /**
   * Counts bodies whose speed, c.c() of body.i().c(), is 20 or more. update treats a zero count
   * with shots used up and enemies left as a lost level.
   */
  private int countMovingBodies()
  {
    int count = 0;
    for (int i = 0; i < this.bodyCount; i++)
    {
      a.a.a.b_2 body = this.bodies[i];
      int speed = a.a.a.a.c.c(body.i().c());
      if (speed >= 20) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Removes bodies whose health has counted down to -14 or below during the explosion animation in
   * paintGame. bodyCount and bodies are re-read from world.c() and world.d() after each
   * world.b(body), so the loop walks the current array.
   */
  private void removeDeadBodies()
  {
    for (int i = 0; i < this.bodyCount; i++)
    {
      a.a.a.b_2 body = this.bodies[i];
      MathUtil info = (MathUtil)this.bodyInfo.get(body);
      if ((info != null) && 
        (info.health <= -14))
      {
        this.bodyInfo.remove(body);
        this.world.b(body);
        
        this.bodyCount = this.world.c();
        this.bodies = this.world.d();
      }
    }
  }
  
  /**
   * Applies invalidateShot to every body other than activeShot that has no record or a shot type
   * of 5 or more, so stray cluster pieces also get their explosion.
   */
  private void invalidateLostShots()
  {
    for (int i = 0; i < this.bodyCount; i++)
    {
      a.a.a.b_2 body = this.bodies[i];
      if (body != this.activeShot)
      {
        MathUtil info = (MathUtil)this.bodyInfo.get(body);
        if ((info == null) || (info.type >= 5)) {
          invalidateShot(body);
        }
      }
    }
  }
  
  /**
   * Leaves a body alone while its speed is over 20, x is under 1200 and y is -200 or more;
   * otherwise it sets health to -1, which starts the explosion. Returns true only when it makes
   * that change. A body with no record or with negative health returns false, so each body is
   * marked at most once; a shot at x 1300 returns true once, then false.
   */
  private boolean invalidateShot(a.a.a.b_2 body)
  {
    a.a.a.a.a_2 position = body.h();
    int x = position.g();
    int y = position.h();
    int speed = a.a.a.a.c.c(body.i().c());
    if ((speed > 20) && (x < 1200) && (y >= -200)) {
      return false;
    }
    MathUtil info = (MathUtil)this.bodyInfo.get(body);
    if (info == null) {
      return false;
    }
    if (info.health < 0) {
      return false;
    }
    info.health = -1;
    
    Log.leave(100, "ScreenGame", "invalidateShot() - true");
    return true;
  }
  
  // moves the camera back toward its start position along a DDA line
  private void updateCameraBacktraceDDA()
  {
    int startX = this.cameraX;
    int targetX = this.cameraMinX;
    int startY = this.cameraY;
    int targetY = maxCameraY();
    
    Log.enter(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(startX).append(", ").append(targetX).append("] [ ").append(startY).append(", ").append(targetY).append("]").toString());
    // When the camera is already at or left of cameraMinX, it is clamped there and the return
    // ends.
    if (startX <= targetX)
    {
      if (startX <= targetX) {
        this.cameraX = targetX;
      }
      this.cameraReturning = false;
      Log.leave(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
      
      return;
    }
    // The larger of the two distances sets the step count. Steps are 10 * delta / steps in tenths,
    // so the dominant axis moves by 10 tenths per unit step.
    int deltaX = targetX - startX;
    int deltaY = targetY - startY;
    
    int steps = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) : Math.abs(deltaY);
    
    if (steps == 0) {
      return;
    }
    int stepX = 10 * deltaX / steps;
    int stepY = 10 * deltaY / steps;
    
    int x = 10 * startX;int y = 10 * startY;
    // Step counts over 300 become 15, and those from 8 to 300 are divided by 30 with a floor of 7;
    // the loop then adds stepX * steps that many times. Example: cameraX 3200, target -256, equal
    // Y gives 3456 steps and stepX -10. Steps becomes 15, x falls by 15 * 150 = 2250 tenths, and
    // cameraX goes to 2975.
    if (steps > 7)
    {
      if (steps > 300) {
        steps = 15;
      } else {
        steps /= 30;
      }
      if (steps < 7) {
        steps = 7;
      }
    }
    for (int i = 0; i < steps; i++)
    {
      x += stepX * steps;
      y += stepY * steps;
    }
    int newX = x / 10;
    int newY = y / 10;
    
    Log.leave(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(newX).append(", ").append(targetX).append("] [ ").append(newY).append(", ").append(targetY).append("]").toString());
    // Passing the target on either axis lands the camera exactly on it and ends the return.
    if ((newX < targetX) || (newY > targetY))
    {
      newX = targetX;
      newY = targetY;
      this.cameraReturning = false;
    }
    this.cameraX = newX;
    this.cameraY = newY;
  }
  
  public final void keyPressed(KeyEvent keyEvent)
  {
    switch (this.state)
    {
    case 8: 
      // Instructions close only with the right soft key, which fades back to the pause menu.
      if (keyEvent.value == GameAction.SOFT_KEY_RIGHT)
      {
        this.nextState = 4;
        ScreenManager.fadeOut(this);
      }
      break;
    case 2: 
      // Play starts from the intro on the left soft key, game action 8, key 5 or key value 100.
      if ((keyEvent.value == GameAction.SOFT_KEY_LEFT) || (keyEvent.gameAction == 8) || (keyEvent.value == 53) || (keyEvent.value == 100))
      {
        this.state = 3;
        
        this.app.repaint();
      }
      
      break;
    case 10: 
      if ((keyEvent.value == GameAction.SOFT_KEY_LEFT) || (keyEvent.gameAction == 8) || (keyEvent.value == 53) || (keyEvent.value == 100))
      {
        // The sound answer sets Flags.soundEnabled and starts music for yes. Either answer then
        // fades to the pause menu, which transitionFinished builds again.
        Flags.soundEnabled = true;
        ResourceManager.play();
        createPauseMenu();
        
        this.nextState = 4;
        ScreenManager.fadeOut(this);
      }
      else if (keyEvent.value == GameAction.SOFT_KEY_RIGHT)
      {
        Flags.soundEnabled = false;
        createPauseMenu();
        
        this.nextState = 4;
        ScreenManager.fadeOut(this);
      }
      break;
    case 9: 
      // In options the left soft key saves Flags. The right soft key reloads Flags, dropping this
      // visit's changes, and starts or stops music to match the reloaded sound flag. Other keys
      // move within the menu.
      if (keyEvent.value == GameAction.SOFT_KEY_LEFT)
      {
        Flags.save();
        this.nextState = 4;
        ScreenManager.fadeOut(this);
      }
      else if (keyEvent.value == GameAction.SOFT_KEY_RIGHT)
      {
        Flags.load();
        if (Flags.soundEnabled)
        {
          if (!ResourceManager.isPlaying())
            ResourceManager.play();
        }
        else if (ResourceManager.isPlaying()) {
          ResourceManager.stop();
        }
        this.nextState = 4;
        ScreenManager.fadeOut(this);
      }
      else
      {
        this.menu.keyPressed(keyEvent);
        this.app.repaint();
      }
      break;
    case 5: 
    case 6: 
      System.out.println(new StringBuffer().append("keyPressed: ").append(keyEvent.value).toString());
      // The right soft key retries from either result; resetGame runs before the fade so play
      // resumes with a fresh world.
      if (keyEvent.value == GameAction.SOFT_KEY_RIGHT)
      {
        resetGame();
        this.nextState = 3;
        ScreenManager.fadeOut(this);
      }
      else if (this.state != 5)
      {
        this.menu.keyPressed(keyEvent);
      }
      else if (keyEvent.value == GameAction.SOFT_KEY_LEFT)
      {
        // After a success, the left soft key advances the level. Level 21 goes to state 7, where
        // MenuScreen is told the game is completed. Any other level is loaded at once, and its
        // intro is shown if it has one.
        GameResources.level += 1;
        if (GameResources.level == 21)
        {
          this.nextState = 7;
          ScreenManager.fadeOut(this);
        }
        else
        {
          resetGame();
          this.nextState = 3;
          this.levelText = TextRenderer.getLevelIntro(GameResources.episode, GameResources.level);
          if (this.levelText != null) {
            this.nextState = 2;
          }
          ScreenManager.fadeOut(this);
        }
      }
      else if (this.state == 5)
      {
        this.menu.keyPressed(keyEvent);
      }
      break;
    case 4: 
      this.menu.keyPressed(keyEvent);
      this.app.repaint();
      
      break;
    case 3: 
      System.out.println(new StringBuffer().append("keyPressed: ").append(keyEvent.value).toString());
      // In play the right soft key pauses. The left soft key swaps orientation between 0 and 1 and
      // rebuilds the layout and header image.
      if (keyEvent.value == GameAction.SOFT_KEY_RIGHT)
      {
        pauseGame(false);
      }
      else if (keyEvent.value == GameAction.SOFT_KEY_LEFT)
      {
        if (GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation() == 0) {
          GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(1);
        } else {
          GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
        }
        this.progressImage = null;
        this.progressDirty = true;
        calculateResolutionVars();
        updateProgressImage(false);
      }
      else if (keyEvent.value == 35)
      {
        toggleZoom();
      }
      else if (keyEvent.value == 42)
      {
        this.cameraReturning = (!this.cameraReturning);
      }
      else
      {
        // In orientation 1 the controls turn a quarter: right aims up, left aims down, up scrolls
        // left and down scrolls right. Each press rewrites all four flags, so only the last
        // direction pressed is held.
        boolean rotated = GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation() == 1;
        boolean up = false;boolean down = false;boolean left = false;boolean right = false;
        if ((keyEvent.gameAction == 1) || (keyEvent.value == 50)) {
          up = true;
        }
        if ((keyEvent.gameAction == 6) || (keyEvent.value == 56)) {
          down = true;
        }
        if ((keyEvent.gameAction == 2) || (keyEvent.value == 52)) {
          left = true;
        }
        if ((keyEvent.gameAction == 5) || (keyEvent.value == 54))
        {
          Log.debug(0, "ScreenGame", new StringBuffer().append("RIGHT pKey.iValue=").append(keyEvent.value).append(" pKey.iGameAction=").append(keyEvent.gameAction).toString());
          right = true;
        }
        
        this.aimUpHeld = (rotated ? right : up);
        this.aimDownHeld = (rotated ? left : down);
        this.scrollLeftHeld = (rotated ? up : left);
        this.scrollRightHeld = (rotated ? down : right);
        // With no active shot, fire starts charging if nothing is in flight. With an active shot,
        // fire runs the action for that shot's type.
        if ((keyEvent.gameAction == 8) || (keyEvent.value == 53))
        {
          if (this.activeShot == null)
          {
            if (!isShotInFlight())
            {
              System.out.println("bFiring");this.firing = true;
            }
            break;
          }
          MathUtil shotInfo = (MathUtil)this.bodyInfo.get(this.activeShot);
          switch (shotInfo.type)
          {
          // Type 6 replaces the shot with three type 16 shots of size 14 from its position. Each
          // takes a copy of activeShot.i() passed through a() with 16, 13 or 11, and the last two
          // are turned by spreadUp and spreadDown. createShot leaves the last one as activeShot.
          case 6: 
            a.a.a.a.b_2 spreadUp = a.a.a.a.b_2.a(4392264);
            a.a.a.a.b_2 spreadDown = a.a.a.a.b_2.a(8784529);
            
            this.world.b(this.activeShot);
            this.bodyInfo.remove(this.activeShot);
            
            a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
            a.a.a.a.a_2 direction1 = new a.a.a.a.a_2(this.activeShot.i());
            a.a.a.a.a_2 direction2 = new a.a.a.a.a_2(this.activeShot.i());
            a.a.a.a.a_2 direction3 = new a.a.a.a.a_2(this.activeShot.i());
            
            direction1.a(16);
            direction2.a(13);
            a.a.a.a.a_2 rotated2 = spreadUp.a(direction2);
            direction3.a(11);
            a.a.a.a.a_2 rotated3 = spreadDown.a(direction3);
            
            createShot((byte)16, 14, this.activeShot.a(origin), direction1);
            createShot((byte)16, 14, this.activeShot.a(origin), rotated2);
            createShot((byte)16, 14, this.activeShot.a(origin), rotated3);
            
            break;
          // Type 7 replaces the shot with one type 5 shot of size 20. Its copy of activeShot.i()
          // goes through a(30) and is then turned by a fixed rotation.
          case 7: 
            a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(13176794);
            
            this.world.b(this.activeShot);
            this.bodyInfo.remove(this.activeShot);
            
            a.a.a.a.a_2 center = a.a.a.a.a_2.a(0, 0);
            a.a.a.a.a_2 direction = new a.a.a.a.a_2(this.activeShot.i());
            
            direction.a(30);
            
            a.a.a.a.a_2 rotatedDirection = rotation.a(direction);
            
            createShot((byte)5, 20, this.activeShot.a(center), rotatedDirection);
            
            break;
          // Type 8 bursts into fragments on key press; explodeIfClusterShot does the same on
          // impact.
          case 8: 
            explodeShot();
            
            break;
          default: 
            break;
          }
        }
      }
      break;
    default: 
      
      break;
      
    }
  }
  
  /**
   * Acts only in play; onPause calls it with true on a system pause. Both calls end in state 4,
   * after the header image is rebuilt for orientation 0.
   */
  private void pauseGame(boolean fromSystem)
  {
    if (this.state != 3) {
      return;
    }
    Log.enter(50, "ScreenGame", "pauseGame()");
    
    GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
    calculateResolutionVars();
    
    this.progressImage = null;
    this.progressDirty = true;
    
    updateProgressImage(false);
    
    createPauseMenu();
    if (fromSystem) {
      this.state = 4;
    } else {
      this.state = 4;
    }
    Log.leave(50, "ScreenGame", "pauseGame()");
  }
  
  /**
   * Zooming out sets scale 500 and doubles cameraY, matching the doubled limit from maxCameraY;
   * zooming in reverses both. Zooming out also starts the camera return when cameraX << 4 exceeds
   * screenCenterX.
   */
  private void toggleZoom()
  {
    if (this.normalZoom)
    {
      setScale(500);
      
      this.cameraY <<= 1;
      this.normalZoom = false;
      if (this.cameraX << 4 > GameResources.screenCenterX) {
        this.cameraReturning = true;
      }
    }
    else
    {
      setScale(1000);
      
      this.cameraY /= 2;
      this.normalZoom = true;
    }
  }
  
  public final void keyReleased(KeyEvent keyEvent)
  {
    switch (this.state)
    {
    case 3: 
      this.aimUpHeld = false;
      this.aimDownHeld = false;
      this.scrollLeftHeld = false;
      this.scrollRightHeld = false;
      // Releasing fire launches only if charging was under way, nothing is in flight and a shot
      // remains in the queue.
      if ((keyEvent.gameAction == 8) || (keyEvent.value == 53)) {
        if ((this.firing) && (!isShotInFlight()) && (this.levelShots[0] != 0))
        {
          byte shotType = this.levelShots[0];
          // The charge maps to power 0..150, e.g. 7500 gives 75.
          int power = this.shotPower / 100;
          int size = 20;
          
          // The launch point and direction come from the cannon corners returned by
          // playerBody.e(). The midpoint of corners 2 and 3 is combined through b() with the
          // midpoint of corners 1 and 0, then passed to a() with power * c.b(14) / 10.
          a.a.a.a.a_2[] corners = this.playerBody.e();
          int muzzleX = corners[2].a + (corners[3].a - corners[2].a) / 2;
          int muzzleY = corners[2].b + (corners[3].b - corners[2].b) / 2;
          int breechX = corners[1].a + (corners[0].a - corners[1].a) / 2;
          int breechY = corners[1].b + (corners[0].b - corners[1].b) / 2;
          
          a.a.a.a.a_2 direction = new a.a.a.a.a_2(muzzleX, muzzleY);
          direction.b(new a.a.a.a.a_2(breechX, breechY));
          direction.a((long)(power * a.a.a.a.c.b(14) / 10));
          
          createShot(shotType, size, a.a.a.a.a_2.a(a.a.a.a.c.c(muzzleX) + 5, a.a.a.a.c.c(muzzleY) + 5), direction);
          
          // Pops the queue: [5, 7, 0, ...] becomes [7, 0, ...], with 0 shifted into the last slot.
          this.levelShots[0] = 0;
          for (int i = 0; i < this.levelShots.length - 1; i++) {
            this.levelShots[i] = this.levelShots[(i + 1)];
          }
          this.levelShots[(this.levelShots.length - 1)] = 0;
          this.shotPower = 0;
          this.firing = false;
        }
      }
      break;
    }
  }
  
  /**
   * Returns true while any body has a record of type 5 or more, which covers shots and fragments
   * until they are removed. Returns false before the first world exists.
   */
  private boolean isShotInFlight()
  {
    if (this.bodies == null) {
      return false;
    }
    for (int i = 0; i < this.bodyCount; i++)
      if (this.bodies[i] != null)
      {
        MathUtil info = (MathUtil)this.bodyInfo.get(this.bodies[i]);
        if ((info != null) && (info.type >= 5)) {
          return true;
        }
      }
    return false;
  }
  
  /**
   * Every state draws the game scene first, then its menu, text and soft key labels on top.
   */
  public final void paint(Painter painter)
  {
    switch (this.state)
    {
    case 2: 
      paintGame(painter);
      if (this.levelText != null)
      {
        this.menu.paint(painter);
        
        GameResources.paintText(painter, true);
      }
      GameResources.paintLeftSoftKey(painter, 3);
      
      break;
    case 8: 
      paintGame(painter);
      this.menu.paint(painter);
      GameResources.paintText(painter, false);
      GameResources.paintRightSoftKey(painter, 2);
      
      break;
    case 10: 
      paintGame(painter);
      GameResources.paintLeftSoftKey(painter, 0);
      GameResources.paintRightSoftKey(painter, 1);
      
      this.menu.paint(painter);
      
      // The sound prompt text appears only after the fade-in ends.
      if (ScreenManager.transition == 0) {
        GameResources.paintText(painter, true);
      }
      break;
    case 9: 
      paintGame(painter);
      this.menu.paint(painter);
      GameResources.paintLeftSoftKey(painter, 0);
      GameResources.paintRightSoftKey(painter, 2);
      break;
    case 5: 
      paintGame(painter);
      this.menu.paint(painter);
      
      GameResources.paintRightSoftKey(painter, 4);
      GameResources.paintLeftSoftKey(painter, 3);
      break;
    case 6: 
      paintGame(painter);
      this.menu.paint(painter);
      GameResources.paintRightSoftKey(painter, 4);
      break;
    case 4: 
      paintGame(painter);
      this.menu.paint(painter);
      GameResources.paintLeftSoftKey(painter, 0);
      
      break;
    case 3: 
      paintGame(painter);
      
      GameResources.paintRightSoftKey(painter, 7);
      GameResources.paintLeftSoftKey(painter, 6);
    case 7: 
    default: 
      break;
    }
  }
  
  /**
   * Draws back to front: sky, back decors, background, front decors, bodies, ground, particles,
   * power bar, arrows to off-screen enemies, header and shot icons, and zoom buttons during play.
   * Parallax divides the camera's pixel X by 3 for back decors and the background (by 2 in episode
   * 2), and by 2 for front decors.
   */
  private void paintGame(Painter painter)
  {
    painter.setColor(this.skyColor);
    painter.fillRect(0, 0, painter.getWidth(), painter.getHeight());
    // Far layers also shift by a tenth of the vertical scene offset, halved for the nearer layers,
    // and by 70 more while zoomed out.
    int parallaxY = sceneOffsetY() / 10;
    
    int zoomOffsetY = 0;
    if (!this.normalZoom) {
      zoomOffsetY = 70;
    }
    for (int i = this.backDecors.size() - 1; i >= 0; i--)
    {
      Sprite decor = (Sprite)this.backDecors.elementAt(i);
      decor.paint(painter, decor.getX() - (this.cameraX >> 4) / 3, decor.getY() - sceneOffsetY() - parallaxY - zoomOffsetY);
    }
    if (GameResources.episode == 2) {
      GameResources.backgroundLayerAlt.paint(painter, -(this.cameraX >> 4) / 2 - 100, this.backgroundAltOffsetY - SoundManager.scale(19, 20, zoomOffsetY) - sceneOffsetY() - parallaxY / 2);
    } else {
      GameResources.backgroundLayer.paint(painter, -(this.cameraX >> 4) / 3 - 100, this.backgroundOffsetY - zoomOffsetY - sceneOffsetY() - parallaxY);
    }
    for (int i = this.frontDecors.size() - 1; i >= 0; i--)
    {
      Sprite decor = (Sprite)this.frontDecors.elementAt(i);
      decor.paint(painter, decor.getX() - (this.cameraX >> 4) / 2, decor.getY() - sceneOffsetY() - parallaxY / 2 - zoomOffsetY);
    }
    // Bodies are re-read from the world every frame so drawing matches removals and new shots.
    this.bodyCount = this.world.c();
    this.bodies = this.world.d();
    
    painter.setColor(0);
    for (int i = 0; i < this.bodyCount; i++)
    {
      a.a.a.b_2 body = this.bodies[i];
      a.a.a.a.a_2[] vertices = body.e();
      MathUtil info = (MathUtil)this.bodyInfo.get(body);
      painter.setColor(16777215);
      if (info != null)
      {
        // Type 18 fragments are never drawn. Each paint takes 33 from their lifetime, and at 0 or
        // below health is set to -14 so the next removeDeadBodies drops them.
        if (info.type == 18)
        {
          info.lifetime -= 33;
          if (info.lifetime <= 0) {
            info.health = -14;
          }
          continue;
        }
        // Negative health means exploding: frame = |health / 2|, and health drops by one per
        // painted frame in play. Frames run 0, 1, 1, 2, 2, ... until removeDeadBodies removes the
        // body at -14. Type 3 bodies use the debris sprite for their material; types 18 and 16 use
        // the fragment explosion.
        if (info.health < 0)
        {
          // destroyed bodies are shown as an explosion animation
          a.a.a.a.a_2 position = body.h();
          int frame = Math.abs(info.health / 2);
          int x = scale(position.g()) - (this.cameraX >> 4) - GameResources.enemySprite.getWidth();
          int y = scale(position.h()) - sceneOffsetY() - GameResources.enemySprite.getHeight();
          
          Sprite explosion = GameResources.explosionSprite;
          if (info.type == 3)
          {
            if (info.material == 2) {
              explosion = GameResources.debrisSpriteType2;
            }
            if (info.material == 1) {
              explosion = GameResources.debrisSpriteType1;
            }
          }
          if ((info.type == 18) || (info.type == 16)) {
            explosion = GameResources.fragmentExplosionSprite;
          }
          if (explosion == null) {
            explosion = GameResources.explosionSprite;
          }
          explosion.setPosition(x, y);
          explosion.setFrame(frame);
          explosion.paint(painter);
          if (this.state == 3) {
            info.health -= 1;
          }
          continue;
        }
      }
      // Bodies outside the view are skipped. A one-vertex body is drawn as a circle, and any other
      // body as a polygon.
      if (isVisible(painter, body)) {
        if (vertices.length == 1)
        {
          int radius = scale(a.a.a.a.c.c(body.d().d()[0].b));
          int x = scale(body.h().g()) - (this.cameraX >> 4);
          int y = scale(body.h().h()) - sceneOffsetY();
          // Enemies use the rotating sprite: the angle from c.a() of body.g() is folded into
          // 0..359 and mapped to one frame per 30 degrees, e.g. 90 gives frame 9.
          if ((info != null) && (info.type == 4))
          {
            painter.setColor(16777215);
            
            int angle = a.a.a.a.c.a((long)body.g());
            int normalizedAngle = angle % 360;
            if (normalizedAngle < 0) {
              normalizedAngle += 360;
            }
            GameResources.enemySprite.setFrame((360 - normalizedAngle) / 30);
            GameResources.enemySprite.setPosition(x, y);
            GameResources.enemySprite.paint(painter);
            // A health bar appears once an enemy's health differs from 10000. Its red part is
            // sized by SoundManager.scale(health, 10000, width - 2).
            if (info.health != 10000)
            {
              int barWidth = GameResources.enemySprite.getWidth();
              int barHeight = scale(8);
              int barX = x - barWidth / 2;
              int barY = y - GameResources.enemySprite.getHeight();
              
              painter.setColor(0);
              painter.fillRect(barX, barY, barWidth, barHeight);
              
              painter.setColor(16711680);
              painter.fillRect(barX + 1, barY + 1, SoundManager.scale(info.health, 10000, GameResources.enemySprite.getWidth() - 2), barHeight - 2);
            }
          }
          else
          {
            painter.setColor(this.defaultFillColor);
            if (info != null)
            {
              if (info.material == 1) {
                painter.setColor(this.fillColorType1);
              }
              if (info.material == 3) {
                painter.setColor(this.fillColorType3);
              }
              if (info.material == 4) {
                painter.setColor(this.fillColorType4);
              }
            }
            painter.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
            painter.setColor(this.defaultEdgeColor);
            if (info != null)
            {
              if (info.material == 1) {
                painter.setColor(this.edgeColorType1);
              }
              if (info.material == 3) {
                painter.setColor(this.edgeColorType3);
              }
              if (info.material == 4) {
                painter.setColor(0);
              }
            }
            painter.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
          }
        }
        else
        {
          int[] xs = new int[vertices.length];
          int[] ys = new int[vertices.length];
          for (int j = 0; j < vertices.length; j++)
          {
            xs[j] = (scale(vertices[j].g()) - (this.cameraX >> 4));
            ys[j] = (scale(vertices[j].h()) - sceneOffsetY());
          }
          painter.setColor(11184810);
          if (info != null) {
            if (info.material == 1)
            {
              painter.setColor(this.fillColorType1);
              painter.fillPolygon(xs, ys);
              painter.setColor(this.edgeColorType1);
              painter.drawPolygon(xs, ys);
            }
            else if (info.material == 3)
            {
              painter.setColor(this.fillColorType3);
              painter.fillPolygon(xs, ys);
              painter.setColor(this.edgeColorType3);
              painter.drawPolygon(xs, ys);
            }
            else if (info.material == 4)
            {
              painter.setColor(this.fillColorType4);
              painter.fillPolygon(xs, ys);
              painter.setColor(0);
              painter.drawPolygon(xs, ys);
              // The cannon body also draws the shooter. It uses the small sprite when zoomed out,
              // the static sprite when one is loaded, and otherwise the animated sprite with its
              // two base parts.
              if (body == this.playerBody)
              {
                painter.setColor(16777215);
                
                int shooterScreenX = scale(this.shooterX) - (this.cameraX >> 4);
                int shooterScreenY = scale(this.shooterY) - sceneOffsetY();
                if ((!this.normalZoom) && (GameResources.shooterSmallSprite != null))
                {
                  GameResources.shooterSmallSprite.setPosition(shooterScreenX, shooterScreenY);
                  GameResources.shooterSmallSprite.paint(painter);
                }
                else if (GameResources.shooterSprite != null)
                {
                  GameResources.shooterSprite.setPosition(shooterScreenX, shooterScreenY);
                  GameResources.shooterSprite.paint(painter);
                  this.effects.paint(painter, 1, (this.cameraX >> 4) + this.shooterEffectOffsetX, sceneOffsetY() + this.shooterEffectOffsetY);
                }
                else
                {
                  // The animated shooter waits shooterIdleTime painted frames on frame 0, then
                  // runs f from 0 to 28. 2 - |f - 14| / 5 gives frame 0 at f 0..4, 1 at 5..9, 2 at
                  // 10..18, 1 at 19..23 and 0 at 24..28; then a new wait starts.
                  if (this.shooterIdleTime > 0)
                  {
                    this.shooterIdleTime -= 1;
                    if (this.shooterIdleTime <= 0) {
                      this.shooterAnimFrame = 0;
                    }
                    GameResources.shooterAnimSprite.setFrame(0);
                  }
                  else
                  {
                    GameResources.shooterAnimSprite.setFrame(2 - Math.abs(this.shooterAnimFrame - 14) / 5);
                    if (this.shooterAnimFrame < 28) {
                      this.shooterAnimFrame += 1;
                    } else {
                      resetShooterIdle();
                    }
                  }
                  GameResources.shooterAnimSprite.setPosition(shooterScreenX, shooterScreenY);
                  GameResources.shooterAnimSprite.paint(painter);
                  
                  this.effects.paint(painter, 1, (this.cameraX >> 4) + this.shooterEffectOffsetX, sceneOffsetY() + this.shooterEffectOffsetY);
                  
                  // Both base parts cycle frames 0, 1, 2, each held for 3 time units, from (time %
                  // 9) / 3.
                  GameResources.shooterPartBackSprite.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                  GameResources.shooterPartBackSprite.setPosition(shooterScreenX - this.shooterPartOffsetX, shooterScreenY + GameResources.shooterAnimSprite.getHeight() + this.shooterPartOffsetY);
                  GameResources.shooterPartBackSprite.paint(painter);
                  
                  GameResources.shooterPartFrontSprite.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
                  GameResources.shooterPartFrontSprite.setPosition(shooterScreenX, shooterScreenY + GameResources.shooterAnimSprite.getHeight());
                  GameResources.shooterPartFrontSprite.paint(painter);
                }
              }
            }
            else
            {
              painter.setColor(this.defaultFillColor);
              painter.fillPolygon(xs, ys);
              painter.setColor(this.defaultEdgeColor);
              painter.drawPolygon(xs, ys);
            }
          }
        }
      }
    }
    // Ground fill runs from groundY to the bottom; the ground layer follows, then the level end
    // sprite one painter width past the right scene edge.
    painter.setColor(this.groundColor);
    painter.fillRect(0, this.groundY - sceneOffsetY(), painter.getWidth(), painter.getHeight());
    
    GameResources.groundLayer.paint(painter, -(this.cameraX >> 4) - this.groundLayerOffsetX, this.groundLayerY - sceneOffsetY());
    GameResources.levelEndSprite.setPosition((scale(this.sceneWidth) >> 4) - (this.cameraX >> 4) + painter.getWidth(), this.groundY - sceneOffsetY());
    GameResources.levelEndSprite.paint(painter);
    
    this.effects.paint(painter, 4, this.cameraX >> 4, sceneOffsetY());
    
    // shot power bar below the progress image
    int powerWidth = (this.shotPower << 8) / 15000 * GameResources.screenWidth >> 8;
    int barY = this.progressImage.getHeight();
    int barHeight = this.powerBarHeight;
    int halfHeight = barHeight / 2;
    int tickSpacing = GameResources.screenWidth / 10;
    
    painter.setColor(16730368);
    painter.fillRect(0, barY, powerWidth, halfHeight);
    
    painter.setColor(11353344);
    painter.fillRect(0, barY + halfHeight, powerWidth, halfHeight);
    
    painter.setColor(2232592);
    // Tick marks fall every tenth of the screen width. The bottom line is drawn with stroke style
    // 1, then the style is set back to 0.
    for (int x = 0; x < GameResources.screenWidth; x += tickSpacing) {
      painter.drawLine(x, barY, x, barY + barHeight);
    }
    painter.getGraphics().setStrokeStyle(1);
    painter.drawLine(0, barY + barHeight, GameResources.screenWidth, barY + barHeight);
    painter.getGraphics().setStrokeStyle(0);
    
    // arrows pointing at enemies outside the screen
    for (int i = this.enemies.size() - 1; i >= 0; i--)
    {
      a.a.a.b_2 enemy = (a.a.a.b_2)this.enemies.elementAt(i);
      if (!isVisible(painter, enemy))
      {
        boolean offLeft = false;boolean offRight = false;boolean offTop = false;boolean offBottom = false;
        int enemyX = scale(enemy.h().g()) - (this.cameraX >> 4);
        int enemyY = scale(enemy.h().h()) - sceneOffsetY();
        
        int arrowX = enemyX;int arrowY = enemyY;
        // The arrow is pinned to the edge the enemy is beyond, at y 20 for the top edge. Corners
        // get 8 pixel diagonal triangles, and single edges get triangles pointing outward.
        if (enemyX < 0)
        {
          arrowX = 0;
          offLeft = true;
        }
        if (enemyX > GameResources.screenWidth)
        {
          arrowX = painter.getWidth();
          offRight = true;
        }
        if (enemyY < 0)
        {
          arrowY = 20;
          offTop = true;
        }
        if (enemyY > GameResources.screenHeight)
        {
          arrowY = GameResources.screenHeight;
          offBottom = true;
        }
        painter.setColor(16711680);
        if (offLeft)
        {
          if (offTop)
            painter.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 8, arrowY + 8);
          else if (offBottom) {
            painter.fillTriangle(arrowX, arrowY, arrowX, arrowY - 8, arrowX + 8, arrowY);
          } else
            painter.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY - 8, arrowX + 8, arrowY + 8);
        }
        else if (offRight)
        {
          if (offTop)
            painter.fillTriangle(arrowX, arrowY, arrowX, arrowY + 8, arrowX - 8, arrowY);
          else if (offBottom) {
            painter.fillTriangle(arrowX, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY);
          } else
            painter.fillTriangle(arrowX - 8, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY + 8);
        }
        else if (offTop) {
          painter.fillTriangle(arrowX - 8, arrowY + 8, arrowX, arrowY, arrowX + 8, arrowY + 8);
        } else if (offBottom) {
          painter.fillTriangle(arrowX - 8, arrowY - 8, arrowX + 8, arrowY - 8, arrowX, arrowY);
        }
      }
    }
    // The header is redrawn only if dirty. The remaining shots follow as icons, using frame type -
    // 5 and stopping at the first empty slot.
    updateProgressImage(false);
    this.progressImage.paint(painter, 0, 0);
    int iconWidth = GameResources.shotIconsSprite.getWidth();
    int iconY = this.progressImage.getHeight() + this.powerBarHeight + 2;
    int iconX = 1;
    for (int i = 0; (i < this.levelShots.length) && (this.levelShots[i] != 0); i++)
    {
      GameResources.shotIconsSprite.setFrame(this.levelShots[i] - 5);
      GameResources.shotIconsSprite.setPosition(iconX, iconY);
      GameResources.shotIconsSprite.paint(painter);
      iconX += iconWidth + 1;
    }
    if (this.state != 3) {}
    if (this.state != 3) {
      return;
    }
    // During play only, two zoom buttons with their icons are drawn side by side at the bottom,
    // meeting at screenCenterX.
    int buttonWidth = GameResources.zoomButtonsSprite.getWidth();
    int buttonHeight = GameResources.zoomButtonsSprite.getHeight();
    int buttonX = GameResources.screenCenterX;
    int buttonY = GameResources.screenHeight - buttonHeight;
    if (this.state != 3) {
      return;
    }
    painter.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    GameResources.zoomButtonsSprite.setFrame(2);
    GameResources.zoomButtonsSprite.setPosition(buttonX - buttonWidth, buttonY);
    GameResources.zoomButtonsSprite.paint(painter);
    GameResources.zoomButtonsSprite.setFrame(5);
    GameResources.zoomButtonsSprite.setPosition(buttonX, buttonY);
    GameResources.zoomButtonsSprite.paint(painter);
    GameResources.zoomIconsSprite.setFrame(10);
    GameResources.zoomIconsSprite.setPosition(buttonX - buttonWidth, buttonY + buttonHeight - GameResources.zoomIconsSprite.getHeight());
    GameResources.zoomIconsSprite.paint(painter);
    GameResources.zoomIconsSprite.setFrame(11);
    GameResources.zoomIconsSprite.setPosition(buttonX, buttonY + buttonHeight - GameResources.zoomIconsSprite.getHeight());
    GameResources.zoomIconsSprite.paint(painter);
  }
  
  /**
   * Integer scaling in thousandths of currentScale, e.g. at 687 a value of 1000 becomes 687 and
   * 200 becomes 137.
   */
  public final int scale(int value)
  {
    return value * this.currentScale / 1000;
  }
  
  /**
   * Vertical view offset in pixels: cameraY >> 4, plus screenWidth - screenHeight in orientation
   * 1, plus 80 on a 480x360 screen, minus 11 when zoomed out. For cameraY -2528 at normal zoom in
   * orientation 0 it is -158.
   */
  private int sceneOffsetY()
  {
    int offsetY = this.cameraY >> 4;
    if (GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation() == 1) {
      offsetY += GameResources.screenWidth - GameResources.screenHeight;
    }
    if ((GameResources.screenWidth == 480) && (GameResources.screenHeight == 360)) {
      offsetY += 80;
    }
    if (!this.normalZoom) {
      offsetY -= 11;
    }
    return offsetY;
  }
  
  /**
   * The vertical camera limit doubles when zoomed out, e.g. -2528 becomes -5056, matching the
   * doubled cameraY from toggleZoom.
   */
  private int maxCameraY()
  {
    int maxY = this.cameraMaxY;
    
    if (!this.normalZoom) {
      maxY <<= 1;
    }
    return maxY;
  }
  
  // spawns a projectile body and attaches a contact event to it
  private void createShot(byte type, int size, a.a.a.a.a_2 position, a.a.a.a.a_2 velocity)
  {
    System.out.println(new StringBuffer().append("vecAcceleration[").append(velocity.g()).append(", ").append(velocity.h()).toString());
    // The body is added to the world and becomes activeShot, replacing the field's earlier value.
    // Its record has the given type, material 2 and 3000 health, and shotEvent is kept so update
    // can hand it back on invalidation.
    a.a.a.k shape = a.a.a.k.a(size / 2);
    shape.f(50);
    shape.d(60);
    shape.b(70);
    
    a.a.a.b_2 body = new a.a.a.b_2(position, shape, true);
    body.b(velocity);
    body.a(false);
    this.world.a(body);
    this.activeShot = body;
    this.activeShot.a(2);
    MathUtil info = new MathUtil(this, "Shot", type, (byte)2);
    info.health = 3000;
    this.bodyInfo.put(body, info);
    this.shotEvent = a.a.a.h.a(this.activeShot, null, 4, 1, 1, 1, 1);
    this.world.b(this.shotEvent);
  }
  
  /**
   * The shot's health is set to -1 first so it shows an explosion. Its centre and body are saved
   * before the loop because createShot overwrites activeShot with each fragment. Twenty type 18
   * fragments of size 20 get velocity c.b(200) along x passed through a(20) and turned by
   * 105414356 / 20 * i for i 0..19. The original body is then removed, and activeShot is cleared
   * so no fragment is followed.
   */
  private void explodeShot()
  {
    MathUtil info = (MathUtil)this.bodyInfo.get(this.activeShot);
    if (info != null) {
      info.health = -1;
    }
    a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
    a.a.a.a.a_2 center = this.activeShot.a(origin);
    a.a.a.b_2 shot = this.activeShot;
    for (int i = 0; i < 20; i++)
    {
      a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(105414356 / 20 * i);
      a.a.a.a.a_2 direction = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);
      direction.a(20);
      createShot((byte)18, 20, center, rotation.a(direction));
    }
    this.world.b(shot);
    this.bodyInfo.remove(shot);
    this.activeShot = null;
  }
  
  /**
   * Scale is relative to baseScale. setScale(500) with baseScale 687 gives currentScale 343,
   * groundY 68 and groundLayerY 65. The static shooter sprite is scaled only when no small variant
   * exists.
   */
  private void setScale(int newScale)
  {
    System.out.println(new StringBuffer().append("setScale(").append(newScale).append(")").toString());
    this.currentScale = (this.baseScale * newScale / 1000);
    this.groundY = scale(200);
    this.groundLayerOffsetX = 100;
    this.groundLayerY = scale(190);
    GameResources.enemySprite.setScale(newScale, newScale);
    if ((GameResources.shooterSprite != null) && (GameResources.shooterSmallSprite == null)) {
      GameResources.shooterSprite.setScale(newScale, newScale);
    }
    GameResources.explosionSprite.setScale(newScale, newScale);
    GameResources.fragmentExplosionSprite.setScale(newScale, newScale);
    GameResources.debrisSpriteType1.setScale(newScale, newScale);
    GameResources.debrisSpriteType2.setScale(newScale, newScale);
    GameResources.levelEndSprite.setScale(newScale, newScale);
    GameResources.groundLayer.setScale(newScale, newScale);
  }
  
  private void resetGame()
  {
    Log.enter(100, "ScreenGame", "resetGame()");
    int savedState = this.state;
    // State 0 during the load makes update, paint and input ignore the half-built world; the saved
    // state is restored at the end.
    this.state = 0;
    
    MyApplication.levelLoading = true;
    
    this.endDelay = 2000L;
    
    int savedOrientation = GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation();
    this.levelScore = 0;
    this.progressDirty = true;
    resetShooterIdle();
    // The level is built with the orientation 1 layout, and the caller's orientation is restored
    // afterward.
    GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(1);
    calculateResolutionVars();
    int level = GameResources.level;
    
    Log.enter(100, "ScreenGame", "loadLevel()");
    ResourceLoader loader = GameCanvas2.getInstance().getPlatform().getResources();
    StringBuffer pathBuffer = new StringBuffer();
    // Builds "/s" + episode + "l" + level + ".dat"; episode 1 level 3 reads "/s1l3.dat".
    pathBuffer.append("/s");
    pathBuffer.append(GameResources.episode);
    pathBuffer.append("l");
    pathBuffer.append(level);
    pathBuffer.append(".dat");
    String path = pathBuffer.toString();
    
    this.enemies.removeAllElements();
    // Every reset builds a new world, with a landscape given the points (0, 200) and (1000, 200),
    // and fresh particles.
    this.world = new a.a.a.c();
    this.world.a(100);
    a.a.a.e landscape = new a.a.a.e();
    landscape.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short)1);
    this.world.a(landscape);
    landscape.d().b(100);
    this.effects.buffer = ParticleBuffer.create(195);
    this.effects.reset();
    // calculateResolutionVars has just set referenceWidth to 220, so baseScale becomes 687 and
    // setScale(1000) applies it.
    this.baseScale = (this.referenceWidth * 1000 / 320);
    setScale(1000);
    this.activeShot = null;
    System.gc();
    
    a.a.a.k cannonShape = a.a.a.k.a(53, 25);
    cannonShape.f(1000);
    cannonShape.d(0);
    cannonShape.b(0);
    // With the offsets from calculateResolutionVars, the shooter sits at (-12, 114). The cannon
    // body stands at (26, 172) and is recorded with type 2 and material 4.
    this.shooterX = (0 - this.shooterOffsetX);
    this.shooterY = (160 - this.shooterOffsetY);
    this.cannonAngle = -45;
    a.a.a.b_2 cannon = new a.a.a.b_2(a.a.a.a.a_2.a(26, 172), cannonShape, true);
    cannon.c(false);
    cannon.c(this.cannonAngle);
    this.world.a(cannon);
    this.playerBody = cannon;
    this.bodyInfo.put(cannon, new MathUtil(this, "Player canon", (byte)2, (byte)4));
    this.world.a(this);
    // A missing file is only logged; the world then has just the landscape and the cannon.
    if (!ResourceLoader.exists(path))
    {
      System.out.println(new StringBuffer().append("loadLevel(\"").append(path).append("\") : file not found").toString());
    }
    else
    {
      DataReader reader = loader.open(path);
      // File layout: a body count byte, then per body: type, material, a short health, a vertex
      // count byte, int x/y pairs, three ints for the shape, two booleans, rotation, x and y. The
      // reads must stay in exactly this order.
      this.bodyCount = reader.readByte();
      System.out.println(new StringBuffer().append("iDrawBodyCount: ").append(this.bodyCount).toString());
      for (int i = 0; i < this.bodyCount; i++)
      {
        byte type = reader.readByte();
        byte material = reader.readByte();
        short health = reader.readShort();
        MathUtil info = new MathUtil(this, "", type, material);
        info.health = health;
        byte vertexCount = reader.readByte();
        a.a.a.a.a_2[] vertices = new a.a.a.a.a_2[vertexCount];
        for (int j = 0; j < vertices.length; j++)
        {
          vertices[j] = new a.a.a.a.a_2();
          vertices[j].a = reader.readInt();
          vertices[j].b = reader.readInt();
        }
        a.a.a.k shape = new a.a.a.k(vertices);
        shape.e(reader.readInt());
        shape.c(reader.readInt());
        shape.g(reader.readInt());
        shape.c();
        boolean dynamic = reader.readBoolean();
        boolean flag = reader.readBoolean();
        int rotation = reader.readInt();
        int x = reader.readInt();
        int y = reader.readInt();
        a.a.a.b_2 body = new a.a.a.b_2(new a.a.a.a.a_2(x, y), shape, dynamic);
        body.b(rotation);
        body.a(flag);
        this.world.a(body);
        this.bodyInfo.put(body, info);
        // Bodies of type 4 are the enemies that update counts and paintGame marks with arrows.
        if (type == 4) {
          this.enemies.addElement(body);
        }
      }
      Log.debug(100, "ScreenGame", "loading decors)");
      // Each decor record holds name, x, y and mirrored. If loadDecor returns null the sprite is
      // skipped, but its fields are still read so the stream stays aligned.
      this.backDecors.removeAllElements();
      byte backCount = reader.readByte();
      for (int i = 0; i < backCount; i++)
      {
        Image image = GameResources.loadDecor(0, reader.readString());
        int x = reader.readInt();
        int y = reader.readInt();
        boolean mirrored = reader.readBoolean();
        if (image != null)
        {
          Sprite decor = new Sprite(image, 1, 1);
          decor.setReferencePixel(decor.getWidth() / 2, decor.getHeight() / 2);
          decor.setMirrored(mirrored);
          decor.setPosition(x, y);
          this.backDecors.addElement(decor);
        }
      }
      this.frontDecors.removeAllElements();
      byte frontCount = reader.readByte();
      for (int i = 0; i < frontCount; i++)
      {
        Image image = GameResources.loadDecor(1, reader.readString());
        int x = reader.readInt();
        int y = reader.readInt();
        boolean mirrored = reader.readBoolean();
        if (image != null)
        {
          Sprite decor = new Sprite(image, 1, 1);
          decor.setReferencePixel(decor.getWidth() / 2, decor.getHeight() / 2);
          decor.setMirrored(mirrored);
          decor.setPosition(x, y);
          this.frontDecors.addElement(decor);
        }
      }
      this.maxLevelScore = reader.readInt();
      System.out.println(new StringBuffer().append("iMaxLevelScore: ").append(this.maxLevelScore).toString());
      // The ten shot bytes are read from the last slot to the first, so the file lists the queue
      // back to front.
      for (int i = this.levelShots.length - 1; i >= 0; i--)
      {
        this.levelShots[i] = reader.readByte();
        System.out.println(new StringBuffer().append("abLevelShots[").append(i).append("]: ").append(this.levelShots[i]).toString());
      }
      reader.close();
      System.gc();
      Log.leave(100, "ScreenGame", "loadLevel()");
    }
    // Enemy events are registered once all bodies exist, and only then is the orientation
    // restored.
    createContactsForEnemies();
    GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(savedOrientation);
    calculateResolutionVars();
    // Camera, held keys and charge are reset so nothing carries over from the previous attempt.
    this.cameraX = this.cameraMinX;
    this.cameraY = this.cameraMaxY;
    this.firing = false;
    this.aimUpHeld = false;
    this.aimDownHeld = false;
    this.scrollLeftHeld = false;
    this.scrollRightHeld = false;
    this.shotPower = 0;
    // When zoomed out, the flag is set to normal and toggleZoom reapplies scale 500 and the
    // doubled cameraY on top of the fresh setScale(1000).
    if (!this.normalZoom)
    {
      this.normalZoom = true;
      toggleZoom();
    }
    MyApplication.levelLoading = false;
    
    this.progressDirty = true;
    updateProgressImage(false);
    
    this.state = savedState;
    Log.leave(100, "ScreenGame", "resetGame()");
  }
  
  private void resetShooterIdle()
  {
    // Idle wait of 70 plus 20 times SoundManager.random(5) painted frames.
    this.shooterIdleTime = (SoundManager.random(5) * 20 + 70);
  }
  
  /**
   * Sets fixed layout offsets and derives the camera's vertical rest from the layout height, which
   * in orientation 1 is the screen width. A 320 pixel height gives -((58 + 100) << 4) = -2528,
   * i.e. -158 pixels. Every call also snaps cameraY to that value.
   */
  private void calculateResolutionVars()
  {
    Log.enter(100, "ScreenGame", "calculateResolutionVars()");
    
    GameResources.updateLayout();
    
    int height = GameResources.screenHeight;
    if (GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation() == 1) {
      height = GameResources.screenWidth;
    }
    this.shooterOffsetX = 12;
    this.shooterOffsetY = 46;
    this.shooterEffectOffsetX = 5;
    this.shooterEffectOffsetY = 2;
    this.shooterPartOffsetX = 10;
    this.shooterPartOffsetY = 3;
    this.starsX = 5;
    this.starsY = 3;
    this.scoreOffsetX = 5;
    this.scoreOffsetY = 3;
    this.powerBarHeight = 4;
    this.referenceWidth = 220;
    this.backgroundOffsetY = 55;
    this.backgroundAltOffsetY = 110;
    if (GameResources.episode == 2)
    {
      this.backgroundOffsetY = 61;
      this.backgroundAltOffsetY = -28;
    }
    if (GameResources.episode == 3)
    {
      this.backgroundOffsetY = 55;
      this.backgroundAltOffsetY = 35;
    }
    // The extra 10 is applied after the episode values, so episode 2 ends at 71.
    this.backgroundOffsetY += 10;
    
    this.cameraMinX = -256;
    this.cameraMaxY = (-(58 + (height - 220) << 4));
    
    this.cameraY = this.cameraMaxY;
    
    Log.debug(100, "ScreenGame", new StringBuffer().append("iSceneOffsetYMax = ").append(this.cameraMaxY >> 4).toString());
    
    Log.leave(100, "ScreenGame", "calculateResolutionVars()");
  }
  
  /**
   * Redraws the cached header only when dirty. It tiles frame 1 across the width and adds end caps
   * 0 and 2. The score is right-aligned and padded to six digits, e.g. 1234 becomes "001234", and
   * is pushed left by a zoom button width in orientation 1.
   */
  private void updateProgressImage(boolean force)
  {
    if (!this.progressDirty) {
      return;
    }
    Log.enter(100, "ScreenGame", "updateProgressImage()");
    if (this.progressImage == null) {
      this.progressImage = new Image(GameResources.screenWidth, GameResources.progressBarSprite.getHeight());
    }
    System.out.println("updateProgressImage()");
    Painter imagePainter = this.progressImage.getPainter();
    
    imagePainter.setClip(0, 0, imagePainter.getWidth(), imagePainter.getHeight());
    
    int tileWidth = GameResources.progressBarSprite.getWidth();
    
    GameResources.progressBarSprite.setFrame(1);
    for (int x = 0; x < GameResources.screenWidth; x += tileWidth)
    {
      GameResources.progressBarSprite.setPosition(x, 0);
      GameResources.progressBarSprite.paint(imagePainter);
    }
    GameResources.progressBarSprite.setFrame(0);
    GameResources.progressBarSprite.setPosition(0, 0);
    GameResources.progressBarSprite.paint(imagePainter);
    GameResources.progressBarSprite.setFrame(2);
    GameResources.progressBarSprite.setPosition(GameResources.screenWidth - tileWidth, 0);
    GameResources.progressBarSprite.paint(imagePainter);
    
    StringBuffer scoreText = new StringBuffer();
    scoreText.append(this.levelScore);
    while (scoreText.length() < 6) {
      scoreText.insert(0, '0');
    }
    int textWidth = TextRenderer.stringWidth(scoreText.toString());
    if (GameCanvas2.getInstance().getPlatform().getDisplay().getOrientation() == 1) {
      textWidth += GameResources.zoomButtonsSprite.getWidth();
    }
    TextRenderer.drawString(imagePainter, imagePainter.getWidth() - textWidth - this.scoreOffsetX, this.scoreOffsetY, scoreText.toString());
    
    int starX = this.starsX;
    int starY = this.starsY;
    // Here the star value is capped at 3 and a negative value becomes 3, but 0 stays 0, so no
    // stars show at low scores.
    int stars = SoundManager.proportion(this.levelScore, this.maxLevelScore, 3);
    if (stars < 0) {
      stars = 3;
    }
    if (stars > 3) {
      stars = 3;
    }
    for (int i = 0; i < stars; i++)
    {
      GameResources.starImage.paint(imagePainter, starX, starY);
      
      starX += GameResources.starImage.getWidth();
    }
    this.progressDirty = false;
    Log.leave(100, "ScreenGame", "updateProgressImage()");
  }
  
  /**
   * Registers an event for each enemy with the same arguments createShot uses for shots.
   */
  private void createContactsForEnemies()
  {
    Log.enter(100, "ScreenGame", "createContactsForEnemies()");
    for (int i = this.enemies.size() - 1; i >= 0; i--)
    {
      a.a.a.b_2 enemy = (a.a.a.b_2)this.enemies.elementAt(i);
      a.a.a.h event = a.a.a.h.a(enemy, null, 4, 1, 1, 1, 1);
      this.world.b(event);
    }
    Log.leave(100, "ScreenGame", "createContactsForEnemies()");
  }
  
  /**
   * Bounding-box test in pixels: the scaled position plus and minus a scaled radius from
   * body.d().e(), against the camera rectangle. A box touching any part of the view counts as
   * visible.
   */
  private boolean isVisible(Painter painter, a.a.a.b_2 body)
  {
    a.a.a.a.a_2 position = body.h();
    int x = scale(position.g());
    int y = scale(position.h());
    int radius = scale(a.a.a.a.c.c(body.d().e()));
    
    int edge = x + radius;
    if (edge < this.cameraX >> 4) {
      return false;
    }
    edge = y + radius;
    if (edge < sceneOffsetY()) {
      return false;
    }
    edge = x - radius;
    if (edge > (this.cameraX >> 4) + painter.getWidth()) {
      return false;
    }
    edge = y - radius;
    if (edge > sceneOffsetY() + painter.getHeight()) {
      return false;
    }
    return true;
  }
  
  /**
   * Bodies without a record or already exploding are ignored.
   */
  private void damageBody(a.a.a.b_2 body, int impulse)
  {
    MathUtil info = (MathUtil)this.bodyInfo.get(body);
    if (info == null) {
      return;
    }
    if (info.health < 0) {
      return;
    }
    int x = body.h().g();
    int y = body.h().h();
    
    // Impacts over 600 throw particles by material. Material 2 takes a third of the impulse,
    // material 3 a fifth and material 1 all of it, e.g. 900 on material 3 becomes 180.
    if (impulse > 600) {
      switch (info.material)
      {
      case 2: 
        impulse /= 3;
        this.effects.burst(x, y, this.defaultFillColor);
        break;
      case 3: 
        impulse /= 5;
        this.effects.burst(x, y, this.fillColorType3);
        break;
      case 1: 
        this.effects.burst(x, y, this.fillColorType1);
      }
    }
    ResourceManager.vibrate(impulse / 8);
    
    info.health -= impulse;
    
    // Score is a tenth of the impulse applied, plus 5000 for killing an enemy. 900 on material 2
    // adds 30, or 5030 if that blow kills an enemy.
    int points = impulse / 10;
    if (info.health <= 0)
    {
      // A kill sets health to -1 to start the explosion and calls body.c(false) and body.b(false).
      // It clears activeShot if the dead body was the shot, so update stops following it.
      info.health = -1;
      if (body == this.activeShot) {
        this.activeShot = null;
      }
      body.c(false);
      body.b(false);
      if (info.type == 4)
      {
        points += 5000;
        
        this.enemies.removeElement(body);
      }
    }
    this.levelScore += points;
    this.progressDirty = true;
  }
  
  /**
   * Only the active shot of type 8 bursts on contact.
   */
  private void explodeIfClusterShot(a.a.a.b_2 body)
  {
    if (body != this.activeShot) {
      return;
    }
    MathUtil info = (MathUtil)this.bodyInfo.get(body);
    if (info == null) {
      return;
    }
    if (info.type == 8) {
      explodeShot();
    }
  }
  
  /**
   * Contacts that involve the cannon are ignored. Damage needs an impulse, c.c() of contact.i(),
   * of at least 500, and one body at speed 12 or more. Both bodies take the same impulse, and then
   * each is checked for a cluster burst.
   */
  public final void a(a.a.a.h event, Object data)
  {
    a.a.a.d contact = (a.a.a.d)data;
    a.a.a.b_2 body1 = contact.d();
    a.a.a.b_2 body2 = contact.e();
    if ((body1 == this.playerBody) || (body2 == this.playerBody)) {
      return;
    }
    int impulse = a.a.a.a.c.c(contact.i());
    
    if (impulse >= 500)
    {
      a.a.a.a.a_2 velocity1 = body1.i();
      a.a.a.a.a_2 velocity2 = body2.i();
      
      int speed1 = a.a.a.a.c.c(velocity1.d());
      int speed2 = a.a.a.a.c.c(velocity2.d());
      if ((speed1 >= 12) || (speed2 >= 12))
      {
        damageBody(body1, impulse);
        damageBody(body2, impulse);
        explodeIfClusterShot(body1);
        explodeIfClusterShot(body2);
      }
    }
  }
  
  /**
   * In options an even index toggles sound through the assignment inside the if and starts or
   * stops music; an odd index toggles vibration. In pause, index 0 resumes, 1 restarts, 2 opens
   * instructions, 3 options and 4 the main menu, each through a fade out to nextState.
   */
  public final void menuItemActivated(int index)
  {
    switch (this.state)
    {
    case 9: 
      Log.enter(100, "ScreenMenu", new StringBuffer().append("activateOptionsMenuItem(").append(index).append(")").toString());
      switch (index % 2)
      {
      case 0: 
        if (Flags.soundEnabled = !Flags.soundEnabled) {
          ResourceManager.play();
        } else
          ResourceManager.stop();
        break;
      case 1: 
        Flags.vibrationEnabled = (!Flags.vibrationEnabled);
        break;
      }
      this.app.repaint();
      Log.leave(100, "ScreenMenu", "activateOptionsMenuItem()");
      
      break;
    case 4: 
      switch (index)
      {
      case 0: 
        this.nextState = 3;
        ScreenManager.fadeOut(this);
        break;
      case 1: 
        resetGame();
        
        this.nextState = 3;
        ScreenManager.fadeOut(this);
        break;
      case 2: 
        this.nextState = 8;
        ScreenManager.fadeOut(this);
        break;
      case 3: 
        this.nextState = 9;
        ScreenManager.fadeOut(this);
        break;
      case 4: 
        this.nextState = 7;
        ScreenManager.fadeOut(this);
        
        break;
      }
      break;
    }
  }
  
  public final void paintMenuItem(Painter painter, MenuItem item, boolean selected)
  {
    // margin insets the clip and sets the frame height used for results.
    int margin = GameResources.headerSprite.getHeight() + GameResources.frameSprite.getHeight() / 4;
    boolean textMode = (this.state == 5) || (this.state == 6) || (this.state == 8) || (this.state == 2) || (this.state == 10);
    
    boolean showArrowUp = !textMode;
    boolean showArrowDown = !textMode;
    if (item.index == 0)
    {
      // Frame height is the screen height minus two frame sprite heights, with a floor of 2.5
      // sprite heights; a 40 pixel sprite on a 320 pixel screen gives 240, floor 100. The intro
      // and sound prompt shrink it to the text height plus one sprite height, and results use
      // twice the result sprite height plus margin.
      int frameHeight = GameResources.screenHeight - (GameResources.frameSprite.getHeight() << 1);
      
      if (frameHeight < GameResources.frameSprite.getHeight() / 2 * 5) {
        frameHeight = GameResources.frameSprite.getHeight() / 2 * 5;
      }
      if (((this.state == 2) || (this.state == 10)) && (frameHeight > this.textHeight + GameResources.frameSprite.getHeight())) {
        frameHeight = this.textHeight + GameResources.frameSprite.getHeight();
      }
      if (textMode) {
        if ((this.state != 8) && (this.state != 2) && (this.state != 10))
        {
          frameHeight = (GameResources.resultSprite.getHeight() << 1) + margin;
        }
        else
        {
          // Scroll arrows appear only when text lies beyond that edge.
          showArrowUp = GameResources.textScrollY < 0;
          showArrowDown = GameResources.textScrollY > frameHeight - GameResources.textContentHeight;
        }
      }
      int animatedHeight = frameHeight;
      // During a fade, the frame height is 2 + SoundManager.scale(elapsed, duration, frameHeight -
      // 2).
      if (ScreenManager.transition != 0) {
        animatedHeight = 2 + SoundManager.scale(ScreenManager.elapsed, ScreenManager.duration, frameHeight - 2);
      }
      GameResources.paintFrame(painter, animatedHeight, ScreenManager.transition != 0, !textMode, showArrowUp, showArrowDown, false, false);
    }
    // Intro and sound prompt text that fits uses the full text area; everything else is clipped
    // inside the margin.
    if ((!showArrowUp) && (!showArrowDown) && ((this.state == 2) || (this.state == 10)))
    {
      painter.setClip(0, GameResources.textAreaY, GameResources.screenWidth, GameResources.textAreaHeight);
    }
    else
    {
      painter.setClip(0, GameResources.textAreaY + margin, GameResources.screenWidth, GameResources.textAreaHeight - (margin << 1));
    }
    
    if ((this.state == 8) || (this.state == 2) || (this.state == 10)) {
      return;
    }
    if ((this.state == 5) || (this.state == 6))
    {
      GameResources.resultSprite.setFrame(this.state == 5 ? 1 : 0);
      GameResources.resultSprite.setPosition(item.getX(), item.getY());
      GameResources.resultSprite.paint(painter);
      return;
    }
    // items slide toward the selected one
    int targetOffset = (GameResources.screenHeight - item.getHeight()) / 2 - this.menu.getItem(this.menu.selectedIndex).baseY;
    
    // distance is the offset change since the previous selection, clamped so that wrapping counts
    // as one step. With 30 pixel items, moving from index 4 to 0 gives 120, which is flipped to
    // -30.
    int distance = targetOffset - ((GameResources.screenHeight - item.getHeight()) / 2 - this.menu.getItem(this.menu.previousIndex).baseY);
    if (distance < -item.getHeight()) {
      distance = item.getHeight();
    }
    if (distance > item.getHeight()) {
      distance = -item.getHeight();
    }
    // The offset moves from targetOffset - distance toward targetOffset as menu.animationTime
    // advances over animationDuration.
    int progress = SoundManager.scale(this.menu.animationTime, Menu.animationDuration, distance);
    item.offsetY = (targetOffset - distance + progress);
    
    Sprite buttons = GameResources.menuButtonsSprite;
    if (this.state == 9) {
      buttons = GameResources.optionsButtonsSprite;
    }
    // Around a wrap, the selected first item also draws the last item's frame above it, and the
    // selected last item draws frame 0 below it. An item's own frame is index * 2, plus 1 when
    // selected.
    if ((item.index == 0) && (selected))
    {
      buttons.setFrame(this.menu.itemCount - 1 << 1);
      buttons.setPosition(item.getX(), item.getY() - item.getHeight());
      buttons.paint(painter);
    }
    if ((item.index == this.menu.itemCount - 1) && (selected))
    {
      buttons.setFrame(0);
      buttons.setPosition(item.getX(), item.getY() + item.getHeight());
      buttons.paint(painter);
    }
    buttons.setFrame((item.index << 1) + (selected ? 1 : 0));
    buttons.setPosition(item.getX(), item.getY());
    buttons.paint(painter);
    // The checkbox shows frame 0 when its flag is on: sound for even items, vibration for odd
    // ones.
    if (this.state == 9)
    {
      if (item.index % 2 == 0) {
        GameResources.checkboxSprite.setFrame(Flags.soundEnabled ? 0 : 1);
      } else {
        GameResources.checkboxSprite.setFrame(Flags.vibrationEnabled ? 0 : 1);
      }
      GameResources.checkboxSprite.setPosition(item.getX() + item.getWidth(), item.getY());
      GameResources.checkboxSprite.paint(painter);
    }
  }
  
  /**
   * Builds the screen for the state just entered. Returning to pause from instructions or options
   * reselects that item (2 or 3).
   */
  public final void transitionFinished()
  {
    int previousState = this.state;
    
    this.state = this.nextState;
    if (this.state == 4)
    {
      createPauseMenu();
      
      switch (previousState)
      {
      case 8: 
        this.menu.setSelected(2);
        break;
      case 9: 
        this.menu.setSelected(3);
      }
      
      return;
    }
    if (this.state == 10)
    {
      createSoundPrompt();
      
      return;
    }
    if (this.state == 2)
    {
      createLevelIntro();
      
      return;
    }
    if (this.state == 9)
    {
      createOptionsMenu();
      
      return;
    }
    if (this.state == 8)
    {
      this.menu.clear();
      this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
      this.menu.selectable = false;
      GameResources.setText(TextRenderer.getInstructions(), GameResources.frameSprite.getWidth() - GameResources.frameSprite.getHeight() / 2);
      GameResources.textScrollY = 0;
      
      ScreenManager.fadeIn(this);
      
      return;
    }
    if (this.state == 7)
    {
      // Leaving the game installs a new MenuScreen as the current screen and marks the game
      // completed when level is 21. It also stops music, frees the game graphics and sprites and
      // parks this screen in state 0.
      GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
      calculateResolutionVars();
      
      MyApplication.menuScreen = new MenuScreen();
      MyApplication.menuScreen.returnedFromGame = true;
      MyApplication.menuScreen.gameCompleted = (GameResources.level == 21);
      MyApplication.currentScreen = MyApplication.menuScreen;
      MyApplication.gameScreen = null;
      
      ResourceManager.stop();
      
      GameResources.freeGameGraphics();
      
      GameResources.freeSprites();
      
      this.state = 0;
    }
  }
  
  /**
   * Stops music and, if in play, switches to the pause menu.
   */
  public final void onPause()
  {
    Log.enter(0, "ScreenGame", "onPause()");
    
    ResourceManager.stop();
    
    pauseGame(true);
    
    Log.leave(0, "ScreenGame", "onPause()");
  }
  
  /**
   * Only restarts music; a game paused by onPause stays on the pause menu.
   */
  public final void onResume()
  {
    Log.enter(0, "ScreenGame", "onResume()");
    
    ResourceManager.play();
    
    Log.leave(0, "ScreenGame", "onResume()");
  }
  
  /**
   * Resets to orientation 0, rebuilds the current state's menu at the new size, and recreates the
   * header at the new width.
   */
  public final void onSizeChanged()
  {
    GameCanvas2.getInstance().getPlatform().getDisplay().setOrientation(0);
    calculateResolutionVars();
    switch (this.state)
    {
    case 5: 
      createSuccessMenu();
      
      break;
    case 10: 
      createSoundPrompt();
      
      break;
    case 6: 
      createFailureMenu();
      
      break;
    case 9: 
      createOptionsMenu();
      
      break;
    case 4: 
      createPauseMenu();
      
      break;
    case 2: 
      createLevelIntro();
      
      break;
    default: 
      break;
    }
    this.progressImage = null;
    this.progressDirty = true;
    
    updateProgressImage(false);
  }
}
