/*
 * Tests JsonEditor's main, which takes a file path and a JSON text and sets the file's appconfig
 * value to that JSON. One test checks the rewritten file; the other runs the editor in a child JVM
 * with the same java command and class path, and checks its exit status, output and untouched
 * file.
 */
package com.wellato.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

		// The arguments are the file, then the JSON for appconfig.
		JsonEditor.main(new String[] { file.toString(), "{\"url\": \"http://localhost/?a=1&b<2\"}" });

		// The old appconfig object is replaced whole, not merged, and the output is compact with
		// the key order kept and & and < left unescaped.
		assertEquals("{\"name\":\"demo\",\"appconfig\":{\"url\":\"http://localhost/?a=1&b<2\"}}", Files.readString(file));
	}

	@Test
	public void fileThatIsNotJsonIsReportedAndLeftAlone() throws Exception {
		Path file = dir.resolve("meta.json");
		Files.writeString(file, "not json {");
		// in a process of its own, since the error ends the run with status 1
		Process editor = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
				JsonEditor.class.getName(), file.toString(), "{}").redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(editor.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, editor.waitFor());
		assertTrue(out.contains("JSON syntax error :: metajson file"));
		assertEquals("not json {", Files.readString(file));
	}
}
