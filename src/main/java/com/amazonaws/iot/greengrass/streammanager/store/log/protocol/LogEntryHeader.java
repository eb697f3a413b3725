package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.time.Instant;

/**
 * The header before each payload in the log, 32 bytes big-endian: relSeqNum int, bytePosition int, timestamp as epoch
 * seconds long and nanos int, payloadLength int, CRC32 of the payload long.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LogEntryHeader {
    /**
     * The size of an encoded header in bytes.
     */
    public static final int SIZE = 32;
    private final int relSeqNum;
    private final int bytePosition;
    private final Instant timestamp;
    private final int payloadLength;
    @Getter(AccessLevel.PACKAGE)
    private final long crc;
}
