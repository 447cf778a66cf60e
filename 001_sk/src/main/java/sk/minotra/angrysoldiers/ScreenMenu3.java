/*
 * Drives the game's front-end menus as a state machine whose int state selects one of these
 * screens: the main menu, options, the pages reached from ID_ABOUT and ID_QUIT, scrolling
 * instructions, act choice, a 4 by 5 level grid and a sound prompt. A key or a menu pick sets
 * nextState and starts a fade-out through Transition, and loadInitialResources2 later commits
 * nextState and refills the shared Menu singleton with that screen's items. update runs the
 * one-off loading step and held-key scrolling, invalidateShot2 routes keys, and paint and
 * drawMenuItem draw the background, panels, icons and text for the current state. Progress and
 * settings come from the static Flags fields, and picking an open level hands control to a new
 * GameScreen2.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.screen.MenuItem;
import app.screen.Painter;
import simple.sprite.AnimatedImage;

public final class ScreenMenu3 implements GameScreen, Listener, MenuItemListener, MenuListener {
    /**
     * Current screen code: 1 loading, 2 main menu, 3 options, 4 page opened by ID_ABOUT, 5
     * instructions text, 7 act choice, 8 level grid, 9 page opened by ID_QUIT, 10 sound prompt,
     * and 0 after a level has been started, where paint and key handling do nothing.
     */
    private int state;
    /**
     * Target state chosen before a fade-out. It becomes state only when loadInitialResources2
     * runs, so until then state keeps steering input and drawing.
     */
    private int nextState;
    /**
     * Fetched in the loading step of update. Every builder resets and refills it, so it only ever
     * holds one screen's items, and nothing may use it before the first update.
     */
    private Menu menuManager = null;
    private MyApplication app = null;
    private int iFirstLevelIndexInSet;
    /**
     * Positions of the main menu items in the order loadMenuResources2 adds them. onMenuAction
     * compares picks against them, and loadInitialResources2 uses them to reselect the item that
     * opened a page.
     */
    private int iInstructionsItemIndex;
    private int iOptionsItemIndex;
    private int iAboutItemIndex;
    private int iQuitItemIndex;
    /**
     * Static so it outlives instances, which means only the very first menu screen skips the
     * loading indicator.
     */
    private static boolean firstLaunch = true;

    /**
     * Height of the wrapped text measured for states 4 and 9. drawMenuItem makes their panel
     * taller by this amount.
     */
    private int bonusOffset;
    private int scrollOffset2;
    /**
     * Y just above the last grid row, set by releaseGameSetResources2 and used to size the level
     * panel.
     */
    private int bottomOffset;

    /**
     * Read once in the loading step. When it is set, the screen opens straight on act choice (if
     * showActs is set) or on the level grid, instead of the main menu.
     */
    public boolean hasProgress;
    public boolean showActs;
    /**
     * Countdown for the lock blink on the act screen. It is set to 3000 when a score threshold is
     * first reached and lowered by 33 for each act item drawn in the lock branch.
     */
    private int pauseTimer;

    /**
     * Commits nextState and builds the items for the new state, keeping the previous state so the
     * main menu can restore its selection. Every builder it calls ends with
     * Transition.startFadeIn, so committing a state also starts its fade-in. States with no case
     * here (0, 1 and 10) change state but build nothing.
     */
    public final void loadInitialResources2() {
        int prevState = state;
        state = nextState;
        switch (state) {
            case 2:
                loadMenuResources2();
                // keep the item that led to the closed screen selected
                switch (prevState) {
                    // These cases cover returning from options (3), the about page (4) and
                    // instructions (5). Coming from any other state, the fresh menu keeps its
                    // default selection.
                    case 3:
                        menuManager.setSelectedIndex(iOptionsItemIndex);
                        return;
                    case 4:
                        menuManager.setSelectedIndex(iAboutItemIndex);
                        return;
                    case 5:
                        menuManager.setSelectedIndex(iInstructionsItemIndex);
                        return;
                }
                return;
            case 3:
                releaseMenuResources2();
                return;
            case 4:
                loadCommonGameResources2();
                return;
            // For instructions, a single DUMMY item gives drawMenuItem one item from which to draw
            // the panel, and the wrapped text is drawn by paint.
            case 5:
                menuManager.reset();
                menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
                menuManager.wrap = false;
                // Wraps the instruction text to the table image's width minus half its height. For
                // example, a table 200 wide and 40 high gives 180-pixel lines.
                GameResources.wrapText(ScreenMenu2.calculateResolutionVars2(), GameResources.tableImage.getWidth() - (GameResources.tableImage.getHeight() / 2));
                // Here pipesImage is the text's vertical scroll offset. 0 is the top, and update
                // keeps it between splashSpare - selectorImage and 0.
                GameResources.pipesImage = 0;
                Transition.startFadeIn(this);
                return;
            case 7:
                loadGameSetResources2();
                return;
            case 8:
                releaseGameSetResources2();
                return;
            case 9:
                releaseCommonGameResources();
                return;
            default:
                return;
        }
    }

    /**
     * Starts in state 1 so that the first update performs the loading. Nothing is built here
     * because menuManager is only fetched in that step.
     */
    public ScreenMenu3() {
        Log.enter(0, "ScreenMenu", "ScreenMenu()");
        app = MyApplication.getInstance();
        hasProgress = false;
        showActs = false;
        scrollOffset2 = 0;
        bottomOffset = 0;
        state = 1;
        Log.exit(0, "ScreenMenu", "ScreenMenu()");
    }

    /**
     * Per-frame tick. State 1 does the one-time loading and moves to state 2, 7 or 8, and state 5
     * scrolls the instructions while up or down is held. Other states only advance Transition and
     * request a repaint. The time argument is not read.
     */
    public final void update(long l) {
        int iScrollIncr;
        switch (state) {
            case 1:
                Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");
                // Later menu instances set the loading flag and repaint before resources load, so
                // the loading view can show. The first launch skips this.
                MyApplication.loading = !firstLaunch;
                if (MyApplication.loading) {
                    GameCanvas2.getInstance().repaint();
                }
                firstLaunch = false;
                GameResources.loadMenuResources2();
                menuManager = Menu.getInstance();
                menuManager.setSelectListener(this);
                menuManager.setKeyListener(this);
                ScreenMenu2.setCurrentFont(ScreenMenu2.menuNumberFont);
                // Entering act choice or the grid directly relies on GameResources.scale and
                // progressImage already naming the act and level. The builders select scale - 1 or
                // progressImage - 1, and the grid reads star rows by scale - 1.
                if (hasProgress) {
                    if (showActs) {
                        loadGameSetResources2();
                        state = 7;
                    } else {
                        releaseGameSetResources2();
                        state = 8;
                    }
                } else {
                    loadMenuResources2();
                    state = 2;
                }
                MyApplication.loading = false;
                ((GameCanvas2) app).repaint();
                // Cleared first so that the blink only runs when one of the checks below fires on
                // this visit.
                pauseTimer = 0;
                // Copying score into savedScore and saving means the blink fires once per
                // threshold, not on every visit. scaleValue(1) is 40, scaleValue(2) is 100.
                if (Flags.savedScore < scaleValue(1) && Flags.score >= scaleValue(1)) {
                    Flags.savedScore = Flags.score;
                    Flags.save();
                    pauseTimer = 3000;
                }
                if (Flags.savedScore < scaleValue(2) && Flags.score >= scaleValue(2)) {
                    Flags.savedScore = Flags.score;
                    Flags.save();
                    pauseTimer = 3000;
                }
                // Syncs sound resources at startup: releaseSplashResources3 runs whenever
                // loadInitialResources3 returns false, whatever Flags.soundOn holds.
                if (!ResourceManager.loadInitialResources3()) {
                    ResourceManager.releaseSplashResources3();
                }
                Log.exit(0, "ScreenMenu", "updateModeLoadingRes()");
                break;

            case 5:
                GameAction act = GameCanvas2.getInstance().getInput().getAction();

                // Each direction accepts either of two action codes. Both are tested as held, so
                // scrolling repeats on every frame the key stays down.
                boolean up = (act.isHeld(1) || act.isHeld(50));
                boolean down = (act.isHeld(6) || act.isHeld(56));

                // Frames with scroll input return early, so Transition.update and the final
                // repaint below only run on frames without it.
                if (down || up) {
                    // The step is twice screenHeight / 60. A 320-pixel screen gives 5 * 2 = 10
                    // pixels per frame, and below 60 pixels the step is 0 and the text cannot
                    // move.
                    int scroll = GameResources.screenHeight / 60;
                    iScrollIncr = scroll << 1;
                    // If both directions are held, up wins. Scrolling up raises the offset towards
                    // 0, the top of the text.
                    if (up) {
                        GameResources.pipesImage += iScrollIncr;
                        if (GameResources.pipesImage > 0) {
                            GameResources.pipesImage = 0;
                        }
                        ((GameCanvas2) app).repaint();
                        return;
                    }
                    // the text fits on screen, nothing to scroll
                    if (GameResources.splashSpare - GameResources.selectorImage > 0) {
                        return;
                    }
                    // Scrolling down lowers the offset, floored at splashSpare - selectorImage.
                    // For example, 200 - 500 = -300 is the farthest the text can go.
                    GameResources.pipesImage -= iScrollIncr;
                    if (GameResources.pipesImage < GameResources.splashSpare - GameResources.selectorImage) {
                        GameResources.pipesImage = GameResources.splashSpare - GameResources.selectorImage;
                    }
                    ((GameCanvas2) app).repaint();
                    return;
                }
                break;
        }
        Transition.update();
        ((GameCanvas2) app).repaint();
    }

    /**
     * Builds the five main-menu items in one column, centred horizontally within arrowUpY. The
     * first item is vertically centred and the rest stack below it at the menuIcons height. The
     * index fields set here must follow the order of the addItem calls, since picks and
     * reselection depend on them.
     */
    private void loadMenuResources2() {
        menuManager.reset();
        int w = GameResources.menuIcons.getWidth();
        int h = GameResources.menuIcons.getHeight();
        // Horizontal centring: for example, arrowUpY 240 and an icon width of 160 give x = 40.
        int x = (GameResources.arrowUpY - w) / 2;
        int y = (GameResources.screenHeight - h) / 2;
        menuManager.addItem(new MenuItem("ID_PLAY", x, y, w, h));
        y += h;
        iFirstLevelIndexInSet = 0;
        menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, w, h));
        y += h;
        iInstructionsItemIndex = 1;
        menuManager.addItem(new MenuItem("ID_OPTIONS", x, y, w, h));
        y += h;
        iOptionsItemIndex = 2;
        menuManager.addItem(new MenuItem("ID_ABOUT", x, y, w, h));
        y += h;
        iAboutItemIndex = 3;
        menuManager.addItem(new MenuItem("ID_QUIT", x, y, w, h));
        iQuitItemIndex = 4;
        Transition.startFadeIn(this);
    }

    /**
     * Builds the options screen as four unlabeled items laid out like the main menu. onMenuAction
     * maps even indices to the sound flag and odd indices to the music flag, and drawMenuItem
     * draws a matching check box beside each item.
     */
    private void releaseMenuResources2() {
        menuManager.reset();
        int w = GameResources.menuIcons.getWidth();
        int h = GameResources.menuIcons.getHeight();
        int x = (GameResources.arrowUpY - w) / 2;
        int y = (GameResources.screenHeight - h) / 2;
        menuManager.addItem(new MenuItem("", x, y, w, h));
        y += h;
        menuManager.addItem(new MenuItem("", x, y, w, h));
        y += h;
        menuManager.addItem(new MenuItem("", x, y, w, h));
        y += h;
        menuManager.addItem(new MenuItem("", x, y, w, h));
        Transition.startFadeIn(this);
    }

    /**
     * Builds the page reached from ID_ABOUT (state 4): one item half an icon above centre, plus
     * the text from ScreenMenu2.loadSplashResources2 wrapped to the panel width. The measured text
     * height goes into bonusOffset so the panel can grow to fit it.
     */
    private void loadCommonGameResources2() {
        menuManager.reset();
        menuManager.wrap = false;

        int w = GameResources.menuIcons.getWidth();
        int h = GameResources.menuIcons.getHeight();
        int x = (GameResources.arrowUpY - w) / 2;
        // Half an icon above centre: a 320-pixel screen and a 48-pixel icon give (272 / 2) - 24 =
        // 112.
        int y = ((GameResources.screenHeight - h) / 2) - (h / 2);

        menuManager.addItem(new MenuItem("", x, y, w, h));

        GameResources.wrapText(ScreenMenu2.loadSplashResources2(), GameResources.tableImage.getWidth() - (GameResources.tableImage.getHeight() / 2));
        GameResources.pipesImage = 0;

        bonusOffset = GameResources.calculateTextHeight();

        Transition.startFadeIn(this);
    }

    /**
     * Same layout for the page reached from ID_QUIT (state 9), except the item sits only a quarter
     * icon above centre and the text comes from ScreenMenu2.onMenuAction(18).
     */
    private void releaseCommonGameResources() {
        menuManager.reset();
        menuManager.wrap = false;

        int w = GameResources.menuIcons.getWidth();
        int h = GameResources.menuIcons.getHeight();
        int x = (GameResources.arrowUpY - w) / 2;
        int y = ((GameResources.screenHeight - h) / 2) - (h / 4);

        menuManager.addItem(new MenuItem("", x, y, w, h));

        GameResources.wrapText(ScreenMenu2.onMenuAction(18), GameResources.tableImage.getWidth() - (GameResources.tableImage.getHeight() / 2));
        GameResources.pipesImage = 0;

        bonusOffset = GameResources.calculateTextHeight();

        Transition.startFadeIn(this);
    }

    /**
     * Builds the three act items in a column, with cyclic selection. The column starts one item
     * height above centre, with a gap of actSelectionPending's height between items. For example,
     * a 320-pixel screen, h 60 and a gap of 20 give y = 70, 150 and 230. The selection starts at
     * the current act because GameResources.scale is 1-based.
     */
    private void loadGameSetResources2() {
        menuManager.reset();
        menuManager.setFlags(16);
        menuManager.cyclic = true;

        int gap = ScreenMenu2.actSelectionPending.getHeight();
        int w = GameResources.actsImage.getWidth();
        int h = GameResources.actsImage.getHeight();
        int x = (GameResources.arrowUpY - w) / 2;
        int y;

        y = ((GameResources.screenHeight - h) / 2) - h;
        menuManager.addItem(new MenuItem("ACT1", x, y, w, h));
        y += h + gap;
        menuManager.addItem(new MenuItem("ACT2", x, y, w, h));
        y += h + gap;
        menuManager.addItem(new MenuItem("ACT3", x, y, w, h));

        menuManager.setSelectedIndex(GameResources.scale - 1);
        Transition.startFadeIn(this);
    }

    /**
     * Builds the level grid: twenty items labelled 1 to 20 in five rows of four, with step 4
     * matching the row length and cyclic selection. The selection starts on progressImage - 1
     * because the level number is 1-based.
     */
    private void releaseGameSetResources2() {
        menuManager.reset();
        menuManager.setFlags(20);
        menuManager.step = 4;
        menuManager.cyclic = true;

        int w = GameResources.levelsImage.getWidth();
        int h = GameResources.levelsImage.getHeight();
        // Subtracting -4 adds back the four pixels lost to row overlap, since five rows that each
        // advance by h - 1 span 5h - 4. For example, a 320-pixel screen and h 40 give y = (320 -
        // 200 + 4) / 2 = 62.
        int y = (GameResources.screenHeight - (h * 5) - (-4)) / 2;
        int x;

        x = (GameResources.arrowUpY - (w * 4)) / 2;
        int startX = x;

        // 5 rows of 4 levels, rows overlap by one pixel
        int k = 1;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                menuManager.addItem(new MenuItem("" + k, x, y, w, h));
                x += w;
                ++k;
            }
            x = startX;
            y += h - 1;
        }

        // After the loop, y has advanced by 5 * (h - 1), so this equals y0 + 4h - 5. With the
        // numbers above that is 62 + 160 - 5 = 217, one pixel above the last row's top at 218.
        bottomOffset = y - GameResources.levelsImage.getHeight();
        menuManager.setSelectedIndex(GameResources.progressImage - 1);
        Transition.startFadeIn(this);
    }

    /**
     * Handles a confirmed pick from the Menu. Navigation picks only set nextState and start a
     * fade-out, leaving the rebuild to loadInitialResources2. Options picks toggle a flag at once,
     * and the act and level screens ignore closed entries.
     */
    public final void onMenuAction(int itemIndex) {
        Log.enter(100, "ScreenMenu", "activateMenuItem(" + itemIndex + ")");
        switch (state) {
            case 2:
                Log.enter(100, "ScreenMenu", "activateMainMenuItem(" + itemIndex + ")");
                // Play leads to act choice. Comparing with 0 relies on ID_PLAY being the first
                // item added.
                if (itemIndex == 0) {
                    nextState = 7;
                    Transition.startFadeOut(this);
                    break;
                }
                if (itemIndex == iInstructionsItemIndex) {
                    nextState = 5;
                    Transition.startFadeOut(this);
                    break;
                }
                if (itemIndex == iOptionsItemIndex) {
                    nextState = 3;
                    Transition.startFadeOut(this);
                    break;
                }
                if (itemIndex == iAboutItemIndex) {
                    nextState = 4;
                    Transition.startFadeOut(this);
                    break;
                }
                if (itemIndex == iQuitItemIndex) {
                    nextState = 9;
                    Transition.startFadeOut(this);
                    break;
                }
                Log.exit(100, "ScreenMenu", "activateMainMenuItem()");
                break;

            case 3:
                Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + itemIndex + ")");
                // Index parity picks the flag, matching drawMenuItem's check boxes: 0 and 2 are
                // sound, 1 and 3 are music. Nothing is saved here; SELECT saves and CANCEL
                // restores in invalidateShot2.
                switch (itemIndex % 2) {
                    case 0:
                        Flags.soundOn = !Flags.soundOn;
                        // Sound resources follow the new value immediately:
                        // releaseSplashResources3 runs when sound is turned on,
                        // calculateResolutionVars4 when it is turned off.
                        if (Flags.soundOn) {
                            ResourceManager.releaseSplashResources3();
                        } else {
                            ResourceManager.calculateResolutionVars4();
                        }
                        break;
                    case 1:
                        Flags.musicOn = !Flags.musicOn;
                        break;
                }
                ((GameCanvas2) app).repaint();
                Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
                break;

            case 7:
                // setScale2 is true while the score is below the act's threshold, so only open
                // acts proceed. Act 0's threshold is 0.
                if (!setScale2(itemIndex)) {
                    nextState = 8;
                    // Act and level are stored 1-based, and a newly chosen act always starts its
                    // grid at level 1.
                    GameResources.scale = itemIndex + 1;
                    GameResources.progressImage = 1;
                    Transition.startFadeOut(this);
                }
                break;

            case 8:
                // isLevelCleared is true when the previous level has no stars, which keeps this
                // level closed. The first level is never closed.
                if (!isLevelCleared(itemIndex)) {
                    GameResources.progressImage = itemIndex + 1;
                    // Hands control to the game: the new screen becomes both current and pending,
                    // the overlay is dropped and menu resources are released. Setting state to 0
                    // leaves paint and key handling with no case to act on.
                    MyApplication.currentScreen = MyApplication.pendingScreen = new GameScreen2();
                    MyApplication.overlay = null;
                    GameResources.releaseMenuResources2();
                    state = 0;
                }
                break;

        }
        Log.exit(100, "ScreenMenu", "activateMenuItem()");
    }

    public final void onBodyDestroyed(KeyEvent keyEvent) {
    }

    /**
     * Key handler registered with the Menu in the loading step. Keys are dropped while
     * Transition.state is non-zero, so nextState cannot change during a fade. CANCEL generally
     * fades to the parent screen, and keys not handled here go to menuManager.handleKey.
     */
    public final void invalidateShot2(KeyEvent keyEvent) {
        if (Transition.state != 0) {
            return;
        }
        System.out.println("ScreenMenu.keyPressed: " + keyEvent.action + ", " + keyEvent.keyCode);
        switch (state) {
            case 2:
            case 3:
                // States 2 and 3 share the Menu key path, but options also handles SELECT (save
                // Flags and return) and CANCEL itself.
                if (state == 3) {
                    if (keyEvent.action == GameAction.SELECT) {
                        Flags.save();
                        nextState = 2;
                        Transition.startFadeOut(this);
                        return;
                    }
                    if (keyEvent.action == GameAction.CANCEL) {
                        // Undoing options means resyncing sound resources to the restored flag.
                        // The same call that onMenuAction's toggle would make happens only when
                        // the result of loadInitialResources3 disagrees with Flags.soundOn.
                        Flags.restore();
                        if (Flags.soundOn) {
                            if (!ResourceManager.loadInitialResources3()) {
                                ResourceManager.releaseSplashResources3();
                            }
                        } else {
                            if (ResourceManager.loadInitialResources3()) {
                                ResourceManager.calculateResolutionVars4();
                            }
                        }
                        nextState = 2;
                        Transition.startFadeOut(this);
                        return;
                    }
                }
                menuManager.handleKey(keyEvent);
                ((GameCanvas2) app).repaint();
                return;

            case 4:
            case 7:
            case 9:
                // On the page reached from ID_QUIT, SELECT pauses the canvas instead of reaching
                // the Menu.
                if (state == 9 && keyEvent.action == GameAction.SELECT) {
                    GameCanvas2.getInstance().pause();
                    return;
                }
                if (keyEvent.action == GameAction.CANCEL) {
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }
                menuManager.handleKey(keyEvent);
                ((GameCanvas2) app).repaint();
                return;

            // Instructions only react to CANCEL here. Scrolling comes from held keys in update,
            // and no key is passed to the Menu.
            case 5:
                if (keyEvent.action == GameAction.CANCEL) {
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }
                break;

            // CANCEL from the level grid steps back to act choice, not to the main menu.
            case 8:
                if (keyEvent.action == GameAction.CANCEL) {
                    nextState = 7;
                    Transition.startFadeOut(this);
                    return;
                }
                menuManager.handleKey(keyEvent);
                ((GameCanvas2) app).repaint();
                return;

            case 10:
                // Sound prompt: SELECT, a backspace key code, action 53 or action 'd' set soundOn
                // and call loadSplashResources3, while CANCEL clears soundOn. Both lead to the
                // main menu without saving Flags here.
                if (keyEvent.action == GameAction.SELECT ||
                        keyEvent.keyCode == '\b' || keyEvent.action == 53 || keyEvent.action == 'd') {
                    Flags.soundOn = true;
                    ResourceManager.loadSplashResources3();
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }
                if (keyEvent.action == GameAction.CANCEL) {
                    Flags.soundOn = false;
                    nextState = 2;
                    Transition.startFadeOut(this);
                    return;
                }
                break;
        }
    }

    /**
     * Delegates to the same ResourceManager call that onMenuAction makes when sound is turned off.
     */
    public final void calculateResolutionVars2() {
        ResourceManager.calculateResolutionVars4();
    }

    /**
     * Delegates to the same ResourceManager call that onMenuAction makes when sound is turned on.
     */
    public final void loadSplashResources2() {
        ResourceManager.releaseSplashResources3();
    }

    /**
     * Rebuilds the current state's items without changing state. Unlike loadInitialResources2, it
     * does not restore the main menu's selection. Each builder restarts the fade-in. State 5 has
     * no case, so its DUMMY item and wrapped text stay as they are.
     */
    public final void releaseSplashResources2() {
        switch (state) {
            case 2:
                loadMenuResources2();
                return;
            case 3:
                releaseMenuResources2();
                return;
            case 4:
                loadCommonGameResources2();
                return;
            case 7:
                loadGameSetResources2();
                return;
            case 8:
                releaseGameSetResources2();
                return;
            case 9:
                releaseCommonGameResources();
                return;
            default:
                return;
        }
    }

    /**
     * Every state tiles the background with drawBodies and paints the Menu, then adds text and
     * side bars on top. Only state 10 draws its bars before the Menu.
     */
    public final void paint(Painter g) {
        switch (state) {
            case 2:
                drawBodies(g);
                menuManager.paint(g);
                return;
            case 3:
                drawBodies(g);
                menuManager.paint(g);
                GameResources.drawRightBar(g, 2);
                return;
            case 4:
                drawBodies(g);
                menuManager.paint(g);
                // The text offset is recomputed every frame from item 0's base Y, so the text
                // follows the icon and is not scrolled by keys. For example, base 112, required
                // 20, arrows 16 and table 40 give 112 - (20 + 16 + 10) = 66.
                int pos = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
                int target = GameResources.required + pos;
                GameResources.pipesImage = menuManager.getItem(0).getBaseY() - target;
                System.out.println("Resources.iInstrOffsetY : " + GameResources.pipesImage);
                GameResources.drawText(g, true);
                GameResources.drawRightBar(g, 2);
                return;
            case 5:
                drawBodies(g);
                menuManager.paint(g);
                GameResources.drawText(g, false);
                GameResources.drawRightBar(g, 2);
                return;
            case 7:
                drawBodies(g);
                menuManager.paint(g);
                GameResources.drawLeftBar(g, 0);
                GameResources.drawRightBar(g, 2);
                return;
            case 8:
                drawBodies(g);
                menuManager.paint(g);
                GameResources.drawLeftBar(g, 0);
                GameResources.drawRightBar(g, 2);
                return;
            case 9:
                drawBodies(g);
                menuManager.paint(g);
                // Same text anchoring as in state 4.
                int textPos = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
                int textTarget = GameResources.required + textPos;
                GameResources.pipesImage = menuManager.getItem(0).getBaseY() - textTarget;
                GameResources.drawText(g, true);
                GameResources.drawLeftBar(g, 0);
                GameResources.drawRightBar(g, 2);
                return;
            case 10:
                drawBodies(g);
                GameResources.drawLeftBar(g, 0);
                GameResources.drawRightBar(g, 1);
                menuManager.paint(g);
                // The prompt text is held back until the transition has finished.
                if (Transition.state == 0) {
                    GameResources.drawText(g, true);
                }
                return;
        }
    }

    /**
     * Sets the clip to the whole arrowUpY by screenHeight area, which drawMenuItem narrows with
     * clipRect, and then tiles ditherImage over it.
     */
    private static void drawBodies(Painter g) {
        g.setColor(0x110C01);
        g.setClip(0, 0, GameResources.arrowUpY, GameResources.screenHeight);
        GameResources.tileImage(g, GameResources.ditherImage, 0, 0, GameResources.arrowUpY, GameResources.screenHeight);
    }

    /**
     * Draws one Menu item in the current state's style, and for item 0 also draws the state's
     * panel, so the panel is not repeated for other items. While a transition runs, each panel
     * height is recomputed as 2 plus SoundManager.clamp of the transition timer, duration and
     * height minus 2, and drawPanel is told that a transition is active. The text branches leave a
     * clipRect in place for the text that paint draws after the Menu.
     */
    public final void drawMenuItem(Painter g, MenuItem item, boolean isSelected) {
        int iPanelOffset;

        if (state == 10) {
            if (item.id == 0) {
                // Starts from the screen height minus two table heights, is raised to at least two
                // and a half table heights, and is then capped at one table height, with the cap
                // applied last. For example, table 40 and screen 320 give 240, then 240, then 40.
                iPanelOffset = GameResources.screenHeight - (GameResources.tableImage.getHeight() << 1);

                if (iPanelOffset < (GameResources.tableImage.getHeight() / 2) * 5) {
                    iPanelOffset = (GameResources.tableImage.getHeight() / 2) * 5;
                }

                if (iPanelOffset > GameResources.tableImage.getHeight()) {
                    iPanelOffset = GameResources.tableImage.getHeight();
                }

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelOffset - 2);
                }

                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        false, false, false, false, false);
            }
        } else if (state == 7) {
            if (item.id == 0) {
                iPanelOffset = GameResources.screenHeight - GameResources.tableImage.getHeight();

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelOffset - 2);
                }

                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        false, false, false, true, true);
            }

            // Only when no transition runs, the selected act's image is painted inside a clip
            // inset 2 pixels from the item's edges. The same condition guards restore, so save and
            // restore stay paired.
            if (isSelected && Transition.state == 0) {
                g.save();
                g.setColor(0xFF96);
                g.setClip(item.getX(), item.getY(), item.getWidth(), item.getHeight());
                g.clipRect(item.getX() + 2, item.getY() + 2, item.getWidth() - 4, item.getHeight() - 4);
            }

            // actsImage has one frame per act, chosen by item id.
            GameResources.actsImage.setFrame(item.id);
            GameResources.actsImage.setPosition(item.getX(), item.getY());
            GameResources.actsImage.paint(g);

            if (isSelected && Transition.state == 0) {
                g.restore();
            }

            // Taken for a locked act, or for every act after the first while pauseTimer is
            // positive; act 0 never takes it. Each such call takes 33 off pauseTimer, so with two
            // acts in this branch 3000 lasts about 46 paints.
            if (item.id > 0 && (setScale2(item.id) || pauseTimer > 0)) {
                pauseTimer -= 33;

                // a locked act always shows its lock, a freshly unlocked one blinks it while pauseTimer runs
                if (GameCanvas2.getTick() % 6L < 3L || setScale2(item.id)) {
                    // The overlay tiles strImage over the item and places the lock in the
                    // bottom-right corner, 2 pixels in from both edges.
                    GameResources.tileImage(g, GameResources.strImage, item.getX(), item.getY(), item.getWidth(), item.getHeight());
                    GameResources.lockImage.drawAt(g, (item.getX() + item.getWidth()) - GameResources.lockImage.getWidth() - 2,
                            (item.getY() + item.getHeight()) - GameResources.lockImage.getHeight() - 2);
                    GameResources.textBuffer.setLength(0);
                    GameResources.textBuffer.append(" ");
                    GameResources.textBuffer.append(scaleValue(item.id));
                    GameResources.textBuffer.append(" ");

                    // The threshold text is right-aligned against the lock's left edge, and the
                    // gameSet icon sits left of the text. Both are vertically centred on the lock.
                    int textWidth = ScreenMenu2.loadImage(GameResources.textBuffer.toString());
                    ScreenMenu2.drawString(g, (((item.getX() + item.getWidth()) - GameResources.lockImage.getWidth()) - 2) - textWidth,
                            (((item.getY() + item.getHeight()) - GameResources.lockImage.getHeight()) + ((GameResources.lockImage.getHeight() - ScreenMenu2.loadInitialResources2()) / 2)) - 2,
                            GameResources.textBuffer.toString());
                    GameResources.gameSet.drawAt(g, (((((item.getX() + item.getWidth()) - GameResources.lockImage.getWidth()) - 2) - textWidth) - GameResources.gameSet.getWidth()),
                            (((item.getY() + item.getHeight()) - GameResources.lockImage.getHeight()) + ((GameResources.lockImage.getHeight() - GameResources.gameSet.getHeight()) / 2)) - 2);
                }

                // Once an open act's blink has run out, one more repaint is requested so the act
                // is drawn in its normal style.
                if (!setScale2(item.id) && pauseTimer <= 0) {
                    ((GameCanvas2) app).repaint();
                }

                // Locked or blinking acts skip the label and score drawn below.
                return;
            }

            // For an open act, 'ACT n' (1-based) goes above the item's left edge and ' best | max'
            // goes on the right, where max is three per entry of Flags.levelGrid[0]. For example,
            // 20 entries give 60.
            GameResources.textBuffer.setLength(0);
            GameResources.textBuffer.append("ACT ");
            GameResources.textBuffer.append(item.id + 1);

            ScreenMenu2.drawString(g, item.getX(), item.getY() - ScreenMenu2.loadInitialResources2(), GameResources.textBuffer.toString());

            short iBestScore = Flags.actScores[item.id];
            GameResources.textBuffer.setLength(0);
            GameResources.textBuffer.append(" ");
            GameResources.textBuffer.append(iBestScore);
            GameResources.textBuffer.append(" | ");
            GameResources.textBuffer.append(Flags.levelGrid[0].length * 3);
            int w = ScreenMenu2.loadImage(GameResources.textBuffer.toString());

            ScreenMenu2.drawString(g, (item.getX() + item.getWidth()) - w, item.getY() - ScreenMenu2.loadInitialResources2(), GameResources.textBuffer.toString());

            // Centres the gameSet icon against the text height given by
            // ScreenMenu2.loadInitialResources2 and places it just left of the score.
            int yd = (GameResources.gameSet.getHeight() - ScreenMenu2.loadInitialResources2()) / 2;
            GameResources.gameSet.drawAt(g, ((item.getX() + item.getWidth()) - w) - GameResources.gameSet.getWidth(), (item.getY() - ScreenMenu2.loadInitialResources2()) - yd);
        } else if (state == 8) {
            if (item.id == 0) {
                // The level panel reaches half a table height past bottomOffset, for example 217 +
                // 20 = 237.
                iPanelOffset = bottomOffset + GameResources.tableImage.getHeight() / 2;

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelOffset - 2);
                }

                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        false, false, false, true, true);
            }

            boolean bLevelCleared = isLevelCleared(item.id);
            // Frame 0 when selected, otherwise 2 for a closed level and 1 for an open one. The
            // selected frame wins even on a closed level, which still gets its lock.
            GameResources.levelsImage.setFrame(isSelected ? 0 : (bLevelCleared ? 2 : 1));
            GameResources.levelsImage.setPosition(item.getX(), item.getY());
            GameResources.levelsImage.paint(g);

            if (bLevelCleared) {
                GameResources.lockImage.drawAt(g,
                        item.getX() + ((item.getWidth() - GameResources.lockImage.getWidth()) / 2),
                        item.getY() + ((item.getHeight() - GameResources.lockImage.getHeight()) / 2));

            } else {
                int w = ScreenMenu2.currentStringWidth(item.getLabel());
                int textX = (item.getWidth() - w) / 2;
                ScreenMenu2.drawCurrentString(g, item.getX() + textX, item.getY() + (ScreenMenu2.optionsItemId.getHeight() / 2), item.getLabel());

                // Stars are read from the current act's row, indexed by the 0-based item id. They
                // are drawn as a centred row of gameSet icons, two icon heights above the item's
                // bottom. For example, an item 40 wide with three stars 10 wide starts at x offset
                // 5.
                short iStars = Flags.levelStars[GameResources.scale - 1][item.id];
                int x = (item.getWidth() - (iStars * GameResources.gameSet.getWidth())) / 2;

                for (int i = 0; i < iStars; i++) {
                    GameResources.gameSet.drawAt(g, item.getX() + x, item.getY() + item.getHeight() - (GameResources.gameSet.getHeight() << 1));
                    x += GameResources.gameSet.getWidth();
                }
            }
        } else if (state == 5) {
            if (item.id == 0) {
                int iPanelHeight = GameResources.screenHeight - GameResources.tableImage.getHeight();
                iPanelOffset = iPanelHeight;

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelHeight - 2);
                }

                // Arrow hints: up while the text is scrolled away from its top (offset below 0),
                // down while the offset is still above iPanelHeight - selectorImage.
                boolean up = GameResources.pipesImage < 0;
                boolean down = GameResources.pipesImage > iPanelHeight - GameResources.selectorImage;
                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        false, up, down, true, true);
            }

            int margin = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
            // Clips the text drawn after the Menu to the inside of the panel, leaving a margin
            // above and below.
            g.clipRect(0, GameResources.required + margin, GameResources.arrowUpY, GameResources.splashSpare - (margin << 1));
        } else if (state == 4 || state == 9) {
            if (item.id == 0) {

                iPanelOffset = GameResources.screenHeight - (GameResources.tableImage.getHeight() << 1);
                // The panel is at least the icon height plus the measured text height plus one
                // table height. For example, 48 + 200 + 40 = 288, which beats 320 - 80 = 240.
                if (iPanelOffset < GameResources.menuIcons.getHeight() + bonusOffset + GameResources.tableImage.getHeight()) {
                    iPanelOffset = GameResources.menuIcons.getHeight() + bonusOffset + GameResources.tableImage.getHeight();
                }

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelOffset - 2);
                }

                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        false, false, false, true, true);
            }

            int margin = GameResources.tableImage.getHeight() / 3;
            g.clipRect(0, GameResources.required + margin, GameResources.arrowUpY, GameResources.splashSpare - (margin << 1));

            AnimatedImage icons = GameResources.menuIcons;
            // Icon frame 9 is used on the page reached from ID_QUIT, frame 7 on the page reached
            // from ID_ABOUT.
            icons.setFrame(((state == 9) ? 9 : 7));
            icons.setPosition(item.getX(), item.getY());
            icons.paint(g);

        } else {
            // Main menu and options: the panel is sized as in state 10 but without the final cap,
            // with true passed for every flag.
            if (item.id == 0) {
                iPanelOffset = GameResources.screenHeight - (GameResources.tableImage.getHeight() << 1);

                if (iPanelOffset < ((GameResources.tableImage.getHeight() / 2) * 5)) {
                    iPanelOffset = ((GameResources.tableImage.getHeight() / 2) * 5);
                }

                if (Transition.state != 0) {
                    iPanelOffset = 2 + SoundManager.clamp(Transition.timer, Transition.duration, iPanelOffset - 2);
                }

                GameResources.drawPanel(g, iPanelOffset, Transition.state != 0,
                        true, true, true, true, true);
            }

            int margin = GameResources.arrowsImage.getHeight() + GameResources.tableImage.getHeight() / 4;
            g.clipRect(0, GameResources.required + margin, GameResources.arrowUpY, GameResources.splashSpare - (margin << 1));

            // scroll the item from the previously selected position towards the current one
            int targetY = (GameResources.screenHeight - item.getHeight()) / 2;
            targetY -= menuManager.getItem(menuManager.selectedIndex).baseY;

            int previousY = ((GameResources.screenHeight - item.getHeight()) / 2);
            previousY -= menuManager.getItem(menuManager.lastIndex).baseY;

            int delta = targetY - previousY;
            // A jump of more than one item height means the selection wrapped, and it is treated
            // as a single step the other way. For example, with items 48 pixels high, going from
            // the fifth item to the first gives delta 4 * 48 = 192, which becomes -48.
            if (delta < -item.getHeight()) {
                delta = item.getHeight();
            }

            if (delta > item.getHeight()) {
                delta = -item.getHeight();
            }

            item.offsetY = targetY - delta + SoundManager.clamp(menuManager.scrollCounter, Menu.maxScroll, delta);

            // Options use optionIcons. Each item has two frames: the even frame when not selected,
            // the odd frame when selected.
            AnimatedImage icons = GameResources.menuIcons;
            if (state == 3) {
                icons = GameResources.optionIcons;
            }

            // the last item is repeated above the first one
            if ((item.id == 0) && isSelected) {
                // Frame (itemCount - 1) * 2 is the last item's unselected frame.
                icons.setFrame((menuManager.itemCount - 1) << 1);
                icons.setPosition(item.getX(), item.getY() - item.getHeight());
                icons.paint(g);

                if (state == 3) {
                    // item.id here is that of the drawn original. With four options the repeated
                    // neighbour has the opposite parity, so this test is inverted: the copy of
                    // item 3 above item 0 shows music, and the copy of item 0 below item 3 shows
                    // sound.
                    if (item.id % 2 == 1) {
                        paintIcon(g, item.getX() + item.getWidth(), item.getY() - item.getHeight(), Flags.soundOn);
                    } else {
                        paintIcon(g, item.getX() + item.getWidth(), item.getY() - item.getHeight(), Flags.musicOn);
                    }
                }
            }

            // the first item is repeated below the last one
            if ((item.id == menuManager.itemCount - 1) && isSelected) {
                // Frame 0 is the first item's unselected frame.
                icons.setFrame(0);
                icons.setPosition(item.getX(), item.getY() + item.getHeight());
                icons.paint(g);

                if (state == 3) {
                    if (item.id % 2 == 1) {
                        paintIcon(g, item.getX() + item.getWidth(), item.getY() + item.getHeight(), Flags.soundOn);
                    } else {
                        paintIcon(g, item.getX() + item.getWidth(), item.getY() + item.getHeight(), Flags.musicOn);
                    }
                }
            }

            icons.setFrame((item.id << 1) + (isSelected ? 1 : 0));
            icons.setPosition(item.getX(), item.getY());
            icons.paint(g);

            // Check box to the right of the item: even ids show sound and odd ids show music,
            // matching onMenuAction.
            if (state == 3) {
                if (item.id % 2 == 0) {
                    paintIcon(g, item.getX() + item.getWidth(), item.getY(), Flags.soundOn);
                } else {
                    paintIcon(g, item.getX() + item.getWidth(), item.getY(), Flags.musicOn);
                }
            }
        }
    }

    /**
     * Frame 0 is drawn for a set flag, frame 1 for a cleared one.
     */
    private static void paintIcon(Painter g, int x, int y, boolean flag) {
        GameResources.checkImage.setFrame(flag ? 0 : 1);
        GameResources.checkImage.setPosition(x, y);
        GameResources.checkImage.paint(g);
    }

    /**
     * Score needed to open an act, by 0-based act index. Any index other than 1 and 2 needs 0.
     */
    private static int scaleValue(int scale) {
        if (scale == 1) {
            return 40;
        }
        if (scale == 2) {
            return 100;
        }
        return 0;
    }

    /**
     * True while the act is still locked, that is, while Flags.score is below its threshold. For
     * example, a score of 60 opens act 1 (threshold 40) but not act 2 (threshold 100).
     */
    private boolean setScale2(int scale) {
        if (Flags.score < scaleValue(scale)) {
            return true;
        }
        return false;
    }

    /**
     * True when the level at 0-based index set must stay closed. Level 0 is always open, and any
     * other level opens once the level before it in the current act has at least one star.
     */
    private static boolean isLevelCleared(int set) {
        if (set == 0) {
            return false;
        }
        if (Flags.levelStars[GameResources.scale - 1][set - 1] <= 0) {
            return true;
        }
        return false;
    }

}
