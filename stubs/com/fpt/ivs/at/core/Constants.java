// Stand-in for the core library (com.fpt.ivs.at.core), which no registry serves.
package com.fpt.ivs.at.core;

import com.google.gson.Gson;

public class Constants {
	// Parses the step and setting JSON.
	public static Gson gs = new Gson();
}
