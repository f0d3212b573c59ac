/*
 * Fills a RecyclerView whose row 0 is a header card with the user's age, weight and height, and
 * whose later rows are one card per category, so adapter position p shows category index p - 1.
 * onCreateViewHolder inflates one of two layouts by the type getItemViewType picks.
 * onBindViewHolder first clears a reused item card, then writes the latest record's time, date and
 * formatted values, and builds ruler views for its Double values. A ruler's scale comes from the
 * descriptor's preferable range, or from a method of this adapter called by name through
 * callFunction, such as sysweight. Each item card's click listener opens CategoryDetails with the
 * category id.
 */
package com.galtania.healthdiary.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtania.healthdiary.CategoryDetails;
import com.galtania.healthdiary.R;
import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.DataForAdapterHomeScreen;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.Mass;
import com.galtania.healthdiary.viewes.ruler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

public class AdapterHomeScreen extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Intent extra key under which the click listener passes the chosen category's Long id to
     * CategoryDetails.
     */
    public static final String CATEGORY_ID_MESSAGE = "com.galtania.healthdiary.categoryid";

    //for header
    public static final int TYPE_HEADER = 0;
    //normal elements
    public static final int TYPE_ITEM = 1;

    /**
     * Source of both the header's user info and the category array; getItemCount, every bind and
     * every click read it directly, so its category order is the order the cards show.
     */
    private DataForAdapterHomeScreen mDataset;

    /**
     * Used for strings, colors and display metrics while binding, and for starting CategoryDetails
     * on a click.
     */
    private Context context;

    public AdapterHomeScreen(DataForAdapterHomeScreen mDataset, Context context) {
        this.mDataset = mDataset;
        this.context = context;
    }


    /**
     * Picks the layout by the type from getItemViewType; a type other than the two constants
     * leaves vh null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        //Different view for header elements
        switch (viewType) {
            case TYPE_HEADER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflatable_card_view_header, parent, false);
                vh = new ViewHolderHeader(v);
                break;
            }
            case TYPE_ITEM: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflatable_card_view_item, parent, false);
                vh = new ViewHolderItem(v);
                break;
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Any exception while binding is printed, leaving the card partly filled rather than
        // crashing the list.
        try {


            // Item cards sit one position after their category because position 0 is the header,
            // e.g. position 3 shows categories[2].
            if (holder instanceof ViewHolderItem) {
                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                // A recycled holder still carries the previous card's texts and rulers; clearing
                // first keeps stale values from showing when the new category has fewer values or
                // no records.
                viewHolderItem.clearAll();

                // The listener belongs to the holder, not the category, so its index must be
                // refreshed on every bind or a click would open the category the holder showed
                // before.
                viewHolderItem.goCategoryDetailsClickListener.updatePosition(position - 1);
                final Category category = mDataset.getCategories()[position - 1];

                ParameterRecord[] parametersRecords = category.getParametersRecords();

                if (parametersRecords != null && parametersRecords.length != 0) {
                    // Element 0 is taken as the latest record, so records are expected newest
                    // first; with no records the time and date stay empty.
                    ParameterRecord lastRecord = parametersRecords[0];
                    viewHolderItem.mSmartTime.setText(GeneralUtils.getSmartTime(lastRecord.getCreateDate(), context));
                    viewHolderItem.mDate.setText(GeneralUtils.getLocalDate(lastRecord.getCreateDate()));
                }


                viewHolderItem.mCategoryName.setText(GeneralUtils.getStringResourceByName(category.getName(), context));

                // The map's keys match the card's fixed slots, so the card has room for three
                // values, three indicators and four delimiters.
                HashMap<String, String> textValues = GeneralUtils.getFormattedValues(category);
                GeneralUtils.setTextExt(viewHolderItem.mValue1, textValues.get("value1"));
                GeneralUtils.setTextExt(viewHolderItem.mValue2, textValues.get("value2"));
                GeneralUtils.setTextExt(viewHolderItem.mValue3, textValues.get("value3"));

                GeneralUtils.setTextExt(viewHolderItem.mIndicator1, textValues.get("indicator1"));
                GeneralUtils.setTextExt(viewHolderItem.mIndicator2, textValues.get("indicator2"));
                GeneralUtils.setTextExt(viewHolderItem.mIndicator3, textValues.get("indicator3"));

                GeneralUtils.setTextExt(viewHolderItem.mDelimiter1, textValues.get("delimiter1"));
                GeneralUtils.setTextExt(viewHolderItem.mDelimiter2, textValues.get("delimiter2"));
                GeneralUtils.setTextExt(viewHolderItem.mDelimiter3, textValues.get("delimiter3"));
                GeneralUtils.setTextExt(viewHolderItem.mDelimiter4, textValues.get("delimiter4"));


                GeneralUtils.setTextColorExt(viewHolderItem.mIndicator1, textValues.get("indicator1Color"), context);
                GeneralUtils.setTextColorExt(viewHolderItem.mIndicator2, textValues.get("indicator2Color"), context);
                GeneralUtils.setTextColorExt(viewHolderItem.mIndicator3, textValues.get("indicator3Color"), context);


                if (parametersRecords != null && parametersRecords.length > 0) {
                    /*fill rules*/


                    // kept across iterations so values with the same units share one ruler
                    ruler r = null;

                    // Colors are read once per bind; the value 1 and value 2 colors go to a
                    // ruler's two items, and the value 3 color replaces item 1 on a ruler started
                    // at value index 2 or later.
                    final int backColor = context.getResources().getColor(R.color.home_cardview_ruler_bgr);

                    final int mRulerColor1 = context.getResources().getColor(R.color.home_cardview_value1);
                    final int mRulerColor2 = context.getResources().getColor(R.color.home_cardview_value2);
                    final int mRulerColor3 = context.getResources().getColor(R.color.home_cardview_value3);


                    // Rulers follow the latest record only; values and descriptors are paired by
                    // index k, which advances with i, so descriptor k must describe value k.
                    ParameterValue[] parameterValues = parametersRecords[0].getParametersValues();
                    ParameterDescriptor[] parameterDescriptors = category.getParametersDescriptor();

                    // prevUnits starts empty and r null, so the first Double value starts a new
                    // ruler; unitsCounter is the slot of the current value inside its ruler.
                    String prevUnits = "";
                    int length = parameterValues.length;
                    int unitsCounter = 0;
                    int k = 0;

                    // Example with three Double values in units A, A, B: k=0 starts a ruler, slot
                    // 0; k=1 has matching units and counter 0, so it joins, the ruler grows to
                    // 90dp and the counter becomes 1; k=2 has other units, so it starts a second
                    // ruler at slot 0, colored with value 3's color and with no top margin.
                    for (int i = 0; i < length; i++) {
                        if (parameterDescriptors.length > k) {
                            // A value joins the previous ruler when there is one, its units match
                            // the last ones and that ruler holds at most two values so far, or when
                            // the value is not a Double; the shared ruler is grown from 60dp to 90dp.
                            if (r != null && prevUnits.equals(parameterDescriptors[k].getUnitsName()) && unitsCounter <= 1
                                    || !(parameterValues[k].getValue() instanceof Double)) {
                                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());

                                // r is still null if the very first value is not a Double; such a
                                // value has no ruler to join.
                                if (r != null) {
                                    r.getLayoutParams().height = height;
                                    r.requestLayout();
                                }
                                unitsCounter++;
                            } else {
                                prevUnits = parameterDescriptors[k].getUnitsName();
                                // isNew decides whether a ruler view is created and added to
                                // mRulerLayout, or taken from mR1 at slot k.
                                if (viewHolderItem.isNew) {
                                    r = new ruler(context);
                                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                                    // Rulers get 10dp margins on every side; one started at value
                                    // index 2 or later drops its top margin so it sits close to
                                    // the ruler above.
                                    int marginsPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                                    LinearLayout.LayoutParams rulerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                                    rulerParams.setMargins(marginsPx, marginsPx, marginsPx, marginsPx);
                                    r.mItem1Color = mRulerColor1;
                                    r.mItem2Color = mRulerColor2;
                                    if (k > 1) {
                                        r.mItem1Color = mRulerColor3;
                                        rulerParams.setMargins(marginsPx, 0, marginsPx, marginsPx);
                                    }
                                    r.setLayoutParams(rulerParams);
                                    r.setBackgroundColor(backColor);
                                    viewHolderItem.mRulerLayout.addView(r);
                                } else {
                                    r = viewHolderItem.mR1.get(k);
                                }
                                unitsCounter = 0;
                            }
                        } else {

                            // Values past the end of the descriptor array get no ruler.
                            r = null;
                        }

                        // Storing the ruler at index k lets a bind with isNew false fetch it by
                        // the same value index.
                        if (viewHolderItem.isNew && r != null && parameterValues[k].getValue() instanceof Double) {
                            // Slots of values stored without a ruler stay empty.
                            viewHolderItem.mR1.setSize(k);
                            viewHolderItem.mR1.add(k, r);
                        }

                        if (parameterValues[k].getValue() instanceof Double) {
                            Double displayed = ((Double) parameterValues[k].getValue());
                            if (parameterDescriptors.length > k) {

                                Double rangeFrom = parameterDescriptors[k].getPreferableRangeFrom();
                                Double rangeTo = parameterDescriptors[k].getPreferableRangeTo();


                                String func = parameterDescriptors[k].getFunction();

                                // A fixed scale needs both ends of the preferable range; otherwise
                                // the ruler gets only the value.
                                if ((rangeFrom != null && rangeTo != null)) {
                                    r.setScope(unitsCounter, displayed.floatValue(), rangeFrom.floatValue(), rangeTo.floatValue());
                                } else {
                                    if (displayed != null) {
                                        r.setScope(unitsCounter, displayed.floatValue());
                                    }
                                }

                                // Any parameter whose name contains "weight" is scaled by
                                // sysweight, overriding the descriptor's own function.
                                if (parameterDescriptors[k].getName().contains("weight")) {
                                    func = "sysweight";
                                }

                                if (func != null && func.length() > 0) {
                                    // The name is looked up on this adapter, so it must be a
                                    // public method taking one String and returning a double,
                                    // answering "min" and "max".
                                    double min = callFunction(func, "min");
                                    double max = callFunction(func, "max");
                                    // A failed function gives 0 for both and keeps the range above.
                                    if (max > min) {
                                        r.setScope(unitsCounter, displayed.floatValue(), (float) min, (float) max);
                                    }
                                }
                            } else {
                                if (displayed != null) {
                                    r.setScope(unitsCounter, displayed.floatValue());
                                }
                            }
                        }
                        k++;
                    }

                    /*fill rules*/
                }

            } else if (holder instanceof ViewHolderHeader) {
                /*fill header block*/

                UserInfo userInfo = mDataset.getUserInfo();


                // Texts are built as HTML so the unit can be shrunk with small tags; without a
                // weight the header shows 0, and without a height it shows nothing.
                String age = GeneralUtils.getAgeFromBirthdate(userInfo.getBirthdate(), context);

                String weight = "0";
                if (userInfo.getWeightValue() != null) {
                    String preffered = GeneralUtils.roundNumberByDecimalPlaces((Double) userInfo.getWeightValue().getValue(), userInfo.getWeightDescriptor().getRoundDecimalPlaces().intValue());
                    String pref_unit = "<small>" + GeneralUtils.getStringResourceByName(userInfo.getWeightDescriptor().getUnitsName(), context) + "</small>";
                    weight = preffered + " "  + pref_unit;
                }

                String height = "";
                if (userInfo.getHeightValue() != null) {

                    String preffered = GeneralUtils.formatHeight(((Double) userInfo.getHeightValue().getValue()), userInfo.getHeightDescriptor());

                    // For FOOT the formatted height is shown alone, with no unit text appended.
                    if (!userInfo.getHeightDescriptor().getUnitsName().equals("FOOT")) {
                        String pref_unit = "<small>" + GeneralUtils.getStringResourceByName(userInfo.getHeightDescriptor().getUnitsName(), context) + "</small>";
                        height = preffered + " "  + pref_unit;
                    } else {
                        height = preffered;
                    }

                }

                ((ViewHolderHeader) holder).mTextAge.setText(Html.fromHtml(age));
                ((ViewHolderHeader) holder).mTextWeight.setText(Html.fromHtml(weight));
                ((ViewHolderHeader) holder).mTextHeight.setText(Html.fromHtml(height));

                /*fill header block*/

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return mDataset.getCategories().length + 1;
    }

    @Override
    public int getItemViewType(int position) {

        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    /**
     * Holds the views of one category card, the rulers built for it and its click listener; mR1 is
     * indexed by value index k, with empty slots for values that got no ruler.
     */
    class ViewHolderItem extends RecyclerView.ViewHolder {//here we add all possible fields
        public TextView mCategoryName;
        public TextView mSmartTime;
        public TextView mDate;
        public TextView mValue1;
        public TextView mValue2;
        public TextView mValue3;
        public TextView mIndicator1;
        public TextView mIndicator2;
        public TextView mIndicator3;
        public TextView mDelimiter1;
        public TextView mDelimiter2;
        public TextView mDelimiter3;
        public TextView mDelimiter4;

        public LinearLayout mRulerLayout;

        public LinearLayout mLayout;

        public Vector<ruler> mR1;
        public GoCategoryDetailsClickListener goCategoryDetailsClickListener;

        /**
         * Read by onBindViewHolder to choose between creating rulers and reusing the ones in mR1.
         */
        public boolean isNew = true;

        public ViewHolderItem(View itemView) {
            super(itemView);
            mCategoryName = (TextView) itemView.findViewById(R.id.category_name);
            mSmartTime = (TextView) itemView.findViewById(R.id.smart_time);
            mDate = (TextView) itemView.findViewById(R.id.date);
            mValue1 = (TextView) itemView.findViewById(R.id.value1);
            mValue2 = (TextView) itemView.findViewById(R.id.value2);
            mValue3 = (TextView) itemView.findViewById(R.id.value3);
            mIndicator1 = (TextView) itemView.findViewById(R.id.value1_indicator);
            mIndicator2 = (TextView) itemView.findViewById(R.id.value2_indicator);
            mIndicator3 = (TextView) itemView.findViewById(R.id.value3_indicator);
            mDelimiter1 = (TextView) itemView.findViewById(R.id.value_delimiter1);
            mDelimiter2 = (TextView) itemView.findViewById(R.id.value_delimiter2);
            mDelimiter3 = (TextView) itemView.findViewById(R.id.value_delimiter3);
            mDelimiter4 = (TextView) itemView.findViewById(R.id.value_delimiter4);

            mLayout = (LinearLayout) itemView.findViewById(R.id.card_view_layout);

            mRulerLayout = (LinearLayout) itemView.findViewById(R.id.card_ruler_layout);

            mR1 = new Vector<ruler>();

            // One listener per holder, created once and retargeted by updatePosition on each bind.
            goCategoryDetailsClickListener = new AdapterHomeScreen.GoCategoryDetailsClickListener();
            mLayout.setOnClickListener(goCategoryDetailsClickListener);

        }

        /**
         * Resets every text and drops the rulers from both mR1 and the layout, so the next bind
         * starts from an empty card.
         */
        public void clearAll(){
            mCategoryName.setText("");
            mSmartTime.setText("");
            mDate.setText("");
            mValue1.setText("");
            mValue2.setText("");
            mValue3.setText("");
            mIndicator1.setText("");
            mIndicator2.setText("");
            mIndicator3.setText("");
            mDelimiter1.setText("");
            mDelimiter2.setText("");
            mDelimiter3.setText("");
            mDelimiter4.setText("");
            mR1.clear();
            mRulerLayout.removeAllViews();
        }

    }

    /**
     * Holds the three header texts, filled in onBindViewHolder from the user info.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {//here we add all possible fields
        public TextView mTextAge;
        public TextView mTextWeight;
        public TextView mTextHeight;


        public ViewHolderHeader(View itemView) {
            super(itemView);
            mTextAge = (TextView) itemView.findViewById(R.id.age_text);
            mTextWeight = (TextView) itemView.findViewById(R.id.weight_text);
            mTextHeight = (TextView) itemView.findViewById(R.id.height_text);
        }
    }



    /**
     * Maps a click to the category index last given to updatePosition, which is the adapter
     * position minus one, and starts CategoryDetails with that category's id.
     */
    private class GoCategoryDetailsClickListener implements View.OnClickListener {
        /**
         * Stays 0 until the first bind sets it.
         */
        private int position;

        public GoCategoryDetailsClickListener() {
        }

        public void updatePosition(int newPosition) {
            this.position = newPosition;
        }

        @Override
        public void onClick(View v) {
            Long categoryId = mDataset.getCategories()[position].getId();

            Intent intent = new Intent(context, CategoryDetails.class);
            intent.putExtra(CATEGORY_ID_MESSAGE, categoryId);
            context.startActivity(intent);
        }
    }



    /**
     * Calls the public method of this adapter named name with one String argument and unboxes its
     * Double result; any failure, such as no such method, an exception inside it or a non-Double
     * result, prints the error and gives 0.
     */
    public double callFunction(String name, String argument)
    {
        try {
            Method method = getClass().getMethod(name, String.class);

            Object dblResult =  method.invoke(this, argument);

            return (Double) dblResult;

        } catch(Exception e) {
            System.err.println(e.toString());
            return 0;
        }
    }

    /**
     * Returns the weight for a BMI of 18.5 ("min") or 24.9 ("max") at the user's height: the
     * height is converted to SI metres, squared and scaled, and the kilogram result is converted
     * to the weight descriptor's current unit. E.g. h = 1.80 m gives 18.5 × 3.24 = 59.94 kg and
     * 24.9 × 3.24 = 80.676 kg. Any other mode converts 0.
     */
    public double sysweight(String targetMode){

        /**
         * MIN = 18.5 * Height ^ 2
         MAX = 24.9 * Height ^ 2
         */
        UserInfo userInfo = mDataset.getUserInfo();
        ParameterValue height = userInfo.getHeightValue();
        ParameterDescriptor heightDesc = userInfo.getHeightDescriptor();
        ParameterDescriptor weightDesc = userInfo.getWeightDescriptor();
        double h = heightDesc.getUnitsClass().convertToSI((Double)height.getValue());
        double res = 0;

        if(targetMode.equals("min")){
            res = 18.5*h*h;
        }

        if(targetMode.equals("max")){
            res = 24.9*h*h;
        }

        return weightDesc.getUnitsClass().convert(res, Mass.MassUnits.KILOGRAM, weightDesc.getUnitsClass().getCurrentUnit());

    }


}
