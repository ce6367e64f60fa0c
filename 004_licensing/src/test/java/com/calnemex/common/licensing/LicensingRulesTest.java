/*
 * Unit tests of licensing rules, run on LicenseManager, Config and the requesters. Each
 * LicenseManager is built for one product, gets a JSON licence record and is asked whether it
 * counts as licensed. The mode test sets the test and dev system properties inside try/finally.
 * The requester test overrides get and put so they record request paths instead of sending them.
 * The wizard test drives showBusy through a proxy container.
 */
package com.calnemex.common.licensing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.requester.LicenseManager;
import com.calnemex.common.licensing.requester.LicenseRequester;
import com.calnemex.common.licensing.requester.RatingRequester;
import com.calnemex.common.licensing.ui.wizard.WebActivationWizardPage;
import com.calnemex.common.machine.Machine;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensingRulesTest {

	@TempDir
	static Path fHome;
	/**
	 * The user.home value from before the tests, which restoreHome puts back.
	 */
	private static String fOldHome;

	/** Licence files are looked up under user.home: point it at an empty folder. */
	@BeforeAll
	static void home() {
		// System.setProperty returns the previous value, which is what gets saved for restoreHome.
		fOldHome = System.setProperty("user.home", fHome.toString());
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", fOldHome);
	}

	/**
	 * Builds a Pub400 manager from pData. nullifyDataFile runs before setLicenseData, so the
	 * record under test is the last one set.
	 */
	private static LicenseManager with(JSONObject pData) {
		LicenseManager lm = LicenseManager.of(Config.Product.Pub400);
		lm.nullifyDataFile();
		lm.setLicenseData(pData, false);
		return lm;
	}

	/** Expired, pending email verification, deleted, corrupt hardware id: all unlicensed. */
	@Test
	void unlicensedStates() {
		// Expiration is in epoch milliseconds: 86_400_000 ms is 24 h. The first record ended a day
		// ago even though both its statuses say Active.
		long dayAgo = System.currentTimeMillis() - 86_400_000L;
		assertFalse(with(new JSONObject().put("license_status", "Active").put("status", "Active")
				.put("expiration_date", dayAgo)).isProductLicensed());
		// A subscription whose license_status is still pending e-mail verification must not count,
		// even with status Active.
		LicenseManager lm = with(new JSONObject().put("license_status", "Pending Email Verification")
				.put("status", "Active").put("is_subscription", true));
		assertFalse(lm.isProductLicensed());
		// setStatusDeleted changes both license_status and status, as the two asserts check, and
		// the licence stays unlicensed.
		lm.setStatusDeleted();
		assertEquals("Deleted", lm.getLicense().getLicenseStatus());
		assertEquals("Deleted", lm.getLicense().getStatus());
		assertFalse(lm.isProductLicensed());

		// The corrupt-id case needs this machine's real id and address. assumeTrue skips the rest
		// of the test, rather than failing it, when either is null.
		String id = Machine.getID(), ip = Machine.getIpAddress();
		assumeTrue(id != null && ip != null);
		// The hardware id keeps the first dash-separated part of this machine's id but differs
		// after it, and the address gets a 9 appended. The record matches the id version but not
		// this machine.
		lm = with(new JSONObject().put("license_status", "Active").put("status", "Active").put("machine_id", "m1")
				.put("hardware_id", id.split("-")[0] + "-other-machine").put("ip_address", ip + "9"));
		assertTrue(lm.getLicense().hasCorruptHardwareId());
		assertFalse(lm.isProductLicensed());
	}

	/** Data file names and server URLs per mode: dev wins over test; the site URLs follow dev only. */
	@Test
	void modes() {
		Config.Product p = Config.Product.Pub400;
		assertEquals("pub400.io", Config.getDataFile(p));
		assertEquals("https://pub-licensing.example", p.getServerUrl());
		assertEquals(11000, p.getTimeOut());
		assertEquals("1.0.0", p.getVersion());
		try {
			// Even an empty value switches to test mode. Data file names get a test_ prefix and
			// the server moves to localhost, while the buy site stays on the public URL.
			System.setProperty(Config.SYSTEM_PROP_TEST_SERVER, "");
			assertEquals("test_pub400.io", Config.getDataFile(p));
			assertEquals("http://localhost:46011", p.getServerUrl());
			assertEquals("https://pub-licensing.example/buy", p.getBuySiteUrl());
			// With dev set as well, dev wins: data file names take the dev_ prefix, and the
			// web-activation and install-help URLs move to the local server.
			System.setProperty(Config.SYSTEM_PROP_DEV_SERVER, "");
			assertEquals("dev_openapi.io", Config.getDataFile(Config.Product.OpenApi));
			assertEquals("http://localhost:46011/web/activate", p.getProductWebActivationUrl());
			assertEquals("http://localhost:46011/help/install", Config.Product.Synetia.getInstallHelpUrl());
		} finally {
			// Cleared in finally so a failed assert does not leave these JVM-wide properties set
			// for other tests.
			System.clearProperty(Config.SYSTEM_PROP_TEST_SERVER);
			System.clearProperty(Config.SYSTEM_PROP_DEV_SERVER);
		}
	}

	/** Requesters send only the filters given, joined by '&' after one '?', and fill the path tokens. */
	@Test
	void queryStrings() throws Exception {
		List<String> paths = new ArrayList<>();
		// Stripping getServerUrl() leaves only path and query. The /dates/ answer [100,200] is the
		// list getReviewedRatingsPagesStartDates must parse into 100L and 200L.
		RatingRequester r = new RatingRequester(Config.Product.OpenApi) {
			@Override
			public String get(String pPath) {
				paths.add(pPath.substring(getServerUrl().length()));
				return pPath.contains("/dates/") ? "[100,200]" : "[]";
			}
		};
		LicenseRequester l = new LicenseRequester(Config.Product.OpenApi) {
			@Override
			public String get(String pPath) {
				paths.add(pPath.substring(getServerUrl().length()));
				return "[]";
			}

			@Override
			public JSONObject put(String pPath, JSONObject pJson) {
				paths.add(pPath.substring(getServerUrl().length()) + " " + pJson);
				return null;
			}
		};
		r.getRatings(100L, true, 20);
		// All-null filters give the bare path with no '?'.
		r.getRatings(null, null, null);
		r.getReviewedRatings(null, false, 10);
		assertEquals(List.of(100L, 200L), r.getReviewedRatingsPagesStartDates(true, 5));
		r.getRatingsByMachine("m1", 5);
		l.getLicenses(null, null, 20);
		// Both path tokens come out lower-cased, AB-CD as ab-cd and M1 as m1, and the PUT body is
		// an empty JSON object.
		l.deactivate("AB-CD", "M1");
		assertEquals(List.of("/rating?creation_date=100&is_ascending=true&page_size=20", "/rating",
				"/rating/reviewed?is_ascending=false&page_size=10", "/rating/reviewed/pages/dates/?is_ascending=true&page_size=5",
				"/rating/machines/m1?page_size=5", "/licenses?page_size=20", "/licenses/ab-cd/machines/deactivate/m1 {}"), paths);
		// Values are form-encoded: the space becomes '+' and '&' becomes %26, so a value cannot
		// split the query.
		assertEquals("?a=x+y%26", r.generateParametersString(Map.of("a", "x y&")));
	}

	/** showBusy(false) with no task does nothing; showBusy(true) while a task runs leaves it running. */
	@Test
	void webActivationBusy() {
		// A one-element array lets the anonymous monitor record its done() call.
		boolean[] done = { false };
		IProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void done() {
				done[0] = true;
			}
		};
		// The dynamic proxy implements IWizardContainer. On run it calls the runnable from the
		// third argument with the recording monitor, and every call returns null.
		IWizardContainer container = (IWizardContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWizardContainer.class }, (pProxy, pMethod, pArgs) -> {
					if (pMethod.getName().equals("run")) ((IRunnableWithProgress) pArgs[2]).run(monitor);
					return null;
				});
		WebActivationWizardPage page = new WebActivationWizardPage("request", "http://localhost/") {
			@Override
			public IWizardContainer getContainer() {
				return container;
			}
		};
		// done stays false through the first false and both true calls. Only the final
		// showBusy(false) ends the running task and makes its monitor call done.
		page.showBusy(false);
		page.showBusy(true);
		page.showBusy(true);
		assertFalse(done[0]);
		page.showBusy(false);
		assertTrue(done[0]);
	}
}
