package com.ibm.iodt.sor.query;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class SPARQLEvaluatorTest {
	/** The shipped suite under testcases/testcase/: every case, the negative syntax test too, is matched. */
	@Test
	public void matchesShippedSuite() throws Exception {
		SPARQLEvaluator.main(new String[0]);
		List<String> rows = Files.readAllLines(Paths.get("testcases/queryTable.txt"));
		assertEquals(7, rows.size());
		for (String row : rows)
			assertTrue(row, row.endsWith("\tCorrect"));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("syntax\tnull\tsyn-bad.rq")));
	}
}
