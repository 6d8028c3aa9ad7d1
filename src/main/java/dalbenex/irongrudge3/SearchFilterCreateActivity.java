/*
 * Builds one search-filter constraint from three cascading choices (a field, an operator and a
 * value) and saves it as an SQL fragment plus a readable label. Picking a field swaps the operator
 * spinner's list, and picking an operator shows the matching value input: none, a date button, a
 * number or text box, or a value spinner. The value spinner is filled from fixed arrays, a faction
 * list, or a name cursor from the statistics lookup. On add, the current selections are read back
 * and turned into a `ConstraintData` that is saved through `SearchFilterDao` before the activity
 * finishes.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import dalbenex.irongrudge3.data.FactionDao;
import dalbenex.irongrudge3.data.SearchFilterDao;
import dalbenex.irongrudge3.data.StatisticsDao;
import dalbenex.irongrudge3.data.StatisticsDao.StatisticsGroup;
import dalbenex.irongrudge3.model.ConstraintData;

/**
 * UI for adding/create a constraint for the search list
 */
public class SearchFilterCreateActivity extends Activity {

	/**
	 * Spinner entry backed by a string resource. `labelRes` is also the key that `onFieldChanged`,
	 * `onOperatorChanged` and `addConstraint` compare against, so the same resource id must not
	 * appear twice in one option array.
	 */
	class ResourceChoice {
		final Integer labelRes;
		final String sqlValue;
		
		public ResourceChoice(Integer labelRes, String sqlValue) {
			super();
			this.labelRes = labelRes;
			this.sqlValue = sqlValue;
		}
		
		public String getSqlValue() {
			return sqlValue;
		}

		/**
		 * `ArrayAdapter` shows each item's `toString()`, so this resolves the label through the
		 * enclosing activity's `getText`. That is why the class is an inner, non-static class.
		 */
		public String toString() {
			return (String) getText(labelRes);
		}
	}
	
	/**
	 * Spinner entry whose label is already plain text, used for faction names read from the
	 * database and for the two combined faction groups.
	 */
	class NamedChoice {
		final String label;
		final String sqlValue;
		
		public NamedChoice(String label, String sqlValue) {
			super();
			this.label = label;
			this.sqlValue = sqlValue;
		}
		
		public String getSqlValue() {
			return sqlValue;
		}

		public String toString() {
			return label;
		}
	}
	
	/**
	 * Opened in `onCreate` and closed in `onDestroy`; `showDatabaseSpinner` runs its name queries
	 * through it while it is open.
	 */
	private StatisticsDao lookup;

	/**
	 * Column expressions use table aliases such as F, C, B and OF, which must match the query that
	 * later applies the saved SQL fragment.
	 */
	private ResourceChoice[] fieldOptions;
	private ResourceChoice[] equalityOperators;
	/**
	 * Points and date share this set; each of these operators puts a single literal after the
	 * column.
	 */
	private ResourceChoice[] numericOperators;
	private ResourceChoice[] textOperators;
	/**
	 * Used where the value is a parenthesised id list, so "is" and "is not" become `in` and `not
	 * in`.
	 */
	private ResourceChoice[] listOperators;
	private ResourceChoice[] resultOptions;
	private ResourceChoice[] initiativeOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.constraintadd);
        setTitle(R.string.title_addConstraint);
        
        // Order matters here: the lookup must be open and the option arrays built before
        // `setupFieldSpinner` attaches the field adapter, because the spinner's initial selection
        // callback reaches `onOperatorChanged` and may query the lookup.
        lookup = new StatisticsDao(this);
        lookup.open();
        initOptions();
        setupFieldSpinner();
        ((EditText)findViewById(R.id.value_edittext)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	String value = s.toString();
				Button addbutton = (Button) findViewById(R.id.statistics_addConstraint);
				// `matches("")` is true only for the empty string, so any single character, even a
				// space, enables adding.
				boolean enabled = !value.matches("");
				addbutton.setClickable(enabled);
				addbutton.setEnabled(enabled);
			}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        Button addButton = (Button) findViewById(R.id.statistics_addConstraint);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	addConstraint();
            }
        });
        
        Button dateButton = (Button) findViewById(R.id.value_datebutton);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Id 1 is the only case `onCreateDialog` builds. The activity creates and keeps
            	// the dialog, so it opens on today's date only the first time it is shown.
            	showDialog(1);
            }
        });
    }
    
    /**
     * Receives the picked date and stores it on the date button through `setDateButtonText`, which
     * is where `addConstraint` reads it back.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
            	// The deprecated `java.sql.Date` constructor takes the year minus 1900 and a
            	// zero-based month. For example, 2 March of year Y becomes `new Date(Y-1900, 2,
            	// 2)`, which is local midnight of that day.
            	Date value = new Date(year-1900, monthOfYear, dayOfMonth);
            	setDateButtonText(value);
            }
        };
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(this, dateSetListener, year, month, day);
        }
        return null;
    }
    
    /**
     * Builds every option array once per activity instance. The SQL halves are joined into the
     * saved filter as they stand.
     */
    private void initOptions() {
    	fieldOptions = new ResourceChoice[14];
    	fieldOptions[0] = new ResourceChoice(R.string.statistics_faction, "F._id");
    	fieldOptions[1] = new ResourceChoice(R.string.statistics_caster, "C._id");
    	fieldOptions[2] = new ResourceChoice(R.string.statistics_armylist, "L._id");
    	fieldOptions[3] = new ResourceChoice(R.string.statistics_opponent, "O._id");
    	fieldOptions[4] = new ResourceChoice(R.string.statistics_opponentfaction, "OF._id");
    	fieldOptions[5] = new ResourceChoice(R.string.statistics_opponentcaster, "OC._id");
    	fieldOptions[6] = new ResourceChoice(R.string.statistics_opponentarmylist, "OL._id");
    	fieldOptions[7] = new ResourceChoice(R.string.statistics_date, "B.date");
    	fieldOptions[8] = new ResourceChoice(R.string.statistics_scenario, "S._id");
    	fieldOptions[9] = new ResourceChoice(R.string.statistics_points, "B.points");
    	fieldOptions[10] = new ResourceChoice(R.string.statistics_result, "B.result");
    	fieldOptions[11] = new ResourceChoice(R.string.statistics_event, "E._id");
    	fieldOptions[12] = new ResourceChoice(R.string.statistics_initiative, "B.initiative");
    	fieldOptions[13] = new ResourceChoice(R.string.statistics_comment, "B.comment");
    	
    	// The two null-check operators, which come last in every operator set, need no value; both
    	// `onOperatorChanged` and `addConstraint` test for them by label.
    	equalityOperators = new ResourceChoice[4];
    	equalityOperators[0] = new ResourceChoice(R.string.statistics_is, "=");
    	equalityOperators[1] = new ResourceChoice(R.string.statistics_isnot, "!=");
    	equalityOperators[2] = new ResourceChoice(R.string.statistics_isset, "is not null");
    	equalityOperators[3] = new ResourceChoice(R.string.statistics_isnotset, "is null");
    	
    	listOperators = new ResourceChoice[4];
    	listOperators[0] = new ResourceChoice(R.string.statistics_is, "in");
    	listOperators[1] = new ResourceChoice(R.string.statistics_isnot, "not in");
    	listOperators[2] = new ResourceChoice(R.string.statistics_isset, "is not null");
    	listOperators[3] = new ResourceChoice(R.string.statistics_isnotset, "is null");
    	
    	numericOperators = new ResourceChoice[5];
    	numericOperators[0] = new ResourceChoice(R.string.statistics_greater, ">");
    	numericOperators[1] = new ResourceChoice(R.string.statistics_equal, "=");
    	numericOperators[2] = new ResourceChoice(R.string.statistics_less, "<");
    	numericOperators[3] = new ResourceChoice(R.string.statistics_isset, "is not null");
    	numericOperators[4] = new ResourceChoice(R.string.statistics_isnotset, "is null");
    	
    	textOperators = new ResourceChoice[4];
    	textOperators[0] = new ResourceChoice(R.string.statistics_like, "like");
    	textOperators[1] = new ResourceChoice(R.string.statistics_notlike, "not like");
    	textOperators[2] = new ResourceChoice(R.string.statistics_isset, "is not null");
    	textOperators[3] = new ResourceChoice(R.string.statistics_isnotset, "is null");
    	
    	// Each value is a ready parenthesised list for `in` or `not in`. The general victory entry
    	// lists the codes 1 to 7, the general defeat entry lists -1 to -7, each specific outcome
    	// is a single code, and a draw is 0.
    	resultOptions = new ResourceChoice[17];
    	resultOptions[0] = new ResourceChoice(R.string.battle_victory, "(1,2,3,4,5,6,7)");
    	resultOptions[1] = new ResourceChoice(R.string.battle_assassination_victory, "(1)");
    	resultOptions[2] = new ResourceChoice(R.string.battle_scenario_victory, "(2)");
    	resultOptions[3] = new ResourceChoice(R.string.battle_first_tiebreaker_victory, "(3)");
    	resultOptions[4] = new ResourceChoice(R.string.battle_second_tiebreaker_victory, "(4)");
    	resultOptions[5] = new ResourceChoice(R.string.battle_third_tiebreaker_victory, "(5)");
    	resultOptions[6] = new ResourceChoice(R.string.battle_fourth_tiebreaker_victory, "(6)");
    	resultOptions[7] = new ResourceChoice(R.string.battle_timed_victory, "(7)");
    	resultOptions[8] = new ResourceChoice(R.string.battle_draw, "(0)");
    	resultOptions[9] = new ResourceChoice(R.string.battle_defeat, "(-1,-2,-3,-4,-5,-6,-7)");
    	resultOptions[10] = new ResourceChoice(R.string.battle_assassination_defeat, "(-1)");
    	resultOptions[11] = new ResourceChoice(R.string.battle_scenario_defeat, "(-2)");
    	resultOptions[12] = new ResourceChoice(R.string.battle_first_tiebreaker_defeat, "(-3)");
    	resultOptions[13] = new ResourceChoice(R.string.battle_second_tiebreaker_defeat, "(-4)");
    	resultOptions[14] = new ResourceChoice(R.string.battle_third_tiebreaker_defeat, "(-5)");
    	resultOptions[15] = new ResourceChoice(R.string.battle_fourth_tiebreaker_defeat, "(-6)");
    	resultOptions[16] = new ResourceChoice(R.string.battle_timed_defeat, "(-7)");
	
    	
    	// These lists overlap, so, for example, code 2 matches both the first and the third
    	// option.
    	initiativeOptions = new ResourceChoice[4];
    	initiativeOptions[0] = new ResourceChoice(R.string.battle_initiative_w, "(1,2)");
    	initiativeOptions[1] = new ResourceChoice(R.string.battle_initiative_l, "(3,4)");
    	initiativeOptions[2] = new ResourceChoice(R.string.battle_initiative_c, "(2,4)");
    	initiativeOptions[3] = new ResourceChoice(R.string.battle_initiative_d, "(1,3)");
    }
    
    /**
     * The field spinner's selection drives the whole form through `onFieldChanged`; the same
     * listener also fires for the initial selection.
     */
    private void setupFieldSpinner() {
    	final Spinner fieldSpinner = (Spinner) findViewById(R.id.field_spinner);
    	ArrayAdapter<ResourceChoice> adapter = new ArrayAdapter<ResourceChoice>(this, R.layout.spinner_item, fieldOptions);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        fieldSpinner.setAdapter(adapter);
        
        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				onFieldChanged();
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
    }
    
    private void onFieldChanged() {
    	final Spinner fieldSpinner = (Spinner) findViewById(R.id.field_spinner);
    	ResourceChoice field = (ResourceChoice) fieldSpinner.getSelectedItem();
    	
    	// Date reuses the numeric operators because the date is compared as a millisecond number
    	// in `addConstraint`.
    	if (field.labelRes == R.string.statistics_points || field.labelRes == R.string.statistics_date) {
    		setOperatorOptions(numericOperators);
    	} else if (field.labelRes == R.string.statistics_comment) {
    		setOperatorOptions(textOperators);
    	} else if (field.labelRes == R.string.statistics_initiative || field.labelRes == R.string.statistics_faction || field.labelRes == R.string.statistics_opponentfaction || field.labelRes == R.string.statistics_result) {
    		setOperatorOptions(listOperators);
    	} else {
    		setOperatorOptions(equalityOperators);
    	}
    }
    
    /**
     * Replaces the operator adapter on every field change, which resets the operator selection and
     * triggers `onOperatorChanged` again for the new field.
     */
    private void setOperatorOptions(ResourceChoice[] options) {
    	final Spinner operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
    	ArrayAdapter<ResourceChoice> adapter = new ArrayAdapter<ResourceChoice>(this, R.layout.spinner_item, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        operatorSpinner.setAdapter(adapter);
        
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				onOperatorChanged();
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
    }
    
    private void onOperatorChanged() {
    	final Spinner fieldSpinner = (Spinner) findViewById(R.id.field_spinner);
    	final Spinner operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
    	ResourceChoice field = (ResourceChoice) fieldSpinner.getSelectedItem();
    	ResourceChoice operator = (ResourceChoice) operatorSpinner.getSelectedItem();
    	
    	// Null checks hide every value input and allow adding right away.
    	if (operator.labelRes == R.string.statistics_isset || operator.labelRes == R.string.statistics_isnotset) {
    		showNoValue();
    	} else {
    		boolean isText = true;
    		StatisticsGroup group = null;
    		// Fields with their own value widget return early; id-backed fields set `group` for a
    		// database spinner, and comment clears `isText`. Points matches no case, so it reaches
    		// `showTextValue(true)` and gets the numeric box.
    		switch (field.labelRes) {
    		case R.string.statistics_date:
    			showDateValue();
    			return;
    		case R.string.statistics_faction:
    		case R.string.statistics_opponentfaction:
    			showFactionSpinner();
    			return;
    		case R.string.statistics_initiative:
    			showInitiativeSpinner();
    			return;
    		case R.string.statistics_armylist:
    			group = StatisticsGroup.ARMYLIST;
    			break;
    		case R.string.statistics_caster:
    			group = StatisticsGroup.CASTER;
    			break;
    		case R.string.statistics_event:
    			group = StatisticsGroup.EVENT;
    			break;
    		case R.string.statistics_opponent:
    			group = StatisticsGroup.OPPONENT;
    			break;
    		case R.string.statistics_opponentarmylist:
    			group = StatisticsGroup.OPPONENTARMYLIST;
    			break;
    		case R.string.statistics_opponentcaster:
    			group = StatisticsGroup.OPPONENTCASTER;
    			break;
    		case R.string.statistics_result:
    			showResultSpinner();
    			return;
    		case R.string.statistics_scenario:
    			group = StatisticsGroup.SCENARIO;
    			break;
    		case R.string.statistics_comment:
    			isText = false;
    			break;
    		} 
    		// Only comment and points reach the text box. `isText` stays true for points, which
    		// `showTextValue` treats as a number.
    		if (group != null) { 
    			showDatabaseSpinner(group);
    		//for the comment field, the user may enter their own free text
    		} else {
    			showTextValue(isText);
    		}
    	}
    }
    
    /**
     * Every `show...` method starts here so that only one value input is ever visible.
     */
    private void hideValueInputs() {
    	findViewById(R.id.value_spinner).setVisibility(View.GONE);
    	findViewById(R.id.value_edittext).setVisibility(View.GONE);
    	findViewById(R.id.value_datebutton).setVisibility(View.GONE);
    }
    
    private void showNoValue() {
    	hideValueInputs();
		enableAddButton();
	}
    
	private void showDateValue() {
    	hideValueInputs();
		
		// Uses today as the default, so a date constraint can be added without opening the picker;
		// the button's tag then holds local midnight today.
		java.util.Date d = Calendar.getInstance().getTime();
		Date value = new Date(d.getYear(), d.getMonth(), d.getDate());

		Button dateButton = (Button) findViewById(R.id.value_datebutton);
		setDateButtonText(value);
		dateButton.setVisibility(View.VISIBLE);
		enableAddButton();
	}

	/**
	 * Numeric mode allows up to 3 digits, for example "500", while text mode allows up to 15
	 * characters. The add button stays disabled until the watcher sees input.
	 */
	private void showTextValue(Boolean isNumber) {
    	hideValueInputs();
	
		EditText text = (EditText) findViewById(R.id.value_edittext);
		text.setText("");
		int maxLength = 15;
		if (isNumber) {
			text.setInputType(InputType.TYPE_CLASS_NUMBER);
			maxLength = 3;
		} else {
			text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		text.setMaxLines(1);
		// Setting the filters replaces any filter left from the previous mode, so switching from
		// comment to points shortens the limit from 15 to 3.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		text.setVisibility(View.VISIBLE);
		disableAddButton();
	}
    
	private void disableAddButton() {
		Button addbutton = (Button) findViewById(R.id.statistics_addConstraint);
		addbutton.setClickable(false);
		addbutton.setEnabled(false);
	}
	private void enableAddButton() {
		Button addbutton = (Button) findViewById(R.id.statistics_addConstraint);
		addbutton.setClickable(true);
		addbutton.setEnabled(true);
	}

	/**
	 * The faction list is reloaded from the database on each call; the add button is enabled
	 * because the list always ends with the two combined entries.
	 */
	private void showFactionSpinner() {
    	hideValueInputs();

    	ArrayList<NamedChoice> group = loadFactionChoices();

    	ArrayAdapter<NamedChoice> adapter = new ArrayAdapter<NamedChoice>(this, R.layout.spinner_item, group);
    	adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
    	valueSpinner.setAdapter(adapter);
    	valueSpinner.setVisibility(View.VISIBLE);
    	enableAddButton();
	}
	
	/**
	 * Same layout as the faction spinner, but backed by the fixed initiative array, so
	 * `addConstraint` reads its selection as a `ResourceChoice`.
	 */
	private void showInitiativeSpinner() {
    	hideValueInputs();

    	ArrayAdapter<ResourceChoice> adapter = new ArrayAdapter<ResourceChoice>(this, R.layout.spinner_item, initiativeOptions);
    	adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
    	valueSpinner.setAdapter(adapter);
    	valueSpinner.setVisibility(View.VISIBLE);
    	enableAddButton();
	}
	
	private void showResultSpinner() {
    	hideValueInputs();

    	ArrayAdapter<ResourceChoice> adapter = new ArrayAdapter<ResourceChoice>(this, R.layout.spinner_item, resultOptions);
    	adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
    	valueSpinner.setAdapter(adapter);
    	valueSpinner.setVisibility(View.VISIBLE);
    	enableAddButton();
	}
	
	/**
	 * Values come from a cursor with "name" and "_id" columns; the spinner shows the names, and
	 * `addConstraint` reads the `_id` from the selected row.
	 */
	private void showDatabaseSpinner(StatisticsGroup group) {
    	hideValueInputs();

    	Cursor valueCursor = lookup.queryNames(group);
    	// The activity takes over the cursor's lifecycle, so it is not closed here even though a
    	// new one is created on each call.
    	startManagingCursor(valueCursor);
    	String[] from = new String[] {"name"};
    	int[] to = new int[] { android.R.id.text1 };
    	SimpleCursorAdapter valueAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, valueCursor, from, to );
    	valueAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
    	valueSpinner.setAdapter(valueAdapter);
    	valueSpinner.setVisibility(View.VISIBLE);
    	// A freshly queried cursor is still before its first row, so `isAfterLast` is true only
    	// when the query returned no rows. In that case both the spinner and the add button are
    	// disabled, since there is nothing to select.
    	if (valueCursor.isAfterLast()) {
    		disableAddButton();
    		valueSpinner.setEnabled(false);
    	} else {
    		enableAddButton();
    		valueSpinner.setEnabled(true);
    	}
    		
	}
	
    /**
     * Reads every visible faction as its own single-id list, then appends the two fixed group
     * entries. The DAO and cursor are closed before returning, so the list is a plain copy.
     */
    private ArrayList<NamedChoice> loadFactionChoices() {
		ArrayList<NamedChoice> list = new ArrayList<NamedChoice>();
		FactionDao faction = new FactionDao(this);
		faction.open();
		Cursor regularFactionCursor = faction.queryVisible();
		regularFactionCursor.moveToPosition(-1);
		while (regularFactionCursor.moveToNext()) {
			String name = regularFactionCursor.getString(regularFactionCursor.getColumnIndex("name"));
			// Wraps the id in parentheses so a single faction works with `in` just like the
			// groups; id 5, for example, becomes "(5)".
			String factionId = "(" + regularFactionCursor.getString(regularFactionCursor.getColumnIndex("_id")) + ")";
			list.add(new NamedChoice(name, factionId));
		}
		regularFactionCursor.close();
		faction.close();
	    		
	    //add a combined choice for the Warmachine factions
		list.add(new NamedChoice((String) getText(R.string.searchfilter_warmachine), "(2,3,4,5,6,7,8)"));
		
		//add a combined choice for the Hordes factions
		list.add(new NamedChoice((String) getText(R.string.searchfilter_hordes), "(10,11,12,13,14)"));
		
		return list;
	}

	/**
	 * Builds the SQL and the label from the current spinner and input state. The branch chosen
	 * depends on the field and follows how `onOperatorChanged` set up the value input.
	 */
	private void addConstraint() {
    	Spinner fieldSpinner = (Spinner) findViewById(R.id.field_spinner);
    	ResourceChoice field = (ResourceChoice) fieldSpinner.getSelectedItem();
    				
    	Spinner operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
    	ResourceChoice operator = (ResourceChoice) operatorSpinner.getSelectedItem();
    	
    	String selection;
		String selectionToShow;
		// For example, opponent with "is set" gives "O._id is not null".
		if (operator.labelRes == R.string.statistics_isset || operator.labelRes == R.string.statistics_isnotset) {		
			selection = field.getSqlValue() + " " + operator.getSqlValue();
			selectionToShow = field.toString() + " " + operator.toString();
		} else if (field.labelRes == R.string.statistics_points) {
			EditText pointsInput = ((EditText) findViewById(R.id.value_edittext));
			String pointsString = pointsInput.getText().toString();
			selectionToShow = field.toString() + " " + operator.toString() + " " + pointsString;
			// The digits are added as typed, so points greater than 500 gives "B.points > 500".
			// The number-only input and the add button's enabled state keep the value non-empty
			// and numeric.
			selection = field.getSqlValue() + " " + operator.getSqlValue() + " " + pointsString;
		} else if (field.labelRes == R.string.statistics_date) {
			Button dateButton = (Button) findViewById(R.id.value_datebutton);
			String dateString = dateButton.getText().toString();
			Date d = (Date) dateButton.getTag();
			selectionToShow = field.toString() + " " + operator.toString() + " " + dateString;
			// Compares against the millisecond value from `getTime()` of the date stored on the
			// button tag, not against the formatted text that is shown.
			selection = field.getSqlValue() + " " + operator.getSqlValue() + " " + d.getTime();
		} else if (field.labelRes == R.string.statistics_comment) {
			EditText input = ((EditText) findViewById(R.id.value_edittext));
			String comment = input.getText().toString();
			selectionToShow = field.toString() + " " + operator.toString() + " '" + comment + "'";
			// `sqlEscapeString` quotes the pattern and doubles any quote inside it, and the
			// percent signs make this a substring match. For example, "rain" gives "B.comment like
			// '%rain%' COLLATE NOCASE".
			selection= field.getSqlValue() + " " + operator.getSqlValue() + " " + DatabaseUtils.sqlEscapeString("%" + comment + "%") + " COLLATE NOCASE";
			if (operator.labelRes == R.string.statistics_notlike) {
				// A negated match on its own would skip rows whose column is null, so those rows
				// are added back with an `or ... is null` clause. The same wrapping is applied to
				// "is not" in the list and id branches below.
				selection = "(" + selection + " or " + field.getSqlValue() + " is null)";
			}
		} else if (field.labelRes == R.string.statistics_result || field.labelRes == R.string.statistics_initiative) {
			Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
			ResourceChoice value = (ResourceChoice) valueSpinner.getSelectedItem();
			selectionToShow = field.toString() + " " + operator.toString() + " " + value.toString();
			// The value is already a parenthesised list, so initiative "not in" option "(3,4)"
			// gives "(B.initiative not in (3,4) or B.initiative is null)".
			selection = field.getSqlValue() + " " + operator.getSqlValue() + " " + value.getSqlValue();
			if (operator.labelRes == R.string.statistics_isnot) {
				selection = "(" + selection + " or " + field.getSqlValue() + " is null)";
			}
		} else if (field.labelRes == R.string.statistics_faction || field.labelRes == R.string.statistics_opponentfaction) {
			Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
			NamedChoice value = (NamedChoice) valueSpinner.getSelectedItem();
			selectionToShow = field.toString() + " " + operator.toString() + " " + value.toString();
			selection = field.getSqlValue() + " " + operator.getSqlValue() + " " + value.getSqlValue();
			if (operator.labelRes == R.string.statistics_isnot) {
				selection = "(" + selection + " or " + field.getSqlValue() + " is null)";
			}
		} else {
			Spinner valueSpinner = (Spinner) findViewById(R.id.value_spinner);
			// For a cursor-backed spinner, the selected item is the cursor itself, positioned on
			// the chosen row.
			Cursor value = (Cursor) valueSpinner.getSelectedItem();
			String valueString = value.getString(value.getColumnIndex("name"));
			int valueId = value.getInt(value.getColumnIndex("_id"));
			selectionToShow = field.toString() + " " + operator.toString() + " " + valueString;
			selection = field.getSqlValue() + " " + operator.getSqlValue() + " " + valueId;
			if (operator.labelRes == R.string.statistics_isnot) {
				selection = "(" + selection + " or " + field.getSqlValue() + " is null)";
			}
		}

    	// Only the label and the SQL text are stored. The activity then closes, so the new filter
    	// is picked up by whichever screen reads the saved constraints.
    	ConstraintData data = new ConstraintData();
		data.setName(selectionToShow);
		data.setSql(selection);
        SearchFilterDao constraints = new SearchFilterDao(this);
        constraints.open();
        constraints.save(data);
        constraints.close();
        
		finish();
	}
	
	/**
	 * Stores the `Date` in the button's tag next to the formatted text, so `addConstraint` can
	 * build its SQL from the exact value rather than parse the locale-formatted label.
	 */
	private void setDateButtonText(Date date) {
		Button dateButton = (Button) findViewById(R.id.value_datebutton);
		dateButton.setText(DateFormat.getLongDateFormat(this).format(date));
		dateButton.setTag(date);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the lookup that was opened in `onCreate`.
		lookup.close();
		super.onDestroy();
	}

}
