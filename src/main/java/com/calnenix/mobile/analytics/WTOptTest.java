package com.calnenix.mobile.analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Optimize test of a project location with its factors.
 * <p>
 * A poll reply holds the test in its body: {"body": {"guid", "testId", "experimentId",
 * "projectTypeId", "testAlias", "expiration" (Unix seconds), "factors": [{"identifier", "type"
 * ("image", "multivariate" or "switching"), "value"}]}}.
 */
public class WTOptTest {
    protected WTOptProject _project;
    protected long _projectIdentifier;
    protected long _identifier;
    protected String _guid;
    protected String _projectLocation;
    protected long _experimentId;
    protected long _testId;
    protected String _testAlias;
    protected String _projectTypeId;
    /**
     * Unix seconds, as in the reply.
     */
    protected double _expiration;
    protected List<WTOptFactor> _factors = new ArrayList<WTOptFactor>();

    /**
     * experimentId and testId arrive as int and are widened to long.
     */
    protected WTOptTest(long projectIdentifier, long identifier, String guid, String projectLocation, int experimentId,
                        int testId, String testAlias, String projectTypeId, double expiration) {
        _projectIdentifier = projectIdentifier;
        _identifier = identifier;
        _guid = guid;
        _projectLocation = projectLocation;
        _experimentId = experimentId;
        _testId = testId;
        _testAlias = testAlias;
        _projectTypeId = projectTypeId;
        _expiration = expiration;
    }

    /**
     * @return The test in the reply, or null when the reply has no body with a guid or a part of it
     * does not parse.
     */
    protected static WTOptTest testWithDictionary(JSONObject reply, String projectLocation) {
        try {
            JSONObject body = reply.optJSONObject("body");
            if (body == null || !body.has("guid")) {
                WTCoreLog.e("testWithDictionary, reply has no test");
                return null;
            }
            // Both identifiers stay 0 until saveToDatabase. Missing optional fields become 0 or
            // "", and a missing expiration of 0 makes the test already expired.
            WTOptTest test = new WTOptTest(0, 0, body.getString("guid"), projectLocation,
                    body.optInt("experimentId"), body.optInt("testId"), body.optString("testAlias"),
                    body.optString("projectTypeId"), body.optDouble("expiration", 0));
            JSONArray factors = body.optJSONArray("factors");
            // A reply without a factors array gives a test with no factors, which counts as ready.
            for (int i = 0; factors != null && i < factors.length(); i++) {
                JSONObject factor = factors.getJSONObject(i);
                String identifier = factor.getString("identifier");
                String type = factor.getString("type");
                if (type.equals("image")) {
                    test._factors.add(new WTOptImageFactor(factor.getString("value"), identifier));
                } else if (type.equals("multivariate")) {
                    test._factors.add(new WTOptMultivariateFactor(factor.getJSONObject("value"), identifier));
                } else if (type.equals("switching")) {
                    test._factors.add(new WTOptSwitchingFactor(factor.getString("value"), identifier));
                } else {
                    WTCoreLog.e("testWithDictionary, unknown factor type " + type);
                    // One unknown factor type rejects the whole test, not just that factor.
                    return null;
                }
            }
            for (WTOptFactor factor : test._factors) {
                // The back-link is set only after every factor has parsed.
                factor._test = test;
            }
            return test;
        } catch (Exception e) {
            WTCoreLog.e("testWithDictionary exception:" + e.getMessage());
            return null;
        }
    }

    protected boolean isExpired() {
        // Milliseconds are truncated to whole seconds, and a test expiring exactly now counts as
        // expired; for example expiration 1000 at 1000999 ms is expired.
        return _expiration <= System.currentTimeMillis() / 1000;
    }

    protected boolean isReady() {
        for (WTOptFactor factor : _factors) {
            if (!factor.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the factors with those stored for this test.
     */
    protected void linkFactorsWithDatabase(WTOptDatabase db) {
        // The list is replaced, so factors parsed from a reply are dropped. The lookup uses
        // _identifier, so that must already be set.
        _factors = db.getFactorForTestIdentifier(_identifier);
        for (WTOptFactor factor : _factors) {
            factor._test = this;
        }
    }

    /**
     * Updates the stored test with the same guid, or inserts it, then saves its factors under its
     * identifier.
     */
    protected void saveToDatabase(WTOptDatabase db) {
        WTOptTest stored = db.getTestForGuid(_guid);
        if (stored != null) {
            // Keeping the stored identifier keeps the saved factors linked to the same row.
            _identifier = stored._identifier;
            db.updateTests(_guid, _projectIdentifier, _testId, _experimentId, _projectTypeId, _testAlias, _expiration,
                    _projectLocation, _identifier);
        } else {
            db.insertTests(_guid, _projectIdentifier, _testId, _experimentId, _projectTypeId, _testAlias, _expiration,
                    _projectLocation);
            // The largest identifier is taken as the new row's, which holds only when no other
            // test is inserted between the two calls.
            _identifier = db.getTestsMaxIdentifier();
        }
        for (WTOptFactor factor : _factors) {
            // Each factor is saved only after the test's identifier is settled.
            factor._testIdentifier = _identifier;
            factor.saveToDatabase(db);
        }
    }
}
