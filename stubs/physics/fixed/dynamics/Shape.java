// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file keeps a body's outline and material for it.
package physics.fixed.dynamics;

import physics.fixed.dynamics.math.Vector2;

/**
 * The outline and material of a body. Vertices are 16.16 world units around the body's
 * position. One vertex means a circle whose radius is that vertex's y; two vertices are a line;
 * three or more are a convex polygon.
 */
public class Shape {

	private final Vector2[] vertices;
	/** Mass in the game's mass units (JBox2D gets the same number in kilograms). */
	double mass;
	/** Mass per square world unit. */
	double density;
	/** Friction, 1.0 being 100 percent. */
	double friction = 0.5;
	/** Elasticity (bounce), 1.0 being 100 percent. */
	double elasticity;

	/** Copies the points, 16.16 world units, in the order given. */
	public Shape(Vector2[] points) {
		vertices = new Vector2[points.length];
		for (int i = 0; i < points.length; i++) {
			vertices[i] = new Vector2(points[i]);
		}
	}

	/** A rectangle of the given whole width and height, centred on the body. */
	public static Shape box(int width, int height) {
		int hw = (width << 16) / 2;
		int hh = (height << 16) / 2;
		// Vertices 0 and 1 are the rear (left) edge, 2 and 3 the front (right) edge.
		return new Shape(new Vector2[] { new Vector2(-hw, -hh), new Vector2(-hw, hh), new Vector2(hw, hh), new Vector2(hw, -hh) });
	}

	/** A circle of the given whole radius. */
	public static Shape circle(int radius) {
		return new Shape(new Vector2[] { Vector2.of(0, radius) });
	}

	/** Mass as a whole number. */
	public void setMass(int mass) {
		this.mass = mass;
	}

	/** Friction in percent. */
	public void setFriction(int percent) {
		friction = percent / 100.0;
	}

	/** Elasticity in percent. */
	public void setBounce(int percent) {
		elasticity = percent / 100.0;
	}

	/** Mass per square world unit, 16.16. Takes effect in computeMass(). */
	public void setDensity(int density) {
		this.density = density / 65536.0;
	}

	/** Friction as 16.16, 1.0 being 100 percent. */
	public void setFrictionFactor(int friction) {
		this.friction = friction / 65536.0;
	}

	/** Elasticity as 16.16, 1.0 being 100 percent. */
	public void setElasticity(int elasticity) {
		this.elasticity = elasticity / 65536.0;
	}

	/** Sets the mass to density times area. */
	public void computeMass() {
		mass = density * area();
	}

	/** Copies of the vertices, in the order they were given. */
	public Vector2[] getVertices() {
		Vector2[] copy = new Vector2[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			copy[i] = new Vector2(vertices[i]);
		}
		return copy;
	}

	/** Bounding radius around the body's position, 16.16. */
	public int getRadius() {
		return (int) Math.round(boundingRadius() * 65536.0);
	}

	int vertexCount() {
		return vertices.length;
	}

	boolean isCircle() {
		return vertices.length == 1;
	}

	/** Radius of a circle in world units. */
	double circleRadius() {
		return Math.abs(vertices[0].y / 65536.0);
	}

	double vertexX(int i) {
		return vertices[i].x / 65536.0;
	}

	double vertexY(int i) {
		return vertices[i].y / 65536.0;
	}

	double boundingRadius() {
		if (isCircle()) {
			return circleRadius();
		}
		double max = 0;
		for (int i = 0; i < vertices.length; i++) {
			max = Math.max(max, Math.sqrt(vertexX(i) * vertexX(i) + vertexY(i) * vertexY(i)));
		}
		return max;
	}

	/** Area in square world units. */
	double area() {
		if (isCircle()) {
			return Math.PI * circleRadius() * circleRadius();
		}
		double twice = 0;
		for (int i = 0; i < vertices.length; i++) {
			int j = (i + 1) % vertices.length;
			twice += vertexX(i) * vertexY(j) - vertexX(j) * vertexY(i);
		}
		return Math.abs(twice) / 2;
	}
}
