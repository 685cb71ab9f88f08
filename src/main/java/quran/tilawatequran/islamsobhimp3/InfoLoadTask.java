package quran.tilawatequran.islamsobhimp3;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Common base of the track-info lookups. A subclass computes a TrackInfo (stream statistics) or a
 * TrackMetadata (file tags, null when none) off the main thread; the result then goes to the
 * listener the screen gave, in the form it understands. A Handler.Callback and a FileInfoListener
 * get a TrackInfo, TrackInfo.empty() for a file.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, Object> {
    protected final Object listener;

    protected InfoLoadTask(Object listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : TrackInfo.empty();

        if (listener instanceof MetadataListener) {
            ((MetadataListener) listener).onMetadata(result instanceof TrackMetadata ? (TrackMetadata) result : null);
        } else if (listener instanceof FileInfoListener) {
            ((FileInfoListener) listener).onTrackInfoAvailable(info);
        } else if (listener instanceof Handler.Callback) {
            ((Handler.Callback) listener).handleMessage(Message.obtain(null, 0, info));
        }
    }

    /**
     * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of a file: title, artist, album and
     * year. Returns null when the file does not start with one; the stream is then 10 bytes on.
     */
    static TrackMetadata readId3v2(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];

        data.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];

        data.readFully(tag);
        if ((header[5] & 0x80) != 0 && version < 4) {
            tag = resync(tag);
        }
        // An extended header is skipped: its size leaves itself out in 2.3 and counts itself in 2.4.
        int pos = (header[5] & 0x40) == 0 ? 0 : version < 4 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        int idLength = version == 2 ? 3 : 4;
        int frameHeader = version == 2 ? 6 : 10;
        TrackMetadata metadata = new TrackMetadata();

        while (pos >= 0 && pos + frameHeader <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            int size = version == 2 ? int32(tag, pos + 2) & 0xFFFFFF : version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            int start = pos + frameHeader;

            if (size < 0 || start + size > tag.length) {
                break;
            }
            if ("TT2".equals(id) || "TIT2".equals(id)) {
                metadata.title = text(tag, start, size);
            } else if ("TP1".equals(id) || "TPE1".equals(id)) {
                metadata.artist = text(tag, start, size);
            } else if ("TAL".equals(id) || "TALB".equals(id)) {
                metadata.album = text(tag, start, size);
            } else if ("TYE".equals(id) || "TYER".equals(id) || "TDRC".equals(id)) {
                String date = text(tag, start, size);
                metadata.year = date.length() > 4 ? date.substring(0, 4) : date;
            }
            pos = start + size;
        }
        return metadata;
    }

    /**
     * Reads the 128-byte ID3v1 tag that ends a file. Returns null without one.
     */
    static TrackMetadata readId3v1(byte[] tail) throws UnsupportedEncodingException {
        if (tail.length < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();

        metadata.title = latin1(tail, 3, 30);
        metadata.artist = latin1(tail, 33, 30);
        metadata.album = latin1(tail, 63, 30);
        metadata.year = latin1(tail, 93, 4);
        return metadata;
    }

    /**
     * Reads a stream to its end and returns its last bytes, at most length of them.
     */
    static byte[] readTail(InputStream in, int length) throws IOException {
        byte[] tail = new byte[length];
        byte[] buffer = new byte[8192];
        int kept = 0;
        int count;

        while ((count = in.read(buffer)) > 0) {
            if (count >= length) {
                System.arraycopy(buffer, count - length, tail, 0, length);
                kept = length;
            } else {
                int drop = Math.max(0, kept + count - length);
                System.arraycopy(tail, drop, tail, 0, kept - drop);
                kept -= drop;
                System.arraycopy(buffer, 0, tail, kept, count);
                kept += count;
            }
        }
        return kept == length ? tail : Arrays.copyOf(tail, kept);
    }

    // A text frame: one encoding byte, then the text, which may end in or be split by NULs.
    private static String text(byte[] tag, int start, int size) throws UnsupportedEncodingException {
        if (size < 1) {
            return "";
        }
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[start];
        String value = new String(tag, start + 1, size - 1, charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
        int end = value.indexOf('\0');

        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static String latin1(byte[] bytes, int start, int length) throws UnsupportedEncodingException {
        String value = new String(bytes, start, length, "ISO-8859-1");
        int end = value.indexOf('\0');

        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7F) << 21 | (b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | (b[i + 3] & 0x7F);
    }

    // Undoes unsynchronisation: every 0xFF 0x00 pair stands for a lone 0xFF.
    private static byte[] resync(byte[] tag) {
        byte[] out = new byte[tag.length];
        int n = 0;

        for (int i = 0; i < tag.length; i++) {
            out[n++] = tag[i];
            if ((tag[i] & 0xFF) == 0xFF && i + 1 < tag.length && tag[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
