// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file is the game's handle on one JBox2D body.
package physics.fixed.dynamics;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Filter;
import org.jbox2d.dynamics.Fixture;
import physics.fixed.dynamics.math.Vector2;

/**
 * A body in the world. The state the game reads (position, angle, velocity) is kept here and
 * copied from JBox2D after every step, so a body taken out of the world still answers with its
 * last state. Positions are world units (y down); velocities are in the game's velocity units
 * (see World); angles are radians times 2^24.
 */
public class Body {

	final Shape shape;
	final boolean dynamic;
	/** Position in world units. */
	double x;
	double y;
	/** Angle in radians. */
	double angle;
	/** Velocity in world units per second. */
	double vx;
	double vy;
	/** Spin in radians per second. */
	double spin;
	boolean fixedRotation;
	boolean collidable = true;
	boolean movable = true;
	int group;
	/** The world the body is in, or null. */
	World world;
	/** The JBox2D body while the body is in a world. */
	org.jbox2d.dynamics.Body physics;

	/** position is 16.16 world units; it is copied. */
	public Body(Vector2 position, Shape shape, boolean dynamic) {
		this.shape = shape;
		this.dynamic = dynamic;
		x = position.x / 65536.0;
		y = position.y / 65536.0;
	}

	public Shape getShape() {
		return shape;
	}

	/** Position, 16.16 world units. */
	public Vector2 getPosition() {
		return new Vector2(World.fixed(x), World.fixed(y));
	}

	/** Velocity, 16.16 game velocity units. */
	public Vector2 getVelocity() {
		return new Vector2(World.fixed(World.toGameSpeed(vx)), World.fixed(World.toGameSpeed(vy)));
	}

	/** Velocity, 16.16 game velocity units. */
	public void setVelocity(Vector2 velocity) {
		vx = World.fromGameSpeed(velocity.x / 65536.0);
		vy = World.fromGameSpeed(velocity.y / 65536.0);
		changed();
	}

	/** Angle in radians times 2^24, between minus and plus half a turn. */
	public int getAngle() {
		double a = Math.IEEEremainder(angle, 2 * Math.PI);
		return (int) Math.round(a * 16777216.0);
	}

	/** Angle in radians times 2^24. */
	public void setRotation(int angle) {
		this.angle = angle / 16777216.0;
		changed();
	}

	public void setRotationDegrees(int degrees) {
		angle = Math.toRadians(degrees);
		changed();
	}

	public void setFixedRotation(boolean fixedRotation) {
		this.fixedRotation = fixedRotation;
		changed();
	}

	/** Bodies with the same group above 0 do not collide with each other. */
	public void setCollisionGroup(int group) {
		this.group = group;
		changed();
	}

	/** A body that does not collide is also left out of the simulation: it stays where it is. */
	public void setCollidable(boolean collidable) {
		this.collidable = collidable;
		changed();
	}

	/** A body that is not enabled does not move; if it collides, it acts as a fixed obstacle. */
	public void setEnabled(boolean enabled) {
		movable = enabled;
		changed();
	}

	/** Vertices in world space, 16.16, in the shape's order (one vertex for a circle). */
	public Vector2[] getVertices() {
		Vector2[] out = new Vector2[shape.vertexCount()];
		for (int i = 0; i < out.length; i++) {
			out[i] = toWorld(shape.vertexX(i), shape.vertexY(i));
		}
		return out;
	}

	/** A point given around the body's position, 16.16, turned into world space. */
	public Vector2 getWorldPoint(Vector2 local) {
		return toWorld(local.x / 65536.0, local.y / 65536.0);
	}

	private Vector2 toWorld(double lx, double ly) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		return new Vector2(World.fixed(x + lx * c - ly * s), World.fixed(y + lx * s + ly * c));
	}

	/** True if JBox2D moves this body. */
	boolean simulated() {
		return dynamic && movable && collidable;
	}

	private void changed() {
		if (!simulated()) {
			vx = 0;
			vy = 0;
			spin = 0;
		}
		if (world != null) {
			world.bodyChanged(this);
		}
	}

	/** Copies the state from JBox2D. */
	void pull() {
		if (physics == null || !simulated()) {
			return;
		}
		Vec2 p = physics.getPosition();
		Vec2 v = physics.getLinearVelocity();
		x = p.x * World.UNITS_PER_METRE;
		y = p.y * World.UNITS_PER_METRE;
		angle = physics.getAngle();
		vx = v.x * World.UNITS_PER_METRE;
		vy = v.y * World.UNITS_PER_METRE;
		spin = physics.getAngularVelocity();
	}

	/** Copies the state to JBox2D. The JBox2D world must not be locked. */
	void push() {
		if (physics == null) {
			return;
		}
		BodyType type = dynamic && movable ? BodyType.DYNAMIC : BodyType.STATIC;
		if (physics.getType() != type) {
			physics.setType(type);
		}
		if (physics.isActive() != collidable) {
			physics.setActive(collidable);
		}
		physics.setFixedRotation(fixedRotation);
		physics.setTransform(new Vec2((float) (x / World.UNITS_PER_METRE), (float) (y / World.UNITS_PER_METRE)), (float) angle);
		if (type == BodyType.DYNAMIC) {
			physics.setLinearVelocity(new Vec2((float) (vx / World.UNITS_PER_METRE), (float) (vy / World.UNITS_PER_METRE)));
			physics.setAngularVelocity((float) spin);
			physics.setAwake(true);
		}
		int groupIndex = group > 0 ? -group : 0;
		for (Fixture f = physics.getFixtureList(); f != null; f = f.getNext()) {
			if (f.getFilterData().groupIndex != groupIndex) {
				Filter filter = new Filter();
				filter.set(f.getFilterData());
				filter.groupIndex = groupIndex;
				f.setFilterData(filter);
			}
		}
	}
}
