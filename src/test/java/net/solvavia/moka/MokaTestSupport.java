package net.solvavia.moka;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs scripts the way a host does, through a new Moka for each test, and captures what the
 * scripts print and what goes to the error stream. Restores the static settings afterwards.
 */
abstract class MokaTestSupport {
	protected Moka moka;
	protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
	protected final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream savedOut;

	@BeforeEach
	void setUpMoka() {
		savedOut = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		Moka.setErrorStream(err);
		moka = new Moka();
	}

	@AfterEach
	void restoreStatics() {
		System.setOut(savedOut);
		Moka.setErrorStream(System.err);
		Moka.setFileEncoding("UTF-8");
		Moka.setFileStringReader(null);
	}

	protected String out() {
		return out.toString(StandardCharsets.UTF_8);
	}

	protected String err() {
		return err.toString(StandardCharsets.UTF_8);
	}

	/** Runs the script, asserts that it ended without error and returns all that was printed. */
	protected String run(String script) {
		assertTrue(moka.executeScript(script), this::err);
		return out();
	}

	/** The value the last script returned. */
	protected String top() {
		return String.valueOf(moka.getStackTop());
	}
}
