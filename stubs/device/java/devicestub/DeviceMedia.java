// Stands in for a device's media decoder: tells Robolectric's MediaPlayer which sounds it can play (the app's raw
// resources and the MP3 files kept under the app's external files folder) and how long each plays, from the
// bitrate in the file's first MP3 frame header. Anything else stays unplayable, so MediaPlayer.create returns null.
package devicestub;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class DeviceMedia {
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    // Robolectric resets the provider after each test: install before the app plays
    public static void install(Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                String pkg = context.getPackageName();
                for (Field field : Class.forName(pkg + ".R$raw").getFields()) {
                    int id = field.getInt(null);
                    if (DataSource.toDataSource("android.resource://" + pkg + "/" + id).equals(source))
                        try (InputStream in = context.getResources().openRawResource(id)) { return mp3Info(in.readAllBytes()); }
                }
                File file = find(context.getExternalFilesDir(null), source);
                if (file != null)
                    try (InputStream in = new FileInputStream(file)) { return mp3Info(in.readAllBytes()); }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    private static File find(File dir, DataSource source) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            File found = file.isDirectory() ? find(file, source)
                    : DataSource.toDataSource(file.getPath()).equals(source)
                      || DataSource.toDataSource("file://" + file.getPath()).equals(source) ? file : null;
            if (found != null) return found;
        }
        return null;
    }

    // Duration = audio bytes * 8 / bitrate of the first Layer III frame (after any ID3v2 tag); null if not MP3
    static ShadowMediaPlayer.MediaInfo mp3Info(byte[] data) {
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        for (int i = start; i + 2 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xE6) != 0xE2) continue; // frame sync, Layer III
            int version = (data[i + 1] >> 3) & 3, index = (data[i + 2] >> 4) & 0xF;
            if (version == 1 || index == 0 || index == 15) continue;
            int kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index];
            return new ShadowMediaPlayer.MediaInfo((int) ((data.length - i) * 8L / kbps), 0);
        }
        return null;
    }
}
