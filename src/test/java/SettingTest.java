/*
 * Checks that Setting.main copies settings into system properties: "file" mode sets one property
 * for each entry in the JSON's "setting" object, "keyvalue" sets one key, and any other mode sets
 * nothing. Properties stay set for the rest of the JVM, because nothing clears them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SettingTest {
	@Test
	public void fileSetsEachEntry() throws Exception {
		File file = File.createTempFile("settings", ".json");
		file.deleteOnExit();
		String json = "{\"setting\": {\"test.file.browser\": \"chrome\", \"test.file.wait\": 30}}";
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		Setting.main(new String[] {"file", file.getPath()});
		assertEquals("chrome", System.getProperty("test.file.browser"));
		// The JSON number 30 must come back as the text "30".
		assertEquals("30", System.getProperty("test.file.wait"));
	}

	@Test
	public void keyValueSetsOneAndUnknownModeDoesNothing() throws Exception {
		Setting.main(new String[] {"keyvalue", "test.key", "value"});
		assertEquals("value", System.getProperty("test.key"));
		Setting.main(new String[] {"other", "test.unknown", "value"});
		assertNull(System.getProperty("test.unknown"));
	}
}
