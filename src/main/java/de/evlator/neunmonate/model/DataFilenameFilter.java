/*
 * Accepts only files whose name ends in ".9monate"; null and empty names are rejected.
 */
package de.evlator.neunmonate.model;

import java.io.File;
import java.io.FilenameFilter;

public class DataFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		return filename != null && !filename.isEmpty() && filename.endsWith(".9monate");
	}
}
