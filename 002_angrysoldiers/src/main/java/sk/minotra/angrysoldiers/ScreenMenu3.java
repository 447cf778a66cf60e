/*
 * Runs the game's front-end menus as a small state machine. The modes are a main menu, options,
 * instructions, an about page, a quit confirmation, an act list, a 4×5 level grid and a splash
 * mode. Keys arrive through invalidateShot2, touches through pressedLeftButton and item
 * activations through onMenuAction. A mode change writes the target into nextState and starts a
 * fade-out, and calculateResolutionVars2 later adopts nextState and rebuilds the Menu's items for
 * it. update polls scroll keys and advances Transition, paint draws background, menu and soft
 * buttons, and paintItem draws each item, with item 0 also drawing the panel. Progress thresholds
 * of 40 and 100 lock the second and third acts.
 */
package sk.minotra.angrysoldiers;

import static sk.minotra.angrysoldiers.ResourceManager.*;

import simple.core.GameCanvas2;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.log.Log;
import app.screen.Graphics2;
import simple.sprite.AnimatedImage;

public final class ScreenMenu3 implements
   GameScreen,
   Listener,
   MenuListener,
   GameResources {

/**
 * Mode values kept in state and nextState; LOADING_GAME matches no case in update, paint or the
 * key handlers, so the screen goes idle once a level is launched.
 */
private static final int MODE_LOADING_GAME = 0;
private static final int MODE_LOADING_RES = 1;
private static final int MODE_MENU = 2;
private static final int MODE_OPTIONS = 3;
private static final int MODE_ABOUT = 4;
private static final int MODE_INSTRUCTIONS = 5;
private static final int MODE_SELECT_SCENE = 7;
private static final int MODE_SELECT_ACT = 8;
private static final int MODE_EXIT = 9;
private static final int MODE_SPLASH = 10;

/**
 * Positions of the main-menu entries, set as items are added in releaseMenuResources2 and compared
 * against the activated index in onMenuAction, so they must follow the add order.
 */
private int playItemIndex;
private int instructionsItemIndex;
private int optionsItemIndex;
private int aboutItemIndex;
private int quitItemIndex;

/**
 * state is the mode being shown; nextState holds the mode requested by the last fade-out and is
 * only copied into state by calculateResolutionVars2.
 */
private int state;
private int nextState;

private Menu menuManager = null;
private MyApplication app = null;

/**
 * Chosen while loading resources: progress plus showActs opens the act list, progress alone opens
 * the level grid, otherwise the main menu.
 */
public boolean hasProgress;
public boolean showActs;
/**
 * Static, so it is shared by every instance; only the first load in the process runs with
 * MyApplication.resumed false.
 */
private static boolean firstLaunch = true;
// time left for blinking a freshly unlocked act
private int pauseTimer;
/**
 * Height of the about or quit text, used by paintItem to grow the panel so that text and button
 * fit.
 */
private int scrollLimit;
private int topOffset = 0;
/**
 * Set by calculateTextHeight to one pixel above the top of the grid's last row; the level panel
 * ends half a table height below it.
 */
private int bottomOffset = 0;
/**
 * Copy of MyApplication.demoEnabled taken when the instructions page is built, so a later change
 * of that flag can be spotted by a tap.
 */
private boolean demoSeen = false;

/**
 * Starts in LOADING_RES so the first update loads menu resources and picks the opening mode.
 */
public ScreenMenu3() {
     Log.enter(0, "ScreenMenu", "ScreenMenu()");

     app = MyApplication.getInstance();
     hasProgress = false;
     showActs = false;
     state = MODE_LOADING_RES;

     Log.exit(0, "ScreenMenu", "ScreenMenu()");
}

/**
 * Adopts nextState and lays out the Menu for it, remembering the old mode first. Each layout
 * helper clears the menu, adds that mode's items and starts a fade-in. The mapping is the same as
 * onSizeChanged's, plus instructions.
 */
public final void calculateResolutionVars2() {
     int prevMode = state;
     state = nextState;

     switch (state) {
        // Returning from options, about or instructions puts the highlight back on the entry that
        // was opened. Coming from play or quit keeps whatever selection the rebuilt menu has.
        case MODE_MENU:
             releaseMenuResources2();
             switch (prevMode) {
                case MODE_OPTIONS:
                     menuManager.setSelectedIndex(optionsItemIndex);
                     break;

                case MODE_ABOUT:
                     menuManager.setSelectedIndex(aboutItemIndex);
                     break;

                case MODE_INSTRUCTIONS:
                     menuManager.setSelectedIndex(instructionsItemIndex);
                     break;
             }
             break;

        case MODE_OPTIONS:
             loadCommonGameResources2();
             break;

        case MODE_ABOUT:
             releaseCommonGameResources();
             break;

        case MODE_INSTRUCTIONS:
             loadDefaultLevel();
             break;

        case MODE_SELECT_SCENE:
             releaseGameSetResources2();
             break;

        case MODE_SELECT_ACT:
             calculateTextHeight();
             break;

        case MODE_EXIT:
             loadGameSetResources2();
             break;
     }
}

/**
 * Does one-off setup in LOADING_RES and keyboard scrolling in INSTRUCTIONS. The loading branch and
 * any tick without a scroll key fall through to Transition.update and a repaint.
 */
public final void update(long l) {
     switch (state) {
        case MODE_LOADING_RES:
             Log.enter(0, "ScreenMenu", "updateModeLoadingRes()");

             // resumed is true on every load after the first in the process and is cleared again
             // once the opening mode is chosen.
             MyApplication.resumed = !firstLaunch;
             if (MyApplication.resumed) {
                  GameCanvas2.getInstance().repaint();
             }
             firstLaunch = false;

             ResourceManager.loadMenuResources3();

             // The Menu singleton calls back into this screen for keys and selections, so it is
             // re-bound on every load.
             menuManager = Menu.getInstance();
             menuManager.setKeyListener(this);
             menuManager.setSelectListener(this);

             TextRenderer.setFont(TextRenderer.numberFont);

             if (hasProgress) {
                  if (showActs) {
                       releaseGameSetResources2();
                       state = MODE_SELECT_SCENE;
                  } else {
                       calculateTextHeight();
                       state = MODE_SELECT_ACT;
                  }
             } else {
                  releaseMenuResources2();
                  state = MODE_MENU;
             }
             MyApplication.resumed = false;
             app.repaint();

             // Unlock check. When saved progress is below a threshold but current progress has
             // reached it, the new value is saved and pauseTimer makes the freshly opened act
             // blink. Example: saved 30 and progress 45 crosses 40. savedProgress becomes 45, so
             // the blink is not repeated on the next load.
             pauseTimer = 0;
             if (GameData.savedProgress < scaleValue(1)
                    && GameData.progress >= scaleValue(1)) {
                  GameData.savedProgress = GameData.progress;
                  GameData.save();
                  pauseTimer = 3000;
             }

             // Same test for the 100 threshold; if both are crossed at once, progress is saved
             // twice and the timer is set to 3000 again.
             if (GameData.savedProgress < scaleValue(2)
                    && GameData.progress >= scaleValue(2)) {
                  GameData.savedProgress = GameData.progress;
                  GameData.save();
                  pauseTimer = 3000;
             }

             if (!SoundManager.isPlaying()) {
                  SoundManager.play();
             }
             Log.exit(0, "ScreenMenu", "updateModeLoadingRes()");
             break;

        case MODE_INSTRUCTIONS:

             GameAction gameAction = GameCanvas2.getInstance().getInput().getGameAction();
             // Either key code 1 or 50 counts as up, and 6 or 56 as down. The touch arrows in
             // pressedLeftButton press 50 and 56, so taps scroll through this same path.
             int upKey = !gameAction.isPressed(1)
                                  && !gameAction
                                             .isPressed(50) ? 0
                          : 1;
             int downKey = !gameAction.isPressed(6)
                               && !gameAction
                                          .isPressed(56) ? 0
                              : 1;
             // Scroll step is a sixtieth of the screen height, for example 8 px on a 480 px
             // screen.
             int stepY = (screenH) / 60;

             // scrollOffset is 0 at the top and negative when scrolled, and it is capped at 0.
             // Both scroll branches return before Transition.update, so the transition only
             // advances on ticks with no scroll key held.
             if (upKey != 0) {
                  scrollOffset += stepY;
                  if (scrollOffset > 0) {
                       scrollOffset = 0;

                  }
                  app.repaint();
                  return;
             }
             if (downKey != 0) {
                  // A panel taller than the text leaves nothing to scroll. Otherwise the offset
                  // stops at panelHeight - textEndY, where the text's end meets the panel bottom.
                  if (panelHeight - textEndY > 0) {
                       return;
                  }
                  scrollOffset -= stepY;
                  if (scrollOffset < panelHeight - textEndY) {
                       scrollOffset = panelHeight - textEndY;
                  }
                  app.repaint();
                  return;
             }
             break;
     }
     Transition.update();
     app.repaint();

}

/**
 * Lays out the five main-menu entries in one column. The first is centred on screen and each next
 * one sits one icon height lower. Example: screenH 320 and icon height 40 give tops 140, 180, 220,
 * 260, 300. paintItem later offsets items so the selected one is centred.
 */
private void releaseMenuResources2() {
     menuManager.clear();

     int w = menuIcons.getWidth();
     int h = menuIcons.getHeight();
     int x = (screenW - w) / 2;
     int y = (screenH - h) / 2;

     menuManager.addItem(new MenuItem("ID_PLAY", x, y, w, h));
     y += h;
     playItemIndex = 0;
     menuManager.addItem(new MenuItem("ID_INSTRUCTIONS", x, y, w, h));
     y += h;
     instructionsItemIndex = 1;
     menuManager.addItem(new MenuItem("ID_OPTIONS", x, y, w, h));
     y += h;
     optionsItemIndex = 2;
     menuManager.addItem(new MenuItem("ID_ABOUT", x, y, w, h));
     y += h;
     aboutItemIndex = 3;
     menuManager.addItem(new MenuItem("ID_QUIT", x, y, w, h));
     quitItemIndex = 4;

     Transition.startFadeIn(this);
}

/**
 * Builds the four unlabelled options entries. paintItem reads even indices as the sound toggle and
 * odd indices as the music toggle, in both drawing and activation.
 */
private void loadCommonGameResources2() {
     menuManager.clear();
     int w = menuIcons.getWidth();
     int h = menuIcons.getHeight();
     int left = (screenW - w) / 2;
     int top = (screenH - h) / 2;

     menuManager.addItem(new MenuItem("", left, top, w, h));
     top += h;
     menuManager.addItem(new MenuItem("", left, top, w, h));
     top += h;
     menuManager.addItem(new MenuItem("", left, top, w, h));
     top += h;
     menuManager.addItem(new MenuItem("", left, top, w, h));

     Transition.startFadeIn(this);
}

/**
 * About page: one non-wrapping item half an icon above centre, with the header text wrapped to the
 * table width less half its height. scrollLimit stores the text height so the panel can grow to
 * fit it.
 */
private void releaseCommonGameResources() {

     menuManager.clear();
     menuManager.wrap = false;

     int w = menuIcons.getWidth();
     int h = menuIcons.getHeight();
     int x = (screenW - w) / 2;
     int y = (screenH - h) / 2 - h / 2;

     menuManager.addItem(new MenuItem("", x, y, w, h));

     setText(TextRenderer.getHeaderText(), tableImg.getWidth() - tableImg.getHeight() / 2);

     scrollOffset = 0;
     scrollLimit = getTextHeight();

     Transition.startFadeIn(this);
}

/**
 * Quit confirmation laid out like the about page, but with the item a quarter icon above centre
 * and text string 18.
 */
private void loadGameSetResources2() {

     menuManager.clear();
     menuManager.wrap = false;

     int w = menuIcons.getWidth();
     int h = menuIcons.getHeight();
     int x = (screenW - w) / 2;
     int y = (screenH - h) / 2 - h / 4;

     menuManager.addItem(new MenuItem("", x, y, w, h));
     setText(TextRenderer.getString(18),
             tableImg.getWidth() - tableImg.getHeight() / 2);

     scrollOffset = 0;
     scrollLimit = getTextHeight();

     Transition.startFadeIn(this);
}

/**
 * Act list: three items stacked with a font height of gap, which leaves room for the "ACT n" line
 * drawn above each icon. Example: screenH 320, icon height 60 and font height 20 give tops 50,
 * 130, 210. The selection starts at skinIndex - 1, the act last opened.
 */
private void releaseGameSetResources2() {
     menuManager.clear();
     menuManager.setFlags(16);
     menuManager.cyclic = true;

     int h = TextRenderer.bigFont.getHeight();
     int w = actionIcons.getWidth();
     int h2 = actionIcons.getHeight();
     int x = (screenW - w) / 2;
     int y = (screenH - h2) / 2 - h2;
     y -= h;

     menuManager.addItem(new MenuItem("ACT1", x, y, w, h2));
     y += h2 + h;
     menuManager.addItem(new MenuItem("ACT2", x, y, w, h2));
     y += h2 + h;
     menuManager.addItem(new MenuItem("ACT3", x, y, w, h2));

     menuManager.setSelectedIndex(skinIndex - 1);

     Transition.startFadeIn(this);
}

/**
 * Level grid: 20 items labelled 1 to 20 in 4 rows of 5. Rows overlap by one pixel, so the grid is
 * 4h - 3 tall and centred vertically. The step of 4 is replaced by 5 before any use here. The
 * selection starts at sceneIndex - 1.
 */
private void calculateTextHeight() {

     menuManager.clear();

     menuManager.setFlags(20);
     menuManager.step = 4;
     menuManager.cyclic = true;

     int w = levelIcons.getWidth();
     int h2 = levelIcons.getHeight();
     int h = h2;
     menuManager.step = 5;
     int x = (screenW - w * 5) / 2;
     int y = (screenH - h * 4 - (-3)) / 2;

     int firstX = x;
     int index = 1;
     for (int i = 0; i < 4; i++) {
          for (int i2 = 0; i2 < 5; i2++) {
               menuManager.addItem(new MenuItem("" + index, x, y, w, h2));
               x += w;

               index++;
          }
          x = firstX;
          y += h2 - 1;
     }

     // Example: top 100 and icon height 50. The loop ends with y = 100 + 4×49 = 296, so
     // bottomOffset is 246, one pixel above the last row's top at 247.
     bottomOffset = y - levelIcons.getHeight();

     menuManager.setSelectedIndex(sceneIndex - 1);

     Transition.startFadeIn(this);
}

/**
 * Instructions page: a single zero-size DUMMY item exists only so paintItem runs for index 0,
 * which draws the panel and sets the clip. The status text is set and the scroll reset to the top.
 */
private void loadDefaultLevel() {
     menuManager.clear();

     menuManager.addItem(new MenuItem("DUMMY",0,0,0,0));
     menuManager.wrap = false;
     demoSeen = MyApplication.demoEnabled;

     setText(TextRenderer.getStatusText(),
             tableImg.getWidth() - tableImg.getHeight() / 2);

     scrollOffset = 0;
     Transition.startFadeIn(this);
}

/**
 * Background comes first, then the Menu's items, then soft buttons; the button frame passed to
 * drawRightButton differs only in splash mode.
 */
public final void paint(Graphics2 g2) {
     switch (state) {

        case MODE_MENU:
             drawScene(g2);
             menuManager.paint(g2);
             break;

        case MODE_OPTIONS:

             drawScene(g2);
             menuManager.paint(g2);
             drawRightButton(g2, 2);
             break;

        case MODE_ABOUT:

             drawScene(g2);
             menuManager.paint(g2);

             // About and quit recompute scrollOffset on every paint from the item's top, taking
             // the text box start below the arrow row as the reference, instead of keeping any
             // scroll state.
             int textBoxHeight = arrowIcons.getHeight()
                                 + tableImg.getHeight() / 4;
             int textY = panelY + textBoxHeight;
             scrollOffset = menuManager.getItem(0).getTop() - textY;
             System.out.println("Resources.iInstrOffsetY : " + scrollOffset);
             drawText(g2, true);
             drawRightButton(g2, 2);
             break;

        case MODE_INSTRUCTIONS:

             drawScene(g2);
             menuManager.paint(g2);
             drawText(g2, false);
             drawRightButton(g2, 2);
             break;

        case MODE_SELECT_SCENE:

             drawScene(g2);
             menuManager.paint(g2);
             drawLeftButton(g2, 0);
             drawRightButton(g2, 2);
             break;

        case MODE_SELECT_ACT:

             drawScene(g2);
             menuManager.paint(g2);
             drawLeftButton(g2, 0);
             drawRightButton(g2, 2);
             break;

        case MODE_EXIT:

             drawScene(g2);
             menuManager.paint(g2);
             textBoxHeight = arrowIcons.getHeight()
                             + tableImg.getHeight() / 4;
             textY = panelY + textBoxHeight;
             scrollOffset = menuManager.getItem(0).getTop() - textY;

             drawText(g2, true);
             drawLeftButton(g2, 0);
             drawRightButton(g2, 2);

             break;

        case MODE_SPLASH:

             drawScene(g2);
             drawLeftButton(g2, 0);
             drawRightButton(g2, 1);
             menuManager.paint(g2);
             // Splash text is drawn only while no transition is running.
             if (Transition.state == 0) {
                  drawText(g2, true);
             }
             break;
     }
}

/**
 * Clears to a dark fill, then tiles tileImg across the whole screen.
 */
private static void drawScene(Graphics2 g2) {
     g2.setColor(0x110C01);
     g2.fillRect(0, 0, screenW, screenH);
     drawTiled(g2, tileImg, 0, 0, screenW, screenH);
}

/**
 * Draws one menu item for the current mode. For index 0 it also draws the backing panel, sized per
 * mode, whose height grows from 2 to full size through MathUtil.interpolate while a transition
 * runs.
 */
public final void paintItem(Graphics2 g2, MenuItem menuItem,
          boolean selected) {
     if (state == MODE_SPLASH) {
          if (menuItem.index == 0) {
               // The lower clamp is applied first and the cap second, so the cap wins and
               // bottomEnd never exceeds one table height.
               int bottomEnd = screenH - (tableImg.getHeight() << 1);

               if (bottomEnd < (tableImg.getHeight() / 2) * 5) {
                    bottomEnd = (tableImg.getHeight() / 2) * 5;
               }
               if (bottomEnd > 0 + tableImg.getHeight()) {
                    bottomEnd = 0 + tableImg.getHeight();
               }
               if (Transition.state != 0) {

                    bottomEnd = 2 + MathUtil.interpolate(Transition.timer,
                                                Transition.duration, bottomEnd
                                                        - 2);
               }

               drawPanel(g2, bottomEnd, Transition.state != 0, false, false, false, false, false);
          }

     } else if (state == MODE_SELECT_SCENE) {
          if (menuItem.index == 0) {
               boolean animate = Transition.state != 0;
               int bottomEnd = screenH - tableImg.getHeight();

               if (animate) {
                    bottomEnd = 2 + MathUtil.interpolate(Transition.timer,
                                                Transition.duration, bottomEnd
                                                        - 2);
               }
               drawPanel(g2, bottomEnd, animate, false, false, false, true, true);
          }

          // Selected act: fills the item with the highlight colour, then clips 2 px inside it, so
          // the icon drawn next leaves a 2 px frame; the restore below is guarded by the same
          // test.
          if (selected && Transition.state == 0) {
               g2.save();
               g2.setColor(0xFF96);
               g2.fillRect(0 + menuItem.x, menuItem.getY(),
                           menuItem.width, menuItem.height);
               g2.setClip(0 + menuItem.x + 2, menuItem.getY() + 2,
                          menuItem.width - 4, menuItem.height - 4);
          }
          actionIcons.setFrame(menuItem.index);
          actionIcons.setPosition(0 + menuItem.x, menuItem.getY());
          actionIcons.draw(g2);

          if (selected && Transition.state == 0) {
               g2.restore();
          }

          int lockX;

          // locked act, or an act that was just unlocked and still blinks
          if (menuItem.index > 0 && (setScale2(menuItem.index) || pauseTimer > 0)) {
               // Each such item drawn takes 33 off the timer, so a 3000 value lasts about 91 draws
               // of the item.
               pauseTimer -= 33;

               // Locked acts are always dimmed; unlocked ones blink, shown for 3 of every 6 time
               // units. The overlay puts the lock at the bottom right, the " threshold " text left
               // of it, and the star icon left of that text.
               if (GameCanvas2.getTime() % 6L < 3L || setScale2(menuItem.index)) {
                    drawTiled(g2, ditherImg, 0 + menuItem.x, menuItem.getY(), menuItem.width, menuItem.height);

                    lockX = 0 + menuItem.x + menuItem.width - lockImg.getWidth() - 2;
                    lockImg.draw(g2, lockX, menuItem.getY() + menuItem.height - lockImg.getHeight() - 2);

                    textBuffer.setLength(0);
                    textBuffer.append(" ");
                    textBuffer.append(scaleValue(menuItem.index));
                    textBuffer.append(" ");
                    int tmpWidth = TextRenderer.measureText(textBuffer.toString());

                    lockX = 0 + menuItem.x + menuItem.width - lockImg.getWidth() - 2 - tmpWidth;

                    TextRenderer.drawString(g2, lockX, menuItem.getY() + menuItem.height - lockImg.getHeight() + (lockImg.getHeight() - TextRenderer.getHeight()) / 2 - 2, textBuffer.toString());

                    strImg.draw(g2, 0 + menuItem.x + menuItem.width - lockImg.getWidth() - 2 - tmpWidth - strImg.getWidth(), menuItem.getY() + menuItem.height - lockImg.getHeight() + (lockImg.getHeight() - strImg.getHeight()) / 2 - 2);
               }
               // When an unlocked act's blink time has run out, one more repaint is requested so
               // the act is drawn normally.
               if (!setScale2(menuItem.index) && pauseTimer <= 0) {

                    app.repaint();
               }
               return;
          }

          // Open act: "ACT n" sits left-aligned above the icon. The right side shows " stars |
          // total", where total is three per entry of actSizes[0]. For example 20 entries and 5
          // stars give " 5 | 60".
          textBuffer.setLength(0);
          textBuffer.append("ACT ");
          textBuffer.append(menuItem.index + 1);

          TextRenderer.drawString(g2, 0 + menuItem.x, menuItem.getY() - TextRenderer.getHeight(), textBuffer.toString());

          short showLevel = GameData.actStars[menuItem.index];

          textBuffer.setLength(0);
          textBuffer.append(" ");
          textBuffer.append(showLevel);
          textBuffer.append(" | ");
          textBuffer.append(GameData.actSizes[0].length * 3);

          int rightMargin = TextRenderer.measureText(textBuffer.toString());
          TextRenderer.drawString(g2, 0 + menuItem.x + menuItem.width - rightMargin, menuItem.getY() - TextRenderer.getHeight(), textBuffer.toString());

          // Centres the star icon vertically on the text line above the item.
          lockX = (strImg.getHeight() - TextRenderer.getHeight()) / 2;
          strImg.draw(g2, 0 + menuItem.x + menuItem.width - rightMargin - strImg.getWidth(), menuItem.getY() - TextRenderer.getHeight() - lockX);

     } else if (state == MODE_SELECT_ACT) {
          if (menuItem.index == 0) {
               boolean animate = Transition.state != 0;
               int bottomEnd = bottomOffset + tableImg.getHeight() / 2;

               if (animate) {
                    bottomEnd = 2 + MathUtil.interpolate(Transition.timer,
                                                Transition.duration, bottomEnd
                                                        - 2);
               }
               drawPanel(g2, bottomEnd, animate, false, false, false, true, true);
          }

          // Frame 0 marks the selection and wins over the others; frame 2 marks levels that
          // isLevelCleared reports, and frame 1 the rest.
          boolean cleared = isLevelCleared(menuItem.index);
          levelIcons.setFrame(selected ? 0 : (cleared ? 2 : 1));
          levelIcons.setPosition(0 + menuItem.x, menuItem.getY());
          levelIcons.draw(g2);

          // Levels that isLevelCleared reports get only a centred lock, with no number or stars.
          if (cleared) {
               lockImg.draw(g2, 0 + menuItem.x
                               + (menuItem.width - lockImg.getWidth()) / 2,
                            menuItem.getY()
                                    + (menuItem.height - lockImg.getHeight())
                                    / 2);
               return;
          }

          int w = TextRenderer.measureLabel(menuItem.text);
          int dx = (menuItem.width - w) / 2;
          TextRenderer.drawLabel(g2, 0 + menuItem.x + dx,
                    menuItem.getY() + TextRenderer.font.getHeight() / 2, menuItem.text);

          // Stars earned for this level in the current act, centred in a row near the bottom.
          // Example: width 40 with 3 stars 10 px wide starts the row at x + 5.
          int showLevel = GameData.levelStars[skinIndex - 1][menuItem.index];

          int xFrame = (menuItem.width - showLevel * strImg.getWidth()) / 2;
          for (int i = 0; i < showLevel; i++) {
               strImg.draw(g2, 0 + menuItem.x + xFrame,
                           menuItem.getY() + menuItem.height
                                   - (strImg.getHeight() << 1));
               xFrame += strImg.getWidth();
          }

     } else if (state == MODE_INSTRUCTIONS) {
          // Instructions panel spans the full screen height. The top arrow shows once scrolled
          // down, and the bottom arrow shows while text still extends past the screen bottom.
          if (menuItem.index == 0) {
               boolean animate = Transition.state != 0;
               int bottomEnd = screenH - tableImg.getHeight();

               if (state == MODE_INSTRUCTIONS) {
                    bottomEnd = screenH;
               }
               int panelBottom = bottomEnd;
               if (animate) {
                    panelBottom = 2 + MathUtil.interpolate(Transition.timer,
                                                Transition.duration, bottomEnd
                                                        - 2);
               }
               boolean topArrow = scrollOffset < 0;
               boolean bottomArrow = scrollOffset > bottomEnd - textEndY;
               drawPanel(g2, panelBottom, animate, false, topArrow, bottomArrow, true, true);
          }
          // Clips each item to the panel interior, dropping an arrow row plus a quarter table
          // height at the top and bottom.
          int textBoxHeight = arrowIcons.getHeight()
                              + tableImg.getHeight() / 4;
          g2.setClip(0, panelY + textBoxHeight, screenW,
                     panelHeight - (textBoxHeight << 1));

     } else if (state != MODE_ABOUT && state != MODE_EXIT) {

          if (menuItem.index == 0) {
               int bottomEnd = screenH - (tableImg.getHeight() << 1);

               if (bottomEnd < (tableImg.getHeight() / 2) * 5) {
                    bottomEnd = (tableImg.getHeight() / 2) * 5;
               }
               if (Transition.state != 0) {
                    bottomEnd = 2 + MathUtil.interpolate(Transition.timer,
                                                Transition.duration, bottomEnd
                                                        - 2);
               }

               drawPanel(g2, bottomEnd, Transition.state != 0, true, true, true, true, true);
          }

          int paintOffset = arrowIcons.getHeight()
                            + tableImg.getHeight() / 4;
          g2.setClip(0, panelY + paintOffset, screenW,
                     panelHeight - (paintOffset << 1));

          // slide items from the previously selected position to the newly selected one
          int scrollGoalDiff = (screenH - menuItem.height) / 2
                              - menuManager.getItem(menuManager.selectedIndex).centerOffset;
          int scrollDiff = (screenH - menuItem.height) / 2
                              - menuManager.getItem(menuManager.lastIndex).centerOffset;

          scrollDiff = scrollGoalDiff - scrollDiff;

          // A jump larger than one item means the selection wrapped between first and last.
          // Clamping it to one item height in the other direction makes it slide one step, as a
          // normal move does, when centerOffset grows by one item height per index.
          if (scrollDiff < -menuItem.height) {
               scrollDiff = menuItem.height;
          }
          if (scrollDiff > menuItem.height) {
               scrollDiff = -menuItem.height;
          }

          menuItem.offset = scrollGoalDiff - scrollDiff
                               + MathUtil.interpolate(menuManager.scrollCounter,
                                             Menu.maxScroll, scrollDiff);

          AnimatedImage menuImg = menuIcons;
          if (state == MODE_OPTIONS) {
               menuImg = optionIcons;
          }

          // With the first item selected, the last item's unselected frame is drawn above it, so
          // the list appears to wrap.
          if (menuItem.index == 0 && selected) {
               menuImg.setFrame((menuManager.itemCount - 1) << 1);
               menuImg.setPosition(0 + menuItem.x, menuItem.getY() - menuItem.height);
               menuImg.draw(g2);

               if (state == MODE_OPTIONS) {
                    // Here the index is 0, so this picks musicOn, which suits the odd-indexed last
                    // item shown above when there are four options.
                    if (menuItem.index % 2 == 1) {
                         paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY() - menuItem.height, GameData.soundOn);
                    } else {
                         paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY() - menuItem.height, GameData.musicOn);
                    }
               }
          }

          // With the last item selected, the first item's frame is drawn below it. Its flag is
          // chosen by the last item's odd index, giving soundOn for item 0.
          if (menuItem.index == menuManager.itemCount - 1 && selected) {
               menuImg.setFrame(0);
               menuImg.setPosition(0 + menuItem.x, menuItem.getY() + menuItem.height);
               menuImg.draw(g2);

               if (state == MODE_OPTIONS) {
                    if (menuItem.index % 2 == 1) {
                         paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY() + menuItem.height, GameData.soundOn);
                    } else {
                         paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY() + menuItem.height, GameData.musicOn);
                    }
               }
          }

          // Each entry has two frames, unselected then selected at index×2 + 1; for example the
          // options entry 2 uses frames 4 and 5.
          menuImg.setFrame((menuItem.index << 1) + (selected ? 1 : 0));
          menuImg.setPosition(0 + menuItem.x, menuItem.getY());
          menuImg.draw(g2);

          // Even options entries show the sound flag and odd ones the music flag, the same split
          // onMenuAction uses.
          if (state == MODE_OPTIONS) {
               if (menuItem.index % 2 == 0) {
                    paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY(), GameData.soundOn);
               } else {
                    paintArrow(g2, 0 + menuItem.x + menuItem.width, menuItem.getY(), GameData.musicOn);
               }
          }
     } else { // about / exit
          if (menuItem.index == 0) {
               int bottomEnd = screenH - (tableImg.getHeight() << 1);

               if (bottomEnd < scrollLimit + menuIcons.getHeight() + tableImg.getHeight()){
                    bottomEnd = scrollLimit + menuIcons.getHeight() + tableImg.getHeight();
               }

               if (Transition.state != 0) {
                    bottomEnd = 2 + MathUtil.interpolate(Transition.timer, Transition.duration, bottomEnd - 2);
               }
               drawPanel(g2, bottomEnd, Transition.state != 0, false, false, false, true, true);
          }

          int paintOffset = tableImg.getHeight() / 3;
          g2.setClip(0, panelY + paintOffset, screenW, panelHeight
                                                          - (paintOffset << 1));

          AnimatedImage menuImg = menuIcons;
          menuImg.setFrame(state == MODE_EXIT ? 9 : 7);
          menuImg.setPosition(0 + menuItem.x,
                      menuItem.getY());
          menuImg.draw(g2);
     }
}

/**
 * Shows checkIcons frame 0 when the flag is on and frame 1 when off.
 */
private static void paintArrow(Graphics2 g2, int x, int y,
          boolean soundOn2) {

     checkIcons.setFrame(soundOn2 ? 0 : 1);
     checkIcons.setPosition(x, y);
     checkIcons.draw(g2);
}

/**
 * Progress needed for each act: 40 for act 1, 100 for act 2, and 0 for any other index, which
 * keeps act 0 always open.
 */
private static int scaleValue(int level) {
     if (level == 1) {
          return 40;
     } else if (level == 2) {
          return 100;
     }
     return 0;

}

/**
 * True while the act at this index is still locked. Example: progress 55 opens act 1 (40) but not
 * act 2 (100).
 */
private boolean setScale2(int level) {
     if (GameData.progress < scaleValue(level)) {
          return true;
     }
     return false;

}

/**
 * True when the previous level in the current act has no stars; level 0 always returns false.
 */
private static boolean isLevelCleared(int level) {
     if (level == 0) {
          return false;
     }
     if (GameData.levelStars[skinIndex - 1][level - 1] <= 0) {
          return true;
     }
     return false;
}

/**
 * Key handler. It does nothing while a transition runs, so each fade finishes before the next mode
 * change.
 */
public final void invalidateShot2(KeyEvent e) {
     if (Transition.state != 0) {
          return;
     }
     System.out.println("ScreenMenu.keyPressed: " + e.keyCode + ", "
                        + e.charCode);

     switch (state) {

        case MODE_MENU:
        case MODE_OPTIONS:

             // In options, FIRE saves settings and leaves. BACK toggles sound through GameData,
             // starts or stops music to match, and also leaves without the explicit save.
             if (state == MODE_OPTIONS) {
                  if (e.keyCode == GameAction.FIRE) {
                       GameData.save();
                       nextState = MODE_MENU;
                       Transition.startFadeOut(this);
                       return;
                  } else if (e.keyCode == GameAction.BACK) {
                       GameData.toggleSound();
                       if (GameData.soundOn) {
                            if (!SoundManager.isPlaying())
                                 SoundManager.play();
                       } else {
                            if (SoundManager.isPlaying())
                                 SoundManager.stop();
                       }
                       nextState = MODE_MENU;
                       Transition.startFadeOut(this);
                       return;
                  }
             }

             menuManager.handleKey(e);
             app.repaint();
             return;

        case MODE_ABOUT:
        case MODE_SELECT_SCENE:
        case MODE_EXIT:

             // On the quit page FIRE pauses the canvas. BACK returns to the main menu on all three
             // pages, and other keys go to the Menu.
             if (state == MODE_EXIT && e.keyCode == GameAction.FIRE) {
                  GameCanvas2.getInstance().pause();
                  return;

             }
             if (e.keyCode == GameAction.BACK) {
                  nextState = MODE_MENU;
                  Transition.startFadeOut(this);
                  return;
             }

             menuManager.handleKey(e);
             app.repaint();
             return;

        case MODE_INSTRUCTIONS:
             if (e.keyCode == GameAction.BACK) {
                  nextState = MODE_MENU;
                  Transition.startFadeOut(this);
                  return;
             }
             // Other keys are left to update, which polls them for scrolling.
             break;

        case MODE_SELECT_ACT:
             // BACK from the level grid returns to the act list, not the main menu.
             if (e.keyCode == GameAction.BACK) {
                  nextState = MODE_SELECT_SCENE;
                  Transition.startFadeOut(this);
                  return;
             }

             menuManager.handleKey(e);
             app.repaint();
             return;

        case MODE_SPLASH:
             // FIRE, backspace, or key 53 or 100 turn sound on with a confirm effect. BACK turns
             // it off. Either way the splash fades to the main menu; any other key is ignored.
             if (e.keyCode != GameAction.FIRE && e.charCode != '\b'
                    && e.keyCode != 53 && e.keyCode != 100) {
                  if (e.keyCode == GameAction.BACK) {
                       GameData.soundOn = false;
                       nextState = MODE_MENU;
                       Transition.startFadeOut(this);
                       return;
                  }
                  break;
             }
             GameData.soundOn = true;
             SoundManager.playEffect();
             nextState = MODE_MENU;
             Transition.startFadeOut(this);
             return;

     }
}

/**
 * Runs the Menu's activated item for the current mode. Modes not listed here ignore activation.
 */
public final void onMenuAction(int itemIndex) {
     Log.enter(100, "ScreenMenu", "activateMenuItem("
                                                      + itemIndex + ")");

     switch (state) {

        case MODE_MENU:

             int id = itemIndex;

             Log.enter(100, "ScreenMenu",
                       "activateMainMenuItem(" + id + ")");

             if (id == playItemIndex) {
                  nextState = MODE_SELECT_SCENE;
                  Transition.startFadeOut(this);
                  break;
             }
             if (id == instructionsItemIndex) {
                  nextState = MODE_INSTRUCTIONS;
                  Transition.startFadeOut(this);
                  break;
             }
             if (id == optionsItemIndex) {
                  nextState = MODE_OPTIONS;
                  Transition.startFadeOut(this);
                  break;
             }
             if (id == aboutItemIndex) {
                  nextState = MODE_ABOUT;
                  Transition.startFadeOut(this);
                  break;
             }
             if (id == quitItemIndex) {
                  nextState = MODE_EXIT;
                  Transition.startFadeOut(this);
                  break;
             }
             Log.exit(100, "ScreenMenu", "activateMainMenuItem()");

             break;

        case MODE_OPTIONS:

             id = itemIndex;

             Log.enter(100, "ScreenMenu",
                       "activateOptionsMenuItem(" + id + ")");

             // Even entries toggle sound and start or stop the music immediately; odd entries only
             // flip musicOn.
             switch (id % 2) {
                case 0:
                     GameData.soundOn = !GameData.soundOn;
                     if (GameData.soundOn) {
                          SoundManager.play();
                     } else {
                          SoundManager.stop();
                     }

                     break;

                case 1:
                     GameData.musicOn = !GameData.musicOn;

                     break;
             }

             app.repaint();

             Log.exit(100, "ScreenMenu",
                      "activateOptionsMenuItem()");
             break;

        case MODE_SELECT_SCENE:

             id = itemIndex;

             // Locked acts ignore activation. Opening an act stores it as the 1-based skinIndex
             // and resets sceneIndex to the first level.
             if (!setScale2(id)) {
                  nextState = MODE_SELECT_ACT;
                  skinIndex = id + 1;
                  sceneIndex = 1;
                  Transition.startFadeOut(this);
             }
             break;

        case MODE_SELECT_ACT:

             id = itemIndex;

             // Launches the level: the new GameScreen2 becomes both current and next screen, menu
             // resources are released, and state moves to LOADING_GAME so this screen stops
             // handling input and drawing.
             if (!isLevelCleared(id)) {
                  sceneIndex = id + 1;
                  MyApplication.currentScreen = MyApplication.nextScreen = new GameScreen2();
                  MyApplication.previousScreen = null;

                  ResourceManager.releaseMenuResources3();

                  state = MODE_LOADING_GAME;
             }

             break;

     }

     Log.exit(100, "ScreenMenu", "activateMenuItem()");
}

public final void onBodyDestroyed(KeyEvent object) {
}

/**
 * Touch handler. Soft-button taps are turned into FIRE or BACK presses on the shared GameAction so
 * the key paths handle them. Taps that return early skip the final repaint.
 */
public final void pressedLeftButton(int x, int y) {

     if (Transition.state != 0) {
          return;
     }
     GameAction gameAction = GameCanvas2.getInstance().getInput()
                                                    .getGameAction();

     switch (state) {
        case MODE_MENU:
        case MODE_OPTIONS:

             if (state == MODE_OPTIONS) {

                  if (isLeftButtonPressed(x, y)) {
                       app.getInput().getGameAction().press(GameAction.FIRE);
                       return;
                  } else if (isRightButtonPressed(x, y)) {
                       app.getInput().getGameAction().press(GameAction.BACK);
                       return;
                  }

             }

             // In menu and options, a tap on item 0's area or on the left soft button activates
             // the current selection.
             MenuItem item = menuManager.getItem(0);
             if (item.contains(x, y)) {
                  onMenuAction(menuManager.getSelectedIndex());
                  return;
             }

             if (isLeftButtonPressed(x, y)) {
                  onMenuAction(menuManager.getSelectedIndex());
                  return;
             }

             // Arrow hit test: within two arrow widths of arrowX, and in a band from half an arrow
             // above each arrow's y to one and a half below. For example, with 20 px arrows the
             // band runs from top - 10 to top + 30.
             int errorAllowance = arrowIcons.getWidth() << 1;

             int offsetX = Math.abs(x - arrowX);

             if (offsetX > errorAllowance) {
                  return;
             }

             int errorY = arrowIcons.getHeight() / 2;

             if (y >= arrowTopY - errorY && y <= arrowTopY + (errorY * 3)) {
                  // pressed up
                  menuManager.scrollUp();
                  return;

             }

             if (y >= arrowBottomY - errorY
                    && y <= arrowBottomY + (errorY * 3)) {
                  // pressed down
                  menuManager.scrollDown();
                  return;

             }

             break;

        case MODE_ABOUT:
        case MODE_SELECT_SCENE:
        case MODE_EXIT:

             if (isLeftButtonPressed(x, y)) {
                  app.getInput().getGameAction().press(GameAction.FIRE);
                  return;
             } else if (isRightButtonPressed(x, y)) {
                  app.getInput().getGameAction().press(GameAction.BACK);
                  return;
             }

             menuManager.pressAt(x, y);
             break;

        case MODE_INSTRUCTIONS:

             if (state == MODE_SPLASH) {
                  if (isLeftButtonPressed(x, y)) {
                       gameAction.press(GameAction.FIRE);
                       return;
                  }

             } else {
                  // Rebuilds the page when demoEnabled turned on after it was built.
                  // loadDefaultLevel copies the flag into demoSeen, so this happens once per
                  // change and swallows that tap.
                  if (!demoSeen && MyApplication.demoEnabled) {
                       loadDefaultLevel();
                       return;
                  }
             }

             // The right soft button leaves instructions directly, not through a BACK press.
             if (isRightButtonPressed(x, y)) {
                  nextState = MODE_MENU;
                  Transition.startFadeOut(this);
                  return;
             }

             errorAllowance = arrowIcons.getWidth() << 1;

             offsetX = Math.abs(x - arrowX);

             if (offsetX > errorAllowance) {
                  return;
             }

             errorY = arrowIcons.getHeight() / 2;

             // Arrow taps press the same codes update reads for scrolling, so the scroll happens
             // on the next tick.
             if (y >= arrowTopY - errorY && y <= arrowTopY + (errorY * 3)) {
                  // pressed up
                  gameAction.press(50);
                  app.repaint();
                  return;

             }

             if (y >= arrowBottomY - errorY
                    && y <= arrowBottomY + (errorY * 3)) {
                  // pressed down
                  gameAction.press(56);
                  app.repaint();
                  return;

             }

             break;

        case MODE_SELECT_ACT:

             if (isRightButtonPressed(x, y)) {
                  app.getInput().getGameAction().press(GameAction.BACK);
                  return;
             }

             menuManager.pressAt(x, y);
             break;
     }
     app.repaint();
}

/**
 * Registers FIRE, BACK and codes 50, 52, 54 and 56 with the GameAction singleton, the same codes
 * the scroll and touch paths press and poll.
 */
public final void loadInitialResources2() {
     GameAction gameAction = GameAction.getInstance();
     gameAction.register(GameAction.FIRE);
     gameAction.register(GameAction.BACK);
     gameAction.register(50);
     gameAction.register(52);
     gameAction.register(54);
     gameAction.register(56);
}

public final void onPause() {
     SoundManager.stop();
}

public final void onResume() {
     SoundManager.play();
}

/**
 * Re-lays out the current mode for the new screen size, which also restarts its fade-in.
 * Instructions, splash and loading modes are not rebuilt.
 */
public final void onSizeChanged() {
     switch (state) {

        case MODE_MENU:
             releaseMenuResources2();
             break;

        case MODE_OPTIONS:
             loadCommonGameResources2();
             break;

        case MODE_ABOUT:
             releaseCommonGameResources();
             break;

        case MODE_SELECT_SCENE:
             releaseGameSetResources2();
             break;

        case MODE_SELECT_ACT:
             calculateTextHeight();
             break;

        case MODE_EXIT:
             loadGameSetResources2();
             break;

     }
}
}
