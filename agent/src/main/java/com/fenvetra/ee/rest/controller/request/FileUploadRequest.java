/*
 * Builds a multipart/form-data upload to the controller: each parameter becomes a text part and
 * each added file becomes a binary part named file. getRequestBody assembles the body in memory
 * when it is called. getRequestContentType announces the same random boundary that the body uses,
 * so both must come from one instance. The parameter list is copied at construction and also
 * stored under the params key.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uploads files to the controller (request path {@value #PATH}) as multipart/form-data: one text
 * part per parameter, then one part named {@code file} per file. The answer is the controller's
 * text (for crash files an XML list of the transfers).
 */
public class FileUploadRequest extends AControllerRequest implements IFileUploadRequest {

    public static final String PATH = "file-upload";

    private final List<NameValuePair> params;
    private final List<File> files = new ArrayList<File>();
    /**
     * A random UUID makes it unlikely that the boundary text occurs inside a file's bytes, where
     * it would end that part early.
     */
    private final String boundary = "----agent-upload-" + UUID.randomUUID();

    public FileUploadRequest(String controllerHost, int port, String machineId, ILogger logger, List<NameValuePair> params) {
        super(logger, controllerHost, port, machineId);
        // Copying keeps later changes to the caller's list out of both the body and the params
        // key.
        this.params = params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(params);
        put("params", this.params);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void addFile(File file) {
        // Null files are skipped here rather than failing later in getRequestBody.
        if (file != null) {
            files.add(file);
        }
    }

    public List<File> getFiles() {
        return files;
    }

    @Override
    protected String getRequestContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * @throws UncheckedIOException if a file cannot be read (sendRequest reports it in its result)
     */
    @Override
    protected byte[] getRequestBody() {
        // Each part is a boundary line, its headers, a blank line and its content, with every line
        // ended by CRLF. e.g. one parameter and no files give five lines and then the closing
        // boundary.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (NameValuePair p : params) {
                writeLine(out, "--" + boundary);
                writeLine(out, "Content-Disposition: form-data; name=\"" + p.getName() + "\"");
                writeLine(out, "Content-Type: text/plain; charset=UTF-8");
                writeLine(out, "");
                writeLine(out, p.getValue() == null ? "" : p.getValue());
            }
            for (File f : files) {
                writeLine(out, "--" + boundary);
                writeLine(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + f.getName() + "\"");
                writeLine(out, "Content-Type: application/octet-stream");
                writeLine(out, "");
                // Each file is read whole into memory, so the body grows with the total size of
                // the files.
                out.write(Files.readAllBytes(f.toPath()));
                // Ends the file content with CRLF before the next boundary line.
                writeLine(out, "");
            }
            // The two trailing dashes after the boundary mark the last part.
            writeLine(out, "--" + boundary + "--");
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException is wrapped because the overridden method declares no checked
            // exception.
            throw new UncheckedIOException("Could not read file to upload", e);
        }
    }

    private static void writeLine(ByteArrayOutputStream out, String line) throws IOException {
        out.write(line.getBytes(StandardCharsets.UTF_8));
        // CR and LF are written as separate bytes, so lines end in CRLF on every platform as
        // multipart requires.
        out.write('\r');
        out.write('\n');
    }

    @Override
    public String toStringPayload() {
        return "params=" + params + ", files=" + files;
    }
}
