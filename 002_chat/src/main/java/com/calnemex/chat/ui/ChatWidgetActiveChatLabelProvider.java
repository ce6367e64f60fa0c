/*
 * Labels each tree row with the description of its ChatObject; every element must be a ChatObject
 * instance.
 */
package com.calnemex.chat.ui;

import com.calnemex.chat.core.ChatObject;

import org.eclipse.jface.viewers.LabelProvider;

public class ChatWidgetActiveChatLabelProvider extends LabelProvider
{

    @Override
    public String getText(Object element)
    {
        return ((ChatObject)element).getDescription();
    }

}
