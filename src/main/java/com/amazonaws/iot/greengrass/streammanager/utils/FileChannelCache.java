package com.amazonaws.iot.greengrass.streammanager.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/**
 * Holds one open FileChannel of a file, so that all its users share the same channel object.
 */
public final class FileChannelCache implements Closeable {
    private final FileChannel channel;

    private FileChannelCache(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Open a channel on the path.
     *
     * @throws IOException When the file can't be opened.
     */
    public static FileChannelCache open(Path path, OpenOption... options) throws IOException {
        return new FileChannelCache(FileChannel.open(path, options));
    }

    /**
     * The channel; the same object on every call.
     */
    public FileChannel get() {
        return channel;
    }

    /**
     * The size of the file.
     *
     * @throws IOException When the size can't be read.
     */
    public long size() throws IOException {
        return channel.size();
    }

    /**
     * Close the channel.
     */
    @Override
    public void close() throws IOException {
        channel.close();
    }
}
