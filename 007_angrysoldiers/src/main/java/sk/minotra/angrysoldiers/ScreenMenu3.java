/*
 * Runs the game's menu screens as a state machine over integer states, painting and handling input
 * for the shared Menu singleton. The constructor starts in loading state 1, and the first update
 * loads resources, attaches this object as the menu's painter and listener, and builds the
 * starting menu. Key, pointer and menu-action handlers set nextState and call
 * Transition.leave(this), and applyNextState then commits the switch and rebuilds the Menu's
 * items. paint draws the background and the frame for the current state, while paintItem, the
 * per-item painter registered with setPainter, draws panels, buttons, locks and stars from
 * Progress and ResourceManager.
 */
package sk.minotra.angrysoldiers;

import app.screen.Graphics2;
import simple.sprite.Animator;
import simple.util.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.core.GameCanvas2;

/**
 * Handles main menu navigation.
 */
public final class ScreenMenu3 implements Listener, TransitionListener, MenuListener, GameResources {
    /**
     * Starts in state 1 so the first update runs the resource loading. hasProgress and showActs
     * default to false, which leads to the main menu unless a caller sets them before that update.
     */
    public ScreenMenu3() {
        Log.enter(0, "ScreenMenu", "ScreenMenu()");
        app = MyApplication.getInstance();
        hasProgress = false;
        showActs = false;
        state = 1;
        Log.leave(0, "ScreenMenu", "ScreenMenu()");
    }

    // Switches to the pending state and builds its menu.
    public void applyNextState(){
        // The previous state is kept so that returning to the main menu (2) can reselect the entry
        // that opened the submenu: index 1 after state 5, index 3 after state 4, index 2 after
        // state 3. Coming back from 7 or 9 leaves the selection as the rebuilt menu has it, and a
        // nextState with no case changes state without rebuilding.
        final int prevState = state;
        state = nextState;
        switch (state) {
            case 2:
                buildMainMenu();
                switch (prevState) {
                    case 5:
                        menuManager.setSelectedIndex(optionsItemIndex);
                        break;
                    case 4:
                        menuManager.setSelectedIndex(quitItemIndex);
                        break;
                    case 3:
                        menuManager.setSelectedIndex(aboutItemIndex);
                        break;
                }
                break;
            case 3:
                buildOptionsMenu();
                break;
            case 4:
                buildInfoMenu();
                break;
            case 7:
                buildActsMenu();
                break;
            case 8:
                buildLevelsMenu();
                break;
            case 5:
                buildDummyMenu();
                break;
            case 9:
                buildHelpMenu();
                break;
        }
    }
    /**
     * These indices mirror the order of the addItem calls in buildMainMenu, and
     * activateMainMenuItem compares against them, so reordering the items means updating both
     * places.
     */
    private int playItemIndex;
    private int optionsItemIndex;
    private int aboutItemIndex;
    private int quitItemIndex;
    private int extraItemIndex;
    /**
     * Values used here: 1 loading, 2 main, 3 option toggles, 4 and 9 single-button text pages, 5
     * scrolling instructions, 7 acts, 8 levels, 10 a sound on/off choice, and 0 once a level
     * starts.
     */
    private int state;
    /**
     * Set by the input handlers just before Transition.leave, and it takes effect only when
     * applyNextState runs.
     */
    private int nextState;

    private void buildMainMenu() {
        // removeAll comes first because the Menu is a shared singleton that still holds the
        // previous screen's items.
        menuManager.removeAll();

        final int itemW = ResourceManager.menuButtons.getWidth();
        final int itemH = ResourceManager.menuButtons.getHeight();
        int itemX, itemY;
        // Centres the column horizontally; the first item is vertically centred and the rest stack
        // below it without gaps. Example: a 240x320 screen with 160x40 buttons gives x 40 and rows
        // at y 140, 180, 220, 260 and 300.
        itemX = (ResourceManager.screenWidth - itemW) / 2;
        itemY = (ResourceManager.screenHeight - itemH) / 2;
        menuManager.addItem(new MenuItem("ID_PLAY", itemX, itemY, itemW, itemH));
        itemY += itemH;
        playItemIndex = 0;
        menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", itemX, itemY, itemW, itemH));
        itemY += itemH;
        optionsItemIndex = 1;
        menuManager.addItem(new MenuItem("ID_OPTIONS", itemX, itemY, itemW, itemH));
        itemY += itemH;
        aboutItemIndex = 2;
        menuManager.addItem(new MenuItem("ID_ABOUT", itemX, itemY, itemW, itemH));
        itemY += itemH;
        quitItemIndex = 3;
        menuManager.addItem(new MenuItem("ID_QUIT", itemX, itemY, itemW, itemH));
        extraItemIndex = 4;

        // Every builder ends with Transition.enter(this), so rebuildCurrentMenu starts the entry
        // transition again as well.
        Transition.enter(this);
    }

    private void buildOptionsMenu() {
        menuManager.removeAll();

        final int itemW = ResourceManager.menuButtons.getWidth();
        final int itemH = ResourceManager.menuButtons.getHeight();
        int itemX, itemY;
        itemX = (ResourceManager.screenWidth - itemW) / 2;
        itemY = (ResourceManager.screenHeight - itemH) / 2;
        // Four unlabeled items. activateOptionsMenuItem and paintItem use only their index parity,
        // even for sound and odd for vibration.
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));
        itemY += itemH;
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));
        itemY += itemH;
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));
        itemY += itemH;
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));

        Transition.enter(this);
    }

    private void buildInfoMenu() {
        menuManager.removeAll();
        // Only the single-item pages set wrap, always to false; the other builders leave it as the
        // shared Menu last had it.
        menuManager.wrap = false;

        final int itemW = ResourceManager.menuButtons.getWidth();
        final int itemH = ResourceManager.menuButtons.getHeight();
        int itemX, itemY;
        itemX = (ResourceManager.screenWidth - itemW) / 2;
        itemY = (ResourceManager.screenHeight - itemH) / 2;
        // Raises the lone button by half its height. Example: itemH 40 on a 320 px screen gives
        // (320 - 40) / 2 = 140, minus 20, so 120.
        itemY -= itemH / 2;
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));

        // The text wraps to the panel width minus half the panel height. The result of measureText
        // is kept in scrollLimit, which paintItem adds in when placing the panel lower for longer
        // text.
        ResourceManager.setText(TextRenderer.getAboutText(), ResourceManager.panel.getWidth() - ResourceManager.panel.getHeight() / 2);
        ResourceManager.instrOffsetY = 0;
        scrollLimit = ResourceManager.measureText();

        Transition.enter(this);
    }

    private void buildHelpMenu() {
        menuManager.removeAll();
        menuManager.wrap = false;

        final int itemW = ResourceManager.menuButtons.getWidth();
        final int itemH = ResourceManager.menuButtons.getHeight();
        int itemX, itemY;
        itemX = (ResourceManager.screenWidth - itemW) / 2;
        itemY = (ResourceManager.screenHeight - itemH) / 2;
        // Same layout as the about page, but raised by only a quarter of the button height; text
        // id 18 is passed unchanged to TextRenderer.getText.
        itemY -= itemH / 4;
        menuManager.addItem(new MenuItem("", itemX, itemY, itemW, itemH));

        ResourceManager.setText(TextRenderer.getText(18), ResourceManager.panel.getWidth() - ResourceManager.panel.getHeight() / 2);
        ResourceManager.instrOffsetY = 0;
        scrollLimit = ResourceManager.measureText();

        Transition.enter(this);
    }

    private void buildActsMenu() {
        menuManager.removeAll();
        // The three act buttons are stacked with a gap of one font height, which leaves room for
        // the "ACT n" caption and the star count that paintItem draws just above each button.
        menuManager.setCapacity(16);
        menuManager.grid = true;

        final int marginY = TextRenderer.mainFont.getHeight();
        final int itemW = ResourceManager.actButtons.getWidth();
        final int itemH = ResourceManager.actButtons.getHeight();
        int itemX, itemY;
        itemX = (ResourceManager.screenWidth - itemW) / 2;
        itemY = (ResourceManager.screenHeight - itemH) / 2;
        // Moved up by one button height so the three-button column sits around the centre.
        itemY -= itemH;
        menuManager.addItem(new MenuItem("ACT1", itemX, itemY, itemW, itemH));
        itemY += itemH + marginY;
        menuManager.addItem(new MenuItem("ACT2", itemX, itemY, itemW, itemH));
        itemY += itemH + marginY;
        menuManager.addItem(new MenuItem("ACT3", itemX, itemY, itemW, itemH));
        // currentAct is 1-based, so act 1 selects index 0.
        menuManager.setSelectedIndex(ResourceManager.currentAct - 1);

        Transition.enter(this);
    }

    /**
     * Set by buildLevelsMenu and read by paintItem to place the panel under the level grid.
     */
    private int bottomOffset = 0;

    private void buildLevelsMenu() {
        menuManager.removeAll();
        // 8 * 2 + 4 equals the 20 buttons of the 4x5 grid built below.
        menuManager.setCapacity(8 * 2 + 4);
        menuManager.columns = 4;
        menuManager.grid = true;

        final int itemW = ResourceManager.levelButtons.getWidth();
        final int itemH = ResourceManager.levelButtons.getHeight();
        int itemX, itemY;
        // Centres a grid four buttons wide. Example: a 320 px high screen with 50 px buttons gives
        // itemY = (320 - 250 + 4) / 2 = 37.
        itemX = (ResourceManager.screenWidth - itemW * 4) / 2;
        itemY = (ResourceManager.screenHeight - itemH * 5 - -4) / 2;
        final int startX = itemX;
        int itemNumber = 1;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                // Labels run "1" to "20" row by row, and paintItem draws them with drawNumber.
                menuManager.addItem(new MenuItem("" + itemNumber, itemX, itemY, itemW, itemH));
                itemX += itemW;
                itemNumber++;
            }
            itemX = startX;
            // Rows step by itemH - 1, so neighbouring rows share one pixel line. Five rows
            // therefore span 5 * itemH - 4, which is the height the centring above subtracts.
            itemY += itemH - 1;
        }
        // After the loop itemY sits one row step below the last row, so bottomOffset lands one
        // pixel above the last row's top. With the example above that is 37 + 5 * 49 - 50 = 232,
        // against a top of 233.
        bottomOffset = itemY - ResourceManager.levelButtons.getHeight();
        // currentLevel is 1-based; choosing an act resets it to 1, which gives index 0.
        menuManager.setSelectedIndex(ResourceManager.currentLevel - 1);

        Transition.enter(this);
    }

    /**
     * Snapshot of MyApplication.demoSeen taken when the instructions page is built;
     * pressedLeftButton compares it with the live flag.
     */
    private boolean demoSeen = false;

    private void buildDummyMenu() {
        menuManager.removeAll();
        // A single zero-size item keeps the Menu non-empty, so paintItem still runs for index 0
        // and draws the panel and the clip for the scrolling text.
        menuManager.addItem(new MenuItem("DUMMY", 0, 0, 0, 0));
        menuManager.wrap = false;
        demoSeen = MyApplication.demoSeen;

        // Unlike on the info and help pages, scrollLimit is not updated here; onKeyDown bounds the
        // scrolling with textAreaHeight and textHeight instead.
        ResourceManager.setText(TextRenderer.getInstructionsText(), ResourceManager.panel.getWidth() - ResourceManager.panel.getHeight() / 2);

        // Resetting the offset shows the instructions from the top each time the page is built.
        ResourceManager.instrOffsetY = 0;

        Transition.enter(this);
    }
    /**
     * Stays null until the first update in state 1 assigns the Menu singleton, so painting and
     * input for the menu states must not happen before then.
     */
    private Menu menuManager = null;
    /**
     * The application singleton. Every repaint here casts it to GameCanvas2, which relies on that
     * object also being a GameCanvas2.
     */
    private MyApplication app = null;

    /**
     * Rebuilds the items for the current state without changing it; states 1, 5 and 10 are left as
     * they are.
     */
    public void rebuildCurrentMenu() {
        switch (state) {
            case 2:
                buildMainMenu();
                break;
            case 8:
                buildLevelsMenu();
                break;
            case 3:
                buildOptionsMenu();
                break;
            case 7:
                buildActsMenu();
                break;
            case 4:
                buildInfoMenu();
                break;
            case 9:
                buildHelpMenu();
                break;
            default:
                break;
        }
    }

    public void startSound() {
        SoundManager.play();
    }

    public void stopSound() {
        SoundManager.stop();
    }

    /**
     * onKeyDown treats codes 50 and 56 as alternatives to actions 1 and 6, and the instructions
     * page presses them for its on-screen arrows.
     */
    public void loadInitialResources2() {
        GameAction.getInstance().addKey(GameAction.CONFIRM);
        GameAction.getInstance().addKey(GameAction.BACK);
        GameAction.getInstance().addKey(50);
        GameAction.getInstance().addKey(52);
        GameAction.getInstance().addKey(54);
        GameAction.getInstance().addKey(56);
    }

    /**
     * In state 5 a handled scroll returns before Transition.update, and onKeyDown has already
     * requested the repaint; otherwise the transition advances and a repaint is requested on every
     * call.
     */
    public void update(long td) {
        switch (state) {
            case 1:
                updateModeLoadingRes();
                break;
            case 5:
                if (!onKeyDown())
                    return;
                break;
        }
        Transition.update();
        ((GameCanvas2) app).repaint();
    }

    public boolean hasProgress;
    public boolean showActs;
    /**
     * Static, so it survives this screen being recreated after a level; only the very first load
     * sees it true.
     */
    private static boolean firstLaunch = true;

    /**
     * Runs once from update in state 1 and always leaves a different state, so loading is not
     * repeated.
     */
    private void updateModeLoadingRes() {
        Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");

        // returningToMenu is true only while this load runs on a return from a game, and it is
        // cleared again once the menu is built.
        MyApplication.returningToMenu = !firstLaunch;
        if (MyApplication.returningToMenu)
            GameCanvas2.getInstance().repaint();

        firstLaunch = false;
        ResourceManager.loadMenu();
        // The painter and listener must be attached before any builder runs, because the builders
        // fill this Menu and paintItem draws its items.
        menuManager = Menu.getInstance();
        menuManager.setPainter((GameResources)this);
        menuManager.setListener((MenuListener)this);
        TextRenderer.getText(TextRenderer.menuTextId);
        // hasProgress and showActs pick the first screen: both true opens the acts list,
        // hasProgress alone opens the level grid of currentAct, and neither opens the main menu.
        // The state is set directly, without a transition out.
        if (hasProgress) {
            if (showActs) {
                buildActsMenu();
                state = 7;
            } else {
                buildLevelsMenu();
                state = 8;
            }
        } else {
            buildMainMenu();
            state = 2;
        }
        MyApplication.returningToMenu = false;
        ((GameCanvas2) app).repaint();
        // Reset so that only an unlock found below starts the blinking.
        pauseTimer = 0;
        
        // shownStars holds the total that has already been shown. Raising it to totalStars and
        // saving makes the unlock blink play only once. requiredProgress(1) is 40,
        // requiredProgress(2) is 100.
        final int req1 = requiredProgress(1);
        // Example: with shownStars 30 and totalStars 120, this check raises shownStars to 120, so
        // the second check (120 < 100) fails and only one save happens.
        if (Progress.shownStars < req1 && Progress.totalStars >= req1) {
            Progress.shownStars = Progress.totalStars;
            Progress.save();
            pauseTimer = 3000;
        }

        final int req2 = requiredProgress(2);
        if (Progress.shownStars < req2 && Progress.totalStars >= req2) {
            Progress.shownStars = Progress.totalStars;
            Progress.save();
            pauseTimer = 3000;
        }

        if (!SoundManager.isPlaying())
            SoundManager.play();
        Log.leave(0, "ScreenMenu", "updateModeLoadingRes()");
    }

    // Scrolls the instructions text; returns false when a scroll key was handled.
    private boolean onKeyDown() {
        GameAction ga = GameCanvas2.getInstance().getInput().getActions();
        boolean up = ga.isDown(1) || ga.isDown(50);
        boolean down = ga.isDown(6) || ga.isDown(56);
        // The scroll step is one sixtieth of the screen height per update, for example 5 px on a
        // 320 px screen.
        final int px = ResourceManager.screenHeight / 60;
        if (up) {
            // Offsets are zero or negative; zero shows the top of the text, and scrolling up stops
            // there.
            ResourceManager.instrOffsetY += px;
            if (ResourceManager.instrOffsetY > 0)
                ResourceManager.instrOffsetY = 0;

            ((GameCanvas2) app).repaint();
            return false;
        }
        if (down) {
            // limit is the most negative allowed offset. A positive limit means the text fits, so
            // the key is swallowed without moving anything. Example: a 200 px area with 500 px of
            // text gives -300.
            final int limit = ResourceManager.textAreaHeight - ResourceManager.textHeight;
            if (limit > 0)
                return false;
            ResourceManager.instrOffsetY -= px;
            if (ResourceManager.instrOffsetY < limit)
                ResourceManager.instrOffsetY = limit;

            ((GameCanvas2) app).repaint();
            return false;
        }
        // Returns true only when neither scroll key is down, which lets update go on to the
        // transition and the repaint.
        return true;
    }
    /**
     * Milliseconds of lock blinking on the acts screen; set to 3000 on a new unlock and lowered in
     * paintItem.
     */
    private int pauseTimer;
    /**
     * Text size measured by the info and help builders, used by paintItem to push their panel
     * down.
     */
    private int scrollLimit;

    /**
     * menuManager.paint draws the items through paintItem, so a clip or offset set there affects
     * whatever paint draws after it.
     */
    public void paint(Graphics2 g) {
        switch (state) {
            case 1:
                break;
            case 2:
                clearScreen(g);
                menuManager.paint(g);
                break;
            case 10:
                clearScreen(g);
                ResourceManager.drawTitle(g, 0);
                ResourceManager.drawSoftkeys(g, 1);
                menuManager.paint(g);
                if (Transition.phase == 0)
                ResourceManager.drawText(g, true);
                break;
            case 3:
                clearScreen(g);
                menuManager.paint(g);
                ResourceManager.drawSoftkeys(g, 2);
                break;
            case 4: {
                clearScreen(g);
                menuManager.paint(g);
                final int offsetY = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;
                final int startY = ResourceManager.textAreaY + offsetY;
                // On every frame the text offset is tied to item 0's current top, so the text
                // moves with that item wherever the Menu places it; state 9 below does the same.
                ResourceManager.instrOffsetY = menuManager.getItem(0).getTop() - startY;
                System.out.println("Resources.iInstrOffsetY : " + ResourceManager.instrOffsetY);
                ResourceManager.drawText(g, true);
                ResourceManager.drawSoftkeys(g, 2);
                break;
            }
            case 9: {
                clearScreen(g);
                menuManager.paint(g);
                final int offsetY = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;
                final int startY = ResourceManager.textAreaY + offsetY;
                ResourceManager.instrOffsetY = menuManager.getItem(0).getTop() - startY;
                ResourceManager.drawText(g, true);
                // On the help page the title is drawn after the text, so it covers any text that
                // overlaps it.
                ResourceManager.drawTitle(g, 0);
                ResourceManager.drawSoftkeys(g, 2);
                break;
            }
            case 5:
                clearScreen(g);
                menuManager.paint(g);
                ResourceManager.drawText(g, false);
                ResourceManager.drawSoftkeys(g, 2);
                break;
            case 7:
                clearScreen(g);
                menuManager.paint(g);
                ResourceManager.drawTitle(g, 0);
                ResourceManager.drawSoftkeys(g, 2);
                break;
            case 8:
                clearScreen(g);
                menuManager.paint(g);
                ResourceManager.drawTitle(g, 0);
                ResourceManager.drawSoftkeys(g, 2);
                break;
        }
    }

    private static void clearScreen(Graphics2 g) {
        // Fills the screen with a solid colour first, then tiles the background pattern over it.
        g.setColor(0x110C01);
        g.fillRect(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
        ResourceManager.fillPattern(g, ResourceManager.background, 0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
    }

    public void onBodyDestroyed(KeyEvent event) {
    }

    /**
     * Branches on state, and for item 0 it also draws that state's panel. While a transition runs
     * (phase not 0), the panel's y comes from MathUtil.interpolate over Transition.step and
     * Transition.steps applied to y - 2, and then 2 is added back.
     */
    public void paintItem(Graphics2 g, MenuItem item, boolean isSelected) {
        if (state == 10) {
            if (item.index == 0) {
                // Raised to at least panelH / 2 * 5, then capped at panelH. The cap runs last, so
                // it wins when the two bounds conflict. Example: panelH 40 on a 320 px screen
                // gives 240, which stays 240 and is then capped to 40.
                int draggerH = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);
                if (draggerH < ResourceManager.panel.getHeight() / 2 * 5)
                    draggerH = ResourceManager.panel.getHeight() / 2 * 5;
                if (draggerH > 0 + ResourceManager.panel.getHeight())
                    draggerH = 0 + ResourceManager.panel.getHeight();
                int draggerY = draggerH;
                if (Transition.phase != 0)
                    draggerY = MathUtil.interpolate(Transition.step, Transition.steps, draggerH + 2 - 4) + 2;
                ResourceManager.drawPanel(g, draggerY, Transition.phase != 0, false, false, false, false, false);
            }
            return;
        }
        if (state == 7) {
            if (item.index == 0) {
                final int draggerY = ResourceManager.screenHeight - ResourceManager.panel.getHeight();
                int draggerF;
                if (Transition.phase == 0)
                    draggerF = draggerY;
                else
                    draggerF = MathUtil.interpolate(Transition.step, Transition.steps, draggerY + 2 - 4) + 2;
                ResourceManager.drawPanel(g, draggerF, Transition.phase != 0, false, false, false, true, true);
            }
            // A selected act gets the item filled in the highlight colour, then a clip 2 px inside
            // it, so the button image leaves a 2 px frame; the clip is restored after the button
            // is drawn.
            if (isSelected && Transition.phase == 0) {
                g.saveClip();
                g.setColor(0xFF96);
                g.fillRect(0 + item.x, item.getPaintY(), item.width, item.height);
                g.setClip(0 + item.x + 2, item.getPaintY() + 2, item.width - 4, item.height - 4);
            }
            ResourceManager.actButtons.setFrame(item.index);
            ResourceManager.actButtons.setPosition(0 + item.x, item.getPaintY());
            ResourceManager.actButtons.paint(g);
            if (isSelected && Transition.phase == 0)
                g.restoreClip();

            // Acts after the first get the lock overlay while locked, or while pauseTimer runs
            // after a new unlock. Each such call lowers pauseTimer by 1000 / 30 = 33, so painting
            // two acts lowers it by 66.
            if (item.index > 0 && (isLocked(item.index) || pauseTimer > 0)) {
                pauseTimer -= 1000 / 30;
                // The frame count modulo 6 is below 3 for three frames out of six, which makes a
                // just-unlocked act blink; locked acts show the overlay on every frame.
                if ((GameCanvas2.getFrameCount() % (3 * 2)) < 3 || isLocked(item.index)) {
                    ResourceManager.fillPattern(g, ResourceManager.lockPattern, 0 + item.x, item.getPaintY(), item.width, item.height);
                    ResourceManager.lockIcon.paint(g, 0 + item.x + item.width - ResourceManager.lockIcon.getWidth() - 2, item.getPaintY() + item.height - ResourceManager.lockIcon.getHeight() - 2);

                    ResourceManager.textBuffer.setLength(0);
                    ResourceManager.textBuffer.append(" ");
                    // The lock label shows the star total required, for example " 40 " for index
                    // 1.
                    ResourceManager.textBuffer.append(requiredProgress(item.index));
                    ResourceManager.textBuffer.append(" ");
                    final int textW = TextRenderer.getTextWidth(ResourceManager.textBuffer.toString());
                    TextRenderer.drawText(g, 0 + item.x + item.width - ResourceManager.lockIcon.getWidth() - 2 - textW, item.getPaintY() + item.height - ResourceManager.lockIcon.getHeight() + (ResourceManager.lockIcon.getHeight() - TextRenderer.getFontHeight()) / 2 - 2, ResourceManager.textBuffer.toString());
                    ResourceManager.starIcon.paint(g, 0 + item.x + item.width - ResourceManager.lockIcon.getWidth() - 2 - textW - ResourceManager.starIcon.getWidth(), item.getPaintY() + item.height - ResourceManager.lockIcon.getHeight() + (ResourceManager.lockIcon.getHeight() - ResourceManager.starIcon.getHeight()) / 2 - 2);
                }
                // Once an unlocked act's timer has run out, one more repaint is requested so the
                // plain act with its caption gets drawn.
                if (!isLocked(item.index) && pauseTimer <= 0)
                    ((GameCanvas2) app).repaint();
            } else {
                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append("ACT ");
                ResourceManager.textBuffer.append(item.index + 1);
                TextRenderer.drawText(g, 0 + item.x, item.getPaintY() - TextRenderer.getFontHeight(), ResourceManager.textBuffer.toString());

                // The caption shows "ACT n" on the left and " current | max" on the right. max
                // counts three stars per level, using the level count of the first entry of
                // Progress.levels; with 10 levels that is " 7 | 30".
                final short current = Progress.actStars[item.index];
                final int max = Progress.levels[0].length * 3;

                ResourceManager.textBuffer.setLength(0);
                ResourceManager.textBuffer.append(" ");
                ResourceManager.textBuffer.append(current);
                ResourceManager.textBuffer.append(" | ");
                ResourceManager.textBuffer.append(max);

                final int textW = TextRenderer.getTextWidth(ResourceManager.textBuffer.toString());
                TextRenderer.drawText(g, 0 + item.x + item.width - textW, item.getPaintY() - TextRenderer.getFontHeight(), ResourceManager.textBuffer.toString());

                final int starH = ResourceManager.starIcon.getHeight();
                final int textH = TextRenderer.getFontHeight();
                final int offset = (starH - textH) / 2;
                // The star sits left of the count, shifted by half the height difference so both
                // share a centre line.
                ResourceManager.starIcon.paint(g, 0 + item.x + item.width - textW - ResourceManager.starIcon.getWidth(), item.getPaintY() - TextRenderer.getFontHeight() - offset);
            }
            return;
        } else if (state == 8) {
            if (item.index == 0) {
                // The panel sits half a panel height below bottomOffset, under the level grid.
                final int draggerY = bottomOffset + ResourceManager.panel.getHeight() / 2;
                int draggerF;
                if (Transition.phase == 0)
                    draggerF = draggerY;
                else
                    draggerF = MathUtil.interpolate(Transition.step, Transition.steps, draggerY + 2 - 4) + 2;
                ResourceManager.drawPanel(g, draggerF, Transition.phase != 0, false, false, false, true, true);
            }

            // isLevelCleared is true for any index above 0 whose preceding level has no stars.
            // Such buttons use frame 2 with a centred lock icon, the others frame 1, and the
            // selected button always uses frame 0.
            final boolean locked = isLevelCleared(item.index);
            ResourceManager.levelButtons.setFrame(isSelected ? 0 : (locked ? 2 : 1));
            ResourceManager.levelButtons.setPosition(0 + item.x, item.getPaintY());
            ResourceManager.levelButtons.paint(g);
            if (locked) {
                ResourceManager.lockIcon.paint(g, 0 + item.x + (item.width - ResourceManager.lockIcon.getWidth()) / 2, item.getPaintY() + (item.height - ResourceManager.lockIcon.getHeight()) / 2);
            } else {
                final int textW = TextRenderer.getNumberWidth(item.label);
                final int offsetX = (item.width - textW) / 2;
                TextRenderer.drawNumber(g, 0 + item.x + offsetX, item.getPaintY() + TextRenderer.numberFont.getHeight() / 2, item.label);

                // Stars for this level in the current act, centred. Example: width 50, a 12 px
                // star and score 3 give starX = (50 - 36) / 2 = 7.
                final short score = Progress.levelStars[ResourceManager.currentAct - 1][item.index];
                int starX = (item.width - score * ResourceManager.starIcon.getWidth()) / 2;
                for (int i = 0; i < score; i++) {
                    ResourceManager.starIcon.paint(g, 0 + item.x + starX, item.getPaintY() + item.height - (ResourceManager.starIcon.getHeight() * 2));
                    starX += ResourceManager.starIcon.getWidth();
                }
            }
            return;
        } else if (state == 5) {
            if (item.index == 0) {
                final int draggerY = ResourceManager.screenHeight - ResourceManager.panel.getHeight();
                int draggerF;
                if (Transition.phase == 0)
                    draggerF = draggerY;
                else
                    draggerF = MathUtil.interpolate(Transition.step, Transition.steps, draggerY + 2 - 4) + 2;
                // The up arrow shows once the text has been scrolled (offset below zero); the down
                // arrow compares the offset with the panel's y minus the text height.
                final boolean arrowN = (ResourceManager.instrOffsetY < 0);
                final boolean arrowS = (ResourceManager.instrOffsetY > draggerY - ResourceManager.textHeight);
                ResourceManager.drawPanel(g, draggerF, Transition.phase != 0, false, arrowN, arrowS, true, true);
            }

            final int offsetY = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;
            // The clip covers the text area minus offsetY at the top and bottom, and it is not
            // restored here before the text is drawn later in paint.
            g.setClip(0, ResourceManager.textAreaY + offsetY, ResourceManager.screenWidth, ResourceManager.textAreaHeight - (offsetY * 2));
            return;
        } else if (state == 4 || state == 9) {
            if (item.index == 0) {
                int draggerY = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);
                // The panel goes at least scrollLimit plus one button and one panel height down,
                // so a longer measured text pushes it lower.
                final int limit = scrollLimit + ResourceManager.menuButtons.getHeight() + ResourceManager.panel.getHeight();
                if (draggerY < limit)
                    draggerY = limit;
                int draggerF;
                if (Transition.phase == 0)
                    draggerF = draggerY;
                else
                    draggerF = MathUtil.interpolate(Transition.step, Transition.steps, draggerY + 2 - 4) + 2;
                ResourceManager.drawPanel(g, draggerF, Transition.phase != 0, false, false, false, true, true);
            }

            final int offsetY = ResourceManager.panel.getHeight() / 3;
            g.setClip(0, ResourceManager.textAreaY + offsetY, ResourceManager.screenWidth, ResourceManager.textAreaHeight - (offsetY * 2));
            Animator anim = ResourceManager.menuButtons;
            // The single button uses frame 9 on the help page and frame 7 on the about page.
            anim.setFrame(state == 9 ? 9 : 7);
            anim.setPosition(0 + item.x, item.getPaintY());
            anim.paint(g);
            return;
        } else if (item.index == 0) {
            // Used by the main and options menus: the same minimum as state 10 but without the
            // cap, and the panel is drawn with all its flags on.
            int draggerY = ResourceManager.screenHeight - (ResourceManager.panel.getHeight() * 2);
            if (draggerY < ResourceManager.panel.getHeight() / 2 * 5)
                draggerY = ResourceManager.panel.getHeight() / 2 * 5;
            int draggerF;
            if (Transition.phase == 0)
                draggerF = draggerY;
            else
                draggerF = MathUtil.interpolate(Transition.step, Transition.steps, draggerY + 2 - 4) + 2;
            ResourceManager.drawPanel(g, draggerF, Transition.phase != 0, true, true, true, true, true);
        }
        final int offsetY = ResourceManager.arrows.getHeight() + ResourceManager.panel.getHeight() / 4;
        g.setClip(0, ResourceManager.textAreaY + offsetY, ResourceManager.screenWidth, ResourceManager.textAreaHeight - (offsetY * 2));
        // deltaY shifts the items so the selected one lands at the vertical centre. itemSnapY
        // works out to the previous item's y minus the selected item's y, the distance the
        // selection moved.
        final int deltaY = (ResourceManager.screenHeight - item.height) / 2 - menuManager.getItem(menuManager.selectedIndex).y;
        int itemSnapY = deltaY - ((ResourceManager.screenHeight - item.height) / 2 - menuManager.getItem(menuManager.previousIndex).y);
        // A jump larger than one item, as when the selection wraps from last to first, is replaced
        // by one item height with the opposite sign, so the slide looks like a single step.
        // Example: four items 40 high, going from index 3 to 0 gives 120, which becomes -40.
        if (itemSnapY < -item.height)
            itemSnapY = item.height;
        if (itemSnapY > item.height)
            itemSnapY = -item.height;
        // The interpolated term, driven by animStep over Menu.animSteps, carries each item from
        // its shifted start toward deltaY.
        item.offsetY = deltaY - itemSnapY + MathUtil.interpolate(menuManager.animStep, Menu.animSteps, itemSnapY);
        Animator anim = ResourceManager.menuButtons;
        if (state == 3)
            anim = ResourceManager.optionButtons;
        // With the first item selected, the last item's unselected frame is painted one slot above
        // it; with the last selected, item 0's frame is painted one slot below, so the list looks
        // circular. The option icons on these extra copies flip parity because each one stands for
        // the item at the other end, which holds for the four options.
        if (item.index == 0 && isSelected) {
            anim.setFrame((menuManager.itemCount - 1) * 2);
            anim.setPosition(0 + item.x, item.getPaintY() - item.height);
            anim.paint(g);
            if (state == 3) {
                if ((item.index % 2) == 1)
                    paintIcon(g, 0 + item.x + item.width, item.getPaintY() - item.height, Progress.soundEnabled);
                else
                    paintIcon(g, 0 + item.x + item.width, item.getPaintY() - item.height, Progress.vibrationEnabled);
            }
        }
        if (item.index == menuManager.itemCount - 1 && isSelected) {
            anim.setFrame(0);
            anim.setPosition(0 + item.x, item.getPaintY() + item.height);
            anim.paint(g);
            if (state == 3) {
                if ((item.index % 2) == 1)
                    paintIcon(g, 0 + item.x + item.width, item.getPaintY() + item.height, Progress.soundEnabled);
                else
                    paintIcon(g, 0 + item.x + item.width, item.getPaintY() + item.height, Progress.vibrationEnabled);
            }
        }
        // Frames come in pairs per item: index * 2 when unselected and one more when selected.
        // Example: selected item 2 uses frame 5.
        anim.setFrame(item.index * 2 + (isSelected ? 1 : 0));
        anim.setPosition(0 + item.x, item.getPaintY());
        anim.paint(g);
        if (state == 3) {
            // Even indices show the sound toggle and odd ones the vibration toggle, the same split
            // activateOptionsMenuItem uses.
            if ((item.index % 2) == 0)
                paintIcon(g, 0 + item.x + item.width, item.getPaintY(), Progress.soundEnabled);
            else
                paintIcon(g, 0 + item.x + item.width, item.getPaintY(), Progress.vibrationEnabled);
        }
    }

    /**
     * Frame 0 is drawn for an enabled setting and frame 1 for a disabled one.
     */
    private static void paintIcon(Graphics2 g, int x, int y, boolean value) {
        ResourceManager.toggleIcons.setFrame(value ? 0 : 1);
        ResourceManager.toggleIcons.setPosition(x, y);
        ResourceManager.toggleIcons.paint(g);
    }

    private boolean isLocked(int level) {
        if (Progress.totalStars < requiredProgress(level))
            return true;
        return false;
    }

    /**
     * Stars needed to open an act by its 0-based index: index 1 needs 40, index 2 needs 100, and
     * every other index 0.
     */
    private static int requiredProgress(int level) {
        if (level == 1)
            return 40;
        if (level == 2)
            return 100;
        return 0;
    }

    /**
     * Returns false for index 0. Otherwise it returns true when the level just before this one in
     * the current act has no stars; for example levelStars[act][4] == 0 makes index 5 true.
     */
    private static boolean isLevelCleared(int level) {
        if (level == 0)
            return false;
        if (Progress.levelStars[ResourceManager.currentAct - 1][level - 1] > 0)
            return false;
        return true;
    }

    /**
     * Key handler. All keys are ignored while a transition runs, so a key cannot start a new state
     * change mid-animation.
     */
    public void invalidateShot2(KeyEvent event) {
        if (Transition.phase != 0)
            return;

        System.out.println("ScreenMenu.keyPressed: " + event.action + ", " + event.keyCode);
        switch (state) {
            case 2:
            case 3:
                if (state == 3) {
                    if (event.action == GameAction.CONFIRM) {
                        // CONFIRM keeps the toggled settings by saving Progress. BACK reloads the
                        // saved copy, which undoes the toggles made on this page, and then starts
                        // or stops music to match the restored sound flag.
                        Progress.save();
                        nextState = 2;
                        Transition.leave(this);
                        return;
                    }
                    if (event.action == GameAction.BACK) {
                        Progress.load();
                        if (Progress.soundEnabled) {
                            if (!SoundManager.isPlaying())
                                SoundManager.play();
                        } else {
                            if (SoundManager.isPlaying())
                                SoundManager.stop();
                        }
                        nextState = 2;
                        Transition.leave(this);
                        return;
                    }
                }
                // Other keys, and every key on the main menu, go to the Menu for navigation and
                // activation.
                menuManager.keyPressed(event);
                ((GameCanvas2) app).repaint();
                break;
            case 5:
                // On the instructions page only BACK is handled here; scrolling is polled in
                // update through onKeyDown.
                if (event.action == GameAction.BACK) {
                    nextState = 2;
                    Transition.leave(this);
                    return;
                }
                break;
            case 8:
                if (event.action == GameAction.BACK) {
                    nextState = 7;
                    Transition.leave(this);
                    return;
                }
                menuManager.keyPressed(event);
                ((GameCanvas2) app).repaint();
                break;
            case 10:
                // CONFIRM, keyCode 8, or action 53 or 100 turns sound on, and BACK turns it off;
                // both lead to the main menu.
                if (event.action == GameAction.CONFIRM || event.keyCode == 8 || event.action == 53 || event.action == 100) {
                    Progress.soundEnabled = true;
                    SoundManager.enable();
                    nextState = 2;
                    Transition.leave(this);
                } else if (event.action == GameAction.BACK) {
                    Progress.soundEnabled = false;
                    nextState = 2;
                    Transition.leave(this);
                }
                break;
            case 4:
            case 7:
            case 9:
                // On the help page CONFIRM exits the application, and no other handling runs for
                // that key.
                if (state == 9)
                    if (event.action == GameAction.CONFIRM) {
                        GameCanvas2.getInstance().exit();
                        break;
                    }
                if (event.action == GameAction.BACK) {
                    nextState = 2;
                    Transition.leave(this);
                    return;
                }
                menuManager.keyPressed(event);
                ((GameCanvas2) app).repaint();
                break;
        }
    }

    /**
     * Receives the activated item index. The main and options menus hand it to helpers, while the
     * acts and levels screens use it directly as a 0-based act or level.
     */
    public void onMenuAction(int actionId) {
        Log.enter(100, "ScreenMenu", "activateMenuItem(" + actionId + ")");
        switch (state) {
            case 2:
                activateMainMenuItem(actionId);
                break;
            case 3:
                activateOptionsMenuItem(actionId);
                break;
            case 8:
                // Starting a level: currentLevel becomes index + 1, a new GameScreen2 becomes
                // current, and the menu screen reference is dropped and its resources unloaded.
                // State 0 has no case in paint or in the input handlers, so this screen stops
                // drawing and reacting.
                if (!isLevelCleared(actionId)) {
                    ResourceManager.currentLevel = actionId + 1;
                    MyApplication.currentScreen = MyApplication.gameScreen = new GameScreen2();
                    MyApplication.menuScreen = null;
                    ResourceManager.unloadMenu();
                    state = 0;
                }
                break;
            case 7:
                if (!isLocked(actionId)) {
                    // Locked acts ignore activation. An open act resets currentLevel to 1, so its
                    // level grid opens on the first level.
                    nextState = 8;
                    ResourceManager.currentAct = actionId + 1;
                    ResourceManager.currentLevel = 1;
                    Transition.leave(this);
                }
                break;
        }
        Log.leave(100, "ScreenMenu", "activateMenuItem()");
    }

    private void activateMainMenuItem(int index) {
        Log.enter(100, "ScreenMenu", "activateMainMenuItem(" + index + ")");
        // Maps each entry to a state through its index field: play to 7, index 1 to 5, index 2 to
        // 3, index 3 to 4 and index 4 to 9. Each branch returns before the closing log call.
        if (index == playItemIndex) {
            nextState = 7;
            Transition.leave(this);
            return;
        } else if (index == optionsItemIndex) {
            nextState = 5;
            Transition.leave(this);
            return;
        } else if (index == aboutItemIndex) {
            nextState = 3;
            Transition.leave(this);
            return;
        } else if (index == quitItemIndex) {
            nextState = 4;
            Transition.leave(this);
            return;
        } else if (index == extraItemIndex) {
            nextState = 9;
            Transition.leave(this);
            return;
        }
        Log.leave(100, "ScreenMenu", "activateMainMenuItem()");
    }

    private void activateOptionsMenuItem(int index) {
        Log.enter(100, "ScreenMenu", "activateOptionsMenuItem(" + index + ")");
        switch (index % 2) {
            case 0:
                // The assignment inside the condition toggles soundEnabled and tests the new
                // value: on starts the music, off stops it. The change is stored only when CONFIRM
                // saves Progress.
                if (Progress.soundEnabled = !Progress.soundEnabled)
                    SoundManager.play();
                else
                    SoundManager.stop();
                break;
            case 1:
                Progress.vibrationEnabled = !Progress.vibrationEnabled;
                break;
        }
        ((GameCanvas2) app).repaint();
        Log.leave(100, "ScreenMenu", "activateOptionsMenuItem()");
    }

    /**
     * Pointer handler, ignored during transitions like the key handler. Several branches press
     * CONFIRM, BACK or the scroll codes on the GameAction input instead of acting directly, so
     * taps follow the same path as keys.
     */
    public void pressedLeftButton(int x, int y) {
        if (Transition.phase != 0)
            return;

        GameAction ga = GameCanvas2.getInstance().getInput().getActions();
        switch (state) {
            case 2:
            case 3: {
                if (state == 3) {
                    // On the options page the confirm and back softkeys are checked first, so they
                    // take priority over the item and arrow areas.
                    if (ResourceManager.isConfirmHit(x, y)) {
                        ((GameCanvas2) app).getInput().getActions().press(GameAction.CONFIRM);
                        return;
                    }
                    if (ResourceManager.isBackHit(x, y)) {
                        ((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
                        return;
                    }
                }
                // A tap on item 0's bounds, or on confirm, activates whichever item is selected,
                // which need not be item 0.
                if (menuManager.getItem(0).contains(x, y)) {
                    onMenuAction(menuManager.getSelectedIndex());
                    return;
                }
                if (ResourceManager.isConfirmHit(x, y)) {
                    onMenuAction(menuManager.getSelectedIndex());
                    return;
                }

                // Arrow hit area: within two arrow widths of arrowsX horizontally, and vertically
                // from half an arrow height above each arrow's y to one and a half heights below
                // it. Example: a 20 px arrow covers arrowUpY - 10 to arrowUpY + 30.
                final int w = ResourceManager.arrows.getWidth() * 2;
                final int dx = Math.abs(x - ResourceManager.arrowsX);
                if (dx > w)
                    return;

                final int h = ResourceManager.arrows.getHeight() / 2;
                if (y >= ResourceManager.arrowUpY - h && y <= ResourceManager.arrowUpY + h * 3) {
                    menuManager.selectPrevious();
                    return;
                }
                if (y >= ResourceManager.arrowDownY - h && y <= ResourceManager.arrowDownY + h * 3) {
                    menuManager.selectNext();
                    return;
                }
                break;
            }
            case 5: {
                if (state == 10) {
                    if (ResourceManager.isConfirmHit(x, y)) {
                        ga.press(GameAction.CONFIRM);
                        return;
                    }
                } else if (!demoSeen && MyApplication.demoSeen) {
                    buildDummyMenu();
                    return;
                }

                if (ResourceManager.isBackHit(x, y)) {
                    nextState = 2;
                    Transition.leave(this);
                    return;
                }

                final int w = ResourceManager.arrows.getWidth() * 2;
                final int dx = Math.abs(x - ResourceManager.arrowsX);
                if (dx > w)
                    return;

                final int h = ResourceManager.arrows.getHeight() / 2;
                if (y >= ResourceManager.arrowUpY - h && y <= ResourceManager.arrowUpY + h * 3) {
                    // Presses the same codes onKeyDown reads, so the scrolling happens on the next
                    // update.
                    ga.press(50);
                    ((GameCanvas2) app).repaint();
                    return;
                }
                if (y >= ResourceManager.arrowDownY - h && y <= ResourceManager.arrowDownY + h * 3) {
                    ga.press(56);
                    ((GameCanvas2) app).repaint();
                    return;
                }
                break;
            }
            case 4:
            case 7:
            case 9:
                if (ResourceManager.isConfirmHit(x, y)) {
                    ((GameCanvas2) app).getInput().getActions().press(GameAction.CONFIRM);
                    return;
                }
                if (ResourceManager.isBackHit(x, y)) {
                    ((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
                    return;
                }
                // Taps that miss the softkeys go to the Menu's own hit testing.
                menuManager.pointerPressed(x, y);
                break;
            case 8:
                if (ResourceManager.isBackHit(x, y)) {
                    ((GameCanvas2) app).getInput().getActions().press(GameAction.BACK);
                    return;
                }
                menuManager.pointerPressed(x, y);
                break;
        }
        ((GameCanvas2) app).repaint();
    }
}
