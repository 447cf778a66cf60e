/*
 * Runs the game's whole menu front end as one state machine over integer codes: loading, main
 * menu, options, about, instructions, act selection, level selection, quit prompt and a sound
 * prompt. The first update loads resources and picks the first screen, then each init method
 * rebuilds the shared MenuList with positioned Listener items for one screen. Key, pointer and
 * activation handlers only record a target in nextState4 and call GameScreen2.leave; the switch
 * happens when calculateResolutionVars2 copies it into state and runs the matching init method.
 * Painting goes through paint for each screen and through paintItem, which MenuList calls back for
 * every item.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.log.Log;
import app.screen.Graphics2;
import simple.sprite.AnimatedImage;
import simple.sprite.Animator;

/**
 * A single object serves as the Screen, the MenuItem painter and the MenuListener, so the MenuList
 * singleton calls back into it for key handling, selection and item drawing.
 */
public final class ScreenMenu2 implements Screen, ScreenMenu3, MenuItem, MenuListener
{

    /**
     * Static, so it outlives any one menu instance; only the very first loading pass skips the
     * loading indicator.
     */
    private static boolean firstLoad = true;

    /**
     * Target screen code for the next switch; nothing reads it until calculateResolutionVars2
     * runs.
     */
    private int nextState4;

    /**
     * Main-menu ids are the positions the items were added in (0..4), because activateMenuItem
     * compares them with MenuList's selected index.
     */
    private int optionsItemId;
    private int aboutItemId;
    private int quitItemId;
    private int creditsItemId;
    private int menuNumberFont;

    /**
     * Codes used here: 1 loading, 2 main menu, 3 options, 4 about, 5 instructions, 7 acts, 8
     * levels, 9 quit prompt, 10 sound prompt, 0 after a level has been started.
     */
    private int state;
    private int levelGridBottom = 0;
    /**
     * Milliseconds left on the blinking act-unlock notice; update sets it to 3000, and each paint
     * of a later act button subtracts 33, so two act buttons use it up about twice as fast.
     */
    private int messageDelay;
    /**
     * Pixel height of the wrapped about or quit text, used in paintItem as a lower bound for that
     * panel's frame height.
     */
    private int textHeight;

    private MyApplication app = null;
    private MenuList menuList = null;
    /**
     * Top of the last level row, taken from the grid layout; paintItem adds half a panel to it to
     * size the level panel.
     */
    private int pendingOffset = 0;
    /**
     * Touch mode as it was when the instructions screen was built; pointerPressed compares it with
     * the current value.
     */
    private boolean fromLoading = false;

    /**
     * Read only by the loading step: a saved game skips the main menu and opens the act or the
     * level list.
     */
    public boolean hasSavedGame;
    public boolean actSelectionPending;

    public ScreenMenu2()
    {
        Log.enter(0, "ScreenMenu", "ScreenMenu()");
        app = MyApplication.getApp();
        hasSavedGame = false;
        actSelectionPending = false;
        // Starting in 1 makes the first update call run the resource loading branch.
        state = 1;

        Log.leave(0, "ScreenMenu", "ScreenMenu()");
    }

    /**
     * Switches to the pending screen and rebuilds its items. When returning to the main menu,
     * focus goes back to the button that opened the screen being left: from options (3) item 2,
     * from about (4) item 3, from instructions (5) item 1, which match the transitions set in
     * activateMenuItem.
     */
    public final void calculateResolutionVars2()
    {
        int prevState = state;
        state = nextState4;
        switch (state)
        {
            case 2:
                initMainMenu();
                switch (prevState)
                {
                    case 3:
                        menuList.setSelectedIndex(aboutItemId);
                        break;

                    case 4:
                        menuList.setSelectedIndex(quitItemId);
                        break;

                    case 5:
                        menuList.setSelectedIndex(optionsItemId);
                        break;
                }
                break;

            case 3:
                initOptionsMenu();
                break;

            case 4:
                initAboutScreen();
                break;

            case 9:
                initQuitScreen();
                break;

            case 7:
                initActMenu();
                break;

            case 8:
                initLevelMenu();
                break;

            case 5:
                initInstructionsScreen();
                break;
        }
    }

    /**
     * Loading runs once per pass through state 1 and ends by choosing a real screen. The
     * instructions screen scrolls here, while each other state just advances GameScreen2 and
     * repaints.
     */
    public final void update(long delta)
    {
        switch (state)
        {
            case 1:
            {
                Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");
                // Shows the indicator on every load except the first, and repaints at once so it
                // is on screen before the blocking load.
                MyApplication.showLoading = !firstLoad;
                if (MyApplication.showLoading)
                {
                    GameCanvas2.getInstance().repaint();
                }
                firstLoad = false;
                // Resources must be loaded before any init method, since each one sizes and places
                // buttons from the loaded sprites.
                Resources.load();
                menuList = MenuList.getInstance();
                menuList.setSelectListener(this);
                menuList.setKeyListener(this);
                TextManager.load(TextManager.language);

                // With a saved game, actSelectionPending picks the act list over the level list
                // for the current act.
                if (hasSavedGame)
                {
                    if (actSelectionPending)
                    {
                        initActMenu();
                        state = 7;
                    }
                    else
                    {
                        initLevelMenu();
                        state = 8;
                    }
                }
                else
                {
                    initMainMenu();
                    state = 2;
                }

                MyApplication.showLoading = false;

                app.repaint();
                messageDelay = 0;
                // Each threshold starts the notice only once: for example, with 30 stars already
                // shown and 45 earned, the 40 star threshold is crossed, so shownStars becomes 45,
                // is saved, and the act-2 button blinks for 3000 ms. With 45 shown it does not
                // fire again.
                if (Flags.shownStars < getActUnlockStars(1) && Flags.totalStars >= getActUnlockStars(1))
                {
                    Flags.shownStars = Flags.totalStars;
                    Flags.save();
                    messageDelay = 3000;
                }
                if (Flags.shownStars < getActUnlockStars(2) && Flags.totalStars >= getActUnlockStars(2))
                {
                    Flags.shownStars = Flags.totalStars;
                    Flags.save();
                    messageDelay = 3000;
                }
                // Starts the music only when it is not already playing, so coming back from a
                // level does not restart the track.
                if (!Music.isPlaying())
                {
                    Music.play();
                }

                Log.leave(0, "ScreenMenu", "updateModeLoadingRes()");
                break;
            }

            case 5:
            {
                GameAction ga = GameCanvas2.getInstance().getInput().getActions();
                boolean up = ga.isDown(1) || ga.isDown(50);
                boolean down = ga.isDown(6) || ga.isDown(56);
                // Scroll step is one sixtieth of the screen height, for example 320 px gives 5 px
                // for each update the key is held.
                int dy = Resources.screenHeight / 60;
                // Offsets are 0 or negative, with 0 at the top of the text, so scrolling up is
                // capped at 0. The early return skips GameScreen2.update for this tick.
                if (up)
                {
                    Resources.iInstrOffsetY += dy;
                    if (Resources.iInstrOffsetY > 0)
                    {
                        Resources.iInstrOffsetY = 0;
                    }
                    app.repaint();
                    return;
                }
                if (down)
                {
                    // Down scrolling is ignored while iTextSizeY is greater than iTextAreaSizeY.
                    // Otherwise the offset drops by one step and is held at or above iTextSizeY -
                    // iTextAreaSizeY.
                    if (Resources.iTextSizeY - Resources.iTextAreaSizeY > 0)
                    {
                        return;
                    }
                    Resources.iInstrOffsetY -= dy;
                    if (Resources.iInstrOffsetY < Resources.iTextSizeY - Resources.iTextAreaSizeY)
                    {
                        Resources.iInstrOffsetY = Resources.iTextSizeY - Resources.iTextAreaSizeY;
                    }
                    app.repaint();
                    return;
                }
                break;
            }

            default:
                break;
        }
        GameScreen2.update();
        app.repaint();
    }

    /**
     * Stacks five buttons downward, starting from a button centred on the screen. For example,
     * with a 240x320 screen and 120x40 buttons, x is 60 and the items sit at y 140, 180, 220, 260
     * and 300.
     */
    private void initMainMenu()
    {
        menuList.clear();
        int iButtonWidth = Resources.menuButtonSprite.getWidth();
        int iButtonHeight = Resources.menuButtonSprite.getHeight();
        int iX = (Resources.screenWidth - iButtonWidth) / 2;
        int iY = (Resources.screenHeight - iButtonHeight) / 2;
        menuList.addItem(new Listener("ID_PLAY", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        menuNumberFont = 0;
        menuList.addItem(new Listener("ID_INSTRUCTIONS", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        // These ids follow addItem order, counting from 0.
        optionsItemId = 1;
        menuList.addItem(new Listener("ID_OPTIONS", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        aboutItemId = 2;
        menuList.addItem(new Listener("ID_ABOUT", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        quitItemId = 3;
        menuList.addItem(new Listener("ID_QUIT", iX, iY, iButtonWidth, iButtonHeight));
        creditsItemId = 4;
        GameScreen2.enter(this);
    }

    /**
     * Four unlabeled items. paintItem draws them with the option sprite, and activateMenuItem
     * alternates them between the sound toggle (even index) and the vibration toggle (odd index).
     */
    private void initOptionsMenu()
    {
        menuList.clear();
        int iButtonWidth = Resources.menuButtonSprite.getWidth();
        int iButtonHeight = Resources.menuButtonSprite.getHeight();
        int iX = (Resources.screenWidth - iButtonWidth) / 2;
        int iY = (Resources.screenHeight - iButtonHeight) / 2;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        GameScreen2.enter(this);
    }

    /**
     * One hidden item holds the single button half a button above centre. The text is wrapped to
     * the panel width minus half the panel height, and its measured height is stored for the frame
     * sizing in paintItem.
     */
    private void initAboutScreen()
    {
        menuList.clear();
        menuList.itemsVisible = false;
        int iButtonWidth = Resources.menuButtonSprite.getWidth();
        int iButtonHeight = Resources.menuButtonSprite.getHeight();
        int iX = (Resources.screenWidth - iButtonWidth) / 2;
        // Half a button above centre leaves room for the text panel around it.
        int iY = (Resources.screenHeight - iButtonHeight) / 2 - iButtonHeight / 2;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        Resources.setText(TextManager.getAboutText(), Resources.panelSprite.getWidth() - Resources.panelSprite.getHeight() / 2);
        Resources.iInstrOffsetY = 0;
        textHeight = Resources.getTextHeight();
        GameScreen2.enter(this);
    }

    private void initQuitScreen()
    {
        menuList.clear();
        menuList.itemsVisible = false;
        int iButtonWidth = Resources.menuButtonSprite.getWidth();
        int iButtonHeight = Resources.menuButtonSprite.getHeight();
        int iX = (Resources.screenWidth - iButtonWidth) / 2;
        int iY = (Resources.screenHeight - iButtonHeight) / 2 - iButtonHeight / 4;
        menuList.addItem(new Listener("", iX, iY, iButtonWidth, iButtonHeight));
        // Same layout as the about screen, with the button a quarter button above centre and text
        // entry 18 as the message.
        Resources.setText(TextManager.getText(18), Resources.panelSprite.getWidth() - Resources.panelSprite.getHeight() / 2);
        Resources.iInstrOffsetY = 0;
        textHeight = Resources.getTextHeight();
        GameScreen2.enter(this);
    }

    /**
     * Three act buttons stacked with one font line of spacing. That space holds the "ACT n"
     * caption and star count drawn above each button in paintItem.
     */
    private void initActMenu()
    {
        menuList.clear();
        menuList.setCapacity(16);
        menuList.gridMode = true;
        int iSpacing = TextManager.mainFont.getLineHeight();
        int iButtonWidth = Resources.actSprite.getWidth();
        int iButtonHeight = Resources.actSprite.getHeight();
        int iX = (Resources.screenWidth - iButtonWidth) / 2;
        // The first button starts one button height above the centred position, so the
        // three-button column stays roughly centred.
        int iY = (Resources.screenHeight - iButtonHeight) / 2 - iButtonHeight;
        menuList.addItem(new Listener("ACT1", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight + iSpacing;
        menuList.addItem(new Listener("ACT2", iX, iY, iButtonWidth, iButtonHeight));
        iY += iButtonHeight + iSpacing;
        menuList.addItem(new Listener("ACT3", iX, iY, iButtonWidth, iButtonHeight));
        // currentAct counts from 1 while items count from 0.
        menuList.setSelectedIndex(Resources.currentAct - 1);
        GameScreen2.enter(this);
    }

    /**
     * Builds 20 level buttons in 4 columns by 5 rows, labelled "1" to "20" in row order, so item
     * index n is level n+1.
     */
    private void initLevelMenu()
    {
        menuList.clear();
        menuList.setCapacity(20);
        menuList.columns = 4;
        menuList.gridMode = true;
        int iButtonWidth = Resources.levelSprite.getWidth();
        int iButtonHeight = Resources.levelSprite.getHeight();
        int iRows = 5;
        int iColumns = 4;
        int iX = (Resources.screenWidth - iButtonWidth * iColumns) / 2;
        // Subtracting -4 adds 4. For example, with a 240x320 screen and 50x40 buttons, x starts at
        // 20 and y at (320 - 200 + 4) / 2 = 62.
        int iY = (Resources.screenHeight - iRows * iButtonHeight - -4) / 2;
        int firstX = iX;
        int index = 1;
        for (int row = 0; row < iRows; row++)
        {
            for (int column = 0; column < iColumns; column++)
            {
                menuList.addItem(new Listener((new StringBuffer()).append("").append(index).toString(), iX, iY, iButtonWidth, iButtonHeight));
                iX += iButtonWidth;
                index++;
            }

            iX = firstX;
            // Rows advance by one pixel less than the button height, so adjacent rows overlap by
            // one pixel. With 40 px buttons the rows sit at 62, 101, 140, 179 and 218.
            iY += iButtonHeight - 1;
        }

        // With the example above, iY ends at 257 after five rows, giving 217, the top of the last
        // row.
        pendingOffset = iY - Resources.levelSprite.getHeight();
        menuList.setSelectedIndex(Resources.currentLevel - 1);
        GameScreen2.enter(this);
    }

    /**
     * Uses one zero-size hidden item, so MenuList still calls paintItem for the frame while
     * scrolling is handled by update and pointerPressed.
     */
    private void initInstructionsScreen()
    {
        menuList.clear();
        menuList.addItem(new Listener("DUMMY", 0, 0, 0, 0));
        menuList.itemsVisible = false;
        // Records touch mode now, so a later switch into touch mode can be detected in
        // pointerPressed.
        fromLoading = MyApplication.touchMode;
        Resources.setText(TextManager.getInstructionsText(), Resources.panelSprite.getWidth() - Resources.panelSprite.getHeight() / 2);
        Resources.iInstrOffsetY = 0;
        GameScreen2.enter(this);
    }

    /**
     * Each screen draws the background and the list, then its own text, header and soft keys.
     * State 0 and state 1 draw nothing here.
     */
    public final void paint(Graphics2 g)
    {
        switch (state)
        {
            case 2:
                drawScene(g);
                menuList.paint(g);
                return;

            case 3:
                drawScene(g);
                menuList.paint(g);
                Resources.drawSoftKeys(g, 2);
                return;

            case 4:
            {
                drawScene(g);
                menuList.paint(g);
                int iTextY = Resources.scrollArrowSprite.getHeight() + Resources.panelSprite.getHeight() / 4;
                int iTextTop = Resources.iTextAreaY + iTextY;
                // Ties the text offset to the distance between the button's bottom and the top of
                // the text area, which lies below one scroll arrow and a quarter panel, so the
                // text position follows the single button.
                Resources.iInstrOffsetY = menuList.getItem(0).getBottom() - iTextTop;
                System.out.println((new StringBuffer()).append("Resources.iInstrOffsetY : ").append(Resources.iInstrOffsetY).toString());
                Resources.drawText(g, true);
                Resources.drawSoftKeys(g, 2);
                return;
            }

            case 5:
            {
                drawScene(g);
                menuList.paint(g);
                Resources.drawText(g, false);
                Resources.drawSoftKeys(g, 2);
                return;
            }

            case 7:
                drawScene(g);
                menuList.paint(g);
                Resources.drawHeader(g, 0);
                Resources.drawSoftKeys(g, 2);
                return;

            case 8:
                drawScene(g);
                menuList.paint(g);
                Resources.drawHeader(g, 0);
                Resources.drawSoftKeys(g, 2);
                return;

            case 9:
            {
                drawScene(g);
                menuList.paint(g);
                int iTextY = Resources.scrollArrowSprite.getHeight() + Resources.panelSprite.getHeight() / 4;
                int iTextTop = Resources.iTextAreaY + iTextY;
                Resources.iInstrOffsetY = menuList.getItem(0).getBottom() - iTextTop;
                Resources.drawText(g, true);
                Resources.drawHeader(g, 0);
                Resources.drawSoftKeys(g, 2);
                return;
            }

            // The sound prompt draws its header and soft keys before the list, and draws its text
            // only once the transition has finished (phase 0).
            case 10:
                drawScene(g);
                Resources.drawHeader(g, 0);
                Resources.drawSoftKeys(g, 1);
                menuList.paint(g);
                if (GameScreen2.phase == 0)
                {
                    Resources.drawText(g, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fills with a solid colour first, so any area the background image leaves uncovered is not
     * left with old pixels.
     */
    private static void drawScene(Graphics2 g)
    {
        g.setColor(0x110c01);
        g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
        Resources.fillImage(g, Resources.background, 0, 0, Resources.screenWidth, Resources.screenHeight);
    }

    /**
     * Called for each visible item. Index 0 also draws the panel frame for the whole screen, so
     * the frame is drawn once per paint. While a transition runs (phase not 0), the frame height
     * is interpolated over height - 2 and offset by 2.
     */
    public final void paintItem(Graphics2 g, Listener item, boolean focused)
    {
        Listener l = item;
        if (state == 10)
        {
            if (l.index == 0)
            {
                // With a 60 px panel on a 320 px screen: 320 - 120 = 200, which passes the lower
                // bound of 150, then the upper bound cuts it to 60.
                int height = Resources.screenHeight - (Resources.panelSprite.getHeight() << 1);
                if (height < Resources.panelSprite.getHeight() / 2 * 5)
                {
                    height = Resources.panelSprite.getHeight() / 2 * 5;
                }
                if (height > Resources.panelSprite.getHeight() + 0)
                {
                    height = Resources.panelSprite.getHeight() + 0;
                }
                int y = height;
                if (GameScreen2.phase != 0)
                {
                    y = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, height - 2);
                }
                Resources.drawFrame(g, y, GameScreen2.phase != 0, false, false, false, false, false);
            }
            return;
        }
        // Act buttons: a highlight border when focused, the act sprite, then either the lock
        // overlay or a caption with star totals above the button.
        if (state == 7)
        {
            if (l.index == 0)
            {
                int height = Resources.screenHeight - Resources.panelSprite.getHeight();
                int y = height;
                if (GameScreen2.phase != 0)
                {
                    y = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, height - 2);
                }
                Resources.drawFrame(g, y, GameScreen2.phase != 0, false, false, false, true, true);
            }
            if (focused && GameScreen2.phase == 0)
            {
                // Fills the button rectangle and clips the sprite to a rectangle 2 px smaller,
                // leaving a 2 px coloured border around the focused act. It is skipped during
                // transitions.
                g.save();
                g.setColor(0xff96);
                g.fillRect(0 + l.x, l.getY(), l.width, l.height);
                g.setClip(0 + l.x + 2, l.getY() + 2, l.width - 4, l.height - 4);
            }
            // The act sprite holds one frame per act, chosen by the item index.
            Resources.actSprite.setFrame(l.index);
            Resources.actSprite.setPosition(0 + l.x, l.getY());
            Resources.actSprite.paint(g);
            if (focused && GameScreen2.phase == 0)
            {
                g.restore();
            }
            // locked acts, and all later acts while the unlock message runs, show a blinking lock overlay
            if (l.index > 0 && (isActLocked(l.index) || messageDelay > 0))
            {
                // Each paint of each later act uses up 33 ms of the notice, about one frame's
                // time.
                messageDelay -= 33;
                // Unlocked acts under the notice are drawn for 3 out of every 6 frames, which
                // makes them blink, while locked acts show the overlay all the time.
                if (GameCanvas2.getFrameCount() % 6L < 3L || isActLocked(l.index))
                {
                    Resources.fillImage(g, Resources.shade, 0 + l.x, l.getY(), l.width, l.height);
                    Resources.lockIcon.draw(g, 0 + l.x + l.width - Resources.lockIcon.width() - 2, l.getY() + l.height - Resources.lockIcon.height() - 2);
                    Resources.textBuffer.setLength(0);
                    Resources.textBuffer.append(" ");
                    Resources.textBuffer.append(getActUnlockStars(l.index));
                    Resources.textBuffer.append(" ");
                    int width = TextManager.getTextWidth(Resources.textBuffer.toString());
                    // Lays out right to left from the bottom right corner, inset 2 px: the lock
                    // icon, then the " N " star requirement, then the star icon, each centred
                    // against the lock icon's height.
                    int textX = 0 + l.x + l.width - Resources.lockIcon.width() - 2 - width;
                    int textY = l.getY() + l.height - Resources.lockIcon.height() + (Resources.lockIcon.height() - TextManager.getFontHeight()) / 2 - 2;
                    TextManager.drawText(g, textX, textY, Resources.textBuffer.toString());
                    Resources.starIcon.draw(g, (0 + l.x + l.width - Resources.lockIcon.width() - 2 - width) - Resources.starIcon.width(), l.getY() + l.height - Resources.lockIcon.height() + (Resources.lockIcon.height() - Resources.starIcon.height()) / 2 - 2);
                }
                // Once the notice has run out for an unlocked act, one more repaint clears the
                // overlay.
                if (!isActLocked(l.index) && messageDelay <= 0)
                {
                    app.repaint();
                }
                return;
            }
            // Reached only for act 0, or for unlocked acts after the notice has ended.
            Resources.textBuffer.setLength(0);
            Resources.textBuffer.append("ACT ");
            Resources.textBuffer.append(l.index + 1);
            TextManager.drawText(g, 0 + l.x, l.getY() - TextManager.getFontHeight(), Resources.textBuffer.toString());
            short stars = Flags.actStars[l.index];
            Resources.textBuffer.setLength(0);
            Resources.textBuffer.append(" ");
            Resources.textBuffer.append(stars);
            Resources.textBuffer.append(" | ");
            // The maximum shown is three stars for each entry in the first row of Flags.levels.
            Resources.textBuffer.append(Flags.levels[0].length * 3);
            int width = TextManager.getTextWidth(Resources.textBuffer.toString());
            TextManager.drawText(g, 0 + l.x + l.width - width, l.getY() - TextManager.getFontHeight(), Resources.textBuffer.toString());
            // Half the height difference between icon and font, used to centre the star icon on
            // the caption line.
            int iGap = (Resources.starIcon.height() - TextManager.getFontHeight()) / 2;
            Resources.starIcon.draw(g, ((0 + l.x) + l.width) - width - Resources.starIcon.width(), (l.getY() - TextManager.getFontHeight()) - iGap);
            return;
        }
        if (state == 8)
        {
            boolean selected = focused;
            if (l.index == 0)
            {
                int t = pendingOffset + Resources.panelSprite.getHeight() / 2;
                int t1 = t;
                if (GameScreen2.phase != 0)
                {
                    t1 = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, t - 2);
                }
                Resources.drawFrame(g, t1, GameScreen2.phase != 0, false, false, false, true, true);
            }
            boolean locked = isLevelLocked(l.index);
            // Frame 0 marks the selected level even when it is locked. Otherwise frame 2 is locked
            // and frame 1 is open.
            Resources.levelSprite.setFrame(selected ? 0 : locked ? 2 : 1);
            Resources.levelSprite.setPosition(0 + l.x, l.getY());
            Resources.levelSprite.paint(g);
            if (locked)
            {
                // Locked levels show only a centred lock, with no number and no stars.
                Resources.lockIcon.draw(g, 0 + l.x + (l.width - Resources.lockIcon.width()) / 2, l.getY() + (l.height - Resources.lockIcon.height()) / 2);
                return;
            }
            int width = TextManager.getNumberWidth(l.text);
            int x = (l.width - width) / 2;
            TextManager.drawNumber(g, 0 + l.x + x, l.getY() + TextManager.numberFont.getLineHeight() / 2, l.text);
            short stars = Flags.levelStars[Resources.currentAct - 1][l.index];
            // Centres the row of earned stars. For example, a 50 px button with three 12 px stars
            // starts at 7, so the stars sit at 7, 19 and 31, two star heights above the bottom.
            int iXPos = (l.width - stars * Resources.starIcon.width()) / 2;
            for (int i = 0; i < stars; i++)
            {
                Resources.starIcon.draw(g, 0 + l.x + iXPos, l.getY() + l.height - (Resources.starIcon.height() << 1));
                iXPos += Resources.starIcon.width();
            }
            return;
        }
        if (state == 5)
        {
            if (l.index == 0)
            {
                // Instructions frame: the up arrow shows when the text has been scrolled (offset
                // below 0), and the down arrow's flag compares the offset with the frame height
                // minus the text area size.
                int j = Resources.screenHeight - Resources.panelSprite.getHeight();
                int i = j;
                if (GameScreen2.phase != 0)
                {
                    i = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, j - 2);
                }
                boolean flag = Resources.iInstrOffsetY < 0;
                boolean flag1 = Resources.iInstrOffsetY > j - Resources.iTextAreaSizeY;
                Resources.drawFrame(g, i, GameScreen2.phase != 0, false, flag, flag1, true, true);
            }
            int j = Resources.scrollArrowSprite.getHeight() + Resources.panelSprite.getHeight() / 4;
            // Clips to the text area inset by one scroll arrow and a quarter panel at top and
            // bottom, and leaves the clip set when returning.
            g.setClip(0, Resources.iTextAreaY + j, Resources.screenWidth, Resources.iTextSizeY - (j << 1));
            return;
        }
        if (state == 4 || state == 9)
        {
            if (l.index == 0)
            {
                // The frame fills the screen minus two panels, but grows to fit the text, one
                // button and one panel when that is taller.
                int j = Resources.screenHeight - (Resources.panelSprite.getHeight() << 1);
                if (j < textHeight + Resources.menuButtonSprite.getHeight() + Resources.panelSprite.getHeight())
                {
                    j = textHeight + Resources.menuButtonSprite.getHeight() + Resources.panelSprite.getHeight();
                }
                int k = j;
                if (GameScreen2.phase != 0)
                {
                    k = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, j - 2);
                }
                Resources.drawFrame(g, k, GameScreen2.phase != 0, false, false, false, true, true);
            }
            int i = Resources.panelSprite.getHeight() / 3;
            g.setClip(0, Resources.iTextAreaY + i, Resources.screenWidth, Resources.iTextSizeY - (i << 1));
            AnimatedImage sprite = Resources.menuButtonSprite;
            Animator animator = sprite;
            // A fixed frame of the shared button sprite: 9 for the quit prompt, 7 for the about
            // screen.
            sprite.setFrame(state == 9 ? 9 : 7);
            animator.setPosition(0 + l.x, l.getY());
            animator.paint(g);
            return;
        }
        if (l.index == 0)
        {
            // Main and options menus: a frame at least two and a half panels tall with every arrow
            // flag set, then a vertical carousel scrolled to the selected item.
            int j = Resources.screenHeight - (Resources.panelSprite.getHeight() << 1);
            if (j < Resources.panelSprite.getHeight() / 2 * 5)
            {
                j = Resources.panelSprite.getHeight() / 2 * 5;
            }
            int l1 = j;
            if (GameScreen2.phase != 0)
            {
                l1 = 2 + Tween.interpolate(GameScreen2.time, GameScreen2.duration, j - 2);
            }
            Resources.drawFrame(g, l1, GameScreen2.phase != 0, true, true, true, true, true);
        }
        int i = Resources.scrollArrowSprite.getHeight() + Resources.panelSprite.getHeight() / 4;
        g.setClip(0, Resources.iTextAreaY + i, Resources.screenWidth, Resources.iTextSizeY - (i << 1));
        // scroll between the previously and the currently selected item, wrapping at the list ends
        int target = (Resources.screenHeight - l.height) / 2 - menuList.getItem(menuList.previousIndex).y;
        // Equals the current item's y minus the previous item's y. For example, moving from y 180
        // to y 220 with 40 px items gives 40, a one-step move. Wrapping from the last item (y 300)
        // to the first (y 140) gives -160, which is below -40, so it is replaced by 40 and
        // animates as a single step.
        int distance = target - ((Resources.screenHeight - l.height) / 2 - menuList.getItem(menuList.currentIndex).y);
        if (distance < -l.height)
        {
            distance = l.height;
        }
        if (distance > l.height)
        {
            distance = -l.height;
        }
        // The offset is target - distance plus the interpolated share of distance, which moves the
        // list by one item over MenuList.scrollDuration.
        l.offsetY = target - distance + Tween.interpolate(menuList.scrollTime, MenuList.scrollDuration, distance);
        AnimatedImage sprite = Resources.menuButtonSprite;
        if (state == 3)
        {
            sprite = Resources.optionButtonSprite;
        }
        // When the first item has focus, the last item's unfocused frame is drawn one slot above
        // it, so the list looks circular. Its arrow shows the vibration flag because the last
        // options item has an odd index.
        if (l.index == 0 && focused)
        {
            sprite.setFrame(menuList.itemCount - 1 << 1);
            sprite.setPosition(0 + l.x, l.getY() - l.height);
            sprite.paint(g);
            if (state == 3)
            {
                if (l.index % 2 == 1)
                {
                    drawArrow(g, 0 + l.x + l.width, l.getY() - l.height, Flags.soundOn);
                } else
                {
                    drawArrow(g, 0 + l.x + l.width, l.getY() - l.height, Flags.vibrationOn);
                }
            }
        }
        // Likewise, when the last item has focus, item 0's frame is drawn one slot below it, with
        // the sound flag that item 0 toggles.
        if (l.index == menuList.itemCount - 1 && focused)
        {
            sprite.setFrame(0);
            sprite.setPosition(0 + l.x, l.getY() + l.height);
            sprite.paint(g);
            if (state == 3)
            {
                if (l.index % 2 == 1)
                {
                    drawArrow(g, 0 + l.x + l.width, l.getY() + l.height, Flags.soundOn);
                } else
                {
                    drawArrow(g, 0 + l.x + l.width, l.getY() + l.height, Flags.vibrationOn);
                }
            }
        }
        // The sprite stores two frames per item: 2 x index unfocused and 2 x index + 1 focused.
        sprite.setFrame((l.index << 1) + (focused ? 1 : 0));
        sprite.setPosition(0 + l.x, l.getY());
        sprite.paint(g);
        // Each option button gets an arrow at its right edge showing the state of the flag it
        // toggles.
        if (state == 3)
        {
            if (l.index % 2 == 0)
            {
                drawArrow(g, 0 + l.x + l.width, l.getY(), Flags.soundOn);
            } else
            {
                drawArrow(g, 0 + l.x + l.width, l.getY(), Flags.vibrationOn);
            }
        }
    }

    /**
     * Frame 0 when the flag is set, frame 1 otherwise.
     */
    private static void drawArrow(Graphics2 g, int x, int y, boolean left)
    {
        Resources.arrowSprite.setFrame(left ? 0 : 1);
        Resources.arrowSprite.setPosition(x, y);
        Resources.arrowSprite.paint(g);
    }

    /**
     * Total stars needed to unlock an act by item index: index 1 needs 40, index 2 needs 100, and
     * any other index, including the first act, needs 0.
     */
    private static int getActUnlockStars(int actNumber)
    {
        if (actNumber == 1)
        {
            return 40;
        }
        if (actNumber == 2)
        {
            return 100;
        }
        return 0;
    }

    /**
     * Compares the lifetime star total with the threshold, so act index 0 is never locked.
     */
    private boolean isActLocked(int actNumber)
    {
        if (Flags.totalStars >= getActUnlockStars(actNumber))
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * A level opens once the level before it in the current act has at least one star, and the
     * first level is always open.
     */
    private static boolean isLevelLocked(int levelNumber)
    {
        if (levelNumber == 0)
        {
            return false;
        }
        if (Flags.levelStars[Resources.currentAct - 1][levelNumber - 1] <= 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Keys are ignored while a transition runs. Otherwise the back action (nextMode) returns to
     * the previous screen and other keys go to MenuList, which reports activations to
     * activateMenuItem.
     */
    public final void keyPressed(KeyEvent evt)
    {
        if (GameScreen2.phase != 0)
        {
            return;
        }
        System.out.println((new StringBuffer()).append("ScreenMenu.keyPressed: ").append(evt.action).append(", ").append(evt.keyCode).toString());
        switch (state)
        {
            case 4:
            case 7:
            case 9:
                // On the quit prompt, select ends the application.
                if (state == 9 && evt.action == GameAction.select)
                {
                    GameCanvas2.getInstance().exit();
                    return;
                }
                if (evt.action == GameAction.nextMode)
                {
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                menuList.keyPressed(evt);
                app.repaint();
                return;

            case 5:
                if (evt.action == GameAction.nextMode)
                {
                    nextState4 = 2;
                    GameScreen2.leave(this);
                }
                return;

            // Options toggles are not saved when made: select saves them and returns to the main
            // menu.
            case 3:
                if (evt.action == GameAction.select)
                {
                    Flags.save();
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                if (evt.action == GameAction.nextMode)
                {
                    // Back discards the toggles by reloading the saved flags, then starts or stops
                    // the music to match the restored sound setting.
                    Flags.load();
                    if (Flags.soundOn)
                    {
                        if (!Music.isPlaying())
                        {
                            Music.play();
                        }
                    } else
                    if (Music.isPlaying())
                    {
                        Music.stop();
                    }
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                // fall through

            case 2:
                menuList.keyPressed(evt);
                app.repaint();
                return;

            // Back from the level list returns to the act list rather than the main menu.
            case 8:
                if (evt.action == GameAction.nextMode)
                {
                    nextState4 = 7;
                    GameScreen2.leave(this);
                    return;
                }
                menuList.keyPressed(evt);
                app.repaint();
                return;

            case 10:
                // Select, key code 8 or actions 53 and 100 turn sound on and initialise the music.
                // Back turns it off. Both continue to the main menu.
                if (evt.action == GameAction.select || evt.keyCode == 8 || evt.action == 53 || evt.action == 100)
                {
                    Flags.soundOn = true;
                    Music.init();
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                if (evt.action == GameAction.nextMode)
                {
                    Flags.soundOn = false;
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                break;
        }
    }

    public final void keyReleased(KeyEvent evt)
    {
    }

    /**
     * Receives the index of the activated item from MenuList or from pointerPressed.
     */
    public final void activateMenuItem(int itemID)
    {
        Log.enter(100, "ScreenMenu", (new StringBuffer()).append("activateMenuItem(").append(itemID).append(")").toString());
        switch (state)
        {
            case 2:
                Log.enter(100, "ScreenMenu", (new StringBuffer()).append("activateMainMenuItem(").append(itemID).append(")").toString());
                // Item 0 opens the act list, item 1 instructions, item 2 options, item 3 about and
                // item 4 the quit prompt. Any other id is only logged.
                if (itemID == 0)
                {
                    nextState4 = 7;
                    GameScreen2.leave(this);
                } else
                if (itemID == optionsItemId)
                {
                    nextState4 = 5;
                    GameScreen2.leave(this);
                } else
                if (itemID == aboutItemId)
                {
                    nextState4 = 3;
                    GameScreen2.leave(this);
                } else
                if (itemID == quitItemId)
                {
                    nextState4 = 4;
                    GameScreen2.leave(this);
                } else
                if (itemID == creditsItemId)
                {
                    nextState4 = 9;
                    GameScreen2.leave(this);
                } else
                {
                    Log.leave(100, "ScreenMenu", "activateMainMenuItem()");
                }
                break;

            case 3:
                Log.enter(100, "ScreenMenu", (new StringBuffer()).append("activateOptionsMenuItem(").append(itemID).append(")").toString());
                // Even items toggle sound, starting or stopping music at once, and odd items
                // toggle vibration. These changes are only saved by the select key in keyPressed.
                switch (itemID % 2)
                {
                    case 0:
                        Flags.soundOn = !Flags.soundOn;
                        if (Flags.soundOn)
                        {
                            Music.play();
                        } else
                        {
                            Music.stop();
                        }
                        break;

                    case 1:
                        Flags.vibrationOn = !Flags.vibrationOn;
                        break;
                }
                app.repaint();
                Log.leave(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;

            case 7:
                // Choosing an unlocked act makes it current and resets the level to 1 before the
                // level list is built.
                if (!isActLocked(itemID))
                {
                    nextState4 = 8;
                    Resources.currentAct = itemID + 1;
                    Resources.currentLevel = 1;
                    GameScreen2.leave(this);
                }
                break;

            case 8:
                // Starting a level replaces the current screen with a new GameScreen and releases
                // the menu's resources. Setting state 0 leaves this object drawing nothing and
                // handling no input.
                if (!isLevelLocked(itemID))
                {
                    Resources.currentLevel = itemID + 1;
                    MyApplication.currentScreen = MyApplication.gameScreen = new GameScreen();
                    MyApplication.menuScreen = null;
                    Resources.freeMenu();
                    state = 0;
                }
                break;
        }
        Log.leave(100, "ScreenMenu", "activateMenuItem()");
    }

    /**
     * Maps taps onto the same actions as keys, either by pressing actions on the input or by
     * calling the menu directly. Taps are ignored during transitions, and handled taps return
     * before the final repaint.
     */
    public final void pointerPressed(int iX, int iY)
    {
        if (GameScreen2.phase != 0)
        {
            return;
        }
        GameAction ga = GameCanvas2.getInstance().getInput().getActions();
        switch (state)
        {
            case 2:
            case 3:
            {
                // On the options screen, the soft keys act like the select and back keys, so
                // saving and cancelling go through keyPressed.
                if (state == 3)
                {
                    if (Resources.isLeftSoftKey(iX, iY))
                    {
                        app.getInput().getActions().press(GameAction.select);
                        return;
                    }
                    if (Resources.isRightSoftKey(iX, iY))
                    {
                        app.getInput().getActions().press(GameAction.nextMode);
                        return;
                    }
                }
                // A tap inside item 0's bounds, or on the left soft key, activates whichever item
                // is selected.
                if (menuList.getItem(0).contains(iX, iY))
                {
                    activateMenuItem(menuList.getSelectedIndex());
                    return;
                }
                if (Resources.isLeftSoftKey(iX, iY))
                {
                    activateMenuItem(menuList.getSelectedIndex());
                    return;
                }
                // Arrow hit areas accept taps within two arrow widths of the arrow's x and from
                // half an arrow above to one and a half below its y. For example, a 16 px arrow at
                // y 50 accepts y from 42 to 74.
                int iOfs = Resources.scrollArrowSprite.getWidth() * 2;
                if (Math.abs(iX - Resources.iScrollArrowX) > iOfs)
                {
                    return;
                }
                int j = Resources.scrollArrowSprite.getHeight() / 2;
                if (iY >= Resources.iScrollUpY - j && iY <= Resources.iScrollUpY + j * 3)
                {
                    menuList.selectPrevious();
                    return;
                }
                if (iY >= Resources.iScrollDownY - j && iY <= Resources.iScrollDownY + j * 3)
                {
                    menuList.selectNext();
                    return;
                }
                break;
            }

            case 4:
            case 7:
            case 9:
                if (Resources.isLeftSoftKey(iX, iY))
                {
                    app.getInput().getActions().press(GameAction.select);
                    return;
                }
                if (Resources.isRightSoftKey(iX, iY))
                {
                    app.getInput().getActions().press(GameAction.nextMode);
                    return;
                }
                menuList.pointerPressed(iX, iY);
                break;

            case 5:
            {
                if (state == 10)
                {
                    if (Resources.isLeftSoftKey(iX, iY))
                    {
                        ga.press(GameAction.select);
                        return;
                    }
                } else
                if (!fromLoading && MyApplication.touchMode)
                {
                    // If touch mode came on after the screen was built, the first tap only
                    // rebuilds it. That also stores the new touch mode in fromLoading, so later
                    // taps reach the checks below.
                    initInstructionsScreen();
                    return;
                }
                if (Resources.isRightSoftKey(iX, iY))
                {
                    nextState4 = 2;
                    GameScreen2.leave(this);
                    return;
                }
                int iOfs = Resources.scrollArrowSprite.getWidth() * 2;
                if (Math.abs(iX - Resources.iScrollArrowX) > iOfs)
                {
                    return;
                }
                int j = Resources.scrollArrowSprite.getHeight() / 2;
                if (iY >= Resources.iScrollUpY - j && iY <= Resources.iScrollUpY + j * 3)
                {
                    // Presses the same actions (50 up, 56 down) that update reads to scroll the
                    // instructions.
                    ga.press(50);
                    app.repaint();
                    return;
                }
                if (iY >= Resources.iScrollDownY - j && iY <= Resources.iScrollDownY + j * 3)
                {
                    ga.press(56);
                    app.repaint();
                    return;
                }
                break;
            }

            case 8:
                if (Resources.isRightSoftKey(iX, iY))
                {
                    app.getInput().getActions().press(GameAction.nextMode);
                    return;
                }
                menuList.pointerPressed(iX, iY);
                break;

            default:
                break;
        }
        app.repaint();
    }

    /**
     * Registers select, back and the numeric actions; update reads 50 and 56.
     */
    public final void registerActions()
    {
        GameAction.getInstance().register(GameAction.select);
        GameAction.getInstance().register(GameAction.nextMode);
        GameAction.getInstance().register(50);
        GameAction.getInstance().register(52);
        GameAction.getInstance().register(54);
        GameAction.getInstance().register(56);
    }

    public final void pause()
    {
        // Stops the music unconditionally while the application is paused.
        Music.stop();
    }

    public final void resume()
    {
        // Starts the music on resume without checking Flags.soundOn.
        Music.play();
    }

    /**
     * Rebuilds the items of the current screen in place, without a transition. The instructions
     * screen and states with no case are left unchanged.
     */
    public final void rebuildMenu()
    {
        switch (state)
        {
            case 7:
                initActMenu();
                break;

            case 8:
                initLevelMenu();
                break;

            case 4:
                initAboutScreen();
                break;

            case 9:
                initQuitScreen();
                break;

            case 3:
                initOptionsMenu();
                break;

            case 2:
                initMainMenu();
                break;
        }
    }

}
