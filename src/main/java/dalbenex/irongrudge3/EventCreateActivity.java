/*
 * Creates or edits an event's name. When extras are present the event is loaded by "rowId" and its
 * name is prefilled; otherwise a new Event is used. Saving copies the typed name into the model
 * and saves it through an EventDao opened only for that call. On success the screen closes; on
 * failure it stays open with a toast.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dalbenex.irongrudge3.data.EventDao;
import dalbenex.irongrudge3.model.Event;

public class EventCreateActivity extends Activity {

	private Event eventModel;
	
	private void saveEvent() {
		String newName = ((TextView) findViewById(R.id.nametext)).getText().toString();
		eventModel.setName(newName);
		final EventDao eventDb = new EventDao(EventCreateActivity.this);
		eventDb.open();
		// A false result keeps the screen open so the user can change the name after the error
		// toast.
		Boolean ok = eventDb.save(eventModel);
		eventDb.close();
		if(ok) { 
			finish();
		} else {
			Toast.makeText(EventCreateActivity.this, R.string.event_nameing_error, Toast.LENGTH_LONG).show();				
		}
	}
	
	private void setupCreateButton() {
		final Button savebutton = (Button) findViewById(R.id.createbutton);
		savebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				saveEvent();				
			}
		});
	}
	
	private void setupNameKeyListener() {
		final TextView nametext = (TextView) findViewById(R.id.nametext);
		nametext.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// attempt to save if "enter" key is pressed
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
					(keyCode == KeyEvent.KEYCODE_ENTER)) {
					saveEvent();
				}
				// Returning false leaves the key event unconsumed, so normal key handling still
				// runs.
				return false;
			} 

		});
		
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventcreate);
		setTitle(R.string.title_eventCreate);

		setupCreateButton();
		
		setupNameKeyListener();

		// Default model for creating; replaced by the loaded event when editing.
		eventModel = new Event();

		//check to see if were creating or editing
		final Bundle extras = getIntent().getExtras();
		// Any extras mean edit mode, and the id is then expected under "rowId"; Bundle.getLong
		// gives 0 if it is missing.
		if (extras != null) {
			//editing event so prefil
			setTitle(R.string.title_eventEdit);

			EventDao eventDb = new EventDao(this);
			eventDb.open();
			Long eventId = extras.getLong("rowId");
			eventModel = eventDb.load(eventId);
			eventDb.close();
			
			((TextView)findViewById(R.id.nametext)).setText(eventModel.getName());
		} else {
			setTitle(R.string.title_eventCreate);
		}
	}	
	
}
