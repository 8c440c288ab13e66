/*
 * Runs one level of the game and every screen layered over it: live play, the pause menu, the
 * attribute and inventory panels, dialogue, ending and game-over text, and a paid-message shop
 * flow. The static sceneState picks the screen. setScene loads the images that screen needs, and
 * render and update each switch on the same value. Game objects sit in the static actors array,
 * which updateGame prunes, compacts, sorts by position and updates on every play tick before
 * drawActors paints them in that order. Much of the state is static and shared with GameCanvas,
 * Entity and Battlefield, such as the player, the HUD timer, upgrade counters and spent points.
 * onEnter must run before update or render, because it builds the actor array, the level loader
 * and the player that both of them read.
 */
package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 战斗场景 - 处理游戏核心玩法
 */
public final class BattleScene implements AudioSource, FontHolder, GameConfig {

    /**
     * LevelLoader reads this in onEnter. setScene(0) then puts it back to -1, and updateGame
     * reloads the level whenever it is 0 or higher.
     */
    public static int nextScene = 0;           // 待加载的关卡（-1 表示无）
    /**
     * Set to this in onEnter and handed to the LevelLoader built there.
     */
    public BattleScene owner;                  // 当前场景实例
    /**
     * Picks the branch taken by render and update. Values 0–2 and 8–18 have cases. -1, set by
     * restartLevel, makes update return at once while the level reloads.
     */
    public static int sceneState;              // 当前场景状态
    /**
     * Read only at the top of drawHud. While it is nonzero, drawHud also skips the hudTimer step
     * that opens the pause menu.
     */
    public static int hudHidden;               // 非0时不绘制HUD
    public int cursorX;
    public int cursorY;
    public int buttonWidth = 20;
    public int buttonHeight = 20;

    public int frameCount;
    public GameCanvas gameState;               // 所属画布
    public static byte pendingEffect;
    /**
     * updateShake alternates this between +3 and -3 and sets it to 0 when the countdown runs out.
     */
    public static byte effectValue;                                    // 晃动值
    /**
     * -1 means no shake. Any value of 0 or more makes updateShake run until it drops below zero.
     */
    public static byte effectCountdown = -1;                           // 晃动倒计时
    public static int frameBase = 0;                                   // 近战黑屏帧的起点
    // 场景切换效果
    public int transitionMode;
    public int transitionX;
    public int transitionY;
    public int transitionProgress;
    public int transitionStep;

    // ===== 资源 =====
    public LevelLoader spawner; // 关卡加载器
    /**
     * drawBackground renders it only while it is non-null. clearResources drops it when leaving
     * the run.
     */
    public static ScrollingTileMap camera;      // 相机/背景
    /**
     * While true, updateGame negates shakeOffset on every play tick, so the offset flips sign each
     * frame.
     */
    public static boolean flipped;                              // 翻转标志
    public int shakeOffset;                    // 晃动偏移
    /**
     * getViewport refills this one object on every call instead of allocating a new one. Its
     * starting values are overwritten before any visibility test reads them.
     */
    public Rect viewRect = new Rect(100, 100, 10, 10); // 视野矩形
    /**
     * initPlayer creates this only when it is null, so the same object is reinitialised across
     * level restarts until clearResources nulls it.
     */
    public static Battlefield player;           // 玩家角色

    // 图片资源
    public static SpriteSheet bulletImage = null;  // 子弹1
    public static SpriteSheet bullet2Image = null; // 子弹2
    public static SpriteSheet bullet3Image = null; // 子弹3
    public static SpriteSheet phoenixImage = null; // 凤凰特效1
    public static SpriteSheet phoenix2Image = null; // 凤凰特效2
    public static SpriteSheet phoenix3Image = null; // 凤凰特效3
    public static SpriteSheet eatImage = null;     // eat 素材
    public static SpriteSheet zidanImage = null;   // 子弹素材

    public static SpriteSheet zhadanImage = null;  // 炸弹素材
    /**
     * Loaded only when saveLevel is 4. onEnter nulls it and both of its animators so that another
     * level never keeps them.
     */
    public static SpriteSheet mapImage = null;     // 地图
    public static Animator mapAnimA = null;      // 地图动画1
    public static Animator mapAnimB = null;      // 地图动画2
    public static Animator bombAnim = null;      // 炸弹动画

    public static SpriteSheet menuImage = null;     // 菜单图片
    /**
     * Loaded by loadDialogueImages and nulled again by clearHead when a dialogue ends.
     */
    public static SpriteSheet aimImage = null;     // 对话翻页指示
    /**
     * Loaded along with the HUD images in loadHudImages. clearResources does not null it.
     */
    public static Image bloodImage = null;     // 血迹素材
    /**
     * Loaded only on level 4. While showFlashHint is set, drawHud shows it on three of every four
     * frames.
     */
    private Image four10Image = null;   // 关卡4闪烁提示图

    public SpriteSheet four11Image = null; // four11 素材
    public Animator four11Anim = null;  // four11 动画

    /**
     * Digit strip that drawHud cuts with livesNumberCells to show the lives counter.
     */
    private Image frontHitImage = null; // 数字图（Front-hit4）

    // Actor 管理
    public static int actorCount = 0;                            // Actor数量
    /**
     * loadGameImages allocates 150 slots, but addActor stops taking actors at 149. Slots at or
     * above actorCount are not read by the update and draw loops.
     */
    public static Entity[] actors;             // Actor数组
    /**
     * compactActors builds a fresh array here on every play tick and then makes it the live actors
     * array.
     */
    public static Entity[] actorsBuffer;        // Actor缓冲数组

    // 地图坐标
    public static int startX = 0;      // 起始X
    public static int startY = 120;    // 起始Y
    /**
     * aimAt adds these offsets when it snaps the player onto a target. initPlayer resets both to
     * 0.
     */
    public static int offsetX = 0;     // 偏移X
    public static int offsetY = 0;     // 偏移Y

    /**
     * Ranges 0–5, or 0–4 on level 4, where the last menu entry is neither drawn nor reachable.
     */
    public static int pauseMenuIndex = 0;           // 暂停菜单选项索引
    /**
     * finishRound sets this on level 4 when the dialogue choice is 2. clearResources clears it.
     */
    public static boolean showFlashHint = false;           // 是否显示关卡4闪烁提示
    /**
     * Indexed by item id. The shop sets only ids 1 and 5 here, and checks them to refuse a second
     * purchase.
     */
    public static int[] itemOwned = {0, 0, 0, 0, 0, 0}; // 道具持有标志

    // 商品名称
    public String[] menuItems = {"振奋石*4", "无限魔法", "属性点", "晶玉扇", "护魂伞"};
    /**
     * Feeds both the message-count formula in updateSmsMenu and the price shown on the confirm
     * screen.
     */
    public int[] itemPrices = {2, 4, 2, 2, 2}; // 各商品价格
    public int menuIndex = 0;          // 当前选中项
    /**
     * update sets this back to 0 whenever FontHolder2.ready is raised. updateSmsMenu treats 50 as
     * already owned.
     */
    public int fireDelay = 0;          // 为50时表示已拥有无限魔法
    /**
     * updateLevel adds this straight into the free attribute points in GameCanvas.lastLevel.
     */
    public int bonusAttack = 0;        // 购买获得的属性点
    /**
     * Gates updateShopMenu: while it is false, no purchase effect is applied. Leaving screen 16 by
     * key sets it back to true.
     */
    public boolean firstRun = true;   // 购买效果待生效标志

    // 商品描述
    public String[] itemDescriptions = {"使子弹威力提升至最大，死亡后效果消失!",
            "使得玩家魔法值无限，死亡后效果消失!",
            "为玩家增加3点属性点，游戏结束时消失!",
            "使玩家获得晶玉扇，游戏结束时消失!",
            "使玩家获得护魂伞，游戏结束时消失!"
    };

    // 短信订单信息
    public ItemInfo smsOrder;
    /**
     * One slot per shop item, plus slot 5 for revival. The array is persisted in record store
     * "SMS" as ints in index order. A nonzero slot means a purchase still has messages left to
     * send.
     */
    public int[] purchaseCounts = new int[itemDescriptions.length + 1]; // 剩余需发送短信条数
    /**
     * Holds the last isSent result in checkSmsResult. The send thread starts a message only while
     * this is false.
     */
    public boolean smsPending = false; // 短信发送结果
    public SmsSender smsSender;          // 短信发送对象

    // 说明画面文字
    private int textVisibleLines = 0;    // 可见行数
    private int textScroll = 0;        // 滚动位置
    private int textLineCount = 0;     // 总行数

    // 对话界面
    public int dialogFontHeight = FontHolder.font.getHeight();
    public int sentenceIndex = 0;          // 当前对话句索引
    public int dialogPage = 0;       // 当前对话翻页
    public int dialogLineCount = 0;          // 当前对话文字行数

    /**
     * Set through setChoice. drawDialogue multiplies it by 6 to pick the dialogue group, and on
     * level 4 finishRound gives values 2 and 3 special handling.
     */
    public static int pendingChoice = 0; // 对话组选择
    /**
     * Recomputed in every drawDialogue call as saveLevel + 1 + pendingChoice * 6. For example,
     * level 2 with choice 1 gives group 9.
     */
    public int dialogGroup = 0;         // 对话组索引
    public int panelWidth = 150;       // 面板宽度

    // ===== 属性界面 =====
    public static int selectedRow = 0;      // 当前选中属性

    public int highlightWidth = 45;         // 选中高亮宽度
    /**
     * drawAttributePanel swaps the selected row's entry to the lit digit image on every frame and
     * the others back to the plain one.
     */
    public Image[] iconImages = {       // 各属性数值使用的数字图
            GameCanvas.imgNumbers,
            GameCanvas.imgNumbers,
            GameCanvas.imgNumbers,
            GameCanvas.imgNumbers
    };
    public String[] labelTexts = {       // 属性说明文字
            GameCanvas.texts[20],
            GameCanvas.texts[21],
            GameCanvas.texts[22],
            GameCanvas.texts[23]
    };
    /**
     * Pixel offset of the attribute description. It moves up one pixel per frame when the text is
     * too tall, and goes back to 0 when the selection changes.
     */
    public int labelScroll = 0;        // 说明滚动位置
    public int textMargin = 10;        // 文字间距
    public int blinkRate = 10;         // 闪烁频率
    /**
     * Holds Integer item ids in the order they were added. Inventory row i shows element i-1,
     * after the fixed row 0.
     */
    public static Vector selectedItems = new Vector(); // 已获得的道具
    /**
     * Number of list rows that fit in the inventory window before scrolling starts.
     */
    public int visibleRows = 3;      // 可见行数
    public String[] rowLabels = {"", "", "", "", "", ""}; // 行标签
    /**
     * Index among all inventory rows, counting the fixed row 0. It stays between 0 and rows-1.
     */
    public int selectedIndex = 0;      // 当前选中索引
    /**
     * The cursor's row within the window, 0 to visibleRows-1. scrollOffset plus this value is the
     * list row it marks.
     */
    public int topVisibleRow = 0;      // 光标在可见区域中的行
    /**
     * Number of list rows scrolled off the top. It never exceeds rows minus visibleRows.
     */
    public int scrollOffset = 0;       // 滚动偏移
    public int[] rowColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF}; // 行颜色

    /**
     * Value columns in the inventory sit this many digit widths right of the stat icon.
     */
    public int valueOffsetDigits = 5;         // 数值偏移（以数字宽度计）
    public int descScroll = 0;         // 描述滚动位置
    /**
     * drawInventory replaces this on every frame with the description for the selected row's item
     * id.
     */
    public String descText = GameConfig.weaponDescriptions[0]; // 描述文字
    public int itemCount = 0;

    // 暂停菜单
    public int panelTotalW = 150;               // 面板总宽度
    public int fontHeight = FontHolder.font.getHeight(); // 字体高度
    public int halfHeight = fontHeight >> 1;         // 半高
    public String[] menuLabels = {GameCanvas.texts[3], GameCanvas.texts[17], GameCanvas.texts[1], GameCanvas.texts[6], GameCanvas.texts[18], GameCanvas.texts[38]}; // 菜单项标签
    public int labelCount = menuLabels.length;    // 标签数量
    /**
     * Seven slots of 1.5 font heights. For example, a 12-pixel font gives 7 * 18 = 126 pixels.
     */
    public int panelHeight = (labelCount + 1) * (fontHeight + halfHeight); // 面板高度
    public int highlightColor = 0xFF9900;       // 高亮颜色
    public int[] labelColors = {0xCCCCFF, 0xCCCCFF, 0xCCCCFF, 0xCCCCFF, 0xCCCCFF, 0xCCCCFF}; // 标签颜色
    /**
     * With the 150-pixel panel this is 140, and drawPauseMenu centres it horizontally.
     */
    public int innerWidth = panelTotalW - 10;        // 高亮条宽度
    /**
     * Non-positive scroll offset for the ending and game-over text. updateScroll decrements it
     * once per update.
     */
    public int textOffset = 0;       // 文字偏移
    /**
     * Lowest value textOffset may reach before updateScroll resets it and leaves for the menu. The
     * draw methods recompute it on every frame.
     */
    public int textMaxScroll = 0;      // 最大滚动位置

    public int padding = 2;   // 内边距

    // 游戏HUD
    public int hpBarWidth = 80;           // 血条宽度
    public int skillBarX = 20;           // 技能栏X
    /**
     * Stays 0 during play. While pauseRequested is set, drawHud counts it up, and the frame it
     * equals 1 opens the pause menu. The skill slot is drawn only while it is 0.
     */
    public static int hudTimer = 0;           // HUD计时器
    public int hpBarX = 40;         // 血条X
    public int[][] hudOffsets = {{9, 3}, {32, 3}};  // 技能图标偏移
    /**
     * Set to 0, -1 or -2 by the class of the equipped item. drawHud adds it to the skill icon
     * indices 5 and 2.
     */
    public int skillIconOffset = 0;       // 技能图标偏移量
    /**
     * Raised by updateLevel from the score and reset to 1 by clearResources. Each level above 1 is
     * worth 4 attribute points.
     */
    public int level = 1;             // 当前等级
    /**
     * Stats of the currently equipped row. The inventory shows each row's difference from these,
     * and equipping copies the row's stats in.
     */
    public static int[] equippedStats = {            // 当前装备的属性
            GameConfig.weaponStats[0][0],
            GameConfig.weaponStats[0][1],
            GameConfig.weaponStats[0][2],
            GameConfig.weaponStats[0][3]
    };
    /**
     * updateInventory refills these on every update: one row for the base entry and one per owned
     * item.
     */
    public int[][] rowStats = new int[6][4]; // 每行各列显示的数据
    /**
     * Item id for each inventory row. It selects the weapon description and sets the combo class
     * on equip.
     */
    public int[] rowIds = new int[6];         // 每行数据的ID
    /**
     * Selected row's stat minus the equipped stat. drawCount shows nonzero values next to the
     * matching stat.
     */
    public int deltaA = 0;       // Δ1
    public int deltaB = 0;       // Δ2
    public int deltaC = 0;       // Δ3
    public int deltaD = 0;       // Δ4
    /**
     * Set to 12 times the equipped item id when equipping, so id 3 gives 36.
     */
    public static int comboTimer = 0;
    /**
     * 0 for item ids below 2, 2 for ids 2–3 and 1 for ids above 3, chosen when equipping.
     */
    public static int comboType = 0;

    // 游戏逻辑
    private int moveStep = 14;              // 移动步长
    /**
     * updateGame sets this on key 16384, and drawHud then counts hudTimer up to open the pause
     * menu. Every path that resumes play clears it.
     */
    public static boolean pauseRequested;           // 打开暂停菜单标志
    /**
     * True when the inventory was opened straight from play, so backing out returns to play rather
     * than to the pause menu.
     */
    public boolean openedFromGame = false;         // 从游戏中直接打开物品栏
    /**
     * Sum of paused milliseconds. resume adds to it and getPlayTime subtracts it.
     */
    public static long pausedTotal = 0;           // 暂停累计时间
    public long pauseStart;                   // 暂停开始时间
    public boolean isPaused;                    // 暂停标志

    /**
     * Reads any saved message counts and loads the pause images at construction. The actor array,
     * level loader and player come later, from onEnter.
     */
    public BattleScene(GameCanvas parent) {
        this.gameState = parent;
        loadCounts();
        loadPauseImages();
    }

    /** 获取当前关卡 */
    public final int getLevel() {
        return GameCanvas.saveLevel;
    }

    /** 加载游戏资源 */
    private void loadGameImages() {
        try {
            // 初始化Actor数组
            actors = new Entity[150];
            actorCount = 0;

            // Progress values count toward GameCanvas.maxProgress, which onEnter sets to 20 just
            // before this call.
            gameState.setProgress(3);
            gameState.setProgress(7);

            if (GameCanvas.barFill == null) {
                GameCanvas.barFill = ResourceCache.loadSprite("rukona");
            }

            // 加载子弹图片
            if (bulletImage == null) {
                bulletImage = ResourceCache.loadSprite("bullet");
            }
            if (bullet2Image == null) {
                bullet2Image = ResourceCache.loadSprite("bullet2");
            }
            if (bullet3Image == null) {
                bullet3Image = ResourceCache.loadSprite("bullet3");
            }

            // 凤凰特效
            if (phoenixImage == null) {
                phoenixImage = ResourceCache.loadSprite("Effect_Phoenix");
            }
            if (phoenix2Image == null) {
                phoenix2Image = ResourceCache.loadSprite("Effect_Phoenix2");
            }
            if (phoenix3Image == null) {
                phoenix3Image = ResourceCache.loadSprite("Effect_Phoenix3");
            }

            // 菜单图片
            if (menuImage == null) {
                menuImage = ResourceCache.loadSprite("menu1");
            }

            // 关卡4特有加载
            if (GameCanvas.saveLevel == 4) {
                if (mapImage == null) {
                    mapImage = ResourceCache.loadSprite("ditu");
                }
                if (mapAnimA == null) {
                    mapAnimA = new Animator(mapImage);
                }
                if (mapAnimB == null) {
                    mapAnimB = new Animator(mapImage);
                }
            }

            if (zhadanImage == null) {
                zhadanImage = ResourceCache.loadSprite("zhadan");
            }
            // 炸弹动画
            if (bombAnim == null) {
                bombAnim = new Animator(zhadanImage);
            }
            if (zidanImage == null) {
                zidanImage = ResourceCache.loadSprite("zidan");
            }
            if (eatImage == null) {
                eatImage = ResourceCache.loadSprite("eat");
            }

            if (frontHitImage == null) {
                frontHitImage = ResourceCache.loadImage("Front-hit4.png");
            }
            // onEnter nulls this on every entry, so it is read again only when the new level is 4.
            if (GameCanvas.saveLevel == 4 && four10Image == null) {
                four10Image = ResourceCache.loadImage("four10.png");
            }

            if (four11Image == null) {
                four11Image = ResourceCache.loadSprite("four11");
            }
            if (four11Anim == null) {
                four11Anim = new Animator(four11Image);
            }
            gameState.setProgress(9);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /** 场景进入时调用 */
    public final void onEnter() {
        owner = this;

        // These are nulled before loadGameImages so that the art tied to one level is reloaded or
        // skipped for the new one. Other static sheets stay loaded.
        mapImage = null;
        mapAnimA = null;
        mapAnimB = null;
        four10Image = null;
        frontHitImage = null;
        four11Image = null;

        ResourceCache.clear();
        // 清空Actor
        releaseActors();
        // Progress steps from here on count toward 20.
        GameCanvas.maxProgress = 20;
        gameState.setProgress(1);
        loadGameImages();
        gameState.setProgress(11);
        // HUD计时器
        hudTimer = 0;
        // 创建关卡加载器
        spawner = new LevelLoader(owner, nextScene);
        gameState.setProgress(18);
        // 创建玩家
        try {
            initPlayer();
        } catch (Exception e) {
        }
        gameState.setProgress(20);
        // 切换状态
        setScene(0);
        // 立即更新一次
        update();
    }

    /** 释放所有Actor */
    private void releaseActors() {
        if (spawner != null) {
            spawner.release();
        }
        spawner = null;

        // 清空Actor数组
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            actors = null;
        }
    }

    /** 清空资源 */
    private void clearResources() {
        try {
            // 释放所有资源
            camera = null;
            actors = null;
            actorCount = 0;
            GameCanvas.barFill = null;
            player = null;

            bulletImage = null;
            bullet2Image = null;
            bullet3Image = null;

            phoenixImage = null;
            phoenix2Image = null;
            phoenix3Image = null;

            mapImage = null;
            mapAnimA = null;
            mapAnimB = null;

            zhadanImage = null;
            bombAnim = null;

            eatImage = null;
            menuImage = null;
            four10Image = null;
            frontHitImage = null;
            four11Image = null;

            ResourceCache.clear();
            // 清空已获得的道具
            selectedItems.removeAllElements();

            // 重置装备属性
            for (int i = 0; i <= 3; i++) {
                // Equipment goes back to the stats of base weapon 0, matching the initial value of
                // equippedStats.
                equippedStats[i] = GameConfig.weaponStats[0][i];
            }

            comboTimer = 0;
            comboType = 0;

            // 状态重置
            skillIconOffset = 0;
            level = 1;
            // tickCounter counts attribute points already spent, as seen in updateAttributePanel.
            // Zeroing it along with level = 1 restarts the point pool.
            GameCanvas.tickCounter = 0;
            showFlashHint = false;
        } catch (Exception e) {
        }
    }

    /** 初始化玩家 */
    private void initPlayer() {
        // 创建玩家对象
        if (player == null) {
            player = new Battlefield(this);
        }
        // 初始化
        player.init();
        player.setState(0, 8);
        // 设置初始位置
        player.setStart(startX, startY);
        // 添加到Actor列表
        addActor(player);
        // 清空地图偏移
        offsetX = 0;
        offsetY = 0;
        Entity.pendingSave = false;
        Entity.deathCount = 0;
        Battlefield.bonusTimer = 0;
        player.actionState = 0;
    }

    /** 切换场景并加载对应资源 */
    public final void setScene(int state) {
        sceneState = state;
        switch (state) {
            case 0:
                nextScene = -1;
                loadHudImages();
                return;
            case 2:
            case 9:
                loadMenuImages();
                return;
            case 8:
                loadPauseImages();
                return;
            case 10:
                loadDialogueImages();
                return;
            case 11:
                loadSureImages();
                break;
            default:
                break;
        }
    }

    /** 渲染当前场景 */
    public final void render(Graphics g) {
        g.setFont(FontHolder2.font);
        switch (sceneState) {
            case 0:             // 游戏
                drawGameWorld(g);
                return;
            case 1:
                drawBackground(g);
                return;
            case 2:             // 属性界面
                updateLevel();
                drawAttributePanel(g);
                return;
            case 8:             // 暂停菜单
                drawGameWorld(g);
                drawPauseMenu(g);
                return;
            case 9:             // 物品栏
                drawInventory(g);
                return;
            case 10:            // 对话
                drawGameWorld(g);
                drawDialogue(g);
                return;
            case 11:            // 结局文字
                drawEnding(g);
                return;
            case 12:            // 游戏失败
                drawGameOver(g);
                return;
            case 13:            // 商店
                drawShopMenu(g);
                return;
            case 14:            // 确认
                drawConfirmOrder(g);
                return;
            case 15:            // 发送中
                drawSending(g);
                return;
            case 16:            // 购买成功
                drawPurchased(g);
                return;
            case 17:            // 已拥有
                drawAlreadyOwned(g);
                return;
            case 18:            // 发送失败
                drawSendFailed(g);
                break;
            default:
                break;
        }
    }

    /** 绘制发送失败界面 */
    private static void drawSendFailed(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString("发送失败,重新购买", 0, 104, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 处理发送失败界面按键 */
    private void handleStartInput() {
        if (GameCanvas.isKeyHeld(32768)
                || GameCanvas.isKeyHeld(8)
                || GameCanvas.isKeyHeld(512)
                || GameCanvas.isKeyHeld(16384)) {
            setScene(14);
            GameCanvas.clearKeys();
        }
    }

    /** 绘制已拥有界面 */
    private static void drawAlreadyOwned(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString("已经拥有，无需购买", 0, 104, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 绘制已购买界面 */
    private static void drawPurchased(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString("购买成功", 0, 104, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 绘制发送中界面 */
    private static void drawSending(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString("发送中....", 0, 104, Graphics.TOP | Graphics.LEFT);
    }

    /** 绘制商店菜单 */
    private void drawShopMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // 绘制菜单项
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(menuIndex == i ? 0xff0000 : 0xffffff);
            g.drawString(menuItems[i], 88,
                    10 + i * (g.getFont().getHeight() + 10),
                    Graphics.TOP | Graphics.HCENTER);
        }

        // 操作提示
        g.setColor(0xffffff);
        g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 购买成功后使道具生效 */
    private void updateShopMenu() {
        // 按键返回暂停菜单
        if (menuIndex != 5 && (GameCanvas.isKeyHeld(32768)
                || GameCanvas.isKeyHeld(8)
                || GameCanvas.isKeyHeld(512)
                || GameCanvas.isKeyHeld(16384))) {
            setScene(8);
            firstRun = true;
            GameCanvas.clearKeys();
        }

        if (!firstRun) {
            return;
        }

        switch (menuIndex) {
            case 0: // 振奋石
                // Animation 4 is the value that updateSmsMenu treats as already owned. update
                // resets it to 0 when FontHolder2.ready is raised.
                player.animation = 4;
                firstRun = false;
                return;
            case 1: // 无限魔法
                Battlefield.bonusTimer = 0;
                fireDelay = 50;
                firstRun = false;
                return;
            case 2: // 属性点
                bonusAttack += 3;
                return;
            case 3: // 晶玉扇
                // Checking the owned flag first means a repeated pass cannot add item 1 to the
                // inventory twice.
                if (itemOwned[1] == 0) {
                    Integer item = new Integer(1);
                    selectedItems.addElement(item);
                    itemOwned[1] = 1;
                    firstRun = false;
                    return;
                }
                break;
            case 4: // 护魂伞
                if (itemOwned[5] == 0) {
                    Integer item = new Integer(5);
                    selectedItems.addElement(item);
                    itemOwned[5] = 1;
                    firstRun = false;
                    return;
                }
                break;
            // Revival adds two lives, respawns the player and resumes play the same way the pause
            // menu's continue does, including turning a pending save into a restore.
            case 5: // 原地复活
                player.lives += 2;
                player.respawn();
                pauseRequested = false;
                hudTimer = 0;
                if (Entity.pendingSave) {
                    Entity.restoreFlag = true;
                    Entity.pendingSave = false;
                }
                setScene(0);
                break;
            default:
                break;
        }
    }

    /** 更新商店菜单（购买道具） */
    private void updateSmsMenu() {
        // 返回暂停菜单
        if (GameCanvas.isKeyHeld(16384)) {
            setScene(8);
            GameCanvas.releaseKey(16384);
            return;
        }

        if (!GameCanvas.isKeyHeld(32768)
                && !GameCanvas.isKeyHeld(8)
                && !GameCanvas.isKeyHeld(512)) {
            if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(64)) {
                if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(4096)) {
                    return;
                }
                // The cursor wraps over menuItems.length, which is 5, so from here menuIndex stays
                // in 0–4.
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                GameCanvas.clearKeys();
                return;
            }
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
            GameCanvas.clearKeys();
            return;
        }

        switch (menuIndex) {
            case 0: // 振奋石
                // The item argument is "0" followed by the index, so item 3 passes "03". The price
                // is passed as text.
                smsOrder = BillingCodes.createPayInfo("401", "001",
                        "0" + menuIndex, "000", "" + itemPrices[menuIndex]);
                if (player.animation != 4) {
                    loadCounts();
                    // A zero count means no purchase is in progress, so a fresh one is seeded.
                    // With amount 1 the count is price / amount + 1, one extra message for the
                    // free first one; otherwise it is price / amount. For example, price 2 gives 3
                    // when amount is 1 and 1 when amount is 2. A nonzero saved count resumes an
                    // unfinished purchase.
                    if (purchaseCounts[menuIndex] == 0) {
                        purchaseCounts[menuIndex] = smsOrder.amount == 1
                                ? itemPrices[menuIndex] / smsOrder.amount + 1
                                : itemPrices[menuIndex] / smsOrder.amount;
                    }
                    setScene(14);
                    GameCanvas.clearKeys();
                    break;
                }
                setScene(17);
                GameCanvas.clearKeys();
                break;

            case 1: // 无限魔法
                smsOrder = BillingCodes.createPayInfo("401", "001",
                        "0" + menuIndex, "000", "" + itemPrices[menuIndex]);
                if (fireDelay != 50) {
                    loadCounts();
                    if (purchaseCounts[menuIndex] == 0) {
                        purchaseCounts[menuIndex] = smsOrder.amount == 1
                                ? itemPrices[menuIndex] / smsOrder.amount + 1
                                : itemPrices[menuIndex] / smsOrder.amount;
                    }
                    setScene(14);
                } else {
                    setScene(17);
                }
                GameCanvas.clearKeys();
                GameCanvas.clearKeys();
                break;

            case 2: // 属性点
                smsOrder = BillingCodes.createPayInfo("401", "001",
                        "0" + menuIndex, "000", "" + itemPrices[menuIndex]);
                // Attribute points have no owned check, so this item can always be bought again.
                loadCounts();
                if (purchaseCounts[menuIndex] == 0) {
                    purchaseCounts[menuIndex] = smsOrder.amount == 1
                            ? itemPrices[menuIndex] / smsOrder.amount + 1
                            : itemPrices[menuIndex] / smsOrder.amount;
                }
                setScene(14);
                GameCanvas.clearKeys();
                break;

            case 3: // 晶玉扇
                smsOrder = BillingCodes.createPayInfo("401", "001",
                        "0" + menuIndex, "000", "" + itemPrices[menuIndex]);
                if (itemOwned[1] == 1) {
                    setScene(17);
                } else {
                    loadCounts();
                    if (purchaseCounts[menuIndex] == 0) {
                        purchaseCounts[menuIndex] = smsOrder.amount == 1
                                ? itemPrices[menuIndex] / smsOrder.amount + 1
                                : itemPrices[menuIndex] / smsOrder.amount;
                    }
                    setScene(14);
                }
                GameCanvas.clearKeys();
                break;

            case 4: // 护魂伞
                smsOrder = BillingCodes.createPayInfo("401", "001",
                        "0" + menuIndex, "000", "" + itemPrices[menuIndex]);
                if (itemOwned[5] == 1) {
                    setScene(17);
                } else {
                    loadCounts();
                    if (purchaseCounts[menuIndex] == 0) {
                        purchaseCounts[menuIndex] = smsOrder.amount == 1
                                ? itemPrices[menuIndex] / smsOrder.amount + 1
                                : itemPrices[menuIndex] / smsOrder.amount;
                    }
                    setScene(14);
                }
                GameCanvas.clearKeys();
                break;

            case 5:
                GameCanvas.clearKeys();
                break;
            default:
                break;
        }
        // Reached only after a confirm key, so the counts seeded above are persisted before the
        // confirm screen.
        saveCounts();
    }

    /** 绘制确认购买界面 */
    private void drawConfirmOrder(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);

        StringBuffer sb = new StringBuffer();

        if (menuIndex == 5) {
            // 原地复活
            if (smsOrder.amount == 1) {
                sb.append("原地复活&需支付信息费2元，一共需要发送")
                        .append(smsOrder.index + 1)
                        .append("条短信,第一条短信是免费的,用来接受免费游戏信息.")
                        .append("其余1元/条(不含通信费).您还需要发送");
            } else {
                sb.append("原地复活&需支付信息费2元，一共需要发送")
                        .append(smsOrder.index)
                        .append("条短信.").append(smsOrder.amount)
                        .append("元/条(不含通信费).您还需要发送");
            }
        } else {
            // 普通商品
            if (smsOrder.amount == 1) {
                sb.append(itemDescriptions[menuIndex])
                        .append("&").append("需支付信息费")
                        .append(itemPrices[menuIndex])
                        .append("元，").append("一共需要发送")
                        .append(smsOrder.index + 1)
                        .append("条短信,第一条短信是免费的,用来接受免费游戏信息.")
                        .append("其余1元/条(不含通信费).您还需要发送");
            } else {
                sb.append(itemDescriptions[menuIndex])
                        .append("&").append("需支付信息费")
                        .append(itemPrices[menuIndex])
                        .append("元，").append("一共需要发送")
                        .append(smsOrder.index).append("条短信.")
                        .append(smsOrder.amount)
                        .append("元/条(不含通信费).您还需要发送");
            }
        }

        // The remaining count comes from purchaseCounts, so a resumed purchase shows fewer
        // messages left than the total.
        sb.append(purchaseCounts[menuIndex]).append("条.")
                .append("&").append(smsOrder.soundPath);

        drawWrappedText(g, sb.toString(), 0, 0, 176, 208);

        g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** 更新确认界面 */
    private void updateConfirm() {
        if (GameCanvas.isKeyHeld(16384)) {
            if (menuIndex == 5) {
                player.music.stop();
                setScene(12);
                return;
            }
            setScene(13);
            GameCanvas.releaseKey(16384);
            return;
        }

        if (!GameCanvas.isKeyHeld(32768)
                && !GameCanvas.isKeyHeld(8)
                && !GameCanvas.isKeyHeld(512)) {
            if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(64)) {
                if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(4096)) {
                    return;
                }
                // Scrolling down stops once the last counted line is in view. For example, with 16
                // visible lines and 20 counted, textScroll can reach 5.
                if (textScroll + textVisibleLines <= textLineCount) {
                    textScroll++;
                }
                GameCanvas.clearKeys();
                return;
            }
            if (textScroll > 0) {
                textScroll--;
            }
            GameCanvas.clearKeys();
            return;
        }

        // 启动后台线程发送短信
        new Thread(new Runnable() {
            public final void run() {
                // Nothing is sent while an earlier result is pending or when no messages remain
                // for this item.
                if (!smsPending && purchaseCounts[menuIndex] > 0) {
                    // 首条为免费短信，其余为计费短信
                    if (menuIndex == 5) {
                        // The free first message goes out while the remaining count still equals
                        // its seeded value. That seeded value is 2 / amount + 1 for revival, whose
                        // price is fixed at 2 here, and price / amount + 1 for items. That message
                        // sends name and title; every other message sends text and imagePath.
                        if (smsOrder.amount == 1
                                && purchaseCounts[menuIndex] == 2 / smsOrder.amount + 1) {
                            smsSender = SmsSender.create();
                            smsSender.send(smsOrder.name, smsOrder.title);
                        } else {
                            smsSender = SmsSender.create();
                            smsSender.send(smsOrder.text, smsOrder.imagePath);
                        }
                    } else {
                        if (smsOrder.amount == 1
                                && purchaseCounts[menuIndex] == itemPrices[menuIndex] / smsOrder.amount + 1) {
                            smsSender = SmsSender.create();
                            smsSender.send(smsOrder.name, smsOrder.title);
                        } else {
                            smsSender = SmsSender.create();
                            smsSender.send(smsOrder.text, smsOrder.imagePath);
                        }
                    }
                    setScene(15);
                }
            }
        }).start();
        GameCanvas.clearKeys();
    }

    /** 保存购买次数到RMS */
    private void saveCounts() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < purchaseCounts.length; i++) {
                dos.writeInt(purchaseCounts[i]);
            }
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /** 从RMS加载购买次数 */
    public final void loadCounts() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SMS", true);
            if (rs.getNumRecords() > 0) {
                byte data[] = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < purchaseCounts.length; i++) {
                    purchaseCounts[i] = dis.readInt();
                }
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    /** 检查短信发送结果 */
    private void checkSmsResult() {
        smsPending = smsSender.isSent();
        if (smsPending) {
            purchaseCounts[menuIndex]--;
            setScene(purchaseCounts[menuIndex] == 0 ? 16 : 14);
            saveCounts();
            smsPending = false;
            return;
        }
        setScene(18);
    }

    /** 绘制自动换行文字（'&' 表示换行） */
    private void drawWrappedText(Graphics g, String text,
                                  int x, int y, int width, int height) {
        Font f = FontHolder2.font;
        g.setFont(f);
        int lineHeight = f.getHeight();
        textVisibleLines = height / lineHeight;
        int lineCount = 0;
        int curX = x;

        for (int i = 0; i < text.length(); i++) {
            int charWidth = f.charWidth(text.charAt(i));
            // '&' breaks the line and is itself neither drawn nor added to the x position.
            if (curX + charWidth > width || text.charAt(i) == '&') {
                lineCount++;
                // Leaving the loop here means textLineCount counts lines only up to the stop
                // point, plus one, not the whole text.
                if (lineCount - textScroll >= textVisibleLines) {
                    break;
                }
                curX = x;
            }
            if (lineCount - textScroll >= 0 && text.charAt(i) != '&') {
                g.drawChar(text.charAt(i), curX, y + (lineCount - textScroll) * lineHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
            if (text.charAt(i) != '&') {
                curX += charWidth;
            }
        }
        lineCount++;
        textLineCount = lineCount;
    }

    /** 加载属性/物品栏界面图片 */
    private void loadMenuImages() {
        if (GameCanvas.imgProgressBase == null) {
            GameCanvas.imgProgressBase = ResourceCache.loadImage("10.png");
        }
        if (GameCanvas.imgStatIcons == null) {
            GameCanvas.imgStatIcons = ResourceCache.loadImage("11.png");
        }
        if (GameCanvas.imgMark == null) {
            GameCanvas.imgMark = ResourceCache.loadImage("16-1.png");
        }
        if (GameCanvas.imgNumbers == null) {
            GameCanvas.imgNumbers = ResourceCache.loadImage("number.png");
        }
        if (GameCanvas.imgNumbersLit == null) {
            GameCanvas.imgNumbersLit = ResourceCache.loadImage("number1.png");
        }
        if (GameCanvas.imgNumbersBonus == null) {
            GameCanvas.imgNumbersBonus = ResourceCache.loadImage("number2.png");
        }
        if (GameCanvas.imgPoints == null) {
            GameCanvas.imgPoints = ResourceCache.loadImage("Front-poin.png");
        }
        if (GameCanvas.imgSure == null) {
            GameCanvas.imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (GameCanvas.imgEsc == null) {
            GameCanvas.imgEsc = ResourceCache.loadImage("Front-esc.png");
        }
    }

    /** 释放属性/物品栏界面图片 */
    private void unloadMenuImages() {
        GameCanvas.imgProgressBase = null;
        GameCanvas.imgStatIcons = null;
        GameCanvas.imgMark = null;
        GameCanvas.imgNumbers = null;
        GameCanvas.imgNumbersLit = null;
        GameCanvas.imgNumbersBonus = null;
        GameCanvas.imgSure = null;
        GameCanvas.imgEsc = null;
        GameCanvas.imgPoints = null;
    }

    /** 加载游戏HUD图片 */
    private void loadHudImages() {
        if (GameCanvas.imgPlayerHead == null) {
            GameCanvas.imgPlayerHead = ResourceCache.loadImage("playerheadIcon.png");
        }
        if (GameCanvas.imgStatusBar == null) {
            GameCanvas.imgStatusBar = ResourceCache.loadImage("2.png");
        }
        if (GameCanvas.imgIcon == null) {
            GameCanvas.imgIcon = ResourceCache.loadImage("5.png");
        }
        if (GameCanvas.imgBarEnd == null) {
            GameCanvas.imgBarEnd = ResourceCache.loadImage("6.png");
        }
        if (GameCanvas.imgHpFill == null) {
            GameCanvas.imgHpFill = ResourceCache.loadImage("3.png");
        }
        if (GameCanvas.imgMpFill == null) {
            GameCanvas.imgMpFill = ResourceCache.loadImage("4.png");
        }
        if (GameCanvas.imgHud == null) {
            GameCanvas.imgHud = ResourceCache.loadImage("9.png");
        }
        if (GameCanvas.imgBarFrame == null) {
            GameCanvas.imgBarFrame = ResourceCache.loadImage("8.png");
        }
        if (GameCanvas.imgSlot == null) {
            GameCanvas.imgSlot = ResourceCache.loadImage("Front-menu.png");
        }
        if (GameCanvas.imgWave == null) {
            GameCanvas.imgWave = ResourceCache.loadImage("Front-critical-hit.png");
        }
        if (GameCanvas.imgEffect == null) {
            GameCanvas.imgEffect = ResourceCache.loadImage("Front-hit2.png");
        }
        if (GameCanvas.imgFace == null) {
            GameCanvas.imgFace = ResourceCache.loadImage("Front-hit4.png");
        }
        if (GameCanvas.imgArrow == null) {
            GameCanvas.imgArrow = ResourceCache.loadImage("ICONS.png");
        }
        if (bloodImage == null) {
            bloodImage = ResourceCache.loadImage("blood.png");
        }
    }

    /** 加载暂停菜单图片 */
    public final void loadPauseImages() {
        if (GameCanvas.imgSelect == null) {
            GameCanvas.imgSelect = ResourceCache.loadImage("13.png");
        }
        if (GameCanvas.imgSure == null) {
            GameCanvas.imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (GameCanvas.imgEsc == null) {
            GameCanvas.imgEsc = ResourceCache.loadImage("Front-esc.png");
        }
        if (GameCanvas.imgBarFrame == null) {
            GameCanvas.imgBarFrame = ResourceCache.loadImage("8.png");
        }
    }

    /** 加载对话界面图片 */
    private void loadDialogueImages() {
        if (aimImage == null) {
            aimImage = ResourceCache.loadSprite("zhibiao");
        }
        if (GameCanvas.saveLevel != 4) {
            if (GameCanvas.headImage != null) {
                return;
            }
            GameCanvas.headImage = ResourceCache.loadImage("head-" + (GameCanvas.saveLevel + 1) + ".png");
        } else {
            if (GameCanvas.headImage != null) {
                return;
            }
            GameCanvas.headImage = ResourceCache.loadImage("head-" + GameCanvas.saveLevel + ".png");
        }
    }

    /** 清空对话界面资源 */
    private void clearHead() {
        sentenceIndex = 0;
        GameCanvas.headImage = null;
        aimImage = null;
        ResourceCache.clear();
    }

    /** 加载确认界面图片 */
    private void loadSureImages() {
        if (GameCanvas.imgSure == null) {
            GameCanvas.imgSure = ResourceCache.loadImage("Front-sure.png");
        }
        if (GameCanvas.imgBarFrame == null) {
            GameCanvas.imgBarFrame = ResourceCache.loadImage("8.png");
        }
    }

    /** 释放确认界面图片 */
    private void unloadSureImages() {
        GameCanvas.imgSure = null;
        GameCanvas.imgBarFrame = null;
    }

    /** 设置对话组 */
    public static void setChoice(int choice) {
        pendingChoice = choice;
    }

    /** 绘制游戏失败界面 */
    private void drawGameOver(Graphics g) {
        int bottomY = 208 - FontHolder.font.getHeight() - 10;
        String str = "游戏失败";
        textMaxScroll = 104 - bottomY - TextUtil.drawParagraphs(g, str, FontHolder.font, 10,
                69 + textOffset, 156, FontHolder.font.getHeight() + 10, '&', 0);
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xff0000);
        TextUtil.drawParagraphs(g, str, FontHolder.font, 88, 104, 156,
                FontHolder.font.getHeight() + 10, '&', Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff0000);
        g.drawString(GameCanvas.texts[18], 5, 207, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** 绘制对话界面（头像+文字） */
    private void drawDialogue(Graphics g) {
        dialogGroup = GameCanvas.saveLevel + 1 + pendingChoice * 6;
        int panelH = (dialogFontHeight << 1) + 30;
        int headH = GameCanvas.headImage.getHeight();
        int headW = GameCanvas.headImage.getWidth();
        int panelTop = 208 - headH - panelH;
        int lineStep = 10 + dialogFontHeight;
        int textAreaY = 208 - panelH;
        int textY = textAreaY + 10;
        // Measured height divided by the line step gives the line count that updateDialogue uses
        // to work out how many pages there are.
        dialogLineCount = TextUtil.measureWrappedHeight(
                GameConfig.dialogueLines[dialogGroup][sentenceIndex], FontHolder.font, 156, lineStep, '&')
                / lineStep;

        Painter.drawFrame(g, GameCanvas.imgBarFrame, 0, textAreaY, 176, panelH);

        // Side 0 shows the player head in a frame on the left. Otherwise the level's portrait is
        // drawn at the right edge.
        if (GameConfig.speakerSides[dialogGroup][sentenceIndex] == 0) {
            Painter.drawFrame(g, GameCanvas.imgBarFrame, 0, panelTop, headW, headH);
            Painter.drawClipped(g, GameCanvas.imgPlayerHead, 0, panelTop, headW, headH, 0, 0, 0);
        } else {
            Painter.drawClipped(g, GameCanvas.headImage, 176 - headW, panelTop, headW, headH, 0, 0, 0);
        }

        g.setClip(0, textAreaY, 176, panelH);
        TextUtil.drawWrappedText(g, GameConfig.dialogueLines[dialogGroup][sentenceIndex],
                FontHolder.font, 10, textY - dialogPage * (lineStep << 1), 156, lineStep);
        g.setClip(0, 0, 176, 208);

        aimImage.drawFrame(g, 0, 176 - aimImage.getRowWidth(0),
                208 - aimImage.getRowHeight(0), 0);
    }

    /** 绘制属性界面 */
    private void drawAttributePanel(Graphics g) {
        int digitWidth = AudioSource.numberCells[0][9];
        int digitHeight = GameCanvas.imgNumbers.getHeight();
        // Shift binds more loosely than minus, so this is (176 - panelWidth) >> 1. With a width of
        // 150 it gives 13. The textX line below gives (176 - 150 + 10) >> 1 = 18.
        int panelX = 176 - panelWidth >> 1;
        int textX = 176 - panelWidth + 10 >> 1;
        int headerH = GameCanvas.imgPoints.getHeight() + 10;
        int iconX = panelX + 10;
        int statRow1Y = 0 + headerH + 20;
        int statRow2Y = statRow1Y + 10 + GameConfig.spriteRectA[3];
        int pointsX = panelX + panelWidth - digitWidth;
        int pointsY = headerH - digitHeight >> 1;
        int valueRow1Y = statRow1Y + (GameConfig.spriteRectA[3] - digitHeight >> 1);
        int valueRow2Y = valueRow1Y + 10 + GameConfig.spriteRectA[3];
        int valueLeftX = 88 - digitWidth;
        int valueRightX = panelX + panelWidth - 10 - digitWidth;
        int rowStep = 10 + GameConfig.spriteRectA[3];
        int descY = statRow1Y + 30 + GameConfig.spriteRectA[3] * 2;
        int descH = 208 - descY - GameCanvas.imgSure.getHeight() - 20;
        // drawWrappedText is called here for the y it returns. Taken relative to descY, that y
        // decides whether the description needs scrolling.
        int textHeight = TextUtil.drawWrappedText(g, labelTexts[selectedRow], FontHolder.font,
                textX, statRow1Y + 40 + GameConfig.spriteRectA[3] * 2, panelWidth - 10, headerH) - descY;
        int descTextY = descY + 10;
        int descTextW = panelWidth - 20;
        int visibleH = descH - 10;

        // 说明文字超出时自动滚动
        if (textHeight > visibleH) {
            labelScroll--;
            if (labelScroll < -textHeight) {
                labelScroll = visibleH;
            }
        }
        for (int i = 0; i <= 3; i++) {
            iconImages[i] = (i == selectedRow) ? GameCanvas.imgNumbersLit : GameCanvas.imgNumbers;
        }

        Painter.drawBackground(g, true);
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, 0, panelWidth, headerH);

        // 剩余属性点
        Painter.drawClipped(g, GameCanvas.imgPoints, panelX + 10, 5, GameCanvas.imgPoints.getWidth(),
                GameCanvas.imgPoints.getHeight(), 0, 0, 0);
        Painter.drawNumber(g, GameCanvas.imgNumbers, GameCanvas.lastLevel, AudioSource.numberCells,
                pointsX, 0 + pointsY, digitWidth, digitHeight, 9999);

        // 绘制数值面板背景
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, 0 + GameCanvas.imgPoints.getHeight() + 20,
                panelWidth, GameConfig.spriteRectA[3] * 2 + 30);
        // 绘制四个图标
        Painter.drawClipped(g, GameCanvas.imgStatIcons, iconX, statRow1Y, GameConfig.spriteRectA[2], GameConfig.spriteRectA[3], GameConfig.spriteRectA[0], GameConfig.spriteRectA[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, 88, statRow1Y, GameConfig.spriteRectB[2], GameConfig.spriteRectB[3], GameConfig.spriteRectB[0], GameConfig.spriteRectB[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, iconX, statRow2Y, GameConfig.spriteRectC[2], GameConfig.spriteRectC[3], GameConfig.spriteRectC[0], GameConfig.spriteRectC[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, 88, statRow2Y, GameConfig.spriteRectD[2], GameConfig.spriteRectD[3], GameConfig.spriteRectD[0], GameConfig.spriteRectD[1], 0);

        // 绘制选中高亮
        if (selectedRow < 2) {
            g.setClip(panelX + 10 + GameConfig.spriteRectA[2], statRow1Y + rowStep * selectedRow,
                    highlightWidth, GameConfig.spriteRectA[3]);
            g.setColor(0xFF9900);
            g.fillRect(panelX + 10 + GameConfig.spriteRectA[2], statRow1Y + rowStep * selectedRow,
                    highlightWidth, GameConfig.spriteRectA[3]);
        } else {
            g.setClip(88 + GameConfig.spriteRectA[2], statRow1Y + rowStep * (selectedRow - 2),
                    highlightWidth, GameConfig.spriteRectA[3]);
            g.setColor(0xFF9900);
            g.fillRect(88 + GameConfig.spriteRectA[2], statRow1Y + rowStep * (selectedRow - 2),
                    highlightWidth, GameConfig.spriteRectA[3]);
        }

        // 绘制属性数值
        Painter.drawNumber(g, iconImages[0], player.getHp(), AudioSource.numberCells,
                valueLeftX, valueRow1Y, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, iconImages[1], player.getMp(), AudioSource.numberCells,
                valueLeftX, valueRow2Y, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, iconImages[2], player.getAtk(), AudioSource.numberCells,
                valueRightX, valueRow1Y, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, iconImages[3], player.getDef(), AudioSource.numberCells,
                valueRightX, valueRow2Y, digitWidth, digitHeight, 9999);

        // 箭头闪烁
        if (GameCanvas.frameCounter % blinkRate != 0) {
            Painter.drawClipped(g, GameCanvas.imgMark, panelX + panelWidth,
                    208 - GameCanvas.imgMark.getHeight() >> 1, GameCanvas.imgMark.getWidth(),
                    GameCanvas.imgMark.getHeight(), 0, 0, 0);
        }

        // 绘制描述面板
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, descY, panelWidth, descH);
        g.setClip(panelX, descY + textMargin, panelWidth, descH);
        TextUtil.drawWrappedText(g, labelTexts[selectedRow], FontHolder.font,
                textX, descTextY + labelScroll, descTextW, headerH);
    }

    /** 绘制物品栏界面 */
    private void drawInventory(Graphics g) {
        descText = GameConfig.weaponDescriptions[rowIds[selectedIndex]];
        itemCount = selectedItems.size();
        int rows = itemCount + 1;
        rowLabels[0] = GameCanvas.texts[24];
        for (int i = 1; i < itemCount + 1; i++) {
            rowLabels[i] = GameCanvas.texts[((Integer) selectedItems.elementAt(i - 1)).intValue() + 24];
        }
        int lineH = FontHolder.font.getHeight();
        int digitWidth = AudioSource.numberCells[0][9];
        int digitHeight = GameCanvas.imgNumbers.getHeight();
        int statRowStep = 10 + GameConfig.spriteRectA[3];
        int panelX = 176 - panelWidth >> 1;
        int listY = 20 + GameConfig.spriteRectA[3] * 2;
        int listH = 10 * (visibleRows + 1) + lineH * visibleRows;
        int listTextX = panelX + 5;
        int listTextY = listY + 10;
        int rowH = lineH + 10;
        int barX = panelX + panelWidth - 15;
        int barY = listY + 5;
        int barH = listH - 10;
        int valueOffset = GameConfig.spriteRectA[2] + digitWidth * valueOffsetDigits;
        int leftValueX = panelX + valueOffset;
        int topValueY = 0 + (GameConfig.spriteRectA[3] - digitHeight >> 1);
        int rightValueX = 88 + valueOffset;
        int bottomValueY = topValueY + statRowStep;
        int barInnerX = barX + 1;
        int barInnerY = barY + 1;
        int barInnerH = barH - 1;
        int descY = listY + listH + 10;
        int descH = 208 - descY - 20 - GameCanvas.imgSure.getHeight();
        int descTextX = panelX + 5;
        int descTextY = descY + 5;
        int descTextW = panelWidth - 10;
        int descLineH = lineH + 10;
        int textHeight = TextUtil.drawWrappedText(g, descText, FontHolder.font, descTextX, descTextY,
                descTextW, descLineH) - descTextY;
        int visibleH = descH - 10;

        // 描述文字超出时自动滚动
        if (textHeight > visibleH) {
            descScroll--;
            if (descScroll < -textHeight) {
                descScroll = visibleH;
            }
        }
        // The selected row is drawn black over the light highlight bar, and the others white.
        for (int i = 0; i < rows; i++) {
            rowColors[i] = (i == selectedIndex) ? 0 : 0xFFFFFF;
        }
        Painter.drawBackground(g, true);
        if (GameCanvas.frameCounter % blinkRate != 0) {
            g.setClip(0, 0, 176, 208);
            g.drawRegion(GameCanvas.imgMark, 0, 0, GameCanvas.imgMark.getWidth(), GameCanvas.imgMark.getHeight(), Sprite.TRANS_ROT180,
                    panelX - GameCanvas.imgMark.getWidth(), 208 - GameCanvas.imgMark.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        Painter.drawClipped(g, GameCanvas.imgStatIcons, panelX, 0, GameConfig.spriteRectA[2], GameConfig.spriteRectA[3], GameConfig.spriteRectA[0], GameConfig.spriteRectA[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, 88, 0, GameConfig.spriteRectB[2], GameConfig.spriteRectB[3], GameConfig.spriteRectB[0], GameConfig.spriteRectB[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, panelX, 0 + statRowStep, GameConfig.spriteRectC[2], GameConfig.spriteRectC[3], GameConfig.spriteRectC[0], GameConfig.spriteRectC[1], 0);
        Painter.drawClipped(g, GameCanvas.imgStatIcons, 88, 0 + statRowStep, GameConfig.spriteRectD[2], GameConfig.spriteRectD[3], GameConfig.spriteRectD[0], GameConfig.spriteRectD[1], 0);
        Painter.drawNumber(g, GameCanvas.imgNumbers, player.getHp(), AudioSource.numberCells, leftValueX, topValueY, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, GameCanvas.imgNumbers, player.getAtk(), AudioSource.numberCells, rightValueX, topValueY, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, GameCanvas.imgNumbers, player.getMp(), AudioSource.numberCells, leftValueX, bottomValueY, digitWidth, digitHeight, 9999);
        Painter.drawNumber(g, GameCanvas.imgNumbers, player.getDef(), AudioSource.numberCells, rightValueX, bottomValueY, digitWidth, digitHeight, 9999);
        drawCount(g, deltaA, leftValueX, topValueY);
        drawCount(g, deltaB, rightValueX, topValueY);
        drawCount(g, deltaC, leftValueX, bottomValueY);
        drawCount(g, deltaD, rightValueX, bottomValueY);

        // 道具列表
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, listY, panelWidth, listH);
        g.setClip(panelX, listY, panelWidth, listH);
        g.setColor(0xCCCCFF);
        // The highlight bar follows the cursor's window row, not the list index, so it stays
        // inside the visible window while the list scrolls.
        g.fillRect(panelX + 5, listTextY - 5 + topVisibleRow * rowH, panelWidth - 40, rowH);
        if (rows > 0) {
            for (int i = 0; i < rows; i++) {
                g.setColor(rowColors[i]);
                // Rows are placed relative to scrollOffset, and the list clip hides those above or
                // below the window.
                GameCanvas.langTable.drawString(g, rowLabels[i], listTextX, listTextY + (i - scrollOffset) * rowH, Graphics.TOP | Graphics.LEFT);
            }
            // 滚动条
            g.setColor(0xCCCCFF);
            g.drawRect(barX, barY, 5, barH);
            g.setColor(6443111);
            g.fillRect(barInnerX, barInnerY, 4, barInnerH);
            g.setColor(0);
            // The thumb is barInnerH / rows tall and sits at selectedIndex * barInnerH / rows. For
            // example, an inner height of 80 with 4 rows gives a 20-pixel thumb at 40 for index 2.
            g.fillRect(barInnerX, barInnerY + selectedIndex * barInnerH / rows, 4, barInnerH / rows);
        }

        // 描述面板
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, descY, panelWidth, descH);
        g.setClip(descTextX, descTextY, descTextW, visibleH);
        TextUtil.drawParagraphs(g, descText, FontHolder.font, descTextX, descTextY + descScroll, descTextW,
                descLineH, '&', 0);
    }

    /** 绘制属性变化值（正数与负数使用不同数字图） */
    private void drawCount(Graphics g, int number, int x, int y) {
        if (number != 0) {
            int digitWidth = AudioSource.numberCells[0][9];
            int signIndex;
            Image image;

            if (number > 0) {
                signIndex = 10;
                image = GameCanvas.imgNumbersBonus;
            } else {
                number = -number;
                signIndex = 11;
                image = GameCanvas.imgNumbersLit;
            }

            // 绘制符号
            Painter.drawClipped(g, GameCanvas.imgNumbers, x + (digitWidth >> 1), y, digitWidth,
                    GameCanvas.imgNumbers.getHeight(), AudioSource.numberCells[1][signIndex], 0, 0);

            // 绘制数字
            Painter.drawNumber(g, image, number, AudioSource.numberCells,
                    x + digitWidth * 4, y, digitWidth, GameCanvas.imgNumbers.getHeight(), 99);
        }
    }

    /** 绘制暂停菜单 */
    private void drawPauseMenu(Graphics g) {
        int panelY = 208 - panelHeight >> 1;
        int titleW = GameCanvas.imgSelect.getWidth();
        int titleH = GameCanvas.imgSelect.getHeight();
        int titleOffset = titleH + fontHeight >> 1;
        int buttonH = GameCanvas.imgSure.getHeight();
        int buttonW = GameCanvas.imgSure.getWidth();
        int buttonTop = 208 - buttonH;
        int buttonY = buttonTop - 5;
        int buttonBgY = buttonTop - 10;
        int buttonBgH = buttonH + 10;
        int buttonBgW = buttonW + 20;
        int escX = 176 - buttonW;
        int escBgX = escX - 20;
        int panelX = 176 - panelTotalW >> 1;
        int itemStep = halfHeight * 3;
        int itemsTop = 208 - panelHeight >> 1;
        int highlightX = 176 - innerWidth >> 1;
        int highlightY = itemsTop + halfHeight * 2 + (halfHeight >> 1) + pauseMenuIndex * itemStep;
        int titleX = 176 - titleW >> 1;
        for (int i = 0; i < labelCount; i++) {
            labelColors[i] = (i == pauseMenuIndex) ? 0 : 0xCCCCFF;
        }
        Painter.drawFrame(g, GameCanvas.imgBarFrame, panelX, panelY, panelTotalW, panelHeight);
        Painter.drawFrame(g, GameCanvas.imgBarFrame, titleX - (fontHeight >> 1), panelY - titleOffset, titleW + fontHeight, titleH + fontHeight);
        Painter.drawFrame(g, GameCanvas.imgBarFrame, 0, buttonBgY, buttonBgW, buttonBgH);
        Painter.drawFrame(g, GameCanvas.imgBarFrame, escBgX, buttonBgY, buttonBgW, buttonBgH);
        Painter.drawClipped(g, GameCanvas.imgSelect, titleX, itemsTop - (titleH >> 1), titleW, titleH, 0, 0, 0);
        g.setClip(highlightX, highlightY, innerWidth, itemStep);
        g.setColor(highlightColor);
        g.fillRect(highlightX, highlightY, innerWidth, itemStep);
        g.setClip(0, 0, 176, 208);
        // 关卡4不显示最后一项
        if (getLevel() == 4) {
            for (int i = 0; i < labelCount - 1; i++) {
                g.setColor(labelColors[i]);
                GameCanvas.langTable.drawString(g, menuLabels[i], 88, itemsTop + itemStep * (i + 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            for (int i = 0; i < labelCount; i++) {
                g.setColor(labelColors[i]);
                GameCanvas.langTable.drawString(g, menuLabels[i], 88, itemsTop + itemStep * (i + 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        Painter.drawFrame(g, GameCanvas.imgBarFrame, 0, buttonBgY, buttonBgW, buttonBgH);
        Painter.drawFrame(g, GameCanvas.imgBarFrame, escBgX, buttonBgY, buttonBgW, buttonBgH);
        Painter.drawClipped(g, GameCanvas.imgSure, 10, buttonY, buttonW, buttonH, 0, 0, 0);
        Painter.drawClipped(g, GameCanvas.imgEsc, escX - 10, buttonY, buttonW, buttonH, 0, 0, 0);
    }

    /** 绘制结局文字界面 */
    private void drawEnding(Graphics g) {
        String content = "这个世界已经不再需要我这个守护者了，大地的创伤，" +
                "会由它自己慢慢恢复，而生存在这里的各个种族的未来，" +
                "就只有靠他们自己的努力了……";

        int dialogHeight = GameCanvas.imgSure.getHeight();
        int dialogWidth = GameCanvas.imgSure.getWidth();
        int dialogY = 208 - dialogHeight;
        int dialogBgY = dialogY - 10;
        int buttonY = dialogY - 5;

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // 绘制按钮背景
        Painter.drawFrame(g, GameCanvas.imgBarFrame, 0, dialogBgY, dialogWidth + 20, dialogHeight + 10);
        // 绘制确定按钮
        Painter.drawClipped(g, GameCanvas.imgSure, 10, buttonY, dialogWidth, dialogHeight, 0, 0, 0);

        // 绘制文字（带滚动效果）
        textMaxScroll = 104 - dialogBgY - TextUtil.drawParagraphs(g, content, FontHolder.font, 10,
                69 + textOffset, 156, FontHolder.font.getHeight() + 10, '&', 0);
        g.setClip(0, 0, 176, dialogBgY);
        TextUtil.drawParagraphs(g, content, FontHolder.font, 10, 104 + textOffset, 156,
                FontHolder.font.getHeight() + 10, '&', 0);
    }

    /** 绘制游戏世界 */
    private void drawGameWorld(Graphics g) {
        drawBackground(g);
        drawHud(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff0000);
    }

    /** 绘制背景和角色 */
    private void drawBackground(Graphics g) {
        if (camera != null) {
            camera.render(g);
        }
        g.setClip(0, 0, 176, 208);
        drawActors(g);
        g.setClip(0, 0, 176, 208);
    }

    /** 绘制HUD */
    private void drawHud(Graphics g) {
        if (hudHidden != 0) {
            return;
        }
        if (pauseRequested) {
            hudTimer++;
        }
        if (hudTimer == 1) {
            setScene(8);
        }
        // Segment counts round up by one. For example, a width of 80 with 8-pixel images gives 11.
        int segments = hpBarWidth / GameCanvas.imgIcon.getWidth() + 1;
        int fillSlots = hpBarWidth / GameCanvas.imgHpFill.getWidth() + 1;

        // Life scales into whole fill slots with integer division. For example, 11 slots with 50
        // of 100 life gives 5.
        int lifeSlots = player.getLife() * fillSlots / player.getMaxLife();
        int magicSlots = player.getMagic() * fillSlots / player.getMaxMagic();
        int primaryIcon = 5 + skillIconOffset;
        int secondaryIcon = 2 + skillIconOffset;

        Painter.drawClipped(g, GameCanvas.imgPlayerHead, 0, 0, GameCanvas.imgPlayerHead.getWidth(),
                GameCanvas.imgPlayerHead.getHeight(), 0, 0, 0);
        Painter.drawClipped(g, GameCanvas.imgStatusBar, hpBarX, GameCanvas.imgStatusBar.getHeight() >> 3,
                GameCanvas.imgStatusBar.getWidth(), GameCanvas.imgStatusBar.getHeight(), 0, 0, 0);
        for (int i = 0; i < segments; ++i) {
            Painter.drawClipped(g, GameCanvas.imgIcon, hpBarX + GameCanvas.imgStatusBar.getWidth() + i * GameCanvas.imgIcon.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + padding, GameCanvas.imgIcon.getWidth(),
                    GameCanvas.imgIcon.getHeight(), 0, 0, 0);
            Painter.drawClipped(g, GameCanvas.imgIcon, hpBarX + GameCanvas.imgStatusBar.getWidth() + i * GameCanvas.imgIcon.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + GameCanvas.imgStatusBar.getHeight() - GameCanvas.imgIcon.getHeight() - padding,
                    GameCanvas.imgIcon.getWidth(), GameCanvas.imgIcon.getHeight(), 0, 0, 0);
        }

        for (int i = 0; i < lifeSlots; ++i) {
            Painter.drawClipped(g, GameCanvas.imgHpFill, hpBarX + GameCanvas.imgStatusBar.getWidth() + i * GameCanvas.imgHpFill.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + padding, GameCanvas.imgHpFill.getWidth(), GameCanvas.imgHpFill.getHeight(), 0, 0, 0);
        }

        for (int i = 0; i < magicSlots; ++i) {
            Painter.drawClipped(g, GameCanvas.imgMpFill, hpBarX + GameCanvas.imgStatusBar.getWidth() + i * GameCanvas.imgMpFill.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + GameCanvas.imgStatusBar.getHeight() - GameCanvas.imgMpFill.getHeight() - padding,
                    GameCanvas.imgMpFill.getWidth(), GameCanvas.imgMpFill.getHeight(), 0, 0, 0);
        }

        for (int i = 0; i < 2; ++i) {
            Painter.drawClipped(g, GameCanvas.imgBarEnd, hpBarX + GameCanvas.imgStatusBar.getWidth() + segments * GameCanvas.imgIcon.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + padding + i * (GameCanvas.imgStatusBar.getHeight() - GameCanvas.imgIcon.getHeight() - padding * 2),
                    GameCanvas.imgBarEnd.getWidth(), GameCanvas.imgBarEnd.getHeight(), 0, 0, 0);
        }
        // The lives label is cell 10 and the digit width comes from the cell for the lives value,
        // so lives must be a valid index into livesNumberCells[0].
        if (player.lives >= 0) {
            Painter.drawClipped(g, frontHitImage,
                    hpBarX + GameCanvas.imgStatusBar.getWidth() + segments * GameCanvas.imgIcon.getWidth()
                            + GameCanvas.imgBarEnd.getWidth(),
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + padding, AudioSource.livesNumberCells[0][10],
                    frontHitImage.getHeight(), AudioSource.livesNumberCells[1][10], 0, 0);
            Painter.drawNumber(g, frontHitImage, player.lives, AudioSource.livesNumberCells, hpBarX + GameCanvas.imgStatusBar.getWidth()
                    + segments * GameCanvas.imgIcon.getWidth() + GameCanvas.imgBarEnd.getWidth()
                    + AudioSource.livesNumberCells[0][10] + AudioSource.livesNumberCells[0][player.lives],
                    (GameCanvas.imgStatusBar.getHeight() >> 3) + padding, AudioSource.livesNumberCells[0][player.lives],
                    frontHitImage.getHeight(), 999);
        }

        // The skill slot and both skill icons show only during plain play, not once the pause
        // request has started counting.
        if (hudTimer == 0) {
            Painter.drawFrame(g, GameCanvas.imgBarFrame, 176 - GameCanvas.imgSlot.getWidth() - 20,
                    198 - GameCanvas.imgSlot.getHeight(), GameCanvas.imgSlot.getWidth() + 20,
                    GameCanvas.imgSlot.getHeight() + 10);
            Painter.drawClipped(g, GameCanvas.imgSlot, 166 - GameCanvas.imgSlot.getWidth(),
                    203 - GameCanvas.imgSlot.getHeight(), GameCanvas.imgSlot.getWidth(),
                    GameCanvas.imgSlot.getHeight(), 0, 0, 0);
            Painter.drawClipped(g, GameCanvas.imgHud, skillBarX, 208 - GameCanvas.imgHud.getHeight(),
                    GameCanvas.imgHud.getWidth(), GameCanvas.imgHud.getHeight(), 0, 0, 0);
            Painter.drawClipped(g, GameCanvas.imgArrow, skillBarX + hudOffsets[1][0] + 9,
                    208 - GameCanvas.imgHud.getHeight() + hudOffsets[1][1], GameConfig.tileRects[primaryIcon][2],
                    GameConfig.tileRects[primaryIcon][3], GameConfig.tileRects[primaryIcon][0],
                    GameConfig.tileRects[primaryIcon][1], 0);
            Painter.drawClipped(g, GameCanvas.imgArrow, skillBarX + hudOffsets[0][0] + 3,
                    208 - GameCanvas.imgHud.getHeight() + hudOffsets[0][1], GameConfig.tileRects[secondaryIcon][2],
                    GameConfig.tileRects[secondaryIcon][3], GameConfig.tileRects[secondaryIcon][0],
                    GameConfig.tileRects[secondaryIcon][1], 0);
        }

        g.setClip(0, 0, 176, 208);
        // Blinks on three of every four frames while the level-4 hint is active.
        if (showFlashHint && GameCanvas.frameCounter % 4 != 0) {
            g.drawImage(four10Image, 88, 104, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 更新等级（根据经验）并计算剩余属性点 */
    private void updateLevel() {
        if ((GameCanvas.lastScore >= (25 * level * level + 575 * level)
                && GameCanvas.lastScore < (25 * (level + 1) * (level + 1) + 575 * (level + 1)))
                || GameCanvas.lastScore >= (25 * (level + 1) * (level + 1) + 575 * (level + 1))) {
            level++;
        }
        GameCanvas.lastLevel = 4 * (level - 1) - GameCanvas.tickCounter + bonusAttack;
        if (GameCanvas.lastLevel <= 0) {
            GameCanvas.lastLevel = 0;
        }
    }

    /** 文字向上滚动，滚完后返回主界面 */
    private void updateScroll() {
        textOffset--;
        if (textOffset < textMaxScroll) {
            textOffset = 0;
            returnToMenu();
        }
    }

    /** 主场景更新函数 */
    public final void update() {
        if (FontHolder2.ready) {
            player.animation = 0;
            fireDelay = 0;
            FontHolder2.ready = false;
        }

        if (isPaused) {
            return;
        }

        if (sceneState == -1) {
            return;
        }

        switch (sceneState) {
            case 0:  // 游戏
                updateGame();
                return;
            case 1:
                return;
            case 2:  // 属性界面
                updateAttributePanel();
                return;
            case 8:  // 暂停菜单
                updatePauseMenu();
                return;
            case 9:  // 物品栏
                updateInventory();
                return;
            case 10: // 对话
                updateDialogue();
                return;
            case 11: // 结局文字
            case 12: // 游戏失败
                updateEndScreen();
                return;
            case 13: // 商店
                updateSmsMenu();
                return;
            case 14: // 确认
                updateConfirm();
                return;
            case 15: // 发送中
                checkSmsResult();
                return;
            case 16: // 购买成功
                updateShopMenu();
                return;
            case 17: // 已拥有
                updateResultWait();
                return;
            case 18: // 发送失败
                handleStartInput();
                break;
            default:
                break;
        }
    }

    /** 已拥有界面按键 */
    private void updateResultWait() {
        if (GameCanvas.isKeyHeld(32768)
                || GameCanvas.isKeyHeld(8)
                || GameCanvas.isKeyHeld(512)
                || GameCanvas.isKeyHeld(16384)) {
            setScene(8);
            GameCanvas.clearKeys();
        }
    }

    /** 更新对话界面（翻页/下一句） */
    private void updateDialogue() {
        int textLen = GameConfig.dialogueLines[dialogGroup].length;
        int odd = dialogLineCount % 2;
        int pages = (dialogLineCount - 2) / 2;
        int lastPage = odd == 1 ? pages + 1 : pages;

        if (!GameCanvas.isKeyHeld(16384)
                && !GameCanvas.isKeyHeld(512)
                && !GameCanvas.isKeyHeld(8)) {
            // 跳过整段对话
            if (GameCanvas.isKeyHeld(32768)) {
                finishRound();
                GameCanvas.releaseKey(32768);
                return;
            }
            return;
        }

        // On the last sentence, advancing past its final page ends the dialogue. Earlier sentences
        // move on to the next sentence instead.
        if (sentenceIndex >= textLen - 1) {
            if (dialogLineCount > 2) {
                dialogPage++;
                if (dialogPage > lastPage) {
                    dialogPage = 0;
                    finishRound();
                }
            } else {
                dialogPage = 0;
                finishRound();
            }
        } else if (dialogLineCount > 2) {
            dialogPage++;
            if (dialogPage > lastPage) {
                dialogPage = 0;
                sentenceIndex++;
            }
        } else {
            dialogPage = 0;
            sentenceIndex++;
        }
        GameCanvas.clearKeys();
    }

    /** 对话结束 */
    private void finishRound() {
        clearHead();
        if (GameCanvas.saveLevel == 4) {
            if (pendingChoice == 3) {
                releaseActors();
                clearResources();
                GameCanvas.saveLevel = 0;
                GameCanvas.selectionIndex = 0;
                GameCanvas.loadMapResources();
                gameState.setScreenSimple((byte) 4);
                return;
            }
            if (pendingChoice == 2) {
                showFlashHint = true;
            }
        }
        setScene(0);
    }

    /** 更新物品栏（选择/装备/返回） */
    private void updateInventory() {
        int sz = itemCount + 1;
        int maxRows = (sz <= visibleRows) ? sz : visibleRows;

        rowStats[0][0] = GameConfig.weaponStats[selectedIndex][0];
        rowStats[0][1] = GameConfig.weaponStats[selectedIndex][1];
        rowStats[0][2] = GameConfig.weaponStats[selectedIndex][2];
        rowStats[0][3] = GameConfig.weaponStats[selectedIndex][3];
        rowIds[0] = 0;

        for (int i = 1; i < sz; i++) {
            int value = ((Integer) selectedItems.elementAt(i - 1)).intValue();
            rowStats[i][0] = GameConfig.weaponStats[value][0];
            rowStats[i][1] = GameConfig.weaponStats[value][1];
            rowStats[i][2] = GameConfig.weaponStats[value][2];
            rowStats[i][3] = GameConfig.weaponStats[value][3];
            rowIds[i] = value;
        }

        if (GameCanvas.isKeyHeld(16384)) {
            unloadMenuImages();
            descScroll = 0;
            if (openedFromGame) {
                openedFromGame = false;
                Entity.restoreFlag = true;
                Entity.pendingSave = false;
                setScene(0);
            } else {
                // Returning to the pause menu with hudTimer already at 1 keeps the skill slot
                // hidden. Because pauseRequested is still set, drawHud counts past 1 and does not
                // open the menu again.
                hudTimer = 1;
                setScene(8);
            }
            GameCanvas.releaseKey(16384);
            return;
        }

        if (GameCanvas.isKeyHeld(524288) || GameCanvas.isKeyHeld(256)) {
            descScroll = 0;
            setScene(2);
            GameCanvas.clearKeys();
            return;
        }

        if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(64)) {
            descScroll = 0;
            if (sz > 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                // The cursor moves within the window first, and the list scrolls only when it
                // would leave the top.
                topVisibleRow--;
                if (topVisibleRow < 0) {
                    topVisibleRow = 0;
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            }
            GameCanvas.clearKeys();
            return;
        }

        if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(4096)) {
            descScroll = 0;
            if (sz > 0) {
                selectedIndex++;
                if (selectedIndex > sz - 1) {
                    selectedIndex = sz - 1;
                }
                // For example, with 5 rows and a window of 3, moving down from window row 2 raises
                // scrollOffset. scrollOffset stops at 2, when the last row reaches the bottom of
                // the window.
                topVisibleRow++;
                if (topVisibleRow > maxRows - 1) {
                    topVisibleRow = maxRows - 1;
                    if (sz > visibleRows) {
                        scrollOffset++;
                        if (scrollOffset > sz - visibleRows) {
                            scrollOffset = sz - visibleRows;
                        }
                    }
                }
            }
            GameCanvas.clearKeys();
            return;
        }

        if (!GameCanvas.isKeyHeld(8) && !GameCanvas.isKeyHeld(512) && !GameCanvas.isKeyHeld(32768)) {
            deltaA = rowStats[selectedIndex][0] - equippedStats[0];
            deltaB = rowStats[selectedIndex][1] - equippedStats[1];
            deltaC = rowStats[selectedIndex][2] - equippedStats[2];
            deltaD = rowStats[selectedIndex][3] - equippedStats[3];
            return;
        }

        // 装备选中的道具
        descScroll = 0;
        for (int i = 0; i <= 3; i++) {
            equippedStats[i] = rowStats[selectedIndex][i];
        }

        // The item id picks the combo class and skill icon shift: ids 0–1 give class 0, ids 2–3
        // class 2 and ids above 3 class 1.
        if (rowIds[selectedIndex] < 2) {
            comboType = 0;
            skillIconOffset = 0;
        } else if (rowIds[selectedIndex] > 3) {
            comboType = 1;
            skillIconOffset = -1;
        } else {
            comboType = 2;
            skillIconOffset = -2;
        }

        // Every actor of kind 4 is switched to phase 6 when equipment changes.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].kind == 4) {
                actors[i].setPhase((byte) 6);
            }
        }

        comboTimer = 12 * rowIds[selectedIndex];

        player.setPhase((byte) 28);
        GameCanvas.clearKeys();
    }

    /** 更新暂停菜单 */
    private void updatePauseMenu() {
        if (GameCanvas.isKeyHeld(16384)) {
            pauseRequested = false;
            hudTimer = 0;
            if (Entity.pendingSave) {
                Entity.restoreFlag = true;
                Entity.pendingSave = false;
            }
            setScene(0);
            GameCanvas.releaseKey(16384);
            return;
        }

        if (!GameCanvas.isKeyHeld(32768)
                && !GameCanvas.isKeyHeld(8)
                && !GameCanvas.isKeyHeld(512)) {
            if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyHeld(64)) {
                if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(4096)) {
                    return;
                }
                pauseMenuIndex++;
                if (getLevel() == 4 ? pauseMenuIndex > 4 : pauseMenuIndex > 5) {
                    pauseMenuIndex = 0;
                }
                GameCanvas.clearKeys();
                return;
            }
            pauseMenuIndex--;
            if (pauseMenuIndex < 0) {
                pauseMenuIndex = (getLevel() == 4) ? 4 : 5;
            }
            GameCanvas.clearKeys();
            return;
        }

        switch (pauseMenuIndex) {
            case 0:
                // 继续游戏
                if (Entity.pendingSave) {
                    Entity.restoreFlag = true;
                    Entity.pendingSave = false;
                }
                pauseRequested = false;
                hudTimer = 0;
                setScene(0);
                break;
            case 1:
                setScene(2);
                break;
            case 2:
                GameCanvas.screenState = 2;
                break;
            case 3:
                // 加载帮助资源
                if (GameCanvas.imgHelp == null) {
                    GameCanvas.imgHelp = ResourceCache.loadImage("help.png");
                }
                if (GameCanvas.imgProgressBase == null) {
                    GameCanvas.imgProgressBase = ResourceCache.loadImage("10.png");
                }
                if (GameCanvas.imgBarFrame == null) {
                    GameCanvas.imgBarFrame = ResourceCache.loadImage("8.png");
                }
                if (GameCanvas.imgSure == null) {
                    GameCanvas.imgSure = ResourceCache.loadImage("Front-sure.png");
                }
                if (GameCanvas.imgEsc == null) {
                    GameCanvas.imgEsc = ResourceCache.loadImage("Front-esc.png");
                }
                gameState.setScreenSimple((byte) 9);
                break;
            case 4:
                // player.cleanup must run before clearResources, which nulls player.
                player.cleanup();
                clearResources();
                pauseRequested = false;
                gameState.loadSaveData();
                GameCanvas.inGame = false;
                gameState.enterGame();
                GameCanvas.screenState = 3;
                break;
            case 5:
                setScene(13);
                break;
            default:
                break;
        }
        GameCanvas.clearKeys();
    }

    /** 返回主界面 */
    private void returnToMenu() {
        releaseActors();
        player.cleanup();
        gameState.loadSaveData();
        unloadSureImages();
        clearResources();
        GameCanvas.inGame = false;
        gameState.enterGame();
        gameState.setScreen((byte) 3, (byte) -1);
    }

    /** 结局/失败界面：滚动文字，按键返回 */
    private void updateEndScreen() {
        updateScroll();
        if (!GameCanvas.isKeyHeld(32768)
                && !GameCanvas.isKeyHeld(512)
                && !GameCanvas.isKeyHeld(8)) {
            return;
        }
        textOffset = 0;
        returnToMenu();
        GameCanvas.clearKeys();
    }

    /** 更新属性界面（选择属性/分配属性点） */
    private void updateAttributePanel() {
        // 返回
        if (GameCanvas.isKeyHeld(16384)) {
            pauseRequested = false;
            unloadMenuImages();
            labelScroll = 0;
            if (openedFromGame) {
                openedFromGame = false;
                hudTimer = 0;
                if (Entity.pendingSave) {
                    Entity.restoreFlag = true;
                    Entity.pendingSave = false;
                }
                setScene(0);
            } else {
                hudTimer = 1;
                setScene(8);
            }
            GameCanvas.releaseKey(16384);
            return;
        }

        // 向上移动
        if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(64)) {
            labelScroll = 0;
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 3;
            }
            GameCanvas.clearKeys();
            return;
        }

        // 向下移动
        if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(4096)) {
            labelScroll = 0;
            selectedRow++;
            if (selectedRow > 3) {
                selectedRow = 0;
            }
            GameCanvas.clearKeys();
            return;
        }

        // 切换到物品栏
        if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(1024)) {
            setScene(9);
            GameCanvas.clearKeys();
            return;
        }

        // 分配属性点
        if (!GameCanvas.isKeyHeld(8)
                && !GameCanvas.isKeyHeld(32768)
                && !GameCanvas.isKeyHeld(512)) {
            return;
        }
        // Points are spent only while some remain. A stat already at 9999 gets no upgrade, but the
        // point is still counted as spent and removed.
        if (GameCanvas.lastLevel > 0) {
            switch (selectedRow) {
                case 0:
                    if (player.getHp() < 9999) {
                        Battlefield.hpUpgrades++;
                    }
                    break;
                case 1:
                    if (player.getMp() < 9999) {
                        Battlefield.mpUpgrades++;
                    }
                    break;
                case 2:
                    if (player.getAtk() < 9999) {
                        Battlefield.atkUpgrades++;
                    }
                    break;
                case 3:
                    if (player.getDef() < 9999) {
                        Battlefield.defUpgrades++;
                    }
                    break;
                default:
                    break;
            }
            GameCanvas.tickCounter++;
            GameCanvas.lastLevel--;
        }
        GameCanvas.clearKeys();
    }

    // ===== 公共辅助方法 =====

    /** 判断点是否落在玩家范围内 */
    public static boolean isHit(int x, int y) {
        int hitWidth = player.getBounds().width >> 1;
        return x >= player.getX() - hitWidth &&
                x <= player.getX() + hitWidth &&
                y <= player.getY() &&
                y >= player.getY() - player.getBounds().height;
    }

    /** 判断目标点是否在半径外 */
    private static boolean isOutside(int x1, int y1, int radius) {
        int dist = MathUtil.distance(x1 - player.getX(), y1 - player.getY());
        return dist > radius;
    }

    /** 向目标点移动玩家 */
    public final void aimAt(int x, int y) {
        int angle = MathUtil.angleOf(x - player.getX(), y - player.getY());
        int xOffset = MathUtil.offsetX(moveStep, angle);
        int yOffset = MathUtil.offsetY(moveStep, angle);

        if (isOutside(x, y, xOffset)) {
            player.state[17] = player.state[17] + xOffset;
        } else {
            player.state[17] = x + offsetX;
        }

        if (isOutside(x, y, yOffset)) {
            player.state[18] = player.state[18] + yOffset;
        } else {
            player.state[18] = y + offsetY;
        }
    }

    /** 更新游戏核心（移除死亡、排序、更新） */
    private void updateGame() {
        // 打开暂停菜单
        if (GameCanvas.isKeyHeld(16384)) {
            pauseRequested = true;
            openedFromGame = false;
            GameCanvas.releaseKey(16384);
            return;
        }

        // 打开物品栏
        if (GameCanvas.isKeyHeld(65536)) {
            openedFromGame = true;
            setScene(9);
            GameCanvas.releaseKey(65536);
            return;
        }

        // removeDeadActors leaves null slots, and compactActors must close them before sortActors,
        // which reads state from every entry up to actorCount.
        removeDeadActors();
        compactActors();
        sortActors(actorCount);
        updateActors();

        if (flipped) {
            shakeOffset *= -1;
        }

        // 有待加载的关卡时切换
        if (nextScene > -1) {
            // The sound event is 1 for an even level and 2 for an odd one. Only levels below 4
            // call loadStage before the level re-enters.
            gameState.handleSoundEvent((nextScene % 2 == 0) ? 1 : 2, -1);
            if (nextScene < 4) {
                gameState.loadStage(nextScene);
            }
            restartLevel();
        }
    }

    /** 获取可视区 */
    private Rect getViewport() {
        viewRect.set(ScrollingTileMap.viewX, ScrollingTileMap.viewY, 176, 208);
        return viewRect;
    }

    /** 屏幕晃动更新 */
    public static void updateShake() {
        if (effectCountdown >= 0) {
            effectValue = (effectCountdown % 2 == 0) ? (byte) 3 : (byte) -3;
            if (--effectCountdown < 0) {
                effectValue = 0;
                effectCountdown = -1;
            }
        }
    }

    /** 重新进入场景 */
    private void restartLevel() {
        setScene(-1);
        gameState.loading = true;
        GameCanvas.loadProgressImages();
        onEnter();
        gameState.loading = false;
    }

    /** 获取游戏时间 */
    public static long getPlayTime() {
        return System.currentTimeMillis() - pausedTotal;
    }

    /** 暂停场景 */
    public final void pause() {
        isPaused = true;
        pauseStart = System.currentTimeMillis();
    }

    /** 恢复场景 */
    public final void resume() {
        isPaused = false;
        pausedTotal += System.currentTimeMillis() - pauseStart;
    }

    /** 设置地图滚动位置 */
    public static void scrollCamera(int x, int y) {
        ScrollingTileMap.scrollTo(x, y);
    }

    /** 检查Actor是否可见 */
    public final boolean checkVisible(Entity actor) {
        try {
            return actor.getBounds().intersects(getViewport());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 添加Actor */
    public static void addActor(Entity actor) {
        try {
            if (actorCount < 149) {
                if (actor.kind == 6) {
                    actor.invulnerableTimer = 20;
                }
                actors[actorCount] = actor;
                actorCount++;
            }
        } catch (Exception e) {
            Mid.log("添加Actor出错:" + e.toString());
        }
    }

    /** 移除已标记删除的Actor */
    private static void removeDeadActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].removed) {
                actors[i] = null;
            }
        }
    }

    /** 排序Actor（按Y、X快速排序） */
    private void sortActors(int count) {
        quickSort(0, count - 1);
    }

    /** 快速排序分区 */
    private static int partitionActors(int low, int high) {
        int mid = (low + high) >> 1;
        Entity temp = actors[low];
        actors[low] = actors[mid];
        actors[mid] = temp;
        Entity pivot = actors[low];

        int pivotValue = (actors[low].state[18] << 10) + actors[low].state[17];

        while (low < high) {
            while (low < high && (actors[high].state[18] << 10) + actors[high].state[17] >= pivotValue) {
                high--;
            }
            actors[low] = actors[high];

            while (low < high && (actors[low].state[18] << 10) + actors[low].state[17] <= pivotValue) {
                low++;
            }
            actors[high] = actors[low];
        }
        actors[low] = pivot;
        return low;
    }

    /** 快速排序 */
    private void quickSort(int low, int high) {
        if (low < high) {
            int pivot = partitionActors(low, high);
            quickSort(low, pivot - 1);
            quickSort(pivot + 1, high);
        }
    }

    /** 获取Actor的绘制优先级 */
    public static int getActorRank(Entity actor) {
        return actor.actionState;
    }

    /** 压缩Actor数组（移除null） */
    private static void compactActors() {
        actorsBuffer = new Entity[actors.length];
        int count = 0;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actorsBuffer[count] = actors[i];
                count++;
            }
        }

        actors = null;
        actors = actorsBuffer;
        actorCount = count;
    }

    /** 更新所有Actor */
    private static void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (!actors[i].removed && !actors[i].inactive && actors[i].kind != 0) {
                actors[i].reset();
                if (actors[i] != null) {
                    actors[i].update();
                }
            }
        }
        if (player != null) {
            player.reset();
            player.update();
        }
    }

    /** 绘制所有Actor（类型4最后绘制） */
    private void drawActors(Graphics g) {
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < actorCount; i++) {
            try {
                if (actors[i].kind != 0 && actors[i] != null &&
                        !actors[i].inactive && checkVisible(actors[i]) && actors[i].kind != 4) {
                    int mapX = actorScreenX(actors[i]);
                    int mapY = actorScreenY(actors[i]);
                    actors[i].draw(g, mapX, mapY);
                }
            } catch (Exception e) {
            }
        }
        int mapX = actorScreenX(player);
        int mapY = actorScreenY(player);
        player.draw(g, mapX, mapY);

        for (int i = 0; i < actorCount; i++) {
            try {
                if (actors[i].kind == 4 && actors[i] != null &&
                        !actors[i].inactive && checkVisible(actors[i])) {
                    int topX = actorScreenX(actors[i]);
                    int topY = actorScreenY(actors[i]);
                    actors[i].draw(g, topX, topY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 计算Actor的屏幕X */
    private static int actorScreenX(Entity actor) {
        return actor.state[17] - ScrollingTileMap.viewX;
    }

    /** 计算Actor的屏幕Y */
    private static int actorScreenY(Entity actor) {
        return actor.state[18] - ScrollingTileMap.viewY;
    }

    /** 获取Actor数量 */
    public static int getActorCount() {
        return actorCount;
    }
}
