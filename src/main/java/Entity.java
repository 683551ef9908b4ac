/**
 * Anything placed on the map, by its top-left corner in world pixels.
 */
public class Entity {
	int x;
	int y;
}
