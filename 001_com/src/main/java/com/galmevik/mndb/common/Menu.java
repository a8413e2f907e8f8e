/*
 * Runs a text menu on the console. Each entry is keyed by the exact text the user types, and
 * entries are shown in the order they were added. A submenu is added as an entry whose action is
 * the submenu's run, which shows it for one round only. run shows the menu and handles one
 * command. runLoop repeats this until an exit entry has been chosen.
 */
package com.galmevik.mndb.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Menu implements Runnable
{
	private String title;
	/**
	 * LinkedHashMap keeps entries in the order they were added, which is the order print shows
	 * them.
	 */
	private Map<String,MenuEntry> entries = new LinkedHashMap<String,MenuEntry>();
	private List<String> separators = new ArrayList<String>();
	private boolean nextEntryIsSeparated = false;
	/**
	 * The one reader of standard input for all prompts, so lines that a pipe delivered at once are
	 * not lost between them.
	 */
	public static final Scanner input = new Scanner(System.in);



	public Menu( String title )
	{
		this.title=title;
	}

	public String getDescription()
	{
		return title;
	}

	public void addEntry(String key,MenuEntry entry)
	{
		// A duplicate key replaces the old entry, but the map keeps the key in its first position.
		if ( entries.containsKey(key) ) 
			System.out.println("WARNING: Overriding duplicated menu key "+key+" in menu "+title+"!");

		// The separator flag is used up by the next key added, so only that entry gets a blank
		// line above it.
		if ( nextEntryIsSeparated ) { separators.add(key); nextEntryIsSeparated=false;}

		entries.put(key, entry);
	}

	public void addEntry(String key,String description, Runnable runnable)
    {
		addEntry( key, new MenuEntry(description,runnable) );
	}

	public void addMenu(String key,Menu menu)
	{
		addEntry( key,new MenuEntry(menu.getDescription(),menu));
	}

	public void addSeparator()
	{
		nextEntryIsSeparated=true;
	}

	public void addExitEntry(String key,String description, Runnable runnable)
	{
		addEntry(key,MenuEntry.Exit(description,runnable));
	}

	public void print()
	{
		System.out.println();
		System.out.println(title+":");

		for ( Map.Entry<String,MenuEntry> entry : entries.entrySet() )
		{
			String key = entry.getKey();
			MenuEntry value = entry.getValue();
			if ( separators.contains(key) ) System.out.println();
			System.out.println( String.format("  %s) %s",key,value.getDescription()) );
		}
	}

	private String readChoice()
	{
		System.out.print("Enter a command: ");
		// Scanner.nextLine throws NoSuchElementException once standard input has ended.
		String str = input.nextLine();
		return str;
	}

	private MenuEntry printAndExecute()
	{
		print();
		String choice = readChoice();
		// The typed line must match a key exactly, including case and any spaces.
		MenuEntry entry = entries.get(choice);
		if (entry==null)
		{
			System.out.println( String.format("Invalid command: %s",choice) );
		}
		else
		{
			entry.run();
		}
		// Returns null for an unknown command, so runLoop keeps going.
		return entry;
	}

	public void run()
	{
		printAndExecute();
	}

	public void runLoop()
	{
		boolean done=false;
		while (! done)
		{
			MenuEntry entry = printAndExecute();
			// The exit entry's own action has already run before the loop ends.
			if ( entry != null && entry.isMenuExit() ) done=true;
		}
	}

}
