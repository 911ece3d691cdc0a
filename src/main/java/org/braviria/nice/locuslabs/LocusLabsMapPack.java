/*
 * Copies a tar archive out of the assets onto disk on a worker thread and reports the outcome on
 * the main thread. installMapPack picks the pack: the given name, or the newest by name. It
 * compares that name with the one stored in the marker file and unpacks only when they differ.
 * untar then reads 512-byte blocks through readBlock and decodes headers with readString and
 * readSize. The marker is written only after a complete unpack, so a failed run is tried again
 * next time. Existing files are overwritten, never deleted.
 */
package org.braviria.nice.locuslabs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Installs an offline LocusLabs map pack shipped in the app's assets as
 * "locuslabs/android-&lt;accountId&gt;-&lt;date&gt;.tar": the tar is unpacked into the app's files
 * directory under "locuslabs", once per pack.
 */
public class LocusLabsMapPack {

    private static final String ASSETS_DIR = "locuslabs";
    private static final String INSTALL_DIR = "locuslabs";
    /**
     * Holds the name of the pack last installed.
     */
    private static final String INSTALLED_MARKER = ".installed";
    /**
     * The fixed tar unit: every header and every entry's data are padded to whole 512-byte blocks.
     */
    private static final int BLOCK_SIZE = 512;

    public interface OnUnpackCallback {
        /**
         * (true, null) installed; (false, error) failed; (false, null) no pack needed.
         */
        void onUnpack(boolean successful, Exception error);
    }

    /**
     * packName null picks the newest pack of the account. No pack in the assets, or the pack
     * already installed, means no pack is needed. Unpacks on a background thread; the callback
     * runs on the main thread.
     */
    public static void installMapPack(final Context context, final String accountId, final String packName,
                                      final OnUnpackCallback callback) {
        // Bound to the main looper, so the callback is posted there whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successful = false;
                Exception error = null;

                try {
                    // An IOException from listing the assets, opening the pack, unpacking or the
                    // marker is caught below and reported as the error.
                    String pack = packName != null ? packName : findNewestPack(context, accountId);
                    File dir = new File(context.getFilesDir(), INSTALL_DIR);
                    File marker = new File(dir, INSTALLED_MARKER);

                    // readMarker gives null when nothing has been installed, so any pack differs;
                    // an equal name skips the unpack and reports (false, null).
                    if (pack != null && !pack.equals(readMarker(marker))) {
                        InputStream in = new BufferedInputStream(context.getAssets().open(ASSETS_DIR + "/" + pack));
                        try {
                            untar(in, dir);
                        } finally {
                            in.close();
                        }
                        // Written last, so if untar throws, the old marker stays and the next call
                        // unpacks again.
                        writeMarker(marker, pack);
                        successful = true;
                    }
                } catch (IOException e) {
                    error = e;
                }

                final boolean result = successful;
                final Exception resultError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUnpack(result, resultError);
                    }
                });
            }
        }).start();
    }

    /**
     * The pack names carry their date, so the newest is the greatest name. Null when there is none.
     */
    private static String findNewestPack(Context context, String accountId) throws IOException {
        // For account "X" the prefix is "android-X-"; among matching .tar names the greatest by
        // String.compareTo wins.
        String prefix = "android-" + accountId + "-";
        String newest = null;
        String[] names = context.getAssets().list(ASSETS_DIR);

        // list can return null; with no names, newest stays null and no pack is needed.
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix) && name.endsWith(".tar") && (newest == null || name.compareTo(newest) > 0))
                    newest = name;
            }
        }
        return newest;
    }

    /**
     * Writes the directories and regular files of a tar (ustar) stream under dir.
     */
    private static void untar(InputStream in, File dir) throws IOException {
        byte[] header = new byte[BLOCK_SIZE];
        byte[] buffer = new byte[BLOCK_SIZE];

        while (readBlock(in, header)) {
            // Two zero blocks end the archive; one is enough to stop.
            if (header[0] == 0)
                break;

            // ustar header fields: name at offset 0 (100 bytes), size at 124 (12), type at 156,
            // prefix at 345 (155). A non-empty prefix is joined before the name with "/".
            String name = readString(header, 0, 100);
            String prefix = readString(header, 345, 155);
            if (prefix.length() > 0)
                name = prefix + "/" + name;
            long size = readSize(header);
            byte type = header[156];

            File file = new File(dir, name);
            OutputStream out = null;

            // Type '5' is a directory and '0' or NUL a regular file. Any other type creates
            // nothing, but its data blocks are still read past below.
            if (type == '5') {
                file.mkdirs();
            } else if (type == '0' || type == 0) {
                // Parent directories are created because an entry may come before the entry for
                // its directory.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            }

            try {
                // Data fills whole blocks and only the first size bytes are written; for size
                // 1000, two blocks are read, 512 then 488 bytes are written, and left ends at -24.
                long left = size;
                while (left > 0) {
                    if (!readBlock(in, buffer))
                        throw new IOException("Truncated map pack entry " + name);
                    if (out != null)
                        out.write(buffer, 0, (int) Math.min(left, BLOCK_SIZE));
                    left -= BLOCK_SIZE;
                }
            } finally {
                // Closed even when a truncated entry throws inside the loop.
                if (out != null)
                    out.close();
            }
        }
    }

    private static boolean readBlock(InputStream in, byte[] block) throws IOException {
        int read = 0;
        while (read < block.length) {
            // read may return fewer bytes than asked, so the loop runs until the block is full or
            // the stream ends.
            int count = in.read(block, read, block.length - read);
            if (count < 0)
                break;
            read += count;
        }
        // A clean end of stream (0 bytes read) returns false; a partly read block means the
        // archive was cut off, and it throws.
        if (read > 0 && read < block.length)
            throw new IOException("Truncated map pack");
        return read == block.length;
    }

    /**
     * A NUL-terminated ASCII field of a tar header.
     */
    private static String readString(byte[] header, int offset, int length) {
        int end = offset;
        // Stops at the first NUL or at the field's end; a field that fills its full width has no
        // NUL.
        while (end < offset + length && header[end] != 0)
            end++;
        return new String(header, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /**
     * The entry size, an octal number.
     */
    private static long readSize(byte[] header) throws IOException {
        String size = readString(header, 124, 12).trim();
        try {
            // trim removes space padding. Example: "00000001750" in octal is 1*512 + 7*64 + 5*8 =
            // 1000; an empty field means size 0.
            return size.isEmpty() ? 0 : Long.parseLong(size, 8);
        } catch (NumberFormatException e) {
            throw new IOException("Bad map pack entry size " + size);
        }
    }

    private static String readMarker(File marker) throws IOException {
        if (!marker.exists())
            return null;
        // The whole file is the pack name, with no newline added by writeMarker, so an exact
        // equals works in installMapPack.
        return new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
    }

    private static void writeMarker(File marker, String pack) throws IOException {
        Files.write(marker.toPath(), pack.getBytes(StandardCharsets.UTF_8));
    }
}
