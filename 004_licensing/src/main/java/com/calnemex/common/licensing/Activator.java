package com.calnemex.common.licensing;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: keeps the bundle context while the bundle runs, null otherwise.
 */
public class Activator implements BundleActivator {

	private static BundleContext fContext;

	public static BundleContext getContext() {
		return fContext;
	}

	@Override
	public void start(BundleContext pContext) throws Exception {
		fContext = pContext;
	}

	@Override
	public void stop(BundleContext pContext) throws Exception {
		fContext = null;
	}
}
