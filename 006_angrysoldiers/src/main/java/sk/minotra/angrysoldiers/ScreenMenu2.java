/*
 * Runs the game's front-end menus as a small state machine. update() does the one-off loading step
 * and the credit scrolling, and paint() together with the drawButton callback renders the current
 * state. Input reaches the screen through invalidateShot2 (keys), pressedLeftButton (pointer) and
 * onMenuAction (item activation). A move to another menu stores the target in nextState4 and calls
 * GameScreen2.fadeOut(this); state only changes when calculateResolutionVars2 copies nextState4
 * over and rebuilds the shared MenuList, and every builder ends with GameScreen2.fadeIn(this).
 * Star counts in Flags decide which acts and levels can be chosen, and picking an unlocked level
 * hands control to a new GameScreen.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.graphics.AnimatedImage;
import simple.input.GameAction;
import simple.input.KeyEvent;
import app.screen.Graphics2;
import simple.util.Log;

/**
 * updateModeLoadingRes registers this object with MenuList as both listener and item renderer, so
 * onMenuAction and drawButton must branch on state the same way the builders laid the items out.
 */
public final class ScreenMenu2 implements Screen, MenuHost, MenuItem, MenuListener
{
	/**
	 * State codes used as case labels in every dispatch method; 0 is not among them, and
	 * onMenuAction sets state to 0 once a level starts, so no menu branch runs after that.
	 */
	private static final int STATE_LOADING_RES = 1;
	private static final int STATE_MAIN_MENU = 2;
	private static final int STATE_OPTIONS_MENU = 3;
	private static final int STATE_CONFIRM_EXIT = 4;
	private static final int STATE_CREDITS = 5;
	private static final int STATE_GAME_SETS_MENU = 7;
	private static final int STATE_LEVEL_SELECT = 8;
	private static final int STATE_CREDITS_WAITING = 9;
	private static final int STATE_INFO = 10;

	/**
	 * Positions of the main-menu items in the order releaseMenuResources2 adds them (0 to 4);
	 * activateMainMenuItem maps them to target states, and calculateResolutionVars2 uses them to
	 * reselect the item that opened a submenu.
	 */
	private int playItemId;
	private int optionsItemId;
	private int aboutItemId;
	private int quitItemId;
	private int creditsItemId;

	private int state;
	/**
	 * Target state stored before each fadeOut; it becomes current only when
	 * calculateResolutionVars2 runs.
	 */
	private int nextState4;

	private MenuList menuList = null;
	private MyApplication app = null;
	/**
	 * Read only by updateModeLoadingRes to pick the first menu: both flags true opens act
	 * selection, hasSavedGame alone opens level selection, and otherwise the main menu opens.
	 */
	public boolean hasSavedGame;

	public boolean actSelectionPending;

	/**
	 * Static, so it outlives this screen object: every loading pass after the first in the process
	 * sets MyApplication.reloading while resources load.
	 */
	private static boolean firstLoad = true;

	/**
	 * Blink countdown for a newly unlocked act; it is set to 3000 while loading and lowered by 33
	 * for each qualifying act tile drawn.
	 */
	private int messageDelay;

	/**
	 * Height of the wrapped text, used by drawButton to grow the panel in the confirm-exit and
	 * credits-waiting states.
	 */
	private int textHeight;
	private int pendingOffset = 0;
	/**
	 * One pixel above the top of the last level row; drawButton adds half a table image to it to
	 * size the level-select frame.
	 */
	private int levelGridBottom = 0;
	/**
	 * Whether the pointer had already been used when the help screen was built; pressedLeftButton
	 * rebuilds the screen on the first pointer use inside it.
	 */
	private boolean fromLoading = false;

	public ScreenMenu2()
	{
		Log.enter(0, "ScreenMenu", "ScreenMenu()");

		app = MyApplication.getApp();

		hasSavedGame = false;
		actSelectionPending = false;
		// Starting in the loading state makes the first update() load resources and pick the real
		// menu.
		state = STATE_LOADING_RES;

		Log.exit(0, "ScreenMenu", "ScreenMenu()");
	}

	/**
	 * Commits a pending transition by copying nextState4 into state and rebuilding the MenuList
	 * for it. On a return to the main menu it reselects the item that led away, e.g. leaving
	 * STATE_OPTIONS_MENU selects aboutItemId (2), the index activateMainMenuItem sends to
	 * STATE_OPTIONS_MENU. Returns from other states set no selection here.
	 */
	public final void calculateResolutionVars2()
	{
		// Kept because state is overwritten on the next line, and the main-menu case needs to know
		// where it came from.
		final int prevState = state;
		state = nextState4;
		switch (state)
		{
		case STATE_LOADING_RES:
			break;

		case STATE_MAIN_MENU:
		{
			releaseMenuResources2();
			switch (prevState)
			{
			case STATE_OPTIONS_MENU:
				menuList.setSelected(aboutItemId);
				break;

			case STATE_CONFIRM_EXIT:
				menuList.setSelected(quitItemId);
				break;

			case STATE_CREDITS:
				menuList.setSelected(optionsItemId);
				break;
			}
			break;
		}

		case STATE_OPTIONS_MENU:
			loadCommonGameResources2();
			break;

		case STATE_CONFIRM_EXIT:
			releaseCommonGameResources();
			break;

		// Only this path, and not loadMenuResources2, rebuilds the help screen, so its text and
		// scroll offset are reset only when the state is entered.
		case STATE_CREDITS:
			loadDefaultLevel();
			break;

		case STATE_GAME_SETS_MENU:
			releaseGameSetResources2();
			break;

		case STATE_LEVEL_SELECT:
			calculateTextHeight();
			break;

		case STATE_CREDITS_WAITING:
			loadGameSetResources2();
			break;
		}
	}

	/**
	 * Per-frame tick: it does state-specific work, then advances the shared fade in GameScreen2
	 * and repaints.
	 */
	public final void update(long time)
	{
		switch (state)
		{
		case STATE_LOADING_RES:
			updateModeLoadingRes();
			break;

		case STATE_CREDITS:
			// While a scroll action is held, the early return skips GameScreen2.update();
			// updateModeCredits has already repainted.
			if (updateModeCredits())
				return;
			break;
		}

		GameScreen2.update();
		((GameCanvas2) app).repaint();
	}

	private void updateModeLoadingRes()
	{
		Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");

		// True on every pass except the first, so a re-entry into the menu can repaint before the
		// resources load.
		MyApplication.reloading = !firstLoad;
		if (MyApplication.reloading)
		{
			GameCanvas2.getInstance().repaint();
		}
		firstLoad = false;

		GameResources.loadMenuResources2();
		menuList = MenuList.getInstance();
		// Hands MenuList its callbacks before any builder below adds items.
		menuList.setMenuListener((MenuListener)this);
		menuList.setMenuItem((MenuItem)this);

		Transition.getText(Transition.duration);

		// Each branch calls its builder before setting state, which lays out items for the state
		// being entered without going through nextState4.
		if (hasSavedGame)
		{
			if (actSelectionPending)
			{
				releaseGameSetResources2();
				state = STATE_GAME_SETS_MENU;
			}
			else
			{
				calculateTextHeight();
				state = STATE_LEVEL_SELECT;
			}
		}
		else
		{
			releaseMenuResources2();
			state = STATE_MAIN_MENU;
		}

		MyApplication.reloading = false;
		((GameCanvas2) app).repaint();

		// blink the act that has just been unlocked
		messageDelay = 0;
		// scaleValue(1) is 40, scaleValue(2) is 100. When totalStars has reached one since it was
		// last seen, seenStars catches up and the unlocked act blinks for 3000, counted down by 33
		// for each act tile drawn.
		int minNeeded = scaleValue(1);
		// Example: seenStars 35 and totalStars 45 pass the first test, so seenStars becomes 45;
		// the second test fails because 45 < 100, and messageDelay stays 3000.
		if (Flags.seenStars < minNeeded && Flags.totalStars >= minNeeded)
		{
			Flags.seenStars = Flags.totalStars;
			Flags.save();
			messageDelay = 3000;
		}
		minNeeded = scaleValue(2);
		if (Flags.seenStars < minNeeded && Flags.totalStars >= minNeeded)
		{
			Flags.seenStars = Flags.totalStars;
			Flags.save();
			messageDelay = 3000;
		}

		// Called when loadInitialResources3 returns false; the options SOFT_RIGHT path uses the
		// same pairing when sound is on.
		if (!ResourceManager.loadInitialResources3())
			ResourceManager.releaseSplashResources3();

		Log.exit(0, "ScreenMenu", "updateModeLoadingRes()");
	}

	/**
	 * Polls held actions rather than key events, so scrolling repeats on every update while an
	 * action stays down; pressedLeftButton presses actions 50 and 56 for the on-screen arrows.
	 * Returns true when a scroll action was handled, and keeps scrollOffset within panelHeight -
	 * contentHeight and 0.
	 */
	private boolean updateModeCredits()
	{
		final GameAction action = GameCanvas2.getInstance().getInput().getActions();

		final boolean leftPressed = action.isPressed(1) || action.isPressed(50);
		final boolean rightPressed = action.isPressed(6) || action.isPressed(56);

		// Example: a screenH of 320 gives 320 / 60 = 5, doubled to 10 pixels per update; screens
		// under 60 pixels high give 0 and cannot scroll.
		final int steps = (GameResources.screenH / 60) << 1;

		if (leftPressed)
		{
			GameResources.scrollOffset += steps;
			if (GameResources.scrollOffset > 0)
				GameResources.scrollOffset = 0;
			((GameCanvas2) app).repaint();
			return true;
		}

		if (rightPressed)
		{
			// Content shorter than the panel (e.g. panelHeight 300, contentHeight 250) leaves
			// nothing below to reach, but the action still counts as handled.
			if (GameResources.panelHeight - GameResources.contentHeight > 0)
				return true;

			GameResources.scrollOffset -= steps;
			// Example: panelHeight 200 and contentHeight 500 stop scrolling at -300, where the end
			// of the text reaches the bottom of the panel.
			if (GameResources.scrollOffset < GameResources.panelHeight - GameResources.contentHeight)
				GameResources.scrollOffset = GameResources.panelHeight - GameResources.contentHeight;
			((GameCanvas2) app).repaint();
			return true;
		}
		return false;
	}

	/**
	 * Builds the five main-menu items in one column: the first is centred on screen and each of
	 * the others sits one icon height lower. drawButton later shifts all of them so the selected
	 * item sits at the centre.
	 */
	private void releaseMenuResources2()
	{
		menuList.clear();

		final int w = GameResources.menuIcons.getWidth();
		final int h = GameResources.menuIcons.getHeight();
		final int x = (GameResources.screenW - w) / 2;
		final int startY = (GameResources.screenH - h) / 2;
		int y = startY;

		menuList.addItem(new Listener("ID_PLAY", x, y, w, h));
		y += h;
		playItemId = 0;

		menuList.addItem(new Listener("ID_INSTRUCTIONS", x, y, w, h));
		y += h;
		optionsItemId = 1;

		menuList.addItem(new Listener("ID_OPTIONS", x, y, w, h));
		y += h;
		aboutItemId = 2;

		menuList.addItem(new Listener("ID_ABOUT", x, y, w, h));
		y += h;
		quitItemId = 3;

		menuList.addItem(new Listener("ID_QUIT", x, y, w, h));
		creditsItemId = 4;

		GameScreen2.fadeIn(this);
	}

	/**
	 * Four unlabelled option rows; activateOptionsMenuItem and drawButton treat even indices as
	 * the sound toggle and odd ones as the effects toggle, so adding a row changes that mapping.
	 */
	private void loadCommonGameResources2()
	{
		menuList.clear();

		final int w = GameResources.menuIcons.getWidth();
		final int h = GameResources.menuIcons.getHeight();
		final int x = (GameResources.screenW - w) / 2;
		final int startY = (GameResources.screenH - h) / 2;
		int y = startY;

		menuList.addItem(new Listener("", x, y, w, h));
		y += h;
		menuList.addItem(new Listener("", x, y, w, h));
		y += h;
		menuList.addItem(new Listener("", x, y, w, h));
		y += h;
		menuList.addItem(new Listener("", x, y, w, h));

		GameScreen2.fadeIn(this);
	}

	/**
	 * Builds the single confirm-exit item half an icon above centre, with wrap-around off. It
	 * wraps the about text to the table image width minus half its height and keeps the text
	 * height in textHeight for drawButton's panel sizing.
	 */
	private void releaseCommonGameResources()
	{
		menuList.clear();
		menuList.wrapAround = false;

		final int w = GameResources.menuIcons.getWidth();
		final int h = GameResources.menuIcons.getHeight();
		final int x = (GameResources.screenW - w) / 2;
		final int startY = (GameResources.screenH - h) / 2;

		menuList.addItem(new Listener("", x, startY - h / 2, w, h));

		GameResources.setText(Transition.getAboutText(), GameResources.tableImage.getWidth() - GameResources.tableImage.getHeight() / 2);
		GameResources.scrollOffset = 0;
		textHeight = GameResources.calculateTextHeight();

		GameScreen2.fadeIn(this);
	}

	/**
	 * Same layout as the confirm-exit panel, but with text 18 and the item only a quarter icon
	 * above centre.
	 */
	private void loadGameSetResources2()
	{
		menuList.clear();
		menuList.wrapAround = false;

		final int w = GameResources.menuIcons.getWidth();
		final int h = GameResources.menuIcons.getHeight();
		final int x = (GameResources.screenW - w) / 2;
		final int startY = (GameResources.screenH - h) / 2;

		menuList.addItem(new Listener("", x, startY - h / 4, w, h));

		GameResources.setText(Transition.getText(18), GameResources.tableImage.getWidth() - GameResources.tableImage.getHeight() / 2);
		GameResources.scrollOffset = 0;
		textHeight = GameResources.calculateTextHeight();

		GameScreen2.fadeIn(this);
	}

	/**
	 * Builds the three act tiles in a column for the act grid; the gap between tiles is one
	 * normal-font line, which leaves room for the caption drawButton draws above each tile.
	 */
	private void releaseGameSetResources2()
	{
		menuList.clear();
		menuList.setItemSpacing(16);
		menuList.gridMode = true;

		final int offset = Transition.normalFont.getHeight();
		final int w = GameResources.actsImage.getWidth();
		final int h = GameResources.actsImage.getHeight();
		final int x = (GameResources.screenW - w) / 2;
		final int startY = (GameResources.screenH - h) / 2;
		int y = startY - h;

		menuList.addItem(new Listener("ACT1", x, y, w, h));
		y += h + offset;
		menuList.addItem(new Listener("ACT2", x, y, w, h));
		y += h + offset;
		menuList.addItem(new Listener("ACT3", x, y, w, h));

		// gameSet is 1-based (onMenuAction stores index + 1), so this reselects the act chosen
		// last.
		menuList.setSelected(GameResources.gameSet - 1);

		GameScreen2.fadeIn(this);
	}

	/**
	 * Builds the 4-by-5 level grid labelled "1" to "20" in row order; MenuList index i is level i
	 * + 1 throughout this class.
	 */
	private void calculateTextHeight()
	{
		menuList.clear();
		menuList.setItemSpacing(20);
		menuList.columns = 4;
		menuList.gridMode = true;

		final int w = GameResources.levelsImage.getWidth();
		final int h = GameResources.levelsImage.getHeight();
		int x = (GameResources.screenW - w * 4) / 2;
		// rows overlap by one pixel
		int y = (GameResources.screenH - h * 5 + (5 - 1)) / 2;
		final int startX = x;

		int level = 1;
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				menuList.addItem(new Listener(Integer.toString(level), x, y, w, h));

				x += w;
				level++;
			}
			x = startX;
			y += h - 1;
		}

		// Example: starting at y 10 with h 50, the rows sit at 10, 59, 108, 157 and 206; the loop
		// ends at 255, so this is 205.
		levelGridBottom = y - GameResources.levelsImage.getHeight();

		// scale is the 1-based level last chosen, and onMenuAction resets it to 1 when an act is
		// picked, so a new act opens on level 1.
		menuList.setSelected(GameResources.scale - 1);

		GameScreen2.fadeIn(this);
	}

	/**
	 * Builds the help screen. It gives MenuList one zero-sized item at index 0, the index
	 * drawButton uses to draw the panel and set the clip; the text itself moves only through
	 * scrollOffset.
	 */
	private void loadDefaultLevel()
	{
		menuList.clear();
		menuList.addItem(new Listener("DUMMY", 0, 0, 0, 0));
		menuList.wrapAround = false;

		// Records whether the pointer had been used before the screen opened, so pressedLeftButton
		// can spot the first pointer use inside it.
		fromLoading = MyApplication.pointerUsed;

		GameResources.setText(Transition.getHelpText(), GameResources.tableImage.getWidth() - GameResources.tableImage.getHeight() / 2);
		GameResources.scrollOffset = 0;

		GameScreen2.fadeIn(this);
	}

	public final void paint(Graphics2 g)
	{
		switch (state)
		{
		case STATE_INFO:
			drawModeInfo(g);
			break;

		case STATE_MAIN_MENU:
			drawScene(g);
			menuList.paint(g);
			break;

		case STATE_OPTIONS_MENU:
		{
			drawScene(g);
			menuList.paint(g);
			GameResources.drawSoftKeys(g, 2);
			break;
		}

		case STATE_CONFIRM_EXIT:
			drawScene(g);
			menuList.paint(g);
			// Recomputes the text position from item 0's target Y on every paint, so the text
			// stays anchored to that item instead of scrolling.
			GameResources.scrollOffset = menuList.getItem(0).getTargetY() - (GameResources.panelTop + GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4);
			System.out.println("Resources.iInstrOffsetY : " + GameResources.scrollOffset);
			GameResources.drawText(g, true);
			GameResources.drawSoftKeys(g, 2);
			break;

		case STATE_CREDITS:
			drawScene(g);
			menuList.paint(g);
			// drawButton leaves g clipped to the panel interior in this state and does not restore
			// the clip.
			GameResources.drawText(g, false);
			GameResources.drawSoftKeys(g, 2);
			break;

		case STATE_GAME_SETS_MENU:
			drawScene(g);
			menuList.paint(g);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftKeys(g, 2);
			break;

		case STATE_LEVEL_SELECT:
			drawScene(g);
			menuList.paint(g);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftKeys(g, 2);
			break;

		case STATE_CREDITS_WAITING:
			drawScene(g);
			menuList.paint(g);
			GameResources.scrollOffset = menuList.getItem(0).getTargetY() - (GameResources.panelTop + GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4);
			GameResources.drawText(g, true);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftKeys(g, 2);
			break;
		}
	}

	/**
	 * The body text is drawn only when GameScreen2.phase is 0, so it stays hidden while the panel
	 * is fading.
	 */
	private void drawModeInfo(Graphics2 g)
	{
		drawScene(g);
		GameResources.drawTitle(g, 0);
		GameResources.drawSoftKeys(g, 1);
		menuList.paint(g);
		if (GameScreen2.phase == 0)
			GameResources.drawText(g, true);
	}

	private static void drawScene(Graphics2 g)
	{
		g.setColor(0x110C01);
		g.fillRect(0, 0, GameResources.screenW, GameResources.screenH);
	}

	/**
	 * Per-item renderer with one branch per state. Only item 0 draws the panel frame, so the frame
	 * is drawn once per paint. During a fade (phase != 0) the frame height is 2 plus an
	 * interpolation of h - 2 over GameScreen2.step and totalSteps; otherwise it is the full h.
	 * Several branches leave a clip on g for text drawn later in paint.
	 */
	public final void drawButton(Graphics2 g, Listener listener, boolean selected)
	{
		if (state == STATE_INFO)
		{
			if (listener.index == 0)
			{
				int h = GameResources.screenH - (GameResources.tableImage.getHeight() << 1);
				if (h < GameResources.tableImage.getHeight() / 2 * 5)
					h = GameResources.tableImage.getHeight() / 2 * 5;
				if (h > 0 + GameResources.tableImage.getHeight())
					h = 0 + GameResources.tableImage.getHeight();
				int vp = h;
				if (GameScreen2.phase != 0)
					vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
				GameResources.drawFrame(g, vp, GameScreen2.phase != 0, false, false, false, false, false);
			}
			return;
		}

		if (state == STATE_GAME_SETS_MENU)
		{
			if (listener.index == 0)
			{
				int h = GameResources.screenH - GameResources.tableImage.getHeight();
				int vp = h;
				if (GameScreen2.phase != 0)
					vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
				GameResources.drawFrame(g, vp, GameScreen2.phase != 0, false, false, false, true, true);
			}
			if (selected && GameScreen2.phase == 0)
			{
				// highlight border, then clip the act image inside it
				g.save();
				g.setColor(0xFF96);
				g.fillRect(listener.x + 0, listener.getY(), listener.width, listener.height);
				g.setClip(listener.x + 0 + 2, listener.getY() + 2, listener.width - 4, listener.height - 4);
			}
			GameResources.actsImage.setFrame(listener.index);
			GameResources.actsImage.setPosition(listener.x + 0, listener.getY());
			GameResources.actsImage.draw(g);

			if (selected && GameScreen2.phase == 0)
				g.restore();
			// Act 0 never qualifies. An act qualifies while it is locked, or while an unlock blink
			// is running; the blink counter is shared, so it drops by 33 for each qualifying tile
			// on each paint.
			if (listener.index > 0 && (isActLocked(listener.index) || messageDelay > 0))
			{
				messageDelay -= 33;
				// ticks % 6 < 3 shows the overlay for three ticks out of six, which makes a newly
				// unlocked act blink; a locked act shows the overlay steadily.
				if (GameCanvas2.getTicks() % 6 < 3 || isActLocked(listener.index))
				{
					GameResources.fillPattern(g, GameResources.ditherImage, listener.x + 0, listener.getY(), listener.width, listener.height);
					GameResources.lockImage.draw(g, listener.x + 0 + listener.width - GameResources.lockImage.getWidth() - 2, listener.getY() + listener.height - GameResources.lockImage.getHeight() - 2);
					GameResources.pathBuffer.setLength(0);
					GameResources.pathBuffer.append(" ");
					// Cost label: act index 1 shows " 40 ", drawn right-aligned just left of the
					// lock icon, with the star image to its left.
					GameResources.pathBuffer.append(scaleValue(listener.index));
					GameResources.pathBuffer.append(" ");
					final int w = Transition.textWidth(GameResources.pathBuffer.toString());
					Transition.drawText(g, listener.x + 0 + listener.width - GameResources.lockImage.getWidth() - 2 - w, listener.getY() + listener.height - GameResources.lockImage.getHeight() + (GameResources.lockImage.getHeight() - Transition.textHeight()) / 2 - 2, GameResources.pathBuffer.toString());
					GameResources.strImage.draw(g, listener.x + 0 + listener.width - GameResources.lockImage.getWidth() - 2 - w - GameResources.strImage.getWidth(), listener.getY() + listener.height - GameResources.lockImage.getHeight() + (GameResources.lockImage.getHeight() - GameResources.strImage.getHeight()) / 2 - 2);
				}
				// Once the blink has run out on an unlocked act, one more repaint draws it without
				// the overlay.
				if (!isActLocked(listener.index) && messageDelay <= 0)
				{
					((GameCanvas2) app).repaint();
				}
				return;
			}
			GameResources.pathBuffer.setLength(0);
			GameResources.pathBuffer.append("ACT ");
			GameResources.pathBuffer.append(listener.index + 1);
			Transition.drawText(g, listener.x + 0, listener.getY() - Transition.textHeight(), GameResources.pathBuffer.toString());
			// Caption for an unlocked act, " stars | maximum", where the maximum allows three per
			// entry of levelData[0]; e.g. 20 entries give 60.
			final short score = Flags.actStars[listener.index];
			GameResources.pathBuffer.setLength(0);
			GameResources.pathBuffer.append(" ");
			GameResources.pathBuffer.append(score);
			GameResources.pathBuffer.append(" | ");
			GameResources.pathBuffer.append(Flags.levelData[0].length * 3);
			final int w = Transition.textWidth(GameResources.pathBuffer.toString());
			Transition.drawText(g, listener.x + 0 + listener.width - w, listener.getY() - Transition.textHeight(), GameResources.pathBuffer.toString());
			int stakeX = listener.x + 0 + listener.width - w - GameResources.strImage.getWidth();
			int stakeY = listener.getY() - Transition.textHeight() - (GameResources.strImage.getHeight() - Transition.textHeight()) / 2;
			GameResources.strImage.draw(g, stakeX, stakeY);
			return;
		}

		if (state == STATE_LEVEL_SELECT)
		{
			if (listener.index == 0)
			{
				// The frame reaches half a table image past levelGridBottom, so it encloses the
				// grid.
				int h = levelGridBottom + GameResources.tableImage.getHeight() / 2;
				int vp = h;
				if (GameScreen2.phase != 0)
					vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
				GameResources.drawFrame(g, vp, GameScreen2.phase != 0, false, false, false, true, true);
			}
			final boolean locked = isLevelLocked(listener.index);
			// Frame 0 marks the selection, frame 2 a locked level and frame 1 an open level.
			GameResources.levelsImage.setFrame(selected ? 0 : (locked ? 2 : 1));
			GameResources.levelsImage.setPosition(listener.x + 0, listener.getY());
			GameResources.levelsImage.draw(g);
			if (locked)
			{
				GameResources.lockImage.draw(g, listener.x + 0 + (listener.width - GameResources.lockImage.getWidth()) / 2, listener.getY() + (listener.height - GameResources.lockImage.getHeight()) / 2);
			}
			else
			{
				Transition.drawBigText(g, listener.x + 0 + (listener.width - Transition.bigTextWidth(listener.label)) / 2, listener.getY() + Transition.bigFont.getHeight() / 2, listener.label);
				// Reads the current act's row; gameSet must be at least 1 for this index.
				short score = Flags.levelStars[GameResources.gameSet - 1][listener.index];
				// Centres the row of stars, e.g. a 60-pixel tile, 12-pixel stars and score 3 give
				// an indent of 12.
				int spaceX = (listener.width - score * GameResources.strImage.getWidth()) / 2;
				for (int i = 0; i < score; i++)
				{
					GameResources.strImage.draw(g, listener.x + 0 + spaceX, listener.getY() + listener.height - (GameResources.strImage.getHeight() << 1));
					spaceX += GameResources.strImage.getWidth();
				}
			}
			return;
		}

		if (state == STATE_CREDITS)
		{
			if (listener.index == 0)
			{
				final int h = GameResources.screenH - GameResources.tableImage.getHeight();
				int vp = h;
				if (GameScreen2.phase != 0)
					vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
				// Top fade when scrolled down past the start; bottom fade while more text lies
				// below, i.e. scrollOffset has not reached its lower limit.
				final boolean needsTopFade = GameResources.scrollOffset < 0;
				final boolean needsBottomFade = GameResources.scrollOffset > h - GameResources.contentHeight;
				GameResources.drawFrame(g, vp, GameScreen2.phase != 0, false, needsTopFade, needsBottomFade, true, true);
			}
			// The clip keeps the text inside the panel, minus an arrow height plus a quarter table
			// at both top and bottom.
			int s = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
			g.setClip(0, GameResources.panelTop + s, GameResources.screenW, GameResources.panelHeight - (s << 1));
			return;
		}

		if (state == STATE_CONFIRM_EXIT || state == STATE_CREDITS_WAITING)
		{
			if (listener.index == 0)
			{
				int h = GameResources.screenH - (GameResources.tableImage.getHeight() << 1);
				// Grows the panel until it holds the text, one icon and a table image.
				if (h < textHeight + GameResources.menuIcons.getHeight() + GameResources.tableImage.getHeight())
					h = textHeight + GameResources.menuIcons.getHeight() + GameResources.tableImage.getHeight();
				int vp = h;
				if (GameScreen2.phase != 0)
					vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
				GameResources.drawFrame(g, vp, GameScreen2.phase != 0, false, false, false, true, true);
			}
			int s = GameResources.tableImage.getHeight() / 3;
			g.setClip(0, GameResources.panelTop + s, GameResources.screenW, GameResources.panelHeight - (s << 1));

			final AnimatedImage image = GameResources.menuIcons;
			// Frame 9 for the credits-waiting panel and frame 7 for confirm exit.
			image.setFrame((state == STATE_CREDITS_WAITING) ? 9 : 7);
			image.setPosition(listener.x + 0, listener.getY());
			image.draw(g);
			return;
		}

		if (listener.index == 0)
		{
			int h = GameResources.screenH - (GameResources.tableImage.getHeight() << 1);
			if (h < GameResources.tableImage.getHeight() / 2 * 5)
				h = GameResources.tableImage.getHeight() / 2 * 5;
			int vp = h;
			if (GameScreen2.phase != 0)
				vp = 2 + SoundManager.interpolate(GameScreen2.step, GameScreen2.totalSteps, h - 2);
			GameResources.drawFrame(g, vp, GameScreen2.phase != 0, true, true, true, true, true);
		}
		int s = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
		g.setClip(0, GameResources.panelTop + s, GameResources.screenW, GameResources.panelHeight - (s << 1));

		// slide the items from the previous selection towards the current one
		final int baseY = (GameResources.screenH - listener.height) / 2 - menuList.getItem(menuList.selectedIndex).y;
		// dy is previous.y - selected.y, the distance the column must move. Example: moving from
		// item 0 to item 1 gives -h, and the offset goes from baseY + h toward baseY as animStep
		// advances.
		int dy = baseY - ((GameResources.screenH - listener.height) / 2 - menuList.getItem(menuList.previousIndex).y);
		// A wrap from the last item to the first (e.g. 4 to 0 gives 4h) is clamped to a
		// single-item step in the same direction as a normal step forward, and the reverse wrap
		// likewise.
		if (dy < -listener.height)
			dy = listener.height;
		if (dy > listener.height)
			dy = -listener.height;
		listener.offsetY = baseY - dy + SoundManager.interpolate(menuList.animStep, MenuList.animSteps, dy);
		AnimatedImage image = GameResources.menuIcons;
		if (state == STATE_OPTIONS_MENU)
			image = GameResources.iconsOverlayImage;
		// When the first item is selected, the last item's unselected frame is shown above it, and
		// when the last is selected, the first item's frame is shown below it, previewing the
		// wrap-around.
		if (listener.index == 0)
		{
			if (selected)
			{
				image.setFrame((menuList.itemCount - 1) << 1);
				image.setPosition(listener.x + 0, listener.getY() - listener.height);
				image.draw(g);
				if (state == STATE_OPTIONS_MENU)
				{
					// The toggle follows the parity of the item being previewed: item 0 (index
					// even) previews the last options row, which is odd, so it shows effectsOn.
					if ((listener.index % 2 == 1))
					{
						drawToggle(g, listener.x + 0 + listener.width, listener.getY() - listener.height, Flags.soundOn);
					}
					else
					{
						drawToggle(g, listener.x + 0 + listener.width, listener.getY() - listener.height, Flags.effectsOn);
					}
				}
			}
		}
		if (listener.index == (menuList.itemCount - 1))
		{
			if (selected)
			{
				image.setFrame(0);
				image.setPosition(listener.x + 0, listener.getY() + listener.height);
				image.draw(g);
				if (state == STATE_OPTIONS_MENU)
				{
					if ((listener.index % 2 == 1))
					{
						drawToggle(g, listener.x + 0 + listener.width, listener.getY() + listener.height, Flags.soundOn);
					}
					else
					{
						drawToggle(g, listener.x + 0 + listener.width, listener.getY() + listener.height, Flags.effectsOn);
					}
				}
			}
		}
		// Each item owns two frames, even for normal and odd for selected, e.g. item 2 uses frames
		// 4 and 5.
		image.setFrame((listener.index << 1) + (selected ? 1 : 0));
		image.setPosition(listener.x + 0, listener.getY());
		image.draw(g);
		if (state == STATE_OPTIONS_MENU)
		{
			// Even rows show the sound flag and odd rows the effects flag, matching
			// activateOptionsMenuItem.
			if ((listener.index % 2 == 0))
			{
				drawToggle(g, listener.x + 0 + listener.width, listener.getY(), Flags.soundOn);
			}
			else
			{
				drawToggle(g, listener.x + 0 + listener.width, listener.getY(), Flags.effectsOn);
			}
		}
	}

	/**
	 * Check frame 0 means on and frame 1 means off.
	 */
	private static void drawToggle(Graphics2 g, int x, int y, boolean on)
	{
		GameResources.checkImage.setFrame(on ? 0 : 1);
		GameResources.checkImage.setPosition(x, y);
		GameResources.checkImage.draw(g);
	}

	/**
	 * Stars needed to unlock the act at this index: act 0 and any index above 2 need 0.
	 */
	private static int scaleValue(int scaleIndex)
	{
		if (scaleIndex == 1)
			return 8 * 5;
		if (scaleIndex == 2)
			return 100;
		return 0;
	}

	private boolean isActLocked(int scaleIndex)
	{
		if (Flags.totalStars < scaleValue(scaleIndex))
		{
			return true;
		}
		return false;
	}

	/**
	 * The first level is always open; level index n opens once level n - 1 of the current act has
	 * at least one star, e.g. index 3 needs levelStars[gameSet - 1][2] > 0.
	 */
	private static boolean isLevelLocked(int levelIndex)
	{
		if (levelIndex == 0)
		{
			return false;
		}
		return (Flags.levelStars[GameResources.gameSet - 1][levelIndex - 1] <= 0);
	}

	/**
	 * Key handler. Keys are dropped while a fade runs (phase != 0), so a transition cannot be
	 * started twice or changed midway.
	 */
	public final void invalidateShot2(KeyEvent event)
	{
		if (GameScreen2.phase != 0)
		{
			return;
		}

		System.out.println("ScreenMenu.keyPressed: " + event.keyCode + ", " + event.gameAction);
		switch (state)
		{
		case STATE_LOADING_RES:
			return;

		case STATE_MAIN_MENU:
		case STATE_OPTIONS_MENU:
			if (state == STATE_OPTIONS_MENU)
			{
				// In the options menu the left soft key keeps the toggles by saving Flags.
				if (event.keyCode == GameAction.SOFT_LEFT)
				{
					Flags.save();
					nextState4 = STATE_MAIN_MENU;
					GameScreen2.fadeOut(this);
					return;
				}
				if (event.keyCode == GameAction.SOFT_RIGHT)
				{
					// The right soft key restores the flags with Flags.load() instead of saving
					// them, then brings playback into line with the restored sound flag.
					Flags.load();
					if (Flags.soundOn)
					{
						if (!ResourceManager.loadInitialResources3())
							ResourceManager.releaseSplashResources3();
					}
					else
					{
						if (ResourceManager.loadInitialResources3())
							ResourceManager.stop();
					}
					nextState4 = STATE_MAIN_MENU;
					GameScreen2.fadeOut(this);
					return;
				}
			}
			menuList.keyPressed(event);
			((GameCanvas2) app).repaint();
			return;

		case STATE_CONFIRM_EXIT:
		case STATE_GAME_SETS_MENU:
		case STATE_CREDITS_WAITING:
			// Only the credits-waiting panel quits on the left soft key; in the other two states
			// it goes to MenuList.
			if ((state == STATE_CREDITS_WAITING) && (event.keyCode == GameAction.SOFT_LEFT))
			{
				GameCanvas2.getInstance().quit();
				return;
			}
			if (event.keyCode == GameAction.SOFT_RIGHT)
			{
				nextState4 = STATE_MAIN_MENU;
				GameScreen2.fadeOut(this);
				return;
			}
			menuList.keyPressed(event);
			((GameCanvas2) app).repaint();
			return;

		case STATE_CREDITS:
			if (event.keyCode == GameAction.SOFT_RIGHT)
			{
				nextState4 = STATE_MAIN_MENU;
				GameScreen2.fadeOut(this);
				return;
			}
			// Scroll keys are not handled here; updateModeCredits polls them on each update.
			break;

		case STATE_LEVEL_SELECT:
			if (event.keyCode == GameAction.SOFT_RIGHT)
			{
				// Backing out of level selection returns to the act grid, not the main menu.
				nextState4 = STATE_GAME_SETS_MENU;
				GameScreen2.fadeOut(this);
				return;
			}
			menuList.keyPressed(event);
			((GameCanvas2) app).repaint();
			return;

		case STATE_INFO:
			// Any of these accept keys turns sound on and starts playback; the right soft key
			// leaves it off. Both go to the main menu.
			if (event.keyCode == GameAction.SOFT_LEFT || event.gameAction == 8 || event.keyCode == 53 || event.keyCode == 100)
			{
				Flags.soundOn = true;
				ResourceManager.start();
				nextState4 = STATE_MAIN_MENU;
				GameScreen2.fadeOut(this);
				return;
			}
			if (event.keyCode == GameAction.SOFT_RIGHT)
			{
				Flags.soundOn = false;
				nextState4 = STATE_MAIN_MENU;
				GameScreen2.fadeOut(this);
				return;
			}
			break;
		}
	}

	/**
	 * Activation callback from MenuList, also called directly by pressedLeftButton; index is the
	 * MenuList position of the chosen item.
	 */
	public final void onMenuAction(int index)
	{
		Log.enter(100, "ScreenMenu", "activateMenuItem(" + index + ")");

		switch (state)
		{
		case STATE_MAIN_MENU:
			activateMainMenuItem(index);
			break;

		case STATE_OPTIONS_MENU:
			activateOptionsMenuItem(index);
			break;

		case STATE_GAME_SETS_MENU:
			if (!isActLocked(index))
			{
				nextState4 = STATE_LEVEL_SELECT;
				// Locked acts ignore activation. gameSet is stored 1-based, and scale reset to 1
				// makes level selection open on the first level.
				GameResources.gameSet = index + 1;
				GameResources.scale = 1;
				GameScreen2.fadeOut(this);
			}
			break;

		case STATE_LEVEL_SELECT:
			if (!isLevelLocked(index))
			{
				GameResources.scale = index + 1;
				// Starts the chosen level: the game screen replaces this one, the menu reference
				// is cleared and menu resources are released.
				MyApplication.currentScreen = MyApplication.gameScreen = new GameScreen();
				MyApplication.menuScreen = null;
				GameResources.releaseMenuResources2();
				// 0 matches no state, so paint, keys and pointer do nothing afterwards, while
				// update still ticks GameScreen2 and repaints.
				state = 0;
			}
			break;
		}

		Log.exit(100, "ScreenMenu", "activateMenuItem()");
	}

	/**
	 * Maps main-menu positions to states: 0 to the act grid, 1 to the help screen (STATE_CREDITS),
	 * 2 to options, 3 to confirm exit and 4 to the credits-waiting panel. Position 0 is tested as
	 * a literal, which equals playItemId.
	 */
	private void activateMainMenuItem(int index)
	{
		Log.enter(100, "ScreenMenu", "activateMainMenuItem(" + index + ")");

		if (index == 0)
		{
			nextState4 = STATE_GAME_SETS_MENU;
			GameScreen2.fadeOut(this);
		}
		else if (index == optionsItemId)
		{
			nextState4 = STATE_CREDITS;
			GameScreen2.fadeOut(this);
		}
		else if (index == aboutItemId)
		{
			nextState4 = STATE_OPTIONS_MENU;
			GameScreen2.fadeOut(this);
		}
		else if (index == quitItemId)
		{
			nextState4 = STATE_CONFIRM_EXIT;
			GameScreen2.fadeOut(this);
		}
		else if (index == creditsItemId)
		{
			nextState4 = STATE_CREDITS_WAITING;
			GameScreen2.fadeOut(this);
		}
		else
		{
			Log.exit(100, "ScreenMenu", "activateMainMenuItem()");
		}
	}

	/**
	 * Even rows toggle sound and start or stop playback at once; odd rows toggle effects. Nothing
	 * is saved here, only on the left soft key in invalidateShot2.
	 */
	private void activateOptionsMenuItem(int index)
	{
		Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + index + ")");

		switch (index % 2)
		{
		case 0:
			Flags.soundOn = !Flags.soundOn;
			if (Flags.soundOn)
			{
				ResourceManager.releaseSplashResources3();
			}
			else
			{
				ResourceManager.stop();
			}
			break;

		case 1:
			Flags.effectsOn = !Flags.effectsOn;
			break;

		default:
			break;
		}
		((GameCanvas2) app).repaint();

		Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
	}

	public final void onBodyDestroyed(KeyEvent event)
	{
	}

	/**
	 * Pointer handler, ignored during a fade. Soft-key taps mostly become the matching actions on
	 * the input, and arrow taps move the selection or scroll.
	 */
	public final void pressedLeftButton(int x, int y)
	{
		if (GameScreen2.phase != 0)
			return;
		final GameCanvas2 canvas = GameCanvas2.getInstance();
		final GameAction action = canvas.getInput().getActions();
		switch (state)
		{
		case STATE_MAIN_MENU:
		case STATE_OPTIONS_MENU:
		{
			if (state == STATE_OPTIONS_MENU)
			{
				// In the options menu, soft-key taps are turned into the same actions the soft
				// keys produce, so their save-or-restore handling runs in one place.
				if (GameResources.isLeftSoftKeyHit(x, y))
				{
					((GameCanvas2) app).getInput().getActions().press(GameAction.SOFT_LEFT);
					return;
				}
				if (GameResources.isRightSoftKeyHit(x, y))
				{
					((GameCanvas2) app).getInput().getActions().press(GameAction.SOFT_RIGHT);
					return;
				}
			}

			// A tap inside item 0's rectangle activates the current selection, not item 0 itself.
			final Listener listener = menuList.getItem(0);

			if (listener.contains(x, y))
			{
				onMenuAction(menuList.getSelected());
				return;
			}

			if (GameResources.isLeftSoftKeyHit(x, y))
			{
				onMenuAction(menuList.getSelected());
				return;
			}

			// Arrow taps count only within two arrow widths of arrowX horizontally.
			final int maxDistance = GameResources.arrowsImage.getWidth() << 1;
			if (Math.abs(x - GameResources.arrowX) > maxDistance)
			{
				return;
			}

			final int inc = GameResources.arrowsImage.getHeight() / 2;

			// Each arrow's band runs from half an arrow above it to one and a half arrows below,
			// e.g. arrow height 20 gives arrowUpY - 10 to arrowUpY + 30.
			if (y >= GameResources.arrowUpY - inc && y <= GameResources.arrowUpY + 3 * inc)
			{
				menuList.selectPrevious();
				return;
			}

			if (y >= GameResources.arrowDownY - inc && y <= GameResources.arrowDownY + 3 * inc)
			{
				menuList.selectNext();
				return;
			}
			break;
		}

		case STATE_CONFIRM_EXIT:
		case STATE_GAME_SETS_MENU:
		case STATE_CREDITS_WAITING:
			if (GameResources.isLeftSoftKeyHit(x, y))
			{
				((GameCanvas2) app).getInput().getActions().press(GameAction.SOFT_LEFT);
				return;
			}
			else if (GameResources.isRightSoftKeyHit(x, y))
			{
				((GameCanvas2) app).getInput().getActions().press(GameAction.SOFT_RIGHT);
				return;
			}

			// Other taps go to MenuList's own hit testing.
			menuList.pointerPressed(x, y);
			break;

		case STATE_CREDITS:
			if (state == STATE_INFO)
			{
				if (GameResources.isLeftSoftKeyHit(x, y))
				{
					action.press(GameAction.SOFT_LEFT);
					return;
				}
			}
			else if (!fromLoading && MyApplication.pointerUsed)
			{
				// The first pointer use inside the help screen rebuilds it, which resets scrolling
				// and sets fromLoading, and the tap is consumed.
				loadDefaultLevel();
				return;
			}

			if (GameResources.isRightSoftKeyHit(x, y))
			{
				nextState4 = STATE_MAIN_MENU;
				GameScreen2.fadeOut(this);
				return;
			}

			final int maxDistance = GameResources.arrowsImage.getWidth() << 1;
			if (Math.abs(x - GameResources.arrowX) > maxDistance)
			{
				return;
			}

			final int inc = GameResources.arrowsImage.getHeight() / 2;

			if (y >= GameResources.arrowUpY - inc && y <= GameResources.arrowUpY + 3 * inc)
			{
				// Presses the action updateModeCredits polls for scrolling up (56 below scrolls
				// down).
				action.press(50);
				((GameCanvas2) app).repaint();
				return;
			}

			if (y >= GameResources.arrowDownY - inc && y <= GameResources.arrowDownY + 3 * inc)
			{
				action.press(56);
				((GameCanvas2) app).repaint();
				return;
			}
			break;

		case STATE_LEVEL_SELECT:
			if (GameResources.isRightSoftKeyHit(x, y))
			{
				((GameCanvas2) app).getInput().getActions().press(GameAction.SOFT_RIGHT);
				return;
			}

			menuList.pointerPressed(x, y);
			break;
		}

		((GameCanvas2) app).repaint();
	}

	/**
	 * Clears the soft-key actions and numeric actions 50, 52, 54 and 56, including the scroll
	 * actions pressed by pointer taps, so no held action carries into this screen.
	 */
	public final void loadInitialResources2()
	{
		GameAction.getInstance().clearKey(GameAction.SOFT_LEFT);
		GameAction.getInstance().clearKey(GameAction.SOFT_RIGHT);
		GameAction.getInstance().clearKey(50);
		GameAction.getInstance().clearKey(52);
		GameAction.getInstance().clearKey(54);
		GameAction.getInstance().clearKey(56);
	}

	public final void loadSplashResources2()
	{
		ResourceManager.stop();
	}

	public final void releaseSplashResources2()
	{
		ResourceManager.releaseSplashResources3();
	}

	/**
	 * Rebuilds the items for the current state without changing state or restoring a selection;
	 * unlike calculateResolutionVars2 it has no case for the help screen, so its scroll position
	 * survives.
	 */
	public final void loadMenuResources2()
	{
		switch (state)
		{
		case STATE_MAIN_MENU:
			releaseMenuResources2();
			break;

		case STATE_OPTIONS_MENU:
			loadCommonGameResources2();
			break;

		case STATE_CONFIRM_EXIT:
			releaseCommonGameResources();
			break;

		case STATE_GAME_SETS_MENU:
			releaseGameSetResources2();
			break;

		case STATE_LEVEL_SELECT:
			calculateTextHeight();
			break;

		case STATE_CREDITS_WAITING:
			loadGameSetResources2();
			break;
		}
	}

}
