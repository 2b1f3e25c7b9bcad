/*
 * Edits or deletes an existing note passed in as the "noteItem" extra. Save posts the shop id,
 * note id and new text to "edit_note/update_note". Delete asks for confirmation first, then posts
 * the shop id and note id to "edit_note/delete_note". Each counts as successful only when both the
 * status and "return_data" are "SUCCESS". On success the note is returned with RESULT_OK and an
 * "action" of "update" or "delete", so the caller knows which to apply. All three controls are
 * disabled while either request runs and re-enabled in its callback.
 */
package com.taltevik.stockmanager.activity.note;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.NoteItem;

import org.json.JSONObject;

public class EditNoteActivity extends BasicActivity {
    /**
     * Note being edited; its content changes locally only after the server confirms an update.
     */
    private NoteItem noteItem;
    private EditText noteEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        // Requires extras holding "noteItem"; without them getExtras() returns null and this
        // throws.
        noteItem = (NoteItem)getIntent().getExtras().getSerializable("noteItem");
        noteEdit = (EditText)findViewById(R.id.editNoteEdit);
        saveButton = (Button)findViewById(R.id.editNoteSaveButton);
        deleteButton = (Button)findViewById(R.id.editNoteDeleteButton);
        noteEdit.setText(noteItem.getContent());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Same rule as when creating a note: null or zero-length text is refused, but
        // whitespace-only text is sent.
        if (TextUtils.isEmpty(noteEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.create_note_content_can_not_be_empty), Toast.LENGTH_LONG).show();
        } else {
            noteEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText(getString(R.string.saving));
            // Delete is disabled during a save too, so the two requests cannot overlap on the same
            // note.
            deleteButton.setEnabled(false);
            new ServiceAdapter("edit_note/update_note", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            // If "return_data" is missing, getString throws a JSONException, and
                            // the catch reports a failed save.
                            if (data.getString("return_data").equals("SUCCESS")) {
                                // The field is disabled while the request runs, so the text read
                                // here is the text that was sent.
                                noteItem.setContent(noteEdit.getText().toString());
                                Bundle bundle = new Bundle();
                                // The "action" value tells the caller whether to replace the note
                                // or remove it; delete sends "delete" with the same key.
                                bundle.putString("action", "update");
                                bundle.putSerializable("noteItem", noteItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                    }
                    // Re-enabled after every outcome so the user can retry; on success finish()
                    // has already been called.
                    noteEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText(getString(R.string.save));
                    deleteButton.setEnabled(true);
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("note_id", noteItem.getNoteId()),
                    new Pair("note", noteEdit.getText().toString()));
        }
    }

    public void deleteButtonPress(View v) {
        // The delete request starts only from the positive button; the negative button has a null
        // listener, so it just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.edit_note_are_you_sure_you_want_to_delete))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Every control is locked before the request, matching the save path.
                        noteEdit.setEnabled(false);
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText(getString(R.string.deleting));
                        new ServiceAdapter("edit_note/delete_note", true, new ServiceAdapter.Listener() {
                            public void onComplete(String status, JSONObject data) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        // Success needs both the transport status and
                                        // "return_data" to read "SUCCESS"; any other value, or a
                                        // JSON error, shows the delete-failure toast.
                                        if (data.getString("return_data").equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            // The note is returned unchanged so the caller can
                                            // find which entry to remove.
                                            bundle.putSerializable("noteItem", noteItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
                                }
                                // Restores the controls and the delete label after every outcome,
                                // as the save path does.
                                noteEdit.setEnabled(true);
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText(getString(R.string.delete));
                            }
                        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair("note_id", noteItem.getNoteId()));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
