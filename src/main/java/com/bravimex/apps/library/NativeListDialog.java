/*
 * Shows a list of NativeListItem rows in a dialog with a title and a dismiss button, and reports
 * the tapped item to a registered listener. newInstance stores the title, button text, accent and
 * theme flags in the fragment arguments. onCreateView reads those arguments to color the frame,
 * and builds a NativeListAdapter if items were already supplied. setList may be called before or
 * after the view exists: before, the items wait in a field for onCreateView; after, the adapter is
 * replaced at once.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NativeListDialog extends DialogFragment {

    private ArrayList<NativeListItem> items;
    private ListView listMain;
    private Boolean darkTheme = false;
    /**
     * Copied from the arguments in onCreateView; onResume reads it, relying on onCreateView having
     * run first.
     */
    private Boolean isDocked = false;

    public static NativeListDialog newInstance(String title, String dismiss, Boolean isDark, String accent, Boolean isDocked) {
        NativeListDialog frag = new NativeListDialog();
        // No title bar; the layout's own TextView shows the title instead.
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("dismiss", dismiss);
        args.putString("accent", accent);
        args.putBoolean("isDark", isDark);
        args.putBoolean("isDocked", isDocked);

        frag.setArguments(args);
        return frag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.native_list_fragment, container, false);
        Bundle args = getArguments();
        LinearLayout background = (LinearLayout)v.findViewById(R.id.nlv_background_holder);
        Button okButton = (Button)v.findViewById(R.id.nlv_dismiss_button);
        TextView title = (TextView)v.findViewById(R.id.nlv_title);

        isDocked = args.getBoolean("isDocked");

        if (args.getBoolean("isDark")) {
            // darkTheme must be set before the adapter below is built, because the adapter takes
            // its value at construction.
            darkTheme = true;
            background.setBackgroundColor(Color.parseColor("#222222"));
            okButton.setTextColor(Color.parseColor("#29B6F6"));
            title.setTextColor(Color.parseColor("#ffffff"));
        } else {
            background.setBackgroundColor(Color.parseColor("#ffffff"));
            okButton.setTextColor(Color.parseColor("#039BE5"));
            title.setTextColor(Color.parseColor("#000000"));
        }
        // A '#'-prefixed accent overrides the theme's button color; parseColor throws on a
        // malformed value such as "#xyz".
        if (args.getString("accent") != null && args.getString("accent").startsWith("#")) {
            okButton.setTextColor(Color.parseColor(args.getString("accent")));
        }
        title.setText(args.getString("title"));
        okButton.setText(args.getString("dismiss"));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        listMain = (ListView)v.findViewById(R.id.nlv_list);
        listMain.setOnItemClickListener(listItemClicked);
        // Items passed to setList before the view existed are shown here; otherwise the list stays
        // empty until setList is called.
        if (items != null) {
            listMain.setAdapter(new NativeListAdapter(getActivity(), items, darkTheme));
        }

        return v;
    }

    @Override
    public void onResume() {
        // Conditionally set the dialog sizes.
        if (!isDocked) {
            // Non-docked dialogs fill the screen; docked ones keep the size given by the dialog
            // theme.
            getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        super.onResume();
    }

    public void setList(ArrayList<NativeListItem> items) {
        this.items = items;
        if (listMain != null) {
            // The new adapter copies darkTheme now, so it reflects the argument flag only once
            // onCreateView has run.
            listMain.setAdapter(new NativeListAdapter(getActivity(), items, darkTheme));
        }
    }

    // List item clicked listener.
    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item comes from the current adapter, so it matches the list that setList last
            // supplied.
            NativeListItem nli = ((NativeListItem)listMain.getAdapter().getItem(i));
            // Without a listener a tap does nothing and the dialog stays open; with one, the
            // dialog is dismissed before the callback runs.
            if (dialogOptionSelected != null) {
                dismiss();
                dialogOptionSelected.onDialogOptionSelected(nli);
            }
        }
    };

    // Dialog options selected event.
    public interface onDialogOptionSelectedListener {
        public void onDialogOptionSelected(NativeListItem nli);
    }
    /**
     * Only one listener is kept; setting another replaces it, and passing null disables item taps.
     */
    private onDialogOptionSelectedListener dialogOptionSelected = null;
    public void setOnDialogOptionSelectedListener(onDialogOptionSelectedListener listener) {
        this.dialogOptionSelected = listener;
    }
}
