/*
 * Wraps one category's records and descriptors for a list screen. getView builds one row per
 * record and exportcsv writes every record to a file and offers it through a share chooser. Both
 * pair the values in a record with descriptors by index, so value order must match descriptor
 * order. getView also builds the smartDate list as it goes, as a side effect.
 */
package com.galtania.healthdiary.dataobject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtania.healthdiary.R;
import com.galtania.healthdiary.utils.GeneralUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class DataForAdapterCategoryDetails {
    private ArrayList<ParameterRecord> parameterRecords;
    private ParameterDescriptor[] parameterDescriptors;
    /**
     * Gains one "date    time" entry per getView call for a valid position, in call order; a
     * position drawn twice adds two entries.
     */
    private ArrayList<String> smartDate;
    private Context context;
    /**
     * getView appends 1, 2 or 3 to this base for the first three numeric columns; from the fourth
     * on, it uses the base name alone.
     */
    private String COLOR_NAME_BASE = "category_details_num_value";

    static final String SEPARATOR = "\t";
    /**
     * Sets the timestamp format used in the export, such as 2020-01-31 14:05:00.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    public DataForAdapterCategoryDetails(ParameterRecord[] parameterRecords, ParameterDescriptor[] parameterDescriptors,
                                         Context context) {
        // The ArrayList copies the array's elements, so this list can grow or shrink without
        // touching the caller's array.
        this.parameterRecords = new ArrayList<ParameterRecord>(Arrays.asList(parameterRecords));
        this.parameterDescriptors = parameterDescriptors;
        this.context = context;
        smartDate = new ArrayList<>();
    }

    /**
     * Resolves tableName through string resources, for both the file name and the share subject.
     * It writes a header line and then one line per record into the app directory, and then opens
     * a chooser to send the file.
     */
    public void exportcsv(String tableName){
        int recordSize = parameterRecords.size();
        int parDescLength = parameterDescriptors.length;

        String dirFullName = GeneralUtils.getDirFullName(context);
        tableName = GeneralUtils.getStringResourceByName(tableName, context);

        // A slash in the name would point into a folder that does not exist.
        File file = new File(dirFullName, tableName.replace('/', '_') + ".csv");

        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);

        try {
            // Written as UTF-16 rather than the platform default encoding.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-16"));

            // The first header cell is an empty quoted string above the date column. Every cell,
            // including the last, is quoted and followed by a tab, so each line ends with a
            // separator.
            String fieldNames = "\"\"" + SEPARATOR;
            for (int i = 0; i < parDescLength; i++) {
                fieldNames += "\"" + GeneralUtils.getStringResourceByName(
                        parameterDescriptors[i].getName(), context) + "\"" + SEPARATOR;
            }
            bw.write(fieldNames);
            bw.newLine();

            for (int i = 0; i < recordSize; i++) {
                String valuesPerLine = "";

                // Each row starts with the record's creation time. String values are quoted as
                // they are. Any other value is cast to Double and rounded to the decimal places of
                // descriptor j.
                valuesPerLine += "\"" + sdf.format(parameterRecords.get(i).getCreateDate()) + "\"" + SEPARATOR;

                ParameterValue[] parValues = parameterRecords.get(i).getParametersValues();
                for (int j = 0; j < parValues.length; j++) {
                    if (parValues[j].getValue() instanceof String) {
                        valuesPerLine += "\"" + ((String) parValues[j].getValue()) + "\"" + SEPARATOR;
                    } else {
                        valuesPerLine += "\"" + GeneralUtils.roundNumberByDecimalPlaces(
                                (Double) parValues[j].getValue(),
                                parameterDescriptors[j].getRoundDecimalPlaces()) + "\"" + SEPARATOR;
                    }
                }
                bw.write(valuesPerLine);
                bw.newLine();
            }

            bw.flush();
            bw.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Keeps the file readable by its owner alone; the app receiving the URI reads it
                // through the file provider's grant. The method exists only from GINGERBREAD on.
                file.setReadable(true , true);
            }

            Uri csv = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/csv");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, tableName);
            sendIntent.putExtra(Intent.EXTRA_STREAM, csv);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser titled "Email:" lets the user pick any app that accepts text/csv through
            // ACTION_SEND.
            context.startActivity(Intent.createChooser(sendIntent, "Email:"));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.err_uncaught, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * method processes the data from which you want to make View for ListView
     *
     * @param position - position of the View for displaying
     * @return converted View
     */
    public View getView(int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linlayout = null;

        // Any position at or beyond the record count returns null without touching smartDate.
        if (position < parameterRecords.size()) {
            String date = GeneralUtils.getLocalDate(parameterRecords.get(position).getCreateDate());
            String time = GeneralUtils.getSmartTime(parameterRecords.get(position).getCreateDate(), context);
            smartDate.add(date + "    " + time);

            ParameterValue[] parValues = parameterRecords.get(position).getParametersValues();

            linlayout = (LinearLayout) inflater.inflate(R.layout.inflatable_cat_details_linear_layout, null, false);
            // Counts only numeric values, so text values do not use up a color. For values [num,
            // text, num, num, num], the numeric colors are base1, base2, base3, then the plain
            // base.
            int printColInLine = 0;
            for (int i = 0; i < parValues.length; i++) {
                if (parValues[i].getValue() instanceof String) {
                    TextView view = (TextView) inflater.inflate(R.layout.inflatable_cat_details_text_val, null, false);
                    view.setText((String) parValues[i].getValue());
                    linlayout.addView(view);
                } else {
                    TextView view = (TextView) inflater.inflate(R.layout.inflatable_cat_details_num_val, null, false);
                    view.setText(GeneralUtils.roundNumberByDecimalPlaces(
                            (Double) parValues[i].getValue(), parameterDescriptors[i].getRoundDecimalPlaces()));
                    printColInLine++;
                    view.setTextColor(Color.parseColor(GeneralUtils.getColorResourceByName(
                            printColInLine > 3 ? COLOR_NAME_BASE : COLOR_NAME_BASE + Integer.toString(printColInLine), context)));
                    linlayout.addView(view);

                    // Each numeric value is followed by its units label, looked up by the
                    // descriptor's units name in string resources.
                    TextView unitsView = (TextView) inflater.inflate(R.layout.inflatable_cat_details_units, null, false);
                    unitsView.setText(GeneralUtils.getStringResourceByName(parameterDescriptors[i].getUnitsName(), context));
                    linlayout.addView(unitsView);
                }
            }
        }
        return linlayout;
    }

    public int getCount() {
        // Agrees with getView: positions 0 to getCount()-1 produce rows.
        return parameterRecords.size();
    }


    public ArrayList<ParameterRecord> getParameterRecords() {
        return parameterRecords;
    }

    public void setParameterRecords(ArrayList<ParameterRecord> parameterRecords) {
        this.parameterRecords = parameterRecords;
    }

    public ArrayList<String> getSmartDate() {
        return smartDate;
    }

    public void setSmartDate(ArrayList<String> smartDate) {
        this.smartDate = smartDate;
    }
}
