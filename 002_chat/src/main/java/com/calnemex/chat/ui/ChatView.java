/*
 * Workbench view part that fills its area with a single ChatWidget and passes keyboard focus to
 * it. ID is the class's full name, and the handlers open the view by it.
 */
package com.calnemex.chat.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {

	private ChatWidget fChatWidget;
	public static final String ID = ChatView.class.getName();

	public ChatView()
	{
	}


	@Override
	public void createPartControl(Composite parent) {
		fChatWidget =  new ChatWidget(parent, SWT.NONE);
	}

	@Override
	public void setFocus() {
		fChatWidget.setFocus();
	}


}
