package de.bramezo.update;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import de.bramezo.log.Log;

/**
 * The updater. Application.update() starts it in a new JVM in the installation folder, with only
 * the updater's jars from update/libs on its class path, and ends. It unpacks update.tar.gz of the
 * update location (the new version's files, paths relative to the installation) over the
 * installation, then starts the program again: java -jar with the jar that the system property
 * restartCommand names.
 */
public class SoftwareUpdateRunner
{
	private static final Log LOG = Log.getLogger(SoftwareUpdateRunner.class);

	public static void main(String[] args) throws Exception
	{
		File dir = new File(".");
		URL archive = new URL(new SoftwareUpdate(dir).getLocation(), "update.tar.gz");
		LOG.info("Installing " + archive);
		try(TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(archive.openStream())))
		{
			TarArchiveEntry entry;
			while((entry = in.getNextEntry()) != null)
			{
				File file = new File(dir, entry.getName());
				if(entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					file.getParentFile().mkdirs();
					// replaced by a new file: the program that started the update may still have the old one open
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		new ProcessBuilder("java", "-jar", System.getProperty("restartCommand")).inheritIO().start();
	}
}
