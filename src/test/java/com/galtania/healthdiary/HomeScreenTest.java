package com.galtania.healthdiary;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeScreenTest {

    @Test
    public void firstStartShowsTheFourActiveSystemCategories() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);

        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
        }
        assertEquals(List.of("Weight", "Blood pressure", "Blood sugar", "Cholesterol"), names);
    }
}
