/*
 * Runs the main methods of both query-result parsers with standard output captured, then searches
 * the captured text for what they should print. System.out is put back in a finally block, so a
 * parser that throws does not leave later output going into the buffer.
 */
package com.ibm.iodt.sor.query;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RqParsersTest {
	/** ManifestParser.main and ResultParser.main read the files shipped in testcases/rq/. */
	@Test
	public void parsesShippedFiles() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			ManifestParser.main(new String[0]);
			ResultParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Backslashes become slashes, so the path check also works with Windows file separators.
		String printed = buffer.toString().replace('\\', '/');
		assertTrue(printed, printed.contains("parse " + new java.io.File("./testcases/rq/manifest.ttl").getAbsolutePath().replace('\\', '/')));
		// select.srx, select-result.ttl and select.rdf give the same table; ask.srj gives true
		String rows = "\thttp://store.example/data#alice \"Alice\" \n\thttp://store.example/data#bob \"Bob\" \n";
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
		// how many times the exact row block occurs.
		assertEquals(printed, 3, printed.split(java.util.regex.Pattern.quote(rows), -1).length - 1);
		assertTrue(printed, printed.contains("ask.srj\ntrue\n"));
	}
}
