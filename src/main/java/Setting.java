/*
 * Sets JVM system properties, either from every entry of the "setting" object in a JSON file or
 * from one key and value given on the command line.
 */
import com.fpt.ivs.at.core.Constants;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

public class Setting {
	public static void main(String[] args) throws Exception {
		String settingType = args[0];

		// An unknown mode does nothing, and missing arguments throw
		// ArrayIndexOutOfBoundsException.
		switch (settingType) {
			case "file":
				setEnvFromSettingFile(args[1]);
				break;
			case "keyvalue":
				setEnvFromKeyValue(args[1], args[2]);
				break;
			default:
				break;
		}
	}

	private static void setEnvFromSettingFile(String settingPath) throws IOException {
		try (FileReader fr = new FileReader(new File(settingPath))) {
			JsonObject settingObj = Constants.gs.fromJson(fr, JsonObject.class);
			JsonObject nailgunSetting = settingObj.get("setting").getAsJsonObject();
			
			Iterator<String> keyList = nailgunSetting.keySet().iterator();

			while (keyList.hasNext()) {
				String key = keyList.next();
				// getAsString needs a primitive value; a property that already has this name is
				// replaced.
				System.setProperty(key, nailgunSetting.get(key).getAsString());
			}
		}
	}

	private static void setEnvFromKeyValue(String key, String value) {
		System.setProperty(key, value);
	}
}
