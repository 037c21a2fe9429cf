package WelraTec;

/**
 * Row source: fetch rows by index, test for more, set a listener, close; each call may throw
 * SchemaException.
 */
public abstract interface RowCursor2
{
	public abstract ResultRow fetchRow(int index)
			throws SchemaException;

	public abstract boolean hasMore()
			throws SchemaException;

	public abstract void setListener(RowListener listener)
			throws SchemaException;

	public abstract void close()
			throws SchemaException;
}
