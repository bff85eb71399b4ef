/*
 * Reads a whole file into a StringBuilder through a 1024-char buffer, decoding bytes with the
 * named charset.
 */
package com.selvidex.ewan;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtils {

	/**
	 * 读取文件内容
	 * @param file 文件
	 * @param charset 编码
	 * @return 文件内容, 读取失败时为已读到的部分
	 */
	public static StringBuilder readFile(File file, String charset) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		try (Reader reader = new InputStreamReader(new FileInputStream(file), charset)) {
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
		} catch (IOException e) {
			Log.w("SuperH5", "readFile: " + file, e);
		}
		return text;
	}
}
