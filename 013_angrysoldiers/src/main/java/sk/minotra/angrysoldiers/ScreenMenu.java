package sk.minotra.angrysoldiers;

import simple.core.Application;
import simple.debug.DebugOutput;
import simple.input.Key;
import simple.input.Keys;
import simple.scene.Sprite;
import simple.video.Graphics;

/**
 * Main menu, options, about, quit, instructions, enable-sounds, act selection and level selection
 * screen. iMode picks which painter, renderer and key handler runs. A mode change is requested by
 * setting iNextMode and closing the menu animation; onMenuClosed then applies the change.
 */
public class ScreenMenu implements IScreen, IMenuItemActivator, IMenuItemRenderer, IMenuAnimationListener
{

	// modes
	final int MODE_VOID = 0;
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
	 * Main menu item indices are assigned in prepareMainMenuItems in the order the items are
	 * added. Keep that order and these fields in step.
	 */
	int MI_INSTRUCTIONS;
	int MI_OPTIONS;
	int MI_ABOUT;
	int MI_QUIT;

	// options items
	final int MI_MUSIC = 0;
	final int MI_VIBRATIONS = 1;

	// selected item
	int iSelectedMenuItem = 0;

	/**
	 * iMode is the mode being shown. iNextMode is applied only when the close animation finishes.
	 */
	int iMode;
	int iNextMode;

	MenuSystem pMenuSystem = null;
	MyApplication pMyApplication = null;

	int iTotalInstructionsPages = 4;

	// navigation arrows in Instructions
	int iNavigationArrowLeftPosX;
	int iNavigationArrowLeftPosY;
	int iNavigationArrowLeftSize;
	int iNavigationArrowRightPosX;
	int iNavigationArrowRightPosY;
	int iNavigationArrowRightSize;

	public boolean bBackFromGame;
	public boolean bFinishedAct;

	String strExternalURL;

	/**
	 * Static, so it survives a new ScreenMenu. Only the very first resource load skips the loading
	 * repaint.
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

	int			iUnlockBlinkingDelay;				// how long the unlocked act should still blink
	int iInstrH = 0;
	int iInstrHeight = 0; // height of enable sounds text
	int iSelectSetMenuHeight = 0;
	int iSelectLevelsMenuHeight = 0;
	private boolean bTouchInstructions = false;

	public ScreenMenu()
	{
		DebugOutput.traceIn(0, "ScreenMenu", "ScreenMenu()");

		pMyApplication = MyApplication.getInstance();

		calculateResolutionVars();

		bBackFromGame = false;
		bFinishedAct = false;

		// The constructor does no loading. The first update() call does the load in
		// updateModeLoadingRes.
		iMode = MODE_LOADINGRES;

		DebugOutput.traceOut(0, "ScreenMenu", "ScreenMenu()");
	}

	void calculateResolutionVars()
	{
	}
	
	//=======================================================================
	//
	//  IMenuAnimationListener Methods
	//
	//=======================================================================

	public void onMenuClosed()
	{
		// Called when the close animation ends. Each prepare* call rebuilds the items and starts
		// the opening animation for the new mode.
		int iPrevMode = iMode;
		iMode = iNextMode;

		switch (iMode)
		{
			case MODE_MENU:
				// Must run before setSelectedItem below, because it reassigns the MI_* indices
				// that selection uses.
				prepareMainMenuItems();

				// Coming back to the main menu puts the cursor on the entry the user just left.
				switch (iPrevMode)
				{
					case MODE_OPTIONS:
						pMenuSystem.setSelectedItem(MI_OPTIONS);
						break;

					case MODE_INSTRUCTIONS:
						pMenuSystem.setSelectedItem(MI_INSTRUCTIONS);
						break;

					case MODE_ABOUT:
						pMenuSystem.setSelectedItem(MI_ABOUT);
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
				// Held keys are polled every frame here, so scrolling keeps going while a key
				// stays down. These are the same codes that pointerPressed presses for the
				// on-screen arrows.
				Keys pKeys = Application.getSingleton().getDevice().getKeys();

				boolean bUp = pKeys.isKeyPressed(1) || pKeys.isKeyPressed(50) || pKeys.isKeyPressed(101) || pKeys.isKeyPressed(50) || pKeys.isKeyPressed(69);
				boolean bDown = pKeys.isKeyPressed(6) || pKeys.isKeyPressed(56) || pKeys.isKeyPressed(120) || pKeys.isKeyPressed(56) || pKeys.isKeyPressed(88);

				// Scroll step per frame. For example, a 480 px screen gives 8 px.
				int iScrollInc = Resources.iScreenH / 60;

				if (bUp)
				{
					// iInstrOffsetY is 0 at the top of the text and negative when scrolled down.
					// It is never allowed above 0.
					Resources.iInstrOffsetY += iScrollInc;

					if (Resources.iInstrOffsetY > 0)
					{
						Resources.iInstrOffsetY = 0;
					}

					((Application)pMyApplication).repaintScreen();
					// A scroll frame repaints and returns, so MenuAnimation.update is not called
					// on that frame.
					return;
				}

				if (bDown)
				{
					// If the text is shorter than the table, there is nothing to scroll down.
					if ((Resources.iTableHeight - Resources.iInstrOffTotal) > 0)
					{
						return;
					}

					Resources.iInstrOffsetY -= iScrollInc;

					// Lower bound is table height minus text height. For example, a 300 px table
					// and 500 px of text allow offsets from -200 to 0.
					if (Resources.iInstrOffsetY < (Resources.iTableHeight - Resources.iInstrOffTotal))
					{
						Resources.iInstrOffsetY = (Resources.iTableHeight - Resources.iInstrOffTotal);
					}

					((Application)pMyApplication).repaintScreen();
					return;
				}

				break;
		}

		MenuAnimation.update();

		((Application)pMyApplication).repaintScreen();
	}


	//=======================================================================
	//
	//  updateModeLoadingRes()
	//
	//=======================================================================
	private void updateModeLoadingRes()
	{

		DebugOutput.traceIn(0, "ScreenMenu", "updateModeLoadingRes()");

		// load resources
		MyApplication.bLoading = (bFirstTime ? false : true);

		if (MyApplication.bLoading)
		{
			Application.getSingleton().repaintScreen();
		}

		bFirstTime = false;

		// Must come before the menu setup, because every prepare* call reads sprite sizes from
		// Resources.
		Resources.loadMenuResources();

		// init menu system
		pMenuSystem = MenuSystem.getInstance();
		pMenuSystem.setMenuItemActivator(this);
		pMenuSystem.setMenuItemRenderer(this);

		Texts.setNumbersFont(Texts.pMenuNumsFont);

		// After a game, the player returns to level selection, or to act selection when the act
		// was finished. Otherwise the main menu is shown.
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

		MyApplication.bLoading = false;

		((Application)pMyApplication).repaintScreen();

		// start blinking: compare stars -> if they are different -> signal that unlock animation is needed
		iUnlockBlinkingDelay = 0;
		int iStarsToUnlock2 = getStarsToUnlockAct(2);

		if (Profile.sPrevTotalStars < iStarsToUnlock2 && Profile.sTotalStars >= iStarsToUnlock2)
		{
			Profile.sPrevTotalStars = Profile.sTotalStars;
			Profile.save();
			// Counted down by 33 in renderSelectActMenuItem for every act item that takes the
			// caption branch. With two such items it drops by 66 per paint.
			iUnlockBlinkingDelay = 3000;
		}
		int iStarsToUnlock3 = getStarsToUnlockAct(3);
		if (Profile.sPrevTotalStars < iStarsToUnlock3 && Profile.sTotalStars >= iStarsToUnlock3)
		{
			Profile.sPrevTotalStars = Profile.sTotalStars;
			Profile.save();
			iUnlockBlinkingDelay = 3000;
		}

		// start music if needed
		if (!Sounds.musicPlaying())
		{
			Sounds.playMenuMusic();
		}

		DebugOutput.traceOut(0, "ScreenMenu", "updateModeLoadingRes()");
	}

	//=======================================================================
	//
	//  prepareMainMenuItems()
	//
	//=======================================================================
	private void prepareMainMenuItems()
	{
		// Items are stacked vertically at one X, starting from the screen centre, with no gap
		// between them.
		pMenuSystem.reset();

		int iMenuItems = 0;

		int iPosX, iPosY, iGap = 0, iWidth, iHeight;

		// get dimensions
		iWidth = Resources.pSprMenuIcons.getWidth();
		iHeight = Resources.pSprMenuIcons.getHeight();

		// menu items
		iPosX = ((Resources.iScreenW - iWidth) / 2);

		iPosY = ((Resources.iScreenH - iHeight) / 2);

		pMenuSystem.addMenuItem(new CMenuItem("ID_PLAY", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_PLAY = iMenuItems++;

		pMenuSystem.addMenuItem(new CMenuItem("ID_INSTRUCTIONS", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_INSTRUCTIONS = iMenuItems++;

		pMenuSystem.addMenuItem(new CMenuItem("ID_OPTIONS", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_OPTIONS = iMenuItems++;

		pMenuSystem.addMenuItem(new CMenuItem("ID_ABOUT", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_ABOUT = iMenuItems++;

		pMenuSystem.addMenuItem(new CMenuItem("ID_QUIT", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;
		MI_QUIT = iMenuItems++;

		// openMenu is called last so the animation starts with the full item list.
		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareOptionsMenuItems()
	//
	//=======================================================================
	private void prepareOptionsMenuItems()
	{
		pMenuSystem.reset();

		int iPosX, iPosY, iGap = 0, iWidth, iHeight;

		iWidth = Resources.pSprMenuIcons.getWidth();
		iHeight = Resources.pSprMenuIcons.getHeight();

		iPosX = ((Resources.iScreenW - iWidth) / 2);
		iPosY = ((Resources.iScreenH - iHeight) / 2);

		// Four items with empty captions. Activation and rendering use index % 2, so items 0 and 2
		// are music and items 1 and 3 are vibrations.
		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareAboutMenuItems()
	//
	//=======================================================================
	private void prepareAboutMenuItems()
	{
		pMenuSystem.reset();
		pMenuSystem.bShowSelectButton = false;

		int iPosX, iPosY, iWidth, iHeight;

		iWidth = Resources.pSprMenuIcons.getWidth();
		iHeight = Resources.pSprMenuIcons.getHeight();

		iPosX = ((Resources.iScreenW - iWidth) / 2);
		// The single icon sits half an item height above centre, leaving room for the text below
		// it.
		iPosY = ((Resources.iScreenH - (iHeight)) / 2) - (iHeight / 2);

		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		
		// Wrap width is the table sprite width minus half its height. For example, 200 wide and 40
		// high gives 180.
		Resources.prepareMultiLineText(Texts.getAbout(), Resources.pSprMenuTable.getWidth() - (Resources.pSprMenuTable.getHeight() / 2));

		Resources.iInstrOffsetY = 0;
		// renderAboutMenuItem uses this to grow the table until the text fits.
		iInstrH = Resources.getInstructionsHeight();

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareModeEnableSounds()
	//
	//=======================================================================
	private void prepareModeEnableSounds()
	{
		pMenuSystem.reset();
		// Zero-size placeholder so paintMenu still has an item 0, which is what draws the table.
		pMenuSystem.addMenuItem(new CMenuItem("DUMMY", 0, 0, 0, 0));
		pMenuSystem.bShowSelectButton = false;
	
		bTouchInstructions = MyApplication.bTouchScreen;
		Resources.prepareMultiLineText(Texts.getString(6), Resources.pSprMenuTable.getWidth() - (Resources.pSprMenuTable.getHeight() / 2));

		Resources.iInstrOffsetY = 0;
		// renderEnableSoundsItem uses this to cap the table at the text height.
		iInstrHeight = Resources.getInstructionsHeight();

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareQuitMenuItems()
	//
	//=======================================================================
	private void prepareQuitMenuItems()
	{
		pMenuSystem.reset();
		pMenuSystem.bShowSelectButton = false;

		int iPosX, iPosY, iWidth, iHeight;

		iWidth = Resources.pSprMenuIcons.getWidth();
		iHeight = Resources.pSprMenuIcons.getHeight();

		iPosX = ((Resources.iScreenW - iWidth) / 2);
		// Raised by a quarter of an item height, less than About, because only the question text
		// follows.
		iPosY = ((Resources.iScreenH - (iHeight)) / 2) - (iHeight / 4);

		pMenuSystem.addMenuItem(new CMenuItem("", iPosX, iPosY, iWidth, iHeight));
		
		Resources.prepareMultiLineText(Texts.getString(18), Resources.pSprMenuTable.getWidth() - (Resources.pSprMenuTable.getHeight() / 2));

		Resources.iInstrOffsetY = 0;
		iInstrH = Resources.getInstructionsHeight();

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareSelectSetMenuItems()
	//
	//=======================================================================
	private void prepareSelectSetMenuItems()
	{
		pMenuSystem.reset();
		pMenuSystem.setMenuControlStyle(16);
		pMenuSystem.bDisableItemTransition = true;

		int iPosX, iPosY, iGap, iWidth, iHeight;

		// gap used for caption
		iGap = Texts.pBitmapFont.getHeight();

		iWidth = Resources.pSprMenuActs.getWidth();
		iHeight = Resources.pSprMenuActs.getHeight();
		iPosX = (Resources.iScreenW - iWidth) / 2;

		iPosY = (Resources.iScreenH - iHeight) / 2;

		// Start one item and one gap above centre so the middle act is centred. For example,
		// screen 480, item 100 and gap 16 give Y values 74, 190 and 306.
		iPosY -= iHeight;

		iPosY -= iGap;

		pMenuSystem.addMenuItem(new CMenuItem("ACT1", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addMenuItem(new CMenuItem("ACT2", iPosX, iPosY, iWidth, iHeight));
		iPosY += iHeight + iGap;

		pMenuSystem.addMenuItem(new CMenuItem("ACT3", iPosX, iPosY, iWidth, iHeight));

		iSelectSetMenuHeight = (3 * (iHeight + iGap));

		// iActiveAct is 1-based and items are 0-based.
		pMenuSystem.setSelectedItem(Resources.iActiveAct - 1);

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareSelectLevelMenuItems()
	//
	//=======================================================================
	private void prepareSelectLevelMenuItems()
	{
		pMenuSystem.reset();
		// iControStyleItemIncVertical follows iCols each time iCols is set (4, then 5). Keep the
		// two equal when the grid changes.
		pMenuSystem.setMenuControlStyle(20);
		pMenuSystem.iControStyleItemIncVertical = 4;
		pMenuSystem.bDisableItemTransition = true;

		// A negative gap makes rows overlap by one pixel.
		int iGapX = 0, iGapY = -1;
		int iWidth, iHeight;
		int iPosX, iPosY, iLeft;
		int iRows = 5, iCols = 4;
		int iLevel = 1;

		iWidth = Resources.pSprMenuLevels.getWidth();
		iHeight = Resources.pSprMenuLevels.getHeight();

		iRows = 4;
		iCols = 5;
		pMenuSystem.iControStyleItemIncVertical = 5;

		// Centre the grid. For example, screen 480 wide with five 80 px items gives X 40. Screen
		// 320 high with four 60 px rows and gap -1 gives (320 - 240 + 3) / 2 = 41.
		iPosX = (Resources.iScreenW - (iCols * iWidth) - ((iCols - 1) * iGapX)) / 2;
		iPosY = (Resources.iScreenH - (iRows * iHeight) - ((iRows - 1) * iGapY)) / 2;

		iLeft = iPosX;

		for (int iLoopY = 0; iLoopY < iRows; iLoopY++)
		{
			for (int iLoopX = 0; iLoopX < iCols; iLoopX++)
			{
				// Captions run from 1 to 20 while item indices run from 0 to 19.
				pMenuSystem.addMenuItem(new CMenuItem("" + iLevel, iPosX, iPosY, iWidth, iHeight));

				iPosX += iWidth + iGapX;

				iLevel++;
			}

			iPosX = iLeft;
			iPosY += iHeight + iGapY;
		}

		// After the loop iPosY is one row past the last. With top 41 and height 60 this is 277 -
		// 60 = 217, the bottom row's Y, which sizes the table.
		iSelectLevelsMenuHeight = iPosY - Resources.pSprMenuLevels.getHeight();

		// iActiveLevel is 1-based.
		pMenuSystem.setSelectedItem(Resources.iActiveLevel - 1);

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  prepareInstructions()
	//
	//=======================================================================
	private void prepareInstructions()
	{
		pMenuSystem.reset();
		pMenuSystem.addMenuItem(new CMenuItem("DUMMY", 0, 0, 0, 0));
		pMenuSystem.bShowSelectButton = false;
	
		// Remembers whether the text was built for touch input. pointerPressed rebuilds it if
		// touch shows up later.
		bTouchInstructions = MyApplication.bTouchScreen;
		Resources.prepareMultiLineText(Texts.getInstructions(), Resources.pSprMenuTable.getWidth() - (Resources.pSprMenuTable.getHeight() / 2));

		Resources.iInstrOffsetY = 0;

		MenuAnimation.openMenu(this);
	}

	//=======================================================================
	//
	//  paintScreen()
	//
	//=======================================================================
	public void paintScreen(Graphics pGraphics)
	{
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

				Resources.paintLeftButton(pGraphics, 0);
				Resources.paintRightButton(pGraphics, 1);

				pMenuSystem.paintMenu(pGraphics);

				// The text is drawn only while no open or close animation is running, so it never
				// appears over a table that is still changing size.
				if (MenuAnimation.iState == 0)
				{
					Resources.paintInstructions(pGraphics, true);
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
	void paintBackground(Graphics pGraphics)
	{
		pGraphics.setColor(0x110c01);
		pGraphics.fillRect(0, 0, Resources.iScreenW, Resources.iScreenH);
		
		// The solid fill sits under the tiles, so any area the tiles leave uncovered is not left
		// undefined.
		Resources.fillRectWithTiles(pGraphics, Resources.pImgMenuTile, 0, 0, Resources.iScreenW, Resources.iScreenH);
	}

	//=======================================================================
	//
	//  paintModeMenu()
	//
	//=======================================================================
	private void paintModeMenu(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);
	}

	//=======================================================================
	//
	//  paintModeOptions()
	//
	//=======================================================================
	void paintModeOptions(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);
		
		Resources.paintRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeAbout()
	//
	//=======================================================================
	void paintModeAbout(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);

		int iArrowH = Resources.pSprMenuArrows.getHeight() + (Resources.pSprMenuTable.getHeight() / 4);

		int iPosY = Resources.iTableTopPosY + iArrowH;

		// Recomputed every paint so the text starts just below the icon item, measured from the
		// clipped top of the table.
		Resources.iInstrOffsetY = pMenuSystem.getItem(0).getBottom() - iPosY;
		System.out.println("Resources.iInstrOffsetY : " + Resources.iInstrOffsetY);


		Resources.paintInstructions(pGraphics, true);
		
		Resources.paintRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeQuit()
	//
	//=======================================================================
	void paintModeQuit(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);

		int iArrowH = Resources.pSprMenuArrows.getHeight() + (Resources.pSprMenuTable.getHeight() / 4);

		int iPosY = Resources.iTableTopPosY + iArrowH;

		Resources.iInstrOffsetY = pMenuSystem.getItem(0).getBottom() - iPosY;

		Resources.paintInstructions(pGraphics, true);
		Resources.paintLeftButton(pGraphics, 0);
		Resources.paintRightButton(pGraphics, 2);	
	}


	//=======================================================================
	//
	//  paintModeInstructions()
	//
	//=======================================================================
	void paintModeInstructions(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);

		Resources.paintInstructions(pGraphics, false);

		Resources.paintRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeSelectAct()
	//
	//=======================================================================
	void paintModeSelectAct(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);

		Resources.paintLeftButton(pGraphics, 0);
		Resources.paintRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  paintModeSelectLevel()
	//
	//=======================================================================
	void paintModeSelectLevel(Graphics pGraphics)
	{
		paintBackground(pGraphics);

		pMenuSystem.paintMenu(pGraphics);

		Resources.paintLeftButton(pGraphics, 0);
		Resources.paintRightButton(pGraphics, 2);
	}

	//=======================================================================
	//
	//  renderMenuItem()
	//
	//=======================================================================
	public void renderMenuItem(Graphics pGraphics, CMenuItem pMenuItem, boolean bSelected)
	{
		// Per-mode renderers. Only main menu and options fall through to the code below.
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

		// Item 0 draws the table. Its height is the screen minus two table sprite heights, but at
		// least 2.5 sprite heights. For example, screen 320 with a 40 px table gives 240, with a
		// floor of 100.
		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;
	
			iMaxHeight = Resources.iScreenH - (2 * Resources.pSprMenuTable.getHeight());
	
			if (iMaxHeight < (5 * (Resources.pSprMenuTable.getHeight() / 2)))
			{
				iMaxHeight = 5 * (Resources.pSprMenuTable.getHeight() / 2);
			}

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				// While animating, the table grows from 2 px to iMaxHeight according to the
				// animation progress.
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}
			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, true, true, true, true, true);
		}

		// Clips off the arrow band at the top and bottom of the table. For example, 16 px arrows
		// and a 40 px table give a 26 px band.
		int iArrowH = Resources.pSprMenuArrows.getHeight() + (Resources.pSprMenuTable.getHeight() / 4);

		pGraphics.setClipRegion(0, Resources.iTableTopPosY + iArrowH, Resources.iScreenW, Resources.iTableHeight - (iArrowH * 2));

		int iDspTop, iTop, iPrevTop;
		Sprite pSprItems;

		// iTop is the shift that centres the selected item, and iPrevTop the shift that centred
		// the previous one.
		iTop = (Resources.iScreenH - pMenuItem.getHeight()) / 2 - pMenuSystem.getItem(pMenuSystem.iSelectedMenuItem).iPosY;
		iPrevTop = (Resources.iScreenH - pMenuItem.getHeight()) / 2 - pMenuSystem.getItem(pMenuSystem.iPrevSelectedMenuItem).iPosY;

		iDspTop = iTop - iPrevTop;

		// A jump of more than one item, which happens when selection wraps between first and last,
		// is turned into a one-item slide the other way. For example, a 50 px item jumping 200 px
		// becomes -50.
		if (iDspTop < (-pMenuItem.getHeight()))
		{
			iDspTop = pMenuItem.getHeight();
		}

		if (iDspTop > pMenuItem.getHeight())
		{
			iDspTop = -pMenuItem.getHeight();
		}

		// With barValue at 0 this equals iPrevTop, and at iDspTop it equals iTop, so the list
		// slides between them over CHANGING_SELECTED_ITEM_TICKS.
		pMenuItem.iDspY = iTop - iDspTop + Common.barValue(pMenuSystem.iMenuChangingSelectedItemOffset, MenuSystem.CHANGING_SELECTED_ITEM_TICKS, iDspTop);

		pSprItems = Resources.pSprMenuIcons;

		if (iMode == MODE_OPTIONS)
		{
			pSprItems = Resources.pSprMenuIconsO;
		}

		// With the first item selected, the last item's unselected frame ((count - 1) * 2) is
		// drawn one row above it as a wrap-around neighbour.
		if (pMenuItem.iIndex == 0 && bSelected)
		{
			pSprItems.setFrame((pMenuSystem.iMenuItemsCount - 1) * 2);
			pSprItems.setPosition(pMenuItem.getLeft(), pMenuItem.getTop() - pMenuItem.getHeight());
			pSprItems.paint(pGraphics);

			if (iMode == MODE_OPTIONS)
			{
				// The neighbour is the item at the other end, so the parity is the reverse of the
				// normal rule below.
				if (pMenuItem.iIndex % 2 == 1)
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop() - pMenuItem.getHeight(), Profile.bMusic);
				}
				else
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop() - pMenuItem.getHeight(), Profile.bVibrations);
				}
			}
		}

		// With the last item selected, frame 0 (the first item) is drawn one row below it.
		if (pMenuItem.iIndex == pMenuSystem.iMenuItemsCount - 1 && bSelected)
		{
			pSprItems.setFrame(0);
			pSprItems.setPosition(pMenuItem.getLeft(), pMenuItem.getTop() + pMenuItem.getHeight());
			pSprItems.paint(pGraphics);

			if (iMode == MODE_OPTIONS)
			{
				if (pMenuItem.iIndex % 2 == 1)
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop() + pMenuItem.getHeight(), Profile.bMusic);
				}
				else
				{
					paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop() + pMenuItem.getHeight(), Profile.bVibrations);
				}
			}
		}

		// Each item owns two frames: iIndex * 2 when unselected and iIndex * 2 + 1 when selected.
		pSprItems.setFrame(pMenuItem.iIndex * 2 + (bSelected ? 1 : 0));
		pSprItems.setPosition(pMenuItem.getLeft(), pMenuItem.getTop());
		pSprItems.paint(pGraphics);

		if (iMode == MODE_OPTIONS)
		{
			if (pMenuItem.iIndex % 2 == 0)
			{
				paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop(), Profile.bMusic);
			}
			else
			{
				paintOptionsCheckIcon(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth(), pMenuItem.getTop(), Profile.bVibrations);
			}
		}
	}

	//=======================================================================
	//
	//  paintOptionsCheckIcon()
	//
	//=======================================================================
	private void paintOptionsCheckIcon(Graphics pGraphics, int iLeft, int iTop, boolean bChecked)
	{
		// Frame 0 is checked and frame 1 is unchecked.
		Resources.pSprMenuCheck.setFrame((bChecked ? 0 : 1));
		Resources.pSprMenuCheck.setPosition(iLeft, iTop);
		Resources.pSprMenuCheck.paint(pGraphics);
	}

	/**
	 * Called with act item indices. Index 1 needs 40 stars, index 2 needs 100, and every other
	 * value returns 0.
	 */
	int getStarsToUnlockAct(int iAct)
	{
		if (iAct == 1)
			return 40;

		if (iAct == 2)
			return 100;

		return 0;
	}

	boolean levelsActLocked(int iAct)
	{
		return (Profile.sTotalStars < getStarsToUnlockAct(iAct));
	}

	boolean levelLocked(int iLevel)
	{
		// Level index 0 is always open. Any other level opens once the level before it has at
		// least one star in the active act.
		if (iLevel == 0)
		{
			return false;
		}

		return (Profile.aisLevelStars[Resources.iActiveAct - 1][iLevel - 1] <= 0);
	}


	//=======================================================================
	//
	//  renderSelectActMenuItem()
	//
	//=======================================================================
	void renderSelectActMenuItem(Graphics pGraphics, CMenuItem pMenuItem, boolean bSelected)
	{
		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			// The act table is the screen height minus one table sprite height.
			iMaxHeight = Resources.iScreenH - Resources.pSprMenuTable.getHeight();

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}

			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, false, false, false, true, true);
		}

		// The highlight fill is followed by a clip 2 px inside it, so the act picture leaves a 2
		// px coloured border. The restore below uses the same condition so saves and restores stay
		// paired.
		if (bSelected && MenuAnimation.iState == 0)
		{
			pGraphics.saveClipRegion();
			pGraphics.setColor(0xff96);

			pGraphics.fillRect(pMenuItem.getLeft(), pMenuItem.getTop(), pMenuItem.getWidth(), pMenuItem.getHeight());

			pGraphics.setClipRegion(pMenuItem.getLeft() + 2, pMenuItem.getTop() + 2, pMenuItem.getWidth() - 4, pMenuItem.getHeight() - 4);
		}

		Resources.pSprMenuActs.setFrame(pMenuItem.iIndex);
		Resources.pSprMenuActs.setPosition(pMenuItem.getLeft(), pMenuItem.getTop());
		Resources.pSprMenuActs.paint(pGraphics);

		// restore clipRegion
		if (bSelected && MenuAnimation.iState == 0)
		{
			pGraphics.restoreClipRegion();
		}

		// render caption
		if (pMenuItem.iIndex > 0 && (levelsActLocked(pMenuItem.iIndex) || iUnlockBlinkingDelay > 0))
		{
			iUnlockBlinkingDelay -= 33; // tick()
			// On for 3 of every 6 update counts. Acts that are still locked never blink off.
			if (Application.getUpdateCounter() % 6 < 3 || (levelsActLocked(pMenuItem.iIndex)))
			{
				// blink on
				Resources.fillRectWithTiles(pGraphics, Resources.pImgMenuDither, pMenuItem.getLeft(), pMenuItem.getTop(), pMenuItem.getWidth(), pMenuItem.getHeight());
				
				int iGap = 2;
				Resources.pImgMenuLock.drawAtPoint(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth() - Resources.pImgMenuLock.getWidth() - iGap, pMenuItem.getTop() + pMenuItem.getHeight() - Resources.pImgMenuLock.getHeight() - iGap);

				Resources.pStringBuffer.setLength(0);

				Resources.pStringBuffer.append(" ");
				Resources.pStringBuffer.append(getStarsToUnlockAct(pMenuItem.iIndex));
				Resources.pStringBuffer.append(" ");
				int iTextW = Texts.getTextWidth(Resources.pStringBuffer.toString());
				Texts.drawTextAtPos(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth() - Resources.pImgMenuLock.getWidth() - iGap - iTextW, pMenuItem.getTop() + pMenuItem.getHeight() - Resources.pImgMenuLock.getHeight() + (Resources.pImgMenuLock.getHeight() - Texts.getFontHeight()) / 2 - iGap, Resources.pStringBuffer.toString());

				Resources.pImgMenuStar.drawAtPoint(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth() - Resources.pImgMenuLock.getWidth() - iGap - iTextW - Resources.pImgMenuStar.getWidth(), pMenuItem.getTop() + pMenuItem.getHeight() - Resources.pImgMenuLock.getHeight() + (Resources.pImgMenuLock.getHeight() - Resources.pImgMenuStar.getHeight()) / 2 - iGap);
			}

			// When the blink runs out, one more repaint draws the act with its normal caption.
			if (!levelsActLocked(pMenuItem.iIndex) && iUnlockBlinkingDelay <= 0)
			{
				// last blink on - unlock all menu items to enable them
				((Application)pMyApplication).repaintScreen();
			}
		}
		else
		{
			Resources.pStringBuffer.setLength(0);
			Resources.pStringBuffer.append("ACT ");
			Resources.pStringBuffer.append(pMenuItem.iIndex + 1);

			// Drawn above the item, in the gap reserved by prepareSelectSetMenuItems.
			Texts.drawTextAtPos(pGraphics, pMenuItem.getLeft(), pMenuItem.getTop() - Texts.getFontHeight(), Resources.pStringBuffer.toString());

			int iStageStars = Profile.aisActStars[pMenuItem.iIndex];

			Resources.pStringBuffer.setLength(0);
			Resources.pStringBuffer.append(" ");
			Resources.pStringBuffer.append(iStageStars);
			Resources.pStringBuffer.append(" | ");
			// The maximum is levels per act times 3 stars. For example, 20 levels give 60.
			Resources.pStringBuffer.append(Profile.aiLevelScores[0].length * 3);

			int iTextW = Texts.getTextWidth(Resources.pStringBuffer.toString());

			Texts.drawTextAtPos(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth() - iTextW, pMenuItem.getTop() - Texts.getFontHeight(), Resources.pStringBuffer.toString());

			int iDspY = ((Resources.pImgMenuStar.getHeight() - Texts.getFontHeight()) / 2);

			Resources.pImgMenuStar.drawAtPoint(pGraphics, pMenuItem.getLeft() + pMenuItem.getWidth() - iTextW - Resources.pImgMenuStar.getWidth(), pMenuItem.getTop() - Texts.getFontHeight() - iDspY);
		}
	}

	//=======================================================================
	//
	//  renderSelectLevelMenuItem()
	//
	//=======================================================================
	void renderSelectLevelMenuItem(Graphics pGraphics, CMenuItem pMenuItem, boolean bSelected)
	{
		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = (iSelectLevelsMenuHeight + Resources.pSprMenuTable.getHeight() / 2);

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}

			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, false, false, false, true, true);
		}
		
		boolean bLevelLocked = levelLocked(pMenuItem.iIndex);

		// Frame 0 is selected, 2 is locked and 1 is open.
		Resources.pSprMenuLevels.setFrame(bSelected ? 0 : (bLevelLocked ? 2 : 1));
		Resources.pSprMenuLevels.setPosition(pMenuItem.getLeft(), pMenuItem.getTop());
		Resources.pSprMenuLevels.paint(pGraphics);
		
		if (bLevelLocked)
		{				
			Resources.pImgMenuLock.drawAtPoint(pGraphics, pMenuItem.getLeft() + (pMenuItem.getWidth() - Resources.pImgMenuLock.getWidth()) / 2, pMenuItem.getTop() + (pMenuItem.getHeight() - Resources.pImgMenuLock.getHeight()) / 2);
			// Locked levels show only the lock, with no number or stars.
			return;
		}
		
		int iTextW = Texts.getNumbersWidth(pMenuItem.getCaption());
		int iDspX = (pMenuItem.getWidth() - iTextW) / 2;

		Texts.drawNumbersAtPos(pGraphics, pMenuItem.getLeft() + iDspX, pMenuItem.getTop() + Texts.pNumsFont.getHeight() / 2, pMenuItem.getCaption());

		int iLevelStars = Profile.aisLevelStars[Resources.iActiveAct - 1][pMenuItem.iIndex];

		// Centres the row of earned stars. For example, an item 60 px wide with three 16 px stars
		// starts at 6.
		iDspX = (pMenuItem.getWidth() - (iLevelStars * Resources.pImgMenuStar.getWidth())) / 2;

		for (int i = 0; i < iLevelStars; i++)
		{
			Resources.pImgMenuStar.drawAtPoint(pGraphics, pMenuItem.getLeft() + iDspX, pMenuItem.getTop() + pMenuItem.getHeight() - (Resources.pImgMenuStar.getHeight() * 2));

			iDspX += Resources.pImgMenuStar.getWidth();
		}
	}

	//=======================================================================
	//
	//  renderInstructionsMenuItem()
	//
	//=======================================================================
	void renderInstructionsMenuItem(Graphics pGraphics, CMenuItem pMenuItem)
	{
		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = (Resources.iScreenH - Resources.pSprMenuTable.getHeight());

			if (iMode == MODE_INSTRUCTIONS)
			{
				// Instructions use the full screen height for the table.
				iMaxHeight = Resources.iScreenH;
			}

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}		

			// The up arrow shows once scrolled. The down arrow shows while more text lies below
			// the table.
			boolean bArrowUp = Resources.iInstrOffsetY < 0;
			boolean bArrowDown = (Resources.iInstrOffsetY > (iMaxHeight - Resources.iInstrOffTotal));

			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, false, bArrowUp, bArrowDown, true, true);
		}
		
		int iArrowH = Resources.pSprMenuArrows.getHeight() + (Resources.pSprMenuTable.getHeight() / 4);
		pGraphics.setClipRegion(0, Resources.iTableTopPosY + iArrowH, Resources.iScreenW, Resources.iTableHeight - (iArrowH * 2));
	}

	//=======================================================================
	//
	//  renderEnableSoundsItem()
	//
	//=======================================================================
	public void renderEnableSoundsItem(Graphics pGraphics, CMenuItem pMenuItem, boolean bSelected)
	{
		int iArrowH = Resources.pSprMenuArrows.getHeight() + (Resources.pSprMenuTable.getHeight() / 4);
		
		boolean bArrowUp = false;
		boolean bArrowDown = false;

		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = Resources.iScreenH - (2 * Resources.pSprMenuTable.getHeight());
	
			if (iMaxHeight < (5 * (Resources.pSprMenuTable.getHeight() / 2)))
			{
				iMaxHeight = 5 * (Resources.pSprMenuTable.getHeight() / 2);
			}

			// Never taller than the text plus one table sprite height.
			if (iMaxHeight > (iInstrHeight + Resources.pSprMenuTable.getHeight()))
			{
				iMaxHeight = iInstrHeight + Resources.pSprMenuTable.getHeight();
			}

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}

			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, false, bArrowUp, bArrowDown, false, false);
		}
	}
	
	//=======================================================================
	//
	//  renderAboutMenuItem()
	//
	//=======================================================================
	public void renderAboutMenuItem(Graphics pGraphics, CMenuItem pMenuItem)
	{
		if (pMenuItem.iIndex == 0)
		{
			int iMinHeight = 2, iMaxHeight = 2;

			iMaxHeight = Resources.iScreenH - (2 * Resources.pSprMenuTable.getHeight());
	
			// Grows past the default when the text, icon and table border need more room.
			if (iMaxHeight < (iInstrH + Resources.pSprMenuIcons.getHeight() + Resources.pSprMenuTable.getHeight()))
			{
				iMaxHeight = iInstrH + Resources.pSprMenuIcons.getHeight() + Resources.pSprMenuTable.getHeight();
			}

			int iHeight = iMaxHeight;

			if (MenuAnimation.iState != 0)
			{
				iHeight = iMinHeight + Common.barValue(MenuAnimation.iStateOffsetActual, MenuAnimation.iStateOffsetDest, iMaxHeight - iMinHeight);
			}
			Resources.paintMenuTable(pGraphics, pMenuSystem, iHeight, MenuAnimation.iState != 0, false, false, false, true, true);	
		}
		
		int iTablePartH3 = Resources.pSprMenuTable.getHeight() / 3;
		pGraphics.setClipRegion(0, Resources.iTableTopPosY + iTablePartH3, Resources.iScreenW, Resources.iTableHeight - (iTablePartH3 * 2));

		Sprite pSprItems;
	
		pSprItems = Resources.pSprMenuIcons;
	
		// These are the main menu's selected frames for About (3 * 2 + 1) and Quit (4 * 2 + 1).
		pSprItems.setFrame((iMode == MODE_QUIT) ? 9 : 7);
		pSprItems.setPosition(pMenuItem.getLeft(), pMenuItem.getTop());
		pSprItems.paint(pGraphics);
	}

	//=======================================================================
	//
	//  KeyPressed()
	//
	//=======================================================================
	public void keyPressed(Key pKey)
	{
		// Input is ignored while a menu opens or closes, so a mode change cannot start
		// mid-animation.
		if (MenuAnimation.iState != 0)
		{
			return;
		}
		
		System.out.println("ScreenMenu.keyPressed: " + pKey.iValue + ", " + pKey.iGameAction);

		switch (iMode)
		{
			case MODE_MENU:
			case MODE_OPTIONS:
				if (iMode == MODE_OPTIONS)
				{
					if (pKey.iValue == Keys.KEY_FNLEFT)
					{
						// Left keeps the toggles by saving them. Right reloads the profile,
						// dropping unsaved toggles, and brings music back in line with the
						// restored setting.
						Profile.save();
						
						iNextMode = MODE_MENU;
						MenuAnimation.closeMenu(this);			
						return;
					}
					
					if (pKey.iValue == Keys.KEY_FNRIGHT)
					{
						Profile.load();
						
						if (Profile.bMusic)
						{
							if (!Sounds.musicPlaying())
							{
								Sounds.playMenuMusic();
							}
						}
						else
						{
							if (Sounds.musicPlaying())
							{
								Sounds.stopMusic();
							}
						}
						
						iNextMode = MODE_MENU;
						MenuAnimation.closeMenu(this);
						return;
					}
				}
				
				pMenuSystem.keyPressed(pKey);
				((Application)pMyApplication).repaintScreen();
				break;
			
			case MODE_ABOUT:
			case MODE_SELECT_ACT:
			case MODE_QUIT:
				if (iMode == MODE_QUIT && pKey.iValue == Keys.KEY_FNLEFT)
				{
					// Confirming Quit stops the application outright.
					Application.getSingleton().stop();
					return;
				}
				
				if (pKey.iValue == Keys.KEY_FNRIGHT)
				{
					iNextMode = MODE_MENU;
					MenuAnimation.closeMenu(this);
					return;
				}
				pMenuSystem.keyPressed(pKey);
				((Application)pMyApplication).repaintScreen();
				break;
			
			case MODE_SELECT_LEVEL:
				if (pKey.iValue == Keys.KEY_FNRIGHT)
				{
					// Back from level selection goes to act selection, not to the main menu.
					iNextMode = MODE_SELECT_ACT;
					MenuAnimation.closeMenu(this);
					return;
				}
	
				pMenuSystem.keyPressed(pKey);
				((Application)pMyApplication).repaintScreen();
				break;
	
			case MODE_INSTRUCTIONS:
				if (pKey.iValue == Keys.KEY_FNRIGHT)
				{
					iNextMode = MODE_MENU;
					MenuAnimation.closeMenu(this);
					return;
				}
					
				bbKeypressedModeInstructions(pKey);
				break;				
			case MODE_ENABLE_SOUNDS:
				if (pKey.iValue == Keys.KEY_FNLEFT 
						|| pKey.iGameAction == 8
						|| pKey.iValue == 53
						|| pKey.iValue == 100)
				{
					// Any of these keys accepts sounds and turns music on. The right soft key
					// declines.
					Profile.bMusic = true;	
					
					Sounds.playGameMusic();
					
					iNextMode = MODE_MENU;
					MenuAnimation.closeMenu(this);
					return;
				}				
				
				if (pKey.iValue == Keys.KEY_FNRIGHT)
				{
					Profile.bMusic = false;	
					
					iNextMode = MODE_MENU;
					MenuAnimation.closeMenu(this);
					return;
				}				
				
				break;
		}		
	}

	private void bbKeypressedModeInstructions(Key pKey)
	{
		boolean bKeyUp = false, bKeyDown = false;
		int iKeyUp = 0, iKeyDown = 0;

		if (pKey.iGameAction == 1 || pKey.iValue == 50 || pKey.iValue == 101)
		{
			bKeyUp = true;
			iKeyUp = 1;

			// Game-action keys scroll four times as far as the other key codes.
			if (pKey.iGameAction == 1)
			{
				iKeyUp = 4;
			}
		}

		if (pKey.iGameAction == 6 || pKey.iValue == 56 || pKey.iValue == 120)
		{
			bKeyDown = true;
			iKeyDown = 1;

			if (pKey.iGameAction == 6)
			{
				iKeyDown = 4;
			}
		}

		// For example, a 480 px screen gives 4 px per press, or 16 px with a game-action key.
		int iScrollInc = Resources.iScreenH / 120;

		if (bKeyUp)
		{
			Resources.iInstrOffsetY += iScrollInc * iKeyUp;

			if (Resources.iInstrOffsetY > 0)
			{
				Resources.iInstrOffsetY = 0;
			}
		}

		if (bKeyDown)
		{
			// Same bounds as the held-key scrolling in update().
			if ((Resources.iTableHeight - Resources.iInstrOffTotal) > 0)
			{
				return;
			}

			Resources.iInstrOffsetY -= iScrollInc * iKeyDown;

			if (Resources.iInstrOffsetY < (Resources.iTableHeight - Resources.iInstrOffTotal))
			{
				Resources.iInstrOffsetY = (Resources.iTableHeight - Resources.iInstrOffTotal);
			}
		}
	}

	//=======================================================================
	//
	//  KeyReleased()
	//
	//=======================================================================
	public void keyReleased(Key pKey)
	{
	}

	//=======================================================================
	//
	//  ItemActivated (called from menu system)
	//
	//=======================================================================
	public void onMenuItemActivated(int iMenuItem)
	{
		DebugOutput.traceIn(100, "ScreenMenu", "activateMenuItem(" + iMenuItem + ")");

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

		DebugOutput.traceOut(100, "ScreenMenu", "activateMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedOptions()
	//
	//=======================================================================
	private void onMenuItemActivatedOptions(int iMenuItem)
	{
		DebugOutput.traceIn(100, "ScreenMenu", "activateOptionsMenuItem(" + iMenuItem + ")");

		// Items alternate music and vibrations, matching the four entries built in
		// prepareOptionsMenuItems.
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

		((Application)pMyApplication).repaintScreen();

		DebugOutput.traceOut(100, "ScreenMenu", "activateOptionsMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedMenuItem()
	//
	//=======================================================================
	private void onMenuItemActivatedMenuItem(int iMenuItem)
	{
		DebugOutput.traceIn(100, "ScreenMenu", "activateMainMenuItem(" + iMenuItem + ")");

		if (iMenuItem == MI_PLAY)
		{
			iNextMode = MODE_SELECT_ACT;
			MenuAnimation.closeMenu(this);
			return;
		}

		if (iMenuItem == MI_INSTRUCTIONS)
		{
			iNextMode = MODE_INSTRUCTIONS;
			MenuAnimation.closeMenu(this);
			return;
		}
		
		if (iMenuItem == MI_OPTIONS)
		{
			iNextMode = MODE_OPTIONS;
			MenuAnimation.closeMenu(this);
			return;
		}

		if (iMenuItem == MI_ABOUT)
		{
			iNextMode = MODE_ABOUT;
			MenuAnimation.closeMenu(this);
			return;
		}
		
		if (iMenuItem == MI_QUIT)
		{
			iNextMode = MODE_QUIT;
			MenuAnimation.closeMenu(this);
			return;
		}

		DebugOutput.traceOut(100, "ScreenMenu", "activateMainMenuItem()");
	}

	//=======================================================================
	//
	//  onMenuItemActivatedSelectAct()
	//
	//=======================================================================
	private void onMenuItemActivatedSelectAct(int iMenuItem)
	{
		// Taps on locked acts do nothing.
		if (levelsActLocked(iMenuItem))
		{
			return;
		}

		iNextMode = MODE_SELECT_LEVEL;

		// Acts and levels are stored 1-based. A newly chosen act always starts its selection at
		// level 1.
		Resources.iActiveAct = iMenuItem + 1;
		Resources.iActiveLevel = 1;

		MenuAnimation.closeMenu(this);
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

		Resources.iActiveLevel = iMenuItem + 1;

		startGame();
	}
	
	//=======================================================================
	//
	//  startGame()
	//
	//=======================================================================
	private void startGame()
	{
		// The game screen becomes active before the menu resources are released. MODE_VOID makes
		// any later paint of this screen draw nothing.
		MyApplication.pScrGame = new ScreenGame();
		MyApplication.pActiveScreen = MyApplication.pScrGame;

		MyApplication.pScrMenu = null;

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
		// Taps are ignored during animations, as keys are.
		if (MenuAnimation.iState != 0)
		{
			return;
		}
		
		Keys pKeys = Application.getSingleton().getDevice().getKeys();

		int iArrowW, iDX, iArrowH2;

		switch (iMode)
		{
			case MODE_MENU:
			case MODE_OPTIONS:
				if (iMode == MODE_OPTIONS)
				{
					if (Resources.pressedLeftButton(x, y))
					{
						((Application)pMyApplication).getDevice().getKeys().pressKey(Keys.KEY_FNLEFT);
						return;
					}

					if (Resources.pressedRightButton(x, y))
					{
						((Application)pMyApplication).getDevice().getKeys().pressKey(Keys.KEY_FNRIGHT);
						return;
					}
				}

				// check if table is pressed
				if (pMenuSystem.getItem(0).containsPoint(x, y))
				{
					onMenuItemActivated(pMenuSystem.getSelectedItem());
					return;
				}
				
				// check for left button click
				if (Resources.pressedLeftButton(x, y))
				{
					onMenuItemActivated(pMenuSystem.getSelectedItem());
					return;
				}

				// The arrow hit area is within two arrow widths horizontally, and from half an
				// arrow above the arrow's Y to 1.5 arrows below it. For example, a 20 px arrow at
				// Y 100 covers 90 to 130.
				iArrowW = Resources.pSprMenuArrows.getWidth() * 2;
				iDX = Math.abs(x - Resources.iArrowPosX);

				if (iDX > iArrowW)
				{
					return;
				}

				iArrowH2 = Resources.pSprMenuArrows.getHeight() / 2;

				if (y >= Resources.iArrowTopPosY - iArrowH2 && y <= Resources.iArrowTopPosY + (iArrowH2 * 3))
				{
					pMenuSystem.selectPrevItem();
					return;
				}

				if (y >= Resources.iArrowBottomPosY - iArrowH2 && y <= Resources.iArrowBottomPosY + (iArrowH2 * 3))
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
				if (Resources.pressedLeftButton(x, y))
				{
					((Application)pMyApplication).getDevice().getKeys().pressKey(Keys.KEY_FNLEFT);
					return;
				}
				
				// check for RIGHT button click
				if (Resources.pressedRightButton(x, y))
				{
					((Application)pMyApplication).getDevice().getKeys().pressKey(Keys.KEY_FNRIGHT);
					return;
				}
				
				pMenuSystem.pointerPressed(x, y);
				
				break;
				
			case MODE_SELECT_LEVEL:
				// check for RIGHT button click
				if (Resources.pressedRightButton(x, y))
				{
					((Application)pMyApplication).getDevice().getKeys().pressKey(Keys.KEY_FNRIGHT);
					return;
				}

				pMenuSystem.pointerPressed(x, y);

				break;
	
			case MODE_INSTRUCTIONS:
				if (iMode == MODE_ENABLE_SOUNDS)
				{
					// check for LEFT button click
					if (Resources.pressedLeftButton(x, y))
					{
						pKeys.pressKey(Keys.KEY_FNLEFT);
						return;
					}
				}
				else if (!bTouchInstructions && MyApplication.bTouchScreen)
				{
					// The text was built before touch was detected, so the tap only rebuilds it
					// for touch.
					prepareInstructions();
					return;
				}
				
				// check for RIGHT button click
				if (Resources.pressedRightButton(x, y))
				{
					iNextMode = MODE_MENU;
					MenuAnimation.closeMenu(this);
					return;
				}				
				
				iArrowW = Resources.pSprMenuArrows.getWidth() * 2;
				iDX = Math.abs(x - Resources.iArrowPosX);

				if (iDX > iArrowW)
				{
					return;
				}

				iArrowH2 = Resources.pSprMenuArrows.getHeight() / 2;

				if (y >= Resources.iArrowTopPosY - iArrowH2 && y <= (Resources.iArrowTopPosY + (iArrowH2 * 3)))
				{
					// This presses the key code that update() polls for scrolling up, so holding
					// the tap keeps scrolling until pointerReleased.
					pKeys.pressKey(50);
					((Application)pMyApplication).repaintScreen();
					return;
				}

				if (y >= Resources.iArrowBottomPosY - iArrowH2 && y <= (Resources.iArrowBottomPosY + (iArrowH2 * 3)))
				{
					pKeys.pressKey(56);
					((Application)pMyApplication).repaintScreen();
					return;
				}
				
				break;
		}

		((Application)pMyApplication).repaintScreen();
	}

	//=======================================================================
	//
	//  pointerReleased()
	//
	//=======================================================================
	public void pointerReleased(int x, int y)
	{
		// Releases every key that the pointer handlers may have pressed, so none stays held after
		// the finger lifts.
		Keys.getSingleton().releaseKey(Keys.KEY_FNLEFT);
		Keys.getSingleton().releaseKey(Keys.KEY_FNRIGHT);
		Keys.getSingleton().releaseKey(50);
		Keys.getSingleton().releaseKey(52);
		Keys.getSingleton().releaseKey(54);
		Keys.getSingleton().releaseKey(56);
	}

	//=======================================================================
	//
	//  onPause()
	//
	//=======================================================================
	public void onPause()
	{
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
		// Layouts depend on screen size, so the current mode's items are rebuilt, which also
		// replays its opening animation.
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
