/*
 * Static store of all images and screen metrics, loaded and released in groups per phase: initial
 * menu graphics, splash, menu, common game sprites, and a skin-dependent scenery set with its
 * decor images. Every release method calls release on the loaded images, nulls the fields and
 * requests garbage collection, so a null field means its group is not in memory.
 * calculateResolutionVars must run before the layout helpers, which read screenW, screenH and the
 * scales. drawPanel draws the table, records panelY and leaves a clip that drawText reads; setText
 * must come before drawText, drawCenteredText or getTextHeight.
 */
package sk.minotra.angrysoldiers;

import simple.core.GameCanvas2;
import simple.debug.Log;
import app.screen.Painter;
import app.screen.Image;
import app.sprite.AnimatedImage;
import app.sprite.TileLayer;
import java.util.Vector;

public final class Resources {
    public static AnimatedImage actionIcons = null;
    /**
     * arrowTopY, arrowBottomY and arrowX hold the positions of the last arrows drawPanel placed,
     * and they keep their old values when no arrow is drawn.
     */
    public static int arrowBottomY = 0;
    public static AnimatedImage arrowIcons = null;
    public static int arrowTopY = 0;
    public static AnimatedImage ballImg = null;
    public static AnimatedImage checkIcons = null;
    public static int arrowX = 0;
    public static AnimatedImage exhaustImg = null;
    public static AnimatedImage explosionCImg = null;
    public static AnimatedImage explosionEImg = null;
    public static AnimatedImage explosionEpImg = null;
    public static AnimatedImage explosionWImg = null;
    public static AnimatedImage gameIcons = null;
    public static Image ditherImg = null;
    /**
     * Cleared at the start of loadInitialResources.
     */
    public static boolean resourcesReady = false;
    /**
     * The three scenery images and their tile layers are replaced together by loadGameSetResources
     * and dropped together by releaseGameSetResources.
     */
    static Image setBaseImg = null;
    static TileLayer setBaseTiles = null;
    private static Image setMidImg = null;
    static TileLayer setMidTiles = null;
    private static Image setTopImg = null;
    static TileLayer setTopTiles = null;
    public static AnimatedImage functionIcons = null;
    public static Image lockImg = null;
    public static AnimatedImage instrButtons = null;
    public static AnimatedImage itemTableImg = null;
    public static AnimatedImage langIcons = null;
    public static AnimatedImage levelIcons = null;
    public static Image logoImg = null;
    public static AnimatedImage menuIcons = null;
    // Index 0 of both decor vectors is an empty placeholder
    private static Vector middleDecors = new Vector();
    private static Vector topDecors = new Vector();
    /**
     * Set by calculateResolutionVars from the engine's screen size and zero until that first runs,
     * which handleEvent checks before recalculating on a resize.
     */
    public static int screenW = 0;
    public static int halfScreenW = 0;
    public static int screenH = 0;
    /**
     * Fixed-point scale against the 320-pixel-wide reference; calculateResolutionVars sets both
     * scales.
     */
    public static int scaleW = 0;
    private static Image spareImage = null;
    public static Image splashImg = null;
    public static Image soundsImg = null;
    private static Image titleImg = null;
    public static AnimatedImage touchButtons = null;
    public static AnimatedImage touchNaviIcons = null;
    public static AnimatedImage progressIcons = null;
    public static AnimatedImage tableImg = null;
    public static AnimatedImage tank50Img = null;
    public static AnimatedImage tankBtmImg = null;
    public static AnimatedImage tankEngineImg = null;
    public static AnimatedImage tankImg = null;
    public static AnimatedImage tankTopImg = null;
    public static Image strImg = null;
    public static Image tileImg = null;
    /**
     * Scratch buffer shared by loadImage and buildImagePath, so its contents are valid only until
     * the next call into either one.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public static int scaleH = 0;
    /**
     * Skin number that buildImagePath puts into every scenery and decor path.
     */
    public static int skinIndex = 1;
    public static int sceneIndex = 1;
    /**
     * Reuses the shared textBuffer. Its contents are not preserved across calls.
     */
    private static Image loadImage(String name) {
        textBuffer.setLength(0);
        textBuffer.append(name);
        // The Image is created even when the file is missing; callers that treat a file as
        // optional test isLoaded afterwards.
        return new Image(textBuffer.toString());
    }

    public static void loadInitialResources() {
        Log.begin(100, "Resources", "loadInitialResources()");
        // Screen size and scales must be known before any layout uses them.
        calculateResolutionVars();
        // Marked not ready before any of the initial images are loaded.
        resourcesReady = false;
        strImg = loadImage("/mnu_str.png");
        // The two counts give the frame grid: the functionIcons frames used in this class are 2, 5
        // and 6, and tableImg's three rows are its top, middle and bottom frames.
        functionIcons = new AnimatedImage(loadImage("/mnu_fnicns.png"), 8, 1);
        arrowIcons = new AnimatedImage(loadImage("/mnu_arrows.png"), 2, 1);
        selectorImg = new AnimatedImage(loadImage("/mnu_selector.png"), 1, 1);
        tableImg = new AnimatedImage(loadImage("/mnu_table.png"), 1, 3);
        pipesImg = new AnimatedImage(loadImage("/mnu_pipes.png"), 1, 1);
        titleImg = loadImage("/mnu_title.png");
        tileImg = loadImage("/mnu_tile.png");
        langIcons = new AnimatedImage(loadImage("/mnu_langs.png"), 12, 1);
        instrButtons = new AnimatedImage(loadImage("/mnu_instr_btns.png"), 16, 1);
        touchButtons = new AnimatedImage(loadImage("/mnu_touch_btns.png"), 6, 1);
        touchNaviIcons = new AnimatedImage(loadImage("/mnu_touch_navi.png"), 1, 1);
        shotIcons = new AnimatedImage(loadImage("/mnu_shots.png"), 4, 1);
        optionIcons = new AnimatedImage(loadImage("/mnu_icnso.png"), 4, 1);
        checkIcons = new AnimatedImage(loadImage("/mnu_check.png"), 2, 1);
        Log.end(100, "Resources", "loadInitialResources()");
    }

    public static void calculateResolutionVars() {
        Log.begin(100, "Resources", "calculateResolutionVars()");
        // The size is read from the engine's screen on every call, so calling this after a resize
        // updates every derived value.
        screenW = MyApplication.getInstance().getScreen().getScreenWidth();
        screenH = MyApplication.getInstance().getScreen().getScreenHeight();
        
        halfScreenW = screenW / 2;
        // The reference layout is 320 wide by 480 high.
        scaleW = FixedPoint.toFixed(screenW) / 320;
        scaleH = FixedPoint.toFixed(screenH) / 480;
        // In landscape, the width scale is taken from the screen height, so it follows the shorter
        // side against the 320-pixel reference.
        if (screenW > screenH) {
            // For a 480 by 320 landscape screen, scaleW becomes toFixed(320) / 320 instead of
            // toFixed(480) / 320, while scaleH is toFixed(320) / 480.
            scaleW = FixedPoint.toFixed(screenH) / 320;
        }
        Log.info(100, "Resources", "iScreenW: " + screenW);
        Log.info(100, "Resources", "iScreenH: " + screenH);
        Log.end(100, "Resources", "calculateResolutionVars()");
    }

    public static void loadSplashResources() {
        Log.begin(100, "Resources", "loadSplashResources()");
        // These three images are opened by path directly, without going through textBuffer.
        logoImg = new Image("/mnu_logo.png");
        splashImg = new Image("/mnu_splash.png");
        soundsImg = new Image("/mnu_sounds.png");
        Log.end(100, "Resources", "loadSplashResources()");
    }

    public static void releaseSplashResources() {
        Log.begin(100, "Resources", "releaseSplashResources()");
        if (logoImg != null) {
            // Each release is guarded by a null check and the field is nulled afterwards, so
            // releasing twice, or before loading, skips the call.
            logoImg.release();
        }
        logoImg = null;
        if (splashImg != null) {
            splashImg.release();
        }
        splashImg = null;
        spareImage = null;
        if (soundsImg != null) {
            soundsImg.release();
        }
        soundsImg = null;
        // langIcons is loaded with the initial resources but is released here together with the
        // splash images.
        if (langIcons != null) {
            langIcons.release();
        }
        langIcons = null;
        // Collection is requested after the references are dropped, so the freed images can be
        // collected before the next group loads.
        System.gc();
        Log.end(100, "Resources", "releaseSplashResources()");
    }

    public static void loadMenuResources() {
        Log.begin(100, "Resources", "loadMenuResources()");
        menuIcons = new AnimatedImage(loadImage("/mnu_icns.png"), 10, 1);
        actionIcons = new AnimatedImage(loadImage("/mnu_acts.png"), 3, 1);
        levelIcons = new AnimatedImage(loadImage("/mnu_levels.png"), 3, 1);
        lockImg = loadImage("/mnu_lock.png");
        ditherImg = loadImage("/mnu_dither.png");
        Log.end(100, "Resources", "loadMenuResources()");
    }

    public static void releaseMenuResources() {
        Log.begin(100, "Resources", "releaseMenuResources()");
        if (menuIcons != null) {
            menuIcons.release();
        }
        menuIcons = null;
        if (actionIcons != null) {
            actionIcons.release();
        }
        actionIcons = null;
        if (levelIcons != null) {
            levelIcons.release();
        }
        levelIcons = null;
        if (lockImg != null) {
            lockImg.release();
        }
        lockImg = null;
        if (ditherImg != null) {
            ditherImg.release();
        }
        ditherImg = null;
        System.gc();
        Log.end(100, "Resources", "releaseMenuResources()");
    }

    private static String buildImagePath(String aName) {
        int iSkin = skinIndex;
        // Skin 2 uses the base layer of skin 1
        if (aName.startsWith("lrb.png") && iSkin == 2) {
            iSkin = 1;
        }
        // This shares textBuffer with loadImage. The result is copied out by toString before
        // loadImage clears the buffer again.
        textBuffer.setLength(0);
        textBuffer.append("/");
        textBuffer.append("s");
        textBuffer.append(iSkin);
        textBuffer.append(aName);
        // For skinIndex 1 and "dcm3.png" the result is "/s1dcm3.png".
        return textBuffer.toString();
    }

    public static void loadCommonGameResources() {
        Log.begin(100, "Resources", "loadCommonGameResources()");
        gameIcons = new AnimatedImage(loadImage("/gam_icns.png"), 10, 1);
        progressIcons = new AnimatedImage(loadImage("/gam_prgrs.png"), 3, 1);
        ballImg = new AnimatedImage(loadImage("/ball.png"), 12, 1);
        // Anchored at the centre, so positions given for the ball are its midpoint.
        ballImg.setAnchor(ballImg.getFrameWidth() / 2, ballImg.getFrameHeight() / 2);
        tankImg = new AnimatedImage(loadImage("/gam_tank.png"), 1, 1);
        // Without a single tank image the tank is assembled from parts
        if (!tankImg.getImage().isLoaded()) {
            tankImg = null;
            tankTopImg = new AnimatedImage(loadImage("/gam_tank_top.png"), 3, 1);
            tankBtmImg = new AnimatedImage(loadImage("/gam_tank_btm.png"), 3, 1);
            tankEngineImg = new AnimatedImage(loadImage("/gam_tank_engine.png"), 3, 1);
        }
        tank50Img = new AnimatedImage(loadImage("/gam_tank50.png"), 1, 1);
        // Optional image. The field is null when the file is absent, so users must check for null.
        if (!tank50Img.getImage().isLoaded()) {
            tank50Img = null;
        }
        explosionEImg = new AnimatedImage(loadImage("/gam_expl_e.png"), 7, 1);
        explosionEpImg = new AnimatedImage(loadImage("/gam_expl_ep.png"), 7, 1);
        explosionWImg = new AnimatedImage(loadImage("/gam_expl_w.png"), 7, 1);
        explosionCImg = new AnimatedImage(loadImage("/gam_expl_c.png"), 7, 1);
        exhaustImg = new AnimatedImage(loadImage("/gam_exhaust.png"), 4, 1);
        // Follows the same optional pattern as tank50Img: the field is null when the file is
        // absent.
        if (!exhaustImg.getImage().isLoaded()) {
            exhaustImg = null;
        }
        victoryImg = new AnimatedImage(loadImage("/gam_victory.png"), 2, 1);
        itemTableImg = new AnimatedImage(loadImage("/gam_itbl.png"), 1, 1);
        // Anchored two pixels past the right edge and at the bottom, so the position given is the
        // table's lower-right corner.
        itemTableImg.setAnchor(itemTableImg.getFrameWidth() + 2, itemTableImg.getFrameHeight());
        System.gc();
        Log.end(100, "Resources", "loadCommonGameResources()");
    }

    public static void releaseCommonGameResources() {
        if (gameIcons != null) {
            gameIcons.release();
        }
        gameIcons = null;
        if (progressIcons != null) {
            progressIcons.release();
        }
        progressIcons = null;
        if (ballImg != null) {
            ballImg.release();
        }
        ballImg = null;
        // The tank parts exist only when the single tank image was missing, so these fields may
        // already be null.
        if (tankTopImg != null) {
            tankTopImg.release();
        }
        tankTopImg = null;
        if (tankBtmImg != null) {
            tankBtmImg.release();
        }
        tankBtmImg = null;
        if (tankEngineImg != null) {
            tankEngineImg.release();
        }
        tankEngineImg = null;
        if (explosionEImg != null) {
            explosionEImg.release();
        }
        explosionEImg = null;
        if (explosionEpImg != null) {
            explosionEpImg.release();
        }
        if (explosionWImg != null) {
            explosionWImg.release();
        }
        if (explosionCImg != null) {
            explosionCImg.release();
        }
        explosionEpImg = null;
        explosionWImg = null;
        explosionCImg = null;
        if (exhaustImg != null) {
            exhaustImg.release();
        }
        exhaustImg = null;
        if (victoryImg != null) {
            victoryImg.release();
        }
        victoryImg = null;
        if (itemTableImg != null) {
            itemTableImg.release();
        }
        itemTableImg = null;
        System.gc();
    }

    public static void loadGameSetResources() {
        Log.begin(100, "Resources", "loadGameSetResources()");
        // Releases the previous set first, so switching skins does not keep two sets in memory.
        releaseGameSetResources();
        // buildImagePath has already returned a separate String, so loadImage reusing textBuffer
        // does not disturb the path.
        setBaseImg = loadImage(buildImagePath("lrb.png"));
        // Each cell is the size of the whole image, and all ten cells show tile 1, so the layer
        // repeats the image ten times side by side.
        setBaseTiles = new TileLayer(10, 1, setBaseImg, setBaseImg.getWidth(), setBaseImg.getHeight());
        int i = 0 ;
        
        setBaseTiles.fillCells(0, 0, 10, 1, 1);
        setMidImg = loadImage(buildImagePath("lrm.png"));
        setTopImg = loadImage(buildImagePath("lrt.png"));
        // The middle and top layers repeat their images ten times, just like the base layer.
        setMidTiles = new TileLayer(10, 1, setMidImg, setMidImg.getWidth(), setMidImg.getHeight());
        setMidTiles.fillCells(0, 0, 10, 1, 1);
        setTopTiles = new TileLayer(10, 1, setTopImg, setTopImg.getWidth(), setTopImg.getHeight());
        setTopTiles.fillCells(0, 0, 10, 1, 1);
        Log.begin(100, "Resources", "loadSetDecors()");
        // Slot 0 is refilled with null on every load to keep the placeholder in place.
        middleDecors.removeAllElements();
        middleDecors.addElement(null);
        // Only decors that actually loaded are appended, so a position in the vector need not
        // equal the file number. For example, if dcm2 is missing, dcm3 ends up at index 2. Callers
        // look decors up by name through getDecorImg, not by position.
        for (i = 1; i <= 10; i++) {
            // loadSetDecor always returns an Image; the isLoaded test keeps absent files out of
            // the vector.
            Image iDec = loadSetDecor("m", i);
            if (iDec.isLoaded()) {
                middleDecors.addElement(iDec);
            }
        }
        // Top decors follow the same scheme, using the layer letter "t".
        topDecors.removeAllElements();
        topDecors.addElement(null);
        for (i = 1; i <= 10; i++) {
            Image iDec = loadSetDecor("t", i);
            if (iDec.isLoaded()) {
                topDecors.addElement(iDec);
            }
        }
        System.gc();
        Log.end(100, "Resources", "loadSetDecors()");
        System.gc();
        Log.end(100, "Resources", "loadGameSetResources()");
    }

    private static Image loadSetDecor(String aLayer, int aIndex) {
        Log.begin(100, "Resources", "loadSetDecor()");
        // Builds "dc" + layer + index + ".png", so layer "m" and index 3 give "dcm3.png", which
        // buildImagePath turns into "/s1dcm3.png" for skin 1.
        StringBuffer iPath = new StringBuffer();
        iPath.setLength(0);
        iPath.append("dc");
        iPath.append(aLayer);
        iPath.append(aIndex);
        iPath.append(".png");
        Log.end(100, "Resources", "loadSetDecor()");

        // Each call allocates its own name buffer; buildImagePath then reuses textBuffer for the
        // full path.
        return new Image(buildImagePath(iPath.toString()));
    }

    public static Image getDecorImg(int layer, String name) {
        Log.begin(100, "Resources", new StringBuffer().append("getDecorImg(\"").append(name).append("\")").toString());
        // Layer 1 selects the middle decors, and every other value selects the top decors.
        Vector decors = topDecors;
        if (layer == 1) {
            decors = middleDecors;
        }
        String path = new StringBuffer().append("/").append(name).toString();
        // All three vectors are logged on every lookup.
        Log.info(100, "Resources", new StringBuffer().append("vecSetDecorsTop = ").append(topDecors).toString());
        Log.info(100, "Resources", new StringBuffer().append("vecSetDecorsMiddle = ").append(middleDecors).toString());
        Log.info(100, "Resources", new StringBuffer().append("vecDecImages = ").append(decors).toString());
        // Walks down to index 1 only, so the null placeholder at index 0 is never dereferenced.
        // The search compares against "/" + name, and decor paths come from buildImagePath, so a
        // name must carry the skin prefix. For example, "s1dcm3.png" matches "/s1dcm3.png". The
        // image path is lower-cased before comparing, so a name containing upper-case letters
        // never matches.
        for (int i = decors.size() - 1; i > 0; i--) {
            Image img = (Image) decors.elementAt(i);
            if (img.getPath().toLowerCase().compareTo(path) == 0) {
                Log.end(100, "Resources", "getDecorImg()");
                return img;
            }
        }
        Log.end(100, "Resources", "getDecorImg() : null");
        // Returns null when no loaded decor has that path, including when only the placeholder is
        // present.
        return null;
    }

    public static void releaseGameSetResources() {
        // The decor vectors are left untouched here; loadGameSetResources empties and refills
        // them.
        Log.begin(100, "Resources", "releaseGameSetResources()");
        // The tile layers are dropped before the images they draw from are released.
        setBaseTiles = null;
        setMidTiles = null;
        setTopTiles = null;

        if (setBaseImg != null) {
            setBaseImg.release();
        }
        setBaseImg = null;

        if (setMidImg != null) {
            setMidImg.release();
        }
        setMidImg = null;

        if (setTopImg != null) {
            setTopImg.release();
        }
        setTopImg = null;
        System.gc();
        Log.end(100, "Resources", "releaseGameSetResources()");
    }

    public static void drawLeftButton(Painter g, int frameIndex) {
        // The icon sits in the bottom-left corner with its bottom edge on the screen bottom, and
        // the caller picks the frame.
        int y = screenH - functionIcons.getFrameHeight();
        // The clip is reset to the full screen so the icon is not cut off by an earlier panel
        // clip.
        g.setClip(0, 0, screenW, screenH);
        // Frame and position are set on the shared functionIcons, so the right button and drawText
        // start from whatever was set last.
        functionIcons.setFrame(frameIndex);
        functionIcons.setPosition(0, y);
        functionIcons.draw(g);
    }

    public static boolean isLeftButtonPressed(int x, int y) {
        System.out.println("pressedLeftButton?");
        int fiW = functionIcons.getFrameWidth();
        int fiH = functionIcons.getFrameHeight();
        // A hit is any y at or below the icon's top, with x from 0 up to the icon width inclusive.
        if (y < screenH - fiH) {
            return false;
        }
        if (x < 0) {
            return false;
        }
        if (x > 0 + fiW) {
            return false;
        }
        System.out.println("YES");
        return true;
    }

    public static void drawRightButton(Painter g, int frameIndex) {
        int fiW = functionIcons.getFrameWidth();
        int fiH = functionIcons.getFrameHeight();
        // Mirrors drawLeftButton in the bottom-right corner.
        int x = screenW - fiW;
        int y = screenH - fiH;
        g.setClip(0, 0, screenW, screenH);
        functionIcons.setFrame(frameIndex);
        functionIcons.setPosition(x, y);
        functionIcons.draw(g);
    }

    public static boolean isRightButtonPressed(int x, int y) {
        System.out.println("pressedRightButton?");
        int fiW = functionIcons.getFrameWidth();
        int fiH = functionIcons.getFrameHeight();
        int myX = screenW - fiW;
        int myY = screenH - fiH;
        // A hit is y from the icon's top to the screen bottom and any x from the icon's left edge
        // onward.
        if (y < myY) {
            // For a 320 by 480 screen and a 40 by 30 icon, myX is 280 and myY is 450, so presses
            // with y from 450 to 480 and x from 280 upward hit.
            return false;
        }
        if (y > myY + fiH) {
            return false;
        }
        if (x < myX) {
            return false;
        }
        System.out.println("YES");
        return true;
    }

    public static AnimatedImage optionIcons = null;
    public static AnimatedImage shotIcons = null;
    public static AnimatedImage victoryImg = null;

    /**
     * Wraps the text to width tw and keeps the lines for drawCenteredText, drawText and
     * getTextHeight.
     */
    public static void setText(String aString, int tw) {
        // The previous lines are replaced, and wrapText receives the whole string, including any
        // '#' codes that drawText and getTextHeight later interpret.
        textLines = ScreenMenu2.wrapText(aString, tw);
    }

    public static void drawCenteredText(Painter g, int y) {
        int lineH = ScreenMenu2.fontHeight();
        // '#' codes are not interpreted here, so they are drawn as plain text.
        int lines = textLines.size();
        // The block is sized one extra line above and below the text. For example, with lineH 20,
        // 3 lines and screenH 480, h is 100, the block starts at 190 + y, and the text starts 20
        // lower.
        int h = lineH * (lines + 2);
        int yy = (screenH - h) / 2 + y;
        y = yy + (h - lines * lineH) / 2;
        int i = 0 ;
        
        for (; i < lines; i++) {
            String line = (String) textLines.elementAt(i);
            int tw = ScreenMenu2.stringWidth(line);
            ScreenMenu2.drawString(g, (screenW - tw) / 2, y, line);
            y += lineH;
        }
    }

    public static int panelY = 0;
    public static int panelHeight = 0;
    /**
     * Both are loaded with the initial resources and used only by drawPanel.
     */
    private static AnimatedImage selectorImg = null;
    private static AnimatedImage pipesImg = null;

    /**
     * panelHei is the full panel height, centred vertically; drawTitleAndPipes gates the pipes,
     * typeSpecific gates the title, and the remaining flags gate the selectors and the two arrows.
     * In the short branch only the two table halves are drawn and every flag is ignored.
     */
    public static void drawPanel(Painter g, int panelHei, boolean skipDecorations, boolean drawSelectors, boolean arrowTop, boolean arrowBottom, boolean drawTitleAndPipes, boolean typeSpecific) {
        int topH;
        int tableW = tableImg.getFrameWidth();
        int tableH = tableImg.getFrameHeight();
        int halfTableH = tableH / 2;
        // x centres the table and y centres the panel; y is recorded as panelY for drawText and
        // the arrows.
        int x = (screenW - tableW) / 2;
        int y = (screenH - panelHei) / 2;
        panelY = y;
        panelHeight = panelHei;
        // tableImg frames are 0 = top, 1 = repeatable middle, 2 = bottom, each tableH tall. A
        // panel shorter than two frames cannot hold the middle part.
        if (panelHei < tableH * 2) {
            // Too low for a middle part: only the top and bottom halves are drawn
            topH = panelHei;
            g.saveClip();
            // The top frame is clipped to the upper half of the panel.
            g.setClip(0, y, screenW, topH / 2);

            tableImg.setFrame(0);
            tableImg.setPosition(x, y);
            tableImg.draw(g);

            g.setClip(0, y + topH / 2, screenW, topH / 2);

            tableImg.setFrame(2);
            // topH / 2 * 2 drops the odd pixel, so the bottom frame's lower edge lands at the end
            // of the second clip half. For example, panelHei 101 gives halves of 50 and an edge at
            // y+100.
            tableImg.setPosition(x, y + topH / 2 * 2 - tableImg.getFrameHeight());
            tableImg.draw(g);

            g.restoreClip();
            // The clip is left covering the whole panel height, without the quarter-frame inset
            // the tall branch leaves.
            g.setClip(0, panelY, screenW, topH);

        } else {
            int pipesX;
            int midH;
            int pipesY;
            pipesX = (screenW - pipesImg.getFrameWidth()) / 2;
            // The pipes are drawn before the top frame so the table covers their middle. The title
            // is centred on the pipes' vertical position.
            pipesY = y - pipesImg.getFrameHeight() / 2;
            int titleX = (screenW - titleImg.getWidth()) / 2;
            int titleY = pipesY - titleImg.getHeight() / 2;
            // midH is the span between the top and bottom frames and is never negative here, since
            // panelHei is at least 2 * tableH.
            midH = panelHei - tableH * 2;
            if ((!skipDecorations) && (drawTitleAndPipes)) {
                pipesImg.setFrame(0);
                pipesImg.setPosition(pipesX, pipesY);
                pipesImg.setFlipY(false);
                pipesImg.draw(g);
            }
            tableImg.setFrame(0);
            tableImg.setPosition(x, y);
            tableImg.draw(g);

            // From here on topH is an absolute y, the top of the next middle row, unlike the short
            // branch where it held a height.
            topH = y + tableH;
            int rows = midH / tableH;
            int deltaH = 0;
            // The middle part is rounded up to whole rows, and the clip set below cuts off the
            // overshoot. deltaH then pulls topH back so the bottom piece ends exactly at y +
            // panelHei. For example, with tableH 40 and panelHei 190: midH is 110, rows goes from
            // 2 to 3, deltaH is 10, and topH ends at y+160-10 = y+150. The bottom frame is then
            // drawn down to y+190.
            if (tableH * rows < midH) {
                rows += 1;
                deltaH = rows * tableH - midH;
            }
            g.saveClip();

            // The middle rows are clipped to the table's column and the middle span, which cuts
            // off the overshooting last row.
            g.setClip(x, topH, tableW, midH);

            int i = 0 ;
            
            for (i = 0; i < rows; i++) {
                tableImg.setFrame(1);
                tableImg.setPosition(x, topH);
                tableImg.draw(g);

                topH += tableH;
            }
            topH -= deltaH;
            g.restoreClip();
            
            if ((!skipDecorations) && (drawTitleAndPipes)) {
                // The lower pipes are flipped and centred on topH + tableH, the bottom edge of the
                // panel.
                pipesImg.setPosition(pipesX, topH + tableH - pipesImg.getFrameHeight() / 2);
                pipesImg.setFlipY(true);
                pipesImg.draw(g);

            }
            tableImg.setFrame(2);
            // Since topH + tableH equals y + panelHei here, the bottom frame's lower edge lands on
            // the panel's lower edge.
            tableImg.setPosition(x, topH + tableH - tableImg.getFrameHeight());
            tableImg.draw(g);

            if (!skipDecorations) {
                if (typeSpecific) {
                    // The title is centred horizontally and on the upper pipes' centre line,
                    // whether or not the pipes were drawn.
                    titleImg.draw(g, titleX, titleY);

                }
                if (drawSelectors) {
                    int selW = selectorImg.getFrameWidth();
                    int halfSelW = selW / 2;
                    int selH = selectorImg.getFrameHeight();
                    // The selectors are centred on the screen, not on the panel. The right one is
                    // mirrored and inset by half its width, like the left one.
                    int selY = (screenH - selH) / 2;
                    selectorImg.setFlipX(false);
                    selectorImg.setPosition(x + halfSelW, selY);
                    selectorImg.draw(g);

                    selectorImg.setFlipX(true);
                    selectorImg.setPosition(x + tableW - selW - halfSelW, selY);
                    selectorImg.draw(g);

                }
                if ((arrowTop) || (arrowBottom)) {
                    int arrW = arrowIcons.getFrameWidth();
                    int arrH = arrowIcons.getFrameHeight();
                    // The arrow positions are kept in static fields as well as drawn, so the same
                    // coordinates are available outside this method.
                    arrowTopY = panelY + tableH / 4;
                    // Both arrows are centred horizontally and inset a quarter frame from the
                    // panel's top and bottom edges.
                    arrowBottomY = panelY + panelHei - arrH - tableH / 4;
                    arrowX = (screenW - arrW) / 2;
                    if (arrowTop) {
                        arrowIcons.setFrame(0);
                        arrowIcons.setPosition(arrowX, arrowTopY);
                        arrowIcons.draw(g);

                    }
                    if (arrowBottom) {
                        arrowIcons.setFrame(1);
                        arrowIcons.setPosition(arrowX, arrowBottomY);
                        arrowIcons.draw(g);

                    }
                }
            }
            // The clip is left set to the panel interior, inset by a quarter frame at the top.
            // drawText relies on this clip to skip lines outside it.
            g.setClip(0, panelY + halfTableH / 2, screenW, panelHei - halfTableH);

        }
    }

    public static void drawTiled(Painter g, Image img, int x, int y, int w, int h) {
        g.saveClip();

        // Intersects with the existing clip so partial tiles at the right and bottom edges are
        // cut. The image width and height must be positive, or the loops never end.
        g.clipRect(x, y, w, h);

        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int i = 0 ;
        int j = 0 ;

        // With w 100 and a 32-pixel image, tiles start at 0, 32, 64 and 96, and the clip cuts the
        // fourth down to 4 pixels.
        for (i = 0; i < w; i += imgW) {
            for (j = 0; j < h; j += imgH) {
                img.draw(g, x + i, y + j);

            }
        }
        g.restoreClip();

    }
    private static Vector textLines = new Vector();
    /**
     * Added to the text origin by drawText; negative values move the text up inside the clipped
     * panel.
     */
    public static int scrollOffset = 0;
    /**
     * Set by drawText at the end of each draw.
     */
    public static int textEndY = 0;

    public static void drawText(Painter g, boolean isCentered) {
        int lineH = ScreenMenu2.fontHeight();
        int lines = textLines.size();
        // Always overwritten on the first line, because icnH starts at zero.
        int x = screenW / 10;
        
        // Text starts below the top arrow and a quarter frame of padding, shifted by scrollOffset.
        // The panelY set by drawPanel must therefore be current.
        int y = panelY + (tableImg.getFrameHeight() / 4 + arrowIcons.getFrameHeight()) + scrollOffset;
        // The text column is the table width less half a frame height, centred, so text starts a
        // quarter frame inside the table: with screenW 320, tableW 300 and tableH 40, leftX is 20
        // while the table starts at 10.
        int leftX = (screenW - (tableImg.getFrameWidth() - tableImg.getFrameHeight() / 2)) / 2;
        int halfLineH = ScreenMenu2.fontHeight() / 2;
        // Adding half a line here and subtracting halfLineH when drawing puts the first line's top
        // at the origin computed above.
        y += lineH / 2;
        
        // The clip is read from the underlying graphics object, normally as drawPanel left it.
        int clipY1 = g.getGraphics().getClipY();
        
        int clipY2 = clipY1 +  g.getGraphics().getClipHeight();

        // Remaining height of the last icon that text lines may flow beside
        int icnH = 0;
        int i = 0 ;

        for (i = 0; i < lines; i++) {
            String line = (String) textLines.elementAt(i);
            int tw = ScreenMenu2.stringWidth(line);
            // While an earlier touch icon still has height left, x stays at that icon's right
            // edge, so the following lines sit beside the icon.
            if (icnH <= 0) {
                if (isCentered) {
                    x = (screenW - tw) / 2;
                } else {
                    x = leftX;
                }
            }
            lineH = ScreenMenu2.fontHeight();
            // Lines starting with '#' carry an icon code before the text
            if (line.startsWith("#")) {
                AnimatedImage icon = null;
                line = line.substring(1);
                // A new icon line first skips whatever height the previous touch icon still
                // occupied, so the two icons do not overlap.
                if (icnH > 0) {
                    y += icnH;
                    icnH = 0;
                }
                // The shot codes replace the line height with the icon height, so the next line
                // starts below the icon.
                if (line.startsWith("CS")) {
                    // The shot codes form one else-if chain, so at most one of them is stripped
                    // from a line.
                    icon = Resources.shotIcons;
                    icon.setFrame(0);
                    lineH = icon.getFrameHeight();
                    line = line.substring(2);
                } else if (line.startsWith("ES")) {
                    icon = Resources.shotIcons;
                    icon.setFrame(3);
                    lineH = icon.getFrameHeight();
                    line = line.substring(2);
                } else if (line.startsWith("CL")) {
                    icon = Resources.shotIcons;
                    icon.setFrame(1);
                    lineH = icon.getFrameHeight();
                    line = line.substring(2);
                } else if (line.startsWith("AS")) {
                    icon = Resources.shotIcons;
                    icon.setFrame(2);
                    lineH = icon.getFrameHeight();
                    line = line.substring(2);
                } 
                // Touch codes set icnH instead of lineH. The icon may be taller than one text
                // line, and the lines after it flow beside it.
                if (MyApplication.touchMode) {
                    if (line.startsWith("LA")) {
                        icon = Resources.touchNaviIcons;
                        icon.setFlipX(false);
                        icnH = icon.getFrameHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("RA")) {
                        icon = Resources.touchNaviIcons;
                        icon.setFlipX(true);
                        icnH = icon.getFrameHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TU")) {
                        icon = Resources.touchButtons;
                        icon.setFrame(0);
                        icnH = icon.getFrameHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TF")) {
                        icon = Resources.touchButtons;
                        icon.setFrame(4);
                        icnH = icon.getFrameHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("TD")) {
                        icon = Resources.touchButtons;
                        icon.setFrame(2);
                        icnH = icon.getFrameHeight();
                        line = line.substring(2);
                    }
                    if (line.startsWith("BACK")) {
                        icon = Resources.functionIcons;
                        icon.setFrame(2);
                        icnH = icon.getFrameHeight();
                        line = line.substring(4);
                    }
                    if (line.startsWith("ZOOM")) {
                        icon = Resources.functionIcons;
                        icon.setFrame(5);
                        icnH = icon.getFrameHeight();
                        line = line.substring(4);
                    }
                    if (line.startsWith("PORT")) {
                        icon = Resources.functionIcons;
                        icon.setFrame(6);
                        icnH = icon.getFrameHeight();
                        line = line.substring(4);
                    }
                }
                // Each remaining test runs on what the previous one left, so codes can stack and
                // the last matching icon is the one drawn; these button codes keep the plain line
                // height.
                if (line.startsWith("1")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(1);
                    line = line.substring(1);
                }
                if (line.startsWith("3")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(3);
                    line = line.substring(1);
                }
                if (line.startsWith("5")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(5);
                    line = line.substring(1);
                }
                if (line.startsWith("7")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(7);
                    line = line.substring(1);
                }
                if (line.startsWith("*")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(10);
                    line = line.substring(1);
                }
                if (line.startsWith("#")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(11);
                    line = line.substring(1);
                }
                if (line.startsWith("l")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(12);
                    line = line.substring(1);
                }
                if (line.startsWith("r")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(13);
                    line = line.substring(1);
                }
                if (line.startsWith("d")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(14);
                    line = line.substring(1);
                }
                if (line.startsWith("u")) {
                    icon = Resources.instrButtons;
                    icon.setFrame(15);
                    line = line.substring(1);
                }
                if (isCentered) {
                    x = (screenW - tw) / 2;
                } else {
                    x = leftX;
                }
                // Lines and icons that lie wholly outside the current clip are skipped, but y
                // still advances. This keeps scrolling positions consistent.
                if ((icon != null) && (y - halfLineH + lineH >= clipY1) && (y - halfLineH < clipY2)) {
                    icon.setPosition(x, y - halfLineH);
                    icon.draw(g);
                    
                    // The text follows the icon, but the offset is added only when the icon lies
                    // within the clip.
                    x += icon.getFrameWidth();
                }
            }
            if ((y - halfLineH + lineH >= clipY1) && (y - halfLineH < clipY2)) {
                ScreenMenu2.drawString(g, x, y - halfLineH, line);

            }
            y += lineH;
            // With a 60-pixel icon and 20-pixel lines, icnH drops to 40 after the icon line, then
            // to 20 and 0, so the next two lines flow beside the icon and the third returns to the
            // margin.
            if (icnH > 0) {
                icnH -= lineH;
            }
        }
        // textEndY is the content height measured from the text origin, without scrollOffset and
        // panelY. It stays the same while scrolling.
        y += lineH + halfLineH;
        // For three plain 20-pixel lines, the loop ends 70 below the origin and padding adds 30,
        // so textEndY is 100 whatever scrollOffset is.
        textEndY = y - scrollOffset - panelY - (tableImg.getFrameHeight() / 4 + arrowIcons.getFrameHeight());
    }

    /**
     * Estimates the wrapped text height using the lower-case icon codes. Shot-icon lines and
     * touch-mode codes count their icon height; other codes keep the plain line height. It ends
     * with half a line of padding, so empty text returns lineH / 2.
     */
    public static int getTextHeight() {
        // lineH is reset for each line and read once more after the loop for the padding.
        int lineH = ScreenMenu2.fontHeight();
        int lines = textLines.size();
        int y = 0;
        int i = 0;
        for (i = 0; i < lines; i++) {
            String line = (String) textLines.elementAt(i);
            lineH = ScreenMenu2.fontHeight();
            AnimatedImage instrImg = null;
            AnimatedImage icon = null;
            if (line.startsWith("#")) {
                instrImg = instrButtons;
                // Only the first matching branch of this chain applies, and the touch checks run
                // only when the line is not a shot code.
                if (line.startsWith("#cs")) {
                    icon = shotIcons;
                    icon.setFrame(0);
                    lineH = icon.getFrameHeight();
                    
                } else if (line.startsWith("#es")) {
                    icon = shotIcons;
                    icon.setFrame(3);
                    lineH = icon.getFrameHeight();
          
                } else if (line.startsWith("#cl")) {
                    icon = shotIcons;
                    icon.setFrame(1);
                    lineH = icon.getFrameHeight();
                 
                } else if (line.startsWith("#as")) {
                    icon = shotIcons;
                    icon.setFrame(2);
                    lineH = icon.getFrameHeight();
                                   
                } else if (MyApplication.touchMode) {
                    if (line.startsWith("#l")) {
                        icon = touchNaviIcons;
                        icon.setFlipX(false);
                        lineH = icon.getFrameHeight();
                        // A left-navigation line adds half its icon height on top of the full
                        // height.
                        y += lineH / 2;
                    }
                    if (line.startsWith("#r")) {
                        icon = touchNaviIcons;
                        icon.setFlipX(true);
                        lineH = icon.getFrameHeight();
                    }
                    if (line.startsWith("#1")) {
                        icon = touchButtons;
                        icon.setFrame(0);
                        lineH = icon.getFrameHeight();
                    }
                    if (line.startsWith("#5")) {
                        icon = touchButtons;
                        icon.setFrame(4);
                        lineH = icon.getFrameHeight();
                    }
                    if (line.startsWith("#7")) {
                        icon = touchButtons;
                        icon.setFrame(2);
                        lineH = icon.getFrameHeight();
                    }
                    if (line.startsWith("#*")) {
                        icon = functionIcons;
                        icon.setFrame(2);
                        lineH = icon.getFrameHeight();
                    }
                    if (line.startsWith("##")) {
                        icon = functionIcons;
                        icon.setFrame(5);
                        lineH = icon.getFrameHeight();
                    }
                } else {
                    // Without touch mode, these codes only set frames on instrButtons, so the line
                    // keeps the plain font height.
                    if (line.startsWith("#1")) {
                        instrImg.setFrame(1);
                    }
                    if (line.startsWith("#3")) {
                        instrImg.setFrame(3);
                    }
                    if (line.startsWith("#5")) {
                        instrImg.setFrame(5);
                    }
                    if (line.startsWith("#7")) {
                        instrImg.setFrame(7);
                    }
                    if (line.startsWith("#*")) {
                        instrImg.setFrame(10);
                    }
                    if (line.startsWith("##")) {
                        instrImg.setFrame(11);
                    }
                    if (line.startsWith("#u")) {
                        instrImg.setFrame(12);
                    }
                    if (line.startsWith("#d")) {
                        instrImg.setFrame(13);
                    }
                    if (line.startsWith("#l")) {
                        instrImg.setFrame(14);
                    }
                    if (line.startsWith("#r")) {
                        instrImg.setFrame(15);
                    }
                    if (line.startsWith("#q")) {
                        instrImg.setFrame(16);
                    }
                    if (line.startsWith("#p")) {
                        instrImg.setFrame(17);
                    }
                }
            }
            y += lineH;
        }
        // The padding uses the last line's height, so text that ends with a shot-icon line gets
        // half the icon height instead; two plain 20-pixel lines give 40 + 10 = 50.
        y += lineH / 2;
        return y;
    }
}
