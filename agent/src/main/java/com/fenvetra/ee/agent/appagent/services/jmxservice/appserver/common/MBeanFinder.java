/*
 * Dumps JMX MBeans and their readable attribute values for diagnostics, to standard output, a
 * file, or a StringBuilder. Each of the three static methods follows the same path: it turns the
 * optional pattern into an ObjectName (null matches every MBean) and lists matching names with
 * queryNames. It then reads each MBean's attribute metadata, drops the ObjectName and MBeanInfo
 * entries, fetches the rest in one getAttributes call and prints the name/value pairs. The methods
 * differ in where output goes and how failures are handled: runQuery prints and swallows
 * exceptions, runQueryToFile skips a bad MBean but rethrows other errors, and runQueryToString
 * rethrows every failure.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class MBeanFinder {
    /**
     * Prints MBeans matching objectNamePattern to System.out. When propertyKey is given, it first
     * prints the names whose "name" attribute starts with propertyKey, and later prints each
     * MBean's value for the key property of that name.
     */
    public static void runQuery(
            MBeanServer server,
            String objectNamePattern,
            String propertyKey) {
        System.out.println("Running query..###################.\n\n\n");
        try {

            System.out.println("Running query for mbean..###################." + server);
            ObjectName pattern = null;
            if (null != objectNamePattern) {
                // A malformed pattern throws here and ends the whole query through the outer
                // catch.
                pattern = new ObjectName(objectNamePattern);
            }
            if (null != propertyKey) {
                // The match is on the MBean attribute called "name", not the ObjectName key
                // property; for example, propertyKey "jdbc" selects MBeans whose name attribute
                // begins with "jdbc", and MBeans without that attribute just do not match.
                QueryExp queryExp = Query.initialSubString(Query.attr("name"), Query.value(propertyKey));
                System.out.println("Query output with name " + server.queryNames(pattern, queryExp));
            }


            // A null pattern together with a null query returns every registered MBean.
            Set<ObjectName> mbeanNames = server.queryNames(pattern, null);
            if (mbeanNames.isEmpty()) {
                System.out.println("No MBean Names match.");
                return;
            }
            for (ObjectName mbeanName : mbeanNames) {

                System.out.println("Mbean Name -" + mbeanName);
                if (null != propertyKey) {
                    // getKeyProperty returns null when the name has no such key, so "value=null"
                    // is printed for those MBeans.
                    System.out.println("Property Name=" + propertyKey + ", value=" + mbeanName.getKeyProperty(propertyKey));
                }


                // This call is outside the inner try, so an MBean that fails here stops the loop
                // for all MBeans after it.
                MBeanInfo mbeanInfo = server.getMBeanInfo(mbeanName);

                MBeanAttributeInfo[] attrInfos = mbeanInfo.getAttributes();
                Set<String> attrList = new HashSet<String>();
                for (MBeanAttributeInfo attrInfo : attrInfos) {

                    // Skipping these two keeps the MBean's own name and metadata out of the
                    // attribute dump.
                    if (!attrInfo.getName().equals("ObjectName") && !attrInfo.getName().equals("MBeanInfo")) {
                        attrList.add(attrInfo.getName());
                    }
                }

                try {
                    // Reading all names in one call returns only the attributes that could be
                    // read; unreadable ones are left out of the list instead of failing the call.
                    AttributeList list = server.getAttributes(mbeanName,
                                                              attrList.toArray(new
                                                                      String[attrList.size()]));

                    System.out.println("\nMBean Attributes ################################");
                    for (Object object : list) {
                        Attribute attr = (Attribute) object;
                        System.out.print("->" + attr.getName());
                        System.out.print("\t=" + attr.getValue() + "\n");
                    }
                    System.out.println("End MBean Attributes ################################\n\n\n");
                } catch (Throwable e) {
                    // A failure while reading attributes affects only this MBean, and the loop
                    // moves on to the next name.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes the dump for every server in servers to the file at filePath, with one section per
     * server headed by its MBean count. A failure on a single MBean is printed and skipped; other
     * exceptions, such as a malformed pattern or a file that cannot be opened, are printed and
     * rethrown.
     */
    public static void runQueryToFile(
            Set<MBeanServer> servers,
            String objectNamePattern,
            String filePath) throws Throwable {
        System.out.println("running query..###################.\n\n\n");
        try {
            // Create file
            File file = new File(filePath);
            FileOutputStream fos;
            PrintWriter out;

            // createNewFile leaves an existing file alone, and the FileOutputStream below then
            // truncates it, so each run replaces earlier output.
            file.createNewFile();
            fos = new FileOutputStream(file);
            out = new PrintWriter(fos);

            for (MBeanServer server : servers) {
                System.out.println("running query for mbean..###################." + server);
                ObjectName pattern = null;
                if (null != objectNamePattern) {
                    pattern = new ObjectName(objectNamePattern);
                }

                Set<ObjectName> mbeanNames = server.queryNames(pattern, null);
                out.println("TOtal MBean Count #######" + mbeanNames.size());
                if (mbeanNames.isEmpty()) {
                    // Unlike runQuery, an empty match does not return, so the remaining servers
                    // are still queried.
                    out.println("No MBean Names matched in server : " + server);
                }
                for (ObjectName mbeanName : mbeanNames) {

                    out.println("MBean Name -" + mbeanName);


                    // Metadata and attribute reads both sit in this try, so one failing MBean is
                    // skipped without ending the server or the file.
                    try {
                        MBeanInfo mbeanInfo = server.getMBeanInfo(mbeanName);
                        MBeanAttributeInfo[] attrInfos = mbeanInfo.getAttributes();
                        Set<String> attrList = new HashSet<String>();
                        for (MBeanAttributeInfo attrInfo : attrInfos) {

                            if (!attrInfo.getName().equals("ObjectName") && !attrInfo.getName().equals("MBeanInfo")) {

                                attrList.add(
                                        attrInfo.getName());
                            }
                        }

                        AttributeList list = server.getAttributes(mbeanName,
                                                                  attrList.toArray(new String[attrList.size()]));

                        out.println("\nMBean Attributes ################################");
                        for (Object object : list) {
                            Attribute attr = (Attribute) object;
                            out.println("->-" + attr.getName());

                            if (null != attr && null != attr.getValue()) {
                                // Class and value are written with no separator, e.g. an Integer
                                // 42 yields "\t=class java.lang.Integer42"; attributes with a null
                                // value get only their name line.
                                out.print("\t=" + attr.getValue().getClass() + "" + attr.getValue() + "\n");
                            }


                        }
                        out.println("End MBean Attributes ################################\n\n\n");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Flushing after each server puts that server's section on disk before the next
                // server is queried.
                out.flush();
            }
            out.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    /**
     * Builds the same dump for one server in memory and returns it; the buffer starts at 1024
     * chars and grows as needed. Any exception is printed to the agent console and rethrown, so a
     * partial dump is never returned.
     */
    public static StringBuilder runQueryToString(
            MBeanServer server,
            String objectNamePattern) throws Throwable {

        StringBuilder out = new StringBuilder(1024);


        out.append("\nRunning query..###################.\n\n\n");
        try {

            out.append("\nRunning query for mbean..###################." + server);
            ObjectName pattern = null;
            if (null != objectNamePattern) {
                pattern = new ObjectName(objectNamePattern);
            }


            Set<ObjectName> mbeanNames = server.queryNames(pattern, null);
            out.append("\nTOtal MBean Count #######" + mbeanNames.size());
            if (mbeanNames.isEmpty()) {
                out.append("No MBean Names match.");
                return out;
            }
            for (ObjectName mbeanName : mbeanNames) {

                System.out.println("\nM Bean Name ###########################" + mbeanName.getKeyProperty("name"));
                // MBeans whose ObjectName has no "name" key are flagged in the output; the line
                // above still logs them to stdout as null.
                if (null == mbeanName.getKeyProperty("name")) {

                    out.append("NUll Name property ->" + mbeanName);
                }
                out.append("\nMBean Name -" + mbeanName);


                MBeanInfo mbeanInfo = server.getMBeanInfo(mbeanName);

                MBeanAttributeInfo[] attrInfos = mbeanInfo.getAttributes();
                Set<String> attrList = new HashSet<String>();
                for (MBeanAttributeInfo attrInfo : attrInfos) {

                    if (!attrInfo.getName().equals("ObjectName") && !attrInfo.getName().equals("MBeanInfo")) {
                        attrList.add(attrInfo.getName());
                    }
                }

                try {
                    AttributeList list = server.getAttributes(mbeanName,
                                                              attrList.toArray(new String[attrList.size()]));

                    out.append("\nMBean Attributes ################################");
                    for (Object object : list) {
                        Attribute attr = (Attribute) object;
                        out.append("->-" + attr.getName());

                        if (null != attr && null != attr.getValue()) {
                            out.append("\t=" + attr.getValue().getClass() + "" + attr.getValue() + "\n");
                        }

                    }
                    out.append("\nEnd MBean Attributes ################################\n\n\n");
                } catch (Throwable e) {
                    e.printStackTrace(Console.out());
                    // Rethrowing here aborts the loop, unlike the other two methods, which move on
                    // to the next MBean.
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(Console.out());
            throw e;
        }
        return out;
    }
}
