/*
 * Derives every file and folder location of the service from one base directory. That base is the
 * printservice.config.dir system property when set and not blank, otherwise .printservice under
 * the user's home. Nothing is cached, so each call reads the property again, and no method here
 * creates a directory.
 */
package de.galnevia.printservice.service;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {
  public static final String CONFIG_DIR_PROPERTY = "printservice.config.dir";

  private ConfigPaths() {}

  public static Path baseDir() {
    String configured = System.getProperty(CONFIG_DIR_PROPERTY);
    if (configured != null && !configured.trim().isEmpty()) {
      return Paths.get(configured.trim()).toAbsolutePath().normalize();
    }
    return Paths.get(System.getProperty("user.home"), ".printservice").toAbsolutePath().normalize();
  }

  public static Path printersFile() {
    return baseDir().resolve("printers.json");
  }

  public static Path templatesDir() {
    return baseDir().resolve("templates");
  }

  /**
   * The name is passed through NameValidator.requireName before it becomes a path segment, and the
   * returned value is what gets resolved.
   */
  public static Path templateDir(String templateName) {
    String safe = NameValidator.requireName(templateName, "templateName");
    return templatesDir().resolve(safe).normalize();
  }

  public static Path spoolDir() {
    return baseDir().resolve("spool");
  }

  public static Path archiveDir() {
    return baseDir().resolve("archive");
  }

  public static Path previewDir() {
    return baseDir().resolve("preview");
  }

  public static Path logsDir() {
    return baseDir().resolve("logs");
  }

  public static Path queueDir() {
    return baseDir().resolve("queue");
  }

  public static Path printJobsFile() {
    return queueDir().resolve("print-jobs.json");
  }

  public static Path queueSettingsFile() {
    return queueDir().resolve("queue-settings.json");
  }

  public static Path authFile() {
    return baseDir().resolve("auth.json");
  }
}
