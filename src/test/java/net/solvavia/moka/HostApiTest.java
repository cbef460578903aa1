/*
 * Checks the host-facing API: Java functions registered for scripts, script functions called back
 * from Java, scripts run inside host functions, child interpreters, the file reader and encoding
 * hooks, error output and escaping. Results are read from the value a run leaves on the stack top.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostApiTest extends MokaTestSupport {

	@TempDir
	Path dir;

	@Test
	void hostFunctionIsCalledFromTheScript() {
		// A built-in receives the evaluated arguments as MokaValues; getFunction returns the same
		// registered object, or null for an unknown name.
		MokaFunction.BuiltInFunction sum = args -> new MokaValue(args.get(0).intValue + args.get(1).intValue);
		moka.addFunction("hostsum", sum);
		assertSame(sum, moka.getFunction("hostsum"));
		assertNull(moka.getFunction("nosuch"));
		run("return hostsum(2, 3) * 10;");
		assertEquals("50", top());
	}

	@Test
	void hostCallsBackAScriptFunctionWithOrWithoutItsDefault() {
		run("var base = 100; function add(x, y = 1) { return base + x + y; } return add;");
		// Called with only 5, add takes its default y = 1, giving 100 + 5 + 1 = 106. Adding 10
		// gives 100 + 5 + 10 = 115.
		MokaValue add = new MokaValue(moka.getStackTop());
		ArrayList<MokaValue> args = new ArrayList<>();
		args.add(new MokaValue(5L));
		assertTrue(moka.execFunction(add, args));
		assertEquals("106", top());
		args.add(new MokaValue(10L));
		assertTrue(moka.execFunction(add, args));
		assertEquals("115", top());
		// A non-function value or a null argument list makes execFunction return false.
		assertFalse(moka.execFunction(new MokaValue(1L), args));
		assertFalse(moka.execFunction(add, null));
		run("function gone() {} var kept = gone; invalidate gone; return kept;");
		// A reference taken before invalidate still reaches gone, but calling it reports the
		// invalidated-function error.
		moka.execFunction(new MokaValue(moka.getStackTop()), args);
		assertTrue(err().contains("無効化されている関数にアクセスした"), err());
	}

	@Test
	void scriptRunFromAHostFunctionReportsItsOwnError() {
		moka.addFunction("inner", args -> moka.executeScript(args.get(0).stringValue()) ? MokaValue.TRUE : MokaValue.FALSE);
		// The inner failure only returns false to the outer script, which goes on to print both
		// results.
		assertEquals("false true\n", run("println(inner(\"1();\"), \" \", inner(\"var q = 1;\"));"));
	}

	@Test
	void childSharesTheParentsGlobalsAndFunctions() {
		moka.addFunction("one", args -> MokaValue.ONE);
		run("var base = 100; function add(x) { return base + x; }");
		// The child shares the parent's globals and functions. Its base = 200 is seen by the
		// parent, and add(1) + one() gives 200 + 1 + 1 = 202.
		Moka child = new Moka(moka);
		assertTrue(child.executeScript("base = 200; return add(1) + one();"), this::err);
		assertEquals("202", String.valueOf(child.getStackTop()));
		run("return base;");
		assertEquals("200", top());
	}

	@Test
	void fileStringReaderAndEncodingDecideHowScriptsAreRead() throws Exception {
		// With a reader set, executeFile takes the script text from it, passing the name and the
		// charset set by setFileEncoding. Null restores reading from disk in that charset.
		Moka.setFileStringReader((name, charset) -> "return \"" + name + ":" + charset + "\";");
		Moka.setFileEncoding("Shift_JIS");
		assertTrue(moka.executeFile("virtual.mk"));
		assertEquals("virtual.mk:Shift_JIS", top());
		Moka.setFileStringReader(null);
		Path script = dir.resolve("sj.mk");
		Files.write(script, "return \"日本\";".getBytes("Shift_JIS"));
		assertTrue(moka.executeFile(script.toString()));
		assertEquals("日本", top());
		assertFalse(moka.executeFile(dir.resolve("missing.mk").toString()));
	}

	@Test
	void errorStreamReceivesTheMessages() {
		assertFalse(moka.executeScript("1();"));
		assertEquals("error! STR:1(); line:1 不正な関数呼び出し（関数への参照でない）(Integer)\n", err());
	}

	@Test
	void escapeMakesTextSafeForAStringLiteral() {
		String text = "a\"b'c\\d\ne\tf\r\0";
		// escape backslash-escapes quotes, backslashes, newline, tab, carriage return and NUL, and
		// the script reads the result back as the original text.
		assertEquals("a\\\"b\\'c\\\\d\\ne\\tf\\r\\0", Moka.escape(text));
		run("return \"" + Moka.escape(text) + "\";");
		assertEquals(text, top());
	}
}
