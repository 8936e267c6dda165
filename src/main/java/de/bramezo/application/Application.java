/*
 * Drives application startup: run reads update/update.settings, may hand off to a separate updater
 * process, loads configuration, backs up the database directory, builds the shared EntityManager,
 * runs the runtime update and then calls the init hook, reporting each step as progress. The
 * EntityManager and the last constructed instance are kept in static fields, so other code reaches
 * them through getEntityManager and getInstance. createEntityManager applies local overrides from
 * config/db.properties, including one-shot password and encryption flags, and writes the file back
 * when something changed. Subclasses add behavior through the protected hooks and may override the
 * config URLs, while title and version come from the runner extension marked as main application.
 */
package de.bramezo.application;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;
import de.bramezo.opa.ConfigurationException;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Plugin;
import de.bramezo.update.SoftwareUpdate;
import de.bramezo.update.UpdateManager;
import de.bramezo.util.GUID;
import de.bramezo.util.Localizer;
import de.bramezo.util.Utilities;
import de.bramezo.util.progress.ProgressUtilities;
import de.bramezo.util.rcp.FileBackup;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Application implements Runnable
{
   public static final String SYSTEM_IDENTIFIER = "system.identifier";
   public static final String SERVER_SYSTEM_IDENTIFIER = "server.system.identifier";
   
   /**
    * Assigned only at the start of run, so it is still null for any code that runs before run.
    */
   private static Log LOG = null;
   
   private static EntityManager entityManager;
   
   private String version;
   
   /**
    * Set by the constructor, so getInstance returns the most recently constructed instance, or
    * null before any exists.
    */
   private static Application instance;
   
   /**
    * Set by update from the update check and read by the background thread in run as the base of
    * its request; it stays null if update did not run.
    */
   private static URL updateURL;
   
   /**
    * Registers itself as the shared instance and loads the log configuration before anything else;
    * the URL comes from the overridable getLogConfigURL, which a subclass override answers here
    * before that subclass's own fields are initialized.
    */
   protected Application()
   {
      instance = this;
      LogImpl.loadConfiguration(getLogConfigURL());
   }

   /**
    * Looks the resource up first through the runtime class, which may be a subclass loaded by
    * another class loader, and then through Application; returns null if neither finds it.
    */
   protected URL getBaseConfigURL()
   {
      URL url = getClass().getResource("/config/base.config");
      if(url == null)
      {
         url = Application.class.getResource("/config/base.config");
      }
      return url;
   }

   /**
    * Same lookup order as getBaseConfigURL, used for the log configuration.
    */
   protected URL getLogConfigURL()
   {
      URL url = getClass().getResource("/config/log.config");
      if(url == null)
      {
         url = Application.class.getResource("/config/log.config");
      }
      return url;
   }

   /**
    * The main run method.
    * Starts LOG.
    * Runtime update.
    * ProgressUtilities
    */
   public void run()
   {
      // The five steps are reported as 0 to 4 out of a total of 5, then progressFinished closes
      // the task under the same ident.
      ProgressUtilities.setDefaultListener(new ConsoleProgress());
      String ident = "ident";
      ProgressUtilities.progressStarted(this, ident, 0, 5, Localize.getString("loadConfiguration.text"));

      LOG = Log.getLogger(Application.class.getName());
      File updateProps = new File("update/update.settings");
      Properties props = new Properties();
      try
      {
         // With no settings file, one is created with autoupdate=true, so the first start checks
         // for updates; an existing file without that key parses to false and skips the check.
         if(updateProps.exists() == false)
         {
            updateProps.getParentFile().mkdirs();
            props.setProperty("autoupdate", "true");
            props.store(new FileOutputStream(updateProps), null);
         }
         else
         {
            props.load(new FileInputStream(updateProps));
         }
         if(Boolean.parseBoolean(props.getProperty("autoupdate")))
         {
            // May end the process: if an update is found, update starts the external updater and
            // calls System.exit(0).
            update();
         }
         ConfigurationFactory.getInstance().init(getClass().getResource("/config/base.config"));
         ConfigurationFactory.getInstance().init(getBaseConfigURL());
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      // The backup runs before createEntityManager, so the copy is taken before this start touches
      // the database.
      ProgressUtilities.progressUpdate(this, ident, 1, Localize.getString("database.backup.text"));
      backupDB();
      ProgressUtilities.progressUpdate(this, ident, 2, Localize.getString("database.start.text"));
      createEntityManager();
      ProgressUtilities.progressUpdate(this, ident, 3, Localize.getString("runtime.update.text"));
      // runtimeUpdate exits the JVM with -1 if it fails, so init is reached only after it
      // succeeds.
      runtimeUpdate();
      ProgressUtilities.progressUpdate(this, ident, 4, Localize.getString("start.text"));
      init();
      ProgressUtilities.progressFinished(this, ident);
      
      // Reads the system identifier that createEntityManager stores on first start, builds a URL
      // named after it relative to updateURL and opens it; the stream is never read, and every
      // Throwable, including the MalformedURLException raised when updateURL is null, is ignored.
      Thread t = new Thread()
      {
         public void run()
         {
            try
            {
               Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
               String sysid = appConfig.getString(SYSTEM_IDENTIFIER);
               if(sysid != null)
               {
                  GUID sysID = GUID.fromString(sysid);
                  URL sysURL = new URL(updateURL, "content." + sysID + ".iir");
                  sysURL.openStream();
               }
            }
            catch (Throwable e)
            {
            }
         }
      };
      t.start();
   }
   
   /**
    * A failure here is fatal: it is logged and the JVM exits with status -1.
    */
   protected void runtimeUpdate()
   {
      UpdateManager updateManager = new UpdateManager();
      try
      {
         updateManager.runtimeUpdate();
      }
      catch (Exception e)
      {
         LOG.error("Unable to perform runtime update", e);
         System.exit(-1);
      }
   }
   
   /**
    * Starts the updater only when the check returns a URL and the working directory is neither
    * under /tmp/ nor contains dist. It copies each needed library from plugins into update/libs,
    * builds a java command whose classpath lists those copies, launches SoftwareUpdateRunner as a
    * separate process and exits this one. Without an update, a leftover update/libs directory is
    * deleted; exceptions are logged and startup continues.
    */
   public static void update()
   {
      try
      {
         File dir = new File(".");
         SoftwareUpdate su = new SoftwareUpdate(dir);
         String path = dir.getAbsolutePath();
         updateURL = su.checkForUpdate();
         if(updateURL != null && !path.startsWith("/tmp/") && !path.contains("dist"))
         {
            StringBuilder command = new StringBuilder("java -cp");
            copy("de.bramezo.util");
            command.append(" update/libs/de.bramezo.util/de.bramezo.util.jar");
            copy("de.bramezo.util.rcp");
            // File.pathSeparatorChar is ':' on Unix and ';' on Windows, which is what java -cp
            // expects on that system.
            command.append(File.pathSeparatorChar);
            command.append("update/libs/de.bramezo.util.rcp/de.bramezo.util.rcp.jar");
            
            copy("de.bramezo.update");
            command.append(File.pathSeparatorChar);
            command.append("update/libs/de.bramezo.update/de.bramezo.update.jar");
            
            copy("commons-compress");
            command.append(File.pathSeparatorChar);
            command.append("update/libs/commons-compress/commons-compress.jar");
            
            copy("de.bramezo.log");
            command.append(File.pathSeparatorChar);
            command.append("update/libs/de.bramezo.log/de.bramezo.log.jar");
            
            copy("de.bramezo.log.rcp");
            command.append(File.pathSeparatorChar);
            command.append("update/libs/de.bramezo.log.rcp/de.bramezo.log.rcp.jar");
            
            // Runtime.exec splits this single command string on whitespace, so none of these paths
            // may contain spaces.
            command.append(" -DrestartCommand=lib/verein.jar");
            command.append(" de.bramezo.update.SoftwareUpdateRunner");
            Runtime.getRuntime().exec(command.toString());
            LOG.info("Update started");
            System.exit(0);
         }
         else
         {
            File file = new File("update/libs");
            if(file.exists())
            {
               RCPUtilities.delete(file, true);
            }
         }
      }
      catch (Exception ex)
      {
         LOG.error("Error while trying to update.", ex);
      }
   }
   
   /**
    * Selects among plugins/<name>_<version> directories by the text after the last '_'. For
    * example, de.bramezo.util_1.2 gives "1.2". The current choice is replaced when
    * compareVersions(selected, candidate) < 0. listFiles returns null if plugins is missing, which
    * makes the loop throw. If nothing matches, selectedFile stays null.
    */
   private static void copy(String name) throws IOException
   {
      File plugins = new File("plugins");
      File[] dirs = plugins.listFiles();
      File selectedFile = null;
      for (File dir : dirs)
      {
         // The "_" suffix keeps "de.bramezo.log" from matching "de.bramezo.log.rcp_...".
         if(dir.getName().startsWith(name + "_"))
         {
            if(selectedFile == null)
            {
               selectedFile = dir;
            }
            else
            {
               String selectedVersion = selectedFile.getName();
               // Using lastIndexOf('_') means a name such as a_b_2.0 yields 2.0.
               selectedVersion = selectedVersion.substring(selectedVersion.lastIndexOf('_') + 1);
               String dirVersion = dir.getName();
               dirVersion = dirVersion.substring(dirVersion.lastIndexOf('_') + 1);
               if(Utilities.compareVersions(selectedVersion, dirVersion) < 0)
               {
                  selectedFile = dir;
               }
            }
         }
      }
      // The chosen directory goes to update/libs/<name>, the location the fixed jar paths in
      // update point to.
      RCPUtilities.copy(selectedFile, new File("update/libs/" + name), true);
   }

   /**
    * Builds the shared EntityManager under the name from base configuration (default
    * entitymanager), loads each contributed configuration, applies overrides from
    * config/db.properties and finally ensures the PROPERTY table exists. Errors are logged rather
    * than thrown, so startup continues.
    */
   protected void createEntityManager()
   {
      Configuration config = ConfigurationFactory.getInstance().getConfiguration("base");
      entityManager = new EntityManager(config.getString("defaultEntityManager", "entitymanager"));
      try
      {
         ExtensionPoint epoint = ExtensionManager.getExtensionPoint("de.bramezo.application.entitymanager");
         if(epoint != null)
         {
            List<Extension> extensions = epoint.getExtensions();
            // Each extension names a file in its configuration element; the file is resolved
            // against that extension's own plugin and loaded in list order.
            for (Extension ext : extensions)
            {
               String filename = ext.getXml().selectSingleElement("configuration").getAttribute("file");
               URL url = ext.getPlugin().getResource(filename);
               entityManager.loadConfiguration(url);
            }
         }
      }
      catch (ConfigurationException ex)
      {
         LOG.error("Error while loading EntityManager configuration", ex);
      }
      if(entityManager != null)
      {
         File dbCustomConfig = new File("config/db.properties");
         if(dbCustomConfig.exists())
         {
            Properties props = new Properties();
            try
            {
               FileInputStream in = new FileInputStream(dbCustomConfig);
               props.load(in);
               in.close();
               String value = props.getProperty("databaseURL");
               if(value != null)
               {
                  entityManager.setDbUrl(value);
               }
               String user = props.getProperty("databaseUsername");
               if(user != null)
               {
                  entityManager.setDbUsername(user);
               }
               value = props.getProperty("databaseDriver");
               if(value != null)
               {
                  entityManager.setDbDriver(value);
               }
               boolean needToSave = false;
               String dbP = props.getProperty("databasePassword");
               if(dbP != null)
               {
                  // setDbPassword returns the form it keeps; when that differs from the file's
                  // value, the returned form replaces it and the file is rewritten.
                  String savedPassword = entityManager.setDbPassword(dbP);
                  if(dbP.equals(savedPassword) == false)
                  {
                     props.setProperty("databasePassword", savedPassword);
                     needToSave = true;
                  }
               }
               String fileP = props.getProperty("filePassword");
               // parseBoolean is true only for "true" in any letter case; a missing key counts as
               // false.
               boolean encrypt = Boolean.parseBoolean(props.getProperty("encrypt"));
               // The encrypt and decrypt flags are one-shot and are removed with filePassword
               // after handling; the file is saved so that the next start does not act again.
               if(encrypt)
               {
                  // encryptDB and decryptDB are empty in this class, yet the flags are still
                  // removed and the file saved.
                  encryptDB(entityManager, props);
                  props.remove("encrypt");
                  props.remove("filePassword");
                  needToSave = true;
               }
               boolean decrypt = Boolean.parseBoolean(props.getProperty("decrypt"));
               if(decrypt)
               {
                  decryptDB(entityManager, props);
                  props.remove("decrypt");
                  props.remove("filePassword");
                  needToSave = true;
               }
               // A newPassword entry changes the database user's password: the current password is
               // set first so the connection can log in, the change runs in its own transaction,
               // and the new password is then passed through setDbPassword and stored as
               // databasePassword.
               String cP = props.getProperty("newPassword");
               if(cP != null)
               {
                  entityManager.setDbPassword(dbP);
                  entityManager.startTransaction();
                  Connection con = entityManager.getConnection();
                  // quotes in the password literal are doubled so the statement stays intact; the
                  // user is the one logged in, also when databaseUsername is not set
                  PreparedStatement pstm = con.prepareStatement("ALTER USER " + con.getMetaData().getUserName() + " SET PASSWORD '" + cP.replace("'", "''") + "'");
                  pstm.executeUpdate();
                  props.remove("newPassword");
                  props.remove("filePassword");
                  entityManager.closeTransaction();
                  String pass = cP;
                  if(fileP != null)
                  {
                     // For filePassword abc and newPassword xyz, the value passed on is "abc xyz".
                     pass = fileP + " " + cP;
                  }
                  pass = entityManager.setDbPassword(pass);
                  props.setProperty("databasePassword", pass);
                  needToSave = true;
               }
               // Any change above rewrites the whole file; a failed write is logged only at debug
               // level, so flags left in the file are acted on again at the next start.
               if(needToSave)
               {
                  try
                  {
                     FileOutputStream out = new FileOutputStream(dbCustomConfig);
                     props.store(out, null);
                     out.close();
                  }
                  catch (Exception ex)
                  {
                     LOG.debug("Unable to save dbsettings. This is not critical.", ex);
                  }
               }
            }
            catch (FileNotFoundException e)
            {
               LOG.error("", e);
            }
            catch (IOException e)
            {
               LOG.error("", e);
            }
            catch (ClassNotFoundException e)
            {
               LOG.error("", e);
            }
            catch (SQLException e)
            {
               LOG.error("", e);
               try
               {
                  entityManager.rollbackTransaction();
               }
               catch (PersistenceException ex)
               {
                  LOG.error("EntityManager not available", ex);
               }
            }
            catch (PersistenceException e)
            {
               LOG.error("", e);
               try
               {
                  entityManager.rollbackTransaction();
               }
               catch (PersistenceException ex)
               {
                  LOG.error("EntityManager not available", ex);
               }
            }
         }
         // Creating the table succeeds only when it does not exist yet, and only then is a new
         // GUID stored as the system identifier, so it is generated once. On later starts the
         // statement fails, which is logged at info level and rolled back.
         String sql = "CREATE TABLE PROPERTY (pkey varchar(200),pvalue varchar(1000));";
         try
         {
            entityManager.startTransaction();
            entityManager.getConnection().createStatement().execute(sql);
            Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
            GUID guid = new GUID();
            appConfig.setString(SYSTEM_IDENTIFIER, guid.toString());
            entityManager.closeTransaction();
         }
         catch (Exception ex)
         {
            LOG.info("Could not create Property table. This exceptions should occur on any application start except the first one.", ex);
            try
            {
               entityManager.rollbackTransaction();
            }
            catch (PersistenceException ex1)
            {
               LOG.error("EntityManager not available", ex1);
            }
         }
      }
   }
   
   /**
    * Hook for subclasses, called when the encrypt flag is set in db.properties; does nothing here.
    */
   protected void encryptDB(EntityManager entityManager, Properties props) throws SQLException
   {
   }
   
   /**
    * Hook for subclasses, called when the decrypt flag is set in db.properties; does nothing here.
    */
   protected void decryptDB(EntityManager entityManager, Properties props) throws SQLException
   {
   }
   
   /**
    * Last startup step in run, after the runtime update; does nothing here.
    */
   protected void init()
   {
   }
   
   /**
    * Only when the database directory exists, copies it into backup twice with two different
    * FileBackup settings; any failure is logged and startup continues.
    */
   private void backupDB()
   {
      try
      {
         File dbfile = new File("database");
         if(dbfile.exists())
         {
            FileBackup backup = new FileBackup(new File("backup"), 3, 52);
            backup.backup(dbfile, false);
            backup = new FileBackup(new File("backup"), -1, 10);
            backup.backup(dbfile, false);
         }
      }
      catch (Exception ex)
      {
         LOG.error("Could not Backup Database", ex);
      }
   }
   
   /**
    * Null until createEntityManager has run.
    */
   public static EntityManager getEntityManager()
   {
      return entityManager;
   }
   
   /**
    * Empty hook that nothing in this class calls.
    */
   protected void exit()
   {
      
   }
   

   /**
    * Caches the version on the first call; a null result is not cached, so the lookup repeats.
    */
   public String getVersion()
   {
      if(version == null)
      {
         version = getApplicationVersion();
      }
      return version;
   }

   public static Application getInstance()
   {
      return instance;
   }

   /**
    * Scans every runner extension, and when several carry isMainApplication the last one wins. The
    * title is that extension's namekey entry in the localization bundle named after its plugin id,
    * or null if no extension is marked.
    */
   public static String getApplicationTitle()
   {
      String title = null;
      ExtensionPoint point = ExtensionManager.getExtensionPoint("platform.runners");
      Iterator<Extension> iter = point.getExtensions().iterator();
      while(iter.hasNext())
      {
         Extension extension = iter.next();
         Plugin plug = extension.getPlugin();
         if(extension.getXml().hasAttribute("isMainApplication"))
         {
            Localizer loc = Localizer.getInstance("/localization/" + plug.getId());
            title = loc.getString(extension.getXml().getAttribute("namekey"));
         }
      }
      return title;
   }

   /**
    * Same selection as getApplicationTitle, returning the marked plugin's version, or null if none
    * is marked.
    */
   public static String getApplicationVersion()
   {
      String version = null;
      ExtensionPoint point = ExtensionManager.getExtensionPoint("platform.runners");
      Iterator<Extension> iter = point.getExtensions().iterator();
      while(iter.hasNext())
      {
         Extension extension = iter.next();
         Plugin plug = extension.getPlugin();
         if(extension.getXml().hasAttribute("isMainApplication"))
         {
            version = plug.getVersion();
         }
      }
      return version;
   }
}
