package com.ibm.iodt.sor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExampleTest {
	/** The README's example prints the rows its query derives by inference. */
	@Test
	public void printsInferredRows() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The autoflushing PrintStream writes straight into the buffer, and the finally block puts
		// the real stdout back even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			Example.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String dept = "http://www.Department0.University0.example";
		assertEquals(Arrays.asList(
				dept + "\t\"Department0\"",
				dept + "/FullProfessor0\t\"FullProfessor0 of Department0\"",
				dept + "/GraduateStudent0\t\"GraduateStudent0 of Department0\"@en"),
				buffer.toString().lines().filter(l -> l.startsWith("http://")).sorted().collect(Collectors.toList()));
	}
}
