/*
 * Resizable dialog that shows the selected text in a large editable box above a smaller box for
 * the user's question. Pressing Enter in the question box, or pressing any button, joins both
 * boxes into fQuestion, which getQuestion returns after the dialog closes. setSubject must be
 * called before open, because building the dialog area copies fSubject into the text box.
 */
package com.calnemex.chat.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QuestionDialog extends Dialog
{

	private Text fSubjectText;
	private Text fQuestionText;
	private String fSubject;
	private String fQuestion;

	public QuestionDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Ask the Ai...");
	}

	@Override
	public int open()
	{
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.horizontalSpacing = 4;
		gridLayout.verticalSpacing = 4;
		gridLayout.marginWidth = 4;
		gridLayout.marginHeight = 4;

		// The subject box takes the spare space and asks for at least 800 by 600 pixels. The
		// question box below grows only in width and keeps at least 260 pixels of height.
		fSubjectText = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		GridData gd_SubjectText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_SubjectText.minimumHeight = 600;
		gd_SubjectText.minimumWidth = 800;
		fSubjectText.setLayoutData(gd_SubjectText);


		fQuestionText = new Text(container, SWT.BORDER | SWT.H_SCROLL | SWT.WRAP | SWT.MULTI);
		GridData gd_QuestionText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_QuestionText.minimumHeight = 260;
		fQuestionText.setLayoutData(gd_QuestionText);

		fSubjectText.setText(fSubject);
		fQuestionText.setFocus();

		fQuestionText.addListener(SWT.KeyUp, event -> handleKeyUp(fQuestionText,event));

		return container;
	}

	private void handleKeyUp(Text pText,Event event)
	{
		// The modifier checks use exact equality, so a key pressed with extra modifiers falls
		// through to the later branches. Ctrl with key code 97 selects the whole question box, and
		// Enter without Shift submits as OK.
		if (event.stateMask == SWT.CTRL && event.keyCode == 97)
		{
			pText.selectAll();
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.CR)
		{
			event.stateMask ^= SWT.SHIFT; // clear the shift modifier so shift+enter does not submit
		}
		else if (event.keyCode == SWT.CR)
		{
			buttonPressed(IDialogConstants.OK_ID);
		}
	}
		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			Button ok = createButton(parent, IDialogConstants.OK_ID, "Ask", true);
			ok.setImage(Icons.getimage(parent.getDisplay(), Icons.CHATLOGO));
			Button cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			cancel.setImage(Icons.getimage(parent.getDisplay(), Icons.DELETE));
		}

		public QuestionDialog setSubject(String subject)
		{
			fSubject = subject;
			return this;
		}

		public static QuestionDialog create(Shell shell)
		{
			return new QuestionDialog(shell);
		}

		@Override
		protected void buttonPressed(int buttonId)
		{
			// Runs for every button, Cancel included, so fQuestion is set whenever the dialog
			// closes through a button. For example, subject "int x;" and question "why?" give "int
			// x;\n\nwhy?\n".
			fQuestion = new StringBuilder(fSubjectText.getText())
	                .append("\n")
	                .append("\n")
	                .append(fQuestionText.getText())
	                .append("\n")
	                .toString();

			super.buttonPressed(buttonId);
		}

		public String getQuestion()
		{
			return fQuestion;
		}
}
