// Stand-in for the outside client model class Message, which is not served by a public registry. It holds only the
// constructor and getters that this library uses.
package com.amazonaws.greengrass.streammanager.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A message read from a stream.
 */
@Getter
@AllArgsConstructor
public class Message {
    private final String streamName;
    private final long sequenceNumber;
    private final long ingestTime;
    private final byte[] payload;
}
