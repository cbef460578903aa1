/*
 * Checks the built-in script functions by running short scripts through the inherited run helper
 * and comparing the printed text. Tests that run twice reset the captured output in between. File
 * tests work inside a fresh temporary folder for each test.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltinFunctionsTest extends MokaTestSupport {

	@TempDir
	Path dir;

	/** A script string literal naming a file in the test's folder. */
	private String file(String name) {
		// Escaping keeps backslashes and quotes in the path from being read as script escape
		// sequences inside the quoted literal.
		return "\"" + Moka.escape(dir.resolve(name).toString()) + "\"";
	}

	@Test
	void printAndPrintlnJoinTheirArguments() {
		// println returns the joined text without its newline: s prints back as x2.5 with no blank
		// line after it.
		assertEquals("a1true\nx2.5\n|x2.5\n", run("print(\"a\", 1, true, \"\\n\"); var s = println(\"x\", 2.5); println(\"|\", s);"));
	}

	@Test
	void stringFunctions() {
		// Indexes are zero-based and the strsub end is exclusive, so strsub("abcdef", 1, 3) is bc.
		// Reversed, negative or out-of-range indexes give null. strlen of a number gives -1, and
		// so does strpos when nothing matches.
		assertEquals("[a,b,c,] 3 -1 cdef bc null null null b null 1 3 -1 ab AB\n", run(
				"println(strsplit(\"a,b,c\", \",\"), \" \", strlen(\"abc\"), \" \", strlen(5), \" \", strsub(\"abcdef\", 2), \" \","
				+ " strsub(\"abcdef\", 1, 3), \" \", strsub(\"abc\", 2, 1), \" \", strsub(\"abc\", 5), \" \", strsub(\"abc\", -1, 2), \" \","
				+ " strchr(\"abc\", 1), \" \", strchr(\"abc\", -1), \" \", strpos(\"abcb\", \"b\"), \" \","
				+ " strlpos(\"abcb\", \"b\"), \" \", strpos(\"abc\", \"z\"), \" \", tolower(\"AB\"), \" \", toupper(\"ab\"));"));
		out.reset();
		// The doubled escaping leaves the script the regex backslash-dot, so replaceall changes
		// both dots and replacefirst only the first. strtrim with true also strips the full-width
		// space U+3000.
		assertEquals("true false true false [a b] [全] a-b-c a-b.c\n", run(
				"println(isint(\"12\"), \" \", isint(\"1.5\"), \" \", isreal(\"1.5\"), \" \", isreal(\"x\"), \" [\", strtrim(\"\\t a b  \"), \"] [\","
				+ " strtrim(\"\u3000全 \u3000\", true), \"] \", replaceall(\"a.b.c\", \"\\\\.\", \"-\"), \" \", replacefirst(\"a.b.c\", \"[.]\", \"-\"));"));
	}

	@Test
	void mathFunctions() {
		// Math results print as reals even for integer input, abs included. max and min of two
		// integers stay integers, and a string argument gives null.
		assertEquals("0.0 1.0 0.0 0.0 0.0 0.0 0.0 2.0 2.0 1.0 0.0 2.0 1024.0 2.0 3 2.5 1 null\n", run(
				"println(sin(0), \" \", cos(0), \" \", tan(0), \" \", asin(0), \" \", acos(1), \" \", atan(0), \" \", atan2(0, 1), \" \","
				+ " sqrt(4), \" \", cbrt(8), \" \", exp(0), \" \", log(1), \" \", log10(100), \" \", pow(2, 10), \" \", abs(-2), \" \","
				+ " max(1, 3), \" \", max(2.5, 1), \" \", min(1, 3), \" \", sqrt(\"x\"));"));
		out.reset();
		assertEquals("true\n", run("var ok = true; for (var i = 0; i < 20; i++) { var r = rand(); ok = ok && r >= 0 && r < 1; } println(ok);"));
	}

	@Test
	void arrayFunctionsWithLengthLenAndCopy() {
		// arraydel(a, 1) removes the 2, and a still prints [1,3,] after arrayreverse. a[0], c[0]
		// and c2[1] print 1, 9 and 4, so both copies are independent of a. Length and Len give -1
		// for an integer.
		assertEquals("3 3 -1 true false false [1,3,] [3,1,] null [1,3,] 1 9 4 2 1 -1 3\n", run(
				"var a = [1, 2, 3];\n"
				+ "print(arraycount(a), \" \", arraylen(a), \" \", arraycount(\"a\"), \" \", arraydel(a, 1), \" \", arraydel(a, 5), \" \","
				+ " arraydel(a, -1), \" \", a, \" \");\n"
				+ "var c = arraycopy(a); c[0] = 9;\n"
				+ "var c2 = Copy(a); c2[1] = 4;\n"
				+ "println(arrayreverse(a), \" \", arrayreverse(\"a\"), \" \", a, \" \", a[0], \" \", c[0], \" \", c2[1], \" \", Length(a), \" \", Len(%[\"k\": 1]), \" \","
				+ " Len(5), \" \", Length(\"abc\"));"));
	}

	@Test
	void dictionaryFunctions() {
		// A second dicdel of b returns false. c.a = 5 leaves d.a at 1, and dicsplit's keys and
		// values match dickeys and dicvalues.
		assertEquals("2 2 -1 true false 1 [a,] [1,] [a,] [1,] 1 5\n", run(
				"var d = %[\"a\": 1, \"b\": 2];\n"
				+ "print(diccount(d), \" \", diclen(d), \" \", diccount([1]), \" \", dicdel(d, \"b\"), \" \", dicdel(d, \"b\"), \" \", Len(d), \" \");\n"
				+ "var c = diccopy(d); c.a = 5; var s = dicsplit(d);\n"
				+ "println(dickeys(d), \" \", dicvalues(d), \" \", s.keys, \" \", s.values, \" \", d.a, \" \", c.a);"));
	}

	@Test
	void arraysAndDictionariesSaveToTextAndLoadBack() {
		// Saved text quotes strings, writes dictionaries in braces and leaves a comma after each
		// element; arrayload reads it back into seven elements. dicload also accepts text without
		// trailing commas, and a key holding a quote survives a round trip.
		assertEquals("[1,\"two\",3.5,true,null,[4,],{\"k\":5,},]\n[1,two,3.5,true,null,[4,],%[\"k\"=>5,],] 7 5\n"
				+ "{\"y\":[1,2,],}\nq 2 3\n", run(
				"var s = arraysave([1, \"two\", 3.5, true, null, [4], %[\"k\": 5]]);\n"
				+ "println(s); var b = arrayload(s); println(b, \" \", Len(b), \" \", b[6].k);\n"
				+ "println(dicsave(%[\"y\": [1, 2]]));\n"
				+ "var d = dicload(\"{\\\"z\\\":{\\\"w\\\":\\\"q\\\"},\\\"y\\\":[1,2]}\"); println(d.z.w, \" \", d.y[1], \" \", dicload(dicsave(%[\"a\\\"b\": 3]))[\"a\\\"b\"]);"));
	}

	@Test
	void indentFlagSavesReadableTextThatStillLoads() {
		// With this flag on, each element gets its own line, indented two spaces per level, and
		// dicload still reads the result.
		moka.flag_saveArrayIndent = true;
		run("var s = dicsave(%[\"y\": [1, 2]]); print(s); println(\"|\", dicload(s).y[1]);");
		assertEquals("{\n  \"y\":[\n    1,\n    2,\n  ],\n}|2\n", out());
	}

	@Test
	void filesAreWrittenAndReadWithAndWithoutAnEncoding() throws Exception {
		// fwrite creates the missing sub/deeper folders. Text read back with the charset it was
		// written in comes back intact, and a missing file reads as null.
		assertEquals("true héllo true 日本 null\n", run(
				"print(fwrite(" + file("sub/deeper/a.txt") + ", \"héllo\"), \" \", fread(" + file("sub/deeper/a.txt") + "), \" \");\n"
				+ "print(fwrite(" + file("sj.txt") + ", \"日本\", \"Shift_JIS\"), \" \", fread(" + file("sj.txt") + ", \"Shift_JIS\"), \" \");\n"
				+ "println(fread(" + file("missing.txt") + "));"));
		// Decoding the raw bytes in Java shows the file on disk is Shift_JIS, not only that the
		// script round-tripped it.
		assertEquals("日本", new String(Files.readAllBytes(dir.resolve("sj.txt")), Charset.forName("Shift_JIS")));
	}

	@Test
	void timeAndDate() {
		long before = System.currentTimeMillis();
		run("var t = gettime(); var dd = getdatedic(); println(typeof(t), \" \", getdate(), \" \", dd.YEAR, \" \", dd.MONTH); return t;");
		long now = moka.getStackTop().intValue;
		assertTrue(now >= before && now <= System.currentTimeMillis());
		java.util.Calendar c = java.util.Calendar.getInstance();
		// The expectation is a regex. getdate prints an unpadded year/month/day with a one-based
		// month and any digits for the time, while dd.MONTH is Calendar's zero-based month. In
		// March they show 3 and 2.
		String expected = "Integer " + c.get(java.util.Calendar.YEAR) + "/" + (c.get(java.util.Calendar.MONTH) + 1) + "/"
				+ c.get(java.util.Calendar.DAY_OF_MONTH) + " \\d+:\\d+:\\d+ " + c.get(java.util.Calendar.YEAR) + " "
				+ c.get(java.util.Calendar.MONTH) + "\n";
		assertTrue(out().matches(expected), out());
	}

	@Test
	void typeofAndMokaInfo() {
		// Script functions and built-ins both report Function, and a jint-boxed number reports
		// JavaObject.
		assertEquals("Integer Real String Boolean null void Array Dictionary Function Function JavaObject 1.6.0\n", run(
				"function f() {}\n"
				+ "println(typeof(1), \" \", typeof(1.5), \" \", typeof(\"s\"), \" \", typeof(true), \" \", typeof(null), \" \", typeof(void), \" \","
				+ " typeof([]), \" \", typeof(%[]), \" \", typeof(f), \" \", typeof(println), \" \", typeof(jint(1)), \" \", getmokainfo().VERSION);"));
	}
}
