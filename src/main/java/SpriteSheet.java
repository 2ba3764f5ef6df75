import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character's animation, read from an entry of anime.bin, drawn from its role image.
 * Actions are numbered facing * 5 + pose (poses 0 stand, 1 walk, 2 and 3 the attack's two parts,
 * 4 hurt; facings 0 right, 1 up, 2 left, 3 down), and 20 + facing is the swing-effect layer.
 *
 * anime.bin: a byte entry count, then a short per entry giving its offset from the file start.
 * An entry holds attackBoxes (16 bytes: the attack box per facing, x offset, width, y offset,
 * height), bodyBoxes (16 bytes: the body box per facing, same layout), anchors (8 bytes:
 * the x, y anchor per facing), a byte frame count and per frame the source x and y (shorts),
 * width, height and the x, y drawing offset from the anchor (bytes), then a byte action count and
 * per action the frames it lasts each (byte), its frame count (byte) and the frame ids (bytes).
 *
 * A caller keeps an animation's progress in its own int[4]: the frame id to draw, the action,
 * the frame index and the frames spent on the current frame. A new state starts {-1, -1, -1, 0}
 * and draws nothing.
 */
public final class SpriteSheet
{
	public GameScreen game;
	public byte[] attackBoxes = new byte[16];
	public byte[] bodyBoxes = new byte[16];
	public byte[] anchors = new byte[8];
	public short[] frameRects; // 每帧: 源x, 源y, 宽, 高, 偏移x, 偏移y
	public byte[][] actions; // 各动作的帧
	public byte[] actionTicks; // 各动作每帧持续的画面数

	public SpriteSheet(GameScreen game)
	{
		this.game = game;
	}

	// 读取anime.bin中的一项
	public final void load(DataInputStream dis, int entry) throws IOException
	{
		dis.skipBytes(1 + 2 * entry);
		int offset = dis.readShort();
		dis.skipBytes(offset - 3 - 2 * entry);
		dis.readFully(attackBoxes);
		dis.readFully(bodyBoxes);
		dis.readFully(anchors);
		frameRects = new short[dis.readByte() * 6];
		for (int i = 0; i < frameRects.length; i += 6)
		{
			frameRects[i] = dis.readShort();
			frameRects[i + 1] = dis.readShort();
			for (int j = 2; j < 6; j ++)
			{
				frameRects[i + j] = dis.readByte();
			}
		}
		actions = new byte[dis.readByte()][];
		actionTicks = new byte[actions.length];
		for (int i = 0; i < actions.length; i ++)
		{
			actionTicks[i] = dis.readByte();
			actions[i] = new byte[dis.readByte()];
			dis.readFully(actions[i]);
		}
		dis.close();
	}

	// 动作的第index帧
	public final int frameAt(int action, int index)
	{
		return actions[action][index % actions[action].length];
	}

	// 在锚点x, y绘制一帧,-1不绘制
	public final void drawFrame(Graphics g, Image image, int x, int y, int frameId)
	{
		if (frameId < 0)
		{
			return;
		}
		int i = frameId * 6;
		GameScreen.drawRotated(x + frameRects[i + 4], y + frameRects[i + 5], frameRects[i + 2], frameRects[i + 3], frameRects[i], frameRects[i + 1],
			6, image, g, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, game.directGraphics);
	}

	/**
	 * Starts action when it is not the running one or restart is set, and then returns false;
	 * otherwise returns done unchanged.
	 */
	public final boolean playAction(int action, boolean restart, int[] state, boolean done)
	{
		if (!restart && state[1] == action)
		{
			return done;
		}
		state[1] = action;
		state[2] = 0;
		state[3] = 0;
		state[0] = frameAt(action, 0);
		return false;
	}

	/**
	 * Moves one frame on; returns true on the frame where the action has run through and starts
	 * again from its first frame.
	 */
	public final boolean advance(int[] state)
	{
		if (state[1] < 0 || ++ state[3] < actionTicks[state[1]])
		{
			return false;
		}
		state[3] = 0;
		boolean through = ++ state[2] >= actions[state[1]].length;
		if (through)
		{
			state[2] = 0;
		}
		state[0] = frameAt(state[1], state[2]);
		return through;
	}
}
