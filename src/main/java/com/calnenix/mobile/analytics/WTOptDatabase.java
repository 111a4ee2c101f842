/*
 * Keeps the optimize data (projects, tests and their factors) in a local SQLite file and turns
 * rows back into WTOptProject, WTOptTest and WTOptFactor objects. One shared instance is built
 * lazily through SingletonHolder from the context stored by setDBContext, so that setter must run
 * before the first getInstance call. The constructor opens one writable handle, which every query
 * and write then reuses. Tests carry an expiration in Unix seconds, and the alias and project
 * lookups return only tests whose expiration is later than now. Factors are stored as a type name
 * plus a raw byte value and are rebuilt into the matching subclass on read.
 */
package com.calnenix.mobile.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 *  This class is a database manager to manage the database for optimize
 */
class WTOptDatabase extends SQLiteOpenHelper {

	//<editor-fold desc="Variables">

	private final static String OPTIMIZE_DBNAME = "opdb.sqlite";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide whether to call
	 * onCreate or onUpgrade.
	 */
	private final static int DB_VERSION = 1;

	/**
	 * Alias given to the COUNT column so all three count queries can read their result by the same
	 * name.
	 */
	private final static String COL_COUNT = "COL_COUNT";

	private final static String FACTORS_TABLE_NAME = "factors";
	private final static String FACTORS_COLUMN_IDENTIFIER = "identifier";
	private final static String FACTORS_COLUMN_FACTORTYPE = "factorType";
	private final static String FACTORS_COLUMN_RAWVALUE = "rawValue";
	private final static String FACTORS_COLUMN_TESTIDENTIFIER = "testIdentifier";
	private final static String FACTORS_COLUMN_FACTORIDENTIFIER = "factorIdentifier";

	private final static String PROJECTS_TABLE_NAME = "projects";
	private final static String PROJECTS_COLUMN_IDENTIFIER = "identifier";
	private final static String PROJECTS_COLUMN_DOMAINIDENTIFIER = "domainIdentifier";

	private final static String TESTS_TABLE_NAME = "tests";
	private final static String TESTS_COLUMN_IDENTIFIER = "identifier";
	private final static String TESTS_COLUMN_GUID = "guid";
	private final static String TESTS_COLUMN_PROJECTIDENTIFIER = "projectIdentifier";
	private final static String TESTS_COLUMN_PROJECTTYPEID = "projectTypeId";
	private final static String TESTS_COLUMN_TESTID = "testId";
	private final static String TESTS_COLUMN_EXPERIMENTID = "experimentId";
	private final static String TESTS_COLUMN_TESTALIAS = "testAlias";
	private final static String TESTS_COLUMN_EXPIRATION = "expiration";
	private final static String TESTS_COLUMN_PROJECTLOCATION = "projectLocation";

	private final static String COUNT_PROJECTS = "SELECT COUNT(" + PROJECTS_COLUMN_IDENTIFIER + ") AS " +
			COL_COUNT + "  FROM " + PROJECTS_TABLE_NAME;

	private final static String COUNT_TESTS = "SELECT COUNT(" + TESTS_COLUMN_IDENTIFIER + ") AS " + COL_COUNT +
			"  FROM " + TESTS_TABLE_NAME;

	private final static String COUNT_FACTORS = "SELECT COUNT(" + FACTORS_COLUMN_IDENTIFIER + ") AS " +
			COL_COUNT + " FROM " + FACTORS_TABLE_NAME;

	/**
	 * Writable handle opened once in the constructor and shared by every method below, so no
	 * method opens or closes the database itself.
	 */
	private SQLiteDatabase _db;
	/**
	 * Every table uses AUTOINCREMENT keys, so identifiers are assigned by SQLite and are not
	 * reused after rows are deleted.
	 */
	private final String SQL_CREATE_FACTORS_TABLE = "CREATE TABLE IF NOT EXISTS " +	FACTORS_TABLE_NAME + "(" +
			FACTORS_COLUMN_IDENTIFIER   + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			FACTORS_COLUMN_FACTORTYPE   + " TEXT DEFAULT (null) ," +
			FACTORS_COLUMN_RAWVALUE     + " BLOB," +
			FACTORS_COLUMN_TESTIDENTIFIER   + " INTEGER," +
			FACTORS_COLUMN_FACTORIDENTIFIER + " TEXT " +
			")";
	private final String SQL_CREATE_PROJECTS_TABLE =  "CREATE TABLE IF NOT EXISTS " + PROJECTS_TABLE_NAME + "("+
			PROJECTS_COLUMN_IDENTIFIER + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			PROJECTS_COLUMN_DOMAINIDENTIFIER	+	" INTEGER " +
			")";
	/**
	 * Expiration is stored as a DOUBLE and compared numerically with the current time in whole
	 * seconds by the time-filtered lookups.
	 */
	private final String SQL_CREATE_TESTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TESTS_TABLE_NAME + "(" +
			TESTS_COLUMN_IDENTIFIER + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			TESTS_COLUMN_GUID + " TEXT, " +
			TESTS_COLUMN_PROJECTIDENTIFIER + " INTEGER, " +
			TESTS_COLUMN_PROJECTTYPEID + " TEXT, " +
			TESTS_COLUMN_TESTID + " INTEGER, " +
			TESTS_COLUMN_EXPERIMENTID + " INTEGER, " +
			TESTS_COLUMN_TESTALIAS + " TEXT, " +
			TESTS_COLUMN_EXPIRATION + " DOUBLE, " +
			TESTS_COLUMN_PROJECTLOCATION + " TEXT " +
			")";

	/**
	 * Static, because the singleton holder reads it during class initialisation, before any
	 * instance exists.
	 */
	private static Context _context;
	//</editor-fold>

	//<editor-fold desc="Getter/Setter/Constructor/Init">

	private WTOptDatabase(Context context){
		// Passing null as the cursor factory gives SQLite's default cursors.
		super(context, OPTIMIZE_DBNAME, null, DB_VERSION);
		// Opening the writable database here creates the file on first use and runs onCreate right
		// away, so the tables exist before any query method is called.
		_db = this.getWritableDatabase();
	}
	/**
	 * Must be called before the first getInstance; the holder captures whatever context is set at
	 * that moment, and later calls have no effect on the instance.
	 */
	protected static void setDBContext(Context context){_context = context;}
	/**
	 * The holder class is initialised on the first call, which builds the single instance at that
	 * point; the JVM's class initialisation makes this happen once.
	 */
	protected static WTOptDatabase getInstance(){return SingletonHolder.INSTANCE;}
	/**
	 * Runs only when the file has just been created; the IF NOT EXISTS clauses make the three
	 * statements harmless if the tables are already present.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_FACTORS_TABLE);
		db.execSQL(SQL_CREATE_PROJECTS_TABLE);
		db.execSQL(SQL_CREATE_TESTS_TABLE);
	}

	/**
	 * Called only when DB_VERSION is raised above the version recorded in the file; as written, it
	 * leaves the schema as it is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	//</editor-fold>

	//<editor-fold desc="SQL">

	/*
	 *  This method count the projects
	 *  return the number of projects
	 */
	protected long projectCount() {
		// COUNT without GROUP BY yields a single row, so the loop below reads one value; c keeps 0
		// only if the cursor returns no row.
		Cursor cur = _db.rawQuery(COUNT_PROJECTS, null);
		long c = 0;
		while (cur.moveToNext()) {
			c = cur.getLong(cur.getColumnIndex(COL_COUNT));
		}
		cur.close();
		return c;
	}

	/*
	 *  This method count the tests
	 *  return the number of tests
	 */
	protected long testCount(){
		// Same single-row pattern as projectCount, applied to the tests table.
		Cursor cur = _db.rawQuery(COUNT_TESTS, null);
		long c = 0;
		while (cur.moveToNext()) {
			c = cur.getLong(cur.getColumnIndex(COL_COUNT));
		}
		cur.close();
		return c;
	}

	/*
	 *  This method count the factors
	 *  return the number of factors
	 */
	protected long factorCount(){
		// Same single-row pattern as projectCount, applied to the factors table.
		Cursor cur = _db.rawQuery(COUNT_FACTORS, null);
		long c = 0;
		while (cur.moveToNext()) {
			c = cur.getLong(cur.getColumnIndex(COL_COUNT));
		}
		cur.close();
		return c;
	}

	/*
	 *  This method save a factor to the database, updating an existing one with the same factorIdentifier
	 *  param1:   factorType
	 *  param2:   rawValue
	 *  param3:   testIdentifier
	 *  param4:   factorIdentifier
	 *  return boolean
	 */
	protected boolean saveFactorsToDB(String factorType, byte[] rawValue, long testIdentifier, String factorIdentifier)
	{
		// This lookup only decides between update and insert; its rows are never read.
		Cursor cur = _db.rawQuery("SELECT * FROM " + FACTORS_TABLE_NAME + " WHERE " +
				FACTORS_COLUMN_FACTORIDENTIFIER + " = ? ", new String[]{factorIdentifier});
		ContentValues factorsValue = new ContentValues();
		// Repeated saves with the same factorIdentifier, for example "f1" saved twice, leave one
		// row whose type, value and test are those of the last save.
		if(cur.getCount() > 0) // if db already has a factor (of similar factorIdentifier, then update)
		{
			factorsValue.put(FACTORS_COLUMN_FACTORTYPE, factorType);
			factorsValue.put(FACTORS_COLUMN_RAWVALUE, rawValue);
			factorsValue.put(FACTORS_COLUMN_TESTIDENTIFIER,testIdentifier);
			// The factorIdentifier itself is not rewritten; every row that has it gets the new
			// type, value and test identifier.
			_db.update(FACTORS_TABLE_NAME, factorsValue,FACTORS_COLUMN_FACTORIDENTIFIER + " = ?",
					new String[]{factorIdentifier});

		}
		else
		{ // else (not in db) insert the factor
			factorsValue.put(FACTORS_COLUMN_FACTORTYPE, factorType);
			factorsValue.put(FACTORS_COLUMN_RAWVALUE, rawValue);
			factorsValue.put(FACTORS_COLUMN_TESTIDENTIFIER,testIdentifier);
			factorsValue.put(FACTORS_COLUMN_FACTORIDENTIFIER, factorIdentifier);

			_db.insert(FACTORS_TABLE_NAME, null, factorsValue);
		}

		cur.close();
		// Both the update and the insert path end here with true; the results of update and insert
		// are not checked.
		return true;
	}

	protected WTOptFactor getFactorForFactorIdentifier(String factorIdentifier) {
		String[] params = {factorIdentifier};

		// Only the first matching row is used; if nothing matches, the method returns null.
		Cursor res = _db.query(FACTORS_TABLE_NAME, null, FACTORS_COLUMN_FACTORIDENTIFIER + " = ?", params, null, null, null);
		WTOptFactor tempWTOptFactor = null;
		if (res.moveToFirst()) {
			Long testIdentifier = res.getLong(res.getColumnIndex(FACTORS_COLUMN_TESTIDENTIFIER));
			Long factorIdentifierFromDb = res.getLong(res.getColumnIndex(FACTORS_COLUMN_IDENTIFIER));
			String factorIdentifierName = res.getString(res.getColumnIndex(FACTORS_COLUMN_FACTORIDENTIFIER));
			String factorType = res.getString(res.getColumnIndex(FACTORS_COLUMN_FACTORTYPE));
			byte temp[] = res.getBlob(res.getColumnIndex(FACTORS_COLUMN_RAWVALUE));
			// The blob is decoded with the platform's default charset before being parsed
			// according to its type.
			String factorVal = new String(temp);
			try {
				// The stored factorType must equal a subclass's simple class name exactly; any
				// other value leaves the result null.
				if (WTOptMultivariateFactor.class.getSimpleName().equals(factorType)) {
					JSONObject tempJson = new JSONObject(factorVal);
					tempWTOptFactor = new WTOptMultivariateFactor(tempJson, factorIdentifierName, testIdentifier,
							factorIdentifierFromDb);
				}
				if (WTOptImageFactor.class.getSimpleName().equals(factorType)) {
					tempWTOptFactor = new WTOptImageFactor(factorVal, factorIdentifierName, testIdentifier, factorIdentifierFromDb);
				}
				if (WTOptSwitchingFactor.class.getSimpleName().equals(factorType)) {
					// Switching factors keep their value as decimal text, so the bytes "3" become
					// 3; text that is not a number throws and is caught below.
					Integer tempInt = Integer.valueOf(factorVal);
					tempWTOptFactor = new WTOptSwitchingFactor(tempInt, factorIdentifierName, testIdentifier,
							factorIdentifierFromDb);
				}
			} catch (Exception exception) {
				// A parse failure is only logged, and the method then returns null as it would for
				// a missing row.
				WTCoreLog.e("getFactorForFactorIdentifier failed: " + exception.getMessage());
			}
		}
		res.close();
		return tempWTOptFactor;
	}

	protected WTOptTest getTestForIdentifier(long identifier) {
		String[] params = {String.valueOf(identifier)};


		// The identifier is the primary key, so at most one row can match.
		Cursor res = _db.query(TESTS_TABLE_NAME, null,
				TESTS_COLUMN_IDENTIFIER + " = ?", params, null, null, null);
		WTOptTest t = null;
		if (res.moveToNext()) {
			{
				// The order of these nine constructor arguments is repeated in every test reader
				// in this class; keep all of them in step when the constructor changes.
				t = new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				);
			}
		}
		res.close();
		return t;
	}

	protected WTOptTest getTestForAlias (String testAlias) {

		double currentDate = 0.0;

		try {
			// Whole Unix seconds, as in getTestForProjectiIdentifier, so the query below keeps only
			// tests that have not expired.
			Date ambari = new Date();
			// Integer division drops the milliseconds before the value becomes a double; for
			// example, 5999 ms gives 5 and then 5.0.
			currentDate = Double.parseDouble(ambari.getTime()/1000 + "");
		}
		catch(Exception excep)
		{
			// If parsing fails, currentDate stays 0.0, so the filter keeps every test whose
			// expiration is positive.
			WTCoreLog.e("Error when parseDouble", excep);
		}

		String[] params = {testAlias, String.valueOf(currentDate)};

		// The comparison is strictly greater, so a test whose expiration equals the current second
		// is already treated as expired; only the first unexpired match is returned.
		Cursor res = _db.query(TESTS_TABLE_NAME, null,
				TESTS_COLUMN_TESTALIAS + " = ? AND " + TESTS_COLUMN_EXPIRATION + " > ?", params, null, null, null);
		WTOptTest t = null;
		if (res.moveToNext()) {
			{
				t = new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				);
			}
		}
		res.close();
		return t;
	}

	protected WTOptProject getProjectForIdentifier(long identifier) {
		// Looks up by the row's own AUTOINCREMENT key, so at most one project matches.
		return getOptimizeProject(PROJECTS_TABLE_NAME, null, PROJECTS_COLUMN_IDENTIFIER + " = ?",
				new String[]{String.valueOf(identifier)});
	}

	protected WTOptProject getProjectsForDomainIdentifier(long identifier) {
		// Returns only the first project with this domain identifier, or null when there is none.
		return getOptimizeProject(PROJECTS_TABLE_NAME, null,PROJECTS_COLUMN_DOMAINIDENTIFIER + " = ?",
				new String[]{String.valueOf(identifier)});
	}

	/**
	 * Shared reader for both project lookups; null columns selects every column, and the two
	 * column values are read back by name.
	 */
	private WTOptProject getOptimizeProject(String tableName, String[] columns,
											String selection, String[] params) {
		Cursor res = _db.query(tableName, columns, selection, params, null, null, null);
		WTOptProject p = null;
		if (res.moveToNext()) {
			{
				p = new WTOptProject(
						res.getLong(res.getColumnIndex(PROJECTS_COLUMN_DOMAINIDENTIFIER)),
						res.getLong(res.getColumnIndex(PROJECTS_COLUMN_IDENTIFIER))
				);
			}
		}
		res.close();
		return p;
	}

	protected List getTestList(String projectLocation) {
		String[] params = {projectLocation};

		// Unlike the alias and project lookups, this list is not filtered by expiration; with no
		// match it returns an empty list, never null.
		Cursor res = _db.query(TESTS_TABLE_NAME, null,
				TESTS_COLUMN_PROJECTLOCATION + " = ?", params, null, null, null);
		List<WTOptTest> testsList = new ArrayList<WTOptTest>();
		while (res.moveToNext()) {
			{
				testsList.add(new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				)
				);
			}
		}
		res.close();
		return testsList;
	}

	protected void deleteData() {
		// WHERE 1 matches every row, so each table is emptied but kept. The AUTOINCREMENT counters
		// are not reset, so new rows continue from the old highest identifiers.
		_db.execSQL("DELETE FROM " + FACTORS_TABLE_NAME + " WHERE 1");
		_db.execSQL("DELETE FROM " + TESTS_TABLE_NAME + " WHERE 1");
		_db.execSQL("DELETE FROM " + PROJECTS_TABLE_NAME + " WHERE 1");
	}

	protected long getProjectsMaxIdentifier()
	{
		// MAX_ID is the alias that the getColumnIndex call below reads.
		Cursor cur = _db.rawQuery("SELECT MAX("+PROJECTS_COLUMN_IDENTIFIER+")MAX_ID FROM " +PROJECTS_TABLE_NAME,null);
		long maxId = -1;
		if (cur.moveToNext()) {
			maxId = cur.getLong(cur.getColumnIndex("MAX_ID"));
		}
		// Reads the highest identifier given so far, which is the row added most recently by
		// insertProject because of AUTOINCREMENT.
		cur.close();return maxId;
	}

	protected long getTestsMaxIdentifier()
	{
		// Same aggregate as getProjectsMaxIdentifier, applied to the tests table.
		Cursor cur = _db.rawQuery("SELECT MAX("+TESTS_COLUMN_IDENTIFIER+")MAX_ID FROM "+ TESTS_TABLE_NAME,null);
		long maxId = -1;
		if (cur.moveToNext()) {
			maxId = cur.getLong(cur.getColumnIndex("MAX_ID"));
		}
		cur.close();return maxId;
	}

	protected List<WTOptTest> getTestForProjectiIdentifier(long identifier)
	{
		// The current time in whole seconds is passed as text; for example, 5999 ms becomes "5",
		// and only tests expiring after that second are returned.
		String[] params = {String.valueOf(identifier),String.valueOf(System.currentTimeMillis()/1000)};
		List<WTOptTest> testsList = new ArrayList<WTOptTest>();
		Cursor res = _db.query(TESTS_TABLE_NAME, null,
				TESTS_COLUMN_PROJECTIDENTIFIER + " = ? AND "+TESTS_COLUMN_EXPIRATION+" > ?", params, null, null, null );
		while (res.moveToNext()) {
			{
				testsList.add(new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				)
				);
			}
		}
		res.close();
		return testsList;
	}

	/**
	 * Only the domain identifier is stored; the new row's identifier comes from AUTOINCREMENT and
	 * is not returned here.
	 */
	protected void insertProject(long identifier)
	{
		ContentValues values = new ContentValues();
		values.put(PROJECTS_COLUMN_DOMAINIDENTIFIER, identifier);
		_db.insert(PROJECTS_TABLE_NAME, null, values);
	}
	protected List<WTOptFactor> getFactorForTestIdentifier(long testIdentifier) {
		String[] params = {String.valueOf(testIdentifier)};
		List<WTOptFactor> tempList = new ArrayList<WTOptFactor>();
		// Every factor row linked to this test is read, in the order SQLite returns them.
		Cursor cur = _db.query(FACTORS_TABLE_NAME, null,
				FACTORS_COLUMN_TESTIDENTIFIER + " = ?", params, null, null, null);
		WTOptFactor tempWTOptFactor = null;
		while (cur.moveToNext()) {
			String factorIdentifierName = cur.getString(cur.getColumnIndex(FACTORS_COLUMN_FACTORIDENTIFIER));
			String factorType = cur.getString(cur.getColumnIndex(FACTORS_COLUMN_FACTORTYPE));
			byte temp[] = cur.getBlob(cur.getColumnIndex(FACTORS_COLUMN_RAWVALUE));
			// The parameter, not the column, is passed as the test identifier; the query makes the
			// two equal for every row read here.
			Long factorIdentifierFromDb = cur.getLong(cur.getColumnIndex(FACTORS_COLUMN_IDENTIFIER));
			String factorVal = new String(temp);
			// A row of an unknown type adds nothing.
			tempWTOptFactor = null;
			try {
				if (WTOptImageFactor.class.getSimpleName().equals(factorType)) {
					tempWTOptFactor = new WTOptImageFactor(factorVal, factorIdentifierName, testIdentifier,
							factorIdentifierFromDb);
				}
				if (WTOptMultivariateFactor.class.getSimpleName().equals(factorType)) {
					JSONObject tempJson = new JSONObject(factorVal);
					tempWTOptFactor = new WTOptMultivariateFactor(tempJson, factorIdentifierName, testIdentifier,
							factorIdentifierFromDb);
				}
				if (WTOptSwitchingFactor.class.getSimpleName().equals(factorType)) {
					Integer tempInt = Integer.valueOf(factorVal);
					tempWTOptFactor = new WTOptSwitchingFactor(tempInt, factorIdentifierName, testIdentifier,
							factorIdentifierFromDb);
				}
			} catch (Exception exception) {
				WTCoreLog.e("getFactorForTestIdentifier failed: " + exception.getMessage());
				// A row that fails to parse is logged and skipped, so one bad factor does not stop
				// the rest of the list.
				continue;
			}
			if (tempWTOptFactor != null) {
				tempList.add(tempWTOptFactor);
			}
		}
		cur.close();
		return tempList;

	}
	protected WTOptTest getTestForGuid(String guid)
	{
		String[] params = {guid};

		// No expiration filter here; the first row with this guid is returned, or null.
		Cursor res =  _db.query( TESTS_TABLE_NAME, null,
				TESTS_COLUMN_GUID + "= ?", params, null, null, null );

		WTOptTest t = null;

		if (res.moveToNext()) {
			{
				t = new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				)
				;
			}
		}


		res.close();
		return t;
	}

	protected WTOptTest getTestForTestId(long testId)
	{
		String[] params = {String.valueOf(testId)};

		// Matches the testId column, not the row identifier; the first match is returned, or null.
		Cursor res =  _db.query( TESTS_TABLE_NAME, null,
				TESTS_COLUMN_TESTID + "= ?", params, null, null, null );

		WTOptTest test = null;

		if (res.moveToNext()) {
			{
				test = new WTOptTest(
						res.getLong(res.getColumnIndex(TESTS_COLUMN_PROJECTIDENTIFIER)),
						res.getLong(res.getColumnIndex(TESTS_COLUMN_IDENTIFIER)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_GUID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTLOCATION)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_EXPERIMENTID)),
						res.getInt(res.getColumnIndex(TESTS_COLUMN_TESTID)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_TESTALIAS)),
						res.getString(res.getColumnIndex(TESTS_COLUMN_PROJECTTYPEID)),
						res.getDouble(res.getColumnIndex(TESTS_COLUMN_EXPIRATION))
				)
				;
			}
		}


		res.close();
		return test;
	}

	/**
	 * profileTypeId is stored in the projectTypeId column and testName in testAlias; the row
	 * identifier is assigned by AUTOINCREMENT.
	 */
	protected void insertTests (String guid,long tempProjectIdentifier,long testId,long experimentId,String profileTypeId,
								String testName, double expirationDate,String projectLocation)
	{
		ContentValues values = new ContentValues();
		values.put(TESTS_COLUMN_PROJECTIDENTIFIER, tempProjectIdentifier);
		values.put(TESTS_COLUMN_GUID, guid);
		values.put(TESTS_COLUMN_PROJECTLOCATION, projectLocation);
		values.put(TESTS_COLUMN_EXPERIMENTID, experimentId);
		values.put(TESTS_COLUMN_TESTID,testId);
		values.put(TESTS_COLUMN_TESTALIAS, testName);
		values.put(TESTS_COLUMN_PROJECTTYPEID, profileTypeId);
		values.put(TESTS_COLUMN_EXPIRATION,expirationDate);
		_db.insert(TESTS_TABLE_NAME, null, values);
	}
	/**
	 * Matches the row by its identifier and overwrites every other column; if no row has that
	 * identifier, nothing changes.
	 */
	protected void updateTests (String guid,long tempProjectIdentifier,long testId,long experimentId,String profileTypeId,
								String testName, double expirationDate,String projectLocation, long testIdentifier)
	{
		String   strFilter = TESTS_COLUMN_IDENTIFIER + " = ?";
		String[] params = {String.valueOf(testIdentifier)};
		ContentValues values = new ContentValues();
		values.put(TESTS_COLUMN_PROJECTIDENTIFIER, tempProjectIdentifier);
		values.put(TESTS_COLUMN_GUID, guid);
		values.put(TESTS_COLUMN_PROJECTLOCATION, projectLocation);
		values.put(TESTS_COLUMN_EXPERIMENTID, experimentId);
		values.put(TESTS_COLUMN_TESTID,testId);
		values.put(TESTS_COLUMN_TESTALIAS, testName);
		values.put(TESTS_COLUMN_PROJECTTYPEID, profileTypeId);
		values.put(TESTS_COLUMN_EXPIRATION,expirationDate);
		_db.update(TESTS_TABLE_NAME, values, strFilter, params);
	}
	//</editor-fold>

	//<editor-fold desc="Singleton Pattern">
	private static  class SingletonHolder {
		/**
		 * Built with the context set through setDBContext; the constructor then opens the database
		 * file at once.
		 */
		private static final WTOptDatabase INSTANCE = new WTOptDatabase(_context);
	}
	//</editor-fold>
}
