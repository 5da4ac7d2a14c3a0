/*
 * Checks that FMParser.main, given a modules XML file and an output directory, writes a JS file
 * and a properties file describing the functional modules, and writes neither for input it
 * rejects. Each test builds its input with modules(), which wraps the body in the
 * functionalModules root and writes it into a per-test temporary directory, so no output file
 * exists before main runs.
 */
package com.wellato.tool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FMParserTest {

	@TempDir
	Path dir;

	Path modules(String body) throws Exception {
		return Files.writeString(dir.resolve("modules.xml"), "<functionalModules>" + body + "</functionalModules>");
	}

	@Test
	public void writesTheModulesAsJsAndProperties() throws Exception {
		// The lists are split on commas and trimmed, and empty entries are dropped: " frmLogin,
		// frmForgot ," gives frmLogin,frmForgot and " common, ,auth " gives common and auth. The
		// module "empty" has no views, so it gets only a loadOnStartUp line and is left out of the
		// JS map and of fm.moduleslist.
		Path xml = modules("<functionalModule name=\"login\" init=\"initLogin\" loadOnStartUp=\"true\">"
				+ "<views> frmLogin, frmForgot ,</views><dependentModules> common, ,auth </dependentModules>"
				+ "<jsModules>login.js</jsModules></functionalModule>"
				+ "<functionalModule name=\"common\" cache=\"false\"><forms>frmHome</forms></functionalModule>"
				+ "<functionalModule name=\"empty\" loadOnStartUp=\"false\"/>");

		FMParser.main(new String[] { xml.toString(), dir.toString() });

		assertEquals("$KG[\"functionalModules\"] = {login:{depends: [\"common\",\"auth\"],loadOnStartUp:true,init:\"initLogin\"},"
				+ "common:{depends: [],loadOnStartUp:false},};", Files.readString(dir.resolve("voltmxFunctionalModules.js")));
		assertEquals("fm.login.loadOnStartUp=true\nfm.login.views=frmLogin,frmForgot\nfm.login.modules=login.js\n"
				+ "fm.common.loadOnStartUp=false\nfm.common.views=frmHome\nfm.empty.loadOnStartUp=false\nfm.moduleslist=login,common",
				Files.readString(dir.resolve("voltmxFunctionalModules.properties")));
	}

	@Test
	public void writesNothingForAFileThatBreaksTheSchemaOrHasNoViews() throws Exception {
		// The three inputs are a module without a name, a loadOnStartUp of "yes", and forms
		// holding only a blank; each run must leave the directory without output.
		FMParser.main(new String[] { modules("<functionalModule init=\"x\"><forms>f</forms></functionalModule>").toString(), dir.toString() });
		assertFalse(Files.exists(dir.resolve("voltmxFunctionalModules.js")));

		FMParser.main(new String[] { modules("<functionalModule name=\"a\" loadOnStartUp=\"yes\"><forms>f</forms></functionalModule>").toString(), dir.toString() });
		assertFalse(Files.exists(dir.resolve("voltmxFunctionalModules.js")));

		FMParser.main(new String[] { modules("<functionalModule name=\"a\"><forms> </forms></functionalModule>").toString(), dir.toString() });
		assertFalse(Files.exists(dir.resolve("voltmxFunctionalModules.properties")));
	}
}
