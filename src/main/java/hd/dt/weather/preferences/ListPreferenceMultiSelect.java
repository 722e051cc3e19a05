/*
 * A list preference whose dialog lets the user tick several entries, storing the ticked entry
 * values as one string joined by the separator "#". Opening the dialog checks that entries and
 * values match in length, then restoreCheckedEntries splits the stored string to set the flags
 * that back the checkboxes. Each click updates one flag. A positive close gathers the checked
 * values, leaving out checkAllKey, and saves them joined if the change listener accepts the list.
 */
package hd.dt.weather.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListPreferenceMultiSelect
    extends ListPreference
{
    private static final String DEFAULT_SEPARATOR = "#";
    private String checkAllKey = null;
    private String separator = DEFAULT_SEPARATOR;
    /**
     * Flag i belongs to entry i; the click listener, checkAll, restoreCheckedEntries and
     * onDialogClosed all read or write this one array.
     */
    boolean[] mClickedDialogEntryIndices;

    public ListPreferenceMultiSelect(Context context)
    {
        this(context, null);
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // One flag per entry, indexed like getEntries() and getEntryValues(); none without entries.
        mClickedDialogEntryIndices = new boolean[getEntries() == null ? 0 : getEntries().length];
    }

    /**
     * Sets every row of the dialog list and its flag to isChecked; dialog must be an AlertDialog
     * whose row count does not exceed the flag array length.
     */
    final void checkAll(DialogInterface dialog, boolean isChecked)
    {
        ListView listView = ((AlertDialog)dialog).getListView();
        int count = listView.getCount();

        for (int i = 0; i < count; i++)
        {
            listView.setItemChecked(i, isChecked);
            mClickedDialogEntryIndices[i] = isChecked;
        }
    }

    final boolean isCheckAllValue(int which)
    {
        return (false);
    }

    /**
     * Example: ["a", "b", "c"] with "#" gives "a#b#c"; a null or empty source gives "".
     */
    protected static String join(Iterable source, String delimiter)
    {
        if (source != null)
        {
            Iterator iterator = source.iterator();
            if (iterator.hasNext())
            {
                final StringBuilder sb = new StringBuilder(String.valueOf(iterator.next()));
                while (iterator.hasNext())
                {
                    sb.append(delimiter).append(iterator.next());
                }

                return sb.toString();
            }
        }
        return "";
    }

    private void restoreCheckedEntries()
    {
        CharSequence[] entryValues = getEntryValues();
        // The backslash makes split match "#" literally, so a stored "a#b" becomes ["a", "b"].
        String[] vals = parseStoredValue(getValue(), "\\" + separator);

        // Each flag is set from the stored value; a null or empty one unchecks them all.
        if (vals != null)
        {
            List<String> valuesList = Arrays.asList(vals);

            for (int i = 0; i < entryValues.length; i++)
            {
                CharSequence entry = entryValues[i];
                // Only whole parts match, so a stored "ab" does not tick entry "a".
                mClickedDialogEntryIndices[i] = valuesList.contains(entry);
            }
        }
        else
        {
            Arrays.fill(mClickedDialogEntryIndices, false);
        }
    }

    /**
     * Example: contains("b", "a#b") is true, while contains("a", "ab") is false because parts are
     * compared whole.
     */
    public boolean contains(String item, String joinedValues)
    {
        if (separator == null)
        {
            separator = DEFAULT_SEPARATOR;
        }
        // The separator is used as a regular expression here, unescaped; "#" matches itself.
        // joinedValues must not be null.
        String[] values = joinedValues.split(separator);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(item))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        ArrayList<String> values = new ArrayList<String>();

        CharSequence[] entryValues = getEntryValues();

        // Cancelling, or having no entry values, leaves the stored value unchanged.
        if (positiveResult && entryValues != null)
        {
            for (int i = 0; i < entryValues.length; i++)
            {
                if (mClickedDialogEntryIndices[i])
                {
                    // The cast requires entry values to be Strings.
                    String val = (String)entryValues[i];

                    if ( (checkAllKey == null) || !val.equals(checkAllKey))
                    {
                        values.add(val);
                    }
                }
            }

            // The listener gets the list of values, not the joined string; if it returns false the
            // selection is dropped. An empty selection is saved as "".
            if (callChangeListener(values))
            {
                String value = join(values, separator);
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if ( (entries == null) || (entryValues == null) || (entries.length != entryValues.length))
        {
            throw new IllegalStateException(
                "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Restoring first is needed because the builder reads this array as the initial checked
        // state.
        restoreCheckedEntries();
        builder.setMultiChoiceItems(
            entries,
            mClickedDialogEntryIndices,
            new DialogInterface.OnMultiChoiceClickListener()
            {
                public void onClick(DialogInterface dialog, int which, boolean val)
                {
                    if (isCheckAllValue(which))
                    {
                        checkAll(dialog, val);
                    }

                    mClickedDialogEntryIndices[which] = val;
                }
            });
    }

    /**
     * Returns null for a null or empty value rather than an empty array; separator is a regular
     * expression, and val must be a String.
     */
    public String[] parseStoredValue(CharSequence val, String separator)
    {
        if (val == null || "".equals(val))
        {
            return null;
        }
        else
        {
            return ((String)val).split(separator);
        }
    }

    @Override
    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);
        // Entries must not be null; the new array starts with every entry unchecked.
        mClickedDialogEntryIndices = new boolean[entries.length];
    }
}
