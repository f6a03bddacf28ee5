/*
 * Binds enum constants to a spinner so that getItem and getSelectedItem return the constants
 * themselves, while each row's text comes from a string resource found by name at run time. The
 * closed view and the drop-down rows both pass through label, which fills in that text.
 */
package org.garratix.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter whose items are the enum constants themselves. Each row shows the string
 * resource named after the enum and the constant, such as publicinformationtype_none.
 */
public class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

    /**
     * Both framework layouts have a TextView as their root view, which is what label casts to.
     */
    public EnumAdapter(Context context, List<E> values) {
        super(context, android.R.layout.simple_spinner_item, values);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    private View label(View view, int position) {
        E value = getItem(position);
        // Example: PublicInformationType.ONLY_INFORMATION gives
        // "publicinformationtype_only_information". Locale.ROOT keeps the lowercasing the same on
        // every device locale.
        String name = (value.getDeclaringClass().getSimpleName() + "_" + value.name())
                .toLowerCase(Locale.ROOT);
        // The name is looked up in the app's own package, so a matching string resource must exist
        // for every constant; getIdentifier returns 0 for an unknown name.
        Context context = getContext();
        ((TextView) view).setText(context.getResources()
                .getIdentifier(name, "string", context.getPackageName()));
        return view;
    }
}
