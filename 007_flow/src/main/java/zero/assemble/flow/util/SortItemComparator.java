package zero.assemble.flow.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * The comparator used to compare two SortItems in descending or ascending order.
 */
public class SortItemComparator implements Comparator<SortItem>, Serializable {
	private static final long serialVersionUID = 7993137441926122128L;

	private List<OrderItem> orders;

	public SortItemComparator(List<OrderItem> orders) {
		this.orders = orders;
	}

	/**
	 * Compares item values key by key, in the order of orders, and the first difference decides.
	 * Each key's ascending flag flips the sign. A null sorts after any non-null in both
	 * directions. Each item must hold at least orders.size() values.
	 */
	public int compare(SortItem item1, SortItem item2) {
		int n = orders.size();
		for (int i=0; i < n; i ++) {
			// Always put "null" at the end, no matter if "ascending is in effect or not
			Comparable a = item1.objects.get(i);
			Comparable b = item2.objects.get(i);
			boolean order = orders.get(i).isAscending();
			int k = 0;

			if (a == null) {
				if (b == null)
					continue;
				else
					return 1;
			}
			if (b == null) {
				return -1;
			}

			if (a instanceof String) {
				String strA = (String)a;
				String strB = (String)b;
				k = strA.compareTo(strB);
			}
			else {
				k = a.compareTo(b);
			}

			if ((order && k < 0) || (!order && k > 0)) {
				return -1;
			}
			else if ((order && k > 0) || (!order && k < 0)) {
				return 1;
			}
		}

		return 0;
	}
}
