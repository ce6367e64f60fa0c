/*
 * Resolves file locations relative to this class, and finds a per-product directory under the
 * user's home, creating it if absent.
 */
package com.calnemex.common.licensing.util;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class Files {

	private static File studioRootDirectory;

	public static File resolveLocation(String locationToResolve) throws IOException {
		return FileUtils.resolveLocation(locationToResolve, Files.class);
	}
	
	/**
	 * The directory is cached and rebuilt only when unset or deleted, so while it exists the
	 * product argument is not consulted. A product name such as "A b" maps to "a_b".
	 */
	public static File getLicenseDirectory(Config.Product product) {
		if (studioRootDirectory == null || !studioRootDirectory.exists()) {
			try {
				String productDirName = product.getName().replaceAll("\\s", "_").toLowerCase();
				String home = System.getProperty("user.home");
				studioRootDirectory = new File(home, ".remain/" + productDirName);
				studioRootDirectory.mkdir();
			} catch (Throwable t) {
				LicensingLogger.log(t);
			}

		}

		return studioRootDirectory;
	}
}
