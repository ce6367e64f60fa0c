/*
 * Runs an interactive console loop over an Engine built from system properties. The first answer
 * can replace the system message. After that, each line is either a command (stop, new, help,
 * exclude or a chat index) or a question that is submitted to the current chat and awaited. The
 * variable chat is the state every branch shares: an index or new switches it, while exclude and
 * questions act on it.
 */
package com.calnemex.chat.tests;

import com.calnemex.chat.core.Chat;
import com.calnemex.chat.core.ContextChatObject;
import com.calnemex.chat.core.Engine;
import com.calnemex.chat.core.Model;
import com.calnemex.chat.core.Response;
import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ModelChangeEvent;

import java.text.MessageFormat;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Future;

public class ConsoleChat
{

	public static void main(String[] args)
	{
		new ConsoleChat().run();
		// Ends the JVM once run returns, even if non-daemon threads are still alive.
		System.exit(0);
	}

	private void run()
	{
		Engine engine = new Engine(System.getProperty("openai.api_key"), System.getProperty("openai.organization"));

		engine.setSystemMessage("You are an IBM i and AS/400 developer and administrator. " + "Your answers about the RPG programming language are in free format. "
				+ "You answer questions briefly but to the point. " + "You know about DB/2 for AS/400 and System i, and SQL.");

		String question = "";

		// Prints each model ID when a models-loaded event fires; the cast assumes that events
		// under this name are ModelChangeEvents.
		engine.getPropertyChangeSupport().addPropertyChangeListener(ChatProperties.PROP_MODELS_LOADED, event -> {
			List<Model> models = ((ModelChangeEvent)event).getNewValue();
			models.forEach(model -> {
				System.out.println(model.getID());
			});
		});

		Chat chat;

		Scanner scanner = new Scanner(System.in);

		String message = ask(scanner, "What is my role");

		// An empty answer keeps the default role set above.
		if (!message.isEmpty())
		{
			engine.setSystemMessage(message);
		}

		chat = engine.createChat();
		question = ask(scanner, getPrompt(engine));
		while (!"stop".equals(question))
		{
			// Input made only of digits selects a stored chat by index, so 2 picks the third chat.
			// A number too large for an int, or one past the end of the list, throws; the
			// exception is printed and chat stays unchanged.
			if (question.matches("^[0-9]+$"))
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
				// If this chat has no previous response, exclude does nothing.
				if (chat.getLastResponse() != null)
				{
					chat.getLastResponse().setRelevance(ContextChatObject.CONTEXT_IRRELEVANT);
				}
			}
			else
			{
				// Blocks on the future, so questions are handled one at a time; a failed get
				// leaves response null and reports its own exception.
				Future<Response> request = chat.chatSubmit(question);
				Response response = null;
				Exception failure = null;
				try
				{
					response = request.get();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					failure = e;
				}
				// Use the response
				if (response == null || response.isError())
				{
					// The ternary picks the caught exception when no response arrived, and
					// otherwise the response's own exception.
					System.out.println("An error occured: " + (response == null ? failure : response.getException()).getMessage());
				}
				else
				{
					// The count is request plus response tokens. For example, 1200 + 300 prints
					// Tokens:1,500 in an English locale, because MessageFormat groups the digits.
					System.out.println(MessageFormat.format("Tokens:{0} - {1}", chat.getRequestTokens() + chat.getResponseTokens(), response.getDescription()));
				}
			}
			question = ask(scanner, getPrompt(engine));
		}
		scanner.close();
		System.out.println("Thanks for using Acme Labs' ChatGPT Client");
	}

	private String getPrompt(Engine pEngine)
	{
		return MessageFormat.format("Say something or ''help'' for help: ", pEngine.getChats().size() - 1);
	}

	private void printHelp(Engine pEngine)
	{
		// {0} is the last valid index, so with three chats the text reads between 0 and 2.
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
