/*
 * Plain mutable record attached to a physics body. Game code reads and writes health, type and
 * material directly. A new body starts at full health with a timer of 1000.
 */
package sk.minotra.angrysoldiers;

/**
 * The game's data for one physics body. Type: 2 cannon, 3 block, 4 enemy, 5 shot, 6 split shot,
 * 7 speed-up shot, 8 explosive shot, 16 split fragment, 18 explosion fragment. Material: 1 wood,
 * 2 stone, 3 steel, 4 cannon.
 */
public final class BodyInfo {

	/* 10000 is full health; -1 and below mark a destroyed body whose animation is playing */
	public int health = 10000;
	/**
	 * One of the type codes above, stored in a byte.
	 */
	public byte type;
	public byte material;
	/* Life of an explosion fragment, less 33 on each painted frame */
	public int timer = 1000;

	/* The owner and the name only tell the body apart when it is made; nothing reads them later */
	public BodyInfo(GameScreen2 owner, String name, byte type, byte material) {
		this.type = type;
		this.material = material;
	}
}
