/*
 * Round-trips a folder through FileUtils.zip and unzip, and checks that copy and read failures
 * reach the caller as exceptions.
 */
package com.dalvelia.dispatcher.servlets.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipAndUnzipFolderRoundTrip() throws Exception {
		File src = tmp.newFolder("src");
		FileUtils.writeFile(new File(src, "a.txt"), "alpha".getBytes("UTF-8"));
		// The sub folder does not exist yet, so copy must create it.
		FileUtils.copy(new File(src, "a.txt"), new File(src, "sub/b.txt"));
		File zip = new File(tmp.getRoot(), "out.zip");
		FileUtils.zip(src, zip);
		File dest = new File(tmp.getRoot(), "dest");
		FileUtils.unzip(zip, dest.getAbsolutePath());
		assertEquals(2, FileUtils.countRek(dest));
		assertArrayEquals("alpha".getBytes("UTF-8"), FileUtils.readFile(new File(dest, "sub/b.txt")));
		FileUtils.deleteRek(dest);
		assertFalse(dest.exists());
	}

	@Test
	public void copyAndReadFailuresReachTheCaller() throws Exception {
		File src = tmp.newFolder("src");
		FileUtils.writeFile(new File(src, "a.txt"), "alpha".getBytes("UTF-8"));
		try {
			FileUtils.copyRek(src, tmp.newFile("plain-file"));
			fail("copy into a file");
		} catch (IOException e) {
			// expected
		}
		// Seeded random bytes hardly compress, so cutting the zip at half its size ends inside
		// this entry's data.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		FileUtils.zip(Collections.singletonMap("data.bin", data), zip);
		ZipInputStream cut = new ZipInputStream(new ByteArrayInputStream(Arrays.copyOf(zip.toByteArray(), zip.size() / 2)));
		// Positions the stream at the cut entry, which readFile then reads until the data runs
		// out.
		cut.getNextEntry();
		try {
			// The read error of the cut stream comes back wrapped as UncheckedIOException.
			FileUtils.readFile(cut);
			fail("cut-off zip entry");
		} catch (UncheckedIOException e) {
			// expected
		}
	}
}
