/*
 * Pairs a menu description with the action it runs. The Exit factory marks an entry so that
 * Menu.runLoop stops once that entry has run.
 */
package com.galmevik.mndb.common;

public class MenuEntry implements Runnable
{
	private String description;
	private Runnable function;
	private boolean is_exit;

	public MenuEntry(String description,Runnable function)
	{
		this.description=description;
		this.function=function;
		this.is_exit=false;
	}

	public static MenuEntry Exit(String description,Runnable function)
	{
		MenuEntry entry = new MenuEntry(description,function); 
		entry.is_exit=true;
		return entry;
	}

	public String getDescription()
	{
		return description;
	}

	public void run()
	{
		function.run();
	}

	public boolean isMenuExit()
	{
		return is_exit;
	}
}
