/*
 * Reads an audio file's tags on a background thread and hands the result to a MetadataListener on
 * the main thread. doInBackground reads only the first descriptor. A retriever is opened on its
 * byte range, the tags are read through readMetadata, and the retriever is released before the
 * result is returned. Any runtime failure, or a null descriptor, gives Metadata.empty() instead.
 * Cancelling clears the listener, so a cancelled task never reports.
 */
package com.talrodex.music.insurance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Extracts metadata from an audio file in the background
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements AsyncCallback {
    /**
     * Set by the constructor and cleared in onCancelled; onPostExecute calls it only while it is
     * non-null.
     */
    private MetadataListener callback = null;

    public MetadataTask(final MetadataListener cb) {
        this.callback = cb;
    }

    protected Metadata doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener stops a cancelled task from calling back into a component that may
        // be gone.
        callback = null;
    }

    protected void onPostExecute(Metadata metadata) {
        // Both checks are needed: isCancelled covers a cancel that happens after the background
        // work ends, and the null check covers a null listener passed to the constructor.
        if (!isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }

    /**
     * params must hold at least one element. Only params[0] is read, so any further descriptors
     * are ignored.
     */
    private static Metadata extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Metadata metadata;

        // Without a descriptor there is nothing to read
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];

                // The start offset and length limit reading to the descriptor's own region,
                // because an asset descriptor can point into a larger file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                metadata = readMetadata(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                metadata = Metadata.empty();
            } catch (RuntimeException e) {
                e.printStackTrace();
                metadata = Metadata.empty();
            } finally {
                // This runs on success and on failure alike, so the native retriever is freed on
                // every path through the try block.
                release(retriever);
            }
        } else {
            metadata = Metadata.empty();
        }

        return metadata;
    }

    /**
     * Reads the tags of the retriever's data source; {@link LocalTrackLoader} shares it.
     */
    static Metadata readMetadata(MediaMetadataRetriever retriever) {
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        String duration = null;
        String genre = null;

        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // Falls back to the album-artist tag when the track has no artist tag. If both are absent,
        // artist stays null.
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }

        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

        // Tags the file lacks reach the builder as null. Duration and year are passed as the raw
        // strings the retriever returns.
        return new Metadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbum(album)
                .setYear(year)
                .setDuration(duration)
                .setGenre(genre)
                .build();
    }

    /**
     * The IOException is printed and swallowed, so callers in finally blocks are never interrupted
     * by a failed release.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
