/*
 * Runs NssTemplate against an in-memory H2 database through Spring's JdbcTemplate and
 * DataSourceTransactionManager. The annotated Item class maps to the ITEM table. One test covers
 * insert, lookup by key, raw update and query, commit and rollback, a null column, and reuse of a
 * finished transaction.
 */
package kr.tordetor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class NssTemplateTest {

	/**
	 * Table ITEM with ID as its key, which is what get looks rows up by.
	 */
	@NssModel(table = "ITEM", key = "ID")
	public static class Item {
		private String id = "";
		private String name = "";
		private int qty;

		public Item() {
		}

		Item(String id, String name, int qty) {
			this.id = id;
			this.name = name;
			this.qty = qty;
		}

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getQty() { return qty; }
		public void setQty(int qty) { this.qty = qty; }

		/**
		 * Marked ignored; ITEM has no column for it.
		 */
		@NssIgnore
		public String getLabel() { return name + "#" + qty; }
	}

	/**
	 * Fixes the type argument to Item in a named subclass.
	 */
	static class ItemDao extends NssTemplate<Item> {
	}

	@Test
	void addsReadsUpdatesAndKeepsOrDropsByTransaction() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so
		// the table survives from one statement to the next.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:nss;DB_CLOSE_DELAY=-1");
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		jdbc.execute("CREATE TABLE ITEM (ID VARCHAR(20) PRIMARY KEY, NAME VARCHAR(20), QTY INT)");
		ItemDao dao = new ItemDao();
		dao.setJdbcTemplate(jdbc);
		dao.setTransactionManager(new DataSourceTransactionManager(ds));
		// Called by hand because no Spring container runs here, after both setters.
		dao.afterPropertiesSet();

		dao.add(new Item("A", "apple", 3));
		Item a = dao.get("A");
		assertEquals("apple", a.getName());
		assertEquals(3, a.getQty());
		// A missing key gives null, not an exception.
		assertNull(dao.get("NONE"));

		dao.update("UPDATE ITEM SET QTY=? WHERE ID=?", 5, "A");
		assertEquals(5, dao.getInt("SELECT QTY FROM ITEM WHERE ID=?", "A"));

		// B is added between begin and commit, and C between begin and rollback, so the list below
		// holds only A and B.
		NssTrx kept = dao.begin();
		dao.add(new Item("B", "banana", 1));
		dao.commit(kept);
		NssTrx dropped = dao.begin();
		dao.add(new Item("C", "cherry", 2));
		dao.rollback(dropped);
		List<Item> all = dao.list("SELECT * FROM ITEM WHERE QTY>? ORDER BY ID", 0);
		assertEquals(List.of("A", "B"), all.stream().map(Item::getId).toList());

		// A null name is stored as SQL NULL and comes back as null, not as the empty default.
		dao.add(new Item("D", null, 4));
		assertNull(dao.get("D").getName());

		// kept is already committed, so committing it again is rejected.
		assertThrows(IllegalArgumentException.class, () -> dao.commit(kept));
	}
}
