package com.ca.codesv.protocols.transaction.export;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;

public class ExportUtils {

  public static final String STUB_FOLDER_NAME = "stubs";
  /**
   * Gives the month name, day, 12-hour time with milliseconds, and an AM/PM marker. The output
   * contains colons.
   */
  private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MMMM_dd_hh:mm:ss:SSS a");

  /**
   * Delete all files within a directory, creating the directory if it does not exist.
   *
   * @param dirpath the path for the directory to clean
   */
  public static void cleanDirectory(String dirpath) {
    // mkdir creates only the last path level.
    File directorytoClean = new File(dirpath);
    if (!directorytoClean.exists()) {
      directorytoClean.mkdir();
    }
    for (File file : directorytoClean.listFiles()) {
      if (file.isDirectory()) {
        // Subdirectories are emptied first, because File.delete does not remove a non-empty
        // directory.
        cleanDirectory(file.getAbsolutePath());
      }
      file.delete();
    }
  }

  public static String createStubDirectory(String exportDir, boolean clean) {
    //Let's check if exportdir is path
    String stubDirPath = getStubRootPath(exportDir);
    try {
      // An existing directory is reused. When clean is set, its contents are wiped but the
      // directory itself stays.
      if (Files.exists(Paths.get(stubDirPath))) {
        if (clean) {
          cleanDirectory(stubDirPath);
        }
        return stubDirPath;
      }
    } catch (InvalidPathException exception) {
      throw new RuntimeException("Export directory path is incorrect: " + exportDir);
    }
    //So it wasn't, let's create it.
    File dir = new File(stubDirPath);
    // mkdirs also creates any missing parent directories.
    dir.mkdirs();
    return stubDirPath;
  }

  public static String getStubRootPath(String exportPath) {
    if (exportPath == null) {
      throw new RuntimeException("Export directory is not specified");
    }

    // Adds a separator only when one is missing. For example, "/tmp/out" and "/tmp/out/" both give
    // "/tmp/out/stubs" on Unix.
    if (exportPath.endsWith(File.separator)) {
      return combinePaths(exportPath, STUB_FOLDER_NAME);
    } else {
      return combinePaths(exportPath, File.separator, STUB_FOLDER_NAME);
    }
  }

  /**
   * Plain concatenation. No separators are inserted between the parts.
   */
  public static String combinePaths(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      sb.append(part);
    }
    return sb.toString();
  }

  /**
   * Finds the name of the first method outside the CodeSV protocols package that invoked CodeSV code.
   *
   * @return the name of that method, or null if none is found.
   */
  public static String getJunitMethodName() {
    final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    boolean codesvStackFound = false;
    for (StackTraceElement stackTraceElement : stackTrace) {
      // The stack is walked from the innermost frame outward. The name of the first frame outside
      // the protocols package that follows a protocols frame is returned. The package test is a
      // substring match on the class name.
      if (stackTraceElement != null && stackTraceElement.getClassName().contains("com.ca.codesv.protocols")) {
        if (!codesvStackFound) {
          codesvStackFound = true;
        }
      } else {
        if (codesvStackFound) {
          return stackTraceElement.getMethodName();
        }
      }
    }
    return null;
  }

  /**
   * Creates the name of the transaction uploaded to the transaction repository.
   *
   * @return the transaction name
   */
  public static String getNameForUpload(String method, String path, int code) {
    StringBuilder sb = new StringBuilder();
    String basename = getJunitMethodName();
    if (basename != null) {
      sb.append(basename);
      sb.append(" - ");
    }
    // A null method is written as "ANY", giving names like "testGet - GET /users 200 " followed by
    // the timestamp.
    sb.append(method == null ? "ANY" : method);
    sb.append(" ");
    sb.append(path);
    sb.append(" ");
    sb.append(code);
    sb.append(" ");
    synchronized (TIMESTAMP_FORMAT) {
      sb.append(TIMESTAMP_FORMAT.format(Date.from(Instant.now())));
    }
    return sb.toString();
  }

  public static String createDslFileName(String dsl) {
    if (dsl == null) {
      return "empty.json";
    }
    String baseName = getJunitMethodName();
    if (baseName == null) {
      // Gives names like "testFoo - <md5 hex>.json", or just "<md5 hex>.json" when no calling
      // method is found.
      return ExportUtils.checksum(dsl) + ".json";
    }
    return baseName + " - " + ExportUtils.checksum(dsl) + ".json";
  }

  /**
   * Delete all files with same hash value of the dsl.
   */
  public static void deleteDuplicateStubs(String dirPath, String dsl) {
    if (dirPath == null) {
      return;
    }
    File folder = new File(dirPath);
    File[] listOfFiles = folder.listFiles();
    if (listOfFiles == null) {
      return;
    }

    for (File file : listOfFiles) {
      // Matching is by substring, so files from any method with the same DSL checksum are deleted.
      if (file.getName().contains(checksum(dsl))) {
        file.delete();
      }
    }
  }

  /**
   * Return hash value of the dsl.
   *
   * @return hash value of the dsl
   */
  public static String checksum(String dsl) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII DSL can hash differently on
      // different machines.
      byte[] messageDigest = md.digest(dsl.getBytes());
      BigInteger number = new BigInteger(1, messageDigest);
      // Hex output with leading zeros dropped, so it can be shorter than 32 characters.
      return number.toString(16);
    } catch (NoSuchAlgorithmException ex) {
      // Falls back to the decimal String.hashCode, which may be negative.
      return String.valueOf(dsl.hashCode());
    }
  }

}
