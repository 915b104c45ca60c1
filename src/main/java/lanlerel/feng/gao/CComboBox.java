/*
 * Builds an editable combo box from a single-line AutoCompleteTextView and a down-arrow button
 * placed side by side. setSuggestionSource copies a list into the internal _items list and
 * attaches an adapter over it. The button then opens the full list, and removeSelectedItem deletes
 * the typed entry from that same list. getItems reads back through the adapter, so it needs
 * setSuggestionSource to have been called first.
 */
package lanlerel.feng.gao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class CComboBox extends LinearLayout {

    private AutoCompleteTextView _text;
    private ImageButton _button;
    /**
     * The adapter is built over this list, so removing from it and notifying the adapter updates
     * the drop-down.
     */
    private ArrayList<String> _items;

    public CComboBox(Context context) {
        super(context);
        createChildControls(context);
        _items = new ArrayList<String>();
    }

    public CComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        createChildControls(context);
        _items = new ArrayList<String>();
    }

    private void createChildControls(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        _text = new AutoCompleteTextView(context);
        _text.setSingleLine();
        // Weight 1 lets the text field fill the width the button leaves over.
        addView(_text, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1));
        _button = new ImageButton(context);
        _button.setImageResource(android.R.drawable.arrow_down_float);
        _button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Shows every suggestion whatever is typed, since the adapter's filter never
                // narrows them.
                _text.showDropDown();
            }
        });
        addView(_button, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void setSuggestionSource(ArrayList<String> items) {
        // Copies the caller's items instead of keeping the caller's list, so later changes to that
        // list don't reach the drop-down.
        _items.clear();
        _items.addAll(items);
        UnconditionalArrayAdapter aa = new UnconditionalArrayAdapter(
                getContext(),
                android.R.layout.simple_spinner_item,
                _items
        );
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _text.setAdapter(aa);
    }

    public void setSelection(int position){
        _text.setSelection(position);
    }

    public void setTextColor(int color){
        _text.setTextColor(color);
    }

    public String getText() {
        return _text.getText().toString();
    }

    public void setText(String text) {
        _text.setText(text);
    }

    public String[] getItems() {

        // Reads the adapter set by setSuggestionSource, so the count already reflects items taken
        // out by removeSelectedItem.
        ArrayAdapter adapter = (ArrayAdapter) _text.getAdapter();

        final int count = adapter.getCount();
        String[] ret = new String[count];

        for (int i = 0; i < count; i++) {
            ret[i] = (String) adapter.getItem(i);
        }
        return ret;
    }

    public void removeSelectedItem() {
        String text = getText();
        // Blank or whitespace-only text is ignored with no message. Other text removes an item
        // only on an exact match: with items [a, b] and text "b", b is removed and the field
        // cleared, while text "c" shows the toast instead.
        if (!(text == null || text.trim().length() == 0)) {
            UnconditionalArrayAdapter ua = (UnconditionalArrayAdapter) _text.getAdapter();
            if (_items.contains(text)) {
                _text.setText("");
                _items.remove(text);
                ua.notifyDataSetChanged();
            } else {
                Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.msg_no_remove), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Adapter whose filter leaves the suggestions untouched, so every item is listed no matter
     * what has been typed.
     */
    class UnconditionalArrayAdapter<T> extends ArrayAdapter<String> {

        public UnconditionalArrayAdapter(Context context, int resource, ArrayList<String> _items) {

            super(context, resource, _items);

        }

        @Override
        public Filter getFilter() {

            return new NullFilter(); // filter that never narrows the list

        }

        class NullFilter extends Filter {

            @Override protected FilterResults performFiltering(CharSequence constraint) {

                // Returning null results and publishing nothing means the adapter's contents are
                // never replaced by a filtered subset.
                return null;

            }

            @Override protected void publishResults(CharSequence constraint, FilterResults results) {

            }

        }

    }
}
