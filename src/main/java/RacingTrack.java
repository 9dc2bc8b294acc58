/*
 * Builds a 3D race course from packed level data and runs one race on it. readLevelData loads the
 * shared segment, section and per-level tables once. loadLevel then turns one level into a
 * polyline of track points with side vectors, per-point roadside layout bytes and a
 * position-sorted list of placed objects. reset spawns the road renderer, three opponents, the
 * player and a countdown, after which update drives a per-frame state machine through countdown,
 * play and two finish variants. Track positions are 16.16 fixed point, and cameraPos, which
 * updateCamera keeps four points behind the player, selects the 24-point window of road and
 * objects that is drawn and tested. Scratch vectors, traffic lists and sprite and car pools are
 * static, so every call that uses a scratch vector overwrites it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RacingTrack {

	/**
	 * Shared scratch objects: getTrackPoint, getTrackFrame, findClosestPoint and others overwrite
	 * them, so a caller must copy a result out before the next such call.
	 */
	private final static Vector3 tempPoint = new Vector3();
	private final static Vector3 tempVector = new Vector3();
	private final static Vector3 upVector = new Vector3();
	private final static Vector3 tempDirection = new Vector3();
	private final static Vector3 tempVectorE = new Vector3();
	private final static Matrix42 matrix = new Matrix42();
	private final static Event contact = new Event();
	/**
	 * Debris launch offsets in the player's frame: offsetUp for collected pickups, offsetDown for
	 * obstacles.
	 */
	private final static Vector3 offsetUp = new Vector3(0f, 0f, 1.5f);
	private final static Vector3 offsetDown = new Vector3(0f, -1f, 1.5f);
	private final static float fieldOfView = MathUtil.toRadians(60.0f);
	private final static float behindYaw = MathUtil.toRadians(180.0f);
	private final static float countdownEndYaw = MathUtil.toRadians(180.0f);
	private final static float basePitch = MathUtil.toRadians(25.0f);
	private final static float tiltFactor = -MathUtil.toRadians(5.0f);
	private final static float cameraTiltLimit = MathUtil.toRadians(20.0f);
	private final static float countdownStartYaw = MathUtil.toRadians(170.0f);
	private final static float countdownPitch = basePitch;
	private final static float finishYaw = MathUtil.toRadians(120.0f);
	private final static float finishPitch = MathUtil.toRadians(25.0f);
	/**
	 * Lateral offsets from the centre line; createCar gives each traffic car one of these at
	 * random.
	 */
	private final static float[] trafficLanes = {
			3f, 1f, -1f, -3f
	};
	/**
	 * Two ints per traffic kind: the CarModel index, then the shapeTable row. Kind 0 uses model 9
	 * with shape row 0, and kind 1 uses model 11 with shape row 2.
	 */
	private final static int[] trafficKinds = {
			9, 0, 11, 2
	};
	/**
	 * Collision shape rows passed to Hit.setShapes, each three groups of four floats; createCar
	 * picks a row through trafficKinds.
	 */
	public final static float[][] shapeTable = {
			{
					-0.6999999f, 0f, 0.45f, 0.8f,
					1.3000002f, 0f, 0.45f, 0.8f,
					0.3f, 0f, 0.45f, 0.8f
			},
			{
					-1.8999999f, 0f, 1.1f, 1.1f,
					2.7000003f, 0f, 1.1f, 1.1f,
					0.4f, 0f, 1.1f, 1.1f
			},
			{
					-1.06f, 0f, 0.5f, 0.8f,
					1.3399999f, 0f, 0.5f, 0.8f,
					0.14f, 0f, 0.5f, 0.8f
			}
	};
	/**
	 * Level tables from readLevelData: tileIndices holds fill colours chosen per level through
	 * levelTileSet, and levelFlags selects the layout table, where zero picks
	 * MascotData.partTable.
	 */
	public static int[] tileIndices;
	public static byte[] levelTileSet;
	public static int[] objectData;
	public static byte[] levelFlags;
	/**
	 * Raw byte count of each packed group; four bytes make one track point, so distanceToIndex
	 * divides these by 4.
	 */
	private static short[] pieceLengths;
	private static byte[][] segmentTurns;
	private static byte[][] segmentSlopes;
	private static byte[] segmentSides;
	/**
	 * Per section, two bytes per point of width values (sectionX) and of height values (sectionY),
	 * copied into the point tables by copyTrackSegment.
	 */
	private static byte[][] sectionX;
	private static byte[][] sectionY;
	/**
	 * Track points per level: the sum of the lengths of its segments' slope groups.
	 */
	private static int[] levelLengths;
	private static byte[][] levelSegments;
	public static int currentLevel;
	public static int trackSegmentCount;
	/**
	 * Per-point track data filled by loadLevel, with room for 1748 points: the position, a side
	 * vector quantised to bytes, and layout bytes (2 side entries, 4 width and 4 height entries
	 * per point).
	 */
	public static float[] pointX;
	public static float[] pointY;
	public static float[] pointZ;
	public static byte[] sideX;
	public static byte[] sideY;
	public static byte[] sideZ;
	public static byte[] pointSides;
	public static byte[] pointSideWidths;
	public static byte[] pointSideHeights;
	/**
	 * Placed objects in track order, at most 230: type (-1 means never drawn or hit), flag bits,
	 * lateral offset, point index and the live sprite while spawned.
	 */
	private static byte[] objectTypes;
	/**
	 * Flag bits: 1 keeps the object out of checkPlayerHits, 2 fires it when the player passes its
	 * point instead of on sprite overlap, 4 marks it consumed until reset, and 8 lifts its sprite
	 * 1.8 units.
	 */
	private static byte[] objectFlags;
	private static short[] objectOffsets;
	private static short[] objectPositions;
	private static Hit[] objectSprites;
	/**
	 * Layout rows, one per object type, each layoutData.length/25 ints long; read by createSprite
	 * and createAppearance, and swapped per level by loadLevel.
	 */
	private static int[] layoutData = MascotData.partTable;
	// Track positions are 16.16 fixed point: the upper half is the point index.
	public int cameraPos;
	private Hit roadSprite;
	private MascotRenderer roadRenderer;
	private int colour;
	private Player2 player;
	public static int[] statScales = new int[2];
	/**
	 * Five ints per opponent slot from readRaceSettings: a start offset in points, a value passed
	 * first to setSpeeds, then three speed scales.
	 */
	private static int[] opponentData = new int[15];
	private static ChaseActor[] opponents = new ChaseActor[3];
	public static Renderable[] numberLabels = new Renderable[4];
	/**
	 * Window over the sorted object arrays: objects visibleStart through
	 * visibleStart+visibleCount-1 are the ones near the drawn range.
	 */
	public int visibleStart;
	public int visibleCount;
	/**
	 * Appearance cache indexed by object type; types 21 and up never get an appearance here, so
	 * they stay without sprites.
	 */
	private static Renderable[] appearanceCache = new Renderable[26];
	/**
	 * Player2.collectCount at the moment the last type-24 object fired; type 25 compares against
	 * it.
	 */
	private int sectionStartPickups;
	private int nextCarId;
	private int trafficSpeed;
	private int spawnIntervalBase;
	/**
	 * Minimum gap, in track points, between a new traffic car and the nearest live one.
	 */
	private int minSpacing;
	private static Renderable[] trafficAppearances = new Renderable[3];
	/**
	 * Live traffic cars occupy the first activeCount entries, at most 6.
	 */
	private static Object[] activeCars = new Object[6];
	private static int activeCount;
	private int nextSpawnTick;
	/**
	 * 0 playing, 1 countdown, 2 finish after endRace, 3 finish after the finish line; see update.
	 */
	private int state;
	private int stateStartTime;
	private int finishTime;
	private float finishStartYaw;
	private Hit timerSprite;
	/**
	 * checkpointX is the finish object's fixed-point position; checkpointEnd lies five points
	 * later, and updatePlaying ends the race once cameraPos passes it.
	 */
	private int checkpointX;
	private int checkpointEnd;
	private float cameraYaw = behindYaw;
	private float cameraPitch = MathUtil.toRadians(25.0f);
	private float cameraDistance;
	public static boolean slowMotion;
	/**
	 * Free lists for recycled sprites and traffic actors; both start with 16 slots.
	 */
	private static Hit[] spritePool = new Hit[0x10];
	private static int spritePoolSize;
	private static Actor[] carPool = new Actor[0x10];
	private static int carPoolSize;

	public RacingTrack() {
		// No level index is -1, so the first loadLevel call always reads its file.
		currentLevel = -1;
	}

	/**
	 * Reads the shared tables in stream order: turn groups, slope groups, layout sections,
	 * per-level segment lists, then colour, tile, flag and object tables, with a skipped short
	 * before most blocks. The slope pass reuses readPackedBytes with the same indices, so wherever
	 * both passes wrote, pieceLengths ends up holding the slope groups' byte counts. It must run
	 * before loadLevel, which needs these tables and the arrays made by allocateArrays.
	 */
	public static final void readLevelData(DataInputStream input) throws Exception {
		input.readShort();
		final short groupCount = input.readShort();
		segmentTurns = new byte[groupCount][];
		pieceLengths = new short[groupCount];
		for (int i = 0; i < groupCount; i++) {
			segmentTurns[i] = readPackedBytes(input, i, 3);
		}
		input.readShort();
		final short pointGroupCount = input.readShort();
		segmentSlopes = new byte[pointGroupCount][];
		for (int i = 0; i < pointGroupCount; i++) {
			segmentSlopes[i] = readPackedBytes(input, i, 8);
		}
		input.readShort();
		final short sectionCount = input.readShort();
		segmentSides = new byte[sectionCount];
		sectionX = new byte[sectionCount][];
		sectionY = new byte[sectionCount][];
		for (int i = 0; i < sectionCount; i++) {
			final short sectionLength = input.readShort();
			final byte side = input.readByte();
			final byte[] xs = new byte[2 * sectionLength];
			final byte[] ys = new byte[2 * sectionLength];
			input.readFully(xs);
			input.readFully(ys);
			segmentSides[i] = (byte) side;
			sectionX[i] = xs;
			sectionY[i] = ys;
		}
		input.readShort();
		// The level count comes from GameCanvas, not from the stream, so the file has to hold
		// exactly that many segment lists.
		final int levelCount = GameCanvas.levelCount;
		levelLengths = new int[levelCount];
		levelSegments = new byte[levelCount][];
		for (int level = 0; level < levelCount; level++) {
			final short entryCount = input.readShort();
			levelSegments[level] = new byte[entryCount];
			input.readFully(levelSegments[level]);
			int total = 0;
			final byte[] segs = levelSegments[level];
			// A level's point count is the total number of packed slope values across its
			// segments.
			for (int k = 0; k < segs.length; k++) {
				final byte segmentIndex = segs[k];
				total += segmentSlopes[segmentIndex].length;
			}
			levelLengths[level] = total;
		}
		tileIndices = new int[input.readShort()];
		for (int i = 0; i < tileIndices.length; i++) {
			tileIndices[i] = input.readInt();
		}
		levelTileSet = new byte[input.readShort()];
		input.readFully(levelTileSet);
		levelFlags = new byte[input.readShort()];
		input.readFully(levelFlags);
		// The stream's flag values are discarded: every entry is zeroed after reading.
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = 0;
		}
		objectData = new int[input.readShort()];
		for (int i = 0; i < objectData.length; i++) {
			objectData[i] = input.readInt();
		}
		allocateArrays();
		Stage.instance.init(null, null);
	}

	/**
	 * Fixed capacities: 1748 track points and 230 objects per level. The side table has two
	 * entries per point and the width and height tables four.
	 */
	private static void allocateArrays() {
		pointX = new float[1748];
		pointY = new float[1748];
		pointZ = new float[1748];
		sideX = new byte[1748];
		sideY = new byte[1748];
		sideZ = new byte[1748];
		pointSides = new byte[3496];
		pointSideWidths = new byte[6992];
		pointSideHeights = new byte[6992];
		objectTypes = new byte[230];
		objectFlags = new byte[230];
		objectOffsets = new short[230];
		objectPositions = new short[230];
		objectSprites = new Hit[230];
	}

	// Each packed value is the sum of four input bytes, clamped to +/- limit.
	private static byte[] readPackedBytes(DataInputStream input, int index, int limit) throws Exception {
		int sum = 0;
		// For example, a byteCount of 10 gives two packed values from eight bytes and skips the
		// last two. With limit 3, the bytes 2, 1, 1, 0 sum to 4 and are stored as 3.
		final int byteCount = input.readShort();
		// Recorded so that distanceToIndex can turn stream distances into point indices.
		pieceLengths[index] = (short) byteCount;
		final byte[] packed = new byte[byteCount / 4];
		for (int g = 0; g < packed.length; g++) {
			sum = 0;
			for (int k = 0; k < 4; k++) {
				sum += input.readByte();
			}
			packed[g] = (byte) MathUtil.clampInt(sum, -limit, limit);
		}
		input.skipBytes(byteCount % 4);
		return packed;
	}

	/**
	 * Reads /l<index> once per index. Track points come first, because object placement needs
	 * distanceToIndex and layout copying needs trackSegmentCount; objects, roadside layout and
	 * race settings follow. currentLevel is set before reading and any exception is swallowed, so
	 * a failed read still counts as loaded and a repeat call returns at once. Repaint requests
	 * between the steps let the screen refresh during the load.
	 */
	public final void loadLevel(int levelIndex) {
		DataInputStream input = null;
		if (currentLevel == levelIndex) {
			return;
		}
		currentLevel = levelIndex;
		final String path = new StringBuffer().append("/l").append(levelIndex).toString();
		try {
			final InputStream stream = getClass().getResourceAsStream(path);
			input = new DataInputStream(stream);
			readTrackPoints(input);
			GameCanvas.requestRepaint();
			readObjectTypes(input);
			GameCanvas.requestRepaint();
			readLayoutSections(input);
			readRaceSettings(input);
			GameCanvas.requestRepaint();
		}
		catch (Exception ex) {
		}
		// Layout table and background colour are chosen after the stream is read, whether or not
		// it succeeded.
		if (levelFlags[levelIndex] == 0) {
			layoutData = MascotData.partTable;
		}
		else {
			layoutData = MascotData.partIndex;
		}
		final byte levelTile = levelTileSet[currentLevel];
		colour = tileIndices[levelTile];
		if (input != null) {
			try {
				input.close();
			}
			catch (Exception _ex) {
			}
		}
	}

	/**
	 * Converts a distance in stream bytes to a point index by walking the level's segments: each
	 * whole piece adds pieceLength/4 points, and the remainder inside the stopping piece adds
	 * remainder/4. With pieces of 40 and 20, a distance of 50 passes the first (index 10, walked
	 * 40) and stops in the second, giving 10 + 10/4 = 12.
	 */
	private int distanceToIndex(int distance) throws Exception {
		int index = 0;
		int walked = 0;
		byte[] segments;
		final int length = (segments = levelSegments[currentLevel]).length;
		for (int s = 0; s < length; s++) {
			final byte segment = segments[s];
			final short pieceLength = pieceLengths[segment];
			if (distance < walked + pieceLength) {
				break;
			}
			walked += pieceLength;
			index += pieceLength / 4;
		}
		return index + (distance - walked) / 4;
	}

	/**
	 * Integrates the level's packed turns and slopes into world points two units apart. Each point
	 * stores its position and side vector before the step, so point 0 is the origin with side
	 * (-1,0,0). The heading follows the accumulated yaw through a 0.1 lerp and the pitch eases
	 * toward atan2(0.1*slope, 2), so bends and hills change gradually over several points rather
	 * than at once.
	 */
	private void readTrackPoints(DataInputStream input) throws Exception {
		// Skips a header whose length is given by the leading short.
		input.skipBytes(input.readShort());
		trackSegmentCount = levelLengths[currentLevel];
		byte[] segs;
		final int length = (segs = levelSegments[currentLevel]).length;
		final Vector3 point = tempPoint;
		final Vector3 unitZ = Vector3.UNIT_Z;
		final Vector3 vector = tempVector;
		final Vector3 up = upVector;
		point.set(0f, 0f, 0f);
		vector.set(-1f, 0f, 0f);
		up.set(0f, 1f, 0f);
		int index = 0;
		final float angle = MathUtil.toRadians(90f);
		float yaw = 0f;
		float roll = 0f;
		float pitch = 0f;
		// Walk the track in steps of 2 units, smoothing the turn and slope per point.
		for (int segIdx = 0; segIdx < length; segIdx++) {
			final byte segment = segs[segIdx];
			final int pointCount = segmentSlopes[segment].length;
			// Turns and slopes are both indexed up to the slope group's length; turn values are
			// negated and each unit is one degree.
			for (int p = 0; p < pointCount; p++) {
				final int offsetA = -segmentTurns[segment][p];
				final int offsetB = -segmentSlopes[segment][p];
				pointX[index] = point.x;
				pointY[index] = point.y;
				pointZ[index] = point.z;
				storeSideVector(index, vector);
				yaw += offsetA * MathUtil.toRadians(1.0f);
				roll = MathUtil.lerp(roll, yaw, 0.1f);
				pitch = MathUtil.lerp(pitch, FastMath.approxAtan2(0.1f * offsetB, 2.0f), 0.1f);
				MathUtil.fromAngles(up, angle + roll, pitch);
				// The side vector stays horizontal (Z crossed with the travel direction,
				// normalised) and is quantised by storeSideVector on the next point.
				vector.cross(unitZ, up);
				vector.normalize();
				point.scaleAdd(up, 2.0f, point);
				index++;
			}
		}
	}

	/**
	 * Fills the per-point layout tables in two passes along the track. The first list writes side
	 * slot 0 and width/height slots 0-1; the second writes side slot 1 and slots 2-3. Each entry
	 * names a section and a repeat count, and the section is copied that many times back to back,
	 * stopping early once copyTrackSegment reports the track full.
	 */
	private void readLayoutSections(DataInputStream input) throws Exception {
		input.readShort();
		int offset = 0;
		final short sectionCount = input.readShort();
		for (int s = 0; s < sectionCount; s++) {
			final byte side = input.readByte();
			// The repeat count is read unsigned, so it ranges from 0 to 255.
			final int count = input.readByte() & 0xFF;
			int k = 0;
			int added;
			for (; k < count && (added = copyTrackSegment(side, pointSides, pointSideWidths, pointSideHeights, offset, 0)) != 0; offset += added, k++) {
			}
		}
		int secondOffset = 0;
		final short secondCount = input.readShort();
		for (int s = 0; s < secondCount; s++) {
			final byte side = input.readByte();
			final int count = input.readByte() & 0xFF;
			int k = 0;
			int added;
			for (; k < count && (added = copyTrackSegment(side, pointSides, pointSideWidths, pointSideHeights, secondOffset, 2)) != 0; secondOffset += added, k++) {
			}
		}
	}

	/**
	 * Reads traffic and opponent settings. Stream distances are in bytes, so they are divided by 4
	 * to get track points; a raw 40 becomes 10.
	 */
	private void readRaceSettings(DataInputStream input) throws Exception {
		trafficSpeed = input.readShort();
		spawnIntervalBase = input.readShort();
		minSpacing = input.readShort() / 4;
		input.readUnsignedShort();
		statScales[0] = input.readUnsignedByte();
		statScales[1] = input.readUnsignedByte();
		for (int slot = 0; slot < 3; slot++) {
			input.readShort();
			final int valueA = input.readUnsignedShort();
			final int valueB = input.readUnsignedShort();
			input.readUnsignedShort();
			final int scaleA = input.readUnsignedByte();
			final int scaleB = input.readUnsignedByte();
			final int scaleC = input.readUnsignedByte();
			opponentData[5 * slot + 0] = valueA / 4;
			opponentData[5 * slot + 1] = valueB / 4;
			opponentData[5 * slot + 2] = scaleA;
			opponentData[5 * slot + 3] = scaleB;
			opponentData[5 * slot + 4] = scaleC;
		}
	}

	/**
	 * Copies one section's per-point bytes starting at point start, clamped to the end of the
	 * track, and returns how many points were written, which is 0 once start reaches
	 * trackSegmentCount. mode 0 or 2 selects which half of each point's entries is written: with
	 * start 10 and mode 2, side bytes go to 21, 23 and so on, and width/height pairs go to 42-43,
	 * 46-47 and so on.
	 */
	private int copyTrackSegment(int section, byte[] outA, byte[] outB, byte[] outC, int start, int mode) {
		final int segmentLimit = trackSegmentCount;
		int count = sectionX[section].length / 2;
		if (start + count > segmentLimit) {
			count = segmentLimit - start;
		}
		final int sideBase = 2 * start + mode / 2;
		final int flagBase = mode + 4 * start;
		final byte side = segmentSides[section];
		for (int k = 0; k < count; k++) {
			outA[sideBase + 2 * k] = side;
			final byte sx0 = sectionX[section][2 * k + 0];
			final byte sx1 = sectionX[section][2 * k + 1];
			final byte sy0 = sectionY[section][2 * k + 0];
			final byte sy1 = sectionY[section][2 * k + 1];
			outB[flagBase + 4 * k + 0] = sx0;
			outB[flagBase + 4 * k + 1] = sx1;
			outC[flagBase + 4 * k + 0] = sy0;
			outC[flagBase + 4 * k + 1] = sy1;
		}
		return count;
	}

	/**
	 * Maps an unsigned width byte to 0..20 units: 255 gives 20, and 51 gives 4.
	 */
	private static float decodeByteScale(int raw) {
		return (raw & 0xFF) / 255.0f * 20.0f;
	}

	/**
	 * Maps a signed height byte to roughly -8..8 units: 127 gives 8, and -64 gives about -4.03.
	 */
	private static float decodeSignedScale(int raw) {
		return raw / 127.0f * 8.0f;
	}

	/**
	 * Loads the level's object list, converting each stream distance to a point index and each
	 * lateral byte to an offset of -2 per unit. The switch assigns flag bits by type and hides
	 * some types by setting type -1. Type 23 becomes a raised type-2 pickup, and type 10 also sets
	 * the finish checkpoint. Coins are counted after the switch, so type 23 counts.
	 * updateVisibleObjects relies on the stream listing objects in ascending position.
	 */
	private void readObjectTypes(DataInputStream input) throws Exception {
		final boolean randomize = input.readBoolean();
		input.readShort();
		final short count = input.readShort();
		Player2.coinsOnTrack = 0;
		for (int i = 0; i < count; i++) {
			final short distance = input.readShort();
			int type = input.readByte();
			final int offsetValue = -2 * input.readByte();
			int flags = 0;
			final int position = distanceToIndex(distance);
			switch (type) {
			case 6:
				flags = 1;
				if (offsetValue < 0) {
					type = -1;
				}
				break;
			case 7:
			case 8:
			case 9:
				flags = 1;
				break;
			case 10:
				flags = 2;
				checkpointX = position << 16;
				// 327680 is 5 << 16, five points past the finish object.
				checkpointEnd = checkpointX + 327680;
				break;
			case 11:
				flags = 1;
				type = -1;
				break;
			case 12:
			case 13:
			case 14:
				flags = 1;
				if (randomize) {
					type = 12 + MathUtil.random(8) % 3;
				}
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				flags = 1;
				type = -1;
				break;
			case 21:
			case 22:
				flags = 2;
				break;
			case 23:
				type = 2;
				flags = 8;
			}
			if (type == 2) {
				Player2.coinsOnTrack++;
			}
			objectTypes[i] = (byte) type;
			objectOffsets[i] = (short) offsetValue;
			objectPositions[i] = (short) position;
			objectFlags[i] = (byte) flags;
		}
	}

	/**
	 * Builds the sprite for one object; hidden types and types without an appearance get none. The
	 * position is the track point plus the side vector scaled by 4.4*offset/148, plus the layout
	 * offset that createSprite stored in the sprite's position. An offset of 74, for example,
	 * moves 2.2 units along the side vector. Sprites that neither billboard nor spin are aligned
	 * with the track frame at that point.
	 */
	private void spawnObject(int index) {
		byte type;
		if ((type = objectTypes[index]) == -1) {
			return;
		}
		Renderable appearance;
		if ((appearance = getAppearance(type)) == null) {
			return;
		}
		final Hit sprite;
		(sprite = createSprite(type)).renderable = appearance;
		final byte flags = objectFlags[index];
		final short position = objectPositions[index];
		final float scale = 4.4f * objectOffsets[index] / 148.0f;
		final Vector3 point = tempPoint;
		getSideVector(position, point);
		final Vector3 offset = sprite.position;
		final float px = pointX[position] + scale * point.x + offset.x;
		final float py = pointY[position] + scale * point.y + offset.y;
		float pz = pointZ[position] + scale * point.z + offset.z;
		if ((flags & 8) != 0) {
			pz += 1.8f;
		}
		sprite.setPosition(px, py, pz);
		if (sprite.billboardMode == 0 && sprite.spinMode == 0) {
			final Matrix42 pose = matrix;
			getTrackFrame(pose, position);
			sprite.setOrientation(pose);
		}
		objectSprites[index] = sprite;
		Scene.instance.addSprite(sprite);
	}

	/**
	 * Takes an object's sprite out of the scene and clears its slot. A sprite with effectState set
	 * belongs to a running DebrisEffect and goes back to the pool through onObjectExpired instead,
	 * so it is not pooled twice.
	 */
	private void releaseObject(int index) {
		Hit sprite;
		if ((sprite = objectSprites[index]) == null) {
			return;
		}
		if (sprite.inScene) {
			Scene.instance.removeSprite(sprite);
		}
		if (sprite.effectState == 0) {
			recycleSprite(sprite);
		}
		objectSprites[index] = null;
	}

	/**
	 * Returns the cached appearance for a type and builds it on first use for types 0 to 20. Other
	 * types get null, which is stored, but a null entry fails the cache test and is looked up
	 * again on each call.
	 */
	private Renderable getAppearance(int type) {
		if (appearanceCache[type] != null) {
			return appearanceCache[type];
		}
		Renderable appearance = null;
		if (type >= 0 && type < 21) {
			appearance = createAppearance(type);
		}
		appearanceCache[type] = appearance;
		return appearance;
	}

	/**
	 * Reads one layout row: entry 5 is the billboard mode, 6 the spin mode, 10 a depth stored as z
	 * in thousandths in the sprite's position, and 11 an object-shape index, or -1 for none.
	 * Entries 0-4 and 7-9 belong to createAppearance.
	 */
	private Hit createSprite(int type) {
		int idx = (layoutData.length / 25) * type;
		idx++;
		idx++;
		idx++;
		idx++;
		idx++;
		final int spriteX = layoutData[idx++];
		final int spriteY = layoutData[idx++];
		idx++;
		idx++;
		idx++;
		final int depth = layoutData[idx++];
		final int textureId = layoutData[idx];
		final Hit sprite;
		(sprite = obtainSprite()).setMode(1);
		if (textureId != -1) {
			sprite.setShapes(MascotData.objectShapes[textureId]);
		}
		sprite.setBillboardMode(spriteX);
		sprite.setSpinMode(spriteY);
		sprite.setPosition(0.0f, 0.0f, depth * 0.001f);
		return sprite;
	}

	/**
	 * Builds a textured quad from layout entries 0-4 (texture and bounds), 7 (pose type) and 8-9
	 * (scale in thousandths, so 1000 means 1.0). Pose types 1 and 2 turn the quad by loading
	 * permuted unit axes into the shared matrix.
	 */
	private Renderable createAppearance(int type) {
		int idx = (layoutData.length / 25) * type;
		final int textureIndex = layoutData[idx++];
		final int bx = layoutData[idx++];
		final int by = layoutData[idx++];
		final int bw = layoutData[idx++];
		final int bh = layoutData[idx++];
		idx++;
		idx++;
		final int poseType = layoutData[idx++];
		final int scaleX = layoutData[idx++];
		final int scaleY = layoutData[idx];
		final QuadSprite quad;
		(quad = new QuadSprite()).textureIndex = textureIndex;
		quad.setBounds(bx, by, bw, bh);
		final Matrix42 pose = matrix;
		switch (poseType) {
		case 0:
			pose.setIdentity();
			break;
		case 1:
			pose.setAxes(Vector3.UNIT_X, Vector3.UNIT_Z, Vector3.NEG_Y);
			break;
		case 2:
			pose.setAxes(Vector3.NEG_Y, Vector3.UNIT_Z, Vector3.NEG_X);
		}
		quad.setPose(pose);
		quad.setScale(scaleX * 0.001f, scaleY * 0.001f);
		return quad;
	}

	/**
	 * Slides the object window to points from through from+width-1. Objects at the front that fell
	 * behind from are released first. Objects past the window's end are then added while their
	 * point is at most the new end, but only those at or after from are spawned. With from 100 and
	 * width 24, an object at point 99 is released and one at 123 is spawned.
	 */
	private void updateVisibleObjects(int from, int width) {
		final int start = visibleStart;
		final int count = visibleCount;
		int released = 0;
		short position;
		for (int k = 0; k < count && (position = objectPositions[start + k]) < from; k++) {
			releaseObject(start + k);
			released++;
		}
		final int newStart = start + released;
		int remaining = count - released;
		final int length = objectTypes.length;
		final int to = from + width - 1;
		short next;
		for (int k = newStart + remaining; k < length && (next = objectPositions[k]) <= to; k++) {
			remaining++;
			if (next >= from) {
				spawnObject(k);
			}
		}
		visibleStart = newStart;
		visibleCount = remaining;
	}

	/**
	 * Attempts a traffic spawn at most once per interval drawn by randomRange from
	 * spawnIntervalBase to spawnIntervalBase+1000, and the interval restarts even when the attempt
	 * is dropped. The new car goes 21 points (1376256 = 21 << 16) ahead of cameraPos, which is 17
	 * points ahead of the player. The attempt is skipped when six cars are live or another car
	 * lies within minSpacing points of that spot.
	 */
	private void trySpawnCar() {
		int now;
		if ((now = GameLoop.gameTime) < nextSpawnTick) {
			return;
		}
		nextSpawnTick = now + MathUtil.randomRange(spawnIntervalBase, spawnIntervalBase + 1000);
		if (activeCount >= 6) {
			return;
		}
		final int probe = cameraPos + 1376256;
		Actor nearest;
		if ((nearest = findNearestCar(probe)) != null && Math.abs(nearest.position - probe) >> 16 < minSpacing) {
			return;
		}
		final Actor car;
		(car = createCar(MathUtil.random(8) % 2, probe)).id = ++nextCarId;
		activeCars = MathUtil.append(activeCars, activeCount++, car);
	}

	/**
	 * Returns the live car closest to position, ignoring cars 1000 or more points away (0x3E80000
	 * is 1000 << 16); returns null if none qualify.
	 */
	private Actor findNearestCar(int position) {
		int bestDist = 0x3E80000;
		Actor nearest = null;
		for (int k = 0; k < activeCount; k++) {
			final Actor car;
			final int abs;
			if ((abs = Math.abs((car = (Actor) activeCars[k]).position - position)) < bestDist) {
				bestDist = abs;
				nearest = car;
			}
		}
		return nearest;
	}

	/**
	 * Sends both the car and its sprite back to the pools, so the caller must not keep using
	 * either object.
	 */
	public final void removeCar(Actor car) {
		recycleSprite(car.sprite);
		recycleCar(car);
		activeCars = MathUtil.remove(activeCars, activeCount--, car);
	}

	/**
	 * Builds a traffic car of kind 0 or 1 from a pooled sprite and actor: the shape row comes from
	 * trafficKinds, the lane from trafficLanes at random, and the skin is kind*4 plus a random
	 * colour 0-3. Speed is trafficSpeed times 0.27, the same factor used for opponent speeds.
	 */
	private Actor createCar(int kind, int position) {
		int idx = (trafficKinds.length / 2) * kind;
		idx++;
		final int shapeIndex = trafficKinds[idx];
		final int wobble = MathUtil.random(8) % trafficLanes.length;
		final float wobbleValue = trafficLanes[wobble];
		final int tile = kind * 4 + MathUtil.random(8) % 4;
		final Renderable appearance = getCarAppearance(kind);
		final Hit sprite;
		(sprite = obtainSprite()).setMode(1);
		sprite.renderable = appearance;
		sprite.setShapes(shapeTable[shapeIndex]);
		sprite.skin = tile;
		final Actor car;
		(car = obtainCar()).track = this;
		car.sprite = sprite;
		car.laneOffset = wobbleValue;
		car.setSpeed(trafficSpeed * 0.27f);
		car.startPos = position;
		final Scene scene;
		(scene = Scene.instance).addSprite(sprite);
		scene.addEntity(car);
		return car;
	}

	/**
	 * One CarModel per kind is built once and shared by every car of that kind.
	 */
	private Renderable getCarAppearance(int kind) {
		if (trafficAppearances[kind] != null) {
			return trafficAppearances[kind];
		}
		final Renderable appearance = createCarShape(kind);
		trafficAppearances[kind] = appearance;
		return appearance;
	}

	private Renderable createCarShape(int kind) {
		final int idx = (trafficKinds.length / 2) * kind;
		final int shapeType = trafficKinds[idx];
		final CarModel shape;
		(shape = new CarModel()).modelIndex = shapeType;
		return shape;
	}

	/**
	 * Tests the player against traffic and opponents within two points (0x20000) of its position,
	 * then tests each visible opponent against the opponents after it in array order. Only actors
	 * inside that range reach the sprite intersection test, and every hit reuses the shared
	 * contact event.
	 */
	private void checkCollisions() {
		int yMax = player.trackPos + 0x20000;
		int yMin = player.trackPos - 0x20000;
		int k = 0;
		Actor car;
		int carX;
		for (; k < activeCount; k++) {
			if ((carX = (car = (Actor) activeCars[k]).position) > yMin && carX < yMax) {
				final Hit b2 = car.sprite;
				if (MathUtil.intersects(player.sprite, b2, contact)) {
					player.onCarCollision(car, contact);
				}
			}
		}
		for (k = 0; k < 3; k++) {
			if ((carX = (car = opponents[k]).position) > yMin && carX < yMax) {
				final Hit b2 = car.sprite;
				if (MathUtil.intersects(player.sprite, b2, contact)) {
					player.onCarCollision(car, contact);
				}
			}
		}
		// Opponents colliding with each other: the one behind gets the event.
		for (k = 0; k < 2; k++) {
			final ChaseActor lead;
			Hit leadSprite;
			if ((leadSprite = (lead = opponents[k]).sprite).visible) {
				final int upper = lead.position + 0x20000;
				final int lower = lead.position - 0x20000;
				int m = k + 1;
				while (m < 3) {
					final ChaseActor other;
					final int otherX;
					if ((otherX = (other = opponents[m]).position) > lower && otherX < upper) {
						if (MathUtil.intersects(leadSprite, other.sprite, contact)) {
							if (lead.position > other.position) {
								other.onEvent(contact);
							}
							else {
								lead.onEvent(contact);
							}
						}
					}
					m++;
				}
			}
		}
	}

	/**
	 * Checks windowed objects within two points of the player that are not hidden, excluded (bit
	 * 1) or consumed (bit 4). Objects with a sprite and no pass bit need a sprite overlap.
	 * Pass-bit or spriteless objects fire as soon as the player's position is beyond theirs;
	 * finish, boost and section markers trigger this way.
	 */
	private void checkPlayerHits(int from, int width) {
		int yRef;
		int yMax = (yRef = player.trackPos) + 0x20000;
		int yMin = yRef - 0x20000;
		int start = visibleStart;
		int count = visibleCount;
		int k = 0;
		while (k < count) {
			int index = start + k;
			byte type = objectTypes[index];
			byte flags = objectFlags[index];
			int pos;
			if (type != -1 && (flags & 5) == 0 && (pos = objectPositions[index] << 16) > yMin && pos < yMax) {
				Hit sprite = objectSprites[index];
				if ((flags & 2) == 0 && sprite != null) {
					if (MathUtil.intersects(player.sprite, sprite, contact)) {
						handleObjectHit(index);
					}
				}
				else if (yRef > pos) {
					handleObjectHit(index);
				}
			}
			k++;
		}
	}

	/**
	 * Applies an object's effect and sets bit 4 so it cannot fire again before reset. Types 0-2
	 * are collected and 3-5 are obstacles, and both hand their sprite to a debris effect. Type 10
	 * finishes the race, 21-22 boost, 24 starts a counted section and 25 closes it.
	 */
	private void handleObjectHit(int index) {
		byte type;
		switch (type = objectTypes[index]) {
		case 0:
		case 1:
		case 2:
			objectFlags[index] |= 4;
			player.collect(type);
			spawnDebris(index, offsetUp);
			GMIDlet.playSound(7);
			return;
		case 3:
		case 4:
		case 5:
			objectFlags[index] |= 4;
			player.hitObstacle(type);
			spawnDebris(index, offsetDown);
			GMIDlet.playSound(8);
			GMIDlet.vibrate(100);
			return;
		case 10:
			player.finish();
			objectFlags[index] |= 4;
			startFinish(0);
			break;
		case 21:
		case 22:
			objectFlags[index] |= 4;
			player.hitBoost();
			GMIDlet.playSound(7);
			return;
		case 24:
			objectFlags[index] |= 4;
			sectionStartPickups = Player2.collectCount;
			return;
		case 25: {
			objectFlags[index] |= 4;
			// The offset was stored as -2 times the stream byte, so this recovers that byte: a
			// byte of 5 awards the bonus only when exactly 5 pickups were collected since the
			// type-24 marker.
			final int threshold = -objectOffsets[index] / 2;
			if (Player2.collectCount - sectionStartPickups == threshold) {
				player.addScore(2);
				Player2.perfectRuns++;
				return;
			}
			break;
		}
		}
	}

	/**
	 * Hands the object's sprite to a DebrisEffect. Setting effectState to 1 stops releaseObject
	 * from pooling the sprite while the effect runs, and onObjectExpired pools it afterwards. The
	 * launch point is derived from the player's transform and the given offset.
	 */
	private void spawnDebris(int index, Vector3 offset) {
		final Hit sprite;
		(sprite = objectSprites[index]).effectState = 1;
		final Vector3 point = tempPoint;
		final Matrix4 transform;
		(transform = player.sprite.transform).getZAxis(point);
		point.transformBy(transform, offset);
		final DebrisEffect expiry;
		(expiry = new DebrisEffect(this)).sprite = sprite;
		expiry.launch(point);
		Scene.instance.addEntity(expiry);
	}

	public final void onObjectExpired(DebrisEffect expiry) {
		recycleSprite(expiry.sprite);
	}

	/**
	 * Returns the first sprite strictly between from and to, checking in order the player (mask
	 * bit 1), live traffic (bit 2), then windowed objects of types 0-5 (bit 4); returns null if
	 * none match.
	 */
	public final Hit raycast(int from, int to, int mask) {
		if ((mask & 1) != 0 && player.trackPos > from && player.trackPos < to) {
			return player.sprite;
		}
		if ((mask & 2) != 0) {
			for (int k = 0; k < activeCount; k++) {
				final Actor car;
				final int carX;
				if ((carX = (car = (Actor) activeCars[k]).position) > from && carX < to) {
					return car.sprite;
				}
			}
		}
		if ((mask & 4) != 0) {
			final int start = visibleStart;
			final int count = visibleCount;
			for (int k = 0; k < count; k++) {
				int index;
				int type;
				int pos;
				if ((type = objectTypes[index = start + k]) >= 0 && type <= 5 && (pos = objectPositions[index] << 16) > from && pos < to) {
					return objectSprites[index];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first opponent, in array order, whose position is below the given one; it copies
	 * that opponent's sprite position into out and its lane offset into out1.x. A result of 3
	 * means none. The first match is not necessarily the nearest.
	 */
	public final int findOpponentBehind(int position, Vector3 out, Vector3 out1) {
		for (int k = 0; k < 3; k++) {
			final Actor car;
			if (position > (car = opponents[k]).position) {
				out.set(car.sprite.position);
				out1.x = car.laneOffset;
				return k;
			}
		}
		return 3;
	}

	/**
	 * Same search over live traffic, but returns the car's id; ids start at 1, so 0 means none.
	 */
	public final int findTrafficBehind(int position, Vector3 out, Vector3 out1) {
		for (int k = 0; k < activeCount; k++) {
			final Actor car;
			if (position > (car = (Actor) activeCars[k]).position) {
				out.set(car.sprite.position);
				out1.x = car.laneOffset;
				return car.id;
			}
		}
		return 0;
	}

	/**
	 * Prepares a fresh race on the loaded level. cameraPos (2 << 16) is set before the road frame
	 * and the opponents' start positions read it, and the player is created before startCountdown
	 * places the timer at its position. The road sprite and number labels are built once and
	 * reused; traffic and the object window are emptied and consumed flags cleared.
	 */
	public final void reset() {
		final Scene scene = Scene.instance;
		slowMotion = false;
		for (int i = 0; i < opponents.length; i++) {
			opponents[i] = null;
		}
		cameraPos = 131072;
		if (roadSprite == null) {
			roadSprite = new Hit();
			roadSprite.setMode(1);
		}
		roadRenderer = new MascotRenderer(this);
		roadSprite.renderable = roadRenderer;
		roadRenderer.loadData();
		roadRenderer.setFrame(cameraPos >> 16, 24);
		scene.addSprite(roadSprite);
		if (numberLabels[0] == null) {
			for (int i = 0; i < 4; i++) {
				numberLabels[i] = createAppearance(21 + i);
			}
		}
		for (int i = 0; i < 3; i++) {
			opponents[i] = createAiCar(i);
		}
		player = new Player2(this);
		player.init();
		player.update();
		nextCarId = 0;
		nextSpawnTick = GameLoop.gameTime;
		for (int i = 0; i < activeCount; i++) {
			activeCars[i] = null;
		}
		activeCount = 0;
		visibleStart = 0;
		visibleCount = 0;
		final int length = objectFlags.length;
		for (int i = 0; i < length; i++) {
			objectFlags[i] &= ~4;
			objectSprites[i] = null;
		}
		startCountdown();
		scene.setProjection(fieldOfView, 1.0f, 58.0f);
		updateCamera();
	}

	/**
	 * Builds opponent index with an EffectSprite (models 3*index and 3*index+2), a skin of index*4
	 * plus a colour, and a label sprite showing numberLabels[index]. The opponent starts at
	 * cameraPos plus its opponentData offset in points; the other four values go to setSpeeds,
	 * three of them scaled by 0.27. laneOffset is set to 4 times randomFloat(0.8).
	 */
	private ChaseActor createAiCar(int index) {
		final int slot = index;
		final int meshIndex = index;
		final float speedScale = 4.0f * MathUtil.randomFloat(0.8f);
		int colorIdx = Player2.carColor;
		// Avoid giving an opponent the same colour as the player's car.
		if (slot == Player2.carIndex) {
			colorIdx = (colorIdx + 1) % 4;
		}
		final int texIdx = slot * 4 + colorIdx;
		final int modelBase = 0 + 3 * slot;
		final EffectSprite effect;
		(effect = new EffectSprite()).modelIndex = modelBase + 0;
		effect.glowIndex = modelBase + 2;
		final Hit sprite;
		(sprite = new Hit()).setMode(1);
		sprite.renderable = effect;
		sprite.setShapes(MascotData.carShapes[meshIndex]);
		sprite.skin = texIdx;
		final Renderable appearance = numberLabels[index];
		final Hit wheel;
		(wheel = createSprite(21)).renderable = appearance;
		final ChaseActor car;
		(car = new ChaseActor()).id = index;
		car.track = this;
		car.sprite = sprite;
		car.label = wheel;
		car.laneOffset = speedScale;
		final int hudX = opponentData[5 * index + 0];
		final int hudY = opponentData[5 * index + 1];
		final int speedA = opponentData[5 * index + 2];
		final int speedB = opponentData[5 * index + 3];
		final int speedC = opponentData[5 * index + 4];
		car.startPos = cameraPos + (hudX << 16);
		car.setSpeeds(hudY, 0.27f * speedA, 0.27f * speedB, 0.27f * speedC);
		final Scene scene = Scene.instance;
		scene.addSprite(sprite);
		scene.addSprite(wheel);
		scene.addEntity(car);
		return car;
	}

	/**
	 * Called once per frame and dispatches on state; the finish states pass along the stop code
	 * that GameLoop.stopGame later receives.
	 */
	public final void update() {
		switch (state) {
		case 0:
			updatePlaying();
			break;
		case 1:
			updateStart();
			break;
		case 2:
			updateFinish(1);
			break;
		case 3:
			updateFinish(0);
		}
	}

	/**
	 * Enters the countdown with the camera at 170 degrees yaw and distance 9, and a hidden timer
	 * sprite two units above the player until updateStart gives it a number.
	 */
	private void startCountdown() {
		state = 1;
		stateStartTime = GameLoop.gameTime;
		cameraYaw = countdownStartYaw;
		cameraPitch = countdownPitch;
		cameraDistance = 9f;
		timerSprite = createSprite(21);
		timerSprite.visible = false;
		final Vector3 start = player.position;
		timerSprite.setPosition(start.x, start.y, start.z + 2.0f);
		Scene.instance.addSprite(timerSprite);
	}

	/**
	 * Runs the countdown for 4000 time units. The label index is 3 minus whole thousands elapsed,
	 * capped at 3, so elapsed 0-999 shows label 3 and 3000-3999 shows label 0, and each change
	 * plays sound 15 minus that count. The timer grows from 1 to 2 within each thousand while the
	 * camera yaws from 170 to 180 degrees and closes from 9 to 4 units.
	 */
	private void updateStart() {
		final int trackPos = cameraPos >> 16;
		updateVisibleObjects(trackPos, 24);
		int elapsed;
		if ((elapsed = GameLoop.gameTime - stateStartTime) >= 4000) {
			Scene.instance.removeSprite(timerSprite);
			resetToIdle();
			return;
		}
		final int min = Math.min(3, elapsed / 1000);
		Renderable appearance;
		if ((appearance = numberLabels[3 - min]) != timerSprite.renderable) {
			GMIDlet.playSound(15 - min);
			timerSprite.renderable = appearance;
			timerSprite.visible = true;
		}
		final float pulse = 1.0f + 1.0f * (elapsed % 1000 / 1000.0f);
		timerSprite.setScale(pulse);
		final float t = elapsed / 4000.0f;
		cameraYaw = MathUtil.lerp(countdownStartYaw, countdownEndYaw, t);
		cameraDistance = MathUtil.lerp(9f, 4.0f, t);
		updateRoad();
		updateCamera();
	}

	private void startFinish(int stopCode) {
		state = stopCode == 1 ? 2 : 3;
		finishTime = GameLoop.gameTime;
		finishStartYaw = cameraYaw;
		GameLoop.instance.onRaceEnd(stopCode);
		final int cutoff = player.trackPos - 131072;
		for (int i = 0; i < activeCount; i++) {
			final Actor car;
			final int carX;
			if ((carX = (car = (Actor) activeCars[i]).position) < cutoff) {
				car.despawn();
			}
		}
	}

	/**
	 * Keeps updating the player until it stops while the camera orbits toward 120 degrees, or 2π
	 * minus that (240 degrees) when sideOffset is positive. Pitch and distance lerp from their
	 * current values with a growing t, so they close in faster than a straight ramp. After 6000
	 * units GameLoop.stopGame receives the stop code.
	 */
	private void updateFinish(int stopCode) {
		if (player.speed != 0.0f) {
			player.update();
		}
		int elapsed;
		if ((elapsed = GameLoop.gameTime - finishTime) >= 6000) {
			GameLoop.instance.stopGame(stopCode);
			return;
		}
		final float t = elapsed / 4000.0f;
		final float fromSteer = finishStartYaw;
		float target = finishYaw;
		if (player.sideOffset > 0.0f) {
			target = 6.2831855f - target;
		}
		cameraYaw = MathUtil.lerp(fromSteer, target, t);
		cameraPitch = MathUtil.lerp(cameraPitch, finishPitch, t);
		cameraDistance = MathUtil.lerp(cameraDistance, 5.5f, t);
		updateCamera();
		updateRoad();
		checkCollisions();
	}

	private void resetToIdle() {
		state = 0;
		cameraYaw = MathUtil.toRadians(180f);
		cameraPitch = MathUtil.toRadians(25f);
		cameraDistance = 4.0f;
	}

	/**
	 * Per-frame order: the player moves, the camera follows and sets cameraPos, traffic may spawn,
	 * then the road and the collision tests use the new position before the object window and
	 * object hits update. Passing checkpointEnd ends the race even if the finish object never
	 * fired.
	 */
	private void updatePlaying() {
		if (cameraPos > checkpointEnd) {
			player.finish();
			startFinish(0);
			return;
		}
		player.update();
		followPlayer();
		trySpawnCar();
		updateRoad();
		checkCollisions();
		final int trackPos = cameraPos >> 16;
		updateVisibleObjects(trackPos, 24);
		checkPlayerHits(trackPos, 24);
	}

	private void updateRoad() {
		final int trackPos = cameraPos >> 16;
		roadRenderer.setFrame(trackPos, 24);
	}

	/**
	 * Projects point onto each track segment from from>>16 over (to-from)>>16 segments and returns
	 * the nearest as fixed point. The divisor 4 is the squared length of a 2-unit step, which
	 * turns the dot product into a 0..1 parameter; best segment 10 at 0.5 returns (10 << 16) +
	 * 32768. dirA and dirB are the same vector, so the segment delta overwrites the next point.
	 */
	public final int findClosestPoint(Vector3 point, int from, int to) {
		final Vector3 up = upVector;
		final Vector3 dirA = tempDirection;
		final Vector3 sample = tempVectorE;
		final Vector3 dirB = tempDirection;
		int seg = from >> 16;
		final int span = to - from >> 16;
		float bestT = 0.0f;
		int best = seg;
		float bestDist = Float.MAX_VALUE;
		final float scale = 4.0f;
		for (int k = 0; k < span; k++) {
			getPointInto(seg, up);
			getPointInto(seg + 1, dirA);
			dirB.sub(dirA, up);
			sample.sub(point, up);
			float ratio;
			final float clamped = MathUtil.clamp(ratio = dirB.dot(sample) / scale, 0.0f, 1.0f);
			sample.scaleAdd(dirB, clamped, up);
			final float dist;
			if ((dist = sample.distanceSquared(point)) < bestDist) {
				bestDist = dist;
				best = seg;
				bestT = clamped;
			}
			seg++;
		}
		return (best << 16) + MathUtil.round(bestT * 65536.0f);
	}

	/**
	 * Steering swings the camera yaw, which then eases back toward straight behind by at most 0.5
	 * radians per second. Distance eases toward 4 + 5*scale, where scale is the speed ratio halved
	 * when slowed or in slow motion and multiplied by 1.5 when boosting; full speed while boosting
	 * gives 11.5. Pitch falls from 25 to 20 degrees with speed and blends to 20 degrees as air
	 * height reaches 2.
	 */
	private void followPlayer() {
		final float seconds = GameLoop.frameSeconds;
		cameraYaw -= player.steer * 8.0f * seconds;
		final float clamped = MathUtil.clamp(behindYaw - cameraYaw, -0.5f, 0.5f);
		cameraYaw += clamped * seconds;
		float ratio;
		float scale = ratio = Math.min(1.0f, player.speed / player.maxSpeed);
		if (player.slowed) {
			scale = 0.5f * scale;
		}
		if (player.boosting) {
			scale = 1.5f * scale;
		}
		if (slowMotion) {
			scale = 0.5f * scale;
		}
		cameraDistance = MathUtil.lerp(cameraDistance, 4.0f + 5.0f * scale, 0.1f);
		cameraPitch = basePitch + tiltFactor * ratio;
		if (player.airHeight != 0.0f) {
			final float blend = Math.min(1.0f, player.airHeight / 2.0f);
			cameraPitch = MathUtil.lerp(cameraPitch, cameraTiltLimit, blend);
		}
		updateCamera();
	}

	/**
	 * Places the camera cameraDistance away along the yaw/pitch direction expressed in the
	 * player's frame, lowers it and the look target by airHeight, then sets cameraPos four points
	 * behind the player (262144 = 4 << 16). Everything windowed by cameraPos depends on this
	 * having run first.
	 */
	private void updateCamera() {
		final Scene scene = Scene.instance;
		Vector3 point;
		MathUtil.fromAngles(point = tempPoint, cameraYaw, cameraPitch);
		final float lean = -player.airHeight;
		point.transformBy(player.sprite.transform, point);
		point.scaleAdd(point, cameraDistance, player.position);
		point.z += lean;
		final Vector3 focus = tempVector;
		focus.set(player.position.x, player.position.y, player.position.z - player.airHeight);
		scene.lookAt(point, focus, Vector3.UNIT_Z);
		cameraPos = player.trackPos - 262144;
	}

	/**
	 * Interpolates height between a point and the next, wrapping at the end of the track: (5 <<
	 * 16) + 32768 gives the midpoint of points 5 and 6.
	 */
	public final float getTrackHeight(int position) {
		int seg = (position >> 16) % trackSegmentCount;
		final float h0 = pointZ[seg];
		final int next = (seg + 1) % trackSegmentCount;
		return MathUtil.lerp(h0, pointZ[next], (position & 65535) / 65536.0f);
	}

	/**
	 * Same wrapped interpolation for the full position; it overwrites tempPoint and tempVector.
	 */
	public final void getTrackPoint(Vector3 out, int position) {
		final Vector3 point = tempPoint;
		final Vector3 vec = tempVector;
		int seg = (position >> 16) % trackSegmentCount;
		point.x = pointX[seg];
		point.y = pointY[seg];
		point.z = pointZ[seg];
		final int next = (seg + 1) % trackSegmentCount;
		vec.x = pointX[next];
		vec.y = pointY[next];
		vec.z = pointZ[next];
		out.lerp(point, vec, (position & 65535) / 65536.0f);
	}

	/**
	 * Side and tangent do not wrap, so the next index must exist; getTrackTangent reads up to two
	 * points past the segment.
	 */
	public final void getTrackSide(Vector3 out, int position) {
		final Vector3 point = tempPoint;
		final Vector3 vec = tempVector;
		int seg = position >> 16;
		getSideVector(seg, point);
		getSideVector(seg + 1, vec);
		out.lerp(point, vec, (position & 65535) / 65536.0f);
	}

	public final void getTrackTangent(Vector3 out, int position) {
		final Vector3 point = tempPoint;
		final Vector3 vec = tempVector;
		int seg = position >> 16;
		getPointDelta(seg, point);
		getPointDelta(seg + 1, vec);
		out.lerp(point, vec, (position & 65535) / 65536.0f);
	}

	public final void getPointInto(int index, Vector3 out) {
		out.x = pointX[index];
		out.y = pointY[index];
		out.z = pointZ[index];
	}

	// Compressed vectors store each component scaled by 127 in a signed byte.
	public final void getSideVector(int index, Vector3 out) {
		// A stored 64 decodes to about 0.504.
		out.x = sideX[index] * 0.007874016f;
		out.y = sideY[index] * 0.007874016f;
		out.z = sideZ[index] * 0.007874016f;
	}

	public final void getPointDelta(int index, Vector3 out) {
		out.x = pointX[index + 1] - pointX[index];
		out.y = pointY[index + 1] - pointY[index];
		out.z = pointZ[index + 1] - pointZ[index];
	}

	/**
	 * Inverse of getSideVector: each component of a unit vector fits in -127..127.
	 */
	private void storeSideVector(int index, Vector3 point) {
		sideX[index] = (byte) MathUtil.round(127f * point.x);
		sideY[index] = (byte) MathUtil.round(127f * point.y);
		sideZ[index] = (byte) MathUtil.round(127f * point.z);
	}

	/**
	 * Builds axes at point index position, which is an index rather than fixed point: forward from
	 * the delta to the next point, side from the stored vector, and up as their cross product,
	 * passed to setAxes in that order.
	 */
	public final void getTrackFrame(Matrix42 frame, int position) {
		final Vector3 point = tempPoint;
		final Vector3 vec = tempVector;
		final Vector3 up = upVector;
		getPointDelta(position, point);
		point.normalize();
		getSideVector(position, vec);
		vec.normalize();
		up.cross(point, vec);
		up.normalize();
		frame.setAxes(point, vec, up);
	}

	public final int getPlayerY() {
		// Returns 0 until reset creates the player.
		if (player == null) {
			return 0;
		}
		return player.trackPos;
	}

	/**
	 * Decodes a point's four width and four height bytes. Entries 0-1 and 4-5 are widths plus 4
	 * units, and 2-3 and 6-7 are heights; the first group comes from the first layout list and the
	 * second group from the second.
	 */
	public final void getSegmentBounds(int index, float[] bounds) {
		final float xa = decodeByteScale(pointSideWidths[4 * index + 0]);
		final float xb = decodeByteScale(pointSideWidths[4 * index + 1]);
		final float xc = decodeByteScale(pointSideWidths[4 * index + 2]);
		final float xd = decodeByteScale(pointSideWidths[4 * index + 3]);
		final float ya = decodeSignedScale(pointSideHeights[4 * index + 0]);
		final float yb = decodeSignedScale(pointSideHeights[4 * index + 1]);
		final float yc = decodeSignedScale(pointSideHeights[4 * index + 2]);
		final float yd = decodeSignedScale(pointSideHeights[4 * index + 3]);
		bounds[0] = xa + 4.0f;
		bounds[1] = xb + 4.0f;
		bounds[2] = ya;
		bounds[3] = yb;
		bounds[4] = xc + 4.0f;
		bounds[5] = xd + 4.0f;
		bounds[6] = yc;
		bounds[7] = yd;
	}

	public final int getTrackLength() {
		return trackSegmentCount;
	}

	public final void endRace() {
		// Ends the race with stop code 1, which enters state 2.
		startFinish(1);
	}

	public final void fillScreenRect(int x, int y, int width, int height) {
		// Fills with the colour chosen in loadLevel and leaves the clip set to this rectangle.
		final Graphics graphics;
		(graphics = GMIDlet.graphics).setColor(colour);
		graphics.setClip(x, y, width, height);
		graphics.fillRect(x, y, width, height);
	}

	// Sprites and cars are pooled; the pools double in size when full.
	private static Hit obtainSprite() {
		// Pops the most recently recycled sprite, or makes a new one when the pool is empty.
		if (spritePoolSize == 0) {
			return new Hit();
		}
		final Hit sprite;
		return sprite = spritePool[--spritePoolSize];
	}

	private static void recycleSprite(Hit sprite) {
		// Each sprite is reset before pooling; a full pool doubles, from 16 to 32 and so on.
		sprite.reset();
		if (spritePool.length == spritePoolSize) {
			final Hit[] grown = new Hit[2 * spritePoolSize];
			System.arraycopy(spritePool, 0, grown, 0, spritePoolSize);
			spritePool = grown;
		}
		spritePool[spritePoolSize++] = sprite;
	}

	private static Actor obtainCar() {
		// Pops the most recently recycled actor, or makes a new one when the pool is empty.
		if (carPoolSize == 0) {
			return new Actor();
		}
		final Actor car;
		return car = carPool[--carPoolSize];
	}

	private static void recycleCar(Actor car) {
		// Each actor is reset before pooling, and a full pool doubles just like the sprite pool.
		car.reset();
		if (carPool.length == carPoolSize) {
			final Actor[] grown = new Actor[2 * carPoolSize];
			System.arraycopy(carPool, 0, grown, 0, carPoolSize);
			carPool = grown;
		}
		carPool[carPoolSize++] = car;
	}
}
