package io.proton.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

  @Test void mainPrintsAndLogVersionLogsTheReport() {
    List<String> report = List.of("Proton 2.1.3",
        "Source code repository git@code.example:emr/proton.git revision c384360f49735ff1fa45125726a0e01a743ca268",
        "Compiled by root on Wed 30 Oct 2024 03:02:05 PM CST");
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(logged, true));
    try {
      VersionInfo.main(new String[0]);
      VersionInfo.logVersion();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    assertEquals(report, printed.toString().lines().toList());
    // slf4j-simple writes "[thread] INFO logger - message" to System.err.
    assertEquals(report, logged.toString().lines().map(l -> l.substring(l.indexOf(" - ") + 3)).toList());
  }
}
