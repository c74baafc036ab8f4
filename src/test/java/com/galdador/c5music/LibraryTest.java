/*
 * Checks the phone library lists (songs, albums, artists, genres) against one generated device
 * folder, plus an empty folder and a partly untagged one. start() writes the 66-track folder once
 * per JVM, sets MediaFolder.DEVICE to it, then installs and launches the app. open() picks a
 * drawer row and tap() opens a list row; both return the visible row texts. Expected values follow
 * from the layout in start(): album i/2, artist album%4, genre album%3, track 2 - i%2, one second
 * each.
 */
package com.galdador.c5music;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;

/**
 * The phone library (PCloudMusicFrag, PCloudMusicContentFrag, DataManager paging) from the app's
 * start: 66 songs (pages of 60) on 33 albums (pages of 30), 4 artists, 3 genres.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final String[] ARTISTS = {"Ann", "Bob", "Cid", "Dee"};
    private static final String[] GENRES = {"Rock", "Jazz", "Folk"};
    /**
     * One-based drawer rows; open() subtracts one before passing them to Steps.drawer.
     */
    private static final int SONGS = 2, PLAYLISTS = 3, ALBUMS = 4, GENRE = 5, ARTIST = 6; // drawer rows
    /**
     * Static, so the 66 tracks are written once and reused by later tests in the same JVM.
     */
    private static File sFolder;
    private MainActivity mActivity;

    /** Song i is on album i/2 as track 2 - i%2, so an album's track order is the reverse of its title order. */
    private void start(boolean empty) throws Exception {
        if (sFolder == null) {
            Music music = new Music("device");
            for (int i = 0; i < 66; i++) {
                // Two songs per album: songs 10 and 11 both land on Album 05, by Bob (5%4 = 1) in
                // Rock (5%3 = 2).
                int album = i / 2;
                music.add(String.format("t%02d.wav", i), String.format("Song %02d", i), ARTISTS[album % 4],
                        String.format("Album %02d", album), GENRES[album % 3], 2 - i % 2, 1);
            }
            sFolder = music.dir();
        }
        // An empty run uses a fresh empty temp folder instead of the shared one.
        String dir = empty ? Files.createTempDirectory("empty").toString() : sFolder.getPath();
        // Set before Host.install and the launch, so the folder is chosen before the app starts.
        System.setProperty(MediaFolder.DEVICE, dir);
        Host.install();
        mActivity = Host.launch(MainActivity.class);
    }

    private List<String> open(int drawerRow) {
        Steps.drawer(mActivity, drawerRow - 1, 2000);
        return Steps.rows(mActivity);
    }

    private List<String> tap(int pos) {
        Steps.tap(Steps.list(mActivity), pos, 2000);
        return Steps.rows(mActivity);
    }

    @Test
    public void songsListEverySongAcrossPages() throws Exception {
        start(false);
        List<String> rows = open(SONGS);
        // 66 rows show the list went past the 60-song first page.
        assertEquals(66, rows.size());
        for (int i = 0; i < 66; i++) {
            assertEquals(String.format("Song %02d | Album %02d , %s , 00:01", i, i / 2, ARTISTS[i / 2 % 4]), rows.get(i));
        }
    }

    @Test
    public void albumsListEveryAlbumAcrossPagesWithItsSongCount() throws Exception {
        start(false);
        List<String> rows = open(ALBUMS);
        // 33 rows likewise show the list crossed the 30-album page.
        assertEquals(33, rows.size());
        for (int i = 0; i < 33; i++) {
            assertEquals(String.format("Album %02d | %s , 2 songs", i, ARTISTS[i % 4]), rows.get(i));
        }
    }

    @Test
    public void artistsCountTheirAlbumsAndSongs() throws Exception {
        start(false);
        // Ann gets albums 0, 4, ..., 32, nine albums of two songs; Bob, Cid and Dee get eight
        // each.
        assertEquals("[Ann | 9 albums , 18 songs, Bob | 8 albums , 16 songs, Cid | 8 albums , 16 songs, "
                + "Dee | 8 albums , 16 songs]", open(ARTIST).toString());
    }

    @Test
    public void genresCountTheirAlbumsAndSongs() throws Exception {
        start(false);
        // Each genre gets every third album, 11 albums and 22 songs, and the rows come sorted by
        // genre name.
        assertEquals("[Folk | 11 albums , 22 songs, Jazz | 11 albums , 22 songs, Rock | 11 albums , 22 songs]",
                open(GENRE).toString());
    }

    @Test
    public void aSongWithNoGenreFormsNoGenreRowButIsListedUnderSongs() throws Exception {
        Music music = new Music("untagged");
        File tagged = music.add("a.wav", "Alpha", "Ann", "Album A", "Rock", 1, 1);
        Files.copy(tagged.toPath(), new File(music.dir(), "b.wav").toPath()); // no tags line, no genre
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        mActivity = Host.launch(MainActivity.class);
        // Only a.wav has a tags row, so Rock counts one album and one song, while the song list
        // still has both files.
        assertEquals("[Rock | 1 album , 1 song]", open(GENRE).toString());
        assertEquals(2, open(SONGS).size());
    }

    @Test
    public void anAlbumListsItsSongsInTrackOrderUnderItsHeader() throws Exception {
        start(false);
        open(ALBUMS);
        // Album 05 holds song 10 (track 2) and song 11 (track 1), so Song 11 comes first; the
        // header adds two one-second songs to 00:02.
        assertEquals("[Album 05 | Bob | 2 songs , 00:02, Song 11 | 00:01, Song 10 | 00:01]", tap(5).toString());
    }

    @Test
    public void anArtistListsItsSongsUnderTheirAlbums() throws Exception {
        start(false);
        open(ARTIST);
        // Artists come in name order, so row 3 is Dee, owner of albums 3, 7, ..., 31. Each album
        // gives a header plus two songs, 8 x 3 = 24 rows, with its odd-numbered track-1 song
        // before the even one.
        List<String> rows = tap(3);
        assertEquals(24, rows.size());
        for (int k = 0; k < 8; k++) {
            int album = 3 + 4 * k;
            assertEquals(String.format("Album %02d | Dee | 2 songs , 00:02", album), rows.get(3 * k));
            assertEquals(String.format("Song %02d | 00:01", 2 * album + 1), rows.get(3 * k + 1));
            assertEquals(String.format("Song %02d | 00:01", 2 * album), rows.get(3 * k + 2));
        }
    }

    @Test
    public void aGenreListsItsSongs() throws Exception {
        start(false);
        open(GENRE);
        // Row 2 of the name-sorted genres is Rock, which has albums 0, 3, ..., 30.
        List<String> rows = tap(2);
        assertEquals(22, rows.size());
        // Ordered by track number, then title.
        assertEquals("Song 01 | Album 00 , Ann , 00:01", rows.get(0));
        // The eleven odd songs (track 1) fill rows 0 to 10, and the even ones (track 2) fill rows
        // 11 to 21.
        assertEquals("Song 61 | Album 30 , Cid , 00:01", rows.get(10));
        assertEquals("Song 00 | Album 00 , Ann , 00:01", rows.get(11));
        assertEquals("Song 60 | Album 30 , Cid , 00:01", rows.get(21));
    }

    @Test
    public void anEmptyFolderShowsTheNoContentText() throws Exception {
        start(true);
        // The one empty folder is checked in each section in turn within a single launch.
        for (int row : new int[] {SONGS, ALBUMS, GENRE, ARTIST}) {
            assertEquals(0, open(row).size());
            assertEquals("No items", Screen.texts(mActivity.findViewById(R.id.details)));
        }
    }
}
