/*
 * Parses the first bytes of an audio stream for title, artist, album and year. read looks at the
 * 10-byte header to pick the ID3v2 parser or the RIFF parser, and each one fills the same public
 * fields. read returns null unless at least one field was set. Both parsers read forward from one
 * DataInputStream, so the stream must start at the file's first byte, and a stream that ends too
 * soon throws EOFException.
 */
package com.ixlevan.usaeasylistening;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Tags of an audio file: title, artist, album and year, read from an ID3v2 tag (MP3) or a RIFF INFO
 * chunk (WAV).
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** @return the tags at the start of the stream, or null when it has none that are known */
    static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Twelve bytes because a RIFF header is 12 bytes long, while an ID3 header needs only the
        // first 10.
        byte[] head = new byte[12];
        in.readFully(head, 0, 10);
        TrackInfo info = new TrackInfo();
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // Byte 3 is the ID3 major version, and bytes 6 to 9 hold the tag size without its
            // 10-byte header.
            readId3(in, head[3], synchsafe(head, 6), info);
        } else if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
            // Reads the rest of the 12-byte RIFF header (id, size and form type) so that readRiff
            // starts at the first chunk.
            in.readFully(head, 10, 2);
            readRiff(in, info);
        } else {
            return null;
        }
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /**
     * Joins the low seven bits of four bytes. For example, 00 00 02 01 gives 2 << 7 | 1 = 257.
     */
    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** ID3v2.3 and 2.4 text frames TIT2, TPE1, TALB, TYER / TDRC */
    private static void readId3(DataInputStream in, int version, int size, TrackInfo info) throws IOException {
        byte[] frame = new byte[10];
        for (int read = 0; read + 10 <= size; ) {
            in.readFully(frame);
            String id = new String(frame, 0, 4, "ISO-8859-1");
            // In version 4 the frame size is synchsafe, and in version 3 it is a plain big-endian
            // int. For example, 00 00 01 00 gives 128 in v2.4 and 256 in v2.3.
            int length = version >= 4 ? synchsafe(frame, 4)
                    : (frame[4] & 0xff) << 24 | (frame[5] & 0xff) << 16 | (frame[6] & 0xff) << 8 | (frame[7] & 0xff);
            // A zero first byte marks padding, and a frame that would run past the tag ends the
            // scan with the fields found so far.
            if (frame[0] == 0 || length <= 0 || read + 10 + length > size) {
                return;
            }
            byte[] data = new byte[length];
            in.readFully(data);
            read += 10 + length;
            if (id.equals("TIT2")) {
                info.title = id3Text(data);
            } else if (id.equals("TPE1")) {
                info.artist = id3Text(data);
            } else if (id.equals("TALB")) {
                info.album = id3Text(data);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                info.year = id3Text(data);
            }
        }
    }

    private static String id3Text(byte[] data) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // The first byte selects the text encoding, 0 to 3. Any other value is read as Latin-1.
        String charset = data[0] >= 0 && data[0] < charsets.length ? charsets[data[0]] : "ISO-8859-1";
        return new String(data, 1, data.length - 1, Charset.forName(charset)).replace("\0", "").trim();
    }

    /** the LIST INFO chunk: INAM, IART, IPRD, ICRD */
    private static void readRiff(DataInputStream in, TrackInfo info) throws IOException {
        byte[] header = new byte[8];
        while (true) {
            in.readFully(header);
            String id = new String(header, 0, 4, "ISO-8859-1");
            // The chunk length is little-endian, so a set top byte makes it negative and ends the
            // scan.
            int length = (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16 | (header[7] & 0xff) << 24;
            // Stops at the audio samples, so tags placed after the data chunk are never read.
            if (id.equals("data") || length < 0) {
                return;
            }
            // Chunks are padded to an even length. For example, a length of 5 reads 6 bytes so the
            // next header lines up.
            byte[] data = new byte[length + (length & 1)];
            in.readFully(data);
            if (id.equals("LIST") && length >= 4 && new String(data, 0, 4, "ISO-8859-1").equals("INFO")) {
                for (int at = 4; at + 8 <= length; ) {
                    String field = new String(data, at, 4, "ISO-8859-1");
                    int size = (data[at + 4] & 0xff) | (data[at + 5] & 0xff) << 8 | (data[at + 6] & 0xff) << 16 | (data[at + 7] & 0xff) << 24;
                    if (size < 0 || at + 8 + size > length) {
                        return;
                    }
                    String value = new String(data, at + 8, size, "UTF-8").replace("\0", "").trim();
                    if (field.equals("INAM")) {
                        info.title = value;
                    } else if (field.equals("IART")) {
                        info.artist = value;
                    } else if (field.equals("IPRD")) {
                        info.album = value;
                    } else if (field.equals("ICRD")) {
                        info.year = value;
                    }
                    // Skips the header, the value and any pad byte. For example, a size of 5 moves
                    // at forward by 14.
                    at += 8 + size + (size & 1);
                }
                // Only the first LIST INFO chunk is read.
                return;
            }
        }
    }
}
