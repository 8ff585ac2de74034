/*
 * Thumbnail styles carried as ints 0 to 2. findByValue gives null for any other value.
 */
package org.valrivik.plugin.directory.thrift;

public enum DirectoryThumbnailStyle {
  NONE(0),
  CIRCLE(1),
  SQUARE(2);

  public final int value;

  DirectoryThumbnailStyle(int value) {
    this.value = value;
  }

  public static DirectoryThumbnailStyle findByValue(int value) {
    switch (value) {
      case 0: return NONE;
      case 1: return CIRCLE;
      case 2: return SQUARE;
      default: return null;
    }
  }
}
