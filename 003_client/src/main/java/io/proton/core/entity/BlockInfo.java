package io.proton.core.entity;

/** A block of a backend file: its id, size, offset in the file and the data servers that hold it. */
public record BlockInfo(long blockId, int numBytes, long offset, BlockLocation[] locations) {

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private long blockId;
    private int numBytes;
    private long offset;
    private BlockLocation[] locations;

    public Builder blockId(long blockId) {
      this.blockId = blockId;
      return this;
    }

    public Builder numBytes(int numBytes) {
      this.numBytes = numBytes;
      return this;
    }

    public Builder offset(long offset) {
      this.offset = offset;
      return this;
    }

    public Builder locations(BlockLocation[] locations) {
      this.locations = locations;
      return this;
    }

    public BlockInfo build() {
      return new BlockInfo(blockId, numBytes, offset, locations);
    }
  }
}
