/*
 * Command handler that opens the chat view in the active workbench page each time the command
 * runs. A failure to create the view is logged through ChatLog rather than thrown, and the handler
 * reports itself enabled at all times.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.ChatLog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ChatHandler extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		
		openChatView();
		return null;
	}

	
	private static void openChatView()
	{
		try
		{			
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ChatView.ID);
		} catch (PartInitException e)
		{
			ChatLog.logError(ChatHandler.class,e.getMessage(),e);
		}		
	}


	@Override
	public boolean isEnabled()
	{
	    return true;
	}
}
