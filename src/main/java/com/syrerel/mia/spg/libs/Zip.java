/*
 * Extracts a zip stream into a directory, and writes single files into an open zip stream. unZip
 * reads entries one at a time, uses isInsideDir to check that each resolved path stays under the
 * target directory, creates parent directories, and copies bytes through an 8 KB buffer. It also
 * closes the input stream it was given. zipFile adds one file as one entry and leaves the
 * ZipOutputStream open, so the caller must finish and close it.
 */
package com.syrerel.mia.spg.libs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
	private static final int BUFF_SIZE = 8192; // 8K Buffer

	/*
	 * 參數說明 resfis 壓縮檔輸入流 targetDir 解壓縮後儲存位置
	 */
	public static void unZip(InputStream resfis, String targetDir)
			throws Exception {
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(resfis));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				try {
					String strEntry = entry.getName();

					// targetDir is joined directly to the entry name, so it must end with a
					// separator. For example, "/data/out" plus "a.txt" gives "/data/outa.txt",
					// which fails the check below and throws.
					File entryFile = new File(targetDir + strEntry);
					if (!isInsideDir(targetDir, entryFile)) {
						throw new IOException("Entry is outside of the target dir: " + strEntry);
					}

					if (!entryFile.getParentFile().exists()) {
						entryFile.getParentFile().mkdirs();// 如果目錄不存在則建立
					}
					// A directory entry only needs mkdirs; continue skips the copy loop.
					if (entry.isDirectory()) {
						entryFile.mkdirs();// 建立zip檔中的目錄
						continue;
					}

					final byte[] data = new byte[BUFF_SIZE];
					FileOutputStream fos;
					fos = new FileOutputStream(entryFile);
					try {
						while (true) {
							int count;
							// read returns -1 at the end of the current entry, not the whole
							// archive, so this loop copies exactly one entry.
							count = zis.read(data);
							if (count == -1) {
								break;
							}
							fos.write(data, 0, count);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure on any entry is rethrown, which aborts the rest of the archive;
					// files already written stay on disk.
					throw e;
				}
			}

		} finally {
			// Both streams are closed in finally, so the caller's stream is closed on success and
			// on failure.
			resfis.close();
			zis.close();
		}
	}

	private static boolean isInsideDir(String targetDir, File entryFile)
			throws IOException {
		// An empty targetDir means the current directory. Canonical paths resolve ".." and
		// symlinks, so an entry such as "../x" resolves outside the base and fails the prefix
		// test.
		String base = new File(targetDir.length() == 0 ? "." : targetDir)
				.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/outer" from matching the base
		// "/data/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return entryFile.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * 壓縮檔案
	 * 
	 * @param resFile
	 *            要被壓縮的原始檔或者檔案路徑
	 * @param zipout
	 *            用來輸出zip file
	 * @param rootpath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void zipFile(File resFile, ZipOutputStream zipout,
			String rootpath) throws FileNotFoundException, IOException {

		// The entry name is rootpath, a separator and the file name, or just the file name when
		// rootpath is blank. For example, rootpath "logs" and file "a.txt" give "logs/a.txt" on
		// Unix-like systems.
		String entryPath = rootpath
				+ (rootpath.trim().length() == 0 ? "" : File.separator)
				+ resFile.getName();
		// Only regular files are written; a directory or a missing path adds nothing and returns
		// quietly.
		if (resFile.isFile()) {
			int realLength;
			byte[] buffer = new byte[BUFF_SIZE];// 設定緩衝池大小
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(
					resFile), BUFF_SIZE);
			try {
				ZipEntry ze = new ZipEntry(entryPath);
				zipout.putNextEntry(ze);
				while ((realLength = in.read(buffer)) != -1) {
					zipout.write(buffer, 0, realLength);
				}
			} finally {
				in.close();
			}
			zipout.flush();
			// closeEntry finishes this entry so the caller can add the next one.
			zipout.closeEntry();
		}
	}

}
