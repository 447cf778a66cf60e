/*
 * Holds the game's images and screen metrics in static fields, loading and releasing them in
 * groups: initial menu graphics, splash, menu, common in-game sprites and the per-set strip, with
 * each release nulling its fields and calling System.gc. Screen size comes from
 * calculateResolutionVars2, which loadInitialResources2 runs first, and every layout here reads
 * it. drawPanel draws a framed panel from the three-frame table image and records panelTop and the
 * arrow positions. drawText, drawTextLines and calculateTextHeight then read the lines that
 * wrapText stores in textLines, and drawText and calculateTextHeight turn leading '#' codes into
 * icons.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import app.debug.Log;
import app.screen.Graphics2;
import app.screen.Image;
import app.sprite.AnimatedImage;
import app.sprite.TileLayer;
import java.util.Vector;

public final class GameResources {

    /**
     * Shared scratch buffer. loadGameSetResources2 builds a path in it and passes buff.toString()
     * to loadImage, which clears it. This works because the argument string is made before
     * loadImage runs.
     */
    public static StringBuffer buff = new StringBuffer();

    public static AnimatedImage languagesImage = null;
    private static Image logoImageSpare = null;

    public static Image soundsImage = null;
    public static Image logoImage = null;
    public static Image splashImage = null;

    public static AnimatedImage arrowsImage = null;
    public static AnimatedImage menuIcons = null;
    public static AnimatedImage miniIcons = null;
    public static AnimatedImage functionIcons = null;
    public static AnimatedImage tableImage = null;
    public static AnimatedImage actsImage = null;
    public static AnimatedImage levelsImage = null;
    public static AnimatedImage checkImage = null;
    public static AnimatedImage instrButtons = null;
    public static AnimatedImage touchNaviImage = null;
    public static AnimatedImage touchButtons = null;
    public static AnimatedImage shotsImage = null;
    public static Image lockImage = null;
    public static Image ditherImage = null;
    public static Image strImage=null;

    /**
     * Picks which /s<N>lrb.png strip loadGameSetResources2 loads; the value 2 is mapped to 1
     * there.
     */
    public static int gameSet = 1;
    public static int scale = 1;

    public static AnimatedImage progressImage = null;
    public static AnimatedImage gameIcons = null;
    public static AnimatedImage tankImage = null;
    public static AnimatedImage tank50Image = null;

    public static AnimatedImage tankTopImage = null;
    public static AnimatedImage tankBottomImage = null;

    public static AnimatedImage tankEngineImage = null;
    public static AnimatedImage explosionEImage = null;
    public static AnimatedImage explosionEpImage = null;
    public static AnimatedImage explosionWImage = null;
    public static AnimatedImage explosionCImage = null;
    private static AnimatedImage exhaustImage = null;

    public static AnimatedImage ballImage = null;

    public static AnimatedImage itemBarImage = null;
    public static AnimatedImage victoryImage = null;

    /**
     * Set by loadGameSetResources2 and cleared by releaseGameSetResources2; the tile layer draws
     * from this image, so it is dropped before the image is released.
     */
    static Image gameSetImage = null;
    static TileLayer gameSetTiles = null;

    /**
     * Viewport size in pixels, filled by calculateResolutionVars2; every position computed in this
     * class depends on these.
     */
    public static int screenW;
    public static int screenH;

    public static int halfScreenW;

    /**
     * loadInitialResources2 resets this to false.
     */
    public static boolean initialized;

    private static Image titleImage = null;
    private static AnimatedImage pipesImage = null;
    private static AnimatedImage selectorImage = null;

    /**
     * Clears buff first so text from an earlier path never prefixes the new one, then builds the
     * Image from the buffer's content.
     */
    private static Image loadImage(String name) {
        buff.setLength(0);
        buff.append(name);

        return new Image(buff.toString());
    }

    public static void loadInitialResources2() {
        // Screen metrics are recomputed before loading. The two numbers after each image give its
        // frame grid as columns by rows: tableImage is 1 by 3 and drawPanel uses its frames 0 to
        // 2, while functionIcons is 8 by 1.
        Log.logStart(100,"Resources", "loadInitialResources()");

        calculateResolutionVars2();

        initialized = false;
        strImage = loadImage("/mnu_str.png");

        functionIcons = new AnimatedImage(loadImage("/mnu_fnicns.png"), 8, 1);
        arrowsImage = new AnimatedImage(loadImage("/mnu_arrows.png"), 2, 1);
        selectorImage = new AnimatedImage(loadImage("/mnu_selector.png"), 1, 1);
        tableImage = new AnimatedImage(loadImage("/mnu_table.png"), 1, 3);
        pipesImage = new AnimatedImage(loadImage("/mnu_pipes.png"), 1, 1);
        titleImage = loadImage("/mnu_title.png");
        // loaded, but the result is not kept
        loadImage("/mnu_tile.png");
        languagesImage = new AnimatedImage(loadImage("/mnu_langs.png"), 12, 1);
        instrButtons = new AnimatedImage(loadImage("/mnu_instr_btns.png"), 16, 1);
        touchButtons = new AnimatedImage(loadImage("/mnu_touch_btns.png"), 6, 1);
        touchNaviImage = new AnimatedImage(loadImage("/mnu_touch_navi.png"), 1, 1);
        shotsImage = new AnimatedImage(loadImage("/mnu_shots.png"), 4, 1);
        miniIcons = new AnimatedImage(loadImage("/mnu_icnso.png"), 4, 1);
        checkImage = new AnimatedImage(loadImage("/mnu_check.png"), 2, 1);


        Log.log(100,"Resources", "loadInitialResources()");
    }

    public static void calculateResolutionVars2() {
        // Both sizes come from the viewport of the canvas returned by MyApplication.getGameCanvas.
        // The cast throws ClassCastException if that canvas is not a GameCanvas2.
        Log.logStart(100,"Resources", "calculateResolutionVars()");

        screenW = ((GameCanvas2) MyApplication.getGameCanvas()).getScreen().getViewport().getWidth();
        screenH = ((GameCanvas2) MyApplication.getGameCanvas()).getScreen().getViewport().getHeight();



        // Integer halving rounds down: a 241-pixel width gives 120.
        halfScreenW = screenW / 2;
        Log.log(100,"Resources", "iScreenW: " + screenW);
        Log.log(100,"Resources", "iScreenH: " + screenH);
        Log.log(100,"Resources", "calculateResolutionVars()");
    }

    public static void loadSplashResources2() {
        // Uses new Image directly rather than loadImage, so buff is left untouched;
        // releaseSplashResources2 frees these three.
        Log.logStart(100,"Resources", "loadSplashResources()");
        logoImage = new Image("/mnu_logo.png");
        splashImage = new Image("/mnu_splash.png");
        soundsImage = new Image("/mnu_sounds.png");
        Log.log(100,"Resources", "loadSplashResources()");
    }

    public static void releaseSplashResources2() {
        // Each image is released only when non-null and its field is then nulled, so calling this
        // before loading, or twice, just leaves the fields null.
        Log.logStart(100,"Resources", "releaseSplashResources()");
        if (logoImage != null) {
            logoImage.release();
        }
        logoImage = null;

        if (splashImage != null) {
            splashImage.release();
        }
        splashImage = null;
        logoImageSpare = null;

        if (soundsImage != null) {
            soundsImage.release();
        }
        soundsImage = null;
        // languagesImage is loaded by loadInitialResources2 but freed here with the splash images,
        // so it is null after the splash phase.
        if (languagesImage != null) {
            languagesImage.release();
        }
        languagesImage = null;

        // Asks the VM to collect the images whose references were just dropped.
        System.gc();
        Log.log(100,"Resources", "releaseSplashResources()");
    }

    public static void loadMenuResources2() {
        // Loads the menu-only images that releaseMenuResources2 frees.
        Log.logStart(100,"Resources", "loadMenuResources()");

        menuIcons = new AnimatedImage(loadImage("/mnu_icns.png"), 10, 1);
        actsImage = new AnimatedImage(loadImage("/mnu_acts.png"), 3, 1);
        levelsImage = new AnimatedImage(loadImage("/mnu_levels.png"), 3, 1);
        lockImage = loadImage("/mnu_lock.png");
        ditherImage = loadImage("/mnu_dither.png");
        Log.log(100,"Resources", "loadMenuResources()");
    }

    public static void releaseMenuResources2() {
        // Same release pattern as the splash set: release when non-null, null the field, then
        // request a collection.
        Log.logStart(100,"Resources", "releaseMenuResources()");
        if (menuIcons != null) {
            menuIcons.release();
        }
        menuIcons = null;

        if (actsImage != null) {
            actsImage.release();
        }
        actsImage = null;
        if (levelsImage != null) {
            levelsImage.release();
        }
        levelsImage = null;
        if (lockImage != null) {
            lockImage.release();
        }
        lockImage = null;
        if (ditherImage != null) {
            ditherImage.release();
        }
        ditherImage = null;

        System.gc();
        Log.log(100,"Resources", "releaseMenuResources()");

    }

    /* in-game */
    public static void loadCommonGameResources2() {
        // Loads every in-game sprite. Optional images whose file does not load end up with a null
        // field, so their presence must be tested before use.
        Log.logStart(100,"Resources", "loadCommonGameResources()");
        gameIcons = new AnimatedImage(loadImage("/gam_icns.png"), 10, 1);
        progressImage = new AnimatedImage(loadImage("/gam_prgrs.png"), 3, 1);


        ballImage = new AnimatedImage(loadImage("/ball.png"), 12, 1);
        // Sets the ball's anchor to half its width and height, e.g. (8, 8) for a 16 by 16 frame.
        ballImage.setAnchor(ballImage.getWidth() / 2, ballImage.getHeight() / 2);

        tankImage = new AnimatedImage(loadImage("/gam_tank.png"), 1, 1);
        // When the single tank image fails to load, tankImage becomes null and the three-part top,
        // bottom and engine strips are loaded in its place. Only one of the two forms is set up by
        // this call.
        if (!(tankImage.getImage().isLoaded())) {
            tankImage = null;
            tankTopImage = new AnimatedImage(loadImage("/gam_tank_top.png"), 3, 1);
            tankBottomImage = new AnimatedImage(loadImage("/gam_tank_btm.png"), 3, 1);
            tankEngineImage = new AnimatedImage(loadImage("/gam_tank_engine.png"), 3, 1);
        }
        tank50Image = new AnimatedImage(loadImage("/gam_tank50.png"), 1, 1);
        // tank50Image and exhaustImage stay non-null only when their file actually loaded.
        if(  !(tank50Image.getImage().isLoaded()) ) {
            tank50Image =null;
        }

        explosionEImage = new AnimatedImage(loadImage("/gam_expl_e.png"), 7, 1);
        explosionEpImage = new AnimatedImage(loadImage("/gam_expl_ep.png"), 7, 1);
        explosionWImage = new AnimatedImage(loadImage("/gam_expl_w.png"), 7, 1);
        explosionCImage = new AnimatedImage(loadImage("/gam_expl_c.png"), 7, 1);
        exhaustImage = new AnimatedImage(loadImage("/gam_exhaust.png"), 4, 1);
        if(  !(exhaustImage.getImage().isLoaded()) ) {
            exhaustImage = null;
        }
        victoryImage = new AnimatedImage(loadImage("/gam_victory.png"), 2, 1);

        itemBarImage = new AnimatedImage(loadImage("/gam_itbl.png"), 1, 1);
        // The anchor point sits 2 pixels past the bar's right edge, at its bottom edge.
        itemBarImage.setAnchor(itemBarImage.getWidth() + 2, itemBarImage.getHeight());
        System.gc();
        Log.log(100,"Resources", "loadCommonGameResources()");
    }

    public static void releaseCommonGameResources() {

        if (gameIcons != null) {
            gameIcons.release();
        }
        gameIcons = null;

        if (progressImage != null) {
            progressImage.release();
        }
        progressImage = null;

        if (ballImage != null) {
            ballImage.release();
        }
        ballImage = null;

        if (tankTopImage != null) {
            tankTopImage.release();
        }
        tankTopImage = null;

        if (tankBottomImage != null) {
            tankBottomImage.release();
        }
        tankBottomImage = null;

        if (tankEngineImage != null) {
            tankEngineImage.release();
        }
        tankEngineImage = null;

        if (explosionEImage != null) {
            explosionEImage.release();
        }
        explosionEImage = null;
        if (explosionEpImage != null) {
            explosionEpImage.release();
        }
        if (explosionWImage != null) {
            explosionWImage.release();
        }
        if (explosionCImage != null) {
            explosionCImage.release();
        }
        // The chained assignment sets all three explosion fields to null at once.
        explosionWImage =
        explosionCImage =
        explosionEpImage = null;

        if (exhaustImage != null) {
            exhaustImage.release();
        }
        exhaustImage = null;
        if (victoryImage != null) {
            victoryImage.release();
        }
        victoryImage = null;

        if (itemBarImage != null) {
            itemBarImage.release();
        }
        itemBarImage = null;

        System.gc();
    }

    public static void loadGameSetResources2() {
        // Any previous set is released first, so only one strip image is held at a time. The path
        // is "/s" + set number + "lrb.png".
        Log.logStart(100,"Resources", "loadGameSetResources()");

            releaseGameSetResources2();
            int index = gameSet;
            String fileName = "lrb.png";
            if(fileName.startsWith("lrb.png")) {
                // Set 2 reuses set 1's strip. For example, gameSet 2 gives /s1lrb.png, while
                // gameSet 3 gives /s3lrb.png.
                if(index==2)
                    index = 1;
            }

            buff.setLength(0);
            buff.append("/");
            buff.append("s");
            buff.append(index);
            buff.append(fileName);

            gameSetImage = loadImage(buff.toString());
            // The tile size is the whole image's size, giving a layer of 10 columns by 1 row.
            gameSetTiles = new TileLayer(10, 1, gameSetImage,
                    gameSetImage.getWidth(),
                    gameSetImage.getHeight());
            // Puts tile index 1 into all 10 cells of the single row.
            gameSetTiles.fillRegion(0, 0, 10, 1, 1);

            System.gc();
        Log.log(100,"Resources", "loadGameSetResources()");
    }

    public static void releaseGameSetResources2() {
        // The tile layer reference is dropped before its image is released.
        Log.logStart(100,"Resources", "releaseGameSetResources()");

        gameSetTiles = null;
        if (gameSetImage != null) {
            gameSetImage.release();
        }
        gameSetImage = null;

        System.gc();
        Log.log(100,"Resources", "releaseGameSetResources()");
    }

    public static void drawLeftBar(Graphics2 g, int frame) {


        final int height = functionIcons.getHeight();

        final int startY = screenH - height;

        g.setClip(0, 0, screenW, screenH);
        functionIcons.setFrame(frame);
        functionIcons.setPosition(0, startY);
        functionIcons.paint(g);
    }

    public static boolean pressedLeftButton(int x, int y) {
        // Hit test for the left icon. It returns true when y is at least screenH minus the icon
        // height and x is between 0 and the icon width, both ends included. For example, with a
        // 40-pixel icon on a 320-pixel-high screen, y must be 280 or more. Each call prints to
        // standard output.
        System.out.println("pressedLeftButton?");

        final int width = functionIcons.getWidth();
        final int height = functionIcons.getHeight();

        final int startX = 0;
        final int startY = screenH - height;
        if (y < startY) {
            return false;
        }
        if (x < startX) {
            return false;
        }
        if (x > startX + width) {
            return false;
        }
        System.out.println("YES");
        return true;
    }

    public static void drawRightBar(Graphics2 g, int frame) {

        final int width = functionIcons.getWidth();
        final int height = functionIcons.getHeight();

        final int startX = screenW - width;
        final int startY = screenH - height;

        g.setClip(0, 0, screenW, screenH);
        functionIcons.setFrame(frame);
        functionIcons.setPosition(startX, startY);
        functionIcons.paint(g);
    }

    public static boolean pressedRightButton(int x, int y) {
        // Returns true when y lies from startY to startY plus the icon height and x is at least
        // screenW minus the icon width. Each call prints to standard output.
        System.out.println("pressedRightButton?");

        final int width = functionIcons.getWidth();
        final int height = functionIcons.getHeight();

        final int startX = screenW - width;
        final int startY = screenH - height;
        if (y < startY) {
            return false;
        }
        if (y > startY + height) {
            return false;
        }
        if (x < startX) {
            return false;
        }
        System.out.println("YES");
        return true;
    }


    /**
     * drawPanel writes panelTop and panelHeight. drawText writes contentHeight. scrollOffset is
     * added to drawText's starting y, so a negative value moves the text up.
     */
    public static int panelTop;
    public static int panelHeight;
    public static int contentHeight = 0;
    public static int scrollOffset = 0;

    /**
     * Vector of String lines, replaced by wrapText and read by the three text routines.
     */
    private static Vector textLines = new Vector();

    public static void wrapText(String text, int offset) {
        // The whole list is replaced, not appended to; offset is passed straight to
        // ScreenManager.wrapText.
        textLines = ScreenManager.wrapText(text, offset);
    }


    public static void drawTextLines(Graphics2 g, int yOffset) {
        // Centres the block on screen with one blank line of padding above and below, and centres
        // each line on its own width; '#' codes are not read here. For example, 3 lines with font
        // height 10 on a 320-pixel-high screen give height 50, startPositionY 135 + yOffset, and a
        // first line at 145 + yOffset.
        int width, fontHeight = ScreenManager.getFontHeight();

        final int totalLines = textLines.size();
        String line;
        int height = fontHeight * (totalLines + 2);
        int startPositionY = (screenH - height) / 2 + yOffset;
        int startY = startPositionY + (height - totalLines * fontHeight) / 2;

        for (int i = 0; i < totalLines; i++) {
            line = (String) textLines.elementAt(i);
            width = ScreenManager.getStringWidth(line);
            final int startX = (screenW - width) / 2;
            ScreenManager.drawString(g, startX, startY, line);
            startY += fontHeight;
        }
    }

    public static int arrowUpY;
    public static int arrowDownY;
    public static int arrowX;


    public static void drawPanel(Graphics2 g, int iHeight, boolean fullHeight, boolean drawSelectors, boolean drawUpArrow, boolean drawDownArrow, boolean drawPipes, boolean drawTitle) {
        // The panel is iHeight tall and centred on screen. tableImage frame 0 forms the top, frame
        // 1 is repeated for the middle and frame 2 forms the bottom. The panel's top and height
        // are kept for drawText and the clip.
        final int width = tableImage.getWidth();
        final int height = tableImage.getHeight();
        final int startImageHeight = height / 2;

        final int startX = (screenW - width) / 2;
        final int startY = (screenH - iHeight) / 2;
        panelTop = startY;
        panelHeight = iHeight;

        // A panel shorter than two frames has no room for a middle section. The top frame is
        // clipped to the upper half, the bottom frame is aligned to the lower half, and the method
        // returns without pipes, title, selectors or arrows. For example, with 40-pixel frames and
        // iHeight 60, each half is 30 pixels.
        if (iHeight < height * 2) {
            int h2 = iHeight / 2;
            g.save();

            g.setClip(0, startY, screenW, h2);
            tableImage.setFrame(0);
            tableImage.setPosition(startX, startY);
            tableImage.paint(g);

            g.setClip(0, startY + h2, screenW, h2);
            tableImage.setFrame(2);
            // Aligns the bottom frame so that its bottom edge lands at startY + 2*h2, which is one
            // pixel short of iHeight when iHeight is odd.
            tableImage.setPosition(startX, startY + h2 + h2 - tableImage.getHeight());
            tableImage.paint(g);

            g.restore();
            g.setClip(0, panelTop, screenW, iHeight);


            return;
        }


        final int pipesWidth = pipesImage.getWidth();
        final int pipesHeight = pipesImage.getHeight();


        final int pipesX = (screenW - pipesWidth) / 2;
        final int pipesY = startY - pipesHeight / 2;

        final int titleWidth = titleImage.getWidth();
        final int titleHeight = titleImage.getHeight();
        final int titleX = (screenW - titleWidth) / 2;
        final int titleY = pipesY - titleHeight / 2;


        // middleHeight is what remains between the top and bottom frames.
        int middleHeight = iHeight - height - height;
        int startY2;
        if (!(fullHeight) && drawPipes) {
            pipesImage.setFrame(0);
            pipesImage.setPosition(pipesX, pipesY);
            pipesImage.setFlipped(false);
            pipesImage.paint(g);
        }

        tableImage.setFrame(0);
        tableImage.setPosition(startX, startY);
        tableImage.paint(g);


        startY2 = startY + height;
        // times rounds up and mod is the overshoot. For example, with middleHeight 100 and a frame
        // height of 40, times becomes 3 and mod 20. startY2 then ends at startY + 40 + 100, so the
        // bottom frame sits flush with the panel's bottom edge.
        int times = middleHeight / height;

        int mod = 0;
        if (height * times < middleHeight) {
            times++;
            mod = height * times - middleHeight;
        }

        g.save();
        // The clip stops the last, partly needed middle frame from spilling into the bottom frame.
        g.setClip(startX, startY2, width, middleHeight);
        for (int i = 0; i < times; i++) {
            tableImage.setFrame(1);
            tableImage.setPosition(startX, startY2);
            tableImage.paint(g);
            startY2 += height;
        }
        startY2 -= mod;

        g.restore();
        if (!(fullHeight) && drawPipes) {
            // startY2 + height is the panel's bottom edge, so the flipped pipes are centred on it,
            // just as the upper pipes are centred on the top edge.
            pipesImage.setPosition(pipesX, startY2 + height - pipesHeight / 2);
            pipesImage.setFlipped(true);
            pipesImage.paint(g);
        }


        tableImage.setFrame(2);
        tableImage.setPosition(startX, startY2 + height - tableImage.getHeight());
        tableImage.paint(g);


        // Title, selectors and arrows are drawn only when fullHeight is false.
        if (!(fullHeight)) {
            if (drawTitle) {
                titleImage.drawAt(g, titleX, titleY);
            }

            if (drawSelectors) {
                final int selectorWidth = selectorImage.getWidth();
                final int selectorHalfWidth = selectorWidth / 2;
                final int selectorHeight = selectorImage.getHeight();
                // The selectors are centred on the screen's height rather than the panel's. The
                // left one is inset half a selector width from the panel's left edge, and the
                // mirrored copy is inset by the same amount from the right edge.
                final int selectorY = (screenH - selectorHeight) / 2;

                selectorImage.setMirrored(false);
                selectorImage.setPosition(startX + selectorHalfWidth, selectorY);
                selectorImage.paint(g);

                selectorImage.setMirrored(true);
                selectorImage.setPosition(startX + width - selectorWidth - selectorHalfWidth, selectorY);
                selectorImage.paint(g);
            }


            if (drawUpArrow || drawDownArrow) {
                final int arrowWidth = arrowsImage.getWidth();
                final int arrowHeight = arrowsImage.getHeight();

                // Arrow positions are kept in static fields: up is a quarter frame height below
                // the panel top, down is the same distance above the panel bottom.
                arrowUpY = panelTop + height / 4;
                arrowDownY = panelTop + iHeight - arrowHeight - height / 4;


                arrowX = (screenW - arrowWidth) / 2;
                if (drawUpArrow) {
                    arrowsImage.setFrame(0);
                    arrowsImage.setPosition(arrowX, arrowUpY);
                    arrowsImage.paint(g);
                }

                if (drawDownArrow) {
                    arrowsImage.setFrame(1);
                    arrowsImage.setPosition(arrowX, arrowDownY);
                    arrowsImage.paint(g);
                }
            }


        }

        // Leaves the clip at the panel minus a quarter frame height at the top and at the bottom,
        // so text drawn next stays inside the frame. The short-panel path instead leaves the whole
        // panel as the clip.
        g.setClip(0, startY + startImageHeight / 2, screenW, iHeight - startImageHeight);
    }

    public static void tileImage(Graphics2 g, Image image, int startX, int startY, int width, int height) {
        // Repeats the image over the rectangle, intersected with the current clip and restored
        // afterwards. For example, width 100 with a 32-pixel image draws columns at offsets 0, 32,
        // 64 and 96, and the clip cuts the last one. A zero width or height draws nothing.
        g.save();
        g.clipRect(startX, startY, width, height);

        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        for (int iWidth = 0; iWidth < width; iWidth += imageWidth) {
            for (int iHeight = 0; iHeight < height; iHeight += imageHeight) {
                image.drawAt(g, startX + iWidth, startY + iHeight);
            }
        }

        g.restore();
    }

    public static void drawText(Graphics2 g, boolean center) {

        int fontHeight = ScreenManager.getFontHeight();
        final int len = textLines.size();
        String line;
        int startX = screenW / 10;


        int startY = panelTop + arrowsImage.getHeight() + tableImage.getHeight() / 4 + scrollOffset;

        // The left-aligned x is inset a quarter frame height from the panel's left edge. For
        // example, with screenW 240 and a 200 by 40 table, the panel starts at 20 and the text at
        // 30.
        int startX2 = (screenW - (tableImage.getWidth() - tableImage.getHeight() / 2)) / 2;
        int lineDis;


        // startY is advanced by half a font height and every row is drawn at startY - lineDis, so
        // the first row's top lands on the computed start.
        lineDis = ScreenManager.getFontHeight() / 2;
        startY = startY + fontHeight / 2;

        // The vertical range of the current clip, used to skip rows that would not show.
        int clipStart = g.getClip().getClipY();
        int clipEnd = clipStart + g.getClip().getClipHeight();

        // height still taken by the last touch icon, lines next to it keep their x
        int off = 0;

        for (int i = 0; i < len; i++) {
            line = (String) textLines.elementAt(i);
            int width = ScreenManager.getStringWidth(line);

            /* centrování */
            if (off <= 0) {
                if (center) {
                    startX = (screenW - width) / 2;
                } else {
                    startX = startX2;
                }
            }

            // Reset for every line, because an icon code makes that line as tall as the icon.
            fontHeight = ScreenManager.getFontHeight();
            // After the '#', the codes are tested in order on the part not yet stripped, and the
            // last matching code decides the icon. CS, ES, CL and AS choose shotsImage frames 0,
            // 3, 1 and 2 and set the row height to the icon's. Touch codes count only when
            // touchControls is set, and the keypad codes follow them.
            if (line.startsWith("#")) {
                AnimatedImage img = null;


                line = line.substring(1);
                // A new icon line first skips whatever height the previous touch icon still
                // covers, so the two icons never overlap.
                if (off > 0) {
                    startY += off;
                    off = 0;
                }

                if (line.startsWith("CS")) {
                    img = shotsImage;
                    img.setFrame(0);
                    fontHeight = img.getHeight();
                    line = line.substring(2);
                } else if (line.startsWith("ES")) {
                    img = shotsImage;
                    img.setFrame(3);
                    fontHeight = img.getHeight();
                    line = line.substring(2);
                } else if (line.startsWith("CL")) {
                    img = shotsImage;
                    img.setFrame(1);
                    fontHeight = img.getHeight();
                    line = line.substring(2);
                } else if (line.startsWith("AS")) {
                    img = shotsImage;
                    img.setFrame(2);
                    fontHeight = img.getHeight();
                    line = line.substring(2);
                }

                if (MyApplication.touchControls) {
                    //navigation
                    if (line.startsWith("LA")) {
                        img = touchNaviImage;
                        img.setMirrored(false);
                        // Touch icons set off to their height instead of the row height. For
                        // example, with a 48-pixel icon and a 16-pixel font, off drops to 32 and
                        // then 16 and 0 over the following rows. The next two lines keep the x
                        // beside the icon, and the third is aligned again.
                        off = img.getHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("RA")) {
                        img = touchNaviImage;
                        img.setMirrored(true);
                        off = img.getHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TU")) {
                        img = touchButtons;
                        img.setFrame(0);
                        off = img.getHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TF")) {
                        img = touchButtons;
                        img.setFrame(4);
                        off = img.getHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TD")) {
                        img = touchButtons;
                        img.setFrame(2);
                        off = img.getHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("BACK")) {
                        img = functionIcons;
                        img.setFrame(2);
                        off = img.getHeight();
                        line = line.substring(4);
                    }
                    if (line.startsWith("ZOOM")) {
                        img = functionIcons;
                        img.setFrame(5);
                        off = img.getHeight();
                        line = line.substring(4);
                    }
                    if (line.startsWith("PORT")) {
                        img = functionIcons;
                        img.setFrame(6);
                        off = img.getHeight();
                        line = line.substring(4);
                    }


                }

                if (line.startsWith("1")) {
                    img = instrButtons;
                    img.setFrame(1);
                    line = line.substring(1);
                }

                if (line.startsWith("3")) {
                    img = instrButtons;
                    img.setFrame(3);
                    line = line.substring(1);
                }

                if (line.startsWith("5")) {
                    img = instrButtons;
                    img.setFrame(5);
                    line = line.substring(1);
                }

                if (line.startsWith("7")) {
                    img = instrButtons;
                    img.setFrame(7);
                    line = line.substring(1);
                }

                if (line.startsWith("*")) {
                    img = instrButtons;
                    img.setFrame(10);
                    line = line.substring(1);
                }

                if (line.startsWith("#")) {
                    img = instrButtons;
                    img.setFrame(11);
                    line = line.substring(1);
                }

                if (line.startsWith("l")) {
                    img = instrButtons;
                    img.setFrame(12);
                    line = line.substring(1);
                }
                if (line.startsWith("r")) {
                    img = instrButtons;
                    img.setFrame(13);
                    line = line.substring(1);
                }
                if (line.startsWith("d")) {
                    img = instrButtons;
                    img.setFrame(14);
                    line = line.substring(1);
                }
                if (line.startsWith("u")) {
                    img = instrButtons;
                    img.setFrame(15);
                    line = line.substring(1);
                }

                // width was measured on the line before its codes were stripped.
                if (center) {
                    startX = (screenW - width) / 2;
                } else {
                    startX = startX2;
                }
                // A row spans from startY - lineDis to fontHeight below that, and it is painted
                // only if that span meets the clip range.
                if (startY - lineDis + fontHeight >= clipStart && startY - lineDis < clipEnd) {
                    if (img != null) {
                        img.setPosition(startX, startY - lineDis);
                        img.paint(g);

                        // The text on an icon line starts just right of the icon.
                        startX += img.getWidth();
                    }
                }
            }

            if (startY - lineDis + fontHeight >= clipStart && startY - lineDis < clipEnd) {
                ScreenManager.drawString(g, startX, startY - lineDis, line);
            }

            startY += fontHeight;

            // Each row drawn uses up its height from the space a touch icon still covers.
            if (off > 0) {
                off -= fontHeight;
            }
        }


        // scrollOffset and the starting offsets are removed again, so the value does not change
        // with scrolling. One more font height plus lineDis is included as space below the last
        // row.
        contentHeight = (startY + fontHeight + lineDis) - scrollOffset - panelTop - arrowsImage.getHeight() - tableImage.getHeight() / 4;
    }

    public static int calculateTextHeight() {
        // Adds up the per-line heights without drawing anything. The result is the sum plus half
        // the last row's height: for example, 3 plain lines with font 12 give 36 + 6 = 42, and an
        // empty list gives half the font height. The codes tested here are lowercase or single
        // characters, unlike the uppercase codes drawText strips.
        int fontHeight = ScreenManager.getFontHeight();
        int len = textLines.size();
        String line;
        int startY = 0;

        for (int i = 0; i < len; i++) {
            line = (String) textLines.elementAt(i);

            fontHeight = ScreenManager.getFontHeight();
            if (line.startsWith("#")) {
                // img defaults to instrButtons so the keypad branch can set frames on it. Every
                // setFrame here changes the current frame of a shared sprite, and drawText sets
                // the frame again before it paints.
                AnimatedImage img = instrButtons;
                if (line.startsWith("#cs")) {
                    img = shotsImage;
                    img.setFrame(0);
                    fontHeight = img.getHeight();
                } else if (line.startsWith("#es")) {
                    img = shotsImage;
                    img.setFrame(3);
                    fontHeight = img.getHeight();
                } else if (line.startsWith("#cl")) {
                    img = shotsImage;
                    img.setFrame(1);
                    fontHeight = img.getHeight();
                } else if (line.startsWith("#as")) {
                    img = shotsImage;
                    img.setFrame(2);
                    fontHeight = img.getHeight();
                } else {

                    if (MyApplication.touchControls) {
                        //navigation
                        if (line.startsWith("#l")) {
                            img = touchNaviImage;
                            img.setMirrored(false);
                            fontHeight = img.getHeight();
                            // Only #l adds an extra half icon height on top of the icon's own
                            // height.
                            startY += fontHeight / 2;
                        }
                        if (line.startsWith("#r")) {
                            img = touchNaviImage;
                            img.setMirrored(true);
                            fontHeight = img.getHeight();
                        }
                        if (line.startsWith("#1")) {
                            img = touchButtons;
                            img.setFrame(0);
                            fontHeight = img.getHeight();
                        }
                        if (line.startsWith("#5")) {
                            img = touchButtons;
                            img.setFrame(4);
                            fontHeight = img.getHeight();
                        }
                        if (line.startsWith("#7")) {
                            img = touchButtons;
                            img.setFrame(2);
                            fontHeight = img.getHeight();
                        }

                        if (line.startsWith("#*")) {
                            img = functionIcons;
                            img.setFrame(2);
                            fontHeight = img.getHeight();
                        }
                        if (line.startsWith("##")) {
                            img = functionIcons;
                            img.setFrame(5);
                            fontHeight = img.getHeight();
                        }

                    } else {
                        // Without touch controls only frames are chosen, and the row keeps the
                        // font height.
                        if (line.startsWith("#1")) {
                            img.setFrame(1);
                        }

                        if (line.startsWith("#3")) {
                            img.setFrame(3);
                        }

                        if (line.startsWith("#5")) {
                            img.setFrame(5);
                        }

                        if (line.startsWith("#7")) {
                            img.setFrame(7);
                        }

                        if (line.startsWith("#*")) {
                            img.setFrame(10);
                        }

                        if (line.startsWith("##")) {
                            img.setFrame(11);
                        }

                        if (line.startsWith("#u")) {
                            img.setFrame(12);
                        }
                        if (line.startsWith("#d")) {
                            img.setFrame(13);
                        }
                        if (line.startsWith("#l")) {
                            img.setFrame(14);
                        }
                        if (line.startsWith("#r")) {
                            img.setFrame(15);
                        }

                        if (line.startsWith("#q")) {
                            img.setFrame(16);
                        }
                        if (line.startsWith("#p")) {
                            img.setFrame(17);
                        }
                    }

                }


            }

            startY += fontHeight;

        }

        // Adds half of the last row's height as bottom padding.
        final int height = startY + fontHeight / 2;
        return height;
    }

}
