/*
 * Generates synthetic metric data: one timeslice per minute going back from the current clock
 * time. The values climb by one per minute from a random starting point below 100. The array form
 * repeats this for each id.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@TSCodeGen(exclude=true)
public class MetricDataHelper {
    public static MetricData getFakeMetricData(long metricId, TimeRangeSpecifier timeRangeSpecifier) {
        MetricData metricData = new MetricData();
        metricData.setMetricId(metricId);
        List<MetricDataTimeslice> timeSlices = new ArrayList<MetricDataTimeslice>();
        long now = ClockUtils.getCurrentTime();
        long oneMin = 60000;
        // Defaults to 1440 minutes (24 hours) when the range reports a negative duration; a
        // duration of 0 gives no timeslices at all.
        int goBackMin = 1440;
        if (timeRangeSpecifier.getDurationInMinutes() >= 0) {
            goBackMin = timeRangeSpecifier.getDurationInMinutes();
        }
        int metricValueInt = 0;
        int randomOffset = new Random().nextInt(100);
        for (int i = 0; i < goBackMin; i ++) {
            MetricDataTimeslice timeSlice = new MetricDataTimeslice();
            timeSlice.setStartTime(now - (oneMin * i));
            MetricValue metricValue = new MetricValue();
            // Slices run newest first; e.g. with offset 42 and duration 3 the slices start at now,
            // now-60000 and now-120000 with values 42, 43 and 44.
            metricValueInt = randomOffset + i;
            metricValue.setValue(metricValueInt);
            timeSlice.setMetricValue(metricValue);
            timeSlices.add(timeSlice);
        }
        metricData.setDataTimeslices(CollectionHelper.collectionToArray(timeSlices, new MetricDataTimeslice[0]));
        return metricData;
    }

    public static MetricData[] getFakeMetricData(long[] metricIds, TimeRangeSpecifier timeRangeSpecifier) {
        List<MetricData> retDataList = new ArrayList<MetricData>();
        // Each id gets its own call, so each metric draws a separate random offset.
        for(long id: metricIds) {
            retDataList.add(getFakeMetricData(id, timeRangeSpecifier));
        }
        return CollectionHelper.collectionToArray(retDataList, new MetricData[0]);
    }
}
