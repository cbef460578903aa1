/*
 * Checks the script functions that reach Java. newjobj builds objects, jmethod and jmethods call
 * instance and static methods, and getjfield, setjfield and their static forms read and write
 * fields. The j-prefixed helpers box values as Java types.
 */
package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaBridgeTest extends MokaTestSupport {

	/** A class with a static field to set: the JDK's public static fields are final. */
	public static class Settings {
		public static int level = 0;
	}

	@Test
	void scriptCreatesJavaObjectsAndCallsTheirMethods() {
		// An optional third array names parameter types to pick the method or constructor, as for
		// ArrayList.add(Object) and get(int).
		assertEquals("abcd java.lang.StringBuilder JavaObject 1 x java.util.ArrayList\n", run(
				"var sb = newjobj(\"java.lang.StringBuilder\", [\"ab\"]);\n"
				+ "jmethod(sb, \"append\", [\"cd\"]);\n"
				+ "var list = newjobj(\"java.util.ArrayList\");\n"
				+ "jmethod(list, \"add\", [\"x\"], [\"java.lang.Object\"]);\n"
				+ "println(jmethod(sb, \"toString\"), \" \", jtypeof(sb), \" \", typeof(sb), \" \", jmethod(list, \"size\"), \" \","
				+ " jmethod(list, \"get\", [jint(0)], [\"int\"]), \" \", jtypeof(jmethod(list, \"clone\")));"));
	}

	@Test
	void instanceFieldsAreReadAndWritten() {
		assertEquals("1 2 7 7\n", run(
				"var p = newjobj(\"java.awt.Point\", [jint(1), jint(2)], [\"int\", \"int\"]);\n"
				+ "print(getjfield(p, \"x\"), \" \", getjfield(p, \"y\"), \" \");\n"
				+ "var set = setjfield(p, \"x\", jint(7));\n"
				+ "println(set, \" \", getjfield(p, \"x\"));"));
	}

	@Test
	void staticMethodsAndFieldsAreReachedByClassName() {
		// Resetting level first makes the final check depend only on this run's setjfields.
		Settings.level = 0;
		// Static members are reached by class name as a string, with $ marking the nested class.
		assertEquals("7 42 5 2147483647 9\n", run(
				"var cls = \"net.solvavia.moka.JavaBridgeTest$Settings\";\n"
				+ "setjfields(cls, \"level\", jint(9));\n"
				+ "println(jmethods(\"java.lang.Math\", \"max\", [3, 7]), \" \", jmethods(\"java.lang.Integer\", \"parseInt\", [\"42\"]), \" \","
				+ " jmethods(\"java.lang.String\", \"valueOf\", [jint(5)], [\"int\"]), \" \", getjfields(\"java.lang.Integer\", \"MAX_VALUE\"), \" \","
				+ " getjfields(cls, \"level\"));"));
		assertEquals(9, Settings.level);
	}

	@Test
	void valuesAreBoxedIntoJavaTypes() {
		// jbyte(true) boxes to a Byte printing 1, while a plain script integer has no Java type,
		// so jtypeof gives null.
		assertEquals("java.lang.Integer java.lang.Float java.lang.Byte java.lang.Byte 1 null 1.5\n", run(
				"println(jtypeof(jint(1)), \" \", jtypeof(jfloat(1.5)), \" \", jtypeof(jbyte(3)), \" \", jtypeof(jbyte(true)), \" \","
				+ " jbyte(true), \" \", jtypeof(1), \" \", jfloat(1.5));"));
	}
}
