package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;

import java.io.Closeable;
import java.time.Instant;

import javax.annotation.Nullable;

/**
 * One segment of a message stream: a contiguous run of sequence numbers from its base.
 */
public interface LogSegment extends Closeable {
    /**
     * Read up to n messages from desiredSeqNum, within maxMessageSizeBytes of payload when that is given.
     */
    ReadMessagesResult read(long desiredSeqNum, int n, @Nullable Integer maxMessageSizeBytes);

    /**
     * Append data and return the sequence number it was assigned.
     */
    long append(byte[] data) throws StoreException;

    /**
     * The total bytes written to the segment.
     */
    long getTotalBytes();

    /**
     * The first sequence number of the segment.
     */
    long getBaseSeqNum();

    /**
     * The sequence number the next append gets.
     */
    long getNextSeqNum();

    /**
     * The time of the last accepted message.
     */
    Instant getLastMessageTime();

    /**
     * Whether the segment's data is deleted on close.
     */
    boolean deleteImmediately();

    /**
     * Delete the segment's data and return whether it all went.
     */
    boolean delete() throws StoreIOException;
}
