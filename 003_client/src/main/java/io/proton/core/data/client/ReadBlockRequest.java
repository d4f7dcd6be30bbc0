package io.proton.core.data.client;

/** [offsetInBlock, offsetInBlock + length) of a block that starts at offsetInFile of the file src. */
public record ReadBlockRequest(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes,
    int offsetInBlock, int length) {

  public static ReadBlockRequest of(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes,
      int offsetInBlock, int length) {
    return new ReadBlockRequest(blockId, src, fileChecksum, offsetInFile, numBytes, offsetInBlock, length);
  }
}
