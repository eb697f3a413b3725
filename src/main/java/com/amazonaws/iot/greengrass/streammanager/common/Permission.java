package com.amazonaws.iot.greengrass.streammanager.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * File permissions that the store gives its files.
 */
public final class Permission {
    /**
     * rw-rw-rw-.
     */
    public static final Set<PosixFilePermission> OWNER_GROUP_OTHERS_READ_WRITE =
            PosixFilePermissions.fromString("rw-rw-rw-");

    private Permission() {
    }

    /**
     * Set the permissions where the file system supports POSIX permissions, and do nothing where it does not.
     *
     * @throws IOException When the permissions can't be set.
     */
    public static void conditionalSetPosixPermissions(Path path, Set<PosixFilePermission> permissions)
            throws IOException {
        if (Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class)) {
            Files.setPosixFilePermissions(path, permissions);
        }
    }
}
