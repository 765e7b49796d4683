/**
 * Holds one entry's row, state, type, timeout, score and flags. initTimeout sets timeout from
 * type: 4 gives 40000, 7 gives 20000, 8 gives GameEngine.randomRange(2, 4), and other types keep
 * it. copyFrom copies all six fields, and isSpecialType is true only for types 5 and 6.
 */
public final class LevelSettings {
	public int row;
	public int state;
	public int type;
	public int timeout;
	public int score;
	public int flags;
	
	public final void initTimeout() {
		switch (this.type) {
		case 4: {
			this.timeout = 40000;
			break;
		}
		case 7: {
			this.timeout = 20000;
			break;
		}
		case 8: {
			this.timeout = GameEngine.randomRange(2, 4);
			break;
		}
		}
	}
	
	public final void copyFrom(LevelSettings other) {
		this.row = other.row;
		this.state = other.state;
		this.type = other.type;
		this.timeout = other.timeout;
		this.score = other.score;
		this.flags = other.flags;
	}
	
	public static boolean isSpecialType(int type) {
		return type == 6 || type == 5;
	}
}
