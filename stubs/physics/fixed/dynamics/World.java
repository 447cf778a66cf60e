// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file drives a JBox2D world for the game.
package physics.fixed.dynamics;

import java.util.ArrayList;
import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.WorldManifold;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.EdgeShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Settings;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

/**
 * The world the game steps once per frame.
 *
 * Units. Positions are world units with y pointing down; JBox2D gets them divided by
 * UNITS_PER_METRE. One game frame is 1/30 s. The game's velocity unit is 1/1024 world unit per
 * frame: a full-power shot (9450) moves about 9 units a frame. Gravity is in the same velocity
 * units gained per frame; the game's 100 is about 88 world units/s^2 (8.8 m/s^2 in JBox2D).
 * Masses are passed to JBox2D unchanged, as kilograms.
 *
 * Contacts. Each new touch between two bodies is recorded during the step; after the step the
 * listener hears of every one that involves a body with a trigger, once per body pair and step.
 * The impulse is (1 + e) * m * vn / 16, 16.16: vn is how fast the bodies closed along the contact
 * normal when they met (game velocity units), m their effective mass along it and e the mixed
 * elasticity. Resting bodies close at about 0, so they report about 0.
 */
public class World {

	static final float UNITS_PER_METRE = 10f;
	static final int FRAMES_PER_SECOND = 30;
	/** JBox2D steps per game frame. */
	static final int SUBSTEPS = 2;
	/** Game velocity for one world unit per frame. */
	static final double SPEED_PER_UNIT = 1024.0;
	static final double IMPULSE_DIVISOR = 16.0;
	/** Angular damping for dynamic circles, so that rolling comes to an end. */
	static final float ROLLING_DAMPING = 4f;

	private final org.jbox2d.dynamics.World physics;
	private final ArrayList<Body> bodies = new ArrayList<Body>();
	private final ArrayList<ContactTrigger> triggers = new ArrayList<ContactTrigger>();
	/** Work put off while JBox2D was locked. */
	private final ArrayList<Runnable> deferred = new ArrayList<Runnable>();
	/** New touches of this step: body, body, impulse. */
	private final ArrayList<Object[]> touches = new ArrayList<Object[]>();
	private final WorldManifold manifold = new WorldManifold();
	private ContactListener listener;

	public World() {
		physics = new org.jbox2d.dynamics.World(new Vec2(0, 0));
		physics.setContactListener(new Touches());
		setIterations(100);
	}

	/**
	 * The game calls this once on a new world, with 100. The stand-in reads the value as gravity:
	 * the velocity, in the game's units, that a falling body gains in one frame.
	 */
	public void setIterations(int gravity) {
		double unitsPerSecond2 = gravity / SPEED_PER_UNIT * FRAMES_PER_SECOND * FRAMES_PER_SECOND;
		physics.setGravity(new Vec2(0, (float) (unitsPerSecond2 / UNITS_PER_METRE)));
	}

	/** Adds a fixed ground line. Its body is not in the body list. */
	public void addGround(StaticLine line) {
		Body body = line.getBody();
		body.world = this;
		run(() -> attach(body));
	}

	/** Adds a body at the end of the body list. */
	public void addBody(Body body) {
		if (body.world != null) {
			return;
		}
		body.world = this;
		bodies.add(body);
		run(() -> attach(body));
	}

	/** Takes a body out. It keeps answering with its last position and velocity. */
	public void removeBody(Body body) {
		if (body.world != this) {
			return;
		}
		bodies.remove(body);
		body.world = null;
		run(() -> {
			if (body.physics != null) {
				physics.destroyBody(body.physics);
				body.physics = null;
			}
		});
	}

	public int getBodyCount() {
		return bodies.size();
	}

	/** The bodies in the order they were added, as a new array. */
	public Body[] getBodies() {
		return bodies.toArray(new Body[bodies.size()]);
	}

	public void setContactListener(ContactListener listener) {
		this.listener = listener;
	}

	public void addTrigger(ContactTrigger trigger) {
		if (!triggers.contains(trigger)) {
			triggers.add(trigger);
		}
	}

	public void removeTrigger(ContactTrigger trigger) {
		triggers.remove(trigger);
	}

	/** Advances one game frame, then reports the new contacts. */
	public void step() {
		runDeferred();
		touches.clear();
		float dt = 1f / (FRAMES_PER_SECOND * SUBSTEPS);
		for (int i = 0; i < SUBSTEPS; i++) {
			physics.step(dt, 10, 8);
		}
		runDeferred();
		for (int i = 0; i < bodies.size(); i++) {
			bodies.get(i).pull();
		}
		Object[][] found = touches.toArray(new Object[touches.size()][]);
		touches.clear();
		for (int i = 0; i < found.length; i++) {
			report((Body) found[i][0], (Body) found[i][1], ((Double) found[i][2]).doubleValue());
		}
	}

	private void report(Body a, Body b, double impulse) {
		// Bodies taken out by an earlier report are skipped.
		if (listener == null || a.world != this || b.world != this) {
			return;
		}
		for (int i = 0; i < triggers.size(); i++) {
			ContactTrigger trigger = triggers.get(i);
			if (trigger.matches(a, b) || trigger.matches(b, a)) {
				Body first = trigger.matches(a, b) ? a : b;
				Body second = first == a ? b : a;
				double raw = impulse * 65536.0;
				int value = raw >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) raw;
				listener.onContact(trigger, new Contact(first, second, value));
				return;
			}
		}
	}

	void bodyChanged(Body body) {
		run(() -> body.push());
	}

	/** Runs now, or after the step if JBox2D is locked. */
	private void run(Runnable work) {
		if (physics.isLocked()) {
			deferred.add(work);
		} else {
			work.run();
		}
	}

	private void runDeferred() {
		while (!deferred.isEmpty()) {
			deferred.remove(0).run();
		}
	}

	/** Makes the JBox2D body. */
	private void attach(Body body) {
		if (body.world != this || body.physics != null) {
			return;
		}
		Shape shape = body.shape;
		BodyDef def = new BodyDef();
		def.type = body.dynamic && body.movable ? BodyType.DYNAMIC : BodyType.STATIC;
		def.position.set((float) (body.x / UNITS_PER_METRE), (float) (body.y / UNITS_PER_METRE));
		def.angle = (float) body.angle;
		def.linearVelocity.set((float) (body.vx / UNITS_PER_METRE), (float) (body.vy / UNITS_PER_METRE));
		def.angularVelocity = (float) body.spin;
		def.fixedRotation = body.fixedRotation;
		def.active = body.collidable;
		def.bullet = body.dynamic && shape.isCircle();
		def.angularDamping = shape.isCircle() ? ROLLING_DAMPING : 0f;
		def.userData = body;
		body.physics = physics.createBody(def);

		double area = shape.area() / (UNITS_PER_METRE * UNITS_PER_METRE);
		double mass = shape.mass > 0 ? shape.mass : shape.area();
		FixtureDef fixture = new FixtureDef();
		fixture.density = area > 0 ? (float) (mass / area) : 0f;
		fixture.friction = (float) shape.friction;
		fixture.restitution = (float) shape.elasticity;
		fixture.filter.groupIndex = body.group > 0 ? -body.group : 0;
		int n = shape.vertexCount();
		if (n == 1) {
			CircleShape circle = new CircleShape();
			circle.m_radius = (float) (shape.circleRadius() / UNITS_PER_METRE);
			fixture.shape = circle;
			body.physics.createFixture(fixture);
		} else if (n == 2) {
			EdgeShape edge = new EdgeShape();
			edge.set(point(shape, 0), point(shape, 1));
			fixture.shape = edge;
			body.physics.createFixture(fixture);
		} else {
			// A convex polygon with more vertices than JBox2D takes is cut into a fan.
			int most = Settings.maxPolygonVertices;
			for (int start = 1; start < n - 1; start += most - 2) {
				int end = Math.min(start + most - 1, n);
				Vec2[] part = new Vec2[end - start + 1];
				part[0] = point(shape, 0);
				for (int i = start; i < end; i++) {
					part[i - start + 1] = point(shape, i);
				}
				PolygonShape polygon = new PolygonShape();
				polygon.set(part, part.length);
				fixture.shape = polygon;
				body.physics.createFixture(fixture);
			}
		}
		body.push();
	}

	private static Vec2 point(Shape shape, int i) {
		return new Vec2((float) (shape.vertexX(i) / UNITS_PER_METRE), (float) (shape.vertexY(i) / UNITS_PER_METRE));
	}

	/** Friction mixes as the square root of the product, elasticity as the product. */
	private static double mixedElasticity(Shape a, Shape b) {
		return Math.max(0, Math.min(1, a.elasticity * b.elasticity));
	}

	private static double mixedFriction(Shape a, Shape b) {
		return Math.sqrt(Math.max(0, a.friction) * Math.max(0, b.friction));
	}

	static int fixed(double value) {
		double raw = Math.round(value * 65536.0);
		return raw >= Integer.MAX_VALUE ? Integer.MAX_VALUE : raw <= Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) raw;
	}

	/** World units per second to game velocity units. */
	static double toGameSpeed(double unitsPerSecond) {
		return unitsPerSecond / FRAMES_PER_SECOND * SPEED_PER_UNIT;
	}

	static double fromGameSpeed(double speed) {
		return speed / SPEED_PER_UNIT * FRAMES_PER_SECOND;
	}

	/** Records new touches and sets the mixed friction and elasticity. */
	private final class Touches implements org.jbox2d.callbacks.ContactListener {

		public void beginContact(org.jbox2d.dynamics.contacts.Contact contact) {
			org.jbox2d.dynamics.Body pa = contact.getFixtureA().getBody();
			org.jbox2d.dynamics.Body pb = contact.getFixtureB().getBody();
			Body a = (Body) pa.getUserData();
			Body b = (Body) pb.getUserData();
			double impulse = closingImpulse(contact, pa, pb, mixedElasticity(a.shape, b.shape));
			for (int i = 0; i < touches.size(); i++) {
				Object[] t = touches.get(i);
				if ((t[0] == a && t[1] == b) || (t[0] == b && t[1] == a)) {
					t[2] = Double.valueOf(Math.max(impulse, ((Double) t[2]).doubleValue()));
					return;
				}
			}
			touches.add(new Object[] { a, b, Double.valueOf(impulse) });
		}

		public void endContact(org.jbox2d.dynamics.contacts.Contact contact) {
		}

		public void preSolve(org.jbox2d.dynamics.contacts.Contact contact, Manifold oldManifold) {
			Shape a = ((Body) contact.getFixtureA().getBody().getUserData()).shape;
			Shape b = ((Body) contact.getFixtureB().getBody().getUserData()).shape;
			contact.setFriction((float) mixedFriction(a, b));
			contact.setRestitution((float) mixedElasticity(a, b));
		}

		public void postSolve(org.jbox2d.dynamics.contacts.Contact contact, ContactImpulse impulse) {
		}

		/** The impulse of the first touch, in game units (see the class comment). */
		private double closingImpulse(org.jbox2d.dynamics.contacts.Contact contact, org.jbox2d.dynamics.Body pa, org.jbox2d.dynamics.Body pb, double e) {
			int count = contact.getManifold().pointCount;
			if (count == 0) {
				return 0;
			}
			contact.getWorldManifold(manifold);
			Vec2 n = manifold.normal;
			Vec2 p = new Vec2();
			for (int i = 0; i < count; i++) {
				p.addLocal(manifold.points[i]);
			}
			p.mulLocal(1f / count);
			Vec2 va = pa.getLinearVelocityFromWorldPoint(p);
			Vec2 vb = pb.getLinearVelocityFromWorldPoint(p);
			double closing = -((vb.x - va.x) * n.x + (vb.y - va.y) * n.y);
			if (closing <= 0) {
				return 0;
			}
			Vec2 ra = p.sub(pa.getWorldCenter());
			Vec2 rb = p.sub(pb.getWorldCenter());
			double rna = ra.x * n.y - ra.y * n.x;
			double rnb = rb.x * n.y - rb.y * n.x;
			double k = pa.m_invMass + pb.m_invMass + pa.m_invI * rna * rna + pb.m_invI * rnb * rnb;
			if (k <= 0) {
				return 0;
			}
			// kg * m/s turned into mass * game velocity units.
			double gameSpeed = toGameSpeed(closing * UNITS_PER_METRE);
			return (1 + e) * gameSpeed / k / IMPULSE_DIVISOR;
		}
	}
}
