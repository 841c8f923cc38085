import com.fpt.ivs.at.core.Constants;
import com.fpt.ivs.at.core.driver.WebdriverSocketClient;
import com.fpt.ivs.at.core.utilities.ReportUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;

public class Main {
	public static void main(String[] args) throws Exception {
		long start = System.currentTimeMillis();
		KeywordExecuteParam params;

		// Only exactly two arguments starting with "paramFile" read the file. Anything else reads
		// JSON from stdin.
		if (args.length == 2 && args[0].equals("paramFile")) {
			params = handleParamFile(args[1]);
		} else {
			params = handleParamStream();
		}

		try {
			Object kw = params.getKeywordClass().getDeclaredConstructor().newInstance();
			Method kwMethod = params.getKeywordMethod();

			CompletableFuture<Object> executeFinish = new CompletableFuture<Object>();
			
			// A timeout of 0 or less waits without limit. When the timer fires it only fails the
			// future; the keyword thread keeps running, as a daemon so that it does not hold the JVM.
			if (params.getTimeout() > 0) {
				CompletableFuture.runAsync(() -> {
					TimeoutException ex = new TimeoutException("Timed out executing step after " + params.getTimeout() +
						" minutes. Increase step timeout in setting or set timeout to 0 to wait until step finished");
					executeFinish.completeExceptionally(ex);
				}, CompletableFuture.delayedExecutor(params.getTimeout(), TimeUnit.MINUTES));
			}

			Thread keywordThread = new Thread(() -> {
				try {
					Object response = kwMethod.invoke(kw, params.getParams());

					// Only the first completion takes effect, so a result that arrives after the
					// timeout is dropped. A keyword's own exception arrives wrapped in
					// InvocationTargetException.
					if (!executeFinish.isDone()) executeFinish.complete(response);
				} catch (Exception ex) {
					executeFinish.completeExceptionally(ex);
				}
			});
			keywordThread.setDaemon(true);
			keywordThread.start();
			
			// wait for execute finish
			Object response = executeFinish.get();

			// print response base64-encoded so that it can be parsed by akaTest
			if (response != null) {
				// Encodes with the platform default charset.
				byte[] b = response.toString().getBytes();
				// The leading newline keeps the marker at the start of its own line.
				System.out.println("\nakATStudio step return value: " +  Base64.getEncoder().encodeToString(b));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			long diff = System.currentTimeMillis() - start;
			// Moves the finish away from a 5 s boundary. For example, 10050 ms gives 50, so it
			// sleeps 81 ms; 9950 ms gives 4950, so it sleeps 181 ms. Both end near 10131 ms.
			long heartbeat = diff % 5000;
			
			// sleep briefly when finishing close to a 5 second boundary
			if (heartbeat < 100) {
				Thread.sleep(81);
			}

			if(heartbeat > 4900) {
				Thread.sleep(181);
			}
		}
	}

	private static KeywordExecuteParam handleParamFile(String paramFilePath) throws Exception {
		// get param from file path
		try (FileReader fr = new FileReader(new File(paramFilePath))) {
			JsonObject param = Constants.gs.fromJson(fr, JsonObject.class);
			return handleParam(param);
		}
	}

	private static KeywordExecuteParam handleParamStream() throws Exception {
		// get param from stdin
		String input = IOUtils.toString(new InputStreamReader(System.in));
		// Closed after reading to end of stream, so nothing else can read stdin afterwards.
		System.in.close();
		JsonObject jObject = Constants.gs.fromJson(input, JsonObject.class);
		return handleParam(jObject);
	}

	private static KeywordExecuteParam handleParam(JsonObject jObject) {
		// Every key is required; a missing one throws NullPointerException.
		String threadId = jObject.get("akatool.thread.id").getAsString();
		
		String className = jObject.get("keyword").getAsString();
		String methodName = jObject.get("method").getAsString();
		JsonArray params = jObject.get("params").getAsJsonArray();
		String imgPath = jObject.get("imgPath").getAsString();
		int timeout = jObject.get("timeout").getAsInt();

		// config system socket server at driver service module
		WebdriverSocketClient.threadId = threadId;

		// config image save path to ReportUtilities
		ReportUtilities.imageSavePath = imgPath;

		return new KeywordExecuteParam(className, methodName, params, timeout);
	}
}
