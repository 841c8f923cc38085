/*
 * Keyword methods that MainTest calls by name through step JSON, one case each: echo, conversion
 * of every descriptor type, boxed versus primitive parameters, a thrown exception, a null return
 * and a call that never returns.
 */
import com.fpt.ivs.at.core.object.UIObject;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

// A keyword class for the tests; real keywords come from the core library.
public class TestKeyword {
	public String echo(String text) {
		return text;
	}

	/**
	 * Parameter order must match the descriptor order in convertsEachDescriptorType.
	 */
	public String types(String text, String androidKey, String keyboardKey, Integer number, Double decimal,
			Boolean flag, Map<?, ?> map, UIObject web, UIObject mobile, Object[] rest) {
		return text + "|" + androidKey + "|" + keyboardKey + "|" + number + "|" + decimal + "|" + flag + "|" + map
			+ "|" + web.getClass().getSimpleName() + "|" + mobile.getClass().getSimpleName()
			+ "|" + rest.length + ":" + rest[0] + ":" + rest[1];
	}

	public Integer twice(Integer number) {
		return number * 2;
	}

	/**
	 * Takes a primitive int, so an Integer descriptor finds no matching method.
	 */
	public Integer count(int number) {
		return number;
	}

	public String fail() {
		throw new IllegalStateException("keyword failed");
	}

	public String nothing() {
		return null;
	}

	public String slow() throws InterruptedException {
		// The latch is never counted down, so await blocks until the thread is interrupted.
		new CountDownLatch(1).await();
		return "late";
	}
}
