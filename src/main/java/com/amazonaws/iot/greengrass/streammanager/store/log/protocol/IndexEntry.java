package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import lombok.Value;

/**
 * One index record: a log entry's sequence number relative to the segment's base, and its byte position in the log.
 * Stored in the index file as two big-endian ints.
 */
@Value
public class IndexEntry {
    int relSeqNum;
    int bytePosition;
}
