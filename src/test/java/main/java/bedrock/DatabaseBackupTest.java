/*
 * Checks DatabaseBackup.backupDb under Robolectric. It first opens the app database so its file
 * exists, then points Environment's DIR_ANDROID_DATA at the folder three levels above that file.
 * It backs the database up to a path under external storage and compares the copy byte for byte.
 * It then expects an IOException for a database that does not exist. The saved host value is put
 * back in a finally block so later tests see it.
 */
package main.java.bedrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.jalvelin.App;
import com.jalvelin.DatabaseManager;
import com.jalvelin.Fixtures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

	@Test
	public void copiesTheDatabaseToExternalStorageAndFailsWithoutOne() throws Exception {
		App app = Fixtures.app();
		DatabaseManager.getInstance().getAllAccounts(); // the database file exists once opened
		File db = app.getDatabasePath(app.getString(R.string.database_name));
		// Robolectric keeps the app's data under a temporary folder, not under the host's /data
		File data = db.getParentFile().getParentFile().getParentFile();
		File hostData = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_DATA");
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
		try {
			// This is the database path relative to the data folder set above. The parent of db's
			// parent is the package folder, so for data/pkg/databases/x.db this gives
			// /pkg/databases/x.db.
			String from = "/" + db.getParentFile().getParentFile().getName() + "/databases/" + db.getName();
			String path = DatabaseBackup.backupDb(from, "/com.jalvelin_backup/com.jalvelin.db");
			File copy = new File(Environment.getExternalStorageDirectory(), "com.jalvelin_backup/com.jalvelin.db");
			// The returned path must be the absolute path of the copy, which is the target
			// resolved under external storage.
			assertEquals(copy.getAbsolutePath(), path);
			assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));
			try {
				DatabaseBackup.backupDb("/no_such_app/databases/missing.db", "/no_such_app_backup/missing.db");
				fail("a missing database was backed up");
			} catch (IOException expected) {
			}
		} finally {
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", hostData);
		}
	}
}
