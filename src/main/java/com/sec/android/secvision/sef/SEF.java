/*
 * Reads and writes named data entries stored after a JPEG picture, in the layout described below.
 * Every reader finds the 20-byte end through readDirectory, which turns each directory record into
 * an Entry whose offset is already absolute in the file. The OrNull form turns failures and empty
 * directories into null, so the count and query methods return 0, null, -1 or false instead of
 * throwing. Every writer goes through writeWith, which loads the whole file, rebuilds the data and
 * directory from the existing entries plus the new ones, and rewrites the file in place. Each call
 * opens and closes the file itself, so no state is kept between calls.
 */
package com.sec.android.secvision.sef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SEF: a JPEG file that carries named data entries after its picture, so that any JPEG reader
 * still shows the picture.
 *
 * Layout, all numbers little-endian:
 * <pre>
 * [picture: the JPEG's own bytes]
 * [data: the entries' bytes, one after the other, in the order they were added]
 * [directory: per entry int keyLength, key (UTF-8), int dataType, int option,
 *             int offset (from the start of the data), int length]
 * [end, 20 bytes: int dataLength, int directoryLength, int entryCount, int version, "SEFT"]
 * </pre>
 * Everything is found from the end of the file, so the entries survive a rewrite of the JPEG's
 * own header (an EXIF edit) that keeps the bytes after the picture.
 * A file without that end is a plain file with no entries.
 */
public class SEF {
    private static final int MAGIC = 0x54464553; // "SEFT" read little-endian
    private static final int VERSION = 1;
    private static final int END_SIZE = 20;
    /**
     * checkAudioInJPEG collects only the entries of this type.
     */
    private static final int AUDIO_DATA_TYPE = 2160;

    /** The audio entries of a sound shot: their offsets from the start of the file and lengths. */
    public static class QdioJPEGData {
        /**
         * Offsets come from Entry.offset, so they already include the picture length and count
         * from the first byte of the file, not from the start of the data.
         */
        private final int[] mOffsets;
        private final int[] mLengths;

        /**
         * Both arrays are stored as given. Index i of each describes the same audio entry, in
         * directory order.
         */
        QdioJPEGData(int[] offsets, int[] lengths) {
            mOffsets = offsets;
            mLengths = lengths;
        }

        public int getStartOffset(int i) {
            return mOffsets[i];
        }

        public int getLength(int i) {
            return mLengths[i];
        }
    }

    /**
     * One directory record. After readDirectory, offset is absolute in the file. data is filled
     * only when an entry is about to be written, and then data.length, not the length field,
     * decides what writeWith records.
     */
    private static class Entry {
        String key;
        int dataType;
        int option;
        int offset;
        int length;
        byte[] data;
    }

    /** The picture's length and the directory of a SEF file. */
    private static class Directory {
        /**
         * Bytes before the data section; writeWith copies exactly this many bytes of the old file
         * as the picture.
         */
        int pictureLength;
        List<Entry> entries = new ArrayList<Entry>();
    }

    public static String getVersion() {
        // VERSION 1 gives "1.0".
        return VERSION + ".0";
    }

    public static boolean isSEFFile(File file) throws IOException {
        // True only when the end is valid and lists at least one entry; a valid end with zero
        // entries counts as not SEF.
        return getSEFDataCount(file) > 0;
    }

    public static int getSEFDataCount(String path) {
        return getSEFDataCount(new File(path));
    }

    public static int getSEFDataCount(File file) {
        Directory dir = readDirectoryOrNull(file);
        return dir == null ? 0 : dir.entries.size();
    }

    public static String[] listKeyNames(String path) {
        return listKeyNames(new File(path));
    }

    /** The key names in the order they were added, or null when the file has no entries. */
    public static String[] listKeyNames(File file) {
        Directory dir = readDirectoryOrNull(file);
        if (dir == null) {
            return null;
        }
        String[] names = new String[dir.entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = dir.entries.get(i).key;
        }
        return names;
    }

    public static byte[] getSEFData(String path, String keyName) throws IOException {
        return getSEFData(new File(path), keyName);
    }

    public static byte[] getSEFData(File file, String keyName) throws IOException {
        // Unlike the count methods, this throws when the end is missing or damaged. A valid file
        // without the key reaches the exception below. With duplicate keys, the first in directory
        // order wins.
        Directory dir = readDirectory(file);
        for (Entry entry : dir.entries) {
            if (entry.key.equals(keyName)) {
                // entry.offset is absolute, so it is read straight from the file without adding
                // the picture length.
                return readBytes(file, entry.offset, entry.length);
            }
        }
        throw new IOException("No SEF data '" + keyName + "' in " + file);
    }

    /** The data type of the first entry, or -1 when the file has no entries. */
    public static int getMajorDataType(String path) {
        Directory dir = readDirectoryOrNull(new File(path));
        // get(0) cannot fail, because readDirectoryOrNull returns null for an empty directory.
        return dir == null ? -1 : dir.entries.get(0).dataType;
    }

    public static boolean hasDataType(String path, int dataType) {
        Directory dir = readDirectoryOrNull(new File(path));
        if (dir != null) {
            for (Entry entry : dir.entries) {
                if (entry.dataType == dataType) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The offsets and lengths of the audio entries, or null when the file has none. */
    public static QdioJPEGData checkAudioInJPEG(String path) {
        Directory dir = readDirectoryOrNull(new File(path));
        if (dir == null) {
            return null;
        }
        // The result keeps directory order, which is the order the entries were added.
        List<Entry> audio = new ArrayList<Entry>();
        for (Entry entry : dir.entries) {
            if (entry.dataType == AUDIO_DATA_TYPE) {
                audio.add(entry);
            }
        }
        if (audio.isEmpty()) {
            return null;
        }
        int[] offsets = new int[audio.size()];
        int[] lengths = new int[audio.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = audio.get(i).offset;
            lengths[i] = audio.get(i).length;
        }
        return new QdioJPEGData(offsets, lengths);
    }

    /**
     * Adds an entry, or replaces the data of the entry with that key where it stands.
     * Returns 1 on success, -1 when the file can't be read or written.
     */
    public static int addSEFData(File file, String keyName, byte[] data, int dataType, int option) {
        try {
            Entry entry = new Entry();
            entry.key = keyName;
            entry.data = data;
            entry.dataType = dataType;
            entry.option = option;
            // A one-element list lets a single add reuse the same merge that copies many entries.
            List<Entry> added = new ArrayList<Entry>();
            added.add(entry);
            // writeWith works out the new entry's offset and length from data.length.
            writeWith(file, added);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** As addSEFData, with the data read from dataFile (which may be targetFile itself). */
    public static int addSEFDataFile(String targetFile, String keyName, String dataFile, int dataType,
                                     int option) {
        try {
            // The data is read fully before the target is touched, so dataFile may be targetFile:
            // its current bytes, end included, become the entry.
            byte[] data = Files.readAllBytes(new File(dataFile).toPath());
            return addSEFData(new File(targetFile), keyName, data, dataType, option);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Appends all of src's entries to dst; the number copied, or -1 when none could be. */
    public static int copyAllSEFData(File src, File dst) {
        try {
            Directory dir = readDirectory(src);
            // Data is read from src before dst is opened. The src offsets kept in each Entry are
            // not written out, because writeWith recomputes offsets for dst. So entries land after
            // dst's existing ones or replace same-named ones.
            for (Entry entry : dir.entries) {
                entry.data = readBytes(src, entry.offset, entry.length);
            }
            writeWith(dst, dir.entries);
            // Counts every entry read from src, including ones that replaced keys already in dst;
            // a src with a valid end but no entries yields 0.
            return dir.entries.size();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Rewrites file with its entries, where each added entry replaces its key's or goes last. */
    private static void writeWith(File file, List<Entry> added) throws IOException {
        // The whole file must be in memory before the FileOutputStream below truncates it, since
        // the old entries' bytes are copied out of this array.
        byte[] whole = Files.readAllBytes(file.toPath());
        Directory dir = readDirectoryOrNull(file);
        List<Entry> entries = new ArrayList<Entry>();
        // Without a valid, non-empty end the whole file is taken as the picture, so the first add
        // to a plain JPEG keeps all its bytes.
        int pictureLength = whole.length;
        if (dir != null) {
            pictureLength = dir.pictureLength;
            for (Entry entry : dir.entries) {
                entry.data = new byte[entry.length];
                // entry.offset is absolute here, so it indexes whole directly.
                System.arraycopy(whole, entry.offset, entry.data, 0, entry.length);
                entries.add(entry);
            }
        }
        // A replacement keeps the old position, so directory order stays insertion order. A key
        // already replaced earlier in this same list is replaced again.
        for (Entry entry : added) {
            int at = indexOf(entries, entry.key);
            if (at >= 0) {
                entries.set(at, entry);
            } else {
                entries.add(entry);
            }
        }

        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        // Running total of data bytes. Each entry's offset is the sum of the lengths before it,
        // and the final total becomes the end's dataLength. Example: a 1000-byte picture with
        // entry "a" of 10 bytes and entry "bc" of 20 bytes gets offsets 0 and 10. Its directory is
        // 21 + 22 = 43 bytes, and the file is 1000 + 30 + 43 + 20 = 1093 bytes.
        int offset = 0;
        for (Entry entry : entries) {
            byte[] key = entry.key.getBytes(StandardCharsets.UTF_8);
            directory.write(littleEndian(key.length));
            directory.write(key);
            // The stored length is data.length, not the length field, which may be stale for a
            // replaced or copied entry and is 0 for a new one.
            directory.write(littleEndian(entry.dataType, entry.option, offset, entry.data.length));
            offset += entry.data.length;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(whole, 0, pictureLength);
            for (Entry entry : entries) {
                out.write(entry.data);
            }
            directory.writeTo(out);
            // Written last, so readDirectory finds the end at fileLength - 20.
            out.write(littleEndian(offset, directory.size(), entries.size(), VERSION, MAGIC));
        } finally {
            out.close();
        }
    }

    /**
     * Returns the first match only, which is the same entry getSEFData would pick.
     */
    private static int indexOf(List<Entry> entries, String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each int becomes four bytes, low byte first; littleEndian(1) gives 1, 0, 0, 0.
     */
    private static byte[] littleEndian(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * Folds both an IOException and an empty directory into null, so callers need only one check
     * for "no entries".
     */
    private static Directory readDirectoryOrNull(File file) {
        try {
            Directory dir = readDirectory(file);
            return dir.entries.isEmpty() ? null : dir;
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the directory; an IOException when the file is missing, no SEF file or damaged. */
    private static Directory readDirectory(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long fileLength = in.length();
            if (fileLength < END_SIZE) {
                throw new IOException("Not a SEF file: " + file);
            }
            ByteBuffer end = ByteBuffer.wrap(read(in, fileLength - END_SIZE, END_SIZE))
                    .order(ByteOrder.LITTLE_ENDIAN);
            Directory dir = new Directory();
            int dataLength = end.getInt();
            int directoryLength = end.getInt();
            int count = end.getInt();
            // The version is skipped, not checked; only the magic decides whether a file is SEF.
            end.getInt();
            if (end.getInt() != MAGIC) {
                throw new IOException("Not a SEF file: " + file);
            }
            // Worked back from the end. In the 1093-byte example, directoryEnd is 1073,
            // directoryOffset is 1030 and pictureLength is 1030 - 30 = 1000.
            long directoryEnd = fileLength - END_SIZE;
            long directoryOffset = directoryEnd - directoryLength;
            // Rejects negative fields, and data plus directory longer than the file, before any
            // further read. Once this passes, directoryOffset is also non-negative.
            if (dataLength < 0 || directoryLength < 0 || count < 0 || directoryOffset - dataLength < 0) {
                throw new IOException("Damaged SEF end in " + file);
            }
            dir.pictureLength = (int) (directoryOffset - dataLength);
            ByteBuffer entries = ByteBuffer.wrap(read(in, directoryOffset, directoryLength))
                    .order(ByteOrder.LITTLE_ENDIAN);
            try {
                for (int i = 0; i < count; i++) {
                    Entry entry = new Entry();
                    int keyLength = entries.getInt();
                    // Checked before allocating, so a negative or oversized length never sizes the
                    // key array.
                    if (keyLength < 0 || keyLength > entries.remaining()) {
                        throw new IOException("Truncated SEF directory in " + file);
                    }
                    byte[] key = new byte[keyLength];
                    entries.get(key);
                    entry.key = new String(key, StandardCharsets.UTF_8);
                    entry.dataType = entries.getInt();
                    entry.option = entries.getInt();
                    int offset = entries.getInt();
                    entry.length = entries.getInt();
                    // Stored as absolute so readers seek straight to it; the check below still
                    // uses the relative offset.
                    entry.offset = dir.pictureLength + offset;
                    // The long sum keeps offset + length from wrapping past Integer.MAX_VALUE,
                    // which would let a bad entry pass.
                    if (offset < 0 || entry.length < 0 || (long) offset + entry.length > dataLength) {
                        throw new IOException("Damaged SEF entry '" + entry.key + "' in " + file);
                    }
                    dir.entries.add(entry);
                }
            } catch (RuntimeException e) {
                // getInt or get past the buffer's end throws BufferUnderflowException when count
                // promises more records than directoryLength holds. It becomes an IOException so
                // callers see one failure type.
                throw new IOException("Truncated SEF directory in " + file, e);
            }
            return dir;
        } finally {
            in.close();
        }
    }

    private static byte[] readBytes(File file, long offset, int length) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            return read(in, offset, length);
        } finally {
            in.close();
        }
    }

    /**
     * readFully throws EOFException when the file ends before length bytes have been read.
     */
    private static byte[] read(RandomAccessFile in, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.seek(offset);
        in.readFully(bytes);
        return bytes;
    }
}
