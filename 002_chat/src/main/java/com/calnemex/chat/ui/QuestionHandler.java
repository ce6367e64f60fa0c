/*
 * Command handler that lets the user wrap a question around text selected in an editor and submits
 * the result to the chat engine. execute first checks that an API key is available, then opens
 * QuestionDialog on the selected text. On OK it shows the chat view, makes sure an active engine
 * and a chat exist, and sends the combined question to the most recent chat.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.ChatLog;
import com.calnemex.chat.core.Engine;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class QuestionHandler extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		Shell activeShell = HandlerUtil.getActiveShell(event);

		if (!checkToken(activeShell)) return null;

		ISelection selection = HandlerUtil.getCurrentSelection(event);

		// Any other kind of selection makes the command do nothing; isEnabled applies the same
		// TextSelection test to the active window's selection.
		if (selection instanceof TextSelection)
		{

			TextSelection textSelection = (TextSelection)selection;
			String text = textSelection.getText();

			openDialog(activeShell, text);

		}

		return null;
	}


	private void openDialog(Shell activeShell, String text)
	{
		QuestionDialog dialog = QuestionDialog.create(activeShell);

		int result = dialog.setSubject(text).open();

		if (result == Window.OK)
		{
			try
			{
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ChatView.ID);
			} catch (PartInitException e)
			{
				ChatLog.logError(ChatHandler.class, e.getMessage(), e);
			}

			// createEngine only constructs an Engine and drops the reference, so the second check
			// decides whether an active engine now exists; if none does, the question is dropped.
			if (Engine.getActiveEngine() == null) createEngine(dialog.getShell());
			if (Engine.getActiveEngine() == null ) return;

			// getLast picks the newest chat, and a first chat is created here when the engine has
			// none.
			if (Engine.getActiveEngine().getChats().isEmpty())
			{
				Engine.getActiveEngine().createChat();
			}

			Chat chat = Engine.getActiveEngine().getChats().getLast();

			chat.chatSubmit (dialog.getQuestion());

		}

	}

	/**
	 * Enabled only while a workbench window is active and its current selection is text.
	 */
	@Override
	public boolean isEnabled()
	{

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) return false;

		ISelectionService selectionService = window.getSelectionService();
		ISelection selection = selectionService.getSelection();

		if (selection instanceof TextSelection) return true;

		return false;
	}

	private void createEngine(Shell shell)
	{
		ChatPreferences prefs = ChatPreferences.instance();
		String token = prefs.getAPIKey();
		String organizationToken = prefs.getOrganizationToken();

		@SuppressWarnings("unused")
        Engine engine = new Engine(token,organizationToken);
	}

	private boolean checkToken(Shell shell)
	{
		ChatPreferences prefs = ChatPreferences.instance();
		String token = prefs.getAPIKey();

		// Only a null key counts as missing here; an empty one passes. The organization is optional.
		if (token != null) return true;

		MessageDialog.openError(shell, "Token not set", "I could not find your API token. Please set your token in the environment variable OPENAI_API_KEY or set the java property openai.api_key. The organization token can be "
				+ "set using the OPENAI_ORGANIZATION environment variable or through the java property openai.organization. \n\nOpen the Chat View Preferences to set your API keys.");

		return false;
	}

}
