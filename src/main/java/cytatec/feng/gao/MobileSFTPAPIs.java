/*
 * Declares native SFTP entry points and keeps one shared static callback that SFTPSetDataHandler
 * sets.
 */
package cytatec.feng.gao;

public class MobileSFTPAPIs
{
	/**
	 * Stays null until SFTPSetDataHandler runs; each later call replaces the previous handler.
	 */
	static SFTPNotifications onReceivedData=null;
	public static native int SFTPInit(String URL,String username,int port);
	public static native int SFTPSend(int AgentID,String data);
	public static native void SFTPPumpMessage();
	
	public static void SFTPSetDataHandler(SFTPNotifications callback)
	{ onReceivedData=callback; }
}
