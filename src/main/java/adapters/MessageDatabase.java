/*
 * Stores chat messages and known users in a local SQLite database with a Messages table and a
 * Users table. open() must run before any other method, because it creates the version 11 helper
 * and keeps the writable database in the field that every query and update uses. Boolean-like
 * fields are text holding "true" or "false". The chat list joins each chat's messages to the user
 * stored under the same id. Inserts into one special chat id first delete the newest stored
 * message when it was received with the same text.
 */
package adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class MessageDatabase
{
	private DatabaseHelper dbHelper;
	/**
	 * Null until open() runs; every method below goes through it.
	 */
	private SQLiteDatabase db;
	private Context context;

	public class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// origText, transText and Language are NOT NULL, so an insert with null in any of them
			// fails and SQLiteDatabase.insert returns -1.
			db.execSQL("create table Messages (_id integer primary key autoincrement,"
					+ "chatScreenId text ,isImage text,isVideo text,isImageLoaded text,ImageId text,VideoId text, ImageSecret text,"
					+ "chatScreenName text,isRead text,isSent text,MessageId text,isReadByFriend text,origText text not null,transText text not null,chatImageAvatar text,"
					+ "Language text not null,type text,serverWhen DATETIME,localWhen DATETIME DEFAULT (datetime('now','localtime')));");
			db.execSQL("create table Users (_id integer primary key autoincrement,"
					+ "UserId text ,UserName text,isOnLine text,imgFlag text,imgAvatar text );");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Runs for any version increase. Existing rows get isSent 'true'; a database that
			// already has the column (onCreate makes it) keeps it as it is.
			Cursor columns = db.rawQuery("select * from Messages limit 0", null);
			// A query with limit 0 returns no rows but still reports the table's columns, so
			// getColumnIndex gives -1 when isSent is absent.
			boolean hasSent = columns.getColumnIndex("isSent") >= 0;
			columns.close();
			if (newVersion > oldVersion && !hasSent)
			{
				db.execSQL("ALTER TABLE Messages ADD COLUMN isSent text DEFAULT 'true' ");
			}
		}
	}

	public MessageDatabase(Context ctx)
	{
		this.context = ctx;

	}

	/**
	 * Deletes every message; any exception, such as one from calling this before open(), is
	 * swallowed.
	 */
	public void clearMessages()
	{
		try
		{
			db.delete("Messages", null, null);
		} catch (Exception e)
		{
		}
	}

	public void clearUsers()
	{
		// A null where clause deletes every row in Users.
		db.delete("Users", null, null);
	}

	public void deleteMessagesForChat(String chatScreenId)
	{
		String where = "chatScreenId=?";
		db.delete("Messages", where, new String[] { String.valueOf(chatScreenId) });
	}

	/**
	 * Returns one row per chatScreenId, with the chat holding the newest message first. Columns
	 * that are not aggregated come from a row SQLite picks within each group. The user fields are
	 * null when no Users row matches the chat id.
	 */
	public Cursor queryChatList()
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String queryColumns[] =
		{ "transText", "origText", "chatScreenId", "chatScreenName", "localWhen", "isRead", "imgFlag", "imgAvatar",
				"isOnline", "isReadByFriend", "type" };

		qb.setTables("Messages LEFT OUTER JOIN Users ON Messages.chatScreenId =Users.UserId ");

		return qb.query(db, queryColumns, null, null, "chatScreenId", null, "MAX(localWhen) DESC");
	}

	public Cursor queryMessages(String chatScreenId)
	{
		String queryColumns[] =
		{ "origText", "transText", "type", "localWhen", "isImage", "isImageLoaded", "ImageSecret", "ImageId",
				"chatImageAvatar", "isReadByFriend", "isRead", "isSent", "MessageId" ,"isVideo" ,"VideoId" };
		// Newest first by localWhen, with ROWID breaking ties between equal timestamps so the
		// later insert comes first. At most 100 rows are returned.
		String sortOrder = "localWhen DESC,ROWID DESC", selection = "chatScreenId=?";
		String[] selectionArgs =
		{ chatScreenId };
		String Limit = "100";

		return db.query("Messages", queryColumns, selection, selectionArgs, null, null, sortOrder, Limit);
	}

	/**
	 * Runs the same limited query as queryMessages, so the count never exceeds 100 even when the
	 * chat holds more messages.
	 */
	public int countMessages(String chatScreenId)
	{
		Cursor c = null;

		String queryColumns[] =
		{ "origText" };
		String sortOrder = "localWhen DESC,ROWID DESC", selection = "chatScreenId=?";
		String[] selectionArgs =
		{ chatScreenId };
		String Limit = "100";

		c = db.query("Messages", queryColumns, selection, selectionArgs, null, null, sortOrder, Limit);
		return c.getCount();
	}

	public Cursor queryUser(String userId)
	{
		String[] queryColumns =
		{ "UserId", "UserName", "imgFlag", "imgAvatar", "isOnline" };
		String selection = "UserId=?";
		String[] queryFilter =
		{ userId };
		return db.query("Users", queryColumns, selection, queryFilter, null, null, null);
	}

	/**
	 * Inserts without checking for an existing UserId; isNewUser can be called first to check.
	 */
	public long insertUser(String userId, String username, String imgFlag, String imgAvatar, String isOnline)
	{

		ContentValues initialValues = new ContentValues();
		initialValues.put("UserId", userId);
		initialValues.put("UserName", username);
		initialValues.put("isOnLine", isOnline);
		initialValues.put("imgFlag", imgFlag);
		initialValues.put("imgAvatar", imgAvatar);

		return db.insert("Users", null, initialValues);

	}

	public long insertMessage(String chatScreenId, String chatScreenName, String origText, String transText,
			String language, String type, String serverWhen, String isRead, String isImage, String isImageLoaded,
			String ImageSecret, String ImageId, String avatar, String messageId, String isReadByFriend,
			String localWhenDefault ,String isVideo ,String VideoId, String isSent)
	{

		// A repeated received message in the CalnozaAI chat replaces the previous identical one
		if(chatScreenId.equalsIgnoreCase("CalnozaAI")){
			// Only the newest message by localWhen in this chat is examined.
			Cursor cursor=db.rawQuery("select type,origText,chatScreenId,MessageId from Messages where chatScreenId = '"+chatScreenId+"' order by localWhen desc limit 1", null);
			if(cursor.getCount()==1){
				cursor.moveToFirst();
				int origTextColumn =  cursor.getColumnIndex("origText");
				int typeColumn =  cursor.getColumnIndex("type");
				int chatScreenIdColumn =  cursor.getColumnIndex("chatScreenId");
				int messageIdColumn = cursor.getColumnIndex("MessageId");
				// Matches ignore case, and the stored message must be "received", whatever the
				// type of the new one.
				if(cursor.getString(origTextColumn).equalsIgnoreCase(origText) 
						&& cursor.getString(typeColumn).equalsIgnoreCase("received")
						&& cursor.getString(chatScreenIdColumn).equalsIgnoreCase("CalnozaAI"))
				{
					String where = "MessageId=?";
					// The delete is by MessageId, so every row sharing that id is removed, in any
					// chat.
					db.delete("Messages", where, new String[] { String.valueOf(cursor.getString(messageIdColumn)) });
				}
			}
			cursor.close();
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("chatScreenId", chatScreenId);
		initialValues.put("chatScreenName", chatScreenName);
		initialValues.put("origText", origText);
		initialValues.put("transText", transText);

		initialValues.put("Language", language);
		initialValues.put("type", type);
		initialValues.put("serverWhen", serverWhen);
		initialValues.put("isRead", isRead);
		initialValues.put("isSent", isSent);
		initialValues.put("isImage", isImage);
		initialValues.put("isImageLoaded", isImageLoaded);
		initialValues.put("ImageSecret", ImageSecret);
		initialValues.put("ImageId", ImageId);
		initialValues.put("chatImageAvatar", avatar);
		initialValues.put("MessageId", messageId);
		initialValues.put("isReadByFriend", isReadByFriend);
		initialValues.put("isVideo", isVideo);
		initialValues.put("VideoId", VideoId);
		// The given value is always put, so null stores NULL rather than the column's local-time
		// default.
		initialValues.put("localWhen", localWhenDefault);

		return db.insert("Messages", null, initialValues);
	}

	public Boolean messageExists(String messageId)
	{
		Cursor cur = db.rawQuery("select count(*) from Messages where MessageId=?",
				new String[] { String.valueOf(messageId) });
		cur.moveToFirst();
		int i = cur.getInt(0);
		cur.close();
		return (i > 0);
	}
	
	public Integer countUnread()
	{
		// Counts only the exact lowercase "false"; NULL or other spellings of isRead are not
		// counted.
		Cursor cur = db.rawQuery("select count(*) from Messages where isRead='false'", null);
		cur.moveToFirst();
		int i = cur.getInt(0);
		cur.close();
		return (i);
	}

	// Returns true when no user with this id is stored yet
	public Boolean isNewUser(String userId)
	{
		Cursor cur = db.rawQuery("select count(*) from Users where UserId=?",
				new String[] { String.valueOf(userId) });
		cur.moveToFirst();
		int i = cur.getInt(0);
		cur.close();
		return (i <= 0);
	}

	public MessageDatabase open()
	{
		// Opening a database file stored under a lower version runs onUpgrade before the database
		// is returned.
		dbHelper = new DatabaseHelper(context, "CALNOZA_DB", null, 11);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void markMessageReadByFriend(String messageId)
	{
		String chatFilter = "MessageId" + "=?";

		ContentValues args = new ContentValues();
		args.put("isReadByFriend", "true");

		db.update("Messages", args, chatFilter, new String[] { String.valueOf(messageId) });
	}

	/**
	 * Resets the read-by-friend flag on every message in the chat.
	 */
	public void markChatNotReadByFriend(String chatScreenId)
	{
		String chatFilter = "chatScreenId" + "=?";

		ContentValues args = new ContentValues();
		args.put("isReadByFriend", "false");

		db.update("Messages", args, chatFilter, new String[] { String.valueOf(chatScreenId) });
	}

	public void markChatRead(String chatScreenId)
	{
		String chatFilter = "chatScreenId" + "=?";

		ContentValues args = new ContentValues();
		args.put("isRead", "true");

		db.update("Messages", args, chatFilter, new String[] { String.valueOf(chatScreenId) });
	}
	/**
	 * Applies the sent status to every message in the chat, unlike setMessageSentStatus, which
	 * also needs the MessageId to match.
	 */
	public void setChatSentStatus(String chatScreenId,String isSent){
		String chatFilter = "chatScreenId" + "=?";

		ContentValues args = new ContentValues();
		args.put("isSent", isSent);
		db.update("Messages", args, chatFilter, new String[] { String.valueOf(chatScreenId) });
	}
	public void setMessageSentStatus(String chatScreenId,String messageId,String isSent){
		String chatFilter = "chatScreenId" + "=? and " + "MessageId" + "=?";

		ContentValues args = new ContentValues();
		args.put("isSent", isSent);

		db.update("Messages", args, chatFilter,
				new String[] { String.valueOf(chatScreenId), String.valueOf(messageId) });
	}
	/**
	 * imgHash is stored in the imgFlag column. Rows are matched by UserId, and nothing changes
	 * when no row matches.
	 */
	public void updateUser(String userId,String imgHash,String image,String isOnline){
		String userFilter= "UserId" + "=?";

		ContentValues args = new ContentValues();
		args.put("imgFlag", imgHash);
		args.put("imgAvatar", image);
		args.put("isOnline", isOnline);
		
		
		db.update("Users", args, userFilter, new String[] { String.valueOf(userId) });
	}
}
