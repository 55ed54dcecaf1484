/*
 * Tails a file by polling. start opens the file named by the FileSourceInfo, takes its current
 * size as the read position, closes it, and schedules LogTailer at a fixed delay. Each run reopens
 * the file, reads everything past the stored position in 512-byte blocks, and cuts the bytes into
 * lines at the platform line separator. Each complete line goes to the EventGenerator, and then
 * the file is closed again. A partial line and a partly matched separator are kept in fields
 * between runs, so a line split across polls is joined. stop cancels the task, and a changed poll
 * interval restarts it.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import com.fenvetra.ee.agent.appagent.stream.EventGenerator;
import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSource;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogTail extends StreamSource<String> {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.LogTail");
    /**
     * Size of one read; the read loop repeats, so a run still reads all new bytes, for example
     * 1300 new bytes take three reads.
     */
    private static final int READ_BLOCK_SIZE = 512;
    /**
     * For example "\n" (length 1) on Unix-like systems and "\r\n" (length 2) on Windows.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");// new line character
    private static final int LINE_SEPARATOR_LEN = LINE_SEPARATOR.length();
    private static final String EMPTY = "";

    private final FileSourceInfo sourceInfo;
    private final ScheduledExecutorService executorService;
    private final EventGenerator<String> eventGenerator;
    private volatile RandomAccessFile theFile;
    private volatile FileChannel fileChannel;
    private volatile String currentTailedFilePath;
    private volatile long lastReadTime;
    /**
     * Text of the current line gathered so far, carried over to the next poll when a read ends
     * mid-line.
     */
    private String overflowString = EMPTY;
    /**
     * How many characters of LINE_SEPARATOR have matched so far, kept between reads.
     */
    private int lineseparatorCursor = 0;
    /**
     * Byte offset where the next read starts.
     */
    private long lastReadPosition = 0;
    private long currentPollFrequencyInMillis;
    private volatile Future tailerTask;


    public LogTail(String uId, FileSourceInfo info, EventGenerator<String> eventGenerator
            , ScheduledExecutorService executorService, long logPollingIntervalInMillis) {
        super(uId, eventGenerator);
        this.sourceInfo = info;
        this.eventGenerator = eventGenerator;
        this.executorService = executorService;
        setLogPollingIntervalInMillis(logPollingIntervalInMillis);
    }


    /**
     * Synchronized with stop. Returns whether the tailer is active afterwards, so a failed setup
     * is logged and yields false.
     */
    public synchronized boolean start() {
        if (isActive()) {
            logger.warn("Log tailer already running for the file =" + sourceInfo.getCurrentFilePathForSource());
            return false;
        } else {
            try {
                if (setupForFileTailing()) {
                    // The initial delay equals the period, so the first read happens one interval
                    // after start; with a fixed delay, the next run waits until the previous run
                    // has finished.
                    tailerTask = executorService.scheduleWithFixedDelay(new LogTailer(), currentPollFrequencyInMillis, currentPollFrequencyInMillis, TimeUnit.MILLISECONDS);
                    active.set(true);
                    logger.info("Log tailer running for the file =" + sourceInfo.getCurrentFilePathForSource() + " , log polling frequency(in ms) = " + currentPollFrequencyInMillis);
                }
            } catch (Exception e) {
                logger.error(" Exception encountered in LogTail start " + e);
                e.printStackTrace(Console.out());
            }

        }
        return isActive();
    }


    /**
     * cancel(false) lets a read already in progress finish; returns false when the tailer was not
     * active.
     */
    public synchronized boolean stop() {

        if (isActive()) {
            tailerTask.cancel(false);
            active.set(false);
            return true;
        } else {
            logger.warn("Log tailer already stopped running for the file =" + sourceInfo.getCurrentFilePathForSource());
            return false;
        }
    }


    /**
     * Positions reading at the current end of the file, so existing content is skipped and only
     * bytes appended later are emitted. For example, a 10000-byte file makes the first poll start
     * at byte 10000.
     */
    private boolean setupForFileTailing() throws Exception {
        boolean result = false;
        try {
            if (preReadCheck()) {
                this.lastReadPosition = fileChannel.size();    //move to end
                result = true;
                postReadCheck();
            } else {
                // A read still holds the channel; it moves the position to the end itself.
                result = true;
            }
        } catch (Exception e) {
            throw e;
        }

        return result;
    }


    /**
     * Returns true only when it opened a channel. The path is fetched from sourceInfo on every
     * open, so a source whose answer changes makes each poll follow the new file.
     */
    private boolean preReadCheck() throws Exception {
        Boolean fileopen = false;
        if (this.fileChannel == null) {
            currentTailedFilePath = sourceInfo.getSourceFilePath();
            theFile = new RandomAccessFile(currentTailedFilePath, "r");
            this.fileChannel = theFile.getChannel();
            fileopen = true;
        }
        return fileopen;
    }


    /**
     * Close failures are swallowed, and both fields are set to null so the next preReadCheck
     * reopens the file.
     */
    private void postReadCheck() {
        if (this.fileChannel != null) {
            try {
                this.fileChannel.close();
            } catch (Exception e) {
                //ignore;
            }
        }
        if (this.theFile != null) {
            try {
                this.theFile.close();
            } catch (Exception e) {
                //ignore
            }
        }
        this.fileChannel = null;
        this.theFile = null;
    }


    /**
     * Applies a new interval by stopping and starting the task again. Because start repositions at
     * the file end, bytes appended since the last poll are not read.
     */
    public void resetPollingFrequencyIfRequired(long timeInMillis) {
        if (getLogPollingIntervalInMillis() != timeInMillis) {
            setLogPollingIntervalInMillis(timeInMillis);
            this.stop();
            this.start();
        }
    }

    protected String getCurrentTailedFilePath() {
        return this.currentTailedFilePath;
    }

    private long getLogPollingIntervalInMillis() {
        return this.currentPollFrequencyInMillis;
    }

    private void setLogPollingIntervalInMillis(long timeInMillis) {
        this.currentPollFrequencyInMillis = timeInMillis;
    }


    /**
     * Runs on the executor. Exceptions are caught here because an exception escaping a periodic
     * task stops its later executions, so the tailer is stopped explicitly instead.
     */
    public class LogTailer implements Runnable {

        public void run() {
            try {
                if (isActive()) {
                    readInput();
                }
            } catch (Exception e) {
                logger.error("Unable to read and close the tailing file. filename = " + sourceInfo.getCurrentFilePathForSource() + " hence stopping the log tailer", e);
                stop(); // No point in retrying... stopping the Log Tailer
            }


        }


        /**
         * Each byte is cast straight to a char, one byte per char. When the whole separator has
         * matched, the collected text is emitted and cleared. For example, with "\n", the bytes
         * "ab\ncd" emit "ab" and leave "cd" waiting for the next poll.
         */
        private void readBytes(ByteBuffer buffer) {
            while (buffer.hasRemaining()) {
                char c = (char) buffer.get();

                if (c == LINE_SEPARATOR.charAt(lineseparatorCursor)) {
                    lineseparatorCursor++;
                }

                if (lineseparatorCursor == LINE_SEPARATOR_LEN) {
                    lineseparatorCursor = 0;
                    // found a line
                    if (eventGenerator.consume(overflowString) && logger.isDebugEnabled()) {
                        logger.debug("Filtered Event = " + overflowString);
                    }
                    overflowString = EMPTY;
                } else {
                    overflowString += c;
                }
            }
        }


        /**
         * Compares the stored offset with the current size. If they are equal, nothing is new and
         * the file is closed. If the offset is smaller, the channel seeks to it. If it is larger,
         * the file has shrunk, and reading starts again from zero.
         */
        private void readInput() throws Exception {
            preReadCheck();
            if (fileChannel != null && fileChannel.isOpen()) {
                if (lastReadPosition == fileChannel.size()) {
                    postReadCheck();
                    return;
                }
                //Reading New things
                else if (lastReadPosition < fileChannel.size()) {
                    fileChannel.position(lastReadPosition);
                }

                // If file is rotated out of existence... start reading from the start of the file
                else if (lastReadPosition > fileChannel.size()) {
                    // When preReadCheck opened the channel in this call, its position is already
                    // 0, so only the stored offset needs resetting.
                    lastReadPosition = 0;
                }
                ByteBuffer buffer = ByteBuffer.allocate(READ_BLOCK_SIZE);
                try {
                    int bytesRead = 0;
                    // Reads until read returns 0 or -1, and the offset grows by each count. For
                    // example, from 100, reads of 512 and then 88 bytes leave it at 700.
                    while ((bytesRead = fileChannel.read(buffer)) > 0) {
                        buffer.flip();
                        readBytes(buffer);
                        buffer.clear();

                        lastReadPosition = lastReadPosition + bytesRead;
                    }
                } catch (IOException e) {
                    // Only IOException is logged and absorbed here, and the task keeps running;
                    // other exceptions reach run, which stops the tailer.
                    logger.error("Error reading from file, filename = " + sourceInfo.getCurrentFilePathForSource(), e);
                } finally {
                    // The file is closed after every poll, so the next run reopens it and asks
                    // sourceInfo for the path again.
                    lastReadTime = System.currentTimeMillis();
                    postReadCheck();
                }
            } else {
                logger.error("Not a able to read the file. FileChannel is null or not open");
            }
        }


    }








}
