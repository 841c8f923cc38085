/*
 * Tests run Main and Debug on one step JSON, given either as a temp file named after a "paramFile"
 * argument or through stdin, and check what they print. Each run's stdout is captured, and the
 * Base64 text after the marker is decoded back into the keyword's return value. Tests share
 * System.out and System.in, which the @After method restores, plus two static fields that a step
 * sets: the thread id and the image save path. The timeout case runs Main in a child JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fpt.ivs.at.core.driver.WebdriverSocketClient;
import com.fpt.ivs.at.core.utilities.ReportUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class MainTest {
	/**
	 * Printed text that comes just before the Base64 form of the keyword's return value.
	 */
	private static final String MARKER = " step return value: ";
	/**
	 * Captured when each test instance is built, so restore can put back the streams that printed
	 * and stdinGivesTheSame replace.
	 */
	private final PrintStream out = System.out;
	private final InputStream in = System.in;

	@After
	public void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	/**
	 * The params text is inserted raw, so callers pass a JSON array; thread id "thread-7" and
	 * imgPath "/tmp/shots" are what the context asserts check.
	 */
	static String step(String method, String params, int timeout) {
		return "{\"akatool.thread.id\": \"thread-7\", \"keyword\": \"TestKeyword\", \"method\": \"" + method
			+ "\", \"params\": " + params + ", \"imgPath\": \"/tmp/shots\", \"timeout\": " + timeout + "}";
	}

	/**
	 * The value is always written as a JSON string, so even the Integer "42" reaches Main as text;
	 * any quotes inside it must already be escaped.
	 */
	static String param(String type, String value) {
		return "{\"type\": \"" + type + "\", \"value\": \"" + value + "\"}";
	}

	// Writes the step to a file and gives the arguments that run it.
	static String[] paramFile(String json) throws Exception {
		File file = File.createTempFile("step", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return new String[] {"paramFile", file.getPath()};
	}

	// Runs a program as the caller does and returns what it printed.
	static String printed(ThrowingRunnable program) throws Throwable {
		// The PrintStream flushes automatically; if the program throws, the exception propagates
		// and the captured text is lost.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		program.run();
		return buffer.toString();
	}

	static String output(String json) throws Throwable {
		return printed(() -> Main.main(paramFile(json)));
	}

	// The decoded return value behind the marker, or null when no marker is printed.
	static String returned(String printed) {
		// Only the first marker counts, and trim drops the trailing newline before decoding; new
		// String uses the platform charset.
		int at = printed.indexOf(MARKER);
		if (at < 0) {
			return null;
		}
		return new String(Base64.getDecoder().decode(printed.substring(at + MARKER.length()).trim()));
	}

	@Test
	public void paramFilePrintsReturnValueAndSetsStepContext() throws Throwable {
		String printed = output(step("echo", "[" + param("String", "hello") + "]", 1));
		// Expects the Base64 form of the echoed "hello" right after the marker.
		assertTrue(printed.contains(MARKER + "aGVsbG8="));
		assertEquals("thread-7", WebdriverSocketClient.threadId);
		assertEquals("/tmp/shots", ReportUtilities.imageSavePath);
	}

	@Test
	public void stdinGivesTheSame() throws Throwable {
		String json = step("echo", "[" + param("String", "from stdin") + "]", 0);
		System.setIn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		// Cleared first, so the assert below proves that this run set the thread id again.
		WebdriverSocketClient.threadId = null;
		assertEquals("from stdin", returned(printed(() -> Main.main(new String[0]))));
		assertEquals("thread-7", WebdriverSocketClient.threadId);
	}

	@Test
	public void debugPrintsEnvironmentThenMarker() throws Throwable {
		String printed = printed(() -> Debug.main(paramFile(step("echo", "[" + param("String", "hello") + "]", 0))));
		// Debug must print the environment map's toString before anything else.
		assertTrue(printed.startsWith(System.getenv().toString()));
		assertEquals("hello", returned(printed));
	}

	@Test
	public void convertsEachDescriptorType() throws Throwable {
		// The escaped quotes leave the Map value as the JSON text {"k": "v"}, which prints as
		// {k=v}; the nested array gives Object[] {7, false}, because "yes" is not "true" while
		// "TRUE" is.
		String params = "[" + param("String", "a") + ", " + param("AndroidKeyCode", "KEYCODE_HOME") + ", "
			+ param("KeyboardKeyCode", "ENTER") + ", " + param("Integer", "42") + ", " + param("Double", "2.5") + ", "
			+ param("Boolean", "TRUE") + ", " + param("java.util.Map", "{\\\"k\\\": \\\"v\\\"}") + ", "
			+ param("Web UIObject", "{}") + ", " + param("Mobile UIObject", "{}") + ", ["
			+ param("Integer", "7") + ", " + param("Boolean", "yes") + "]]";
		assertEquals("a|KEYCODE_HOME|ENTER|42|2.5|true|{k=v}|UIObject|UIObject|2:7:false",
			returned(output(step("types", params, 0))));
	}

	@Test
	public void wrongParameterTypesFail() throws Throwable {
		assertEquals("6", returned(output(step("twice", "[" + param("Integer", "3") + "]", 0))));
		// "3.0" cannot be read as an Integer, so the NumberFormatException arrives wrapped in an
		// ExecutionException.
		ExecutionException decimal = assertThrows(ExecutionException.class,
			() -> output(step("twice", "[" + param("Integer", "3.0") + "]", 0)));
		assertTrue(decimal.getCause() instanceof NumberFormatException);
		// An Integer descriptor never matches an int parameter.
		assertThrows(NoSuchMethodException.class,
			() -> output(step("count", "[" + param("Integer", "3") + "]", 0)));
	}

	@Test
	public void failuresAndEmptyReturns() throws Throwable {
		// A keyword's own exception is wrapped twice, ExecutionException then
		// InvocationTargetException, with IllegalStateException innermost.
		ExecutionException failed = assertThrows(ExecutionException.class, () -> output(step("fail", "[]", 0)));
		assertTrue(failed.getCause() instanceof InvocationTargetException);
		assertEquals("keyword failed", failed.getCause().getCause().getMessage());

		// A null return prints no marker at all.
		String printed = output(step("nothing", "[]", 0));
		assertFalse(printed.contains(MARKER));

		// Renaming the imgPath key makes Main fail with a NullPointerException.
		assertThrows(NullPointerException.class,
			() -> output(step("echo", "[]", 0).replace("\"imgPath\"", "\"other\"")));
	}

	// Runs in its own JVM, as the studio does, since a keyword that never returns must not keep it alive.
	@Test
	public void timeoutEndsMain() throws Throwable {
		File log = File.createTempFile("step", ".log");
		log.deleteOnExit();
		String[] args = paramFile(step("slow", "[]", 1));
		// The child uses the same java executable and classpath, and its stdout and stderr both go
		// to the log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "Main", args[0], args[1]).redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Allows two minutes for the one-minute step timeout; exit code 1 and the logged
			// TimeoutException show Main ended itself.
			assertTrue(process.waitFor(2, TimeUnit.MINUTES));
			assertEquals(1, process.exitValue());
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("java.util.concurrent.ExecutionException: "
				+ "java.util.concurrent.TimeoutException: Timed out executing step after 1 minutes."));
		} finally {
			// Runs in finally, so a hung child never outlives the test.
			process.destroyForcibly();
		}
	}
}
