/*
 * Runs the game's front-end screens (main menu, options, help, about, quit prompt, sound prompt,
 * act and level choice) on one shared Menu object that is rebuilt for each mode. A mode change
 * goes through a fixed sequence: set iNextMode, call Transition.startFadeOut, and
 * onTransitionFinished then copies the mode and calls a prepare method, which refills the menu and
 * starts the fade-in. Menu calls drawMenuItem back for every item, and drawMenuItem picks a
 * renderer by iMode. Layout sizes, wrapped text and the scroll offset live in Resources, while
 * stars and settings live in Profile. The first update loads resources, and choosing an open level
 * hands control to a new game screen.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.KeyEvent;
import simple.input.GameAction;
import app.sprite.AnimatedImage;
import app.screen.Painter;
import simple.screen.MenuItem;

/**
 * Main menu, options, about, quit, instructions, enable-sounds, act selection and level selection
 * screen. iMode picks which painter, renderer and key handler runs. A mode change is requested by
 * setting iNextMode and closing the menu animation; onTransitionFinished then applies the change.
 */
public class ScreenMenu implements GameScreen, MenuListener, MenuItemRenderer, Listener
{

	// modes
	final int MODE_VOID = 0;
	/**
	 * Initial mode set by the constructor; the first update call leaves it by loading resources
	 * and choosing the real mode.
	 */
	final int MODE_LOADINGRES = 1;
	final int MODE_MENU = 2;
	final int MODE_OPTIONS = 3;
	final int MODE_ABOUT = 4;
	final int MODE_INSTRUCTIONS = 5;
	final int MODE_CONFIRMATION = 6;
	final int MODE_SELECT_ACT = 7;
	final int MODE_SELECT_LEVEL = 8;
	final int MODE_QUIT = 9;
	final int MODE_ENABLE_SOUNDS = 10;

	// main menu items
	int MI_PLAY = 0;
	/**
	 * Filled in by prepareMainMenuItems in the order the items are added (0 to 4), then compared
	 * with the index Menu passes to onMenuAction.
	 */
	int MI_INSTRUCTIONS;
	int MI_OPTIONS;
	int MI_ABOUT;
	int MI_QUIT;

	// options items
	final int MI_MUSIC = 0;
	/**
	 * Options rows are matched by index modulo 2, so of the four rows, 0 and 2 toggle music and 1
	 * and 3 toggle vibrations.
	 */
	final int MI_VIBRATIONS = 1;

	// selected item
	int iSelectedMenuItem = 0;

	/**
	 * Current mode; update, paint, drawMenuItem, keyPressed, pointerPressed, onMenuAction and
	 * sizeChanged all switch on it.
	 */
	int iMode;
	/**
	 * Target mode, written just before Transition.startFadeOut and copied into iMode by
	 * onTransitionFinished when the fade ends.
	 */
	int iNextMode;

	/**
	 * Obtained in updateModeLoadingRes, so it stays null until the first update; each prepare
	 * method resets and refills it.
	 */
	Menu pMenuSystem = null;
	MyApplication pMyApplication = null;

	int iTotalInstructionsPages = 4;

	// navigation arrows in Instructions
	int iNavigationArrowLeftPosX;
	int iNavigationArrowLeftPosY;
	int iNavigationArrowLeftSize;
	int iNavigationArrowRightPosX;
	int iNavigationArrowRightPosY;
	int iNavigationArrowRightSize;

	/**
	 * Read only in updateModeLoadingRes: when true the screen reopens on act selection (if
	 * bFinishedAct) or level selection instead of the main menu.
	 */
	public boolean bBackFromGame;
	public boolean bFinishedAct;

	String strExternalURL;

	/**
	 * Static, so it outlives ScreenMenu instances: only the very first load in the process skips
	 * raising MyApplication.loading.
	 */
	public static boolean bFirstTime = true;

	// menu states
	final int MSTATE_IDLE = 0;
	final int MSTATE_OPENING = 1;
	final int MSTATE_CLOSING = 2;
	int iModeState;

	int iModeStateOffsetActual;
	int iModeStateOffsetInc;
	int iModeStateOffsetDest;

	/**
	 * Set to 3000 when a star threshold is newly crossed, then reduced by 33 each time a blinking
	 * act item is drawn.
	 */
	int			iUnlockBlinkingDelay;				// how long the unlocked act should still blink
	/**
	 * Text height laid out by prepareAboutMenuItems or prepareQuitMenuItems; renderAboutMenuItem
	 * grows the panel to fit it.
	 */
	int iAboutTextHeight = 0;
	int iSoundsTextHeight = 0; // height of enable sounds text
	int iSelectSetMenuHeight = 0;
	int iSelectLevelsMenuHeight = 0;
	/**
	 * The touchMode value at the time the help text was laid out; pointerPressed compares it with
	 * the current value to rebuild the text.
	 */
	private boolean bTouchInstructions = false;

	public ScreenMenu()
	{
		Log.begin(0, "ScreenMenu", "ScreenMenu()");

		pMyApplication = MyApplication.getInstance();

		calculateResolutionVars();

		bBackFromGame = false;
		bFinishedAct = false;

		// Nothing is painted in this mode until the first update loads resources and picks the
		// real mode.
		iMode = MODE_LOADINGRES;

		Log.end(0, "ScreenMenu", "ScreenMenu()");
	}

	void calculateResolutionVars()
	{
	}
	
	//=======================================================================
	//
	//  Listener Methods
	//
	//=======================================================================

	public void onTransitionFinished()
	{
		// Runs when a fade-out ends. The old mode is kept so that returning to the main menu can
		// reselect the item that led away from it. Modes without a case here only change iMode.
		int iPrevMode = iMode;
		iMode = iNextMode;

		switch (iMode)
		{
			case MODE_MENU:
				// Must run before setSelectedIndex below, because it reassigns the MI_* indices
				// that selection uses.
				prepareMainMenuItems();

				// Only these three return paths restore a selection; any other previous mode
				// leaves whatever selection Menu holds after prepareMainMenuItems.
				switch (iPrevMode)
				{
					case MODE_OPTIONS:
						pMenuSystem.setSelectedIndex(MI_OPTIONS);
						break;

					case MODE_INSTRUCTIONS:
						pMenuSystem.setSelectedIndex(MI_INSTRUCTIONS);
						break;

					case MODE_ABOUT:
						pMenuSystem.setSelectedIndex(MI_ABOUT);
						break;
				}
				break;

			case MODE_OPTIONS:
				prepareOptionsMenuItems();
				break;

			case MODE_INSTRUCTIONS:
				prepareInstructions();
				break;

			case MODE_ABOUT:
				prepareAboutMenuItems();
				break;

			case MODE_QUIT:
				prepareQuitMenuItems();
				break;

			case MODE_SELECT_ACT:
				prepareSelectSetMenuItems();
				break;

			case MODE_SELECT_LEVEL:
				prepareSelectLevelMenuItems();
				break;

		}
	}

	public void onMenuOpened()
	{
	}



	//=======================================================================
	//
	//  update()
	//
	//=======================================================================
	public void update(long tick)
	{
		switch (iMode)
		{
			case MODE_LOADINGRES:
				updateModeLoadingRes();
				break;

			case MODE_INSTRUCTIONS:
				// Key state is polled here instead of being handled per event, so holding a key
				// scrolls one step on each update call.
				GameAction pKeys = GameCanvas2.getInstance().getEngine().getKeyboard();

				boolean bUp = pKeys.isKeyDown(1) || pKeys.isKeyDown(50) || pKeys.isKeyDown(101) || pKeys.isKeyDown(50) || pKeys.isKeyDown(69);
				boolean bDown = pKeys.isKeyDown(6) || pKeys.isKeyDown(56) || pKeys.isKeyDown(120) || pKeys.isKeyDown(56) || pKeys.isKeyDown(88);

				// Example: a 320-pixel-high screen gives 5 pixels per update, compared with 2 per
				// key press (8 for a game-action press) in keyPressedModeInstructions.
				int iScrollInc = Resources.screenH / 60;

				if (bUp)
				{
					// scrollOffset is 0 at the top of the text and negative when scrolled down.
					// It is never allowed above 0.
					Resources.scrollOffset += iScrollInc;

					if (Resources.scrollOffset > 0)
					{
						Resources.scrollOffset = 0;
					}

					pMyApplication.refresh();
					// A scroll frame repaints and returns, so Transition.update is not called
					// on that frame.
					return;
				}

				if (bDown)
				{
					// When panelHeight exceeds textEndY, the whole text already fits, so there is
					// nothing to scroll down to.
					if ((Resources.panelHeight - Resources.textEndY) > 0)
					{
						return;
					}

					Resources.scrollOffset -= iScrollInc;

					// The lower bound is panelHeight - textEndY; for example, a panel of 300 and a
					// text end of 500 allow offsets down to -200.
					if (Resources.scrollOffset < (Resources.panelHeight - Resources.textEndY))
					{
						Resources.scrollOffset = (Resources.panelHeight - Resources.textEndY);
					}

					pMyApplication.refresh();
					return;
				}

				break;
		}

		// Reached only when no scroll key is held: advances the fade animation and requests a
		// repaint.
		Transition.update();

		pMyApplication.refresh();
	}


	//=======================================================================
	//
	//  updateModeLoadingRes()
	//
	//=======================================================================
	private void updateModeLoadingRes()
	{

		Log.begin(0, "ScreenMenu", "updateModeLoadingRes()");

		// load resources
		MyApplication.loading = (bFirstTime ? false : true);

		// Every load except the first raises loading and forces a canvas refresh before the menu
		// resources are loaded below.
		if (MyApplication.loading)
		{
			GameCanvas2.getInstance().refresh();
		}

		// Cleared before the load so that later ScreenMenu instances take the loading branch.
		bFirstTime = false;

		Resources.loadMenuResources();

		// init menu system
		pMenuSystem = Menu.getInstance();
		// Registering this object as listener and renderer makes Menu call back onMenuAction and
		// drawMenuItem.
		pMenuSystem.setSelectListener(this);
		pMenuSystem.setItemRenderer(this);

		ScreenMenu2.setCurrentFont(ScreenMenu2.numberFont);

		// Each branch calls its prepare method directly and sets iMode itself, because no fade-out
		// comes before the first display.
		if (bBackFromGame)
		{
			if (bFinishedAct)
			{
				prepareSelectSetMenuItems();

				iMode = MODE_SELECT_ACT;
			}
			else
			{
				prepareSelectLevelMenuItems();

				iMode = MODE_SELECT_LEVEL;
			}
		}
		else
		{
			prepareMainMenuItems();

			iMode = MODE_MENU;
		}

		MyApplication.loading = false;

		pMyApplication.refresh();

		// start blinking: compare stars -> if they are different -> signal that unlock animation is needed
		iUnlockBlinkingDelay = 0;
		// An act opens at 40 or 100 total stars. The blink starts only on the load where the total
		// first passes a threshold. For example, previous 35 and current 42 crosses 40;
		// sPrevTotalStars then becomes 42 and is saved, so the next load finds no crossing.
		int iStarsToUnlock2 = getStarsToUnlockAct(1);

		if (Profile.sPrevTotalStars < iStarsToUnlock2 && Profile.sTotalStars >= iStarsToUnlock2)
		{
			Profile.sPrevTotalStars = Profile.sTotalStars;
			Profile.save();
			iUnlockBlinkingDelay = 3000;
		}
		int iStarsToUnlock3 = getStarsToUnlockAct(2);
		// Runs after the act-1 test may have raised sPrevTotalStars. A jump from 30 to 120 stores
		// 120 in the first test, so this test finds nothing left to cross, but the blink is
		// already set.
		if (Profile.sPrevTotalStars < iStarsToUnlock3 && Profile.sTotalStars >= iStarsToUnlock3)
		{
			Profile.sPrevTotalStars = Profile.sTotalStars;
			Profile.save();
			iUnlockBlinkingDelay = 3000;
		}

		// start music if needed
		if (!Sounds.isMusicPlaying())
		{
			Sounds.playMenuMusic();
		}

		Log.end(0, "ScreenMenu", "updateModeLoadingRes()");
	}

	//=======================================================================
	//
	//  prepareMainMenuItems()
	//
	//=======================================================================
	private void prepareMainMenuItems()
	{
		// Stacks five items, each one icon frame high, starting with the first item centred.
		// Example: screenH 320 and frame height 40 place the items at y 140, 180, 220, 260 and
		// 300. drawMenuItem then shifts them by an offset that centres the selected item.
		pMenuSystem.reset();

		int iMenuItems = 0;

		int iPosX, iPosY, iGap = 0, iWidth, iHeight;

		// get dimensions
		iWidth = Resources.menuIcons.getFrameWidth();
		iHeight = Resources.menuIcons.getFrameHeight();

		// menu items
		iPosX = ((Resources.screenW - iWidth) / 2);

		iPosY = ((Resources.screenH - iHeight) / 2);

		pMenuSystem.addItem(new MenuItem("ID_PLAY", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		// Indices come from a running counter, so reordering the addItem calls renumbers the MI_*
		// fields along with them.
		MI_PLAY = iMenuItems++;

		pMenuSystem.addItem(new MenuItem("ID_INSTRUCTIONS", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_INSTRUCTIONS = iMenuItems++;

		pMenuSystem.addItem(new MenuItem("ID_OPTIONS", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_OPTIONS = iMenuItems++;

		pMenuSystem.addItem(new MenuItem("ID_ABOUT", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_ABOUT = iMenuItems++;

		pMenuSystem.addItem(new MenuItem("ID_QUIT", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_QUIT = iMenuItems++;

		// startFadeIn is called last so the animation starts with the full item list.
		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareOptionsMenuItems()
	//
	//=======================================================================
	private void prepareOptionsMenuItems()
	{
		// Builds four identical rows without captions, laid out like the main menu; drawMenuItem
		// picks optionIcons frames by index and the check icon by index parity.
		pMenuSystem.reset();

		int iPosX, iPosY, iGap = 0, iWidth, iHeight;

		iWidth = Resources.menuIcons.getFrameWidth();
		iHeight = Resources.menuIcons.getFrameHeight();

		iPosX = ((Resources.screenW - iWidth) / 2);
		iPosY = ((Resources.screenH - iHeight) / 2);

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareAboutMenuItems()
	//
	//=======================================================================
	private void prepareAboutMenuItems()
	{
		pMenuSystem.reset();
		// The single item only carries the icon and the panel, so selection is switched off.
		pMenuSystem.selectable = false;

		int iPosX, iPosY, iWidth, iHeight;

		iWidth = Resources.menuIcons.getFrameWidth();
		iHeight = Resources.menuIcons.getFrameHeight();

		iPosX = ((Resources.screenW - iWidth) / 2);
		// Placed half an item above centre, with the text drawn below it; for example, height 40
		// on a 320 screen gives y 120.
		iPosY = ((Resources.screenH - (iHeight)) / 2) - (iHeight / 2);

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		
		// Text wraps to the table frame width minus half the table frame height; for example, a
		// 200 by 40 frame gives 180.
		Resources.setText(ScreenMenu2.aboutText(), Resources.tableImg.getFrameWidth() - (Resources.tableImg.getFrameHeight() / 2));

		Resources.scrollOffset = 0;
		// Measured right after layout; renderAboutMenuItem uses it to size the panel.
		iAboutTextHeight = Resources.getTextHeight();

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareModeEnableSounds()
	//
	//=======================================================================
	private void prepareModeEnableSounds()
	{
		// Lays out the sound prompt text with no visible items; renderEnableSoundsItem sizes the
		// panel from iSoundsTextHeight.
		pMenuSystem.reset();
		// Zero-size placeholder so paint still has an item 0, which is what draws the table.
		pMenuSystem.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		pMenuSystem.selectable = false;
	
		bTouchInstructions = MyApplication.touchMode;
		Resources.setText(ScreenMenu2.getText(6), Resources.tableImg.getFrameWidth() - (Resources.tableImg.getFrameHeight() / 2));

		Resources.scrollOffset = 0;
		iSoundsTextHeight = Resources.getTextHeight();

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareQuitMenuItems()
	//
	//=======================================================================
	private void prepareQuitMenuItems()
	{
		pMenuSystem.reset();
		pMenuSystem.selectable = false;

		int iPosX, iPosY, iWidth, iHeight;

		iWidth = Resources.menuIcons.getFrameWidth();
		iHeight = Resources.menuIcons.getFrameHeight();

		iPosX = ((Resources.screenW - iWidth) / 2);
		// Shifted a quarter item above centre instead of a half as in About; for example, height
		// 40 on a 320 screen gives y 130.
		iPosY = ((Resources.screenH - (iHeight)) / 2) - (iHeight / 4);

		pMenuSystem.addItem(new MenuItem("", iPosX, iPosY, iWidth, iHeight));
		
		Resources.setText(ScreenMenu2.getText(18), Resources.tableImg.getFrameWidth() - (Resources.tableImg.getFrameHeight() / 2));

		Resources.scrollOffset = 0;
		// Uses the same iAboutTextHeight as About, because both modes are drawn by
		// renderAboutMenuItem.
		iAboutTextHeight = Resources.getTextHeight();

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareSelectSetMenuItems()
	//
	//=======================================================================
	private void prepareSelectSetMenuItems()
	{
		pMenuSystem.reset();
		pMenuSystem.setFlags(16);
		pMenuSystem.instantScroll = true;

		int iPosX, iPosY, iGap, iWidth, iHeight;

		// gap used for caption
		iGap = ScreenMenu2.smallFont.height();

		iWidth = Resources.actionIcons.getFrameWidth();
		iHeight = Resources.actionIcons.getFrameHeight();
		iPosX = (Resources.screenW - iWidth) / 2;

		iPosY = (Resources.screenH - iHeight) / 2;

		// Starting one item plus one caption gap above centre leaves the middle of the three items
		// centred. Example: screenH 320, item 80 and gap 10 give y 30, 120 and 210.
		iPosY -= iHeight;

		iPosY -= iGap;

		pMenuSystem.addItem(new MenuItem("ACT1", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addItem(new MenuItem("ACT2", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addItem(new MenuItem("ACT3", iPosX, iPosY, iWidth, iHeight));

		// Full stack height including one caption gap per item; for example, 3 × (80 + 10) = 270.
		iSelectSetMenuHeight = (3 * (iHeight + iGap));

		// skinIndex is 1-based and items are 0-based.
		pMenuSystem.setSelectedIndex(Resources.skinIndex - 1);

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareSelectLevelMenuItems()
	//
	//=======================================================================
	private void prepareSelectLevelMenuItems()
	{
		pMenuSystem.reset();
		// step follows iCols each time iCols is set (4, then 5). Keep the
		// two equal when the grid changes.
		pMenuSystem.setFlags(20);
		pMenuSystem.step = 4;
		pMenuSystem.instantScroll = true;

		// A negative vertical gap makes neighbouring rows overlap by one pixel.
		int iGapX = 0, iGapY = -1;
		int iWidth, iHeight;
		int iPosX, iPosY, iLeft;
		int iRows = 5, iCols = 4;
		int iLevel = 1;

		iWidth = Resources.levelIcons.getFrameWidth();
		iHeight = Resources.levelIcons.getFrameHeight();

		iRows = 4;
		iCols = 5;
		pMenuSystem.step = 5;

		// Centres the 5 × 4 grid. Example: 40-pixel icons on a 240 × 320 screen give left 20 and
		// top (320 − 160 + 3) / 2 = 81.
		iPosX = (Resources.screenW - (iCols * iWidth) - ((iCols - 1) * iGapX)) / 2;
		iPosY = (Resources.screenH - (iRows * iHeight) - ((iRows - 1) * iGapY)) / 2;

		iLeft = iPosX;

		for (int iLoopY = 0; iLoopY < iRows; iLoopY++)
		{
			for (int iLoopX = 0; iLoopX < iCols; iLoopX++)
			{
				// Captions run from 1 to 20 in row order, equal to the item index plus one, which
				// matches the 1-based sceneIndex.
				pMenuSystem.addItem(new MenuItem("" + iLevel, iPosX, iPosY, iWidth, iHeight));

				iPosX += iWidth + iGapX;

				iLevel++;
			}

			iPosX = iLeft;
			iPosY += iHeight + iGapY;
		}

		// In the example above, iPosY ends at 81 + 4 × 39 = 237, so this is 197;
		// renderSelectLevelMenuItem adds half a table frame to it for the panel.
		iSelectLevelsMenuHeight = iPosY - Resources.levelIcons.getFrameHeight();

		// sceneIndex is 1-based.
		pMenuSystem.setSelectedIndex(Resources.sceneIndex - 1);

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  prepareInstructions()
	//
	//=======================================================================
	private void prepareInstructions()
	{
		// Same shape as the sound prompt: a zero-size item 0 carries the panel, the help text
		// wraps to the table width, and scrolling restarts at the top.
		pMenuSystem.reset();
		pMenuSystem.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
		pMenuSystem.selectable = false;
	
		bTouchInstructions = MyApplication.touchMode;
		Resources.setText(ScreenMenu2.helpText(), Resources.tableImg.getFrameWidth() - (Resources.tableImg.getFrameHeight() / 2));

		Resources.scrollOffset = 0;

		Transition.startFadeIn(this);
	}

	//=======================================================================
	//
	//  paint()
	//
	//=======================================================================
	public void paint(Painter pGraphics)
	{
		// Each content mode paints the tiled background, lets Menu draw its items through
		// drawMenuItem, then adds text and soft-key buttons on top.
		switch (iMode)
		{
			case MODE_VOID:
				break;

			case MODE_LOADINGRES:
				break;

			case MODE_MENU:
				paintModeMenu(pGraphics);
				break;

			case MODE_OPTIONS:
				paintModeOptions(pGraphics);
				break;

			case MODE_INSTRUCTIONS:
				paintModeInstructions(pGraphics);
				break;

			case MODE_ABOUT:
				paintModeAbout(pGraphics);
				break;

			case MODE_SELECT_ACT:
				paintModeSelectAct(pGraphics);
				break;

			case MODE_SELECT_LEVEL:
				paintModeSelectLevel(pGraphics);
				break;

			case MODE_ENABLE_SOUNDS:
				paintBackground(pGraphics);

				Resources.drawLeftButton(pGraphics, 0);
				Resources.drawRightButton(pGraphics, 1);

				pMenuSystem.paint(pGraphics);

				// Text appears only when no transition is running, that is, once the panel has
				// finished opening.
				if (Transition.state == 0)
				{
					Resources.drawText(pGraphics, true);
				}

				break;

			case MODE_QUIT:
				paintModeQuit(pGraphics);
				break;
		}
	}

	//=======================================================================
	//
	//  paintBackground()
	//
	//=======================================================================
	void paintBackground(Painter pGraphics)
	{
		// The solid fill sits under the tiles, so any part the tile image leaves uncovered or
		// transparent still shows this colour.
		pGraphics.setColor(0x110c01);
		pGraphics.fillRect(0, 0, Resources.screenW, Resources.screenH);
		
		Resources.drawTiled(pGraphics, Resources.tileImg, 0, 0, Resources.screenW, Resources.screenH);
	}

	//=======================================================================
	//
	//  paintModeMenu()
	//
	//=======================================================================
	private void paintModeMenu(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);
	}

	//=======================================================================
	//
	//  paintModeOptions()
	//
	//=======================================================================
	void paintModeOptions(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);
		
		Resources.drawRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeAbout()
	//
	//=======================================================================
	void paintModeAbout(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);

		int iArrowH = Resources.arrowIcons.getFrameHeight() + (Resources.tableImg.getFrameHeight() / 4);

		int iPosY = Resources.panelY + iArrowH;

		// Recomputed every frame so the text starts at the bottom of item 0, measured from the top
		// of the panel interior (panelY plus one arrow strip).
		Resources.scrollOffset = pMenuSystem.getItem(0).getBottom() - iPosY;
		System.out.println("Resources.scrollOffset : " + Resources.scrollOffset);


		Resources.drawText(pGraphics, true);
		
		Resources.drawRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeQuit()
	//
	//=======================================================================
	void paintModeQuit(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);

		int iArrowH = Resources.arrowIcons.getFrameHeight() + (Resources.tableImg.getFrameHeight() / 4);

		int iPosY = Resources.panelY + iArrowH;

		Resources.scrollOffset = pMenuSystem.getItem(0).getBottom() - iPosY;

		Resources.drawText(pGraphics, true);
		Resources.drawLeftButton(pGraphics, 0);
		Resources.drawRightButton(pGraphics, 2);	
	}


	//=======================================================================
	//
	//  paintModeInstructions()
	//
	//=======================================================================
	void paintModeInstructions(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);

		// Drawn after Menu.paint so the text sits on top of the panel that item 0 drew.
		Resources.drawText(pGraphics, false);

		Resources.drawRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeSelectAct()
	//
	//=======================================================================
	void paintModeSelectAct(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);

		Resources.drawLeftButton(pGraphics, 0);
		Resources.drawRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeSelectLevel()
	//
	//=======================================================================
	void paintModeSelectLevel(Painter pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paint(pGraphics);

		Resources.drawLeftButton(pGraphics, 0);
		Resources.drawRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  drawMenuItem()
	//
	//=======================================================================
	public void drawMenuItem(Painter pGraphics, MenuItem pMenuItem, boolean bSelected)
	{
		// Dispatches by mode; only the main menu and options reach the scrolling icon list below.
		if (iMode == MODE_ENABLE_SOUNDS)
		{
			renderEnableSoundsItem(pGraphics, pMenuItem, bSelected);
			return;
		}

		if (iMode == MODE_SELECT_ACT)
		{
			renderSelectActMenuItem(pGraphics, pMenuItem, bSelected);
			return;
		}
		if (iMode == MODE_SELECT_LEVEL)
		{
			renderSelectLevelMenuItem(pGraphics, pMenuItem, bSelected);
			return;
		}
		if (iMode == MODE_INSTRUCTIONS)
		{
			renderInstructionsMenuItem(pGraphics, pMenuItem);
			return;
		}
		if (iMode == MODE_ABOUT || iMode == MODE_QUIT)
		{
			renderAboutMenuItem(pGraphics, pMenuItem);
			return;
		}

		// Item 0 draws the shared panel first: the screen height minus two table frames, but never
		// less than two and a half frames. For example, screenH 320 and frame 40 give 240. During
		// a transition the height is interpolated up from 2.
		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;
	
			iMaxHeight = Resources.screenH - (2 * Resources.tableImg.getFrameHeight());
	
			if (iMaxHeight < (5 * (Resources.tableImg.getFrameHeight() / 2)))
			{
				iMaxHeight = 5 * (Resources.tableImg.getFrameHeight() / 2);
			}

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}
			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, true, true, true, true, true);
		}

		int iArrowH = Resources.arrowIcons.getFrameHeight() + (Resources.tableImg.getFrameHeight() / 4);

		// Limits item drawing to the panel area between the top and bottom arrow strips.
		pGraphics.setClip(0, Resources.panelY + iArrowH, Resources.screenW, Resources.panelHeight - (iArrowH * 2));

		int iDspTop, iTop, iPrevTop;
		AnimatedImage pSprItems;

		// iTop is the list offset that centres the selected item, and iPrevTop the offset that
		// centred the item at lastIndex.
		iTop = (Resources.screenH - pMenuItem.getHeight()) / 2 - pMenuSystem.getItem(pMenuSystem.selectedIndex).y;
		iPrevTop = (Resources.screenH - pMenuItem.getHeight()) / 2 - pMenuSystem.getItem(pMenuSystem.lastIndex).y;

		iDspTop = iTop - iPrevTop;

		// The clamps turn a wrap-around jump into a one-item slide. Going from item 4 to item 0
		// with 40-pixel items, iTop is 0 and iPrevTop is −160, so an iDspTop of 160 becomes −40.
		if (iDspTop < (-pMenuItem.getHeight()))
		{
			iDspTop = pMenuItem.getHeight();
		}

		if (iDspTop > pMenuItem.getHeight())
		{
			iDspTop = -pMenuItem.getHeight();
		}

		// With interpolate at 0 this equals iPrevTop, and at iDspTop it equals iTop, so the list
		// slides between them over maxScroll.
		pMenuItem.offset = iTop - iDspTop + MathUtils.interpolate(pMenuSystem.scrollCounter, Menu.maxScroll, iDspTop);

		// The main menu and options share this code; only the sprite sheet differs.
		pSprItems = Resources.menuIcons;

		if (iMode == MODE_OPTIONS)
		{
			pSprItems = Resources.optionIcons;
		}

		// When the first item is selected, the last item's unselected frame is drawn one slot
		// above it, so the list appears to wrap.
		if (pMenuItem.index == 0 && bSelected)
		{
			pSprItems.setFrame((pMenuSystem.itemCount - 1) * 2);
			pSprItems.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY() - pMenuItem.getHeight());
			pSprItems.draw(pGraphics);

			if (iMode == MODE_OPTIONS)
			{
				if (pMenuItem.index % 2 == 1)
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY() - pMenuItem.getHeight(), Profile.bMusic);
				}
				else
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY() - pMenuItem.getHeight(), Profile.bVibrations);
				}
			}
		}

		// Likewise, the first item's frame is drawn one slot below a selected last item.
		if (pMenuItem.index == pMenuSystem.itemCount - 1 && bSelected)
		{
			pSprItems.setFrame(0);
			pSprItems.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY() + pMenuItem.getHeight());
			pSprItems.draw(pGraphics);

			if (iMode == MODE_OPTIONS)
			{
				if (pMenuItem.index % 2 == 1)
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY() + pMenuItem.getHeight(), Profile.bMusic);
				}
				else
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY() + pMenuItem.getHeight(), Profile.bVibrations);
				}
			}
		}

		// Each item owns two frames: index * 2 when unselected and index * 2 + 1 when selected.
		pSprItems.setFrame(pMenuItem.index * 2 + (bSelected ? 1 : 0));
		pSprItems.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY());
		pSprItems.draw(pGraphics);

		// Even option rows show the music state and odd rows the vibration state, matching
		// onMenuItemActivatedOptions.
		if (iMode == MODE_OPTIONS)
		{
			if (pMenuItem.index % 2 == 0)
			{
				paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY(), Profile.bMusic);
			}
			else
			{
				paintOptionsCheckIcon(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth(), pMenuItem.getDrawY(), Profile.bVibrations);
			}
		}
	}

	//=======================================================================
	//
	//  paintOptionsCheckIcon()
	//
	//=======================================================================
	private void paintOptionsCheckIcon(Painter pGraphics, int iLeft, int iTop, boolean bChecked)
	{
		// Frame 0 is drawn when the setting is on, frame 1 when it is off.
		Resources.checkIcons.setFrame((bChecked ? 0 : 1));
		Resources.checkIcons.setPosition(iLeft, iTop);
		Resources.checkIcons.draw(pGraphics);
	}

	int getStarsToUnlockAct(int iAct)
	{
		// Act indices are 0-based: act 1 needs 40 stars, act 2 needs 100, and act 0 or any other
		// index needs 0.
		if (iAct == 1)
			return 40;

		if (iAct == 2)
			return 100;

		return 0;
	}

	boolean levelsActLocked(int iAct)
	{
		// With a threshold of 0, act 0 is locked only if the star total is negative.
		return (Profile.sTotalStars < getStarsToUnlockAct(iAct));
	}

	boolean levelLocked(int iLevel)
	{
		// Level indices are 0-based within the act given by skinIndex. Level 0 is always open;
		// level n opens once level n − 1 has at least one star, so level 3 stays locked while
		// aisLevelStars[skin−1][2] is 0.
		if (iLevel == 0)
		{
			return false;
		}

		return (Profile.aisLevelStars[Resources.skinIndex - 1][iLevel - 1] <= 0);
	}


	//=======================================================================
	//
	//  renderSelectActMenuItem()
	//
	//=======================================================================
	void renderSelectActMenuItem(Painter pGraphics, MenuItem pMenuItem, boolean bSelected)
	{
		// Item 0 draws the panel at the screen height minus one table frame.
		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = Resources.screenH - Resources.tableImg.getFrameHeight();

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}

			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, false, false, false, true, true);
		}

		// The selected act gets a solid frame: the rectangle is filled, then the clip shrinks by 2
		// pixels on each side, so the icon drawn next leaves a 2-pixel border of fill colour.
		if (bSelected && Transition.state == 0)
		{
			pGraphics.saveClip();
			pGraphics.setColor(0xff96);

			pGraphics.fillRect(pMenuItem.getDrawX(), pMenuItem.getDrawY(), pMenuItem.getWidth(), pMenuItem.getHeight());

			pGraphics.setClip(pMenuItem.getDrawX() + 2, pMenuItem.getDrawY() + 2, pMenuItem.getWidth() - 4, pMenuItem.getHeight() - 4);
		}

		Resources.actionIcons.setFrame(pMenuItem.index);
		Resources.actionIcons.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY());
		Resources.actionIcons.draw(pGraphics);

		// restore clipRegion
		if (bSelected && Transition.state == 0)
		{
			// Restored under the same condition that saved it, so saveClip and restoreClip stay
			// paired.
			pGraphics.restoreClip();
		}

		// render caption
		if (pMenuItem.index > 0 && (levelsActLocked(pMenuItem.index) || iUnlockBlinkingDelay > 0))
		{
			// Each blinking item drawn takes 33, so 3000 lasts about 91 draws of a single item,
			// and fewer when two items blink.
			iUnlockBlinkingDelay -= 33; // tick()
			// A locked act shows the overlay all the time; an act that is only blinking shows it
			// for 3 of every 6 time units from getTime.
			if (GameCanvas2.getTime() % 6 < 3 || (levelsActLocked(pMenuItem.index)))
			{
				// blink on
				Resources.drawTiled(pGraphics, Resources.ditherImg, pMenuItem.getDrawX(), pMenuItem.getDrawY(), pMenuItem.getWidth(), pMenuItem.getHeight());
				
				int iGap = 2;
				Resources.lockImg.draw(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth() - Resources.lockImg.getWidth() - iGap, pMenuItem.getDrawY() + pMenuItem.getHeight() - Resources.lockImg.getHeight() - iGap);

				// Right-aligned before the lock icon: the needed star count padded with spaces,
				// such as " 40 " for act 1, with the star image to its left.
				Resources.textBuffer.setLength(0);

				Resources.textBuffer.append(" ");
				Resources.textBuffer.append(getStarsToUnlockAct(pMenuItem.index));
				Resources.textBuffer.append(" ");
				int iTextW = ScreenMenu2.stringWidth(Resources.textBuffer.toString());
				ScreenMenu2.drawString(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth() - Resources.lockImg.getWidth() - iGap - iTextW, pMenuItem.getDrawY() + pMenuItem.getHeight() - Resources.lockImg.getHeight() + (Resources.lockImg.getHeight() - ScreenMenu2.fontHeight()) / 2 - iGap, Resources.textBuffer.toString());

				Resources.strImg.draw(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth() - Resources.lockImg.getWidth() - iGap - iTextW - Resources.strImg.getWidth(), pMenuItem.getDrawY() + pMenuItem.getHeight() - Resources.lockImg.getHeight() + (Resources.lockImg.getHeight() - Resources.strImg.getHeight()) / 2 - iGap);
			}

			// Once the act is open and the delay has run out, one more repaint lets the item
			// switch to its normal caption.
			if (!levelsActLocked(pMenuItem.index) && iUnlockBlinkingDelay <= 0)
			{
				// last blink on - unlock all menu items to enable them
				pMyApplication.refresh();
			}
		}
		else
		{
			// Open and not blinking: "ACT n" (1-based) above the left edge, and the earned and
			// possible stars right-aligned above the item.
			Resources.textBuffer.setLength(0);
			Resources.textBuffer.append("ACT ");
			Resources.textBuffer.append(pMenuItem.index + 1);

			ScreenMenu2.drawString(pGraphics, pMenuItem.getDrawX(), pMenuItem.getDrawY() - ScreenMenu2.fontHeight(), Resources.textBuffer.toString());

			int iStageStars = Profile.aisActStars[pMenuItem.index];

			Resources.textBuffer.setLength(0);
			Resources.textBuffer.append(" ");
			Resources.textBuffer.append(iStageStars);
			Resources.textBuffer.append(" | ");
			// The maximum is three stars per entry in aiLevelScores[0]; for example, 20 entries
			// give something like " 37 | 60".
			Resources.textBuffer.append(Profile.aiLevelScores[0].length * 3);

			int iTextW = ScreenMenu2.stringWidth(Resources.textBuffer.toString());

			ScreenMenu2.drawString(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth() - iTextW, pMenuItem.getDrawY() - ScreenMenu2.fontHeight(), Resources.textBuffer.toString());

			// Centres the star image vertically on the caption line.
			int iDspY = ((Resources.strImg.getHeight() - ScreenMenu2.fontHeight()) / 2);

			Resources.strImg.draw(pGraphics, pMenuItem.getDrawX() + pMenuItem.getWidth() - iTextW - Resources.strImg.getWidth(), pMenuItem.getDrawY() - ScreenMenu2.fontHeight() - iDspY);
		}
	}

	//=======================================================================
	//
	//  renderSelectLevelMenuItem()
	//
	//=======================================================================
	void renderSelectLevelMenuItem(Painter pGraphics, MenuItem pMenuItem, boolean bSelected)
	{
		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			// Panel height follows the grid measured in prepareSelectLevelMenuItems plus half a
			// table frame; for example, 197 + 20 = 217 with 40-pixel table frames.
			iMaxHeight = (iSelectLevelsMenuHeight + Resources.tableImg.getFrameHeight() / 2);

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}

			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, false, false, false, true, true);
		}
		
		// Frame 0 marks the selection even on a locked level; otherwise frame 2 means locked and
		// frame 1 means open.
		boolean bLevelLocked = levelLocked(pMenuItem.index);

		Resources.levelIcons.setFrame(bSelected ? 0 : (bLevelLocked ? 2 : 1));
		Resources.levelIcons.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY());
		Resources.levelIcons.draw(pGraphics);
		
		if (bLevelLocked)
		{				
			Resources.lockImg.draw(pGraphics, pMenuItem.getDrawX() + (pMenuItem.getWidth() - Resources.lockImg.getWidth()) / 2, pMenuItem.getDrawY() + (pMenuItem.getHeight() - Resources.lockImg.getHeight()) / 2);
			// A locked level shows only the centred lock, with no number or stars.
			return;
		}
		
		int iTextW = ScreenMenu2.currentStringWidth(pMenuItem.getCaption());
		int iDspX = (pMenuItem.getWidth() - iTextW) / 2;

		ScreenMenu2.drawCurrentString(pGraphics, pMenuItem.getDrawX() + iDspX, pMenuItem.getDrawY() + ScreenMenu2.numberFont.height() / 2, pMenuItem.getCaption());

		// Stars are read at this item's own index, while levelLocked looks one index back.
		int iLevelStars = Profile.aisLevelStars[Resources.skinIndex - 1][pMenuItem.index];

		// Centres the row of stars; for example, a 40-pixel item with three 10-pixel stars starts
		// 5 pixels in.
		iDspX = (pMenuItem.getWidth() - (iLevelStars * Resources.strImg.getWidth())) / 2;

		for (int i = 0; i < iLevelStars; i++)
		{
			Resources.strImg.draw(pGraphics, pMenuItem.getDrawX() + iDspX, pMenuItem.getDrawY() + pMenuItem.getHeight() - (Resources.strImg.getHeight() * 2));

			iDspX += Resources.strImg.getWidth();
		}
	}

	//=======================================================================
	//
	//  renderInstructionsMenuItem()
	//
	//=======================================================================
	void renderInstructionsMenuItem(Painter pGraphics, MenuItem pMenuItem)
	{
		// Item 0 draws the panel, full screen height in Instructions, with arrows showing whether
		// more text lies above or below the view.
		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = (Resources.screenH - Resources.tableImg.getFrameHeight());

			if (iMode == MODE_INSTRUCTIONS)
			{
				iMaxHeight = Resources.screenH;
			}

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}		

			// The up arrow shows once the view is scrolled at all; the down arrow shows while the
			// offset is above iMaxHeight − textEndY, meaning more text remains below.
			boolean bArrowUp = Resources.scrollOffset < 0;
			boolean bArrowDown = (Resources.scrollOffset > (iMaxHeight - Resources.textEndY));

			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, false, bArrowUp, bArrowDown, true, true);
		}
		
		int iArrowH = Resources.arrowIcons.getFrameHeight() + (Resources.tableImg.getFrameHeight() / 4);
		// The clip is left set, so text drawn afterwards by paintModeInstructions stays between
		// the arrow strips.
		pGraphics.setClip(0, Resources.panelY + iArrowH, Resources.screenW, Resources.panelHeight - (iArrowH * 2));
	}

	//=======================================================================
	//
	//  renderEnableSoundsItem()
	//
	//=======================================================================
	public void renderEnableSoundsItem(Painter pGraphics, MenuItem pMenuItem, boolean bSelected)
	{
		int iArrowH = Resources.arrowIcons.getFrameHeight() + (Resources.tableImg.getFrameHeight() / 4);
		
		boolean bArrowUp = false;
		boolean bArrowDown = false;

		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = Resources.screenH - (2 * Resources.tableImg.getFrameHeight());
	
			if (iMaxHeight < (5 * (Resources.tableImg.getFrameHeight() / 2)))
			{
				iMaxHeight = 5 * (Resources.tableImg.getFrameHeight() / 2);
			}

			// Applied after the lower bound, so a short prompt wins. For example, frame 40 on a
			// 320 screen starts at 240, stays above the 100 floor, and then falls to 100 for 60
			// pixels of text.
			if (iMaxHeight > (iSoundsTextHeight + Resources.tableImg.getFrameHeight()))
			{
				iMaxHeight = iSoundsTextHeight + Resources.tableImg.getFrameHeight();
			}

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}

			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, false, bArrowUp, bArrowDown, false, false);
		}
	}
	
	//=======================================================================
	//
	//  renderAboutMenuItem()
	//
	//=======================================================================
	public void renderAboutMenuItem(Painter pGraphics, MenuItem pMenuItem)
	{
		if (pMenuItem.index == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = Resources.screenH - (2 * Resources.tableImg.getFrameHeight());
	
			// The panel becomes taller than the screen minus two frames when text, icon and one
			// frame need more; for example, 150 + 40 + 40 = 230 against 240 keeps 240.
			if (iMaxHeight < (iAboutTextHeight + Resources.menuIcons.getFrameHeight() + Resources.tableImg.getFrameHeight()))
			{
				iMaxHeight = iAboutTextHeight + Resources.menuIcons.getFrameHeight() + Resources.tableImg.getFrameHeight();
			}

			int iHeight = iMaxHeight;

			if (Transition.state != 0)
			{
				iHeight = iMinHeight + MathUtils.interpolate(Transition.timer, Transition.duration, iMaxHeight - iMinHeight);
			}
			Resources.drawPanel(pGraphics, iHeight, Transition.state != 0, false, false, false, true, true);	
		}
		
		// Clips to the panel minus a third of a table frame at top and bottom, a smaller margin
		// than the arrow strips used by the other renderers.
		int iTablePartH3 = Resources.tableImg.getFrameHeight() / 3;
		pGraphics.setClip(0, Resources.panelY + iTablePartH3, Resources.screenW, Resources.panelHeight - (iTablePartH3 * 2));

		AnimatedImage pSprItems;
	
		pSprItems = Resources.menuIcons;
	
		// Quit and About each show their own fixed frame of menuIcons.
		pSprItems.setFrame((iMode == MODE_QUIT) ? 9 : 7);
		pSprItems.setPosition(pMenuItem.getDrawX(), pMenuItem.getDrawY());
		pSprItems.draw(pGraphics);
	}

	//=======================================================================
	//
	//  KeyPressed()
	//
	//=======================================================================
	public void keyPressed(KeyEvent pKey)
	{
		// Keys are ignored while any fade is running, so iNextMode cannot change in the middle of
		// a transition.
		if (Transition.state != 0)
		{
			return;
		}
		
		System.out.println("ScreenMenu.keyPressed: " + pKey.keyCode + ", " + pKey.gameAction);

		switch (iMode)
		{
			case MODE_MENU:
			case MODE_OPTIONS:
				if (iMode == MODE_OPTIONS)
				{
					// The left soft key keeps the toggles by saving the profile. The right soft
					// key discards them by reloading the profile, then starts or stops music to
					// match the reloaded bMusic.
					if (pKey.keyCode == GameAction.KEY_SOFT_LEFT)
					{
						Profile.save();
						
						iNextMode = MODE_MENU;
						Transition.startFadeOut(this);			
						return;
					}
					
					if (pKey.keyCode == GameAction.KEY_SOFT_RIGHT)
					{
						Profile.load();
						
						if (Profile.bMusic)
						{
							if (!Sounds.isMusicPlaying())
							{
								Sounds.playMenuMusic();
							}
						}
						else
						{
							if (Sounds.isMusicPlaying())
							{
								Sounds.stopMusic();
							}
						}
						
						iNextMode = MODE_MENU;
						Transition.startFadeOut(this);
						return;
					}
				}
				
				// Other keys go to Menu, which reports an activation back through onMenuAction.
				pMenuSystem.handleKey(pKey);
				pMyApplication.refresh();
				break;
			
			case MODE_ABOUT:
			case MODE_SELECT_ACT:
			case MODE_QUIT:
				// In Quit the left soft key stops the canvas; in all three modes the right soft
				// key returns to the main menu.
				if (iMode == MODE_QUIT && pKey.keyCode == GameAction.KEY_SOFT_LEFT)
				{
					GameCanvas2.getInstance().stop();
					return;
				}
				
				if (pKey.keyCode == GameAction.KEY_SOFT_RIGHT)
				{
					iNextMode = MODE_MENU;
					Transition.startFadeOut(this);
					return;
				}
				pMenuSystem.handleKey(pKey);
				pMyApplication.refresh();
				break;
			
			case MODE_SELECT_LEVEL:
				// Backing out of level selection returns to act selection, not to the main menu.
				if (pKey.keyCode == GameAction.KEY_SOFT_RIGHT)
				{
					iNextMode = MODE_SELECT_ACT;
					Transition.startFadeOut(this);
					return;
				}
	
				pMenuSystem.handleKey(pKey);
				pMyApplication.refresh();
				break;
	
			case MODE_INSTRUCTIONS:
				if (pKey.keyCode == GameAction.KEY_SOFT_RIGHT)
				{
					iNextMode = MODE_MENU;
					Transition.startFadeOut(this);
					return;
				}
					
				keyPressedModeInstructions(pKey);
				break;				
			case MODE_ENABLE_SOUNDS:
				// Accepting turns music on and starts the game music; the right soft key leaves
				// music off. Both then go to the main menu.
				if (pKey.keyCode == GameAction.KEY_SOFT_LEFT 
						|| pKey.gameAction == 8
						|| pKey.keyCode == 53
						|| pKey.keyCode == 100)
				{
					Profile.bMusic = true;	
					
					Sounds.playGameMusic();
					
					iNextMode = MODE_MENU;
					Transition.startFadeOut(this);
					return;
				}				
				
				if (pKey.keyCode == GameAction.KEY_SOFT_RIGHT)
				{
					Profile.bMusic = false;	
					
					iNextMode = MODE_MENU;
					Transition.startFadeOut(this);
					return;
				}				
				
				break;
		}		
	}

	private void keyPressedModeInstructions(KeyEvent pKey)
	{
		// Game-action presses scroll four times as far as key-code presses; for example, screenH
		// 320 gives a step of 2, so 8 or 2 pixels. The offset is kept between panelHeight −
		// textEndY and 0, the same bounds as in update.
		boolean bKeyUp = false, bKeyDown = false;
		int iKeyUp = 0, iKeyDown = 0;

		if (pKey.gameAction == 1 || pKey.keyCode == 50 || pKey.keyCode == 101)
		{
			bKeyUp = true;
			iKeyUp = 1;

			if (pKey.gameAction == 1)
			{
				iKeyUp = 4;
			}
		}

		if (pKey.gameAction == 6 || pKey.keyCode == 56 || pKey.keyCode == 120)
		{
			bKeyDown = true;
			iKeyDown = 1;

			if (pKey.gameAction == 6)
			{
				iKeyDown = 4;
			}
		}

		int iScrollInc = Resources.screenH / 120;

		if (bKeyUp)
		{
			Resources.scrollOffset += iScrollInc * iKeyUp;

			if (Resources.scrollOffset > 0)
			{
				Resources.scrollOffset = 0;
			}
		}

		if (bKeyDown)
		{
			if ((Resources.panelHeight - Resources.textEndY) > 0)
			{
				return;
			}

			Resources.scrollOffset -= iScrollInc * iKeyDown;

			if (Resources.scrollOffset < (Resources.panelHeight - Resources.textEndY))
			{
				Resources.scrollOffset = (Resources.panelHeight - Resources.textEndY);
			}
		}
	}

	//=======================================================================
	//
	//  KeyReleased()
	//
	//=======================================================================
	public void keyReleased(KeyEvent pKey)
	{
	}

	//=======================================================================
	//
	//  ItemActivated (called from menu system)
	//
	//=======================================================================
	public void onMenuAction(int iMenuItem)
	{
		// Only these four modes respond to an activation; in any other mode the call just logs.
		Log.begin(100, "ScreenMenu", "activateMenuItem(" + iMenuItem + ")");

		switch (iMode)
		{
			case MODE_MENU:
				onMenuItemActivatedMenuItem(iMenuItem);
				break;

			case MODE_OPTIONS:
				onMenuItemActivatedOptions(iMenuItem);
				break;

			case MODE_SELECT_ACT:
				onMenuItemActivatedSelectAct(iMenuItem);
				break;

			case MODE_SELECT_LEVEL:
				onMenuItemActivatedSelectLevel(iMenuItem);
				break;
		}

		Log.end(100, "ScreenMenu", "activateMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedOptions()
	//
	//=======================================================================
	private void onMenuItemActivatedOptions(int iMenuItem)
	{
		Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + iMenuItem + ")");

		// Index parity picks the setting. The change is kept only if options are left with the
		// left soft key, which saves the profile.
		switch (iMenuItem % 2)
		{
			case MI_MUSIC:
				Profile.bMusic = !Profile.bMusic;
				
				if (Profile.bMusic)
				{
					Sounds.playMenuMusic();
				}
				else
				{
					Sounds.stopMusic();
				}
				break;

			case MI_VIBRATIONS:
				Profile.bVibrations = !Profile.bVibrations;
				break;
		}

		pMyApplication.refresh();

		Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedMenuItem()
	//
	//=======================================================================
	private void onMenuItemActivatedMenuItem(int iMenuItem)
	{
		Log.begin(100, "ScreenMenu", "activateMainMenuItem(" + iMenuItem + ")");

		// Each choice only records its target mode and starts the fade-out; onTransitionFinished
		// builds the new screen.
		if (iMenuItem == MI_PLAY)
		{
			iNextMode = MODE_SELECT_ACT;
			Transition.startFadeOut(this);
			return;
		}

		if (iMenuItem == MI_INSTRUCTIONS)
		{
			iNextMode = MODE_INSTRUCTIONS;
			Transition.startFadeOut(this);
			return;
		}
		
		if (iMenuItem == MI_OPTIONS)
		{
			iNextMode = MODE_OPTIONS;
			Transition.startFadeOut(this);
			return;
		}

		if (iMenuItem == MI_ABOUT)
		{
			iNextMode = MODE_ABOUT;
			Transition.startFadeOut(this);
			return;
		}
		
		if (iMenuItem == MI_QUIT)
		{
			iNextMode = MODE_QUIT;
			Transition.startFadeOut(this);
			return;
		}

		Log.end(100, "ScreenMenu", "activateMainMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedSelectAct()
	//
	//=======================================================================
	private void onMenuItemActivatedSelectAct(int iMenuItem)
	{
		// Locked acts ignore activation. skinIndex is stored 1-based, and the level cursor goes
		// back to the first level.
		if (levelsActLocked(iMenuItem))
		{
			return;
		}

		iNextMode = MODE_SELECT_LEVEL;

		Resources.skinIndex = iMenuItem + 1;
		Resources.sceneIndex = 1;

		Transition.startFadeOut(this);
	}

	//=======================================================================
	//
	//  onMenuItemActivatedSelectLevel()
	//
	//=======================================================================
	private void onMenuItemActivatedSelectLevel(int iMenuItem)
	{
		if (levelLocked(iMenuItem))
		{
			return;
		}

		// There is no fade here: the game screen is installed at once.
		Resources.sceneIndex = iMenuItem + 1;

		startGame();
	}
	
	//=======================================================================
	//
	//  startGame()
	//
	//=======================================================================
	private void startGame()
	{
		// Replaces the current screen with a new game screen, drops the menu reference and frees
		// the menu resources; MODE_VOID then makes paint draw nothing if this object is still
		// called.
		MyApplication.gameScreen = new GameScreen2();
		MyApplication.currentScreen = MyApplication.gameScreen;

		MyApplication.menuScreen = null;

		Resources.releaseMenuResources();

		iMode = MODE_VOID;
	}

	//=======================================================================
	//
	//  PointerPressed()
	//
	//=======================================================================
	public void pointerPressed(int x, int y)
	{
		// Taps are ignored during fades, the same as keys.
		if (Transition.state != 0)
		{
			return;
		}
		
		GameAction pKeys = GameCanvas2.getInstance().getEngine().getKeyboard();

		int iArrowW, iDX, iArrowH2;

		switch (iMode)
		{
			case MODE_MENU:
			case MODE_OPTIONS:
				if (iMode == MODE_OPTIONS)
				{
					// In options the soft buttons are turned into soft-key presses on the engine
					// keyboard instead of acting here.
					if (Resources.isLeftButtonPressed(x, y))
					{
						pMyApplication.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_LEFT);
						return;
					}

					if (Resources.isRightButtonPressed(x, y))
					{
						pMyApplication.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_RIGHT);
						return;
					}
				}

				// check if table is pressed
				if (pMenuSystem.getItem(0).contains(x, y))
				{
					// Tapping the first item's area or the left button activates whichever item is
					// selected.
					onMenuAction(pMenuSystem.getSelectedItem());
					return;
				}
				
				// check for left button click
				if (Resources.isLeftButtonPressed(x, y))
				{
					onMenuAction(pMenuSystem.getSelectedItem());
					return;
				}

				// Arrow hit box: within two arrow widths of arrowX horizontally, and from half an
				// arrow above to one and a half arrows below each arrow's y. For example, 16-pixel
				// arrows with arrowTopY 40 accept y from 32 to 64.
				iArrowW = Resources.arrowIcons.getFrameWidth() * 2;
				iDX = Math.abs(x - Resources.arrowX);

				if (iDX > iArrowW)
				{
					return;
				}

				iArrowH2 = Resources.arrowIcons.getFrameHeight() / 2;

				if (y >= Resources.arrowTopY - iArrowH2 && y <= Resources.arrowTopY + (iArrowH2 * 3))
				{
					pMenuSystem.selectPrevItem();
					return;
				}

				if (y >= Resources.arrowBottomY - iArrowH2 && y <= Resources.arrowBottomY + (iArrowH2 * 3))
				{
					pMenuSystem.selectNextItem();
					return;
				}
				
				break;
				
			case MODE_ABOUT:
				// fall-through
				
			case MODE_SELECT_ACT:
				// fall-through
				
			case MODE_QUIT:
				// check for left button click
				if (Resources.isLeftButtonPressed(x, y))
				{
					pMyApplication.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_LEFT);
					return;
				}
				
				// check for RIGHT button click
				if (Resources.isRightButtonPressed(x, y))
				{
					pMyApplication.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}
				
				// Any other tap goes to Menu's own hit testing.
				pMenuSystem.pointerPressed(x, y);
				
				break;
				
			case MODE_SELECT_LEVEL:
				// check for RIGHT button click
				if (Resources.isRightButtonPressed(x, y))
				{
					pMyApplication.getEngine().getKeyboard().pressKey(GameAction.KEY_SOFT_RIGHT);
					return;
				}

				pMenuSystem.pointerPressed(x, y);

				break;
	
			case MODE_INSTRUCTIONS:
				if (iMode == MODE_ENABLE_SOUNDS)
				{
					// check for LEFT button click
					if (Resources.isLeftButtonPressed(x, y))
					{
						pKeys.pressKey(GameAction.KEY_SOFT_LEFT);
						return;
					}
				}
				else if (!bTouchInstructions && MyApplication.touchMode)
				{
					// If touch mode came on after the text was laid out, the text is rebuilt and
					// this tap does nothing else.
					prepareInstructions();
					return;
				}
				
				// check for RIGHT button click
				if (Resources.isRightButtonPressed(x, y))
				{
					iNextMode = MODE_MENU;
					Transition.startFadeOut(this);
					return;
				}				
				
				iArrowW = Resources.arrowIcons.getFrameWidth() * 2;
				iDX = Math.abs(x - Resources.arrowX);

				if (iDX > iArrowW)
				{
					return;
				}

				iArrowH2 = Resources.arrowIcons.getFrameHeight() / 2;

				if (y >= Resources.arrowTopY - iArrowH2 && y <= (Resources.arrowTopY + (iArrowH2 * 3)))
				{
					// Arrow taps press the same key codes that update polls, so scrolling
					// continues on each update until pointerReleased releases them.
					pKeys.pressKey(50);
					pMyApplication.refresh();
					return;
				}

				if (y >= Resources.arrowBottomY - iArrowH2 && y <= (Resources.arrowBottomY + (iArrowH2 * 3)))
				{
					pKeys.pressKey(56);
					pMyApplication.refresh();
					return;
				}
				
				break;
		}

		pMyApplication.refresh();
	}

	//=======================================================================
	//
	//  pointerReleased()
	//
	//=======================================================================
	public void pointerReleased(int x, int y)
	{
		// Releases every key the pointer handlers can press, whatever the mode, so none stays held
		// after the pointer lifts.
		GameAction.getInstance().releaseKey(GameAction.KEY_SOFT_LEFT);
		GameAction.getInstance().releaseKey(GameAction.KEY_SOFT_RIGHT);
		GameAction.getInstance().releaseKey(50);
		GameAction.getInstance().releaseKey(52);
		GameAction.getInstance().releaseKey(54);
		GameAction.getInstance().releaseKey(56);
	}

	public final void registerKeys() {}

	//=======================================================================
	//
	//  onPause()
	//
	//=======================================================================
	public void onPause()
	{
		// Music stops on pause and the menu music starts again on resume.
		Sounds.stopMusic();
	}

	//=======================================================================
	//
	//  onResume()
	//
	//=======================================================================
	public void onResume()
	{
		Sounds.playMenuMusic();
	}
	
	//=======================================================================
	//
	//  sizeChanged()
	//
	//=======================================================================
	public void sizeChanged()
	{
		// Rebuilds the current mode's layout for the new screen size, and each prepare method also
		// restarts the fade-in. Instructions and the sound prompt keep their old layout.
		switch (iMode)
		{
			case MODE_MENU:
				prepareMainMenuItems();
				break;
	
			case MODE_OPTIONS:
				prepareOptionsMenuItems();
				break;
	
			case MODE_ABOUT:
				prepareAboutMenuItems();
				break;
	
			case MODE_SELECT_ACT:
				prepareSelectSetMenuItems();
				break;
	
			case MODE_SELECT_LEVEL:
				prepareSelectLevelMenuItems();
				break;
	
			case MODE_QUIT:
				prepareQuitMenuItems();
				break;
		}	
	}
}
