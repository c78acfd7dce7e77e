/*
 * Runs the game on one MIDP canvas. run() is a frame loop that advances a two-level state machine
 * (state, subState), steers the ship toward a held pointer and repaints. paint() draws for the
 * same state pair, and the key and pointer callbacks change it. Most screen changes go through
 * switchState, which parks state at 4 so that the next loop pass calls applyStateChange to free
 * the old state's resources and load the new one's. In play, loadLevel or loadFinalLevel builds
 * fixed pools of shots, missiles, effects and debris, which updateGame moves and collides and
 * drawBackground renders with the HUD.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The constructor stores itself in instance, and drawBackground and updateGame read frameTick and
 * score back through it. All drawing works in a fixed 240x320 area.
 */
public final class GameScreen extends Canvas implements Runnable
{
    static GameScreen instance = null;
    /**
     * Top-level state: -2 is the activation prompt, 1 startup, 2 menus, 3 play and 4 a pending
     * switchState. subState picks the screen inside it: values in the 20s under state 2 and in the
     * 30s under state 3.
     */
    private byte state = -1;
    private byte subState = -1;
    /**
     * This is the state pair being left, which applyStateChange reads to release that state's
     * resources. Both are reset to -1 after each switch.
     */
    private byte prevState = -1;
    private byte prevSubState = -1;
    /**
     * These hold the target of switchState. A value of -1 in both means no switch is pending.
     */
    private byte pendingState = -1;
    private byte pendingSubState = -1;
    private boolean running = true;
    private boolean paused = false;
    /**
     * Values 0..3 select stage files, and 4 is the boss-only sequence. nextLevel throws when asked
     * to go past 4.
     */
    private byte level = 0;
    /**
     * This counts the completions of the level-4 boss sequence that reached the win screen.
     */
    public static byte clearCount = 0;
    private BossSet bossSet = null;
    private BossTurret boss = null;
    /**
     * run() increments this once per frame and masks it to 0..32767, so the blink tests (%2, %4,
     * %5, &3, &7) never see a negative value.
     */
    short frameTick = 0;
    StageData stage = null;
    /**
     * This is the byte index of the next 8-byte wave record in stage.waves. Records are consumed
     * from high offsets to low, and a negative value means the stage has no waves left.
     */
    private short stageOffset = 0;
    /**
     * This is the stageTicks value at which the record at stageOffset spawns: the record's first
     * byte times 20, so a byte of 3 means tick 60.
     */
    private long stageTimer = 0L;
    private byte menuIndex = 0;
    Player player = null;
    private Shot[] shots;
    private Missile[] enemyMissiles;
    private Missile[] playerMissiles;
    private Effect[] effects;
    /**
     * activeShots lists the active shot slots found by the latest updateGame, and activeCount says
     * how many there are.
     */
    private Shot[] activeShots;
    private short activeCount = 0;
    /**
     * These are role slots. Each state loads images into fixed indices, and the same index holds
     * different art in different states: 9 is back.png in the menus but p1.png in play.
     */
    private Image[] images = new Image[100];
    /**
     * This is the path-keyed cache behind loadImage. The first cachedCount entries of cachedImages
     * and cachedPaths belong together as pairs.
     */
    private Image[] cachedImages = new Image[100];
    private String[] cachedPaths = new String[100];
    private byte cachedCount = 0;
    /**
     * These are five reusable pickup pieces, created anew on each level load.
     */
    private Debris[] debris = new Debris[5];
    private DigitFont scoreDigits = null;
    int score = 0;
    static Random random = new Random();
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Animation missileAnim = null;
    /**
     * This is the player's hit box as x, y, width, height, rebuilt during each updateGame.
     * tmpRectA and tmpRectB are scratch boxes for the other side of each overlap test.
     */
    static int[] playerRect = new int[4];
    private static int[] tmpRectA = new int[4];
    private static int[] tmpRectB = new int[4];
    /**
     * This countdown is shared by several phases. onBossDefeated, resetDelay and onLifeLost set it
     * to 60, a stage clear sets it to 40, and subState 31 sets it to -1. run() and updateGame
     * count it down.
     */
    private short delayTicks = 0;
    private byte optionIndex = 0;
    private byte keyHold = 0;
    /**
     * This is the target number of milliseconds per frame used by run()'s pacing. It is 142 at
     * startup and becomes 50 once the main menu assets load.
     */
    private long frameDelay;
    private byte pauseIndex = 0;
    /**
     * This counts unpaused frames in the play state since the current level loaded. It drives wave
     * timing, the boss start and the 60-frame level banner.
     */
    private int stageTicks = 0;
    private boolean ready = false;
    /**
     * This is set when play is left for the menu or for the game-over and ranking screens, and
     * applyStateChange then discards the player so that the next game builds a new one. Each level
     * load clears it.
     */
    private boolean exiting = false;
    /**
     * Only the sound prompt (subState 26) sets this, and entering the startup state clears it.
     */
    private static boolean soundOn = false;
    /**
     * When switchState sets this, state 4 paints a loading banner, and applyStateChange forces
     * that paint before it frees and loads resources.
     */
    private boolean loading = false;
    private String[] helpLines;
    private String[] winLines;
    private String[] introLines;
    /**
     * helpPageCount and helpPage page the wrapped help text 11 lines at a time. helpPageCount is
     * computed once, when helpLines is first wrapped.
     */
    private short helpPageCount = 1;
    private short helpPage = 0;
    /**
     * When this is true, a level load resets score to 0. nextLevel and the win-screen restart
     * clear it so that the score carries over, and the game-over retry sets it again.
     */
    private boolean firstRun = true;
    /**
     * This says which of the four level-4 bosses is active. Boss n is read from boss<n+1>.bin, and
     * the sequence ends when this value reaches 4.
     */
    private byte bossIndex = 0;
    /**
     * These are four background strips, each 80 px tall, stacked to fill 320 px. drawBackground
     * tiles them twice to scroll.
     */
    private Image[] stageStrips = new Image[4];
    /**
     * These are eight menu background strips, each 40 px tall, drawn at y 0, 40, ..., 280.
     */
    private Image[] menuFrames = new Image[8];
    private Animation menuAnim = null;
    private Image gameOverImage = null;
    private Animation gameOverAnim = null;
    /**
     * These labels are picked by index. 0 titles the ranking and marks the win screen's right key,
     * 1 marks its left key, and 2 to 4 are the pause rows (4 also titles help). 5 is the win
     * message, 6 the touch menu button, 7 the key hint under name entry and 8 the touch end box.
     */
    private static String[] labels = {"\u6392\u884c\u699c", "\u7ee7\u7eed", "\u7ee7\u7eed\u6e38\u620f",
            "\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9", "\u606d\u559c\u901a\u5173\uff01", "\u83dc\u5355",
            "\u6309\u4e2d\u952e\u7ed3\u675f\u8f93\u5165\u3002", "END"};
    /**
     * This is the vertical offset of the scrolling background, which updateGame keeps in 0..319.
     */
    private int bgScroll = 0;
    /**
     * This holds back.png. The in-play ranking and help screens load it lazily, and it is dropped
     * when they close or when play is unpaused.
     */
    private Image backImage = null;
    /**
     * This is the ranking row being edited, or -1 when the ranking is only shown. drawRanking puts
     * nameChars and the current score into this row in place of the stored ones.
     */
    private byte editRow = -1;
    private byte editCol = -1;
    private boolean editing = false;
    /**
     * These are the three letters being entered, each kept in 'A'..'Z' by wrapChar.
     */
    private char[] nameChars = new char[3];
    /**
     * This turns true on commit, so later keys cannot alter the name that was saved.
     */
    private boolean editLocked = true;
    /**
     * This is the subState to return to when -7 leaves the ranking screen or the in-play help
     * screen.
     */
    private int editReturnState = 0;
    /**
     * This is the top y of the first win-screen line. It starts at 320, just below the drawing
     * area, and paint lowers it by 3 on each frame.
     */
    private short winScroll = 320;
    /**
     * Loading level 0 sets this, and the menu's level-4 shortcut clears it. After the fourth
     * level-4 boss, true shows the win screen and false sends play to the fly-off in subState 34.
     */
    private boolean lastStageReached = true;
    /**
     * This is false while run() swaps in the next level-4 boss, so the boss block is skipped
     * during that load.
     */
    private boolean bossRunning = true;
    /**
     * This is the last isShown() value seen by run(). A change to hidden pauses active play.
     */
    private boolean visible = true;
    /**
     * This is the state restored once the activation prompt is accepted.
     */
    private byte startState = -1;
    /**
     * On displays taller than 320 px, everything is drawn offsetY = 80 px lower, and pointer y
     * values are shifted back by the same amount.
     */
    private static int offsetY;
    private static boolean letterbox;
    private static boolean pointerSupported;
    private static Font defaultFont;
    /**
     * This caches the default font's height, which is used to centre text inside the pause rows
     * and the touch name-entry boxes.
     */
    private static byte fontHeight = (byte) (defaultFont = Font.getDefaultFont()).getHeight();
    /**
     * This is the steering target in the 240x320 area, with offsetY already removed. pointerHeld
     * says whether run() should steer toward it.
     */
    private static boolean pointerHeld;
    private static int pointerX;
    private static int pointerY;
    
    /**
     * This drops the cached images. The stale paths stay in cachedPaths, but resetting cachedCount
     * makes them unreachable, so the next loadImage of any path loads it again.
     */
    private void clearImageCache() {
        for (int i = 0; i < this.cachedCount; ++i) {
            this.cachedImages[i] = null;
        }
        this.cachedCount = 0;
    }
    
    /**
     * This returns the cached Image for path, loading it and appending it on a miss. loadLevel
     * asks for /digits.png twice, and the second call gets the same Image without a reload. On
     * IOException it returns null and caches nothing, so a later call tries again.
     */
    public final Image loadImage(final String path) {
        try {
            int index;
            for (index = 0; index < this.cachedCount && !this.cachedPaths[index].equals(path); ++index) {}
            if (index >= this.cachedCount) {
                index = this.cachedCount;
                this.cachedImages[this.cachedCount] = Image.createImage(path);
                this.cachedPaths[this.cachedCount] = path;
                ++this.cachedCount;
            }
            return this.cachedImages[index];
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * A display taller than 320 px gets an 80 px top band. Touch handling is enabled when the
     * canvas reports pointer events.
     */
    public GameScreen() {
        if (this.getHeight() > 320) {
            GameScreen.offsetY = 80;
            GameScreen.letterbox = true;
        }
        GameScreen.pointerSupported = this.hasPointerEvents();
        this.state = -1;
        this.subState = -1;
        // state and subState start at -1, so applyStateChange releases nothing. switchState leaves
        // state at 4, which makes the first run() pass enter the startup state and load the logo.
        this.switchState(1, 10, false);
        this.setFullScreenMode(true);
        GameScreen.instance = this;
    }
    
    /**
     * This draws the current state pair into a 240x320 area. With letterbox on, the origin moves
     * down by offsetY first and moves back at the end, when the band above the area is filled
     * black.
     */
    protected final void paint(final Graphics graphics) {
        if (GameScreen.letterbox) {
            graphics.translate(0, GameScreen.offsetY);
        }
        graphics.setClip(0, 0, 240, 320);
        switch (this.state) {
            // This is the activation prompt over a dimmed screen: the prompt text wrapped at 230
            // px, plus two soft-key labels.
            case -2: {
                // dim the screen behind the activation prompt
                final int[] shade = new int[240];
                for (int i = 0; i < shade.length; ++i) {
                    shade[i] = -1879048192;
                }
                // A scan length of 0 makes drawRGB reuse the single 240-pixel row for all 320
                // rows, and the final true makes it blend by the alpha.
                graphics.drawRGB(shade, 0, 0, 0, 0, 240, 320, true);
                graphics.setColor(255, 255, 255);
                // The prompt comes from Carrier.instance when one exists; otherwise a fixed text
                // is used.
                String text = (Carrier.instance != null) ? Carrier.instance.prompt : "  \u8bf7\u9009\u62e9cmwap/\u79fb\u52a8\u68a6\u7f51\u8054\u7f51";
                int y = 10;
                while (true) {
                    final Font font = graphics.getFont();
                    int width = 0;
                    int breakAt;
                    int i = 0;
                    while (true) {
                        if (i >= text.length()) {
                            breakAt = 0;
                            break;
                        }
                        final char ch;
                        if ((ch = text.charAt(i)) == '\n') {
                            breakAt = i + 1;
                            break;
                        }
                        if ((width += font.charWidth(ch)) > 230) {
                            breakAt = i;
                            break;
                        }
                        ++i;
                    }
                    // The rest of the text fits, so it is drawn as the last line, followed by the
                    // soft-key labels, and the loop ends.
                    if (breakAt == 0) {
                        graphics.drawString(text, 5, y, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(this.smallFont);
                        graphics.drawString("\u6fc0\u6d3b", 5, 318, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString("\u53d6\u6d88", 235, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    }
                    // A newline break draws the text before the newline and drops the newline
                    // itself. A width break draws up to the overflowing character, which then
                    // starts the next line.
                    if (text.charAt(breakAt - 1) == '\n') {
                        if (text.charAt(breakAt - 2) != ',') {
                            graphics.drawString(text.substring(0, breakAt - 1), 5, y, 0);
                            text = text.substring(breakAt, text.length());
                            y += 18;
                        }
                    }
                    else {
                        graphics.drawString(text.substring(0, breakAt), 5, y, 0);
                        text = text.substring(breakAt, text.length());
                        y += 18;
                    }
                }
                break;
            }
            case 2: {
                switch (this.subState) {
                    case 21: {
                        clearScreen(graphics);
                        graphics.drawImage(this.images[9], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        this.drawHelp(graphics);
                        break;
                    }
                    case 23: {
                        // This is the main menu: eight background strips, the panel, the option
                        // graphic for optionIndex and two arrows.
                        graphics.drawImage(this.menuFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[1], 0, 40, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[2], 0, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[3], 0, 120, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[4], 0, 160, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[5], 0, 200, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[6], 0, 240, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.menuFrames[7], 0, 280, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.images[6], 120, 270, Graphics.HCENTER | Graphics.VCENTER);
                        this.menuAnim.x = 120;
                        this.menuAnim.y = 272;
                        // menuAnim's frame number is the selected option, so each option has a
                        // frame of its own.
                        this.menuAnim.drawFrame(graphics, this.optionIndex);
                        // main_arrow.png is shown through two 18x21 clips. The left clip shows the
                        // image's columns 0..17 at x 71. The right clip, with the image drawn at x
                        // 115, shows columns 36..53 at x 151.
                        graphics.setClip(71, 260, 18, 21);
                        graphics.drawImage(this.images[7], 71, 260, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(151, 260, 18, 21);
                        graphics.drawImage(this.images[7], 115, 260, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 240, 320);
                        break;
                    }
                    case 25: {
                        clearScreen(graphics);
                        graphics.drawImage(this.images[9], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.setFont(this.smallFont);
                        graphics.setColor(16777215);
                        if (this.introLines == null) {
                            // The intro text is wrapped once at 196 px and kept until the menu
                            // state is left.
                            this.introLines = wrapText("\u75af\u72c2\u6218\u673a\n", 196, 0, this.smallFont);
                        }
                        for (int i = 0; i < this.introLines.length; ++i) {
                            drawOutlinedText(graphics, this.introLines[i], 20, 20 + i * 20, 16711679, 6569497, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
                    case 26: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setFont(this.smallFont);
                        graphics.setColor(16777215);
                        graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 80, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("  \u662f  ", 0, 300, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("  \u5426  ", 240 - this.smallFont.stringWidth("  \u5426  "), 300, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 27: {
                        clearScreen(graphics);
                        graphics.drawImage(this.images[9], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        this.drawRanking(graphics);
                        break;
                    }
                    case 29: {
                        graphics.drawImage(this.images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.subState) {
                    case 32: {
                        // This is the win screen. Its text is wrapped once at 206 px and scrolls
                        // up 3 px per paint until every line has left the top.
                        if (this.winLines == null) {
                            this.winLines = wrapText("\u6218\u4e89\u7ed3\u675f\u5566\uff0c\u4f60\u6210\u529f\u7684\u6253\u8d25\u4e86\u4f60\u4eec\u7684\u654c\u4eba\uff0c\u606d\u559c\u4f60\u5b8c\u6210\u4e86\u4efb\u52a1\uff01\n \n ", 206, 0, this.smallFont);
                        }
                        this.winScroll -= 3;
                        clearScreen(graphics);
                        graphics.setFont(this.smallFont);
                        final int lineHeight = this.smallFont.getHeight() + 2;
                        // minScroll is minus the height of all the lines: 10 lines of 16+2 px give
                        // -180. At that point labels[5], drawn six line heights after the last
                        // line, comes to rest at y 6*18 = 108.
                        final short minScroll = (short)(-(this.smallFont.getHeight() + 2) * this.winLines.length);
                        if (this.winScroll < minScroll) {
                            this.winScroll = minScroll;
                        }
                        // The clip keeps the scrolling text off the bottom row, where the soft-key
                        // labels are drawn.
                        graphics.setClip(0, 0, 240, 320 - this.smallFont.getHeight() - 2);
                        graphics.setColor(16777215);
                        // Every line uses the x that centres the first line.
                        final int x = (240 - this.smallFont.stringWidth(this.winLines[0])) / 2;
                        int k;
                        for (k = 0; k < this.winLines.length; ++k) {
                            drawOutlinedText(graphics, this.winLines[k], x, this.winScroll + lineHeight * k, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        drawOutlinedText(graphics, GameScreen.labels[5], 120, this.winScroll + lineHeight * (k + 6), 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawString(GameScreen.labels[1], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString(GameScreen.labels[0], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    }
                    case 33:
                    case 34:
                    case 35: {
                        this.drawBackground(graphics);
                        break;
                    }
                    case 38: {
                        clearScreen(graphics);
                        // The in-play ranking and help screens load back.png on first use, and
                        // drawBackground drops it again once play is unpaused.
                        if (this.backImage == null) {
                            try {
                                this.backImage = Image.createImage("/back.png");
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        graphics.drawImage(this.backImage, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        this.drawRanking(graphics);
                        break;
                    }
                    case 39: {
                        clearScreen(graphics);
                        if (this.backImage == null) {
                            try {
                                this.backImage = Image.createImage("/back.png");
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        graphics.drawImage(this.backImage, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        this.drawHelp(graphics);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The game-over screen is drawn after the switch. Its first paint frees the stage
                // strips, then loads the game-over image and the animation centred at (120, 160).
                if (this.subState == 36) {
                    if (this.gameOverImage == null) {
                        this.stageStrips[0] = null;
                        this.stageStrips[1] = null;
                        this.stageStrips[2] = null;
                        this.stageStrips[3] = null;
                        try {
                            this.gameOverImage = Image.createImage("/gameover.png");
                            (this.gameOverAnim = new Animation()).load(this.getClass().getResourceAsStream("/gameover.ani"));
                            this.gameOverAnim.image = this.gameOverImage;
                            this.gameOverAnim.x = 120;
                            this.gameOverAnim.y = 160;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.gameOverAnim.draw(graphics);
                }
                break;
            }
            case 4: {
                // This is the transition state. It shows a banner only when switchState was asked
                // to load; otherwise it draws nothing for the frame.
                if (this.loading) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d ...", 120, 160, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            default: {
                break;
            }
        }
        // The origin goes back to device coordinates so that the band above the 320 px area can be
        // blacked out.
        if (GameScreen.letterbox) {
            graphics.translate(0, -GameScreen.offsetY);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, GameScreen.offsetY);
        }
    }
    
    /**
     * This starts the first idle effect at (x, y), playing the stage's effect kind with index kind.
     * When all 30 are busy, the request is dropped.
     */
    final void spawnEffect(final byte kind, final short x, final short y) {
        // kind indexes stage.effectKinds. Callers pass a unit's stats[2], a weapon's stats[10] or
        // the fixed 2 from onLifeLost.
        final SpawnPoint spawnPoint = this.stage.effectKinds[kind];
        for (int i = 0; i < this.effects.length; ++i) {
            final Effect effect;
            if ((effect = this.effects[i]).idle) {
                effect.kind = spawnPoint;
                effect.restart();
                effect.x = x;
                effect.y = y;
                return;
            }
        }
    }
    
    /**
     * run()'s boss block counts the 60-tick delay down once boss.beaten is set. The boss set's
     * score is added at once.
     */
    final void onBossDefeated() {
        this.delayTicks = 60;
        this.score += this.boss.set.score;
    }
    
    /**
     * This handles a destroyed shot. It shows an effect of the unit's stats[2] kind at the shot's
     * position and adds stats[23] points, plus a pickup when the shot carried one.
     */
    final void onShotKilled(final Shot shot) {
        this.spawnEffect(shot.unit.stats[2], (short)shot.body.position.x.get(), (short)shot.body.position.y.get());
        this.score += shot.unit.stats[23];
        if (shot.carriesDrop) {
            int kind;
            // nextInt() & 0xFF is uniform over 0..255. Values 0..84, which are 85 of 256 or about
            // a third, give a type 0 pickup that adds a bomb; the rest give a type 1 power pickup.
            if ((GameScreen.random.nextInt() & 0xFF) < 85) {
                kind = 0;
            }
            else {
                kind = 1;
            }
            this.spawnDebris((short)shot.body.position.x.get(), (short)shot.body.position.y.get(), (byte)kind);
        }
    }
    
    /**
     * This restarts the 60-tick delay and does nothing else.
     */
    final void resetDelay() {
        this.delayTicks = 60;
    }
    
    /**
     * This places four type 2 effects at the corners of a 20 px square around the player, then a
     * type 1 piece centred on (player.centerX(), player.centerY()) using its first frame's size.
     */
    final void onLifeLost() {
        // This delay also gates the game-over check in updateGame once lives is below 0.
        this.delayTicks = 60;
        this.spawnEffect((byte)2, (short)(this.player.x.get() - 10), (short)(this.player.y.get() - 10));
        this.spawnEffect((byte)2, (short)(this.player.x.get() + 10), (short)(this.player.y.get() - 10));
        this.spawnEffect((byte)2, (short)(this.player.x.get() - 10), (short)(this.player.y.get() + 10));
        this.spawnEffect((byte)2, (short)(this.player.x.get() + 10), (short)(this.player.y.get() + 10));
        // The piece is placed at (0, 0) first, because its frame size is known only after
        // spawnDebris returns. When all five pieces are out, no pickup is dropped.
        final Debris piece = this.spawnDebris((short)0, (short)0, (short)1);
        if (piece != null) {
            piece.position.x.set((short)(this.player.centerX() - piece.frames[0].getWidth() / 2));
            piece.position.y.set((short)(this.player.centerY() - piece.frames[0].getHeight() / 2));
            piece.fitInBox();
        }
    }
    
    /**
     * This claims the first inactive player missile, resets its target and homing state, and
     * returns it so the caller can set more fields. It returns null when all 32 are active.
     */
    final Missile acquireMissile(final Weapon weapon, final short x, final short y, final short damage, final Coord vx, final Coord vy) {
        for (int i = 0; i < this.playerMissiles.length; ++i) {
            final Missile missile;
            if (!(missile = this.playerMissiles[i]).active) {
                missile.active = true;
                missile.target = null;
                missile.damage = damage;
                missile.position.set(x, y);
                missile.velocity.set(vx, vy);
                missile.weapon = weapon;
                missile.homingDone = false;
                missile.fromPlayer = true;
                return missile;
            }
        }
        return null;
    }
    
    /**
     * This claims the first inactive enemy missile and resets homingDone only for weapons whose
     * stats[9] is 1. When all 64 are active, the request is dropped.
     */
    final void acquireEnemyMissile(final Weapon weapon, final short x, final short y, final short damage, final Coord vx, final Coord vy) {
        for (int i = 0; i < this.enemyMissiles.length; ++i) {
            final Missile missile;
            if (!(missile = this.enemyMissiles[i]).active) {
                missile.active = true;
                missile.target = null;
                missile.damage = damage;
                missile.position.set(x, y);
                missile.velocity.set(vx, vy);
                missile.weapon = weapon;
                missile.fromPlayer = false;
                if (missile.weapon.stats[9] != 1) {
                    return;
                }
                missile.fromPlayer = false;
                missile.homingDone = false;
                return;
            }
        }
    }
    
    /**
     * There are five pieces, and free marks an unused one. Type 0 uses images 7 and 8, any other
     * type uses 9 and 10. Returns null when all five are out.
     */
    private Debris spawnDebris(final short x, final short y, final short kind) {
        Debris debris = null;
        for (int i = 0; i < this.debris.length; ++i) {
            if (this.debris[i].free) {
                Image image;
                Image image2;
                if (kind == 0) {
                    image = this.images[7];
                    image2 = this.images[8];
                }
                else {
                    image = this.images[9];
                    image2 = this.images[10];
                }
                final Debris piece = this.debris[i];
                piece.position.set(x, y);
                piece.velocity.set((short)0, (short)1);
                // The direction starts straight down, as (0, 1), and is rotated by
                // random.nextInt() % 45, which lies in -44..44 because % keeps the sign of the
                // dividend. scale(3) then sets the speed.
                piece.velocity.rotate((short)(GameScreen.random.nextInt() % 45));
                piece.velocity.scale((short)3);
                piece.free = false;
                // Both timers start at 240 ticks, and updateGame's phase logic counts them down.
                piece.bounceTicks = 240;
                piece.entryTicks = 240;
                piece.kind = (byte)kind;
                piece.frames[0] = image;
                piece.frames[1] = image2;
                piece.bounds[0] = 0;
                piece.bounds[1] = 0;
                // bounds is the box the top-left corner may bounce in. A 20x20 image gets x 0..220
                // and y 0..246, which keeps the piece above y 266.
                piece.bounds[2] = (short)(240 - image.getWidth());
                piece.bounds[3] = (short)(266 - image.getHeight());
                debris = this.debris[i];
                debris.fitInBox();
                break;
            }
        }
        return debris;
    }
    
    /**
     * This tests x, y, width, height arrays for overlap with strict comparisons, so boxes that
     * only touch do not overlap. For (0,0,10,10) and (10,0,5,5), the test fails on 10 > 10.
     */
    static boolean rectsOverlap(final int[] box, final int[] other) {
        return box[0] < other[0] + other[2] && box[0] + box[2] > other[0] && box[1] < other[1] + other[3] && box[1] + box[3] > other[1];
    }
    
    private void spawnBoss() {
        // The boss always takes the last shot slot. updateGame lists it as active but neither
        // moves it nor tests it against player missiles, and drawBackground skips it. In loadFinalLevel
        // this is the only slot.
        final Shot bossShot = this.shots[this.shots.length - 1];
        bossShot.start(this.stage.units[0], (short)(-2));
        bossShot.body.position.set(this.boss.body.position);
        bossShot.carriesDrop = false;
        this.boss.slotShot = bossShot;
    }
    
    /**
     * This returns the first shot in activeShots, in slot order, whose y is at least 20 px above
     * the player's y; if none qualifies, it returns the last shot listed. The list is the one
     * built by the latest updateGame and may include the boss slot. It returns null when that list
     * was empty.
     */
    final Shot findNearestShot() {
        if (this.activeCount > 0) {
            int i = 0;
            Shot shot;
            for (shot = this.activeShots[0]; shot.body.position.y.get() > this.player.y.get() - 20 && i < this.activeCount; shot = this.activeShots[i++]) {}
            return shot;
        }
        return null;
    }
    
    /**
     * This empties every role slot in images. The cache is cleared separately, by clearImageCache.
     */
    private void clearImages() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
    }
    
    /**
     * This sets up level 4: the stage4 assets, a single shot slot (the boss slot), and the boss
     * sequence starting at boss1.bin. stage.bossTime = 5 moves play into the boss phase after 5
     * ticks.
     */
    private int loadFinalLevel() {
        try {
            // There is one shot slot, which spawnBoss uses, and a matching one-entry activeShots
            // list.
            this.shots = new Shot[1];
            this.enemyMissiles = new Missile[64];
            this.playerMissiles = new Missile[32];
            this.effects = new Effect[30];
            this.activeShots = new Shot[1];
            this.activeCount = 0;
            for (int i = 0; i < this.shots.length; ++i) {
                this.shots[i] = new Shot();
            }
            // Each enemy missile stores its pool index in flags.
            for (int j = 0; j < this.enemyMissiles.length; ++j) {
                (this.enemyMissiles[j] = new Missile()).flags = (short)j;
            }
            for (int k = 0; k < this.playerMissiles.length; ++k) {
                this.playerMissiles[k] = new Missile();
            }
            (this.stage = new StageData()).load(this.getClass().getResourceAsStream("/stage4.bin"));
            this.stage.bossTime = 5L;
            this.stageStrips[0] = Image.createImage("/stage4_1.png");
            this.stageStrips[1] = Image.createImage("/stage4_2.png");
            this.stageStrips[2] = Image.createImage("/stage4_3.png");
            this.stageStrips[3] = Image.createImage("/stage4_4.png");
            // A player that survived the last state change is kept and reset with a fresh config;
            // otherwise a new player is built.
            if (this.player == null) {
                this.player = new Player();
                this.player.config = null;
                this.player.config = new PlayerConfig();
                this.player.config.load(this.getClass().getResourceAsStream("/player.bin"));
                this.player.config.loadImages();
                this.player.init(this.player.config);
            }
            else {
                this.player.config = null;
                this.player.config = new PlayerConfig();
                this.player.config.load(this.getClass().getResourceAsStream("/player.bin"));
                this.player.config.loadImages();
                this.player.reset(false);
            }
            for (int l = 0; l < this.effects.length; ++l) {
                this.effects[l] = new Effect();
            }
            this.images[2] = this.loadImage("/digits.png");
            this.images[0] = this.loadImage("/hud_health.png");
            this.images[3] = this.loadImage("/hud_pts.png");
            this.images[4] = this.loadImage("/dot_s2.png");
            this.images[5] = this.loadImage("/dot_s.png");
            this.images[7] = this.loadImage("/b1.png");
            this.images[8] = this.loadImage("/b2.png");
            this.images[9] = this.loadImage("/p1.png");
            this.images[10] = this.loadImage("/p2.png");
            (this.scoreDigits = new DigitFont()).init("0123456789/", 8, 8, 1, this.loadImage("/digits.png"));
            for (int m = 0; m < this.debris.length; ++m) {
                this.debris[m] = new Debris();
            }
            (this.missileAnim = new Animation()).load(this.getClass().getResourceAsStream("/missile01.ani"));
            this.missileAnim.image = this.loadImage("/aid_m.png");
            (this.bossSet = new BossSet()).load(this.getClass().getResourceAsStream("boss" + (this.bossIndex + 1) + ".bin"));
            (this.boss = new BossTurret()).init(this.bossSet, (byte)0);
            // The boss starts horizontally centred, at x 120.
            this.boss.body.position.x.set((short)120);
        }
        catch (IOException ex) {}
        // This takes the first wave record and its spawn tick: a first byte of 2 spawns the wave
        // at stageTicks 40.
        this.stageOffset = this.stage.firstWave();
        this.stageTimer = this.stage.waves[this.stageOffset] * 20;
        this.subState = 33;
        this.pauseIndex = 0;
        this.paused = false;
        this.stageTicks = 0;
        // The score carries across level changes unless this is a fresh game.
        if (this.firstRun) {
            this.score = 0;
        }
        // Shot.fireDelay restarts at 200, and updateGame lowers it by one per tick.
        Shot.fireDelay = 200;
        this.exiting = false;
        this.bgScroll = 0;
        return 100;
    }
    
    /**
     * This draws text nine times in the outline colour, at every offset of -1..1 in x and y, then
     * once in color at (x, y). The result is a 1 px border in the current font.
     */
    private static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int color, final int outline, final int anchor) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Each 80 px strip is drawn twice: its left 120 px as is, then the same region mirrored at x
     * 120, which forms a symmetric 240 px strip.
     */
    private void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.stageStrips[0], 0, this.bgScroll, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[1], 0, this.bgScroll + 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[2], 0, this.bgScroll + 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[3], 0, this.bgScroll + 240, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[0], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[1], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[2], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[3], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 240, Graphics.TOP | Graphics.LEFT);
        // A second copy of the four strips goes 320 px higher so the scroll wraps without a gap.
        // With bgScroll 100, one copy covers y 100..419 and the other covers -220..99. bgScroll is
        // restored right after.
        this.bgScroll -= 320;
        graphics.drawImage(this.stageStrips[0], 0, this.bgScroll, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[1], 0, this.bgScroll + 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[2], 0, this.bgScroll + 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.stageStrips[3], 0, this.bgScroll + 240, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[0], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[1], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[2], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(this.stageStrips[3], 0, 0, 120, 80, Sprite.TRANS_MIRROR, 120, this.bgScroll + 240, Graphics.TOP | Graphics.LEFT);
        this.bgScroll += 320;
        // screen flash while the bomb animation runs
        if (!this.player.config.bomb.idle && (this.frameTick & 0x3) == 0x0 && !this.paused) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        for (int i = 0; i < this.shots.length - 1; ++i) {
            if (this.shots[i].active) {
                this.shots[i].draw(graphics);
            }
        }
        // The boss image holds one half of the boss. It is drawn right-aligned at x and then
        // mirrored left-aligned at x, so the boss is symmetric about x, with its bottom 26 px
        // below the body position. Only phases 0 to 2 are drawn, and phase 1 adds the attack
        // animation while that runs.
        if (this.subState == 35 && this.boss != null && !this.boss.beaten) {
            final BossTurret turret = this.boss;
            final Image bossImage = turret.set.body.image;
            final int x = turret.body.position.x.get();
            final int y = turret.body.position.y.get() + 26;
            switch (turret.phase) {
                case 0:
                case 2: {
                    if (turret.set != null && turret.set.body != null) {
                        graphics.drawImage(bossImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawRegion(bossImage, 0, 0, bossImage.getWidth(), bossImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                case 1: {
                    if (turret.set != null && turret.set.body != null) {
                        graphics.drawImage(bossImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawRegion(bossImage, 0, 0, bossImage.getWidth(), bossImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.LEFT);
                        if (!turret.set.attack.idle) {
                            turret.set.attack.draw(graphics);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Pickups switch frames every two ticks: frame 0 while frameTick % 4 is 0 or 1, and frame
        // 1 while it is 2 or 3.
        for (int j = 0; j < this.debris.length; ++j) {
            if (!this.debris[j].free) {
                final Debris piece = this.debris[j];
                graphics.drawImage(piece.frames[(GameScreen.instance.frameTick % 4 < 2) ? 0 : 1], piece.position.x.get(), piece.position.y.get(), Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int k = 0; k < this.effects.length; ++k) {
            if (!this.effects[k].idle) {
                this.effects[k].draw(graphics);
            }
        }
        // Enemy missiles hang from their position (top anchor), while player missiles sit above
        // theirs (bottom anchor).
        for (int l = 0; l < this.enemyMissiles.length; ++l) {
            if (this.enemyMissiles[l].active) {
                this.enemyMissiles[l].draw(graphics, Graphics.TOP | Graphics.HCENTER);
            }
        }
        for (int n = 0; n < this.playerMissiles.length; ++n) {
            if (this.playerMissiles[n].active) {
                this.playerMissiles[n].draw(graphics, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The ship is drawn while lives is 0 or more, and the bomb animation is drawn along with
        // it.
        if (this.player.lives >= 0) {
            final Player player = this.player;
            // blink while invulnerable
            if (player.safeTicks <= 0 || player.safeTicks > 0 && GameScreen.instance.frameTick % 2 == 0) {
                graphics.drawImage(player.config.ship, player.x.get(), player.y.get(), Graphics.TOP | Graphics.HCENTER);
            }
            if (!player.config.bomb.idle) {
                player.config.bomb.draw(graphics);
            }
        }
        // There is one bomb icon per bomb, with right edges 20 px apart starting from x 239: 239,
        // 219, 199, and so on.
        for (int bomb = 0; bomb < this.player.bombs; ++bomb) {
            graphics.drawImage(this.images[7], 239 - bomb * 20, 319, Graphics.BOTTOM | Graphics.RIGHT);
        }
        graphics.drawImage(this.images[0], 1, 319, Graphics.BOTTOM | Graphics.LEFT);
        // There is one dot per slot counted by config.healthDots(), 7 px apart. The dot is image 5
        // for indices below player.health and image 4 for the rest.
        for (int health = this.player.health, dots = this.player.config.healthDots(), dot = 0; dot < dots; ++dot) {
            graphics.drawImage(this.images[(dot < health) ? 5 : 4], 13 + dot * 7, 315, Graphics.BOTTOM | Graphics.LEFT);
        }
        DigitFont.graphics = graphics;
        // Lives show as 0 once they go negative at game over. The score digits are placed left of
        // the points label.
        this.scoreDigits.draw(Math.max(this.player.lives, 0), 78, 307);
        graphics.drawImage(this.images[3], 193, 1, Graphics.TOP | Graphics.HCENTER);
        this.scoreDigits.draw(this.score, 168, 5);
        // The level number banner shows for the first 60 frames of a level.
        if (this.stageTicks < 60) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16768028);
            graphics.drawString("\u7b2c" + (this.level + 1) + "\u5173", 120, 240, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (GameScreen.pointerSupported) {
            // The touch menu button label is centred in the 43 px span starting at x 97, matching
            // the range pointerPressed accepts (98..140).
            drawOutlinedText(graphics, GameScreen.labels[6], 97 + (43 - GameScreen.defaultFont.stringWidth(GameScreen.labels[6])) / 2, 318, 16777215, 0, Graphics.BASELINE | Graphics.LEFT);
        }
        if (this.paused) {
            graphics.setColor(15904259);
            graphics.fillRect(79, 105, 82, 110);
            graphics.setColor(0);
            graphics.fillRect(80, 106, 80, 108);
            // Pause rows are 36 px tall starting at y 106, and rowY centres the text in the first
            // row. pointerPressed maps taps back to rows with (y - 106) / 36. The selected row is
            // drawn in a different colour from the others.
            final int rowY = 106 + (36 - GameScreen.fontHeight) / 2;
            if (this.pauseIndex == 0) {
                drawOutlinedText(graphics, GameScreen.labels[2], 120, rowY, 16770757, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                drawOutlinedText(graphics, GameScreen.labels[2], 120, rowY, 14392657, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.pauseIndex == 1) {
                drawOutlinedText(graphics, GameScreen.labels[3], 120, rowY + 36, 16770757, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                drawOutlinedText(graphics, GameScreen.labels[3], 120, rowY + 36, 14392657, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.pauseIndex == 2) {
                drawOutlinedText(graphics, GameScreen.labels[4], 120, rowY + 72, 16770757, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                drawOutlinedText(graphics, GameScreen.labels[4], 120, rowY + 72, 14392657, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            // Unpausing drops back.png, which the in-play help and ranking screens load.
            this.backImage = null;
        }
    }
    
    /**
     * This ends run()'s loop after the current frame, and run() then calls notifyDestroyed.
     */
    final void stopRunning() {
        this.running = false;
    }
    
    /**
     * This draws one page of help: the title, up to 11 outlined lines and, when there is more than
     * one page, a page counter.
     */
    private void drawHelp(final Graphics graphics) {
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        if (this.helpLines == null) {
            this.helpLines = wrapText("1\u3001\u65b9\u5411\u952e/2/8/4/6\u952e\uff1a\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u6218\u673a\uff1b\n2\u30010\u952e\uff1a\u653e\u70b8\u5f39\uff1b\n3\u3001\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355/\u786e\u5b9a\uff1b\n4\u3001\u70b8\u5f39\uff1a\u5728\u6e38\u620f\u4e2d\u6709B\u5b57\u6837\u7684\u9053\u5177\uff0c\u653b\u51fb\u529b\u8d85\u5f3a\uff1b\n5\u3001\u706b\u529b\uff1a\u5728\u6e38\u620f\u4e2d\u6709P\u5b57\u6837\u7684\u9053\u5177\uff0c\u80fd\u52a0\u5f3a\u706b\u529b\uff1b\n6\u3001\u5c4f\u5e55\u5e95\u90e8\u663e\u793a\u8840\u91cf\u683c\u3001\u751f\u547d\u6570\u3001\u70b8\u5f39\u7684\u5269\u4f59\u91cf\uff1b\u9876\u90e8\u663e\u793a\u5206\u6570\u3002\n", 196, 0, this.smallFont);
            // The page count rounds up: 23 lines give 2 full pages plus 1, so 3 pages.
            this.helpPageCount = (short)(this.helpLines.length / 11);
            if (this.helpLines.length % 11 != 0) {
                ++this.helpPageCount;
            }
        }
        drawOutlinedText(graphics, GameScreen.labels[4], 120, 20, 16711679, 6569497, Graphics.TOP | Graphics.HCENTER);
        int i = this.helpPage * 11;
        int row = 0;
        while (i < this.helpLines.length) {
            if (row >= 11) {
                break;
            }
            // The 2 px gap is added once, not per row: with a 16 px font, row 2 lands at 38 + 32 +
            // 2 = 72.
            drawOutlinedText(graphics, this.helpLines[i], 16, 38 + row * this.smallFont.getHeight() + 2, 16711679, 6569497, Graphics.TOP | Graphics.LEFT);
            ++i;
            ++row;
        }
        if (this.helpPageCount > 1) {
            graphics.drawString(new StringBuffer().append(this.helpPage + 1).append("/").append(this.helpPageCount).toString(), 16, 16, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * This sets up the ranking screen. A row of -1 shows the table read-only with editing off; any
     * other row starts entry of "AAA" at column 0 in that row.
     */
    private void startNameEntry(final byte row, final int fromState, final int editReturnState) {
        this.editReturnState = editReturnState;
        if (row != -1) {
            this.editRow = row;
            this.editCol = 0;
            this.editing = true;
            for (int i = 0; i < this.nameChars.length; ++i) {
                this.nameChars[i] = 'A';
            }
            this.editLocked = false;
        }
        else {
            this.editRow = -1;
            this.editCol = -1;
            this.editing = false;
            this.editLocked = true;
        }
    }
    
    /**
     * This wraps past either end of 'A'..'Z': 'Z' + 1 becomes 'A', and 'A' - 1 becomes 'Z'.
     */
    private static char wrapChar(char c) {
        if (c < 'A') {
            c = 'Z';
        }
        else if (c > 'Z') {
            c = 'A';
        }
        return c;
    }
    
    /**
     * While editing, 6/-4 and 4/-3 move the cursor over the three columns, 8/-2 and 2/-1 step the
     * letter forward and back, and -5 commits. After that, only -7 does anything, returning to
     * editReturnState.
     */
    private void handleNameKey(final int keyCode) {
        if (this.editing && !this.editLocked) {
            switch (keyCode) {
                // On commit, if the score still ranks, rows rank..3 move down one place, the old
                // row 4 is overwritten, and the new name and score go into row rank. With rank 1,
                // rows 3, 2 and 1 move to 4, 3 and 2 in that order, so nothing is overwritten
                // before it is copied.
                case -5: {
                    this.editLocked = true;
                    final ScoreBoard board = ScoreBoard.get();
                    final ScoreTable table = board.table;
                    final String name = String.valueOf(this.nameChars);
                    final int rank;
                    if ((rank = table.rankOf(this.score)) != -1) {
                        for (int j = 3; j >= rank; --j) {
                            table.scores[j + 1] = table.scores[j];
                            table.names[j + 1] = table.names[j];
                        }
                        table.scores[rank] = this.score;
                        table.names[rank] = name;
                        ScoreBoard.get().save();
                    }
                    board.save();
                    break;
                }
                case -4:
                case Canvas.KEY_NUM6: {
                    // Column moves stop at 0 and at 2 instead of wrapping.
                    this.editCol++;
                    this.editCol = clampByte((byte)0, this.editCol, (byte)2);
                    return;
                }
                case -3:
                case Canvas.KEY_NUM4: {
                    this.editCol--;
                    this.editCol = clampByte((byte)0, this.editCol, (byte)2);
                    return;
                }
                case -2:
                case Canvas.KEY_NUM8: {
                    // The forward key adds 1 to the letter at the cursor, so 'C' becomes 'D'.
                    this.nameChars[this.editCol] = wrapChar((char)(this.nameChars[this.editCol] + 1));
                    return;
                }
                case -1:
                case Canvas.KEY_NUM2: {
                    this.nameChars[this.editCol] = wrapChar((char)(this.nameChars[this.editCol] - 1));
                    return;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (keyCode == -7) {
            this.subState = (byte)this.editReturnState;
            this.backImage = null;
        }
    }
    
    /**
     * This draws the ranking table: one row per name, 34 px apart starting at y 53, each with its
     * number, name and right-aligned score. The row being edited shows the letters typed so far
     * and the current score in place of the stored ones.
     */
    private void drawRanking(final Graphics graphics) {
        graphics.setFont(this.bigFont);
        drawOutlinedText(graphics, GameScreen.labels[0], 120, 20, 16711679, 6569497, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        final ScoreTable table = ScoreBoard.get().table;
        for (int i = 0; i < table.names.length; ++i) {
            String name = table.names[i];
            int score = table.scores[i];
            if (i == this.editRow) {
                name = new String(this.nameChars);
                score = this.score;
            }
            graphics.setColor(13141766);
            graphics.fillRoundRect(18, 53 + i * 34 - 6, 204, 26, 8, 8);
            graphics.setColor(14452486);
            graphics.fillRoundRect(18, 53 + i * 34 - 6, 204, 26, 8, 8);
            drawOutlinedText(graphics, String.valueOf(i + 1), 30, 53 + i * 34, 16711679, 6569236, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(graphics, name, 61, 53 + i * 34, 16711679, 6569497, Graphics.TOP | Graphics.LEFT);
            // The cursor underscore blinks on 3 of every 8 frames and sits after the typed prefix.
            // With editCol 2, it is drawn at 61 plus the width of the first two letters.
            if (i == this.editRow && this.editing && !this.editLocked && (this.frameTick & 0x7) < 3) {
                drawOutlinedText(graphics, "_", this.smallFont.stringWidth(String.valueOf(this.nameChars, 0, this.editCol)) + 61, 53 + i * 34 + 2, 16711679, 6569497, Graphics.TOP | Graphics.LEFT);
            }
            drawOutlinedText(graphics, String.valueOf(score), 210, 53 + i * 34, 16711679, 6569497, Graphics.TOP | Graphics.RIGHT);
        }
        if (this.editing && !this.editLocked) {
            graphics.setColor(16777215);
            if (GameScreen.pointerSupported) {
                graphics.drawRect(0, 226, 239, 55);
                // This is the touch entry panel: three 60 px letter cells with letters centred at
                // x 30, 90 and 150, and labels[8] centred at x 210 in a fourth cell.
                // handleRankingTap uses the same grid.
                for (int x = 60, j = 0; j < 3; ++j) {
                    graphics.drawLine(x, 226, x, 281);
                    graphics.drawChar(this.nameChars[j], x - 30, 226 + (55 - GameScreen.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                    x += 60;
                }
                graphics.drawString(GameScreen.labels[8], 210, 226 + (55 - GameScreen.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                graphics.drawString(GameScreen.labels[7], 120, 256, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Text splits at newlines, or once a line's width reaches width px. The character that crosses
     * width stays on that line, so a line can run one character wider than width. Newlines become
     * spaces, and at most 128 lines fit.
     */
    private static String[] wrapText(final String text, final int width, final int indent, final Font font) {
        // Up to 128 lines are collected here, then copied into an array of exactly the right size.
        final String[] lines = new String[128];
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            final StringBuffer sb = new StringBuffer();
            int lineWidth = width;
            if (i == 0) {
                lineWidth = width;
            }
            // The do-while always takes at least one character, so each pass makes progress even
            // when a single character is wider than width.
            char ch;
            do {
                ch = text.charAt(i);
                sb.append(text.charAt(i++));
            } while (font.stringWidth(sb.toString()) < lineWidth && i < text.length() && ch != '\n');
            lines[count++] = sb.toString().replace('\n', ' ');
        }
        final String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }
    
    /**
     * Releasing the pointer stops steering. During unpaused play it also clears all four move
     * flags, so the ship stops even if a direction key is still held down.
     */
    protected final void pointerReleased(final int x, final int y) {
        GameScreen.pointerHeld = false;
        switch (this.state) {
            case 3: {
                if ((this.subState != 33 && this.subState != 35) || this.paused) {
                    break;
                }
                this.player.moving[0] = false;
                this.player.moving[1] = false;
                this.player.moving[2] = false;
                this.player.moving[3] = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    protected final void pointerDragged(final int x, final int y) {
        final int logicalY;
        // A drag in the top band ends steering. A drag inside the area during unpaused play, above
        // the button strip at y 298, moves the steering target.
        if ((logicalY = y - GameScreen.offsetY) < 0) {
            GameScreen.pointerHeld = false;
            return;
        }
        if (this.state == 3 && (this.subState == 33 || this.subState == 35) && !this.paused && (logicalY >= 0 && logicalY < 298)) {
            GameScreen.pointerHeld = true;
            GameScreen.pointerX = x;
            GameScreen.pointerY = logicalY;
        }
    }
    
    /**
     * This maps taps to the same actions as keys, mostly by calling keyPressed with the key that a
     * button stands for. y is first converted into the 240x320 area, and taps in the top band are
     * ignored.
     */
    protected final void pointerPressed(final int x, final int y) {
        final int logicalY;
        if ((logicalY = y - GameScreen.offsetY) < 0) {
            return;
        }
        switch (this.state) {
            case 2: {
                switch (this.subState) {
                    case 21: {
                        this.inExitArea(x, logicalY);
                        break;
                    }
                    case 23: {
                        // The main menu buttons sit in the band y 241..299. The middle one, x
                        // 86..154, selects (-5); the left one, x 26..85, steps back (-3); the
                        // right one, x 155..214, steps on (-4).
                        if (logicalY > 240 && logicalY < 300) {
                            if (x > 85 && x < 155) {
                                this.keyPressed(-5);
                                break;
                            }
                            if (x > 25 && x <= 85) {
                                this.keyPressed(-3);
                                break;
                            }
                            if (x >= 155 && x < 215) {
                                this.keyPressed(-4);
                                break;
                            }
                        }
                        break;
                    }
                    case 25: {
                        this.inExitArea(x, logicalY);
                        break;
                    }
                    case 27: {
                        this.handleRankingTap(x, logicalY);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (this.subState == 38) {
                    this.handleRankingTap(x, logicalY);
                    return;
                }
                // On the win screen, the bottom-left corner acts as -6, to play again, and the
                // bottom-right exit area acts as -7.
                if (this.subState == 32) {
                    boolean handled;
                    if (x > 0 && x < 80 && logicalY > 270 && logicalY < 320) {
                        this.keyPressed(-6);
                        handled = true;
                    }
                    else {
                        handled = false;
                    }
                    if (!handled) {
                        this.inExitArea(x, logicalY);
                        return;
                    }
                    break;
                }
                if (this.subState == 39) {
                    this.inExitArea(x, logicalY);
                    return;
                }
                if (this.subState == 38) {
                    this.handleRankingTap(x, logicalY);
                    return;
                }
                // The game-over buttons sit in y 203..241. The left one, x 66..106, retries (-6);
                // the right one, x 134..174, returns to the menu (-7).
                if (this.subState == 36) {
                    if (logicalY > 202 && logicalY < 242) {
                        if (x > 65 && x < 107) {
                            this.keyPressed(-6);
                            return;
                        }
                        if (x > 133 && x < 175) {
                            this.keyPressed(-7);
                            return;
                        }
                    }
                    break;
                }
                if (this.subState != 33 && this.subState != 35) {
                    break;
                }
                if (!this.paused) {
                    // In the bottom strip, the middle button pauses, and the right end sets the
                    // bomb flag only while player.bombs > 0.
                    if (logicalY >= 298) {
                        if (x > 98 && x < 140) {
                            this.paused = true;
                            this.pauseIndex = 0;
                            return;
                        }
                        if (x > 174 && x < 240 && this.player.bombs > 0) {
                            this.player.bombAsked = true;
                            return;
                        }
                        break;
                    }
                    // Any other tap in the play area starts steering toward the tapped point.
                    GameScreen.pointerX = x;
                    GameScreen.pointerY = logicalY;
                    GameScreen.pointerHeld = true;
                    return;
                }
                if (x > 80 && x < 160 && logicalY > 106 && logicalY < 214) {
                    final byte index;
                    // Rows cover y 107..213, so index is 0..2: y 150 gives (150 - 106) / 36 = 1. A
                    // tap on the selected row confirms it, and a tap on another row only selects
                    // it.
                    if ((index = (byte)((logicalY - 106) / 36)) == this.pauseIndex) {
                        this.keyPressed(-5);
                    }
                    this.pauseIndex = index;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Negative codes pair with the number keys: -1 with 2, -2 with 8, -3 with 4 and -4 with 6. -5
     * selects, and pointerPressed sends -6 for left-side buttons and -7 for right-side ones. Each
     * state and subState reacts only to the keys it needs.
     */
    protected final void keyPressed(final int keyCode) {
        switch (this.state) {
            // On the activation prompt, accepting starts an ExitTask and returns to startState,
            // while -7 ends the game loop.
            case -2: {
                if (keyCode == -6 || keyCode == -5) {
                    new ExitTask(this).start();
                    this.state = this.startState;
                    return;
                }
                if (keyCode == -7) {
                    this.running = false;
                    return;
                }
                break;
            }
            case 2: {
                switch (this.subState) {
                    case 21: {
                        if (keyCode == -7) {
                            this.subState = 23;
                            return;
                        }
                        if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                            this.helpPage++;
                            this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                            return;
                        }
                        if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                            this.helpPage--;
                            this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                            return;
                        }
                        break;
                    }
                    case 23: {
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5: {
                                // The options are 0 new game, 1 a jump to level 4 through subState
                                // 24, 2 the read-only ranking, 3 help, 4 the intro text and 5
                                // quit.
                                if (this.optionIndex == 0) {
                                    this.switchState(3, 30, true);
                                    return;
                                }
                                if (this.optionIndex == 1) {
                                    this.level = 4;
                                    this.lastStageReached = false;
                                    this.subState = 24;
                                    return;
                                }
                                if (this.optionIndex == 2) {
                                    this.startNameEntry((byte)(-1), 2, 23);
                                    this.subState = 27;
                                    return;
                                }
                                if (this.optionIndex == 3) {
                                    this.subState = 21;
                                    return;
                                }
                                if (this.optionIndex == 4) {
                                    this.subState = 25;
                                    return;
                                }
                                if (this.optionIndex == 5) {
                                    this.running = false;
                                }
                                return;
                            }
                            case -4:
                            case Canvas.KEY_NUM6: {
                                // Stepping skips option 1 and wraps within 0..5. Right from 0 goes
                                // to 1, then 2; left from 2 goes to 1, then 0; left from 0 gives
                                // -1, which wraps to 5.
                                this.optionIndex++;
                                if (this.optionIndex == 1) {
                                    this.optionIndex++;
                                }
                                this.optionIndex = wrapByte((byte)0, this.optionIndex, (byte)5);
                                return;
                            }
                            case -3:
                            case Canvas.KEY_NUM4: {
                                this.optionIndex--;
                                if (this.optionIndex == 1) {
                                    this.optionIndex--;
                                }
                                this.optionIndex = wrapByte((byte)0, this.optionIndex, (byte)5);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 24: {
                        return;
                    }
                    case 25: {
                        if (keyCode == -7) {
                            this.subState = 23;
                            return;
                        }
                        break;
                    }
                    // On the sound prompt, -6 turns sound on and -7 turns it off, and both return
                    // to the main menu.
                    case 26: {
                        if (keyCode == -7) {
                            GameScreen.soundOn = false;
                            this.subState = 23;
                            return;
                        }
                        if (keyCode == -6) {
                            GameScreen.soundOn = true;
                            this.subState = 23;
                            return;
                        }
                        break;
                    }
                    case 27: {
                        this.handleNameKey(keyCode);
                        break;
                    }
                    case 28: {
                        if (keyCode == -6) {
                            this.switchState(2, 20, true);
                        }
                        return;
                    }
                    case 29: {
                        if (keyCode == -6) {
                            this.switchState(3, 30, true);
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 3: {
                // On the win screen, -6 restarts from level 0 and keeps the score. -7 opens the
                // ranking in the menu state, with name entry when the score ranks and read-only
                // otherwise; either way it returns to the main menu afterwards.
                if (this.subState == 32) {
                    if (keyCode == -6) {
                        this.level = 0;
                        this.firstRun = false;
                        this.switchState(3, 30, true);
                    }
                    else if (keyCode == -7) {
                        final int rank;
                        if ((rank = ScoreBoard.get().table.rankOf(this.score)) != -1) {
                            this.startNameEntry((byte)rank, 2, 23);
                            this.switchState(2, 27, false);
                        }
                        else {
                            this.startNameEntry((byte)(-1), 2, 23);
                            this.switchState(2, 27, false);
                        }
                    }
                }
                // In the in-play help, -7 goes back to the play subState that was saved when help
                // was opened.
                if (this.subState == 39) {
                    if (keyCode == -7) {
                        this.subState = (byte)this.editReturnState;
                        this.backImage = null;
                        return;
                    }
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                        this.helpPage++;
                        this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                        return;
                    }
                    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                        this.helpPage--;
                        this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                        return;
                    }
                    break;
                }
                // On game over, -7 returns to the menu, and -6 starts a new game at the current
                // level with the score reset.
                if (this.subState == 36) {
                    this.exiting = true;
                    if (keyCode == -7) {
                        this.switchState(2, 23, false);
                        return;
                    }
                    if (keyCode == -6) {
                        this.gameOverImage = null;
                        this.gameOverAnim = null;
                        this.firstRun = true;
                        this.switchState(3, 30, true);
                        return;
                    }
                    break;
                }
                if (this.subState == 38) {
                    this.handleNameKey(keyCode);
                    return;
                }
                // After a stage clear, -6 goes to subState 31 through a state switch, and -7
                // advances to the next level.
                if (this.subState == 34) {
                    if (keyCode == -6) {
                        this.switchState(3, 31, false);
                    }
                    if (keyCode == -7) {
                        this.nextLevel();
                        return;
                    }
                    break;
                }
                if (this.subState != 33 && this.subState != 35) {
                    break;
                }
                if (!this.paused) {
                    // moving[0..3] are the up, down, left and right flags. The pointer steering in
                    // run() sets moving[0] for a target above, moving[1] below, moving[2] to the
                    // left and moving[3] to the right.
                    switch (keyCode) {
                        case -6: {
                            this.paused = true;
                            this.pauseIndex = 0;
                            return;
                        }
                        case -4:
                        case Canvas.KEY_NUM6: {
                            this.player.moving[3] = true;
                            return;
                        }
                        case -3:
                        case Canvas.KEY_NUM4: {
                            this.player.moving[2] = true;
                            return;
                        }
                        case -2:
                        case Canvas.KEY_NUM8: {
                            this.player.moving[1] = true;
                            return;
                        }
                        case -1:
                        case Canvas.KEY_NUM2: {
                            this.player.moving[0] = true;
                            return;
                        }
                        // Key 0 sets player.bombAsked, the same flag as the bottom-right tap in
                        // pointerPressed.
                        case Canvas.KEY_NUM0: {
                            this.player.bombAsked = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // In the pause menu, up and down wrap over the three rows, and select or -6 runs
                // the chosen row. Row 0 resumes, row 1 quits to the menu and drops the player, and
                // row 2 opens help, which returns to this subState.
                if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                    this.pauseIndex--;
                    this.pauseIndex = wrapByte((byte)0, this.pauseIndex, (byte)2);
                }
                else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                    this.pauseIndex++;
                    this.pauseIndex = wrapByte((byte)0, this.pauseIndex, (byte)2);
                }
                if (keyCode == -5 || keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
                    if (this.pauseIndex == 0) {
                        this.paused = false;
                        this.backImage = null;
                    }
                    else if (this.pauseIndex == 1) {
                        this.exiting = true;
                        this.switchState(2, 23, true);
                    }
                    else if (this.pauseIndex == 2) {
                        this.editReturnState = this.subState;
                        this.subState = 39;
                        this.helpPage = 0;
                    }
                }
                // -7 resumes play whatever row is selected.
                if (keyCode == -7) {
                    this.paused = false;
                    this.backImage = null;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * This advances to the next level and keeps the score. Levels run 0..4, and stepping past 4
     * throws.
     */
    private void nextLevel() {
        ++this.level;
        if (this.level > 4) {
            throw new RuntimeException();
        }
        this.firstRun = false;
        this.switchState(3, 30, true);
    }
    
    /**
     * In play, releasing a direction key clears only that key's own move flag.
     */
    protected final void keyReleased(final int keyCode) {
        switch (this.state) {
            case 2: {
                if (this.subState == 23) {
                    // keyPressed has stepped the option already.
                    if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                        this.keyHold = 0;
                        return;
                    }
                    if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                        this.keyHold = 0;
                    }
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    case -4:
                    case Canvas.KEY_NUM6: {
                        this.player.moving[3] = false;
                        break;
                    }
                    case -3:
                    case Canvas.KEY_NUM4: {
                        this.player.moving[2] = false;
                        break;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        this.player.moving[1] = false;
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        this.player.moving[0] = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * This is one play tick. It spawns due waves (except in level 4), moves missiles and shots,
     * and tests player missiles and the bomb against shots. It then moves and collects pickups,
     * ticks the player, and tests enemy fire, the boss and shot contact against the player.
     * Finally it ticks effects, checks for game over and scrolls the background.
     */
    private void updateGame() {
        --Shot.fireDelay;
        if (this.level != 4) {
            // spawn the next wave once its time has come; each wave record is 8 bytes
            if (this.stageOffset >= 0 && this.stageTicks >= this.stageTimer) {
                final byte unitIndex = this.stage.waves[this.stageOffset + 1];
                final byte count = this.stage.waves[this.stageOffset + 2];
                final byte stepX = this.stage.waves[this.stageOffset + 3];
                final byte stepY = this.stage.waves[this.stageOffset + 4];
                final byte shotType = this.stage.waves[this.stageOffset + 5];
                // Positions are stored halved, so a byte of 60 gives x 120. Each further unit adds
                // stepX and stepY: an x byte of 20 with stepX 30 and count 3 places units at x 40,
                // 70 and 100.
                short xCur = (short)(2 * this.stage.waves[this.stageOffset + 6]);
                short yCur = (short)(2 * this.stage.waves[this.stageOffset + 7]);
                // Only a wave of exactly one unit of type 0 carries a drop, which onShotKilled
                // releases.
                final boolean dropsItem = unitIndex == 0 && count == 1;
                for (int i = 0; i < count; ++i) {
                    for (int j = 0; j < this.shots.length - 1; ++j) {
                        final Shot shot;
                        final Unit unit;
                        // Units whose path starts with "/pao" are never spawned by waves, and the
                        // last slot is left to the boss. When no slot is free the unit is skipped,
                        // but the position still steps on below.
                        if (!(shot = this.shots[j]).active && !(unit = this.stage.units[unitIndex]).image.startsWith("/pao")) {
                            shot.start(unit, shotType);
                            shot.body.position.set(xCur, yCur);
                            shot.carriesDrop = dropsItem;
                            break;
                        }
                    }
                    xCur += stepX;
                    yCur += stepY;
                }
                // This moves to the next record, 8 bytes lower. Once the offsets run out,
                // stageOffset stays negative and wave spawning stops.
                this.stageOffset -= 8;
                if (this.stageOffset >= 0) {
                    this.stageTimer = this.stage.waves[this.stageOffset] * 20;
                }
            }
        }
        for (int i = 0; i < this.playerMissiles.length; ++i) {
            if (this.playerMissiles[i].active) {
                this.playerMissiles[i].tick();
            }
        }
        for (int i = 0; i < this.enemyMissiles.length; ++i) {
            if (this.enemyMissiles[i].active) {
                this.enemyMissiles[i].tick();
            }
        }
        // activeShots is rebuilt from scratch on each tick, boss slot included, for
        // findNearestShot to read.
        this.activeCount = 0;
        for (int i = 0; i < this.shots.length; ++i) {
            final Shot shot;
            if ((shot = this.shots[i]).active) {
                this.activeShots[this.activeCount] = shot;
                ++this.activeCount;
                if (i != this.shots.length - 1) {
                    shot.tick();
                    // playerRect is borrowed here as scratch space for this shot's bounds. It is
                    // rebuilt from the player's position after player.tick() below, so nothing
                    // before that rebuild may read it as the player's box.
                    shot.getBox(GameScreen.playerRect);
                    for (int j = 0; j < this.playerMissiles.length; ++j) {
                        final Missile missile;
                        if ((missile = this.playerMissiles[j]).active && shot.active) {
                            missile.getBox(GameScreen.tmpRectA);
                            if (rectsOverlap(GameScreen.playerRect, GameScreen.tmpRectA)) {
                                shot.hit(missile.damage);
                                missile.end();
                                // A hit scores the weapon's stats[11], read as unsigned (0..255),
                                // and shows the weapon's stats[10] effect 47 px above the missile.
                                this.score += (missile.weapon.stats[11] & 0xFF);
                                this.spawnEffect(missile.weapon.stats[10], (short)missile.position.x.get(), (short)(missile.position.y.get() - 47));
                            }
                        }
                    }
                    // While the bomb area is active, it damages every overlapping shot on each
                    // tick.
                    final boolean areaActive = this.player.getBombBox(GameScreen.tmpRectA);
                    if (shot.active && areaActive && rectsOverlap(GameScreen.playerRect, GameScreen.tmpRectA)) {
                        shot.hit(this.player.bombDamage);
                    }
                }
            }
        }
        // Each piece goes through three phases. First, entryTicks counts down while the piece is at
        // or below bounds[3] and is zeroed as soon as it rises inside. Second, it bounces inside
        // bounds while bounceTicks counts down. Finally, with bounceTicks at 0, it drifts and is
        // freed once it is fully off the 240x320 screen.
        for (int i = 0; i < this.debris.length; ++i) {
            if (!this.debris[i].free) {
                final Debris debris;
                if ((debris = this.debris[i]).bounceTicks > 0) {
                    if (debris.entryTicks > 0) {
                        if (debris.position.y.get() < debris.bounds[3]) {
                            debris.entryTicks = 0;
                        }
                        else {
                            --debris.entryTicks;
                        }
                    }
                    else {
                        // bounce inside the play area until the timer runs out
                        if (debris.position.x.get() <= debris.bounds[0]) {
                            debris.position.x.set(debris.bounds[0]);
                            debris.velocity.x.negate();
                        }
                        if (debris.position.x.get() >= debris.bounds[2]) {
                            debris.position.x.set(debris.bounds[2]);
                            debris.velocity.x.negate();
                        }
                        if (debris.position.y.get() <= debris.bounds[1]) {
                            debris.position.y.set(debris.bounds[1]);
                            debris.velocity.y.negate();
                        }
                        if (debris.position.y.get() >= debris.bounds[3]) {
                            debris.position.y.set(debris.bounds[3]);
                            debris.velocity.y.negate();
                        }
                        --debris.bounceTicks;
                    }
                    debris.position.add(debris.velocity);
                }
                else {
                    // In the last phase the piece drifts without bouncing.
                    debris.position.add(debris.velocity);
                    if (debris.position.x.get() < -debris.frames[0].getWidth() || debris.position.x.get() > 240 + debris.frames[0].getWidth() || debris.position.y.get() < -debris.frames[0].getHeight() || debris.position.y.get() > 320 + debris.frames[0].getHeight()) {
                        debris.free = true;
                    }
                }
            }
        }
        this.player.tick();
        // This rebuilds the player's box from the position plus the offsets and size in
        // config.settings[96..99]. It must come after player.tick() and after the shot loop above,
        // which used this array as scratch.
        GameScreen.playerRect[0] = this.player.x.get() + this.player.config.settings[96];
        GameScreen.playerRect[1] = this.player.y.get() + this.player.config.settings[97];
        GameScreen.playerRect[2] = this.player.config.settings[98];
        GameScreen.playerRect[3] = this.player.config.settings[99];
        // Pickup collection uses the piece's frame size as its box.
        for (int i = 0; i < this.debris.length; ++i) {
            final Debris piece;
            if (!(piece = this.debris[i]).free) {
                GameScreen.tmpRectA[0] = piece.position.x.get();
                GameScreen.tmpRectA[1] = piece.position.y.get();
                GameScreen.tmpRectA[2] = piece.frames[0].getWidth();
                GameScreen.tmpRectA[3] = piece.frames[0].getHeight();
                if (rectsOverlap(GameScreen.playerRect, GameScreen.tmpRectA)) {
                    final Player collector = this.player;
                    switch (piece.kind) {
                        case 0: {
                            collector.bombs++;
                            // A type 0 pickup raises bombs up to config.bombCap(levels[4]); a
                            // pickup beyond that cap is turned into 1000 points.
                            if (collector.bombs > collector.config.bombCap(collector.levels[4])) {
                                GameScreen.instance.score += 1000;
                                collector.bombs = collector.config.bombCap(collector.levels[4]);
                            }
                            break;
                        }
                        case 1: {
                            // A type 1 pickup keeps levels[2] below settings[14], paying 1000 points
                            // when it is already at the top; levels[3] is kept below settings[25]
                            // the same way.
                            collector.levels[2]++;
                            if (collector.levels[2] >= collector.config.settings[14]) {
                                GameScreen.instance.score += 1000;
                                collector.levels[2] = (byte)(collector.config.settings[14] - 1);
                            }
                            collector.levels[3]++;
                            if (collector.levels[3] >= collector.config.settings[25]) {
                                collector.levels[3] = (byte)(collector.config.settings[25] - 1);
                            }
                            // The derived values are shotDamage = 48 + 16*levels[2] and spread =
                            // 16*levels[2]. For example, levels[2] = 2 gives 80 and 32.
                            collector.shotDamage = (short)(48 + (collector.levels[2] << 4));
                            // shotCount comes from settings[15 + levels[2]], a table indexed by
                            // the power level.
                            collector.shotCount = collector.config.settings[15 + collector.levels[2]];
                            collector.spread = (short)(collector.levels[2] << 3 << 1);
                            collector.homingCount = collector.config.settings[26 + collector.levels[3]];
                            collector.homingCount = 2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // A collected piece is freed whatever its type.
                    piece.free = true;
                }
            }
        }
        // tmpRectB keeps the bomb box for the whole missile loop, while tmpRectA is refilled for
        // each missile.
        final boolean bombActive = this.player.getBombBox(GameScreen.tmpRectB);
        for (int i = 0; i < this.enemyMissiles.length; ++i) {
            final Missile missile;
            // Missiles are ignored while player.safeTicks > 0, the same window in which
            // drawBackground blinks the player. At most one missile hits per tick because of the
            // break.
            if ((missile = this.enemyMissiles[i]).active && this.player.safeTicks <= 0) {
                missile.getBox(GameScreen.tmpRectA);
                if (this.player.canBeHit() && rectsOverlap(GameScreen.playerRect, GameScreen.tmpRectA)) {
                    this.player.hit(missile.damage);
                    missile.end();
                    break;
                }
                if (bombActive && rectsOverlap(GameScreen.tmpRectB, GameScreen.tmpRectA)) {
                    missile.end();
                }
            }
        }
        final BossTurret turret;
        // The boss attack hurts the player on each tick on which attackState is 123, the attack
        // animation is running and the attack overlaps the player's box.
        if (this.player.canBeHit() && this.boss != null && ((turret = this.boss).attackState == 123 && !turret.set.attack.idle) && this.boss.set.attack.overlaps(GameScreen.playerRect, GameScreen.tmpRectA)) {
            this.player.hit(this.boss.set.attackDamage);
        }
        // Touching an unbeaten boss's body counts as a collision.
        if (this.player.canBeHit() && this.boss != null && this.boss.set != null && this.boss.set.body != null && !this.boss.beaten && this.boss.set.body.overlaps(GameScreen.playerRect, GameScreen.tmpRectA)) {
            this.player.collide();
        }
        if (this.player.canBeHit()) {
            for (int i = 0; i < this.shots.length; ++i) {
                final Shot shot;
                // Shots whose unit has stats[25] other than 0 never collide with the player.
                if ((shot = this.shots[i]).active && shot.unit.stats[25] == 0) {
                    shot.getBox(GameScreen.tmpRectA);
                    if (rectsOverlap(GameScreen.playerRect, GameScreen.tmpRectA)) {
                        this.player.collide();
                    }
                }
            }
        }
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].idle) {
                this.effects[i].tick();
            }
        }
        // Game over comes after the post-life-loss delay. With delayTicks at 60, the test passes
        // on the 62nd tick, because the post-decrement lets the values 60 down to 0 fail. A score
        // that ranks goes to name entry, which returns to game over (36); otherwise game over
        // shows directly.
        if (this.player.lives < 0 && this.delayTicks-- < 0) {
            final int rank;
            if ((rank = ScoreBoard.get().table.rankOf(this.score)) != -1) {
                this.startNameEntry((byte)rank, 3, 36);
                this.subState = 38;
            }
            else {
                this.subState = 36;
            }
            this.exiting = true;
        }
        ++this.bgScroll;
        if (this.bgScroll >= 320) {
            this.bgScroll = 0;
        }
    }
    
    /**
     * This sets up levels 0..3 from the stage<stageIndex+1> resources, with 16 shot slots of which
     * the last is the boss slot. Starting level 0 sets lastStageReached, which the level-4 boss
     * sequence checks before choosing the win screen.
     */
    private byte loadLevel(final byte stageIndex) {
        try {
            // Level 0 sets lastStageReached, and the menu's level-4 shortcut clears it.
            if (stageIndex == 0 && !this.lastStageReached) {
                this.lastStageReached = true;
            }
            // Each level gets fresh pools: 16 shot slots, 64 enemy missiles, 32 player missiles
            // and 30 effects.
            this.shots = new Shot[16];
            this.enemyMissiles = new Missile[64];
            this.playerMissiles = new Missile[32];
            this.effects = new Effect[30];
            this.activeShots = new Shot[16];
            this.activeCount = 0;
            for (int i = 0; i < this.shots.length; ++i) {
                this.shots[i] = new Shot();
            }
            for (int j = 0; j < this.enemyMissiles.length; ++j) {
                (this.enemyMissiles[j] = new Missile()).flags = (short)j;
            }
            for (int k = 0; k < this.playerMissiles.length; ++k) {
                this.playerMissiles[k] = new Missile();
            }
            (this.stage = new StageData()).load(this.getClass().getResourceAsStream("/stage" + (stageIndex + 1) + ".bin"));
            this.stageStrips[0] = Image.createImage("/stage" + (stageIndex + 1) + "_" + 1 + ".png");
            this.stageStrips[1] = Image.createImage("/stage" + (stageIndex + 1) + "_" + 2 + ".png");
            this.stageStrips[2] = Image.createImage("/stage" + (stageIndex + 1) + "_" + 3 + ".png");
            this.stageStrips[3] = Image.createImage("/stage" + (stageIndex + 1) + "_" + 4 + ".png");
            if (this.player == null) {
                this.player = new Player();
                this.player.config = null;
                this.player.config = new PlayerConfig();
                this.player.config.load(this.getClass().getResourceAsStream("/player.bin"));
                this.player.config.loadImages();
                this.player.init(this.player.config);
            }
            else {
                this.player.config = null;
                this.player.config = new PlayerConfig();
                this.player.config.load(this.getClass().getResourceAsStream("/player.bin"));
                this.player.config.loadImages();
                this.player.reset(false);
            }
            for (int l = 0; l < this.effects.length; ++l) {
                this.effects[l] = new Effect();
            }
            this.images[2] = this.loadImage("/digits.png");
            this.images[0] = this.loadImage("/hud_health.png");
            this.images[3] = this.loadImage("/hud_pts.png");
            this.images[4] = this.loadImage("/dot_s2.png");
            this.images[5] = this.loadImage("/dot_s.png");
            this.images[7] = this.loadImage("/b1.png");
            this.images[8] = this.loadImage("/b2.png");
            this.images[9] = this.loadImage("/p1.png");
            this.images[10] = this.loadImage("/p2.png");
            (this.scoreDigits = new DigitFont()).init("0123456789/", 8, 8, 1, this.loadImage("/digits.png"));
            for (int m = 0; m < this.debris.length; ++m) {
                this.debris[m] = new Debris();
            }
            (this.missileAnim = new Animation()).load(this.getClass().getResourceAsStream("/missile01.ani"));
            this.missileAnim.image = this.loadImage("/aid_m.png");
            (this.bossSet = new BossSet()).load(this.getClass().getResourceAsStream(this.stage.bossFile));
            (this.boss = new BossTurret()).init(this.bossSet, (byte)0);
            this.boss.body.position.x.set((short)120);
        }
        catch (IOException ex) {}
        // The rest matches loadFinalLevel: the first wave, play subState 33, unpaused, and the
        // counters reset.
        this.stageOffset = this.stage.firstWave();
        this.stageTimer = this.stage.waves[this.stageOffset] * 20;
        this.subState = 33;
        this.pauseIndex = 0;
        this.paused = false;
        this.stageTicks = 0;
        if (this.firstRun) {
            this.score = 0;
        }
        Shot.fireDelay = 200;
        this.exiting = false;
        this.bgScroll = 0;
        return 100;
    }
    
    /**
     * This only records the request. The old pair goes into prevState and prevSubState, the target
     * into pendingState and pendingSubState, and state becomes 4. The next run() pass calls
     * applyStateChange; until then paint shows only the loading banner, and only if one was asked
     * for.
     */
    private void switchState(final int newState, final int newSubState, final boolean loading) {
        this.loading = loading;
        this.prevState = this.state;
        this.prevSubState = this.subState;
        this.pendingState = (byte)newState;
        this.pendingSubState = (byte)newSubState;
        this.state = 4;
    }
    
    /**
     * This runs the pending transition. It releases the resources owned by prevState, loads the
     * ones the pending state needs, then makes the pending pair current and clears all four
     * bookkeeping fields.
     */
    private void applyStateChange() {
        if (this.pendingState != -1 || this.pendingSubState != -1) {
            // The loading banner is forced onto the screen before the slow release and load steps.
            if (this.loading) {
                this.repaint();
                this.serviceRepaints();
            }
            switch (this.prevState) {
                case 1: {
                    this.clearImages();
                    this.clearImageCache();
                    break;
                }
                case 2: {
                    switch (this.prevSubState) {
                        case 20:
                        case 28: {
                            break;
                        }
                        default: {
                            // The intro text survives only when leaving subState 20 or 28.
                            this.introLines = null;
                            break;
                        }
                    }
                    this.clearImages();
                    this.clearImageCache();
                    for (int i = 0; i < 8; ++i) {
                        this.menuFrames[i] = null;
                    }
                    this.menuAnim = null;
                    break;
                }
                case 3: {
                    // Leaving play frees every pool, the stage, the boss, the images and the
                    // player's config; the next level start loads a new config.
                    this.boss = null;
                    this.bossSet = null;
                    this.player.config = null;
                    // Without exiting, the player object survives, and loadLevel or loadFinalLevel
                    // reinitialises it with player.reset(false) instead of creating a new one.
                    // Leaving play from the pause menu or the game-over screen sets exiting, so the
                    // player is dropped.
                    if (this.exiting) {
                        this.player = null;
                    }
                    this.enemyMissiles = null;
                    this.shots = null;
                    this.playerMissiles = null;
                    this.stage = null;
                    this.missileAnim = null;
                    this.effects = null;
                    this.activeShots = null;
                    this.clearImageCache();
                    this.clearImages();
                    this.gameOverImage = null;
                    this.gameOverAnim = null;
                    this.stageStrips[0] = null;
                    this.stageStrips[1] = null;
                    this.stageStrips[2] = null;
                    this.stageStrips[3] = null;
                    this.scoreDigits = null;
                    break;
                }
                default: {
                    break;
                }
            }
            switch (this.pendingState) {
                case 1: {
                    this.images[0] = this.loadImage("/logo.png");
                    GameScreen.soundOn = false;
                    break;
                }
                case 2: {
                    this.level = 0;
                    switch (this.pendingSubState) {
                        case 20: {
                            break;
                        }
                        // Any menu subState except 20 loads the menu art and animation and sets
                        // menu frame pacing to 50 ms.
                        default: {
                            this.menuIndex = 0;
                            this.images[7] = this.loadImage("/main_arrow.png");
                            for (int j = 0; j < 8; ++j) {
                                this.menuFrames[j] = this.loadImage("/m" + j + ".png");
                            }
                            this.images[5] = this.loadImage("/m_menu.png");
                            this.images[6] = this.loadImage("/m_panel.png");
                            this.images[9] = this.loadImage("/back.png");
                            (this.menuAnim = new Animation()).load(this.getClass().getResourceAsStream("/mainmenu.ani"));
                            this.menuAnim.image = this.images[5];
                            this.frameDelay = 50L;
                            break;
                        }
                    }
                    this.optionIndex = 0;
                    break;
                }
                default: {
                    break;
                }
            }
            this.state = this.pendingState;
            this.subState = this.pendingSubState;
            this.prevState = -1;
            this.prevSubState = -1;
            this.pendingState = -1;
            this.pendingSubState = -1;
        }
    }
    
    /**
     * This is the game loop. Each pass handles visibility, advances frameTick, runs the logic for
     * the current state, steers toward the pointer, repaints synchronously and waits out the rest
     * of frameDelay. Any exception in the play logic is printed, and the loop goes on.
     */
    public final void run() {
        // A fixed seed of 0 makes the random sequence repeat from one launch to the next, and with
        // it the pickup types and drift angles.
        GameScreen.random.setSeed(0L);
        this.frameDelay = 142L;
        while (this.running) {
            // Hiding the canvas during active play pauses it, and while the canvas is hidden the
            // loop only yields.
            if (this.isShown() != this.visible) {
                this.visible = this.isShown();
                if (!this.visible) {
                    if (this.state == 3 && (this.subState == 35 || this.subState == 33)) {
                        this.paused = true;
                    }
                }
            }
            if (!this.visible) {
                Thread.yield();
                continue;
            }
            final long frameStart = System.currentTimeMillis();
            ++this.frameTick;
            this.frameTick &= 0x7FFF;
            switch (this.state) {
                case 1: {
                    // Startup moves straight to the main menu on the first pass.
                    if (this.subState == 10) {
                        this.switchState(2, 23, false);
                    }
                    break;
                }
                case 3: {
                    if (!this.paused) {
                        ++this.stageTicks;
                    }
                    try {
                        switch (this.subState) {
                            // This loads the chosen level: 0..3 from stage files, and 4 as the
                            // boss sequence starting at the first boss.
                            case 30: {
                                if (this.level < 4) {
                                    this.loadLevel(this.level);
                                    break;
                                }
                                this.bossIndex = 0;
                                this.loadFinalLevel();
                                break;
                            }
                            // This loads another image set into the role slots and moves on to
                            // subState 37.
                            case 31: {
                                this.images[0] = this.loadImage("/store_bg.png");
                                this.images[3] = this.loadImage("/hud_health.png");
                                this.images[2] = this.loadImage("/dot_2.png");
                                this.images[1] = this.loadImage("/dot.png");
                                this.images[4] = this.loadImage("/msg_panel.png");
                                this.delayTicks = -1;
                                this.subState = 37;
                                break;
                            }
                            case 33: {
                                if (!this.paused) {
                                    this.updateGame();
                                    // The boss phase begins once stageTicks reaches stage.bossTime;
                                    // loadFinalLevel sets that to 5.
                                    if (this.stageTicks >= this.stage.bossTime) {
                                        this.subState = 35;
                                        this.spawnBoss();
                                    }
                                }
                                break;
                            }
                            case 34: {
                                if (!this.paused) {
                                    this.updateGame();
                                    // After a stage clear, play continues until player.centerY()
                                    // drops below -100, and then the next level loads.
                                    if (this.player.centerY() < -100) {
                                        this.nextLevel();
                                    }
                                }
                                break;
                            }
                            case 35: {
                                if (!this.paused) {
                                    if (this.bossRunning) {
                                        if (!this.boss.beaten) {
                                            this.boss.tick();
                                            final boolean bombActive = this.player.getBombBox(GameScreen.tmpRectB);
                                            for (int i = 0; i < this.playerMissiles.length; ++i) {
                                                final Missile missile;
                                                if ((missile = this.playerMissiles[i]).active) {
                                                    missile.getBox(GameScreen.tmpRectA);
                                                    // Player missiles that hit the boss body damage it
                                                    // and score the weapon's stats[11]. Missiles with
                                                    // flag bit 4 set hit without showing an effect.
                                                    if (this.bossSet.body.overlaps(GameScreen.tmpRectA, GameScreen.playerRect)) {
                                                        this.boss.hit(missile.damage);
                                                        missile.end();
                                                        this.score += (missile.weapon.stats[11] & 0xFF);
                                                        if ((missile.flags & 4) == 0) {
                                                            this.spawnEffect(missile.weapon.stats[10], (short)missile.position.x.get(), (short)(missile.position.y.get() - 47));
                                                        }
                                                    }
                                                }
                                            }
                                            if (bombActive && this.bossSet.body.overlaps(GameScreen.tmpRectB, GameScreen.playerRect)) {
                                                this.boss.hit(this.player.bombDamage);
                                                // Overlapping bomb damage lands on every tick; on
                                                // every fifth frame it also applies
                                                // boss.set.bombExtra and adds 500 points.
                                                if (this.frameTick % 5 == 0) {
                                                    this.boss.bombHit(this.boss.set.bombExtra, (byte)1);
                                                    this.score += 500;
                                                }
                                            }
                                        }
                                        else {
                                            // Once boss.beaten is set, delayTicks (60 from
                                            // onBossDefeated) must run out before moving on.
                                            --this.delayTicks;
                                            if (this.delayTicks < 0) {
                                                // In levels 0..3, the ship flies off (subState 34)
                                                // with a 40-tick delay.
                                                if (this.level != 4) {
                                                    this.player.leave();
                                                    this.subState = 34;
                                                    this.delayTicks = 40;
                                                }
                                                else {
                                                    // In level 4, the next of the four bosses loads
                                                    // while bossRunning is false, with yields between
                                                    // the steps. After the fourth boss, the win screen
                                                    // follows if the game began at level 0; otherwise
                                                    // the ship flies off.
                                                    ++this.bossIndex;
                                                    if (this.bossIndex != 4) {
                                                        this.bossSet = null;
                                                        this.boss = null;
                                                        this.bossRunning = false;
                                                        this.bossSet = new BossSet();
                                                        this.bossSet.load(this.getClass().getResourceAsStream("boss" + (this.bossIndex + 1) + ".bin"));
                                                        this.boss = new BossTurret();
                                                        Thread.yield();
                                                        this.boss.init(this.bossSet, (byte)0);
                                                        this.boss.body.position.x.set((short)120);
                                                        Thread.yield();
                                                        this.spawnBoss();
                                                        Thread.yield();
                                                        this.bossRunning = true;
                                                    }
                                                    else if (this.lastStageReached) {
                                                        ++GameScreen.clearCount;
                                                        this.winScroll = 320;
                                                        this.subState = 32;
                                                    }
                                                    else {
                                                        this.player.leave();
                                                        this.subState = 34;
                                                        this.delayTicks = 40;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // updateGame still runs on every unpaused boss tick, including
                                    // while the next boss loads.
                                    this.updateGame();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 4: {
                    this.applyStateChange();
                    break;
                }
                default: {
                    break;
                }
            }
            // steer toward the held pointer in one of eight directions
            if (this.state == 3 && (this.subState == 33 || this.subState == 35) && !this.paused && GameScreen.pointerHeld) {
                this.player.moving[0] = false;
                this.player.moving[1] = false;
                this.player.moving[2] = false;
                this.player.moving[3] = false;
                final short centerX = this.player.centerX();
                final short centerY = this.player.centerY();
                final int pointerX = GameScreen.pointerX;
                final int pointerY = GameScreen.pointerY;
                final int dx = pointerX - centerX;
                final int dy = pointerY - centerY;
                // Direction codes are 0 right, 1 down-right, 2 down, 3 down-left, 4 left, 5
                // up-left, 6 up and 7 up-right. The code is -1 when the pointer sits exactly on
                // (player.centerX(), player.centerY()).
                int direction;
                if (dx == 0 && dy == 0) {
                    direction = -1;
                }
                else if (dx == 0) {
                    if (dy < 0) {
                        direction = 6;
                    }
                    else {
                        direction = 2;
                    }
                }
                else if (dy == 0) {
                    if (dx < 0) {
                        direction = 4;
                    }
                    else {
                        direction = 0;
                    }
                }
                else if (dy < 0) {
                    // Above the ship, the 27/100 and 10/37 tests both cut at a ratio of about 0.27
                    // between the smaller and larger offset. In the left half, dx = -100 with dy =
                    // -20 gives 2700 > 2000, so pure left (4); with dy = -50 it gives 2700 < 5000,
                    // so up-left (5).
                    final int absDy = -dy;
                    if (dx < 0) {
                        final int absDx;
                        if ((absDx = -dx) == absDy) {
                            direction = 5;
                        }
                        else if (absDx > absDy) {
                            if (absDx * 27 > absDy * 100) {
                                direction = 4;
                            }
                            else {
                                direction = 5;
                            }
                        }
                        else if (absDx * 37 < absDy * 10) {
                            // In the mostly vertical case, absDx/absDy below 10/37 gives pure up:
                            // dx = -10 with dy = -100 gives 370 < 1000.
                            direction = 6;
                        }
                        else {
                            direction = 5;
                        }
                    }
                    else if (dx == absDy) {
                        direction = 7;
                    }
                    else if (dx > absDy) {
                        if (dx * 27 > absDy * 100) {
                            direction = 0;
                        }
                        else {
                            direction = 7;
                        }
                    }
                    else if (dx * 37 < absDy * 10) {
                        direction = 6;
                    }
                    else {
                        direction = 7;
                    }
                }
                else if (centerX > pointerX) {
                    // This branch covers dy > 0 with the pointer to the left, so dx < 0.
                    final int absDx;
                    if ((absDx = -dx) == dy) {
                        direction = 3;
                    }
                    else if (absDx > dy) {
                        if (absDx * 27 > dy * 100) {
                            direction = 4;
                        }
                        else {
                            direction = 3;
                        }
                    }
                    else if (absDx * 37 < dy * 10) {
                        direction = 2;
                    }
                    else {
                        direction = 3;
                    }
                }
                else if (dx == dy) {
                    direction = 1;
                }
                else if (dx > dy) {
                    if (dx * 27 > dy * 100) {
                        direction = 0;
                    }
                    else {
                        direction = 1;
                    }
                }
                else if (dx * 37 < dy * 10) {
                    direction = 2;
                }
                else {
                    direction = 1;
                }
                switch (direction) {
                    case 0: {
                        this.player.moving[3] = true;
                        break;
                    }
                    case 1: {
                        this.player.moving[3] = true;
                        this.player.moving[1] = true;
                        break;
                    }
                    case 2: {
                        this.player.moving[1] = true;
                        break;
                    }
                    case 3: {
                        this.player.moving[2] = true;
                        this.player.moving[1] = true;
                        break;
                    }
                    case 4: {
                        this.player.moving[2] = true;
                        break;
                    }
                    case 5: {
                        this.player.moving[2] = true;
                        this.player.moving[0] = true;
                        break;
                    }
                    case 6: {
                        this.player.moving[0] = true;
                        break;
                    }
                    case 7: {
                        this.player.moving[0] = true;
                        this.player.moving[3] = true;
                        break;
                    }
                    // With the pointer exactly on the ship's centre, steering stops until the next
                    // press or drag.
                    default: {
                        GameScreen.pointerHeld = false;
                        break;
                    }
                }
            }
            this.repaint();
            this.serviceRepaints();
            // The loop busy-waits with yields until frameDelay - elapsed - 10 ms have passed. With
            // 142 ms and 40 ms of work it waits 92 ms, and a negative wait skips the loop.
            final long elapsed = System.currentTimeMillis() - frameStart;
            final long wait = this.frameDelay - elapsed - 10L;
            final long waitStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - waitStart <= wait) {
                Thread.yield();
            }
        }
        // Once running is false, the MIDlet is told to finish.
        GameMidlet.instance.notifyDestroyed();
    }
    
    /**
     * This clamps coord into [low, high].
     */
    static void clampTo(final Coord low, final Coord coord, final Coord high) {
        if (coord.value < low.value) {
            coord.value = low.value;
            return;
        }
        if (coord.value > high.value) {
            coord.value = high.value;
        }
    }
    
    /**
     * This clamps value into [low, high].
     */
    public static short clampShort(final short low, short value, final short high) {
        if (value < low) {
            value = low;
        }
        else if (value > high) {
            value = high;
        }
        return value;
    }
    
    /**
     * A value below 0 jumps to high, and one above high jumps to 0.
     */
    public static short wrapShort(final short low, short value, final short high) {
        if (value < 0) {
            value = high;
        }
        else if (value > high) {
            value = 0;
        }
        return value;
    }
    
    /**
     * This keeps value within 0..2, the range that every caller passes as low and high.
     */
    private static byte clampByte(final byte low, byte value, final byte high) {
        if (value < 0) {
            value = 0;
        }
        else if (value > 2) {
            value = 2;
        }
        return value;
    }
    
    /**
     * A value below 0 jumps to high, and one above high jumps to 0. For example, with high = 5, -1
     * becomes 5 and 6 becomes 0.
     */
    private static byte wrapByte(final byte low, byte value, final byte high) {
        if (value < 0) {
            value = high;
        }
        else if (value > high) {
            value = 0;
        }
        return value;
    }
    
    /**
     * This maps a vector to one of 16 directions: 0 along +x, 4 along +y, 8 along -x and 12 along
     * -y, with the index growing from +x toward +y. slope is |y|*256/|x|; for example, (100, 50)
     * gives 128, which falls in the 54..171 band, so the index is 1.
     */
    static short angleIndex(final Vector2 vector) {
        final int absX = Math.abs(vector.x.value);
        final int absY = Math.abs(vector.y.value);
        int slope = 10000;
        // When x is 0, slope stays 10000, so the result is 4 or 12. A zero vector gives 4.
        if (absX != 0) {
            slope = (absY << 8) / absX;
        }
        // The cut-offs 53, 171, 378 and 1203, in slope units, are y/x ratios of about 0.21, 0.67,
        // 1.48 and 4.7.
        int index;
        // The quadrant tests overlap on the axes, and the first matching branch wins. (-5, 0)
        // lands in the second branch and gives 8, while (0, -5) falls through to the third and
        // gives 12.
        if (vector.x.value >= 0 && vector.y.value >= 0) {
            if (slope <= 53) {
                index = 0;
            }
            else if (slope <= 171) {
                index = 1;
            }
            else if (slope <= 378) {
                index = 2;
            }
            else if (slope <= 1203) {
                index = 3;
            }
            else {
                index = 4;
            }
        }
        else if (vector.x.value <= 0 && vector.y.value >= 0) {
            if (slope <= 53) {
                index = 8;
            }
            else if (slope <= 171) {
                index = 7;
            }
            else if (slope <= 378) {
                index = 6;
            }
            else if (slope <= 1203) {
                index = 5;
            }
            else {
                index = 4;
            }
        }
        else if (vector.x.value <= 0 && vector.y.value <= 0) {
            if (slope <= 53) {
                index = 8;
            }
            else if (slope <= 171) {
                index = 9;
            }
            else if (slope <= 378) {
                index = 10;
            }
            else if (slope <= 1203) {
                index = 11;
            }
            else {
                index = 12;
            }
        }
        else if (slope <= 53) {
            index = 0;
        }
        else if (slope <= 171) {
            index = 15;
        }
        else if (slope <= 378) {
            index = 14;
        }
        else if (slope <= 1203) {
            index = 13;
        }
        else {
            index = 12;
        }
        return (short)index;
    }
    
    /**
     * This treats a tap in the bottom-right corner, x 161..239 and y 271..319, as -7, and reports
     * whether the tap matched.
     */
    private boolean inExitArea(final int x, final int y) {
        if (x > 160 && x < 240 && y > 270 && y < 320) {
            this.keyPressed(-7);
            return true;
        }
        return false;
    }
    
    /**
     * This maps taps in the name-entry panel to keys. cell = x / 30 splits each 60 px column into
     * two halves, and column = cell / 2; column 3 (x 180 and up) commits with -5. In the current
     * column, the left half steps the letter back (-1) and the right half steps it forward (-2). A
     * tap in another column only moves the cursor there. For example, x 95 gives cell 3, column 1,
     * right half. Taps outside the panel fall through to the exit-area check.
     */
    private void handleRankingTap(final int x, final int y) {
        int column = -1;
        if (y > 226 && y < 281 && x > 0 && x < 240) {
            // each letter box is split into a lower and an upper half
            final int cell;
            if ((column = (cell = x / 30) / 2) == 3) {
                this.keyPressed(-5);
            }
            else {
                if (column == this.editCol) {
                    if (cell % 2 == 0) {
                        this.keyPressed(-1);
                    }
                    else {
                        this.keyPressed(-2);
                    }
                }
                this.editCol = (byte)column;
            }
        }
        if (column == -1) {
            this.inExitArea(x, y);
        }
    }
}
