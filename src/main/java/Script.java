/**
 * One story script. Row 0 holds the script number and, in [1], the position it is bound to; row 1
 * the level; row 2 the condition count in [0]; the conditions follow from row 3, then the commands
 * from offset. A row with -100 in [0] ends the commands, and the last row's [0] is the next
 * position.
 */
public final class Script {
	short[][] rows;
	int offset;
	int cursor;

	Script(short[][] rows) {
		this.rows = rows;
		offset = 3 + rows[2][0];
	}

	void reset() {
		cursor = 0;
	}
}
