/*
 * Packs files into one flat zip and extracts a zip into a folder, both sharing one buffered copy
 * loop.
 */
package com.elvator.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
	/** 平铺打包：条目名只取文件名. */
	public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				// Two files with the same name give a duplicate entry name, which makes
				// putNextEntry throw ZipException.
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	/** 解压到 folderPath，跳过会落到目录之外的条目. */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		File folder = new File(folderPath);
		// The trailing separator stops a sibling such as "/a/outx/f" from matching the base
		// "/a/out/".
		String base = folder.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				// Canonical paths resolve "..", so an entry like "../x" is silently skipped.
				if (!file.getCanonicalPath().startsWith(base)) continue;
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are created here because a file entry may come before its directory
				// entry.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// The copy reads only the current entry; the stream reports end at the entry's
					// boundary.
					copy(in, out);
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end, which stops the loop.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
