package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteReadException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteWriteException;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;
import lombok.Getter;
import lombok.Setter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Writes log entries to a segment's log file and reads them back.
 */
public class LogEntryReaderWriter implements Closeable {
    private final FileChannelCache fc;
    private final boolean forceWrite;

    /**
     * Reads and writes the log file behind fc; with forceWrite each write is forced to disk.
     */
    public LogEntryReaderWriter(FileChannelCache fc, boolean forceWrite) {
        this.fc = fc;
        this.forceWrite = forceWrite;
    }

    /**
     * Write the entry's header and payload at the entry's byte position.
     *
     * @return The number of bytes written.
     * @throws StoreException When the entry could not be written whole.
     */
    public int write(LogEntry logEntry) throws StoreException {
        LogEntryHeader header = logEntry.getHeader();
        ByteBuffer buffer = ByteBuffer.allocate(logEntry.getLogEntrySize())
                .putInt(header.getRelSeqNum())
                .putInt(header.getBytePosition())
                .putLong(header.getTimestamp().getEpochSecond())
                .putInt(header.getTimestamp().getNano())
                .putInt(header.getPayloadLength())
                .putLong(header.getCrc())
                .put(logEntry.getData())
                .flip();
        try {
            int written = fc.get().write(buffer, header.getBytePosition());
            if (written != logEntry.getLogEntrySize()) {
                throw new StoreIncompleteWriteException(logEntry.getLogEntrySize(), written);
            }
            if (forceWrite) {
                fc.get().force(true);
            }
            return written;
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Read one entry at position.
     */
    public ReadLogEntriesResult read(long position) {
        return read(position, 1, null);
    }

    /**
     * Read up to n entries from position, stopping at the end of the log or before the entry whose payload would bring
     * the payloads' total over maxBytes. A failure ends the read and is kept as the result's lastError.
     */
    public ReadLogEntriesResult read(long position, int n, @Nullable Integer maxBytes) {
        ReadLogEntriesResult result = new ReadLogEntriesResult();
        ByteBuffer headerBuffer = ByteBuffer.allocate(LogEntryHeader.SIZE);
        long payloadBytes = 0;
        try {
            while (result.getLogEntries().size() < n && position < size()) {
                LogEntryHeader header = readLogHeader(headerBuffer, (int) position);
                int payloadLength = header.getPayloadLength();
                if (maxBytes != null && payloadBytes + payloadLength > maxBytes) {
                    break;
                }
                long available = size() - position - LogEntryHeader.SIZE;
                if (payloadLength < 0 || payloadLength > available) {
                    throw new StoreIncompleteReadException(payloadLength, (int) available);
                }
                byte[] data = new byte[payloadLength];
                readFully(ByteBuffer.wrap(data), position + LogEntryHeader.SIZE);
                LogEntry logEntry = new LogEntry(header.getRelSeqNum(), header.getBytePosition(),
                        header.getTimestamp(), data);
                if (logEntry.getHeader().getCrc() != header.getCrc()) {
                    throw new StoreDataCorruptedException(
                            String.format("CRC of the log entry at byte %d does not match its payload", position));
                }
                result.getLogEntries().add(logEntry);
                payloadBytes += payloadLength;
                position += logEntry.getLogEntrySize();
            }
        } catch (StoreException e) {
            result.setLastError(e);
        } catch (IOException e) {
            result.setLastError(new StoreIOException(e));
        }
        return result;
    }

    /**
     * Read and decode the header at position into the buffer.
     *
     * @throws StoreException When fewer than 32 bytes are there, or they can't be read or decoded.
     */
    public LogEntryHeader readLogHeader(ByteBuffer buffer, int position) throws StoreException {
        buffer.clear();
        try {
            int read = readFully(buffer, position);
            if (read < LogEntryHeader.SIZE) {
                throw new StoreIncompleteReadException(LogEntryHeader.SIZE, read);
            }
            buffer.flip();
            return new LogEntryHeader(buffer.getInt(), buffer.getInt(),
                    Instant.ofEpochSecond(buffer.getLong(), buffer.getInt()), buffer.getInt(), buffer.getLong());
        } catch (IOException e) {
            throw new StoreIOException(e);
        } catch (DateTimeException e) {
            throw new StoreDataCorruptedException(String.format("Undecodable log header at byte %d", position));
        }
    }

    private int readFully(ByteBuffer buffer, long position) throws IOException {
        int total = 0;
        while (buffer.hasRemaining()) {
            int read = fc.get().read(buffer, position + total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    /**
     * The size of the log file.
     */
    public long size() throws StoreIOException {
        try {
            return fc.size();
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Cut the log file to the given size.
     */
    public void truncate(long size) throws StoreIOException {
        try {
            fc.get().truncate(size);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Copy count bytes of the log from position into target.
     *
     * @throws StoreException When fewer bytes were copied.
     * @throws IOException When the copy fails.
     */
    public void transferTo(FileChannel target, long position, long count) throws StoreException, IOException {
        long transferred = fc.get().transferTo(position, count, target);
        if (transferred != count) {
            throw new StoreIncompleteWriteException((int) count, (int) transferred);
        }
    }

    /**
     * Close the log file.
     */
    @Override
    public void close() throws IOException {
        fc.close();
    }

    /**
     * The entries a read returned, and the error that ended it early, if any.
     */
    @Getter
    public static class ReadLogEntriesResult {
        private final List<LogEntry> logEntries = new ArrayList<>();
        @Setter
        private StoreException lastError;
    }
}
