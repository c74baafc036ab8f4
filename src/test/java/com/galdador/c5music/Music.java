/*
 * Builds a temp folder of silent 8-bit mono WAV files, plus a tags.tsv with each file's title,
 * artist, album, genre, track and duration in ms. Every add() writes the WAV, then rewrites
 * tags.tsv whole from the in-memory index, so the file always lists every track added so far.
 */
package com.galdador.c5music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a folder of short silent WAV tracks and their tags.tsv, as the stand-ins read it. */
final class Music {
    private final File mDir;
    private final StringBuilder mIndex = new StringBuilder("file\ttitle\tartist\talbum\tgenre\ttrack\tduration\n");

    Music(String name) throws IOException {
        mDir = Files.createTempDirectory(name).toFile();
    }

    File dir() {
        return mDir;
    }

    /** Adds a track of the given seconds; returns its file. */
    File add(String file, String title, String artist, String album, String genre, int track, int seconds)
            throws IOException {
        int rate = 8000;
        // At 8000 one-byte samples a second, 3 seconds gives 24000 data bytes and a 24044-byte
        // file.
        int data = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte RIFF header: chunk size 36 + data, a 16-byte PCM fmt chunk, one
        // channel, byte rate equal to the sample rate, block align 1, 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(data);
        File f = new File(mDir, file);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        mIndex.append(file).append('\t').append(title).append('\t').append(artist).append('\t').append(album)
                .append('\t').append(genre).append('\t').append(track).append('\t').append(seconds * 1000).append('\n');
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(mDir, "tags.tsv")), StandardCharsets.UTF_8)) {
            w.write(mIndex.toString());
        }
        return f;
    }
}
