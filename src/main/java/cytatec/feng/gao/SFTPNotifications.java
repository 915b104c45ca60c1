package cytatec.feng.gao;

/**
 * Receives every answer of the SFTP library: an ECommand code and its text.
 */
public interface SFTPNotifications {
	void notificationHandler(int cmd, String msg);
}
