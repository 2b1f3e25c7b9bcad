/*
 * Lets the user write a new note, optionally prefilled from a "content" extra, and posts it with
 * the current shop id to "create_note/create_note". The server's reply is parsed into a NoteItem,
 * and its id decides the outcome. A positive id returns the note to the caller with RESULT_OK and
 * closes; other outcomes show a toast and keep the screen open. The input and save button stay
 * disabled while the request is pending and are restored in the callback.
 */
package com.taltevik.stockmanager.activity.note;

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

public class CreateNoteActivity extends BasicActivity {
    private EditText noteEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);
        noteEdit = (EditText) findViewById(R.id.createNoteEdit);
        saveButton = (Button) findViewById(R.id.createNoteSaveButton);

        // Prefill is optional; without the extra the field starts empty.
        if (getIntent().hasExtra("content")) {
            noteEdit.setText(getIntent().getStringExtra("content"));
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // TextUtils.isEmpty is true only for null or zero length, so a note of spaces alone passes
        // this check.
        if (TextUtils.isEmpty(noteEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.create_note_content_can_not_be_empty), Toast.LENGTH_LONG).show();
        } else {
            // Disabling the input and the button stops a second submission and stops edits while
            // the request is in flight.
            noteEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText(getString(R.string.saving));
            new ServiceAdapter("create_note/create_note", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject noteJson = data.getJSONObject("return_data");
                            NoteItem noteItem = new NoteItem(noteJson);
                            // The id comes back as a string. "12" parses to 12 and counts as
                            // success, "-2" shows the limit-reached message, and "0" or "-1" give
                            // the generic failure. A non-numeric id makes Integer.valueOf throw,
                            // which the catch below turns into the failure toast.
                            if ( Integer.valueOf(noteItem.getNoteId()) > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("noteItem", noteItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (noteItem.getNoteId().equals("-2")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.create_note_reach_limit), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                    }
                    // Controls are restored after every outcome, so the user can retry after a
                    // failure.
                    noteEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText(getString(R.string.save));
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("note", noteEdit.getText().toString()));
        }
    }
}
