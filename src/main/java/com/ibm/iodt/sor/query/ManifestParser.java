package com.ibm.iodt.sor.query;

import java.io.File;
import java.io.FileReader;

/**
 * this class is used to parse the test manifest files (.ttl files whose name contains "manifest") <br>
 * found below ./testcases/rq/
 */
public class ManifestParser {
	/**
	 * Resolved against the working directory.
	 */
	public static final String path = "./testcases/rq/";

	public static void test() throws Exception {
		File root = new File(path);
		parse(root);
	}

	/**
	 * Walks directories recursively. Only files ending in ".ttl" whose name contains "manifest"
	 * are parsed.
	 */
	public static void parse(File file) throws Exception {
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				parse(f);
			return;
		}

		String name = file.getName();
		if (name.endsWith(".ttl") && name.contains("manifest")) {
			FileReader reader = new FileReader(file);
			try {
				Lexer lexer = new Lexer(reader);
				Parser parser = new Parser(lexer);
				Node node = (Node) parser.parse().value;
				// Printed only after the parse returns. Any exception stops the whole walk.
				System.out.println(new StringBuilder().append("parse ").append(file.getAbsolutePath()).toString());
			} finally {
				reader.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		test();
	}
}
