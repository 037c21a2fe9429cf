package WelraTec;

import java.sql.Types;

/**
 * Default bounds of a result column by SQL type: precision (start), scale (frame) and
 * display size (end).
 */
public final class FrameDefaults {

	private FrameDefaults() {
	}

	public static int startBound(int type) {
		switch (type) {
		// Precision in decimal digits; TINYINT needs 3 to hold 127.
		case Types.TINYINT: return 3;
		case Types.SMALLINT: return 5;
		case Types.INTEGER: return 10;
		case Types.BIGINT: return 19;
		case Types.DECIMAL: return 38;
		case Types.REAL: return 7;
		case Types.DOUBLE: return 15;
		default: return 0;
		}
	}

	/**
	 * The scale: only a DECIMAL has one, at most its display size.
	 */
	public static int frameBound(int type, int endBound) {
		// With DECIMAL's display size of 40 the scale is 10; a smaller display size caps it.
		return type == Types.DECIMAL ? Math.min(10, endBound) : 0;
	}

	public static int endBound(int type) {
		switch (type) {
		// One more than the precision for the sign: -128 is 4 characters and the smallest BIGINT
		// is 20.
		case Types.TINYINT: return 4;
		case Types.SMALLINT: return 6;
		case Types.INTEGER: return 11;
		case Types.BIGINT: return 20;
		case Types.DECIMAL: return 40;
		case Types.REAL: return 14;
		case Types.DOUBLE: return 24;
		default: return 0;
		}
	}
}
