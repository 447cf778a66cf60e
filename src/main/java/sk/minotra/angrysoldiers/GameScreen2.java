/*
 * Runs one level of a physics cannon game. It loads a level file into a fixed-point physics World,
 * lets the player aim and charge a cannon to fire several kinds of shot, turns hard contacts into
 * damage and score, and decides between a win and a failure. The mode field steers update, paint,
 * keyPressed, pointerPressed and drawMenuItem. Most screen changes set nextMode and start a
 * fade-out, and onTransitionFinished then builds the next screen. Bodies share a Hashtable of
 * BodyInfo: a negative health starts a destruction countdown in paintGame, and removeDeadBodies
 * removes the body at -14. Camera and zoom fields feed every drawing step through scaleValue and
 * getSceneY, and most pointer presses are turned into key presses so touch and keys share one
 * path.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import app.screen.Painter;
import app.screen.Image;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.data.DataReader;
import simple.display.Display2;
import app.sprite.AnimatedImage;
import simple.screen.MenuItem;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import physics.fixed.dynamics.Body;
import physics.fixed.dynamics.Contact;
import physics.fixed.dynamics.ContactListener;
import physics.fixed.dynamics.ContactTrigger;
import physics.fixed.dynamics.Shape;
import physics.fixed.dynamics.StaticLine;
import physics.fixed.dynamics.World;
import physics.fixed.dynamics.math.FixedMath;
import physics.fixed.dynamics.math.Rotation;
import physics.fixed.dynamics.math.Vector2;

/**
 * One object is the world's contact listener (set in resetGame), the Menu's item renderer and
 * select listener (set in update), and the target passed to Transition, so all these callbacks
 * meet on the same mode field.
 */
public final class GameScreen2 implements ContactListener, GameScreen, Listener, MenuListener, MenuItemRenderer {

	/** Game mode specifies what will be displayed and in what way. */
	private static final int MODE_NONE = 0;
	private static final int MODE_LOADING_RES = 1;
	private static final int MODE_LEVEL_INTRO = 2;
	private static final int MODE_GAME = 3;
	private static final int MODE_PAUSE_MENU = 4;
	private static final int MODE_LEVEL_COMPLETE = 5;
	private static final int MODE_LEVEL_FAILED = 6;
	private static final int MODE_EXIT_TO_MENU = 7;
	private static final int MODE_INSTRUCTIONS = 8;
	private static final int MODE_OPTIONS = 9;
	private static final int MODE_SOUND_PROMPT = 10;

	/**
	 * Current screen state, one of the MODE_ constants. MODE_NONE makes update, paint and key
	 * handling do nothing, and resetGame uses it while it rebuilds the world.
	 */
	private int mode;
	/**
	 * Mode to enter when the running fade-out ends. It is set just before Transition.startFadeOut
	 * and applied by onTransitionFinished.
	 */
	private int nextMode;
	private MyApplication app;
	private Menu menu = null;
	/**
	 * Set while the fire key is held and charging is allowed. The shot itself leaves in
	 * keyReleased, not on the press.
	 */
	private boolean bFiring;
	private boolean bAimUp;
	private boolean bAimDown;
	private boolean bMoveLeft;
	private boolean bMoveRight;
	private Random random = null;
	private Effects effects = null;
	private World world = null;
	private Body cannon = null;

	/**
	 * Snapshot of the world's body count and array. paintGame refreshes it every frame and
	 * removeDeadBodies after each removal, so the loops in update work on the last snapshot.
	 */
	private int bodyCount = 0;
	private Body[] bodies = null;

	private ContactTrigger shotTrigger = null;

	/**
	 * Maps each Body to its BodyInfo. By type, 4 is an enemy, 5 and above are shots, 6 splits, 7
	 * speeds up, 8 explodes, 16 is a split fragment and 18 is an explosion fragment. A negative
	 * health marks a destroyed body that is still being animated.
	 */
	private Hashtable bodyInfo;
	private Vector enemies;

	private int groundColor;
	private int skyColor;
	/**
	 * Colors are packed RGB ints passed straight to setColor when bodies are drawn.
	 */
	private int cannonColor = 8674374;
	private int spareColor = 0;
	private int stoneColor = 7894902;
	private int stoneOutlineColor = 1315860;
	private int stoneLightColor = 12763327;
	private int stoneShadeColor = 5723730;
	private int steelColor = 12043460;
	private int steelOutlineColor = 9674398;
	private int steelLightColor = 14478315;
	private int woodColor = 14717220;
	private int woodShadeColor = 12348714;
	private int woodLightColor = 16360008;
	private int woodOutlineColor = 11099395;

	/**
	 * True at normal scale 1000. False at the half scale set by toggleZoom, where vertical offsets
	 * and limits are doubled and block stripes are skipped.
	 */
	private boolean bBigZoom = true;
	/**
	 * While true, update pulls the camera toward its start through updateCameraBacktrace and
	 * ignores the manual scroll velocity.
	 */
	private boolean cameraBacktrace = false;
	private int referenceHeight = 240;
	/** iSceneScale (and iSceneScaleBase) is in promiles (value of 1000 is 100%). */
	private int iSceneScaleBase = 1000;
	private int iSceneScale = 1000;
	/**
	 * Camera x in sixteenths of a pixel: every use shifts it right by 4, so 1600 means 100 pixels.
	 */
	private int iSceneOffsetX = 0;
	/**
	 * Manual scroll speed in the same sixteenth units, kept within -100..100. At 100 the view
	 * moves 6.25 pixels per update.
	 */
	private int iSceneMoveVelocityX = 0;
	private int iSceneOffsetY = 0;
	private int iSceneOffsetXdrawn = 0;
	/**
	 * calculateResolutionVars recomputes iSceneOffsetXMin and iSceneOffsetYMax. iSceneOffsetXMax
	 * keeps 450 pixels and is passed through scaleValue before each use.
	 */
	private int iSceneOffsetXMin = -10 << 4;
	private int iSceneOffsetYMax = -110 << 4;
	private int iSceneOffsetXMax = 450 << 4;
	/**
	 * Top of the touch button row. paintGame records it so pointerPressed can hit-test the same
	 * row.
	 */
	private int hudY;
	private int smokeOffsetX = 7;
	private int smokeOffsetY = 3;
	private int flameOffsetX = 8;
	private int flameOffsetY = 3;
	private int cannonOffsetX = 10;
	private int cannonOffsetY = 30;
	private int farLayerY = 70;
	private int nearLayerY = 150;
	private int scoreMarginX = 5;
	private int scoreY = 3;
	private int powerBarHeight = 6;
	private int starsX = 5;
	private int starsY = 3;

	/**
	 * The shot the player still controls: the camera follows it and the fire key starts its
	 * special action. Split and boost replace it with new bodies, and an explosion clears it.
	 */
	private Body activeShot = null;
	/**
	 * Barrel angle in degrees. The aim keys keep it between -60 and -13, and resetGame starts it
	 * at -45.
	 */
	private int aimAngle;
	private int cannonX;
	private int cannonY;
	/**
	 * Charge from 0 to 15000. It rises 250 per update while fire is held, so full charge takes 60
	 * updates, and keyReleased turns it into launch speed.
	 */
	private int shotPower;
	private int iLevelScore;
	/** Max points achievable in level. */
	private int iLevelScoreMax = 10000;
	/**
	 * Queue of shot types read from the level file. Index 0 is the next shot and the first 0 ends
	 * the queue; shot icons use frame type minus 5.
	 */
	private byte[] abLevelShots = new byte[10];
	private int groundY;
	private int groundLayerOffsetX;
	private int groundLayerY;
	private Vector frontDecors = new Vector();
	private Vector backDecors = new Vector();
	/**
	 * Milliseconds to wait after a win or a loss before the result screen. resetGame sets it to
	 * 2000 and update subtracts the frame time.
	 */
	private long levelEndDelay;

	/**
	 * Cached top bar holding score and stars. drawProgressImage redraws it only when progressDirty
	 * is set, and setting it to null forces a new image at the current screen width.
	 */
	private Image progressImage = null;
	private boolean progressDirty = true;
	private Image colorSample = null;
	/**
	 * Records whether the shown text was laid out in touch mode, so the instructions can be laid
	 * out again once a touch arrives.
	 */
	private boolean textLaidOutForTouch = false;
	private String levelIntroText;
	private int textHeight;
	/**
	 * Scratch arrays that paintGame reuses for steel triangles and block stripes, so no arrays are
	 * allocated per body for them.
	 */
	private int[] triangleXs = new int[3];
	private int[] triangleYs = new int[3];
	private int[] quadXs = new int[4];
	private int[] quadYs = new int[4];
	/**
	 * Output of pointOnLine, read right after each call.
	 */
	private int splitX;
	private int splitY;
	/**
	 * Turret animation counter. cannonAnimDelay counts paints to wait before the next cycle
	 * starts.
	 */
	private int cannonAnimFrame;
	private int cannonAnimDelay;

	/**
	 * Only stores the application and enters the loading mode. Resources, menu and world are built
	 * by the first update call.
	 */
	public GameScreen2() {
		app = MyApplication.getInstance();
		mode = MODE_LOADING_RES;
	}

	/**
	 * Called every frame. The work depends entirely on mode, and modes not listed below do
	 * nothing.
	 */
	public final void update(long dt) {
		switch (mode) {
			case MODE_LOADING_RES: {
				// Loading runs inside one update, so every loadingStep change is followed by
				// refresh to redraw the loading screen between the slow steps.
				Log.begin(100, "ScreenGame", "updateModeLoadingRes()");
				Sounds.stopMusic();
				MyApplication.loading = true;
				MyApplication.loadingStep = 0;
				GameCanvas2.getInstance().refresh();

				menu = Menu.getInstance();
				menu.setItemRenderer(this);
				menu.setSelectListener(this);

				MyApplication.loadingStep = 1;
				GameCanvas2.getInstance().refresh();

				// These must exist before resetGame, which fills them from the level file.
				bodyInfo = new Hashtable();
				enemies = new Vector();

				MyApplication.loadingStep = 2;
				GameCanvas2.getInstance().refresh();

				Resources.loadCommonGameResources();

				MyApplication.loadingStep = 3;
				GameCanvas2.getInstance().refresh();

				Resources.loadGameSetResources();

				MyApplication.loadingStep = 4;
				GameCanvas2.getInstance().refresh();

				groundColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(7231050);
				skyColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(16447400);
				// Skins 2 and 3 change the sky, and skin 3 also the ground, but the ground color
				// is replaced by the sample taken below.
				if (Resources.skinIndex == 2)
					skyColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(16246686);
				if (Resources.skinIndex == 3) {
					groundColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(2955577);
					skyColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(12503769);
				}

				// Ground fill color is sampled from the bottom of the ground gradient.
				colorSample = new Image(2, 2);
				// Drawing the base image shifted up by its height minus 2 puts row height-2 at the
				// top of the 2x2 sample, so pixel (0,0) comes from near its bottom.
				Resources.setBaseImg.draw(colorSample.getGraphics(), 0, (-Resources.setBaseImg.getHeight()) + 2);
				groundColor = GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(colorSample.getPixel(0, 0));

				MyApplication.loadingStep = 5;
				GameCanvas2.getInstance().refresh();
				random = new Random();
				random.setSeed(GameCanvas2.getTime());

				MyApplication.loadingStep = 6;
				GameCanvas2.getInstance().refresh();

				effects = Effects.create();
				MyApplication.loadingStep = 7;
				GameCanvas2.getInstance().refresh();
				// In key mode the screen is forced to orientation 0 before the layout values are
				// computed. Touch mode keeps its orientation.
				if (!MyApplication.touchMode) {
					GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
					calculateResolutionVars();
				}
				progressImage = null;
				// resetGame builds the world for Resources.sceneIndex and needs effects, bodyInfo
				// and enemies from the steps above.
				resetGame();

				MyApplication.loadingStep = 8;
				GameCanvas2.getInstance().refresh();

				Sounds.playGameMusic();
				// The return value is not used, so MODE_LEVEL_INTRO is entered even for a level
				// without intro text. paint then shows only the scene and the left button, and the
				// confirm keys in keyPressed start play.
				showLevelIntro();
				mode = MODE_LEVEL_INTRO;

				MyApplication.loading = false;
				Log.end(100, "ScreenGame", "updateModeLoadingRes()");
				return;
			}

			case MODE_LEVEL_INTRO:
			case MODE_PAUSE_MENU:
			case MODE_LEVEL_COMPLETE:
			case MODE_LEVEL_FAILED:
			case MODE_INSTRUCTIONS:
			case MODE_OPTIONS:
			case MODE_SOUND_PROMPT: {
				// While a fade runs only the transition advances. Text scrolling waits until the
				// fade has finished.
				if (Transition.state != 0) {
					Transition.update();
					app.refresh();
					return;
				}
				if (mode == MODE_INSTRUCTIONS || mode == MODE_LEVEL_INTRO) {
					GameAction input = GameCanvas2.getInstance().getEngine().getKeyboard();
					boolean bScrollUp = input.isKeyDown(1) || input.isKeyDown(50);
					boolean bScrollDown = input.isKeyDown(6) || input.isKeyDown(56);

					// The scroll step grows with screen height, for example 2 pixels per update on
					// a 320-high screen.
					int iDelta = Resources.screenH / 120;
					if (bScrollUp) {
						Resources.scrollOffset += iDelta;
						if (Resources.scrollOffset > 0) {
							Resources.scrollOffset = 0;
						}
					}
					if (bScrollDown) {
						// Text shorter than the panel cannot scroll down. Otherwise scrollOffset
						// stays between panelHeight - textEndY and 0.
						if (Resources.panelHeight - Resources.textEndY > 0) {
							return;
						}

						Resources.scrollOffset -= iDelta;

						if (Resources.scrollOffset < Resources.panelHeight - Resources.textEndY) {
							Resources.scrollOffset = Resources.panelHeight - Resources.textEndY;
						}
					}
				}

				GameCanvas2.getInstance().refresh();
				break;
			}

			case MODE_GAME: {
				// Order matters. Physics steps first so contact callbacks update health, then
				// bodies whose destruction countdown has finished are removed, then shots that
				// stopped or left the field are marked.
				world.step();

				removeDeadBodies();
				updateShots();

				int aliveCount = enemies.size();
				// Win: no enemies remain and no shot body is left in the world. levelEndDelay lets
				// the last animations play before the result screen.
				if (aliveCount == 0 && !isShotActive()) {
					if (levelEndDelay > 0L) {
						levelEndDelay -= GameCanvas2.getInstance().getFrameTime();
					} else {
						if (!MyApplication.touchMode) {
							GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
							calculateResolutionVars();
							progressImage = null;
							progressDirty = true;
							drawProgressImage(false);
						}

						Log.begin(50, "ScreenGame", "updateTopScore()");
						Log.info(50, "ScreenGame", "iLevelScore : " + iLevelScore);
						Log.info(50, "ScreenGame", "OldScore : " + Profile.aiLevelScores[Resources.skinIndex - 1][Resources.sceneIndex - 1]);
						// Profile arrays are zero-based while skinIndex and sceneIndex start at 1.
						// Only a score above the stored one is saved.
						if (iLevelScore > Profile.aiLevelScores[Resources.skinIndex - 1][Resources.sceneIndex - 1]) {
							// MathUtils.fraction gives the star count, clamped to 0..3 with a
							// negative result taken as 3, then raised to at least 1, so a new best
							// score stores 1 to 3 stars.
							short stars = (short) MathUtils.fraction(iLevelScore, iLevelScoreMax, 3);
							if (stars < 0) {
								stars = 3;
							}
							if (stars > 3) {
								stars = 3;
							}
							if (stars == 0) {
								stars = 1;
							}
							Profile.aiLevelScores[Resources.skinIndex - 1][Resources.sceneIndex - 1] = iLevelScore;
							Profile.aisLevelStars[Resources.skinIndex - 1][Resources.sceneIndex - 1] = stars;
							Profile.update();
							Profile.save();
						}
						Log.end(50, "ScreenGame", "updateTopScore()");
						mode = MODE_LEVEL_COMPLETE;
						createLevelCompleteMenu();
					}
				} else if (abLevelShots[0] == 0 && aliveCount > 0 && countMovingBodies() <= 0) {
					if (levelEndDelay > 0L) {
						levelEndDelay -= GameCanvas2.getInstance().getFrameTime();
					} else {
						if (!MyApplication.touchMode) {
							GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
							calculateResolutionVars();
							progressImage = null;
							progressDirty = true;

							drawProgressImage(false);
						}

						mode = MODE_LEVEL_FAILED;
						createLevelFailedMenu();
					}
				}

				effects.update();

				// Held keys add 7 per update up to 100. After release the speed falls by 5 per
				// update, so from 100 it stops after 20 updates.
				if (bMoveLeft) {
					iSceneMoveVelocityX -= 7;
					if (iSceneMoveVelocityX < -100) {
						iSceneMoveVelocityX = -100;
					}
				} else if (bMoveRight) {
					iSceneMoveVelocityX += 7;
					if (iSceneMoveVelocityX > 100) {
						iSceneMoveVelocityX = 100;
					}
				} else if (iSceneMoveVelocityX < 0) {
					iSceneMoveVelocityX += 5;
					if (iSceneMoveVelocityX > 0) {
						iSceneMoveVelocityX = 0;
					}
				} else if (iSceneMoveVelocityX > 0) {
					iSceneMoveVelocityX -= 5;
					if (iSceneMoveVelocityX < 0) {
						iSceneMoveVelocityX = 0;
					}
				}

				// /////////////////////////// Move Scene //////////////////////////
				if (cameraBacktrace) {
					updateCameraBacktrace();
				} else {
					iSceneOffsetX += iSceneMoveVelocityX;

					if (iSceneOffsetX < iSceneOffsetXMin) {
						iSceneOffsetX = iSceneOffsetXMin;
					}
					// The right limit is scaled with the zoom through scaleValue; the left limit
					// is not.
					if (iSceneOffsetX > scaleValue(iSceneOffsetXMax)) {
						iSceneOffsetX = scaleValue(iSceneOffsetXMax);
					}

					// The vertical offset has no manual velocity. It is only clamped to
					// getSceneOffsetYLimit, which doubles at small zoom.
					iSceneOffsetY += 0;
					if (iSceneOffsetY > getSceneOffsetYLimit()) {
						iSceneOffsetY = getSceneOffsetYLimit();
					}
				}

				// Aim moves one degree per update. The limits -60 and -13 are the same ones
				// paintGame uses to pick the touch aim button frames.
				if (bAimUp && aimAngle > -60) {
					aimAngle--;
					cannon.setRotationDegrees(aimAngle);
				}
				if (bAimDown && aimAngle < -13) {
					aimAngle++;
					cannon.setRotationDegrees(aimAngle);
				}

				// Camera follows the flying shot.
				if (activeShot != null) {
					// Keeps the shot between the left edge and the middle of the screen. If the
					// shot is left of the view the camera jumps to it, and if it passes the middle
					// the camera follows so it stays at mid-screen.
					int bodyX = scaleValue(activeShot.getPosition().getIntX());

					if (bodyX < (iSceneOffsetX >> 4)) {
						iSceneOffsetX = bodyX << 4;
					}
					int screenWidth = GameCanvas2.getInstance().getEngine().getScreen().getScreenWidth();
					if (bodyX > screenWidth / 2 + (iSceneOffsetX >> 4)) {
						// Shift binds more loosely than minus, so this is (bodyX - screenWidth /
						// 2) << 4, turned back into sixteenths.
						iSceneOffsetX = bodyX - screenWidth / 2 << 4;
					}

					// When the followed shot stops or leaves the field, its trigger is removed and
					// player control ends. The body stays in the world, and because invalidateShot
					// set health to -1 its destruction animation runs.
					if (invalidateShot(activeShot)) {
						if (shotTrigger != null) {
							world.removeTrigger(shotTrigger);
						}
						shotTrigger = null;
						activeShot = null;
					}
				}

				// Charging needs no shot body in the world and at least one shot left in the
				// queue.
				if (bFiring && !isShotActive() && abLevelShots[0] != 0) {
					if (shotPower < 15000) {
						shotPower += 250;
					} else {
						shotPower = 15000;
					}
				}

				GameCanvas2.getInstance().refresh();

				// A spark is emitted near the cannon when the time value is a multiple of 3.
				if (GameCanvas2.getTime() % 3L == 0L) {
					effects.emitSpark(cannonX + 5, cannonY + 27, 65280);
				}

				return;
			}

			default:
				break;
		}
	}

	/**
	 * Counts bodies whose squared speed, converted from fixed point, is at least 20. A count of
	 * zero means the scene has settled and lets a level fail.
	 */
	private int countMovingBodies() {
		int iMovingCnt = 0;

		for (int i = 0; i < bodyCount; i++) {
			Body body = bodies[i];
			int speed = FixedMath.toInt(body.getVelocity().lengthSquared());
			if (speed >= 20) {
				iMovingCnt++;
			}
		}

		return iMovingCnt;
	}

	private void removeDeadBodies() {
		// After each removal the count and array are read again from the world, so the loop bound
		// follows the world's current size.
		for (int i = 0; i < bodyCount; i++) {
			Body body = bodies[i];
			BodyInfo info = (BodyInfo) bodyInfo.get(body);
			if (info == null) {
				continue;
			}

			// Health reaches -14 when the destruction countdown in paintGame ends, or at once for
			// explosion fragments whose timer has run out.
			if (info.health <= -14) {
				bodyInfo.remove(body);
				world.removeBody(body);

				bodyCount = world.getBodyCount();
				bodies = world.getBodies();
			}
		}
	}

	/**
	 * Checks every body except the followed shot whose type is 5 or higher or that has no
	 * BodyInfo. invalidateShot does nothing for bodies without BodyInfo, so only shots are marked
	 * spent.
	 */
	private void updateShots() {
		for (int i = 0; i < bodyCount; i++) {
			Body body = bodies[i];
			if (body == activeShot) {
				continue;
			}

			BodyInfo info = (BodyInfo) bodyInfo.get(body);
			if (info == null || info.type >= 5) {
				invalidateShot(body);
			}
		}
	}

	/**
	 * Returns true only the first time a body is found finished: squared speed at most 20, x at
	 * 1200 or more, or y below -200. It sets health to -1 to start the destruction animation;
	 * bodies already negative or without BodyInfo return false.
	 */
	private boolean invalidateShot(Body body) {
		Vector2 pos = body.getPosition();
		int iX = pos.getIntX();
		int iY = pos.getIntY();

		int speed = FixedMath.toInt(body.getVelocity().lengthSquared());
		if (speed > 20 && iX < 1200 && iY >= -200) {
			return false;
		}

		BodyInfo info = (BodyInfo) bodyInfo.get(body);
		if (info == null) {
			return false;
		}

		// If body was already invalidated - no need to do it again.
		if (info.health < 0) {
			return false;
		}

		info.health = -1;
		Log.end(100, "ScreenGame", "invalidateShot() - true");
		return true;
	}

	/** Move camera back from the current position to the scene origin. */
	private void updateCameraBacktrace() {
		int iX = iSceneOffsetX;
		int iTargetX = iSceneOffsetXMin;
		int iY = iSceneOffsetY;
		int iTargetY = getSceneOffsetYLimit();

		Log.begin(50, "ScreenGame", "updateCameraBacktraceDDA [" + iX + ", " + iTargetX + "] [ " + iY + ", " + iTargetY + "]");

		// Already at or left of the target: the camera snaps to it and the backtrace ends.
		if (iX <= iTargetX) {
			if (iX <= iTargetX) {
				iSceneOffsetX = iTargetX;
			}
			cameraBacktrace = false;

			Log.end(50, "ScreenGame", "updateCameraBacktraceDDA - skipped");
			return;
		}

		// Each call moves both offsets along the line toward (iSceneOffsetXMin,
		// getSceneOffsetYLimit()). Steps is the larger axis distance, so the dominant axis gets a
		// direction of exactly ±10 in tenths.
		int dX = iTargetX - iX;
		int dY = iTargetY - iY;
		int steps = 0;

		if (Math.abs(dX) > Math.abs(dY)) {
			steps = Math.abs(dX);
		} else {
			steps = Math.abs(dY);
		}
		if (steps == 0) {
			return;
		}

		int alX = (dX * 10) / steps;
		int alY = (dY * 10) / steps;
		int alXtotal = 0;
		int alYtotal = 0;

		alXtotal = iX * 10;
		alYtotal = iY * 10;

		// Long distances use a fixed 15 and shorter ones a thirtieth, with a minimum of 7. The
		// loop adds direction × steps, steps times. Example: from x 2000 to -352, steps 2352
		// becomes 15, and x drops by 10*15*15/10 = 225 to 1775. From -100, steps 252 becomes 8 and
		// x moves 64 to -164.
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

		for (int i = 0; i < steps; i++) {
			alXtotal += alX * steps;
			alYtotal += alY * steps;
		}

		alXtotal /= 10;
		alYtotal /= 10;

		Log.end(50, "ScreenGame", "updateCameraBacktraceDDA [" + alXtotal + ", " + iTargetX + "] [ " + alYtotal + ", " + iTargetY + "]");

		// Overshooting the target on either axis snaps to it and ends the backtrace.
		if (alXtotal < iTargetX || alYtotal > iTargetY) {
			// Automatic position - end of line.
			alXtotal = iTargetX;
			alYtotal = iTargetY;
			cameraBacktrace = false;
		}

		iSceneOffsetX = alXtotal;
		iSceneOffsetY = alYtotal;
	}

	/** Returns true if any shot body is still in the world. */
	private boolean isShotActive() {
		// Counts any body of type 5 or higher. Fragments and spent shots that are still animating
		// keep this true until removeDeadBodies drops them.
		if (bodies == null) {
			return false;
		}

		for (int i = 0; i < bodyCount; i++) {
			if (bodies[i] == null) {
				continue;
			}

			BodyInfo info = (BodyInfo) bodyInfo.get(bodies[i]);
			if (info == null) {
				continue;
			}

			if (info.type >= 5) {
				return true;
			}
		}

		return false;
	}

	private void damageBody(Body body, int iImpactMomentum) {
		BodyInfo info = (BodyInfo) bodyInfo.get(body);
		if (info == null) {
			return;
		}

		if (info.health < 0) {
			return;
		}

		int iX = body.getPosition().getIntX();
		int iY = body.getPosition().getIntY();

		// Strong impacts above 600 throw debris, and stone and steel take a third and a fifth of
		// them. Example: 900 on stone deals 300 damage and 30 points, while on wood it deals the
		// full 900. Impacts of 600 or less are never reduced.
		if (iImpactMomentum > 600) {
			switch (info.material) {
				case 1: {
					effects.emitDebris(iX, iY, woodColor);
					break;
				}

				case 2: {
					iImpactMomentum /= 3;
					effects.emitDebris(iX, iY, stoneColor);
					break;
				}

				case 3: {
					iImpactMomentum /= 5;
					effects.emitDebris(iX, iY, steelColor);
					break;
				}

				default:
					break;
			}
		}
		// The hit sound gets the reduced impulse divided by 8.
		Sounds.playHit(iImpactMomentum / 8);

		info.health -= iImpactMomentum;
		// Score is a tenth of the damage dealt, plus 5000 when an enemy is destroyed.
		int iScore = iImpactMomentum / 10;

		// Body destroyed ?
		if (info.health <= 0) {
			info.health = -1;
			if (body == activeShot) {
				activeShot = null;
			}

			// A destroyed body stops colliding and simulating but stays in the world for the
			// destruction animation. removeDeadBodies takes it out once the countdown ends.
			body.setCollidable(false);
			body.setEnabled(false);

			if (info.type == 4) {
				iScore += 5000;
				enemies.removeElement(body);
			}
		}

		// Increase score
		iLevelScore += iScore;
		progressDirty = true;
	}

	/**
	 * Only the followed shot reacts. An explosive shot (type 8) explodes on its first hard
	 * contact, as if fire had been pressed.
	 */
	private void onShotHit(Body body) {
		if (body != activeShot) {
			return;
		}

		BodyInfo info = (BodyInfo) bodyInfo.get(body);
		if (info == null) {
			return;
		}

		// Explosive ?
		if (info.type == 8) {
			explodeShot();
		}
	}

	private void explodeShot() {
		// createShot makes each fragment the activeShot, so the shot itself is kept here.
		Body shot = activeShot;
		BodyInfo info = (BodyInfo) bodyInfo.get(activeShot);
		if (info != null) {
			info.health = -1;
		}

		Vector2 posBody = activeShot.getWorldPoint(Vector2.of(0, 0));

		// Twenty type 18 fragments leave the shot's centre at evenly spaced angles i × (105414356
		// / 20), all with the same scaled speed. paintGame never draws them and ends each one by
		// its timer.
		for (int i = 0; i < 20; i++) {
			Rotation rot = Rotation.fromAngle(105414356 / 20 * i);
			Vector2 velocity = new Vector2(FixedMath.toFixed(200), 0);
			velocity.scale(20);
			createShot((byte) 18, 20, posBody, rot.rotate(velocity));
		}

		// activeShot is cleared after the loop, so none of the fragments stays under player
		// control.
		world.removeBody(shot);
		bodyInfo.remove(shot);
		activeShot = null;
	}

	private void createPauseMenu() {
		menu.reset();
		// Items are stacked one icon height apart from the centre of the screen. drawMenuItem then
		// offsets them so the selected item is drawn centred.
		int dx = Resources.gameIcons.getFrameWidth();
		int dy = Resources.gameIcons.getFrameHeight();
		// Item order must match the indexes used in onMenuAction: resume, restart,
		// instructions, options, menu.
		menu.addItem(new MenuItem("ID_RESUME", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2, dx, dy));
		menu.addItem(new MenuItem("ID_RESTART", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy, dx, dy));
		menu.addItem(new MenuItem("ID_INSTRUCTIONS", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy * 2, dx, dy));
		menu.addItem(new MenuItem("ID_OPTIONS", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy * 3, dx, dy));
		menu.addItem(new MenuItem("ID_MENU", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy * 4, dx, dy));
		Transition.startFadeIn(this);
	}

	private void createOptionsMenu() {
		menu.reset();
		int dx = Resources.gameIcons.getFrameWidth();
		int dy = Resources.gameIcons.getFrameHeight();
		// Four blank items. drawMenuItem draws optionIcons frames and checkboxes for them, and
		// onMenuAction treats even indexes as music and odd ones as vibration.
		menu.addItem(new MenuItem("", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2, dx, dy));
		menu.addItem(new MenuItem("", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy, dx, dy));
		menu.addItem(new MenuItem("", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy * 2, dx, dy));
		menu.addItem(new MenuItem("", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2 + dy * 3, dx, dy));
		Transition.startFadeIn(this);
	}

	private void createLevelCompleteMenu() {
		menu.reset();
		// A single item that cannot be selected, used as the result panel. drawMenuItem draws
		// victoryImg frame 1 for success and frame 0 for failure.
		int dx = Resources.victoryImg.getFrameWidth();
		int dy = Resources.victoryImg.getFrameHeight();
		menu.addItem(new MenuItem("SUCCESS", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2, dx, dy));
		menu.selectable = false;
		Transition.startFadeIn(this);
	}

	private void createLevelFailedMenu() {
		menu.reset();
		int dx = Resources.victoryImg.getFrameWidth();
		int dy = Resources.victoryImg.getFrameHeight();
		menu.addItem(new MenuItem("FAILURE", (Resources.screenW - dx) / 2, (Resources.screenH - dy) / 2, dx, dy));
		menu.selectable = false;
		Transition.startFadeIn(this);
	}

	private void showInstructions() {
		menu.reset();
		// A placeholder item makes drawMenuItem draw the panel. The help text is laid out to the
		// table width minus half its height and scrolled to the top.
		menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		menu.selectable = false;

		textLaidOutForTouch = MyApplication.touchMode;
		Resources.setText(ScreenMenu2.helpText(), Resources.tableImg.getFrameWidth() - Resources.tableImg.getFrameHeight() / 2);
		Resources.scrollOffset = 0;
		Transition.startFadeIn(this);
	}

	/** If specified level has no intro text - do not show it. */
	private boolean showLevelIntro() {
		// Returns whether the level has intro text. When it has none, the menu and text are left
		// untouched.
		levelIntroText = ScreenMenu2.getMessage(Resources.skinIndex, Resources.sceneIndex);
		if (levelIntroText != null) {
			menu.reset();
			menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
			menu.selectable = false;

			textLaidOutForTouch = MyApplication.touchMode;
			Resources.setText(levelIntroText, Resources.tableImg.getFrameWidth() - Resources.tableImg.getFrameHeight() / 2);
			Resources.scrollOffset = 0;
			textHeight = Resources.getTextHeight();
			Transition.startFadeIn(this);

			return true;
		}

		return false;
	}

	private void showSoundPrompt() {
		menu.reset();
		menu.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		menu.selectable = false;
		textLaidOutForTouch = MyApplication.touchMode;
		// Same layout as the intro with ScreenMenu2.getText(6). textHeight lets drawMenuItem
		// shrink the panel to fit the text.
		Resources.setText(ScreenMenu2.getText(6), Resources.tableImg.getFrameWidth() - Resources.tableImg.getFrameHeight() / 2);
		Resources.scrollOffset = 0;
		textHeight = Resources.getTextHeight();
		Transition.startFadeIn(this);
	}

	public final void onPause() {
		Log.begin(0, "ScreenGame", "onPause()");
		// Music stops and the game pauses with the sound prompt, so music starts again only when
		// the player answers it.
		Sounds.stopMusic();

		pauseGame(true);
		Log.end(0, "ScreenGame", "onPause()");
	}

	public final void onResume() {
		Log.begin(0, "ScreenGame", "onResume()");
		Log.end(0, "ScreenGame", "onResume()");
	}

	public final void keyPressed(KeyEvent key) {
		switch (mode) {
			case MODE_LEVEL_INTRO: {
				// Soft left, game action 8, or key codes 53 and 100 start play. Any other key is
				// ignored here.
				if (key.keyCode != GameAction.KEY_SOFT_LEFT && key.gameAction != 8 && key.keyCode != 53 && key.keyCode != 100) {
					break;
				}
				mode = MODE_GAME;
				app.refresh();
				return;
			}

			case MODE_GAME: {
				System.out.println("keyPressed: " + key.keyCode);
				if (key.keyCode == GameAction.KEY_SOFT_RIGHT) {
					pauseGame(false);
					break;
				}
				if (key.keyCode == GameAction.KEY_SOFT_LEFT) {
					// Soft left flips the orientation between 0 and 1 during play, and the top bar
					// is rebuilt at the new width.
					if (GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 0) {
						GameCanvas2.getInstance().getEngine().getScreen().setOrientation(1);
					} else {
						GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
					}
					progressImage = null;
					progressDirty = true;
					calculateResolutionVars();
					drawProgressImage(false);
					break;
				}
				// Key code 35 toggles zoom and 42 toggles the camera backtrace, the same actions
				// as the two centre buttons in pointerPressed.
				if (key.keyCode == 35) {
					toggleZoom();
					break;
				}
				if (key.keyCode == 42) {
					cameraBacktrace = !cameraBacktrace;
					break;
				}

				// The direction flags are rebuilt on every press, and keyReleased clears them all
				// on any release, so only the most recent key steers.
				boolean bInverted = GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1;
				boolean bUp = false;
				boolean bDown = false;
				boolean bLeft = false;
				boolean bRight = false;
				if (key.gameAction == 1 || key.keyCode == 50) {
					bUp = true;
				}
				if (key.gameAction == 6 || key.keyCode == 56) {
					bDown = true;
				}
				if (key.gameAction == 2 || key.keyCode == 52) {
					bLeft = true;
				}
				if (key.gameAction == 5 || key.keyCode == 54) {
					Log.info(0, "ScreenGame", "RIGHT pKey.iValue=" + key.keyCode + " pKey.iGameAction=" + key.gameAction);
					bRight = true;
				}
				// With inverted screen the directions are rotated.
				bAimUp = bInverted ? bRight : bUp;
				bAimDown = bInverted ? bLeft : bDown;
				bMoveLeft = bInverted ? bUp : bLeft;
				bMoveRight = bInverted ? bDown : bRight;

				// Fire: with no followed shot it only starts charging, and only when no shot body
				// remains. With a followed shot it runs that shot's special action, chosen by
				// type.
				if (key.gameAction == 8 || key.keyCode == 53) {
					if (activeShot == null) {
						if (!isShotActive()) {
							System.out.println("bFiring");
							bFiring = true;
						}
						break;
					}
					BodyInfo info = (BodyInfo) bodyInfo.get(activeShot);
					switch (info.type) {
						case 6: {
							// Split the shot into three.
							Rotation rot1 = Rotation.fromAngle(4392264);
							// Three type 16 fragments start from the shot's point. One keeps the
							// direction and two are turned by rot1 and rot2, each with its own
							// velocity scale.
							Rotation rot2 = Rotation.fromAngle(8784529);

							// The body leaves the world first, but its velocity and world point
							// are still read below. After the three createShot calls, activeShot
							// is the last fragment.
							world.removeBody(activeShot);
							bodyInfo.remove(activeShot);

							Vector2 origin = Vector2.of(0, 0);
							Vector2 velocity1 = new Vector2(activeShot.getVelocity());
							Vector2 velocity2 = new Vector2(activeShot.getVelocity());
							Vector2 velocity3 = new Vector2(activeShot.getVelocity());
							velocity1.scale(16);
							velocity2.scale(13);
							Vector2 rotated2 = rot1.rotate(velocity2);
							velocity3.scale(11);
							Vector2 rotated3 = rot2.rotate(velocity3);
							createShot((byte) 16, 14, activeShot.getWorldPoint(origin), velocity1);
							createShot((byte) 16, 14, activeShot.getWorldPoint(origin), rotated2);
							createShot((byte) 16, 14, activeShot.getWorldPoint(origin), rotated3);
							break;
						}

						case 7: {
							// Speed up the shot.
							Rotation rot = Rotation.fromAngle(13176794);
							world.removeBody(activeShot);
							bodyInfo.remove(activeShot);

							Vector2 origin = Vector2.of(0, 0);
							Vector2 velocity = new Vector2(activeShot.getVelocity());
							velocity.scale(30);
							Vector2 rotated = rot.rotate(velocity);
							createShot((byte) 5, 20, activeShot.getWorldPoint(origin), rotated);
							break;
						}

						case 8:
							explodeShot();
							break;

						default:
							break;
					}
				}
				return;
			}

			case MODE_PAUSE_MENU: {
				menu.handleKey(key);
				app.refresh();
				return;
			}

			case MODE_LEVEL_COMPLETE:
			case MODE_LEVEL_FAILED: {
				System.out.println("keyPressed: " + key.keyCode);

				// Soft right replays the level from both result screens. Soft left goes forward
				// only from the success screen.
				if (key.keyCode == GameAction.KEY_SOFT_RIGHT) {
					resetGame();
					nextMode = MODE_GAME;
					Transition.startFadeOut(this);
					break;
				}
				if (mode != MODE_LEVEL_COMPLETE) {
					menu.handleKey(key);
					break;
				}
				if (key.keyCode == GameAction.KEY_SOFT_LEFT) {
					// Levels are numbered from 1. Going past 20 leaves to the menu, and ScreenMenu
					// is told the game is finished.
					if (++Resources.sceneIndex == 21) {
						nextMode = MODE_EXIT_TO_MENU;
						Transition.startFadeOut(this);
						break;
					}
					// The next level loads now, behind the result panel, and appears when the
					// fade-out ends. Its intro comes first when it has text.
					resetGame();
					nextMode = MODE_GAME;

					levelIntroText = ScreenMenu2.getMessage(Resources.skinIndex, Resources.sceneIndex);
					if (levelIntroText != null) {
						nextMode = MODE_LEVEL_INTRO;
					}

					Transition.startFadeOut(this);
					break;
				}
				if (mode == MODE_LEVEL_COMPLETE) {
					menu.handleKey(key);
				}
				return;
			}

			case MODE_INSTRUCTIONS: {
				if (key.keyCode == GameAction.KEY_SOFT_RIGHT) {
					nextMode = MODE_PAUSE_MENU;
					Transition.startFadeOut(this);
					return;
				}
				break;
			}

			case MODE_OPTIONS: {
				// Soft left keeps the toggled settings and saves them. Soft right reloads the
				// saved profile, dropping the changes, and starts or stops music to match it.
				if (key.keyCode == GameAction.KEY_SOFT_LEFT) {
					Profile.save();
					nextMode = MODE_PAUSE_MENU;
					Transition.startFadeOut(this);
					break;
				}
				if (key.keyCode == GameAction.KEY_SOFT_RIGHT) {
					Profile.load();
					if (Profile.bMusic) {
						if (!Sounds.isMusicPlaying()) {
							Sounds.playGameMusic();
						}
					} else if (Sounds.isMusicPlaying()) {
						Sounds.stopMusic();
					}
					nextMode = MODE_PAUSE_MENU;
					Transition.startFadeOut(this);
					break;
				}
				menu.handleKey(key);
				app.refresh();
				return;
			}

			case MODE_SOUND_PROMPT: {
				// Confirm keys turn music on and soft right turns it off. Both build the pause
				// menu and fade out to MODE_PAUSE_MENU, where onTransitionFinished builds it
				// again.
				if (key.keyCode != GameAction.KEY_SOFT_LEFT && key.gameAction != 8 && key.keyCode != 53 && key.keyCode != 100) {
					if (key.keyCode == GameAction.KEY_SOFT_RIGHT) {
						Profile.bMusic = false;
						createPauseMenu();
						nextMode = MODE_PAUSE_MENU;
						Transition.startFadeOut(this);
						return;
					}
					break;
				}
				Profile.bMusic = true;
				Sounds.playGameMusic();
				createPauseMenu();
				nextMode = MODE_PAUSE_MENU;
				Transition.startFadeOut(this);
				return;
			}

			default:
				break;
		}
	}

	private void pauseGame(boolean bShowSoundPrompt) {
		// Outside MODE_GAME only the sound prompt is shown. In play, key mode switches back to
		// orientation 0 and rebuilds the top bar first.
		if (mode != MODE_GAME) {
			showSoundPrompt();
			mode = MODE_SOUND_PROMPT;
			return;
		}

		Log.begin(50, "ScreenGame", "pauseGame()");

		if (!MyApplication.touchMode) {
			GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
			calculateResolutionVars();
			progressImage = null;
			progressDirty = true;

			drawProgressImage(false);
		}
		createPauseMenu();

		// With the prompt requested, the pause menu is built and then replaced by the prompt. The
		// pause menu comes back once the prompt is answered.
		if (bShowSoundPrompt) {
			mode = MODE_PAUSE_MENU;
			showSoundPrompt();
			mode = MODE_SOUND_PROMPT;
		} else {
			mode = MODE_PAUSE_MENU;
		}

		Log.end(50, "ScreenGame", "pauseGame()");
	}

	private void toggleZoom() {
		// Small zoom halves the scale and doubles iSceneOffsetY, keeping it in step with
		// getSceneOffsetYLimit, which doubles too. Big zoom undoes both.
		if (bBigZoom) {
			// small zoom
			setScale(500);
			iSceneOffsetY <<= 1;
			bBigZoom = false;
			// A camera offset beyond this threshold starts the backtrace, so the smaller view
			// slides back toward the start.
			if (iSceneOffsetX << 4 > Resources.halfScreenW) {
				cameraBacktrace = true;
			}

			// big zoom
		} else {
			setScale(1000);
			iSceneOffsetY /= 2;
			bBigZoom = true;
		}
	}

	public final void keyReleased(KeyEvent key) {
		switch (mode) {
			// Any release clears all direction flags. Only a fire release launches, and only after
			// charging began, with no shot body left and a non-empty queue.
			case MODE_GAME: {
				bAimUp = false;
				bAimDown = false;
				bMoveLeft = false;
				bMoveRight = false;

				if (key.gameAction != 8 && key.keyCode != 53) {
					break;
				}
				if (!bFiring || isShotActive() || abLevelShots[0] == 0) {
					break;
				}

				byte iType = abLevelShots[0];
				// Speed is power divided by 100, so 0 to 150. At full power the barrel direction
				// is scaled by 150 * FixedMath.toFixed(14) / 10.
				int iSpeed = shotPower / 100;

				// Shot leaves the cannon muzzle in the direction of the barrel.
				Vector2[] pointsCannon = cannon.getVertices();
				// Vertices 2 and 3 give the muzzle midpoint and vertices 1 and 0 the rear
				// midpoint. Their difference points along the barrel.
				int x = pointsCannon[2].x + ((pointsCannon[3].x - pointsCannon[2].x) / 2);
				int y = pointsCannon[2].y + ((pointsCannon[3].y - pointsCannon[2].y) / 2);
				int x2 = pointsCannon[1].x + ((pointsCannon[0].x - pointsCannon[1].x) / 2);
				int y2 = pointsCannon[1].y + ((pointsCannon[0].y - pointsCannon[1].y) / 2);
				Vector2 velocity = new Vector2(x, y);
				velocity.sub(new Vector2(x2, y2));
				velocity.scale((long) (iSpeed * FixedMath.toFixed(14) / 10));

				// The spawn point is the muzzle converted to whole units, plus 5 on each axis.
				createShot(iType, 20, Vector2.of(FixedMath.toInt(x) + 5, FixedMath.toInt(y) + 5), velocity);

				// The queue shifts left and the last slot becomes 0. For example [6,5,8,0,…]
				// becomes [5,8,0,…].
				abLevelShots[0] = 0;
				for (int i = 0; i < abLevelShots.length - 1; i++) {
					abLevelShots[i] = abLevelShots[i + 1];
				}
				abLevelShots[abLevelShots.length - 1] = 0;

				shotPower = 0;
				bFiring = false;
				break;
			}

			default:
				break;
		}
	}

	public final void paint(Painter g) {
		// Each listed mode draws the scene first and then its own overlay.
		switch (mode) {
			case MODE_LEVEL_INTRO:
				paintGame(g);
				if (levelIntroText != null) {
					menu.paint(g);
					Resources.drawText(g, true);
				}
				Resources.drawLeftButton(g, 3);
				return;

			case MODE_GAME:
				paintGame(g);
				Resources.drawRightButton(g, 7);
				Resources.drawLeftButton(g, 6);
				return;

			case MODE_PAUSE_MENU:
			case MODE_OPTIONS: {
				paintGame(g);
				menu.paint(g);
				Resources.drawLeftButton(g, 0);
				if (mode == MODE_OPTIONS) {
					Resources.drawRightButton(g, 2);
					return;
				}
				break;
			}

			case MODE_LEVEL_COMPLETE: {
				paintGame(g);
				menu.paint(g);
				Resources.drawRightButton(g, 4);
				Resources.drawLeftButton(g, 3);
				return;
			}

			case MODE_LEVEL_FAILED: {
				paintGame(g);
				menu.paint(g);
				Resources.drawRightButton(g, 4);
				break;
			}

			case MODE_INSTRUCTIONS: {
				paintGame(g);
				menu.paint(g);
				Resources.drawText(g, false);
				Resources.drawRightButton(g, 2);
				return;
			}

			case MODE_SOUND_PROMPT: {
				paintGame(g);
				Resources.drawLeftButton(g, 0);
				Resources.drawRightButton(g, 1);
				menu.paint(g);
				if (Transition.state == 0) {
					Resources.drawText(g, true);
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Draws back to front: sky, parallax decors and tile layers, bodies, ground, debris, power
	 * bar, arrows to enemies out of view, top bar, shot queue, and in play the control buttons. It
	 * also advances destruction countdowns, fragment timers and the turret animation, so their
	 * pace follows the paint rate.
	 */
	private void paintGame(Painter g2) {
		g2.setColor(skyColor);
		g2.fillRect(0, 0, g2.getWidth(), g2.getHeight());

		// Draw Background ( parallax layers )
		int iParallaxY = getSceneY() / 10;
		int iCamSceneYadd_For_Parallax = 0;
		if (!bBigZoom) {
			iCamSceneYadd_For_Parallax = 100;
		}

		for (int i = backDecors.size() - 1; i >= 0; i--) {
			AnimatedImage deco = (AnimatedImage) backDecors.elementAt(i);
			deco.paintAt(g2, deco.getX() - (iSceneOffsetX >> 4) / 3, deco.getY() - getSceneY() - iParallaxY - iCamSceneYadd_For_Parallax);
		}

		Resources.setTopTiles.paint(g2, -(iSceneOffsetX >> 4) / 3 - 100, farLayerY - iCamSceneYadd_For_Parallax - getSceneY() - iParallaxY);

		for (int i = frontDecors.size() - 1; i >= 0; i--) {
			AnimatedImage deco = (AnimatedImage) frontDecors.elementAt(i);
			deco.paintAt(g2, deco.getX() - (iSceneOffsetX >> 4) / 2, deco.getY() - getSceneY() - iParallaxY / 2 - iCamSceneYadd_For_Parallax);
		}

		Resources.setMidTiles.paint(g2, -(iSceneOffsetX >> 4) / 2 - 100, nearLayerY - MathUtils.interpolate(19, 20, iCamSceneYadd_For_Parallax) - getSceneY() - iParallaxY / 2);

		// Bodies
		bodyCount = world.getBodyCount();
		bodies = world.getBodies();
		g2.setColor(0);
		for (int i = 0; i < bodyCount; i++) {
			Body body = bodies[i];
			Vector2[] vertices = body.getVertices();
			BodyInfo info = (BodyInfo) bodyInfo.get(body);
			g2.setColor(16777215);

			if (info != null) {
				// Explosion fragments are not drawn, they only live for a while.
				if (info.type == 18) {
					// Fragments lose 33 per paint. When the timer runs out they are set to -14,
					// which removeDeadBodies removes.
					info.timer -= 33;
					if (info.timer <= 0) {
						info.health = -14;
					}
					continue;
				}

				// Destroyed body - play destruction animation.
				if (info.health < 0) {
					Vector2 posBody = body.getPosition();
					// The frame comes from the countdown: -1 gives frame 0, -2 and -3 give 1, and
					// -13 gives 6. The countdown advances only in MODE_GAME, so animations freeze
					// behind menus.
					int iFrame = Math.abs(info.health / 2);
					int iDrawX = scaleValue(posBody.getIntX()) - (iSceneOffsetX >> 4) - Resources.ballImg.getFrameWidth();
					int iDrawY = scaleValue(posBody.getIntY()) - getSceneY() - Resources.ballImg.getFrameHeight();

					AnimatedImage animation = Resources.explosionEImg;
					// Type 3 picks art by material (2 and 1 have their own). Types 16 and 18 use
					// explosionEpImg, and missing art falls back to explosionEImg.
					if (info.type == 3) {
						if (info.material == 2) {
							animation = Resources.explosionCImg;
						}
						if (info.material == 1) {
							animation = Resources.explosionWImg;
						}
					}
					if (info.type == 18 || info.type == 16) {
						animation = Resources.explosionEpImg;
					}
					if (animation == null) {
						animation = Resources.explosionEImg;
					}

					animation.setPosition(iDrawX, iDrawY);
					animation.setFrame(iFrame);
					animation.draw(g2);

					if (mode == MODE_GAME) {
						info.health--;
					}
					continue;
				}
			}

			// Do not render objects out of view
			if (!isVisible(g2, body)) {
				continue;
			}

			// A single vertex means a circle, and its radius is the y of that vertex in the shape.
			if (vertices.length == 1) {
				int iRadius = scaleValue(FixedMath.toInt(body.getShape().getVertices()[0].y));
				int x = scaleValue(body.getPosition().getIntX()) - (iSceneOffsetX >> 4);
				int y = scaleValue(body.getPosition().getIntY()) - getSceneY();

				if (info != null && info.type == 4) {
					// Enemy soldier, frame by rotation.
					g2.setColor(16777215);
					// Degrees are brought into 0..359 and mapped to frames in 30-degree steps
					// counting backwards. For example, 90 degrees gives (360 - 90) / 30 = frame 9.
					int iAngle = FixedMath.angleToDegrees(body.getAngle());
					int iDegrees = iAngle % 360;
					if (iDegrees < 0) {
						iDegrees += 360;
					}
					Resources.ballImg.setFrame((360 - iDegrees) / 30);
					Resources.ballImg.setPosition(x, y);
					Resources.ballImg.draw(g2);

					// Health bar
					if (info.health != 10000) {
						int iBarW = Resources.ballImg.getFrameWidth();
						int iBarH = scaleValue(8);
						int iBarX = x - iBarW / 2;
						int iBarY = y - Resources.ballImg.getFrameHeight();
						g2.setColor(0);
						g2.fillRect(iBarX, iBarY, iBarW, iBarH);
						g2.setColor(16711680);
						g2.fillRect(iBarX + 1, iBarY + 1, MathUtils.interpolate(info.health, 10000, Resources.ballImg.getFrameWidth() - 2), iBarH - 2);
					}
				} else {
					g2.setColor(stoneColor);
					if (info != null) {
						if (info.material == 1) {
							g2.setColor(woodColor);
						}
						if (info.material == 3) {
							g2.setColor(steelColor);
						}
						if (info.material == 4) {
							g2.setColor(cannonColor);
						}
					}
					g2.fillArc(x - iRadius, y - iRadius, iRadius << 1, iRadius << 1, 0, 360);

					g2.setColor(stoneOutlineColor);
					if (info != null) {
						if (info.material == 1) {
							g2.setColor(woodOutlineColor);
						}
						if (info.material == 3) {
							g2.setColor(steelOutlineColor);
						}
						if (info.material == 4) {
							g2.setColor(0);
						}
					}
					g2.drawArc(x - iRadius, y - iRadius, iRadius << 1, iRadius << 1, 0, 360);
				}
			} else {
				int[] drawArrayX = new int[vertices.length];
				int[] drawArrayY = new int[vertices.length];
				for (int i2 = 0; i2 < vertices.length; i2++) {
					drawArrayX[i2] = scaleValue(vertices[i2].getIntX()) - (iSceneOffsetX >> 4);
					drawArrayY[i2] = scaleValue(vertices[i2].getIntY()) - getSceneY();
				}

				g2.setColor(11184810);

				if (info != null) {
					if (info.material == 1) {
						// Wood plank with lighter and darker stripe.
						g2.setColor(woodColor);
						g2.fillPolygon(drawArrayX, drawArrayY);
						// Stripes need big zoom and at least four corners. The light quad runs
						// from edge 0-3 to a quarter along sides 0-1 and 3-2, and the shade quad
						// from three quarters to edge 1-2.
						if (bBigZoom && drawArrayX.length > 3) {
							// len is the y difference of shape vertices 0 and 1, and distances are
							// passed in fixed point. For example, len 40 gives split points at 10
							// and 30.
							int len = getSideLength(body.getShape());
							pointOnLine(drawArrayX[0], drawArrayY[0], drawArrayX[1], drawArrayY[1], len, FixedPoint.toFixed(len / 4));
							quadXs[0] = drawArrayX[0];
							quadYs[0] = drawArrayY[0];
							quadXs[1] = splitX;
							quadYs[1] = splitY;
							pointOnLine(drawArrayX[3], drawArrayY[3], drawArrayX[2], drawArrayY[2], len, FixedPoint.toFixed(len / 4));
							quadXs[2] = splitX;
							quadYs[2] = splitY;
							quadXs[3] = drawArrayX[3];
							quadYs[3] = drawArrayY[3];
							g2.setColor(woodLightColor);
							g2.fillPolygon(quadXs, quadYs);

							pointOnLine(drawArrayX[0], drawArrayY[0], drawArrayX[1], drawArrayY[1], len, FixedPoint.toFixed(len / 4) * 3);
							quadXs[0] = splitX;
							quadYs[0] = splitY;
							quadXs[1] = drawArrayX[1];
							quadYs[1] = drawArrayY[1];
							pointOnLine(drawArrayX[3], drawArrayY[3], drawArrayX[2], drawArrayY[2], len, FixedPoint.toFixed(len / 4) * 3);
							quadXs[2] = drawArrayX[2];
							quadYs[2] = drawArrayY[2];
							quadXs[3] = splitX;
							quadYs[3] = splitY;
							g2.setColor(woodShadeColor);
							g2.fillPolygon(quadXs, quadYs);
						}
						g2.setColor(woodOutlineColor);
						g2.drawPolygon(drawArrayX, drawArrayY);
					} else if (info.material == 3) {
						// Steel block with two light triangles.
						g2.setColor(steelColor);
						g2.fillPolygon(drawArrayX, drawArrayY);
						Vector2[] points = body.getShape().getVertices();
						// Steel uses the x extent of vertices 1 to 2 and the midpoints of sides
						// 1-2 and 0-3 to draw two light triangles in opposite corners.
						int len = points[2].getIntX() - points[1].getIntX();
						if (bBigZoom && drawArrayX.length > 3) {
							pointOnLine(drawArrayX[1], drawArrayY[1], drawArrayX[2], drawArrayY[2], len, FixedPoint.toFixed(len / 2));
							triangleXs[0] = drawArrayX[0];
							triangleXs[1] = drawArrayX[1];
							triangleXs[2] = splitX;
							triangleYs[0] = drawArrayY[0];
							triangleYs[1] = drawArrayY[1];
							triangleYs[2] = splitY;
							g2.setColor(steelLightColor);
							g2.fillPolygon(triangleXs, triangleYs);

							pointOnLine(drawArrayX[0], drawArrayY[0], drawArrayX[3], drawArrayY[3], len, FixedPoint.toFixed(len / 2));
							triangleXs[0] = drawArrayX[2];
							triangleXs[1] = drawArrayX[3];
							triangleXs[2] = splitX;
							triangleYs[0] = drawArrayY[2];
							triangleYs[1] = drawArrayY[3];
							triangleYs[2] = splitY;
							g2.setColor(steelLightColor);
							g2.fillPolygon(triangleXs, triangleYs);
						}
						g2.setColor(steelOutlineColor);
						g2.drawPolygon(drawArrayX, drawArrayY);
					} else if (info.material == 4) {
						// Player cannon.
						g2.setColor(cannonColor);
						g2.fillPolygon(drawArrayX, drawArrayY);
						g2.setColor(0);
						g2.drawPolygon(drawArrayX, drawArrayY);
						// Only the cannon body gets the tank art, drawn at cannonX/cannonY rather
						// than at the body position.
						if (body == cannon) {
							g2.setColor(16777215);
							int iX = scaleValue(cannonX) - (iSceneOffsetX >> 4);
							int iY = scaleValue(cannonY) - getSceneY();
							// Art choice: tank50Img at small zoom when loaded, otherwise tankImg,
							// otherwise the three-part tank with an animated turret.
							if (!bBigZoom && Resources.tank50Img != null) {
								Resources.tank50Img.setPosition(iX, iY);
								Resources.tank50Img.draw(g2);
							} else if (Resources.tankImg != null) {
								Resources.tankImg.setPosition(iX, iY);
								Resources.tankImg.draw(g2);
								effects.paint(g2, Effects.LAYER_SMOKE, (iSceneOffsetX >> 4) + smokeOffsetX, getSceneY() + smokeOffsetY);
							} else {
								// After the delay the turret frame follows 2 - |counter - 14| / 5
								// over 29 paints. Counter 0 gives frame 0, 14 gives 2 and 28 gives
								// 0, and then resetCannonAnimation starts a new delay.
								if (cannonAnimDelay > 0) {
									cannonAnimDelay--;
									if (cannonAnimDelay <= 0) {
										cannonAnimFrame = 0;
									}
									Resources.tankTopImg.setFrame(0);
								} else {
									Resources.tankTopImg.setFrame(2 - Math.abs(cannonAnimFrame - 14) / 5);
									if (cannonAnimFrame < 28) {
										cannonAnimFrame++;
									} else {
										resetCannonAnimation();
									}
								}
								Resources.tankTopImg.setPosition(iX, iY);
								Resources.tankTopImg.draw(g2);
								effects.paint(g2, Effects.LAYER_SMOKE, (iSceneOffsetX >> 4) + smokeOffsetX, getSceneY() + smokeOffsetY);
								// Engine and base frames step 0, 1, 2 across each 9 time units.
								Resources.tankEngineImg.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
								Resources.tankEngineImg.setPosition(iX - flameOffsetX, iY + Resources.tankTopImg.getFrameHeight() + flameOffsetY);
								Resources.tankEngineImg.draw(g2);
								Resources.tankBtmImg.setFrame((int) (GameCanvas2.getTime() % 9L) / 3);
								Resources.tankBtmImg.setPosition(iX, iY + Resources.tankTopImg.getFrameHeight());
								Resources.tankBtmImg.draw(g2);
							}
						}
					} else {
						// Stone block with lighter and darker stripe.
						g2.setColor(stoneColor);
						g2.fillPolygon(drawArrayX, drawArrayY);
						if (bBigZoom && drawArrayX.length > 3) {
							int len = getSideLength(body.getShape());
							pointOnLine(drawArrayX[0], drawArrayY[0], drawArrayX[1], drawArrayY[1], len, FixedPoint.toFixed(len / 4));
							quadXs[0] = drawArrayX[0];
							quadYs[0] = drawArrayY[0];
							quadXs[1] = splitX;
							quadYs[1] = splitY;
							pointOnLine(drawArrayX[3], drawArrayY[3], drawArrayX[2], drawArrayY[2], len, FixedPoint.toFixed(len / 4));
							quadXs[2] = splitX;
							quadYs[2] = splitY;
							quadXs[3] = drawArrayX[3];
							quadYs[3] = drawArrayY[3];
							g2.setColor(stoneLightColor);
							g2.fillPolygon(quadXs, quadYs);

							pointOnLine(drawArrayX[0], drawArrayY[0], drawArrayX[1], drawArrayY[1], len, FixedPoint.toFixed(len / 4) * 3);
							quadXs[0] = splitX;
							quadYs[0] = splitY;
							quadXs[1] = drawArrayX[1];
							quadYs[1] = drawArrayY[1];
							pointOnLine(drawArrayX[3], drawArrayY[3], drawArrayX[2], drawArrayY[2], len, FixedPoint.toFixed(len / 4) * 3);
							quadXs[2] = drawArrayX[2];
							quadYs[2] = drawArrayY[2];
							quadXs[3] = splitX;
							quadYs[3] = splitY;
							g2.setColor(stoneShadeColor);
							g2.fillPolygon(quadXs, quadYs);
						}
						g2.setColor(stoneOutlineColor);
						g2.drawPolygon(drawArrayX, drawArrayY);
					}
				}
			}
		}

		// Ground
		g2.setColor(groundColor);
		// The ground fills from groundY to the bottom. groundY is 200 world units, scaled by
		// setScale.
		g2.fillRect(0, groundY - getSceneY(), g2.getWidth(), g2.getHeight());
		Resources.setBaseTiles.paint(g2, -(iSceneOffsetX >> 4) - groundLayerOffsetX, groundLayerY - getSceneY());

		// The table marks the right scroll limit and is placed one screen width beyond it.
		int iGoalX = scaleValue(iSceneOffsetXMax) >> 4;
		Resources.itemTableImg.setPosition(iGoalX - (iSceneOffsetX >> 4) + g2.getWidth(), groundY - getSceneY());
		Resources.itemTableImg.draw(g2);

		effects.paint(g2, Effects.LAYER_DEBRIS, iSceneOffsetX >> 4, getSceneY());

		// Shot power bar
		int iProgressBarW = Resources.screenW;
		// Width is the fraction of 15000 in 1/256 steps. For example, power 7500 gives 128/256 of
		// a 240-wide bar, which is 120 pixels.
		int width = (shotPower << 8) / 15000 * iProgressBarW >> 8;
		int iProgressBarY = progressImage.getHeight();
		int iBarHeight = powerBarHeight;
		int divY = iBarHeight / 2;
		// Ten tick marks across the width.
		int tickStep = Resources.screenW / 10;

		g2.setColor(16730368);
		g2.fillRect(0, iProgressBarY, width, divY);
		g2.setColor(11353344);
		g2.fillRect(0, iProgressBarY + divY, width, divY);

		g2.setColor(2232592);
		for (int col = 0; col < Resources.screenW; col += tickStep) {
			g2.drawLine(col, iProgressBarY, col, iProgressBarY + iBarHeight);
		}
		g2.getGraphics().setStrokeStyle(1);
		g2.drawLine(0, iProgressBarY + iBarHeight, Resources.screenW, iProgressBarY + iBarHeight);
		g2.getGraphics().setStrokeStyle(0);

		// Arrows pointing to enemies out of view
		for (int i = enemies.size() - 1; i >= 0; i--) {
			Body enemyBody = (Body) enemies.elementAt(i);
			if (isVisible(g2, enemyBody)) {
				continue;
			}

			boolean bLeft = false;
			boolean bRight = false;
			boolean bTop = false;
			boolean bBottom = false;

			int dX = scaleValue(enemyBody.getPosition().getIntX()) - (iSceneOffsetX >> 4);
			int dY = scaleValue(enemyBody.getPosition().getIntY()) - getSceneY();
			int iWidth = dX;
			int iHeight = dY;

			if (dX < 0) {
				iWidth = 0;
				bLeft = true;
			}

			if (dX > Resources.screenW) {
				iWidth = g2.getWidth();
				bRight = true;
			}

			if (dY < 0) {
				iHeight = 20;
				bTop = true;
			}

			if (dY > Resources.screenH) {
				iHeight = Resources.screenH;
				bBottom = true;
			}

			g2.setColor(16711680);
			if (bLeft) {
				if (bTop) {
					g2.fillTriangle(iWidth, iHeight, iWidth + 8, iHeight, iWidth + 8, iHeight + 8);
				} else if (bBottom) {
					g2.fillTriangle(iWidth, iHeight, iWidth, iHeight - 8, iWidth + 8, iHeight);
				} else {
					g2.fillTriangle(iWidth, iHeight, iWidth + 8, iHeight - 8, iWidth + 8, iHeight + 8);
				}
			} else if (bRight) {
				if (bTop) {
					g2.fillTriangle(iWidth, iHeight, iWidth, iHeight + 8, iWidth - 8, iHeight);
				} else if (bBottom) {
					g2.fillTriangle(iWidth, iHeight - 8, iWidth, iHeight, iWidth - 8, iHeight);
				} else {
					g2.fillTriangle(iWidth - 8, iHeight - 8, iWidth, iHeight, iWidth - 8, iHeight + 8);
				}
			} else if (bTop) {
				g2.fillTriangle(iWidth - 8, iHeight + 8, iWidth, iHeight, iWidth + 8, iHeight + 8);
			} else if (bBottom) {
				g2.fillTriangle(iWidth - 8, iHeight - 8, iWidth + 8, iHeight - 8, iWidth, iHeight);
			}
		}

		drawProgressImage(false);
		progressImage.draw(g2, 0, 0);

		// Remaining shots
		int iIconWidth = Resources.shotIcons.getFrameWidth();
		int y = progressImage.getHeight() + powerBarHeight + 2;
		int x = 1;
		// Icons stop at the first empty slot. The frame is the shot type minus 5.
		for (int i = 0; i < abLevelShots.length && abLevelShots[i] != 0; i++) {
			Resources.shotIcons.setFrame(abLevelShots[i] - 5);
			Resources.shotIcons.setPosition(x, y);
			Resources.shotIcons.draw(g2);
			x += iIconWidth + 1;
		}
		int sY = y + (Resources.shotIcons.getFrameHeight() + 1);
		// Saved for the touch row hit test in pointerPressed.
		hudY = sY;

		// Touch controls
		if (mode == MODE_GAME && MyApplication.touchMode) {
			// The aim buttons change frame at the -60 and -13 limits. The fire button blinks while
			// the followed shot has a type from 6 to 18.
			Resources.touchButtons.setFrame(aimAngle > -60 ? 0 : 1);
			Resources.touchButtons.setPosition(1, sY);
			Resources.touchButtons.draw(g2);
			x = 1 + (Resources.touchButtons.getFrameWidth() + 1);
			if (activeShot != null) {
				BodyInfo info = (BodyInfo) bodyInfo.get(activeShot);
				if (info.type >= 6 && info.type <= 18) {
					Resources.touchButtons.setFrame(GameCanvas2.getTime() % 4L < 2L ? 5 : 4);
				} else {
					Resources.touchButtons.setFrame(5);
				}
			} else {
				Resources.touchButtons.setFrame(isShotActive() ? 5 : 4);
			}
			Resources.touchButtons.setPosition(x, sY);
			Resources.touchButtons.draw(g2);

			x += (Resources.touchButtons.getFrameWidth() + 1);
			Resources.touchButtons.setFrame(aimAngle < -13 ? 2 : 3);
			Resources.touchButtons.setPosition(x, sY);
			Resources.touchButtons.draw(g2);
		}

		if (mode != MODE_GAME) {
			return;
		}

		// Bottom Menu buttons
		int w = Resources.functionIcons.getFrameWidth();
		int h = Resources.functionIcons.getFrameHeight();
		x = Resources.halfScreenW;
		y = Resources.screenH - h;

		if (mode != MODE_GAME) {
			return;
		}

		// Bottom row: two function icons either side of the centre. Key mode adds key hints under
		// them, and touch mode adds navigation arrows outside them, with the right one mirrored.
		g2.setClip(0, 0, Resources.screenW, Resources.screenH);
		Resources.functionIcons.setFrame(2);
		Resources.functionIcons.setPosition(x - w, y);
		Resources.functionIcons.draw(g2);
		Resources.functionIcons.setFrame(5);
		Resources.functionIcons.setPosition(x, y);
		Resources.functionIcons.draw(g2);
		if (!MyApplication.touchMode) {
			Resources.instrButtons.setFrame(10);
			Resources.instrButtons.setPosition(x - w, y + h - Resources.instrButtons.getFrameHeight());
			Resources.instrButtons.draw(g2);
			Resources.instrButtons.setFrame(11);
			Resources.instrButtons.setPosition(x, y + h - Resources.instrButtons.getFrameHeight());
			Resources.instrButtons.draw(g2);
		}
		if (MyApplication.touchMode) {
			Resources.touchNaviIcons.setPosition(x - w * 2, y);
			Resources.touchNaviIcons.setFlipX(false);
			Resources.touchNaviIcons.draw(g2);

			Resources.touchNaviIcons.setPosition(x + w, y);
			Resources.touchNaviIcons.setFlipX(true);
			Resources.touchNaviIcons.draw(g2);
		}
	}

	public final void pointerPressed(int x, int y) {
		// Touches are mostly turned into key presses on the engine keyboard so keyPressed does the
		// work. Nothing happens during a fade.
		if (Transition.state != 0) {
			return;
		}
		GameAction pad = GameCanvas2.getInstance().getEngine().getKeyboard();
		switch (mode) {
			case MODE_LEVEL_INTRO:
			case MODE_INSTRUCTIONS:
			case MODE_SOUND_PROMPT: {
				// The intro and the sound prompt accept the left button. The instructions instead
				// lay themselves out again on the first touch when they were laid out for keys.
				if (mode != MODE_LEVEL_INTRO && mode != MODE_SOUND_PROMPT) {
					// Text was laid out for keys - show it again for touch.
					if (mode == MODE_INSTRUCTIONS && !textLaidOutForTouch && MyApplication.touchMode) {
						showInstructions();
						return;
					}
				} else if (Resources.isLeftButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_LEFT);
					return;
				}

				if (Resources.isRightButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}

				// Scroll arrows.
				int half = Resources.arrowIcons.getFrameWidth() << 1;
				if (Math.abs(x - Resources.arrowX) > half) {
					return;
				}

				half = Resources.arrowIcons.getFrameHeight() / 2;
				if (y >= Resources.arrowTopY - half && y <= Resources.arrowTopY + half * 3) {
					pad.pressKey(50);
					app.refresh();
					return;
				}
				if (y >= Resources.arrowBottomY - half && y <= Resources.arrowBottomY + half * 3) {
					pad.pressKey(56);
					app.refresh();
					return;
				}
				break;
			}

			case MODE_GAME: {
				if (Resources.isLeftButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_LEFT);
					return;
				}
				if (Resources.isRightButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}

				boolean bInvertScreen = GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1;

				// Aim / fire buttons row.
				if (y >= hudY && y <= hudY + Resources.touchButtons.getFrameHeight()) {
					// Three cells from left to right: aim up, fire, aim down. On the inverted
					// screen aim presses 54 and 52, which keyPressed's rotation maps back to aim
					// up and aim down.
					int iCellWidth = Resources.touchButtons.getFrameHeight() + 1;
					if (x <= iCellWidth) {
						pad.pressKey(bInvertScreen ? 54 : 50);
						return;
					}
					if (x <= iCellWidth * 2) {
						pad.pressKey(53);
						return;
					}
					if (x <= iCellWidth * 3) {
						pad.pressKey(bInvertScreen ? 52 : 56);
						return;
					}
				}

				// Bottom buttons.
				int w = Resources.functionIcons.getFrameWidth();
				int h = Resources.functionIcons.getFrameHeight();
				int iCenterX = Resources.halfScreenW;
				// Bottom buttons: the outer pair scrolls and the inner pair toggles backtrace and
				// zoom. The scroll keys are swapped for the inverted screen in the same way.
				if (y < Resources.screenH - h) {
					return;
				}

				if (x >= iCenterX - w * 2 && x < iCenterX - w) {
					pad.pressKey(bInvertScreen ? 50 : 52);
					return;
				}
				if (x >= iCenterX - w && x < iCenterX) {
					cameraBacktrace = !cameraBacktrace;
					return;
				}
				if (x >= iCenterX && x < iCenterX + w) {
					toggleZoom();
					return;
				}
				if (x >= iCenterX + w && x < iCenterX + w * 2) {
					pad.pressKey(bInvertScreen ? 56 : 54);
					return;
				}
				break;
			}

			case MODE_PAUSE_MENU:
			case MODE_OPTIONS: {
				if (Resources.isLeftButtonPressed(x, y)) {
					app.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_LEFT);
					return;
				}
				if (Resources.isRightButtonPressed(x, y)) {
					app.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}

				// A touch inside item 0's rectangle activates the selected item, whichever one it
				// is.
				if (menu.getItem(0).contains(x, y)) {
					onMenuAction(menu.getSelectedItem());
					return;
				}

				// Scroll arrows.
				int half = Resources.arrowIcons.getFrameWidth() << 1;
				if (Math.abs(x - Resources.arrowX) > half) {
					return;
				}
				half = Resources.arrowIcons.getFrameHeight() / 2;
				if (y >= Resources.arrowTopY - half && y <= Resources.arrowTopY + half * 3) {
					menu.selectPrevItem();
					return;
				}
				if (y >= Resources.arrowBottomY - half && y <= Resources.arrowBottomY + half * 3) {
					menu.selectNextItem();
					return;
				}
				break;
			}

			case MODE_LEVEL_COMPLETE:
			case MODE_LEVEL_FAILED:
				if (Resources.isLeftButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_LEFT);
					return;
				}
				if (Resources.isRightButtonPressed(x, y)) {
					pad.pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}
				break;

			default:
				break;
		}
	}

	public final void pointerReleased(int x, int y) {}

	public final void registerKeys() {
		GameAction pad = GameCanvas2.getInstance().getEngine().getKeyboard();
		// Registers the two soft keys and key codes 49 through 56 with the engine keyboard.
		pad.registerKey(GameAction.KEY_SOFT_LEFT);
		pad.registerKey(GameAction.KEY_SOFT_RIGHT);
		pad.registerKey(49);
		pad.registerKey(50);
		pad.registerKey(51);
		pad.registerKey(52);
		pad.registerKey(53);
		pad.registerKey(54);
		pad.registerKey(55);
		pad.registerKey(56);
	}

	public final void onMenuAction(int iIndex) {
		switch (mode) {
			case MODE_PAUSE_MENU: {
				switch (iIndex) {
					// Indexes follow createPauseMenu's order. Each choice sets nextMode and fades
					// out, and restart also reloads the level immediately.
					case 0:
						nextMode = MODE_GAME;
						Transition.startFadeOut(this);
						return;
					case 1:
						resetGame();
						nextMode = MODE_GAME;
						Transition.startFadeOut(this);
						return;
					case 2:
						nextMode = MODE_INSTRUCTIONS;
						Transition.startFadeOut(this);
						return;
					case 3:
						nextMode = MODE_OPTIONS;
						Transition.startFadeOut(this);
						return;
					case 4:
						nextMode = MODE_EXIT_TO_MENU;
						Transition.startFadeOut(this);
						break;
					default:
						break;
				}
				return;
			}

			case MODE_OPTIONS: {
				Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + iIndex + ")");
				// Even items toggle sound and odd ones toggle vibration, matching the checkbox
				// choice in drawMenuItem.
				switch (iIndex % 2) {
					case 0: {
						Profile.bMusic = !Profile.bMusic;
						if (Profile.bMusic) {
							Sounds.playGameMusic();
						} else {
							Sounds.stopMusic();
						}
						break;
					}
					case 1: {
						Profile.bVibrations = !Profile.bVibrations;
						break;
					}
					default:
						break;
				}
				app.refresh();
				Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");
				break;
			}

			default:
				break;
		}
	}

	public final void drawMenuItem(Painter g, MenuItem iMenuItem, boolean bActive) {
		int iSpace = Resources.arrowIcons.getFrameHeight() + Resources.tableImg.getFrameHeight() / 4;
		// Menu calls this for each item, and item 0 also draws the panel. Single-item modes use
		// the panel for text or a result image instead of a scrolling icon list.
		boolean bSingleItem = mode == MODE_LEVEL_COMPLETE || mode == MODE_LEVEL_FAILED || mode == MODE_INSTRUCTIONS || mode == MODE_LEVEL_INTRO || mode == MODE_SOUND_PROMPT;
		boolean bScrollUp = !bSingleItem;
		boolean bScrollDown = !bSingleItem;

		// Window frame is drawn with the first item.
		if (iMenuItem.index == 0) {
			// Panel height is the screen minus two table heights, at least 2.5 table heights.
			// Intro and prompt shrink it to the text plus one table height. For example, screen
			// 320 with table 40 gives 240.
			int iFull = Resources.screenH - (Resources.tableImg.getFrameHeight() << 1);
			if (iFull < Resources.tableImg.getFrameHeight() / 2 * 5) {
				iFull = Resources.tableImg.getFrameHeight() / 2 * 5;
			}
			if ((mode == MODE_LEVEL_INTRO || mode == MODE_SOUND_PROMPT) && iFull > textHeight + Resources.tableImg.getFrameHeight()) {
				iFull = textHeight + Resources.tableImg.getFrameHeight();
			}
			if (bSingleItem) {
				if (mode != MODE_INSTRUCTIONS && mode != MODE_LEVEL_INTRO && mode != MODE_SOUND_PROMPT) {
					// Result screens use two victory image heights plus the arrow spacing.
					iFull = (Resources.victoryImg.getFrameHeight() << 1) + iSpace;
				} else {
					bScrollUp = Resources.scrollOffset < 0;
					bScrollDown = Resources.scrollOffset > iFull - Resources.textEndY;
				}
			}

			int iDrawHeight = iFull;
			// During a fade the panel grows from 2 pixels to full height.
			if (Transition.state != 0) {
				iDrawHeight = 2 + MathUtils.interpolate(Transition.timer, Transition.duration, iFull - 2);
			}
			Resources.drawPanel(g, iDrawHeight, Transition.state != 0, !bSingleItem, bScrollUp, bScrollDown, false, false);
		}

		// Intro or prompt text that fits without scrolling gets the whole panel as its clip.
		// Otherwise the arrow spacing is cut from the top and bottom.
		if (!bScrollUp && !bScrollDown && (mode == MODE_LEVEL_INTRO || mode == MODE_SOUND_PROMPT)) {
			g.setClip(0, Resources.panelY, Resources.screenW, Resources.panelHeight);
		} else {
			g.setClip(0, Resources.panelY + iSpace, Resources.screenW, Resources.panelHeight - (iSpace << 1));
		}

		if (mode != MODE_INSTRUCTIONS && mode != MODE_LEVEL_INTRO && mode != MODE_SOUND_PROMPT) {
			if (mode != MODE_LEVEL_COMPLETE && mode != MODE_LEVEL_FAILED) {
				// Animate the menu scrolling between previous and selected item.
				int nStartItemY = (Resources.screenH - iMenuItem.height) / 2 - menu.getItem(menu.selectedIndex).y;
				int iDelta = nStartItemY - ((Resources.screenH - iMenuItem.height) / 2 - menu.getItem(menu.lastIndex).y);
				if (iDelta < -iMenuItem.height) {
					iDelta = iMenuItem.height;
				}
				if (iDelta > iMenuItem.height) {
					iDelta = -iMenuItem.height;
				}
				iMenuItem.offset = nStartItemY - iDelta + MathUtils.interpolate(menu.scrollCounter, Menu.maxScroll, iDelta);

				AnimatedImage icons = Resources.gameIcons;
				if (mode == MODE_OPTIONS) {
					icons = Resources.optionIcons;
				}

				// wrap fix
				if (iMenuItem.index == 0 && bActive) {
					// When the first item is active, the last item's icon is drawn above it, and
					// when the last is active, the first is drawn below, so the wrap looks
					// continuous.
					icons.setFrame(menu.itemCount - 1 << 1);
					icons.setPosition(0 + iMenuItem.x, iMenuItem.getDrawY() - iMenuItem.height);
					icons.draw(g);
				}

				if (iMenuItem.index == menu.itemCount - 1 && bActive) {
					icons.setFrame(0);
					icons.setPosition(0 + iMenuItem.x, iMenuItem.getDrawY() + iMenuItem.height);
					icons.draw(g);
				}

				// Frames come in pairs per item: 2 × index when inactive and 2 × index + 1 when
				// active.
				icons.setFrame((iMenuItem.index << 1) + (bActive ? 1 : 0));
				icons.setPosition(0 + iMenuItem.x, iMenuItem.getDrawY());
				icons.draw(g);

				if (mode == MODE_OPTIONS) {
					if (iMenuItem.index % 2 == 0) {
						Resources.checkIcons.setFrame(Profile.bMusic ? 0 : 1);
					} else {
						Resources.checkIcons.setFrame(Profile.bVibrations ? 0 : 1);
					}

					Resources.checkIcons.setPosition(0 + iMenuItem.x + iMenuItem.width, iMenuItem.getDrawY());
					Resources.checkIcons.draw(g);
				}
				return;
			}

			Resources.victoryImg.setFrame(mode == MODE_LEVEL_COMPLETE ? 1 : 0);
			Resources.victoryImg.setPosition(0 + iMenuItem.x, iMenuItem.getDrawY());
			Resources.victoryImg.draw(g);
			return;
		}
	}

	private void resetGame() {
		Log.begin(100, "ScreenGame", "resetGame()");
		int iOldMode = mode;

		// Mode is MODE_NONE while loading and restored at the end, so update, paint and keys skip
		// the half-built world.
		mode = MODE_NONE;
		MyApplication.busy = true;
		levelEndDelay = 2000L;

		int iOldOrientation = GameCanvas2.getInstance().getEngine().getScreen().getOrientation();

		iLevelScore = 0;
		progressDirty = true;

		resetCannonAnimation();

		// Layout values are computed for orientation 1 while loading and again for the saved
		// orientation at the end.
		GameCanvas2.getInstance().getEngine().getScreen().setOrientation(1);

		calculateResolutionVars();

		int iLevelNo = Resources.sceneIndex;
		Log.begin(100, "ScreenGame", "loadLevel()");
		Display2 resources = GameCanvas2.getInstance().getEngine().getDisplay();
		// The level file name comes from skin and scene, for example skin 1 and scene 3 give
		// /s1l3.dat.
		String levelFile = "/s" + Resources.skinIndex + "l" + iLevelNo + ".dat";

		enemies.removeAllElements();
		world = new World();
		world.setIterations(100);
		StaticLine groundDef = new StaticLine();
		// Ground is a line at y 200 from x 0 to 1000. Effects use 195 as their ground level.
		groundDef.set(Vector2.of(0, 200), Vector2.of(1000, 200), (short) 1);
		world.addGround(groundDef);
		groundDef.getShape().setBounce(100);

		effects.groundLevel = FixedPoint.toFixed(195);
		effects.reset();
		// calculateResolutionVars has just set referenceHeight to 320, which makes the base scale
		// 1000.
		iSceneScaleBase = referenceHeight * 1000 / 320;
		setScale(1000);
		activeShot = null;
		System.gc();

		// Player cannon
		Shape cannonShape = Shape.box(45, 22);
		cannonShape.setMass(1000);
		cannonShape.setFriction(0);
		cannonShape.setBounce(0);
		cannonX = 0 - cannonOffsetX;
		cannonY = 160 - cannonOffsetY;
		aimAngle = -45;
		Body canonDef = new Body(Vector2.of(22, 171), cannonShape, true);
		canonDef.setCollidable(false);
		canonDef.setRotationDegrees(aimAngle);
		world.addBody(canonDef);
		cannon = canonDef;
		bodyInfo.put(canonDef, new BodyInfo(this, "Player canon", (byte) 2, (byte) 4));
		world.setContactListener(this);

		if (!Display2.exists(levelFile)) {
			System.out.println("loadLevel(\"" + levelFile + "\") : file not found");
		} else {
			DataReader levelData = resources.open(levelFile);
			// Per body the file holds: type byte, material byte, health short, vertex count byte,
			// that many int x/y pairs, then density, friction and elasticity ints, dynamic and
			// fixed-rotation booleans, and rotation, x and y ints.
			bodyCount = levelData.readByte();
			System.out.println("iDrawBodyCount: " + bodyCount);
			for (int i = 0; i < bodyCount; i++) {
				byte iType = levelData.readByte();
				byte iMaterial = levelData.readByte();
				short iHealth = levelData.readShort();
				BodyInfo loadedInfo = new BodyInfo(this, "", iType, iMaterial);
				loadedInfo.health = iHealth;

				byte points = levelData.readByte();
				Vector2[] bodyPoints = new Vector2[points];
				for (int k = 0; k < bodyPoints.length; k++) {
					bodyPoints[k] = new Vector2();
					bodyPoints[k].x = levelData.readInt();
					bodyPoints[k].y = levelData.readInt();
				}

				Shape bodyShape = new Shape(bodyPoints);
				bodyShape.setDensity(levelData.readInt());
				bodyShape.setFrictionFactor(levelData.readInt());
				bodyShape.setElasticity(levelData.readInt());
				bodyShape.computeMass();

				boolean bDynamic = levelData.readBoolean();
				boolean bFixedRotation = levelData.readBoolean();
				int iRotation = levelData.readInt();
				int x = levelData.readInt();
				int y = levelData.readInt();

				Body bodyDef = new Body(new Vector2(x, y), bodyShape, bDynamic);
				bodyDef.setRotation(iRotation);
				bodyDef.setFixedRotation(bFixedRotation);
				world.addBody(bodyDef);

				bodyInfo.put(bodyDef, loadedInfo);

				if (iType == 4) {
					enemies.addElement(bodyDef);
				}
			}

			Log.info(100, "ScreenGame", "loading decors)");

			// Each decor list is a count byte followed, per decor, by a name, x, y and mirror
			// flag. Entries whose image is missing are still read, so the stream stays aligned.
			backDecors.removeAllElements();
			byte iBackCnt = levelData.readByte();
			for (int i = 0; i < iBackCnt; i++) {
				Image decorImg = Resources.getDecorImg(0, levelData.readString());
				int iX = levelData.readInt();
				int iY = levelData.readInt();
				boolean bMirror = levelData.readBoolean();
				if (decorImg != null) {
					AnimatedImage deco = new AnimatedImage(decorImg, 1, 1);
					deco.setAnchor(deco.getFrameWidth() / 2, deco.getFrameHeight() / 2);
					deco.setFlipX(bMirror);
					deco.setPosition(iX, iY);
					backDecors.addElement(deco);
				}
			}

			frontDecors.removeAllElements();
			byte iFrontCnt = levelData.readByte();
			for (int i = 0; i < iFrontCnt; i++) {
				Image decorImg = Resources.getDecorImg(1, levelData.readString());
				int iX = levelData.readInt();
				int iY = levelData.readInt();
				boolean bMirror = levelData.readBoolean();
				if (decorImg != null) {
					AnimatedImage deco = new AnimatedImage(decorImg, 1, 1);
					deco.setAnchor(deco.getFrameWidth() / 2, deco.getFrameHeight() / 2);
					deco.setFlipX(bMirror);
					deco.setPosition(iX, iY);
					frontDecors.addElement(deco);
				}
			}

			// Then come the maximum score and ten shot types, stored from the last slot down, so
			// the last byte in the file is the first shot.
			iLevelScoreMax = levelData.readInt();
			System.out.println("iMaxLevelScore: " + iLevelScoreMax);
			for (int i = abLevelShots.length - 1; i >= 0; i--) {
				abLevelShots[i] = levelData.readByte();
				System.out.println("abLevelShots[" + i + "]: " + abLevelShots[i]);
			}
			levelData.close();
			System.gc();
			Log.end(100, "ScreenGame", "loadLevel()");
		}

		// Each enemy gets a contact trigger once all bodies are in the world.
		createContactsForEnemies();
		GameCanvas2.getInstance().getEngine().getScreen().setOrientation(iOldOrientation);
		calculateResolutionVars();

		iSceneOffsetX = iSceneOffsetXMin;
		iSceneOffsetY = iSceneOffsetYMax;

		bFiring = false;
		bAimUp = false;
		bAimDown = false;
		bMoveLeft = false;
		bMoveRight = false;
		shotPower = 0;

		// Small zoom is applied again on top of the fresh scale and camera.
		if (!bBigZoom) {
			bBigZoom = true;
			toggleZoom();
		}

		MyApplication.busy = false;
		progressDirty = true;
		drawProgressImage(false);

		mode = iOldMode;
		Log.end(100, "ScreenGame", "resetGame()");
	}

	private void resetCannonAnimation() {
		// Sets the number of paints to wait before the next turret cycle.
		cannonAnimDelay = MathUtils.random(5) * 20 + 70;
	}

	private void calculateResolutionVars() {
		Log.begin(100, "ScreenGame", "calculateResolutionVars()");

		Resources.calculateResolutionVars();
		int iRealHeight = Resources.screenH;
		// In orientation 1 the screen width serves as the real height.
		if (GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1) {
			iRealHeight = Resources.screenW;
		}

		smokeOffsetX = 7;
		smokeOffsetY = 3;
		cannonOffsetX = 15;
		cannonOffsetY = 40;
		flameOffsetX = 8;
		flameOffsetY = 3;
		starsX = 5;
		starsY = 3;
		scoreMarginX = 5;
		scoreY = 3;
		powerBarHeight = 7;
		referenceHeight = 320;
		farLayerY = 70;
		nearLayerY = 150;

		if (Resources.skinIndex == 2) {
			farLayerY = 35;
			nearLayerY = 40;
		}
		if (Resources.skinIndex == 3) {
			farLayerY = 70;
			nearLayerY = 30;
		}

		iSceneOffsetXMin = -352;
		// Upper camera limit in sixteenths. For example, a real height of 480 gives -((480 + 80 -
		// 320) << 4) = -3840, which is -240 pixels. The line after it also resets the camera y to
		// this limit.
		iSceneOffsetYMax = -(iRealHeight + 80 - 320 << 4);

		iSceneOffsetY = iSceneOffsetYMax;

		Log.info(100, "ScreenGame", "iSceneOffsetYMax = " + (iSceneOffsetYMax >> 4));

		Log.end(100, "ScreenGame", "calculateResolutionVars()");
	}

	private void drawProgressImage(boolean bRedraw) {
		if (!progressDirty) {
			return;
		}

		Log.begin(100, "ScreenGame", "updateProgressImage()");

		if (progressImage == null) {
			progressImage = new Image(Resources.screenW, Resources.progressIcons.getFrameHeight());
		}

		System.out.println("updateProgressImage()");

		Painter painter = progressImage.getGraphics();

		// Frame 1 tiles the whole width, then frames 0 and 2 cap the left and right ends.
		painter.setClip(0, 0, painter.getWidth(), painter.getHeight());

		int wdt = Resources.progressIcons.getFrameWidth();
		Resources.progressIcons.setFrame(1);
		for (int x = 0; x < Resources.screenW; x += wdt) {
			Resources.progressIcons.setPosition(x, 0);
			Resources.progressIcons.draw(painter);
		}
		Resources.progressIcons.setFrame(0);
		Resources.progressIcons.setPosition(0, 0);
		Resources.progressIcons.draw(painter);

		Resources.progressIcons.setFrame(2);
		Resources.progressIcons.setPosition(Resources.screenW - wdt, 0);
		Resources.progressIcons.draw(painter);

		StringBuffer sb = new StringBuffer();
		sb.append(iLevelScore);
		// The score is zero-padded to six digits, so 1234 prints as 001234.
		while (sb.length() < 6) {
			sb.insert(0, '0');
		}

		int scoreInset = ScreenMenu2.stringWidth(sb.toString());
		// In orientation 1 the score moves left by one function icon width.
		if (GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1) {
			scoreInset += Resources.functionIcons.getFrameWidth();
		}
		ScreenMenu2.drawString(painter, painter.getWidth() - scoreInset - scoreMarginX, scoreY, sb.toString());

		int x = starsX;
		int y = starsY;
		// Stars are clamped to 0..3 with a negative result taken as 3. Unlike the saved star
		// count, zero stars is allowed here.
		int iStars = MathUtils.fraction(iLevelScore, iLevelScoreMax, 3);
		if (iStars < 0) {
			iStars = 3;
		}
		if (iStars > 3) {
			iStars = 3;
		}
		for (int i = 0; i < iStars; i++) {
			Resources.strImg.draw(painter, x, y);
			x += Resources.strImg.getWidth();
		}

		progressDirty = false;
		Log.end(100, "ScreenGame", "updateProgressImage()");
	}

	private void createContactsForEnemies() {
		Log.begin(100, "ScreenGame", "createContactsForEnemies()");
		for (int i = enemies.size() - 1; i >= 0; i--) {
			Body enemy = (Body) enemies.elementAt(i);

			// One trigger per enemy. The world reports contacts to onContact because this screen
			// is its contact listener.
			world.addTrigger(ContactTrigger.create(enemy, null, 4, 1, 1, 1, 1));
		}

		Log.end(100, "ScreenGame", "createContactsForEnemies()");
	}

	private boolean isVisible(Painter g, Body body) {
		Vector2 mPosition = body.getPosition();
		// Compares the body's bounding radius with the view, in scaled pixels.
		int drawX = scaleValue(mPosition.getIntX());
		int drawY = scaleValue(mPosition.getIntY());
		int radius = scaleValue(FixedMath.toInt(body.getShape().getRadius()));

		if (drawX + radius < iSceneOffsetX >> 4) {
			return false;
		}

		if (drawY + radius < getSceneY()) {
			return false;
		}

		if (drawX - radius > (iSceneOffsetX >> 4) + g.getWidth()) {
			return false;
		}

		if (drawY - radius > getSceneY() + g.getHeight()) {
			return false;
		}

		return true;
	}

	/** Finds the point at fixed point distance iDist on the line (x1, y1)-(x2, y2) of length iLength; result goes to splitX, splitY. */
	private void pointOnLine(int x1, int y1, int x2, int y2, int iLength, int iDist) {
		// Walks along the axis with the larger change: y when x changes by less than 10, otherwise
		// x. Endpoints are ordered so that axis increases, and when they are swapped the distance
		// is measured from the other end.
		if (Math.abs(x2 - x1) < 10) {
			// Nearly vertical line - step along y.
			int iDistY = iDist;
			int ax = x1;
			int ay = y1;
			int bx = x2;
			int by = y2;
			if (ay > by) {
				int tmp = bx;
				bx = ax;
				ax = tmp;
				tmp = by;
				by = ay;
				ay = tmp;
				iDistY = FixedPoint.toFixed(iLength) - iDistY;
			}
			int dx = bx - ax;
			int dy = by - ay;
			if (dy == 0) {
				dy = 1;
			}
			// The y step is the distance divided by sqrt(slope² + 65536), the length of a
			// fixed-point unit step in y. x then follows from the slope.
			int slope = FixedPoint.toFixed(dx) / dy;
			int slopeSq = FixedPoint.mul(slope, slope);
			splitY = FixedPoint.toInt(FixedPoint.toFixed(ay) + FixedPoint.div(iDistY, FixedPoint.sqrt(slopeSq + 65536)));
			splitX = FixedPoint.toInt(slope * (splitY - ay)) + ax;
			return;
		}

		if (x1 > x2) {
			int tmp = x2;
			x2 = x1;
			x1 = tmp;
			tmp = y2;
			y2 = y1;
			y1 = tmp;
			iDist = FixedPoint.toFixed(iLength) - iDist;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0) {
			dx = 1;
		}
		// The same method along x: the x step is iDist divided by sqrt(slope² + 65536), and y
		// follows from the slope.
		int slope = FixedPoint.toFixed(dy) / dx;
		int slopeSq = FixedPoint.mul(slope, slope);
		splitX = FixedPoint.toInt(FixedPoint.toFixed(x1) + FixedPoint.div(iDist, FixedPoint.sqrt(slopeSq + 65536)));
		splitY = FixedPoint.toInt(slope * (splitX - x1)) + y1;
	}

	private static int getSideLength(Shape shape) {
		Vector2[] points = shape.getVertices();
		// Side length is the y difference of shape vertices 0 and 1, in whole units.
		return points[1].getIntY() - points[0].getIntY();
	}

	public final void onContact(ContactTrigger trigger, Object data) {
		Contact contact = (Contact) data;
		Body bodyA = contact.getBodyA();
		Body bodyB = contact.getBodyB();
		int iImpulse;
		// Contacts with the cannon and impulses under 500 are ignored, and at least one body must
		// move at speed 12 or more.
		if (bodyA != cannon && bodyB != cannon && (iImpulse = FixedMath.toInt(contact.getImpulse())) >= 500) {
			int speedA = FixedMath.toInt(bodyA.getVelocity().length());
			int speedB = FixedMath.toInt(bodyB.getVelocity().length());
			if (speedA >= 12 || speedB >= 12) {
				// Both bodies take the same impulse. Each damageBody call skips bodies without
				// BodyInfo or ones already destroyed.
				damageBody(bodyA, iImpulse);
				damageBody(bodyB, iImpulse);
				onShotHit(bodyA);
				onShotHit(bodyB);
			}
		}
	}

	public final void onTransitionFinished() {
		// Runs when a fade-out ends. It switches to nextMode and builds that screen, and each
		// builder starts its own fade-in.
		int iOldMode = mode;
		mode = nextMode;
		if (mode == MODE_PAUSE_MENU) {
			createPauseMenu();
			// Keep the item selected that opened the sub screen.
			switch (iOldMode) {
				case MODE_INSTRUCTIONS:
					menu.setSelectedIndex(2);
					break;
				case MODE_OPTIONS:
					menu.setSelectedIndex(3);
					return;
				default:
					break;
			}
			return;
		}
		if (mode == MODE_SOUND_PROMPT) {
			showSoundPrompt();
			return;
		}
		if (mode == MODE_LEVEL_INTRO) {
			showLevelIntro();
			return;
		}
		if (mode == MODE_OPTIONS) {
			createOptionsMenu();
			return;
		}
		if (mode == MODE_INSTRUCTIONS) {
			showInstructions();
			return;
		}
		// Leaving hands control to a new menu screen, stops music, releases game resources and
		// sets this screen to MODE_NONE.
		if (mode == MODE_EXIT_TO_MENU) {
			GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
			calculateResolutionVars();
			MyApplication.menuScreen = new ScreenMenu();
			MyApplication.menuScreen.bBackFromGame = true;
			MyApplication.menuScreen.bFinishedAct = Resources.sceneIndex == 21;
			MyApplication.currentScreen = MyApplication.menuScreen;
			MyApplication.gameScreen = null;
			Sounds.stopMusic();
			Resources.releaseCommonGameResources();
			Resources.releaseGameSetResources();
			mode = MODE_NONE;
		}
	}

	public final void sizeChanged() {
		// Forces orientation 0, rebuilds the overlay for the current mode and rebuilds the top bar
		// at the new width.
		GameCanvas2.getInstance().getEngine().getScreen().setOrientation(0);
		calculateResolutionVars();
		switch (mode) {
			case MODE_LEVEL_INTRO:
				showLevelIntro();
				break;
			case MODE_PAUSE_MENU:
				createPauseMenu();
				break;
			case MODE_LEVEL_COMPLETE:
				createLevelCompleteMenu();
				break;
			case MODE_LEVEL_FAILED:
				createLevelFailedMenu();
				break;
			case MODE_OPTIONS:
				createOptionsMenu();
				break;
			case MODE_SOUND_PROMPT:
				showSoundPrompt();
				break;
			default:
				break;
		}
		progressImage = null;
		progressDirty = true;
		drawProgressImage(false);
	}

	/** Vertical scene offset in pixels, including orientation and zoom corrections. */
	private int getSceneY() {
		// For example, at big zoom in orientation 0 on a 240x320 screen, an offset of -1280 gives
		// -80. Orientation 1 adds the width-height difference, doubled at small zoom.
		int cY = iSceneOffsetY >> 4;

		int iMul = bBigZoom ? 1 : 2;

		if (GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1) {
			cY += (Resources.screenW - Resources.screenH) * iMul;
		}

		if (Resources.screenW == 480 && Resources.screenH == 360) {
			cY += 80;
		}
		if (!bBigZoom) {
			cY += -15 + Resources.screenH - 320;
		}
		return cY;
	}

	private int getSceneOffsetYLimit() {
		int cY = iSceneOffsetYMax;
		if (!bBigZoom) {
			cY <<= 1;
		}
		return cY;
	}

	public final int scaleValue(int n) {
		// Scale in promiles: at 500, the value 200 becomes 100.
		return n * iSceneScale / 1000;
	}

	private void createShot(byte iType, int iSize, Vector2 worldCoords, Vector2 velocity) {
		System.out.println("vecAcceleration[" + velocity.getIntX() + ", " + velocity.getIntY());

		// Creates a dynamic circle of diameter iSize in collision group 2 with 3000 health. It
		// becomes the followed shot, and shotTrigger is replaced by its new trigger.
		Shape shape = Shape.circle(iSize / 2);
		shape.setMass(50);
		shape.setFriction(60);
		shape.setBounce(70);

		Body shot = new Body(worldCoords, shape, true);
		shot.setVelocity(velocity);
		shot.setFixedRotation(false);
		world.addBody(shot);

		activeShot = shot;
		activeShot.setCollisionGroup(2);
		BodyInfo info = new BodyInfo(this, "Shot", iType, (byte) 2);
		info.health = 3000;
		bodyInfo.put(shot, info);

		shotTrigger = ContactTrigger.create(activeShot, null, 4, 1, 1, 1, 1);
		world.addTrigger(shotTrigger);
	}

	/** Set iSceneScale of whole scene. */
	private void setScale(int iScalePromile) {
		System.out.println("setScale(" + iScalePromile + ")");

		// Scene scale is the base times the requested promiles, so base 1000 at 500 gives 500.
		// Ground positions and sprite scales follow the same value.
		iSceneScale = (iSceneScaleBase * iScalePromile) / 1000;
		groundY = scaleValue(200);
		groundLayerOffsetX = 100;
		groundLayerY = scaleValue(190);

		Resources.ballImg.setScale(iScalePromile, iScalePromile);

		if (Resources.tankImg != null && Resources.tank50Img == null) {
			Resources.tankImg.setScale(iScalePromile, iScalePromile);
		}

		Resources.explosionEImg.setScale(iScalePromile, iScalePromile);
		Resources.explosionEpImg.setScale(iScalePromile, iScalePromile);
		Resources.explosionWImg.setScale(iScalePromile, iScalePromile);
		Resources.explosionCImg.setScale(iScalePromile, iScalePromile);
		Resources.itemTableImg.setScale(iScalePromile, iScalePromile);

		Resources.setBaseTiles.setScale(iScalePromile, iScalePromile);
	}

}
