/*
 * Holds one user's account data, with a role given as an integer code. Getters replace null
 * strings with "" and a null role with NOAUTH. Because of this, compare can call equals without
 * null checks, and two users whose fields are null and "" count as equal. compare checks every
 * field except the two timestamps.
 */
package com.galmevik.mndb.common;

import java.sql.Timestamp;

public class MnUser  {

	/*****************************************************************************
	* Role
	*/
	public static enum Role
	{
		/**
		 * The integer codes do not follow the order of the constants. For example, EDITOR is 3 and
		 * ADMIN is 4, while CREATOR is 6. Code that converts between roles and integers must use
		 * intValue and fromInt, not ordinal.
		 */
		NOAUTH      (0,"No Permissions"),
		SEARCHER    (1,"Searcher"),
		READER      (2,"Reader"),
		CREATOR     (6,"Creator"),
		CONTRIBUTOR (7,"Contributor"),
		AUTHOR      (5,"Author"),
		EDITOR      (3,"Editor"),
		ADMIN       (4,"Administrator");
		

		final private int intValue;
		final private String description;
		
		private Role(int val, String description)
		{
			this.intValue=val;
			this.description=description;
		}
		
		public int intValue() { return intValue; }
		public String toString() { return description; }
		
		/**
		 * Looks through every constant for a matching code and throws IllegalArgumentException for
		 * an unknown one. For example, 8 throws and 5 gives AUTHOR.
		 */
		public static Role fromInt(int val)
		{
			for ( Role r : values() ) { if (r.intValue==val) return r; }
			throw new IllegalArgumentException(String.format("No Role with value '%d' found",val));
		}
		
		public static String getDescription(int val)
		{
			for ( Role r : values() ) { if (r.intValue==val) return r.description; }
			throw new IllegalArgumentException(String.format("No Role with value '%d' found",val));
		}
				
	}

	private int id;
	private String name;
	private String pw;
	private Role role;
	private String description;
	private int max_conn;
	private Timestamp created;
	private Timestamp modified;

	/**
	 * Starts with empty strings, no permissions, zero connections and no timestamps.
	 */
	public MnUser() {
		id=0;
		name="";
		pw="";
		role=Role.NOAUTH;
		description="";
		max_conn=0;
		created=null;
		modified=null;
	}

	public MnUser(
		int aId,
		String aName,
		String aPw,
		Role aRole,
		String aDescription,
		int aMaxConn,
		Timestamp aCreated,
		Timestamp aModified
	) {
		this.id=aId;
		this.name=aName;
		this.pw=aPw;
		this.role=aRole;
		this.description=aDescription;
		this.max_conn=aMaxConn;
		this.created=aCreated;
		this.modified=aModified;
	}

	/**
	 * Copies each field. The copy shares the same Timestamp objects, so changing one of them with
	 * a Timestamp setter shows up in both users.
	 */
	public MnUser(MnUser aUser) {
		this.id=aUser.id;
		this.name=aUser.name;
		this.pw=aUser.pw;
		this.role=aUser.role;
		this.description=aUser.description;
		this.max_conn=aUser.max_conn;
		this.created=aUser.created;
		this.modified=aUser.modified;
	}

	public int    getId() { return id; }
	public String getName() { return name==null?"":name; }
	public String getPw() { return pw==null?"":pw; }
	public Role getRole() { return role==null?Role.NOAUTH:role; }
	public String getDescription() { return description==null?"":description; }
	public int    getMaxConnections() { return max_conn; }
	public Timestamp getCreated() { return created; }
	public Timestamp getModified() { return modified; }
	/**
	 * Prints the raw fields, so a null name or password shows as "null" here, unlike the getters.
	 */
	public String toString() { return "[ "+id+" "+name+" "+pw+" "+role+" "+max_conn+" '"+description+"' ]"; }

	public void setId(int i) { id=i;  }
	public void setName(String n) { name=n; }
	public void setPw(String p) { pw=p; }
	public void setRole(Role r) { role=r; }
	public void setDescription(String d) { description=d; }
	public void setMaxConnections(int aValue) { max_conn=aValue; }
	public void setCreated(Timestamp ts) { created=ts; }
	public void setModified(Timestamp ts) { modified=ts; }
	
	/** Compare two definitions for equality, check all members including id, except the timestamps */
	public boolean compare(MnUser aUser) {
		if (getId() != aUser.getId()) return false;
		if (!getName().equals(aUser.getName())) return false;
		if (!getPw().equals(aUser.getPw())) return false;
		if (getRole()!=aUser.getRole()) return false; 
		if (!getDescription().equals(aUser.getDescription())) return false; 
		if (getMaxConnections()!=aUser.getMaxConnections()) return false; 
		return true;
	}
}
