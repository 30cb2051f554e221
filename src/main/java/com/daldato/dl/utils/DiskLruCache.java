package com.daldato.dl.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of files in one directory, at most maxSize bytes in all; the least recently used
 * entries are dropped first. Value i of an entry is the file "key.i", so committed entries are
 * found again when the cache is opened anew, and the use order is kept in the files' last
 * modified times. An edit writes "key.i.tmp" files, which commit renames and abort deletes.
 */
public final class DiskLruCache {
    private static final String TMP = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size;
    /** Entry sizes in use order, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Keys with an open Editor: a second edit of one gets null, and trimming skips them.
     */
    private final Set<String> editing = new HashSet<String>();
    private TrimCallback trimCallback;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, finding the entries committed there before. appVersion is
     * not stored: the entries do not depend on it.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) {
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        // listFiles gives null for a missing or unreadable directory, and the cache then opens
        // empty.
        File[] files = directory.listFiles();
        if (files != null) {
            // Oldest first, so the most recently used entries end up last.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    // This compares rather than subtracts, since the difference of two longs cast
                    // to int could overflow.
                    return x < y ? -1 : (x == y ? 0 : 1);
                }
            });
            for (File file : files) {
                String name = file.getName();
                // lastIndexOf keeps dots inside the key: "a.b.1" is value 1 of key "a.b".
                int dot = name.lastIndexOf('.');
                // This is tested before the dot, so "k.0.tmp" is never read as a key "k.0".
                if (name.endsWith(TMP)) {
                    // an edit that never ended
                    file.delete();
                } else if (dot > 0) {
                    String key = name.substring(0, dot);
                    // Each value file of a key passes here, and putting the key again moves it
                    // later, so it ranks by its newest file.
                    long length = cache.length(key);
                    // An entry missing any value file is not loaded.
                    if (length >= 0) {
                        cache.entries.put(key, length);
                    }
                }
            }
            // The sizes are summed after the loop, since a key may be put several times above.
            for (long length : cache.entries.values()) {
                cache.size += length;
            }
        }
        // Entries on disk beyond maxSize are dropped right away.
        cache.trimToSize();
        return cache;
    }

    public synchronized void setTrimCallback(TrimCallback trimCallback) {
        this.trimCallback = trimCallback;
    }

    /**
     * The committed entry for key, now the most recently used; null when there is none.
     */
    public synchronized Snapshot get(String key) {
        // entries.get also makes the key most recently used in memory, and the file times keep
        // that order for the next open.
        if (entries.get(key) == null) {
            return null;
        }
        File[] files = new File[valueCount];
        // All values get the same time, so they sort together on the next open.
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            files[i] = file(key, i);
            files[i].setLastModified(now);
        }
        return new Snapshot(files);
    }

    /**
     * Starts an edit of key; null while another edit of it is under way.
     */
    public synchronized Editor edit(String key) {
        // Set.add returns false when the key is already being edited.
        return editing.add(key) ? new Editor(key) : null;
    }

    /** Drops least recently used entries until the cache fits maxSize. */
    public synchronized void flush() {
        trimToSize();
    }

    private void trimToSize() {
        boolean trimmed = false;
        Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
        // This stops when the cache fits or only edited entries remain, and those can leave size
        // above maxSize.
        while (size > maxSize && iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // An entry under edit is kept, because its commit replaces its size.
            if (!editing.contains(entry.getKey())) {
                for (int i = 0; i < valueCount; i++) {
                    file(entry.getKey(), i).delete();
                }
                size -= entry.getValue();
                iterator.remove();
                trimmed = true;
            }
        }
        if (trimmed && trimCallback != null) {
            // This reports the size left, and only when an entry was dropped.
            trimCallback.onTrimSize((int) size);
        }
    }

    /** Total length of the entry's files; -1 when one of them is missing. */
    private long length(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = file(key, i);
            if (!file.isFile()) {
                return -1;
            }
            length += file.length();
        }
        return length;
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tmpFile(String key, int index) {
        return new File(directory, key + "." + index + TMP);
    }

    public interface TrimCallback {
        void onTrimSize(int currentSize);
    }

    public static final class Snapshot {
        private final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        public File getFile(int index) {
            return files[index];
        }
    }

    /**
     * Writes the values of one entry; they replace the entry's old values only on commit.
     */
    public final class Editor {
        private final String key;
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // This writes only the tmp file; the committed value stays until commit.
            return new FileOutputStream(tmpFile(key, index));
        }

        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                // A commit or abort after the first one does nothing.
                if (done) {
                    return;
                }
                done = true;
                editing.remove(key);
                // The old size comes out first, so size never counts the entry twice.
                Long old = entries.remove(key);
                if (old != null) {
                    size -= old;
                }
                for (int i = 0; i < valueCount; i++) {
                    File file = file(key, i);
                    // renameTo may fail onto an existing file on some systems, so the old value
                    // goes first.
                    file.delete();
                    if (!tmpFile(key, i).renameTo(file)) {
                        // One failed value drops the whole entry, both old and tmp files; the key
                        // is already out of entries.
                        for (int j = 0; j < valueCount; j++) {
                            file(key, j).delete();
                            tmpFile(key, j).delete();
                        }
                        throw new IOException("value " + i + " of " + key + " was not written");
                    }
                }
                // All files exist after the renames, so this is never -1.
                long length = length(key);
                entries.put(key, length);
                size += length;
                // The new entry is last in use order, so older ones go first; it goes too if it
                // alone exceeds maxSize.
                trimToSize();
            }
        }

        public void abort() {
            synchronized (DiskLruCache.this) {
                if (done) {
                    return;
                }
                done = true;
                editing.remove(key);
                // Only tmp files are deleted; a committed value stays as it was.
                for (int i = 0; i < valueCount; i++) {
                    tmpFile(key, i).delete();
                }
            }
        }
    }
}
