/*
 * Serves messages keyed by group code and message code, read from an XML file of /messageBox/group
 * elements holding msg elements. The shared holder is the "fenlevex.message" bean, or a new
 * MessageBox when that lookup fails. Every lookup first calls check, which reloads the file when
 * its modification time differs from the last load and, with no path set, uses message.xml from
 * Configuration.getConfigFile. A msg without a code becomes the default returned for unknown
 * codes.
 */
package fenlevex;

import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;
import fenlevex.xml.XMLReferer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 메시지 파일을 로드하여 그룹 코드/메시지 코드로 메시지를 제공한다.
 */
public class MessageBox implements MessageHolder {
	private static final String LOG_ID = "<f:MessageBox> ";
	private Map<MsgKey, String> msgBox;
	private String defaultValue;
	/**
	 * -1 never equals a file time, so the first check always loads.
	 */
	private long lastModifiedTime = -1;
	private Map<String, List<String[]>> msgListBox;
	private String messageFilePath = null;
	private static MessageHolder message;
	
	/**
	 * Singleton 패턴
	 * @return MessageHolder instance
	 */
	public synchronized static MessageHolder getMessageHolder(){
		if(message==null){
			try{
				message = (MessageHolder)CoreApplication.getInstance().getBean("fenlevex.message");
			}catch(Exception e){
				message = new MessageBox();
			}
		}

		return message;
	}
	
	public MessageBox(){
	}
	
	/**
	 * 메시지 박스 파일을 셋팅한다.
	 * @param messageFilePath
	 */
	public synchronized void setMessageFilePath(String messageFilePath){
		// Does not reset lastModifiedTime; the new file loads on the next check when its time
		// differs from the last load.
		this.messageFilePath = messageFilePath;
	}

	/**
	 * 메시지 박스 파일을 다시 로드하여 메모리 상에 할당한다.
	 * 내부에서 사용한다.
	 * @param messageFilePath
	 * @throws Exception
	 */
	private void initialize(String messageFilePath) throws Exception
	{
		Logger.debug.println(LOG_ID + "messageFilePath :" + messageFilePath);
		try
		{
			// The fields are replaced before parsing, so a parse failure leaves them partly
			// filled.
			msgBox = CollectionFactory.getDefaultMap();
			msgListBox = CollectionFactory.getDefaultMap();
			XMLReferer reader = new XMLReferer(new File(messageFilePath));
			reader.setNullValue(null);
			reader.lookup("/messageBox/group");
			while(reader.next()){
				// mark and reset return the reader to the group cursor after the nested msg
				// lookup.
				reader.mark();
				String grpCode = reader.getString("code");
				reader.lookup("msg");
				while(reader.next()){
					String msgCode = reader.getString("code");
					String msgText = reader.getText();
					if(msgCode == null){
						// With several code-less messages, the last one read becomes the default.
						defaultValue = msgText;
					}else{
						MsgKey key = new MsgKey(grpCode, msgCode);
						msgBox.put(key, msgText);
						List<String[]> list = msgListBox.get(grpCode);
						if(list == null){
							list = new ArrayList<String[]>();
							msgListBox.put(grpCode, list);
						}
						// Each entry is a String[] of {msgCode, msgText}.
						list.add(new String[]{msgCode, msgText});
					}
				}
				reader.reset();
			}
		}catch(Exception e){
			Logger.err.println(LOG_ID + "error. " + e.toString());
			throw e;
		}
	}
	
	/**
	 *  메시지 파일이 변경되었으면 다시 로드한다. 
	 */
	private synchronized void check() {
		File f = null;
		if (messageFilePath == null){
			f = Configuration.getInstance().getConfigFile("message.xml");
			messageFilePath = f.getAbsolutePath();
		}else{
			f = new File(messageFilePath);
		}
		try
		{
			// lastModified is 0 for a missing file; exceptions are swallowed and the time is not
			// recorded, so the next check tries again.
			long lastModified = f.lastModified();
			if (lastModified != lastModifiedTime){
				initialize(messageFilePath);
				lastModifiedTime = lastModified;
			}
		}catch(Exception e){
		}
	}

	/**
	 * 메시지 그룹 코드/메시지 코드로 메시지를 검색한다.
	 * 메시지 코드가 없으면 "" 값을, 메시지를 찾지 못하면 기본 메시지를 Return 한다.
	 * @param grpCode 메시지 그룹 코드
	 * @param code 메시지 코드
	 * @return 메시지
	 */
	public String getMessage(String grpCode, String code){
		check();
		// A null or empty code returns "" without consulting the map.
		if(code == null || code.length() == 0) return "";
		MsgKey key = new MsgKey(grpCode, code);
		String val = msgBox.get(key);
		if(val == null){
			return defaultValue;
		}else{
			return val;
		}
	}

	/**
	 * 메시지 그룹 코드/메시지 코드로 메시지를 검색한다.
	 * 메시지를 찾지 못하면 기본 메시지를 Return 한다.
	 * @param grpCode 메시지 그룹 코드
	 * @param code 메시지 코드
	 * @return 메시지 
	 */
	public String getMessage(String grpCode, int code){
		// The number is looked up as its decimal text, e.g. 100 as "100".
		return getMessage(grpCode, String.valueOf(code));
	}

	/**
	 * 메시지 그룹 코드로 메시지 리스트를 검색한다. 
	 * 메시지 그룹 코드가 없으면 null 값을 Return 한다.
	 * @param grpCode 메시지 그룹 코드
	 * @return 메시지 리스트, 항목은 {메시지 코드, 메시지}
	 */
	public List<String[]> getMessageList(String grpCode)
	{
		// Returns null for a group that has no coded messages.
		check();
		return msgListBox.get(grpCode);
	}

	/**
	 * Key equality and hash use only the joined text, e.g. ("ERR", "100") becomes "ERR/100".
	 */
	public static class MsgKey {
		String grpCode;
		String msgCode;
		String toStr;
		/**
		 * @param grpCode
		 * @param msgCode
		 */
		public MsgKey(String grpCode, String msgCode) {
			this.grpCode = grpCode;
			this.msgCode = msgCode;
			this.toStr = grpCode + "/" + msgCode;
		}
		/**
		 *  toString()
		 */
		public String toString() {
			return toStr;
		}
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((toStr == null) ? 0 : toStr.hashCode());
			return result;
		}
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final MsgKey other = (MsgKey) obj;
			if (toStr == null) {
				if (other.toStr != null)
					return false;
			} else if (!toStr.equals(other.toStr))
				return false;
			return true;
		}

	}

}
