/*
 * Holds one skill effect animation, which it loads by id from EffectStore.dataCache and requests
 * through RequestSender when no cache entry exists. parse decodes the binary data into sprite
 * parts, per-frame groups of part placements split by layer, a frame sequence, optional
 * per-category frame lists, index tables and offsets. update steps through the sequence according
 * to one of four modes and sets currentFrame, which paintTopEff and paintBottomEff draw.
 * paintFrontParts and paintBackParts draw any frame the caller chooses. Each paint method calls
 * ensureLoaded first, which retries loading until data has been parsed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class SkillEffect
{


	/* initialize class */
	static {
		new EffectBootstrap();
	}

	/** Frame Index mapping table. */
	private byte[][] indexTables = new byte[4][];

	/** Frame sprite parts. */
	private SpritePart[] parts;

	/** Animation frame sequence. */
	public byte[] sequence;

	/** Current frame index. */
	private byte currentFrame;

	/** Current index in the <code>sequence</code>. */
	private int sequencePos;

	/** Sprite image groups. */
	public Vector groups = new Vector();

	/** Animation effect ID. */
	public short effectId = 0;

	public long timestamp;

	/** For end constraint. */
	public long endTime;

	/** End of the current pause. */
	private long pauseEnd;

	/** Duration of pause. */
	public int pauseDuration;

	/** Fundamental operation mode. */
	private byte mode = 0;

	public boolean looping = false;

	/** TRUE	animation is paused until <code>pauseEnd</code>. */
	private boolean paused;

	/** Animation frame categorization. */
	public byte[] attackFrames;
	/**
	 * These arrays, like attackFrames, are filled only when the effect was built with extended
	 * set, and otherwise stay null.
	 */
	public byte[] moveFrames;
	public byte[] castFrames;
	public byte[] hitFrames;
	public byte[] idleFrames;
	public byte[] deathFrames;
	public byte[] fadeFrames;

	/** TRUE	animation data was parsed. */
	public boolean loaded;

	/** TRUE	animation has finished. */
	public boolean finished;

	/** TRUE	frame categories are read from the sequence. */
	private boolean extended;

	private byte[] offsets = new byte[4];

	/** Anchor point of animation. */
	public byte anchorX, anchorY;

	/**
	 * When true, the flip direction passed to the paint methods is ignored and parts are drawn
	 * unmirrored.
	 */
	public boolean noMirror;

	/**
	 * Set from sequence[0] in extended mode. It sizes the zero-filled death and fade arrays when
	 * the data gives no frames for them.
	 */
	public byte partCount;

	/** For sequence init. */
	private Vector idleList = new Vector(), attackList = new Vector(), moveList = new Vector(), castList = new Vector(), hitList = new Vector(), deathList = new Vector(), fadeList = new Vector();







	/**
	 * Leaves effectId at 0 and loads nothing. Loading for that id starts on the first paint call,
	 * through ensureLoaded.
	 */
	public SkillEffect()
	{

	}

	/** @param effectId	skill ID */
	public SkillEffect(short effectId, boolean ext)
	{
		// mode stays 0, so this effect loops through its sequence with no end time and no pause.
		this.effectId = effectId;
		extended = ext;
		load(null);
	}

	/**
	 * @param effectId		skill ID
	 * @param end		<code>endTime</code>
	 * @param pause		<code>pauseDuration</code>
	 * @param loop		<code>looping</code>
	 * @param nomirror	<code>noMirror</code>
	 */
	public SkillEffect(short effectId, long end, int pause,
			boolean loop, boolean nomirror)
	{
		this.effectId = effectId;
		endTime = end;
		pauseDuration = pause;
		looping = loop;
		noMirror = nomirror;
		load(null);
		// A relative end time becomes absolute here. With end 3000 at time T, mode 2 marks the
		// effect finished on the first update after T+3000.
		if (end == -1) {
			mode = 3;/* pause after each pass */
		} else {
			if (end == 0) {
				mode = 1;/* loop */
			} else {
				endTime += System.currentTimeMillis();
				mode = 2;/* loop constraint by end time */
			}
		}
	}

	/**
	 * Only mode changes here; endTime keeps its current value, so mode 2 compares against whatever
	 * endTime already holds.
	 */
	public final void setTimer(long end)
	{
		if (end == -1) {
			mode = 3;
		} else {
			if (end == 0) {
				mode = 1;
			} else {
				mode = 2;
			}
		}
	}

	/**
	 * Each element is the decimal string that parse stored with sequence[i] + "", turned back into
	 * a byte. An empty list gives a zero-length array.
	 */
	private static byte[] toByteArray(final Vector list)
	{
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Byte.parseByte((String) list.elementAt(i));
		}
		return bytes;
	}

	/**
	 * Returns false even on a call whose load succeeds, so the first paint call after the data
	 * arrives draws nothing, and later calls draw.
	 */
	private boolean ensureLoaded()
	{
		if (loaded) {
			return true;
		}
		load(null);
		return false;
	}

	/** Load data animation from the cache, or request it when missing. */
	private void load(byte[] raw)
	{
		try {
			// The cache key is the decimal text of effectId. Every shown caller passes null for
			// raw, so parsing happens only once the cached wrapper holds data.
			EffectData wrapper =
					(EffectData) EffectStore.dataCache
							.get(effectId + "");
			if (wrapper != null && wrapper.data != null) {
				raw = wrapper.data;
			}
			// An empty placeholder is cached before the request. Later calls find the placeholder
			// and do not send the request again, and they parse nothing until its data is filled.
			if (wrapper == null) {
				wrapper = new EffectData();
				EffectStore.dataCache.put(effectId + "", wrapper);
				// Request the data file.
				RequestSender.getInstance().requestSkillEffect(effectId);
			}
			if (raw == null || raw.length <= 0) {
				return;
			}
			parse(raw);
		} catch (Exception ex) {

		}
	}

	private void parse(byte[] data)
	{
		/* Parse data file. */
		if (data != null) {
			DataInputStream dis = null;
			try {
				{
					groups.removeAllElements();
					parts = null;
					dis = new DataInputStream( new ByteArrayInputStream(data) );
					// A first byte of 255 marks a header: a version byte follows, where 1 selects
					// the revised layout, and then the real part count.
					int numParts = dis.readUnsignedByte();
					boolean bRevision = false;
					if (numParts == 255) {
						int version = dis.readUnsignedByte();
						bRevision = (version == 1);
						numParts = dis.readUnsignedByte();
					}
					parts = new SpritePart[numParts];
					for (int i = 0; i < numParts; i++) {
						// In the revised layout, each part is two unsigned bytes followed by four
						// unsigned shorts; in the older layout it is five unsigned bytes.
						if (bRevision) {
							parts[i] = new SpritePart(
									dis.readUnsignedByte(),
									dis.readUnsignedByte(),
									dis.readUnsignedShort(),
									dis.readUnsignedShort(),
									dis.readUnsignedShort(),
									dis.readUnsignedShort()
									);
						} else {
							parts[i] = new SpritePart(
									dis.readUnsignedByte(),
									dis.readUnsignedByte(),
									dis.readUnsignedByte(),
									dis.readUnsignedByte(),
									dis.readUnsignedByte()
									);
						}
					}
					short groupCount = dis.readShort();
					for (int i = 0; i < groupCount; i++) {
						// Each placement is x and y as shorts, then a part index (an unsigned
						// short in the revised layout, a signed byte otherwise), then mirror and
						// layer bytes. Layer 0 goes to the first list and any other layer to the
						// second.
						byte placementCount = dis.readByte();
						Vector primary = new Vector();
						Vector secondary = new Vector();
						for (int j = 0; j < placementCount; j++) {
							PartPlacement placement =
									new PartPlacement(
											dis.readShort(),
											dis.readShort(),
											bRevision ? dis
													.readUnsignedShort()
													: dis.readByte()
											);
							placement.mirror = dis.readByte();
							placement.layer = dis.readByte();
							if (placement.layer == 0) {
								primary.addElement(placement);
							} else {
								secondary.addElement(placement);
							}
						}
						groups.addElement(new FrameGroup(primary, secondary));
					}
					/* Parse animation sequences. */
					short length = (short) dis.readUnsignedByte();
					sequence = new byte[length];
					int category = 0;
					for (int i = 0; i < length; i++) {
						// Each entry is stored as a short but kept as a byte, so a stored value of
						// 300 becomes 44.
						sequence[i] = (byte) dis.readShort();
						// In extended mode, -1 entries separate categories. Categories 0 and 1 are
						// not collected, and 2 to 8 feed the idle, attack, move, cast, hit, death
						// and fade lists. For 4,-1,0,5,-1,1,2,-1, only 1 and 2 land in idle. The
						// separators stay in sequence.
						if (extended) {
							if (category == 2 && sequence[i] != -1) {
								idleList.addElement(sequence[i] + "");
							}
							if (category == 3 && sequence[i] != -1) {
								attackList.addElement(sequence[i] + "");
							}
							if (category == 4 && sequence[i] != -1) {
								moveList.addElement(sequence[i] + "");
							}
							if (category == 5 && sequence[i] != -1) {
								castList.addElement(sequence[i] + "");
							}
							if (category == 6 && sequence[i] != -1) {
								hitList.addElement(sequence[i] + "");
							}
							if (category == 7 && sequence[i] != -1) {
								deathList.addElement(sequence[i] + "");
							}
							if (category == 8 && sequence[i] != -1) {
								fadeList.addElement(sequence[i] + "");
							}

							if (sequence[i] == -1) {
								category++;
							}
						}
					}
					if (extended) {
						// The header values come from fixed positions in the sequence. A negative
						// partCount makes the array allocation below throw, and the catch then
						// leaves loaded false.
						partCount = sequence[0];
						anchorX = sequence[2];
						anchorY = sequence[3];
						idleFrames = toByteArray(idleList);
						attackFrames = toByteArray(attackList);
						moveFrames = toByteArray(moveList);
						castFrames = toByteArray(castList);
						hitFrames = toByteArray(hitList);
						deathFrames = toByteArray(deathList);
						if (deathFrames == null || deathFrames.length == 0) {
							deathFrames = new byte[partCount];
						}
						fadeFrames = toByteArray(fadeList);
						if (fadeFrames == null || fadeFrames.length == 0) {
							fadeFrames = new byte[partCount];
						}

						// Emptying the shared lists means a later parse of this instance starts
						// its categories from nothing.
						idleList.removeAllElements();
						attackList.removeAllElements();
						moveList.removeAllElements();
						castList.removeAllElements();
						hitList.removeAllElements();
						deathList.removeAllElements();
						fadeList.removeAllElements();
					}
					/* Parse index tables. */
					dis.readByte();
					int len = dis.readByte();
					indexTables[0] = new byte[len];
					for (int i = 0; i < len; i++) {
						indexTables[0][i] = dis.readByte();
					}
					len = dis.readByte();
					indexTables[1] = new byte[len];
					for (int i = 0; i < len; i++) {
						indexTables[1][i] = dis.readByte();
					}
					len = dis.readByte();
					indexTables[3] = new byte[len];
					for (int i = 0; i < len; i++) {
						indexTables[3][i] = dis.readByte();
					}
					// loaded is set before the offset bytes are read, so data that ends here still
					// counts as loaded.
					loaded = true;
					try {
						// Default offsets are each table length minus 7, so a table of length 10
						// gives 3. The three bytes read next replace them when present, and
						// offsets[3] copies offsets[2].
						offsets[0] = (byte) (indexTables[0].length - 7);
						offsets[1] = (byte) (indexTables[1].length - 7);
						offsets[2] = (byte) (indexTables[3].length - 7);
						offsets[3] = (byte) (indexTables[3].length - 7);
					} catch (Exception ex) {
					}
					offsets[0] = dis.readByte();
					offsets[1] = dis.readByte();
					offsets[2] = dis.readByte();
					offsets[3] = offsets[2];
				}
			} catch (Exception ex) {
			} finally {
				try {
					dis.close();
				} catch (Exception ex1) {
				}
			}
		}
	}

	private boolean needsFlip(int flip)
	{
		// Only directions 2 and 6 mirror, and noMirror disables mirroring entirely.
		return (!noMirror) && (flip == 2 || flip == 6);
	}

	/**
	 * @param x
	 * @param y
	 * @param frame
	 * @param flip direction; 2 or 6 draws mirrored
	 */
	public final void paintFrontParts(ScaledGraphics g, int x, int y, int frame, int flip)
	{
		// Draws secondaryParts of the group at frame, independent of the position kept by
		// update.
		if (!ensureLoaded()) {
			return;
		}
		// frame must be non-negative. A negative value reaches elementAt outside the try below and
		// throws to the caller.
		if (frame >= groups.size()) {
			return;
		}
		FrameGroup group = (FrameGroup) groups.elementAt(frame);
		try {
			Vector placements = group.secondaryParts;
			for (int i = 0; i < placements.size(); i++) {
				PartPlacement placement =
						(PartPlacement) placements.elementAt(i);
				SpritePart part;
				EffectImage img;
				// A placement is skipped unless its part index is in range and the part's image is
				// loaded. This lets drawing go ahead while images are still arriving.
				if ((parts != null) && (placement.partIndex >= 0) && (placement.partIndex < parts.length) && (part = parts[placement.partIndex]) != null
						&& (img = EffectStore.getImage(effectId, part.imageId)) != null
						&& (img.image != null)) {
					int partX = placement.offsetX;
					int w = part.width;
					int h = part.height;
					short sx = part.srcX;
					short sy = part.srcY;
					int limitW = img.image.getWidth();
					int limitH = img.image.getHeight();
					// A source start beyond the image resets to 0, and the size is trimmed to fit.
					// With image width 64, srcX 50 and width 20, w becomes 14.
					if (sx > limitW) {
						sx = 0;
					}
					if (sy > limitH) {
						sy = 0;
					}
					if (sx + w > limitW) {
						w = limitW - sx;
					}
					if (sy + h > limitH) {
						h = limitH - sy;
					}
					// Transform 2 is used for mirrored placements. A flipped direction toggles
					// between 0 and 2 and reflects the part around the anchor: offsetX 5 with w 10
					// becomes -15, so the part covers -15 to -5 instead of 5 to 15.
					int trans = (placement.mirror == 1) ? 2 : 0;
					if (needsFlip(flip)) {
						trans =
								(trans == 2) ? 0
										: 2;
						partX = -(partX + w);
					}
					g.drawRegion(img.image,
							sx, sy, w, h, trans, x + partX, y + placement.offsetY, 0);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param frame
	 * @param flip direction; 2 or 6 draws mirrored
	 */
	public final void paintBackParts(ScaledGraphics g, int x, int y, int frame, int flip)
	{
		if (!ensureLoaded()) {
			return;
		}
		// As in paintFrontParts, a negative frame throws to the caller from elementAt below.
		if (frame >= groups.size()) {
			return;
		}
		FrameGroup group = (FrameGroup) groups.elementAt(frame);
		try {
			Vector placements = group.primaryParts;
			for (int i = 0; i < placements.size(); i++) {
				PartPlacement placement =
						(PartPlacement) placements.elementAt(i);
				SpritePart part;
				EffectImage img;
				if ((parts != null) && (placement.partIndex >= 0) && (placement.partIndex < parts.length) && (part = parts[placement.partIndex]) != null
						&& (img = EffectStore.getImage(effectId, part.imageId)) != null &&
						(img.image != null)) {
					int partX = placement.offsetX;
					int w = part.width;
					int h = part.height;
					short sx = part.srcX;
					short sy = part.srcY;
					int limitW = img.image.getWidth();
					int limitH = img.image.getHeight();
					if (sx > limitW) {
						sx = 0;
					}
					if (sy > limitH) {
						sy = 0;
					}
					if (sx + w > limitW) {
						w = limitW - sx;
					}
					if (sy + h > limitH) {
						h = limitH - sy;
					}
					int trans = (placement.mirror == 1) ? 2 : 0;
					if (needsFlip(flip)) {
						trans =
								(trans == 2) ? 0
										: 2;
						partX = -(partX + w);
					}
					g.drawRegion(img.image,
							sx, sy, w, h, trans, x + partX, y + placement.offsetY, 0);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param flip direction; 2 or 6 draws mirrored
	 */
	public final void paintTopEff(ScaledGraphics g, int x, int y, int flip)
	{
		/* Uses the first part of animation data. */
		try {
			if (!ensureLoaded()) {
				return;
			}
			// While paused, nothing is drawn. Mode 3 therefore leaves a visible gap between
			// passes.
			if (paused) {
				return;
			}
			if (currentFrame >= groups.size()) {
				return;
			}
			// Draws the same layer-0 placements as paintBackParts, but for the frame that update
			// chose.
			Vector placements =
					((FrameGroup) groups.elementAt(currentFrame)).primaryParts;
			for (int i = 0; i < placements.size(); i++) {
				PartPlacement placement =
						(PartPlacement) placements.elementAt(i);
				SpritePart part;
				EffectImage img;
				if ((parts != null) && (placement.partIndex >= 0) && (placement.partIndex < parts.length) && (part = parts[placement.partIndex]) != null
						&& (img = EffectStore.getImage(effectId, part.imageId)) != null &&
						(img.image != null)) {
					int partX = placement.offsetX;
					int w = part.width;
					int h = part.height;
					short sx = part.srcX;
					short sy = part.srcY;
					if (sx > img.image.getWidth()) {
						sx = 0;
					}
					if (sy > img.image.getHeight()) {
						sy = 0;
					}
					if (sx + w > img.image.getWidth()) {
						w = img.image.getWidth() - sx;
					}
					if (sy + h > img.image.getHeight()) {
						h = img.image.getHeight() - sy;
					}
					int trans = (placement.mirror == 1) ? 2 : 0;
					if (needsFlip(flip)) {
						trans =
								(trans == 2) ? 0
										: 2;
						partX = -(partX + w);
					}
					g.drawRegion(img.image,
							sx, sy, w, h, trans, x + partX, y + placement.offsetY, 0);
				}
			}
		} catch (Exception ex) {
			System.out.println("DataSkillEff.paintTopEff err: id=" + effectId + " frame=" + currentFrame);
		}
	}
	
	/**
	 * @param x
	 * @param y
	 * @param flip direction; 2 or 6 draws mirrored
	 */
	public final void paintBottomEff(ScaledGraphics g, int x, int y, int flip) {
		/* Use the second part of animation data. */
		try {
			if (!ensureLoaded()) {
				return;
			}
			if (paused) {
				return;
			}
			if (currentFrame >= groups.size()) {
				return;
			}
			// Draws the non-zero layer placements, the same list paintFrontParts uses, for the
			// frame update chose.
			Vector placements = ((FrameGroup) groups.elementAt(currentFrame)).secondaryParts;
			for (int i = 0; i < placements.size(); i++) {
				PartPlacement placement =
						(PartPlacement) placements.elementAt(i);
				SpritePart part;
				EffectImage img;
				if ((parts != null) && (placement.partIndex >= 0) && (placement.partIndex < parts.length) && (part = parts[placement.partIndex]) != null
						&& (img = EffectStore.getImage(effectId, part.imageId)) != null &&
						(img.image != null)) {
					int partX = placement.offsetX;
					int w = part.width;
					int h = part.height;
					short sx = part.srcX;
					short sy = part.srcY;
					if (sx > img.image.getWidth()) {
						sx = 0;
					}
					if (sy > img.image.getHeight()) {
						sy = 0;
					}
					if (sx + w > img.image.getWidth()) {
						w = img.image.getWidth() - sx;
					}
					if (sy + h > img.image.getHeight()) {
						h = img.image.getHeight() - sy;
					}
					int trans = (placement.mirror == 1) ? 2 : 0;
					if (needsFlip(flip)) {
						trans =
								(trans == 2) ? 0
										: 2;
						partX = -(partX + w);
					}
					g.drawRegion(img.image,
							sx, sy, w, h, trans, x + partX, y + placement.offsetY, 0);
				}
			}
		} catch (Exception ex) {
			System.out.println("DataSkillEff.paintBottomEff err: id=" + effectId + " frame=" + currentFrame);
		}
	}

	private void setPaused(boolean pause) {
		// With a pauseDuration of zero or less, pausing never takes effect and mode 3 loops
		// without a break. With 500, the pause lasts until 500 ms from now.
		if (pauseDuration > 0) {
			paused = pause;
			if (paused) {
				pauseEnd = System.currentTimeMillis() + pauseDuration;
			}
			return;
		}
		paused = false;
	}

	/* Runs each frame. */
	public final void update()
	{
		try {
			// Returns until parse has added frame groups, so the sequence is never stepped before
			// the data exists.
			if (groups.size() <= 0) {
				return;
			}
			if (paused) {
				/* Wait until the pause has expired. */
				if (pauseEnd - System.currentTimeMillis() >= 0) {
					return;
				}
				setPaused(false);
				return;
			}
			// sequencePos is incremented before it is read, so sequence[0] is shown only after a
			// wrap. For a length of 3, positions run 1, 2, 0, 1 and so on.
			switch (mode) {
			case 0: {/* loop */
				sequencePos++;
				// Modes 0 and 1 behave the same way: a wrap sets finished, and playback keeps
				// looping. Nothing here resets finished.
				if (sequencePos >= sequence.length) {
					finished = true;
					sequencePos = 0;
				}
				currentFrame = sequence[sequencePos];
				break;
			}
			case 1: {/* loop */
				sequencePos++;
				if (sequencePos >= sequence.length) {
					sequencePos = 0;
					finished = true;
				}
				currentFrame = sequence[sequencePos];
				break;
			}
			case 2: {/* loop constraint by end time */
				sequencePos++;
				// In mode 2, finished depends only on the clock, and the sequence keeps wrapping
				// after it is set.
				if (endTime - System.currentTimeMillis() < 0) {
					finished = true;
				}
				if (sequencePos >= sequence.length) {
					sequencePos = 0;
				}
				currentFrame = sequence[sequencePos];
				break;
			}
			case 3: {/* pause after each pass */
				sequencePos++;
				if (sequencePos >= sequence.length) {
					sequencePos = 0;
					setPaused(true);
				}
				currentFrame = sequence[sequencePos];
				break;
			}
			}
		} catch (Exception ex) {
		}
	}

}
