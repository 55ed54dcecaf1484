/*
 * Sets up Java module permissions for a multi-tenant agent on Java 9 and later, using
 * Instrumentation.redefineModule and reflective calls into jdk.internal.module.Modules. premainV9
 * runs the bootstrap in a fixed order. It exports two java.base internal packages to the boot and
 * premain modules, loads extra JDK modules, defines a named module for the agent class loader from
 * the packages found in its jars, collects every known module, and then wires reads, exports and
 * opens between them. The shared sets of known and agent-or-tenant modules built there are later
 * used by createAgentOrTenantModuleFromLoaderMethod and updateKnownModulesMethod to wire modules
 * that appear at runtime. processModuleProperties separately applies extra reads, exports and
 * opens named in system properties, looking modules up by name in the known set.
 */
package com.cisco.mtagent.v9;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds its module sets and helpers as instance state, so premainV9 must run on an instance before
 * its other methods use the sets, the logger or the reflection helper.
 */
public class MTAgentV9
{
  /**
   * JDK modules resolved by name through Modules.loadModule in premainV9, then exported and opened
   * to the boot and premain modules and added to the known set.
   */
  private final String[] forceLoadJDKModules = { "jdk.httpserver", "java.sql" };

  /**
   * Every module seen so far: the boot layer, the module of each loaded class, the force-loaded
   * JDK modules, the agent modules and the platform loader's unnamed module. Set.add on it tells
   * updateKnownModulesMethod whether a module is new.
   */
  private Set<Module> allKnownModulesSet;
  /**
   * Singleton sets wrapping bootModule and premainModule, so they can be passed where the helpers
   * take sets of modules.
   */
  private Set<Module> bootModuleSet;
  private Set<Module> premainModuleSet;
  /**
   * Modules defined for the agent loader and for tenant loaders added at runtime; each new tenant
   * module is shared with all of these.
   */
  private Set<Module> allAgentOrTenantModulesSet;

  // All allowed options are shown in the jdk.internal.module.Modules and the jdk.internal.reflect.Reflection that is added to the jvm via the Boot Class Loader
  // java/lang/module/ModuleDescriptor.java
  // jdk/internal/module/Modules.java
  // jdk/internal/reflect/Reflection.java
  // sun/instrument/InstrumentationImpl.java
  
  private Instrumentation instHandle;
  private ReflectionUtils reflectionUtils;
  private BootUtils bootUtils;
  
  private Logger logger;
  private Module premainModule;
  private Module bootModule;
  private Module mtAgentClassLoaderModule;
  
  /**
   * Substrings that rule a class name out of package discovery, split on commas from a property or
   * environment value that defaults to .native.
   */
  private String[] invalidPackageKeywords;
  
  /**
   * Prefixes of system property names read by processModuleProperties; any key that starts with
   * one is parsed, so several entries with suffixes such as .1 can coexist.
   */
  private static final String MT_AGENT_MODULE_READS_PREFIX_PROPERTY = "multi.tenant.agent.add.reads";
  private static final String MT_AGENT_MODULE_OPENS_PREFIX_PROPERTY = "multi.tenant.agent.add.opens";
  private static final String MT_AGENT_MODULE_EXPORTS_PREFIX_PROPERTY = "multi.tenant.agent.add.exports";
  
  /**
   * A property value holds entries split by PARTS_SEPARATOR, each entry's fields split by
   * ARGS_SEPARATOR, and lists of packages or modules inside a field split by PKG_SEPARATOR;
   * getPropertyArgs traces an example.
   */
  private static final String PARTS_SEPARATOR = ";";
  private static final String ARGS_SEPARATOR = ":";
  private static final String PKG_SEPARATOR = ",";

  /**
   * Runs the Java 9+ bootstrap and returns true when every step finishes; any exception is logged
   * with its stack trace and turns into false, leaving fields set by later steps unset.
   */
  public boolean premainV9(String agentArgs,  Instrumentation inst, String mtAgentClassLoaderModuleName, URLClassLoader mtAgentClassLoader)
  {
    try
    {
      logger = Logger.getLogger();
      // Read first because getAllPackagesInJars consults these keywords through isValidPackage
      // while the agent module is being built.
      invalidPackageKeywords = BootUtils.getPropertyOrEnv("multi.tenant.agent.invalid.package.keyworks",  ".native.").split(",");
      instHandle = inst;
      reflectionUtils = new ReflectionUtils();
      bootUtils = new BootUtils();
      
      logger.log(false, "Setting JVM permissions for the MTAgent and MTAgentV9 Modules...");
      {
        premainModule = this.getClass().getModule();
        premainModuleSet = Collections.singleton(premainModule);
        logger.log("Premain module is " + premainModule);
        
        bootModule = Controller.class.getModule();
        bootModuleSet = Collections.singleton(bootModule);
        logger.log("Boot module is " + bootModule);
        
        // Raw set holding both modules, handed to the bootstrap step and used as the target when
        // exporting and opening the force-loaded JDK modules.
        final Set bootAndPremainSet = new HashSet();
        bootAndPremainSet.add(premainModule);
        bootAndPremainSet.add(bootModule);
        // Runs before loadModules and createModuleFromLoader, which call
        // jdk.internal.module.Modules reflectively; this step exports that package to the boot and
        // premain modules.
        setBootstrappingModulePermissions(inst, bootAndPremainSet);   // add jvm specific modules
        
        // Load all of the needed jvm modules to work with that we may need
        logger.log(false, "About to load the following missing JDK Modules: ");
        for(String moduleName : forceLoadJDKModules)
        {
          logger.log(false, moduleName);
        }
        logger.log(false, "Now loading Missing JDK Modules...");
        
        // Each name resolves through Modules.loadModule; every package of the resulting modules is
        // then exported and opened to the boot and premain modules.
        final Set<Module> loadedModulesSet = loadModules(forceLoadJDKModules);
        setModuleSetPackagesToExportAndOrOpen(instHandle, true, loadedModulesSet, bootAndPremainSet);
        logger.log(false, "Done loading Missing JDK Modules...");
        
        
        // Create the MTAgentLoader Module
        logger.log(false, "Creating MT Agent Loader Module...");
        // Create the new module from the class loader so that it can be exported
        getAllPackagesInJars(mtAgentClassLoader.getURLs());       
        // isRuntime is false here because the known and agent-or-tenant sets are still null at
        // this point, and the runtime branch adds to both of them.
        mtAgentClassLoaderModule = createAgentOrTenantModuleFromLoaderMethod(false, mtAgentClassLoaderModuleName, mtAgentClassLoader);
        logger.log(false, "Done creating MT Agent Loader Module..." + mtAgentClassLoaderModule);

        // Now gather all of the MTAgent Modules 
        logger.log(false, "Getting all of the MT Agent Modules...");
        allAgentOrTenantModulesSet = new HashSet();
        allAgentOrTenantModulesSet.add(mtAgentClassLoaderModule);
        logger.log(false, showModules(true,"Only Agent Or Tenant Modules ", allAgentOrTenantModulesSet, null));


        // Then get all Known Modules from the boot layer and from every loaded class, 
        // so that the agent has permissions to do its work later on.
        logger.log(false, "Getting all of the Known Modules by reviewing all loaded classes...");        
        // The earlier modules are added by hand after the scan so the set holds them whatever
        // classes are loaded. The platform loader's unnamed module is also added directly, so the
        // set holds it without relying on a loaded class.
        allKnownModulesSet = getAllModulesFromLoadedClasses(inst);    // add all modules from all known class loaders
        allKnownModulesSet.addAll(loadedModulesSet);
        allKnownModulesSet.add(premainModule);
        allKnownModulesSet.add(bootModule);
        allKnownModulesSet.add(mtAgentClassLoaderModule);
        allKnownModulesSet.add(ClassLoader.getPlatformClassLoader().getUnnamedModule());
        
        // Agent Module Setup - It should see or 'read' everything, export some things, and open some things...
        setupAgentOrTenantModule(false, instHandle, mtAgentClassLoaderModule);

        // Open and export all AppDynamics modules to the boot module
        openAndExportAppDynamicsModulesToModule(inst, bootModuleSet);   // let the boot modules see the agent modules
        
        // This allows the boot module and system to use reflection on the URLClassLoader and Throwable
        openPackageToReflection(inst, BootUtils.class,     URLClassLoader.class, "java.net");
        openPackageToReflection(inst, ReflectionUtils.class, Throwable.class, "java.lang");
        
        // Only under unit testing, the package of the operating system MXBean implementation class
        // is also opened to the ReflectionUtils module.
        if(Controller.getController().isUnitTesting())
        {
          final Class theClass = ManagementFactory.getOperatingSystemMXBean().getClass();
          openPackageToReflection(inst, ReflectionUtils.class, theClass, theClass.getPackage().getName());
        }
        
        logger.log(false, "Done with V9 module bootstrapping...current known module set is: \n" + allKnownModulesSet);
        return true;
      }
    }
    catch(Exception e)
    {
      logger.log(false, "Multi Tenant Java Agent V9 premain failed: " + logger.getStackTrace(e));
      return false;
    }
  }

  /**
   * Wires one agent or tenant module. The boot module reads it and gets all its packages exported
   * and opened. The premain module reads it and gets them exported, and opened only when unit
   * testing. A tenant is also shared with every agent or tenant module. Last, the module itself
   * reads every known module and has their packages opened to it.
   */
  private void setupAgentOrTenantModule(final boolean isTenant, Instrumentation inst, Module agentOrTenantModule) throws Exception
  {
            
    // MyAgentModule => bootModule - the boot module reads it and its packages are exported and opened to the boot module
    Set<Module> localAgentModuleSet = Collections.singleton(agentOrTenantModule);
    setModuleToRead(inst, bootModuleSet, localAgentModuleSet);     // boot read it and open the packages
    setModuleSetPackagesToExportAndOrOpen(inst, true, localAgentModuleSet, bootModuleSet);    // boot read it and open the packages

    // MyAgentModule => premainModule - the premain module reads it and its packages are exported to the premain module
    setModuleToRead(inst, premainModuleSet, localAgentModuleSet);     // premain read it
    setModuleSetPackagesToExportAndOrOpen(inst, Controller.getController().isUnitTesting(), localAgentModuleSet, premainModuleSet);    // premain read it and open the packages

    // Only tenants are shared with the other agent or tenant modules. When called from
    // createAgentOrTenantModuleFromLoaderMethod, the set already holds the new tenant, so it is
    // wired to itself as well.
    if(isTenant)
    {
      // MyAgentModule => all other agent or tenant modules read it and get its packages exported and opened
      setModuleToRead(inst, allAgentOrTenantModulesSet, localAgentModuleSet);
      setModuleSetPackagesToExportAndOrOpen(inst, true, localAgentModuleSet, allAgentOrTenantModulesSet);
    }

    // MyAgentModule => All Other Known Modules
    openAllOtherModulesToAgentModule(inst, agentOrTenantModule, allKnownModulesSet);    
  }

  /**
   * Makes one module read the given modules, then has each of those modules export and open all
   * its packages to it.
   */
  private void openAllOtherModulesToAgentModule(Instrumentation inst, Module agentOrTenantModule, Set<Module> otherModulesToSet)
  {

    Set<Module> localAgentModuleSet = Collections.singleton(agentOrTenantModule);
    
    // Modules need to be able to Read other modules in order for a module to open packages to another. So,
    // this needs to be called before modifying these modules's package/module visiblity/opening
    logger.log(false, "Setting Agent Module " + agentOrTenantModule + " to read ALL modules (" + otherModulesToSet + ")...");    
    setModuleToRead(inst, localAgentModuleSet, otherModulesToSet);   // run this before the below setModuleSet...
    
    logger.log(false, "Exporting and Opening ALL (" + otherModulesToSet + ") modules to my Agent Module " + agentOrTenantModule + "...");
    // Each module in the set is redefined separately; a redefineModule failure for one is logged
    // inside the helper, and the loop goes on with the next.
    setModuleSetPackagesToExportAndOrOpen(inst, true, otherModulesToSet, localAgentModuleSet);
  }

  private void openAndExportAppDynamicsModulesToModule(Instrumentation inst, Set<Module> openToModuleSet)
  {
    // Matching is by substring over each module's package list text, so a module counts if any of
    // its package names contains either string.
    Set<Module> appDynamicsModuleSet = getModulesContainingPackages(allKnownModulesSet, new String[] {"com.fenvetra", "com.appdynamics"});      
    logger.log("Opening and Exporting all AppDynamics Agent Modules (" + appDynamicsModuleSet + ") to these Modules (" + openToModuleSet + ")");
    setModuleSetPackagesToExportAndOrOpen(inst, true, appDynamicsModuleSet, openToModuleSet);
  }
  
  /**
   * Scans the loader's URLs for packages, defines a named module holding them in that loader, and
   * returns it, or null when definition fails. With isRuntime true, the module joins both shared
   * sets before setupAgentOrTenantModule runs, so premainV9 must have run first.
   */
  private Module createAgentOrTenantModuleFromLoaderMethod(final boolean isRuntime, String moduleName, URLClassLoader loader) throws Exception
  {
    logger.log(false, "*************************** Java 9+ Adding Module " + moduleName + " from Class Loader " + loader);

    Set<String> agentPackages = getAllPackagesInJars(loader.getURLs());   // all of the non-jdk jars
    Module module = createModuleFromLoader(moduleName, agentPackages, loader);

    if(isRuntime)
    {
      // Added to both sets before setup, so the tenant branch and the final open-all step include
      // it.
      allKnownModulesSet.add(module);
      allAgentOrTenantModulesSet.add(module);
      setupAgentOrTenantModule(true, instHandle, module);
      logger.log(false, "Added module " + moduleName + " for Tenant Class Loader " + loader);   
    }
    
    logger.log(false, "*************************** DONE!!! - Java 9+ Adding Module " + moduleName + " from Class Loader " + loader);
    
    return module;
  }
  
  /**
   * Registers the module of a class. Set.add returning true marks the module as new, and only then
   * is it opened to every agent or tenant module and to the boot module; an already known module
   * causes no redefinition.
   */
  private void updateKnownModulesMethod(Class clazz) throws Exception
  {
    Module classModule = clazz.getModule();
    
    boolean isNewModule = allKnownModulesSet.add(classModule);
    if(isNewModule)
    {
      logger.log(false, "Just discovered " + classModule + " from class " + clazz.getName());
      Set<Module> newModuleSet = Collections.singleton(classModule);
      
      // Let every agent or tenant module read the newly discovered module and get its packages exported and opened
      for(Module agentOrTenantModule : allAgentOrTenantModulesSet)
      {
        openAllOtherModulesToAgentModule(instHandle, agentOrTenantModule, newModuleSet);
      }

      // then do the same for the boot module...
      openAllOtherModulesToAgentModule(instHandle, bootModule, newModuleSet);
    }
  }

  /**
   * Collects package names from class files under each URL: directories are walked for .class
   * files, and anything else is read as a zip. Any exception stops the scan and is logged with the
   * URL being read, and the packages gathered so far are still returned.
   */
  private Set<String> getAllPackagesInJars(URL[] jars) throws Exception
  {
    Set<String> packageSet = new HashSet();
    URL lastJar = null;

    try
    {
      for (URL jar : jars)
      {
        lastJar = jar;
        // URL paths keep percent escapes such as %20 for a space, so the path is decoded before a
        // File is made from it.
        File f = new File(URLDecoder.decode(jar.getFile(), "UTF-8"));
        if(f.isDirectory())
        {
          Collection<File> files = bootUtils.getAllFiles(f.getAbsolutePath(), ".class", true);
          for(File file : files)
          {
            // get the file name and extract the package
            // take the file path relative to the class directory, so only the package folders remain...
            String name = f.toURI().relativize(file.toURI()).getPath();
            
            // For a directory /a/classes/ and the file /a/classes/com/x/Y.class, relativize gives
            // com/x/Y.class, which addClassToPackage turns into com.x.
            addClassToPackage(name, packageSet);
          }
        }
        else
        {
          // Zip entry names also use / as the separator, so both branches hand addClassToPackage
          // names in the same form.
          ZipInputStream zip = new ZipInputStream(new FileInputStream(f.getAbsolutePath()));
          for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
          {
            if(!entry.isDirectory() && entry.getName().endsWith(".class"))
            {
              // get the  Entry name into a package name.
              addClassToPackage(entry.getName(), packageSet);
            }
          }
          zip.close();
        }
      }
    } 
    catch(Exception e)
    {
      logger.log(false, "Error getting all packages in jar " + lastJar + ": " + logger.getStackTrace(e));
    }
    
    return packageSet;
  }

  /**
   * Tests the whole dotted class name, not only its package, against each keyword. With the
   * default .native., com.x.native.Y is rejected, while com.x.nativeY passes.
   */
  private boolean isValidPackage(String name)
  {
    for(String invalid : invalidPackageKeywords)
    {
      if(name.contains(invalid))
      {
        logger.logWarning(false, "Could not add package for class " + name + ", as it is not valid...");
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Turns a slash-separated class path into its package and adds it, ignoring META-INF entries.
   * For com/x/Y.class the name becomes com.x.Y and the package becomes com.x. A class with no dot,
   * such as Y.class in the default package, adds nothing. The last six characters are always
   * dropped as the .class suffix.
   */
  private void addClassToPackage(String name, Set<String> packageSet)
  {
    if(name.startsWith("META-INF"))
      return;

    String packageName = null;
    String className = name.replace('/', '.');
    className = className.substring(0, className.length()-".class".length() );
    int index = className.lastIndexOf(".");
    if(index >= 0 && isValidPackage(className))
    {
      packageName = className.substring(0,index);
      packageSet.add(packageName);
    }
  }

  /**
   * Builds a report of the agent or tenant modules, or of all known modules, keeping those that
   * match any comma-separated filter; a null filter lists every module in the set.
   */
  private String showModules(String packageFilter, boolean isAgentSet)
  {
    String[] packageFilters = (packageFilter != null) ? packageFilter.split(",") : null;
    
    if(isAgentSet)
    {
      return showModules(true, "Agent Set Modules", allAgentOrTenantModulesSet, packageFilters);
    }
    else
    {
      return showModules(false, "All Modules", allKnownModulesSet, packageFilters);
    }
  }
  
  /**
   * Gives a readable label by checking the loader first. A null loader means the bootstrap loader.
   * Next come the JDK app and platform loader classes, matched by name, then module name prefixes.
   * Otherwise the module's toString is kept.
   */
  private String identifyModule(Module module)
  {
    String id = module.toString();
    
    if(module.getClassLoader() == null)
    {
      id = "General Boot Module";
    }
    else if(module.getClassLoader().getClass().getName().equals("jdk.internal.loader.ClassLoaders$AppClassLoader"))
    {
      id = "Premain/Application Class Loader";
    }
    else if(module.getClassLoader().getClass().getName().equals("jdk.internal.loader.ClassLoaders$PlatformClassLoader"))
    {
      id = "Platform Class Loader";
    }
    else if(module.getName() != null && module.getName().startsWith("MultiTenantAgentClassLoader"))
    {
      id = "Multi Tenant Agent Class Loader";
    }
    else if(module.getName() != null && module.getName().startsWith("TenantClassLoader"))
    {
      id = "Tenant Class Loader";
    }
    
    return id;
  }
  
  /**
   * Writes one block per matching module with its label, loader, packages, layer and descriptor;
   * blocks follow HashSet iteration order, so they are not sorted.
   */
  private String showModules(boolean areMyModules, String title, Set<Module> moduleSet, String[] packageFilters)
  {
    StringBuilder sbuf = new StringBuilder();

    sbuf.append("\n");
    
    Set<Module> matchingModuleSet = getModulesContainingPackages(moduleSet, packageFilters);

    for(Module module : matchingModuleSet)
    {
      sbuf.append("" + title + " Module: " + module + "\n");

      String add = identifyModule(module);
      sbuf.append("Module Type: " + add + "\n");
      sbuf.append("Loader: " + module.getClassLoader() + "\n");
      sbuf.append("Packages: " + module.getPackages() + "\n");
      sbuf.append("Layer: " + module.getLayer() + "\n");
      sbuf.append("Descriptor: " + module.getDescriptor() + "\n\n");
    }    
    
    return sbuf.toString();
  }

  private Set<Module> getModulesContainingPackages(Set<Module> moduleSet, String[] packageFilters)
  {
    Set<Module> allMatchingModulesSet = new HashSet();
    
    for(Module module : moduleSet)
    {
      if(filterModule(module, packageFilters))
        allMatchingModulesSet.add(module);
    }
    
    return allMatchingModulesSet;
  }
  
  /**
   * Null filters accept every module. Otherwise a filter matches as a substring of the package
   * set's toString, so com.x also matches com.xyz.
   */
  private boolean filterModule(Module module, String[] packageFilters)
  {
    if(packageFilters == null)
      return true;
    
    for(String packageFilter : packageFilters)
    {
      String packages = module.getPackages().toString();      
      if(packages.indexOf(packageFilter) >= 0)
        return true;
    }
    
    return false;
  }

  /**
   * Starts from all boot layer modules via the * name and adds the module of every loaded class.
   * This brings in the unnamed module of each loader that has loaded a class, and duplicates
   * collapse in the set.
   */
  private Set<Module> getAllModulesFromLoadedClasses(Instrumentation inst)
  {
    Set<Module> allKnownModulesSet = getBootModuleByName("*");
    Class[] allLoadedClasses = inst.getAllLoadedClasses();
    for (int i = 0, l = allLoadedClasses.length; i < l; i++)
    {
      final Class c = allLoadedClasses[i];
      allKnownModulesSet.add(c.getModule());
    }
    
    return allKnownModulesSet;
  }
  
  /**
   * Exports jdk.internal.loader and jdk.internal.module from java.base to the boot and premain
   * modules without opening them, then makes java.base and those modules read each other.
   * java.base is always in the boot layer, so the single-element lookup finds it.
   */
  private void setBootstrappingModulePermissions(Instrumentation inst, Set<Module> bootAndPremainModuleSet)
  {
    // Boot module 'requires' the Java Base Modules functionality...
    Set<Module> jvmModuleSet = getBootModuleByName("java.base");
    Module exportModule = jvmModuleSet.stream().findFirst().get();   // get single module
    Set<String> exportPackages = new HashSet(Arrays.asList(new String[] {"jdk.internal.loader", "jdk.internal.module" }));
    setModuleSetPackagesToExportAndOrOpen(inst, false, exportModule, exportPackages, bootAndPremainModuleSet);
        
    // These two need to read each other...
    setModuleToRead(inst, bootAndPremainModuleSet, jvmModuleSet);     // Boot and premain modules read the JVM base module
    setModuleToRead(inst, jvmModuleSet, bootAndPremainModuleSet);     // JVM base module reads the boot and premain modules
  }
  
  private Set loadModules(String[] loadModules) throws Exception
  {
    return getOrLoadSystemModules(loadModules);
  }

  /**
   * Builds a descriptor listing the scanned packages plus an exported package named after the
   * module. It then defines the module in the given loader through Modules.defineModule, using the
   * loader's first URL as the module location. The loader must be a URLClassLoader with at least
   * one URL; any failure is logged and null is returned.
   */
  private Module createModuleFromLoader(String moduleName, Set<String> modulePackages, ClassLoader loader)
  {
    try
    {
      logger.log(false, "Creating module " + moduleName + " for loader " + loader);
      Class cl =  Class.forName("jdk.internal.module.Modules");
      Module module = null;
      URL[] classPath = ((URLClassLoader)loader).getURLs();
      logger.log(false, "Loader class path is " + classPath);
      logger.log(false, "Number of packages in module: " + modulePackages.size());
      logger.log(false, "Packages in mode " + moduleName + ": " + modulePackages);
      ModuleDescriptor descriptor = ModuleDescriptor.newModule(moduleName)
          .exports(moduleName)
          .uses("org.apache.commons.logging.LogFactory")   // commons-logging 1.3 looks its factory up with ServiceLoader
          .packages(modulePackages)
          .build();
      module = (Module) reflectionUtils.executeMethod("defineModule",  cl, null, new Class[] { ClassLoader.class, ModuleDescriptor.class, URI.class }, new Object[] { loader, descriptor, classPath[0].toURI() });    
      return module;
    }
    catch(Exception e)
    {
      logger.log(false, "Error " + logger.getStackTrace(e));
      return null;
    }
  }
  
  /**
   * Maps every package of the source modules to the same target set, which is the shape
   * redefineModule takes for exports and opens.
   */
  private Map<String, Set<Module>> getPackageMap(Set<Module> fromModuleSet, Set<Module> toModuleSet)
  {
    Map<String, Set<Module>> packageMap = new HashMap();
    
    Set<String> packages = getPackagesForModules(fromModuleSet);
    for(String pkg : packages)
    {
      packageMap.put(pkg, toModuleSet);
    }

    return packageMap;
  }
  
  private Set<String> getPackagesForModules(Set<Module> modules)
  {
    Set<String> allPackages = new HashSet();

    for(Module module : modules)
    {
      for(String thePackage : module.getPackages())
      {
        allPackages.add(thePackage);
      }
    }    
    
    return allPackages;
  }
  
  /**
   * Resolves each name through getOrLoadSystemModule; a failing name throws, so no partial set is
   * returned.
   */
  private Set getOrLoadSystemModules(String[] names) throws Exception
  {
    Set<Module> moduleSet = new HashSet();
    
    for(String name : names)
    {
      Module module = getOrLoadSystemModule(name);
      logger.log(false, "Just loaded module " + module);
      moduleSet.add(module);
    }
    
    return moduleSet;
  }
  
  /**
   * Calls Modules.loadModule by reflection with a null target; the name must be a module the JDK
   * can find.
   */
  private Module getOrLoadSystemModule(String name) throws Exception
  {
    Class cl =  Class.forName("jdk.internal.module.Modules");
    return (Module) reflectionUtils.executeMethod("loadModule", cl, null, new Class[] {String.class}, new Object[] {name});
  }
  
  /**
   * This method will return the specified module, whether it is in the jvm or a one of my modules. 
   * Throws an exception if the module is not known.
   */
  private Module getAnyModuleByName(String name) throws Exception
  {
    // get all of the loaded classes and their modules...
    getAllModulesFromLoadedClasses(instHandle);
    // Only the shared known set is searched, by exact and case-sensitive name. Unnamed modules
    // have a null name and are skipped.
    Iterator<Module> allModulesIter = allKnownModulesSet.iterator();
    while(allModulesIter.hasNext())
    {
      Module m = allModulesIter.next();
      if(m.getName() != null && name.equals(m.getName()))
        return m;
    }

    throw new Exception("Module " + name + " does not exist...");
  }

  /**
   * To find the boot loaded modules, or filter it like using * is available.
   */
  private  Set<Module> getBootModuleByName(String name)
  {
    // Names are compared ignoring case, and * matches every module of the boot layer, whose
    // modules all carry names.
    return ModuleLayer.boot().modules().stream().filter(mod -> (mod.getName().equalsIgnoreCase(name) || name.equals("*"))).collect(Collectors.toSet());
  }
  
  /**
   * Overload for one module and an explicit package set; the set-based overload below exports
   * every package of each module instead.
   */
  private void setModuleSetPackagesToExportAndOrOpen(Instrumentation instrumentation, boolean doOpen, Module exportingModule, Set<String> exportPackages, Set<Module> exportToModules)
  {
    _setModulePackagesToExportAndOrOpen(instrumentation, doOpen, exportingModule, exportPackages, exportToModules);
  }
  
  private void setModuleSetPackagesToExportAndOrOpen(Instrumentation instrumentation, boolean doOpen, Set<Module> exportingModules, Set<Module> exportToModules)
  {
    for(Module exportModule : exportingModules)
    {
      Set<String> exportPackages = getPackagesForModules(Collections.singleton(exportModule));
      
      _setModulePackagesToExportAndOrOpen(instrumentation, doOpen, exportModule, exportPackages, exportToModules);
    }
  }
  
  /**
   * Redefines one module so each listed package is exported to every target module, and also
   * opened when doOpen is true. Packages come from a Set, so toMap never meets a duplicate key,
   * and all keys share the same target set object. redefineModule rejects a package that is not in
   * the module; such errors are caught and logged rather than thrown.
   */
  private void _setModulePackagesToExportAndOrOpen(Instrumentation instrumentation, boolean doOpen, Module modifyModule, Set<String> exportPackages, Set<Module> exportToModules)
  {
    // module transformation / exports
    Map<String, Set<Module>> exportToModulePackages = exportPackages.stream().collect(Collectors.toMap(Function.identity(), pkg -> exportToModules));

    String action = doOpen ? " to export and open" : " to export";
    // Debug mode logs the full package list; otherwise only its size is logged.
    if(Controller.getController().isDebug())
    {
      logger.logDebug(false, ">>> Modifying " + modifyModule + action + " packages (" + exportPackages + " to these modules " + exportToModules);
    }
    else
    {
      logger.log(false, ">>> Modifying " + modifyModule + action + " " + exportPackages.size() + " packages to these modules " + exportToModules);
    }
    try
    {
      instrumentation.redefineModule(modifyModule, Collections.emptySet(), 
          exportToModulePackages,
          // Packages exported to these modules
          // Plus all of these packages to be opened by these modules
          doOpen ? exportToModulePackages : Collections.emptyMap(),
          // No uses or provides changes
          Collections.emptySet(), Collections.emptyMap());
    }
    catch(Exception e)
    {
      logger.log(false, "Cannot export a package from module " + modifyModule + " to modules " + exportToModules + ", error: "  + e);
    }
  }

  /**
   * Adds every module in modulesToRead as a read edge of each reading module. There is no catch
   * here, so a redefineModule failure propagates to the caller.
   */
  private void setModuleToRead(Instrumentation instrumentation, Set<Module> readingModules, Set<Module> modulesToRead)
  {
    logger.log(false, ">>> Modifying" + readingModules + " to be read by these modules: " + modulesToRead);
    for(Module readingModule : readingModules)
    {
      instrumentation.redefineModule(readingModule, 
        modulesToRead,  // modules to read
        // No exports
        Collections.emptyMap(),
        // No opens
        Collections.emptyMap(),
        // No uses or provides changes
        Collections.emptySet(), Collections.emptyMap());
    }
  }

  
  /**
   * Class reading will now be able to see the package, and reflectively open and execute
   * any of those packages.
   */
  public boolean openPackageToReflection(Instrumentation instrumentation, Class classReading, Class classToRead, String packageToExport)
  {
    try
    {
      // Fetches the logger itself, so this public method works even when premainV9 has not set the
      // field.
      logger = Logger.getLogger();
    
      // Exports and opens only the named package of classToRead's module to classReading's module;
      // any Throwable from this step or the read step returns false.
      _setModulePackagesToExportAndOrOpen(instrumentation, true, classToRead.getModule(), Collections.singleton(packageToExport),  Collections.singleton(classReading.getModule()));
      instrumentation.redefineModule(classReading.getModule(), Collections.singleton(classToRead.getModule()), Collections.emptyMap(),
          Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
      
      return true;
    }
    catch(Throwable t)
    {
      logger.log("Could not set read on module: " + t);
      return false;
    }
  }

  /**
   * Count calls to each _process method, not individual entries; utTestProperties checks these
   * totals.
   */
  private int readOperations = 0;
  private int openOperations = 0;
  private int exportOperations= 0;
  
  /**
   * Scans every system property and dispatches those whose key starts with one of the three
   * prefixes. Each key comes from the properties themselves, so getPropertyArgs finds a value for
   * it.
   */
  public void processModuleProperties() throws Exception
  {
    final Enumeration propertyNames = System.getProperties().propertyNames();
    while(propertyNames.hasMoreElements())
    {
      final String key = (String)propertyNames.nextElement();
      {
        if(key.startsWith(MT_AGENT_MODULE_EXPORTS_PREFIX_PROPERTY))
        {
          _processModuleExportsProperties(getPropertyArgs(key));
        }
        else if(key.startsWith(MT_AGENT_MODULE_OPENS_PREFIX_PROPERTY))
        {
          _processModuleOpensProperties(getPropertyArgs(key));
        }
        else if(key.startsWith(MT_AGENT_MODULE_READS_PREFIX_PROPERTY))
        {
          _processModuleReadProperties(getPropertyArgs(key));
        }
      }
    }
  }

  /**
   * Each entry is module[:m1,m2]. A single field makes that module read all unnamed modules;
   * otherwise it reads each listed module. For
   * MultiTenantAgentClassLoader:java.logging,java.management that means two addReads calls.
   */
  public void _processModuleReadProperties(List<String[]> readsList) throws Exception
  {
    readOperations++;
    
      for(String[] args : readsList)
      {
        // Doing reads
        if(args.length == 1)
        {
          addReadsAllUnnamed(args[0]);
        }
        else
        {
          String[] modules = args[1].split(",");
          for(String module : modules)
          {
            addReads(args[0], module);
          }
        }
      }
  }
  
  /**
   * Each entry is module:p1,p2[:m1,m2]. With two fields the packages are exported to all unnamed
   * modules; with three, each package is exported to each listed module, one reflective call per
   * pair.
   */
  public void _processModuleExportsProperties(List<String[]> exportsList) throws Exception
  {
    // Check and do the exports... 
    exportOperations++;
    
    for(String[] args : exportsList)
    {
      // Doing exports
      String[] pkgs = args[1].split(",");

      if(args.length == 2)
      {
        addExportsAllUnnamed(args[0], pkgs);
      }
      else
      {
        String[] modules = args[2].split(",");
        for(String module : modules)
        {
          addExports(args[0], pkgs, module);
        }
      }
    }
  }

  /**
   * Uses the same entry layout as exports, but opens the packages for deep reflection instead of
   * exporting them.
   */
  public void _processModuleOpensProperties(List<String[]> opensList) throws Exception
  {
    openOperations++;

    for(String[] args : opensList)
    {
      // Doing opens
      String[] pkgs = args[1].split(",");

      if(args.length == 2)
      {
        addOpensAllUnnamed(args[0], pkgs);
      }
      else
      {
        String[] modules = args[2].split(",");
        for(String module : modules)
        {
          addOpens(args[0], pkgs, module);
        }
      }
    }
  }
  

  /**
   * Self-check that sets, processes and clears one property of each kind twice and expects each
   * counter to reach exactly 2. Counts are cumulative on the instance, and any other property with
   * these prefixes is processed too, so either would change the totals.
   */
  public boolean utTestProperties() throws Exception
  {
    //Reads
    System.setProperty("multi.tenant.agent.add.reads.1",  "MultiTenantAgentClassLoader");
    processModuleProperties();
    
    System.setProperty("multi.tenant.agent.add.reads.1", "MultiTenantAgentClassLoader" + 
        ARGS_SEPARATOR + "java.logging" + PKG_SEPARATOR + "java.management");
    processModuleProperties();
    System.clearProperty("multi.tenant.agent.add.reads.1");
    
    
    // Export
    System.setProperty("multi.tenant.agent.add.exports.1",  "MultiTenantAgentClassLoader:com.cisco.mtagent.instrumentation,com.cisco.mtagent.tenant");
    processModuleProperties();
    
    System.setProperty("multi.tenant.agent.add.exports.1", "MultiTenantAgentClassLoader" + 
        ARGS_SEPARATOR + "com.cisco.mtagent.instrumentation,com.cisco.mtagent.tenant" +
        ARGS_SEPARATOR + "java.logging" + PKG_SEPARATOR + "java.management");
    processModuleProperties();
    System.clearProperty("multi.tenant.agent.add.exports.1");
    
    
    // Opens
    System.setProperty("multi.tenant.agent.add.opens.1",  "MultiTenantAgentClassLoader:com.cisco.mtagent.instrumentation,com.cisco.mtagent.tenant");
    processModuleProperties();
    
    System.setProperty("multi.tenant.agent.add.opens.1", "MultiTenantAgentClassLoader" + 
        ARGS_SEPARATOR + "com.cisco.mtagent.instrumentation,com.cisco.mtagent.tenant" +
        ARGS_SEPARATOR + "java.logging" + PKG_SEPARATOR + "java.management");
    processModuleProperties();
    System.clearProperty("multi.tenant.agent.add.opens.1");

    if(readOperations != 2) throw new Exception("Invalid number of read operations...");
    if(exportOperations != 2) throw new Exception("Invalid number of export operations...");
    if(openOperations != 2) throw new Exception("Invalid number of open operations...");

    return true;
  }
  
  /**
   * Splits a property value into entries and fields, or returns null when the property is unset.
   * For A:p1,p2:m1;B the result holds the three fields A, p1,p2 and m1, then the single field B.
   * Neither separator is a regex special character.
   */
  private List<String[]> getPropertyArgs(String property)
  {
    List<String[]> propArgList = null;
      
    final String value = System.getProperty(property);
    if(value != null)
    {
      propArgList = new ArrayList();
      final String[] parts = value.split(PARTS_SEPARATOR);
      for(String part : parts)
      {
        String[] args = part.split(ARGS_SEPARATOR);
        propArgList.add(args);
      }
    }
    
    return propArgList;
  }

  
  /**
   * Each add method resolves names through getAnyModuleByName, which throws when a name is
   * unknown, then calls the same-named method of jdk.internal.module.Modules by reflection with a
   * null target.
   */
  private void addReadsAllUnnamed(String moduleName) throws Exception
  {
    logger.log(false, "Setting to Read ALL Unnamed for module " + moduleName);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module = getAnyModuleByName(moduleName);
    reflectionUtils.executeMethod("addReadsAllUnnamed", cl, null, new Class[] { Module.class }, new Object[] { module });
  }

  private void addReads(String moduleName1, String moduleName2) throws Exception
  {
    logger.log(false, "Setting Module " + moduleName1 + " to Read  " + moduleName2);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module1 = getAnyModuleByName(moduleName1);
    final Module module2 = getAnyModuleByName(moduleName2);
    reflectionUtils.executeMethod("addReads", cl, null, new Class[] { Module.class, Module.class }, new Object[] { module1, module2 });
  }

  /**
   * Makes one reflective call per package, each exporting it to every unnamed module.
   */
  private void addExportsAllUnnamed(String moduleName, String[] packages) throws Exception
  {
    logger.log(false, "Setting Export to ALL Unnamed for module " + moduleName);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module = getAnyModuleByName(moduleName);
    for(String thisPackage : packages)
    {
      reflectionUtils.executeMethod("addExportsToAllUnnamed", cl, null, new Class[] { Module.class, String.class }, new Object[] { module, thisPackage });
    }
  }

  /**
   * Both module names must be known; each package of the first module is exported to the second,
   * one call per package.
   */
  private void addExports(String moduleName1, String[] packages, String moduleName2) throws Exception
  {
    logger.log(false, "Setting Module " + moduleName1 + " to Export packages to  " + moduleName2);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module1 = getAnyModuleByName(moduleName1);
    final Module module2 = getAnyModuleByName(moduleName2);
    for(String thePackage : packages)
    {
      reflectionUtils.executeMethod("addExports", cl, null, new Class[] { Module.class, String.class, Module.class }, new Object[] { module1, thePackage, module2 });
    }
  }
  
  /**
   * Makes one reflective call per package, each opening it to every unnamed module.
   */
  private void addOpensAllUnnamed(String moduleName, String[] packages) throws Exception
  {
    logger.log(false, "Setting Opens to ALL Unnamed for module " + moduleName);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module = getAnyModuleByName(moduleName);
    for(String thisPackage : packages)
    {
      reflectionUtils.executeMethod("addOpensToAllUnnamed", cl, null, new Class[] { Module.class, String.class }, new Object[] { module, thisPackage });
    }
  }

  /**
   * Both module names must be known; each package of the first module is opened to the second, one
   * call per package.
   */
  private void addOpens(String moduleName1, String[] packages, String moduleName2) throws Exception
  {
    logger.log(false, "Setting Module " + moduleName1 + " to Export packages to  " + moduleName2);
    Class cl =  Class.forName("jdk.internal.module.Modules");
    final Module module1 = getAnyModuleByName(moduleName1);
    final Module module2 = getAnyModuleByName(moduleName2);
    for(String thePackage : packages)
    {
      reflectionUtils.executeMethod("addOpens", cl, null, new Class[] { Module.class, String.class, Module.class }, new Object[] { module1, thePackage, module2 });
    }
  }

}
