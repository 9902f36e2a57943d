/*
 * Integration tests that run the id generators against the real database behind the Spring
 * "dataSource" bean and check the ids they hand out against rows the tests insert themselves. The
 * class setup builds one shared DataSource and creates two extra tables. Before each test, four
 * tables are emptied, so every test starts with no stored ids and no block reservations. The
 * static helpers run single statements, read a stored block end, and compute the month segment
 * that string ids carry. Each test configures a generator, calls start before nextId, and
 * sometimes calls stop or starts a second instance to check what was persisted.
 */
package sacred.alliance.magic.module.id;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The id generators on the MariaDB that .ci/db starts, through spring/datasource.xml.
 */
public class IdGeneratorTest {

	/**
	 * Shared by every test and helper and set only in the BeforeClass method, so sql and endId
	 * must not run before it.
	 */
	static DataSource dataSource;

	@BeforeClass
	public static void dataSource() throws Exception {
		dataSource = (DataSource) new ClassPathXmlApplicationContext("spring/datasource.xml", "spring/sacred-prop.xml")
				.getBean("dataSource");
		// "if not exists" lets the suite rerun against a database that already has these tables;
		// sacred_role is not created here, so it must already exist.
		sql("create table if not exists test_role_b (roleid varchar(64) not null primary key)");
		sql("create table if not exists test_numbers (id int not null primary key)");
	}

	@Before
	public void empty() throws Exception {
		// Clearing idgen_string_id removes earlier block reservations, which is why the string
		// generator test can expect its first reserved end to be 10.
		for (String table : new String[] { "sacred_role", "test_role_b", "test_numbers", "idgen_string_id" }) {
			sql("delete from " + table);
		}
	}

	/**
	 * Each call takes its own connection and closes it in finally, binding values to the
	 * placeholders in order from index 1; the return value is executeUpdate's row count.
	 */
	static int sql(String sql, Object... values) throws Exception {
		Connection c = dataSource.getConnection();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		} finally {
			c.close();
		}
	}

	/**
	 * A missing (appId, serverId) row fails the assertion instead of yielding a default, so
	 * callers only use this after a generator has started.
	 */
	static long endId(int appId, int serverId) throws Exception {
		Connection c = dataSource.getConnection();
		try {
			PreparedStatement ps = c.prepareStatement("select endId from idgen_string_id where appId=? and serverId=?");
			ps.setInt(1, appId);
			ps.setInt(2, serverId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			return rs.getLong(1);
		} finally {
			c.close();
		}
	}

	/** Base-36 months since the start of 2011, counted from 2010 as the generator counts them. */
	static String segment() {
		// Calendar.MONTH starts at 0; for example, a year offset of 3 and month 0 give (3-1)*12+0
		// = 24, which is "o" in base 36 and is padded to "000o" and cut to "00o", so the segment
		// is always three characters wide.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR) - 2010;
		String value = "000" + Integer.toString((year >= 1 ? (year - 1) * 12 : 0) + now.get(Calendar.MONTH), 36);
		return value.substring(value.length() - 3);
	}

	/**
	 * Only sets configuration and never starts the generator; it also accepts
	 * MultiDbMemoryIdGenerator, which therefore extends DbMemoryIdGenerator.
	 */
	static DbMemoryIdGenerator roleIds(DbMemoryIdGenerator gen, String prefix, int length) throws Exception {
		gen.setDataSource(dataSource);
		gen.setPrefix(prefix);
		gen.setIdStrLength(length);
		gen.setPkColumn("roleid");
		gen.setTableName("sacred_role");
		return gen;
	}

	@Test
	public void dbMemoryIdGeneratorResumesAfterTheStoredMaximumOfItsMonth() throws Exception {
		String seg = segment();
		// A length of 8 minus the 3 segment characters leaves a 5-digit base-36 counter, so the
		// first id on an empty table is 00001.
		DbMemoryIdGenerator gen = roleIds(new DbMemoryIdGenerator(), "000", 8);
		gen.start();
		assertEquals("000" + seg + "00001", gen.nextId());
		// Only the first row counts: 000zz + 1 in base 36 is 00100 (1295 + 1 = 1296), while the
		// row with prefix 001 and the shorter row ending in zzz leave the expected result
		// unchanged.
		sql("insert into sacred_role values (?), (?), (?)", "000" + seg + "000zz", "001" + seg + "zzzzz", "000" + seg + "zzz");
		// A new instance is needed because start re-reads the table; the first generator's 00001
		// was never stored.
		gen = roleIds(new DbMemoryIdGenerator(), "000", 8);
		gen.start();
		assertEquals("000" + seg + "00100", gen.nextId());
		// currentId repeats the id nextId just returned; it does not advance.
		assertEquals("000" + seg + "00100", gen.currentId());
		assertEquals("000" + seg + "00101", gen.nextId());
	}

	@Test
	public void dbMemoryIdGeneratorRefusesIdsPastItsLimit() throws Exception {
		String seg = segment();
		DbMemoryIdGenerator gen = roleIds(new DbMemoryIdGenerator(), "R", 4);
		// A length of 4 minus the segment leaves one digit, and base 10 makes 9 the last counter
		// value, so after the stored 8 only one id remains.
		gen.setCurrentHex(10);
		sql("insert into sacred_role values (?)", "R" + seg + "8");
		gen.start();
		assertEquals("R" + seg + "9", gen.nextId());
		try {
			gen.nextId();
			fail("only 9 ids a month");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void multiDbMemoryIdGeneratorTakesTheMaximumOverItsTables() throws Exception {
		String seg = segment();
		sql("insert into sacred_role values (?)", "A" + seg + "00003");
		sql("insert into test_role_b values (?)", "A" + seg + "00007");
		MultiDbMemoryIdGenerator gen = new MultiDbMemoryIdGenerator();
		roleIds(gen, "A", 8);
		Map<String, String> tables = new LinkedHashMap<String, String>();
		tables.put("sacred_role", "roleid");
		tables.put("test_role_b", "roleid");
		gen.setTablePkColumns(tables);
		gen.start();
		// 00008 is one past the larger of 3 and 7, so every listed table is scanned, not only the
		// one roleIds set.
		assertEquals("A" + seg + "00008", gen.nextId());
	}

	@Test
	public void sectionIntIdGeneratorPutsThePrefixAboveTheCounterBits() throws Exception {
		sql("insert into sacred_role values (?), (?)", "50", "70");
		SectionDbMemoryIntIdGenerator gen = new SectionDbMemoryIntIdGenerator();
		gen.setDataSource(dataSource);
		gen.setTableName("sacred_role");
		gen.setPkColumn("roleid");
		gen.setPrefix("3");
		// Prefix 3 shifted 4 bits gives 48, so this section holds 49 to 63; the stored 70 falls
		// outside it, and 50 is the base for the next id.
		gen.setLeftBitNum(4);
		gen.start();
		assertEquals("51", gen.nextId());
		for (int i = 52; i <= 63; i++) {
			assertEquals(String.valueOf(i), gen.nextId());
		}
		try {
			gen.nextId();
			fail("4 bits hold 15 ids");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Not started here; callers must set serverId first, and a missing serverId makes start fail.
	 */
	static RangeIncrIntIdGenerator range(String table, String column, boolean number) {
		RangeIncrIntIdGenerator gen = new RangeIncrIntIdGenerator();
		gen.setDataSource(dataSource);
		gen.setTableName(table);
		gen.setPkColumn(column);
		gen.setNumberPkColumn(number);
		gen.setRangeLength(100);
		return gen;
	}

	@Test
	public void rangeIncrIntIdGeneratorStaysInItsServersRange() throws Exception {
		// With a range length of 100, server 2 covers 101 to 200, so 150 is the base and 250 is
		// ignored.
		sql("insert into test_numbers values (?), (?)", 150, 250);
		RangeIncrIntIdGenerator numbers = range("test_numbers", "id", true);
		numbers.setServerId(2);
		numbers.start();
		assertEquals(151, numbers.nextId().intValue());

		sql("insert into sacred_role values (?), (?)", "99", "120");
		RangeIncrIntIdGenerator chars = range("sacred_role", "roleid", false);
		chars.setServerId(2);
		chars.start();
		// 121 is one past 120, not past 99, even though "99" sorts after "120" as text; 99 lies in
		// server 1's range.
		assertEquals(121, chars.nextId().intValue());
		RangeIncrIntIdGenerator empty = range("sacred_role", "roleid", false);
		empty.setServerId(3);
		empty.start();
		// Server 3 has no rows in 201 to 300, so it begins at the first id of its range.
		assertEquals(201, empty.nextId().intValue());
		empty.stop();
		try {
			empty.nextId();
			fail("stopped");
		} catch (GetIdFailException expected) {
		}

		RangeIncrIntIdGenerator unset = range("test_numbers", "id", true);
		try {
			unset.start();
			fail("no server id");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("serverId"));
		}
		try {
			unset.nextId();
			fail("a failed start hands out no id");
		} catch (GetIdFailException expected) {
		}
		unset.setServerId(2);
		unset.start();
		assertEquals("a retried start reads the table", 151, unset.nextId().intValue());
		sql("insert into test_numbers values (?)", 300);
		// 300 is the top of server 3's range, so no id is left and start must reject the generator
		// rather than hand out 301.
		RangeIncrIntIdGenerator full = range("test_numbers", "id", true);
		full.setServerId(3);
		try {
			full.start();
			fail("300 is the last id of server 3");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("full"));
		}
	}

	static class StringIds extends SectionDbMemoryStringIdGenerator {
		final AtomicInteger low = new AtomicInteger();

		/**
		 * Scope 10 is the block size reserved per refill, as the stored ends of 10 and then 20
		 * show.
		 */
		StringIds() {
			setDataSource(dataSource);
			setAppId(7);
			setServerId(5);
			setScope(10);
			setCreateLimitSize(6);
			setGetLimitSize(2);
		}

		@Override
		public void lessGetLimitSizeEvent() {
			low.incrementAndGet();
		}
	}

	@Test
	public void sectionStringIdGeneratorRefillsBlocksAndResumesAfterStop() throws Exception {
		StringIds gen = new StringIds();
		gen.start();
		// start has already reserved the first block and stored its end as 10.
		assertEquals(10, endId(7, 5));
		// Each expected id is the counter followed by "05", matching serverId 5.
		assertEquals("105", gen.nextId());
		for (int i = 2; i <= 5; i++) {
			assertEquals(i + "05", gen.nextId());
		}
		assertEquals("605", gen.nextId());
		// The refill may finish after nextId returns, so the test polls for up to 50 × 20 ms
		// before asserting.
		for (int i = 0; i < 50 && endId(7, 5) != 20; i++) {
			Thread.sleep(20);
		}
		assertEquals("a block refill reserved 11..20", 20, endId(7, 5));
		// The newly reserved block does not replace the unused 7 to 10 of the first block.
		assertEquals("705", gen.nextId());
		gen.stop();
		// stop writes back 7 because 8 is the first id not handed out, so reserved but unused ids
		// are not skipped on restart.
		assertEquals("the first unused id minus one", 7, endId(7, 5));
		try {
			gen.nextId();
			fail("stopped");
		} catch (GetIdFailException expected) {
		}

		StringIds again = new StringIds();
		again.start();
		// The new instance resumes right after the stored 7.
		assertEquals("805", again.nextId());
	}

	@Test
	public void integerIdGeneratorCountsUpOrDownAndWraps() throws Exception {
		IntegerIdGenerator up = new IntegerIdGenerator();
		up.start();
		assertEquals(1, up.nextId().intValue());
		assertEquals(2, up.nextId().intValue());
		IntegerIdGenerator down = new IntegerIdGenerator();
		down.setPositive(false);
		down.start();
		assertEquals(-1, down.nextId().intValue());
		assertEquals(-1, down.currentId().intValue());
		IntegerIdGenerator wrap = new IntegerIdGenerator();
		// The first id is one above startIndex; the expected id after Integer.MAX_VALUE is
		// MAX_VALUE - 1, not a negative overflowed value.
		wrap.setStartIndex(Integer.MAX_VALUE - 1);
		wrap.start();
		assertEquals(Integer.MAX_VALUE, wrap.nextId().intValue());
		assertEquals(Integer.MAX_VALUE - 1, wrap.nextId().intValue());
	}
}
