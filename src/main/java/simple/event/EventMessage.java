/*
 * Immutable holder passed from the input queue to the Engine. GameAction sends "keyPressed" or
 * "keyReleased" with an empty param and a KeyEvent as data.
 */
package simple.event;

/**
 * An event for the application: where it comes from, its name, a parameter and its data.
 */
public final class EventMessage {

	public final String source;
	public final String name;
	public final String param;
	public final Object data;

	public EventMessage(String source, String name, String param, Object data) {
		this.source = source;
		this.name = name;
		this.param = param;
		this.data = data;
	}
}
