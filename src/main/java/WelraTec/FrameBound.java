package WelraTec;

/**
 * Enumerates the bounds of a window frame.
 */
public enum FrameBound {
	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	UNBOUNDED_PRECEDING,
	UNBOUNDED_FOLLOWING,
	CURRENT_ROW,
	PRECEDING,
	FOLLOWING,
}
