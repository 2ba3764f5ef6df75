public final class FrameData
{
	public byte level;
	public int maxHp;
	public int defense;
	public int attack;
	public int speed;
	public byte width;
	public int range;
	public byte kind;
	public byte target;
	public int frames;
	public int size;
	public byte anchorX;
	public byte anchorY;
	public byte colCount;
	public byte rowCount;
	public byte[] frameOffsets;
	public byte[] frameSizes;
	public byte[] frameHeights;
	public boolean looping;
	public int[] frameIndices;
	public int stride;
	public byte ticks;
	public byte tickSpeed;
	public byte flipX;
	public byte flipY;
	public byte alpha;
	public byte blend;
	public int delay;
	public byte pivotX;
	public byte pivotY;
	public byte layer;

	/**
	 * Stats come only from the level byte data[4]. Level 4 gives maxHp 44, defense 59, attack 14,
	 * speed 25 and range 7.
	 */
	public FrameData(byte[] data, SpriteSheet sheet)
	{
		this.kind = data[0];
		this.colCount = data[2];
		this.width = data[3];
		this.level = data[4];
		this.rowCount = 2;

		this.maxHp = this.level * this.level + 2 * this.level + 20;
		this.defense = (this.level + 2) * (this.level + 2) + 7 * this.level - 5;
		// More than 10 columns raises defense by half, from 59 to 88. stride copies the value
		// after this.
		if (this.colCount > 10)
			this.defense = this.defense * 3 / 2;
		this.attack = this.level / 2 * 3 + 2 * this.level;
		this.speed = this.level / 2 * 6 + this.level + 2 * this.level + 1;
		this.range = 2 * this.level - 1;
		this.stride = this.defense;
		this.flipY = this.rowCount;
		this.target = -1;
		this.delay = 10;
		// The frame arrays are the sheet's own arrays, not copies, so changes show in both.
		this.frameOffsets = sheet.animData;
		this.frameSizes = sheet.frameSizes;
		this.frameHeights = sheet.frameHeights;
		// The first three frame slots start at -1; the fourth stays 0.
		this.frameIndices = new int[4];
		this.frameIndices[0] = -1;
		this.frameIndices[1] = -1;
		this.frameIndices[2] = -1;
	}
}
