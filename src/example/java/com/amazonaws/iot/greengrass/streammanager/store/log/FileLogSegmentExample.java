/*
 * Drives a FileLogSegment from the command line, with the first argument choosing one of three
 * commands. Append opens or creates the segment at the given path, appends each later argument as
 * a UTF-8 payload, and prints the segment's counters. Read opens the segment for reading and
 * prints the messages from a start sequence number, up to a count, within an optional payload byte
 * budget. Delete opens the segment and prints whether its files were removed, and any other
 * argument shape prints the usage line.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plays the caller's part of FileLogSegment from the command line: append, read and delete. See the README.
 */
public final class FileLogSegmentExample {
    private FileLogSegmentExample() {
    }

    /**
     * Run one command: append, read or delete.
     */
    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the command is empty, so no branch matches and the usage
        // line prints; a lone "append", for example, gets usage.
        String command = args.length > 1 ? args[0] : "";
        if ("append".equals(command) && args.length > 2) {
            Path path = Paths.get(args[1]);
            // The segment's folder must exist before the segment is created, and the test expects
            // the folder's name to become the stream name of the messages read back.
            Files.createDirectories(path.getParent());
            try (FileLogSegment segment = FileLogSegment.openOrCreate(path, false, true)) {
                for (int i = 2; i < args.length; i++) {
                    System.out.println("appended as " + segment.append(args[i].getBytes(StandardCharsets.UTF_8)));
                }
                System.out.printf("base %d, next %d, total bytes %d, last message at %s%n", segment.getBaseSeqNum(),
                        segment.getNextSeqNum(), segment.getTotalBytes(), segment.getLastMessageTime());
            }
        } else if ("read".equals(command) && (args.length == 4 || args.length == 5)) {
            try (FileLogSegment segment = FileLogSegment.openForRead(Paths.get(args[1]), -1L, true)) {
                // args[2] is the first sequence number and args[3] the message count; a fifth
                // argument caps the total payload bytes, and null means no cap.
                ReadMessagesResult result = segment.read(Long.parseLong(args[2]), Integer.parseInt(args[3]),
                        args.length == 5 ? Integer.valueOf(args[4]) : null);
                for (Message message : result.getMessages()) {
                    System.out.printf("%s #%d at %d: %s%n", message.getStreamName(), message.getSequenceNumber(),
                            message.getIngestTime(), new String(message.getPayload(), StandardCharsets.UTF_8));
                }
                // A read that fails part way still prints the messages before the failure, then
                // the error that ended it, such as a position outside the segment.
                if (result.getLastError() != null) {
                    System.out.println("last error: " + result.getLastError());
                }
            }
        } else if ("delete".equals(command) && args.length == 2) {
            System.out.println("deleted: " + FileLogSegment.openForRead(Paths.get(args[1]), -1L, true).delete());
        } else {
            System.out.println("usage: append <dir>/<stream>/<base>.log <message>... | "
                    + "read <path> <fromSeqNum> <count> [maxBytes] | delete <path>");
        }
    }
}
