/*
 * Exposes the Version constants through static getters and formats them into three report lines:
 * version, repository with revision, and builder with build time. logVersion sends these lines to
 * the SLF4J logger at info level, and main prints them to standard output.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the proton build version information.
 */
public class VersionInfo {
    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

    /**
     * A private constructor blocks instantiation from outside the class, so every member is used
     * statically.
     */
    private VersionInfo() {}

    public static String version() {
        return Version.version;
    }

    public static String revision() {
        return Version.revision;
    }


    public static String date() { return Version.date; }

    public static String user() { return Version.user; }

    public static String repoUrl() { return Version.repoUrl; }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add or remove lines.
     */
    static List<String> versionReport() {
        return Arrays.asList(
            String.format("Proton %s", version()),
            String.format("Source code repository %s revision %s", repoUrl(),
                revision()),
            String.format("Compiled by %s on %s", user(), date())
        );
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
