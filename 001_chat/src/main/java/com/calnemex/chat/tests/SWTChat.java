/*
 * Runs the same console loop as ConsoleChat, but each question is sent synchronously and the text
 * of the last response message is also printed. It sets the endpoint from a system property and
 * creates a ModelEngine for the engine. When stop is entered, it serializes the current chat,
 * rebuilds it with Chat.fromString and serializes it again. It prints EQUAL if both strings match,
 * and otherwise prints both sessions followed by DIFFERENT.
 */
package com.calnemex.chat.tests;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.ContextChatObject;
import com.calnemex.chat.core.Engine;
import com.calnemex.chat.core.Model;
import com.calnemex.chat.core.ModelEngine;
import com.calnemex.chat.core.Response;
import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ModelChangeEvent;

import java.text.MessageFormat;
import java.util.List;
import java.util.Scanner;

public class SWTChat
{
	public static void main(String[] args)
	{
		new SWTChat().run();
	}

	private void run()
	{
		Engine engine = new Engine(System.getProperty("openai.api_key"), System.getProperty("openai.organization"));
		// Falls back to the default base URL when openai.endpoint is unset.
		engine.setEndPoint(System.getProperty("openai.endpoint", "https://api.openai.com/v1/"));

		// No reference is kept; the object is built only for what its constructor does with the
		// engine.
		new ModelEngine(engine);
		engine.setSystemMessage("You are an IBM i and AS/400 developer and administrator. " + "Your answers about the RPG programming language are in free format. "
				+ "You answer questions briefly but to the point. " + "You know about DB/2 for AS/400 and System i, and SQL.");

		engine.getPropertyChangeSupport().addPropertyChangeListener(ChatProperties.PROP_MODELS_LOADED, event -> {
			List<Model> models = ((ModelChangeEvent)event).getNewValue();
			models.forEach(model -> {
				System.out.println(model.getID());
			});
		});

		String question = "";

		Scanner scanner = new Scanner(System.in);

		String message = ask(scanner, "What is my role");

		// An empty answer keeps the default role set above.
		if (!message.isEmpty())
		{
			engine.setSystemMessage(message);
		}

		Chat chat = engine.createChat();

		question = ask(scanner, getPrompt(engine));
		while (!"stop".equals(question))
		{
			// The pattern also matches an empty line, on which parseInt throws. That exception, or
			// one for an index outside the list, is printed and chat stays as it was.
			if (question.matches("^[0-9]*$"))
			{
				// Load previous chat
				try
				{
					int element = Integer.parseInt(question);
					chat = engine.getChats().get(element);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (question.equals("new"))
			{
				// Create new chat
				chat = engine.createChat();
			}
			else if (question.equals("help"))
			{
				printHelp(engine);
			}
			else if (question.equals("exclude"))
			{
				if (chat.getLastResponse() != null)
				{
					chat.getLastResponse().setRelevance(ContextChatObject.CONTEXT_IRRELEVANT);
				}
			}
			else
			{
				Response response = null;
				// Blocks until the chat returns; no future and no checked exception is involved.
				response = chat.chat(question);
				// Use the response
				if (response.isError())
				{
					System.out.println("An error occured: " + response.getException().getMessage());
				}
				else
				{
					// The third line is the text of the last entry, index size - 1, in the
					// response's message list.
					System.out.println(
							MessageFormat.format(
									"Tokens:{0} - {1}\n{2}", 
									chat.getRequestTokens() + chat.getResponseTokens(), 
									response.getDescription(),
									response.getResponseMessages().get(response.getResponseMessages().size() - 1).getText()
									));
				}
			}
			question = ask(scanner, getPrompt(engine));
		}
		scanner.close();

		// Uses whichever chat was current when stop was entered; equal strings show that the round
		// trip kept everything toString writes.
		String session = chat.toString();
		Chat chat2 = Chat.fromString(engine, session);
		String session2 = chat2.toString();

		if (session.equals(session2))
		{
			System.out.println("EQUAL");
		}
		else
		{
			System.out.println(session);
			System.out.println();
			System.out.println(session2);
			System.out.println("DIFFERENT");
		}

	}
	private String getPrompt(Engine pEngine)
	{
		return MessageFormat.format("Say something or ''help'' for help: ", pEngine.getChats().size() - 1);
	}

	private void printHelp(Engine pEngine)
	{
		System.out.println(MessageFormat.format("''stop'' to stop, ''new'' to start a new chat, ''exclude'' to exclude the last response from history or a number "
				+ "between 0 and {0} to restore that chat", pEngine.getChats().size() - 1));
	}

	private static String ask(Scanner scanner, String pQuestion)
	{
		System.out.println();
		System.out.println(pQuestion);
		return scanner.nextLine();
	}

}
