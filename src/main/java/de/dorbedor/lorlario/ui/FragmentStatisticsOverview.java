/*
 * Shows a workout statistics overview. Each onStart runs a background task that reads the day,
 * practise and repeat tables through their content providers, derives totals and an average of
 * trainings per week, and stores them in the shared stats object. When the task finishes it hides
 * the activity's progress bar and calls updateUIWithResults. That method builds English or German
 * sentences from the Stats getters, enlarges the figures in each with a text appearance span, and
 * slides the four lines in one after another. mContext must be set in onActivityCreated before
 * onStart, because Stats reads it in a field initializer and both the task and the UI code use it.
 */
package de.dorbedor.lorlario.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityStatistics;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentStatisticsOverview extends SherlockFragment {

    /**
     * The hosting activity, set in onActivityCreated; it supplies resources, the locale, the
     * action bar, the progress bar and the text views.
     */
    private ActivityStatistics mContext;

    /**
     * Kept so onDestroy can cancel the load while it is still pending or running.
     */
    AsyncTask<Void, Void, Void> loadOverviewDataTask;
    /**
     * Replaced by the LoadOverviewData constructor on the main thread, filled in doInBackground
     * and read by updateUIWithResults after onPostExecute.
     */
    private Stats stats;

    /**
     * Holds the calculated overview statistics and formats them for display.
     */
    public class Stats {
        protected int mOverallDays;
        protected int mOverallPractises;
        protected int mOverallSets;
        protected double mOverallLiftedWeight;
        protected double mAverageTrainingsPerWeek;
        private DecimalFormat df;
        /**
         * Built from the activity's locale, so decimal and grouping separators follow the device
         * language; this initializer needs mContext already set.
         */
        private NumberFormat nf = NumberFormat.getNumberInstance(mContext.getResources().getConfiguration().locale);

        public Stats() {
            nf.setMaximumFractionDigits(2);
            // The cast relies on getNumberInstance returning a DecimalFormat. The pattern then
            // gives grouping and one or two fraction digits, e.g. 2 becomes 2.0 and 1.3333 becomes
            // 1.33 in an English locale.
            df = (DecimalFormat) nf;
            df.applyPattern("###,##0.0#");
        }

        public String getOverallLiftedWeightTonnen() {
            // Whole tonnes by truncating division of the kilogram total: 2345.5 gives 2, and 999
            // gives 0, which picks the "0" text; exactly one tonne uses its own singular string.
            int anzTonnen = (int) (mOverallLiftedWeight / 1000);

            if (anzTonnen == 0)
                return "0 " + mContext.getResources().getText(R.string.lbl_statistics_overview_tonnen);
            else if (anzTonnen == 1)
                return mContext.getResources().getString(R.string.lbl_statistics_overview_eine_tonne);
            else
                return anzTonnen + " " + mContext.getResources().getText(R.string.lbl_statistics_overview_tonnen);
        }

        public String getOverallLiftedWeightKG() {
            // The remainder below one tonne, truncated: 2345.5 % 1000 is 345.5, shown as 345, so
            // together with the tonne text it reads as 2 tonnes and 345 kg.
            int anzKilo = (int) (mOverallLiftedWeight % 1000);
            return anzKilo + " " + mContext.getResources().getString(R.string.lbl_statistics_overview_kilogramm);
        }

        /**
         * Each setter returns this so doInBackground can chain all five in one statement.
         */
        public Stats setOverallLiftedWeight(double overallLiftedWeight) {
            mOverallLiftedWeight = overallLiftedWeight;
            return this;
        }

        public String getOverallDays() {
            String tmp;
            // A count of one uses the singular string, which carries its own wording without the
            // number; zero and every other count use the number plus the plural label.
            if (mOverallDays == 1)
                tmp = mContext.getResources().getString(R.string.lbl_statistics_overview_ein_tag);
            else
                tmp = mOverallDays + " " + mContext.getResources().getString(R.string.lbl_statistics_overview_tagen);
            return tmp;
        }

        public Stats setOverallDays(int overallDays) {
            mOverallDays = overallDays;
            return this;
        }

        public String getOverallSets() {
            String tmp;
            // Same singular-or-plural rule as getOverallDays.
            if (mOverallSets == 1)
                tmp = mContext.getResources().getString(R.string.lbl_statistics_overview_ein_set);
            else
                tmp = mOverallSets + " " + mContext.getResources().getString(R.string.lbl_statistics_overview_sets);
            return tmp;
        }

        public Stats setOverallSets(int overallSets) {
            mOverallSets = overallSets;
            return this;
        }

        public String getOverallPractises() {
            String tmp;
            // Same singular-or-plural rule as getOverallDays.
            if (mOverallPractises == 1)
                tmp = mContext.getResources().getString(R.string.lbl_statistics_overview_eine_uebung);
            else
                tmp = mOverallPractises + " " + mContext.getResources().getString(R.string.lbl_statistics_overview_uebungen);
            return tmp;
        }

        public Stats setOverallPractises(int overallPractises) {
            mOverallPractises = overallPractises;
            return this;
        }

        public String getAverageTrainingsPerWeek() {
            // Formatted with df, so the text has one or two fraction digits in the locale's
            // notation.
            return df.format(mAverageTrainingsPerWeek);
        }

        public Stats setAverageTrainingsPerWeek(double averageTrainingsPerWeek) {
            mAverageTrainingsPerWeek = averageTrainingsPerWeek;
            return this;
        }
    }

    /**
     * Quick class to provide a datastructure for a calendar week
     */
    public class KalenderWoche {
        /**
         * doInBackground uses only how many of these are listed; createListOfAllKWs builds each
         * one with a training count of 0.
         */
        int kW;
        int anzahlTrainingsInKW;
        int jahr;

        public KalenderWoche(int kW, int anzahlTrainingsInKW, int jahr) {
            this.kW = kW;
            this.anzahlTrainingsInKW = anzahlTrainingsInKW;
            this.jahr = jahr;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_statistics_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be ActivityStatistics. This must run before onStart, which
        // creates Stats and takes the content resolver from mContext.
        mContext = (ActivityStatistics) getActivity();

        setupActionBar();

    }

    /**
     * Loads the data in the background; the UI is updated with animations once the results are there.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A new task and a new Stats object are created on every start, so coming back to the
        // fragment reloads the figures.
        loadOverviewDataTask = new LoadOverviewData(mContext.getContentResolver()).execute();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only an unfinished task is cancelled. cancel(true) may interrupt the background thread,
        // and a cancelled AsyncTask skips onPostExecute, so updateUIWithResults does not run for a
        // destroyed fragment.
        if (loadOverviewDataTask != null && loadOverviewDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadOverviewDataTask.cancel(true);
            loadOverviewDataTask = null;
        }
    }

    private void setupActionBar() {
        mContext.getSupportActionBar().setTitle(R.string.statistics);
    }

    /**
     * Execute on Background this AsyncTask to perform these operations
     * 1. Get Databaseinformation
     * 2. Initialize new Stats-Object with the calculated information
     */
    private class LoadOverviewData extends AsyncTask<Void, Void, Void> {

        private ContentResolver mContentResolver;

        public LoadOverviewData(ContentResolver contentResolver) {
            // Runs on the thread that builds the task, so stats starts fresh with all values zero
            // before doInBackground fills it.
            stats = new Stats();
            mContentResolver = contentResolver;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; onPostExecute hides the bar again.
            setProgressBarVisibility(true);
            super.onPreExecute();
        }

        private void setProgressBarVisibility(boolean isVisible) {
            mContext.getSmoothProgressBar().setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Every value stays 0 when there are no days, since the other tables are only queried
            // inside the days branch.
            double overallLiftedWeight = 0;
            double averageTrainingsPerWeek = 0;
            int overallDays = 0;
            int overallPractises = 0;
            int overallSets = 0;

            Cursor allDays;
            Cursor allPractises = null;
            Cursor allRepeats = null;

            // Ascending date order makes the first row the earliest and the last row the latest
            // training day, which the week span below depends on.
            allDays = mContentResolver.query(MyDaysContentProvider.CONTENT_URI, null, null, null, "date asc");

            if (allDays != null && allDays.getCount() > 0) {
                overallDays = allDays.getCount();

                ArrayList<KalenderWoche> listKalenderWochen = new ArrayList<>();
                GregorianCalendar cal = new GregorianCalendar(mContext.getResources().getConfiguration().locale);

                if (allDays.getCount() == 1) {
                    // A single day counts as one training in one week.
                    averageTrainingsPerWeek = 1;
                } else {
                    int firstKW, firstYear, lastKW, lastYear;

                    allDays.moveToFirst();
                    // The date column is read as epoch milliseconds; getColumnIndexOrThrow throws
                    // if the column is missing.
                    cal.setTimeInMillis(allDays.getLong(allDays.getColumnIndexOrThrow("date")));
                    firstKW = cal.get(Calendar.WEEK_OF_YEAR);
                    // The week number and the year it belongs to are taken together, so a week
                    // that crosses the year boundary is counted under one year only.
                    firstYear = getYearOfWeek(cal);

                    allDays.moveToLast();
                    cal.setTimeInMillis(allDays.getLong(allDays.getColumnIndexOrThrow("date")));
                    lastKW = cal.get(Calendar.WEEK_OF_YEAR);
                    lastYear = getYearOfWeek(cal);

                    createListOfAllKWs(listKalenderWochen, firstYear, firstKW, lastYear, lastKW, cal);

                    // Days divided by the calendar weeks from first to last inclusive, counting
                    // weeks without training. Example: 10 days from week 50 of year Y to week 2 of
                    // Y+1, with 52 weeks in Y, gives 3 + 2 = 5 weeks and an average of 2.0.
                    averageTrainingsPerWeek = (double) allDays.getCount() / listKalenderWochen.size();
                }

                allPractises = mContentResolver.query(MyPractisesContentProvider.CONTENT_URI, null, null, null, null);

                if (allPractises != null)
                    overallPractises = allPractises.getCount();

                allRepeats = mContentResolver.query(MyRepeatsContentProvider.CONTENT_URI, null, null, null, null);
                if (allRepeats != null) {
                    // Each repeat row counts as one set, and the lifted total sums weight times
                    // number over all rows. Rows (80, 10) and (100, 5) give 800 + 500 = 1300,
                    // shown with the one-tonne string and 300 kg.
                    overallSets = allRepeats.getCount();

                    while (allRepeats.moveToNext()) {
                        overallLiftedWeight += allRepeats.getDouble(allRepeats.getColumnIndexOrThrow("weight")) * allRepeats.getDouble(allRepeats.getColumnIndexOrThrow("number"));
                    }
                }
            }

            // Cursors are closed only after all reading is done; any table that was never queried
            // still has a null cursor.
            if (allDays != null)
                allDays.close();
            if (allPractises != null)
                allPractises.close();
            if (allRepeats != null)
                allRepeats.close();

            // Written on the background thread; onPostExecute reads stats on the main thread only
            // after this method returns.
            stats.setOverallLiftedWeight(overallLiftedWeight).setOverallDays(overallDays).setOverallSets(overallSets).setOverallPractises(overallPractises).setAverageTrainingsPerWeek(averageTrainingsPerWeek);

            return null;
        }

        /**
         * The year that the calendar's week belongs to: a late-December day in week 1 belongs to
         * the next year, an early-January day in week 52 or 53 to the year before.
         */
        private int getYearOfWeek(GregorianCalendar cal) {
            // Week numbers follow the week rules of the locale the calendar was built with in
            // doInBackground.
            int year = cal.get(Calendar.YEAR);
            if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.WEEK_OF_YEAR) == 1)
                return year + 1;
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY && cal.get(Calendar.WEEK_OF_YEAR) >= 52)
                return year - 1;
            return year;
        }

        /**
         * Appends one entry per week from (firstYear, firstKW) to (lastYear, lastKW) inclusive. It
         * reuses cal and changes its YEAR field, so callers must not rely on cal's value
         * afterwards.
         */
        private void createListOfAllKWs(ArrayList<KalenderWoche> listKalenderWochen, int firstYear, int firstKW, int lastYear, int lastKW, GregorianCalendar cal) {
            int anzahlKWsOfThisYear;

            // count all kws
            for (int currentYear = firstYear; currentYear <= lastYear; currentYear++) {
                cal.set(Calendar.YEAR, currentYear);

                // The last year stops at lastKW, and earlier years run to the calendar's actual
                // week count for that year. When first and last fall in the same year, only weeks
                // firstKW to lastKW are added.
                if (currentYear == lastYear)
                    anzahlKWsOfThisYear = lastKW;
                else
                    anzahlKWsOfThisYear = cal.getActualMaximum(Calendar.WEEK_OF_YEAR);

                for (int currentKW = firstKW; currentKW <= anzahlKWsOfThisYear; currentKW++) {
                    KalenderWoche kw = new KalenderWoche(currentKW, 0, currentYear);
                    listKalenderWochen.add(kw);
                }

                firstKW = 1; // for the next year, weeks start at 1
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, which the view updates require.
            setProgressBarVisibility(false);
            updateUIWithResults();
        }
    }

    public void updateUIWithResults() {
        // Views are looked up through the activity, so the fragment's inflated layout must already
        // be attached to it.
        TextView txtLiftedWeight = (TextView) mContext.findViewById(R.id.txtLiftedWeight);
        TextView txtAllDays = (TextView) mContext.findViewById(R.id.txtAllDays);
        TextView txtSetsandPractises = (TextView) mContext.findViewById(R.id.txtSetsAndPractises);
        TextView txtAverageTrainings = (TextView) mContext.findViewById(R.id.txtAverageTrainings);
        long startOffset = 200;
        long animationDuration = 1200;

        // each text slides in a quarter of the animation duration after the previous one
        Animation slideInAnimation1 = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        slideInAnimation1.setDuration(animationDuration);
        slideInAnimation1.setStartOffset(startOffset);
        Animation slideInAnimation2 = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        // Start offsets come to 200, 500, 800 and 1100 ms, and each animation lasts 1200 ms.
        slideInAnimation2.setStartOffset((long) (startOffset + animationDuration * 0.25));
        slideInAnimation2.setDuration(animationDuration);
        Animation slideInAnimation3 = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        slideInAnimation3.setStartOffset((long) (startOffset + animationDuration * 0.5));
        slideInAnimation3.setDuration(animationDuration);
        Animation slideInAnimation4 = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        slideInAnimation4.setStartOffset((long) (startOffset + animationDuration * 0.75));
        slideInAnimation4.setDuration(animationDuration);

        // One span instance is set on all four texts.
        TextAppearanceSpan span = new TextAppearanceSpan(mContext, R.style.TextAppearance_HyperLarge);

        // The figures are uppercased below, so the text searched for must be uppercased with the
        // same locale to match.
        String strLiftedWeight = stats.getOverallLiftedWeightTonnen() + " & " + stats.getOverallLiftedWeightKG();
        String strAllDays = stats.getOverallDays();
        String strSets = stats.getOverallSets();
        String strPractises = stats.getOverallPractises();
        String strAverageTrainings = stats.getAverageTrainingsPerWeek();

        Locale locale = mContext.getResources().getConfiguration().locale;
        String tmp;
        WordPosition wordPosition;
        SpannableString spannableStr;

        // Every English locale, with or without a country, takes this branch; every other locale
        // gets the German texts.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))  // You've moved 450 tons & 30kg in 42 days !!
        {
            tmp = "You've moved " + strLiftedWeight.toUpperCase(locale) + " in";
            // The span covers the uppercased weight text between the fixed words.
            wordPosition = getWordPosition(tmp, strLiftedWeight.toUpperCase(locale));

            spannableStr = new SpannableString(tmp);
            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLiftedWeight.setText(spannableStr);
            txtLiftedWeight.setVisibility(View.VISIBLE);
            txtLiftedWeight.startAnimation(slideInAnimation1);

            tmp = strAllDays.toUpperCase(locale);
            // The whole text is the day count, so the span runs from 0 to its full length.
            wordPosition = getWordPosition(tmp, strAllDays.toUpperCase(locale));
            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAllDays.setText(spannableStr);
            txtAllDays.setVisibility(View.VISIBLE);
            txtAllDays.startAnimation(slideInAnimation2);

            // special case to get the word-index correct --> every word with spaces around will be found.
            tmp = "Furthermore, you've completed   " + strSets.toUpperCase(locale) + " of " + strPractises.toUpperCase(locale);
            // The span covers the sets, the joining word and the practises as one stretch.
            wordPosition = getWordPosition(tmp, strSets.toUpperCase(locale) + " of " + strPractises.toUpperCase(locale));

            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSetsandPractises.setText(spannableStr);
            txtSetsandPractises.setVisibility(View.VISIBLE);
            txtSetsandPractises.startAnimation(slideInAnimation3);

            // once again, the spaces here are a hacky way to set the span, because the word is found only if the words has spaces around it's literal
            tmp = "On average you're going to gym   " + strAverageTrainings.toUpperCase(locale) + "   times a week";
            // The search uses the average before uppercasing; it still matches because uppercasing
            // leaves digits and separators unchanged.
            wordPosition = getWordPosition(tmp, strAverageTrainings);

            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAverageTrainings.setText(spannableStr);
            txtAverageTrainings.setVisibility(View.VISIBLE);
            txtAverageTrainings.startAnimation(slideInAnimation4);
        } else {    // Du hast an diesen ...Tagen insgesamt 43 Tonnen bei 10 verschiedenen Übungen bewegt. Im Ø trainierst du 2 mal die Woche.
            // The German sentences fill the four views in the same order and follow the same span
            // rules as the English branch.
            tmp = "Du hast   " + strLiftedWeight.toUpperCase(locale) + "   an";
            wordPosition = getWordPosition(tmp, strLiftedWeight.toUpperCase(locale));

            spannableStr = new SpannableString(tmp);
            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLiftedWeight.setText(spannableStr);
            txtLiftedWeight.setVisibility(View.VISIBLE);
            txtLiftedWeight.startAnimation(slideInAnimation1);

            tmp = strAllDays.toUpperCase(locale) + "   bewegt";
            wordPosition = getWordPosition(tmp, strAllDays.toUpperCase(locale));
            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAllDays.setText(spannableStr);
            txtAllDays.setVisibility(View.VISIBLE);
            txtAllDays.startAnimation(slideInAnimation2);

            // special case to get the word-index correct --> every word with spaces around will be found.
            tmp = "Weiterhin hast du   " + strSets.toUpperCase(locale) + " mit " + strPractises.toUpperCase(locale) + "   durchgeführt";
            wordPosition = getWordPosition(tmp, strSets.toUpperCase(locale) + " mit " + strPractises.toUpperCase(locale));

            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSetsandPractises.setText(spannableStr);
            txtSetsandPractises.setVisibility(View.VISIBLE);
            txtSetsandPractises.startAnimation(slideInAnimation3);

            // once again, the spaces here are a hacky way to set the span, because the word is found only if the words has spaces around it's literal
            tmp = "Im Ø gehst du   " + strAverageTrainings.toUpperCase(locale) + "   mal die Woche trainieren";
            wordPosition = getWordPosition(tmp, strAverageTrainings);

            spannableStr = new SpannableString(tmp);

            spannableStr.setSpan(span, wordPosition.start, wordPosition.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAverageTrainings.setText(spannableStr);
            txtAverageTrainings.setVisibility(View.VISIBLE);
            txtAverageTrainings.startAnimation(slideInAnimation4);
        }
    }

    /**
     * Returns the first occurrence as a start-inclusive, end-exclusive range for setSpan. The text
     * must occur in wholeText; otherwise start is -1 and setSpan rejects the range.
     */
    private WordPosition getWordPosition(String wholeText, String textToSpan) {
        int start = wholeText.indexOf(textToSpan);
        int end = start + textToSpan.length();
        return new WordPosition(start, end);
    }

    /**
     * Plain holder for the range returned by getWordPosition.
     */
    private static final class WordPosition {
        int start;
        int end;

        private WordPosition(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "WordPosition{" +
                    "start=" + start +
                    ", end=" + end +
                    '}';
        }
    }

}
