/*
 * Represents one configured property value in one of five forms: a literal string, a map or list
 * of nested values, a class instantiated with string properties, or a reference by name to another
 * bean in a shared objectMap. getValue resolves the value on each call, recursing into nested
 * entries and handing references to BeanMeta.getObject, so the lifetime of a referenced bean
 * follows its own singleton setting.
 */
package fenlevex.beans.manager;

import fenlevex.util.BeanUtil;
import fenlevex.util.CollectionFactory;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * プロパティ値とプロパティクラス
 *
 */
public class ValueInfo {

    /**
     * マップ参照名
     */
    private String valueRefName;

    /**
     * 設定値文字列
     */
    private String value;

    /**
     * マップ
     */
    private Map<String, BeanMeta> objectMap;

    /**
     * マップの値マップ
     */
    private Map<String, ValueInfo> valueMap;

    /**
     * リストの値リスト
     */
    private List<ValueInfo> valueList;

    /**
     * 処理オブジェクトクラス
     */
    private Class objectClass;

    /**
     * オブジェクトのプロパティ
     */
    private Properties properties;

    /**
     * 設定値が文字列の場合のコンストラクタ
     *
     * @param value 設定値文字列
     */
    public ValueInfo(String value) {
        this.value = value;
    }

    /**
     * コンストラクタ
     *
     * @param objectClass
     * @param properties
     */
    public ValueInfo(Class objectClass, Properties properties) {
        this.objectClass = objectClass;
        this.properties = properties;
    }

    /**
     * 参照値かのコンストラクタ
     *
     * @param name
     * @param objectMap
     */
    public ValueInfo(String name, Map<String, BeanMeta> objectMap) {
        this.valueRefName = name;
        this.objectMap = objectMap;
    }

    /**
     * 値マップ設定のコンストラクタ
     *
     * @param valueMap
     */
    public ValueInfo(Map<String, ValueInfo> valueMap) {
        this.valueMap = valueMap;
    }

    /**
     * 値リスト設定のコンストラクタ
     *
     * @param valueList
     */
    public ValueInfo(List<ValueInfo> valueList) {
        this.valueList = valueList;
    }

    /**
     * 値取得
     *
     * @return
     */
    public Object getValue() throws Exception {
        // The checks run in a fixed order (literal, map, list, class, then reference); each
        // constructor fills only the fields of its own form.
        if (value != null) {
            return value;
        }
        if (valueMap != null) {
            // A new map is built on every call, with each entry's value resolved recursively, so
            // nested references and class values are created again each time.
            Map<Object, Object> map = CollectionFactory.getDefaultMap();
            Object[] keys = valueMap.keySet().toArray();
            for (Object key : keys) {
                map.put(key, valueMap.get(key).getValue());
            }
            return map;
        }
        if (valueList != null) {
            List<Object> list = CollectionFactory.getDefaultList();
            for (ValueInfo info : valueList) {
                list.add(info.getValue());
            }
            return list;
        }
        // The class needs an accessible no-argument constructor, and each property is set as a
        // String in whatever order propertyNames yields.
        if (objectClass != null) { // クラス設定の場合はプロパティを設定する
            Object result = objectClass.newInstance();
            if (properties != null) { // <property>の値を設定する
                Enumeration<String> en = (Enumeration<String>) properties.propertyNames();
                while (en.hasMoreElements()) {
                    String key = en.nextElement();
                    String val = properties.getProperty(key);
                    BeanUtil.setBeanProperty(result, key, val);
                }
            }
            return result;
        }
        // The reference is looked up only at resolution time, so the target may be registered
        // after this value; a name absent from the map raises IllegalAccessException.
        BeanMeta beanMeta = objectMap.get(valueRefName);
        if (beanMeta == null) {
            throw new IllegalAccessException(valueRefName + " reference is not exist");
        }
        return beanMeta.getObject();
    }
}
