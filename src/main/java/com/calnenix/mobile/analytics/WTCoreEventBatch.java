package com.calnenix.mobile.analytics;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a collection of key-value pairs that can be converted to a specific byte array representation based on the DCS API version.
 */
class WTCoreEventBatch
{
    /**
     * Keyed by event id. The TreeMap keeps events in ascending id order, and get(), extractBatch()
     * and the V2 events array all follow that order. Adding an id that is already present replaces
     * that event.
     */
    private final SortedMap<Long, WTCoreKeyValuePairs> _events = new TreeMap<Long, WTCoreKeyValuePairs>();

    protected WTCoreEventBatch()
    {
    }

    protected void addEvent(long eventId, WTCoreKeyValuePairs event)
    {
        _events.put(eventId, event);
    }

    protected int size()
    {
        return _events.size();
    }

    /**
     * Adds the key value pairs in the set to batch.
     */
    protected void addAdditionalData(Map<String, String> additionalData)
    {
        for (Map.Entry<Long, WTCoreKeyValuePairs> eventEntry : _events.entrySet())
        {
            WTCoreKeyValuePairs event = eventEntry.getValue();

            // This changes the stored events themselves, not copies. Because WTCoreKeyValuePairs
            // is a Map, keys already in an event take the additional value.
            event.putAll(additionalData);
        }
    }

    /**
     * @return The subset of KeyValuePairs at index
     */
    protected WTCoreKeyValuePairs get(int index)
    {
        // index is a position in ascending id order, not an event id. Each call copies all values,
        // and an index outside 0..size()-1 throws IndexOutOfBoundsException.
        return new LinkedList<WTCoreKeyValuePairs>(_events.values()).get(index);
    }

    /**
     * @return The list of Event IDs this batch represents
     */
    protected SortedSet<Long> getEventIds()
    {
        // A copy, so callers may modify _events while iterating it.
        return new TreeSet<Long>(_events.keySet());
    }

    /**
     * @return A batch made up of at most "limit" events from this batch, starting from the smallest EventId
     */
    protected WTCoreEventBatch extractBatch(int limit)
    {
        WTCoreEventBatch batch;

        // A limit of zero or less leaves numEvents at zero or below, so an empty batch is
        // returned.
        int numEvents = Math.min(limit, _events.size());

        batch = new WTCoreEventBatch();

        if (numEvents > 0)
        {
            SortedSet<Long> allIds = getEventIds();
            // The first numEvents ids are taken, whatever gaps lie between them. With ids 5, 6 and
            // 9 and a limit of 3, all three move.
            SortedSet<Long> batchIds = allIds.headSet(new ArrayList<Long>(allIds).get(numEvents - 1) + 1);

            // Move each event from this batch into the new one
            for (long eventId : batchIds)
            {
                batch.addEvent(eventId, _events.get(eventId));

                // Removal during the loop works because the loop walks a copied id set, not
                // _events itself.
                _events.remove(eventId);
            }
        }

        return batch;
    }

    /**
     * Used for API Version 1.
     */
    protected byte[] getPayloadV1()
    {
        // A v1 payload holds exactly one event. More than one throws, and none gives an empty
        // array.
        if (_events.size() > 1)
        {
            throw new RuntimeException("Only a single event can be represented in the DC API v1 payload");
        }
        else if (_events.size() == 0)
        {
            return new byte[0];
        }

        WTCoreKeyValuePairs data = _events.get(_events.firstKey());

        // A null stored event yields null rather than an empty array.
        return (data != null) ? data.asQueryString().getBytes(Charset.forName("UTF-8")) : null;
    }

    /**
     * Used for API Version 2.
     */
    protected byte[] getPayloadV2()
    {
        // First, refactor the request to use the new DCS API to reduce payload size.
        WTCoreKeyValuePairs staticParams = getStaticParams();
        // Static keys are found before trimming. Trimming works on clones, so _events keeps every
        // key.
        List<WTCoreKeyValuePairs> events = getTrimmedEvents(staticParams);

        JSONObject kvPairs = new JSONObject();

        try
        {
            JSONObject staticObj = new JSONObject();

            for (Map.Entry<String, String> staticParamsEntrySet : staticParams.entrySet())
            {
                staticObj.put(staticParamsEntrySet.getKey(), staticParamsEntrySet.getValue());
            }

            // Example: events {a=1, b=2} and {a=1, b=3} become
            // {"static":{"a":"1"},"events":[{"b":"2"},{"b":"3"}]}.
            kvPairs.put("static", staticObj);

            JSONArray eventsArr = new JSONArray();

            for (Map<String, String> event : events)
            {
                JSONObject eventObj = kvpToJson(event);

                eventsArr.put(eventObj);
            }

            kvPairs.put("events", eventsArr);
        }
        catch (Exception ex)
        {
            // On failure, the partly filled object is still serialized and returned.
            WTCoreLog.e("Unable to convert events to JSON", ex);
        }

        return kvPairs.toString().getBytes(Charset.forName("UTF-8"));
    }

    private static JSONObject kvpToJson(Map<String, String> params)
    {
        JSONObject result = new JSONObject();

        try
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        catch (Exception ex)
        {
            // On failure, the entries added so far are kept.
            WTCoreLog.e("Unable to convert events to JSON", ex);
        }

        return result;
    }

    /**
     * Finds static params across all the events in the batch and returns them as a single set of parameters.
     *
     * @return The set of static parameters.
     */
    protected WTCoreKeyValuePairs getStaticParams()
    {
        Map<String, Set<String>> paramValues = new HashMap<String, Set<String>>();
        Map<String, Integer> paramCounts = new HashMap<String, Integer>();
        WTCoreKeyValuePairs staticParams = new WTCoreKeyValuePairs();

        // Group event value by event key.
        // Also, keep track of the number of occurrences of that key across the events.
        for (Map.Entry<Long, WTCoreKeyValuePairs> eventEntry : _events.entrySet())
        {
            WTCoreKeyValuePairs event = eventEntry.getValue();

            for (Map.Entry<String, String> entry : event.entrySet())
            {
                final String key = entry.getKey();
                final String value = entry.getValue();

                if (paramValues.containsKey(key))
                {
                    paramValues.get(key).add(value);

                    // Each event holds a key at most once, so this count equals the number of
                    // events that contain the key.
                    paramCounts.put(key, paramCounts.get(key) + 1);
                }
                else
                {
                    // Double-brace initialization creates an anonymous HashSet subclass seeded
                    // with the first value.
                    paramValues.put(key, new HashSet<String>()
                    {
                        {
                            add(value);
                        }
                    });

                    paramCounts.put(key, 1);
                }
            }
        }


        for (Map.Entry<String, Set<String>> paramValueEntrySet : paramValues.entrySet())
        {
            final Set<String> paramValue = paramValues.get(paramValueEntrySet.getKey());
            final String key = paramValueEntrySet.getKey();

            // If every event has this key and its values are all the same, the parameter is static.
            if (paramValue.size() == 1 && paramCounts.get(key) == _events.size())
            {
                // The set has exactly one element, so index 0 is the shared value.
                staticParams.put(key, (String)paramValue.toArray()[0]);
            }
        }

        return staticParams;
    }

    /**
     * Removes the static keys generated by getStaticParams().
     *
     * @param forParams
     * The static keys to use for this session.
     *
     * @return The list of events associated with this batch minus the <see cref="forParams"/> keys.
     */
    protected List<WTCoreKeyValuePairs> getTrimmedEvents(WTCoreKeyValuePairs forParams)
    {
        List<WTCoreKeyValuePairs> trimmedEvents = new ArrayList<WTCoreKeyValuePairs>();

        for (Map.Entry<Long, WTCoreKeyValuePairs> event : _events.entrySet())
        {
            // Cloned so that removing static keys leaves the stored event untouched.
            WTCoreKeyValuePairs deepCopy = (WTCoreKeyValuePairs)event.getValue().clone();

            for (Map.Entry<String, String> staticParamEntrySet : forParams.entrySet())
            {
                deepCopy.remove(staticParamEntrySet.getKey());
            }

            trimmedEvents.add(deepCopy);
        }

        return trimmedEvents;
    }
}
