package com.pushwoosh;

import static org.junit.Assert.fail;

import com.pushwoosh.preferences.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.StandInServer;

/**
 * Starts the push service stand-in on a loopback port and points the push SDK at it.
 */
public class PushStandIn {
    public final StandInServer server;

    public PushStandIn() throws Exception {
        // With port 0 the server picks the port, so tests read it back through baseUrl().
        server = new StandInServer(0, new File("stubs/data"));
        server.start();
        PreferenceManager.getRequestPrefs().baseUrl().set(server.baseUrl() + "push/");
    }

    /** The requests of every call of the method, in order. */
    public List<JSONObject> calls(String method) {
        List<JSONObject> requests = new ArrayList<>();
        for (Map.Entry<String, JSONObject> call : server.getPushCalls()) {
            if (call.getKey().equals(method)) {
                requests.add(call.getValue());
            }
        }
        return requests;
    }

    /** Waits up to ten seconds for the condition. */
    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        // 200 checks, 50 ms apart, make the ten seconds. The loop ends early once the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            fail("Condition not met in time");
        }
    }
}
