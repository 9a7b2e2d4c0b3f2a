/*
 * A projectile that homes in on either an AirUnit or a GroundUnit, added to Screen.loadQueue by
 * spawn or spawnAt. On each update it turns its heading up to 15 degrees toward the target and
 * moves by a fixed-point step. It removes itself from the queue once it is within 16 pixels of the
 * target or older than 60 updates: it hits an air target or marks a ground target expired. The
 * trail list, level and transform are static, so every missile shares the last spawn's level and
 * the last computed sprite transform.
 */
import java.util.Vector;

public final class HomingMissile extends Screen {
	private int angle;
	private int dx;
	private int dy;
	/**
	 * Speed in fixed point. setAngle and update derive dx and dy as speed times MathUtil.cos or
	 * sin, shifted right by 10 bits.
	 */
	private short speed = 256;
	private int x;
	private int y;
	private int age;
	private int damage;
	private int splash;
	private int targetMode;
	private AirUnit targetUnit;
	private GroundUnit targetGround;
	private boolean isAir;
	private int spriteId;
	/**
	 * Cycles through 1, 2, 3 over successive air launches, so those missiles start at 90, 180 and
	 * 270 degrees in turn.
	 */
	private static int launchCount = 1;
	/**
	 * Set by spawn and read by every missile: it selects both the trail icon kind and the sprite
	 * size.
	 */
	private static int level;
	/**
	 * Trail icons from all missiles. Each update adds one icon and advances all of them.
	 */
	private static Vector trails = new Vector();
	private static int transform = 0;
	private int animFrame = 0;
	private int segment;
	private static byte[] frameCycle;
	private static int[] sectorTransforms;
	/**
	 * Degree limits of 17 heading sectors: sector i spans angleBounds[i] to angleBounds[i+1].
	 */
	private static int[] angleBounds;

	static {
		frameCycle = new byte[] {0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0};
		sectorTransforms = new int[] {0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1};
		angleBounds = new int[] {0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370};
	}

	/**
	 * Stores the heading and recomputes the per-step velocity. For example, speed 256 gives dx =
	 * 256*cos(angle)>>10.
	 */
	private void setAngle(int angle) {
		this.angle = angle;
		dx = speed * MathUtil.cos(angle) >> 10;
		dy = speed * MathUtil.sin(angle) >> 10;
	}

	public static void spawn(int x, int y, boolean isAir, short level, int spriteId, int damage, int splash,
			AirUnit unit) {
		HomingMissile.level = level;
		Screen.loadQueue.addElement(new HomingMissile(x, y, isAir, spriteId, damage, splash, unit));
	}

	public static void spawnAt(int x, int y, GroundUnit unit) {
		Screen.loadQueue.addElement(new HomingMissile(x, y, unit));
	}

	private HomingMissile(int x, int y, boolean isAir, int spriteId, int damage, int splash, AirUnit unit) {
		this . targetMode = 0;
		this.x = x;
		this.y = y;
		this.isAir = isAir;
		this . spriteId = spriteId;
		this . damage = damage;
		this . splash = splash;
		targetUnit = unit;
		if (isAir) {
			setAngle(launchCount * 90);
			++launchCount;
			if (launchCount > 3) {
				launchCount = 1;
			}
		} else if (x > unit.x) {
			setAngle(240);
		} else {
			setAngle(300);
		}

	}

	private HomingMissile(int x, int y, GroundUnit unit) {
		this . targetMode = 1;
		this.x = x;
		this.y = y;
		targetGround = unit;
		if (x > unit.x) {
			setAngle(240);
		} else {
			setAngle(300);
		}

		// Finishes with angle 180 and velocity computed from it, which replaces the 240 or 300
		// heading chosen above.
		speed = 256;
		angle = 180;
		dx = speed * MathUtil.cos(angle) >> 10;
		dy = speed * MathUtil.sin(angle) >> 10;
	}

	public final void update() {
		// Picks the trail icon kind from the shared level: 2 above 100, 5 for 51 to 100, 4 for 31
		// to 50, and 3 for 1 to 30. A level of 0 or less adds no trail.
		if (level > 100) {
			trails.addElement(new StatusIcon(x, y, 2));
		} else if (level > 50 && level <= 100) {
			trails.addElement(new StatusIcon(x, y, 5));
		} else if (level > 30 && level <= 50) {
			trails.addElement(new StatusIcon(x, y, 4));
		} else if (level > 0 && level <= 30) {
			trails.addElement(new StatusIcon(x, y, 3));
		}

		int deltaX;
		int deltaY;
		int stepX;
		int stepY;
		int heading;
		int sector;
		int bound;
		int newAngle;
		if (targetUnit != null) {
			deltaX = targetUnit.x - x;
			// Aims at the vertical middle of the air unit by subtracting half its height.
			deltaY = targetUnit.y - (targetUnit.height >> 1) - y;
			++age;
			// steer and accelerate only while still away from the target and not expired
			if ((MathUtil.abs(deltaX) >= 16 || MathUtil.abs(deltaY) >= 16) && age <= 60) {
				// Turns only if the bearing is within 90 degrees of the heading or the target is
				// over 64 px away (4096 = 64²). Within 15 degrees it snaps to the bearing;
				// otherwise it turns 15 degrees the shorter way. For example, angle 350 and
				// bearing 10 give a difference of -340, which is below -180, so the result is
				// normalize(365).
				if (Math.abs((newAngle = MathUtil.atan2(deltaX, deltaY)) - angle) < 90 || deltaX * deltaX + deltaY * deltaY > 4096) {
					if (Math.abs(newAngle - angle) < 15) {
						angle = newAngle;
					} else if (newAngle - angle >= 0 && newAngle - angle < 180 || newAngle - angle < -180) {
						angle = MathUtil.normalize(angle + 15);
					} else {
						angle = MathUtil.normalize(angle - 15);
					}
				}

				// Speed rises by 1024 per update until it reaches at least 8192: 256, 1280, and so
				// on up to 8448 after eight steps.
				if (speed < 8192) {
					speed += 1024;
				}

				dx = speed * MathUtil.cos(angle) >> 10;
				dy = speed * MathUtil.sin(angle) >> 10;
				// The step is (delta + velocity) >> 10. For example, deltaX 2048 with dx 0 moves 2
				// px.
				x += stepX = deltaX + dx >> 10;
				y += stepY = deltaY + dy >> 10;
				// The y step is negated because screen y grows downward.
				heading = MathUtil.atan2(stepX, -stepY);
				sector = 0;

				// pick the sprite sector that contains the current heading
				for (bound = 0; bound < angleBounds.length - 1; ++bound) {
					if (heading >= angleBounds[bound] && heading <= angleBounds[bound + 1]) {
						// The 345..370 sector wraps to sector 0, so frameCycle and sectorTransforms are
						// only indexed 0..15.
						if (bound >= 16) {
							sector = 0;
						} else {
							sector = bound;
						}
						break;
					}
				}

				segment = sector;
				// frameCycle gives the animation row for this sector.
				animFrame = frameCycle[segment];
				// Static, so every missile draws with the last computed transform.
				transform = sectorTransforms[segment];
			}
		}

		// The hit test and another step follow for both modes, so a missile chasing an air unit
		// also moves again here.
		deltaX = 0;
		deltaY = 0;
		if (targetMode != 0) {
			if (targetMode == 1) {
				deltaX = targetGround.x - x;
				// Aims 10 px above the ground unit's y.
				deltaY = targetGround.y - 10 - y;
				++age;
				if (MathUtil.abs(deltaX) < 16 && MathUtil.abs(deltaY) < 16 || age > 60) {
					// Reaching a ground target only marks it expired; no damage is dealt.
					targetGround.expired = true;
					Screen.loadQueue.removeElement(this);
					return;
				}
			}
		} else {
			deltaX = targetUnit.x - x;
			deltaY = targetUnit.y - 10 - y;
			++age;
			// While the air unit is in state 5 or 14, the missile jumps halfway to it on each
			// update, so 40 px away becomes 20.
			if (targetUnit.state == 5 || targetUnit.state == 14) {
				x += (targetUnit.x - x) / 2;
				y += (targetUnit.y - y) / 2;
			}

			// A hit needs both axes within 16 px, or an age over 60; either way takeHit applies
			// damage and splash.
			if (MathUtil.abs(deltaX) < 16 && MathUtil.abs(deltaY) < 16 || age > 60) {
				targetUnit.takeHit(damage, splash, isAir, spriteId);
				Screen.loadQueue.removeElement(this);
				return;
			}
		}

		// Uses the same turning rule, but dx and dy are not recomputed here, so this step keeps
		// the velocity last computed.
		if (Math.abs((newAngle = MathUtil.atan2(deltaX, deltaY)) - angle) < 90 || deltaX * deltaX + deltaY * deltaY > 4096) {
			if (Math.abs(newAngle - angle) < 15) {
				angle = newAngle;
			} else if (newAngle - angle >= 0 && newAngle - angle < 180 || newAngle - angle < -180) {
				angle = MathUtil.normalize(angle + 15);
			} else {
				angle = MathUtil.normalize(angle - 15);
			}
		}

		x += deltaX + dx >> 10;
		y += deltaY + dy >> 10;

		// Drops icons past frame 3. The i-- keeps the index on the element that moved into the
		// removed slot.
		for (int i = 0; i < trails.size(); ++i) {
			StatusIcon trail;
			(trail = (StatusIcon) trails.elementAt(i)).advance();
			if (trail.frame > 3) {
				trails.removeElementAt(i--);
			}
		}

	}

	/**
	 * Air-launched missiles draw a looping effect picked by spriteId and the global tick counter,
	 * with no sheet sprite or trails. Others draw a sheet region sized by level, then every trail.
	 */
	public final void paint(ScaledGraphics g) {
		int phase;
		if (isAir) {
			// For sprite 114, phases 0 to 3 of a 7-tick cycle draw effect 1299 and phases 4 to 6
			// draw 1307.
			phase = GameCanvas.tickCounter % 7;
			if (spriteId == 114) {
				if (phase < 4) {
					Effects.drawEffect(g, 1299, x, y, 0, 3);
					return;
				}

				Effects.drawEffect(g, 1307, x, y, 0, 3);
			} else {
				if (spriteId != 115) {
					if (spriteId == 116) {
						// For sprite 116 the cycle is 17 ticks: four 4-tick frames, then phase 16
						// draws nothing.
						if ((phase = GameCanvas.tickCounter % 17) < 4) {
							Effects.drawEffect(g, 1399, x, y, 0, 3);
							return;
						}

						if (phase < 8) {
							Effects.drawEffect(g, 1400, x, y, 0, 3);
							return;
						}

						if (phase < 12) {
							Effects.drawEffect(g, 1401, x, y, 0, 3);
							return;
						}

						if (phase < 16) {
							Effects.drawEffect(g, 1402, x, y, 0, 3);
							return;
						}
					} else if (spriteId == 139) {
						// Sprites 139, 144 and 163 use the same 20-tick sequence, and phases 16 to
						// 19 draw nothing.
						if ((phase = GameCanvas.tickCounter % 20) < 4) {
							Effects.drawEffect(g, 1459, x, y, 0, 3);
							return;
						}

						if (phase < 8) {
							Effects.drawEffect(g, 1380, x, y, 0, 3);
							return;
						}

						if (phase < 12) {
							Effects.drawEffect(g, 1461, x, y, 0, 3);
							return;
						}

						if (phase < 16) {
							Effects.drawEffect(g, 1382, x, y, 0, 3);
							return;
						}
					} else if (spriteId == 144 || spriteId == 163) {
						if ((phase = GameCanvas.tickCounter % 20) < 4) {
							Effects.drawEffect(g, 1459, x, y, 0, 3);
							return;
						}

						if (phase < 8) {
							Effects.drawEffect(g, 1380, x, y, 0, 3);
							return;
						}

						if (phase < 12) {
							Effects.drawEffect(g, 1461, x, y, 0, 3);
							return;
						}

						if (phase < 16) {
							Effects.drawEffect(g, 1382, x, y, 0, 3);
							return;
						}
					}

					return;
				}

				// Sprite 115 alternates 1379 with 1380 and 1382 over 20 ticks, and is blank in
				// phases 16 to 19.
				if ((phase = GameCanvas.tickCounter % 20) < 4) {
					Effects.drawEffect(g, 1379, x, y, 0, 3);
					return;
				}

				if (phase < 8) {
					Effects.drawEffect(g, 1380, x, y, 0, 3);
					return;
				}

				if (phase < 12) {
					Effects.drawEffect(g, 1379, x, y, 0, 3);
					return;
				}

				if (phase < 16) {
					Effects.drawEffect(g, 1382, x, y, 0, 3);
					return;
				}
			}

			return;
		}

		if (level > 100) {
			// Above level 100, 31x23 frames are stacked down the sheet and animFrame picks the row
			// at animFrame*23. Lower levels draw a fixed square from the sheet origin, and a level
			// of 0 or less draws nothing.
			g.drawRegion(Controller.spriteSheet, 0, animFrame * 23, 31, 23, transform, x, y, 0);
		} else if (level > 50 && level <= 100) {
			g.drawRegion(Controller.spriteSheet, 0, 0, 14, 14, transform, x, y, 0);
		} else if (level > 30 && level <= 50) {
			g.drawRegion(Controller.spriteSheet, 0, 0, 8, 8, transform, x, y, 0);
		} else if (level > 0 && level <= 30) {
			g.drawRegion(Controller.spriteSheet, 0, 0, 8, 8, transform, x, y, 0);
		}

		for (int i = 0; i < trails.size(); ++i) {
			StatusIcon trail;
			if ((trail = (StatusIcon) trails.elementAt(i)) != null) {
				trail.paint(g);
			}
		}

	}
}
