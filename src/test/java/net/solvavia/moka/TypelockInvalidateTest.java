/*
 * Tests that typelock keeps a variable, array element or dictionary entry at the type it holds,
 * and that invalidate makes a function uncallable. Each test checks printed output or the
 * line-tagged error text on the error stream.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TypelockInvalidateTest extends MokaTestSupport {

	@Test
	void typelockedVariableTakesOnlyItsOwnType() {
		assertEquals("2\n", run("var v = 1; typelock v; v = 2; println(v);"));
		assertFalse(moka.executeScript("var w = 1; typelock w;\nw = \"s\";"));
		assertTrue(err().contains("line:2 変数が型ロックされています"), err());
	}

	@Test
	void typelockedElementKeepsItsTypeWhileOthersChange() {
		// Only arr[0] is locked, so arr[1] may take a string; the printed form ends with a comma
		// after the last element.
		assertEquals("[5,s,]\n", run("var arr = [1, 2]; typelock arr[0]; arr[0] = 5; arr[1] = \"s\"; println(arr);"));
		assertFalse(moka.executeScript("var d = %[\"k\": 1]; typelock d.k; d.k = \"s\";"));
		assertTrue(err().contains("変数が型ロックされています"), err());
	}

	@Test
	void invalidatedFunctionCannotBeCalledAndOthersStillRun() {
		assertFalse(moka.executeScript(
				"function f() { return 1; } function g() { return 2; }\n"
				+ "invalidate f;\n"
				+ "println(g());\n"
				+ "f();"));
		assertEquals("2\n", out());
		assertTrue(err().contains("line:4 無効化されている関数にアクセスした"), err());
		// Clears the error stream so the next check sees only the new script's error.
		err.reset();
		assertFalse(moka.executeScript("function h() {} invalidate h;\ninvalidate h;"));
		assertTrue(err().contains("line:2 無効化されている関数にアクセスした"), err());
	}
}
