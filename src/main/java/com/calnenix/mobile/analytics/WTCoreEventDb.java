package com.calnenix.mobile.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages the on-disk storage of events.
 * <p/>
 * The key-value pairs are stored in the following way:
 * {[EventId], [Name], [Value]}
 * <p/>
 * Each event id corresponds to an event, and each entry pertaining to this event uses the same EventId.
 * All event key-value pairs inserted via <see cref="insertEvent()"/> are assigned an EventId provided by the client.
 * Entries are removed based on the requested EventId(s).
 */
class WTCoreEventDb extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Calnenix.db";

    private static final String PARAM_TABLE_NAME = "Param";
    private static final String PARAM_TABLE_EVENTID_COL_NAME = "EventId";
    private static final String PARAM_TABLE_NAME_COL_NAME = "Name";
    private static final String PARAM_TABLE_VALUE_COL_NAME = "Value";
    private static final String PARAM_TABLE_EVENT_ID_INDEX_NAME = "EventIdIndex";

    private static final String MIN_COL_NAME = "minValue";
    private static final String MAX_COL_NAME = "maxValue";

    /**
     * There is no primary key or uniqueness rule: one row per key-value pair, and an event is
     * every row sharing an EventId. Inserting the same id twice merges both sets of rows into one
     * event when it is read back.
     */
    private static final String PARAM_TABLE_CREATE = String.format("CREATE TABLE IF NOT EXISTS %s (%s BIGINT,%s VARCHAR,%s VARCHAR);", PARAM_TABLE_NAME, PARAM_TABLE_EVENTID_COL_NAME, PARAM_TABLE_NAME_COL_NAME, PARAM_TABLE_VALUE_COL_NAME);
    /**
     * This index serves the EventId BETWEEN lookups and deletes.
     */
    private static final String PARAM_TABLE_CREATE_EVENT_ID_INDEX = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s);", PARAM_TABLE_EVENT_ID_INDEX_NAME, PARAM_TABLE_NAME, PARAM_TABLE_EVENTID_COL_NAME);

    /**
     * An aggregate query returns exactly one row even for an empty table, with both columns NULL.
     */
    private static final String EVENT_ID_RANGE_QUERY = String.format("SELECT MIN(%s) AS %s, MAX(%s) AS %s FROM %s;", PARAM_TABLE_EVENTID_COL_NAME, MIN_COL_NAME, PARAM_TABLE_EVENTID_COL_NAME, MAX_COL_NAME, PARAM_TABLE_NAME);

    private SQLiteDatabase _db;

    protected WTCoreEventDb(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening the writable database here runs onCreate on first use, so the table and index
        // exist before any method below runs.
        _db = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase database)
    {
        database.execSQL(PARAM_TABLE_CREATE);
        database.execSQL(PARAM_TABLE_CREATE_EVENT_ID_INDEX);
    }

    /**
     * Only schema version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion)
    {
    }

    /**
     * Inserts an event into the database.
     *
     * @param event
     * An event containing the raw key-value pairs of a single event.
     * @param eventId
     * The secondary key for the <see cref="event"/>.
     *
     * @return <c>true</c> if insertion succeed
     *
     * @throws IllegalStateException
     * Thrown if an error occurs while attempting to insert the event in this instance's database.
     */
    protected boolean insertEvent(WTCoreKeyValuePairs event, long eventId) throws IllegalStateException
    {
        ContentValues values = new ContentValues();

        // By default Android doesn't throw exceptions when inserting values,
        // so a failed insert is turned into an exception here.
        _db.beginTransaction();

        // A single ContentValues is reused. All three columns are set on every pass, so no value
        // carries over from the previous row.
        for (Map.Entry<String, String> entry : event.entrySet())
        {
            values.put(PARAM_TABLE_EVENTID_COL_NAME, eventId);
            values.put(PARAM_TABLE_NAME_COL_NAME, entry.getKey());
            values.put(PARAM_TABLE_VALUE_COL_NAME, entry.getValue());

            // insert returns -1 on failure instead of throwing.
            long newColId = _db.insert(PARAM_TABLE_NAME, null, values);

            if (newColId == -1)
            {
                // Ending without success rolls back the rows already inserted and frees the
                // connection.
                _db.endTransaction();
                throw new IllegalStateException("Unable to insert parameter into database.");
            }
        }

        // Marking success before endTransaction commits every row of the event together. Without
        // it, endTransaction rolls back.
        _db.setTransactionSuccessful();
        _db.endTransaction();

        // Failures throw, so a returned value is always true.
        return true;
    }

    /**
     * Retrieves a single event from the database.
     *
     * @param eventId
     * The identifier associated with an event batch.
     *
     * @return The constructed event if one was found, returns an empty batch otherwise
     */
    protected WTCoreEventBatch getEvent(long eventId)
    {
        return getEvents(eventId, eventId);
    }

    /**
     * Retrieves events from the database.
     *
     * @param startEventId
     * The smallest event id to consider retrieving an event.
     * @param endEventId
     * The largest event id to consider retrieving an event.
     *
     * @return
     * The constructed event batch.
     */
    protected WTCoreEventBatch getEvents(long startEventId, long endEventId)
    {
        String[] selectionArgs;
        String selection;

        WTCoreEventBatch eventBatch = new WTCoreEventBatch();

        // BETWEEN is inclusive at both ends. getEvent(5) reads exactly id 5, and getEvents(5, 7)
        // reads ids 5, 6 and 7.
        selection = String.format("%s BETWEEN ? AND ?", PARAM_TABLE_EVENTID_COL_NAME);
        selectionArgs = new String[] { String.valueOf(startEventId), String.valueOf(endEventId) };

        long currentEventId = 0;
        WTCoreKeyValuePairs keyValuePairs = null;
        int keyColIndex;
        int eventColIndex;
        int paramValueColIndex;

        Cursor cursor = null;
        try
        {
            // Sorting by EventId keeps each event's rows contiguous, which the grouping loop below
            // relies on.
            cursor = _db.query(PARAM_TABLE_NAME, null, selection, selectionArgs, null, null, PARAM_TABLE_EVENTID_COL_NAME, null);

            keyColIndex = cursor.getColumnIndex(PARAM_TABLE_NAME_COL_NAME);
            paramValueColIndex = cursor.getColumnIndex(PARAM_TABLE_VALUE_COL_NAME);
            eventColIndex = cursor.getColumnIndex(PARAM_TABLE_EVENTID_COL_NAME);

            while (cursor.moveToNext())
            {
                // A change of id means the previous event is complete, so it is added to the batch
                // before a new one starts.
                if (currentEventId != cursor.getLong(eventColIndex))
                {
                    if (keyValuePairs != null)
                    {
                        eventBatch.addEvent(currentEventId, keyValuePairs);
                    }

                    currentEventId = cursor.getLong(eventColIndex);
                    keyValuePairs = new WTCoreKeyValuePairs();
                }

                if (keyValuePairs != null)
                {
                    final String key = cursor.getString(keyColIndex);
                    final String value = cursor.getString(paramValueColIndex);

                    keyValuePairs.put(key, value);
                }
            }

            // The last event has no following id change, so it is added here.
            if (keyValuePairs != null)
            {
                eventBatch.addEvent(currentEventId, keyValuePairs);
            }
        }
        finally
        {
            // The cursor is closed even when reading throws.
            if (cursor != null)
                cursor.close();
        }

        return eventBatch;
    }

    /**
     * Removes a single event from the database.
     *
     * @param eventId
     * The secondary key which corresponds to one or more pairs.
     *
     */
    protected void removeEvent(long eventId)
    {
        // The result of removeEvents is not passed on.
        removeEvents(eventId, eventId);
    }

    /**
     * Removes a batch of events from the database.
     *
     * @param startEventId
     * The smallest event id to consider deleting an event.
     * @param endEventId
     * The largest event id to consider deleting an event.
     *
     * @return <c>true</c> if events were removed, <c>false</c> otherwise
     */
    protected boolean removeEvents(long startEventId, long endEventId)
    {
        String[] selectionArgs;
        String selection;

        selection = String.format("%s BETWEEN ? AND ?", PARAM_TABLE_EVENTID_COL_NAME);
        selectionArgs = new String[] {String.valueOf(startEventId), String.valueOf(endEventId)};

        // The number of rows affected is returned.
        return _db.delete(PARAM_TABLE_NAME, selection, selectionArgs) > 0;
    }


    /**
     * Removes all events from the database.
     */
    protected void reset()
    {
        // A where clause of "1" matches every row.
        _db.delete(PARAM_TABLE_NAME, "1", null);
    }

    /**
     * Gets the minimum and maximum Event ID existing in the database.
     *
     * @return Returns max and min or null if database is empty
     */
    protected List<Long> getEventIdRange()
    {
        Cursor cursor = null;
        List<Long> result = null;

        try
        {
            cursor = _db.rawQuery(EVENT_ID_RANGE_QUERY, null);
            final int minColumn = cursor.getColumnIndex(MIN_COL_NAME);
            final int maxColumn = cursor.getColumnIndex(MAX_COL_NAME);
            // The aggregate always yields one row. getString is checked because getLong would turn
            // NULL into 0; a NULL minimum means the table is empty, and null is returned.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                // If at least one row exists, then there should be a value for the min and max EventId
                if (cursor.getString(minColumn) != null)
                {
                    result = new LinkedList<Long>();
                    // Index 0 holds the minimum EventId and index 1 the maximum.
                    result.add(cursor.getLong(minColumn));
                    result.add(cursor.getLong(maxColumn));
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }
}
