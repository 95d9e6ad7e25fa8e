package it.garsatix.radiodeejay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.content.Message.Status;
import it.garsatix.radiodeejay.models.content.MessageImpl1;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p/>
 * This is our database helper class that is used to setup and upgrade the database.  onCreate(SQLiteDatabase, ConnectionSource)
 * is called when the database is first created and onUpgrade(SQLiteDatabase, ConnectionSource, int, int) is called when the
 * database needs to be upgraded; the upgrade drops all tables and creates them again.
 */
public class OrmHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    public static final String DATABASE_NAME = "it.garsatix.radiodeejay";

    // any time you make changes to your database objects, you may have to increase the database version
    public static final int DATABASE_VERSION = 1;

    // the DAO object we use to access the FavProgram table
    private Dao<FavProgram, Integer> daoFavProgram = null;
    // the DAO object we use to access the FavAudio table
    private Dao<FavAudio, Integer> daoFavAudio = null;
    // the DAO object we use to access the Messages
    private Dao<MessageImpl1, Integer> daoMessage = null;

    static final String TAG = "Garsatix_DB";
    static Context context = null;
    private static final String RELOADED_PREFIX = "RLDD_";

    private static OrmHelper instance = null;

    /**
     * Lazy singleton with no locking, so it relies on being called from one thread. The context
     * given on the first call is kept for good and later ones are ignored.
     */
    public static OrmHelper getInstance(Context context) {
        if(instance==null){
            OrmHelper.context = context;
            instance = new OrmHelper(context);
        }
        return instance;
    }

    private OrmHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. It creates the tables that store the data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.d(TAG, OrmHelper.class.getName() + "onCreate");
            TableUtils.createTable(connectionSource, FavProgram.class);
            TableUtils.createTable(connectionSource, FavAudio.class);
            TableUtils.createTable(connectionSource, MessageImpl1.class);
        } catch (SQLException e) {
            Log.i(TAG, OrmHelper.class.getName() + "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        // Every upgrade drops all three tables, so favourites and messages are lost whenever
        // DATABASE_VERSION goes up.
        try {
            Log.d(TAG, OrmHelper.class.getName() + "onUpgrade");
            TableUtils.dropTable(connectionSource, FavProgram.class, true);
            TableUtils.dropTable(connectionSource, FavAudio.class, true);
            TableUtils.dropTable(connectionSource, MessageImpl1.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.i(TAG, OrmHelper.class.getName() + " Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /*************************************************
     * TABLES FavProgram
     *************************************************/
    /**
     * Returns the Database Access Object (DAO) for our FavProgram class. It will create it or just give the cached
     * value.
     */
    private Dao<FavProgram, Integer> getFavProgramDao() throws SQLException {
        // The DAO is cached after its first lookup; the same pattern is used for the FavAudio and
        // message DAOs.
        if (daoFavProgram == null) {
            daoFavProgram = getDao(FavProgram.class);
        }
        return daoFavProgram;
    }

    public boolean addFavProgram(FavProgram favProgram) {
        if (favProgram == null) return false;
        boolean result = true;
        try {
            getFavProgramDao().create(favProgram);
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
            result = false;
        }
        return result;
    }

    /**
     * Closes the connection source
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<FavProgram> getFavPrograms() {
        Dao<FavProgram, Integer> dao = null;
        List<FavProgram> list = null;
        try {
            dao = getFavProgramDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            list = queryBuilder.query();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return list;
    }

    /**
     * Empty or null id gives null without touching the database; a missing row also gives null.
     */
    public FavProgram getFavProgramById(String id) {
        if (TextUtils.isEmpty(id)) return null;
        Dao<FavProgram, Integer> dao = null;
        FavProgram result = null;
        try {
            dao = getFavProgramDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("id", id);
            result = (FavProgram) queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }

        return result;
    }

    //call it for delete a row from Favourite table
    public boolean removeFavProgram(FavProgram favProgram) {
        if (favProgram == null) return false;
        boolean result = true;
        try {
            getFavProgramDao().delete(favProgram);

        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
            result = false;
        }

        return result;
    }

    /*************************************************
     * TABLES FavAudio
     *************************************************/
    /**
     * Returns the Database Access Object (DAO) for our FavAudio class. It will create it or just give the cached
     * value.
     */
    private Dao<FavAudio, Integer> getFavAudioDao() throws SQLException {
        if (daoFavAudio == null) {
            daoFavAudio = getDao(FavAudio.class);
        }
        return daoFavAudio;
    }

    /**
     * Add an entry to table FavAudio
     */
    public boolean addFavAudio(FavAudio favAudio) {
        if (favAudio == null) return false;

        boolean result = true;
        try {
            // The download is queued only after the insert succeeds; a failed insert skips it and
            // returns false.
            getFavAudioDao().create(favAudio);
            ((GarsatixApplication) context.getApplicationContext()).addNewFavoriteToDownload(favAudio);
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
            result = false;
        }
        return result;
    }

    /**
     * Changes the caller's object: its id gets the RLDD_ prefix before the insert, so a reloaded
     * entry is stored apart from the plain one with the same base id.
     */
    public boolean addFavAudioReloded(FavAudio favAudio) {
        if (favAudio == null) return false;
        favAudio.id = RELOADED_PREFIX + favAudio.id;
        return addFavAudio(favAudio);
    }

    /**
     * get all entries in the FavAudio table
     */
    public List<FavAudio> getFavAudios() {
        // Returns null, not an empty list, when the query fails.
        List<FavAudio> list = null;
        try {
            list = getFavAudioDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail " + e.getMessage());
        }
        return list;
    }

    /**
     * retrieve single entry of the FavAudio
     */
    public FavAudio getFavAudioById(String id) {
        if (TextUtils.isEmpty(id)) return null;
        FavAudio result = null;
        try {
            Dao<FavAudio, Integer> dao = getFavAudioDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("id", id);
            result = (FavAudio) queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    /**
     * Looks up the prefixed id that addFavAudioReloded stored, e.g. id "42" is searched as
     * "RLDD_42".
     */
    public FavAudio getFavAudioReloadedById(String id) {
        if (TextUtils.isEmpty(id)) return null;
        return getFavAudioById(RELOADED_PREFIX + id);
    }


    /**
     * remove an entry from the FavAudio table
     */
    public boolean removeFavAudio(FavAudio favAudio) {
        if (favAudio == null) return false;


        // The local file is deleted before the row, and the result of the delete is not checked.
        // If the row delete then fails, the file is gone anyway.
        if (GarsatixApplication.getInstance().checkIfSavedLocally(favAudio)) {

            String encoded_file_name = Utilities.getLocalFileNameEncoded(favAudio.file);
            if (encoded_file_name != null) {
                File f = new File(GarsatixApplication.getInstance().getFilesDir() + "/" + encoded_file_name);
                if (f.exists()) {
                    f.delete();
                }
            }

        }
        boolean result = true;
        try {
            getFavAudioDao().delete(favAudio);
            ((GarsatixApplication) context.getApplicationContext()).deleteFavoriteToDownload(favAudio);
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
            result = false;
        }
        return result;
    }

    /**
     * Returns null, not false, for an empty id, so callers must handle three outcomes. An id with
     * no matching row still returns true.
     */
    public Boolean updateFavAudioById(String id, LayoutType layoutType, GarsatixProgramDetailResponse garsatixProgramDetailResponse) {
        if (TextUtils.isEmpty(id)) return null;
        Dao<FavAudio, Integer> dao = null;
        try {
            dao = getFavAudioDao();
            UpdateBuilder updateBuilder = dao.updateBuilder();
            Where where = updateBuilder.where();
            where.eq("id", id);
            updateBuilder.updateColumnValue("audioLayoutType", layoutType);
            updateBuilder.updateColumnValue("garsatixProgramDetailResponse", garsatixProgramDetailResponse);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
            return false;
        }
        return true;
    }

  /*
    Message table interface
   */

    @NotNull
    public Boolean enqueMessage(@NotNull MessageImpl1 message) {
        Boolean result = Boolean.FALSE;
        try {
            getMessageDao().create(message);
            result = Boolean.TRUE;
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    @NotNull
    public Boolean findMessage(@NotNull MessageImpl1 message) {
        Boolean result = Boolean.FALSE;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            // True only if a row exists with this message's id; a failed query gives false.
            result = dao.idExists(dao.extractId(message));
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    //call it to retrieve all messages to be sent
    public List<MessageImpl1> getDeliverableMessages() {
        // Only messages whose status is DELIVERABLE are returned; null on failure.
        List<MessageImpl1> result = null;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("status", Status.DELIVERABLE);
            result =  queryBuilder.query();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }
    /**
     * The message is matched by its id, so it must already have the id of a stored row. Zero
     * matching rows still returns true.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public Boolean updateMessageStatus(@NotNull MessageImpl1 message, @NotNull Status status) {
        Boolean result = Boolean.FALSE;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            UpdateBuilder updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("status", status);
            updateBuilder.where().idEq(dao,message);
            updateBuilder.update();
            result = Boolean.TRUE;
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    @NotNull
    public Boolean updateSendDate(@NotNull MessageImpl1 message, @NotNull Calendar date) {
        Boolean result = Boolean.FALSE;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            UpdateBuilder updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("sendDate", date);
            updateBuilder.where().idEq(dao,message);
            updateBuilder.update();
            result = Boolean.TRUE;
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    @NotNull
    public Boolean updateSentMessage(@NotNull MessageImpl1 message, @NotNull Status status) {
        Boolean result = Boolean.FALSE;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            message = dao.createIfNotExists(message);
            result = updateMessageStatus(message, status);
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }
    //call it to retrieve all messages
    public List<MessageImpl1> getMessages() {
        List<MessageImpl1> result = null;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            result =  queryBuilder.query();
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }

    //call it to retrieve all messages sorted by descending send date
    public List<MessageImpl1> getMessagesByDescendingSendDate() {
        // Sorted in memory after loading every row, not in SQL. On query failure the sort is
        // skipped and null is returned.
        List<MessageImpl1> result = null;
        try {
            Dao<MessageImpl1, Integer> dao = getMessageDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            result =  queryBuilder.query();
            Collections.sort(result, new MessageImpl1.DescendingSendDateComparator());
        } catch (SQLException e) {
            Log.i(TAG, "SQL fail", e);
        }
        return result;
    }
    private Dao<MessageImpl1, Integer> getMessageDao() throws SQLException {
        if (daoMessage == null) {
            daoMessage = getDao(MessageImpl1.class);
        }
        return daoMessage;
    }

}
