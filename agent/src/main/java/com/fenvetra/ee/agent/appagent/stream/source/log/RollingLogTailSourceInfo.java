/*
 * Finds the current file of a rolling log. The constructor splits the configured path into a
 * directory and an absolute path prefix. Each getSourceFilePath call lists the directory through
 * RollingFileFilter to find the newest matching file. That path is swapped into lastModifiedFile
 * and the previous value is returned, so the answer moves to a new file one call late.
 * getCurrentFilePathForSource reports the same choice without listing, falling back to the prefix
 * before any lookup.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;

public class RollingLogTailSourceInfo implements FileSourceInfo {

        private File directory;
        private final String filePrefix;
        private final Charset charset = Charset.forName("US-ASCII");
        private RollingFileFilter filter = null;
        private AtomicReference<String>  lastModifiedFile = new AtomicReference<String>();
        /**
         * Null until the second getSourceFilePath call, which is the first to find a previous
         * value.
         */
        private String lastReadFile = null;

        /**
         * Keeps the trailing separator. With "/" as the separator, "logs/app.log" gives "logs/",
         * while a bare "app.log" gives the absolute current directory, without a trailing
         * separator.
         */
        private String getDirectoryPath(String filePath){
          int dirEndIndex=  filePath.lastIndexOf(File.separator);
           if(dirEndIndex == -1){  // file name only, hence dir path points to the current directory
                 return  new File("").getAbsolutePath();
          } else{
                return  filePath.substring(0, dirEndIndex+1);
          }
        }

        /**
         * A bare file name is joined to the directory, adding a separator only if one is missing,
         * so "app.log" with "/srv" gives "/srv/app.log". Any other path is made absolute, so it
         * matches the absolute paths the filter compares, and the prefix also matches rolled names
         * such as "app.log.1".
         */
        private String getFilePrefix(String fileName, String dirPath){
            if(fileName.lastIndexOf(File.separator)  == -1){
                  if(dirPath.charAt(dirPath.length()-1) == File.separatorChar){
                      return dirPath+fileName;
                  }  else{
                      return dirPath+File.separator+fileName;
                  }
            }
            return new File(fileName).getAbsolutePath();
        }


        public RollingLogTailSourceInfo(String filepath) throws Exception {
                String dir=  getDirectoryPath(filepath);
               directory = new File(dir );
               filePrefix = getFilePrefix(filepath, dir);
               filter = new RollingFileFilter(filePrefix);
          }

     public String getSourceFilePath() throws Exception{
           // The returned array is discarded; the listing only runs the filter so that it records
           // the newest match.
           directory.listFiles(filter);
           String lastModifiedFilePath =  filter.getLastModifiedFile().getAbsolutePath();
            // Trace with files A and then B: the first call returns A and stores A. After B
            // becomes newest, the next call stores B but returns A, and the call after that
            // returns B.
            lastReadFile= lastModifiedFile.getAndSet(lastModifiedFilePath);
            if(lastReadFile == null){
                return lastModifiedFilePath;
            } else{
                return lastReadFile;
            }
      }


     public String getCurrentFilePathForSource(){

        // Prefers the file last returned to a reader, then the newest recorded match, and finally
        // the configured prefix when no lookup has run yet.
        if(lastReadFile == null) {
            if(lastModifiedFile.get() == null){
                 return  filePrefix  ;
            } else{
                 return    lastModifiedFile.get();
            }

        } else {
              return lastReadFile;
        }
     }


      public String getDirectoryPath() {
            return directory.getAbsolutePath();
       }

        public RollingFileFilter getFilter() {
            return filter;
         }

    @Override
    public String toString() {
        return "RollingLogTailSourceInfo{" +
                "directory=" + directory +
                ", filePrefix='" + filePrefix + '\'' +
                ", charset=" + charset +
                ", filter=" + filter +
                ", lastModifiedFile=" + lastModifiedFile +
                ", lastReadFile='" + lastReadFile + '\'' +
                '}';
    }
}
