/*
 * Reads one map from a binary stream and renders it as an isometric view on a 128x160 screen, with
 * a walking player sprite and dialog overlays. load must run first. It fills the terrain grid,
 * object list, NPC and item tables, dialog step lists, the '|'-separated text pool and key/value
 * pairs, and the drawing methods index into all of these. drawFrame is the per-frame entry: it
 * draws the world through drawWorld unless the current dialog step is a full-screen window, then
 * overlays the box chosen by that step's item kind. drawWorld shares a cached background image and
 * its origin with GameCanvas, and reuses that image when the view has moved by at most one cell.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapData {
	// ========== 全局共享资源 ==========
	public static SpriteSheet tileSet;                // 公共瓦片精灵包

	// ========== 核心地图属性 ==========
	public byte mapWidth, mapHeight;                  // 地图宽高（横纵瓦片数）
	/**
	 * View origin in cells; drawing subtracts it from every cell coordinate, so the cell at
	 * (offsetX, offsetY) lands on the screen origin used in drawWorld.
	 */
	public byte offsetX, offsetY, objectCount;        // 偏移坐标 + 动态对象数量
	/**
	 * Compared with GameCanvas.bufVariant to tell whether the cached background image belongs to
	 * this map.
	 */
	private byte variant;                             // 加载时传入的地图编号
	/**
	 * After load, pairCount keeps only the low four bits of its stored byte when that byte is
	 * positive.
	 */
	public byte dialogCount, pairCount;               // 对话总数 + 功能分组数

	// ========== 地形与对象系统 ==========
	public byte[][] tiles;                            // 地形网格（每格4位，<7可通行，&7为7时不绘制）
	/**
	 * Object arrays are parallel, indexed by object number below objectCount.
	 */
	public byte[] objectX, objectY;                   // 动态对象坐标
	public byte[] objectType;                         // 对象绘制用的瓦片编号
	public byte[] objectActive;                     // 对象状态（>0时绘制）

	// ========== 功能分组系统 ==========
	public byte[][] dialogText;                       // 对话文本ID序列
	/**
	 * Each entry lists item indices; drawFrame reads dialogNext[dialogRow][dialogCol] to pick the
	 * item whose itemKind selects the overlay.
	 */
	public byte[][] dialogNext;                       // 后续对话ID序列
	public byte[] dialogTarget;                       // 对话触发目标编号
	public byte[] npcKind;                            // NPC类型
	public byte[] itemKind;                           // 物品类型
	/**
	 * Read from the stream only for NPCs whose kind is not 1; other entries stay zero.
	 */
	public byte[] npcData;       // NPC动态数据（功能依类型而定）
	public byte[] extraA, extraB, extraC;            // 扩展参数（用途依类型而定）
	public byte[] itemSubtype, itemA, itemB, itemC; // 物品扩展数据

	// ========== 文本引擎 ==========
	public String text;       // 文本数据流
	/**
	 * Inclusive character bounds of each '|'-separated segment of text; segment i is
	 * text.substring(textStart[i], textEnd[i] + 1).
	 */
	public short[] textStart, textEnd;                // 文本片段边界索引
	/**
	 * High four bits of the stored pair-count byte.
	 */
	public byte pairShift;
	private byte npcCount, itemCount, stringCount;

	// ========== 动画与调试 ==========
	public int animTick = 0;                      // 动画帧计数器
	/**
	 * Walking frame counter, wrapped to 0 at 4; animTick wraps at 8 and drives the two-frame
	 * standing cycle.
	 */
	public int animFrame = 0;

	// ========== 关系映射系统 ==========
	public byte[] pairKeys, pairValues;               // 关系对象key-value映射

	// ========== 加载方法 ==========
	public void load(InputStream rs, byte num) throws IOException {
		this.variant = num;
		// All multi-byte reads are big-endian, as DataInputStream defines; a short stream throws
		// EOFException and leaves the fields read so far assigned.
		DataInputStream dis = new DataInputStream(rs);

		// ===== 基础属性加载 =====
		this.mapWidth = dis.readByte();
		this.mapHeight = dis.readByte();

		// ===== 地形数据加载（压缩存储）=====
		this.tiles = new byte[mapWidth][mapHeight];
		// Two tiles per byte, rounded up: a 5x3 map needs (15+1)>>1 = 8 bytes, and the last low
		// nibble is ignored.
		byte[] packed = new byte[(mapWidth * mapHeight + 1) >> 1];
		dis.readFully(packed);  // 读取压缩地图数据
		int idx = 0;
		// shift 1 means take the high nibble; it starts at 1, so the first tile of each byte comes
		// from bits 4-7.
		int shift = 1;
		// 解包4位/瓦片的地形数据（右移4位+掩码）
		for (byte y = 0; y < mapHeight; y++)
			for (byte x = 0; x < mapWidth; x++) {
				// Tiles are stored row by row with x fastest. Example: byte 0x3A gives tile 3,
				// then tile 10; tile 10 blocks movement because it is not below 7, yet it draws as
				// tile 10 & 7 = 2.
				tiles[x][y] = (shift != 0)
						? (byte) ((packed[idx] >>> 4) & 0x0F)   // 取高4位
						: (byte) (packed[idx] & 0x0F);            // 取低4位
				// Toggles shift and moves to the next byte only after the low nibble has been
				// used.
				if ((shift = shift == 0 ? 1 : 0) != 0)
					idx++;
			}

		// ===== 动态对象数据加载 =====
		objectCount = dis.readByte();
		// Each object is four bytes, in the order x, y, tile number, active flag.
		objectX = new byte[objectCount];
		objectY = new byte[objectCount];
		objectType = new byte[objectCount];
		objectActive = new byte[objectCount];
		for (int k = 0; k < objectCount; k++) {
			objectX[k] = dis.readByte();
			objectY[k] = dis.readByte();
			objectType[k] = dis.readByte();       // 对象对应瓦片编号
			objectActive[k] = dis.readByte();    // >0时绘制
		}

		// ===== NPC属性加载 =====
		npcCount = dis.readByte();
		// Each extra array has its own length and is filled only at indices below both its count
		// and npcCount, so entries past npcCount stay zero.
		byte extraACount = dis.readByte();      // 扩展参数A数量
		byte extraBCount = dis.readByte();      // 扩展参数B数量
		byte extraCCount = dis.readByte();      // 扩展参数C数量
		npcKind = new byte[npcCount];
		npcData = new byte[npcCount];
		extraA = new byte[extraACount];
		extraB = new byte[extraBCount];
		extraC = new byte[extraCCount];

		// Per NPC: kind, then a data byte unless kind is 1, then one byte for each extra array
		// whose count exceeds this index, so record length varies from NPC to NPC.
		for (byte i = 0; i < npcCount; i++) {
			npcKind[i] = dis.readByte();         // NPC类型
			// 类型不为1时加载动态数据
			if (npcKind[i] != 1) npcData[i] = dis.readByte();
			// 扩展参数按数量读取
			if (i < extraACount) extraA[i] = dis.readByte();
			if (i < extraBCount) extraB[i] = dis.readByte();
			if (i < extraCCount) extraC[i] = dis.readByte();
		}

		// ===== 物品属性加载 =====
		itemCount = dis.readByte();
		// The item block mirrors the NPC block: a count, three extra counts, then variable-length
		// records.
		byte xCount = dis.readByte();
		byte yCount = dis.readByte();
		byte zCount = dis.readByte();
		itemKind = new byte[itemCount];
		itemSubtype = new byte[itemCount];
		itemA = new byte[xCount];
		itemB = new byte[yCount];
		itemC = new byte[zCount];

		// A subtype byte is present unless kind is 1 or 16; missing subtypes stay zero.
		for (byte b = 0; b < itemCount; b++) {
			itemKind[b] = dis.readByte();          // 物品类型
			// 类型不为1和16时读取子类型
			if (itemKind[b] != 1 && itemKind[b] != 16)
				itemSubtype[b] = dis.readByte();
			// 扩展参数按数量读取
			if (b < xCount) itemA[b] = dis.readByte();
			if (b < yCount) itemB[b] = dis.readByte();
			if (b < zCount) itemC[b] = dis.readByte();
		}

		// ===== 对话序列加载 =====
		dialogCount = dis.readByte();
		// Each dialog record is a target byte, a length-prefixed list of text ids, then a
		// length-prefixed list of item indices.
		dialogText = new byte[dialogCount][];
		dialogNext = new byte[dialogCount][];
		dialogTarget = new byte[dialogCount];

		for (byte i = 0; i < dialogCount; i++) {
			dialogTarget[i] = dis.readByte();        // 触发目标
			// 加载当前文本序列
			byte charNum = dis.readByte();
			dialogText[i] = new byte[charNum];
			for (byte b = 0; b < charNum; b++) dialogText[i][b] = dis.readByte();
			// 加载后续对话序列
			charNum = dis.readByte();
			dialogNext[i] = new byte[charNum];
			for (byte b = 0; b < charNum; b++) dialogNext[i][b] = dis.readByte();
		}

		// ===== 文本数据处理 =====
		stringCount = dis.readByte();           // 文本片段总数
		// The length is a 16-bit big-endian count of bytes: 0x01,0x2C gives 300 bytes, i.e. 150
		// characters.
		int textBytes = (dis.readUnsignedByte() << 8) + dis.readUnsignedByte();  // 文本字节长度
		textStart = new short[stringCount + 1]; // 分段起始索引数组
		textEnd = new short[stringCount + 1];   // 分段结束索引数组
		byte[] strData = new byte[textBytes];
		dis.readFully(strData);                // 读取原始文本数据

		// 转换字节流为Unicode字符串
		StringBuffer sb = new StringBuffer();
		// Each byte pair becomes one UTF-16 char, high byte first: 0x00,0x41 gives 'A'. The low
		// byte is masked so values above 0x7F do not sign-extend into the high byte.
		for (int b = 0; b < textBytes; b += 2)
			sb.append((char) ((strData[b] << 8) + (strData[b + 1] & 0xFF)));
		this.text = new String(sb);

		// ===== 文本分段解析 =====
		byte segCount = 0;       // 当前分段序号
		// nextLenght starts at -1 so the first segment begins at index 0.
		short lastLenght, nextLenght = -1; // 前一个/当前分隔符位置
		// For "ab|cd", the '|' at index 2 records segment 0 as 0..1, and the tail step after the
		// loop records segment 1 as 3..4. The arrays hold stringCount + 1 entries, so at most
		// stringCount separators fit.
		for (short b = 0; b < (textBytes >> 1); b++) {
			if (sb.charAt(b) != '|') continue; // 无分隔符跳过

			lastLenght = nextLenght;    // 更新前一分隔符位置
			nextLenght = b;             // 记录当前分段结束位置

			// 记录分段边界（作为整体）
			textStart[segCount] = (short) (lastLenght + 1);
			textEnd[segCount] = (short) (nextLenght - 1);
			segCount++;
		}
		// 添加末尾分段
		textStart[segCount] = (short) (nextLenght + 1);
		// The text after the last separator, or the whole text when there is none, becomes the
		// final segment.
		textEnd[segCount] = (short) ((textBytes >> 1) - 1);

		// ===== 关系属性加载（NPC与物品关联）=====
		pairCount =dis.readByte();
		// A zero or negative byte skips the block, and pairKeys, pairValues and pairShift are then
		// not assigned by this load.
		if (pairCount > 0) {
			// 高4位为pairShift，低4位为数量
			pairShift = (byte) (pairCount >> 4);
			// Example: 0x23 gives pairShift 2 and three key/value byte pairs to read.
			pairCount=(byte) (pairCount & 0x0F);

			pairKeys = new byte[pairCount];
			pairValues = new byte[pairCount];
			for (byte b = 0; b < pairCount; b++) {
				pairKeys[b] = dis.readByte();
				pairValues[b] = dis.readByte();
			}
		}
	}


	// =========核心方法===============//

	public boolean isPassable(int x, int y) {
		// Cells outside the grid count as blocked.
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return false;
		// Values 0 to 6 are passable; 7 and above block.
		return (tiles[x][y] & 0x0F) < 7;
	}


	/**
	 * Timing text in milliseconds, written by drawWorld for each drawing stage. Each string
	 * changes only on frames that take the branch setting it.
	 */
	public static String drawBufText = "0";
	public static String drawTiledText = "0";
	public static String drawObjectText = "0";
	public static String saveSbText = "0";
	public static String drawPeopleText = "0";
	public static String drawScreenText = "0";

	/**
	 * Renders the map and player into GameCanvas.screenImage, then copies it to g1. itx, ity is
	 * the cell the sprite is drawn for; when it differs from GameCanvas.playerX/playerY, the view
	 * is shifted half a step by face, giving an in-between frame of a move.
	 */
	private void drawWorld(Graphics g1, int face, int itx, int ity) {
		// Screen position of the origin cell. A cell dx, dy away from the origin is drawn at x =
		// dix + 16(dx - dy), y = diy + 8(dx + dy); for example, dx 1, dy 0 gives (65, 72).
		byte dix = 49, diy = 64;
		boolean refresh = false;

		// 根据方向设置偏移量
		if (GameCanvas.playerX == itx && GameCanvas.playerY == ity) {
			// refresh marks a frame whose drawn cell matches the player's cell; only such frames
			// update the cached image.
			refresh = true;
		} else {
			// Half-step shift by face: 1 gives (-8,-4), 3 gives (+8,-4), 5 gives (+8,+4) and 7
			// gives (-8,+4); other faces leave the origin unchanged.
			dix += (face == 1 || face == 7 ? -8 : 0) + ((face == 3 || face == 5) ? 8 : 0);
			diy += (face == 1 || face == 3 ? -4 : 0) + ((face == 7 || face == 5) ? 4 : 0);
		}

		long tt = System.currentTimeMillis();

		Graphics g = GameCanvas.screenImage.getGraphics();

		// 清屏背景
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 160);

		// Full redraw when there is no cache, the cache belongs to another map, or its origin is
		// more than one cell away (sum of x and y distances above 1). Otherwise the cache is
		// shifted and patched.
		if (GameCanvas.bufImage == null || GameCanvas.bufVariant != variant || (Math.abs(GameCanvas.bufX - offsetX) + Math.abs(GameCanvas.bufY - offsetY) > 1)) {

			// 等距地块
			for (byte bi = 0; bi < mapWidth; bi++)
				for (byte bj = 0; bj < mapHeight; bj++)
					if ((tiles[bi][bj] & 0x07) != 7)
						tileSet.drawTile(g, tiles[bi][bj] & 0x07,
								dix + ((bi - offsetX) << 4) - ((bj - offsetY) << 4),
								diy + ((bi - offsetX) << 3) + ((bj - offsetY) << 3));
			// 物品
			for (byte bi = 0; bi < objectCount; bi++) {
				if (objectActive[bi] > 0) {
					tileSet.drawTile(g, objectType[bi],
							dix + ((objectX[bi] - offsetX) << 4) - ((objectY[bi] - offsetY) << 4),
							diy + ((objectX[bi] - offsetX) << 3) + ((objectY[bi] - offsetY) << 3));
				}
			}
		} else {
			int offsetLeft = 0;
			int offsetTop = 0;
			// Shifts the cached image by the isometric difference of origins; with bufX one above
			// offsetX and bufY equal, it moves by (16, 8).
			offsetLeft = (byte) (((GameCanvas.bufX - offsetX) << 4) - ((GameCanvas.bufY - offsetY) << 4));
			offsetTop = (byte) (((GameCanvas.bufX - offsetX) << 3) + ((GameCanvas.bufY - offsetY) << 3));
			if (!refresh) {
				// On in-between frames, the same half-step shift applied to dix, diy is applied to
				// the cached image.
				offsetLeft = (byte) (offsetLeft - ((face == 1 ? 8 : 0) + (face == 7 ? 8 : 0) - (face == 3 ? 8 : 0) - (face == 5 ? 8 : 0)));
				offsetTop = (byte) (offsetTop - ((face == 1 ? 4 : 0) - (face == 7 ? 4 : 0) + (face == 3 ? 4 : 0) - (face == 5 ? 4 : 0)));
			}
			// 清屏背景
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(GameCanvas.bufImage, offsetLeft, offsetTop, Graphics.LEFT | Graphics.TOP);
			drawBufText = "drawBufG: " + (System.currentTimeMillis() - tt);
			tt = System.currentTimeMillis();
			// A zero shift means the cache already matches the view, so no tiles are redrawn.
			if (offsetLeft != 0 || offsetTop != 0) {
				for (byte bi = 0; bi < mapWidth; bi++)
					for (byte bj = 0; bj < mapHeight; bj++)
						if ((tiles[bi][bj] & 0x07) != 7) {
							// Tiles whose positions fall inside the area the shifted cache covers,
							// for the direction the origin moved, are skipped; only the newly
							// exposed edge is drawn.
							short direction1 = (short) (dix + ((bi - offsetX) << 4) - ((bj - offsetY) << 4));
							short direction2 = (short) (diy + ((bi - offsetX) << 3) + ((bj - offsetY) << 3));
							// 缓存图已覆盖的区域不再重绘
							if ((GameCanvas.bufX > offsetX && direction1 >= 16 && direction2 >= 8)
									|| (GameCanvas.bufY < offsetY && direction1 >= 16 && direction2 < 78 + 56)
									|| (GameCanvas.bufX < offsetX && direction1 < 32 + 57 && direction2 < 78 + 56)
									|| (GameCanvas.bufY > offsetY && direction1 < 32 + 57 && direction2 >= 8)) {
							} else {
								tileSet.drawTile(g, tiles[bi][bj] & 0x07, direction1, direction2);
							}
						}
			}
			drawTiledText = "drawTiled: " + (System.currentTimeMillis() - tt);
			tt = System.currentTimeMillis();
			boolean mask = false;
			// Objects are redrawn only when the view origin or the map differs from the cache.
			if (GameCanvas.bufX != offsetX || GameCanvas.bufY != offsetY || GameCanvas.bufVariant != variant) {
				// 物品
				for (byte bi = 0; bi < objectCount; bi++) {
					if (objectActive[bi] > 0) {
						short direction3 = (short) (dix + ((objectX[bi] - offsetX) << 4) - ((objectY[bi] - offsetY) << 4));
						short direction4 = (short) (diy + ((objectX[bi] - offsetX) << 3) + ((objectY[bi] - offsetY) << 3));

						// Objects for which tileSet.hits reports a hit for the move direction are
						// skipped. Once any object has been drawn, mask bypasses the test, and
						// every later active object is drawn.
						if (!mask && ((GameCanvas.bufX > offsetX && tileSet.hits(objectType[bi], direction3, direction4, 16, 8,
								89 + 38, 55 + 104)) ||
								(GameCanvas.bufY < offsetY && tileSet.hits(objectType[bi], direction3, direction4, 16, 0,
										89 + 38, 47 + 96)) ||
								(GameCanvas.bufX < offsetX && tileSet.hits(objectType[bi], direction3, direction4, 0, 0,
										40 + 57, 47 + 96)) ||
								(GameCanvas.bufY > offsetY && tileSet.hits(objectType[bi], direction3, direction4, 0, 8,
										40 + 57, 55 + 104)))) {
						} else {
							tileSet.drawTile(g, objectType[bi], direction3, direction4);
							mask = true;
						}
					}
				}
			}
		}

		// The save happens before the player sprite and the object redraw, so bufImage holds
		// terrain and objects only. g1 gets this frame now, and again with the sprite at the end.
		if (refresh && (GameCanvas.bufX != offsetX || GameCanvas.bufY != offsetY || GameCanvas.bufVariant != variant)) {
			GameCanvas.bufVariant = variant;
			GameCanvas.bufX = offsetX;
			GameCanvas.bufY = offsetY;
			g1.drawImage(GameCanvas.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawObjectText = "drawObject: " + (System.currentTimeMillis() - tt);
			tt = System.currentTimeMillis();
			// Requires GameCanvas.bufImage to be non-null; this branch does not create it.
			Graphics g0 = GameCanvas.bufImage.getGraphics();
			g0.drawImage(GameCanvas.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			saveSbText = "Save SB: " + (System.currentTimeMillis() - tt);
			tt = System.currentTimeMillis();
		}
		// 坐标在地图内时按面朝方向绘制人物
		if (itx >= 0 && ity >= 0 && itx < mapWidth && ity < mapHeight) {
			// The counters advance only while the cell lies inside the map; both wrap before use,
			// so animTick stays 0..7 and animFrame stays 0..3.
			animTick++;animFrame++;
			if (animFrame==4)animFrame=0;
			if (animTick == 8) animTick = 0;
			// Faces pair up on sprite rows: faces 0-1, 2-3, 4-5 and 6-7 use tiles starting at 0,
			// 4, 8 and 12. Standing frames alternate base and base+1 every four ticks; in-between
			// frames use base+2 for animFrame 0-1 and base+3 for 2-3. Faces outside 0..7 draw no
			// sprite.
			if (face < 2) {
				// The sprite is placed from the fixed origin 49, 64 rather than dix, diy, so the
				// half-step shift does not move it.
				if (refresh) {
					if (animTick < 4)
						GameCanvas.spriteSheet.drawTile(g, 0, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animTick < 8)
						GameCanvas.spriteSheet.drawTile(g, 1, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else {
						animTick = 0;
						GameCanvas.spriteSheet.drawTile(g, 0, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					}
				} else {
					if (animFrame < 2)
						GameCanvas.spriteSheet.drawTile(g, 2, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 4)
						GameCanvas.spriteSheet.drawTile(g, 3, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 5) {
						GameCanvas.spriteSheet.drawTile(g, 1, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					} else {
						GameCanvas.spriteSheet.drawTile(g, 2, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					}
				}
			} else if (face >= 2 && face < 4) {
				if (refresh) {
					if (animTick < 4)
						GameCanvas.spriteSheet.drawTile(g, 4, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animTick < 8)
						GameCanvas.spriteSheet.drawTile(g, 5, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else {
						animTick = 0;
						GameCanvas.spriteSheet.drawTile(g, 4, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					}
				} else {
					if (animFrame < 2)
						GameCanvas.spriteSheet.drawTile(g, 6, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 4)
						GameCanvas.spriteSheet.drawTile(g, 7, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 5) {
						GameCanvas.spriteSheet.drawTile(g, 5, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					} else {
						GameCanvas.spriteSheet.drawTile(g, 6, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					}
				}
			} else if (face >= 4 && face < 6) {
				if (refresh) {
					if (animTick < 4)
						GameCanvas.spriteSheet.drawTile(g, 8, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animTick < 8)
						GameCanvas.spriteSheet.drawTile(g, 9, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else {
						animTick = 0;
						GameCanvas.spriteSheet.drawTile(g, 8, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					}
				} else {
					if (animFrame < 2)
						GameCanvas.spriteSheet.drawTile(g, 10, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 4)
						GameCanvas.spriteSheet.drawTile(g, 11, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 5) {
						GameCanvas.spriteSheet.drawTile(g, 9, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					} else {
						GameCanvas.spriteSheet.drawTile(g, 10, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					}
				}
			} else if (face >= 6 && face < 8) {
				if (refresh) {
					if (animTick < 4)
						GameCanvas.spriteSheet.drawTile(g, 12, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animTick < 8)
						GameCanvas.spriteSheet.drawTile(g, 13, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else {
						animTick = 0;
						GameCanvas.spriteSheet.drawTile(g, 12, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					}
				} else {
					if (animFrame < 2)
						GameCanvas.spriteSheet.drawTile(g, 14, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 4)
						GameCanvas.spriteSheet.drawTile(g, 15, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
					else if (animFrame < 5) {
						GameCanvas.spriteSheet.drawTile(g, 13, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					} else {
						GameCanvas.spriteSheet.drawTile(g, 14, 49 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 64 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3));
						animFrame = 0;
					}
				}
			}
			// 重绘遮挡人物的物品
			g.setClip(57 - 4, 48 - 1, 22, 30);
			// Under a clip around the sprite area, this redraws active objects over the sprite. An
			// object qualifies when it lies at or beyond the drawn cell or the player cell on both
			// axes and sits on neither cell. tileSet.overlaps must also report that it overlaps
			// the sprite's box.
			for (byte bi = 0; bi < objectCount; bi++) {
				if (objectActive[bi] > 0)
					if ((itx <= objectX[bi] && ity <= objectY[bi]) || (GameCanvas.playerX <= objectX[bi] && GameCanvas.playerY <= objectY[bi]))
						if (itx == objectX[bi] && ity == objectY[bi]) ;
						else if (GameCanvas.playerX == objectX[bi] && GameCanvas.playerY == objectY[bi]) ;
						else if (tileSet.overlaps(objectType[bi], dix + ((objectX[bi] - offsetX) << 4) - ((objectY[bi] - offsetY) << 4), diy + ((objectX[bi] - offsetX) << 3) + ((objectY[bi] - offsetY) << 3), 57 - 4 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 48 - 1 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3), 74 + ((itx - offsetX) << 4) - ((ity - offsetY) << 4), 76 + ((itx - offsetX) << 3) + ((ity - offsetY) << 3))) {
							tileSet.drawTile(g, objectType[bi], dix + ((objectX[bi] - offsetX) << 4) - ((objectY[bi] - offsetY) << 4), diy + ((objectX[bi] - offsetX) << 3) + ((objectY[bi] - offsetY) << 3));
						}
			}
			// Restores the full-screen clip so later drawing on screenImage is not cut.
			g.setClip(0, 0, 128, 160);
		}
		drawPeopleText = "draw People: " + (System.currentTimeMillis() - tt);
		tt = System.currentTimeMillis();
		g1.drawImage(GameCanvas.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP); //最后绘制
		drawScreenText = "draw Screen: " + (System.currentTimeMillis() - tt);
		tt = System.currentTimeMillis();
		// While lineTotal is at least 1 and lineCurrent has not passed its last line,
		// GameCanvas.nextState is set to 31 on every frame.
		if (GameCanvas.lineTotal >= 1 && GameCanvas.lineCurrent <= GameCanvas.lineTotal - 1) {
			GameCanvas.nextState = 31;
		}
	}

	/**
	 * Requires GameCanvas.dialogState.dialogRow to be -1 or a valid dialog index, with dialogCol
	 * inside that dialog's dialogNext list. The item found there selects a kind 6, 7 or 8 overlay;
	 * other kinds draw none.
	 */
	public void drawFrame(Graphics g, int face, int itx, int ity) {
		boolean isWindow = false;
		// Kind 8 covers the whole screen, so the world is not drawn beneath it.
		if (GameCanvas.dialogState.dialogRow != -1 && itemKind[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]] == 8) isWindow = true;
		if (!isWindow) drawWorld(g, face, itx, ity);
		// 对话气泡绘制逻辑
		if (GameCanvas.dialogState.dialogRow == -1) return;
		switch (itemKind[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]]) {
			// Boxed speech paged two lines at a time. The string id comes from itemA, and subtypes
			// 1 and 2 prepend a fixed speaker label ending in a full-width colon.
			case 6: // 多行文本
				int py = 108;
				String str = text.substring(textStart[itemA[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]]], textEnd[itemA[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]]] + 1);
				if (itemSubtype[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]] == 1) // 添加说话人名
					str = new StringBuffer(str).insert(0, "迈克尔：").toString();
				if (itemSubtype[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]] == 2) // 添加说话人名
					str = new StringBuffer(str).insert(0, "林肯：").toString();
				GameCanvas.drawBox(g, 0, 1 + py, 126, 160 - 2, true); // 对话框背景
				// 内容切割显示
				int row = GameCanvas.scrollLine * GameCanvas.charsPerLine * 2;
				// Each page is 2 * charsPerLine characters: with charsPerLine 7 and scrollLine 1,
				// characters 14..27 are taken, cut at the string end.
				int col = row + (GameCanvas.charsPerLine << 1);
				if (col >= str.length()) col = str.length();				// 安全边界
				String textCut = str.substring(row, col);
				// 正文白色
				g.setColor(0xFFFFFF);
				// Lines start at a left margin that centres charsPerLine full-width glyphs. Two
				// lines are spaced by font height plus a quarter and centred vertically below py;
				// height 16 puts the first line at ((160-108-32-4)>>1)+108 = 116.
				if (textCut.length() <= GameCanvas.charsPerLine) {
					g.drawString(textCut, (128 - (GameCanvas.charsPerLine * GameCanvas.font.charWidth('中'))) >> 1, ((160 - py - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + py, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(textCut.substring(0, GameCanvas.charsPerLine), (128 - (GameCanvas.charsPerLine * GameCanvas.font.charWidth('中'))) >> 1, ((160 - py - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + py, Graphics.TOP | Graphics.LEFT);
					g.drawString(textCut.substring(GameCanvas.charsPerLine, textCut.length()), (128 - (GameCanvas.charsPerLine * GameCanvas.font.charWidth('中'))) >> 1, ((160 - py - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + py + GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
				}
				// On the first page, the text up to and including the first full-width colon is
				// drawn again in a highlight colour; without a colon, indexOf gives -1 and an
				// empty string is drawn.
				if (GameCanvas.scrollLine == 0) {
					g.setColor(0xCCCC66);    // 首段冒号及其前文字高亮
					g.drawString(textCut.substring(0, textCut.indexOf("：") + 1), (128 - (GameCanvas.charsPerLine * GameCanvas.font.charWidth('中'))) >> 1, ((160 - py - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + py, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 7: // 单行文本
				// Kinds 7 and 8 take the string id from itemSubtype, unlike kind 6, which uses
				// itemA; row is reused to hold that id.
				row = itemSubtype[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]];
				GameCanvas.drawMessage(g, text.substring(textStart[row], textEnd[row] + 1));
				break;
			case 8: // 演示窗口
				row = itemSubtype[dialogNext[GameCanvas.dialogState.dialogRow][GameCanvas.dialogCol]];
				str = text.substring(textStart[row], textEnd[row] + 1);
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				g.setColor(0xffffff);
				// Splits the string into lines of charsPerLine characters, with the last line
				// taking the remainder, centred at x 64 (anchor 0x11 is HCENTER | TOP). The block
				// starts at the two-line vertical position and grows downward with no extra
				// spacing.
				for (byte iu = 0; str.length() > GameCanvas.charsPerLine * iu; iu++) {
					if (str.length() > GameCanvas.charsPerLine * (iu + 1)) {    // 安全边界
						g.drawString(str.substring(GameCanvas.charsPerLine * iu, GameCanvas.charsPerLine * (iu + 1)), 64, ((160 - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + GameCanvas.font.getHeight() * iu, 0x00000011);
					} else {
						g.drawString(str.substring(GameCanvas.charsPerLine * iu, str.length()), 64, ((160 - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2)) >> 1) + GameCanvas.font.getHeight() * iu, 0x00000011);
					}
				}
				break;
		}
	}
}
