/*
 * Exposes the build constants of Version through static getters, and turns them into a three-line
 * report that logVersion writes to the logger at info level and main prints to standard output.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

  private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

  private VersionInfo() {}

  public static String version() {
    return Version.version;
  }

  public static String revision() {
    return Version.revision;
  }

  public static String date() {
    return Version.date;
  }

  public static String user() {
    return Version.user;
  }

  public static String repoUrl() {
    return Version.repoUrl;
  }

  /**
   * Rebuilt from the getters on every call; Arrays.asList gives a fixed-size list, so callers can
   * read the lines but cannot add or remove any.
   */
  static List<String> versionReport() {
    return Arrays.asList(
        String.format("Proton %s", version()),
        String.format("Source code repository %s revision %s", repoUrl(), revision()),
        String.format("Compiled by %s on %s", user(), date()));
  }

  public static void logVersion() {
    for (String line : versionReport()) {
      LOG.info(line);
    }
  }

  public static void main(String[] args) {
    for (String line : versionReport()) {
      System.out.println(line);
    }
  }

}
