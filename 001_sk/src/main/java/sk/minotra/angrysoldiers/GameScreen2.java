/*
 * Runs one level of a cannon game on a fixed-point physics world. update drives a numbered mode
 * held in state3: it loads resources, shows text and menu panels, and while playing steps the
 * world, moves the camera and cannon, and decides win or loss. Most key and menu handlers set
 * nextState3 and close the current panel through ScreenManager; onTransitionFinished then copies
 * nextState3 into state3 and opens the matching panel. resetGame rebuilds the World and the
 * bodyInfo map from a level data file. Every body that is drawn, damaged or tested is looked up in
 * that map for its type, material and health, while onContact turns collision impulses into damage
 * and score.
 */
package sk.minotra.angrysoldiers;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import physics.engine.dynamics.Body;
import physics.engine.dynamics.Collision;
import physics.engine.dynamics.Landscape;
import physics.engine.dynamics.ScreenGame;
import physics.engine.dynamics.Shape;
import physics.engine.dynamics.Trigger;
import physics.engine.dynamics.World;
import physics.engine.dynamics.math.FixedPoint;
import physics.engine.dynamics.math.Rotation;
import physics.engine.dynamics.math.Vector2;
import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.resource.DataReader;
import simple.resource.ResourceLoader;
import app.screen.Image;
import simple.screen.MenuItem;
import app.screen.Painter;
import simple.sprite.AnimatedImage;

/**
 * Besides driving the game screen, the instance is the world's contact listener (onContact), the
 * menu's selection listener and the menu's item painter, so all three callbacks read and change
 * the same fields.
 */
public final class GameScreen2 implements ScreenGame, GameScreen, Listener, MenuItemPainter, MenuListener
{
	/**
	 * Mode read by update, keyPressed, paint and paintMenuItem. From the code: 0 idles during a
	 * reset or after leaving, 1 loads, 2 shows the level text, 3 plays, 4 is the pause menu, 5
	 * success, 6 failure, 7 leaves to the menu screen, 8 instructions, 9 options and 10 the sound
	 * prompt.
	 */
	private int state3;
	/**
	 * Mode to enter once the closing panel finishes; it is set before ScreenManager.close and
	 * applied in onTransitionFinished.
	 */
	private int nextState3;
	private MyApplication app4;
	private Menu menu = null;
	private boolean firing2;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private Random random = null;
	private Effects effects = null;
	private World world = null;
	private Body playerBody = null;
	private int bodyCount2 = 0;
	/**
	 * Snapshot of the world's body array and count, refreshed at every paintScene and after each
	 * removal; the update loops iterate this snapshot rather than asking the world.
	 */
	private Body[] bodies = null;
	/**
	 * Trigger created for the most recent shot; it is removed from the world when that shot stops
	 * being followed.
	 */
	private Trigger aimJoint = null;
	/**
	 * Maps each Body to its BodyInfo (type, material, health, fade timer); a body without an entry
	 * is drawn plainly and takes no damage.
	 */
	private Hashtable bodyInfo;
	/**
	 * Bodies of type 4 read from the level file; applyDamage removes them when destroyed, and an
	 * empty vector together with no shot in flight wins the level.
	 */
	private Vector enemies2;
	private int skyColor;
	private int groundColor;
	private int enemyFillColor = 8674374;
	private int blackColor = 0;
	private int stoneFillColor = 7894902;
	private int stoneOutlineColor = 1315860;
	private int stoneLightColor = 12763327;
	private int stoneShadeColor = 5723730;
	private int iceFillColor = 12043460;
	private int iceOutlineColor = 9674398;
	private int iceShineColor = 14478315;
	private int woodFillColor = 14717220;
	private int woodShadeColor = 12348714;
	private int woodLightColor = 16360008;
	private int woodOutlineColor = 11099395;
	/**
	 * True at scale 1000 and false at 500; toggleZoom flips it and several offsets double when it
	 * is false.
	 */
	private boolean zoomedIn = true;
	/**
	 * While true, update calls updateCameraBacktrace each frame instead of applying manual
	 * panning.
	 */
	private boolean cameraReturning = false;
	private int referenceHeight = 240;
	/**
	 * scaleBase is the layout factor from referenceHeight and scale2 the factor toScreen uses:
	 * scaleBase times the zoom factor divided by 1000.
	 */
	private int scaleBase = 1000;
	private int scale2 = 1000;
	/**
	 * Camera positions are kept in sixteenths of a pixel; every use shifts right by 4 to get
	 * pixels.
	 */
	private int cameraX2 = 0;
	private int cameraVelocityX = 0;
	private int cameraY2 = 0;
	private int cameraVelocityY = 0;
	/**
	 * Overwritten by calculateResolutionVars with -352, which is -22 pixels after the shift.
	 */
	private int cameraMinX2 = -160;
	/**
	 * Lowest allowed camera value, also in sixteenths; it is set from the screen height in
	 * calculateResolutionVars and doubled while zoomed out.
	 */
	private int cameraTop = -1760;
	private int cameraMaxX = 7200;
	private int effectsOffsetX = 7;
	private int effectsOffsetY = 3;
	private int wheelOffsetX = 8;
	private int wheelOffsetY = 3;
	private int cannonOffsetX = 10;
	private int cannonOffsetY = 30;
	private int farLayerY = 70;
	private int nearLayerY = 150;
	private int scoreMarginX = 5;
	private int scoreY = 3;
	private int powerBarHeight = 6;
	private int starsX = 5;
	private int starsY = 3;
	private Body activeShot = null;
	/**
	 * Cannon rotation in degrees, changed one step per update and kept between -60 and -13 by the
	 * update checks.
	 */
	private int cannonAngle;
	private int cannonSpriteX;
	private int cannonSpriteY;
	/**
	 * Charge built while fire is held, 250 per update up to 15000; keyReleased divides it by 100
	 * to scale the launch velocity.
	 */
	private int shotPower;
	private int levelScore;
	private int maxLevelScore = 10000;
	/**
	 * Remaining shot types in firing order; index 0 is next, and a 0 entry ends the queue for
	 * firing, drawing and the loss check.
	 */
	private byte[] levelShots = new byte[10];
	private int groundY;
	private int groundLayerOffsetX;
	private int groundLayerY;
	private Vector nearDecors = new Vector();
	private Vector farDecors = new Vector();
	/**
	 * Countdown in milliseconds, set to 2000 by resetGame, that delays both the success and the
	 * failure panel after their condition first holds.
	 */
	private long shotTimer;
	/**
	 * Cached HUD bar image; it is redrawn only when progressDirty2 is set, and nulling it forces
	 * reallocation at the current screen width.
	 */
	private Image progressImage = null;
	private boolean progressDirty2 = true;
	private Image sampleImage = null;
	private String levelText;
	private int levelTextHeight;
	private int[] triangleX = new int[3];
	private int[] triangleY = new int[3];
	private int[] polyX = new int[4];
	private int[] polyY = new int[4];
	/**
	 * Output point of splitSegment, read by paintScene right after each call.
	 */
	private int quadXs;
	private int quadYs;
	/**
	 * Gunner animation: cannonDelay counts down idle frames, and cannonFrame then runs from 0 to
	 * 28 before a new delay is drawn.
	 */
	private int cannonFrame;
	private int cannonDelay;

	public GameScreen2()
	{
		// Starting in mode 1 makes the first update call run the whole resource load and the first
		// reset.
		this.app4 = MyApplication.getInstance();
		this.state3 = 1;
	}

	private void showPauseMenu()
	{
		// Builds five centred items stacked one item height apart. Their order is the index
		// onMenuItemSelected maps: 0 resume, 1 restart, 2 instructions, 3 options, 4 back to the
		// menu.
		this.menu.clear();
		int i1 = MenuList.menuItemsSprite.getWidth();
		int j1 = MenuList.menuItemsSprite.getHeight();
		int k1 = (MenuList.screenWidth - i1) / 2;
		int l1 = (MenuList.screenHeight - j1) / 2;
		this.menu.addItem(new MenuItem("ID_RESUME", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("ID_RESTART", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("ID_INSTRUCTIONS", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("ID_OPTIONS", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("ID_MENU", k1, l1, i1, j1));
		ScreenManager.open(this);
	}

	private void showOptionsMenu()
	{
		// Four unlabelled items; paintMenuItem draws them from optionsItemsSprite, and
		// onMenuItemSelected treats even indices as the sound toggle and odd indices as the
		// vibration toggle.
		this.menu.clear();
		int i1 = MenuList.menuItemsSprite.getWidth();
		int j1 = MenuList.menuItemsSprite.getHeight();
		int k1 = (MenuList.screenWidth - i1) / 2;
		int l1 = (MenuList.screenHeight - j1) / 2;
		this.menu.addItem(new MenuItem("", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("", k1, l1, i1, j1));
		l1 += j1;
		this.menu.addItem(new MenuItem("", k1, l1, i1, j1));
		ScreenManager.open(this);
	}

	private void showSuccessMenu()
	{
		// A single item sized to the result sprite, with selection off, so paintMenuItem draws
		// just the result frame; showFailureMenu differs only in the item id.
		this.menu.clear();
		int i1 = MenuList.resultSprite.getWidth();
		int j1 = MenuList.resultSprite.getHeight();
		int k1 = (MenuList.screenWidth - i1) / 2;
		int l1 = (MenuList.screenHeight - j1) / 2;
		this.menu.addItem(new MenuItem("SUCCESS", k1, l1, i1, j1));
		this.menu.selectionEnabled = false;
		ScreenManager.open(this);
	}

	private void showFailureMenu()
	{
		this.menu.clear();
		int i1 = MenuList.resultSprite.getWidth();
		int j1 = MenuList.resultSprite.getHeight();
		int k1 = (MenuList.screenWidth - i1) / 2;
		int l1 = (MenuList.screenHeight - j1) / 2;
		this.menu.addItem(new MenuItem("FAILURE", k1, l1, i1, j1));
		this.menu.selectionEnabled = false;
		ScreenManager.open(this);
	}

	private boolean showLevelIntro()
	{
		// Returns false and opens nothing when the episode and level have no intro text; the
		// caller still enters mode 2. The text is wrapped to the panel width minus half the panel
		// height, and levelTextHeight lets paintMenuItem shrink the panel to fit it.
		this.levelText = TextRenderer.getLevelText(MenuList.episode, MenuList.level);
		if (this.levelText != null)
		{
			this.menu.clear();
			this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
			this.menu.selectionEnabled = false;
			MenuList.setText(this.levelText, MenuList.panelSprite.getWidth() - MenuList.panelSprite.getHeight() / 2);
			MenuList.textScrollY = 0;
			this.levelTextHeight = MenuList.getTextHeight();
			ScreenManager.open(this);
			return true;
		}
		return false;
	}

	private void showSoundPrompt()
	{
		// Same panel as the level intro, but filled with text 6 from TextRenderer; mode 10 then
		// waits for a soft key to choose sound on or off.
		this.menu.clear();
		this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		this.menu.selectionEnabled = false;
		MenuList.setText(TextRenderer.getText(6), MenuList.panelSprite.getWidth() - MenuList.panelSprite.getHeight() / 2);
		MenuList.textScrollY = 0;
		this.levelTextHeight = MenuList.getTextHeight();
		ScreenManager.open(this);
	}

	public final void update(long paramLong)
	{
		// Called once per frame. Mode 1 loads, the text and menu modes only drive panel
		// transitions and scrolling, and mode 3 runs the game simulation.
		switch (this.state3)
		{
		case 1:
			Log.begin(100, "ScreenGame", "updateModeLoadingRes()");
			// Stops the ResourceManager during loading and raises MyApplication.loading; each
			// loadingStep increment with a repaint advances the loading display.
			ResourceManager.stop();
			MyApplication.loading = true;
			MyApplication.loadingStep = 0;
			GameCanvas2.getInstance().requestRepaint();
			this.menu = Menu.getInstance();
			this.menu.setMenuListener((MenuListener)this);
			this.menu.setItemPainter((MenuItemPainter)this);
			MyApplication.loadingStep = 1;
			GameCanvas2.getInstance().requestRepaint();
			this.bodyInfo = new Hashtable();
			this.enemies2 = new Vector();
			MyApplication.loadingStep = 2;
			GameCanvas2.getInstance().requestRepaint();
			MenuList.loadGameResources();
			MyApplication.loadingStep = 3;
			GameCanvas2.getInstance().requestRepaint();
			MenuList.loadGameGraphics();
			MyApplication.loadingStep = 4;
			GameCanvas2.getInstance().requestRepaint();
			this.skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(7231050);
			this.groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(16447400);
			if (MenuList.episode == 2)
				this.groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(16246686);
			if (MenuList.episode == 3)
			{
				this.skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(2955577);
				this.groundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(12503769);
			}
			// the sky colour is sampled from the top pixel of the sky layer
			this.sampleImage = new Image(2, 2);
			// Drawing the layer shifted up by its height minus 2 puts its bottom two rows into the
			// 2x2 image, so pixel (0,0) comes from the layer's second-to-last row.
			MenuList.skyLayer.paint(this.sampleImage.getGraphics(), 0, -MenuList.skyLayer.getHeight() + 2);
			this.skyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(this.sampleImage.getPixel(0, 0));
			MyApplication.loadingStep = 5;
			GameCanvas2.getInstance().requestRepaint();
			this.random = new Random();
			// Seeding from the canvas clock gives a different random sequence on each load.
			this.random.setSeed(GameCanvas2.getTime());
			MyApplication.loadingStep = 6;
			GameCanvas2.getInstance().requestRepaint();
			this.effects = Effects.getInstance();
			MyApplication.loadingStep = 7;
			GameCanvas2.getInstance().requestRepaint();
			// Orientation is forced to 0 before layout so calculateResolutionVars and the first
			// HUD image use the unrotated screen size.
			GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
			calculateResolutionVars();
			this.progressImage = null;
			resetGame();
			MyApplication.loadingStep = 8;
			GameCanvas2.getInstance().requestRepaint();
			ResourceManager.start();
			// The intro may open nothing when the level has no text; mode 2 is entered either way
			// and waits for a start key.
			showLevelIntro();
			this.state3 = 2;
			MyApplication.loading = false;
			Log.end(100, "ScreenGame", "updateModeLoadingRes()");
			return;
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
			// While ScreenManager is animating a panel open or closed, only the transition
			// advances; scrolling and the game simulation wait.
			if (ScreenManager.state != 0)
			{
				ScreenManager.update();
				this.app4.requestRepaint();
				return;
			}
			// Scrolls the intro or instructions text. textScrollY stays at or below 0 and never
			// goes under textAreaHeight minus textHeight.
			if ((this.state3 == 8) || (this.state3 == 2))
			{
				GameAction input = GameCanvas2.getInstance().getDevice().getInput();
				boolean scrollUp = input.isPressed(1) || input.isPressed(50);
				boolean scrollDown = input.isPressed(6) || input.isPressed(56);
				// Scroll step in pixels: screen height divided by 120, doubled; on a 320-pixel
				// screen that is 2 << 1 = 4.
				int step = (MenuList.screenHeight / 120) << 1;
				if (scrollUp && (MenuList.textScrollY += step) > 0)
					MenuList.textScrollY = 0;
				if (scrollDown)
				{
					// When the text is shorter than its area, the down key leaves the scroll
					// unchanged and this update returns before requesting a repaint.
					if (MenuList.textAreaHeight - MenuList.textHeight > 0)
						return;
					if ((MenuList.textScrollY -= step) < MenuList.textAreaHeight - MenuList.textHeight)
						MenuList.textScrollY = MenuList.textAreaHeight - MenuList.textHeight;
				}
			}
			GameCanvas2.getInstance().requestRepaint();
			break;
		case 3:
			// Step the physics first, then drop bodies whose explosion has run out, then mark
			// shots that stopped or left the field, so the win and loss checks below see this
			// frame's state.
			this.world.step();
			removeFadedBodies();
			checkShots();
			int size;
			// Win: no enemies left and no shot body (type 5 or higher) still in the world.
			if ((size = this.enemies2.size()) == 0 && !isShotInFlight())
			{
				// The shared 2000 ms countdown lets the last explosions play before the panel
				// appears; getFrameDuration is subtracted each update.
				if (this.shotTimer > 0L)
				{
					this.shotTimer -= GameCanvas2.getInstance().getFrameDuration();
				}
				else
				{
					GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
					calculateResolutionVars();
					this.progressImage = null;
					this.progressDirty2 = true;
					updateProgressImage(false);
					// store the new top score and its star rating
					Log.begin(50, "ScreenGame", "updateTopScore()");
					Log.print(50, "ScreenGame", "iLevelScore : " + this.levelScore);
					Log.print(50, "ScreenGame", "OldScore : " + Flags.topScores[MenuList.episode - 1][MenuList.level - 1]);
					// Only a score above the stored best is written, together with a star count
					// from SoundManager.scaleRounded over maxLevelScore.
					if (this.levelScore > Flags.topScores[MenuList.episode - 1][MenuList.level - 1])
					{
						short stars;
						// The star count is clamped: a negative result or one above 3 becomes 3,
						// and 0 becomes 1, so a won level always saves between 1 and 3 stars.
						if ((stars = (short)SoundManager.scaleRounded(this.levelScore, this.maxLevelScore, 3)) < 0)
							stars = 3;
						if (stars > 3)
							stars = 3;
						if (stars == 0)
							stars = 1;
						Flags.topScores[MenuList.episode - 1][MenuList.level - 1] = this.levelScore;
						Flags.stars[MenuList.episode - 1][MenuList.level - 1] = stars;
						Flags.saveScores();
						Flags.saveSettings();
					}
					Log.end(50, "ScreenGame", "updateTopScore()");
					this.state3 = 5;
					showSuccessMenu();
				}
			}
			else if (this.levelShots[0] == 0 && size > 0 && countMovingBodies() <= 0)
			{
				if (this.shotTimer > 0L)
				{
					this.shotTimer -= GameCanvas2.getInstance().getFrameDuration();
				}
				else
				{
					GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
					calculateResolutionVars();
					this.progressImage = null;
					this.progressDirty2 = true;
					updateProgressImage(false);
					this.state3 = 6;
					showFailureMenu();
				}
			}
			this.effects.update();
			// upHeld and downHeld accelerate camera panning by 7 per update up to ±100 sixteenths;
			// with neither held, the speed decays by 5 toward 0 without overshooting.
			if (this.upHeld)
			{
				this.cameraVelocityX -= 7;
				if (this.cameraVelocityX < -100)
					this.cameraVelocityX = -100;
			}
			else if (this.downHeld)
			{
				this.cameraVelocityX += 7;
				if (this.cameraVelocityX > 100)
					this.cameraVelocityX = 100;
			}
			else if (this.cameraVelocityX < 0)
			{
				this.cameraVelocityX += 5;
				if (this.cameraVelocityX > 0)
					this.cameraVelocityX = 0;
			}
			else if (this.cameraVelocityX > 0)
			{
				this.cameraVelocityX -= 5;
				if (this.cameraVelocityX < 0)
					this.cameraVelocityX = 0;
			}
			if (this.cameraReturning)
			{
				updateCameraBacktrace();
			}
			else
			{
				this.cameraX2 += this.cameraVelocityX;
				if (this.cameraX2 < this.cameraMinX2)
					this.cameraX2 = this.cameraMinX2;
				// The right limit compares the sixteenths-based cameraX2 directly with
				// toScreen(cameraMaxX); the vertical camera is only capped at getSceneOffsetYMax.
				if (this.cameraX2 > toScreen(this.cameraMaxX))
					this.cameraX2 = toScreen(this.cameraMaxX);
				this.cameraY2 = this.cameraY2;
				if (this.cameraY2 > getSceneOffsetYMax())
					this.cameraY2 = getSceneOffsetYMax();
			}
			// leftHeld and rightHeld turn the cannon one degree per update within -60 to -13 and
			// push the angle into the physics body so its vertices, used for aiming, follow.
			if (this.leftHeld && this.cannonAngle > -60)
			{
				this.cannonAngle--;
				this.playerBody.setRotationDegrees(this.cannonAngle);
			}
			if (this.rightHeld && this.cannonAngle < -13)
			{
				this.cannonAngle++;
				this.playerBody.setRotationDegrees(this.cannonAngle);
			}
			if (this.activeShot != null)
			{
				// Follows the current shot: the camera jumps left if the shot is left of the view,
				// and keeps it at or left of the screen centre when it moves right.
				int shotX = toScreen(this.activeShot.getPosition().getX());
				if (shotX < (this.cameraX2 >> 4))
					this.cameraX2 = shotX << 4;
				int screenWidth = GameCanvas2.getInstance().getDevice().getScreen().getWidth();
				int halfWidth = screenWidth / 2;
				if (shotX > halfWidth + (this.cameraX2 >> 4))
					this.cameraX2 = shotX - screenWidth / 2 << 4;
				// Once invalidateShot marks the shot, its trigger is removed and activeShot is
				// cleared, so the camera stops following and special abilities can no longer fire.
				if (invalidateShot(this.activeShot))
				{
					if (this.aimJoint != null)
						this.world.removeTrigger(this.aimJoint);
					this.aimJoint = null;
					this.activeShot = null;
				}
			}
			// Charging only happens while fire is held, nothing is in flight and a shot remains;
			// 60 updates at 250 reach the 15000 cap exactly.
			if (this.firing2 && !isShotInFlight() && this.levelShots[0] != 0)
			{
				if (this.shotPower < 15000)
					this.shotPower += 250;
				else
					this.shotPower = 15000;
			}
			GameCanvas2.getInstance().requestRepaint();
			// Emits smoke near the cannon sprite on about one update in three, based on the canvas
			// clock.
			if (GameCanvas2.getTime() % 3L == 0L)
				this.effects.emitSmoke(this.cannonSpriteX + 5, this.cannonSpriteY + 27, 65280);
			return;
		default:
			break;
		}
	}

	private int countMovingBodies()
	{
		// Counts bodies whose velocity magnitude is at least 20 after FixedPoint.toInt; the loss
		// check waits until this is 0.
		int count = 0;
		for (int i = 0; i < this.bodyCount2; i++)
		{
			Body body = this.bodies[i];
			if (FixedPoint.toInt(body.getVelocity().magnitude()) >= 20)
				count++;
		}
		return count;
	}

	private void removeFadedBodies()
	{
		// Removes bodies whose health reached -14 or below, the end of their explosion animation,
		// and re-reads the world's count and array after each removal.
		for (int i = 0; i < this.bodyCount2; i++)
		{
			Body body = this.bodies[i];
			BodyInfo info;
			if ((info = (BodyInfo)this.bodyInfo.get(body)) != null && info.health <= -14)
			{
				this.bodyInfo.remove(body);
				this.world.removeBody(body);
				this.bodyCount2 = this.world.getBodyCount();
				this.bodies = this.world.getBodies();
			}
		}
	}

	private void checkShots()
	{
		// Checks every shot body other than the followed one (type 5 or higher, or no info) so
		// stopped or escaped fragments begin exploding too.
		for (int i = 0; i < this.bodyCount2; i++)
		{
			Body body;
			BodyInfo info;
			if ((body = this.bodies[i]) != this.activeShot && ((info = (BodyInfo)this.bodyInfo.get(body)) == null || info.type >= 5))
				invalidateShot(body);
		}
	}

	private boolean invalidateShot(Body body)
	{
		Vector2 position;
		// Returns false while the body still moves faster than 20 and is inside the field (x below
		// 1200, y at or above -200). Otherwise the first call sets health to -1, which starts the
		// explosion animation, and returns true; bodies without info or already exploding return
		// false.
		int x = (position = body.getPosition()).getX();
		int y = position.getY();
		if (FixedPoint.toInt(body.getVelocity().magnitude()) > 20 && x < 1200 && y >= -200)
			return false;
		BodyInfo info;
		if ((info = (BodyInfo)this.bodyInfo.get(body)) == null)
			return false;
		if (info.health < 0)
			return false;
		info.health = -1;
		Log.end(100, "ScreenGame", "invalidateShot() - true");
		return true;
	}

	private void updateCameraBacktrace()
	{
		// Moves the camera back toward its left limit and lowest allowed height. dx and dy are the
		// remaining distances, the larger one gives the step count, and stepX and stepY are kept
		// in tenths.
		int x = this.cameraX2;
		int minX = this.cameraMinX2;
		int y = this.cameraY2;
		int maxY = getSceneOffsetYMax();
		Log.begin(50, "ScreenGame", "updateCameraBacktraceDDA [" + x + ", " + minX + "] [ " + y + ", " + maxY + "]");
		if (x <= minX)
		{
			this.cameraX2 = minX;
			this.cameraReturning = false;
			Log.end(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
			return;
		}
		// Example: x 1000, minX -352, equal y and maxY: dx -1352 gives steps 1352 and stepX -10;
		// steps is capped to 15, accX becomes 10000 - 10*15*15 = 7750, and the camera moves to
		// 775.
		int dx = minX - x;
		int dy = maxY - y;
		int steps;
		if (Math.abs(dx) > Math.abs(dy))
			steps = Math.abs(dx);
		else
			steps = Math.abs(dy);
		if (steps == 0)
			return;
		int stepX = dx * 10 / steps;
		int stepY = dy * 10 / steps;
		int accX = x * 10;
		int accY = y * 10;
		// Step counts above 7 become 15 when above 300, otherwise steps/30 raised to at least 7,
		// so each update moves by stepX times steps squared tenths.
		if (steps > 7)
		{
			if (steps > 300)
				steps = 15;
			else
				steps /= 30;
			if (steps < 7)
				steps = 7;
		}
		for (int i = 0; i < steps; i++)
		{
			accX += stepX * steps;
			accY += stepY * steps;
		}
		int newX = accX / 10;
		int newY = accY / 10;
		Log.end(50, "ScreenGame", "updateCameraBacktraceDDA [" + newX + ", " + minX + "] [ " + newY + ", " + maxY + "]");
		// Passing either target snaps both coordinates to the targets and ends the return.
		if (newX < minX || newY > maxY)
		{
			newX = minX;
			newY = maxY;
			this.cameraReturning = false;
		}
		this.cameraX2 = newX;
		this.cameraY2 = newY;
	}

	public final void keyPressed(KeyEvent paramKeyEvent)
	{
		// Dispatches by mode. Mode 3 handles aiming, panning, zoom and fire; the panel modes
		// either pass keys to the menu or set nextState3 and close the panel.
		switch (this.state3)
		{
		case 2:
			// From the level text, the left soft key, game action 8, or key codes 53 or 100 start
			// play immediately, without a closing transition.
			if ((paramKeyEvent.keyCode == GameAction.KEY_SOFT_LEFT) || (paramKeyEvent.gameAction == 8) || (paramKeyEvent.keyCode == 53) || (paramKeyEvent.keyCode == 100))
			{
				this.state3 = 3;
				this.app4.requestRepaint();
				return;
			}
			break;
		case 3:
			System.out.println("keyPressed: " + paramKeyEvent.keyCode);
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
			{
				pauseGame(false);
				return;
			}
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_LEFT)
			{
				// The left soft key swaps the screen orientation between 0 and 1. Layout, the
				// camera height and the HUD image are rebuilt for the new size.
				if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 0)
					GameCanvas2.getInstance().getDevice().getScreen().setOrientation(1);
				else
					GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
				this.progressImage = null;
				this.progressDirty2 = true;
				calculateResolutionVars();
				updateProgressImage(false);
				return;
			}
			if (paramKeyEvent.keyCode == 35)
			{
				toggleZoom();
				return;
			}
			if (paramKeyEvent.keyCode == 42)
			{
				// Key 42 starts or cancels the camera's return to its home corner; key 35 above
				// switches zoom.
				this.cameraReturning = !this.cameraReturning;
				return;
			}
			// Orientation 1 remaps the keys: right and left turn the cannon while up and down pan;
			// in orientation 0, up and down turn it while left and right pan. Every key press
			// rewrites all four held flags.
			boolean landscape = GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1;
			boolean up = false;
			boolean down = false;
			boolean left = false;
			boolean right = false;
			if ((paramKeyEvent.gameAction == 1) || (paramKeyEvent.keyCode == 50))
				up = true;
			if ((paramKeyEvent.gameAction == 6) || (paramKeyEvent.keyCode == 56))
				down = true;
			if ((paramKeyEvent.gameAction == 2) || (paramKeyEvent.keyCode == 52))
				left = true;
			if ((paramKeyEvent.gameAction == 5) || (paramKeyEvent.keyCode == 54))
			{
				Log.print(0, "ScreenGame", "RIGHT pKey.iValue=" + paramKeyEvent.keyCode + " pKey.iGameAction=" + paramKeyEvent.gameAction);
				right = true;
			}
			this.leftHeld = landscape ? right : up;
			this.rightHeld = landscape ? left : down;
			this.upHeld = landscape ? up : left;
			this.downHeld = landscape ? down : right;
			if ((paramKeyEvent.gameAction == 8) || (paramKeyEvent.keyCode == 53))
			{
				// With no followed shot, the fire key starts charging, but only when no shot body
				// is still in the world; the launch happens in keyReleased.
				if (this.activeShot == null)
				{
					if (!isShotInFlight())
					{
						System.out.println("bFiring");
						this.firing2 = true;
					}
					return;
				}
				BodyInfo localBodyInfo;
				// With a followed shot, the fire key triggers its ability once: type 6 splits,
				// type 7 redirects and type 8 bursts. The replacement bodies have types 16, 5 and
				// 18, which have no ability.
				switch ((localBodyInfo = (BodyInfo)this.bodyInfo.get(this.activeShot)).type)
				{
				case 6:
				{
					// split into three shots fanning out
					Rotation leftRotation = Rotation.fromAngle(4392264);
					Rotation rightRotation = Rotation.fromAngle(8784529);
					// The body is removed from the world and map first; its velocity and toWorld
					// are still read from the removed object to build the replacements.
					this.world.removeBody(this.activeShot);
					this.bodyInfo.remove(this.activeShot);
					Vector2 origin = Vector2.fromInts(0, 0);
					Vector2 velocity1 = new Vector2(this.activeShot.getVelocity());
					Vector2 velocity2 = new Vector2(this.activeShot.getVelocity());
					Vector2 velocity3 = new Vector2(this.activeShot.getVelocity());
					velocity1.scale(16);
					velocity2.scale(13);
					Vector2 rotated2 = leftRotation.apply(velocity2);
					velocity3.scale(11);
					Vector2 rotated3 = rightRotation.apply(velocity3);
					// createShot makes each new body the followed shot, so after the three calls
					// the camera follows the last fragment created.
					createShot((byte)16, 14, this.activeShot.toWorld(origin), velocity1);
					createShot((byte)16, 14, this.activeShot.toWorld(origin), rotated2);
					createShot((byte)16, 14, this.activeShot.toWorld(origin), rotated3);
					break;
				}
				case 7:
				{
					Rotation rotation = Rotation.fromAngle(13176794);
					this.world.removeBody(this.activeShot);
					this.bodyInfo.remove(this.activeShot);
					Vector2 origin = Vector2.fromInts(0, 0);
					Vector2 velocity;
					(velocity = new Vector2(this.activeShot.getVelocity())).scale(30);
					Vector2 rotated = rotation.apply(velocity);
					// The redirected shot is a single type 5 body of size 20, its copied velocity
					// rotated by a fixed Rotation.
					createShot((byte)5, 20, this.activeShot.toWorld(origin), rotated);
					break;
				}
				case 8:
					explodeCluster();
					break;
				default:
					break;
				}
			}
			return;
		case 4:
			this.menu.keyPressed(paramKeyEvent);
			this.app4.requestRepaint();
			return;
		case 5:
		case 6:
			// On both result panels, the right soft key restarts the level. On failure every other
			// key goes to the menu, and on success the left soft key advances.
			System.out.println("keyPressed: " + paramKeyEvent.keyCode);
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
			{
				resetGame();
				this.nextState3 = 3;
				ScreenManager.close(this);
				return;
			}
			if (this.state3 != 5)
			{
				this.menu.keyPressed(paramKeyEvent);
				return;
			}
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_LEFT)
			{
				// Levels run from 1 to 20 per episode: incrementing to 21 leaves for the menu
				// screen, which onTransitionFinished marks as game completed.
				if (++MenuList.level == 21)
				{
					this.nextState3 = 7;
					ScreenManager.close(this);
					return;
				}
				resetGame();
				this.nextState3 = 3;
				// The next level opens on its intro text (mode 2) if it has one, otherwise
				// directly in play.
				this.levelText = TextRenderer.getLevelText(MenuList.episode, MenuList.level);
				if (this.levelText != null)
					this.nextState3 = 2;
				ScreenManager.close(this);
				return;
			}
			if (this.state3 == 5)
				this.menu.keyPressed(paramKeyEvent);
			return;
		case 8:
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
			{
				// Closing the instructions returns to the pause menu, and onTransitionFinished
				// reselects its instructions item.
				this.nextState3 = 4;
				ScreenManager.close(this);
				return;
			}
			break;
		case 9:
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_LEFT)
			{
				// In options, the left soft key saves the toggled flags; the right soft key
				// reloads the saved flags, discarding the toggles, and starts or stops the
				// ResourceManager to match the reloaded sound flag.
				Flags.saveSettings();
				this.nextState3 = 4;
				ScreenManager.close(this);
				return;
			}
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
			{
				Flags.loadSettings();
				if (Flags.soundEnabled)
				{
					if (!ResourceManager.isRunning())
						ResourceManager.start();
				}
				else if (ResourceManager.isRunning())
					ResourceManager.stop();
				this.nextState3 = 4;
				ScreenManager.close(this);
				return;
			}
			this.menu.keyPressed(paramKeyEvent);
			this.app4.requestRepaint();
			return;
		case 10:
			if ((paramKeyEvent.keyCode == GameAction.KEY_SOFT_LEFT) || (paramKeyEvent.gameAction == 8) || (paramKeyEvent.keyCode == 53) || (paramKeyEvent.keyCode == 100))
			{
				// The sound prompt sets Flags.soundEnabled from the key chosen, starting the
				// ResourceManager for yes, then returns to the pause menu.
				Flags.soundEnabled = true;
				ResourceManager.start();
				showPauseMenu();
				this.nextState3 = 4;
				ScreenManager.close(this);
				return;
			}
			if (paramKeyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
			{
				Flags.soundEnabled = false;
				showPauseMenu();
				this.nextState3 = 4;
				ScreenManager.close(this);
				return;
			}
			break;
		default:
			break;
		}
	}

	private void pauseGame(boolean paramBoolean)
	{
		// Only acts during play; it resets the orientation to 0, rebuilds the HUD for that size
		// and opens the pause menu. Both argument values lead to mode 4.
		if (this.state3 != 3)
			return;
		Log.begin(50, "ScreenGame", "pauseGame()");
		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
		calculateResolutionVars();
		this.progressImage = null;
		this.progressDirty2 = true;
		updateProgressImage(false);
		showPauseMenu();
		if (paramBoolean)
			this.state3 = 4;
		else
			this.state3 = 4;
		Log.end(50, "ScreenGame", "pauseGame()");
	}

	private void toggleZoom()
	{
		// Zooming out halves the scale and doubles cameraY2, matching the doubled limit from
		// getSceneOffsetYMax; zooming back halves it again. Zooming out may also start the camera
		// return.
		if (this.zoomedIn)
		{
			setScale(500);
			this.cameraY2 <<= 1;
			this.zoomedIn = false;
			if (this.cameraX2 << 4 > MenuList.centerX)
			{
				this.cameraReturning = true;
				return;
			}
		}
		else
		{
			setScale(1000);
			this.cameraY2 /= 2;
			this.zoomedIn = true;
		}
	}

	public final void keyReleased(KeyEvent paramKeyEvent)
	{
		// Any key release during play clears all four direction flags; releasing fire while
		// charging launches the next queued shot.
		switch (this.state3)
		{
		case 3:
			this.leftHeld = false;
			this.rightHeld = false;
			this.upHeld = false;
			this.downHeld = false;
			if ((paramKeyEvent.gameAction != 8) && (paramKeyEvent.keyCode != 53))
				break;
			// A release without a preceding charge, or while a shot is still in flight, or with an
			// empty queue, launches nothing.
			if (!this.firing2 || isShotInFlight() || this.levelShots[0] == 0)
				break;
			byte shotType = this.levelShots[0];
			// Example: shotPower 7500 gives power 75, so the barrel vector is multiplied by 75
			// times FixedPoint.toFixed(14) divided by 10.
			int power = this.shotPower / 100;
			// the barrel direction runs from the middle of the rear edge to the middle of the front edge
			Vector2[] vertices;
			int muzzleX = (vertices = this.playerBody.getWorldVertices())[2].x + (vertices[3].x - vertices[2].x) / 2;
			int muzzleY = vertices[2].y + (vertices[3].y - vertices[2].y) / 2;
			int breechX = vertices[1].x + (vertices[0].x - vertices[1].x) / 2;
			int breechY = vertices[1].y + (vertices[0].y - vertices[1].y) / 2;
			Vector2 velocity;
			(velocity = new Vector2(muzzleX, muzzleY)).subtract(new Vector2(breechX, breechY));
			// The launch direction is the barrel vector itself, so its length, set by the cannon
			// shape, also sets the base speed before the power factor.
			velocity.multiply((long)(power * FixedPoint.toFixed(14) / 10));
			// The shot appears five units right and below the muzzle midpoint, converted to whole
			// units for Vector2.fromInts.
			createShot(shotType, 20, Vector2.fromInts(FixedPoint.toInt(muzzleX) + 5, FixedPoint.toInt(muzzleY) + 5), velocity);
			// Pops the queue head by shifting the remaining entries one place left and zeroing the
			// last slot.
			this.levelShots[0] = 0;
			for (int i = 0; i < this.levelShots.length - 1; i++)
				this.levelShots[i] = this.levelShots[i + 1];
			this.levelShots[this.levelShots.length - 1] = 0;
			this.shotPower = 0;
			this.firing2 = false;
			break;
		default:
			break;
		}
	}

	private boolean isShotInFlight()
	{
		// True when any body in the snapshot has info of type 5 or higher; all shot bodies created
		// here use such types, so fragments count until they are removed.
		if (this.bodies == null)
			return false;
		for (int i = 0; i < this.bodyCount2; i++)
		{
			BodyInfo info;
			if ((this.bodies[i] != null) && ((info = (BodyInfo)this.bodyInfo.get(this.bodies[i])) != null) && (info.type >= 5))
				return true;
		}
		return false;
	}

	public final void paint(Painter paramg)
	{
		// Every mode draws the scene first; panel modes then draw the menu and text over it, and
		// the soft key frames vary by mode. Mode 0 and mode 1 draw nothing.
		switch (this.state3)
		{
		case 2:
			paintScene(paramg);
			if (this.levelText != null)
			{
				this.menu.paint(paramg);
				MenuList.paintText(paramg, true);
			}
			MenuList.paintLeftSoftkey(paramg, 3);
			return;
		case 3:
			paintScene(paramg);
			MenuList.paintRightSoftkey(paramg, 7);
			MenuList.paintLeftSoftkey(paramg, 6);
			return;
		case 4:
		case 9:
			paintScene(paramg);
			this.menu.paint(paramg);
			MenuList.paintLeftSoftkey(paramg, 0);
			if (this.state3 == 9)
			{
				MenuList.paintRightSoftkey(paramg, 2);
				return;
			}
			break;
		case 5:
			paintScene(paramg);
			this.menu.paint(paramg);
			MenuList.paintRightSoftkey(paramg, 4);
			MenuList.paintLeftSoftkey(paramg, 3);
			return;
		case 6:
			paintScene(paramg);
			this.menu.paint(paramg);
			MenuList.paintRightSoftkey(paramg, 4);
			break;
		case 8:
			paintScene(paramg);
			this.menu.paint(paramg);
			MenuList.paintText(paramg, false);
			MenuList.paintRightSoftkey(paramg, 2);
			return;
		case 10:
			paintScene(paramg);
			MenuList.paintLeftSoftkey(paramg, 0);
			MenuList.paintRightSoftkey(paramg, 1);
			this.menu.paint(paramg);
			if (ScreenManager.state == 0)
			{
				MenuList.paintText(paramg, true);
				return;
			}
			break;
		default:
			break;
		}
	}

	private void paintScene(Painter paramg)
	{
		// Draws back to front: a full-screen fill, far decors and far layer at one third of the
		// camera x, near decors and near layer at one half, then the bodies, the fill below
		// ground, the ground layer, wall, effects, power bar, arrows, HUD and soft keys.
		paramg.setColor(this.groundColor);
		paramg.fillRect(0, 0, paramg.getWidth(), paramg.getHeight());
		// Vertical parallax: the far elements also shift by a tenth of the scene offset and the
		// near ones by a twentieth; zoomOffset of 100 moves them up while zoomed out.
		int parallax = getSceneOffsetY() / 10;
		int zoomOffset = 0;
		if (!this.zoomedIn)
			zoomOffset = 100;
		for (int i = this.farDecors.size() - 1; i >= 0; i--)
		{
			AnimatedImage decor = (AnimatedImage)this.farDecors.elementAt(i);
			decor.paintAt(paramg, decor.getX() - (this.cameraX2 >> 4) / 3, decor.getY() - getSceneOffsetY() - parallax - zoomOffset);
		}
		MenuList.farLayer.paint(paramg, -(this.cameraX2 >> 4) / 3 - 100, this.farLayerY - zoomOffset - getSceneOffsetY() - parallax);
		for (int i = this.nearDecors.size() - 1; i >= 0; i--)
		{
			AnimatedImage decor = (AnimatedImage)this.nearDecors.elementAt(i);
			decor.paintAt(paramg, decor.getX() - (this.cameraX2 >> 4) / 2, decor.getY() - getSceneOffsetY() - parallax / 2 - zoomOffset);
		}
		MenuList.nearLayer.paint(paramg, -(this.cameraX2 >> 4) / 2 - 100, this.nearLayerY - SoundManager.scale(19, 20, zoomOffset) - getSceneOffsetY() - parallax / 2);
		// Refreshes the body snapshot here, so update uses the bodies present at the last paint.
		this.bodyCount2 = this.world.getBodyCount();
		this.bodies = this.world.getBodies();
		paramg.setColor(0);
		for (int i = 0; i < this.bodyCount2; i++)
		{
			Body body = this.bodies[i];
			Vector2[] vertices = body.getWorldVertices();
			BodyInfo info = (BodyInfo)this.bodyInfo.get(body);
			paramg.setColor(16777215);
			if (info != null)
			{
				// Type 18 fragments are never drawn: each paint takes 33 from their fade timer,
				// and when it runs out health becomes -14 so removeFadedBodies removes them.
				if (info.type == 18)
				{
					info.fadeTimer -= 33;
					if (info.fadeTimer <= 0)
						info.health = -14;
					continue;
				}
				if (info.health < 0)
				{
					// destroyed body: play its explosion animation
					Vector2 position = body.getPosition();
					// Destroyed bodies show an explosion whose frame is |health/2|: health -1
					// shows frame 0, -13 shows frame 6. Health drops by one per paint while
					// playing, and removal at -14 ends the animation.
					int frame = Math.abs(info.health / 2);
					int x = toScreen(position.getX()) - (this.cameraX2 >> 4) - MenuList.soldierSprite.getWidth();
					int y = toScreen(position.getY()) - getSceneOffsetY() - MenuList.soldierSprite.getHeight();
					AnimatedImage explosion = MenuList.explosionSprite;
					// Type 3 bodies pick wood or stone debris by material, fragments of types 16
					// and 18 use the blast sprite, and a missing debris sprite falls back to the
					// explosion.
					if (info.type == 3)
					{
						if (info.material == 2)
							explosion = MenuList.stoneDebrisSprite;
						if (info.material == 1)
							explosion = MenuList.woodDebrisSprite;
					}
					if (info.type == 18 || info.type == 16)
						explosion = MenuList.blastSprite;
					if (explosion == null)
						explosion = MenuList.explosionSprite;
					explosion.setPosition(x, y);
					explosion.setFrame(frame);
					explosion.paint(paramg);
					// Health only advances during play, so explosions freeze while a panel is
					// shown over the scene.
					if (this.state3 == 3)
						info.health--;
					continue;
				}
			}
			if (isVisible(paramg, body))
			{
				// A single-vertex shape is a circle whose radius is read from that vertex's y
				// value.
				if (vertices.length == 1)
				{
					int radius = toScreen(FixedPoint.toInt(body.getShape().getVertices()[0].y));
					int x = toScreen(body.getPosition().getX()) - (this.cameraX2 >> 4);
					int y = toScreen(body.getPosition().getY()) - getSceneOffsetY();
					if ((info != null) && (info.type == 4))
					{
						paramg.setColor(16777215);
						int angle = FixedPoint.toDegrees((long)body.getRotation());
						int normalized;
						if ((normalized = angle % 360) < 0)
							normalized += 360;
						// Soldier frame from the rotation in twelve 30-degree steps: -45 degrees
						// normalises to 315, and (360 - 315) / 30 gives frame 1.
						MenuList.soldierSprite.setFrame((360 - normalized) / 30);
						MenuList.soldierSprite.setPosition(x, y);
						MenuList.soldierSprite.paint(paramg);
						// A health bar appears once the soldier's health differs from 10000; the
						// red part is health/10000 of the sprite width minus two.
						if (info.health != 10000)
						{
							int barWidth = MenuList.soldierSprite.getWidth();
							int barHeight = toScreen(8);
							int barX = x - barWidth / 2;
							int barY = y - MenuList.soldierSprite.getHeight();
							paramg.setColor(0);
							paramg.fillRect(barX, barY, barWidth, barHeight);
							paramg.setColor(16711680);
							paramg.fillRect(barX + 1, barY + 1, SoundManager.scale(info.health, 10000, MenuList.soldierSprite.getWidth() - 2), barHeight - 2);
						}
					}
					else
					{
						paramg.setColor(this.stoneFillColor);
						if (info != null)
						{
							if (info.material == 1)
								paramg.setColor(this.woodFillColor);
							if (info.material == 3)
								paramg.setColor(this.iceFillColor);
							if (info.material == 4)
								paramg.setColor(this.enemyFillColor);
						}
						paramg.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
						paramg.setColor(this.stoneOutlineColor);
						if (info != null)
						{
							if (info.material == 1)
								paramg.setColor(this.woodOutlineColor);
							if (info.material == 3)
								paramg.setColor(this.iceOutlineColor);
							if (info.material == 4)
								paramg.setColor(0);
						}
						paramg.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
					}
				}
				else
				{
					// Polygons are projected vertex by vertex into screen coordinates; the fill
					// and highlight depend on material, and bodies without info are left unfilled.
					int[] xs = new int[vertices.length];
					int[] ys = new int[vertices.length];
					for (int j = 0; j < vertices.length; j++)
					{
						xs[j] = toScreen(vertices[j].getX()) - (this.cameraX2 >> 4);
						ys[j] = toScreen(vertices[j].getY()) - getSceneOffsetY();
					}
					paramg.setColor(11184810);
					if (info != null)
					{
						if (info.material == 1)
						{
							paramg.setColor(this.woodFillColor);
							paramg.fillPolygon(xs, ys);
							// Zoomed-in wood and stone blocks with at least four vertices get a
							// light band over the first quarter of edges 0-1 and 3-2 and a shade
							// band over the last quarter, found with splitSegment.
							if (this.zoomedIn && xs.length > 3)
							{
								int height = getShapeHeight(body.getShape());
								splitSegment(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4));
								this.polyX[0] = xs[0];
								this.polyY[0] = ys[0];
								this.polyX[1] = this.quadXs;
								this.polyY[1] = this.quadYs;
								splitSegment(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4));
								this.polyX[2] = this.quadXs;
								this.polyY[2] = this.quadYs;
								this.polyX[3] = xs[3];
								this.polyY[3] = ys[3];
								paramg.setColor(this.woodLightColor);
								paramg.fillPolygon(this.polyX, this.polyY);
								splitSegment(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4) * 3);
								this.polyX[0] = this.quadXs;
								this.polyY[0] = this.quadYs;
								this.polyX[1] = xs[1];
								this.polyY[1] = ys[1];
								splitSegment(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4) * 3);
								this.polyX[2] = xs[2];
								this.polyY[2] = ys[2];
								this.polyX[3] = this.quadXs;
								this.polyY[3] = this.quadYs;
								paramg.setColor(this.woodShadeColor);
								paramg.fillPolygon(this.polyX, this.polyY);
							}
							paramg.setColor(this.woodOutlineColor);
							paramg.drawPolygon(xs, ys);
						}
						else if (info.material == 3)
						{
							paramg.setColor(this.iceFillColor);
							paramg.fillPolygon(xs, ys);
							Vector2[] shapeVertices;
							// Width is taken from the unrotated shape vertices 1 and 2; the two
							// shine triangles run from one corner to the midpoints of the opposite
							// long edges.
							int width = (shapeVertices = body.getShape().getVertices())[2].getX() - shapeVertices[1].getX();
							if (this.zoomedIn && xs.length > 3)
							{
								splitSegment(xs[1], ys[1], xs[2], ys[2], width, FixedMath.toFixed(width / 2));
								this.triangleX[0] = xs[0];
								this.triangleX[1] = xs[1];
								this.triangleX[2] = this.quadXs;
								this.triangleY[0] = ys[0];
								this.triangleY[1] = ys[1];
								this.triangleY[2] = this.quadYs;
								paramg.setColor(this.iceShineColor);
								paramg.fillPolygon(this.triangleX, this.triangleY);
								splitSegment(xs[0], ys[0], xs[3], ys[3], width, FixedMath.toFixed(width / 2));
								this.triangleX[0] = xs[2];
								this.triangleX[1] = xs[3];
								this.triangleX[2] = this.quadXs;
								this.triangleY[0] = ys[2];
								this.triangleY[1] = ys[3];
								this.triangleY[2] = this.quadYs;
								paramg.setColor(this.iceShineColor);
								paramg.fillPolygon(this.triangleX, this.triangleY);
							}
							paramg.setColor(this.iceOutlineColor);
							paramg.drawPolygon(xs, ys);
						}
						else if (info.material == 4)
						{
							paramg.setColor(this.enemyFillColor);
							paramg.fillPolygon(xs, ys);
							paramg.setColor(0);
							paramg.drawPolygon(xs, ys);
							// The cannon's own body is hidden under its sprite. The zoomed-out
							// cannon image is used when present, otherwise the normal cannon
							// sprite, otherwise the animated gunner with wheels.
							if (body == this.playerBody)
							{
								paramg.setColor(16777215);
								int x = toScreen(this.cannonSpriteX) - (this.cameraX2 >> 4);
								int y = toScreen(this.cannonSpriteY) - getSceneOffsetY();
								if (!this.zoomedIn && MenuList.zoomedCannonSprite != null)
								{
									MenuList.zoomedCannonSprite.setPosition(x, y);
									MenuList.zoomedCannonSprite.paint(paramg);
								}
								else if (MenuList.cannonSprite != null)
								{
									MenuList.cannonSprite.setPosition(x, y);
									MenuList.cannonSprite.paint(paramg);
									this.effects.paint(paramg, 1, (this.cameraX2 >> 4) + this.effectsOffsetX, getSceneOffsetY() + this.effectsOffsetY);
								}
								else
								{
									// Gunner animation: a countdown of idle frames on frame 0,
									// then cannonFrame 0 to 28 gives frame 2 - |cannonFrame - 14|
									// / 5, rising from 0 to 2 at 14 and back to 0, before
									// resetGunnerDelay starts a new wait.
									if (this.cannonDelay > 0)
									{
										this.cannonDelay--;
										if (this.cannonDelay <= 0)
											this.cannonFrame = 0;
										MenuList.gunnerSprite.setFrame(0);
									}
									else
									{
										MenuList.gunnerSprite.setFrame(2 - Math.abs(this.cannonFrame - 14) / 5);
										if (this.cannonFrame < 28)
											this.cannonFrame++;
										else
											resetGunnerDelay();
									}
									MenuList.gunnerSprite.setPosition(x, y);
									MenuList.gunnerSprite.paint(paramg);
									this.effects.paint(paramg, 1, (this.cameraX2 >> 4) + this.effectsOffsetX, getSceneOffsetY() + this.effectsOffsetY);
									// Both wheels cycle frames 0 to 2 from the canvas clock,
									// changing every three ticks.
									MenuList.rearWheelSprite.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
									MenuList.rearWheelSprite.setPosition(x - this.wheelOffsetX, y + MenuList.gunnerSprite.getHeight() + this.wheelOffsetY);
									MenuList.rearWheelSprite.paint(paramg);
									MenuList.wheelSprite.setFrame((int)(GameCanvas2.getTime() % 9L) / 3);
									MenuList.wheelSprite.setPosition(x, y + MenuList.gunnerSprite.getHeight());
									MenuList.wheelSprite.paint(paramg);
								}
							}
						}
						else
						{
							paramg.setColor(this.stoneFillColor);
							paramg.fillPolygon(xs, ys);
							if (this.zoomedIn && xs.length > 3)
							{
								int height = getShapeHeight(body.getShape());
								splitSegment(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4));
								this.polyX[0] = xs[0];
								this.polyY[0] = ys[0];
								this.polyX[1] = this.quadXs;
								this.polyY[1] = this.quadYs;
								splitSegment(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4));
								this.polyX[2] = this.quadXs;
								this.polyY[2] = this.quadYs;
								this.polyX[3] = xs[3];
								this.polyY[3] = ys[3];
								paramg.setColor(this.stoneLightColor);
								paramg.fillPolygon(this.polyX, this.polyY);
								splitSegment(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4) * 3);
								this.polyX[0] = this.quadXs;
								this.polyY[0] = this.quadYs;
								this.polyX[1] = xs[1];
								this.polyY[1] = ys[1];
								splitSegment(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4) * 3);
								this.polyX[2] = xs[2];
								this.polyY[2] = ys[2];
								this.polyX[3] = this.quadXs;
								this.polyY[3] = this.quadYs;
								paramg.setColor(this.stoneShadeColor);
								paramg.fillPolygon(this.polyX, this.polyY);
							}
							paramg.setColor(this.stoneOutlineColor);
							paramg.drawPolygon(xs, ys);
						}
					}
				}
			}
		}
		// Everything from the ground line down is filled with skyColor after the bodies, covering
		// any part of them below groundY.
		paramg.setColor(this.skyColor);
		paramg.fillRect(0, this.groundY - getSceneOffsetY(), paramg.getWidth(), paramg.getHeight());
		MenuList.groundLayer.paint(paramg, -(this.cameraX2 >> 4) - this.groundLayerOffsetX, this.groundLayerY - getSceneOffsetY());
		// The wall is placed at cameraMaxX in screen units plus one screen width, moving with the
		// camera.
		int wallX = toScreen(this.cameraMaxX) >> 4;
		MenuList.wallSprite.setPosition(wallX - (this.cameraX2 >> 4) + paramg.getWidth(), this.groundY - getSceneOffsetY());
		MenuList.wallSprite.paint(paramg);
		this.effects.paint(paramg, 4, this.cameraX2 >> 4, getSceneOffsetY());
		// shot power bar below the score bar
		int powerWidth = (this.shotPower << 8) / 15000 * MenuList.screenWidth >> 8;
		int barY = this.progressImage.getHeight();
		int barHeight = this.powerBarHeight;
		int halfHeight = barHeight / 2;
		int tickStep = MenuList.screenWidth / 10;
		paramg.setColor(16730368);
		paramg.fillRect(0, barY, powerWidth, halfHeight);
		paramg.setColor(11353344);
		paramg.fillRect(0, barY + halfHeight, powerWidth, halfHeight);
		paramg.setColor(2232592);
		for (int x = 0; x < MenuList.screenWidth; x += tickStep)
			paramg.drawLine(x, barY, x, barY + barHeight);
		paramg.getGraphics().setStrokeStyle(1);
		paramg.drawLine(0, barY + barHeight, MenuList.screenWidth, barY + barHeight);
		paramg.getGraphics().setStrokeStyle(0);
		// arrows pointing to enemies outside the view
		for (int i = this.enemies2.size() - 1; i >= 0; i--)
		{
			Body enemy = (Body)this.enemies2.elementAt(i);
			if (!isVisible(paramg, enemy))
			{
				boolean left = false;
				boolean right = false;
				boolean above = false;
				boolean below = false;
				int x = toScreen(enemy.getPosition().getX()) - (this.cameraX2 >> 4);
				int y = toScreen(enemy.getPosition().getY()) - getSceneOffsetY();
				int arrowX = x;
				int arrowY = y;
				if (x < 0)
				{
					arrowX = 0;
					left = true;
				}
				if (x > MenuList.screenWidth)
				{
					arrowX = paramg.getWidth();
					right = true;
				}
				if (y < 0)
				{
					// Arrows for enemies above the view are drawn 20 pixels down.
					arrowY = 20;
					above = true;
				}
				if (y > MenuList.screenHeight)
				{
					arrowY = MenuList.screenHeight;
					below = true;
				}
				paramg.setColor(16711680);
				if (left)
				{
					if (above)
						paramg.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 8, arrowY + 8);
					else if (below)
						paramg.fillTriangle(arrowX, arrowY, arrowX, arrowY - 8, arrowX + 8, arrowY);
					else
						paramg.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY - 8, arrowX + 8, arrowY + 8);
				}
				else if (right)
				{
					if (above)
						paramg.fillTriangle(arrowX, arrowY, arrowX, arrowY + 8, arrowX - 8, arrowY);
					else if (below)
						paramg.fillTriangle(arrowX, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY);
					else
						paramg.fillTriangle(arrowX - 8, arrowY - 8, arrowX, arrowY, arrowX - 8, arrowY + 8);
				}
				else if (above)
					paramg.fillTriangle(arrowX - 8, arrowY + 8, arrowX, arrowY, arrowX + 8, arrowY + 8);
				else if (below)
					paramg.fillTriangle(arrowX - 8, arrowY - 8, arrowX + 8, arrowY - 8, arrowX, arrowY);
			}
		}
		// The HUD image is rebuilt only when dirty, then copied to the top-left; the ammo icons
		// below the power bar use frame type - 5 and stop at the first empty slot.
		updateProgressImage(false);
		this.progressImage.drawTo(paramg, 0, 0);
		int iconWidth = MenuList.ammoSprite.getWidth();
		int iconY = this.progressImage.getHeight() + this.powerBarHeight + 2;
		int iconX = 1;
		for (int i = 0; i < this.levelShots.length && this.levelShots[i] != 0; i++)
		{
			MenuList.ammoSprite.setFrame(this.levelShots[i] - 5);
			MenuList.ammoSprite.setPosition(iconX, iconY);
			MenuList.ammoSprite.paint(paramg);
			iconX += iconWidth + 1;
		}
		if (this.state3 != 3)
			return;
		// The centred soft key pair is drawn only during play, with the clip reset to the full
		// screen first.
		int softkeyWidth = MenuList.softkeySprite.getWidth();
		int softkeyHeight = MenuList.softkeySprite.getHeight();
		int softkeyX = MenuList.centerX;
		int softkeyY = MenuList.screenHeight - softkeyHeight;
		if (this.state3 != 3)
			return;
		paramg.setClip(0, 0, MenuList.screenWidth, MenuList.screenHeight);
		MenuList.softkeySprite.setFrame(2);
		MenuList.softkeySprite.setPosition(softkeyX - softkeyWidth, softkeyY);
		MenuList.softkeySprite.paint(paramg);
		MenuList.softkeySprite.setFrame(5);
		MenuList.softkeySprite.setPosition(softkeyX, softkeyY);
		MenuList.softkeySprite.paint(paramg);
		MenuList.softkeyIconSprite.setFrame(10);
		MenuList.softkeyIconSprite.setPosition(softkeyX - softkeyWidth, softkeyY + softkeyHeight - MenuList.softkeyIconSprite.getHeight());
		MenuList.softkeyIconSprite.paint(paramg);
		MenuList.softkeyIconSprite.setFrame(11);
		MenuList.softkeyIconSprite.setPosition(softkeyX, softkeyY + softkeyHeight - MenuList.softkeyIconSprite.getHeight());
		MenuList.softkeyIconSprite.paint(paramg);
	}

	public final int toScreen(int paramInt)
	{
		// Applies the zoom factor: at scale2 1000, 200 stays 200, and at 500 it becomes 100.
		// Integer division truncates toward zero.
		return paramInt * this.scale2 / 1000;
	}

	private int getSceneOffsetY()
	{
		// Vertical scene offset in pixels: the camera's sixteenths shifted down, plus (width -
		// height) per zoom factor in orientation 1, plus 80 on a 480x360 screen, plus screenHeight
		// - 335 while zoomed out.
		int offset = this.cameraY2 >> 4;
		int factor = this.zoomedIn ? 1 : 2;
		if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1)
			offset += (MenuList.screenWidth - MenuList.screenHeight) * factor;
		if ((MenuList.screenWidth == 480) && (MenuList.screenHeight == 360))
			offset += 80;
		if (!this.zoomedIn)
			offset += -15 + MenuList.screenHeight - 320;
		return offset;
	}

	private int getSceneOffsetYMax()
	{
		// Upper bound for cameraY2, doubled while zoomed out because toggleZoom doubles cameraY2
		// too.
		int maxY = this.cameraTop;
		if (!this.zoomedIn)
			maxY <<= 1;
		return maxY;
	}

	private void createShot(byte paramByte, int paramInt, Vector2 position, Vector2 velocity)
	{
		// Builds a circular shot of diameter paramInt with fixed mass, elasticity and friction,
		// makes it the followed shot in collision group 2 with health 3000, and attaches a fresh
		// trigger to it.
		System.out.println("vecAcceleration[" + velocity.getX() + ", " + velocity.getY());
		Shape shape;
		(shape = Shape.createCircle(paramInt / 2)).setMass(50);
		shape.setElasticity(60);
		shape.setFriction(70);
		Body shot;
		(shot = new Body(position, shape, true)).setVelocity(velocity);
		shot.setRotatable(false);
		this.world.addBody(shot);
		this.activeShot = shot;
		this.activeShot.setGroup(2);
		BodyInfo info;
		(info = new BodyInfo(this, "Shot", paramByte, (byte)2)).health = 3000;
		this.bodyInfo.put(shot, info);
		// The new trigger replaces the stored reference; update removes only the current trigger
		// when the followed shot ends.
		this.aimJoint = Trigger.create(this.activeShot, null, 4, 1, 1, 1, 1);
		this.world.addTrigger(this.aimJoint);
	}

	private void explodeCluster()
	{
		// The cluster shell itself is marked destroyed, then 20 type 18 fragments start at its
		// centre with the same speed at evenly spaced angles of the fixed angle step.
		BodyInfo info;
		if ((info = (BodyInfo)this.bodyInfo.get(this.activeShot)) != null)
			info.health = -1;
		Vector2 origin = Vector2.fromInts(0, 0);
		Vector2 center = this.activeShot.toWorld(origin);
		// createShot replaces activeShot with each fragment, so the shell is kept in a local to
		// remove it afterward; activeShot is cleared, and the camera stops following anything.
		Body shot = this.activeShot;
		for (int i = 0; i < 20; i++)
		{
			Rotation rotation = Rotation.fromAngle(105414356 / 20 * i);
			Vector2 velocity;
			(velocity = new Vector2(FixedPoint.toFixed(200), 0)).scale(20);
			createShot((byte)18, 20, center, rotation.apply(velocity));
		}
		this.world.removeBody(shot);
		this.bodyInfo.remove(shot);
		this.activeShot = null;
	}

	private void setScale(int paramInt)
	{
		System.out.println("setScale(" + paramInt + ")");
		// Also recomputes the ground line positions and rescales every sprite that must match the
		// world scale; the cannon sprite is only rescaled when there is no separate zoomed cannon
		// image.
		this.scale2 = this.scaleBase * paramInt / 1000;
		this.groundY = toScreen(200);
		this.groundLayerOffsetX = 100;
		this.groundLayerY = toScreen(190);
		MenuList.soldierSprite.setScale(paramInt, paramInt);
		if ((MenuList.cannonSprite != null) && (MenuList.zoomedCannonSprite == null))
			MenuList.cannonSprite.setScale(paramInt, paramInt);
		MenuList.explosionSprite.setScale(paramInt, paramInt);
		MenuList.blastSprite.setScale(paramInt, paramInt);
		MenuList.woodDebrisSprite.setScale(paramInt, paramInt);
		MenuList.stoneDebrisSprite.setScale(paramInt, paramInt);
		MenuList.wallSprite.setScale(paramInt, paramInt);
		MenuList.groundLayer.setScale(paramInt, paramInt);
	}

	private void resetGame()
	{
		// Rebuilds the level from scratch: a new World, ground, cannon and the bodies, decors,
		// maximum score and shot queue from the level file, then restores the camera, input and
		// zoom state.
		Log.begin(100, "ScreenGame", "resetGame()");
		int previousState = this.state3;
		// Mode 0 during the rebuild keeps update, paint and key handling idle; the previous mode
		// is restored at the end.
		this.state3 = 0;
		MyApplication.busy = true;
		this.shotTimer = 2000L;
		int orientation = GameCanvas2.getInstance().getDevice().getScreen().getOrientation();
		this.levelScore = 0;
		this.progressDirty2 = true;
		resetGunnerDelay();
		// The level is built with orientation 1 layout values, then the caller's orientation is
		// restored and layout is recalculated for it.
		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(1);
		calculateResolutionVars();
		int level = MenuList.level;
		Log.begin(100, "ScreenGame", "loadLevel()");
		ResourceLoader loader = GameCanvas2.getInstance().getDevice().getResources();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("/s");
		buffer.append(MenuList.episode);
		buffer.append("l");
		buffer.append(level);
		buffer.append(".dat");
		String fileName = buffer.toString();
		this.enemies2.removeAllElements();
		this.world = new World();
		this.world.setGravity(100);
		Landscape landscape;
		(landscape = new Landscape()).addSegment(Vector2.fromInts(0, 200), Vector2.fromInts(1000, 200), (short)1);
		this.world.addLandscape(landscape);
		landscape.getSurface().setFriction(100);
		this.effects.groundY = FixedMath.toFixed(195);
		this.effects.reset();
		// calculateResolutionVars sets referenceHeight to 320 just before this, making scaleBase
		// 1000 and scale2 equal to the zoom factor.
		this.scaleBase = this.referenceHeight * 1000 / 320;
		setScale(1000);
		this.activeShot = null;
		System.gc();
		Shape cannonShape;
		(cannonShape = Shape.createRectangle(45, 22)).setMass(1000);
		cannonShape.setElasticity(0);
		cannonShape.setFriction(0);
		this.cannonSpriteX = 0 - this.cannonOffsetX;
		this.cannonSpriteY = 160 - this.cannonOffsetY;
		this.cannonAngle = -45;
		Body cannon;
		(cannon = new Body(Vector2.fromInts(22, 171), cannonShape, true)).setCollidable(false);
		cannon.setRotationDegrees(this.cannonAngle);
		this.world.addBody(cannon);
		this.playerBody = cannon;
		this.bodyInfo.put(cannon, new BodyInfo(this, "Player canon", (byte)2, (byte)4));
		this.world.setContactListener(this);
		// Without the file, only the ground and cannon exist, and levelShots and maxLevelScore
		// keep the values from the previous load.
		if (!ResourceLoader.exists(fileName))
		{
			System.out.println("loadLevel(\"" + fileName + "\") : file not found");
		}
		else
		{
			DataReader reader = loader.open(fileName);
			// Body records: type and material bytes, a health short, a vertex count byte and that
			// many int pairs, fixed mass, elasticity and friction ints, dynamic and rotatable
			// flags, then rotation, x and y ints.
			this.bodyCount2 = reader.readByte();
			System.out.println("iDrawBodyCount: " + this.bodyCount2);
			for (int i = 0; i < this.bodyCount2; i++)
			{
				byte type = reader.readByte();
				byte material = reader.readByte();
				short health = reader.readShort();
				BodyInfo info;
				(info = new BodyInfo(this, "", type, material)).health = health;
				Vector2[] vertices = new Vector2[reader.readByte()];
				for (int j = 0; j < vertices.length; j++)
				{
					vertices[j] = new Vector2();
					vertices[j].x = reader.readInt();
					vertices[j].y = reader.readInt();
				}
				Shape shape;
				(shape = new Shape(vertices)).setMassFixed(reader.readInt());
				shape.setElasticityFixed(reader.readInt());
				shape.setFrictionFixed(reader.readInt());
				shape.recalculate();
				boolean dynamic = reader.readBoolean();
				boolean rotatable = reader.readBoolean();
				int rotation = reader.readInt();
				int x = reader.readInt();
				int y = reader.readInt();
				Body body;
				(body = new Body(new Vector2(x, y), shape, dynamic)).setRotation(rotation);
				body.setRotatable(rotatable);
				this.world.addBody(body);
				this.bodyInfo.put(body, info);
				// Only type 4 bodies count as enemies for the win check, the arrows and the
				// 5000-point bonus.
				if (type == 4)
					this.enemies2.addElement(body);
			}
			Log.print(100, "ScreenGame", "loading decors)");
			this.farDecors.removeAllElements();
			// Far and near decor lists each start with a count byte; every record holds an image
			// name, x, y and a mirror flag. Records whose image fails to load are read and
			// skipped.
			byte farCount = reader.readByte();
			for (int i = 0; i < farCount; i++)
			{
				Image image = MenuList.loadDecorImage(0, reader.readString());
				int x = reader.readInt();
				int y = reader.readInt();
				boolean mirrored = reader.readBoolean();
				if (image != null)
				{
					AnimatedImage decor;
					(decor = new AnimatedImage(image, 1, 1)).setReferencePixel(decor.getWidth() / 2, decor.getHeight() / 2);
					decor.setMirrored(mirrored);
					decor.setPosition(x, y);
					this.farDecors.addElement(decor);
				}
			}
			this.nearDecors.removeAllElements();
			byte nearCount = reader.readByte();
			for (int i = 0; i < nearCount; i++)
			{
				Image image = MenuList.loadDecorImage(1, reader.readString());
				int x = reader.readInt();
				int y = reader.readInt();
				boolean mirrored = reader.readBoolean();
				if (image != null)
				{
					AnimatedImage decor;
					(decor = new AnimatedImage(image, 1, 1)).setReferencePixel(decor.getWidth() / 2, decor.getHeight() / 2);
					decor.setMirrored(mirrored);
					decor.setPosition(x, y);
					this.nearDecors.addElement(decor);
				}
			}
			this.maxLevelScore = reader.readInt();
			System.out.println("iMaxLevelScore: " + this.maxLevelScore);
			// The ten shot bytes are stored last-first, so the first byte read lands in the final
			// slot and the last one read is fired first.
			for (int i = this.levelShots.length - 1; i >= 0; i--)
			{
				this.levelShots[i] = reader.readByte();
				System.out.println("abLevelShots[" + i + "]: " + this.levelShots[i]);
			}
			reader.close();
			System.gc();
			Log.end(100, "ScreenGame", "loadLevel()");
		}
		createContactsForEnemies();
		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(orientation);
		calculateResolutionVars();
		this.cameraX2 = this.cameraMinX2;
		this.cameraY2 = this.cameraTop;
		this.firing2 = false;
		this.leftHeld = false;
		this.rightHeld = false;
		this.upHeld = false;
		this.downHeld = false;
		this.shotPower = 0;
		// A level restarted while zoomed out is returned to zoomed out by toggling again, which
		// reapplies scale 500 to the rebuilt sprites and camera.
		if (!this.zoomedIn)
		{
			this.zoomedIn = true;
			toggleZoom();
		}
		MyApplication.busy = false;
		this.progressDirty2 = true;
		updateProgressImage(false);
		this.state3 = previousState;
		Log.end(100, "ScreenGame", "resetGame()");
	}

	private void resetGunnerDelay()
	{
		// Waits 70 plus 20 times SoundManager.random(5) frames before the gunner animates again.
		this.cannonDelay = SoundManager.random(5) * 20 + 70;
	}

	private void calculateResolutionVars()
	{
		// Resets all layout offsets, picks the episode's parallax heights and sets cameraTop from
		// the effective height (the width in orientation 1). It also resets cameraY2, so every
		// caller moves the camera back to its lowest allowed height.
		Log.begin(100, "ScreenGame", "calculateResolutionVars()");
		MenuList.updateScreenSize();
		int height = MenuList.screenHeight;
		if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1)
			height = MenuList.screenWidth;
		this.effectsOffsetX = 7;
		this.effectsOffsetY = 3;
		this.cannonOffsetX = 15;
		this.cannonOffsetY = 40;
		this.wheelOffsetX = 8;
		this.wheelOffsetY = 3;
		this.starsX = 5;
		this.starsY = 3;
		this.scoreMarginX = 5;
		this.scoreY = 3;
		this.powerBarHeight = 7;
		this.referenceHeight = 320;
		this.farLayerY = 70;
		this.nearLayerY = 150;
		if (MenuList.episode == 2)
		{
			this.farLayerY = 35;
			this.nearLayerY = 40;
		}
		if (MenuList.episode == 3)
		{
			this.farLayerY = 70;
			this.nearLayerY = 30;
		}
		this.cameraMinX2 = -352;
		// The shift binds after the subtraction: height 320 gives -(80 << 4) = -1280, which is -80
		// pixels after getSceneOffsetY shifts it back.
		this.cameraTop = -(height + 80 - 320 << 4);
		this.cameraY2 = this.cameraTop;
		Log.print(100, "ScreenGame", "iSceneOffsetYMax = " + (this.cameraTop >> 4));
		Log.end(100, "ScreenGame", "calculateResolutionVars()");
	}

	private void updateProgressImage(boolean paramBoolean)
	{
		// Skipped unless progressDirty2 is set; applyDamage, resets and layout changes set it.
		if (!this.progressDirty2)
			return;
		Log.begin(100, "ScreenGame", "updateProgressImage()");
		if (this.progressImage == null)
			this.progressImage = new Image(MenuList.screenWidth, MenuList.hudBarSprite.getHeight());
		System.out.println("updateProgressImage()");
		Painter localg = this.progressImage.getGraphics();
		localg.setClip(0, 0, localg.getWidth(), localg.getHeight());
		int tileWidth = MenuList.hudBarSprite.getWidth();
		// Tiles frame 1 across the full width, then overdraws the left end with frame 0 and the
		// right end with frame 2.
		MenuList.hudBarSprite.setFrame(1);
		for (int x = 0; x < MenuList.screenWidth; x += tileWidth)
		{
			MenuList.hudBarSprite.setPosition(x, 0);
			MenuList.hudBarSprite.paint(localg);
		}
		MenuList.hudBarSprite.setFrame(0);
		MenuList.hudBarSprite.setPosition(0, 0);
		MenuList.hudBarSprite.paint(localg);
		MenuList.hudBarSprite.setFrame(2);
		MenuList.hudBarSprite.setPosition(MenuList.screenWidth - tileWidth, 0);
		MenuList.hudBarSprite.paint(localg);
		StringBuffer localStringBuffer;
		(localStringBuffer = new StringBuffer()).append(this.levelScore);
		// The score is left-padded with zeros to six digits: 1234 becomes "001234". Longer scores
		// are drawn as they are.
		while (localStringBuffer.length() < 6)
			localStringBuffer.insert(0, '0');
		int textWidth = TextRenderer.stringWidth(localStringBuffer.toString());
		// In orientation 1 the score moves left by one soft key width to leave room at the right
		// edge.
		if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == 1)
			textWidth += MenuList.softkeySprite.getWidth();
		TextRenderer.drawString(localg, localg.getWidth() - textWidth - this.scoreMarginX, this.scoreY, localStringBuffer.toString());
		int starX = this.starsX;
		int starY = this.starsY;
		int stars;
		// Star count uses the same clamp as the saved score, except that 0 stays 0, so the HUD can
		// show no stars.
		if ((stars = SoundManager.scaleRounded(this.levelScore, this.maxLevelScore, 3)) < 0)
			stars = 3;
		if (stars > 3)
			stars = 3;
		for (int i = 0; i < stars; i++)
		{
			MenuList.starImage.paintAt(localg, starX, starY);
			starX += MenuList.starImage.getFrameWidth();
		}
		this.progressDirty2 = false;
		Log.end(100, "ScreenGame", "updateProgressImage()");
	}

	private void createContactsForEnemies()
	{
		Log.begin(100, "ScreenGame", "createContactsForEnemies()");
		// Attaches one trigger per enemy, built like the shot triggers.
		for (int i = this.enemies2.size() - 1; i >= 0; i--)
		{
			Body enemy = (Body)this.enemies2.elementAt(i);
			Trigger trigger = Trigger.create(enemy, null, 4, 1, 1, 1, 1);
			this.world.addTrigger(trigger);
		}
		Log.end(100, "ScreenGame", "createContactsForEnemies()");
	}

	private boolean isVisible(Painter paramg, Body body)
	{
		// Treats the body as a circle of its bounding radius in screen units and reports it
		// visible unless that circle lies wholly outside the camera's view rectangle.
		Vector2 position = body.getPosition();
		int x = toScreen(position.getX());
		int y = toScreen(position.getY());
		int radius = toScreen(FixedPoint.toInt(body.getShape().getBoundingRadius()));
		if (x + radius < this.cameraX2 >> 4)
			return false;
		if (y + radius < getSceneOffsetY())
			return false;
		if (x - radius > (this.cameraX2 >> 4) + paramg.getWidth())
			return false;
		if (y - radius > getSceneOffsetY() + paramg.getHeight())
			return false;
		return true;
	}

	// finds the point at the given fixed-point distance along a segment and stores it in quadXs/quadYs
	private void splitSegment(int x1, int y1, int x2, int y2, int length, int distance)
	{
		// For near-vertical segments (x difference below 10), the point is found by stepping along
		// y so the slope stays bounded.
		if (Math.abs(x2 - x1) < 10)
		{
			// nearly vertical: step along y
			if (y1 > y2)
			{
				int swapX = x2;
				x2 = x1;
				x1 = swapX;
				int swapY = y2;
				y2 = y1;
				y1 = swapY;
				// After swapping the endpoints so the walk runs forward, the distance is measured
				// from the other end, length minus distance, so the same point is found.
				distance = FixedMath.toFixed(length) - distance;
			}
			int dx = x2 - x1;
			int dy;
			// A zero span is replaced by 1 to avoid dividing by zero.
			if ((dy = y2 - y1) == 0)
				dy = 1;
			int slope;
			int slopeSquared = FixedMath.multiply(slope = FixedMath.toFixed(dx) / dy, slope);
			// The coordinate advances from y1 by the distance divided by
			// FixedMath.sqrt(slopeSquared + 65536); the other coordinate then follows from the
			// slope.
			this.quadYs = FixedMath.toInt((long)(FixedMath.toFixed(y1) + FixedMath.divide(distance, FixedMath.sqrt(slopeSquared + 65536))));
			this.quadXs = FixedMath.toInt((long)(slope * (this.quadYs - y1))) + x1;
			return;
		}
		if (x1 > x2)
		{
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			distance = FixedMath.toFixed(length) - distance;
		}
		// Same method along x for all other segments, with endpoints swapped so x increases.
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0)
			dx = 1;
		int slope;
		int slopeSquared = FixedMath.multiply(slope = FixedMath.toFixed(dy) / dx, slope);
		this.quadXs = FixedMath.toInt((long)(FixedMath.toFixed(x1) + FixedMath.divide(distance, FixedMath.sqrt(slopeSquared + 65536))));
		this.quadYs = FixedMath.toInt((long)(slope * (this.quadXs - x1))) + y1;
	}

	private static int getShapeHeight(Shape shape)
	{
		Vector2[] vertices;
		// Vertical extent from the unrotated shape's first two vertices, which assumes vertex 1
		// sits straight below or above vertex 0.
		return (vertices = shape.getVertices())[1].getY() - vertices[0].getY();
	}

	private void applyDamage(Body body, int damage)
	{
		BodyInfo info;
		// Ignores bodies without info and bodies already exploding, so each destruction scores its
		// bonus once.
		if ((info = (BodyInfo)this.bodyInfo.get(body)) == null)
			return;
		if (info.health < 0)
			return;
		int x = body.getPosition().getX();
		int y = body.getPosition().getY();
		// Only hits above 600 throw debris and reduce damage by material: stone takes a third and
		// ice a fifth. An impulse of 600 on stone deals 600, while 601 deals 200.
		if (damage > 600)
		{
			switch (info.material)
			{
			case 1:
				this.effects.emitDebris(x, y, this.woodFillColor);
				break;
			case 2:
				damage /= 3;
				this.effects.emitDebris(x, y, this.stoneFillColor);
				break;
			case 3:
				damage /= 5;
				this.effects.emitDebris(x, y, this.iceFillColor);
				break;
			default:
				break;
			}
		}
		// Impact strength passed to the ResourceManager is an eighth of the final damage.
		ResourceManager.playImpact(damage / 8);
		info.health -= damage;
		int points = damage / 10;
		// Points are a tenth of the damage. A body at 0 health or below becomes -1 (exploding) and
		// stops colliding and moving; an enemy adds 5000 and leaves the enemy list.
		if (info.health <= 0)
		{
			info.health = -1;
			if (body == this.activeShot)
				this.activeShot = null;
			body.setCollidable(false);
			body.setMovable(false);
			if (info.type == 4)
			{
				points += 5000;
				this.enemies2.removeElement(body);
			}
		}
		this.levelScore += points;
		this.progressDirty2 = true;
	}

	private void checkClusterShot(Body body)
	{
		// Only the followed shot can burst, and only if it is type 8.
		if (body != this.activeShot)
			return;
		BodyInfo info;
		if ((info = (BodyInfo)this.bodyInfo.get(body)) == null)
			return;
		if (info.type == 8)
			explodeCluster();
	}

	public final void onContact(Trigger trigger, Object data)
	{
		Collision collision;
		// Contacts involving the cannon are ignored. The rest need an impulse of at least 500 and
		// one body moving at speed 12 or more; then both bodies take the full impulse as damage.
		Body first = (collision = (Collision)data).getFirstBody();
		Body second = collision.getSecondBody();
		int impulse;
		if ((first != this.playerBody) && (second != this.playerBody) && ((impulse = FixedPoint.toInt(collision.getImpulse())) >= 500))
		{
			Vector2 firstVelocity = first.getVelocity();
			Vector2 secondVelocity = second.getVelocity();
			int firstSpeed = FixedPoint.toInt(firstVelocity.length());
			int secondSpeed = FixedPoint.toInt(secondVelocity.length());
			if ((firstSpeed >= 12) || (secondSpeed >= 12))
			{
				applyDamage(first, impulse);
				applyDamage(second, impulse);
				// A cluster shell bursts on its first qualifying hit, after damage has been
				// applied.
				checkClusterShot(first);
				checkClusterShot(second);
			}
		}
	}

	public final void onMenuItemSelected(int paramInt)
	{
		// Pause menu indices map to resume, restart, instructions, options and back to the menu,
		// each through nextState3 and a closing transition. Options toggle in place.
		switch (this.state3)
		{
		case 4:
			switch (paramInt)
			{
			case 0:
				this.nextState3 = 3;
				ScreenManager.close(this);
				return;
			case 1:
				resetGame();
				this.nextState3 = 3;
				ScreenManager.close(this);
				return;
			case 2:
				this.nextState3 = 8;
				ScreenManager.close(this);
				return;
			case 3:
				this.nextState3 = 9;
				ScreenManager.close(this);
				return;
			case 4:
				this.nextState3 = 7;
				ScreenManager.close(this);
				break;
			default:
				break;
			}
			return;
		case 9:
			Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + paramInt + ")");
			// Even option indices flip sound and start or stop the ResourceManager to match; odd
			// indices flip vibration. Nothing is saved until the options panel closes with the
			// left soft key.
			switch (paramInt % 2)
			{
			case 0:
				if (Flags.soundEnabled = !Flags.soundEnabled)
				{
					ResourceManager.start();
					break;
				}
				ResourceManager.stop();
				break;
			case 1:
				Flags.vibrationEnabled = !Flags.vibrationEnabled;
				break;
			default:
				break;
			}
			this.app4.requestRepaint();
			Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");
			break;
		default:
			break;
		}
	}

	public final void paintMenuItem(Painter paramg, MenuItem item, boolean selected)
	{
		// Item 0 also draws the panel behind the menu. Text modes (2, 5, 6, 8 and 10) hide the
		// selection arrows, and the intro and instructions modes show scroll arrows only where
		// more text lies.
		int margin = MenuList.headerSprite.getHeight() + MenuList.panelSprite.getHeight() / 4;
		boolean textMode = (this.state3 == 5) || (this.state3 == 6) || (this.state3 == 8) || (this.state3 == 2) || (this.state3 == 10);
		boolean scrollUp = !textMode;
		boolean scrollDown = !textMode;
		if (item.index == 0)
		{
			int panelHeight;
			// The panel is the screen height minus two panel sprites, but at least 2.5 sprite
			// heights; the intro and sound prompt shrink it to their text plus one sprite height.
			if ((panelHeight = MenuList.screenHeight - (MenuList.panelSprite.getHeight() << 1)) < MenuList.panelSprite.getHeight() / 2 * 5)
				panelHeight = MenuList.panelSprite.getHeight() / 2 * 5;
			if (((this.state3 == 2) || (this.state3 == 10)) && (panelHeight > this.levelTextHeight + MenuList.panelSprite.getHeight()))
				panelHeight = this.levelTextHeight + MenuList.panelSprite.getHeight();
			if (textMode)
			{
				if ((this.state3 != 8) && (this.state3 != 2) && (this.state3 != 10))
					panelHeight = (MenuList.resultSprite.getHeight() << 1) + margin;
				else
				{
					scrollUp = MenuList.textScrollY < 0;
					scrollDown = MenuList.textScrollY > panelHeight - MenuList.textHeight;
				}
			}
			int height = panelHeight;
			// While a transition runs, the panel grows from 2 pixels to its full height in
			// proportion to ScreenManager.counter over duration.
			if (ScreenManager.state != 0)
				height = 2 + SoundManager.scale(ScreenManager.counter, ScreenManager.duration, panelHeight - 2);
			MenuList.paintPanel(paramg, height, ScreenManager.state != 0, !textMode, scrollUp, scrollDown, false, false);
		}
		if ((!scrollUp) && (!scrollDown) && ((this.state3 == 2) || (this.state3 == 10)))
			paramg.setClip(0, MenuList.textAreaY, MenuList.screenWidth, MenuList.textAreaHeight);
		else
			paramg.setClip(0, MenuList.textAreaY + margin, MenuList.screenWidth, MenuList.textAreaHeight - (margin << 1));
		if ((this.state3 != 8) && (this.state3 != 2) && (this.state3 != 10))
		{
			if ((this.state3 != 5) && (this.state3 != 6))
			{
				// slide the items towards the selected one
				int targetY = (MenuList.screenHeight - item.getHeight()) / 2 - this.menu.getItem(this.menu.selectedIndex).baseY;
				int distance;
				if ((distance = targetY - ((MenuList.screenHeight - item.getHeight()) / 2 - this.menu.getItem(this.menu.lastIndex).baseY)) < -item.getHeight())
					distance = item.getHeight();
				if (distance > item.getHeight())
					distance = -item.getHeight();
				item.offsetY = targetY - distance + SoundManager.scale(this.menu.scrollCounter, Menu.scrollDuration, distance);
				AnimatedImage localAnimatedImage = MenuList.menuItemsSprite;
				if (this.state3 == 9)
					localAnimatedImage = MenuList.optionsItemsSprite;
				// A selected first item also shows the last item's frame above it, and a selected
				// last item shows frame 0 below it, previewing the wrap.
				if ((item.index == 0) && selected)
				{
					localAnimatedImage.setFrame(this.menu.itemCount - 1 << 1);
					localAnimatedImage.setPosition(item.getX(), item.getY() - item.getHeight());
					localAnimatedImage.paint(paramg);
				}
				if ((item.index == this.menu.itemCount - 1) && selected)
				{
					localAnimatedImage.setFrame(0);
					localAnimatedImage.setPosition(item.getX(), item.getY() + item.getHeight());
					localAnimatedImage.paint(paramg);
				}
				// Sprite frames are paired per item: index times two, plus one when selected.
				localAnimatedImage.setFrame((item.index << 1) + (selected ? 1 : 0));
				localAnimatedImage.setPosition(item.getX(), item.getY());
				localAnimatedImage.paint(paramg);
				if (this.state3 == 9)
				{
					// Checkbox frame 0 shows an enabled flag; even rows show sound and odd rows
					// vibration, matching onMenuItemSelected.
					if (item.index % 2 == 0)
						MenuList.checkboxSprite.setFrame(Flags.soundEnabled ? 0 : 1);
					else
						MenuList.checkboxSprite.setFrame(Flags.vibrationEnabled ? 0 : 1);
					MenuList.checkboxSprite.setPosition(item.getX() + item.getWidth(), item.getY());
					MenuList.checkboxSprite.paint(paramg);
				}
				return;
			}
			// The result sprite uses frame 1 for success and frame 0 for failure.
			MenuList.resultSprite.setFrame(this.state3 == 5 ? 1 : 0);
			MenuList.resultSprite.setPosition(item.getX(), item.getY());
			MenuList.resultSprite.paint(paramg);
			return;
		}
	}

	public final void onTransitionFinished()
	{
		// Applies the mode chosen before the last close and opens its panel; mode 3 opens nothing
		// and resumes play.
		int previousState = this.state3;
		this.state3 = this.nextState3;
		if (this.state3 == 4)
		{
			showPauseMenu();
			// Returning from instructions or options reselects that entry in the rebuilt pause
			// menu.
			switch (previousState)
			{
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
		}
		if (this.state3 == 10)
		{
			showSoundPrompt();
			return;
		}
		if (this.state3 == 2)
		{
			showLevelIntro();
			return;
		}
		if (this.state3 == 9)
		{
			showOptionsMenu();
			return;
		}
		if (this.state3 == 8)
		{
			this.menu.clear();
			this.menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
			this.menu.selectionEnabled = false;
			MenuList.setText(TextRenderer.getInstructionsText(), MenuList.panelSprite.getWidth() - MenuList.panelSprite.getHeight() / 2);
			MenuList.textScrollY = 0;
			ScreenManager.open(this);
			return;
		}
		if (this.state3 == 7)
		{
			// Leaving creates a fresh MenuScreen flagged as returned from the game, and as
			// completed when the level counter reached 21. It then makes that screen current,
			// stops the ResourceManager and releases the game's resources and graphics before
			// idling in mode 0.
			GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
			calculateResolutionVars();
			(MyApplication.menuScreen = new MenuScreen()).returnedFromGame = true;
			MyApplication.menuScreen.gameCompleted = (MenuList.level == 21);
			MyApplication.currentScreen = MyApplication.menuScreen;
			MyApplication.pendingScreen = null;
			ResourceManager.stop();
			MenuList.releaseGameResources();
			MenuList.releaseGameGraphics();
			this.state3 = 0;
		}
	}

	public final void onPause()
	{
		// Stops the ResourceManager and opens the pause menu, but only if the game was being
		// played.
		Log.begin(0, "ScreenGame", "onPause()");
		ResourceManager.stop();
		pauseGame(true);
		Log.end(0, "ScreenGame", "onPause()");
	}

	public final void onResume()
	{
		Log.begin(0, "ScreenGame", "onResume()");
		ResourceManager.start();
		Log.end(0, "ScreenGame", "onResume()");
	}

	public final void onSizeChanged()
	{
		// Forces orientation 0, redoes layout and reopens the current mode's panel so it is placed
		// for the new size, then rebuilds the HUD image.
		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(0);
		calculateResolutionVars();
		switch (this.state3)
		{
		case 2:
			showLevelIntro();
			break;
		case 4:
			showPauseMenu();
			break;
		case 5:
			showSuccessMenu();
			break;
		case 6:
			showFailureMenu();
			break;
		case 9:
			showOptionsMenu();
			break;
		case 10:
			showSoundPrompt();
			break;
		default:
			break;
		}
		this.progressImage = null;
		this.progressDirty2 = true;
		updateProgressImage(false);
	}
}
