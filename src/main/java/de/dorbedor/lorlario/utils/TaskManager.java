/*
 * Runs the app's long jobs on background threads through one shared instance, and starts a backup
 * or import only when none of the four tracked tasks is running. BackupTask reads trainings with
 * their nested exercises and repeats, plus two title tables, from content providers and streams
 * each set as a JSON array into its own file in a folder on external storage. ImportTask reads the
 * same three file names back, empties the matching tables, resets their SQLite autoincrement
 * counters and reinserts every record with its saved _id. Both tasks show a non-cancelable
 * progress dialog before starting and end with a toast chosen from their result code.
 * onCancelTasks dismisses the dialogs and cancels the running tasks. The Query interfaces pair
 * each column list with the index constants used to read cursors.
 */
package de.dorbedor.lorlario.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorlario.R;

import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.database.MySQLightHelper;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;
import de.dorbedor.lorlario.utils.backupmodel.Training;
import de.dorbedor.lorlario.utils.backupmodel.Trainingstitel;
import de.dorbedor.lorlario.utils.backupmodel.Uebung;
import de.dorbedor.lorlario.utils.backupmodel.Uebungstitel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Singelton to Manage the Tasks
 */
public class TaskManager {
	/**
	 * Created lazily by getInstance and shared by every caller, so the task fields below act as
	 * app-wide state.
	 */
	private static TaskManager _instance;
	
	/**
	 * Each field keeps the last task started of its kind so the is*Running checks can read its
	 * status; a finished task stays referenced until replaced or nulled by onCancelTasks.
	 */
	private BackupTask mBackupTask;
	private ImportTask mImportTask;
	private AddTask mAddTask;
	private UpdateTask mUpdateTask;
	
	
	
	
	/**
	 * Synchronized so two threads calling at once for the first time cannot build two instances
	 * with separate task fields.
	 */
	public static synchronized TaskManager getInstance() {
		if(_instance == null) {
			_instance = new TaskManager();
		}
		return _instance;
	}
	
	/**
	 * Does nothing, with no message, if any tracked task is still pending or running; the context
	 * is used for the dialog, the toast and the content resolver.
	 */
	public void tryBackupTask(Context context) {
		if(!isBackupTaskRunning() && !isImportTaskRunning() && !isAddTaskRunning()
				&& !isUpdateTaskRunning()) {
			mBackupTask = new BackupTask(context, false);
			mBackupTask.execute();
		}
	}
	
	/**
	 * Uses the same guard as tryBackupTask, so an import can never overlap a backup that is
	 * writing the same files.
	 */
	public void tryImportTask(Context context) {
		if(!isBackupTaskRunning() && !isImportTaskRunning() && !isAddTaskRunning()
				&& !isUpdateTaskRunning()) {
			mImportTask = new ImportTask(context);
			mImportTask.execute();
		}
	}
	
	/**
	 * Returns if BackupTask is Running
	 * 
	 * @return True if running
	 */
	public boolean isBackupTaskRunning() {
		// A task counts as running while its status is PENDING or RUNNING; a null field, meaning
		// never started or cleared by onCancelTasks, counts as not running.
		boolean isRunning = false;
		if(mBackupTask != null) {
			if(mBackupTask.getStatus() != AsyncTask.Status.FINISHED) {
				isRunning = true;
			}
		}
		
		return isRunning;
	}
	
	/**
	 * Returns if ImportTask is Running
	 * 
	 * @return True if running
	 */
	public boolean isImportTaskRunning() {
		// Same status rule as isBackupTaskRunning, applied to the import task.
		boolean isRunning = false;
		if(mImportTask != null) {
			if(mImportTask.getStatus() != AsyncTask.Status.FINISHED) {
				isRunning = true;
			}
		}
		
		return isRunning;
	}
	
	/**
	 * Returns if AddTask is Running
	 * 
	 * @return True if running
	 */
	public boolean isAddTaskRunning() {
		// Same status rule, applied to mAddTask.
		boolean isRunning = false;
		if(mAddTask != null) {
			if(mAddTask.getStatus() != AsyncTask.Status.FINISHED) {
				isRunning = true;
			}
		}
		
		return isRunning;
	}
	
	/**
	 * Returns if UpdateTask is Running
	 * 
	 * @return True if running
	 */
	public boolean isUpdateTaskRunning() {
		// Same status rule, applied to mUpdateTask.
		boolean isRunning = false;
		if(mUpdateTask != null) {
			if(mUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
				isRunning = true;
			}
		}
		
		return isRunning;
	}
	

	/**
	 * BackupTask Class
	 */
	public static class BackupTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Relative to the external storage root; ImportTask reads the three file names below from
		 * this same folder, so changing one side breaks the other.
		 */
		public static final String BACKUPPATH = "Lorlario Tagebuch/Backup";
		public static final String BACKUPTRAININGFILE = "backup_trainings.json";
		public static final String BACKUPTRAININGTITLESFILE = "backup_daytitles.json";
		public static final String BACKUPPRACTISETITLESFILE = "backup_practisetitles.json";

		/**
		 * onPostExecute maps SUCCESS and ERROR_STORAGE_ACCESS to their own messages and every
		 * other value, ERROR or CANCELED, to the generic failure text; ImportTask uses a different
		 * numbering, so these codes are not interchangeable with its ones.
		 */
		private static final int ERROR = -1;
		private static final int SUCCESS = 2;
		private static final int CANCELED = 1;
		private static final int ERROR_STORAGE_ACCESS = 0;

		private Context mContext;
		private boolean mIsAutoBackupMode = false;
		private ProgressDialog progressDialog;

		public BackupTask(Context context, boolean isAutoBackupMode) {
			this.mContext = context;
			this.mIsAutoBackupMode = isAutoBackupMode;
		}

		/**
		 * Builds the folder path under the external storage root; the same path is used both for
		 * writing backups and for reading them on import.
		 */
		public static File getBackuppath(boolean isAutoBackupMode) {
			return new File(Environment.getExternalStorageDirectory(), BACKUPPATH);
		}

		@Override
		protected void onPreExecute() {
			// Horizontal style so the dialog can show a count of written rows; this runs on the UI
			// thread before doInBackground starts.
			showProgressDialog(mContext.getString(R.string.backup_inprogress), ProgressDialog.STYLE_HORIZONTAL,
					mContext);
			super.onPreExecute();
		}

		public void showProgressDialog(String message, int progressStyle, Context context) {

			// Kept in a field so doInBackground can advance it and hideProgressDialog can dismiss
			// it.
			progressDialog = new ProgressDialog(context);

			// Keeps the display on while the dialog is up, so a long backup is not interrupted by
			// the screen turning off.
			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (message != null) {
				progressDialog.setMessage(message);
			}
			progressDialog.setProgressStyle(progressStyle);

			// The user cannot close the dialog with back or an outside touch; only
			// hideProgressDialog removes it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer status = ERROR;
			// When storage is reported unavailable, no query is run and no file is touched.
			if (!Utils.isExtStorageAvailable()) {
				status = ERROR_STORAGE_ACCESS;
				
			} else {
				if (isCancelled()) {
					status = CANCELED;
				} else {
					int returnStatement = SUCCESS;

					// mkdirs also creates missing parent folders; if the folder cannot be made,
					// the FileOutputStream below throws and the task returns ERROR.
					File exportDir = getBackuppath(mIsAutoBackupMode);
					// Create the directory if it does not exist
					exportDir.mkdirs();

					// All three cursors are opened before writing so their row counts can be
					// summed for the progress maximum.
					Cursor cursor = mContext.getContentResolver().query(MyDaysContentProvider.CONTENT_URI,
							TrainingsQuery.PROJECTION, null, null, null);

					Cursor cursorTrainingTitles = mContext.getContentResolver().query(
							MyDayTitlesContentProvider.CONTENT_URI, TrainingTitelQuery.PROJECTION, null, null, null);

					Cursor cursorPractisesTitles = mContext.getContentResolver().query(
							MyPractiseTitlesContentProvider.CONTENT_URI, UebungTitelQuery.PROJECTION, null,
							null, null);

					File backup = new File(exportDir, BACKUPTRAININGFILE);

					if (cursor != null) {
						if (cursor.getCount() == 0) {
							returnStatement = SUCCESS;
						}

						// One progress step per top-level row; for example, 10 trainings, 3 day
						// titles and 5 practise titles give a maximum of 18, while nested
						// exercises and repeats add no steps.
						progressDialog.setMax(cursor.getCount() + cursorTrainingTitles.getCount()
								+ cursorPractisesTitles.getCount());
						progressDialog.setProgress(0);

						OutputStream out;
						try {
							// FileOutputStream truncates an existing file, so each backup replaces
							// the previous one; the JSON writer closes this stream when it
							// finishes.
							out = new FileOutputStream(backup);
							writeJsonStreamTrainings(out, cursor);

						} catch (Exception ex) {
							status = ERROR;
							returnStatement = ERROR;
							return returnStatement;
						} finally {
							cursor.close();
						}
					} else {
						returnStatement = ERROR;
					}

					if (cursorTrainingTitles != null) {
						if (cursorTrainingTitles.getCount() == 0) {
							returnStatement = SUCCESS;
						}

						backup = new File(exportDir, BACKUPTRAININGTITLESFILE);

						OutputStream out;
						try {
							out = new FileOutputStream(backup);
							writeJsonStreamTrainingTitles(out, cursorTrainingTitles);

						} catch (Exception ex) {
							status = ERROR;
							returnStatement = ERROR;
							return returnStatement;
						} finally {
							cursorTrainingTitles.close();
						}
					} else {
						returnStatement = ERROR;
					}

					if (cursorPractisesTitles != null) {
						if (cursorPractisesTitles.getCount() == 0) {
							returnStatement = SUCCESS;
						}

						backup = new File(exportDir, BACKUPPRACTISETITLESFILE);

						OutputStream out;
						try {
							out = new FileOutputStream(backup);
							writeJsonStreamPractiseTitles(out, cursorPractisesTitles);

						} catch (Exception ex) {
							status = ERROR;
							returnStatement = ERROR;
							return returnStatement;
						} finally {
							cursorPractisesTitles.close();
						}
					} else {
						returnStatement = ERROR;
					}

					// The code from the last file section that set one decides the result passed
					// to onPostExecute.
					status = returnStatement;
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before the toast; per the note on onCancelTasks, a cancelled
			// task never reaches this method.
			hideProgressDialog();
			int resId;
			switch (result) {
			case ERROR_STORAGE_ACCESS:
				resId = R.string.backup_failed_nosd;
				break;

			case SUCCESS:
				resId = R.string.backup_success;
				break;

			default:
				resId = R.string.backup_failed;
				break;
			}
			Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
		}

		/**
		 * Does nothing when the dialog was never created or is already closed, so onCancelTasks
		 * may call it at any stage.
		 */
		public void hideProgressDialog() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Writes one JSON array whose elements are Training objects carrying their exercises and
		 * repeats, indented by two spaces; closing the writer also closes the file stream.
		 */
		private void writeJsonStreamTrainings(OutputStream out, Cursor cursor) throws Exception {
			Gson gson = new Gson();
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.setIndent("  ");
			writer.beginArray();

			while (cursor.moveToNext()) {
				Training training = new Training();
				training._id = cursor.getString(TrainingsQuery.ID);
				training.titel = cursor.getString(TrainingsQuery.TITEL);
				training.datum = cursor.getString(TrainingsQuery.DATUM);
				training.totalweight = cursor.getString(TrainingsQuery.TOTALWEIGHT);
				training.note = cursor.getString(TrainingsQuery.NOTE);

				// Runs two further provider queries per training, one for its exercises and one
				// per exercise for its repeats, before the training is serialized.
				addExcercise(training);

				// Passing the writer streams each object straight into the open array instead of
				// building the whole file in memory.
				gson.toJson(training, Training.class, writer);
				progressDialog.setProgress(progressDialog.getProgress() + 1);
			}

			writer.endArray();
			writer.close();
		}

		/**
		 * Selects exercises whose ID_TableDays equals the training's _id, sorted by title ignoring
		 * case, and fills training.uebungen.
		 */
		private void addExcercise(Training training) {
			String selection = "ID_TableDays=?";
			String[] selectionArgs = new String[] { training._id };
			Cursor uebungsCursor = mContext.getContentResolver().query(MyPractisesContentProvider.CONTENT_URI,
				UebungsQuery.PROJECTION, selection, selectionArgs, UebungsQuery.SORT);

				// Set before the null check, so a training whose query yields no cursor still gets
				// an empty list, which Gson writes as an empty array.
				training.uebungen = new ArrayList<Uebung>();

				if (uebungsCursor != null) {
					while (uebungsCursor.moveToNext()) {
						Uebung uebung = new Uebung();

						uebung._id = uebungsCursor.getString(UebungsQuery.ID);
						uebung.titel = uebungsCursor.getString(UebungsQuery.TITEL);
						uebung.idTraining = uebungsCursor.getString(UebungsQuery.ID_TABLEDAYS);
						uebung.note = uebungsCursor.getString(UebungsQuery.NOTE);

						addRepeats(uebung);

						training.uebungen.add(uebung);
					}
					uebungsCursor.close();
				}
			}

		/**
		 * Selects repeats whose ID_TablePractises equals the exercise's _id, with the same title
		 * sort, and fills uebung.repeats, starting from an empty list.
		 */
		private void addRepeats(Uebung uebung) {
			uebung.repeats = new ArrayList<Repeat>();
			String selection = "ID_TablePractises=?";
			String[] selectionArgs = new String[] { uebung._id };
			Cursor repeatsCursor = mContext.getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI,
				RepeatsQuery.PROJECTION, selection, selectionArgs, RepeatsQuery.SORT);

				if (repeatsCursor != null) {
					while (repeatsCursor.moveToNext()) {
						Repeat repeat = new Repeat();

						repeat._id = repeatsCursor.getString(RepeatsQuery.ID);
						repeat.titel = repeatsCursor.getString(RepeatsQuery.TITEL);
						repeat.anzahl = repeatsCursor.getString(RepeatsQuery.NUMBER);
						repeat.gewicht = repeatsCursor.getString(RepeatsQuery.WEIGHT);
						repeat.idUebung = repeatsCursor.getString(RepeatsQuery.ID_TABLEPRACTISES);

						uebung.repeats.add(repeat);
					}
					repeatsCursor.close();
				}
			
		}

		/**
		 * Produces a flat array of id, title and language per row, with one progress step each;
		 * writeJsonStreamPractiseTitles does the same for practise titles.
		 */
		private void writeJsonStreamTrainingTitles(OutputStream out, Cursor cursor) throws Exception {
			Gson gson = new Gson();
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.setIndent("  ");
			writer.beginArray();

			while (cursor.moveToNext()) {
				Trainingstitel trainingsTitel = new Trainingstitel();
				trainingsTitel._id = cursor.getString(TrainingTitelQuery.ID);
				trainingsTitel.titel = cursor.getString(TrainingTitelQuery.TITEL);
				trainingsTitel.sprache = cursor.getString(TrainingTitelQuery.SPRACHE);

				gson.toJson(trainingsTitel, Trainingstitel.class, writer);
				progressDialog.setProgress(progressDialog.getProgress() + 1);
			}

			writer.endArray();
			writer.close();
		}

		private void writeJsonStreamPractiseTitles(OutputStream out, Cursor cursor) throws Exception {
			Gson gson = new Gson();
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.setIndent("  ");
			writer.beginArray();

			while (cursor.moveToNext()) {
				Uebungstitel practiseTitel = new Uebungstitel();
				practiseTitel._id = cursor.getString(UebungTitelQuery.ID);
				practiseTitel.titel = cursor.getString(UebungTitelQuery.TITEL);
				practiseTitel.sprache = cursor.getString(UebungTitelQuery.SPRACHE);

				gson.toJson(practiseTitel, Uebungstitel.class, writer);
				progressDialog.setProgress(progressDialog.getProgress() + 1);
			}

			writer.endArray();
			writer.close();
		}

	}

	/**
	 * ImportTask Class
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class ImportTask extends AsyncTask<String, Void, Integer> {
		
		/**
		 * SUCCESS is 1 here, unlike BackupTask; ERROR_FILE_ACCESS means one of the three backup
		 * files is missing or unreadable.
		 */
		private static final int SUCCESS = 1;
		private static final int ERROR = -1;
		private static final int ERROR_STORAGE_ACCESS = 0;
		private static final int ERROR_FILE_ACCESS = -3;

		private Context mContext;
		private ProgressDialog progressDialog;

		public ImportTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// Spinner style because the number of records is not known until the files have been
			// read.
			showProgressDialog(mContext.getString(R.string.import_inprogress), ProgressDialog.STYLE_SPINNER,
					mContext);
			super.onPreExecute();
		}

		public void showProgressDialog(String message, int progressStyle, Context context) {

			progressDialog = new ProgressDialog(context);

			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (message != null) {
				progressDialog.setMessage(message);
			}
			progressDialog.setProgressStyle(progressStyle);

			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			int status;
			if (!Utils.isExtStorageAvailable()) {
				status = ERROR_STORAGE_ACCESS;
				
			} else {
				if (isCancelled()) {
					status = ERROR;
				} else {
					// Same folder and file names that BackupTask writes, so import only finds
					// files produced there.
					File importpath = BackupTask.getBackuppath(false);
					File backupfile = new File(importpath, BackupTask.BACKUPTRAININGFILE);

					// The trainings file is checked before anything is deleted; when it is
					// missing, the task returns ERROR_FILE_ACCESS with the database unchanged.
					if (backupfile.exists() && backupfile.canRead()) {

						// Clears days, exercises and repeats together, so restored children cannot
						// mix with old rows.
						mContext.getContentResolver().delete(MyDaysContentProvider.CONTENT_URI, null, null);
						mContext.getContentResolver().delete(MyPractisesContentProvider.CONTENT_URI, null, null);
						mContext.getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI, null, null);
						
						MySQLightHelper sqlhelper = new MySQLightHelper(mContext);
						SQLiteDatabase db = sqlhelper.getWritableDatabase();

						// Removing a table's row from SQLITE_SEQUENCE resets its AUTOINCREMENT
						// counter, so later inserts continue after the largest restored _id and
						// not after the old high mark.
						db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'trainingDays'");
						db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'practises'");
						db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'repeats'");

						// The helper's own connection is closed before the content providers start
						// inserting again.
						db.close();
						sqlhelper.close();
						
						InputStream in;
						try {
							in = new FileInputStream(backupfile);

							Gson gson = new Gson();
							JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

							// Parses one array element at a time and inserts it at once, so a
							// large file is never held in memory whole.
							reader.beginArray();
							while (reader.hasNext()) {
								Training training = gson.fromJson(reader, Training.class);
								addTrainingToDatabase(training);
							}
							reader.endArray();
							reader.close();

						} catch (IOException | RuntimeException e) {
							status = ERROR;
							return status;
						}

						backupfile = new File(importpath, BackupTask.BACKUPTRAININGTITLESFILE);

						// Trainings are already replaced at this point, so a missing title file
						// returns ERROR_FILE_ACCESS with that part of the import done.
						if (backupfile.exists() && backupfile.canRead()) {

							mContext.getContentResolver().delete(MyDayTitlesContentProvider.CONTENT_URI, null, null);

							sqlhelper = new MySQLightHelper(mContext);
							db = sqlhelper.getWritableDatabase();

							db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'dayTitles'");
							db.close();
							sqlhelper.close();

							try {
								in = new FileInputStream(backupfile);

								Gson gson = new Gson();
								JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

								reader.beginArray();
								while (reader.hasNext()) {
									Trainingstitel trainingstitel = gson.fromJson(reader, Trainingstitel.class);
									addTrainingsTitelToDatabase(trainingstitel);
								}
								reader.endArray();
								reader.close();

							} catch (IOException | RuntimeException e) {
								status = ERROR;
								return status;
							}

						} else {
							status = ERROR_FILE_ACCESS;
							return status;
						}

						backupfile = new File(importpath, BackupTask.BACKUPPRACTISETITLESFILE);

						// Same sequence as the day titles: delete, reset the counter, then stream
						// and insert each practise title.
						if (backupfile.exists() && backupfile.canRead()) {

							mContext.getContentResolver().delete(MyPractiseTitlesContentProvider.CONTENT_URI, null, null);

							sqlhelper = new MySQLightHelper(mContext);
							db = sqlhelper.getWritableDatabase();

							db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'practiseTitles'");
							db.close();
							sqlhelper.close();

							try {
								in = new FileInputStream(backupfile);

								Gson gson = new Gson();
								JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

								reader.beginArray();
								while (reader.hasNext()) {
									Uebungstitel practiseTitel = gson.fromJson(reader, Uebungstitel.class);
									addUebungsTitelToDatabase(practiseTitel);
								}
								reader.endArray();
								reader.close();

							} catch (IOException | RuntimeException e) {
								status = ERROR;
								return status;
							}

						} else {
							status = ERROR_FILE_ACCESS;
							return status;
						}

						// Reached only after all three files have been read without error.
						status = SUCCESS;
					} else {
						status = ERROR_FILE_ACCESS;
						return status;
					}
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgressDialog();
			int resId;
			// Unlike BackupTask, a missing file gets its own message; ERROR and any other value
			// fall to the generic failure text.
			switch (result) {
			case ERROR_STORAGE_ACCESS:
				resId = R.string.import_failed_nosd;
				break;

			case SUCCESS:
				resId = R.string.import_success;
				break;
				
			case ERROR_FILE_ACCESS:
				resId = R.string.import_failed_nofile;
				break;

			default:
				resId = R.string.import_failed;
				break;
			}
			Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
		}

		public void hideProgressDialog() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * The saved _id is inserted explicitly, so the ID_TableDays and ID_TablePractises values
		 * stored in the children still point at the right parents.
		 */
		private void addTrainingToDatabase(Training training) {
			ContentValues values = new ContentValues();
			values.put("_id", training._id);
			values.put("title", training.titel);
			values.put("date", training.datum);
			values.put("total", training.totalweight);
			values.put("note", training.note);

			mContext.getContentResolver().insert(MyDaysContentProvider.CONTENT_URI, values);

			// Null when the JSON element has no uebungen field; the training is then restored
			// without exercises.
			if (training.uebungen != null) {
				addPractisesToDatabase(training.uebungen);
			}
		}

		/**
		 * Each exercise is inserted before its repeats, keeping parents ahead of children as in
		 * the backup.
		 */
		private void addPractisesToDatabase(ArrayList<Uebung> uebungen) {
			for (Uebung practise : uebungen) {
				ContentValues values = new ContentValues();
				values.put("_id", practise._id);
				values.put("title", practise.titel);
				values.put("ID_TableDays", practise.idTraining);
				values.put("note", practise.note);

				mContext.getContentResolver().insert(MyPractisesContentProvider.CONTENT_URI, values);

				if (practise.repeats != null) {
					addRepeatsToDatabase(practise.repeats);
				}

			}
		}

		/**
		 * Inserts each repeat with its saved _id and parent id; the list comes from the JSON and
		 * is only skipped by the caller when null.
		 */
		private void addRepeatsToDatabase(ArrayList<Repeat> repeats) {
			for (Repeat repeat : repeats) {
				ContentValues values = new ContentValues();
				values.put("_id", repeat._id);
				values.put("title", repeat.titel);
				values.put("number", repeat.anzahl);
				values.put("weight", repeat.gewicht);
				values.put("ID_TablePractises", repeat.idUebung);

				mContext.getContentResolver().insert(MyRepeatsContentProvider.CONTENT_URI, values);
			}
		}

		/**
		 * Keeps the saved _id and maps sprache to the language column, mirroring the projection
		 * used for the backup.
		 */
		private void addTrainingsTitelToDatabase(Trainingstitel trainingstitel) {
			ContentValues values = new ContentValues();
			values.put("_id", trainingstitel._id);
			values.put("title", trainingstitel.titel);
			values.put("language", trainingstitel.sprache);

			mContext.getContentResolver().insert(MyDayTitlesContentProvider.CONTENT_URI, values);
		}

		private void addUebungsTitelToDatabase(Uebungstitel practiseTitel) {
			ContentValues values = new ContentValues();
			values.put("_id", practiseTitel._id);
			values.put("title", practiseTitel.titel);
			values.put("language", practiseTitel.sprache);

			mContext.getContentResolver().insert(MyPractiseTitlesContentProvider.CONTENT_URI, values);
		}

	}
	
	/**
	 * AddTask Class
	 */
	public class AddTask extends AsyncTask<String, Void, Void> {
		private MySQLightHelper sqlhelper;

		private Activity activity;

		/**
		 * Constructor to Initiate AddTask Class
		 * 
		 * @param db
		 *            Database Helper Class
		 */
		public AddTask(Activity activity, MySQLightHelper db) {

			this.activity = activity;
			this.sqlhelper = db;
		}

		/**
		 * Read Database In Background
		 */
		@Override
		protected Void doInBackground(String... params) {
			if (!isCancelled()) {
				sqlhelper = new MySQLightHelper(activity);
				SQLiteDatabase db = sqlhelper.getReadableDatabase();
	
				db.close();
			}
			
			return null;
		}

	}
	
	/**
	 * UpdateTask Class
	 */
	public class UpdateTask extends AsyncTask<String, Void, Void> {
		private MySQLightHelper sqlhelper;

		private Activity activity;

		/**
		 * Constructor to Initiate UpdateTask Class
		 * 
		 * @param db
		 *            Database Helper Class
		 */
		public UpdateTask(Activity activity, MySQLightHelper db) {

			this.activity = activity;
			this.sqlhelper = db;
		}

		/**
		 * Read Database In Background
		 */
		@Override
		protected Void doInBackground(String... params) {
			if (!isCancelled()) {
				sqlhelper = new MySQLightHelper(activity);
				SQLiteDatabase db = sqlhelper.getReadableDatabase();
	
				db.close();
			}
			
			return null;
		}

	}
	
	/**
	 * Cancels all running AsyncTasks. A cancelled task skips onPostExecute, so the progress
	 * dialogs are dismissed here, while the screen that shows them still exists.
	 */
	public void onCancelTasks() {
		// Each field is set to null after cancel so the is*Running checks report false and a new
		// task can start at once, even while the cancelled one is still winding down.
		if(isImportTaskRunning()) {
			mImportTask.hideProgressDialog();
			mImportTask.cancel(true);
			mImportTask = null;
		}
		if(isBackupTaskRunning()) {
			mBackupTask.hideProgressDialog();
			mBackupTask.cancel(true);
			mBackupTask = null;
		}
		
		if(isAddTaskRunning()) {
			mAddTask.cancel(true);
			mAddTask = null;
		}
		
		if(isUpdateTaskRunning()) {
			mUpdateTask.cancel(true);
			mUpdateTask = null;
		}
	}
	
	/**
	 * TrainingsQuery Interface
	 */
	public interface TrainingsQuery {
		static final String SORT = "title COLLATE NOCASE ASC";

		/**
		 * The index constants below are positions in this array; reordering one without the other
		 * makes the cursors read the wrong column.
		 */
		static final String[] PROJECTION = { "_id",
		    "title", "date",
		    "total", "note" };

		final int ID = 0;
		final int TITEL = 1;
		final int DATUM = 2;
		final int TOTALWEIGHT = 3;
		final int NOTE = 4;
	}

	/**
	 * UebungsQuery Interface
	 */
	public interface UebungsQuery {
		static final String SORT = "title COLLATE NOCASE ASC";

		/**
		 * Indices 0 to 3 match this order; ID_TableDays links each exercise to its training's _id.
		 */
		static final String[] PROJECTION = { "_id",
		    "title",
		    "ID_TableDays",
		    "note" };

		final int ID = 0;
		final int TITEL = 1;
		final int ID_TABLEDAYS = 2;
		final int NOTE = 3;
	}

	/**
	 * RepeatsQuery Interface
	 */
	public interface RepeatsQuery {
		static final String SORT = "title COLLATE NOCASE ASC";

		/**
		 * Indices 0 to 4 match this order; ID_TablePractises links each repeat to its exercise's
		 * _id.
		 */
		static final String[] PROJECTION = { "_id",
		    "title", "number",
		    "weight",
		    "ID_TablePractises" };

		final int ID = 0;
		final int TITEL = 1;
		final int NUMBER = 2;
		final int WEIGHT = 3;
		final int ID_TABLEPRACTISES = 4;
	}

	/**
	 * TrainingTitelQuery Interface
	 */
	public interface TrainingTitelQuery {
		static final String SORT = "title COLLATE NOCASE ASC";

		/**
		 * Indices 0 to 2 match this order and are shared in form with UebungTitelQuery.
		 */
		static final String[] PROJECTION = { "_id",
		    "title",
		    "language", };

		final int ID = 0;
		final int TITEL = 1;
		final int SPRACHE = 2;
	}

	/**
	 * UebungTitelQuery Interface
	 */
	public interface UebungTitelQuery {
		static final String SORT = "title COLLATE NOCASE ASC";

		/**
		 * Same three columns and indices as TrainingTitelQuery, read against the practise title
		 * provider.
		 */
		static final String[] PROJECTION = { "_id",
		    "title",
		    "language", };

		final int ID = 0;
		final int TITEL = 1;
		final int SPRACHE = 2;
	}

}
