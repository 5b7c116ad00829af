/*
 * Serves a js or css bundle built from several files under the web document root. Each bundle is
 * compressed once and then cached in three places: in memory per request path and query, on disk
 * as plain and gzipped copies, and in the client via Expires, Cache-Control, ETag and
 * Last-Modified headers. When a resource base URL is configured, the files are first fetched from
 * it into a work folder, which then serves as the root. Cached entries are rebuilt when the files'
 * newest modification time changes, checked at most about once a second or after a configuration
 * change.
 */
package corelogic.servlet.command;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;
import fenlevex.util.CollectionFactory;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.util.TextZip;
import fenlevex.util.URLUtil;

import corelogic.servlet.HttpServletCommand;

import coreview.layout.element.compress.CssCompressor;
import coreview.layout.element.compress.DummyCompressor;
import coreview.layout.element.compress.JsCompressor;
import coreview.layout.element.compress.WebElementCompressor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>Compress Command</b>
 *
 * Serves compressed js/css bundles, plain or gzipped, with caching headers.
 * The file list is encoded in the path; several files are separated by a " ".
 */
public class CompressCommand implements HttpServletCommand {
  private static final String LOG_ID = "<l:compress> ";

  /**
   * Cache keyed by path info plus "?" plus the raw query string, so a request without a query is
   * stored under "...?null". An entry counts only while its gzip file exists.
   */
  private Map<String, Content> contentMap = CollectionFactory.getDefaultMap();

  /**
   * Static locks shared by all instances. Builds of js bundles run one at a time, as do css
   * builds, while a js build and a css build may overlap.
   */
  private static Object jsLock = new Object();
  private static Object cssLock = new Object();

  private String ENCODING = Configuration.getInstance().getTargetEncoding();

  private WebAuthorizer webAuthorizer;


  public void init(ServletConfig config) throws ServletException {
    // the bundles belong to public pages: not the admin login of the gateway
    setWebAuthorizer((rq, rs, target) -> true);
  }

  private String[] getRealPath(String path) {
    // The path segment is undigested by TextZip, and the result is split on spaces into file paths
    // relative to the root folder.
    path = TextZip.undigest(path);
    return StringUtil.split(path, " ");
  }

  public void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    // ready for URI elements  
    String path = req.getPathInfo();
    // Taken before the leading '/' is stripped, so it matches the key used by earlier requests.
    String pathId = path + "?" + req.getQueryString();

    path = path.substring(1);

    int sp = path.indexOf('/');
    int ep = path.lastIndexOf('.');

    // Text between the first '/' and the last '.'; for example, "/bundle/ABC.js" gives "ABC". The
    // extension itself is ignored, and the type comes from the c parameter.
    String filepathInfo = path.substring(sp + 1, ep);
    // "j" means js and "c" means css with its own lock. Any other value stays as given and is
    // rejected below with an IOException unless the level is -1.
    String responseTypeName = req.getParameter("c");
    Object lock = jsLock;

    if ("j".equals(responseTypeName)) {
      responseTypeName = "js";
    } else if ("c".equals(responseTypeName)) {
      responseTypeName = "css";
      lock = cssLock;
    }

    // Level from parameter l, or 1 when it is missing or not a number. A level of -1 selects the
    // pass-through DummyCompressor for any type.
    int compressLevel = 1;

    try {
      compressLevel = Integer.parseInt(req.getParameter("l"));
    } catch (Exception e) {
    }

    // Used only in the debug log; stored and sent text uses ENCODING.
    String encoding = ENCODING;
    String contentType = req.getContentType();
    try {
      encoding = StringUtil.split(contentType, "=")[1].toUpperCase(Locale.ENGLISH);
      encoding = StringUtil.replaceStr(encoding, "\"", "");
    } catch (Exception e) {
      encoding = ENCODING;
    }

    Logger.debug.println(LOG_ID + filepathInfo + "[" + responseTypeName + "] - " + encoding);

    String[] files = getRealPath(filepathInfo);
    WebElementCompressor compressor;

    if (compressLevel == -1) {
      compressor = new DummyCompressor(responseTypeName);

    } else if ("js".equals(responseTypeName)) {
      compressor = new JsCompressor(compressLevel);

    } else if ("css".equals(responseTypeName)) {
      compressor = new CssCompressor();

    } else {
      throw new IOException();
    }

    String rootDir = CoreApplication.getInstance()
                                    .getAttributeText("WEB_DOCUMENT_ROOT");
    boolean  httpMode     = false;
    Config   conf         = Configuration.lookup("/web-element/compress");
    String   resourceBaseUrl = conf.getString("resourceBaseUrl");
    // Milliseconds between checks of remote files. The default of -1 never triggers a time-based
    // remote check.
    int      remoteCheckTime = conf.getInt(   "checkTimeGap", -1);
    String   webResourceDir = Configuration.getInstance().getWorkDirPath() + "/_work/webresc";

    if (StringUtil.hasText(resourceBaseUrl)) {
      httpMode = true;
      rootDir  = webResourceDir;
    }

    long lastModifiedTime = -1L;
    Content content = contentMap.get(pathId);
    
    // A fresh entry is built when none exists or its gzip file is missing, which also covers an
    // earlier build whose gzip write failed.
    if ((content == null) 
      || (content.getGzipFile() == null)
      || !content.getGzipFile().exists()) {
      content = new Content();
      contentMap.put(pathId, content);
      
    } else {
      // In remote mode, a due remote check skips the cache and rebuilds. Otherwise, a check within
      // one second of the last one serves the cache untouched, and a later check compares the
      // files' newest time with the cached one.
      if (httpMode && content.isCheckTime(remoteCheckTime)) {        
        // check time for remote resource
      } else if (!content.isCheckTime()) {
        printData(req, resp, content);
        return;
      } else { 
        lastModifiedTime = lastModifedTime(rootDir, files);
        if (lastModifiedTime == content.getLastModified()) {
          printData(req, resp, content);
          return;
          
        }
      }      
    }

    try {
      synchronized (lock) {
        File[] fileArray = new File[files.length];
        // The trailing separator keeps a sibling folder such as "/webx" from passing as inside the
        // root "/web".
        String rootPath = new File(rootDir).getCanonicalPath() + File.separator;

        for (int k = 0; k < fileArray.length; k++) {
          // a bundle file is read only from inside the root folder
          if (!new File(rootDir + files[k]).getCanonicalPath().startsWith(rootPath)) {
            throw new FileNotFoundException(files[k]);
          }
          // Errors while fetching one file are only printed. The file is then used as it stands on
          // disk, or counts as time 0 if absent.
          try {
            fileArray[k] = new File(rootDir + files[k]);
            if (httpMode) {
              URLUtil.copyURLToFileIfModify(new URL(resourceBaseUrl + files[k]),
                                            fileArray[k]);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          Logger.info.println(LOG_ID + "load:" + files[k] + " " + fileArray[k].lastModified());
        }

        lastModifiedTime = lastModifedTime(rootDir, files);

        // A remote fetch that changed nothing leaves the cached text valid, so it is served
        // without recompressing.
        if (httpMode && (content.getContent() != null)
              && (lastModifiedTime == content.getLastModified())) {

          printData(req, resp, content);

          return;
        }

        Logger.info.println(LOG_ID + "compress:" + filepathInfo + " type:" + responseTypeName);

        String result = null;
        // Disk copy of the compressed text. It is reused instead of compressing again when its
        // stored modification time equals the files' newest time.
        SmartFile sf = new SmartFile(webResourceDir, filepathInfo);

        if (sf.exists() && (sf.lastModified() == lastModifiedTime)) {
          result = sf.getContent();
          
        } else {
          // compressor
          result = compressor.compress(fileArray, files);

          // save content to file
          sf.setContent(result);
          sf.setLastModified(lastModifiedTime);
        }

        // Set content
        content.setETagForContent(result);
        content.setContent(result);
        content.setLastModified(lastModifiedTime);
        content.setContentType(responseTypeName);
        content.setFreshness(31536000L);  // 60 * 60 * 24 * 365

        // writer
        byte[] bytes = result.getBytes(ENCODING);
        content.setContentLength(Integer.toString(bytes.length));

        // The bytes of the text in ENCODING are gzipped into a file beside the disk copy, named
        // with a "_GZIP" suffix.
        SmartFile gzipFile = new SmartFile(webResourceDir, filepathInfo + "_GZIP");
        InputStream is = null;
        FileOutputStream fout = null;
        GZIPOutputStream g = null;

        try {
          fout = new FileOutputStream(gzipFile);
          g = new GZIPOutputStream(fout);
          is = new ByteArrayInputStream(bytes);
          StreamUtil.copy(is, g);
          g.finish();
          g.flush();

          // The gzip file is recorded only after a successful write. A failed write leaves it
          // null, so the next request rebuilds the entry.
          content.setContentLengthForGZip(Long.toString(gzipFile.length()));
          content.setGzipFile(gzipFile);

        } catch (Exception ignore) {
          ignore.printStackTrace();
        } finally {
          StreamUtil.closeStream(fout);
          StreamUtil.closeStream(is);
          StreamUtil.closeStream(g);
        }

        Logger.debug.println("<Compress> make:" + sf.getAbsolutePath());

        printData(req, resp, content);
      }
    } catch (FileNotFoundException fne) {
      // Raised by the root-folder check above, this becomes a 404.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND); // 404
    }
  }

  /**
   * Sends the cached bundle with its caching headers. It answers 304 when the client's
   * If-None-Match equals the ETag, or its If-Modified-Since equals the Last-Modified text
   * character for character. Otherwise it streams the gzip file when Accept-Encoding mentions
   * gzip, or prints the text followed by a line separator.
   */
  private void printData(HttpServletRequest req,
                         HttpServletResponse resp, Content content)
      throws IOException {
    resp.setHeader("Expires", content.getExpiresText());
    resp.setHeader("Cache-Control", content.getMaxAgeText());

    resp.setHeader("Etag", content.getEtag());
    resp.setHeader("Last-Modified", content.getLastModifiedText());
    if (content.getContentType() != null) {
      resp.setHeader("Content-Type", content.getContentType());
    }
    resp.setCharacterEncoding(ENCODING);

    // Get Request Header for ETag
    String eTag = req.getHeader("If-None-Match");

    if (StringUtil.hasLength(eTag)
          && eTag.equals(content.getEtag())) {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }


    // Get Request Header for Last-Modified
    String ifModifiedSince = req.getHeader("If-Modified-Since");
    if (StringUtil.hasLength(ifModifiedSince)
          && ifModifiedSince.equals(content.getLastModifiedText())) {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // get Request Header for GZip
    boolean supportsGzip = false;
    String encoding = req.getHeader("Accept-Encoding");

    if ((encoding != null)
          && (encoding.toLowerCase(Locale.ENGLISH).indexOf("gzip") > -1)) {
      supportsGzip = true;
    }

    PrintWriter pw = null;
    GZIPOutputStream gzipOut = null;
    InputStream fis = null;
    OutputStream os = null;

    try {
      if (supportsGzip) {
        // Response Header for GZip
        resp.setHeader("Content-Encoding", "gzip");

        File f = content.getGzipFile();
        resp.setHeader("Content-Length", String.valueOf(f.length()));
        fis = new BufferedInputStream(new FileInputStream(f));
        os = resp.getOutputStream();
        StreamUtil.copy(fis, os);
        os.flush();

        Logger.dummy.println("send[zip] "
        + f.getAbsolutePath());

      } else {
        pw = resp.getWriter();
        pw.println(content.getContent());
        pw.flush();

        Logger.dummy.println("send group[element] content");
      }
    } finally {
      StreamUtil.closeStream(gzipOut);
      StreamUtil.closeStream(fis);
      StreamUtil.closeStream(pw);
      StreamUtil.closeStream(os);
    }
  }

  /**
   * Newest modification time among the files. File.lastModified gives 0 for a missing file, so
   * missing files never raise it, and an empty list gives 0.
   */
  private long lastModifedTime(String rootDir, String[] filepaths) {
    long lastTime = 0L;
    
    for (String filepath : filepaths) {
      File f = new File(rootDir + filepath);
      if (lastTime < f.lastModified()) {
        lastTime = f.lastModified();
      }
    }
    
    return lastTime;
  }

  public void setWebAuthorizer(WebAuthorizer webAuthorizer) {
    this.webAuthorizer = webAuthorizer;
  }

  public WebAuthorizer getWebAithorizer() {
    return this.webAuthorizer;
  }

  /**
   * Cached state of one bundle: text, ETag, times, header texts and gzip file, plus the throttle
   * for modification checks.
   */
  private static final class Content {
    private long   lastModified;
    private String lastModifiedText;
    private String expiresText;
    private String maxAgeText;
    private String content;
    private String contentLength;
    private String contentLengthForGZip;
    private String etag;
    private long   checkTime = 0L;
    private String contentType = null;
    private File   gzipFile;
    /**
     * Config modification time seen when the entry was made. A later change makes the next
     * isCheckTime call of either variant return true.
     */
    private long   configLoadTime = Configuration.getInstance().getConfigModifiedTime();

    /**
     * HTTP date in GMT with English names, so 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static String getTimeText(long time) {
      DateFormat dateFormat = new SimpleDateFormat(
          "EEE, dd MMM yyyy HH:mm:ss z",
          Locale.ENGLISH);

      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

      return dateFormat.format(new Date(time));
    }

    public long getLastModified() {
      return lastModified;
    }

    public String getLastModifiedText() {
      return lastModifiedText;
    }

    public String getContentType() {
      return contentType;
    }

    /**
     * Maps js and css to their MIME types. Anything else yields null, and printData then sends no
     * Content-Type header.
     */
    public void setContentType(String contentType) {
      if ("js".equals(contentType)) {
        this.contentType = "application/javascript";
        
      } else if ("css".equals(contentType)) {
        this.contentType = "text/css";
        
      } else {
        this.contentType = null;
      }
    }

    /**
     * Expires is fixed at build time as now plus freshness seconds, so it does not move forward on
     * later cache hits.
     */
    public void setFreshness(long freshness) {
      this.maxAgeText = "max-age=" + freshness;
      this.expiresText = getTimeText(System.currentTimeMillis()
                                         + (freshness * 1000L));
    }

    public String getExpiresText() {
      return expiresText;
    }

    public String getMaxAgeText() {
      return maxAgeText;
    }

    public void setLastModified(long lastModified) {
      this.lastModified = lastModified;
      this.lastModifiedText = getTimeText(lastModified);
    }

    /**
     * True after a config change, or when more than 1000 ms have passed since the last time-based
     * true. The first call is always true because checkTime starts at 0.
     */
    public boolean isCheckTime() {
        if (configLoadTime != Configuration.getInstance().getConfigModifiedTime()) {
            configLoadTime  = Configuration.getInstance().getConfigModifiedTime();
            return true;
        }

      long chkTime = System.currentTimeMillis();

      if ((chkTime - checkTime) > 1000L) {
        checkTime = chkTime;
        return true;
      }

      return false;
    }

    /**
     * Same config check, then the given gap in milliseconds; a gap of 0 or less never passes on
     * time, and 60000 passes at most once a minute. Both variants share checkTime, so a true from
     * either restarts the other's interval.
     */
    public boolean isCheckTime(int timeGap) {
      if (configLoadTime != Configuration.getInstance().getConfigModifiedTime()) {
        configLoadTime  = Configuration.getInstance().getConfigModifiedTime();
        return true;
      }

      if (timeGap <= 0) {
          return false;
      }

      long chkTime = System.currentTimeMillis();

      if ((chkTime - checkTime) > timeGap) {
        checkTime = chkTime;
        return true;
      }

      return false;
    }


    public String getContent() {
      return content;
    }

    /**
     * The ETag is the SecurityUtil digest of the compressed text rather than of the source files.
     */
    public void setETagForContent(String content) {
      this.etag = SecurityUtil.digest(content);
    }

    public void setContent(String content) {
      this.content = content;
    }

    public void setContentLengthForGZip(String contentLengthForGZip) {
      this.contentLengthForGZip = contentLengthForGZip;
    }

    public String getContentLengthForGZip() {
      return contentLengthForGZip;
    }

    public void setContentLength(String contentLength) {
      this.contentLength = contentLength;
    }

    public String getContentLength() {
      return contentLength;
    }

    public String getEtag() {
      return etag;
    }

    public File getGzipFile() {
        return gzipFile;
    }

    public void setGzipFile(File gzipFile) {
        this.gzipFile = gzipFile;
    }
  }
}
