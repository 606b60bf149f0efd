/*
 * Local SQLite store for the app, built on ORMLite. It creates and migrates six tables, offers
 * generic by-class reads and writes that log SQL failures instead of throwing, and adds queries
 * for tasks, projects, handled tasks, market orders, guarantorship users and notifications. Most
 * list reads hide rows whose syncChanges is DELETE. getChanged, deleteUnchanged and
 * hasUnsyncedData use that same column to find or keep local edits that are still pending. Date
 * filters compare stored strings against values formatted by DateHelper, so those columns must
 * hold the same sortable formats. A failing read returns null, an empty list, false or -1 instead
 * of an exception.
 */
package com.solderex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solderex.R;
import com.solderex.entities.Entity;
import com.solderex.entities.GeneratedIdEntity;
import com.solderex.entities.NotificationData;
import com.solderex.entities.Project;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.entities.helpers.GuarantorshipUser;
import com.solderex.entities.helpers.HandledTask;
import com.solderex.entities.helpers.MarketOrder;
import com.solderex.ui.tasks.TaskListFragment.FilterPeriod;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.solderex.util.DateHelper.endOfDay;
import static com.solderex.util.DateHelper.formatDate;
import static com.solderex.util.DateHelper.formatDateTimeIso;
import static com.solderex.util.DateHelper.formatTimeOfDay;
import static com.solderex.util.DateHelper.startOfDay;
import static com.solderex.util.Logger.log;
import static com.solderex.util.Logger.logException;
import static com.solderex.util.Logger.logExceptionWithMessage;

/**
 * Each public method fetches its DAO by entity class through getDao with Long ids, so every class
 * passed in must be a table in the configuration loaded below.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "solderex.db";

    /*
     * ! IMPORTANT
     * Make sure to change version number if you want your database to apply changes of upgrades
     */
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        // Passes the raw ormlite_config resource as the table configuration. When DATABASE_VERSION
        // is above the installed version, SQLiteOpenHelper calls onUpgrade with both numbers.
        super(context, DB_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs only on a fresh install, so it must create every table that the upgrade steps add
        // one at a time. A failure is rethrown unchecked so opening the database fails.
        // SQLiteOpenHelper runs onCreate inside a transaction, which the exception rolls back.
        try {
            TableUtils.createTable(connectionSource, Task.class);
            TableUtils.createTable(connectionSource, HandledTask.class);
            TableUtils.createTable(connectionSource, GuarantorshipUser.class);
            TableUtils.createTable(connectionSource, Project.class);
            TableUtils.createTable(connectionSource, MarketOrder.class);
            TableUtils.createTable(connectionSource, NotificationData.class);
        } catch (SQLException e) {
            logExceptionWithMessage(e, "DatabaseHelper Can't create database");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each step runs for every older version, so an install at version 1 passes through all
        // four blocks in order. For example, oldVersion 3 runs only the column add and the
        // NotificationData table. Each step logs its own failure and carries on, so one failed
        // step does not stop the later ones.
        if (oldVersion < 2) {
            try {
                TableUtils.createTable(connectionSource, HandledTask.class);
                TableUtils.createTable(connectionSource, GuarantorshipUser.class);
            } catch (SQLException e) {
                logExceptionWithMessage(e, "DatabaseHelper Can't create table HandledTask");
            }
        }
        if (oldVersion < 3) {
            try {
                TableUtils.createTable(connectionSource, MarketOrder.class);
            } catch (SQLException e) {
                logExceptionWithMessage(e, "DatabaseHelper Can't create table MarketOrder");
            }
        }
        if (oldVersion < 4) {
            try {
                // The DEFAULT 0 gives rows that already exist a requestsCount value instead of
                // null.
                getDao(GuarantorshipUser.class).executeRaw("ALTER TABLE guarantorshipuser ADD COLUMN requestsCount INTEGER DEFAULT 0");
            } catch (SQLException e) {
                logExceptionWithMessage(e, "DatabaseHelper Can't add column to GuarantorshipUser");
            }
        }
        if (oldVersion < 5) {
            try {
                TableUtils.createTable(connectionSource, NotificationData.class);
            } catch (SQLException e) {
                logExceptionWithMessage(e, "DatabaseHelper Can't create table NotificationData");
            }
        }
    }

    /**
     * Returns null both when no row has the id and when the query fails, so a caller cannot tell
     * the two apart.
     */
    public <T1 extends Entity> T1 findById(Class<T1> clazz, Long id) {
        try {
            Dao<T1, Long> dao = getDao(clazz);
            return dao.queryForId(id);
        } catch (SQLException ex) {
            logException(ex);
            return null;
        }
    }

    /**
     * Writes by the entity's id. A row that does not exist yet is not inserted, unlike save.
     */
    public <T1 extends Entity> void update(T1 entity, Class<T1> clazz) {
        try {
            getDao(clazz).update(entity);
        } catch (SQLException e) {
            logException(e);
        }
    }

    /**
     * createOrUpdate inserts when no row has the entity's id and updates the row otherwise.
     */
    public <T1 extends Entity> void save(T1 entity, Class<T1> clazz) {
        try {
            getDao(clazz).createOrUpdate(entity);
        } catch (SQLException e) {
            logException(e);
        }
    }

    public <T1 extends Entity> void create(T1 entity, Class<T1> clazz) {
        try {
            getDao(clazz).create(entity);
        } catch (SQLException e) {
            logException(e);
        }
    }

    public <T1 extends Entity> void delete(T1 entity, Class<T1> clazz) {
        try {
            getDao(clazz).delete(entity);
        } catch (SQLException e) {
            logException(e);
        }
    }

    /**
     * Each entity is written in its own statement, with no surrounding transaction. Because the
     * catch is outside the loop, the first failure stops it and the rows written before it stay.
     */
    public <T1 extends Entity> void createOrUpdateAll(List<T1> entities, Class<T1> clazz) {
        try {
            Dao<T1, Long> dao = getDao(clazz);
            for (T1 entity : entities)
                dao.createOrUpdate(entity);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Removes only rows with no pending change, so local creates, edits and delete marks survive
     * for the next sync.
     */
    public <T1 extends Entity> void deleteUnchanged(Class<T1> clazz) {
        try {
            DeleteBuilder<T1, ?> builder = getDao(clazz).deleteBuilder();
            builder.where().eq("syncChanges", SyncChanges.NONE);
            builder.delete();
        } catch (SQLException ex) {
            logException(ex);
        }
    }

    /**
     * Includes rows marked DELETE as well as new and edited ones. Returns an empty list on
     * failure.
     */
    public <T1 extends Entity> List<T1> getChanged(Class<T1> clazz) {
        try {
            return getDao(clazz).queryBuilder().where()
                    .ne("syncChanges", SyncChanges.NONE).query();
        } catch (SQLException e) {
            logException(e);
            return new ArrayList<>();
        }
    }

    /**
     * Empties the whole table whatever each row's syncChanges holds, unlike deleteUnchanged.
     */
    public <T1 extends Entity> void clear(Class<T1> clazz) {
        try {
            TableUtils.clearTable(connectionSource, clazz);
        } catch (SQLException e) {
            logException(e);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Tasks
    // --------------------------------------------------------------------------------------------

    public List<Task> getTasks(FilterPeriod period) {
        try {

            // SQLite sorts NULL first in ascending order, so tasks without dateCompleted come
            // before completed ones. Within the same completion value, the newest dateCreated
            // comes first.
            QueryBuilder<Task, ?> builder = getDao(Task.class).queryBuilder()
                    .orderBy("dateCompleted", true)
                    .orderBy("dateCreated", false);

            // Rows marked DELETE stay in the table until they are synced but are hidden here. Any
            // period other than TODAY or DAYS_7 adds no date clause, so every other task is
            // returned.
            Where<Task, ?> where = builder.where().ne("syncChanges", SyncChanges.DELETE);
            if (period == FilterPeriod.TODAY) {
                Calendar now = Calendar.getInstance();
                // The trailing and() leaves the where open for the between clause added below, so
                // both date conditions join the DELETE filter with AND.
                Where<Task, ?> dateWhere = where.and().isNotNull("dateBegin").and();
                // Both bounds come from the same Calendar: startOfDay and then endOfDay run on one
                // object before between is called, and both format to today's yyyy-MM-dd, the form
                // dateBegin is stored in.
                startOfDay(now);
                endOfDay(now);
                dateWhere.between("dateBegin", formatDate(now.getTime()), formatDate(now.getTime()));
            } else if (period == FilterPeriod.DAYS_7) {
                Calendar now = Calendar.getInstance();
                Calendar after = Calendar.getInstance();
                // The upper bound is seven days ahead. Because SQL BETWEEN includes both ends, on
                // the 10th the range runs from the 10th through the 17th, which is eight calendar
                // days.
                after.add(Calendar.DAY_OF_MONTH, 7);
                Where<Task, ?> dateWhere = where.and().isNotNull("dateBegin").and();
                startOfDay(now);
                endOfDay(after);
                dateWhere.between("dateBegin", formatDate(now.getTime()), formatDate(after.getTime()));
            }

            return where.query();
        } catch (SQLException e) {
            logException(e);
            return new ArrayList<>();
        }
    }

    /**
     * Rows marked DELETE are left out here too, matching getTasks.
     */
    public List<Task> getTasksByProjectId(long projectId) {
        try {
            return getDao(Task.class).queryBuilder()
                    .where().eq("projectId", projectId).and()
                    .ne("syncChanges", SyncChanges.DELETE).query();
        } catch (SQLException e) {
            logException(e);
            return new ArrayList<>();
        }
    }

    /**
     * The task count runs first and returns early, so projects are counted only when no task is
     * pending. Market orders are not checked, and any failure gives false.
     */
    public boolean hasUnsyncedData() {
        try {
            long tasks = getDao(Task.class).queryBuilder().where()
                    .ne("syncChanges", SyncChanges.NONE).countOf();
            if (tasks > 0)
                return true;
            long projects = getDao(Project.class).queryBuilder().where()
                    .ne("syncChanges", SyncChanges.NONE).countOf();
            return projects > 0;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // Projects
    // --------------------------------------------------------------------------------------------

    public Project getDefaultProject() {
        // Returns the first project flagged isDefault, or null when there is none or the query
        // fails. No order is given, so which of several flagged projects comes back is not fixed.
        try {
            return getDao(Project.class).queryBuilder()
                    .where().eq("isDefault", true).queryForFirst();
        } catch (SQLException e) {
            logException(e);
            return null;
        }
    }

    /**
     * Saves the project, then moves every task that points at its id to the default project,
     * copying the default's id, name and icon into each task's copied columns.
     */
    public void updateProjectTasks(Project project) {
        try {
            // update logs its own SQL failure and returns, so the task move below still runs.
            update(project, Project.class);

            UpdateBuilder<Task, ?> builder = getDao(Task.class).updateBuilder();
            builder.where().eq("projectId", project.id);

            Project defaultProject = getDao(Project.class).queryBuilder()
                    .where().eq("isDefault", true).queryForFirst();
            if (defaultProject == null) {
                // Without a default project only projectId is touched, and projectName and
                // projectIcon keep their old values.
                builder.updateColumnExpression("projectId", null);
            } else {
                builder.updateColumnValue("projectId", defaultProject.id)
                        .updateColumnValue("projectName", defaultProject.name)
                        .updateColumnValue("projectIcon", defaultProject.icon);
            }

            // update() returns the number of task rows changed, and that count is logged.
            log("--- Updated: " + builder.update());
        } catch (SQLException ex) {
            logException(ex);
        }
    }

    /**
     * Rows marked DELETE are left out.
     */
    public List<Project> getProjects() {
        try {
            return getDao(Project.class).queryBuilder()
                    .where().ne("syncChanges", SyncChanges.DELETE).query();
        } catch (SQLException e) {
            logException(e);
            return new ArrayList<>();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Handled Tasks
    // --------------------------------------------------------------------------------------------

    public Long generateId() {
        // The next id is one past the largest stored HandledTask id. For example, a highest id of
        // 41 gives 42 and an empty table gives 0. Only the id column is selected, and a failed
        // query falls through to -1.
        try {
            GeneratedIdEntity idEntity = getDao(HandledTask.class).queryBuilder()
                    .orderBy("id", false).selectColumns("id").queryForFirst();
            return idEntity == null ? 0L : (idEntity.id + 1);
        } catch (SQLException e) {
            logException(e);
        }
        return -1L;
    }

    /**
     * Compares all three values by equality, so the date and time strings must be formatted
     * exactly as they were when the row was stored. Returns false on failure.
     */
    public boolean isTaskHandled(long taskId, String notificationDate, String notificationTime) {
        try {
            long count = getDao(HandledTask.class).queryBuilder().where()
                    .eq("taskId", taskId).and()
                    .eq("notificationDate", notificationDate).and()
                    .eq("notificationTime", notificationTime).countOf();
            return count != 0;
        } catch (SQLException e) {
            logException(e);
        }
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // Market orders
    // --------------------------------------------------------------------------------------------

    public List<MarketOrder> getUnsentOrders() {
        // Returns an empty list on failure.
        try {
            return getDao(MarketOrder.class).queryBuilder()
                    .where().eq("sent", false).query();
        } catch (SQLException e) {
            logException(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns false on failure as well as when no order is pending.
     */
    public boolean hasUnsentOrders() {
        try {
            long count = getDao(MarketOrder.class).queryBuilder()
                    .where().eq("sent", false).countOf();
            return count > 0;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------
    // GuarantorshipUser
    // --------------------------------------------------------------------------------------------

    public GuarantorshipUser getGuarantorshipUser(long taskId) {
        // Returns the first match for the task, or null when there is none or the query fails.
        try {
            return getDao(GuarantorshipUser.class).queryBuilder()
                    .where().eq("taskId", taskId).queryForFirst();
        } catch (SQLException e) {
            logException(e);
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Notifications
    // --------------------------------------------------------------------------------------------

    public List<Task> getTasksToNotify() {
        try {
            // A single Calendar reading feeds all three formatted values, so today's date and the
            // current time come from the same instant.
            Calendar now = Calendar.getInstance();

            Dao<Task, Long> dao = getDao(Task.class);
            // Finds the earliest pending notification slot: later today, or any time on a later
            // day. The date and time are compared as separate strings, so their formats must sort
            // in order; the clauses group from the left.
            Task firstTask = dao.queryBuilder().selectColumns("notificationDate", "notificationTime")
                    .orderBy("notificationDate", true)
                    .orderBy("notificationTime", true)
                    .where().eq("notificationDate", formatDate(now.getTime())).and()
                    .gt("notificationTime", formatTimeOfDay(now.getTime())).or()
                    .gt("notificationDate", formatDate(now.getTime())).and()
                    .isNull("dateCompleted").queryForFirst();

            // No pending slot means nothing is due. The returned empty list cannot be modified.
            if (firstTask == null)
                return Collections.emptyList();

            // The first query loaded only the two slot columns. This one loads full rows for every
            // incomplete task at that exact date and time, so tasks due at the same moment come
            // back together.
            List<Task> tasks = dao.queryBuilder().where()
                    .eq("notificationDate", firstTask.notificationDate).and()
                    .eq("notificationTime", firstTask.notificationTime).and()
                    .isNull("dateCompleted").query();

            log("DatabaseHelper: " + tasks.size());

            return tasks;
        } catch (SQLException e) {
            logException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Compares date as a string against the current time in ISO date-time form, so stored dates
     * must use that format for the ordering to hold.
     */
    public void deleteOldNotifications() {
        try {
            DeleteBuilder<NotificationData, ?> builder = getDao(NotificationData.class).deleteBuilder();
            builder.where().lt("date", formatDateTimeIso(Calendar.getInstance().getTime()));
            builder.delete();
        } catch (SQLException ex) {
            logException(ex);
        }
    }
}
