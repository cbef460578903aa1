/*
 * Checks the debugging flags on Moka: optimisation on and off, printing the syntax tree, the code
 * and the final stack, writing the code to a .mc file, and writing an error log. Each test sets a
 * flag on an interpreter, then inspects the captured output or the files produced.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsTest extends MokaTestSupport {

	@TempDir
	Path dir;

	/**
	 * f(4) skips i = 1 and sums 0, 2·2 and 3·2 into 10. So case 10 sets ten and falls into case 9,
	 * giving ten!. f(3, 10) returns 0 + 2·10 = 20.
	 */
	private static final String SCRIPT =
			"var a = [1, 2.5, \"s\", true, null]; var d = %[k: -3];\n"
			+ "function f(x, y = 2) { var r = 0; for (var i = 0; i < x; i++) { if (i == 1) continue; r += i * y; } return r; }\n"
			+ "var s = \"\"; switch (f(4)) { case 10: s = \"ten\"; case 9: s += \"!\"; break; default: s = \"?\"; }\n"
			+ "var n = 0; while (n < 3) n++;\n"
			+ "println(1 + 2 * 3, \" \", (int)\"4\" + 1, \" \", -d.k, \" \", a, \" \", s, \" \", n, \" \", 1 < 2 && !false, \" \", \"x\" + 1.5);\n"
			+ "return f(3, 10);\n";

	@Test
	void scriptGivesTheSameResultWithAndWithoutOptimisation() {
		String optimised = run(SCRIPT);
		String returned = top();
		out.reset();
		// A fresh interpreter is used because flags are per instance and globals from the first
		// run would persist.
		moka = new Moka();
		moka.flag_optimize = false;
		assertEquals("7 5 3 [1,2.5,s,true,null,] ten! 3 true x1.5\n", optimised);
		assertEquals(optimised, run(SCRIPT));
		assertEquals("20", returned);
		assertEquals(returned, top());
	}

	@Test
	void printTreeShowsTheSyntaxTree() {
		moka.flag_printTree = true;
		run("function f(x = 1) { return x; } var v = f(2) + 1; switch (v) { case 3: break; default: }");
		String tree = out();
		assertTrue(tree.startsWith("----print syntax tree"), tree);
		assertTrue(tree.contains("function f(\n"), tree);
		assertTrue(tree.contains("x (has init expression)"), tree);
		assertTrue(tree.contains("STATEMENT : SWITCH_STATEMENT"), tree);
		assertTrue(tree.contains("CALSE_STATEMENT"), tree);
		assertTrue(tree.contains("DEFAULT_STATEMENT"), tree);
		assertTrue(tree.contains("FUNCTION_CALL"), tree);
	}

	@Test
	void printCodeShowsTypedPushesOnlyWhenOptimised() {
		moka.flag_printCode = true;
		run("var v = 1; var r = 2.5; var s = \"s\"; var b = true; var n = null; var u = void; var p = println;");
		String code = out();
		// With optimisation on, each literal PUSH becomes the typed form for its value; the
		// built-in function push is matched only up to the tab.
		for (String op : new String[] {"PUSHI\t1", "PUSHR\t2.5", "PUSHS\ts", "PUSHB\ttrue", "PUSHN\tnull", "PUSHV\tvoid", "PUSHBF\t"}) {
			assertTrue(code.contains(op), op + " in " + code);
		}
		out.reset();
		moka = new Moka();
		moka.flag_printCode = true;
		// With flag_optimize off, the same literal stays a plain PUSH.
		moka.flag_optimize = false;
		run("var v = 1;");
		assertTrue(out().contains("PUSH\t1"), out());
		assertFalse(out().contains("PUSHI"), out());
	}

	@Test
	void printStackShowsTheStackAfterTheRun() {
		moka.flag_printStack = true;
		run("return 42;");
		assertTrue(out().contains("---- stack -----------------------------------\n"), out());
		// The stack dump prints each remaining value on its own line, indented two spaces, so the
		// returned 42 appears there.
		assertTrue(out().contains("  42\n"), out());
	}

	@Test
	void outputCodeWritesEveryOpcodeToTheMcFile() throws Exception {
		Path script = dir.resolve("locks.mk");
		Files.write(script, ("var v = 1; typelock v; var a = [1]; typelock a[0];\n"
				+ "function f(x = 2) { return x; } invalidate f; return \"s\";").getBytes("UTF-8"));
		moka.flag_outputCode = true;
		assertTrue(moka.executeFile(script.toString()), this::err);
		// The dump goes next to the script with .mc appended. It opens with a version line and
		// *toplevel, holds *num=0 and *arg=1 entries for f, and ends with *end.
		List<String> lines = Files.readAllLines(Paths.get(script + ".mc"));
		assertEquals("MokaCode Ver.1.0", lines.get(0));
		assertEquals("*toplevel", lines.get(1));
		assertTrue(lines.contains("TYPELOCK 0 1"), lines.toString());
		assertTrue(lines.contains("TYPELOCK2"), lines.toString());
		assertTrue(lines.contains("INVALIDATE"), lines.toString());
		assertTrue(lines.contains("PUSHS \"s\""), lines.toString());
		assertTrue(lines.contains("*num=0"), lines.toString());
		assertTrue(lines.contains("*arg=1"), lines.toString());
		assertEquals("*end", lines.get(lines.size() - 1));
	}

	@Test
	void outputErrorlogWritesTheLastRuntimeError() throws Exception {
		// The log lands in errorlog.txt in the working directory. Deleting it first shows that
		// nothing is written until flag_outputErrorlog is set.
		Path log = Paths.get("errorlog.txt");
		Files.deleteIfExists(log);
		assertFalse(moka.executeScript("var x = 1; x();"));
		assertFalse(Files.exists(log));
		moka.flag_outputErrorlog = true;
		assertFalse(moka.executeScript("var x = 1; x();"));
		assertEquals("error! STR:var x = 1; x(); line:1 不正な関数呼び出し（関数への参照でない）(Integer)",
				Files.readAllLines(log).get(0));
		Files.delete(log);
	}
}
