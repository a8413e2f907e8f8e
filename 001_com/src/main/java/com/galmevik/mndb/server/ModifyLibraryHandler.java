/*
 * Serves one library-modification request from the client connection. handleRequest reads the
 * library name and a "CHANGE item" line, refuses protected libraries, reads that item's extra
 * lines, ends the request and runs one changer object. The changers form a chain of inner classes.
 * Each changeIt first calls its superclass, which validates the library, then the method, then the
 * field, and stops with failRequest and -1 at the first miss. The leaf classes edit the loaded
 * LibDef and write it back through LibCreator, except the library rename, which updates the name
 * by id. Each success ends with acceptRequest.
 */
package com.galmevik.mndb.server;

import com.galmevik.mndb.common.Protocol;
import com.galmevik.mndb.common.ProtocolException;
import com.galmevik.mndb.common.libdef.FieldDef;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibCreator;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.SystemLibrary;

import java.io.IOException;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ModifyLibraryHandler {

	/**
	 * db and p are shared by every inner changer, which reads from and replies to this same
	 * connection.
	 */
	private final Db db;
	private final Protocol p;

	// The following classes implement the core functionality of modifying 
	// elements of a library's library definition. There is a seperate class
	// for each kind of element to be changed.
	//
	// @throws IOException if the input stream cannot be read from.
	// @throws SQLException if any of the SQL requests fail

	protected class LibraryChanger {
		protected String lib_name;
		/**
		 * Set by changeIt and valid only after it has returned 0.
		 */
		protected int lib_id;

		LibraryChanger(String lib_name) {
			this.lib_name = lib_name;
		}		

		/**
		 * Base step of every changer: resolves lib_name to lib_id. A negative id means no such
		 * library, which is reported to the client and returned as -1.
		 */
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("LibraryChanger.changeIt(): enter");

			lib_id = SystemLibrary.getLibraryId(db, lib_name);
			if(lib_id<0) {
				p.failRequest("Library '"+lib_name+"' not found");
				return -1;
			}
			return 0;
		}		
	}

	/**
	 * Renames a library. The rename is refused if the new name already resolves to a positive id.
	 */
	protected class LibNameChanger extends LibraryChanger {
		private final String new_lib_name;

		protected LibNameChanger(String ln, String nln) {
			super(ln);
			new_lib_name = nln;
		}

		@Override
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("\tLibNameChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			int new_id = SystemLibrary.getLibraryId(db, new_lib_name);
			if(new_id>0) {
				p.failRequest("Library '"+new_lib_name+"' already exists");
				return -1;
			}

			// The rename is applied by id, so it works whether the old name is looked up again or
			// not.
			SystemLibrary.updateLibraryName(db, lib_id, new_lib_name);

			p.acceptRequest("Library '"+lib_name+"' renamed to '"+new_lib_name+"'");
			return 0;
		}
	}

	/**
	 * Adds a second step to the base check: loads the library definition and finds the named
	 * method in it. lib_def and method_def stay valid for subclasses only after changeIt returns
	 * 0.
	 */
	protected class MethodChanger extends LibraryChanger {
		protected String method_name;
		protected LibDef lib_def;
		protected MethodDef method_def;

		MethodChanger(String lib_name, String method_name) {
			super(lib_name);
			this.method_name = method_name;
		}

		@Override
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("MethodChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			// The definition is read from the database on every call, so edits act on the current
			// stored state.
			LibReader lr = new LibReader(db);
			lib_def = lr.readLibraryDefinition(lib_name);
			if(lib_def==null) {
				p.failRequest("Internal error; cannot read library definition of '"+lib_name+"'");
				return -1;
			}

			method_def = lib_def.findMethod(method_name, -1);

			if(method_def==null) {
				p.failRequest("Method '"+method_name+"' not found");
				return -1;
			}
			return 0;
		}

		/**
		 * Writes the whole edited lib_def back, then accepts the request with the given text. It
		 * must run only after changeIt has returned 0, since it relies on lib_def.
		 */
		protected void updateLibraryDefinitionTable(String comment) throws SQLException, IOException, ProtocolException {
			LibCreator lc = new LibCreator(db, lib_def);
			lc.updateLibraryDefinitionTable();
			p.acceptRequest(comment);
		}
	}

	protected class MethodNameChanger extends MethodChanger {
		private final String new_method_name;

		protected MethodNameChanger(String ln, String mn, String nmn) {
			super(ln, mn);
			new_method_name = nmn;
		}

		@Override
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("MethodNameChanger.changeIt(): enter");

			int rv = super.changeIt();
			if(rv!=0) return rv;

			// The clash check runs before setName, so a refused rename leaves the definition
			// untouched.
			MethodDef nmd = lib_def.findMethod(new_method_name, -1);
			if(nmd!=null) {
				p.failRequest("Method '"+new_method_name+"' already exists");
				return -1;
			}

			method_def.setName(new_method_name);

			updateLibraryDefinitionTable("Library '"+lib_name
					+"': method '"+method_name
					+"' renamed to '"+new_method_name+"'");
			return 0;
		}
	}

	protected class MethodCommentChanger extends MethodChanger {
		private final String method_comment;

		protected MethodCommentChanger(String ln, String mn, String aComment) {
			super(ln, mn);
			method_comment = aComment;
		}

		@Override
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("MethodCommentChanger.changeIt(): enter");

			int rv = super.changeIt();
			if(rv!=0) return rv;

			// The comment is set without any check, and an empty text is stored as given.
			method_def.setComment(method_comment);

			updateLibraryDefinitionTable("Library '"+lib_name
					+"': method '"+method_name
					+"' comment changed to '"+method_comment+"'");
			return 0;
		}
	}

	/**
	 * Adds a third step: finds field_name inside the method located by MethodChanger. field_def is
	 * valid only after changeIt returns 0.
	 */
	protected class FieldChanger extends MethodChanger {
		String field_name;
		FieldDef field_def;

		FieldChanger(String ln, String mn, String fn) {
			super(ln, mn);
			field_name = fn;
		}

		@Override
		protected int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("FieldChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			field_def = method_def.findField(field_name);
			if(field_def==null) {
				p.failRequest("Field '"+field_name+"' not found");
				return -1;
			}
			return 0;
		}
	}

	protected class FieldNameChanger extends FieldChanger {
		private final String new_field_name;

		protected FieldNameChanger(String ln, String mn, String fn, String nfn) {
			super(ln, mn, fn);
			new_field_name = nfn;
		}

		@Override
		public int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("FieldNameChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			// Field names are checked for clashes only within the same method.
			FieldDef nfd = method_def.findField(new_field_name);
			if(nfd!=null) {
				p.failRequest("Field '"+new_field_name+"' already exists");
				return -1;
			}
			field_def.setName(new_field_name);

			updateLibraryDefinitionTable("Library '"+lib_name
					+"': method '"+method_name
					+"': field '"+field_name
					+"' renamed to '"+new_field_name+"'");
			return 0;
		}
	}

	protected class FieldCommandChanger extends FieldChanger {
		private final String field_command;

		protected FieldCommandChanger(String ln, String mn, String fn, String cmd) {
			super(ln, mn, fn);
			field_command = cmd;
		}

		@Override
		public int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("FieldCommandChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			// The command text is stored through setDescription on the field definition.
			field_def.setDescription(field_command);

			updateLibraryDefinitionTable("Library '"+lib_name
					+"': method '"+method_name
					+"': field '"+field_name
					+"' command set to '"+field_command+"'");
			return 0;
		}
	}

	protected class FieldCommentChanger extends FieldChanger {
		private final String field_comment;

		protected FieldCommentChanger(String ln, String mn, String fn, String cmt) {
			super(ln, mn, fn);
			field_comment = cmt;
		}

		@Override
		public int changeIt() throws SQLException, IOException, ProtocolException {
			System.out.println("FieldCommentChanger.changeIt(): enter");
			int rv = super.changeIt();
			if(rv!=0) return rv;

			// As with the method comment, any text, including an empty one, replaces the old
			// comment.
			field_def.setComment(field_comment);

			updateLibraryDefinitionTable("Library '"+lib_name
					+"': method '"+method_name
					+"': field '"+field_name
					+"' comment set to '"+field_comment+"'");
			return 0;
		}
	}

	// Constructor
	public ModifyLibraryHandler(Db db, Protocol p) {
		// The changers use db and p through this outer instance, so they can only be created from
		// inside handleRequest.
		this.db = db;
		this.p = p;
	}

	/**
	 * Reads one request: the library name, a line "CHANGE item", then the extra lines that item
	 * needs. Exactly one reply is sent through failRequest or acceptRequest.
	 */
	public void handleRequest() throws SQLException, IOException, ProtocolException {
		String lib_name = p.receiveLine();

		String line = p.receiveLine();
		StringTokenizer tok = new StringTokenizer(line);

		// A line with fewer than two tokens makes nextToken throw NoSuchElementException, which
		// leaves this method without a reply.
		String cmd = tok.nextToken();
		String item = tok.nextToken();
		System.out.println("cmd="+cmd+" item="+item);

		LibReader lr = new LibReader(db); 
		// LibReader instance is only needed to check the library name against the protected libraries!
		
		LibDef ld = lr.readLibraryDefinition(lib_name);
		
		lr.close();

		if(ld!=null && ld.isProtected()) {
			// The rest of the request is consumed before replying, so a refused request is read
			// completely first.
			p.consumeRequest();
			p.failRequest("Protected database");
			return;
		}
		
		LibraryChanger handler = null;

		if(cmd.equals("CHANGE")) {
			// Each case reads all of its lines, in the order the client sends them, and consumes
			// the request before building the changer. For example, FIELDNAME reads the method,
			// the old field name and the new field name.
			switch(item) {
			case "LIBRARYNAME":
				String newLibName = p.receiveLine();
				p.consumeRequest();
				handler = new LibNameChanger(lib_name, newLibName);
				break;

			case "METHODNAME":
				String method_name = p.receiveLine();
				String new_method_name = p.receiveLine();
				p.consumeRequest();
				handler = new MethodNameChanger(lib_name, method_name, new_method_name);
				break;

			case "METHODCOMMENT":
				method_name = p.receiveLine();
				String method_comment = p.receiveLine();
				p.consumeRequest();
				handler = new MethodCommentChanger(lib_name, method_name, method_comment);
				break;

			case "FIELDNAME":
				method_name = p.receiveLine();
				String field_name = p.receiveLine();
				String new_field_name = p.receiveLine();
				p.consumeRequest();
				handler = new FieldNameChanger(lib_name, method_name, field_name, new_field_name);
				break;

			case "FIELDCOMMAND":
				method_name = p.receiveLine();
				field_name = p.receiveLine();
				String field_command = p.receiveLine();
				p.consumeRequest();
				handler	= new FieldCommandChanger(lib_name, method_name, field_name, field_command);
				break;

			case "FIELDCOMMENT":
				method_name = p.receiveLine();
				field_name = p.receiveLine();
				String field_comment = p.receiveLine();
				p.consumeRequest();
				handler = new FieldCommentChanger(lib_name, method_name, field_name, field_comment); 
				break;
			}

			// handler stays null only when item matches none of the cases above.
			if(handler==null) {
				p.consumeRequest();
				p.failRequest("Unknown sub command: "+cmd+" "+item);
			} else {
				// The changer sends its own reply, and its return value is only printed.
				int rv = handler.changeIt();
				System.out.println("LibraryChanger.changeIt() returns "+rv);
			}
		} else {
			p.consumeRequest();
			p.failRequest("Unknown command: "+cmd+" "+item);
		}	
	}
}
