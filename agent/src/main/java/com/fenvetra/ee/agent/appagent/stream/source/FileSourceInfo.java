/*
 * Source details for file-backed streams: the path to open and the path to report.
 */
package com.fenvetra.ee.agent.appagent.stream.source;

public interface FileSourceInfo extends StreamSourceInfo {

     String getSourceFilePath() throws Exception;

     String getCurrentFilePathForSource();


}
