/*
 * Turns one LogInfo record into a single text entry: a date stamp, then the thread id and the
 * description when they are present, then a body chosen by the record's mode. The date pattern is
 * read from the dateFormat entry of the "/logger" configuration when the object is built, and
 * setDateFormat can replace it later. formating is the only reader of the formatter, which it
 * reaches through getFormatDate.
 */
package fenlevex.log;

import fenlevex.Config;
import fenlevex.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 일반적인 형태의 로그 포맷
 */
public class NormalLogFormat implements LogFormat {

    /**
     * 윈도, 유닉스에 따른 라인 끝 처리를 위해
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Replaced as a whole object by the constructor and setDateFormat. Every formating call reads
     * it.
     */
    private SimpleDateFormat formatter;

    public NormalLogFormat() {
        String format = Logger.DEFAULT_LOG_TIME_FORMAT;
        // Any exception from the lookup or from getString is swallowed, so format keeps
        // Logger.DEFAULT_LOG_TIME_FORMAT.
        try {
            Config conf = Configuration.lookup("/logger");
            format = conf.getString("dateFormat", Logger.DEFAULT_LOG_TIME_FORMAT);
        } catch (Exception e) {
            // ignore
        }

        // Locale.KOREA decides the text of locale-sensitive pattern fields, such as month and
        // weekday names.
        formatter = new SimpleDateFormat(format, Locale.KOREA);
    }

    /**
     * Log Fomat 설정 (<code>SimpleDateFormat</code>)
     */
    public void setDateFormat(String form) {
        // An invalid pattern makes the SimpleDateFormat constructor throw before the assignment,
        // so the previous formatter stays in use.
        formatter = new SimpleDateFormat(form, Locale.KOREA);
    }

    private String getFormatDate(long time) {
        return formatter.format(new Date(time));
    }

    /**
     * 로그 정보를 한 줄 문자열로 변환한다.
     * 모드 0: 문자열, 1: 바이트 데이터, 2: 예외 스택
     */
    public String formating(LogInfo log) {
        StringBuffer result = new StringBuffer("");
        result.append(getFormatDate(log.getTime()));

        if (log.getThreadId() != null)
            result.append(" ").append(log.getThreadId());

        if (log.getDesc() != null)
            result.append(" ").append(log.getDesc());

        // A mode with no case adds no body, so the entry is only the header. For example, INFO
        // with thread "T1", desc "svc" and data "ok" gives "<date> T1 svc ok".
        switch (log.getMode()) {
            case LogInfo.INFO:
                result.append(" ").append(log.getStrData());
                break;

            case LogInfo.DUMP:
                // Raw bytes are decoded with the platform default charset and start on a new line.
                result.append(NEWLINE).append(new String(log.getData()));
                break;
            case LogInfo.ERR:
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The stack trace is printed into an in-memory buffer, and then the buffer is
                // decoded to text and appended after a line break.
                PrintWriter writer = new PrintWriter(bytes, true);
                log.getError().printStackTrace(writer);
                result.append(NEWLINE).append(bytes.toString());
                break;
        }

        return result.toString();
    }
}
