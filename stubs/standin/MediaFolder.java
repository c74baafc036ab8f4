/*
 * Stand-in helper, not part of the app: reads a folder of audio files on this machine and
 * the small index of their tags beside them (tags.tsv), and adds a track's line to that index.
 * The media store, cloud PC and DLNA server stand-ins take their content from such a folder,
 * named by a system property.
 *
 * tags.tsv: a header line naming the columns (file, title, artist, album, album_artist, genre,
 * composer, year, track, duration in ms), then one tab-separated line per file.
 * A file with no line gets its name as title.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaFolder {
    public static final String DEVICE = "c5music.device.music";
    public static final String CLOUD_PC = "c5music.cloudpc.music";
    public static final String DLNA = "c5music.dlna.music";
    public static final String INDEX = "tags.tsv";
    /** The columns of a new index, in the order append takes a track's values. */
    public static final String[] COLUMNS = {
        "file", "title", "artist", "album", "album_artist", "genre", "composer", "year", "track", "duration"
    };

    public static final class Track {
        public File file;
        public String title, artist, album, albumArtist, genre, composer, year;
        public int track;
        public long duration;

        public String extension() {
            String n = file.getName();
            int dot = n.lastIndexOf('.');
            return dot < 0 ? "" : n.substring(dot + 1).toLowerCase();
        }

        public String mimeType() {
            String e = extension();
            return e.equals("mp3") ? "audio/mpeg" : e.equals("m4a") ? "audio/mp4" : "audio/" + e;
        }
    }

    private MediaFolder() {
    }

    /** The folder a setting names, or null when it names none. */
    public static File dir(String property) {
        String p = System.getProperty(property);
        return p == null || p.isEmpty() ? null : new File(p);
    }

    /** The audio files of the folder the setting names, sorted by file name, with their tags. */
    public static List<Track> read(String property) {
        File dir = dir(property);
        return dir == null ? new ArrayList<Track>() : read(dir);
    }

    public static List<Track> read(File dir) {
        List<Track> tracks = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return tracks;
        }
        Arrays.sort(files);
        Map<String, Map<String, String>> tags = readIndex(new File(dir, INDEX));
        for (File f : files) {
            if (!f.isFile() || f.getName().equals(INDEX) || f.getName().startsWith(".")) {
                continue;
            }
            Map<String, String> t = tags.get(f.getName());
            if (t == null) {
                t = new HashMap<>();
            }
            Track track = new Track();
            track.file = f;
            String name = f.getName();
            track.title = t.getOrDefault("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            track.artist = t.get("artist");
            track.album = t.get("album");
            track.albumArtist = t.get("album_artist");
            track.genre = t.get("genre");
            track.composer = t.get("composer");
            track.year = t.get("year");
            track.track = parseInt(t.get("track"));
            track.duration = parseInt(t.get("duration"));
            tracks.add(track);
        }
        return tracks;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Map<String, String>> readIndex(File index) {
        Map<String, Map<String, String>> rows = new HashMap<>();
        if (!index.isFile()) {
            return rows;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(index))) {
            String line = r.readLine();
            if (line == null) {
                return rows;
            }
            String[] header = line.split("\t");
            while ((line = r.readLine()) != null) {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < header.length && i < cells.length; i++) {
                    if (!cells[i].isEmpty()) {
                        row.put(header[i].trim(), cells[i]);
                    }
                }
                if (row.containsKey("file")) {
                    rows.put(row.get("file"), row);
                }
            }
        } catch (IOException e) {
            // an unreadable index leaves the files with their names only
        }
        return rows;
    }

    /**
     * Adds a track's line to the folder's index: values in COLUMNS order (null for none), written
     * in the order of the index's header, which is written first when there is no index yet.
     */
    public static void append(File dir, String... values) throws IOException {
        synchronized (MediaFolder.class) {
            File index = new File(dir, INDEX);
            String[] header = COLUMNS;
            StringBuilder line = new StringBuilder();
            if (index.isFile() && index.length() > 0) {
                try (BufferedReader r = new BufferedReader(new FileReader(index))) {
                    header = r.readLine().split("\t");
                }
                try (RandomAccessFile f = new RandomAccessFile(index, "r")) {
                    f.seek(f.length() - 1);
                    if (f.read() != '\n') {
                        line.append('\n');
                    }
                }
            } else {
                line.append(String.join("\t", COLUMNS)).append('\n');
            }
            List<String> columns = Arrays.asList(COLUMNS);
            for (int i = 0; i < header.length; i++) {
                int j = columns.indexOf(header[i].trim());
                String value = j >= 0 && j < values.length ? values[j] : null;
                line.append(i == 0 ? "" : "\t").append(value == null ? "" : value.replaceAll("[\\t\\n\\r]", " "));
            }
            try (Writer w = new FileWriter(index, true)) {
                w.write(line.append('\n').toString());
            }
        }
    }
}
