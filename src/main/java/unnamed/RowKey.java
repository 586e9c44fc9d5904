package unnamed;

/**
 * Immutable key of row, column, depth and timestamp, all fixed at construction.
 */
public final class RowKey
{
	public final int	rowIndex;
	public final int	colIndex;
	public final int	depth;
	public final long	timestamp;

	public RowKey(int rowIndex, int colIndex, int depth, long timestamp)
	{
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.depth = depth;
		this.timestamp = timestamp;
	}
}
