/*
 * Stores coupons in a local SQLite table keyed by promotion id, with code, name, start date and
 * end date all kept as text. SQLiteOpenHelper calls onCreate on the first open and onUpgrade when
 * DB_VERSION rises. The insert and delete methods open a writable database and close it after each
 * call. The read methods map cursor columns to Coupon fields by position.
 */
package ph.zennerel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ph.zennerel.model.Coupon;

public class DatabaseHandler extends SQLiteOpenHelper{
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade, which drops the table, so every stored
	 * coupon is lost.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_COUPON = "coupon";
	private static final String DATABASE_NAME = "intelle_app";
	private static final String COUPON_PROMOTION_ID = "coupon_promotion_id";
	private static final String COUPON_CODE = "coupon_code";
	private static final String COUPON_PROMOTION_NAME = "coupon_promotion_name";
	private static final String COUPON_START_DATE = "coupon_start_date";
	private static final String COUPON_END_DATE = "coupon_end_date";
	

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the positions 0 to 4 that findCouponByCode and getAllCoupon
		// read, so reordering columns here would misassign fields there.
		String CREATE_TABLE_COUPON = "CREATE TABLE " + TABLE_COUPON + "(" 
				+ COUPON_PROMOTION_ID + " TEXT PRIMARY KEY," 
				+ COUPON_CODE + " TEXT,"
				+ COUPON_PROMOTION_NAME + " TEXT, "
				+ COUPON_START_DATE + " TEXT,"
				+ COUPON_END_DATE + " TEXT )";
		db.execSQL(CREATE_TABLE_COUPON);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int NewVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+ TABLE_COUPON);
		onCreate(db);
	}
	
	/**
	 * Promotion id is the primary key, so inserting a duplicate id makes SQLiteDatabase.insert
	 * return -1 instead of throwing, and the existing row stays unchanged.
	 */
	public void addCoupon(Coupon coupon) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COUPON_PROMOTION_ID, coupon.getPromotionId());
		values.put(COUPON_PROMOTION_NAME, coupon.getPromotionName());
		values.put(COUPON_CODE,	coupon.getCode());
		values.put(COUPON_START_DATE, coupon.getStartDate());
		values.put(COUPON_END_DATE, coupon.getEndDate());
		db.insert(TABLE_COUPON, null, values);
		db.close();
	}

	
	/**
	 * Returns an empty Coupon, never null, when nothing matches. If several rows share the code,
	 * each one overwrites the same object, so the last row read wins.
	 */
	public Coupon findCouponByCode(String code){
		Coupon coupon = new Coupon();
		
		String selectQuery = "SELECT  * FROM " + TABLE_COUPON + " WHERE" + " "+ 
							 COUPON_CODE + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
		
		// Any exception thrown while mapping a row is printed and the loop moves on to the next
		// row.
		if (cursor.moveToFirst()) {
			do {
				try {
					coupon.setPromotionId(cursor.getString(0));
					coupon.setCode(cursor.getString(1));
					coupon.setPromotionName(cursor.getString(2));
					coupon.setStartDate(cursor.getString(3));
					coupon.setEndDate(cursor.getString(4));
					   
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return coupon;
	}
	
	/**
	 * Returns an empty list for an empty table, and a row whose mapping throws is printed and left
	 * out.
	 */
	public List<Coupon>getAllCoupon(){
		List<Coupon> couponList = new ArrayList<Coupon>();
		String selectQuery = "SELECT * FROM " + TABLE_COUPON;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()){
			do{
				try {
					Coupon coupon = new Coupon();
					coupon.setPromotionId(cursor.getString(0));
					coupon.setCode(cursor.getString(1));
					coupon.setPromotionName(cursor.getString(2));
					coupon.setStartDate(cursor.getString(3));
					coupon.setEndDate(cursor.getString(4));
					
					couponList.add(coupon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		return couponList;
	}
	
	public void deleteAllCoupon(){
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row.
		db.delete(TABLE_COUPON, null, null);
		db.close();
	}
	
	public void deleteCouponById(String couponId){
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes at most one row because promotion id is the primary key, and an unknown id
		// deletes nothing.
		db.delete(TABLE_COUPON, 
				COUPON_PROMOTION_ID + "= ?", new String[] { String.valueOf(couponId) });
		db.close();
	}
	
	
}
