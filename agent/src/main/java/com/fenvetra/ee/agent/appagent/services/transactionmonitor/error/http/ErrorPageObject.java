/*
 * Error record raised when a page matches an error-page rule. It is built on StringError, takes
 * its key and summary from the rule name and the request context, and is reported with type
 * ERROR_PAGE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

public class ErrorPageObject extends StringError {
    private static final String ERROR_PAGE_PREFIX = "Error Page - ";
    private static final String ERROR_PAGE_SUFFIX = " matched rule ";

    @SuppressWarnings({"FieldCanBeLocal"})
    private final ErrorPageConfig pageConfig;
    private final String context;

    public ErrorPageObject(ErrorPageConfig pageConfig, String context) {
        // Both pageConfig and context must be non-null, since their names and lengths are read
        // here. The key joins the rule name and the context: rule NotFound with context /cart
        // gives "NotFound : /cart".
        super(pageConfig.getName());
        this.name = pageConfig.getName();
        this.pageConfig = pageConfig;
        this.context = context;
        final StringBuilder sb = new StringBuilder(name.length()+1+context.length());
        this.key = sb.append(name).append(" : ").append(context).toString();
    }

    @Override
    public String getSummary() {
        //Error Page - /path/__ matched rule x-Name
        if (summary == null) {
            // Built on first call and cached in the inherited summary field, for example "Error
            // Page - /cart matched rule NotFound"; toString shows null for the summary until this
            // has run.
            StringBuilder sb = new StringBuilder(ERROR_PAGE_PREFIX);
            sb.append(context).append(ERROR_PAGE_SUFFIX).append(pageConfig.getName());
            summary = sb.toString();
        }
        return summary;
    }

    public String getContext() {
        return context;
    }

    @Override
    public ErrorType getType() {
        return ErrorType.ERROR_PAGE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ErrorPageObject");
        sb.append("{key='").append(key).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", summary='").append(summary).append('\'');
        sb.append(", context='").append(context).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
