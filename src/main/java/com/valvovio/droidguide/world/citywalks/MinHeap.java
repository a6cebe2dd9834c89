/*
 * Keeps values ordered by an int priority in an array-backed binary heap, where the entry at index
 * i has children at 2i+1 and 2i+2 and no child has a lower priority than its parent. push appends
 * an entry and lets it rise; popMin moves the last entry to the root and lets it sink; min reads
 * the root without removing it. Equal priorities come out in no fixed order, and min and popMin
 * return null when the heap is empty.
 */
package com.valvovio.droidguide.world.citywalks;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement min-heap datastructure.
 */
public class MinHeap<E> {
  /**
   * The list is the whole heap state; index 0 always holds an entry with the lowest priority.
   */
  private List<Element<E>> heap = new ArrayList<Element<E>>();

  /**
   * Unit test.
   */
  public static void main(String[] args) {
    MinHeap<Integer> heap = new MinHeap<Integer>();
    assert heap.isEmpty();
    assert heap.size() == 0;
    heap.push(3, 3);
    assert !heap.isEmpty();
    assert 1 == heap.size();
    assert heap.popMin() == 3;

    heap.push(4, 4);
    heap.push(7, 7);
    heap.push(2, 2);
    heap.push(19, 19);
    assert !heap.isEmpty();
    assert 4 == heap.size();
    heap.push(5, 5);
    assert heap.popMin() == 2;

    // mixing pushes and pops
    heap.push(8, 8);
    heap.push(1, 1);
    heap.push(31, 31);
    assert heap.popMin() == 1;
    assert heap.popMin() == 4;
    assert heap.popMin() == 5;
    assert heap.popMin() == 7;
    assert heap.popMin() == 8;
    assert heap.popMin() == 19;
    assert heap.popMin() == 31;

    assert heap.popMin() == null;

    // duplicates
    heap.push(8, 8);
    heap.push(8, 8);
    assert heap.popMin() == 8;
    assert heap.popMin() == 8;
    assert heap.popMin() == null;
    heap.push(8, 8);
    heap.push(8, 8);
    heap.push(8, 8);
    assert heap.popMin() == 8;
    assert heap.popMin() == 8;
    assert heap.popMin() == 8;
    assert heap.popMin() == null;

    assert heap.isEmpty();
    assert heap.size() == 0;
  }

  /**
   * Pairs a stored value with its ordering priority; only prio is ever compared, never elem.
   */
  private static class Element<E> {
    public int prio;
    public E elem;

    public Element(E elem, int prio) {
      this.elem = elem;
      this.prio = prio;
    }
  }

  private void swap(int i, int j) {
    Element<E> temp = heap.get(i);
    heap.set(i, heap.get(j));
    heap.set(j, temp);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public E min() {
    if (heap.size() < 1) {
      return null;
    } else {
      return heap.get(0).elem;
    }
  }

  public E popMin() {
    if (heap.size() < 1) {
      return null;
    } else {
      E res = heap.get(0).elem;
      // Replace the root with the lowest leaf.
      heap.set(0, heap.get(heap.size() - 1));
      // With a single entry the root is first set to itself and then removed, which leaves an
      // empty list, so the sink loop below does not run.
      heap.remove(heap.size() - 1);

      // Let the lowest leaf 'sink' down.
      int i = 0;
      int left = 1;
      int right = 2;
      // Ends when i has no left child, or earlier once neither child is strictly lower than i, so
      // equal priorities stay where they are.
      while (left < heap.size()) {
        // Determine which child to consider.
        int min_prio = heap.get(i).prio;
        int min_child = -1;
        if (heap.get(left).prio < heap.get(i).prio) {
          min_prio = heap.get(left).prio;
          min_child = left;
        }
        if ((right < heap.size()) &&
                (heap.get(right).prio < min_prio)) {
          min_prio = heap.get(right).prio;
          min_child = right;
        }
        if (min_child == -1) {
          break;
        }

        // Swap the current element with the child.
        swap(i, min_child);
        i = min_child;
        left = 2 * i + 1;
        right = 2 * i + 2;
      }
      return res;
    }
  }

  public void push(E elem, int prio) {
    // Append new element to heap
    heap.add(new Element<E>(elem, prio));

    // Let it 'float' up towards root.
    int i = heap.size() - 1;
    // Java integer division truncates toward zero, so at the root (0 - 1) / 2 gives 0 rather than
    // -1. The loop then stops because a priority is never lower than itself; for example, i = 4
    // gives parent 1.
    int parent = (i - 1) / 2;
    while ((parent >= 0) && (heap.get(i).prio < heap.get(parent).prio)) {
      swap(parent, i);
      i = parent;
      parent = (i - 1) / 2;
    }
  }

  public int size() {
    return heap.size();
  }
}
