/*
 * Sorts the inclusive range low..high in place by Shell sort, running a gapped insertion sort for
 * each Knuth gap from the largest down to 1.
 */
package fenlevex.util.sort;

import java.util.Comparator;

public class ShellSort
  implements Sortable
{
  public void sort(Object[] src, Comparator c)
  {
    sort(src, 0, src.length - 1, c);
  }

  public void sort(Object[] src, int low, int high, Comparator c) {
    shellSort(src, low, high, c);
  }

  private void shellSort(Object[] src, int low, int high, Comparator c)
  {
    int length = high + 1;
    // Knuth gap sequence 1, 4, 13, ...
    int h = 1; int inner;
    // Stops at the first gap above a third of the range length; for example, low 0 and high 99
    // give h = 40, then 13, 4 and 1.
    for (; h <= (length - low) / 3; 
      h = h * 3 + 1);
    while (h > 0)
    {
      for (int outer = low + h; outer < length; outer++) {
        Object temp = src[outer];
        inner = outer;

        while ((inner > low + h - 1) && (c.compare(src[inner - h], temp) >= 0))
        {
          src[inner] = src[inner - h];
          inner -= h;
        }
        src[inner] = temp;
      }

      h = (h - 1) / 3;
    }
  }
}
