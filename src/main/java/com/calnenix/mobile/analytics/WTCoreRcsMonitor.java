package com.calnenix.mobile.analytics;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls the remote config service at the RCS poll interval once its metadata is set, and applies
 * every value it answers with to the collector's config.
 */
class WTCoreRcsMonitor {
    private final WTDataCollector _wtdc;
    private final WTCoreSendHealthStatus _sendHealth;
    /**
     * A single thread runs the polls, so they never overlap.
     */
    private final ScheduledExecutorService _pollQueue = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> _scheduledPoll;
    private String _componentDetail;
    private String _resourceUrl;

    protected WTCoreRcsMonitor(WTDataCollector wtdc, WTCoreSendHealthStatus sendHealth) {
        _wtdc = wtdc;
        _sendHealth = sendHealth;
    }

    /**
     * Sets what to fetch and starts polling at once.
     *
     * @param componentDetail the query appended to the resource
     * @param resourceUrl the resource, resolved against the RCS URL
     */
    protected synchronized void setMetadata(String componentDetail, String resourceUrl) {
        _componentDetail = componentDetail;
        _resourceUrl = resourceUrl;
        if (_scheduledPoll != null) {
            // cancel(false) lets a running poll finish rather than interrupting it.
            _scheduledPoll.cancel(false);
        }
        // The first poll runs at once, and the interval is read only here, so a changed interval
        // takes effect at the next setMetadata. An interval of 0 makes scheduleAtFixedRate throw.
        _scheduledPoll = _pollQueue.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 0, (Integer) WTCoreConfigSetting.RCS_POLL_INTERVAL_MILLIS.getParsedValue(), TimeUnit.MILLISECONDS);
    }

    private void poll() {
        try {
            // Checked on every run, so turning RCS off skips polls without cancelling the
            // schedule.
            if (!(Boolean) WTCoreConfigSetting.RCS_ENABLED.getParsedValue() || !_sendHealth.isOk()) {
                WTCoreLog.i("Skipping remote config poll: disabled or no healthy connection");
                return;
            }
            WTConfig config = _wtdc.getConfig();
            URL url = config.getRcsUrl(_resourceUrl, _componentDetail);
            // A URL that can't be built counts as a failed poll.
            WTCoreHttpClient.Response response = url == null ? null : _wtdc.getHttpClient().get(url);
            if (response == null || response.getResponseCode() != 200) {
                WTCoreLog.e("Remote config poll failed: " + (response == null ? "no response" : response.getResponseCode()));
                return;
            }
            WTCoreRcsConfig rcsConfig = new WTCoreRcsConfig(response.getBody());
            for (Map.Entry<String, String> setting : rcsConfig.getConfigSettings().entrySet()) {
                // Every setting in the reply is applied, one at a time.
                config.setConfig(setting.getKey(), setting.getValue(), false);
            }
            WTCoreLog.d("Applied remote config version " + rcsConfig.getVersion());
        } catch (Exception e) {
            // Catching everything keeps the schedule alive, since an exception escaping a
            // fixed-rate task stops all later runs.
            WTCoreLog.e("Remote config poll failed", e);
        }
    }
}
