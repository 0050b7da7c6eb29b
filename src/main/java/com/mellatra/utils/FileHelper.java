/*
 * Helpers for small file tasks: writing a string to a file, and taking the name or the lowercase
 * extension from a path, which getMD5FileName and isImageFile build on.
 */
package com.mellatra.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mellatra.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class FileHelper {
	/**
	 * 把文本内容保存到文件内
	 * 
	 * @param strContent
	 *            字符串内容
	 * @param fileName
	 *            文件路径＋名字
	 */
	public static boolean writeTxtFile(String strContent, File fileName) throws Exception {
		// Errors from createNewFile propagate, while write errors are printed and reported as
		// false; the text is encoded with the platform default charset.
		if (!fileName.exists())
			fileName.createNewFile();// 如果文件不存在,就动态创建文件
		RandomAccessFile raf = null;
		boolean flag = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			out.write(strContent.getBytes());
			out.close();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (raf != null)
				raf.close();
			if (out != null)
				out.close();
		}
		return flag;
	}
	
	/**
	 * 取文件名从全路径中
	 * 
	 * @param pathandname
	 * @return
	 */
	public static String getFileName(String pathandname) {
		File file = new File(pathandname);
		return file.getName();
	}
	
	/**
	 * 取文件后缀名
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getFileExtName(String fileName) {
		if (TextUtils.isEmpty(fileName))return "";
		// Takes everything after the last dot, lowercased with an English locale, so
		// "a/b.Photo.JPG" gives "jpg"; a name with no dot gives an empty string.
		int i = fileName.lastIndexOf(".");
		return i >= 0 ? fileName.substring(i + 1).toLowerCase(Locale.ENGLISH) : "";
	}
	
	/**
	 *	文件MD5重命名
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getMD5FileName(String fileName) {
		String ext = getFileExtName(fileName);
		// The hash covers the whole input name, so "x.PNG" becomes its MD5 followed by ".png"; a
		// name with no extension ends in a bare dot.
		return String.format("%1$s.%2$s", MD5Helper.MD5String(fileName), ext);
	}
	
	/**
	 * 判断文件类型
	 * 
	 * @param fileName
	 * @return
	 */
	public static Boolean isImageFile(String fileName) {
		String ext = getFileExtName(fileName);
		// Only the lowercased extension is checked, against a pattern of five image endings.
		return RegExp.Check("jpg$|jpeg$|gif$|png$|bmp$", ext);
	}
	
	@Deprecated
	public static String getPath(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}
}
