package com.wellato.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JsonEditorTest {

	@TempDir
	Path dir;

	@Test
	public void putsAppConfigAndKeepsTheOtherKeys() throws Exception {
		Path file = dir.resolve("meta.json");
		Files.writeString(file, "{\"name\": \"demo\",\n \"appconfig\": {\"old\": true}}");

		JsonEditor.main(new String[] { file.toString(), "{\"url\": \"http://localhost/?a=1&b<2\"}" });

		assertEquals("{\"name\":\"demo\",\"appconfig\":{\"url\":\"http://localhost/?a=1&b<2\"}}", Files.readString(file));
	}

	@Test
	public void fileThatIsNotJsonIsReportedAndLeftAlone() throws Exception {
		Path file = dir.resolve("meta.json");
		Files.writeString(file, "not json {");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			JsonEditor.main(new String[] { file.toString(), "{}" });
		} finally {
			System.setOut(stdout);
		}

		assertTrue(out.toString(StandardCharsets.UTF_8).contains("JSON syntax error :: metajson file"));
		assertEquals("not json {", Files.readString(file));
	}
}
