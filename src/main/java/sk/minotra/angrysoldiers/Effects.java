/*
 * Keeps all particles in parallel arrays indexed by slot. The emit methods fill slots through add,
 * update moves every live particle one step, and paint draws the live ones of one layer. A slot is
 * live while its life is above 0, and reset marks every slot dead. create returns the one shared
 * instance.
 */
package sk.minotra.angrysoldiers;

import app.screen.Painter;
import java.util.Random;

/**
 * Particles: smoke puffs at the cannon (layer 1) and debris bursts from hit bodies (layer 4).
 * Positions are in 16.16 world units, like the bodies, and are drawn scaled with the game
 * screen's zoom, less the camera. The pool is fixed; a new particle takes the oldest slot when
 * it is full.
 */
public final class Effects {

	public static final int LAYER_SMOKE = 1;
	public static final int LAYER_DEBRIS = 4;

	private static final int MAX_PARTICLES = 64;
	private static final int DEBRIS_COUNT = 8;
	/**
	 * Lifetimes are counted in calls to update.
	 */
	private static final int SMOKE_LIFE = 12;
	private static final int DEBRIS_LIFE = 30;
	/* 0.25 px per update per update */
	private static final int GRAVITY = 16384;

	private static Effects instance = null;

	/* Particles do not fall below this line (16.16) */
	public int groundLevel = FixedPoint.toFixed(195);

	private int[] x = new int[MAX_PARTICLES];
	private int[] y = new int[MAX_PARTICLES];
	private int[] vx = new int[MAX_PARTICLES];
	private int[] vy = new int[MAX_PARTICLES];
	private int[] life = new int[MAX_PARTICLES];
	private int[] color = new int[MAX_PARTICLES];
	private int[] layer = new int[MAX_PARTICLES];
	private int next = 0;
	private Random random = new Random();

	public static Effects create() {
		if (instance == null) {
			instance = new Effects();
		}
		return instance;
	}

	private Effects() {
	}

	public final void reset() {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			life[i] = 0;
		}
		next = 0;
	}

	/* A smoke puff at (px, py) in world pixels */
	public final void emitSpark(int px, int py, int rgb) {
		// Smoke drifts -0.25 to 0.25 px sideways and rises 0.5 to 1 px per update.
		add(px, py, randomFixed(-16384, 16384), randomFixed(-65536, -32768), SMOKE_LIFE, rgb, LAYER_SMOKE);
	}

	/* A burst of debris at (px, py) in world pixels */
	public final void emitDebris(int px, int py, int rgb) {
		for (int i = 0; i < DEBRIS_COUNT; i++) {
			// Each piece flies -3 to 3 px sideways and 1 to 4 px up per update.
			add(px, py, randomFixed(-196608, 196608), randomFixed(-262144, -65536), DEBRIS_LIFE, rgb, LAYER_DEBRIS);
		}
	}

	public final void update() {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (life[i] <= 0) {
				continue;
			}
			life[i]--;
			x[i] += vx[i];
			y[i] += vy[i];
			if (layer[i] == LAYER_DEBRIS) {
				vy[i] += GRAVITY;
				// Debris bounces off the ground at half speed.
				if (y[i] > groundLevel) {
					y[i] = groundLevel;
					// Landing at 2 px per update (131072) sends it back up at 1 px per update
					// (-65536).
					vy[i] = -vy[i] / 2;
					vx[i] /= 2;
				}
			} else {
				// Smoke slows down as it rises.
				vx[i] = vx[i] * 7 / 8;
				// Speeds shrink to 7/8 each update, so after 12 updates about a fifth is left.
				vy[i] = vy[i] * 7 / 8;
			}
		}
	}

	/* Draws the particles of one layer, less the camera (camX, camY) in screen pixels */
	public final void paint(Painter g, int group, int camX, int camY) {
		GameScreen2 screen = MyApplication.gameScreen;
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (life[i] <= 0 || layer[i] != group) {
				continue;
			}
			// The arithmetic shift floors toward minus infinity.
			int px = FixedPoint.toInt(x[i]);
			int py = FixedPoint.toInt(y[i]);
			if (screen != null) {
				// When a game screen exists, positions pass through its scaleValue before the
				// camera is taken off.
				px = screen.scaleValue(px);
				py = screen.scaleValue(py);
			}
			int size = 2;
			if (group == LAYER_SMOKE) {
				// A puff grows as it ages.
				size = 2 + (SMOKE_LIFE - life[i]) / 3;
			}
			g.setColor(color[i]);
			// The square is centred on the particle.
			g.fillRect(px - camX - size / 2, py - camY - size / 2, size, size);
		}
	}

	private void add(int px, int py, int fvx, int fvy, int ticks, int rgb, int group) {
		int i = next;
		// next cycles through all slots in order, so the new particle overwrites the next slot
		// whether or not it is still live.
		next = (next + 1) % MAX_PARTICLES;
		// World pixels must lie within -32768 to 32767 to fit in 16.16.
		x[i] = FixedPoint.toFixed(px);
		y[i] = FixedPoint.toFixed(py);
		vx[i] = fvx;
		vy[i] = fvy;
		life[i] = ticks;
		color[i] = rgb;
		layer[i] = group;
	}

	/* A random 16.16 value from min to max */
	private int randomFixed(int min, int max) {
		// Masking after widening gives 0 to 2^31 - 1, never negative. The modulo picks one of max
		// - min + 1 values: -16384 to 16384 gives 32769.
		return min + (int) ((random.nextInt() & 0x7fffffffL) % (max - min + 1));
	}
}
