public final class FrameData
{
	public byte level;
	public int expReward;
	public int maxHp;
	public int attackMin;
	public int attackMax;
	public byte attackDelay;
	public int defense;
	public byte kind;
	public byte returnDirection;
	public int x;
	public int y;
	public byte spawnIndex;
	public byte kindSlot;
	public byte role;
	public byte chaseSpeed;
	public byte[] attackBoxes;
	public byte[] bodyBoxes;
	public byte[] anchors;
	public boolean actionDone;
	public int[] animState;
	public int hp;
	public byte state;
	public byte pose;
	public byte facing;
	public byte stepSize;
	public byte stepsLeft;
	public byte cooldown;
	public int respawnTimer;
	public byte freezeTimer;
	public byte dyingTimer;
	public byte pauseTimer;

	/**
	 * Stats come only from the level byte data[4]. Level 4 gives expReward 44, maxHp 59, attackMin
	 * 14, attackMax 25 and defense 7.
	 */
	public FrameData(byte[] data, SpriteSheet sheet)
	{
		this.kind = data[0];
		this.role = data[2];
		this.attackDelay = data[3];
		this.level = data[4];
		this.chaseSpeed = 2;

		this.expReward = this.level * this.level + 2 * this.level + 20;
		this.maxHp = (this.level + 2) * (this.level + 2) + 7 * this.level - 5;
		// A role above 10 raises maxHp by half, from 59 to 88. hp copies the value after this.
		if (this.role > 10)
			this.maxHp = this.maxHp * 3 / 2;
		this.attackMin = this.level / 2 * 3 + 2 * this.level;
		this.attackMax = this.level / 2 * 6 + this.level + 2 * this.level + 1;
		this.defense = 2 * this.level - 1;
		this.hp = this.maxHp;
		this.stepSize = this.chaseSpeed;
		this.returnDirection = -1;
		this.respawnTimer = 10;
		// The box arrays are the sheet's own arrays, not copies, so changes show in both.
		this.attackBoxes = sheet.attackBoxes;
		this.bodyBoxes = sheet.bodyBoxes;
		this.anchors = sheet.anchors;
		// The animation state starts {-1, -1, -1, 0}, drawing nothing.
		this.animState = new int[4];
		this.animState[0] = -1;
		this.animState[1] = -1;
		this.animState[2] = -1;
	}
}
