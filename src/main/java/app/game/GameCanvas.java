package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements AudioSource, FontHolder, GameConfig {
    public static byte screenState = 0;
    public static byte subState = 0;
    // Bit mask of the currently pressed game keys
    public static int keyMask = 0;
    public static byte phase;
    private Image logoImageSmall;
    public static long lastTick;
    public static int introStep = 0;
    public static String[] texts;
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNOÑ6^PQRS7^TUV8^WXYZ9^*^#");
    public BattleScene level;
    public static int progress = 0;
    public static int maxProgress = 0;
    public boolean loading;
    public boolean dialogOpen;
    public static Image imgBackground = null;
    public static Image imgPanel = null;
    public static Image imgButton = null;
    public static Image imgFrame = null;
    public static Image imgIcon = null;
    public static Image imgCursor = null;
    public static Image imgBarFrame = null;
    public static Image imgHud = null;
    public static Image imgProgressBase = null;
    public static Image imgTitle = null;
    public static Image imgSelect = null;
    public static Image imgMark = null;
    public static Image imgDigit = null;
    public static Image imgNumbers = null;
    public static Image imgOverlay = null;
    public static Image imgPause = null;
    public static Image imgSure = null;
    public static Image imgEsc = null;
    public static Image imgSlot = null;
    public static Image imgAbout = null;
    public static Image imgHelp = null;
    public static Image imgWave = null;
    public static Image imgEffect = null;
    public static Image imgFace = null;
    public static Image imgArrow = null;
    public static Image imgEnding = null;
    public static Image imgBigMap = null;
    public static Image imgStar = null;
    public static Image imgMainMenu = null;
    public static Image headImage = null;
    public static Image imgStatIcons = null;
    public static Image imgNumbersLit = null;
    public static Image imgNumbersBonus = null;
    public static Image imgPoints = null;
    public static Image imgPlayerHead = null;
    public static Image imgStatusBar = null;
    public static Image imgBarEnd = null;
    public static Image imgHpFill = null;
    public static Image imgMpFill = null;
    public static SpriteSheet fontMenu = null;
    public static SpriteSheet fontMenuRect = null;
    public static SpriteSheet barProgress = null;
    public static SpriteSheet cursorSprite = null;
    public static SpriteSheet barFill = null;
    public static SpriteSheet fontSakura = null;
    public static Animator menuFontRenderer = null;
    public static int lastScore = 0;
    public static int lastLevel = 0;
    public static int tickCounter = 0;
    private boolean hasSave;
    public static int saveLevel = 0;
    public static BitmapFont langTable;
    public SoundPlayer soundManager;
    private int textHeight;
    public TextPanel textPanel;
    public static final String[] musicFiles = {"menu.mid", "level1.mid", "level2.mid"};
    public Image logoImage;
    public boolean introDone;
    public Graphics activeGraphics;
    public boolean renderEnabled;
    public Image backBuffer;
    public Graphics backGraphics;
    public Image frameImage;
    public int keyIndex;
    public boolean cheatOn;
    public int keyTimer;
    // Key sequence that toggles the cheat mode on the main menu
    public char[] cheatCode;
    private int textScroll;
    public int introPhase;
    public static int selectionIndex = 0;
    public int selectedIndex;
    public int menuOffset;
    public int menuTarget;
    public int barInset;
    public static long gameTime = 0L;
    public static boolean inGame = false;
    private boolean pointerHeld;
    private int pointerX;
    private int pointerY;
    public static boolean running = false;
    public static long totalElapsed = 0L;
    public static long lastFrameTime;
    public static int frameBudget;
    public static int frameCounter;
    public long frameStart;
    public long frameEnd;

    public GameCanvas() {
        loading = false;
        dialogOpen = false;
        hasSave = false;
        textHeight = 0;
        textPanel = new TextPanel();
        introDone = false;
        renderEnabled = true;
        keyIndex = 0;
        cheatOn = false;
        cheatCode = new char[]{'*', '#', '*', '#', '0', '0', '0'};
        textScroll = 0;
        introPhase = 0;
        selectedIndex = 0;
        menuOffset = 0;
        menuTarget = 0;
        barInset = 8;
        pointerHeld = false;
        pointerX = 0;
        pointerY = 0;
        setFullScreen(true);
        if (langTable == null) {
            langTable = BitmapFont.load(ResourceLoader.getInstance().loadBytes("mainlang.bin"));
        }
        soundManager = new SoundPlayer();
        GameCanvas.introStep = 0;
        GameCanvas.screenState = 0;
        GameCanvas.subState = 0;
        GameCanvas.inGame = false;
        GameCanvas.texts = GameCanvas.readTextLines("mainlang.dat");
        loadSaveData();
        int length = musicFiles.length;
        for (int i = 0; i < length; i++) {
            SoundPlayer.loadTrack(musicFiles[i], i);
        }
        loadMenuResources();
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    private void repaintIfLoading() {
        if (loading) {
            computeElapsed();
            repaint();
            serviceRepaints();
        }
    }

    private void loadIntroImages() {
        if (logoImageSmall == null) {
            logoImageSmall = ResourceCache.loadImage("logo0.png");
        }
        if (logoImage == null) {
            logoImage = ResourceCache.loadImage("zed.png");
        }
    }

    public static void loadProgressImages() {
        if (imgProgressBase == null) {
            imgProgressBase = ResourceCache.loadImage("10.png");
        }
        if (barProgress == null) {
            barProgress = ResourceCache.loadSprite("jindutiao");
        }
        if (barFill == null) {
            barFill = ResourceCache.loadSprite("rukona");
        }
    }

    private static void unloadProgressImages() {
        imgProgressBase = null;
        barProgress = null;
        barFill = null;
    }

    private void releaseIntroImages() {
        logoImageSmall = null;
        logoImage = null;
        System.gc();
    }

    public static void collectGarbage() {
        System.gc();
    }

    private void startIntro() {
        if (introDone) {
            return;
        }
        GameCanvas.maxProgress = 15;
        GameCanvas.progress = 0;
        loadMenuResources();
        GameCanvas.progress = 7;
        repaintIfLoading();
        GameCanvas.progress = 9;
        repaintIfLoading();
        repaintIfLoading();
        introDone = true;
    }

    public final void loadMenuResources() {
        menuOffset = (hasSave) ? 0 : 1;
        if (fontMenu == null) {
            fontMenu = ResourceCache.loadSprite("menufont");
        }
        if (fontMenuRect == null) {
            fontMenuRect = ResourceCache.loadSprite("menufontrect");
        }
        if (fontSakura == null) {
            fontSakura = ResourceCache.loadSprite("sakura");
        }
        if (menuFontRenderer == null) {
            menuFontRenderer = new Animator(fontSakura);
        }
        if (imgMainMenu == null) {
            imgMainMenu = ResourceCache.loadImage("mainmenu.png");
        }
    }

    public static void unloadMenuResources() {
        imgMainMenu = null;
        fontMenu = null;
        fontMenuRect = null;
        fontSakura = null;
        menuFontRenderer = null;
        ResourceCache.clear();
    }

    private static String[] readTextLines(String path) {
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(path);
            Vector vector = new Vector();
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read()) != -1) {
                if (read != 10) {
                    output.write(read);
                }
                if (read == 10) {
                    vector.addElement(new String(output.toByteArray(), "UTF-8"));
                    output.reset();
                }
            }
            String[] lines = new String[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (String) vector.elementAt(i);
                lines[i] = TextUtil.replace(lines[i], "^", "\n");
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            return lines;
        } catch (Exception error) {
            return null;
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        try {
            if (backBuffer == null) {
                backBuffer = Image.createImage(176, 208);
                backGraphics = backBuffer.getGraphics();
                try {
                    frameImage = Image.createImage("/x/kuang.png");
                } catch (IOException error) {
                    error.printStackTrace();
                }
            }
            renderScene(backGraphics);
            graphics.drawImage(backBuffer, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(frameImage, 0, 0, 0);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void renderScene(Graphics graphics) {
        activeGraphics = graphics;
        activeGraphics.setClip(0, 0, 176, 208);
        if (!running) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }
        if (loading || dialogOpen) {
            renderLevelProgress(activeGraphics);
            return;
        }
        switch (GameCanvas.screenState) {
            case 3:
                renderMainMenu(activeGraphics);
                break;
            case 4:
                renderMap(activeGraphics);
                break;
            case 5:
                switch (phase) {
                    case 2:
                        renderEnabled = false;
                        try {
                            level.render(activeGraphics);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        renderEnabled = true;
                        break;
                }
                break;
            case 15:
                renderMainMenuBg(activeGraphics);
                break;
            case 6:
            case 13:
                renderConfirmDialog(activeGraphics);
                break;
            case 8:
                renderAboutScreen(activeGraphics);
                break;
            case 9:
                renderHelpScreen(activeGraphics);
                break;
            case 12:
                renderExitConfirm(activeGraphics);
                break;
            case 0:
                renderIntro(activeGraphics);
                break;
            case 2:
                renderMusicQuestion(activeGraphics);
                break;
        }
        if (cheatOn) {
            graphics.setColor(16711680);
            graphics.drawString("作弊 ", 88, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void renderMusicQuestion(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16711680);
        langTable.drawString(graphics, GameCanvas.texts[11], 88, 104, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        graphics.drawString(GameCanvas.texts[8], 5, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameCanvas.texts[9], 173, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void handleCheatKey(char key) {
        if (GameCanvas.screenState != 3 || GameCanvas.subState != 0) {
            return;
        }
        if (key == cheatCode[keyIndex]) {
            keyTimer = 0;
            keyIndex++;
            if (keyIndex != cheatCode.length) {
                return;
            }
            cheatOn = !cheatOn;
        }
        keyIndex = 0;
    }

    private static void drawDialog(Graphics graphics, String text) {
        int lineHeight = FontHolder.font.getHeight() + 10;
        int textHeight = TextUtil.drawWrappedText(graphics, text, FontHolder.font, 25, 0, 126, lineHeight);
        int top;
        int textY = (top = 104 - (textHeight >> 1)) + 5;
        Painter.drawBackground(graphics, true);
        Painter.drawFrame(graphics, imgBarFrame, 20, top, 136, textHeight);
        graphics.setClip(20, top, 136, textHeight);
        TextUtil.drawParagraphs(graphics, text, FontHolder.font, 88, textY, 126, lineHeight, '&', Graphics.TOP | Graphics.HCENTER);
    }

    private void renderConfirmDialog(Graphics graphics) {
        int index;
        if (GameCanvas.screenState == 6) {
            index = 30;
        } else {
            if (GameCanvas.screenState != 13) {
                return;
            }
            index = 31;
        }
        drawDialog(graphics, GameCanvas.texts[index]);
    }

    private static void renderExitConfirm(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16711680);
        langTable.drawString(graphics, GameCanvas.texts[10], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(GameCanvas.texts[8], 5, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameCanvas.texts[9], 171, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // 关卡地图：已开启的关卡 0..saveLevel 和光标
    private static void renderMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(imgBigMap, 0, 0, 0);
        for (int i = 0; i <= saveLevel; i++) {
            graphics.drawImage(imgStar, 28 + i * 40, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
        cursorSprite.drawAnimation(graphics, 0, BattleScene.getPlayTime(), 28 + selectionIndex * 40, 88, 0, true);
        graphics.setColor(16711680);
        graphics.drawString(GameCanvas.texts[8], 5, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameCanvas.texts[9], 171, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void renderMainMenuBg(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(imgMainMenu, 0, 0, 0);
    }

    private void renderIntro(Graphics graphics) {
        try {
            switch (introPhase) {
                case 0:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                    if (logoImageSmall != null) {
                        graphics.drawImage(logoImageSmall, 88, 104 - logoImageSmall.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (gameTime - lastTick > 3000L) {
                        lastTick = gameTime;
                        introPhase = 1;
                    }
                    break;
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                    if (logoImage != null) {
                        graphics.drawImage(logoImage, 88, 104 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (gameTime - lastTick > 3000L) {
                        introStep = 1;
                    }
                    break;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void renderMainMenu(Graphics graphics) {
        menuTarget = menuOffset + selectedIndex;
        long playTime = BattleScene.getPlayTime();
        try {
            renderHud(graphics);
            menuFontRenderer.draw(graphics, 0, playTime, 88, 104, true);
            fontMenuRect.drawAnimation(graphics, 0, playTime, 88, 200 + (fontMenuRect.getRowHeight(0) - fontMenu.getRowHeight(0) >> 1), 0, true);
            fontMenu.drawAnimation(graphics, menuOffset + selectedIndex, playTime, 88, 200, 0, true);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void renderHud(Graphics graphics) {
        renderMainMenuBg(graphics);
    }

    private void renderLevelProgress(Graphics graphics) {
        long playTime = BattleScene.getPlayTime();
        int barWidth = barProgress.getRowWidth(0);
        int barLeft = 88 - (barWidth >> 1);
        int fillWidth = GameCanvas.progress * barWidth / GameCanvas.maxProgress;
        int innerFillWidth = GameCanvas.progress * (barWidth - (barInset << 1)) / GameCanvas.maxProgress;
        Painter.drawBackground(graphics, false);
        barFill.drawAnimation(graphics, 0, playTime, barLeft + fillWidth, 104, 0, true);
        barProgress.drawAnimation(graphics, 0, playTime, 88, 104, 0, true);
        for (int tick = 0; tick < innerFillWidth; tick++) {
            barProgress.drawAnimation(graphics, 1, playTime, barLeft + barInset + tick, 104 - (barProgress.getRowHeight(0) - barProgress.getRowHeight(1) >> 1), 0, true);
        }
    }

    public static void loadMapResources() {
        if (imgBigMap == null) {
            imgBigMap = ResourceCache.loadImage("bigmap.png");
        }
        if (cursorSprite == null) {
            cursorSprite = ResourceCache.loadSprite("cursor");
        }
        if (imgBarFrame == null) {
            imgBarFrame = ResourceCache.loadImage("8.png");
        }
        if (imgStar == null) {
            imgStar = ResourceCache.loadImage("star.png");
        }
    }

    private static void unloadMapResources() {
        imgBigMap = null;
        cursorSprite = null;
        imgBarFrame = null;
        imgStar = null;
    }

    private void updateGame() {
        gameTime += 80L;
        pollKeys();
        switch (GameCanvas.screenState) {
            case 0:
                updateIntro();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                loadMapResources();
                break;
            case 5:
                switch (phase) {
                    case 2:
                        if (level != null) {
                            if (pointerHeld) {
                                level.aimAt(pointerX + ScrollingTileMap.viewX, pointerY + ScrollingTileMap.viewY);
                            }
                            level.update();
                            break;
                        }
                        break;
                    case 1:
                        loading = true;
                        loadProgressImages();
                        level = new BattleScene(this);
                        level.onEnter();
                        repaintIfLoading();
                        GameCanvas.progress = GameCanvas.maxProgress;
                        if (GameCanvas.progress == GameCanvas.maxProgress) {
                            loading = false;
                        }
                        setPhase((byte) 2);
                        break;
                }
                break;
            case 6:
            case 13:
                loadDialogImages();
                break;
            case 9:
                break;
            default:
                return;
        }
    }

    private static void advanceIntroStep(int amount) {
        lastTick = gameTime;
        introStep += amount;
    }

    private void updateIntro() {
        switch (introStep) {
            case 1:
                advanceIntroStep(0);
                releaseIntroImages();
                startIntro();
                screenState = 2;
                break;
            case 0:
                loadIntroImages();
                break;
        }
    }

    private static void loadDialogImages() {
        if (imgProgressBase == null) {
            imgProgressBase = ResourceCache.loadImage("10.png");
        }
        if (imgBarFrame == null) {
            imgBarFrame = ResourceCache.loadImage("8.png");
        }
        if (imgSure == null) {
            imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (imgEsc == null) {
            imgEsc = ResourceCache.loadImage("Front-esc.png");
        }
    }

    private static void loadAboutImages() {
        if (imgProgressBase == null) {
            imgProgressBase = ResourceCache.loadImage("10.png");
        }
        if (imgBarFrame == null) {
            imgBarFrame = ResourceCache.loadImage("8.png");
        }
        if (imgSure == null) {
            imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (imgEsc == null) {
            imgEsc = ResourceCache.loadImage("Front-esc.png");
        }
        if (imgAbout == null) {
            imgAbout = ResourceCache.loadImage("about.png");
        }
    }

    private static void unloadAboutImages() {
        imgProgressBase = null;
        imgBarFrame = null;
        imgSure = null;
        imgEsc = null;
        imgAbout = null;
        imgHelp = null;
    }

    private static void loadHelpPageImages() {
        if (imgProgressBase == null) {
            imgProgressBase = ResourceCache.loadImage("10.png");
        }
        if (imgBarFrame == null) {
            imgBarFrame = ResourceCache.loadImage("8.png");
        }
        if (imgSure == null) {
            imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (imgEsc == null) {
            imgEsc = ResourceCache.loadImage("Front-esc.png");
        }
        if (imgHelp == null) {
            imgHelp = ResourceCache.loadImage("help.png");
        }
    }

    public final void setScreen(byte screen, byte flag) {
        int soundId;
        if (screen == 5) {
            if (saveLevel % 2 == 0) {
                soundId = 1;
            } else {
                soundId = 2;
            }
        } else {
            soundId = 0;
        }
        handleSoundEvent(soundId, -1);
        int panelHeight;
        int textY;
        TextPanel textPanel;
        String text;
        if (screen == 9) {
            loadHelpPageImages();
            int bodyY = 20 + imgHelp.getHeight() + 10;
            panelHeight = 208 - bodyY - imgSure.getHeight() - 20;
            int lineHeight = FontHolder.font.getHeight() + 10;
            textY = bodyY + 5;
            textHeight = TextUtil.measureWrappedHeight("剧情简介&也许是与世隔绝的不受影响，也许是自然界的天工开物，雷娜岛孕育了丰富的生命，它们分布在虚空异界，构建了雷娜岛的繁荣。然而，黑暗角落的贪婪生物，盯上了岛上的人杰地灵，企图不劳而获。原本平静的雷娜岛难免一场血雨腥风。岛上的生灵被魔化成邪恶的怪物，死亡和恐慌迅速蔓延。哀鸿遍野，愤怒无助，这癫狂的世界，期待一个神谕之人拯救这场大劫难……&这个世界需要一个守护者！拿起手中的武器吧，武器内封印的器灵将助你一臂之力！&&操作说明&飞行：相应方向键或数字键&近战攻击：确定键或数字键5&魔法技能：#（需激活器灵才可使用）&*键调出武器界面&右软键系统菜单&&消灭一定数量的敌人会奖励属性点，多使用近战攻击会让你更容易获得奖励。人物额外有三条生命，全部消耗完游戏失败。&示例工作室&客服电话：400-0000000或10000000000", FontHolder.font, 136, lineHeight, '&');
            textPanel = this.textPanel;
            text = "剧情简介&也许是与世隔绝的不受影响，也许是自然界的天工开物，雷娜岛孕育了丰富的生命，它们分布在虚空异界，构建了雷娜岛的繁荣。然而，黑暗角落的贪婪生物，盯上了岛上的人杰地灵，企图不劳而获。原本平静的雷娜岛难免一场血雨腥风。岛上的生灵被魔化成邪恶的怪物，死亡和恐慌迅速蔓延。哀鸿遍野，愤怒无助，这癫狂的世界，期待一个神谕之人拯救这场大劫难……&这个世界需要一个守护者！拿起手中的武器吧，武器内封印的器灵将助你一臂之力！&&操作说明&飞行：相应方向键或数字键&近战攻击：确定键或数字键5&魔法技能：#（需激活器灵才可使用）&*键调出武器界面&右软键系统菜单&&消灭一定数量的敌人会奖励属性点，多使用近战攻击会让你更容易获得奖励。人物额外有三条生命，全部消耗完游戏失败。&示例工作室&客服电话：400-0000000或10000000000";
            textPanel.setText(text, 20, textY, 136, panelHeight - 10, 5, 0, '&', FontHolder.font, -1);
        } else if (screen == 8) {
            loadAboutImages();
            int bodyY = 20 + imgAbout.getHeight() + 10;
            panelHeight = 208 - bodyY - imgSure.getHeight() - 20;
            int lineHeight = FontHolder.font.getHeight() + 10;
            textY = bodyY + 5;
            textHeight = TextUtil.measureWrappedHeight("游戏关于&业务名称：神谕之舞&客服电话：400-0000000或10000000000&客服邮箱：service@studio.example", FontHolder.font, 136, lineHeight, '&');
            textPanel = this.textPanel;
            text = "游戏关于&业务名称：神谕之舞&客服电话：400-0000000或10000000000&客服邮箱：service@studio.example";
            textPanel.setText(text, 20, textY, 136, panelHeight - 10, 5, 0, '&', FontHolder.font, -1);
        }
        GameCanvas.screenState = screen;
    }

    public final void setScreenSimple(byte screen) {
        setScreen(screen, (byte) -1);
    }

    private static void setPhase(byte newPhase) {
        phase = newPhase;
    }

    private void startLevel(int selectedLevel) {
        unloadMenuResources();
        inGame = true;
        setScreen((byte) 5, (byte) -1);
        BattleScene.nextScene = selectedLevel;
        setPhase((byte) 1);
    }

    @Override
    public final void keyPressed(int keyCode) {
        clearKeys();
        if (loading) {
            if (GameCanvas.screenState == 5 && GameCanvas.progress == GameCanvas.maxProgress && keyCode != -7 && keyCode != -8) {
                loading = false;
                unloadProgressImages();
                clearKeys();
                return;
            }
            return;
        }
        if (!dialogOpen) {
            keyInput.press(keyCode);
        } else if (keyCode == -7) {
            setScreen((byte) 3, (byte) -1);
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    @Override
    public final void pointerPressed(int x, int y) {
        // 画面居中绘制：换算成 176x208 画面内的坐标
        x -= getWidth() - 176 >> 1;
        y -= getHeight() - 208 >> 1;
        switch (GameCanvas.screenState) {
            case 0:
                break;
            case 1:
            case 4:
                break;
            case 2:
                if (x < 88 && y > 104) {
                    keyMask = 32768;
                } else if (x > 88 && y > 104) {
                    keyMask = 16384;
                }
                handleMusicChoice();
                break;
            case 3:
                if (x < 58 && y > 104) {
                    keyMask = 524288;
                } else if (x > 117 && y > 104) {
                    keyMask = 4;
                } else if (x > 58 && x < 117 && y > 104) {
                    keyMask = 8;
                }
                moveMenuSelection();
                break;
            case 5:
                switch (BattleScene.sceneState) {
                    case 0:
                        if (x < 52 && y > 188) {
                            keyMask = 65536;
                        } else if (x > 52 && x < 88 && y > 188) {
                            keyMask = 131072;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        } else if (!loading) {
                            if (BattleScene.isHit(x + ScrollingTileMap.viewX, y + ScrollingTileMap.viewY)) {
                                keyMask = 8;
                            } else {
                                pointerHeld = true;
                                pointerX = x;
                                pointerY = y;
                            }
                        }
                        break;
                    case 11:
                    case 12:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        }
                        break;
                    case 10:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        }
                        break;
                    case 2:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        } else if (x > 131 && y < 188) {
                            keyMask = 4;
                        } else if (x < 88 && y < 123 && y > 93) {
                            BattleScene.selectedRow = 0;
                        } else if (x < 88 && y > 123 && y < 153) {
                            BattleScene.selectedRow = 1;
                        } else if (x > 88 && x < 131 && y < 123 && y > 93) {
                            BattleScene.selectedRow = 2;
                        } else if (x > 88 && x < 131 && y > 123 && y < 153) {
                            BattleScene.selectedRow = 3;
                        }
                        break;
                    case 8:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        } else {
                            int row = 0;
                            while (row < 6) {
                                if (y > 100 + row * 25 && y < 125 + row * 25) {
                                    BattleScene.pauseMenuIndex = row;
                                }
                                row++;
                            }
                        }
                        break;
                    case 9:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        } else if (x < 45 && y < 188) {
                            keyMask = 524288;
                        } else if (x > 88 && y > 115 && y < 155) {
                            keyMask = 1;
                        } else if (x > 88 && y > 160 && y < 200) {
                            keyMask = 2;
                        }
                        break;
                    case 13:
                        if (x < 88 && y > 188) {
                            keyMask = 32768;
                        } else if (x > 88 && y > 188) {
                            keyMask = 16384;
                        } else {
                            int row = 0;
                            while (row < level.menuItems.length) {
                                if (y > 10 + row * (FontHolder2.fontHeight + 10) && y < FontHolder2.fontHeight + 10 + row * (FontHolder2.fontHeight + 10)) {
                                    level.menuIndex = row;
                                }
                                row++;
                            }
                        }
                        break;
                }
                break;
            case 6:
                if (x < 88 && y > 104) {
                    keyMask = 32768;
                } else if (x > 88 && y > 104) {
                    keyMask = 16384;
                }
                handleOverwriteConfirm();
                break;
            case 8:
            case 9:
                if (x > 88 && y < 104) {
                    keyMask = 1;
                } else if (x > 88 && y > 104 && y < 188) {
                    keyMask = 2;
                } else if (x > 88 && y > 188) {
                    keyMask = 16384;
                }
                handleScrollPanel();
                break;
            case 12:
                if (x < 88 && y > 104) {
                    keyMask = 32768;
                } else if (x > 88 && y > 104) {
                    keyMask = 16384;
                }
                handleExitConfirm();
                break;
            case 13:
                if (x < 88 && y > 104) {
                    keyMask = 32768;
                } else if (x > 88 && y > 104) {
                    keyMask = 16384;
                }
                handlePrologueChoice();
                break;
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        pointerHeld = false;
    }

    private void pollKeys() {
        if (keyInput == null) {
            return;
        }
        if (++keyTimer > 15) {
            keyTimer = 0;
            keyIndex = 0;
        }
        while (keyInput.hasEvent) {
            char key = keyInput.nextChar();
            switch (keyInput.eventType) {
                case 0:
                    handleCheatKey(key);
                    handleKeyChar(key);
                    break;
                case 1:
                    dispatchKeyChar(key);
                    break;
                default:
                    continue;
            }
            keyInput.eventType = -100;
        }
    }

    private void dispatchKeyChar(char key) {
        switch (GameCanvas.screenState) {
            case 4:
            case 5:
                releaseKeyChar(key);
                break;
        }
    }

    private static void releaseKeyChar(char key) {
        int mask;
        switch (key) {
            case '\u0000':
                mask = 0x8000;
                break;
            case '\u0001':
                mask = 0x4000;
                break;
            case '\u0002':
                mask = 8;
                break;
            case '\u0003':
                mask = 0x80000;
                break;
            case '\u0004':
                mask = 4;
                break;
            case '\u0005':
                mask = 1;
                break;
            case '\u0006':
                mask = 2;
                break;
            case '#':
                mask = 0x20000;
                break;
            case '*':
                mask = 0x10000;
                break;
            case '0':
                mask = 16;
                break;
            case '1':
                mask = 32;
                break;
            case '2':
                mask = 64;
                break;
            case '3':
                mask = 128;
                break;
            case '4':
                mask = 256;
                break;
            case '5':
                mask = 512;
                break;
            case '6':
                mask = 1024;
                break;
            case '7':
                mask = 2048;
                break;
            case '8':
                mask = 4096;
                break;
            case '9':
                mask = 8192;
                break;
            default:
                return;
        }
        releaseKey(mask);
    }

    private void handleKeyChar(char key) {
        mapKeyToFlag(key);
        switch (GameCanvas.screenState) {
            case 0:
                break;
            case 1:
                GameCanvas.screenState = 3;
                break;
            case 2:
                handleMusicChoice();
                break;
            case 3:
                moveMenuSelection();
                break;
            case 4:
                handleMapSelect();
                break;
            case 5:
                mapKeyToFlag(key);
            case 7:
            case 10:
            case 11:
            case 16:
                break;
            case 8:
            case 9:
                handleScrollPanel();
                break;
            case 6:
                handleOverwriteConfirm();
                break;
            case 12:
                handleExitConfirm();
                break;
            case 13:
                handlePrologueChoice();
                break;
        }
    }

    private void moveMenuSelection() {
        int menuSpan = 5 - menuOffset;
        if (isKeyHeld(1) || isKeyHeld(524288) || isKeyHeld(64) || isKeyHeld(256)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuSpan;
            }
            clearKeys();
        } else if (isKeyHeld(2) || isKeyHeld(4) || isKeyHeld(1024) || isKeyHeld(4096)) {
            selectedIndex++;
            if (selectedIndex > menuSpan) {
                selectedIndex = 0;
            }
            clearKeys();
        } else if (isKeyHeld(8) || isKeyHeld(512)) {
            unloadMenuResources();
            switch (menuTarget) {
                case 0:
                    selectionIndex = 0;
                    BattleScene.selectedItems.removeAllElements();
                    BattleScene.itemOwned[1] = 0;
                    BattleScene.itemOwned[3] = 0;
                    BattleScene.itemOwned[5] = 0;
                    startLevel(saveLevel);
                    break;
                case 1:
                    if (hasSave) {
                        setScreenSimple((byte) 6);
                    } else {
                        setScreenSimple((byte) 13);
                    }
                    break;
                case 2:
                    setScreenSimple((byte) 2);
                    break;
                case 3:
                    setScreenSimple((byte) 9);
                    break;
                case 4:
                    setScreenSimple((byte) 8);
                    break;
                case 5:
                    setScreenSimple((byte) 12);
                    break;
            }
            clearKeys();
        }
    }

    public final void enterGame() {
        if (!inGame) {
            handleSoundEvent(0, -1);
            loadMenuResources();
            setScreenSimple((byte) 3);
        } else {
            int soundId;
            if (saveLevel % 2 == 0) {
                soundId = 1;
            } else {
                soundId = 2;
            }
            handleSoundEvent(soundId, -1);
            BattleScene.hudTimer = 1;
            setScreenSimple((byte) 5);
            BattleScene.sceneState = 8;
        }
    }

    private void handleMusicChoice() {
        if (isKeyHeld(16384)) {
            Mid.musicOn = false;
            enterGame();
            SoundPlayer.stop();
        } else if (isKeyHeld(32768)) {
            Mid.musicOn = true;
            enterGame();
        }
        clearKeys();
    }

    private void handleOverwriteConfirm() {
        byte next;
        if (isKeyHeld(16384)) {
            loadMenuResources();
            next = 3;
        } else if (isKeyHeld(32768) || isKeyHeld(8) || isKeyHeld(512)) {
            if (hasSave) {
                saveProgressLevel(0);
                hasSave = false;
            }
            saveLevel = 4;
            next = 13;
        } else {
            clearKeys();
            return;
        }
        setScreenSimple(next);
        clearKeys();
    }

    private void handlePrologueChoice() {
        int levelIndex;
        if (isKeyHeld(16384)) {
            saveLevel = 0;
            levelIndex = 0;
        } else if (isKeyHeld(32768) || isKeyHeld(8) || isKeyHeld(512)) {
            levelIndex = 5;
        } else {
            clearKeys();
            return;
        }
        startLevel(levelIndex);
        clearKeys();
    }

    private void handleExitConfirm() {
        if (isKeyHeld(16384)) {
            loadMenuResources();
            setScreen((byte) 3, (byte) -1);
        } else if (isKeyHeld(32768)) {
            running = false;
        }
        clearKeys();
    }

    private void handleMapSelect() {
        if (isKeyHeld(1) || isKeyHeld(64) || isKeyHeld(524288) || isKeyHeld(256)) {
            selectionIndex--;
            if (selectionIndex < 0) {
                selectionIndex = saveLevel;
            }
        } else if (isKeyHeld(2) || isKeyHeld(4096) || isKeyHeld(4) || isKeyHeld(1024)) {
            selectionIndex++;
            if (selectionIndex > saveLevel) {
                selectionIndex = 0;
            }
        } else if (isKeyHeld(16384)) {
            selectionIndex = 0;
            unloadMapResources();
            loadSaveData();
            loadMenuResources();
            setScreenSimple((byte) 3);
        } else if (isKeyHeld(32768) || isKeyHeld(512) || isKeyHeld(8)) {
            unloadMapResources();
            saveLevel = selectionIndex;
            startLevel(selectionIndex);
        }
    }

    private void handleScrollPanel() {
        if (isKeyHeld(1) || isKeyHeld(64)) {
            textPanel.scroll(true, FontHolder.font.getHeight() + 10);
            textScroll++;
            if (textScroll >= 0) {
                textScroll = 0;
            }
        } else if (isKeyHeld(2) || isKeyHeld(4096)) {
            textPanel.scroll(false, FontHolder.font.getHeight() + 10);
            textScroll--;
            if (textScroll <= -textPanel.getScrollRange(FontHolder.font.getHeight() + 10) + 1) {
                textScroll = -textPanel.getScrollRange(FontHolder.font.getHeight() + 10) + 1;
            }
        } else if (isKeyHeld(16384)) {
            textScroll = 0;
            unloadAboutImages();
            if (!inGame) {
                unloadAboutImages();
                loadMenuResources();
                setScreenSimple((byte) 3);
            } else {
                unloadAboutImages();
                level.loadPauseImages();
                BattleScene.hudTimer = 1;
                setScreenSimple((byte) 5);
                BattleScene.sceneState = 8;
            }
        }
        clearKeys();
    }

    public final void loadSaveData() {
        SaveStore store;
        (store = new SaveStore("levelSave")).open();
        if (store.getRecordCount() == 0) {
            saveLevel = 4;
            hasSave = false;
        } else {
            hasSave = true;
            store.loadValue();
            saveLevel = SaveStore.savedValue;
        }
        store.close();
    }

    // 进入下一关：记下并保存关卡进度
    public final void loadStage(int stage) {
        saveLevel = stage;
        saveProgressLevel(stage);
    }

    public final void saveProgressLevel(int level) {
        writeSaveLevel(level);
    }

    private void writeSaveLevel(int level) {
        SaveStore store;
        (store = new SaveStore("levelSave")).open();
        if (store.getRecordCount() == 0) {
            store.appendInt(level);
        } else {
            store.loadValue();
            int value;
            if (hasSave) {
                value = level;
            } else if (level > SaveStore.savedValue) {
                value = level;
            } else {
                value = SaveStore.savedValue;
            }
            store.saveValue(value);
        }
        store.close();
    }

    private static void mapKeyToFlag(char key) {
        switch (key) {
            case '\u0000':
                keyMask |= 0x8000;
                break;
            case '\u0001':
                keyMask |= 0x4000;
                break;
            case '\u0002':
                keyMask |= 8;
                break;
            case '\u0003':
                keyMask |= 0x80000;
                break;
            case '\u0004':
                keyMask |= 4;
                break;
            case '\u0005':
                keyMask |= 1;
                break;
            case '\u0006':
                keyMask |= 2;
                break;
            case '#':
                keyMask |= 0x20000;
                break;
            case '*':
                keyMask |= 0x10000;
                break;
            case '0':
                keyMask |= 16;
                break;
            case '1':
                keyMask |= 32;
                break;
            case '2':
                keyMask |= 64;
                break;
            case '3':
                keyMask |= 128;
                break;
            case '4':
                keyMask |= 256;
                break;
            case '5':
                keyMask |= 512;
                break;
            case '6':
                keyMask |= 1024;
                break;
            case '7':
                keyMask |= 2048;
                break;
            case '8':
                keyMask |= 4096;
                break;
            case '9':
                keyMask |= 8192;
                break;
        }
    }

    public static boolean isKeyHeld(int mask) {
        if (keyMask == mask) {
            return true;
        }
        return false;
    }

    public static void releaseKey(int mask) {
        if (keyMask == mask) {
            keyMask = 0;
        }
    }

    public static void clearKeys() {
        keyMask = 0;
    }

    public final void runGameLoop() {
        try {
            keyInput.reset();
            lastFrameTime = System.currentTimeMillis();
            frameBudget = 0;
            running = true;
            while (running) {
                frameCounter++;
                if (frameCounter > 10000) {
                    frameCounter = 0;
                }
                frameStart = System.currentTimeMillis();
                frameBudget = (int) (frameBudget + computeElapsed());
                if (renderEnabled) {
                    if (!loading) {
                        updateGame();
                    }
                    repaint();
                }
                frameBudget -= 80;
                // Keeps each frame at about 80 ms
                try {
                    frameEnd = System.currentTimeMillis();
                    if (frameEnd - frameStart < 80L) {
                        Thread.sleep(80L - (frameEnd - frameStart));
                    }
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }
            keyInput.reset();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Time since the previous call, capped at 160 ms
    private static long computeElapsed() {
        long now;
        long delta = (now = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = now;
        totalElapsed += delta;
        if (delta < 160L) {
            return delta;
        }
        return 160L;
    }

    @Override
    public final void showNotify() {
        handleSoundEvent(soundManager.currentTrack, -1);
        if (inGame && level != null) {
            level.resume();
        }
    }

    @Override
    public final void hideNotify() {
        Mid.log("hideNotify:");
        keyInput.reset();
        stopSounds();
        if (inGame && level != null) {
            BattleScene.pauseRequested = true;
            level.pause();
        }
    }

    public final void setProgress(int value) {
        GameCanvas.progress = value;
        repaintIfLoading();
    }

    private void drawPanel(Graphics graphics, Image image) {
        int height = image.getHeight();
        int width;
        int boxWidth = (width = image.getWidth()) + 20;
        int boxHeight;
        int bodyY = (boxHeight = 20 + height) + 10;
        int bodyHeight = 208 - bodyY - imgSure.getHeight() - 20;
        int scrollY = bodyY + 5;
        int scrollHeight = bodyHeight - 10;
        FontHolder.font.getHeight();
        Painter.drawBackground(graphics, true);
        Painter.drawFrame(graphics, imgBarFrame, 88 - (boxWidth >> 1), 0, boxWidth, boxHeight);
        Painter.drawClipped(graphics, image, 88 - (width >> 1), 10, width, height, 0, 0, 0);
        Painter.drawFrame(graphics, imgBarFrame, 10, bodyY, 156, bodyHeight);
        if (textPanel.getScrollRange(FontHolder.font.getHeight() + 10) > 0) {
            drawScrollBar(graphics, 151, scrollY, 5, scrollHeight, textPanel.getScrollRange(FontHolder.font.getHeight() + 10), textScroll);
        }
        graphics.setColor(16777215);
        textPanel.draw(graphics, 0, 0, false, false);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int max, int value) {
        int innerX = x + 1;
        int innerY = y + 1;
        int innerWidth = width - 1;
        int innerHeight = height - 1;
        graphics.setColor(13421823);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(6443111);
        graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
        graphics.setColor(0);
        graphics.fillRect(innerX, innerY - value * innerHeight / max, innerWidth, innerHeight / max);
    }

    private void renderAboutScreen(Graphics graphics) {
        drawPanel(graphics, imgAbout);
    }

    private void renderHelpScreen(Graphics graphics) {
        drawPanel(graphics, imgHelp);
    }

    public final void handleSoundEvent(int id, int value) {
        soundManager.play(id, value, this);
    }

    private void stopSounds() {
        SoundPlayer.stop();
    }
}
