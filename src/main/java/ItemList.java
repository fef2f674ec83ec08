/*
 * Keeps a growable Vector of mixed entries, with ints boxed as Integer, int arrays and byte
 * arrays, all sharing one index sequence. Each getter casts the entry at its index, so reading an
 * entry as the wrong kind throws ClassCastException.
 */
import java.util.Vector;

/**
 * Dynamic list holding int values, int arrays and byte arrays
 *
 */
public final class ItemList {

  private Vector items;

  private ItemList() {
  }

  public ItemList(int capacity) {
    items = new Vector(10, 10);
  }

  public ItemList(int maxSize, int initialSize) {
    // The Vector grows by a quarter of initialSize, at least 1: initialSize 3 gives 3 >> 2 = 0, so
    // a step of 1; initialSize 40 gives a step of 10.
    if (initialSize >> 2 == 0) {
      items = new Vector(initialSize, 1);
    }
    else {
      items = new Vector(initialSize, initialSize >> 2);
    }
  }

  public final void addInt(int number) {
    items.addElement(new Integer(number));
  }

  public final void addIntArray(int[] array) {
    items.addElement(array);
  }

  public final void addByteArray(byte[] array) {
    items.addElement(array);
  }

  public final int getInt(int index) {
    return ((Integer) items.elementAt(index)).intValue();
  }

  public final int[] getIntArray(int index) {
    return (int[]) items.elementAt(index);
  }

  public final byte[] getByteArray(int index) {
    return (byte[]) items.elementAt(index);
  }

  public final void removeAt(int index) {
    items.removeElementAt(index);
  }

  public final void clear() {
    items.removeAllElements();
  }

  public final int size() {
    return items.size();
  }
}
