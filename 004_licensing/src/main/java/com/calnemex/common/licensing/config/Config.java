/*
 * Supplies the licensing settings for each product. The Product enum maps each of its constants to
 * values in the nested constant classes. The licensing.server.dev and licensing.server.test system
 * properties switch server hosts, the timeout and the data file name between development, test and
 * production. The running product version is read from an OSGi bundle through the Eclipse Platform
 * and cached in the enum constant.
 */
package com.calnemex.common.licensing.config;

import com.calnemex.common.licensing.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Config {
	
	/**
	 * Only the presence of this property matters: isDevMode tests for non-null, so any value, even
	 * an empty one, turns dev mode on.
	 */
	public static final String SYSTEM_PROP_DEV_SERVER = "licensing.server.dev";
	public static final String SYSTEM_PROP_TEST_SERVER = "licensing.server.test";
	
	/**
	 * Returns null at the first missing link: there is no bundle context, no EnvironmentInfo
	 * service is registered, or the service lookup yields null. The reference is released with
	 * ungetService before the object is handed back.
	 */
	public static EnvironmentInfo getEnvironmentInfo() {
		BundleContext bc = Activator.getContext();
		if(bc == null)
			return null;
		ServiceReference<?> infoRef = bc.getServiceReference(EnvironmentInfo.class.getName());
		if(infoRef == null)
			return null;
		EnvironmentInfo envInfo = (EnvironmentInfo) bc.getService(infoRef);
		if(envInfo== null) {
			return null;
		}
		bc.ungetService(infoRef);
		return envInfo;
	}
	
	/**
	 * Builds the local data file name from a per-product base. Dev mode is tested first, so it
	 * wins when both properties are set. For example, Synetia with licensing.server.dev set gives
	 * "dev_synetia.io", and with no property set gives "synetia.io". The default branch throws for
	 * any constant not listed in the switch.
	 */
	public static String getDataFile(Product product) {
		String base = "";
		switch(product) {
		case OpenApi:base = "openapi";break;
		case Synetia:base = "synetia";break;
		case Pub400:base = "pub400";break;
		default:throw new IllegalStateException("Unknown product: " + product);
		}
		String file = product.isDevMode() ? "dev_" + base : product.isTestMode() ? "test_" + base : base;
		return file + ".io";
	}
	
	/**
	 * Drops the last dot-separated segment of the full bundle version, so "1.4.2" becomes "1.4".
	 * Returns null when no full version can be found.
	 */
	public static String getProductVersion(Product product) {
		String runningVersion = getProductFullVersion(product);
		if(runningVersion != null) {
			return runningVersion.substring(0, runningVersion.lastIndexOf('.'));
		}
		return null;
	}
	
	/**
	 * Returns null when the Eclipse Platform is not running or when no bundle has the product's
	 * version bundle name. Otherwise it returns the bundle's Version as text.
	 */
	public static String getProductFullVersion(Product product) {
		if(Platform.isRunning()) {
			Bundle bundle = Platform.getBundle(product.getVersionBundleName());
			if(bundle != null) {
				return bundle.getVersion().toString();
			}
		}
		return null;
	}
	
	/**
	 * Holds values shared by all products. Buy, install-help and web-activation URLs are built by
	 * appending one of these sub-paths to either DEV_HOST or a product's PRODUCTION_HOST.
	 */
	static class Common {
		public static final String CONTACT_INFO_PHONE = "+1 555 0100 / +1 555 0101";
		public static final String CONTACT_INFO_EMAIL = "info@vendor.example";
		
		public static final String BUY_LICENSE_SUB_URL = "/buy";
		public static final String HELP_INSTALL_SUB_URL = "/help/install";
		public static final String LICENSE_WEB_ACTIVATION_SUB_URL = "/web/activate";
		public static final String HELPDESK_URL = "https://support.example/";
		public static final String DEV_HOST = "http://localhost:46011";
	}
	
	static class OpenApiProduct {
		public static final String NAME = "OpenAPI Studio";
		public static final String BASE_URL = "https://studio-licensing.example";
		public static final String HELPDESK_URL = "https://support.example/";
		public static final String LICENSE_SERVER_URL = "https://studio-licensing.example";
		public static final String DEV_HOST = "http://localhost:46011";
		public static final String PRODUCTION_HOST = "https://studio-licensing.example";
		public static final String TOS_URL = "https://vendor.example/studio-terms";
		public static final String CONTACT_INFO_PHONE = "+1 555 0100 / +1 555 0101";
		public static final String CONTACT_INFO_EMAIL = "info@vendor.example";
		public static final String VERSION_BUNDLE = "com.calnemex.oas3.ui";
	}
	
	static class SynetiaProduct {
		public static final String NAME = "Synetia";
		public static final String BASE_URL = "https://workplace-licensing.example";
		public static final String HELPDESK_URL = "https://support.example/";
		public static final String LICENSE_SERVER_URL = "https://workplace-licensing.example";
		public static final String DEV_HOST = "http://localhost:46011";
		public static final String PRODUCTION_HOST = "https://workplace-licensing.example";
		public static final String TOS_URL = "https://vendor.example/workplace-terms";
		public static final String CONTACT_INFO_PHONE = "+1 555 0100 / +1 555 0101";
		public static final String CONTACT_INFO_EMAIL = "info@vendor.example";
		public static final String VERSION_BUNDLE = "synetia.application";
	}
	
	static class Pub400Product {
		public static final String NAME = "Pub400";
		public static final String BASE_URL = "https://pub-licensing.example";
		public static final String HELPDESK_URL = "https://support.example/";
		public static final String LICENSE_SERVER_URL = "https://pub-licensing.example";
		public static final String DEV_HOST = "http://localhost:46011";
		public static final String PRODUCTION_HOST = "https://pub-licensing.example";
		public static final String TOS_URL = "https://vendor.example/workplace-terms";
		public static final String CONTACT_INFO_PHONE = "+1 555 0100 / +1 555 0101";
		public static final String CONTACT_INFO_EMAIL = "info@vendor.example";
		public static final String VERSION_BUNDLE = "synetia.application";
	}
	
	/**
	 * Each accessor below picks the matching nested constant class by identity checks, in the
	 * order OpenApi, Synetia, Pub400. The trailing return null is reached only if a constant is
	 * added without a matching branch.
	 */
	public static enum Product {
		OpenApi, Synetia, Pub400;
		
		/**
		 * These are lazy caches. Because each enum constant is a single instance, a cached value
		 * is shared by every caller in the JVM.
		 */
		private String version;
		private String fullVersion;
		
		
		public String getName() {
			if(isOpenApiStudio()) return OpenApiProduct.NAME;
			else if(isSynetia()) return SynetiaProduct.NAME;
			else if(isPub400()) return Pub400Product.NAME;
			return null;
		}
		
		public String getHelpdeskUrl() {
			if(isOpenApiStudio()) return OpenApiProduct.HELPDESK_URL;
			else if(isSynetia()) return SynetiaProduct.HELPDESK_URL;
			else if(isPub400()) return Pub400Product.HELPDESK_URL;
			return null;
		}
		
		/**
		 * The host here depends on dev mode only, so with just licensing.server.test set the
		 * production host is used. getServerUrl, by contrast, switches on either property.
		 */
		public String getBuySiteUrl() {
			if(isOpenApiStudio()) return  (isDevMode() ? Common.DEV_HOST : OpenApiProduct.PRODUCTION_HOST) + Common.BUY_LICENSE_SUB_URL;
			else if(isSynetia()) return (isDevMode() ? Common.DEV_HOST : SynetiaProduct.PRODUCTION_HOST) + Common.BUY_LICENSE_SUB_URL;
			else if(isPub400()) return (isDevMode() ? Common.DEV_HOST : Pub400Product.PRODUCTION_HOST) + Common.BUY_LICENSE_SUB_URL;
			return null;
		}
		
		public String getInstallHelpUrl() {
			if(isOpenApiStudio()) return (isDevMode() ? Common.DEV_HOST : OpenApiProduct.PRODUCTION_HOST) + Common.HELP_INSTALL_SUB_URL;
			else if(isSynetia()) return (isDevMode() ? Common.DEV_HOST : SynetiaProduct.PRODUCTION_HOST) + Common.HELP_INSTALL_SUB_URL;
			else if(isPub400()) return (isDevMode() ? Common.DEV_HOST : Pub400Product.PRODUCTION_HOST) + Common.HELP_INSTALL_SUB_URL;
			return null;
		}
		
		public String getTosUrl() {
			if(isOpenApiStudio()) return OpenApiProduct.TOS_URL;
			else if(isSynetia()) return SynetiaProduct.TOS_URL;
			else if(isPub400()) return SynetiaProduct.TOS_URL;
			return null;
		}
		
		public String getDevHost() {
			if(isOpenApiStudio()) return OpenApiProduct.DEV_HOST;
			else if(isSynetia()) return SynetiaProduct.DEV_HOST;
			else if(isPub400()) return Pub400Product.DEV_HOST;
			return null;
		}
		
		public String getProductionHost() {
			if(isOpenApiStudio()) return OpenApiProduct.PRODUCTION_HOST;
			else if(isSynetia()) return SynetiaProduct.PRODUCTION_HOST;
			else if(isPub400()) return Pub400Product.PRODUCTION_HOST;
			return null;
		}

		/**
		 * Reads the system property on every call, so setting or clearing it at runtime takes
		 * effect immediately.
		 */
		public boolean isDevMode() {
			if (System.getProperty(Config.SYSTEM_PROP_DEV_SERVER) != null)
				return true;
			return false;
		}
		
		public boolean isTestMode() {
			if (System.getProperty(Config.SYSTEM_PROP_TEST_SERVER) != null)
				return true;
			return false;
		}
		
		/**
		 * Returns 1000000000 when either dev or test mode is on, and 11000 otherwise.
		 */
		public int getTimeOut() {
			return isDevMode() || isTestMode() ? 1000000000 : 11000;
		}

		/**
		 * Both dev and test mode route to the dev host. Only when neither property is set is the
		 * production host returned.
		 */
		public String getServerUrl() {
			return isDevMode() || isTestMode() ? getDevHost() : getProductionHost();
		}
		
		/**
		 * Enum constants are singletons, so equals here is an identity comparison.
		 */
		public boolean isOpenApiStudio() {
			return equals(OpenApi);
		}
		
		public boolean isSynetia() {
			return equals(Synetia);
		}
		
		public boolean isPub400() {
			return equals(Pub400);
		}
		
		/**
		 * Only a non-null result is cached. If the platform or bundle is not available yet, the
		 * lookup is repeated on the next call.
		 */
		public String getFullVersion() {
			if(fullVersion == null)
				fullVersion = getProductFullVersion(this);
			return fullVersion;
		}
		
		/**
		 * The "1.0.0" fallback is stored in the cache too. After that, a bundle version that
		 * becomes available later is never picked up.
		 */
		public String getVersion() {
			if(version == null)
				version = getProductVersion(this);
			if(version == null)
				version = "1.0.0";
			return version;
		}
		
		public String getVersionBundleName() {
			if(isOpenApiStudio()) return OpenApiProduct.VERSION_BUNDLE;
			else if(isSynetia()) return SynetiaProduct.VERSION_BUNDLE;
			else if(isPub400()) return SynetiaProduct.VERSION_BUNDLE;
			return null;
		}
		
		public String getContactPhone() {
			if(isOpenApiStudio()) return OpenApiProduct.CONTACT_INFO_PHONE;
			else if(isSynetia()) return SynetiaProduct.CONTACT_INFO_PHONE;
			else if(isPub400()) return Pub400Product.CONTACT_INFO_PHONE;
			return null;
		}
		
		public String getContactMail() {
			if(isOpenApiStudio()) return OpenApiProduct.CONTACT_INFO_EMAIL;
			else if(isSynetia()) return SynetiaProduct.CONTACT_INFO_EMAIL;
			else if(isPub400()) return Pub400Product.CONTACT_INFO_EMAIL;
			return null;
		}
		
		/**
		 * Builds the URL the same way as getBuySiteUrl, with the same dev-mode-only host choice.
		 */
		public String getProductWebActivationUrl() {
			if(isOpenApiStudio()) return (isDevMode() ? Common.DEV_HOST : OpenApiProduct.PRODUCTION_HOST) + Common.LICENSE_WEB_ACTIVATION_SUB_URL;
			else if(isSynetia()) return (isDevMode() ? Common.DEV_HOST : SynetiaProduct.PRODUCTION_HOST) + Common.LICENSE_WEB_ACTIVATION_SUB_URL;
			else if(isPub400()) return (isDevMode() ? Common.DEV_HOST : Pub400Product.PRODUCTION_HOST) + Common.LICENSE_WEB_ACTIVATION_SUB_URL;
			return null;
		}
	}
}
