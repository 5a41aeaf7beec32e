// Stand-in for the uni-app host SDK (io.dcloud): what AppActivity.continueCreate is handed by its create task.
package io.dcloud;

public class CreateCallback {
    final OnCreateTask task;

    CreateCallback(OnCreateTask task) {
        this.task = task;
    }
}
