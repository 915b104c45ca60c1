/*
 * Carries one command code plus either a text message or a File from SFTPMessage to its UI
 * handler; the constructor used decides which is set, and the other stays null.
 */
package lanlerel.feng.gao;

import java.io.File;

public class MessageInfo {

	ECommand m_command;
	String m_info;
	File m_file;
	
	public MessageInfo(final int cmd, final String info) {
		m_command = ECommand.getEnum(cmd);
		m_info = info;
		m_file = null;
	}	

	public MessageInfo(final int cmd, final File file) {
		m_command = ECommand.getEnum(cmd);
		m_info = null;
		m_file = file;
	}	
	
	public ECommand Command() {	
		return m_command;
	}
	
	public String Info() {		
		return m_info;
	}
	
	public File LocalFile() {
		return m_file;
	}
}
