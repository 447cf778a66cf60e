/*
 * Runs the game's front-end menus (main menu, options, instructions, about, quit, act select,
 * level select and a sound prompt) as one state machine held in the state field. Keys, taps and
 * menu choices set nextState and call ScreenManager.transitionOut; when the transition ends,
 * onTransitionFinished adopts nextState and calls the matching builder, which refills the shared
 * Menu and starts ScreenManager.transitionIn. The Menu calls back paint(Graphics2, MenuItem,
 * boolean) to draw each item and activateMenuItem when one is chosen, while paint(Graphics2) draws
 * the background, the menu and the soft buttons around it. update loads resources on the first
 * frame and scrolls the instructions text. Layout sizes, text offsets and player progress live in
 * the static Resources and GameData classes, which every method reads and writes directly.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import app.screen.Graphics2;
import simple.sprite.AnimatedImage;
import simple.sprite.Animator;

public final class ScreenMenu implements GameScreen, Listener, MenuListener, GameResources {
    /**
     * The Menu singleton, fetched in the loading step. Because it is shared, every builder clears
     * its items before adding new ones, and its wrap, cyclic, step and flag settings carry over
     * from one builder to the next unless overwritten.
     */
    private Menu menuManager;
    private MyApplication app;
    /**
     * Read only by the loading step: when true, the screen opens on act or level select instead of
     * the main menu.
     */
    public boolean hasProgress;
    /**
     * Chooses act select over level select when hasProgress is true; ignored otherwise.
     */
    public boolean showActs;
    /**
     * Static, so it outlives a single ScreenMenu. It is true only before the first load; every
     * later load sets MyApplication.fullRepaint and repaints before loading resources.
     */
    private static boolean firstLaunch = true;
    /**
     * Target state for a pending transition. It is written just before ScreenManager.transitionOut
     * and applied in onTransitionFinished.
     */
    private int nextState;
    /**
     * Index of the ID_PLAY item, set by buildMainMenu.
     */
    private int playItemIndex;
    /**
     * Holds 1, the index of the ID_INSTRUCTIONS item; activateMenuItem sends it to state 5.
     */
    private int optionsItemIndex;
    /**
     * Holds 2, the index of the ID_OPTIONS item; activateMenuItem sends it to state 3.
     */
    private int aboutItemIndex;
    /**
     * Holds 3, the index of the ID_ABOUT item; activateMenuItem sends it to state 4.
     */
    private int quitItemIndex;
    /**
     * Holds 4, the index of the ID_QUIT item; activateMenuItem sends it to state 9.
     */
    private int extraItemIndex;
    // 1 loading, 2 main menu, 3 options, 4 about, 5 instructions, 7 act select, 8 level select, 9 quit, 10 sound prompt
    private int state;
    /**
     * Countdown in milliseconds for the act-unlock blink. It is set to 3000 in the loading step
     * and reduced while act tiles in the locked or blinking branch are painted.
     */
    private int pauseTimer;
    /**
     * Height of the wrapped about or quit text, used as a floor for the panel height in those
     * states.
     */
    private int scrollLimit;
    /**
     * Height of the sound-prompt text, used to cap the panel height in state 10.
     */
    private int scrollOffset2 = 0;
    /**
     * Top of the last row of level icons, set by buildLevelMenu and used to place the level panel.
     */
    private int bottomOffset = 0;
    /**
     * Snapshot of MyApplication.demoAvailable taken when the instructions or sound prompt are
     * built. A tap in state 5 compares it with the live flag to decide whether to rebuild.
     */
    private boolean demoSeen = false;

    /**
     * Starts in state 1 so the first update loads resources. app is later cast to GameCanvas2 for
     * repaints, so the MyApplication instance must also be a GameCanvas2 or those casts throw
     * ClassCastException.
     */
    public ScreenMenu() {
        Log.enter(0, "ScreenMenu", "ScreenMenu()");
        this.menuManager = null;
        this.app = null;
        this.app = MyApplication.getInstance();
        this.hasProgress = false;
        this.showActs = false;
        this.state = 1;
        Log.exit(0, "ScreenMenu", "ScreenMenu()");
    }

    /**
     * Called when an outgoing transition ends. It switches to nextState and builds that state's
     * items; each builder ends by starting the incoming transition.
     */
    public final void onTransitionFinished() {
        int previousState = this.state;
        this.state = this.nextState;
        switch (this.state) {
            case 2:
                this.buildMainMenu();
                // On return to the main menu, the cursor is put back on the item that opened the
                // screen being left. For example, leaving instructions (5) selects
                // optionsItemIndex, which is 1, the ID_INSTRUCTIONS item. Leaving options (3)
                // selects 2 and leaving about (4) selects 3. Returns from quit, act select or the
                // sound prompt keep whatever selection buildMainMenu left.
                switch (previousState) {
                    case 5:
                        this.menuManager.setSelectedIndex(this.optionsItemIndex);
                        break;
                    case 3:
                        this.menuManager.setSelectedIndex(this.aboutItemIndex);
                        break;
                    case 4:
                        this.menuManager.setSelectedIndex(this.quitItemIndex);
                        break;
                }
                break;
            case 3:
                this.buildOptionsMenu();
                break;
            case 8:
                this.buildLevelMenu();
                break;
            case 5:
                this.buildInstructions();
                break;
            case 4:
                // State 4 is the about screen; this builder sets up its single item and title
                // text.
                this.releaseCommonGameResources();
                break;
            case 9:
                this.buildQuitMenu();
                break;
            case 7:
                this.buildActMenu();
                break;
        }
    }

    /**
     * Per-frame step. State 1 loads resources and chooses the first real state, and state 5 turns
     * held up or down keys into text scrolling. In every other case, and in state 5 when nothing
     * is pressed, the transition engine is ticked and a repaint is requested.
     */
    @Override
    public final void update(long elapsed) {
        switch (this.state) {
            case 1:
                Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");
                // The assignment sits inside the test: fullRepaint becomes true on every load
                // after the first, and only then is an immediate repaint asked for before the slow
                // resource load.
                if (MyApplication.fullRepaint = !firstLaunch) {
                    GameCanvas2.getInstance().repaint();
                }
                firstLaunch = false;
                Resources.loadMenuResources();
                this.menuManager = Menu.getInstance();
                // This screen becomes the Menu's item painter and listener, so the Menu draws
                // items through paint(Graphics2, MenuItem, boolean) and reports choices through
                // activateMenuItem.
                this.menuManager.setItemPainter(this);
                this.menuManager.setMenuListener(this);
                TextRenderer.setFont(TextRenderer.mainFont);
                // Entry state follows the progress flags: hasProgress with showActs opens act
                // select (7), hasProgress alone opens level select (8), and otherwise the main
                // menu (2) opens. The builder runs before state is set, which is harmless because
                // builders do not read state.
                if (this.hasProgress) {
                    if (this.showActs) {
                        this.buildActMenu();
                        this.state = 7;
                    } else {
                        this.buildLevelMenu();
                        this.state = 8;
                    }
                } else {
                    this.buildMainMenu();
                    this.state = 2;
                }
                MyApplication.fullRepaint = false;
                ((GameCanvas2) this.app).repaint();
                this.pauseTimer = 0;
                // show the unlock hint for a while once enough stars reach a new act
                int required = scaleValue(1);
                // scaleValue(1) is 40, so this fires when the star total first reaches 40.
                // notifiedStars is then raised to the total so later loads skip it. The 3000 on
                // pauseTimer is counted down by 33 per act tile paint (line 412), about 91 paints.
                if (GameData.notifiedStars < required && GameData.totalStars >= required) {
                    GameData.notifiedStars = GameData.totalStars;
                    GameData.save();
                    this.pauseTimer = 3000;
                }
                // Second unlock threshold, 100 stars. Both checks can fire on the same load: with
                // notifiedStars 0 and totalStars 120, the first check raises notifiedStars to 120,
                // so this test sees 120 not below 100 and is skipped, and a single 3000 pause
                // covers both unlocks.
                int required2 = scaleValue(2);
                if (GameData.notifiedStars < required2 && GameData.totalStars >= required2) {
                    GameData.notifiedStars = GameData.totalStars;
                    GameData.save();
                    this.pauseTimer = 3000;
                }
                // Music is started only when it is not already playing, so reloading the menu does
                // not restart the track.
                if (!SoundManager.isMusicPlaying()) {
                    SoundManager.playMusic();
                }
                Log.exit(0, "ScreenMenu", "updateModeLoadingRes()");
                break;
            case 5:
                GameAction action = GameCanvas2.getInstance().getInput().getGameAction();
                // Codes 1 and 50 scroll up and 6 and 56 scroll down. Taps on the arrows simulate
                // 50 and 56, so touch scrolling also passes through here.
                boolean up = action.isPressed(1) || action.isPressed(50);
                boolean down = action.isPressed(6) || action.isPressed(56);
                // Scroll speed scales with screenW. For example, with screenW 240 each frame moves
                // the text 4 pixels.
                int step = Resources.screenW / 60;
                if (up) {
                    Resources.iInstrOffsetY += step;
                    // iInstrOffsetY is zero or negative; zero shows the top of the text, so
                    // scrolling up is clamped there.
                    if (Resources.iInstrOffsetY > 0) {
                        Resources.iInstrOffsetY = 0;
                    }
                    ((GameCanvas2) this.app).repaint();
                    // The early returns here skip ScreenManager.tick for that frame while the text
                    // scrolls.
                    return;
                } else if (down) {
                    // When panelY - scrollOffset is positive the whole text fits, so down is
                    // ignored. Otherwise the offset is clamped at that negative value, the point
                    // where the last line reaches the bottom.
                    if (Resources.panelY - Resources.scrollOffset > 0) {
                        return;
                    }
                    Resources.iInstrOffsetY -= step;
                    if (Resources.iInstrOffsetY < Resources.panelY - Resources.scrollOffset) {
                        Resources.iInstrOffsetY = Resources.panelY - Resources.scrollOffset;
                    }
                    ((GameCanvas2) this.app).repaint();
                    return;
                }
                break;
        }
        ScreenManager.tick();
        ((GameCanvas2) this.app).repaint();
    }

    /**
     * Builds five items in one column, each one icon in size, centred across setTopTiles and
     * starting at the vertical centre of screenW. The index fields are set alongside so
     * activateMenuItem and onTransitionFinished can tell the items apart.
     */
    private void buildMainMenu() {
        this.menuManager.clearItems();
        int itemW = Resources.menuIcons.getWidth();
        int itemH = Resources.menuIcons.getHeight();
        int x = (Resources.setTopTiles - itemW) / 2;
        int y = (Resources.screenW - itemH) / 2;
        this.menuManager.addItem(new MenuItem("ID_PLAY", x, y, itemW, itemH));
        y += itemH;
        this.playItemIndex = 0;
        this.menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, itemW, itemH));
        y += itemH;
        this.optionsItemIndex = 1;
        this.menuManager.addItem(new MenuItem("ID_OPTIONS", x, y, itemW, itemH));
        y += itemH;
        this.aboutItemIndex = 2;
        this.menuManager.addItem(new MenuItem("ID_ABOUT", x, y, itemW, itemH));
        y += itemH;
        this.quitItemIndex = 3;
        this.menuManager.addItem(new MenuItem("ID_QUIT", x, y, itemW, itemH));
        this.extraItemIndex = 4;
        ScreenManager.transitionIn(this);
    }

    /**
     * Four items without labels. The item painter draws them with functionIcons and a check icon,
     * and activateMenuItem toggles music for even indices and sound for odd ones.
     */
    private void buildOptionsMenu() {
        this.menuManager.clearItems();
        int itemW = Resources.menuIcons.getWidth();
        int itemH = Resources.menuIcons.getHeight();
        int x = (Resources.setTopTiles - itemW) / 2;
        int y = (Resources.screenW - itemH) / 2;
        this.menuManager.addItem(new MenuItem("", x, y, itemW, itemH));
        y += itemH;
        this.menuManager.addItem(new MenuItem("", x, y, itemW, itemH));
        y += itemH;
        this.menuManager.addItem(new MenuItem("", x, y, itemW, itemH));
        y += itemH;
        this.menuManager.addItem(new MenuItem("", x, y, itemW, itemH));
        ScreenManager.transitionIn(this);
    }

    /**
     * Sets up the about screen: one item half an icon above centre, wrapping disabled, and the
     * title text wrapped to the table width minus half its height. The text is reset to the top,
     * and its height is kept in scrollLimit so the panel is tall enough to hold it.
     */
    private void releaseCommonGameResources() {
        this.menuManager.clearItems();
        this.menuManager.wrap = false;
        int itemW = Resources.menuIcons.getWidth();
        int itemH = Resources.menuIcons.getHeight();
        int x = (Resources.setTopTiles - itemW) / 2;
        int y = (Resources.screenW - itemH) / 2;
        int anchorY = y - (itemH / 2);
        this.menuManager.addItem(new MenuItem("", x, anchorY, itemW, itemH));
        // The wrap width is the table image width less half its height. For example, a 200x40
        // table wraps text at 180 pixels.
        Resources.setText(TextRenderer.getTitleText(), (Resources.tableImg.getWidth() - (Resources.tableImg.getHeight() / 2)));
        Resources.iInstrOffsetY = 0;
        this.scrollLimit = Resources.getTextHeight();
        ScreenManager.transitionIn(this);
    }

    /**
     * Same layout as the about screen, but with text 18 and the item only a quarter icon above
     * centre.
     */
    private void buildQuitMenu() {
        this.menuManager.clearItems();
        this.menuManager.wrap = false;
        int itemW = Resources.menuIcons.getWidth();
        int itemH = Resources.menuIcons.getHeight();
        int x = (Resources.setTopTiles - itemW) / 2;
        int y = (Resources.screenW - itemH) / 2;
        int anchorY = y - (itemH / 4);
        this.menuManager.addItem(new MenuItem("", x, anchorY, itemW, itemH));
        Resources.setText(TextRenderer.getText(18), (Resources.tableImg.getWidth() - (Resources.tableImg.getHeight() / 2)));
        Resources.iInstrOffsetY = 0;
        this.scrollLimit = Resources.getTextHeight();
        ScreenManager.transitionIn(this);
    }

    /**
     * Builds three act tiles in one column. The first sits one tile height above centre and the
     * rest follow with a gap of one small-font line. The selection is restored from the 1-based
     * sceneIndex, so sceneIndex 2 selects the second tile.
     */
    private void buildActMenu() {
        this.menuManager.clearItems();
        this.menuManager.setFlags(16);
        this.menuManager.cyclic = true;
        int gap = TextRenderer.smallFont.getHeight();
        int itemW = Resources.actIcons.getWidth();
        int itemH = Resources.actIcons.getHeight();
        int x = (Resources.setTopTiles - itemW) / 2;
        int y = (Resources.screenW - itemH) / 2;
        int i = y - itemH;
        this.menuManager.addItem(new MenuItem("ACT1", x, i, itemW, itemH));
        i += itemH + gap;
        this.menuManager.addItem(new MenuItem("ACT2", x, i, itemW, itemH));
        i += itemH + gap;
        this.menuManager.addItem(new MenuItem("ACT3", x, i, itemW, itemH));
        this.menuManager.setSelectedIndex(Resources.sceneIndex - 1);
        ScreenManager.transitionIn(this);
    }

    /**
     * Builds a 4-column by 5-row grid of 20 level buttons labelled 1 to 20. step is set to 4,
     * matching the column count. Rows overlap by one pixel. For example, with screenW 320 and an
     * icon height of 40, startY is (320 - 200 + 4) / 2 = 62, the loop leaves y at 62 + 5 * 39 =
     * 257, and bottomOffset becomes 217.
     */
    private void buildLevelMenu() {
        this.menuManager.clearItems();
        this.menuManager.setFlags(20);
        this.menuManager.step = 4;
        this.menuManager.cyclic = true;
        int itemW = Resources.levelIcons.getWidth();
        int itemH = Resources.levelIcons.getHeight();
        int x = (Resources.setTopTiles - (itemW * 4)) / 2;
        int startY = (Resources.screenW - (itemH * 5) + 4) / 2;
        int y = startY;
        int anchorX = x;
        int n = 1;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                this.menuManager.addItem(new MenuItem(new StringBuffer().append("").append(n).toString(), x, y, itemW, itemH));
                x += itemW;
                n++;
            }
            x = anchorX;
            y += itemH - 1;
        }
        this.bottomOffset = y - Resources.levelIcons.getHeight();
        // skinIndex is 1-based, so it is reduced by one to select the matching grid cell; choosing
        // an act sets it to 1, which selects level 1.
        this.menuManager.setSelectedIndex(Resources.skinIndex - 1);
        ScreenManager.transitionIn(this);
    }

    /**
     * Instructions need no selectable items. The single zero-sized item exists so the Menu still
     * calls the item painter with index 0, which draws the panel and sets the clip. The demo flag
     * is recorded so a later tap can tell whether the text must be rebuilt.
     */
    private void buildInstructions() {
        this.menuManager.clearItems();
        this.menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menuManager.wrap = false;
        this.demoSeen = MyApplication.demoAvailable;
        Resources.setText(TextRenderer.getLoadingText(), (Resources.tableImg.getWidth() - (Resources.tableImg.getHeight() / 2)));
        Resources.iInstrOffsetY = 0;
        ScreenManager.transitionIn(this);
    }

    /**
     * Draws the whole screen for the current state: background, then the menu through the item
     * painter, then any text overlay and the soft buttons. States 0 and 1 draw nothing.
     */
    @Override
    public final void paint(Graphics2 g) {
        switch (this.state) {
            case 2:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    break;
                }
            case 3:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 4:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    // The text top is recomputed on every paint from item 0's current top, so the
                    // about text follows the item while it slides during a transition. The top
                    // inset is a quarter table height plus one arrow height plus arrowX.
                    int top = ((Resources.tableImg.getHeight() / 4) + Resources.arrowIcons.getHeight()) + Resources.arrowX;
                    Resources.iInstrOffsetY = this.menuManager.getItem(0).getTop() - top;
                    System.out.println(new StringBuffer().append("Resources.iInstrOffsetY : ").append(Resources.iInstrOffsetY).toString());
                    Resources.drawText(g, true);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 5:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    Resources.drawText(g, false);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 7:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    Resources.drawLeftButton(g, 0);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 8:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    Resources.drawLeftButton(g, 0);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 9:{
                    drawScene(g);
                    this.menuManager.paint(g);
                    int top = ((Resources.tableImg.getHeight() / 4) + Resources.arrowIcons.getHeight()) + Resources.arrowX;
                    Resources.iInstrOffsetY = this.menuManager.getItem(0).getTop() - top;
                    Resources.drawText(g, true);
                    Resources.drawLeftButton(g, 0);
                    Resources.drawRightButton(g, 2);
                    break;
                }
            case 10:
                drawScene(g);
                Resources.drawLeftButton(g, 0);
                Resources.drawRightButton(g, 1);
                this.menuManager.paint(g);
                // The prompt text is drawn only once the transition has finished; while it runs,
                // only the moving panel and buttons appear.
                if (ScreenManager.transitioning == 0) {
                    Resources.drawText(g, true);
                    break;
                }
                break;
        }
    }

    /**
     * Fills the full layout area with a solid colour and then tiles tileImg over it.
     */
    private static void drawScene(Graphics2 g) {
        g.setColor(1117185);
        g.fillRect(0, 0, Resources.setTopTiles, Resources.screenW);
        Resources.drawTiled(g, Resources.tileImg, 0, 0, Resources.setTopTiles, Resources.screenW);
    }

    /**
     * Item painter called by the Menu for each item. Item 0 also draws the shared background panel
     * for the state. During a transition the panel position is run through MathUtil.interpolate
     * with ScreenManager.dragStart and dragEnd, keeping a base of 2. The rest of the drawing is
     * chosen by state: the sound prompt, act tiles, level grid, instructions, the scrolling icon
     * menu for states 2 and 3, and the single icon for about and quit.
     */
    @Override
    public final void paint(Graphics2 g, MenuItem item, boolean selected) {
        if (this.state == 10) {
            if (item.index == 0) {
                // The panel top is two table heights above the bottom, but no higher than 2.5
                // table heights, and then capped at the text height plus one table. For example,
                // with a table height of 40, screenW 320 and text height 120, 240 passes the floor
                // of 100 and is capped to 160.
                int startY = Resources.screenW - (Resources.tableImg.getHeight() << 1);
                if (startY < ((Resources.tableImg.getHeight() / 2) * 5)) {
                    startY = (Resources.tableImg.getHeight() / 2) * 5;
                }
                int y = startY;
                if (y > this.scrollOffset2 + Resources.tableImg.getHeight()) {
                    y = this.scrollOffset2 + Resources.tableImg.getHeight();
                }
                int drawY = y;
                if (ScreenManager.transitioning != 0) {
                    drawY = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, y - 2);
                }
                Resources.drawPanel(g, drawY, ScreenManager.transitioning != 0, false, false, false, false, false);
            }
        } else if (this.state == 7) {
            if (item.index == 0) {
                int startY = Resources.screenW - Resources.tableImg.getHeight();
                int y = startY;
                if (ScreenManager.transitioning != 0) {
                    y = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, startY - 2);
                }
                Resources.drawPanel(g, y, ScreenManager.transitioning != 0, false, false, false, true, true);
            }
            // The selected tile gets a filled frame, and the clip is inset by 2 pixels so the icon
            // drawn next leaves a 2-pixel border. save and restore bracket this so the clip does
            // not leak to later items.
            if (selected && ScreenManager.transitioning == 0) {
                g.save();
                g.setColor(65430);
                g.fillRect(0 + item.x, item.getY(), item.width, item.height);
                g.setClip(0 + item.x + 2, item.getY() + 2, item.width - 4, item.height - 4);
            }
            Resources.actIcons.setSequence(item.index);
            Resources.actIcons.setPosition(0 + item.x, item.getY());
            Resources.actIcons.draw(g);
            if (selected && ScreenManager.transitioning == 0) {
                g.restore();
            }
            // Act 0 always shows its label and score. Other acts show them only when unlocked and
            // no unlock blink is running; otherwise they fall through to the lock overlay.
            if (item.index <= 0 || (!this.setScale(item.index) && this.pauseTimer <= 0)) {
                Resources.textBuffer.setLength(0);
                Resources.textBuffer.append("ACT ");
                Resources.textBuffer.append(item.index + 1);
                TextRenderer.drawString(g, 0 + item.x, item.getY() - TextRenderer.getFontHeight(), Resources.textBuffer.toString());
                short score = GameData.actScores[item.index];
                Resources.textBuffer.setLength(0);
                Resources.textBuffer.append(" ");
                Resources.textBuffer.append(score);
                Resources.textBuffer.append(" | ");
                // The maximum is three stars for each level of the first act, used as the maximum
                // for every act.
                Resources.textBuffer.append(GameData.levels[0].length * 3);
                int fullScoreWidth = TextRenderer.stringWidth(Resources.textBuffer.toString());
                TextRenderer.drawString(g, (0 + item.x) + item.width - fullScoreWidth, item.getY() - TextRenderer.getFontHeight(), Resources.textBuffer.toString());
                // Centres the star image vertically on the score text line and places it just left
                // of the score.
                int starY = (Resources.strImg.getHeight() - TextRenderer.getFontHeight()) / 2;
                Resources.strImg.draw(g, (((0 + item.x) + item.width) - fullScoreWidth) - Resources.strImg.getWidth(), (item.getY() - TextRenderer.getFontHeight()) - starY);
                return;
            }
            this.pauseTimer -= 33;
            // A locked act shows the overlay steadily. An act that has just been unlocked blinks
            // it, shown for 3 of every 6 time units, until pauseTimer runs out.
            if (GameCanvas2.getTime() % 6L < 3L || this.setScale(item.index)) {
                Resources.drawTiled(g, Resources.ditherImg, 0 + item.x, item.getY(), item.width, item.height);
                Resources.lockImg.draw(g, ((0 + item.x) + item.width) - Resources.lockImg.getWidth() - 2, (item.getY() + item.height) - Resources.lockImg.getHeight() - 2);
                Resources.textBuffer.setLength(0);
                Resources.textBuffer.append(" ");
                // The required star count comes from scaleValue: 40 for act index 1 and 100 for
                // act index 2.
                Resources.textBuffer.append(scaleValue(item.index));
                Resources.textBuffer.append(" ");
                int fullScoreWidth = TextRenderer.stringWidth(Resources.textBuffer.toString());
                TextRenderer.drawString(g, ((((0 + item.x) + item.width) - Resources.lockImg.getWidth()) - 2) - fullScoreWidth, ((item.getY() + item.height) - Resources.lockImg.getHeight()) + ((Resources.lockImg.getHeight() - TextRenderer.getFontHeight()) / 2) - 2, Resources.textBuffer.toString());
                Resources.strImg.draw(g, (((0 + item.x) + item.width) - Resources.lockImg.getWidth()) - 2 - fullScoreWidth - Resources.strImg.getWidth(), ((item.getY() + item.height) - Resources.lockImg.getHeight()) + ((Resources.lockImg.getHeight() - Resources.strImg.getHeight()) / 2) - 2);
            }
            // Once the act is unlocked and the blink has run out, one more repaint is requested so
            // the tile is redrawn in its normal unlocked form.
            if (this.setScale(item.index) || this.pauseTimer > 0) {
                return;
            }
            ((GameCanvas2) this.app).repaint();
            return;
        } else if (this.state == 8) {
            // The level panel hangs half a table height below bottomOffset, the top of the last
            // row.
            if (item.index == 0) {
                int startY = this.bottomOffset + (Resources.tableImg.getHeight() / 2);
                int y = startY;
                if (ScreenManager.transitioning != 0) {
                    y = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, startY - 2);
                }
                Resources.drawPanel(g, y, ScreenManager.transitioning != 0, false, false, false, true, true);
            }
            // true means the previous level of the current act has no stars yet, so this level is
            // shown with a lock and cannot be started.
            boolean locked = isLevelCleared(item.index);
            // Frame 0 is used for the selected button, 2 for a locked one and 1 for the rest. A
            // selected locked button therefore uses frame 0 but still gets its lock image.
            Resources.levelIcons.setSequence(selected ? 0 : locked ? 2 : 1);
            Resources.levelIcons.setPosition(0 + item.x, item.getY());
            Resources.levelIcons.draw(g);
            if (locked) {
                Resources.lockImg.draw(g, (0 + item.x) + ((item.width - Resources.lockImg.getWidth()) / 2), item.getY() + ((item.height - Resources.lockImg.getHeight()) / 2));
                return;
            }
            int w = TextRenderer.textWidth(item.text);
            int textOffsetX = (item.width - w) / 2;
            TextRenderer.drawCurrentString(g, (0 + item.x) + textOffsetX, item.getY() + (TextRenderer.numberFont.getHeight() / 2), item.text);
            short score = GameData.levelStars[Resources.sceneIndex - 1][item.index];
            // Centres the row of earned stars. For example, with a width of 40, a star width of 10
            // and 3 stars, the first star starts 5 pixels in.
            int starOffset = (item.width - (score * Resources.strImg.getWidth())) / 2;
            for (int i = 0; i < score; i++) {
                Resources.strImg.draw(g, (0 + item.x) + starOffset, (item.getY() + item.height) - (Resources.strImg.getHeight() << 1));
                starOffset += Resources.strImg.getWidth();
            }
            return;
        } else if (this.state == 5) {
            if (item.index == 0) {
                int startY = Resources.screenW - Resources.tableImg.getHeight();
                int y = startY;
                if (ScreenManager.transitioning != 0) {
                    y = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, startY - 2);
                }
                // The fifth argument is true once the text has scrolled down from the top, and the
                // sixth is true while iInstrOffsetY is above startY - scrollOffset.
                Resources.drawPanel(g, y, ScreenManager.transitioning != 0, false, Resources.iInstrOffsetY < 0, Resources.iInstrOffsetY > startY - Resources.scrollOffset, true, true);
            }
            int barOffset = Resources.arrowIcons.getHeight() + (Resources.tableImg.getHeight() / 4);
            // Clips to the band between the panel's top and bottom bars, each an arrow height plus
            // a quarter table height deep.
            g.setClip(0, Resources.arrowX + barOffset, Resources.setTopTiles, Resources.panelY - (barOffset << 1));
            return;
        } else if (this.state != 4 && this.state != 9) {
            if (item.index == 0) {
                int startY = Resources.screenW - (Resources.tableImg.getHeight() << 1);
                if (startY < ((Resources.tableImg.getHeight() / 2) * 5)) {
                    startY = (Resources.tableImg.getHeight() / 2) * 5;
                }
                int y = startY;
                if (ScreenManager.transitioning != 0) {
                    y = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, startY - 2);
                }
                Resources.drawPanel(g, y, ScreenManager.transitioning != 0, true, true, true, true, true);
            }
            int barOffset = Resources.arrowIcons.getHeight() + (Resources.tableImg.getHeight() / 4);
            g.setClip(0, Resources.arrowX + barOffset, Resources.setTopTiles, Resources.panelY - (barOffset << 1));
            // Carousel scrolling: offset places the selected item at the vertical centre, and
            // scrollDelta is how far that is from where the previously selected item sat.
            int offset = ((Resources.screenW - item.height) / 2) - this.menuManager.getItem(this.menuManager.selectedIndex).gap;
            int scrollDelta = offset - (((Resources.screenW - item.height) / 2) - this.menuManager.getItem(this.menuManager.lastIndex).gap);
            int scrollFinal = scrollDelta;
            // A jump larger than one item happens only when the selection wraps between the first
            // and last items. Such a jump is replaced by a single item height of the opposite
            // sign, so the wrap animates as one step. For example, with an item height of 40, a
            // delta of -120 becomes 40.
            if (scrollFinal < -item.height) {
                scrollFinal = item.height;
            }
            if (scrollFinal > item.height) {
                scrollFinal = -item.height;
            }
            offset -= scrollFinal;
            // The Menu's scrollCounter advances toward maxScroll, moving the item through
            // scrollFinal from the old position to the new one.
            item.scrollOffset = offset + MathUtil.interpolate(this.menuManager.scrollCounter, Menu.maxScroll, scrollFinal);
            AnimatedImage seq = Resources.menuIcons;
            if (this.state == 3) {
                seq = Resources.functionIcons;
            }
            // the neighbours of the first and last item are drawn to hint that the list wraps around
            if (item.index == 0 && selected) {
                // Frame (itemCount - 1) * 2 is the unselected frame of the last item, drawn
                // directly above item 0.
                seq.setSequence((this.menuManager.itemCount - 1) << 1);
                seq.setPosition(0 + item.x, item.getY() - item.height);
                seq.draw(g);
                if (this.state == 3) {
                    // The parity test is the reverse of the one used for the item itself, because
                    // the neighbour drawn here is the last item. With four options that is index
                    // 3, the sound toggle.
                    if ((item.index % 2) == 1) {
                        paintIcon(g, (0 + item.x) + item.width, item.getY() - item.height, GameData.musicEnabled);
                    } else {
                        paintIcon(g, (0 + item.x) + item.width, item.getY() - item.height, GameData.soundEnabled);
                    }
                }
            }
            // Mirror case: below the last item, the unselected frame of item 0 is drawn. In
            // options that is index 0, the music toggle.
            if (item.index == this.menuManager.itemCount - 1 && selected) {
                seq.setSequence(0);
                seq.setPosition(0 + item.x, item.getY() + item.height);
                seq.draw(g);
                if (this.state == 3) {
                    if ((item.index % 2) == 1) {
                        paintIcon(g, (0 + item.x) + item.width, item.getY() + item.height, GameData.musicEnabled);
                    } else {
                        paintIcon(g, (0 + item.x) + item.width, item.getY() + item.height, GameData.soundEnabled);
                    }
                }
            }
            // Each item has two frames, with index * 2 for normal and index * 2 + 1 for selected.
            seq.setSequence((item.index << 1) + (selected ? 1 : 0));
            seq.setPosition(0 + item.x, item.getY());
            seq.draw(g);
            if (this.state == 3) {
                if (item.index % 2 == 0) {
                    paintIcon(g, (0 + item.x) + item.width, item.getY(), GameData.musicEnabled);
                    return;
                } else {
                    paintIcon(g, (0 + item.x) + item.width, item.getY(), GameData.soundEnabled);
                    return;
                }
            }
            return;
        } else {
            if (item.index == 0) {
                int startY = Resources.screenW - (Resources.tableImg.getHeight() << 1);
                // The panel must be tall enough for the wrapped text, one icon and one table
                // height. The larger of that and screenW less two table heights is used.
                if (startY < this.scrollLimit + Resources.menuIcons.getHeight() + Resources.tableImg.getHeight()) {
                    startY = this.scrollLimit + Resources.menuIcons.getHeight() + Resources.tableImg.getHeight();
                }
                int y = startY;
                if (ScreenManager.transitioning != 0) {
                    y = 2 + MathUtil.interpolate(ScreenManager.dragStart, ScreenManager.dragEnd, startY - 2);
                }
                Resources.drawPanel(g, y, ScreenManager.transitioning != 0, false, false, false, true, true);
            }
            int barOffset = Resources.tableImg.getHeight() / 3;
            g.setClip(0, Resources.arrowX + barOffset, Resources.setTopTiles, Resources.panelY - (barOffset << 1));
            AnimatedImage seq = Resources.menuIcons;
            Animator animatedImage = seq;
            // Frame 9 is shown on the quit screen and frame 7 on the about screen.
            seq.setSequence(this.state == 9 ? 9 : 7);
            animatedImage.setPosition(0 + item.x, item.getY());
            animatedImage.draw(g);
            return;
        }
    }

    /**
     * Draws the checked frame (0) for an enabled setting and the unchecked frame (1) otherwise, at
     * the given corner.
     */
    private static void paintIcon(Graphics2 graphics, int x, int y, boolean enabled) {
        Resources.checkIcons.setSequence(enabled ? 0 : 1);
        Resources.checkIcons.setPosition(x, y);
        Resources.checkIcons.draw(graphics);
    }

    /**
     * Star threshold for an act index: 40 for index 1, 100 for index 2 and 0 for any other index.
     */
    private static int scaleValue(int id) {
        if (id != 1) {
            if (id != 2) {
                return 0;
            } else {
                return 100;
            }
        }
        return 40;
    }

    /**
     * Returns true while the star total is below the act's threshold, meaning the act is locked.
     * Act index 0 has threshold 0.
     */
    private boolean setScale(int level) {
        if (GameData.totalStars < scaleValue(level)) {
            return true;
        }
        return false;
    }

    /**
     * Level index 0 is never locked. Any other level is locked until the level before it in the
     * current act (sceneIndex is 1-based) has at least one star.
     */
    private static boolean isLevelCleared(int index) {
        if (index == 0) {
            return false;
        }
        if (GameData.levelStars[Resources.sceneIndex - 1][index - 1] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Key handling, ignored while a transition runs. Each state maps SELECT and BACK to its own
     * exits, and other keys go to the Menu for navigation where the state has a list.
     */
    @Override
    public final void keyPressed(KeyEvent event) {
        if (ScreenManager.transitioning != 0) {
            return;
        }
        System.out.println(new StringBuffer().append("ScreenMenu.keyPressed: ").append(event.code).append(", ").append(event.character).toString());
        switch (this.state) {
            case 2:
            case 3:{
                    // In options, SELECT saves all game data before going back. BACK saves only
                    // the settings and brings music in line with the music flag.
                    if (this.state == 3) {
                        if (event.code == GameAction.SELECT) {
                            GameData.save();
                            this.nextState = 2;
                            ScreenManager.transitionOut(this);
                            return;
                        } else if (event.code == GameAction.BACK) {
                            GameData.saveSettings();
                            if (GameData.musicEnabled) {
                                if (!SoundManager.isMusicPlaying()) {
                                    SoundManager.playMusic();
                                }
                            } else if (SoundManager.isMusicPlaying()) {
                                SoundManager.stopMusic();
                            }
                            this.nextState = 2;
                            ScreenManager.transitionOut(this);
                            return;
                        }
                    }
                    this.menuManager.handleKey(event);
                    ((GameCanvas2) this.app).repaint();
                    return;
                }
            case 5:{
                    if (event.code == GameAction.BACK) {
                        this.nextState = 2;
                        ScreenManager.transitionOut(this);
                        return;
                    }
                    return;
                }
            case 4:
            case 7:
            case 9:{
                    // On the quit screen SELECT leaves through GameCanvas2.switchMode. BACK from
                    // about, act select or quit returns to the main menu.
                    if (this.state == 9 && event.code == GameAction.SELECT) {
                        GameCanvas2.getInstance().switchMode();
                        return;
                    }
                    if (event.code == GameAction.BACK) {
                        this.nextState = 2;
                        ScreenManager.transitionOut(this);
                        return;
                    }
                    this.menuManager.handleKey(event);
                    ((GameCanvas2) this.app).repaint();
                    return;
                }
            case 10:
                // Any of SELECT, character 8 or codes 53 and 100 accepts sound, and BACK declines
                // it. Both paths set the music flag and go to the main menu.
                if (event.code == GameAction.SELECT || event.character == 8 || event.code == 53 || event.code == 100) {
                    GameData.musicEnabled = true;
                    SoundManager.playConfirm();
                    this.nextState = 2;
                    ScreenManager.transitionOut(this);
                    return;
                } else if (event.code == GameAction.BACK) {
                    GameData.musicEnabled = false;
                    this.nextState = 2;
                    ScreenManager.transitionOut(this);
                    return;
                } else {
                    return;
                }
            case 8:{
                    // BACK from level select returns to act select, not to the main menu.
                    if (event.code == GameAction.BACK) {
                        this.nextState = 7;
                        ScreenManager.transitionOut(this);
                        return;
                    }
                    this.menuManager.handleKey(event);
                    ((GameCanvas2) this.app).repaint();
                    return;
                }
            default:{
                    return;
                }
        }
    }

    /**
     * Menu listener callback for a chosen item. What the index means depends on the state.
     */
    @Override
    public final void activateMenuItem(int index) {
        Log.enter(100, "ScreenMenu", new StringBuffer().append("activateMenuItem(").append(index).append(")").toString());
        switch (this.state) {
            case 2: {
                    int index2 = index;
                    Log.enter(100, "ScreenMenu", new StringBuffer().append("activateMainMenuItem(").append(index2).append(")").toString());
                    // Item 0 opens act select. The other indices follow the item order set by
                    // buildMainMenu: instructions, options, about, quit.
                    if (index2 == 0) {
                        this.nextState = 7;
                        ScreenManager.transitionOut(this);
                    } else if (index2 == this.optionsItemIndex) {
                        this.nextState = 5;
                        ScreenManager.transitionOut(this);
                    } else if (index2 == this.aboutItemIndex) {
                        this.nextState = 3;
                        ScreenManager.transitionOut(this);
                    } else if (index2 == this.quitItemIndex) {
                        this.nextState = 4;
                        ScreenManager.transitionOut(this);
                    } else if (index2 == this.extraItemIndex) {
                        this.nextState = 9;
                        ScreenManager.transitionOut(this);
                    } else {
                        Log.exit(100, "ScreenMenu", "activateMainMenuItem()");
                    }
                    break;
                }
            case 3: {
                    int index3 = index;
                    Log.enter(100, "ScreenMenu", new StringBuffer().append("activateOptionsMenuItem(").append(index3).append(")").toString());
                    // Even indices toggle music, starting or stopping it at once. Odd indices
                    // toggle sound effects. Nothing is saved here; saving happens when options is
                    // left.
                    switch (index3 % 2) {
                        case 0:
                            GameData.musicEnabled = !GameData.musicEnabled;
                            if (GameData.musicEnabled) {
                                SoundManager.playMusic();
                                break;
                            } else {
                                SoundManager.stopMusic();
                                break;
                            }
                        case 1:
                            GameData.soundEnabled = !GameData.soundEnabled;
                            break;
                    }
                    ((GameCanvas2) this.app).repaint();
                    Log.exit(100, "ScreenMenu", "activateOptionsMenuItem()");
                    break;
                }
            case 7: {
                    int index4 = index;
                    // A locked act ignores the choice. An unlocked one becomes the current 1-based
                    // act with level 1 preselected.
                    if (!this.setScale(index4)) {
                        this.nextState = 8;
                        Resources.sceneIndex = index4 + 1;
                        Resources.skinIndex = 1;
                        ScreenManager.transitionOut(this);
                    }
                    break;
                }
            case 8: {
                    int index5 = index;
                    // An unlocked level becomes the current 1-based level and the game screen
                    // takes over at once, with no menu transition. State 0 makes this screen's
                    // paint draw nothing and leaves its update only ticking and repainting.
                    if (!isLevelCleared(index5)) {
                        Resources.skinIndex = index5 + 1;
                        MyApplication.currentScreen = MyApplication.pendingScreen = new GameScreen2();
                        MyApplication.transitionScreen = null;
                        Resources.releaseMenuResources3();
                        this.state = 0;
                        break;
                    }
                    break;
                }
        }
        Log.exit(100, "ScreenMenu", "activateMenuItem()");
    }

    @Override
    public final void onBodyDestroyed(KeyEvent shot) {
    }

    /**
     * Touch handling, ignored while a transition runs. Soft-button taps are turned into simulated
     * SELECT or BACK presses so keyPressed handles them. Taps near the arrows move the selection
     * or scroll, and other taps in list states go to the Menu.
     */
    @Override
    public final void pressedLeftButton(int x, int y) {
        if (ScreenManager.transitioning != 0) {
            return;
        }
        GameAction action = GameCanvas2.getInstance().getInput().getGameAction();
        switch (this.state) {
            case 2:
            case 3:
                if (this.state == 3) {
                    if (Resources.isLeftButtonPressed(x, y)) {
                        GameAction gameAction = ((GameCanvas2) this.app).getInput().getGameAction();
                        gameAction.simulatePress(GameAction.SELECT);
                        return;
                    } else if (Resources.isRightButtonPressed(x, y)) {
                        GameAction gameAction2 = ((GameCanvas2) this.app).getInput().getGameAction();
                        gameAction2.simulatePress(GameAction.BACK);
                        return;
                    }
                }
                // A tap inside item 0's rectangle, or on the left soft button, activates the index
                // returned by menuManager.reset().
                if (this.menuManager.getItem(0).contains(x, y)) {
                    int index = this.menuManager.reset();
                    activateMenuItem(index);
                    return;
                } else if (Resources.isLeftButtonPressed(x, y)) {
                    int index2 = this.menuManager.reset();
                    activateMenuItem(index2);
                    return;
                } else {
                    // Arrow hit test: x must lie within two arrow widths of arrowBottomY, and y
                    // within a band from half an arrow height above to one and a half heights
                    // below the arrow's y. For example, with an arrow height of 20, the band runs
                    // from 10 above to 30 below.
                    int dragRange = Resources.arrowIcons.getWidth() << 1;
                    int dragDelta = Math.abs(x - Resources.arrowBottomY);
                    if (dragDelta > dragRange) {
                        return;
                    }
                    int arrowHalfHeight = Resources.arrowIcons.getHeight() / 2;
                    if (y >= Resources.resourcesReady - arrowHalfHeight && y <= Resources.resourcesReady + (arrowHalfHeight * 3)) {
                        this.menuManager.selectPrevious();
                        return;
                    } else if (y >= Resources.arrowTopY - arrowHalfHeight && y <= Resources.arrowTopY + (arrowHalfHeight * 3)) {
                        this.menuManager.selectNext();
                        return;
                    }
                }
                break;
            case 10:
            case 5: {
                    if (this.state == 10) {
                        if (Resources.isLeftButtonPressed(x, y)) {
                            action.simulatePress(GameAction.SELECT);
                            return;
                        } else if (Resources.isRightButtonPressed(x, y)) {
                            action.simulatePress(GameAction.BACK);
                            return;
                        }
                    } else if (!this.demoSeen && MyApplication.demoAvailable) {
                        buildInstructions();
                        return;
                    }
                    // In state 10 both soft buttons are handled above, so this branch is reached
                    // for the right button only in state 5.
                    if (Resources.isRightButtonPressed(x, y)) {
                        this.nextState = 2;
                        ScreenManager.transitionOut(this);
                        return;
                    }
                    int dragRange2 = Resources.arrowIcons.getWidth() << 1;
                    int dragDelta2 = Math.abs(x - Resources.arrowBottomY);
                    if (dragDelta2 > dragRange2) {
                        return;
                    }
                    int arrowHalfHeight2 = Resources.arrowIcons.getHeight() / 2;
                    if (y >= Resources.resourcesReady - arrowHalfHeight2 && y <= Resources.resourcesReady + (arrowHalfHeight2 * 3)) {
                        // Simulated code 50 is read by update as scroll up and 56 as scroll down.
                        action.simulatePress(50);
                        ((GameCanvas2) this.app).repaint();
                        return;
                    } else if (y >= Resources.arrowTopY - arrowHalfHeight2 && y <= Resources.arrowTopY + (arrowHalfHeight2 * 3)) {
                        action.simulatePress(56);
                        ((GameCanvas2) this.app).repaint();
                        return;
                    }
                    break;
                }
            case 4:
            case 7:
            case 9:
                if (Resources.isLeftButtonPressed(x, y)) {
                    GameAction gameAction3 = ((GameCanvas2) this.app).getInput().getGameAction();
                    gameAction3.simulatePress(GameAction.SELECT);
                    return;
                } else if (Resources.isRightButtonPressed(x, y)) {
                    GameAction gameAction4 = ((GameCanvas2) this.app).getInput().getGameAction();
                    gameAction4.simulatePress(GameAction.BACK);
                    return;
                } else {
                    this.menuManager.pressedLeftButton(x, y);
                }
                break;
            case 8:
                // On level select only the right soft button is intercepted; other taps, including
                // the left button area, go to the Menu.
                if (Resources.isRightButtonPressed(x, y)) {
                    GameAction gameAction5 = ((GameCanvas2) this.app).getInput().getGameAction();
                    gameAction5.simulatePress(GameAction.BACK);
                    return;
                }
                this.menuManager.pressedLeftButton(x, y);
                break;
        }
        ((GameCanvas2) this.app).repaint();
    }

    /**
     * Binds SELECT, BACK and the codes 50, 52, 54 and 56 on the shared GameAction.
     */
    public final void registerKeys() {
        GameAction.getInstance().bind(GameAction.SELECT);
        GameAction.getInstance().bind(GameAction.BACK);
        GameAction.getInstance().bind(50);
        GameAction.getInstance().bind(52);
        GameAction.getInstance().bind(54);
        GameAction.getInstance().bind(56);
    }

    /**
     * Switches straight to the sound prompt without an outgoing transition: music stops, a dummy
     * item is added so the panel gets painted, text 6 is set and its height stored for the panel
     * cap. state is set after transitionIn starts.
     */
    public final void showSoundPrompt() {
        SoundManager.stopMusic();
        this.menuManager.clearItems();
        this.menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        this.menuManager.wrap = false;
        this.demoSeen = MyApplication.demoAvailable;
        Resources.setText(TextRenderer.getText(6), (Resources.tableImg.getWidth() - (Resources.tableImg.getHeight() / 2)));
        Resources.iInstrOffsetY = 0;
        this.scrollOffset2 = Resources.getTextHeight();
        ScreenManager.transitionIn(this);
        this.state = 10;
    }

    public final void releaseSplashResources() {
    }

    /**
     * Re-runs the builder for the current state, which clears and re-adds its items and starts
     * transitionIn again. States 0, 1, 5 and 10 are left as they are.
     */
    public final void rebuildMenu() {
        switch (this.state) {
            case 2:
                buildMainMenu();
                return;
            case 3:
                buildOptionsMenu();
                return;
            case 4:
                releaseCommonGameResources();
                return;
            case 9:
                buildQuitMenu();
                return;
            case 7:
                buildActMenu();
                return;
            case 8:
                buildLevelMenu();
                return;
            default:
                return;
        }
    }
}
