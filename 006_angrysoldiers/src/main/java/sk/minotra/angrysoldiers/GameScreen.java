/*
 * Runs one level of a cannon-shooting game as a single screen driven by the integer state2: 1
 * loads resources, 2 shows level text, 3 is play, 4 the pause menu, 5 and 6 the win and lose
 * banners, 8 instructions, 9 options, 10 a prompt whose keys set Flags.soundOn, 7 hands control to
 * a new MenuScreen, and 0 matches no case and so idles. update, paint, keyPressed, keyReleased and
 * pointerPressed each switch on that state, and touch taps are turned into simulated key codes so
 * keyPressed does the real work. Moves between overlay states go through Transition.close with
 * nextState2 set, after which onTransitionFinished adopts nextState2 and rebuilds the shared
 * MenuList for it. During play the world object holds the bodies, bodyData maps each body to its
 * BodyData, enemies2 lists the type-4 bodies still alive, and the callback a(...) turns hard
 * impacts into damage and score; resetGame rebuilds all of this from the level file.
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
import app.screen.Graphics2;
import app.screen.Image;
import simple.sprite.AnimatedImage;

public final class GameScreen implements a.a.a.g, Screen, TransitionListener, MenuListener, MenuItemPainter {
  /**
   * State selector read by update, paint, the key and pointer handlers and paintMenuItem;
   * resetGame holds it at 0 while the level is rebuilt and then puts the previous value back.
   */
  private int state2;
  /**
   * Target state of the running transition; onTransitionFinished copies it into state2, so it has
   * to be set before each Transition.close(this).
   */
  private int nextState2;
  private MyApplication app2;
  private MenuList menu = null;
  /**
   * Set while the fire key is held with no shot body present; update grows power only while it is
   * set, and keyReleased launches only if it is still set.
   */
  private boolean firing;
  /**
   * Direction flags written together by keyPressed and all cleared by any key release in play:
   * leftHeld and moveRight turn the cannon, panUp and panDown drive cameraVelocity.
   */
  private boolean leftHeld;
  private boolean moveRight;
  private boolean panUp;
  private boolean panDown;
  private Random random = null;
  private Menu effects = null;
  private a.a.a.c world = null;
  private a.a.a.b_2 canon = null;
  private int bodyCount = 0;
  private a.a.a.b_2[] bodies = null;
  /**
   * Object made by fireShot for the current shot; once update retires that shot it passes this to
   * world.a and drops the reference.
   */
  private a.a.a.h shotContact = null;
  /**
   * Maps world bodies to their BodyData (type, material, health); not every body has an entry, so
   * lookups check for null.
   */
  private Hashtable bodyData;
  /**
   * Type-4 bodies read from the level file; applyDamage removes one when its health runs out, and
   * an empty vector is the win condition checked in update.
   */
  private Vector enemies2;
  private int skyColor;
  private int groundColor;
  /**
   * Colours for paintScene: gunColor and fillColor fill and outline plain bodies, while material
   * 1, 3 and 4 use accentColor/shadowColor, dangerColor/highlightColor and shotColor with outline
   * 0.
   */
  private int shotColor = 8674374;
  private int idleCounter = 0;
  private int gunColor = 7894902;
  private int fillColor = 1315860;
  private int dangerColor = 12043460;
  private int highlightColor = 9674398;
  private int accentColor = 14717220;
  private int shadowColor = 11099395;
  /**
   * True at full scale; toggleZoom flips it, and getSceneOffsetY and getSceneOffsetYMax read it to
   * correct the vertical offset.
   */
  private boolean zoomed = true;
  /**
   * When set, update moves the camera through updateCameraBacktraceDDA instead of cameraVelocity;
   * that method clears it once the camera reaches its rest corner.
   */
  private boolean cameraFollow = false;
  /**
   * baseWidth / 320 gives baseScale in thousandths, and scale3 is baseScale times the zoom factor;
   * toScreen multiplies by scale3. With baseWidth 220, baseScale is 687, so world x 200 maps to
   * 137 at full zoom and 68 at half zoom.
   */
  private int baseWidth = 240;
  private int baseScale = 1000;
  private int scale3 = 1000;
  /**
   * Camera coordinates are kept in sixteenths of a screen pixel and shifted right by 4 before
   * drawing, so cameraX 3200 scrolls the view 200 pixels.
   */
  private int cameraX = 0;
  /**
   * Horizontal pan speed in the same sixteenth units, kept within -100..100 by update.
   */
  private int cameraVelocity = 0;
  private int cameraY = 0;
  private int cameraMarginX = 0;
  /**
   * Left scroll limit and vertical rest position of the camera; calculateResolutionVars overwrites
   * both for the current screen.
   */
  private int cameraMinX = -160;
  private int cameraMaxY = -1760;
  /**
   * Right scroll limit in world units; update converts it with toScreen before clamping cameraX.
   */
  private int worldWidth = 7200;
  /**
   * Holds the y of the touch button row, written by paintScene each frame and read by
   * pointerPressed, so taps match what was last drawn.
   */
  private int gunOffsetX;
  private int gunOffsetY = 8;
  private int canonOffsetX = 3;
  /**
   * Layout values reused under these names: menuY and buttonCenterX place the cannon sprite,
   * gunOffsetY and canonOffsetX the rear wheel, marginX and marginY the score text,
   * progressBarOffset and currentShot the first star.
   */
  private int menuY = 10;
  private int buttonCenterX = 30;
  private int marginX = 5;
  private int marginY = 3;
  private int progressBarHeight = 6;
  private int progressBarOffset = 5;
  private int currentShot = 3;
  /**
   * The most recently fired shot body, or null; it steers the camera, receives the fire-key
   * ability of types 6 to 8, and is the only body onShotHit reacts to.
   */
  private a.a.a.b_2 aimAngle = null;
  /**
   * Cannon angle kept within -60..-13 by update and passed to canon.c on each change; resetGame
   * starts it at -45.
   */
  private int cannonAngle;
  private int cannonX;
  private int cannonY;
  /**
   * Launch charge from 0 to 15000; keyReleased divides it by 100 for launch strength and
   * paintScene draws it as the power bar.
   */
  private int power;
  private int levelScore;
  private int maxLevelScore = 10000;
  /**
   * Queue of shot types with the next shot at index 0; a 0 ends the queue, and paintScene draws
   * icons only up to the first 0.
   */
  private byte[] shotsLeft = new byte[10];
  private int groundY;
  private int groundOffset;
  private int decorsFront;
  private Vector backDecors = new Vector();
  private Vector pendingDecors = new Vector();
  /**
   * Countdown reduced by getFrameTime once the level is decided, so the scene keeps running before
   * the banner appears; resetGame sets it to 2000.
   */
  private long bonusTimer;
  /**
   * Score bar image; paintScene reads its height to place the power bar, so it must exist before
   * any paint, which is why every layout change rebuilds it through updateProgressImage.
   */
  private Image progressImage3 = null;
  /**
   * Set whenever score or layout changes; updateProgressImage redraws only while it is set.
   */
  private boolean progressDirty = true;
  private Image levelMapKey = null;
  /**
   * Copied from MyApplication.touchEnabled when a text screen is built; in state 8 a tap while it
   * is false on a touch device rebuilds the instructions.
   */
  private boolean menuHeight = false;
  /**
   * Intro text for the current stage and level, or null; paint in state 2 draws the text window
   * only when it is non-null.
   */
  private String pendingLevel;
  /**
   * Text height stored when a level or prompt text is set; paintMenuItem caps the window at this
   * plus one text-box height in states 2 and 10.
   */
  private int flashFrame;
  /**
   * bonusOffset and levelHeight drive the gunner idle animation in paintScene: levelHeight counts
   * paints down, then bonusOffset runs from 0 to 28 through the blink.
   */
  private int bonusOffset;
  private int levelHeight;
  
  /**
   * Starts in state 1 so the first update call loads resources and builds the level.
   */
  public GameScreen(){
    this.app2 = MyApplication.getInstance();
    this.state2 = 1;
  }

  
  /**
   * Rebuilds the shared menu as the pause menu: five button-sized items stacked downward from the
   * vertical centre, in the order activateMenuItem handles for state 4 (resume, restart,
   * instructions, options, leave), then opens the transition that shows it.
   */
  private void releaseMenuResources2(){
    menu.clear();
    int temp1 = GameResources.menuButtons.getWidth();
    int temp2 = GameResources.menuButtons.getHeight();
    int x0 = (GameResources.screenWidth - temp1) / 2;
    int y0 = (GameResources.screenHeight - temp2) / 2;
    menu.addItem(new MenuItem("ID_RESUME", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("ID_RESTART", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("ID_INSTRUCTIONS", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("ID_OPTIONS", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("ID_MENU", x0, y0, temp1, temp2));
    Transition.open(this);
  }
  
  
  /**
   * Builds the options menu with four unlabelled items; paintMenuItem draws them from
   * optionButtons and maps even indexes to sound and odd ones to vibration, matching pItem % 2 in
   * activateMenuItem.
   */
  private void loadCommonGameResources2(){
    menu.clear();
    int temp1 = GameResources.menuButtons.getWidth();
    int temp2 = GameResources.menuButtons.getHeight();
    int x0 = (GameResources.screenWidth - temp1) / 2;
    int y0 = (GameResources.screenHeight - temp2) / 2;
    menu.addItem(new MenuItem("", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("", x0, y0, temp1, temp2));
    y0 += temp2;
    menu.addItem(new MenuItem("", x0, y0, temp1, temp2));
    Transition.open(this);
  }
  
  
  /**
   * Builds one non-selectable item sized to the result banner; paintMenuItem paints it with banner
   * frame 1 in state 5.
   */
  private void loadGameSetResources2(){
    menu.clear();
    int temp1 = GameResources.resultBanner.getWidth();
    int temp2 = GameResources.resultBanner.getHeight();
    int x0 = (GameResources.screenWidth - temp1) / 2;
    int y0 = (GameResources.screenHeight - temp2) / 2;
    menu.addItem(new MenuItem("SUCCESS", x0, y0, temp1, temp2));
    menu.showSelection = false;
    Transition.open(this);
  }
  
  
  /**
   * Same layout as the win banner, painted with frame 0 in state 6.
   */
  private void releaseGameSetResources2(){
    menu.clear();
    int temp1 = GameResources.resultBanner.getWidth();
    int temp2 = GameResources.resultBanner.getHeight();
    int x0 = (GameResources.screenWidth - temp1) / 2;
    int y0 = (GameResources.screenHeight - temp2) / 2;
    menu.addItem(new MenuItem("FAILURE", x0, y0, temp1, temp2));
    menu.showSelection = false;
    Transition.open(this);
  }
  
  
  /**
   * Prepares the instructions screen: a zero-size placeholder item gives paintMenuItem a window to
   * draw, the text is wrapped to the text-box width minus half its height, and scrolling restarts
   * at the top.
   */
  private void calculateTextHeight(){
    menu.clear();
    menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    menu.showSelection = false;
    menuHeight = MyApplication.touchEnabled;
    GameResources.setText(ScreenManager.getInstructions(), GameResources.textBox.getWidth() - GameResources.textBox.getHeight() / 2);
    GameResources.textScroll = 0;
    Transition.open(this);
  }
  
  
  /**
   * Prepares the intro text for the current stage and level when ScreenManager has one and returns
   * true; on null the menu is left as it was, no transition opens and false is returned. It serves
   * both the end of loading and the start of a new level.
   */
  private boolean loadDefaultLevelIfAny(){
    pendingLevel = ScreenManager.getLevelText(GameResources.stage, GameResources.level);
    if(pendingLevel != null){
      menu.clear();
      menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
      menu.showSelection = false;
      menuHeight = MyApplication.touchEnabled;
      GameResources.setText(pendingLevel, GameResources.textBox.getWidth() - GameResources.textBox.getHeight() / 2);
      GameResources.textScroll = 0;
      flashFrame = GameResources.getTextHeight();
      Transition.open(this);
      return true;
    }  else  {
      return false;
    }
  }
  
  
  /**
   * Same text-screen setup as loadDefaultLevelIfAny but always with ScreenManager.getText(6);
   * onTransitionFinished and onSizeChanged use it for state 10.
   */
  private void loadDefaultLevel(){
    menu.clear();
    menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
    menu.showSelection = false;
    menuHeight = MyApplication.touchEnabled;
    GameResources.setText(ScreenManager.getText(6), GameResources.textBox.getWidth() - GameResources.textBox.getHeight() / 2);
    GameResources.textScroll = 0;
    flashFrame = GameResources.getTextHeight();
    Transition.open(this);
  }
  
  
  public final void update(long ms){
    switch(state2){
      case 1: {
        // Loading runs in this one call; each loadingStep bump followed by a repaint lets the
        // canvas show progress between the heavy steps.
        Log.enter(100, "ScreenGame", "updateModeLoadingRes()");
        ResourceManager.stopMusic();
        MyApplication.loading = true;
        MyApplication.loadingStep = 0;
        GameCanvas2.getInstance().repaint();
        this.menu = MenuList.create();
        this.menu.setItemPainter((MenuItemPainter) this);
        this.menu.setItemListener((MenuListener) this);
        MyApplication.loadingStep = 1;
        GameCanvas2.getInstance().repaint();
        this.bodyData = new Hashtable();
        this.enemies2 = new Vector();
        MyApplication.loadingStep = 2;
        GameCanvas2.getInstance().repaint();
        GameResources.loadGraphics();
        MyApplication.loadingStep = 3;
        GameCanvas2.getInstance().repaint();
        GameResources.loadSprites();
        MyApplication.loadingStep = 4;
        GameCanvas2.getInstance().repaint();
        this.skyColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(7231050);
        this.groundColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(16447400);
        // Stage-specific colours: stage 2 changes only the ground colour, stage 3 both; each goes
        // through getDisplayColor to suit the display.
        if(GameResources.stage == 2){
          this.groundColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(16246686);
        }
        if(GameResources.stage == 3){
          this.skyColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(2955577);
          this.groundColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(12503769);
        }
        // sample the background's bottom pixel to get the matching ground colour
        this.levelMapKey = new Image(2, 2);
        // The background is drawn so that its row totalHeight - 2 lands on the image's top row; a
        // 320-tall background is drawn at y -318, and pixel (0,0) then replaces the skyColor
        // chosen above.
        GameResources.background.paintAt(this.levelMapKey.getGraphics(), 0, -GameResources.background.getTotalHeight() + 2);
        this.skyColor = GameCanvas2.getInstance().getManagers().getDisplayManager().getDisplay().getDisplayColor(this.levelMapKey.getPixel(0, 0));
        MyApplication.loadingStep = 5;
        GameCanvas2.getInstance().repaint();
        this.random = new Random();
        // Seeded from the clock so each session draws different values.
        this.random.setSeed(GameCanvas2.getTime());
        MyApplication.loadingStep = 6;
        GameCanvas2.getInstance().repaint();
        this.effects = Menu.getInstance();
        MyApplication.loadingStep = 7;
        GameCanvas2.getInstance().repaint();
        // Key-driven devices always start in orientation 0 with its layout; touch devices keep
        // what they have.
        if(!MyApplication.touchEnabled){
          GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
          this.calculateResolutionVars();
        }
        // Cleared so the updateProgressImage call at the end of resetGame creates a new image for
        // the current layout.
        this.progressImage3 = null;
        this.resetGame();
        MyApplication.loadingStep = 8;
        GameCanvas2.getInstance().repaint();
        ResourceManager.playMusic();
        // State 2 is entered whether or not intro text exists; play then starts from a key press
        // in that state.
        this.loadDefaultLevelIfAny();
        this.state2 = 2;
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
        // While a transition runs only it advances; scrolling waits until it has ended.
        if(Transition.active != 0){
          Transition.update();
          ((GameCanvas2) this.app2).repaint();
          return;
        }
        if(this.state2 == 8 || this.state2 == 2){
          GameAction input = GameCanvas2.getInstance().getManagers().getInput();
          boolean scrollUp = input.isKeyDown(1) || input.isKeyDown(50);
          boolean scrollDown = input.isKeyDown(6) || input.isKeyDown(56);
          // The step is twice screenHeight / 120, so a 320-pixel screen scrolls 4 pixels per
          // update; textScroll stays between contentHeight - textTotalHeight and 0.
          int step = (GameResources.screenHeight / 120) << 1;
          if(scrollUp && (GameResources.textScroll += step) > 0){
            GameResources.textScroll = 0;
          }
          if(scrollDown){
            // When the text fits inside the window there is nothing below to reveal, and the
            // method returns before the repaint.
            if(GameResources.contentHeight - GameResources.textTotalHeight > 0){
              return;
            }
            if((GameResources.textScroll -= step) < GameResources.contentHeight - GameResources.textTotalHeight){
              GameResources.textScroll = GameResources.contentHeight - GameResources.textTotalHeight;
            }
          }
        }
        GameCanvas2.getInstance().repaint();
        break;
      }
      case 3: {
        // Play frame order: world.b(), then dropping bodies whose break animation ended, then
        // retiring stalled shots, all before the win, lose and camera checks below.
        this.world.b();
        this.removeDeadBodies();
        this.invalidateShots();
        int size = this.enemies2.size();
        // Win: no enemies remain and no shot-type body is present; after bonusTimer runs out the
        // score is compared with the stored best and the win banner opens.
        if(size == 0 && !this.isShotActive()){
          if(this.bonusTimer > 0L){
            this.bonusTimer -= GameCanvas2.getInstance().getFrameTime();
          }  else  {
            // On key devices orientation 0 and its layout are restored before the banner is built,
            // so the banner is placed for that layout.
            if(!MyApplication.touchEnabled){
              GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
              this.calculateResolutionVars();
              this.progressImage3 = null;
              this.progressDirty = true;
              this.updateProgressImage(false);
            }
            Log.enter(50, "ScreenGame", "updateTopScore()");
            Log.info(50, "ScreenGame", new StringBuffer().append("iLevelScore : ").append(this.levelScore).toString());
            Log.info(50, "ScreenGame", new StringBuffer().append("OldScore : ").append(Flags.topScores[GameResources.stage - 1][GameResources.level - 1]).toString());
            // Score and stars are saved only on a new best. The MathUtil.fraction result is
            // clamped: negative becomes 3, above 3 becomes 3, and 0 is raised to 1, so a stored
            // win always has at least one star.
            if(this.levelScore > Flags.topScores[GameResources.stage - 1][GameResources.level - 1]){
              short stars = (short) MathUtil.fraction(this.levelScore, this.maxLevelScore, 3);
              if(stars < 0){
                stars = 3;
              }
              if(stars > 3){
                stars = 3;
              }
              if(stars == 0){
                stars = 1;
              }
              Flags.topScores[GameResources.stage - 1][GameResources.level - 1] = this.levelScore;
              Flags.stars[GameResources.stage - 1][GameResources.level - 1] = stars;
              Flags.updateScores();
              Flags.save();
            }
            Log.exit(50, "ScreenGame", "updateTopScore()");
            this.state2 = 5;
            this.loadGameSetResources2();
          }
        }  else if(this.shotsLeft[0] == 0 && size > 0 && this.countMovingBodies() <= 0){
          if(this.bonusTimer > 0L){
            this.bonusTimer -= GameCanvas2.getInstance().getFrameTime();
          }  else  {
            if(!MyApplication.touchEnabled){
              GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
              this.calculateResolutionVars();
              this.progressImage3 = null;
              this.progressDirty = true;
              this.updateProgressImage(false);
            }
            this.state2 = 6;
            this.releaseGameSetResources2();
          }
        }
        // A held pan key adds 7 per update up to a magnitude of 100; with no key the speed decays
        // by 5 toward zero, so from 100 the camera coasts for 20 updates.
        if(this.panUp){
          this.cameraVelocity -= 7;
          if(this.cameraVelocity < -100){
            this.cameraVelocity = -100;
          }
        }  else if(this.panDown){
          this.cameraVelocity += 7;
          if(this.cameraVelocity > 100){
            this.cameraVelocity = 100;
          }
        }  else if(this.cameraVelocity < 0){
          this.cameraVelocity += 5;
          if(this.cameraVelocity > 0){
            this.cameraVelocity = 0;
          }
        }  else if(this.cameraVelocity > 0){
          this.cameraVelocity -= 5;
          if(this.cameraVelocity < 0){
            this.cameraVelocity = 0;
          }
        }
        // Follow mode sets both camera axes itself; otherwise cameraX adds the velocity and is
        // clamped to cameraMinX..toScreen(worldWidth), e.g. 7200 at scale 687 gives 4946, and
        // cameraY is held at or below getSceneOffsetYMax.
        if(this.cameraFollow){
          this.updateCameraBacktraceDDA();
        }  else  {
          this.cameraX += this.cameraVelocity;
          if(this.cameraX < this.cameraMinX){
            this.cameraX = this.cameraMinX;
          }
          if(this.cameraX > this.toScreen(this.worldWidth)){
            this.cameraX = this.toScreen(this.worldWidth);
          }
          this.cameraY = this.cameraY;
          if(this.cameraY > this.getSceneOffsetYMax()){
            this.cameraY = this.getSceneOffsetYMax();
          }
        }
        // Held turn keys move the angle one step per update, never past -60 or -13, and canon.c
        // receives each new value.
        if(this.leftHeld && this.cannonAngle > -60){
          this.cannonAngle--;
          this.canon.c(this.cannonAngle);
        }
        if(this.moveRight && this.cannonAngle < -13){
          this.cannonAngle++;
          this.canon.c(this.cannonAngle);
        }
        // keep the flying shot inside the left half of the screen
        if(this.aimAngle != null){
          int shotX = this.toScreen(this.aimAngle.h().g());
          if(shotX < (this.cameraX >> 4)){
            // The camera moves left so the shot sits at the left edge. The check below shifts (shotX
            // - width / 2): for shotX 300 and width 240 that is 180 << 4 = 2880.
            this.cameraX = shotX << 4;
          }
          int width = GameCanvas2.getInstance().getManagers().getDisplayManager().getWidth();
          if(shotX > width / 2 + (this.cameraX >> 4)){
            this.cameraX = shotX - width / 2 << 4;
          }
          // Once invalidateShot retires the current shot, its shotContact goes to world.a and both
          // references are cleared; a null aimAngle is one of the checks keyPressed needs before a
          // new charge.
          if(this.invalidateShot(this.aimAngle)){
            if(this.shotContact != null){
              this.world.a(this.shotContact);
            }
            this.shotContact = null;
            this.aimAngle = null;
          }
        }
        // Charging adds 250 per update, so from 0 it reaches the 15000 cap after 60 updates; it
        // runs only with a shot queued and no shot body present.
        if(this.firing && !this.isShotActive() && this.shotsLeft[0] != 0){
          if(this.power < 15000){
            this.power += 250;
          }  else  {
            this.power = 15000;
          }
        }
        // Repaints only on even clock values, so play redraws less often than it updates.
        if(GameCanvas2.getTime() % 2L == 0L){
          GameCanvas2.getInstance().repaint();
        }
        return;
      }
      default:
        break;
    }
  }
  
  
  /**
   * Counts bodies whose value from c.c(i().c()) is at least 20; update treats a count of zero as
   * the scene having settled before declaring a loss.
   */
  private int countMovingBodies(){
    int count = 0;
    for(int i = 0; i < this.bodyCount; i++){
      a.a.a.b_2 body = this.bodies[i];
      if(a.a.a.a.c.c(body.i().c()) >= 20){
        count++;
      }
    }
    return count;
  }
  
  
  /**
   * Removes each body whose health has reached -14, the end of its break animation in paintScene;
   * after a removal bodyCount and bodies are re-read from world.c() and world.d(), the same pair
   * paintScene reads.
   */
  private void removeDeadBodies(){
    for(int i = 0; i < this.bodyCount; i++){
      a.a.a.b_2 body = this.bodies[i];
      BodyData data = (BodyData) this.bodyData.get(body);
      if(data != null && data.health <= -14){
        this.bodyData.remove(body);
        this.world.b(body);
        this.bodyCount = this.world.c();
        this.bodies = this.world.d();
      }
    }
  }
  
  
  /**
   * Applies invalidateShot to bodies other than the current shot that have no BodyData or a shot
   * type of 5 or more; the current shot is handled in update so aimAngle and shotContact can be
   * cleared too. Bodies without BodyData always get false back.
   */
  private void invalidateShots(){
    for(int i = 0; i < this.bodyCount; i++){
      a.a.a.b_2 body = this.bodies[i];
      if(body != this.aimAngle){
        BodyData data = (BodyData) this.bodyData.get(body);
        if(data == null || data.type >= 5){
          this.invalidateShot(body);
        }
      }
    }
  }
  
  
  /**
   * A body stays live while c.c(i().c()) exceeds 20, x is under 1200 and y is at least -200.
   * Otherwise a body with BodyData and non-negative health gets health -1, which starts its break
   * animation, and true is returned; a body already at negative health returns false, so it is
   * retired once.
   */
  private boolean invalidateShot(a.a.a.b_2 pEntry){
    a.a.a.a.a_2 position = pEntry.h();
    int x = position.g();
    int y = position.h();
    if(a.a.a.a.c.c(pEntry.i().c()) > 20 && x < 1200 && y >= -200){
      return false;
    }
    BodyData data = (BodyData) this.bodyData.get(pEntry);
    if(data == null){
      return false;
    }
    if(data.health < 0){
      return false;
    }
    data.health = -1;
    Log.exit(100, "ScreenGame", "invalidateShot() - true");
    return true;
  }
  
  
  /**
   * Glides the camera toward its rest corner (cameraMinX, getSceneOffsetYMax()) using DDA steps
   * kept in tenths; a camera already at or left of cameraMinX snaps there and leaves follow mode.
   */
  private void updateCameraBacktraceDDA(){
    int startX = this.cameraX;
    int minX = this.cameraMinX;
    int startY = this.cameraY;
    int maxY = this.getSceneOffsetYMax();
    Log.enter(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(startX).append(", ").append(minX).append("] [ ").append(startY).append(", ").append(maxY).append("]").toString());
    if(startX <= minX){
      if(startX <= minX){
        this.cameraX = minX;
      }
      this.cameraFollow = false;
      Log.exit(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
      return;
    }
    // The longer of the two distances sets steps, so the major axis moves 10 tenths per unit step
    // and the other axis moves in proportion.
    int dx = minX - startX;
    int dy = maxY - startY;
    int steps;
    if(Math.abs(dx) > Math.abs(dy)){
      steps = Math.abs(dx);
    }  else  {
      steps = Math.abs(dy);
    }
    if(steps == 0){
      return;
    }
    int stepX = dx * 10 / steps;
    int stepY = dy * 10 / steps;
    int posX = startX * 10;
    int posY = startY * 10;
    // steps is then reused as speed: above 300 it becomes 15, otherwise steps / 30 raised to at
    // least 7, and the loop adds steps squared unit steps. From cameraX 2000 to -256 the x
    // distance dominates, stepX is -10, steps 15, so -2250 tenths move cameraX to 1775; a 150-unit
    // distance gives 7, so 49 units.
    if(steps > 7){
      if(steps > 300){
        steps = 15;
      }  else  {
        steps /= 30;
      }
      if(steps < 7){
        steps = 7;
      }
    }
    for(int i = 0; i < steps; i++){
      posX += stepX * steps;
      posY += stepY * steps;
    }
    int newX = posX / 10;
    int newY = posY / 10;
    Log.exit(50, "ScreenGame", new StringBuffer().append("updateCameraBacktraceDDA [").append(newX).append(", ").append(minX).append("] [ ").append(newY).append(", ").append(maxY).append("]").toString());
    // Passing either limit snaps the camera to the corner and ends follow mode.
    if(newX < minX || newY > maxY){
      newX = minX;
      newY = maxY;
      this.cameraFollow = false;
    }
    this.cameraX = newX;
    this.cameraY = newY;
  }
  
  
  public final void keyPressed(KeyEvent pKey){
    switch(this.state2){
      case 2: {
        // In state 2 the left softkey, game action 8 or key codes 53 and 100 start play; text
        // scrolling is polled in update instead.
        if(pKey.keyCode != GameAction.SOFT_LEFT && pKey.gameAction != 8 && pKey.keyCode != 53 && pKey.keyCode != 100){
          break;
        }
        this.state2 = 3;
        ((GameCanvas2) this.app2).repaint();
        return;
      }
      case 3: {
        System.out.println(new StringBuffer().append("keyPressed: ").append(pKey.keyCode).toString());
        // The right softkey pauses; the left softkey flips orientation between 0 and 1 and
        // rebuilds layout and score image; 35 toggles zoom and 42 camera follow. Each of these
        // ends handling of the key.
        if(pKey.keyCode == GameAction.SOFT_RIGHT){
          this.pauseGame(false);
          break;
        }
        if(pKey.keyCode == GameAction.SOFT_LEFT){
          if(GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 0){
            GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(1);
          }  else  {
            GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
          }
          this.progressImage3 = null;
          this.progressDirty = true;
          this.calculateResolutionVars();
          this.updateProgressImage(false);
          break;
        }
        if(pKey.keyCode == 35){
          this.toggleZoom();
          break;
        }
        if(pKey.keyCode == 42){
          this.cameraFollow = !this.cameraFollow;
          break;
        }
        boolean landscape = GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 1;
        boolean up = false;
        boolean down = false;
        boolean left = false;
        boolean right = false;
        if(pKey.gameAction == 1 || pKey.keyCode == 50){
          up = true;
        }
        if(pKey.gameAction == 6 || pKey.keyCode == 56){
          down = true;
        }
        if(pKey.gameAction == 2 || pKey.keyCode == 52){
          left = true;
        }
        if(pKey.gameAction == 5 || pKey.keyCode == 54){
          Log.info(0, "ScreenGame", new StringBuffer().append("RIGHT pKey.iValue=").append(pKey.keyCode).append(" pKey.iGameAction=").append(pKey.gameAction).toString());
          right = true;
        }
        // directions are rotated in landscape orientation
        this.leftHeld = landscape ? right : up;
        this.moveRight = landscape ? left : down;
        this.panUp = landscape ? up : left;
        this.panDown = landscape ? down : right;
        // With no current shot the fire key starts charging unless a shot body is still present;
        // with a current shot it triggers that shot's ability by type, and types other than 6, 7
        // and 8 ignore it.
        if(pKey.gameAction == 8 || pKey.keyCode == 53){
          if(this.aimAngle == null){
            if(!this.isShotActive()){
              System.out.println("bFiring");
              this.firing = true;
            }
            break;
          }
          BodyData data = (BodyData) this.bodyData.get(this.aimAngle);
          switch(data.type){
            case 6: {
              // split into three shots
              a.a.a.a.b_2 rotationA = a.a.a.a.b_2.a(4392264);
              a.a.a.a.b_2 rotationB = a.a.a.a.b_2.a(8784529);
              // The shot is removed from the world and from bodyData, then three copies of its
              // velocity from i() get a() with 16, 13 and 11, two of them pass through the fixed
              // rotations, and all start at aimAngle.a(origin); the last fireShot leaves its shot
              // as aimAngle.
              this.world.b(this.aimAngle);
              this.bodyData.remove(this.aimAngle);
              a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
              a.a.a.a.a_2 velocity1 = new a.a.a.a.a_2(this.aimAngle.i());
              a.a.a.a.a_2 velocity2 = new a.a.a.a.a_2(this.aimAngle.i());
              a.a.a.a.a_2 velocity3 = new a.a.a.a.a_2(this.aimAngle.i());
              velocity1.a(16);
              velocity2.a(13);
              a.a.a.a.a_2 rotated2 = rotationA.a(velocity2);
              velocity3.a(11);
              a.a.a.a.a_2 rotated3 = rotationB.a(velocity3);
              this.fireShot((byte) 16, 14, this.aimAngle.a(origin), velocity1);
              this.fireShot((byte) 16, 14, this.aimAngle.a(origin), rotated2);
              this.fireShot((byte) 16, 14, this.aimAngle.a(origin), rotated3);
              break;
            }
            case 7: {
              // speed boost
              a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(13176794);
              // One velocity copy gets a(30), passes through the fixed rotation and is fired as
              // type 5 with power 20 from the old shot's position.
              this.world.b(this.aimAngle);
              this.bodyData.remove(this.aimAngle);
              a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
              a.a.a.a.a_2 velocity = new a.a.a.a.a_2(this.aimAngle.i());
              velocity.a(30);
              a.a.a.a.a_2 rotated = rotation.a(velocity);
              this.fireShot((byte) 5, 20, this.aimAngle.a(origin), rotated);
              break;
            }
            case 8:
              // A type-8 shot bursts on command, the same call onShotHit makes when it collides.
              this.explodeShot();
              break;
            default:
              break;
          }
        }
        return;
      }
      case 4: {
        // Pause-menu keys go straight to the menu, which reaches activateMenuItem through the
        // listener registered during loading.
        menu.keyPressed(pKey);
        ((GameCanvas2) this.app2).repaint();
        return;
      }
      case 5:
      case 6: {
        System.out.println(new StringBuffer().append("keyPressed: ").append(pKey.keyCode).toString());
        // The right softkey retries the same level from either banner; in the lose banner other
        // keys go to the menu, and in the win banner the left softkey advances.
        if(pKey.keyCode == GameAction.SOFT_RIGHT){
          this.resetGame();
          this.nextState2 = 3;
          Transition.close(this);
          break;
        }
        if(this.state2 != 5){
          this.menu.keyPressed(pKey);
          break;
        }
        if(pKey.keyCode == GameAction.SOFT_LEFT){
          // Level 21 ends the game: nextState2 7 leaves to the menu screen, which
          // onTransitionFinished marks gameCompleted. Otherwise the next level loads at once and
          // play resumes, through state 2 first when the level has intro text.
          if(++GameResources.level == 21){
            this.nextState2 = 7;
            Transition.close(this);
            break;
          }
          this.resetGame();
          this.nextState2 = 3;
          this.pendingLevel = ScreenManager.getLevelText(GameResources.stage, GameResources.level);
          if(this.pendingLevel != null){
            this.nextState2 = 2;
          }
          Transition.close(this);
          break;
        }
        if(this.state2 == 5){
          this.menu.keyPressed(pKey);
        }
        return;
      }
      case 8:
        // Instructions accept only the right softkey, which returns to the pause menu.
        if(pKey.keyCode == GameAction.SOFT_RIGHT){
          this.nextState2 = 4;
          Transition.close(this);
          return;
        }
        break;
      case 9: {
        // The left softkey saves the flags; the right softkey reloads the saved flags and starts
        // or stops music to match the restored soundOn; both return to the pause menu, and other
        // keys move through the options.
        if(pKey.keyCode == GameAction.SOFT_LEFT){
          Flags.save();
          this.nextState2 = 4;
          Transition.close(this);
          break;
        }
        if(pKey.keyCode == GameAction.SOFT_RIGHT){
          Flags.load();
          if(Flags.soundOn){
            if(!ResourceManager.isMusicPlaying()){
              ResourceManager.playMusic();
            }
          }  else if(ResourceManager.isMusicPlaying()){
            ResourceManager.stopMusic();
          }
          this.nextState2 = 4;
          Transition.close(this);
          break;
        }
        this.menu.keyPressed(pKey);
        ((GameCanvas2) this.app2).repaint();
        return;
      }
      case 10:
        // The left softkey, fire, 53 or 100 set soundOn and start music, and the right softkey
        // clears it; both build the pause menu and close toward state 4, and other keys do
        // nothing.
        if(pKey.keyCode != GameAction.SOFT_LEFT && pKey.gameAction != 8 && pKey.keyCode != 53 && pKey.keyCode != 100){
          if(pKey.keyCode == GameAction.SOFT_RIGHT){
            Flags.soundOn = false;
            releaseMenuResources2();
            this.nextState2 = 4;
            Transition.close(this);
            return;
          }
          break;
        }
        Flags.soundOn = true;
        ResourceManager.playMusic();
        releaseMenuResources2();
        this.nextState2 = 4;
        Transition.close(this);
        return;
      default:
        break;
    }
  }
  
  
  /**
   * Acts only during play; key devices get orientation 0 and its layout back first. Both values of
   * pPause lead to state 4.
   */
  private void pauseGame(boolean pPause){
    if(this.state2 != 3){
      return;
    }
    Log.enter(50, "ScreenGame", "pauseGame()");
    if(!MyApplication.touchEnabled){
      GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
      this.calculateResolutionVars();
      this.progressImage3 = null;
      this.progressDirty = true;
      this.updateProgressImage(false);
    }
    this.releaseMenuResources2();
    if(pPause){
      this.state2 = 4;
    }  else  {
      this.state2 = 4;
    }
    Log.exit(50, "ScreenGame", "pauseGame()");
  }
  
  
  /**
   * Zooming out sets half scale and doubles cameraY, matching getSceneOffsetYMax doubling its
   * limit; zooming in restores scale 1000 and halves cameraY. When zooming out with cameraX << 4
   * above centerX, follow mode is switched on so the camera glides to its rest corner.
   */
  private void toggleZoom(){
    if(this.zoomed){
      this.setScale(500);
      this.cameraY <<= 1;
      this.zoomed = false;
      if(this.cameraX << 4 > GameResources.centerX){
        this.cameraFollow = true;
        return;
      }
    }  else  {
      this.setScale(1000);
      this.cameraY /= 2;
      this.zoomed = true;
    }
  }
  
  
  public final void keyReleased(KeyEvent pKey){
    switch(this.state2){
      case 3: {
        // Any key release in play clears all four direction flags, not only the one released; a
        // fire release then launches if charging, no shot body is present and the queue is not
        // empty.
        this.leftHeld = false;
        this.moveRight = false;
        this.panUp = false;
        this.panDown = false;
        if(pKey.gameAction != 8 && pKey.keyCode != 53){
          break;
        }
        if(!this.firing || this.isShotActive() || this.shotsLeft[0] == 0){
          break;
        }
        byte shotType = this.shotsLeft[0];
        // strength runs from 0 to 150 (power / 100); the direction receives a(strength * c.b(14) /
        // 10) and the shot starts from the back midpoint plus 5 on each axis after c.c conversion.
        int strength = this.power / 100;
        // launch along the barrel, from the middle of its back edge towards the middle of its front edge
        a.a.a.a.a_2[] vertices = this.canon.e();
        int backX = vertices[2].a + (vertices[3].a - vertices[2].a) / 2;
        int backY = vertices[2].b + (vertices[3].b - vertices[2].b) / 2;
        int frontX = vertices[1].a + (vertices[0].a - vertices[1].a) / 2;
        int frontY = vertices[1].b + (vertices[0].b - vertices[1].b) / 2;
        a.a.a.a.a_2 direction = new a.a.a.a.a_2(backX, backY);
        direction.b(new a.a.a.a.a_2(frontX, frontY));
        direction.a((long) (strength * a.a.a.a.c.b(14) / 10));
        this.fireShot(shotType, 20, a.a.a.a.a_2.a(a.a.a.a.c.c(backX) + 5, a.a.a.a.c.c(backY) + 5), direction);
        // Dequeues the fired type by shifting the rest left and zeroing the last slot: [5, 6, 8,
        // 0, ...] becomes [6, 8, 0, ...].
        this.shotsLeft[0] = 0;
        for(int i = 0; i < this.shotsLeft.length - 1; i++){
          this.shotsLeft[i] = this.shotsLeft[i + 1];
        }
        this.shotsLeft[this.shotsLeft.length - 1] = 0;
        this.power = 0;
        this.firing = false;
        break;
      }
      default:
        break;
    }
  }
  
  
  /**
   * True while any body has BodyData of type 5 or more, so split shots and fragments keep it true
   * until removeDeadBodies takes them out; before the first level is built bodies is null and the
   * result is false.
   */
  private boolean isShotActive(){
    if(this.bodies == null){
      return false;
    }
    for(int i = 0; i < this.bodyCount; i++){
      if(this.bodies[i] != null){
        BodyData data = (BodyData) this.bodyData.get(this.bodies[i]);
        if(data != null && data.type >= 5){
          return true;
        }
      }
    }
    return false;
  }
  
  
  /**
   * States 4 and 9 draw the menu over the frozen scene, state 2 draws its text window only when
   * the level has intro text, and state 10 draws its text only once the opening transition has
   * finished.
   */
  public final void paint(Graphics2 pGraphics){
    switch(this.state2){
      case 2:
        this.paintScene(pGraphics);
        if(this.pendingLevel != null){
          this.menu.paint(pGraphics);
          GameResources.paintText(pGraphics, true);
        }
        GameResources.paintSoftkeys(pGraphics, 3);
        return;
      case 3:
        this.paintScene(pGraphics);
        GameResources.paintHeader(pGraphics, 7);
        GameResources.paintSoftkeys(pGraphics, 6);
        return;
      case 4:
      case 9:
        this.paintScene(pGraphics);
        this.menu.paint(pGraphics);
        GameResources.paintSoftkeys(pGraphics, 0);
        if(this.state2 == 9){
          GameResources.paintHeader(pGraphics, 2);
          return;
        }
        break;
      case 5:
        this.paintScene(pGraphics);
        this.menu.paint(pGraphics);
        GameResources.paintHeader(pGraphics, 4);
        GameResources.paintSoftkeys(pGraphics, 3);
        return;
      case 6:
        this.paintScene(pGraphics);
        this.menu.paint(pGraphics);
        GameResources.paintHeader(pGraphics, 4);
        break;
      case 8:
        this.paintScene(pGraphics);
        this.menu.paint(pGraphics);
        GameResources.paintText(pGraphics, false);
        GameResources.paintHeader(pGraphics, 2);
        return;
      case 10:
        this.paintScene(pGraphics);
        GameResources.paintSoftkeys(pGraphics, 0);
        GameResources.paintHeader(pGraphics, 1);
        this.menu.paint(pGraphics);
        if(Transition.active == 0){
          GameResources.paintText(pGraphics, true);
          return;
        }
        break;
      default:
        break;
    }
  }
  
  
  /**
   * groundColor first covers the whole screen, bodies are drawn over it, then skyColor fills from
   * groundY downward, followed by ground layer, world end, power bar, enemy arrows, score, shot
   * queue and controls. bodyCount and bodies are refreshed here from world.c() and world.d().
   */
  private void paintScene(Graphics2 pGraphics){
    pGraphics.setColor(this.groundColor);
    pGraphics.fillRect(0, 0, pGraphics.getWidth(), pGraphics.getHeight());
    this.bodyCount = this.world.c();
    this.bodies = this.world.d();
    pGraphics.setColor(0);
    for(int i = 0; i < this.bodyCount; i++){
      a.a.a.b_2 body = this.bodies[i];
      a.a.a.a.a_2[] vertices = body.e();
      BodyData data = (BodyData) this.bodyData.get(body);
      pGraphics.setColor(16777215);
      if(data != null){
        // Type-18 fragments are never drawn: each paint takes 66 off lifetime, and at 0 or below
        // health becomes -14 so the next update removes the body.
        if(data.type == 18){
          data.lifetime -= 33;
          data.lifetime -= 33;
          if(data.lifetime <= 0){
            data.health = -14;
          }
          continue;
        }
        // destroyed body: play its break animation
        if(data.health < 0){
          a.a.a.a.a_2 position = body.h();
          // Health -1 shows frame 0 and -13 frame 6; health drops by one per paint only during
          // play, so the animation freezes while paused, and at -14 removeDeadBodies takes the
          // body away.
          int frame = Math.abs(data.health / 2);
          int x = this.toScreen(position.g()) - (this.cameraX >> 4) - GameResources.soldier.getWidth();
          int y = this.toScreen(position.h()) - this.getSceneOffsetY() - GameResources.soldier.getHeight();
          AnimatedImage effect = GameResources.dustEffect;
          // Dust is the default effect; type 3 uses stone debris for material 2 and wood debris
          // for material 1, and type 16 uses fire.
          if(data.type == 3){
            if(data.material == 2){
              effect = GameResources.stoneDebris;
            }
            if(data.material == 1){
              effect = GameResources.woodDebris;
            }
          }
          if(data.type == 18 || data.type == 16){
            effect = GameResources.fireEffect;
          }
          if(effect == null){
            effect = GameResources.dustEffect;
          }
          effect.setPosition(x, y);
          effect.setFrame(frame);
          effect.paint(pGraphics);
          if(this.state2 == 3){
            data.health--;
          }
          continue;
        }
      }
      // Bodies with one vertex are drawn as circles, the others as polygons, each point converted
      // with toScreen and offset by the camera.
      if(this.isVisible(pGraphics, body)){
        if(vertices.length == 1){
          int radius = this.toScreen(a.a.a.a.c.c(body.d().d()[0].b));
          int x = this.toScreen(body.h().g()) - (this.cameraX >> 4);
          int y = this.toScreen(body.h().h()) - this.getSceneOffsetY();
          // Enemies use the soldier sprite: the value from c.a(g()) is brought into 0..359 and
          // mapped to a frame in 30-degree steps, e.g. 90 gives (360 - 90) / 30 = 9.
          if(data != null && data.type == 4){
            pGraphics.setColor(16777215);
            int angle = a.a.a.a.c.a((long) body.g());
            int degrees;
            if((degrees = angle % 360) < 0){
              degrees += 360;
            }
            GameResources.soldier.setFrame((360 - degrees) / 30);
            GameResources.soldier.setPosition(x, y);
            GameResources.soldier.paint(pGraphics);
            // health bar above a damaged enemy
            if(data.health != 10000){
              // Exactly 10000 counts as full health and hides the bar; the red part is
              // MathUtil.interpolate(health, 10000, width - 2) wide inside a 1-pixel frame.
              int barWidth = GameResources.soldier.getWidth();
              int barHeight = this.toScreen(8);
              int barX = x - barWidth / 2;
              int barY = y - GameResources.soldier.getHeight();
              pGraphics.setColor(0);
              pGraphics.fillRect(barX, barY, barWidth, barHeight);
              pGraphics.setColor(16711680);
              pGraphics.fillRect(barX + 1, barY + 1, MathUtil.interpolate(data.health, 10000, GameResources.soldier.getWidth() - 2), barHeight - 2);
            }
          }  else  {
            pGraphics.setColor(this.gunColor);
            if(data != null){
              if(data.material == 1){
                pGraphics.setColor(this.accentColor);
              }
              if(data.material == 3){
                pGraphics.setColor(this.dangerColor);
              }
              if(data.material == 4){
                pGraphics.setColor(this.shotColor);
              }
            }
            pGraphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
            pGraphics.setColor(this.fillColor);
            if(data != null){
              if(data.material == 1){
                pGraphics.setColor(this.shadowColor);
              }
              if(data.material == 3){
                pGraphics.setColor(this.highlightColor);
              }
              if(data.material == 4){
                pGraphics.setColor(0);
              }
            }
            pGraphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
          }
        }  else  {
          int[] xs = new int[vertices.length];
          int[] ys = new int[vertices.length];
          for(int j = 0; j < vertices.length; j++){
            xs[j] = this.toScreen(vertices[j].g()) - (this.cameraX >> 4);
            ys[j] = this.toScreen(vertices[j].h()) - this.getSceneOffsetY();
          }
          pGraphics.setColor(11184810);
          if(data != null){
            if(data.material == 1){
              pGraphics.setColor(this.accentColor);
              pGraphics.fillPolygon(xs, ys);
              pGraphics.setColor(this.shadowColor);
              pGraphics.drawPolygon(xs, ys);
            }  else if(data.material == 3){
              pGraphics.setColor(this.dangerColor);
              pGraphics.fillPolygon(xs, ys);
              pGraphics.setColor(this.highlightColor);
              pGraphics.drawPolygon(xs, ys);
            }  else if(data.material == 4){
              pGraphics.setColor(this.shotColor);
              pGraphics.fillPolygon(xs, ys);
              pGraphics.setColor(0);
              pGraphics.drawPolygon(xs, ys);
              // The player's cannon gets a sprite at (cannonX, cannonY): the small one when zoomed
              // out if it exists, otherwise the full one, otherwise the gunner with two wheels.
              if(body == this.canon){
                pGraphics.setColor(16777215);
                int x = this.toScreen(this.cannonX) - (this.cameraX >> 4);
                int y = this.toScreen(this.cannonY) - this.getSceneOffsetY();
                if(!this.zoomed && GameResources.cannonSpriteSmall != null){
                  GameResources.cannonSpriteSmall.setPosition(x, y);
                  GameResources.cannonSpriteSmall.paint(pGraphics);
                }  else if(GameResources.cannonSprite != null){
                  GameResources.cannonSprite.setPosition(x, y);
                  GameResources.cannonSprite.paint(pGraphics);
                }  else  {
                  // idle countdown, then a short blink animation
                  if(this.levelHeight > 0){
                    this.levelHeight--;
                    if(this.levelHeight <= 0){
                      this.bonusOffset = 0;
                    }
                    GameResources.gunner.setFrame(0);
                  }  else  {
                    GameResources.gunner.setFrame(2 - Math.abs(this.bonusOffset - 14) / 5);
                    if(this.bonusOffset < 28){
                      this.bonusOffset++;
                    }  else  {
                      this.resetIdleTimer();
                    }
                  }
                  GameResources.gunner.setPosition(x, y);
                  GameResources.gunner.paint(pGraphics);
                  // Both wheels cycle frames 0 to 2 with the clock.
                  GameResources.rearWheel.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
                  GameResources.rearWheel.setPosition(x - this.gunOffsetY, y + GameResources.gunner.getHeight() + this.canonOffsetX);
                  GameResources.rearWheel.paint(pGraphics);
                  GameResources.wheel.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
                  GameResources.wheel.setPosition(x, y + GameResources.gunner.getHeight());
                  GameResources.wheel.paint(pGraphics);
                }
              }
            }  else  {
              pGraphics.setColor(this.gunColor);
              pGraphics.fillPolygon(xs, ys);
              pGraphics.setColor(this.fillColor);
              pGraphics.drawPolygon(xs, ys);
            }
          }
        }
      }
    }
    // Filled after the bodies, so anything drawn below groundY is covered by this band and the
    // ground layer.
    pGraphics.setColor(this.skyColor);
    pGraphics.fillRect(0, this.groundY - this.getSceneOffsetY(), pGraphics.getWidth(), pGraphics.getHeight());
    GameResources.groundLayer.paintAt(pGraphics, -(this.cameraX >> 4) - this.groundOffset, this.decorsFront - this.getSceneOffsetY());
    GameResources.worldEnd.setPosition((this.toScreen(this.worldWidth) >> 4) - (this.cameraX >> 4) + pGraphics.getWidth(), this.groundY - this.getSceneOffsetY());
    GameResources.worldEnd.paint(pGraphics);
    // power bar
    int barWidth = (this.power << 8) / 15000 * GameResources.screenWidth >> 8;
    int barY = this.progressImage3.getHeight();
    int barHeight = this.progressBarHeight;
    int halfHeight = barHeight / 2;
    int tickStep = GameResources.screenWidth / 10;
    pGraphics.setColor(16730368);
    pGraphics.fillRect(0, barY, barWidth, halfHeight);
    pGraphics.setColor(11353344);
    pGraphics.fillRect(0, barY + halfHeight, barWidth, halfHeight);
    pGraphics.setColor(2232592);
    for(int x = 0; x < GameResources.screenWidth; x += tickStep){
      pGraphics.drawLine(x, barY, x, barY + barHeight);
    }
    pGraphics.getNative().setStrokeStyle(1);
    pGraphics.drawLine(0, barY + barHeight, GameResources.screenWidth, barY + barHeight);
    pGraphics.getNative().setStrokeStyle(0);
    // arrows pointing at off-screen enemies
    for(int i = this.enemies2.size() - 1; i >= 0; i--){
      a.a.a.b_2 enemy = (a.a.a.b_2) this.enemies2.elementAt(i);
      if(!this.isVisible(pGraphics, enemy)){
        boolean left = false;
        boolean right = false;
        boolean above = false;
        boolean below = false;
        int x = this.toScreen(enemy.h().g()) - (this.cameraX >> 4);
        int y = this.toScreen(enemy.h().h()) - this.getSceneOffsetY();
        int arrowX = x;
        int arrowY = y;
        // Each axis is clamped to the screen edge (the top edge to 20), and the triangle points
        // outward toward the enemy, diagonally when both axes are out.
        if(x < 0){
          arrowX = 0;
          left = true;
        }
        if(x > GameResources.screenWidth){
          arrowX = pGraphics.getWidth();
          right = true;
        }
        if(y < 0){
          arrowY = 20;
          above = true;
        }
        if(y > GameResources.screenHeight){
          arrowY = GameResources.screenHeight;
          below = true;
        }
        pGraphics.setColor(16711680);
        if(left){
          if(above){
            pGraphics.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 8, arrowY + 8);
          }  else if(below){
            pGraphics.fillTriangle(arrowX, arrowY, arrowX, arrowY - 8, arrowX + 8, arrowY);
          }  else  {
            pGraphics.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY - 8, arrowX + 8, arrowY + 8);
          }
        }  else if(right){
          if(above){
            pGraphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 8, arrowX - 8, arrowY);
          }  else if(below){
            pGraphics.fillTriangle(arrowX, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY);
          }  else  {
            pGraphics.fillTriangle(arrowX - 8, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY + 8);
          }
        }  else if(above){
          pGraphics.fillTriangle(arrowX - 8, arrowY + 8, arrowX, arrowY, arrowX + 8, arrowY + 8);
        }  else if(below){
          pGraphics.fillTriangle(arrowX - 8, arrowY - 8, arrowX + 8, arrowY - 8, arrowX, arrowY);
        }
      }
    }
    // The score is painted straight onto the screen each frame.
    this.paintProgress(pGraphics);
    // remaining shots
    int iconWidth = GameResources.shotIcons.getWidth();
    int iconY = this.progressImage3.getHeight() + this.progressBarHeight + 2;
    int iconX = 1;
    for(int i = 0; i < this.shotsLeft.length && this.shotsLeft[i] != 0; i++){
      // Icon frame is the shot type minus 5, so type 5 shows frame 0; icons run from x 1 with a
      // 1-pixel gap.
      GameResources.shotIcons.setFrame(this.shotsLeft[i] - 5);
      GameResources.shotIcons.setPosition(iconX, iconY);
      GameResources.shotIcons.paint(pGraphics);
      iconX += iconWidth + 1;
    }
    int buttonsY = iconY + (GameResources.shotIcons.getHeight() + 1);
    // Stored for pointerPressed so touch rows match this frame's layout.
    this.gunOffsetX = buttonsY;
    if(this.state2 == 3 && MyApplication.touchEnabled){
      // Touch button frames show limits: the first shows 1 at angle -60 and the third 3 at -13;
      // the middle blinks 4/5 while the current shot has type 6 to 18, shows 5 for other shots,
      // and otherwise 5 while a shot body exists, else 4.
      GameResources.touchButtons.setFrame(this.cannonAngle > -60 ? 0 : 1);
      GameResources.touchButtons.setPosition(1, buttonsY);
      GameResources.touchButtons.paint(pGraphics);
      int buttonX = 1 + (GameResources.touchButtons.getWidth() + 1);
      if(this.aimAngle != null){
        BodyData data = (BodyData) this.bodyData.get(this.aimAngle);
        if(data.type >= 6 && data.type <= 18){
          GameResources.touchButtons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
        }  else  {
          GameResources.touchButtons.setFrame(5);
        }
      }  else  {
        GameResources.touchButtons.setFrame(this.isShotActive() ? 5 : 4);
      }
      GameResources.touchButtons.setPosition(buttonX, buttonsY);
      GameResources.touchButtons.paint(pGraphics);
      int nextButtonX = buttonX + (GameResources.touchButtons.getWidth() + 1);
      GameResources.touchButtons.setFrame(this.cannonAngle < -13 ? 2 : 3);
      GameResources.touchButtons.setPosition(nextButtonX, buttonsY);
      GameResources.touchButtons.paint(pGraphics);
    }
    if(this.state2 != 3){
      return;
    }
    int controlWidth = GameResources.controlButtons.getWidth();
    int controlHeight = GameResources.controlButtons.getHeight();
    int centerX = GameResources.centerX;
    int controlY = GameResources.screenHeight - controlHeight;
    if(this.state2 != 3){
      return;
    }
    pGraphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    // Follow button (frame 2) sits left of centerX and zoom (frame 5) right of it, with key hints
    // under them on key devices and scroll arrows outside them on touch, matching the regions
    // pointerPressed tests.
    GameResources.controlButtons.setFrame(2);
    GameResources.controlButtons.setPosition(centerX - controlWidth, controlY);
    GameResources.controlButtons.paint(pGraphics);
    GameResources.controlButtons.setFrame(5);
    GameResources.controlButtons.setPosition(centerX, controlY);
    GameResources.controlButtons.paint(pGraphics);
    if(!MyApplication.touchEnabled){
      GameResources.keyHints.setFrame(10);
      GameResources.keyHints.setPosition(centerX - controlWidth, controlY + controlHeight - GameResources.keyHints.getHeight());
      GameResources.keyHints.paint(pGraphics);
      GameResources.keyHints.setFrame(11);
      GameResources.keyHints.setPosition(centerX, controlY + controlHeight - GameResources.keyHints.getHeight());
      GameResources.keyHints.paint(pGraphics);
    }
    if(MyApplication.touchEnabled){
      GameResources.scrollArrows.setPosition(centerX - controlWidth * 2, controlY);
      GameResources.scrollArrows.setMirrored(false);
      GameResources.scrollArrows.paint(pGraphics);
      GameResources.scrollArrows.setPosition(centerX + controlWidth, controlY);
      GameResources.scrollArrows.setMirrored(true);
      GameResources.scrollArrows.paint(pGraphics);
    }
  }
  
  
  public final void pointerPressed(int pX, int pY){
    if(Transition.active != 0){
      return;
    }
    GameAction input = GameCanvas2.getInstance().getManagers().getInput();
    switch(this.state2){
      case 2:
      case 8:
      case 10: {
        // In state 8 a tap with menuHeight false on a touch device rebuilds the instructions and
        // stops; states 2 and 10 check the left softkey; all three then check the right softkey
        // and the arrows, turned into key codes 50 and 56 that update polls for scrolling.
        if(this.state2 != 2 && this.state2 != 10){
          if(this.state2 == 8 && !this.menuHeight && MyApplication.touchEnabled){
            this.calculateTextHeight();
            return;
          }
        }  else if(GameResources.hitLeftSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_LEFT);
          return;
        }
        if(GameResources.hitRightSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_RIGHT);
          return;
        }
        // Arrow hit area: within twice the arrow width of arrowX, and vertically from half an
        // arrow above each arrow's y to one and a half arrows below it.
        int range = GameResources.arrows.getWidth() << 1;
        if(Math.abs(pX - GameResources.arrowX) > range){
          return;
        }
        int halfHeight = GameResources.arrows.getHeight() / 2;
        if(pY >= GameResources.arrowUpY - halfHeight && pY <= GameResources.arrowUpY + halfHeight * 3){
          input.simulateKey(50);
          ((GameCanvas2) this.app2).repaint();
          return;
        }
        if(pY >= GameResources.arrowDownY - halfHeight && pY <= GameResources.arrowDownY + halfHeight * 3){
          input.simulateKey(56);
          ((GameCanvas2) this.app2).repaint();
          return;
        }
        break;
      }
      case 3: {
        if(GameResources.hitLeftSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_LEFT);
          return;
        }
        if(GameResources.hitRightSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_RIGHT);
          return;
        }
        boolean landscape = GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 1;
        // Three buttons, each touchButtons height plus 1 wide: the first sends 54 in landscape or
        // 50 in portrait, both of which keyPressed maps to leftHeld; the second sends 53 to fire;
        // the third 52 or 56, both ending in moveRight.
        if(pY >= this.gunOffsetX && pY <= this.gunOffsetX + GameResources.touchButtons.getHeight()){
          int buttonSize = GameResources.touchButtons.getHeight() + 1;
          if(pX <= buttonSize){
            input.simulateKey(landscape ? 54 : 50);
            return;
          }
          if(pX <= buttonSize * 2){
            input.simulateKey(53);
            return;
          }
          if(pX <= buttonSize * 3){
            input.simulateKey(landscape ? 52 : 56);
            return;
          }
        }
        int controlWidth = GameResources.controlButtons.getWidth();
        int controlHeight = GameResources.controlButtons.getHeight();
        int centerX = GameResources.centerX;
        // Taps above the bottom bar are ignored; the outer left region sends 50 or 52 (both
        // panUp), the inner ones toggle follow and zoom, and the outer right sends 56 or 54 (both
        // panDown).
        if(pY < GameResources.screenHeight - controlHeight){
          return;
        }
        if(pX >= centerX - controlWidth * 2 && pX < centerX - controlWidth){
          input.simulateKey(landscape ? 50 : 52);
          return;
        }
        if(pX >= centerX - controlWidth && pX < centerX){
          this.cameraFollow = !this.cameraFollow;
          return;
        }
        if(pX >= centerX && pX < centerX + controlWidth){
          this.toggleZoom();
          return;
        }
        if(pX >= centerX + controlWidth && pX < centerX + controlWidth * 2){
          input.simulateKey(landscape ? 56 : 54);
          return;
        }
        break;
      }
      case 4:
      case 9: {
        if(GameResources.hitLeftSoftkey(pX, pY)){
          ((GameCanvas2) this.app2).getManagers().getInput().simulateKey(GameAction.SOFT_LEFT);
          return;
        }
        if(GameResources.hitRightSoftkey(pX, pY)){
          ((GameCanvas2) this.app2).getManagers().getInput().simulateKey(GameAction.SOFT_RIGHT);
          return;
        }
        // Tapping item 0's rectangle activates whichever item is selected; the arrows move the
        // selection.
        if(this.menu.getItem(0).contains(pX, pY)){
          this.activateMenuItem(this.menu.getSelected());
          return;
        }
        int range = GameResources.arrows.getWidth() << 1;
        if(Math.abs(pX - GameResources.arrowX) > range){
          return;
        }
        int halfHeight = GameResources.arrows.getHeight() / 2;
        if(pY >= GameResources.arrowUpY - halfHeight && pY <= GameResources.arrowUpY + halfHeight * 3){
          this.menu.selectPrevious();
          return;
        }
        if(pY >= GameResources.arrowDownY - halfHeight && pY <= GameResources.arrowDownY + halfHeight * 3){
          this.menu.selectNext();
          return;
        }
        break;
      }
      case 5:
      case 6:
        if(GameResources.hitLeftSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_LEFT);
          return;
        }
        if(GameResources.hitRightSoftkey(pX, pY)){
          input.simulateKey(GameAction.SOFT_RIGHT);
          return;
        }
        break;
      default:
        break;
    }
  }
  
  
  /**
   * Registers the softkeys and codes 49 to 56, the codes keyPressed and update test besides game
   * actions.
   */
  public final void registerKeys(){
    GameAction input = GameCanvas2.getInstance().getManagers().getInput();
    input.registerKey(GameAction.SOFT_LEFT);
    input.registerKey(GameAction.SOFT_RIGHT);
    input.registerKey(49);
    input.registerKey(50);
    input.registerKey(51);
    input.registerKey(52);
    input.registerKey(53);
    input.registerKey(54);
    input.registerKey(55);
    input.registerKey(56);
  }
  
  
  private int toScreen(int pWorldInX){
    // Integer world-to-screen conversion that truncates: at scale3 687, world 7200 gives 4946.
    return pWorldInX * this.scale3 / 1000;
  }
  
  
  /**
   * Turns cameraY into pixels and adds corrections: landscape adds screenWidth - screenHeight, a
   * 480x360 screen adds 80, and zooming out subtracts 11.
   */
  private int getSceneOffsetY(){
    int offset = this.cameraY >> 4;
    if(GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 1){
      offset += GameResources.screenWidth - GameResources.screenHeight;
    }
    if(GameResources.screenWidth == 480 && GameResources.screenHeight == 360){
      offset += 80;
    }
    if(!this.zoomed){
      offset -= 11;
    }
    return offset;
  }
  
  
  private int getSceneOffsetYMax(){
    // Doubled when zoomed out, matching toggleZoom doubling cameraY.
    int offset = this.cameraMaxY;
    if(!this.zoomed){
      offset <<= 1;
    }
    return offset;
  }
  
  
  private void fireShot(byte pShotID, int pAoEPower, a.a.a.a.a_2 pVecPosition, a.a.a.a.a_2 pVecAcceleration){
    System.out.println(new StringBuffer().append("vecAcceleration[").append(pVecAcceleration.g()).append(", ").append(pVecAcceleration.h()).toString());
    // Builds a shape from k.a(pAoEPower / 2) with three settings, creates the body at
    // pVecPosition, hands pVecAcceleration to b(), adds it to the world and makes it the current
    // shot with BodyData type pShotID, material 2 and health 3000. Each call replaces aimAngle and
    // shotContact, so after a split only the last shot is tracked by them.
    a.a.a.k shape = a.a.a.k.a(pAoEPower / 2);
    shape.f(50);
    shape.d(60);
    shape.b(70);
    a.a.a.b_2 shot = new a.a.a.b_2(pVecPosition, shape, true);
    shot.b(pVecAcceleration);
    shot.a(false);
    this.world.a(shot);
    this.aimAngle = shot;
    this.aimAngle.a(2);
    BodyData data = new BodyData(this, "Shot", pShotID, (byte) 2);
    data.health = 3000;
    this.bodyData.put(shot, data);
    this.shotContact = a.a.a.h.a(this.aimAngle, null, 4, 1, 1, 1, 1);
    this.world.b(this.shotContact);
  }
  
  
  private void explodeShot(){
    BodyData data = (BodyData) this.bodyData.get(this.aimAngle);
    if(data != null){
      data.health = -1;
    }
    // center and the body are read first because each fireShot below replaces aimAngle; the
    // original is removed after its fragments exist, and aimAngle ends null, leaving fragments to
    // invalidateShots and their lifetime.
    a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
    a.a.a.a.a_2 center = this.aimAngle.a(origin);
    a.a.a.b_2 shot = this.aimAngle;
    // scatter 20 fragments evenly around the shot
    for(int i = 0; i < 20; i++){
      a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(105414356 / 20 * i);
      a.a.a.a.a_2 velocity = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);
      velocity.a(20);
      this.fireShot((byte) 18, 20, center, rotation.a(velocity));
    }
    this.world.b(shot);
    this.bodyData.remove(shot);
    this.aimAngle = null;
  }
  
  
  private void setScale(int pNewScale){
    System.out.println(new StringBuffer().append("setScale(").append(pNewScale).append(")").toString());
    // scale3 follows baseScale; groundY and decorsFront are recomputed in screen units, and every
    // sprite that follows zoom is rescaled. The full cannon sprite scales only when there is no
    // small one, since the small one is used when zoomed out.
    this.scale3 = this.baseScale * pNewScale / 1000;
    this.groundY = this.toScreen(200);
    this.groundOffset = 100;
    this.decorsFront = this.toScreen(190);
    GameResources.soldier.setScale(pNewScale, pNewScale);
    if(GameResources.cannonSprite != null && GameResources.cannonSpriteSmall == null){
      GameResources.cannonSprite.setScale(pNewScale, pNewScale);
    }
    GameResources.dustEffect.setScale(pNewScale, pNewScale);
    GameResources.fireEffect.setScale(pNewScale, pNewScale);
    GameResources.woodDebris.setScale(pNewScale, pNewScale);
    GameResources.stoneDebris.setScale(pNewScale, pNewScale);
    GameResources.worldEnd.setScale(pNewScale, pNewScale);
    GameResources.groundLayer.setScale(pNewScale, pNewScale);
  }
  
  
  private void resetGame(){
    Log.enter(100, "ScreenGame", "resetGame()");
    int previousState = this.state2;
    // State 0 matches no case in update or paint, so neither touches the world while it is
    // rebuilt; orientation 1 is forced during loading and restored afterwards.
    this.state2 = 0;
    MyApplication.resetting = true;
    this.bonusTimer = 2000L;
    int orientation = GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation();
    this.levelScore = 0;
    this.progressDirty = true;
    this.resetIdleTimer();
    GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(1);
    this.calculateResolutionVars();
    int level = GameResources.level;
    Log.enter(100, "ScreenGame", "loadLevel()");
    ResourceLoader loader = GameCanvas2.getInstance().getManagers().getResources();
    StringBuffer buffer = new StringBuffer();
    // Level file path, e.g. stage 2 level 5 gives "/s2l5.dat".
    buffer.append("/s");
    buffer.append(GameResources.stage);
    buffer.append("l");
    buffer.append(level);
    buffer.append(".dat");
    String path = buffer.toString();
    this.enemies2.removeAllElements();
    this.world = new a.a.a.c();
    this.world.a(100);
    a.a.a.e landscape = new a.a.a.e();
    // A landscape line from (0,200) to (1000,200); setScale's groundY is toScreen(200) of the same
    // height.
    landscape.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short) 1);
    this.world.a(landscape);
    landscape.d().b(100);
    // baseWidth was just set to 220 by calculateResolutionVars, so baseScale is 687.
    this.baseScale = this.baseWidth * 1000 / 320;
    this.setScale(1000);
    this.aimAngle = null;
    System.gc();
    // player cannon
    a.a.a.k cannonShape = a.a.a.k.a(53, 25);
    cannonShape.f(1000);
    cannonShape.d(0);
    cannonShape.b(0);
    // With calculateResolutionVars' values cannonX is -12 and cannonY 114; the cannon body itself
    // sits at (26,172) with angle -45.
    this.cannonX = 0 - this.menuY;
    this.cannonY = 160 - this.buttonCenterX;
    this.cannonAngle = -45;
    a.a.a.b_2 cannonBody = new a.a.a.b_2(a.a.a.a.a_2.a(26, 172), cannonShape, true);
    cannonBody.c(false);
    cannonBody.c(this.cannonAngle);
    this.world.a(cannonBody);
    this.canon = cannonBody;
    this.bodyData.put(cannonBody, new BodyData(this, "Player canon", (byte) 2, (byte) 4));
    // Passes this screen, an a.a.a.g, to world.a; its method a(h, Object) further down is where
    // impacts become damage.
    this.world.a(this);
    // Without a level file only the landscape and cannon exist, and maxLevelScore and shotsLeft
    // keep the values from before.
    if(!ResourceLoader.exists(path)){
      System.out.println(new StringBuffer().append("loadLevel(\"").append(path).append("\") : file not found").toString());
    }  else  {
      DataReader reader = loader.open(path);
      // Layout: body count byte; per body type, material, health short, vertex count and int
      // pairs, three shape ints, dynamic and flag booleans, rotation, x and y. Then two decor
      // lists are read and discarded, the maximum score int, and ten shot bytes.
      this.bodyCount = reader.readByte();
      System.out.println(new StringBuffer().append("iDrawBodyCount: ").append(this.bodyCount).toString());
      for(int i = 0; i < this.bodyCount; i++){
        byte type = reader.readByte();
        byte material = reader.readByte();
        short health = reader.readShort();
        BodyData data = new BodyData(this, "", type, material);
        data.health = health;
        a.a.a.a.a_2[] vertices = new a.a.a.a.a_2[reader.readByte()];
        for(int j = 0; j < vertices.length; j++){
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
        this.bodyData.put(body, data);
        // Only type-4 bodies join enemies2, which drives the win check and the off-screen arrows.
        if(type == 4){
          this.enemies2.addElement(body);
        }
      }
      Log.info(100, "ScreenGame", "loading decors)");
      this.pendingDecors.removeAllElements();
      byte frontCount = reader.readByte();
      for(int i = 0; i < frontCount; i++){
        reader.readString();
        reader.readInt();
        reader.readInt();
        reader.readBoolean();
      }
      this.backDecors.removeAllElements();
      byte backCount = reader.readByte();
      for(int i = 0; i < backCount; i++){
        reader.readString();
        reader.readInt();
        reader.readInt();
        reader.readBoolean();
      }
      this.maxLevelScore = reader.readInt();
      System.out.println(new StringBuffer().append("iMaxLevelScore: ").append(this.maxLevelScore).toString());
      // Filled from index 9 down to 0, so the last byte read becomes the first shot.
      for(int i = this.shotsLeft.length - 1; i >= 0; i--){
        this.shotsLeft[i] = reader.readByte();
        System.out.println(new StringBuffer().append("abLevelShots[").append(i).append("]: ").append(this.shotsLeft[i]).toString());
      }
      reader.close();
      System.gc();
      Log.exit(100, "ScreenGame", "loadLevel()");
    }
    // Runs after all bodies exist so every enemy gets its object.
    this.createContactsForEnemies();
    GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(orientation);
    this.calculateResolutionVars();
    this.cameraX = this.cameraMinX;
    this.cameraY = this.cameraMaxY;
    this.firing = false;
    this.leftHeld = false;
    this.moveRight = false;
    this.panUp = false;
    this.panDown = false;
    this.power = 0;
    // Keeps a zoomed-out view across restarts: the scale was reset to 1000 above, so zoomed is set
    // true and toggled back out.
    if(!this.zoomed){
      this.zoomed = true;
      this.toggleZoom();
    }
    MyApplication.resetting = false;
    this.progressDirty = true;
    this.updateProgressImage(false);
    // Restores the state that was running before the reset.
    this.state2 = previousState;
    Log.exit(100, "ScreenGame", "resetGame()");
  }
  
  
  private void resetIdleTimer(){
    // Countdown of random(5) * 20 + 70 paints, e.g. 2 gives 110.
    this.levelHeight = MathUtil.random(5) * 20 + 70;
  }
  
  
  private void calculateResolutionVars(){
    Log.enter(100, "ScreenGame", "calculateResolutionVars()");
    GameResources.updateLayout();
    int height = GameResources.screenHeight;
    // In orientation 1 the width serves as height, since the screen is turned.
    if(GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 1){
      height = GameResources.screenWidth;
    }
    this.menuY = 12;
    this.buttonCenterX = 46;
    this.gunOffsetY = 10;
    this.canonOffsetX = 3;
    this.progressBarOffset = 5;
    this.currentShot = 3;
    this.marginX = 5;
    this.marginY = 3;
    this.progressBarHeight = 4;
    this.baseWidth = 220;
    this.cameraMinX = -256;
    // + binds before <<, so this is -((58 + height - 220) << 4): height 320 gives -2528, an offset
    // of -158 pixels, and cameraY is reset to it.
    this.cameraMaxY = -(58 + (height - 220) << 4);
    this.cameraY = this.cameraMaxY;
    Log.info(100, "ScreenGame", new StringBuffer().append("iSceneOffsetYMax = ").append(this.cameraMaxY >> 4).toString());
    Log.exit(100, "ScreenGame", "calculateResolutionVars()");
  }
  
  
  private void updateProgressImage(boolean pForceUpdate){
    // Redraws only while progressDirty is set; the image is created on first use, screenWidth wide
    // and as tall as scoreBar.
    if(!this.progressDirty){
      return;
    }
    Log.enter(100, "ScreenGame", "updateProgressImage()");
    if(this.progressImage3 == null){
      this.progressImage3 = new Image(GameResources.screenWidth, GameResources.scoreBar.getHeight());
    }
    System.out.println("updateProgressImage()");
    this.paintProgress(this.progressImage3.getGraphics());
    this.progressDirty = false;
    Log.exit(100, "ScreenGame", "updateProgressImage()");
  }
  
  
  private void paintProgress(Graphics2 pGraphics){
    pGraphics.setClip(0, 0, pGraphics.getWidth(), pGraphics.getHeight());
    pGraphics.setColor(2955297);
    pGraphics.fillRect(0, 0, pGraphics.getWidth(), GameResources.scoreBar.getHeight());
    StringBuffer buffer = new StringBuffer();
    // The score is zero-padded to six digits, 4321 becoming "004321", and right-aligned with
    // marginX, shifted further left by the control button width in landscape.
    buffer.append(this.levelScore);
    while(buffer.length() < 6){
      buffer.insert(0, '0');
    }
    int textWidth = ScreenManager.getTextWidth(buffer.toString());
    if(GameCanvas2.getInstance().getManagers().getDisplayManager().getOrientation() == 1){
      textWidth += GameResources.controlButtons.getWidth();
    }
    ScreenManager.drawText(pGraphics, pGraphics.getWidth() - textWidth - this.marginX, this.marginY, buffer.toString());
    int starX = this.progressBarOffset;
    int starY = this.currentShot;
    int stars;
    // Same clamping as the save path in update, except 0 stays 0 here.
    if((stars = MathUtil.fraction(this.levelScore, this.maxLevelScore, 3)) < 0){
      stars = 3;
    }
    if(stars > 3){
      stars = 3;
    }
    for(int i = 0; i < stars; i++){
      GameResources.star.paintAt(pGraphics, starX, starY);
      starX += GameResources.star.getFrameWidth();
    }
  }
  
  
  /**
   * Builds, per enemy, the same a.a.a.h object fireShot builds for a shot and passes each to
   * world.b.
   */
  private void createContactsForEnemies(){
    Log.enter(100, "ScreenGame", "createContactsForEnemies()");
    for(int i = this.enemies2.size() - 1; i >= 0; i--){
      a.a.a.h contact = a.a.a.h.a((a.a.a.b_2) this.enemies2.elementAt(i), null, 4, 1, 1, 1, 1);
      this.world.b(contact);
    }
    Log.exit(100, "ScreenGame", "createContactsForEnemies()");
  }
  
  
  /**
   * Returns false only when the body's extent, its position plus or minus the radius from
   * c.c(d().e()), lies wholly past one edge of the camera view.
   */
  private boolean isVisible(Graphics2 pGraphics, a.a.a.b_2 pBody){
    a.a.a.a.a_2 position = pBody.h();
    int x = this.toScreen(position.g());
    int y = this.toScreen(position.h());
    int radius = this.toScreen(a.a.a.a.c.c(pBody.d().e()));
    if(x + radius < this.cameraX >> 4){
      return false;
    }
    if(y + radius < this.getSceneOffsetY()){
      return false;
    }
    if(x - radius > (this.cameraX >> 4) + pGraphics.getWidth()){
      return false;
    }
    if(y - radius > this.getSceneOffsetY() + pGraphics.getHeight()){
      return false;
    }
    return true;
  }
  
  
  /**
   * Ignores bodies without BodyData or already dying. Hits above 600 are cut by material: 900 on
   * material 3 becomes 180 damage and 18 points. A kill sets health -1 to start the break
   * animation, clears aimAngle if it was the shot, and adds 5000 points and removes the body from
   * enemies2 for an enemy.
   */
  private void applyDamage(a.a.a.b_2 pBody, int pDamage){
    BodyData data = (BodyData) this.bodyData.get(pBody);
    if(data == null){
      return;
    }
    if(data.health < 0){
      return;
    }
    // sturdier materials absorb part of heavy hits
    if(pDamage > 600){
      switch(data.material){
        case 2:
          pDamage /= 3;
          break;
        case 3:
          pDamage /= 5;
          break;
        default:
          break;
      }
    }
    ResourceManager.vibrate(pDamage / 8);
    data.health -= pDamage;
    int points = pDamage / 10;
    if(data.health <= 0){
      data.health = -1;
      if(pBody == this.aimAngle){
        this.aimAngle = null;
      }
      pBody.c(false);
      pBody.b(false);
      if(data.type == 4){
        points += 5000;
        this.enemies2.removeElement(pBody);
      }
    }
    this.levelScore += points;
    this.progressDirty = true;
  }
  
  
  /**
   * Only the current shot reacts, and only type 8 bursts on impact.
   */
  private void onShotHit(a.a.a.b_2 pShotBody){
    if(pShotBody != this.aimAngle){
      return;
    }
    BodyData data = (BodyData) this.bodyData.get(pShotBody);
    if(data == null){
      return;
    }
    if(data.type == 8){
      this.explodeShot();
    }
  }
  
  
  /**
   * Skips contacts involving the cannon or with impulse c.c(i()) below 500; one body's
   * c.c(i().d()) must be at least 12. Both bodies then take the full impulse as damage, reduced by
   * material in applyDamage, before either is checked as the current shot.
   */
  public final void a(a.a.a.h pContact, Object pEvent){
    a.a.a.d event = (a.a.a.d) pEvent;
    a.a.a.b_2 first = event.d();
    a.a.a.b_2 second = event.e();
    int impulse;
    if(first != this.canon && second != this.canon && (impulse = a.a.a.a.c.c(event.i())) >= 500){
      a.a.a.a.a_2 firstVelocity = first.i();
      a.a.a.a.a_2 secondVelocity = second.i();
      int firstSpeed = a.a.a.a.c.c(firstVelocity.d());
      int secondSpeed = a.a.a.a.c.c(secondVelocity.d());
      if(firstSpeed >= 12 || secondSpeed >= 12){
        this.applyDamage(first, impulse);
        this.applyDamage(second, impulse);
        this.onShotHit(first);
        this.onShotHit(second);
      }
    }
  }
  
  
  public final void activateMenuItem(int pItem){
    switch(this.state2){
      case 4:
        // Pause items: 0 resumes, 1 reloads the level and resumes, 2 opens instructions, 3
        // options, 4 leaves the game through state 7.
        switch(pItem){
          case 0:
            this.nextState2 = 3;
            Transition.close(this);
            return;
          case 1:
            this.resetGame();
            this.nextState2 = 3;
            Transition.close(this);
            return;
          case 2:
            this.nextState2 = 8;
            Transition.close(this);
            return;
          case 3:
            this.nextState2 = 9;
            Transition.close(this);
            return;
          case 4:
            this.nextState2 = 7;
            Transition.close(this);
            break;
          default:
            break;
        }
        return;
      case 9:
        Log.enter(100, "ScreenMenu", new StringBuffer().append("activateOptionsMenuItem(").append(pItem).append(")").toString());
        // Even items toggle sound and start or stop music at once, odd items toggle vibration;
        // changes persist only if the left softkey saves them.
        switch(pItem % 2){
          case 0:
            Flags.soundOn = !Flags.soundOn;
            if(Flags.soundOn){
              ResourceManager.playMusic();
              break;
            }
            ResourceManager.stopMusic();
            break;
          case 1:
            Flags.vibrationOn = !Flags.vibrationOn;
            break;
          default:
            break;
        }
        ((GameCanvas2) this.app2).repaint();
        Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
        break;
      default:
        break;
    }
  }
  
  
  public final void paintMenuItem(Graphics2 pGraphics, MenuItem pMenuItemCoords, boolean pSelected){
    int margin = GameResources.arrows.getHeight() + GameResources.textBox.getHeight() / 4;
    // Text and banner states hide the scroll arrows unless the text can move; the window is drawn
    // once, with item 0.
    boolean textScreen = this.state2 == 5 || this.state2 == 6 || this.state2 == 8 || this.state2 == 2 || this.state2 == 10;
    boolean showUp = !textScreen;
    boolean showDown = !textScreen;
    if(pMenuItemCoords.index == 0){
      int frameHeight;
      // Window height is the screen minus two text boxes, at least two and a half text boxes, and
      // in states 2 and 10 at most the text height plus one box; banners use two banner heights
      // plus margin.
      if((frameHeight = GameResources.screenHeight - (GameResources.textBox.getHeight() << 1)) < GameResources.textBox.getHeight() / 2 * 5){
        frameHeight = GameResources.textBox.getHeight() / 2 * 5;
      }
      if((this.state2 == 2 || this.state2 == 10) && frameHeight > this.flashFrame + GameResources.textBox.getHeight()){
        frameHeight = this.flashFrame + GameResources.textBox.getHeight();
      }
      if(textScreen){
        if(this.state2 != 8 && this.state2 != 2 && this.state2 != 10){
          frameHeight = (GameResources.resultBanner.getHeight() << 1) + margin;
        }  else  {
          showUp = GameResources.textScroll < 0;
          showDown = GameResources.textScroll > frameHeight - GameResources.textTotalHeight;
        }
      }
      int windowHeight = frameHeight;
      if(Transition.active != 0){
        // During a transition the window grows from 2 pixels to its full height in step with
        // Transition.progress.
        windowHeight = 2 + MathUtil.interpolate(Transition.progress, Transition.duration, frameHeight - 2);
      }
      GameResources.paintWindow(pGraphics, windowHeight, Transition.active != 0, !textScreen, showUp, showDown, false, false);
    }
    // Text that fits without scrolling is clipped to the whole content area; otherwise a margin is
    // kept for the arrows.
    if(!showUp && !showDown && (this.state2 == 2 || this.state2 == 10)){
      pGraphics.setClip(0, GameResources.contentTop, GameResources.screenWidth, GameResources.contentHeight);
    }  else  {
      pGraphics.setClip(0, GameResources.contentTop + margin, GameResources.screenWidth, GameResources.contentHeight - (margin << 1));
    }
    if(this.state2 != 8 && this.state2 != 2 && this.state2 != 10){
      if(this.state2 != 5 && this.state2 != 6){
        // scroll the list so the selected item slides to the centre
        int targetY = (GameResources.screenHeight - pMenuItemCoords.height) / 2 - this.menu.getItem(this.menu.selectedIndex).y;
        int delta;
        // delta is the distance from the previous item's centred position. Moving from item 0 to 1
        // with 40-pixel items gives -40, so offsetY starts where item 0 was centred and slides to
        // targetY; from item 4 back to 0, delta 160 exceeds 40 and becomes -40, animating as a
        // single step.
        int start = delta = targetY - ((GameResources.screenHeight - pMenuItemCoords.height) / 2 - this.menu.getItem(this.menu.previousIndex).y);
        if(start < -pMenuItemCoords.height){
          delta = pMenuItemCoords.height;
        }
        if(delta > pMenuItemCoords.height){
          delta = -pMenuItemCoords.height;
        }
        pMenuItemCoords.offsetY = targetY - delta + MathUtil.interpolate(this.menu.animStep, MenuList.animSteps, delta);
        AnimatedImage buttons = GameResources.menuButtons;
        if(this.state2 == 9){
          buttons = GameResources.optionButtons;
        }
        // When the first or last item is selected, the item on the other end is drawn beyond it,
        // hinting that the selection wraps around.
        if(pMenuItemCoords.index == 0 && pSelected){
          buttons.setFrame(this.menu.itemCount - 1 << 1);
          buttons.setPosition(0 + pMenuItemCoords.x, pMenuItemCoords.getDrawY() - pMenuItemCoords.height);
          buttons.paint(pGraphics);
        }
        if(pMenuItemCoords.index == this.menu.itemCount - 1 && pSelected){
          buttons.setFrame(0);
          buttons.setPosition(0 + pMenuItemCoords.x, pMenuItemCoords.getDrawY() + pMenuItemCoords.height);
          buttons.paint(pGraphics);
        }
        // Frame is index times two, plus one when selected.
        buttons.setFrame((pMenuItemCoords.index << 1) + (pSelected ? 1 : 0));
        buttons.setPosition(0 + pMenuItemCoords.x, pMenuItemCoords.getDrawY());
        buttons.paint(pGraphics);
        if(this.state2 == 9){
          // Even options show the sound checkbox and odd ones vibration, to the right of the
          // button.
          if(pMenuItemCoords.index % 2 == 0){
            GameResources.checkBoxes.setFrame(Flags.soundOn ? 0 : 1);
          }  else  {
            GameResources.checkBoxes.setFrame(Flags.vibrationOn ? 0 : 1);
          }
          GameResources.checkBoxes.setPosition(0 + pMenuItemCoords.x + pMenuItemCoords.width, pMenuItemCoords.getDrawY());
          GameResources.checkBoxes.paint(pGraphics);
        }
        return;
      }
      // Banner frame 1 marks a win (state 5) and 0 a loss.
      GameResources.resultBanner.setFrame(this.state2 == 5 ? 1 : 0);
      GameResources.resultBanner.setPosition(0 + pMenuItemCoords.x, pMenuItemCoords.getDrawY());
      GameResources.resultBanner.paint(pGraphics);
    }
  }
  
  
  public final void onTransitionFinished(){
    int previousState = this.state2;
    // Adopts nextState2 and builds the menu or text for the new state. Coming back to the pause
    // menu from instructions or options reselects item 2 or 3, the item that opened them.
    this.state2 = this.nextState2;
    if(this.state2 == 4){
      this.releaseMenuResources2();
      switch(previousState){
        case 8:
          this.menu.setSelected(2);
          break;
        case 9:
          this.menu.setSelected(3);
          return;
        default:
          break;
      }
      return;
    }
    if(this.state2 == 10){
      this.loadDefaultLevel();
      return;
    }
    if(this.state2 == 2){
      this.loadDefaultLevelIfAny();
      return;
    }
    if(this.state2 == 9){
      this.loadCommonGameResources2();
      return;
    }
    if(this.state2 == 8){
      this.calculateTextHeight();
      return;
    }
    // Leaving the game: orientation 0 is restored, a new MenuScreen becomes active, the game
    // screen reference is dropped, music and game graphics are released, and state 0 stops further
    // work here.
    if(this.state2 == 7){
      GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
      this.calculateResolutionVars();
      MyApplication.menuScreen = new MenuScreen();
      MyApplication.menuScreen.fromGame = true;
      MyApplication.menuScreen.gameCompleted = GameResources.level == 21;
      MyApplication.activeScreen = MyApplication.menuScreen;
      MyApplication.gameScreen = null;
      ResourceManager.stopMusic();
      GameResources.freeGraphics();
      GameResources.freeSprites();
      this.state2 = 0;
    }
  }
  
  
  /**
   * Stops music and, if play was running, opens the pause menu.
   */
  public final void onPause(){
    Log.enter(0, "ScreenGame", "onPause()");
    ResourceManager.stopMusic();
    this.pauseGame(true);
    Log.exit(0, "ScreenGame", "onPause()");
  }
  
  
  /**
   * Only restarts music; a paused game stays in its pause menu.
   */
  public final void onResume(){
    Log.enter(0, "ScreenGame", "onResume()");
    ResourceManager.playMusic();
    Log.exit(0, "ScreenGame", "onResume()");
  }
  
  
  /**
   * Resets to orientation 0 and rebuilds the current state's menu or text, since their positions
   * depend on screen size; the score image is rebuilt as well.
   */
  public final void onSizeChanged(){
    GameCanvas2.getInstance().getManagers().getDisplayManager().setOrientation(0);
    this.calculateResolutionVars();
    switch(this.state2){
      case 2:
        this.loadDefaultLevelIfAny();
        break;
      case 4:
        this.releaseMenuResources2();
        break;
      case 5:
        this.loadGameSetResources2();
        break;
      case 6:
        this.releaseGameSetResources2();
        break;
      case 9:
        this.loadCommonGameResources2();
        break;
      case 10:
        this.loadDefaultLevel();
        break;
      default:
        break;
    }
    this.progressImage3 = null;
    this.progressDirty = true;
    this.updateProgressImage(false);
  }
}
