package com.galtania.healthdiary.utils;

import android.support.v7.app.AppCompatActivity;

import com.galtania.healthdiary.dataobject.DataForAdapterCategoryDetails;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.healthdiary;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GraphBuilderTest {

    private static ParameterRecord record(long time, Object... values) {
        ParameterValue[] parameterValues = new ParameterValue[values.length];
        for (int i = 0; i < values.length; i++) {
            parameterValues[i] = new ParameterValue(null, null, 10L + i, values[i]);
        }
        return new ParameterRecord(null, null, new Date(time), parameterValues);
    }

    @Test
    public void oneTimeSeriesPerNumberParameterInTimeOrder() {
        AppCompatActivity activity = Robolectric.buildActivity(healthdiary.class).setup().get();
        ParameterRecord[] records = {record(3000, 1.5, "note", 7.0), record(1000, 2.5, "x", "not a number")};
        GraphBuilder builder = new GraphBuilder(activity,
                new DataForAdapterCategoryDetails(records, new ParameterDescriptor[3], activity));

        XYMultipleSeriesDataset dataset = builder.buildDateDataset(builder.data.getParameterRecords());

        assertEquals(2, dataset.getSeriesCount());
        assertEquals(1000, dataset.getSeriesAt(0).getX(0), 0);
        assertEquals(2.5, dataset.getSeriesAt(0).getY(0), 0);
        assertEquals(1.5, dataset.getSeriesAt(0).getY(1), 0);
        assertEquals(1, dataset.getSeriesAt(1).getItemCount());
    }
}
