/*
 * Checks that parse, tree-optimisation, code-generation and runtime errors make executeScript or
 * executeFile return false and write a message naming the source and line. assertFails clears the
 * captured errors first, so each check sees only its own message.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorsTest extends MokaTestSupport {

	@TempDir
	Path dir;

	private void assertFails(String script, String message) {
		err.reset();
		assertFalse(moka.executeScript(script), script);
		assertTrue(err().contains(message), err());
	}

	@Test
	void parseErrorNamesTheScriptAndLine() throws Exception {
		// A script passed as a string is named STR: plus its text; one read from a file is named
		// by its path.
		assertFails("var x = ;", "error! STR:var x = ; line:1 予期せぬトークン SEMI x");
		Path script = dir.resolve("bad.mk");
		Files.write(script, "var ok = 1;\nvar y = [1 2];\n".getBytes("UTF-8"));
		assertFalse(moka.executeFile(script.toString()));
		assertTrue(err().contains("error! " + script + " line:2 配列宣言の要素は , で区切る"), err());
	}

	@Test
	void parserRejectsMalformedStatements() {
		assertFails("function (a) { }", "関数の宣言には関数名が必要です。");
		assertFails("while () { }", "while文の条件が空");
		assertFails("switch (1) { case -1: }", "case は 整数、実数、文字列、真偽値、null、void のリテラルのみ");
		assertFails("var d = %[1: 2];", "辞書配列のキーに使えるのは文字列のみです");
		assertFails("var a = 1\nvar b = 2;", "行末にセミコロン;が無い");
		assertFails("default", "default の後に : が無い");
	}

	@Test
	void treeOptimiserErrorNamesTheLine() {
		assertFails("var x = 1;\nvar y = 2;\nprintln(1 + \"a\" * 2);", "line:3 演算エラー a MUL 2");
		assertFails("var c = (int)\"abc\";", "line:1 キャストに失敗 String to 3");
	}

	@Test
	void codeGeneratorRejectsMisplacedStatements() {
		// Code-generation errors show the line in parentheses, and a top-level break reports (0).
		assertFails("break;", "error! STR:break; line:(0) break 文の位置が正しくない");
		assertFails("var x = 1;\ncontinue;", "line:(2) continue 文の位置が正しくない");
		assertFails("var c = 1;\ncase 1:", "case 文は switch 文の内部にしか書けない");
		assertFails("default:", "default 文は switch 文の内部にしか書けない");
		assertFails("var a = 1;\n5++;", "line:(2) 変数以外はインクリメントできない");
		assertFails("--5;", "変数以外はデクリメントできない");
		assertFails("typelock 5;", "型ロックできるのは変数のみ");
		assertFails("var a = 1; a + 1 = 2;", "代入演算の左辺は変数以外認められません");
		// A successful run afterwards shows that a failed script leaves the interpreter usable.
		assertTrue(moka.executeScript("var after = 1;"), this::err);
	}

	@Test
	void runtimeErrorsStopTheRunWithFileAndLine() {
		assertFails("var x = 1;\nx();", "error! STR:var x = 1;x(); line:2 不正な関数呼び出し（関数への参照でない）(Integer)");
		assertFails("var v = 1; typelock v;\nv = \"s\";", "line:2 変数が型ロックされています");
		assertFails("function f() {} invalidate f;\nf();", "line:2 無効化されている関数にアクセスした");
		assertFails("var s = \"zz\"; if (s) println(1);", "真偽値以外で分岐しようとした");
		assertFails("var a = [1]; println(a[\"x\"]);", "配列のインデックスが整数でない");
		assertFails("var n = 1; println(n[0]);", "配列参照以外で配列アクセスしようとした");
		assertFails("var s = \"x\"; println(s - 1);", "演算エラー 37");
		assertFails("var s = \"x\"; s++;", "整数、実数以外はインクリメントできない");
		assertFails("var s = \"abc\"; var i = (int)s;", "キャストに失敗");
		// Integer division by zero surfaces as the Java ArithmeticException name in the message.
		assertFails("var z = 0; println(1 / z);", "java.lang.ArithmeticException");
		// Empty output shows each failing script stopped before its println printed anything.
		assertEquals("", out());
	}
}
