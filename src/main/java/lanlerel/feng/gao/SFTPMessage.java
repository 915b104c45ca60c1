/*
 * Routes notifications to one UIHandler. Each call wraps a command code and a string or File in a
 * MessageInfo, then queues it as an SFTPMsg message with sendToTarget. The caller does not wait
 * for handling and may be on any thread.
 */
package lanlerel.feng.gao;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;

import cytatec.feng.gao.SFTPNotifications;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class SFTPMessage implements SFTPNotifications {
	
	private final UIHandler m_UIHandler;
	
	public SFTPMessage(final TextView msgView, final TreeStateManager<Integer> manager, 
			final TreeBuilder<Integer> treeBuilder, final Activity activity) {	
		m_UIHandler = new UIHandler(msgView, manager, treeBuilder, activity);		
	}

	@Override
	public void notificationHandler(final int cmd, final String msg) {		
		m_UIHandler.obtainMessage(UIHandler.SFTPMsg, 
				new MessageInfo(cmd, msg)).sendToTarget();
	}	

	public void delegateHandler(final int cmd, final File file) {		
		m_UIHandler.obtainMessage(UIHandler.SFTPMsg, 
				new MessageInfo(cmd, file)).sendToTarget();
	}	
	
	public UIHandler getUIHandler() {
		return m_UIHandler;
	}
	
}
