/*
 * Sends one question through a new chat on an Engine built from the token and organization system
 * properties. It then prints the error message, or the response description followed by the
 * response's full string form.
 */
package com.calnemex.chat.tests;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.Engine;
import com.calnemex.chat.core.Response;

public class ChatTest
{

	public static void main(String[] args)
	{

		Engine engine = new Engine(System.getProperty("remain.chat.token"), System.getProperty("remain.chat.organization"));
		Chat chat = engine.createChat();

		Response response = chat.chat("how are you?");

		if (response.isError())
		{
			System.out.println(response.getException().getMessage());
		}
		else
		{
			System.out.println(response.getDescription());
			System.out.println();
			System.out.println(response.toString());
		}

	}

}
