/*
 * Each entity in the game world is a Sprite: a fixed-point position with 8 fraction bits, an
 * animation cursor over a SpriteFont, a bounds box, velocity, health, and behaviour chosen by
 * typeParam; the static fields hold shared world state (the entity list `all`/`count`, `player`,
 * selection, tile-grid accessors and vehicle scratch arrays). Each tick, update() runs think() (or
 * the explosion routine), clears `hit`, then move(), which resolves motion against tiles through
 * SpriteLogic.isBlocked and then against other sprites. paint() draws the current frame and then
 * advances the animation, so animation speed follows paint calls. Vehicles take a separate path:
 * steer() and accelerate() change heading and speed, and updateVehicle() turns them into velocity,
 * collisions and skid marks, keeping its state in the `path` slots and the static point and corner
 * arrays. Any code that changes `pos` must call syncBounds() afterwards, because collision tests
 * and debug drawing read `bounds`, not `pos`.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Palette index handed to frames.selectPalette in paint, but only when GameCanvas.usesPalette
	 * reports the font does not already use one.
	 */
	public int palette = 0;
	public int sequence;
	public int frame;
	/**
	 * Ticks spent on the current frame, counted by advanceFrame. A negative value switches paint
	 * and syncBounds from timed frames to whole-sequence or single-part drawing, and stops
	 * advanceFrame.
	 */
	public int frameTime;
	/**
	 * Set once the last frame has played; only setSequence clears it, so it stays true while a
	 * looping sequence keeps cycling.
	 */
	public boolean animDone;
	/**
	 * Direction whose scale depends on the caller: turnBy and setFacing treat it as 0..7, rotateBy
	 * and stepX/stepY as 0..15, and vehicle code stores a 16-step index shifted left by 8, so dir
	 * >> 8 is 0..15.
	 */
	public int dir;
	SpriteFont frames;
	int state;
	int type;
	/**
	 * Bit field. Bit 0 is set or cleared by the facing methods and passed to every draw call;
	 * 0x800000 hides the sprite in paint; 0x20000 routes update to the explosion logic; 0x40000
	 * and 0x80000 mark X and Y contact; 0x200000 marks wall contact; 0x400000 marks vehicle
	 * skidding.
	 */
	int flags;
	/**
	 * Left, top, right and bottom in the same fixed-point units as pos, rebuilt by syncBounds.
	 */
	int[] bounds = new int[4];
	int velX;
	int velY;
	int speed;
	int phase;
	public int health;
	public int maxHealth;
	Sprite owner;
	int typeParam;
	/**
	 * Bit 0x10 makes advanceFrame hold the last frame instead of looping; bit 8 marks the sprite
	 * as frozen (rotated bounds and vehicle collision handling); typeParam 45 sets the low two
	 * bits.
	 */
	byte MASK;
	/**
	 * Set by the map constructor when params[1] is 10 or more, and forced true for effects created
	 * by spawnAt and spawnChild.
	 */
	boolean persistent;
	boolean active;
	boolean hit;
	/**
	 * After the map constructor, holds only the entries that follow the first five spawn values.
	 * When five or fewer were supplied, it is the caller's own array.
	 */
	int[] params;
	/**
	 * Slots whose meaning depends on the kind. typeParam 55 keeps a line endpoint in [0..1];
	 * typeParam 39 keeps a SpriteLogic path state; vehicles keep sizes in [2..3], turn rate [4],
	 * heading [5], gear [6] and the previous dir [7].
	 */
	int[] path;
	public int colorKey;
	/**
	 * World position with 8 fraction bits, so pixel 10 is stored as 2560; paint and the tile
	 * helpers shift right by 8 to get pixels.
	 */
	public int[] pos = new int[2];
	public static final byte[][] HIT_SHAPES = {
			{ 0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26,
					-29, -16, -43, 0 },
			{ 5, -37, 19, -31, 21, -23, 15, -7, 0, -6, -15, -7, -21, -23,
					-19, -31, 0 },
			{ 0, 0, 0, 0, 0, 0, 28, 21, 0, 28, -28, 21, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 28, 21, 12, 7, 9, 10, 8, 11, 5, 10, 0, 11, -5,
					10, -8, 11, -9, 10, -12, 7, -28, 21, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 28, 21, 0, 28, -28, 21, 0, 0, 0, 0 },
			{ 0, -75, 26, -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10, -52, -35, -43, -53, -26, -60 } };
	public static final byte[] ANIM_DATA = { 6, -33, 9, -24, 7, -21, 4, -23, -11, -28 };
	static int idLimit = 90;
	public static Sprite[] slots;
	public static int mapOriginX;
	public static Sprite[] listB;
	public static int count;
	/**
	 * Active entity list; only indices below count are scanned by the collision, damage and
	 * proximity loops.
	 */
	public static Sprite[] all = new Sprite[80];
	public static Sprite[] listC;
	public static Sprite player;
	public static Sprite[] pickups = new Sprite[3];
	public static boolean enabled = false;
	public static int[][] gridCells;
	public static int moveScale = 2;
	/**
	 * Entity chosen by selectEntity; its position is copied into selectedPos when it is chosen.
	 */
	public static Sprite selected = null;
	public static int[] selectedPos = new int[2];
	public static int selectedTime;
	/**
	 * Scratch rectangle shared by move and slideAroundCorner for trial positions; its contents
	 * last only until the next test.
	 */
	public static int[] rect = new int[4];
	static Sprite[] tmpList = new Sprite[15];
	public static final int[][] KIND_TABLE = { { 1, 60, 30, 8000000, 32768, 204, 6, 20 },
			{ 0, 300, 50, 200, 40960, 204, 20, 60 },
			{ 1, 300, 10, 10, 32768, 256, 0, 100 }, { 0, 20, 20, 200, 20480, 204, 20, 5 },
			{ 0, 180, 25, 200, 24576, 204, 30, 30 }, { 1, 70, 24, 120, 32768, 204, 27, 30 },
			{ 1, 60, 30, 180, 40960, 204, 6, 20 }, { 0, 70, 200, 200, 61440, 204, 0, 30 },
			{ 0, 70, 200, 200, 24576, 204, 0, 20 } };
	public static int kindCount;
	public static int colorTemp;
	public static int currentIndex = -1;
	/**
	 * Left, top, right and bottom distances for typeParam 27 bounds: 8192 is 32 pixels on each
	 * side.
	 */
	static final int[] GATE_OFFSETS = { 8192, 8192, 8192, 8192 };
	static int[] arrowPos = new int[2];
	public static boolean flagX = false;
	public static int frameCounter;
	public static int scoreValue;
	public static int targetPriority;
	public static int lastKey;
	public static int originX;
	public static int originY;
	public static int hudX;
	public static int hudY;
	/**
	 * Tile grids laid out 30 cells wide and addressed through setTileShort/getTileShort and the
	 * byte variants, relative to originX/originY.
	 */
	public static byte[] tileBytesA = null;
	public static short[] tileShortsA = null;
	public static byte[] tileBytesB = null;
	public static short[] tileShortsB = null;
	public static short[] tileShortsC = null;
	public static short[] tileShortsD = null;
	public static short[] tileShortsE = null;
	public static short[] tileShortsF = null;
	public static short[] tileShortsG = null;
	public static short[] tileShortsH = null;
	public static int[] tileInts = null;
	/**
	 * Attachment offsets used by snapToParent: 2560 is 10 pixels right, -10240 is 40 pixels up,
	 * and -2560 puts the child 10 pixels above the owner's anchor.
	 */
	public static int attachOffsetX;
	public static int attachOffsetY;
	public static int anchorOffsetY;
	static final int[] OFFSETS_A;
	static final int[] OFFSETS_B;
	public static boolean showHidden;
	static int lastSound;
	static Sprite lastOwner;
	static String lastName;
	public static boolean paused;
	static boolean firstRun;
	public static int lengthIndex;
	public static int widthIndex;
	public static byte[][] tableA;
	public static byte[][] tableB;
	public static int prevX;
	public static int prevY;
	/**
	 * Vehicle speed caps and per-call accelerations, indexed by gear + 1, where gear (path[6])
	 * runs from -1 (reverse) through 0 (neutral) to 5.
	 */
	static final short[] SPEED_LIMITS;
	static final short[] ACCELERATIONS;
	public static int[] tmpOffset;
	/**
	 * Sixteen direction vectors scaled so that length 256 is one unit, stepping clockwise from
	 * straight up (0,-256); vehicle code indexes them with dir >> 8.
	 */
	public static final int[][] DIRECTIONS_16;
	/**
	 * Shared collision points for vehicle code: pointX/pointY are the top-left corners of
	 * pointCount boxes of size pointWidth by pointHeight, and cornerX/cornerY hold the other
	 * vehicle's boxes while collideVehicle runs.
	 */
	public static final int[] pointX;
	public static final int[] pointY;
	public static final int[] cornerX;
	public static final int[] cornerY;
	public static int pointCount;
	public static int cinematic;
	public static int focus;
	public static int pointWidth;
	public static int pointHeight;
	public static int baseAngle;
	/**
	 * Per-point push depths in collideWithTiles: [0] and [1] are X depths for the top and bottom
	 * corner rows, [2] and [3] are Y depths for the left and right columns.
	 */
	static final int[] pushOut;

	static {
		final int[] palette = { 0x0000, 0xFFFF, 0x8000 };
		final int[] zeros = { 0, 0, 0 };
		attachOffsetX = 2560;
		attachOffsetY = -10240;
		anchorOffsetY = -2560;
		// Bounds distances for typeParam 22 in the order left, top, right, bottom: 5 pixels left,
		// 11 up, 5 right and 3 down.
		OFFSETS_A = new int[] { 1280, 2816, 1280, 768 };
		final int[] sizes = { 2304, 2816, 2816, 1536 };
		// Bounds used for sequences 4 and 6 of sprite bank 4: 16 pixels left, 15 up, 10 right and
		// none below, so the box ends at pos[1].
		OFFSETS_B = new int[] { 4096, 3840, 2560, 0 };
		showHidden = false;
		firstRun = true;
		// Index into params that holds the typeParam 55 line length, which initBehavior converts
		// to fixed point.
		lengthIndex = 1;
		widthIndex = 3;
		tableA = new byte[][] { { 0, 0, 1, 1, 2, 3, 14, 4, 15, 1 },
				{ 0, 2, 1, 2, 2, 2, 14, 2, 15, 2 }, new byte[0],
				{ 0, 0, 1, 1, 2, 3, 14, 4, 15, 1 }, new byte[0] };
		tableB = new byte[][] { { 0, -17, 0, -17 }, { 0, -21, 0, -20 },
				{ 0, -15, 0, -14, 0, -15, 0, -14, 0, -15, 0, -14, 0, -15, 0, -14, 0, -15, 0, -40, 0, -53, 0, -56, 0,
						-53, 0, -40, 0, -15, 0, -17 },
				{ 2, -20, 2, -19 }, { -4, -20, -4, -19 } };
		prevX = 0;
		prevY = 0;
		SPEED_LIMITS = new short[] { -1200, 0, 1200, 1400, 1600, 1800, 2000 };
		ACCELERATIONS = new short[] { -196, 0, 160, 150, 100, 80, 40 };
		tmpOffset = new int[2];
		DIRECTIONS_16 = new int[][] { { 0, -256 }, { 98, -237 }, { 181, -181 }, { 237, -98 }, { 256, 0 },
				{ 237, 98 }, { 181, 181 }, { 98, 237 }, { 0, 256 }, { -98, 237 }, { -181, 181 }, { -237, 98 },
				{ -256, 0 }, { -237, -98 }, { -181, -181 }, { -98, -237 } };
		pointX = new int[3];
		pointY = new int[3];
		cornerX = new int[4];
		cornerY = new int[4];
		pointCount = 0;
		cinematic = 0;
		focus = 0;
		pointWidth = 0;
		pointHeight = 0;
		baseAngle = 0;
		pushOut = new int[4];
	}

	/**
	 * Adds the X part of one step of `speed` in a 16-direction compass (0 up, 4 right, 8 down, 12
	 * left) using per-mille factors. Directions 0..7 go right and 8..15 go left; for example dir 2
	 * with speed 1000 adds 707, and dir 14 subtracts 707. Directions 0 and 8, and values outside
	 * 0..15, leave x unchanged. Because the product is divided with truncation, small speeds can
	 * round to zero: speed 2 in dir 1 adds 0.
	 */
	static int stepX(int x, int dir, int speed) {
		int sign;
		if (dir < 8) {
			sign = 1;
		} else {
			sign = -1;
		}
		switch (dir) {
			case 1:
			case 7:
			case 9:
			case 15:
				x += speed * 383 / 1000 * sign;
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				x += speed * 707 / 1000 * sign;
				break;
			case 3:
			case 5:
			case 11:
			case 13:
				x += speed * 923 / 1000 * sign;
				break;
			case 4:
			case 12:
				x += speed * 1000 / 1000 * sign;
				break;
			default:
				break;
		}
		return x;
	}

	/**
	 * Y counterpart of stepX on the same compass: directions 4..12 move down (positive), all
	 * others up. Dir 0 with speed 1000 subtracts 1000, while dirs 4 and 12 add nothing.
	 */
	static int stepY(int y, int dir, int speed) {
		int sign;
		if (dir >= 4 && dir <= 12) {
			sign = 1;
		} else {
			sign = -1;
		}
		switch (dir) {
			case 3:
			case 5:
			case 11:
			case 13:
				y += speed * 383 / 1000 * sign;
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				y += speed * 707 / 1000 * sign;
				break;
			case 1:
			case 7:
			case 9:
			case 15:
				y += speed * 924 / 1000 * sign;
				break;
			case 0:
			case 8:
				y += speed * 1000 / 1000 * sign;
				break;
			default:
				break;
		}
		return y;
	}

	/**
	 * Y step for a 32-direction compass where 0 is up and 16 is down; directions 8..24 move down.
	 * Each group of four cases shares the same per-mille factor, e.g. dir 4 with speed 1000
	 * subtracts 707, while dirs 8 and 24 add nothing.
	 */
	static int stepY32(int y, int dir, int speed) {
		int sign;
		if (dir >= 8 && dir <= 24) {
			sign = 1;
		} else {
			sign = -1;
		}
		switch (dir) {
			case 3:
			case 13:
			case 29:
			case 19:
				y += speed * 831 / 1000 * sign;
				break;
			case 2:
			case 14:
			case 30:
			case 18:
				y += speed * 924 / 1000 * sign;
				break;
			case 1:
			case 15:
			case 31:
			case 17:
				y += speed * 981 / 1000 * sign;
				break;
			case 0:
			case 16:
				y += speed * 1000 / 1000 * sign;
				break;
			case 4:
			case 12:
			case 28:
			case 20:
				y += speed * 707 / 1000 * sign;
				break;
			case 5:
			case 11:
			case 27:
			case 21:
				y += speed * 556 / 1000 * sign;
				break;
			case 6:
			case 10:
			case 26:
			case 22:
				y += speed * 383 / 1000 * sign;
				break;
			case 7:
			case 9:
			case 25:
			case 23:
				y += speed * 195 / 1000 * sign;
				break;
			default:
				break;
		}
		return y;
	}

	/**
	 * Derives `state` from the type and, for some types, from params or the current sequence.
	 * Types 3, 8, 13 and 18 always end with -1 through the final assignment. Type 12 keeps its
	 * previous state for sequences other than 0, 1, 5 and 9. Type 1 reads params[6], which after
	 * the constructor's trimming is the eleventh spawn value.
	 */
	private void updateState() {
		switch (type) {
			case 1:
				if (params != null) {
					state = params[6];
				} else {
					state = 0;
				}
				if (typeParam == 104) {
					if (params[1] == 0) {
						state = -1;
						return;
					}
					state = 0;
					return;
				}
				return;
			case 3:
			case 8:
			case 13:
				break;
			case 4:
				if (params != null) {
					state = params[3];
					return;
				}
				state = 0;
				return;
			case 6:
				if (isInSequence(1) || isInSequence(6) || isInSequence(7)
						|| isInSequence(0) || isInSequence(8)) {
					state = 1;
				} else if (isInSequence(2) || isInSequence(3)) {
					state = -2;
				} else {
					state = -1;
				}
				return;
			case 7:
				state = 2;
				return;
			case 10:
				state = (params != null) ? params[0] : -1;
				return;
			case 12:
				if (sequence == 0) {
					state = 1;
					return;
				}
				if (sequence != 9 && sequence != 1 && sequence != 5) {
					return;
				}
				state = 2;
				return;
			case 18:
				if (isInSequence(1) || isInSequence(2)) {
					state = -1;
				}
				break;
			default:
				state = 0;
				return;
		}
		state = -1;
	}

	Sprite() {
	}

	/**
	 * Map spawn constructor. x and y are pixels. params[0] is typeParam (cut to a byte), bit 0 of
	 * params[1] sets active, params[1] >= 10 sets persistent, params[2] is health, params[3] is
	 * dir and params[4] is the base sequence for turnBy.
	 */
	Sprite(int type, int x, int y, int[] params) {
		pos[0] = x << 8;
		pos[1] = y << 8;
		this.type = type;
		frames = GameController.getSprite(type);
		this.params = params;
		typeParam = (byte) params[0];
		health = params[2];
		maxHealth = health;
		dir = (byte) params[3];

		if ((params[1] & 1) == 0) {
			active = false;
		} else {
			active = true;
		}
		if (params[1] < 10) {
			persistent = false;
		} else {
			persistent = true;
		}
		// Only the values after the first five are kept as this sprite's params, so index 0 here
		// is spawn value 5.
		if (params.length > 5) {
			this.params = new int[params.length - 5];
			for (int i = 0; i < params.length - 5; i++) {
				this.params[i] = params[i + 5];
			}
		}
		// A typeParam 13 sprite whose first extra value is 11 or more draws from sprite bank 2
		// instead of its type's bank.
		if (typeParam == 13 && this.params[0] >= 11) {
			frames = GameController.getSprite(2);
		}
		if (type != 204 && typeParam < 100) {
			turnBy(params[4]);
		}
		// State is computed before initBehavior, because initBehavior recomputes it after its own
		// setup and this way inactive sprites still get a state.
		updateState();
		if (active) {
			initBehavior();
		}
	}

	/**
	 * Template constructor: x and y are pixels, frames come from SpriteLogic, and health -1 keeps
	 * takeDamage from ever lowering health. initBehavior runs even though `active` stays false.
	 */
	Sprite(int type, int x, int y) {
		pos[0] = x << 8;
		pos[1] = y << 8;
		this.type = type;
		frames = SpriteLogic.getTemplate(type);
		flags = 0x20;
		health = -1;
		initBehavior();
	}

	/**
	 * Attached constructor: position stays at the origin unless initBehavior snaps it to the owner
	 * (typeParam 37).
	 */
	Sprite(int type, int baseSequence, Sprite owner, int dir, int typeParam) {
		this.owner = owner;
		this.type = type;
		frames = SpriteLogic.getTemplate(type);
		this.dir = dir;
		this.typeParam = typeParam;
		turnBy(baseSequence);
		health = -1;
		active = true;
		updateState();
		if (active) {
			initBehavior();
		}
	}

	/**
	 * Unlike the map constructor, x and y here are already fixed-point and are stored without
	 * shifting.
	 */
	Sprite(int type, int baseSequence, int x, int y, int dir, int typeParam) {
		pos[0] = x;
		pos[1] = y;
		this.type = type;
		frames = SpriteLogic.getTemplate(type);
		this.dir = dir;
		this.typeParam = typeParam;
		turnBy(baseSequence);
		health = -1;
		active = true;
		updateState();
		if (active) {
			initBehavior();
		}
	}

	/**
	 * One-time setup keyed on typeParam. It then recomputes state and hides sprites that have no
	 * frames.
	 */
	public final void initBehavior() {
		if (typeParam == 27) {
			// Patrol limits 16 pixels either side of the start X; dir is forced to 4 or 6 and the
			// sprite faces with setFacing(7, 6).
			params[0] = pos[0] + 0x1000;
			params[1] = pos[0] - 0x1000;
			if (dir < 6) {
				dir = 4;
			} else {
				dir = 6;
			}
			phase = 0;
			setFacing(7, 6);
		} else if (typeParam == 37) {
			snapToParent();
		} else if (typeParam == 28) {
			SpriteLogic.setAreaMarked(true, bounds);
		} else if (typeParam == 39) {
			beginCast();
		} else if (typeParam == 45) {
			MASK |= 3;
		} else if (typeParam == 55) {
			// Converts the line length to fixed point on every call. The endpoint is computed only
			// while path is still null: dir 0 extends up, 2 right, 4 down, 6 left, and any other
			// dir leaves the endpoint at pos.
			params[lengthIndex] = params[lengthIndex] << 8;
			if (path == null) {
				path = new int[2];
				path[0] = pos[0];
				path[1] = pos[1];
				switch (dir) {
					case 0:
						path[1] -= params[lengthIndex];
						break;
					case 2:
						path[0] += params[lengthIndex];
						break;
					case 4:
						path[1] += params[lengthIndex];
						break;
					case 6:
						path[0] -= params[lengthIndex];
						break;
					default:
						break;
				}
			}
		}
		updateState();

		if (frames == null) {
			flags |= 0x800000;
		}
		if (typeParam == 27) {
			flags |= 0x4;
		}
	}

	/**
	 * 停下
	 */
	void stop() {
		health = 0;
		active = false;
	}

	/**
	 * Replaces the selection only if the current one allows it: a type-0 selection yields only to
	 * a type-0 sprite with typeParam 1, a type-1 selection yields only to types 0 or 1, and any
	 * other selection yields to anything. selectedTime is reset to moveScale.
	 */
	public static void selectEntity(Sprite lg) {
		if (selected != null && selected.type == 0) {
			if (lg.type == 0 && lg.typeParam == 1) {
			} else {
				return;
			}
		} else if (selected != null && selected.type == 1) {
			if (lg.type == 0 || lg.type == 1) {
			} else {
				return;
			}
		}
		if (selectedPos == null) {
			selectedPos = new int[2];
		}
		selected = lg;
		GameController.copyVector(selectedPos, selected.pos);
		selectedTime = moveScale;
	}

	/**
	 * Draws with the camera raised 12 pixels, so the sprite appears 12 pixels lower on screen.
	 */
	public final void centerCamera() {
		paint(GameCanvas.gc, GameCanvas.cameraX - 0,
				GameCanvas.cameraY - 12);
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		// Sprites without frames draw only their debug outline and never advance animation.
		if (frames == null) {
			if (GameCanvas.isDebugMode) {
				int[] bound = getBounds();
				g.setColor(0xFF0000);
				g.drawRect((bound[0] >> 8) - cameraX,
						(bound[1] >> 8) - cameraY, (bound[2]
								- bound[0]) >> 8, (bound[3]
								- bound[1]) >> 8);
			}
			return;
		}
		if (GameController.hasBits(flags, 0x800000)) {
			return;
		}

		int cx = (pos[0] >> 8) - cameraX;
		int cy = (pos[1] >> 8) - cameraY;
		Sprite sprite;
		// getExtra returns null in this class, so this rider offset applies only where it is
		// overridden. If the rider's frame lookup fails, the animation still advances but nothing
		// is drawn.
		if ((sprite = getExtra()) != null
				&& (typeParam == 1 || typeParam == 105 && params[1] == 1)) {
			if (SpriteLogic.lookupSpriteFrame(sprite) == null) {
				advanceFrame();
				return;
			}
			cx += tmpOffset[0];
			cy += tmpOffset[1];
		}

		// Type 2 at sequence 43 is drawn entirely by SpriteLogic.drawMarker and skips
		// advanceFrame.
		if (type == 2 && sequence == 43) {
			SpriteLogic.drawMarker(g, cameraX, cameraY, this);
			return;
		}

		if (typeParam == 39) {
			SpriteLogic.drawProgressBar(path, g, cameraX, cameraY);
		}

		if (!GameCanvas.usesPalette(frames)) {
			frames.selectPalette(palette);
		}
		// The draw mode mirrors syncBounds: timed frames when frameTime >= 0, the whole sequence
		// when sequence >= 0, otherwise `frame` as a part index.
		if (frameTime >= 0) {
			frames.drawFrame(g, sequence, frame,
					cx, cy, flags, 0, 0);
		} else if (sequence >= 0) {
			frames.drawSprite(g, sequence, cx, cy, flags);
		} else if (frame >= 0) {
			frames.drawAllParts(g, frame, cx, cy,
					flags, 0, 0);
		}
		// Tiles under the sprite's bounds are drawn after the sprite, so they cover it; this is
		// skipped in mode 4 and for type 0 while World.cacheActive is set.
		if ((type == 0 || type == 1 && state == 0 || type == 13)
				&& GameCanvas.mode != 4
				&& (type != 0 || !World.cacheActive)) {
			GameController.drawVisibleTiles(g, bounds[0] >> 8,
					bounds[1] >> 8, bounds[2] >> 8,
					bounds[3] >> 8);
		}
		if (typeParam == 50) {
			drawStripes(g);
		} else if (typeParam == 55) {
			drawLine(g);
		} else if (typeParam == 23) {
			SpriteLogic.drawCountdown(g, cameraX, cameraY, this);
		}

		if (GameCanvas.isDebugMode) {
			int[] bound = getBounds();
			g.setColor(0xFF0000);
			g.drawRect((bound[0] >> 8) - cameraX,
					(bound[1] >> 8) - cameraY, (bound[2]
							- bound[0]) >> 8, (bound[3]
							- bound[1]) >> 8);
			if (isFrozen()) {
				syncBounds();
				drawDebugCells(g, cameraX, cameraY);
			}
		}

		// Animation advances only here, after drawing, so a sprite that is not painted does not
		// animate.
		advanceFrame();
	}

	/** 每一帧 */
	public void update() {
		if (GameController.hasBits(flags, 0x20000)) {
			SpriteLogic.updateExplosion(this);
		} else {
			think();
		}
		hit = false;
		move();
	}

	/**
	 * Sprites whose colorKey differs from the player's skip think for typeParams 12, 26, 27, 34
	 * and 36, and for typeParam 13 unless params[0] is 12.
	 */
	private boolean shouldThink() {
		if (colorKey != player.colorKey && (typeParam == 27 || typeParam == 12
				|| typeParam == 13 && params[0] != 12 || typeParam == 26
				|| typeParam == 34 || typeParam == 36)) {
			return false;
		}
		return true;
	}

	public void think() {
		if (!shouldThink()) {
			return;
		}
		if (typeParam == -1) {
			// A typeParam -1 sprite stops once its animation has finished, provided it has no
			// params or params[0] is 0.
			if ((params == null || params[0] == 0) && animDone) {
				stop();
			}
		} else if (typeParam == 27) {
			SpriteLogic.updateKind27(this);
		} else if (typeParam == 21) {
			if (animDone) {
				active = false;
			}
		} else if (typeParam == 23) {
			SpriteLogic.updateKind23(this);
		} else if (typeParam == 24) {
			SpriteLogic.updateKind24(this);
		} else if (typeParam == 12) {
			SpriteLogic.updateKind12(this);
		} else if (typeParam == 13) {
			SpriteLogic.updateKind13(this);
		} else if (typeParam == 28) {
			updateDamageable();
		} else if (typeParam == 45) {
			updateBreakable();
		} else if (typeParam == 102) {
			SpriteLogic.updateKind102(this);
		} else if (typeParam == 51) {
			SpriteLogic.updateKind51(this);
		} else if (typeParam == 30) {
			expireWhenDone();
		} else if (typeParam == 22) {
			SpriteLogic.updateKind22(this);
		} else if (typeParam == 34) {
			SpriteLogic.updateKind34(this);
		} else if (typeParam == 33) {
			SpriteLogic.updateKind33(this);
		} else if (typeParam == 36) {
			SpriteLogic.updateKind36(this);
		} else if (typeParam == 37) {
			followParent();
		} else if (typeParam == 39) {
			SpriteLogic.updateKind39(this);
		} else if (typeParam == 40) {
			checkInside();
		} else if (typeParam == 41) {
			beginPlayerTouchedState();
		} else if (typeParam == 43) {
			SpriteLogic.updateKind43(this);
		} else if (typeParam == 47) {
			SpriteLogic.updateKind47(this);
		} else if (typeParam == 48) {
			SpriteLogic.updateKind48(this);
		} else if (typeParam == 49) {
			SpriteLogic.updateKind49(this);
		} else if (typeParam == 50) {
			SpriteLogic.updateKind50(this);
		} else if (typeParam == 52) {
			damageNearby();
		} else if (typeParam == 53) {
			updateProximity();
		} else if (typeParam == 54) {
			claimSlot();
		} else if (typeParam == 55) {
			SpriteLogic.updateKind55(this);
		} else if (typeParam == 56) {
			stopIfIdle();
		}
	}

	public final boolean isBreakable() {
		if (typeParam == 45) {
			return true;
		}
		return false;
	}

	/**
	 * Moves by the velocity with no collision checks.
	 */
	public final void applyVelocity() {
		if (velX != 0 || velY != 0) {
			pos[0] += velX;
			pos[1] += velY;
			syncBounds();
		}
	}

	/**
	 * Speed is halved with truncation toward zero: 5 becomes 2, -5 becomes -2.
	 */
	public final void halt() {
		velY = 0;
		velX = 0;
		speed /= 2;
	}

	public final void setPosition(int[] p) {
		setPosition(p[0], p[1]);
	}

	public final void setPosition(int x, int y) {
		pos[0] = x;
		pos[1] = y;
		syncBounds();
	}

	public void move() {
		move(true);
	}

	/**
	 * Collision-checked move. When sliding is on and clipping is enabled, up to three trial
	 * vectors are tried: the full velocity, then X alone, then Y alone, each halved repeatedly
	 * until the box at the trial offset is free. For example, velX 1024 blocked at full but free
	 * at half moves 512. If every trial shrinks to zero, the player may get a corner nudge.
	 */
	public final void move(boolean slide) {
		if (velX != 0 || velY != 0) {
			int[] box = getBounds();
			int startVelX = velX;
			int startVelY = velY;
			int attempt = 0;
			while (attempt < 3) {
				// Velocities start doubled because the do-loop halves them before the first test.
				if (slide && !GameCanvas.noClip) {
					velX = startVelX * 2;
					velY = startVelY * 2;
					do {
						if (attempt == 0) {
							velX /= 2;
							velY /= 2;
						} else if (attempt == 1) {
							velX /= 2;
							velY = 0;
						} else if (attempt == 2) {
							velX = 0;
							velY /= 2;
						}
						if (velX == 0 && velY == 0) {
							break;
						}
						rect[0] = box[0] + velX;
						rect[1] = box[1] + velY;
						rect[2] = box[2] + velX;
						rect[3] = box[3] + velY;
					} while (SpriteLogic.isBlocked(rect[0], rect[1], rect[2], rect[3]));
					if (velX == 0 && velY == 0) {
						attempt++;
						continue;
					}
					break;
				}
				// Reached only with sliding off or noClip on: the full velocity is applied with no
				// checks.
				pos[0] += velX;
				pos[1] += velY;
				syncBounds();
				return;
			}
			// Corner nudge only for the player and only for purely horizontal or vertical motion;
			// the result is -1, 0 or 1, and 307 fixed-point units is about 1.2 pixels per step.
			if (this == player) {
				if (startVelX != 0 && velX == 0 && startVelY == 0) {
					velY = slideAroundCorner(box, false, startVelX) * 307;
				}
				if (startVelY != 0 && velY == 0 && startVelX == 0) {
					velX = slideAroundCorner(box, true, startVelY) * 307;
				}
			}
			if (!GameCanvas.noClip) {
				// Sprite collisions run after the tile trials, and only against obstacles. They
				// can move the sprite to the contact point and zero its velocity through halt
				// before the final step.
				collideWithSprites(true);
			}
			pos[0] += velX;
			pos[1] += velY;
			syncBounds();
		}
	}

	// 贴墙移动时尝试绕过拐角，返回 -1/0/1
	private static int slideAroundCorner(int[] box, boolean horizontal, int velocity) {
		int left = (box[0] >> 8) / 16;
		int top = (box[1] >> 8) / 16;
		int right = (box[2] >> 8) / 16;
		int bottom = (box[3] >> 8) / 16;
		int outLeft = left - 1;
		int outRight = right + 1;
		int outTop = top - 1;
		int outBottom = bottom + 1;
		if (horizontal) {
			if (velocity < 0 && GameController.isPassable(outLeft, outTop)
					|| velocity > 0 && GameController.isPassable(outLeft, outBottom)) {
				rect[0] = box[0] - 307;
				rect[1] = box[1];
				rect[2] = box[2] - 307;
				rect[3] = box[3];
				if (!SpriteLogic.isBlocked(rect[0], rect[1], rect[2], rect[3])) {
					return -1;
				}
			} else if (velocity < 0 && GameController.isPassable(outRight, outTop)
					|| velocity > 0 && GameController.isPassable(outRight, outBottom)) {
				rect[0] = box[0] + 307;
				rect[1] = box[1];
				rect[2] = box[2] + 307;
				rect[3] = box[3];
				if (!SpriteLogic.isBlocked(rect[0], rect[1], rect[2], rect[3])) {
					return 1;
				}
			}
		} else if (velocity < 0 && GameController.isPassable(outLeft, outTop)
				|| velocity > 0 && GameController.isPassable(outRight, outTop)) {
			rect[0] = box[0];
			rect[1] = box[1] - 307;
			rect[2] = box[2];
			rect[3] = box[3] - 307;
			if (!SpriteLogic.isBlocked(rect[0], rect[1], rect[2], rect[3])) {
				return -1;
			}
		} else if (velocity < 0 && GameController.isPassable(outLeft, outBottom)
				|| velocity > 0 && GameController.isPassable(outRight, outBottom)) {
			rect[0] = box[0];
			rect[1] = box[1] + 307;
			rect[2] = box[2];
			rect[3] = box[3] + 307;
			if (!SpriteLogic.isBlocked(rect[0], rect[1], rect[2], rect[3])) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Sweeps this box along the velocity against every other listed sprite with the same colorKey,
	 * skipping itself and its own rider. GameController.sweepBox gives a contact time where 65536
	 * means the full step and negative means no hit. The earliest hit wins, and the box is moved
	 * by velocity*time >> 16: velX 1024 at time 32768 gives a shift of 512.
	 */
	private boolean collideWithSprites(boolean obstaclesOnly) {
		Sprite nearest = null;
		int best = Integer.MAX_VALUE;
		int[] box = getBounds();
		for (int i = 0; i < count; i++) {
			Sprite other;
			int t;
			if ((other = all[i]) != this && other != null && other.getExtra() != this
					&& colorKey == other.colorKey
					&& (obstaclesOnly ? other.isObstacle() : other.isBlocked())
					&& (t = GameController.sweepBox(other.getBounds(), box,
							GameController.makeVector(velX, velY))) >= 0
					&& t < best) {
				best = t;
				nearest = other;
			}
		}
		if (nearest == null) {
			return false;
		}
		int[] moved = new int[4];
		int shiftX = velX * best >> 16;
		moved[0] = box[0] + shiftX;
		moved[2] = box[2] + shiftX;
		int shiftY = velY * best >> 16;
		moved[1] = box[1] + shiftY;
		moved[3] = box[3] + shiftY;
		// Frozen sprites react by the hit sprite's type. Most branches return without moving.
		// Types 5 and 8, and type 19 at sequence 2, fall through to move to the contact point,
		// halt, and set the X/Y contact flags that pushApart and collideVehicle read later.
		if (isFrozen()) {
			switch (nearest.type) {
				case 0:
				case 1: {
					Sprite rider;
					// Hitting a type 0/1 sprite that carries a rider starts a vehicle-to-vehicle
					// collision with that rider; an empty one takes 99999 damage.
					if ((rider = nearest.getExtra()) == this) {
						return true;
					}
					if (rider != null) {
						collideVehicle(rider);
						return true;
					}
					nearest.onHit(this, 99999);
					return true;
				}
				case 3:
					nearest.onHit(this, 99999);
					applyImpact(100);
					return true;
				case 4:
					if (nearest.sequence == 2) {
						nearest.onHit(this, 99999);
						if (type == 13) {
							setPose(3);
						}
						applyImpact(100);
					}
					return true;
				case 5:
				case 8:
					break;
				case 19:
					if (nearest.sequence != 2) {
						if (nearest.sequence == 0) {
							startAirborne();
						}
						return true;
					}
					break;
				default:
					return true;
			}
			int dx = moved[0] - box[0];
			int dy = moved[1] - box[1];
			pos[0] += dx;
			pos[1] += dy;
			halt();
			if (dx != 0) {
				flags |= 0x40000;
			}
			if (dy != 0) {
				flags |= 0x80000;
			}
		} else {
			pos[0] += moved[0] - box[0];
			pos[1] += moved[1] - box[1];
			halt();
		}
		return true;
	}

	/**
	 * Obstacle test used by move: type 3 only when sequence is a multiple of 4, type 4 except
	 * sequences 3, 4 and 5, and types 5, 8, 13 and 19 always.
	 */
	public boolean isObstacle() {
		switch (type) {
			case 3:
				if (sequence % 4 == 0) {
					return true;
				}
				return false;
			case 4:
				if (sequence != 5 && sequence != 3 && sequence != 4) {
					return true;
				}
				return false;
			case 5:
			case 8:
			case 13:
			case 19:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Blocking test used by stepVehicle's first sweep: type 4 except sequence 5, types 5 and 8,
	 * and type 19 only at sequence 2.
	 */
	boolean isBlocked() {
		switch (type) {
			case 4:
				if (sequence == 5) {
					return false;
				}
				return true;
			case 5:
			case 8:
				return true;
			case 19:
				if (sequence == 2) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	public final boolean hasEnergy(int amount) {
		if (health < amount) {
			return false;
		}
		return true;
	}

	/**
	 * Despite the name, adds p to health and clamps at cap, e.g. health 80, cap 100, p 30 gives
	 * 100. A negative p lowers health with no floor. Ignored while inactive.
	 */
	public final void damageBy(int cap, int p) {
		if (!active) {
			return;
		}
		if (health + p >= cap)
			health = cap;
		else
			health += p;
	}

	/**
	 * Only the listed kinds, plus frozen sprites, lose health. typeParam 28 with params[0] other
	 * than 1 takes none but still sets `hit` for non-negative damage, which updateDamageable then
	 * answers by refilling health.
	 */
	private boolean canTakeDamage(int d) {
		if (typeParam == 1 && type == 0 || typeParam == 9 || typeParam == 36 || typeParam == 45
				|| typeParam == 56 || typeParam == 105 || typeParam == 103 || typeParam == 100
				|| typeParam == 101 || typeParam == 107 || typeParam == 104 || typeParam == 43
				|| typeParam == 28 && params[0] == 1 || isFrozen()) {
			return true;
		}
		if (typeParam == 28 && d >= 0) {
			hit = true;
		}
		return false;
	}

	/**
	 * Health falls only while positive. Reaching zero clamps it and calls
	 * SpriteLogic.handleSpriteRemoval once, since later calls find health 0. Negative d raises
	 * health without setting `hit`, and templates with health -1 never change.
	 */
	public void takeDamage(int d) {
		if (!canTakeDamage(d)) {
			return;
		}
		if (health > 0) {
			health -= d;
			if (health <= 0) {
				health = 0;
				SpriteLogic.handleSpriteRemoval(this);
			}
			if (d >= 0) {
				hit = true;
			}
		}
	}

	/**
	 * Previous frame with wrap-around: frame 0 of a 5-frame sequence gives 4. A sequence with no
	 * frames makes the modulo throw ArithmeticException.
	 */
	static int prevFrameIndex(SpriteFont anim, int seq, int frameIndex) {
		int n = anim.getFrameCount(seq);
		return (frameIndex + n - 1) % n;
	}

	/**
	 * A frame lasts `duration` calls: with duration 3, frameTime goes 1, 2, 3 and then the frame
	 * advances and frameTime resets. Duration 0 holds the frame forever. At the end of the
	 * sequence animDone is set, and then the sprite either stays on the last frame (MASK 0x10) or
	 * wraps to frame 0.
	 */
	final void advanceFrame() {
		if (frames == null) {
			return;
		}
		if (frameTime < 0) {
			return;
		}
		int duration;
		if ((duration = frames.getFrameDuration(sequence, frame)) == 0) {
			return;
		}
		frameTime++;
		if (duration > frameTime) {
			return;
		}
		frameTime = 0;
		frame++;
		if (frame >= frames.getFrameCount(sequence)) {
			animDone = true;
			if ((MASK & 0x10) != 0) {
				frame--; // 停留在最后一帧
				return;
			}
			frame = 0;
		}
	}

	/**
	 * Draws with no flags, so the facing bit is ignored here, then advances and reports whether
	 * the sequence has completed.
	 */
	final boolean drawFrame(Graphics g, int x, int y) {
		if (frames != null) {
			frames.drawFrame(g, sequence, frame, x, y,
					0, 0, 0);
		}
		advanceFrame();
		return animDone;
	}

	/**
	 * Resets the frame cursor but leaves animDone unchanged, unlike setSequence.
	 */
	public final void setFrames(SpriteFont anim, int seq) {
		frames = anim;
		sequence = seq;
		frame = 0;
		frameTime = 0;
	}

	/**
	 * Restarts only when the sequence changes or the current one has finished, so calling it every
	 * tick with the same running sequence does not reset the animation. Bounds are refreshed in
	 * every case.
	 */
	public final void setSequence(int n) {
		if (n != sequence || animDone) {
			sequence = n;
			frame = 0;
			frameTime = 0;
			animDone = false;
		}
		syncBounds();
	}

	/**
	 * Sets the facing bit when the requested facing (2 or 6) differs from the side implied by dir
	 * (dir < 5 gives 2, otherwise 6); facing -1 always clears it. Example: dir 4 with facing 6
	 * sets the bit.
	 */
	public final void setFacing(int idx, int facing) {
		int n;
		if (this.dir < 5) {
			n = 2;
		} else {
			n = 6;
		}
		if (n != facing && facing != -1) {
			flags = GameController.orBits(flags, 1);
		} else {
			flags = GameController.clearBits(flags, 1);
		}
		setSequence(idx);
	}

	/**
	 * Picks a sequence on the 16-step compass: dirs 0..8 use a + dir unflipped, 9..15 mirror onto
	 * 16 - dir with the facing bit set, so dir 12 gives a + 4 flipped.
	 */
	public final void rotateBy(int a) {
		int n;
		if (this.dir <= 8) {
			n = a + this.dir;
			flags &= ~1;
		} else {
			n = a + (16 - this.dir);
			flags |= 0x01;
		}
		setSequence(n);
	}

	/**
	 * Eight-direction variant: dirs 0..4 use i + dir, 5..7 mirror to i + (8 - dir) with the facing
	 * bit, so dir 6 gives i + 2 flipped.
	 */
	public void turnBy(int i) {
		int n;
		if (dir < 5) {
			n = i + dir;
			flags = GameController.clearBits(flags, 1);
		} else {
			n = i + (8 - dir);
			flags = GameController.orBits(flags, 1);
		}
		setSequence(n);
	}

	/**
	 * Two sequences: dirs 0-1 give idx, 2-3 give idx + 1, and 4-7 reuse those two with the facing
	 * bit set.
	 */
	public final void turnHalf(int idx) {
		int n;
		n = dir / 2;
		if (n > 1) {
			n -= 2;
			flags |= 0x01;
		} else {
			flags &= ~1;
		}
		setSequence(idx + n);
	}

	/**
	 * Three sequences: dirs 0-1 give idx, 2-3 idx + 1, 4-5 idx + 2, and 6-7 reuse idx + 1 with the
	 * facing bit set.
	 */
	public final void turnQuarter(int idx) {
		int n;
		n = dir;
		n /= 2;
		if (n > 2) {
			n -= 2;
			flags |= 0x01;
		} else {
			flags &= ~1;
		}
		setSequence(idx + n);
	}

	public final void setPhaseIndex(int n) {
		phase = n;
	}

	final int totalFrameTime(int seqIdx) {
		int frameCount = this.frames.getFrameCount(seqIdx);
		int total = 0;
		for (int i = 0; i < frameCount; i++) {
			total += this.frames.getFrameDuration(seqIdx, i);
		}
		return total;
	}

	/**
	 * Returns -1 when the bank slot is empty, otherwise either the frame count or the summed frame
	 * durations of the sequence.
	 */
	static int countItems(int sheet, int seq, boolean countOnly) {
		if (GameCanvas.spriteBank[sheet] == null) {
			return -1;
		}
		int nRecords = GameCanvas.spriteBank[sheet].getFrameCount(seq);
		int n = 0;
		for (int i = 0; i < nRecords; i++) {
			if (countOnly) {
				n++;
			} else {
				n += GameCanvas.spriteBank[sheet].getFrameDuration(seq, i);
			}
		}
		return n;
	}

	public final int sampleCell(int x, int y, boolean eightWay) {
		if (eightWay) {
			return Camera.getOrientation8Way(GameController.makeVector(x, y), pos);
		}
		return Camera.getOrientation4Way(GameController.makeVector(x, y),
				pos);
	}

	final void setScale(int i) {
		speed = i;
		recomputeStep();
	}

	/**
	 * Velocity is the 8-way direction entry times speed over 256, so a component of 128 with speed
	 * 512 gives 256.
	 */
	private void recomputeStep() {
		velX = GameCanvas.dirTable8[dir][0] * speed / 256;
		velY = GameCanvas.dirTable8[dir][1] * speed / 256;
	}

	/**
	 * Rebuilds bounds from pos. Frameless sprites use half-sizes from params or a 2-unit box
	 * around pos; frozen sprites get rotated bounds; some kinds use fixed offset tables; all
	 * others take the frame or sequence bounds from the font and move them to pos. Kinds are
	 * tested in order and the first match returns.
	 */
	final void syncBounds() {
		if (frames == null) {
			if (typeParam == 13) {
				setBoundsFromParams();
				return;
			}
			if (typeParam == 48) {
				setBoundsSize(params[0], params[1]);
				return;
			}
			if (typeParam == 51) {
				setBoundsSize(params[0], params[1]);
				return;
			}
			if (typeParam == 53) {
				setBoundsSize(params[0], params[1]);
				return;
			}
			if (typeParam == 52) {
				setBoundsSize(params[0], params[1]);
				return;
			}
			if (typeParam == 54) {
				setBoundsSize(params[0], params[1]);
				return;
			}
			bounds[0] = pos[0] - 1;
			bounds[1] = pos[1] - 1;
			bounds[2] = pos[0] + 1;
			bounds[3] = pos[1] + 1;
			return;
		}
		if (isFrozen()) {
			SpriteLogic.updateRotatedBounds(this);
			return;
		}
		if (typeParam == 13) {
			setBoundsFromParams();
			return;
		}
		if (typeParam == 27) {
			setBoundsFrom(GATE_OFFSETS);
			return;
		}
		if (typeParam == 22) {
			setBoundsFrom(OFFSETS_A);
			return;
		}
		if (typeParam == 41) {
			setBoundsSize(params[2], params[3]);
			return;
		}
		if (typeParam == 50) {
			setBoundsSize(params[0], params[1]);
			return;
		}
		if (this.frames == GameCanvas.spriteBank[4]
				&& (sequence == 6 || sequence == 4)) {
			setBoundsFrom(OFFSETS_B);
			return;
		}
		// Frame boxes come relative to the origin, so they are moved to world space by adding pos
		// below.
		if (frameTime >= 0) {
			frames.getFrameBounds(bounds, sequence, frame, 0,
					0, flags, 0, 0);
		} else if (sequence >= 0) {
			frames.getSequenceBounds(bounds, sequence, 0, 0);
		} else if (frame >= 0) {
			frames.computeRegion(bounds, frame, 0,
					0, flags, 0, 0);
		}
		bounds[0] = bounds[0] + pos[0];
		bounds[1] = bounds[1] + pos[1];
		bounds[2] = bounds[2] + pos[0];
		bounds[3] = bounds[3] + pos[1];
		if (typeParam == 1) {
			bounds[0] -= 1024;
			bounds[0] += 1024;
		}
	}

	int[] getAnchor() {
		return null;
	}

	int[] getBounds() {
		return bounds;
	}

	/**
	 * Keeps the group of four sequences and selects the slot for the phase: sequence 9 with phase
	 * 2 becomes 10. Other phase values change only `phase`.
	 */
	private void setPhaseSequence(int newPhase) {
		switch (newPhase) {
			case 0:
				setSequence(sequence / 4 * 4 + 0);
				break;
			case 1:
				setSequence(sequence / 4 * 4 + 1);
				break;
			case 2:
				setSequence(sequence / 4 * 4 + 2);
				break;
			case 3:
				setSequence(sequence / 4 * 4 + 3);
				break;
			default:
				break;
		}
		this.phase = newPhase;
	}

	/**
	 * Damageable object cycle. Phases 0 and 1 register the sprite in World.nearby while the player
	 * is close and react to hits: a destructible one (params[0] == 1) plays the hit slot and goes
	 * to the break slot at zero health, while any other refills health. Phase 2 waits for its
	 * animation and then goes to phase 3, which releases the occupied area on every call.
	 */
	private void updateDamageable() {
		switch (phase) {
			case 0:
			case 1:
				if (isPlayerNear()) {
					World.nearby[World.nearbyCount] = this;
					World.nearbyCount++;
				}
				if (hit) {
					if (params[0] == 1) {
						setPhaseSequence(1);
						// The second setPhaseSequence overrides the first when health has run out,
						// leaving phase 2.
						if (health == 0) {
							setPhaseSequence(2);
						}
					} else {
						health = maxHealth;
						setPhaseSequence(1);
					}
					hit = false;
					return;
				}
				if (animDone) {
					setPhaseSequence(0);
					return;
				}
				break;
			case 2:
				if (animDone) {
					setPhaseSequence(3);
					return;
				}
				break;
			case 3:
				SpriteLogic.releaseArea(bounds);
				break;
			default:
				break;
		}
	}

	private boolean isPlayerNear() {
		// Near means within 10240 units, 40 pixels, by GameController.approxDistance, and only
		// while World.hero's state is non-zero.
		if (World.hero.state != 0 && isNear(player.pos[0], player.pos[1], 10240)) {
			return true;
		}
		return false;
	}

	/**
	 * Measures frame 0 of the first sequence in the current group of four, not the frame being
	 * shown.
	 */
	public final int getFrameWidth() {
		int n = sequence / 4 * 4 + 0;
		return frames.getImageWidth(frames.getFrameId(n, 0));
	}

	public final int getFrameHeight() {
		int n = sequence / 4 * 4 + 0;
		return frames.getImageHeight(frames.getFrameId(n, 0));
	}

	private void advancePhase(int newPhase) {
		switch (newPhase) {
			case 1:
				setSequence(sequence + 1);
				break;
			case 2:
				setSequence(sequence + 1);
				break;
			default:
				break;
		}
		this.phase = newPhase;
	}

	/**
	 * Breakable cycle: a hit that leaves zero health steps to the next sequence (phase 1); when
	 * that animation ends it steps once more (phase 2), after which state is forced to -1 on every
	 * tick.
	 */
	private void updateBreakable() {
		switch (phase) {
			case 0:
				if (hit) {
					if (health == 0) {
						advancePhase(1);
					}
					hit = false;
					return;
				}
				break;
			case 1:
				if (animDone) {
					advancePhase(2);
					return;
				}
				break;
			case 2:
				state = -1;
				break;
			default:
				break;
		}
	}

	public void onTouch(Sprite lg) {
	}

	private void setBoundsFromParams() {
		setBoundsSize(params[1], params[2]);
	}

	/**
	 * w and h are half-extents in pixels: w 8 gives a box 2048 units either side of pos.
	 */
	private void setBoundsSize(int w, int h) {
		bounds[0] = pos[0] - (w << 8);
		bounds[1] = pos[1] - (h << 8);
		bounds[2] = pos[0] + (w << 8);
		bounds[3] = pos[1] + (h << 8);
	}

	public boolean isSolid() {
		return true;
	}

	public void onSpawn() {
	}

	/**
	 * Chooses a band from the health percentage (above 75, 50, 25, or below) and writes it into
	 * lg's colorKey, maxHealth and speed and into the static colorTemp. For example, health 60 of
	 * 100 selects the second band. maxHealth 0 divides by zero.
	 */
	public final void applyColorByHealth(Sprite lg) {
		if (health * 100 / maxHealth > 75) {
			lg.colorKey = 65492;
			colorTemp = 62711;
			lg.maxHealth = 440988;
		} else if (health * 100 / maxHealth > 50) {
			lg.colorKey = 16449280;
			colorTemp = -723711;
			lg.maxHealth = 11975174;
		} else if (health * 100 / maxHealth > 25) {
			lg.colorKey = 16749824;
			colorTemp = -722431;
			lg.maxHealth = 12218374;
		} else {
			lg.colorKey = 16711723;
			colorTemp = -720641;
			lg.maxHealth = 12191268;
		}
		lg.speed = lg.colorKey;
	}

	/**
	 * typeParam 27 ignores hits, and damage of zero or less is dropped.
	 */
	public void onHit(Sprite lg, int dmg) {
		if (typeParam == 27) {
			return;
		}
		if (dmg > 0) {
			takeDamage(dmg);
		}
	}

	public final boolean isNear(int x, int y, int r) {
		if (GameController.approxDistance(pos[0] - x, pos[1] - y) <= r) {
			return true;
		}
		return false;
	}

	/**
	 * Spawns an effect within 8 pixels of pos in each axis; type 1 sprites raise it 16 pixels and
	 * typeParam 107 shifts it by getOffsetY.
	 */
	public final void spawnEffect(int effect) {
		int x = pos[0] + (GameCanvas.randRange(-8, 8) << 8);
		int y = pos[1] + (GameCanvas.randRange(-8, 8) << 8);
		if (type == 1) {
			y -= 0x1000;
		} else if (typeParam == 107) {
			y += getOffsetY();
		}
		spawnAt(x, y, effect);
	}

	/**
	 * The effect is a type-12 sprite with typeParam 30, whose think deactivates it when its
	 * animation ends. x and y must already be fixed-point.
	 */
	public static void spawnAt(int x, int y, int seq) {
		Sprite lg = new Sprite(12, seq, x, y, 0, 0x1E);
		lg.persistent = true;
		SpriteLogic.addExtraSprite(lg);
	}

	public Sprite[] getChildren() {
		return null;
	}

	public Sprite getParent() {
		return null;
	}

	public int getMaxHealth() {
		return 100;
	}

	public final void setPhaseValue(int p) {
		this.phase = p;
	}

	public final void drawStatusIcon(Graphics g, int camX, int camY, int icon) {
		int cx = (pos[0] >> 8) - camX;
		int cy = (pos[1] >> 8) - camY;
		if (type == 1 || type == 0) {
			cy -= 20;
		}
		GameController.drawActor(g, 2, 13 + icon, 0, cx, cy, 0, 0);
	}

	public final void drawPointer(Graphics g, int camX, int camY, int style) {
		int direction;
		// (camX + 88) << 8 is evaluated, since + binds tighter than <<. The arrow index is the
		// 8-way direction rotated by four steps; the raycast clips the line toward the sprite into
		// GameCanvas.insetBounds and stores the arrow position in arrowPos.
		int arrow = ((direction = sampleCell(camX + 88 << 8, camY + 84 << 8, true)) + 4) % 8;
		GameController.raycast(camX + 88, camY + 84, pos[0] >> 8, pos[1] >> 8,
				GameCanvas.insetBounds, arrowPos);
		GameController.drawActor(g, 2, 15 + arrow + style * 8, 0, arrowPos[0] - camX,
				arrowPos[1] - camY, 0, 0);
	}

	/**
	 * Cells live in a 30-wide window starting at originX/originY: with origin (30, 10), cell (35,
	 * 12) is index 5 + 2 * 30 = 65. Columns outside 0..29 of the window spill into a neighbouring
	 * row or throw ArrayIndexOutOfBoundsException.
	 */
	public static final void setTileShort(short[] grid, int col, int row,
			short value) {
		grid[col - originX + (row - originY) * 30] = value;
	}

	public static final short getTileShort(short[] grid, int col, int row) {
		return grid[col - originX + (row - originY) * 30];
	}

	public static final void setTileByte(byte[] grid, int col, int row,
			byte value) {
		grid[col - originX + (row - originY) * 30] = value;
	}

	public static final byte getTileByte(byte[] grid, int col, int row) {
		return grid[col - originX + (row - originY) * 30];
	}

	public static void setMapOrigin(int col, int row) {
		originX = col;
		originY = row;
	}

	public void onActiveChanged(boolean active) {
	}

	private void expireWhenDone() {
		if (animDone) {
			active = false;
		}
	}

	private void checkInside() {
		if (!SpriteLogic.spriteOverlaps(this, GameCanvas.fixedBounds)) {
			stop();
		}
	}

	/**
	 * The link to the owner is dropped when the owner reaches phase 7; the sprite deactivates once
	 * its animation ends or the owner is gone, and is then placed at the world origin by
	 * snapToParent.
	 */
	private void followParent() {
		if (owner.phase == 7) {
			owner = null;
		}
		if (animDone || owner == null) {
			active = false;
		}
		snapToParent();
	}

	/**
	 * With no anchor from the owner, the child sits 10 pixels right and 40 pixels above the owner;
	 * with an anchor, its Y is taken from the anchor instead.
	 */
	private void snapToParent() {
		if (owner == null) {
			pos[0] = 0;
			pos[1] = 0;
		} else {
			final int[] anchor = owner.getAnchor();
			if (anchor == null) {
				pos[0] = owner.pos[0] + attachOffsetX;
				pos[1] = owner.pos[1] + attachOffsetY;
			} else {
				pos[0] = owner.pos[0] + attachOffsetX;
				pos[1] = anchor[1] + anchorOffsetY;
			}
		}
		syncBounds();
	}

	/**
	 * a holds distances in the order left, top, right, bottom, all fixed-point.
	 */
	private void setBoundsFrom(int[] a) {
		bounds[0] = pos[0] - a[0];
		bounds[1] = pos[1] - a[1];
		bounds[2] = pos[0] + a[2];
		bounds[3] = pos[1] + a[3];
	}

	/**
	 * Marks each typeParam 36 sprite with a 4-pixel square at its position. Nothing is drawn while
	 * GameCanvas.hasExtra is set, or in chapter 2 unless showHidden is on.
	 */
	public static void drawTargets(Graphics g, int camX, int camY) {
		if (GameCanvas.hasExtra) {
			return;
		}
		if (GameCanvas.chapter == 2 && !showHidden) {
			return;
		}
		for (int i = 0; i < count; i++) {
			Sprite target;
			if ((target = all[i]).typeParam == 36) {
				final int px = target.pos[0];
				final int py = target.pos[1];
				final int sx = (px >> 8) - camX;
				final int sy = (py >> 8) - camY;
				g.setColor(-65536);
				g.fillRect(sx, sy, 4, 4);
			}
		}
	}

	public void onResize(int gameWidth, int gameHeight) {
	}

	boolean isInSequence(int seq) {
		if (sequence == seq) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the new path state in `path`, which paint draws as a progress bar, and records the
	 * current elapsed frame count in lastSound.
	 */
	private void beginCast() {
		path = SpriteLogic.createPathState(25600, -1, bounds, 0xFF0000);
		lastSound = GameCanvas.elapsedFrames;
		persistent = true;
	}

	private void beginPlayerTouchedState() {
		// Sets the hero's active trigger while the player overlaps; nothing here clears it when
		// they separate.
		if (active && SpriteLogic.rectsIntersect(bounds, player.bounds)) {
			World.hero.activeTrigger = this;
		}
	}

	/**
	 * Clears only the first matching slot in listC.
	 */
	final void removeFromList() {
		for (int i = 0; i < listC.length; i++) {
			if (listC[i] == this) {
				listC[i] = null;
				return;
			}
		}
	}

	public void onAwake() {
	}

	/**
	 * The child is a type-12 sprite created 100 pixels above (0x6400) the given fixed-point point,
	 * with typeParam 49, and is owned by this sprite.
	 */
	public final void spawnChild(int x, int y) {
		Sprite c;
		SpriteLogic.addExtraSprite(c = new Sprite(12, 5, x, y
				- 0x6400, 0, 0x31));
		c.persistent = true;
		c.owner = this;
	}

	/**
	 * Draws corner brackets along the bounds: for each edge, the first and last fifth, so a
	 * 100-unit-wide box gets 20-unit segments. The colour alternates with the frame parity.
	 */
	final void drawStripes(Graphics g) {
		g.setColor(GameCanvas.playFrames % 2 == 0 ? 65492 : 440988);
		for (int i = 0; i < 2; i++) {
			SpriteLogic.drawLine(g, bounds[0], bounds[i * 2 + 1],
					bounds[0] + (bounds[2] - bounds[0]) / 5,
					bounds[i * 2 + 1]);
			SpriteLogic.drawLine(
					g,
					bounds[2] - (bounds[2] - bounds[0]) / 5,
					bounds[i * 2 + 1], bounds[2], bounds[i * 2 + 1]);
			SpriteLogic.drawLine(g, bounds[i * 2], bounds[1], bounds[i * 2],
					bounds[1] + (bounds[3] - bounds[1]) / 5);
			SpriteLogic.drawLine(g, bounds[i * 2],
					bounds[3] - (bounds[3] - bounds[1]) / 5,
					bounds[i * 2], bounds[3]);
		}
	}

	/**
	 * The first sprite of this kind to overlap the player claims GameCanvas.extraUnit; it gives it
	 * up only while it is the holder and no longer overlaps.
	 */
	private void claimSlot() {
		if (SpriteLogic.rectsIntersect(getBounds(),
				player.getBounds())) {
			if (GameCanvas.extraUnit == null) {
				GameCanvas.hasExtra = true;
				GameCanvas.extraUnit = this;
				return;
			}
		} else if (GameCanvas.extraUnit == this) {
			GameCanvas.hasExtra = false;
			GameCanvas.extraUnit = null;
		}
	}

	/**
	 * Any listed sprite that carries a rider and overlaps this box has that rider take 99999
	 * damage.
	 */
	private void damageNearby() {
		for (int i = 0; i < count; i++) {
			if (all[i].getExtra() != null
					&& SpriteLogic.rectsIntersect(getBounds(), all[i].getBounds())) {
				all[i].getExtra().takeDamage(99999);
			}
		}
	}

	private void drawLine(Graphics g) {
		g.setColor(0xFF0000);
		SpriteLogic.drawLine(g, pos[0], pos[1], path[0], path[1]);
	}

	private void stopIfIdle() {
		if (health <= 0) {
			stop();
		}
	}

	private boolean isFrozen() {
		if ((MASK & 8) != 0) {
			return true;
		}
		return false;
	}

	// 车辆物理：速度、转向、刹车痕
	final void updateVehicle() {
		path[7] = dir;
		prevX = pos[0];
		prevY = pos[1];
		path[5] = 256 - (dir >> 8) * 16 << 8;
		// Target X is the direction's X/Y ratio times speed, scaled by 60/100: index 2 (181, -181)
		// at speed 1000 gives 600. Target Y is simply -speed.
		int targetVelX = DIRECTIONS_16[dir >> 8][0] * speed * 60 / (-DIRECTIONS_16[dir >> 8][1] * 100);
		int targetVelY = -speed;
		int limitX = targetVelX;
		int limitY = targetVelY;
		if ((flags & 0x400000) != 0) {
			limitX >>= 2;
			limitY >>= 2;
		}
		// Accelerates by 70% of the target when the velocity is zero, has the opposite sign, or is
		// smaller in magnitude with the same sign; a zero velocity is caught by the product test
		// before the division.
		if (limitX != 0 && velX != limitX && (limitX * velX <= 0 || limitX / velX > 0)) {
			velX += limitX * 70 / 100;
		}
		if (limitY != 0 && velY != limitY && (limitY * velY <= 0 || limitY / velY > 0)) {
			velY += limitY * 70 / 100;
		}
		int turnRate = path[4] * 70 / 100;
		// Pose groups 1 and 4 (sequence / 16) allow no steering.
		if (sequence / 16 == 1 || sequence / 16 == 4) {
			turnRate = 0;
		}
		if (velX == 0 && velY == 0) {
			flags &= ~0x400000;
		} else {
			// In those groups a type-13 vehicle moves without collision checks and sets fixed
			// states; otherwise it goes through the full collide-and-move step and both states are
			// recomputed.
			if (type == 13 && (sequence / 16 == 4 || sequence / 16 == 1)) {
				advancePosition();
				state = 0;
				owner.state = 1;
			} else {
				stepVehicle();
				updateState();
				owner.updateState();
			}
			if (path[4] != 0) {
				path[5] += turnRate;
				// Turning costs speed by the cosine of the turn, but a speed above half of
				// SPEED_LIMITS[2] (600) never drops below 601 from this.
				int turnedSpeed = speed * Camera.cos((turnRate >> 8) * 360 / 256) >> 8;
				int halfLimit = SPEED_LIMITS[2] / 2;
				if (speed > halfLimit) {
					speed = Math.max(turnedSpeed, halfLimit + 1);
				}
				if (path[5] < 0) {
					path[5] = path[5] + (256 << 8);
				} else if (path[5] >= 256 << 8) {
					path[5] = path[5] - (256 << 8);
				}
				if (sequence / 16 != 1 && sequence / 16 != 4) {
					dir = ((256 - (path[5] >> 8) + 256 - 8) / 16 & 0xf) << 8;
				} else {
					dir = 0;
					path[5] = 0;
				}
				// Turn rate decays each tick, twice as fast when not skidding, and snaps to zero
				// once it is 32 or less in magnitude.
				if (Math.abs(path[4]) > 32) {
					if ((flags & 0x400000) != 0) {
						path[4] -= turnRate / 16;
					} else {
						path[4] -= 2 * turnRate / 16;
					}
				} else {
					path[4] = 0;
				}
			}
			int diffX = velX - targetVelX;
			int diffY = velY - targetVelY;
			int absDiffX = Math.abs(diffX);
			int absDiffY = Math.abs(diffY);
			if (diffX == 0 && diffY == 0) {
				path[4] = 0;
				flags &= ~0x400000;
			} else {
				int lateral = ((velY >> 8) * Camera.sin((dir >> 8) * 360 / 16)
						- (velY >> 8) * Camera.cos((dir >> 8) * 360 / 16) >> 8) * 100;
				int ratio = 10;
				if (lateral != 0) {
					ratio = Math.abs(speed) / Math.abs(lateral);
				}
				// Skid marks appear when the slip is large relative to speed but below
				// SPEED_LIMITS[3]. Their grey level grows with the square of the slip, up to 153
				// at a slip of 1400.
				if ((Math.abs(lateral) > SPEED_LIMITS[2] / 2 && ratio < 4 || ratio <= 1)
						&& Math.abs(lateral) < SPEED_LIMITS[3]) {
					// Adding four steps to a 16-step index gives the perpendicular direction;
					// path[2] and path[3] set the wheel offsets, divided by 3.
					int oldSideX = DIRECTIONS_16[((path[7] >> 8) + 4) % 16][0];
					int oldSideY = DIRECTIONS_16[((path[7] >> 8) + 4) % 16][1];
					int newSideX = DIRECTIONS_16[((dir >> 8) + 4) % 16][0];
					int newSideY = DIRECTIONS_16[((dir >> 8) + 4) % 16][1];
					int leftOldX = (path[3] * oldSideX - path[2] * oldSideY) / 3;
					int leftOldY = (path[2] * oldSideX + path[3] * oldSideY) / 3;
					int leftNewX = (path[3] * newSideX - path[2] * newSideY) / 3;
					int leftNewY = (path[2] * newSideX + path[3] * newSideY) / 3;
					int rightOldX = (path[3] * oldSideX + path[2] * oldSideY) / 3;
					int rightOldY = (-path[2] * oldSideX + path[3] * oldSideY) / 3;
					int rightNewX = (path[3] * newSideX + path[2] * newSideY) / 3;
					int rightNewY = (-path[2] * newSideX + path[3] * newSideY) / 3;
					int shade = Math.abs(lateral) * (Math.abs(lateral) * 153 / SPEED_LIMITS[3]) / SPEED_LIMITS[3];
					int color = shade | shade << 8 | shade << 16;
					// Both front marks are drawn when not turning; each rear mark depends on the
					// turn's sign; ratio 0 draws all four.
					if (path[4] == 0 || ratio == 0) {
						Camera.addSkidMark(prevX + leftOldX, prevY + leftOldY, pos[0] + leftNewX,
								pos[1] + leftNewY, 2, color);
						Camera.addSkidMark(prevX + rightOldX, prevY + rightOldY, pos[0] + rightNewX,
								pos[1] + rightNewY, 2, color);
					}
					if (path[4] <= 0 || ratio == 0) {
						Camera.addSkidMark(prevX - rightOldX, prevY - rightOldY, pos[0] - rightNewX,
								pos[1] - rightNewY, 3, color);
					}
					if (path[4] >= 0 || ratio == 0) {
						Camera.addSkidMark(prevX - leftOldX, prevY - leftOldY, pos[0] - leftNewX,
								pos[1] - leftNewY, 3, color);
					}
				}
				int accel = ACCELERATIONS[2] * 4;
				if ((flags & 0x400000) != 0) {
					accel = accel * 2 / 3;
				}
				// Friction is split between the axes in proportion to the gap from the target.
				// Example: diffX 2048, diffY 0, accel 640 gives dampX 448, frictionX 746, and velX
				// drops by 1492. Once the gap is under 1024 the velocity snaps to the target. The
				// divisor is non-zero because both gaps being zero was handled above.
				int dampX = diffX * accel * 70 / (100 * (absDiffY + absDiffX));
				int dampY = diffY * accel * 70 / (100 * (absDiffY + absDiffX));
				int dampX5 = dampX * 5;
				int dampY5 = dampY * 5;
				int frictionX = dampX5 / 3;
				int frictionY = dampY5 / 3;
				if (absDiffX < 1024) {
					velX = targetVelX;
				} else {
					velX -= 2 * frictionX;
				}
				if (absDiffY < 1024) {
					velY = targetVelY;
				} else {
					velY -= 2 * frictionY;
				}
				// Reversing against strong friction marks the vehicle as skidding, which later
				// quarters its target velocity and softens friction.
				if (speed < 0 && (Math.abs(frictionX) + Math.abs(frictionY)) * 3 / 2 > accel) {
					flags |= 0x400000;
				} else {
					flags &= ~0x400000;
				}
			}
		}
		// Rounds the heading to the nearest of 16 steps: path[5] = 192 << 8 gives (256 - 192 + 7)
		// >> 4 = 4, matching the mapping used at the start.
		int heading = (256 - (path[5] >> 8) + 7) >> 4 & 0xf;
		if (dir >> 8 != heading) {
			dir = heading << 8;
		}
		updateVehicleState();
	}

	/**
	 * Type 13 only: pose group i is sequence i * 16 plus the dir index. Poses 1 and 4 force dir 0,
	 * pose 2 also spawns an effect at pos, and values outside 0..4 are ignored.
	 */
	public final void setPose(int i) {
		if (type == 13) {
			switch (i) {
				case 0:
				case 3:
					break;
				case 1:
				case 4:
					dir = 0;
					setSequence((dir >> 8) + i * 16);
					return;
				case 2:
					SpriteLogic.spawnDefaultEffect(pos[0], pos[1]);
					break;
				default:
					return;
			}
			setSequence((dir >> 8) + i * 16);
		}
	}

	/**
	 * Damage or death raises the alert level when this is the hero's mount, and a dead type-13
	 * vehicle switches to the wreck pose once. Group 1 keeps speed 3000 until its animation ends,
	 * group 4 then hands over to group 3, group 3 returns to group 0, and a finished wreck that is
	 * the hero's mount steps back one frame and opens help.
	 */
	public final void updateVehicleState() {
		if (hit || health <= 0) {
			if (this == World.hero.mount) {
				GameCanvas.alertLevel = 7;
			}
			if (health <= 0 && type == 13 && sequence / 16 != 2) {
				setPose(2);
			}
			hit = false;
		}
		if (type == 13) {
			switch (sequence / 16) {
				case 0:
					setSequence((dir >> 8) + 0);
					return;
				case 1:
					dir = 0;
					if (animDone) {
						setSequence((dir >> 8) + 0);
						return;
					}
					speed = 3000;
					return;
				case 2:
					if (animDone && this == World.hero.mount) {
						frame--;
						MenuScreens.openHelp();
						return;
					}
					break;
				case 3:
					if (animDone) {
						setSequence((dir >> 8) + 0);
						return;
					}
					break;
				case 4:
					dir = 0;
					if (animDone) {
						setSequence((dir >> 8) + 48);
						return;
					}
					speed = 3000;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Order matters: first a sweep against blocking sprites, then the move, then tile push-out,
	 * then a sweep against obstacles that sees the corrected position.
	 */
	private void stepVehicle() {
		collideWithSprites(false);
		advancePosition();
		collideWithTiles();
		collideWithSprites(true);
	}

	private void applyImpact(int d) {
		takeDamage(d);
	}

	/**
	 * turn 0 clears the turn rate; a positive turn steps dir one place counterclockwise and a
	 * negative one clockwise. The speed change here is undone before returning.
	 */
	public final void steer(int turn) {
		if (turn == 0) {
			path[4] = 0;
			return;
		}
		int savedSpeed = this.speed;
		if (this.speed < 0) {
			this.speed *= 17;
			this.speed /= 10;
		} else if (this.speed < SPEED_LIMITS[2]) {
			this.speed *= 3;
			this.speed /= 2;
		} else if (this.speed < SPEED_LIMITS[3]) {
			this.speed *= 5;
			this.speed /= 4;
		}
		if (turn > 0) {
			turnLeft();
		} else if (turn < 0) {
			turnRight();
		}
		this.speed = savedSpeed;
	}

	/**
	 * Adding 3840 modulo 4096 steps the index back by one: index 0 becomes 15.
	 */
	private void turnLeft() {
		dir += 3840;
		dir %= 4096;
		path[5] = (dir >> 8) * 360 / 16;
		path[4] = 1;
	}

	private void turnRight() {
		dir += 256;
		dir %= 4096;
		path[5] = (dir >> 8) * 360 / 16;
		path[4] = 1;
	}

	/**
	 * A type-13 vehicle not in the wreck group is thrown into an airborne pose at speed 3000:
	 * group 3 goes to group 4 (64), any other to group 1 (16).
	 */
	private void startAirborne() {
		if (type == 13) {
			if (sequence / 16 == 2) {
				return;
			}
			dir = 0;
			speed = 3000;
			if (sequence / 16 == 3) {
				setSequence(64 + (dir >> 8));
				return;
			}
			setSequence(16 + (dir >> 8));
		}
	}

	/**
	 * Works out how far the given box overlaps the other vehicle's box on each axis and uses the
	 * smaller amount on both axes, keeping each axis's direction. Example: dx -3, dy 5 pushes (-3,
	 * 3). With pushBoth the correction is shared through pushApart; otherwise only this sprite
	 * moves.
	 */
	private void resolveOverlap(boolean pushBoth, int corner, int left, int right, int top, int bottom,
			int width, int height, int weightA, int weightB, Sprite other) {
		int dx;
		if (cornerX[corner] >= left) {
			dx = -(cornerX[corner] - right);
		} else {
			dx = -(cornerX[corner] + width - left);
		}
		int dy;
		if (cornerY[corner] >= top) {
			dy = -(cornerY[corner] - bottom);
		} else {
			dy = -(cornerY[corner] + height - top);
		}
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		if (pushBoth) {
			if (absX <= absY) {
				pushApart(other, dx, absX * (dy >= 0 ? 1 : -1), weightA, weightB);
				return;
			}
			pushApart(other, absY * (dx >= 0 ? 1 : -1), dy, weightA, weightB);
			return;
		}
		if (absX <= absY) {
			pos[0] -= absX;
			pos[1] -= absX * (dy >= 0 ? 1 : -1);
			return;
		}
		pos[0] -= absY * (dx >= 0 ? 1 : -1);
		pos[1] -= absY;
	}

	/**
	 * An axis on which the other sprite is blocked pushes only this sprite, which then takes that
	 * block flag; an axis on which only this sprite is blocked pushes only the other. Otherwise
	 * the push is split by weight: weightA 50, weightB 200, dx 100 moves the other by +80 and this
	 * sprite by -20.
	 */
	private void pushApart(Sprite other, int dx, int dy, int weightA, int weightB) {
		if ((other.flags & 0xc0000) != 0) {
			if ((other.flags & 0x40000) != 0) {
				pos[0] -= dx;
				flags |= 0x40000;
			}
			if ((other.flags & 0x80000) != 0) {
				pos[1] -= dy;
				flags |= 0x80000;
			}
		} else if ((flags & 0xc0000) != 0) {
			if ((flags & 0x40000) != 0) {
				other.pos[0] += dx;
			}
			if ((flags & 0x80000) != 0) {
				other.pos[1] += dy;
			}
		} else {
			other.pos[0] += dx * weightB / (weightA + weightB);
			other.pos[1] += dy * weightB / (weightA + weightB);
			pos[0] -= dx * weightA / (weightA + weightB);
			pos[1] -= dy * weightA / (weightA + weightB);
		}
	}

	// 两车相撞：检测碰撞点、交换速度并推开
	private Sprite collideVehicle(Sprite other) {
		int collided = 0;
		pointCount = 3;
		int sideX = other.path[3] * Camera.sin((other.dir >> 8) * 360 / 16) / 3;
		int sideY = other.path[3] * Camera.cos((other.dir >> 8) * 360 / 16) / 3;
		int halfH;
		int halfW = halfH = other.path[2] / 2 << 8;
		int facing;
		if ((facing = (other.dir >> 8) % 8) != 2 && facing != 6) {
			if (facing != 1 && facing != 7) {
				if (facing == 3 || facing == 5) {
					halfW -= 256;
				}
			} else {
				halfH -= 256;
			}
		} else {
			halfH -= 256;
			halfW -= 256;
		}
		int height = halfH * 2;
		int width = halfW * 2;
		cornerX[0] = other.pos[0] - halfW;
		cornerY[0] = other.pos[1] - halfH;
		cornerX[1] = other.pos[0] + sideX - halfW;
		cornerY[1] = other.pos[1] - sideY - halfH;
		cornerX[2] = other.pos[0] - sideX - halfW;
		cornerY[2] = other.pos[1] + sideY - halfH;
		for (int p = pointCount - 1; p >= 0; p--) {
			int px = pointX[p];
			int py = pointY[p];
			int pRight = px + pointWidth;
			int pBottom = py + pointHeight;
			for (int corner = 2; corner >= 0; corner--) {
				if (cornerX[corner] <= pRight && cornerX[corner] + width >= px && cornerY[corner] <= pBottom
						&& cornerY[corner] + height >= py) {
					collided = 1;
					// Sparks appear only when either speed exceeds 1280, which is 5 pixels per
					// step.
					if (speed > 1280 || other.speed > 1280) {
						spawnAt((px + cornerX[corner] + width) / 2, (py + cornerY[corner] + height) / 2, 0);
					}
					int relX = pointX[p] - cornerX[0];
					int relY = cornerY[0] - pointY[p];
					if ((cornerX[corner] - pointX[p]) * velX < 0) {
						relX /= 4;
					}
					if ((cornerY[corner] - pointY[p]) * velY < 0) {
						relY /= 4;
					}
					int avgSize = ((other.path[2] << 8) + (path[2] << 8)) / 2;
					int impact;
					int momentum = (impact = Math.abs(velX) + Math.abs(velY)) + 1;
					if (this == World.hero.mount) {
						impact *= 2;
					}
					int spin = (velY * relX + velX * relY) / avgSize;
					other.applyImpact(Math.abs(speed * 5 / (momentum + speed)));
					applyImpact(Math.abs(momentum * 5 / (momentum + speed)));
					int otherMomentum = Math.abs(other.velX) + Math.abs(other.velY) + 1;
					// Mass is momentum >> 16, doubled for the hero's mount and raised to at least
					// 1, so the weight ratios below never divide by zero.
					int myMass = momentum >> 8 >> 8;
					int otherMass = otherMomentum >> 8 >> 8;
					if (this == World.hero.mount) {
						myMass *= 2;
					} else if (other == World.hero.mount) {
						otherMass *= 2;
					}
					if (myMass == 0) {
						myMass = 1;
					}
					if (otherMass == 0) {
						otherMass = 1;
					}
					int weightA = otherMass * 100 / myMass;
					int weightB = myMass * 100 / otherMass;
					// Velocities are merged only when neither vehicle is blocked on that axis and
					// this one moves toward the contact; otherwise both lose that component.
					if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
						if ((cornerX[0] - pointX[0]) * velX > 0) {
							int mixed = (velX * Math.abs(spin)
									+ (other.velX * weightA + velX * weightB) / (weightA + weightB)
											* (impact + 1 - Math.abs(spin))) / (impact + 1);
							other.velX = mixed;
							velX = mixed;
						}
					} else {
						velX = 0;
						other.velX = 0;
					}
					if ((other.flags & 0x80000) == 0 && (flags & 0x80000) == 0) {
						if ((cornerY[0] - pointY[0]) * velY > 0) {
							int mixed = (velY * Math.abs(spin)
									+ (other.velY * weightA + velY * weightB) / (weightA + weightB)
											* (impact + 1 - Math.abs(spin))) / (impact + 1);
							other.velY = mixed;
							velY = mixed;
						}
					} else {
						velY = 0;
						other.velY = 0;
					}
					other.speed = other.velY * Camera.sin((dir >> 8) * 360 / 16)
							+ other.velX * Camera.cos((dir >> 8) * 360 / 16) >> 8;
					resolveOverlap(true, corner, px, pRight, py, pBottom, width, height, weightA, weightB, other);
				}
			}
		}
		if (collided != 0) {
			return other;
		}
		return null;
	}

	Sprite getExtra() {
		return null;
	}

	// 检测碰撞点四角与地图格子的碰撞，返回是否撞墙
	private boolean collideWithTiles() {
		int turn = 0;
		boolean blocked = false;
		int pushX = 0;
		int pushY = 0;
		int absPushX = 0;
		int absPushY = 0;
		for (int p = 0; p < pointCount; p++) {
			for (int k = 0; k < 4; k++) {
				pushOut[k] = 0;
			}
			int offX = pointX[p] - pointX[0];
			int offY = pointY[p] - pointY[0];
			for (int corner = 0; corner < 4; corner++) {
				int cx = pointX[p] + corner % 2 * pointWidth;
				int cy = pointY[p] + corner / 2 * pointHeight;
				if (!GameController.isPassable((cx >> 8) / 16, (cy >> 8) / 16)) {
					flags |= 0x200000;
					// Adding 16 pixels keeps the remainder non-negative for coordinates just below
					// zero.
					if (cx < 0) {
						cx += 4096;
					}
					if (cy < 0) {
						cy += 4096;
					}
					// Depth to the tile edge: for a left corner 5 pixels into its tile, depthX =
					// -5 + 16 - 1 = 10; for a right corner it is -5 - 1 = -6.
					int depthY = -((cy >> 8) % 16) + 16 * (1 - corner / 2) - 1;
					int depthX = -((cx >> 8) % 16) + 16 * (1 - corner % 2) - 1;
					if (cx != 0 && depthX == 0) {
						depthX = 16;
					}
					if (pushOut[2 + corner % 2] != 0) {
						pushOut[2 + corner % 2] = 0;
					} else {
						pushOut[2 + corner % 2] = depthY;
					}
					if (pushOut[corner / 2] != 0) {
						pushOut[corner / 2] = 0;
					} else {
						pushOut[corner / 2] = depthX;
					}
					blocked = true;
					int sign = speed >= 0 ? 1 : -1;
					int partial;
					if (corner / 2 == 0) {
						partial = turn + offX * sign / 2;
					} else {
						partial = turn - offX * sign / 2;
					}
					if (corner % 2 == 0) {
						turn = partial - offY * sign / 2;
					} else {
						turn = partial + offY * sign / 2;
					}
				}
			}
			if (!blocked) {
				continue;
			}
			pushX = Math.abs(pushOut[0]) > Math.abs(pushOut[1]) ? pushOut[0] : pushOut[1];
			pushY = Math.abs(pushOut[2]) > Math.abs(pushOut[3]) ? pushOut[2] : pushOut[3];
			absPushX = Math.abs(pushX);
			absPushY = Math.abs(pushY);
			break;
		}
		if (blocked) {
			if (pushX != 0 || pushY != 0) {
				if (pushX != 0) {
					flags |= 0x40000;
				}
				if (pushY != 0) {
					flags |= 0x80000;
				}
				// The smaller push is applied on both axes, the X branch zeroing velX and the Y
				// branch zeroing velY; when both pushes have the same size, neither branch moves
				// the vehicle.
				if (pushX != 0 && absPushX <= absPushY || pushY == 0) {
					if ((pushY == 0 || absPushY > absPushX) && pushX != 0) {
						pos[0] += pushX << 8;
						pos[1] += (absPushX << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1);
						velX = 0;
					}
				} else {
					pos[1] += pushY << 8;
					pos[0] += (absPushY << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1);
					velY = 0;
				}
			}
			// The turn impulse is the full speed with the turn's sign; after updateVehicleState it
			// is cut to a fifth.
			path[5] = baseAngle;
			if (turn != 0) {
				path[4] = speed * (turn >= 0 ? 1 : -1);
				path[5] += path[4];
				updateVehicleState();
				path[4] /= 5;
			}
			if (this == World.hero.mount) {
				// The hero's mount steps down gears until the cap of the current gear no longer
				// exceeds its speed.
				if (path[6] > 0) {
					while (path[6] > 0 && SPEED_LIMITS[path[6]] > speed) {
						path[6]--;
					}
				} else if (path[6] < 0) {
					path[6] = 0;
				}
			}
			flags |= 0x200000;
			return true;
		}
		flags &= ~0x200000;
		return false;
	}

	private void advancePosition() {
		pos[0] += velX;
		pos[1] += velY;
		syncBounds();
	}

	/**
	 * Outlines each collision box, drawn in one colour when the wall-contact flag is set and
	 * another otherwise, and labels it with its index.
	 */
	private void drawDebugCells(Graphics g, int cameraX, int cameraY) {
		int color;
		if ((flags & 0x200000) != 0) {
			color = 0xFF0000;
		} else {
			color = 0x00FFFF;
		}
		for (int i = 0; i < pointCount; i++) {
			int sx = (pointX[i] >> 8) - cameraX;
			int sy = (pointY[i] >> 8) - cameraY;
			g.setColor(color);
			g.drawRect(sx, sy, pointWidth >> 8, pointHeight >> 8);
			g.setColor(0xFF0000);
			g.drawString("" + i, sx + (pointWidth >> 8), sy + (pointHeight >> 8), 40);
		}
	}

	/**
	 * Gear (path[6]) runs -1..5 and indexes the tables as gear + 1. From neutral with speed 0, a
	 * forward press sets gear 1, gains nothing (its step is 0) and shifts to gear 2. Later presses
	 * add 105 per call until 1400, then 70 up to 1600, and so on until gear 5 stops at 2000.
	 */
	public final void accelerate(int throttle) {
		int gear = path[6] + 1;
		if (path[6] == 0) {
			// The (byte) cast means only the low 8 bits of throttle become the new gear.
			path[6] = (byte) throttle;
		}
		int step = ACCELERATIONS[gear] * 70 / 100;
		int brake = ACCELERATIONS[2] * 70 / 100;
		if (throttle > 0) {
			// Forward throttle while reversing adds 224 per call until speed reaches 0, then
			// returns to neutral.
			if (path[6] == -1) {
				speed += 2 * brake;
				if (speed >= SPEED_LIMITS[gear + 1]) {
					speed = SPEED_LIMITS[gear + 1];
					path[6] = 0;
				}
			} else {
				speed += step;
				if (speed >= SPEED_LIMITS[gear]) {
					if (path[6] < 5) {
						path[6]++;
						return;
					}
					speed = SPEED_LIMITS[gear];
				}
			}
		} else if (throttle < 0) {
			// In reverse, each call adds the negative reverse step (-137) until speed is clamped
			// at -1200; the first reverse call from neutral adds nothing and clamps speed at 0 or
			// below.
			if (path[6] == -1) {
				speed += step;
				if (speed <= SPEED_LIMITS[gear]) {
					speed = SPEED_LIMITS[gear];
				}
			} else {
				// Braking removes 224 per call; falling to the cap of the gear below clamps speed
				// there and shifts down one gear.
				speed -= 2 * brake;
				if (gear >= 1 && speed <= SPEED_LIMITS[gear - 1]) {
					speed = SPEED_LIMITS[gear - 1];
					path[6]--;
				}
			}
		}
	}

	public void onFrameEnd() {
	}

	boolean isMoving() {
		return false;
	}

	void onTick() {
	}

	int getOffsetY() {
		if (type == 4 && sequence == 2) {
			return -0x1000;
		}
		return 0;
	}

	int getSpeedMod() {
		return 0;
	}

	public boolean isLocked() {
		return false;
	}

	/**
	 * Types 4 and 17 are open when params[2] is 0, type 8 when params[0] is 0; every other type
	 * reports closed.
	 */
	public boolean isOpen() {
		switch (type) {
			case 4:
			case 17:
				if (params[2] == 0) {
					return true;
				}
				return false;
			case 8:
				if (params[0] == 0) {
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	public final void drawSprite(Graphics g, int camX, int camY, int sheetIdx,
			int seq, int frame, int paletteSlot) {
		int cx = (pos[0]
				>> 8) - camX;
		int cy = (pos[1]
				>> 8) - camY;
		GameController.drawActor(g, 9, sheetIdx, seq, cx, cy, frame,
				paletteSlot);
	}

	/**
	 * Finds the typeParam 36 sprite closest to the player within 14080 units (55 pixels) and picks
	 * a sequence by distance: 25 pixels or less gives 56, 35 gives 55, 45 gives 54. Because
	 * nearest starts at 14080, the last test always passes, so sequence 53 is used whenever
	 * nothing is closer.
	 */
	private void updateProximity() {
		int nearest = 14080;
		for (int i = 0; i < count; i++) {
			if (all[i] != null && all[i].typeParam == 36) {
				int dist = GameController.approxDistance(all[i].pos[0] - player.pos[0],
						all[i].pos[1] - player.pos[1]);
				if (nearest > dist) {
					nearest = dist;
				}
			}
		}
		if (nearest <= 6400) {
			setSequence(56);
			return;
		}
		if (nearest <= 8960) {
			setSequence(55);
			return;
		}
		if (nearest <= 11520) {
			setSequence(54);
			return;
		}
		if (nearest <= 14080) {
			setSequence(53);
		}
	}
}
