/*
 * Drives the app's content providers through the resolver, both directly and from the main screen,
 * and compares what they return with expected strings. start seeds a signed-in state with a cloud
 * PC and forces the manifest's providers to exist on the main thread first. providers(true)
 * rebuilds them over the same files to imitate a restart between two activity runs. Tests that
 * skip the screens call Host.install() and go straight to the resolver. Every read goes through
 * the column overloads, which all end in one query that gathers the single projected column as
 * strings.
 */
package com.galdador.c5music;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.provider.NowPlayingProvider.NowPlayingTable;
import com.galdador.c5music.provider.PinDbProvider;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.DownloadDefines.DBDownload;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The app's five providers, as the screens, services and library stand-ins use them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Base of every cloud media provider URI here; a table name such as psn_media_table, music_42
     * or recently_played is appended as the one path segment.
     */
    private static final String CMP = "content://com.galdador.c5music.provider.CloudMediaProvider/";
    /**
     * Passed in a query's sort-order slot; the sort-token test expects the provider then to run
     * the selection text as a complete SELECT statement rather than a WHERE clause.
     */
    private static final String RAW = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
    /**
     * Passed in the sort-order slot; the sort-token test expects rows with is_deleted set to come
     * back too, which a plain query leaves out.
     */
    private static final String WITH_DELETED = "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8";
    private static final int ALBUMS = 3; // drawer position
    /**
     * Resolver of the current test's application; an instance field, so each test instance JUnit
     * creates takes it from its own run.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Opens the albums screen signed in, checks that the cloud album's cover is drawn and cached
     * in the cloud thumbnail table, then mounts a temporary folder as a card and checks where the
     * thumbnail database ends up.
     */
    @Test
    public void cloudAlbumArtIsShownAndCachedAndItsDatabaseMovesToAMountedCard() throws Exception {
        MainActivity activity = start().get();
        AbsListView albums = open(activity, ALBUMS);
        // First is the device album and Sky the cloud PC's album seeded by start; each row is the
        // texts its view shows.
        assertEquals("[First | Ann , 2 songs, Sky | Cy , 2 songs]", Screen.rows(albums).toString());
        // Row 1 is Sky; a freshly built view for it must already carry a bitmap cover.
        View sky = albums.getAdapter().getView(1, null, albums);
        assertTrue(((ImageView) sky.findViewById(R.id.id_AlbumThumb)).getDrawable() instanceof BitmapDrawable);
        Uri cloudThumbs = ThumbsDBManager.tableUri(ThumbsDBManager.DBThumbs.TABLE_MUSIC_CLOUD);
        // Exactly one cached cloud thumbnail row is expected once Sky's cover has been drawn.
        assertEquals("[62x62_2]", column(cloudThumbs, ThumbsDBManager.DBThumbs.DATA_NAME).toString());

        File card = Files.createTempDirectory("card").toFile();
        // The media-mounted broadcast with the temp directory's URI is how the app learns of the
        // card; settle gives the move time to finish before the path is read.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        Host.settle(2000);
        // Expected cache location on the card, under Android/data/<package>/cache/thumbs.
        File thumbs = new File(card, "Android/data/" + activity.getPackageName() + "/cache/thumbs/");
        // The answer ends with a slash, hence the appended "/".
        assertEquals(thumbs.getPath() + "/", Sys.getCurrentThumbDBPath(activity, null));
        // The cache came along, and the provider now works on the card's file.
        File db = new File(thumbs, "ThumbsDatabases");
        // Opened read-only by path, bypassing the provider, so the count reflects the file on the
        // card itself.
        assertEquals(1, rows(db, ThumbsDBManager.DBThumbs.TABLE_MUSIC_CLOUD));
        // A delete with no selection clears the whole table through the resolver; the recount of
        // the card file then shows which file that delete reached.
        mResolver.delete(cloudThumbs, null, null);
        assertEquals(0, rows(db, ThumbsDBManager.DBThumbs.TABLE_MUSIC_CLOUD));
    }

    /**
     * Pins the cloud album Sky with its cloud icon, checks the download and pin records, then
     * restarts over rebuilt providers and reads the album icons again.
     */
    @Test
    public void aPinnedAlbumIsDownloadedAsItsRecordsSayAndStaysPinnedAfterARestart() throws Exception {
        ActivityController<MainActivity> main = start();
        AbsListView albums = open(main.get(), ALBUMS);
        // Row 1 is Sky; clicking its cloud icon is the pin action.
        albums.getAdapter().getView(1, null, albums).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(5000);
        // SQLite's || builds "title status" for each download row in the projection; both of Sky's
        // songs are expected with status value 8.
        assertEquals("[c.wav 8, d.wav 8]", column(DBDownload.CONTENT_URI,
                DBDownload.TITLE + " || ' ' || " + DBDownload.STATUS).toString());
        // The pin table names the album by an object id of the form album:<name>.
        assertEquals("[album:Sky]", column(PinDbProvider.DBPinAlbum.URI, PinDbProvider.DBPinAlbum.OBJECT_ID).toString());

        // The first activity goes through pause, stop and destroy before the providers are
        // replaced, as when the app's process ends.
        main.pause().stop().destroy();
        // Fresh provider instances over the same database files, so anything read next must come
        // from what was stored.
        providers(true);
        MainActivity again = Host.launch(MainActivity.class);
        // One flag per album row from Steps.cloudIcons, read from the relaunched activity over the
        // rebuilt providers.
        assertEquals("[false, false]", Steps.cloudIcons(open(again, ALBUMS)).toString());
    }

    /**
     * Checks the cloud media provider: looking up PC 42 names its table, a PC with no table is
     * refused, and the sort-order tokens change how a query runs.
     */
    @Test
    public void cloudMediaProviderMakesAPcTableOnDemandAndAnswersItsSortTokens() {
        Host.install();
        Uri psn = Uri.parse(CMP + "psn_media_table");
        // The psn_id lookup answers with the table name music_42, which the next URI uses as its
        // path.
        assertEquals("[music_42]", column(psn, "media_table_name", "psn_id = ?", "42").toString());
        Uri music = Uri.parse(CMP + "music_42");
        // A PC that has no table is refused, not run as SQL.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(Uri.parse(CMP + "music_7"), null, null, null, null));
        // Song a is live (is_deleted 0) and b is marked deleted (1); bulkInsert reports both rows
        // written.
        assertEquals(2, mResolver.bulkInsert(music, new ContentValues[] {song("a", 0), song("b", 1)}));
        // The plain query leaves out b because it is marked deleted.
        assertEquals("[a]", column(music, "object_id", null).toString());
        assertEquals("[a, b]", column(music, "object_id", null, (String[]) null, WITH_DELETED).toString());
        // The limit parameter caps the result at one row; with RAW the selection is a full SELECT,
        // so DESC order gives b, a and the limit keeps b.
        Uri limited = music.buildUpon().appendQueryParameter("limit", "1").build();
        assertEquals("[b]", column(limited, "object_id", "SELECT object_id FROM music_42 ORDER BY object_id DESC",
                (String[]) null, RAW).toString());
        ContentValues played = new ContentValues();
        played.put("_object_id", "a");
        played.put("_title", "A");
        // recently_played uses underscore-prefixed column names, unlike the music tables.
        mResolver.insert(Uri.parse(CMP + "recently_played"), played);
        assertEquals("[a]", column(Uri.parse(CMP + "recently_played"), "_object_id", null).toString());
    }

    /**
     * Inserts three queue rows, one marked deleted, and expects reads to skip it while an
     * unrestricted delete still removes all three.
     */
    @Test
    public void nowPlayingProviderKeepsTheQueueInOrderWithoutDeletedRows() {
        Host.install();
        ContentValues hidden = nowPlaying("b");
        hidden.put("is_deleted", 1);
        // The count includes the hidden row, so it is stored like the others.
        assertEquals(3, mResolver.bulkInsert(NowPlayingTable.CONTENT_URI,
                new ContentValues[] {nowPlaying("c"), hidden, nowPlaying("a")}));
        // Sorted by _id the rows are c, b, a in insertion order; b is dropped for is_deleted,
        // leaving c then a.
        assertEquals("[c, a]", column(NowPlayingTable.CONTENT_URI, "title", null, (String[]) null, "_id ASC").toString());
        // Reporting 3 shows the delete also removes the row that queries never return.
        assertEquals(3, mResolver.delete(NowPlayingTable.CONTENT_URI, null, null));
    }

    /**
     * For the pin item table and the music thumbnail table alike, checks that the URI insert
     * returns addresses only its own row for query, update and delete.
     */
    @Test
    public void pinAndThumbnailRowUrisActOnTheirOwnRow() {
        Host.install();
        Uri[] tables = {PinDbProvider.DBPinItem.URI, ThumbsDBManager.tableUri(ThumbsDBManager.DBThumbs.TABLE_MUSIC)};
        String[] keys = {PinDbProvider.DBPinItem.OBJECT_ID, ThumbsDBManager.DBThumbs.KEY};
        // tables[t] pairs with keys[t], the column each table is keyed on.
        for (int t = 0; t < tables.length; t++) {
            ContentValues v = new ContentValues();
            // One ContentValues is reused; each put replaces the key before the next insert or
            // update.
            v.put(keys[t], "x");
            Uri x = mResolver.insert(tables[t], v);
            v.put(keys[t], "y");
            Uri y = mResolver.insert(tables[t], v);
            // Querying y's row URI returns only y although x is in the same table.
            assertEquals("[y]", column(y, keys[t], null).toString());
            v.put(keys[t], "z");
            assertEquals(1, mResolver.update(y, v, null, null));
            assertEquals(1, mResolver.delete(x, null, null));
            // After y became z and x was deleted, the table as a whole holds just z.
            assertEquals("[z]", column(tables[t], keys[t], null).toString());
        }
        // With the pin provider's SQL_SYNTAX token as sort order the selection runs as a full
        // SELECT; the count over DBItem is expected to be 1.
        assertEquals("[1]", column(PinDbProvider.DBPinItem.URI, "n", "SELECT count(*) AS n FROM DBItem",
                (String[]) null, PinDbProvider.SQL_SYNTAX).toString());
    }

    /**
     * Registers an observer on the pin item table and on the cloud music_42 table, bulk-inserts
     * two rows into each, and records every change notification.
     */
    @Test
    public void bulkInsertsIntoPinAndCloudTablesNotifyTheirObservers() {
        Host.install();
        // The lookup of PC 42 is made only so that music_42 exists before the loop inserts into
        // it; its result is ignored.
        column(Uri.parse(CMP + "psn_media_table"), "media_table_name", "psn_id = ?", "42");
        Uri[] tables = {PinDbProvider.DBPinItem.URI, Uri.parse(CMP + "music_42")};
        String[] keys = {PinDbProvider.DBPinItem.OBJECT_ID, "object_id"};
        for (int t = 0; t < tables.length; t++) {
            List<Uri> changed = new ArrayList<>();
            // A null Handler makes onChange run directly on the notifying thread, so nothing has
            // to be idled before the list is checked; descendant URIs are observed too.
            mResolver.registerContentObserver(tables[t], true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    changed.add(uri);
                }
            });
            ContentValues x = new ContentValues();
            x.put(keys[t], "x");
            ContentValues y = new ContentValues();
            y.put(keys[t], "y");
            assertEquals(2, mResolver.bulkInsert(tables[t], new ContentValues[] {x, y}));
            // One notification for the two-row batch, not one per row, and it carries the table
            // URI itself.
            assertEquals("[" + tables[t] + "]", changed.toString());
        }
    }

    /**
     * Uses the download provider as the library does: inserts two records, marks one successful by
     * id, deletes the other by type and reads back what is left.
     */
    @Test
    public void dmProviderKeepsTheDownloadRecordsTheLibraryWritesAndClears() {
        Host.install();
        Uri pinned = mResolver.insert(DBDownload.CONTENT_URI, download("c.wav", DBDownload.TYPE_CLOUD));
        mResolver.insert(DBDownload.CONTENT_URI, download("d.wav", DBDownload.TYPE_HOME));
        // The first record in a fresh table gets id 1, appended to the content URI.
        assertEquals(DBDownload.CONTENT_URI + "/1", pinned.toString());
        ContentValues done = new ContentValues();
        done.put(DBDownload.STATUS, DBDownload.STATUS_SUCCESS);
        // The id in the selection is the last path segment of the URI insert returned.
        assertEquals(1, mResolver.update(DBDownload.CONTENT_URI, done, DBDownload.ID + " = ?",
                new String[] {pinned.getLastPathSegment()}));
        assertEquals(1, mResolver.delete(DBDownload.CONTENT_URI, DBDownload.TYPE + " = ?",
                new String[] {String.valueOf(DBDownload.TYPE_HOME)}));
        // Only c.wav remains, with the success status written above, which reads back as 8.
        assertEquals("[c.wav 8]", column(DBDownload.CONTENT_URI, DBDownload.TITLE + " || ' ' || " + DBDownload.STATUS)
                .toString());
    }

    // ---- helpers

    /** Signed in with a cloud PC (album Sky) beside the device's music (album First). */
    private static ActivityController<MainActivity> start() throws Exception {
        // Providers are created on the main thread before any screen or service touches them.
        providers(false);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Gives the root path the host temp directory's real total and usable space, in
        // ShadowStatFs blocks, for any free-space check the app makes.
        ShadowStatFs.registerStats("/", blocks(tmp.getTotalSpace()), blocks(tmp.getUsableSpace()),
                blocks(tmp.getUsableSpace()));
        Steps.folders();
        // The manual_import_skip button is chosen on the way in; the controller is returned so a
        // test can drive the activity's lifecycle itself.
        return Steps.startSignedIn(R.id.manual_import_skip);
    }

    /**
     * As Android does when the app's process starts: the manifest's providers are created on the main
     * thread (Robolectric would make each on its first use, on whichever thread uses it), or made
     * afresh over the same files as after a restart.
     */
    private static void providers(boolean fresh) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider list is read from the package's own manifest through GET_PROVIDERS.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            if (fresh) {
                // Builds a new instance of the provider class named in the manifest and registers
                // it under its authority, in place of the one in use.
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class),
                        p.authority);
            } else {
                // Acquiring and closing a client only forces the provider to be created now, on
                // the calling thread.
                app.getContentResolver().acquireContentProviderClient(p.authority).close();
            }
        }
    }

    private static int blocks(long bytes) {
        // Whole blocks by integer division, clamped before the int cast: any quotient above
        // 2147483647 becomes 2147483647 instead of wrapping to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    private static AbsListView open(MainActivity activity, int drawerPos) {
        // Chooses the drawer entry with a settling allowance, then returns the list that is
        // showing.
        Steps.drawer(activity, drawerPos, 3000);
        return Steps.list(activity);
    }

    private List<String> column(Uri uri, String column) {
        return column(uri, column, null);
    }

    private List<String> column(Uri uri, String column, String selection, String... args) {
        return column(uri, column, selection, args, null);
    }

    /**
     * All column overloads end here: one column is projected and each row's first value is read
     * with getString, so numbers come back as their text; try-with-resources closes the cursor.
     */
    private List<String> column(Uri uri, String column, String selection, String[] args, String sortOrder) {
        List<String> out = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, sortOrder)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private static long rows(File db, String table) {
        // Opens the file read-only by path, outside any provider, and counts the table's rows with
        // queryNumEntries.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, table);
        }
    }

    private static ContentValues song(String objectId, int deleted) {
        ContentValues v = new ContentValues();
        v.put("object_id", objectId);
        v.put("is_deleted", deleted);
        return v;
    }

    private static ContentValues nowPlaying(String title) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        return v;
    }

    /**
     * Every record starts pending; the test later moves one to success.
     */
    private static ContentValues download(String title, int type) {
        ContentValues v = new ContentValues();
        v.put(DBDownload.TITLE, title);
        v.put(DBDownload.STATUS, DBDownload.STATUS_PENDING);
        v.put(DBDownload.TYPE, type);
        return v;
    }
}
