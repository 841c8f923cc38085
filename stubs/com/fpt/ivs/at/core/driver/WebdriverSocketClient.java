// Stand-in for the core library (com.fpt.ivs.at.core), which no registry serves.
package com.fpt.ivs.at.core.driver;

public class WebdriverSocketClient {
	// The calling studio's thread id of the running step.
	public static String threadId;
}
