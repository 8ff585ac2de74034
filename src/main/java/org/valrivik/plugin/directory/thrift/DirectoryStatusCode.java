/*
 * Status codes carried as ints on the wire. findByValue maps an int back and gives null for
 * unknown values.
 */
package org.valrivik.plugin.directory.thrift;

public enum DirectoryStatusCode {
  OK(200),
  STALE_PAGINATION_COOKIE(410);

  public final int value;

  DirectoryStatusCode(int value) {
    this.value = value;
  }

  public static DirectoryStatusCode findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 410: return STALE_PAGINATION_COOKIE;
      default: return null;
    }
  }
}
