/*
 * Command-line tool that walks a directory tree and writes a JSON description of it to a file:
 * args[0] is the root directory, args[1] the output path. getAllFiles first builds a DirClass tree
 * in memory. createInstallerJson wraps traverse's output in the root's opening and closing blocks.
 * traverse emits each node's files first, then its subdirectories recursively, separated by commas
 * and indented by depth. Jar file names lose their version suffix.
 */
package com.cisco.mtagent.adaptors;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentDynamicServiceManifestUtil {
	
	/**
	 * Inner, non-static node of the in-memory tree: one directory with its plain files and its
	 * subdirectory nodes.
	 */
	class DirClass{
		
		File dir;
		List<File> fileChildrenList = new ArrayList<File>();
		List<DirClass> dirChildrenList = new ArrayList<DirClass>();
		
		DirClass(File dir){
			this.dir = dir;
		}
		
		void addFileChild(File child){
			fileChildrenList.add(child);
		}
		
		void addDirChild(DirClass child){
			dirChildrenList.add(child);
		}
	}

	public static void main(String[] args) throws Exception {
		// location of directory, file location
		
		// parse the directory, write to file the contents of the json map
		 AgentDynamicServiceManifestUtil agentDynamicServiceManifestUtil 
		   = new AgentDynamicServiceManifestUtil();
		 
		 String output = agentDynamicServiceManifestUtil.createInstallerJson(args);
		 // Fewer than two arguments throws ArrayIndexOutOfBoundsException. The text is written
		 // with the platform default charset.
		 FileOutputStream fos = new FileOutputStream(args[1]);
		 fos.write(output.getBytes());
		 fos.close();
	}
	
	private String createInstallerJson(String[] args){
		
		DirClass startDirClass = new DirClass(new File(args[0]));
		getAllFiles(startDirClass);
		
		StringBuilder sbuf = new StringBuilder();

		// The root block is at level 0 and its children start at level 1.
		sbuf.append(startPrintDir(0, startDirClass.dir) + "\n");
		traverse(sbuf, startDirClass, 1);
		sbuf.append(endPrintDir(0, startDirClass.dir) + "\n");
		
		return sbuf.toString();
		
	}
	
			
	private void traverse(StringBuilder sbuf, DirClass dirClass, int level ){
		// isFirst is shared by both loops, so a comma also separates the last file from the first
		// subdirectory.
		boolean isFirst = true;
		
		for(File f: dirClass.fileChildrenList){
			if(!isFirst){
				sbuf.append(",\n");
			}
			isFirst = false;
			sbuf.append(printFile(level, f));
		}
		
		for(DirClass newDirClass: dirClass.dirChildrenList){
			if(!isFirst){
				sbuf.append(",\n");
			}
			isFirst = false;
			sbuf.append(startPrintDir(level, newDirClass.dir) + "\n");
			traverse(sbuf, newDirClass, level + 1);
			// No trailing newline: the next sibling's ",\n" or the enclosing endPrintDir's leading
			// "\n" ends the line.
			sbuf.append(endPrintDir(level, newDirClass.dir));
			
		}
	}
	
	private  String startPrintDir(int level, File f){
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append("\n" + levelSpaces(level + 2) + "{");
		sbuf.append("\n" + levelSpaces(level + 2) + "\"type\": \"directory\",");
		sbuf.append("\n" + levelSpaces(level + 2) + "\"name\": \"" + f.getName() +  "\",");
		sbuf.append("\n" + levelSpaces(level + 2) + "\"children\": [");
		
		return sbuf.toString();
	}
	
	private  String endPrintDir(int level, File f){
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append("\n" + levelSpaces(level + 2) + "]");
		sbuf.append("\n" + levelSpaces(level + 2) + "}");
				
		return sbuf.toString();
	}
	
	private String printFile(int level, File f){
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append(levelSpaces(level + 2) + "{");
		sbuf.append("\n" + levelSpaces(level + 2) + "\"type\": \"file\",");
		sbuf.append("\n" + levelSpaces(level + 2) + "\"name\": \"" + adjustJarName(f.getName()) +  "\"");
		sbuf.append("\n" + levelSpaces(level + 2) + "}"); 

		return sbuf.toString();
	}
	
	public String adjustJarName(String jarName){
		// Non-jar names are returned unchanged.
		if(!jarName.endsWith(".jar")){
			return jarName;
		}
				
		// The greedy ".*" makes the group start after the last '-' that is followed by a digit:
		// "a-1.0-2.0.jar" gives group "2.0" and becomes "a-1.0.jar". replaceAll treats "-2.0" as a
		// regex, so its dots match any character.
		Pattern pattern = Pattern.compile(".*-(\\d.*).jar");  
		  Matcher matcher = pattern.matcher(jarName);  
		  if(matcher.find()) {  
			  jarName = jarName.replaceAll("-" + matcher.group(1), ""); 
		  }  

		
		return jarName;
	}
	
	private int PADDING = 25;
	
    private String levelSpaces(int level){
    	StringBuilder sbuf = new StringBuilder();
    	// For example, printFile at level 1 calls this with 3, giving 3*5+25 = 40 spaces.
    	int spaces = level * 5 + PADDING;
    	for(int i = 0; i < spaces; i++){
    		sbuf.append(" ");
    	}    	
    	return sbuf.toString();
    }
		
    private void getAllFiles(DirClass dirClass) {
    	
        File[] dirFiles = dirClass.dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; that node then keeps
        // empty child lists. Child order follows listFiles, which guarantees none.
        if (dirFiles != null) {
          for (File entry : dirFiles) {
            if (entry.isDirectory()) {
            	DirClass newDirClass = new DirClass(entry);
            	
            	dirClass.addDirChild(newDirClass);
            	getAllFiles(newDirClass);
              
            } else {
            	dirClass.addFileChild(entry);
            }
          }
        }        
    }
}
