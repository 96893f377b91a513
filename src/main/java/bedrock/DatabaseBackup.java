package main.java.bedrock;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DatabaseBackup class copies a database file from the data directory
 * to the external storage directory.
 *
 */
public class DatabaseBackup {

	/**
	 * Copy a database file
	 * 
	 * @param from - The path of the database, relative to the data directory
	 * @param to - The path of the copy, relative to the external storage directory
	 * @return Returns the absolute path of the copy
	 * @throws IOException if the database can't be read or the copy can't be written
	 */
	public static String backupDb(String from, String to) throws IOException {
		File source = new File(Environment.getDataDirectory(), from);
		File target = new File(Environment.getExternalStorageDirectory(), to);
		// Makes any missing folders of the copy's path. Its result is ignored, so a folder that
		// can't be made shows up as the exception from opening the target below.
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			// Opened inside the outer try, so the source is still closed if the target can't be
			// opened.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 only at end of file, and only the bytes read are written, so a
				// short last chunk is copied exactly.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return target.getAbsolutePath();
	}

}
