/*
 * Exposes one row (seq) of a DataSet as a java.util.Map. Reads go straight to the DataSet until a
 * call needs the key set, entries or values, or a write happens. At that point initBaseMap copies
 * each column's value at seq into a private map, and from then on get, size, keySet, entrySet,
 * values and the mutators use that copy without touching the DataSet. containsKey, containsValue
 * and isEmpty always ask the DataSet. toString and toDataSet reread values from the DataSet, while
 * toJSON writes the copy.
 */
package fenlevex.data;

import fenlevex.data.schema.Block;
import fenlevex.util.CollectionFactory;
import fenlevex.util.JSONUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map view of a single row of a DataSet.
 */
public class DataSetOneRowMap implements Map,Serializable {

    private static final long serialVersionUID = 3869162927710265911L;

    private DataSet ds;
    private int seq;
    private Block schemaBlock;

    public DataSetOneRowMap(DataSet ds, int seq,Block schemaBlock) {
        this.ds = ds;
        this.seq = seq;
        this.schemaBlock = schemaBlock;
    }

    public DataSetOneRowMap(DataSet ds, int seq) {
        this(ds, seq,null);
    }

    public void clear() {
    }

    public boolean containsKey(Object key) {
        return ds.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return ds.containsValue(value);
    }

    /**
     * Stays null until the first copy is made; whether it is null decides if get and size read the
     * live DataSet or the snapshot.
     */
    private Map baseHashMap = null;
    private void setBaseMap() {
        baseHashMap = CollectionFactory.getDefaultMap();
        Set s = ds.keySet();

        Iterator i = s.iterator();
        while (i.hasNext()) {
            Object k = i.next();
            try {
                // A column whose get throws ArrayIndexOutOfBoundsException for this row is
                // skipped, so that column has no key in the copy.
                baseHashMap.put(k, ds.get(k, seq));
            } catch (ArrayIndexOutOfBoundsException aie) {
            }
        }
    }

    public Set entrySet() {
        initBaseMap();
        return baseHashMap.entrySet();
    }

    /**
     * Before the copy exists this returns the live value at seq, so later DataSet changes show
     * through; after it exists this returns the snapshot value, including anything set by put.
     */
    public Object get(Object key) {
        if (baseHashMap != null) {
            return baseHashMap.get(key);
        } else {
            return ds.get(key, seq);
        }
    }

    public boolean isEmpty() {
        return ds.isEmpty();
    }

    public Set keySet() {
        initBaseMap();
        return baseHashMap.keySet();
    }

    private void initBaseMap() {
        if (baseHashMap == null) {
            setBaseMap();
        }
    }

    public Object put(Object key, Object value) {
        initBaseMap();
        return baseHashMap.put(key, value);
    }

    public void putAll(Map t) {
        initBaseMap();
        baseHashMap.putAll(t);
    }

    public Object remove(Object key) {
        initBaseMap();
        return baseHashMap.remove(key);
    }

    /**
     * Before the copy exists this reports ds.size(), which can differ from the number of keys the
     * copy will hold.
     */
    public int size() {
        if (baseHashMap != null) {
            return baseHashMap.size();
        } else {
            return ds.size();
        }
    }

    public Collection values() {
        initBaseMap();
        return baseHashMap.values();
    }

    /**
     * Keys come from the copy but values are reread from the DataSet at seq, so values changed
     * through put are not carried over. Keys must be Strings or the cast throws
     * ClassCastException.
     */
    public DataSet toDataSet() {
        DataSet returnDs = new DataSet();
        Iterator iter = keySet().iterator();
        String key;

        while (iter.hasNext()) {
            key = (String) iter.next();
            returnDs.add(key, ds.get(key, seq));
        }

        return returnDs;
    }


    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("{");
        Iterator iter = keySet().iterator();
        String key;

        while (iter.hasNext()) {
            key = (String) iter.next();
            buf.append(key).append("=[");
            buf.append(ds.get(key, seq));
            buf.append("]");

            if (iter.hasNext()) {
                buf.append(",");
            }
        }
        buf.append("}");

        return buf.toString();
    }

    public String toJSON() {
        StringWriter writer = new StringWriter();
        try {
            toJSON(writer);
        } catch (IOException ioe) {
            //do nothing.
        }
        return writer.toString();
    }

    /**
     * Writes values from the copy, so put values appear here but not in toString. A comma goes
     * before every entry except the first.
     */
    public void toJSON(Writer writer) throws IOException {
        boolean isFirst = true;
        Iterator iter = entrySet().iterator();

        writer.write("{");
        while (iter.hasNext()) {
            if (!isFirst) {
                writer.write(",");
            } else {
                isFirst = false;
            }
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            writer.write(JSONUtil.getKeyText(key));
            writer.write(":");
            writer.write(JSONUtil.getJSONText(entry.getValue()));
        }
        writer.write("}");
    }
}
