/*
 * Runs the game's menu screens as one state machine held in the int state: loading, main menu,
 * options, about, instructions, act and level selection, quit confirmation and a sound prompt.
 * Input handlers and menu actions pick a target by writing nextState and starting a fade-out.
 * reset() then copies nextState into state and calls the matching builder, which clears the shared
 * Menu, adds positioned MenuItems and starts a fade-in. update() finishes loading and scrolls the
 * instructions each frame, and paint() draws the background before paintItem draws each item in
 * the style of the current state. Act and level locks come from GameData scores and stars, and
 * picking an open level hands control to a new GameScreen2.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import app.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import app.screen.Graphics2;
import app.sprite.AnimatedImage;

/**
 * Acts as its own Menu listener: updateModeLoadingRes passes this instance to setKeyListener and
 * setSelectListener, and paintItem draws each item for whatever state is current.
 */
public final class ScreenMenu3
implements GameScreen, Listener, MenuListener, GameResources {
    /**
     * Stays null until updateModeLoadingRes fetches Menu.getInstance(); the builders, paint
     * methods and input handlers use it without a null check, so the loading state must run before
     * any other state.
     */
    private Menu    menuManager = null;
    private MyApplication game  = null;

    // 0 game started, 1 loading, 2 main menu, 3 options, 4 about, 5 instructions,
    // 7 act selection, 8 level selection, 9 quit confirmation, 10 sound prompt
    private int     state;
    /**
     * The target state, written before each Transition.startFadeOut(this). reset() takes its new
     * state from here, so it must be set first or reset() would re-enter the previously stored
     * target.
     */
    private int     nextState;
    /**
     * Positions of the main menu entries, assigned 0 to 4 in the order releaseMenuResources2 adds
     * them. activateMainMenuItem compares the chosen index against them, and reset() uses them to
     * reselect the entry a sub-screen was opened from.
     */
    private int     playItemIndex;
	private int     optionsItemIndex;
	private int     aboutItemIndex;
	private int     quitItemIndex;
	private int     extraItemIndex;
	/**
	 * Read only at the end of loading. With hasProgress set, the screen opens on act selection
	 * when showActs is true and on level selection otherwise; with hasProgress false it opens on
	 * the main menu.
	 */
	public boolean  hasProgress;
	public boolean  showActs;
	/**
	 * Static, so it survives new ScreenMenu3 instances: the first loading pass skips the loading
	 * screen and every later pass shows it.
	 */
	private static boolean  firstLaunch = true;
    /**
     * Milliseconds left of the lock blink on act selection; an unlock sets it to 3000, and
     * paintItem lowers it by 33 for each act it draws in the lock branch.
     */
    private int     pauseTimer;
    /**
     * Height of the wrapped text on the about and quit screens; paintItem uses it to keep their
     * panel tall enough for that text.
     */
    private int     scrollLimit;
    private int scrollOffset2 = 0;
    /**
     * Set by the level grid builder and used as the base panel height in state 8.
     */
    private int bottomOffset  = 0;
    /**
     * Value of MyApplication.demoEnabled when the instructions text was last built; a tap checks
     * it again and rebuilds the text if the flag has turned on since.
     */
    private boolean demoSeen  = false;

    public ScreenMenu3()
    {
        Log.begin(0, "ScreenMenu", "ScreenMenu()");
        
        game = MyApplication.getInstance();
        hasProgress = false;
        showActs = false;

        // Starting in state 1 makes the first update() call load the menu resources and pick the
        // first real screen.
        state = 1;

        Log.end(0, "ScreenMenu", "ScreenMenu()");
    }

    /**
     * Called once nextState has been chosen: it switches state and calls the builder for the new
     * state, and each builder clears the Menu, adds the items and starts a fade-in. States 0, 1
     * and 10 get no builder here.
     */
    public final void reset()
    {
        int previousState = state;
        
        state = nextState;
        switch(state)
        {
            case 2:
                releaseMenuResources2();
                // Reselects the main menu entry that opened the screen being left. For example,
                // leaving state 4 selects quitItemIndex (3), the entry that activateMainMenuItem
                // sends to state 4. No selection is set for any other previous state.
                switch (previousState)
                {
                    case 3:
                        menuManager.setSelectedIndex(aboutItemIndex);
                        break;
                    case 4:
                        menuManager.setSelectedIndex(quitItemIndex);
                        break;
                    case 5:
                        menuManager.setSelectedIndex(optionsItemIndex);
                        break;
                }
                break;
            case 3:
                loadCommonGameResources2();
                break;
            case 4:
                releaseCommonGameResources();
                break;
            case 5:
                loadDefaultLevel();
                break;
            case 7:
                releaseGameSetResources2();
                break;
            case 8:
                calculateTextHeight();
                break;
            case 9:
                loadGameSetResources2();
                break;
        }
    }

    /**
     * Runs once per frame. Loading completes in a single call. In state 5, a held scroll key
     * handled by updateModeInstructions ends the frame before the transition step and the repaint.
     */
    public final void update(long aDt)
    {
        switch (state)
        {
            case 1:
                updateModeLoadingRes();
                break;
            case 5:
                if (updateModeInstructions())
                    return;
                break;
        }

        Transition.update();
        game.repaint();
    }

    private void updateModeLoadingRes()
    {
        Log.begin(0, "ScreenMenu", "updateModeLoadingRes()");

        // Draw loading screen
        MyApplication.loadingScreen = !firstLaunch;
        // On the first launch nothing is drawn before loading. On later returns to the menu, a
        // repaint is requested while loadingScreen is set, so the loading screen can appear before
        // the resource load.
        if (MyApplication.loadingScreen)
            GameCanvas2.getInstance().repaint();

        // Cleared here so that every later pass through loading shows the loading screen.
        firstLaunch = false;

        // Load resources
        ResourceManager.loadMenuResources3();

        // associate menu manager
        menuManager = Menu.getInstance();
        menuManager.setKeyListener(this);
        menuManager.setSelectListener(this);

        TextRenderer.setFont(TextRenderer.menuFont);

        // Calls the builders directly instead of going through reset(), so nextState is not used
        // and no main menu selection is restored here.
        if (hasProgress)
        {
            if (showActs)
            {
            	// show act selection
                releaseGameSetResources2();
                state = 7;
            }
            else
            {
                calculateTextHeight();
                state = 8;
            }
        }
        else
        {
            // goes to main menu
            releaseMenuResources2();
            state = 2;
        }

        // Cleared once loading is done, so later repaints no longer flag the loading screen.
        MyApplication.loadingScreen = false;
        game.repaint();

        // Reset before the unlock checks, so the blink only runs when an act was unlocked during
        // this pass.
        pauseTimer = 0;
        // Detects an act unlocked since the last check: the stored maxScore is still below the
        // threshold while the current score reaches it. It is saved at once, and pauseTimer starts
        // the 3000 ms unlock blink on the act screen. scaleValue(1) is 40.
        int score = scaleValue(1);
        if (GameData.maxScore < score && GameData.score >= score)
        {
            GameData.maxScore = GameData.score;
            GameData.save();
            pauseTimer = 3000;
        }
        // Same check for scaleValue(2), which returns 100.
        score = scaleValue(2);
        // After the first block, maxScore already equals score, so a jump past both thresholds
        // saves only once. For example, maxScore 30 and score 120 pass the first check (30 < 40,
        // 120 >= 40), maxScore becomes 120, and here 120 < 100 fails.
        if (GameData.maxScore < score && GameData.score >= score)
        {
            GameData.maxScore = GameData.score;
            GameData.save();
            pauseTimer = 3000;
        }

        // play menu music
        if (!SoundManager.isPlaying())
            SoundManager.play();

        Log.end(0, "ScreenMenu", "updateModeLoadingRes()");
    }

    /**
     * Scrolls the instructions text; returns true when the frame needs no further update.
     */
    private boolean updateModeInstructions()
    {
        // Get the KeyState
        GameAction keyActions = GameCanvas2.getInstance().getInput().getKeys();

        // Up comes from key 1 or 50 and down from key 6 or 56. pressedLeftButton presses 50 and 56
        // when the on-screen arrows are tapped, so touch and keys share this path.
        boolean up = keyActions.isDown(1) || keyActions.isDown(50);
        boolean down = keyActions.isDown(6) || keyActions.isDown(56);

        // Scroll step in pixels per frame, one sixtieth of the screen height; for example, 8 on a
        // 480 pixel tall screen.
        int scroll = ResourceManager.screenH / 60;

        if (up)
        {
            ResourceManager.scrollOffset += scroll;
            // scrollOffset stays zero or negative; zero keeps the top of the text at its starting
            // place.
            if (ResourceManager.scrollOffset > 0)
                ResourceManager.scrollOffset = 0;

            game.repaint();
            return true;
        }
        else if (down)
        {
            // Text that ends above the panel height has nothing to scroll, so down is swallowed
            // without moving or repainting.
            if (ResourceManager.panelHeight - ResourceManager.textEndY > 0)
                return true;

            ResourceManager.scrollOffset -= scroll;
            // The lowest offset is panelHeight - textEndY: with panelHeight 300 and textEndY 500,
            // the offset stops at -200.
            if (ResourceManager.scrollOffset < ResourceManager.panelHeight - ResourceManager.textEndY)
                ResourceManager.scrollOffset = ResourceManager.panelHeight - ResourceManager.textEndY;

            game.repaint();
            return true;
        }
        // No scroll key is held, so update() goes on to run the transition and repaint.
        return false;
    }

    // builds the main menu items
    private void releaseMenuResources2()
    {
        // Builds the main menu: five items sized by menuIcons, the first centred on screen and
        // each next one a full item height lower.
        menuManager.clear();
		
        int width = ResourceManager.menuIcons.getWidth();
        int height = ResourceManager.menuIcons.getHeight();

        int x = (ResourceManager.screenW - width) / 2;
        int y = (ResourceManager.screenH - height) / 2;

        menuManager.addItem(new MenuItem("ID_PLAY", x, y, width, height));
        y += height;
        playItemIndex = 0;
        menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, width, height));
        y += height;
        optionsItemIndex = 1;
        menuManager.addItem(new MenuItem("ID_OPTIONS", x, y, width, height));
        y += height;
        aboutItemIndex = 2;
        menuManager.addItem(new MenuItem("ID_ABOUT", x, y, width, height));
        y += height;
        quitItemIndex = 3;
        menuManager.addItem(new MenuItem("ID_QUIT", x, y, width, height));

        // The fifth item added, the one activateMainMenuItem sends to the quit confirmation, state
        // 9.
        extraItemIndex = 4;

        // start fade in transition
        Transition.startFadeIn(this);
    }
     
    // builds the options items
    private void loadCommonGameResources2()
    {
        // Builds the options screen: four unlabelled items stacked like the main menu.
        // activateOptionsMenuItem treats even indexes as music toggles and odd ones as sound
        // toggles, and paintItem shows the matching checkbox.
        menuManager.clear();

        int width = ResourceManager.menuIcons.getWidth();
        int height = ResourceManager.menuIcons.getHeight();

        int x = (ResourceManager.screenW - width) / 2;
        int y = (ResourceManager.screenH - height) / 2;

        menuManager.addItem(new MenuItem("", x, y, width, height));
        y += height;
        menuManager.addItem(new MenuItem("", x, y, width, height));
        y += height;
        menuManager.addItem(new MenuItem("", x, y, width, height));
        y += height;
        menuManager.addItem(new MenuItem("", x, y, width, height));

        // start fade in transition
        Transition.startFadeIn(this);
    }

    // builds the about screen
    private void releaseCommonGameResources()
    {
        // Builds the about screen (state 4): one item with wrap turned off, raised by half its
        // height, plus text wrapped to the table width less half the table height.
        menuManager.clear();

        menuManager.wrap = false;

        int width = ResourceManager.menuIcons.getWidth();
        int height = ResourceManager.menuIcons.getHeight();

        int x = (ResourceManager.screenW - width) / 2;
        int y = (ResourceManager.screenH - height) / 2 - height / 2;

        MenuItem item = new MenuItem("", x, y, width, height);
        
        menuManager.addItem(item);

        ResourceManager.setText(TextRenderer.getText(), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
        ResourceManager.scrollOffset = 0;
        // Stored for paintItem, which raises the panel height to at least this text height plus
        // one menu icon and one table height.
        scrollLimit = ResourceManager.getTextHeight();

        // start fade in transition
        Transition.startFadeIn(this);
    }

    // builds the quit confirmation screen
    private void loadGameSetResources2()
    {
        // Builds the quit confirmation (state 9) the same way as the about screen, with the item
        // raised by a quarter of its height and the text taken from string 18.
        menuManager.clear();

        menuManager.wrap = false;

        int width = ResourceManager.menuIcons.getWidth();
        int height = ResourceManager.menuIcons.getHeight();

        int x = (ResourceManager.screenW - width) / 2;
        int y = (ResourceManager.screenH - height) / 2 - height / 4;

        MenuItem item = new MenuItem("", x, y, width, height);

        menuManager.addItem(item);
        ResourceManager.setText(TextRenderer.getString(18), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
        ResourceManager.scrollOffset = 0;
        scrollLimit = ResourceManager.getTextHeight();

        // start fade in transition
        Transition.startFadeIn(this);
    }

    // builds the act selection items
    private void releaseGameSetResources2()
    {
        // Builds act selection: three items, one per act, with a small-font line between them that
        // leaves room for the "ACT n" label paintItem draws above each item.
        menuManager.clear();
        
        menuManager.setFlags(16);
        menuManager.cyclic = true;

        int yOffset = TextRenderer.smallFont.getHeight();
        int width = ResourceManager.actionIcons.getWidth();
        int height = ResourceManager.actionIcons.getHeight();

        int x = (ResourceManager.screenW - width) / 2;
        // Starts one item height above centre. For example, screenH 320, icon height 60 and font
        // height 12 give y values 70, 142 and 214.
        int y = (ResourceManager.screenH - height) / 2 - height;

        menuManager.addItem(new MenuItem("ACT1", x, y, width, height));
        y += height + yOffset;
        menuManager.addItem(new MenuItem("ACT2", x, y, width, height));
        y += height + yOffset;
        menuManager.addItem(new MenuItem("ACT3", x, y, width, height));
        // skinIndex is 1-based (activateSeasonSelectMenuItem stores index + 1), so the act last
        // opened is preselected.
        menuManager.setSelectedIndex(ResourceManager.skinIndex - 1);

        // start fade in transition
        Transition.startFadeIn(this);
    }
    
    // builds the 4 x 5 level selection grid
    private void calculateTextHeight()
    {
        // Builds the level grid: 20 items labelled "1" to "20", four per row in five rows.
        menuManager.clear();

        menuManager.setFlags(20);
        // step is set to the grid's column count, 4.
        menuManager.step = 4;
        menuManager.cyclic = true;

        int width = ResourceManager.levelIcons.getWidth();
        int height = ResourceManager.levelIcons.getHeight();

        int px = (ResourceManager.screenW - width * 4) / 2;
        // Rows overlap by one pixel, so the grid is 5 * height - 4 tall, and the +4 centres that
        // size. For example, screenH 320 and height 50 give py = (320 - 250 + 4) / 2 = 37.
        int py = (ResourceManager.screenH - height * 5 + 4) / 2;
        int x = px;
        int y = py;
        int level = 1;

        for (int row = 0; row < 5; ++row)
        {
            for (int col = 0; col < 4; ++col)
            {
                menuManager.addItem(new MenuItem("" + level, x, y, width, height));
                x += width;
                ++level;
            }
            x = px;
            y += height - 1;
        }

        // After the loop y is py + 5 * (height - 1), and subtracting one height gives a value one
        // pixel above the last row's top. For example, 282 - 50 = 232, against a last-row top of
        // 233.
        bottomOffset = y - ResourceManager.levelIcons.getHeight();

        // sceneIndex is 1-based, since activateSceneSelectMenuItem stores level + 1.
        menuManager.setSelectedIndex(ResourceManager.sceneIndex - 1);

        // start fade in transition
        Transition.startFadeIn(this);
    }

    // builds the instructions screen
    private void loadDefaultLevel()
    {
        // Builds the instructions screen (state 5); its text is scrolled by
        // updateModeInstructions, not by menu navigation.
        menuManager.clear();
        // A zero-size placeholder gives the Menu an item to paint; paintItem uses that call to
        // draw the panel and set the text clip.
        menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        menuManager.wrap = false;
        demoSeen = MyApplication.demoEnabled;
        ResourceManager.setText(TextRenderer.getDemoText(), ResourceManager.tableImg.getWidth() - ResourceManager.tableImg.getHeight() / 2);
        // Resetting to 0 puts the new text back at its top position.
        ResourceManager.scrollOffset = 0;

        // start fade in transition
        Transition.startFadeIn(this);
    }

    /**
     * States without a case, such as 0, draw nothing. State 4 (about) draws through
     * paintModeInstructions and state 9 (quit) through paintModeOptionsNoSound.
     */
    public final void paint(Graphics2 graphics)
    {
        switch(state)
        {
            case 2:
                paintModeMainMenu(graphics);
                break;
            case 3:
                paintModeOptions(graphics);
                break;
            case 5:
                paintModeDefaultLevel(graphics);
                break;
            case 4:
                paintModeInstructions(graphics);
                break;
            case 8:
                paintModeSceneSelect(graphics);
                break;
            // Nothing is drawn while loading; updateModeLoadingRes repaints the loading screen
            // itself.
            case 1:
                break;
            case 7:
                paintModeGameSet(graphics);
                break;
            case 9:
                paintModeOptionsNoSound(graphics);
                break;
            case 10:
                paintModeSoundPrompt(graphics);
                break;
        }
    }

    private void paintModeMainMenu(Graphics2 aG)
    {
        drawScene(aG);
        menuManager.paint(aG);
    }
    
    private void paintModeInstructions(Graphics2 aG)
    {
        drawScene(aG);
        menuManager.paint(aG);

        int offset = ResourceManager.arrowIcons.getHeight() + ResourceManager.tableImg.getHeight() / 4;
        MenuItem item = menuManager.getItem(0);
        // Recomputed every frame from the item's bottom, minus the panel top, one arrow height and
        // a quarter table height, so the text is placed relative to the item and any offset left
        // by another screen is overridden.
        ResourceManager.scrollOffset = item.getBottom() - (ResourceManager.panelY + offset);
        System.out.println("Resources.iInstrOffsetY : " + ResourceManager.scrollOffset);

        ResourceManager.drawText(aG, true);

        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeOptionsNoSound (Graphics2 aG)
    {
        drawScene (aG);
        menuManager.paint(aG);

        int offset = ResourceManager.arrowIcons.getHeight() + ResourceManager.tableImg.getHeight() / 4;
        MenuItem item = menuManager.getItem(0);
        ResourceManager.scrollOffset = item.getBottom() - (ResourceManager.panelY + offset);

        ResourceManager.drawText(aG, true);
        ResourceManager.drawLeftButton(aG, 0);
        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeDefaultLevel(Graphics2 aG)
    {
        drawScene (aG);
        menuManager.paint(aG);

        // Draws with the scrollOffset set by updateModeInstructions, passing false where the about
        // and quit screens pass true.
        ResourceManager.drawText(aG, false);

        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeOptions(Graphics2 aG)
    {
        drawScene (aG);
        menuManager.paint(aG);

        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeGameSet(Graphics2 aG)
    {
        drawScene(aG);
        menuManager.paint(aG);

        ResourceManager.drawLeftButton(aG, 0);
        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeSceneSelect(Graphics2 aG)
    {
        drawScene(aG);
        menuManager.paint(aG);

        ResourceManager.drawLeftButton(aG, 0);
        ResourceManager.drawRightButton(aG, 2);
    }

    private void paintModeSoundPrompt(Graphics2 aG)
    {
        drawScene(aG);

        ResourceManager.drawLeftButton(aG, 0);
        ResourceManager.drawRightButton(aG, 1);
        menuManager.paint(aG);

        // The text waits until the transition is idle, when paintItem has finished growing the
        // panel.
        if (Transition.state == 0)
            ResourceManager.drawText(aG, true);
    }

    private static void drawScene(Graphics2 aG)
    {
        // Draw Background
        aG.setColor(0x110C01);
        // A dark fill goes under the tiled image across the whole screen.
        aG.fillRect(0, 0, ResourceManager.screenW, ResourceManager.screenH);

        ResourceManager.drawTiled(aG, ResourceManager.tileImg, 0, 0, ResourceManager.screenW, ResourceManager.screenH);
    }

    /**
     * Draws one item for the current state. The item with id 0 also draws the shared panel first;
     * while a transition runs, the panel height is worked out from Transition.timer and duration
     * instead of the full size.
     */
    public final void paintItem(Graphics2 aGraphics, MenuItem aItem, boolean aSelected)
    {
        if (state == 10)
        {
            // paint panel
            MenuItem item = aItem;
            if (item.id == 0)
            {
                int height = ResourceManager.screenH - 2 * ResourceManager.tableImg.getHeight();
                if (height < ResourceManager.tableImg.getHeight() / 2 * 5) height = ResourceManager.tableImg.getHeight() / 2 * 5;
                if (height > ResourceManager.tableImg.getHeight()) height = ResourceManager.tableImg.getHeight();

                if (Transition.state != 0)
                    height = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                ResourceManager.drawPanel(aGraphics, height, Transition.state != 0, false, false, false, false, false);
            }
            
        }
        else if (state == 7)
        {
            MenuItem item = aItem;
            if (item.id == 0)
            {
                int height = ResourceManager.screenH - ResourceManager.tableImg.getHeight();
                if (Transition.state != 0)
                    height = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                ResourceManager.drawPanel(aGraphics, height, Transition.state != 0, false, false, false, true, true);
            }

            // The selected act gets a filled highlight and a clip inset by 2 pixels, so the icon
            // drawn next leaves a 2 pixel highlighted border; restore() below undoes the clip.
            if (aSelected && Transition.state == 0)
            {
                aGraphics.save();
                aGraphics.setColor(0xFF96);
                aGraphics.fillRect(item.x, item.getY(), item.width, item.height);
                aGraphics.setClip(item.x + 2, item.getY() + 2, item.width - 4, item.height - 4);
            }

            // Paint item icon
            ResourceManager.actionIcons.setFrame(item.id);
            ResourceManager.actionIcons.setPosition(item.x, item.getY());
            ResourceManager.actionIcons.paint(aGraphics);

            if (aSelected && Transition.state == 0)
                aGraphics.restore();

            
            // Act 0 has no threshold and always shows its label. Acts 1 and 2 get the lock overlay
            // while locked, or while the unlock blink in pauseTimer runs.
            if (item.id > 0 && (setScale2(item.id) || pauseTimer > 0))
            {
                // Subtracted once for each act drawn in this branch, about one frame at 33 ms.
                pauseTimer -= 33;
                // For an unlocked act during the blink, the overlay shows for three ticks out of
                // every six; a locked act shows it every frame.
                long time = GameCanvas2.getTicks() % 6;
                if (time < 3 || setScale2(item.id))
                {
                    ResourceManager.drawTiled(aGraphics, ResourceManager.ditherImg, item.x, item.getY(), item.width, item.height);

                    // show lock sign
                    ResourceManager.lockImg.draw(aGraphics,
                            item.x + item.width - ResourceManager.lockImg.getWidth() - 2,
                            item.getY() + item.height - ResourceManager.lockImg.getHeight() - 2);

                    ResourceManager.textBuffer.setLength(0);
                    ResourceManager.textBuffer.append(" ");
                    // Shows the stars needed, " 40 " or " 100 ", to the left of the lock, with a
                    // star image before the text.
                    ResourceManager.textBuffer.append(scaleValue(item.id));
                    ResourceManager.textBuffer.append(" ");

                    // show stars needed to unlock
                    int width = TextRenderer.stringWidth(ResourceManager.textBuffer.toString());
                    TextRenderer.drawString(aGraphics, item.x + item.width - ResourceManager.lockImg.getWidth() - 2 - width,
                                                item.getY() + item.height - ResourceManager.lockImg.getHeight() + (ResourceManager.lockImg.getHeight() - TextRenderer.getHeight()) / 2 - 2, ResourceManager.textBuffer.toString());
                    ResourceManager.strImg.draw(aGraphics,
                            item.x + item.width - ResourceManager.lockImg.getWidth() - 2 - width - ResourceManager.strImg.getWidth(),
                            item.getY() + item.height - ResourceManager.lockImg.getHeight() + (ResourceManager.lockImg.getHeight() - ResourceManager.strImg.getHeight()) / 2 - 2);
                }

                // When the blink has just run out on an unlocked act, one more repaint draws it
                // without the overlay.
                if (!setScale2(item.id) && pauseTimer <= 0)
                    game.repaint();
            }
            else
            {
                // Unlocked acts show "ACT n" (id + 1) above the item's left edge and,
                // right-aligned, the stars earned against the stars possible, with a star image
                // before them.
                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append("ACT ");
                ResourceManager.textBuffer.append(item.id + 1);
                TextRenderer.drawString(aGraphics, item.x, item.getY() - TextRenderer.getHeight(), ResourceManager.textBuffer.toString());

                short score = GameData.actValues[item.id];
                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append(" ");
                ResourceManager.textBuffer.append(score);
                ResourceManager.textBuffer.append(" | ");
                // The possible total is three times the length of levelRows[0].
                ResourceManager.textBuffer.append(GameData.levelRows[0].length * 3);

                int width2 = TextRenderer.stringWidth(ResourceManager.textBuffer.toString());
                TextRenderer.drawString(aGraphics, item.x + item.width - width2, item.getY() - TextRenderer.getHeight(), ResourceManager.textBuffer.toString());
                int offset = (ResourceManager.strImg.getHeight() - TextRenderer.getHeight()) / 2;
                ResourceManager.strImg.draw(aGraphics, item.x + item.width - width2 - ResourceManager.strImg.getWidth(), item.getY() - TextRenderer.getHeight() - offset);
            }
        }
        else if (state == 8)
        {
            // paint panel
             MenuItem item = aItem;
            if (item.id == 0)
            {
                // The panel reaches bottomOffset plus half a table height, so its size follows the
                // grid built in calculateTextHeight.
                int height = bottomOffset + ResourceManager.tableImg.getHeight() / 2;
                if (Transition.state != 0)
                    height = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                ResourceManager.drawPanel(aGraphics, height, Transition.state != 0, false, false, false, true, true);
            }

            // paint icon
            boolean completed = isLevelCleared(item.id);
            // Frame 0 marks the selection, 2 a disabled level and 1 an open one; a selected
            // disabled level still gets frame 0 and the lock.
            ResourceManager.levelIcons.setFrame(aSelected ? 0 : completed ? 2 : 1);
            ResourceManager.levelIcons.setPosition(item.x, item.getY());
            ResourceManager.levelIcons.paint(aGraphics);

            // paint lock sign or level number
            if (completed)
            {
                ResourceManager.lockImg.draw(aGraphics, item.x + (item.width - ResourceManager.lockImg.getWidth()) / 2, item.getY() + (item.height - ResourceManager.lockImg.getHeight()) / 2);
            }
            else
            {
                int labelWidth = TextRenderer.labelWidth(item.text);
                TextRenderer.drawLabel(aGraphics, item.x + (item.width - labelWidth) / 2, item.getY() + TextRenderer.largeFont.getHeight() / 2, item.text);

                // paint stars
                short score = GameData.stars[ResourceManager.skinIndex - 1][item.id];
                // The level's stars in the current act are centred. For example, item width 50,
                // star width 12 and 3 stars give xoffset 7, with stars at 7, 19 and 31.
                int xoffset = (item.width - score * ResourceManager.strImg.getWidth()) / 2;
                for (int star = 0; star < score; ++star)
                {
                    ResourceManager.strImg.draw(aGraphics, item.x + xoffset, item.getY() + item.height - 2 * ResourceManager.strImg.getHeight());
                    xoffset += ResourceManager.strImg.getWidth();
                }
            }
        }
        else if (state == 5)
        {
            // paint panel
            MenuItem item = aItem;
            if (item.id == 0)
            {
                int height = ResourceManager.screenH - ResourceManager.tableImg.getHeight();
                int shownHeight = height;

                if (Transition.state != 0)
                    shownHeight = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                // The up arrow shows while the text is scrolled below its top. The down arrow
                // shows while scrollOffset is still above height - textEndY.
                boolean displayScrollUp = ResourceManager.scrollOffset < 0;
                boolean displayScrollDown = ResourceManager.scrollOffset > height - ResourceManager.textEndY;

                ResourceManager.drawPanel(aGraphics, shownHeight, Transition.state != 0, false, displayScrollUp, displayScrollDown, true, true);
            }

            // clip to the text area
            int offset = ResourceManager.arrowIcons.getHeight() + ResourceManager.tableImg.getHeight() / 4;
            // Limits later drawing to the band between the panel's arrows: it starts at panelY
            // plus one arrow height and a quarter table height, with the same margin at the
            // bottom.
            aGraphics.setClip(0, ResourceManager.panelY + offset, ResourceManager.screenW, ResourceManager.panelHeight - 2 * offset);
        }
        else if (state != 4 && state != 9)
        {
            // paint panel
            MenuItem item = aItem;
            if (item.id == 0)
            {
                int height = ResourceManager.screenH - 2 * ResourceManager.tableImg.getHeight();
                // The main menu and options use a panel at least two and a half table heights
                // tall.
                if (height < ResourceManager.tableImg.getHeight() / 2 * 5) height = ResourceManager.tableImg.getHeight() / 2 * 5;

                if (Transition.state != 0)
                    height = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                ResourceManager.drawPanel(aGraphics, height, Transition.state != 0, true, true, true, true, true);
            }

            // clip to the panel area
            int offset = ResourceManager.arrowIcons.getHeight() + ResourceManager.tableImg.getHeight() / 4;
            aGraphics.setClip(0, ResourceManager.panelY + offset, ResourceManager.screenW, ResourceManager.panelHeight - 2 * offset);

            // Paint item icon
            int yCenter = (ResourceManager.screenH - item.height) / 2 - menuManager.getItem(menuManager.selectedIndex).rowOffset;
            // deltaY is the previous selection's row offset minus the current one's. A move larger
            // than one item height, as when the selection wraps between the ends, is replaced by
            // one height of the opposite sign.
            int deltaY = yCenter - ((ResourceManager.screenH - item.height) / 2 - menuManager.getItem(menuManager.lastIndex).rowOffset);

            if (deltaY < -item.height) deltaY = item.height;
            if (deltaY > item.height) deltaY = -item.height;

            // posY starts deltaY away from the centred position and moves by MathUtil.clamp over
            // scrollCounter and Menu.maxScroll, which drives the slide between rows.
            item.posY = (yCenter - deltaY) + MathUtil.clamp(menuManager.scrollCounter, Menu.maxScroll, deltaY);

            AnimatedImage icons = ResourceManager.menuIcons;
            if (state == 3) icons = ResourceManager.optionIcons;

            if (item.id == 0 && aSelected)
            {
                // With the first item selected, the last item's unselected frame is drawn one row
                // above it; with the last selected, frame 0 is drawn one row below, so the cyclic
                // neighbour stays visible.
                icons.setFrame((menuManager.itemCount - 1) << 1);
                icons.setPosition(item.x, item.getY() - item.height);
                icons.paint(aGraphics);

                if (state == 3)
                {
                    // The parity test is reversed because item.id is the selected item, not the
                    // neighbour. With four options, the neighbour above item 0 is item 3 (odd, so
                    // the sound checkbox), and the neighbour below item 3 is item 0 (even, so
                    // music).
                    if (item.id % 2 == 1)
                        paintIcon(aGraphics, item.x + item.width, item.getY() - item.height, GameData.musicOn);
                    else
                        paintIcon(aGraphics, item.x + item.width, item.getY() - item.height, GameData.soundOn);
                }
            }

            if (item.id == menuManager.itemCount - 1 && aSelected)
            {
                icons.setFrame(0);
                icons.setPosition(item.x, item.getY() + item.height);
                icons.paint(aGraphics);

                if (state == 3)
                {
                    if (item.id % 2 == 1)
                        paintIcon(aGraphics, item.x + item.width, item.getY() + item.height, GameData.musicOn);
                    else
                        paintIcon(aGraphics, item.x + item.width, item.getY() + item.height, GameData.soundOn);
                }
            }

            // Each item has two frames: id * 2 unselected and id * 2 + 1 selected. For example,
            // item 2 selected uses frame 5.
            icons.setFrame((item.id << 1) + (aSelected ? 1 : 0));
            icons.setPosition(item.x, item.getY());
            icons.paint(aGraphics);

            if (state == 3)
            {
                // Even ids show musicOn and odd ids soundOn, matching activateOptionsMenuItem.
                if (item.id % 2 == 0)
                    paintIcon(aGraphics, item.x + item.width, item.getY(), GameData.musicOn);
                else
                    paintIcon(aGraphics, item.x + item.width, item.getY(), GameData.soundOn);
            }
        }
        else
        {
            // paint panel
             MenuItem item = aItem;
            if (item.id == 0)
            {
                int height = ResourceManager.screenH - 2 * ResourceManager.tableImg.getHeight();
                // The about and quit panels grow to fit scrollLimit plus one menu icon and one
                // table height.
                if (height < scrollLimit + ResourceManager.menuIcons.getHeight() + ResourceManager.tableImg.getHeight()) height = scrollLimit + ResourceManager.menuIcons.getHeight() + ResourceManager.tableImg.getHeight();

                if (Transition.state != 0)
                    height = 2 + MathUtil.clamp(Transition.timer, Transition.duration, height - 2);

                ResourceManager.drawPanel(aGraphics, height, Transition.state != 0, false, false, false, true, true);
            }

            // clip to the panel area
            int offset = ResourceManager.tableImg.getHeight() / 3;
            aGraphics.setClip(0, ResourceManager.panelY + offset, ResourceManager.screenW, ResourceManager.panelHeight - 2 * offset);

            // Paint item icon
            final AnimatedImage animator = ResourceManager.menuIcons;
            
            int id = 7;
            // The quit screen draws menuIcons frame 9, the about screen frame 7.
            if (state == 9)
                id = 9;
            animator.setFrame(id);
            animator.setPosition(item.x, item.getY());
            animator.paint(aGraphics);

        }
    }

    private static void paintIcon(Graphics2 aGraphics, int x, int y, boolean on)
    {
        // Frame 0 for on and 1 for off.
        ResourceManager.checkIcons.setFrame(on ? 0 : 1);
        ResourceManager.checkIcons.setPosition(x, y);
        ResourceManager.checkIcons.paint(aGraphics);
    }

    // stars needed to unlock the given act
    private static int scaleValue(int aIndex)
    {
        // Act 1 needs 40, act 2 needs 100, and act 0 or any other index needs 0.
        return aIndex == 1 ? 40 : aIndex == 2 ? 100 : 0;
    }

    // true while the given act is still locked
    private boolean setScale2(int aIndex)
    {
        // Compares the current GameData.score, not maxScore, so act 0 with its threshold of 0 is
        // open for any non-negative score.
        return GameData.score < scaleValue(aIndex);
    }

    /** 
     * Returns true if the level should be disabled.
     */
    private static boolean isLevelCleared(int aLevel)
    {
        // first level
        if (aLevel == 0) return false;

        // Level n of the current act is disabled while level n - 1 has no stars. For example, with
        // skinIndex 1 and stars[0][2] == 0, level index 3 (label "4") is disabled.
        return GameData.stars[ResourceManager.skinIndex - 1][aLevel - 1] <= 0;
    }
    
    /**
     * Handles a key press. While a fade runs, every key is dropped. Otherwise the state decides
     * whether the key changes screen through nextState and a fade-out, or goes to the Menu for
     * navigation and selection.
     */
    public final void invalidateShot2(KeyEvent aEvent)
    {
        // ignore keys while transition mode is on
        if (Transition.state != 0)
            return;

        System.out.println("ScreenMenu.keyPressed: " + aEvent.keyCode + ", " + aEvent.gameAction);

        switch (state)
        {
            case 2:
            case 3:
                if (state == 3)
                {
                    // In options, KEY_OK saves GameData before returning to the main menu.
                    if (aEvent.keyCode == GameAction.KEY_OK)
                    {
                        // Back to main menu
                        GameData.save();
                        nextState = 2;
                        Transition.startFadeOut(this);
                        return;
                    }
                    else
                    if (aEvent.keyCode == GameAction.KEY_BACK)
                    {
                        GameData.toggleMusic();
                        if (GameData.musicOn)
                        {
                            if (!SoundManager.isPlaying()) SoundManager.play();
                        }
                        else
                        {
                            if (SoundManager.isPlaying()) SoundManager.stop();
                        }
                        nextState = 2;
                        Transition.startFadeOut(this);
                        return;
                    }
                    
                }
                // Other keys in the main menu and options go to the Menu.
                menuManager.handleKey(aEvent);
                game.repaint();
                return;
            case 4:
            case 7:
            case 9:
                // Only the quit confirmation treats KEY_OK as exit; on the about and act selection
                // screens it reaches the Menu.
                if (state == 9 && aEvent.keyCode == GameAction.KEY_OK)
                {
                    // quit the application
                    GameCanvas2.getInstance().exit();
                    return;
                }

                // KEY_BACK from act selection also leads to the main menu.
                if (aEvent.keyCode == GameAction.KEY_BACK)
                {
                    // Back to main menu
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }

                menuManager.handleKey(aEvent);
                game.repaint();
                return;
            case 5:
                if (aEvent.keyCode == GameAction.KEY_BACK)
                {
                    // Back to main menu
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }
                // Any other key does nothing here in instructions, because scrolling is polled in
                // updateModeInstructions.
                break;
            case 8:
                // Back from the level grid returns to act selection.
                if (aEvent.keyCode == GameAction.KEY_BACK)
                {
                    // Back to act selection
                    nextState = 7;
                    Transition.startFadeOut(this);
                    return;
                }
                menuManager.handleKey(aEvent);
                game.repaint();
                return;
            case 10:
                // The sound prompt treats KEY_OK, game action 8 and key codes 53 and 100 as yes,
                // and KEY_BACK as no; any other key is ignored.
                if (aEvent.keyCode != GameAction.KEY_OK && aEvent.gameAction != 8 && aEvent.keyCode != 53 && aEvent.keyCode != 100)
                {
                    if (aEvent.keyCode == GameAction.KEY_BACK)
                    {
                        // Either answer sets musicOn and goes to the main menu; only yes starts
                        // the sound.
                        GameData.musicOn = false;
                        nextState = 2;
                        Transition.startFadeOut(this);
                        return;
                    }
                    break;
                }
                GameData.musicOn = true;
                SoundManager.start();
                nextState = 2;
                Transition.startFadeOut(this);
                return;
        }
    }

    public final void invalidateShotDown(KeyEvent aEvent)
    {
    }

    /**
     * Dispatches a Menu selection by state; states without a case (4, 5, 9, 10) ignore it.
     */
    public final void onMenuAction(int aMenuItemIndex)
    {
        Log.begin(100, "ScreenMenu", "activateMenuItem(" + aMenuItemIndex + ")");
        switch (state)
        {
            case 2:
                activateMainMenuItem(aMenuItemIndex);
                break;
            case 3:
                activateOptionsMenuItem(aMenuItemIndex);
                break;
            case 8:
                activateSceneSelectMenuItem(aMenuItemIndex);
                break;
            case 7:
                activateSeasonSelectMenuItem(aMenuItemIndex);
        }
        Log.end(100, "ScreenMenu", "activateMenuItem()");
    }

    private void activateMainMenuItem(int index)
    {
        // Maps main menu positions to screens: 0 to act selection (7), 1 to instructions (5), 2 to
        // options (3), 3 to about (4) and 4 to quit (9).
        Log.begin(100, "ScreenMenu", "activateMainMenuItem(" + index + ")");

        // Start game
        if (index == playItemIndex)
        {
            nextState = 7;
            Transition.startFadeOut(this);
            return;
        }
        else if (index == optionsItemIndex)
        {
            nextState = 5;
            Transition.startFadeOut(this);
            return;
        }
        else if (index == aboutItemIndex)
        {
            nextState = 3;
            Transition.startFadeOut(this);
            return;
        }
        else if (index == quitItemIndex)
        {
            nextState = 4;
            Transition.startFadeOut(this);
            return;
        }
        else if (index == extraItemIndex)
        {
            nextState = 9;
            Transition.startFadeOut(this);
            return;
        }

        // Reached only when the index matches no entry, since every match returns.
        Log.end(100, "ScreenMenu", "activateMainMenuItem()");
    }

    private void activateOptionsMenuItem(int index)
    {
        Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + index + ")");
        // Even indexes toggle music and start or stop SoundManager at once; odd ones only flip
        // soundOn.
        switch (index  % 2)
        {
            case 0:
                GameData.musicOn = !GameData.musicOn;
                if (GameData.musicOn)
                {
                    SoundManager.play();
                }
                else
                {
                    SoundManager.stop();
                }
                break;
            case 1:
                GameData.soundOn = !GameData.soundOn;
                break;
        }

        // Repaints so the checkboxes show the new values.
        game.repaint();

        Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");
    }

    private void activateSeasonSelectMenuItem(int index)
    {
        // Locked acts are ignored.
        if (!setScale2(index))
        {
            nextState = 8;
            ResourceManager.skinIndex = index + 1;
            // Resetting to 1 makes the grid open on the first level of the new act.
            ResourceManager.sceneIndex = 1;
            Transition.startFadeOut(this);
        }
    }
    private void activateSceneSelectMenuItem(int level)
    {
        if (!isLevelCleared(level))
        {
            ResourceManager.sceneIndex = level + 1;

            // create game screen
            GameScreen2 gameScreen = new GameScreen2();
            // Both screen references now point at the new game screen and pendingScreen is
            // cleared, replacing the menu.
            MyApplication.currentScreen = MyApplication.activeScreen = gameScreen;
            MyApplication.pendingScreen = null;
            // Released after the switch; state 0 has no case in paint, so this screen no longer
            // draws with the freed resources.
            ResourceManager.releaseMenuResources3();
            state = 0;
        }
    }

    /**
     * Handles a tap, which is dropped during fades. The soft buttons mostly map to KEY_OK and
     * KEY_BACK presses so taps follow the key paths; other taps go to the first item, the scroll
     * arrows or the Menu.
     */
    public final void pressedLeftButton(int aX, int aY)
    {
        // ignore keys while transition mode is on
        if (Transition.state != 0)
            return;

        GameAction keyActions = GameCanvas2.getInstance().getInput().getKeys();

        switch (state)
        {
            case 2:
            case 3:
            {
                if (state == 3)
                {
                    // In options, the left soft button stands for KEY_OK and the right one for
                    // KEY_BACK.
                    if (ResourceManager.isLeftButtonPressed(aX, aY))
                    {
                        game.getInput().getKeys().press(GameAction.KEY_OK);
                        return;
                    }
                    else
                    if (ResourceManager.isRightButtonPressed(aX, aY))
                    {
                        game.getInput().getKeys().press(GameAction.KEY_BACK);
                        return;
                    }
                }
                // A tap on the first item, or on the left soft button, activates the index
                // returned by menuManager.reset().
                if (menuManager.getItem(0).contains(aX, aY))
                {
                    onMenuAction(menuManager.reset());
                    return;
                }
                else if (ResourceManager.isLeftButtonPressed(aX, aY))
                {
                    onMenuAction(menuManager.reset());
                    return;
                }
                // Arrow hit zones reach two arrow widths either side of arrowX, and from half an
                // arrow height above each arrow's y to one and a half below it. For example, with
                // 20 pixel arrows the top zone spans arrowTopY - 10 to arrowTopY + 30.
                int maxDistance = ResourceManager.arrowIcons.getWidth() << 1;
                int deltaX = Math.abs(aX - ResourceManager.arrowX);
                if (deltaX > maxDistance)
                    return;

                int deltaY = ResourceManager.arrowIcons.getHeight() / 2;
                if (aY >= ResourceManager.arrowTopY - deltaY && aY <= ResourceManager.arrowTopY + deltaY * 3)
                {
                    menuManager.scrollUp();
                    return;
                }

                if (aY >= ResourceManager.arrowBottomY - deltaY && aY <= ResourceManager.arrowBottomY + deltaY * 3)
                {
                    menuManager.scrollDown();
                    return;
                }
                break;
            }
            case 4:
            case 7:
            case 9:
                // The about, act selection and quit screens map the soft buttons to key presses;
                // other taps go to the Menu.
                if (ResourceManager.isLeftButtonPressed(aX, aY))
                {
                    game.getInput().getKeys().press(GameAction.KEY_OK);
                    return;
                }

                if (ResourceManager.isRightButtonPressed(aX, aY))
                {
                    game.getInput().getKeys().press(GameAction.KEY_BACK);
                    return;
                }
                menuManager.pressedLeftButton(aX, aY);
                break;
            case 5:
            {
                if (state == 10)
                {
                    if (ResourceManager.isLeftButtonPressed(aX, aY))
                    {
                        keyActions.press(GameAction.KEY_OK);
                        return;
                    }
                }
                else
                {
                    // If the demo became enabled after the text was built, the first tap only
                    // rebuilds the text.
                    if (!demoSeen && MyApplication.demoEnabled)
                    {
                        loadDefaultLevel();
                        return;
                    }
                }

                // The right soft button leaves instructions directly, not through a key press.
                if (ResourceManager.isRightButtonPressed(aX, aY))
                {
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }

                int maxDistance = ResourceManager.arrowIcons.getWidth() << 1;
                int deltaX = Math.abs(aX - ResourceManager.arrowX);
                if (deltaX > maxDistance)
                    return;

                int deltaY = ResourceManager.arrowIcons.getHeight() / 2;
                if (aY >= ResourceManager.arrowTopY - deltaY && aY <= ResourceManager.arrowTopY + deltaY * 3)
                {
                    // Presses the keys updateModeInstructions reads as up (50) and down (56).
                    keyActions.press(50);
                    game.repaint();
                    return;
                }

                if (aY >= ResourceManager.arrowBottomY - deltaY && aY <= ResourceManager.arrowBottomY + deltaY * 3)
                {
                    keyActions.press(56);
                    game.repaint();
                    return;
                }
                break;
            }
            case 8:
                // The right soft button stands for KEY_BACK, which invalidateShot2 turns into a
                // return to act selection.
                if (ResourceManager.isRightButtonPressed(aX, aY))
                {
                    game.getInput().getKeys().press(GameAction.KEY_BACK);
                    return;
                }
                menuManager.pressedLeftButton(aX, aY);
                break;
        }

        // Taps that fall through every case still cause a repaint.
        game.repaint();
    }

    /**
     * Registers the soft-button keys and four key codes; 50 and 56 are the ones
     * updateModeInstructions polls for scrolling.
     */
    public final void registerKeys()
    {
        GameAction.getInstance().register(GameAction.KEY_OK);
        GameAction.getInstance().register(GameAction.KEY_BACK);

        GameAction.getInstance().register(50);
        GameAction.getInstance().register(52);
        GameAction.getInstance().register(54);
        GameAction.getInstance().register(56);
    }

    public final void pause()
    {
        // stop menu music
        SoundManager.stop();
    }

    public final void resume()
    {
        // play menu music
        SoundManager.play();
    }

    /**
     * Rebuilds the current screen with the same builders as reset(), each clearing the Menu and
     * starting a new fade-in. Act and level selection get their selection back from skinIndex and
     * sceneIndex. No main menu selection is set, and states 5 and 10 are left as they are.
     */
    public final void rebuildLayout()
    {
        switch (state)
        {
           case 2:
                releaseMenuResources2();
                break;
            case 3:
                loadCommonGameResources2();
                break;
            case 4:
                releaseCommonGameResources();
                break;
            case 7:
                releaseGameSetResources2();
                break;
            case 8:
                calculateTextHeight();
                break;
            case 9:
                loadGameSetResources2();
                break;
        }
    }
}
