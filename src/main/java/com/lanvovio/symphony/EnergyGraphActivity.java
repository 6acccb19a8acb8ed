/*
 * Shows a stat's energy use as a bar chart in year, week or day views, with a popup that lists the
 * six stacked values behind a tapped bar and their total. onCreate binds the views, looks up the
 * stat from the "awlid" intent extra and styles the chart once. onResume and each view button then
 * call loadData, which picks data and labels for graphKind, installs a fresh axis formatter,
 * selection listener and popup, and scales the y axis. graphKind, selectedGraphData, selectedHeat
 * and currentPopupWindow are the state shared between loadData, its callbacks and the buttons, so
 * graphKind must be set before loadData runs.
 */
package com.lanvovio.symphony;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatEnergyGraphData;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EnergyGraphActivity extends SymphonyActivity  {
    @BindView(R.id.container) RelativeLayout container;
    DateTimeFormatter queryFormatter;
    /**
     * Filled on first use by getDateFormatter and reused after that.
     */
    DateTimeFormatter dateFormatter;
    @BindView(R.id.titleTextView) TextView titleTextView;
    @BindView(R.id.notesTextView) TextView notesTextView;
    @BindView(R.id.done_button) Button doneButton;
    @BindView(R.id.year_button) Button yearButton;
    @BindView(R.id.week_button) Button weekButton;
    @BindView(R.id.day_button) Button dayButton;
    @BindView(R.id.coolingPartTextView) TextView coolingPartTextView;
    @BindView(R.id.coolingFullTextView) TextView coolingFullTextView;
    @BindView(R.id.fanTextView) TextView fanTextView;
    @BindView(R.id.heatingPartTextView) TextView heatingPartTextView;
    @BindView(R.id.heatingFullTextView) TextView heatingFullTextView;
    @BindView(R.id.auxHeatTextView) TextView auxHeatTextView;
    @BindView(R.id.barchart) BarChart mChart;
    /**
     * Popup made by the latest loadData; the view buttons and dismissWindow close it through this
     * field.
     */
    PopupWindow currentPopupWindow;



    String year = "Year";

    //! What kind of chart to show?
    private static final int EnergyGraphActivityKindYear = 0;
    private static final int EnergyGraphActivityKindWeek = 1;
    private static final int EnergyGraphActivityKindDay = 2;
    /**
     * Starts at the year view and is changed only by the three choose handlers; styleButtons and
     * loadData both switch on it.
     */
    int graphKind = EnergyGraphActivityKindYear;

    //! Our Stat to display information for
    WFIStat stat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_graph);
        ButterKnife.bind(this);

        Intent prevIntent = getIntent();
        String awlid = prevIntent.getStringExtra("awlid");
        prevIntent.getIntExtra("zone", 0);

        // Resolved once from the "awlid" extra; loadData reads its yearData, weekData or dayData
        // on every load, so it must be non-null before onResume runs.
        this.stat = statsAdapter.statForAWLID(awlid);
        getSupportActionBar().hide();

        // Only styling that is the same for every view is set here; per-view axis settings, data
        // and listeners are applied in loadData.
        setupChart();

        titleTextView.setText("My Energy Use");
        titleTextView.setTypeface(this.activity.typeface);
        coolingFullTextView.setTypeface(this.activity.regular);
        coolingPartTextView.setTypeface(this.activity.regular);
        fanTextView.setTypeface(this.activity.regular);
        heatingPartTextView.setTypeface(this.activity.regular);
        heatingFullTextView.setTypeface(this.activity.regular);
        auxHeatTextView.setTypeface(this.activity.regular);
        doneButton.setTypeface(this.activity.regular);
        yearButton.setTypeface(this.activity.regular);
        weekButton.setTypeface(this.activity.regular);
        dayButton.setTypeface(this.activity.regular);
        doneButton.setTextColor(getResources().getColor(R.color.symphony_main));

        // graphKind still holds the year default at this point, so the year button gets the
        // selected colour.
        styleButtons();
    }

    /**
     * The legend gets empty custom entries and white text on the white background, so no legend
     * entries show; the right axis labels take the clear colour resource while the left axis uses
     * the dark title colour.
     */
    void setupChart() {
        int color = getResources().getColor(android.R.color.white);
        int symphonyTitle = getResources().getColor(R.color.symphony_dark_title);
        mChart.setDrawGridBackground(false);
        mChart.setBackgroundColor(color);
        mChart.setDescription("");
        Legend legend = mChart.getLegend();
        legend.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        legend.setTextColor(color);
        legend.setCustom(new int[]{}, new String[]{});

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(symphonyTitle);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(getResources().getColor(R.color.clear));
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(this.getResources().getColor(R.color.symphony_dark_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rebuilds the chart data, popup and listener each time the activity
        // returns to the foreground.
        loadData();
    }

    /**
     * Heat entry whose values the open popup shows; it is compared by identity so a second tap on
     * the same bar closes the popup.
     */
    BarEntry selectedHeat;

    /**
     * Set by loadData for each view and applied as the x axis granularity: 3 for the year view,
     * whose labels sit at every third x value, and 1 otherwise.
     */
    int granularity = 1;

    private void loadData() {
        ArrayList<String> xVals = new ArrayList<String>();
        WFIStatEnergyGraphData data;
        String notes = "";
        // Floor for the y axis maximum: 100 by default and 1000 for the year view; a larger data
        // set maximum replaces it before rounding.
        float highest = 100;
        switch (graphKind) {
            case EnergyGraphActivityKindYear: {
                highest = 1000;
                xVals.clear();
                data = stat.yearData;
                // xVals now refers to the data's own label list, which the formatter and popup
                // read; with null data it stays the empty local list.
                xVals = data != null ? data.xVals : xVals;
                notes = "*Note: Average and total includes past 12 months. 13th month shown for comparison purposes.";
                granularity = 3;
                break;
            }
            case EnergyGraphActivityKindWeek: {
                data = stat.weekData;
                xVals.clear();
                xVals = data != null ? data.xVals : xVals;
                notes = "*Note: Average includes past 7 days. 8th day shown for comparison purposes.";
                granularity = 1;
                break;

            }
            case EnergyGraphActivityKindDay: {
                data = stat.dayData;
                xVals.clear();
                // The day view builds its own two labels so index 1 reads "Today", the index the
                // formatter and listener use for this view; its notes stay empty.
                xVals.add("excluded");
                xVals.add("Today");
                granularity = 1;
                break;
            }
            default: {
                // never gets here
                highest = 1000;
                xVals.clear();
                data = stat.yearData;
                xVals = data != null ? data.xVals : xVals;
                granularity =  3;
                notes = "*Note: Average and total includes past 12 months. 13th month shown for comparison purposes.";
                break;
            }
        }

        // This is stored before the null check because the formatter and the listener read its
        // type. On null data the notes are cleared and the chart keeps its previous content, whose
        // formatter and listener then find no type and treat it as not the day view.
        this.selectedGraphData = data;
        if (data == null) {
            notesTextView.setText("");
        } else {
            notesTextView.setText(notes);
        }

        if (data == null) {
            return;
        }

        ArrayList<IBarDataSet> dataSets = data.dataSets;

        BarData barData = new BarData(dataSets);
        // The fixed width is replaced by the first data set's entry count over 25, e.g. 13 entries
        // give 0.52; the 0.6 value remains only when that first element is null.
        barData.setBarWidth(0.6f);
        if (dataSets.get(0) != null) {
            IBarDataSet sampleData = dataSets.get(0);
            barData.setBarWidth(sampleData.getEntryCount() / 25f);
        }

        // convenience
        final ArrayList<String> xValsToPass = xVals;

        // Captured so the callbacks read selectedGraphData when they run, not when they were
        // created, and so see the view chosen by the latest load.
        final EnergyGraphActivity me = this;
        AxisValueFormatter formatter = new AxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String newValue = " ";
                // Labels appear only at nonzero multiples of 3, mapping x to index x/3, e.g. x 6
                // shows xVals[2]; an index past the list end is swallowed and leaves the blank
                // label, and x 0 stays blank.
                if (value % 3 == 0 && value != 0) {
                    int index = (int)(value / 3);
                    try {
                        newValue = xValsToPass.get(index);
                    } catch (Exception e) {

                    }
                } else if (me.selectedGraphData != null && me.selectedGraphData.type == WFIStatEnergyGraphData.Type.DAY){
                    // Only reached in the day view for x values that are not multiples of 3; x 1
                    // shows xVals[1], "Today".
                    if (value == 1) {
                        newValue = xValsToPass.get((int)value);
                    } else {
                        newValue = " ";
                    }
                }
                return newValue;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        };
        mChart.setData(barData);
        // With the minimum visible range one past the last x value and scaling turned off, the
        // whole x range stays in view.
        mChart.setVisibleXRangeMinimum(mChart.getXChartMax() + 1);
        mChart.setDrawGridBackground(false);
        mChart.setScaleEnabled(false);

        // A tap on a stacked bar highlights the whole bar rather than one segment, matching the
        // popup, which shows every segment.
        mChart.setHighlightFullBarEnabled(true);

        // instantiate the popup.xml layout file
        LayoutInflater layoutInflater =
                (LayoutInflater)getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
        // A new popup is made on each load. currentPopupWindow tracks it so the view buttons can
        // dismiss the latest one; the one it replaces is dismissed first.
        final View popupView = layoutInflater.inflate(R.layout.popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        if (currentPopupWindow != null) currentPopupWindow.dismiss();
        currentPopupWindow = popupWindow;

        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                try {
                    int coolEntryIndex = (int)(Math.rint(e.getX()) / 3);
                    int heatEntryIndex = (int)(Math.rint(e.getX()) / 3);

                    // The day view always reads entry 1, the one labelled "Today".
                    if (me.selectedGraphData != null && me.selectedGraphData.type == WFIStatEnergyGraphData.Type.DAY) {
                        coolEntryIndex = 1;
                        heatEntryIndex = 1;
                    }

                    // Data set 0 must hold the cooling entries and set 1 the heating ones; a
                    // failed cast, a missing set or an index out of range throws and lands in the
                    // catch below.
                    BarDataSet setCool = (BarDataSet)dataSets.get(0);
                    BarDataSet setHeat = (BarDataSet)dataSets.get(1);

                    ArrayList<BarEntry> yvalsCool = (ArrayList<BarEntry>)setCool.getValues();
                    ArrayList<BarEntry> yvalsHeat = (ArrayList<BarEntry>)setHeat.getValues();

                    BarEntry currentCool = yvalsCool.get(coolEntryIndex);
                    BarEntry currentHeat = yvalsHeat.get(heatEntryIndex);

                    // Each stacked entry must carry at least three values, shown as part, full and
                    // fan for cooling and part, full and aux for heating.
                    float[] coolEntries = currentCool.getYVals();
                    float[] heatEntries = currentHeat.getYVals();

                    // A second tap on the bar already shown closes the popup, as does any tap at x
                    // 0, the slot the formatter leaves unlabelled.
                    if ((popupWindow.isShowing() && currentHeat == selectedHeat) || e.getX() == 0) {
                        popupWindow.dismiss();
                        selectedHeat = null;
                    } else {
                        // The popup is centred in the window and shifted sideways by the entry's x
                        // value taken as pixels.
                        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, (int) e.getX(), 0);

                        TextView coolPartTextView = (TextView) popupView.findViewById(R.id.cooling_part_number_text_view);
                        TextView coolFullTextView = (TextView) popupView.findViewById(R.id.cooling_full_number_text_view);
                        TextView fanTextView = (TextView) popupView.findViewById(R.id.fan_number_text_view);
                        TextView monthTextView = (TextView) popupView.findViewById(R.id.month_text_view);
                        TextView heatPartTextView = (TextView) popupView.findViewById(R.id.heating_part_number_text_view);
                        TextView heatFullTextView = (TextView) popupView.findViewById(R.id.heating_full_number_text_view);
                        TextView auxHeatTextView = (TextView) popupView.findViewById(R.id.aux_heat_number_text_view);
                        TextView totalTextView = (TextView) popupView.findViewById(R.id.total_number_text_view);

                        coolPartTextView.setText(String.format("%.2f", coolEntries[0]));
                        coolFullTextView.setText(String.format("%.2f", coolEntries[1]));
                        fanTextView.setText(String.format("%.2f", coolEntries[2]));
                        heatPartTextView.setText(String.format("%.2f", heatEntries[0]));
                        heatFullTextView.setText(String.format("%.2f", heatEntries[1]));
                        auxHeatTextView.setText(String.format("%.2f", heatEntries[2]));

                        // The total sums all six values, e.g. 1.2 + 0.8 + 0.5 + 0 + 0 + 0.3 gives
                        // 2.80.
                        float total = coolEntries[0] + coolEntries[1] + coolEntries[2] + heatEntries[0] + heatEntries[1] + heatEntries[2];
                        totalTextView.setText(String.format("%.2f", total));

                        // The heading uses the same index as the bars, so in the day view it reads
                        // "Today (kWh)".
                        monthTextView.setText(xValsToPass.get(coolEntryIndex) + " (kWh)");

                        // Remembered so the next tap on this same bar closes the popup instead of
                        // reopening it.
                        selectedHeat = currentHeat;
                    }
                } catch (Exception ex) {
                    // Any failure above is only logged, and the popup keeps its previous state.
                    Log.e("tag", ex.getMessage());
                }
            }

            @Override
            public void onNothingSelected() {
                // Clearing selectedHeat lets the next tap on any bar open the popup again.
                selectedHeat = null;
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        XAxis xAxis = mChart.getXAxis();
        // Many labels are requested, and the formatter blanks each position it does not name, so
        // only the chosen slots show text.
        xAxis.setLabelCount(100);
        xAxis.setTextSize(9);
        xAxis.setYOffset(0);
        xAxis.setValueFormatter(formatter);
        // Takes the value the switch chose for this view.
        xAxis.setGranularity(granularity);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setCenterAxisLabels(false);

        mChart.invalidate();
        mChart.animateY(2000);

        // The floor of 1000 for the year view or 100 otherwise rises to the largest data set
        // maximum, then rounds to the next hundred: a maximum of 1234 gives 1300, while week data
        // peaking at 40 keeps 100.
        for (IBarDataSet e : data.getDataSets()) {
            float val = e.getYMax();
            if (val > highest) {
                highest = val;
            }
        }

        // round highest up to next multiple of 100
        highest = (float)(Math.ceil(highest / 100) * 100);

        // Both axes get the same range from 0 to highest, so the bars line up with the left axis
        // labels.
        mChart.getAxisLeft().setAxisMaxValue(highest);
        mChart.getAxisRight().setAxisMaxValue(highest);
        mChart.getAxisLeft().setAxisMinValue(0);
        mChart.getAxisRight().setAxisMinValue(0);
    }

    /**
     * Builds the month-abbreviation formatter on the first call and returns the cached one after
     * that.
     */
    private DateTimeFormatter getDateFormatter() {
        if (this.dateFormatter == null) {
            this.dateFormatter = DateTimeFormat.forPattern("MMM");
        }
        return this.dateFormatter;
    }


    @OnClick(R.id.done_button)
    void closeActivity() {
        this.finish();
    }

    @OnClick(R.id.year_button)
    void chooseYear() {
        // The open popup shows the current view's data, so it is closed before graphKind changes
        // and loadData replaces the chart.
        if (currentPopupWindow != null && currentPopupWindow.isShowing()) {
            currentPopupWindow.dismiss();
        }
        // graphKind must be set before styleButtons and loadData, since both switch on it.
        this.graphKind = EnergyGraphActivityKindYear;
        styleButtons();
        loadData();
    }

    @OnClick(R.id.week_button)
    void chooseWeek() {
        // Same order as chooseYear: close the popup, set the kind, restyle the buttons, then
        // reload.
        if (currentPopupWindow != null && currentPopupWindow.isShowing()) {
            currentPopupWindow.dismiss();
        }
        this.graphKind = EnergyGraphActivityKindWeek;
        styleButtons();
        loadData();
    }

    @OnClick(R.id.day_button)
    void chooseDay() {
        // Same order as chooseYear, for the day view.
        if (currentPopupWindow != null && currentPopupWindow.isShowing()) {
            currentPopupWindow.dismiss();
        }
        this.graphKind = EnergyGraphActivityKindDay;
        styleButtons();
        loadData();
    }

    private void styleButtons() {
        int selectedColor = getResources().getColor(R.color.symphony_dark_title);
        int deselectedColor = getResources().getColor(R.color.symphony_main);

        // Every button is reset first so only the one matching graphKind ends up selected.
        this.dayButton.setTextColor(deselectedColor);
        this.weekButton.setTextColor(deselectedColor);
        this.yearButton.setTextColor(deselectedColor);

        switch (this.graphKind) {
            case EnergyGraphActivityKindYear:
                this.yearButton.setTextColor(selectedColor);
                break;
            case EnergyGraphActivityKindWeek:
                this.weekButton.setTextColor(selectedColor);
                break;
            case EnergyGraphActivityKindDay:
                this.dayButton.setTextColor(selectedColor);
                break;
            default:
                // never gets here
                break;
        }
    }

    /**
     * Closes the latest popup if it is showing and does nothing when none exists; the View
     * argument is not read.
     */
    public void dismissWindow(View view) {
        if (currentPopupWindow != null && currentPopupWindow.isShowing()) {
            currentPopupWindow.dismiss();
        }
    }


    /**
     * Data chosen by the latest loadData; null before the first load or when the chosen view has
     * no data.
     */
    WFIStatEnergyGraphData selectedGraphData;
}
