/*
 * Two separate helpers: one reads a UTF-8 text file into a list of lines, the other deletes a
 * directory tree depth first.
 */
package com.jalnenor.lego.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtil
{
	/**
	 * Reads a text file (UTF-8) into a list of lines, without line terminators.
	 */
	public static List<String> readFileIntoList(File file) throws IOException {
		// Reads the whole file into memory and throws an IOException (MalformedInputException) on
		// bytes that are not valid UTF-8.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static List<String> readFileIntoList(String filename) throws IOException {
		return readFileIntoList(new File(filename));
	}

	/**
	 * Deletes a directory with everything in it.
	 * @return true if the directory is gone
	 */
	public static boolean deleteDirectory(File dir) {
		// listFiles returns null for a plain file or on an I/O error; then only dir itself is
		// deleted, so a plain file passed in is removed as well.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		// Failed inner deletions are not reported one by one, but a directory that still holds
		// anything cannot be deleted, so they show up as false here.
		return dir.delete();
	}
}
