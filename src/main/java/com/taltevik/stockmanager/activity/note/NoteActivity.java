/*
 * Shows the shop's notes as a paged list, fetching them in pages of NOTES_PER_PAGE from the
 * "note/get_notes" service and appending each page to noteList, which the adapter reads directly.
 * loadNotes runs once from onCreate and again from a scroll listener when the user reaches the
 * end. loadingMore keeps only one request in flight, while hasMore and a footer row signal that
 * more pages remain. Tapping a row opens the edit screen and the add button opens the create
 * screen. onActivityResult merges the returned note into noteList and itemCount so the list
 * updates without a reload.
 */
package com.taltevik.stockmanager.activity.note;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.NoteItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteActivity extends BasicActivity {
    /**
     * Page size sent as "count"; it also decides whether a short page means the end of the data.
     */
    private static final int NOTES_PER_PAGE = 20;

    private ListView noteListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    private NoteListAdapter noteListAdapter;

    /**
     * The adapter holds this same list object, so changes here show up after notifyDataSetChanged.
     */
    private ArrayList<NoteItem> noteList = new ArrayList<>();

    /**
     * Number of pages fetched successfully; only the scroll check reads it, not the request
     * offset.
     */
    private int pageNo = 0;
    /**
     * Total note count as reported by the server, adjusted locally when notes are created or
     * deleted.
     */
    private int itemCount = 0;
    /**
     * True while a request is outstanding; it turns further loadNotes calls into no-ops until
     * onComplete resets it.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    /**
     * Request codes that onActivityResult uses to tell a create result from an edit result.
     */
    private static final int ACTIVITY_CREATE_NOTE = 338;
    private static final int ACTIVITY_EDIT_NOTE = 727;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // ----------------------------------------------------------------------------------------
        // Initialize
        // ----------------------------------------------------------------------------------------
        noteListView = findViewById(R.id.noteListView);
        // Inflated without a parent because the ListView attaches it itself through addFooterView.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.noteContentContainer), getLayoutInflater());

        // ----------------------------------------------------------------------------------------
        // Set up list view
        // ----------------------------------------------------------------------------------------
        noteListAdapter = new NoteListAdapter(noteList);
        noteListView.setAdapter(noteListAdapter);
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading footer sits after the last note, so a position equal to
                // noteList.size() is the footer and is ignored.
                if (position < noteList.size()) {
                    NoteItem noteItem = (NoteItem) parent.getItemAtPosition(position);
                    Intent intent = new Intent(NoteActivity.this, EditNoteActivity.class);
                    Bundle bundle = new Bundle();
                    // EditNoteActivity receives the note under the "noteItem" key, and the same
                    // key carries the changed note back in onActivityResult.
                    bundle.putSerializable("noteItem", noteItem);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_EDIT_NOTE);
                }
            }
        });

        // ----------------------------------------------------------------------------------------
        // Load note list
        // ----------------------------------------------------------------------------------------
        loadNotes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_CREATE_NOTE:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    NoteItem noteItem = (NoteItem) extras.getSerializable("noteItem");
                    // New notes go to the top, and itemCount is raised so the total still exceeds
                    // the list size and the scroll check does not stop early.
                    noteList.add(0, noteItem);
                    itemCount++;
                    noteListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            case ACTIVITY_EDIT_NOTE:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    NoteItem noteItem = (NoteItem) extras.getSerializable("noteItem");
                    for (NoteItem item : noteList) {
                        // Notes are matched by id because the returned object is a deserialized
                        // copy, not the instance held in the list.
                        if (noteItem.getNoteId().equals(item.getNoteId())) {
                            if (extras.getString("action").equals("update")) {
                                // "update" replaces the note at the same index, so its position in
                                // the list is kept.
                                noteList.set(noteList.indexOf(item), noteItem);
                            } else if (extras.getString("action").equals("delete")) {
                                noteList.remove(item);
                                itemCount--;
                                // Stops the for-each right after the removal so it does not
                                // advance over the changed list.
                                break;
                            }
                        }
                    }
                    noteListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
        }
    }

    /**
     * Runs after every change to the list, so deleting the last note replaces the list with the
     * "no notes" message.
     */
    private void refreshUI() {
        if (noteList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showStaticMessage(getString(R.string.note_no_notes_found));
        }
    }

    private void loadNotes() {
        // Scroll events can fire many times while a page is loading, and this check makes the
        // extra calls do nothing.
        if (!loadingMore) {
            loadingMore = true;
            new ServiceAdapter("note/get_notes", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String successStatus, JSONObject responseObject) {
                    if (successStatus.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = responseObject.getJSONObject("return_data");
                            // The server's count replaces itemCount on every page, overwriting any
                            // local adjustments from create or delete.
                            itemCount = returnData.getInt("note_count");
                            JSONArray noteArray = returnData.getJSONArray("notes");
                            for (int i = 0; i < noteArray.length(); i++) {
                                NoteItem noteItem = new NoteItem(noteArray.getJSONObject(i));
                                noteList.add(noteItem);
                            }

                            pageNo++;
                            // A page is the last one when it is shorter than NOTES_PER_PAGE or the
                            // list has reached the total. With note_count 45, pages of 20 and 20
                            // leave 40 < 45, so hasMore stays true; a third page of 5 makes it
                            // false.
                            hasMore = noteArray.length() >= NOTES_PER_PAGE && noteList.size() < itemCount;
                            if (hasMore) {
                                // This branch runs again on every full page, so the count check
                                // keeps the footer from being added twice.
                                if (noteListView.getFooterViewsCount() == 0) {
                                    noteListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                noteListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // The listener is replaced after each successful page. When no
                                // notes exist it is never set, so the list never pages.
                                noteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The bottom is reached when first plus visible equals the
                                        // adapter total, which counts the footer; for example 12 +
                                        // 9 == 21 for 20 notes plus the footer.
                                        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
                                        if (loadMore && !loadingMore && hasMore) {
                                            // pageNo * NOTES_PER_PAGE is the number of notes
                                            // requested so far; after two pages, 40 < 45 allows a
                                            // third load.
                                            if (pageNo * NOTES_PER_PAGE < itemCount) {
                                                loadNotes();
                                            }
                                        }
                                    }
                                });
                            }
                            noteListAdapter.notifyDataSetChanged();
                            refreshUI();

                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                    // Reset after success, after a parse failure and after a service failure
                    // alike, so scrolling to the end again retries a failed page.
                    loadingMore = false;
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("offset", noteList.size()),
                    new Pair<>("count", NOTES_PER_PAGE));
        }
    }

    // ============================================================================================
    // Listview
    // ============================================================================================
    public class NoteListAdapter extends BaseAdapter {
        /**
         * Same list object as noteList, not a copy.
         */
        private ArrayList<NoteItem> mList;

        public NoteListAdapter(ArrayList<NoteItem> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position serves as the id.
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A new row is inflated on every call, so the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.listview_note_cell, parent, false);

            TextView contentTextView = view.findViewById(R.id.noteCellContentText);
            TextView timeTextView = view.findViewById(R.id.noteCellTimeText);

            NoteItem noteItem = (NoteItem) getItem(pos);
            contentTextView.setText(noteItem.getContent());
            timeTextView.setText(noteItem.getNoteDate());

            return view;
        }
    }

    // ============================================================================================
    // Button events
    // ============================================================================================
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * The created note comes back through onActivityResult under ACTIVITY_CREATE_NOTE.
     */
    public void addButtonPress(View view) {
        Intent intent = new Intent(this, CreateNoteActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_NOTE);
    }
}
