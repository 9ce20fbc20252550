/*
 * Keeps purchase history in a SQLite table keyed by order id, opened writable at construction and
 * released by close(). updatePurchase writes one order and then counts that product's purchased
 * orders. ResponseHandler passes this count to the observer as the quantity.
 */
package com.dortalix.googleinapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's record of purchases: one row for each order, with its latest state.
 */
public class PurchaseDatabase
{
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String HISTORY_TABLE = "history";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/**
	 * Stores the order's state and answers how many orders of the product are now purchased.
	 */
	public synchronized int updatePurchase(String orderId, String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload)
	{
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		// replace inserts a row or overwrites the row with the same _id. A repeated notification
		// for one order therefore updates its state instead of adding a row, and a later REFUNDED
		// state drops that order from the count.
		mDb.replace(HISTORY_TABLE, null, values);

		// Matches the stored PURCHASED ordinal. For example, orders A purchased, B purchased and C
		// refunded for one product give 2.
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE productId = ? AND state = ?",
				new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
		try
		{
			// COUNT(*) returns one row, so the 0 fallback covers only a cursor that cannot move to
			// it.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs when the database file is first created. state holds the PurchaseState ordinal
			// and purchaseTime the market's long value.
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
		}

		/**
		 * Left empty, so raising DATABASE_VERSION keeps the existing table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
