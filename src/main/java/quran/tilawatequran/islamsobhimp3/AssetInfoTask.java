package quran.tilawatequran.islamsobhimp3;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file shipped in the assets: the ID3v2 tag at its start, or else the
 * ID3v1 tag in its last 128 bytes. The result is null when the file has no tags. The descriptor
 * is closed when done.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    public AssetInfoTask(FileInfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(Handler.Callback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];

        try {
            InputStream in = file.createInputStream();

            try {
                TrackMetadata tags = readId3v2(in);

                if (tags == null) {
                    // readId3v2 has read the first 10 bytes.
                    in.skip(Math.max(0, file.getLength() - 10 - 128));
                    tags = readId3v1(readTail(in, 128));
                }
                return tags;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
