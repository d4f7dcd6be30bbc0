/*
 * Checks two outputs of VersionInfo. main must print a three-line report built from Version's
 * fields to standard output, and logVersion must log the same three lines.
 */
package io.proton.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Also 002_proton's test, against its own Version. */
class VersionInfoTest {

  @Test void mainPrintsAndLogVersionLogsTheReport() {
    // The real streams are saved so they can be restored; the capturing streams use autoflush, so
    // every line lands in the buffers before they are read.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    // slf4j-simple logs "[thread] INFO logger - message" to System.err.
    System.setErr(new PrintStream(logged, true));
    VersionInfo.main(new String[0]);
    VersionInfo.logVersion();
    System.setOut(out);
    System.setErr(err);
    List<String> report = List.of("Proton " + Version.version,
        "Source code repository " + Version.repoUrl + " revision " + Version.revision,
        "Compiled by " + Version.user + " on " + Version.date);
    assertEquals(report, printed.toString().lines().toList());
    // Each logged line is cut after the first " - ", leaving only the message, so "[main] INFO x -
    // Proton 1" becomes "Proton 1".
    assertEquals(report, logged.toString().lines().map(l -> l.substring(l.indexOf(" - ") + 3)).toList());
  }
}
