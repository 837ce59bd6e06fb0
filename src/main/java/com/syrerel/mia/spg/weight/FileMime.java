package com.syrerel.mia.spg.weight;

import java.util.HashMap;
import java.util.Map;

/**
 * 按文件扩展名取MIME类型
 */
public class FileMime {
	private static final Map<String, String> MIMES = new HashMap<String, String>();
	static {
		// Keys are lower case, so the lowercased lookup below finds them.
		String[][] table = {
				{"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"xml", "text/xml"},
				{"pdf", "application/pdf"}, {"doc", "application/msword"}, {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
				{"xls", "application/vnd.ms-excel"}, {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
				{"ppt", "application/vnd.ms-powerpoint"}, {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
				{"zip", "application/zip"}, {"apk", "application/vnd.android.package-archive"},
				{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "image/bmp"},
				{"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}};
		for (String[] row : table) {
			MIMES.put(row[0], row[1]);
		}
	}

	public static String getMime(String path) {
		int i = path.lastIndexOf('.');
		String mime = i < 0 ? null : MIMES.get(path.substring(i + 1).toLowerCase());
		return mime == null ? "*/*" : mime;
	}
}
