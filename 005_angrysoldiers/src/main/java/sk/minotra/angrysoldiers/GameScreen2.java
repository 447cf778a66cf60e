/*
 * Runs one level of a cannon-shooting game as a screen state machine: iMode decides what update,
 * paint, handleKey, pressedLeftButton and paintItem do, and most mode changes go through a fade,
 * with the target parked in iLastMode and applied in onTransitionFinished. The first update loads
 * resources and, through resetGame and loadLevel, builds the physics world from a level file,
 * giving each body a Flags record in bodyInfo and putting kind-4 bodies into enemies. While play
 * is active, each update calls world.b(), retires finished shots, moves the camera and charges
 * power. Releasing fire launches the next queued shot, and the contact callback a turns impacts
 * into damage and score. drawScene paints the layers, bodies and HUD, and it also advances the
 * destruction and blink counters.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import framework.debug.Log;
import framework.graphics.GameGraphics;
import app.screen.Image;
import simple.input.GameAction;
import simple.input.KeyEvent;
import framework.io.DataReader;
import framework.io.ResourceLoader;
import framework.sprite.AnimatedImage;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The method a(a.a.a.h, Object) is this class's implementation for a.a.a.g, and loadLevel passes
 * this screen to world.a. The other interfaces bring screen, transition and menu callbacks here.
 */
public final class GameScreen2 implements a.a.a.g, GameScreen, TransitionListener, MenuListener, MenuItemListener {

	/**
	 * Screen states stored in iMode. Zero matches none of them, so while resetGame holds iMode at
	 * 0, and after onTransitionFinished exits, update, paint and handleKey fall through to their
	 * default cases.
	 */
	private static final int		MODE_GAME_LOADING			= 1;
	private static final int		MODE_GAME_LOADED			= 2;
	private static final int		MODE_GAME_ACTIVE			= 3;
	private static final int		MODE_PAUSED					= 4;
	private static final int		MODE_TOP_SCORE				= 5;
	private static final int		MODE_FAILED					= 6;
	private static final int		MODE_EXIT					= 7;
	private static final int		MODE_INSTRUCTIONS			= 8;
	private static final int		MODE_OPTIONS				= 9;
	private static final int		MODE_SOUND_PROMPT			= 10;

	/**
	 * iMode is the current state. iLastMode is the state to enter once the running fade-out ends,
	 * and only onTransitionFinished reads it.
	 */
	private int						iMode;
	private int						iLastMode;

	private MyApplication			app;

	private Menu					menu						= null;

	/**
	 * Indices of the pause menu items. They match the order in which createPauseMenu adds them and
	 * are the values onMenuAction switches on.
	 */
	private static final int		MENU_RESUME					= 0;
	private static final int		MENU_RESTART				= 1;
	private static final int		MENU_INSTRUCTIONS			= 2;
	private static final int		MENU_OPTIONS				= 3;
	private static final int		MENU_BACK_TO_MAIN			= 4;

	/**
	 * Input state for active play. handleKey rewrites all four direction flags from the latest key
	 * and handleKeyReleased clears them all, so only one direction acts at a time. bFiring marks
	 * that power is being charged.
	 */
	private boolean					bFiring, bLeftHeld, bRightHeld, bUpHeld, bDownHeld;

	private Random					random						= null;
	private Effects					effects						= null;

	// PHYSICS >>>

	private a.a.a.c					world						= null;

	/**
	 * Upper limit for iPower. update adds 250 per frame while fire is held, so charging from 0
	 * takes 60 frames, and the power bar and launch speed are measured against this value.
	 */
	private static final int		POWER_MAX					= 15000;

	/**
	 * The cannon body made in loadLevel. Its angle follows iAngle, and the contact callback
	 * ignores any contact that involves it.
	 */
	private a.a.a.b_2				playerBody					= null;
	/**
	 * Snapshot of world.c() and world.d(), refreshed every drawScene and after each removal in
	 * pruneShots. update, countMovingBodies and isWaitingForBodiesToLand work from the most recent
	 * snapshot.
	 */
	private int						iDrawBodyCount				= 0;
	private a.a.a.b_2[]				abDrawList					= null;

	/**
	 * Replaced by every fireShot and passed to world.b. update hands it to world.a and clears it
	 * when the followed shot is invalidated.
	 */
	private a.a.a.h					aimJoint					= null;
	/**
	 * Maps each body to its Flags record. kind 4 marks enemies, 2 the cannon, and 5 or more shots.
	 * subKind picks colours and break animations. hits is health while it is zero or more and a
	 * destruction counter once it is negative. life is used only by kind 18.
	 */
	private Hashtable				bodyInfo					= null;
	/**
	 * Kind-4 bodies still standing. applyDamage removes one when its hits reach zero, and an empty
	 * vector is the win condition in update.
	 */
	private Vector					enemies						= null;

	// PHYSICS <<<

	private int						iSkyColor, iGroundColor;
	private int						iBandColorTop				= 8674374;
	private static final int		COLOR_SCENE_TOP				= 7231050;
	private static final int		COLOR_SCENE_BOTTOM			= 16447400;
	private static final int		COLOR_FACTORY_BOTTOM		= 16246686;
	private int						iWorldIndex					= 0;

	/**
	 * Fill and outline colours for bodies by subKind in drawScene, also used for impact bursts in
	 * applyDamage.
	 */
	private int						iColorShadeB				= 7894902;
	private int						iColorDarkBlue				= 1315860;

	private int						iBandColorB					= 12763327;
	private int						iBandColorC					= 5723730;

	private int						iColorOrange				= 12043460;
	private int						iColorPlankRim				= 9674398;

	private int						iColorSand					= 14478315;
	private int						iColorLocked				= 14717220;

	private int						iColorPink					= 12348714;
	private int						iColorPeach					= 16360008;
	private int						iColorGreen					= 11099395;

	/**
	 * bViewOrtho is true at normal scale and false after toggleZoom has halved the scale.
	 * bCameraLocked hands the horizontal camera to updateCameraBacktrace instead of the scroll
	 * keys.
	 */
	private boolean					bViewOrtho					= true;
	private boolean					bCameraLocked				= false;

	private static final int		ORTHO_HEIGHT				= 320;

	/**
	 * loadLevel computes iScaleBase as iViewWidthBase * 1000 / ORTHO_HEIGHT.
	 * calculateResolutionVars sets iViewWidthBase to 320 first, so the base comes out as 1000.
	 */
	private int						iViewWidthBase				= 240;

	//
	// Math
	//

	private static final int		SCALE_GAME					= 1000;
	private static final int		ORIENTATION_PORTRAIT		= 0;
	private static final int		ORIENTATION_AUTO            = 1;

	/**
	 * The active scale in thousandths, used by scaleValue. At 1000 world units are drawn one to
	 * one, and at 500 (zoomed out) they are halved.
	 */
	private int						iScaleBase                  = SCALE_GAME;
	private int						iScale                      = SCALE_GAME;

	/**
	 * Camera offsets stored in sixteenths. Drawing uses iAccX >> 4, and getSceneOffsetY shifts
	 * iAccY the same way, so iAccX = 320 moves the scene 20 pixels. iCameraSpeedX is the change
	 * added to iAccX each frame.
	 */
	private int						iAccX						= 0;
	private int						iCameraSpeedX				= 0;
	private int						iAccY						= 0;
	private int						iCameraY					= 0;

	/**
	 * Camera bounds. iAccX is clamped between iMinSceneOffsetX and scaleValue(iMaxSceneOffsetX),
	 * and iAccY is capped by getMaxSceneOffsetY, which is derived from iMinSceneOffsetY.
	 * calculateResolutionVars overwrites both minimums.
	 */
	private int						iMinSceneOffsetX			= -160;
	private int						iMinSceneOffsetY			= -1760;
	private int						iMaxSceneOffsetX			= 7200;

	/**
	 * Top of the touch HUD button row. drawScene writes it and pressedLeftButton reads it, so the
	 * hit test uses the layout of the last painted frame.
	 */
	private int						iHudY;
	private int						iGameHudX                   = 7;
	private int						iGameHudY                   = 3;

	private static final int		X_OFFSET_LEFT				= 0;

	private int						X_OFFSET_ANGLE				= 8;
	private int						Y_OFFSET_ANGLE				= 3;
	/**
	 * loadLevel subtracts these from the cannon figure's anchor. With the values
	 * calculateResolutionVars sets (15 and 40), the figure sits at (-15, 120).
	 */
	private int						X_OFFSET_SLING				= 10;
	private int						Y_OFFSET_SLING				= 30;
	private int						iGroundTile					= 70;

	private int						iDecorsY					= 150;

	private int						iTextX						= 5;
	private int						iTextY						= 3;

	private int						iProgressBarHeight			= 6;

	private int						iStarX						= 5;
	private int						iStarY						= 3;

	/**
	 * The shot the camera follows and that special actions apply to. fireShot sets it to the
	 * newest shot. It is cleared when that shot is invalidated in update, destroyed in applyDamage
	 * or exploded in triggerBonus.
	 */
	private a.a.a.b_2				topBody						= null;

	//

	private int						iAngle;
	/**
	 * The angle keys keep iAngle between -60 and -13, and loadLevel starts it at -45. iCanonX and
	 * iCanonY place the cannon figure and its smoke.
	 */
	private int						iCanonX, iCanonY;

	//

	private int						iPower;

	/**
	 * iCurrentScore grows in applyDamage. iMaxLevelScore comes from the level file and sets the
	 * star count through MathUtil.ratio.
	 */
	private int						iCurrentScore;
	private int						iMaxLevelScore				= 10000;

	//

	private byte[]					abLevelShots = new byte[10];

	// graphics

	private int						iHorizonY;
	/**
	 * setScale puts iHorizonY at scaleValue(200) and iGroundY at scaleValue(190). The lower fill
	 * and the ground layer in drawScene hang from these values.
	 */
	private int						iHorizonOffsetX;
	private int						iGroundY;

	/**
	 * Decorations read from the level file and drawn with parallax. decorsFactory moves at a third
	 * of the camera shift and decorsScene at half of it.
	 */
	private Vector					decorsFactory				= new Vector();
	private Vector					decorsScene					= new Vector();

	//

	private long					lPause;

	//

	private Image					imageProgress				= null;
	/**
	 * imageProgress caches the score strip. updateProgressImage redraws it only while
	 * bUpdateProgress is set, and callers null the image to force a new one at the current screen
	 * width.
	 */
	private boolean					bUpdateProgress				= true;

	//

	private Image					imageBackground				= null;

	private boolean					bTutorialMode				= false;

	/**
	 * Holds the intro text from ScreenMenu2.getLevelText for the current level, or null when there
	 * is none. paint shows the intro panel only when it is non-null.
	 */
	private String					sFilenameLevel;

	private int						iTextHeight;

	//

	private int[]					ai_x						= new int[3];
	/**
	 * Scratch arrays for the triangles and bands drawn inside bodies, reused across bodies and
	 * frames.
	 */
	private int[]					ai_y						= new int[3];

	private int[]					ai_xA						= new int[4];
	private int[]					ai_yA						= new int[4];

	/**
	 * Output of computeSlopePoint. Each result must be read before the next call overwrites it.
	 */
	private int						iSlopeX, iSlopeY;

	// animation of the canon figure
	private int						iBlinkCount, iBlinkDelay;

	/**
	 * Only records the application and starts in the loading state. The first update call does all
	 * resource and level loading.
	 */
	public GameScreen2( ) {

		app = MyApplication.getInstance();

		iMode = MODE_GAME_LOADING;
	}

	/**
	 * Rebuilds the shared Menu with five buttons stacked downward from a vertically centred first
	 * item, in the order MENU_RESUME to MENU_BACK_TO_MAIN, then starts a fade-in. Example: a
	 * 320-high screen with 40-high frames gives y values 140, 180, 220, 260 and 300.
	 */
	private void createPauseMenu() {
		menu.clear();

		int menuItemW = ResourceManager.menuButtons.getFrameWidth();
		int menuItemHeight = ResourceManager.menuButtons.getFrameHeight();

		int X = (ResourceManager.screenWidth - menuItemW) / 2;
		int Y = (ResourceManager.screenHeight - menuItemHeight) / 2;

		menu.addItem(new MenuItem("ID_RESUME", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("ID_RESTART", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("ID_INSTRUCTIONS", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("ID_OPTIONS", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("ID_MENU", X, Y, menuItemW, menuItemHeight));

		// fade in
		Transition.fadeIn(this);
	}

	/**
	 * Four unlabelled items. paintItem draws them from optionsButtons, and onMenuAction maps even
	 * indices to sound and odd indices to vibration.
	 */
	private void createOptionsMenu() {
		menu.clear();

		int menuItemW = ResourceManager.menuButtons.getFrameWidth();
		int menuItemHeight = ResourceManager.menuButtons.getFrameHeight();

		int X = (ResourceManager.screenWidth - menuItemW) / 2;
		int Y = (ResourceManager.screenHeight - menuItemHeight) / 2;

		menu.addItem(new MenuItem("", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("", X, Y, menuItemW, menuItemHeight));
		Y += menuItemHeight;
		menu.addItem(new MenuItem("", X, Y, menuItemW, menuItemHeight));

		// fade in
		Transition.fadeIn(this);
	}

	/**
	 * A single item sized to resultSprite, with wrapping off. In MODE_TOP_SCORE, paintItem draws
	 * resultSprite frame 1 for it.
	 */
	private void createSuccessMenu() {
		menu.clear();

		int menuItemW = ResourceManager.resultSprite.getFrameWidth();
		int menuItemHeight = ResourceManager.resultSprite.getFrameHeight();

		int X = (ResourceManager.screenWidth - menuItemW) / 2;
		int Y = (ResourceManager.screenHeight - menuItemHeight) / 2;

		menu.addItem(new MenuItem("SUCCESS", X, Y, menuItemW, menuItemHeight));
		menu.wrap = false;

		// fade in
		Transition.fadeIn(this);
	}

	/**
	 * Same layout as createSuccessMenu. In MODE_FAILED, paintItem picks resultSprite frame 0.
	 */
	private void createFailureMenu() {
		menu.clear();

		int menuItemW = ResourceManager.resultSprite.getFrameWidth();
		int menuItemHeight = ResourceManager.resultSprite.getFrameHeight();

		int X = (ResourceManager.screenWidth - menuItemW) / 2;
		int Y = (ResourceManager.screenHeight - menuItemHeight) / 2;

		menu.addItem(new MenuItem("FAILURE", X, Y, menuItemW, menuItemHeight));
		menu.wrap = false;

		// fade in
		Transition.fadeIn(this);
	}

	/**
	 * The zero-size DUMMY item exists only so that paintItem runs for index 0 and draws the text
	 * panel. The help text is wrapped to the panel width minus half its height and scrolled back
	 * to the top.
	 */
	private void createInstructions() {
		menu.clear();
		menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		menu.wrap = false;

		bTutorialMode = MyApplication.touchEnabled;

		ResourceManager.setText(ScreenMenu2.getHelpText(), ResourceManager.panel.getFrameWidth() - ResourceManager.panel.getFrameHeight() / 2);
		ResourceManager.textScroll = 0;

		// fade in
		Transition.fadeIn(this);
	}

	/**
	 * Returns false and leaves the menu untouched when the level has no intro text. Otherwise it
	 * sets up the same text panel as createInstructions and records iTextHeight, which paintItem
	 * uses to shrink the panel to fit the text.
	 */
	private boolean createLevelIntro() {
		sFilenameLevel = ScreenMenu2.getLevelText(ResourceManager.worldIndex, ResourceManager.levelIndex);

		if (sFilenameLevel != null) {
			menu.clear();
			menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
			menu.wrap = false;

			bTutorialMode = MyApplication.touchEnabled;

			ResourceManager.setText(sFilenameLevel, ResourceManager.panel.getFrameWidth() - ResourceManager.panel.getFrameHeight() / 2);
			ResourceManager.textScroll = 0;

			iTextHeight = ResourceManager.getTextHeight();

			// fade in
			Transition.fadeIn(this);

			return true;
		}

		return false;
	}

	/**
	 * Text panel showing ScreenMenu2.getText(6). handleKey answers it under MODE_SOUND_PROMPT.
	 */
	private void createSoundPrompt() {
		menu.clear();
		menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		menu.wrap = false;

		bTutorialMode = MyApplication.touchEnabled;

		ResourceManager.setText(ScreenMenu2.getText(6), ResourceManager.panel.getFrameWidth() - ResourceManager.panel.getFrameHeight() / 2);
		ResourceManager.textScroll = 0;

		iTextHeight = ResourceManager.getTextHeight();

		// fade in
		Transition.fadeIn(this);
	}

	@Override
	public final void update( long lTimeElapsed ) {
		switch (iMode) {
		case MODE_GAME_LOADING: {
			// Loads everything in one call and raises MyApplication.loadingStep from 0 to 8,
			// repainting after each step so a loading indicator can advance. It ends in
			// MODE_GAME_LOADED with the level intro.
			Log.begin(100, "ScreenGame", "updateModeLoadingRes()");

			SoundManager.stop();

			MyApplication.loading = true;
			MyApplication.loadingStep = 0;
			GameCanvas2.getInstance().repaint();

			menu = Menu.getInstance();
			menu.setItemListener((MenuItemListener) this);
			menu.setMenuListener((MenuListener) this);

			MyApplication.loadingStep = 1;
			GameCanvas2.getInstance().repaint();

			bodyInfo = new Hashtable();
			enemies = new Vector();

			MyApplication.loadingStep = 2;
			GameCanvas2.getInstance().repaint();

			ResourceManager.loadGameResources();

			MyApplication.loadingStep = 3;
			GameCanvas2.getInstance().repaint();

			ResourceManager.loadLevelResources();

			MyApplication.loadingStep = 4;
			GameCanvas2.getInstance().repaint();

			iSkyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(COLOR_SCENE_TOP);
			iGroundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(COLOR_SCENE_BOTTOM);

			// Worlds 2 and 3 override the default colours, but the sky colour is then replaced by
			// the sample taken below.
			if (ResourceManager.worldIndex == 2) {
				iGroundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(COLOR_FACTORY_BOTTOM);
			}

			if (ResourceManager.worldIndex == 3) {
				iSkyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(2955577);
				iGroundColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(12503769);
			}

			// the sky color is taken from the top of the background image
			imageBackground = new Image(2, 2);
			// The sky image is drawn at y = 2 - height into a 2x2 buffer. With a top-left anchor,
			// its last two rows land in the buffer, and pixel (0, 0) is the leftmost of the
			// second-to-last row.
			ResourceManager.skyImage.paint(imageBackground.getGraphics(), 0, -ResourceManager.skyImage.getHeight() + 2);
			iSkyColor = GameCanvas2.getInstance().getDevice().getScreen().getDisplay().getDisplayColor(imageBackground.getPixel(0, 0));

			MyApplication.loadingStep = 5;
			GameCanvas2.getInstance().repaint();

			random = new Random();
			random.setSeed(GameCanvas2.getTime());

			MyApplication.loadingStep = 6;
			GameCanvas2.getInstance().repaint();

			effects = Effects.getInstance();

			MyApplication.loadingStep = 7;
			GameCanvas2.getInstance().repaint();

			// Without touch input the screen is forced to portrait and the layout values are
			// recomputed before resetGame. resetGame itself switches to ORIENTATION_AUTO while
			// loading and then restores this orientation.
			if (!MyApplication.touchEnabled) {
				GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);
				calculateResolutionVars();
			}

			// Nulling imageProgress makes updateProgressImage, reached from resetGame, allocate
			// the strip at the current screen width.
			imageProgress = null;
			resetGame();

			MyApplication.loadingStep = 8;
			GameCanvas2.getInstance().repaint();

			SoundManager.play();

			createLevelIntro();

			iMode = MODE_GAME_LOADED;

			MyApplication.loading = false;

			Log.end(100, "ScreenGame", "updateModeLoadingRes()");
			return;
		}

		case MODE_GAME_LOADED:
		case MODE_PAUSED:
		case MODE_TOP_SCORE:
		case MODE_FAILED:
		case MODE_INSTRUCTIONS:
		case MODE_OPTIONS:
		case MODE_SOUND_PROMPT:
			// While a fade runs, only the transition advances. Scrolling and the other per-mode
			// work wait until Transition.state returns to 0.
			if (Transition.state != 0) {
				Transition.update();
				((GameCanvas2) app).repaint();
				return;
			}

			if ((iMode == MODE_INSTRUCTIONS) || (iMode == MODE_GAME_LOADED)) {

				// HELP control
				GameAction pKeyAction = GameCanvas2.getInstance().getDevice().getKeys();

				boolean up = pKeyAction.isDown(1) || pKeyAction.isDown(50);
				boolean down = pKeyAction.isDown(6) || pKeyAction.isDown(56);

				// Scroll speed scales with the screen: 320 pixels of height gives 2 per frame.
				// textScroll stays between textViewHeight - textContentHeight, the bottom of the
				// text, and 0, the top.
				int iv = ResourceManager.screenHeight / 120;

				if (up) {
					ResourceManager.textScroll += iv;

					if (ResourceManager.textScroll > 0) {
						ResourceManager.textScroll = 0;
					}
				}

				if (down) {
					// When the text is shorter than the view there is nothing to scroll down to,
					// so the frame ends here.
					if (ResourceManager.textViewHeight - ResourceManager.textContentHeight > 0) {
						return;
					}

					ResourceManager.textScroll -= iv;
					if (ResourceManager.textScroll < ResourceManager.textViewHeight - ResourceManager.textContentHeight) {
						ResourceManager.textScroll = ResourceManager.textViewHeight - ResourceManager.textContentHeight;
					}
				}
			}

			GameCanvas2.getInstance().repaint();
			break;

		case MODE_GAME_ACTIVE: {
			// Each active frame calls world.b(). pruneShots then removes bodies whose destruction
			// animation has ended, and invalidateShots starts that animation for shots that
			// stopped or left the scene.
			world.b();
			pruneShots();
			invalidateShots();

			int size = enemies.size();

			// Win: no enemies are left and no shot body remains. lPause, set to 2000 by resetGame,
			// is first counted down by getFrameDelta, which delays the result screen.
			if ((size == 0) && !isWaitingForBodiesToLand()) {
				if (lPause > 0) {
					lPause -= GameCanvas2.getInstance().getFrameDelta();
				} else {
					// On non-touch devices the result screens are laid out in portrait, so the
					// orientation, the layout values and the score strip are rebuilt before the
					// menu.
					if (!MyApplication.touchEnabled) {
						GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);

						calculateResolutionVars();
						imageProgress = null;
						bUpdateProgress = true;
						updateProgressImage(false);
					}

					updateTopScore();
					iMode = MODE_TOP_SCORE;
					createSuccessMenu();
				}
			} else if ((abLevelShots[0] == 0) && (size > 0) && (countMovingBodies() <= 0)) {
				if (lPause > 0) {
					lPause -= GameCanvas2.getInstance().getFrameDelta();
				} else {
					if (!MyApplication.touchEnabled) {
						GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);

						calculateResolutionVars();
						imageProgress = null;
						bUpdateProgress = true;
						updateProgressImage(false);
					}

					iMode = MODE_FAILED;
					createFailureMenu();
				}
			}

			effects.update();

			// UPDATING CAMERA AND PLAYER POSITION AND VELOCITY

			if (bUpHeld) {
				iCameraSpeedX -= 7;

				if (iCameraSpeedX < -100) {
					iCameraSpeedX = -100;
				}

			} else if (bDownHeld) {
				iCameraSpeedX += 7;

				if (iCameraSpeedX > 100) {
					iCameraSpeedX = 100;
				}

			} else {
				if (iCameraSpeedX < 0) {
					iCameraSpeedX += 5;
					if (iCameraSpeedX > 0) {
						iCameraSpeedX = 0;
					}
				} else if (iCameraSpeedX > 0) {
					iCameraSpeedX -= 5;
					if (iCameraSpeedX < 0) {
						iCameraSpeedX = 0;
					}
				}

			}

			// While locked, updateCameraBacktrace drives the camera and the scroll speed is
			// ignored.
			if (bCameraLocked) {
				updateCameraBacktrace();
			} else {
				// At iScale 1000 and after calculateResolutionVars, iAccX stays between -352 and
				// 7200, so the drawn shift stays between -22 and 450 pixels.
				iAccX += iCameraSpeedX;

				if (iAccX < iMinSceneOffsetX) {
					iAccX = iMinSceneOffsetX;
				}

				if (iAccX > scaleValue(iMaxSceneOffsetX)) {
					iAccX = scaleValue(iMaxSceneOffsetX);
				}

				iAccY = iAccY;

				if (iAccY > getMaxSceneOffsetY()) {
					iAccY = getMaxSceneOffsetY();
				}

			}

			// The angle keys step iAngle by one per frame within -60 to -13 and pass it to
			// playerBody.c. The touch HUD buttons in drawScene change frame at these same limits.
			if (bLeftHeld && (iAngle > -60)) {
				iAngle--;
				playerBody.c(iAngle);
			}

			if (bRightHeld && (iAngle < -13)) {
				iAngle++;
				playerBody.c(iAngle);
			}

			if (topBody != null) {
				// keep the camera view to the shot

				int x = scaleValue(topBody.h().g());

				if (x < (iAccX >> 4)) {
					iAccX = x << 4;
				}

				int iWidth = GameCanvas2.getInstance().getDevice().getScreen().getWidth();

				// The shot is kept between the left edge and the middle of the screen, and <<
				// binds looser than -, so the difference is what gets shifted. Example: width 240,
				// camera at 0 and shot at 150 give iAccX = (150 - 120) << 4 = 480.
				if (x > iWidth / 2 + (iAccX >> 4)) {
					iAccX = x - iWidth / 2 << 4;
				}

				// When the followed shot has stopped or left the scene, its joint goes to world.a
				// and the camera stops following it.
				if (invalidateShot(topBody)) {
					if (aimJoint != null) {
						world.a(aimJoint);
					}

					aimJoint = null;
					topBody = null;
				}
			}

			// updating shot initialization parameters

			if (bFiring && !isWaitingForBodiesToLand() && (abLevelShots[0] != 0)) {
				if (iPower < POWER_MAX) {
					iPower += 250;
				} else {
					iPower = POWER_MAX;
				}
			}

			GameCanvas2.getInstance().repaint();

			// Adds a smoke puff at the cannon figure on every third tick of GameCanvas2.getTime().
			if (GameCanvas2.getTime() % 3L == 0L) {
				effects.addSmoke(iCanonX + 5, iCanonY + 27, 0x00ff00);
			}

			return;
		}

		default:
			break;
		}
	}

	/**
	 * Counts bodies in the last snapshot whose iSpeed, taken from a.a.a.a.c.c of body.i().c(), is
	 * at least 20. update reads a count of zero as everything having come to rest.
	 */
	private int countMovingBodies() {
		int count = 0;

		for (int i = 0; i < iDrawBodyCount; i++) {
			a.a.a.b_2 body = abDrawList[i];

			int iSpeed = a.a.a.a.c.c(body.i().c());

			if (iSpeed >= 20) {
				count++;
			}
		}

		return count;
	}

	/**
	 * hits reaches -14 after drawScene has stepped the animation from -1 to -13, which shows
	 * frames 0 to 6. After each world.b(body), the snapshot is read again so that later indices
	 * refer to the current array.
	 */
	private void pruneShots() {
		// remove bodies whose destruction animation has finished
		for (int i = 0; i < iDrawBodyCount; i++) {
			a.a.a.b_2 body = abDrawList[i];

			Flags info = (Flags) bodyInfo.get(body);

			if ((info != null) && (info.hits <= -14)) {
				bodyInfo.remove(body);

				world.b(body);

				iDrawBodyCount = world.c();
				abDrawList = world.d();
			}
		}
	}

	/**
	 * The followed shot is left to update, which also releases the camera when it is retired.
	 * Bodies without Flags reach invalidateShot, but it leaves them alone.
	 */
	private void invalidateShots() {
		// check every body except the current shot that has no info or is a shot (kind 5 and above)
		for (int i = 0; i < iDrawBodyCount; i++) {
			a.a.a.b_2 body = abDrawList[i];

			if (body == topBody) {
				continue;
			}

			Flags info = (Flags) bodyInfo.get(body);

			if ((info != null) && (info.kind < 5)) {
				continue;
			}

			invalidateShot(body);
		}

	}

	/**
	 * Starts the destruction animation by setting hits to -1. It returns true only when the body
	 * has Flags, is not already breaking, and has either slowed to an iSpeed of 20 or less or left
	 * the area x < 1200, y >= -200. Example: a fast shot at x 1300 is retired, while one at x 500
	 * with iSpeed 25 is kept.
	 */
	private boolean invalidateShot( a.a.a.b_2 body ) {
		a.a.a.a.a_2 vec = body.h();

		int x = vec.g();
		int y = vec.h();

		// a shot that still moves inside the scene stays active
		int iSpeed = a.a.a.a.c.c(body.i().c());

		if ((iSpeed > 20) && (x < 1200) && (y >= -200)) {
			return false;
		}

		Flags info = (Flags) bodyInfo.get(body);

		if (info == null) {
			return false;
		}

		if (info.hits < 0) {
			return false;
		}

		info.hits = -1;

		Log.end(100, "ScreenGame", "invalidateShot() - true");

		return true;
	}

	/**
	 * While bCameraLocked is set, pulls the camera back toward the left limit iMinSceneOffsetX and
	 * the vertical cap getMaxSceneOffsetY. Once iAccX is at or left of the limit, it snaps to the
	 * limit and the lock is released.
	 */
	private void updateCameraBacktrace() {
		int iAccXMin = iAccX;
		int iAccXMax = iMinSceneOffsetX;

		int iAccYMin = iAccY;
		int iAccYMax = getMaxSceneOffsetY();

		Log.begin(50, "ScreenGame", "updateCameraBacktraceDDA " +
				"[" + iAccXMin + ", " + iAccXMax + "] [ " + iAccYMin + ", " + iAccYMax + "]");

		// no movement

		if (iAccXMin <= iAccXMax) {
			if (iAccXMin <= iAccXMax) {
				iAccX = iAccXMax;
			}

			bCameraLocked = false;

			Log.end(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");

			return;
		}

		// find step

		int difx = iAccXMax - iAccXMin;
		// Stepping is done in tenths. The longer axis sets steps, and each increment is that
		// axis's difference times 10 divided by steps, so the longer axis moves by 10 tenths per
		// step in either direction.
		int dify = iAccYMax - iAccYMin;

		int steps;

		if (Math.abs(difx) > Math.abs(dify)) {
			steps = Math.abs(difx);

		} else {
			steps = Math.abs(dify);

		}

		if (steps == 0) {
			return;
		}

		int xIncr = difx * 10 / steps;
		int yIncr = dify * 10 / steps;

		// DDA iteration

		int x = iAccXMin * 10;
		int y = iAccYMin * 10;

		// steps is then replaced: above 300 it becomes 15, otherwise steps / 30, and never below
		// 7. Each pass adds increment * steps, so one frame moves increment * steps * steps
		// tenths. Example: iAccX 2000 with no vertical gap gives difx -2352, xIncr -10 and steps
		// 15, so x = 20000 - 2250 and iAccX becomes 1775.
		if (steps > 7) {
			if (steps > 300) {
				steps = 15;
			} else {
				steps = steps / 30;
			}

			if (steps < 7) {
				steps = 7;
			}
		}

		for (int i = 0; i < steps; i ++) {
			x += xIncr * steps;
			y += yIncr * steps;
		}

		x /= 10;
		y /= 10;

		Log.end(50, "ScreenGame", "updateCameraBacktraceDDA " +
				"[" + x + ", " + iAccXMax + "] [ " + y + ", " + iAccYMax + "]");

		// Overshooting either limit snaps both axes to the limits and releases the lock, which
		// ends the pull.
		if (x < iAccXMax || y > iAccYMax) {
			x = iAccXMax;
			y = iAccYMax;

			bCameraLocked = false;
		}

		// set values

		iAccX = x;
		iAccY = y;

	}

	@Override
	public final void handleKey( KeyEvent key ) {

		switch (iMode) {
		case MODE_GAME_LOADED: {
			// The intro is dismissed only by the left softkey, game action 8, key code 53 or key
			// code 100. Other keys change nothing.
			if ((key.keyCode != GameAction.LEFT_SOFTKEY) && (key.gameAction != 8) && (key.keyCode != 53) && (key.keyCode != 100)) {
				break;
			}

			iMode = MODE_GAME_ACTIVE;

			((GameCanvas2) app).repaint();
			return;
		}

		case MODE_GAME_ACTIVE: {
			System.out.println("keyPressed: " + key.keyCode);

			if (key.keyCode == GameAction.RIGHT_SOFTKEY) {
				pauseGame(false);
				break;
			}

			// Key 35 toggles zoom and key 42 toggles the camera pull, the same actions as the two
			// middle touch buttons.
			if (key.keyCode == 35) {
				toggleZoom();
				break;
			}

			if (key.keyCode == 42) {
				bCameraLocked = !bCameraLocked;
				break;
			}

			// bLeftHeld and bRightHeld turn the cannon, while bUpHeld and bDownHeld scroll the
			// camera. In ORIENTATION_AUTO, the right and left directions turn the cannon and up
			// and down scroll. Otherwise up and down turn it and left and right scroll.
			boolean bRotateKeys = GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == ORIENTATION_AUTO;

			boolean up = (key.gameAction == 1) || (key.keyCode == 50);
			boolean down = (key.gameAction == 6) || (key.keyCode == 56);
			boolean left = (key.gameAction == 2) || (key.keyCode == 52);
			boolean right = false;

			if ((key.gameAction == 5) || (key.keyCode == 54)) {
				Log.info(0, "ScreenGame", "RIGHT pKey.iValue=" + key.keyCode + " pKey.iGameAction=" + key.gameAction);
				right = true;
			}

			// rotate system by 90 deg
			bLeftHeld = bRotateKeys ? right : up;
			bRightHeld = bRotateKeys ? left : down;
			bUpHeld = bRotateKeys ? up : left;
			bDownHeld = bRotateKeys ? down : right;

			// Fire with no followed shot starts charging, unless a shot body still exists. When a
			// shot is being followed, fire triggers that shot's special action chosen by its kind.
			if ((key.gameAction == 8) || (key.keyCode == 53)) {
				if (topBody == null) {
					if (!isWaitingForBodiesToLand()) {
						System.out.println("bFiring");
						bFiring = true;
					}
					break;
				}

				Flags info = (Flags) bodyInfo.get(topBody);

				switch (info.kind) {
				case 6: {
					// split the shot into three
					a.a.a.a.b_2 rotationLeft = a.a.a.a.b_2.a(4392264);
					a.a.a.a.b_2 rotationRight = a.a.a.a.b_2.a(8784529);

					// The old shot goes to world.b and leaves bodyInfo, but topBody.i() and
					// topBody.a(origin) are still read to build three kind-16 shots of size 14.
					// Their velocities get factors 16, 13 and 11, and two of them the rotations
					// built above. fireShot leaves topBody on the last one, and kind 16 has no
					// further special action.
					world.b(topBody);
					bodyInfo.remove(topBody);

					a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
					a.a.a.a.a_2 velocity = new a.a.a.a.a_2(topBody.i());
					a.a.a.a.a_2 velocityLeft = new a.a.a.a.a_2(topBody.i());
					a.a.a.a.a_2 velocityRight = new a.a.a.a.a_2(topBody.i());

					velocity.a(16);
					velocityLeft.a(13);
					a.a.a.a.a_2 rotatedLeft = rotationLeft.a(velocityLeft);
					velocityRight.a(11);
					a.a.a.a.a_2 rotatedRight = rotationRight.a(velocityRight);

					fireShot((byte) 16, 14, topBody.a(origin), velocity);
					fireShot((byte) 16, 14, topBody.a(origin), rotatedLeft);
					fireShot((byte) 16, 14, topBody.a(origin), rotatedRight);
					break;
				}
				case 7: {
					a.a.a.a.b_2 rotation = a.a.a.a.b_2.a(13176794);

					// Replaces the shot with one kind-5 shot of size 20 along a rotated velocity.
					// Kind 5 has no special action, so a further press does nothing.
					world.b(topBody);
					bodyInfo.remove(topBody);

					a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
					a.a.a.a.a_2 velocity = new a.a.a.a.a_2(topBody.i());
					velocity.a(30);
					a.a.a.a.a_2 rotated = rotation.a(velocity);

					fireShot((byte) 5, 20, topBody.a(origin), rotated);
					break;
				}
				case 8:
					// Kind 8 explodes at once on a press. handleBodyHeld also explodes it when it
					// is in a contact.
					triggerBonus();
					break;
				default:
					break;
				}
			}

			return;
		}

		case MODE_PAUSED:
			menu.handleKey(key);
			((GameCanvas2) app).repaint();
			return;

		case MODE_TOP_SCORE:
		case MODE_FAILED: {
			System.out.println("keyPressed: " + key.keyCode);

			// The right softkey replays the level. resetGame reloads it before the fade, and
			// onTransitionFinished then enters MODE_GAME_ACTIVE.
			if (key.keyCode == GameAction.RIGHT_SOFTKEY) {
				resetGame();
				iLastMode = MODE_GAME_ACTIVE;
				Transition.fadeOut(this);
				break;
			}

			if (iMode != MODE_TOP_SCORE) {
				menu.handleKey(key);
				break;
			}

			// On success, the left softkey moves to the next level. levelIndex is raised before
			// resetGame because loadLevel reads it. Reaching 21 exits instead, and
			// onTransitionFinished reports that as gameCompleted. A level with intro text goes to
			// MODE_GAME_LOADED; otherwise play starts directly.
			if (key.keyCode == GameAction.LEFT_SOFTKEY) {
				if (++ResourceManager.levelIndex == 21) {
					iLastMode = MODE_EXIT;
					Transition.fadeOut(this);
					break;
				}

				resetGame();
				iLastMode = MODE_GAME_ACTIVE;

				sFilenameLevel = ScreenMenu2.getLevelText(ResourceManager.worldIndex, ResourceManager.levelIndex);

				if (sFilenameLevel != null) {
					iLastMode = MODE_GAME_LOADED;
				}

				Transition.fadeOut(this);
				break;
			}

			if (iMode == MODE_TOP_SCORE) {
				menu.handleKey(key);
			}
			return;
		}

		case MODE_INSTRUCTIONS:
			if (key.keyCode == GameAction.RIGHT_SOFTKEY) {
				iLastMode = MODE_PAUSED;
				Transition.fadeOut(this);
				return;
			}
			break;

		case MODE_OPTIONS: {
			// The left softkey keeps the changes by saving GameData. The right softkey reloads
			// GameData and brings the music back in line with the restored soundEnabled, because
			// onMenuAction already started or stopped it while the setting was toggled.
			if (key.keyCode == GameAction.LEFT_SOFTKEY) {
				GameData.save();
				iLastMode = MODE_PAUSED;
				Transition.fadeOut(this);
				break;
			}

			if (key.keyCode == GameAction.RIGHT_SOFTKEY) {
				// discard the changes
				GameData.load();

				if (GameData.soundEnabled) {
					if (!SoundManager.isPlaying()) {
						SoundManager.play();
					}
				} else if (SoundManager.isPlaying()) {
					SoundManager.stop();
				}

				iLastMode = MODE_PAUSED;
				Transition.fadeOut(this);
				break;
			}

			menu.handleKey(key);
			((GameCanvas2) app).repaint();
			return;
		}

		case MODE_SOUND_PROMPT:
			// Confirming with the keys that dismiss the intro turns sound on and plays it, and the
			// right softkey turns it off. Both answers return to the pause menu.
			if ((key.keyCode != GameAction.LEFT_SOFTKEY) && (key.gameAction != 8) && (key.keyCode != 53) && (key.keyCode != 100)) {
				if (key.keyCode == GameAction.RIGHT_SOFTKEY) {
					GameData.soundEnabled = false;
					createPauseMenu();
					iLastMode = MODE_PAUSED;
					Transition.fadeOut(this);
					return;
				}
				break;
			}

			GameData.soundEnabled = true;
			SoundManager.play();
			createPauseMenu();
			iLastMode = MODE_PAUSED;
			Transition.fadeOut(this);
			return;

		default:
			break;
		}
	}

	/**
	 * Only active play can be paused. On non-touch devices the pause menu is rebuilt in portrait
	 * layout, and the call to calculateResolutionVars that this needs also resets iAccY.
	 */
	private void pauseGame( boolean bFromSystem ) {

		if (iMode != MODE_GAME_ACTIVE) {
			return;
		}

		Log.begin(50, "ScreenGame", "pauseGame()");

		if (!MyApplication.touchEnabled) {
			GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);
			calculateResolutionVars();

			imageProgress = null;
			bUpdateProgress = true;
			updateProgressImage(false);
		}

		createPauseMenu();

		// set pause mode
		if (bFromSystem) {
			iMode = MODE_PAUSED;
		} else {
			iMode = MODE_PAUSED;
		}

		Log.end(50, "ScreenGame", "pauseGame()");
	}

	/**
	 * Switches between scale 1000 and 500, doubling or halving iAccY to stay in step with
	 * getMaxSceneOffsetY, which doubles when zoomed. If zooming out happens with iAccX << 4 above
	 * centerX, bCameraLocked is set so that updateCameraBacktrace pulls the view back.
	 */
	private void toggleZoom() {
		if (bViewOrtho) {
			setScale(500);

			iAccY <<= 1;

			bViewOrtho = false;

			if (iAccX << 4 > ResourceManager.centerX) {
				bCameraLocked = true;
				return;
			}

		} else {
			setScale(1000);

			iAccY /= 2;

			bViewOrtho = true;

		}
	}

	@Override
	public final void handleKeyReleased( KeyEvent key ) {

		switch (iMode) {
		case MODE_GAME_ACTIVE: {
			bLeftHeld = false;
			bRightHeld = false;
			bUpHeld = false;
			bDownHeld = false;

			if ((key.gameAction != 8) && (key.keyCode != 53)) {
				break;
			}

			if (!bFiring || isWaitingForBodiesToLand() || (abLevelShots[0] == 0)) {
				break;
			}

			byte type = abLevelShots[0];
			// scale runs from 0 to 150 with iPower. The direction uses the midpoint of the
			// cannon's vertices 2 and 3 and the midpoint of vertices 1 and 0 from playerBody.e().
			// The start point adds 5 to a.a.a.a.c.c of each coordinate of the first midpoint.
			int scale = iPower / 100;

			// the shot starts at the muzzle and flies along the barrel axis
			a.a.a.a.a_2[] vecs = playerBody.e();

			int x0 = vecs[2].a + (vecs[3].a - vecs[2].a) / 2;
			int y0 = vecs[2].b + (vecs[3].b - vecs[2].b) / 2;
			int x1 = vecs[1].a + (vecs[0].a - vecs[1].a) / 2;
			int y1 = vecs[1].b + (vecs[0].b - vecs[1].b) / 2;

			a.a.a.a.a_2 vecAcceleration = new a.a.a.a.a_2(x0, y0);
			vecAcceleration.b(new a.a.a.a.a_2(x1, y1));

			vecAcceleration.a((long) (scale * a.a.a.a.c.b(14) / 10));

			fireShot(type, 20, a.a.a.a.a_2.a(a.a.a.a.c.c(x0) + 5, a.a.a.a.c.c(y0) + 5), vecAcceleration);

			// The queue shifts left by one and a 0 fills the last slot, so 0 marks the end: [7, 6,
			// 5, 0, ...] becomes [6, 5, 0, ...]. loadLevel fills the queue from index 9 down to 0.
			abLevelShots[0] = 0;

			for (int i = 0; i < abLevelShots.length - 1; i ++) {
				abLevelShots[i] = abLevelShots[i + 1];
			}

			abLevelShots[abLevelShots.length - 1] = 0;

			iPower = 0;
			bFiring = false;
			break;
		}

		default:
			break;
		}
	}

	/**
	 * True while any body in the last snapshot has kind 5 or above, that is while any shot, split
	 * piece or fragment remains. Such bodies leave only through pruneShots after their destruction
	 * animation, so charging, firing and the win check wait for that. Before the first snapshot
	 * exists it reports false.
	 */
	private boolean isWaitingForBodiesToLand() {
		if (abDrawList == null) {
			return false;
		}

		for (int i = 0; i < iDrawBodyCount; i++) {
			if (abDrawList[i] != null) {
				Flags info = (Flags) bodyInfo.get(abDrawList[i]);

				if ((info != null) && (info.kind >= 5)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public final void paint( GameGraphics g ) {
		switch (iMode) {
		case MODE_GAME_LOADED:
			drawScene(g);

			// The intro panel is drawn only when the level has intro text, but the left softkey
			// label is drawn either way.
			if (sFilenameLevel != null) {
				menu.paint(g);
				ResourceManager.paintText(g, true);
			}

			ResourceManager.paintLeftSoftkey(g, 3);
			return;

		case MODE_GAME_ACTIVE:
			drawScene(g);
			ResourceManager.paintRightSoftkey(g, 7);
			return;

		case MODE_PAUSED:
		case MODE_OPTIONS:
			drawScene(g);
			menu.paint(g);
			ResourceManager.paintLeftSoftkey(g, 0);

			if (iMode == MODE_OPTIONS) {
				ResourceManager.paintRightSoftkey(g, 2);
				return;
			}
			break;

		case MODE_TOP_SCORE:
			drawScene(g);
			menu.paint(g);
			ResourceManager.paintRightSoftkey(g, 4);
			ResourceManager.paintLeftSoftkey(g, 3);
			return;

		case MODE_FAILED:
			drawScene(g);
			menu.paint(g);
			ResourceManager.paintRightSoftkey(g, 4);
			break;

		case MODE_INSTRUCTIONS:
			drawScene(g);
			menu.paint(g);
			ResourceManager.paintText(g, false);
			ResourceManager.paintRightSoftkey(g, 2);
			return;

		case MODE_SOUND_PROMPT:
			drawScene(g);
			ResourceManager.paintLeftSoftkey(g, 0);
			ResourceManager.paintRightSoftkey(g, 1);
			menu.paint(g);

			// The prompt text appears only after the fade has finished, while the growing panel is
			// drawn during the fade.
			if (Transition.state == 0) {
				ResourceManager.paintText(g, true);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draws back to front: the ground colour fill, far decorations and layer, near decorations and
	 * layer, bodies, the lower fill and ground layer, the level end marker, effects, power bar,
	 * off-screen enemy arrows and HUD. It also advances kind-18 life, destruction counters and the
	 * gunner blink, so these counters move only with paint calls.
	 */
	private void drawScene( GameGraphics g ) {
		g.setColor(iGroundColor);
		g.fillRect(0, 0, g.getWidth(), g.getHeight());

		// background layers move slower than the scene
		int iParallaxY = getSceneOffsetY() / 10;
		// Vertical parallax is a tenth of the scene offset. When zoomed out, the back layers are
		// lifted by 100 and the near layer by MathUtil.scale(19, 20, 100).
		int iZoomOffset = 0;

		if (!bViewOrtho) {
			iZoomOffset = 100;
		}

		// Factory decorations shift by a third of the camera offset and scene decorations by half
		// of it. With iAccX 960 (60 pixels), they move 20 and 30 pixels while the bodies move 60.
		for (int i = decorsFactory.size() - 1; i >= 0; i--) {
			AnimatedImage decor = (AnimatedImage) decorsFactory.elementAt(i);
			int x = decor.getX();
			decor.paint(g, x - (iAccX >> 4) / 3, decor.getY() - getSceneOffsetY() - iParallaxY - iZoomOffset);
		}

		ResourceManager.farLayer.paint(g, -(iAccX >> 4) / 3 - 100, iGroundTile - iZoomOffset - getSceneOffsetY() - iParallaxY);

		for (int i = decorsScene.size() - 1; i >= 0; i--) {
			AnimatedImage decor = (AnimatedImage) decorsScene.elementAt(i);
			int x = decor.getX();
			decor.paint(g, x - (iAccX >> 4) / 2, decor.getY() - getSceneOffsetY() - iParallaxY / 2 - iZoomOffset);
		}

		ResourceManager.nearLayer.paint(g, -(iAccX >> 4) / 2 - 100, iDecorsY - MathUtil.scale(19, 20, iZoomOffset) - getSceneOffsetY() - iParallaxY / 2);

		// The snapshot is refreshed here every frame and is then used by update, pruneShots and
		// isWaitingForBodiesToLand.
		iDrawBodyCount = world.c();
		abDrawList = world.d();

		g.setColor(0);

		for (int i = 0; i < iDrawBodyCount; i++) {
			a.a.a.b_2 body = abDrawList[i];
			a.a.a.a.a_2[] vertices = body.e();
			Flags info = (Flags) bodyInfo.get(body);

			g.setColor(0xFFFFFF);

			if (info != null) {
				// Kind-18 fragments are never drawn. Each paint takes 33 from life, and at 0 or
				// below hits jumps to -14, so the next pruneShots removes the fragment.
				if (info.kind == 18) {
					info.life -= 33;

					if (info.life <= 0) {
						info.hits = -14;
					}
					continue;
				}

				if (info.hits < 0) {
					// destruction animation
					a.a.a.a.a_2 pos = body.h();

					// hits counts down by one each active frame from -1, and the frame shown is
					// |hits / 2|: -1 shows frame 0, -2 and -3 frame 1, and so on up to -13 at
					// frame 6. The counter moves only in MODE_GAME_ACTIVE, so the animation
					// freezes under menus.
					int frame = Math.abs(info.hits / 2);
					int x = scaleValue(pos.g()) - (iAccX >> 4) - ResourceManager.soldierAnim.getFrameWidth();
					int y = scaleValue(pos.h()) - getSceneOffsetY() - ResourceManager.soldierAnim.getFrameHeight();

					AnimatedImage anim = ResourceManager.breakAnim;

					// Break animation by material: kind 3 uses the stone animation for subKind 2
					// and the wood animation for subKind 1, and shot kinds 16 and 18 use the shot
					// animation. Anything else, or a missing sprite, falls back to breakAnim.
					if (info.kind == 3) {
						if (info.subKind == 2) {
							anim = ResourceManager.stoneBreakAnim;
						}

						if (info.subKind == 1) {
							anim = ResourceManager.woodBreakAnim;
						}
					}

					if ((info.kind == 18) || (info.kind == 16)) {
						anim = ResourceManager.shotBreakAnim;
					}

					if (anim == null) {
						anim = ResourceManager.breakAnim;
					}

					anim.setPosition(x, y);
					anim.setFrame(frame);
					anim.paint(g);

					if (iMode == MODE_GAME_ACTIVE) {
						info.hits--;
					}
					continue;
				}
			}

			if (!isVisible(g, body)) {
				continue;
			}

			// A single vertex marks a round body. Its radius comes from the b component of the
			// shape's first vertex.
			if (vertices.length == 1) {
				int radius = scaleValue(a.a.a.a.c.c(body.d().d()[0].b));
				int x = scaleValue(body.h().g()) - (iAccX >> 4);
				int y = scaleValue(body.h().h()) - getSceneOffsetY();

				if ((info != null) && (info.kind == 4)) {
					// enemy soldier with its health bar
					g.setColor(0xFFFFFF);

					// The soldier frame follows the body angle in steps of 30. After the angle is
					// wrapped into 0 to 359, a value of 90 gives frame (360 - 90) / 30 = 9.
					int angle = a.a.a.a.c.a((long) body.g());
					int deg = angle % 360;

					if (deg < 0) {
						deg += 360;
					}

					ResourceManager.soldierAnim.setFrame((360 - deg) / 30);
					ResourceManager.soldierAnim.setPosition(x, y);
					ResourceManager.soldierAnim.paint(g);

					// The health bar is hidden at exactly 10000 hits and otherwise filled in
					// proportion to 10000. Example: 5000 hits on a 32-wide frame gives
					// MathUtil.scale(5000, 10000, 30), about 15.
					if (info.hits != 10000) {
						int barWidth = ResourceManager.soldierAnim.getFrameWidth();
						int barHeight = scaleValue(8);
						int barX = x - barWidth / 2;
						int barY = y - ResourceManager.soldierAnim.getFrameHeight();

						g.setColor(0);
						g.fillRect(barX, barY, barWidth, barHeight);
						g.setColor(0xFF0000);
						g.fillRect(barX + 1, barY + 1, MathUtil.scale(info.hits, 10000, ResourceManager.soldierAnim.getFrameWidth() - 2), barHeight - 2);
					}
				} else {
					// Round bodies other than enemies take their fill and outline colours from
					// subKind. subKind 2, or no Flags at all, keeps the defaults.
					g.setColor(iColorShadeB);

					if (info != null) {
						if (info.subKind == 1) {
							g.setColor(iColorLocked);
						}
						if (info.subKind == 3) {
							g.setColor(iColorOrange);
						}
						if (info.subKind == 4) {
							g.setColor(iBandColorTop);
						}
					}

					g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);

					g.setColor(iColorDarkBlue);

					if (info != null) {
						if (info.subKind == 1) {
							g.setColor(iColorGreen);
						}
						if (info.subKind == 3) {
							g.setColor(iColorPlankRim);
						}
						if (info.subKind == 4) {
							g.setColor(0);
						}
					}

					g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
				}
			} else {
				// Polygon vertices are scaled and shifted into screen space. Bodies without Flags
				// are skipped once this is done.
				int[] xs = new int[vertices.length];
				int[] ys = new int[vertices.length];

				for (int v = 0; v < vertices.length; v++) {
					int x = scaleValue(vertices[v].g());
					xs[v] = x - (iAccX >> 4);
					ys[v] = scaleValue(vertices[v].h()) - getSceneOffsetY();
				}

				g.setColor(0xAAAAAA);

				if (info == null) {
					continue;
				}

				if (info.subKind == 1) {
					g.setColor(iColorLocked);
					g.fillPolygon(xs, ys);

					// shaded bands across the body
					if (bViewOrtho && xs.length > 3) {
						// At normal scale with at least four vertices, two bands are filled. One
						// runs from edge 0-3 to the quarter points of edges 0-1 and 3-2, and the
						// other from the three-quarter points to edge 1-2. The distances come from
						// getShapeHeight, converted with FixedMath.
						int height = getShapeHeight(body.d());

						computeSlopePoint(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4));
						ai_xA[0] = xs[0];
						ai_yA[0] = ys[0];
						ai_xA[1] = iSlopeX;
						ai_yA[1] = iSlopeY;
						computeSlopePoint(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4));
						ai_xA[2] = iSlopeX;
						ai_yA[2] = iSlopeY;
						ai_xA[3] = xs[3];
						ai_yA[3] = ys[3];
						g.setColor(iColorPeach);
						g.fillPolygon(ai_xA, ai_yA);

						computeSlopePoint(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4) * 3);
						ai_xA[0] = iSlopeX;
						ai_yA[0] = iSlopeY;
						ai_xA[1] = xs[1];
						ai_yA[1] = ys[1];
						computeSlopePoint(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4) * 3);
						ai_xA[2] = xs[2];
						ai_yA[2] = ys[2];
						ai_xA[3] = iSlopeX;
						ai_yA[3] = iSlopeY;
						g.setColor(iColorPink);
						g.fillPolygon(ai_xA, ai_yA);
					}

					g.setColor(iColorGreen);
					g.drawPolygon(xs, ys);

				} else if (info.subKind == 3) {
					g.setColor(iColorOrange);
					g.fillPolygon(xs, ys);

					a.a.a.a.a_2[] shapeVertices = body.d().d();
					// width is the horizontal span between shape vertices 1 and 2. Half of it
					// gives the midpoints of edges 1-2 and 0-3, which tip the triangles (0, 1, mid
					// of 1-2) and (2, 3, mid of 0-3).
					int width = shapeVertices[2].g() - shapeVertices[1].g();

					// highlight triangles
					if (bViewOrtho && xs.length > 3) {
						computeSlopePoint(xs[1], ys[1], xs[2], ys[2], width, FixedMath.toFixed(width / 2));
						ai_x[0] = xs[0];
						ai_x[1] = xs[1];
						ai_x[2] = iSlopeX;
						ai_y[0] = ys[0];
						ai_y[1] = ys[1];
						ai_y[2] = iSlopeY;
						g.setColor(iColorSand);
						g.fillPolygon(ai_x, ai_y);

						computeSlopePoint(xs[0], ys[0], xs[3], ys[3], width, FixedMath.toFixed(width / 2));
						ai_x[0] = xs[2];
						ai_x[1] = xs[3];
						ai_x[2] = iSlopeX;
						ai_y[0] = ys[2];
						ai_y[1] = ys[3];
						ai_y[2] = iSlopeY;
						g.setColor(iColorSand);
						g.fillPolygon(ai_x, ai_y);
					}

					g.setColor(iColorPlankRim);
					g.drawPolygon(xs, ys);

				} else if (info.subKind == 4) {
					g.setColor(iBandColorTop);
					g.fillPolygon(xs, ys);
					g.setColor(0);
					g.drawPolygon(xs, ys);

					// Only the cannon body draws the figure. It uses the zoom sprite when zoomed
					// out and one exists, else the cannon sprite, else the blinking gunner with
					// the animated base, whose frame cycles 0, 1, 2 with getTime() % 9 / 3.
					if (body == playerBody) {
						g.setColor(0xFFFFFF);

						int x = scaleValue(iCanonX) - (iAccX >> 4);
						int y = scaleValue(iCanonY) - getSceneOffsetY();

						if (!bViewOrtho && ResourceManager.cannonZoomSprite != null) {
							ResourceManager.cannonZoomSprite.setPosition(x, y);
							ResourceManager.cannonZoomSprite.paint(g);
						} else if (ResourceManager.cannonSprite != null) {
							ResourceManager.cannonSprite.setPosition(x, y);
							ResourceManager.cannonSprite.paint(g);
							effects.paint(g, 1, (iAccX >> 4) + iGameHudX, getSceneOffsetY() + iGameHudY);
						} else {
							// blinking of the canon figure
							if (iBlinkDelay > 0) {
								// First come iBlinkDelay paints of frame 0. Then iBlinkCount runs
								// from 0 to 28 with frame 2 - |count - 14| / 5, which is 0 at both
								// ends and 2 at count 14. After that, randomizeStarFrame starts a
								// new delay.
								iBlinkDelay--;

								if (iBlinkDelay <= 0) {
									iBlinkCount = 0;
								}

								ResourceManager.gunnerAnim.setFrame(0);
							} else {
								ResourceManager.gunnerAnim.setFrame(2 - Math.abs(iBlinkCount - 14) / 5);

								if (iBlinkCount < 28) {
									iBlinkCount++;
								} else {
									randomizeStarFrame();
								}
							}

							ResourceManager.gunnerAnim.setPosition(x, y);
							ResourceManager.gunnerAnim.paint(g);

							effects.paint(g, 1, (iAccX >> 4) + iGameHudX, getSceneOffsetY() + iGameHudY);

							ResourceManager.cannonBaseBackAnim.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
							ResourceManager.cannonBaseBackAnim.setPosition(x - X_OFFSET_ANGLE, y + ResourceManager.gunnerAnim.getFrameHeight() + Y_OFFSET_ANGLE);
							ResourceManager.cannonBaseBackAnim.paint(g);

							ResourceManager.cannonBaseAnim.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
							ResourceManager.cannonBaseAnim.setPosition(x, y + ResourceManager.gunnerAnim.getFrameHeight());
							ResourceManager.cannonBaseAnim.paint(g);
						}
					}

				} else {
					g.setColor(iColorShadeB);
					g.fillPolygon(xs, ys);

					// shaded bands across the body
					if (bViewOrtho && xs.length > 3) {
						int height = getShapeHeight(body.d());

						computeSlopePoint(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4));
						ai_xA[0] = xs[0];
						ai_yA[0] = ys[0];
						ai_xA[1] = iSlopeX;
						ai_yA[1] = iSlopeY;
						computeSlopePoint(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4));
						ai_xA[2] = iSlopeX;
						ai_yA[2] = iSlopeY;
						ai_xA[3] = xs[3];
						ai_yA[3] = ys[3];
						g.setColor(iBandColorB);
						g.fillPolygon(ai_xA, ai_yA);

						computeSlopePoint(xs[0], ys[0], xs[1], ys[1], height, FixedMath.toFixed(height / 4) * 3);
						ai_xA[0] = iSlopeX;
						ai_yA[0] = iSlopeY;
						ai_xA[1] = xs[1];
						ai_yA[1] = ys[1];
						computeSlopePoint(xs[3], ys[3], xs[2], ys[2], height, FixedMath.toFixed(height / 4) * 3);
						ai_xA[2] = xs[2];
						ai_yA[2] = ys[2];
						ai_xA[3] = iSlopeX;
						ai_yA[3] = iSlopeY;
						g.setColor(iBandColorC);
						g.fillPolygon(ai_xA, ai_yA);
					}

					g.setColor(iColorDarkBlue);
					g.drawPolygon(xs, ys);
				}
			}
		}

		// ground

		g.setColor(iSkyColor);
		// Everything from iHorizonY minus the scene offset down to the bottom is filled with
		// iSkyColor, and the ground layer is drawn over it.
		g.fillRect(0, iHorizonY - getSceneOffsetY(), g.getWidth(), g.getHeight());

		ResourceManager.groundLayer.paint(g, -(iAccX >> 4) - iHorizonOffsetX, iGroundY - getSceneOffsetY());

		// The level end marker sits at scaleValue(iMaxSceneOffsetX) >> 4 plus one screen width,
		// relative to the camera.
		int iLevelEndX = scaleValue(iMaxSceneOffsetX) >> 4;
		ResourceManager.levelEndSprite.setPosition(iLevelEndX - (iAccX >> 4) + g.getWidth(), iHorizonY - getSceneOffsetY());
		ResourceManager.levelEndSprite.paint(g);

		effects.paint(g, 4, iAccX >> 4, getSceneOffsetY());

		// power bar

		int iBarWidth = (iPower << 8) / POWER_MAX * ResourceManager.screenWidth >> 8;
		int iBarY = imageProgress.getHeight();
		int iBarHeight = iProgressBarHeight;
		int iHalfHeight = iBarHeight / 2;
		int iStep = ResourceManager.screenWidth / 10;

		g.setColor(16730368);
		g.fillRect(0, iBarY, iBarWidth, iHalfHeight);
		g.setColor(11353344);
		g.fillRect(0, iBarY + iHalfHeight, iBarWidth, iHalfHeight);
		g.setColor(2232592);

		for (int x = 0; x < ResourceManager.screenWidth; x += iStep) {
			g.drawLine(x, iBarY, x, iBarY + iBarHeight);
		}

		g.getNativeGraphics().setStrokeStyle(1);
		g.drawLine(0, iBarY + iBarHeight, ResourceManager.screenWidth, iBarY + iBarHeight);
		g.getNativeGraphics().setStrokeStyle(0);

		// arrows pointing to enemies outside the screen

		for (int i = enemies.size() - 1; i >= 0; i--) {
			a.a.a.b_2 body = (a.a.a.b_2) enemies.elementAt(i);

			if (isVisible(g, body)) {
				continue;
			}

			boolean bLeft = false;
			boolean bRight = false;
			boolean bTop = false;
			boolean bBottom = false;

			int x = scaleValue(body.h().g()) - (iAccX >> 4);
			int y = scaleValue(body.h().h()) - getSceneOffsetY();
			int px = x;
			int py = y;

			// The marker is pinned to the edge the enemy lies beyond, with y 20 at the top. The
			// triangle's shape is chosen by that edge or corner.
			if (x < 0) {
				px = 0;
				bLeft = true;
			}

			if (x > ResourceManager.screenWidth) {
				px = g.getWidth();
				bRight = true;
			}

			if (y < 0) {
				py = 20;
				bTop = true;
			}

			if (y > ResourceManager.screenHeight) {
				py = ResourceManager.screenHeight;
				bBottom = true;
			}

			g.setColor(0xFF0000);

			if (bLeft) {
				if (bTop) {
					g.fillTriangle(px, py, px + 8, py, px + 8, py + 8);
				} else if (bBottom) {
					g.fillTriangle(px, py, px, py - 8, px + 8, py);
				} else {
					g.fillTriangle(px, py, px + 8, py - 8, px + 8, py + 8);
				}
			} else if (bRight) {
				if (bTop) {
					g.fillTriangle(px, py, px, py + 8, px - 8, py);
				} else if (bBottom) {
					g.fillTriangle(px, py - 8, px, py, px - 8, py);
				} else {
					g.fillTriangle(px - 8, py - 8, px, py, px - 8, py + 8);
				}
			} else if (bTop) {
				g.fillTriangle(px - 8, py + 8, px, py, px + 8, py + 8);
			} else if (bBottom) {
				g.fillTriangle(px - 8, py - 8, px + 8, py - 8, px, py);
			}
		}

		// HUD

		updateProgressImage(false);
		// The strip is redrawn only if something changed. imageProgress already exists at this
		// point, created by the updateProgressImage call at the end of resetGame or by a later
		// rebuild.
		imageProgress.paint(g, 0, 0);

		int iIconWidth = ResourceManager.shotIcons.getFrameWidth();
		int iIconY = imageProgress.getHeight() + iProgressBarHeight + 2;
		int iIconX = 1;

		// Draws one icon per queued shot using frame type - 5, stopping at the first 0.
		for (int i = 0; i < abLevelShots.length && abLevelShots[i] != 0; i++) {
			ResourceManager.shotIcons.setFrame(abLevelShots[i] - 5);
			ResourceManager.shotIcons.setPosition(iIconX, iIconY);
			ResourceManager.shotIcons.paint(g);
			iIconX += iIconWidth + 1;
		}

		int iButtonsY = iIconY + (ResourceManager.shotIcons.getFrameHeight() + 1);
		// Stored for the hit test in pressedLeftButton on the row drawn below.
		iHudY = iButtonsY;

		// Touch HUD row: the button that lowers iAngle, the fire button, and the button that
		// raises it. Each angle button changes frame at its limit. The fire button blinks every
		// two ticks when the followed shot has kind 6 to 18, and shows frame 5 while shots are
		// still in the world.
		if (iMode == MODE_GAME_ACTIVE && MyApplication.touchEnabled) {
			ResourceManager.hudButtons.setFrame(iAngle > -60 ? 0 : 1);
			ResourceManager.hudButtons.setPosition(1, iButtonsY);
			ResourceManager.hudButtons.paint(g);

			int iButtonX = 1 + (ResourceManager.hudButtons.getFrameWidth() + 1);

			if (topBody != null) {
				Flags info = (Flags) bodyInfo.get(topBody);

				if (info.kind >= 6 && info.kind <= 18) {
					ResourceManager.hudButtons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
				} else {
					ResourceManager.hudButtons.setFrame(5);
				}
			} else {
				ResourceManager.hudButtons.setFrame(isWaitingForBodiesToLand() ? 5 : 4);
			}

			ResourceManager.hudButtons.setPosition(iButtonX, iButtonsY);
			ResourceManager.hudButtons.paint(g);

			iButtonX += ResourceManager.hudButtons.getFrameWidth() + 1;

			ResourceManager.hudButtons.setFrame(iAngle < -13 ? 2 : 3);
			ResourceManager.hudButtons.setPosition(iButtonX, iButtonsY);
			ResourceManager.hudButtons.paint(g);
		}

		if (iMode != MODE_GAME_ACTIVE) {
			return;
		}

		// Bottom bar, drawn only during active play: touchButtons frames 2 and 5 either side of
		// centerX, arrow buttons outside them on touch devices, and softkey hints otherwise.
		// pressedLeftButton tests the same four slots.
		int iButtonWidth = ResourceManager.touchButtons.getFrameWidth();
		int iButtonHeight = ResourceManager.touchButtons.getFrameHeight();
		int xOffset = ResourceManager.centerX;
		int yOffset = ResourceManager.screenHeight - iButtonHeight;

		if (iMode != MODE_GAME_ACTIVE) {
			return;
		}

		g.setClip(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);

		ResourceManager.touchButtons.setFrame(2);
		ResourceManager.touchButtons.setPosition(xOffset - iButtonWidth, yOffset);
		ResourceManager.touchButtons.paint(g);

		ResourceManager.touchButtons.setFrame(5);
		ResourceManager.touchButtons.setPosition(xOffset, yOffset);
		ResourceManager.touchButtons.paint(g);

		if (!MyApplication.touchEnabled) {
			ResourceManager.softkeyHints.setFrame(10);
			ResourceManager.softkeyHints.setPosition(xOffset - iButtonWidth, yOffset + iButtonHeight - ResourceManager.softkeyHints.getFrameHeight());
			ResourceManager.softkeyHints.paint(g);

			ResourceManager.softkeyHints.setFrame(11);
			ResourceManager.softkeyHints.setPosition(xOffset, yOffset + iButtonHeight - ResourceManager.softkeyHints.getFrameHeight());
			ResourceManager.softkeyHints.paint(g);
		}

		if (MyApplication.touchEnabled) {
			ResourceManager.arrowButton.setPosition(xOffset - iButtonWidth * 2, yOffset);
			ResourceManager.arrowButton.setFlipped(false);
			ResourceManager.arrowButton.paint(g);

			ResourceManager.arrowButton.setPosition(xOffset + iButtonWidth, yOffset);
			ResourceManager.arrowButton.setFlipped(true);
			ResourceManager.arrowButton.paint(g);
		}
	}

	/**
	 * Creates a shot body at vecPosition with vecAcceleration and a shape from a.a.a.k.a(size / 2)
	 * with values 50, 60 and 70. It registers Flags with kind type, subKind 2 and 3000 hits, makes
	 * the shot topBody and builds a new aimJoint for it. A caller that makes several shots is left
	 * with topBody and aimJoint on the last one.
	 */
	private void fireShot( final byte type, final int size, a.a.a.a.a_2 vecPosition, a.a.a.a.a_2 vecAcceleration ) {

		System.out.println("vecAcceleration[" + vecAcceleration.g() + ", " + vecAcceleration.h());

		a.a.a.k shape = a.a.a.k.a(size / 2);
		shape.f(50);
		shape.d(60);
		shape.b(70);

		a.a.a.b_2 body = new a.a.a.b_2(vecPosition, shape, true);
		body.b(vecAcceleration);
		body.a(false);

		world.a(body);

		topBody = body;
		topBody.a(2);

		Flags info = new Flags(this, "Shot", type, (byte) 2);
		info.hits = 3000;
		bodyInfo.put(body, info);

		aimJoint = a.a.a.h.a(topBody, null, 4, 1, 1, 1, 1);
		world.b(aimJoint);
	}

	/**
	 * Replaces the followed shot with 20 kind-18 fragments of size 20, each given the velocity
	 * (a.a.a.a.c.b(200), 0) passed through a_2.a(20) and the i-th rotation. The original goes to
	 * world.b and leaves bodyInfo, and topBody is cleared so that no fragment is followed.
	 */
	private void triggerBonus() {
		Flags info = (Flags) bodyInfo.get(topBody);

		if (info != null) {
			info.hits = -1;
		}

		a.a.a.a.a_2 origin = a.a.a.a.a_2.a(0, 0);
		a.a.a.a.a_2 vecCenter = topBody.a(origin);
		a.a.a.b_2 bomb = topBody;

		int bomb_power = 20;

		for (int i = 0; i < bomb_power; i ++) {
			// divide the full circle by the number of fragments
			a.a.a.a.b_2 r = a.a.a.a.b_2.a(105414356 / bomb_power * i);

			// set bomb exploding projection
			a.a.a.a.a_2 vecVelocity = new a.a.a.a.a_2(a.a.a.a.c.b(200), 0);
			vecVelocity.a(bomb_power);

			fireShot((byte) 18, bomb_power, vecCenter, r.a(vecVelocity));
		}

		world.b(bomb);

		bodyInfo.remove(bomb);

		topBody = null;
	}

	/**
	 * a is in thousandths of iScaleBase. With a base of 1000, setScale(500) makes scaleValue(200)
	 * = 100, so iHorizonY becomes 100 and iGroundY 95, and the sprites drawn at world scale are
	 * resized. The cannon sprite is scaled only when no separate zoom sprite exists.
	 */
	private void setScale( int a ) {
		System.out.println("setScale(" + a + ")");

		iScale = iScaleBase * a / SCALE_GAME;

		iHorizonY = scaleValue(200);

		iHorizonOffsetX = 100;

		iGroundY = scaleValue(190);

		AnimatedImage hud = ResourceManager.soldierAnim;

		hud.setScale(a, a);

		if ((ResourceManager.cannonSprite != null) && (ResourceManager.cannonZoomSprite == null)) {
			hud = ResourceManager.cannonSprite;
			hud.setScale(a, a);
		}

		hud = ResourceManager.breakAnim;
		hud.setScale(a, a);

		hud = ResourceManager.shotBreakAnim;
		hud.setScale(a, a);

		hud = ResourceManager.woodBreakAnim;
		hud.setScale(a, a);

		hud = ResourceManager.stoneBreakAnim;
		hud.setScale(a, a);

		hud = ResourceManager.levelEndSprite;
		hud.setScale(a, a);

		ResourceManager.groundLayer.setScale(a, a);

	}

	/**
	 * Reloads the current level and resets the camera, input and power. iMode is held at 0 during
	 * the work and restored at the end, and lPause is refilled to 2000 for the result delay. The
	 * level is built with the screen in ORIENTATION_AUTO, and the caller's orientation is restored
	 * afterward.
	 */
	private void resetGame() {
		Log.begin(100, "ScreenGame", "resetGame()");

		// pause animations
		int bMode = iMode;

		iMode = 0;

		MyApplication.busy = true;
		lPause = 2000L;

		int ioBackupScale = GameCanvas2.getInstance().getDevice().getScreen().getOrientation();

		iCurrentScore = 0;
		bUpdateProgress = true;

		randomizeStarFrame();

		// LEVEL LOADING

		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_AUTO);

		calculateResolutionVars();
		loadLevel(ResourceManager.levelIndex, ResourceManager.worldIndex);

		createContactsForEnemies();

		// REVERT ORIENTATION TO USER DEFINED

		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ioBackupScale);

		calculateResolutionVars();

		iAccX = iMinSceneOffsetX;
		iAccY = iMinSceneOffsetY;
		bFiring = false;
		bLeftHeld = false;
		bRightHeld = false;
		bUpHeld = false;
		bDownHeld = false;
		iPower = 0;

		// loadLevel set the scale back to 1000, so a zoomed view is entered again: setting
		// bViewOrtho to true makes toggleZoom zoom out once more and double iAccY.
		if (!bViewOrtho) {
			bViewOrtho = true;
			toggleZoom();
		}

		MyApplication.busy = false;

		bUpdateProgress = true;
		updateProgressImage(false);

		iMode = bMode;

		Log.end(100, "ScreenGame", "resetGame()");
	}

	/**
	 * Sets iBlinkDelay, the paints before the gunner's next blink, to 70 plus 20 times
	 * MathUtil.random(5).
	 */
	private void randomizeStarFrame() {
		iBlinkDelay = MathUtil.random(5) * 20 + 70;
	}

	/**
	 * Resets layout values for the current screen and world. iScreenWidth is screenHeight, or
	 * screenWidth in ORIENTATION_AUTO, and iMinSceneOffsetY = -((iScreenWidth + 80 - 320) << 4),
	 * so 320 gives -1280, a shift of -80. iAccY is reset to that value, so every call moves the
	 * camera back to its top.
	 */
	private void calculateResolutionVars() {
		Log.begin(100, "ScreenGame", "calculateResolutionVars()");

		ResourceManager.updateScreenSize();

		int iScreenWidth = ResourceManager.screenHeight;

		if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == ORIENTATION_AUTO) {
			iScreenWidth = ResourceManager.screenWidth;
		}

		iGameHudX = 7;
		iGameHudY = 3;

		X_OFFSET_SLING = 15;
		Y_OFFSET_SLING = 40;

		X_OFFSET_ANGLE = 8;
		Y_OFFSET_ANGLE = 3;

		iStarX = 5;
		iStarY = 3;

		iTextX = 5;
		iTextY = 3;

		iProgressBarHeight = 7;

		iViewWidthBase = 320;

		iGroundTile = 70;

		iDecorsY = 150;

		// Worlds 2 and 3 move the far layer and the near layer: world 2 uses 35 and 40, and world
		// 3 uses 70 and 30.
		if (ResourceManager.worldIndex == 2) {
			iGroundTile = 35;
			iDecorsY = 190 - 150;
		}

		if (ResourceManager.worldIndex == 3) {
			iGroundTile = 70;
			iDecorsY = 190 - 160;
		}

		iMinSceneOffsetX = -352;
		iMinSceneOffsetY = -((iScreenWidth + 80 - 320) << 4);

		iAccY = iMinSceneOffsetY;

		Log.info(100, "ScreenGame", "iSceneOffsetYMax = " + (iMinSceneOffsetY >> 4));

		Log.end(100, "ScreenGame", "calculateResolutionVars()");

	}

	/**
	 * Builds the score strip: scoreBar frame 1 tiled across the width, frames 0 and 2 as end caps,
	 * and the score right-aligned and zero-padded to six digits, so 1234 becomes 001234. Up to
	 * three stars come from MathUtil.ratio(score, max, 3), and a negative result is shown as
	 * three.
	 */
	private void updateProgressImage( boolean a ) {
		if (!bUpdateProgress) {
			return;
		}

		Log.begin(100, "ScreenGame", "updateProgressImage()");

		if (imageProgress == null) {
			imageProgress = new Image(ResourceManager.screenWidth, ResourceManager.scoreBar.getFrameHeight());
		}

		System.out.println("updateProgressImage()");

		GameGraphics g = imageProgress.getGraphics();
		g.setClip(0, 0, g.getWidth(), g.getHeight());

		int iResourceInc = ResourceManager.scoreBar.getFrameWidth();

		ResourceManager.scoreBar.setFrame(1);

		for (int i = 0; i < ResourceManager.screenWidth; i += iResourceInc) {
			ResourceManager.scoreBar.setPosition(i, 0);
			ResourceManager.scoreBar.paint(g);
		}

		ResourceManager.scoreBar.setFrame(0);
		ResourceManager.scoreBar.setPosition(0, 0);
		ResourceManager.scoreBar.paint(g);

		ResourceManager.scoreBar.setFrame(2);
		ResourceManager.scoreBar.setPosition(ResourceManager.screenWidth - iResourceInc, 0);
		ResourceManager.scoreBar.paint(g);

		StringBuffer buffer = new StringBuffer();
		buffer.append(iCurrentScore);

		while (buffer.length() < 6) {
			buffer.insert(0, '0');
		}

		int iTextWidth = ScreenMenu2.getTextWidth(buffer.toString());
		ScreenMenu2.drawText(g, g.getWidth() - iTextWidth - iTextX, iTextY, buffer.toString());

		int iStarFocusX = iStarX;
		int iStarFocusY = iStarY;

		int iScore = MathUtil.ratio(iCurrentScore, iMaxLevelScore, 3);
		if (iScore < 0) {
			iScore = 3;
		}
		if(iScore>3 ) iScore=3;
		for (int si = 0; si < iScore; si ++) {
			ResourceManager.star.paint(g, iStarFocusX, iStarFocusY);

			iStarFocusX += ResourceManager.star.getWidth();
		}

		bUpdateProgress = false;

		Log.end(100, "ScreenGame", "updateProgressImage()");
	}

	/**
	 * Stores the score only if it beats the saved score for this level. Scores and stars are
	 * indexed by worldIndex - 1 and levelIndex - 1, so both indices start at 1. Unlike the strip,
	 * the saved star count is at least 1, and each new record is saved at once.
	 */
	private void updateTopScore() {
		Log.begin(50, "ScreenGame", "updateTopScore()");

		Log.info(50, "ScreenGame", "iLevelScore : " + iCurrentScore);
		Log.info(50, "ScreenGame", "OldScore : " + GameData.scores[ResourceManager.worldIndex - 1][ResourceManager.levelIndex - 1]);

		if (iCurrentScore > GameData.scores[ResourceManager.worldIndex - 1][ResourceManager.levelIndex - 1]) {
			short iScore = (short)MathUtil.ratio(iCurrentScore, iMaxLevelScore, 3);

			if (iScore < 0) {
				iScore = 3;
			}

			if(iScore>3 ) iScore=3;
			if(iScore==0 ) iScore=1;

			GameData.scores[ResourceManager.worldIndex - 1][ResourceManager.levelIndex - 1] = iCurrentScore;
			GameData.stars[ResourceManager.worldIndex - 1][ResourceManager.levelIndex - 1] = iScore;

			GameData.updateProgress();

			// Data persistence
			GameData.save();
		}

		Log.end(50, "ScreenGame", "updateTopScore()");
	}

	/**
	 * Builds a new world from "/s" + world + "l" + level + ".dat", so world 1 level 3 reads
	 * /s1l3.dat. A landscape at height 200 and the cannon (kind 2, subKind 4) at (22, 171) are
	 * added in every case, and this screen is passed to world.a. Without the file the level has no
	 * enemies, so update reports success once lPause runs out.
	 */
	private void loadLevel( int iLevel, int iWorld ) {
		Log.begin(100, "ScreenGame", "loadLevel()");

		ResourceLoader d = GameCanvas2.getInstance().getDevice().getResources();

		// load physics -------------------------------

		StringBuffer buffer = new StringBuffer();
		buffer.append("/s");
		buffer.append(iWorld);
		buffer.append("l");
		buffer.append(iLevel);
		buffer.append(".dat");

		String filename = buffer.toString();

		enemies.removeAllElements();

		world = new a.a.a.c();

		world.a(100);

		a.a.a.e landscape = new a.a.a.e();

		landscape.a(a.a.a.a.a_2.a(0, 200), a.a.a.a.a_2.a(1000, 200), (short) 1);
		world.a(landscape);
		landscape.d().b(100);

		effects.groundY = FixedMath.toFixed(195);
		effects.reset();

		iScaleBase = iViewWidthBase * SCALE_GAME / ORTHO_HEIGHT;

		setScale(SCALE_GAME);

		topBody = null;

		System.gc();

		// Add canon

		a.a.a.k shape = a.a.a.k.a(45, 22);

		shape.f(1000);
		shape.d(0);
		shape.b(0);

		iCanonX = 0 - X_OFFSET_SLING;
		iCanonY = 160 - Y_OFFSET_SLING;

		iAngle = -45;

		a.a.a.b_2 body = new a.a.a.b_2(a.a.a.a.a_2.a(22, 171), shape, true);
		body.c(false);
		body.c(iAngle);

		world.a(body);

		playerBody = body;

		bodyInfo.put(body, new Flags(this, "Player canon", (byte) 2, (byte) 4));

		world.a(this);

		if (!ResourceLoader.exists(filename)) {
			System.out.println("loadLevel(\"" + filename + "\") : file not found");

		} else {
			// File layout: a byte body count; then for each body type, subType, a short starting
			// hits value, a byte vertex count, int x and y per vertex, three shape ints, the
			// static and bullet flags, angle, x and y.
			DataReader dr = d.open(filename);

			iDrawBodyCount = dr.readByte();

			System.out.println("iDrawBodyCount: " + iDrawBodyCount);

			for (int i = 0; i < iDrawBodyCount; i++) {

				byte type = dr.readByte();
				byte subType = dr.readByte();
				short iBodyBehavior = dr.readShort();

				Flags info = new Flags(this, "", type, subType);
				info.hits = iBodyBehavior;

				byte vertcount = dr.readByte();

				a.a.a.a.a_2[] vertices = new a.a.a.a.a_2[vertcount];

				for (int v = 0; v < vertices.length; v ++) {
					vertices[v] = new a.a.a.a.a_2();
					vertices[v].a = dr.readInt();
					vertices[v].b = dr.readInt();
				}

				a.a.a.k bodyShape = new a.a.a.k(vertices);

				bodyShape.e(dr.readInt());
				bodyShape.c(dr.readInt());
				bodyShape.g(dr.readInt());
				bodyShape.c();

				boolean bBodyIsStatic = dr.readBoolean();
				boolean bBodyIsBullet = dr.readBoolean();
				int angle = dr.readInt();
				int x = dr.readInt();
				int y = dr.readInt();

				a.a.a.b_2 levelBody = new a.a.a.b_2(new a.a.a.a.a_2(x, y), bodyShape, bBodyIsStatic);

				levelBody.b(angle);

				levelBody.a(bBodyIsBullet);

				world.a(levelBody);

				bodyInfo.put(levelBody, info);

				if (type == 4) {
					enemies.addElement(levelBody);
				}
			}

			// read the initial decorations

			Log.info(100, "ScreenGame", "loading decors)");

			// Two decoration lists follow, each a byte count and then name, x, y and flip per
			// entry. Entries whose image is missing are still read in full, keeping the stream
			// aligned, and then dropped.
			decorsFactory.removeAllElements();

			byte decor_count = dr.readByte();

			for (int i = 0; i < decor_count; i ++) {
				Image image = ResourceManager.getDecorImage(0, dr.readString());

				int x = dr.readInt();
				int y = dr.readInt();
				boolean flip = dr.readBoolean();

				if (image != null) {
					AnimatedImage animator = new AnimatedImage(image, 1, 1);
					animator.setReferencePoint(animator.getFrameWidth() / 2, animator.getFrameHeight() / 2);
					animator.setMirrored(flip);
					animator.setPosition(x, y);

					decorsFactory.addElement(animator);
				}
			}

			decorsScene.removeAllElements();

			decor_count = dr.readByte();

			for (int i = 0; i < decor_count; i ++) {
				Image image = ResourceManager.getDecorImage(1, dr.readString());

				int x = dr.readInt();
				int y = dr.readInt();
				boolean flip = dr.readBoolean();

				if (image != null) {
					AnimatedImage animator = new AnimatedImage(image, 1, 1);
					animator.setReferencePoint(animator.getFrameWidth() / 2, animator.getFrameHeight() / 2);
					animator.setMirrored(flip);
					animator.setPosition(x, y);

					decorsScene.addElement(animator);
				}
			}

			// get player's maximum score potential
			iMaxLevelScore = dr.readInt();
			System.out.println("iMaxLevelScore: " + iMaxLevelScore);

			// read the shots available in the current level
			for (int i = abLevelShots.length - 1; i >= 0; i --) {
				abLevelShots[i] = dr.readByte();

				System.out.println("abLevelShots[" + i + "]: " + abLevelShots[i]);
			}

			dr.close();

			System.gc();

			Log.end(100, "ScreenGame", "loadLevel()");
		}
	}

	/**
	 * Gives each enemy the same a.a.a.h.a(body, null, 4, 1, 1, 1, 1) joint that fireShot makes for
	 * shots and passes it to world.b. It must run after loadLevel has filled enemies.
	 */
	private void createContactsForEnemies() {
		Log.begin(100, "ScreenGame", "createContactsForEnemies()");

		for (int i = enemies.size() - 1; i >= 0; i--) {
			a.a.a.b_2 body = (a.a.a.b_2) enemies.elementAt(i);

			a.a.a.h joint = a.a.a.h.a(body, null, 4, 1, 1, 1, 1);
			world.b(joint);
		}

		Log.end(100, "ScreenGame", "createContactsForEnemies()");
	}

	/**
	 * Tests the body's circle, with the radius taken from body.d().e(), against the camera window.
	 * It returns false only when the circle lies wholly beyond one of the four edges.
	 */
	private boolean isVisible( GameGraphics g, final a.a.a.b_2 body ) {

		// transform coordinate from world to screen space

		a.a.a.a.a_2 pos = body.h();

		int x = scaleValue(pos.g());
		int y = scaleValue(pos.h());

		int radius = scaleValue(a.a.a.a.c.c(body.d().e()));

		if (x + radius < iAccX >> 4) {
			return false;
		}

		if (y + radius < getSceneOffsetY()) {
			return false;
		}

		if (x - radius > (iAccX >> 4) + g.getWidth()) {
			return false;
		}

		if (y - radius > getSceneOffsetY() + g.getHeight()) {
			return false;
		}

		return true;
	}

	// point on the segment (x1, y1)-(x2, y2) at the given fixed-point distance from its start
	private void computeSlopePoint( int x1, int y1, int x2, int y2, int val, int height ) {
		// Near-vertical segments (|dx| < 10) are walked along y and all others along x. The ends
		// are ordered so the walk goes forward, and when they are swapped, height becomes
		// toFixed(val) - height, measured from the other end. The step is height divided by
		// FixedMath.sqrt(factorSq + 65536), and the other coordinate follows from the slope
		// factor.
		if (Math.abs(x2 - x1) < 10) {
			if (y1 > y2) {
				int temp = x1;
				x1 = x2;
				x2 = temp;

				temp = y1;
				y1 = y2;
				y2 = temp;

				height = FixedMath.toFixed(val) - height;
			}

			int difx = x2 - x1;
			int dify = y2 - y1;

			// A zero run is replaced by 1 so that the slope division stays defined. The x-walk
			// below does the same with difx.
			if (dify == 0) {
				dify = 1;
			}

			int factor = FixedMath.toFixed(difx) / dify;

			int factorSq = FixedMath.multiply(factor, factor);

			iSlopeY = FixedMath.toInt((long) (FixedMath.toFixed(y1) + FixedMath.divide(height, FixedMath.sqrt(factorSq + 65536))));
			iSlopeX = FixedMath.toInt((long) (factor * (iSlopeY - y1))) + x1;

			return;
		}

		if (x1 > x2) {
			int temp = x1;
			x1 = x2;
			x2 = temp;

			temp = y1;
			y1 = y2;
			y2 = temp;

			height = FixedMath.toFixed(val) - height;
		}

		int difx = x2 - x1;
		int dify = y2 - y1;

		if (difx == 0) {
			difx = 1;
		}

		int factor = FixedMath.toFixed(dify) / difx;

		int factorSq = FixedMath.multiply(factor, factor);

		iSlopeX = FixedMath.toInt((long) (FixedMath.toFixed(x1) + FixedMath.divide(height, FixedMath.sqrt(factorSq + 65536))));
		iSlopeY = FixedMath.toInt((long) (factor * (iSlopeX - x1))) + y1;
	}

	/**
	 * Vertical distance from shape vertex 0 to vertex 1, used as the full edge length when placing
	 * band points.
	 */
	private static int getShapeHeight( a.a.a.k shape ) {
		a.a.a.a.a_2[] vertices = shape.d();

		return vertices[1].h() - vertices[0].h();
	}

	/**
	 * Bodies without Flags, or already breaking, are ignored. Above an impact of 600, a burst is
	 * added, subKind 2 takes a third of the impact and subKind 3 a fifth; below that the full
	 * value applies. Example: 900 on subKind 2 deals 300 damage and scores 30.
	 */
	private void applyDamage( a.a.a.b_2 body, int impactSpeed ) {
		Flags info = (Flags) bodyInfo.get(body);

		if (info == null) {
			return;
		}

		if (info.hits < 0) {
			return;
		}

		int px = body.h().g();
		int py = body.h().h();

		final int minImpactSpeedForBurst = 600;

		if (impactSpeed > minImpactSpeedForBurst) {
			// impact parameters depending on the bodys material
			switch (info.subKind) {
			case 1:
				effects.addBurst(px, py, iColorLocked);
				break;
			case 2:
				impactSpeed /= 3;
				effects.addBurst(px, py, iColorShadeB);
				break;
			case 3:
				impactSpeed /= 5;
				effects.addBurst(px, py, iColorOrange);
				break;
			default:
				break;
			}
		}

		SoundManager.vibrate(impactSpeed / 8);

		info.hits -= impactSpeed;

		int levelScore = impactSpeed / 10;

		// At zero hits or below, the body starts its destruction animation, stops being followed,
		// and gets body.c(false) and body.b(false). An enemy adds 5000 points and leaves enemies,
		// which can complete the level.
		if (info.hits <= 0) {
			info.hits = -1;

			if (body == topBody) {
				// Reset
				topBody = null;
			}

			body.c(false);
			body.b(false);

			if (info.kind == 4) {
				// add bonus points for destroying an enemy

				levelScore += 5000;

				enemies.removeElement(body);
			}
		}

		iCurrentScore += levelScore;
		bUpdateProgress = true;

	}

	/**
	 * Explodes a kind-8 shot when it is the followed body in a contact. It runs after applyDamage,
	 * so a kind-8 shot destroyed by the same impact is no longer topBody and does not explode.
	 */
	private void handleBodyHeld( a.a.a.b_2 body ) {
		if (body != topBody) {
			return;
		}

		Flags info = (Flags) bodyInfo.get(body);

		if (info == null) {
			return;
		}

		if (info.kind == 8) {
			triggerBonus();
		}
	}

	@Override
	public final void a( a.a.a.h event, Object contactObj ) {
		a.a.a.d c = (a.a.a.d) contactObj;

		a.a.a.b_2 b1 = c.d();
		a.a.a.b_2 b2 = c.e();

		if ((b1 == playerBody) || (b2 == playerBody)) {
			// collision with player not considered
			return;
		}

		int impactSpeed = a.a.a.a.c.c(c.i());

		if (impactSpeed < 500) {
			// impact must be above a certain minimal speed
			return;
		}

		a.a.a.a.a_2 velocity1 = b1.i();
		a.a.a.a.a_2 velocity2 = b2.i();

		int iSpeed1 = a.a.a.a.c.c(velocity1.d());
		int iSpeed2 = a.a.a.a.c.c(velocity2.d());

		final int minSpeedForImpactOfPly = 12;

		// at least one of the bodies must move fast enough
		if ((iSpeed1 < minSpeedForImpactOfPly) && (iSpeed2 < minSpeedForImpactOfPly)) {
			return;
		}

		applyDamage(b1, impactSpeed);
		applyDamage(b2, impactSpeed);
		handleBodyHeld(b1);
		handleBodyHeld(b2);
	}

	@Override
	public final void onMenuAction( int action ) {
		if (iMode == MODE_PAUSED) {
			switch (action) {
			case MENU_RESUME:
				iLastMode = MODE_GAME_ACTIVE;
				Transition.fadeOut(this);
				return;
			case MENU_RESTART:
				resetGame();
				iLastMode = MODE_GAME_ACTIVE;
				Transition.fadeOut(this);
				return;
			case MENU_INSTRUCTIONS:
				iLastMode = MODE_INSTRUCTIONS;
				Transition.fadeOut(this);
				return;
			case MENU_OPTIONS:
				iLastMode = MODE_OPTIONS;
				Transition.fadeOut(this);
				return;
			case MENU_BACK_TO_MAIN:
				iLastMode = MODE_EXIT;
				Transition.fadeOut(this);
				break;
			default:
				break;
			}
		} else if (iMode == MODE_OPTIONS) {
			Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + action + ")");

			switch (action % 2) {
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

			((GameCanvas2) app).repaint();

			Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");
		}
	}

	@Override
	public final void paintItem( GameGraphics g, MenuItem item, boolean isSelected ) {

		int w1 = ResourceManager.arrows.getFrameHeight() + ResourceManager.panel.getFrameHeight() / 4;

		// text and result panels instead of a selectable menu
		boolean isTextPanel = iMode == MODE_TOP_SCORE ||
				iMode == MODE_FAILED ||
				iMode == MODE_INSTRUCTIONS ||
				iMode == MODE_GAME_LOADED ||
				iMode == MODE_SOUND_PROMPT;

		boolean arrowUpVisible = !isTextPanel;
		boolean arrowDownVisible = !isTextPanel;

		if (item.index == 0) {
			int h2 = (ResourceManager.screenHeight - (ResourceManager.panel.getFrameHeight() << 1));

			if (h2 < ResourceManager.panel.getFrameHeight() / 2 * 5) {
				h2 = ResourceManager.panel.getFrameHeight() / 2 * 5;
			}

			if ((iMode == MODE_GAME_LOADED || iMode == MODE_SOUND_PROMPT) && h2 > iTextHeight + ResourceManager.panel.getFrameHeight()) {
				h2 = iTextHeight + ResourceManager.panel.getFrameHeight();
			}

			if (isTextPanel) {
				if (iMode != MODE_INSTRUCTIONS && iMode != MODE_GAME_LOADED && iMode != MODE_SOUND_PROMPT) {
					h2 = (ResourceManager.resultSprite.getFrameHeight() << 1) + w1;
				} else {
					arrowUpVisible = ResourceManager.textScroll < 0;
					arrowDownVisible = ResourceManager.textScroll > h2 - ResourceManager.textContentHeight;
				}
			}

			// apply scaling during mode transition
			int h3 = h2;

			if (Transition.state != 0) {
				h3 = 2 + MathUtil.scale(Transition.progress, Transition.duration, h2 - 2);
			}

			ResourceManager.paintPanel(g, h3, Transition.state != 0,
					!isTextPanel, arrowUpVisible, arrowDownVisible,
					false, false);

		}

		// Text that fits without scroll arrows uses the full text view. Otherwise w1 is trimmed at
		// the top and bottom to leave room for the arrows.
		if (!arrowUpVisible && !arrowDownVisible && (iMode == MODE_GAME_LOADED || iMode == MODE_SOUND_PROMPT)) {
			g.setClip(0, ResourceManager.textViewY, ResourceManager.screenWidth, ResourceManager.textViewHeight);
		} else {
			g.setClip(0, ResourceManager.textViewY + w1, ResourceManager.screenWidth, ResourceManager.textViewHeight - (w1 << 1));
		}

		if (iMode == MODE_INSTRUCTIONS || iMode == MODE_GAME_LOADED || iMode == MODE_SOUND_PROMPT) {
			return;
		}

		// Items slide between selections. yOffset is the jump from the previous item to the
		// selected one, flipped to one item height when the selection wrapped, and item.offsetY
		// eases it in over Menu.SCROLL_STEPS.
		if (iMode != MODE_TOP_SCORE && iMode != MODE_FAILED) {

			int selectedY = (ResourceManager.screenHeight - item.height) / 2 - menu.getItem(menu.selectedIndex).y;
			int yOffset = selectedY - ((ResourceManager.screenHeight - item.height) / 2 - menu.getItem(menu.previousIndex).y);

			if (yOffset < -item.height) {
				yOffset = item.height;
			}

			if (yOffset > item.height) {
				yOffset = -item.height;
			}

			item.offsetY = selectedY - yOffset + MathUtil.scale(menu.scrollStep, Menu.SCROLL_STEPS, yOffset);

			AnimatedImage menuSelector = ResourceManager.menuButtons;

			if (iMode == MODE_OPTIONS) {
				menuSelector = ResourceManager.optionsButtons;
			}

			// At the ends of the list, the wrapped neighbour is drawn above the first item or
			// below the last one. Button frames are index * 2, plus 1 when the item is selected.
			if ((item.index == 0) && (isSelected)) {
				menuSelector.setFrame((menu.itemCount - 1) * 2);

				menuSelector.setPosition(X_OFFSET_LEFT + item.x, item.getDrawY() - item.height);
				menuSelector.paint(g);
			}

			if ((item.index == (menu.itemCount - 1)) && (isSelected)) {
				menuSelector.setFrame(0);

				menuSelector.setPosition(X_OFFSET_LEFT + item.x, item.getDrawY() + item.height);
				menuSelector.paint(g);
			}

			menuSelector.setFrame((item.index * 2) + (isSelected ? 1 : 0));
			menuSelector.setPosition(X_OFFSET_LEFT + item.x, item.getDrawY());
			menuSelector.paint(g);

			if (iMode == MODE_OPTIONS) {
				// Checkboxes follow the parity rule of onMenuAction: even items show soundEnabled
				// and odd items vibrationEnabled.
				if (item.index % 2 == 0) {
					ResourceManager.checkbox.setFrame(GameData.soundEnabled ? 0 : 1);
				} else {
					ResourceManager.checkbox.setFrame(GameData.vibrationEnabled ? 0 : 1);
				}

				ResourceManager.checkbox.setPosition(X_OFFSET_LEFT + item.x + item.width, item.getDrawY());
				ResourceManager.checkbox.paint(g);
			}
			return;
		}

		// Result screens draw resultSprite frame 1 on success and frame 0 on failure.
		ResourceManager.resultSprite.setFrame((iMode == MODE_TOP_SCORE) ? 1 : 0);
		ResourceManager.resultSprite.setPosition(X_OFFSET_LEFT + item.x, item.getDrawY());
		ResourceManager.resultSprite.paint(g);
	}

	@Override
	public final void onTransitionFinished() {
		int iLastModeL = iMode;
		int iModeL = iLastMode;

		iMode = iModeL;
		if (iMode == MODE_PAUSED) {
			createPauseMenu();

			switch (iLastModeL) {
			case MODE_INSTRUCTIONS:
				menu.select(2);
				break;
			case MODE_OPTIONS:
				menu.select(3);
				return;
			default:
				break;
			}
		} else if (iMode == MODE_SOUND_PROMPT) {
			createSoundPrompt();
		} else if (iMode == MODE_GAME_LOADED) {
			createLevelIntro();
		} else if (iMode == MODE_OPTIONS) {
			createOptionsMenu();
		} else if (iMode == MODE_INSTRUCTIONS) {
			createInstructions();
		} else if (iMode == MODE_EXIT) {
			// Leaving swaps in a new ScreenMenu3 and marks the game completed when levelIndex
			// reached 21. It drops this screen and unloads game and level resources, and iMode 0
			// leaves this object idle.
			GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);
			calculateResolutionVars();

			MyApplication.menuScreen = new ScreenMenu3();
			MyApplication.menuScreen.fromGame = true;
			MyApplication.menuScreen.gameCompleted = ResourceManager.levelIndex == 21;
			MyApplication.currentScreen = MyApplication.menuScreen;
			MyApplication.gameScreen = null;

			SoundManager.stop();

			ResourceManager.unloadGameResources();
			ResourceManager.unloadLevelResources();

			iMode = 0;
		}
	}

	@Override
	public final void onPause() {
		Log.begin(0, "ScreenGame", "onPause()");
		SoundManager.stop();
		pauseGame(true);
		Log.end(0, "ScreenGame", "onPause()");
	}

	@Override
	public final void onResume() {
		// Restarts sound only. The game stays in its current mode until the player resumes from
		// the menu.
		Log.begin(0, "ScreenGame", "onResume()");
		SoundManager.play();
		Log.end(0, "ScreenGame", "onResume()");
	}

	@Override
	public final void onSizeChanged() {
		GameCanvas2.getInstance().getDevice().getScreen().setOrientation(ORIENTATION_PORTRAIT);
		calculateResolutionVars();

		switch (iMode) {
		case MODE_GAME_LOADED: {
			createLevelIntro();
			break;
		}
		case MODE_PAUSED: {
			createPauseMenu();
			break;
		}
		case MODE_TOP_SCORE: {
			createSuccessMenu();
			break;
		}
		case MODE_FAILED: {
			createFailureMenu();
			break;
		}
		case MODE_OPTIONS: {
			createOptionsMenu();
			break;
		}
		case MODE_SOUND_PROMPT: {
			createSoundPrompt();
			break;
		}
		default:
			break;
		}

		imageProgress = null;
		bUpdateProgress = true;
		updateProgressImage(false);
	}

	@Override
	public final void pressedLeftButton(int x, int y) {
		// Touches are turned into key presses or direct actions according to the mode, and are
		// ignored during fades.
		if (Transition.state != 0) {
			return;
		}

		GameAction pKeyAction = GameCanvas2.getInstance().getDevice().getKeys();

		switch (iMode) {
		// STATIC
		case MODE_GAME_LOADED:
		case MODE_INSTRUCTIONS:
		case MODE_SOUND_PROMPT: {
			// In the intro and the sound prompt, the left softkey is tested first. In instructions
			// outside tutorial mode on a touch device, a touch rebuilds the instructions. Then
			// come the right softkey and the scroll arrows, whose keys 50 and 56 update reads for
			// scrolling.
			if (iMode != MODE_GAME_LOADED && iMode != MODE_SOUND_PROMPT) {
				if (iMode == MODE_INSTRUCTIONS && !bTutorialMode && MyApplication.touchEnabled) {
					createInstructions();
					return;
				}
			} else if (ResourceManager.isLeftSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.LEFT_SOFTKEY);
				return;
			}

			if (ResourceManager.isRightSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.RIGHT_SOFTKEY);
				return;
			}

			// Arrow hit areas reach two arrow widths either side of arrowsX and run from half an
			// arrow above each arrow to one and a half arrows below it.
			int delta_x = Math.abs(x - ResourceManager.arrowsX);

			if (delta_x > (ResourceManager.arrows.getFrameWidth() << 1)) {
				return;
			}

			int y1 = ResourceManager.arrows.getFrameHeight() / 2;

			if ((y >= ResourceManager.arrowUpY - y1) && (y <= ResourceManager.arrowUpY + 3 * y1)) {
				pKeyAction.press(50);
				((GameCanvas2) app).repaint();
				return;
			}

			if ((y >= ResourceManager.arrowDownY - y1) && (y <= ResourceManager.arrowDownY + 3 * y1)) {
				pKeyAction.press(56);
				((GameCanvas2) app).repaint();
				return;
			}

			break;
		}

		case MODE_GAME_ACTIVE: {
			if (ResourceManager.isLeftSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.LEFT_SOFTKEY);
				return;
			}
			if (ResourceManager.isRightSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.RIGHT_SOFTKEY);
				return;
			}

			// The key codes are chosen to land on the same flag in either orientation under
			// handleKey's mapping. The first HUD button sends 54 in ORIENTATION_AUTO and 50
			// otherwise, both setting bLeftHeld. The third sets bRightHeld, and the middle sends
			// 53, the fire key. Each slot is the hudButtons frame height plus 1 wide.
			boolean bRotateKeys = GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == ORIENTATION_AUTO;

			if (y >= iHudY && y <= iHudY + ResourceManager.hudButtons.getFrameHeight()) {
				int offy = ResourceManager.hudButtons.getFrameHeight() + 1;

				if (x <= offy) {
					pKeyAction.press(bRotateKeys ? 54 : 50);
					return;
				}
				if (x <= offy * 2) {
					pKeyAction.press(53);
					return;
				}
				if (x <= offy * 3) {
					pKeyAction.press(bRotateKeys ? 52 : 56);
					return;
				}
			}

			// The bottom bar slots match drawScene: the left arrow sets bUpHeld (50 or 52), then
			// come the camera pull and zoom, and the right arrow sets bDownHeld (56 or 54).
			int iButtonWidth = ResourceManager.touchButtons.getFrameWidth();
			int iButtonHeight = ResourceManager.touchButtons.getFrameHeight();
			int xOffset = ResourceManager.centerX;

			if (y < ResourceManager.screenHeight - iButtonHeight) {
				return;
			}

			if (x >= xOffset - iButtonWidth * 2 && x < xOffset - iButtonWidth) {
				pKeyAction.press(bRotateKeys ? 50 : 52);
				return;
			}

			if (x >= xOffset - iButtonWidth && x < xOffset) {
				bCameraLocked = !bCameraLocked;
				return;
			}

			if (x >= xOffset && x < xOffset + iButtonWidth) {
				toggleZoom();
				return;
			}

			if (x >= xOffset + iButtonWidth && x < xOffset + iButtonWidth * 2) {
				pKeyAction.press(bRotateKeys ? 56 : 54);
				return;
			}

			break;
		}

		// MENUS (with up and down buttons)
		case MODE_PAUSED:
		case MODE_OPTIONS: {
			if (ResourceManager.isLeftSoftkeyHit(x, y)) {
				((GameCanvas2) app).getDevice().getKeys().press(GameAction.LEFT_SOFTKEY);
				return;
			}
			if (ResourceManager.isRightSoftkeyHit(x, y)) {
				((GameCanvas2) app).getDevice().getKeys().press(GameAction.RIGHT_SOFTKEY);
				return;
			}

			// Touching the first item activates the current selection, and the arrows move the
			// selection up or down.
			if (menu.getItem(0).contains(x, y)) {
				onMenuAction(menu.getSelected());
				return;
			}

			int delta_x = Math.abs(x - ResourceManager.arrowsX);

			if (delta_x > (ResourceManager.arrows.getFrameWidth() << 1)) {
				return;
			}

			int y1 = ResourceManager.arrows.getFrameHeight() / 2;

			if ((y >= ResourceManager.arrowUpY - y1) && (y <= ResourceManager.arrowUpY + 3 * y1)) {
				menu.selectPrevious();
				return;
			}

			if ((y >= ResourceManager.arrowDownY - y1) && (y <= ResourceManager.arrowDownY + 3 * y1)) {
				menu.selectNext();
				return;
			}

			break;
		}

		case MODE_TOP_SCORE:
		case MODE_FAILED:
			if (ResourceManager.isLeftSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.LEFT_SOFTKEY);
				return;
			}
			if (ResourceManager.isRightSoftkeyHit(x, y)) {
				pKeyAction.press(GameAction.RIGHT_SOFTKEY);
				return;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public final void loadInitialResources() {
		// this scene must always reset the following keys
		GameAction pKeyAction = GameCanvas2.getInstance().getDevice().getKeys();

		pKeyAction.release(GameAction.LEFT_SOFTKEY);
		pKeyAction.release(GameAction.RIGHT_SOFTKEY);

		pKeyAction.release(49);
		pKeyAction.release(50);
		pKeyAction.release(51);
		pKeyAction.release(52);
		pKeyAction.release(53);
		pKeyAction.release(54);
		pKeyAction.release(55);
		pKeyAction.release(56);
	}

	/**
	 * Converts world units to screen units: at iScale 500, 190 becomes 95. Integer division
	 * truncates toward zero.
	 */
	public final int scaleValue(int value) {
		return value * iScale / SCALE_GAME;
	}

	/**
	 * Vertical scene offset in pixels. It starts from iAccY >> 4 and adds (screenWidth -
	 * screenHeight) in ORIENTATION_AUTO, doubled when zoomed, then 80 on a 480x360 screen, then
	 * screenHeight - 335 when zoomed. Example: portrait at normal scale with iAccY -1280 gives
	 * -80.
	 */
	private int getSceneOffsetY( ) {
		int offset = iAccY >> 4;
		int offscreenSpaceMultiplier = bViewOrtho ? 1 : 2;

		if (GameCanvas2.getInstance().getDevice().getScreen().getOrientation() == ORIENTATION_AUTO) {
			offset += (ResourceManager.screenWidth - ResourceManager.screenHeight) * offscreenSpaceMultiplier;
		}

		if(ResourceManager.screenWidth==480 && ResourceManager.screenHeight==360) offset+=80;

		if (!bViewOrtho) {
			offset += -15 + ResourceManager.screenHeight - 320;
		}

		return offset;
	}

	/**
	 * Cap for iAccY: iMinSceneOffsetY at normal scale, and double that when zoomed, matching
	 * toggleZoom doubling iAccY.
	 */
	private int getMaxSceneOffsetY( ) {
		return bViewOrtho ? iMinSceneOffsetY : iMinSceneOffsetY << 1;
	}
}
