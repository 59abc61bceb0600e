package com.dalvelia.dispatcher.servlets.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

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
}
