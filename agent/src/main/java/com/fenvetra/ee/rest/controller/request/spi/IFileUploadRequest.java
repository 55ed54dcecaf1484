package com.fenvetra.ee.rest.controller.request.spi;

import java.io.File;

/**
 * Uploads files (log bundles, thread dumps, crash files) to the controller with a list of
 * name/value parameters.
 */
public interface IFileUploadRequest extends IAgentRequest {

    /**
     * Adds one file per call; call it again for each further file.
     */
    void addFile(File file);
}
