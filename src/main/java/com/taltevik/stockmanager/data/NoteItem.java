/*
 * Holds a note parsed from JSON, with its id, content and date as strings. A missing key logs the
 * object and leaves that field, and those after it, null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class NoteItem implements Serializable
{
	private String noteId;
	private String content;
	private String noteDate;

	public NoteItem(JSONObject jsonObject)
	{
		try
		{
			// Order matters: note_id is read first, so without it content and noteDate stay null
			// too.
			setNoteId(jsonObject.getString("note_id"));
			setContent(jsonObject.getString("content"));
			setNoteDate(jsonObject.getString("note_date"));
		}
		catch(Exception e)
		{
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getContent()
	{
		return content;
	}

	public String getNoteDate()
	{
		return noteDate;
	}

	public String getNoteId()
	{
		return noteId;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setNoteDate(String noteDate)
	{
		this.noteDate = noteDate;
	}

	public void setNoteId(String noteId)
	{
		this.noteId = noteId;
	}
}
