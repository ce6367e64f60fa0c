/*
 * Tests the util package: string, date, file-tree, network and result-code helpers, argument
 * validation, and the Ebcdic277conv program. File tests work in a per-test temporary directory
 * filled by tree. Programs with a main run in a child JVM through java, which NetUtilsTest also
 * uses, and the tests check the child's exit code and merged output.
 */
package com.calnemex.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnemex.common.util.managers.RuntimeSystemManager;
import com.calnemex.common.util.models.CdxferRC;

class UtilTest {

	/**
	 * JUnit creates a new temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path fDir;

	record Run(int code, String out) {
	}

	/** Runs java with this test's class path and the given arguments; standard error joins the output. */
	static Run java(String... pArgs) throws Exception {
		// The child uses this JVM's java binary and class path, so the test classes and their
		// dependencies load there too.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(List.of(pArgs));
		// Standard error is merged before start, so one stream carries all output. It is read to
		// the end before waitFor, because a child blocked on a full pipe would never exit.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(p.waitFor(), out);
	}

	/**
	 * Writes A, B and C into a.txt, sub/b.txt and sub/deep/c.txt, three levels deep, and returns
	 * pRoot so calls can be chained.
	 */
	static Path tree(Path pRoot) throws Exception {
		Files.createDirectories(pRoot.resolve("sub/deep"));
		Files.writeString(pRoot.resolve("a.txt"), "A");
		Files.writeString(pRoot.resolve("sub/b.txt"), "B");
		Files.writeString(pRoot.resolve("sub/deep/c.txt"), "C");
		return pRoot;
	}

	/** Strings, dates (DateUtils main), files, network, result types, runtime systems. */
	@Test
	void utilJob() throws Exception {
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.split("a,b", ","));
		// DateUtils.main prints to System.out, so the output is captured in buf. The original
		// stream is put back in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			DateUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The ten expected lines use singular units for 0 and 1 seconds and for 1 day, and plural
		// units otherwise.
		assertEquals(List.of("0 second ago", "1 second ago", "12 seconds ago", "2 minutes ago", "20 minutes ago", "3 hours ago",
				"1 day ago", "14 days ago", "4 months ago", "3 years ago"), buf.toString().lines().toList());
		Path dst = fDir.resolve("dst");
		// Copies into a dst that does not exist yet; finding the deepest file shows that the walk
		// reached every level.
		FileUtils.copyDirectory(tree(fDir.resolve("src")), dst, false);
		assertEquals("C", Files.readString(dst.resolve("sub/deep/c.txt")));
		FileUtils.deleteDirectory(dst);
		assertFalse(Files.exists(dst));
		assertTrue(NetUtils.isIPAddress("10.0.0.1") && NetUtils.isIPAddress("fe80::1") && !NetUtils.isIPAddress("host"));
		assertEquals("[fe80::1]", NetUtils.setupForUrl("fe80::1"));
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			assertFalse(NetUtils.isAvailableLocalPort(s.getLocalPort()));
		}
		assertTrue(new GravityReply(GravitySeverity.ERROR, "x").hasError());
		assertSame(CdxferRC.getCdxferRC("-14"), CdxferRC.getCdxferRC(-14));
		// Leading zeros in the string form are ignored: -04 and -004 both give FAILURE_FIND, the
		// code for -4.
		assertSame(CdxferRC.FAILURE_FIND, CdxferRC.getCdxferRC("-04"));
		assertEquals(List.of("FAILURE_FIND", "FAILURE_FIND"), List.of(CdxferRC.getDescription(-4), CdxferRC.getDescription("-004")));
		// CdxferRC.equals accepts a plain string code as well as another CdxferRC.
		assertTrue(CdxferRC.GOOD.equals(CdxferRC.getCdxferRC(0)) && CdxferRC.GOOD.equals("0") && !CdxferRC.GOOD.equals(CdxferRC.WARNING));
		// The user is saved as " bob " and found as "bob", so the stored name is trimmed. After
		// deleteUser, bob has no systems left.
		RuntimeSystemManager.saveSystem("sys", " bob ", "cat", "url");
		assertEquals("sys", RuntimeSystemManager.getSystem("bob", "cat", "url"));
		RuntimeSystemManager.deleteUser("bob");
		assertTrue(RuntimeSystemManager.getUserSystems("bob").isEmpty());
	}

	@Test
	void validateFailures() {
		assertEquals("source file must be set",
				assertThrows(ValidateFailException.class, () -> FileUtils.copyFile((File) null, new File("x"), false)).getMessage());
		// A blank host, a non-numeric code and a null century date fail validation, but formatting
		// a null date gives an empty string.
		assertThrows(ValidateFailException.class, () -> NetUtils.nsLookup(" "));
		assertThrows(ValidateFailException.class, () -> CdxferRC.getCdxferRC("4x"));
		assertThrows(ValidateFailException.class, () -> DateUtils.centuryDateToCalendar(null));
		assertEquals("", DateUtils.dateToLocaleStringDate(null));
		assertThrows(ValidateFailException.class, () -> Validate.isNotEmpty(null));
		assertThrows(ValidateFailException.class, () -> Validate.isPositive(0));
		assertEquals("m", assertThrows(ValidateFailException.class, () -> Validate.isTrue(false, "m")).getMessage());
		Validate.isPositive(1);
		Validate.isNumeric("-12");
		Validate.isNotEmpty("x", "m");
	}

	/** OS/400 century dates (CYYMMDD) and timestamps (CYYMMDDHHMMSS), both ways. */
	@Test
	void centuryDates() throws Exception {
		// A century date puts a century digit first, 0 for the 1900s and 1 for the 2000s, followed
		// by YYMMDD. So 15 March 2024 is 1240315 and 6 January 1959 is 0590106.
		Date d2024 = new GregorianCalendar(2024, Calendar.MARCH, 15, 14, 30, 5).getTime();
		Date d1959 = new GregorianCalendar(1959, Calendar.JANUARY, 6).getTime();
		assertEquals("1240315", DateUtils.formatAsCenturyDate(d2024));
		assertEquals("0590106", DateUtils.localeDateToCenturyDate(d1959));
		// The input string uses the default locale's date format, as written by
		// DateFormat.getDateInstance.
		assertEquals("0590106", DateUtils.localeDateTOCenturyDate(DateFormat.getDateInstance().format(d1959)));
		// Converting back gives midnight of that day.
		Calendar c = DateUtils.centuryDateToCalendar("1240315");
		assertEquals(List.of(2024, Calendar.MARCH, 15, 0), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY)));
		assertEquals(1959, DateUtils.centuryDateToCalendar("0591231").get(Calendar.YEAR));
		// All zeros means no date and gives null instead of throwing.
		assertNull(DateUtils.centuryDateToCalendar("0000000"));
		// Century digit 2, only six digits, and a non-digit are each rejected.
		assertThrows(Exception.class, () -> DateUtils.centuryDateToCalendar("2240315"));
		assertThrows(Exception.class, () -> DateUtils.centuryDateToCalendar("124031"));
		assertThrows(Exception.class, () -> DateUtils.centuryDateToCalendar("12403x5"));
		// 30 February passes parsing, but the returned calendar is non-lenient, so getTime throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DateUtils.centuryDateToCalendar("1240230").getTime());

		// A timestamp adds HHMMSS to the date, so 1240315143005 is 15 March 2024 14:30:05; a
		// fourteenth character is rejected.
		assertEquals(d2024, DateUtils.OS400TimestampToDate("1240315143005"));
		assertThrows(Exception.class, () -> DateUtils.OS400TimestampToDate("12403151430059"));
		assertEquals("1240315143005", DateUtils.localeDateTOOS400Timestamp(DateFormat.getDateTimeInstance().format(d2024)));
		Date d1999 = new GregorianCalendar(1999, Calendar.DECEMBER, 31, 23, 59, 59).getTime();
		// The 1999 case checks century digit 0 at the last second of a day, and the conversion
		// back gives the same locale string.
		assertEquals("0991231235959", DateUtils.localeDateTOOS400Timestamp(DateFormat.getDateTimeInstance().format(d1999)));
		assertEquals(DateFormat.getDateTimeInstance().format(d1999), DateUtils.OS400TimestampToLocaleDate("0991231235959"));
		// All zeros give null. A timestamp that cannot be parsed comes back from
		// OS400TimestampToLocaleDate as thirteen zeros, not an exception.
		assertNull(DateUtils.OS400TimestampToDate("0000000000000"));
		assertEquals("0000000000000", DateUtils.OS400TimestampToLocaleDate("12403151430x5"));
	}

	@Test
	void treeCopyAndDelete() throws Exception {
		Path src = tree(fDir.resolve("src"));
		Path dst = fDir.resolve("dst");
		FileUtils.copyDirectory(src, dst, false);
		Files.writeString(src.resolve("sub/b.txt"), "B2");
		// Without overwrite, copying onto existing files throws FileAlreadyExistsException. With
		// overwrite, the changed b.txt replaces the old copy.
		assertThrows(FileAlreadyExistsException.class, () -> FileUtils.copyDirectory(src, dst, false));
		FileUtils.copyDirectory(src, dst, true);
		assertEquals("B2", Files.readString(dst.resolve("sub/b.txt")));

		// Everything under dst is deleted except the listed paths, and a listed directory keeps
		// its contents. The returned array is empty here.
		File[] left = FileUtils.deleteFiles(dst, new Path[] { dst.resolve("a.txt"), dst.resolve("sub/deep") }, new NullProgressMonitor());
		assertEquals(0, left.length);
		assertTrue(Files.exists(dst.resolve("a.txt")) && Files.exists(dst.resolve("sub/deep/c.txt")));
		assertFalse(Files.exists(dst.resolve("sub/b.txt")));

		// CleanDirVisitor deletes the files but keeps the directories; DeleteDirVisitor also
		// removes the root.
		Files.walkFileTree(src, new CleanDirVisitor());
		assertTrue(Files.isDirectory(src.resolve("sub/deep")));
		assertFalse(Files.exists(src.resolve("sub/deep/c.txt")));
		Files.walkFileTree(dst, new DeleteDirVisitor());
		assertFalse(Files.exists(dst));
	}

	/** No trailing delimiter, delimiters longer than one character, whitespace-mode leftovers, and jar URLs cut at "!/". */
	@Test
	void delimitersLeftoversAndJarUrls() throws Exception {
		// Each element is wrapped in single quotes, and the elements are joined with one space.
		assertEquals("'a' 'b'", StringUtils.concatenateIntoString(new String[] { "a", "b" }));
		// The two-character delimiter :: is treated as one unit when splitting.
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtils.parseIntoSubstrings("a::b::c", "::"));
		// With a null delimiter the string splits on whitespace. With a limit of 2 the leftover
		// words are joined by single spaces, so the double space before c is lost.
		assertArrayEquals(new String[] { "a", "b c d" }, StringUtils.split("a b  c d", null, 2));
		// The file path is cut at !/ and the file: scheme is dropped, whether or not an entry
		// follows.
		assertEquals("/a/b.jar", FileUtils.getFileFromURL(new URL("jar:file:/a/b.jar!/c/d.class")));
		assertEquals("/a/b.jar", FileUtils.getFileFromURL(new URL("jar:file:/a/b.jar!/")));
	}

	/** convertHexToAscii called from two threads at once. */
	@Test
	void hexToAsciiOnTwoThreads() {
		// 100000 calls run on a parallel stream across several threads; every call must return EH
		// without throwing.
		IntStream.range(0, 100000).parallel().forEach(i -> assertEquals("EH", assertDoesNotThrow(() -> StringUtils.convertHexToAscii("4548"))));
	}

	/** Ebcdic277conv rewrites a file in place, caron letters to ASCII; without an argument, or with a file it can't read, it exits 1. */
	@Test
	void ebcdic277conv() throws Exception {
		// The file is written as UTF-8 and the child reads it with file.encoding=UTF-8, so the
		// input and the expected text use the same encoding.
		Path f = Files.writeString(fDir.resolve("in.txt"), "Čeština? ŠŽ ďťň\nDĚ ž\n", StandardCharsets.UTF_8);
		Run run = java("-Dfile.encoding=UTF-8", Ebcdic277conv.class.getName(), f.toString());
		assertEquals(0, run.code(), run.out());
		assertTrue(run.out().contains("Success"), run.out());
		// Č, Š, Ž, ď, ť, ň and ž lose their caron, but Ě keeps it. The question mark and the line
		// breaks are kept.
		assertEquals(List.of("Cestina? SZ dtn", "DĚ z"), Files.readAllLines(f, StandardCharsets.UTF_8));
		run = java(Ebcdic277conv.class.getName());
		assertEquals(1, run.code(), run.out());
		// a file that can't be read is reported, and neither created nor written
		Path none = fDir.resolve("none.txt");
		run = java(Ebcdic277conv.class.getName(), none.toString());
		assertEquals(1, run.code(), run.out());
		// The output must name FileNotFoundException and no NullPointerException, and the missing
		// file must not have been created.
		assertTrue(run.out().contains("FileNotFoundException") && !run.out().contains("NullPointerException") && !Files.exists(none), run.out());
	}
}
