/*
 * Makes sure the parent directory of the updater's target file exists before the XML is saved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import java.io.File;

public class TransactionConfigUpdaterHelper
{
    static void createFileIfNeeded(TransactionConfigUpdater tcu)
    {
        File file = new File(tcu.filePath);
        if (!file.getParentFile().exists()) {
            // A failed mkdirs is only logged at info level, and the caller goes on to the save
            // regardless.
            if (file.getParentFile().mkdirs()) {
                TransactionConfigUpdater.logger.info("Directory [" + file.getParentFile().getAbsolutePath() + "] created");
            } else {
                TransactionConfigUpdater.logger.info("Failed to create directory [" + file.getParentFile().getAbsolutePath() + "]");
            }
        }
    }
}
