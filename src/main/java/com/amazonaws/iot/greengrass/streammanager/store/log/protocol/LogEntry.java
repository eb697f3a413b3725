package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import lombok.Getter;

import java.time.Instant;
import java.util.zip.CRC32;

/**
 * A log entry: its header and its payload.
 */
@Getter
public class LogEntry {
    private final LogEntryHeader header;
    private final byte[] data;

    /**
     * A log entry whose header carries the payload's length and CRC32.
     */
    public LogEntry(int relSeqNum, int bytePosition, Instant timestamp, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        this.header = new LogEntryHeader(relSeqNum, bytePosition, timestamp, data.length, crc.getValue());
        this.data = data;
    }

    /**
     * The entry's size in the log: header and payload.
     */
    public int getLogEntrySize() {
        return LogEntryHeader.SIZE + header.getPayloadLength();
    }
}
