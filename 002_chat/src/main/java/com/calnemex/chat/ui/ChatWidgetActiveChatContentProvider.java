/*
 * Tree content for a chat. The viewer input and every node are cast to ChatObject, and the
 * top-level rows are the input's children. A node shows an expand arrow only when getChildren
 * returns a non-empty array.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.ChatObject;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class ChatWidgetActiveChatContentProvider implements ITreeContentProvider
{

    @Override
    public Object[] getElements(Object inputElement)
    {
        return ((ChatObject) inputElement).getChildren();
    }

    @Override
    public Object[] getChildren(Object parentElement)
    {
        return ((ChatObject) parentElement).getChildren();
    }

    @Override
    public Object getParent(Object element)
    {
        return ((ChatObject) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element)
    {
        if (((ChatObject) element).getChildren().length > 0) {
            return true;
        }
        return false;
    }

}
