/*
 * Keeps Selectable elements in a Vector that grows by 8 and orders them on insert according to the
 * mode fixed at construction.
 */
package unnamed;

import java.util.Vector;

/**
 * Vector of Selectable. Mode 0 keeps insertion order, mode -127 sorts by compareByOrder, and any
 * other mode sorts by compareTo.
 */
public final class SortedVector extends Vector {

  private final byte mode;

  public SortedVector(int capactity, byte mode) {
    super(capactity, 8);
    this.mode = mode;
  }

  public final int indexOf(Selectable o) {
    // Scans the whole backing array, including slots past elementCount.
    for (int i = 0; i < this.elementData.length; i++) {
      if (o.equals(this.elementData[i])) {
        return i;
      }
    }
    return -1;
  }

  public final Selectable get(int index) {
    // An index out of range gives null instead of throwing.
    if (index < 0 || index >= elementCount) {
      return null;
    }
    else {
      Selectable elements = (Selectable)elementData[index];
      return elements == null ? null : elements;
    }
  }

  public final void setElementAt(Object e, int index) {
    super.setElementAt((Selectable) e, index);
  }

  public final void insertElementAt(Object e, int index) {
    // The cast rejects anything that is not Selectable with a ClassCastException; positional
    // inserts, including insertAt, bypass the ordering.
    super.insertElementAt((Selectable) e, index);
  }

  public final void insertAt(Selectable e, int index) {
    super.insertElementAt(e, index);
  }

  public final void addElement(Object e) {
    insertSorted((Selectable) e);
  }

  public final void insertSorted(Selectable element) {
    if (mode != 0) {
      int i = 0;
      while (i < this.elementCount) {
        Selectable item = (Selectable) this.elementData[i];
        int order;
        switch (mode) {
          case -127:
            order = element.compareByOrder(item);
            break;
          default:
            order = element.compareTo(item);
            break;
        }
        // Inserts before the first item the new element compares greater than, or at the end; ties
        // go after equal items and so keep insertion order. For example, results -1, 0, 2 place it
        // at index 2.
        if (order > 0) {
          break;
        }
        i++;
      }
      super.insertElementAt(element, i);
    }
    else {
      super.addElement(element);
    }
  }

  public final String toString() {
    if(this.elementData == null) {
      return null;
    } else if(this.elementCount == 0) {
      return "Empty vector";
    } else {
      // Reports the first element's class and the backing array length, which is the capacity and
      // not the count.
      return this.elementData[0].getClass().getName() + "["
          + this.elementData.length + "]";
    }
  }
}
