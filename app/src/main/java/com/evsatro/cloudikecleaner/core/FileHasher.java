/*
 * Hashes files in two ways. computeSha1 returns a URL-safe Base64 SHA-1 of the whole file.
 * computeDigest returns an MD5 taken over per-chunk MD5 digests of 5 MiB chunks, followed by the
 * chunk count. Both return null when the file is missing or an exception is thrown, and both close
 * their stream in finally.
 */
package com.evsatro.cloudikecleaner.core;

import android.database.Cursor;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

public class FileHasher {

	public static String computeSha1(File file) {
		InputStream fis = null;
		try {
			if (file.exists()) {
				long fileSize = file.length();

				fis = new FileInputStream(file);
				byte[] chunkBuffer = new byte[1024 * 4];

				// Each read is capped at the bytes still expected, so hashing stops at the length
				// measured up front even if the file grows; an empty file skips the loop.
				int chunkLen = (int) Math.min(chunkBuffer.length, fileSize);
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				int r = 0;
				int totalRead = 0;
				while (chunkLen > 0 && (r = fis.read(chunkBuffer, 0, chunkLen)) > 0) {
					sha1.update(chunkBuffer, 0, r);
					totalRead += r;
					chunkLen = (int) Math.min(chunkBuffer.length, fileSize - totalRead);
				}

				// URL_SAFE with NO_WRAP gives a single-line string that uses - and _ instead of +
				// and /.
				return Base64.encodeToString(sha1.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static String computeDigest(File file, boolean hexDigest) {
		return computeChunkedMd5(file, hexDigest);
	}

	private static String computeChunkedMd5(File file, boolean hexDigest) {
		String result = null;
		FileInputStream fis = null;
		try {
			if (file.exists()) {
				long fileSize = file.length();

				fis = new FileInputStream(file);
				byte[] chunkBuffer = new byte[5 * 1024 * 1024];

				int chunkLen = (int) Math.min(chunkBuffer.length, file.length());
				List<byte[]> list = new LinkedList<>();
				int r = 0;
				int totalRead = 0;

				// Each chunk gets a fresh MD5; a read that returns fewer bytes than requested
				// forms its own shorter chunk.
				while (chunkLen > 0 && (r = fis.read(chunkBuffer, 0, chunkLen)) > 0) {
					MessageDigest chunkHash = MessageDigest.getInstance("MD5");
					chunkHash.update(chunkBuffer, 0, r);

					totalRead += r;
					chunkLen = (int) Math.min(chunkBuffer.length, fileSize - totalRead);
					byte[] chunkDigest = chunkHash.digest();
					if (hexDigest) {
						// In hex mode the outer MD5 covers the 32 hex characters of each chunk
						// digest instead of its 16 raw bytes.
						list.add(toHex(chunkDigest).getBytes());
					} else {
						list.add(chunkDigest);
					}
				}

				MessageDigest result_md = MessageDigest.getInstance("MD5");

				for (byte[] chunkDigest : list) {
					result_md.update(chunkDigest, 0, chunkDigest.length);
				}

				byte[] resultDigest = result_md.digest();
				// Example: a 12 MiB file read in full-size reads gives chunks of 5, 5 and 2 MiB,
				// so the result is the hex MD5 of three digests followed by -3; an empty file
				// gives the MD5 of no input followed by -0.
				result = toHex(resultDigest) + "-" + list.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder buffer = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// toHexString sign-extends a negative byte, so (byte)0xAB becomes ffffffab and only
			// the last two digits are kept; single digits get a leading zero.
			String s = Integer.toHexString(bytes[i]);
			int count = s.length();
			if (count == 1) {
				s = "0" + s;
			}
			if (count > 2) {
				s = s.substring(count - 2, count);
			}
			buffer.append(s);
		}
		return buffer.toString();
	}

	public static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

}
