/*
 * Sorts an Object array or an inclusive subrange in place with a comparator, using recursive
 * quicksort with median-of-three pivots and insertion sort for ranges under ten elements.
 * medianOf3 orders the two ends and parks the pivot at right - 1, and partitionIt relies on those
 * positions as loop sentinels.
 */
package fenlevex.util.sort;

import java.util.Comparator;

public class IQuickSort
  implements Sortable
{
  public void sort(Object[] src, Comparator c)
  {
    sort(src, 0, src.length - 1, c);
  }

  public void sort(Object[] src, int low, int high, Comparator c)
  {
    quickSort(src, low, high, c);
  }

  private void quickSort(Object[] src, int left, int right, Comparator c) {
    int size = right - left + 1;
    // Ranges below ten go to insertion sort, so medianOf3 always gets at least ten elements; for
    // example, left 0 and right 9 give center 4.
    if (size < 10)
    {
      insertionSort(src, left, right, c);
    } else {
      Object median = medianOf3(src, left, right, c);
      // The pivot ends at index partition, so both recursive calls leave it out.
      int partition = partitionIt(src, left, right, median, c);
      quickSort(src, left, partition - 1, c);
      quickSort(src, partition + 1, right, c);
    }
  }

  public int partitionIt(Object[] src, int left, int right, Object pivot, Comparator c) {
    int leftPtr = left;
    int rightPtr = right - 1;

    // The scans need no bounds checks: src[left] is no greater than the pivot and src[right - 1]
    // holds it, so each pointer stops at or before those ends.
    while (true)
    {
      while (c.compare(src[++leftPtr], pivot) < 0);

      while (c.compare(src[--rightPtr], pivot) > 0);

      if (leftPtr >= rightPtr)
      {
        break;
      }
      swap(src, leftPtr, rightPtr);
    }

    // move the pivot from right - 1 into its final position
    swap(src, leftPtr, right - 1);
    return leftPtr;
  }

  /**
   * Orders src[left], src[center] and src[right] among themselves, then swaps the median into
   * right - 1 and returns it; center is (left + right) >>> 1 because + binds before >>>.
   */
  public Object medianOf3(Object[] src, int left, int right, Comparator c) { int center = left + right >>> 1;

    if (c.compare(src[left], src[center]) > 0)
    {
      swap(src, left, center);
    }

    if (c.compare(src[left], src[right]) > 0)
    {
      swap(src, left, right);
    }

    if (c.compare(src[center], src[right]) > 0)
    {
      swap(src, center, right);
    }
    swap(src, center, right - 1);
    return src[right - 1];
  }

  public void insertionSort(Object[] src, int left, int right, Comparator c)
  {
    // Each element from left + 1 on is shifted left past earlier elements that compare greater or
    // equal, then dropped into the gap.
    for (int out = left + 1; out <= right; out++) {
      Object temp = src[out];
      int in = out;

      while ((in > left) && (c.compare(src[in - 1], temp) >= 0))
      {
        src[in] = src[in - 1];
        in--;
      }
      src[in] = temp;
    }
  }

  public void insertionSort(int left, int right)
  {
  }

  private void swap(Object[] x, int a, int b)
  {
    Object t = x[a]; x[a] = x[b]; x[b] = t;
  }
}
