package com.calnemex.common.licensing.host;

import static org.junit.jupiter.api.Assertions.*;

import com.calnemex.host.HostRun;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.licenseserver.LicenseServer;

/**
 * The licensing pages of the example bundle in the real workbench (eclipse/run) against the licence server stand-in: the
 * License page shows the proxy set in Network Connections, activates a trial and shows the server's refusal, the Reviews page shows its refusal, and RatingDialog
 * submits a rating that the server refuses.
 */
class LicensingHostTest {

	@Test
	void pagesInWorkbench(@TempDir Path pHome) throws Exception {
		LicenseServer server = new LicenseServer(LicenseServer.PORT);
		server.start();
		try {
			Properties seen = HostRun.run(LicensingHostStartup.class, List.of("-Dlicensing.server.dev", "-Duser.home=" + pHome),
					Path.of("example"));
			assertNull(seen.getProperty("error"), seen.getProperty("error"));
			assertEquals("true", seen.getProperty("activator"));
			assertEquals("Welcome to OpenAPI Studio. Please proceed activating your license below!", seen.getProperty("welcome"));
			assertEquals("OpenAPI Studio 1.0", seen.getProperty("product"));
			assertEquals("Network Connections", seen.getProperty("networkPage"));
			assertEquals("127.0.0.1:3128", seen.getProperty("proxy"));
			String refused = "{\"err_msg\":\"Refused by the licence server stand-in: ";
			assertEquals("Sorry. Activation failed! " + refused + "PUT /licenses/machines/activate\"}", seen.getProperty("trial"));
			assertEquals("Error:\n" + refused + "GET /rating/reviewed/count\"}", seen.getProperty("reviews"));
			assertEquals("Sorry. Rating failed! " + refused + "POST /rating\"}", seen.getProperty("rating"));
		} finally {
			server.stop();
		}
	}
}
