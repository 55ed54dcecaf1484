/*
 * Gives a caller one reusable StringBuilder, created with an initial capacity of 4096 chars, and
 * hands that same builder to the shared WriterMaster when the caller flushes or discards it.
 */
package com.fenvetra.ee.service.analytics.workspace;

import com.fenvetra.ee.service.analytics.writer.WriterMaster;

public class LocalWorkspace implements Workspace {
    private final StringBuilder sb;
    private final WriterMaster writerMaster;

    public LocalWorkspace(WriterMaster writerMaster) {
        this.sb = new StringBuilder(4096);
        this.writerMaster = writerMaster;
    }

    @Override
    public StringBuilder getStringBuilder() {
        return sb;
    }

    @Override
    public boolean flushStringBuilder() throws Exception {
        return writerMaster.flush(sb);
    }

    @Override
    public void discardStringBuilder() {
        writerMaster.discard(sb);
    }
}
