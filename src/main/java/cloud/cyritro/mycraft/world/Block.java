/*
 * Holds one mutable world cell: a BlockType plus placement state, where quarterTurns derives the
 * orientation from facing, or from rotationY when facing is unset.
 */
package cloud.cyritro.mycraft.world;

public final class Block {
  public static final int CHUNK_SIZE = 16;
  public static final int WORLD_HEIGHT = 256;

  public BlockType type;
  public int placedBy;
  public int rotationY;
  public boolean doorOpen;
  public boolean tardisExit;
  public String mount;
  public String wallFace;
  /**
   * Negative means unset.
   */
  public int facing = -1;
  public boolean powered;
  public String text;

  public Block(BlockType type) {
    this.type = type;
  }

  /**
   * Copies every field except type, so the receiver keeps its own type.
   */
  public void copyFrom(Block src) {
    this.placedBy = src.placedBy;
    this.rotationY = src.rotationY;
    this.doorOpen = src.doorOpen;
    this.tardisExit = src.tardisExit;
    this.mount = src.mount;
    this.wallFace = src.wallFace;
    this.facing = src.facing;
    this.powered = src.powered;
    this.text = src.text;
  }

  public int quarterTurns() {
    // Example: facing 6 gives 6&3 = 2; facing -1 with rotationY -90 gives floorMod(-1, 4) = 3.
    return facing >= 0 ? (facing & 3) : Math.floorMod(Math.round(rotationY / 90f), 4);
  }

  public boolean isOpenDoor() {
    return type.isDoor() && doorOpen;
  }
}
