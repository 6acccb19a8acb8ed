/*
 * Schedules repeated data requests for stat records. It can poll one selected stat for energy or
 * general readings, or poll every stat in the adapter list, and it spaces the requests out in
 * time. Each start method first stops all three loops and clears the selected stat, then runs its
 * poll once right away. Every poll then reposts itself on its own main-looper Handler until the
 * matching stop call removes it. In demo mode the simulator makes up readings instead of the
 * client sending requests.
 */
package com.lanvovio.symphony.classes.IO;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.WFIConstants;

import java.util.ArrayList;
import java.util.List;

public class WFIPollManager {

    /**
     * Created eagerly when the class loads, so the constructor's lookups of the application
     * context, the client and the adapter happen at that moment.
     */
    private static WFIPollManager ourInstance = new WFIPollManager();

    public static WFIPollManager getInstance() {
        return ourInstance;
    }

    public int requestType = 0;
    public int messageID = 0;

    /**
     * Only the first temperature tick that reaches the client uses this. It clears the flag and
     * schedules one pollAll, and pollAll clears it too, so nothing here triggers that full refresh
     * a second time.
     */
    boolean firstRun = true;

    Handler mEnergyHandler = new Handler(Looper.getMainLooper());
    Runnable mEnergyPoll = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every ENERGY_POLL_MILLIS even when stat is null and nothing is sent,
            // so the loop keeps ticking until stopEnergyPolling removes it.
            if (WFIDemoSimulator.manager().demoMode) {
                WFIDemoSimulator.manager().generateRandomEnergyForStat(stat);
            } else if (stat != null) {
                awlClient.requestEnergyData(stat.AWLID, stat.zone);
            }
            mEnergyHandler.postDelayed(mEnergyPoll, WFIConstants.ENERGY_POLL_MILLIS);
        }
    };

    Handler mTempHandler = new Handler(Looper.getMainLooper());
    Runnable mTempPoll = new Runnable() {
        @Override
        public void run() {
            if (WFIDemoSimulator.manager().demoMode) {
                WFIDemoSimulator.manager().generateRandomTempReadForStat(stat);
            } else if (stat != null) {
                // Hydro stats are asked by AWLID alone, while the others also send their zone.
                if (stat.isHydroStat()) {
                    awlClient.requestGeneralHydroData(stat.AWLID);
                } else {
                    awlClient.requestGeneralData(stat.AWLID,stat.zone);
                }

                if (firstRun) {
                    firstRun = false;
                    // Two seconds after the first real temperature request, every stat in the
                    // adapter is refreshed once through pollAll. This Handler is separate, so the
                    // stop methods do not cancel it.
                    long delayMillis = 2000L;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollAll();
                        }
                    }, delayMillis);
                }
            }

            mTempHandler.postDelayed(mTempPoll, WFIConstants.POLL_TEMP_MILLIS);
        }
    };

    int initialPosition = 0;
    Handler mListHandler = new Handler(Looper.getMainLooper());
    /**
     * Walks outward from initialPosition, alternating lower and higher neighbours, so the stat at
     * that position is asked first. Example with five stats and initialPosition 2: index 2 at 0
     * ms, 1 at 666, 3 at 999, 0 at 1332, 4 at 1665. The extra 333 added before the loop makes the
     * first neighbour wait 666 ms.
     */
    Runnable mListPoll = new Runnable() {
        @Override
        public void run() {
            // Clones give the scheduled requests a snapshot that later changes to the adapter's
            // list do not alter.
            List<WFIStat> stats = new ArrayList<WFIStat>();
            for (WFIStat stat : statsApapter.stats) {
                stats.add(stat.clone());
            }

            if (stats.size() > 0 && initialPosition >= 0) {
                long delayMillis = 0L;

                // When initialPosition is past the end, the centre request is skipped but the loop
                // still reaches the lower indices. A negative initialPosition skips the whole
                // pass.
                if (initialPosition < stats.size()) {
                    WFIStat stat = stats.get(initialPosition);
                    requestGeneralData(stat, stats, delayMillis);
                }
                delayMillis += 333;
                int length = stats.size();

                for (int x = 1; x < length; x++) {
                    int prevIndex = initialPosition - x;
                    int nextIndex = initialPosition + x;

                    if (prevIndex >= 0 && prevIndex < stats.size()) {
                        WFIStat prevStat = stats.get(prevIndex);
                        delayMillis += 333;
                        requestGeneralData(prevStat, stats, delayMillis);
                    }
                    if (nextIndex < stats.size() && nextIndex >= 0) {
                        WFIStat nextStat = stats.get(nextIndex);
                        delayMillis += 333;
                        requestGeneralData(nextStat, stats, delayMillis);
                    }
                }
            }

            // The pass repeats every 30 seconds, counted from the start of the previous pass
            // rather than from its last request.
            mListHandler.postDelayed(mListPoll, 30000);
        }
    };

    /**
     * Clone of the stat picked by a start method, or null when no single-stat loop is active. The
     * energy and temperature ticks read it each time they run.
     */
    public WFIStat stat;

    private Context context;
    private WFIAWLClient awlClient;
    private WFIStatsAdapter statsApapter;

    private WFIPollManager() {
        this.context = MyApplication.getAppContext();
        this.awlClient = WFIAWLClient.getInstance();
        this.statsApapter = WFIStatsAdapter.getInstance();
    }

    /**
     * Keeps a clone of the stat only if the adapter holds it and finds an index for its AWLID and
     * zone, then runs the first energy poll at once. Otherwise every loop stays stopped.
     */
    public void startEnergyPollingForStat(WFIStat stat) {
        stopAllPolling();
        setStat(stat);

        if (this.stat != null && isStatInAccount(this.stat)) {
            mEnergyPoll.run();
        }
    }

    public void stopEnergyPolling() {
        mEnergyHandler.removeCallbacks(mEnergyPoll);
    }

    /**
     * Poll for information to update all stats.
     */
    public void pollAll() {
        firstRun = false;

        // Runs only while a single stat is selected; list polling clears stat, so this does
        // nothing then. Requests go out 250 ms apart starting at 250 ms, for example four stats at
        // 250, 500, 750 and 1000 ms.
        if (this.stat != null) {
            List<WFIStat> stats = new ArrayList<WFIStat>();
            for (final WFIStat stat : statsApapter.stats) {
                stats.add(stat.clone());
            }

            long delayMillis = 0;
            for (final WFIStat stat : stats) {
                delayMillis += 250;

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (WFIDemoSimulator.manager().demoMode) {
                            WFIDemoSimulator.manager().generateRandomTempReadForStat(stat);
                        } else if (stat.zone > -1) {
                            if (stat.isHydroStat()) {
                                awlClient.requestGeneralHydroData(stat.AWLID);
                            } else {
                                awlClient.requestGeneralData(stat.AWLID,stat.zone);
                            }
                        }
                    }
                }, delayMillis);
            }
        }
    }

    /**
     * Same steps as startEnergyPollingForStat, but this starts the general-data loop.
     */
    public void startTempPollingForStat(WFIStat stat) {
        stopAllPolling();
        setStat(stat);

        if (this.stat != null && isStatInAccount(this.stat)) {
            mTempPoll.run();
        }
    }

    public void stopTempPolling() {
        mTempHandler.removeCallbacks(mTempPoll);
    }

    public void stopListPolling() { mListHandler.removeCallbacks(mListPoll); }

    /**
     * initialPosition is stored before stopping because stopAllPolling leaves it alone. The first
     * pass runs immediately on the caller's thread.
     */
    public void startListPolling(int initialPosition) {
        this.initialPosition = initialPosition;

        stopAllPolling();
        mListPoll.run();
    }

    /**
     * Posts one request on a fresh main-looper Handler after delayMillis, so removing mListPoll
     * does not cancel requests already queued this way.
     */
    private void requestGeneralData(final WFIStat stat, final List<WFIStat> stats, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStatInArray(stat, stats)) {
                    if (WFIDemoSimulator.manager().demoMode) {
                        WFIDemoSimulator.manager().generateRandomTempReadForStat(stat);
                    } else if (stat != null && stat.zone > -1) {
                        if (stat.isHydroStat()) {
                            awlClient.requestGeneralHydroData(stat.AWLID);
                        } else {
                            awlClient.requestGeneralData(stat.AWLID, stat.zone);
                        }
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Also clears stat, so every start method begins with no selection and pollAll does nothing
     * until a stat is set again.
     */
    public void stopAllPolling() {
        stopListPolling();
        stopTempPolling();
        stopEnergyPolling();
        stat = null;
    }

    private void setStat(WFIStat stat) {
        stopAllPolling();
        // contains relies on WFIStat equality. The stored copy is a clone, so the loops do not see
        // later changes to the adapter's object.
        if (stat != null && statsApapter.stats.contains(stat)) {
            this.stat = stat.clone();
        } else {
            this.stat = null;
        }
    }

    private boolean isStatInAccount(WFIStat stat) {
        // The adapter returns -1 when no stat matches this AWLID and zone.
        return statsApapter.indexForStatWithAWL(stat.AWLID,stat.zone) > -1;
    }

    private boolean isStatInArray(WFIStat stat, List<WFIStat> stats) {
        boolean ret = false;
        for (WFIStat temp : stats) {
            // Matches by AWLID and zone rather than by object identity, since the lists hold
            // clones.
            if (temp.AWLID.equals(stat.AWLID) && stat.zone == temp.zone) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
