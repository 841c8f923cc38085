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

import org.junit.After;
import org.junit.Test;

public class MainTest {
	private static final String MARKER = " step return value: ";
	private final PrintStream out = System.out;
	private final InputStream in = System.in;

	@After
	public void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	static String step(String method, String params, int timeout) {
		return "{\"akatool.thread.id\": \"thread-7\", \"keyword\": \"TestKeyword\", \"method\": \"" + method
			+ "\", \"params\": " + params + ", \"imgPath\": \"/tmp/shots\", \"timeout\": " + timeout + "}";
	}

	static String param(String type, String value) {
		return "{\"type\": \"" + type + "\", \"value\": \"" + value + "\"}";
	}

	// Runs a program's main as the caller does and returns what it printed.
	static String output(String program, String json) throws Exception {
		File file = File.createTempFile("step", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		String[] args = {"paramFile", file.getPath()};
		if (program.equals("Debug")) {
			Debug.main(args);
		} else {
			Main.main(args);
		}
		return buffer.toString();
	}

	// The decoded return value behind the marker, or null when no marker is printed.
	static String returned(String printed) {
		int at = printed.indexOf(MARKER);
		if (at < 0) {
			return null;
		}
		return new String(Base64.getDecoder().decode(printed.substring(at + MARKER.length()).trim()));
	}

	@Test
	public void paramFilePrintsReturnValueAndSetsStepContext() throws Exception {
		String printed = output("Main", step("echo", "[" + param("String", "hello") + "]", 1));
		assertTrue(printed.contains(MARKER + "aGVsbG8="));
		assertEquals("thread-7", WebdriverSocketClient.threadId);
		assertEquals("/tmp/shots", ReportUtilities.imageSavePath);
	}

	@Test
	public void stdinGivesTheSame() throws Exception {
		String json = step("echo", "[" + param("String", "from stdin") + "]", 0);
		System.setIn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		WebdriverSocketClient.threadId = null;
		Main.main(new String[0]);
		assertEquals("from stdin", returned(buffer.toString()));
		assertEquals("thread-7", WebdriverSocketClient.threadId);
	}

	@Test
	public void debugPrintsEnvironmentThenMarker() throws Exception {
		String printed = output("Debug", step("echo", "[" + param("String", "hello") + "]", 0));
		assertTrue(printed.startsWith(System.getenv().toString()));
		assertEquals("hello", returned(printed));
	}

	@Test
	public void convertsEachDescriptorType() throws Exception {
		String params = "[" + param("String", "a") + ", " + param("AndroidKeyCode", "KEYCODE_HOME") + ", "
			+ param("KeyboardKeyCode", "ENTER") + ", " + param("Integer", "42") + ", " + param("Double", "2.5") + ", "
			+ param("Boolean", "TRUE") + ", " + param("java.util.Map", "{\\\"k\\\": \\\"v\\\"}") + ", "
			+ param("Web UIObject", "{}") + ", " + param("Mobile UIObject", "{}") + ", ["
			+ param("Integer", "7") + ", " + param("Boolean", "yes") + "]]";
		assertEquals("a|KEYCODE_HOME|ENTER|42|2.5|true|{k=v}|UIObject|UIObject|2:7:false",
			returned(output("Main", step("types", params, 0))));
	}

	@Test
	public void wrongParameterTypesFail() throws Exception {
		assertEquals("6", returned(output("Main", step("twice", "[" + param("Integer", "3") + "]", 0))));
		ExecutionException decimal = assertThrows(ExecutionException.class,
			() -> output("Main", step("twice", "[" + param("Integer", "3.0") + "]", 0)));
		assertTrue(decimal.getCause() instanceof NumberFormatException);
		// An Integer descriptor never matches an int parameter.
		assertThrows(NoSuchMethodException.class,
			() -> output("Main", step("count", "[" + param("Integer", "3") + "]", 0)));
	}

	@Test
	public void failuresAndEmptyReturns() throws Exception {
		ExecutionException failed = assertThrows(ExecutionException.class, () -> output("Main", step("fail", "[]", 0)));
		assertTrue(failed.getCause() instanceof InvocationTargetException);
		assertEquals("keyword failed", failed.getCause().getCause().getMessage());

		String printed = output("Main", step("nothing", "[]", 0));
		assertFalse(printed.contains(MARKER));

		assertThrows(NullPointerException.class,
			() -> output("Main", step("echo", "[]", 0).replace("\"imgPath\"", "\"other\"")));
	}

	@Test
	public void timeoutEndsMain() throws Exception {
		try {
			ExecutionException late = assertThrows(ExecutionException.class, () -> output("Main", step("slow", "[]", 1)));
			assertTrue(late.getCause().getMessage().startsWith("Timed out executing step after 1 minutes."));
		} finally {
			TestKeyword.RELEASE.countDown();
		}
	}
}
