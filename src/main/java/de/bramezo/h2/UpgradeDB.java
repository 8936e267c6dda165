/*
 * Converts an H2 database from an older file format to the current one and records the version in
 * an h2.version file beside the database. upgrade reads that version through getVersion. When it
 * names the old release, upgrade runs the bundled old H2 jar in separate java processes. These
 * optionally apply a pre-upgrade script and then export the database to backupupgrade.sql. It then
 * deletes the directory's files, reimports the export through the current driver and writes the
 * new version.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class UpgradeDB 
{
	private String path;
	private String username;
	private String password;
	private String preUpgradeScript;
	private File dir;
	private File versionFile;
	public UpgradeDB(String path, String username, String password, String preUpgradeScript)
	{
		this.path = path; 
		this.username = username;
		this.password = password;
		this.preUpgradeScript = preUpgradeScript;
		// path is the database name without extension; its files and the version file sit in its
		// parent directory.
		dir = new File(path).getParentFile();
		versionFile = new File(dir, "h2.version");
	}
	
	public void upgrade() throws Exception
	{
		String oldversion = getVersion();
		if(dir.exists())
		{
			boolean update = false;
			// An existing directory without a recorded version is treated as old format and
			// converted when it holds a database in the older page-store file.
			if(oldversion == null && new File(path + ".h2.db").exists())
			{
				oldversion = "1.4.191.1";
			}
			String oldjarfn = null;
			String shellCommand = "java";
			if(System.getProperty("os.name").toLowerCase().contains("win"))
			{
				shellCommand += ".exe";
			}
			if("1.4.191.1".equals(oldversion)) 
			{ 
				update = true;
				// The jar resource must resolve to a file: URI, since the File constructor rejects
				// other URIs.
				File f = new File(getClass().getResource("/h2-1.4.191.1.jar").toURI());
				oldjarfn = f.getPath();
			}
			if(update)
			{
				String connectionUrl = "jdbc:h2:" + path;
				if(preUpgradeScript != null)
				{
					File scriptfile = new File("preUpgrade.sql");
					OutputStream os = new FileOutputStream(scriptfile);
					os.write(preUpgradeScript.getBytes("UTF-8"));
					os.close();
					ProcessBuilder pb = new ProcessBuilder(shellCommand, "-cp", oldjarfn, "org.h2.tools.RunScript", 
							"-url", "jdbc:h2:" + path,
							"-user", username,
							"-password", password,
							"-script", scriptfile.getName());
					pb.start().waitFor();
					sleep(1000);
					boolean deleted = scriptfile.delete();
					if(!deleted)
					{
						throw new RuntimeException("Unable to delete preUpdate Script");
					}
				}
				ProcessBuilder pb = new ProcessBuilder(shellCommand, "-cp", oldjarfn, "org.h2.tools.Script", 
						"-url", "jdbc:h2:" + path + ";COMPRESS=true",
						"-user", username,
						"-password", password,
						"-script", "backupupgrade.sql");
				Process process = pb.start();
				int exitCode = process.waitFor();
				if(exitCode == 0)
				{
					sleep(1000);
					// Files are removed only after a zero exit code from the export, so the
					// reimport builds a fresh database in the new format.
					for(File f : dir.listFiles())
					{
						if(f.getName().length() > 2) // files with names of at most two characters are kept
						{
							boolean deleted = f.delete();
							if(!deleted)
							{
								throw new RuntimeException("Unable to delete old Database files");
							}
						}
					}
					Class.forName("org.h2.Driver");
					Connection con = DriverManager.getConnection(connectionUrl, username, password);
					Statement st = con.createStatement();
					// The relative name resolves against the working directory, where the export
					// process wrote it.
					st.execute("RUNSCRIPT FROM 'backupupgrade.sql'");
					st.close();
					con.close();
					new File("backupupgrade.sql").deleteOnExit();
				}
				else
				{
					throw new RuntimeException("Unable to upgrade database");
				}
			}
		}
		String newversion = "2.0.206";
		// The version file is written when the stored version differs or none was recorded.
		if(!newversion.equals(oldversion)) 
		{
			versionFile.getParentFile().mkdir();
			OutputStream f = new FileOutputStream(versionFile);
			f.write(newversion.getBytes("UTF-8"));
			f.close();
		}
	}
	
	
	private void sleep(int time)
	{
		try 
		{
			Thread.sleep(time);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}


	private String getVersion() throws IOException 
	{
		String version = null;
		if(versionFile.exists())
		{
			byte[] bytes = Files.readAllBytes(versionFile.toPath());
			version = new String(bytes, "UTF-8");
		}
		else
		{
			// Without a version file, an existing .mv.db file is taken as the old release.
			File dbfile = new File(path + ".mv.db");
			if(dbfile.exists())
			{
				// Database exists but version file does not
				version = "1.4.191.1";
			}
		}
		return version;
	}
}
