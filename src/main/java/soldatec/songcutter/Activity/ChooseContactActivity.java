/*
 * Lists the device's contacts in a ListView, sorted by display name, and on a tap writes the URI
 * carried as the launching intent's data into that contact's custom ringtone. onCreate inflates
 * the layout, finds the list and then queries and binds the contacts. The contacts cursor is kept
 * in a field so the click handler can read the tapped row's name from the same rows the adapter
 * shows. After the update it shows a toast with the name and finishes with RESULT_OK.
 */
package soldatec.songcutter.Activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import soldatec.songcutter.R;

/**
 * Lists the phone's contacts by name. Tapping one gives it the ringtone URI this activity was
 * started with, then the activity closes with RESULT_OK.
 */
public class ChooseContactActivity extends AppCompatActivity {
    private ListView lv_contacts;
    private Cursor contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        bindView();
        // Must follow bindView, because it sets the adapter and click listener on lv_contacts.
        bind_contacts();
    }

    private void bindView() {
        lv_contacts = (ListView) findViewById(R.id.lv_contacts);
    }

    private void bind_contacts() {
        // The projection includes _ID because a cursor adapter needs an "_id" column, and that
        // value reaches the click handler as the row id.
        contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        lv_contacts.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, contacts,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shared cursor, and id is that row's _ID, the contact's id.
                assignRingtone(position, id);
            }
        });
    }

    private void assignRingtone(int position, long contact_id) {
        // Moves the shared cursor to the tapped row so the name for the toast comes from the same
        // contact that is updated.
        contacts.moveToPosition(position);
        String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // For contact id 9 this builds the contacts content URI ending in "/9", the row the update
        // targets.
        Uri contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
        getContentResolver().update(contact_uri, values, null, null);

        Toast.makeText(this, getString(R.string.contact_ringtone_success_message, name), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
