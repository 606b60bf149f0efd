/*
 * Pushes locally changed projects and tasks to the server and updates the local database from each
 * response. doInBackground reads both changed lists and enqueues one asynchronous request per
 * item, chosen by its syncChanges state. It then blocks for at most 10 seconds on a CountDownLatch
 * that every callback counts down. Callbacks update, replace or delete rows through
 * DatabaseManager's helper. When the background step ends, or the task is cancelled,
 * completionCallback runs on the main thread.
 */
package com.solderex.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.solderex.database.DatabaseManager;
import com.solderex.entities.Project;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.rest.APIHelper;
import com.solderex.rest.tasks.ResponseDeleted;
import com.solderex.rest.tasks.ResponseProjectId;
import com.solderex.rest.tasks.ResponseTaskId;
import com.solderex.rest.tasks.ResponseUpdated;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.Logger;

import retrofit2.Call;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Runnable completionCallback;

    public SyncTask(Context context, Runnable completionCallback) {
        this.context = context;
        this.completionCallback = completionCallback;
    }

    @Override
    protected Void doInBackground(Void... values) {

        List<Task> tasks = DatabaseManager.getHelper().getChanged(Task.class);
        List<Project> projects = DatabaseManager.getHelper().getChanged(Project.class);

        Logger.log(String.format("Have %d tasks and %d projects to sync", tasks.size(), projects.size()));

        // One count per changed item; each enqueued callback counts down exactly once, on success
        // or failure, so await can return as soon as all responses are in.
        final CountDownLatch latch = new CountDownLatch(tasks.size() + projects.size());

        for (final Project project : projects) {
            Logger.log(String.format("Project id=%d, title=%s, syncState=%s", project.id, project.name, project.syncChanges));

            Call call;
            SuccessfulCallback callback;

            // The project's pending change picks both the request and how the local row is updated
            // afterwards.
            switch (project.syncChanges) {
                case CREATE:
                    call = APIHelper.create(context).projectCreate(project);
                    // On creation the server assigns the id. The local row is deleted under its
                    // local id and created again under the returned projectId, with no pending
                    // change.
                    callback = new SuccessfulCallback<ResponseProjectId>() {
                        @Override
                        protected void onSuccess(ResponseProjectId result) {

                            // re-insert under the id assigned by the server
                            DatabaseManager.getHelper().delete(project, Project.class);
                            project.id = result.projectId;
                            project.syncChanges = SyncChanges.NONE;
                            DatabaseManager.getHelper().create(project, Project.class);

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                case UPDATE:
                    call = APIHelper.create(context).projectEdit(project.id, project);
                    callback = new SuccessfulCallback<ResponseUpdated>() {
                        @Override
                        protected void onSuccess(ResponseUpdated result) {

                            // When the server reports no update, the UPDATE state stays and the
                            // project is sent again on the next sync.
                            if (result.updated) {
                                project.syncChanges = SyncChanges.NONE;
                                DatabaseManager.getHelper().update(project, Project.class);
                            }

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                case DELETE:
                    call = APIHelper.create(context).projectDelete(project.id);
                    callback = new SuccessfulCallback<ResponseDeleted>() {
                        @Override
                        protected void onSuccess(ResponseDeleted result) {

                            // The local row is removed only when the server confirms deletion;
                            // otherwise the DELETE state remains for the next run.
                            if (result.deleted)
                                DatabaseManager.getHelper().delete(project, Project.class);

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                // Any other state sends no request for this project.
                default:
                    continue;
            }

            call.enqueue(callback);
        }

        // Tasks are enqueued after projects, but their responses may arrive in any order relative
        // to the project responses.
        for (final Task task : tasks) {
            Logger.log(String.format("Task id=%d, title=%s, syncState=%s", task.id, task.name, task.syncChanges));

            Call call;
            SuccessfulCallback callback;

            switch (task.syncChanges) {
                case CREATE:
                    // Same delete-and-recreate handling as for projects, using the server's
                    // taskId.
                    call = APIHelper.create(context).taskCreate(task);
                    callback = new SuccessfulCallback<ResponseTaskId>() {
                        @Override
                        protected void onSuccess(ResponseTaskId result) {

                            DatabaseManager.getHelper().delete(task, Task.class);
                            task.id = result.taskId;
                            task.syncChanges = SyncChanges.NONE;
                            DatabaseManager.getHelper().create(task, Task.class);

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                case UPDATE:
                    call = APIHelper.create(context).taskEdit(task.id, task);
                    callback = new SuccessfulCallback<ResponseUpdated>() {
                        @Override
                        protected void onSuccess(ResponseUpdated result) {

                            // As with projects, an update the server does not confirm keeps its
                            // pending state.
                            if (result.updated) {
                                task.syncChanges = SyncChanges.NONE;
                                DatabaseManager.getHelper().update(task, Task.class);
                            }

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                case DELETE:
                    call = APIHelper.create(context).taskDelete(task.id);
                    callback = new SuccessfulCallback<ResponseDeleted>() {
                        @Override
                        protected void onSuccess(ResponseDeleted result) {

                            // A deletion the server does not confirm stays pending.
                            if (result.deleted)
                                DatabaseManager.getHelper().delete(task, Task.class);

                            latch.countDown();
                        }

                        @Override
                        protected void onFailed(int statusCode) {
                            latch.countDown();
                        }
                    };
                    break;
                default:
                    continue;
            }

            call.enqueue(callback);
        }

        // wait for the queued requests to finish
        try {
            // Waits at most 10 seconds. Callbacks that arrive later still change the database
            // after the task has finished.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread. completionCallback is called without a null check, so the
        // constructor must be given a non-null one.
        completionCallback.run();
    }

    @Override
    protected void onCancelled() {
        // Cancellation notifies the caller the same way normal completion does.
        completionCallback.run();
    }
}
