/*
 * Build metadata constants, read at run time by the version reporting code.
 */
package io.proton;

public class Version {
  /**
   * Built with new String, so this is not a constant expression and readers get its value at run
   * time.
   */
  public static final String version = new String("2.1.5");

  public static final String revision = "d372dc1d5e0870d15c59524b61ef100f8c58f587";

  public static final String user = "root";

  public static final String date = "Wed 11 Dec 2024 05:49:49 PM CST";

  public static final String repoUrl = "git@code.example:emr/proton.git";
}
