package zero.assemble.flow.util;

import java.util.List;

/**
 * A node to sort: its place before sorting and its sort keys, one per order item.
 */
@SuppressWarnings("rawtypes")
public class SortItem {
	private final int index;

	final List<Comparable> objects;

	public SortItem(int index, List<Comparable> objects) {
		this.index = index;
		this.objects = objects;
	}

	public int getIndex() {
		return index;
	}
}
