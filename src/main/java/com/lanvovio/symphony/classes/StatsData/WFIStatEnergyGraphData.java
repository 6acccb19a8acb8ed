/*
 * Turns a JSON array of energy summary records into x-axis labels and two stacked bar data sets,
 * one for cooling and one for heating, for an MPAndroidChart bar chart. The constructor runs
 * processGraphData, which labels records by month or weekday and hands each record to
 * addGraphDataPoints to place bars and add to running totals. setAverage and, for long arrays,
 * setTotal then append "Avg" and "Total" bars from those totals, and setDataSets colours both
 * sets. The order matters because the average and total read the accumulator fields filled during
 * the first pass. Each bar's x position comes from fixed arithmetic, three units per slot.
 */
package com.lanvovio.symphony.classes.StatsData;

import android.content.Context;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFIStatEnergyGraphData {
    public enum Type {
        YEAR,
        WEEK,
        DAY
    }

    public ArrayList<String> xVals;
    public ArrayList<IBarDataSet> dataSets;
    public String notes;
    /**
     * DAY changes the bar spacing in addGraphDataPoints; YEAR and WEEK share one layout.
     */
    public Type type;

    /**
     * Running sums over records 2 onward, filled by addGraphDataPoints and read by setAverage and
     * setTotal.
     */
    float coolPartTotal = 0.0f;
    float coolFullTotal = 0.0f;
    float fanTotal = 0.0f;
    float heatPartTotal = 0.0f;
    float heatFullTotal = 0.0f;
    float auxHeatTotal = 0.0f;
    /**
     * Count of leading records dropped so that at most 14 month labels or 9 weekday labels remain;
     * processGraphData sets it before placing the same record's bars.
     */
    int numberToSkip = 0;

    /**
     * The label count picks the summary bars: more than 10 labels get Avg and Total, 7 to 10 get
     * only Avg, and fewer get neither. For example, 20 records leave 14 labels, and Avg and Total
     * raise that to 16.
     */
    public WFIStatEnergyGraphData( JSONArray array, Type type) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yValsCool = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yValsHeat = new ArrayList<BarEntry>();

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

        this.type = type;

        processGraphData(xVals, yValsCool, yValsHeat, array);

        if (xVals.size() > 10) {
            setAverage(xVals, yValsCool, yValsHeat, array);
            setTotal(xVals, yValsCool, yValsHeat);
        } else if (xVals.size() > 6) {
            setAverage( xVals, yValsCool, yValsHeat, array);
        }
        //Set bars colours and titles
        setDataSets(dataSets, yValsCool, yValsHeat);

        this.dataSets = dataSets;
        this.xVals = xVals;
        notes = "";

    }

    public ArrayList<String> getxVals() {
        return xVals;
    }

    public void setxVals(ArrayList<String> xVals) {
        this.xVals = xVals;
    }

    public ArrayList<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public void setDataSets(ArrayList<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * A record whose date fails to parse gets no label but still gets bars, because
     * addGraphDataPoints runs outside the inner try. An error reading the array itself ends the
     * loop early.
     */
    private void processGraphData(ArrayList<String> xVals, ArrayList<BarEntry> yValsCool, ArrayList<BarEntry> yValsHeat, JSONArray array) {
        try {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject o = array.getJSONObject(i);
                try {
                    String summaryDate = o.getString("SummaryDate");
                    DateTime d = DateTimeFormat.forPattern("M/d/yyyy").parseDateTime(summaryDate);
                    Integer month = d.getMonthOfYear();
                    // The label is the first three letters of the default-locale month name, taken
                    // at index month − 1.
                    String monthName = (new DateFormatSymbols().getMonths()[month - 1]).substring(0, 3);
                    Integer day = d.getDayOfWeek();
                    // Joda numbers weekdays from 1 (Monday) to 7 (Sunday), while getWeekdays()
                    // puts Sunday at 1 and Saturday at 7. So Sunday's 7 becomes 1 and Monday's 1
                    // becomes 2.
                    if (day > 6) {
                        day = day - 6;
                    } else {
                        day = day + 1;
                    }
                    String dayName = (new DateFormatSymbols().getWeekdays()[day]);
                    // More than 10 records are labelled by month and trimmed to the last 14. 6 to
                    // 10 records are labelled by weekday and trimmed to the last 9, and 5 or fewer
                    // get no labels. With 20 records, numberToSkip is 6 and records 6 to 19 are
                    // labelled.
                    if (array.length() > 10) {
                        if (array.length() > 14) {
                            numberToSkip = array.length() - 14;
                        }
                        if (i >= numberToSkip) {
                            xVals.add(monthName);
                        }
                    } else if (array.length() > 5) {
                        if (array.length() > 9) {
                            numberToSkip = array.length() - 9;
                        }
                        if (i >= numberToSkip) {
                            xVals.add(dayName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                addGraphDataPoints(yValsCool, yValsHeat, o, i);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 0 always becomes an all-zero bar at x 0 and its values are ignored. Record 1 is drawn
     * but kept out of the totals, and records from 2 on are drawn and summed. That leaves size − 2
     * summed records, the divisor setAverage uses.
     */
    private void addGraphDataPoints(ArrayList<BarEntry> yValsCool, ArrayList<BarEntry> yValsHeat, JSONObject o, int i) throws JSONException {
        //Cool Part Load
        //Cool Full Load
        //Fan Types
        if (i == 0) {
            float coolFull = 0.0f;
            float coolPart = 0.0f;
            float fan = 0.0f;
            //Heat Part Load
            //Heat Full Load
            //Auxillary
            float heatFull = 0.0f;
            float heatPart = 0.0f;
            float auxHeat = 0.0f;

            try {
                float[] coolEntries = new float[] { coolPart, coolFull, fan };
                float[] heatEntries = new float[] { heatPart, heatFull, auxHeat };

                yValsCool.add(new BarEntry(i, coolEntries));
                yValsHeat.add(new BarEntry(i, heatEntries));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {

                // Each key read can throw. A record missing a later key, such as TotalHeat1, keeps
                // the cool and fan sums already added but gets no bars.
                float coolFull = (float) o.getDouble("TotalCool1");
                if (i != 1) {
                    coolFullTotal += (float) o.getDouble("TotalCool1");
                }
                float coolPart = (float) o.getDouble("TotalCool2");
                if (i != 1) {
                    coolPartTotal += (float) o.getDouble("TotalCool2");
                }
                float fanCool = (float) o.getDouble("TotalFanCooling");
                float fanHeat = (float) o.getDouble("TotalFanHeating");
                // The fan segment of the cool stack is the cooling and heating fan energy added
                // together.
                float fan = fanCool + fanHeat;
                if (i != 1) {
                    fanTotal += fan;
                }
                float heatFull = (float) o.getDouble("TotalHeat1");
                if (i != 1) {
                    heatFullTotal += (float) o.getDouble("TotalHeat1");
                }
                float heatPart = (float) o.getDouble("TotalHeat2");
                if (i != 1) {
                    heatPartTotal += (float) o.getDouble("TotalHeat2");
                }
                float auxHeat = (float) o.getDouble("TotalElectricHeat");
                if (i != 1) {
                    auxHeatTotal += (float) o.getDouble("TotalElectricHeat");
                }
                float[] coolEntries = new float[] { coolFull, coolPart, fan };
                float[] heatEntries = new float[] { heatFull, heatPart, auxHeat };

                // For WEEK and YEAR, slot s is centred on 3s, with cool at 3s − 0.4 and heat at 3s
                // + 0.4; record 4 without skipping gives 11.6 and 12.4. DAY bars sit at 3i − 2.1
                // and 3i − 1.9, so record 1 gives 0.9 and 1.1.
                if (type != Type.DAY) {
                    //Hard-coded offsets to separate bars

                    if (numberToSkip > 0) {
                        // When records were dropped, the slot is i − numberToSkip, and bars begin
                        // with the record after the first labelled one. With numberToSkip 6,
                        // record 7 goes to slot 1 at 2.6 and 3.4.
                        if (i > numberToSkip) {
                            yValsCool.add(new BarEntry((i - numberToSkip) * 2 + ((i - numberToSkip) - 2.4f) + 2, coolEntries));
                            yValsHeat.add(new BarEntry((i - numberToSkip) * 2 + ((i - numberToSkip) - 1.6f) + 2, heatEntries));
                        }
                    }
                    else {
                        yValsCool.add(new BarEntry((i) * 2 + ((i) - 2.4f) + 2, coolEntries));
                        yValsHeat.add(new BarEntry((i) * 2 + ((i) - 1.6f) + 2, heatEntries));
                    }

                } else {
                    //Hard-coded offsets to separate bars
                    yValsCool.add(new BarEntry(i * 2 + (i - 2.1f), coolEntries));
                    yValsHeat.add(new BarEntry(i * 2 + (i - 1.9f), heatEntries));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Divides by size − 2, the count of summed records. The constructor calls this only with at
     * least 7 labels, so size is at least 7 and the divisor at least 5. For 12 records with
     * coolFullTotal 50, the average is 50 / 10 = 5.
     */
    private void setAverage( ArrayList<String> xVals,  ArrayList<BarEntry> yValsCool,  ArrayList<BarEntry> yValsHeat, JSONArray array) {
        int size = array.length();
        xVals.add("Avg");
        float coolPartAvg = coolPartTotal / (size - 2);
        float coolFullAvg = coolFullTotal / (size - 2);
        float fanAvg = fanTotal / (size - 2);
        float heatPartAvg = heatPartTotal / (size - 2);
        float heatFullAvg = heatFullTotal / (size - 2);
        float auxHeatAvg = auxHeatTotal / (size - 2);
        //Cool Part Load
        //Cool Full Load
        //Fan Types
        float[] coolEntries = new float[] { coolFullAvg, coolPartAvg, fanAvg };
        //Heat Part Load
        //Heat Full Load
        //Auxillary
        float[] heatEntries = new float[] { heatFullAvg, heatPartAvg, auxHeatAvg };
        //Hard-coded offsets to separate bars
        if (size > 10) {
            // The average sits at slot 14, after the bars of the records shown, at 41.6 and 42.4.
            yValsCool.add(new BarEntry(14 * 2 + (14 - 2.4f) + 2, coolEntries));
            yValsHeat.add(new BarEntry(14 * 2 + (14 - 1.6f) + 2, heatEntries));
        } else {
            // With 10 or fewer records the average sits at slot 9 (26.6 and 27.4), under the "Avg"
            // label that follows the 9 labels of the week.
            yValsCool.add(new BarEntry(9 * 2 + (9 - 2.4f) + 2, coolEntries));
            yValsHeat.add(new BarEntry(9 * 2 + (9 - 1.6f) + 2, heatEntries));
        }
    }

    /**
     * The total bar sits at slot 15, one slot after the average for more than 10 records.
     */
    private void setTotal( ArrayList<String> xVals,  ArrayList<BarEntry> yValsCool,  ArrayList<BarEntry> yValsHeat) {
        // The bars land at 44.6 and 45.4 and carry the sums of all records from 2 on, including
        // records dropped from the labels.
        xVals.add("Total");
        //Cool Part Load
        //Cool Full Load
        //Fan Types
        float[] coolEntries = new float[] { coolFullTotal, coolPartTotal, fanTotal };
        //Heat Part Load
        //Heat Full Load
        //Auxillary
        float[] heatEntries = new float[] { heatFullTotal, heatPartTotal, auxHeatTotal };
        //Hard-coded offsets to separate bars
        yValsCool.add(new BarEntry(15 * 2 + (15 - 2.4f) + 2, coolEntries));
        yValsHeat.add(new BarEntry(15 * 2 + (15 - 1.6f) + 2, heatEntries));
    }

    /**
     * Colours apply to stack segments in order, so each three-value BarEntry array takes its set's
     * three colours in turn. The cool set is added first and the heat set second, and the value
     * text of both uses the clear colour resource.
     */
    private void setDataSets( ArrayList<IBarDataSet> dataSets,  ArrayList<BarEntry> yValsCool,  ArrayList<BarEntry> yValsHeat) {
        //Cool Bars
        //Cool Part Load
        //Cool Full Load
        //Fan Types


        Context context = MyApplication.getAppContext();
        int coolingFull = context.getResources().getColor(R.color.symphony_blue);
        int coolingPart = context.getResources().getColor(R.color.symphony_light_blue);
        int fan = context.getResources().getColor(R.color.symphony_gray);
        //Heat Bars
        //Heat Part Load
        //Heat Full Load
        //Auxillary
        int heatingFull = context.getResources().getColor(R.color.symphony_heat);
        int heatingPart = context.getResources().getColor(R.color.symphony_light_red);
        int auxHeat = context.getResources().getColor(R.color.symphony_aux_heat);
        int clear = context.getResources().getColor(R.color.clear);


        int[] colorsCool = new int[] { coolingPart, coolingFull, fan };
        int[] colorsHeat = new int[] { heatingPart, heatingFull, auxHeat };

        BarDataSet setCool = new BarDataSet(yValsCool, "Cool (2)");
        setCool.setColors(colorsCool);
        setCool.setValueTextColor(clear);

        BarDataSet setHeat = new BarDataSet(yValsHeat, "Heat (2)");
        setHeat.setColors(colorsHeat);
        setHeat.setValueTextColor(clear);

        dataSets.add(setCool);
        dataSets.add(setHeat);
    }
}
