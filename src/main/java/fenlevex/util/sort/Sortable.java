/*
 * Contract for in-place comparator sorts of a whole array or an inclusive index range.
 */
package fenlevex.util.sort;

import java.util.Comparator;

public interface Sortable
{
  public void sort(Object[] src, Comparator c);

  public void sort(Object[] src, int low, int high, Comparator c);
}
