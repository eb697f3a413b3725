package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import lombok.Builder;
import lombok.Getter;

import java.util.Collections;
import java.util.List;

/**
 * The messages a read returned, and the error that ended it early, if any.
 */
@Getter
@Builder
public class ReadMessagesResult {
    @Builder.Default
    private final List<Message> messages = Collections.emptyList();
    private final StoreException lastError;
}
