package com.fenvetra.ee.agent.appagent.services.transientchannel.logs;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Tails one file. Every five seconds it reopens the file and reads the bytes added since the last
 * complete line. Each line ending in '\n' goes to the regex buffer.
 */
public class LogsStreamingDataPerLogFile implements IAgentRunnable {

    private final static IADLogger logger = ADLoggerFactory.getLogger(LogsStreamingDataPerLogFile.class.getName());

    private String fileNameWithPath;
    /**
     * Only moves past complete lines, so a partly written last line is read again on the next run.
     */
    private int lastFileReadPosition = 0; // track the last position we read in the file to avoid re-reading same lines

    private final IAgentScheduledExecutorService scheduler;
    private volatile IAgentScheduledFuture future;
    private volatile String errorMessage;

    // this object is both threadsafe and maintains regex and log lines synchronously
    private ThreadSafeRegexAndBuffer threadSafeRegexAndBuffer;

    public LogsStreamingDataPerLogFile(String fileNameWithPath, String regularExpressionMatch, IAgentScheduledExecutorService agentScheduledExecutorService) {
        this.fileNameWithPath = fileNameWithPath;
        this.threadSafeRegexAndBuffer = new ThreadSafeRegexAndBuffer(regularExpressionMatch);
        scheduler = agentScheduledExecutorService;

        // The first run comes five seconds after construction and then every five seconds. The
        // future is kept so terminateLogTailing can cancel it.
        future = scheduler.scheduleAtFixedRate(this, 5L, 5L, AgentTimeUnit.SECONDS);
    }

    public void setRegex(String regex) {

        threadSafeRegexAndBuffer.updateRegex(regex);
    }

    public TailLogsOnNodeResult getResultForFile() {
        TailLogsOnNodeResult tailLogsOnNodeResult = new TailLogsOnNodeResult();
        tailLogsOnNodeResult.setLogFileName(fileNameWithPath);

        tailLogsOnNodeResult.setLogData(threadSafeRegexAndBuffer.getLatestLogLines());

        // Read once because the polling thread may set it at the same time. It is cleared after
        // the fetch, so each error is reported once.
        String errorMessageLocalCopy = errorMessage;
        if (!StringOperations.isEmpty(errorMessageLocalCopy)) {
            // only write non-null messages
            tailLogsOnNodeResult.setErrorMessage(errorMessageLocalCopy);
        }
        // null out error message after fetching it.
        errorMessage = null;
        return tailLogsOnNodeResult;
    }

    public void run() {
        RandomAccessFile randomAccessFile = null;
        try {

            randomAccessFile = new RandomAccessFile(this.fileNameWithPath,
                    "r");

            // A shorter file restarts from byte 0. Example: position 800 and a new length of 120
            // gives a read from 0.
            if (randomAccessFile.length() < lastFileReadPosition) {
                // file was truncated or rotated: start again from the beginning
                lastFileReadPosition = 0;
            }
            // Example: length 1000 and position 800 read 200 bytes.
            int lengthToRead = (int) randomAccessFile.length() - lastFileReadPosition;

            if (lengthToRead > 0) {
                byte[] buffer = new byte[lengthToRead];
                randomAccessFile.seek(lastFileReadPosition);
                int bytesRead = randomAccessFile.read(buffer, 0, lengthToRead);
                if (bytesRead > 0) {
                    int beginIndex = 0;

                    // After each line, beginIndex moves to the byte after its '\n'. Example:
                    // "ab\ncd" yields "ab" and advances the position by 3. The "cd" part has no
                    // '\n', so the loop stops.
                    for (int i = beginIndex; i < bytesRead; i++, beginIndex = i) {
                        // advance to leading edge of EOL char
                        while ((i < bytesRead) && (buffer[i] != '\n')) {
                            i++;
                        }

                        // since we have traversed the byte buffer and reached EOL, this implies our current line is over.

                        if (i != bytesRead) {

                            // Only '\n' ends a line, so a CRLF file leaves a trailing '\r' in each
                            // line. Bytes are decoded with the platform default charset.
                            String currentLine = new String(buffer, beginIndex, i - beginIndex, Charset.defaultCharset().name());

                            threadSafeRegexAndBuffer.addLogLineToBuffer(currentLine);

                            // since we do not want to re-read the same byte sequence time and again
                            // advance the read position past this line and its EOL
                            lastFileReadPosition += (i - beginIndex + 1);
                        } else {
                            // no EOL left: the trailing partial line is read again on the next run
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            String errorMessageLocal = "Exception: " + ex.getMessage() + " while getting log data for filename: " + this.fileNameWithPath;
            logger.warn(errorMessageLocal, ex);
            // Kept until the next getResultForFile. A later failure overwrites it.
            this.errorMessage = errorMessageLocal;
        } finally {

            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException exception) {
                    String errorMessageLocal = "Exception: " + exception.getMessage() + " while closing file handle";
                    logger.warn(errorMessageLocal, exception);
                    this.errorMessage = errorMessageLocal;
                }
            }
        }

    }

    /**
     * cancel(true) may interrupt a poll that is in progress. After this the tailer is not
     * scheduled again.
     */
    public void terminateLogTailing() {
        future.cancel(true);
        threadSafeRegexAndBuffer.clearBuffer();
    }

}
