/*
 * Build metadata exposed as public string constants.
 */
package io.proton;

public class Version {
    /**
     * Not a compile-time constant because of new String, so callers read it at runtime rather than
     * inlining it.
     */
    public final static String version = new String("2.1.3");
    public final static String revision = "c384360f49735ff1fa45125726a0e01a743ca268";
    public final static String user = "root";
    public final static String date = "Wed 30 Oct 2024 03:02:05 PM CST";
    public final static String repoUrl = "git@code.example:emr/proton.git";
}
