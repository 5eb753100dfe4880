/*
 * Runs SQL over in-memory Java data through a Data obtained with no connection, using lists,
 * arrays, iterators, sets and primitive arrays as the FROM source. Each source marker is followed
 * by a semicolon and the element type, as in "?1;<class name> AS c". Columns are bean properties,
 * or VALUE for primitive elements. Rows come back as maps with upper-case keys, as scalars or as
 * arrays. The last test expects an update over a collection, and a statement with no collection
 * source, to be refused.
 */
package pdq.qoc;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.factory.DataFactory;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Queries over in-memory collections: DataFactory.getData() without a connection. */
public class QueryOverCollectionTest {

	public static class City {
		private final String name;
		private final int people;

		public City(String name, int people) {
			this.name = name;
			this.people = people;
		}

		public String getName() {
			return name;
		}

		public int getPeople() {
			return people;
		}
	}

	/**
	 * Class.getName gives the binary name, with '$' before the nested City, and that text is what
	 * follows the semicolon in each FROM clause.
	 */
	private static final String CITY = City.class.getName();
	/**
	 * Only Oslo (700) and Rome (2800) exceed 500, so the first query returns exactly those two
	 * rows, ordered by name.
	 */
	private static final List<City> CITIES = List.of(new City("Oslo", 700), new City("Bergen", 290), new City("Rome", 2800));

	@Test
	public void listOfBeansWithPropertyAndParameter() {
		List<Map<String, Object>> rows = DataFactory.getData().queryList(
				"SELECT name, people FROM ?1;" + CITY + " AS c WHERE people > ?2 ORDER BY name", CITIES, 500);
		assertEquals("[{NAME=Oslo, PEOPLE=700}, {NAME=Rome, PEOPLE=2800}]", rows.toString());
	}

	@Test
	public void arrayOfBeans() {
		City[] array = CITIES.toArray(new City[0]);
		// The (Object) cast keeps the City[] as one varargs parameter; without it Java would
		// spread the three cities into three separate parameters.
		assertArrayEquals(new String[] {"Bergen", "Oslo", "Rome"},
				DataFactory.getData().queryArray("SELECT name FROM ?;" + CITY + " AS c ORDER BY name", String.class, (Object) array));
	}

	@Test
	public void iteratorAndIterable() {
		Data data = DataFactory.getData();
		// ?1 is the source and ?2 the LIKE pattern, so the same text runs once over an Iterator
		// and once over a Set.
		String sql = "SELECT name FROM ?1;" + CITY + " AS c WHERE name LIKE ?2";
		assertEquals(List.of("Rome"), data.queryList(sql, String.class, CITIES.iterator(), "R%"));
		assertEquals(List.of("Bergen"), data.queryList(sql, String.class, new LinkedHashSet<>(CITIES), "B%"));
	}

	@Test
	public void primitiveArray() {
		Data data = DataFactory.getData();
		// An int element exposes a single column, VALUE; of 1, 5 and 9 only 5 and 9 pass "value >
		// 2".
		assertEquals("[{VALUE=5}, {VALUE=9}]", data.queryList("SELECT value FROM ?1;int AS n WHERE value > ?2", new int[] {1, 5, 9}, 2).toString());
		assertEquals(List.of(2.5), data.queryList("SELECT * FROM ?1;double AS d", Double.class, new double[] {2.5}));
	}

	@Test
	public void unsupportedCallsAndArguments() {
		Data data = DataFactory.getData();
		// The error is checked by the code in its message prefix, not by its wording.
		DataRuntimeException e = assertThrows(DataRuntimeException.class, () -> data.update("DELETE FROM ?1;" + CITY + " AS c", CITIES));
		assertTrue(e.getMessage().startsWith("[pdq][10251]"), e.getMessage());
		e = assertThrows(DataRuntimeException.class, () -> data.queryList("VALUES ?", 1));
		assertTrue(e.getMessage().startsWith("[pdq][10125]"), e.getMessage());
	}
}
