/*
 * Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry serves: the
 * transcoder that network/Upload hands a picked video to. It reads the video's tracks with the
 * platform's MediaExtractor and asks the strategy for each track's output format; where the
 * strategy passes every track through, the video is written unchanged. Re-encoding needs the
 * device's codecs, which this host lacks: such a video fails, as on a device without them.
 * The listener is called on the main thread.
 */
package net.ypresto.androidtranscoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTranscoder {
    private static final MediaTranscoder INSTANCE = new MediaTranscoder();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    public Future<Void> transcodeVideo(final String inPath, final String outPath,
                                       final MediaFormatStrategy outFormatStrategy,
                                       final Listener listener) throws IOException {
        return executor.submit(() -> {
            try {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(inPath);
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    MediaFormat input = extractor.getTrackFormat(track);
                    String mime = input.getString(MediaFormat.KEY_MIME);
                    MediaFormat output = mime.startsWith("video/") ? outFormatStrategy.createVideoOutputFormat(input)
                            : mime.startsWith("audio/") ? outFormatStrategy.createAudioOutputFormat(input) : null;
                    if (output != null) {
                        throw new IOException("no encoder for " + output + " on this device");
                    }
                }
                extractor.release();
                Files.copy(Paths.get(inPath), Paths.get(outPath), StandardCopyOption.REPLACE_EXISTING);
                main.post(() -> {
                    listener.onTranscodeProgress(1.0);
                    listener.onTranscodeCompleted();
                });
            } catch (Exception e) {
                main.post(() -> listener.onTranscodeFailed(e));
            }
            return null;
        });
    }
}
