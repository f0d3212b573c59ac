/*
 * Edits a list of ParameterDescriptor objects in place, with one card per descriptor holding
 * fields for name, units, type, two ranges and decimal places. Each holder is created with its own
 * text watchers and one spinner listener, and these write edits straight back into mDataset's
 * descriptors. The listeners keep the adapter position as mutable state, so onBindViewHolder first
 * points every listener at the bound position and only then fills the fields. The fields' own
 * change events then land on the right descriptor. A parallel boolean list in the dataset marks
 * positions whose name field gets a warning background.
 */
package com.galtania.healthdiary.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtania.healthdiary.R;
import com.galtania.healthdiary.dataobject.DataForAdapterCategoryEditor;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;

public class AdapterCategoryEditor extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private DataForAdapterCategoryEditor mDataset;
    private Context context;

    public AdapterCategoryEditor(DataForAdapterCategoryEditor myDataset, Context context) {
        this.mDataset = myDataset;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.inflatable_card_view_item_cat_editor, parent, false);
        // Each created view gets a new ArrayAdapter, which is stored in the shared adapter field.
        // Only the spinner inside v uses it, and the field is overwritten by the next view that is
        // created.
        initSpinner(v);
        // Listener instances are per holder because each one stores a position. If one watcher
        // were shared across holders, every card would write into whichever position was bound
        // last.
        return new ViewHolderItem(v, new TextListenerParameterName(), new TextListenerUnits(),
                                     new TextListenerRangeFrom(), new TextListenerRangeTo(),
                                     new TextListenerPrefRangeFrom(), new TextListenerPrefRangeTo(),
                                     new TextListenerRoundDecimalPlaces());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem){
            ParameterDescriptor parameterDescriptor = mDataset.getParameterDescriptors().get(position);
            ViewHolderItem viewHolderItem = (ViewHolderItem)holder;

            // These updates must come before the setTextExt and fillSpinner calls below, because
            // filling a field fires its watcher. With a stale position, showing this descriptor
            // would overwrite the descriptor the recycled holder displayed before.
            viewHolderItem.textListenerParameterName.updatePosition(position);
            viewHolderItem.textListenerUnits.updatePosition(position);
            viewHolderItem.textListenerRangeFrom.updatePosition(position);
            viewHolderItem.textListenerRangeTo.updatePosition(position);
            viewHolderItem.textListenerPrefRangeFrom.updatePosition(position);
            viewHolderItem.textListenerPrefRangeTo.updatePosition(position);
            viewHolderItem.textListenerRoundDecimalPlaces.updatePosition(position);
            viewHolderItem.itemSelectedListenerParamType.updatePosition(position);

            GeneralUtils.setTextExt(viewHolderItem.mParameterName,parameterDescriptor.getName());
            GeneralUtils.setTextExt(viewHolderItem.mUnits,parameterDescriptor.getUnitsName());
            // Index 0 of the spinner means NUMBER and index 1 means TEXT; the same mapping appears
            // again in ItemSelectedListenerParamType.
            fillSpinner(parameterDescriptor, viewHolderItem);
            // The numeric values written here pass through the range and decimal watchers. Those
            // watchers store only text that parses as a number, so an unparsable rendering leaves
            // the descriptor as it was.
            GeneralUtils.setTextExt(viewHolderItem.mRangeFrom,parameterDescriptor.getRangeFrom());
            GeneralUtils.setTextExt(viewHolderItem.mRangeTo,parameterDescriptor.getRangeTo());
            GeneralUtils.setTextExt(viewHolderItem.mPrefRangeFrom,parameterDescriptor.getPreferableRangeFrom());
            GeneralUtils.setTextExt(viewHolderItem.mPrefRangeTo,parameterDescriptor.getPreferableRangeTo());
            GeneralUtils.setTextExt(viewHolderItem.mDecPlaces,parameterDescriptor.getRoundDecimalPlaces());

            // The warning background is set here; setTextExt above clears it through the name
            // field's TextListenerGeneral, as typing does.
            if (mDataset.getParameterNameEmptyFlag().get(position)){
                // The colour is looked up by resource name and parsed with Color.parseColor, so
                // the resource must resolve to a hex string. When the flag is false, this method
                // does not change the background.
                String colorRez = "category_editor_bad_input";
                String colorHex = GeneralUtils.getColorResourceByName(colorRez, context);
                viewHolderItem.mParameterName.setBackgroundColor(Color.parseColor(colorHex));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Bind reads getParameterNameEmptyFlag at every position up to this count, so the flag
        // list must be at least as long as the descriptor list.
        return mDataset.getParameterDescriptors().size();
    }


    /**
     * Views are looked up and listeners attached once per holder; on rebind, only the listeners'
     * positions change.
     */
    class ViewHolderItem extends RecyclerView.ViewHolder {
        public TextView mParameterName;
        public TextView mUnits;
        public AppCompatSpinner mParameterType;
        public TextView mRangeFrom;
        public TextView mRangeTo;
        public TextView mPrefRangeFrom;
        public TextView mPrefRangeTo;
        public TextView mDecPlaces;
        public LinearLayout containerNumberFields;

        public TextListenerParameterName textListenerParameterName;
        public TextListenerUnits textListenerUnits;
        public TextListenerRangeFrom textListenerRangeFrom;
        public TextListenerRangeTo textListenerRangeTo;
        public TextListenerPrefRangeFrom textListenerPrefRangeFrom;
        public TextListenerPrefRangeTo textListenerPrefRangeTo;
        public TextListenerRoundDecimalPlaces textListenerRoundDecimalPlaces;

        public ItemSelectedListenerParamType itemSelectedListenerParamType;

        public ViewHolderItem(View v, TextListenerParameterName textListenerParameterName,
                              TextListenerUnits textListenerUnits, TextListenerRangeFrom textListenerRangeFrom,
                              TextListenerRangeTo textListenerRangeTo, TextListenerPrefRangeFrom textListenerPrefRangeFrom,
                              TextListenerPrefRangeTo textListenerPrefRangeTo, TextListenerRoundDecimalPlaces textListenerRoundDecimalPlaces) {
            super(v);
            mParameterName = (TextView)v.findViewById(R.id.text_dialog_parameter_name);
            mUnits = (TextView)v.findViewById(R.id.text_dialog_units);
            mParameterType = (AppCompatSpinner)v.findViewById(R.id.spinner_parameter_type);
            mRangeFrom = (TextView)v.findViewById(R.id.text_dialog_range_from);
            mRangeTo = (TextView)v.findViewById(R.id.text_dialog_range_to);
            mPrefRangeFrom = (TextView)v.findViewById(R.id.text_dialog_pref_range_from);
            mPrefRangeTo = (TextView)v.findViewById(R.id.text_dialog_pref_range_to);
            mDecPlaces = (TextView)v.findViewById(R.id.text_dialog_dec_places);
            containerNumberFields = (LinearLayout)v.findViewById(R.id.container_number_fields);

            this.textListenerParameterName = textListenerParameterName;
            mParameterName.addTextChangedListener(textListenerParameterName);

            // The name field is the only field with a second watcher. It is added after the
            // dataset watcher and is built around this field alone.
            TextWatcher SimpleWatcher = new TextListenerGeneral(mParameterName);
            mParameterName.addTextChangedListener(SimpleWatcher);

            this.textListenerUnits = textListenerUnits;
            mUnits.addTextChangedListener(textListenerUnits);
            this.textListenerRangeFrom = textListenerRangeFrom;
            mRangeFrom.addTextChangedListener(textListenerRangeFrom);
            this.textListenerRangeTo = textListenerRangeTo;
            mRangeTo.addTextChangedListener(textListenerRangeTo);
            this.textListenerPrefRangeFrom = textListenerPrefRangeFrom;
            mPrefRangeFrom.addTextChangedListener(textListenerPrefRangeFrom);
            this.textListenerPrefRangeTo = textListenerPrefRangeTo;
            mPrefRangeTo.addTextChangedListener(textListenerPrefRangeTo);
            this.textListenerRoundDecimalPlaces = textListenerRoundDecimalPlaces;
            mDecPlaces.addTextChangedListener(textListenerRoundDecimalPlaces);

            // The spinner listener gets this card's number-fields container, so choosing a type
            // shows or hides the container immediately.
            itemSelectedListenerParamType = new ItemSelectedListenerParamType(containerNumberFields);
            mParameterType.setOnItemSelectedListener(itemSelectedListenerParamType);
        }
    }

    private ArrayAdapter<CharSequence> adapter;

    /**
     * The order of R.array.parameter_type_options must match the index mapping in fillSpinner and
     * onItemSelected.
     */
    private void initSpinner(View parent){
        AppCompatSpinner s = (AppCompatSpinner) parent.findViewById(R.id.spinner_parameter_type);
        adapter = ArrayAdapter.createFromResource(
                context,
                R.array.parameter_type_options,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
    }

    private void fillSpinner(ParameterDescriptor parameterDescriptor, ViewHolderItem viewHolderItem){
        // A NUMBER type maps to 0 and TEXT to 1. Any other ParameterType keeps index 0.
        int selItemPos = 0;
        switch (parameterDescriptor.getParameterType()){
            case NUMBER:
                selItemPos = 0;
                break;
            case TEXT:
                selItemPos = 1;
                break;
        }
        viewHolderItem.mParameterType.setSelection(selItemPos);
        // Only TEXT hides the container here. Setting it back to VISIBLE happens only in
        // ItemSelectedListenerParamType when index 0 is selected.
        if (parameterDescriptor.getParameterType() == ParameterType.TEXT){
            viewHolderItem.containerNumberFields.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the name field into the descriptor on every change and clears the empty-name flag
     * when the text actually differs.
     */
    private class TextListenerParameterName implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Comparing with the stored name keeps the flag set while bind re-writes the same
            // name. For example, with a stored name "" and the flag true, bind writes "", which is
            // equal, so the flag stays true. If the user then types "a", the text differs, the
            // flag becomes false, and the name becomes "a". A null stored name would throw here.
            if (!mDataset.getParameterDescriptors().get(position).getName().equals(s.toString())){
                mDataset.getParameterNameEmptyFlag().set(position, false);
            }
            mDataset.getParameterDescriptors().get(position).setName(s.toString());
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerUnits implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A null units name stays null while the field is empty, for example when bind fills a
            // descriptor that has no units. Once the units name is non-null, clearing the field
            // stores "" and not null.
            if (mDataset.getParameterDescriptors().get(position).getUnitsName() != null || s.length() != 0) {
                mDataset.getParameterDescriptors().get(position).setUnitsName(s.toString());
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerRangeFrom implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Double.parseDouble throws on partial input such as "", "-" or "1e", and the
                // catch keeps the last stored value. Typing "-5" therefore fails on "-" and then
                // stores -5.0. Clearing the field leaves the last number in place.
                mDataset.getParameterDescriptors().get(position).setRangeFrom(Double.parseDouble(s.toString()));
            }catch(Exception e){
                // Not a number: keep the previous value
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerRangeTo implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The rule is the same as for the lower bound: only text that fully parses
                // replaces the stored upper bound, and there is no check that it is not below
                // rangeFrom.
                mDataset.getParameterDescriptors().get(position).setRangeTo(Double.parseDouble(s.toString()));
            }catch(Exception e){
                // Not a number: keep the previous value
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerPrefRangeFrom implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Parsing works as for the range fields. An empty or partial entry keeps the
                // previous preferable lower bound.
                mDataset.getParameterDescriptors().get(position).setPreferableRangeFrom(Double.parseDouble(s.toString()));
            }catch(Exception e){
                // Not a number: keep the previous value
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerPrefRangeTo implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // A preferable upper bound is stored only when the whole field parses as a double.
                mDataset.getParameterDescriptors().get(position).setPreferableRangeTo(Double.parseDouble(s.toString()));
            }catch(Exception e){
                // Not a number: keep the previous value
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }
    private class TextListenerRoundDecimalPlaces implements TextWatcher {
        private int position;
        public void updatePosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Integer.parseInt rejects "2.5" and "", so in those cases the stored decimal
                // places stay as they were. A signed value such as "-1" parses and is stored.
                mDataset.getParameterDescriptors().get(position).setRoundDecimalPlaces(Integer.parseInt(s.toString()));
            }catch(Exception e){
                // Not a number: keep the previous value
            }
        }
        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Keeps the descriptor's type and this card's number-field visibility in step with the
     * spinner's selection.
     */
    private class ItemSelectedListenerParamType implements AdapterView.OnItemSelectedListener{
        private LinearLayout containerNumberFields;
        private int position;

        public ItemSelectedListenerParamType(LinearLayout containerNumberFields) {
            this.containerNumberFields = containerNumberFields;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The NUMBER default applies to any index other than 0 or 1, and the container
            // visibility is then left unchanged.
            ParameterType parameterType = ParameterType.NUMBER;
            switch (pos){
                case 0:
                    containerNumberFields.setVisibility(View.VISIBLE);
                    parameterType = ParameterType.NUMBER;
                    break;
                case 1:
                    containerNumberFields.setVisibility(View.GONE);
                    parameterType = ParameterType.TEXT;
                    break;
            }
            // The selected type is written back on every selection the spinner reports, including
            // any that follow the setSelection call made during bind.
            mDataset.getParameterDescriptors().get(position).setParameterType(parameterType);
        }
        /**
         * When nothing is selected, the descriptor and the container are left unchanged.
         */
        @Override public void onNothingSelected(AdapterView<?> parent) {}
    }
}
