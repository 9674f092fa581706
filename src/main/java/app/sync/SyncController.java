/*
 * Runs a sync between two MongoDB clients and returns a SyncRun, and manages a task list with
 * pause, cancel and running state.
 */
package app.sync;

import com.mongodb.client.MongoClient;

import java.util.List;

import app.compare.ComparisonConfigData;
import app.compare.SyncRun;

public interface SyncController {
    SyncRun runSync(ComparisonConfigData options, MongoClient sourceClient, MongoClient targetClient);
    List getTasks();
    void addTask(SyncTask task);
    void removeTask(SyncTask task);
    void pauseAll();
    void cancel();
    boolean isRunning();
}
