/*
 * Mutable record of one pointer sample. The copy constructor takes every field, so the copy stays
 * unchanged when the original is later changed.
 */
package simple.input;

public final class PointerEvent {

	public int id;
	public int x;
	public int y;
	public int pressure;
	public int area;
	/* 1 move, 2 press, 3 release, 4 drag */
	public int type;

	public PointerEvent() {
	}

	public PointerEvent(PointerEvent other) {
		id = other.id;
		x = other.x;
		y = other.y;
		pressure = other.pressure;
		area = other.area;
		type = other.type;
	}
}
