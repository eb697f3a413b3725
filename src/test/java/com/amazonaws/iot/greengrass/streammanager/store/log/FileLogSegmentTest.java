/*
 * Checks FileLogSegment against real files in a temporary folder. Before each test,
 * writeThreeEntries creates segment 100 in folder mystream with payloads aaa, bbb and ccc. Each
 * test therefore starts from sequence numbers 100 to 102, a 105-byte log and a three-entry index.
 * Tests then damage the log or the index through RandomAccessFile, reopen the segment, and check
 * sequence numbers, read results, file sizes and lost-and-found files. Segments are closed before
 * the files are inspected.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileLogSegmentTest {
    // Each entry written by writeThreeEntries is a 32-byte header and a 3-byte payload.
    private static final int ENTRY_SIZE = 35;

    /**
     * JUnit gives each test a fresh folder, so files written by one test never reach another.
     */
    @TempDir
    Path dir;
    Path log;
    Path index;

    @BeforeEach
    void writeThreeEntries() throws Exception {
        // The folder name mystream is the stream name, the base 100 comes from the file name, and
        // the index sits beside the log as 100.index.
        log = Files.createDirectories(dir.resolve("mystream")).resolve("100.log");
        index = dir.resolve("mystream").resolve("100.index");
        // Closing the segment here releases the files before the tests cut or rewrite them.
        try (FileLogSegment segment = FileLogSegment.openOrCreate(log, true, true)) {
            for (String payload : List.of("aaa", "bbb", "ccc")) {
                segment.append(payload.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Decodes payloads as UTF-8 so that reads can be compared with plain string lists.
     */
    private static List<String> payloads(ReadMessagesResult result) {
        return result.getMessages().stream()
                .map(message -> new String(message.getPayload(), StandardCharsets.UTF_8))
                .collect(Collectors.toList());
    }

    /**
     * Lost-and-found files hold the pieces cut off the log on open, and they are looked for beside
     * the log.
     */
    private List<Path> lostFiles() throws IOException {
        try (Stream<Path> files = Files.list(log.getParent())) {
            return files.filter(file -> file.toString().endsWith(FileLogSegment.LOST_FOUND_FILE_SUFFIX))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Shortens the log by the given number of bytes from its end, leaving the last entry partly
     * written.
     */
    private void cutLog(int bytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "rw")) {
            file.setLength(file.length() - bytes);
        }
    }

    @Test
    void createAppendAndReadBack() throws Exception {
        // A folder name holding ".log" keeps the index beside the log.
        Path path = Files.createDirectories(dir.resolve("other.log")).resolve("7.log");
        // Ingest times are compared in epoch milliseconds, bracketed between this reading and one
        // taken after the appends.
        long before = System.currentTimeMillis();
        try (FileLogSegment segment = FileLogSegment.openOrCreate(path, false, true)) {
            // Appends get sequence numbers counting up from the base 7 in the file name.
            assertEquals(7, segment.append(new byte[]{1, 2}));
            assertEquals(8, segment.append(new byte[]{3}));
            // Two 32-byte headers plus payloads of 2 and 1 bytes give 67.
            assertEquals(2 * 32 + 3, segment.getTotalBytes());
            List<Message> messages = segment.read(7, 10, null).getMessages();
            assertEquals(2, messages.size());
            // The stream name is the name of the folder holding the log.
            assertEquals("other.log", messages.get(0).getStreamName());
            assertEquals(8, messages.get(1).getSequenceNumber());
            assertArrayEquals(new byte[]{1, 2}, messages.get(0).getPayload());
            assertTrue(messages.get(1).getIngestTime() >= before);
            assertTrue(messages.get(1).getIngestTime() <= System.currentTimeMillis());
        }
        // Permissions are checked after close, and reading them needs a file system with POSIX
        // attributes.
        assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
        assertTrue(Files.exists(path.resolveSibling("7.index")));
    }

    @Test
    void appendsFromTwoThreadsAllReadBack() throws Exception {
        try (FileLogSegment segment = FileLogSegment.openOrCreate(log, false, true)) {
            Runnable appendMany = () -> {
                for (int i = 0; i < 500; i++) {
                    assertDoesNotThrow(() -> segment.append("xyz".getBytes(StandardCharsets.UTF_8)));
                }
            };
            Thread other = new Thread(appendMany);
            other.start();
            appendMany.run();
            other.join();
            // 500 appends from each of two threads plus the 3 setup entries make 1003 entries of
            // 35 bytes each. A lost or overlapping append would change both the byte count and the
            // number of messages read back.
            assertEquals(1003 * ENTRY_SIZE, segment.getTotalBytes());
            assertEquals(1003, segment.read(100, 2000, null).getMessages().size());
        }
    }

    @Test
    void readKeepsToCountBudgetAndRange() throws Exception {
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            assertEquals(List.of("bbb", "ccc"), payloads(segment.read(101, 10, null)));
            assertEquals(List.of("aaa", "bbb"), payloads(segment.read(100, 2, null)));

            // With a budget of 8, aaa and bbb use 6 bytes and ccc would make 9, so the read stops
            // before ccc without an error.
            ReadMessagesResult budget = segment.read(100, 10, 8);
            assertEquals(List.of("aaa", "bbb"), payloads(budget));
            assertNull(budget.getLastError());
            // A budget of 2 is below the first payload's 3 bytes, so nothing is returned and the
            // result holds no error.
            ReadMessagesResult overBudget = segment.read(100, 10, 2);
            assertEquals(List.of(), payloads(overBudget));
            assertNull(overBudget.getLastError());

            // 99 is below the base and 103 equals the next sequence number, so both reads report
            // the position as the result's error rather than throwing.
            assertInstanceOf(InvalidStreamPositionException.class, segment.read(99, 10, null).getLastError());
            assertInstanceOf(InvalidStreamPositionException.class, segment.read(103, 10, null).getLastError());
        }
    }

    @Test
    void reopenGoesOnFromNextSeqNum() throws Exception {
        try (FileLogSegment segment = FileLogSegment.openOrCreate(log, false, true)) {
            // Reopening with openOrCreate continues after 102, the last entry written in setup.
            assertEquals(103, segment.append("ddd".getBytes(StandardCharsets.UTF_8)));
        }
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            assertEquals(104, segment.getNextSeqNum());
            assertEquals(List.of("ccc", "ddd"), payloads(segment.read(102, 10, null)));
        }
        // Opening a segment whose file was never written fails with a StoreException.
        assertThrows(StoreException.class,
                () -> FileLogSegment.openForRead(dir.resolve("mystream").resolve("200.log"), -1L, true));
    }

    @Test
    void openCutsLogBackToWholeEntriesAndRebuildsIndex() throws Exception {
        // The last entry is cut short, and the index keeps only its first entry, as after a crash.
        cutLog(5);
        // Eight bytes keep only one index entry, the one for sequence number 100.
        try (RandomAccessFile file = new RandomAccessFile(index.toFile(), "rw")) {
            file.setLength(8);
        }
        // Open cuts the log to 70 bytes, after the two whole entries, and the index grows back to
        // two entries, so the next sequence number is 102.
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            assertEquals(102, segment.getNextSeqNum());
            assertEquals(List.of("bbb"), payloads(segment.read(101, 10, null)));
        }
        assertEquals(2 * ENTRY_SIZE, Files.size(log));
        assertEquals(2 * 8, Files.size(index));
        // The 30 cut bytes, 35 less the 5 removed, are kept in one lost-and-found file.
        List<Path> lost = lostFiles();
        assertEquals(1, lost.size());
        assertEquals(ENTRY_SIZE - 5, Files.size(lost.get(0)));
    }

    @Test
    void openWithLostAndFoundOffKeepsNoLostFile() throws Exception {
        cutLog(5);
        // With false as the last argument, the partial entry is still cut off, but no
        // lost-and-found file is written.
        FileLogSegment.openForRead(log, -1L, false).close();
        assertEquals(2 * ENTRY_SIZE, Files.size(log));
        assertEquals(List.of(), lostFiles());
    }

    /**
     * RandomAccessFile writes ints big-endian, the layout Index reads, so this adds a raw index
     * entry.
     */
    private void appendIndexEntry(int relSeqNum, int bytePosition) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(index.toFile(), "rw")) {
            file.seek(file.length());
            file.writeInt(relSeqNum);
            file.writeInt(bytePosition);
        }
    }

    @Test
    void openRepairsBadTrailingIndexEntries() throws Exception {
        // An entry pointing past the log, then one that is not greater than the entry before it.
        appendIndexEntry(3, 4 * ENTRY_SIZE);
        // The entry at byte 140 lies past the 105-byte log, and open drops it, leaving three
        // entries and next sequence number 103.
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            assertEquals(103, segment.getNextSeqNum());
            assertEquals(List.of("aaa", "bbb", "ccc"), payloads(segment.read(100, 10, null)));
        }
        assertEquals(3 * 8, Files.size(index));
        // Entry (0, 0) is not greater than the (2, 70) before it, so Index.follows rejects it on
        // open, and reads from 101 still find their entries.
        appendIndexEntry(0, 0);
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            assertEquals(List.of("bbb", "ccc"), payloads(segment.read(101, 10, null)));
        }
        assertEquals(3 * 8, Files.size(index));
    }

    @Test
    void readReportsChangedPayloadAsCorrupted() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "rw")) {
            // Byte 67 is the first payload byte of the second entry, so bbb becomes xbb while its
            // stored CRC32 stays the same.
            file.seek(ENTRY_SIZE + 32);
            file.write('x');
        }
        try (FileLogSegment segment = FileLogSegment.openForRead(log, -1L, true)) {
            ReadMessagesResult result = segment.read(100, 10, null);
            // The read keeps the entry before the damaged one and ends with the corruption as its
            // error.
            assertEquals(List.of("aaa"), payloads(result));
            assertInstanceOf(StoreDataCorruptedException.class, result.getLastError());
        }
    }

    @Test
    void deleteRemovesLogAndIndex() throws Exception {
        // delete returns true, and the test expects both the log and its index to be removed.
        assertTrue(FileLogSegment.openForRead(log, -1L, true).delete());
        assertFalse(Files.exists(log));
        assertFalse(Files.exists(index));
    }
}
