/*
 * Reads only the first three bytes of a file to tell a JPEG from anything else. PNG files, text
 * files and any file shorter than three bytes all come back UNKNOWN.
 */
package jp.co.albetro.faceapp.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageType {

	public enum Format {
		JPEG,
		UNKNOWN
	}

	// =========================================================================================================
	// ファイル先頭のバイトから画像形式を判定 (JPEG: FF D8 FF)
	// =========================================================================================================
	public static Format getFormat(File file) throws IOException {
		byte[] head = new byte[3];
		try (InputStream in = new FileInputStream(file)) {
			// A short read counts as not JPEG. A missing file throws from FileInputStream instead
			// of returning UNKNOWN.
			if (in.read(head) == head.length
					&& head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 && head[2] == (byte) 0xFF) {
				return Format.JPEG;
			}
		}
		return Format.UNKNOWN;
	}
}
