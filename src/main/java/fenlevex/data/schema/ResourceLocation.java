/*
 * Maps class names and import statements to classpath locations using the current thread's context
 * class loader. Names are first turned into slash-separated resource paths with a leading slash,
 * which is stripped before lookup. getImportJarPath then cuts the resource suffix off the found
 * location to get the containing directory or jar path.
 */
package fenlevex.data.schema;

import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

import java.net.URL;

public class ResourceLocation {

    public ResourceLocation() {
    }

    public String classFullNameToResourcePath(String classFullName) {
        String resourcePath = classFullName.replace('.', '/').trim();
        // For example "a.b.C" becomes "/a/b/C.class".
        resourcePath = "/" + resourcePath + ".class";
        return resourcePath;
    }

    /**
     * search application class path for class resource
     * using current thread classloader.
     * @param classFullName a class full name
     *
     * @return A String reprensents the path of this resource
     * in class path( file), or a null String if this resource not
     * found in class path(file)
     */
    public String getResourceURL(String classFullName) {
        return getResourceURL(classFullName, true);
    }

    public String getResourceURL(String resource, boolean isClass) {

        String refinedResource = null;

        if (isClass) {
            refinedResource = classFullNameToResourcePath(resource);
        } else {
            if (!resource.startsWith("/")) {
                refinedResource = "/" + resource.trim();
            } else {
                refinedResource = resource.trim();
            }
        }

        // The leading slash is removed because ClassLoader.getResource takes names without one; a
        // null URL means the resource was not found.
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(refinedResource.substring(1));
        if (resourceUrl == null) {
            return null;
        } else {
            return resourceUrl.getFile();
        }
    }

    public String getImportJarPath(String importTxt) {

        if (importTxt == null) {
            return null;
        }

        importTxt = importTxt.trim();
        if (importTxt.length() == 0) {
            return null;
        }

        // Imports starting with "java." give null without any lookup.
        if (importTxt.indexOf("java.") == 0) {
            return null;
        }

        // A wildcard import "a.b.*" becomes the directory "a/b", while "a.b.C" becomes
        // "a/b/C.class".
        if (importTxt.indexOf(".*") > 0) {
            importTxt = StringUtil.replaceStr(importTxt, ".*", "");
            importTxt = StringUtil.replaceStr(importTxt, ".", "/");
        } else {
            importTxt = StringUtil.replaceStr(importTxt, ".", "/");
            importTxt = importTxt + ".class";
        }

        String path = getResourceURL(importTxt, false);
        if (path == null) {
            return null;
        }

        if (path.trim().startsWith("file:")) {
            path = path.substring(5);
        }

        int precutIdx = 0;
        // On Windows one extra leading character is dropped, such as the slash in "/C:/lib".
        if (CoreApplication.isWindowsOs()) {
            precutIdx = 1;
        }

        int pl = path.length();

        // Removes the resource path and the separator before it, so "/lib/x.jar!/a/b/C.class"
        // becomes "/lib/x.jar!".
        path = path.substring(precutIdx, pl - importTxt.length() - 1);
        path = StringUtil.replaceStr(path, "//", "/");
        if (path.indexOf('!') > 0) {
            // Drops the trailing "!" of a jar location, giving "/lib/x.jar".
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }
}
