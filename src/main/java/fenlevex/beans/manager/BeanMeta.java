/*
 * Holds the definition of one bean (its id, class, singleton flag and property values kept in
 * registration order) and builds instances from it. getObject creates an instance, caching it when
 * the bean is a singleton, and then calls setProperties, which resolves each ValueInfo and
 * replaces a ${name} placeholder in string values with an application attribute. A bean built from
 * an XML file path is reloadable: getBeanClass checks the file at most about once per second. When
 * the file's modification time changes, it rereads the bean's definition through
 * DefaultBeanFactory.setBeanInfo, and when the class name or the compiled class file changes, it
 * loads the class again through a new ReverseClassLoader. objectMap is shared with the ValueInfo
 * references that look up other beans.
 */
package fenlevex.beans.manager;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.beans.DefaultBeanFactory;
import fenlevex.beans.classloader.ReverseClassLoader;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.BeanUtil;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BeanMeta {
    /**
     * Beanを識別するID
     */
    private String id;

    /**
     * Beanクラス
     */
    private Class cls;

    /**
     * Bean
     */
    private Object instance;

    /**
     * 他のBeanのマップ
     */
    private Map<String, BeanMeta> objectMap;

    /**
     * このBeanのプロパティ値マップ
     */
    private Map<String, ValueInfo> propertyValueMap;

    /**
     * キー登録順
     */
    private List<String> keyList = CollectionFactory.getDefaultList();

    /**
     * シングルトンフラグ
     */
    private boolean isSingletonFlag;

    /**
     * リロード対象か
     */
    private boolean isReloadable = false;
    /**
     * Starting at -1 makes the first getBeanClass call pass the one-second gap test, and -1
     * differs from any File.lastModified result, so that first check always reads the XML.
     */
    private long lastFileCheckTime = -1;
    private long xmlFileLastModifired = -1;
    private long classLastModifired = -1;
    private File xmlFile;
    /**
     * Path of the compiled class file whose timestamp is watched; it is null until the class has
     * been loaded once, and is cleared when the XML names a different class.
     */
    private String classFilePath;
    /**
     * Class name last read from the XML, compared on each reread to decide whether the class must
     * be loaded again.
     */
    private String preClassName;

    /**
     * コンストラクタ
     *
     * @param id
     * @param cls
     * @param isSingleton
     * @param objectMap
     */
    public BeanMeta(String id, Class cls, boolean isSingleton,
            Map<String, BeanMeta> objectMap) {
        this.id = id;
        this.cls = cls;
        this.objectMap = objectMap;
        this.isSingletonFlag = isSingleton;
        this.isReloadable = false;
    }

    /**
     * コンストラクタ(リロード対象のbeanのみ)
     *
     * @param id
     * @param xmlFilePath
     * @param objectMap
     */
    public BeanMeta(String id, String xmlFilePath, Map<String, BeanMeta> objectMap) {
        this.id = id;
        this.objectMap = objectMap;
        this.isSingletonFlag = false;
        this.isReloadable = true;
        xmlFile = new File(xmlFilePath);
    }

    /*
     * 識別子の取得
     */
    public String getId() {
        return id;
    }

    /**
     * BeanのClass名
     *
     * @return
     */
    public String getBeanClassName() {
        return getBeanClass().getName();
    }

    /**
     * BeanのClassの取得
     *
     * @return
     */
    public Class getBeanClass() {
        // Non-reloadable beans return the class fixed at construction without touching the file
        // system.
        if (isReloadable) {
            long gap = System.currentTimeMillis() - lastFileCheckTime;
            if (gap > 1000) { //1秒毎に変更をチェックする
                lastFileCheckTime = System.currentTimeMillis();
                String className = null;
                if (xmlFileLastModifired != xmlFile.lastModified()) { // xmlファイルから再ロード
                    xmlFileLastModifired = xmlFile.lastModified();
                    try {
                        Logger.debug.println("<BeanMeta> reload xmlfile:" + xmlFile);
                        XmlDataSet xds = new XmlDataSet(xmlFile);
                        xds.setProperty("xmlns:d", "http://www.springframework.org/schema/beans");
                        xds.setProperty("xmlns:c", "http://www.cyber-i.com/xml/fenlevex/beans");
                        NodeList nl = xds.getSearchNodeList("/d:beans/d:bean[@id='" + id + "']");
                        Node selNode = nl.item(0);
                        className = xds.getNodeValue(selNode, "@class");
                        // An unchanged name leaves className null, so only the properties are
                        // reread and the loaded class is kept.
                        if (className.equals(preClassName)) {
                            className = null; //クラス名はそのまま
                        } else { //クラス名変更
                            preClassName = className;
                            classFilePath = null;
                        }
                        DefaultBeanFactory.setBeanInfo(this, selNode, xds, objectMap);
                        // Unless the file's bean-info element sets reloadable to true, the bean
                        // stops being reloadable and its class comes from the normal loader, so
                        // later calls skip all checks.
                        if (!"true".equals(xds.getText("/d:beans/c:bean-info/@reloadable"))) {
                            isReloadable = false; //reload対象外
                            this.cls = Class.forName(preClassName);
                            return cls;
                        }
                        isReloadable = true; //reload対象
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (classFilePath != null) { //classfileからのチェック
                    File classFile = new File(classFilePath);
                    if (classLastModifired != classFile.lastModified()) {
                        className = cls.getName(); //クラス再ロード実行
                    }
                }
                // A new loader is made for each reload because a JVM class loader can define a
                // given class name only once.
                if (className != null) { // classloader新規作成、classの再ロード
                    ReverseClassLoader loader
                            = new ReverseClassLoader(Configuration.class.getClassLoader());
                    loader.setLocalClassPath();
                    try {
                        Class c = Class.forName(className);
                        // The class-path root is the class's directory with its package path
                        // removed; for example, a.b.Foo in /app/classes/a/b/ gives the package
                        // path a/b/ and the root /app/classes/.
                        String classPath = c.getResource("").getPath();
                        int lastDot = className.lastIndexOf(".");
                        String packageName = className.substring(0, lastDot);
                        packageName = StringUtil.replaceStr(packageName, ".", "/") + "/";
                        String classPathRoot = StringUtil.removeStr(classPath, packageName);
                        loader.setClassPath(classPathRoot);
                        cls = loader.loadCls(className);
                        if (classFilePath == null) {
                            classFilePath = c.getResource("").getPath() + "/" + c.getSimpleName() + ".class";
                        }
                        File classFile = new File(classFilePath);
                        // Recording the timestamp here means the class-file branch reloads again
                        // only after the file changes once more.
                        classLastModifired = classFile.lastModified();
                        Logger.debug.println("<BeanMeta> reload class:" + className);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return cls;
    }

    /**
     * シングルトンかの確認
     *
     * @return
     */
    public boolean isSingleton() {
        return isSingletonFlag;
    }

    /**
     * プロパティ値の登録
     *
     * @param key
     * @param value
     */
    public void setProperty(String key, ValueInfo value) {
        // The map is created lazily, so a bean with no registered properties makes setProperties
        // return at once.
        if (propertyValueMap == null) {
            propertyValueMap = CollectionFactory.getDefaultMap();
        }
        propertyValueMap.put(key, value);
        // keyList keeps the order of registration; a repeated key is listed twice but the map
        // holds only its latest value, so that value is set twice.
        keyList.add(key);
    }

    /**
     * オブジェクトを取得
     *
     * @return
     * @throws java.lang.Exception
     */
    public Object getObject() throws Exception {
        // Only singletons store an instance, so once one exists, later reloads no longer affect
        // what this method returns.
        if (instance != null) {
            return instance;
        }
        if (isReloadable) {
            cls = getBeanClass();
        }
        if (isSingletonFlag) {
            try {
                // getConstructor finds only a public no-argument constructor; its absence, or an
                // exception thrown inside it, becomes an InstantiationException after the cause's
                // stack trace is printed.
                Constructor ctor = cls.getConstructor((Class[]) null);
                ctor.setAccessible(true);
                Object obj = ctor.newInstance((Object[]) null);
                setProperties(obj);
                instance = obj;
                return obj;
            } catch (NoSuchMethodException ne) {
                throw new InstantiationException(ne.getMessage());
            } catch (InvocationTargetException ite) {
                ite.getTargetException().printStackTrace();
                throw new InstantiationException(ite.getMessage());
            }
        } else {
            // Non-singletons get a fresh instance and a fresh round of property setting on every
            // call.
            Object obj = cls.newInstance();
            setProperties(obj);
            return obj;
        }
    }

    /**
     * プロパティへ値設定
     *
     * @param bean
     * @throws java.lang.Exception
     */
    public void setProperties(Object bean) throws Exception {
        if (propertyValueMap == null) {
            return;
        }
        for (String keyName : keyList) {
            ValueInfo valInfo = propertyValueMap.get(keyName);
            if (valInfo == null) {
                continue;
            }
            Object val = valInfo.getValue();
            if (val instanceof String) { //文字列の場合は、外部ファイルからの置き換えように${}を置換する
                String txt = (String) val;
                // Only the first ${...} is looked up; for example, "${home}/logs" with the
                // attribute home set to "/opt" becomes "/opt/logs", and a missing or empty
                // attribute leaves the text unchanged.
                int p = txt.indexOf("${");
                if (p >= 0) {
                    // indexOf returns -1 when there is no closing brace, and the text is then set
                    // as it stands.
                    int e = txt.indexOf("}", p);
                    if (e > 0) {
                        String propertyName = txt.substring(p + 2, e); // ${}内のプロパティ名
                        String value = CoreApplication.getInstance().getAttributeText(propertyName);
                        if (StringUtil.hasLength(value)) {
                            val = StringUtil.replaceStr(txt, "${" + propertyName + "}", value);
                        }
                    }
                }
                BeanUtil.setBeanProperty(bean, keyName, (String) val);
            } else {
                BeanUtil.setBeanProperty(bean, keyName, val);
            }
        }
    }
}
