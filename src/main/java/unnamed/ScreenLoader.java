/*
 * Runs a server-driven client: each instance stores an action code, and most constructors pass it
 * to BaseMidlet.runAsync so that run() later switches on that code to send a request or call back
 * into the midlet. Server replies come in as byte buffers that buildUi reads record by record into
 * a Form or an implicit List, with commands, alerts and stored records; some records instead start
 * a new ScreenLoader that carries the flow on. User commands return through commandAction, which
 * finds the action table read for that command or list entry, and dispatch posts it. The busy flag
 * drops further commands until buildUi or createForm resets it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ScreenLoader
    implements CommandListener, Runnable
{
	/*                    Variables                    */
	
	private BaseMidlet app;
	
	/**
	 * Endpoint strings read by reply record -112 and handed to app.finish when action 1 runs.
	 */
	private String[] strings;
	/**
	 * Set either by a constructor or by reply records -111 and -112, which copy them into the new
	 * loader they start.
	 */
	private int requestId, level, stage, count, start, end, code;
	private long token, nonce;
	private long[] ids;
	/**
	 * Picks the branch in run(); the constructors use codes 1 to 10.
	 */
	private int action;
	/**
	 * Serves as the winner flag for action 3 and as the force argument to app.finish for action 1.
	 */
	private boolean force;
	private byte[] data;
	private String name, message, label, title;
	
	/**
	 * The screen that buildUi is filling; once parsing ends, buildUi sets the unused one of list
	 * and form to null.
	 */
	private List list;
	private Form form;
	/**
	 * actions is keyed by command label, targets by list entry text and fields by text field key,
	 * so a repeated label, text or key keeps only the last one read.
	 */
	private Hashtable actions, fields, targets;
	private Command backCommand;
	/**
	 * Set when a command is accepted, and cleared only when a new screen is ready, so a second
	 * press during a request is ignored.
	 */
	private boolean busy;
	
	
	/*                      Methods                   */
	
	public ScreenLoader(String name)
	{
		this.app = BaseMidlet.getInstance();
		
		this.name = name;
		// Action 9 sends the name through sendText on the background thread.
		this.action = 9;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * Made by reply record 13, so the prompt is shown through app.onPrompt from run() and not from
	 * inside buildUi.
	 */
	private ScreenLoader(String title, String message, String label)
	{
		this.app = BaseMidlet.getInstance();
		
		this.title = title;
		this.message = message;
		this.label = label;
		this.action = 10;
		
		BaseMidlet.runAsync(this);
	}
	
	public ScreenLoader(int action)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = action;
		
		// Only codes 5, 7 and 8 are started here; with any other code the instance does nothing on
		// its own and serves as a holder for buildUi, createForm, sendStats and the command
		// methods.
		switch (action) {
			case 5: case 7: case 8: BaseMidlet.runAsync(this);
		}
	}
	
	/**
	 * Made by reply record -110 with kind 0, 1 or 2, which run() passes to app.onEvent.
	 */
	private ScreenLoader(byte code)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = 6;
		this.code = code;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * In run(), sendResult takes pendingChunks[0] as data, chunks[0] as marker, this data as the
	 * moves, count as the won byte and force as the winner flag.
	 */
	public ScreenLoader(long[] ids, byte[] data, int count, boolean force)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = 3;
		this.ids = ids;
		this.data = data;
		this.count = count;
		this.force = force;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * Made by reply record -112 after it has stored pendingData, pendingChunks and chunks on the
	 * midlet, which run() then passes to app.finish.
	 */
	private ScreenLoader(int requestId, int stage, int level, String[] strings, long token, long nonce, boolean force)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = 1;
		this.strings = strings;
		this.requestId = requestId;
		this.stage = stage;
		this.level = level;
		this.token = token;
		this.nonce = nonce;
		this.force = force;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * run() passes pendingChunks[0] to app.handleData; reply record -111 sets pendingChunks to a
	 * one-entry array before it makes this loader.
	 */
	public ScreenLoader(int requestId, int level, long token)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = 2;
		this.requestId = requestId;
		this.level = level;
		this.token = token;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * run() sends start as the int reason and end as the byte option of sendMove.
	 */
	public ScreenLoader(long[] ids, int start, int end)
	{
		this.app = BaseMidlet.getInstance();
		
		this.action = 4;
		this.ids = ids;
		this.start = start;
		this.end = end;
		
		BaseMidlet.runAsync(this);
	}
	
	/**
	 * Reuses the stored reply when it is still fresh, else builds a new report; for example, with
	 * updatedAt 1000 and interval 500 the cache is resent while the clock reads 1500 or less.
	 */
	public final void sendStats()
	{
		String url;
		long interval;
		byte[] cache;
		long updatedAt;
		
		interval = app.getLongRecord(BaseMidlet.RI_LTC);
		cache = app.getRecord(BaseMidlet.RI_IMS);
		updatedAt = app.getLongRecord(BaseMidlet.RI_LIS);
		
		if ((cache != null) && (updatedAt + interval >= System.currentTimeMillis())) {
			url = new String(app.getRecord(BaseMidlet.RI_LMR));
			BaseMidlet.submit(url, cache, updatedAt, true, true, 3);
		} else {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				DataOutputStream output = new DataOutputStream(baos);
				
				// The fields below follow this header in a fixed order, and the reader must take
				// them in that same order; writeUTF writes a two-byte length and then modified
				// UTF-8.
				output.writeByte(2);
				output.writeInt(131335);
				output.writeInt(22);
				
				output.writeUTF(new String(app.getRecord(BaseMidlet.RI_LOC)));
				output.writeLong(app.getLongRecord(BaseMidlet.RI_LET));
				output.writeUTF(app.getAppProperty("MIDlet-Version"));
				// url is used here only as a temporary, so null becomes an empty string, because
				// writeUTF throws NullPointerException on null.
				output.writeUTF((url = System.getProperty("microedition.platform")) != null ? url : "");
				output.writeUTF(app.getAppProperty("MIDlet-Vendor"));
				output.writeInt(Calendar.getInstance().getTimeZone().getRawOffset());
				output.writeBoolean(app.isEnabled());
				output.writeLong(app.getLongRecord(BaseMidlet.RI_NIT));
				output.writeUTF((url = app.getAppProperty("Galrotix-Provider")) != null ? url : "");
				output.writeBoolean(app.checkLicense());
				output.writeLong(1);
				
				BaseMidlet.submit("base.aspx", baos.toByteArray(), System.currentTimeMillis(), false, true, 3);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Each record starts with a tag byte; a tag with no case here reads nothing more, so its next
	 * byte is taken as a tag. Records 13, -109, -110, -111, -112, and -107 when it matches, return
	 * at once, so nothing built so far is shown and busy is left as it was.
	 */
	public final void buildUi(byte[] buffer)
	{
		int last, ui;
		DataInputStream input;
		
		Alert alert;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		input = new DataInputStream(bais);
		
		// Both screens are built, because which one holds content is known only after the whole
		// buffer is read.
		form = new Form(BaseMidlet.getLabel(0));
		list = new List(BaseMidlet.getLabel(0), List.IMPLICIT);
		alert = null;
		ui = 0;
		last = 0;
		
		// Images from record 9 keyed by their short id; a list entry can only use an image whose
		// record came earlier in the buffer.
		Hashtable images = new Hashtable();
		
		try {
			
			while (input.available() != 0) {
			
				switch (input.readByte()) {
				
					// A list entry: text, action table, then image id, where -1 or an unknown id
					// gives an entry with no image.
					case 0: {
						
						if (targets == null) {
							targets = new Hashtable();
						}
						
						String target;
						Hashtable handlers;
						short imageId;
						byte[] imageBody;
						
						target = input.readUTF();
						handlers = readAction(input);
						imageId = input.readShort();
						imageBody = null;
						
						if (imageId != -1) {
							imageBody = (byte[])images.get(new Short(imageId));
						}
						
						if (imageBody != null) {
							list.append(target, Image.createImage(imageBody, 0, imageBody.length));
						} else {
							list.append(target, null);
						}
						
						// Keyed by entry text, so two entries with the same text both call the
						// action table read last.
						targets.put(target, handlers);
						
						continue;
					}
							
					case 1: {
						
						String header, text;
						StringItem item;
						
						header = input.readUTF();
						text = input.readUTF();
						
						item = new StringItem(header, text);
						item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
						
						form.append(item);
						
						continue;
					}
						
					case 2: {
						
						int align;
						byte[] img;
						Image image;
						ImageItem item;
						
						// The int is passed as the ImageItem layout, with empty label and
						// alternate text.
						align = input.readInt();
						img = BaseMidlet.readBytes(input);
						image = Image.createImage(img, 0, img.length);
						item = new ImageItem("", image, align, "");
						
						form.append(item);
						
						continue;
					}
					
					case 3: {
						
						int length, constraints;
						TextField field;
						String key, label, value;
						
						// Marks the screen as having input, so commands read after this, other
						// than the first one, become OK commands.
						ui = 1;
						
						if (fields == null) {
							fields = new Hashtable();
						}
						
						key = input.readUTF();
						label = input.readUTF();
						length = input.readInt();
						// Keeps only the low 17 bits of the server's constraints, so any higher
						// modifier flags are dropped.
						constraints = input.readInt() & 0x1ffff;
						value = input.readUTF();
						
						// The whole record has been read already, so skipping keeps the stream
						// aligned; a zero max size would make the TextField constructor throw.
						if (length == 0) {
							continue;
						}
						
						field = new TextField(key, value, length, constraints);
						field.setLabel(label);
						
						fields.put(key, field);
						
						form.append(field);
						
						continue;
					}
					
					// The first command becomes BACK and later ones OK or SCREEN, with priority
					// equal to the running count; three commands and no fields give BACK 1, SCREEN
					// 2, SCREEN 3.
					case 4: {
						
						String name;
						Command command;
						Hashtable handlers;
						
						if (actions == null) {
							actions = new Hashtable();	
						}
						
						name = input.readUTF();
						handlers = readAction(input);
						
						if (last++ == 0) {
							command = new Command(name, Command.BACK, last);
						} else if (ui != 0) {
							command = new Command(name, Command.OK, last);
						} else {
							command = new Command(name, Command.SCREEN, last);
						}
						
						actions.put(name, handlers);
						
						// A command joins the list only if a list entry came before it; otherwise
						// it goes on the form, which is dropped when the list ends up with
						// entries.
						if (list.size() == 0) {
							form.addCommand(command);
						} else {
							list.addCommand(command);
						}
						
						continue;
					}
					
					case 5: {
						String header;
						
						header = input.readUTF();
						
						// Both titles are set because the screen that survives is not known yet.
						form.setTitle(header);
						list.setTitle(header);
						
						continue;
					}
					
					case 6: {
						
						String title;
						String text;
						byte type;
						
						title = input.readUTF();
						text = input.readUTF();
						type = input.readByte();
						
						// A later alert record replaces an earlier one; only the last is shown.
						alert = new Alert(title);
						alert.setString(text);
						
						alert.setTimeout(Alert.FOREVER);
						
						// Type 1 gives a warning, type 2 a confirmation, and any other byte an
						// info alert.
						switch (type) {
							case 1: alert.setType(AlertType.WARNING); break;
							case 2: alert.setType(AlertType.CONFIRMATION); break;
							default: alert.setType(AlertType.INFO); break;
						}
						
						continue;
					}
					
					case 7: {
						// This is the interval that sendStats uses to decide whether the cached
						// reply is still fresh.
						app.setLongRecord(BaseMidlet.RI_LTC, input.readLong());		
						continue;
					}
					
					case 8: {
						app.setRecord(19, BaseMidlet.readBytes(input));
						continue;
					}
					
					case 9: {
						
						short imageId;
						byte[] imageBody;
						
						// The flag is read only to keep the stream aligned.
						input.readBoolean();
						imageId = input.readShort();
						imageBody = BaseMidlet.readBytes(input);
						
						images.put(new Short(imageId), imageBody);
						
						continue;
					}
					
					case 10: {
						
						app.setRecord(BaseMidlet.RI_GID, input.readUTF().getBytes());
						continue;
					}
					
					case 12: {
						app.setRecord(2, BaseMidlet.readBytes(input));
						continue;
					}
					
					case 13: {
						
						String title, message, label;
						
						title = input.readUTF();
						message = input.readUTF();
						label = input.readUTF();
						
						// The prompt goes to a new loader and parsing stops, so the rest of the
						// buffer is ignored.
						new ScreenLoader(title, message, label);
						return;
					}
					
					case -107: {
						
						int code = input.readInt();
						
						// A code equal to the stored one stops parsing with nothing shown; a new
						// code is stored and parsing goes on. Record -112 resets the stored value
						// to -1.
						if (code == app.getLongRecord(22)) {
							return;
						} else {
							app.setLongRecord(22, code);
						}
						
						continue;
					}
					
					case -108: {
						
						String text = input.readUTF();
						// The time is read only to keep the stream aligned.
						long milliseconds = input.readLong();
						
						app.onMessage(text);
						
						continue;
					}
					
					case -109: {
						
						long delay;
						String label;
						Hashtable parameters;
						
						delay = input.readLong();
						label = null;
						parameters = null;
						
						// The action table and the text are each present only when the flag before
						// them is true.
						if (input.readBoolean()) {
							label = input.readUTF();
							parameters = readAction(input);
						}
						
						String text;
						
						text = null;
						
					    if (input.readBoolean()) {
					    	text = input.readUTF();
					    }
					    
					    app.setRecord(13, BaseMidlet.readBytes(input));
					    app.showAdPage(delay, label, parameters, text);
					    
					    return;
					}
					
					case -110: {
						
						byte kind;
						
						kind = 0;
						
						// Bytes 1 and 2 pass through as they are, and any other byte becomes 0.
						switch (input.readByte()) {
						    case 1:
						    	kind = 1;
						    	break;
						    case 2:
						    	kind = 2;
						    	break;
						}
						
						app.setRecord(13, BaseMidlet.readBytes(input));
						
						new ScreenLoader(kind);
						
						return;
					}
					
					case -111: {
						
						// These are written to this instance's fields and then copied into the
						// action-2 loader made below.
						requestId = input.readInt();
						level = input.readByte();
						token = input.readLong();
						
						if (input.readBoolean()) {
							app.pendingChunks = new byte[][] { BaseMidlet.readBytes(input) };
						} else {
							app.pendingChunks = new byte[][] { null };
						}
						
						app.setRecord(13, BaseMidlet.readBytes(input));
						
						new ScreenLoader(requestId, level, token);
						
						return;
					}
					
					case -112: {
						
						int length;
						String[] endpoints;
						long rate;
						
						// Reads, in order: endpoints, ids, optional pendingData, flagged
						// pendingChunks, flagged chunks, a rate, then record 13.
						endpoints = new String[length = input.readInt()];
						
						for (int i = 0; i < length; i++) {
							endpoints[i] = input.readUTF();
						}
						
						requestId = input.readInt();
						stage = input.readByte();
						level = input.readByte();
						token = input.readLong();
						nonce = input.readLong();
						
						if (input.readBoolean()) {
							app.pendingData = BaseMidlet.readBytes(input);
						} else {
							app.pendingData = null;
						}
						
						length = input.readInt();
						app.pendingChunks = new byte[length][];
						
						for (int i = 0; i < length; i++) {
							if (input.readBoolean()) {
								app.pendingChunks[i] = BaseMidlet.readBytes(input);
							} else {
								app.pendingChunks[i] = null;
							}
						}
						
						length = input.readInt();
						app.chunks = new byte[length][];
						
						for (int i = 0; i < length; i++) {
							if (input.readBoolean()) {
								app.chunks[i] = BaseMidlet.readBytes(input);
							} else {
								app.chunks[i] = null;			
							}
						}
						
						rate = input.readInt();
						// Adds the rate to the running total, so a stored 10 with a rate of 5
						// becomes 15.
						app.setLongRecord(BaseMidlet.RI_LAN, app.getLongRecord(BaseMidlet.RI_LAN) + rate);
						
						app.setRecord(13, BaseMidlet.readBytes(input));
						app.setLongRecord(BaseMidlet.RI_AIL, 1L);
						app.setLongRecord(22, -1);
						
						// Everything the finish call needs is now on the midlet, so the new loader
						// can run as soon as it is scheduled.
						new ScreenLoader(requestId, stage, level, endpoints, token, nonce, true);
						
						return;
					}
				}
			}
			
		} catch (Exception ex) {
			
			// Any read or image failure replaces the screen with an empty form that has only the
			// exit command, with an error alert on top.
			Alert error = new Alert(BaseMidlet.getLabel(5));
			error.setString(BaseMidlet.getLabel(6));
			error.setType(AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			
			form = new Form(BaseMidlet.getLabel(0));
			// The dispatcher has a back command only once createForm has run.
			if (backCommand == null) {
				backCommand = new Command(BaseMidlet.getLabel(3), Command.EXIT, 0);
			}
			form.addCommand(backCommand);
			form.setCommandListener(this);
			// Cleared so the exit command on the error form is accepted.
			busy = false;
			
			app.show(form);
			app.show(error);
			
			ex.printStackTrace();
			
			// What was read before the error is not shown over it.
			return;
			
		} finally {
			// Runs on every return inside the loop as well.
			BaseMidlet.closeQuietly(input);
		}
		
		busy = false;
		
		// A list with entries wins over the form; the form is used only when the list is empty;
		// when both are empty, only a pending alert is shown.
		if (list.size() == 0) {
			list = null;
			
			if (form.size() == 0) {
				form = null;
				
				if (alert != null) {
					// With no next screen given, the display goes back to the previous screen when
					// the alert is dismissed.
					Display.getDisplay(app).setCurrent(alert);
				}
			} else {
				form.setCommandListener(this);
				
				// Display shows the alert at once but queues a plain show, which would then cover
				// the alert, so the form comes only after the alert or in its place.
				if (alert != null) {
					Display.getDisplay(app).setCurrent(alert, form);
				} else {
					app.show(form);
				}
			}
		} else {
			form = null;
			
			list.setCommandListener(this);
			
			// When an alert is pending, the list is shown after it through setCurrent below.
			if (alert == null) {
				app.show(list);
			}
			
			if (list != null) {
				// Every entry gets the medium plain system font.
				for (int i = 0; i < list.size(); i++) {
					list.setFont(i, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				}
			}
			
			if (alert != null) {
				Display.getDisplay(app).setCurrent(alert, list);
			}
		}
	}
	
	// Keys: 0 url, 1 post body, 2 send key, 3 action type, 4 send text fields
	private static Hashtable readAction(DataInputStream input)
		throws IOException
	{
		Hashtable table;
		String url;
		byte[] post;
		boolean mark, payload;
		int type;
		
		table = new Hashtable();
		
		// Records 0, 4 and -109 all read an action table in this same order.
		url = input.readUTF();
		table.put(new Integer(0), url);
		
		post = BaseMidlet.readBytes(input);
		table.put(new Integer(1), post);
		
		payload = input.readBoolean();
		table.put(new Integer(2), new Boolean(payload));
		
		type = input.readByte();
		table.put(new Integer(3), new Integer(type));
		
		mark = input.readBoolean();
		table.put(new Integer(4), new Boolean(mark));
		
		return table;
	}
	
	/**
	 * The back command shuts down and exits; any other command or list selection hands its action
	 * table to dispatch.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (busy) return;
		
		busy = true;
		
		if (command.equals(backCommand)) {
			BaseMidlet.shutdown();
			new ScreenLoader(5);
			return;
		}
		
		Hashtable handlers;
		handlers = null;
		
		if (command == List.SELECT_COMMAND) {
			// Found by the selected entry's text, so entries with the same text share one table.
			handlers = (Hashtable)targets.get(list.getString(list.getSelectedIndex()));
		} else {
			// Found by label, so commands with the same label share one table.
			handlers = (Hashtable)actions.get(command.getLabel());
		}
		
		dispatch(handlers);
	}
	
	/**
	 * Type 0 exits like the back command, type 1 posts the action, and any other type sends
	 * nothing.
	 */
	public final void dispatch(Hashtable handlers)
	{
		int type;
		ByteArrayOutputStream baos;
		DataOutputStream output;
		
		type = ((Integer)handlers.get(new Integer(3))).intValue();
		
		switch (type) {
		
			case 0: {
				BaseMidlet.shutdown();
				new ScreenLoader(5);
				break;
			}
			
			case 1: {
				
				byte[] post;
				String url;
				Enumeration keys;
				boolean meta, ds;
				Boolean payload;
				
				meta = false;
				ds = false;
				url = (String)handlers.get(new Integer(0));
				post = (byte[])handlers.get(new Integer(1));
				payload = (Boolean)handlers.get(new Integer(2));
				
				Boolean mark;
				
				if ((mark = (Boolean)handlers.get(new Integer(4))) != null) {
					meta = mark.booleanValue();
				}
				if (payload != null) {
					ds = payload.booleanValue();
				}
				
				baos = null;
				output = null;
				
				try {
					
					baos = new ByteArrayOutputStream();
					output = new DataOutputStream(baos);
					
					// The body is the byte 3 and record 2, an optional tag 4 with the key, tag 0
					// with the action's post bytes, and then a tag 1 entry for each field.
					output.writeByte(3);
					BaseMidlet.writeBytes(output, app.getRecord(2));
					
					// The key goes only when the action's key flag is set and the midlet has a
					// key.
					if (ds && (app.getKey() != null)) {
						output.writeByte(4);
						try {
							BaseMidlet.writeBytes(output, app.getKey());
						} catch (Exception ex) {}
					}
					
					output.writeByte(0);
					BaseMidlet.writeBytes(output, post);
					
					if (meta) {
						// Pairs come from each TextField read by record 3, in Hashtable
						// enumeration order, which can differ from their order on the form.
						keys = fields.keys();
						while (keys.hasMoreElements()) {
							String key, value;
							key = (String)keys.nextElement();
							value = ((TextField)fields.get(key)).getString();
							
							output.writeByte(1);
							output.writeUTF(key);
							output.writeUTF(value);
						}
					}
					
				} catch (Exception ex) {
					
				}
				
				BaseMidlet.submit(url, baos.toByteArray(), System.currentTimeMillis(), false, true, 3);
				
				break;
			}
		}
	}
	
	public final void showErrorCode(int code)
	{
		// The code is added as text to label 2, so code 42 gives label 2 followed by "42".
		app.onPrompt(BaseMidlet.getLabel(1), BaseMidlet.getLabel(2) + code, BaseMidlet.getLabel(3));
	}
	
	/**
	 * Pending state is cleared before anything else, even when no result is sent. When winner is
	 * false, onCompleted runs and nothing is submitted.
	 */
	private void sendResult(long[] ids, byte[] data, byte[] marker, byte[] moves, int won, boolean winner)
	{
		app.pendingData = null;
		app.pendingChunks = null;
		app.chunks = null;
		
		if (!winner) {
			app.onCompleted();
			return;
		}
		
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeByte(3);
			
			BaseMidlet.writeBytes(output, app.getRecord(2));
			// Then come the flagged marker, the flagged data, the ids, the moves as one byte each,
			// the won byte and record 13, in that order.
			output.writeByte(-111);
			
			
			if (marker != null) {
				output.writeBoolean(true);
				BaseMidlet.writeBytes(output, marker);
			} else {
				output.writeBoolean(false);
			}
			
			if (data != null) {
				output.writeBoolean(true);
				BaseMidlet.writeBytes(output, data);
			} else {
				output.writeBoolean(false);
			}
			
			output.writeInt(ids.length);
			
			for (int i=0; i < ids.length; i++) {
				output.writeLong(ids[i]);
			}
			
			output.writeInt(moves.length);
			
			for (int i=0; i < moves.length; i++) {
				output.writeByte(moves[i]);
			}
			
			// writeByte keeps only the low 8 bits, so 257 is sent as 1.
			output.writeByte(won);
			
			BaseMidlet.writeBytes(output, app.getRecord(13));
			
			output.close();
			
		} catch (Exception ex) {
			
		}
		
		BaseMidlet.submit("turn.aspx", baos.toByteArray(), System.currentTimeMillis(), true, true, 3);
	}
	
	/**
	 * Sends the move with tag -110: flagged data, ids, an int reason and a byte option, then
	 * record 13.
	 */
	private void sendMove(long[] ids, byte[] data, int reason, int option)
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeByte(3);
			
			BaseMidlet.writeBytes(output, app.getRecord(2));
			output.writeByte(-110);
			
			if (data != null) {
				output.writeBoolean(true);
				BaseMidlet.writeBytes(output, data);
			} else {
				output.writeBoolean(false);
			}
			
			output.writeInt(ids.length);
			
			for (int i=0; i < ids.length; i++) {
				output.writeLong(ids[i]);
			}
			
			// option is written as a byte, so only its low 8 bits go out.
			output.writeInt(reason);
			output.writeByte(option);
			
			BaseMidlet.writeBytes(output, app.getRecord(13));
			
			output.close();
			
		} catch (Exception ex) {
			
		}
		
		BaseMidlet.submit("turn.aspx", baos.toByteArray(), System.currentTimeMillis(), false, false, 10);
	}
	
	/**
	 * Sends only the tag -112 between record 2 and record 13; a failure while building the body
	 * means nothing is submitted.
	 */
	private void sendSync()
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeByte(3);
			BaseMidlet.writeBytes(output, app.getRecord(2));
			output.writeByte(-112);
			BaseMidlet.writeBytes(output, app.getRecord(13));
			output.close();
			
			BaseMidlet.submit("turn.aspx", baos.toByteArray(), System.currentTimeMillis(), false, false, 10);
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Same as sendSync but with tag -109.
	 */
	private void sendRequest()
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeByte(3);
			BaseMidlet.writeBytes(output, app.getRecord(2));
			output.writeByte(-109);
			BaseMidlet.writeBytes(output, app.getRecord(13));
			output.close();
			
			BaseMidlet.submit("turn.aspx", baos.toByteArray(), System.currentTimeMillis(), false, false, 10);
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Sends the given name as a UTF string after tag -108.
	 */
	private void sendText(String name)
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeByte(3);
			BaseMidlet.writeBytes(output, app.getRecord(2));
			output.writeByte(-108);
			output.writeUTF(name);
			
			BaseMidlet.writeBytes(output, app.getRecord(13));
			output.close();
			
			BaseMidlet.submit("turn.aspx", baos.toByteArray(), System.currentTimeMillis(), false, false, 10);
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * The body text is appended as a string item, and busy is cleared so the first command on the
	 * new form is accepted.
	 */
	public final Form createForm(String name, String body, String label)
	{
		Form form;
		
		form = new Form(name);
		form.append(body);
		
		// The back command created here is the one commandAction checks for, and the error screen
		// in buildUi reuses it, or makes one like it before the first form.
		backCommand = new Command(label, Command.EXIT, 0);
		form.setCommandListener(this);
		form.addCommand(backCommand);
		busy = false;
		
		return form;	
	}
	
	/**
	 * Synchronized on this loader, so only calls on the same instance are serialized.
	 */
	public final synchronized void run()
	{
		switch (action) {
		
			case 1: {
				// Shutdown runs before finish gets the stored pending state.
				BaseMidlet.shutdown();
				app.finish(requestId, stage, level, token, nonce, app.pendingData, app.pendingChunks, app.chunks, strings, force);
				break;
			}
			
			case 2: {
				app.handleData(app.pendingChunks[0], requestId, level, token);
				break;
			}
			
			case 3: {
				// Needs pendingChunks and chunks to each have at least one entry.
				sendResult(ids, app.pendingChunks[0], app.chunks[0], data, count, force);
				break;
			}
			
			case 4: {
				// The event is raised before the move is sent, and action 7 does the same before
				// its sync.
				app.onEvent(3);
				sendMove(ids, app.pendingChunks[0], start, end);
				break;
			}
					
			case 5: {
				// Reached through the back command or a type-0 action, both of which call shutdown
				// first.
				app.exit();
				break;
			}
			
			case 6: {
				app.onEvent(code);
				break;
			}
					
			case 7: {
				app.onEvent(3);
				sendSync();
				break;
			}
			
			case 8: {
				sendRequest();
				break;	
			}
			
			case 9: {
				sendText(name);
				break;
			}
			
			case 10: {
				// Shows the prompt that reply record 13 read.
				app.onPrompt(title, message, label);
				break;
			}
		}
	}
}
