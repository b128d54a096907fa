/*
 * Keeps static layout state for one horizontal row of menu buttons and draws their panel.
 * layoutItems must run first: it stores labels, values and the selection, sets mode to 3, and
 * spaces the buttons across GameScreen.panelWidth. drawFrame then draws the panel and a divider.
 */
import javax.microedition.lcdui.Graphics;

public class MenuLayout {
	private static int itemSpan;    // 按钮列距（像素）
	private static int startX;          // 首按钮左x坐标
	private static String[] labels; // 按钮文字数组
	private static int[] values;        // 按钮值数组
	private static int selectedIndex;       // 当前选中按钮索引
	public static int mode = 0;

	public static void layoutItems(int sel, String[] opts, int[] vals, int unused) {
		selectedIndex = sel;
		labels = opts;
		values = vals;
		mode = 3;

		// 计算按钮间距：(屏宽 - 按钮总宽 - 两端边距)/(按钮数+1)
		int w = GameScreen.font.stringWidth(opts[0]);
		int totalW = w * opts.length;
		int margin = GameScreen.panelWidth - 3 - 3 - totalW;
		// All buttons take the first label's width, with 3-pixel edges: panel 128, width 24, three
		// labels gives gap (128-6-72)/4 = 12, startX 15 and itemSpan 36.
		int gap = margin / (opts.length + 1);
		startX = 3 + gap;
		itemSpan = w + gap;
	}

	public static void drawFrame(Graphics g, boolean fullscreen) {
		// 默认使用屏幕尺寸
		int pw = GameScreen.panelWidth;
		int ph = GameScreen.panelHeight;

		// 固定使用128x160尺寸
		if (fullscreen) {
			pw = 128;
			ph = 160;

			// Fullscreen fixes the start and span, whatever layoutItems computed.
			startX = 15;
			itemSpan = 60;
		}

		// 绘制背景框
		GameScreen.drawPanel(g, 0, 0, pw, ph, true);

		// 绘制分隔线（标题下方）
		g.setColor(0xB8B7B6);
		g.drawLine(1, GameScreen.fontHeight + 8, pw - 2, GameScreen.fontHeight + 8);
	}

	/**
	 * Always reports false, whatever the key.
	 */
	public static boolean isEnabled(int key) {
		return false;
	}
}
