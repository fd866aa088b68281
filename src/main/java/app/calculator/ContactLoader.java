/*
 * Queries the phone-number rows of the contacts provider, one row per number and sorted by display
 * name, and turns each row into a ContactItem. The stored numbers are normalised once into a set,
 * so each row's selected flag is a single lookup.
 */
package app.calculator;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads the phones of the address book, optionally filtered by a search text on name or number,
 * and marks the ones already stored by a list screen (SOS, check-in, location members).
 */
public class ContactLoader {

    public static class ContactItem {
        public String name;
        public String number;
        public long contactId;
        public String photoId;
        public boolean selected;
    }

    /**
     * Returns null when the address book cannot be read (no permission or no provider), an empty
     * list when nothing matches. Stored numbers are compared in their plain form (no spaces, dashes
     * or +86), since the list screens store the raw text.
     */
    public ArrayList<ContactItem> loadContacts(Context context, String search, String[] stored) {
        HashSet<String> storedPlain = new HashSet<String>();
        if (stored != null) {
            for (String s : stored) {
                if (s != null) storedPlain.add(ContactHelper.normalizeNumbers(s)[0]);
            }
        }
        String selection = null;
        String[] args = null;
        if (search != null && search.trim().length() > 0) {
            // The number is matched with its spaces removed, so searching 1234 also finds a number
            // saved as "12 34"; a % or _ typed by the user acts as a LIKE wildcard.
            selection = Phone.DISPLAY_NAME + " like ? or REPLACE(" + Phone.NUMBER + ",' ','') like ?";
            String like = "%" + search.trim() + "%";
            args = new String[]{like, like};
        }
        String[] columns = {Phone.NUMBER, Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.PHOTO_ID};
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, columns, selection, args,
                    Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) return null;
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        try {
            while (cursor.moveToNext()) {
                ContactItem item = new ContactItem();
                item.number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                // Rows with no number are skipped, and a missing name becomes empty text so
                // callers need no null check.
                if (item.number == null) continue;
                item.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                if (item.name == null) item.name = "";
                item.contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                item.photoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
                // Both sides use element 0 of normalizeNumbers, so stored numbers and address-book
                // numbers are compared in the same form.
                item.selected = storedPlain.contains(ContactHelper.normalizeNumbers(item.number)[0]);
                items.add(item);
            }
        } finally {
            // Closing in finally means a failing row read still releases the cursor.
            cursor.close();
        }
        return items;
    }
}
