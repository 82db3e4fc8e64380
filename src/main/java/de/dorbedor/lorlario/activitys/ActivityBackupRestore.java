/*
 * Lets the user back up the app's data to external storage or restore it from there, each after a
 * yes/no confirmation. The two buttons go through the Activity's managed-dialog mechanism:
 * showDialog passes an id to onCreateDialog, which builds the matching dialog. A positive answer
 * hands the work to the shared TaskManager, with this activity passed in. The same TaskManager
 * instance has its tasks cancelled in onDestroy, and up navigation closes the screen with a fade.
 */
package de.dorbedor.lorlario.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorlario.R;

import de.dorbedor.lorlario.utils.TaskManager;

public class ActivityBackupRestore extends SherlockFragmentActivity {
	
	/**
	 * Dialog ids passed to showDialog and matched in the onCreateDialog switch, so each must be
	 * distinct.
	 */
	private final static int EXPORT_DIALOG = 0;
	private final static int IMPORT_DIALOG = 1;	
	private final static int EXPORT_PROGRESS = 3;
	private final static int IMPORT_PROGRESS = 4;
	
	
	/**
	 * Kept in fields so the progress dialogs stay reachable after onCreateDialog hands them to the
	 * framework.
	 */
	private ProgressDialog exportProgress;
	private ProgressDialog importProgress;
	private Button exportDbToSdButton;
	private Button importDbFromSdButton;
	private TaskManager taskManager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_backup);
		// The instance fetched here is the one the dialog buttons start tasks on and onDestroy
		// cancels.
		taskManager=TaskManager.getInstance();
		
		ActionBar actionBar = getSupportActionBar();		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(getString(R.string.pref_backup_restore_title));
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.ic_nav_backup);

		exportDbToSdButton = (Button)findViewById(R.id.ButtonExportDBtoSD);
	    exportDbToSdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EXPORT_DIALOG);
			}
		});

	    importDbFromSdButton = (Button)findViewById(R.id.ButtonImportDBfromSD);
		importDbFromSdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(IMPORT_DIALOG);
			}
		});

		// This path is only shown in the label below so the user knows which folder is involved.
		String path=Environment.getExternalStorageDirectory()+"/Lorlario Tagebuch/Backup";
		TextView backuppath=(TextView)findViewById(R.id.backuppath);
		backuppath.setText(getString(R.string.backup_folder)+" "+path);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whenever the activity is destroyed, including when the system recreates it, so
		// running backup or import tasks are cancelled then too.
		taskManager.onCancelTasks();		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and reuses the returned dialog afterwards, and an
		// id not handled below yields null.
		Dialog dialog = null;	    		
		switch(id) {

		case EXPORT_DIALOG:
	    	// Dialog zum Export
	    	dialog = new AlertDialog.Builder(this)
		    	.setMessage(getString(R.string.backup_question))
		    	.setPositiveButton(getString(R.string.backup_yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	// The activity is passed so the task can use it as its context.
				    	taskManager.tryBackupTask(ActivityBackupRestore.this);
					}
				})
		    	.setNegativeButton(getString(R.string.backup_no), null)
    		.create();
	    	break;

		case IMPORT_DIALOG:
	    	// Dialog zum Import
	    	dialog = new AlertDialog.Builder(this)
		    	.setMessage(getString(R.string.import_question))
		    	.setPositiveButton(getString(R.string.import_yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	taskManager.tryImportTask(ActivityBackupRestore.this);
					}
				})
		    	.setNegativeButton(getString(R.string.import_no), null)
    		.create();
	    	break;

		case EXPORT_PROGRESS:
			// No style is set, so this is the default spinner progress dialog.
			exportProgress = new ProgressDialog(this);
			exportProgress.setMessage(getString(R.string.backup_inprogress));
			dialog = exportProgress;
			break;

		case IMPORT_PROGRESS:
			importProgress = new ProgressDialog(this);
			importProgress.setMessage(getString(R.string.import_inprogress));
			dialog = importProgress;
			break;				
	    }
	    return dialog;
	}
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Up just finishes this screen with a fade instead of navigating to a declared parent.
        case android.R.id.home: {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	
}
