/*
 * Keeps signed-in accounts and their Extended data in an SQLite database through ORMLite, behind
 * one shared instance. init creates that instance and its open helper, which creates both tables
 * the first time the database is opened; getInstance returns null before init. Each method fetches
 * a DAO from the helper and turns any SQLException into an unchecked RuntimeException.
 */
package com.jalvelin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.jalvelin.models.Account;
import com.jalvelin.models.Extended;

import java.sql.SQLException;
import java.util.List;

/**
 * The DatabaseManager class stores the signed-in accounts, each with its
 * Extended data, in the app's SQLite database.
 *
 */
public class DatabaseManager {

	private static final int DATABASE_VERSION = 1;

	private static DatabaseManager sInstance;

	private final Helper mHelper;

	public static void init(Context context) {
		sInstance = new DatabaseManager(context);
	}

	public static DatabaseManager getInstance() {
		return sInstance;
	}

	private DatabaseManager(Context context) {
		mHelper = new Helper(context);
	}

	public Account getAccount(long accountId) {
		try {
			Dao<Account, Long> accountDao = mHelper.getDao(Account.class);
			// Returns null when no row has this id; AccountActivity.loadAccount relies on that.
			return accountDao.queryForId(accountId);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public List<Account> getAllAccounts() {
		try {
			Dao<Account, Long> accountDao = mHelper.getDao(Account.class);
			return accountDao.queryForAll();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Save an account together with its Extended data
	 */
	public void saveAccount(Account account) {
		try {
			// Extended is written before the account, in the same order onCreate creates their
			// tables; a null extended writes only the account row.
			if (account.extended != null) {
				Dao<Extended, Long> extendedDao = mHelper.getDao(Extended.class);
				extendedDao.createOrUpdate(account.extended);
			}
			Dao<Account, Long> accountDao = mHelper.getDao(Account.class);
			// createOrUpdate inserts or updates by id, so saving an account twice keeps one row.
			accountDao.createOrUpdate(account);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void deleteAccount(Account account) {
		try {
			Dao<Account, Long> accountDao = mHelper.getDao(Account.class);
			accountDao.deleteById(account.id);
			// With a null extended, no Extended row is deleted.
			if (account.extended != null) {
				Dao<Extended, Long> extendedDao = mHelper.getDao(Extended.class);
				extendedDao.deleteById(account.extended.id);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static class Helper extends OrmLiteSqliteOpenHelper {

		Helper(Context context) {
			// A null cursor factory means SQLite's default cursors.
			super(context, context.getString(R.string.database_name), null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			try {
				TableUtils.createTable(connectionSource, Extended.class);
				TableUtils.createTable(connectionSource, Account.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
				int oldVersion, int newVersion) {
		}
	}
}
