/*
 * Pins the next-id rules of three tree id generators, each built from a set of existing ids, and
 * the uniqueness of SimpleIdRandom. Each expected id is traced from the set passed in: a parent,
 * its existing children and the padded number that follows.
 */
package net.dortatra.tools.idgen;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IdGeneratorsTest {

	private static Set<String> ids(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	@Test
	public void treeIdGeneratorNextChildOfFourDigits() {
		// With child 0004 present, the next child is 0005, four digits after a dash.
		assertEquals("1000-0005", new TreeIdGenerator(ids("1000", "1000-0004")).createCurrentIdByPID("1000"));
		TreeIdGenerator gen = new TreeIdGenerator(ids("1000", "1000-0004"));
		// A parent with no children starts at 0001.
		assertEquals("1000-0004-0001", gen.createCurrentIdByPID("1000-0004"));
		gen.setHasSeparator(false);
		// Without a separator, the number is appended directly and comes out as 0001.
		assertEquals("10000001", gen.createCurrentIdByPID("1000"));
		// An unknown parent, or an empty set, gives null.
		assertNull(gen.createCurrentIdByPID("100"));
		assertNull(new TreeIdGenerator(ids()).createCurrentIdByPID("1000"));
		// After 9999 no four-digit child is left.
		assertNull(new TreeIdGenerator(ids("1000", "1000-9999")).createCurrentIdByPID("1000"));
	}

	@Test
	public void treeIdGenerator2CNextChildOfTwoDigitsUpTo99() {
		TreeIdGenerator_2C gen = new TreeIdGenerator_2C(ids("00", "0003", "0009", "000900"));
		// Children 03 and 09 exist under 00, so the next is 10. 000900 is a grandchild and does
		// not count.
		assertEquals("0010", gen.createCurrentIdByPID("00"));
		// Parent 0000 is not in the set, yet it gets a first child of 00.
		assertEquals("000000", gen.createCurrentIdByPID("0000"));
		assertEquals("0099", new TreeIdGenerator_2C(ids("00", "0098")).createCurrentIdByPID("00"));
		// 99 is the last two-digit child, so null follows it.
		assertNull(new TreeIdGenerator_2C(ids("00", "0099")).createCurrentIdByPID("00"));
	}

	@Test
	public void treeIdGeneratorsSeparatorAndTopLevel() {
		TreeIdGenerators gen = new TreeIdGenerators(ids("1000", "1029", "1000-0002"));
		gen.setSepatator("-");
		assertEquals("1000-0002-0001", gen.createCurrentIdByPID("1000-0002"));
		assertEquals("1000-0003", gen.createCurrentIdByPID("1000"));
		// An empty parent means the top level, where 1030 follows 1029.
		assertEquals("1030", gen.createCurrentIdByPID(""));
		// An empty set gives 1000 even for parent 1029.
		assertEquals("1000", new TreeIdGenerators(ids()).createCurrentIdByPID("1029"));
	}

	@Test
	public void simpleIdRandomNeverZeroNorRepeated() {
		Set<Integer> seen = new HashSet<Integer>();
		// 3000 draws must all be non-zero and distinct.
		for (int i = 0; i < 3000; i++) {
			int id = SimpleIdRandom.getRandom();
			assertNotEquals(0, id);
			assertTrue(seen.add(id));
		}
	}
}
