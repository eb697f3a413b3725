package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteReadException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteWriteException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreRuntimeException;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.IndexEntry;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * A segment's index file: one 8-byte IndexEntry for each log entry, in order. Operations are thread safe.
 */
public final class Index implements Closeable {
    private static final int ENTRY_SIZE = 8;
    private final Path path;
    private final long baseSeqNum;
    private final FileChannel channel;

    private Index(Path path, FileChannel channel) {
        this.path = path;
        this.baseSeqNum = Utils.extractBaseSeqNumFromPath(path);
        this.channel = channel;
    }

    /**
     * Open the index file, creating it if it does not exist.
     *
     * @throws StoreIOException When the file can't be opened.
     */
    public static Index openOrCreate(Path path) throws StoreIOException {
        try {
            return new Index(path, FileChannel.open(path,
                    StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE));
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Cut off a partial trailing entry, then drop trailing entries that have a negative field or are not greater than
     * the entry before them.
     *
     * @return The last entry left.
     * @throws StoreException When the index can't be read or cut.
     */
    public static Optional<IndexEntry> repairAndGetLastIndex(Index index) throws StoreException {
        synchronized (index) {
            int count = index.getEntryCountLowerBound();
            while (count > 0 && !follows(index.getIndexEntryAtPosition(count - 1).orElseThrow(),
                    index.getIndexEntryAtPosition(count - 2))) {
                count--;
            }
            index.truncate(count);
            return index.getLastEntry();
        }
    }

    private static boolean follows(IndexEntry entry, Optional<IndexEntry> previous) {
        return entry.getRelSeqNum() >= 0 && entry.getBytePosition() >= 0 && previous
                .map(p -> entry.getRelSeqNum() > p.getRelSeqNum() && entry.getBytePosition() > p.getBytePosition())
                .orElse(true);
    }

    /**
     * The base sequence number from the file's name.
     */
    public long getBaseSeqNum() {
        return baseSeqNum;
    }

    /**
     * The number of whole entries in the file.
     */
    public synchronized int getEntryCountLowerBound() {
        try {
            return (int) (channel.size() / ENTRY_SIZE);
        } catch (IOException e) {
            throw new StoreRuntimeException("Unable to read the size of index " + path + ": " + e);
        }
    }

    /**
     * The entry at the position, or empty below 0 or past the last entry.
     *
     * @throws StoreException When the entry can't be read.
     */
    public synchronized Optional<IndexEntry> getIndexEntryAtPosition(int position) throws StoreException {
        if (position < 0 || position >= getEntryCountLowerBound()) {
            return Optional.empty();
        }
        ByteBuffer buffer = ByteBuffer.allocate(ENTRY_SIZE);
        try {
            int read = channel.read(buffer, (long) position * ENTRY_SIZE);
            if (read != ENTRY_SIZE) {
                throw new StoreIncompleteReadException(ENTRY_SIZE, read);
            }
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
        buffer.flip();
        return Optional.of(new IndexEntry(buffer.getInt(), buffer.getInt()));
    }

    /**
     * The last entry, or empty when the index has none.
     *
     * @throws StoreException When the entry can't be read.
     */
    public synchronized Optional<IndexEntry> getLastEntry() throws StoreException {
        return getIndexEntryAtPosition(getEntryCountLowerBound() - 1);
    }

    /**
     * The entry with the greatest relSeqNum not above seqNum's offset from the base, or IndexEntry(0, 0) if none.
     *
     * @throws StoreException When the index can't be read.
     */
    public synchronized IndexEntry lookup(long seqNum) throws StoreException {
        long relSeqNum = seqNum - baseSeqNum;
        IndexEntry found = new IndexEntry(0, 0);
        int low = 0;
        int high = getEntryCountLowerBound() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            IndexEntry entry = getIndexEntryAtPosition(middle).orElseThrow();
            if (entry.getRelSeqNum() <= relSeqNum) {
                found = entry;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return found;
    }

    /**
     * Append an entry after the last whole entry.
     *
     * @throws StoreException When the entry can't be written whole.
     */
    public synchronized void appendIndexEntry(IndexEntry indexEntry) throws StoreException {
        ByteBuffer buffer = ByteBuffer.allocate(ENTRY_SIZE)
                .putInt(indexEntry.getRelSeqNum())
                .putInt(indexEntry.getBytePosition())
                .flip();
        try {
            int written = channel.write(buffer, (long) getEntryCountLowerBound() * ENTRY_SIZE);
            if (written != ENTRY_SIZE) {
                throw new StoreIncompleteWriteException(ENTRY_SIZE, written);
            }
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Keep the first entryCount entries.
     *
     * @throws StoreIOException When the file can't be cut.
     */
    public synchronized void truncate(int entryCount) throws StoreIOException {
        try {
            channel.truncate((long) entryCount * ENTRY_SIZE);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Close the index file.
     */
    @Override
    public synchronized void close() throws IOException {
        channel.close();
    }

    /**
     * Delete the index file.
     *
     * @return True when the file is gone.
     */
    public boolean delete() {
        return path.toFile().delete() || !path.toFile().exists();
    }
}
