/*
 * Flattens a list of sections, each holding an optional list of forms, into one scrolling list in
 * which every section row is followed by its form rows, and builds a row view for each position.
 * getCount, getItemViewType and getItemChecklist all walk the same section list in the same order,
 * so a flat position names the same row in each of them. getView uses the type code to pick a
 * layout and a bind method, which fills the row from the form and wires its buttons. The adapter
 * never edits a form itself: every tap is handed to the FormListAdapterListener, which is expected
 * to change the form and refresh the list.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Form;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Section;

import java.util.ArrayList;

/**
 * Rows come from the list field rather than ArrayAdapter's own storage, which is why getCount is
 * overridden.
 */
public class FormListAdapter extends ArrayAdapter<Section> {
    private static String TAG = "FormListAdapter";

    /**
     * Callbacks fired from row taps; where a position is passed it is the flat row index the row
     * was bound at, while the observation and text-entry callbacks receive only the form.
     */
    public interface FormListAdapterListener {
        void onFormListSelectedObservation(Form form);
        void onFormListSelectedSimple(Form form, int position);
        void OnFormListSelectedVideoButton(Form form, int position);
        void onFormListSelectedBool(Form form, int position, boolean onBool);
        void onFormListSelectedEnterText(Form form);
        void onFormListSelectedImageButton(Form form, int position);
        void onFormListSelectedMultiple(Form form, int position);
        void onFormListSelectedSignatureButton(Form form, int position );
    }

    private final Context context;
    private final FormListAdapterListener listener;
    /**
     * Source of all rows; countItems treats null as zero rows, but getItemChecklist iterates it
     * directly.
     */
    private ArrayList<Section> list = null;
    private LayoutInflater mInflater;

    /**
     * The list is kept in the field and not passed to super, so ArrayAdapter's internal item store
     * stays empty and counts and lookups go through list; the resource id is only handed to super.
     */
    public FormListAdapter(@NonNull Context context, int resource, ArrayList<Section> list, FormListAdapterListener listener) {
        super(context, resource);
        this.context = context;
        this.list = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return countItems();
    }

    /**
     * One row per section plus one per form; a section whose forms list is null adds only its
     * header row. Example: sections with 2 forms, null forms and 3 forms give 1+2 + 1 + 1+3 = 8
     * rows.
     */
    private int countItems () {
        int size = 0;
        if (list != null) {
            for (Section section : list) {
                size+=1;
                ArrayList<Form> forms = section.getForms();
                if (forms != null) {
                    int formSize = forms.size();
                    size+=formSize;
                }
            }
        }
        return size;
    }

    /**
     * Type codes that getView depends on: 0 section header, 1 boolean, 2 single select, 3 any
     * free-entry type (date, time, integer, float, text), 4 multiple select, and -1 for any other
     * form type.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItemChecklist(position);
        if (item instanceof Section) {
            return 0;
        } else if (item instanceof Form) {
            Form form = (Form) item;
            String form_type = form.getForm_type();
            switch (form_type) {
                case "boolean": return 1;
                case "select": return 2;
                case "select_multiple": return 4;
                case "date":
                case "time":
                case "integer":
                case "float":
                case "text": return 3;
                default: return -1;
            }
        }
        return -1;

    }

    /**
     * Walks the sections, consuming one position for each header and then a block of positions for
     * its forms, and returns the section or form at the requested row. Example with forms sized 2,
     * null, 3: position 4 reduces to 1 after the first section (1 header + 2 forms), to 0 after
     * the second header, and returns the third section; position 5 returns that section's first
     * form.
     */
    public Object getItemChecklist(int position) {
        for (Section section : list) {
            if (position == 0 ) return section;
            position--;
            ArrayList<Form> forms = section.getForms();
            if (forms != null) {
                int formSize = forms.size();
                // If the remaining position lies past this section's forms, skip them all and
                // continue with the next section; otherwise it indexes one of them directly.
                if (position >= formSize) position-=formSize;
                else return forms.get(position);

            }
        }
        // Reached when position is at or beyond the count from countItems.
        throw new IndexOutOfBoundsException();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view;
        // Each of these two calls walks the section list again from the start, so a row costs time
        // linear in the total number of rows.
        int viewType = getItemViewType(position);
        Object item = getItemChecklist(position);

        Log.i(TAG, "onCreateViewHolder: " + viewType);

        if (viewType == 0) {
            view = mInflater.inflate(R.layout.layout_item_form_section, parent, false);
            bindViewHolderSection(view, item, position);
        } else if (viewType == 1) {
            view = mInflater.inflate(R.layout.layout_item_formbool, parent, false);
            bindViewHolderBool(view, item, position);
        } else if (viewType == 2) {
            view = mInflater.inflate(R.layout.layout_item_formselector, parent, false);
            bindViewHolderSelector(view, item, position);
        } else if (viewType == 3) {
            view = mInflater.inflate(R.layout.layout_item_formtext, parent, false);
            bindViewHolderText(view, item, position);
        } else if (viewType == 4 ) {
            view = mInflater.inflate(R.layout.layout_item_formselectormultiple, parent, false);
            bindViewHolderSelectorMultiple(view, item, position);
        } else {
            // Fallback for type -1, i.e. a form whose type is not recognised; sections never reach
            // it because they always get type 0.
            view = mInflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
            bindViewHolderSimpleitem(view, item, position);
        }
        return view;
    }

    /**
     * Title and description are hidden when null; the separator is hidden only when the forms list
     * is null, not when it is empty.
     */
    private void bindViewHolderSection(@NonNull View itemView, Object item, int position) {
        Section section = (Section) item;
        Log.i(TAG, "bindViewHolderSection: " + position);
        TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
        TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
        View viewSeparator = itemView.findViewById(R.id.viewSeparator);
        if (section.getTitle() != null) textViewTitle.setText(section.getTitle());
        else textViewTitle.setVisibility(View.GONE);
        if (section.getDescription() != null) textViewDescription.setText(section.getDescription());
        else textViewDescription.setVisibility(View.GONE);

        if (section.getForms() == null) {
            viewSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a yes/no question. The check and reject icons mirror value_bool: true fills the check,
     * false fills the reject, and a missing value or missing boolean leaves both empty. Each icon
     * reports its choice through onFormListSelectedBool with true or false and does not update the
     * form or icons itself. The picture, video and signature buttons are shown only when the form
     * requires them; they are blue while nothing has been captured and grey afterwards.
     */
    private void bindViewHolderBool(@NonNull View itemView, Object item, int position) {
        Log.i(TAG, "bindViewHolderBool:  " + position);
        final Form form = (Form) item;
        TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
        Button buttonObservation = itemView.findViewById(R.id.buttonObservation);
        ImageView loadCheck = itemView.findViewById(R.id.load_check);
        ImageView loadReject = itemView.findViewById(R.id.load_reject);
        View pictureButton = itemView.findViewById(R.id.pictureButton);
        pictureButton.setVisibility(form.isRequire_image()?View.VISIBLE:View.GONE);
        pictureButton.setBackgroundResource(form.getImages() == null ? R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);

        // Required forms get " *" appended to their description.
        textViewDescription.setText(form.getDescription() + (form.isRequired()?" *":""));

        buttonObservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedObservation(form);
            }
        });

        // Blue marks a form without an observation, grey one that already has one; the button
        // stays clickable in both cases.
        if (form.getObservation() == null) buttonObservation.setBackgroundResource(R.drawable.roundcorner_blue);
        else buttonObservation.setBackgroundResource(R.drawable.roundcorner_grey);

        if (form.getValue() != null && form.getValue().getValue_bool() != null) {
            if (form.getValue().getValue_bool()) {
                loadCheck.setImageResource(R.drawable.ic_check_full);
                loadReject.setImageResource(R.drawable.ic_reject_empty);
            } else {
                loadCheck.setImageResource(R.drawable.ic_check_empty);
                loadReject.setImageResource(R.drawable.ic_reject_full);
            }
        } else {
            loadCheck.setImageResource(R.drawable.ic_check_empty);
            loadReject.setImageResource(R.drawable.ic_reject_empty);
        }
        loadCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the flat index captured at bind time.
                listener.onFormListSelectedBool(form, position, true);
            }
        });
        loadReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedBool(form, position, false);
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = itemView.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video()?View.VISIBLE:View.GONE);
        // Once a video exists the button is disabled, so from this row a video can only be
        // captured while none is stored.
        videoButton.setEnabled(form.getVideo() == null);
        videoButton.setBackgroundResource(form.getVideo()==null?R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        View signatureButton = itemView.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature()?View.VISIBLE:View.GONE);
        // Same rule as the video button: disabled and grey once a signature is stored.
        signatureButton.setEnabled(form.getSignature() == null);
        signatureButton.setBackgroundResource(form.getSignature()!=null?R.drawable.roundcorner_grey:R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Binds a single-choice question; tapping the selector area defers the choice to
     * onFormListSelectedSimple, and the picture, video and signature buttons follow the same rules
     * as in the boolean row.
     */
    private void bindViewHolderSelector(@NonNull View itemView, Object item, int position) {
        final Form form = (Form) item;
        Log.i(TAG, "bindViewHolderSelector: " + position);
        TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
        View layoutSelector = itemView.findViewById(R.id.layoutSelector);
        TextView textViewTitleSelector = itemView.findViewById(R.id.textViewTitleSelector);

        View pictureButton = itemView.findViewById(R.id.pictureButton);
        pictureButton.setVisibility(form.isRequire_image()?View.VISIBLE:View.GONE);
        pictureButton.setBackgroundResource(form.getImages() == null ? R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);

        textViewDescription.setText(form.getDescription() + (form.isRequired()?" *":""));

        // When a value is set, its value_options must hold at least one entry, since element 0 is
        // read unconditionally and shown as the chosen option; with no value the label keeps the
        // layout's own text.
        if (form.getValue() != null) {
            textViewTitleSelector.setText(form.getValue().getValue_options().get(0).getValue());
        }
        layoutSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSimple(form, position);
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = itemView.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video()?View.VISIBLE:View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null?R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() == null);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        View signatureButton = itemView.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature()?View.VISIBLE:View.GONE);
        signatureButton.setEnabled(form.getSignature() == null);
        signatureButton.setBackgroundResource(form.getSignature()!=null?R.drawable.roundcorner_grey:R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Binds a free-entry question (text, number, date or time); the text is never edited in place,
     * and a tap hands the form to onFormListSelectedEnterText without a position.
     */
    private void bindViewHolderText(@NonNull View itemView, Object item, int position) {
        final Form form = (Form) item;
        Log.i(TAG, "bindViewHolderText: " + position);
        TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
        TextView editTextDescription = itemView.findViewById(R.id.editTextDescription);

        View pictureButton = itemView.findViewById(R.id.pictureButton);
        pictureButton.setVisibility(form.isRequire_image()?View.VISIBLE:View.GONE);
        pictureButton.setBackgroundResource(form.getImages() == null ? R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);

        textViewDescription.setText(form.getDescription() + (form.isRequired()?" *":""));

        // Shows the stored text when present, otherwise the fixed prompt string.
        if (form.getValue() != null && form.getValue().getValue_text() != null) {
            editTextDescription.setText(form.getValue().getValue_text());
        } else editTextDescription.setText("Ingrese");
        editTextDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedEnterText(form);
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = itemView.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video()?View.VISIBLE:View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null?R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() == null);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        View signatureButton = itemView.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature()?View.VISIBLE:View.GONE);
        signatureButton.setEnabled(form.getSignature() == null);
        signatureButton.setBackgroundResource(form.getSignature()!=null?R.drawable.roundcorner_grey:R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Binds a multiple-choice question; the chosen options are not displayed, only whether any
     * value exists.
     */
    private void bindViewHolderSelectorMultiple(@NonNull View itemView, Object item, int position) {
        final Form form = (Form) item;
        TextView textViewDescription = itemView.findViewById(R.id.textViewDescription);
        textViewDescription.setText(form.getDescription() + (form.isRequired()?" *":""));

        View pictureButton = itemView.findViewById(R.id.pictureButton);
        pictureButton.setVisibility(form.isRequire_image()?View.VISIBLE:View.GONE);
        pictureButton.setBackgroundResource(form.getImages() == null ? R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);

        View layoutMultiple = itemView.findViewById(R.id.layout_multiple);
        // Blue while the form has no value, grey once one is set.
        if (form.getValue() == null) layoutMultiple.setBackgroundResource(R.drawable.roundcorner_blue);
        else layoutMultiple.setBackgroundResource(R.drawable.roundcorner_grey);
        layoutMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedMultiple(form, position);
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedImageButton(form, position);
            }
        });

        View videoButton = itemView.findViewById(R.id.videoButton);
        videoButton.setVisibility(form.getRequires_video()?View.VISIBLE:View.GONE);
        videoButton.setBackgroundResource(form.getVideo()==null?R.drawable.roundcorner_blue:R.drawable.roundcorner_grey);
        videoButton.setEnabled(form.getVideo() == null);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnFormListSelectedVideoButton(form, position);
            }
        });

        View signatureButton = itemView.findViewById(R.id.signatureButton);
        signatureButton.setVisibility(form.getRequire_signature()?View.VISIBLE:View.GONE);
        signatureButton.setEnabled(form.getSignature() == null);
        signatureButton.setBackgroundResource(form.getSignature()!=null?R.drawable.roundcorner_grey:R.drawable.roundcorner_blue);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFormListSelectedSignatureButton(form, position);
            }
        });
    }

    /**
     * Fallback row for unknown form types: it shows only the description in the warning colour and
     * has no click listeners, so tapping it reports nothing.
     */
    private void bindViewHolderSimpleitem(@NonNull View itemView, Object item, int position) {
        Form form = (Form) item;
        Log.i(TAG, "bindViewHolderSimpleitem: " + position);
        CheckedTextView text1 = itemView.findViewById(android.R.id.text1);
        text1.setText(form.getDescription());
        text1.setTextColor(context.getResources().getColor(R.color.warning_red));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels, while setTextSize(12) below is interpreted in sp by
        // TextView.
        layoutParams.setMargins(20,8,20,8);
        text1.setLayoutParams(layoutParams);
        text1.setTextSize(12);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to be
     * redrawn with the new sections.
     */
    public void setData(ArrayList<Section> list) {
        this.list = list;
    }

}
