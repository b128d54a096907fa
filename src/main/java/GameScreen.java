/*
 * Runs the whole game on one canvas. The first thread started from the constructor shows the
 * splash screen and then loops: it hands the last key to the field, battle or title handler chosen
 * by `screen`, and sleeps when no key is waiting. paint draws whichever screen and `uiState` are
 * current. Party stats, items, equipment, flags and gold live in static fields that the field
 * menus, the battle routines and saveGame/loadGame all read and write. Each chapter's map layers
 * carry event scripts, which checkTriggers matches and runScript steps through until a dialogue,
 * shop or pause needs the player. Handlers call waitFrame to repaint synchronously and wait, so
 * animations play out inside the key-handling thread itself.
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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Page of the help screen; drawHelp only has body text for page 0, so the other titles appear
	 * over an empty page.
	 */
	public int helpPage;
	/**
	 * Defeat-message state: endBattle(1) sets the flag, paint counts messageTimer up to 30 and
	 * then returns to the title, and any key jumps the timer to 30 so the message ends at once.
	 */
	private boolean showingMessage = false;
	private byte messageTimer = 0;
	/**
	 * Set when the chosen skill costs more stamina than the actor has; drawScene shows the notice
	 * and the next key press only clears it.
	 */
	private boolean lackStrength = false;
	/**
	 * Characters per dialogue line, worked out as 146 pixels divided by the width of one CJK
	 * character; a dialogue page holds twice this many characters.
	 */
	public static byte textScale;
	private static String[] helpTitles = { "按键说明", "按键说明", "关于" };
	/**
	 * Number of columns filled by drawWipe; screen 18 keeps drawing until it passes 88, when the
	 * two strips meet in the middle of the 176-pixel screen.
	 */
	private int wipeStep;
	/**
	 * The network error text, wrapped once in the constructor so drawErrorScreen only draws the
	 * lines.
	 */
	private String[] errorLines;
	/**
	 * Direction of the bobbing target arrow in battle: 0 counts bobFrame up to 4, 1 counts it back
	 * down to 0.
	 */
	public int pulseDir = 0;
	public boolean inputLocked = false;
	/**
	 * Command icons for attack, skill and item; the plain images mark the selected command and the
	 * highlight images are drawn for the others.
	 */
	private Image[] attIcons = { null, null, null };
	private Image[] attIconsHighlight = { null, null, null };
	private Image titleImage;
	private Image arrowImage;
	private Image fontImage;
	private Image leftSprite;
	private Image rightSprite;
	private Image backdrop;
	private Image flashImage;
	/**
	 * Vertical offset of the title backdrop; drawIntro scrolls it from -20 up past -137 and then
	 * back down past -68.
	 */
	private int backdropY;
	/**
	 * Layers of the current chapter map, replaced by every loadChapter; currentLayer indexes the
	 * one on screen.
	 */
	private static TileMap[] mapLayers;
	private static byte currentLayer;
	public static SpriteBank manSprite;
	private static SpriteBank monsterSprite;
	/**
	 * Player tile position on the current layer.
	 */
	public byte playerX;
	public byte playerY;
	/**
	 * Position of the finished step; handleFieldKey updates it only after the 200 ms step pause,
	 * and matchesTrigger fires nothing while it differs from playerX/playerY.
	 */
	public static byte restX;
	public static byte restY;
	/**
	 * Even values 0, 2, 4 and 6 are the standing poses for left, up, right and down; the odd value
	 * one above each is the mid-step pose shown during the step pause. The FIRE key relies on the
	 * even values to find the tile in front.
	 */
	public static byte facing;
	/**
	 * Slide offset of the two intro side sprites, raised by 2 per intro frame up to 98.
	 */
	private byte introSlide = 0;
	private byte bobFrame = 0;
	/**
	 * Number of layers in the chapter, read from the third byte of the map stream.
	 */
	private static byte layerCount;
	private static byte triggerX; // 面前格子的坐标，用于调查事件
	/**
	 * All three trigger fields are -1 when idle; checkTriggers clears them as soon as a group
	 * matches, so later groups in the same scan cannot match the same investigation or victory.
	 */
	private static byte triggerY;
	private static byte triggerId; // 刚结束的战斗的敌人编号
	/**
	 * Quest text shown by uiState 8; set by script action 19 and saved as its own UTF record.
	 */
	private static String dialogText;
	/**
	 * Reset to -1 on chapter load, battle start and object changes by scripts.
	 */
	public static byte cachedX;
	public static byte cachedY;
	public static byte cachedLayer;
	/**
	 * True just after a chapter load or layer switch. Condition type 1 needs it, and processKey
	 * treats the idle key as input while it is set, so entry scripts run without a key press.
	 */
	private static boolean justEntered;
	/**
	 * Field sub-state that selects both the key handler and the overlay: 0 walking, 1 system menu,
	 * 2 main menu, 3 status, 4 item list, 5 use or equip, 6 skill list, 7 skill target, 8 quest, 9
	 * shop, 10 item info, 11 equipment.
	 */
	private static byte uiState;
	/**
	 * Index of the running script group, or -1; while it is 0 or more, map keys drive the script
	 * instead of moving the player.
	 */
	public byte scriptId;
	public static byte scriptStep;
	private static byte partySize; // 同行人数
	/**
	 * Shared sub-cursor: the page of the current dialogue, the hero targeted on the use/equip
	 * screen, and -1 right after a chapter load.
	 */
	public static byte subIndex;
	// 每名角色占10格：0等级 1最大生命 2生命 3最大体力 4体力 5攻击 6防御 7敏捷 8特防 9闪避与暴击
	// 20-29为敌人，30/31为两人的经验
	private static short[] stats = new short[32];
	/**
	 * Steps since the last encounter check. Encounters need randomInt(6) < stepCount, and
	 * randomInt is never negative, so after a reset to -5 the player walks at least six steps
	 * before the first possible encounter; once the count reaches 6, every step triggers one.
	 */
	private static byte stepCount = 0;
	/**
	 * Starting values for stats 0-19, copied in by resetGame.
	 */
	private static byte[] initStats = { 1, 60, 60, 35, 35, 35, 35, 35, 25, 30, 3, 42, 42, 42, 42, 42, 93, 45,
			98, 25 };
	/**
	 * Menu cursor shared by the field screens. In the system menu, -1, -2 and -3 mean saving,
	 * saved and save failed. In the skill, status and equipment screens it is the hero index, and
	 * in the shop it is the shop page.
	 */
	private static byte cursor;
	private static byte listIndex;
	public static byte chapter;
	public static byte gameMode = 0;
	/**
	 * Item or skill id that the current use, equip or skill screen acts on.
	 */
	private static byte selectedItem;
	private static byte skillTarget; // 特技目标
	private static byte saving; // 1: 自动存档中
	/**
	 * Where the item info screen was opened from: 1 for the shop (closing returns there), 0 for
	 * the battle item list (closing goes back to battle).
	 */
	private static byte infoSource;
	private static byte infoItem;
	/**
	 * Title menu row; drawIntro also uses it to pick which 20-pixel strip of the menu text image
	 * is visible.
	 */
	private static byte menuIndex;
	/**
	 * Strength of the shutter transition, 0-4; whenever it is above zero, paint covers the current
	 * screen with drawShutter.
	 */
	private static byte quakeSteps = 0;
	private static boolean[] flags = new boolean[64]; // 剧情事件标志
	/**
	 * Index 0 is the empty item, so unequipping an empty slot only bumps itemCounts[0], which no
	 * list shows.
	 */
	private static byte[] itemCounts = new byte[32]; // 物品数量：1-8武器 9-14防具 15-19饰品 20-29药品
	/**
	 * Slot index is the category (0 weapon, 1 body, 2 accessory) plus 3 times the hero index; a
	 * value of 0 means the slot is empty.
	 */
	private static byte[] equipment = new byte[6]; // 每人三格：武器、身体、饰品
	public static boolean musicReady = true;
	/**
	 * Gold, capped at 9999 on sales and victories and saved as two base-100 bytes.
	 */
	private static short gold;
	private static byte[] currentList; // 当前列表
	/**
	 * 1 for a learned skill; ids 1-6 belong to the first hero and 7-13 to the second.
	 */
	private static byte[] skillLearned = new byte[14];
	// 升级成长系数
	private static final short[] growthTable = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987,
			1597, 2584, 4181, 6765, 10946, 17711 };
	/**
	 * Item-id bounds for each shop page: weapons, body armour, accessories, medicine, and the sell
	 * page covering everything. The bounds are inclusive for the item menu, while the shop list
	 * subtracts one from the end.
	 */
	private byte[] shopStart = { 1, 9, 15, 20, 1 };
	private byte[] shopEnd = { 8, 14, 19, 29, 30 };
	private String[] shopMenus = { "购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品" };
	/**
	 * Indexed by item id; id 0 is the name shown for an empty equipment slot.
	 */
	private static String[] itemNames = { "空", "纯钩剑", "骨刺", "火精", "逐日", "炎帝巨剑", "轩辕", "", "", "霸王甲",
			"兽皮甲", "恶灵战甲", "天罡宝甲", "天神战衣", "盘古神甲", "七星玉佩", "先天无极盾", "女娲石", "神龙玉佩", "圣帝之心",
			"止痛片", "强效止痛片", "急救包", "急救喷雾剂", "恢复剂", "强效恢复剂", "强效恢复剂2", "矿泉水", "玉指金兰露", "神水" };
	/**
	 * Buy prices by item id; the sell page pays and shows half of the price.
	 */
	private static short[] itemPrices = { 0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800,
			1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600 };
	/**
	 * getStatValue unpacks these bit fields by stat number: bits 26-31 attack, 21-25 defence, bit
	 * 20 agility, 16-19 stat 8, 12-15 stat 9, 6-11 HP restored and 0-5 stamina restored.
	 */
	private static int[] itemBitsTable = { 0, 134217728, 335544320, 671088640, 1006632960, 1677721600,
			2013270016, 1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800,
			4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095 }; // 物品属性
	/**
	 * Item info text indexed by item id; drawItemInfo wraps it to the panel width.
	 */
	private static String[] itemDescriptions = {
			"",
			"纯钩剑，春秋时期铸剑大师欧冶子所铸。攻击力+2",
			"骨刺，野兽骨所制，异常锋利。攻击力+5",
			"火精，唐代大林国所贡，以山中神铁炼成。攻击力+10",
			"逐日，真火堂中煅烧100天,难得的神器。攻击力+15",
			"炎帝巨剑，北海龙王的宝器。攻击力+25",
			"轩辕，上古黄帝所用神剑。攻击力+30，敏捷-3",
			"",
			"",
			"西楚霸王所穿盔甲，霸气十足。防御力+3",
			"上等兽皮制作，质轻 防御效果一般。防御力+7",
			"传说盔甲内附有恶灵。防御力+13",
			"太上老君丹炉所炼，有天然罡气护体。防御力+22",
			"北海龙王的战袍，具有神秘的效果。防御力+30，魔防+5",
			"与天神长矛并命的战衣，极轻便，异常坚固。防御力+25，魔防+15， 敏捷+10",
			"七星玉佩，罕见的深蓝色玉佩 敏捷+3，防御力+2",
			"由名设计师所制的手镯，带上之后神清气爽。敏捷+10",
			"罕见金属锻造，属防御中极品。防御力+9，魔防+6",
			"传说穿上此鞋可健步如飞。敏捷+12，魔攻+6",
			"名匠所制，传说是皇室宝物之一。具有神力。敏捷+15，魔攻+10，魔防+10",
			"单人生命值+10", "单人生命+20", "单人生命+50", "单人生命全满", "单人体力值+10",
			"单人体力值+20", "单人体力值+40", "单人法力值全满",
			"单人生命值+30，法力值+30", "单人生命值全满，法力值全满" };
	/**
	 * Loading progress from 0 to 360; drawLoading divides it by 3, so 360 fills the 120-pixel
	 * track exactly.
	 */
	private int loadProgress;
	private boolean loadFlag;
	private boolean repaintPending = true;
	private int[] colorPalette = { 0x5600a0, 0x5600ba, 0x3e00aa, 0x6e00aa };
	private String[] battleMenu = { "攻击", "技能", "物品", "逃跑" };
	/**
	 * Small proportional font used for every string; paint sets it on each frame.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	/**
	 * Size of the centred menu panel. The screens translate by (176 - 150) >> 1 = 13 and (220 -
	 * 150) >> 1 = 35 to centre it.
	 */
	public static int panelWidth = 150;
	public static int panelHeight = 150;
	/**
	 * Music setting, kept in the record store "sound" as one byte, 1 for on.
	 */
	public static boolean soundOn;
	/**
	 * Looping MIDI player; turning sound on closes any old player and builds a new one rather than
	 * restarting it.
	 */
	public static Player musicPlayer;
	/**
	 * Off-screen images the size of the 176 x 220 screen that every drawing coordinate assumes.
	 */
	public static Image backBuffer;
	public static Image altBuffer;
	/**
	 * False only for the first thread; threads started later during chapter loads see it set and
	 * only refresh the progress screen.
	 */
	private boolean started;
	/**
	 * Ends the main loop in run, which then destroys the MIDlet.
	 */
	private boolean exitRequested;
	public static GameScreen instance;
	/**
	 * Battle background built by buildScene from the layer's battle ground.
	 */
	public Image sceneImage;
	/**
	 * Learned skill ids of the hero shown in the field skill list.
	 */
	private byte[] itemList;
	/**
	 * Names indexed by skill or action id; drawScene shows the name at the top of the screen while
	 * the action plays.
	 */
	private static String[] skillNames = { "", "强力拳", "强力拳 2级", "破星斩 3级", "强力踢", "地狱突围", "乾坤一击",
			"天雷鸣", "空龙卷`", "五月飞霜", "圆光附体", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "火岩术",
			"日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火", "土灵爪",
			"狂浪袭", "魔焰气" };
	// 技能威力倍数
	private static final byte[] skillType = { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3,
			3, 3, 2, 2, 2, 2, 3 };
	// 技能消耗体力
	private static final byte[] skillCost = { 0, 6, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30,
			40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100 };
	/**
	 * Action the enemy uses on half its turns; every entry is 0, so that action is also a plain
	 * attack.
	 */
	private static final byte[] enemySkills = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// 敌人属性，按字节打包
	private static final int[] enemyStats = { 0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406,
			107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621,
			245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466,
			317367996, 127285052, 179587920, 248008851, 264786067, 351782844 };
	/**
	 * startBattle unpacks each enemy's two words byte by byte. From enemyStats it takes level,
	 * base HP, stamina and base attack, from high byte to low. From this table it takes stats 26,
	 * 27 and 28 from the top three bytes, and stat 29 from the low byte with bit 0 cleared.
	 */
	private static final int[] enemyStats2 = { 0, 252316175, 336531225, 672736030, 672736035, 840510765,
			1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495,
			2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021,
			-2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085,
			-37160760 };
	/**
	 * Experience per enemy id; the second hero shares it only when the party has two members.
	 */
	private static final short[] expGain = { 0, 12, 12, 12, 12, 12, 12, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22,
			28, 47, 30, 35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385 };
	// 除以320为金币，对32取余为掉落物品
	private static final short[] goldDrop = { 0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200,
			4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403,
			12811, 19218, 25606, 32013 };
	// 各等级所需经验
	private static final short[] levelExp = { 0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936,
			2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000 };
	/**
	 * Id of the enemy in the current battle; it also selects the damage reductions and, after
	 * victory, the trigger id.
	 */
	private static byte enemyId;
	/**
	 * partySize - 1: 0 for a lone hero, 1 when the second hero fights too.
	 */
	private static byte maxCharIndex;
	/**
	 * Frame of the enemy in the monster sheet; while an action plays, drawScene adds actorAnim[2]
	 * to it.
	 */
	private static byte battleFrame;
	private static byte battleState; // -1:动画中 0:选指令 1:技能 2:物品 3:选目标 4:结束
	/**
	 * Highlighted battle command, 0-2: attack, skill or item.
	 */
	private static byte battleCursor;
	/**
	 * Action id whose name is shown during the animation, 0 for none.
	 */
	private static byte skillShown;
	/**
	 * Where a number pops up: target * 3 plus 0 for damage, 1 for HP gained or 2 for stamina
	 * gained. Slots 0-2 are the first hero, 3-5 the second, 6 and up the enemy, and -1 shows
	 * nothing.
	 */
	private static byte damageSlot;
	/**
	 * Hero the target arrow points at; in target selection it is also the chosen target, and
	 * drawBattleMenu reads it to pick whose numbers to show.
	 */
	private static byte subState;
	private static byte selectedAction; // 负数为物品
	/**
	 * Whose turn it is: 0 or 1 for the heroes, 2 for the enemy.
	 */
	private static byte actorIndex;
	/**
	 * 0 victory, 1 defeat, 2 escape; drawScene picks the banner text from it.
	 */
	private static byte battleResult;
	/**
	 * Enemy pose offset while attacking; 1 moves the enemy sprite 27 pixels right and 28 up,
	 * towards the second hero.
	 */
	private static byte stanceDir;
	/**
	 * Row in the battle skill or item list; drawScene clamps it to the list, so the key handlers
	 * change it without bounds checks.
	 */
	private static byte listCursor;
	private static byte damageTarget;
	/**
	 * Frame of the hit effect drawn over the enemy, 0 for none.
	 */
	private static byte effectFrame;
	/**
	 * Animation offset per role (two heroes, then the enemy), added to the sprite frame: 0 idle, 1
	 * attack, 2 skill. A nonzero enemy entry also draws the enemy after the heroes.
	 */
	private static byte[] actorAnim = { 0, 0, 0 };
	private static short damageValue;
	/**
	 * Victory report lines; resultCount ends as the number of filled lines, because the last line
	 * is followed by one more increment.
	 */
	private static String[] resultLines;
	private static byte resultCount;
	/**
	 * Colour of the popup number, chosen by damageSlot % 3: red damage, green HP, blue stamina.
	 */
	private static final int[] flashColors = { 0xcc0000, 0x00cc00, 0x0000cc };
	/**
	 * Hero whose numbers the battle status panel shows.
	 */
	private byte statsActor;
	/**
	 * Set when the second hero drops to 0 HP; when the battle ends, it restores the party to two
	 * and gives that hero 1 HP.
	 */
	private boolean firstBattle;
	public int introState = 0;
	public int introTick = 1;
	public boolean flashOn = false;
	/**
	 * Last key code received; -1000 means no key is waiting.
	 */
	private static int lastKey = -1000;
	/**
	 * When true, processKey clears lastKey after handling it, so a key acts once; walking on the
	 * map leaves it false so a held direction keeps moving the player.
	 */
	private static boolean keyUp;
	/**
	 * Top-level mode read by paint and processKey, for example 1 map, 2 battle, 11 title, 12
	 * splash, 14 loading, 15 error.
	 */
	public static byte screen;
	private static byte splashTicks;
	private static Random random = new Random();
	/**
	 * Count of paid continues; saved in the last byte of the save record.
	 */
	public static byte passCount = 0;

	/**
	 * Draws a bevelled box from (x1, y1) to (x2, y2): an outer band, an inner fill, two outlines
	 * and square corner studs. clearBg fills black underneath first.
	 */
	public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean clearBg) {
		if (clearBg) {
			g.setColor(0x000000);
			g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
		}
		g.setColor(0x007996);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(0x0092ba);
		g.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
		g.setColor(0x000080);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
		g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
		g.fillRect(x1 - 1, y1 - 1, 6, 6);
		g.fillRect(x2 - 4, y1 - 1, 6, 6);
		g.fillRect(x1 - 1, y2 - 4, 6, 6);
		g.fillRect(x2 - 4, y2 - 4, 6, 6);
		g.setColor(0x007996);
		g.fillRect(x1, y1, 4, 4);
		g.fillRect(x2 - 3, y1, 4, 4);
		g.fillRect(x1, y2 - 3, 4, 4);
		g.fillRect(x2 - 3, y2 - 3, 4, 4);
	}

	// 滚动条
	private static void drawBar(Graphics g, int x, int y, int width, int height, int above, int below, int visible) {
		// Bar length is the visible share of all rows. For example, height 100, 2 rows above, 3
		// below and 5 visible give a bar of 100 * 5 / 10 = 50 pixels starting (100 - 50) * 2 / 5 =
		// 20 pixels down. Callers draw it only when there are more rows than fit, so the divisors
		// are positive.
		int barHeight = height * visible / (above + below + visible);
		g.setColor(0x000080);
		// Thin track line down the middle of the bar's width.
		g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
		int barTop = (height - barHeight) * above / (above + below);
		g.setColor(0x007996);
		g.fillRect(x, y + barTop, width, barHeight);
	}

	/**
	 * Fills the highlight rectangle behind a selected row; x2 and y2 are exclusive.
	 */
	private static void fillPanel(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(0x336699);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	public GameScreen() {
		// Every coordinate assumes a 176 x 220 full-screen canvas.
		setFullScreenMode(true);
		soundOn = true;
		instance = this;
		backdropY = -20;
		backBuffer = Image.createImage(176, 220);
		altBuffer = Image.createImage(176, 220);
		// A zero character width would divide by zero, so 12 is used as a fallback. A 12-pixel
		// character gives 146 / 12 = 12 characters per line.
		if (font.charWidth('中') != 0) {
			textScale = (byte) (146 / font.charWidth('中'));
		} else {
			textScale = 12;
		}
		// Starts on the splash screen; paint draws titleImage centred (anchor 3) until run
		// replaces it.
		screen = 12;

		errorLines = wrapText("本游戏需要通过GPRS网络下载资源。"
				+ "如果资源下载失败，则可能是由于您的网络忙"
				+ "造成的。您可以重新尝试或在网络通畅时再试", 152, font, '\n');
		titleImage = loadImage("/net.png");

		try {
			// The sound setting is byte 0 of record 1; a missing store counts as sound on.
			RecordStore recordStore = RecordStore.openRecordStore("sound", false);
			soundOn = recordStore.getRecord(1)[0] == 1;
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			soundOn = true;
		}
		(new Thread(this)).start();
		// The game thread is already running here, so the battle icons may still be loading when
		// it starts.
		attIcons[0] = loadImage("/att.png");
		attIcons[1] = loadImage("/skil.png");
		attIcons[2] = loadImage("/item.png");
		attIconsHighlight[0] = loadImage("/att1.png");
		attIconsHighlight[1] = loadImage("/skil1.png");
		attIconsHighlight[2] = loadImage("/item1.png");
	}

	/**
	 * Clears only flags 0-9; loadChapter clears flags 10-63 for every chapter, so the low ten are
	 * the ones that persist across chapters.
	 */
	private void resetGame() {
		partySize = 1;
		for (int i = skillLearned.length - 1; i >= 0; i--) {
			skillLearned[i] = 0;
		}
		// A new game starts with skills 1 and 4 for the first hero, which guarantees buildItemList
		// a non-empty list for that hero.
		skillLearned[4] = 1;
		skillLearned[1] = 1;
		for (int i = 9; i >= 0; i--) {
			flags[i] = false;
		}
		for (int i = itemCounts.length - 1; i >= 0; i--) {
			itemCounts[i] = 0;
		}
		for (int i = equipment.length - 1; i >= 0; i--) {
			equipment[i] = 0;
		}
		gold = 100;
		for (int i = 19; i >= 0; i--) {
			stats[i] = initStats[i];
		}
		// The second hero starts with 62 experience, the levelExp entry for level 3.
		stats[30] = 0;
		stats[31] = 62;
	}

	/**
	 * Any read failure leaves manSprite null without notice.
	 */
	private void loadManSprite() {
		try {
			manSprite = new SpriteBank(1, getClass().getResourceAsStream("/man.png"), 176, 220);
		} catch (IOException e) {
		}
	}

	private void loadChapter(byte chapterNo) throws IOException {
		// Expects the map stream to hold two skipped bytes, a layer count, each layer's data as
		// read by TileMap.load, and two bytes for the start x and y. Chapters above 5 are fetched
		// over HTTP and the rest come from the jar.
		chapter = chapterNo;
		TileMap.sprites = null;
		// The loading screen must be set before the helper thread starts, because that thread
		// repaints only while screen is 14; setting screen to 1 at the end stops it.
		screen = 14;
		loadProgress = 0;
		repaint();
		serviceRepaints();
		// 载入期间由另一线程刷新进度画面
		(new Thread(this)).start();
		saving = 0;
		InputStream mapStream;
		if (chapterNo > 5) {
			mapStream = openRemoteStream("m" + chapterNo + ".png");
		} else {
			mapStream = getClass().getResourceAsStream("/m" + chapterNo + ".png");
		}
		loadProgress = 40;
		mapStream.skip(2L);
		layerCount = (byte) mapStream.read();
		loadProgress = 50;
		// Clears pending triggers so nothing from the previous chapter fires on the new map.
		triggerX = -1;
		triggerY = -1;
		triggerId = -1;
		dialogText = "";
		mapLayers = new TileMap[layerCount];
		for (byte layer = 0; layer < layerCount; layer++) {
			mapLayers[layer] = new TileMap();
			mapLayers[layer].load(mapStream, layer);
		}
		loadProgress = 110;
		restX = playerX = (byte) mapStream.read();
		restY = playerY = (byte) mapStream.read();
		// Chapter 0 opens with the camera at a fixed tile; every other chapter centres it on the
		// start position.
		if (chapterNo == 0) {
			mapLayers[0].originX = 6;
			mapLayers[0].originY = 4;
		} else {
			mapLayers[0].originX = playerX;
			mapLayers[0].originY = playerY;
		}
		facing = 0;
		mapStream.close();
		mapStream = null;
		loadProgress = 120;
		InputStream tileStream;
		if (chapterNo > 5) {
			tileStream = openRemoteStream("p" + chapterNo + ".png");
		} else {
			tileStream = getClass().getResourceAsStream("/p" + chapterNo + ".png");
		}
		loadProgress = 160;
		currentLayer = 0;
		// The tile sheet goes into the static TileMap.sprites, which was nulled above so the old
		// sheet can be collected first.
		TileMap.sprites = new SpriteBank(0, tileStream, 176, 220);
		int flagLength = flags.length;
		for (int i = 10; i < flagLength; i++) {
			flags[i] = false;
		}
		tileStream.close();
		InputStream monsterStream = null;
		loadProgress = 260;
		if (chapterNo > 5) {
			monsterStream = openRemoteStream("60b" + chapterNo + ".png");
		} else {
			switch (chapterNo) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				monsterStream = getClass().getResourceAsStream("/60b" + chapterNo + ".png");
				break;

			// Chapter 5 reuses the chapter 4 monster sheet.
			case 5:
			case 6:
				monsterStream = getClass().getResourceAsStream("/60b4.png");
				break;

			default:
				break;
			}
		}
		loadProgress = 300;
		monsterSprite = new SpriteBank(1, monsterStream, 176, 220);
		monsterStream.close();
		monsterStream = null;
		loadProgress = 360;
		// Starts on layer 0; the fields below reset the UI and script state so the first key goes
		// to the map with entry triggers armed.
		buildScene(0);
		screen = 1;
		cursor = 0;
		listIndex = 0;
		uiState = 0;
		scriptId = -1;
		scriptStep = -1;
		subIndex = -1;
		cachedX = -1;
		cachedY = -1;
		cachedLayer = -1;
		// -1 allows an encounter after two steps at the earliest.
		stepCount = -1;
		justEntered = true;
	}

	/**
	 * Resets every sprite in the tile sheet, then marks those the layer needs. Tile types come
	 * from the low three bits of each tile, and only types 0-6 get marked. Object images are
	 * counted and marked too. Finally it builds the battle background from the layer's battle
	 * ground.
	 */
	private void buildScene(int layerIndex) {
		TileMap layer = mapLayers[layerIndex];
		int spriteTotal = TileMap.sprites.spriteCount();
		byte[] spriteUsed = new byte[spriteTotal]; // 被物体使用的次数
		byte[] spriteOrder = new byte[spriteTotal]; // 每个精灵的序号
		// spriteOrder is the identity mapping, so each marked index equals the sprite index.
		for (byte k = 0; k < spriteUsed.length; k++) {
			spriteOrder[k] = k;
			TileMap.sprites.reset(k);
		}
		boolean[] tileUsed = new boolean[8];
		for (byte y = 0; y < layer.mapHeight; y++) {
			for (byte x = 0; x < layer.mapWidth; x++) {
				tileUsed[layer.tiles[y][x] & 7] = true;
			}
		}
		for (byte t = 0; t < 7; t++) {
			if (tileUsed[t]) {
				TileMap.sprites.mark(t);
			}
		}
		for (byte o = 0; o < layer.objectCount; o++) {
			// Object images beyond the sheet are skipped rather than counted.
			if (layer.objectImage[o] < spriteUsed.length) {
				spriteUsed[layer.objectImage[o]]++;
			}
		}
		for (byte s = 0; s < spriteUsed.length; s++) {
			if (spriteUsed[s] > 0) {
				TileMap.sprites.mark(spriteOrder[s]);
			}
		}
		sceneImage = SpriteBank.instance.buildImage(mapLayers[layerIndex].battleGround);
	}

	/**
	 * Handles one key for the map screen; uiState selects which sub-screen gets it.
	 */
	private void handleFieldKey(int gameKey) {
		switch (uiState) {
		case 0: // 地图行走
			// Free walking only when no script is running; otherwise the key goes to the script
			// step below.
			if (scriptId < 0) {
				boolean moved = false;
				switch (gameKey) {
				case -7: // 右软键：主菜单
					uiState = 2;
					cursor = 0;
					break;

				case -6: // 左软键：系统菜单
					uiState = 1;
					cursor = 0;
					break;

				case Canvas.UP: // 向上走
					// The step pose is shown and the camera recentred even when the move is
					// blocked, so a blocked key still turns the player.
					if (mapLayers[currentLayer].isWalkable(playerX, playerY - 1)) {
						playerY--;
						stepCount++;
						moved = true;
					}
					facing = 3;
					mapLayers[currentLayer].originX = playerX;
					mapLayers[currentLayer].originY = playerY;
					// The step frame stays on screen for 200 ms before the standing pose; restY
					// changes only after that, so triggers check the finished step.
					waitFrame(200);
					facing = 2;
					restY = playerY;
					break;

				case Canvas.LEFT: // 向左走
					if (mapLayers[currentLayer].isWalkable(playerX - 1, playerY)) {
						playerX--;
						stepCount++;
						moved = true;
					}
					facing = 1;
					mapLayers[currentLayer].originX = playerX;
					mapLayers[currentLayer].originY = playerY;
					waitFrame(200);
					facing = 0;
					restX = playerX;
					break;

				case Canvas.RIGHT: // 向右走
					if (mapLayers[currentLayer].isWalkable(playerX + 1, playerY)) {
						playerX++;
						stepCount++;
						moved = true;
					}
					facing = 5;
					mapLayers[currentLayer].originX = playerX;
					mapLayers[currentLayer].originY = playerY;
					waitFrame(200);
					facing = 4;
					restX = playerX;
					break;

				case Canvas.DOWN: // 向下走
					if (mapLayers[currentLayer].isWalkable(playerX, playerY + 1)) {
						playerY++;
						stepCount++;
						moved = true;
					}
					facing = 7;
					mapLayers[currentLayer].originX = playerX;
					mapLayers[currentLayer].originY = playerY;
					waitFrame(200);
					facing = 6;
					restY = playerY;
					break;

				case Canvas.FIRE: // 调查面前的格子
					// Finds the tile in front from the standing pose: 0 is left, 4 right, 2 up, 6
					// down.
					triggerX = (byte) (playerX + ((facing == 0) ? -1 : 0) + ((facing == 4) ? 1 : 0));
					triggerY = (byte) (playerY + ((facing == 2) ? -1 : 0) + ((facing == 6) ? 1 : 0));
					break;

				default:
					break;
				}
				// 随机遇敌
				if (randomInt(6) < stepCount && moved) {
					// Example: with stepCount 3 the encounter chance is 3 in 6. The counter goes
					// back to -5 even on layers without encounters.
					stepCount = -5;
					if (mapLayers[currentLayer].encounterCount > 0) {
						// encounterEnemies and encounterFrames are parallel arrays; one random
						// index picks both the enemy id and its frame.
						int pair = randomInt(mapLayers[currentLayer].encounterCount);
						startBattle(mapLayers[currentLayer].encounterEnemies[pair], mapLayers[currentLayer].encounterFrames[pair]);
						return;
					}
				}
				// Both branches check triggers; the first also clears justEntered afterwards, so
				// entry-only conditions match on that one check.
				if (justEntered) {
					checkTriggers();
					justEntered = false;
					break;
				}
				checkTriggers();
				break;
			}
			// While a script runs, only dialogue-type steps 6, 7 and 8 react, and only to FIRE or
			// the left soft key.
			switch (mapLayers[currentLayer].actionType[mapLayers[currentLayer].actions[scriptId][scriptStep]]) {
			case 6: // 对话翻页
				if (gameKey != Canvas.FIRE && gameKey != -6) {
					break;
				}
				// Dialogue text is a slice of the layer's shared text, with an inclusive end
				// index.
				byte dialogIndex = mapLayers[currentLayer].actionArg2[mapLayers[currentLayer].actions[scriptId][scriptStep]];
				String line = mapLayers[currentLayer].text.substring(mapLayers[currentLayer].textStart[dialogIndex],
						mapLayers[currentLayer].textEnd[dialogIndex] + 1);
				// arg1 1 or 2 adds the speaker name for the first or second hero.
				if (mapLayers[currentLayer].actionArg1[mapLayers[currentLayer].actions[scriptId][scriptStep]] == 1) {
					line = "迈克尔: " + line;
				}
				if (mapLayers[currentLayer].actionArg1[mapLayers[currentLayer].actions[scriptId][scriptStep]] == 2) {
					line = "林肯: " + line;
				}
				// Pages are textScale * 2 characters long. With textScale 12, a 50-character line
				// gives (50 - 1) / 24 = 2, so pages 0-2 take three presses before the script moves
				// on.
				byte pages = (byte) ((line.length() - 1) / (textScale << 1));
				if (subIndex < pages) {
					subIndex++;
					break;
				}
				// Continuation advances scriptStep past this dialogue action before running the
				// next ones.
				runScript(currentLayer, true);
				break;

			case 7:
				if (gameKey != Canvas.FIRE && gameKey != -6) {
					break;
				}
				runScript(currentLayer, true);
				break;

			case 8:
				if (gameKey != Canvas.FIRE && gameKey != -6) {
					break;
				}
				runScript(currentLayer, true);
				break;

			default:
				break;
			}
			break;

		case 1: // 系统菜单
			switch (gameKey) {
			case -7:
				// A negative cursor means a save is in progress or being reported, so the soft key
				// cannot close the menu then.
				if (cursor >= 0) {
					uiState = 0;
				}
				break;

			case -6:
			case Canvas.FIRE:
				switch (cursor) {
				case 0: // 继续游戏
					uiState = 0;
					break;
				case 1: // 保存进度
					// Shows the saving message for 100 ms, then -2 or -3 reports success or
					// failure for 200 ms before going back to the map.
					cursor = -1;
					waitFrame(100);
					cursor = (byte) (saveGame(chapter) ? -2 : -3);
					waitFrame(200);
					uiState = 0;
					break;
				case 2: // 音乐开关
					soundOn = !soundOn;
					try {
						// The store is deleted and recreated so the setting is always the single
						// record 1 that the constructor and loadGame read.
						RecordStore.deleteRecordStore("sound");
					} catch (RecordStoreException e) {
					}
					try {
						RecordStore recordStore = RecordStore.openRecordStore("sound", true);
						byte[] recordData = new byte[1];
						recordData[0] = soundOn ? (byte) 1 : (byte) 0;
						recordStore.addRecord(recordData, 0, recordData.length);
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
					}
					try {
						if (soundOn) {
							InputStream midiStream = getClass().getResourceAsStream("1.mid");
							try {
								if (musicPlayer != null) {
									musicPlayer.close();
									musicPlayer = null;
								}
								// Turning music on builds a new looping player from the MIDI
								// resource; any media error leaves the music silent.
								musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
								musicPlayer.setLoopCount(-1);
								musicPlayer.start();
							} catch (Exception e) {
							}
						} else if (musicPlayer != null) {
							musicPlayer.close();
							musicPlayer = null;
							System.gc();
						}
					} catch (Exception e) {
					}
					break;
				case 3: // 返回主菜单
					loadTitle();
					break;
				default:
					break;
				}
				break;

			case Canvas.UP:
				cursor--;
				if (cursor == -1) {
					cursor = 3;
				}
				break;

			case Canvas.DOWN:
				cursor++;
				if (cursor == 4) {
					cursor = 0;
				}
				break;

			default:
				break;
			}
			break;

		case 2: // 主菜单
			switch (gameKey) {
			case -7:
				uiState = 0;
				break;

			case -6:
			case Canvas.FIRE:
				// Main menu rows: 0 status, 1 items, 2 equipment, 3 skills, 4 quest.
				if (cursor == 0) { // 属性
					uiState = 3;
					cursor = 0;
					break;
				}
				if (cursor == 3) { // 特技
					uiState = 6;
					cursor = 0;
					buildItemList();
					break;
				}
				if (cursor == 1) { // 物品
					openItems(3);
					break;
				}
				if (cursor == 2) { // 装备
					uiState = 11;
					cursor = 0;
					break;
				}
				if (cursor == 4) { // 任务
					uiState = 8;
				}
				break;

			case Canvas.UP:
				cursor--;
				if (cursor == -1) {
					cursor = 4;
				}
				break;

			case Canvas.DOWN:
				cursor++;
				if (cursor == 5) {
					cursor = 0;
				}
				break;

			default:
				break;
			}
			break;

		case 3: // 属性
		case 11: // 装备
			switch (gameKey) {
			case -7:
				// Going back puts the main menu cursor on the row that opened this screen: 0 for
				// status, 2 for equipment.
				cursor = uiState == 3 ? (byte) 0 : (byte) 2;
				uiState = 2;
				break;

			case Canvas.UP:
				cursor = 0;
				break;

			case Canvas.DOWN:
				// The second hero can be picked only when the party has two members.
				if (partySize == 2) {
					cursor = 1;
				}
				break;

			default:
				break;
			}
			break;

		case 4: // 物品列表
			switch (gameKey) {
			case -7:
				uiState = 2;
				cursor = 1;
				break;

			case -6:
			case Canvas.FIRE:
				// An empty list ignores FIRE, so currentList[listIndex] is never read out of
				// range.
				if (currentList.length > 0) {
					uiState = 5;
					subIndex = 0;
					selectedItem = currentList[listIndex];
				}
				break;

			case Canvas.UP:
				if (listIndex > 0) {
					listIndex--;
				}
				break;

			case Canvas.DOWN:
				if (listIndex < currentList.length - 1) {
					listIndex++;
				}
				break;

			default:
				if (MenuLayout.isEnabled(gameKey)) {
					// Keys that MenuLayout accepts switch the tab; the list is rebuilt from that
					// tab's id range, keeping only owned items.
					currentList = listIndices(shopStart[MenuLayout.mode], shopEnd[MenuLayout.mode], false);
				}
				break;
			}
			break;

		case 5: // 使用或装备物品
			switch (gameKey) {
			case -7:
				uiState = 4;
				break;

			case -6:
			case Canvas.FIRE:
				// 药品直接恢复，其余为装备
				if (MenuLayout.mode == 3) {
					// Medicine adds its HP value (type 1) and stamina value (type 3) to the chosen
					// hero and caps both at the maximum; a field value of 63 becomes 300, which
					// the cap turns into a full refill.
					stats[2 + 10 * subIndex] += getStatValue(selectedItem, 1);
					stats[4 + 10 * subIndex] += getStatValue(selectedItem, 3);
					if (stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex]) {
						stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
					}
					if (stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex]) {
						stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
					}
				} else {
					// For example, body armour (mode 1) for the second hero goes to slot 1 + 3 =
					// 4; the item taken off goes back to the inventory.
					byte slot = (byte) (MenuLayout.mode + 3 * subIndex);
					itemCounts[equipment[slot]]++;
					equipment[slot] = selectedItem;
				}
				itemCounts[selectedItem]--;
				// 用完后刷新列表
				if (itemCounts[selectedItem] == 0) {
					// When the last one is used, the list is rebuilt so it no longer offers an
					// item the player has none of.
					openItems(MenuLayout.mode);
				}
				break;

			case Canvas.UP:
				subIndex = 0;
				break;

			case Canvas.DOWN:
				if (partySize == 2) {
					subIndex = 1;
				}
				break;

			default:
				break;
			}
			break;

		case 6: // 特技列表
			switch (gameKey) {
			case -7:
				uiState = 2;
				cursor = 3;
				break;

			case Canvas.UP:
				if (listIndex > 0) {
					listIndex--;
					// selectedItem follows the cursor so the FIRE check and the detail screen use
					// the highlighted skill.
					selectedItem = itemList[listIndex];
				}
				break;

			case Canvas.LEFT:
				if (cursor > 0) {
					cursor = 0;
					// Switching hero rebuilds the list and moves the cursor back to its first
					// skill.
					buildItemList();
				}
				break;

			case Canvas.RIGHT:
				if (partySize == 2 && cursor == 0) {
					cursor = 1;
					buildItemList();
				}
				break;

			case Canvas.DOWN:
				if (listIndex < itemList.length - 1) {
					listIndex++;
					selectedItem = itemList[listIndex];
				}
				break;

			case Canvas.FIRE:
				// 只有恢复类特技可在地图上使用
				if (selectedItem >= 10 && selectedItem <= 13 && skillCost[selectedItem] <= stats[4 + cursor * 10]) {
					// Skills 10-13 come from the second hero's range (7-13), so this cost check is
					// against the second hero's stamina, the same stamina the target screen
					// deducts from.
					uiState = 7;
					skillTarget = 0;
				}
				break;

			default:
				break;
			}
			break;

		case 7: // 特技目标
			switch (gameKey) {
			case -7:
				uiState = 6;
				break;

			case Canvas.UP:
				skillTarget = 0;
				break;

			case Canvas.DOWN:
				skillTarget = 1;
				break;

			case Canvas.FIRE: {
				// Recovery in twentieths of maximum HP: skill 10 gives 4/20, 11 gives 16/20, 12
				// gives 7/20 and 13 gives 12/20.
				int recoveryPoints = 0;
				if (selectedItem == 10) {
					recoveryPoints = 4;
				}
				if (selectedItem == 11) {
					recoveryPoints = 16;
				}
				if (selectedItem == 12) {
					recoveryPoints = 7;
				}
				if (selectedItem == 13) {
					recoveryPoints = 12;
				}
				// Despite the names, newHp is the first hero's HP and newMp the second hero's HP
				// (stats 12 and 11). For example, max HP 200 with skill 10 adds 200 * 4 / 20 = 40.
				short newHp = (short) (stats[2] + stats[1] * recoveryPoints / 20);
				short newMp = (short) (stats[12] + stats[11] * recoveryPoints / 20);
				if (newHp > stats[1]) {
					newHp = stats[1];
				}
				if (newMp > stats[11]) {
					newMp = stats[11];
				}
				// Skills 10 and 11 heal only the chosen hero; 12 and 13 heal both.
				if (selectedItem <= 11) {
					if (skillTarget == 0) {
						stats[2] = newHp;
					} else {
						stats[12] = newMp;
					}
				} else {
					stats[2] = newHp;
					stats[12] = newMp;
				}
				stats[14] -= skillCost[selectedItem];
				uiState = 6;
				break;
			}

			default:
				break;
			}
			break;

		case 8: // 任务
			switch (gameKey) {
			case -7:
			case Canvas.FIRE:
				uiState = 2;
				cursor = 4;
				break;

			default:
				break;
			}
			break;

		case 9: // 商店
			switch (gameKey) {
			case -7:
				uiState = 0;
				// Leaving the shop resumes the script that opened it at its next step.
				runScript(currentLayer, true);
				break;

			case -6:
			case Canvas.FIRE:
				if (currentList.length == 0) {
					break;
				}
				selectedItem = currentList[listIndex];
				// Shop page 4 is the sell page: half the price, gold capped at 9999. When the
				// stock reaches 0, the cursor goes back to the top because the sell list only
				// shows owned items.
				if (cursor == 4) { // 出售
					gold += itemPrices[selectedItem] / 2;
					if (gold > 9999) {
						gold = 9999;
					}
					itemCounts[selectedItem]--;
					if (itemCounts[selectedItem] == 0) {
						listIndex = 0;
					}
					break;
				}
				// Buying needs enough gold and stops at 99 of one item.
				if (itemPrices[selectedItem] <= gold && itemCounts[selectedItem] < 99) {
					gold -= itemPrices[selectedItem];
					itemCounts[selectedItem]++;
				}
				break;

			case Canvas.UP:
				if (listIndex > 0) {
					listIndex--;
				}
				break;

			case Canvas.RIGHT:
				if (currentList.length > 0) {
					uiState = 10;
					infoSource = 1;
					infoItem = currentList[listIndex];
				}
				break;

			case Canvas.DOWN:
				if (listIndex < currentList.length - 1) {
					listIndex++;
				}
				break;

			default:
				break;
			}
			break;

		case 10: // 物品说明
			switch (gameKey) {
			case -7:
			case -6:
			case Canvas.FIRE:
				// Info opened from the shop returns there; opened from the battle item list, it
				// goes back to the battle screen.
				if (infoSource == 1) {
					uiState = 9;
					break;
				}
				screen = 2;
				uiState = 0;
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void buildItemList() {
		// Two passes, one to count and one to fill, build an exact-size array of learned skills:
		// ids 1-6 for the first hero, 7-13 for the second.
		byte count = 0;
		if (cursor == 0) {
			for (byte id = 1; id <= 6; id++) {
				if (skillLearned[id] == 1) {
					count++;
				}
			}
			itemList = new byte[count];
			byte filled = 0;
			for (byte id = 1; id <= 6; id++) {
				if (skillLearned[id] == 1) {
					itemList[filled++] = id;
				}
			}
		} else {
			for (byte id = 7; id <= 13; id++) {
				if (skillLearned[id] == 1) {
					count++;
				}
			}
			itemList = new byte[count];
			byte filled = 0;
			for (byte id = 7; id <= 13; id++) {
				if (skillLearned[id] == 1) {
					itemList[filled++] = id;
				}
			}
		}
		listIndex = 0;
		// Assumes the hero has learned at least one skill in range, otherwise index 0 is out of
		// bounds.
		selectedItem = itemList[listIndex];
	}

	private void openItems(int mode) {
		// Opens the item screen on the medicine tab (mode 3), listing owned ids 20-29.
		uiState = 4;
		listIndex = 0;
		MenuLayout.layoutItems(0, new String[] { "", "", "", "药品" }, new int[] { 22, 23, 24 }, panelWidth / 5);
		MenuLayout.mode = 3;
		currentList = listIndices(shopStart[MenuLayout.mode], shopEnd[MenuLayout.mode], false);
	}

	private void levelUp(byte roleIndex) {
		// Levels stop at 20; a call at 20 changes nothing.
		if (stats[roleIndex * 10] >= 20) {
			return;
		}
		stats[roleIndex * 10]++;
		// Gains scale with growthTable[L-1] / growthTable[L] for the new level L, a ratio near
		// 0.6, divided by L. For the first hero going to level 2 with attack 35 and defence 35: HP
		// rises by 1 * max(25, 35) * 13 / (2 * 2 * 10) = 11. The first hero's HP growth uses the
		// larger of attack - 10 and defence; the second hero's uses the larger of the two.
		if (roleIndex == 0) { // 属性成长
			// 生命
			stats[roleIndex * 10 + 1] += growthTable[stats[roleIndex * 10] - 1]
					* Math.max(stats[roleIndex * 10 + 5] - 10, stats[roleIndex * 10 + 6]) * 13
					/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 10);
			// 体力
			stats[roleIndex * 10 + 3] += growthTable[stats[roleIndex * 10] - 1]
					* Math.max(stats[roleIndex * 10 + 7] - 10, stats[roleIndex * 10 + 8]) * 3
					/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 2);
		} else {
			stats[roleIndex * 10 + 1] += growthTable[stats[roleIndex * 10] - 1]
					* Math.max(stats[roleIndex * 10 + 5], stats[roleIndex * 10 + 6]) * 3
					/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 2);
			stats[roleIndex * 10 + 3] += growthTable[stats[roleIndex * 10] - 1]
					* Math.max(stats[roleIndex * 10 + 7], stats[roleIndex * 10 + 8]) * 6
					/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 5);
		}
		// A level-up refills HP and stamina to the new maximums.
		stats[roleIndex * 10 + 2] = stats[roleIndex * 10 + 1];
		// Attack and defence gains are based on the new maximum HP, so HP has to be raised first;
		// agility and stat 8 gain the new maximum stamina divided by the level, and stat 9 gains
		// the level itself.
		stats[roleIndex * 10 + 4] = stats[roleIndex * 10 + 3];
		// 攻击
		stats[roleIndex * 10 + 5] += stats[roleIndex * 10 + 1] * growthTable[stats[roleIndex * 10] - 1] * 4
				/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 3);
		// 防御
		stats[roleIndex * 10 + 6] += stats[roleIndex * 10 + 1] * growthTable[stats[roleIndex * 10] - 1] * 4
				/ (growthTable[stats[roleIndex * 10]] * stats[roleIndex * 10] * 3);
		stats[roleIndex * 10 + 7] += stats[roleIndex * 10 + 3] / stats[roleIndex * 10];
		stats[roleIndex * 10 + 8] += stats[roleIndex * 10 + 3] / stats[roleIndex * 10];
		stats[roleIndex * 10 + 9] += stats[roleIndex * 10];
	}

	/**
	 * With `all` set, returns every id from `from` to `to` inclusive. Otherwise only ids with a
	 * nonzero count, in ascending order; for example, 20..29 holding only items 20 and 24 gives
	 * {20, 24}.
	 */
	private byte[] listIndices(int from, int to, boolean all) {
		byte[] result;
		if (all) {
			result = new byte[to - from + 1];
			for (int k = result.length - 1; k >= 0; k--)
				result[k] = (byte) (k + from);
			return result;
		}
		byte count = 0;
		for (int k = from; k <= to; k++)
			if (itemCounts[k] > 0)
				count++;
		result = new byte[count];
		byte filled = 0;
		for (int k = from; k <= to; k++)
			if (itemCounts[k] > 0)
				result[filled++] = (byte) k;
		return result;
	}

	private short getStatValue(byte itemIndex, int statType) {
		// statType follows the stat slot numbers. Types 1 and 2 share the HP field and 3 and 4 the
		// stamina field, so a maximum and its current value get the same bonus.
		short statValue = 0;
		switch (statType) {
		case 1:
		case 2:
			statValue = (short) ((itemBitsTable[itemIndex] >> 6) & 0x3f);
			// 63, the top of the 6-bit field, means a full restore; 300 is added and then capped
			// by the callers.
			if (statValue == 63) {
				statValue = 300; // 全满
			}
			break;
		case 3:
		case 4:
			statValue = (short) (itemBitsTable[itemIndex] & 0x3f);
			if (statValue == 63) {
				statValue = 300; // 全满
			}
			break;
		case 5:
			statValue = (short) ((itemBitsTable[itemIndex] >> 26) & 0x3f);
			break;

		case 6:
			statValue = (short) ((itemBitsTable[itemIndex] >> 21) & 0x1f);
			break;

		case 7:
			// Agility is one flag bit worth 6, plus 4 for item 19.
			statValue = (short) (((itemBitsTable[itemIndex] >> 20) & 0x01) * 6 + (itemIndex == 19 ? 4 : 0));
			break;

		case 8:
			statValue = (short) ((itemBitsTable[itemIndex] >> 16) & 0x0f);
			break;

		case 9:
			statValue = (short) ((itemBitsTable[itemIndex] >> 12) & 0x0f);
			// A value of 1 in this field means -3 instead.
			if (statValue == 1) {
				statValue = -3;
			}
			break;
		default:
			break;
		}
		return statValue;
	}

	// 基础属性加上装备加成
	private short getStat(int statIndex) {
		// Enemy stats (20 and up) have no equipment and come back raw. For a hero, the three
		// equipment slots add their bonus for the same stat. For example, index 15 is the second
		// hero's attack: stats[15] plus field 5 of equipment slots 3, 4 and 5.
		if (statIndex > 19) {
			return stats[statIndex];
		}
		return (short) (stats[statIndex]
				+ getStatValue(equipment[0 + (statIndex >= 10 ? 3 : 0)], statIndex % 10)
				+ getStatValue(equipment[1 + (statIndex >= 10 ? 3 : 0)], statIndex % 10)
				+ getStatValue(equipment[2 + (statIndex >= 10 ? 3 : 0)], statIndex % 10));
	}

	private void drawField(Graphics g) {
		// The map is drawn first; each uiState then draws its overlay on top.
		mapLayers[currentLayer].render(g, facing, playerX, playerY);
		switch (uiState) {
		// 主地图
		case 0:
			if (saving == 1) {
				drawMessage(g, "自动存档中...");
			}
			break;

		// 系统菜单
		case 1:
			if (cursor == -1) {
				drawMessage(g, "存档中请稍候");
				break;
			}
			if (cursor <= -2) {
				drawMessage(g, cursor == -2 ? "存盘完毕" : "存盘失败");
				break;
			}
			drawMenu(g, new String[] { "继续游戏", "保存进度", soundOn ? "关闭音乐" : "开启音乐", "返回主菜单" }, cursor,
					88, 110, true);
			break;

		// 主菜单
		case 2: {
			drawMenu(g, new String[] { "属性", "物品", "装备", "特技", "任务" }, cursor, 88, 110, true);
			String goldText = Integer.toString(gold);
			// Right-aligns the gold number using the width of the digit 0.
			int goldX = 176 - goldText.length() * font.charWidth('0');
			manSprite.draw(g, 28, goldX - 35, 1);
			// Four grey copies offset by one pixel, then a white one in the middle, give the
			// number an outline.
			g.setColor(192, 192, 192);
			g.drawString(goldText, goldX - 1 - 5, 2, 20);
			g.drawString(goldText, goldX + 1 - 5, 2, 20);
			g.drawString(goldText, goldX - 5, 1, 20);
			g.drawString(goldText, goldX - 5, 3, 20);
			g.setColor(0xffffff);
			g.drawString(goldText, goldX - 5, 2, 20);
			break;
		}

		// 属性
		case 3:
			drawStatus(g, cursor);
			break;

		// 物品列表
		case 4:
			drawItemList(g, -1);
			break;

		// 使用或装备物品
		case 5:
			drawItemInfo(g, true, selectedItem, MenuLayout.mode);
			break;
		case 6: // 特技列表
			drawSkillList(g);
			break;
		case 7: // 特技目标
			drawSkillDetail(g);
			break;
		case 8:
			drawMessage(g, dialogText);
			break;
		case 9: // 商店
			// The shop draws the map again under its list.
			mapLayers[currentLayer].render(g, facing, playerX, playerY);
			drawItemList(g, cursor);
			break;
		case 10: // 物品说明
			drawItemInfo(g, false, infoItem, infoSource == 1 ? -1 : 3);
			break;
		case 11: // 装备
			drawEquipScreen(g, cursor);
			break;
		default:
			break;
		}
		g.translate(0, 0);
	}

	// 返回值：1位为迈克尔升级，2位为林肯升级
	private byte applyLevelUps() {
		// Returns 1 if the first hero levelled, 2 for the second, 3 for both. Each hero gains at
		// most one level per call, even if the experience passes several thresholds.
		byte levelUps = 0;
		if (stats[30] >= levelExp[stats[0] + 1]) {
			levelUp((byte) 0);
			levelUps++;
			// Skills follow the level reached: the first hero gets skill 1 at 4, 2 at 11 and 3 at
			// 17; the second gets 8 at 8 and 9 at 15.
			if (stats[0] >= 4) { // 几级学习特技
				skillLearned[1] = 1;
			}
			if (stats[0] >= 11) {
				skillLearned[2] = 1;
			}
			if (stats[0] >= 17) {
				skillLearned[3] = 1;
			}
		}
		if (stats[31] >= levelExp[stats[10] + 1]) {
			levelUp((byte) 1);
			levelUps += 2;
			if (stats[10] >= 8) {
				skillLearned[8] = 1;
			}
			if (stats[10] >= 15) {
				skillLearned[9] = 1;
			}
		}
		return levelUps;
	}

	private void startBattle(byte enemy, byte frame) {
		// Plays four 100 ms shutter steps over the map before switching to the battle screen.
		quakeSteps = 1;
		while (quakeSteps <= 4) {
			waitFrame(100);
			quakeSteps++;
		}
		quakeSteps = 0;
		maxCharIndex = (byte) (partySize - 1);
		enemyId = enemy;
		battleFrame = frame;
		// Unpacks the enemy: byte 3 is the level, HP is byte 2 plus 10 per level, byte 1 is
		// stamina, and attack is byte 0 minus 2 per level. For example, level 5 with byte 2 equal
		// to 30 gives 80 HP. The current HP and stamina start full.
		stats[20] = (short) ((enemyStats[enemy] >> 24) & 0xff);
		stats[21] = (short) (((enemyStats[enemy] >> 16) & 0xff) + stats[20] * 10);
		stats[22] = stats[21];
		stats[23] = (short) ((enemyStats[enemy] >> 8) & 0xff);
		stats[24] = stats[23];
		stats[25] = (short) ((enemyStats[enemy] & 255) - 2 * stats[20]);
		stats[26] = (short) ((enemyStats2[enemy] >> 24) & 0xff);
		stats[27] = (short) ((enemyStats2[enemy] >> 16) & 0xff);
		stats[28] = (short) ((enemyStats2[enemy] >> 8) & 0xff);
		stats[29] = (short) (enemyStats2[enemy] & 0xfe);
		cachedLayer = -1;
		screen = 2;
		// Battle opens on command selection for the first hero with the attack command
		// highlighted.
		battleState = 0;
		battleCursor = 0;
		effectFrame = 0;
		actorIndex = 0;
		subState = 0;
		// Frees the map-screen garbage before battle drawing starts.
		System.gc();
	}

	private void drawScene(Graphics g) {
		maxCharIndex = (byte) (partySize - 1);
		int enemyX = 10;
		int enemyY = 88;
		// Moves the enemy towards the second hero while it attacks that hero.
		if (stanceDir == 1) {
			enemyX += 27;
			enemyY -= 28;
		}
		int frame = battleFrame;
		if (battleState < 0) {
			frame += actorAnim[2];
		}
		g.drawImage(sceneImage, 0, 0, 20); // 地块
		// An idle enemy is drawn before the heroes; one whose animation is running is drawn after
		// them so it appears in front.
		if (stats[22] > 0 && actorAnim[2] == 0) {
			monsterSprite.draw(g, frame, enemyX, enemyY); // 怪
		}
		if (maxCharIndex == 1) {
			if (actorAnim[1] == 0) {
				// The second hero is drawn 17 pixels higher while animating.
				manSprite.draw(g, ((battleState >= 0) ? (byte) 0 : actorAnim[1]) + 20, 144, 104);
			} else {
				manSprite.draw(g, ((battleState >= 0) ? (byte) 0 : actorAnim[1]) + 20, 144, 87);
			}
		}
		manSprite.draw(g, ((battleState >= 0) ? (byte) 0 : actorAnim[0]) + 17, 117, 130);
		if (effectFrame > 0) {
			manSprite.draw(g, effectFrame, 30, 58);
		}
		if (stats[22] > 0 && actorAnim[2] > 0) {
			monsterSprite.draw(g, frame, enemyX, enemyY);
		}
		// 战斗结束
		if (battleState == 4) {
			// Banner strip along the bottom edge with the result text.
			g.setColor(0x0092ba);
			g.fillRect(0, 220 - font.getHeight() - 6, 176, font.getHeight() + 6);
			g.setColor(0x007996);
			g.drawLine(0, 220 - font.getHeight() - 6, 175, 220 - font.getHeight() - 6);
			g.drawLine(175, 219, 175, 220 - font.getHeight() - 6);
			g.drawLine(0, 220 - font.getHeight() - 6, 0, 219);
			g.drawLine(0, 219, 175, 219);
			g.setColor(0xcccc66);
			g.drawString(battleResult == 0 ? "战斗胜利" : (battleResult == 1 ? "战斗失败" : "脱离战斗"), 88,
					220 - font.getHeight() - 3, 17);
			if (battleResult == 0) {
				int maxLength = 0;
				for (byte k = 0; k < resultCount; k++) {
					if (resultLines[k].length() > maxLength) {
						maxLength = resultLines[k].length();
					}
				}
				int textWidth = maxLength * 12;
				// Centres the result panel on y = 110 with one row of fontHeight + 2 per line.
				drawPanel(g, 24, 110 - (font.getHeight() + 2) * resultCount / 2 - 10, 152,
						110 + (font.getHeight() + 2) * resultCount / 2 + 10, true);
				g.setColor(0xffffff);
				for (byte k = 0; k < resultCount; k++) {
					g.drawString(resultLines[k], 88,
							110 - (font.getHeight() + 2) * resultCount / 2 - 10 + k * (font.getHeight() + 2) + 13, 17);
				}
				return;
			}
			return;
		}

		// 动作播放中
		if (battleState < 0) {
			// During an animation, the status panel follows the hero being hit or healed, and
			// otherwise the acting one.
			if (damageTarget < 2) {
				drawBattleMenu(g, damageTarget, -1);
			} else {
				drawBattleMenu(g, actorIndex, -1);
			}
			if (skillShown > 0) {
				drawPanel(g, 82 - skillNames[skillShown].length() * (font.charWidth('中') >> 1), 4,
						94 + skillNames[skillShown].length() * (font.charWidth('中') >> 1), 4 + font.getHeight() + 6,
						true);
				g.setColor(0xffffff);
				g.drawString(skillNames[skillShown], 88, 7, 17);
			}
			if (damageSlot >= 0) {
				int dmgX;
				int dmgY;
				// Popup position: slots 0-2 above the first hero, 3-5 above the second, anything
				// higher over the enemy.
				if (damageSlot < 3) {
					dmgX = 131;
					dmgY = 110;
				} else if (damageSlot < 6) {
					dmgX = 158;
					dmgY = 82;
				} else {
					dmgX = 29;
					dmgY = 93;
				}
				g.setColor(255, 255, 255);
				String dmgText;
				// Zero in a damage slot is an evaded attack and shows the evade text instead of a
				// number.
				if (damageValue == 0 && damageSlot % 3 == 0) {
					dmgText = "躲闪";
				} else {
					dmgText = String.valueOf(damageValue);
				}
				// Black outline first, then the number in its slot's colour.
				g.drawString(dmgText, dmgX - 1, dmgY, 17);
				g.drawString(dmgText, dmgX, dmgY - 1, 17);
				g.drawString(dmgText, dmgX + 1, dmgY, 17);
				g.drawString(dmgText, dmgX, dmgY + 1, 17);
				g.setColor(flashColors[damageSlot % 3]);
				g.drawString(dmgText, dmgX, dmgY, 17);
			}
		} else {
			// 目标指示箭头上下浮动
			if (pulseDir == 0) {
				// The arrow bobs 0-4 pixels, one pixel per paint.
				if (bobFrame < 4) {
					bobFrame++;
				}
				if (bobFrame >= 4) {
					pulseDir = 1;
				}
			}
			if (pulseDir == 1) {
				if (bobFrame > 0) {
					bobFrame--;
				}
				if (bobFrame == 0) {
					pulseDir = 0;
				}
			}
			// Arrow over the first hero, over the second, or over the enemy.
			if (subState == 0) {
				manSprite.draw(g, 29, 117, 115 + bobFrame - 25);
			} else if (subState == 1) {
				manSprite.draw(g, 29, 144, 87 + bobFrame - 13);
			} else {
				manSprite.draw(g, 29, 37, 98 + bobFrame - 13);
			}
			drawBattleMenu(g, actorIndex, battleCursor);
			if (battleState == 1 || battleState == 2) {
				byte count = 0;
				byte[] indices;
				byte total;
				String[] names;
				byte[] values;
				// The skill list shows the active hero's learned skills with their stamina costs;
				// the item list shows owned medicine with the counts.
				if (battleState == 1) { // 技能列表
					if (actorIndex == 0) {
						for (byte id = 1; id <= 6; id++) {
							if (skillLearned[id] == 1) {
								count++;
							}
						}
						indices = new byte[count];
						total = 0;
						for (byte id = 1; id <= 6; id++) {
							if (skillLearned[id] == 1) {
								indices[total] = id;
								total++;
							}
						}
					} else {
						for (byte id = 7; id <= 13; id++) {
							if (skillLearned[id] == 1) {
								count++;
							}
						}
						indices = new byte[count];
						total = 0;
						for (byte id = 7; id <= 13; id++) {
							if (skillLearned[id] == 1) {
								indices[total] = id;
								total++;
							}
						}
					}
					names = new String[total];
					values = new byte[total];
					for (byte k = 0; k < total; k++) {
						names[k] = skillNames[indices[k]];
						values[k] = skillCost[indices[k]];
					}
				} else { // 物品列表
					indices = listIndices(20, 29, false);
					total = (byte) indices.length;
					names = new String[total];
					values = new byte[total];
					for (byte k = 0; k < total; k++) {
						names[k] = itemNames[indices[k]];
						values[k] = itemCounts[indices[k]];
					}
				}
				// (176 - panelWidth) >> 1 is computed as (176 - panelWidth) >> 1, since + and -
				// bind tighter than shifts: 13 for a width of 150.
				drawPanel(g, 176 - panelWidth >> 1, 5, (176 - panelWidth >> 1) + panelWidth, 5 + panelHeight, true);
				if (total != 0) {
					// The key handlers move listCursor freely; it is clamped here on every paint.
					if (listCursor < 0) {
						listCursor = 0;
					}
					if (listCursor >= total) {
						listCursor = (byte) (total - 1);
					}
					// The highlighted entry becomes the pending action, negated for items so
					// applyDamage can tell them from skills.
					selectedAction = indices[listCursor];
					if (battleState == 2) {
						selectedAction = (byte) -selectedAction;
					}
					int itemsPerPage = (panelHeight - 8) / (fontHeight + 2);
					// Keeps the selected row second from the top where possible. For example, 10
					// entries with 5 per page and cursor 9 give from = 8, clamped to 10 - 5 = 5.
					byte fromItem = (byte) (listCursor - 1);
					if (fromItem > total - itemsPerPage) {
						fromItem = (byte) (total - itemsPerPage);
					}
					if (fromItem < 0) {
						fromItem = 0;
					}
					fillPanel(g, (176 - panelWidth >> 1) + 5, (listCursor - fromItem) * (fontHeight + 2) + 5 + 6,
							(176 - panelWidth >> 1) + panelWidth - 10,
							(listCursor - fromItem) * (fontHeight + 2) + 5 + 4 + fontHeight);
					for (byte row = 0; row < itemsPerPage && fromItem + row < total; row++) {
						g.setColor(fromItem + row == listCursor ? 0xcccc66 : 0xffffff);
						// Skills the actor cannot afford are drawn in orange.
						if (battleState == 1 && skillCost[indices[fromItem + row]] > stats[4 + actorIndex * 10]) {
							g.setColor(0xf85800);
						}
						g.drawString(names[fromItem + row], (176 - panelWidth >> 1) + 9,
								row * (fontHeight + 2) + 5 + 7, 20);
						g.drawString(String.valueOf(values[fromItem + row]), (176 - panelWidth >> 1) + panelWidth - 20,
								row * (fontHeight + 2) + 5 + 7, 24);
						if (battleState == 2 && fromItem + row == listCursor) {
							// Three shrinking vertical lines draw a small right-pointing arrow
							// next to the selected item, hinting that RIGHT opens its details.
							g.drawLine((176 - panelWidth >> 1) + panelWidth - 50,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 4,
									(176 - panelWidth >> 1) + panelWidth - 50,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 8);
							g.drawLine((176 - panelWidth >> 1) + panelWidth - 49,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 5,
									(176 - panelWidth >> 1) + panelWidth - 49,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 7);
							g.drawLine((176 - panelWidth >> 1) + panelWidth - 48,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 6,
									(176 - panelWidth >> 1) + panelWidth - 48,
									row * (fontHeight + 2) + 5 + (fontHeight >> 1) - 1 + 6);
						}
					}
					if (total > itemsPerPage) {
						drawBar(g, (176 - panelWidth >> 1) + panelWidth - 10, 34, 3, (fontHeight + 2) * itemsPerPage,
								fromItem, total - fromItem - itemsPerPage, itemsPerPage);
					}
				} else {
					g.setColor(0xffffff);
					g.drawString("空", (176 - panelWidth >> 1) + (panelWidth >> 1), panelHeight >> 1, 17);
				}
			}
		}
		if (lackStrength) {
			drawMessage(g, "体力不足");
		}
		System.gc();
	}

	private void handleBattleKey(int gameKey) {
		// Any key during the defeat message jumps it to its end.
		if (showingMessage) {
			messageTimer = 30;
			repaint();
		}
		// The key that dismisses the stamina notice does nothing else.
		if (lackStrength) {
			lackStrength = false;
			return;
		}
		switch (battleState) {
		// 选择指令
		case 0:
			// FIRE on attack acts at once against the enemy (target 2); skill and item open their
			// lists.
			switch (gameKey) {
			case -6:
			case Canvas.FIRE:
				switch (battleCursor) {
				case 0: // 攻击
					battleAction(actorIndex, (byte) 2, (byte) 0);
					break;
				case 1: // 技能
					battleState = 1;
					listCursor = 0;
					break;
				case 2: // 物品
					battleState = 2;
					listCursor = 0;
					break;
				case 3: // 逃跑
					endBattle(2);
					break;
				default:
					break;
				}
				break;
			case Canvas.UP:
				// Wraps over the three command icons, 0-2.
				if (--battleCursor < 0) {
					battleCursor = 2;
				}
				repaintPending = false;
				break;

			case Canvas.DOWN:
				if (++battleCursor > 2) {
					battleCursor = 0;
				}
				repaintPending = false;
				break;

			default:
				break;
			}
			break;
		// 技能
		case 1:
			switch (gameKey) {
			case -7:
				battleState = 0;
				break;

			case -6:
			case Canvas.FIRE:
				// selectedAction was set by drawScene from the highlighted row, so the cost
				// matches what is shown.
				if (skillCost[selectedAction] > stats[4 + actorIndex * 10]) {
					lackStrength = true;
					break;
				}
				// Recovery skills 10-13 need a hero target; every other skill goes at the enemy.
				if (selectedAction >= 10 && selectedAction <= 13) {
					battleState = 3;
					subState = 0;
					break;
				}
				battleAction(actorIndex, (byte) 2, selectedAction);
				break;

			case Canvas.UP:
				listCursor--;
				break;

			case Canvas.DOWN:
				listCursor++;
				break;

			default:
				break;
			}
			break;
		// 物品
		case 2:
			switch (gameKey) {
			case -7:
				battleState = 0;
				break;

			case -6:
			case Canvas.FIRE:
				if (listIndices(20, 29, false).length == 0) {
					break;
				}
				// With two heroes, the item needs a target; a lone hero uses it on the first hero
				// slot.
				if (maxCharIndex == 1) {
					battleState = 3;
					subState = 0;
					break;
				}
				battleAction(actorIndex, (byte) 0, selectedAction);
				break;

			case Canvas.UP:
				listCursor--;
				break;

			case Canvas.RIGHT:
				if (listIndices(20, 29, false).length > 0) {
					// The item info screen is part of the map screen; closing it comes back here
					// because infoSource is 0.
					screen = 1;
					uiState = 10;
					infoSource = 0;
					infoItem = (byte) -selectedAction;
				}
				break;

			case Canvas.DOWN:
				listCursor++;
				break;

			default:
				break;
			}
			break;
		// 选择我方目标
		case 3:
			switch (gameKey) {
			case -7:
				// Backing out returns to the list the action came from: positive means a skill,
				// negative an item.
				if (selectedAction > 0) {
					battleState = 1;
					break;
				}
				battleState = 2;
				break;

			case -6:
			case Canvas.FIRE:
				// subState is the target the player chose.
				battleAction(actorIndex, subState, selectedAction);
				break;

			case Canvas.UP:
			case Canvas.RIGHT:
				if (maxCharIndex == 1) {
					subState = 1;
					statsActor = 1;
				}
				break;

			case Canvas.LEFT:
			case Canvas.DOWN:
				subState = 0;
				statsActor = 0;
				break;

			default:
				break;
			}
			break;
		// 结束
		case 4:
			if (gameKey != Canvas.FIRE && gameKey != -6) {
				break;
			}
			if (firstBattle) {
				firstBattle = false;
				partySize = 2;
				// The fallen second hero rejoins with at least 1 HP.
				if (stats[12] == 0) {
					stats[12] = 1;
				}
			}
			screen = 1;
			// Setting triggerId before checkTriggers lets scripts with a "defeated enemy"
			// condition start right after the battle.
			triggerId = enemyId;
			checkTriggers();
			waitFrame(200);
			break;

		default:
			break;
		}
	}

	private void battleAction(byte roleIndex, byte targetIndex, byte actionType) {
		// battleState -1 makes drawScene show the animation instead of menus while applyDamage
		// waits between frames.
		battleState = -1;
		applyDamage(roleIndex, targetIndex, actionType);
		battleCursor = 0;
		if (stats[22] <= 0) {
			endBattle(0);
		} else {
			// Turn order is hero 0, hero 1 if present, then the enemy.
			actorIndex++;
			if (actorIndex > maxCharIndex) {
				actorIndex = 2;
			} else {
				subState = actorIndex;
			}
			// 敌人回合
			if (actorIndex == 2) {
				// The enemy attacks a random party member, using its table action on half its
				// turns.
				applyDamage(2, randomInt(maxCharIndex + 1), randomInt(2) == 0 ? enemySkills[enemyId] : 0);
				// Only the first hero's fall loses the battle; the second hero dropping to 0
				// leaves the party at one until the battle ends.
				if (stats[2] <= 0) {
					endBattle(1);
					return;
				}
				if (stats[12] <= 0) {
					partySize = 1;
					firstBattle = true;
				}
				actorIndex = 0;
				subState = 0;
				statsActor = 0;
			}
			battleState = 0;
		}
	}

	// 角色2为敌人；actionType 为负数时表示使用该编号的物品
	private void applyDamage(int roleIndex, int targetIndex, int actionType) {
		// roleIndex and targetIndex are 0 and 1 for the heroes and 2 for the enemy, so stats[n +
		// 10 * role] addresses that side's block.
		damageTarget = (byte) targetIndex;
		skillShown = (byte) actionType;
		stanceDir = 0;
		damageSlot = -1;
		if (actionType >= 0) {
			// Every non-negative action pays its stamina cost first; a plain attack costs 0.
			stats[4 + roleIndex * 10] -= skillCost[actionType];
		}
		if (actionType < 0) { // 使用物品
			actorAnim[roleIndex] = 0;
			// The item is used up before its effect; only the amounts actually gained after
			// capping are shown.
			itemCounts[-actionType]--;
			short oldHp = stats[2 + targetIndex * 10];
			short oldMp = stats[4 + targetIndex * 10];
			stats[2 + 10 * targetIndex] += getStatValue((byte) -actionType, 1);
			stats[4 + 10 * targetIndex] += getStatValue((byte) -actionType, 3);
			if (stats[2 + 10 * targetIndex] > stats[1 + 10 * targetIndex]) {
				stats[2 + 10 * targetIndex] = stats[1 + 10 * targetIndex];
			}
			if (stats[4 + 10 * targetIndex] > stats[3 + 10 * targetIndex]) {
				stats[4 + 10 * targetIndex] = stats[3 + 10 * targetIndex];
			}
			short hpGain = (short) (stats[2 + 10 * targetIndex] - oldHp);
			short mpGain = (short) (stats[4 + 10 * targetIndex] - oldMp);
			if (hpGain > 0) {
				damageValue = hpGain;
				damageSlot = (byte) (1 + targetIndex * 3);
				waitFrame(500);
			}
			if (mpGain > 0) {
				damageValue = mpGain;
				damageSlot = (byte) (2 + targetIndex * 3);
				waitFrame(500);
			}
		} else if (actionType <= 3) { // 普通攻击
			if (targetIndex == 0) {
				stanceDir = -1;
			}
			if (targetIndex == 1) {
				stanceDir = 1;
			}
			actorAnim[roleIndex] = 1;
			waitFrame(500);
			int hits = 0;
			damageSlot = (byte) (targetIndex * 3);
			int damage;
			// Evasion check. Example: attacker stat 9 = 20 at level 4, target level 5 with stat 9
			// = 30 gives randomInt(20 * 5 / 5 = 20) < 30 / 5 = 6, a 6 in 20 chance to dodge. A
			// dodge leaves damage at 0 and skips every adjustment below.
			if (randomInt(getStat(9 + roleIndex * 10) * (stats[roleIndex * 10] + 1) / stats[targetIndex * 10])
					< getStat(9 + targetIndex * 10) / (stats[roleIndex * 10] + 1)) {
				damage = 0;
			} else {
				// Small attack margins use attack squared over three times the defence; larger
				// ones scale the margin by the level ratio. Example: attack 40 against defence 35
				// gives 1600 / 105 = 15, plus 0 to 2 * level - 1.
				if (getStat(5 + roleIndex * 10) - getStat(6 + targetIndex * 10) < 10) {
					damage = getStat(5 + roleIndex * 10) * getStat(5 + roleIndex * 10)
							/ (getStat(6 + targetIndex * 10) * 3) + randomInt(stats[roleIndex * 10] * 2);
				} else {
					damage = (stats[roleIndex * 10] + 2) * (getStat(5 + roleIndex * 10) - getStat(6 + targetIndex * 10))
							/ (stats[targetIndex * 10] + 2) + randomInt(stats[roleIndex * 10] * 2);
				}
				// Power strikes multiply the damage: 1 by 2.5, 2 by 1.6, 3 by 2.3.
				if (actionType == 1) {
					damage = damage * 5 / 2;
				}
				if (actionType == 2) {
					damage = damage * 8 / 5;
				}
				if (actionType == 3) {
					damage = damage * 23 / 10;
				}
				// 暴击
				if (actionType == 0 && randomInt(999) < getStat(9 + roleIndex * 10)) {
					// Only plain attacks can crit, with a chance of stat 9 in 999, doubling the
					// damage.
					damage *= 2;
				}
				if (actionType <= 3) {
					switch (actionType) {
					case 1:
					case 2:
					case 3:
						effectFrame = 16;
						break;
					default:
						break;
					}
				}
				// A hit always does at least 1; defence over 250 forces exactly 1. When the enemy
				// id is above 26, every physical hit in that battle, in either direction, is cut
				// to a third.
				if (damage < 1) {
					damage = 1;
				}
				if (getStat(6 + targetIndex * 10) > 250) {
					damage = 1;
				}
				if (enemyId > 26) {
					damage /= 3;
				}
			}
			damageValue = (short) damage;
			waitFrame(500);
			effectFrame = 0;
			// HP never goes below 0; callers test for 0 or less to decide defeat.
			stats[2 + 10 * targetIndex] -= damageValue;
			if (stats[2 + 10 * targetIndex] < 0) {
				stats[2 + 10 * targetIndex] = 0;
			}
		} else if (actionType > 9 && actionType <= 13) { // 恢复类特技
			actorAnim[roleIndex] = 2;
			waitFrame(500);
			short oldHp = stats[2];
			short oldMp = stats[12];
			if (actionType <= 11) {
				stats[2 + 10 * targetIndex] += stats[1 + 10 * targetIndex] * (1 + (actionType - 10) * 4) / 5;
			} else {
				stats[2] += stats[1] * (7 + (actionType - 12) * 5) / 20;
				stats[12] += stats[11] * (7 + (actionType - 12) * 5) / 20;
			}
			// Only the two heroes' HP are capped and measured, because recovery skills only target
			// heroes.
			if (stats[2] > stats[1]) {
				stats[2] = stats[1];
			}
			if (stats[12] > stats[11]) {
				stats[12] = stats[11];
			}
			short hpGain = (short) (stats[2] - oldHp);
			short mpGain = (short) (stats[12] - oldMp);
			if (hpGain > 0) {
				damageValue = hpGain;
				damageSlot = 1;
				waitFrame(500);
			}
			if (mpGain > 0) {
				damageValue = mpGain;
				damageSlot = 4;
				waitFrame(500);
			}
		} else { // 攻击类特技
			// Attack skills (4-9 and above 13) reduce nothing against the enemy's physical
			// defence; they use agility times the skill multiplier against the target's stat 8.
			if (actionType > 13) {
				stanceDir = 0;
			}
			if (actionType <= 13) {
				switch (actionType) {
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
					effectFrame = 16;
					break;
				case 9:
					effectFrame = 16;
					break;
				default:
					break;
				}
			}
			actorAnim[roleIndex] = 2;
			waitFrame(500);
			effectFrame = 0;
			int damage;
			// Same shape as the physical formula: for a small margin, power times agility over
			// three times stat 8; otherwise agility times the margin times 2/5 of one over stat 8.
			// Example: agility 30, multiplier 2, stat 8 of 55 gives 30 * 2 * 30 / 165 = 10 plus
			// the random level bonus.
			if (getStat(7 + roleIndex * 10) * skillType[actionType] - getStat(8 + targetIndex * 10) < 10) {
				damage = getStat(7 + roleIndex * 10) * skillType[actionType] * getStat(7 + roleIndex * 10)
						/ (getStat(8 + targetIndex * 10) * 3) + randomInt(stats[roleIndex * 10] * 2);
				System.out.print(randomInt(stats[roleIndex * 10] * 2));
			} else {
				damage = getStat(7 + roleIndex * 10)
						* (getStat(7 + roleIndex * 10) * skillType[actionType] - getStat(8 + targetIndex * 10)) * 2
						/ (getStat(8 + targetIndex * 10) * 5) + randomInt(stats[roleIndex * 10] * 2);
			}
			// Enemy 30 takes or deals a third of skill damage.
			if (enemyId == 30) {
				damage /= 3;
			}
			damageValue = (short) damage;
			damageSlot = (byte) (targetIndex * 3);
			waitFrame(500);
			stats[2 + 10 * targetIndex] -= damageValue;
			if (stats[2 + 10 * targetIndex] < 0) {
				stats[2 + 10 * targetIndex] = 0;
			}
			// 群体特技同时打另一名角色
			if (actionType > 22) {
				// Skills above 22 also hit the other hero, 1 - targetIndex, with a separately
				// rolled amount.
				damageSlot = (byte) ((1 - targetIndex) * 3);
				int damage2;
				if (getStat(7 + roleIndex * 10) * skillType[actionType] - getStat(8 + (1 - targetIndex) * 10) < 10) {
					damage2 = getStat(7 + roleIndex * 10) * skillType[actionType] * getStat(7 + roleIndex * 10)
							/ (getStat(8 + (1 - targetIndex) * 10) * 3) + randomInt(stats[roleIndex * 10] * 2);
				} else {
					damage2 = getStat(7 + roleIndex * 10)
							* (getStat(7 + roleIndex * 10) * skillType[actionType] - getStat(8 + (1 - targetIndex) * 10))
							* 2 / (getStat(8 + (1 - targetIndex) * 10) * 5) + randomInt(stats[roleIndex * 10] * 2);
				}
				if (enemyId == 30) {
					damage2 /= 3;
				}
				damageValue = (short) damage2;
				waitFrame(500);
				stats[2 + 10 * (1 - targetIndex)] -= damageValue;
				if (stats[2 + 10 * (1 - targetIndex)] < 0) {
					stats[2 + 10 * (1 - targetIndex)] = 0;
				}
			}
		}
		// Clears every animation field and waits so the idle pose shows before the next turn.
		actorAnim[roleIndex] = 0;
		stanceDir = 0;
		damageSlot = -1;
		skillShown = 0;
		waitFrame(500);
	}

	// 0:胜利 1:失败 2:逃跑
	private void endBattle(int result) {
		if (result == -1) {
			partySize = 2;
		}
		// battleState 4 freezes the battle on the result banner until FIRE.
		battleResult = (byte) result;
		battleState = 4;
		// Escape returns straight to the map and revives any hero at 0 HP to 1.
		if (result == 2) {
			waitFrame(500);
			screen = 1;
			if (stats[2] == 0) {
				stats[2] = 1;
			}
			if (stats[12] == 0) {
				stats[12] = 1;
			}
			waitFrame(200);
		} else if (result == 1) {
			// Defeat only starts the message; paint returns to the title after 30 frames.
			showingMessage = true;
			repaint();
		} else {
			actorIndex = 0;
			subState = 0;
			statsActor = 0;
			resultLines = new String[10];
			resultCount = 0;
			// Experience is capped at 28000, which keeps the sum inside short range.
			resultLines[0] = "获得" + expGain[enemyId] + "点经验值";
			stats[30] += expGain[enemyId];
			if (stats[30] > 28000) {
				stats[30] = 28000;
			}
			if (maxCharIndex == 1) {
				stats[31] += expGain[enemyId];
			}
			if (stats[31] > 28000) {
				stats[31] = 28000;
			}
			// Level-up lines are added after the experience line, in hero order.
			byte levelUps = applyLevelUps();
			if (levelUps % 2 == 1) {
				resultCount++;
				resultLines[resultCount] = "迈克尔升级";
			}
			if (levelUps >= 2) {
				resultCount++;
				resultLines[resultCount] = "林肯升级";
			}
			// goldDrop holds gold * 320 plus an item id below 32. For example, 3213 gives 3213 /
			// 320 = 10 gold and 3213 % 32 = 13, item 13.
			gold += goldDrop[enemyId] / 320;
			if (gold > 9999) {
				gold = 9999;
			}
			resultCount++;
			resultLines[resultCount] = "获得" + goldDrop[enemyId] / 320 + "金币";
			int dropId = goldDrop[enemyId] % itemCounts.length;
			// Item 0 means no drop. Enemies above 18 always drop their item; others drop it with a
			// 4 in 10 chance.
			if (dropId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
				itemCounts[dropId]++;
				if (itemCounts[dropId] > 99) {
					itemCounts[dropId] = 99;
				}
				resultCount++;
				resultLines[resultCount] = "获得" + itemNames[dropId];
			}
			// The final increment turns the last index into the line count.
			resultCount++;
		}
	}

	public static void drawMenu(Graphics g, String[] menuItems, int selectedIndex, int centerX, int centerY,
			boolean drawBox) {
		// Rows are fontHeight + 4 tall; the box fits the longest entry measured in CJK character
		// widths.
		int rowHeight = fontHeight + 4;
		int maxChars = 0;
		for (byte i = 0; i < menuItems.length; i++) {
			if (menuItems[i].length() > maxChars) {
				maxChars = menuItems[i].length();
			}
		}
		int boxWidth = maxChars * font.charWidth('勇');
		if (drawBox) {
			drawPanel(g, centerX - (boxWidth >> 1) - 11, centerY - (rowHeight * menuItems.length >> 1) - 10,
					centerX + (boxWidth >> 1) + 10, centerY + (rowHeight * menuItems.length >> 1) + 10, false);
		}
		// The highlight starts at the box top plus 10, one row per index.
		int highlightTop = centerY - (rowHeight * menuItems.length >> 1) - 10 + selectedIndex * rowHeight + 10;
		fillPanel(g, centerX - (boxWidth >> 1) - 6, highlightTop, centerX + (boxWidth >> 1) + 5,
				highlightTop + rowHeight + 1);
		for (byte r = 0; r < menuItems.length; r++) {
			int rowY = centerY - (rowHeight * menuItems.length >> 1) - 10 + r * rowHeight + 13;
			if (r == selectedIndex) {
				g.setColor(0xcccc66);
				// Anchor 17 is TOP | HCENTER, centring each entry on centerX.
				g.drawString(menuItems[r], centerX, rowY, 17);
			} else {
				g.setColor(0xffffff);
				g.drawString(menuItems[r], centerX, rowY, 17);
			}
		}
	}

	private void drawSkillList(Graphics g) {
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
		// Portrait positions shift a few pixels to show which hero's skills are listed.
		if (partySize == 1) {
			manSprite.draw(g, 8, -3, 30);
		}
		if (partySize == 2) {
			if (cursor == 0) {
				manSprite.draw(g, 8, -3, 24);
				manSprite.draw(g, 24, 42, 33);
			} else {
				manSprite.draw(g, 8, -3, 30);
				manSprite.draw(g, 24, 42, 27);
			}
		}
		g.setColor(0xffffff);
		g.drawString("体力:" + stats[cursor * 10 + 4] + '/' + stats[cursor * 10 + 3], 82, 26, 20);
		g.setColor(0xcccc66);
		g.drawString(cursor == 0 ? "迈克尔" : "林肯", 92, 6, 20);
		int length = itemList.length;
		int first = listIndex - 1;
		// Rows fit into the 90 pixels left below the header. With fontHeight 14: 90 / 14 = 6 rows,
		// 15 pixels apart; an exact fit drops one row so the last row keeps a margin.
		int listHeight = panelHeight - 60;
		int rows = listHeight / fontHeight;
		if (listHeight % fontHeight == 0) {
			rows--;
		}
		int spacing = listHeight / rows;
		if (first > length - rows) {
			first = length - rows;
		}
		if (first < 0) {
			first = 0;
		}
		int highlightTop = (listIndex - first) * spacing + 53;
		fillPanel(g, 10, highlightTop, panelWidth - 14, highlightTop + spacing + 1);
		for (byte row = 0; row < rows && first + row < length; row++) {
			// Unaffordable skills are drawn orange even when highlighted.
			if (skillCost[itemList[first + row]] > stats[4 + cursor * 10]) {
				g.setColor(0xf85800);
			} else if (first + row == listIndex) {
				g.setColor(0xcccc66);
			} else {
				g.setColor(0xffffff);
			}
			g.drawString(skillNames[itemList[first + row]], 14, row * spacing + 56, 20);
			g.drawString(Integer.toString(skillCost[itemList[first + row]]), panelWidth - 20, row * spacing + 56, 24);
		}
		if (length > rows) {
			drawBar(g, panelWidth - 10, 54, 3, listHeight, listIndex, length - first - rows, rows);
		}
	}

	// 战斗状态栏与指令图标
	private void drawBattleMenu(Graphics g, int actor, int slot) {
		int y = 164;
		// With two heroes, subState picks whose numbers are shown.
		byte shownActor = subState;
		drawPanel(g, 0, y, 88, 218, true);
		g.setColor(0xcccc66);
		g.drawString("生命:", 10, y + 8, 20);
		g.drawString("体力:", 10, y + 26, 20);
		g.setColor(255, 255, 255);
		if (partySize == 1) {
			g.drawString(Integer.toString(stats[statsActor * 10 + 2]) + '/' + Integer.toString(stats[statsActor * 10 + 1]), 40, y + 8, 20);
			g.drawString(Integer.toString(stats[statsActor * 10 + 4]) + '/' + Integer.toString(stats[statsActor * 10 + 3]), 40, y + 26, 20);
		}
		if (partySize == 2) {
			if (shownActor == 0) {
				g.drawString(Integer.toString(stats[statsActor * 10 + 2]) + '/' + Integer.toString(stats[statsActor * 10 + 1]), 40, y + 8, 20);
				g.drawString(Integer.toString(stats[statsActor * 10 + 4]) + '/' + Integer.toString(stats[statsActor * 10 + 3]), 40, y + 26, 20);
			}
			if (shownActor == 1) {
				g.drawString(Integer.toString(stats[12]) + '/' + Integer.toString(stats[11]), 40, y + 8, 20);
				g.drawString(Integer.toString(stats[14]) + '/' + Integer.toString(stats[13]), 40, y + 26, 20);
			}
		}
		if (battleState == 0) {
			// In command selection, every icon except the selected one is drawn from the highlight
			// set at x 108; drawCommandIcon then draws the selected one 10 pixels further left at
			// x 98.
			for (int icon = 2; icon >= 0; icon--) {
				if (icon != slot) {
					// The skill icon (odd index) sits at y 36, between attack at 20 and item at
					// 52.
					if (icon % 2 == 1) {
						g.drawImage(attIconsHighlight[icon], 108, 36, 0);
					} else {
						g.drawImage(attIconsHighlight[icon], 108, icon * 16 + 20, 0);
					}
				}
			}
		}
		if (slot >= 0) {
			drawCommandIcon(g, slot);
		}
	}

	private void drawCommandIcon(Graphics g, int slot) {
		if (slot % 2 == 1) {
			g.drawImage(attIcons[slot], 88 + (slot - 1) + 10, 36, 0);
		} else {
			g.drawImage(attIcons[slot], 98, slot * 16 + 20, 0);
		}
	}

	private void drawSkillDetail(Graphics g) {
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
		g.setColor(0xffffff);
		g.drawString("特技", 15, 40, 20);
		g.setColor(0xcccc66);
		g.drawString(skillNames[selectedItem], 60, 40, 20);
		// Repeats the recovery figures of the target handler so the preview matches what FIRE
		// applies.
		int recoveryPoints = 0;
		if (selectedItem == 10) {
			recoveryPoints = 4;
		}
		if (selectedItem == 11) {
			recoveryPoints = 16;
		}
		if (selectedItem == 12) {
			recoveryPoints = 7;
		}
		if (selectedItem == 13) {
			recoveryPoints = 12;
		}
		short newHp = (short) (stats[2] + stats[1] * recoveryPoints / 20);
		short newMp = (short) (stats[12] + stats[11] * recoveryPoints / 20);
		if (newHp > stats[1]) {
			newHp = stats[1];
		}
		if (newMp > stats[11]) {
			newMp = stats[11];
		}
		int lineHeight = fontHeight + 4;
		// Skills 10 and 11 let the player choose one hero, so only the chosen row is highlighted;
		// 12 and 13 heal both, so both rows are.
		if (selectedItem <= 11) {
			int rowY = 57 + skillTarget * lineHeight;
			fillPanel(g, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
			g.setColor(skillTarget == 0 ? 0xcccc66 : 0xffffff);
			g.drawString("迈克尔 命: " + stats[2] + "->" + newHp, 2, 60, 20);
			g.setColor(skillTarget == 1 ? 0xcccc66 : 0xffffff);
			g.drawString("林肯 命: " + stats[12] + "->" + newMp, 2, 60 + lineHeight, 20);
		} else {
			fillPanel(g, -2, 57, panelWidth + 2, 72 + lineHeight);
			g.setColor(0xcccc66);
			g.drawString("迈克尔 命:" + stats[2] + "->" + newHp, 2, 60, 20);
			g.drawString("林肯 命:" + stats[12] + "->" + newMp, 2, 60 + lineHeight, 20);
		}
	}

	private void drawErrorScreen(Graphics g) {
		drawPanel(g, 0, 0, 174, 218, true);
		g.setColor(0xffffff);
		// Anchor 17 centres the title; anchor 40 (BOTTOM | RIGHT) puts the label in the lower
		// right corner.
		g.drawString("出错了", 88, 9, 17);
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
		}
		g.setColor(0xcccc66);
		g.drawString("返回", 173, 217, 40);
	}

	// 百叶窗式转场
	private void drawShutter(Graphics g) {
		g.setColor(0x000000);
		// 28 bands of 8 pixels cover the 220-pixel screen. Each band gets 2 * quakeSteps black
		// lines, so step 4 blacks out the screen entirely.
		for (byte bandY = 0; bandY < 28; bandY++) {
			for (byte sub = 0; sub <= (quakeSteps << 1) - 1; sub++) {
				int y = (bandY << 3) + sub;
				g.drawLine(0, y, 176, y);
			}
		}
	}

	private void drawLoading(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.drawString("载入中...", 88, 110, 17);
		g.setColor(0x0092ba);
		g.fillRect(28, 180, 120, 7);
		g.setColor(127, 196, 105);
		// Bar width is loadProgress / 3, up to the 120-pixel track.
		g.fillRect(28, 180, loadProgress / 3, 7);
	}

	public static void drawMessage(Graphics g, String s) {
		// Centres a box 12 pixels wider than the text. For text 60 pixels wide, x runs from (176 -
		// 72) >> 1 = 52 to (176 + 72) >> 1 = 124.
		drawPanel(g, 176 - font.stringWidth(s) - 12 >> 1, 220 - fontHeight - 10 >> 1,
				176 + font.stringWidth(s) + 12 >> 1, 220 + fontHeight + 10 >> 1, false);
		g.setColor(0xffffff);
		g.drawString(s, 88, 220 - fontHeight >> 1, 17);
	}

	private void drawEquipScreen(Graphics g, int charIndex) {
		// Shares its header with the status screen; the slot rows read equipment[slot + 3 * hero].
		drawCharHeader(g, charIndex);
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		int x = 15;
		int y = 20;
		manSprite.draw(g, 25, x - 10, y + 15);
		manSprite.draw(g, 26, x - 10, y + 45);
		manSprite.draw(g, 27, x - 10, y + 65);
		g.setColor(0xffffff);
		g.drawString("武器：", x + 20, y + 13, 20);
		g.drawString("身体：", x + 20, y + 43, 20);
		g.drawString("饰品：", x + 20, y + 67, 20);
		g.setColor(0xcccc66);
		int width = font.stringWidth("武器：") + 3;
		g.drawString(itemNames[equipment[0 + charIndex * 3]], x + 12 + width, y + 13, 20);
		g.drawString(itemNames[equipment[1 + charIndex * 3]], x + 12 + width, y + 43, 20);
		g.drawString(itemNames[equipment[2 + charIndex * 3]], x + 12 + width, y + 67, 20);
		g.translate(0, 0);
	}

	private void drawCharHeader(Graphics g, int charIndex) {
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		drawPanel(g, 0, 0, panelWidth, panelHeight, true);
		// The highlighted name is the hero passed in; the second hero's row appears only in a
		// party of two.
		manSprite.draw(g, charIndex == 0 ? 23 : 24, 5, 8, 20, false);
		System.out.println("roleIndex=" + charIndex);
		g.setColor(charIndex == 0 ? 0xcccc66 : 0xffffff);
		g.drawString("迈克尔", 50, 5, 20);
		g.drawString(stats[0] + "级", panelWidth - 12, 5, 24);
		if (partySize == 2) {
			g.setColor(charIndex == 1 ? 0xcccc66 : 0xffffff);
			g.drawString("林肯", 50, 5 + fontHeight + 1, 20);
			g.drawString(stats[10] + "级", panelWidth - 12, 5 + fontHeight + 1, 24);
		}
		g.translate(0, 0);
	}

	private void drawStatus(Graphics g, int charIndex) {
		drawCharHeader(g, charIndex);
		int left = 7;
		int rightCol = 82;
		int baseY = 42;
		int lineStep = 19;
		g.setColor(0xffffff);
		StringBuffer buffer = new StringBuffer();
		buffer.setLength(0);
		// Current over maximum for HP and stamina; attack, defence and agility come from getStat
		// so equipment bonuses are included.
		g.drawString(buffer.append("生命: ").append(stats[charIndex * 10 + 2]).append('/')
				.append(stats[charIndex * 10 + 1]).toString(), left, baseY + lineStep, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("体力: ").append(stats[charIndex * 10 + 4]).append('/')
				.append(stats[charIndex * 10 + 3]).toString(), left, baseY + lineStep * 2, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("攻击: ").append(getStat(charIndex * 10 + 5)).toString(), left,
				baseY + lineStep * 3, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("防御: ").append(getStat(charIndex * 10 + 6)).toString(), left,
				baseY + lineStep * 4, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("敏捷: ").append(getStat(charIndex * 10 + 7)).toString(), rightCol,
				baseY + lineStep, 20);
	}

	// category 为物品类别，-1 时按编号推算
	private void drawItemInfo(Graphics g, boolean showTargets, byte itemIndex, int category) {
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		// Without a category, the id range decides it: below 9 weapon, below 15 body armour, below
		// 20 accessory, else medicine.
		if (category == -1) {
			if (itemIndex < 9) {
				category = 0;
			} else if (itemIndex < 15) {
				category = 1;
			} else if (itemIndex < 20) {
				category = 2;
			} else {
				category = 3;
			}
		}
		drawPanel(g, 0, 0, panelWidth, panelHeight, false);
		int lineHeight = fontHeight + 1;
		int charWidth = font.charWidth('勇');
		int boxX = 74;
		int boxY = 6;
		int boxWidth = charWidth * 3 + 10;
		// The target box lists one or two heroes; the highlighted row follows subIndex.
		if (showTargets) {
			if (partySize == 1) {
				g.setColor(0x007996);
				g.drawRect(boxX, boxY, boxWidth, (fontHeight << 1) + 7);
				g.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
				g.drawString(category == 3 ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);
				int rowY = boxY + fontHeight + 3;
				fillPanel(g, boxX + 2, rowY, boxX + boxWidth - 3, rowY + fontHeight + 1);
				g.setColor(0xcccc66);
				g.drawString("迈克尔", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
			} else {
				g.setColor(0x007996);
				g.drawRect(boxX, boxY, boxWidth, fontHeight * 3 + 7);
				g.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
				g.drawString(category == 3 ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);
				int rowY = boxY + fontHeight + 3 + subIndex * (fontHeight + 2);
				fillPanel(g, boxX + 2, rowY, boxX + boxWidth - 3, rowY + fontHeight + 1);
				g.setColor(subIndex == 0 ? 0xcccc66 : 0xffffff);
				g.drawString("迈克尔", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
				g.setColor(subIndex == 1 ? 0xcccc66 : 0xffffff);
				g.drawString("林肯", boxX + (boxWidth >> 1), boxY + (fontHeight << 1) + 6, 17);
			}
		}
		int textY = 5;
		g.setColor(0xcccc66);
		// Narrow fonts start the name further right so it lines up on the panel.
		if (charWidth < 14) {
			g.drawString(itemNames[itemIndex], 30, textY, 20);
		} else {
			g.drawString(itemNames[itemIndex], 15, textY, 20);
		}
		g.setColor(0xffffff);
		// The labels are shorter when the target box takes part of the panel.
		g.drawString((showTargets ? "数量:" : "拥有数量:") + String.valueOf(itemCounts[itemIndex]), 5, textY + lineHeight + 10, 20);
		g.drawString((showTargets ? "价格:" : "购买价格:") + String.valueOf(itemPrices[itemIndex]), 5, textY + (lineHeight << 1) + 10, 20);
		String[] descLines = wrapText(itemDescriptions[itemIndex], panelWidth - 8, font, '\n');
		for (int row = 0; row < descLines.length; row++) {
			g.drawString(descLines[row], 4, row * fontHeight + 70, 20);
		}
	}

	private void drawHelp(Graphics g) {
		int margin = 5;
		int lineHeight = fontHeight + 4;
		g.setColor(0x0092ba);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0x007996);
		g.fillRect(4, 4, 168, 212);
		g.setColor(0xffffff);
		g.drawString(helpTitles[helpPage], 88, margin, 17);
		// Only page 0 has body text; it explains the key mapping that processKey applies.
		if (helpPage == 0) {
			g.drawString("在不同视角控制移动方向", 88, margin + lineHeight, 17);
			g.drawString("1,4键作用相同", 88, margin + lineHeight * 2, 17);
			g.drawString("2,3键作用相同", 88, margin + lineHeight * 3, 17);
			g.drawString("6,9键作用相同", 88, margin + lineHeight * 4, 17);
			g.drawString("7,8键作用相同", 88, margin + lineHeight * 5, 17);
			g.drawString("确认键：触发剧情", 88, margin + lineHeight * 6, 17);
			g.drawString("左软键：调出菜单", 88, margin + lineHeight * 7, 17);
			g.drawString("右软键：调出剧情", 88, margin + lineHeight * 8, 17);
		}
		g.drawString("翻页", 3, 220 - lineHeight, 0);
		g.drawString("返回", 144, 220 - lineHeight, 0);
	}

	// cursorIndex < 0 为背包物品，否则为对应的商店页
	private void drawItemList(Graphics g, int cursorIndex) {
		g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
		// A negative index draws the inventory frame from MenuLayout; otherwise a shop page with
		// its title and gold.
		if (cursorIndex < 0) {
			MenuLayout.drawFrame(g, false);
		} else {
			// The shop list is rebuilt on every paint: buying pages list every id in range, the
			// sell page only owned items.
			currentList = listIndices(shopStart[cursorIndex], shopEnd[cursorIndex] - 1, cursorIndex < 4);
			drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
			g.setColor(0x007996);
			g.drawLine(1, fontHeight + 8, panelWidth + 4, fontHeight + 8);
			g.setColor(0xffffff);
			g.drawString(shopMenus[cursorIndex], 3, 6, 20);
			String goldText = Integer.toString(gold);
			int goldWidth = font.stringWidth(goldText);
			manSprite.draw(g, 28, panelWidth - goldWidth - 30, 5, 20, false);
			g.drawString(goldText, panelWidth - goldWidth - 5, 6, 20);
		}

		// Rows fit into panelHeight - 38 pixels, with the selection kept second from the top as in
		// the battle list.
		int from = listIndex - 1;
		int itemHeight = panelHeight - 38;
		int itemCount = itemHeight / fontHeight;
		if (itemHeight % fontHeight == 0) {
			itemCount--;
		}
		int itemSpacing = itemHeight / itemCount;
		if (currentList.length != 0) {
			if (from + itemCount > currentList.length) {
				from = currentList.length - itemCount;
			}
			if (from < 0) {
				from = 0;
			}
			for (int row = 0; row < itemCount; row++) {
				int rowY = 32 + row * itemSpacing;
				if (from + row >= currentList.length) {
					break;
				}
				if (from + row == listIndex) {
					fillPanel(g, 7, 29 + row * itemSpacing, panelWidth - 5, 29 + row * itemSpacing + fontHeight + 5);
				}
				g.setColor(from + row == listIndex ? 0xcccc66 : 0xffffff);
				if (from + row == listIndex && cursorIndex >= 0) {
					g.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
					g.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7); // 箭头
					g.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
				}
				// On buying pages, items priced above the current gold are drawn orange.
				if (cursorIndex >= 0 && cursorIndex < 4 && itemPrices[currentList[from + row]] > gold) {
					g.setColor(0xf85800);
				}
				if (cursorIndex < 0) {
					g.drawString(itemNames[currentList[from + row]], 8, rowY, 20);
					g.drawString(Integer.toString(itemCounts[currentList[from + row]]), panelWidth - 22, rowY, 20);
				} else {
					g.drawString(itemNames[currentList[from + row]] + " (" + itemCounts[currentList[from + row]] + ")", 8, rowY, 20);
					// The sell page shows half of the price, matching the payout in the shop
					// handler.
					g.drawString(Integer.toString(cursorIndex == 4 ? itemPrices[currentList[from + row]] >> 1
							: itemPrices[currentList[from + row]]), panelWidth - 22, rowY, 24);
				}
			}
		} else {
			g.setColor(0xffffff);
			g.drawString("空", panelWidth >> 1, 50, 17);
		}

		if (currentList.length > itemCount) {
			drawBar(g, panelWidth - 7, 32, 3, itemHeight, from, currentList.length - from - itemCount, itemCount);
		}
	}

	private void drawBackScreen(Graphics g) {
		int margin = 20;
		g.setColor(0x0092ba);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0x007996);
		g.fillRect(4, 4, 168, 212);
		g.setColor(0xffffff);
		g.drawString("返回", 144, 220 - fontHeight - 4, 0);
	}

	public void drawWipe(Graphics g) {
		// Grows on every paint; a strip of that width is filled from the left edge and another
		// from the right.
		wipeStep++;
		g.setColor(0x0092ba);
		g.fillRect(0, 0, wipeStep, 176);
		g.fillRect(176 - wipeStep, 0, 176, 220);
	}

	private void checkTriggers() {
		// Scripts do not stack: while one runs, nothing else starts.
		if (scriptId >= 0) {
			return;
		}
		byte layer = currentLayer;
		byte groupTotal = mapLayers[layer].groupCount;
		for (byte g = 0; g < groupTotal; g++) {
			// Groups run in index order; a group type below 0 is disabled. If the group pauses
			// (runScript returns false), scanning stops and resumes on a later check.
			if (mapLayers[layer].groupTypes[g] >= 0 && matchesTrigger(layer, g)) {
				scriptId = g;
				scriptStep = 0;
				triggerX = -1;
				triggerY = -1;
				triggerId = -1;
				if (!runScript(layer, false)) {
					return;
				}
			}
		}
	}

	private boolean matchesTrigger(int layer, byte group) {
		// Triggers fire only when the player stands still on a finished step. Every condition in
		// the group must hold; unknown condition types are ignored.
		if (restX == playerX && restY == playerY) {
			for (byte c = 0; c < mapLayers[layer].conditions[group].length; c++) {
				byte condition = mapLayers[layer].conditions[group][c];
				switch (mapLayers[layer].conditionType[condition]) {
				case 1: // 刚进入地图
					if (!justEntered) {
						return false;
					}
					break;
				case 2: // 站在区域内
					// Area condition: arg1..arg3 bound x and arg2..arg4 bound y, both inclusive.
					if (playerX <= mapLayers[layer].conditionArg3[condition] && playerX >= mapLayers[layer].conditionArg1[condition]
							&& playerY <= mapLayers[layer].conditionArg4[condition]
							&& playerY >= mapLayers[layer].conditionArg2[condition]) {
						break;
					}
					return false;
				case 3: // 调查某格
					if (triggerX != mapLayers[layer].conditionArg1[condition]) {
						return false;
					}
					if (triggerY != mapLayers[layer].conditionArg2[condition]) {
						return false;
					}
					break;
				case 4: // 标志
					// Flag condition: arg2 above 0 needs the flag set, otherwise cleared.
					if (flags[mapLayers[layer].conditionArg1[condition]] != mapLayers[layer].conditionArg2[condition] > 0) {
						return false;
					}
					break;
				case 5: // 战胜某敌人
					if (triggerId != mapLayers[layer].conditionArg1[condition]) {
						return false;
					}
					break;
				default:
					break;
				}
			}
			return true;
		}
		return false;
	}

	// 返回 false 表示脚本暂停等待玩家操作
	private boolean runScript(int layer, boolean isContinuation) {
		// A continuation moves past the action that paused the script.
		if (isContinuation) {
			scriptStep++;
		}
		while (scriptStep < mapLayers[layer].actions[scriptId].length) {
			byte action = mapLayers[layer].actions[scriptId][scriptStep];
			// Every action starts on dialogue page 0.
			subIndex = 0;
			switch (mapLayers[layer].actionType[action]) {
			case 1: // 进入下一章
				// Chapter 2 is the last: finishing it returns to the title.
				if (chapter == 2) {
					loadTitle();
					return false;
				}
				stepCount = -5;
				saving = 1;
				waitFrame(300);
				// The auto-save index is chapter + 101. loadGame loads index % 100, the next
				// chapter, and because the index is 100 or more it skips position and map state.
				// For example, finishing chapter 1 saves 102 and resumes at chapter 2.
				saveGame((byte) (chapter + 101));
				saving = 0;
				// Shutter in over the map, then the loading screen, then shutter out, 100 ms per
				// step.
				quakeSteps = 1;
				while (quakeSteps <= 4) {
					waitFrame(100);
					quakeSteps++;
				}
				quakeSteps = 0;
				screen = 14;
				TileMap.sprites = null;
				quakeSteps = 4;
				while (quakeSteps >= 0) {
					waitFrame(100);
					quakeSteps--;
				}
				try {
					loadChapter((byte) (chapter + 1));
				} catch (IOException e) {
					screen = 15;
				}
				repaint();
				return false;

			case 2: // 标志设定
				flags[mapLayers[layer].actionArg1[action]] = mapLayers[layer].actionArg2[action] != 0;
				break;

			case 3: { // 切地图
				stepCount = -5;
				byte fromLayer = currentLayer;
				// Target layer, position and facing are read from the layer the script lives on,
				// before currentLayer changes.
				currentLayer = mapLayers[fromLayer].actionArg1[action];
				playerX = mapLayers[fromLayer].actionArg2[action];
				playerY = mapLayers[fromLayer].actionArg3[action];
				restX = playerX;
				restY = playerY;
				facing = mapLayers[fromLayer].actionArg4[action];
				justEntered = true;
				buildScene(currentLayer);
				// A negative x means no start position: layers 1 and 2 then use fixed camera
				// positions.
				if (playerX >= 0) {
					mapLayers[currentLayer].originX = playerX;
					mapLayers[currentLayer].originY = playerY;
				} else if (currentLayer == 1) {
					mapLayers[1].originX = 3;
					mapLayers[1].originY = 4;
				} else if (currentLayer == 2) {
					mapLayers[2].originX = 5;
					mapLayers[2].originY = 5;
				}
				// The script ends here; the new layer's triggers are checked only when the layer
				// actually changed.
				scriptId = -1;
				if (fromLayer != currentLayer) {
					checkTriggers();
				}
				waitFrame(200);
				justEntered = false;
				return true;
			}

			case 4: { // 主角移动
				byte targetX = mapLayers[layer].actionArg1[action];
				byte targetY = mapLayers[layer].actionArg2[action];
				waitFrame(200);
				while (playerX != targetX) {
					facing = playerX > targetX ? (byte) 1 : (byte) 5;
					// Moves one tile per step, first along x and then along y, with a step pose
					// and a standing pose for 200 ms each.
					playerX += (targetX - playerX) / Math.abs(targetX - playerX);
					mapLayers[layer].originX = playerX;
					mapLayers[layer].originY = playerY;
					waitFrame(200);
					facing = facing == 1 ? (byte) 0 : (byte) 4;
					restX = playerX;
					waitFrame(200);
				}
				while (playerY != targetY) {
					facing = playerY > targetY ? (byte) 3 : (byte) 7;
					playerY += (targetY - playerY) / Math.abs(targetY - playerY);
					mapLayers[layer].originX = playerX;
					mapLayers[layer].originY = playerY;
					waitFrame(200);
					facing = facing == 3 ? (byte) 2 : (byte) 6;
					restY = playerY;
					waitFrame(200);
				}
				break;
			}

			case 5: { // 移动视角
				byte endX = mapLayers[layer].actionArg1[action];
				byte endY = mapLayers[layer].actionArg2[action];
				// arg1 -1 pans to object arg2; if both are -1 the camera returns to the player.
				if (endX == -1) {
					if (endY != -1) {
						endX = mapLayers[layer].objectX[endY];
						endY = mapLayers[layer].objectY[endY];
					} else {
						endX = playerX;
						endY = playerY;
					}
				}
				// Pans one tile per 200 ms, x first and then y.
				while (mapLayers[layer].originX > endX) {
					mapLayers[layer].originX--;
					waitFrame(200);
				}
				while (mapLayers[layer].originX < endX) {
					mapLayers[layer].originX++;
					waitFrame(200);
				}
				while (mapLayers[layer].originY > endY) {
					mapLayers[layer].originY--;
					waitFrame(200);
				}
				while (mapLayers[layer].originY < endY) {
					mapLayers[layer].originY++;
					waitFrame(200);
				}
				break;
			}

			case 6: // 对话
				// Dialogue-type actions stop the script; handleFieldKey continues it on FIRE.
				subIndex = 0;
				waitFrame(200);
				return false;

			case 7:
				subIndex = 0;
				waitFrame(200);
				return false;

			case 8:
				subIndex = 0;
				waitFrame(200);
				return false;

			case 9: // 改变图块图片
				// tiles is indexed by row first, so arg1 is the y coordinate and arg2 the x
				// coordinate.
				mapLayers[layer].tiles[mapLayers[layer].actionArg1[action]][mapLayers[layer].actionArg2[action]] = mapLayers[layer].actionArg3[action];
				waitFrame(200);
				break;

			case 10: // 物体图片变化
				mapLayers[layer].objectImage[mapLayers[layer].actionArg1[action]] = mapLayers[layer].actionArg2[action];
				cachedLayer = -1;
				waitFrame(200);
				break;

			case 11: // 物体显示状态
				mapLayers[layer].objectVisible[mapLayers[layer].actionArg1[action]] = mapLayers[layer].actionArg2[action];
				cachedLayer = -1;
				waitFrame(200);
				break;

			case 12: // 得到金币或物品
				// Values of 40 and up are gold: arg - 40 times 10, so 45 gives 50 gold; lower
				// values are an item id, capped at 99.
				if (mapLayers[layer].actionArg1[action] >= 40) {
					gold += (mapLayers[layer].actionArg1[action] - 40) * 10;
					break;
				}
				if (itemCounts[mapLayers[layer].actionArg1[action]] < 99) {
					itemCounts[mapLayers[layer].actionArg1[action]]++;
				}
				break;

			case 13: // 剧情战斗
				// The battle starts and the loop moves on to the next action without waiting for
				// it to end.
				startBattle(mapLayers[layer].actionArg1[action], mapLayers[layer].actionArg2[action]);
				break;

			case 14: // 商店
				uiState = 9;
				// arg1 picks the shop page; the shop's cancel key resumes the script.
				cursor = mapLayers[layer].actionArg1[action];
				listIndex = 0;
				return false;

			case 15: // 暂停剧情
				return false;

			case 17: // 属性调整，99 为林肯追平迈克尔的等级
				if (mapLayers[layer].actionArg1[action] == 99) {
					// 99 levels the second hero up to the first hero's level and sets that hero's
					// experience to the new level's threshold; any other value adds arg2 to
					// stats[arg1].
					while (stats[10] < stats[0]) {
						levelUp((byte) 1);
					}
					stats[31] = levelExp[stats[10]];
					break;
				}
				stats[mapLayers[layer].actionArg1[action]] += mapLayers[layer].actionArg2[action];
				break;

			case 18: // 改方向
				facing = mapLayers[layer].actionArg1[action];
				break;

			case 19: // 任务说明
				dialogText = mapLayers[layer].text.substring(
						mapLayers[layer].textStart[mapLayers[layer].actionArg1[action]],
						mapLayers[layer].textEnd[mapLayers[layer].actionArg1[action]] + 1);
				break;

			case 20: // 学习技能
				skillLearned[mapLayers[layer].actionArg1[action]] = 1;
				break;

			case 21: // 同行人数
				partySize = mapLayers[layer].actionArg1[action];
				break;

			default:
				break;
			}
			scriptStep++;
		}
		// Group type 0 runs once: it is disabled when its last action finishes.
		if (mapLayers[layer].groupTypes[scriptId] == 0) {
			mapLayers[layer].groupTypes[scriptId] = -1; // 脚本事件只执行一次
		}
		scriptId = -1;
		return true;
	}

	// saveIndex 不小于100时为章节自动存档，不保存地图状态
	private boolean saveGame(byte saveIndex) {
		try {
			// The store is recreated so the record ids are 1, 2 and 3, as loadGame expects.
			RecordStore.deleteRecordStore("YangJianRMS");
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("YangJianRMS", true);
			// Record 1 is 177 bytes: header 0-7, stats 0-19 as base-100 pairs at 8-47, experience
			// at 48-51, item counts 1-31 at 52-82, equipment at 83-88, skills at 89-102, flags at
			// 103-166, current HP and stamina again at 167-174, then facing and passCount.
			byte[] recordData = new byte[177];
			recordData[0] = saveIndex;
			recordData[1] = currentLayer;
			recordData[2] = playerX;
			recordData[3] = playerY;
			recordData[4] = partySize;
			recordData[5] = (byte) dialogText.getBytes().length;
			// Base-100 pairs keep each byte in signed range. For example, 1234 gold is stored as
			// 12 and 34; values up to 12799 fit.
			recordData[6] = (byte) (gold / 100);
			recordData[7] = (byte) (gold % 100);
			for (int statIndex = 0; statIndex < 20; statIndex++) {
				recordData[8 + statIndex * 2] = (byte) (stats[statIndex] / 100);
				recordData[8 + statIndex * 2 + 1] = (byte) (stats[statIndex] % 100);
			}
			// Experience can exceed 12799, so it is stored as a 16-bit big-endian value instead.
			recordData[48] = (byte) (stats[30] >> 8);
			recordData[49] = (byte) stats[30];
			recordData[50] = (byte) (stats[31] >> 8);
			recordData[51] = (byte) stats[31];
			for (int itemIndex = 1; itemIndex < 32; itemIndex++) {
				recordData[51 + itemIndex] = itemCounts[itemIndex];
			}
			for (int equipIndex = 0; equipIndex < 6; equipIndex++) {
				recordData[83 + equipIndex] = equipment[equipIndex];
			}
			for (int skillIndex = 0; skillIndex < 14; skillIndex++) {
				recordData[89 + skillIndex] = skillLearned[skillIndex];
			}
			for (int flagIndex = 0; flagIndex < 64; flagIndex++) {
				recordData[103 + flagIndex] = flags[flagIndex] ? (byte) 1 : (byte) 0;
			}
			recordData[167] = (byte) (stats[2] / 100);
			recordData[168] = (byte) (stats[2] % 100);
			recordData[169] = (byte) (stats[4] / 100);
			recordData[170] = (byte) (stats[4] % 100);
			recordData[171] = (byte) (stats[12] / 100);
			recordData[172] = (byte) (stats[12] % 100);
			recordData[173] = (byte) (stats[14] / 100);
			recordData[174] = (byte) (stats[14] % 100);
			recordData[175] = facing;
			recordData[176] = passCount;
			recordStore.addRecord(recordData, 0, recordData.length);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			// Record 2 holds the quest text in modified UTF-8.
			dataOut.writeUTF(dialogText);
			byte[] textBytes = bytesOut.toByteArray();
			recordStore.addRecord(textBytes, 0, textBytes.length);
			// Manual saves add record 3: every layer's tiles row by row, then the object images,
			// visibility and group types. loadGame reads it back in the same order.
			if (saveIndex < 100) {
				bytesOut.reset();
				for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					for (byte y = 0; y < mapLayers[layerIndex].mapHeight; y++) {
						for (byte x = 0; x < mapLayers[layerIndex].mapWidth; x++) {
							dataOut.writeByte(mapLayers[layerIndex].tiles[y][x]);
						}
					}
					dataOut.write(mapLayers[layerIndex].objectImage);
					dataOut.write(mapLayers[layerIndex].objectVisible);
					dataOut.write(mapLayers[layerIndex].groupTypes);
				}
				byte[] mapBytes = bytesOut.toByteArray();
				recordStore.addRecord(mapBytes, 0, mapBytes.length);
			}
			recordStore.closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
		return false;
	}

	private void loadGame() {
		if (hasSaveRecord("YangJianRMS")) {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("YangJianRMS", false);
				byte[] recordData = recordStore.getRecord(1);
				// Loads the saved chapter first, then overwrites its fresh state with the saved
				// values.
				loadChapter((byte) (recordData[0] % 100));
				// Manual saves restore the position and all 64 flags; chapter auto-saves keep only
				// flags 0-9, the ones that carry between chapters.
				if (recordData[0] < 100) {
					currentLayer = recordData[1];
					playerX = recordData[2];
					playerY = recordData[3];
					for (int flagIndex = 0; flagIndex < 64; flagIndex++) {
						flags[flagIndex] = recordData[103 + flagIndex] == 1;
					}
				} else {
					for (int flagIndex = 0; flagIndex < 10; flagIndex++) {
						flags[flagIndex] = recordData[103 + flagIndex] == 1;
					}
				}
				partySize = recordData[4];
				gold = (short) (recordData[6] * 100 + recordData[7]);
				for (int statIndex = 0; statIndex < 20; statIndex++) {
					stats[statIndex] = (short) (recordData[8 + statIndex * 2] * 100 + recordData[8 + statIndex * 2 + 1]);
				}
				// The low byte is masked so a negative byte does not overwrite the high byte with
				// sign bits.
				stats[30] = (short) (recordData[48] << 8 | recordData[49] & 0xff);
				stats[31] = (short) (recordData[50] << 8 | recordData[51] & 0xff);
				// Current HP and stamina come from their own bytes, overriding the copies loaded
				// from the stats block.
				stats[2] = (short) (recordData[167] * 100 + recordData[168]);
				stats[4] = (short) (recordData[169] * 100 + recordData[170]);
				stats[12] = (short) (recordData[171] * 100 + recordData[172]);
				stats[14] = (short) (recordData[173] * 100 + recordData[174]);
				facing = recordData[175];
				passCount = recordData[176];
				for (int itemIndex = 1; itemIndex < 32; itemIndex++) {
					itemCounts[itemIndex] = recordData[51 + itemIndex];
				}
				for (int equipIndex = 0; equipIndex < 6; equipIndex++) {
					equipment[equipIndex] = recordData[83 + equipIndex];
				}
				for (int skillIndex = 0; skillIndex < 14; skillIndex++) {
					skillLearned[skillIndex] = recordData[89 + skillIndex];
				}
				byte[] textRecord = recordStore.getRecord(2);
				dialogText = new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();
				if (recordData[0] < 100) {
					byte[] mapRecord = recordStore.getRecord(3);
					ByteArrayInputStream mapStream = new ByteArrayInputStream(mapRecord);
					DataInputStream mapData = new DataInputStream(mapStream);
					for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
						for (byte y = 0; y < mapLayers[layerIndex].mapHeight; y++) {
							for (byte x = 0; x < mapLayers[layerIndex].mapWidth; x++) {
								mapLayers[layerIndex].tiles[y][x] = mapData.readByte();
							}
						}
						// The arrays keep their chapter-load sizes, so the record must come from a
						// save of the same chapter.
						mapData.read(mapLayers[layerIndex].objectImage);
						mapData.read(mapLayers[layerIndex].objectVisible);
						mapData.read(mapLayers[layerIndex].groupTypes);
					}
				}
				// The camera and the battle background follow the restored layer and position.
				restX = playerX;
				restY = playerY;
				mapLayers[currentLayer].originX = playerX;
				mapLayers[currentLayer].originY = playerY;
				buildScene(currentLayer);
			} catch (IOException e) {
				screen = 15;
				repaint();
				if (keyUp) {
					lastKey = -1000;
				}
			} catch (RecordStoreException e) {
				screen = 15;
				repaint();
			} finally {
				try {
					if (recordStore != null) {
						recordStore.closeRecordStore();
					}
				} catch (RecordStoreException e) {
				}
			}
		}
		// Reapplies the stored sound setting; any exception from the player is ignored.
		try {
			RecordStore recordStore = RecordStore.openRecordStore("sound", false);
			soundOn = recordStore.getRecord(1)[0] == 1;
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			soundOn = true;
		}
		try {
			if (soundOn) {
				musicPlayer.setMediaTime(0L);
				musicPlayer.start();
			} else {
				musicPlayer.stop();
			}
		} catch (Exception e) {
		}
	}

	private static InputStream openRemoteStream(String path) throws IOException {
		HttpConnection httpConnection = null;
		InputStream stream = null;
		try {
			// The connection is closed right after opening the stream; in the Generic Connection
			// Framework, closing a connection does not close streams already opened from it.
			httpConnection = (HttpConnection) Connector.open("http://wap.rpggame.example/rpg/" + path);
			stream = httpConnection.openInputStream();
		} catch (IOException e) {
		} catch (SecurityException e) {
		}
		if (httpConnection != null) {
			try {
				httpConnection.close();
			} catch (IOException e) {
			}
		}
		// Failures, including a SecurityException when network access is refused, end up as one
		// IOException, which callers turn into the error screen.
		if (stream == null) {
			throw new IOException();
		}
		return stream;
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		switch (screen) {
		// 主地图
		case 1:
			drawField(g);
			break;

		// 战斗
		case 2:
			drawScene(g);
			// The defeat message keeps requesting repaints until its 30-frame count ends, then the
			// title loads.
			if (showingMessage) {
				if (messageTimer < 30) {
					messageTimer++;
					drawMessage(g, "你挂了");
				}
				if (messageTimer == 30) {
					showingMessage = false;
					messageTimer = 0;
					loadTitle();
				}
				repaint();
			}
			break;

		// 标题菜单
		case 11:
			drawIntro(g);
			break;

		// 启动画面
		case 12:
			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(titleImage, 88, 110, 3);
			break;

		case 13:
			drawHelp(g);
			break;
		case 14:
			drawLoading(g);
			break;
		case 15:
			drawErrorScreen(g);
			break;
		case 16:
			drawSoundMenu(g);
			break;
		case 17:
			drawBackScreen(g);
			break;

		case 18:
			// Once the two strips meet, the wipe resets and shows the title menu.
			if (wipeStep <= 88) {
				drawWipe(g);
				break;
			}
			wipeStep = 0;
			screen = 11;
			break;

		case 31:
			drawPrompt(g);
			break;

		default:
			break;
		}
		// The shutter is drawn last so it covers whichever screen is active.
		if (quakeSteps > 0) {
			drawShutter(g);
		}
	}

	private void drawSoundMenu(Graphics g) {
		g.setColor(0x0092ba);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0x007996);
		g.fillRect(4, 4, 168, 212);
		g.setColor(0xffffff);
		g.drawString("音乐:    " + (soundOn ? "开" : "关"), 88, 100, 17);
		g.drawString("设置", 2, 220 - fontHeight - 1, 0);
		g.drawString("返回", 146, 220 - fontHeight - 1, 0);
	}

	protected void keyRepeated(int keyCode) {
		// Only the latest key is kept; the game thread reads it on its next loop.
		lastKey = keyCode;
		keyUp = false;
	}

	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		keyUp = false;
	}

	protected void keyReleased(int keyCode) {
		// Release marks the key for clearing after it is handled, which ends held walking.
		keyUp = true;
	}

	private boolean processKey(int keyCode) {
		// Returns false only when idle. While justEntered is set, the idle code still goes through
		// the handlers so entry triggers can fire.
		if (keyCode == -1000 && !justEntered) {
			return false;
		}
		int action = 0;
		// Soft keys -6 and -7 and the idle code pass through unchanged; other keys become game
		// actions.
		if (keyCode != -1000 && keyCode != -6 && keyCode != -7) {
			try {
				// 游戏键代码转换为游戏操作
				action = getGameAction(keyCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Keys 3, 1, 9 and 7 are extra up, left, right and down, as the help page describes.
			if (keyCode == Canvas.KEY_NUM3) {
				action = Canvas.UP;
			} else if (keyCode == Canvas.KEY_NUM1) {
				action = Canvas.LEFT;
			} else if (keyCode == Canvas.KEY_NUM9) {
				action = Canvas.RIGHT;
			} else if (keyCode == Canvas.KEY_NUM7) {
				action = Canvas.DOWN;
			}
		} else {
			action = keyCode;
		}
		// 地图上按住方向键可连续行走
		if (screen != 1 || uiState != 0 || action != Canvas.LEFT && action != Canvas.RIGHT
				&& action != Canvas.UP && action != Canvas.DOWN) {
			// Outside walking on the map, each press acts only once.
			keyUp = true;
		}

		keyHandled: {
			switch (screen) {
			case 1:
				handleFieldKey(action);
				break keyHandled;

			case 2:
				handleBattleKey(action);
				break keyHandled;

			case 11: // 标题菜单
				switch (action) {
				case -6:
				case Canvas.FIRE:
					switch (menuIndex) {
					case 0: // 新游戏
						// The title images are dropped before loading a chapter to free memory.
						titleImage = null;
						leftSprite = null;
						rightSprite = null;
						backdrop = null;
						arrowImage = null;
						fontImage = null;
						System.gc();
						newGame();
						break;

					case 1: // 继续游戏
						titleImage = null;
						leftSprite = null;
						rightSprite = null;
						backdrop = null;
						flashImage = null;
						arrowImage = null;
						fontImage = null;
						System.gc();
						loadGame();
						break;

					case 2: // 音乐
						screen = 16;
						break;

					case 3: // 帮助
						screen = 13;
						helpPage = 0;
						break;

					case 4:
						screen = 17;
						break;

					case 5: // 退出游戏
						exitRequested = true;
						break;

					case 6:
						try {
							RPGMIDlet.instance.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
						} catch (ConnectionNotFoundException e) {
						}
						break;

					default:
						break;
					}
					break;

				// The continue row is skipped when no save store exists.
				case Canvas.UP: // 向上，没有存档时跳过“继续游戏”
					menuIndex--;
					if (menuIndex == 1 && !hasSaveRecord("YangJianRMS")) {
						menuIndex--;
					}
					if (menuIndex == -1) {
						menuIndex = 5;
					}
					break;

				case Canvas.DOWN: // 向下
					menuIndex++;
					if (menuIndex == 1 && !hasSaveRecord("YangJianRMS")) {
						menuIndex++;
					}
					if (menuIndex == 6) {
						menuIndex = 0;
					}
					break;

				default:
					break;
				}
				break keyHandled;

			case 12:
				// Any key on the splash screen opens the title.
				loadTitle();
				break keyHandled;

			case 13: // 帮助
				if (action == -7) {
					screen = 11;
					wipeStep = 0;
				}
				break keyHandled;

			case 15:
				if (action == -7) {
					loadTitle();
				}
				break keyHandled;

			case 16: // 音乐设置
				switch (action) {
				case -7:
					screen = 11;
					wipeStep = 0;
					break;

				case -6:
				case Canvas.FIRE:
					soundOn = !soundOn;
					try {
						RecordStore.deleteRecordStore("sound");
					} catch (RecordStoreException e) {
					}
					try {
						RecordStore recordStore = RecordStore.openRecordStore("sound", true);
						byte[] recordData = new byte[1];
						recordData[0] = soundOn ? (byte) 1 : (byte) 0;
						recordStore.addRecord(recordData, 0, recordData.length);
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
					}
					try {
						if (soundOn) {
							InputStream midiStream = getClass().getResourceAsStream("1.mid");
							try {
								if (musicPlayer != null) {
									musicPlayer.close();
									musicPlayer = null;
								}
								musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
								musicPlayer.setLoopCount(-1);
								musicPlayer.start();
							} catch (Exception e) {
							}
						} else if (musicPlayer != null) {
							musicPlayer.close();
							musicPlayer = null;
							System.gc();
						}
					} catch (Exception e) {
					}
					break;

				default:
					break;
				}
				break keyHandled;

			case 17:
				if (action == -7) {
					wipeStep = 0;
					screen = 11;
				}
				break keyHandled;

			case 31:
				break;

			default:
				break keyHandled;
			}
			// 付费继续提示
			switch (action) {
			// Pay prompt: the right soft key returns to the title; the left one sends the billing
			// message and, on success, resumes the map and counts the continue.
			case -7:
				loadTitle();
				repaint();
				break;

			case -6:
				if (sendSms("10660000", "BILLING_CODE")) {
					uiState = 0;
					screen = 1;
					passCount++;
					repaint();
					break;
				}
				loadTitle();
				repaint();
				break;

			default:
				break;
			}
		}
		// Every handled key is followed by a 200 ms frame; held keys then repeat at that rate.
		waitFrame(200);
		if (keyUp) {
			lastKey = -1000;
		}
		return true;
	}

	private void loadTitle() {
		// A missing image loads as null.
		titleImage = loadImage("/title.png");
		arrowImage = loadImage("/arrow.png");
		fontImage = loadImage("/font.png");
		leftSprite = loadImage("/1.png");
		rightSprite = loadImage("/2.png");
		backdrop = loadImage("/3.png");
		flashImage = loadImage("/4.png");
		screen = 11;
		menuIndex = 0;
	}

	private void newGame() {
		// resetGame must come first, because loadChapter only clears the chapter-specific flags.
		resetGame();
		try {
			loadChapter((byte) 0);
		} catch (IOException e) {
			screen = 15;
			repaint();
		}
	}

	public void run() {
		try {
			// 章节载入时启动的线程只负责刷新进度画面
			if (started) {
				// Helper threads from loadChapter repaint the progress bar every 100 ms until
				// screen leaves 14.
				while (screen == 14) {
					repaint();
					loadFlag = !loadFlag;
					Thread.sleep(100L);
				}
				return;
			}
			started = true;
			loadManSprite();
			// The splash lasts up to 40 ticks of 100 ms; after 10 ticks the second splash image is
			// loaded, and at tick 30 a fake key 5 ends the loop so processKey opens the title.
			while (lastKey == -1000 && splashTicks < 40) {
				splashTicks++;
				if (splashTicks > 10) {
					titleImage = loadImage("/sp.png");
				}
				repaint();
				Thread.sleep(100L);
				if (splashTicks == 30) {
					lastKey = Canvas.KEY_NUM5;
				}
			}
			if (soundOn) {
				InputStream midiStream = getClass().getResourceAsStream("1.mid");
				try {
					if (musicPlayer != null) {
						musicPlayer.close();
						musicPlayer = null;
					}
					musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
					musicPlayer.setLoopCount(-1);
					musicPlayer.start();
				} catch (Exception e) {
				}
			}
			while (!exitRequested) {
				if (!processKey(lastKey)) {
					// In battle, idle frames repaint every 300 ms so the arrow keeps bobbing.
					if (screen == 2) {
						repaint();
						Thread.sleep(300L);
						repaintPending = false;
						continue;
					}
					// These screens are repainted every 150 ms in total; the others repaint only
					// when something changes.
					if (screen == 1 || screen == 11 || screen == 17 || screen == 13 || screen == 16) {
						repaint();
						Thread.sleep(50L);
					}
					Thread.sleep(100L);
				}
			}
			RPGMIDlet.instance.destroyApp(true);
		} catch (InterruptedException e) {
		}
	}

	private void waitFrame(int clock) {
		// Repaints and waits for the paint to finish, then sleeps for the rest of the period. If
		// the paint takes 30 ms of a 200 ms frame, it sleeps 170.
		long startTime = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed < clock) {
			try {
				Thread.sleep(clock - elapsed);
			} catch (InterruptedException e) {
			}
		}
	}

	private static int randomInt(int i) {
		// The unsigned shift clears the sign bit, so the result is 0 to i - 1; i must be positive.
		return (random.nextInt() >>> 1) % i;
	}

	private static boolean hasSaveRecord(String tag) {
		// listRecordStores returns null when the MIDlet suite has no stores.
		String[] records = RecordStore.listRecordStores();
		if (records != null) {
			for (byte i = 0; i < records.length; i++) {
				if (records[i].equals(tag)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	private static String[] wrapText(String paragraph, int maxWidth, Font textFont, char endOfParagraph) {
		Vector lines = new Vector();
		int offset = 0;
		// Breaks text greedily by pixel width. A separator character ends a line, and two in a row
		// give an empty line. Each line keeps at least one character even if that character is
		// wider than maxWidth.
		int paragraphLen = paragraph.length();
		while (offset < paragraphLen) {
			int charCount = 1;
			// Empty line?
			if (paragraph.charAt(offset) == endOfParagraph) {
				// A separator at the start of a line produces an empty line.
				lines.addElement("");
				offset++;
				continue;
			}
			while (true) {
				// Check for end of paragraph
				if (offset + charCount < paragraphLen) {
					// The separator is dropped; the next line starts after it.
					if (paragraph.charAt(offset + charCount) == endOfParagraph) {
						lines.addElement(paragraph.substring(offset, offset + charCount));
						offset += charCount + 1;
						break;
					}
				} else {
					lines.addElement(paragraph.substring(offset));
					offset += charCount;
					break;
				}
				// Add letter to current line
				if (textFont.charsWidth(paragraph.toCharArray(), offset, charCount + 1) <= maxWidth) {
					// Keeps widening the line while the width of charCount + 1 characters still
					// fits.
					charCount++;
					continue;
				} else {
					// Move to next line
					lines.addElement(paragraph.substring(offset, offset + charCount));
					// When the next character would overflow, the line ends before it. For
					// example, with 12-pixel characters and maxWidth 152, lines break after 12
					// characters.
					offset += charCount;
					break;
				}
			}
		}

		int count = lines.size();
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	protected void hideNotify() {
		// The player is closed while the canvas is hidden; showNotify builds a new one.
		if (musicPlayer != null && soundOn) {
			if (musicPlayer != null) {
				musicPlayer.close();
				musicPlayer = null;
				System.gc();
			}
		}
		// Marks the key released so a key held when the canvas is hidden does not keep repeating.
		keyUp = true;
	}

	protected void showNotify() {
		// The splash screen does not start music; run starts it after the splash.
		if (screen != 12) {
			if (musicPlayer != null && soundOn) {
				try {
					musicPlayer.setMediaTime(0L);
					musicPlayer.start();
				} catch (Exception e) {
				}
			}
			if (soundOn) {
				InputStream midiStream = getClass().getResourceAsStream("1.mid");
				try {
					if (musicPlayer != null) {
						musicPlayer.close();
						musicPlayer = null;
					}
					musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
					musicPlayer.setLoopCount(-1);
					musicPlayer.start();
				} catch (Exception e) {
				}
			}
		}
		repaintPending = true;
		repaint();
	}

	private void drawPrompt(Graphics g) {
		// Black screen asking whether to pay to continue, with confirm and cancel labels over the
		// soft keys.
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
		g.setColor(255, 255, 255);
		g.drawString("迈克是否能成功", 88, 30, 17);
		g.drawString("帮助被陷害的哥哥", 88, 50, 17);
		g.drawString("逃出监狱?", 88, 70, 17);
		g.drawString("感谢支持国产游戏", 88, 130, 17);
		g.drawString("如继续游戏", 88, 150, 17);
		g.drawString("1.5元/条,不重复收费", 88, 170, 17);
		g.drawString("确定", 2, 220 - fontHeight - 1, 0);
		g.drawString("取消", 146, 220 - fontHeight - 1, 0);
	}

	public boolean sendSms(String destAddress, String message) {
		MessageConnection conn = null;
		// Returns true only if the message was sent and the connection closed without error.
		boolean sent = true;
		try {
			String addr = "sms://" + destAddress;
			conn = (MessageConnection) Connector.open(addr);
			TextMessage textMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(addr);
			textMessage.setPayloadText(message);
			conn.send(textMessage);
		} catch (Throwable t) {
			sent = false;
		}
		// If the connection never opened, the result is false.
		if (conn != null) {
			try {
				conn.close();
				return sent;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	// 标题动画与菜单
	public void drawIntro(Graphics g) {
		// After the backdrop settles, the flash image shows on every other frame until introTick
		// reaches 12, then the menu appears.
		if (introState == 2 && introTick < 12) {
			introTick++;
		}
		if (introState == 2 && introTick % 2 == 0) {
			flashOn = true;
		} else {
			flashOn = false;
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(titleImage, 0, 0, 0);
		if (introState != 0 && introState != 1) {
			backdrop = null;
		} else {
			g.drawImage(backdrop, 0, backdropY, 0);
		}
		if (introState == 0) {
			backdropY -= 6;
			// The backdrop moves 6 pixels per frame: from -20 it passes -137 after 20 frames, then
			// comes back past -68 after 13 more.
			if (backdropY < -137) {
				introState = 1;
			}
		} else if (introState == 1) {
			backdropY += 6;
			if (backdropY > -68) {
				introState = 2;
			}
		} else if (introState == 2) {
			if (flashOn) {
				g.drawImage(flashImage, 0, 0, 0);
			}
			if (introTick >= 12) {
				introState = 3;
			}
		} else if (introState == 3) {
			g.drawImage(arrowImage, 88, 186, 17);
			// 只显示菜单文字图中当前选中的一行
			g.setClip(88 - fontImage.getWidth() / 2, 184, 88, fontImage.getHeight() / 6);
			// The menu text image has one row per entry, 20 pixels apart; the clip shows one sixth
			// of the image, the selected row.
			g.drawImage(fontImage, 88, 184 - menuIndex * 20, 17);
			g.setClip(0, 0, getWidth(), getHeight());
		}
		if (introState == 2 || introState == 3) {
			// The two side sprites slide in from opposite edges as introSlide grows.
			g.drawImage(leftSprite, 0 + introSlide - 51, 59, 17);
			g.drawImage(rightSprite, 176 - introSlide + 53, 55, 17);
		}
		if (introSlide < 98) {
			introSlide += 2;
		}
	}
}
