/*
 * Runs the startup sequence as a state machine in mode. The first update loads resources and
 * builds a language menu, then come a sound question screen, a logo and a splash image, and
 * finally a new ScreenMenu takes over. Every step goes through nextStep. It is reached from menu
 * actions, from the end of a fade-out through onTransitionFinished, from keys in the logo and
 * splash modes, or from a 3000 ms timer in those modes. The screen is both listener and item
 * renderer of the shared Menu, and draws language icons that scroll using the menu's scrollCounter
 * and the Transition fade.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import app.sprite.AnimatedImage;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.screen.MenuItem;
import app.screen.Painter;

public final class SplashScreen
  implements GameScreen, Listener, MenuItemRenderer, MenuListener
{
  private Menu menu;
  // 1 = loading, 2 = language menu, 3 = text screen, 4 = logo, 5 = splash image
  private int mode = 1;
  /**
   * Counts down in milliseconds only in modes 4 and 5. nextStep reloads it to 3000, so the logo
   * and the splash each show for about three seconds unless a key skips them.
   */
  private int timer;
  private MyApplication app = MyApplication.getInstance();

  public final void update(long elapsed)
  {
    // With the timer at 3000 and 1000 ms passing per update, the third update leaves 0 and
    // advances the step.
    if ((this.mode > 3) && (this.timer > 0)) {
      this.timer = ((int)(this.timer - elapsed));
      if (this.timer <= 0) {
        nextStep();
      }
    }
    this.app.refresh();
    // Loading runs only on the first update, because mode becomes 2 right afterwards.
    if (this.mode == 1) {
      Log.begin(100, "ScreenSplash", "updateModeLoadingRes()");

      this.app.refresh();

      Resources.loadInitialResources();

      this.menu = Menu.getInstance();
      // The screen must be registered as listener and renderer before prepareLanguagesMenu,
      // because Menu.paint calls the renderer without a null check.
      this.menu.setSelectListener(this);
      this.menu.setItemRenderer(this);
      prepareLanguagesMenu();

      this.mode = 2;

      this.app.refresh();
      Log.end(100, "ScreenSplash", "updateModeLoadingRes()");
    }

    // One fade step per update, so a 40-unit fade moving 4 per call takes 10 updates.
    Transition.update();
  }

  private static void drawBackground(Painter painter)
  {
    painter.setColor(1117185);
    painter.fillRect(0, 0, Resources.screenW, Resources.screenH);
    // drawMenuItem leaves a clip limited to the panel band, so the clip is widened before tiling,
    // or the next frame's background would be cut off.
    painter.setClip(0, 0, 800, 800);
    Resources.drawTiled(painter, Resources.tileImg, 0, 0, Resources.screenW, Resources.screenH);
  }

  public final void paint(Painter painter) {
    switch (this.mode) {
    case 2:
      drawBackground(painter);
      this.menu.paint(painter);
      Resources.drawLeftButton(painter, 0);
      break;
    case 3:
      drawBackground(painter);
      this.menu.paint(painter);

      // The question text and both soft-key labels show only while no fade runs.
      if (Transition.state == 0) {
	Resources.drawCenteredText(painter, -ScreenMenu2.fontHeight() * 3);
	Resources.drawLeftButton(painter, 0);
	Resources.drawRightButton(painter, 1);
      }

      break;
    case 4:
      // Graphics.getDisplayColor gives the nearest colour the device can show.
      painter.setColor(GameCanvas2.getInstance().getEngine().getScreen().getDrawGraphics().getDisplayColor(533801));
      painter.fillRect(0, 0, Resources.screenW, Resources.screenH);
      // The logo is centred on both axes: a 100-pixel-wide logo on a 240-pixel screen starts at x
      // 70.
      Resources.logoImg.draw(painter, (Resources.screenW - Resources.logoImg.getWidth()) / 2, (Resources.screenH - Resources.logoImg.getHeight()) / 2); break;
    case 5:
      painter.setColor(1117185);
      painter.fillRect(0, 0, Resources.screenW, Resources.screenH);
      // Until the splash image has loaded, only the fill is drawn.
      if (Resources.splashImg.isLoaded())
        Resources.splashImg.draw(painter, (Resources.screenW - Resources.splashImg.getWidth()) / 2, 0);
      break;
    }
  }

  public final void keyPressed(KeyEvent keyEvent)
  {
    // All input is ignored during a fade, so a running fade-out cannot be started again.
    if (Transition.state != 0) return;
    switch (this.mode) {
    case 2:
      if (Transition.state == 0) {
	this.menu.handleKey(keyEvent);
      }
      break;
    case 3:
      // The left soft key, fire or the 5 key (53) accept and set Profile.bMusic, while the right
      // soft key declines. Both paths fade out and then advance.
      if ((keyEvent.keyCode == GameAction.KEY_SOFT_LEFT) || (keyEvent.gameAction == 8) || (keyEvent.keyCode == 53)) {
	Profile.bMusic = true;
	Profile.save();
	Transition.startFadeOut(this);
      } else if (keyEvent.keyCode == GameAction.KEY_SOFT_RIGHT)
      {
	Profile.bMusic = false;
	Profile.save();
	Transition.startFadeOut(this);
      }break;
    case 4:
    case 5:
      // These keys skip the remaining timer of the logo or splash.
      if ((keyEvent.gameAction == 8) || (keyEvent.keyCode == 53) || (keyEvent.keyCode == 100))
        nextStep();
      break;
    }
  }

  private void nextStep()
  {
    // Each step reloads the timer, but it only counts down in modes 4 and 5.
    this.timer = 3000;
    switch (this.mode) {
    case 2:
      // Loads what the sound question needs, then fades it in. Finishing a fade-in calls no
      // listener, so mode 3 waits for a key.
      Resources.loadSplashResources();

      Resources.setText(ScreenMenu2.getText(6), Resources.tableImg.getFrameWidth() - Resources.tableImg.getFrameHeight());

      Transition.startFadeIn(this);

      this.mode = 3;
      break;
    case 3:
      this.mode = 4;
      break;
    case 4:
      this.mode = 5;
      break;
    case 5:
      Resources.releaseSplashResources();
      // The new ScreenMenu becomes both the current screen and the menu screen. Mode 0 matches no
      // case in paint, keyPressed or nextStep, so this screen then stays inert.
      MyApplication.currentScreen = MyApplication.menuScreen = new ScreenMenu();

      MyApplication.previousScreen = null;
      Resources.releaseSplashResources();
      this.mode = 0;
    }
  }

  public final void keyReleased(KeyEvent keyEvent)
  {
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void registerKeys() {
  }

  public final void onTransitionFinished()
  {
    nextStep();
  }

  public final void onResume() {
  }

  public final void onPause() {
  }

  public final void sizeChanged()
  {
    // Item positions come from the screen size, so the menu is rebuilt, which also restarts its
    // fade-in.
    if (this.mode == 2)
      prepareLanguagesMenu();
  }

  public final void onMenuAction(int index)
  {
    if (this.mode == 2) {
      // The language index is the menu position in the order built by prepareLanguagesMenu, EN
      // first. The fade-out then calls nextStep when it ends.
      ScreenMenu2.language = index;

      Transition.startFadeOut(this);
    } else if (this.mode == 3) {
      Transition.startFadeOut(this);
    } else {
      // In any other mode, a menu action advances at once.
      nextStep();
    }
  }

  public final void drawMenuItem(Painter painter, MenuItem item, boolean selected)
  {
    // In mode 3 only item 0 draws anything: the panel and the sound image. Every other item
    // returns without drawing.
    if (this.mode == 3)
    {
      if (item.index == 0) {
	// The sound image height, plus four font heights, plus half a table frame: 60 + 4*12 + 40/2
	// gives 128.
	int height = Resources.soundsImg.getHeight() + (ScreenMenu2.fontHeight() << 2) + Resources.tableImg.getFrameHeight() / 2;

	if (Transition.state != 0) {
	  // During a fade, the height becomes 2 plus MathUtils.interpolate of the fade timer and
	  // duration over the remaining height, so the panel size follows the fade.
	  height = 2 + MathUtils.interpolate(Transition.timer, Transition.duration, height - 2);
	}

        Resources.drawPanel(painter, height, Transition.state != 0, false, false, false, true, true);

	if (Transition.state != 0) {
          return;
        }

        Resources.soundsImg.draw(painter, (Resources.screenW - Resources.soundsImg.getWidth()) / 2, (Resources.screenH - Resources.soundsImg.getHeight()) / 2 + (ScreenMenu2.fontHeight() << 1));
      }
      return;
    }
    else if (item.index == 0) {
      // The screen height minus two table frames, but at least two and a half frames. With a
      // 64-pixel frame, a 320-pixel screen gives 192, and a 200-pixel screen gives 72, which is
      // raised to 160.
      int height = Resources.screenH - (Resources.tableImg.getFrameHeight() << 1);

      if (height < Resources.tableImg.getFrameHeight() / 2 * 5) {
	height = Resources.tableImg.getFrameHeight() / 2 * 5;
      }
      if (Transition.state != 0) {
	height = 2 + MathUtils.interpolate(Transition.timer, Transition.duration, height - 2);
      }

      Resources.drawPanel(painter, height, Transition.state != 0, true, true, true, true, true);
    }

    // Items are clipped to the panel without a band at the top and the bottom. The band is the
    // arrow icon height plus a quarter of a table frame.
    int band = Resources.arrowIcons.getFrameHeight() + Resources.tableImg.getFrameHeight() / 4;
    painter.setClip(0, Resources.panelY + band, Resources.screenW, Resources.panelHeight - (band << 1));

    // scroll offset between the previously and the currently selected item
    int top = (Resources.screenH - item.getHeight()) / 2 - this.menu.getItem(this.menu.selectedIndex).y;
    int prevTop = (Resources.screenH - item.getHeight()) / 2 - this.menu.getItem(this.menu.lastIndex).y;
    int delta = top - prevTop;

    // A jump larger than one item, as on a wrap, becomes one item height with the opposite sign.
    // With 6 items 40 pixels high, going from item 5 to item 0 gives 200, which turns into -40,
    // the same as any forward step.
    if (delta < -item.getHeight()) delta = item.getHeight();
    if (delta > item.getHeight()) delta = -item.getHeight();
    // When delta is not clamped, top - delta equals prevTop, which is the offset for the previously
    // selected item.
    item.offset = (top - delta + MathUtils.interpolate(this.menu.scrollCounter, Menu.maxScroll, delta));

    AnimatedImage icons = Resources.langIcons;

    // When the first item is selected, the last item's unselected frame (10 for 6 items) is drawn
    // above it, and the last item gets frame 0 below it, so the list looks circular.
    if ((item.index == 0) && (selected)) {
      icons.setFrame(this.menu.itemCount - 1 << 1);
      icons.setPosition(item.getDrawX(), item.getDrawY() - item.getHeight());
      icons.draw(painter);
    }

    if ((item.index == this.menu.itemCount - 1) && (selected)) {
      icons.setFrame(0);
      icons.setPosition(item.getDrawX(), item.getDrawY() + item.getHeight());
      icons.draw(painter);
    }

    // Frames come in pairs per item: 2*index when unselected and one more when selected, so item 3
    // selected uses frame 7.
    icons.setFrame((item.index << 1) + (selected ? 1 : 0));
    icons.setPosition(item.getDrawX(), item.getDrawY());
    icons.draw(painter);
  }

  private void prepareLanguagesMenu()
  {
    Log.begin(100, "ScreenSplash", "prepareLanguagesMenu()");

    // reset drops earlier items, so repeated calls do not duplicate the languages. It also
    // restores flags to 16, leaving only up and down navigation.
    this.menu.reset();
    int w = Resources.langIcons.getFrameWidth();
    int h = Resources.langIcons.getFrameHeight();
    // The first icon is centred and each next one sits one icon height lower: on a 320-pixel-high
    // screen with 40-pixel icons, y runs 140, 180 and on to 340.
    int x = (Resources.screenW - w) / 2;
    int y = (Resources.screenH - h) / 2;
    this.menu.addItem(new MenuItem("EN", x, y, w, h));
    y += h;
    this.menu.addItem(new MenuItem("DE", x, y, w, h));
    y += h;
    this.menu.addItem(new MenuItem("ES", x, y, w, h));
    y += h;
    this.menu.addItem(new MenuItem("FR", x, y, w, h));
    y += h;
    this.menu.addItem(new MenuItem("TUR", x, y, w, h));
    y += h;
    this.menu.addItem(new MenuItem("PT", x, y, w, h));

    Transition.startFadeIn(this);

    Log.end(100, "ScreenSplash", "prepareLanguagesMenu()");
  }
}
