// Stand-in for the core library (com.fpt.ivs.at.core), which no registry serves.
package com.fpt.ivs.at.core.utilities;

public class ReportUtilities {
	// Where the step's images are saved.
	public static String imageSavePath;
}
