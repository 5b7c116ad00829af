package fenlevex.util.sort;

import java.util.Comparator;

public abstract interface Sortable
{
  public abstract void sort(Object[] src, Comparator c);

  public abstract void sort(Object[] src, int low, int high, Comparator c);
}
