/*
 * Plays short animated effects at a map position. spawnEffect queues an instance on
 * Screen.loadQueue; each update call fetches what the effect needs and advances one frame, and
 * paint draws the current frame. Each effect needs two shared resources keyed by the id string: a
 * frame template (image rectangles, clips of positioned parts, and a frame-to-clip sequence) and
 * one sheet image. Missing resources are requested from ResourceLoader and arrive later through
 * loadTemplate and storeEffectData; images are also kept in Preferences. The purge methods evict
 * entries unused for 60 s (images) or 10 min (templates), after which update requests them again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class AutoEffect extends Screen {
	private short effectId;
	private AutoEffectImage effectData;
	private int baseX;
	private int baseY;
	private int frame;
	private int direction;
	/**
	 * Plays left before removal; only counted when no expiry time is set.
	 */
	private byte remainingLoops = 0;
	/**
	 * Absolute end time in ms, or -1 when the effect is bounded by loops instead.
	 */
	private long expireTime = 0;
	/**
	 * Indexed directly by effect id, so ids must pass isValidId (0..255) before use; update
	 * refreshes each slot from templateCache.
	 */
	private static ResourceEntry[] effectTemplates = new ResourceEntry[256];
	/**
	 * Sheet images keyed by the id as a decimal string, shared by all instances of that id.
	 */
	private static Hashtable effectCache = new Hashtable();
	private static Hashtable templateCache = new Hashtable();
	private boolean loopForever;

	/**
	 * Negative loops mean endless looping. A positive durationSeconds overrides loops entirely: 5
	 * gives an expiry 5000 ms from now, and the sequence restarts until a wraparound after that
	 * moment. With loops 3 and no duration the sequence plays three times; loops 0 plays once,
	 * since the first decrement already reaches -1.
	 */
	public static void spawnEffect(short id, int x, int y, byte loops, short durationSeconds, int dir) {
		if (!isValidId(id)) {
			return;
		}
		AutoEffect effect = new AutoEffect();
		effect.effectId = id;
		effect.baseX = x;
		effect.baseY = y;
		effect.remainingLoops = loops;
		if (effect.remainingLoops < 0) {
			effect.loopForever = true;
		} else {
			effect.loopForever = false;
		}
		if (durationSeconds > 0) {
			// The multiplication is done in int, so the full short range fits without overflow.
			effect.expireTime = System.currentTimeMillis() + durationSeconds * 1000;
		} else {
			effect.expireTime = -1;
		}
		effect.direction = dir;
		Screen.loadQueue.addElement(effect);
	}

	private static boolean isValidId(short id) {
		if (id >= 0 && id < 256) {
			return true;
		}
		return false;
	}

	public final void paint(ScaledGraphics g) {
		// Any missing resource, or a frame or clip index out of range, makes paint draw nothing
		// rather than throw.
		ResourceEntry template = !isValidId(this.effectId) ? null
				: effectTemplates[this.effectId];
		if (this.effectData == null || this.effectData.image == null || template == null
				|| template.indices == null || template.palettes == null || template.images == null
				|| this.frame < 0 || this.frame >= template.indices.length) {
			return;
		}
		short clipIndex;
		if ((clipIndex = template.indices[this.frame]) < 0 || clipIndex >= template.palettes.length) {
			return;
		}
		Clip clip;
		if ((clip = template.palettes[clipIndex]) == null || clip.offsetsX == null || clip.offsetsY == null
				|| clip.imageIndices == null) {
			return;
		}
		for (int i = 0; i < clip.offsetsX.length; ++i) {
			int imageIndex;
			ImageFrame part;
			// Masking turns the signed byte into 0..255, so stored values above 127 still address
			// images 128 to 255.
			if ((imageIndex = clip.imageIndices[i] & 255) >= 0 && imageIndex < template.images.length
					&& (part = template.images[imageIndex]) != null) {
				// Zero or negative direction takes the other branch, which subtracts the x offset
				// from baseX and uses transform 2 with anchor 24 instead of 0 with 20.
				if (this.direction > 0) {
					g.drawRegion(this.effectData.image, part.x, part.y, part.width, part.height, 0,
							this.baseX + clip.offsetsX[i], this.baseY + clip.offsetsY[i] - 1, 20);
				} else {
					// mirrored drawing for the opposite direction
					g.drawRegion(this.effectData.image, part.x, part.y, part.width, part.height, 2,
							this.baseX - clip.offsetsX[i], this.baseY + clip.offsetsY[i] - 1, 24);
				}
			}
		}
	}

	/**
	 * Runs the loading steps and then the frame clock; until both the template and the sheet image
	 * exist it only requests them and leaves frame untouched. Exceptions are printed and
	 * swallowed, so a failing effect stays queued.
	 */
	public final void update() {
		try {
			if (!isValidId(this.effectId)) {
				Screen.loadQueue.removeElement(this);
				return;
			}
			// The decimal id string is the shared key for both caches and, prefixed with "effauto
			// ", the Preferences record name.
			String key = String.valueOf(this.effectId);
			ResourceEntry template = (ResourceEntry) templateCache.get(key);
			effectTemplates[this.effectId] = template;
			// A placeholder template with null indices marks a pending request, so later calls
			// wait and re-request only after 3000 ms: requested at t=0, sent again at the first
			// update after t=3000.
			if (template == null) {
				template = new ResourceEntry();
				effectTemplates[this.effectId] = template;
				templateCache.put(key, template);
				template.requestedAt = System.currentTimeMillis();
				ResourceLoader.getInstance().requestEffect((byte) 1, this.effectId);
			} else if (template.indices == null
					&& System.currentTimeMillis() - template.requestedAt > 3000) {
				template.requestedAt = System.currentTimeMillis();
				ResourceLoader.getInstance().requestEffect((byte) 1, this.effectId);
			}
			if (template.indices != null) {
				this.effectData = (AutoEffectImage) effectCache.get(key);
				// A stored copy from Preferences is tried before ResourceLoader, which is asked
				// only when decoding yields no image; repeat requests wait 6000 ms.
				if (this.effectData == null) {
					this.effectData = new AutoEffectImage();
					effectCache.put(key, this.effectData);
					byte[] stored;
					if ((stored = Preferences
							.loadRecord("effauto " + this.effectId)) != null
							&& stored.length > 0) {
						this.effectData.image = GameListener.createImage(stored);
					}
					if (this.effectData.image == null) {
						this.effectData.requestedAt = System.currentTimeMillis();
						ResourceLoader.getInstance().requestEffect((byte) 0, this.effectId);
					}
				} else if (this.effectData.image == null
						&& System.currentTimeMillis()
								- this.effectData.requestedAt > 6000) {
					this.effectData.requestedAt = System.currentTimeMillis();
					ResourceLoader.getInstance().requestEffect((byte) 0, this.effectId);
				}
			}
			if (this.effectData == null || this.effectData.image == null
					|| template.indices == null) {
				return;
			}
			// Timestamp read by purgeTemplates to keep templates in active use.
			template.loadedAt = System.currentTimeMillis();
			++this.frame;
			// Past the last frame the effect either ends or restarts at 0; an expiry time is
			// checked only at these wraparounds, so an effect can outlive its deadline by up to
			// one pass.
			if (this.frame >= template.indices.length) {
				if (this.expireTime != -1) {
					if (this.expireTime - System.currentTimeMillis() <= 0) {
						Screen.loadQueue.removeElement(this);
					} else {
						this.frame = 0;
					}
				} else if (!this.loopForever) {
					--this.remainingLoops;
					if (this.remainingLoops <= 0) {
						Screen.loadQueue.removeElement(this);
					} else {
						this.frame = 0;
					}
				} else {
					this.frame = 0;
				}
			}
			// Keeps the shared image out of purgeEffectData while any instance is animating.
			this.effectData.lastAccess = System.currentTimeMillis();
		} catch (Exception e) {
			System.out.println(new StringBuffer("Err update effauto:")
					.append(e.toString()).toString());
		}
	}

	/**
	 * Data that fails to parse or lacks any part is dropped, leaving a pending placeholder in
	 * place so update keeps re-requesting.
	 */
	public static void loadTemplate(short id, byte[] data) {
		if (!isValidId(id) || data == null || data.length == 0) {
			return;
		}
		ResourceEntry template;
		if ((template = parseTemplate(id, data)) == null || template.indices == null
				|| template.palettes == null || template.images == null) {
			return;
		}
		effectTemplates[id] = template;
		AutoEffect.templateCache.put(String.valueOf(id), template);
	}

	/**
	 * Reads big-endian data: a u8 image count with five bytes per image (one skipped, then
	 * unsigned x, y, width, height); a u16 clip count, each clip a u8 part count followed, per
	 * part, by signed 16-bit x and y offsets and a signed byte image index; finally a u16 frame
	 * count and one signed 16-bit clip index per frame. One image, one two-part clip and three
	 * frames take 6 + 13 + 8 = 27 bytes. Truncated input throws inside the try and yields null.
	 */
	private static ResourceEntry parseTemplate(short id, byte[] data) {
		try {
			ResourceEntry template = new ResourceEntry();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in;
			template.images = new ImageFrame[(in = new DataInputStream(byteStream))
					.readUnsignedByte()];
			for (int i = 0; i < template.images.length; ++i) {
				template.images[i] = new ImageFrame();
				// leading byte of each frame entry is skipped
				in.readUnsignedByte();
				template.images[i].x = in.readUnsignedByte();
				template.images[i].y = in.readUnsignedByte();
				template.images[i].width = in.readUnsignedByte();
				template.images[i].height = in.readUnsignedByte();
			}
			template.palettes = new Clip[in.readUnsignedShort()];
			for (int i = 0; i < template.palettes.length; ++i) {
				template.palettes[i] = new Clip();
				int partCount = in.readUnsignedByte();
				template.palettes[i].offsetsX = new short[partCount];
				template.palettes[i].offsetsY = new short[partCount];
				template.palettes[i].imageIndices = new byte[partCount];
				for (int j = 0; j < partCount; ++j) {
					template.palettes[i].offsetsX[j] = in.readShort();
					template.palettes[i].offsetsY[j] = in.readShort();
					template.palettes[i].imageIndices[j] = in.readByte();
				}
			}
			int frameCount = in.readUnsignedShort();
			template.indices = new short[frameCount];
			for (int i = 0; i < frameCount; ++i) {
				template.indices[i] = in.readShort();
			}
			return template;
		} catch (Exception e) {
			System.out.println(new StringBuffer("Err create data effauto id=")
					.append(id).append(":").append(e.toString()).toString());
			return null;
		}
	}

	/**
	 * Creates the cache entry if no update has done so yet, so the image is ready when one does.
	 * The raw bytes are saved under the same record name update reads, but only when they decoded
	 * to an image and CLIENT_TYPE is not 1.
	 */
	public static void storeEffectData(short id, byte[] data) {
		if (!isValidId(id) || data == null || data.length == 0) {
			return;
		}
		AutoEffectImage entry;
		if ((entry = (AutoEffectImage) effectCache.get(String.valueOf(id))) == null) {
			entry = new AutoEffectImage();
			effectCache.put(String.valueOf(id), entry);
		}
		entry.image = GameListener.createImage(data);
		entry.lastAccess = System.currentTimeMillis();
		if (GameMidlet.CLIENT_TYPE != 1 && entry.image != null) {
			Preferences.saveRecord(new StringBuffer("effauto ").append(id).toString(),
					data);
		}
	}

	/**
	 * Drops sheet images whose lastAccess is more than 60000 ms old; instances still holding one
	 * keep drawing it, and others re-create the entry on their next update. Any exception ends the
	 * sweep silently.
	 */
	public static void purgeEffectData() {
		try {
			Enumeration keys = effectCache.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				AutoEffectImage entry;
				if ((entry = (AutoEffectImage) effectCache.get(key)) != null && System
						.currentTimeMillis()
						- entry.lastAccess <= 60000) {
					continue;
				}
				effectCache.remove(key);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same sweep for templates, with a 600000 ms (10 minute) idle limit measured from loadedAt;
	 * the effectTemplates slot is only replaced when update next reads the cache.
	 */
	public static void purgeTemplates() {
		try {
			Enumeration keys = templateCache.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				ResourceEntry template;
				if ((template = (ResourceEntry) templateCache.get(key)) != null
						&& System.currentTimeMillis()
								- template.loadedAt <= 600000) {
					continue;
				}
				templateCache.remove(key);
			}
		} catch (Exception e) {
		}
	}

}
