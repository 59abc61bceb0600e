/*
 * Recursive file-tree helpers, stream copying, and zip packing and unpacking. The listing,
 * counting, deleting and copying methods walk directories by recursing on File.listFiles. The zip
 * methods reuse them: zip(File, File) takes its entry names from listRekRel. Every File and stream
 * copy overload funnels into the buffered copy(InputStream, OutputStream) loop. An archive maps
 * either to a folder on disk or to a name-to-bytes map. In the map forms, directory entries come
 * back as empty arrays, and empty arrays are written as entries with no data.
 */
package com.dalvelia.dispatcher.servlets.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	private static final int bufSize = 4096;
	
	/**
	 * Returns only regular files, never directories, from the whole tree below file, depth first
	 * in listFiles order.
	 */
	public static File[] listRek(File file) {
		List<File> files = new LinkedList<File>();
		File[] subs = file.listFiles();
		// listFiles yields null when file is not a readable directory, so the caller gets null
		// rather than an empty array.
		if(subs == null) return null;
		for(File sub : subs)
			if(sub.isDirectory())
				files.addAll(Arrays.asList(listRek(sub)));
			else
				files.add(sub);
		return files.toArray(new File[files.size()]);
	}
	
	/**
	 * The filter is applied at every level, so a directory the filter rejects is never descended
	 * into.
	 */
	public static File[] listRek(File file, FileFilter filter) {
		List<File> files = new LinkedList<File>();
		File[] subs = file.listFiles(filter);
		if(subs == null) return null;
		for(File sub : subs)
			if(sub.isDirectory())
				files.addAll(Arrays.asList(listRek(sub, filter)));
			else
				files.add(sub);
		return files.toArray(new File[files.size()]);
	}
	
	public static String[] listRekRel(File file, boolean includeFolders) {
		return listRekRel(file ,file, includeFolders);
	}
	
	/**
	 * Paths are made relative by cutting base's absolute path plus one separator character: base
	 * /data and file /data/a/b.txt give a/b.txt. With includeFolders, each folder's name appears
	 * before the names inside it.
	 */
	public static String[] listRekRel(File base, File file, boolean includeFolders) {
		int offset = base.getAbsolutePath().length();
		List<String> files = new LinkedList<String>();
		for(File sub : file.listFiles())
			if(sub.isDirectory()) {
				if(includeFolders)
					files.add(sub.getAbsolutePath().substring(offset + 1));
				files.addAll(Arrays.asList(listRekRel(base, sub, includeFolders)));
			} else
				files.add(sub.getAbsolutePath().substring(offset + 1));
		return files.toArray(new String[files.size()]);
	}
	
	/**
	 * Counts regular files only: an empty directory contributes 0 and a plain file gives 1.
	 */
	public static int countRek(File file) {
		int cnt = 0;
		if(file.isDirectory())
			for(File sub : file.listFiles())
				cnt += countRek(sub);
		else
			cnt++;
		return cnt;
	}
	
	/**
	 * Children are deleted before the directory because File.delete does not remove a non-empty
	 * directory. Failed deletes go unnoticed because the boolean result is not checked.
	 */
	public static void deleteRek(File file) {
		if(file.isDirectory())
			for(File sub : file.listFiles())
				deleteRek(sub);
		file.delete();
	}
	
	/**
	 * The filter chooses only which direct children are removed, and each chosen subdirectory is
	 * then emptied completely by the unfiltered deleteRek. With keepRoot set, the root itself
	 * remains.
	 */
	public static void deleteRek(File file, boolean keepRoot, FileFilter filter) {
		if(file.isDirectory())
			for(File sub : file.listFiles(filter))
				deleteRek(sub);
		if(!keepRoot)
			file.delete();
	}
	
	public static void deleteRek(File[] subs) {
		for(File sub : subs)
			deleteRek(sub);
	}
	
	public static void copyRek(File from, File to) throws IOException {
		copyRek(from, to, null);
	}
	
	/**
	 * Mirrors from's tree under to and passes the filter down to every level; a null filter, as
	 * from copyRek(File, File), lists everything.
	 */
	public static void copyRek(File from, File to, FileFilter filter) throws IOException {
		if(from.isDirectory()) {
			for(File sub : from.listFiles(filter)) {
				// Takes the name relative to from: from a/src and sub a/src/x/y.txt give x/y.txt,
				// which is appended to to's absolute path.
				String subName = sub.getPath().substring(from.getPath().length() + 1);
				copyRek(sub, new File(to.getAbsolutePath() + File.separator + subName), filter);
			}
		} else {
			// A single file copied onto an existing directory lands inside it under its own name
			// instead of replacing the directory.
			if(to.isDirectory())
				to = new File(to.getAbsolutePath() + File.separator + from.getName());
			copy(from, to);
		}
	}

	public static void copy(String from, String to) throws IOException {
		File fFrom = new File(from);
		File fTo = new File(to);
		copy(fFrom, fTo);
	}
	
	public static void copy(File from, File to) throws IOException {
		// Creates missing parent directories so the target can be opened; an existing target is
		// overwritten.
		to.getParentFile().mkdirs();
		try (FileInputStream fis = new FileInputStream(from);
				FileOutputStream fos = new FileOutputStream(to)) {
			copy(fis, fos);
		}
	}

	public static void copy(String from, OutputStream fos) throws IOException {
		File fFrom = new File(from);
		copy(fFrom, fos);
	}

	public static void copy(InputStream fis, File to) throws IOException {
		copy(fis, to, false);
	}

	/**
	 * This method takes ownership of the given stream: try-with-resources closes it after the
	 * copy, together with the output file. With append set, the bytes go to the end of an existing
	 * file.
	 */
	public static void copy(InputStream fis, File to, boolean append) throws IOException {
		to.getParentFile().mkdirs();
		try (InputStream in = fis;
				FileOutputStream fos = new FileOutputStream(to, append)) {
			copy(in, fos);
		}
	}

	public static void copy(File from, OutputStream fos) throws IOException {
		try (FileInputStream fis = new FileInputStream(from)) {
			copy(fis, fos);
		}
	}
	
	/**
	 * Copies until end of stream in chunks of at most bufSize bytes. Neither stream is closed
	 * here, so callers keep ownership.
	 */
	public static void copy(InputStream fis, OutputStream fos) throws IOException {
		byte[] buf = new byte [bufSize];
		int i = 0;
		while ( (i = fis.read(buf)) != -1) {
			fos.write(buf, 0, i);
		}
	}
	
	public static byte[] readFile(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			return readFile(in);
		}
	}
	
	/**
	 * Reads to end of stream into memory without closing in. On the ZipInputStream from
	 * unzip(InputStream, Map), end of stream means end of the current entry.
	 */
	public static byte[] readFile(InputStream in) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] b = new byte[bufSize];
		int br;
		try {
			while ((br = in.read(b)) != -1) {
				bout.write(b, 0, br);
			}
		} catch (IOException ioe) {
			// Rethrows IO failures unchecked, so this overload declares no IOException.
			throw new UncheckedIOException(ioe);
		}
		return bout.toByteArray();
	}
	
	public static void writeFile(File file, byte[] buff) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			writeFile(out, buff);
		}
	}
	
	public static void writeFile(FileOutputStream out, byte[] buff) throws IOException {
		out.write(buff);
	}
	
	/**
	 * Extracts every entry below destPath, creating folders as needed. Each file is written
	 * through a 2048-byte buffered stream that is closed after its entry.
	 */
	public static void unzip(InputStream in, String destPath) throws Exception {
		int BUFFER = 2048;
		BufferedOutputStream dest = null;
		CheckedInputStream checksum = new CheckedInputStream(in, new Adler32());
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(checksum));
		// The canonical base and its separator-terminated prefix are the bounds that each entry's
		// resolved path is checked against.
		String basePath = new File(destPath + File.separator).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			byte data[] = new byte[BUFFER];
			File destFile = new File(destPath + File.separator + entry.getName());
			String destCanonical = destFile.getCanonicalPath();
			// An entry whose canonical path leaves destPath, such as ../x.txt, stops extraction
			// with an IOException; entries already extracted stay on disk. The
			// separator-terminated prefix keeps a sibling such as /out2 from matching /out.
			if (!destCanonical.equals(basePath) && !destCanonical.startsWith(basePrefix)) {
				zis.close();
				throw new IOException("Zip entry outside of target folder: " + entry.getName());
			}
			// Parents are created first because an archive need not list a directory entry before
			// the files in it.
			destFile.getParentFile().mkdirs();
			if (entry.isDirectory()) {
				destFile.mkdirs();
			} else {
				FileOutputStream fos = new FileOutputStream(
						destFile.getAbsolutePath());
				dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
		}
		zis.close();
	}
	
	/**
	 * Fills out with entry name to content. Directory entries map to empty arrays, and a repeated
	 * name keeps the last content.
	 */
	public static void unzip(InputStream in, Map<String, byte[]> out) throws Exception {
		CheckedInputStream checksum = new CheckedInputStream(in,
				new Adler32());
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(checksum));
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String key = entry.getName();
			if (entry.isDirectory()) {
				out.put(key, new byte[0]);
			} else {
				byte[] val = readFile(zis);
				out.put(key, val);
			}
		}
		zis.close();
	}
	
	public static void unzip(File zipFile, String destPath) throws Exception {
		FileInputStream in = null;
		try {
			in = new FileInputStream(zipFile);
			unzip(in, destPath);
		} finally {
			if (in != null) in.close();
		}
	}
	
	public static void unzip(File zipFile, Map<String, byte[]> out) throws Exception {
		FileInputStream in = null;
		try {
			in = new FileInputStream(zipFile);
			unzip(in, out);
		} finally {
			if (in != null) in.close();
		}
	}
	
	/**
	 * Writes every file and folder below folder into a new archive, named relative to folder; the
	 * root folder gets no entry of its own.
	 */
	public static void zip(File folder, File zipFile) throws Exception {
		int BUFFER = 2048;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile)));
		byte data[] = new byte[BUFFER];
		String[] files = listRekRel(folder, true);
		for (int i = 0; i < files.length; i++) {
			File f = new File(folder.getAbsolutePath() + File.separator + files[i]);
			// Zip entry names use forward slashes, so Windows separators are converted, and a
			// trailing slash marks a folder entry.
			String fe = files[i].replace('\\', '/');
			if(f.isDirectory()) {
				out.putNextEntry(new ZipEntry(fe + "/"));
			} else {
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(f), BUFFER);
					out.putNextEntry(new ZipEntry(fe));
					int count;
					 while ((count = in.read(data, 0, BUFFER)) != -1) {
						 out.write(data, 0, count);
					 }
				} finally {
					try { in.close(); } catch (Exception e) { }
				}
				out.closeEntry();
			}
		}
		out.close();
	}
	
	/**
	 * Writes one entry per key in the map's iteration order. ZipOutputStream.close also closes
	 * zipStream.
	 */
	public static void zip(Map<String, byte[]> content, OutputStream zipStream) throws Exception {
		ZipOutputStream out = new ZipOutputStream(zipStream);
		Iterator<Map.Entry<String, byte[]>> itr = content.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, byte[]> entry = itr.next();
			String key = entry.getKey();
			byte[] val = entry.getValue();
			// An empty array gives an entry with no data, which the next putNextEntry or close
			// finishes.
			if(val.length == 0) {
				out.putNextEntry(new ZipEntry(key));
			} else {
				out.putNextEntry(new ZipEntry(key));
				out.write(val);
				out.closeEntry();
			}
		}
		out.close();
	}
	
	/**
	 * Moves file into the root of the existing archive under its base name, replacing any entry
	 * with that name, so the source file is gone afterwards. The archive is opened as a zip file
	 * system, and closing that file system writes the change back.
	 */
	public static void appendToZip(String zipFile, String file) throws IOException {
		// Converts backslashes to forward slashes so lastIndexOf("/") finds the base name with
		// either separator: C:\tmp\a.txt gives a.txt.
		zipFile = zipFile.replace("\\", "/");
		file = file.replace("\\", "/");
		Path zipFilePath = Paths.get(zipFile);
		Path filePath = Paths.get(file);
		
		try (FileSystem s = FileSystems.newFileSystem(zipFilePath, null)) {
			Path fileNoPath = s.getPath(file.substring(file.lastIndexOf("/") + 1, file.length()));
			Files.move(filePath, fileNoPath, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	/**
	 * Works like zip(Map, OutputStream), but each value may be a File, read fully into memory, or
	 * a byte array used as is.
	 */
	public static void zipFlex(Map<String, ? extends Object> content, OutputStream zipStream) throws IOException {
		ZipOutputStream out = new ZipOutputStream(zipStream);
		Iterator<? extends Map.Entry<String, ? extends Object>> itr = content.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, ? extends Object> entry = itr.next();
			String key = entry.getKey();
			Object val = entry.getValue();

			byte[] byt = null;
			if(val instanceof File) {
				byt = readFile((File)val);
			} else if(val instanceof byte[]) {
				byt = (byte[])val;
			}
			
			if(byt.length == 0) {
				out.putNextEntry(new ZipEntry(key));
			} else {
				out.putNextEntry(new ZipEntry(key));
				out.write(byt);
				out.closeEntry();
			}

		}
		out.close();
	}
}
