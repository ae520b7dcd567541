/*
 * Stateless helpers. Text is written and read back as UTF-8 bytes, so content round-trips
 * unchanged. Picture directories are resolved under the shared Pictures folder, created on demand
 * and deleted together with their files.
 */
package it.cysatro.platform.bitonto.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the text caches, and manages the public picture directory where shared images
 * are saved.
 */
public class FileManager {
	
	/**
	 * Returns the whole file as UTF-8 text, exactly as written, or null when it cannot be read.
	 */
	public String readFromFile(File file){
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4096-byte blocks: a 10000-byte file takes reads of 4096, 4096 and 1808
			// bytes, then gets -1.
			byte[] buffer = new byte[4096];
			int n;
			while((n = in.read(buffer)) != -1){
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoding once, after all bytes are in, keeps a multi-byte character from being split
			// across two buffers.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Creates dirPath if needed and overwrites dirPath/fileName with content. Errors are ignored.
	 */
	public void writeToFile(String content, String dirPath, String fileName){
		try {
			File dir = new File(dirPath);
			// The result of mkdirs is not checked; if the directory is really missing,
			// FileOutputStream throws and the catch ends the call.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Pictures/<name> on shared storage, created if missing, so other apps can read the files.
	 */
	public File getOrCreatePictureDirectory(String name){
		File dir = getPictureDirectory(name);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * Deletes the files in Pictures/<name>, then the directory. A missing directory is left alone.
	 */
	public void RemoveSharingDir(String name){
		File dir = getPictureDirectory(name);
		File[] files = dir.listFiles();
		if(files != null){
			for(File f : files){
				f.delete();
			}
		}
		// delete succeeds on a directory only once it is empty, which is why the files go first.
		dir.delete();
	}
	
	private File getPictureDirectory(String name){
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}
}
