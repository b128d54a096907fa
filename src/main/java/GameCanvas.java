/*
 * Runs a two-member role-playing game on a 128x160 full-screen canvas. Key callbacks only record
 * the last key code. A loop thread started by the constructor passes that code to handleKey, which
 * dispatches on the screen value to the map, battle, title and settings handlers, and paint
 * dispatches on the same value. Game state sits in static fields shared by handlers and painters,
 * chiefly the stats array. Chapters are read from resource or HTTP streams into MapData areas,
 * whose scripted event groups drive dialogue, warps, shops and battles, and progress is written to
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as its own Runnable. The first run call becomes the main game loop. The extra threads
 * that loadChapter starts take the other branch in run, because threadStarted is already set by
 * then.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int helpIndex;
    /**
     * Set by a lost battle. While it is set, the battle paint shows the defeat message and counts
     * messageTimer up to 30 paints before returning to the title. Any key in battle jumps the
     * count to 30, so the next paint ends it.
     */
    private boolean flashMessage = false;
    private byte messageTimer = 0;
    /**
     * Stored in save byte 176, and incremented when the continue prompt sends its message
     * successfully.
     */
    public static byte unlockCount = 0;
    private boolean notEnoughPower = false;
    /**
     * Characters per dialogue line: 98 px divided by the width of one wide glyph. handleMapKey
     * treats twice this as one page of dialogue text.
     */
    public static byte charsPerLine;
    /**
     * Headings for the help screen, indexed by helpIndex.
     */
    private static String[] helpTitles = {"按键说明", "游戏简介", "按键说明", "关于"};
    private int transitionStep;
    private String[] errorLines;
    /**
     * Battle command icons for attack, skill and item, indexed by the command cursor in
     * paintPartyStatus.
     */
    private Image[] menuIcons = {null, null, null};
    private Image bgImage;
    private Image arrowImage;
    private Image fontImage;
    private int scrollOffset;
   
   
    /**
     * One MapData per area of the current chapter, rebuilt by loadChapter. activeActor selects the
     * area the player is in, and warp steps in scripts switch it.
     */
    private static MapData[] actors;
    private static byte activeActor;
    public static SpriteSheet manSprite;
    private static SpriteSheet effectSprite;
    /**
     * Player tile position inside actors[activeActor]. Movement keys and scripted walks change it
     * one tile at a time.
     */
    public byte playerY;
    public byte playerX;
    /**
     * Last settled position. checkConditions refuses every event group while these differ from
     * playerX and playerY, so events fire only once a step has finished.
     */
    public static byte lastX;
    public static byte lastY;
    /**
     * The even values 0, 2, 4 and 6 face left, up, right and down. The odd value one above each is
     * the mid-step frame, painted for 200 ms during a move. Fire uses the even value to pick the
     * adjacent tile for interactX and interactY.
     */
    public static byte facing;
    private byte zeroCounter = 0;
    /**
     * Number of areas in the chapter, read from the third byte of the chapter stream. saveGame and
     * loadGame walk this many areas.
     */
    private static byte actorCount;
    /**
     * Tile the player last pressed fire towards, or -1. Condition kind 3 compares against it, and
     * findEvent resets it once a group starts.
     */
    private static byte interactX;
    private static byte interactY;
    /**
     * Id of the enemy just beaten, set when the victory panel is dismissed. Condition kind 5
     * matches it, so a script can follow a specific battle.
     */
    private static byte eventId;
    /**
     * Current objective text. Script step 19 sets it, main menu entry 4 shows it, and saveGame
     * stores it as record 2.
     */
    private static String dialogText;
    public static byte selectedSlot;
    public static byte pendingSlot;
    public static byte inventoryDirty;
    /**
     * True right after a chapter load or a warp. Condition kind 1 requires it, and it is cleared
     * after the first findEvent, so arrival events run once. handleKey also uses it to let the
     * no-key code -1000 reach the map handler.
     */
    private static boolean canAct;
    /**
     * Selects the overlay that handleMapKey and paintMap serve: 0 walking or script, 1 system
     * menu, 2 main menu, 3 stats, 4 inventory tabs, 5 item target, 6 skill list, 7 skill target, 8
     * objective, 9 shop, 10 item detail, 11 equipment.
     */
    private static byte menuState;
    /**
     * Index of the event group being run. eventStep is the position within its dialogNext list.
     * Both are -1 when no script is running.
     */
    public byte activeEvent;
    public static byte eventStep;
    /**
     * Number of active members, 1 or 2. Member 1's menus, targeting and experience depend on it
     * being 2.
     */
    private static byte partySize;
    public static byte subSelection;
 
    /**
     * Member m owns slots 10m to 10m+9: level, max HP, HP, max MP, MP, attack, defense, magic
     * attack, magic defense and agility. Slots 20 to 29 hold the current enemy in the same order.
     * Slots 30 and 31 hold the experience of members 0 and 1. Equipment bonuses are not stored
     * here; totalStat adds them.
     */
    private static short[] stats = new short[32];
    /**
     * Counts steps since the last reset. From -5, the sixth step brings it to 1, which gives a 1
     * in 6 chance. By the eleventh step randomInt(6) is always below it, so a battle is certain if
     * the area lists monsters.
     */
    private static byte moveCount = 0;
    /**
     * New-game values that resetGame copies into stats slots 0 to 19.
     */
    private static byte[] initialStats = {1, 35, 35, 35, 35, 35, 35, 35, 25, 30,3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    private static byte menuIndex;
    private static byte listIndex;
    public static byte chapter;
    public static byte idleState = 0;
    private static byte selectedItem;
    private static byte skillTarget;
    /**
     * Set to 1 while an autosave runs, so paintMap shows the autosave message.
     */
    private static byte autoSaveFlag;
    /**
     * Where the item detail view returns: 1 goes back to the shop list, 0 goes back to the battle
     * screen.
     */
    private static byte returnMode;
    private static byte useItemId;
    private static byte titleIndex;
    /**
     * 0 means no fade. Values 1 to 4 make paintFadeLines blacken 2, 4, 6 or 8 of every 8 pixel
     * rows, so level 4 covers the whole screen.
     */
    private static byte fadeLevel = 0;
    /**
     * Story flags. Indices 0 to 9 survive chapter changes and autosaves. loadChapter clears 10 to
     * 63, and only a manual save restores them.
     */
    private static boolean[] eventFlags = new boolean[64];
    /**
     * Owned count per item id. Shop purchases and script gifts stop at 99, and battle drops clamp
     * to 99.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Equipped item id per slot, at index category + 3 * member, where category 0 to 2 is the
     * inventory tab. A value of 0 means the slot is empty.
     */
    private static byte[] equipment = new byte[6];
    public static boolean soundEnabled = true;
    /**
     * Gold. It is clamped to 9999 on sales and battle rewards, and saved as two base-100 bytes.
     */
    private static short money;
    /**
     * Item ids of the list on show in the inventory or the shop. For shops, paintShop rebuilds it
     * on every paint, so the shop key handler works on the list from the last frame.
     */
    private static byte[] listItems;
    /**
     * Skill unlock flags. Ids 1 to 6 belong to member 0 and ids 7 to 13 to member 1. resetGame
     * unlocks 4 and 7, so each member starts with a skill for buildItemList to read.
     */
    private static byte[] unlocked = new byte[14];
   
    /**
     * levelUpCharacter scales growth by fibonacci[L-1] / fibonacci[L] for the new level L. This
     * ratio is 0.5 at level 2 and settles near 0.62.
     */
    private static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    /**
     * Item id range per tab: 1-8, 9-14, 15-19 and 20-29, plus 1-30 for the selling list. Buying
     * lists only up to one below the end, so tab 0 offers ids 1 to 7.
     */
    private byte[] categoryStart = {1, 9, 15, 20, 1};
    private byte[] categoryEnd = {8, 14, 19, 29, 30};
    private String[] shopCategories = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"};
    /**
     * Item names indexed by item id. Entry 0 is the name shown for an empty slot.
     */
    private static String[] itemNames = {"空", "纯钩剑", "骨刺", "火精", "逐日", "炎帝巨剑", "轩辕", "", "", "霸王甲", "兽皮甲", "恶灵战甲",
        "天罡宝甲", "天神战衣", "盘古神甲", "七星玉佩", "先天无极盾", "女娲石", "神龙玉佩", "圣帝之心", "止痛片", "强效止痛片", "急救包", "急救喷雾剂",
        "恢复剂", "强效恢复剂", "强效恢复剂2", "矿泉水", "玉指金兰露", "神水"};
    /**
     * Buy price per item id. Selling gives half, rounded down, so a 35 item sells for 17.
     */
    private static short[] prices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240,
        360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    /**
     * Per-item bit fields that equipmentBonus reads: HP restore, MP restore, attack, defense,
     * magic attack, magic defense and agility.
     */
    private static int[] packedStats = {0, 134217728, 335544320, 671088640,
        1006632960, 1677721600, 2013270016, 1342197760,
        -1140850688, 6291456, 14680064, 27262976,
        46137344, 63242240, 53452800, 4206592,
        40960, 19267584, 1097728,
        1765376, 640, 1280, 3200, 4032, 10,
        20, 40, 63, 1950,
        4095};
    /**
     * Descriptions per item id, wrapped by paintItemDetail.
     */
    private static String[] itemDescriptions = {"",
        "攻击力+2","攻击力+5","攻击力+10","攻击力+15","攻击力+25","攻击力+30，敏捷-3",
        "","",
        "防御力+3","防御力+7","防御力+13","防御力+22","防御力+30，魔防+5",
        "防御力+25，魔防+15，\u0020敏捷+10","敏捷+3，防御力+2","敏捷+10","防御力+9，魔防+6","敏捷+12，魔攻+6",
        "敏捷+15，魔攻+10，魔防+10","单人生命值+10","单人生命+20","单人生命+50",
        "单人生命值全满","单人法力值+10","单人法力值+20","单人法力值+40",
        "单人法力值全满","单人生命值+30，法力值+30","单人生命值全满，法力值全满"};
    /**
     * Loading bar value from 0 to 360. paintLoading draws loadProgress / 3 px, so the bar fills
     * its 120 px at 360.
     */
    private int loadProgress;
    /**
     * Toggled by the loading thread and by every paintMenuIcon call. The selected battle icon gets
     * its frame on alternate paints.
     */
    private boolean blinkFlag;
    /**
     * When false, the battle paint redraws only the status panel. Command cursor moves and idle
     * battle frames clear it, and every dispatched key sets it again.
     */
    private boolean showMap = true;
    private int[] palette = {0x5600A0, 0x5600BA, 0x3E00AA, 0x6E00AA};
    private String[] battleCommands = {"攻击", "技能", "物品", "逃跑"};
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Size of the centred dialog area. Painters translate by ((128 - 100) >> 1, (160 - 100) >> 1),
     * that is 14 and 30, before drawing.
     */
    public static int panelWidth = 100;
    public static int panelHeight = 100;
    public static boolean soundOn ;
    public static Player music ;
    public static Image frameBuffer;
    public static Image tempBuffer;
    private boolean threadStarted;
    private boolean exitRequested;
    public static GameCanvas instance;
    public Image sceneImage;
    /**
     * Skill ids listed by the skill menu, built by buildItemList for the member in menuIndex.
     */
    private byte[] itemList;

    /**
     * Names per skill id. They are also shown above the battle while damageShown holds that id.
     */
    private static String[] skillNames = {
        "", "强力拳", "强力拳 2级", "破星斩 3级", "强力踢", "地狱突围", "乾坤一击", "天雷鸣", "空龙卷`",
        "五月飞霜", "圆光附体", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "火岩术",
        "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃",
        "三昧真火", "土灵爪", "狂浪袭", "魔焰气"
    };

    /**
     * Multiplier applied to the caster's magic attack in magic damage, per skill id.
     */
    private static final byte[] attackMultiplier = {
        0, 0, 0, 0, 1, 2, 3, 1,
        2, 3, 0, 0, 0, 0, 1, 2,
        2, 2, 3, 3, 3, 3, 3, 3,
        2, 2, 2, 2, 3};

    /**
     * MP cost per skill id. Index 0, the plain attack, costs nothing. Items arrive as negative ids
     * and skip this table.
     */
    private static final byte[] skillCosts = {
        0, 5, 25, 45, 5, 20, 40, 10,
        30, 50, 5, 25, 30, 50, 20, 25,
        25, 30, 40, 60, 50, 80, 90, 70,
        40, 50, 40, 45, 100};

    /**
     * Skill id each enemy uses on about half of its turns, indexed by enemy id. A value of 0 gives
     * a plain attack.
     */
    private static final byte[] effectIds = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 16, 16, 0, 0, 16, 28,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0};

    /**
     * Four 8-bit fields per enemy id. startBattle unpacks them into level, max HP, max MP and
     * attack; monsterStatsB gives defense, magic attack, magic defense and agility.
     */
    private static final int[] monsterStats = {
        0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
        125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621,
        245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557,
        299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};

    private static final int[] monsterStatsB = {
        0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
        1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497,
        2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536,
        -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};

    /**
     * Experience for beating each enemy id. The second member receives it too when in the party.
     */
    private static final short[] expGain = {0, 12, 12, 12, 12, 12, 12, 8, 6, 10,10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * Reward seed per enemy. endBattle takes gold as value / 320 and the dropped item id as value
     * % 32.
     */
    private static final short[] goldGain = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228,3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
    /**
     * Total experience needed per level. checkLevelUps compares with the entry for level + 1.
     */
    private static final short[] levelThresholds = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};

    private static byte enemyId;
    /**
     * Highest party index taking part, partySize - 1. paintBattle recomputes it on each frame.
     */
    private static byte maxPartyIndex;
    private static byte enemyFrame;
    /**
     * Battle phase: 0 command menu, 1 skill list, 2 item list, 3 target choice, 4 result panel,
     * and -1 while an action animates, where keys do nothing.
     */
    private static byte battleState;
    private static byte menuCursor;
    /**
     * Action id whose name is shown during an animation, or 0 for none. Items are negative, so no
     * name is shown for them.
     */
    private static byte damageShown;
    /**
     * Which number to float: target * 3, plus 0 for damage, 1 for HP restored or 2 for MP
     * restored, which also picks the colour from hitColors. A value of -1 shows nothing.
     */
    private static byte hitTarget;
    private static byte targetIndex;
    private static byte selectedSkill;
    private static byte activeMember;
    private static byte battleResult;
    /**
     * Set to -1 or 1 while the enemy strikes member 0 or member 1. The value 1 shifts the enemy
     * sprite toward member 1.
     */
    private static byte attackDirection;
    private static byte cursorIndex;
    private static byte lastActor;
    private static byte effectFrame;
    /**
     * Pose per battler, where index 2 is the enemy: 0 idle, 1 melee, 2 casting. It is added to the
     * base sprite frame while an action animates.
     */
    private static byte[] actionFlags = {0, 0, 0};
    private static short damageValue;
    /**
     * Lines of the victory panel. resultCount holds how many are filled.
     */
    private static String[] resultLines;
    private static byte resultCount;
    private static final int[] hitColors = {0xCC0000, 0xCC00, 0xCC};

    /**
     * Member whose HP and MP the status panel shows. Target choice moves it along with the cursor.
     */
    private byte focusMember;
    /**
     * Set when member 1 falls and leaves the party mid-battle. Dismissing the result panel brings
     * member 1 back with at least 1 HP.
     */
    private boolean levelUpPending;
    /**
     * Raw code of the key being handled, with -1000 meaning none. The loop thread reads it, and
     * clears it after handling once keyIsUp is set.
     */
    private static int lastKey = -1000;
    private static boolean keyIsUp;
    /**
     * Selects the painter and key handler: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14
     * loading, 15 error, 16 sound, 17 info screen, 18 transition, 31 continue prompt.
     */
    public static byte screen;
    /**
     * Counts 100 ms splash ticks. At 30, a key code is forced so the title opens without a press.
     */
    private static byte introTimer;
  

    private static Random random = new Random();

    /**
     * Sets up the splash screen, works out the dialogue line width, reads the saved sound choice
     * and starts the loop thread.
     */
    public GameCanvas() {
        super.setFullScreenMode(true);
        soundOn = true;
        instance = this;
        scrollOffset = -20;
        frameBuffer = Image.createImage(128, 160);
         tempBuffer = Image.createImage(128, 160);
        // A font reporting zero width for the glyph would make the division fail, so a fixed 12
        // characters is used instead.
        if (font.charWidth('中') != 0) {
            charsPerLine = (byte) (98 / font.charWidth('中'));
             } else {
            charsPerLine = 12;
        }
        screen = 12;
        // The download error message is wrapped once at 104 px for paintError.
        errorLines = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 104, font, '\n');
        bgImage = loadImage("/net.png");
         try {
            // The sound store holds one byte in record 1, where 1 means music on. A missing store
            // leaves music on.
            RecordStore rms = RecordStore.openRecordStore("sound", false);
            soundOn = rms.getRecord(1)[0] == 1;
            rms.closeRecordStore();
        } catch (RecordStoreException ex) {
            soundOn = true;
        }
        new Thread(this).start();
        menuIcons[0] = loadImage("/att.png");
        menuIcons[1] = loadImage("/skil.png");
        menuIcons[2] = loadImage("/item.png");
    }

    /**
     * Restores new-game state: empty inventory and equipment, only the two starting skills, 100
     * gold, starting stats, zeroed experience and cleared story flags 0 to 9.
     */
    private void resetGame() {
         for (int i = unlocked.length - 1; i >= 0; --i) {
            unlocked[i] = 0;
        }
        unlocked[4] = 1;
        unlocked[7] = 1;
        // Only flags 0 to 9 are cleared here, because loadChapter clears the rest.
        for (int i = 9; i >= 0; --i) {
            eventFlags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; --i) {
            itemCounts[i] = 0;
        }
        for (int j = equipment.length - 1; j >= 0; --j) {
            equipment[j] = 0;
        }
        money = 100;
        for (int k = 19; k >= 0; --k) {
            stats[k] = (short) initialStats[k];
        }
        stats[30] = 0;
        stats[31] = 62;
         // The game starts with one member; a script step of kind 21 changes this.
         partySize = 1;
    }

    /**
     * Loads the sheet used for party sprites, battle effects and the target marker. A read failure
     * leaves manSprite unset.
     */
    private void loadManSprite() {
        try {
            manSprite = new SpriteSheet(1, this.getClass().getResourceAsStream("/man.png"), 128, 160);
        } catch (IOException ex) {
           
        }
    }

    /**
     * Loads a chapter while the loading screen shows. The chapter stream holds two skipped bytes,
     * then the area count, each area's data and the start tile. Separate streams supply the tile
     * sheet and the sheet paintBattle uses for enemies. Chapters 0 to 5 come from resources and
     * later ones through openRemoteStream. On return, the map screen is active with menus and
     * scripts reset. An IOException propagates, and callers show the error screen.
     */
    private void loadChapter(byte chapter) throws IOException {   
        GameCanvas.chapter = chapter;
        MapData.tileSet = null;
        screen = 14;
        loadProgress = 0;
        this.repaint();
        this.serviceRepaints();
        // The loading screen is painted synchronously first. A thread is then started that
        // repaints while screen stays 14, keeping the bar moving during the blocking reads below.
        new Thread(this).start();
        autoSaveFlag = 0;
        InputStream in = null;
        if (chapter > 5) {
            in = openRemoteStream("m" + chapter + ".png");
        } else {
            in = this.getClass().getResourceAsStream("/m" + chapter + ".png");
        }
        loadProgress = 40;
        in.skip(2);
        actorCount = (byte) in.read();
        loadProgress = 50;
        interactX = -1;
        interactY = -1;
        eventId = -1;
        dialogText = "";
       
        actors = new MapData[actorCount];
        for (byte i = 0; i < actorCount; ++i) {
            actors[i] = new MapData();
            actors[i].load(in, i);
        }
        loadProgress = 110;
       

        // The two bytes after the areas are the start tile. lastX and lastY are set to match, so
        // events can fire at once.
        lastX = playerX = (byte) in.read();
        
        lastY = playerY = (byte) in.read();
        // Chapter 0 fixes the first area's offsets at 5, 4 instead of using the start tile.
        if (chapter == 0) {
            actors[0].offsetX = 5;
            actors[0].offsetY = 4;
        } else {
            actors[0].offsetX = playerX;
            actors[0].offsetY = playerY;
        }
        facing = 0;
        in.close();
        in = null;
        loadProgress = 120;
        InputStream tileImage = null;
        if (chapter > 5) {
            tileImage = openRemoteStream("p" + chapter + ".png");
        } else {
           
            tileImage = this.getClass().getResourceAsStream("/p" + chapter + ".png");
        }
         loadProgress = 160;
         activeActor = 0;          
         MapData.tileSet = new SpriteSheet(0, tileImage, 128, 160);
        // Flags 10 and up belong to the chapter; flags 0 to 9 carry over.
        for (int j = eventFlags.length, i = 10; i < j; ++i) {
             eventFlags[i] = false;
         }
        tileImage.close();
        tileImage = null;
        InputStream effectImage = null;
        loadProgress = 260;
        if (chapter > 5) {
            effectImage = openRemoteStream("60b" + chapter + ".png");
         } else {
            // Chapter 5 reuses the chapter 4 enemy sheet.
            switch (chapter) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    effectImage = this.getClass().getResourceAsStream("/60b" + chapter + ".png");
                    break;
                case 5:
                case 6:
                    effectImage = this.getClass().getResourceAsStream("/60b4.png");
                    break;
            }
        }
       loadProgress = 300;
        effectSprite = new SpriteSheet(1, effectImage, 128, 160);
        effectImage.close();
        effectImage = null;
        loadProgress = 360;
        // prepareScene needs tileSet, which is set above, so the scene is built before the map
        // screen is switched on.
        prepareScene(0);
        screen = 1;
        menuIndex = 0;
        listIndex = 0;
        menuState = 0;
         activeEvent = -1;
        eventStep = -1;
       
        subSelection = -1;
        selectedSlot = -1;
        pendingSlot = -1;
        inventoryDirty = -1;
        // With -1, the first step after loading brings the counter to 0, and randomInt(6) < 0
        // cannot hold, so that step never starts a battle.
        moveCount = -1;
        // Lets the first area's arrival groups run on the next idle pass of the loop.
        canAct = true;
    }

    /**
     * Marks which tiles of the shared tile sheet the area needs, then builds the area's scene
     * image. Tile kinds come from the low three bits of each map cell. Object types below the
     * sheet's tile count are kept as well.
     */
    private void prepareScene(int actorIdx) {
        MapData actor = actors[actorIdx];
        int tileCount = MapData.tileSet.tileCount();
        byte[] drawCount = new byte[tileCount];
        byte[] tileIds = new byte[tileCount];
        for (byte i = 0; i < drawCount.length; ++i) {
             tileIds[i] = i;
           MapData.tileSet.resetTile(i);
       }
         boolean[] used = new boolean[8];
        for (byte col = 0; col < actor.mapWidth; ++col) {
            for (byte row = 0; row < actor.mapHeight; ++row) {
                used[actor.tiles[col][row] & 7] = true;
            }
        }
         // Only kinds 0 to 6 are kept this way; a cell whose low bits are 7 keeps nothing.
         for (byte k = 0; k < 7; ++k) {
            if (used[k]) {
                MapData.tileSet.keepTile(k);
            }
        }
        for (byte p = 0; p < actor.objectCount; ++p) {
            if (actor.objectType[p] < drawCount.length) {
                drawCount[actor.objectType[p]]++;
            }
        }
        for (byte m = 0; m < drawCount.length; ++m) {
            if (drawCount[m] > 0) {
             MapData.tileSet.keepTile(tileIds[m]);
        }
        }
         // buildScene receives the area's pairShift value. paintBattle uses the result as its
         // backdrop.
         sceneImage = SpriteSheet.shared.buildScene(actors[actorIdx].pairShift);
    }

    /**
     * Handles one key on the map screen. The key is a raw soft key code (-6 or -7), a Canvas game
     * action (1 up, 2 left, 5 right, 6 down, 8 fire), or -1000 for no key. What happens depends on
     * menuState, and in state 0 on whether a script is paused waiting for input.
     */
    private void handleMapKey(int keyAction) {
        boolean moved = false;
        switch (menuState) {
            case 0:
                if (activeEvent < 0) {
                    switch (keyAction) {
                        // -7 opens the main menu and -6 the system menu, both with the cursor on
                        // the first entry.
                        case -7:
                            menuState = 2;
                            menuIndex = 0;
                            break;
                        case -6:
                            menuState = 1;
                            menuIndex = 0;
                            break;
                        // Each move first checks passability, then shows the mid-step frame for
                        // 200 ms before settling. A blocked move still turns the player.
                        case 1:
                            if (actors[activeActor].isPassable(playerX, playerY - 1)) {
                                --playerY;
                                ++moveCount;
                                moved = true;
                            }
                            facing = 3;
                            actors[activeActor].offsetX = playerX;
                            actors[activeActor].offsetY = playerY;
                            repaintAndWait(200);
                            facing = 2;
                            lastY = playerY;
                            break;
                        case 2:
                            if (actors[activeActor].isPassable(playerX - 1, playerY)) {
                              --playerX;
                                ++moveCount;
                                moved = true;
                            }
                            facing = 1;
                            actors[activeActor].offsetX = playerX;
                            actors[activeActor].offsetY = playerY;
                            repaintAndWait(200);
                            facing = 0;
                            lastX = playerX;
                            break;
                        case 5:
                            if (actors[activeActor].isPassable(playerX + 1, playerY)) {
                               ++playerX;
                                ++moveCount;
                                moved = true;
                            }
                            facing = 5;
                            actors[activeActor].offsetX = playerX;
                            actors[activeActor].offsetY = playerY;
                            repaintAndWait(200);
                            facing = 4;
                            lastX = playerX;
                            break;
                        case 6:
                            if (actors[activeActor].isPassable(playerX, playerY + 1)) {
                                 ++playerY;
                                ++moveCount;
                                moved = true;
                            }
                            facing = 7;
                           actors[activeActor].offsetX = playerX;
                            actors[activeActor].offsetY = playerY;
                            repaintAndWait(200);
                            facing = 6;
                            lastY = playerY;
                            break;
                        // Fire records the tile in front of the player for condition kind 3. For
                        // example, facing 4 at (3, 5) gives (4, 5).
                        case 8:
                            interactX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            interactY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                    }
                    // random encounter after enough steps
                    if (randomInt(6) < moveCount && moved) {
                         // Resetting to -5 means at least six more steps before the next chance.
                         // In an area without monsters, the counter still resets.
                         moveCount = -5;
                        if (actors[activeActor].pairCount > 0) {
                            int monsterIndex = randomInt(actors[activeActor].pairCount);
                           startBattle(actors[activeActor].pairKeys[monsterIndex], actors[activeActor].pairValues[monsterIndex]);
                            return;
                        }
                    }
                    // findEvent runs in both branches. The first pass after a load or warp also
                    // clears canAct, so arrival-only groups do not repeat.
                    if (canAct) {
                        findEvent();
                        canAct = false;
                    } else {
                        findEvent();
                    }
                    return;
                }
                // A script is paused on a step of kind 6, 7 or 8. Only fire or the -6 soft key
                // continues it.
                switch (actors[activeActor].itemKind[actors[activeActor].dialogNext[activeEvent][eventStep]]) {
                    case 6:
                        if (keyAction != 8 && keyAction != -6) {
                            return;
                       }
                        byte c = actors[activeActor].itemA[actors[activeActor].dialogNext[activeEvent][eventStep]];
                        String s = actors[activeActor].text.substring(actors[activeActor].textStart[c], actors[activeActor].textEnd[c] + 1);
                        if (actors[activeActor].itemSubtype[actors[activeActor].dialogNext[activeEvent][eventStep]] == 1) {
                            s = "迈克尔: " + s;
                        }
                        if (actors[activeActor].itemSubtype[actors[activeActor].dialogNext[activeEvent][eventStep]] == 2) {
                            s = "林肯: " + s;
                        }
                        // A page holds twice charsPerLine characters. A 40-character text with
                        // charsPerLine 8 gives (40 - 1) / 16 = 2, so two presses page through and
                        // the third resumes the script.
                        byte lines = (byte) ((s.length() - 1) / (charsPerLine << 1));
                        if (subSelection < lines) {
                            ++subSelection;
                       } else {
                           runEvent(activeActor, true);
                       }
                        return;
                    case 7:
                        if (keyAction != 8 && keyAction != -6) {
                            return;
                       }
                        runEvent(activeActor, true);
                       return;
                    case 8:
                        if (keyAction != 8 && keyAction != -6) {
                            return;
                        }
                        runEvent(activeActor, true);
                       return;
                }
                break;
            case 1:
                switch (keyAction) {
                    case -7:
                        if (menuIndex >= 0) {
                            menuState = 0;
                        }
                       break;
                    case -6:
                    case 8:
                        if (menuIndex == 0) {
                            menuState = 0;
                       } else if (menuIndex == 1) {
                           menuIndex = -1;
                             repaintAndWait(100);
                            // menuIndex -1 shows the saving message, then -2 or -3 shows the
                            // outcome for 200 ms. Using the chapter number as the slot marks this
                            // as a manual save.
                            menuIndex = (byte) (saveGame((byte) chapter) ? -2 : -3);
                            repaintAndWait(200);
                            menuState = 0;
                       } else if (menuIndex == 2) {
                            // The sound choice is saved by deleting and recreating the store, so
                            // record 1 is the single byte that the constructor and loadGame read.
                            // Turning sound on rebuilds the looping MIDI player; turning it off
                            // closes the player.
                            soundOn = !soundOn;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException ex) {  }
                            try {
                                RecordStore eventDataStore = RecordStore.openRecordStore("sound", true);
                               byte[] record = new byte[1];
                                record[0] = soundOn ? (byte)1 : (byte)0;
                                 eventDataStore.addRecord(record, 0, record.length);
                                eventDataStore.closeRecordStore();
                            } catch (RecordStoreException ex1) {}
                            try {
                              if (soundOn) {
                        InputStream ins = this.getClass().getResourceAsStream("1.mid");

                            if (music != null) {
                                 music.close();
                                music = null;
                            }

                            music = Manager.createPlayer(ins, "audio/midi");
                            music.setLoopCount(-1);
                             music.start();

                         } else {
                                if (music != null) {
                                    music.close();
                                   music = null;
                                   System.gc();

                              }
                           }
                            } catch (Exception ex) { }
                       } else if (menuIndex == 3) {
                             loadTitleScreen();
                        }
                        break;
                    case 1:
                        --menuIndex;
                        if (menuIndex == -1) {
                            menuIndex = 3;
                        }
                        break;
                    case 6:
                        ++menuIndex;
                        if (menuIndex == 4) {
                            menuIndex = 0;
                        }
                        break;
                }
                return;
            case 2:
                switch (keyAction) {
                    case -7:
                        menuState = 0;
                        break;
                    case -6:
                    case 8:
                        // Entries are 0 stats, 1 inventory, 2 equipment, 3 skills and 4 objective
                        // text. Up and down wrap over the five entries.
                        if (menuIndex == 0) {
                              menuState = 3;
                            menuIndex = 0;
                      } else if (menuIndex == 3) {
                             menuState = 6;
                            menuIndex = 0;
                             buildItemList();
                       } else if (menuIndex == 1) {
                              openShop(0);
                        } else if (menuIndex == 2) {
                             menuState = 11;
                            menuIndex = 0;
                        } else if (menuIndex == 4) {
                            menuState = 8;
                          }
                         break;
                    case 1:
                        --menuIndex;
                         if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                       break;
                    case 6:
                         ++menuIndex;
                       if (menuIndex == 5) {
                           menuIndex = 0;
                     }
                        break;
                }
                return;
            case 3:
            case 11:
                switch (keyAction) {
                    case -7:
                         // Backing out puts the main menu cursor back on the entry that opened
                         // this view: 0 for stats, 2 for equipment. Down selects member 1 only in
                         // a party of two.
                         menuIndex = (byte) (menuState == 3 ? 0 : 2);
                        menuState = 2;
                       break;
                    case 1:
                        menuIndex = 0;
                          break;
                    case 6:
                       if (partySize == 2) {
                            menuIndex = 1;
                      }
                        break;
                }
                return;
            case 4:
                switch (keyAction) {
                    case -7:
                        menuState = 2;
                       menuIndex = 1;
                         break;
                    case -6:
                     case 8:
                         // Fire opens the use or equip view for the highlighted item, with member
                         // 0 preselected.
                         if (listItems.length > 0) {
                            menuState = 5;
                              subSelection = 0;
                             selectedItem = listItems[listIndex];
                        }
                        break;
                    case 1:
                        if (listIndex > 0) {
                             --listIndex;
                        }
                        break;
                   case 6:
                       if (listIndex < listItems.length - 1) {
                             ++listIndex;
                        }
                        break;
                    default:
                        // Keys the list does not use go to TabMenu. When it accepts one,
                        // TabMenu.state is read as the new tab and that category's owned items are
                        // listed.
                        if (TabMenu.canSelect(keyAction)) {
                             listItems = collectItemIds(categoryStart[TabMenu.state], categoryEnd[TabMenu.state], false);
                        }
                }
                 return;
            case 5:
                switch (keyAction) {
                    case -7:
                        menuState = 4;
                         break;
                    case -6:                 
                    case 8:                   
                            // Tab 3 holds consumables. HP and MP rise by the item's restore fields
                            // and are clamped to their maxima, so 90 of 100 HP plus 20 gives 100.
                            if (TabMenu.state == 3) {
                                stats[2 + 10 * (subSelection)] += equipmentBonus(selectedItem, 1);
                            stats[4 + 10 * (subSelection)] += equipmentBonus(selectedItem, 3);
                                if (stats[2 + 10 * (subSelection)] > stats[1 + 10 * (subSelection)]) {
                                    stats[2 + 10 * (subSelection)] = stats[1 + 10 * (subSelection)];
                                }
                                if (stats[4 + 10 * (subSelection)] > stats[3 + 10 * (subSelection)]) {
                                    stats[4 + 10 * (subSelection)] = stats[3 + 10 * (subSelection)];
                                }
                            } else {
                                // Other tabs equip the item. The item already in that slot goes
                                // back to the inventory before the new one is placed, so the
                                // decrement below completes a swap.
                                byte previousEquipment = equipment[TabMenu.state + 3 * (subSelection)];
                                itemCounts[previousEquipment]++;
                                equipment[TabMenu.state + 3 * (subSelection)] = selectedItem;
                            }
                        // When the last one is used, openShop rebuilds the list and resets the
                        // tab, because the selected id is gone.
                        itemCounts[selectedItem]--;
                        if (itemCounts[selectedItem] == 0) {
                            openShop(TabMenu.state);
                        }
                          break;
                    case 1:
                        subSelection = 0;
                        break;
                   case 6:
                         if (partySize == 2) {
                            subSelection = 1;
                        }
                        break;
                }
                return;
            case 6:
                // Skill list of member menuIndex. Left and right switch member only in a party of
                // two. Fire is accepted for the healing skills 10 to 13 when that member has
                // enough MP.
                switch (keyAction) {
                    case -7:
                       menuState = 2;
                      menuIndex = 3;
                        break;
                    case 1:
                        if (listIndex > 0) {
                            listIndex--;
                            selectedItem = itemList[listIndex];
                        }
                        break;
                    case 2:
                       if (menuIndex > 0) {
                        menuIndex = 0;
                        buildItemList();
                        }
                        break;
                    case 5:
                        if (partySize == 2 && menuIndex == 0) {
                            menuIndex = 1;
                            buildItemList();
                       }
                        break;
                    case 6:
                        if (listIndex < itemList.length - 1) {
                         ++listIndex;
                            selectedItem = itemList[listIndex];
                        }
                        break;
                    case 8:
                        if (selectedItem >= 10 && selectedItem <= 13 && skillCosts[selectedItem] <= stats[4 + menuIndex * 10]) {
                            menuState = 7;
                           skillTarget = 0;
                        }
                        break;
                }
                return;
            case 7:
                // Casting a healing skill from the menu. Skills 10 and 11 heal the chosen member;
                // skills 12 and 13 heal both.
                switch (keyAction) {
                    case -7:
                        menuState = 6;
                      break;
                    case 1:
                          skillTarget = 0;
                        break;
                   case 6:
                       skillTarget = 1;
                     break;
                    case 8:
                        short prevHpA = stats[2];
                        short prevHpB = stats[12];
                        int pct = 0;
                        if (selectedItem == 10) {
                              pct = 4;
                        }
                        if (selectedItem == 11) {
                               pct = 16;
                        }
                       if (selectedItem == 12) {
                           pct = 7;
                       }
                       if (selectedItem == 13) {
                          pct = 12;
                       }
                        // The heal is pct / 20 of max HP, so 4, 16, 7 and 12 give 20%, 80%, 35%
                        // and 60%. With max HP 80, skill 12 heals 80 * 7 / 20 = 28.
                        short healedA = (short) (stats[2] + stats[1] * pct / 20);
                       short healedB = (short) (stats[12] + stats[11] * pct / 20);
                         if (healedA > stats[1]) {
                             healedA = stats[1];
                        }
                       if (healedB > stats[11]) {
                           healedB = stats[11];
                       }
                        if (selectedItem <= 11) {
                              if (skillTarget == 0) {
                                stats[2] = healedA;
                               } else {
                                stats[12] = healedB;
                            }
                        } else {
                             stats[2] = healedA;
                              stats[12] = healedB;
                       }
                         stats[14] -= skillCosts[selectedItem];
                        menuState = 6;
                        break;
                }
                return;
            case 8:
                switch (keyAction) {
                    case -7:
                    case 8:
                           menuState = 2;
                      menuIndex = 4;
                       break;
                }
                return;
            case 9:
                // Shop opened by a script, with menuIndex as the tab; tab 4 means selling.
                switch (keyAction) {
                    // Leaving the shop resumes the paused script at its next step.
                    case -7:                
                            menuState = 0;
                        runEvent(activeActor, true);
                         break;
                    // Right opens the item's detail, which comes back here because returnMode is
                    // 1.
                    case 5:
                        if (listItems.length > 0) {
                            menuState = 10;
                              returnMode = 1;
                            useItemId = listItems[listIndex];
                       }
                       break;
                    case 8:                 
                    case -6:
                            if (listItems.length == 0) {
                                break;
                           }
                        selectedItem = listItems[listIndex];
                        // Selling adds half the price, so a 150 item gives 75. Emptying the stack
                        // puts the cursor back at the top.
                        if (menuIndex == 4) {
                            money += prices[selectedItem] / 2;
                            if (money > 9999) {
                                money = 9999;
                             }
                            itemCounts[selectedItem]--;
                            if (itemCounts[selectedItem] == 0) {
                                listIndex = 0;
                            }
                      } else if (prices[selectedItem] <= money && itemCounts[selectedItem] < 99) {
                           money -= prices[selectedItem];
                            itemCounts[selectedItem]++;
                        }
                     break;
                   case 1:
                           if (listIndex > 0) {
                            --listIndex;
                       }
                        break;
                    case 6:
                         if (listIndex < listItems.length - 1) {
                             ++listIndex;
                        }
                        break;
                }
                return;
            case 10:
                switch (keyAction) {
                    case -7:
                    case 8:               
                    case -6:
                            // returnMode 1 goes back to the shop. Mode 0 was set from the battle
                            // item list and returns to the battle screen.
                            if (returnMode == 1) {
                            menuState = 9;
                          break;
                        }
                        screen = 2;
                       menuState = 0;
                          break;                }
        }
    }

    /**
     * Collects unlocked skill ids for the member in menuIndex, 1 to 6 for member 0 and 7 to 13 for
     * member 1, and selects the first. It reads index 0 of the result, so that member needs at
     * least one unlocked skill.
     */
    private void buildItemList() {
        byte itemCount = 0;
        if (menuIndex == 0) {
            for (byte i = 1; i <= 6; i++) {
                if (unlocked[i] == 1) {
                  itemCount++;
                }
             }
            itemList = new byte[itemCount];
            byte idx = 0;
            for (byte i = 1; i <= 6; i++) {
                if (unlocked[i] == 1) {
                    itemList[idx++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; i++) {
                if (unlocked[i] == 1) {
                    itemCount++;
                }
            }
            itemList = new byte[itemCount];
            byte idx = 0;
            for (byte i = 7; i <= 13; i++) {
                if (unlocked[i] == 1) {
                    itemList[idx++] = i;
                }
            }
        }
        listIndex = 0;
        selectedItem = itemList[listIndex];
    }

    /**
     * Opens the inventory view. TabMenu is set up with four tabs starting on tab 3, consumables,
     * and listItems receives the owned items in that tab's id range.
     */
    private void openShop(int category) {
        menuState = 4;
        listIndex = 0;
        TabMenu.init(0, new String[]{"", "", "", "药品"}, new int[]{22, 23, 24}, panelWidth / 5);
        TabMenu.state = 3;
        listItems = collectItemIds(categoryStart[TabMenu.state], categoryEnd[TabMenu.state], false);
    }

    /**
     * Raises member who by one level, up to 20, and grows stats from the new level L. Member 0
     * gains max HP of max(attack - 10, defense) * 13 / 10, and max MP of max(magic attack - 10,
     * magic defense) * 3 / 2. Member 1 gains max(attack, defense) * 3 / 2 and max(magic attack,
     * magic defense) * 6 / 5. Each gain is multiplied by F[L-1] / (F[L] * L).
     */
    private void levelUpCharacter( byte who) {
        if (stats[who * 10] >= 20) {
            return;
        }
        ++stats[who * 10];
        if (who == 0) {
            // Example: member 0 reaching level 2 with attack 40 and defense 35 gains 1 * 35 * 13 /
            // (2 * 2 * 10) = 11 max HP.
            stats[who * 10 + 1] += fibonacci[stats[who * 10] - 1] * Math.max(stats[who * 10 + 5] - 10, stats[who * 10 + 6]) * 13 / (fibonacci[stats[who * 10]] * stats[who * 10] * 10);
            stats[who * 10 + 3] += fibonacci[stats[who * 10] - 1] * Math.max(stats[who * 10 + 7] - 10, stats[who * 10 + 8]) * 3 / (fibonacci[stats[who * 10]] * stats[who * 10] * 2);
        } else {
            stats[who * 10 + 1] += fibonacci[stats[who * 10] - 1] * Math.max(stats[who * 10 + 5], stats[who * 10 + 6]) * 3 / (fibonacci[stats[who * 10]] * stats[who * 10] * 2);
            stats[who * 10 + 3] += fibonacci[stats[who * 10] - 1] * Math.max(stats[who * 10 + 7], stats[who * 10 + 8]) * 6 / (fibonacci[stats[who * 10]] * stats[who * 10] * 5);
        }
        // Both maxima are capped at 100, then HP and MP are refilled to them.
        if (stats[who * 10 + 1] > 100) {
            stats[who * 10 + 1] = 100;
        }
        if (stats[who * 10 + 3] > 100) {
            stats[who * 10 + 3] = 100;
        }
        stats[who * 10 + 2] = stats[who * 10 + 1];
        stats[who * 10 + 4] = stats[who * 10 + 3];
        // Attack and defense each grow by maxHP * F[L-1] * 4 / (F[L] * L * 3): max HP 60 at level
        // 2 adds 60 * 4 / 12 = 20. The magic stats grow by maxMP / L, and agility by L.
        stats[who * 10 + 5] += stats[who * 10 + 1] * fibonacci[stats[who * 10] - 1] * 4 / (fibonacci[stats[who * 10]] * stats[who * 10] * 3);
        stats[who * 10 + 6] += stats[who * 10 + 1] * fibonacci[stats[who * 10] - 1] * 4 / (fibonacci[stats[who * 10]] * stats[who * 10] * 3);
        stats[who * 10 + 7] += stats[who * 10 + 3] / stats[who * 10];
        stats[who * 10 + 8] += stats[who * 10 + 3] / stats[who * 10];
        stats[who * 10 + 9] += stats[who * 10];
    }

    /**
     * Returns item ids from start to end inclusive. With takeAll set it returns the whole range;
     * otherwise only owned ids, in id order. For ids 20 to 22 with counts 0, 3 and 1 the result is
     * {21, 22}. Owning nothing gives an empty array.
     */
    private byte[] collectItemIds(int start, int end, boolean takeAll) {
        byte[] ids;
        if (takeAll) {
            ids = new byte[end - start + 1];
            for (int i = ids.length - 1; i >= 0; --i) {
                 ids[i] = (byte) (i + start);
             }
            return ids;
         }
         byte count = 0;
         for (int i = start; i <= end; ++i) {
           if (itemCounts[i] > 0) {
                ++count;
            }
        }
        ids = new byte[count];
         byte idx = 0;
         for (int i = start; i <= end; ++i) {
            if (itemCounts[i] > 0) {
                   ids[idx++] = (byte) i;
              }
           }
         return ids;
    }

    /**
     * Reads one field of packedStats for an item, chosen by a stats slot number. Slots 1 and 2
     * read the HP restore in bits 6-11, and slots 3 and 4 the MP restore in bits 0-5. In both, the
     * all-ones value 63 means 300, which reaches any maximum after clamping. Slot 0 and unknown
     * slots give 0.
     */
    private short equipmentBonus(byte itemId, int statIndex) {
        short bonus = 0;
        switch (statIndex) {
            case 1:
            case 2:
                bonus = (byte) (packedStats[itemId] >> 6 & 0x3f);
                if (bonus == 0x3f) {
                    bonus = 300;
                }
                break;
            case 3:
            case 4:
                bonus = (byte) (packedStats[itemId] & 0x3f);
                if (bonus == 0x3f) {
                    bonus = 300;
                }
                break;
            case 5:
                 // Attack uses bits 26-31 and defense bits 21-25.
                 bonus = (byte) (packedStats[itemId] >> 26 & 0x3f);
                break;
            case 6:
                 bonus = (byte) (packedStats[itemId] >> 21 & 0x1f);
                break;
            case 7:
                // Magic attack is bit 20 times 6, plus 4 more for item 19.
                bonus = (short) ((byte) (packedStats[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                  // Magic defense uses bits 16-19. Agility uses bits 12-15, where the value 1
                  // stands for -3, so an item can lower agility.
                  bonus = (byte) (packedStats[itemId] >> 16 & 0xf);
                break;
            case 9:
                bonus = (byte) (packedStats[itemId] >> 12 & 0xf);
                if (bonus == 1) {
                    bonus = -3;
                }
                break;
        }
        return bonus;
    }

    /**
     * Returns a stat plus the bonuses of the three items equipped by the member who owns the slot.
     * Slot 15, for example, belongs to member 1, so equipment 3 to 5 are read with field 5. Enemy
     * slots and experience, above 19, are returned unchanged.
     */
    private short totalStat(int statIndex) {
        if (statIndex > 19) {
            return stats[statIndex];
        }
        return (short) (stats[statIndex] + equipmentBonus(equipment[0 + (statIndex >= 10 ? 3 : 0)], statIndex % 10) + equipmentBonus(equipment[1 + (statIndex >= 10 ? 3 : 0)], statIndex % 10) + equipmentBonus(equipment[2 + (statIndex >= 10 ? 3 : 0)], statIndex % 10));
    }

    /**
     * Draws the current area, then the overlay for menuState.
     */
    private void paintMap(Graphics graphics) {
        actors[activeActor].drawFrame(graphics, (byte) facing, playerX, playerY);
        switch (menuState) {
            case 0:
                if (autoSaveFlag == 1) {
                    drawCenteredMessage(graphics, "自动存档中...");
                }
                break;
            case 1:
                // Negative menuIndex values in the system menu are the saving and save-result
                // messages set by handleMapKey.
                if (menuIndex == -1) {
                    drawCenteredMessage(graphics, "存档中请稍候");
                } else if (menuIndex <= -2) {
                    drawCenteredMessage(graphics, menuIndex == -2 ? "存盘完毕" : "存盘失败");
                } else {
                    drawMenu(graphics, new String[]{"继续游戏", "保存进度", soundOn ? "关闭音乐" : "开启音乐", "返回主菜单"}, menuIndex, 64, 80, true);
                }
                break;
            case 2:
                drawMenu(graphics, new String[]{"属性", "物品", "装备", "技能", "任务"}, menuIndex, 64, 80, true);
                break;
            case 3:
                paintCharacterStats(graphics, (byte) menuIndex);
                break;
            case 4:
                paintShop(graphics, -1);
                break;
            case 5:
                paintItemDetail(graphics, true, selectedItem, (byte) TabMenu.state);
                break;
            case 6:
                paintEquipped(graphics);
                break;
            case 7:
                paintSkillDetail(graphics);
                break;
            case 8:
                drawCenteredMessage(graphics, dialogText);
                break;
            case 9:
                actors[activeActor].drawFrame(graphics, (byte) facing, playerX, playerY);
                paintShop(graphics, (byte) menuIndex);
                break;
            case 10:
                paintItemDetail(graphics, false, (byte) useItemId, (byte) (returnMode == 1 ? -1 : 3));
                break;
            case 11:
                paintPartyInfo(graphics, (byte) menuIndex);
                break;
        }
       graphics.translate(0, 0);
    }

    /**
     * Applies at most one level per member per call. Returns 1 if member 0 rose, 2 if member 1
     * rose, 3 for both. Member 0 unlocks skill 1 at level 4 or above and skill 2 from 11. Member 1
     * unlocks 8, 9 and 13 from levels 8, 15 and 16.
     */
    private byte checkLevelUps() {
        byte levelUps = 0;
        if (stats[30] >= levelThresholds[stats[0] + 1]) {
            levelUpCharacter((byte) 0);
            ++levelUps;
           if (stats[0] >= 4) {
                unlocked[1] = 1;
            }
            if (stats[0] >= 11) {
                 unlocked[2] = 1;
            }
        }
        if (stats[31] >= levelThresholds[stats[10] + 1]) {
             levelUpCharacter((byte) 1);
            levelUps += 2;
            if (stats[10] >= 8) {
                  unlocked[8] = 1;
            }
             if (stats[10] >= 15) {
                unlocked[9] = 1;
            }
             if (stats[10] >= 16) {
                   unlocked[13] = 1;
            }
        }
          return levelUps;
    }

    /**
     * Fades to black over four 100 ms frames, loads enemy monsterId into stats 20 to 29, and
     * switches to the battle screen with member 0 to act. It does not wait for the battle, so a
     * script step that starts one carries on with its next step.
     */
    private void startBattle( byte monsterId,  byte monsterClass) {
        fadeLevel = 1;
         while (fadeLevel <= 4) {
            repaintAndWait( 100);
            ++fadeLevel;
        }
        fadeLevel = 0;
       maxPartyIndex = (byte) (partySize - 1);
        enemyId = monsterId;
        enemyFrame = monsterClass;
         // The bytes of monsterStats, from high to low, are level, max HP, max MP and attack;
         // current HP and MP start full. A value of 0x05281400 would give level 5, 40 HP and 20
         // MP.
         stats[20] = (short) (monsterStats[monsterId] >> 24 & 0xff);
         stats[21] = (short) (monsterStats[monsterId] >> 16 & 0xff);
        stats[22] = stats[21];
        stats[23] = (short) (monsterStats[monsterId] >> 8 & 0xff);
          stats[24] = stats[23];
         stats[25] = (short) (monsterStats[monsterId] & 0xff);
        // monsterStatsB is unpacked the same way. Masking each shifted field with 0xff keeps
        // entries with the top bit set positive.
        stats[26] = (short) (monsterStatsB[monsterId] >> 24 & 0xff);
         stats[27] = (short) (monsterStatsB[monsterId] >> 16 & 0xff);
         stats[28] = (short) (monsterStatsB[monsterId] >> 8 & 0xff);
        stats[29] = (short) (monsterStatsB[monsterId] & 0xff);
        inventoryDirty = -1;
        screen = 2;
        battleState = 0;
         menuCursor = 0;
        effectFrame = 0;
         activeMember = 0;
        targetIndex = 0;
        System.gc();
    }

    /**
     * Paints the battle: backdrop, enemy and party. Then it draws the result panel (state 4), the
     * animation overlay (negative states), or the command view with its skill or item list. It
     * also sets selectedSkill from the list cursor, which the key handler relies on, negating item
     * ids so resolveAttack treats them as items.
     */
    private void paintBattle(Graphics graphics) {
       maxPartyIndex = (byte) (partySize - 1);
         int baseX = 5;
        int baseY = 103;
         // The enemy sprite moves toward member 1 while attacking that member.
         if (attackDirection == 1) {
            baseX += 22;
            baseY -= 38;
        }
        int frame = enemyFrame;
         if (battleState < 0) {
            frame += actionFlags[2];
        }
        graphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // An idle enemy is drawn beneath the party and an acting one on top, shifted left and up.
        // An enemy with 0 HP is not drawn.
        if (stats[22] > 0 && actionFlags[2] == 0) {
            effectSprite.draw(graphics, frame, baseX, baseY - 35);
       }
        if (effectFrame > 0) {
              manSprite.draw(graphics, effectFrame, 15, 48);
        }
          if (maxPartyIndex == 1) {
           manSprite.draw(graphics, (battleState >= 0 ? (byte) 0 : actionFlags[1]) + 12, 104, 87);
        }
        manSprite.draw(graphics, (battleState >= 0 ? (byte) 0 : actionFlags[0]) + 17, 92, 95);        if (stats[22] > 0 && actionFlags[2] > 0) {
             effectSprite.draw(graphics, frame, baseX - 15, baseY - 45);
        }
        // Result panel: a heading for victory, defeat or flight, plus the reward lines centred
        // around y 80 after a victory.
        if (battleState == 4) {
            graphics.setColor(0x989897);
             graphics.fillRect(0, 160 - GameCanvas.fontHeight - 6, 128, GameCanvas.fontHeight + 6);
          graphics.setColor(0xB8B7B6);
            graphics.drawLine(0, 160 - GameCanvas.fontHeight - 6, 127, 160 - GameCanvas.fontHeight - 6);
            graphics.drawLine(127, 159, 127, 160 - GameCanvas.fontHeight - 6);
            graphics.drawLine(0, 160 - GameCanvas.fontHeight - 6, 0, 159);
          graphics.drawLine(0, 159, 127, 159);
           graphics.setColor(0xCCCC66);
           graphics.drawString(battleResult == 0 ? "战斗胜利" : (battleResult == 1 ? "战斗失败" : "脱离战斗"), 64, 160 - GameCanvas.fontHeight - 3, Graphics.TOP | Graphics.HCENTER);
            if (battleResult == 0) {
                 int width = 0;
                 for (byte i = 0; i < resultCount; ++i) {
                    if (resultLines[i].length() > width) {
                           width = resultLines[i].length();
                    }
                 }
                 width *= 12;
                   drawPanel(graphics, 0, 80 - (GameCanvas.fontHeight + 2) * resultCount / 2 - 10, 128, 80 + (GameCanvas.fontHeight + 2) * resultCount / 2 + 10, true);
                graphics.setColor(0xFFFFFF);
                for (byte i = 0; i < resultCount; ++i) {
                    graphics.drawString(resultLines[i], 64, 80 - (GameCanvas.fontHeight + 2) * resultCount / 2 - 10 + (GameCanvas.fontHeight + 2) * i + 13, Graphics.TOP | Graphics.HCENTER);
                }
                 return;
           } 
            return;
        }
         // During an animation the status panel is given the battler just targeted, or the actor
         // when the target was the enemy.
         if (battleState < 0) {
            if (lastActor < 2) {
                 paintPartyStatus(graphics, lastActor,(byte) -1);
            } else {
                paintPartyStatus(graphics, activeMember, (byte) -1);
            }
            if (damageShown > 0) {
                drawPanel(graphics, 58 - skillNames[damageShown].length() * (font.charWidth('中') >> 1), 4, 70 + skillNames[damageShown].length() * (font.charWidth('中') >> 1), 4 + GameCanvas.fontHeight + 6, true);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(skillNames[damageShown], 64, 7, Graphics.TOP | Graphics.HCENTER);
            }
            // Numbers float over member 0 for hitTarget 0-2, member 1 for 3-5 and the enemy for
            // 6-8. A zero damage hit shows the dodge word. A white outline comes from drawing the
            // text four times, one pixel off in each direction, before the coloured copy.
            if (hitTarget >= 0) {
                int textX;
                int textY;                if (hitTarget < 3) {
                    textX = 107;
                    textY = 65;
                } else if (hitTarget < 6) {
                    textX = 158;
                    textY = 57;
                } else {
                    textX = 29;
                    textY = 68;
                }
                graphics.setColor(255, 255, 255);
                String text;
                if (damageValue == 0 && hitTarget % 3 == 0) {
                    text = "躲闪";
                } else {
                    text = String.valueOf(damageValue);
                }
                graphics.drawString(text, textX - 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(text, textX, textY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(text, textX + 1, textY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(text, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(hitColors[hitTarget % 3]);
                graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
        // The target marker, sheet frame 26, sits over member 0, member 1 or the enemy.
        if (targetIndex == 0) {
            manSprite.draw(graphics, 26, 139, 97);
        } else if (targetIndex == 1) {
           manSprite.draw(graphics, 26, 166, 79);
        } else {
           manSprite.draw(graphics, 26, 37, 90);
        }
        paintPartyStatus(graphics, activeMember, menuCursor);
        // The skill list shows the active member's unlocked skills with their costs. The item list
        // shows owned consumables 20 to 29 with their counts.
        if (battleState == 1 || battleState == 2) {
            byte count = 0;
            byte[] ids;
            byte itemCount;
            String[] labels;
            byte[] values;
            if (battleState == 1) {
                if (activeMember == 0) {
                    for (byte i = 1; i <= 6; i++) {
                        if (unlocked[i] == 1) {
                           count++;
                       }
                    }
                    ids = new byte[count];
                    itemCount = 0;
                    for (byte i = 1; i <= 6; i++) {
                        if (unlocked[i] == 1) {
                          ids[itemCount++] = i;
                        }
                    }
                } else {
                    for (byte i = 7; i <= 13; i++) {
                        if (unlocked[i] == 1) {
                             count++;
                      }
                    }
                      ids = new byte[count];
                    itemCount = 0;
                      for (byte i = 7; i <= 13; i++) {
                        if (unlocked[i] == 1) {
                              ids[itemCount++] = i;
                         }
                     }
                }
               labels = new String[itemCount];
                values = new byte[itemCount];
                for (byte i = 0; i < itemCount; ++i) {
                      labels[i] = skillNames[ids[i]];
                    values[i] = skillCosts[ids[i]];
                }
            } else {
                 ids = collectItemIds(20, 29, false);
                 itemCount = (byte) ids.length;
                labels = new String[itemCount];
                values = new byte[itemCount];
                for (byte i = 0; i < itemCount; ++i) {
                    labels[i] = itemNames[ids[i]];
                    values[i] = itemCounts[ids[i]];
                }
            }
            drawPanel(graphics, 128 - panelWidth >> 1, 5, (128 - panelWidth >> 1) + panelWidth, 5 + panelHeight, true);
            // The cursor is clamped here, because the key handler only steps it up and down.
            if (itemCount != 0) {
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                }
                if (cursorIndex >= itemCount) {
                    cursorIndex = (byte) (itemCount - 1);
                }
                 selectedSkill = ids[cursorIndex];
                if (battleState == 2) {
                    selectedSkill = (byte) -selectedSkill;
                }
                 int lineHeight = panelHeight - 8;
                int lineStep = GameCanvas.fontHeight + 2;
               int visibleLines = lineHeight / lineStep;
                  // The window starts one row above the cursor and is clamped to fit. With 10
                  // entries, 6 visible rows and the cursor on 7, the start of 6 is cut to 4.
                  byte scrollOffset = (byte) (cursorIndex - 1);
                     if (scrollOffset > itemCount - visibleLines) {
                     scrollOffset = (byte) (itemCount - visibleLines);
                 }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                   fillPanel(graphics, (128 - panelWidth >> 1) + 5, (cursorIndex - scrollOffset) * (GameCanvas.fontHeight + 2) + 5 + 6, (128 - panelWidth >> 1) + panelWidth - 10, (cursorIndex - scrollOffset) * (GameCanvas.fontHeight + 2) + 5 + 4 + GameCanvas.fontHeight);
                for (byte row = 0; row < visibleLines; row++) {
                    if (scrollOffset + row >= itemCount) {
                          break;
                    }
                    graphics.setColor(scrollOffset + row == cursorIndex ? 0xCCCC66 : 0xFFFFFF);
                    // Skills costing more MP than the member has are drawn orange.
                    if (battleState == 1 && skillCosts[ids[scrollOffset + row]] > stats[4 + activeMember * 10]) {
                        graphics.setColor(0xF85800);
                    }
                    graphics.drawString(labels[scrollOffset + row], (128 - panelWidth >> 1) + 9, row * GameCanvas.fontHeight + row * 2 + 5 + 7, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(String.valueOf(values[scrollOffset + row]), (128 - panelWidth >> 1) + panelWidth - 20, row * GameCanvas.fontHeight + row * 2 + 5 + 7, Graphics.TOP | Graphics.RIGHT);
                    // The small arrow beside the selected item shows that the right key opens its
                    // detail.
                    if (battleState == 2 && scrollOffset + row == cursorIndex) {
                        int arrowX = (128 - panelWidth >> 1) + panelWidth - 50;
                        int arrowY = row * (GameCanvas.fontHeight + 2) + 5 + (GameCanvas.fontHeight >> 1) - 1 + 4;
                        graphics.drawLine(arrowX, arrowY, arrowX, arrowY + 4);
                        graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 49, row * (GameCanvas.fontHeight + 2) + 5 + (GameCanvas.fontHeight >> 1) - 1 + 5, (128 - panelWidth >> 1) + panelWidth - 49, row * (GameCanvas.fontHeight + 2) + 5 + (GameCanvas.fontHeight >> 1) - 1 + 7);
                        graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 48, row * (GameCanvas.fontHeight + 2) + 5 + (GameCanvas.fontHeight >> 1) - 1 + 6, (128 - panelWidth >> 1) + panelWidth - 48, row * (GameCanvas.fontHeight + 2) + 5 + (GameCanvas.fontHeight >> 1) - 1 + 6);
                    }
                  }
                  if (itemCount > visibleLines) {
                    drawScrollBar(graphics, (128 - panelWidth >> 1) + panelWidth - 10, 34, 3, (GameCanvas.fontHeight + 2) * visibleLines, scrollOffset, itemCount - scrollOffset - visibleLines, visibleLines);
                }
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("空", (128 - panelWidth >> 1) + (panelWidth >> 1), panelHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
         }
        if (notEnoughPower) {
            drawCenteredMessage(graphics, "体力不足");
        }
        System.gc();    }

    /**
     * Handles a key in battle according to battleState. Actions run synchronously through
     * performAction, so when it returns the turn has played out, including the enemy's reply.
     */
    private void handleBattleKey(int keyAction) {
        // Any key during the defeat message jumps its timer to the end.
        if (flashMessage) {
             messageTimer = 30;
            this.repaint();
         }
         if (notEnoughPower) {
             notEnoughPower = false;
            return;
        }
         switch (battleState) {
              case 0:
                  switch (keyAction) {
                    case -6:                               
                        case 8:
                        // Entries are attack, skill, item and flee. An attack targets the enemy,
                        // index 2, with action 0.
                        switch (menuCursor) {
                                case 0:
                                 performAction(activeMember, (byte) 2, (byte) 0);
                                    break;
                                case 1:
                                 battleState = 1;
                                    cursorIndex = 0;
                                    break;
                                case 2:
                                 battleState = 2;
                                   cursorIndex = 0;
                                    break;
                                case 3:
                                endBattle(2);
                                   break;
                             }
                        break;
                        case 1:
                         if (--menuCursor < 0) {
                              menuCursor = 3;
                        }
                       // Moving the cursor repaints only the status panel, where the icons are.
                       showMap = false;
                        break;
                        case 6:
                         if (++menuCursor > 3) {
                                menuCursor = 0;
                        }
                        showMap = false;
                        break;
                }
                return;
             case 1:
                  switch (keyAction) {
                    case -7:
                        battleState = 0;
                       break;
                    case -6:                     
                        case 8:
                            // With too little MP, a message shows that the next key dismisses.
                            // Healing skills 10 to 13 need a target; other skills go straight at
                            // the enemy.
                            if (skillCosts[selectedSkill] > stats[4 + activeMember * 10]) {
                             notEnoughPower = true;
                              break;
                            }
                            if (selectedSkill >= 10 && selectedSkill <= 13) {
                             battleState = 3;
                          targetIndex = 0;
                             } else {
                            performAction(activeMember, (byte) 2, (byte) selectedSkill);
                          }
                           break;
                   case 1:
                     --cursorIndex;
                       break;
                   case 6:
                        ++cursorIndex;
                       break;
                }
               return;
            case 2:
                  switch (keyAction) {
                    case -7:
                          battleState = 0;
                        break;
                 case -6:                     
                        case 8:
                         // Items need at least one consumable. In a party of two a target is
                         // chosen; otherwise member 0 is the target.
                         if (collectItemIds(20, 29, false).length == 0) {
                          break;
                        }
                         if (maxPartyIndex == 1) {
                            battleState = 3;
                            targetIndex = 0;
                          } else {
                            performAction(activeMember, (byte) 0, (byte) selectedSkill);
                        }
                       break;
                    case 1:
                        --cursorIndex;
                       break;
                   // Right shows the selected item's detail over the map. returnMode 0 brings the
                   // player back to the battle.
                   case 5:
                        if (collectItemIds(20, 29, false).length > 0) {
                          screen = 1;
                        menuState = 10;
                        returnMode = 0;
                          useItemId = (byte) -selectedSkill;
                         }
                         break;
                    case 6:
                            ++cursorIndex;
                     break;
                }
                return;
            case 3:
                  switch (keyAction) {
                    case -7:
                        if (selectedSkill > 0) {
                            battleState = 1;
                       } else {
                            battleState = 2;
                      }
                        break;
                    case -6: 
                        case 8:
                            performAction(activeMember, (byte) targetIndex, (byte) selectedSkill);
                     break;
                    // Up or right targets member 1 when present; left or down targets member 0.
                    // focusMember follows, so the status panel previews the target.
                    case 1:                    
                                case 5:
                                if (maxPartyIndex == 1) {
                                targetIndex = 1;
                                focusMember = 1;
                            }
                          break;
                    case 2:                 
                     case 6:
                          targetIndex = 0;
                          focusMember = 0;
                        break;
                }
                return;
            case 4:
                  if (keyAction != 8 && keyAction != -6) {
                    return;
                  }
                    // A member 1 who fell during the battle rejoins with at least 1 HP.
                    if (levelUpPending) {
                    levelUpPending = false;
                    partySize = 2;
                    if (stats[12] == 0) {
                        stats[12] = 1;
                    }
                }
                screen = 1;
                // Back on the map, eventId names the beaten enemy, so findEvent can start a group
                // waiting on condition kind 5.
                eventId = enemyId;
                findEvent();
                repaintAndWait(200);
                return;
            default:
                 return;
        }
    }

    /**
     * Runs one party action on target, then the enemy's reply once every member has acted. The
     * battle end is checked after each action: enemy HP 0 is a victory, and member 0 at 0 HP a
     * defeat. In a party of two, member 0 acts, then member 1, then the enemy, then member 0
     * again.
     */
    private void performAction(byte actor, byte target, byte skill) {
        battleState = -1;
        resolveAttack(actor, target, skill);
        menuCursor = 0;
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            ++activeMember;
            if (activeMember > maxPartyIndex) {
               activeMember = 2;
           } else {
                targetIndex = activeMember;
            }
            // the enemy acts after every party member has moved
            if (activeMember == 2) {
               // The enemy targets a random active member. On a coin flip it uses its skill from
               // effectIds; otherwise it makes a plain attack.
               resolveAttack( 2, randomInt(maxPartyIndex + 1), randomInt(2) == 0 ? (int) effectIds[enemyId] : 0);
              if (stats[2] <= 0) {
                    endBattle(1);
                  return;
              }
                // Member 1 at 0 HP leaves the party for the rest of the fight and is flagged to
                // rejoin afterwards.
                if (stats[12] <= 0) {
                    partySize = 1;
                    levelUpPending = true;
                    }
                activeMember = 0;
               targetIndex = 0;
                focusMember = 0;
            }
            battleState = 0;
        }
    }

    /**
     * Plays one action and applies it. Negative actions are item ids used on target; 0 to 3 are
     * physical attacks; 10 to 13 are heals; other values are magic. Each phase repaints and waits
     * 500 ms, so the caller is blocked for the whole animation.
     */
    private void resolveAttack(int actor, int target, int action) {
        lastActor = (byte) target;
        damageShown = (byte) action;
        attackDirection = 0;
        hitTarget = -1;
        // MP is charged before the effect. When the enemy, actor 2, acts, the cost comes from slot
        // 24.
        if (action >= 0) {
         stats[4 + actor * 10] -= skillCosts[action];
        }
        if (action < 0) {
            actionFlags[actor] = 0;
             itemCounts[-action]--;
           short hpBefore = stats[2 + target * 10];
            short mpBefore = stats[4 + target * 10];
            stats[2 + 10 * (target)] += equipmentBonus((byte) -action, 1);
            stats[4 + 10 * (target)] += equipmentBonus((byte) -action, 3);
            if (stats[2 + 10 * (target)] > stats[1 + 10 * (target)]) {
                stats[2 + 10 * (target)] = stats[1 + 10 * (target)];
            }
            if (stats[4 + 10 * (target)] > stats[3 + 10 * (target)]) {
                  stats[4 + 10 * (target)] = stats[3 + 10 * (target)];
            }
            // Only the amounts actually gained after clamping are shown, HP first and then MP.
            short restoredHp = (short) (stats[2 + 10 * (target)] - hpBefore);
           short restoredMp = (short) (stats[4 + 10 * (target)] - mpBefore);
              if (restoredHp > 0) {
                  damageValue = restoredHp;
                 hitTarget = (byte) (1 + target * 3);
               repaintAndWait(500);
          }
           if (restoredMp > 0) {
              damageValue = restoredMp;
              hitTarget = (byte) (2 + target * 3);
              repaintAndWait(500);
                }
        } else if (action <= 3) {            if (target == 0) {
               // The direction follows the target, so paintBattle moves the enemy sprite toward
               // the member being hit.
               attackDirection = -1;
        } 
                if (target == 1) {
                 attackDirection = 1;
                }
                actionFlags[actor] = 1;
              repaintAndWait(500);
                int damage = 0;
                  hitTarget = (byte) (target * 3);
                // Dodge check: randomInt(agility * (level + 1) / target level) against target
                // agility / (level + 1). Agility 30 at level 4 against a level 5 target with
                // agility 25 draws from 0 to 29 and dodges below 5, a 1 in 6 chance.
                if (randomInt(totalStat(9 + actor * 10) * (stats[actor * 10] + 1) / stats[target * 10]) < totalStat(9 + target * 10) / (stats[actor * 10] + 1)) {
                        damage = 0;
                   } else {
                        // When attack is less than 10 above defense, damage is attack squared over
                        // three times defense. Otherwise the gap is scaled by level. Attack 30
                        // against defense 25 gives 900 / 75 = 12. Attack 50 against 20, at levels
                        // 3 and 2, gives 5 * 30 / 4 = 37. Both forms add randomInt(level * 2).
                        if (totalStat(5 + actor * 10) - totalStat(6 + target * 10) < 10) {
                        damage = totalStat(5 + actor * 10) * totalStat(5 + actor * 10) / (totalStat(6 + target * 10) * 3) + randomInt(stats[actor * 10] * 2);
                           } else {
                        damage = (stats[actor * 10] + 2) * (totalStat(5 + actor * 10) - totalStat(6 + target * 10)) / (stats[target * 10] + 2) + randomInt(stats[actor * 10] * 2);
                    }
                    // Skills 1 to 3 multiply the damage by 4/3, 8/5 and 23/10.
                    if (action == 1) {
                   damage = damage * 4 / 3;
                   }
                     if (action == 2) {
                 damage = damage * 8 / 5;
                 }
                   if (action == 3) {
                  damage = damage * 23 / 10;
                  }
                    // A plain attack doubles when randomInt(999) falls below agility, about 3% at
                    // agility 30.
                    if (action == 0 && randomInt(999) < totalStat(9 + actor * 10)) {
                      damage *= 2;
                    }
                     if (damage < 1) {
                         damage = 1;
                   }
                  // Targets with defense above 250 take 1. In fights with enemy ids above 26,
                  // physical damage is cut to a third.
                  if (totalStat(6 + target * 10) > 250) {
                    damage = 1;
                  }
                  if (enemyId > 26) {
                  damage /= 3;
                        }
        }
     damageValue = (short) damage;
     repaintAndWait(500);
                  stats[2 + 10 * (target)] -= damageValue;
                if (stats[2 + 10 * (target)] < 0) {
                    stats[2 + 10 * (target)] = 0;
                }
       } else if (action > 9 && action <= 13) {
                     // Heals: skill 10 gives max HP / 5 and skill 11 the full max HP to the
                     // target. Skills 12 and 13 give 7/20 and 12/20 of max HP to both members.
                     // Results are clamped, and each member's gain is shown.
                     actionFlags[actor] = 2;
               repaintAndWait(500);
                   short hpA = stats[2];
              short hpB = stats[12];
            if (action <= 11) {
               stats[2 + 10 * (target)] += stats[1 + 10 * (target)] * (1 + (action - 10) * 4) / 5;
               } else {
                  stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
                 stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
                }
                if (stats[2] > stats[1]) {
                  stats[2] = stats[1];
                }
            if (stats[12] > stats[11]) {
                  stats[12] = stats[11];
               }
            short deltaA = (short) (stats[2] - hpA);
              short deltaB = (short) (stats[12] - hpB);
            if (deltaA > 0) {
                   damageValue = deltaA;
                   hitTarget = 1;
                  repaintAndWait(500);
            }
            if (deltaB > 0) {
                  damageValue = deltaB;
                  hitTarget = 4;
                   repaintAndWait(500);
              }
        } else {
            // Magic skills 4 to 7 show effect frame 16, and skills 8 and 9 frame 19, while the
            // casting pose plays.
            if (action > 13) {
             attackDirection = 0;
               }
             if (action <= 13) {
                 switch (action) {
                         case 4:
                 effectFrame = 16;
                      break;
                      case 5:
                   effectFrame = 16;
                      break;
                case 6:
                             case 7:                      
                        effectFrame = 16;
                                break;
                     case 8:
                       effectFrame = 19;
                           break;
                           case 9:
                      effectFrame = 19;
                        break;
            }
            }
            actionFlags[actor] = 2;
                repaintAndWait(500);
                effectFrame = 0;
           int damage;
              // Power is magic attack times the skill's multiplier. If power is less than 10 above
              // magic defense, damage is power * magic attack / (3 * magic defense). Otherwise it
              // is magic attack * gap * 2 / (5 * magic defense). Magic attack 20, multiplier 2,
              // magic defense 15 gives a gap of 25 and 20 * 25 * 2 / 75 = 13, plus randomInt(level
              // * 2).
              if (totalStat(7 + actor * 10) * attackMultiplier[action] - totalStat(8 + target * 10) < 10) {
                   damage = totalStat(7 + actor * 10) * attackMultiplier[action] * totalStat(7 + actor * 10) / (totalStat(8 + target * 10) * 3) + randomInt(stats[actor * 10] * 2);
                } else {
                   damage = totalStat(7 + actor * 10) * (totalStat(7 + actor * 10) * attackMultiplier[action] - totalStat(8 + target * 10)) * 2 / (totalStat(8 + target * 10) * 5) + randomInt(stats[actor * 10] * 2);
                }
                // In fights with enemy 30, magic damage is divided by 3.
                if (enemyId == 30) {
             damage /= 3;
               }
            damageValue = (short) damage;
             hitTarget = (byte) (target * 3);
                repaintAndWait(500);
                stats[2 + 10 * (target)] -= damageValue;
            if (stats[2 + 10 * (target)] < 0) {
                   stats[2 + 10 * (target)] = 0;
            }
            // skills above 22 also hit the other party member
            if (action > 22) {
                  hitTarget = (byte) ((1 - target) * 3);
                 if (totalStat(7 + actor * 10) * attackMultiplier[action] - totalStat(8 + (1 - target) * 10) < 10) {
                       damage = totalStat(7 + actor * 10) * attackMultiplier[action] * totalStat(7 + actor * 10) / (totalStat(8 + (1 - target) * 10) * 3) + randomInt(stats[actor * 10] * 2);
                } else {
                    damage = totalStat(7 + actor * 10) * (totalStat(7 + actor * 10) * attackMultiplier[action] - totalStat(8 + (1 - target) * 10)) * 2 / (totalStat(8 + (1 - target) * 10) * 5) + randomInt(stats[actor * 10] * 2);
                }
                   if (enemyId == 30) {
                    damage /= 3;
                }
                damageValue = (short) damage;
              repaintAndWait(500);
              stats[2 + 10 * (1 - target)] -= damageValue;
               if (stats[2 + 10 * (1 - target)] < 0) {
                   stats[2 + 10 * (1 - target)] = 0;
               }
          }
        }
        // Poses and markers are reset and shown for a final 500 ms.
        actionFlags[actor] = 0;
          attackDirection = 0;
             hitTarget = -1;
           damageShown = 0;
        repaintAndWait(500);
    }

   /**
    * Closes a battle: 0 victory, 1 defeat, 2 flee. Fleeing shows the result briefly, returns to
    * the map, and revives fallen members with 1 HP. Defeat starts the message countdown in paint.
    * Victory grants experience, levels, gold and possibly an item, and fills resultLines for the
    * panel that the next key dismisses.
    */
   private void endBattle(int outcome) {
       if (outcome == -1) {
            partySize = 2;
        }
        battleResult = (byte) outcome;
        battleState = 4;
        if (outcome == 2) {
            repaintAndWait( 500);
            screen = 1;
           if (stats[2] == 0) {
               stats[2] = 1;
            }
            if (stats[12] == 0) {
                stats[12] = 1;
           }
            repaintAndWait( 200);
       
        } else if (outcome == 1) {
           flashMessage = true;
            this.repaint();
        } else {
            activeMember = 0;
           targetIndex = 0;
         focusMember = 0;
            resultLines = new String[10];
            resultCount = 0;
            resultLines[0] = "获得" + expGain[enemyId] + "点经验值";
           // Experience is capped at 28000 so it stays inside a short.
           stats[30] += expGain[enemyId];
             if (stats[30] > 28000) {
               stats[30] = 28000;
          }
          if (maxPartyIndex == 1) {
                stats[31] += expGain[enemyId];
         }
           if (stats[31] > 28000) {
                stats[31] = 28000;
           }
            byte levelUps = checkLevelUps();
            if (levelUps % 2 == 1) {
                resultLines[++resultCount] = "迈克尔升级";
            }
           if (levelUps >= 2) {
                resultLines[++resultCount] = "林肯升级";
            }
           // Gold is goldGain / 320 and the drop id is goldGain % 32, so a value of 1000 gives 3
           // gold and item 8. Id 0 means no drop. Enemies above 18 drop every time, others 4 times
           // in 10.
           money += goldGain[enemyId] / 320;
            if (money > 9999) {
               money = 9999;
           }
          resultLines[++resultCount] = "获得" + goldGain[enemyId] / 320 + "金币";
            int itemId = goldGain[enemyId] % itemCounts.length;
           if (itemId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                itemCounts[itemId]++;
              if (itemCounts[itemId] > 99) {
                    itemCounts[itemId] = 99;
               }
               resultLines[++resultCount] = "获得" + itemNames[itemId];
            }
         // resultCount pointed at the last line written; adding one makes it a count. Experience
         // and gold lines alone give 2.
         ++resultCount;
        }
   }

   /**
    * Draws a track line and a thumb whose height is visibleItems / (top + gap + visibleItems) of
    * the area. For a 60 px area with 4 visible, 2 above and 4 below, the thumb is 24 px tall and
    * starts (60 - 24) * 2 / 6 = 12 px down. top + gap must be above zero.
    */
   private static void drawScrollBar(Graphics graphics, int scrollAreaX, int scrollAreaY, int scrollAreaWidth, int scrollAreaHeight, int top, int gap, int visibleItems) {
       int barHeight = scrollAreaHeight * visibleItems / (top + gap + visibleItems);
       graphics.setColor(0x6A6A6A);
      graphics.drawLine(scrollAreaX + (scrollAreaWidth >> 1), scrollAreaY, scrollAreaX + (scrollAreaWidth >> 1), scrollAreaY + scrollAreaHeight);
       int barTop = (scrollAreaHeight - barHeight) * top / (top + gap);
       graphics.setColor(0xB8B7B6);
        graphics.fillRect(scrollAreaX, scrollAreaY + barTop, scrollAreaWidth, barHeight);
    }

    /**
     * Draws the standard grey bevelled box between the given corners: a light frame, a darker
     * inner field inset by 3 px, outlines, and 6 px corner studs. clearBg paints black underneath
     * first.
     */
    public static void drawPanel(Graphics graphics, int left, int top, int right, int bottom, boolean clearBg) {
        if (clearBg) {
            graphics.setColor(0);
            graphics.fillRect(left, top, right - left + 1, bottom - top);
       }
        graphics.setColor(0xB8B7B6);
       graphics.fillRect(left, top, right - left, bottom - top);
        graphics.setColor(0x989897);
        graphics.fillRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
        graphics.setColor(0x6A6A6A);
       graphics.drawRect(left, top, right - left, bottom - top);
        graphics.drawRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
        graphics.fillRect(left - 1, top - 1, 6, 6);
       graphics.fillRect(right - 4, top - 1, 6, 6);
       graphics.fillRect(left - 1, bottom - 4, 6, 6);
        graphics.fillRect(right - 4, bottom - 4, 6, 6);
       graphics.setColor(0xB8B7B6);
         graphics.fillRect(left, top, 4, 4);
      graphics.fillRect(right - 3, top, 4, 4);
        graphics.fillRect(left, bottom - 3, 4, 4);
        graphics.fillRect(right - 3, bottom - 3, 4, 4);
    }

  private static void fillPanel(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setColor(0x6A6A6A);
        graphics.fillRect(left, top, right - left, bottom - top);
    }

   /**
    * Draws a vertical list centred on centerX, centerY. Its width is the longest label times one
    * wide glyph, rows are fontHeight + 4 apart, and the selected row sits on a dark bar in yellow.
    * Four labels at fontHeight 12 give 16 px rows, a box from y 38 to 122, and row 2 starting at y
    * 80.
    */
   public static void drawMenu(Graphics graphics, String[] labels, int selectedIndex, int centerX, int centerY, boolean clearBg) {
       int lineHeight = fontHeight + 4;
       int maxTextLength = 0;
       for (byte i = 0; i < labels.length; ++i) {
            if (labels[i].length() > maxTextLength) {
                maxTextLength = labels[i].length();
         }
        }
         int menuWidth = maxTextLength * font.charWidth('勇');
         if (clearBg) {
            drawPanel(graphics, centerX - (menuWidth >> 1) - 11, centerY - (lineHeight * labels.length >> 1) - 10, centerX + (menuWidth >> 1) + 10, centerY + (lineHeight * labels.length >> 1) + 10, false);
        }
        int rowTop = centerY - (lineHeight * labels.length >> 1) - 10 + selectedIndex * lineHeight + 10;
        fillPanel(graphics, centerX - (menuWidth >> 1) - 6, rowTop, centerX + (menuWidth >> 1) + 5, rowTop + lineHeight + 1);
        for (byte i = 0; i < labels.length; ++i) {
             int lineY = centerY - (lineHeight * labels.length >> 1) - 10 + i * lineHeight + 13;
           if (i == selectedIndex) {
               graphics.setColor(0xCCCC66);
             graphics.drawString(labels[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
           } else {
                graphics.setColor(0xFFFFFF);
              graphics.drawString(labels[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
             }
          }
    }

    /**
     * Draws the skill list opened from the main menu for member menuIndex: MP at the top, then
     * each skill with its cost, unaffordable ones in orange. Rows are listAreaHeight /
     * visibleCount tall. With panelHeight 100 and fontHeight 10, the 40 px area divides exactly,
     * so 3 rows of 13 px are used instead of 4.
     */
    private void paintEquipped(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
        drawPanel(graphics, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("体力:" + stats[menuIndex * 10 + 4] + '/' + stats[menuIndex * 10 + 3], 50, 16, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xCCCC66);
        graphics.drawString(menuIndex == 0 ? "迈克尔" : "林肯", 50, 6, Graphics.TOP | Graphics.LEFT);
        int totalItems = itemList.length;
        int topItem = listIndex - 1;
        int listAreaHeight = panelHeight - 60;
        int visibleCount = listAreaHeight / fontHeight;
        if (listAreaHeight % fontHeight == 0) {
             --visibleCount;
        }
        int rowHeight = listAreaHeight / visibleCount;
        if (topItem > totalItems - visibleCount) {
            topItem = totalItems - visibleCount;
        }
        if (topItem < 0) {
              topItem = 0;
        }
          int highlightY = (listIndex - topItem) * rowHeight + 26;
         fillPanel(graphics, -3, highlightY + 2, panelWidth - 2, highlightY + rowHeight - 3);
         for (byte row = 0; row < visibleCount; ++row) {
            if (topItem + row >= totalItems) {
                break;
             }
               if (skillCosts[itemList[topItem + row]] > stats[4 + menuIndex * 10]) {
                    graphics.setColor(0xF85800);
                } else if (topItem + row == listIndex) {
                    graphics.setColor(0xCCCC66);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(skillNames[itemList[topItem + row]], 14, row * rowHeight + 28, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(Integer.toString(skillCosts[itemList[topItem + row]]), panelWidth - 20, row * rowHeight + 28, Graphics.TOP | Graphics.RIGHT);
          }
          if (totalItems > visibleCount) {
            drawScrollBar(graphics, panelWidth - 10, 54, 3, listAreaHeight, listIndex, totalItems - topItem - visibleCount, visibleCount);
        }
    }

    /**
     * Draws the bottom status panel with HP, MP and the three command icons. In a party of two,
     * activeSlot 1 shows member 1 whatever focusMember holds. The icon for menuChoice is skipped
     * in the loop and drawn last by paintMenuIcon; -1 draws all three plainly.
     */
    private void paintPartyStatus(Graphics graphics, int activeSlot, int menuChoice) {
          int top = 108;
        short hp = stats[focusMember * 10 + 2];
        short maxHp = stats[focusMember * 10 + 1];
        short mp = stats[focusMember * 10 + 4];
         short maxMp = stats[focusMember * 10 + 3];
          drawPanel(graphics, 0, top, 126, 158, true);
        graphics.setColor(0xCCCC66);
         graphics.drawString("生命:", 10, top + 8, Graphics.TOP | Graphics.LEFT);
         graphics.drawString("魔力:", 10, top + 26, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
       if (partySize == 1) {
           graphics.drawString(Integer.toString(stats[focusMember * 10 + 2]) + '/' + Integer.toString(stats[focusMember * 10 + 1]), 40, top + 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Integer.toString(stats[focusMember * 10 + 4]) + '/' + Integer.toString(stats[focusMember * 10 + 3]), 40, top + 26, Graphics.TOP | Graphics.LEFT);
       }
     if (partySize == 2) {
         if (activeSlot == 0) {
          graphics.drawString(Integer.toString(stats[focusMember * 10 + 2]) + '/' + Integer.toString(stats[focusMember * 10 + 1]), 40, top + 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Integer.toString(stats[focusMember * 10 + 4]) + '/' + Integer.toString(stats[focusMember * 10 + 3]), 40, top + 26, Graphics.TOP | Graphics.LEFT);
        }
        if (activeSlot == 1) {
            graphics.drawString(Integer.toString(stats[12]) + '/' + Integer.toString(stats[11]), 40, top + 8, Graphics.TOP | Graphics.LEFT);
              graphics.drawString(Integer.toString(stats[14]) + '/' + Integer.toString(stats[13]), 40, top + 26, Graphics.TOP | Graphics.LEFT);
        }
       }
        for (int i = 2; i >= 0; --i) {
          if (i == menuChoice) {
             continue;
           }
           if (i % 2 == 1) {
                  graphics.drawImage(menuIcons[i], 4 + i * 25, 21, 0);
         } else {
               graphics.drawImage(menuIcons[i], 54, i * 16 + 5, 0);
             }
        }
          if (menuChoice >= 0) {
             paintMenuIcon(graphics,menuChoice);
      }
    }

    /**
     * Draws one command icon and, on every other call, a yellow double frame around it. The idle
     * loop's repaints turn this into a blink.
     */
    private void paintMenuIcon(Graphics graphics, int iconIndex) {
       int blinkY = 27 + iconIndex;
        if (iconIndex % 2 == 1) {
          graphics.drawImage(menuIcons[iconIndex], 4 + iconIndex * 25, 21, 0);
        } else {
            graphics.drawImage(menuIcons[iconIndex], 54, iconIndex * 16 + 5, 0);
        }
       if (blinkFlag) {
            graphics.setColor(255, 255, 0);
          if (iconIndex % 2 == 1) {
              graphics.drawRect(4 + iconIndex * 25 + 1, 22, 36, 14);
               graphics.drawRect(4 + iconIndex * 25 + 2, 23, 35, 13);
            } else {
               graphics.drawRect(55, iconIndex * 16 + 6, 36, 14);
               graphics.drawRect(56, iconIndex * 16 + 7, 35, 13);
            }
        }
          blinkFlag = !blinkFlag;
    }

    /**
     * Previews the heal of the selected skill with the same pct / 20 rule as the cast in
     * handleMapKey state 7. It highlights the chosen target, or both members for skills 12 and 13.
     */
    private void paintSkillDetail(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
       graphics.setColor(0xFFFFFF);
        graphics.drawString("技能", 15, 40, Graphics.TOP | Graphics.LEFT);
       graphics.setColor(0xCCCC66);
       graphics.drawString(skillNames[selectedItem], 60, 40, Graphics.TOP | Graphics.LEFT);
       short lifeA = stats[2];
        short lifeB = stats[12];
        int bonus = 0;
        if (selectedItem == 10) {
            bonus = 4;
        }
       if (selectedItem == 11) {
            bonus = 16;
        }
        if (selectedItem == 12) {
            bonus = 7;
        }
         if (selectedItem == 13) {
           bonus = 12;
        }
        short newLifeA = (short) (stats[2] + stats[1] * bonus / 20);
        short newLifeB = (short) (stats[12] + stats[11] * bonus / 20);
        if (newLifeA > stats[1]) {
          newLifeA = stats[1];
       }
        if (newLifeB > stats[11]) {
          newLifeB = stats[11];
        }
       int lineHeight = fontHeight + 4;
       if (selectedItem <= 11) {
             fillPanel(graphics, -2, 57 + skillTarget * lineHeight, panelWidth + 2, 57 + skillTarget * lineHeight + fontHeight + 5);
            graphics.setColor(skillTarget == 0 ? 0xCCCC66 : 0xFFFFFF);
             graphics.drawString("迈克尔 命: " + stats[2] + "->" + newLifeA, 2, 60, Graphics.TOP | Graphics.LEFT);
             graphics.setColor(skillTarget == 1 ? 0xCCCC66 : 0xFFFFFF);
          graphics.drawString("林肯 命: " + stats[12] + "->" + newLifeB, 2, 60 + lineHeight, Graphics.TOP | Graphics.LEFT);
       } else {
            fillPanel(graphics, -2, 57, panelWidth + 2, 72 + lineHeight);
            graphics.setColor(0xCCCC66);
            graphics.drawString("迈克尔 命:" + stats[2] + "->" + newLifeA, 2, 60, Graphics.TOP | Graphics.LEFT);
              graphics.drawString("林肯 命:" + stats[12] + "->" + newLifeB, 2, 60 + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
     }

    /**
     * Error screen with the wrapped download message; -7 leads back to the title.
     */
    private void paintError(Graphics graphics) {
        drawPanel(graphics, 0, 0, 126, 158, true);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("出错了", 64, 9, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < errorLines.length; ++i) {
            graphics.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
        }
       graphics.setColor(0xCCCC66);
       graphics.drawString("返回", 125, 157, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Blackens the first 2 * fadeLevel rows of each 8-row band. The 21 bands cover 168 rows,
     * enough for the 160-row screen.
     */
    private void paintFadeLines(Graphics graphics) {
       graphics.setColor(0);
       for (byte y = 0; y < 21; ++y) {
            for (byte thickness = 0; thickness <= (fadeLevel << 1) - 1; ++thickness) {
                   int actualY = (y << 3) + thickness;
                graphics.drawLine(0, actualY, 128, actualY);
           }
        }
     }

    /**
     * Loading screen; the green bar grows with loadProgress.
     */
    private void paintLoading(Graphics graphics) {
         graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
         graphics.setColor(0xFFFFFF);
        graphics.drawString("载入中...", 64, 80, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(0x989897);
          graphics.fillRect(4, 150, 120, 7);
          graphics.setColor(0x7FC469);
           graphics.fillRect(4, 150, loadProgress / 3, 7);
    }

    /**
     * Draws text on a panel sized to it and centred on the 128x160 screen. A 60 px text gives a
     * panel from x 28 to 100.
     */
    public static void drawCenteredMessage(Graphics graphics, String text) {
        drawPanel(graphics, 128 - font.stringWidth(text) - 12 >> 1, 160 - GameCanvas.fontHeight - 10 >> 1, 128 + font.stringWidth(text) + 12 >> 1, 160 + GameCanvas.fontHeight + 10 >> 1, false);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 64, 160 - GameCanvas.fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

     /**
      * Equipment view: names of the weapon and body slots, indices 0 and 1 plus 3 * slot, under
      * the member header.
      */
     private void paintPartyInfo(Graphics graphics, byte slot) {
        paintCharacterHeader(graphics, slot);
          graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
        int leftMargin = 3;
      int topMargin = 10;
        graphics.setColor(0xFFFFFF);
        graphics.drawString("武器：", leftMargin, topMargin, 20);
       graphics.drawString("身体：", leftMargin, topMargin + 25, 20);
         graphics.setColor(0xCCCC66);
         int offset = font.stringWidth("武器：") - 3;
       graphics.drawString(itemNames[equipment[0 + slot * 3]], leftMargin + offset, topMargin, 20);
        graphics.drawString(itemNames[equipment[1 + slot * 3]], leftMargin + offset, topMargin + 25, 20);    
      graphics.translate(0, 0);
     }
    /**
     * Header with the member's name and level. In a party of one it shows member 0, whatever slot
     * says.
     */
    private void paintCharacterHeader(Graphics graphics, byte slot) {
         graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
       drawPanel(graphics, -20, 0, 128, panelHeight, true);
        graphics.setColor(slot == 0 ? 0xCCCC66 : 0xFFFFFF);
        if (partySize == 1) {
            graphics.drawString("迈克尔", 20, 5, 20);
           graphics.drawString(stats[0] + "级", panelWidth - 12, 5, 24);
        }
      if (partySize == 2) {
            if (slot == 1) {
                graphics.drawString("林肯", 20, 5, 20);
                 graphics.drawString(stats[10] + "级", panelWidth - 12, 5, 24);
           } else {
               graphics.drawString("迈克尔", 20, 5, 20);
              graphics.drawString(stats[0] + "级", panelWidth - 12, 5, 24);
             }
        }
       graphics.translate(0, 0);
    }

    /**
     * Stats view. Attack, defense and agility come from totalStat, so they include equipment.
     */
    private void paintCharacterStats(Graphics graphics, byte slot) {
        paintCharacterHeader(graphics, slot);
        int leftX = -10;
        int middleX = 62;
        int startY = 6;
        int lineHeight = 19;
        graphics.setColor(0xFFFFFF);
       StringBuffer sb = new StringBuffer();
          sb.setLength(0);
        graphics.drawString(sb.append("生命: ").append(stats[slot * 10 + 2]).append('/').append(stats[slot * 10 + 1]).toString(), leftX, startY + lineHeight, 20);
          sb.setLength(0);
         graphics.drawString(sb.append("魔力: ").append(stats[slot * 10 + 4]).append('/').append(stats[slot * 10 + 3]).toString(), leftX, startY + lineHeight * 2, 20);
         sb.setLength(0);
        graphics.drawString(sb.append("攻击: ").append(totalStat(slot * 10 + 5)).toString(), leftX, startY + lineHeight * 3, 20);
         sb.setLength(0);
       graphics.drawString(sb.append("防御: ").append(totalStat(slot * 10 + 6)).toString(), leftX, startY + lineHeight * 4, 20);
         sb.setLength(0);
     graphics.drawString(sb.append("敏捷: ").append(totalStat(slot * 10 + 9)).toString(), middleX, startY + lineHeight * 2, 20);
      }

    /**
     * Item detail: name, count, wrapped description and, when isEquipable, a box listing the
     * members with subSelection highlighted. Category -1 is derived from the id: below 9 is tab 0,
     * below 15 tab 1, below 20 tab 2, otherwise consumables, so id 17 is tab 2. Tab 3 labels the
     * action as use rather than equip.
     */
    private void paintItemDetail(Graphics graphics, boolean isEquipable, byte itemId, byte category) {
          graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
        String[] arr ;
        if (category == -1) {
            if (itemId < 9) {
               category = 0;
           } else if (itemId < 15) {
               category = 1;
          } else if (itemId < 20) {
              category = 2;
           } else {
               category = 3;
           }
       }
          drawPanel(graphics, -20, 0, panelWidth + 20, panelHeight, false);
         int lineGap = fontHeight + 1;
          int charWidth = font.charWidth('勇');
        int yStart = 6;
          int innerWidth = charWidth * 3 + 10;
      if (isEquipable) {
          if (partySize == 1) {
               graphics.setColor(0xB8B7B6);
                graphics.drawRect(54, yStart, innerWidth, (fontHeight << 1) + 7);
              graphics.drawRect(54, yStart, innerWidth, fontHeight + 3);
                graphics.drawString(category == 3 ? "使用" : "装备", 54 + (innerWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
               fillPanel(graphics, 54 + 2, yStart + fontHeight + 3, 54 + innerWidth - 3, yStart + fontHeight + 3 + fontHeight + 1);
              graphics.setColor(0xCCCC66);
               graphics.drawString("迈克尔", 54 + (innerWidth >> 1), yStart + fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
            } else {
             graphics.setColor(0xB8B7B6);
              graphics.drawRect(54, yStart, innerWidth, fontHeight * 3 + 7);
          graphics.drawRect(54, yStart, innerWidth, fontHeight + 3);
            graphics.drawString(category == 3 ? "使用" : "装备", 54 + (innerWidth >> 1), 8, Graphics.TOP | Graphics.HCENTER);
                 fillPanel(graphics, 54 + 2, yStart + fontHeight + 3 + subSelection * (fontHeight + 2), 54 + innerWidth - 3, yStart + fontHeight + 3 + subSelection * (fontHeight + 2) + fontHeight + 1);
           graphics.setColor((subSelection) == 0 ? 0xCCCC66 : 0xFFFFFF);
                graphics.drawString("迈克尔", 54 + (innerWidth >> 1), yStart + fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
              graphics.setColor((subSelection) == 1 ? 0xCCCC66 : 0xFFFFFF);
             graphics.drawString("林肯", 54 + (innerWidth >> 1), yStart + (fontHeight << 1) + 2, Graphics.TOP | Graphics.HCENTER);
           }
        }
      int textY = 5;
         graphics.setColor(0xCCCC66);
      if (charWidth < 14) {
             graphics.drawString(itemNames[itemId], 0, textY, 20);
          } else {
              graphics.drawString(itemNames[itemId], 15, textY, 20);
         }
        graphics.setColor(0xFFFFFF);
       graphics.drawString((isEquipable ? "数量:" : "拥有数量:") + String.valueOf(itemCounts[itemId]), 5, textY + lineGap + 10, 20);
        // Descriptions wrap to panelWidth - 8, which is 92 px, starting 70 px down.
        arr = wrapText(itemDescriptions[itemId], panelWidth - 8, font, '\n');
         int line = 70;
          for (int i = 0; i < arr.length; i++) {
          graphics.drawString(arr[i], 4, i * fontHeight + line, 20);
           }
            }

    /**
     * Help pages selected by helpIndex. Pages 0 and 1 have text lines, and all pages show the
     * heading and the back label.
     */
    private void paintHelp(Graphics graphics) {
         int headerY = 3;
          int lineSpacing = fontHeight + 4;
          graphics.setColor(0x989897);
          graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xB8B7B6);
        graphics.fillRect(4, 4, 120, 152);
        graphics.setColor(0xFFFFFF);
            graphics.drawString(helpTitles[helpIndex], 64, headerY, Graphics.TOP | Graphics.HCENTER);
        if (helpIndex == 0) {
            graphics.drawString(" 控制移动方向", 64, headerY + lineSpacing * 2, Graphics.TOP | Graphics.HCENTER);
              graphics.drawString("1,4键作用相同", 64, headerY + lineSpacing * 3, Graphics.TOP | Graphics.HCENTER);
              graphics.drawString("2,3键作用相同", 64, headerY + lineSpacing * 4, Graphics.TOP | Graphics.HCENTER);
              graphics.drawString("6,9键作用相同", 64, headerY + lineSpacing * 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("7,8键作用相同", 64, headerY + lineSpacing * 6, Graphics.TOP | Graphics.HCENTER);
       } else if (helpIndex == 1) {
           graphics.drawString("确认键：触发剧情", 64, headerY + lineSpacing * 2, Graphics.TOP | Graphics.HCENTER);
              graphics.drawString("左软键：调出菜", 64, headerY + lineSpacing * 3, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("右软键：调出剧情", 64, headerY + lineSpacing * 4, Graphics.TOP | Graphics.HCENTER);
        }
       graphics.drawString("返回", 96, 160 - lineSpacing, 0);
   }

   /**
    * Draws the inventory through TabMenu when category is below 0, or shop tab category with the
    * gold shown. For shops, listItems is rebuilt on every paint. Buying lists every id of the
    * range except the last; selling (4) lists owned ids 1 to 29. With panelHeight 100 the list
    * area is 62 px, and fontHeight 12 gives 5 rows, 12 px apart.
    */
   private void paintShop(Graphics graphics, int category) {
       graphics.translate(128 - panelWidth >> 1, 160 - panelHeight >> 1);
       if (category < 0) {
          TabMenu.drawPanel(graphics, false);
        } else {
          listItems = collectItemIds(categoryStart[category], categoryEnd[category] - 1, category < 4);
           drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
           graphics.setColor(0xB8B7B6);
           graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
             graphics.setColor(0xFFFFFF);
             graphics.drawString(shopCategories[category], 3, 6, Graphics.TOP | Graphics.LEFT);
             String moneyStr = Integer.toString(money);
            int moneyWidth = font.stringWidth(moneyStr);
            graphics.drawString(moneyStr, panelWidth - moneyWidth - 5, 6, Graphics.TOP | Graphics.LEFT);
        }
        // The window starts one row above the cursor and is pulled back to stay full: 9 entries
        // with the cursor on 8 start at 4.
        int topIndex = listIndex - 1;
        int listAreaHeight = panelHeight - 38;
        int visibleCount = listAreaHeight / fontHeight;
        if (listAreaHeight % fontHeight == 0) {
             --visibleCount;
       }
         int itemHeight = listAreaHeight / visibleCount;
        if (listItems.length != 0) {
             if (topIndex + visibleCount > listItems.length) {
                topIndex = listItems.length - visibleCount;
            }
            if (topIndex < 0) {
                topIndex = 0;
            }
           for (int row = 0; row < visibleCount; ++row) {
               int lineY = 32 + row * itemHeight;
              if (topIndex + row >= listItems.length) {
                 break;
             }
             if (topIndex + row == listIndex) {
                  fillPanel(graphics, 7, 29 + row * itemHeight, panelWidth - 5, 29 + row * itemHeight + fontHeight + 5);
             }
              graphics.setColor(topIndex + row == listIndex ? 0xCCCC66 : 0xFFFFFF);
               if (topIndex + row == listIndex && category >= 0) {
                  graphics.drawLine(panelWidth - 19, lineY + 4, panelWidth - 19, lineY + 8);
                 graphics.drawLine(panelWidth - 18, lineY + 5, panelWidth - 18, lineY + 7);
                 graphics.drawLine(panelWidth - 17, lineY + 6, panelWidth - 17, lineY + 6);
              }
                // In buying tabs, items costing more than the gold are drawn orange. The selling
                // tab shows half the price.
                if (category >= 0 && category < 4 && prices[listItems[topIndex + row]] > money) {
                  graphics.setColor(0xF85800);
              }
             if (category < 0) {
                  graphics.drawString(itemNames[listItems[topIndex + row]], 8, lineY, Graphics.TOP | Graphics.LEFT);
             graphics.drawString(Integer.toString(itemCounts[listItems[topIndex + row]]), panelWidth - 22, lineY, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawString(itemNames[listItems[topIndex + row]] + " (" + itemCounts[listItems[topIndex + row]] + ")", 8, lineY, Graphics.TOP | Graphics.LEFT);
              graphics.drawString(Integer.toString(category == 4 ? prices[listItems[topIndex + row]] >> 1 : prices[listItems[topIndex + row]]), panelWidth - 22, lineY, 24);
               }
            }
         } else {
             graphics.setColor(0xFFFFFF);
             graphics.drawString("空", panelWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        }
          if (listItems.length > visibleCount) {
            drawScrollBar(graphics, panelWidth - 7, 32, 3, listAreaHeight, topIndex, listItems.length - topIndex - visibleCount, visibleCount);
       }
   }

   /**
    * Title screen: background, arrow, and one row of the label strip seen through a clip one
    * seventh of the strip's height. The strip is raised 20 px per titleIndex, and the clip is
    * reset to the whole canvas afterwards.
    */
   private void paintTitle(Graphics graphics) {
       graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 128, 160);
       graphics.drawImage(bgImage, 0, 0, 0);
         graphics.drawImage(arrowImage, 64, 135, Graphics.TOP | Graphics.HCENTER);
          graphics.setClip(64 - fontImage.getWidth() / 2, 135, 79, fontImage.getHeight() / 7);
         graphics.drawImage(fontImage, 64, 135 - titleIndex * 20, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }

    private void paintBackScreen(Graphics g) {
      int margin = 10;
      g.setColor(0x989897);
      g.fillRect(0, 0, 128, 160);
      g.setColor(0xB8B7B6);
      g.fillRect(4, 4, 120, 152);
      g.setColor(0xFFFFFF);
      g.drawString("返回", 96, 160 - GameCanvas.fontHeight - 4, 0);
   }

    /**
     * Each paint widens grey bars from both edges by 1 px. paint switches to the title once
     * transitionStep passes 64.
     */
    public void paintTransition(Graphics graphics) {
       ++transitionStep;
        graphics.setColor(0x989897);
        graphics.fillRect(0, 0, transitionStep, 128);
       graphics.fillRect(128 - transitionStep, 0, 128, 160);
   }

  /**
   * Starts, in order, the current area's event groups whose target field is not negative and whose
   * conditions hold. A group that pauses or leaves the chapter makes runEvent return false, which
   * stops the scan. Nothing starts while a script is active.
   */
  private void findEvent() {
       if (activeEvent >= 0) {
            return;
        }
        byte currentActor = activeActor;
        byte groupCount = actors[currentActor].dialogCount;
       for (byte i = 0; i < groupCount; ++i) {
          if (actors[currentActor].dialogTarget[i] < 0 || !checkConditions(currentActor, i)) {
               continue;
          }
           activeEvent = i;
           eventStep = 0;
           // Clearing the fire tile and the beaten enemy here keeps one press or one battle from
           // starting several groups.
           interactX = -1;
         interactY = -1;
         eventId = -1;
            if (!runEvent(currentActor, false)) {
                 break;
            }
     }
  }

     /**
      * Every condition of the group must hold. Kind 1 is a fresh arrival (canAct). Kind 2 needs
      * the player inside the rectangle npcData..extraB by extraA..extraC. Kind 3 needs the fire
      * tile to equal (npcData, extraA). Kind 4 needs flag npcData to equal extraA > 0. Kind 5
      * needs the beaten enemy to be npcData. Other kinds pass.
      */
     private boolean checkConditions(int actorIdx, byte groupIdx) {
        if (lastX != playerX || lastY != playerY) {
            return false;
       }
      for (byte i = 0; i < actors[actorIdx].dialogText[groupIdx].length; ++i) {
          byte itemIdx = actors[actorIdx].dialogText[groupIdx][i];
           switch (actors[actorIdx].npcKind[itemIdx]) {
                case 1:
                    if (!canAct) {
                       return false;
                     }
                    break;
                case 2:
                   if (playerX > actors[actorIdx].extraB[itemIdx] || playerX < actors[actorIdx].npcData[itemIdx]
                            || playerY > actors[actorIdx].extraC[itemIdx] || playerY < actors[actorIdx].extraA[itemIdx]) {
                      return false;
                    }
                   break;
               case 3:
                    if (interactX != actors[actorIdx].npcData[itemIdx]) {
                         return false;
                   }
                     if (interactY != actors[actorIdx].extraA[itemIdx]) {
                         return false;
                   }
                   break;
              case 4:
                  if (eventFlags[actors[actorIdx].npcData[itemIdx]] != actors[actorIdx].extraA[itemIdx] > 0) {
                     return false;
                 }
                  break;
                case 5:
                  if (eventId != actors[actorIdx].npcData[itemIdx]) {
                     return false;
               }
                  break;
                default:
                    break;
          }
       }
         return true;
    }

   /**
    * Runs steps of the active group from eventStep, first moving past the current step when
    * advance is set. Returns false when it stops to wait: dialogue (kinds 6 to 8), shop (14), stop
    * (15) or chapter change (1). Returns true after a warp or at the group's end; at the end
    * activeEvent is cleared.
    */
   private boolean runEvent(int actorIdx, boolean advance) {
       if (advance) {
         ++eventStep;
      }
          while (eventStep < actors[actorIdx].dialogNext[activeEvent].length) {
          byte dataIdx = actors[actorIdx].dialogNext[activeEvent][eventStep];
         subSelection = 0;
          switch (actors[actorIdx].itemKind[dataIdx]) {
              case 1:
                    // In chapter 2 this step returns to the title instead of advancing.
                    if (chapter == 2) {
                    loadTitleScreen();
                    return false;
               }
                   moveCount = -5;
                     autoSaveFlag = 1;
                    repaintAndWait(300);
                       // Autosave slot chapter + 101. loadGame takes it modulo 100, so leaving
                       // chapter 3 saves 104 and a reload starts chapter 4.
                       saveGame( (byte) (chapter + 101));
                  autoSaveFlag = 0;
                      fadeLevel = 1;
                   while (fadeLevel <= 4) {
                           repaintAndWait(100);
                      ++fadeLevel;
                  }
           fadeLevel = 0;
             screen = 14;
                MapData.tileSet = null;
               // The screen fades out, then fades in over the loading screen before the blocking
               // load.
               fadeLevel = 4;
               while (fadeLevel >= 0) {
                     repaintAndWait(100);
                  --fadeLevel;
            }
                 try {
                   loadChapter((byte) (chapter + 1));
                  } catch (IOException e) {
                     screen = 15;
                   }
                 this.repaint();
                 return false;
                case 2:
                  eventFlags[actors[actorIdx].itemSubtype[dataIdx]] = actors[actorIdx].itemA[dataIdx] != 0;
                   break;
                case 3:
                    // Warp: the area, tile and facing come from the step. A negative x leaves the
                    // preset offsets, which are fixed for areas 1 and 2. A different area's
                    // arrival groups start at once, then canAct is cleared.
                    moveCount = -5;
                   byte previous = activeActor;
                  activeActor = actors[previous].itemSubtype[dataIdx];
                   playerX = actors[previous].itemA[dataIdx];
                 playerY = actors[previous].itemB[dataIdx];
                  lastX = playerX;
                   lastY = playerY;
                    facing = actors[previous].itemC[dataIdx];
                   canAct = true;
                  prepareScene(activeActor);
                   if (playerX >= 0) {
                      actors[activeActor].offsetX = playerX;
                     actors[activeActor].offsetY = playerY;
                        }
                   else if (activeActor == 1) {
                      actors[1].offsetX = 3;
                       actors[1].offsetY = 4;
                    } else if (activeActor == 2) {
                     actors[2].offsetX = actors[2].offsetY = 5;
                   }
                   activeEvent = -1;
                 if (previous != activeActor) {
                      findEvent();
                    }
                    repaintAndWait(200);
                  canAct = false;
                    return true;
                case 4:
                    byte targetX = actors[actorIdx].itemSubtype[dataIdx];
                  byte targetY = actors[actorIdx].itemA[dataIdx];              
                   repaintAndWait(200);
                     // Scripted walk: x first, then y, one tile at a time, each shown as a
                     // mid-step frame and a settled frame of 200 ms.
                     while (playerX != targetX) {
                        facing = playerX > targetX ? (byte) 1 : (byte) 5;
                         // (target - pos) / |target - pos| is the direction sign, +1 or -1.
                         playerX += (targetX - playerX) / Math.abs(targetX - playerX);
                        actors[actorIdx].offsetX = playerX;
                          actors[actorIdx].offsetY = playerY;
                        repaintAndWait(200);
                        facing = facing == 1 ? (byte) 0 : (byte) 4;
                        lastX = playerX;
                          repaintAndWait(200);
                 }
                      while (playerY != targetY) {
                      facing = playerY > targetY ? (byte) 3 : (byte) 7;
                          playerY += (targetY - playerY) / Math.abs(targetY - playerY);
                        actors[actorIdx].offsetX = playerX;
                           actors[actorIdx].offsetY = playerY;
                          repaintAndWait(200);
                           facing = facing == 3 ? (byte) 2 : (byte) 6;
                         lastY = playerY;
                      repaintAndWait(200);
                   }
                   break;
                case 5:
                    // Moves the area's view offsets one tile per 200 ms toward a point. The pair
                    // -1, -1 means the player's tile; -1, n means object n's tile.
                    byte destX = actors[actorIdx].itemSubtype[dataIdx];
                  byte destY = actors[actorIdx].itemA[dataIdx];
                  if (destX == -1) {
                      if (destY != -1) {
                         destX = actors[actorIdx].objectX[destY];
                      destY = actors[actorIdx].objectY[destY];
                     } else {
                           destX = playerX;
                          destY = playerY;
                   }
                   }
                   while (actors[actorIdx].offsetX > destX) {
                          --actors[actorIdx].offsetX;
                       repaintAndWait(200);
                  }
                   while (actors[actorIdx].offsetX < destX) {
                            ++actors[actorIdx].offsetX;
                      repaintAndWait(200);
                  }
                    while (actors[actorIdx].offsetY > destY) {
                         --actors[actorIdx].offsetY;
                        repaintAndWait(200);
                    }
                 while (actors[actorIdx].offsetY < destY) {
                             ++actors[actorIdx].offsetY;
                        repaintAndWait(200);
                  }
                     break;
                // Dialogue and prompt steps wait here. handleMapKey resumes them with fire or -6,
                // paging long text first.
                case 6:
                   subSelection = 0;
                 repaintAndWait(200);
                    return false;
               case 7:
                    subSelection = 0;
                   repaintAndWait(200);
                         return false;
                case 8:
                   subSelection = 0;
                    repaintAndWait(200);
                  return false;
               case 9:
                      // Kinds 9 to 11 change a map cell, an object's type or an object's active
                      // value for the rest of the chapter; manual saves keep these changes.
                      actors[actorIdx].tiles[actors[actorIdx].itemSubtype[dataIdx]][actors[actorIdx].itemA[dataIdx]] = actors[actorIdx].itemB[dataIdx];
                repaintAndWait(200);
                break;
            case 10:
                actors[actorIdx].objectType[actors[actorIdx].itemSubtype[dataIdx]] = actors[actorIdx].itemA[dataIdx];
                    inventoryDirty = -1;
                 repaintAndWait(200);
                   break;
               case 11:
                    actors[actorIdx].objectActive[actors[actorIdx].itemSubtype[dataIdx]] = actors[actorIdx].itemA[dataIdx];
                  inventoryDirty = -1;
                     repaintAndWait(200);
                break;
           case 12:
                         // Gift: ids of 40 and up mean gold, (id - 40) * 10, so 45 gives 50. Lower
                         // ids add one item unless 99 are already owned.
                         if (actors[actorIdx].itemSubtype[dataIdx] >= 40) {
                    money += (actors[actorIdx].itemSubtype[dataIdx] - 40) * 10;
                        } else if (itemCounts[actors[actorIdx].itemSubtype[dataIdx]] < 99) {
                     ++itemCounts[actors[actorIdx].itemSubtype[dataIdx]];
                 }
                        break;
                case 13:
                   startBattle(actors[actorIdx].itemSubtype[dataIdx], actors[actorIdx].itemA[dataIdx]);
                   break;
               case 14:
                   // Opens the shop on the step's tab and waits; closing the shop resumes the
                   // script.
                   menuState = 9;
                        menuIndex = actors[actorIdx].itemSubtype[dataIdx];
                        listIndex = 0;
                        return false;
                    case 15:
                         return false;
               case 17:
                          // The value 99 raises member 1 to member 0's level and sets its
                          // experience to that level's threshold. Other values add itemA to that
                          // stats slot.
                          if (actors[actorIdx].itemSubtype[dataIdx] == 99) {
                         while (stats[10] < stats[0]) {
                             levelUpCharacter((byte) 1);
                        }
                        stats[31] = levelThresholds[stats[10]];
                    } else {
                        stats[actors[actorIdx].itemSubtype[dataIdx]] += actors[actorIdx].itemA[dataIdx];
                 }
                         break;
               case 18:
                       facing = actors[actorIdx].itemSubtype[dataIdx];
                  break;
                case 19:
                   dialogText = actors[actorIdx].text.substring(actors[actorIdx].textStart[actors[actorIdx].itemSubtype[dataIdx]], actors[actorIdx].textEnd[actors[actorIdx].itemSubtype[dataIdx]] + 1);
                     break;
                case 20:
                 unlocked[actors[actorIdx].itemSubtype[dataIdx]] = 1;
                    break;
               case 21:
                      partySize = actors[actorIdx].itemSubtype[dataIdx];
                    break;
            }
            ++eventStep;
         }
          // Target 0 marks a one-shot group; setting it to -1 makes findEvent skip it from now on.
          if (actors[actorIdx].dialogTarget[activeEvent] == 0) {
                  actors[actorIdx].dialogTarget[activeEvent] = -1;
         }
          activeEvent = -1;
        return true;
   }

  /**
   * Writes the save store afresh. Record 1 is a 177-byte header, record 2 the objective text as
   * UTF, and for manual saves record 3 the map state of every area. Slots below 100 are the
   * chapter of a manual save; higher slots are chapter + 101 for autosaves. Returns false if a
   * record store or stream call fails.
   */
  private boolean saveGame( byte saveSlot) {
        try {
            // Deleting first makes the new records ids 1, 2 and 3, which loadGame reads.
            RecordStore.deleteRecordStore("GameSaveRMS");
      } catch (RecordStoreException ex) {
          }
        try {
              RecordStore recordStore = RecordStore.openRecordStore("GameSaveRMS", true);
               byte[] headerData = new byte[177];
              headerData[0] = saveSlot;
             headerData[1] = activeActor;
                headerData[2] = playerX;
             headerData[3] = playerY;
              headerData[4] = partySize;
               headerData[5] = (byte) dialogText.getBytes().length;
              headerData[6] = (byte) (money / 100);
              headerData[7] = (byte) (money % 100);
          for (int i = 0; i < 20; ++i) {
               // Stats are split into base-100 pairs: 345 becomes 3 and 45. One pair holds up to
               // 127 * 100 + 99.
               headerData[8 + i * 2] = (byte) (stats[i] / 100);
                  headerData[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
              // Experience is stored as a big-endian 16-bit value.
              headerData[48] = (byte) (stats[30] >> 8);
             headerData[49] = (byte) stats[30];
               headerData[50] = (byte) (stats[31] >> 8);
             headerData[51] = (byte) stats[31];
               // Layout: item counts 1 to 31 at bytes 52 to 82, equipment at 83 to 88, skill
               // unlocks at 89 to 102, flags at 103 to 166, current HP and MP of both members at
               // 167 to 174, facing at 175 and unlockCount at 176.
               for (int i = 1; i < 32; ++i) {
                 headerData[51 + i] = itemCounts[i];
              }
                 for (int i = 0; i < 6; ++i) {
                 headerData[83 + i] = equipment[i];
            }
               for (int i = 0; i < 14; ++i) {
                    headerData[89 + i] = unlocked[i];
            }
              for (int i = 0; i < 64; ++i) {
                   headerData[103 + i] = (byte) (eventFlags[i] ? 1 : 0);
             }
                headerData[167] = (byte) (stats[2] / 100);
               headerData[168] = (byte) (stats[2] % 100);
              headerData[169] = (byte) (stats[4] / 100);
              headerData[170] = (byte) (stats[4] % 100);
             headerData[171] = (byte) (stats[12] / 100);
                headerData[172] = (byte) (stats[12] % 100);
             headerData[173] = (byte) (stats[14] / 100);
             headerData[174] = (byte) (stats[14] % 100);
                headerData[175] = facing;
             headerData[176] = unlockCount;
                recordStore.addRecord(headerData, 0,headerData.length);
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
               DataOutputStream outStream = new DataOutputStream(baos);
                outStream.writeUTF(dialogText);
           byte[] textData = baos.toByteArray();
                recordStore.addRecord(textData, 0, textData.length);
             // manual saves (slot below 100) also store the map state
             if (saveSlot < 100) {               
                // Clearing the text bytes leaves record 3 with map data only: per area, each cell
                // column by column, then objectType, objectActive and dialogTarget.
                baos.reset();
                  for (int i = 0; i < actorCount; ++i) {
                    for (byte col = 0; col < actors[i].mapWidth; ++col) {
                         for (byte row = 0; row < actors[i].mapHeight; ++row) {
                             outStream.writeByte(actors[i].tiles[col][row]);
                        }
                  }
                      outStream.write(actors[i].objectType);
                     outStream.write(actors[i].objectActive);
                     outStream.write(actors[i].dialogTarget);
               }
                 byte[] actorData = baos.toByteArray();
              recordStore.addRecord(actorData, 0, actorData.length);
            }
              recordStore.closeRecordStore();
              return true;
      } catch (RecordStoreException ex) {
       } catch (IOException ex) {
      }
        return false;
   }

   /**
    * Loads the save if the store exists, then reapplies the sound setting. The chapter is loaded
    * first, which resets areas and chapter flags, and the saved values are laid over it. An
    * IOException or record store failure shows the error screen.
    */
   private void loadGame() {
        if (recordStoreExists("GameSaveRMS")) {
            RecordStore recordStore = null;
           try {
                recordStore = RecordStore.openRecordStore("GameSaveRMS", false);
                byte[] headerData = recordStore.getRecord(1);
              // Modulo 100 turns an autosave slot of chapter + 101 into chapter + 1.
              loadChapter((byte) (headerData[0] % 100));
                // A manual save restores the area, position and all 64 flags. An autosave keeps
                // the chapter's start position and restores only flags 0 to 9.
                if (headerData[0] < 100) {
                    activeActor = headerData[1];
                  playerX = headerData[2];
               playerY = headerData[3];
                   for (int i = 0; i < 64; ++i) {
                        eventFlags[i] = headerData[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; ++i) {
                          eventFlags[i] = headerData[103 + i] == 1;
                  }
               }
               partySize =headerData[4];
                money = (short) (headerData[6] * 100 + headerData[7]);
              for (int i = 0; i < 20; ++i) {
                   stats[i] = (short) (headerData[8 + i * 2] * 100 + headerData[8 + i * 2 + 1]);
                }
                // The low byte is masked, so 200, stored as 0 and -56, comes back as 200 rather
                // than a negative value.
                stats[30] = (short) (headerData[48] << 8 | headerData[49] & 0xFF);
                 stats[31] = (short) (headerData[50] << 8 | headerData[51] & 0xFF);
                stats[2] = (short) (headerData[167] * 100 + headerData[168]);
              stats[4] = (short) (headerData[169] * 100 + headerData[170]);
                stats[12] = (short) (headerData[171] * 100 + headerData[172]);
              stats[14] = (short) (headerData[173] * 100 + headerData[174]);
                facing = headerData[175];
                unlockCount = headerData[176];
                for (int i = 1; i < 32; ++i) {
                   itemCounts[i] = headerData[51 + i];
                }
                for (int i = 0; i < 6; ++i) {
                  equipment[i] = headerData[83 + i];
                }
                for (int i = 0; i < 14; ++i) {
                    unlocked[i] = headerData[89 + i];
               }
                byte[] textData = recordStore.getRecord(2);
                 dialogText = new DataInputStream(new ByteArrayInputStream(textData)).readUTF();
                // Record 3 is read back in the order saveGame wrote it, area by area, which needs
                // the chapter's areas to have the sizes they had when saved.
                if (headerData[0] < 100) {
                    byte[] actorData = recordStore.getRecord(3);
                  ByteArrayInputStream bais = new ByteArrayInputStream(actorData);
                   DataInputStream inStream = new DataInputStream(bais);
                 for (int i = 0; i < actorCount; ++i) {
                      for (byte col = 0; col < actors[i].mapWidth; ++col) {
                         for (byte row = 0; row < actors[i].mapHeight; ++row) {
                                actors[i].tiles[col][row] = inStream.readByte();
                          }
                       }
                          inStream.read(actors[i].objectType);
                        inStream.read(actors[i].objectActive);
                       inStream.read(actors[i].dialogTarget);
                  }
                }
               // The view follows the restored position, and the scene is rebuilt for the restored
               // area.
               lastX = playerX;
              lastY = playerY;
               actors[activeActor].offsetX = playerX;
               actors[activeActor].offsetY = playerY;
              prepareScene(activeActor);
            } catch (IOException ex) {
             screen = 15;
                this.repaint();
              if (keyIsUp) {
                 lastKey = -1000;
                }
            } catch (RecordStoreException ex1) {
             screen = 15;
                this.repaint();
            } finally {
                try {
                   if (recordStore != null) {
                       recordStore.closeRecordStore();
                   }
                } catch (RecordStoreException ex2) {
             }
           }
       }
        // Music is restarted or stopped to match the stored sound choice; exceptions from the
        // player are ignored.
        try {
          RecordStore recordStore = RecordStore.openRecordStore("sound", false);
            soundOn = recordStore.getRecord(1)[0] == 1;
           recordStore.closeRecordStore();
        } catch (RecordStoreException ex3) {
       soundOn = true;
       }
        try {
          if (soundOn) {
                 music.setMediaTime(0);
              music.start();
           } else {
                music.stop();
            }
       } catch (Exception ex) {}
   }

    // chapters above 5 are downloaded over the network
    private static InputStream openRemoteStream(String fileName) throws IOException {
       // Opens fileName over HTTP and returns its input stream. The connection is closed right
       // after the stream is opened. An IOException, a SecurityException or a missing stream all
       // end in a bare IOException for the caller.
       InputStream inputStream = null;
         HttpConnection httpConnection = null;
       try {
            httpConnection = (HttpConnection) Connector.open("http://download.example/rpg/" + fileName);
         inputStream = httpConnection.openInputStream();
        } catch (IOException ex) {
         } catch (SecurityException ex1) {
      }
        if (httpConnection != null) {
            try {
               httpConnection.close();
            } catch (IOException ex2) {
        }
       }
       if (inputStream == null) {
              throw new IOException();
       }
       return inputStream;
   }

  /**
   * Dispatches on screen; the fade overlay is drawn on top of whichever screen is showing.
   */
  protected void paint(Graphics graphics) {
       graphics.setFont(font);
       switch (screen) {
              case 1:
                paintMap(graphics);
              break;
               case 2:
                if (showMap) {
                 paintBattle(graphics);
             } else {
                   paintPartyStatus(graphics, activeMember, menuCursor);
               }
                // The defeat message is counted per paint, and each paint requests another, so it
                // lasts 30 paints unless a key ends it.
                if (flashMessage) {
                    if (messageTimer < 30) {
                   ++messageTimer;
                   drawCenteredMessage(graphics, "你挂了");
                    }
                    if (messageTimer == 30) {
                     flashMessage = false;
                     messageTimer = 0;
                     loadTitleScreen();
                   }
                    this.repaint();
               }
          break;
               case 11:
                  paintTitle(graphics);
              break;
                case 12:
                 graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 128, 160);
                 graphics.drawImage(bgImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            break;
             case 13:
               paintHelp(graphics);
              break;
               case 14:
                paintLoading(graphics);
           break;
               case 15:
                paintError(graphics);
          break;
              case 16:
               paintSoundSettings(graphics);
           break;
               case 17:
               paintBackScreen(graphics);
         break;
               case 18:
               if (transitionStep <= 64) {
                    paintTransition(graphics);
             } else {
                   transitionStep = 0;
                     screen = 11;
              }
              break;
                case 31:
                paintEnding(graphics);
            break;
       }
        if (fadeLevel > 0) {
             paintFadeLines(graphics);
       }
    }

 /**
  * Sound settings screen: fire toggles the setting, -7 returns to the title.
  */
 private void paintSoundSettings(Graphics g) {
       g.setColor(0x989897);
       g.fillRect(0, 0, 128, 160);
       g.setColor(0xB8B7B6);
      g.fillRect(4, 4, 120, 152);
      g.setColor(0xFFFFFF);
       g.drawString("音乐:    " + (soundOn ? "开" : "关"), 64, 70, Graphics.TOP | Graphics.HCENTER);
       g.drawString("设置",  2,  160 - GameCanvas.fontHeight -1,  0);
         g.drawString("返回", 98, 160 - GameCanvas.fontHeight -1, 0);
   }

   /**
    * Key callbacks only record the code; the loop thread does the actual handling.
    */
   protected void keyRepeated(int keyCode) {
        lastKey = keyCode;
        keyIsUp = false;
   }

    /**
     * The loop treats the recorded key as held until keyReleased sets keyIsUp.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyIsUp = false;
       // '#' raises the leader's stats to at least 120
       if(keyCode == KEY_POUND)
        {
            if(stats[1]<120)stats[1]=120;//maxLife=120
            if(stats[2]<120)stats[2]=stats[1];//life=maxLife
            if(stats[3]<120)stats[3]=120;//maxMp=120
            if(stats[4]<120)stats[4]=stats[3];//mp=maxMp
            if(stats[5]<120)stats[5]=120;//attack=120
            if(stats[6]<120)stats[6]=120;//defense=120
            if(stats[7]<120)stats[7]=120;//spellPower=120
            if(stats[8]<120)stats[8]=120;//spellDefense=120
        }
        
     }

  /**
   * Lets the loop clear lastKey after handling it, which ends the repeats of a held movement key.
   */
  protected void keyReleased(int keyCode) {
       keyIsUp = true;
  }

   /**
    * Translates lastKey, runs the handler for the current screen, then repaints and waits 200 ms.
    * Returns false only for the no-key code while canAct is clear, which sends the loop to its
    * idle branches.
    */
   private boolean handleKey(int keyAction) {
        if (keyAction == -1000) {
             if (!canAct) {
               return false;
           }
       }
  showMap = true;
        int gameAction = 0;
         // -1000 and the soft key codes pass through unchanged. Other codes become game actions,
         // with keys 3, 1, 9 and 7 mapped to up, left, right and down.
         if (keyAction == -1000 || keyAction == -6 || keyAction == -7) {
         gameAction = keyAction;
       }else{
            try {
                gameAction = this.getGameAction(keyAction);
           } catch (Exception e) {
               e.printStackTrace();
          }
    
               if (keyAction == KEY_NUM3) {
               gameAction = UP;
           } else if (keyAction == KEY_NUM1) {
               gameAction = LEFT;
           } else if (keyAction == KEY_NUM9) {
                gameAction = RIGHT;
               } else if (keyAction == KEY_NUM7) {
                gameAction = DOWN;
            }
           }
            // Only a direction on the walking map stays held; any other key is handled once.
            if (screen != 1 || menuState != 0 || gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
           keyIsUp = true;
       }
         switch (screen) {
             case 1:
               handleMapKey(gameAction);
              break;
         case 2:
             handleBattleKey(gameAction);
                 break;
                case 11:
                // Title entries: 0 new game, 1 continue, 2 sound, 3 help, 4 info, 5 exit. The
                // title images are dropped before a game starts.
                switch (gameAction) {                             
                case -6:
                case 8:         
                   switch (titleIndex) {
                        case 0:                         
                          bgImage = null;
                            arrowImage = null;
                           fontImage = null;
                            System.gc();                          
                            startNewGame();
                             break;
                        case 1:
                          bgImage = null;
                            arrowImage = null;
                          fontImage = null;
                           System.gc();
                          loadGame();
                             break;
                       case 2:
                          screen = 16;
                           break;
                       case 3:
                            screen = 13;
                          helpIndex = 0;
                           break;
                      case 4:
                            screen = 17;
                             break;
                            case 5:
                              exitRequested = true;
                           break;
                      case 6:
                            try {
                          ((MIDlet)RPGMIDlet.instance).platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                           } catch (ConnectionNotFoundException ex) { }
                         this.repaint();
                          break;
                  }                       
                    break;
                // Up and down wrap over entries 0 to 5, and skip continue when no save store
                // exists.
                case 1:
                             --titleIndex;
                            if (titleIndex == 1 && !recordStoreExists("GameSaveRMS")) {
                                 --titleIndex;
                         }
                         if (titleIndex == -1) {
                             titleIndex = 5;
                      }
                        break;
               case 6:
                  ++titleIndex;
                   if (titleIndex == 1 && !recordStoreExists("GameSaveRMS")) {
                     ++titleIndex;
                }
                 if (titleIndex == 6) {
                    titleIndex = 0;
              }
                break;
          }
            break;
      case 13:
              byte lineCount = (byte) (117 / (fontHeight + 6) - 1);
                switch (gameAction) {
                      case -7:
                        screen = 11;
                    transitionStep = 0;
                    break;
                  }
           break;
        case 15:
               if (gameAction == -7) {
                 loadTitleScreen();
             }
             break;
           case 12:
             loadTitleScreen();
             break;
           case 16:
          // Same toggle as in the system menu: rewrite the sound store, then rebuild or close the
          // player.
          switch (gameAction) {
                     case -6:
                   case 8: 
                         soundOn = !soundOn;
                        try {
                             RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException ex) {  }
                       try {
                         RecordStore eventDataStore = RecordStore.openRecordStore("sound", true);
                         byte[] record = new byte[1];
                           record[0] = soundOn ? (byte)1 : (byte)0;
                            eventDataStore.addRecord(record, 0, record.length);
                             eventDataStore.closeRecordStore();
                       } catch (RecordStoreException ex1) {}
                         try {
                          if (soundOn) {
                        InputStream ins = this.getClass().getResourceAsStream("1.mid");

                            if (music != null) {
                                 music.close();
                                music = null;
                            }

                            music = Manager.createPlayer(ins, "audio/midi");
                            music.setLoopCount(-1);
                             music.start();

                         } else {
                                if (music != null) {
                                    music.close();
                                   music = null;
                                   System.gc();

                              }
                           }
                            } catch (Exception ex) { }
                       break;
                  case -7:
                        screen = 11;
                        transitionStep = 0;
                      break;
                   }
              break;
           case 17:
             if (gameAction == -7) {
                 transitionStep = 0;
                   screen = 11;
                }
               break;
           case 31:
                // Continue prompt: -6 sends the text message. If sendSms reports success, it
                // returns to the map and counts the unlock; otherwise it falls through to the -7
                // case and the title.
                switch (gameAction) {
                   case -6:
                     if (sendSms("10600000", "SMS_SERVICE_CODE")) {
                          menuState = 0;
                           screen = 1;
                          ++unlockCount;                          
                             this.repaint();
                          break;
                      }
                   case -7:
                     loadTitleScreen();
                    this.repaint();
                    break;
               }
          break;
         }
        // Paces handling to at most one key per 200 ms.
        repaintAndWait(200);
       if (keyIsUp) {
            lastKey = -1000;
        }
       return true;
   }

   /**
    * Loads the title images and shows the title with the cursor on the first entry.
    */
   private void loadTitleScreen() {
      bgImage = loadImage("/title.png");
        arrowImage = loadImage("/arrow.png");
       fontImage = loadImage("/font.png");
         screen = 11;
       titleIndex = 0;
   }

    /**
     * Starts a new game from chapter 0; a failed load shows the error screen.
     */
    private void startNewGame() {
       resetGame();        
         try {
            loadChapter((byte) 0);
              } catch (IOException ex) {
            screen = 15;
            this.repaint();
      }
   }

  /**
   * Main loop. Loads the party sprite sheet, runs the splash until a key or 3 seconds, and starts
   * music if enabled. It then feeds lastKey to handleKey until exit is requested, and finally
   * destroys the MIDlet.
   */
  public void run() {
      try {
          // extra threads started while loading only animate the loading screen
          if (threadStarted) {
              // Repaints every 100 ms while screen is 14, toggling blinkFlag, then ends.
              while (screen == 14) {
                 this.repaint();
                 blinkFlag = !blinkFlag;
                 Thread.sleep(100);
              }
              return;
         }
          threadStarted = true;
          loadManSprite();
         // After the first second, the background switches to the second splash image, which is
         // reloaded on every tick.
         while (lastKey == -1000 && introTimer < 40) {
              ++introTimer;
               if (introTimer > 10) {
                       bgImage = loadImage("/sp.png");
                 }
              this.repaint();
               Thread.sleep(100);
               // At 30 ticks a key code is forced; the main loop then handles it on screen 12 and
               // opens the title.
               if (introTimer == 30) {
                 lastKey = '5';
              }
          }
          if (soundOn) {
           InputStream ins = this.getClass().getResourceAsStream("1.mid");

                   try {
                       if (music != null) {
                          music.close();
                         music = null;
                     }
                    music = Manager.createPlayer(ins, "audio/midi");
                       music.setLoopCount(-1);
                      music.start();
                } catch (Exception ex) {
                }
          }
          while (!exitRequested) {
               if (handleKey(lastKey)) {
                      continue;
               }
               // While idle in the battle command menu, the status panel is repainted every 300 ms
               // so the selected icon blinks.
               if (screen == 2 && battleState == 0) {
                  repaintAndWait(300);
                   showMap = false;
                    continue;
                }
               // Title and menu screens repaint every 50 ms; other screens idle at 100 ms.
               if (screen == 11 || screen == 17 || screen == 13 || screen == 16) {
                    this.repaint();
                  Thread.sleep(50);
                  continue;
               }
               Thread.sleep(100);
         }
          RPGMIDlet.instance.destroyApp(true);
           return;
      } catch (InterruptedException ex) {
       }
   }

    /**
     * Repaints synchronously, then sleeps for the rest of delay: a 30 ms paint with delay 200
     * sleeps 170 ms. Animations rely on this blocking the loop thread.
     */
    private void repaintAndWait(int delay) {
        long startTime = System.currentTimeMillis();
         this.repaint();
        this.serviceRepaints();
       long duration = System.currentTimeMillis() - startTime;
         if (duration < delay) {
            try {
             Thread.sleep(delay - duration);
          } catch (InterruptedException ex) {
         }
      }
  }

    /**
     * Shifting out the sign bit makes the value non-negative, so the result lies in 0 to range -
     * 1; range must be positive.
     */
    private static int randomInt(int range) {
        return (random.nextInt() >>> 1) % range;
    }

   /**
    * Looks the name up in the list of record stores; no stores at all gives false.
    */
   private static boolean recordStoreExists(String name) {
       String[] stores = RecordStore.listRecordStores();
         if (stores != null) {
           for (byte i = 0; i < stores.length; ++i) {
                if (stores[i].equals(name)) {
                       return true;
                 }
            }
          return false;
        }
          return false;
    }

   /**
    * Returns the image, or null when it cannot be read.
    */
   public Image loadImage(String path) {
       try {
          return Image.createImage(path);
      } catch (IOException e) {
            return null;
      }
  }

   /**
    * Splits text into lines that fit maxWidth, also breaking at delimiter and dropping it. A
    * delimiter at a line start yields an empty line. Otherwise characters are added until the next
    * would overflow: with 12 px glyphs and 104 px, nine glyphs measure 108 px, so lines hold 8.
    * The remainder becomes the last line.
    */
   private static String[] wrapText(String text, int maxWidth, Font font, char delimiter) {
      Vector linesVector = new Vector();
       int len = text.length();
    
      for (int lineStart = 0; lineStart < len; ) {      
          if (text.charAt(lineStart) == delimiter) {
            linesVector.addElement("");
           lineStart++;
          } else {
             int wrapIdx = 0;
               for (int wrapPos = 1; lineStart + wrapPos < len; wrapPos++) {
                if (text.charAt(lineStart + wrapPos) == delimiter) {
                  linesVector.addElement(text.substring(lineStart, lineStart + wrapPos));
                     lineStart += wrapPos + 1;
                   wrapIdx = 1;
                  break;
            }            
                if (font.charsWidth(text.toCharArray(), lineStart, wrapPos + 1) > maxWidth) {                   
                    linesVector.addElement(text.substring(lineStart, lineStart + wrapPos));
                    lineStart += wrapPos;
                  wrapIdx = 1;
                  break;
                }
             }
      
            if (wrapIdx == 0) {
                   linesVector.addElement(text.substring(lineStart));
                break;
            }
        }
       }
 
       int count = linesVector.size();
          String[] result = new String[count];
         for (int i = 0; i < count; i++) {
             result[i] = (String)linesVector.elementAt(i);
       }
         return result;
    }
    /**
     * When the canvas is hidden with sound on, closes the music player. It also marks keys
     * released, so a held key stops repeating.
     */
    protected void hideNotify() {

         if (music != null) {
            if(soundOn) {
                   if (music != null) {
                         music.close();
                        music = null;
                  System.gc();

      }
          }
    }
       keyIsUp = true;
   }

   /**
    * When the canvas is shown again on any screen but the splash, music restarts from the
    * beginning with a new looping player if sound is on. The current screen is then repainted in
    * full.
    */
   protected void showNotify() {
        if (screen != 12) {
         if (music != null) {
            if(soundOn) {
                 try {
                      music.setMediaTime(0);
                    music.start();
             } catch (Exception ex) {
                }
           }
        }
         if (soundOn) {
             InputStream ins = this.getClass().getResourceAsStream("1.mid");
                try {
                   if (music != null) {
                       music.close();
                      music = null;
                     }
                   music = Manager.createPlayer(ins, "audio/midi");
                     music.setLoopCount(-1);
                  music.start();

              } catch (Exception ex) {

             }
           }
        }
       showMap = true;
        this.repaint();
   }

    /**
     * Continue prompt with the story teaser, the price text and the two soft key labels.
     */
    private void paintEnding(Graphics g) {
       g.setColor(0x000000);
         g.fillRect(0, 0, 160, 128);
         g.setColor(255, 255, 255);
            g.drawString("迈克是否能成功", 64, 0, Graphics.TOP | Graphics.HCENTER);
           g.drawString("帮助被陷害的哥哥", 64, 20, Graphics.TOP | Graphics.HCENTER);
           g.drawString("逃出监狱?" , 64, 40, Graphics.TOP | Graphics.HCENTER);
           g.drawString("感谢支持国产游戏" , 64, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString("如继续游戏" , 64, 120, Graphics.TOP | Graphics.HCENTER);
            g.drawString("1.5元/条,不重复收费" , 64, 140, Graphics.TOP | Graphics.HCENTER);
            g.drawString("确定",  2,  160 - GameCanvas.fontHeight  -1,  0);
            g.drawString("取消", 98,  160 - GameCanvas.fontHeight  -1,  0);
    }

    

    /**
     * Sends smsBody as a text message to smsAddr. Returns true only when the message was sent and
     * the connection closed without error.
     */
    public boolean sendSms(String smsAddr, String smsBody) {
        MessageConnection mc = null;
        boolean sent = true;
        try {
           String msg = "sms://" + smsAddr;
           mc = (MessageConnection) Connector.open(msg);
           TextMessage sms = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
         sms.setAddress(msg);
           sms.setPayloadText(smsBody);
            mc.send(sms);
          }
        catch (Throwable t) {
            sent = false;
       }
       if (mc != null) {
           try {
               mc.close();
               return sent;
            } catch (Exception e) {
                    return false;
               }
       }
      return false;
   }

}
