/*
 * Checks core language behaviour end to end: precedence and mixed-type arithmetic, short-circuit
 * logic, casts, loops, switch fall-through, functions, scope, and array and dictionary updates.
 * Each script prints one line compared with the expectation.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LanguageTest extends MokaTestSupport {

	@Test
	void scriptRunsAndReturnsItsValueToTheHost() {
		String printed = run(
				"var total = 0;\n"
				+ "for (var i = 1; i <= 4; i++) { total += i; }\n"
				+ "var words = [\"sum\", %[\"is\": total]];\n"
				+ "if (total > 5) println(words[0], \" \", words[1].is); else println(\"small\");\n"
				+ "return total * 2;\n");
		// total is 1+2+3+4 = 10, so the if branch prints and the script returns 20, whose type
		// number is 3.
		assertEquals("sum 10\n", printed);
		assertEquals("20", top());
		assertEquals(3, moka.getStackTop().type);
	}

	@Test
	void operatorsFollowPrecedenceTypesAndAssociativity() {
		// Integer division truncates (7 / 2 is 3), but a real operand gives 3.5. Bitwise results
		// include 5 | 2 = 7 and 5 ^ 3 = 6.
		assertEquals("7 9 3 3.5 1 8 4 1 7 6 2\n", run(
				"var a = 1; var b = 2; var c = 3; var seven = 7; var two = 2.0;\n"
				+ "println(a + b * c, \" \", (a + b) * c, \" \", seven / b, \" \", seven / two, \" \", seven % c, \" \","
				+ " a << c, \" \", 16 >> b, \" \", 5 & c, \" \", 5 | b, \" \", 5 ^ c, \" \", 6 & c);"));
		out.reset();
		// 3 == 3.0 is true, while === also requires the same type, so 3 === 3.0 is false.
		assertEquals("-3 3 -4 true false true true false true\n", run(
				"var x = 3;\n"
				+ "println(-x, \" \", +x, \" \", ~x, \" \", !false, \" \", x != 3, \" \", x == 3.0, \" \", x >= 3 && x < 4, \" \", x === 3.0, \" \", x !== \"3\");"));
		out.reset();
		// + runs left to right: "x" + 1 + 2.5 concatenates to x12.5, but 1 + 2 + "3" adds first,
		// giving 33.
		assertEquals("x12.5 33 44\n", run("var one = 1; var p; var q; p = q = 4; println(\"x\" + one + 2.5, \" \", one + 2 + \"3\", \" \", p, q);"));
		out.reset();
		// Bitwise operators take numeric strings, reals and true (as 1), and bind looser than +
		// and ==. six & 3 + 1 is 6 & 4 = 4, and six & 2 == 2 is 6 & true = 0.
		assertEquals("3 1 6 4 4 4 0 6 -8 %[\"k\"=>1,]! false\n", run(
				"var a = 1; var b = 5; var six = 6; var t = true; var d = %[\"k\": 1];\n"
				+ "println(a | \"2\", \" \", a & t, \" \", b ^ \"3\", \" \", a << 2.0, \" \", 8 >> t, \" \", six & 3 + 1, \" \", six & 2 == 2,"
				+ " \" \", b^a^2, \" \", six^~a, \" \", d + \"!\", \" \", t == \"yes\");"));
	}

	@Test
	void logicalOperatorsShortCircuit() {
		// calls staying 0 shows neither side() call ran.
		assertEquals("0 false true\n", run(
				"var calls = 0; function side() { calls++; return true; }\n"
				+ "var r1 = false && side(); var r2 = true || side();\n"
				+ "println(calls, \" \", r1, \" \", r2);"));
	}

	@Test
	void castsConvertInReadingOrder() {
		// Casts apply in reading order: (int)(string)five + 1 adds to 6, while (string)(int)five +
		// 1 concatenates to 51. A cast also works without parentheses.
		assertEquals("43 3.0 5z 14 6 51 true false\n", run(
				"var s = \"42\"; var five = \"5\";\n"
				+ "println((int)s + 1, \" \", (real)3, \" \", (string)5 + \"z\", \" \", int \"7\" * 2, \" \","
				+ " (int)(string)five + 1, \" \", (string)(int)five + 1, \" \", (boolean)1, \" \", (boolean)0);"));
	}

	@Test
	void loopsBreakAndContinueTheInnermostLoop() {
		// continue and break reach the innermost loop even from inside switch. Case 1 continues
		// and case 3 only leaves the switch, so sum is 0+2+3+4 = 9, and g matches it.
		assertEquals("00 02 10 12 20 22 |3|9|9\n", run(
				"var s = \"\";\n"
				+ "for (var i = 0; i < 3; i++) for (var j = 0; j < 3; j++) { if (j == 1) continue; s += i + \"\" + j + \" \"; }\n"
				+ "var w = 0; while (true) { w++; if (w >= 3) break; }\n"
				+ "var sum = 0; for (var k = 0; k < 5; k++) { switch (k) { case 1: continue; case 3: break; } sum += k; }\n"
				+ "function g() { var t = 0; for (var k = 0; k < 5; k++) { switch (k) { case 1: continue; } t += k; } return t; }\n"
				+ "println(s, \"|\", w, \"|\", sum, \"|\", g());"));
	}

	@Test
	void switchFallsThroughUntilBreakAndTakesDefault() {
		// Execution enters at the matching case and falls through until break. A value with no
		// case runs default, or does nothing if there is no default.
		assertEquals("two three | default | after | str\n", run(
				"var out = \"\";\n"
				+ "switch (2) { case 1: out += \"one \"; case 2: out += \"two \"; case 3: out += \"three \"; break; default: out += \"def \"; }\n"
				+ "switch (7) { case 1: out += \"one \"; default: out += \"| default \"; }\n"
				+ "switch (9) { case 1: out += \"one\"; }\n"
				+ "switch (\"b\") { case \"a\": out += \"a\"; case \"b\": out += \"| after | str\"; }\n"
				+ "println(out);"));
	}

	@Test
	void functionsRecurseTakeDefaultsAndAreValues() {
		// Missing arguments take defaults and an extra argument is ignored, so greet("cy", "hi",
		// "extra") gives hi cy. later() runs though it is declared after the call.
		assertEquals("120 hello bob hi al 40 24 2 one other hoisted hi cy\n", run(
				"function fact(n) { if (n <= 1) return 1; return n * fact(n - 1); }\n"
				+ "function greet(name, greeting = \"hello\") { return greeting + \" \" + name; }\n"
				+ "var times10 = function(x) { return x * 10; };\n"
				+ "var f = fact;\n"
				+ "function outer() { var inner = function(x) { return x + 1; }; return inner(1); }\n"
				+ "function word(x) { switch (x) { case 1: return \"one\"; default: return \"other\"; } }\n"
				+ "function thenOnly(x) { if (x) { x = 1; } else { return 2; } } thenOnly(true);\n"
				+ "println(fact(5), \" \", greet(\"bob\"), \" \", greet(\"al\", \"hi\"), \" \", times10(4), \" \", f(4), \" \", outer(),"
				+ " \" \", word(1), \" \", word(2), \" \", later(), \" \", greet(\"cy\", \"hi\", \"extra\"));\n"
				+ "function later() { return \"hoisted\"; }"));
	}

	@Test
	void variablesKeepTheirScope() {
		// An inner block's var x shadows the outer one only inside its braces, and f's local x
		// leaves the global 1 untouched.
		assertEquals("2 1 5 1\n", run(
				"var x = 1; { var x = 2; print(x, \" \"); } print(x, \" \");\n"
				+ "function f() { var x = 5; return x; } println(f(), \" \", x);"));
	}

	@Test
	void arraysAndDictionariesAreAccessedAndUpdated() {
		// arr[1] goes 2, 3, 2, 6; then p = arr[1]-- leaves 5, and ++arr[1] makes q 6. Keys may be
		// written with :, => or bare, and Len([1,]) is 1.
		assertEquals("[6,6,[3,40,],] 1 6 | 3 v 9 5 | 2 3\n", run(
				"var arr = [1, 2, [3, 4],];\n"
				+ "arr[0] += 5; arr[1]++; --arr[1]; arr[1] *= 3; arr[2][1] *= 10;\n"
				+ "var p = arr[1]--; var q = ++arr[1];\n"
				+ "print(arr, \" \", Len([1,]), \" \", q, \" | \");\n"
				+ "var d = %[\"k\": 1, \"m\" => \"v\", z: [1]];\n"
				+ "d.k += 2; d[\"n\"] = 9; d.z[0] += 4;\n"
				+ "print(d.k, \" \", d.m, \" \", d[\"n\"], \" \", d.z[0], \" | \");\n"
				+ "var a = 1; var b = a++; var c = ++a;\n"
				+ "println(b + 1, \" \", c);"));
	}
}
