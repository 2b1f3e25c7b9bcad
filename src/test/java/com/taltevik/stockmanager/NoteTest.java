/*
 * Tests the notes screens against the test service's notes records: newest-first paging, create,
 * edit and delete, and the messages shown when a save or delete is refused. Each change is checked
 * twice: in the service's data through content, and in NoteActivity's list after the child screen
 * returns its result. notes() sets the notes and list fields, so it must run before edit().
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.taltevik.stockmanager.activity.note.CreateNoteActivity;
import com.taltevik.stockmanager.activity.note.EditNoteActivity;
import com.taltevik.stockmanager.activity.note.NoteActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NoteTest extends ShopFlowTest {
    private NoteActivity notes;
    private ListView list;

    private void notes() {
        notes = open(home(), R.string.activity_home_notes, NoteActivity.class);
        list = rows(notes, R.id.noteListView, 20);
    }

    private String content(String noteId) throws Exception {
        // Returns null when the service holds no note with that id, which is how refused creation
        // and deletion are checked.
        JSONObject note = record("notes", "note_id", noteId, false);
        return note == null ? null : note.getString("content");
    }

    private EditNoteActivity edit(int row) {
        clickRow(list, row);
        return next(notes, EditNoteActivity.class);
    }

    private static void delete(EditNoteActivity edit) {
        click(edit, R.id.editNoteDeleteButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Notes newest first, 20 a page (a failed page comes on the next scroll); create (empty refused), edit and delete reach the service and the list. */
    @Test
    public void notesAreListedCreatedEditedAndDeleted() throws Exception {
        notes();
        assertEquals("Reorder espresso beans (#22)", rowText(list, 0, R.id.noteCellContentText));
        assertEquals("2024-04-22 10:00:00", rowText(list, 0, R.id.noteCellTimeText));
        // Notes run from #22 at row 0 down to #1 at row 21, so the list ends at 22 data rows once
        // the failed page has been retried.
        scrollFailing(list);
        scrollTo(list, 22);
        assertEquals("Check fridge temperature (#1)", rowText(list, 21, R.id.noteCellContentText));

        CreateNoteActivity create = open(notes, R.string.activity_note_add, CreateNoteActivity.class);
        click(create, R.id.createNoteSaveButton);
        assertToast(create, R.string.create_note_content_can_not_be_empty);
        // 9102 is the id the service gives the next note; null here shows that the empty save sent
        // nothing.
        assertNull(content("9102"));
        type(create, R.id.createNoteEdit, "Buy milk");
        click(create, R.id.createNoteSaveButton);
        returnResult(notes, create);
        assertEquals("Buy milk", content("9102"));
        // The new note appears at row 0, newest first.
        assertEquals("Buy milk", rowText(list, 0, R.id.noteCellContentText));

        EditNoteActivity edit = edit(0);
        assertEquals("Buy milk", text(edit, R.id.editNoteEdit));
        type(edit, R.id.editNoteEdit, "Buy oat milk");
        click(edit, R.id.editNoteSaveButton);
        returnResult(notes, edit);
        assertEquals("Buy oat milk", content("9102"));
        assertEquals("Buy oat milk", rowText(list, 0, R.id.noteCellContentText));

        // With the new note at row 0, row 1 is note 9022 ("#22"). After deleting it, 22 + 1 − 1 =
        // 22 data rows remain, and "#21" moves up to row 1.
        EditNoteActivity deleted = edit(1);
        delete(deleted);
        returnResult(notes, deleted);
        assertNull(content("9022"));
        assertEquals(22, dataRows(list));
        assertEquals("Check fridge temperature (#21)", rowText(list, 1, R.id.noteCellContentText));
    }

    /** Refused saves keep the screen open with their message: a blank note, an emptied edit, a note gone from the service. */
    @Test
    public void refusedSavesShowTheirMessages() throws Exception {
        notes();
        CreateNoteActivity create = open(notes, R.string.activity_note_add, CreateNoteActivity.class);
        // Whitespace-only content gets failed_to_save rather than the empty-content message, and
        // nothing reaches the service data.
        type(create, R.id.createNoteEdit, "   ");
        click(create, R.id.createNoteSaveButton);
        assertToast(create, R.string.failed_to_save);
        assertFalse(create.isFinishing());
        assertNull(content("9102"));

        // Row 0 is note 9022 here, since nothing was created.
        EditNoteActivity edit = edit(0);
        type(edit, R.id.editNoteEdit, "");
        click(edit, R.id.editNoteSaveButton);
        assertToast(edit, R.string.create_note_content_can_not_be_empty);
        // With note 9022 removed from the service, both the later save and the delete fail, and
        // the screen stays open.
        record("notes", "note_id", "9022", true);
        type(edit, R.id.editNoteEdit, "Too late");
        click(edit, R.id.editNoteSaveButton);
        assertToast(edit, R.string.failed_to_save);
        delete(edit);
        assertToast(edit, R.string.failed_to_delete);
        assertFalse(edit.isFinishing());
    }
}
