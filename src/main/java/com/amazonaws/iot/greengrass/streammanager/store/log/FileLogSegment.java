package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.common.Permission;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteReadException;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.IndexEntry;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntry;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntryHeader;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.LogEntryReaderWriter;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a single log segment file. Operations against this class are thread safe.
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class FileLogSegment implements LogSegment {
    /**
     * The log file's extension.
     */
    public static final String LOG_FILE_SUFFIX = ".log";
    /**
     * The lost-and-found name is built by dropping the log's extension and adding "-" plus epoch
     * millis and this suffix.
     */
    public static final String LOST_FOUND_FILE_SUFFIX = ".lost";
    private static final Logger LOGGER = LogManager.getLogger();
    private final Path path;
    private final String messageStreamLogName;
    private final long baseSeqNum;
    private final LogEntryReaderWriter readerWriter;
    private final Index index;
    private final AtomicInteger totalBytes;
    private final AtomicLong nextSeqNum;
    private final AtomicReference<Instant> lastMessageTime;

    /**
     * Represents a single log segment file. Do not use directly, instead use one of the open or create methods.
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    FileLogSegment(Path path, LogEntryReaderWriter readerWriter, Index index, long nextSeqNum, int totalBytes) {
        this.path = path;
        // The stream name is the log file's parent directory name, and every Message read from
        // this segment carries it.
        this.messageStreamLogName = path.toFile().getParentFile().getName();
        // Every relSeqNum in this segment's log and index is an offset from this base.
        this.baseSeqNum = Utils.extractBaseSeqNumFromPath(path);
        this.readerWriter = readerWriter;
        this.index = index;
        this.totalBytes = new AtomicInteger(totalBytes);
        this.nextSeqNum = new AtomicLong(nextSeqNum);
        // initialize the lastMessageTime to the EPOCH because it's only used for retention based on age.
        // Initializing it to Instant.now() would mean you have to wait the max age for the message stream
        // to start cleaning messages up. That does mean the first time we check a stream if max age enabled,
        // that the message stream will be eligible for cleanup if EPOCH + max age is before now, which is always
        // true, but that is ok. It means machines with max age retention configured will attempt to clean up empty
        // streams on startup.
        Instant lastMessageTime = Instant.EPOCH;
        //If there are messages in this log file the file needs to be read. If there are no messages in the file, the
        // instant can always be set to EPOCH. If there is no data in this file, but index still has some lines left to
        // compact, there is no need to read this orphan file to deduce the last modified instant.
        if (totalBytes > 0 && index.getEntryCountLowerBound() > 0) {
            // The file's modification time stands in for the newest entry's timestamp, so no
            // record has to be read at open.
            lastMessageTime = Instant.ofEpochMilli(path.toFile().lastModified());
        }
        this.lastMessageTime = new AtomicReference<>(lastMessageTime);
    }

    /**
     * Open the log and index files if they exist, or create them they don't exist. If there is an issue with the files,
     * the log and index files will be validated and repaired.
     *
     * @param path                      The path to the log file.
     * @param forceWrite                Force files to be completely written to disk before acknowledging as complete.
     * @param enableLostAndFoundFiles   Enable or disable the creation of lost-and-found files.
     * @return                          A new FileLogSegment.
     * @throws StoreException           If files could not be opened or created successfully.
     */
    static FileLogSegment openOrCreate(Path path, boolean forceWrite, boolean enableLostAndFoundFiles)
            throws StoreException {
        // A next-segment base of -1 makes the next sequence number come from the last index entry.
        FileLogSegment fileLogSegment = openAndRepairIfRequired(path, -1L, forceWrite, true, enableLostAndFoundFiles);
        try {
            // Permissions are applied after opening, so a file created by the open call also gets
            // them.
            Permission.conditionalSetPosixPermissions(path, Permission.OWNER_GROUP_OTHERS_READ_WRITE);
        } catch (IOException e) {
            throw new StoreException("fail to update the permission of the log segment file", e);
        }
        return fileLogSegment;
    }

    /**
     * Open the log and index files if they exist, or fail if they don't exist. If there is an issue
     * with the files, the log and index files will be validated and repaired.
     *
     * @param path                         The path to the log file.
     * @param baseSeqNumOfNextSegment      The base sequence number of the next segment for this message stream,
     *                                     if it exists.
     * @param enableLostAndFoundFiles      Enable or disable the creation of lost-and-found files.
     * @return                             A new FileLogSegment.
     * @throws StoreException              If files could not be opened or created successfully.
     */
    static FileLogSegment openForRead(Path path, Long baseSeqNumOfNextSegment, boolean enableLostAndFoundFiles)
            throws StoreException {
        return openAndRepairIfRequired(path, baseSeqNumOfNextSegment, false, false, enableLostAndFoundFiles);
    }

    /**
     * Open the log and index files if they exist, or create them they don't exist. If there is an issue with the files,
     * the log and index files will be validated and repaired.
     *
     * @param path                         The path to the log file.
     * @param baseSeqNumOfNextSegment      The base sequence number of the next log segment file for this message
     *                                     stream, if it exists. Should be -1 otherwise.
     * @param forceWrite                   Force files to be completely written to disk before acknowledging as complete.
     * @param createFileIfDoesNotExist     If the file does not exist, create it or fail.
     * @param enableLostAndFoundFiles      Enable or disable the creation of lost-and-found files.
     * @return                             A new FileLogSegment.
     * @throws StoreException              If files could not be opened or created successfully.
     */
    @SuppressWarnings("PMD.CloseResource")
    static FileLogSegment openAndRepairIfRequired(Path path,
                                                  Long baseSeqNumOfNextSegment,
                                                  boolean forceWrite,
                                                  boolean createFileIfDoesNotExist,
                                                  boolean enableLostAndFoundFiles)
            throws StoreException {
        try {
            final FileChannelCache fc = FileChannelCache.open(path, getOpenOptions(createFileIfDoesNotExist));
            final Index index;
            final LogEntryReaderWriter readerWriter;
            // Repair runs while holding the channel's monitor, so code that synchronizes on the
            // same channel object waits until repair finishes.
            synchronized (fc.get()) {
                // Only the file name's ".log" becomes ".index"; the folders in the path stay as they are.
                index = Index.openOrCreate(
                        path.resolveSibling(path.getFileName().toString().replace(LOG_FILE_SUFFIX, ".index")));
                readerWriter = new LogEntryReaderWriter(fc, forceWrite);
                try {
                    repairIndexAndLogIfRequired(index, readerWriter, path, enableLostAndFoundFiles);
                } catch (StoreException e) {
                    LOGGER.error("Failed to repair index/log", e);
                    throw e;
                }
            }

            Optional<IndexEntry> lastIndexEntry;

            try {
                lastIndexEntry = index.getLastEntry();
            } catch (StoreException e) {
                LOGGER.error("Unexpected exception while reading the last index", e);
                throw e;
            }
            // Example: index base 100 with last relSeqNum 4 gives 105. An empty index gives the
            // base itself.
            if (baseSeqNumOfNextSegment < 0) {
                baseSeqNumOfNextSegment = lastIndexEntry
                        .map(indexEntry -> index.getBaseSeqNum() + indexEntry.getRelSeqNum() + 1)
                        .orElse(index.getBaseSeqNum());
            }
            return new FileLogSegment(
                    path,
                    readerWriter,
                    index,
                    baseSeqNumOfNextSegment,
                    (int) fc.size());
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * CREATE is added only when creation is allowed. Without it, opening a missing file fails and
     * openForRead reports an error.
     */
    static OpenOption[] getOpenOptions(boolean createFileIfDoesNotExist) {
        if (createFileIfDoesNotExist) {
            return new OpenOption[]{
                    StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE
            };
        }
        return new OpenOption[]{
                StandardOpenOption.READ, StandardOpenOption.WRITE
        };
    }

    private static Path createNewLostAndFoundFilePath(Path logFilePath) {
        String logFileName = logFilePath.toString();
        // Example: "s/100.log" at epoch milli 5000 becomes "s/100-5000.lost". Each repair gets a
        // distinct file as long as the clock has moved on.
        return Paths.get(logFileName.substring(0, logFileName.lastIndexOf('.'))
                + '-'
                + Time.currentInstant().toEpochMilli()
                + LOST_FOUND_FILE_SUFFIX);
    }

    /**
     * Find the log entry for the given sequence number, or the next greater sequence number if not present.
     */
    private LogEntry findFirstEntry(long desiredSeqNum) throws StoreException {
        // The index position is only a starting point. Entries are then scanned forward until
        // their relSeqNum reaches the target.
        long pos = index.lookup(desiredSeqNum).getBytePosition();
        LogEntry logEntry = null;
        try {
            int relSeqNum = (int) (desiredSeqNum - baseSeqNum);
            while (pos < readerWriter.size()) {
                LogEntryReaderWriter.ReadLogEntriesResult result = readerWriter.read(pos);
                //If the log or index is corrupted, this will cause the seqNum to advance an entire log file. We could
                // continue from here to try and get as much data as possible. However, IOExceptions are usually
                // indicative of a larger problem with the file system.
                if (result.getLastError() != null) {
                    // Stops at the first read error instead of skipping ahead, because skipping
                    // could jump across the rest of the file.
                    throw result.getLastError();
                }

                // An empty result list makes get(0) throw IndexOutOfBoundsException, which is
                // caught below and reported as "not found".
                logEntry = result.getLogEntries().get(0);
                if (logEntry.getHeader().getRelSeqNum() >= relSeqNum) {
                    break;
                } else {
                    pos += logEntry.getLogEntrySize();
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
            //This means we couldn't find the log entry in this log file.
            return null;
        }
        // This may be a later entry when the target is missing, or the last entry below the target
        // when the file ran out; read() tells these cases apart.
        return logEntry;
    }

    /**
     * Read messages from this log segment, starting from desiredSeqNum and up to n entries.
     * The method will return the list of messages read and the last error encountered while reading, if any.
     *
     * @param desiredSeqNum            The sequence number to start the read from.
     * @param n                        The maximum number messages to read.
     * @param maxMessageSizeBytes      The maximum total size of messages that should be read.
     */
    @Override
    public ReadMessagesResult read(long desiredSeqNum, int n, @Nullable Integer maxMessageSizeBytes) {
        // Only sequence numbers in [baseSeqNum, nextSeqNum) belong to this segment.
        if (desiredSeqNum < this.baseSeqNum || desiredSeqNum >= getNextSeqNum()) {
            return ReadMessagesResult.builder()
                    .lastError(new InvalidStreamPositionException("the seqNum is out of bounds")).build();
        }

        LogEntry logEntry = null;
        try {
            logEntry = findFirstEntry(desiredSeqNum);
        } catch (StoreException ex) {
            return ReadMessagesResult.builder().lastError(ex).build();
        }
        int relSeqNum = (int) (desiredSeqNum - this.baseSeqNum);

        //If we don't have data for this seqNum, return the error.
        if (logEntry == null || logEntry.getHeader().getRelSeqNum() < relSeqNum) {
            return ReadMessagesResult.builder()
                    .lastError(new InvalidStreamPositionException(
                            String.format("Unable to find sequence number %d in log file for stream %s",
                                    desiredSeqNum, messageStreamLogName))).build();
        }

        LogEntryReaderWriter.ReadLogEntriesResult result = new LogEntryReaderWriter.ReadLogEntriesResult();
        int payloadLength = logEntry.getHeader().getPayloadLength();

        // If the first payload alone exceeds the limit, no messages and no error are returned. For
        // example, a limit of 100 with a first payload of 150 returns an empty list.
        if (maxMessageSizeBytes == null || payloadLength <= maxMessageSizeBytes) {
            result.getLogEntries().add(logEntry);
            Integer adjustedMaxMessageSizeBytes = null;
            if (maxMessageSizeBytes != null) {
                // The first payload is charged against the budget. For example, 100 - 30 leaves 70
                // for the rest.
                adjustedMaxMessageSizeBytes = maxMessageSizeBytes - payloadLength;
            }
            // Reading resumes just past the first entry and asks for at most n - 1 more, so the
            // total never exceeds n.
            LogEntryReaderWriter.ReadLogEntriesResult remainingResult =
                    readerWriter.read(logEntry.getHeader().getBytePosition() + logEntry.getLogEntrySize(), n - 1,
                            adjustedMaxMessageSizeBytes);
            result.getLogEntries().addAll(remainingResult.getLogEntries());
            result.setLastError(remainingResult.getLastError());
        }

        return ReadMessagesResult.builder()
                            .messages(result.getLogEntries().stream()
                                .map(le -> new Message(
                                    messageStreamLogName,
                                    le.getHeader().getRelSeqNum() + this.baseSeqNum,
                                    le.getHeader().getTimestamp().toEpochMilli(),
                                    le.getData()))
                                .collect(Collectors.toList()))
                            .lastError(result.getLastError())
                            .build();
    }

    /**
     * Append data to the log segment.
     *
     * @param data to append
     * @return The sequence number that the message was assigned.
     */
    @Override
    public synchronized long append(byte[] data) throws StoreException {
        // The number is reserved before the write, so a write that throws leaves it consumed with
        // no entry behind it.
        long seqNum = nextSeqNum.getAndIncrement();
        int relSeqNum = (int) (seqNum - baseSeqNum);
        Instant timestamp = Time.currentInstant();
        // The new entry starts at the current end of the data. For example, with 640 bytes written
        // it starts at byte 640.
        int bytePosition = totalBytes.get();
        LogEntry logEntry = new LogEntry(relSeqNum, bytePosition, timestamp, data);
        int written = readerWriter.write(logEntry);
        totalBytes.addAndGet(written);
        lastMessageTime.set(timestamp);

        // The index entry is appended only after the log entry is written. If the process stops
        // between the two, repair rebuilds the missing index entries from the log.
        IndexEntry indexEntry = new IndexEntry(relSeqNum, bytePosition);
        index.appendIndexEntry(indexEntry);
        return seqNum;
    }

    /**
     * Returns the total bytes written to the log segment.
     */
    @Override
    public long getTotalBytes() {
        return totalBytes.get();
    }

    /**
     * The base sequence number for this log segment.
     */
    @Override
    public long getBaseSeqNum() {
        return baseSeqNum;
    }

    /**
     * The next sequence number.
     */
    @Override
    public long getNextSeqNum() {
        return nextSeqNum.get();
    }

    /**
     * The last accepted message time.
     */
    @Override
    public Instant getLastMessageTime() {
        return lastMessageTime.get();
    }

    /**
     * Return false because the File log segment data isn't deleted on close.
     */
    @Override
    public boolean deleteImmediately() {
        return false;
    }

    /**
     * Close the log segment.
     *
     * @throws IOException When the log segment can't be closed due to IOExceptions.
     */
    @Override
    public void close() throws IOException {
        readerWriter.close();
        index.close();
    }

    /**
     * Delete the file segment (own its index files and its log file).
     *
     * @throws StoreIOException When log segment files can't be deleted.
     */
    @SuppressWarnings("PMD.CloseResource")
    @Override
    public boolean delete() throws StoreIOException {
        boolean success;

        try {
            // Channels are closed before the files are removed.
            close();
        } catch (IOException e) {
            throw new StoreIOException(e);
        }

        // Both deletions must succeed. A log file that is already gone does not count as a
        // failure.
        success = index.delete();

        if (path.toFile().exists()) {
            success = success && path.toFile().delete();
        }

        return success;
    }

    /**
     * Repair a single index/log file pair. The repair process is as follows:
     * 1. Verify the last index entry looks valid
     * 2. Use the index file entry to base reads from the log file
     * 3. If step (1) or (2) don't look valid, repeat from (1), starting with the previous index entry
     * 4. Use the valid log file entries to append to the index file
     * 5. Truncate the invalid portion of the log file to a .lost file if found
     *
     * @param index         The index file to read.
     * @param readerWriter  An interface used to get the log records from the corresponding log.
     * @param logFilePath   The path to the log file corresponding to index file.
     * @param enableLostAndFoundFiles   Enable or disable lost-and-found files.
     *
     * @throws StoreException Thrown when there is a failure to perform the repair.
     */
    private static void repairIndexAndLogIfRequired(Index index,
                                                    LogEntryReaderWriter readerWriter,
                                                    Path logFilePath,
                                                    boolean enableLostAndFoundFiles)
                    throws StoreException {
        Optional<IndexEntry> lastValidIndexEntry = Index.repairAndGetLastIndex(index);

        // This is the position of the last index entry, or -1 when the index is empty.
        int lastValidIndexEntryPosition = index.getEntryCountLowerBound() - 1;
        int logFileOffsetToRepairFrom = 0;
        long logFileLength = readerWriter.size();

        // Validate that the 'lastValidIndexEntry' points to a valid log file entry.
        // If invalid, move to the next to last entry in the index file and consider that as the last valid index entry.
        // Continue this until the last valid index entry's corresponding log file entry is found and validated.
        while (lastValidIndexEntry.isPresent()) {
            try {
                // Checks that the entry's log record is whole. The byte after that record is where
                // rebuilding starts.
                logFileOffsetToRepairFrom = getNextLogOffset(lastValidIndexEntry.get(),
                        readerWriter, logFilePath, logFileLength);
                break;
            } catch (StoreDataCorruptedException | StoreIncompleteReadException e) {
                // last index entry's corresponding log file entry is corrupted.
                // Move to the previous index entry and validate the log file entry for that.
                lastValidIndexEntryPosition--;
                // If no index entry is left to try, the loop ends with the offset still 0 and the
                // whole log is rescanned.
                lastValidIndexEntry = index.getIndexEntryAtPosition(lastValidIndexEntryPosition);
            }
        }

        // Example: position 2 keeps 3 entries, and position -1 empties the index.
        index.truncate(lastValidIndexEntryPosition + 1); // keep entries up to and including the last valid one

        // Index entries are re-added for every whole record after the last verified one. The
        // return value is where the valid data ends.
        long newLengthOfLogFile = recoverIndexEntriesFromLog(index, readerWriter, logFileOffsetToRepairFrom, logFilePath);

        // If required, create a new lost and found file and move the corrupted bytes to that file. Truncate the
        // log file at the last valid log entry to keep the log file valid.
        if (newLengthOfLogFile != logFileLength) {
            createLostAndFoundFileAndTruncateLog(logFilePath,
                    readerWriter,
                    logFileLength,
                    newLengthOfLogFile,
                    enableLostAndFoundFiles);
        }
    }

    /**
     * Copies the bytes between newLengthOfLogFile and logFileLength to a .lost file when that is
     * enabled, then truncates the log to the valid length.
     */
    private static void createLostAndFoundFileAndTruncateLog(Path logFilePath,
                                                             LogEntryReaderWriter logFileReaderWriter,
                                                             long logFileLength,
                                                             long newLengthOfLogFile,
                                                             boolean enableLostAndFoundFiles)
            throws StoreException {
        LOGGER.info("Log file {} is being truncated to length {} to remove corrupted data",
                logFilePath, newLengthOfLogFile);

        // Create lost and found file and copy the corrupted bytes from log file to the lost and found file.
        if (enableLostAndFoundFiles) {
            Path lostAndFoundFile = createNewLostAndFoundFilePath(logFilePath);
            try {
                createLostFoundFile(lostAndFoundFile, logFileReaderWriter,
                        newLengthOfLogFile, logFileLength - newLengthOfLogFile);

                LOGGER.warn("The truncated bytes for file {} are stored in file {}",
                        logFilePath, lostAndFoundFile);
            } catch (IOException | StoreException e) {
                // Not re-throwing the exception since truncating log file is more important.
                LOGGER.error("Failed to create the file {} with data to be truncated", lostAndFoundFile, e);
            }
        } else {
            LOGGER.info("Lost-And-Found file not created for log segment {}. Creation is disabled.", logFilePath);
        }

        // Truncate the log file at the 'desired' length. Truncating 'after' creating the lost and found file makes sure
        // that data is not deleted in case creation of lost-and-found file fails.
        logFileReaderWriter.truncate(newLengthOfLogFile);

        LOGGER.warn("Log file {} successfully truncated to length {}", logFilePath, newLengthOfLogFile);
    }

    /**
     * Validate the log entry for the indexEntry provided and return the next log offset after this messages.
     * Log entry headers are 32 bytes long.
     */
    private static int getNextLogOffset(IndexEntry indexEntry,
                                        LogEntryReaderWriter readerWriter,
                                        Path logFilePath,
                                        long lengthOfLogFile) throws StoreException {
        ByteBuffer headerReadBuf = ByteBuffer.allocate(LogEntryHeader.SIZE);
        LogEntryHeader header = getLogHeaderAndVerifyBounds(indexEntry.getBytePosition(), readerWriter,
                logFilePath, lengthOfLogFile, headerReadBuf);
        // Example: a record at byte 100 with a 50-byte payload is followed by the next record at
        // 182.
        return indexEntry.getBytePosition() + LogEntryHeader.SIZE + header.getPayloadLength();
    }

    /**
     * Return validated log entry header in the provided byte buffer.
     */
    private static LogEntryHeader getLogHeaderAndVerifyBounds(int bytePosition,
                                                             LogEntryReaderWriter readerWriter,
                                                             Path logFilePath,
                                                             long lengthOfLogFile,
                                                             ByteBuffer byteBuffer) throws StoreException {
        // Read log header and verify that it points to a valid log entry within the log file
        LogEntryHeader header = readerWriter.readLogHeader(byteBuffer, bytePosition);
        // Int arithmetic: a very large payload length can wrap this sum to a negative value, which
        // the first check below then rejects.
        int nextLogOffset = bytePosition
                + LogEntryHeader.SIZE
                + header.getPayloadLength();
        // The payload must be longer than zero, and the whole record must fit inside the file. For
        // example, position 100 with payload 50 in a 180-byte file is rejected, since the record
        // would end at 182.
        if (!(nextLogOffset > bytePosition + LogEntryHeader.SIZE && nextLogOffset <= lengthOfLogFile)) {
            throw new StoreDataCorruptedException(String.format(
                    "Incorrect content of log header or incomplete log payload in file %s at byte offset %s",
                    logFilePath, bytePosition));
        }
        return  header;
    }

    private static void createLostFoundFile(Path filePath,
                                     LogEntryReaderWriter rw,
                                     long indexToCopyFrom,
                                     long lengthToCopy) throws StoreException, IOException {
        try (FileChannelCache fc =
                     FileChannelCache.open(filePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            try {
                // Permissions are set before any bytes are copied into the file.
                Permission.conditionalSetPosixPermissions(filePath, Permission.OWNER_GROUP_OTHERS_READ_WRITE);
            } catch (IOException e) {
                throw new StoreException(String.format(
                        "Failed to update the permission of the lost-and-found file %s", filePath.toString()), e);
            }
            // Copies the tail from the first invalid byte, lengthToCopy bytes long.
            rw.transferTo(fc.get(), indexToCopyFrom, lengthToCopy);
        }
    }

    /**
     * Read the provided log from the given position and append the index file with index corresponding to those log
     * entries.
     *
     * @param index         The index to append valid entries to.
     * @param rw            An interface used to get the log records from the corresponding log.
     * @param startPos      The byte position right after the last valid log entry.
     * @param logFile       The path to the log file that is being read for recovery. Used for logging purposes only.
     *
     * @return The length of the log file that is valid. Any bytes after this length in the log file are corrupted.
     *
     * @throws StoreException Thrown when there is a failure with interacting with storage.
     */
    private static long recoverIndexEntriesFromLog(Index index,
                                                   LogEntryReaderWriter rw,
                                                   int startPos,
                                                   Path logFile) throws StoreException {
        long logFileSize = rw.size();

        ByteBuffer headerReadBuf = ByteBuffer.allocate(LogEntryHeader.SIZE);
        int bytesRead = startPos;
        // A whole 32-byte header must remain. A shorter trailing fragment is left past the
        // returned length and is treated as corrupt.
        while (bytesRead + LogEntryHeader.SIZE <= logFileSize) {
            headerReadBuf.clear();
            LogEntryHeader header;
            try {
                header = getLogHeaderAndVerifyBounds(bytesRead, rw, logFile, logFileSize, headerReadBuf);
            } catch (StoreDataCorruptedException e) {
                LOGGER.warn("Found a corrupt or incomplete log", e);
                // Recovery stops at the first bad record. Everything from here to the end of the
                // file becomes the tail that gets truncated.
                break;
            }
            // The byte position recorded here is the one stored in the header.
            index.appendIndexEntry(new IndexEntry(header.getRelSeqNum(), header.getBytePosition()));
            bytesRead += LogEntryHeader.SIZE + header.getPayloadLength();
        }
        // Example: starting at 0 with records of 40 and 60 bytes in a 120-byte file returns 100,
        // so 20 bytes are truncated.
        return bytesRead;
    }
}
