/*
 * Runs every screen outside the map view: the intro animation and main menu, the help pages, the
 * saved-character prompts, bag and equipment management, skills, potion purchase, quest progress,
 * the story scroll, and an online stone trial. screenState picks the screen. changeScreen switches
 * to a state, resets the cursor, loads images and, for the main menu, reads the saved record into
 * game. onKeyPressed changes game data and picks the next state, while paint draws the state and
 * also drives the loading steps and the story scroll. finishAction hands control back to
 * game.mapScreen, so a map screen must exist before it runs. The trial posts requests on a worker
 * thread through run, which parses a '|'-separated reply and opens LCDUI forms whose commands come
 * back through commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// 菜单、人物管理与联网试炼等界面

public final class GameScreen2
implements Runnable, CommandListener
{
	public GameScreen game; // 主要主类
	/**
	 * Copied from game.graphics in the constructor and copied again at the start of every paint,
	 * because the drawing helpers mix this field with game.graphics directly.
	 */
	public Graphics graphics; // 屏幕画笔
	/**
	 * States in use: 1 menu, 3 and 4 help pages, 6 bag list, 7 equipment, 8 skills, 9 quest
	 * progress, 17 potion purchase, 18 purchase-or-drop choice, 19 skill upgrade, 20 stone trial,
	 * 21, 23 and 26 network waits, 22, 24 and 25 forms, 30 loading, 31 to 33 record prompts, 34
	 * story, and 40 exit confirmation.
	 */
	public byte screenState; // 界面状态
	/**
	 * In state 1, values 0 to 294 run the intro and 1000 to 1005 animate the menu icons. In the
	 * network wait states it cycles 0 to 3 to blink the text. changeScreen resets it to 0.
	 */
	public int frameCounter; // 动画计数器
	/**
	 * These images stay null until the constructor or changeScreen loads them. The three intro
	 * images are set back to null once the intro ends or is skipped.
	 */
	public Image moboxImage = null, logoImage = null, molongImage = null, coverImage = null, // 图片
	menuImage = null, iconImage = null, form0Image = null, form1Image = null,
	frame0Image = null, frame1Image = null, loadingImage = null, back0Image = null,
	back1Image = null, icon2Image = null, icon4Image = null, infoImage = null,
	numberImage = null, titleImage = null;
	/**
	 * Drawn one per row, 14 pixels apart, while the logo fades in during the second logo phase.
	 */
	public String[] creditLines = {  // 标题
	"示例游戏工作室",           "演示开发组",
	"版 权 所 有",                  "www.studio.example"
	};
	/**
	 * Indexed by item type 0 to 4, which is derived from the item id. Paired with itemFirstStats,
	 * and secondStatNames is paired with itemSecondStats, for the bonus text shown under a list or
	 * equipment row.
	 */
	public String[] firstStatNames = { "防御", "攻击", "防御", "攻击", "攻击"}; // 装备第一项属性名
	public String[] secondStatNames = { "魔力", "魔力", "生命", "生命", "防御"}; // 装备第二项属性名
	/**
	 * Maps an equipment-screen row 0 to 4 to the item type and game.equipment slot it holds, so
	 * row 1 holds type 4. The bag list also uses it to pick each item's icon column.
	 */
	public byte[] slotTypes = { 0, 4, 2, 3, 1 }; // 装备槽类型
	/**
	 * Sale gold per item level, indexed by item type; an item of level 10 and type 2 sells for 10
	 * * 30 = 300.
	 */
	public byte[] saleRates = { 25, 15, 30, 20, 35 }; // 出售价格系数
	/**
	 * Three strings per skill, read at selectedIndex * 3: the skill name, the text placed before
	 * the effect value, and the text placed after it.
	 */
	public String[] skillLabels = // 技能说明文字
	{
		"治愈术", "回复", "点体力", "精神战法","提高攻击伤害", "%", "金刚护体", "抵消", "%所受伤害",
		"破邪密术", "能穿越", "级结界"
	};
	/**
	 * Each skill starts at 24 * skill, with rows of six at offsets 0 (required level), 6 (cost),
	 * 12 (effect) and 18 (point cost), indexed by level. A skill at level L reads its effect at
	 * +12 + L - 1, and its next-level requirement and cost at +L and +6 + L. The fourth skill has
	 * only the level and cost rows, and its effect text comes from a name list in paint.
	 */
	public short[] skillTable = // 技能数据表,每个技能24项
	{                           
		1, 9, 17, 25, 32, 42, // 治愈术 所需等级
		80, 490, 880, 1400, 1770, 2470, // 治愈术 学习费用
		35, 50, 65, 80, 100, 140, // 治愈术 效果值
		20, 25, 30, 35, 40, 45, // 治愈术 消耗点数
		4, 13, 22, 30, 38, 45, // 精神战法 所需等级
		230, 810, 1360, 1840, 2220, 2450, // 精神战法 学习费用
		5, 10, 15, 20, 25, 30, // 精神战法 效果值
		2, 4, 6, 8, 10, 12, // 精神战法 消耗点数
		5, 12, 25, 34, 41, 46, // 金刚护体 所需等级
		300, 920, 1480, 2100, 2350, 2660, // 金刚护体 学习费用
		8, 16, 24, 32, 40, 50, // 金刚护体 效果值
		2, 4, 6, 8, 10, 15, // 金刚护体 消耗点数
		6, 11, 16, 22, 27, 50, // 破邪密术 所需等级
		370, 770, 930, 1230, 1750, 2870 // 破邪密术 学习费用
	}; 
	/**
	 * itemNames and the three tables below are all indexed by item id 0 to 120, where id 0 marks
	 * an empty equipment slot. itemNames is loaded lazily by changeScreen and released by
	 * finishAction.
	 */
	public String[] itemNames = null; // 物品名称
	public short[] itemFirstStats = null; // 物品第一项加成
	public short[] itemSecondStats = null; // 物品第二项加成
	/**
	 * An item's type comes from its id: ids above 100 are type 4, the rest are (id - 1) / 20. For
	 * example, id 45 gives type 2 and id 20 gives type 0.
	 */
	public byte[] itemLevels = null; // 物品等级
	/**
	 * The highlighted row on most screens. In state 30 it is the loading step, and in state 34 it
	 * is the index of the first visible story line.
	 */
	private byte selectedIndex; // 选择项索引
	public int centerX, centerY; // 中心位置
	/**
	 * Remembers the menu row, help page or equipment row across a screen switch. In state 34 it is
	 * reused as the y offset of the scrolling story text.
	 */
	public int savedSelection = 0; // 存储选择
	/**
	 * Index of the first bag item shown in state 6. All bag lookups take (selectedIndex +
	 * scrollOffset) modulo the bag size.
	 */
	public byte scrollOffset = 0; // 滚动偏移
	/**
	 * The four flags below are sub-modes of the bag list in state 6. equipMode is entered from the
	 * equipment screen, dropMode from the purchase-or-drop choice, and selectMode and
	 * discardConfirm are the confirmation steps.
	 */
	public boolean equipMode; // 装备模式
	public boolean dropMode; // 丢弃模式
	public boolean selectMode; // 选择模式
	public boolean discardConfirm; // 丢弃确认
	/**
	 * Picks the state 30 loading caption: true when a saved character is being loaded, false for a
	 * new game, which uses pageTitle.
	 */
	public boolean mapChangeTitle; // 载入记录标志
	public String pageTitle = null; // 页面标题
	/**
	 * optionsForm and the fields below are the online trial forms. run builds areaChoice and
	 * serverChoice from the server reply before opening the form that shows them.
	 */
	public Form optionsForm = null; // 选项表单
	public TextField nameField = null; // 文本输入条
	public ChoiceGroup areaChoice = null, serverChoice = null; // 选条
	public String resultText = null; // 结果文本
	public String[] areaNames = null, serverNames = null; // 选条内容
	public String selectedArea = null, selectedGroup = null; // 已选地区,分组
	public String roleName = null; // 角色名称
	/**
	 * The address text that run sends, UTF-8 encoded, as the POST body.
	 */
	public String requestUrl = null; // 请求网址
	/**
	 * Set after a verification reply. While it is set, OK in state 20 resubmits with the same
	 * area, group and role name instead of starting from the area list.
	 */
	public boolean trialDone; // 已试炼
	/**
	 * Set when a new game starts. Loading then ends with the story screen, and finishAction moves
	 * the fresh map to state 50 to save.
	 */
	public boolean pendingSave; // 等待存档
	/**
	 * Set when changeScreen reads record 1. It decides between the overwrite prompt and the
	 * new-game prompt on the menu.
	 */
	public boolean recordLoaded; // 记录已读
	public Thread worker = null; // 运行线程
	/**
	 * Set before each worker thread starts and cleared after a successful reply, which ends the
	 * loop in run.
	 */
	public boolean requestRunning; // 请求运行中
	/**
	 * Lines of the ending story, loaded when state 34 is entered and released by finishAction.
	 */
	public String[] storyLines = null; // 剧情文本行


	// 初始化界面
	public GameScreen2(GameScreen maingame)
	{
		int i = 0;
		DataInputStream itembin = null;
		game = maingame;
		graphics = game.graphics;
		centerX = GameScreen.screenWidth / 2;
		centerY = GameScreen.screenHeight / 2;
		// 121 slots cover item ids 0 to 120. item.bin holds, for each id in order, two shorts and
		// a byte, so 5 bytes per id and 605 bytes in all. If the read fails, the exception is
		// caught silently and the rest of the tables stay at zero.
		itemNames = new String[121];
		itemFirstStats = new short[121];
		itemSecondStats = new short[121];
		itemLevels = new byte[121];
		
		try
		{
			// The panel images are loaded here once, because drawPanel draws from them on every
			// screen.
			form0Image = Image.createImage("/form0.png");
			form1Image = Image.createImage("/form1.png");
			infoImage = game.loadImage("/info.png", (byte)0);
			numberImage = game.loadImage("/num2.png", (byte)0);
			titleImage = game.loadImage("/title.png", (byte)0);
			itembin = new DataInputStream ( this.getClass().getResourceAsStream("/item.bin"));
			for (i = 0; i <= 120; i ++) // 读属性数据
			{
				itemFirstStats[i] = itembin.readShort(); // 读第一项加成
				itemSecondStats[i] = itembin.readShort(); // 读第二项加成
				itemLevels[i] = itembin.readByte(); // 读等级
			}
			itembin.close();
		}
		catch (Exception e)
		{
		}
	}
	
	
	// 键盘事件
	public final void onKeyPressed(int keyCode)
	{
		// Key codes used: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right
		// soft key. Each case only changes state; paint does all the drawing on the next frame.
		switch (screenState)
		{
		case 1: // 主目录
			// During the intro, any key skips straight to the menu. Setting the counter to 1000
			// makes paint draw the menu, and the break consumes the key.
			if (frameCounter < 1000) // 停止动画
			{
				moboxImage = null;logoImage = null;molongImage = null;
				frameCounter = 1000;
				break;
			}
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				switch (selectedIndex) // 上下选择
				{
				case 0: // 开始游戏
					if (recordLoaded) // 已有记录
					{
						changeScreen((byte) 31, (byte)0, true); // 是否覆盖
					}
					else
					{
						// A null mapScreen makes the loading screen create a new MapScreen on its
						// first step.
						game.mapScreen = null; // 初始化游戏
						pendingSave = true;
						pageTitle = game.dialogText[15];
						changeScreen((byte) 30, (byte)0, true); // 事件进度
					}
					break;
				case 1: // 读取记录
					if (!recordLoaded) // 没有记录
					{
						changeScreen((byte) 33, (byte)0, true); // 开始新游戏
					}
					else
					{
						changeScreen((byte) 32, (byte)0, true); // 是否读取
					}
					break;
				case 2: // 帮助信息
					savedSelection = selectedIndex; // 保存选项
					changeScreen((byte) 3, (byte)0, true); // 帮助信息画面
					break;
				case 3: // 退出键
					game.quitRequested = true; // 请求退出
					break;
				}
				break;
			case -1: case -2: // 上下键
				// Four menu rows, so the cursor wraps from row 3 back to row 0.
				moveCursor(keyCode, 4); // 选择移动
				break;
			}
			break;
		case 3: case 4: // 帮助信息、关于游戏
			switch (keyCode)
			{
			case -6: // OK键
				try
				{
					// Per MIDP, platformRequest returns true when the application must exit before
					// the request can be served. The exit confirmation then receives 0 from state
					// 4 or 1 from state 3, so Back can return to the same kind of page, and
					// savedSelection restores the page number.
					if (game.midlet.platformRequest("http://wap.studio.example/status?id=6"))
					{
						savedSelection = selectedIndex; // 保存选项
						if (screenState == 4)
						{
							changeScreen((byte) 40, (byte)0, false); // 操作提示
						}
						else
						{
							changeScreen((byte) 40, (byte)1, false);
						}
					}
				}
				catch (Exception e) // 访问互联网失败
				{
				}
				break;
			case -7: // 返回键
				if (screenState == 4)
				{
					finishAction();
				}
				else
				{
					// Selection 2 puts the cursor on the help row. newImages is false, so the menu
					// images are kept, and the counter jump skips the intro.
					changeScreen((byte) 1, (byte)2, false); // 切换主目录
					frameCounter = 1000; // 完成动画
				}
				break;
			// Five help pages of ten lines each; the select key also turns the page forward.
			case -1: case -2: case -5: // 上下键
				moveCursor(keyCode, 5); // 选择移动
			}
			break;
		case 6: // 丢弃物品、装备更换
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				if (equipMode) // 装备模式
				{
					byte item;
					byte itemType = 0;
					// The highlighted item is the bag element at (selectedIndex + scrollOffset)
					// modulo the bag size.
					if (game.bag.size() > 0) // 背包中有物品
					{
						item = ((Byte) game.bag.elementAt((selectedIndex + scrollOffset) % game.bag.size())).byteValue(); // 取物品
						// For example, id 105 is type 4, id 41 gives (41 - 1) / 20 = 2, and id 1
						// gives 0.
						if (item > 100) // 编号大于100为第五类
						{
							itemType = 4;
						}
						else
						{
							itemType = (byte) ((item - 1) / 20); // 取类型
						}
						// 可以装备
						if (itemType == slotTypes[savedSelection] && itemLevels[item] <= game.playerLevel)
						{
							// The swap puts the previously worn item back at the front of the bag.
							// When the slot held 0, nothing is reinserted, so the bag shrinks by
							// one.
							byte equipItem = game.equipment[slotTypes[savedSelection]]; // 取装备
							game.equipment[slotTypes[savedSelection]] = item; // 置新装备
							game.bag.removeElementAt((selectedIndex + scrollOffset) % game.bag.size()); // 删背包
							if (equipItem != 0) // 装备非空
							{
								game.bag.insertElementAt(new Byte(equipItem), 0); // 放回背包
							}
							equipMode = false; // 结束装备
							// Stats are recomputed before returning to the equipment screen, with
							// the same row restored from savedSelection.
							game.refreshStats(false, false, true, false); // 更新属性
							changeScreen((byte) 7, (byte)savedSelection, false); // 更换人物
						}
					}
				}
				else if (!discardConfirm && !selectMode) // 查看
				{
					// The first OK on a non-empty list only arms a confirmation: discardConfirm in
					// drop mode, selectMode otherwise. The second OK performs the removal.
					if (game.bag.size() > 0) // 有物品
					{
						if (dropMode) // 丢弃模式
						{
							discardConfirm = true; // 丢弃确认
						}
						else
						{
							selectMode = true; // 转入选择
						}
						
					}
				}
				else if (discardConfirm) // 丢弃确认
				{
					byte itemType = 0;
					byte discardItem = ((Byte) game.bag.elementAt((selectedIndex + scrollOffset) % game.bag.size())).byteValue(); // 取物品
					if (discardItem > 100)
					{
						itemType = 4;
					}
					else
					{
						itemType = (byte) ((discardItem - 1) / 20);
					}
					// Selling pays the item level times the type's rate; a level 12 item of type 1
					// gives 12 * 15 = 180 gold.
					game.gold = game.gold + itemLevels[discardItem] * saleRates[itemType]; // 卖出得金币
					discardConfirm = false; // 结束确认
					byte itemIndex = (byte) ((selectedIndex + scrollOffset) % game.bag.size());
					// The cursor is moved before the removal so the highlight stays inside the
					// shorter list. Unscrolled, the cursor steps up if it sat on the last item.
					// Scrolled to the end (scrollOffset + 5 equals the size), the view scrolls
					// back one, so 7 items at offset 2 become 6 items at offset 1.
					if (scrollOffset == 0) // 滚动
					{
						if (selectedIndex > 0 && selectedIndex + 1 == game.bag.size())
						{
							selectedIndex --;
						}
					}
					else if (scrollOffset + 5 == game.bag.size()) // 滚动更新
					{
						scrollOffset --;
					}
					// itemIndex was taken before the cursor moved, so the item that was confirmed
					// is the one removed.
					game.bag.removeElementAt(itemIndex);
				}
				else // 选择模式
				{
					// Confirming in selectMode removes the item with the same cursor adjustment as
					// a sale, but adds no gold.
					selectMode = false; // 结束选择
					int itemIndex = (selectedIndex + scrollOffset) % game.bag.size();
					if (scrollOffset == 0) // 滚动
					{
						if (selectedIndex > 0 && selectedIndex + 1 == game.bag.size())
						{
							selectedIndex --;
						}
					}
					else if (scrollOffset + 5 == game.bag.size()) // 滚动更新
					{
						scrollOffset --;
					}
					game.bag.removeElementAt(itemIndex);
				}
				break;
			case -7: // 返回键
				// Each Back press unwinds one level: equip mode returns to the equipment screen, a
				// pending confirmation is cancelled, drop mode returns to the choice screen, and
				// otherwise the screen closes.
				if (equipMode) // 装备模式
				{
					// screenState is set directly rather than through changeScreen, so the images
					// stay loaded and only the row is restored.
					screenState = 7;
					selectedIndex = (byte) savedSelection; // 取选择
					equipMode = false;
				}
				else if (selectMode) // 选择
				{
					selectMode = false;
				}
				else if (discardConfirm) // 丢弃确认
				{
					discardConfirm = false;
				}
				else if (dropMode) // 丢弃模式
				{
					dropMode = false;
					changeScreen((byte) 18, (byte)0, false);
				}
				else
				{
					finishAction(); // 完成指令
				}
				break;
			case -1: case -2: // 上下键
				// The cursor moves only when there are at least two items and no confirmation is
				// pending.
				if (game.bag.size() > 1 && !selectMode && !discardConfirm) // 可选多个
				{
					moveCursor(keyCode, 5); // 选择移动
				}
			}
			break;
		case 7: // 装备
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				// The equipment row is kept in savedSelection. The bag list maps it through
				// slotTypes to check, compare and swap the item.
				equipMode = true; // 装备模式
				savedSelection = selectedIndex; // 存储选择
				changeScreen((byte) 6, (byte)0, false); // 物品列表
				break;
			case -7: // 返回键
				finishAction(); // 完成指令
				break;
			case -1: case -2: // 上下键
				moveCursor(keyCode, 5); // 选择移动
			}
			break;
		case 8: // 技能
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				// activeSkill is the skill number plus one, 0 meaning none; selecting the
				// active skill again clears it; the passive fourth skill is never made active.
				if (game.activeSkill == (byte)(selectedIndex + 1)) // 取消技能
				{
					game.activeSkill = 0;
				}
				else if (selectedIndex < 3) // 设置技能
				{
					game.activeSkill = (byte)(selectedIndex + 1);
				}
				break;
			case -7: // 返回键
				// On leaving, the active skill's effect and point cost are cached for its current
				// level. For example, skill 1 at level 3 gives skillTable[14] = 65 and
				// skillTable[20] = 30.
				if (game.activeSkill > 0) // 已选技能
				{
					game.skillEffect = skillTable[12 + (game.activeSkill - 1) * 24 + game.skillLevels[game.activeSkill - 1] - 1]; // 效果值
					game.skillCost = skillTable[18 + (game.activeSkill - 1) * 24 + game.skillLevels[game.activeSkill - 1] - 1]; // 消耗点数
				}
				finishAction(); // 完成指令
				break;
			case -3: case -4: // 左右键
				// Steps until a learned skill is found; at least one entry of game.skillLevels
				// must be non-zero or this never ends.
				do
				{
					moveCursor(keyCode, 4); // 选择移动
				}
				while (game.skillLevels[selectedIndex] == 0); // 选已学
				break;
			}
			break;
		case 9: // 历程
			switch (keyCode)
			{
			case -7: // 返回键
				finishAction();
				break;
			}
			break;
		case 17: // 提高能力
			switch (keyCode)
			{
			// Rows 0 and 1 add 1 point for 100 gold, rows 2 and 3 add 10 for 1000 gold; even rows
			// raise hpPotions, odd rows mpPotions, and no result may pass 99 (92 + 10 is refused).
			case -5: case -6: // 确定键
				// 提高后不能大于99
				if (game.gold < 100 + selectedIndex / 2 * 900 || (selectedIndex % 2 == 0 && game.hpPotions + 1 + selectedIndex / 2 * 9 > 99) ||
					(selectedIndex % 2 == 1 && game.mpPotions + 1 + selectedIndex / 2 * 9 > 99)) // 金币不足或超过上限
				{
					break;
				}
				if (selectedIndex % 2 == 0)
				{
					game.hpPotions += 1 + selectedIndex / 2 * 9; // 提高属性
				}
				else
				{
					game.mpPotions += 1 + selectedIndex / 2 * 9; // 提高属性
				}
				game.gold = game.gold - (100 + selectedIndex / 2 * 900); // 扣金币
				break;
			case -7: // 返回键
				changeScreen((byte) 18, (byte)0, false);
				break;
			case -1: case -2: // 上下键
				moveCursor(keyCode, 4); // 选择移动
			}
			break;
		case 18: // 提高或丢弃
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				// Row 0 opens potion purchase. Row 1 opens the bag in drop mode; the flag is set
				// after the switch because changeScreen leaves the mode flags untouched.
				if (selectedIndex == 0) // 提高基本属性
				{
					changeScreen((byte) 17, (byte)0, false); // 提高能力
				}
				else // 丢弃物品
				{
					changeScreen((byte) 6, (byte)0, false); // 物品列表
					dropMode = true; // 丢弃模式
				}
				break;
			case -7: // 返回键
				// Leaving this menu resumes the map: it goes back to state 1 and clears its
				// pending action before finishAction hands control over.
				game.mapScreen.state = 1; // 游戏中
				game.mapScreen.actionPending = false; // 待命
				finishAction(); // 完成指令
				break;
			case -1: case -2: // 上下键
				moveCursor(keyCode, 2); // 选择移动
			}
			break;
		case 19: // 升级技能
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				// 升级
				if (game.skillLevels[selectedIndex] < 6 && game.playerLevel >= skillTable[24 * selectedIndex + game.skillLevels[selectedIndex]] &&
					game.gold >= skillTable[24 * selectedIndex + 6 + game.skillLevels[selectedIndex]])
				{
					// game.skillLevels holds each skill's level 0 to 6; the entries read are the
					// requirement and cost of the next level, e.g. skill 0 at level 2 needs level
					// 17 and 880 gold.
					game.gold = game.gold - skillTable[24 * selectedIndex + 6 + game.skillLevels[selectedIndex]];
					game.skillLevels[selectedIndex] ++;
				}
				break;
			case -7: // 返回键
				game.mapScreen.state = 1; // 游戏中
				game.mapScreen.actionPending = false; // 待命
				finishAction(); // 完成指令
				break;
			case -3: case -4: // 左右键
				moveCursor(keyCode, 4); // 选择移动
			}
			break;
		case 20: // 秘术
			switch (keyCode)
			{
			case -5: case -6: // 确定键
				// Nothing happens without a stone. The first trial starts with the area list
				// (state 21), and a later trial resubmits the saved area, group and role (state
				// 26). The screen is switched first so the waiting text appears while the thread
				// runs.
				if (game.stones > 0) // 有魔石进行试练
				{
					if (trialDone == false) // 未试练
					{
						changeScreen((byte) 21, (byte)0, false); // 地区连接
						// requestUrl is set before the thread starts, so run posts the new
						// address.
						requestUrl = "http://service.example:3734/legendlite1/GetAreaList.asp";
					}
					else if (trialDone == true && game.stones > 0) // 试练过
					{
						changeScreen((byte) 26, (byte)0, false); // 试练领奖
						requestUrl = "http://service.example:3734/legendlite1/ValiProp.asp?GameArea=" +
							selectedArea + "&GameGroup=" + selectedGroup + "&GameRole=" + roleName + "&IsUTF8=111";
					}
					requestRunning = true;
					worker = new Thread(this);
					worker.start();
				}
				break;
			case -7: // 返回键
				// Back discards every trial field, so the next visit starts again from the area
				// list.
				optionsForm = null;
				nameField = null;
				areaChoice = null;
				serverChoice = null;
				resultText = null;
				areaNames = null;
				serverNames = null;
				selectedArea = null;
				selectedGroup = null;
				roleName = null;
				requestUrl = null;
				trialDone = false;
				game.mapScreen.state = 1; // 游戏中
				game.mapScreen.actionPending = false; // 待命
				finishAction(); // 完成指令
				break;
			}
			break;
		case 31: // 是否覆盖记录
			switch (keyCode)
			{
			case -5: case -6: // 是，覆盖记录
				try
				{
					// The whole record store is deleted so the new game begins without a saved
					// record. Both calls share one try block, so if the delete throws, the stat
					// refresh is skipped as well.
					RecordStore.deleteRecordStore("wool"); // 删记录
					game.refreshStats(true, true, true, true); // 全部更新
				}
				catch (Exception e)
				{
				}
				pageTitle = game.dialogText[15];
				game.mapScreen = null; // 初始化游戏
				pendingSave = true;
				mapChangeTitle = false;
				changeScreen((byte) 30, (byte)0, true); // 事件进度
				break;
			case -7: // 返回键
				changeScreen((byte) 1, (byte)0, false); // 切换主目录
				frameCounter = 1000; // 完成动画
				break;
			}
			break;
		case 32: // 读取人物
			switch (keyCode)
			{
			case -5: case -6: // 确定键 - 是，读取人物
				// changeScreen already read the record into game when the menu opened. Clearing
				// pendingSave makes loading end in play instead of the story, and mapChangeTitle
				// picks the record-loading caption.
				pendingSave = false;
				mapChangeTitle = true;
				game.mapScreen = null; // 初始化游戏
				changeScreen((byte) 30, (byte)0, true); // 事件进度
				break;
			case -7: // 返回键
				changeScreen((byte) 1, (byte)0, false); // 切换主目录
				frameCounter = 1000; // 完成动画
				break;
			}
			break;
		case 33: // 没有记录,开始新游戏
			switch (keyCode)
			{
			case -5: case -6: // 确定键 - 开始新游戏
				pageTitle = game.dialogText[15];
				game.mapScreen = null; // 初始化游戏
				pendingSave = true;
				mapChangeTitle = false;
				changeScreen((byte) 30, (byte)0, true); // 事件进度
				break;
			case -7: // 返回键
				changeScreen((byte) 1, (byte)0, false); // 切换主目录
				frameCounter = 1000; // 完成动画
				break;
			}
			break;
		case 34: // 结束剧情
			switch (keyCode)
			{
			// '5' is the numeric keypad code. The story can be closed at any point of the scroll.
			case -5: case -6: case '5':
				finishAction(); // 完成指令
				break;
			}
			break;
		case 40: // 退出
			switch (keyCode)
			{
			case -6: // OK键
				game.quitRequested = true;
				break;
			case -7: // 返回键
				// selectedIndex holds the value passed in when this screen opened (0 from state 4,
				// 1 from state 3), and savedSelection restores the help page.
				if (selectedIndex == 0)
				{
					changeScreen((byte) 4, (byte)savedSelection, false);
				}
				else
				{
					changeScreen((byte) 3, (byte)savedSelection, false); // 帮助信息
				}
				break;
			}
		}
	}
	
	
	// 结束当前界面,回到游戏画面
	private void finishAction()
	{
		// Menu-only text tables are released before play resumes; changeScreen reloads itemNames
		// the next time a menu opens.
		itemNames = null; // 清除资源
		game.helpText = null; // 帮助信息
		storyLines = null; // 剧情文本
		System.gc(); // 内存垃圾收集
		// Requires game.mapScreen to exist. State 0 is a fresh map: it either waits for a save
		// (state 50) or starts play.
		if (game.mapScreen.state == 0)
		{
			if (pendingSave) // 存档
			{
				pendingSave = false;
				game.mapScreen.state = 50;
				game.mapScreen.messageQueue.addElement(game.mapScreen.mapName); // 地图
			}
			else
			{
				game.mapScreen.state = 1; // 游戏中
			}
		}
		else if (game.mapScreen.state == 1) // 游戏中
		{
			// During play, only a return from the loading screen handles events. Events 1 to 9
			// start the current phase's script, and events 10 and up refill HP and MP.
			if (screenState == 30) // 事件进度
			{
				// 关卡
				if (game.mapScreen.pendingEvent > 0 && game.mapScreen.pendingEvent < 10)
				{
					// The script range for the current phase comes from two consecutive
					// scriptOffsets entries; entries are three units long and the count excludes
					// one, e.g. offsets 30 and 45 give 15 / 3 - 1 = 4.
					int endOfScript = game.phase * 2;
					game.mapScreen.scriptId = game.scriptOffsets[endOfScript]; //  脚本ID
					// 数量
					game.mapScreen.pagesLeft = (byte)((game.scriptOffsets[endOfScript + 1] -
						game.scriptOffsets[endOfScript]) / 3 - 1);
					game.mapScreen.choiceDialog = false; // 选择
					// Event 4 uses dialog action 12; events 1 to 3 and 5 to 9 use 10.
					if (game.mapScreen.pendingEvent == 4)
					{
						game.mapScreen.dialogAction = 12;
					}
					else
					{
						game.mapScreen.dialogAction = 10;
					}
					game.mapScreen.pendingEvent = 0;
					game.mapScreen.state = 11; // 读取资源
					game.playMode = 1;
					game.mapScreen.messageTimer = 8; // 消息计时器
				}
				else
				{
					if (game.mapScreen.pendingEvent >= 10)
					{
						// The refill branch clears the event, restores HP and MP to their maxima
						// and sets play mode 3. Then, like events 0 and below, it resumes play and
						// queues the map name for display.
						game.mapScreen.pendingEvent = 0;
						game.hp = game.maxHp;
						game.mp = game.maxMp; // 魔法力
						game.playMode = 3;
					}
					game.mapScreen.state = 1; // 游戏中
					game.mapScreen.messageTimer = 10; // 消息计时器
					game.mapScreen.messageQueue.addElement(game.mapScreen.mapName); // 地图
				}
			}
		}
		// Every path ends by giving screen control back to the game's play state.
		game.screenState = 1; // 游戏中
	}
	
	
	// 打开文本匡
	private void openForm(byte kind)
	{
		// The form is built once with Cancel and OK commands and reused afterwards. Later calls
		// clear its items so that areas, servers and the name field can take turns in it.
		if (optionsForm == null) // 表单建立
		{
			optionsForm = new Form(game.dialogText[23]);
			optionsForm.addCommand(new Command(game.dialogText[21], Command.CANCEL, 1));
			optionsForm.addCommand(new Command(game.dialogText[20], Command.OK, 1)); // 确定
		}
		else
		{
			// 表单清除
			while (0 < optionsForm.size())
			{
				optionsForm.delete(0);
			}
		}
		// commandAction reads screenState to know which form step the OK or Cancel belongs to.
		screenState = kind;
		if (screenState == 25) // 输入角色名
		{
			// A new 20-character field each time, so the name box opens empty.
			nameField = new TextField("", null, 20, TextField.ANY);
			optionsForm.append(game.dialogText[34]);
			optionsForm.append(nameField); // 角色名
		}
		else if (screenState == 22) // 选择游戏区域
		{
			optionsForm.append(areaChoice); // 地区
		}
		else if (screenState == 24) // 选择游戏服务器
		{
			optionsForm.append(serverChoice); // 服务器名称
		}
		optionsForm.setCommandListener(this); // 指令监听器
		Display.getDisplay(game.midlet).setCurrent(optionsForm); // 设置界面
	}
	
	
	// 切换界面
	public final void changeScreen(byte state, byte selection, boolean newImages)
	{
		// Every switch resets the animation counter and the bag scroll, and the selection argument
		// becomes the cursor row.
		screenState = state;
		selectedIndex = selection;
		frameCounter = 0;
		scrollOffset = 0;
		// itemNames is reloaded here after finishAction cleared it.
		if (itemNames == null)
		{
			itemNames = game.loadTexts(true, 0); // 加载物品名
		}
		if (game.helpText == null && (screenState == 4 || screenState == 3))
		{
			game.helpText = game.loadTexts(true, 3); // 帮助信息
		}
		if (state == 8) // 技能
		{
			// The skill screen opens on the first learned skill. This requires a non-zero entry in
			// game.skillLevels.
			while (game.skillLevels[selectedIndex] == 0) // 从有技能开始
			{
				selectedIndex ++;
			}
		}
		if (newImages)  // 图象载入
		{
			// drawButtonBar draws from both frame images, so the first switch into any framed
			// screen must pass newImages true.
			frame0Image = game.loadImage("/frame0.png", (byte)0);
			frame1Image = game.loadImage("/frame1.png", (byte)0);
			if (screenState == 1) // 主目录
			{
				// A selection above 10 means a return to the menu without the intro. For example,
				// 11 sets the counter to 1011, which paint wraps to 1000 after its first
				// increment.
				if (selection > 10)
				{
					// 跳过片头动画,直接显示菜单
					selectedIndex = 0;
					frameCounter = selection + 1000;
				}
				else
				{
					moboxImage = game.loadImage("/mobox.png", (byte)0);
					molongImage = game.loadImage("/molong.png", (byte)0);
					logoImage = game.loadImage("/LOGO_S60.png", (byte)0);
				}
				coverImage = game.loadImage("/cover.png", (byte)0);
				menuImage = game.loadImage("/menu.png", (byte)0);
				iconImage = game.loadImage("/icon1.png", (byte)0);
				back0Image = game.loadImage("/back0.png", (byte)0);
				loadingImage = game.loadImage("/loading.png", (byte)0);
				// The bag, equipment and skills start empty before the record is read, so a failed
				// read leaves an empty character. The bag size of 30 matches the free-space count
				// shown on the purchase-or-drop screen.
				game.bag = new Vector(30);
				game.equipment = new byte[5];
				game.skillLevels = new byte[4];
				RecordStore rsDB = null;
				try
				{
					// Record 1 layout, in order: eight bytes (level, appearance, hpPotions,
					// mpPotions, stones, killCount, phase, active skill), a boolean, four ints
					// (experience, gold, life, magic), a count byte followed by that many item
					// bytes, five equipment bytes, four skill levels. Any writer must keep this
					// order.
					rsDB = RecordStore.openRecordStore("wool", false); // 打开记录存储
					ByteArrayInputStream bais = new ByteArrayInputStream(rsDB.getRecord(1)); // 读取存档信息
					DataInputStream dis = new DataInputStream(bais);
					game.playerLevel = dis.readByte(); // 等级
					game.appearance = dis.readByte(); // 形象
					game.hpPotions = dis.readByte();
					game.mpPotions = dis.readByte();
					game.stones = dis.readByte(); // 魔石数
					game.killCount = dis.readByte();
					game.phase = dis.readByte(); // 进度
					game.activeSkill = dis.readByte(); // 当前技能
					game.questDone = dis.readBoolean();
					game.experience = dis.readInt();
					game.gold = dis.readInt(); // 金币
					
					int savedHp = dis.readInt(); // 保存的生命值
					int savedMp = dis.readInt(); // 保存的魔法值
					int messageCount = dis.readByte(); // 背包物品数
					for (int i = 0; i < messageCount; i ++) // 遍历物品
					{
						game.bag.addElement(new Byte(dis.readByte())); // 物品入背包
					}
					for (int i = 0; i < 5; i ++) // 取各槽装备
					{
						game.equipment[i] = dis.readByte();
					}
					for (int i = 0; i < 4; i ++) // 遍历所有人物技能
					{
						game.skillLevels[i] = dis.readByte(); // 技能等级
					}
					dis.close();
					bais.close();
					rsDB.closeRecordStore();
					if (game.phase < 60) // 关卡索引是有效的
					{
						int quest = game.questIds[game.phase]; // 关卡信息

						// A quest id packs four decimal fields from low to high: 2 digits count, 3
						// digits target, 2 digits type, the rest level. 10105003 gives count 3,
						// target 50, type 1, level 1.
						game.questCount = (byte)(quest % 100);
						game.questTarget = (byte)((quest = quest / 100) % 1000);
						game.questType = (byte)((quest /= 1000) % 100);
						game.questLevel = (byte)(quest / 100);
					}
					// A loaded character resumes in play mode 3 and gets its active skill's cached
					// values for its saved level.
					game.playMode = 3;
					if (game.activeSkill > 0)  // 已选技能
					{
						game.skillEffect = skillTable[12 + (game.activeSkill - 1) * 24 + game.skillLevels[game.activeSkill - 1] - 1]; // 效果值
						game.skillCost = skillTable[18 + (game.activeSkill - 1) * 24 + game.skillLevels[game.activeSkill - 1] - 1]; // 消耗点数
					}
					// 根据当前装备更新部分属性
					game.refreshStats(true, false, true, true);
					// 恢复行当前状态
					game.hp = savedHp; // 生命
					// HP and MP are assigned after refreshStats, so the saved current values are
					// the ones that remain.
					game.mp = savedMp; // 魔法力
					recordLoaded = true; // 读记录
					// On a return to the menu, the cursor is placed on the load-record row.
					if (selection > 10)
					{
						// 选中读取记录
						selectedIndex = 1;
					}
				}
				catch (Exception e)
				{
					// A missing store or a short record lands here and resets every stat; fields
					// read before the failure are overwritten by that reset. An opened store is
					// closed, so the next save can delete it.
					System.out.println(e);
					try
					{
						if (rsDB != null)
						{
							rsDB.closeRecordStore();
						}
					}
					catch (Exception closeError)
					{
					}
					// This reset runs for a missing store as well as for a damaged record.
					game.refreshStats(true, true, true, true); // 全部更新
				}
			}
			else if (screenState == 30) // 事件进度
			{
				// The loading screen releases the menu images before the map is loaded.
				coverImage = null;
				menuImage = null;
				iconImage = null;
			}
			else if (screenState == 34) // 结束剧情
			{
				storyLines = game.loadTexts(true, 4); // 剧情文本
				// 153 is the starting y offset of the story scroll, just inside the loop bound of
				// 155 in paint.
				savedSelection = 153;
			}
			else
			{
				back1Image = game.loadImage("/back1.png", (byte)0);
				icon2Image = game.loadImage("/icon2.png", (byte)0);
				icon4Image = game.loadImage("/icon4.png", (byte)0);
			}
		}
	}
	
	
	// 绘制画面
	public final void paint()
	{
		// Taken from game on every frame so drawing uses the game's current Graphics.
		graphics = game.graphics;
		switch (screenState)
		{
		case 1: // 主目录
			// Each paint advances the intro one frame: frames 0 to 99 show the first image and 100
			// to 199 the second, both on white; 200 to 294 show the logo on black.
			if (frameCounter < 100)
			{
				graphics.setColor(0xFFFFFFFF); // 颜色
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); // 填充
				graphics.drawImage(moboxImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (frameCounter < 200)
			{
				graphics.setColor(0xFFFFFFFF); // 颜色
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); // 填充
				graphics.drawImage(molongImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (frameCounter < 295) // LOGO画面
			{
				graphics.setColor(0xFF000000); // 颜色
				graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); // 填充
				if (frameCounter < 216) // LOGO画面I
				{
					for (int i = logoImage.getHeight() - 1; i >= 0; i --) // 逐行交错移入
					{
						if (i % 2 == 0)
						{
							// Rows slide in from opposite sides: even rows are offset by
							// (frameCounter - 216) * centerX / 8 and odd rows by its negative. At
							// frame 200 that is -2 * centerX, and it reaches 0 at 216.
							GameScreen.drawRotated(centerX - logoImage.getWidth() / 2 + (frameCounter - 216) * centerX / 8, 60 + i,
								logoImage.getWidth(), 1, 0, i, 6, logoImage, graphics, GameScreen.screenWidth,
								GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // LOGO画面
						}
						else
						{
							GameScreen.drawRotated(centerX - logoImage.getWidth() / 2 - (frameCounter - 216) * centerX / 8, 60 + i,
								logoImage.getWidth(), 1, 0, i, 6, logoImage, graphics, GameScreen.screenWidth,
								GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // LOGO画面
						}
					}
				}
				else // LOGO画面II
				{
					// Credit brightness grows by 10 per frame after 216, so frame 217 gives 10 and
					// frame 242 and later give 255.
					int scaleFactor = Math.min(255, Math.abs(frameCounter - 216) * 10);
					// LOGO 画面
					GameScreen.drawRotated(centerX - logoImage.getWidth() / 2, 60, logoImage.getWidth(), logoImage.getHeight(),
						0, 0, 6, logoImage, graphics, GameScreen.screenWidth, GameScreen.screenHeight,
						(Graphics.TOP | Graphics.LEFT), game.directGraphics);
					// 文本渐显
					game.graphics.setColor(scaleFactor, scaleFactor, scaleFactor); // 颜色
					for (int i = creditLines.length - 1; i >= 0; i --) // 四行标题
					{
						// 标题
						game.graphics.drawString(creditLines[i], centerX, 100 + i * 14, (Graphics.TOP | Graphics.HCENTER));
					}
				}
			}
			else  // 封面
			{
				// The menu draws the cover, the left half of menuImage as the frame, and a
				// 17-pixel highlight band from its right half. Icons on both sides move outward by
				// (frameCounter - 1000) / 3, which is 0 or 1 pixel.
				graphics.drawImage(coverImage, 0, 0, (Graphics.TOP | Graphics.LEFT)); // 封面
				
				// 菜单边框
				GameScreen.drawRotated(GameScreen.screenWidth / 2 - menuImage.getWidth() / 4, 130, menuImage.getWidth() / 2,
					menuImage.getHeight(), 0, 0, 6, menuImage, graphics, GameScreen.screenWidth,
					GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
				// 选项
				GameScreen.drawRotated(GameScreen.screenWidth / 2 - menuImage.getWidth() / 4, 130 + selectedIndex * 17,
					menuImage.getWidth() / 2, menuImage.getHeight() / 4, menuImage.getWidth() / 2, selectedIndex * 17,
					6, menuImage, graphics, GameScreen.screenWidth, GameScreen.screenHeight,
					(Graphics.TOP | Graphics.LEFT), game.directGraphics);
				// 图标
				GameScreen.drawRotated(GameScreen.screenWidth / 2 - menuImage.getWidth() / 4 - 6 - iconImage.getWidth() - (frameCounter - 1000) / 3,
					138 + selectedIndex * 17, iconImage.getWidth(), iconImage.getHeight(), 0, 0, 6,
					iconImage, graphics, 0, 0, (Graphics.VCENTER | Graphics.LEFT), game.directGraphics);
				// 图标
				GameScreen.drawRotated(GameScreen.screenWidth / 2 + menuImage.getWidth() / 4 + 6 + (frameCounter - 1000) / 3,
					138 + selectedIndex * 17, iconImage.getWidth(), iconImage.getHeight(), 0, 0,
					4, iconImage, graphics, 0, 0, (Graphics.VCENTER | Graphics.LEFT), game.directGraphics);
				// 字体设置
				game.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.setColor(0xFFFFFF00); // 颜色
				// 版本号
				graphics.drawString("Ver 1.0", 140, 12, (Graphics.TOP | Graphics.HCENTER));
			}
			frameCounter ++;
			// At frame 295 the intro images are released and the counter jumps to the menu range.
			if (frameCounter == 295) // LOGO画面II
			{
				logoImage = null;moboxImage = null;molongImage = null; // 清除资源
				frameCounter = 1000;
			}
			// Keeps the menu counter cycling through 1000 to 1005.
			frameCounter = frameCounter >= 1006 ? 1000 : frameCounter; // 菜单图标循环动画
			break;
		case 3: case 4: // 帮助信息 4 关于游戏
			// 背景
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0, 4,
				back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT), game.directGraphics);
			drawButtonBar(null, "更多", game.dialogText[21], 0, true);
			// 标题
			drawPanel(GameScreen.screenWidth / 2 - 32, 0, 64, 26, 0xFFA9630E);
			// 内容
			drawPanel(9, 28, 158, 156, 0xFFA9630E);
			// Page titles: page 0, page 1, pages 2 and 3 share one title, and page 4.
			if (selectedIndex < 1)
			{
				game.drawOutlinedText("游戏简介", GameScreen.screenWidth / 2, 7, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else if (selectedIndex < 2)
			{
				game.drawOutlinedText("使用规则", GameScreen.screenWidth / 2, 7, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else if (selectedIndex < 4)
			{
				game.drawOutlinedText("操作方法", GameScreen.screenWidth / 2, 7, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else
			{
				game.drawOutlinedText("关于", GameScreen.screenWidth / 2, 7, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			// helpText is read at page * 10 + line, so it must hold 50 lines for the five pages.
			for (int i = 0; i < 10; i ++)
			{
				graphics.drawString(game.helpText[selectedIndex * 10 + i], 20, 36 + i * 14, (Graphics.TOP | Graphics.LEFT));
			}
			graphics.drawString((selectedIndex + 1) + "/" + 5, GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 5, (Graphics.TOP | Graphics.HCENTER));
			break;
		case 6: // 丢弃物品、装备更换
			byte itemType = 0;
			byte itemId = 0;
			// An empty bag leaves itemId at 0, which selects the empty-bag hint further down.
			if (game.bag.size() > 0)
			{
				itemId = ((Byte) game.bag.elementAt((selectedIndex + scrollOffset) % game.bag.size())).byteValue();
				if (itemId > 100)
				{
					itemType = 4;
				}
				else
				{
					itemType = (byte) ((itemId - 1) / 20); // 类型
				}
			}
			// 背景色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 99, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			if (equipMode && itemType == slotTypes[savedSelection] && itemLevels[itemId] <= game.playerLevel && game.bag.size() > 0) // 装备
			{
				// 对比
				drawStatusPanel(9, 7, (byte)2, itemId, (byte) savedSelection); // 对比
			}
			else
			{
				// The comparison panel (mode 2) is drawn only when the highlighted item passes the
				// same type and level checks the OK key applies before equipping.
				drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0); // 非对比
			}
			// 按钮条
			if (equipMode)
			{
				drawButtonBar(game.dialogText[80] + game.dialogText[79], game.dialogText[81], game.dialogText[21], 0, true);
			}
			else if (selectMode) // 是,否
			{
				drawButtonBar(game.dialogText[80] + game.dialogText[79], game.dialogText[20], game.dialogText[21], 0, true);
			}
			else if (dropMode)
			{
				drawButtonBar(game.dialogText[82] + game.dialogText[80], game.dialogText[82], game.dialogText[21], 0, true);
			}
			else
			{
				drawButtonBar(game.dialogText[80] + game.dialogText[79], game.dialogText[83], game.dialogText[21], 0, true);
			}
			// 滚动条
			if (game.bag.size() > 5)
			{
				graphics.setColor(0xFF5C7CF2);
				graphics.drawRect(155, 104, 5, 76);
				graphics.setColor(0xFF552D04);
				graphics.fillRect(156, 105, 4, 75);
				graphics.setColor(0xFFF5CE65);
				// The scrollbar thumb starts at 105 + 2 * (scrollOffset + selectedIndex) and is 77
				// - 2 * size pixels tall; with 10 items it is 57 pixels.
				graphics.fillRect(156, (scrollOffset + selectedIndex) * 2 + 105, 4, 77 - game.bag.size() * 2);
			}
			if (game.bag.size() > 0) // 绘制选择项
			{
				graphics.setColor(0xFF552D04);
				// The highlight band sits 17 pixels per row below y 100, matching the item row
				// spacing.
				graphics.fillRect(36, selectedIndex * 17 + 100, 110, 16);
				graphics.setColor(0xFF5C7CF2);
				graphics.drawRect(36, selectedIndex * 17 + 100, 110, 16);
			}
			graphics.setColor(0xFFFFFFFF);
			// 提示
			if (itemId == 0)
			{
				graphics.drawString(game.dialogText[85] + game.dialogText[80], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			else if (equipMode) // 能装备了？
			{
				if (itemType != slotTypes[savedSelection])
				{
					graphics.drawString(game.dialogText[81] + game.dialogText[84], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
				else if (itemLevels[itemId] > game.playerLevel)
				{
					graphics.drawString(game.dialogText[52] + game.dialogText[75], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
				else
				{
					graphics.drawString(firstStatNames[itemType] + "+" + itemFirstStats[itemId] + " " + secondStatNames[itemType] + "+" + itemSecondStats[itemId], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
			}
			else if (selectMode)
			{
				graphics.drawString(game.dialogText[51] + game.dialogText[83] + "?", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			else if (dropMode)
			{
				if (discardConfirm)
				{
					graphics.drawString(game.dialogText[51] + game.dialogText[82] + "?", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
				else // 提示可以兑换的金币
				{
					// The price shown uses the same formula the discard confirmation pays out.
					graphics.drawString(game.dialogText[86] + itemLevels[itemId] * saleRates[itemType] + "两", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
			}
			else
			{
				graphics.drawString(firstStatNames[itemType] + "+" + itemFirstStats[itemId] + " " + secondStatNames[itemType] + "+" + itemSecondStats[itemId], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			// 物品列表
			int max = game.bag.size() - scrollOffset >= 5 ? 5 : game.bag.size() - scrollOffset;
			for (int i = 0; i < max; i ++)
			{
				byte item = ((Byte) game.bag.elementAt((scrollOffset + i) % game.bag.size())).byteValue();
				byte type =0;
				if (item > 100)
				{
					type = 4;
				}
				else
				{
					type = (byte) ((item - 1) / 20); // 类型
				}
				game.drawOutlinedText(itemNames[item], 40, i * 17 + 103, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
				// 图标
				GameScreen.drawRotated(20, i * 17 + 101, 16, 16, slotTypes[type] * 16, 0, 6, icon4Image, graphics,
					GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
				graphics.setColor(0xFFF5CE65);
				game.drawOutlinedText("等级" + new Byte(itemLevels[item]).toString(), 102, i * 17 + 103, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			break;
		case 7: // 装备
			//颜色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 99, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			// 按钮条
			drawButtonBar("人物管理", "更换", "返回", 0, true);
			// 装备区域
			graphics.setColor(0xFF552D04);
			graphics.fillRect(20, selectedIndex * 16 + 100, 136, 16);
			// 边框
			graphics.setColor(0xFF5C7CF2);
			graphics.drawRect(20, selectedIndex * 16 + 100, 136, 16);
			// 装备物品
			for (int i = 4; i >= 0; i --)
			{
				// Unselected rows are drawn first. The selected row is drawn last, shifted to x 16
				// and in yellow. An empty slot (id 0) shows itemNames[0] and no level.
				if (i != selectedIndex)
				{
					// 图标
					GameScreen.drawRotated(11, i * 16 + 99, 24, 24, i * 24, 0, 6, icon2Image, graphics,
						GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
					// 物品名称
					game.drawOutlinedText(itemNames[game.equipment[slotTypes[i]]], 78, i * 16 + 103, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					if (game.equipment[slotTypes[i]] != 0)
					{
						game.drawOutlinedText("等级" + itemLevels[game.equipment[slotTypes[i]]], 113, i * 16 + 103, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
					}
				}
			}
			// 图标
			GameScreen.drawRotated(16, selectedIndex * 16 + 99, 24, 24, selectedIndex * 24, 0, 6, icon2Image, graphics,
				GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
			game.drawOutlinedText(itemNames[game.equipment[slotTypes[selectedIndex]]], 78, selectedIndex * 16 + 103, 0xFFFFFF00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			if (game.equipment[slotTypes[selectedIndex]] != 0)
			{
				game.drawOutlinedText("等级" + itemLevels[game.equipment[slotTypes[selectedIndex]]], 113, selectedIndex * 16 + 103, 0xFFFFFF00, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			// 属性区域
			if (game.equipment[slotTypes[selectedIndex]] != 0)
			{
				graphics.setColor(0xFFFFFFFF);
				// 两项属性加成
				graphics.drawString(firstStatNames[slotTypes[selectedIndex]] + "+" + itemFirstStats[game.equipment[slotTypes[selectedIndex]]] + " " +
					secondStatNames[slotTypes[selectedIndex]] + "+" + itemSecondStats[game.equipment[slotTypes[selectedIndex]]], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			break;
		case 8: // 技能
		case 19: // 升级技能
			// Color
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 31, (Graphics.TOP | Graphics.LEFT));
			graphics.drawImage(back1Image, 8, 118, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			// 箭头
			if (screenState == 8)
			{
				// The arrows appear only when two or more skills are learned, since left and right
				// cycle through learned skills only.
				int learnedCount = 0;
				for (int i1 = 0; i1 < 4; i1 ++)
				{
					if (game.skillLevels[i1] > 0)
					{
						learnedCount ++;
					}
				}
				if (learnedCount > 1)
				{
					// 左箭头
					GameScreen.drawRotated(GameScreen.screenWidth / 2 - 60 - game.mapScreen.arrowImage.getWidth() - 4 - 1, 108,
						game.mapScreen.arrowImage.getWidth(), game.mapScreen.arrowImage.getHeight(), 0, 0,
						6, game.mapScreen.arrowImage, graphics, 0, 0, (Graphics.VCENTER | Graphics.LEFT),
						game.directGraphics);
					// 右箭头
					GameScreen.drawRotated(GameScreen.screenWidth / 2 + 60 + 4, 108, game.mapScreen.arrowImage.getWidth(),
						game.mapScreen.arrowImage.getHeight(), 0, 0, 4, game.mapScreen.arrowImage,
						graphics, 0, 0, (Graphics.VCENTER | Graphics.LEFT), game.directGraphics);
				}
				// 设置/返回
				drawButtonBar(game.dialogText[29] + game.dialogText[47], "", game.dialogText[21], 0, true);
			}
			else
			{
				// 左箭头
				GameScreen.drawRotated(GameScreen.screenWidth / 2 - 60 - game.mapScreen.arrowImage.getWidth() - 4 - 1, 108,
					game.mapScreen.arrowImage.getWidth(), game.mapScreen.arrowImage.getHeight(), 0, 0, 6,
					game.mapScreen.arrowImage, graphics, 0, 0, (Graphics.VCENTER | Graphics.LEFT), game.directGraphics);
				// 右箭头
				GameScreen.drawRotated(GameScreen.screenWidth / 2 + 60 + 4, 108, game.mapScreen.arrowImage.getWidth(),
					game.mapScreen.arrowImage.getHeight(), 0, 0, 4, game.mapScreen.arrowImage, graphics, 0,
					0, (Graphics.VCENTER | Graphics.LEFT), game.directGraphics);
				// 按钮提示
				drawButtonBar(game.dialogText[47] + game.dialogText[65], game.dialogText[65], game.dialogText[21], 0, true);
			}
			drawPanel(22, 123, 132, 56, 0xFFA9630E);
			// 技能名称
			game.drawOutlinedText(skillLabels[selectedIndex * 3], 40, 103, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			// bias is 0 in state 8, which shows the current level, and 1 in state 19, which
			// previews the next level. For example, skill 1 at level 2 in state 19 shows level 3
			// with effect skillTable[38] = 15.
			byte bias = 0;
			if (screenState == 8)
			{
				String skillStr = "";
				drawPanel(0, GameScreen.screenHeight - 20, 40, 20, 0xFFA9630E);
				switch (selectedIndex)
				{
				case 0:
					skillStr = game.dialogText[66] + game.dialogText[70];
					break;
				case 1:
					skillStr = game.dialogText[67] + game.dialogText[70];
					break;
				case 2:
					skillStr = game.dialogText[68] + game.dialogText[67] + game.dialogText[70];
					break;
				case 3:
					skillStr = game.dialogText[69] + game.dialogText[70];
					break;
				}
				game.drawOutlinedText(skillStr, 36, 146, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
				if (selectedIndex < 3) // 消耗点数
				{
					// The point cost shown is the one for the skill's current level.
					game.drawOutlinedText(game.dialogText[72] + game.dialogText[54] +
						skillTable[selectedIndex * 24 + 18 + game.skillLevels[selectedIndex] - 1] + "点", 36, 162, 0xFFFFFFFF, 0xFF000000,
						(Graphics.TOP | Graphics.LEFT)); // 点
					if (game.activeSkill - 1 == selectedIndex) // 正在使用的技能
					{
						graphics.drawString(game.dialogText[73], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
						game.drawOutlinedText(game.dialogText[59], 20, GameScreen.screenHeight - 20 + 4,
							0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					}
					else
					{
						game.drawOutlinedText(game.dialogText[29], 20, GameScreen.screenHeight - 20 + 4, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					}
				}
				else
				{
					game.drawOutlinedText(game.dialogText[29], 20, GameScreen.screenHeight - 20 + 4, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					game.drawOutlinedText(game.dialogText[71] + game.dialogText[72] + game.dialogText[54], 36, 162, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
					graphics.drawString(game.dialogText[74], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
			}
			else // 提升技能
			{
				bias = 1;
				// A skill at level 6 has no further requirement or cost, so only the mastery
				// message is drawn.
				if (game.skillLevels[selectedIndex] + 1 == 7) // 已达最高级
				{
					game.drawOutlinedText("你已经掌握了这", GameScreen.screenWidth / 2, 130, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					game.drawOutlinedText("项技能的所有要诀", GameScreen.screenWidth / 2, 146, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				}
				else
				{
					// 所需等级
					game.drawOutlinedText(game.dialogText[77] + game.dialogText[52] +
						skillTable[selectedIndex * 24 + game.skillLevels[selectedIndex]], 36, 146, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT)); // 所需等级
					// 所需金币
					game.drawOutlinedText(game.dialogText[78] + skillTable[selectedIndex * 24 + 6 + game.skillLevels[selectedIndex]] + "两",
						36, 162, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
					if (game.playerLevel < skillTable[selectedIndex * 24 + game.skillLevels[selectedIndex]]) // 等级不足
					{
						graphics.drawString(game.dialogText[52] + game.dialogText[75], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
					}
					else if (game.gold < skillTable[selectedIndex * 24 + 6 + game.skillLevels[selectedIndex]]) // 金币不足
					{
						graphics.drawString(game.dialogText[57] + game.dialogText[75], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
					}
					else // 可以升级
					{
						graphics.drawString(game.dialogText[51] + game.dialogText[65] + "?", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
					}
				}
			}
			// The level and effect line is skipped when level plus bias is 7, which happens at
			// level 6 in the upgrade screen.
			if (game.skillLevels[selectedIndex] + bias != 7) // 达到上限？
			{
				game.drawOutlinedText("等级" + (game.skillLevels[selectedIndex] + bias), 100, 103, 0xFF5C7CF2, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
				// 技能效果
				String attackStr = null;
				if (selectedIndex == 3) // 破邪密术按等级显示结界名
				{
					// The fourth skill shows a barrier name picked by level instead of a number,
					// so level 1 shows the first name.
					attackStr = new String[] {"妖兽", "恶魔", "亡灵", "怨鬼", "邪神", "真武"}[game.skillLevels[selectedIndex] + bias - 1];
				}
				else
				{
					attackStr = "" + skillTable[selectedIndex * 24 + 12 + game.skillLevels[selectedIndex] - 1 + bias];
				}
				game.drawOutlinedText(skillLabels[selectedIndex * 3 + 1] + attackStr + skillLabels[selectedIndex * 3 + 2],
					36, 130, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			break;
		case 9: // 历程
			// 颜色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 31, (Graphics.TOP | Graphics.LEFT));
			graphics.drawImage(back1Image, 8, 118, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			drawButtonBar(game.dialogText[38], null, game.dialogText[21], 0, false);
			drawPanel(14, 120, 148, 62, 0xFFA9630E);
			drawPanel(44, 100, 88, 22, 0xFF835218);
			// Phases above 50 are the challenge rounds, numbered phase - 59 on screen.
			if (game.phase > 50) // 挑战心魔
			{
				game.drawOutlinedText("挑战心魔", GameScreen.screenWidth / 2, 105, 0xFFECEC00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("第" + (game.phase - 59) + "回合", GameScreen.screenWidth / 2, 127, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("每战胜心魔一次", GameScreen.screenWidth / 2, 145, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("它就会变得更加厉害！", GameScreen.screenWidth / 2, 161, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else
			{
				// The rank caption is dialogText[10 + questLevel / 10].
				game.drawOutlinedText(game.dialogText[10 + game.questLevel / 10] + "试练", GameScreen.screenWidth / 2, 105, 0xFFECEC00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				String eventString = null;
				if (game.questType == 9) // 终决
				{
					eventString = "最终决战";
					game.drawOutlinedText(eventString, GameScreen.screenWidth / 2, 127, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				}
				else
				{
					// A last digit of 9 in questLevel marks a duel stage; other digits show the
					// stage number.
					if ((game.questLevel % 10) == 9) // 对决
					{
						game.drawOutlinedText("对决战", GameScreen.screenWidth / 2, 127, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					}
					else // 第N关
					{
						game.drawOutlinedText("第" + (game.questLevel % 10) + "关", GameScreen.screenWidth / 2, 127, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					}
				}
				if (game.questType == 1) // 杀怪
				{
					String eveStr = "杀死";
					if (game.questCount > 1) // 数量
					{
						eveStr += game.questCount + "只";
					}
					eveStr += game.monsterNames[game.questTarget]; // 怪物名称
					game.drawOutlinedText("去" + game.locationNames[game.phase], GameScreen.screenWidth / 2, 145, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					game.drawOutlinedText(eveStr, GameScreen.screenWidth / 2, 161, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					graphics.setColor(0xFFBCEC20);
					// A kill quest is complete once killCount reaches questCount; otherwise the
					// kill count or an unfinished message is shown.
					if (game.killCount >= game.questCount)
					{
						graphics.drawString(game.dialogText[6], GameScreen.screenWidth / 2, 185, (Graphics.TOP | Graphics.HCENTER)); // 完成
					}
					else
					{
						if (game.questCount > 1)
						{
							graphics.drawString("已杀死" + game.killCount + "只", GameScreen.screenWidth / 2, 185, (Graphics.TOP | Graphics.HCENTER));
						}
						else
						{
							graphics.drawString("未完成", GameScreen.screenWidth / 2, 185, (Graphics.TOP | Graphics.HCENTER));
						}
					}
				}
				else if (game.questType == 2) // 取物品
				{
					game.drawOutlinedText("从" + game.locationNames[game.phase] + "身上", GameScreen.screenWidth / 2, 145, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					game.drawOutlinedText("获得" + game.questCount + "件" + itemNames[game.questTarget], GameScreen.screenWidth / 2, 161, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					graphics.setColor(0xFFFFFFFF);
					// The goal counts bag items whose id equals game.questTarget.
					int count = 0;
					for (int i1 = 0; i1 < game.bag.size(); i1 ++)
					{
						if (((Byte) game.bag.elementAt(i1)).byteValue() == game.questTarget)
						{
							count ++;
						}
					}
					if (count >= game.questCount) // 显示结果
					{
						graphics.drawString(game.dialogText[6], GameScreen.screenWidth / 2, 185, (Graphics.TOP | Graphics.HCENTER));
					}
					else
					{
						graphics.drawString("已获得" + count + "件", GameScreen.screenWidth / 2, 185, (Graphics.TOP | Graphics.HCENTER));
					}
				}
				else
				{
					game.drawOutlinedText("战胜心魔幻像", GameScreen.screenWidth / 2, 145, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
					game.drawOutlinedText("获得传奇至尊称号", GameScreen.screenWidth / 2, 161, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				}
			}
			break;
		case 17: // 提高能力
			// 颜色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 31, (Graphics.TOP | Graphics.LEFT));
			graphics.drawImage(back1Image, 8, 118, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			// 属性名称
			String[] attributes = {game.dialogText[90], game.dialogText[54], "x1", "x10", game.dialogText[91], game.dialogText[88]};
			drawButtonBar(game.dialogText[88] + game.dialogText[91], game.dialogText[88], game.dialogText[21], 0, true);
			graphics.setColor(0xFF552D04);
			graphics.fillRect(20, selectedIndex * 16 + 100, 136, 16);
			// 边框
			graphics.setColor(0xFF5C7CF2);
			graphics.drawRect(20, selectedIndex * 16 + 100, 136, 16);
			// 消耗
			for (int i = 0; i < 4; i ++)
			{
				// Row i reads attributes[i % 2] for the HP or MP label and attributes[i / 2 + 2]
				// for x1 or x10, with prices 100 and 1000.
				game.drawOutlinedText(attributes[i % 2] + attributes[4] + attributes[i / 2 + 2], 22, i * 16 + 103, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
				game.drawOutlinedText(100 + i / 2 * 900 + "两", 94, i * 16 + 103, 0xFF8DB2FD, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			if (selectedIndex % 2 == 0) // 属性
			{
				game.drawOutlinedText(game.dialogText[89] + attributes[0] + attributes[4] + "  " + game.hpPotions, 22, 167, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			else
			{
				game.drawOutlinedText(game.dialogText[89] + attributes[1] + attributes[4] + "  " + game.mpPotions, 22, 167, 0xFFF5CE65, 0xFF000000, (Graphics.TOP | Graphics.LEFT));
			}
			// The hints follow the same gold and 99-point checks the OK key applies.
			graphics.setColor(0xFFFFFFFF);
			// 提示
			if (game.gold < 100 + selectedIndex / 2 * 900)
			{
				graphics.drawString(game.dialogText[57] + game.dialogText[75], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			else if ((selectedIndex % 2 == 0 && game.hpPotions + 1 + selectedIndex / 2 * 9 > 99) ||
				(selectedIndex % 2 == 1 && game.mpPotions + 1 + selectedIndex / 2 * 9 > 99))
			{
				graphics.drawString(game.dialogText[85] + game.dialogText[92], GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			else
			{
				graphics.drawString(game.dialogText[51] + game.dialogText[87] + "?", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
			}
			break;
		case 18: // 提高或丢弃
			// 颜色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 31, (Graphics.TOP | Graphics.LEFT));
			graphics.drawImage(back1Image, 8, 118, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			// 按钮条
			drawButtonBar(game.dialogText[87] + game.dialogText[80], game.dialogText[20], game.dialogText[21], 0, false);
			graphics.setColor(0xFFFFFFFF);
			graphics.setColor(0xFF552D04);
			// The two rows are 20 pixels apart, starting at y 109.
			graphics.fillRect(30, selectedIndex * 20 + 109, 116, 16);
			graphics.setColor(0xFF5C7CF2);
			graphics.drawRect(30, selectedIndex * 20 + 109, 116, 16);
			// 字符串
			game.drawOutlinedText(game.dialogText[88] + game.dialogText[91], GameScreen.screenWidth / 2, 112, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			game.drawOutlinedText(game.dialogText[82] + game.dialogText[80], GameScreen.screenWidth / 2, 132, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			// Free space is counted against the bag size of 30 used when the character is set up.
			game.drawOutlinedText("背包还有" + (30 - game.bag.size()) + "个剩余空间", GameScreen.screenWidth / 2, 162, 0xFFFFFF00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			break;
		case 20: // 秘术
			//绘制颜色
			graphics.setColor(0xFF774411);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// 底图
			graphics.drawImage(back1Image, 8, 31, (Graphics.TOP | Graphics.LEFT));
			graphics.drawImage(back1Image, 8, 118, (Graphics.TOP | Graphics.LEFT));
			// 人物信息
			drawStatusPanel(9, 7, (byte)0, (byte)0, (byte)0);
			// 魔石试炼
			if (game.stones == 0)
			{
				// Without stones, no OK label is shown, matching the key handler, which ignores OK
				// at zero stones.
				drawButtonBar("魔石试炼", null, game.dialogText[94], 0, false);
			}
			else
			{
				drawButtonBar("魔石试炼", game.dialogText[22], game.dialogText[94], 0, true);
			}
			drawPanel(25, 100, 126, 72, 0xFF835218);
			// After a trial, a non-null resultText means the server granted an item; null means
			// the trial failed.
			if (trialDone)
			{
				if (game.stones != 0) // 有魔石
				{
					graphics.setColor(0xFFFFFFFF);
					graphics.drawString("试炼下一个?", GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 + 4, (Graphics.TOP | Graphics.HCENTER));
				}
				graphics.setColor(0xFFFFFFFF);
				if (resultText != null) // 试炼成功
				{
					graphics.drawString("魔石闪烁着莹光，化", GameScreen.screenWidth / 2, 106, (Graphics.TOP | Graphics.HCENTER));
					graphics.drawString("为一道彩虹直升天际", GameScreen.screenWidth / 2, 121, (Graphics.TOP | Graphics.HCENTER));
					graphics.setColor(0xFF00FF00);
					graphics.drawString("试练成功！得到了", GameScreen.screenWidth / 2, 138, (Graphics.TOP | Graphics.HCENTER));
					graphics.drawString(resultText, GameScreen.screenWidth / 2, 154, (Graphics.TOP | Graphics.HCENTER));
				}
				else
				{
					graphics.drawString("魔石不断振动，一声", GameScreen.screenWidth / 2, 106, (Graphics.TOP | Graphics.HCENTER));
					graphics.drawString("巨响之后，化为乌有", GameScreen.screenWidth / 2, 121, (Graphics.TOP | Graphics.HCENTER));
					graphics.setColor(0xFFEB3030);
					graphics.drawString("很遗憾，试炼失败", GameScreen.screenWidth / 2, 138, (Graphics.TOP | Graphics.HCENTER));
					graphics.drawString("什么也没得到", GameScreen.screenWidth / 2, 154, (Graphics.TOP | Graphics.HCENTER));
				}
			}
			else // 未试练前
			{
				graphics.setColor(0xFFFFFFFF);
				graphics.drawString("解开魔石的封印，它", GameScreen.screenWidth / 2, 106, (Graphics.TOP | Graphics.HCENTER));
				graphics.drawString("会成为所指定的传奇", GameScreen.screenWidth / 2, 121, (Graphics.TOP | Graphics.HCENTER));
				graphics.drawString("世界勇士的一件物品", GameScreen.screenWidth / 2, 138, (Graphics.TOP | Graphics.HCENTER));
				graphics.drawString("当然，也可能失败", GameScreen.screenWidth / 2, 154, (Graphics.TOP | Graphics.HCENTER));
			}
			if (game.stones > 0) // 魔石
			{
				game.drawOutlinedText("你现在有" + game.stones + "块魔石", GameScreen.screenWidth / 2, 175, 0xFFFFFF00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else // 无魔石
			{
				game.drawOutlinedText("你现在没有魔石", GameScreen.screenWidth / 2, 175, 0xFFFFFF00, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			break;
		case 21: // 获取地区列表
		case 23: // 获取服务器列表
		case 26: // 提交试炼验证
			// Background Image
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0,
				4, back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT),
				game.directGraphics);
			drawButtonBar(null, null, null, -1, false);
			// The counter cycles 0 to 3 and the text appears when it is 0 or 1, so the message
			// blinks every two frames.
			if (frameCounter / 2 < 1) // 等待连接网络
			{
				game.drawOutlinedText("正在联接网络", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 10, 0xFFFFFFFF, 0xFF000000, (Graphics.BASELINE | Graphics.HCENTER));
				game.drawOutlinedText("请稍候……", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 10, 0xFFFFFFFF, 0xFF000000, (Graphics.BASELINE | Graphics.HCENTER));
			}
			if ((++ frameCounter) > 3)
			{
				frameCounter = 0;
			}
			break;
		case 30: // 事件进度
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0, 4, back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT), game.directGraphics);
			if (mapChangeTitle)
				drawButtonBar(game.dialogText[46], null, null, 2, false);
			else
				drawButtonBar(pageTitle, null, null, 3, false);
			// Loading step 0 creates the map if needed and jumps to step 2. Steps below 10 are
			// handed to mapScreen.loadStep, which returns the next step. The progress bar width is
			// 2 + 12 * selectedIndex.
			if (selectedIndex == 0) // 初始化游戏画面
			{
				if (game.mapScreen == null)
				{
					game.mapScreen = new MapScreen(game);
				}
				selectedIndex += 2;
			}
			else if (selectedIndex < 10) // 分步载入
			{
				selectedIndex = game.mapScreen.loadStep(selectedIndex);
			}
			else // 载入完成
			{
				// A new game shows the story after loading; a loaded character goes straight back
				// to play.
				if (pendingSave)
				{
					changeScreen((byte) 34, (byte)0, true); // 剧情
				}
				else
				{
					finishAction(); // 完成指令
				}
			}
			break;
		case 31: // 是否覆盖记录
		case 32: // 读取人物
		case 33: // 没有记录
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0,
				4, back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT),
				game.directGraphics);
			drawButtonBar(null, "确定", "返回", 0, false);
			// 标题
			drawPanel(GameScreen.screenWidth / 2 - 32, 0, 64, 26, 0xFFA9630E);
			game.drawOutlinedText("人物记录", GameScreen.screenWidth / 2, 7, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			// 文本
			drawPanel(9, 132, 158, 48, 0xFF7A3E03);
			if (screenState == 33) // 没有记录
			{
				// Mode 1 draws every status digit as a blank glyph, since no character exists yet.
				drawStatusPanel(9, 32, (byte)1, (byte)0, (byte)0);
				game.drawOutlinedText("尚未保存人物记录", GameScreen.screenWidth / 2, 141, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("是否开始新游戏？", GameScreen.screenWidth / 2, 157, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else if (screenState == 31) // 是否覆盖
			{
				drawStatusPanel(9, 32, (byte)0, (byte)0, (byte)0);
				game.drawOutlinedText("存在人物记录,是否覆盖", GameScreen.screenWidth / 2, 141, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("该记录开始新游戏？", GameScreen.screenWidth / 2, 157, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			else // 读人物完毕
			{
				drawStatusPanel(9, 32, (byte)0, (byte)0, (byte)0);
				game.drawOutlinedText("读取人物记录完成", GameScreen.screenWidth / 2, 141, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
				game.drawOutlinedText("是否载入？", GameScreen.screenWidth / 2, 157, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			break;
		case 34: // 结束剧情
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0,
				4, back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT),
				game.directGraphics);
			drawPanel(9, 18, 158, 170, 0xA9630E);
			// 剧情
			graphics.setColor(0xFFFFFFFF);
			int storyLine = 0;
			// Lines are drawn from storyLines[selectedIndex], 14 pixels apart from y
			// savedSelection + 18, until y reaches 155 or the lines run out. The two filled strips
			// afterwards cover the partly visible top and bottom lines.
			for (int i = savedSelection; i < 155; i += 14) // 逐行绘制滚动文字
			{
				graphics.drawString(storyLines[selectedIndex + storyLine], 20, i + 18, (Graphics.TOP | Graphics.LEFT));
				storyLine ++;
				if (selectedIndex + storyLine >= storyLines.length)
					break;
			}
			graphics.setColor(0xA9630E);
			graphics.fillRect(13, 21, 150, 12);
			graphics.fillRect(13, 173, 150, 12);
			// 滚动
			if (savedSelection > 3)
			{
				// The text rises 2 pixels per frame. At offset 3 or less, it drops 12 pixels and
				// the first line index advances by one.
				savedSelection -= 2;
			}
			else if (savedSelection <= 3)
			{
				// Scrolling stops once six lines remain, and the soft key then reads start instead
				// of skip.
				if (selectedIndex < storyLines.length - 6)
				{
					savedSelection += 12;
					selectedIndex ++;
				}
				else
				{
					// This break leaves the switch, so the skip label below is not drawn over the
					// start label.
					drawButtonBar(null, "开始", null, 0, false);
					break;
				}
			}
			drawButtonBar(null, "略过", null, 0, false);
			break;
		case 40: // 退出
			// 背景
			graphics.drawImage(back0Image, 0, 0, (Graphics.TOP | Graphics.LEFT));
			GameScreen.drawRotated(GameScreen.screenWidth, 0, back0Image.getWidth(), back0Image.getHeight(), 0, 0,
				4, back0Image, graphics, 0, 0, (Graphics.TOP | Graphics.RIGHT),
				game.directGraphics);
			drawButtonBar(null, game.dialogText[20], game.dialogText[21], 0, false);
			// 提示
			game.drawOutlinedText("该操作需要退出", centerX, 82, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			game.drawOutlinedText("当前程序,是否继续?", centerX, 98, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			break;
		}
	}
	
	
	// 边框、标题与按钮条
	private void drawButtonBar(String title, String leftKey, String rightKey, int mode, boolean fullStrip)
	{
		// 屏幕边框
		GameScreen.drawRotated(0, 0, frame1Image.getWidth(), frame1Image.getHeight(), 0, 0, 6, frame1Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		// The edge strip is drawn four times with different transform codes and positions to
		// border the screen. The corner pieces from frame0Image are drawn over its ends.
		GameScreen.drawRotated(0, 0, frame1Image.getWidth(), frame1Image.getHeight(), 0, 0, 1, frame1Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		GameScreen.drawRotated(0, GameScreen.screenHeight - frame1Image.getHeight(), frame1Image.getWidth(), frame1Image.getHeight(), 0, 0, 2,
			frame1Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		GameScreen.drawRotated(GameScreen.screenWidth - frame1Image.getHeight(), 0, frame1Image.getWidth(), frame1Image.getHeight(), 0, 0, 3,
			frame1Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		// 四角
		GameScreen.drawRotated(0, 0, frame0Image.getWidth(), frame0Image.getHeight(), 0, 0, 6, frame0Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		GameScreen.drawRotated(0, GameScreen.screenHeight - frame0Image.getHeight(), frame0Image.getWidth(), frame0Image.getHeight(), 0, 0, 1,
			frame0Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		GameScreen.drawRotated(GameScreen.screenWidth - frame0Image.getWidth(), GameScreen.screenHeight - frame0Image.getHeight(),
			frame0Image.getWidth(), frame0Image.getHeight(), 0, 0, 2, frame0Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		GameScreen.drawRotated(GameScreen.screenWidth - frame0Image.getWidth(), 0, frame0Image.getWidth(), frame0Image.getHeight(), 0, 0, 3,
			frame0Image, graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		// Mode 0 draws the title and the soft-key labels, mode -1 draws the frame alone, and modes
		// 2 and 3 draw a caption with a progress bar.
		if (mode == 0) // 标题与按钮
		{
			if (title != null) // 标题
			{
				drawPanel(0, 0, 66, 20, 0xFFA9630E);
				game.drawOutlinedText(title, 33, 4, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
			// The full-width bottom strip is drawn only when fullStrip is set and both labels
			// exist; otherwise just the 40-pixel key boxes are drawn.
			if (fullStrip && leftKey != null && rightKey != null)
			{
				// 画布条
				drawPanel(0, GameScreen.screenHeight - 20, GameScreen.screenWidth, 20, 0xFFA9630E);
			}
			if (leftKey != null)
			{
				drawPanel(0, GameScreen.screenHeight - 20, 40, 20, 0xFFA9630E);
				game.drawOutlinedText(leftKey, 20, GameScreen.screenHeight - 20 + 4, 0xFFFFFFFF, 0xFF000000,
					(Graphics.TOP | Graphics.HCENTER));
			}
			if (rightKey != null)
			{
				drawPanel(GameScreen.screenWidth - 40, GameScreen.screenHeight - 20, 40, 20, 0xFFA9630E);
				game.drawOutlinedText(rightKey, GameScreen.screenWidth - 20, GameScreen.screenHeight - 20 + 4, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			}
		}
		else if (mode == 2) // 加载
		{
			game.drawOutlinedText(title, GameScreen.screenWidth / 2, 88, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			drawPanel(24, 102, 128, 13, 0xFF660000);
			// The bar shows 2 + 12 * selectedIndex pixels of loadingImage, so loading step 5 shows
			// 62 pixels.
			GameScreen.drawRotated((GameScreen.screenWidth / 2) - (loadingImage.getWidth() / 2), 105, 2 + 12 * selectedIndex,
				loadingImage.getHeight(), 0, 0, 6, loadingImage, graphics, GameScreen.screenWidth,
				GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		}
		else if (mode == 3) // 加载
		{
			game.drawOutlinedText(title, GameScreen.screenWidth / 2, 88, 0xFFFFFFFF, 0xFF000000, (Graphics.TOP | Graphics.HCENTER));
			drawPanel(24, 102, 128, 13, 0xFF660000);
			GameScreen.drawRotated((GameScreen.screenWidth / 2) - (loadingImage.getWidth() / 2), 105, 2 + 12 * selectedIndex,
				loadingImage.getHeight(), 0, 0, 6, loadingImage, graphics, GameScreen.screenWidth,
				GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
		}
	}
	
	
	// 绘制面板
	public final void drawPanel(int x, int y, int w, int h, int color)
	{
		// 底色
		game.directGraphics.setARGBColor(color);
		// The body is filled 3 pixels inside the given box. Edge tiles from form1Image and corner
		// tiles from form0Image are drawn over its rim.
		game.graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
		if (w > form0Image.getWidth() * 2)
		{
			// Top and bottom edges are tiled from x + 2 in tile-width steps. A last tile placed
			// flush with the right end closes any gap the steps leave.
			int posX = x + 2;
			while (posX < x + w - 2 - form1Image.getWidth())
			{
				GameScreen.drawRotated(posX, y, form1Image.getWidth(), form1Image.getHeight(), 0, 0,
					6, form1Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 上边框
				GameScreen.drawRotated(posX, y + h - form1Image.getHeight(), form1Image.getWidth(), form1Image.getHeight(), 0, 0,
					5, form1Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 下边框
				posX += form1Image.getWidth();
			}
			if (posX < x + w - form0Image.getWidth())
			{
				GameScreen.drawRotated(x + w - 2 - form1Image.getWidth(), y, form1Image.getWidth(), form1Image.getHeight(), 0, 0,
					6, form1Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT),
					game.directGraphics); // 上边框
				GameScreen.drawRotated(x + w - 2 - form1Image.getWidth(), y + h - form1Image.getHeight(), form1Image.getWidth(),
					form1Image.getHeight(), 0, 0, 5, form1Image, game.graphics, 0, 0,
					(Graphics.TOP | Graphics.LEFT), game.directGraphics); // 下边框
			}
		}
		if (h > form0Image.getHeight() * 2)
		{
			int posY = y + 2;
			// The side edges use the rotated strip, so they step by form1Image's width along y.
			while (posY < y + h - 2 - form1Image.getWidth())
			{
				GameScreen.drawRotated(x, posY, form1Image.getWidth(), form1Image.getHeight(), 0, 0,
					1, form1Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 左边框
				GameScreen.drawRotated(x + w - form1Image.getHeight(), posY, form1Image.getWidth(),
					form1Image.getHeight(), 0, 0, 3, form1Image,
					game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 右边框
				posY += form1Image.getWidth();
			}
			if (posY < y + h - form0Image.getWidth())
			{
				GameScreen.drawRotated(x, y + h - 2 - form1Image.getWidth(), form1Image.getWidth(), form1Image.getHeight(), 0, 0,
					1, form1Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
				GameScreen.drawRotated(x + w - form1Image.getHeight(), y + h - 2 - form1Image.getWidth(), form1Image.getWidth(),
					form1Image.getHeight(), 0, 0, 3, form1Image, game.graphics, 0, 0,
					(Graphics.TOP | Graphics.LEFT), game.directGraphics);
			}
		}
		// When a panel is shorter than two corner heights, the top corners are cut to (h + 1) / 2
		// pixels; with h = 13 and an 8-pixel corner they become 7 pixels tall.
		int cornerHeight = h < form0Image.getHeight() * 2 ? (h + 1) / 2 : form0Image.getHeight();
		GameScreen.drawRotated(x, y + h - form0Image.getHeight(), form0Image.getWidth(), form0Image.getHeight(), 0, 0,
			1, form0Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 左下角
		GameScreen.drawRotated(x + w - form0Image.getWidth(), y + h - form0Image.getHeight(), form0Image.getWidth(), form0Image.getHeight(), 0, 0,
			2, form0Image, game.graphics, 0, 0, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 右下角
		GameScreen.drawRotated(x, y, form0Image.getWidth(), cornerHeight, 0, 0, 6, form0Image,
			game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 左上角
		GameScreen.drawRotated(x + w - form0Image.getWidth(), y, form0Image.getWidth(), cornerHeight, 0, 0, 4, form0Image,
			game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics); // 右上角
	}
	
	
	// 绘制状态表
	private void drawStatusPanel(int offsetX, int offsetY, byte mode, byte newItem, byte slotRow)
	{
		graphics.drawImage(infoImage, offsetX, offsetY, (Graphics.TOP | Graphics.LEFT)); // 状态底图
		// Title strip is 26 pixels per rank, picked by questLevel / 10, with rank 5 for the
		// challenge phases.
		byte titleIndex = (byte)(game.questLevel / 10);
		// 挑战心魔阶段
		if (game.phase > 50)
		{
			titleIndex = 5;
		}
		// 称号
		GameScreen.drawRotated(offsetX + 34, offsetY + 59, 26, 13, 26 * titleIndex, 0, 6, titleImage,
			game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT),
			game.directGraphics);
		// Modes 0 and 1 draw all eleven values as they are. Mode 2 draws the level, gold and
		// remaining experience plainly and the four stat pairs with the change an item would make.
		boolean blankDigits = false;
		if (mode < 2) // 正常
		{
			if (mode == 1)
			{
				blankDigits = true;
			}
			// mode 1 is the no-record prompt; every digit is then replaced by the blank
			// glyph.
			drawNumber(offsetX, offsetY, 0, game.playerLevel, 1, blankDigits); // 等级
			drawNumber(offsetX, offsetY, 1, game.hp, 0, blankDigits); // 当前生命值
			drawNumber(offsetX, offsetY, 2, game.maxHp, 0, blankDigits); // 最大生命
			drawNumber(offsetX, offsetY, 3, game.mp, 0, blankDigits); // 当前魔法
			drawNumber(offsetX, offsetY, 4, game.maxMp, 0, blankDigits); // 最大魔法
			drawNumber(offsetX, offsetY, 5, game.attackMin, 0, blankDigits);
			drawNumber(offsetX, offsetY, 6, game.attackMax, 0, blankDigits);
			drawNumber(offsetX, offsetY, 7, game.defenseMin, 0, blankDigits);
			drawNumber(offsetX, offsetY, 8, game.defenseMax, 0, blankDigits);
			drawNumber(offsetX, offsetY, 9, game.gold, 0, blankDigits); // 金币
			drawNumber(offsetX, offsetY, 10, game.expNeeded - game.experience, 0, blankDigits);
		}
		else // 比较
		{
			drawNumber(offsetX, offsetY, 0, game.playerLevel, 1, false); // 等级
			drawNumber(offsetX, offsetY, 9, game.gold, 0, false); // 金币
			drawNumber(offsetX, offsetY, 10, game.expNeeded - game.experience, 0, false);
			int[] statChanges = new int[4];
			// 新物件与旧物件的比较
			int itemAttack = itemFirstStats[newItem] - itemFirstStats[game.equipment[slotTypes[slotRow]]];
			int itemDefense = itemSecondStats[newItem] - itemSecondStats[game.equipment[slotTypes[slotRow]]];
			// 按装备槽分配差值
			switch (slotRow)
			{
			// Each row sends its two bonuses to the stats named by firstStatNames and
			// secondStatNames for that row's type. For example, row 1 holds type 4, whose bonuses
			// go to attack and defense.
			case 0:
				statChanges[3] = itemAttack;
				statChanges[1] = itemDefense;
				break;
			case 1:
				statChanges[2] = itemAttack;
				statChanges[3] = itemDefense;
				break;
			case 2:
				statChanges[3] = itemAttack;
				statChanges[0] = itemDefense;
				break;
			case 3:
				statChanges[2] = itemAttack;
				statChanges[0] = itemDefense;
				break;
			case 4:
				statChanges[2] = itemAttack;
				statChanges[1] = itemDefense;
				break;
			}
			for (int i = 0; i < 4; i ++)
			{
				// Digit color row 1 marks a gain and row 2 a loss. For example, a new first bonus
				// of 30 against 20 worn adds 10 and is drawn in the gain row.
				int digitColor = 0; // 数字颜色:0不变,1增加,2减少
				if (statChanges[i] < 0)
				{
					digitColor = 2;
				}
				else if (statChanges[i] > 0)
				{
					digitColor = 1;
				}
				switch (i)
				{
				case 0: // 生命
					drawNumber(offsetX, offsetY, 1, game.hp, 0, false); // 当前生命值
					drawNumber(offsetX, offsetY, 2, game.maxHp + statChanges[i], digitColor, false); // 最大生命值
					break;
				case 1: // 魔法
					drawNumber(offsetX, offsetY, 3, game.mp, 0, false); // 当前魔法力
					drawNumber(offsetX, offsetY, 4, game.maxMp + statChanges[i], digitColor, false); // 最大魔法力
					break;
				case 2:
					drawNumber(offsetX, offsetY, 5, game.attackMin + statChanges[i], digitColor, false);
					drawNumber(offsetX, offsetY, 6, game.attackMax + statChanges[i], digitColor, false);
					break;
				case 3:
					drawNumber(offsetX, offsetY, 7, game.defenseMin + statChanges[i], digitColor, false);
					drawNumber(offsetX, offsetY, 8, game.defenseMax + statChanges[i], digitColor, false);
					break;
				}
			}
		}
	}
	
	
	// 在人物状态绘制数字
	private void drawNumber(int offsetX, int offsetY, int index, int numberValue, int colorRow, boolean blank)
	{
		// 每项三个值: x, y, 对齐方式
		int[] layout =
		{32, 48, 0, 111, 9, 1, 118, 9, 0, 111, 22, 1, 118, 22, 0, 111, 35, 1, 118, 35, 0, 111, 48, 1, 118, 48, 0, 118, 61, 2, 118, 76, 2};
		// 起始位置
		int x = offsetX + layout[index * 3]; // x start
		// Each layout entry holds three values, x, y and alignment, so index 9 (gold) reads
		// layout[27..29] = 118, 61, 2.
		int y = offsetY + layout[index * 3 + 1]; // y start
		int alignType = 0;
		// 对齐方式
		if ((alignType = layout[index * 3 + 2]) == 0) // 按十进制位数右移
		{
			// With alignment 0, the start moves right 7 pixels per digit and digits are drawn
			// leftward from there, so 345 places its units at x + 21 and its first digit at x + 7.
			int shift = 0;
			for (int module = 1; numberValue - module >= 0; module *= 10)
			{
				shift += 7;
			}
			x += shift;
		}
		else if (alignType == 2) // 按每两位右移
		{
			// With alignment 2, the start moves 7 pixels per two digits: 12345 shifts 14, so its
			// units sit at x + 14 and its first digit at x - 14. Alignment 1 does not shift, so
			// digits end at x.
			int shift = 0;
			for (int module = 100; numberValue - module >= 0; module *= 100)
			{
				shift += 7;
			}
			x += shift;
		}
		do // 从个位开始向左绘制
		{
			// Digits are drawn from the units leftward, 7 pixels each. The do-while draws a single
			// 0 for a value of 0.
			if (!blank)
			{
				// colorRow picks the glyph row, 10 pixels apart; blank draws the glyph at x
				// 70 instead of the digit.
				GameScreen.drawRotated(x, y, 7, 10, numberValue % 10 * 7, 10 * colorRow, 6, numberImage,
					game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT),
					game.directGraphics);
			}
			else
			{
				// Blank mode draws the same glyph in place of every digit, keeping the number's
				// width.
				GameScreen.drawRotated(x, y, 7, 10, 70, 0, 6, numberImage, game.graphics, GameScreen.screenWidth,
					GameScreen.screenHeight, (Graphics.TOP | Graphics.LEFT), game.directGraphics);
			}
			numberValue = numberValue / 10;
			x -= 7;
		}
		while (numberValue > 0);
	}
	
	
	// 将字符串编码为UTF-8字节
	private static byte[] encodeUtf8(String text)
	{
		// Characters below 0x80 take one byte, below 0x800 two, and the rest three. For example,
		// 'A' gives 41 and U+00E9 gives C3 A9.
		int length = text.length();
		// Four bytes per character is an upper bound for every branch, so the buffer never
		// overflows.
		byte[] encoded = new byte[length << 2];
		int bytePos = 0;
		
		for (int charIndex = 0; charIndex < length; charIndex++)
		{
			char ch = text.charAt(charIndex);
			
			if (ch < 0x80)
			{
				encoded[bytePos++] = (byte)ch;
			}
			else if (ch < 0x800)
			{
				encoded[bytePos++] = (byte)(0xC0 | ((ch >> 6) & 0x1F));
				encoded[bytePos++] = (byte)(0x80 | (ch & 0x3F));
			}
			else if (ch < 0x10000)
			{
				encoded[bytePos++] = (byte)(0xE0 | ((ch >> 12) & 0x0F));
				encoded[bytePos++] = (byte)(0x80 | ((ch >> 6) & 0x3F));
				encoded[bytePos++] = (byte)(0x80 | (ch & 0x3F));
			}
			else if (ch < 0x200000)
			{
				encoded[bytePos++] = (byte)(0xF8 | ((ch >> 18) & 0x07));
				encoded[bytePos++] = (byte)(0x80 | ((ch >> 12) & 0x3F));
				encoded[bytePos++] = (byte)(0x80 | ((ch >> 6) & 0x3F));
				encoded[bytePos++] = (byte)(0x80 | (ch & 0x3F));
			}
		}
		
		// The result is trimmed to the bytes actually written.
		byte[] result = new byte[bytePos];
		for (int copyIndex = 0; copyIndex < bytePos; copyIndex++)
		{
			result[copyIndex] = encoded[copyIndex];
		}
		
		return result;
	}
	
	
	// 选择项移动
	private void moveCursor(int keyCode, int maxIndex)
	{
		// lastRow is the last visible row of the item list: 4, or size - 1 when fewer than
		// five items exist.
		int lastRow = 4;
		// 物品列表不足一屏
		if (screenState == 6 && game.bag.size() < 5)
		{
			// With fewer than five items, the cursor range shrinks to the bag size and no
			// scrolling is needed.
			maxIndex = game.bag.size();
			lastRow = game.bag.size() - 1;
		}
		switch (keyCode)
		{
		case -5: case -6: case -4: case -2: // 去、OK、右、下键
			// At the last visible row of the bag, moving forward scrolls the list instead of
			// moving the cursor.
			if (screenState == 6 && selectedIndex == lastRow)
			{
				scrollOffset ++;
				// The list wraps to the top once the view has passed the end. With 7 items and
				// lastRow 4, offsets 1 and 2 give 5 and 6, but offset 3 gives 7 % 7 = 0, so the
				// list resets to the first item.
				if ((scrollOffset + lastRow) % game.bag.size() < lastRow) // 滚动调整
				{
					scrollOffset = 0;
					selectedIndex = 0;
				}
			}
			else
			{
				selectedIndex ++;
			}
			break;
		case -3: case -1: // 左、上键
			if (screenState == 6 && selectedIndex == 0)
			{
				if (scrollOffset != 0)
				{
					// Adding size - 1 and taking the modulo below steps the offset back by one
					// without going negative.
					scrollOffset += game.bag.size() - 1;
				}
				else
				{
					// Moving up from the very first item jumps to the end of the list; 7 items
					// give offset 2 with row 4 on the last item.
					scrollOffset = (byte)(game.bag.size() - lastRow - 1);
					selectedIndex = (byte)lastRow;
				}
			}
			else
			{
				// Adding maxIndex - 1 and taking the modulo steps back with wrap, so row 0 of a
				// four-row menu goes to row 3.
				selectedIndex += maxIndex - 1;
			}
			break;
		}
		// Keys outside the cases above still pass through here, which keeps the row inside 0 to
		// maxIndex - 1.
		selectedIndex %= maxIndex;
		if (screenState == 6 && game.bag.size() > 0) // 物品列表滚动
		{
			scrollOffset %= game.bag.size();
		}
	}
	
	
	public final void run() // 运行线程
	{
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String result = null;
		// Each thread handles one request: a successful reply clears requestRunning, and a failure
		// returns early.
		while (requestRunning)
		{
			try // 通过网关代理以POST方式发送请求网址
			{
				// The gateway address is the Trial-Gateway setting (a JAD or manifest attribute, or a
				// system property where the emulator has none), the code's own address when unset.
				String gateway = game.midlet.getAppProperty("Trial-Gateway");
				if (gateway == null)
				{
					gateway = System.getProperty("Trial-Gateway");
				}
				// The request goes as a POST to a proxy path on the gateway, with the target host
				// named in the X-Online-Host header.
				httpConnection = (HttpConnection)Connector.open("http://" + (gateway == null ? "10.0.0.172:80" : gateway) + "/PostToGet/proxy");
				httpConnection.setRequestProperty("X-Online-Host", "gateway.example:8080");
				httpConnection.setRequestMethod(HttpConnection.POST);
				outputStream = httpConnection.openOutputStream(); // 输出
				// The address the server should fetch travels as the UTF-8 POST body.
				byte[] postData = encodeUtf8(requestUrl); // UTF-8编码
				outputStream.write(postData, 0, postData.length);
				outputStream.close();
				inputStream = httpConnection.openInputStream(); // 输入
				httpConnection.getType();
				byte[] buffer = null;
				// With a known length, the body is read in chunks of up to 512 bytes until that
				// many bytes arrive or the stream ends; otherwise it is read byte by byte to the
				// end.
				int length = (int)httpConnection.getLength();
				if (length > 0)
				{
					int position = 0;
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					byte[] chunk = new byte[512];
					int count;
					// 读进缓冲区
					while (position < length && (count = inputStream.read(chunk, 0, Math.min(chunk.length, length - position))) != -1)
					{
						received.write(chunk, 0, count);
						position += count;
					}
					buffer = received.toByteArray();
				}
				else // 数据长度未知
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					int ch;
					while ((ch = inputStream.read()) != -1) // 读到结束
					{
						dos.writeByte(ch);
					}
					buffer = baos.toByteArray();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (httpConnection != null)
				{
					httpConnection.close();
				}
				// Any exception skips this assignment and leaves result null, which the check
				// below treats as a failed request.
				result = new String(buffer, 0, buffer.length, "UTF-8");
			}
			catch (Exception e)
			{
				// A failed request still releases its streams and connection.
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (inputStream != null)
					{
						inputStream.close();
					}
					if (httpConnection != null)
					{
						httpConnection.close();
					}
				}
				catch (Exception closeError)
				{
				}
			}
			// On failure, the thread goes back to the trial screen with its images reloaded, and
			// no stone is used.
			if (result == null)
			{
				changeScreen((byte)20, (byte)0, true); // 秘术
				return;
			}
			// 按'|'拆分服务器返回的文本
			int resultLength = result.length();
			// Each '|' closes a field, so "a|b|c" yields a and b, and text after the last '|' is
			// dropped. Fields 0 and 1 are a header, with field 1 holding a count or a result code,
			// and list items start at index 2.
			Vector parameters = new Vector();
			int lastIndex = -1; // 上一个分隔符位置
			for (int i = 0; i < resultLength; i ++)
			{
				if (result.charAt(i) == '|')
				{
					parameters.addElement(result.substring(lastIndex + 1, i));
					lastIndex = i;
				}
			}
			parameters.trimToSize();
			switch (screenState)
			{
			case 21: // 地区列表
				// For areas, the third field is dropped and the declared count lowered by one. For
				// example, "x|3|y|A|B|" lists A and B.
				if (parameters.size() > 2)
				{
					parameters.removeElementAt(2);
				}
				areaNames = new String[listCount(parameters, -1)];
				for (int i = 0; i < areaNames.length; i ++)
				{
					areaNames[i] = (String) parameters.elementAt(i + 2);
				}
				areaChoice = new ChoiceGroup("请选择游戏区域", Choice.EXCLUSIVE, areaNames, null); // 地区
				break;
			case 23: // 服务器列表
				// For servers, the declared count is used as it is, clamped to the items present.
				serverNames = new String[listCount(parameters, 0)];
				for (int i = 0; i < serverNames.length; i ++)
				{
					serverNames[i] = (String) parameters.elementAt(i + 2);
				}
				serverChoice = new ChoiceGroup("请选择游戏服务器", Choice.EXCLUSIVE, serverNames, null);
				break;
			case 26: // 试炼验证结果
				// Code 5 stands for failure when the reply has fewer than three fields. Code 0
				// takes field 2 as the prize name, and any other code is a failure.
				int resultType = 5;
				if (parameters.size() >= 3)
				{
					resultType = Integer.parseInt((String) parameters.elementAt(1)); // 验证结果
				}
				switch (resultType)
				{
				case 0: // 获取奖品
					resultText = (String) parameters.elementAt(2);
					break;
				default: // 失败
					resultText = null;
					break;
				}
				// Every verification reply, success or failure, marks the trial done and uses one
				// stone.
				trialDone = true;
				game.stones --;
				break;
			}
			parameters.removeAllElements();
			requestRunning = false;
			// After a list reply, the next form opens (21 leads to 22, 23 leads to 24). After a
			// verification, the trial screen shows the outcome.
			if (screenState <= 23) // 文本匡
			{
				openForm((byte)(screenState + 1));
			}
			else if (screenState == 26) // 魔石验证程序
			{
				changeScreen((byte)20, (byte)0, false);
			}
		}
	}
	
	
	// 列表项数:声明的数目,不超过实际返回的项数
	private static int listCount(Vector parameters, int adjust)
	{
		// Fewer than two fields means no count field, so the list is empty.
		if (parameters.size() < 2)
		{
			return 0;
		}
		// For example, a declared 5 with 3 items present gives 3, and a declared 0 with adjust -1
		// gives 0.
		int count = Integer.parseInt((String) parameters.elementAt(1)) + adjust;
		int available = parameters.size() - 2;
		if (count > available)
		{
			count = available;
		}
		return count < 0 ? 0 : count;
	}
	
	
	// 当有新指令
	public final void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			if (screenState == 25) // 开始试炼
			{
				// An empty name keeps the form open and sends nothing.
				roleName = nameField.getString(); // 角色名
				if (roleName == null || roleName.length() == 0)
					return;
				// The state is set directly, so the canvas shows the waiting text for a
				// verification while the thread runs.
				screenState = 26; // 试练
				requestUrl = "http://service.example:3734/legendlite1/ValiProp.asp?GameArea=" +
					selectedArea + "&GameGroup=" + selectedGroup + "&GameRole=" + roleName +
					"&IsUTF8=111"; // 提交试炼验证
				// The canvas is shown again before the thread starts, so its waiting screen paints
				// during the request.
				Display.getDisplay(game.midlet).setCurrent(game);
				requestRunning = true;
				worker = new Thread(this);
				worker.start();
			}
			else // 选择试炼区域
			{
				// An empty list selects nothing (-1), and the form stays open.
				if (screenState == 22 && areaChoice.getSelectedIndex() >= 0)
				{
					// The chosen area name is stored for the server request and for the later
					// verification address.
					selectedArea = areaChoice.getString(areaChoice.getSelectedIndex());
					screenState = 23; // 选择游戏服务器
					requestUrl = "http://service.example:3734/legendlite1/GetServerList.asp?area=" +
						selectedArea + "&IsUTF8=111";
					Display.getDisplay(game.midlet).setCurrent(game);
					requestRunning = true;
					worker = new Thread(this);
					worker.start();
				}
				else if (screenState == 24 && serverChoice.getSelectedIndex() >= 0)
				{
					// The chosen server name becomes the group sent with the verification request.
					selectedGroup = serverChoice.getString(serverChoice.getSelectedIndex());
					openForm((byte)25); // 输入角色名界面
				}
			}
		}
		else if (c.getCommandType() == Command.CANCEL)
		{
			// Cancel walks back one form (24 to 22, 25 to 24). From the area form, it returns to
			// the trial screen on the canvas.
			if (screenState == 24) // 游戏服务器
			{
				openForm((byte)22); // 选择游戏地区
			}
			else if (screenState == 25) // 输入角色名
			{
				openForm((byte)24); // 选择游戏服务器
			}
			else if (screenState == 22) // 选择游戏地区
			{
				changeScreen((byte)20, (byte)0, false); // 切换画面
				Display.getDisplay(game.midlet).setCurrent(game); // 显示
			}
		}
	}
}
