/*
 * Tests how a script runs another script, stored in a file or given as source text, with or
 * without sharing the caller's globals. Host scripts go through the inherited run helper, and
 * their printed output is compared with what is expected.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NestedScriptsTest extends MokaTestSupport {

	@TempDir
	Path dir;

	/**
	 * Writes a sub-script that prints g and the type of helper and returns g + 1, then returns its
	 * path as an escaped string literal to splice into host scripts.
	 */
	private String subScript() throws Exception {
		Path sub = dir.resolve("sub.mk");
		Files.write(sub, "println(\"sub sees \", g, \" \", typeof(helper));\nreturn g + 1;\n".getBytes("UTF-8"));
		return "\"" + Moka.escape(sub.toString()) + "\"";
	}

	@Test
	void storedScriptsRunSharingTheCallersGlobalsOrNot() throws Exception {
		String sub = subScript();
		// With sharing, the sub-script sees g as 10 and helper as a Function; without it, both
		// read as void, and that unshared run yields false.
		assertEquals("sub sees 10 Function\nsub sees void void\ntrue false\n", run(
				"var g = 10; function helper() { return 1; }\n"
				+ "var shared = execstorage(" + sub + ", true); var alone = execstorage(" + sub + ", false);\n"
				+ "println(shared, \" \", alone);"));
		// Clears captured output so the next assertion sees only the second script's lines.
		out.reset();
		// evalstorage hands back the sub-script's return value, 10 + 1 = 11, while evalscript on
		// source that fails to parse gives void.
		assertEquals("sub sees 10 Function\n11 void\n", run(
				"var g = 10; function helper() { return 1; } println(evalstorage(" + sub + ", true), \" \", evalscript(\"var ;\", true));"));
	}

	@Test
	void sourceStringsRunSharingTheCallersGlobalsOrNot() {
		// A shared run assigning g = 20 changes the caller's g, so helper() + g gives 21; an
		// unshared script does not see g, so it returns void.
		assertEquals("true g=20 21 3 void\n", run(
				"var g = 10; function helper() { return 1; }\n"
				+ "var r = execscript(\"g = 20;\", true);\n"
				+ "println(r, \" g=\", g, \" \", evalscript(\"return helper() + g;\", true), \" \", evalscript(\"return 3;\", false), \" \","
				+ " evalscript(\"return g;\", false));"));
		out.reset();
		// execscript on source that fails to parse returns false and writes the parse error to the
		// error stream, yet the host script itself still succeeds.
		assertEquals("false true\n", run("println(execscript(\"var ;\", true), \" \", execscript(\"var local = 1;\", false));"));
		assertTrue(err().contains("IDがくるべき場所に別の文字がある"), err());
	}
}
