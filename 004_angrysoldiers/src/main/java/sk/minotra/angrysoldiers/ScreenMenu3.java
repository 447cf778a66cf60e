/*
 * Runs the game's menu screens as one state machine over the MODE constants: the loading step,
 * main menu, sound/vibration options, about text, quit screen, instructions, splash prompt, act
 * picker and level grid. Key and touch handlers set nextState and call
 * ScreenManager.startTransition, and calculateResolutionVars2 commits nextState and rebuilds the
 * shared Menu for the new mode. Each init method clears that Menu and lays out MenuItems from
 * ResourceManager sprite sizes. paint and the per-item paint overload draw the panels, buttons and
 * text for the current mode. Act gates and level locks come from Progress star counts, and picking
 * an unlocked level hands control to a new GameScreen2.
 */
package sk.minotra.angrysoldiers;

import simple.anim.AnimatedImage;
import simple.core.GameCanvas2;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.log.Log;
import app.screen.Graphics2;

/**
 * The state field picks the branch that every callback takes. The Menu singleton is shared by all
 * modes, so each init method clears it before adding items.
 */
public final class ScreenMenu3 implements GameScreen, Listener, MenuListener, GameResources {
    /**
     * Main-menu item positions, fixed to 0..4 in insertion order by initMainMenu: optionsItemIndex
     * holds the ID_INSTRUCTIONS item, aboutItemIndex ID_OPTIONS, quitItemIndex ID_ABOUT and
     * extraItemIndex ID_QUIT. onMenuAction compares activated indices against them, and
     * calculateResolutionVars2 reselects one on return.
     */
    private int playItemIndex;
    private int optionsItemIndex;
    private int aboutItemIndex;
    private int quitItemIndex;
    private int extraItemIndex;
    /**
     * Current mode, one of the MODE constants, or 0 once a level has been started. nextState is
     * the mode a pending transition switches to when calculateResolutionVars2 runs.
     */
    private int state;
    private int nextState;

    /**
     * Null until the loading step of update assigns it. Every init method and loadSplashResources2
     * dereference it, so they need that step to have run first.
     */
    private Menu menuManager = null;
    private MyApplication app = null;

    /**
     * Read only in the loading step. With hasProgress set, the screen opens straight on the act
     * menu (if showActs is set) or the level menu instead of the main menu.
     */
    public boolean hasProgress;
    public boolean showActs;

    /**
     * Static, so it survives new instances. Only the very first loading step leaves
     * MyApplication.resourcesReleased false and skips the early repaint request.
     */
    private static boolean firstLaunch = true;
    /**
     * Set to 3000 in the loading step and lowered by 33 in per-item act painting. Only whether it
     * is above zero matters, and painting locked acts keeps lowering it below zero.
     */
    private int pauseTimer; //determines how long the act labels keep blinking after the progress is saved

    /**
     * Mode codes as used here: MODE_ABOUT_SCREEN shows the sound and vibration options,
     * MODE_CONFIRM_QUIT the about text, MODE_HIGH_SCORE the quit screen, and MODE_SPLASH_SCREEN
     * the sound prompt entered from loadSplashResources2.
     */
    private static final int MODE_LOADING_RES = 1;
    private static final int MODE_MAIN_MENU = 2;
    private static final int MODE_ABOUT_SCREEN = 3;
    private static final int MODE_CONFIRM_QUIT = 4;
    private static final int MODE_INSTR_SCREEN = 5;
    private static final int MODE_ACT_MENU = 7;
    private static final int MODE_LEVEL_MENU = 8;
    private static final int MODE_HIGH_SCORE = 9;
    private static final int MODE_SPLASH_SCREEN = 10;

    /**
     * Height of the about or quit text block, set by initAboutScreen and initQuitScreen. The
     * per-item paint grows their panel so that the text fits.
     */
    private int scrollLimit;

    /**
     * scrollOffset2 is the splash text block height from loadSplashResources2 and caps the splash
     * panel. bottomOffset, set by initLevelMenu, is one pixel above the top of the last level row
     * and sets the level panel height.
     */
    private int scrollOffset2 = 0;
    private int bottomOffset = 0;
    /**
     * Copy of MyApplication.demoSeen, taken when the instructions or splash screen is built. A
     * touch on the instructions screen rebuilds that screen once the global flag has turned true.
     */
    private boolean demoSeen = false;
    /**
     * Konstruktor triedy
     */
    public ScreenMenu3() {
        // The screen starts in MODE_LOADING_RES, so the first update loads menu resources and
        // chooses the opening menu.
        Log.begin(0, "ScreenMenu", "ScreenMenu()");

        app = MyApplication.getInstance();
        hasProgress = false;
        showActs = false;
        state = MODE_LOADING_RES;

        Log.end(0, "ScreenMenu", "ScreenMenu()");
    }

    /**
     * Commits nextState and builds that screen's items. On a return to the main menu it reselects
     * the entry that opened the screen being left: options go back to ID_OPTIONS (2), about text
     * to ID_ABOUT (3) and instructions to ID_INSTRUCTIONS (1). Other sources get no explicit
     * selection. The splash mode and unknown values build nothing here.
     */
    public final void calculateResolutionVars2() {
        // Captured before state is overwritten, so the main-menu case can tell which screen is
        // being left.
        int prevState = state;
        state = nextState;

        switch (state) {

        case MODE_MAIN_MENU:
            initMainMenu();

            switch (prevState) {

            case MODE_ABOUT_SCREEN:
                menuManager.setSelectedIndex(aboutItemIndex);
                break;

            case MODE_CONFIRM_QUIT:
                menuManager.setSelectedIndex(quitItemIndex);
                break;

            case MODE_INSTR_SCREEN:
                menuManager.setSelectedIndex(optionsItemIndex);
                break;
            default:
            }

            break;

        case MODE_ABOUT_SCREEN:
            initOptionsMenu();
            break;
        case MODE_CONFIRM_QUIT:
            initAboutScreen();
            break;
        case MODE_ACT_MENU:
            initActMenu();
            break;
        case MODE_LEVEL_MENU:
            initLevelMenu();
            break;
        case MODE_HIGH_SCORE:
            initQuitScreen();
            break;
        case MODE_INSTR_SCREEN:
            initInstructionsScreen();
            break;
        default:
        }
    }

    /**
     * Per-frame step. The loading mode runs once and moves state to a menu. The instructions mode
     * scrolls while up or down is held and returns early, which skips ScreenManager.update and the
     * closing repaint on those frames. Every other mode only advances ScreenManager and repaints.
     */
    public final void update(long frameTime) {
        int p;
        GameAction controller;
        int actionUp;
        int actionDown;

        switch (state) {

            default:
                break;

            case MODE_LOADING_RES:
                Log.begin(0, "ScreenMenu", "updateModeLoadingRes()");
                // Later launches are flagged as reloading released resources and repaint before
                // loading. The flag is cleared again once the menus are built.
                MyApplication.resourcesReleased = !firstLaunch;

                if (firstLaunch == false)
                {
                  GameCanvas2.getInstance().requestRepaint();
                }

                firstLaunch = false;

                // Runs before the init methods below, which read button sizes from
                // ResourceManager.
                ResourceManager.loadMenuResources();

                menuManager = Menu.getInstance();
                menuManager.setKeyListener(this);
                menuManager.setSelectListener(this);

                TextRenderer.setFont(TextRenderer.menuFont);

                // Picks the entry menu. A saved game resumes on the act or level menu, and a fresh
                // start opens the main menu. state is set directly, with no transition.
                if (hasProgress) {

                    if (showActs) {
                        initActMenu();
                        state = MODE_ACT_MENU;
                    } else {
                        initLevelMenu();
                        state = MODE_LEVEL_MENU;
                    }

                } else {

                    initMainMenu();
                    state = MODE_MAIN_MENU;

                }

                MyApplication.resourcesReleased = false;

                ((GameCanvas2) app).requestRepaint();

                // Cleared on each load, so a blink starts only when a gate below is newly crossed.
                pauseTimer = 0;

                // a newly reached act gate is saved and makes the act labels blink
                p = getRequiredStars(1);

                // The gate for act item 1 is 40 stars. starsSeen is raised to the total and saved
                // only the first time the total reaches the gate, so the blink plays once. For
                // example, starsSeen 35 and starsTotal 42 leave starsSeen at 42.
                if (Progress.starsSeen < p) {

                    if (Progress.starsTotal >= p) {

                        Progress.starsSeen = Progress.starsTotal;
                        Progress.save();

                        pauseTimer = 3000;
                    }
                }

                // Second gate, 100 stars, for act item 2. If one load crosses both gates, the
                // first check already raises starsSeen past 100, so this check is skipped and
                // progress is saved once. For example, starsSeen 35 and starsTotal 120 end with
                // starsSeen at 120.
                p = getRequiredStars(2);

                if (Progress.starsSeen < p) {

                    if (Progress.starsTotal >= p) {

                        Progress.starsSeen = Progress.starsTotal;
                        Progress.save();

                        pauseTimer = 3000;
                    }
                }

                // Music is started only when it is not already playing.
                if (SoundManager.isPlaying() == false) {
                    SoundManager.play();
                }

                Log.end(0, "ScreenMenu", "updateModeLoadingRes()");
                break;
            case MODE_INSTR_SCREEN:
                // Up is action 1 or 50 and down is 6 or 56. The touch arrows in pressedLeftButton
                // press 50 and 56, which are read here.
                controller = GameCanvas2.getInstance().getInput().getActions();
                actionUp = (controller.isPressed(1) || controller
                        .isPressed(50)) ? 1 : 0;
                actionDown = (controller.isPressed(6) || controller
                        .isPressed(56)) ? 1 : 0;

                // The scroll step is a sixtieth of the screen height per frame, 5 pixels on a
                // 320-pixel screen. Integer division makes it 0 below 60 pixels.
                int st = ResourceManager.screenHeight / 60;

                if (actionUp != 0) {
                    // scrollOffsetY ranges from viewHeight - textHeight up to 0. Moving up raises
                    // it and is capped at 0, the start of the text.
                    ResourceManager.scrollOffsetY += st;

                    if (ResourceManager.scrollOffsetY > 0) {
                        ResourceManager.scrollOffsetY = 0;

                    }

                    ((GameCanvas2) app).requestRepaint();

                    return;
                }

                if (actionDown != 0) {

                    // Text shorter than the view never scrolls down. Otherwise the offset stops at
                    // its lowest value: viewHeight 200 and textHeight 500 stop it at -300.
                    if (ResourceManager.viewHeight - ResourceManager.textHeight > 0) { //do not move
                        return;
                    }

                    ResourceManager.scrollOffsetY -= st;

                    if (ResourceManager.scrollOffsetY < ResourceManager.viewHeight
                            - ResourceManager.textHeight) {
                        ResourceManager.scrollOffsetY = ResourceManager.viewHeight
                                - ResourceManager.textHeight;

                    }

                    ((GameCanvas2) app).requestRepaint();
                    return;
                }

                break;
        }

        // Reached by every mode that did not return above, including state 0 after a level has
        // started.
        ScreenManager.update();

        ((GameCanvas2) app).requestRepaint();
    }

    /**
     * Stacks the five entries one button height apart, starting at the vertical centre and centred
     * horizontally. A 120x40 button on a 240x320 screen puts them at x 60 and y 140, 180, 220, 260
     * and 300. ScreenManager.prepare is called only after all items exist.
     */
    private void initMainMenu() {
        menuManager.clear();

        final int ac = ResourceManager.menuButtons.getWidth();
        final int bc = ResourceManager.menuButtons.getHeight();
        final int px = (ResourceManager.screenWidth - ac) / 2;
        final int py = (ResourceManager.screenHeight - bc) / 2;

        menuManager.addItem(new MenuItem("ID_PLAY", px, py, ac, bc));
        playItemIndex = 0;

        menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", px, py + bc, ac, bc));
        optionsItemIndex = 1;

        menuManager.addItem(new MenuItem("ID_OPTIONS", px, py + bc * 2, ac, bc));
        aboutItemIndex = 2;

        menuManager.addItem(new MenuItem("ID_ABOUT", px, py + bc * 3, ac, bc));
        quitItemIndex = 3;

        menuManager.addItem(new MenuItem("ID_QUIT", px, py + bc * 4, ac, bc));
        extraItemIndex = 4;

        ScreenManager.prepare(this);
    }

    /**
     * Builds four unlabeled rows. Only row parity tells them apart: in both onMenuAction and the
     * per-item paint, even rows toggle and show sound, and odd rows vibration.
     */
    private void initOptionsMenu() {
        menuManager.clear();

        final int ac = ResourceManager.menuButtons.getWidth();
        final int bc = ResourceManager.menuButtons.getHeight();
        final int px = (ResourceManager.screenWidth - ac) / 2;
        final int py = (ResourceManager.screenHeight - bc) / 2;
        menuManager.addItem(new MenuItem("", px, py, ac, bc));

        menuManager.addItem(new MenuItem("", px, py + bc, ac, bc));
        menuManager.addItem(new MenuItem("", px, py + bc * 2, ac, bc));

        menuManager.addItem(new MenuItem("", px, py + bc * 3, ac, bc));

        ScreenManager.prepare(this);
    }

    /**
     * One item half a button above centre anchors the about text, with wrap turned off. The text
     * is laid out to the panel width minus half the panel height, and its block height goes to
     * scrollLimit for sizing the panel.
     */
    private void initAboutScreen() {
        menuManager.clear();
        menuManager.wrap = false;

        final int ac = ResourceManager.menuButtons.getWidth();
        final int bc = ResourceManager.menuButtons.getHeight();
        final int px = (ResourceManager.screenWidth - ac) / 2;
        final int py = (ResourceManager.screenHeight - bc) / 2;
        menuManager.addItem(new MenuItem("", px, py - bc/2, ac, bc));

        ResourceManager.prepareText(TextRenderer.getAboutText(), ResourceManager.panel.getWidth()
                - ResourceManager.panel.getHeight() / 2);
        ResourceManager.scrollOffsetY = 0;

        scrollLimit = ResourceManager.getTextBlockHeight();

        ScreenManager.prepare(this);
    }

    /**
     * Same layout as the about screen, but with text 18 and the item a quarter button above
     * centre. handleKey makes confirm exit the application on this screen.
     */
    private void initQuitScreen() {
        menuManager.clear();
        menuManager.wrap = false;

        final int ac = ResourceManager.menuButtons.getWidth();
        final int bc = ResourceManager.menuButtons.getHeight();
        final int px = (ResourceManager.screenWidth - ac) / 2;
        final int py = (ResourceManager.screenHeight - bc) / 2;
        menuManager.addItem(new MenuItem("", px, py - bc/4, ac, bc));

        ResourceManager.prepareText(TextRenderer.getText(18), ResourceManager.panel.getWidth()
                - ResourceManager.panel.getHeight() / 2);
        ResourceManager.scrollOffsetY = 0;

        scrollLimit = ResourceManager.getTextBlockHeight();

        ScreenManager.prepare(this);
    }

    /**
     * Three act buttons with cyclic selection. A gap of one nextMode height between buttons leaves
     * room for the caption painted above each. For py 140, bc 60 and space 16, the tops are 80,
     * 156 and 232. The selection comes from ResourceManager.currentAct, which is 1-based.
     */
    private void initActMenu() {
        menuManager.clear();
        menuManager.setCapacity(16);
        menuManager.cyclic = true;

        final int space = TextRenderer.nextMode.getHeight();

        final int ac = ResourceManager.actButtons.getWidth();
        final int bc = ResourceManager.actButtons.getHeight();
        final int px = (ResourceManager.screenWidth - ac) / 2;
        final int py = (ResourceManager.screenHeight - bc) / 2;

        menuManager.addItem(new MenuItem("ACT1", px, py - bc, ac, bc));

        menuManager.addItem(new MenuItem("ACT2", px, py
                - bc + bc + space, ac, bc));

        menuManager.addItem(new MenuItem("ACT3", px, py
                - bc + bc + space + bc + space, ac, bc));

        menuManager.setSelectedIndex(ResourceManager.currentAct - 1);

        ScreenManager.prepare(this);
    }

    /**
     * Builds a 4 by 5 grid of levels with cyclic selection, and sets step to the column count. The
     * selection comes from the 1-based currentLevel.
     */
    private void initLevelMenu() {
        menuManager.clear();
        menuManager.setCapacity(20);
        menuManager.step = 4;
        menuManager.cyclic = true;

        final int ac = ResourceManager.levelButtons.getWidth();
        final int bc = ResourceManager.levelButtons.getHeight();

        int px = (ResourceManager.screenWidth - ac * 4) / 2;
        // Rows overlap by one pixel, so the grid is 5*bc - 4 tall and the +4 centres it. For bc 50
        // on a 320-pixel screen, the rows start at 37, 86, 135, 184 and 233, and bottomOffset ends
        // up at 232.
        int py = (ResourceManager.screenHeight - bc * 5 + 4) / 2;

        final int startX = px;
        int num = 1;

        for (int y = 0; y < 5; y++) {

            for (int x = 0; x < 4; x++) {
                // Labels are the 1-based level numbers drawn on unlocked buttons.
                menuManager.addItem(new MenuItem("" + num, px, py, ac, bc));
                px += ac;
                num++;
            }

            px = startX;
            // Each row starts one pixel short of a full button height below the previous one, so
            // neighbouring rows share a pixel line.
            py += bc - 1;
        }

        bottomOffset = py - ResourceManager.levelButtons.getHeight();

        menuManager.setSelectedIndex(ResourceManager.currentLevel -1);

        ScreenManager.prepare(this);
    }

    /**
     * The instructions screen has no selectable entries, but one zero-size item is still added,
     * because the per-item paint draws the panel and clip when it is handed item 0.
     */
    private void initInstructionsScreen() {
        menuManager.clear();
        menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        menuManager.wrap = false;

        demoSeen = MyApplication.demoSeen;

        ResourceManager.prepareText(TextRenderer.getInstructionsText(), ResourceManager.panel.getWidth()
                - ResourceManager.panel.getHeight() / 2);

        ResourceManager.scrollOffsetY = 0;

        ScreenManager.prepare(this);
    }

    /**
     * The solid fill goes down first, and the background image is stretched over the whole screen
     * on top of it.
     */
    private static void drawBackground(Graphics2 g) {
        g.setColor(0x110C01);
        g.fillRect(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
        ResourceManager.drawImage(g, ResourceManager.background, 0, 0, ResourceManager.screenWidth,
                ResourceManager.screenHeight);
    }

    /**
     * Each mode draws the background, then the menu, then its own text, title and softkeys. Item
     * drawing itself lives in the per-item overload below.
     */
    public final void paint(Graphics2 g) {
        int spr;

        switch (state) {

        case MODE_MAIN_MENU:
            drawBackground(g);

            menuManager.paint(g);

            break;

        case MODE_ABOUT_SCREEN:
            drawBackground(g);

            menuManager.paint(g);

            ResourceManager.drawSoftkeys(g, 2);

            break;

        case MODE_CONFIRM_QUIT:
            drawBackground(g);

            menuManager.paint(g);

            // spr is the top of the text area: viewTop plus the arrow height plus a quarter panel.
            // It is recomputed every frame from item 0's top, so the text offset follows that
            // item's position.
            spr = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;

            spr += ResourceManager.viewTop;

            ResourceManager.scrollOffsetY = menuManager.getItem(0).getTop() - spr;
            System.out.println("Resources.iInstrOffsetY : "+ResourceManager.scrollOffsetY);
            ResourceManager.drawScrollText(g, true );
            ResourceManager.drawSoftkeys(g, 2);

            break;

        case MODE_INSTR_SCREEN:
            drawBackground(g);

            menuManager.paint(g);

            ResourceManager.drawScrollText(g, false );

            ResourceManager.drawSoftkeys(g, 2);
            break;

        case MODE_ACT_MENU:
            drawBackground(g);

            menuManager.paint(g);

            ResourceManager.drawTitle(g,0);

            ResourceManager.drawSoftkeys(g, 2);

            break;

        case MODE_LEVEL_MENU:
            drawBackground(g);

            menuManager.paint(g);

            ResourceManager.drawTitle(g,0 );

            ResourceManager.drawSoftkeys(g, 2);

            break;

        case MODE_HIGH_SCORE:
            drawBackground(g);

            menuManager.paint(g);

            spr = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;

            spr += ResourceManager.viewTop;

            ResourceManager.scrollOffsetY = menuManager.getItem(0).getTop() - spr;
            ResourceManager.drawScrollText(g, true );
            ResourceManager.drawTitle(g,0 );
            ResourceManager.drawSoftkeys(g, 2);

            break;

        case MODE_SPLASH_SCREEN:
            drawBackground(g);

            ResourceManager.drawTitle(g,0 );

            ResourceManager.drawSoftkeys(g, 1);

            menuManager.paint(g);

            // Splash text is drawn only while no transition is running.
            if ( ScreenManager.transition == 0 )
                ResourceManager.drawScrollText(g, true );

            break;

        default:
            break;
        }
    }

    /**
     * Per-item drawing for the current mode. The panel is drawn with item 0, before that item's
     * sprite. During a transition, the panel height minus 2 goes through MathUtil.interpolate with
     * the transition step and length, and the 2 is added back. MODE_CONFIRM_QUIT and
     * MODE_HIGH_SCORE share the last branch, and any mode without its own branch, state 0
     * included, falls into the main-menu branch.
     */
    public final void paint(Graphics2 g, MenuItem item, boolean activated) {

        if (state == MODE_SPLASH_SCREEN) {
            int h;

            if (item.index == 0) {
                // Splash panel height is the screen minus two panels, at least two and a half
                // panels, and at most the text height plus one panel. A 320-pixel screen with a
                // 40-pixel panel gives 240, kept at or above 100, then capped at 160 when the text
                // is 120 pixels tall.
                h = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);

                if (h < (ResourceManager.panel.getHeight() / 2) * 5) {
                    h = (ResourceManager.panel.getHeight() / 2) * 5;
                }

                if (h > scrollOffset2 + ResourceManager.panel.getHeight()) {
                    h = scrollOffset2 + ResourceManager.panel.getHeight();
                }

                if (ScreenManager.transition != 0) {
                    h = 2 + MathUtil.interpolate(ScreenManager.transitionStep,ScreenManager.transitionLength,h - 2);
                }

                ResourceManager.drawPanel(g, h, ScreenManager.transition != 0, false, false, false, false, false);
            }

        } else if (state == MODE_ACT_MENU) {
            int h;

            if (item.index == 0) {
                // The act panel fills the screen minus one panel height.
                h = ResourceManager.screenHeight - ResourceManager.panel.getHeight();

                if (ScreenManager.transition != 0) {
                    h = 2 + MathUtil.interpolate(ScreenManager.transitionStep,ScreenManager.transitionLength,h - 2);
                }

                ResourceManager.drawPanel(g, h, ScreenManager.transition != 0, false, false, false, true, true);
            }

            // The selected act gets a green fill and then a clip 2 pixels inside it, so the sprite
            // drawn next leaves a 2-pixel green frame. save and restore undo that clip for the
            // rest of the item.
            if (activated && ScreenManager.transition == 0) {
                g.save();
                g.setColor(0x00FF96);
                h = 0 + item.x;
                g.fillRect(h,item.getY(),item.width,item.height);

                g.clipRect(0 + item.x + 2,item.getY() + 2,item.width - 4,item.height - 4);
            }

            //sprite
            ResourceManager.actButtons.setFrame(item.index);
            ResourceManager.actButtons.setPosition(0 + item.x, item.getY());
            ResourceManager.actButtons.paint(g);

            if (activated && ScreenManager.transition == 0) {
                g.restore();
            }

            // Later acts show the lock overlay while locked, or blink it while pauseTimer is
            // positive after a gate was newly crossed. The first act never enters here. Each such
            // paint lowers pauseTimer by 33, so a fresh 3000 lasts 91 of these paints across the
            // act items.
            if (item.index > 0 && (isActLocked(item.index) || pauseTimer > 0)) {
                pauseTimer -= 33;

                // Locked acts always show the overlay. An act that has just unlocked shows it on
                // three frames out of every six.
                if (GameCanvas2.getFrameCount() % 6 < 3 || isActLocked(item.index)) {
                    ResourceManager.drawImage(g, ResourceManager.lockOverlay, 0 + item.x,item.getY(),item.width,item.height);

                    ResourceManager.lockImage.draw(g,0 + item.x + item.width
                            - ResourceManager.lockImage.getWidth() - 2,item.getY() + item.height
                            - ResourceManager.lockImage.getHeight() - 2);

                    // The required-star text sits left of the lock icon at the item's bottom
                    // right, with the star icon left of the text, both centred on the lock's
                    // height. Act index 1 shows 40 and index 2 shows 100.
                    ResourceManager.textBuffer.setLength(0);
                    ResourceManager.textBuffer.append(" ");
                    ResourceManager.textBuffer.append(getRequiredStars(item.index));
                    ResourceManager.textBuffer.append(" ");

                    h = TextRenderer.getTextWidth(ResourceManager.textBuffer.toString());

                    TextRenderer.drawString(g,0 + item.x
                                            + item.width - ResourceManager.lockImage.getWidth() - 2
                                            - h,item.getY() + item.height
                                            - ResourceManager.lockImage.getHeight()
                                            + (ResourceManager.lockImage.getHeight() - TextRenderer.getFontHeight()) / 2
                                            - 2,ResourceManager.textBuffer.toString());

                    ResourceManager.starImage.draw(g,0 + item.x
                            + item.width - ResourceManager.lockImage.getWidth() - 2
                            - h
                            - ResourceManager.starImage.getWidth(),item.getY() + item.height
                            - ResourceManager.lockImage.getHeight()
                            + (ResourceManager.lockImage.getHeight() - ResourceManager.starImage.getHeight()) / 2
                            - 2);
                }

                // When the blink has just run out on an unlocked act, one more repaint is
                // requested, because this paint returns without drawing the plain caption.
                if (isActLocked(item.index) == false && pauseTimer <= 0) {
                    app.requestRepaint();
                }

                return;
            } else {

                // Unlocked acts get an "ACT n" caption above the left edge and a right-aligned "
                // stars | max" counter with a star icon before it. max is three stars per level,
                // counted from the length of levelData[0].
                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append("ACT ");
                ResourceManager.textBuffer.append(item.index + 1);

                TextRenderer.drawString(g, 0 + item.x,item.getY() - TextRenderer.getFontHeight(),ResourceManager.textBuffer.toString());

                final short lvls = Progress.actStars[item.index];

                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append(" ");
                ResourceManager.textBuffer.append(lvls);
                ResourceManager.textBuffer.append(" | ");
                ResourceManager.textBuffer.append(Progress.levelData[0].length * 3);

                h = TextRenderer.getTextWidth(ResourceManager.textBuffer.toString());

                TextRenderer.drawString(g, 0 + item.x + item.width - h,item.getY() - TextRenderer.getFontHeight(),ResourceManager.textBuffer.toString());

                // spr centres the star icon vertically on the caption line.
                final int spr = (ResourceManager.starImage.getHeight() - TextRenderer.getFontHeight()) / 2;

                ResourceManager.starImage.draw(g, 0 + item.x + item.width - h - ResourceManager.starImage.getWidth(), item.getY() - TextRenderer.getFontHeight() - spr);
            }

        } else if (state == MODE_LEVEL_MENU) {
            int h;

            if (item.index == 0) {
                // The level panel height is bottomOffset plus half a panel, so it follows the
                // grid's size rather than the screen's.
                h = bottomOffset + ResourceManager.panel.getHeight() / 2;

                if (ScreenManager.transition != 0) {
                    h = 2 + MathUtil.interpolate(ScreenManager.transitionStep,ScreenManager.transitionLength,h - 2);
                }

                ResourceManager.drawPanel(g, h, ScreenManager.transition != 0, false, false, false, true, true);
            }

            final boolean locked = isLevelLocked(item.index);

            //sprite
            ResourceManager.levelButtons
                    .setFrame(activated ? 0 : (locked ? 2 : 1));
            ResourceManager.levelButtons.setPosition(0 + item.x, item.getY());
            ResourceManager.levelButtons.paint(g);

            if (locked) {
                ResourceManager.lockImage.draw(g,0 + item.x
                        + (item.width - ResourceManager.lockImage.getWidth()) / 2, item.getY()
                        + (item.height - ResourceManager.lockImage.getHeight()) / 2);
            } else {

                // Unlocked levels show their number centred, with a centred row of earned stars
                // near the bottom. A 60-pixel button with 3 stars 12 pixels wide starts the row 12
                // pixels in.
                h = TextRenderer.getLevelTextWidth(item.label);

                h = (item.width - h) / 2;

                TextRenderer.drawLevelString(g,0 + item.x + h,item.getY() + TextRenderer.levelFont.getHeight() / 2,item.label);

                // levelStars is indexed by the 0-based act (currentAct - 1) and by the level
                // item's index.
                final short numOfTries = Progress.levelStars[ResourceManager.currentAct - 1][item.index];

                h = (item.width - (numOfTries * ResourceManager.starImage.getWidth())) / 2;

                for (int i = 0; i < numOfTries; i++) {

                    ResourceManager.starImage.draw(g,0 + item.x + h,item.getY() + item.height - (ResourceManager.starImage.getHeight() << 1));

                    h += ResourceManager.starImage.getWidth();
                }

            }

        } else if (state == MODE_INSTR_SCREEN) {
            int h;

            if (item.index == 0) {
                h = ResourceManager.screenHeight - ResourceManager.panel.getHeight();

                int panelY = h;

                if (ScreenManager.transition != 0) {
                    panelY = 2 + MathUtil.interpolate(ScreenManager.transitionStep, ScreenManager.transitionLength, h - 2);
                }

                // Scroll flags for the panel. top holds while the offset is below 0. bottom holds
                // while the offset is above the screen height minus one panel minus the text
                // height.
                final boolean top = ResourceManager.scrollOffsetY < 0;
                final boolean bottom = ResourceManager.scrollOffsetY > (h - ResourceManager.textHeight);

                ResourceManager.drawPanel(g, panelY, ScreenManager.transition != 0, false, top, bottom, true, true);
            }

            // Clips to the band between the arrows: a margin of arrow height plus a quarter panel
            // below viewTop, and the same margin above the bottom of the view.
            h = ResourceManager.arrows.getHeight() + (ResourceManager.panel.getHeight()/4);
            g.clipRect(0, h+ResourceManager.viewTop, ResourceManager.screenWidth, ResourceManager.viewHeight - (h<<1));
        } else if (state != MODE_CONFIRM_QUIT && state != MODE_HIGH_SCORE) {
            int h;

            if (item.index == 0) {
                // Panel height is the screen minus two panels, with a minimum of two and a half
                // panels and no text cap.
                h = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);

                if (h < (ResourceManager.panel.getHeight() / 2) * 5) {
                    h = (ResourceManager.panel.getHeight() / 2) * 5;
                }

                if (ScreenManager.transition != 0) {
                    h = 2 + MathUtil.interpolate(ScreenManager.transitionStep,ScreenManager.transitionLength,h - 2);
                }

                ResourceManager.drawPanel(g, h, ScreenManager.transition != 0, true,true, true, true, true);
            }

            h = ResourceManager.arrows.getHeight() + (ResourceManager.panel.getHeight()/4);
            g.clipRect(0, h+ResourceManager.viewTop, ResourceManager.screenWidth, ResourceManager.viewHeight - (h<<1));

            h = ResourceManager.screenHeight;
            // The two centring terms share (screenHeight - item.height) / 2, so h ends as the
            // baseY of lastIndex minus the baseY of the selected item. Items at 140 and 180 give
            // -40 for a move from item 0 to item 1.
            h = ((h - item.height) / 2) - menuManager.getItem(menuManager.selectedIndex).baseY;
            h = (h - (((ResourceManager.screenHeight - item.height) / 2) - menuManager.getItem(menuManager.lastIndex).baseY));

            // A jump wider than one item is a wrap between the ends, and it is replaced by one
            // item height in the other sign. Moving from 4 to 0 with bases 300 and 140 gives 160,
            // which becomes -40, so the list slides one step as if the first item followed the
            // last.
            if (h < -item.height) {
                h = item.height;
            }

            if (h > item.height) {
                h = -item.height;
            }

            // offsetY is the selected item's centring offset minus h, plus MathUtil.interpolate of
            // h by menuManager.scrollCounter out of Menu.maxScroll, so the list moves through h as
            // the scroll counter changes.
            item.offsetY = ((((ResourceManager.screenHeight - item.height) / 2) - menuManager.getItem(menuManager.selectedIndex).baseY) - h)
                    + MathUtil.interpolate(menuManager.scrollCounter, Menu.maxScroll,
                            h);

            // Options rows use optionButtons instead. Both sheets hold two frames per entry:
            // index*2 for normal and index*2+1 for selected.
            AnimatedImage anim = ResourceManager.menuButtons;

            if ( state == MODE_ABOUT_SCREEN )
                anim = ResourceManager.optionButtons;

            // With the first item selected, the last item's normal frame is drawn one item height
            // above it. With the last item selected, item 0's frame is drawn below it, so the
            // cyclic neighbour is visible. In options mode those icons follow the neighbour's
            // parity: the row above item 0 is row 3 of four, which is odd, so it shows vibration.
            if (item.index == 0 && activated) {
                anim.setFrame(((menuManager.itemCount - 1) << 1));
                anim.setPosition(0 + item.x, item.getY() - item.height);
                anim.paint(g);

                if ( state == MODE_ABOUT_SCREEN )
                {
                    if ( item.index % 2 == 1 )
                      paintIcon( g, 0 + item.x + item.width, item.getY() - item.height, Progress.soundEnabled );
              else
                      paintIcon( g, 0 + item.x + item.width, item.getY() - item.height, Progress.vibrationEnabled );
                }

            }

            if (item.index == menuManager.itemCount - 1 && activated) {
                anim.setFrame(0);
                anim.setPosition(0 + item.x, item.getY() + item.height);
                anim.paint(g);

                if ( state == MODE_ABOUT_SCREEN )
                {
                    if ( item.index % 2 == 1 )
                      paintIcon( g, 0 + item.x + item.width, item.getY() + item.height, Progress.soundEnabled );
              else
                      paintIcon( g, 0 + item.x + item.width, item.getY() + item.height, Progress.vibrationEnabled );
                }
            }

            anim.setFrame((item.index << 1) + (activated ? 1 : 0));
            anim.setPosition(0 + item.x, item.getY());
            anim.paint(g);

            // Each options row gets a toggle icon at its right edge: sound state on even rows,
            // vibration on odd rows.
            if ( state == MODE_ABOUT_SCREEN )
            {
                if ( item.index % 2 == 0 )
                  paintIcon( g, 0 + item.x + item.width, item.getY(), Progress.soundEnabled );
            else
                  paintIcon( g, 0 + item.x + item.width, item.getY(), Progress.vibrationEnabled );
            }

        } else {
            // About-text and quit screens. The panel is at least one button, one panel and
            // scrollLimit tall. Frames 7 and 9 are the selected frames (index*2+1) of main entries
            // 3 and 4, ID_ABOUT and ID_QUIT, which are the entries that open these screens.
            int h;

            if (item.index == 0) {
                h = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);

                if ( h < ResourceManager.menuButtons.getHeight() + ResourceManager.panel.getHeight() + scrollLimit )
                   h = ResourceManager.menuButtons.getHeight() + ResourceManager.panel.getHeight() + scrollLimit;

                if (ScreenManager.transition != 0) {
                    h = 2 + MathUtil.interpolate(ScreenManager.transitionStep,ScreenManager.transitionLength,h - 2);
                }

                ResourceManager.drawPanel(g, h, ScreenManager.transition != 0, false, false, false, true, true);
            }

            // The clip margin here is a third of the panel height, at both top and bottom.
            h = ResourceManager.panel.getHeight() / 3;
            g.clipRect(0, h+ResourceManager.viewTop, ResourceManager.screenWidth, ResourceManager.viewHeight - (h<<1));

            AnimatedImage anim = ResourceManager.menuButtons;

            h = (state == MODE_HIGH_SCORE ? 9 : 7);

            anim.setFrame(h);
            anim.setPosition(0 + item.x, item.getY());
            anim.paint(g);
        }
    }

    /**
     * Frame 0 shows an enabled toggle and frame 1 a disabled one.
     */
    private static void paintIcon(Graphics2 g,int x,int y,boolean enabled)
    {
        ResourceManager.toggleIcons.setFrame( enabled ? 0 : 1 );
        ResourceManager.toggleIcons.setPosition( x, y );
        ResourceManager.toggleIcons.paint( g );
    }

    /**
     * Star gate by zero-based act item index: index 1 (ACT2) needs 40, index 2 (ACT3) needs 100,
     * and any other index needs 0.
     */
    private static int getRequiredStars(int act) {
        if (act == 1) {
            return 40;
        } else if (act == 2) {
            return 100;
        }
        return 0;
    }

    /**
     * An act is locked while the total star count is below its gate. Index 0 needs 0, so it is
     * open unless starsTotal is negative.
     */
    private boolean isActLocked(int act) {
        if (Progress.starsTotal < getRequiredStars(act)) {
            return true;
        }

        return false;
    }

    /**
     * Level 0 is always open. Any other level in the current act opens once the level before it
     * has at least one star: with levelStars [2, 0, 0], index 1 is open and index 2 is locked.
     */
    private static boolean isLevelLocked(int level) {
        if (level == 0) {
            return false;
        }

        if (Progress.levelStars[ResourceManager.currentAct - 1][level - 1] <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Key input, ignored while a transition runs. Mode changes set nextState and start a
     * transition instead of switching state directly. Keys with no meaning specific to the mode
     * are passed to the Menu.
     */
    public final void handleKey(KeyEvent directEvent) {
        if (ScreenManager.transition != 0) {
            return;
        }

        System.out.println("ScreenMenu.keyPressed: " + directEvent.keyCode + ", "
                + directEvent.gameAction);

        switch (state) {

        case MODE_MAIN_MENU:
            //fall through
        case MODE_ABOUT_SCREEN:

            // In options mode, confirm saves the toggles. Back reloads saved progress, then starts
            // or stops music to match the reloaded sound setting.
            if (state == MODE_ABOUT_SCREEN) {
                if (directEvent.keyCode == GameAction.KEY_CONFIRM) {
                    Progress.save();

                    nextState = MODE_MAIN_MENU;
                    ScreenManager.startTransition(this);
                    break;
                } else if (directEvent.keyCode == GameAction.KEY_BACK) {
                    Progress.load();

                    if (Progress.soundEnabled) {
                        if (SoundManager.isPlaying() == false) {
                            SoundManager.play();
                        }
                    } else if (SoundManager.isPlaying()) {
                        SoundManager.stop();
                    }

                    nextState = MODE_MAIN_MENU;
                    ScreenManager.startTransition(this);
                    break;
                }
            }

            menuManager.handleKey(directEvent);
            ((GameCanvas2) app).requestRepaint();

            break;

        // On the quit screen, confirm exits the application. Other keys fall through and are
        // handled as on the about-text and act screens, where back returns to the main menu.
        case MODE_HIGH_SCORE:
            if (directEvent.keyCode == GameAction.KEY_CONFIRM) {
                GameCanvas2.getInstance().exit();
                break;
            }
            //fall through
        case MODE_CONFIRM_QUIT:

        case MODE_ACT_MENU:
            if (directEvent.keyCode == GameAction.KEY_BACK) {
                nextState = MODE_MAIN_MENU;
                ScreenManager.startTransition(this);
                break;
            }

            menuManager.handleKey(directEvent);
            ((GameCanvas2) app).requestRepaint();

            break;

        case MODE_SPLASH_SCREEN:

        // Confirm, game action 8 or key codes 53 and 100 turn sound on and initialise the sound
        // manager. Back leaves sound off. Both lead to the main menu, and other keys do nothing.
        if ( directEvent.keyCode == GameAction.KEY_CONFIRM || directEvent.gameAction == 8 || directEvent.keyCode == 53 || directEvent.keyCode == 100 )
        {
            Progress.soundEnabled = true;

            SoundManager.init();

            nextState = MODE_MAIN_MENU;
            ScreenManager.startTransition(this);
            break;
        }
        else if (directEvent.keyCode == GameAction.KEY_BACK) {
            Progress.soundEnabled = false;
            nextState = MODE_MAIN_MENU;
            ScreenManager.startTransition(this);
            break;
        }

        break;

        case MODE_INSTR_SCREEN:

            if (directEvent.keyCode == GameAction.KEY_BACK) {
                nextState = MODE_MAIN_MENU;
                ScreenManager.startTransition(this);
                break;
            }

            break;

        // Back from the level grid returns to the act menu, not the main menu.
        case MODE_LEVEL_MENU:

            if (directEvent.keyCode == GameAction.KEY_BACK) {
               nextState = MODE_ACT_MENU;
            ScreenManager.startTransition(this);
                break;
            }

            menuManager.handleKey(directEvent);
            ((GameCanvas2) app).requestRepaint();

            break;

        default:

            break;
        }
    }

    /**
     * Key releases are not used.
     */
    public final void keyReleased(KeyEvent directEvent) {
    }

    /**
     * Touch input, ignored while a transition runs. Most softkey taps become synthetic confirm or
     * back presses through GameAction.pressKey, and arrow taps become presses of the scroll keys
     * that update reads.
     */
    public final void pressedLeftButton(int x, int y) {
        if (ScreenManager.transition != 0) {
            return;
        }

        final GameAction actions = GameCanvas2.getInstance().getInput()
                .getActions();

        int actionWidth;
        int px;
        int py;

        switch (state) {
        case MODE_MAIN_MENU:
        case MODE_ABOUT_SCREEN:

            if (state == MODE_ABOUT_SCREEN) {
                if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                    ((GameCanvas2) app).getInput().getActions().pressKey(GameAction.KEY_CONFIRM);
                    return;
                } else if (ResourceManager.isRightSoftkeyHit(x, y)) {
                    ((GameCanvas2) app).getInput().getActions().pressKey(GameAction.KEY_BACK);
                    return;
                }
            }

            // Tapping item 0 or the left softkey activates whatever index menuManager.reset()
            // returns.
            if (menuManager.getItem(0).contains(x, y)) {
                onMenuAction(menuManager.reset());
                return;
            } else if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                onMenuAction(menuManager.reset());
                return;
            } else {

                // Arrow hit test: x must lie within twice the arrow width of arrowsX, and y within
                // a band from half an arrow above an arrow's y to one and a half arrows below it.
                // A 20x20 arrow accepts x within 40 of arrowsX and y from arrowUpY - 10 to
                // arrowUpY + 30.
                actionWidth = ResourceManager.arrows.getWidth() << 1;

                px = Math.abs(x - ResourceManager.arrowsX);

                if (px > actionWidth) {
                    return;
                }

                py = ResourceManager.arrows.getHeight() / 2;

                if (y >= ResourceManager.arrowUpY - py
                        && y <= ResourceManager.arrowUpY + (py * 3)) {
                    menuManager.selectPrevious();
                    return;
                } else if (y >= ResourceManager.arrowDownY - py
                        && y <= ResourceManager.arrowDownY + (py * 3)) {
                    menuManager.selectNext();
                    return;
                }
            }

            break;

        case MODE_HIGH_SCORE:
        case MODE_CONFIRM_QUIT:

        case MODE_ACT_MENU:
            if (ResourceManager.isLeftSoftkeyHit(x, y)) {
                ((GameCanvas2) app).getInput().getActions().pressKey(GameAction.KEY_CONFIRM);
                return;
            } else if (ResourceManager.isRightSoftkeyHit(x, y)) {
                ((GameCanvas2) app).getInput().getActions().pressKey(GameAction.KEY_BACK);
                return;
            } else {
                menuManager.pressedLeftButton(x, y);
            }

            break;

        case MODE_SPLASH_SCREEN:
        case MODE_INSTR_SCREEN:

            if ( state == MODE_SPLASH_SCREEN )
            {
                if ( ResourceManager.isLeftSoftkeyHit(x, y) )
                {
                    actions.pressKey(GameAction.KEY_CONFIRM);
                    return;
                }
            }
            else if ( demoSeen == false && MyApplication.demoSeen )
            {
                initInstructionsScreen();
                    return;
            }

            // Here the right softkey starts the transition to the main menu directly rather than
            // pressing back.
            if (ResourceManager.isRightSoftkeyHit(x, y)) {
                nextState = MODE_MAIN_MENU;
                ScreenManager.startTransition(this);
                return;
            } else {
                actionWidth = ResourceManager.arrows.getWidth() << 1;

                px = Math.abs(x - ResourceManager.arrowsX);

                if (px > actionWidth) {
                    return;
                }

                py = ResourceManager.arrows.getHeight() / 2;

                if (y >= ResourceManager.arrowUpY - py
                        && y <= ResourceManager.arrowUpY + (py * 3)) {
                    // Arrow taps press the scroll keys that the instructions branch of update
                    // reads.
                    actions.pressKey(50);
                    ((GameCanvas2) app).requestRepaint();
                    return;
                } else if (y >= ResourceManager.arrowDownY - py
                        && y <= ResourceManager.arrowDownY + (py * 3)) {
                    actions.pressKey(56);
                    ((GameCanvas2) app).requestRepaint();
                    return;
                }

            }

            break;

        case MODE_LEVEL_MENU:

            // Only the right softkey is special on the level grid; other taps go to the Menu.
            if (ResourceManager.isRightSoftkeyHit(x, y)) {
                ((GameCanvas2) app).getInput().getActions().pressKey(GameAction.KEY_BACK);
                return;
            }

            menuManager.pressedLeftButton(x, y);

            break;
            default:
            break;
        }

        ((GameCanvas2) app).requestRepaint();
    }

    /**
     * Nothing to release.
     */
    public final void releaseSplashResources2() {
    }

    /**
     * Registers confirm, back and four numbered keys with GameAction. The instructions scroll in
     * update checks 50 and 56 among them.
     */
    public final void loadInitialResources2() {
        GameAction.getInstance().registerKey(GameAction.KEY_CONFIRM);
        GameAction.getInstance().registerKey(GameAction.KEY_BACK);
        GameAction.getInstance().registerKey(50);
        GameAction.getInstance().registerKey(52);
        GameAction.getInstance().registerKey(54);
        GameAction.getInstance().registerKey(56);
    }

    /**
     * Builds the splash prompt directly, without a transition. It stops music, adds one zero-size
     * item so the per-item paint draws the panel, lays out text 6 and stores its height in
     * scrollOffset2 for the panel cap. menuManager must already be set by the loading step.
     */
    public final void loadSplashResources2() {
        SoundManager.stop();

        menuManager.clear();
        menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        menuManager.wrap = false;

        demoSeen = MyApplication.demoSeen;

        ResourceManager.prepareText(TextRenderer.getText(6), ResourceManager.panel.getWidth() - ResourceManager.panel.getHeight() / 2);
        ResourceManager.scrollOffsetY = 0;

        scrollOffset2 = ResourceManager.getTextBlockHeight();

        ScreenManager.prepare(this);

        state = MODE_SPLASH_SCREEN;
    }

    /**
     * Rebuilds the current mode's items in place, with no transition and no reselection. The
     * instructions, splash and loading modes are not rebuilt here.
     */
    public final void loadMenuResources2() {

        switch (state) {
        case MODE_MAIN_MENU:
        initMainMenu();
        break;
        case MODE_ABOUT_SCREEN:
                initOptionsMenu();
        break;
        case MODE_CONFIRM_QUIT:
                initAboutScreen();
        break;
        case MODE_HIGH_SCORE:
                initQuitScreen();
        break;
        case MODE_ACT_MENU:
                initActMenu();
        break;
        case MODE_LEVEL_MENU:
                initLevelMenu();
        break;
        default:
        }
    }

    /**
     * Handles an activated item according to the mode. The main menu opens screens through
     * transitions, options rows toggle settings in place, and the act and level menus open only
     * unlocked entries.
     */
    public final void onMenuAction(final int index) {
        Log.begin(100, "ScreenMenu", "activateMenuItem(" + index + ")");

        switch (state) {
        case MODE_MAIN_MENU:

            Log.begin(100, "ScreenMenu", "activateMainMenuItem(" + index + ")");

            // Index 0 is compared directly; it equals playItemIndex as set by initMainMenu.
            if (index == 0) {
                nextState = MODE_ACT_MENU;
                ScreenManager.startTransition(this);
            } else if (index == optionsItemIndex) {
                nextState = MODE_INSTR_SCREEN;
                ScreenManager.startTransition(this);
            } else if (index == aboutItemIndex) {
                nextState = MODE_ABOUT_SCREEN;
                ScreenManager.startTransition(this);
            } else if (index == quitItemIndex) {
                nextState = MODE_CONFIRM_QUIT;
                ScreenManager.startTransition(this);
            } else if (index == extraItemIndex) {
                nextState = MODE_HIGH_SCORE;
                ScreenManager.startTransition(this);
            } else {
                Log.end(100, "ScreenMenu", "activateMainMenuItem()");
            }

            break;

        case MODE_ABOUT_SCREEN:
            Log.begin(100, "ScreenMenu", "activateOptionsMenuItem(" + index + ")");

            // Rows alternate: even rows flip sound and start or stop music at once, and odd rows
            // flip vibration. Nothing is saved until confirm in handleKey.
            switch (index % 2) {
            case 0:
                Progress.soundEnabled = !Progress.soundEnabled;

                if (Progress.soundEnabled) {
                    SoundManager.play();
                } else {
                    SoundManager.stop();
                }

                break;

            case 1:
                Progress.vibrationEnabled = !Progress.vibrationEnabled;
                break;
            }

            ((GameCanvas2) app).requestRepaint();

            Log.end(100, "ScreenMenu", "activateOptionsMenuItem()");

            break;

        case MODE_ACT_MENU:

            // Activation of a locked act is ignored. A chosen act is stored 1-based in currentAct,
            // and currentLevel is reset to 1, which initLevelMenu then selects.
            if (isActLocked(index) == false) {
                nextState = MODE_LEVEL_MENU;

                ResourceManager.currentAct = index + 1;
                ResourceManager.currentLevel = 1;

                ScreenManager.startTransition(this);
            }

            break;

        case MODE_LEVEL_MENU:

            // Starting a level stores its 1-based number, makes a new GameScreen2 both the current
            // and the game screen, drops the menu screen reference and unloads menu resources.
            if (isLevelLocked(index) == false) {
             ResourceManager.currentLevel = index + 1;

            MyApplication.currentScreen = MyApplication.gameScreen = new GameScreen2();
            MyApplication.menuScreen = null;
            ResourceManager.unloadMenuResources();

            // 0 matches no MODE constant, so later update, paint(Graphics2) and handleKey calls on
            // this object take their default branches.
            state = 0; //break processing
            }
        break;
        }

        Log.end(100, "ScreenMenu", "activateMenuItem()");
    }
}
