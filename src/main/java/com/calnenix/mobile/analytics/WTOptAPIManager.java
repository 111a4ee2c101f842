package com.calnenix.mobile.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * WTOptAPIManager is responsible for polling the server for experiments and
 * managing the instances of tasks.
 *
 */
class WTOptAPIManager {
    /**
     * Locations whose poll task is queued and not yet completed. Access goes through the
     * synchronized operateLocation.
     */
    private List<String>    _projectLocationList;
    private Timer           _optimizePollerTimer;
    private boolean         _pollerIsRunning;
    private WTConfig        _config;

    /**
     * Class initializer, instantiates a new WTOptimize task manager and
     * initializes project locations key.
     *
     * @param config Calnenix configuration data
     */
    protected WTOptAPIManager(WTConfig config) {
        _config = config;
        // A new interval or location list only takes effect on a new Timer, so a running poller is
        // restarted here. A stopped poller stays stopped.
        _config.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object object) {
                WTCoreConfigSetting configSetting = (WTCoreConfigSetting)object;
                if (configSetting == WTCoreConfigSetting.OPTIMIZE_POLL_INTERVAL_MILLISECONDS ||
                        configSetting == WTCoreConfigSetting.OPTIMIZE_PROJECT_LOCATIONS) {
                    if (_pollerIsRunning) {
                        pausePolling();
                        resumePolling();
                    }
                }
            }
        });
        _projectLocationList = new ArrayList<>();
    }

    /**
     * Cancels poller timers and flags poller as not running.
     */
    private void pausePolling() {
        // A cancelled Timer can't schedule again, so resumePolling always builds a new one. This
        // assumes a live timer, which the _pollerIsRunning checks ensure.
        _optimizePollerTimer.cancel();
        _optimizePollerTimer.purge();
        _optimizePollerTimer = null;
        _pollerIsRunning = false;
    }

    /**
     * Starts a new poller thread and flags poller as running.
     */
    private void resumePolling() {
        _optimizePollerTimer = new Timer();

        // The first poll runs at once, then repeats with a fixed delay. The interval string must
        // parse as a positive long: "60000" polls once a minute. A non-numeric value throws
        // NumberFormatException and zero or less throws IllegalArgumentException, in both cases
        // before the running flag is set.
        try {
            _optimizePollerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollServer();
                }
            }, 0, Long.valueOf((String)_config.getOptimizeValueForKey("wt_opt_poll_interval_millis")));
        } catch (RuntimeException e) {
            // The Timer's thread has started, so it is stopped before the error goes on.
            _optimizePollerTimer.cancel();
            throw e;
        }

        _pollerIsRunning = true;
    }

    /**
     * Pause polling if not already paused.
     */
    protected void pause() {
        if (_pollerIsRunning) {
            pausePolling();
        }
    }

    /**
     * Resume polling if not already polling.
     */
    protected void resume() {
        if (!_pollerIsRunning) {
            resumePolling();
        }
    }

    /**
     * Polls Calnenix service for experiments for each location in experiment locations list.
     */
    private void pollServer() {
        // This blocks the timer thread until the collector's queue runs the lookup. It gives null
        // when the collector is suspended, which skips this poll.
        String accountGUID = WTDataCollector.getInstance().getConfigValue("wt_opt_account_guid");

        // Check that account id, if it is not filled we don't do any optimize activities.
        if(accountGUID == null || accountGUID.length() == 0){
            return;
        }
        if(_pollerIsRunning) {
            String listOfProjectLocations = (String)_config.getOptimizeValueForKey("wt_opt_project_locations");
            // This splits on commas and whitespace, so "a, b  c" gives a, b and c. A leading
            // separator produces an empty first entry, which operateLocation rejects.
            String[] projectLocations = listOfProjectLocations.split("[,\\s]+");

            for ( String location : projectLocations) {
                // Marks the location as in flight so a later tick doesn't queue a second poll for
                // it. The completion callback clears the mark.
                if (operateLocation(location, true)) {
                    WTOptTaskPollServer task = new WTOptTaskPollServer(WTOptimizeManager.sharedManager());

                    task._projectLocation = location;

                    task._taskCompletionBlock = new WTOptTaskPollServer.ICompletionCallback() {
                        @Override
                        public void completeBlock(WTOptTaskPollServer task, WTOptProject project, String updatedLocation) {
                            operateLocation(task._projectLocation, false);
                        }
                    };
                    //queue the poll task.
                    WTOptimizeManager.sharedManager().getCollector().addTaskAsync(task);
                }
            }
        }
    }

    /**
     * Thread safe adding or removing of locations.
     *
     * @param location entry in experiment locations list
     * @param addOperation true to add/sync, false to remove/purge
     * @return true if location was added to list and can be acted upon, false otherwise
     */
    private synchronized boolean operateLocation(String location, boolean addOperation) {
        // Synchronized so adds from the timer thread and removes from completion callbacks don't
        // interleave on the list.
        if ((addOperation) && (!WTCoreUtils.isEmpty(location)) && (!_projectLocationList.contains(location))) {
            _projectLocationList.add(location);
            return true;
        }
        else {
            // An add rejected because the location is already listed keeps its mark.
            if (!addOperation) {
                _projectLocationList.remove(location);
            }
            return false;
        }
    }

    /**
     * Gets optimize poller timer.
     *
     * @return The optimize poller timer.
     */
    protected Timer getOptimizePollerTimer() {
        return _optimizePollerTimer;
    }
}
