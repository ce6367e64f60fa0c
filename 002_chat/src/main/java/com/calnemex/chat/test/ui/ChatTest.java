/*
 * Runs one chat exchange outside the workbench. It builds an Engine from the system properties
 * remain.chat.token and remain.chat.organization, opens a chat and sends a fixed question. It then
 * prints either the failure message or the reply's description and full text.
 */
package com.calnemex.chat.test.ui;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.Engine;
import com.calnemex.chat.core.Response;

public class ChatTest
{

	public static void main(String[] args)
	{
		Engine engine = new Engine(System.getProperty("remain.chat.token"),System.getProperty("remain.chat.organization"));
		Chat chat = engine.createChat();
	    Response response = chat.chat("how are you?");
	    if (response.isError()) {
	    	System.out.println(response.getException().getMessage());
	    	
	    } else {
	    	System.out.println(response.getDescription());
	    	System.out.println();
	    	System.out.println(response.toString());
	    }

	}

}
