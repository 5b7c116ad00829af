/*
 * Presents the rows of a DataSet as a List without storing them. get builds a DataSetOneRowMap
 * view for the requested row index, and size is recomputed from the DataSet on every call, from
 * its maximum data size or from the count for baseKey, then capped by maxSize. The iterator walks
 * indexes through size and get, so the inherited ArrayList storage is not read by get, size or
 * iteration.
 */
package fenlevex.data;

import fenlevex.data.schema.Block;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DataSetList extends ArrayList {

	private static final long serialVersionUID = 4456712016142821618L;
	
	private DataSet ds;
    private Object baseKey;
    private Block schemaBlock;
    private int maxSize = Integer.MAX_VALUE;

    /**
     * Set once in the constructor, so get's bound check does not follow later changes to the
     * DataSet or to maxSize, while size does.
     */
    private int lastIndex = 0;

    public DataSetList(DataSet ds) {
        this(ds, null, null);
    }

    public DataSetList(DataSet ds, Object baseKey, Block schemaBlock) {
        this.ds = ds;
        this.baseKey = baseKey;
        this.schemaBlock = schemaBlock;

        if (baseKey == null) {
            lastIndex = ds.getMaxDataSize() - 1;
        } else {
            lastIndex = ds.getCount(baseKey) - 1;
        }
    }

    public void setMaxSize(int size) {
        maxSize = size;
    }

    @Override
    public Object get(int idx) {
        // With 3 rows lastIndex is 2, so get(3) throws and reports Size:3.
        if (lastIndex < idx) {
            throw new IndexOutOfBoundsException("Index:" + idx + ", Size:" + (lastIndex + 1));
        }
        return new DataSetOneRowMap(ds, idx, schemaBlock);
    }

    public Block getBlock() {
        return schemaBlock;
    }

    @Override
    public int size() {
        int size = 0;

        if (baseKey == null) {
            size = ds.getMaxDataSize();
        } else {
            size = ds.getCount(baseKey);
        }

        // maxSize clips the visible length: with 10 rows and setMaxSize(4), size returns 4 and
        // iteration stops after four rows.
        if (size > maxSize) {
            return maxSize;
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator iterator() {
        return new DataSetIterator(this);
    }

    public class DataSetIterator implements Iterator {

        private DataSetList dsList;
        private int index;

        public DataSetIterator(DataSetList dsList) {
            this.dsList = dsList;
            index = 0;
        }

        public Object next() {
            if (hasNext()) {
                return dsList.get(index++);
            } else {
                throw new NoSuchElementException("There are no elements"
                        + " size = " + dsList.size());
            }
        }

        public boolean hasNext() {
            if (index < dsList.size()) {
                return true;
            }
            return false;
        }

        public void remove() {
            if (index > 0) {
                dsList.remove(--index);
            } else {
                throw new IllegalStateException("You can't delete element before first next() method call");
            }
        }
    }
}
