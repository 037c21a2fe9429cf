package WelraTec;

/**
 * A function evaluated over a window: its frame (row positions) and the group row it is bound to.
 */
public interface WindowExpression {

	/**
	 * Frame bounds are row positions in the window, read and moved through these getters and
	 * setters.
	 */
	int getFrameStart();

	void setFrameStart(int frameStart);

	int getFrameEnd();

	void setFrameEnd(int frameEnd);

	/**
	 * Binds the group row whose column {@code index} holds this function's state.
	 */
	void bindRow(Row row, int index, boolean isNewRow);

	Row getLastRow();
}
