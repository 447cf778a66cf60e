/*
 * Runs the game's menu screens as one state machine. The first update loads menu resources and
 * opens the main menu, act selection or level selection. After that, key presses, taps and menu
 * activations store a target in nextState4 and call ScreenScrollable2.leave, and
 * calculateResolutionVars2 copies nextState4 into state and rebuilds the MenuList for it;
 * rebuildLayout rebuilds the list for the current state. paint draws the background, the list and
 * each state's text, title and softkeys, while paintItem draws each entry and item 0 also draws
 * the frame marker. Star totals held in Flags decide which acts and levels are locked, and
 * choosing an open level swaps in a GameScreen and frees the menu resources.
 */
package sk.minotra.angrysoldiers;

import simple.anim.AnimatedImage;
import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import app.screen.Graphics2;

/**
 * The class acts as its own screen, updatable, item painter and menu listener; during loading the
 * MenuList instance gets this object as both its key listener and its select listener.
 */
public final class ScreenMenu2 implements Screen, Updatable, MenuItem,
		MenuListener {

	/**
	 * Main-menu indices that activateMenuItem compares against. releaseMenuResources2 sets them to
	 * 1, 2, 3 and 4; index 1 leads to help, 2 to options, 3 to about and 4 to the quit prompt.
	 */
	private int optionsItemId;
	private int aboutItemId;
	private int quitItemId;
	private int creditsItemId;
	/**
	 * Current state id, one of the STATE_ constants below; paint, paintItem, keyPressed,
	 * pointerPressed and activateMenuItem all branch on it.
	 */
	private int state;
	/**
	 * Target state stored before ScreenScrollable2.leave is called; it takes effect only when
	 * calculateResolutionVars2 copies it into state.
	 */
	private int nextState4;
	private MenuList menuList = null;
	private MyApplication app = null;
	/**
	 * Read only in the loading step. With a saved game the menu opens at act selection when
	 * actSelectionPending is set and at level selection otherwise; without a saved game it opens
	 * at the main menu.
	 */
	public boolean hasSavedGame;
	public boolean actSelectionPending;
	/**
	 * Static, so it outlives this instance: only the first menu load in the process skips the
	 * loading screen, and every later ScreenMenu2 shows it.
	 */
	private static boolean s_first_time_loading = true;
	/**
	 * Countdown set to 3000 when a newly reached act threshold is announced; paintItem takes 33
	 * off it for each act button beyond the first that it paints while the act blinks.
	 */
	private int messageDelay;
	/**
	 * Height of the wrapped about or quit text, cached when those lists are built so that
	 * paintItem can keep the frame marker below it.
	 */
	private int textHeight;
	private int pendingOffset = 0;
	/**
	 * Y one pixel above the top of the last level row, set by the level grid builder and used to
	 * place the frame marker under the grid.
	 */
	private int levelGridBottom = 0;
	
	// pointer flag as it was when the instructions were laid out
	private boolean fromLoading = false; 

	/**
	 * Only sets up the loading state; menu resources, the list and its listeners are created in
	 * the first update.
	 */
	public ScreenMenu2() {
		Log.enter(0, "ScreenMenu", "ScreenMenu()");
		app = MyApplication.get();
		hasSavedGame = false;
		actSelectionPending = false;

		state = STATE_LOADING_RESOURCES;

		Log.exit(0, "ScreenMenu", "ScreenMenu()");
	}

	/**
	 * Commits nextState4 and rebuilds the list for the state it names, so nextState4 must be set
	 * before this runs. The previous state is kept only to restore the main-menu selection.
	 */
	public final void calculateResolutionVars2() {
		int oldState = state ;
		state = nextState4;
		switch (state) {
		case STATE_MAIN_MENU: {
			// Rebuilding resets the list, so the selection can only be set after this call.
			releaseMenuResources2();
			// keep the item that led to the previous screen selected
			switch(oldState) {
			case STATE_OPTIONS: 
				menuList.setSelectedIndex(aboutItemId);
				return ;
			case STATE_ABOUT:
				menuList.setSelectedIndex(quitItemId);
				return ;
			case STATE_HELP:
				menuList.setSelectedIndex(optionsItemId);
				break ;
			}
			return;
		}
		case STATE_OPTIONS: {
			loadCommonGameResources2() ;
			return;
		}
		case STATE_ABOUT: {
			releaseCommonGameResources();
			return;
		}
		case STATE_HELP: {
			loadDefaultLevel();
			return;
		}
		case STATE_SELECT_ACT: {
			releaseGameSetResources2();
			return;
		}
		case STATE_SELECT_LEVEL: {
			loadGameSetResources2_levels();
			break;
		}
		case STATE_QUIT: {
			loadGameSetResources2();
			return;
		}
		}
	}

	/**
	 * In the loading state this does the one-shot loading work, and in the help state it polls the
	 * scroll actions; every other state only advances ScreenScrollable2 and repaints.
	 */
	public final void update(long deltaTime) {
		switch (state) {
		case STATE_LOADING_RESOURCES: {
			Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");
			// The loading screen is shown on every load except the first, and a repaint is
			// requested only when it is shown.
			MyApplication.loadingScreenVisible = !s_first_time_loading;
			if (MyApplication.loadingScreenVisible) {
				GameCanvas2.getInstance().repaint();
			}
			s_first_time_loading = false;
			GameResources.loadMenuResources();
			menuList = MenuList.getInstance();
			menuList.setKeyListener(this);
			menuList.setSelectListener(this);
			ScreenManager.setFont(ScreenManager.mediumFont);

			// Each branch builds its list before setting state, matching what
			// calculateResolutionVars2 builds for that state.
			if (hasSavedGame) {
				if (actSelectionPending) {
					releaseGameSetResources2();
					state = STATE_SELECT_ACT;
				} else {
					loadGameSetResources2_levels();
					state = STATE_SELECT_LEVEL;
				}
			} else {
				releaseMenuResources2() ;
				state = STATE_MAIN_MENU;
			}
			MyApplication.loadingScreenVisible = false;
			((GameCanvas2) app).repaint();
			messageDelay = 0;
			// announce newly unlocked acts for a while
			int status1Value = getRequiredStars(1);
			// Thresholds are checked in act order. Once announcedStars is set to totalStars it
			// covers every threshold that total has reached, so a later check cannot fire for the
			// same total. Example: announced 30 and total 105 pass the first check, set announced
			// to 105, and skip the second.
			if (Flags.announcedStars < status1Value) {
				if (Flags.totalStars >= status1Value) {
					Flags.announcedStars = Flags.totalStars;
					Flags.save();
					messageDelay = 3000;
				}
			}
			status1Value = getRequiredStars(2);
			if (Flags.announcedStars < status1Value) {
				if (Flags.totalStars >= status1Value) {
					Flags.announcedStars = Flags.totalStars;
					Flags.save();
					messageDelay = 3000;
				}
			}
			if (!ResourceManager.isMusicPlaying())
				ResourceManager.playMusic();
			Log.exit(0, "ScreenMenu", "updateModeLoadingRes()");
			break;
		}
		case STATE_HELP: {
			GameAction ga  = GameCanvas2.getInstance().getInput().getActions() ;
			// Each direction accepts either of two action codes; the second code of each pair is
			// what a tap on the scroll arrows presses in pointerPressed.
			boolean up = ga.isPressed(1) || ga.isPressed(50) ;
			boolean down = ga.isPressed(6) || ga.isPressed(56) ;
			// The step is twice a sixtieth of the screen height; for example, 320 pixels gives 5,
			// doubled to 10.
			int scrollAmount = GameResources.screenHeight / 60 ;
			scrollAmount <<= 1 ;
			if(up) {
				// Scrolling up raises the offset towards 0, the top of the text, and never past
				// it.
				GameResources.instrOffsetY += scrollAmount ;
				if(GameResources.instrOffsetY > 0) GameResources.instrOffsetY = 0 ;
				((GameCanvas2) app).repaint() ;
				// Returning here skips ScreenScrollable2.update for this frame; the repaint above
				// is still requested.
				return ;
			}
			if(down) {
				// When the content area is taller than the text there is nothing to scroll, so a
				// down action is ignored.
				if(GameResources.contentHeight - GameResources.contentTextHeight > 0) return ;
				// The lower limit is contentHeight minus contentTextHeight; for example, 200 and
				// 500 stop the offset at -300.
				GameResources.instrOffsetY -= scrollAmount ;
				if(GameResources.instrOffsetY < GameResources.contentHeight - GameResources.contentTextHeight) 
					GameResources.instrOffsetY = GameResources.contentHeight - GameResources.contentTextHeight ;
				((GameCanvas2) app).repaint() ;
				return ;
			}
			break;
		}
		}
		// Reached by every state that did not return early above.
		ScreenScrollable2.update() ;
		((GameCanvas2) app).repaint();
	}

	/**
	 * Builds the main menu from five buttons the size of menuButtons, centred horizontally. The
	 * first button is centred vertically and each next one sits one item height lower; for
	 * example, a 240-wide screen with 160-wide buttons puts x at 40.
	 */
	private void releaseMenuResources2() {
		menuList.clearItems();
		int itemWidth = GameResources.menuButtons.getWidth();
		int itemHeight = GameResources.menuButtons.getHeight();
		int x = (GameResources.screenWidth - itemWidth) / 2;
		int y = (GameResources.screenHeight - itemHeight) / 2;
		menuList.addItem(new Listener("ID_PLAY", x, y, itemWidth, itemHeight));
		y += itemHeight;
		menuNumberFont = 0;
		menuList.addItem(new Listener("ID_INSTRUCTIONS", x, y, itemWidth,
				itemHeight));
		y += itemHeight;
		// Ids follow the insertion order. Index 0, the play entry, is tested directly in
		// activateMenuItem.
		optionsItemId = 1;
		menuList.addItem(new Listener("ID_OPTIONS", x, y, itemWidth, itemHeight));
		y += itemHeight;
		aboutItemId = 2;
		menuList.addItem(new Listener("ID_ABOUT", x, y, itemWidth, itemHeight));
		y += itemHeight;
		quitItemId = 3;
		menuList.addItem(new Listener("ID_QUIT", x, y, itemWidth, itemHeight));
		creditsItemId = 4;
		
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds the options list as four unlabelled buttons, laid out like the main menu. paintItem
	 * draws them from optionButtons, and the parity of each item's index picks sound or vibration.
	 */
	private void loadCommonGameResources2() {
		menuList.clearItems();

		int itemWidth = GameResources.menuButtons.getWidth();
		int itemHeight = GameResources.menuButtons.getHeight() ;
		int x = (GameResources.screenWidth - itemWidth) / 2;
		int y = (GameResources.screenHeight - itemHeight) / 2;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		y += itemHeight;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		y += itemHeight;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		y += itemHeight;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds the about view: wrapping is turned off, one button sits half an item above centre,
	 * the about text is wrapped to the frame width less half the frame height, and the scroll
	 * offset is reset.
	 */
	private void releaseCommonGameResources() {
		menuList.clearItems();
		menuList.wrap = false;
		int itemWidth = GameResources.menuButtons.getWidth();
		int itemHeight = GameResources.menuButtons.getHeight() ;

		int x = (GameResources.screenWidth - itemWidth) / 2;
		int y = (GameResources.screenHeight - itemHeight) / 2 - itemHeight / 2;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		GameResources.setText(ScreenManager.getAboutText(),
				GameResources.frame.getWidth() - GameResources.frame.getHeight() / 2);
		GameResources.instrOffsetY = 0;
		// Read after setText so that it reflects the text just laid out.
		textHeight = GameResources.getTextHeight();

		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds the quit prompt like the about view, but the button sits a quarter item above centre
	 * and the text is ScreenManager text 18.
	 */
	private void loadGameSetResources2() {
		menuList.clearItems();
		menuList.wrap = false;
		int itemWidth = GameResources.menuButtons.getWidth();
		int itemHeight = GameResources.menuButtons.getHeight() ;

		int x = (GameResources.screenWidth - itemWidth) / 2;
		int y = (GameResources.screenHeight - itemHeight) / 2 - itemHeight / 4;
		menuList.addItem(new Listener("", x, y, itemWidth, itemHeight));
		GameResources.setText(ScreenManager.getText(18),
				GameResources.frame.getWidth() - GameResources.frame.getHeight() / 2);
		GameResources.instrOffsetY = 0;
		textHeight = GameResources.getTextHeight();
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds act selection with cyclic selection: three act buttons stacked with a gap of one
	 * small-font height, the first one item height above centre. Selects selectedAct - 1, so
	 * selectedAct is expected to be 1 to 3.
	 */
	private void releaseGameSetResources2() {
		menuList.clearItems();
		menuList.setFlags(16);
		menuList.cyclic = true;
		int spaceBetweenButtons = ScreenManager.smallFont.getHeight();
		int itemWidth = GameResources.actButtons.getWidth();
		int itemHeight = GameResources.actButtons.getHeight() ;
		int x = (GameResources.screenWidth - itemWidth) / 2;
		int y = (GameResources.screenHeight - itemHeight) / 2 - itemHeight;
		menuList.addItem(new Listener("ACT1", x, y, itemWidth, itemHeight));
		y += itemHeight + spaceBetweenButtons;
		menuList.addItem(new Listener("ACT2", x, y, itemWidth, itemHeight));
		y += itemHeight + spaceBetweenButtons;
		menuList.addItem(new Listener("ACT3", x, y, itemWidth, itemHeight));

		menuList.setSelectedIndex(GameResources.selectedAct - 1);
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds the level grid: 20 buttons labelled 1 to 20, cyclic selection, and selectedLevel - 1
	 * selected.
	 */
	private void loadGameSetResources2_levels() {
		menuList.clearItems();
		menuList.setFlags(16 | 4);
		menuList.step = 4; // items per row
		menuList.cyclic = true;

		int itemWidth = GameResources.levelButtons.getWidth();
		int itemHeight = GameResources.levelButtons.getHeight();
		// The grid is centred on 4 button widths across and, down, 5 heights less the 4 overlapped
		// pixels; for example, 40-pixel buttons on a 320 screen start at (320 - 200 + 4) / 2 = 62.
		int x = (GameResources.screenWidth - itemWidth * 4) / 2;
		int y = (GameResources.screenHeight - itemHeight * 5 + 4) / 2;
		int id = 1;
		int startX = x;
		
		// 5 rows of 4 levels, rows overlap by one pixel
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 4; col++) {
				String label = "" + id ;
				menuList.addItem(new Listener(label, x, y, itemWidth, itemHeight));
				x += itemWidth;
				id++;
			}
			x = startX;
			y += itemHeight - 1;
		}
		// After the loop, y is one row past the grid, and taking one height off gives one pixel
		// above the top of the last row; for example, 257 - 40 = 217, against a last row at 218.
		levelGridBottom = y - GameResources.levelButtons.getHeight();
		menuList.setSelectedIndex(GameResources.selectedLevel - 1);
		
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Builds the help view with one zero-sized item, so the list still has an item 0 for paintItem
	 * to draw the frame from, and lays the instructions text out from the top.
	 */
	private void loadDefaultLevel() {
		menuList.clearItems();
		menuList.addItem(new Listener("DUMMY", 0, 0, 0, 0));
		menuList.wrap = false;
		// Remembered so that pointerPressed can tell whether this layout was made before a pointer
		// was first used.
		fromLoading = MyApplication.pointerUsed ;
		GameResources.setText(ScreenManager.getInstructionsText(),
				GameResources.frame.getWidth() - GameResources.frame.getHeight() / 2);
		GameResources.instrOffsetY = 0;
		ScreenScrollable2.enter(this) ;
	}

	/**
	 * Each state paints the background first and the list over it, with text, title and softkeys
	 * on top; the in-game and loading states draw nothing here.
	 */
	public final void paint(Graphics2 g) {
		switch (state) {
		case STATE_MAIN_MENU: {
			drawBackground(g);
			menuList.paint(g);
			return;
		}
		case STATE_OPTIONS: {
			drawBackground(g);
			menuList.paint(g);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_ABOUT: {
			drawBackground(g);
			menuList.paint(g);
			int xOffset = GameResources.scrollArrow.getHeight();
			xOffset += GameResources.frame.getHeight() / 4;
			xOffset += GameResources.contentTop;
			// The text position follows item 0's base Y on every frame, so the text moves with the
			// button. The amount subtracted is the scroll arrow height, a quarter of the frame
			// height and the content top.
			GameResources.instrOffsetY = menuList.getItem(0).getBaseY() - xOffset;
			System.out.println("Resources.iInstrOffsetY : "
					+ GameResources.instrOffsetY);
			GameResources.drawText(g, true);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_HELP: {
			drawBackground(g);
			menuList.paint(g);
			GameResources.drawText(g, false);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_SELECT_ACT: {
			drawBackground(g);
			menuList.paint(g);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_SELECT_LEVEL: {
			drawBackground(g);
			menuList.paint(g);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_QUIT: {
			drawBackground(g);
			menuList.paint(g);
			int xOffset = GameResources.scrollArrow.getHeight();
			xOffset += GameResources.frame.getHeight() / 4;
			xOffset += GameResources.contentTop;
			GameResources.instrOffsetY = menuList.getItem(0).getBaseY() - xOffset;
			GameResources.drawText(g, true);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftkeys(g, 2);
			return;
		}
		case STATE_SOUND_PROMPT:
			drawBackground(g);
			GameResources.drawTitle(g, 0);
			GameResources.drawSoftkeys(g, 1);
			menuList.paint(g);
			// The text is left out while a transition is running.
			if(ScreenScrollable2.transitionState == 0) {
				GameResources.drawText(g, true) ;
			}
			break;
			
		}
	}

	/**
	 * Fills the whole screen with one dark colour, covering the previous frame.
	 */
	private static void drawBackground(Graphics2 g) {
		g.setColor(0x110C01);
		g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
	}

	/**
	 * Draws one list entry for the current state. Item 0 also draws the surrounding frame, so the
	 * frame is drawn once per pass over the list; while transitionState is non-zero, the frame
	 * position comes from MathUtil.interpolate over the transition progress.
	 */
	public final void paintItem(Graphics2 g, Listener item,
			boolean selected) {
		if(state == STATE_SOUND_PROMPT) {
			if(item.index == 0) {
				int markerDY = GameResources.frame.getHeight() ;
				int markerY = GameResources.screenHeight - (markerDY << 1) ;
				// no less than 2.5 frame heights
				if(markerY < markerDY / 2 * 5) markerY = markerDY / 2 * 5 ;
				// no more than one frame height
				if(markerY > 0 + markerDY) markerY = 0 + markerDY ;
				 
				if(ScreenScrollable2.transitionState != 0) {
					markerY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
									 ScreenScrollable2.transitionLength,
									 markerY - 2) + 2 ;
				}
 
				GameResources.drawFrame(g, markerY, 
						ScreenScrollable2.transitionState != 0,
						false, false, false, false, false);
			}
		}

		else if(state == STATE_SELECT_ACT) {
			if(item.index == 0) {
				int markerY = GameResources.screenHeight - GameResources.frame.getHeight();
				if(ScreenScrollable2.transitionState != 0) {
					markerY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
							 ScreenScrollable2.transitionLength,
							 markerY - 2) + 2 ;
			    }
				GameResources.drawFrame(g, markerY, 
								  ScreenScrollable2.transitionState != 0,
								  false, false, false, true, true) ;
			}
			// The highlight is skipped during a transition, and save and restore are paired on the
			// same test.
			if(selected && ScreenScrollable2.transitionState == 0) {
				// highlight border, the button is then clipped to the inner area
				g.save() ;
				// The fill covers the whole item and the clip sits 2 pixels in on each side, so
				// the button leaves a 2-pixel border around it.
				g.setColor(0x00ff96);
				int x = item.x ;
				x += 0 ;
				g.fillRect(x, item.getY(), item.width, item.height);
				x += 2 ;
				g.setClip(x, item.getY() + 2, item.width - 4, item.height - 4);
			}
			GameResources.actButtons.setFrame(item.index);
			GameResources.actButtons.setPosition(0 + item.x,
								   item.getY());
			GameResources.actButtons.paint(g);
			if(selected && ScreenScrollable2.transitionState == 0) g.restore() ;
			// Acts after the first take this branch while locked or while the unlock message runs,
			// and return before their caption. Each pass takes 33 off messageDelay, so with both
			// later acts in this branch, one paint spends 66.
			if(item.index > 0 && (isLocked(item.index) || messageDelay > 0)) {
				messageDelay -= 33 ;
				// locked acts stay covered, newly unlocked ones blink
				if((GameCanvas2.getTicks() % 6L) < 3L || isLocked(item.index)) {
					GameResources.drawOverlay(g, GameResources.lockedBackground, 0 + item.x,
									  item.getY(), item.width, item.height);
					GameResources.lockIcon.draw(g, 0 + item.x + item.width -
											GameResources.lockIcon.getWidth() - 2,
										 item.getY() + item.height -
											GameResources.lockIcon.getHeight() - 2);
					// Builds the required-star label padded with spaces, for example " 40 ",
					// right-aligned just left of the lock icon with the star icon in front of it.
					GameResources.textBuffer.setLength(0) ;
					GameResources.textBuffer.append(" ") ;
					GameResources.textBuffer.append(getRequiredStars(item.index)) ;
					GameResources.textBuffer.append(" ") ;
					int textWidth = ScreenManager.stringWidth(GameResources.textBuffer.toString()) ;
					ScreenManager.drawString(g,
							0 + item.x + item.width - 
								GameResources.lockIcon.getWidth() - 
								2 - textWidth,
							item.getY() + item.height - 
								GameResources.lockIcon.getHeight() +
								(GameResources.lockIcon.getHeight() - ScreenManager.getFontHeight()) / 2 - 2 ,
							GameResources.textBuffer.toString()) ;
					GameResources.starIcon.draw(g,
							0 + item.x + item.width - 
								GameResources.lockIcon.getWidth() - 
								2 - textWidth - 
								GameResources.starIcon.getWidth(),
							item.getY() + item.height - 
								GameResources.lockIcon.getHeight() +
								(GameResources.lockIcon.getHeight() - GameResources.starIcon.getHeight()) / 2 - 2
							) ;
				}
				// When the countdown has run out on an open act, this asks for one more paint; in
				// that paint the branch is skipped and the caption appears.
				if(!isLocked(item.index) && messageDelay <= 0) {
					((GameCanvas2) app).repaint() ;
				}
				return ;
			}
			// The caption above the button shows "ACT n" on the left and, on the right, the act's
			// stars against the maximum of three per entry of levelRecords[0]; for example, 20
			// entries give 60.
			GameResources.textBuffer.setLength(0) ;
			GameResources.textBuffer.append("ACT ") ;
			GameResources.textBuffer.append(item.index + 1) ;
			ScreenManager.drawString(g, 0 + item.x, item.getY() - ScreenManager.getFontHeight(), GameResources.textBuffer.toString()) ;
			short cleared = Flags.actStars[item.index] ;
			GameResources.textBuffer.setLength(0) ;
			GameResources.textBuffer.append(" ") ;
			GameResources.textBuffer.append(cleared) ;
			GameResources.textBuffer.append(" | ") ;
			GameResources.textBuffer.append(Flags.levelRecords[0].length * 3) ;
			int textWidth = ScreenManager.stringWidth(GameResources.textBuffer.toString()) ;
			ScreenManager.drawString(g, 0 + item.x + item.width - textWidth, item.getY() - ScreenManager.getFontHeight(), GameResources.textBuffer.toString()) ;
			// The star icon is centred on the caption line by raising it half the difference
			// between the icon and font heights.
			int dY = GameResources.starIcon.getHeight() ;
			dY -= ScreenManager.getFontHeight() ;
			dY /= 2 ;
			GameResources.starIcon.draw(g, 0 + item.x + item.width - textWidth -
								 GameResources.starIcon.getWidth(),
					item.getY() - ScreenManager.getFontHeight() - dY);
		}

		else if(state == STATE_SELECT_LEVEL) {
			if(item.index == 0) {
				int markerY = levelGridBottom + GameResources.frame.getHeight() / 2 ;

				if(ScreenScrollable2.transitionState != 0) {
					markerY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
							 ScreenScrollable2.transitionLength,
							 markerY - 2) + 2 ;
				}
				GameResources.drawFrame(g, markerY,
									  ScreenScrollable2.transitionState != 0,
									  false, false, false, true, true) ;
			}
			// When isLevelCleared returns true, the level is drawn and treated as locked.
			boolean locked = isLevelCleared(item.index);
			// Frame 0 means selected, 2 locked and 1 open; selection takes precedence over the
			// lock.
			GameResources.levelButtons.setFrame(selected ? 0 : locked ? 2 : 1);
			GameResources.levelButtons.setPosition(0 + item.x, item.getY());
			GameResources.levelButtons.paint(g);
			if(locked) {	
				GameResources.lockIcon.draw(g, 0 + item.x + 
										 (item.width - GameResources.lockIcon.getWidth()) / 2,
									item.getY() + (item.height - GameResources.lockIcon.getHeight()) / 2);
			} else {
				final int textWidth = ScreenManager.largeStringWidth(item.label) ; 
				int xOffset = (item.width - textWidth) / 2 ;
				ScreenManager.drawLargeString(g, 0 + item.x + xOffset,
								item.getY() + ScreenManager.largeFont.getHeight() / 2,
						 item.label);
				// These are the stars earned on this level itself, while the lock test reads the
				// previous level.
				short difficulty = Flags.levelStars[GameResources.selectedAct - 1][item.index];
				// The row of stars is centred; for example, 3 stars 10 wide in a 40-wide button
				// start 5 pixels in.
				xOffset = (item.width - difficulty * GameResources.starIcon.getWidth()) / 2 ;

				for(int i = 0; i < difficulty; i++) {
					GameResources.starIcon.draw(g, 0 + item.x + xOffset, item.getY() + item.height -
							(GameResources.starIcon.getHeight() << 1));
					xOffset += GameResources.starIcon.getWidth();
				}
			}
		}

		else if(state == STATE_HELP) {
			if(item.index == 0) {
				int markerY = GameResources.screenHeight - GameResources.frame.getHeight() ;
				int drawY = markerY ;
				if(ScreenScrollable2.transitionState != 0) {
					drawY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
							 ScreenScrollable2.transitionLength,
							 markerY - 2) + 2 ;
				}
				// The up arrow shows once the text is scrolled away from the top, and the down
				// arrow while the offset is still above markerY minus the text height.
				boolean drawUpArrow = GameResources.instrOffsetY < 0 ;
				boolean drawDownArrow = GameResources.instrOffsetY > markerY - GameResources.contentTextHeight ;
				GameResources.drawFrame(g, drawY,
									  ScreenScrollable2.transitionState != 0,
									  false, drawUpArrow, drawDownArrow, true, true) ;
			}

			int xOffset = GameResources.scrollArrow.getHeight() ;
			xOffset += GameResources.frame.getHeight() / 4;
			// Clips to the content area, inset top and bottom by the scroll arrow height plus a
			// quarter of the frame height.
			g.setClip(0, GameResources.contentTop + xOffset,
				  GameResources.screenWidth,
				  GameResources.contentHeight - (xOffset << 1)) ;

		}
		else if(state == STATE_ABOUT || state == STATE_QUIT) {
			if(item.index == 0) {
				int markerY = GameResources.screenHeight - (GameResources.frame.getHeight() << 1) ;
				// The frame marker is kept no higher than the text height plus one button and one
				// frame height.
				if(markerY < textHeight + GameResources.menuButtons.getHeight() + GameResources.frame.getHeight())
					markerY = textHeight + GameResources.menuButtons.getHeight() + GameResources.frame.getHeight() ;
				if(ScreenScrollable2.transitionState != 0) {
					markerY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
							 ScreenScrollable2.transitionLength,
							 markerY - 2) + 2 ;
				}
				GameResources.drawFrame(g, markerY, 
								  ScreenScrollable2.transitionState != 0,
								  false, false, false, true, true) ;
			}
			int xOffset = GameResources.frame.getHeight() / 3; 
			g.setClip(0, GameResources.contentTop + xOffset,
				  GameResources.screenWidth,
				  GameResources.contentHeight - (xOffset << 1)) ;
			AnimatedImage g1 = GameResources.menuButtons;
			// Uses frame 9 of menuButtons for the quit prompt and frame 7 for about.
			g1.setFrame(state == STATE_QUIT ? 9 : 7);
			g1.setPosition(0 + item.x,
					item.getY());
			g1.paint(g);
			return ;
		}
		else {
			// In the main menu and options, item 0 draws the frame with every arrow, two frame
			// heights above the bottom but no higher than 2.5 frame heights, for example 75 for a
			// 30-pixel frame.
			if(item.index == 0) {
				int markerY = GameResources.screenHeight - (GameResources.frame.getHeight() << 1) ;
				if(markerY < GameResources.frame.getHeight() / 2 * 5) markerY = GameResources.frame.getHeight() / 2 * 5 ;
				if(ScreenScrollable2.transitionState != 0) {
					markerY = MathUtil.interpolate(ScreenScrollable2.transitionStep,
							 ScreenScrollable2.transitionLength,
							 markerY - 2) + 2 ;
				}
				GameResources.drawFrame(g, markerY, 
								  ScreenScrollable2.transitionState != 0,
								  true, true, true, true, true) ;
			}

			int xOffset = GameResources.scrollArrow.getHeight() ;
			xOffset += GameResources.frame.getHeight() / 4;
			g.setClip(0, GameResources.contentTop + xOffset,
				  GameResources.screenWidth,
				  GameResources.contentHeight - (xOffset << 1)) ;

			// slide the list from the previous selection towards the current one
			int currMenuYOffset = (GameResources.screenHeight - item.height) / 2
					- menuList.getItem(menuList.selectedIndex).y ;
			// deltaCurr is the previous item's y minus the selected item's y, which is -h for a
			// step down. A wrap from last to first (index 4 to 0 in the main menu) gives 4h,
			// clamped to -h, so it slides like a single step in the same direction.
			int deltaCurr = currMenuYOffset - ((GameResources.screenHeight - item.height) / 2
					- menuList.getItem(menuList.previousIndex).y) ;
			if(deltaCurr < -item.height ) deltaCurr = item.height;
			if(deltaCurr > item.height ) deltaCurr = -item.height ;
			// scrollY is the current offset minus delta, plus the interpolated share of delta for
			// scrollStep out of scrollFrames.
			item.scrollY = currMenuYOffset - deltaCurr + 
							MathUtil.interpolate(menuList.scrollStep, 
									MenuList.scrollFrames, 
									deltaCurr) ;
			AnimatedImage g1 = GameResources.menuButtons;
			if(state == STATE_OPTIONS)
				g1 = GameResources.optionButtons;
			// the selected first item also shows the last one above it
			if(item.index == 0) {
				if(selected) {
					g1
							.setFrame((menuList.itemCount - 1) << 1);
					g1.setPosition(0 + item.x, item.getY()
							- item.height);
					g1.paint(g);
					if(state == STATE_OPTIONS) {
						// The parity is inverted here because the neighbour drawn is the last
						// options item, which in the four-item list has the opposite parity to
						// item 0.
						if(item.index % 2 == 1)
							paintArrow(g,
									0 + item.x + item.width,
									item.getY()
											- item.height,
									Flags.soundEnabled);
						else
							paintArrow(g,
									0 + item.x + item.width,
									item.getY()
											- item.height,
									Flags.vibrationEnabled);
					}


				}
			}
			// the selected last item also shows the first one below it
			if(item.index == menuList.itemCount - 1) {
				if(selected) {
					g1.setFrame(0);
					g1.setPosition(0 + item.x, item.getY()
							+ item.height);
					g1
							.paint(g);
					if(state == STATE_OPTIONS) {
						// Inverted for the same reason: the neighbour drawn below is item 0, whose
						// parity is the opposite of the last item's.
						if(item.index % 2 == 1)
							paintArrow(g,
									0 + item.x + item.width,
									item.getY()
											+ item.height,
									Flags.soundEnabled);
						else
							paintArrow(g,
									0 + item.x + item.width,
									item.getY()
											+ item.height,
									Flags.vibrationEnabled);
					}
				}
			}
			
			// Each entry has two frames, normal then selected; for example, index 2 selected uses
			// frame 5.
			g1.setFrame((item.index << 1)
					+ (selected ? 1 : 0));
			g1.setPosition(0 + item.x, item.getY());
			g1.paint(g);
			if(state == STATE_OPTIONS) {
				// Even options entries show the sound switch and odd ones vibration, matching the
				// toggles in activateMenuItem.
				if(item.index % 2 == 0)
					paintArrow(g, 0 + item.x + item.width,
							item.getY(), Flags.soundEnabled);
				else
					paintArrow(g, 0 + item.x + item.width,
							item.getY(), Flags.vibrationEnabled);

			}
		}
	}

	/**
	 * Uses switchIcon frame 0 when the flag is true and frame 1 when it is false.
	 */
	private static void paintArrow(Graphics2 g, int xx, int yy,
			boolean rotate180) {
		GameResources.switchIcon.setFrame(rotate180 ? 0 : 1);
		GameResources.switchIcon.setPosition(xx, yy);
		GameResources.switchIcon.paint(g);

	}

	/**
	 * Stars needed to open an act, by list index: 40 for index 1, 100 for index 2 and 0 for any
	 * other index, so index 0 is always open.
	 */
	private static int getRequiredStars(int act) {
		if(act == 1)
			return 40;
		if(act == 2)
			return 100;

		return 0;
	}

	/**
	 * An act is locked while the total is below its threshold; for example, 45 total stars open
	 * index 1 but not index 2.
	 */
	private boolean isLocked(int gameSet) {
		if(Flags.totalStars < getRequiredStars(gameSet))
			return true;
		return false;
	}

	/**
	 * Level index 0 is never locked. Any other index is locked while the level before it has no
	 * stars; for example, index 3 reads levelStars[selectedAct - 1][2]. selectedAct must be 1 or
	 * more.
	 */
	private static boolean isLevelCleared(int level) {
		if(level == 0)
			return false;
		if(Flags.levelStars[GameResources.selectedAct - 1][level - 1] <= 0)
			return true;
		return false;
	}

	/**
	 * Keys are ignored during a transition. States that leave set nextState4 and call leave; the
	 * others pass the key to the list and repaint.
	 */
	public final void keyPressed(KeyEvent input) {
		if(ScreenScrollable2.transitionState != 0)
			return;
		System.out.println("ScreenMenu.keyPressed: " + input.keyCode + ", " + input.gameAction);

		switch (state) {
		case STATE_MAIN_MENU:
		case STATE_OPTIONS: {
			if (state == STATE_OPTIONS) {
				if (input.keyCode == GameAction.FIRE) {
					// FIRE keeps the toggled options by saving them. BACK reloads the saved flags,
					// discarding the toggles, and brings the music back in line with the restored
					// sound flag.
					Flags.save();
					nextState4 = STATE_MAIN_MENU;
					ScreenScrollable2.leave(this);
					return;
				}

				if (input.keyCode == GameAction.BACK) {
					Flags.load();
					if(Flags.soundEnabled) {
						if (!ResourceManager.isMusicPlaying())
							ResourceManager.playMusic();
					} else if (ResourceManager.isMusicPlaying()) {
						ResourceManager.stopMusic();
					}

					nextState4 = STATE_MAIN_MENU;
					ScreenScrollable2.leave(this);
					return;
				}
			}
			menuList.handleKey(input);
			((GameCanvas2) app).repaint();
			return;
		}
		case STATE_ABOUT:
		case STATE_SELECT_ACT:
		case STATE_QUIT: {
			// On the quit prompt FIRE exits; in the other states of this group, FIRE goes to the
			// list.
			if (state == STATE_QUIT && input.keyCode == GameAction.FIRE) {
				GameCanvas2.getInstance().exitGame();
				return;
			}
			if (input.keyCode == GameAction.BACK) {
				nextState4 = STATE_MAIN_MENU;
				ScreenScrollable2.leave(this);
				return;
			}

			menuList.handleKey(input);
			((GameCanvas2) app).repaint();
			return;
		}
		// Only BACK is handled here; help scrolling is polled in update.
		case STATE_HELP: {
			if(input.keyCode == GameAction.BACK) {
				nextState4 = STATE_MAIN_MENU;
				ScreenScrollable2.leave(this);
				return;
			}
			break ;
		}
		case STATE_SELECT_LEVEL: {
			// BACK from the level grid goes to act selection, not to the main menu.
			if (input.keyCode == GameAction.BACK) {
				nextState4 = STATE_SELECT_ACT;
				ScreenScrollable2.leave(this);
				return;
			}
			menuList.handleKey(input);
			((GameCanvas2) app).repaint();
			return;
		}
		case STATE_SOUND_PROMPT: {
			// Several key and action codes confirm the prompt. Confirming enables sound and BACK
			// turns it off; both go to the main menu without saving Flags here.
			if (input.keyCode == GameAction.FIRE || input.gameAction == 8 || input.keyCode == 53
					|| input.keyCode == 100) {
				Flags.soundEnabled = true;
				ResourceManager.enableSound();
				nextState4 = STATE_MAIN_MENU;
				ScreenScrollable2.leave(this);
				return;
			} else if (input.keyCode == GameAction.BACK) {
				Flags.soundEnabled = false;
				nextState4 = STATE_MAIN_MENU;
				ScreenScrollable2.leave(this);
				return;
			}
			break;
		}
		}
	}

	public final void keyReleased(KeyEvent input) {
	}

	public final void activateMenuItem(int item) {
		Log.enter(100, "ScreenMenu", "activateMenuItem(" + item
				+ ")");
		switch (state) {
		case STATE_MAIN_MENU: {
			Log.enter(100, "ScreenMenu", "activateMainMenuItem("
					+ item + ")");

			// Index 0 opens act selection and the rest go by the stored ids; an index that matches
			// none only logs.
			if (item == 0) {
				nextState4 = STATE_SELECT_ACT;
				ScreenScrollable2.leave(this);
			} else if (item == optionsItemId) {
				nextState4 = STATE_HELP;
				ScreenScrollable2.leave(this);
			} else if (item == aboutItemId) {
				nextState4 = STATE_OPTIONS;
				ScreenScrollable2.leave(this);
			} else if (item == quitItemId) {
					nextState4 = STATE_ABOUT;
					ScreenScrollable2.leave(this);
			} else if(item == creditsItemId) {
					nextState4 = STATE_QUIT ;
					ScreenScrollable2.leave(this) ;
			} else {
				Log.exit(100, "ScreenMenu", "activateMainMenuItem()");
			}
			break;
		}
		case STATE_OPTIONS: {
			Log.enter(100, "ScreenMenu",
					"activateOptionsMenuItem(" + item + ")");
			// Even indices toggle sound and start or stop the music at once; odd indices toggle
			// vibration. Nothing is saved until FIRE is pressed in keyPressed.
			switch (item % 2) {
			case 0: {
					Flags.soundEnabled = !Flags.soundEnabled;
					if(Flags.soundEnabled) {
						ResourceManager.playMusic();
					} else {
						ResourceManager.stopMusic();
					}
					break;
				}
			case 1: {
				Flags.vibrationEnabled = !Flags.vibrationEnabled;
					break ;
				}
			}
			((GameCanvas2) app).repaint();
			Log.exit(100, "ScreenMenu",
					"activateOptionsMenuItem()");
			break;
		}
		case STATE_SELECT_ACT: {
			// A locked act is ignored. An open one stores the 1-based act number, resets the level
			// to 1 and leaves for the grid.
			if (!isLocked(item)) {
				nextState4 = STATE_SELECT_LEVEL;
				GameResources.selectedAct = item + 1;
				GameResources.selectedLevel = 1;
				ScreenScrollable2.leave(this);
			}
			break;
		}
		case STATE_SELECT_LEVEL: {
			// On an open level the game screen replaces this one directly, without a transition.
			// state becomes STATE_IN_GAME, which none of this class's state branches handle.
			if (!isLevelCleared(item)) {
				GameResources.selectedLevel = item + 1;
				MyApplication.currentScreen = MyApplication.gameScreen = new GameScreen() ;
				MyApplication.menuScreen = null ;
				GameResources.freeMenuResources();
				state = STATE_IN_GAME;

			}
			break;
		}
		}
		Log.exit(100, "ScreenMenu", "activateMenuItem()");
	}

	/**
	 * Taps are ignored during a transition. Softkey taps press FIRE or BACK on the input actions
	 * instead of acting directly, and the repaint at the end runs only for branches that break.
	 */
	public final void pointerPressed(int mouseX, int mouseY) {
		if(ScreenScrollable2.transitionState != 0) return ;
		GameAction gameAction = GameCanvas2.getInstance().getInput().getActions();
		switch (state) {
		case STATE_MAIN_MENU:
		case STATE_OPTIONS: {
			if (state == STATE_OPTIONS) {
				if (GameResources.hitsLeftSoftkey(mouseX, mouseY)) {
					((GameCanvas2) app).getInput().getActions().press(GameAction.FIRE);
					return;
				}

				if (GameResources.hitsRightSoftkey(mouseX, mouseY)) {
					((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
					return;
				}

			}

			// A tap inside item 0's bounds, or on the left softkey, activates the currently
			// selected entry rather than the one under the pointer.
			if (menuList.getItem(0).contains(mouseX, mouseY)) {
				activateMenuItem(menuList.getSelectedIndex());
				return ;
			}
			if (GameResources.hitsLeftSoftkey(mouseX, mouseY)) {
				activateMenuItem(menuList.getSelectedIndex());
				return ;
			}

			// taps near the scroll arrows
			int arrowWidth = GameResources.scrollArrow.getWidth() << 1; 
			if(Math.abs(mouseX - GameResources.scrollArrowX) > arrowWidth) return ;
			int arrowHeight = GameResources.scrollArrow.getHeight() / 2;

			if (mouseY >= GameResources.scrollUpY - arrowHeight
					&& mouseY <= GameResources.scrollUpY + arrowHeight * 3) {
				menuList.scrollUp();
				return ;
			}
			if (mouseY >= GameResources.scrollDownY - arrowHeight
					&& mouseY <= GameResources.scrollDownY + arrowHeight * 3) {
				menuList.scrollDown();
				return ;
			}
			break ;
		}

		case STATE_ABOUT:
		case STATE_SELECT_ACT:
		case STATE_QUIT: {
			if (GameResources.hitsLeftSoftkey(mouseX, mouseY)) {
				((GameCanvas2) app).getInput().getActions().press(GameAction.FIRE);
				return;
			}

			if (GameResources.hitsRightSoftkey(mouseX, mouseY)) {
				((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
				return;
			}
			// Other taps go to the list's own hit testing.
			menuList.handlePress(mouseX, mouseY);
			break;
		}
		case STATE_HELP: {
			if(state == STATE_SOUND_PROMPT) {
				if (GameResources.hitsLeftSoftkey(mouseX, mouseY)) {
					gameAction.press(GameAction.FIRE);
					return;
				}
			} else {
				// lay the instructions out again once a pointer has been used
				if(!fromLoading && MyApplication.pointerUsed) {
					loadDefaultLevel();
					return ;
				}
			}

			if (GameResources.hitsRightSoftkey(mouseX, mouseY)) {
				nextState4 = STATE_MAIN_MENU;
				ScreenScrollable2.leave(this);
				return ;
			}

			// taps near the scroll arrows
			int arrowWidth = GameResources.scrollArrow.getWidth() << 1; 
			if(Math.abs(mouseX - GameResources.scrollArrowX) > arrowWidth) return ;
			int arrowHeight = GameResources.scrollArrow.getHeight() / 2;

			if (mouseY >= GameResources.scrollUpY - arrowHeight
					&& mouseY <= GameResources.scrollUpY + arrowHeight * 3) {
				// Pressing 50 or 56 makes update scroll the text on its next run.
				gameAction.press(50);
				((GameCanvas2) app).repaint() ;
				return ;
			}
			if (mouseY >= GameResources.scrollDownY - arrowHeight
					&& mouseY <= GameResources.scrollDownY + arrowHeight * 3) {
				gameAction.press(56);
				((GameCanvas2) app).repaint() ;
				return ;
			}
			break ;
		}
		case STATE_SELECT_LEVEL: {
			if (GameResources.hitsRightSoftkey(mouseX, mouseY)) {
				((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
				return;
			}
			menuList.handlePress(mouseX, mouseY);
			break;
		}
		}

		((GameCanvas2) app).repaint();
	}

	/**
	 * Enables FIRE, BACK and four numeric actions on the GameAction instance; 50 and 56 are the
	 * codes that update polls in help.
	 */
	public final void registerKeys() {
		GameAction.getInstance().enable(GameAction.FIRE);
		GameAction.getInstance().enable(GameAction.BACK);
		GameAction.getInstance().enable(50);
		GameAction.getInstance().enable(52);
		GameAction.getInstance().enable(54);
		GameAction.getInstance().enable(56);
	}

	/**
	 * Music stops on pause, and onResume starts it again.
	 */
	public final void onPause() {
		ResourceManager.stopMusic();
	}

	public final void onResume() {
		ResourceManager.playMusic();
	}

	/**
	 * Rebuilds the current state's list in place with the same builders calculateResolutionVars2
	 * uses, but without restoring the main-menu selection. The loading, help and in-game states
	 * are left unchanged.
	 */
	public final void rebuildLayout() {
		switch (state) {
		case STATE_MAIN_MENU: {
			releaseMenuResources2();
			return;
		}
		case STATE_OPTIONS:
			loadCommonGameResources2();
			return;
		case STATE_ABOUT: {
			releaseCommonGameResources();
			return;
		}
		case STATE_SELECT_ACT: {
			releaseGameSetResources2();
			return;
		}
		case STATE_SELECT_LEVEL: {
			loadGameSetResources2_levels();
			return;
		}
		case STATE_QUIT: {
			loadGameSetResources2();
			break;
		}
		}

	}

	/**
	 * State ids. nextState4 starts at 0, which is STATE_IN_GAME, until a transition target is
	 * stored.
	 */
	private static final int STATE_IN_GAME = 0;
	private static final int STATE_LOADING_RESOURCES = 1;
	private static final int STATE_MAIN_MENU = 2;
	private static final int STATE_OPTIONS = 3;
	private static final int STATE_ABOUT = 4;
	private static final int STATE_HELP = 5;
	private static final int STATE_SELECT_ACT = 7;
	private static final int STATE_SELECT_LEVEL = 8;
	private static final int STATE_QUIT = 9;
	private static final int STATE_SOUND_PROMPT = 10;
	private int menuNumberFont;
}
