/*
 * Creates and queries a local SQLite database that holds device names, input and output rows,
 * camera entries, alarm messages, IP history, index/version rows and a single system-configuration
 * row. Android calls onCreate only when the database file is first made: it builds every table,
 * then seeds one SYS_CONFIG row and one IP row. Each query, insert, update and delete method
 * except selAlarmStrFromID runs on a database handle supplied by the caller, so the caller decides
 * whether it is readable or writable and when it is opened. Several queries join DEV_NAME.NUM to
 * the _id of INPUT or OUTPUT, so a DEV_NAME row only reaches those results when a matching row
 * with that _id exists.
 */
package com.Zensatra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens ZensatraDatabase.db. Every Cursor returned by the query methods below belongs to the caller,
 * who must close it.
 */
public class ConfigDB extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "ZensatraDatabase.db";

	public ConfigDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file does not exist yet; changes made here do not reach an
	 * existing file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE INPUT ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "BYTE1 INTEGER ," + "BYTE2 INTEGER ," + "BYTE3 INTEGER ,"
				+ "BYTE4 INTEGER ," + "BYTE5 INTEGER ," + "BYTE6 INTEGER ,"
				+ "BYTE7 INTEGER ," + "BYTE8 INTEGER ," + "BYTE9 INTEGER ,"
				+ "BYTE10 INTEGER ," + "BYTE11 INTEGER ," + "BYTE12 INTEGER "
				+ ");");
		db.execSQL("CREATE TABLE ALARM_MESSAGE ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "TIME TEXT ,"
				+ "MESSAGE TEXT ," + "READ_FLAG INTEGER " + ");");
		db.execSQL("CREATE TABLE IP ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "TIME INTEGER ,"
				+ "IP TEXT " + ");");
		db.execSQL("CREATE TABLE CAM ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "FLOOR INTEGER ,"
				+ "ROOM INTEGER ," + "IP TEXT ," + "PORT INTEGER ,"
				+ "USER TEXT ," + "PSW TEXT" + ");");
		db.execSQL("CREATE TABLE DEV_NAME ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "TYPE INTEGER ,"
				+ "NUM INTEGER ," + "NAME TEXT ," + "BELONG_FLOOR INTEGER ,"
				+ "BELONG_ROOM INTEGER ," + "BELONG_SETS INTEGER ,"
				+ "PIC INTEGER" + ");");
		db.execSQL("CREATE TABLE OUTPUT ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "TYPE INTEGER ,"
				+ "PARAMETER INTEGER ," + "BAK INTEGER" + ");");
		db.execSQL("CREATE TABLE INDEX1 ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "TABLE_INDEX INTEGER ," + "LINE_NUM INTEGER ,"
				+ "VERSION INTEGER" + ");");
		db.execSQL("CREATE TABLE INDEX2 ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "TABLE_INDEX INTEGER ," + "LINE_NUM INTEGER ,"
				+ "VERSION INTEGER" + ");");
		db.execSQL("CREATE TABLE SYS_CONFIG ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ," + "MCU_ID TEXT ,"
				+ "HARD_VER TEXT ," + "IP TEXT ," + "PORT INTEGER ,"
				+ "REMEMBER INTEGER ," + "AUTOLOGIN INTEGER ,"
				+ "APASSWORD TEXT ," + "UPASSWORD TEXT ,"
				+ "LAST_USER INTEGER ," + "GATEWAY TEXT ," + "MASK TEXT" + ");");
		// The positional insert must match the column order of SYS_CONFIG, and the explicit _id of
		// 1 is the row that updSysConfig rewrites, so this seed row must exist for that update to
		// change anything.
		db.execSQL("insert into sys_config "
				+ " values (" + "1," + "'0000001','000'" + ", '192.168.1.200',"
				+ "8000, " + "1, " + "1, " + "'', " + "'', " + "1, "
				+ "'192.168.1.1', " + "'255.255.255.0');");
		// Seeds IP with a single row, so selIP returns a row before any call to insIP.
		db.execSQL("insert into ip "
				+ " values (" + "1," + "123" + ", '192.168.1.200'" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/*
	 * 查找所有的区域数据
	 */
	public Cursor selAllRoomName(SQLiteDatabase db) {
		// Returns every DEV_NAME column for rows whose TYPE is 4, ordered by _id.
		Cursor cursor = db.query("DEV_NAME", null, "TYPE=4", null, null, null,
				"_id ");
		return cursor;
	}

	public Cursor selIP(SQLiteDatabase db) {
		Cursor cursor = db.query("IP", null, null, null, null, null, "_id ");
		return cursor;
	}

	public void delEarliestIP(SQLiteDatabase db) {
		// Removes every row that shares the smallest TIME, not just one: with TIME values 5, 5 and
		// 9, both rows holding 5 are deleted. On an empty table MIN returns NULL, the comparison
		// is never true, and nothing is deleted.
		db.delete("IP", "TIME=(SELECT MIN(TIME) FROM IP)", null);
	}

	public long insIP(SQLiteDatabase db, long TIME, String IP) {
		ContentValues cv = new ContentValues();
		cv.put("TIME", TIME);
		cv.put("IP", IP);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long row = db.insert("IP", null, cv);
		return row;
	}

	public long insAlarmMessage(SQLiteDatabase db, String TIME,
			String MESSAGE, int READ_FLAG) {
		ContentValues cv = new ContentValues();
		cv.put("TIME", TIME);
		cv.put("MESSAGE", MESSAGE);
		cv.put("READ_FLAG", READ_FLAG);
		long row = db.insert("ALARM_MESSAGE", null, cv);
		return row;
	}

	public Cursor selAlarmMessage(SQLiteDatabase db) {
		Cursor cursor = db.query("ALARM_MESSAGE", null, null, null, null, null,
				"_id ");
		return cursor;
	}

	public long insDevName(SQLiteDatabase db, int _id, int TYPE, int NUM,
			String NAME, int BELONG_FLOOR, int BELONG_ROOM, int BELONG_SETS,
			int PIC) {

		ContentValues cv = new ContentValues();
		// The caller sets _id, so an id that already exists breaks the primary key and insert
		// returns -1 without changing the table.
		cv.put("_id", _id);
		cv.put("TYPE", TYPE);
		cv.put("NUM", NUM);
		cv.put("NAME", NAME);
		cv.put("BELONG_FLOOR", BELONG_FLOOR);
		cv.put("BELONG_ROOM", BELONG_ROOM);
		cv.put("BELONG_SETS", BELONG_SETS);
		cv.put("PIC", PIC);
		long row = db.insert("DEV_NAME", null, cv);
		return row;
	}

	public long insInput(SQLiteDatabase db, int _id, int BYTE1,
			int BYTE2, int BYTE3, int BYTE4, int BYTE5, int BYTE6,
			int BYTE7, int BYTE8, int BYTE9, int BYTE10, int BYTE11,
			int BYTE12) {

		ContentValues cv = new ContentValues();
		cv.put("_id", _id);
		cv.put("BYTE1", BYTE1);
		cv.put("BYTE2", BYTE2);
		cv.put("BYTE3", BYTE3);
		cv.put("BYTE4", BYTE4);
		cv.put("BYTE5", BYTE5);
		cv.put("BYTE6", BYTE6);
		cv.put("BYTE7", BYTE7);
		cv.put("BYTE8", BYTE8);
		cv.put("BYTE9", BYTE9);
		cv.put("BYTE10", BYTE10);
		cv.put("BYTE11", BYTE11);
		cv.put("BYTE12", BYTE12);
		long row = db.insert("INPUT", null, cv);
		return row;
	}

	public long insOutput(SQLiteDatabase db, int _id, int TYPE,
			int PARAMETER, int BAK) {

		ContentValues cv = new ContentValues();
		cv.put("_id", _id);
		cv.put("TYPE", TYPE);
		cv.put("PARAMETER", PARAMETER);
		cv.put("BAK", BAK);
		long row = db.insert("OUTPUT", null, cv);
		return row;
	}

	public Cursor selOutput(SQLiteDatabase db) {

		// Returns at most one row, the one whose _id is 21.
		Cursor cursor = db.query("OUTPUT", null, "_id = 21", null, null, null,
				"_id ");
		return cursor;
	}

	/**
	 * 查找所有的设置记录
	 * 
	 * @param db
	 * @return
	 */
	public Cursor selDevName(SQLiteDatabase db) {
		Cursor cursor = db.query("DEV_NAME", null, null, null, null, null,
				"_id ");

		return cursor;
	}

	public Cursor selSysConfig(SQLiteDatabase db) {
		Cursor cursor = db.query("SYS_CONFIG", null, null, null, null, null,
				"_id ");

		return cursor;

	}

	public void updSysConfig(SQLiteDatabase db, String IP, int PORT,
			int REMEMBER, int AUTOLOGIN, String APASSWORD, int LAST_USER,
			String HARD_VER, String HARD_ID) {
		String table = "SYS_CONFIG";
		// SQLite matches column names without regard to case, so _ID refers to the _id column.
		String where = "_ID=?";

		// Only the row with _id 1 is updated, and GATEWAY, MASK and UPASSWORD keep their values;
		// if that row is missing, the update changes nothing.
		String[] whereValue = { Integer.toString(1) };
		ContentValues cv = new ContentValues();
		cv.put("IP", IP);
		cv.put("PORT", PORT);
		cv.put("REMEMBER", REMEMBER);
		cv.put("AUTOLOGIN", AUTOLOGIN);
		cv.put("APASSWORD", APASSWORD);
		cv.put("LAST_USER", LAST_USER);
		cv.put("HARD_VER", HARD_VER);
		// The HARD_ID argument is written to the MCU_ID column.
		cv.put("MCU_ID", HARD_ID);
		db.update(table, cv, where, whereValue);
	}

	public Cursor selIndex2(SQLiteDatabase db, int tableIndex) {
		Cursor cursor = db.query("INDEX2", null, "TABLE_INDEX=?",
				new String[] { String.valueOf(tableIndex) }, null, null, "_id ");
		return cursor;
	}

	public Cursor selIndex1(SQLiteDatabase db, int tableIndex) {
		Cursor cursor = db.query("INDEX1", null, "TABLE_INDEX=?",
				new String[] { String.valueOf(tableIndex) }, null, null, "_id ");
		return cursor;
	}

	public long insIndex1(SQLiteDatabase db, int TABLE_INDEX, int LINE_NUM,
			int VERSION) {

		ContentValues cv = new ContentValues();
		cv.put("TABLE_INDEX", TABLE_INDEX);
		cv.put("LINE_NUM", LINE_NUM);
		cv.put("VERSION", VERSION);
		long row = db.insert("INDEX1", null, cv);
		return row;
	}

	public long insCam(SQLiteDatabase db, int _id, int FLOOR, int ROOM,
			String IP, int PORT, String USER, String PSW) {

		ContentValues cv = new ContentValues();
		cv.put("_id", _id);
		cv.put("FLOOR", FLOOR);
		cv.put("ROOM", ROOM);
		cv.put("IP", IP);
		cv.put("PORT", PORT);
		cv.put("USER", USER);
		cv.put("PSW", PSW);
		long row = db.insert("CAM", null, cv);
		return row;
	}

	public Cursor selCamInfoFromRoomID(SQLiteDatabase db, int roomId) {

		Cursor cursor = db.query("CAM", null, "ROOM = ?",
				new String[] { String.valueOf(roomId) }, null, null, null);

		return cursor;
	}

	public Cursor selAlarmStrFromID(int Id) {

		// Unlike the other methods, this one gets its own readable handle from the helper instead
		// of taking one from the caller.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("DEV_NAME", null, "_id = ?",
				new String[] { String.valueOf(Id) }, null, null, null);
		return cursor;
	}

	public Cursor selDevteamFromID(SQLiteDatabase db, int RoomId,
			int devteamtype) {
		// RoomId is bound to BELONG_ROOM and devteamtype to BELONG_FLOOR, in the order of the
		// placeholders; only rows with TYPE 5 are returned.
		Cursor cursor = db
				.query("DEV_NAME", null,
						"TYPE = 5 AND BELONG_ROOM = ? AND  BELONG_FLOOR = ?",
						new String[] { String.valueOf(RoomId),
								String.valueOf(devteamtype) }, null, null, null);
		return cursor;
	}

	public Cursor selKiInfo(SQLiteDatabase db, int RoomId) {
		// Joins DEV_NAME to INPUT on NUM = INPUT._ID and keeps input ids 17 to 80 whose BYTE9 is
		// 1, in the given room and with TYPE 1. Both tables have an _id column, so it is selected
		// as INPUT._ID and aliased _ID.
		Cursor cursor = db
				.query("DEV_NAME, INPUT",
						new String[] { "INPUT._ID as _ID", "NAME" },
						"INPUT._ID < 81 and INPUT._ID > 16 and BYTE9 = 1 AND DEV_NAME.TYPE=1 AND BELONG_ROOM = ? "
								+ "and DEV_NAME.NUM = INPUT._ID", new String[] { String
								.valueOf(RoomId) }, null, null, "INPUT._ID ");
		return cursor;
	}

	public Cursor selTCIndexFormmRoomID(SQLiteDatabase db, int RoomId) {
		Cursor cursor = db
				.query("DEV_NAME",
						null,
						"DEV_NAME.BELONG_ROOM = ? AND DEV_NAME.TYPE=7 ", new String[] {
								String.valueOf(RoomId)}, null, null, null);
		return cursor;
	}
	
	public Cursor selTempIndexFormmRoomID(SQLiteDatabase db, int RoomId) {
		// Same join as selKiInfo, but for input ids 81 to 88 and with no BYTE9 condition; it
		// returns only the joined ids.
		Cursor cursor = db
				.query("DEV_NAME, INPUT",
						new String[] { "INPUT._ID as _ID" },
						"INPUT._ID < 89 AND INPUT._ID > 80  and DEV_NAME.BELONG_ROOM = ? AND DEV_NAME.TYPE=1 AND DEV_NAME.NUM = INPUT._ID",
						new String[] { String.valueOf(RoomId) }, null, null,
						"INPUT._ID");
		return cursor;
	}

	public Cursor selTempHumInfo(SQLiteDatabase db) {
		// Covers input ids 81 to 88 across every room and adds each match's BELONG_ROOM and
		// BELONG_FLOOR, so the caller can group the ids by location.
		Cursor cursor = db
				.query("DEV_NAME, INPUT",
						new String[] { "INPUT._ID as _ID", "BELONG_ROOM",
								"BELONG_FLOOR" },
						"INPUT._ID < 89 and INPUT._ID > 80 and   DEV_NAME.NUM = INPUT._ID AND DEV_NAME.TYPE=1",
						null, null, null, "INPUT._ID ");

		return cursor;
	}

	public Cursor selFloorNameFromFloorID(SQLiteDatabase db, int FloorId) {

		Cursor cursor = db.query("DEV_NAME", null,
				"TYPE = 3  AND NUM = ?",
				new String[] { String.valueOf(FloorId) }, null, null, "_id ");
		return cursor;
	}

	public Cursor selRoomNameFromRoomID(SQLiteDatabase db, int RoomId) {

		Cursor cursor = db.query("DEV_NAME", null,
				"TYPE = 4  AND NUM = ?",
				new String[] { String.valueOf(RoomId) }, null, null, "_id ");
		return cursor;
	}

	/**
	 * 根据所属设备及所属组查询对应的需打开的组
	 * 
	 * @param db
	 * @param devtype
	 * @param devteamtype
	 * @param devteamid
	 * @return
	 */
	public Cursor selDevFromDevteamID(SQLiteDatabase db, int devtype,
			int devteamtype, int devteamid) {
		// The three arguments bind in order to TYPE, BELONG_FLOOR and BELONG_SETS, so devteamtype
		// filters on the floor column.
		Cursor cursor = db
				.query("DEV_NAME", null,
						"TYPE = ? AND BELONG_FLOOR = ? AND  BELONG_SETS = ?",
						new String[] { String.valueOf(devtype),
								String.valueOf(devteamtype),
								String.valueOf(devteamid) }, null, null, null);
		return cursor;
	}

	public long insIndex2(SQLiteDatabase db, int TABLE_INDEX, int LINE_NUM,
			int VERSION) {

		ContentValues cv = new ContentValues();
		cv.put("TABLE_INDEX", TABLE_INDEX);
		cv.put("LINE_NUM", LINE_NUM);
		cv.put("VERSION", VERSION);
		long row = db.insert("INDEX2", null, cv);

		return row;
	}

	/**
	 * Changes every INDEX2 row with the given TABLE_INDEX and never adds one; if no row matches,
	 * nothing is stored, so insIndex2 has to create the row first.
	 */
	public void updIndex2(SQLiteDatabase db, int TABLE_INDEX, int LINE_NUM,
			int VERSION) {
		String table = "INDEX2";
		String where = "TABLE_INDEX=?";

		String[] whereValue = { Integer.toString(TABLE_INDEX) };

		ContentValues cv = new ContentValues();
		cv.put("LINE_NUM", LINE_NUM);
		cv.put("VERSION", VERSION);
		db.update(table, cv, where, whereValue);

	}

	/**
	 * Same as updIndex2 but on INDEX1: updIndex1(db, 3, 10, 2) sets LINE_NUM to 10 and VERSION to
	 * 2 on each row whose TABLE_INDEX is 3.
	 */
	public void updIndex1(SQLiteDatabase db, int TABLE_INDEX, int LINE_NUM,
			int VERSION) {

		String table = "INDEX1";
		String where = "TABLE_INDEX=?";

		String[] whereValue = { Integer.toString(TABLE_INDEX) };

		ContentValues cv = new ContentValues();
		cv.put("LINE_NUM", LINE_NUM);
		cv.put("VERSION", VERSION);
		db.update(table, cv, where, whereValue);

	}

	public void delAllFromTable(SQLiteDatabase db, String table) {
		// A null where clause removes all rows. The table name goes into the statement as given,
		// so it must name one of the tables created in onCreate.
		db.delete(table, null, null);
	}

	public Cursor selFloorFromDevName(SQLiteDatabase db) {
		Cursor cursor = db.query("DEV_NAME", null, "TYPE=3", null, null, null,
				"_id ");
		return cursor;
	}
	
	public Cursor selCurtainFloor(SQLiteDatabase db) {
		// Keeps TYPE 3 rows whose NUM appears as the BELONG_FLOOR of some row with BELONG_FLOOR
		// below 201 and BELONG_SETS equal to 2.
		Cursor cursor = db.query("DEV_NAME", null, "TYPE = 3 AND NUM IN " +
				"(SELECT DISTINCT(BELONG_FLOOR) FROM DEV_NAME WHERE BELONG_FLOOR<201 AND BELONG_SETS = 2)",
				null, null, null,
				"_id ");
		return cursor;
	}

	public Cursor selTvFloorFromDevName(SQLiteDatabase db) {
		// The subquery can only yield 254, so the result holds TYPE 3 rows with NUM 254, and only
		// when at least one TYPE 5 row has BELONG_FLOOR 254.
		Cursor cursor = db.query("DEV_NAME", null, "TYPE = 3 AND NUM IN " +
				"(SELECT BELONG_FLOOR FROM DEV_NAME WHERE TYPE=5 and BELONG_FLOOR =254)",
				null, null, null,
				"_id ");
		return cursor;
	}

	public Cursor selRoomFromDevName(SQLiteDatabase db, int floorId) {
		Cursor cursor = db.query("DEV_NAME", null, "TYPE=4 and BELONG_FLOOR=?",
				new String[] { String.valueOf(floorId) }, null, null, "_id ");
		return cursor;
	}
	
	public Cursor selCurtainRoom(SQLiteDatabase db, int floorId) {
		// floorId is bound twice, once for the outer TYPE 4 rows and once for the subquery, so
		// both the returned rows and the rooms they are matched against come from the same floor.
		Cursor cursor = db.query(
				"DEV_NAME",
				null,
				"TYPE=4 and BELONG_FLOOR=? AND NUM IN " +
						"(SELECT BELONG_ROOM FROM DEV_NAME WHERE BELONG_FLOOR<201 AND BELONG_SETS = 2 AND BELONG_FLOOR=?)",
				new String[] { String.valueOf(floorId), String.valueOf(floorId) }, null, null, "_id ");
		return cursor;
	}

	public Cursor selOutputSetsFromRoom(SQLiteDatabase db, int roomId) {
		// OUTPUT.TYPE is aliased OUTPUT_TYPE because DEV_NAME also has a TYPE column; only
		// DEV_NAME rows with TYPE 2, BELONG_FLOOR below 201 and an OUTPUT row whose _id equals
		// their NUM are returned.
		Cursor cursor = db
				.query("DEV_NAME, OUTPUT",
						new String[] { "DEV_NAME._ID as _ID", "NUM", "NAME",
								"OUTPUT.TYPE AS OUTPUT_TYPE", "BELONG_SETS",
								"BELONG_FLOOR", "PARAMETER" },
						"DEV_NAME.TYPE=2 and BELONG_ROOM=? and BELONG_FLOOR < 201 AND DEV_NAME.NUM = OUTPUT._ID",
						new String[] { String.valueOf(roomId) }, null, null ,"DEV_NAME._ID ");

		return cursor;
	}
	
	
	public Cursor selLightOrCurtainFromRoom(SQLiteDatabase db, int roomId, int belongSets, int outputType) {
		// The three arguments bind to room, BELONG_SETS and OUTPUT.TYPE. The ordering term _id
		// matches the _ID alias, so rows are sorted by DEV_NAME._id.
		Cursor cursor = db
				.query("DEV_NAME, OUTPUT",
						new String[] { "DEV_NAME._ID as _ID", "NUM", "PARAMETER", "NAME", },
						"dev_name.belong_room=? and dev_name.BELONG_SETS=? and dev_name.type=2" +
								" and output.type = ? and output._id = dev_name.num and dev_name.belong_floor < 201",
						new String[] { String.valueOf(roomId), String.valueOf(belongSets), String.valueOf(outputType) },
						null, null, "_id ");

		return cursor;
	}
	

	public Cursor selSence(SQLiteDatabase db) {
		// Takes no arguments; it joins TYPE 2 DEV_NAME rows to OUTPUT rows of TYPE 4 whose
		// PARAMETER is below 21, and returns PIC from DEV_NAME and BAK from OUTPUT.
		Cursor cursor = db.query("DEV_NAME, OUTPUT", new String[] {
				"DEV_NAME._ID as _ID", "NUM", "PARAMETER", "NAME", "PIC", "BAK" },
				"OUTPUT.PARAMETER < 21 AND OUTPUT.TYPE = 4 AND " +
						"OUTPUT._ID = DEV_NAME.NUM and DEV_NAME.TYPE = 2", null,
				null, null, "_id ");

		return cursor;
	}

	public Cursor selTvFromRoom(SQLiteDatabase db, int roomId, int setType) {
		// setType is bound both to the outer BELONG_FLOOR and to the subquery's BELONG_FLOOR, and
		// roomId to the subquery. The result is every DEV_NAME row whose BELONG_SETS equals the
		// NUM of a TYPE 5 row in that room.
		Cursor cursor = db
				.query("DEV_NAME",
						null,
						"BELONG_FLOOR = ? AND BELONG_SETS IN " +
								"(SELECT NUM FROM DEV_NAME WHERE TYPE = 5 AND BELONG_FLOOR = ? AND BELONG_ROOM = ?)",
						new String[] { String.valueOf(setType),
								String.valueOf(setType),
								String.valueOf(roomId) }, null, null, "_id ");
		return cursor;
	}

	public Cursor selLightSetByParameter(SQLiteDatabase db, int parameter) {
		// Equivalent to selLightOrCurtain with a type of 1.
		Cursor cursor = db.query("OUTPUT", null,
				"parameter =? and type = 1",
				new String[] { String.valueOf(parameter) }, null, null, null);
		return cursor;
	}
	
	public Cursor selLightOrCurtain(SQLiteDatabase db, int parameter, int type) {
		// Both values are bound as strings; the INTEGER column affinity converts them to numbers
		// before comparing.
		Cursor cursor = db.query("OUTPUT", null,
				"parameter =? and type = ?",
				new String[] { String.valueOf(parameter), String.valueOf(type) }, null, null, null);
		return cursor;
	}
	
}
