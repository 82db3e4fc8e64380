/*
 * Shows progress statistics for one exercise, picked by title from a spinner. The screen has a
 * scrollable line graph of the heaviest weight per training day and five animated summary lines:
 * improvement, lowest and highest weight, most repetitions, and estimated one-repetition maximum.
 * onActivityCreated wires the action bar, graph, spinner and text views, and a cursor loader fills
 * the spinner with titles. Each selection starts a background task that walks the practise, day
 * and repeat providers, builds date-sorted graph points and writes the shared Stats object. On
 * completion the UI thread draws the graph and renders the texts from Stats, while a full-screen
 * overlay blocks the content unless a premium purchase is recorded.
 */
package de.dorbedor.lorlario.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityStatistics;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.inappbilling.BuyPremiumActivity;
import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.Utils;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Must be hosted by ActivityStatistics: onActivityCreated casts the host activity, and the
 * overlay, buy button, graph container, spinner and progress bar are all reached through it.
 */
public class FragmentStatisticsDetail extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int MAX_COUNT_BEFORE_PROCESS_PUBLISH=50;
	/**
	 * Set in onActivityCreated and null before that callback, so the setup methods and the Stats
	 * constructor, which reads the locale through it, may only run afterwards.
	 */
	public ActivityStatistics mContext;
	private ActionBar actionBar;
	private LinearLayout lilGraph;
	private Spinner spinPractises;
	private GraphView graphView;
	private GraphViewSeries graphViewSeries;
	private String practiseTitle;
	private SimpleCursorAdapter practiseTitleAdapter;
	/**
	 * Most recent graph-loading task, kept so that a new spinner selection or onDestroy can cancel
	 * one that is still running.
	 */
	private AsyncTask<Void, PractiseGraphData[], PractiseGraphData[]> loadGraphDataTask;
	/**
	 * Written by the background task in doInBackground and read on the UI thread by setTextValues,
	 * which runs from onPostExecute or when the title list is empty.
	 */
	private Stats stats;
	private TextView txtImprovement,
	txtMinWeight,
	txtMaxWeight,
	txtSuperSet,
	txtRepetitionCount;


	/**
	 * Stroke thickness passed to the series style in drawGraph; a value changed through
	 * setLineHeigth shows only on the next draw.
	 */
	private int lineHeigth=8;
	/**
	 * Only inflates the layout; the views are looked up later in onActivityCreated, once the
	 * layout is attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_statistics_detail, container,false);
	}
	
	/**
	 * Order matters here: mContext must be set before Stats is built because Stats reads the
	 * locale through it, and setupPractiseSpinner creates the adapter that the loader callbacks
	 * then use.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mContext=(ActivityStatistics) getActivity();
	    stats=new Stats();
	    setupActionBar();
	    setupGraph();
	    setupPractiseSpinner();
	    setupTextViews();
	}
	
	/**
	 * The purchase check runs on every start, so coming back from the purchase screen hides the
	 * overlay once AdvancedSettings reports the purchase.
	 */
	@Override
	public void onStart() {
		if(!AdvancedSettings.hasPurchasedX(mContext)){
			overlayTheContent(true);
		}else{
			overlayTheContent(false);
		}
	    super.onStart();
	}
	
	
	/**
	 * When shown, the overlay's touch listener returns true for every event, so touches that land
	 * on it are consumed; the buy button gets a click handler that opens BuyPremiumActivity with a
	 * fade transition.
	 */
	private void overlayTheContent(boolean showOverlay) {
		RelativeLayout overlayNoPremium=(RelativeLayout) mContext.findViewById(R.id.overlayNoPremium);
		 if(showOverlay){
			 overlayNoPremium.requestDisallowInterceptTouchEvent(true);
			 overlayNoPremium.setVisibility(View.VISIBLE);
			 	overlayNoPremium.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
	        	Button btnGoToPremiumPurchase=(Button) mContext.findViewById(R.id.btnBuyPremium);
	        	btnGoToPremiumPurchase.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mContext, BuyPremiumActivity.class));
			        	mContext.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
	     }else{
	        overlayNoPremium.setVisibility(View.GONE);
	    }	
	}
	
	private void setupActionBar() {
		this.actionBar=mContext.getSupportActionBar();
		actionBar.setTitle(R.string.statistics);
	}

	/**
	 * Builds the graph in code and adds it to the container with id graph; X values are epoch
	 * milliseconds (see PractiseGraphData.getX) and Y values are kilograms.
	 */
	private void setupGraph() {
		graphView=new LineGraphView(mContext, "");
		// Asks the parent not to intercept the gesture, so a scrolling container cannot take over
		// the graph's horizontal drags; returning false still lets the graph handle the event
		// itself.
		graphView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		((LineGraphView) graphView).setDrawDataPoints(true);
		graphView.setScrollable(true);
		GraphViewStyle graphViewStyle=graphView.getGraphViewStyle();
		graphViewStyle.setGridColor(mContext.getResources().getColor(R.color.graph_grid));
		graphViewStyle.setHorizontalLabelsColor(mContext.getResources().getColor(R.color.text_default));
		graphViewStyle.setVerticalLabelsColor(mContext.getResources().getColor(R.color.text_default));
		graphViewStyle.setTextSize(Utils.spToPx(mContext, 12f));
		graphViewStyle.setNumHorizontalLabels(4);
		graphViewStyle.setNumVerticalLabels(6);
		// Created once with the configuration locale and reused for every X label, so month names
		// follow that locale.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy",mContext.getResources().getConfiguration().locale);


		graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
			
			@Override
			public String formatLabel(double value, boolean isValueX) {
				String s;
				// X labels turn the millisecond value back into a date; Y labels are whole
				// numbers, e.g. 82.5 becomes 82 because NumberFormat rounds half-even.
				if(isValueX){
					Date d=new Date((long) value);
					s=dateFormat.format(d);
				}else{
					s=NumberFormat.getIntegerInstance().format(value);
				}
				return s;
			}
		});
		lilGraph=(LinearLayout) mContext.findViewById(R.id.graph);
		lilGraph.addView(graphView);
	}
	
	/**
	 * The adapter starts with no cursor; onLoadFinished swaps in the title cursor from loader 0,
	 * and each selection then starts a data load.
	 */
	private void setupPractiseSpinner(){
		String[] fromPractises=new String[]{"title"};
		int[] to=new int[]{android.R.id.text1};
		spinPractises=(Spinner) mContext.findViewById(R.id.spinnerUebungToShow);
		practiseTitleAdapter=new SimpleCursorAdapter(mContext, R.layout.statistic_spinner_item, null, fromPractises, to, 0);
		practiseTitleAdapter.setDropDownViewResource(R.layout.statistic_spinner_dropdown_item);
		spinPractises.setAdapter(practiseTitleAdapter);
		spinPractises.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		// Loader id 0 is the only one this fragment uses, and onLoaderReset matches on it.
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Uses getView(), so this must run after onCreateView has returned the view.
	 */
	private void setupTextViews(){
		txtImprovement=(TextView) getView().findViewById(R.id.txtSteigerung);
		txtMinWeight=(TextView) getView().findViewById(R.id.txtMinWeight);
		txtMaxWeight=(TextView) getView().findViewById(R.id.txtMaxTrainedWeight);
		txtSuperSet=(TextView) getView().findViewById(R.id.txtSuperSet);
		txtRepetitionCount=(TextView) getView().findViewById(R.id.txtMaxCountRepetitions);
	}
	
	
	/**
	 * Cancelling makes AsyncTask skip onPostExecute, so a task that finishes late never touches
	 * the views of a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadGraphDataTask!=null && loadGraphDataTask.getStatus()!=AsyncTask.Status.FINISHED){
			loadGraphDataTask.cancel(true);
			loadGraphDataTask=null;
		}
	}
	
	//Draw a Graph
		private void drawGraph(PractiseGraphData[] graphViewData){
			// Clears the previous exercise's series so that only the current one is drawn.
			graphView.removeAllSeries();
			// The series takes the array in the order it arrives, which is the ascending day order
			// produced by the sort in doInBackground.
			graphViewSeries=new GraphViewSeries(null, new GraphViewSeries.GraphViewSeriesStyle(mContext.getResources().getColor(R.color.accent_primary),getLineHeigth()), graphViewData);
			graphView.addSeries(graphViewSeries);
			//Check if the data has 0 items inside and scroll to the right place
			Date date = new Date();
			// The array is sorted by day, so the last element is the latest point. The viewport
			// starts 75 days before it and spans 9,000,000,000 ms, about 104 days, which puts the
			// latest point about 75 days into the window. With no points, the window starts at the
			// current time.
			if(graphViewData.length>0){
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(graphViewData[graphViewData.length-1].dayInMillis);
				cal.add(Calendar.DAY_OF_MONTH, -75);
				graphView.setViewPort(cal.getTimeInMillis(), 9000000000d);
			}else{
				graphView.setViewPort(date.getTime(), 9000000000d);
			}
		}
		
		/**
		 * Renders the five stat sentences from stats, enlarges each number with the same
		 * TextAppearanceSpan, and slides the lines in one after another.
		 */
		public void setTextValues(){
			// Start offsets step by 20% of the 1200 ms duration, giving 200, 440, 680, 920 and
			// 1160 ms for the five lines.
			final long startOffset=200;
			final long animationDuration=1200;
			Animation animationTop=null,animationSecond=null,animationThird=null,animationFourth=null;
			animationTop=AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animationTop.setDuration(animationDuration);
			animationTop.setStartOffset(startOffset);
			animationSecond=AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animationSecond.setStartOffset((long) (startOffset+(animationDuration*0.2)));
			animationSecond.setDuration(animationDuration);
			animationThird=AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animationThird.setStartOffset((long)(animationDuration*0.4+startOffset));
			animationThird.setDuration(animationDuration);
			animationFourth=AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animationFourth.setStartOffset((long) (animationDuration*0.6+startOffset));
			animationFourth.setDuration(animationDuration);
			Animation animationFifth=AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animationFifth.setStartOffset((long) (animationDuration*0.8+startOffset));
			animationFifth.setDuration(animationDuration);
			
			TextAppearanceSpan tas=new TextAppearanceSpan(mContext, R.style.TextAppearance_HyperLarge);
			
			// Weights use Stats' locale-aware two-decimal pattern, e.g. 1234.5 becomes "1,234.50kg
			// " in English, and the trailing space is part of the spanned text.
			String strImprovement=stats.weightImprovement()+"kg ";
			String strMinWeight=stats.minLiftedWeight()+"kg ";
			String strMaxWeight=stats.maxLiftedWeight()+"kg ";
			String strSuperSet=stats.superSetWeight()+"kg ";
			// The repetition text has no unit; Stats maps -1 to "0".
			String strRepetitioncount=stats.getHeighestNumberOfRepetitions();
			
			Locale locale=mContext.getResources().getConfiguration().locale;
			// Every English locale (language "en", with or without a country such as en_US) takes
			// the English texts; all others get the German ones.
			if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
				String tmp="So far you have improved by   "+strImprovement;
				WordPosition wordPosition=getWordPosition(tmp, strImprovement);
				SpannableString spannableStr=new SpannableString(tmp);
				// The span covers the value found by getWordPosition; for "So far you have
				// improved by   20.00kg " it runs from index 30 to 38.
				spannableStr.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtImprovement.setText(spannableStr);
				txtImprovement.setVisibility(View.VISIBLE);
				txtImprovement.startAnimation(animationTop);
				
				tmp="Your lowest weight is   "+strMinWeight;
				wordPosition=getWordPosition(tmp, strMinWeight);
				SpannableString spannableStr1=new SpannableString(tmp);
				spannableStr1.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtMinWeight.setText(spannableStr1);
				txtMinWeight.setVisibility(View.VISIBLE);
				txtMinWeight.startAnimation(animationSecond);
				
				tmp="Your highest weight is   "+strMaxWeight;
				wordPosition=getWordPosition(tmp, strMaxWeight);
				SpannableString spannableStr2=new SpannableString(tmp);
				spannableStr2.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtMaxWeight.setText(spannableStr2);
				txtMaxWeight.setVisibility(View.VISIBLE);
				txtMaxWeight.startAnimation(animationThird);
				
				tmp="Your highest number of repeats is   "+strRepetitioncount;
				wordPosition=getWordPosition(tmp, strRepetitioncount);
				SpannableString spannableStr3=new SpannableString(tmp);
				spannableStr3.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtRepetitionCount.setText(spannableStr3);
				txtRepetitionCount.setVisibility(View.VISIBLE);
				txtRepetitionCount.startAnimation(animationFourth);
				

				tmp="Your maximum strength (1RM) for this exercise is   "+strSuperSet;
				wordPosition=getWordPosition(tmp, strSuperSet);			
				SpannableString spannableStr4=new SpannableString(tmp);
				spannableStr4.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtSuperSet.setText(spannableStr4);
				txtSuperSet.setVisibility(View.VISIBLE);
				txtSuperSet.startAnimation(animationFifth);
			}else{
				// German sentences put the number mid-sentence; getWordPosition still locates it,
				// so the span stays on the number and not on the trailing words.
				String tmp="Bisher hast du dich um   "+strImprovement+"   verbessert";
				WordPosition wordPosition=getWordPosition(tmp, strImprovement);
				SpannableString spannableStr=new SpannableString(tmp);
				spannableStr.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtImprovement.setText(spannableStr);
				txtImprovement.setVisibility(View.VISIBLE);
				txtImprovement.startAnimation(animationTop);
				
				tmp="Dein geringstes Gewicht beträgt   "+strMinWeight;
				wordPosition=getWordPosition(tmp, strMinWeight);
				SpannableString spannableStr1=new SpannableString(tmp);
				spannableStr1.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtMinWeight.setText(spannableStr1);
				txtMinWeight.setVisibility(View.VISIBLE);
				txtMinWeight.startAnimation(animationSecond);
				
				tmp="Dein höchstes Gewicht beträgt   "+strMaxWeight;
				wordPosition=getWordPosition(tmp, strMaxWeight);
				SpannableString spannableStr2=new SpannableString(tmp);
				spannableStr2.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtMaxWeight.setText(spannableStr2);
				txtMaxWeight.setVisibility(View.VISIBLE);
				txtMaxWeight.startAnimation(animationThird);
				
				tmp="Deine höchste Wiederholungsanzahl beträgt   "+strRepetitioncount;
				wordPosition=getWordPosition(tmp, strRepetitioncount);
				SpannableString spannableStr3=new SpannableString(tmp);
				spannableStr3.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtRepetitionCount.setText(spannableStr3);
				txtRepetitionCount.setVisibility(View.VISIBLE);
				txtRepetitionCount.startAnimation(animationFourth);
				

				tmp="Deine Maximalkraft (1RM) für diese Übung beträgt   "+strSuperSet;
				wordPosition=getWordPosition(tmp, strSuperSet);			
				SpannableString spannableStr4=new SpannableString(tmp);
				spannableStr4.setSpan(tas, wordPosition.start, wordPosition.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				this.txtSuperSet.setText(spannableStr4);
				txtSuperSet.setVisibility(View.VISIBLE);
				txtSuperSet.startAnimation(animationFifth);
			}
		}
		
		//
		//Helper method
		//
		private WordPosition getWordPosition(String wholeText, String textToSpan){
			int start,end;
			start=wholeText.indexOf(textToSpan);
			end=start+textToSpan.length();
			return new WordPosition(start,end);
		}
		/**
		 * Holds a half-open [start, end) character range for setSpan.
		 */
		private static final class WordPosition{
			int start,end;
			
			private WordPosition(int start, int end) {
				super();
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
		
		//
		//Helper getter/ setter
		//
		public int getLineHeigth() {
			return lineHeigth;
		}
		public void setLineHeigth(int lineHeigth) {
			this.lineHeigth = lineHeigth;
		}

		/**
		 * Queries the practise provider's TITLE path for _id and title, sorted case-insensitively
		 * in ascending order; SimpleCursorAdapter needs the _id column.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			final String[] projection=new String[]{"_id","title"};
			return new CursorLoader(
					mContext, Uri.withAppendedPath(MyPractisesContentProvider.CONTENT_URI, "TITLE"), projection, null, null, "title COLLATE NOCASE asc");
		}

		/**
		 * With no titles there is nothing to select, so no load task runs; setTextValues is called
		 * directly and shows whatever Stats holds, which is zeros until a load has run.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			practiseTitleAdapter.swapCursor(data);
			if(data==null || data.getCount()==0){
				this.setTextValues();
			}
		}

		/**
		 * Drops the adapter's reference to the cursor before the loader releases it.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			switch (loader.getId()) {
			case 0:
				practiseTitleAdapter.swapCursor(null);

				break;

			default:
				break;
			}
		}
		
		/**
		 * Each selection reads the title from the row under the adapter cursor and starts a fresh
		 * load; an unfinished earlier load is cancelled so that its result cannot overwrite the
		 * newer one.
		 */
		private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Cursor c=(Cursor) parent.getItemAtPosition(position);
				practiseTitle=c.getString(c.getColumnIndexOrThrow("title"));
				if(loadGraphDataTask!=null && loadGraphDataTask.getStatus()!=AsyncTask.Status.FINISHED){
					loadGraphDataTask.cancel(true);
				}
				loadGraphDataTask=new LoadGraphAndDetailData(mContext.getContentResolver(), practiseTitle).execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		}
		
		//
		//Inner classes
		//
		public class Stats{		
			/**
			 * Setters return this so doInBackground can chain them; getters with the same name
			 * return formatted text.
			 */
			protected double mWeightImprovement=0;
			protected double mMinLiftetWeight=0;
			protected double mMaxLiftedWeight=0;
			protected int mHeighestNumberOfRepetitions=0;
			protected double mSuperSetWeight=0;
			/**
			 * The locale's number format is cast to DecimalFormat so a fixed pattern can be
			 * applied while keeping the locale's separators, e.g. 1234.5 prints as 1,234.50 in
			 * English and 1.234,50 in German.
			 */
			private NumberFormat nf = NumberFormat.getNumberInstance(mContext.getResources().getConfiguration().locale);
			private DecimalFormat df = (DecimalFormat)nf;
			public Stats(){
				df.applyPattern("#,###,##0.00");
			}
			
			public String weightImprovement(){
				return df.format(mWeightImprovement);
			}
			
			public Stats weightImprovement(double ammount) {
				this.mWeightImprovement = ammount;
				return this;
			}

			public String minLiftedWeight(){
				return df.format(mMinLiftetWeight);
			}
			
			public Stats minLiftedWeight(double minLiftedWeight) {
				this.mMinLiftetWeight = minLiftedWeight;
				return this;
			}

			public String maxLiftedWeight() {
				return df.format(mMaxLiftedWeight);
			}

			public Stats maxLiftedWeight(double maxLiftedWeight) {
				this.mMaxLiftedWeight = maxLiftedWeight;
				return this;
			}

			public String getHeighestNumberOfRepetitions() {
				// -1 is the starting value doInBackground uses before any set is read, and it is
				// shown as 0.
				return mHeighestNumberOfRepetitions==-1?"0":mHeighestNumberOfRepetitions+"";
			}

			public Stats heighestNumberOfRepetitions(int heighestNumberOfRepetitions) {
				this.mHeighestNumberOfRepetitions = heighestNumberOfRepetitions;
				return this;
			}
			
			public String superSetWeight() {
				return df.format(mSuperSetWeight);
			}

			public Stats superSetWeight(double superSetWeight) {
				this.mSuperSetWeight = superSetWeight;
				return this;
			}
		}
		//
		//Asynctask
		//
		private class LoadGraphAndDetailData extends AsyncTask<Void, PractiseGraphData[], PractiseGraphData[]>{

			/**
			 * The resolver and title are captured at construction, so a later selection changing
			 * practiseTitle cannot change what this task loads.
			 */
			private ContentResolver mContentResolver;
			private String mPractiseTitle;
			
			public LoadGraphAndDetailData(ContentResolver contentResolver, String practiseTitle) {
				super();
				mContentResolver = contentResolver;
				mPractiseTitle=practiseTitle;
			}

			/**
			 * Shows the blocking overlay and the progress bar on the UI thread before the
			 * background work starts.
			 */
			@Override
			protected void onPreExecute() {
				setProgressBarVisibility(true);
				super.onPreExecute();
			}
			
			/**
			 * Set whether to show the Progress Bar or not
			 * @param isVisible true to show the loading overlay and progress bar
			 */
			private void setProgressBarVisibility(boolean isVisible){
				// Looked up through getView(), so the task expects the fragment's view to exist
				// both before and after the background work.
				RelativeLayout overlayLoading=(RelativeLayout) getView().findViewById(R.id.overlayLoading);
				overlayLoading.setVisibility(isVisible?View.VISIBLE:View.GONE);
				overlayLoading.requestDisallowInterceptTouchEvent(true);
				// The listener consumes every touch, so nothing behind the loading overlay reacts
				// while it is visible.
				overlayLoading.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				mContext.getSmoothProgressBar().setVisibility(isVisible?View.VISIBLE:View.GONE);
			}
			
			/**
			 * Runs off the UI thread. For every practise row with the selected title, it looks up
			 * the day's date and all of that row's sets and keeps one point with the top set's
			 * weight and reps. It also tracks the highest repetition count across sets, then sorts
			 * the points by date and derives the summary stats.
			 */
			@Override
			protected PractiseGraphData[] doInBackground(Void... params) {
				PractiseGraphData[] graphViewData=null;
				ArrayList<PractiseGraphData> listGraphData=new ArrayList<PractiseGraphData>();
				int countBeforProcessPublish=0;
				int heighestNumberOfRepetitions=-1;

				//Get all practises with the same title
				Cursor practises=mContentResolver.query(MyPractisesContentProvider.CONTENT_URI, null, "title = " + DatabaseUtils.sqlEscapeString(mPractiseTitle), null, null);

				if(practises!=null){
					while (practises.moveToNext()) {
						// Stays -1 when the day query returns no row, so the point for that row is
						// placed at -1 ms on the X axis.
						long dayInMillis=-1;

						countBeforProcessPublish++;
						
						String newDayID=practises.getString(practises.getColumnIndexOrThrow("ID_TableDays"));
						//get day of practise
						Cursor dayOfPractise=mContentResolver.query(MyDaysContentProvider.CONTENT_URI, null, "_id=" + newDayID, null, null);
						// If the day query returns null, the whole practise row is skipped,
						// including the repetition counts of its sets.
						if(dayOfPractise!=null){
							if(dayOfPractise.moveToNext()){
								dayInMillis=dayOfPractise.getLong(dayOfPractise.getColumnIndexOrThrow("date"));
							}
							dayOfPractise.close();

							Cursor setsOfPractise=mContentResolver.query(MyRepeatsContentProvider.CONTENT_URI, null, "ID_TablePractises = " + practises.getLong(practises.getColumnIndexOrThrow("_id")), null, null);
							if(setsOfPractise!=null && setsOfPractise.getCount()>0){
								ArrayList<Repeat> liftetdWeights=new ArrayList<Repeat>();
								while(setsOfPractise.moveToNext()){
									Repeat r=new Repeat("","", setsOfPractise.getString(setsOfPractise.getColumnIndexOrThrow("number")), setsOfPractise.getString(setsOfPractise.getColumnIndexOrThrow("weight")), "");

									// Sets with an empty count are ignored; any other count must
									// parse as an integer, otherwise Integer.valueOf throws
									// NumberFormatException.
									if(r.anzahl.length()!=0){
										// The repetition maximum covers every counted set of every
										// row reaching this point, not only each day's top set.
										if(Integer.valueOf(r.anzahl)>heighestNumberOfRepetitions){
											heighestNumberOfRepetitions=Integer.valueOf(r.anzahl);
										}
										liftetdWeights.add(r);
									}
								}
								setsOfPractise.close();
								// A day whose sets all have an empty count gives no point.
								if(liftetdWeights.isEmpty()){
									continue;
								}
								// One graph point per practise row: the set ranked highest by
								// Repeat's natural ordering gives that day's weight and rep count.
								// An empty weight counts as 0 kg.
								Repeat biggestRepeat=Collections.max(liftetdWeights);
								// For example, a top set with weight "82.5" and count "5" gives
								// the point (dayInMillis, 82.5), and the 5 reps are kept for the
								// 1RM estimate.
								double maxLiftedWeight=biggestRepeat.gewicht.length()==0?0:Double.valueOf(biggestRepeat.gewicht);
								int anzRepsOfMaxLiftedWeight=Integer.valueOf(biggestRepeat.anzahl);

								listGraphData.add(new PractiseGraphData(dayInMillis, maxLiftedWeight, anzRepsOfMaxLiftedWeight));
								if(countBeforProcessPublish==MAX_COUNT_BEFORE_PROCESS_PUBLISH){
									countBeforProcessPublish=0;
								}
							}else if(setsOfPractise!=null){
								setsOfPractise.close();
							}
						}

					}
					//Loop ended
					//Sort by day
					Collections.sort(listGraphData);
					
					// The list was just sorted by ascending day through compareTo; drawGraph
					// relies on the last array element being the latest day.
					graphViewData=new PractiseGraphData[listGraphData.size()];
					for (int i = 0; i < listGraphData.size(); i++) {
						graphViewData[i]=listGraphData.get(i);
					}
					practises.close();
				}
							
				//Hoechstgewicht
				double maxWeight=-1;
				// -1 marks a value as not set yet; any real point, including 0 kg, beats it.
				double minWeight=-1;
				int anzRepsSuperSet=-1;
				//Get Min and Max weight
				if(graphViewData.length>0){
					// Min and max are taken over the daily top weights, so minWeight is the
					// lightest day's best, not the lightest single set. For example, points of 60
					// kg and two 80 kg days with 8 and 5 reps give max 80, min 60 and 5 reps kept,
					// because a tie on weight keeps the smaller rep count.
					for (int i = 0; i < graphViewData.length; i++) {
						
						//Check max
						if(graphViewData[i].maxLiftedWeightOfDay>maxWeight){
							maxWeight=graphViewData[i].maxLiftedWeightOfDay;
							anzRepsSuperSet=graphViewData[i].anzRepsOfMaxLiftedWeight;
						}else if(graphViewData[i].maxLiftedWeightOfDay == maxWeight){
							if(graphViewData[i].anzRepsOfMaxLiftedWeight<anzRepsSuperSet){
								maxWeight=graphViewData[i].maxLiftedWeightOfDay;
								anzRepsSuperSet=graphViewData[i].anzRepsOfMaxLiftedWeight;
							}
						}					
						//Check min
						if(minWeight==-1){
							minWeight=graphViewData[i].maxLiftedWeightOfDay;
						}else{
							minWeight=Math.min(minWeight, graphViewData[i].maxLiftedWeightOfDay);
						}
					}
					//Estimate the one repetition maximum from the repetitions done with the maximum weight
					double superSet;
					// Divides the best weight by a percentage chosen from its rep count. For
					// example, 80 kg for 5 reps falls in the 5–6 band, so the estimate is
					// 100*80/85 ≈ 94.12 kg. One rep keeps the weight itself, while 0 reps or more
					// than 20 reps use 55%.
					if(anzRepsSuperSet==1){
						superSet = maxWeight * 1.0;
					}else if(anzRepsSuperSet==2){
						superSet = 100 * maxWeight / 95.0;
					}else if(anzRepsSuperSet>2 && anzRepsSuperSet<5){
						superSet = 100 * maxWeight / 90.0;
					}else if(anzRepsSuperSet>4 && anzRepsSuperSet<7){
						superSet = 100 * maxWeight / 85.0;
					}else if(anzRepsSuperSet>6 && anzRepsSuperSet<9){
						superSet = 100 * maxWeight / 80.0;
					}else if(anzRepsSuperSet>8 && anzRepsSuperSet<11){
						superSet = 100 * maxWeight / 75.0;
					}else if(anzRepsSuperSet>10 && anzRepsSuperSet<14){
						superSet = 100 * maxWeight / 70.0;
					}else if(anzRepsSuperSet>13 && anzRepsSuperSet<17){
						superSet = 100 * maxWeight / 65.0;
					}else if(anzRepsSuperSet>16 && anzRepsSuperSet<21){
						superSet = 100 * maxWeight / 60.0;
					}else{
						superSet = 100 * maxWeight / 55.0;
					}
					
					// Improvement is max minus min of the daily bests regardless of their dates:
					// 60 and 80 kg give 20 kg even if the 80 kg day came first.
					stats.
					maxLiftedWeight(maxWeight).
					minLiftedWeight(minWeight).
					weightImprovement(maxWeight-minWeight).
					heighestNumberOfRepetitions(heighestNumberOfRepetitions).
					superSetWeight(superSet);
				}else{
					// With no data points the weights and the repetition count are all reset to 0.
					stats.
					maxLiftedWeight(0).
					minLiftedWeight(0).
					weightImprovement(0).
					heighestNumberOfRepetitions(0).
					superSetWeight(0);
				}
				// The returned array reaches onPostExecute only if the task was not cancelled.
				return graphViewData;
			}

			@Override
			protected void onPostExecute(PractiseGraphData[] result) {
				// Runs on the UI thread: hides the loading overlay, then draws the graph and fills
				// the texts from the Stats that doInBackground has just written.
				setProgressBarVisibility(false);
				drawGraph(result);
				setTextValues();
			}
		}
		
		/**
		 * One graph point per practise row: X is the day in epoch milliseconds and Y is that day's
		 * top weight; the rep count is used only for the 1RM estimate.
		 */
		private static class PractiseGraphData implements GraphViewDataInterface, Comparable<PractiseGraphData>{
			private final long dayInMillis;
			private final double maxLiftedWeightOfDay;
			private final int anzRepsOfMaxLiftedWeight;
			public PractiseGraphData(long dayInMillis, double maxLiftedWeightOfDay, int anzRepsOfMaxLiftedWeight){
				this.dayInMillis=dayInMillis;
				this.maxLiftedWeightOfDay=maxLiftedWeightOfDay;
				this.anzRepsOfMaxLiftedWeight=anzRepsOfMaxLiftedWeight;
			}
			
			@Override
			public double getX() {
				return dayInMillis;
			}

			@Override
			public double getY() {
				return maxLiftedWeightOfDay;
			}
			@Override
			public String toString() {
				return "dayInMillis: " + dayInMillis + " | maxLiftedWeightOfDay: "
						+ maxLiftedWeightOfDay + " | anzRepsOfMaxLiftedWeight: "+anzRepsOfMaxLiftedWeight;
			}
			@Override
			public int compareTo(PractiseGraphData anotherPractiseGraphData) {
				// Compares explicitly instead of subtracting, since the difference of two long
				// millisecond values cast to int could overflow and flip the sign. Equal days
				// return 0, and Collections.sort is stable, so such points keep their query order.
				return dayInMillis<anotherPractiseGraphData.dayInMillis?-1:dayInMillis>anotherPractiseGraphData.dayInMillis?1:0;
			}
		}
}
