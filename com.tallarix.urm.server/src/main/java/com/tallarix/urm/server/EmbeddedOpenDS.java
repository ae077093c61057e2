/*
 * Runs an embedded OpenDS directory server whose instance files live under the OpenDS bundle's
 * state location. The constructor drives init. On first run init copies the default config and
 * keystore files from the OpenDS bundle, and on every run it rewrites the LDAP listen port in
 * config.ldif and copies any missing schema LDIF files from both bundles. It then starts the
 * server if it is not already running and imports base user entries. If that import fails,
 * shutdown stops the server before the exception propagates.
 */
package com.tallarix.urm.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.opends.server.api.Backend;
import org.opends.server.core.DirectoryServer;
import org.opends.server.types.CanceledOperationException;
import org.opends.server.types.DN;
import org.opends.server.types.DirectoryEnvironmentConfig;
import org.opends.server.types.DirectoryException;
import org.opends.server.types.Entry;
import org.opends.server.types.LDIFImportConfig;
import org.opends.server.util.EmbeddedUtils;
import org.opends.server.util.LDIFException;
import org.opends.server.util.LDIFReader;
import org.osgi.framework.Bundle;

/**
 * <p>Title: EmbeddedOpenDS</p>
 * 
 * <p>Description: Launches an embedded version of OpenDS with the support files found in the configuration bundle</p> 
 */
@SuppressWarnings("restriction")
public class EmbeddedOpenDS {

  /**
   * Port written into the config file by init and reported by getPort; it is not read back from
   * the running server.
   */
  private int port;

  /**
   * Reads the whole resource into one buffer sized by the reported content length and rejects
   * resources whose length is unknown (-1). The loop repeats read because one call may return
   * fewer bytes: a 5000-byte entry read as 4096 then 904 ends at offset 5000. A zero length writes
   * an empty file, and a stream that ends early raises IOException before anything is written.
   */
  private void saveURLToFile(URL url, File file) throws IOException {
    URLConnection connection = url.openConnection();
    int fileLength = connection.getContentLength();

    if (fileLength == -1) {
      throw new IOException("This is not a valid file.");
    }

    InputStream raw = connection.getInputStream();

    InputStream in = new BufferedInputStream(raw);
    byte[] data = new byte[fileLength];
    int bytesRead = 0;
    int offset = 0;
    while (offset < fileLength) {
      bytesRead = in.read(data, offset, data.length - offset);
      if (bytesRead == -1) {
        break;
      }
      offset += bytesRead;
    }
    in.close();

    if (offset != fileLength) {
      throw new IOException("Only read " + offset + " bytes; Expected " + fileLength + " bytes");
    }

    // The target file is created or truncated only after the full content has been read.
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.flush();
    out.close();
  }

  @SuppressWarnings("unchecked")
  private void copySchemas(Bundle searcher, String path, File to) throws IOException {
    Enumeration<URL> files = searcher.findEntries(path, "*.ldif", false);
    while ((files != null) && files.hasMoreElements()) {
      Object element = files.nextElement();
      if (element instanceof URL) {
        URL file = (URL) element;
        String fileName = file.getFile();
        fileName = fileName.substring(path.length());
        File toFile = new File(to, fileName);
        if (!toFile.exists()) {
          try {
            saveURLToFile(file, toFile);
          } catch (Exception ex) {
            ex.printStackTrace();
            // the directory cannot start without its schema
            throw new IOException("Unable to copy the schema " + fileName, ex);
          }
        }
      }
    }
  }

  /**
   * Adds entries straight into the backends of the running server and skips any whose DN already
   * exists, so running the same import on every start adds no duplicates; it fails with
   * IOException if the server is not running.
   */
  private void importLdif(URL toImport) throws IOException, LDIFException, DirectoryException,
      CanceledOperationException {
    if (EmbeddedUtils.isRunning()) {
      InputStream in = null;
      LDIFImportConfig importConfig = null;
      LDIFReader reader = null;
      try {
        // read the entries from the LDIF file
        in = toImport.openStream();
        importConfig = new LDIFImportConfig(in);
        reader = new LDIFReader(importConfig);

        // add each entry not yet present to the backend holding its nearest parent DN
        Entry entry = reader.readEntry();
        while (entry != null) {
          DN entryDN = entry.getDN();
          Backend backend = null;
          // Walks up the DN until a backend claims it: for uid=a,ou=people,dc=x it tries that DN,
          // then ou=people,dc=x, then dc=x. An entry that no level matches is skipped without
          // error.
          while ((backend == null) && (entryDN != null)) {
            backend = DirectoryServer.getBackend(entryDN);
            if (backend == null) {
              entryDN = entryDN.getParent();
            }
          }
          if (backend != null) {
            if (!backend.entryExists(entry.getDN())) {
              backend.addEntry(entry, null);
            }
          }
          entry = reader.readEntry();
        }
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ex) {
          }
        }
        if (importConfig != null) {
          try {
            importConfig.close();
          } catch (Exception ex) {
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (Exception ex) {
          }
        }
      }
    } else {
      throw new IOException("Cannot access server");
    }
  }

  /**
   * Rewrites the listen port of the LDAP connection handler in the given config file, keeping the
   * previous file as a ".bak" copy.
   * 
   * @param config the config file to update
   * @param port the port to listen on
   * @throws IOException
   * @throws LDIFException
   * @throws DirectoryException
   */
  private void updateConfigFile(File config, int port) throws IOException, LDIFException,
      DirectoryException {
    // The temp file is created beside the config so the later renames stay within one directory.
    File configTemp = File.createTempFile("config", ".ldif", config.getParentFile());
    FileReader reader = null;
    FileWriter writer = null;
    BufferedReader bReader = null;
    BufferedWriter bWriter = null;
    try {
      reader = new FileReader(config);
      writer = new FileWriter(configTemp);
      bReader = new BufferedReader(reader);
      bWriter = new BufferedWriter(writer);
      // True only between the LDAP connection handler's dn line and the next dn line, so only that
      // entry's port changes: with port 1389 its line becomes ds-cfg-listen-port: 1389 while other
      // handlers keep theirs. Every line is written back with a newline ending.
      boolean inHandlerSection = false;
      while (bReader.ready()) {
        String line = bReader.readLine();
        if (line
            .startsWith("dn: cn=LDAP Connection Handler,cn=Connection Handlers,cn=config")) {
          inHandlerSection = true;
        } else if (line.startsWith("dn:")) {
          inHandlerSection = false;
        } else if (inHandlerSection) {
          if (line.startsWith("ds-cfg-listen-port:")) {
            line = "ds-cfg-listen-port: " + port;
          }
        }
        bWriter.append(line + "\n");
      }
      // cleanup
      bReader.close();
      bReader = null;
      bWriter.close();
      bWriter = null;
      reader.close();
      reader = null;
      writer.close();
      writer = null;

      // Any older backup is removed, the current config becomes the .bak copy, and the temp file
      // takes the config's name; once that rename succeeds the temp name no longer exists, so the
      // delete in finally only removes a leftover.
      File bak =
          new File(config.getParentFile(), config.getName() + ".bak");
      if (bak.exists()) {
        bak.delete();
      }
      config.renameTo(bak);
      configTemp.renameTo(config);
    } finally {
      // cleanup
      if (bReader != null) {
        try {
          bReader.close();
        } catch (Exception ex) {
        }
      }
      if (bWriter != null) {
        try {
          bWriter.close();
        } catch (Exception ex) {
        }
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ex) {
        }
      }
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception ex) {
        }
      }
      if (configTemp.exists()) {
        try {
          configTemp.delete();
        } catch (Exception ex) {
        }
      }
    }
  }

  private void init(int port) throws Exception {
    this.port = port;

    DirectoryEnvironmentConfig config = new DirectoryEnvironmentConfig();
    // All instance data sits in an ldap subfolder of the OpenDS bundle's workspace state folder.
    File state =
        Platform.getStateLocation(Platform.getBundle("org.opends.server")).toFile();
    File serverDir = new File(state, "/ldap");
    if (!serverDir.exists()) {
      serverDir.mkdirs();
    }
    config.setServerRoot(serverDir);

    File locks = new File(serverDir, "locks/");
    if (!locks.exists()) {
      locks.mkdirs();
    }
    config.setLockDirectory(locks);

    File logs = new File(serverDir, "logs/");
    if (!logs.exists()) {
      logs.mkdirs();
    }

    // schema directory
    File schemaLocation = new File(serverDir, "config/schema/");
    if (!schemaLocation.exists()) {
      schemaLocation.mkdirs();
    }

    File configSettings = new File(serverDir, "config/config.ldif");
    // A present config.ldif marks an initialized instance, so the default config, admin backend,
    // keystore and truststore files are copied only when it is missing.
    if (!configSettings.exists()) {
      // move the default config elements into the instance location...
      saveURLToFile(Platform.getBundle("org.opends.server")
          .getEntry("/config/config.ldif"), configSettings);
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/admin-backend.ldif"), new File(serverDir,
          "config/admin-backend.ldif"));
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/admin-keystore"), new File(serverDir,
          "config/admin-keystore"));
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/admin-keystore.pin"), new File(serverDir,
          "config/admin-keystore.pin"));
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/admin-truststore"), new File(serverDir,
          "config/admin-truststore"));
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/ads-truststore"), new File(serverDir,
          "config/ads-truststore"));
      saveURLToFile(Platform.getBundle("org.opends.server").getEntry(
          "/config/ads-truststore.pin"), new File(serverDir,
          "config/ads-truststore.pin"));
    }
    // The port is rewritten on every start, so a changed port takes effect without recreating the
    // instance.
    updateConfigFile(configSettings, this.port);
    config.setConfigFile(configSettings);
    // copy the schema files into the directory server
    copySchemas(Platform.getBundle("org.opends.server"), "/schema/",
        schemaLocation);
    copySchemas(Platform.getBundle("com.tallarix.urm.server"),
        "/urm-schema/", schemaLocation);

    // An embedded server that is already running is reused, and the configuration prepared above
    // is not applied to it.
    if (!EmbeddedUtils.isRunning()) {
      EmbeddedUtils.startServer(config);
    }
    // If the import throws, startedOkay stays false and the finally block stops the server; the
    // exception still reaches the constructor's caller.
    boolean startedOkay = false;
    try {

      // import the base user data
      importLdif(Platform.getBundle("com.tallarix.urm.server").getEntry(
          "/URM-LDAP/base-user-data.ldif"));
      startedOkay = true;
    } finally {
      if (!startedOkay) {
        shutdown();
      }
    }

  }

  public int getPort() {
    return port;
  }

  /**
   * The server is started and seeded during construction, so a returned instance means the base
   * data import completed.
   */
  public EmbeddedOpenDS(int port) throws Exception {
    init(port);
  }

  public void shutdown() {
    // stopServer is a static call, so it stops the embedded server no matter which instance
    // started it.
    EmbeddedUtils.stopServer(EmbeddedOpenDS.class.getName(), null);
  }
}
