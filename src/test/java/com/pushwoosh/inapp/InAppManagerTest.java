/*
 * Drives InAppManager against a PushStandIn server that records each push call with its JSON body,
 * then checks what was sent and what reached the callbacks. A fresh server and manager are made
 * before each test and the server is stopped after it, so recorded calls belong to a single test.
 * Requests complete in the background, so checks wait with eventually before reading the record.
 * The tests cover user id changes, user merges, and posted events that may open a rich media page
 * in WebActivity.
 */
package com.pushwoosh.inapp;

import static com.pushwoosh.PushStandIn.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pushwoosh.PushStandIn;
import com.pushwoosh.SdkCore;
import com.pushwoosh.exception.MergeUserException;
import com.pushwoosh.exception.PostEventException;
import com.pushwoosh.function.Result;
import com.pushwoosh.preferences.PreferenceManager;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
    private PushStandIn standIn;
    private InAppManager inApp;

    @Before
    public void pointAtTheStandIn() throws Exception {
        standIn = new PushStandIn();
        inApp = new InAppManager();
    }

    @After
    public void stopTheStandIn() {
        standIn.server.stop();
    }

    @Test
    public void setUserIdSendsOnlyAChangedIdAndKeepsIt() throws Exception {
        // The repeated identical call should send nothing, and the stored user id is read straight
        // from the registration preferences.
        inApp.setUserId("alice");
        inApp.setUserId("alice");
        assertEquals("alice", PreferenceManager.getRegistrationPrefs().userId().get());

        inApp.setUserId("bob");
        // Requests go out one after another, so a repeated alice would stand before bob.
        eventually(() -> userIds().contains("bob"));
        // Exactly two requests, in this order: alice once, then bob.
        assertEquals(List.of("alice", "bob"), userIds());
    }

    /**
     * Collects the userId of each recorded setUserId request in the order the server received
     * them; optString gives an empty string for a request that lacks the field.
     */
    private List<String> userIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject call : standIn.calls("setUserId")) {
            ids.add(call.optString("userId"));
        }
        return ids;
    }

    @Test
    public void mergeUsersAnswersTheCallbackWithSuccessOrAMergeUserException() throws Exception {
        List<Result<Void, MergeUserException>> answers = new ArrayList<>();
        inApp.setUserId("carol");
        // Both merges report to one list, so a size of 2 means both were answered; the asserts
        // take index 0 as the first merge's answer and index 1 as the failing one.
        inApp.mergeUsers("carol", "dave", true, answers::add);
        inApp.mergeUsers("nobody", "dave", false, answers::add);

        eventually(() -> answers.size() == 2);
        assertTrue(answers.get(0).isSuccess());
        assertEquals("Unknown user nobody", answers.get(1).getException().getMessage());
        // The recorded mergeUser body carries the target id as newUserId and the merge flag as it
        // was passed.
        JSONObject merge = standIn.calls("mergeUser").get(0);
        assertEquals("dave", merge.getString("newUserId"));
        assertTrue(merge.getBoolean("merge"));
    }

    @Test
    public void postEventSendsTheEventAndOpensTheRichMediaItNames() throws Exception {
        List<Result<Void, PostEventException>> answers = new ArrayList<>();
        inApp.postEvent("purchase", new TagsBundle.Builder().putString("sku", "42").build(), answers::add);
        eventually(() -> answers.size() == 1);
        assertTrue(answers.get(0).isSuccess());

        JSONObject event = standIn.calls("postEvent").get(0);
        assertEquals("purchase", event.getString("event"));
        // The event body carries the device hwid from SdkCore's hwid manager and the tags as a
        // nested attributes object.
        assertEquals(SdkCore.getInstance().getHwidManager().getHwid(), event.getString("hwid"));
        assertEquals("42", event.getJSONObject("attributes").getString("sku"));
        // The callback is answered first, then the rich media opens.
        eventually(() -> started().peekNextStartedActivity() != null);
        Intent opened = started().getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(standIn.server.baseUrl() + "richmedia/sale.zip", opened.getStringExtra("url"));

        // A browse event with null attributes must still succeed, and the short sleep gives any
        // activity start time to land before checking that none was made.
        inApp.postEvent("browse", null, answers::add);
        eventually(() -> answers.size() == 2);
        assertTrue(answers.get(1).isSuccess());
        Thread.sleep(100);
        assertEquals(null, started().getNextStartedActivity());
    }

    /**
     * The Robolectric shadow of the application records started activities; getNextStartedActivity
     * removes the one it returns, while peekNextStartedActivity leaves it in place.
     */
    private static ShadowApplication started() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }
}
