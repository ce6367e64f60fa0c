package com.calnemex.common.machine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MachineTest {

	/** Hardware id, OS name and user, local address, hardware-id comparison. */
	@Test
	void machineJob() {
		String id = Machine.getID();
		assertNotNull(id);
		assertSame(id, Machine.getID());
		assertEquals(System.getProperty("os.name"), Machine.getOsName());
		assertEquals(System.getProperty("user.name"), Machine.getOsUsername());
		String ip = Machine.getIpAddress();
		assertTrue(ip == null || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"), ip);
		assertTrue(Machine.isSameHardwareIdVersion(id, "v2-other-machine"));
		assertFalse(Machine.isSameHardwareIdVersion(id, "v1-other-machine"));
		assertFalse(Machine.isSameHardwareIdVersion(id, "v2"));
		assertFalse(Machine.isSameHardwareIdVersion(null, id));
	}

	/** The id joins prefix, vendor, serial, processor id, logical processors and user with dashes, spaces as '_'. */
	@Test
	void idForm() {
		String id = Machine.getID();
		assertEquals(("v2-" + Machine.getVendor() + "-" + Machine.getProcessorSerialNumber() + "-" + Machine.getProcessorIdentifier()
				+ "-" + Machine.getProcessor().getLogicalProcessorCount() + "-" + System.getProperty("user.name")).replace(' ', '_'), id);
		assertFalse(id.contains(" "), id);
		assertTrue(id.endsWith("-" + System.getProperty("user.name").replace(' ', '_')), id);
	}
}
